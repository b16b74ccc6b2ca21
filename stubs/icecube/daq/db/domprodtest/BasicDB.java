// Stand-in for the FAT database access class of the DOM production test
// software (icecube.daq.db.domprodtest.BasicDB), which is not available.
// It holds only what DOMNames calls and hands the connection on to the
// MariaDB JDBC driver.  Where it connects comes from system properties:
//   fat.db.host (default localhost), fat.db.port (default 3306),
//   fat.db.user (default fat), fat.db.password (default empty).
package icecube.daq.db.domprodtest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class BasicDB {
    private String url;

    // database: the name of the database to connect to
    public BasicDB(String database) {
        url = "jdbc:mariadb://" + System.getProperty("fat.db.host", "localhost") + ":"
            + System.getProperty("fat.db.port", "3306") + "/" + database;
    }

    // throws SQLException when the server cannot be reached
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, System.getProperty("fat.db.user", "fat"),
            System.getProperty("fat.db.password", ""));
    }
}
