/*
 * Drives the main window on the lab data to export the displayed pages as PDF, PNG and PostScript,
 * checking file signatures, page counts and file names. External renderers turn the PDF and
 * PostScript files into images, and the pixels inside a plot's data area are counted against the
 * exported screen image. The second test writes growing .moni files, turns on real-time updates
 * and checks that the plot and the DOM table follow. It then checks that switching updates off
 * from the event thread does not leave both threads waiting on each other. Windows opened by a
 * test are closed after it.
 */
package icecube.display;

import static icecube.display.TestWindows.*;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Test;

/** Export of the displayed pages, and real-time updates, through the main window. */
public class ExportAndRealTimeTest {

    /**
     * Set by each test; close disposes of it through closeAll.
     */
    MultimonDisplay display;

    @After
    public void close() throws Exception {
        closeAll();
    }

    /** presses Export and answers the chooser: directory, base name, format, by DOM */
    void export(final File dir, final String name, final String format, final boolean byDOM)
            throws Exception {
        // The chooser is filled in and approved in an event-thread task after press has shown it.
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
        // An empty event-thread task, queued behind the approval, lets the work the approval
        // queued finish before the test reads the files.
        edt(new Runnable() { public void run() { } });
    }

    static String head(File f, int n) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").substring(0, n);
    }

    /** runs a viewer's renderer in a new directory; returns the pages it drew, in order */
    static File[] render(String... command) throws Exception {
        File dir = Files.createTempDirectory("render").toFile();
        // Exit status 0 is required; inheritIO sends the renderer's messages to the test output.
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
        File[] pages = dir.listFiles();
        // listFiles gives no order, so names are sorted to put pages in order.
        Arrays.sort(pages);
        return pages;
    }

    /** bounds of the pixels that are not white */
    static Rectangle ink(BufferedImage image) {
        // Stays null for an image that is all white.
        Rectangle r = null;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The mask drops alpha, so only the colour decides.
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    r = (r == null) ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return r;
    }

    /** pixels not white where the plot draws its data, in an image of the page scaled as the screen image */
    static int dataPixels(BufferedImage image, BufferedImage screen, PlotPanel plot) {
        Rectangle in = ink(image), on = ink(screen);
        // The ratio of ink widths maps screen pixels to rendered pixels: screen ink 600 wide and
        // rendered ink 300 wide give 0.5.
        double scale = (double) in.width / on.width;
        // The plot's data bounds go through its transform to panel pixels and are shifted by the
        // panel's place on its page.
        Rectangle data = plot.getTransform().createTransformedShape(bounds(plot)).getBounds();
        data.translate(plot.getX(), plot.getY());
        int n = 0;
        // The window is narrowed 3 pixels a side to miss the axes and widened 2 vertically so
        // points on the edges count.
        for (int x = (int) (in.x + (data.x - on.x) * scale) + 3; x < in.x + (data.getMaxX() - on.x) * scale - 3; x++) {
            for (int y = (int) (in.y + (data.y - on.y) * scale) - 2; y < in.y + (data.getMaxY() - on.y) * scale + 2; y++) {
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) n++;
            }
        }
        return n;
    }

    @Test
    public void exportWritesPdfPagesPngFilesAndNamesByDOM() throws Exception {
        File lab = labData();
        display = searchAndSelect(lab, "Alpha", "Beta");
        press(display.exportButton);
        // Export before Display only shows this message.
        assertEquals("No plots are displayed.  Choose Display before Export.", message());

        // a page each for Alpha and Beta
        press(display.displayButton);
        File out = Files.createTempDirectory("export").toFile();

        export(out, "plots", "pdf", false);
        File pdf = new File(out, "plots.pdf");
        assertEquals("%PDF", head(pdf, 4));
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        // \b after "Page" skips "/Pages", and splitting gives one piece more than the matches, so
        // this counts page objects.
        assertEquals(2, text.split("/Type /Page\\b").length - 1);

        export(out, "plots", "png", false);
        // One PNG per page, numbered from 1.
        for (int i = 1; i <= 2; i++) {
            assertEquals("\u0089PNG", head(new File(out, "plots-" + i + ".png"), 4));
        }
        // a viewer draws the data of the temperature plot beside the rate plot, as the screen does
        BufferedImage pdfPage = ImageIO.read(render("pdftoppm", "-r", "72", "-png", pdf.getAbsolutePath(), "page")[0]);
        BufferedImage screen = ImageIO.read(new File(out, "plots-1.png"));
        PlotPanel temperature = (PlotPanel) ((JPanel) display.allPagesPanel.getComponent(0)).getComponent(1);
        // The rendered PDF must show at least half the data pixels the screen image has in the
        // same area.
        assertTrue(dataPixels(pdfPage, screen, temperature) > dataPixels(screen, screen, temperature) / 2);

        export(out, "rates", "png", true);
        // Separate by DOM names each file from DomID, nickname, mbid and base name.
        assertEquals("\u0089PNG", head(new File(out, "UP5P0001-Alpha-" + ALPHA + "-rates.png"), 4));
        assertTrue(new File(out, "TP5P0002-Beta-" + BETA + "-rates.png").exists());
        // An empty base name is allowed when separating by DOM; the names then end with the DOM's
        // mbid.
        export(out, "", "ps", true);
        File ps = new File(out, "UP5P0001-Alpha-" + ALPHA + ".ps");
        assertEquals("%!PS", head(ps, 4));
        // Rendering the PostScript must give exactly one page image.
        assertEquals(1, render("gs", "-q", "-dNOPAUSE", "-dBATCH", "-sDEVICE=png16m",
            "-sOutputFile=page-%d.png", ps.getAbsolutePath()).length);
        assertTrue(new File(out, "TP5P0002-Beta-" + BETA + ".ps").exists());
        // One PDF, two page PNGs, two PNGs by DOM and two PostScript files.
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
        // Approval is queued without waiting, since it brings up the message dialog that message
        // then reads.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() { chooser.approveSelection(); }
        });
        assertEquals("Please supply a file name.", message());
        edt(new Runnable() { public void run() { chooser.cancelSelection(); } });
        edt(new Runnable() { public void run() { } });
        // The refused export wrote nothing.
        assertEquals(7, out.list().length);
        // The chooser is shared, so the flag set by the earlier export stays on.
        assertTrue(chooser.getSeparateByDOMFlag());
    }

    @Test
    public void realTimeDataFollowsGrowingFilesAndNewDOMs() throws Exception {
        File dir = Files.createTempDirectory("live").toFile();
        double now = System.currentTimeMillis() / 1000.0;
        File alpha = new File(dir, ALPHA + "-UP5P0001-Alpha.moni");
        // Ten minutes of Alpha's data, ending now.
        moni(alpha, now - 600.5, now, 500, -30, 0);
        display = searchAndSelect(dir, "Alpha");

        // hours around now, from today's start
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Whole hours since midnight, e.g. 14:30 gives 14; the range hour-1 to hour+2 also covers
        // the two minutes appended later.
        double hour = Math.floor((now - today.getTimeInMillis() / 1000.0) / 3600);
        final JFormattedTextField startDate = (JFormattedTextField) field(display, "startDateField");
        edt(new Runnable() { public void run() { startDate.setValue(new Date(today.getTimeInMillis())); } });
        setText(display, "minHourField", String.valueOf(hour - 1));
        setText(display, "maxHourField", String.valueOf(hour + 2));
        press(display.displayButton);
        MultimonDisplayPlot rate = (MultimonDisplayPlot) ((javax.swing.JPanel)
            display.allPagesPanel.getComponent(0)).getComponent(0);
        // Right edge of the data before any update.
        double before = bounds(rate).getMaxX();

        setText(display, "updatePeriodField", "1");
        choose(display, "Real-time data", true);
        assertTrue(display.realTimeData);
        // With updates every second, two more minutes are appended to Alpha and a new Beta file
        // appears.
        moni(alpha, now + 1.5, now + 121.5, 900, -30, 0);
        moni(new File(dir, BETA + "-TP5P0002-Beta.moni"), now - 60.5, now, 700, -28, 0);

        // Waits up to 10 s for Beta's row, then 1.5 s more so an update reaches the plot.
        for (int i = 0; i < 100 && display.doms.getRowCount() < 2; i++) Thread.sleep(100);
        Thread.sleep(1500);
        final double[] after = new double[2];
        // Bounds are read on the event thread, where updates change them.
        edt(new Runnable() {
            public void run() {
                after[0] = bounds(rate).getMaxX();
                after[1] = bounds(rate).getMaxY();
            }
        });
        assertEquals(2, display.doms.getRowCount());
        // The right edge must move by 120 s, in hours, within 20 s.
        assertEquals(before + 120 / 3600.0, after[0], 20 / 3600.0);
        assertEquals(0.903, after[1], 0.001);
        assertTrue(display.getLastUpdateTime() > System.currentTimeMillis() - 3000);

        // switched off while an update waits for the event thread, the window still answers
        final javax.swing.AbstractButton realTime = button(display, "Real-time data");
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Sleeping on the event thread lets an update queue up behind this task before the
                // click.
                try { Thread.sleep(1500); } catch (InterruptedException e) { }
                realTime.doClick();
                done.countDown();
            }
        });
        // If the click task has not finished in 10 s, the updater is stopped through reflection so
        // the windows can still close.
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            // stop the updater, so that the windows can close
            Object updater = field(display, "updater");
            java.lang.reflect.Field enabled = updater.getClass().getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(updater, false);
            ((Thread) field(updater, "updaterThread")).interrupt();
            fail("the event thread waits for the updater, which waits for it");
        }
        // The click turned real-time updates off.
        assertFalse(display.realTimeData);
    }
}
