package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * Panel to display PMT efficiency versus wavelength.
 * </p>
 */
class SensitivityPlot extends OpticalSensitivityPlotPanel {

    // Has a valid sensitivity measurement been made?
    private boolean sensitivityResultsValid = false;

    // PMT efficiency at 400 nm
    private double effic400;

    /**
     * Uncertainty of effic400, in the same units. Both are multiplied by 100 only when plotted.
     */
    private double effic400Uncertainty;

    // Best measurement at each wavelength, sorted by wavelength.
    private ArrayList bestMeasurementList = new ArrayList();

    /**
     * effic400 divided by the unscaled efficiency of the 400 nm monochromator measurement.
     * Multiplying any measurement's efficiency by it ties the curve to the 400 nm laser result. It
     * stays 0 when no such measurement exists.
     */
    private double scaleFactor;

    private double scaleFactorUncertainty;

    /**
     * True when this PMT has no relative rate and a typical ratio was used instead; the curve is
     * then drawn dotted.
     */
    private boolean uncalibrated; // are calibrations valid?

    private DateFormat dateTimeFormatter =
        new SimpleDateFormat("yyyy.MM.dd-HH:mm");

    private DecimalFormat tempFormatter = new DecimalFormat("0.0");

    /**
     * <p>
     * Constructor for the plot of PMT efficiency versus
     * wavelength.
     * </p>
     * @param mbid the PMT MBID.
     * @param refMBID the reference board MBID.
     * @param allDOMsTemp the average DOM temperature.
     * @param luxRateList the list of PMT rates measured using the color LEDs.
     * @param refLuxRateList the list of reference PMT rates measured using
     *        the color LEDs.
     */
    public SensitivityPlot(Long mbid, Long refMBID, double allDOMsTemp, 
        MultimonReader.LuxRateList luxRateList, 
        MultimonReader.LuxRateList refLuxRateList,
        DOMNames domNames, Insets insets, int fontSize) {

        // calculateSensitivity reads the rate lists, MBIDs and date held by the superclass, so it
        // must run after super() returns.
        super(mbid, refMBID, allDOMsTemp, luxRateList, refLuxRateList, domNames, insets, fontSize);

        calculateSensitivity();
    }

    /**
     * <p>
     * Method that calculates the PMT sensitivity from the raw
     * rates.
     * </p>
     */
    private void calculateSensitivity() {

        // Every result is reset first, so an early return below leaves the plot invalid with
        // zeroed values instead of values from an earlier run.
        sensitivityResultsValid = false;
        effic400 = 0.;
        effic400Uncertainty = 0.;
        bestMeasurementList = new ArrayList();
        scaleFactor = 0.;
        scaleFactorUncertainty = 0.;

        if (refLuxRateList == null)
            return;
        if (luxRateList == null)
            return;
        // A reference PMT board is not measured against itself; its plot stays invalid.
        if (ReferenceBoards.isRefPMTBoard(mbid.longValue()))
            return;

        // Get the 400 nm rate (source 1, filter 1).
        MultimonReader.LuxRate luxRate400_1 = null;
        // Only the first laser entry with filter 1 is used. Later entries with the same source and
        // filter are ignored.
        for (int i = 0; i < luxRateList.size(); i++) {
            MultimonReader.LuxRate luxRate =
                (MultimonReader.LuxRate) luxRateList.get(i);
            if (luxRate.source == MultimonReader.LuxRate.LASER
                && luxRate.filter == 1) {
                luxRate400_1 = luxRate;
                break;
            }
        }

        // Get the 400 nm reference rate (source 1, filter 1).
        MultimonReader.LuxRate refLuxRate400_1 = null;
        for (int i = 0; i < refLuxRateList.size(); i++) {
            MultimonReader.LuxRate refLuxRate =
                (MultimonReader.LuxRate) refLuxRateList.get(i);
            if (refLuxRate.source == MultimonReader.LuxRate.LASER
                && refLuxRate.filter == 1) {
                refLuxRate400_1 = refLuxRate;
                break;
            }
        }

        if (luxRate400_1 == null)
            return;
        if (refLuxRate400_1 == null)
            return;

        // Calculate the efficiency at 400 nm from the rate ratio
        // and the test station calibration.

        double ratio400 = 0.;
        double ratio400Uncertainty = 0.;
        double lux400Rate = luxRate400_1.rateCorr;
        double refLux400Rate = refLuxRate400_1.rateCorr;
        if (lux400Rate != 0. && refLux400Rate != 0.) {
            ratio400 = lux400Rate / refLux400Rate;
            double lux400RateUncertainty = luxRate400_1.rateCorrUncertainty;
            double refLux400RateUncertainty =
                refLuxRate400_1.rateCorrUncertainty;
            // The relative uncertainties of the two rates add in quadrature. For example,
            // 20000±200 over 10000±100 gives a ratio of 2 and an uncertainty of
            // 2·sqrt(0.01²+0.01²) ≈ 0.028.
            ratio400Uncertainty =
                ratio400
                    * Math.sqrt(
                        lux400RateUncertainty * lux400RateUncertainty
                            / (lux400Rate * lux400Rate)
                            + refLux400RateUncertainty
                                * refLux400RateUncertainty
                                / (refLux400Rate * refLux400Rate));

            // This is the area of a spherical cap with a 50° half-angle and radius 16.51. 1 − cos
            // 50° ≈ 0.3572, times 2π·16.51² ≈ 1712.7, gives about 611.8.
            double illumArea = 1. - Math.cos(50. * 3.1416 / 180.);
            illumArea *= 2. * 3.1416 * 16.51 * 16.51;

            double calibRatio =
                TestStationCalibration.getRelativeRate(mbid, date);
            // A relative rate of exactly 0.0 means this PMT has no calibration.
            uncalibrated = (calibRatio == 0.0);

            if (uncalibrated)
                calibRatio =
                    TestStationCalibration.getTypicalRatio(refMBID, date);
            double calibSensitivity =
                TestStationCalibration.getCalibSensitivity(refMBID, date);
            double f400 = calibSensitivity / calibRatio / illumArea;
            effic400 = ratio400 * f400;
            effic400Uncertainty = ratio400Uncertainty * f400;
        } else {
            return;
        }

        // Create a list with one measurement per source 2
        // wavelength, storing the wavelength, the filter and
        // the measured PMT rate. A larger filter is preferred
        // once the rate reaches requiredDOMRate, a smaller one
        // while the kept rate is below it.

        double requiredDOMRate = 10000.;

        bestMeasurementList = new ArrayList();
        for (int i = 0; i < luxRateList.size(); i++) {

            MultimonReader.LuxRate nextLuxRate =
                (MultimonReader.LuxRate) luxRateList.get(i);

            if (nextLuxRate.source != MultimonReader.LuxRate.MONOCHROMATOR)
                continue;

            // Take this filter if it is the first one we
            // have found at this wavelength.
            int matchIndex = -1;
            Measurement bestMeasurement = null;
            for (int j = 0; j < bestMeasurementList.size(); j++) {
                bestMeasurement = (Measurement) bestMeasurementList.get(j);
                if (nextLuxRate.wavelength == bestMeasurement.wavelength) {
                    matchIndex = j;
                    break;
                }
            }

            if (matchIndex >= 0) {

                // At this point we have a wavelength match.
                // Choose the better of the two filters.

                boolean takeNewRate = false;
                // Each new entry is compared only with the one currently kept. For example, if
                // filter 2 at 5000 is kept, a new filter 1 is taken because the kept rate is below
                // 10000. If filter 1 at 12000 is kept, a new filter 3 at 15000 is taken because
                // the new rate is high enough. In all other cases the kept entry stays.
                if (nextLuxRate.rateCorr >= requiredDOMRate) {
                    if (nextLuxRate.filter > bestMeasurement.filter) {
                        takeNewRate = true;
                    }
                }
                if (bestMeasurement.rateCorr < requiredDOMRate) {
                    if (nextLuxRate.filter < bestMeasurement.filter) {
                        takeNewRate = true;
                    }
                }

                if (takeNewRate) {
                    // Removing and then adding moves the entry to the end of the list. The final
                    // order is set by the sort further down.
                    bestMeasurementList.remove(matchIndex);
                } else {
                    continue; // take the filter already on the list.
                }
            }

            // At this point, either this filter is the first one
            // we've seen at this wavelength or it's the new
            // best filter at this wavelength.
            Measurement newMeasurement = new Measurement();
            newMeasurement.wavelength = nextLuxRate.wavelength;
            newMeasurement.filter = nextLuxRate.filter;
            newMeasurement.rateCorr = nextLuxRate.rateCorr;
            newMeasurement.rateCorrUncertainty =
                nextLuxRate.rateCorrUncertainty;
            bestMeasurementList.add(newMeasurement);
        }

        // Compute each measurement's efficiency from the reference
        // rate at the same wavelength and filter.

        for (int i = 0; i < bestMeasurementList.size(); i++) {
            Measurement measurement = (Measurement) bestMeasurementList.get(i);
            // Only the first reference entry with the same source, filter and wavelength is used.
            // The loop breaks even when one of the rates is 0, so such a measurement keeps an
            // efficiency of 0.
            for (int j = 0; j < refLuxRateList.size(); j++) {
                MultimonReader.LuxRate refLuxRate =
                    (MultimonReader.LuxRate) refLuxRateList.get(j);
                if (refLuxRate.source != MultimonReader.LuxRate.MONOCHROMATOR)
                    continue;
                if (refLuxRate.filter != measurement.filter)
                    continue;
                if (refLuxRate.wavelength != measurement.wavelength)
                    continue;

                double ratio = 0.;
                double ratioUncertainty = 0.;
                double measRate = measurement.rateCorr;
                double refRate = refLuxRate.rateCorr;
                if (measRate != 0. && refRate != 0.) {
                    ratio = measRate / refRate;
                    double measRateUncertainty =
                        measurement.rateCorrUncertainty;
                    double refRateUncertainty = refLuxRate.rateCorrUncertainty;
                    ratioUncertainty =
                        ratio
                            * Math.sqrt(
                                measRateUncertainty
                                    * measRateUncertainty
                                    / (measRate * measRate)
                                    + refRateUncertainty
                                        * refRateUncertainty
                                        / (refRate * refRate));
                    measurement.efficiency =
                        ratio
                            * TestStationCalibration.getRefPMTSensitivity(
                                refMBID,
                                measurement.wavelength);
                    // The relative uncertainty of the ratio carries over unchanged to the
                    // efficiency.
                    measurement.efficiencyUncertainty =
                        measurement.efficiency * ratioUncertainty / ratio;
                }
                break;
            }
        }

        // Scale the other efficiences to the 400 nm measurement.

        scaleFactor = 0.;
        scaleFactorUncertainty = 0.;

        for (int i = 0; i < bestMeasurementList.size(); i++) {
            Measurement measurement = (Measurement) bestMeasurementList.get(i);
            // Wavelengths must equal 400.0 exactly; a point at 399.9 does not count. If none
            // matches, scaleFactor stays 0.
            if (measurement.wavelength != 400.0)
                continue;
            // A 400 nm point with no efficiency leaves the results invalid, because scaling would
            // divide by 0.
            if (measurement.efficiency == 0.)
                return;
            scaleFactor = effic400 / measurement.efficiency;
            scaleFactorUncertainty =
                scaleFactor
                    * Math.sqrt(
                        square(effic400Uncertainty / effic400)
                            + square(
                                measurement.efficiencyUncertainty
                                    / measurement.efficiency));
            break;
        }

        // Sorting uses Measurement.compareTo, which orders by wavelength. The TreeSet treats equal
        // wavelengths as duplicates; nothing is lost because the list already holds one entry per
        // wavelength.
        SortedSet sortedMeasurements = new TreeSet(bestMeasurementList);
        bestMeasurementList = new ArrayList(sortedMeasurements);

        sensitivityResultsValid = true;
    }

    /**
     * Replace lists of paths, points, and notations with
     * new ones.
     *
     */
    public void makeLists() {

        // Fill out the paths, points, and notations.

        paths = new ArrayList();
        points = new ArrayList();
        notations = new ArrayList();
        setupTitle();

        // Title, limits and axis labels are set before the validity check, so an invalid result
        // still shows an empty, labeled plot.
        setLimits(340., 410., 0., 40.);
        setAxisLabels("Wavelength (nm)", "Apparent Efficiency (%)");

        if (!sensitivityResultsValid)
            return;

        Path p = new Path();
        GeneralPath gp = new GeneralPath();
        p.generalPath = gp;
        p.color = Color.black;
        p.stroke = new BasicStroke();
        // The dotted stroke marks an efficiency based on a typical calibration ratio rather than
        // this PMT's own.
        if (uncalibrated) {
            float[] dashPattern = { 1.f, 2.f };
            p.stroke =
                new BasicStroke(
                    1.f,
                    BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER,
                    10.f,
                    dashPattern,
                    0.f);
        }
        paths.add(p);

        // The 400 nm point comes straight from effic400. Its scaled monochromator value equals
        // effic400 by the way scaleFactor is built, so the loop below skips it.
        gp.moveTo(400.f, (float) (100. * (effic400 - effic400Uncertainty)));
        gp.lineTo(400.f, (float) (100. * (effic400 + effic400Uncertainty)));
        points.add(
            new SymbolPlacement(
                400.0,
                100. * effic400,
                5.0,
                Color.black,
                6));

        for (int i = 0; i < bestMeasurementList.size(); i++) {
            Measurement measurement = (Measurement) bestMeasurementList.get(i);
            if (measurement.wavelength == 400.0) {
                continue;
            }
            // An efficiency of 0 means no reference rate was matched, and such points are not
            // drawn.
            if (measurement.efficiency == 0.) {
                continue;
            }
            double effic = measurement.efficiency * scaleFactor;
            // The relative uncertainties of the point and of scaleFactor combine in quadrature.
            // The result is multiplied by 100 for percent when drawn.
            double efficUncertainty =
                effic
                    * Math.sqrt(
                        square(
                            measurement.efficiencyUncertainty
                                / measurement.efficiency)
                            + square(scaleFactorUncertainty / scaleFactor));
            // Each error bar is its own subpath, because moveTo starts a new one; the bars are not
            // joined.
            gp.moveTo(
                (float) (measurement.wavelength),
                (float) (100. * (effic - efficUncertainty)));
            gp.lineTo(
                (float) (measurement.wavelength),
                (float) (100. * (effic + efficUncertainty)));
            points.add(
                new SymbolPlacement(
                    measurement.wavelength,
                    100. * effic,
                    5.,
                    Color.black,
                    6));
        }

        String dateString = dateTimeFormatter.format(date);
        String tempString = tempFormatter.format(temperature) + "\u00B0C";
        notations.add(new Notation(dateString, NORTHEAST_CORNER, 0.));
        notations.add(new Notation(tempString, NORTHEAST_CORNER, 1.2));
    }

    protected boolean isDataValid() {
        return sensitivityResultsValid;
    }

    /**
     * <p>
     * Get the half-sensitivity wavelength from the measured data.
     * </p>
     * @return half-sensitivity wavelength in nanometers.
     */
    protected double getLambdaHalf() {

        // Look for a measurement on each side of the half
        // level. On the low wavelength side, use the one
        // with the highest wavelength. On the high
        // wavelength side, use the one we find with the
        // smallest wavelength.

        Measurement lowSideMeasurement = null;
        Measurement highSideMeasurement = null;

        for (int i = 0; i < bestMeasurementList.size(); i++) {

            Measurement measurement = (Measurement) bestMeasurementList.get(i);
            // Measurements below 330 nm never take part in finding the half point.
            if (measurement.wavelength < 330.0) {
                continue;
            }
            // Points are split by scaled efficiency against half of effic400. Zero-efficiency
            // points fall on the low side. A NaN product fails both tests and lands on neither
            // side.
            if (measurement.efficiency * scaleFactor < 0.5 * effic400) {
                if (lowSideMeasurement == null) {
                    lowSideMeasurement = measurement;
                } else {
                    if (measurement.wavelength > lowSideMeasurement.wavelength) {
                        lowSideMeasurement = measurement;
                    }
                }
            } else if (measurement.efficiency * scaleFactor >= 0.5 * effic400) {
                if (highSideMeasurement == null) {
                    highSideMeasurement = measurement;
                } else {
                    if (measurement.wavelength
                        < highSideMeasurement.wavelength) {
                        highSideMeasurement = measurement;
                    }
                }
            }
        }

        if (lowSideMeasurement == null)
            return Double.NaN;
        if (highSideMeasurement == null)
            return Double.NaN;

        // At this point we have measurements at wavelengths
        // on each side of 0.5 times effic400. In order to
        // get a reasonable value for the half-sensitivity
        // wavelength, we will assume the efficiency is a linear
        // function of wavelength.

        double fraction =
            (0.5 * effic400 - lowSideMeasurement.efficiency * scaleFactor)
                / (highSideMeasurement.efficiency - lowSideMeasurement.efficiency)
                / scaleFactor;
        // This is a linear interpolation. Dividing the raw efficiency difference by scaleFactor is
        // the same as using scaled values. For example, low 330 nm at 0.10, high 340 nm at 0.16
        // and effic400 0.25 give a fraction of (0.125 − 0.10)/0.06 ≈ 0.417, or about 334.2 nm.
        return (1. - fraction) * lowSideMeasurement.wavelength
            +  fraction * highSideMeasurement.wavelength;
    }

    /**
     * <p>
     * Get the PMT efficiency at a given wavelength.
     * </p>
     * @param lambda the wavelength in nanometers.
     * @return PMT efficiency in percent.
     */
    protected double getEfficiency(double lambda) {

        // Return the efficiency of the first measured point
        // within 1 nm of the given wavelength.

        for (int i = 0; i < bestMeasurementList.size(); i++) {
            Measurement measurement = (Measurement) bestMeasurementList.get(i);
            double dl = measurement.wavelength - lambda;
            // The window is open, so a point exactly 1 nm away does not match. The list is sorted,
            // so when two points are in range the shorter wavelength wins. The method returns NaN
            // when nothing matches.
            if (dl > -1. && dl < 1.) {
                return measurement.efficiency * 100. * scaleFactor;
            }
        }
        return Double.NaN;
    }

    /**
     * <p>
     * Gets a list of wavelengths for which the measured
     * rates may be read.
     * </p>
     * @return array of wavelengths in nanometers.
     */
    protected double[] getLambdaList() {

        // Returns null, not an empty array, when there is no reference list. It returns an empty
        // array when the list has no monochromator entries.
        if (refLuxRateList == null)
            return null;
        if (refLuxRateList.size() == 0)
            return null;

        // The TreeSet drops wavelengths repeated across filters and yields them in ascending
        // order.
        SortedSet lambdaSet = new TreeSet();
        for (int i = 0; i < refLuxRateList.size(); i++) {
            MultimonReader.LuxRate luxRate =
                (MultimonReader.LuxRate) refLuxRateList.get(i);
            if (luxRate.source != MultimonReader.LuxRate.MONOCHROMATOR) {
                continue;
            }
            lambdaSet.add(new Double(luxRate.wavelength));
        }
        ArrayList lambdaArrayList = new ArrayList(lambdaSet);
        double[] lambdaList = new double[lambdaArrayList.size()];
        for (int i = 0; i < lambdaList.length; i++) {
            lambdaList[i] = ((Double) lambdaArrayList.get(i)).doubleValue();
        }
        return lambdaList;
    }

    // This structure stores a PMT efficiency measurement
    // at a single wavelength made with a single filter.

    private class Measurement implements Comparable {
        double wavelength;
        int filter;
        double rateCorr;
        double rateCorrUncertainty;
        double efficiency;
        double efficiencyUncertainty;
        /**
         * Compares by wavelength only. The TreeSet sort relies on this and treats equal
         * wavelengths as the same element.
         */
        public int compareTo(Object other) {
            return
                (new Double(wavelength))
                .compareTo(
                    new Double(((Measurement)other).wavelength));
        }
    }

    private double square(double x) {
        return x * x;
    }
}
