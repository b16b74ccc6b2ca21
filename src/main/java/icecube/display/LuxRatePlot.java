/*
 * Builds a plot of corrected lux rates against wavelength for one mainboard. makeLists rebuilds
 * the inherited path, point and notation lists from the lux rate list. Each usable measurement
 * adds a symbol chosen by its filter and a vertical error bar, and all the bars are drawn into one
 * shared GeneralPath. The inherited date and temperature are then added as two stacked notes in
 * the northwest corner.
 */
package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

class LuxRatePlot extends OpticalSensitivityPlotPanel {
    private DateFormat dateTimeFormatter;
    private DecimalFormat tempFormatter;

    public LuxRatePlot(Long mbid, double t, MultimonReader.LuxRateList l,
		       DOMNames dn,
		       Insets pPadding, int previousFontSize) {
	super(mbid, null, t, l, null, dn, pPadding, previousFontSize);
	dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
	tempFormatter = new DecimalFormat("0.0");
    }

    public void makeLists() {
	paths = new ArrayList();
	points = new ArrayList();
	notations = new ArrayList();
	// With no data the three lists stay empty, so nothing is drawn and no title, limits or labels
	// are set.
	if (luxRateList == null) return;

	PlotPanel.Path p = new PlotPanel.Path();
	GeneralPath gp = new GeneralPath();
	p.generalPath = gp;
	p.color = Color.black;
	p.stroke = new BasicStroke();
	paths.add(p);

	setupTitle();
	setLimits(300., 420., 2., 5.);
	setAxisLabels("Wavelength (nm)", "Log\u2081\u2080 Rate (Hz, corrected)");

	// Indexed by filter number; the check below admits only filters 1 through 5.
	int symbolList[] = { 0, 6, 5, 7, 9, 4, 0 };
	double ln10 = Math.log(10.);
	Iterator i = luxRateList.iterator();
	while (i.hasNext()) {
	    MultimonReader.LuxRate luxRate = (MultimonReader.LuxRate)i.next();
	    // Records with n of 0, a filter outside 1 to 5, or a nonpositive corrected rate are
	    // skipped; the last would have no base-10 log.
	    if (luxRate.n == 0 || luxRate.filter<1 || luxRate.filter>5
				|| luxRate.rateCorr <= 0.) continue;
	    points.add(new PlotPanel.SymbolPlacement(luxRate.wavelength,
			    Math.log(luxRate.rateCorr) / ln10, 10., Color.black,
			    symbolList[luxRate.filter]));
	    double rateMin = luxRate.rateCorr - luxRate.rateCorrUncertainty;
	    double rateMax = luxRate.rateCorr + luxRate.rateCorrUncertainty;
	    // The lower end is clamped to 1 Hz so the bar never drops below 0 on the log axis; a rate
	    // of 50 with uncertainty 80 draws from log10(130) down to 0.
	    if (rateMin < 1.) rateMin = 1.;
	    gp.moveTo((float)luxRate.wavelength,
			(float)(Math.log(rateMax)/ln10));
	    gp.lineTo((float)luxRate.wavelength,
			(float)(Math.log(rateMin)/ln10));
	}

	String dateString = dateTimeFormatter.format(date);
	String tempString = tempFormatter.format(temperature) + "\u00b0C";
	notations.add(new PlotPanel.Notation(dateString,
                NORTHWEST_CORNER, 0.));
        notations.add(new PlotPanel.Notation(tempString,
                NORTHWEST_CORNER, 1.2));
    }
    
}
