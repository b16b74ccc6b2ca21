/*
 * Checks that DOM names are read from the domtune table of the database and from nicknames.txt,
 * and that a file entry read later replaces the database's name for the same DOM. A dead server
 * makes the constructor throw IOException, while readFromStandardLocations then returns only the
 * file's names. The finally block clears the port property, the file and the test rows, so other
 * tests and later runs start clean.
 */
package icecube.display;

import static org.junit.Assert.*;

import icecube.daq.db.domprodtest.BasicDB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

/** DOM names from the FAT database (the MariaDB server .ci/run starts) and nicknames.txt. */
public class DOMNamesTest {

    /**
     * The three mbids of the rows and lines written below; the delete pattern 'a0000000000%'
     * matches all three.
     */
    static final Long ONE = new Long(0xa00000000001L), TWO = new Long(0xa00000000002L),
        THREE = new Long(0xa00000000003L);

    /**
     * Each statement gets its own connection, opened and closed here.
     */
    static void sql(String statement) throws Exception {
        Connection c = new BasicDB("fat").getConnection();
        Statement s = c.createStatement();
        s.execute(statement);
        c.close();
    }

    @Test
    public void databaseNamesMergeWithNicknamesFileAndAreSkippedWhenServerIsDown() throws Exception {
        sql("delete from domtune where mbid like 'a0000000000%'");
        // Case is mixed on purpose: 'xp1' is looked up as "XP1" and 'A00000000002' must match TWO,
        // so reading normalises case; DOM two has a NULL explanation.
        sql("insert into domtune values ('a00000000001', 'xp1', 'DbOne', '11-01', 'from the database'),"
            + " ('A00000000002', 'XP2', 'DbTwo', '11-02', NULL)");
        // a later source renames DOM two; a line whose last column, Explanation, is empty is read
        File nicknames = new File("nicknames.txt");
        // The header and third line are split by '|' and the second by tabs, so both separators
        // must be accepted.
        Files.write(nicknames.toPath(), ("MBID|Nickname|DomID|Position|Explanation\n"
            + "a00000000002\tFileTwo\tXP2\t11-02\t\n"
            + "a00000000003|Three|XP3|11-03|third\n").getBytes());
        try {
            DOMNames names = new DOMNames();
            assertEquals("DbOne", names.nickname(ONE));
            assertEquals("XP1", names.domID(ONE));
            assertEquals("11-02", names.position(TWO));
            // The explanation is looked up by nickname, in any case.
            assertEquals("from the database", names.explanation("dbone"));
            assertNull(names.explanation("DbTwo"));

            // The file's DbTwo rename wins over the database, and DOM three exists only in the
            // file.
            DOMNames merged = DOMNames.readFromStandardLocations(null);
            assertEquals("DbOne", merged.nickname(ONE));
            assertEquals("FileTwo", merged.nickname(TWO));
            assertEquals("Three", merged.nickname(THREE));
            assertEquals(THREE, merged.mbid("11-03"));

            // Port 1 has no server, so the constructor must fail with IOException.
            System.setProperty("fat.db.port", "1");
            try {
                new DOMNames();
                fail("connected to a server that is not there");
            } catch (IOException expected) {
            }
            // With the server down, database names are gone but the file's are still read.
            merged = DOMNames.readFromStandardLocations(null);
            assertNull(merged.nickname(ONE));
            assertEquals("Three", merged.nickname(THREE));
        } finally {
            // Cleared so later connections use the normal port.
            System.clearProperty("fat.db.port");
            nicknames.delete();
            sql("delete from domtune where mbid like 'a0000000000%'");
        }
    }
}
