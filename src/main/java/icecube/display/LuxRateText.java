/*
 * Lays out a text table of lux rate measurements for one mainboard. refreshText first builds a
 * title from the DOM ID, mainboard ID and nickname according to the show flags. It then sizes
 * eight columns from a row of sample strings and prints a spanning "Rate (Hz)" header and a row of
 * column names. Finally it prints one row per lux rate for each plot panel, repeating that panel's
 * temperature, start time and test station on every row.
 */
package icecube.display;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class LuxRateText extends OpticalSensitivityTextPanel {
    private DateFormat dateTimeFormatter;
    private DecimalFormat oneTenthFormatter;
    private DecimalFormat integerFormatter;

    public LuxRateText(Long m, DOMNames dn, int previousFontSize) {

	super(m, dn, previousFontSize);
	dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
	oneTenthFormatter = new DecimalFormat("0.0");
	integerFormatter = new DecimalFormat("0");
    }

    protected void refreshText() {

	
	int fontSize = getPanelFontSize();
	// The title is drawn at one and a half times the panel font size, and the size is restored
	// once the title line is processed.
	setDrawingFontSize(fontSize*3/2);

	String title = null;
	// Present parts are joined with " / " in the order DOM ID, mainboard ID, nickname; a null DOM
	// ID or an empty nickname is left out.
	if (domNames != null) {
	    if (showDOMID) {
		String domid = domNames.domID(mbid);
		if (domid != null) title = domid;
	    }
	    if (showMBID) {
		if (title == null)
		    title = DOMNames.longToString(mbid);
		else
		    title  = title + " / " + DOMNames.longToString(mbid);
	    }
	    if (showNickname) {
		String nickname = domNames.nickname(mbid);
		if (nickname != null && !nickname.equals("")) {
		    if (title == null)
			title = nickname;
		    else
			title = title + " / " + nickname;
		}
	    }
	}
	// Falls back to the bare mainboard ID when there is no DOMNames, every flag is off, or no
	// lookup gave a name.
	if (title == null) title = DOMNames.longToString(mbid);

	print(title, 1, Color.black);
	processLine();
        setDrawingFontSize(fontSize);

	addVerticalSpace(fontSize/2);
	print("Lux Rates",
                1, Color.black);
        processLine();

        addVerticalSpace(fontSize/2);
	setExtraLeading(.1f*fontSize);
        float widths[] = { 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f };
        setColumnWidthsByFraction(widths);
	// This row holds the widest text expected in each column, such as a date in the
	// dateTimeFormatter pattern; setColumnWidthsFromText sizes the columns from it and deleteLine
	// then drops it.
	printToNextColumn("Temp (\u00b0C)",
			    0, Color.black);
	printToNextColumn("2222.22.22-22:22",
                        0, Color.black);
	printToNextColumn("PSL3-3T2.03",
                        0, Color.black);
	printToNextColumn("FW",
                        0, Color.black);
	printToNextColumn("\u03bb, nm",
                        0, Color.black);
	printToNextColumn("222222",
                        0, Color.black);
	printToNextColumn("222222",
                        0, Color.black);
	printToNextColumn("222222+2222",
                        0, Color.black);
        setColumnWidthsFromText(fontSize/4, 1);

	deleteLine();
	// Narrows the grid to columns 5 to 7 so the heading spans Raw, Dark and Subtracted; the full
	// range 0 to 7 is restored before the column names.
	setGridRange(5, 7);
	printToRange("Rate (Hz)", 5, 7, 0, Color.black);
	processLine();

	setGridRange(0, 7);
	printToNextColumn("Temp (\u00b0C)",0, Color.black);
	printToNextColumn("Date/Time",0, Color.black);
	printToNextColumn("Test Station",0, Color.black);
	printToNextColumn("FW",0, Color.black);
	printToNextColumn("\u03bb, nm",0, Color.black);
	printToNextColumn("Raw",0, Color.black);
	printToNextColumn("Dark",0, Color.black);
	printToNextColumn("Subtracted",0, Color.black);
	processLine();

	Iterator i0 = opticalSensitivityPlotPanels.iterator();
	while (i0.hasNext()) {
	    // The cast requires every panel in this list to be a LuxRatePlot.
	    LuxRatePlot luxRatePlot = (LuxRatePlot)i0.next();
	    MultimonReader.LuxRateList luxRateList
					= luxRatePlot.getLuxRateList();
	    if (luxRateList == null) continue;
	    double temperature = luxRatePlot.getTemperature();
	    // startTime is in seconds and Date takes milliseconds, so 1.5 s becomes 1500 ms.
	    Date date = new Date((long)(luxRateList.startTime * 1000.));
	    String stationName = TestStationCalibration.getStationName(mbid,
								date);
	    Iterator i = luxRateList.iterator();
	    while (i.hasNext()) {
		MultimonReader.LuxRate luxRate = (MultimonReader.LuxRate)
							i.next();
		// A blank cell keeps the later values in their own columns when the temperature is NaN.
		if (!Double.isNaN(temperature))
		    printToNextColumn(oneTenthFormatter.format(temperature),
    				0, Color.black);
		else
		    printToNextColumn("", 0, Color.black);

		if (date != null)
		    printToNextColumn(dateTimeFormatter.format(date),
    				0, Color.black);
		else
		    printToNextColumn("", 0, Color.black);

		if (stationName != null)
		    printToNextColumn(stationName,
				0, Color.black);
		else
		    printToNextColumn("", 0, Color.black);

		printToNextColumn(integerFormatter.format(luxRate.filter),
				    0, Color.black);
		printToNextColumn(integerFormatter.format(luxRate.wavelength),
				    0, Color.black);
		printToNextColumn(integerFormatter.format(luxRate.rate),
				    0, Color.black);
		printToNextColumn(integerFormatter.format(luxRate.darkRate),
				    0, Color.black);
		// The subtracted column shows the corrected rate and its uncertainty, both rounded to
		// whole numbers and joined by a plus-minus sign.
		printToNextColumn(integerFormatter.format(luxRate.rateCorr)
		    + "\u00b1" + integerFormatter.format(
			luxRate.rateCorrUncertainty), 0, Color.black);
		processLine();
	    }
	}
	stopGrid();
    }
}
