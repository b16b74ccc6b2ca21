/*
 * Runs the main methods of two command-line programs with System.out and System.in swapped for
 * in-memory streams, then checks the captured text. The parser tests first write a temporary .moni
 * file and compare the printed lines with the lines written. The histogram test feeds its answers
 * on standard input and reads the averaged fit results back out of the output. A last test calls
 * rebin directly and checks the totals it keeps.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The two command-line programs: the .moni parser and the histogram fit simulation. */
public class CommandLineTest {

    /**
     * Lets a main method that throws checked exceptions be passed to output as an anonymous class.
     */
    interface Program {
        void run() throws Exception;
    }

    /** standard output of a program given this standard input */
    static String output(String input, Program program) throws Exception {
        // The real streams are kept so the finally block can put them back even when the program
        // throws; otherwise later tests would print into a dropped buffer.
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        // An empty input string gives a stream already at its end, for programs that read nothing.
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            program.run();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        // Read only after the streams are restored, so the buffer holds everything the program
        // printed.
        return bytes.toString();
    }

    static File moniFile(String text) throws Exception {
        File f = File.createTempFile("parser", ".moni");
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void parserSkipsToTimeAndPrintsEachLineNPasses() throws Exception {
        StringBuffer text = new StringBuffer();
        List expected = new ArrayList();
        for (int i = 0; i < 1000; i++) {
            text.append(String.format("%.1f %d -3%d.%d 5%d 26%d0 4%d%n", 1000.5 + 2 * i, 500 + i % 7,
                i % 10, i % 10, i % 10, i % 10, i % 10));
            // Expected lines lack the line separator, to match the output after it is split on
            // "\n".
            expected.add(String.format("%.1f %d -3%d.%d 5%d 26%d0 4%d", 1000.5 + 2 * i, 500 + i % 7,
                i % 10, i % 10, i % 10, i % 10, i % 10));
        }
        final File f = moniFile(text.toString());
        final double skipTime = 1000.5 + 2 * 900;
        List lines = Arrays.asList(output("", new Program() {
            public void run() throws Exception {
                MultimonBufferedParser.main(new String[] {f.getPath(), "2", String.valueOf(skipTime)});
            }
        }).split("\n"));

        // whole lines from the start of the buffer that holds the skip time, to the end, twice
        int first = expected.indexOf(lines.get(0));
        // Output must start at a line after the file's first and no later than the skip line,
        // since printing starts at the buffer that holds the skip time.
        assertTrue(first > 0 && first <= 900);
        List pass = expected.subList(first, 1000);
        // The output must be one pass followed by an identical second pass, so it has exactly
        // twice the pass's lines.
        assertEquals(pass, lines.subList(0, pass.size()));
        assertEquals(pass, lines.subList(pass.size(), lines.size()));
    }

    @Test
    public void parserReadsAWholeSecondTime() throws Exception {
        final File f = moniFile("101 2000 -25.5 800 2600 40\n");
        // A time written as "101" comes back as "101.0", so the parser reads times as doubles.
        assertEquals("101.0 2000 -25.5 800 2600 40\n", output("", new Program() {
            public void run() throws Exception {
                MultimonBufferedParser.main(new String[] {f.getPath(), "1", "0"});
            }
        }));
    }

    @Test
    public void histogramFitsSimulatedPeaks() throws Exception {
        // The first answer line must be refused with "Try again."; the second is accepted, and the
        // checks below expect its 5, 1 and 20 back as mean, width and run count; the blank line
        // ends the input.
        String out = output("1 2 3\n0 10 5 1 5000 20\n\n", new Program() {
            public void run() throws Exception {
                Histogram.main(new String[0]);
            }
        });
        assertTrue(out.contains("Try again."));
        assertTrue(out.contains("Number of runs simulated = 20"));
        // The value is the token after the label, up to the first space.
        String mean = out.split("Average fit results for mean: x=")[1].split(" ")[0];
        String width = out.split("Average fit results for width: w=")[1].split(" ")[0];
        // The tolerances leave room for the random spread of 20 simulated runs.
        assertEquals(5.0, Double.parseDouble(mean), 0.05);
        assertEquals(1.0, Double.parseDouble(width), 0.15);
    }

    @Test
    public void rebinnedHistogramKeepsItsTotal() {
        // Ten bins of width 1 over 0 to 10.
        Histogram h = new Histogram(10, 0., 10.);
        h.increment(new double[] {-1., 0.5, 1.5, 1.7, 4.5, 9.5, 12.});
        // The asserted numbers follow if every count is doubled: 9.5 and 12 lie above the new
        // upper edge 6, giving an overflow of 2 x 2 = 4, and all 7 entries, under- and overflow
        // included, give 7 x 2 = 14.
        Histogram rebinned = h.rebin(0., 6., 2, 2.);
        assertEquals(3, rebinned.getNBins());
        assertEquals(14., rebinned.getContentSum(), 1e-9);
        assertEquals(4., rebinned.getOverflow(), 1e-9);
    }
}
