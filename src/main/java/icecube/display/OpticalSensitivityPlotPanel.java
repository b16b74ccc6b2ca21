/*
 * Base for panels that plot one DOM's optical sensitivity, holding its lux-rate list, a reference
 * DOM's list, and an all-DOMs temperature. The constructor derives the run's start date,
 * temperature and test-station name from the DOM's own list. When that list is null, date stays
 * null, temperature stays NaN and stationName stays empty. Subclasses read these values through
 * protected getters and call setupTitle to title the plot from the current naming flags.
 */
package icecube.display;

import java.awt.Insets;
import java.util.Date;

abstract class  OpticalSensitivityPlotPanel extends PlotPanel {

  protected Long mbid = null;
  protected Long refMBID = null;
  protected double allDOMsTemp = 0.;
  protected MultimonReader.LuxRateList luxRateList;
  protected  MultimonReader.LuxRateList refLuxRateList;
  protected DOMNames domNames;
  protected boolean showDOMID = false;
  protected boolean showMBID = false;
  protected boolean showNickname = false;
  protected Date date = null;
  protected double temperature = Double.NaN;
  protected String stationName = "";

  public OpticalSensitivityPlotPanel(Long mbid, Long refMBID,
                                     double allDOMsTemp,
                                     MultimonReader.LuxRateList luxRateList,
                                     MultimonReader.LuxRateList refLuxRateList,
                                     DOMNames domNames, Insets insets,
                                     int fontSize) {

    // Arguments beyond insets are passed through to PlotPanel unchanged.
    super(insets, LEFT_POSITION, true, true);

    setPanelFontSize(fontSize);

    this.mbid = mbid;
    this.refMBID = refMBID;
    this.allDOMsTemp = allDOMsTemp;

    this.luxRateList = luxRateList;
    this.refLuxRateList = refLuxRateList;
    this.domNames = domNames;

    // startTime is in seconds and Date takes milliseconds, so 1.2e9 s becomes 1.2e12 ms.
    if (luxRateList != null)
      date = new Date( (long)( luxRateList.startTime * 1000. ) );
    // The station lookup needs the date, so it is skipped when there is no lux-rate list.
    if (date != null)
      stationName = TestStationCalibration.getStationName(mbid, date);

    if (luxRateList != null)
      temperature = luxRateList.temperature;
  }

  public void setDOMNamingPreferences(boolean showDOMID, boolean showMBID,
                                      boolean showNickname) {
    this.showDOMID = showDOMID;
    this.showMBID = showMBID;
    this.showNickname = showNickname;
  }

  public Long getMBID() {
    return mbid;
  }

  protected String getStationName() {
    return stationName;
  }

  protected Date getDate() {
    return date;
  }

  protected double getTemperature() {
    return temperature;
  }

  public MultimonReader.LuxRateList getLuxRateList() {
    return luxRateList;
  }

  protected double getAllDOMsTemp() {
    return allDOMsTemp;
  }

  /**
   * Builds the title from DOM ID, MBID and nickname joined by " / ", falling back to the MBID
   * string; it reads the flags at call time, so setDOMNamingPreferences must come first. A null
   * mbid leaves the title untouched.
   */
  protected void setupTitle() {
    if (mbid != null) {
      String title = null;
      if (domNames != null) {
        if (showDOMID) {
          String domid = domNames.domID(mbid);
          if (domid != null)
            title = domid;
        }
        if (showMBID)
          if (title == null)
            title = DOMNames.longToString(mbid);
          else
            title += " / " + DOMNames.longToString(mbid);

        if (showNickname) {
          String nickname = domNames.nickname(mbid);
          if (nickname != null && !nickname.equals(""))
            if (title == null)
              title = nickname;
            else
              title += " / " + nickname;
        }
      }
      if (title == null)
        title = DOMNames.longToString(mbid);
      setPlotTitle(title);
    }
  }
}
