/*
 * Drives the main window through its buttons on lab data written once for the whole class. The
 * tests search, sort the DOM table, display pages of plots per DOM and quantity, and check
 * averages, rate histograms, passport pages, the summary window's error-bar modes and the optical
 * sensitivity window. Checks read the components of each page panel and private fields through the
 * field helper. Windows are closed after each test.
 */
package icecube.display;

import static icecube.display.TestWindows.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main window's jobs, driven through its buttons on a small lab data set. */
public class MultimonDisplayTest {

    /**
     * Static and written once, since the tests only read it.
     */
    static File lab;
    MultimonDisplay display;

    @BeforeClass
    public static void writeData() throws Exception {
        lab = labData();
    }

    @After
    public void close() throws Exception {
        closeAll();
    }

    /** the panels of each displayed page */
    List<Component[]> pages() {
        List<Component[]> pages = new ArrayList<Component[]>();
        // Each child of allPagesPanel is one page's panel.
        for (Component p : display.allPagesPanel.getComponents()) pages.add(((JPanel) p).getComponents());
        return pages;
    }

    static int plotType(Object plot) throws Exception {
        // Private field read through reflection and unboxed.
        return (Integer) field(plot, "plotType");
    }

    /** x and height of a histogram's highest bin */
    static double[] peak(PlotPanel plot) {
        double[] xy = new double[2], peak = new double[2];
        // Walks the first path's points and keeps the one with the greatest y.
        for (PathIterator i = ((PlotPanel.Path) plot.paths.get(0)).generalPath.getPathIterator(null);
             !i.isDone(); i.next()) {
            i.currentSegment(xy);
            // Cloned because currentSegment overwrites xy on each step.
            if (xy[1] > peak[1]) peak = xy.clone();
        }
        return peak;
    }

    @Test
    public void searchListsDOMsWithNamesAndSortsKeepingSelection() throws Exception {
        File nicknames = new File("nicknames.txt");
        // Read during the search, and deleted afterwards so other tests don't see it.
        write(nicknames.getAbsoluteFile(), "MBID\tNickname\tDomID\tPosition\tExplanation\n"
            + ALPHA + "\tAlpha\tUP5P0001\t01-01\tthe first DOM\n");
        try {
            display = searchAndSelect(lab, "Beta");
        } finally {
            nicknames.delete();
        }
        // All four DOMs of the lab data are listed.
        assertEquals(4, display.doms.getRowCount());

        // the time range found is shown from the start of the first day
        double t0 = display.d0.getTime() / 1000.0;
        assertTrue(t0 + display.hourLimits.min * 3600 <= T0);
        assertTrue(t0 + display.hourLimits.max * 3600 >= T0 + 12 * 3600 - 2);

        // a click on the Nickname header sorts; Beta stays selected
        final JTableHeader header = display.domsTable.getTableHeader();
        edt(new Runnable() {
            public void run() {
                // Column 1 is Nickname; the click lands just inside its header.
                Rectangle r = header.getHeaderRect(1);
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false));
            }
        });
        String[] sorted = {"Alpha", "Beta", "Gamma", "WisDOM"};
        for (int r = 0; r < 4; r++) assertEquals(sorted[r], display.doms.getValueAt(r, 1));
        assertEquals("TP5P0002", display.doms.getValueAt(1, 2));
        // The selection follows Beta to its new row.
        assertArrayEquals(new int[] {1}, display.domsTable.getSelectedRows());

        // position from nicknames.txt, and the explanation as the nickname's tool tip
        assertEquals("01-01", display.doms.getValueAt(0, 0));
        JComponent cell = (JComponent) display.domsTable.prepareRenderer(
            display.domsTable.getCellRenderer(0, 1), 0, 1);
        // The tool tip reads "nickname: explanation".
        assertEquals("Alpha: the first DOM", cell.getToolTipText());
    }

    @Test
    public void searchInDirectoryWithoutMoniFilesSaysSo() throws Exception {
        // With scanning off, the subdirectory itself holds no .moni files.
        display = newDisplay(new File(lab, "M45A"));
        choose(display, "Scan subdirectories", false);
        press(display.searchButton);
        assertTrue(message().startsWith("No *.moni files with data found"));
        // The table model stays null after a failed search.
        assertNull(display.doms);
    }

    @Test
    public void searchInTimeWindowListsOnlyDOMsWithDataInIt() throws Exception {
        display = newDisplay(lab);
        java.text.DateFormat format = (java.text.DateFormat) field(display, "timeWindowFormat");
        // The window's own format is used so the text parses back to the same times.
        setText(display, "fromTimeField", format.format(new java.util.Date((long) T0 * 1000)));
        setText(display, "toTimeField", format.format(new java.util.Date((long) (T0 + 3 * 3600) * 1000)));
        press(display.searchButton);
        // Gamma's file begins after the window
        assertEquals(3, display.doms.getRowCount());
        for (int r = 0; r < 3; r++) assertNotEquals("Gamma", display.doms.getValueAt(r, 1));
    }

    @Test
    public void displayShowsAPlotPerDOMAndQuantityPagedByDOM() throws Exception {
        display = searchAndSelect(lab);
        press(display.displayButton);
        // Nothing selected gives only this message.
        assertEquals("No DOM selected for plot.", message());

        display = searchAndSelect(lab, "Alpha", "WisDOM");
        // Three more quantities beside rate and temperature make five plots per DOM.
        for (String q : new String[] {"Pressure", "Voltage", "Current"}) choose(display, q, true);
        setText(display, "maxHourField", "6");
        press(display.displayButton);

        // 3 x 2 pages: each DOM on a page of its own, five plots and a blank
        List<Component[]> pages = pages();
        assertEquals(2, pages.size());
        for (int p = 0; p < 2; p++) {
            assertEquals(6, pages.get(p).length);
            for (int i = 0; i < 5; i++) {
                MultimonDisplayPlot plot = (MultimonDisplayPlot) pages.get(p)[i];
                // Plot types run 0 to 4 in page order.
                assertEquals(i, plotType(plot));
                assertEquals(p == 0 ? ALPHA : WISDOM, DOMNames.longToString(plot.getMBID()));
                assertNotNull(bounds(plot));
            }
        }
        // Alpha's rate near 0.5 kHz over the 6 hours; temperature near -30 C
        Rectangle2D rate = bounds((PlotPanel) pages.get(0)[0]);
        assertEquals(0.5, rate.getMinY(), 0.01);
        assertTrue(rate.getMaxX() > 5.9);
        assertEquals(-30, bounds((PlotPanel) pages.get(0)[1]).getCenterY(), 0.5);
        assertEquals("Alpha", field(pages.get(0)[0], "plotTitle"));
    }

    @Test
    public void plotAveragesAveragesTimePlotsAndRateHistogram() throws Exception {
        display = searchAndSelect(lab, "Beta");
        choose(display, "Rate histogram", true);
        choose(display, "Plot averages", true);
        setText(display, "maxHourField", "6");
        press(display.displayButton);

        Component[] page = pages().get(0);
        AverageOption option = (AverageOption) field(page[0], "averageOption");
        assertTrue(option.plotAverages);
        // Averages are over 1 hour.
        assertEquals(1.0, option.dtAverage, 0);
        // one hourly average a point: the temperature, below 0 C, is drawn
        Rectangle2D temp = bounds((PlotPanel) page[1]);
        assertNotNull(temp);
        assertEquals(-27.9, temp.getCenterY(), 0.2);
        // the histogram counts the averages, not the lines (Beta's M20 file lies outside 0-6 h)
        MultimonDisplayPlot histogram = (MultimonDisplayPlot) page[2];
        assertEquals(MultimonDisplayPlot.RATE_HISTOGRAM_TYPE, plotType(histogram));
        double[] peak = peak(histogram);
        assertEquals(0.7, peak[0], 0.02);
        // The peak is bounded well below the raw-line peak checked in the next test.
        assertTrue(peak[1] > 0.004 && peak[1] < 0.02);
    }

    @Test
    public void rateHistogramPerDOM() throws Exception {
        display = searchAndSelect(lab, "Alpha");
        choose(display, "Rate", false);
        choose(display, "Temperature", false);
        choose(display, "Rate histogram", true);
        press(display.displayButton);

        Component[] page = pages().get(0);
        MultimonDisplayPlot histogram = (MultimonDisplayPlot) page[0];
        assertEquals(MultimonDisplayPlot.RATE_HISTOGRAM_TYPE, plotType(histogram));
        // 10800 lines, N / 1000 in the bins around 0.5 kHz
        double[] peak = peak(histogram);
        assertEquals(0.5, peak[0], 0.02);
        // At the raw-line rate the peak is above 2.
        assertTrue(peak[1] > 2);
    }

    @Test
    public void passportShowsSummaryTableAndPeriodHistograms() throws Exception {
        display = searchAndSelect(lab, "Alpha", "Beta");
        choose(display, "Rate", false);
        choose(display, "Temperature", false);
        choose(display, "Passport", true);
        press(display.displayButton);

        List<Component[]> pages = pages();
        assertEquals(2, pages.size());
        // Page 1 starts with Beta's header.
        PassportHeaderPanel header = (PassportHeaderPanel) pages.get(1)[0];
        assertEquals(BETA, DOMNames.longToString(header.getMBID()));
        SpikesSummary.HistoCleanSummary[] summaries = ((SpikesSummary) field(header, "spikesSummary"))
            .getHistoCleanSummaries(header.getMBID(), new String[] {"M20", "M45A", "M45B", "5E7"});
        assertEquals(0.7, summaries[0].fitMean, 1e-9);
        assertNull(summaries[2]);

        MultimonDisplayPlot plot = (MultimonDisplayPlot) pages.get(1)[1];
        assertEquals(MultimonDisplayPlot.PASSPORT_RATE_HISTOGRAM_TYPE, plotType(plot));
        assertEquals(4, plot.legendItems.size());
        // histogram and fit for M20 and M45A
        assertEquals(4, plot.paths.size());

        // a text panel that sets no columns centres its text on the width it is painted at
        class Title extends TextPanel {
            protected void refreshText() {
                print("Beta", 0, java.awt.Color.black);
                processLine();
            }
        }
        Title resized = new Title();
        paint(resized);
        // Painting at 900 after another size must give the same pixels as a new panel painted at
        // 900, so the text is centred anew.
        assertArrayEquals(paint(new Title(), 900), paint(resized, 900));
    }

    @Test
    public void summaryWindowPlotsSelectedDOMsInEachErrorBarMode() throws Exception {
        display = searchAndSelect(lab, "Alpha", "Beta");
        press(display.summaryButton);
        MultimonSummaryDisplay summary = (MultimonSummaryDisplay) field(display, "summaryDisplay");
        assertTrue(summary.frame.isShowing());

        // Beta: 0.7 kHz for 6 h and 1.4 kHz for the next 6 h, the same at every press
        String[] modes = {"None", "Minimum and maximum", "Sigma of distribution", "Uncertainty of mean"};
        for (String mode : modes) {
            choose(summary, mode, true);
            press(summary.displayButton);
            Component[] page = ((JPanel) summary.allPagesPanel.getComponent(0)).getComponents();
            MultimonSummaryPlot rate = (MultimonSummaryPlot) page[0];
            // One point per DOM: Alpha near 0.514 and Beta near 1.057.
            assertEquals(2, rate.points.size());
            assertEquals(0.514, ((PlotPanel.SymbolPlacement) rate.points.get(0)).xy.y, 0.001);
            assertEquals(1.057, ((PlotPanel.SymbolPlacement) rate.points.get(1)).xy.y, 0.001);
            assertEquals(-29.9, ((PlotPanel.SymbolPlacement) ((MultimonSummaryPlot) page[1]).points.get(0)).xy.y, 0.1);
            // an error bar a DOM, and the arrow of Beta's off-scale value
            assertEquals(mode.equals("None") ? 1 : 3, rate.paths.size());
            // Painting checks each mode draws without error.
            paint(rate);
        }
        choose(summary, "Pressure", true);
        choose(summary, "Voltage", true);
        press(summary.displayButton);
        // The second page holds the pressure and voltage plots.
        Component[] page = ((JPanel) summary.allPagesPanel.getComponent(1)).getComponents();
        assertEquals(50, ((PlotPanel.SymbolPlacement) ((MultimonSummaryPlot) page[0]).points.get(0)).xy.y, 0.001);
        assertEquals(1.3, ((PlotPanel.SymbolPlacement) ((MultimonSummaryPlot) page[1]).points.get(0)).xy.y, 0.001);

        // Main brings the main window back; Summary shows the same window again
        edt(new Runnable() { public void run() { display.frame.setVisible(false); } });
        press(summary.mainWindowButton);
        assertTrue(display.frame.isShowing());
        press(display.summaryButton);
        // The same summary window is reused.
        assertSame(summary, field(display, "summaryDisplay"));
    }

    @Test
    public void opticalWindowShowsSensitivityStationAndLuxRates() throws Exception {
        // test-station calibration files in the working directory, read at start
        File[] calibration = {new File("station_calibration.txt"), new File("station_cables.txt"),
            new File("mbid_cables.txt")};
        // Alpha's cable C7 ties it to Station A through the cable files.
        write(calibration[0].getAbsoluteFile(), "date\tstation_name\tratio\n2006.01.01\tStation A\t0.05\n");
        write(calibration[1].getAbsoluteFile(), "date\tstation_name\tcable_connection\n2006.01.01\tStation A\tC7\n");
        write(calibration[2].getAbsoluteFile(), "date\tmbid\tcable_connection\n2006.01.01\t" + ALPHA + "\tC7\n");
        try {
            // The files are deleted after the search.
            display = searchAndSelect(lab, "Alpha", "Gamma", "WisDOM");
        } finally {
            for (File f : calibration) f.delete();
        }
        press(display.opticalSensitivityButton);
        final OpticalSensitivityDisplay optical =
            (OpticalSensitivityDisplay) field(display, "opticalSensitivityDisplay");
        press(optical.searchButton);
        final TableModel luxRuns = optical.luxRunsTableModel;
        assertEquals(1, luxRuns.getRowCount());
        // Ticks the selection box of the one lux run.
        edt(new Runnable() { public void run() { luxRuns.setValueAt(Boolean.TRUE, 0, 0); } });
        press(optical.displayButton);

        // each DOM starts a page: its header, then a plot for the lux run
        List sensitivity = all(optical.allPagesPanel, SensitivityPlot.class);
        // One per DOM.
        assertEquals(3, sensitivity.size());
        SensitivityPlot alpha = (SensitivityPlot) sensitivity.get(0);
        assertEquals(ALPHA, DOMNames.longToString(alpha.getMBID()));
        assertTrue(alpha.isDataValid());
        assertTrue(alpha.getEfficiency(400) > 0);
        assertEquals("Station A", alpha.getStationName());
        // Gamma's data is not valid.
        assertFalse(((SensitivityPlot) sensitivity.get(1)).isDataValid());

        // Lux rates: Gamma has no data in the run, its table and empty plot still draw
        choose(optical, "Show Lux rates", true);
        press(optical.displayButton);
        List rates = all(optical.allPagesPanel, LuxRatePlot.class);
        assertEquals(3, rates.size());
        // Three rate points for Alpha.
        assertEquals(3, ((LuxRatePlot) rates.get(0)).points.size());
        // Painting checks the text and plots draw, Gamma's included.
        for (Object text : all(optical.allPagesPanel, LuxRateText.class)) paint((Component) text);
        for (Object plot : rates) paint((Component) plot);
        press(optical.mainWindowButton);
        assertTrue(display.frame.isShowing());
    }

    @Test
    public void luxRunWithoutEndLineEndsWithItsLastIllumination() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("lux").toFile();
        // The first run has no RUN END; its only illumination spans LUX+300 to LUX+400, then a
        // second run begins.
        write(new File(dir, "lux.log"), String.format("%.1f RUN BEGIN%n%.1f %.1f LASER x 100 x 1%n"
            + "%.1f RUN BEGIN%n%.1f %.1f MONO x x 4000 x 1%n%.1f RUN END%n",
            LUX, LUX + 300, LUX + 400, LUX + 1000, LUX + 1300, LUX + 1400, LUX + 1500));
        // The time range is T0 to T0 + 6 h.
        List runs = new LuxLog(dir, false, T0, T0 + 6 * 3600).getRunList();
        assertEquals(2, runs.size());
        // The first run ends at the end of its last illumination, not at the next RUN BEGIN.
        assertEquals(LUX + 400, ((LuxLog.RunData) runs.get(0)).endTime, 0);
    }
}
