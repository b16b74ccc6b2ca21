/*
 * Base for a text panel about one DOM that keeps its identity, naming flags and the related
 * optical sensitivity plot panels. The font name comes from FontFinder and is applied at
 * construction at the requested size.
 */
package icecube.display;

import java.awt.Font;
import java.util.ArrayList;

public abstract class OpticalSensitivityTextPanel extends TextPanel {

  protected Long mbid;
  protected DOMNames domNames;
  protected boolean showDOMID = false;
  protected boolean showMBID = false;
  protected boolean showNickname = false;
  /**
   * addPlot appends in call order with no duplicate check.
   */
  protected ArrayList opticalSensitivityPlotPanels = new ArrayList();
  protected String fontName = FontFinder.findLucidaSansRegular();

  public OpticalSensitivityTextPanel(Long mbid, DOMNames domNames,
                                     int fontSize) {
    this.mbid = mbid;
    this.domNames = domNames;
    setPanelFont(new Font(fontName, Font.PLAIN, fontSize));
  }

  public void setDOMNamingPreferences(boolean showDOMID, boolean showMBID,
                                      boolean showNickname) {
    this.showDOMID = showDOMID;
    this.showMBID = showMBID;
    this.showNickname = showNickname;
  }

  public void addPlot(OpticalSensitivityPlotPanel plot) {
    opticalSensitivityPlotPanels.add(plot);
  }

  public Long getMBID() {
    return mbid;
  }
}
