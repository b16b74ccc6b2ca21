package icecube.display;

import java.awt.geom.GeneralPath;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * A histogram class.
 */
public class Histogram {

    private int nbins;

    private double xmin;

    private double xmax;

    private double dx;

    private double[] y = null;

    private double underflow;

    private double overflow;

    private double ytot;

    private String title = "";

    private String xName = "";

    private String xUnits = "";

    private Fit fit;

    /**
     * Divisor that turns natural logs into base-10 logs.
     */
    private double ln10 = Math.log(10.0);

    private final static int THRESHOLD_METHOD = 0;

    private final static int CUMULATIVE_METHOD = 1;

    /**
     * The last range found by either cutTails method. The *Update methods reuse it when their
     * inputs match.
     */
    private BinRange lastBinRange;


    /**
     * An exception class for failed histogram operations.
     */
    public static class Failure extends Exception {

        /**
         * Constructor
         *
         *@param  msg        the error message
         */
        public Failure(String msg) {
            // Checked exception for data-dependent failures. Bad arguments use
            // IllegalArgumentException, and use before initialization uses Error.
            super(msg);
        }
    }


    /**
     * Constructor
     *
     *@param  nbins              number of bins
     *@param  xmin               minimum x value
     *@param  xmax               maximum x value
     *@exception  IllegalArgumentException  Thrown if nbins < 1 or xmin >= xmax.
     */
    public Histogram(int nbins, double xmin, double xmax) {
        if (nbins < 1 || xmin >= xmax) {
            throw new IllegalArgumentException("invalid nbins=" + nbins + ",xmin=" + xmin + ",xmax=" + xmax);
        }
        y = new double[nbins];
        this.nbins = nbins;
        this.xmin = xmin;
        this.xmax = xmax;
        // All bin lookups rely on this width. For example, 4 bins over 0..2 give dx = 0.5.
        dx = (xmax - xmin) / nbins;
        underflow = 0.0;
        overflow = 0.0;
        ytot = 0.0;
        fit = null;
    }


    /**
     * Constructor
     *
     *@param  title              title for plot
     *@param  xName              x variable name
     *@param  xUnits             x variable units
     *@param  nbins              number of bins
     *@param  xmin               minimum x value
     *@param  xmax               maximum x value
     *@exception  IllegalArgumentException  Thrown if nbins < 1 or xmin >= xmax.
     */
    public Histogram(String title, String xName, String xUnits, int nbins, double xmin, double xmax) {
        this(nbins, xmin, xmax);
        this.title = title;
        this.xName = xName;
        this.xUnits = xUnits;
    }


    /**
     * Copy constructor.
     *
     *@param h the histogram to copy from
     */
    public Histogram(Histogram h){
        // The copy starts with no fit and no cached bin range, because neither field is copied.
        if(h.y == null){
            throw new Error("Histogram was not initialized.");
        }
        nbins = h.nbins;
        xmin = h.xmin;
        xmax = h.xmax;
        dx = (xmax - xmin) / nbins;
        y = new double[nbins];
        System.arraycopy(h.y,0,y,0,y.length);
        underflow = h.underflow;
        overflow = h.overflow;
        ytot = h.ytot;
        title = h.title;
        xName = h.xName;
        xUnits = h.xUnits;
    }


    /**
     * Creates a copy of this histogram, scaled by the given factor.
     *
     *@param factor scaling factor
     *@return the new histogram
     */
    synchronized
    public Histogram copy(double factor) {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        // The scaled copy has no fit and no cached bin range.
        Histogram h = new Histogram(title, xName, xUnits, nbins, xmin, xmax);
        for (int i = 0; i < nbins; i++) {
            h.y[i] = y[i] * factor;
        }
        h.underflow = underflow * factor;
        h.overflow = overflow * factor;
        h.ytot = ytot * factor;
        return h;
    }


    /**
     * Creates an empty copy of this histogram with the same binning.
     *
     *@return the new histogram
     */
    synchronized
    public Histogram emptyCopy() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        Histogram h = new Histogram(title, xName, xUnits, nbins, xmin, xmax);
        return h;
    }


    /**
     * Rebin the histogram.
     *
     *@param  requestedXMin  New xmin
     *@param  requestedXMax  New xmax
     *@param  nBinsCombined       Number of bins to combine in the copy.
     *@param  factor         Factor for scaling contents.
     *@return                a new Histogram object
     *@exception  IllegalArgumentException  if the requested parameters give an invalid binning
     */
    synchronized
    public Histogram rebin(double requestedXMin, double requestedXMax, int nBinsCombined, double factor) {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        // The new lower edge is snapped down to an existing bin edge. The 1e-5 bin tolerance stops
        // rounding from moving it one bin lower. The upper edge is rounded up to a whole number of
        // new bins. Example: xmin 0, dx 0.5, request 1.2..4 with 3 bins combined. i1 = 2, newXMin
        // = 1.0, newDX = 1.5, newNBins = 2 and newXMax = 4.0.
        int i1 = (int) Math.floor((requestedXMin - xmin) / dx + .00001);
        double newXMin = xmin + i1 * dx;
        double newDX = nBinsCombined * dx;
        int newNBins = (int) Math.ceil((requestedXMax - newXMin) / newDX - .00001);
        double newXMax = newXMin + newNBins * newDX;
        // A request that yields fewer than one new bin makes this constructor throw
        // IllegalArgumentException.
        Histogram h = new Histogram(title, xName, xUnits, newNBins, newXMin, newXMax);

        h.underflow = underflow * factor;
        h.overflow = overflow * factor;
        // Each old bin is placed whole at its centre. Its content lands in exactly one new bin, or
        // in the new underflow or overflow if it falls outside the new range.
        double x = xmin + .5 * dx;
        for (int i = 0; i < nbins; i++) {
            h.increment(x, y[i] * factor);
            x += dx;
        }
        // This must come after the loop, because increment also adds to ytot. The total is
        // overwritten so that it includes the old underflow and overflow.
        h.ytot = ytot * factor;

        return h;
    }


    /**
     * Resets the binning.
     *
     *@param  nbins              number of bins
     *@param  xmin               minimum of histogram range
     *@param  xmax               maximum of histogram range
     *@exception  IllegalArgumentException  Thrown if nbins < 1 or xmin >= xmax.
     */
    synchronized
    public void resetBins(int nbins, double xmin, double xmax) {
        if (nbins < 1 || xmin >= xmax) {
            throw new IllegalArgumentException("invalid nbins=" + nbins + ",xmin=" + xmin + ",xmax=" + xmax);
        }
        y = new double[nbins];
        this.nbins = nbins;
        this.xmin = xmin;
        this.xmax = xmax;
        dx = (xmax - xmin) / nbins;
        underflow = 0.0;
        overflow = 0.0;
        ytot = 0.0;
        fit = null;
    }


    /**
     * Resets contents to zero.
     */
    synchronized
    public void resetBins() {
        // The binning is kept. The cached bin range is not cleared, so a cut*Update call with the
        // same parameters may return it again if ytot matches.
        y = new double[nbins];
        underflow = 0.0;
        overflow = 0.0;
        ytot = 0.0;
        fit = null;
    }


    /**
     * Increments the list.
     *
     *@param x x value for event
     */
    synchronized
    public void increment(double x) {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        // ytot counts every entry, including underflow and overflow, not just the bins.
        ytot++;
        if (x < xmin) {
            underflow++;
        }
        else if (x >= xmax) {
            overflow++;
        }
        else {
            // Rounding in the division can give exactly nbins for x just below xmax. The check
            // below sends that case to overflow and avoids indexing past the end.
            int i = (int) ((x - xmin) / dx);
            if (i >= nbins) {
                // This is needed for round off errors at the end points.
                overflow++;
            }
            else {
                y[i]++;
            }
        }
    }


    /**
     * Increments the list with an weight.
     *
     *@param x x value for event
     *@param weight the weight
     */
    synchronized
    public void increment(double x, double weight) {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        ytot += weight;
        if (x < xmin) {
            underflow += weight;
        }
        else if (x >= xmax) {
            overflow += weight;
        }
        else {
            int i = (int) ((x - xmin) / dx);
            if (i >= nbins) {
                // This is needed for round off errors at the end points.
                overflow += weight;
            }
            else {
                y[i] += weight;
            }
        }
    }


    /**
     * Increments a list of values.
     *
     *@param xList    array of x values to increment
     */
    synchronized
    public void increment(double[] xList) {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        // Every element counts toward the total whatever its bin, so the length is added once up
        // front. The order of the loop does not change the result.
        ytot += xList.length;
        for (int i = xList.length - 1; i >= 0; i--) {
            double x = xList[i];
            if (x < xmin) {
                underflow++;
            }
            else if (x >= xmax) {
                overflow++;
            }
            else {
                int k = (int) ((x - xmin) / dx);
                if (k >= nbins) {
                    // This is needed for round off errors at the end points.
                    overflow++;
                }
                else {
                    y[k]++;
                }
            }
        }
    }


    /**
     * Increments the specified bin.  This method is not synchronized and does
     * not compute the bin from an x value.
     *
     *@param  bin   The bin number. Bin numbers are 0, 1, 2, 3, ..., nbins - 1.
     */
    public void incrementAsync(int bin) {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        // This method is unsynchronized, so callers must not run it alongside other updates of
        // this histogram. Concurrent read-modify-write on the same fields can lose counts. A bin
        // index outside 0..nbins-1 is counted as underflow or overflow.
        ytot++;
        if (bin < 0) {
            underflow++;
        }
        else if (bin >= nbins) {
            overflow++;
        }
        else {
            y[bin]++;
        }
    }


    /**
     * Increments the specified bin with the given weight.  This method is not
     * synchronized and does not compute the bin from an x value.  Use with caution.
     *
     *@param  bin    The bin number. Bin numbers are 0, 1, 2, 3, ..., nbins - 1.
     *@param weight  the weight
     */
    public void incrementAsync(int bin, double weight) {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        // Same rules as the unweighted form. Out-of-range bin indices go to underflow or overflow
        // with the full weight.
        ytot += weight;
        if (bin < 0) {
            underflow += weight;
        }
        else if (bin >= nbins) {
            overflow += weight;
        }
        else {
            y[bin] += weight;
        }
    }


    /**
     * Adds a histogram to This one.
     *
     *@param  h        reference to the histogram to add
     *@exception  Error  Cannot add because the bins do not match.
     */
    synchronized
    public void add(Histogram h) {
        if(y == null || h.y == null){
            throw new Error("Histogram was not initialized.");
        }
        // Binning must match exactly, using double equality on the edges. Changing ytot here makes
        // the *Update methods recompute on their next call, unless h.ytot is 0.
        if (h.nbins != nbins || h.xmin != xmin || h.xmax != xmax) {
            throw new Error("Binning doesn't match.");
        }
        underflow += h.underflow;
        overflow += h.overflow;
        ytot += h.ytot;
        for (int i = 0; i < nbins; i++) {
            y[i] += h.y[i];
        }
    }


    /**
     * Adds a histogram to this one, with an extra scaling factor.
     *
     *@param  h       histogram to add
     *@param  weight  scale factor
     */
    synchronized
    public void add(Histogram h, double weight) {
        if(y == null || h.y == null){
            throw new Error("Histogram was not initialized.");
        }
        if (h.nbins != nbins || h.xmin != xmin || h.xmax != xmax) {
            throw new Error("Binning doesn't match.");
        }
        underflow += h.underflow * weight;
        overflow += h.overflow * weight;
        ytot += h.ytot * weight;
        for (int i = 0; i < nbins; i++) {
            y[i] += h.y[i] * weight;
        }
    }


    /**
     * Adds a histogram to this one with an xshift, with an extra scaling factor.
     *
     *@param  h       histogram to add
     *@param  xShift  amount to shift x
     *@param  weight  scale factor
     */
    synchronized
    public void addShiftedScaled(Histogram h,double xShift,double weight) {
        // A zero shift takes the plain add path, which does its own initialization and binning
        // checks.
        if(xShift == 0.0){
            add(h,weight);
            return;
        }
        if(y == null || h.y == null){
            throw new Error("Histogram was not initialized.");
        }
        if (h.nbins != nbins || h.xmin != xmin || h.xmax != xmax) {
            throw new Error("Binning doesn't match.");
        }
        // A shift that is not a whole number of bins splits each source bin linearly between two
        // neighbouring destination bins. With dx = 2 and xShift = 3, binShift is 1.5: half of bin
        // i goes to i+1 and half to i+2. With xShift = -1, floor gives -1 and frac 0.5: half goes
        // to i-1 and half to i.
        double binShift = xShift / dx;
        int intShift = (int)Math.floor(binShift);
        double fracShift = binShift - intShift;
        for (int i = 0; i < nbins; i++) {
            double binValue = weight * h.y[i];
            double binValue2 = fracShift * binValue;
            double binValue1 = binValue - binValue2;
            int i1 = i + intShift;
            // Shares that land outside 0..nbins-1 go to underflow or overflow, so the weighted
            // total is kept.
            if(i1 < 0){
                underflow += binValue1;
            }
            else if(i1 < nbins){
                y[i1] += binValue1;
            }
            else {
                overflow += binValue1;
            }
            if(i1+1 < 0){
                underflow += binValue2;
            }
            else if(i1+1 < nbins){
                y[i1+1] += binValue2;
            }
            else {
                overflow  += binValue2;
            }
        }
        // The source's own underflow, overflow and total are added scaled but unshifted.
        ytot += h.ytot * weight;
        underflow += weight * h.underflow;
        overflow += weight * h.overflow;
    }


    /**
     * Returns the java.awt GeneralPath for this histogram.
     *
     *@return    The path.
     */
    synchronized
    public GeneralPath makePath() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        GeneralPath gp = new GeneralPath();
        double x = xmin;
        // The outline starts and ends on the axis. Each bin adds two points, making flat steps.
        gp.moveTo((float) x, 0.0F);
        for (int i = 0; i < nbins; i++) {
            gp.lineTo((float) x, (float) y[i]);
            x += dx;
            gp.lineTo((float) x, (float) y[i]);
        }
        gp.lineTo((float) x, 0.0F);
        return gp;
    }


    /**
     * Returns the log10 java.awt GeneralPath for this histogram.
     *
     *@return    The path.
     */
    synchronized
    public GeneralPath makePathLog10() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        GeneralPath gp = new GeneralPath();
        double x = xmin;
        gp.moveTo((float) x, -100.0F);
        for (int i = 0; i < nbins; i++) {
            // Empty bins are drawn at -100, below any realistic log10 content. Negative contents
            // give NaN from Math.log.
            double log10y = (y[i] == 0.0) ? -100.0 : Math.log(y[i]) / ln10;
            gp.lineTo((float) x, (float) log10y);
            x += dx;
            gp.lineTo((float) x, (float) log10y);
        }
        gp.lineTo((float) x, -100.0F);
        return gp;
    }


    /**
     * Sets the title string for the plot.
     *
     *@param title The title to set.
     */
    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Gets the title.
     *
     *@return The title.
     */
    public String getTitle() {
        return title;
    }


    /**
     * Sets the x name.
     *
     *@param xName The x Variable name.
     */
    public void setXName(String xName) {
        this.xName = xName;
    }


    /**
     * Gets the x name.
     *
     *@return The x variable name.
     */
    public String getXName() {
        return xName;
    }


    /**
     * Sets the x units.
     *
     *@param xUnits The x units to set.
     */
    public void setXUnits(String xUnits) {
        this.xUnits = xUnits;
    }


    /**
     * Gets the x units.
     *
     *@return The x units.
     */
    public String getXUnits() {
        return xUnits;
    }


    /**
     * Gets the contents of a bin.  Bin indices range from 0 to nbins - 1.
     * Underflow and overflow are not included.
     *
     *@param  i               index of the bin
     *@return                 contents of the bin
     *@exception  Failure  i is not in range.
     */
    synchronized
    public double getContents(int i) throws Failure{
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        if (i < 0 || i >= nbins) {
            throw new Failure("Bin index "+i+" is out of range.");
        }
        return y[i];
    }


    /**
     * Returns the number of underflows.
     *
     *@return    number of underflows
     */
    synchronized
    public double getUnderflow() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        return underflow;
    }


    /**
     * Returns the number of overflows.
     *
     *@return    number of overflows
     */
    synchronized
    public double getOverflow() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        return overflow;
    }


    /**
     * Gets the content sum for all bins.
     *
     *@return    total of all histogram contents
     */
    synchronized
    public double getContentSum() {
        // This includes underflow and overflow, and it has no initialization check.
        return ytot;
    }


    /**
     * Gets the content sum for bins in a given x range.
     *
     *@param  x1              start of x range
     *@param  x2              end of x range
     *@return                 total for given range
     *@exception  Failure  if (x1 < xmin or x2 > xmax)
     */
    synchronized
    public double getContentSum(double x1, double x2) throws Failure {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        if (x1 >= x2) {
            throw new IllegalArgumentException("x1=" + x1 + ", x2=" + x2);
        }
        if (x1 < xmin || x2 > xmax) {
            throw new Failure("x range extends beyond bounds of histogram");
        }
        // Bins fully inside the range are summed whole. The two end bins contribute by linear
        // interpolation within the bin. Example: xmin 0, dx 1, range 0.5..2.25 gives y[1] +
        // 0.5*y[0] + 0.25*y[2].
        int i1 = (int) ((x1 - xmin) / dx);
        int i2 = (int) ((x2 - xmin) / dx);
        int i1next = i1 + 1;
        int i2prev = i2 - 1;
        double ysum = 0.0;
        if (i2prev >= i1next) {
            for (int i = i1next; i <= i2prev; i++) {
                ysum += y[i];
            }
        }
        // Fractional positions within the partial end bins
        double frac1 = (x1 - (xmin + i1 * dx)) / dx;
        double frac2 = (x2 - (xmin + i2 * dx)) / dx;
        // When both ends fall in the same bin, only the fraction between them is counted. The
        // inner loop added nothing in that case.
        if (i1 == i2) {
            ysum = (frac2 - frac1) * y[i1];
        }
        else {
            // When x2 equals xmax, i2 is nbins. There is no such bin and its fraction is 0, so
            // only the left end bin is added.
            if (i2 == nbins) {
                ysum += (1 - frac1) * y[i1];
            }
            else {
                ysum += (1 - frac1) * y[i1] + frac2 * y[i2];
            }
        }
        return ysum;
    }


    /**
     * Gets the content sum for bins in a given bin range.
     *
     *@param  ix1              start bin
     *@param  ix2              end bin
     *@return                 total for given range
     */
    synchronized
    public double getContentSum(int ix1, int ix2){
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        if (ix1 < 0 || ix2 >= nbins || ix1 > ix2 ) {
            throw new IllegalArgumentException("ix1=" + ix1 + ", ix2=" + ix2+
                                               "; range out of bounds");
        }
        double ysum = 0.0;
        // Both ends are inclusive, and underflow and overflow are excluded.
        for (int i = ix1; i <= ix2; i++) {
            ysum += y[i];
        }
        return ysum;
    }




    /**
     * Returns a double[] containing the x values of the center of each bin.
     *
     *@return    The binCenters value
     */
    synchronized
    public double[] getBinCenters() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        double[] xcenter = new double[nbins];
        for (int i = 0; i < nbins; i++) {
            // Bin centres are xmin + (i + 0.5)*dx. For example, 4 bins over 0..2 give 0.25, 0.75,
            // 1.25 and 1.75.
            xcenter[i] = xmin + dx * (i + 0.5);
        }
        return xcenter;
    }


    /**
     * Gets a copy of the values in each bin.
     *
     *@return    array of values from each bin
     */
    synchronized
    public double[] getContents() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        double[] ycopy = new double[nbins];
        System.arraycopy(y, 0, ycopy, 0, nbins);
        return ycopy;
    }


    /**
     * Gets the number of bins.
     *
     *@return    number of bins
     */
    synchronized
    public int getNBins() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        return nbins;
    }


    /**
     * Gets the minimum x value.
     *
     *@return    xmin
     */
    synchronized
    public double getXMin() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        return xmin;
    }


    /**
     * Gets the maximum x value.
     *
     *@return    xmax
     */
    synchronized
    public double getXMax() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        return xmax;
    }


    /**
     * Gets the maximum value.
     *
     *@return    max value
     */
    synchronized
    public double getNMax() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        // Starting at -MAX_VALUE lets negative contents be found. nbins >= 1 guarantees a real bin
        // value is returned.
        double nMax = -Double.MAX_VALUE;
        for (int i = 0; i < nbins; i++) {
            if (y[i] > nMax) {
                nMax = y[i];
            }
        }
        return nMax;
    }


    /**
     * Gets the minimum value.
     *
     *@return    min value
     */
    synchronized
    public double getNMin() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        double nMin = Double.MAX_VALUE;
        for (int i = 0; i < nbins; i++) {
            if (y[i] < nMin) {
                nMin = y[i];
            }
        }
        return nMin;
    }


    /**
     * Writes out pairs of x and y values for the entire histogram.
     *
     *@param p PrintStream object to write to
     */
    public void writePairs(PrintStream p) {
        writePairs(p, 0, nbins - 1);
    }


    /**
     * Writes out pairs of x and y values given an index range.
     *
     *@param p  the stream to write to
     *@param ix1  the starting bin
     *@param ix2  the ending bin
     */
    synchronized
    public void writePairs(PrintStream p, int ix1, int ix2) {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        // x is the centre of bin 0, so x + i*dx is the centre of bin i. ix1 and ix2 are not
        // checked, and indices outside 0..nbins-1 throw.
        double x = xmin + dx / 2;
        for (int i = ix1; i <= ix2; i++) {
            p.println(x + i * dx + "\t" + y[i]);
        }
    }


    /**
     * Class encapsulating the bin range in a histogram found by the
     * {@link #cutTailsThreshold} and {@link #cutTailsCumulative} methods,
     * together with the parameters that produced it.
     */
    public class BinRange {

        /** the starting bin */
        public int min;

        /** the ending bin */
        public int max;

        /**
         * The combination of methods and parameters that gave these min
         * and max values.
         */
        public int method;

        public double f1;

        public double f2;

        public double xlower;

        public double xupper;

        /**
         * The histogram total when the range was found. The *Update methods use it to detect
         * changed contents.
         */
        public double ytot;
    }


    /**
     * Finds the bin limits of the peak of the histogram.  Starts from the bin
     * with the maximum value.  Searches in both directions until a bin with a
     * content less than the specified fraction of the maximum is found.
     *
     *@param  f1                      down from max in 'leftward' direction
     *@param  f2                      down from max in 'rightward' direction
     *@return                         starting and ending bin
     *@exception  Failure  if the range is too small or no maximum is found
     */
    public BinRange cutTailsThreshold(double f1, double f2) throws Failure {
        return cutTailsThreshold(f1, f2, xmin, xmax);
    }


    /**
     * Finds the bin limits of the peak of the histogram.  Starts from the bin
     * with the maximum value.  Searches in both directions until a bin with a
     * content less than the specified fraction of the maximum is found.
     *
     *@param  f1                     down from max in 'leftward' direction
     *@param  f2                     down from max in 'rightward' direction
     *@param  xLower                 start of search window
     *@param  xUpper                 end of search window
     *@return                         starting and ending bin
     *@exception  Failure  if the range is too small or no maximum is found
     */
    synchronized
    public BinRange cutTailsThreshold(double f1, double f2, double xLower, double xUpper) throws Failure {
        // The window is converted to bin indices and clamped to the histogram. It must still cover
        // at least 3 bins, and this is checked before the fractions. A reversed window also fails
        // the 3-bin check.
        int iLower = (int) Math.floor((xLower - xmin) / dx);
        if (iLower < 0) {
            iLower = 0;
        }
        int iUpper = (int) Math.floor((xUpper - xmin) / dx);
        if (iUpper > nbins - 1) {
            iUpper = nbins - 1;
        }
        if (iUpper - iLower + 1 < 3) {
            throw new Failure("Less than 3 bins specified for initial range.");
        }
        if (f1 >= 1.0 || f2 >= 1.0 || f1 < 0.0 || f2 < 0.0) {
            throw new IllegalArgumentException("Invalid fractions.");
        }
        double nMax = 0.0;
        int iMax = -1;
        for (int i = iLower; i <= iUpper; i++) {
            if (y[i] > nMax) {
                iMax = i;
                nMax = y[i];
            }
        }
        if (iMax < 0) {
            throw new Failure("Maximum bin not found.");
        }
        // Search to left...
        int iLeft;
        // The left scan stops when the next bin out falls below f1*nMax. That bin is excluded,
        // while a bin exactly at the threshold is kept. Example: y = [1,4,10,6,2] with f = 0.5
        // gives a cut at 5 and the range 2..3.
        for (iLeft = iMax; iLeft > iLower; iLeft--) {
            if (y[iLeft - 1] < f1 * nMax) {
                break;
            }
        }
        if (iLeft < iLower) {
            iLeft = iLower;
        }
        // Search to right...
        int iRight;
        for (iRight = iMax; iRight < iUpper; iRight++) {
            if (y[iRight + 1] < f2 * nMax) {
                break;
            }
        }
        if (iRight > iUpper) {
            iRight = iUpper;
        }
        BinRange binRange = new BinRange();
        binRange.method = THRESHOLD_METHOD;
        binRange.f1 = f1;
        binRange.f2 = f2;
        binRange.xlower = xLower;
        binRange.xupper = xUpper;
        binRange.ytot = ytot;
        binRange.min = iLeft;
        binRange.max = iRight;
        lastBinRange = binRange;
        return binRange;
    }




    /**
     * Finds the bin limits of the peak of the histogram.  Starts from the bin
     * with the maximum value.  Searches in both directions until a cumulative
     * number of events less than or equal to the specified fraction of the
     * total events in the histogram range is reached, but requiring that the
     * final bins included in the peak have 3 or more events.
     *
     *@param  f1                  The fraction of the cumulative sum to
     *      a limit of the peak
     *@param  f2                  fraction of the total events to the right of
     *      maximum bin in histogram
     *@return                     starting and ending bins
     *@exception  Failure  if the range is too small or no maximum is found
     */
    public BinRange cutTailsCumulative(double f1, double f2) throws Failure {
        return cutTailsCumulative(f1, f2, xmin, xmax);
    }


    /**
     * Finds the bin limits of the peak of the histogram.  Starts from the bin
     * with the maximum value.  Searches in both directions until a cumulative
     * number of events less than or equal to the specified fraction of the
     * total events in range is reached, but requiring that the final bins
     * included in the peak have 3 or more events.  The cumulative fraction is
     * with respect to all bins to left or right, including underflow and
     * overflow and half of the maximum bin.  The cumulative sum is accumulated
     * from the outer edge of the search window towards the maximum bin.
     *
     *@param  f1                     The fraction of the cumulative sum to the
     *                                      left returns the starting bin of the peak.
     *@param  f2                     fraction of the total events to the right
     *                                      of maximum bin in histogram
     *@param  xLower                 start of search window
     *@param  xUpper                 end of search window
     *@return                        starting and ending bins
     *@exception  Failure  if the range is too small or no maximum is found
     */
    synchronized
    public BinRange cutTailsCumulative(double f1, double f2, double xLower, double xUpper) throws Failure {
        int iLower = (int) Math.floor((xLower - xmin) / dx);
        if (iLower < 0) {
            iLower = 0;
        }
        int iUpper = (int) Math.floor((xUpper - xmin) / dx);
        if (iUpper > nbins - 1) {
            iUpper = nbins - 1;
        }
        if (iUpper - iLower + 1 < 3) {
            throw new Failure("Less than 3 bins specified for initial range.");
        }
        if (f1 >= 1.0 || f2 >= 1.0 || f1 < 0.0 || f2 < 0.0) {
            throw new IllegalArgumentException("Invalid fractions.");
        }
        // nMax starts at 0, so only a positive bin can be the maximum. A window with no positive
        // content throws below.
        double nMax = 0.0;
        int iMax = -1;
        for (int i = iLower; i <= iUpper; i++) {
            if (y[i] > nMax) {
                iMax = i;
                nMax = y[i];
            }
        }
        if (iMax < 0) {
            throw new Failure("Maximum bin not found.");
        }
        // Search to left...
        double nLeft = underflow + .5 * y[iMax];
        // The left total counts underflow, the window bins left of the maximum and half the
        // maximum bin. Bins left of iLower that are still inside the histogram are not counted.
        for (int i = iLower; i < iMax; i++) {
            nLeft += y[i];
        }
        if (nLeft <= 0.0) {
            throw new Failure("Total events to left is negative.");
        }
        double nCut = f1 * nLeft;
        double n = underflow;
        int ix1 = -1;
        // Underflow alone may already reach the cut. In that case the range starts at the window's
        // first bin.
        if (n >= nCut) {
            ix1 = iLower;
        }
        else {
            // The scan walks inward from the window edge. On an exact hit the range starts at that
            // bin. On overshoot it starts one bin further out, clamped to iLower. If the cut is
            // never reached, the start is iMax. Example: window bins 0..4 with y = [2,6,20,6,2],
            // no underflow, f1 = 0.2. nLeft = 2+6+10 = 18 and nCut = 3.6. The sum passes 3.6 at
            // bin 1, so ix1 = 0.
            for (int i = iLower; i < iMax; i++) {
                n += y[i];
                if (n == nCut) {
                    ix1 = i;
                    break;
                }
                else if (n > nCut) {
                    ix1 = i - 1;
                    if (ix1 < iLower) {
                        ix1 = iLower;
                    }
                    break;
                }
            }
        }
        if (ix1 == -1) {
            ix1 = iMax;
        }
        // Search to right...
        double nRight = overflow + .5 * y[iMax];
        // This mirrors the left side, using overflow, bins right of the maximum up to iUpper, and
        // half the maximum bin.
        for (int i = iMax + 1; i <= iUpper; i++) {
            nRight += y[i];
        }
        if (nRight <= 0.0) {
            throw new Failure("Total events to right is negative.");
        }
        nCut = f2 * nRight;
        n = overflow;
        int ix2 = -1;
        if (n >= nCut) {
            ix2 = iUpper;
        }
        else {
            for (int i = iUpper; i > iMax; i--) {
                n += y[i];
                if (n == nCut) {
                    ix2 = i;
                    break;
                }
                else if (n > nCut) {
                    ix2 = i + 1;
                    if (ix2 > iUpper) {
                        ix2 = iUpper;
                    }
                    break;
                }
            }
        }
        if (ix2 == -1) {
            ix2 = iMax;
        }
        // Each end is then moved toward the maximum until it sits on a bin with at least 3. In the
        // example above, y[0] = 2, so ix1 becomes 1. If no bin up to iMax has 3 or more, ix1 ends
        // at iMax+1 and ix2 at iMax-1.
        while (ix1 <= iMax) {
            if (y[ix1] >= 3.0) {
                break;
            }
            ix1++;
        }
        while (ix2 >= iMax) {
            if (y[ix2] >= 3.0) {
                break;
            }
            ix2--;
        }
        BinRange binRange = new BinRange();
        binRange.method = CUMULATIVE_METHOD;
        binRange.f1 = f1;
        binRange.f2 = f2;
        binRange.xlower = xLower;
        binRange.xupper = xUpper;
        binRange.ytot = ytot;
        binRange.min = ix1;
        binRange.max = ix2;
        lastBinRange = binRange;
        return binRange;
    }


    /**
     * Conditionally updates the internal state of a particular cut using the
     * {@link #cutTailsThreshold} method.  If this is the first time this
     * method is called, then the cutTailsThreshold method is called.  If this
     * is not the first time the method is called, then it is checked to see
     * if the internal state matches the passed parameters.  If it does not,
     * then the cutTailsThreshold method is called.
     *
     *@param  f1                  The fraction of the maximum to return the
     *      starting bin of the peak.
     *@param  f2                  fraction of the maximum to the right of the
     *      stopping histogram bin
     *@param  xLower              start of search window
     *@param  xUpper              end of search window
     */
    public BinRange cutTailsThresholdUpdate(double f1, double f2,
            double xLower, double xUpper)
            throws Failure {
        // The cached range is reused only if method, ytot, fractions and window all match exactly.
        // Content changes that leave ytot unchanged, such as zero-weight increments, return the
        // old range.
        if (lastBinRange == null ||
                lastBinRange.method != THRESHOLD_METHOD ||
                lastBinRange.ytot != ytot ||
                lastBinRange.f1 != f1 ||
                lastBinRange.f2 != f2 ||
                lastBinRange.xlower != xLower ||
                lastBinRange.xupper != xUpper) {
            return cutTailsThreshold(f1, f2, xLower, xUpper);
        }
        else {
            return lastBinRange;
        }
    }


    /**
     * Conditionally updates the internal state of a particular cut using the
     * {@link #cutTailsThreshold} method.  If this is the first time this
     * method is called, then the cutTailsThreshold method is called.  If this
     * is not the first time the method is called, then it is checked to see
     * if the internal state matches the passed parameters.  If it does not,
     * then the cutTailsThreshold method is called.
     *
     *@param  f1        The fraction of the maximum to return the
     *      starting bin of the peak.
     *@param  f2        fraction of the maximum to the right to return the
     *      stopping histogram bin
     */
    public BinRange cutTailsThresholdUpdate(double f1, double f2) throws Failure {
        // Same reuse rule, with the whole histogram as the window.
        if (lastBinRange == null ||
                lastBinRange.method != THRESHOLD_METHOD ||
                lastBinRange.ytot != ytot ||
                lastBinRange.f1 != f1 ||
                lastBinRange.f2 != f2 ||
                lastBinRange.xlower != xmin ||
                lastBinRange.xupper != xmax) {
            return cutTailsThreshold(f1, f2, xmin, xmax);
        }
        else {
            return lastBinRange;
        }
    }


    /**
     * Conditionally updates the internal state of a particular cut using the
     * {@link #cutTailsCumulative} method.  If this is the first time this
     * method is called, then the cutTailsCumulative method is called.  If
     * this is not the first time the method is called, then it is checked to
     * see if the internal state matches the passed parameters.  If it does
     * not, then the cutTailsCumulative method is called.
     *
     *@param  f1                  The fraction of the cumulative sum to the
     *                                      left to return the starting bin of the peak.
     *@param  f2                  fraction of the cumulative sum to the right to
     *                                      return the stopping histogram bin
     *@param  xLower             start of search window
     *@param  xUpper             end of search window
     */
    public BinRange cutTailsCumulativeUpdate(double f1, double f2,
            double xLower, double xUpper)
            throws Failure {
        // Same reuse rule as the threshold form, for the cumulative method.
        if (lastBinRange == null ||
                lastBinRange.method != CUMULATIVE_METHOD ||
                lastBinRange.ytot != ytot ||
                lastBinRange.f1 != f1 ||
                lastBinRange.f2 != f2 ||
                lastBinRange.xlower != xLower ||
                lastBinRange.xupper != xUpper) {
            return cutTailsCumulative(f1, f2, xLower, xUpper);
        }
        else {
            return lastBinRange;
        }
    }


    /**
     * Conditionally updates the internal state of a particular cut using the
     * {@link #cutTailsCumulative} method.  If this is the first time this
     * method is called, then the cutTailsCumulative method is called.  If
     * this is not the first time the method is called, then it is checked to
     * see if the internal state matches the passed parameters.  If it does
     * not, then the cutTailsCumulative method is called.
     *
     *@param  f1                  The fraction of the cumulative sum to the
     *          left to return the starting bin of the peak.
     *@param  f2                  fraction of the cumulative sum to the right to
     *          return the stopping histogram bin
     */
    public BinRange cutTailsCumulativeUpdate(double f1, double f2) throws Failure {
        // Same reuse rule, with the whole histogram as the window.
        if (lastBinRange == null ||
                lastBinRange.method != CUMULATIVE_METHOD ||
                lastBinRange.ytot != ytot ||
                lastBinRange.f1 != f1 ||
                lastBinRange.f2 != f2 ||
                lastBinRange.xlower != xmin ||
                lastBinRange.xupper != xmax) {
            return cutTailsCumulative(f1, f2, xmin, xmax);
        }
        else {
            return lastBinRange;
        }
    }


    /**
     * This method calculates the weighted mean position of the histogram
     * between the bins, where the bins are given low (ix1) and high (ix2)
     * limits.
     *
     *@param ix1 low bin limit
     *@param ix2 high bin limit
     */
    synchronized
    public double weightedMean(int ix1, int ix2){
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        if (ix1 < 0 || ix2 >= nbins || ix1 > ix2 ) {
            throw new IllegalArgumentException("ix1=" + ix1 + ", ix2=" + ix2+
                                               "; range out of bounds");
        }
        double xSum = 0.0;
        double weightSum = 0.0;
        for (int i = ix1; i <= ix2; i++) {
            // Each bin is weighted at its centre.
            xSum += y[i] * (xmin + dx * (i + 0.5));
            weightSum += y[i];
        }
        // A range with zero total weight has no mean and returns NaN.
        if (weightSum == 0.0) {
            return Double.NaN;
        }
        return xSum / weightSum;
    }


    /**
     * Definition of a class containing fit parameters.
     */
    public class Fit {

        /** peak height */
        public double height;

        /** peak height uncertainty */
        public double sigmaHeight;

        /** peak position */
        public double mean;

        /** peak position uncertainty */
        public double sigmaMean;

        /** peak sigma */
        public double sigma;

        /** peak sigma uncertainty */
        public double sigmaSigma;

        /** total histogram content used in fit */
        public double ytot;

        /** minimum fit bin number */
        public int minBin;

        /** maximum fit bin number */
        public int maxBin;

        /** whether to estimate uncertainties */
        public boolean evalUncertainty;

        /** weight assigned to each fit point */
        public double eventWeight;
    }


    /**
     * Fit peak of histogram.
     *
     *@param  ix1               Fit window start.
     *@param  ix2               Fit window end bin.
     *@param  evalUncertainty  May take some time to compute.
     *@param  eventWeight      Events weight.  This is used for the estimation
     *      of the uncertainty of the ordinate.
     *@exception  Failure  For too few fit bins or fit failure.
     */
    synchronized
    public Fit fitPeak(int ix1, int ix2, boolean evalUncertainty, double eventWeight) throws Failure {
        // The fit is cleared first, so any Failure below leaves no stale fit for retrieveFit,
        // drawFit or fitPeakUpdate.
        fit = null;
        // ix1 and ix2 are not range checked here. They must lie within 0..nbins-1, otherwise the
        // array read below throws.
        int nFitBins = ix2 - ix1 + 1;
        if (nFitBins < 3) {
            throw new Failure("Not enough bins for fit.");
        }
        double x[] = new double[nFitBins];
        double y2[] = new double[nFitBins];
        double[] s2y2 = new double[nFitBins];
        // The peak is fitted as a parabola in ln(content). With each event carrying eventWeight,
        // var(content) is about eventWeight*content, so var(ln content) is about
        // eventWeight/content. For example, content 25 with weight 1 gives ln 25 and variance
        // 0.04.
        for (int i = 0; i < nFitBins; i++) {
            x[i] = xmin + dx * (ix1 + i + 0.5);
            double yi = y[ix1 + i];
            // Bins holding less than one event's weight, including empty ones, can't be logged
            // reliably. They enter as ln = 0 with variance 1, which pulls the fit weakly toward
            // one event.
            if (yi >= eventWeight) {
                y2[i] = Math.log(yi);
                s2y2[i] = eventWeight / yi;
            }
            else {
                y2[i] = 0.0;
                s2y2[i] = 1.0;
            }
        }
        fit = quadraticFit(x, y2, s2y2);
        fit.ytot = ytot;
        fit.minBin = ix1;
        fit.maxBin = ix2;
        // The fitted mean must fall inside the outer edges of the fit bins, [xmin+dx*ix1,
        // xmin+dx*(ix2+1)]. Otherwise the fit is discarded.
        if (fit.mean < xmin + dx * ix1 || fit.mean > xmin + dx * (ix2 + 1)) {
            fit = null;
            throw new Failure("Fit value outside peak window.");
        }
        if (!evalUncertainty) {
            return fit;
        }
        // Estimate variance of weighted fit...
        double sigmaMean2 = 0.0;
        double sigmaSigma2 = 0.0;
        double sigmaHeight2 = 0.0;
        for (int i = 0; i < nFitBins; i++) {
            // Numerical derivative: each point is nudged by half its standard deviation, refitted,
            // then restored before the next point. For example, a variance of 0.04 gives dz =
            // 0.5*0.2 = 0.1.
            double dz = .5 * Math.sqrt(s2y2[i]);
            y2[i] += dz;
            Fit adjustedFit = quadraticFit(x, y2, s2y2);
            double dxc = adjustedFit.mean - fit.mean;
            double dsigma = adjustedFit.sigma - fit.sigma;
            double dheight = adjustedFit.height - fit.height;
            y2[i] -= dz;
            // (change/dz)^2 * variance is the squared derivative times the point's variance.
            // Summed over points, this is first-order error propagation for independent points.
            sigmaMean2 += dxc * dxc / (dz * dz) * s2y2[i];
            sigmaSigma2 += dsigma * dsigma / (dz * dz) * s2y2[i];
            sigmaHeight2 += dheight * dheight / (dz * dz) * s2y2[i];
        }
        fit.sigmaMean = Math.sqrt(sigmaMean2);
        fit.sigmaSigma = Math.sqrt(sigmaSigma2);
        fit.sigmaHeight = Math.sqrt(sigmaHeight2);
        return fit;
    }


    /**
     * Fit a log-space quadratic to data which originally had a Gaussian shape.
     *
     *@param  x               abcissa values
     *@param  y2              ln(ordinate) values
     *@param  s2              variance of each ln(ordinate) value
     *@exception  Failure  fit failure
     */
    private Fit quadraticFit(double[] x, double[] y2, double[] s2) throws Failure {

        // Weighted least-squares sums for fitting y2 = a*x^2 + b*x + c with weight 1/s2 per point.
        // m0..m4 are the weighted sums of x^0..x^4 and u0..u2 the weighted sums of x^0..x^2 times
        // y2. A zero variance gives an infinite weight.
        double m0 = 0.0;
        double m1 = 0.0;
        double m2 = 0.0;
        double m3 = 0.0;
        double m4 = 0.0;
        double u0 = 0.0;
        double u1 = 0.0;
        double u2 = 0.0;

        int n = x.length;
        for (int i = 0; i < n; i++) {
            double xi = x[i];
            double y2i = y2[i];
            double s2i = s2[i];
            double temp = 1.0 / s2i;
            m0 += temp;
            u0 += temp * y2i;
            temp *= xi;
            m1 += temp;
            u1 += temp * y2i;
            temp *= xi;
            m2 += temp;
            u2 += temp * y2i;
            temp *= xi;
            m3 += temp;
            temp *= xi;
            m4 += temp;
        }
        // The three unknowns are solved by Cramer's rule. commonDenom and each numerator carry the
        // same sign flip relative to the determinants, so a = aNumerator/commonDenom, b =
        // bNumerator/commonDenom and c = cNumerator/commonDenom.
        double commonDenom = m2 * m2 * m2 - 2 * m1 * m2 * m3 + m0 * m3 * m3 + m1 * m1 * m4 - m0 * m2 * m4;
        double aNumerator = m2 * m2 * u0 - m1 * m3 * u0 - m1 * m2 * u1 + m0 * m3 * u1 + m1 * m1 * u2 - m0 * m2 * u2;

        if (aNumerator == 0.0) {
            throw new Failure("Fit failed, no curvature.");
        }

        double bNumerator = -(m2 * m3 * u0 - m1 * m4 * u0 - m2 * m2 * u1 + m0 * m4 * u1 + m1 * m2 * u2 - m0 * m3 * u2);
        // The vertex -b/(2a) is the peak position. The common denominator cancels, so this needs
        // only aNumerator to be non-zero.
        double xc = -bNumerator / 2 / aNumerator;

        Fit fit1 = new Fit();

        fit1.mean = xc;

        // A log-Gaussian has a = -1/(2*sigma^2), so sigma^2 = -1/(2a). A peak needs a < 0. A
        // parabola opening upward has no maximum and fails here.
        double sigma2 = -.5 * commonDenom / aNumerator;
        if (sigma2 < 0.0) {
            throw new Failure("Fit failed, curvature has wrong sign.");
        }
        fit1.sigma = Math.sqrt(sigma2);

        double cNumerator = m3 * m3 * u0 - m2 * m4 * u0 - m2 * m3 * u1 + m1 * m4 * u1 + m2 * m2 * u2 - m1 * m3 * u2;

        if (commonDenom == 0.0) {
            throw new Failure("Fit failed, unexpected divide by zero.");
        }
        // The parabola's maximum c - b^2/(4a) is ln(height). This is rewritten over commonDenom so
        // that only one division by it is needed. The zero check just above guards that division.
        double logHeight = (cNumerator - bNumerator * bNumerator / 4 / aNumerator) / commonDenom;
        fit1.height = Math.exp(logHeight);

        return fit1;
    }


    /**
     * Fits the peak of a histogram.  If the start and/or end histogram bins
     * are changed from the previous fit, then refit.  This saves time by not
     * recomputing the fitPeak unless really needed.
     *
     *@param  ix1          The start fit bin.
     *@param  ix2          The end fit bin.
     *@exception  Failure  For too few fit bins or fit failure.
     */
    public Fit fitPeakUpdate(int ix1, int ix2, boolean evalUncertainty, double eventWeight) throws Failure {
        // A refit happens when any stored value differs from the request. This includes ytot,
        // which changes with most new entries.
        if (fit == null ||
                fit.ytot != ytot ||
                fit.minBin != ix1 ||
                fit.maxBin != ix2 ||
                fit.evalUncertainty != evalUncertainty ||
                fit.eventWeight != eventWeight) {
            return fitPeak(ix1, ix2, evalUncertainty, eventWeight);
        }
        else {
            return fit;
        }
    }


    /**
     * Saves fit parameters to a Fit object.
     *
     *@param  height  peak height
     *@param  mean    peak position
     *@param  sigmaMean    peak position uncertainty
     *@param  sigma   peak sigma
     *@param  sigmaSigma   peak sigma uncertainty
     */
    public void saveFit(double height, double mean, double sigmaMean, double sigma, double sigmaSigma) {
        // The saved fit spans all bins for drawing. Its ytot stays 0, so fitPeakUpdate refits
        // unless the histogram total is also 0.
        fit = new Fit();
        fit.height = height;
        fit.mean = mean;
        fit.sigmaMean = sigmaMean;
        fit.sigma = sigma;
        fit.sigmaSigma = sigmaSigma;
        fit.minBin = 0;
        fit.maxBin = nbins - 1;
    }


    /**
     * Returns the current fit.
     *
     *@return    fit as Fit object
     */
    public Fit retrieveFit() {
        return fit;
    }


    /**
     * Requires a non-null fit with non-zero sigma. The local dx is the distance from the mean, not
     * the bin width.
     */
    private double fitPrediction(double x) {
        double dx = x - fit.mean;
        return fit.height * Math.exp(-.5 * dx * dx / (fit.sigma * fit.sigma));
    }


    private double fitPredictionLog10(double x) {
        double dx = x - fit.mean;
        return (Math.log(fit.height) - .5 * dx * dx / (fit.sigma * fit.sigma)) / ln10;
    }


    /**
     * Returns the fit plot as a java.awt GeneralPath.
     *
     *@return    The fitted gaussian curve, drawn over the fit limits.
     */
    synchronized
    public GeneralPath drawFit() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        GeneralPath gp = new GeneralPath();
        if (fit == null) {
            return gp;
        }
        // The local dx declared below shadows the field, so the bin edges use this.dx explicitly.
        double xstart = xmin + this.dx * fit.minBin;
        double xstop = xmin + this.dx * (fit.maxBin + 1);
        // The curve is drawn over mean ±4 sigma, clipped to the outer edges of the fit bins.
        double x1 = fit.mean - 4 * fit.sigma;
        if (x1 < xstart) {
            x1 = xstart;
        }
        double x2 = fit.mean + 4 * fit.sigma;
        if (x2 > xstop) {
            x2 = xstop;
        }
        gp.moveTo((float) x1, (float) fitPrediction(x1));
        double x = x1;
        // Dividing by 99 makes the 100 points land exactly on x1 and x2.
        double dx = (x2 - x1) / 99;
        for (int i = 0; i < 100; i++) {
            gp.lineTo((float) x, (float) fitPrediction(x));
            x += dx;
        }
        return gp;
    }


    /**
     * Returns the fit plot as a java.awt GeneralPath on a logarithmic Y axis.
     *
     *@return    The fitted gaussian curve, drawn over the x fit limits.
     */
    synchronized
    public GeneralPath drawFitLog10() {
        if(y == null){
            throw new Error("Histogram was not initialized.");
        }
        GeneralPath gp = new GeneralPath();
        if (fit == null) {
            return gp;
        }
        // In log scale the curve spans the whole fit window, with no ±4 sigma limit.
        double xstart = xmin + this.dx * fit.minBin;
        double xstop = xmin + this.dx * (fit.maxBin + 1);
        gp.moveTo((float) xstart, (float) fitPredictionLog10(xstart));
        double x = xstart;
        double dx = (xstop - xstart) / 99;
        for (int i = 0; i < 100; i++) {
            gp.lineTo((float) x, (float) fitPredictionLog10(x));
            x += dx;
        }
        return gp;
    }


    /**
     * Main program, for testing purposes.
     *
     *@param  args     ignored
     */
    public static void main(String[] args) throws IOException, Failure {
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.println("Enter xmin, xmax, peak mean, peak sigma, " +
                    "nevents, nsim (or blank to stop):");
            String lineBuf = bufReader.readLine();
            if (lineBuf == null || lineBuf.equals("")) {
                break;
            }
            String[] lineTokens = lineBuf.split("\\s++");
            if (lineTokens.length < 6) {
                System.out.println("Try again.");
                continue;
            }
            double xmin = Double.parseDouble(lineTokens[0]);
            double xmax = Double.parseDouble(lineTokens[1]);
            double mean = Double.parseDouble(lineTokens[2]);
            double sigma = Double.parseDouble(lineTokens[3]);
            int nevents = Integer.parseInt(lineTokens[4]);
            int nsim = Integer.parseInt(lineTokens[5]);

            double sumXc = 0.0;
            double sumXc2 = 0.0;
            double sumSigmaMean = 0.0;
            double sumWidth = 0.0;
            double sumWidth2 = 0.0;
            double sumSigmaSigma = 0.0;
            double sumHeight = 0.0;
            double sumHeight2 = 0.0;
            double sumSigmaHeight = 0.0;

            int nfailures = 0;

            for (int ii = 0; ii < nsim; ii++) {
                try {
                    Histogram h = new Histogram(100, xmin, xmax);
                    for (int i = 0; i < nevents; i++) {
                        double phi = 2 * Math.PI * Math.random();
                        // Box–Muller: sqrt(-2 ln U1)*cos(2πU2) is a standard normal draw, written
                        // as sqrt(2 ln(1/U1)).
                        double x = mean + sigma * Math.sqrt(2 * Math.log(1 / Math.random())) * Math.cos(phi);
                        h.increment(x);
                    }
                    // Bins down to half the maximum on each side are used for the fit, with unit
                    // event weight.
                    BinRange binRange = h.cutTailsThreshold(.5, .5);
                    Fit fit = h.fitPeak(binRange.min, binRange.max, true, 1.0);
                    sumXc += fit.mean;
                    sumXc2 += fit.mean * fit.mean;
                    sumSigmaMean += fit.sigmaMean;
                    sumWidth += fit.sigma;
                    sumWidth2 += fit.sigma * fit.sigma;
                    sumSigmaSigma += fit.sigmaSigma;
                    sumHeight += fit.height;
                    sumHeight2 += fit.height * fit.height;
                    sumSigmaHeight += fit.sigmaHeight;
                }
                catch (Failure e) {
                    nfailures++;
                }
            }
            System.out.println("Number of runs simulated = " + nsim);
            System.out.println("Number of failures = " + nfailures);
            // If every run failed there is nothing to average, so the next input is read.
            if (nfailures == nsim) {
                continue;
            }
            // Averages are taken over successful runs only. The RMS uses E[x^2] - E[x]^2.
            nsim -= nfailures;
            double xcAvg = sumXc / nsim;
            double sigXcAvg = sumSigmaMean / nsim;
            double xcRMS = Math.sqrt(sumXc2 / nsim - xcAvg * xcAvg);
            System.out.println("Average fit results for mean: x=" + xcAvg + "  uncertainty=" + sigXcAvg);
            System.out.println("RMS of fit results for mean: " + xcRMS);

            double widthAvg = sumWidth / nsim;
            double sigWidthAvg = sumSigmaSigma / nsim;
            double widthRMS = Math.sqrt(sumWidth2 / nsim - widthAvg * widthAvg);
            System.out.println("Average fit results for width: w=" + widthAvg + "  uncertainty=" + sigWidthAvg);
            System.out.println("RMS of fit results for width: " + widthRMS);

            double heightAvg = sumHeight / nsim;
            double sigHeightAvg = sumSigmaHeight / nsim;
            double heightRMS = Math.sqrt(sumHeight2 / nsim - heightAvg * heightAvg);
            System.out.println("Average fit results for height: h=" + heightAvg + "  uncertainty=" + sigHeightAvg);
            System.out.println("RMS of fit results for height: " + heightRMS);
        }
    }

}
