/*
 * Draws the text panel for one DOM, identified by mbid. It shows a title, an "Optical Sensitivity"
 * heading, and a table with one row per sensitivity plot. Each row holds the temperature,
 * date/time, test station, apparent efficiency at four wavelengths, and a half-efficiency
 * wavelength. refreshText drives the superclass drawing calls in a fixed order: font, print,
 * processLine, then the column setup, then the grid rows, then stopGrid.
 */
package icecube.display;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SensitivityText extends OpticalSensitivityTextPanel {

        /**
         * Gives minute-resolution stamps whose shape matches the sample "2222.22.22-22:22" used to
         * size the date column.
         */
        private DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");

        /**
         * Keeps one decimal place for every numeric cell, e.g. 23.46 becomes "23.5" and -12.34
         * becomes "-12.3".
         */
        private DecimalFormat oneTenthFormatter = new DecimalFormat("0.0");

        public SensitivityText(Long mbid, DOMNames domNames, int fontSize) {
                super(mbid, domNames, fontSize);
        }

        protected void refreshText() {

                int fontSize = getPanelFontSize();

                // Makes the title 1.5 times the panel font using integer arithmetic, so a font of
                // 11 gives 33/2 = 16.
                setDrawingFontSize(fontSize * 3/2);

                // The title stays null when domNames is null or no enabled part yields text; the
                // fallback further down covers that case.
                String title = null;

                if (domNames != null) {
	                if (showDOMID) {
	                        String domid = domNames.domID(mbid);
	                        if (domid != null) {
	                                title = domid;
	                        }
	                }

	                if (showMBID) {
	                        if (title == null) {
	                                title = DOMNames.longToString(mbid);
	                        } else {
	                                // Parts are joined with " / " in the order DOM ID, mbid,
	                                // nickname, e.g. "ID / mbid / nickname" when all three are
	                                // shown.
	                                title = title + " / " + DOMNames.longToString(mbid);
	                        }
	                }

	                if (showNickname) {
	                        String nickname = domNames.nickname(mbid);
	                        // Skips an empty nickname so the title never ends with a dangling
	                        // separator.
	                        if (nickname != null && !nickname.equals("")) {
	                                if (title == null) {
	                                        title = nickname;
	                                } else {
	                                        title = title + " / " + nickname;
	                                }
	                        }
	                }
                }

                if (title == null) {
                        // Guarantees a non-null title even when no name parts are enabled.
                        title = DOMNames.longToString(mbid);
                }

                print(title, 1, Color.black);
                processLine();

                // Restores the base font after the enlarged title line.
                setDrawingFontSize(fontSize);

                // Integer division, so a font of 11 gives 5 units of space.
                addVerticalSpace(fontSize/2);
                print("Optical Sensitivity", 1, Color.black);
                processLine();
                addVerticalSpace(fontSize/2);

                setExtraLeading(0.1f * fontSize);

                // Declares eight columns, one for each value printed per row below.
                float[] widths = {0.10f, 0.10f, 0.10f, 0.10f, 0.10f, 0.10f, 0.10f, 0.10f};
                setColumnWidthsByFraction(widths);

                // This row holds the widest expected text for each column and exists only to size
                // the columns; deleteLine then removes it so it is never shown.
                printToNextColumn("Temp (\u00b0C)", 0, Color.black);
                printToNextColumn("2222.22.22-22:22", 0, Color.black);
                printToNextColumn("PSL3-3T2.03", 0, Color.black);
                printToNextColumn("340nm", 0, Color.black);
                printToNextColumn("360nm", 0, Color.black);
                printToNextColumn("380nm", 0, Color.black);
                printToNextColumn("400nm", 0, Color.black);
                printToNextColumn("\u03bb (\u00bd), nm", 0, Color.black);
                // Takes the widths from the sample text just printed, called with a quarter of the
                // font size and 1.
                setColumnWidthsFromText(fontSize/4, 1);
                deleteLine();

                // The spanning header covers columns 3 to 6, the four wavelength columns. The
                // range is then reset to 0 to 7 so later rows use all eight columns.
                setGridRange(3, 6);
                printToRange("Apparent efficiency, %", 3, 6, 0, Color.black);
                processLine();
                setGridRange(0, 7);

                printToNextColumn("Temp (\u00b0C)", 0, Color.black);
                printToNextColumn("Date/Time", 0, Color.black);
                printToNextColumn("Test Station", 0, Color.black);
                printToNextColumn("340nm", 0, Color.black);
                printToNextColumn("360nm", 0, Color.black);
                printToNextColumn("380nm", 0, Color.black);
                printToNextColumn("400nm", 0, Color.black);
                printToNextColumn("\u03bb (\u00bd), nm", 0, Color.black);
                processLine();

                for (int i = 0; i < opticalSensitivityPlotPanels.size(); i++) {

                        // Every element of opticalSensitivityPlotPanels must be a SensitivityPlot,
                        // or this cast throws ClassCastException.
                        SensitivityPlot opticalSensitivityPlot =
                            (SensitivityPlot) opticalSensitivityPlotPanels.get(i);

                        double temperature = opticalSensitivityPlot.getTemperature();
                        // NaN marks a missing value. An empty cell is still printed so the later
                        // values stay in their own columns; the same holds for the null checks
                        // below.
                        if (!Double.isNaN(temperature)) {
                                printToNextColumn(oneTenthFormatter.format(temperature), 0, Color.black);
                        } else {
                                printToNextColumn("", 0, Color.black);
                        }

                        Date date = opticalSensitivityPlot.getDate();
                        if (date != null) {
                                printToNextColumn(dateTimeFormatter.format(date), 0, Color.black);
                        } else {
                                printToNextColumn("", 0, Color.black);
                        }

                        String stationName = opticalSensitivityPlot.getStationName();
                        if (stationName != null) {
                                printToNextColumn(stationName, 0, Color.black);
                        } else {
                                printToNextColumn("", 0, Color.black);
                        }

                        // The four wavelengths match the 340 to 400 nm headings in order.
                        double efficiency = opticalSensitivityPlot.getEfficiency(340.0);
                        if (!Double.isNaN(efficiency)) {
                                printToNextColumn(oneTenthFormatter.format(efficiency), 0, Color.black);
                        } else {
                                printToNextColumn("", 0, Color.black);
                        }

                        efficiency = opticalSensitivityPlot.getEfficiency(360.0);
                        if (!Double.isNaN(efficiency)) {
                                printToNextColumn(oneTenthFormatter.format(efficiency), 0, Color.black);
                        } else {
                                printToNextColumn("", 0, Color.black);
                        }

                        efficiency = opticalSensitivityPlot.getEfficiency(380.0);
                        if (!Double.isNaN(efficiency)) {
                                printToNextColumn(oneTenthFormatter.format(efficiency), 0, Color.black);
                        } else {
                                printToNextColumn("", 0, Color.black);
                        }

                        efficiency = opticalSensitivityPlot.getEfficiency(400.0);
                        if (!Double.isNaN(efficiency)) {
                                printToNextColumn(oneTenthFormatter.format(efficiency), 0, Color.black);
                        } else {
                                printToNextColumn("", 0, Color.black);
                        }

                        double lambdaHalf = opticalSensitivityPlot.getLambdaHalf();
                        if (!Double.isNaN(lambdaHalf)) {
                                printToNextColumn(oneTenthFormatter.format(lambdaHalf), 0, Color.black);
                        } else {
                                printToNextColumn("", 0, Color.black);
                        }

                        // Ends the row after all eight cells have been printed.
                        processLine();
                }

                // Closes the grid after the last row; with no plots only the headers are drawn.
                stopGrid();
        }
}
