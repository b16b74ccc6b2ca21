package icecube.display;

/**
 * A class to hold 2 related parameters: plotAverage and dtAverage
 */

class AverageOption {
  public boolean plotAverages;      // whether to display averages
  public double dtAverage;          // time interval to average over
  /**
   * Defaults: averages are not plotted, and the averaging interval is 1.
   */
  public AverageOption() {
    plotAverages = false;
    dtAverage = 1.;
  }
}
