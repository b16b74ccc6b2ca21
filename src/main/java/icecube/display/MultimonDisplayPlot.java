/*
 * Builds one DOM's plot from monitoring-file data: a quantity versus time, a rate histogram over
 * the chosen time window, or per-period histograms with fits taken from a spikes summary. The
 * constructor stores the plot type, the limits, the reference date and the naming sources. After
 * that, makeLists must be called: it turns d0 into t0 in seconds, sets the title and dispatches on
 * plotType. For time plots, getDataVsTime gathers points from each reader for the mainboard ID,
 * plotDataVsTime turns them into coloured paths and maybe a warning, and setupAxes sets limits and
 * labels. All horizontal times are hours relative to t0.
 */
package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

//-------------------------
//class MultimonDisplayPlot
//-------------------------

class MultimonDisplayPlot extends PlotPanel {

/**
 * Holds one of the *_TYPE constants below; any other value makes makeLists draw nothing.
 */
private int plotType = -1;
/**
 * Given in hours relative to d0, as are all x coordinates of the paths.
 */
private PlotLimits timeLimits = null;
private PlotLimits valueLimits = null;
private Date d0 = null;
/**
 * Same instant as d0 in seconds since the epoch, filled in by makeLists before any data is read.
 */
private double t0;
private Long mbid = null;
/**
 * Looked up once in the constructor; a leading "A" selects the five-period list for passport
 * histograms.
 */
private String domid = null;
private MoniFileSearch moniFiles;
private SpikesSummary spikesSummary;
private JFrame frame;
private DOMNames domNames;

/**
 * Set through setDOMNamingPreferences and read only by setupTitle, so they must be set before
 * makeLists builds the title.
 */
private boolean showDOMID = false;
private boolean showMBID = false;
private boolean showNickname = false;
private boolean showPosition = false;

/**
 * plotAverages switches data reduction from min/max binning to averages over dtAverage hours; must
 * be non-null for every plot type.
 */
private AverageOption averageOption = null;

	
// PLOT TYPE DEFINITIONS

public static final int RATE_PLOT_TYPE = 0;
public static final int TEMPERATURE_PLOT_TYPE = 1;
public static final int PRESSURE_PLOT_TYPE = 2;
public static final int VOLTAGE_PLOT_TYPE = 3;
public static final int CURRENT_PLOT_TYPE = 4;
public static final int RATE_HISTOGRAM_TYPE = 5;
public static final int PASSPORT_RATE_HISTOGRAM_TYPE = 6;

// Colors for data sets, indexed by the point type

private Color[] colorCode = {Color.black, Color.yellow, Color.red};

// Colors and line types for plotting multiple curves

private Color[] multipleCurvesColorList = {
        Color.black, Color.red, new Color(0.3f, 0.3f, 1.0f), new Color(0.0f, 0.75f, 0.0f) };
/**
 * Used as a modulus over multipleCurvesColorList, so it must not exceed that list's length.
 */
private int nCurveColors = 4;
private float[] dashPattern1 = { 8f, 3f };
private float[] dashPattern2 = { 8f, 3f, 3f, 3f };
private float[] dashPattern3 = { 3f, 3f };
		
/**
 * Chosen by i / nCurveColors, so the stroke changes only after each full cycle of colours; the
 * fifth curve (i = 4) is black with dashPattern1.
 */
private Stroke[] multipleCurvesStrokeList = {
		new BasicStroke(),
		new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashPattern1, 0.0f),
		new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashPattern2, 0.0f),
		new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashPattern3, 0.0f), };
private int nCurveStrokes = 4;

/**
 * Time bins across the window when not averaging; a 24-hour window gives 86400 / 1000 = 86.4 s
 * bins.
 */
private int nTimeBins = 1000;
private int nHistogramBins = 100;

DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd/HH:mm");
/**
 * Adds the time zone, used only for the end date of the histogram label.
 */
DateFormat dateTimeFormatter2 = new SimpleDateFormat("yyyy.MM.dd/HH:mm z");


public MultimonDisplayPlot(int plotType, PlotLimits timeLimits,
		AverageOption averageOption, PlotLimits valueLimits, Date d0, Long mbid, DOMNames domNames,
		MoniFileSearch moniFiles, SpikesSummary spikesSummary, JFrame frame, Insets insets, int fontSize) {
	super(insets, LEFT_POSITION, true, true);
	setPanelFontSize(fontSize);
	this.plotType = plotType;
	this.timeLimits = timeLimits;
	this.averageOption = averageOption;
	this.valueLimits = valueLimits;
	this.d0 = d0;
	this.mbid = mbid;
	if (domNames != null) {
		this.domid = domNames.domID(mbid);
	}
	this.domNames = domNames;
	this.moniFiles = moniFiles;
	this.spikesSummary = spikesSummary;
	this.frame = frame;
	// Starts empty so the panel draws nothing until makeLists replaces it.
	paths = new ArrayList();
	points = null;
} // MultimonDisplayPlot


//-------
// public
//-------

public void setDOMNamingPreferences(boolean showDOMID, boolean showMBID,
		boolean showNickname, boolean showPosition) {
	this.showDOMID = showDOMID;
	this.showMBID = showMBID;
	this.showNickname = showNickname;
	this.showPosition = showPosition;
}

public Long getMBID() {
	return mbid;
}
		
// PRIVATE METHOD SETUPAXES
// Set limits on axes and construct axis labels for the current plot.  Note that the d0 parameter is
// used only for plots vs. time. 

private void setupAxes() {
	// Limits are applied only when both ranges are given; otherwise the panel keeps its own.
	if ((timeLimits != null) && (valueLimits != null)) {
		setLimits(timeLimits.min, timeLimits.max, valueLimits.min, valueLimits.max);
	}
	
	String avgString = averageOption.plotAverages ? "Averaged " : "";
	
	// Only time-plot types get labels here; the histogram types fall to default because makeLists
	// labels them itself.
	if (d0 != null) {
		switch (plotType) {	
		case RATE_PLOT_TYPE:
			setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), avgString + "Rate (kHz)");
			break;
		case TEMPERATURE_PLOT_TYPE:
			setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), avgString + "Temp (C)");
			break;
		case PRESSURE_PLOT_TYPE:
			setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), avgString + "Pressure (kPa)");
			break;
		case VOLTAGE_PLOT_TYPE:
			setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), avgString + "Voltage (kV)");
			break;
		case CURRENT_PLOT_TYPE:
			setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), avgString + "DOR Current (mA)");
			break;
		default:
			break;
		}
	}
}

/**
 * Joins the enabled name parts with " / " in the order DOM ID, mainboard ID, nickname, with the
 * position put in front. Missing or empty parts are skipped. If nothing is found, for example when
 * domNames is null, the mainboard ID string is used. With showMBID and showPosition set, the title
 * reads "position / mbid".
 */
private void setupTitle() {		
	if (mbid != null) {
		String title = null;
		if (domNames != null) {
			
			// DOM ID
			
			if (showDOMID) {
				String domid = domNames.domID(mbid);
				if (domid != null) {
					title = domid;
				}
			}
			
			// Mainboard ID
			
			if (showMBID) {
				if (title == null) {
					title = DOMNames.longToString(mbid);
				} else {
					title = title + " / " + DOMNames.longToString(mbid);
				}
			}
			
			// Nickname
			
			if (showNickname) {
				String nickname = domNames.nickname(mbid);
				if ((nickname != null) && !nickname.equals("")) {
					if (title == null) {
						title = nickname;
					} else {
						title = title + " / " + nickname;
					}
				}
			}
			
			// Position
			
			if (showPosition) {
				String position = domNames.position(mbid);
				if ((position != null) && !position.equals("")) {
					if (title == null) {
						title = position;
					} else {
						title = position + " / " + title;
					}
				}
			}
			
		}
		if (title == null) {
			title = DOMNames.longToString(mbid);
		}
		setPlotTitle(title);
	}
}

/**
 * d0 must be non-null. Each branch rebuilds paths, so calling this again redraws from fresh data.
 */
public void makeLists() {	
	t0 = d0.getTime() / 1000.0;
	setupTitle();
	
	switch (plotType) {
	case RATE_PLOT_TYPE:
	case TEMPERATURE_PLOT_TYPE:
	case PRESSURE_PLOT_TYPE:
	case VOLTAGE_PLOT_TYPE:
	case CURRENT_PLOT_TYPE:
		ArrayList dataVsTime = getDataVsTime();
		plotDataVsTime(dataVsTime);
		setupAxes();
		break;
	case RATE_HISTOGRAM_TYPE:
		Histogram histogram = makeHistogram();
		Path p = new Path();
		p.generalPath = histogram.makePath();
		paths = new ArrayList();
		paths.add(p);
		// Leaves 20% headroom above the tallest bin.
		setLimits(valueLimits.min, valueLimits.max, 0, 1.2 * histogram.getNMax());
		// Turns window hours back into milliseconds: timeLimits.min = 2 gives (7200 + t0) * 1000.
		Date date1 = new Date((long) ((timeLimits.min * 3600 + t0) * 1000));
		Date date2 = new Date((long) ((timeLimits.max * 3600 + t0) * 1000));
		setAxisLabels("Rate (kHz), " + dateTimeFormatter.format(date1) + " - " +
			dateTimeFormatter2.format(date2), "N / 1000");
		break;
	case PASSPORT_RATE_HISTOGRAM_TYPE:
		paths = new ArrayList();
		legendItems = new ArrayList();
		String[] normalPeriodNames = {"M20", "M45A", "M45B", "5E7"};
		String[] aDOMPeriodNames = {"M20", "M45A", "M45B", "M55", "5E7"};
		String[] periodNames = normalPeriodNames;
		if ((domid != null) && domid.startsWith("A")) {
			periodNames = aDOMPeriodNames;
		}
		// Histograms line up with periodNames by index, and entries may be null.
		Histogram[] histograms = spikesSummary.getHistograms(mbid, periodNames);
		double histNMax = 0.0;
		for (int i = 0; i < histograms.length; i++) {
			Histogram hist = histograms[i];
			Color color = multipleCurvesColorList[i % nCurveColors];
			Stroke stroke = multipleCurvesStrokeList[(i / nCurveColors) % nCurveStrokes];
			// A legend entry is added for every period, even one with no histogram, so colours
			// stay tied to period names.
			legendItems.add(new LegendItem(periodNames[i], color, stroke));
			if (hist != null) {
				if (hist.getNMax() > histNMax) {
					histNMax = hist.getNMax();
				}
				paths.add(new Path(hist.makePath(), color, stroke, false));
				// Each present histogram adds two paths in the same style: its bins and its fit.
				paths.add(new Path(hist.drawFit(), color, stroke, false));
			}
		}
		// Keeps the y range non-zero when no histogram has counts.
		if (histNMax == 0.0) {
			histNMax = 1;
		}
		setLimits(valueLimits.min, valueLimits.max, 0, 1.2 * histNMax);
		setAxisLabels("Rate (kHz)", "N / 1000");
		break;
	default:
		break;
	}
}

// PRIVATE METHOD PLOTDATAVSTIME

private void plotDataVsTime(ArrayList dataVsTime) {
	
	// Plot the data which has been retrieved from the moni files

	// PARAMS: ArrayList dataVsTime = ArrayList of MultimonReader.Point

	// Go through the list of data points and prepare a "path" or polygon for
	// each run of points of the same type and draw it.  This method also adds a
	// warning notation when the moni files have duplicate or out of order times.

	paths = new ArrayList();
	// Null input leaves the empty path list, so nothing is drawn.
	if (dataVsTime == null) {
		return;
	}
	
	int nfound = dataVsTime.size();
	if (nfound > 0) {
		
		// Starting at -Float.MAX_VALUE means the first point can never pass the 0.01-hour
		// connection test.
		float tLast = -Float.MAX_VALUE;
		float yAvgLast = 0, yMinLast = 0, yMaxLast = 0;
		
		// -1 matches no point type, so the first point always opens a Path and gp is set before
		// use.
		int lastType = -1;
		
		MultimonReader.Point r;
		Path p;
		
		boolean firstPoint = true;
		boolean offScale = false;
		boolean connected = false;
		
		double lastTAvg = Double.NaN;
		
		float tMin, tMax, tAvg, yMin, yMax, yAvg;
		
		GeneralPath gp = null;
		
		// Sorted by start time in seconds, so overlapping sections end up next to each other for
		// the check after the loop.
		SortedSet connectedSections = new TreeSet();
		ConnectedSection connectedSection = null;
		
		for (int j = 0; j < nfound; j++) {
			r = (MultimonReader.Point) dataVsTime.get(j);
			tMin = (float) ((r.tmin - t0) / 3600);
			tMax = (float) ((r.tmax - t0) / 3600);
			// Points ending before the window are skipped; points after it are not filtered here.
			if (tMax < timeLimits.min) {
				continue;
			}
			tAvg = (tMin + tMax) / 2;
			lastTAvg = tAvg;
			if (averageOption.plotAverages) {
				if (Double.isNaN(r.yavg)) continue;
				yAvg = (float) r.yavg;
				// Values above the range are clamped to its top edge, which both keeps them
				// visible and triggers the off-scale marker below; values below the range are not
				// clamped.
				if (yAvg > (float) valueLimits.max) {
					yAvg = (float) valueLimits.max;
				}
				yMin = yAvg;
				yMax = yAvg;
			} else {
				yMin = (float) r.ymin;
				yMax = (float) r.ymax;
				// The midpoint is taken before clamping, then clamped on its own.
				yAvg = (yMin + yMax) / 2;
				if (yMax > (float) valueLimits.max) {
					yMax = (float) valueLimits.max;
				}
				if (yMin > (float) valueLimits.max) {
					yMin = (float) valueLimits.max;
				}
				if (yAvg > (float) valueLimits.max) {
					yAvg = (float) valueLimits.max;
				}
			}

			connected = false;
			
			// If plot type has changed, draw the "cross points" between types
			if (r.type != lastType) {
				// On a type change, if the new point follows closely and sits below the previous
				// maximum, the old path is drawn down to the new point's top. connected is then
				// set so the join step below is skipped.
				if ((tMin < (tLast + 0.01)) && (tMin >= tLast) && (yMax < yMaxLast)) {
					gp.lineTo(tMin, yMax);		// use (?) gp.moveTo(tMin, yMax) below
					connected = true;
				}
				lastType = r.type;
				p = new Path();
				gp = p.generalPath;
				// r.type indexes colorCode, so it must be 0, 1 or 2.
				p.color = colorCode[r.type];
				paths.add(p);
				
				firstPoint = true;
								
			}
			
			// If last data point is within 0.01 hours of the current one, connect them
			if ((tMin < (tLast + 0.01)) && (tMin >= tLast) && !connected) {
				connected = true;
				// The first segment of a new path joins the facing edges. If the new range is
				// above the old one, the old top meets the new bottom. If it is below, the old
				// bottom meets the new top. If the ranges overlap, the two averages are joined.
				if (firstPoint) {
					if (yMaxLast <= yMin) {
						gp.moveTo(tLast, yMaxLast);
						gp.lineTo(tMin, yMin);
					} else if (yMinLast >= yMax) {
						gp.moveTo(tLast, yMinLast);
						gp.lineTo(tMin, yMax);
					} else {
						gp.moveTo(tLast, yAvgLast);
						gp.lineTo(tMin, yAvg);
					}
				} else {
					gp.lineTo(tMin, yAvg);	// works for rates or off-scale, but not for general temps
				}
			} else {
				// A gap resets offScale, so the next off-scale point gets its own marker.
				offScale = false;
			}

			// Draw this data point
			gp.moveTo(tAvg, yMin);
			gp.lineTo(tAvg, yMax);
			gp.moveTo(tMin, yAvg);
			gp.lineTo(tMax, yAvg);
			
			// Plot "skulls and cross bones" to indicate off-scale points
			if ((yMax == (float) valueLimits.max) && !offScale) {
				float dx = (float) (0.01 * (timeLimits.max - timeLimits.min));
				float dy = (float) (0.03 * (valueLimits.max - valueLimits.min));
				gp.moveTo(tMax, yMax);
				gp.lineTo(tMax - dx, yMax - dy);
				gp.moveTo(tMax, yMax);
				gp.lineTo(tMax + dx, yMax - dy);
				gp.moveTo(tMax, yAvg);
				offScale = true;
			}
			if (yMax < (float) valueLimits.max) {
				offScale = false;
			}			
			
			// The next point's tMin is tested against this end time to decide whether they
			// connect.
			tLast = tMax;
			yAvgLast = yAvg;
			yMinLast = yMin;
			yMaxLast = yMax;
			
			firstPoint = false;
			// Each unconnected point opens a new section, and connected points stretch the current
			// one; these use raw seconds, not hours.
			if (!connected) {
				connectedSection = new ConnectedSection(r.tmin, r.tmax);
				connectedSections.add(connectedSection);
			}
			if (connectedSection != null) {
				connectedSection.tMax = r.tmax;
			}
			
		} // end moni file session plotting loop
		
		boolean outOfOrder = false;
		ConnectedSection previousConnectedSection = null;
		Iterator it = connectedSections.iterator();
		while (it.hasNext()) {
			connectedSection = (ConnectedSection) it.next();
			if ((previousConnectedSection != null) &&
					(connectedSection.tMin + 1 < previousConnectedSection.tMax)) {
				outOfOrder = true;
			}
			previousConnectedSection = connectedSection;
		}
		if (outOfOrder) {
			notations.add(new Notation("WARNING: moni files", NORTHEAST_CORNER, 0));
			notations.add(new Notation("have duplicate times", NORTHEAST_CORNER, 1.25));
			notations.add(new Notation("or out of order times.", NORTHEAST_CORNER, 2.5));
			notations.add(new Notation("Information may be", NORTHEAST_CORNER, 3.75));
			notations.add(new Notation("displayed incorrectly.", NORTHEAST_CORNER, 5));
		}
	}
}


/**
 * A span in seconds from one unconnected point through its connected successors. Ordering is by
 * start time, and equal starts are broken by hash code so that both stay in the TreeSet.
 */
private class ConnectedSection implements Comparable {
	double tMin;
	double tMax;
	
	public ConnectedSection(double tMin, double tMax) {
		this.tMin = tMin;
		this.tMax = tMax;
	}
	
	public int compareTo(Object o2) {
		double t2 = ((ConnectedSection) o2).tMin;
		if (tMin < t2) return -1;
		if (tMin > t2) return 1;
		int h1 = this.hashCode(), h2 = o2.hashCode();
		if (h1 < h2) return -1;
		if (h1 > h2) return 1;
		return 0;
	}
}

// PRIVATE METHOD GETDATAVSTIME

private ArrayList getDataVsTime() {
	
	// Get the data vs. time for the current mainboard ID

	ArrayList allData = new ArrayList();
	// The window is padded 5 s on each side so bins straddling its edges are kept. Bin width is
	// either dtAverage hours in seconds or the window split into nTimeBins.
	double tStart = timeLimits.min * 3600 + t0 - 5;
	double tEnd = timeLimits.max * 3600 + t0 + 5;
	// Choices of reducing plot data points by either binning data (default)
	// or by averaging over the chosen averaging interval
	double dtBin = averageOption.plotAverages ? averageOption.dtAverage * 3600 :
		(timeLimits.max - timeLimits.min) * 3600 / nTimeBins;
	
	// Without a file search the result is an empty list, and nothing is drawn.
	if (moniFiles == null) {
		return allData;
	}
	
	// Get readers for all the moni files

	HashMap readerMap = (HashMap) moniFiles.readerMaps.get(mbid);
	// A reader map must exist for this mbid. Readers are taken in their own natural order.
	SortedSet readers = new TreeSet(readerMap.values());
	
	// loop over readers

	Iterator i = readers.iterator();
	while (i.hasNext()) {
		MultimonReader mr = (MultimonReader) i.next();
		ArrayList data = null;
		try {
			// Each reader's list is appended in reader order, not merged by time; overlaps between
			// files surface later through the connected-section check.
			if (plotType == RATE_PLOT_TYPE) {
				data = mr.rateMinMaxList(tStart, tEnd, dtBin);
			} else if (plotType == TEMPERATURE_PLOT_TYPE) {
				data = mr.tempMinMaxList(tStart, tEnd, dtBin);
			} else if (plotType == PRESSURE_PLOT_TYPE) {
				data = mr.presMinMaxList(tStart, tEnd, dtBin);
			} else if (plotType == VOLTAGE_PLOT_TYPE) {
				data = mr.voltMinMaxList(tStart, tEnd, dtBin);
			} else if (plotType == CURRENT_PLOT_TYPE) {
				data = mr.currMinMaxList(tStart, tEnd, dtBin);
			}
			if (data != null) allData.addAll(data);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(frame, "File read error: " +
					mr.getFile().getAbsolutePath() + "\n" + e.getMessage()); 
		}
	}
	
	return allData;
}

/**
 * Sums rate histograms of nHistogramBins over the value range across all readers for this mbid,
 * with no padding on the time window.
 */
private Histogram makeHistogram() {
	Histogram histogram = new Histogram(nHistogramBins, valueLimits.min, valueLimits.max);
	double tStart = timeLimits.min * 3600 + t0;
	double tEnd = timeLimits.max * 3600 + t0;
	if (moniFiles == null) {
		return histogram;
	}
	// Refreshes the file search before reading.
	moniFiles.update();
	// readerMap holds the readers for this mbid
	HashMap readerMap = (HashMap) moniFiles.readerMaps.get(mbid);
	// Make a SortedSet of readers
	SortedSet readers = new TreeSet(readerMap.values());
	Iterator i = readers.iterator();
	while (i.hasNext()) {
		MultimonReader mr = (MultimonReader) i.next();
		Histogram data = null;
		try {
			if (plotType == RATE_HISTOGRAM_TYPE) {
				// In averaged mode each averaging interval adds one count at its average rate;
				// otherwise the reader builds its own histogram.
				if (averageOption.plotAverages) {
					data = new Histogram(nHistogramBins, valueLimits.min, valueLimits.max);
					ArrayList gridPoints =
							mr.rateMinMaxList(tStart, tEnd, averageOption.dtAverage * 3600);
					// A reader with no points is skipped.
					if (gridPoints == null) continue;
					Iterator it = gridPoints.iterator();
					while (it.hasNext()) {
						MultimonReader.Point r = (MultimonReader.Point) it.next();
						if (!Double.isNaN(r.yavg)) {
							data.increment(r.yavg);
						}
					}
				} else {
					data = mr.rateHistogram(nHistogramBins, valueLimits.min, valueLimits.max, tStart, tEnd);
				}
			}
			// Combined with a factor of 0.001, in line with the "N / 1000" axis label.
			if (data != null) histogram.add(data, 0.001);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(frame, "File read error: " +
					mr.getFile().getAbsolutePath() + "\n" + e.getMessage()); 
		}
	}
	return histogram;
}

} //  class MultimonDisplayPlot
//---------------------------------------------------
