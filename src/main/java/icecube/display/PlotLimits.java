package icecube.display;

/* min/max range of a plot. */

class PlotLimits {

    /**
     * Public fields; nothing checks that min does not exceed max.
     */
    public double min;
    public double max;
}
