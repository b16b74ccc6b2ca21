package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;

/**
 * Scans a directory, and optionally its subdirectories, for histo-clean.txt files. It keeps one
 * SpikesRun per directory, keyed by the path relative to the scan root.
 */
public class SpikesSummary {

    /**
     * Parsed content of one histo-clean.txt, mapping mbid to its summary, sorted by mbid.
     */
    public class SpikesRun {

        public Map histoCleanSummaries = new TreeMap();

        public SpikesRun(File histoCleanFile, String relativePath) {

            BufferedReader histoCleanReader = null;

            try {

                // If opening fails, histoCleanReader stays null. The close below then throws
                // NullPointerException, which is swallowed.
                histoCleanReader = new BufferedReader(new FileReader(histoCleanFile));

                String lineBuf = null;

                //skips the first line
                histoCleanReader.readLine();

                String[] lineTokens = null;

                // The first line is treated as a header and is never parsed.
                while ((lineBuf = histoCleanReader.readLine()) != null) {

                    // throw away leading and trailing spaces
                    String lineBufTrimmed = lineBuf.trim();

                    // skip blank lines
                    if (lineBufTrimmed.equals("")) {
                        continue;
                    }

                    // Splits on runs of whitespace. The line was trimmed first, so there is no
                    // leading empty token.
                    lineTokens = lineBufTrimmed.split("\\s++");

                    HistoCleanSummary histoCleanSummary = null;

                    try {
                        histoCleanSummary = new HistoCleanSummary(lineTokens, relativePath);
                    } catch (Exception e) {

                        // Truncates long lines to 80 characters plus " ..." for the message
                        // dialog.
                        if (lineBuf.length() > 80) {
                            lineBuf = lineBuf.substring(0, 80) + " ...";
                        }
                        // The first bad line ends parsing. Summaries already stored from earlier
                        // lines are kept.
                        throw new IOException("Invalid line in histo-clean.txt:\n" + lineBuf + "\n" + e.getMessage());
                    }

                    // A repeated mbid replaces the earlier summary for it.
                    histoCleanSummaries.put(histoCleanSummary.mbid, histoCleanSummary);
                }

            } catch (Exception ee) {

                JOptionPane.showMessageDialog(null,
                        "Input error in histo-clean.txt file.  Will skip rest of file and proceed. " +
                        ee.getMessage());
            }

            try {
                histoCleanReader.close();
            } catch (Exception e) {}
        }
    }

    public class HistoCleanSummary {

        public String title;
        public Long mbid;
        public Histogram histogram;

        public double maxTemp;
        public double minTemp;
        public double avgTemp;

        public double maxHV;
        public double minHV;
        public double avgHV;

        public double maxPOverT;
        public double minPOverT;
        public double avgPOverT;

        public double maxCurrent;
        public double minCurrent;
        public double avgCurrent;

        public double maxRate;
        public double minRate;

        public double fitMean;
        public double fitWidth;
        public double fitConstant;
        public double fitR2;

        public int nSpikes;
        public int nCleanSamples;

        /**
         * Expected token layout: mbid in hex, then 20 numeric fields (note nSpikes at 18 precedes
         * fitR2 at 19), ":" at index 21, then one count per histogram bin.
         */
        public HistoCleanSummary(String[] lineTokens, String relativePath) throws IOException {

            title = relativePath;

            int mbidIndex         = 0;
            int maxTempIndex      = 1;
            int minTempIndex      = 2;
            int avgTempIndex      = 3;
            int maxHVIndex        = 4;
            int minHVIndex        = 5;
            int avgHVIndex        = 6;
            int maxPOverTIndex    = 7;
            int minPOverTIndex    = 8;
            int avgPOverTIndex    = 9;
            int maxCurrentIndex   = 10;
            int minCurrentIndex   = 11;
            int avgCurrentIndex   = 12;
            int maxRateIndex      = 13;
            int minRateIndex      = 14;
            int fitMeanIndex      = 15;
            int fitWidthIndex     = 16;
            int fitConstantIndex  = 17;
            int nSpikesIndex      = 18;
            int fitR2Index        = 19;
            int binSizeIndex      = 20;
            int colonIndex        = 21;

            // At least 22 tokens are needed to reach the ":" at index 21.
            if (lineTokens.length < colonIndex + 1) {
                throw new IOException(": separator not found, line too short.");
            }

            if (!lineTokens[colonIndex].equals(":")) {
                throw new IOException(": separator in wrong position.");
            }

            // Bins are every token after the colon, e.g. 26 tokens gives 26 - 1 - 21 = 4 bins.
            int nBins = lineTokens.length - 1 - colonIndex;
            if (nBins == 0) {
                throw new IOException("Histogram data is empty.");
            }

            try {

                // mbid is hex. A value above Long.MAX_VALUE throws NumberFormatException.
                mbid = new Long(Long.parseLong(lineTokens[mbidIndex], 16));

                maxTemp = Double.parseDouble(lineTokens[maxTempIndex]);
                minTemp = Double.parseDouble(lineTokens[minTempIndex]);
                avgTemp = Double.parseDouble(lineTokens[avgTempIndex]);

                maxHV = Double.parseDouble(lineTokens[maxHVIndex]);
                minHV = Double.parseDouble(lineTokens[minHVIndex]);
                avgHV = Double.parseDouble(lineTokens[avgHVIndex]);

                maxPOverT = Double.parseDouble(lineTokens[maxPOverTIndex]);
                minPOverT = Double.parseDouble(lineTokens[minPOverTIndex]);
                avgPOverT = Double.parseDouble(lineTokens[avgPOverTIndex]);

                maxCurrent = Double.parseDouble(lineTokens[maxCurrentIndex]);
                minCurrent = Double.parseDouble(lineTokens[minCurrentIndex]);
                avgCurrent = Double.parseDouble(lineTokens[avgCurrentIndex]);

                // Rates, fit values and bin size are scaled by 1.0e-3, e.g. 2500 becomes 2.5.
                maxRate = Double.parseDouble(lineTokens[maxRateIndex]) * 1.0e-3;
                minRate = Double.parseDouble(lineTokens[minRateIndex]) * 1.0e-3;

                fitMean = Double.parseDouble(lineTokens[fitMeanIndex]) * 1.0e-3;
                fitWidth = Double.parseDouble(lineTokens[fitWidthIndex]) * 1.0e-3;
                fitConstant = Double.parseDouble(lineTokens[fitConstantIndex]) * 1.0e-3;
                fitR2 = Double.parseDouble(lineTokens[fitR2Index]);

                nSpikes = Integer.parseInt(lineTokens[nSpikesIndex]);

                double binSize = Double.parseDouble(lineTokens[binSizeIndex]) * 1.0e-3;

                // The histogram covers 0 to binSize * nBins, e.g. a raw bin size of 50 gives 0.05,
                // and 4 bins span 0 to 0.2.
                histogram = new Histogram(nBins, 0.0, binSize * nBins);

                nCleanSamples = 0;
                int n;
                for (int i = 0; i < nBins; i++) {
                    n = Integer.parseInt(lineTokens[colonIndex + 1 + i]);
                    // Bin contents are scaled by 1.0e-3, but nCleanSamples sums the raw counts.
                    // For example, 1500 adds 1.5 to the bin and 1500 to the total.
                    histogram.incrementAsync(i, n * 1.0e-3);
                    nCleanSamples += n;
                }

                histogram.setTitle(relativePath);

                histogram.saveFit(fitConstant, fitMean, 0.0, fitWidth, 0.0);

            } catch (NumberFormatException e) {
                // Only NumberFormatException is converted here. Any other exception reaches the
                // catch in SpikesRun, which reports it the same way.
                throw new IOException ("Invalid numeric value in line.");
            }
        }
    }

    /**
     * Keys are relative paths. The scan root uses "".
     */
    private HashMap spikesRuns = new HashMap();

    public SpikesSummary(File dir, boolean scanSubdirectories) {
        try {
            scanAllHistoCleanFiles(dir, "", scanSubdirectories);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                "IO error while scanning directory for histo-clean.txt files.\n" + e.getMessage());
        }
    }

    /**
     * An error in one directory's file is reported and the scan continues. Errors listing
     * subdirectories do not stop the scan either.
     */
    private void scanAllHistoCleanFiles(File dir, String relativePath, boolean scanSubdirectories) throws IOException {

        File histoCleanFile = new File(dir, "histo-clean.txt");

        try {
            if (histoCleanFile.exists()) {
                spikesRuns.put(relativePath, new SpikesRun(histoCleanFile, relativePath));
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                "Error while processing file:\n" + histoCleanFile.getAbsolutePath() + "\n" + e.getMessage());
        }

        if (!scanSubdirectories) {
            return;
        }

        File[] subdirs =
            dir.listFiles(new FilenameFilter() {
                public boolean accept(File d, String name) {
                    File f = new File(d, name);
                    return f.isDirectory();
                }
            });

        // listFiles returns null when dir cannot be listed, so that branch is simply skipped.
        if (subdirs != null) {
            for (int i = 0; i < subdirs.length; i++) {

                String newRelativePath = null;

                // Avoids a leading "/" on paths directly below the root.
                if (!relativePath.equals("")) {
                    newRelativePath = relativePath + "/" + subdirs[i].getName();
                } else {
                    newRelativePath = subdirs[i].getName();
                }

                scanAllHistoCleanFiles(subdirs[i], newRelativePath, true);
            }
        }
    }

    /**
     * Gathers this mbid's histogram from every run, sorted by title (relative path), so the root
     * "" comes first. Returns an empty array when no run has the mbid.
     */
    public Histogram[] getHistograms(Long mbid) {

        ArrayList hists = new ArrayList();

        Iterator it = spikesRuns.values().iterator();
        while (it.hasNext()) {
            SpikesRun spikesRun = (SpikesRun)it.next();
            HistoCleanSummary histoCleanSummary = (HistoCleanSummary)spikesRun.histoCleanSummaries.get(mbid);
            if (histoCleanSummary != null) {
                hists.add(histoCleanSummary.histogram);
            }
        }

        if (hists.size() == 0) {
            return new Histogram[0];
        }

        Histogram[] histogramList = (Histogram[]) hists.toArray(new Histogram[1]);

        Arrays.sort(histogramList, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Histogram)o1).getTitle().compareTo(((Histogram)o2).getTitle()); }});

        return histogramList;
    }

    /**
     * The result lines up index by index with titles. An entry is null when that run is absent or
     * lacks the mbid.
     */
    public Histogram[] getHistograms(Long mbid, String[] titles) {

        Histogram[] histogramList = new Histogram[titles.length];

        for (int i = 0; i < titles.length; i++) {
            SpikesRun spikesRun = (SpikesRun)spikesRuns.get(titles[i]);
            if (spikesRun != null) {
                HistoCleanSummary histoCleanSummary = (HistoCleanSummary)spikesRun.histoCleanSummaries.get(mbid);
                if (histoCleanSummary != null) {
                    histogramList[i] = histoCleanSummary.histogram;
                }
            }
        }

        return histogramList;
    }

    /**
     * Like getHistograms, but returns summaries sorted by title. Empty when no run has the mbid.
     */
    public HistoCleanSummary[] getHistoCleanSummaries(Long mbid) {

        ArrayList summaries = new ArrayList();

        Iterator it = spikesRuns.values().iterator();
        while (it.hasNext()) {
            SpikesRun spikesRun = (SpikesRun)it.next();
            HistoCleanSummary histoCleanSummary = (HistoCleanSummary)spikesRun.histoCleanSummaries.get(mbid);
            if (histoCleanSummary != null) {
                summaries.add(histoCleanSummary);
            }
        }

        if (summaries.size() == 0) {
            return new HistoCleanSummary[0];
        }

        HistoCleanSummary[] histoCleanSummaries = (HistoCleanSummary[]) summaries.toArray(new HistoCleanSummary[1]);

        Arrays.sort(histoCleanSummaries, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((HistoCleanSummary)o1).title.compareTo(((HistoCleanSummary)o2).title); }});

        return histoCleanSummaries;
    }

    /**
     * Lines up with titles. An entry is null when the run or the mbid is missing.
     */
    public HistoCleanSummary[] getHistoCleanSummaries(Long mbid, String[] titles) {

        HistoCleanSummary[] histoCleanSummaries = new HistoCleanSummary[titles.length];

        for (int i = 0; i < titles.length; i++) {
            SpikesRun spikesRun = (SpikesRun)spikesRuns.get(titles[i]);
            if (spikesRun != null) {
                histoCleanSummaries[i] = (HistoCleanSummary)spikesRun.histoCleanSummaries.get(mbid);
            }
        }

        return histoCleanSummaries;
    }
}
