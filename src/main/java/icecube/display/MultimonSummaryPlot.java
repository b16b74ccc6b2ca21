/*
 * Plots one marker per DOM at x = index + 1, showing the average of a chosen monitoring quantity
 * (rate, temperature, pressure or voltage) over a time window given in hours relative to d0.
 * makeLists rebuilds points, paths and xLabels from scratch. For each mbid it calls getAverage,
 * which merges the per-file averages of every reader held for that DOM in moniFiles.readerMaps. It
 * then draws the marker, an optional vertical error bar, and a filled arrow at the top or bottom
 * limit when the average falls outside valueLimits; DOMs with no samples get a grey band instead.
 * The naming preferences and the bottom margin choose between two inset sets and decide whether
 * the x axis carries per-DOM labels.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Insets;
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

class MultimonSummaryPlot extends PlotPanel {

  /**
   * One of the *_PLOT_TYPE constants; it picks both the y axis label in setupAxes and which
   * MultimonReader average method getAverage calls.
   */
  private int plotType = -1;
  /**
   * Window start and end in hours relative to d0, converted to seconds against t0 in makeLists and
   * getAverage.
   */
  private PlotLimits timeLimits = null;
  private PlotLimits valueLimits = null;
  private Date d0 = null;
  /**
   * d0 in seconds since the epoch, set at the start of makeLists; getAverage reads it, so it only
   * gives correct windows when called through makeLists.
   */
  private double t0;
  /**
   * Array order fixes the x position: the DOM at index i is drawn at x = i + 1.
   */
  private Long[] mbidList = null;
  private MoniFileSearch moniFiles;
  private JFrame frame;
  private DOMNames domNames;
  private boolean showDOMID = false;
  private boolean showMBID = false;
  private boolean showNickname = false;
  private boolean showPosition = false;
  /**
   * True when any naming flag is set; it switches to labelledDOMsInsets and replaces the "DOM
   * Index" axis title with per-DOM labels.
   */
  private boolean labelledDOMs = false;
  private int bottomMargin = 40;

  public static final int RATE_PLOT_TYPE = 0;
  public static final int TEMPERATURE_PLOT_TYPE = 1;
  public static final int PRESSURE_PLOT_TYPE = 2;
  public static final int VOLTAGE_PLOT_TYPE = 3;

  public static final int ERROR_BARS_OFF = 0;
  public static final int ERROR_BARS_MIN_MAX = 1;
  public static final int ERROR_BARS_SIGMA = 2;
  public static final int ERROR_BARS_SIGMA_MEAN = 3;
  int errorBarsMode = ERROR_BARS_OFF;

  /**
   * Shared by every instance and filled in by the static block before any instance exists.
   */
  private static Insets regularInsets = new Insets(0, 0, 0, 0);

  /**
   * Cloned per instance after the static block has run, so it starts at 48/40/20/25, and
   * setBottomMargin changes only this plot's copy.
   */
  private Insets labelledDOMsInsets = (Insets) regularInsets.clone();

  DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
  DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd/HH:mm");
  /**
   * Only the end date carries the time zone, so the title shows the zone once, for example
   * "2010.01.01/00:00 - 2010.01.02/00:00 UTC".
   */
  DateFormat dateTimeFormatter2 = new SimpleDateFormat("yyyy.MM.dd/HH:mm z");

  static {
    regularInsets.left = 48;
    regularInsets.bottom = 40;
    regularInsets.top = 20;
    regularInsets.right = 25;
  }

  public MultimonSummaryPlot(int plotType, PlotLimits timeLimits,
                             PlotLimits valueLimits, Date d0, Long[] mbidList,
                             DOMNames domNames, MoniFileSearch moniFiles,
                             JFrame f) {

    // Starts with the regular insets; setDOMNamingPreferences may switch to the labelled set
    // later.
    super(regularInsets);

    this.plotType = plotType;
    this.timeLimits = timeLimits;
    this.valueLimits = valueLimits;
    this.d0 = d0;
    this.mbidList = mbidList;
    this.domNames = domNames;
    this.moniFiles = moniFiles;
    this.frame = f;

    paths = new ArrayList();
    points = null;
  }

  public void setDOMNamingPreferences(boolean showDOMID, boolean showMBID,
                                      boolean showNickname,
                                      boolean showPosition) {
    this.showDOMID = showDOMID;
    this.showMBID = showMBID;
    this.showNickname = showNickname;
    this.showPosition = showPosition;
    labelledDOMs = showDOMID || showMBID || showNickname || showPosition;
    // Re-applied on every call so the margin change takes effect at once.
    setPlotInsets(labelledDOMs ? labelledDOMsInsets : regularInsets);
  }

  public void setBottomMargin(int n) {
    // Only the labelled insets change, so the new margin shows only while labelledDOMs is true,
    // but it is kept for a later switch.
    labelledDOMsInsets.bottom = n;
    setPlotInsets(labelledDOMs ? labelledDOMsInsets : regularInsets);
  }

  public void setErrorBarsMode(int errorBarsMode) {
    this.errorBarsMode = errorBarsMode;
  }

  private void setupAxes() {

    // The x range runs from 0 to length + 1 so the markers at 1 and length sit one unit in from
    // each edge; for 60 DOMs that gives 0 to 61.
    if (timeLimits != null && valueLimits != null)
      setLimits(0., mbidList.length + 1., valueLimits.min, valueLimits.max);

    // Left blank because the per-DOM text labels take the axis space.
    String xAxisLabel = labelledDOMs ? "" : "DOM Index";

    String errorBarsText = null;

    switch (errorBarsMode) {
      case ERROR_BARS_OFF:
        errorBarsText = "";
        break;
      case ERROR_BARS_MIN_MAX:
        errorBarsText = ", w. min. & max.";
        break;
      case ERROR_BARS_SIGMA:
        errorBarsText = ", w. std. dev.";
        break;
      case ERROR_BARS_SIGMA_MEAN:
        errorBarsText = ", w. uncertainty";
        break;
    }

    switch (plotType) {
      case TEMPERATURE_PLOT_TYPE:
        setAxisLabels(xAxisLabel, "Avg. Temp (C)" + errorBarsText);
        break;

      case PRESSURE_PLOT_TYPE:
        setAxisLabels(xAxisLabel, "Avg. Pressure (kPa)" + errorBarsText);
        break;

      case VOLTAGE_PLOT_TYPE:
        setAxisLabels(xAxisLabel, "Avg. Voltage (kV)" + errorBarsText);
        break;

      case RATE_PLOT_TYPE:
        setAxisLabels(xAxisLabel, "Avg. Rate (kHz)" + errorBarsText);
        break;
    }
  }

  public void makeLists() {

    final int fontSize = getPanelFontSize();
    final double markerSize = 0.5 * fontSize;

    // The time limits are in hours, so each is scaled by 3600 before being added to t0;
    // timeLimits.min = -24 places date1 one day before d0.
    t0 = d0.getTime() / 1000.;

    Date date1 = new Date((long) (1000. * (t0 + 3600. * timeLimits.min)));
    Date date2 = new Date((long) (1000. * (t0 + 3600. * timeLimits.max)));

    setPlotTitle(dateTimeFormatter.format(date1) + ' ' + '-' + ' '
          + dateTimeFormatter2.format(date2));

    setupAxes();

    // New lists on every call, so repeated calls replace the earlier markers, paths and labels
    // rather than adding to them.
    points = new ArrayList();
    xLabels = new ArrayList();
    paths = new ArrayList();

    for (int i = 0; i < mbidList.length; i++) {

      Long mbid = mbidList[i];

      MultimonReader.Average average = getAverage(mbid);
      // A null average and one with zero samples are treated alike, both leading to the grey
      // no-data band.
      int navg = average != null ? average.navg : 0;

      if (navg > 0) {

        // symbol type 6
        points.add(new SymbolPlacement(i + 1, average.yavg,
              markerSize,
              Color.black, 6));

        // The error bar is a vertical line at the marker's x whose span depends on the mode: min
        // to max, avg ± sigma, or avg ± sigma of the mean.
        if (errorBarsMode != ERROR_BARS_OFF) {


          Path p = new Path();
          GeneralPath gp = p.generalPath;

          if (errorBarsMode == ERROR_BARS_MIN_MAX) {

            gp.moveTo(i + 1.f, (float) average.ymin);
            gp.lineTo(i + 1.f, (float) average.ymax);

          } else if (errorBarsMode == ERROR_BARS_SIGMA) {

            gp.moveTo(i + 1.f, (float) (average.yavg - average.sigy));
            gp.lineTo(i + 1.f, (float) (average.yavg + average.sigy));

          } else if (errorBarsMode == ERROR_BARS_SIGMA_MEAN) {

            gp.moveTo(i + 1.f, (float) (average.yavg - average.sigyavg));
            gp.lineTo(i + 1.f, (float) (average.yavg + average.sigyavg));
          }

          paths.add(p);
        }

        // An average above the top limit gets a filled arrow whose tip touches the top edge. The
        // head is 2 dx wide and dy deep, and the stem is 0.2 dx wide and reaches down to 2 dy.
        // With 60 DOMs and limits 0..100, dx = 0.61 and dy = 3, so the arrow spans y = 100 down to
        // 94.
        if (average.yavg > valueLimits.max) {

          Path p = new Path();
          p.isFilled = true;

          float dx = (float) (0.01 * (mbidList.length + 1));
          float dy = (float) (0.03 * (valueLimits.max - valueLimits.min));
          float x = i + 1, y = (float) valueLimits.max;

          GeneralPath gp = p.generalPath;

          gp.moveTo(x, y);
          gp.lineTo(x - dx, y - dy);
          gp.lineTo(x - dx * .1F, y - dy);
          gp.lineTo(x - dx * .1F, y - dy - dy);
          gp.lineTo(x + dx * .1F, y - dy - dy);
          gp.lineTo(x + dx * .1F, y - dy);
          gp.lineTo(x + dx, y - dy);
          gp.lineTo(x, y);

          paths.add(p);
        }

        // Mirror of the arrow above: its tip touches the bottom limit and it points downward,
        // built upward from valueLimits.min.
        if (average.yavg < valueLimits.min) {

          Path p = new Path();
          p.isFilled = true;

          float dx = (float) (0.01 * (mbidList.length + 1));
          float dy = (float) (0.03 * (valueLimits.max - valueLimits.min));
          float x = i + 1, y = (float) valueLimits.min;

          GeneralPath gp = p.generalPath;

          gp.moveTo(x, y);
          gp.lineTo(x - dx, y + dy);
          gp.lineTo(x - dx * .1F, y + dy);
          gp.lineTo(x - dx * .1F, y + dy + dy);
          gp.lineTo(x + dx * .1F, y + dy + dy);
          gp.lineTo(x + dx * .1F, y + dy);
          gp.lineTo(x + dx, y + dy);
          gp.lineTo(x, y);

          paths.add(p);
        }

      } else {

        // Without samples, a light grey unstroked rectangle one unit wide (i + 0.5 to i + 1.5)
        // fills the whole value range.
        Path p = new Path();

        p.stroke = null;
        p.isFilled = true;
        p.color = Color.lightGray;

        GeneralPath gp = p.generalPath;

        gp.moveTo(i + 0.5F, (float) valueLimits.min);
        gp.lineTo(i + 1.5F, (float) valueLimits.min);
        gp.lineTo(i + 1.5F, (float) valueLimits.max);
        gp.lineTo(i + 0.5F, (float) valueLimits.max);
        gp.lineTo(i + 0.5F, (float) valueLimits.min);

        paths.add(p);
      }

      // Label parts are joined by " / " in the order DOM ID, MBID, nickname, position; null or
      // empty lookups are skipped.
      if (labelledDOMs) {

        String text = null;
        if (domNames != null) {

          if (showDOMID) {
            String domid = domNames.domID(mbid);
            if (domid != null)
              text = domid;
          }

          // The MBID is always known, so it needs no lookup check.
          if (showMBID)
            if (text == null)
              text = DOMNames.longToString(mbid);
            else
              text += " / " + DOMNames.longToString(mbid);

          if (showNickname) {
            String nickname = domNames.nickname(mbid);
            if (nickname != null && !nickname.equals(""))
              if (text == null)
                text = nickname;
              else
                text += " / " + nickname;
          }

          if (showPosition) {
            String position = domNames.position(mbid);
            if (position != null && !position.equals(""))
              if (text == null)
                text = position;
              else
                text += " / " + position;
          }

        }

        // Fallback when domNames is null or no selected part yielded text, for example showDOMID
        // alone with no DOM ID on record.
        if (text == null)
          text = DOMNames.longToString(mbid);

        xLabels.add(new Label(text, i + 1));
      }
    }
  }

  /**
   * Merges each of the DOM's readers' averages over the window into one Average; returns null when
   * moniFiles is null or the DOM has no readers.
   */
  private MultimonReader.Average getAverage(Long mbid) {

    MultimonReader.Average finalAverage = null;

    double tStart = t0 + 3600. * timeLimits.min; // in seconds
    double tEnd = t0 + 3600. * timeLimits.max;

    if (moniFiles == null)
      return null;

    // moniFiles.readerMaps needs an entry for every mbid in mbidList, since values() is called on
    // the result directly.
    HashMap readerMap = (HashMap) moniFiles.readerMaps.get(mbid);

    // The TreeSet orders the readers by their natural ordering, so files are merged in a fixed
    // order, and readers that compare as equal count once.
    SortedSet readers = new TreeSet(readerMap.values());

    Iterator i = readers.iterator();

    while (i.hasNext()) {

      MultimonReader mr = (MultimonReader) i.next();

      MultimonReader.Average moniFileAverage = null;

      try {
        if (plotType == RATE_PLOT_TYPE)
          moniFileAverage = mr.averageRate(tStart, tEnd);

        if (plotType == TEMPERATURE_PLOT_TYPE)
          moniFileAverage = mr.averageTemp(tStart, tEnd);

        if (plotType == PRESSURE_PLOT_TYPE)
          moniFileAverage = mr.averagePres(tStart, tEnd);

        if (plotType == VOLTAGE_PLOT_TYPE)
          moniFileAverage = mr.averageVolt(tStart, tEnd);

        // Created lazily from the first reader, so a DOM with no readers leaves this null.
        if (finalAverage == null)
          finalAverage = mr.new Average();
        finalAverage.add(moniFileAverage);

      } catch (IOException e) {
        // A read failure is shown in a dialog and that file contributes nothing; the loop carries
        // on with the remaining readers.
        JOptionPane.showMessageDialog(frame,
              "File read error: " + mr.getFile().getAbsolutePath()
                    + '\n' + e.getMessage());
      }
    }

    return finalAverage;
  }
}
