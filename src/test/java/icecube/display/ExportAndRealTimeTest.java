package icecube.display;

import static icecube.display.TestWindows.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFormattedTextField;

import org.junit.After;
import org.junit.Test;

/** Export of the displayed pages, and real-time updates, through the main window. */
public class ExportAndRealTimeTest {

    MultimonDisplay display;

    @After
    public void close() throws Exception {
        closeAll();
    }

    /** presses Export and answers the chooser: directory, base name, format, by DOM */
    void export(final File dir, final String name, final String format, final boolean byDOM)
            throws Exception {
        final ExportChooser chooser = display.exportChooser;
        press(display.exportButton);
        edt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(dir);
                chooser.setBaseName(name);
                chooser.setFormat(format);
                chooser.setSeparateByDOMFlag(byDOM);
                chooser.approveSelection();
            }
        });
        edt(new Runnable() { public void run() { } });
    }

    static String head(File f, int n) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").substring(0, n);
    }

    @Test
    public void exportWritesPdfPagesPngFilesAndNamesByDOM() throws Exception {
        File lab = labData();
        display = searchAndSelect(lab, "Alpha", "Beta");
        press(display.exportButton);
        assertEquals("No plots are displayed.  Choose Display before Export.", message());

        // a page each for Alpha and Beta
        press(display.displayButton);
        File out = Files.createTempDirectory("export").toFile();

        export(out, "plots", "pdf", false);
        File pdf = new File(out, "plots.pdf");
        assertEquals("%PDF", head(pdf, 4));
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertEquals(2, text.split("/Type /Page\\b").length - 1);

        export(out, "plots", "png", false);
        for (int i = 1; i <= 2; i++) {
            assertEquals("\u0089PNG", head(new File(out, "plots-" + i + ".png"), 4));
        }

        export(out, "rates", "png", true);
        assertEquals("\u0089PNG", head(new File(out, "UP5P0001-Alpha-" + ALPHA + "-rates.png"), 4));
        assertTrue(new File(out, "TP5P0002-Beta-" + BETA + "-rates.png").exists());
        export(out, "", "ps", true);
        assertEquals("%!PS", head(new File(out, "UP5P0001-Alpha-" + ALPHA + ".ps"), 4));
        assertTrue(new File(out, "TP5P0002-Beta-" + BETA + ".ps").exists());
        assertEquals(7, out.list().length);

        // the summary window names no DOM: it asks for a name instead of writing ".pdf"
        press(display.summaryButton);
        MultimonSummaryDisplay summary = (MultimonSummaryDisplay) field(display, "summaryDisplay");
        press(summary.displayButton);
        press(summary.exportButton);
        edt(new Runnable() {
            public void run() {
                display.exportChooser.setSelectedFile(out);
                display.exportChooser.setBaseName("");
                display.exportChooser.setFormat("pdf");
            }
        });
        final ExportChooser chooser = display.exportChooser;
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() { chooser.approveSelection(); }
        });
        assertEquals("Please supply a file name.", message());
        edt(new Runnable() { public void run() { chooser.cancelSelection(); } });
        edt(new Runnable() { public void run() { } });
        assertEquals(7, out.list().length);
        assertTrue(chooser.getSeparateByDOMFlag());
    }

    @Test
    public void realTimeDataFollowsGrowingFilesAndNewDOMs() throws Exception {
        File dir = Files.createTempDirectory("live").toFile();
        double now = System.currentTimeMillis() / 1000.0;
        File alpha = new File(dir, ALPHA + "-UP5P0001-Alpha.moni");
        moni(alpha, now - 600.5, now, 500, -30, 0);
        display = searchAndSelect(dir, "Alpha");

        // hours around now, from today's start
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        double hour = Math.floor((now - today.getTimeInMillis() / 1000.0) / 3600);
        final JFormattedTextField startDate = (JFormattedTextField) field(display, "startDateField");
        edt(new Runnable() { public void run() { startDate.setValue(new Date(today.getTimeInMillis())); } });
        setText(display, "minHourField", String.valueOf(hour - 1));
        setText(display, "maxHourField", String.valueOf(hour + 2));
        press(display.displayButton);
        MultimonDisplayPlot rate = (MultimonDisplayPlot) ((javax.swing.JPanel)
            display.allPagesPanel.getComponent(0)).getComponent(0);
        double before = bounds(rate).getMaxX();

        setText(display, "updatePeriodField", "1");
        choose(display, "Real-time data", true);
        assertTrue(display.realTimeData);
        moni(alpha, now + 1.5, now + 121.5, 900, -30, 0);
        moni(new File(dir, BETA + "-TP5P0002-Beta.moni"), now - 60.5, now, 700, -28, 0);

        for (int i = 0; i < 100 && display.doms.getRowCount() < 2; i++) Thread.sleep(100);
        Thread.sleep(1500);
        final double[] after = new double[2];
        edt(new Runnable() {
            public void run() {
                after[0] = bounds(rate).getMaxX();
                after[1] = bounds(rate).getMaxY();
            }
        });
        assertEquals(2, display.doms.getRowCount());
        assertEquals(before + 120 / 3600.0, after[0], 20 / 3600.0);
        assertEquals(0.903, after[1], 0.001);
        assertTrue(display.getLastUpdateTime() > System.currentTimeMillis() - 3000);
    }
}
