/*
 * Reads a monitoring log in which each line starts with a time followed by up to five values
 * (rate, temperature, pressure, voltage, current), and turns it into summaries for display: binned
 * min/max/average points per channel, whole-range averages, a rate histogram, and per-illumination
 * rates with dark-rate correction. The constructor scans the file for its first and last times.
 * The per-channel accessors all funnel into one shared pass that fills every channel at once and
 * caches the result, keyed on the arguments and the file's modification time, so asking for a
 * second channel with the same arguments does not reread the file. Line parsing goes through
 * MultimonBufferedParser, whose nFound tells how many leading fields a line had. Intervals read
 * from lux.log and spikes.out beside the file label each binned point.
 */
package icecube.display;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Readers sort by their first data time, then by absolute path, so a list of them can be ordered
 * chronologically.
 */
public class MultimonReader implements Comparable {

  private File moniFile;  // The file this object reads

  /**
   * Time parsed from the first line by extractTimeLimits; null when the file has no lines.
   */
  public Double firstTime;

  /**
   * Time parsed from the last complete line; null when the file has no lines.
   */
  public Double lastTime;

  /**
   * When true, each data request rereads the file's modification time and refreshes cached results
   * if it changed; when false, the time is read only while a cache's stored time is still 0.0,
   * which is the first request of each kind or the one after a parse error.
   */
  public boolean realTimeData = false;

  public MultimonReader(String filename) throws IOException {
    this(new File(filename));
  }

  /**
   * Scans the time limits at once, so an unreadable or unparsable file fails here with
   * IOException. The lux files are looked up in the same directory as the monitoring file.
   */
  public MultimonReader(File f) throws IOException {
    moniFile = f;
    extractTimeLimits();
    luxLogFile = new File(f.getParentFile(), "lux.log");
    spikesOutFile = new File(f.getParentFile(), "spikes.out");
  }

  public File getFile() {
    return moniFile;
  }

  public Double getFirstTime() {
    return firstTime;
  }

  public Double getLastTime() {
    return lastTime;
  }

  /**
   * A reader whose firstTime is null (a file with no lines) sorts before one with a time; equal or
   * both-null times fall back to the absolute path, so readers of different files do not compare
   * as equal.
   */
  public int compareTo(Object o2) {
    Double firstTime2 = ((MultimonReader)o2).firstTime;
    if (firstTime == null && firstTime2 != null) {
      return -1;
    }
    else if (firstTime != null && firstTime2 == null) {
      return 1;
    }
    else if (firstTime != null && firstTime2 != null) {
      int result = firstTime.compareTo(firstTime2);
      if (result != 0) return result;
    }
    String name1 = moniFile.getAbsolutePath();
    String name2 = ((MultimonReader)o2).moniFile.getAbsolutePath();
    return name1.compareTo(name2);
  }

  /**
   * NumberFormat.parse reads a number from the start of the text and stops at the first character
   * it cannot use, so only the leading time of a line is taken and the remaining fields are
   * ignored.
   */
  private DecimalFormat decimalFormat = new DecimalFormat();

  /**
   * Does nothing when the file's modification time, in seconds, equals the stamp saved after the
   * last successful scan. A file that does not exist reports a modification time of 0, which
   * matches the initial stamp, so the scan is skipped and both times stay null. An empty file also
   * leaves both times null, and its stamp is not saved.
   */
  private void extractTimeLimits() throws IOException {
    double newTFile = moniFile.lastModified()/1000.0;
    if (newTFile == tFileTimeLimits) return;

    firstTime = null;
    lastTime = null;

    RandomAccessFile raf = new RandomAccessFile(moniFile, "r");

    // Extract first time from log file
    //
    String lineBuf = raf.readLine();
    if (lineBuf == null) {
      raf.close();
      return;
    }
    try {
      firstTime =
        new Double(decimalFormat.parse(lineBuf).doubleValue());
    }
    catch (ParseException e) {
      raf.close();
      throw new IOException("Parse error:\n" + lineBuf);
    }

    // Seek to 50 bytes before the end of the file, skip the partial line
    // there and keep the last complete line.
    //
    String lastLineBuf = null;
    long fileSize = raf.length();
    if (fileSize > 50) {
      raf.seek(fileSize - 50);
      raf.readLine();
    }
    else
      raf.seek(0);
    // filePosition holds the offset at which the line about to be read starts.
    long filePosition = raf.getFilePointer();
    while (true) {
      lineBuf = raf.readLine();
      if (lineBuf == null) break;
      long newFilePosition = raf.getFilePointer();
      // RandomAccessFile.readLine consumes one byte per character plus its line terminator, so a
      // complete line moves the pointer by at least its length plus one. The final line of a file
      // with no trailing newline moves it by exactly its length and is dropped. Example: an
      // unterminated last line of 7 characters advances the pointer 7, which is less than 8, so
      // the loop stops and the previous line is kept.
      if (newFilePosition-filePosition < lineBuf.length()+1) break;
      filePosition = newFilePosition;
      lastLineBuf = lineBuf;
    }

    raf.close();
    // Only the last 50 bytes are searched, so a complete line must fit there after the skipped
    // partial line; if it does not, or the file holds only one unterminated line, the scan fails.
    if (lastLineBuf == null) 
      throw new IOException("Scan for latest time failed.");

    try {
      lastTime =
        new Double(decimalFormat.parse(lastLineBuf).doubleValue());
    }
    catch (ParseException e) {
      throw new IOException("Parse error:\n" + lastLineBuf);
    }
    // The stamp is saved only after both times parsed, so a failed scan leaves the old stamp and
    // the next call scans again.
    tFileTimeLimits = newTFile;
  }

  /**
   * Modification time in seconds at the last successful scan; 0.0 until one succeeds.
   */
  private double tFileTimeLimits;

  // Data processing code based on cached analysis interval
  //
  private ArrayList luxIntervals = null;

  File luxLogFile;

  File spikesOutFile;

  /**
   * Without realTimeData the intervals are loaded at most once; with it they are reloaded whenever
   * either file's modification time differs from the stored one. If neither file exists on the
   * first call, both times stay 0.0, the stored values match, and the list stays empty.
   */
  private void readLuxLog() {
    if(!realTimeData){
    	if (luxIntervals != null) return;
    }
    // An empty list is created first so callers can take its size even when no lux file was
    // loaded.
    if (luxIntervals == null) luxIntervals = new ArrayList();
    // If a file exists use its last modified time, else keep the previous
    // time so that a missing file does not count as a change.
    double newTLuxLog = luxLogFile.exists() ? luxLogFile.lastModified()/1000.0 : tLuxLog;
    double newTSpikesOut = spikesOutFile.exists() ? spikesOutFile.lastModified()/1000.0 : tSpikesOut;
    if (newTLuxLog == tLuxLog && newTSpikesOut == tSpikesOut) return;
    
    // Both files are passed to LuxLog, and its intervals replace the whole cached list; the stored
    // times are updated only after that succeeds.
    LuxLog luxLog = new LuxLog(luxLogFile, spikesOutFile);
    luxIntervals = luxLog.getIntervals();
    tLuxLog = newTLuxLog;
    tSpikesOut = newTSpikesOut;
  }

  /**
   * Modification time in seconds of lux.log at the last load; 0.0 before any load.
   */
  double tLuxLog = 0.0;

  /**
   * Modification time in seconds of spikes.out at the last load; 0.0 before any load.
   */
  double tSpikesOut = 0.0;

  /**
   * One closed bin of a channel: its time span, smallest and largest value, mean, and the lux
   * interval type the bin was filled under. tmin is the bin's start, which lies before its first
   * sample (one second before it, or at the previous bin's last time).
   */
  public class Point {
    public double tmin = Double.NaN;

    public double tmax = Double.NaN;

    public double ymin = Double.NaN;

    public double ymax = Double.NaN;

    public double yavg = Double.NaN;

    // Interval type from the lux log; 0 outside any lux interval
    //
    public int type = -1;

    // Class constructors
    //
    public Point() {
    }
    /**
     * yavg stays NaN when n is 0, meaning no sample in the bin passed the channel's counting test
     * (positive, or nonzero for temperature); min and max still hold the raw values.
     */
    public Point(double tmin, double tmax, double ymin, double ymax,
      int n, double ysum, int type)
    {
      this.tmin = tmin;
      this.tmax = tmax;
      this.ymin = ymin;
      this.ymax = ymax;
      if (n > 0) yavg = ysum/n;
      this.type = type;
    }

  }

  /**
   * Runs the shared binning pass and returns its rate list; a NumberFormatException from a bad
   * line comes back as an IOException. The result is null when the range holds no data. Each pass
   * assigns new lists, so a list returned earlier is not altered by a later call with other
   * arguments.
   */
  public ArrayList rateMinMaxList(double t1, double t2, double deltaT)
    throws IOException
  {
    try {
      allMinMaxList(t1, t2, deltaT);
    }
    catch (NumberFormatException e) {
      throw new IOException("Parsing error.\n" + e.getMessage());
    }

    return rateList;
  }

  /**
   * Called right after another *MinMaxList method with the same arguments, this returns the
   * already built temperature list without rereading the file, unless realTimeData is set and the
   * file has changed.
   */
  public ArrayList tempMinMaxList(double t1, double t2, double deltaT)
    throws IOException
  {
    try {
      allMinMaxList(t1, t2, deltaT);
    }
    catch (NumberFormatException e) {
      throw new IOException("Parsing error.\n" + e.getMessage());
    }

    return tempList;
  }

  public ArrayList presMinMaxList(double t1, double t2, double deltaT)
    throws IOException
  {
    try {
      allMinMaxList(t1, t2, deltaT);
    }
    catch (NumberFormatException e) {
      throw new IOException("Parsing error.\n" + e.getMessage());
    }

    return presList;
  }

  public ArrayList voltMinMaxList(double t1, double t2, double deltaT)
    throws IOException
  {
    try {
      allMinMaxList(t1, t2, deltaT);
    }
    catch (NumberFormatException e) {
      throw new IOException("Parsing error.\n" + e.getMessage());
    }

    return voltList;
  }

  public ArrayList currMinMaxList(double t1, double t2, double deltaT)
    throws IOException
  {
    try {
      allMinMaxList(t1, t2, deltaT);
    }
    catch (NumberFormatException e) {
      throw new IOException("Parsing error.\n" + e.getMessage());
    }

    return currList;
  }

  /**
   * Start, end and bin width of the last pass; set before the pass runs and compared on the next
   * call to decide whether the cached lists can be reused.
   */
  private double t1 = 0.0;

  private double t2 = 0.0;

  private double deltaT = 0.0;

  /**
   * Modification time in seconds recorded for the cached lists; 0.0 means no valid cache and
   * forces a file check, and it is reset to 0.0 when a parse error cuts a pass short.
   */
  double tFile = 0.0;

  private ArrayList rateList;

  private ArrayList tempList;

  private ArrayList presList;

  private ArrayList voltList;

  private ArrayList currList;

  /**
   * Builds all five channel lists in one pass over the file. Each channel keeps one open bin: an
   * empty flag, first and last time, min, max, a sum and a count of the values that pass its
   * counting test. A bin closes when a sample falls outside it, when the lux interval changes, or
   * at the end. Channel k is updated only for lines where nFound is at least k+1, in the order
   * time, rate, temperature, pressure, voltage, current, so a short line feeds only the leading
   * channels.
   */
  public void allMinMaxList(double t1, double t2, double deltaT)
    throws IOException, NumberFormatException 
  {
    // With realTimeData false and a pass already completed, the modification time is not read and
    // moniFileChanged is false; new arguments then rebuild the lists, but the first and last times
    // are not rescanned.
    boolean checkForFileUpdate = realTimeData || tFile == 0.0;
    
    double newTFile = checkForFileUpdate ? moniFile.lastModified()/1000.0 : tFile;

    boolean moniFileChanged = checkForFileUpdate ? newTFile != tFile : false;

    // The cache is reused when all three arguments match and either the file is unchanged or t2 is
    // earlier than the recorded modification time.
    if (t1 == this.t1 && t2 == this.t2 && deltaT == this.deltaT &&
      (t2 < tFile || ! moniFileChanged)){ return;}

    // Refresh the first and last times if the file has changed
    //
    if (moniFileChanged) extractTimeLimits();
    
    tFile = newTFile;
    this.t1 = t1;
    this.t2 = t2;
    this.deltaT = deltaT;

    // The requested window misses [firstTime, lastTime] entirely, or the file had no lines; all
    // five lists become null rather than empty.
    boolean nodata = false;
    if (firstTime == null) nodata = true;
    else nodata = (t2 < firstTime) || (t1 > lastTime);

    if (nodata) {
      rateList = null;
      tempList = null;
      presList = null;
      voltList = null;
      currList = null;
      return;
    }

    // Must run before the interval walk below, because luxIntervals is null until the first load.
    readLuxLog();

    // Initialize all bins and lists
    //
    boolean rateBinEmpty = true;
    double rateBinFirstTime = 0.0;
    double rateBinLastTime = 0.0;
    double rateBinMinValue = 0.0;
    double rateBinMaxValue = 0.0;
    double rateBinSum = 0.0;
    int rateBinN = 0;
    rateList = new ArrayList();

    boolean tempBinEmpty = true;
    double tempBinFirstTime = 0.0;
    double tempBinLastTime = 0.0;
    double tempBinMinValue = 0.0;
    double tempBinMaxValue = 0.0;
    double tempBinSum = 0.0;
    int tempBinN = 0;
    tempList = new ArrayList();

    boolean presBinEmpty = true;
    double presBinFirstTime = 0.0;
    double presBinLastTime = 0.0;
    double presBinMinValue = 0.0;
    double presBinMaxValue = 0.0;
    double presBinSum = 0.0;
    int presBinN = 0;
    presList = new ArrayList();

    boolean voltBinEmpty = true;
    double voltBinFirstTime = 0.0;
    double voltBinLastTime = 0.0;
    double voltBinMinValue = 0.0;
    double voltBinMaxValue = 0.0;
    double voltBinSum = 0.0;
    int voltBinN = 0;
    voltList = new ArrayList();

    boolean currBinEmpty = true;
    double currBinFirstTime = 0.0;
    double currBinLastTime = 0.0;
    double currBinMinValue = 0.0;
    double currBinMaxValue = 0.0;
    double currBinSum = 0.0;
    int currBinN = 0;
    currList = new ArrayList();

    // Always start out by assuming that the Lux data is not being processed.
    //
    int thisIntervalType = 0;
    int lastIntervalType = -1;
    int nLux = luxIntervals.size();
    int iLuxNext = 0;
    // Start time of the next interval not yet entered; Double.MAX_VALUE once none remain, so the
    // walk below stops advancing.
    double tLuxNext;
    if (iLuxNext < nLux)
      tLuxNext = ((LuxLog.Interval)luxIntervals.get(iLuxNext)).startTime;
    else
      tLuxNext = Double.MAX_VALUE;
    boolean newLux = false;

    // Lines before t1 are still read and filtered below, so they can advance the lux interval
    // walk.
    MultimonBufferedParser moniBufParser = new MultimonBufferedParser(moniFile);
    moniBufParser.skipToTime(t1);

    while (true) {

      boolean lineParsed;
      try {
        lineParsed = moniBufParser.parseNextLine();
      }
      catch (NumberFormatException e) {
        moniBufParser.close();
        tFile = 0.0;  // the lists are incomplete: read them again when asked
        throw e;
      }

      // At the end of the file or of the time range, close the open bins
      //
      if (!lineParsed || moniBufParser.time > t2) {
        if (! rateBinEmpty)
          rateList.add(new Point(rateBinFirstTime, rateBinLastTime, rateBinMinValue,
            rateBinMaxValue, rateBinN, rateBinSum, thisIntervalType));
        if (! tempBinEmpty)
          tempList.add(new Point(tempBinFirstTime, tempBinLastTime, tempBinMinValue,
            tempBinMaxValue, tempBinN, tempBinSum, thisIntervalType));
        if (! presBinEmpty)
          presList.add(new Point(presBinFirstTime, presBinLastTime, presBinMinValue,
            presBinMaxValue, presBinN, presBinSum, thisIntervalType));
        if (! voltBinEmpty)
          voltList.add(new Point(voltBinFirstTime, voltBinLastTime, voltBinMinValue,
            voltBinMaxValue, voltBinN, voltBinSum, thisIntervalType));
        if (! currBinEmpty)
          currList.add(new Point(currBinFirstTime, currBinLastTime, currBinMinValue,
            currBinMaxValue, currBinN, currBinSum, thisIntervalType));
        break;
      }

      // A line with no fields yields no time and is skipped.
      if (moniBufParser.nFound < 1) continue;
      double time = moniBufParser.time;

      
      // Skip past lux intervals before initial time, for example for a new file 
      // just make the last interval current.
      //
      while (time > tLuxNext) {
        if (! newLux) lastIntervalType = thisIntervalType;
        thisIntervalType = ((LuxLog.Interval)luxIntervals.get(iLuxNext)).type;
        newLux = true;
        if (++iLuxNext < nLux)
          tLuxNext = ((LuxLog.Interval)luxIntervals.get(iLuxNext)).startTime;
        else
          tLuxNext = Double.MAX_VALUE;
      }

      // If current time is before requested time range, just continue to read
      // forward in file.
      //
      if (time < t1 ) continue;
      
     

      // Every open bin closes with the type it was filled under, so no bin spans two lux
      // intervals.
      if (newLux) {
        newLux = false;
        if (! rateBinEmpty)
          rateList.add(new Point(rateBinFirstTime, rateBinLastTime, rateBinMinValue,
            rateBinMaxValue, rateBinN, rateBinSum, lastIntervalType));
        rateBinEmpty = true;
        if (! tempBinEmpty)
          tempList.add(new Point(tempBinFirstTime, tempBinLastTime, tempBinMinValue,
            tempBinMaxValue, tempBinN, tempBinSum, lastIntervalType));
        tempBinEmpty = true;
        if (! presBinEmpty)
          presList.add(new Point(presBinFirstTime, presBinLastTime, presBinMinValue,
            presBinMaxValue, presBinN, presBinSum, lastIntervalType));
        presBinEmpty = true;
        if (! voltBinEmpty)
          voltList.add(new Point(voltBinFirstTime, voltBinLastTime, voltBinMinValue,
            voltBinMaxValue, voltBinN, voltBinSum, lastIntervalType));
        voltBinEmpty = true;
        if (! currBinEmpty)
          currList.add(new Point(currBinFirstTime, currBinLastTime, currBinMinValue,
            currBinMaxValue, currBinN, currBinSum, lastIntervalType));
        currBinEmpty = true;
      }

      if (moniBufParser.nFound < 2) continue;
      // The rate is divided by 1000 before binning; allAverages and rateHistogram apply the same
      // division.
      double rate = moniBufParser.rate/1000.0;

      // If the current time falls outside the open bin, close that bin first
      //
      if (! rateBinEmpty && (time < rateBinFirstTime || time > rateBinFirstTime+deltaT))
      {
        rateList.add(new Point(rateBinFirstTime, rateBinLastTime, rateBinMinValue,
          rateBinMaxValue, rateBinN, rateBinSum, thisIntervalType));
        rateBinEmpty = true;
      }

      // If interval is empty then initialize a new one
      //
      if (rateBinEmpty) {
        // A new bin starts at the previous bin's last time when the sample follows it by less than
        // 30, so adjacent bins touch; otherwise it starts one second before the sample. Example:
        // previous last time 1059 and a sample at 1061 give a start of 1059, while a sample at
        // 1100 gives 1099. Before any bin, the last time is 0.0, so the first sample at 1000
        // starts a bin at 999.
        double oldLastTime = rateBinLastTime;
        if (time > oldLastTime && time < oldLastTime+30.0)
          rateBinFirstTime = oldLastTime;
        else
          rateBinFirstTime = time-1.0;
        rateBinLastTime = time;
        rateBinMinValue = rate;
        rateBinMaxValue = rate;
        // Only positive rates enter the mean; zero and negative rates still set min and max.
        if (rate > 0.0) {
          rateBinN = 1;
          rateBinSum = rate;
        }
        else {
          rateBinN = 0;
          rateBinSum = 0.0;
        }

        rateBinEmpty = false;
      }
      else {
        if (rate > rateBinMaxValue) rateBinMaxValue = rate;
        if (rate < rateBinMinValue) rateBinMinValue = rate;
        if (rate > 0.0) {
          rateBinN++;
          rateBinSum += rate;
        }
        rateBinLastTime = time;
      }
      if (moniBufParser.nFound < 3) continue;

      double temp = moniBufParser.temperature;

      // If the current time falls outside the open bin, close that bin first
      //
      if (! tempBinEmpty && (time < tempBinFirstTime || time > tempBinFirstTime+deltaT))
      {
        tempList.add(new Point(tempBinFirstTime, tempBinLastTime, tempBinMinValue,
          tempBinMaxValue, tempBinN, tempBinSum, thisIntervalType));
        tempBinEmpty = true;
      }

      // If interval is empty then initialize a new one
      //
      if (tempBinEmpty) {
        double oldLastTime = tempBinLastTime;
        if (time > oldLastTime && time < oldLastTime+30.0)
          tempBinFirstTime = oldLastTime;
        else
          tempBinFirstTime = time-1.0;
        tempBinLastTime = time;
        tempBinMinValue = temp;
        tempBinMaxValue = temp;
        // Temperature counts any nonzero value, negatives included, whereas the other channels
        // count only positive values.
        if (temp != 0.0) {
          tempBinN = 1;
          tempBinSum = temp;
        }
        else {
          tempBinN = 0;
          tempBinSum = 0.0;
        }
        tempBinEmpty = false;
      }
      else {
        if (temp > tempBinMaxValue) tempBinMaxValue = temp;
        if (temp < tempBinMinValue) tempBinMinValue = temp;
        if (temp != 0.0) {
          tempBinN++;
          tempBinSum += temp;
        }
        tempBinLastTime = time;
      }


      if (moniBufParser.nFound < 4) continue;
      double pres = moniBufParser.pressure;

      // If the current time falls outside the open bin, close that bin first
      //
      if (! presBinEmpty && (time < presBinFirstTime || time > presBinFirstTime+deltaT))
      {
        presList.add(new Point(presBinFirstTime, presBinLastTime, presBinMinValue,
          presBinMaxValue, presBinN, presBinSum, thisIntervalType));
        presBinEmpty = true;
      }

      // If interval is empty then initialize a new one
      //
      if (presBinEmpty) {
        double oldLastTime = presBinLastTime;
        if (time > oldLastTime && time < oldLastTime+30.0)
          presBinFirstTime = oldLastTime;
        else
          presBinFirstTime = time-1.0;
        presBinLastTime = time;
        presBinMinValue = pres;
        presBinMaxValue = pres;
        if (pres > 0.0) {
          presBinN = 1;
          presBinSum = pres;
        }
        else {
          presBinN = 0;
          presBinSum = 0.0;
        }
        presBinEmpty = false;
      }
      else {
        if (pres > presBinMaxValue) presBinMaxValue = pres;
        if (pres < presBinMinValue) presBinMinValue = pres;
        if (pres > 0.0) {
          presBinN++;
          presBinSum += pres;
        }
        presBinLastTime = time;
      }

      if (moniBufParser.nFound < 5) continue;
      // The voltage, like the rate, is divided by 1000 before binning.
      double volt = moniBufParser.voltage/1000.0;

      // If the current time falls outside the open bin, close that bin first
      //
      if (! voltBinEmpty && (time < voltBinFirstTime || time > voltBinFirstTime+deltaT))
      {
        voltList.add(new Point(voltBinFirstTime, voltBinLastTime, voltBinMinValue,
          voltBinMaxValue, voltBinN, voltBinSum, thisIntervalType));
        voltBinEmpty = true;
      }

      // If interval is empty then initialize a new one
      //
      if (voltBinEmpty) {
        double oldLastTime = voltBinLastTime;
        if (time > oldLastTime && time < oldLastTime+30.0)
          voltBinFirstTime = oldLastTime;
        else
          voltBinFirstTime = time-1.0;
        voltBinLastTime = time;
        voltBinMinValue = volt;
        voltBinMaxValue = volt;
        if (volt > 0.0) {
          voltBinN = 1;
          voltBinSum = volt;
        }
        else {
          voltBinN = 0;
          voltBinSum = 0.0;
        }
        voltBinEmpty = false;
      }
      else {
        if (volt > voltBinMaxValue) voltBinMaxValue = volt;
        if (volt < voltBinMinValue) voltBinMinValue = volt;
        if (volt > 0.0) {
          voltBinN++;
          voltBinSum += volt;
        }
        voltBinLastTime = time;
      }

      if (moniBufParser.nFound < 6) continue;
      double curr = moniBufParser.current;

      // If the current time falls outside the open bin, close that bin first
      //
      if (! currBinEmpty && (time < currBinFirstTime || time > currBinFirstTime+deltaT))
      {
        currList.add(new Point(currBinFirstTime, currBinLastTime, currBinMinValue,
          currBinMaxValue, currBinN, currBinSum, thisIntervalType));
        currBinEmpty = true;
      }

      // If interval is empty then initialize a new one
      //
      if (currBinEmpty) {
        double oldLastTime = currBinLastTime;
        if (time > oldLastTime && time < oldLastTime+30.0)
          currBinFirstTime = oldLastTime;
        else
          currBinFirstTime = time-1.0;
        currBinLastTime = time;
        currBinMinValue = curr;
        currBinMaxValue = curr;
        if (curr > 0.0) {
          currBinN = 1;
          currBinSum = curr;
        }
        else {
          currBinN = 0;
          currBinSum = 0.0;
        }
        currBinEmpty = false;
      }
      else {
        if (curr > currBinMaxValue) currBinMaxValue = curr;
        if (curr < currBinMinValue) currBinMinValue = curr;
        if (curr > 0.0) {
          currBinN++;
          currBinSum += curr;
        }
        currBinLastTime = time;
      }

    }
    // Reached only at the end of the file or past t2; the parse-error path closes the parser
    // itself before rethrowing.
    moniBufParser.close();

  }

  // Data processing code based on overall file average
  //
  public class Average {
    public double ymin = Double.MAX_VALUE;
    public double ymax = -Double.MAX_VALUE;
    public double yavg = 0.0;
    public double sigy = 0.0;
    public double sigyavg = 0.0;

    public int navg = 0;
    public double ysum = 0.0;
    public double yysum = 0.0;

    /**
     * Mean and sample standard deviation from the sums: sigy = sqrt((yysum - ysum²/navg)/(navg-1))
     * and sigyavg = sigy/sqrt(navg). Example: values 1, 2, 3 give ysum 6, yysum 14, navg 3, so
     * yavg is 2, sigy is sqrt((14-12)/2) = 1 and sigyavg is about 0.577. With one sample both
     * sigmas are set to the mean; with none, all three stay 0.
     */
    public void compute() {
      if (navg > 0) yavg = ysum / navg;
      if (navg > 1) {
        sigy = Math.sqrt((yysum-ysum*ysum/navg)/(navg-1.0));
        sigyavg = sigy/Math.sqrt(navg);
      }
      else {
        sigy = yavg;
        sigyavg = yavg;
      }
    }

    // Adjust an average by adding another
    //
    public void add(Average avg) {
      if (avg.ymin < ymin) ymin = avg.ymin;
      if (avg.ymax > ymax) ymax = avg.ymax;
      navg += avg.navg;
      ysum += avg.ysum;
      yysum += avg.yysum;
      compute();
    }

  }

  /**
   * The five average accessors share the cache of allAverages, which wraps parse errors in
   * IOException itself. With no data in range they return a fresh Average whose navg is 0 rather
   * than null.
   */
  public Average averageRate(double t1, double t2)throws IOException {
    allAverages(t1, t2);
    return avgRate;
  }

  public Average averageTemp(double t1, double t2)throws IOException {
    allAverages(t1, t2);
    return avgTemp;
  }

  public Average averagePres(double t1, double t2)throws IOException {
    allAverages(t1, t2);
    return avgPres;
  }

  public Average averageVolt(double t1, double t2)throws IOException {
    allAverages(t1, t2);
    return avgVolt;
  }

  public Average averageCurr(double t1, double t2)throws IOException {
    allAverages(t1, t2);
    return avgCurr;
  }

  /**
   * Start and end of the last averaging pass, cached separately from the binning keys so binned
   * lists and averages can be held at the same time.
   */
  double t1Avg;

  double t2Avg;

  /**
   * Modification time in seconds recorded for the cached averages; 0.0 forces a file check.
   */
  double tFileAvg;

  Average avgRate;
  Average avgTemp;
  Average avgPres;
  Average avgVolt;
  Average avgCurr;

  /**
   * Uses the same cache rule as allMinMaxList, without a bin width. Every sample in [t1, t2] is
   * counted, zero and negative values included, unlike the positive-only bin means, and the scan
   * stops at the first time past t2. compute runs only after a full pass; the no-data return
   * leaves the fresh averages uncomputed, with yavg 0.
   */
  public void allAverages(double t1, double t2) throws IOException {

    boolean checkForFileUpdate = realTimeData || tFileAvg == 0.0;
    
    double newTFile = checkForFileUpdate ? moniFile.lastModified()/1000.0 : tFileAvg;

    boolean moniFileChanged = checkForFileUpdate ? newTFile != tFileAvg : false;

    if (t1 == t1Avg && t2 == t2Avg && (t2 < tFileAvg || ! moniFileChanged)) return;

    // Refresh the first and last times if the file has changed
    //
    if (moniFileChanged) extractTimeLimits();

    tFileAvg = newTFile;
    t1Avg = t1;
    t2Avg = t2;

    avgRate = new Average();
    avgTemp = new Average();
    avgPres = new Average();
    avgVolt = new Average();
    avgCurr = new Average();

    boolean nodata = false;
    if (firstTime == null) nodata = true;
    else nodata = (t2 < firstTime) || (t1 > lastTime);
    if (nodata) return;

    MultimonBufferedParser moniBufParser = new MultimonBufferedParser(moniFile);
    moniBufParser.skipToTime(t1);

    while (true) {

      try {
        if (!moniBufParser.parseNextLine()) break;
      }
      catch (NumberFormatException e) {
        moniBufParser.close();
        throw new IOException("Parsing error.\n" + e.getMessage());
      }

      if (moniBufParser.nFound < 1) continue;
      double time = moniBufParser.time;

      if (time < t1) continue;
      if (time > t2) break;

      if (moniBufParser.nFound < 2) continue;
      double rate = moniBufParser.rate/1000.0;
      avgRate.navg++;
      avgRate.ysum += rate;
      avgRate.yysum += rate*rate;
      if (rate > avgRate.ymax) avgRate.ymax = rate;
      if (rate < avgRate.ymin) avgRate.ymin = rate;

      if (moniBufParser.nFound < 3) continue;
      double temp = moniBufParser.temperature;
      avgTemp.navg++;
      avgTemp.ysum += temp;
      avgTemp.yysum += temp*temp;
      if (temp > avgTemp.ymax) avgTemp.ymax = temp;
      if (temp < avgTemp.ymin) avgTemp.ymin = temp;

      if (moniBufParser.nFound < 4) continue;
      double pres = moniBufParser.pressure;
      avgPres.navg++;
      avgPres.ysum += pres;
      avgPres.yysum += pres*pres;
      if (pres > avgPres.ymax) avgPres.ymax = pres;
      if (pres < avgPres.ymin) avgPres.ymin = pres;

      if (moniBufParser.nFound < 5) continue;
      double volt = moniBufParser.voltage/1000.0;
      avgVolt.navg++;
      avgVolt.ysum += volt;
      avgVolt.yysum += volt*volt;
      if (volt > avgVolt.ymax) avgVolt.ymax = volt;
      if (volt < avgVolt.ymin) avgVolt.ymin = volt;

      if (moniBufParser.nFound < 6) continue;
      double curr = moniBufParser.current;
      avgCurr.navg++;
      avgCurr.ysum += curr;
      avgCurr.yysum += curr*curr;
      if (curr > avgCurr.ymax) avgCurr.ymax = curr;
      if (curr < avgCurr.ymin) avgCurr.ymin = curr;

    }

    avgRate.compute();
    avgTemp.compute();
    avgPres.compute();
    avgVolt.compute();
    avgCurr.compute();

    moniBufParser.close();

  }

  /**
   * Caches on all five arguments and the file's modification time, returning the stored Histogram
   * when they match. With no data in the window the cache is cleared and null is returned. Each
   * rate, divided by 1000, is passed to Histogram.increment.
   */
  public Histogram rateHistogram(int nBins, double rateMin, double rateMax,
    double t1, double t2) throws IOException
  {
    boolean checkForFileUpdate = realTimeData || tFileHist == 0.0;
    
    double newTFile = checkForFileUpdate? moniFile.lastModified()/1000.0 : tFileHist;

    boolean moniFileChanged = checkForFileUpdate? newTFile != tFileHist : false;

    if (t1 == t1Hist && t2 == t2Hist && rateMin == rateMinHist && rateMax == rateMaxHist &&
      	nBins == nBinsHist && (t2 < tFileHist || ! moniFileChanged)) return rateHist;

    // Refresh the first and last times if the file has changed
    //
    if (moniFileChanged) extractTimeLimits();

    tFileHist = newTFile;

    nBinsHist = nBins;
    rateMinHist = rateMin;
    rateMaxHist = rateMax;
    t1Hist = t1;
    t2Hist = t2;

    rateHist = null;

    boolean nodata = false;
    if (firstTime == null) nodata = true;
    else nodata = (t2 < firstTime) || (t1 > lastTime);
    if (nodata) return null;

    rateHist = new Histogram(nBins, rateMin, rateMax);

    MultimonBufferedParser moniBufParser = new MultimonBufferedParser(moniFile);
    moniBufParser.skipToTime(t1);

    while (true) {

      try {
        if (!moniBufParser.parseNextLine()) break;
      }
      catch (NumberFormatException e) {
        moniBufParser.close();
        throw new IOException("Parsing error.\n" + e.getMessage());
      }

      if (moniBufParser.nFound < 1) continue;
      double time = moniBufParser.time;

      if (time < t1) continue;
      if (time > t2) break;

      if (moniBufParser.nFound < 2) continue;
      double rate = moniBufParser.rate/1000.0;
      rateHist.increment(rate);

    }

    moniBufParser.close();

    return rateHist;

  }

  /**
   * Cache keys for rateHistogram, compared against its arguments on each call.
   */
  double tFileHist;

  double nBinsHist;

  double rateMinHist;

  double rateMaxHist;

  double t1Hist;

  double t2Hist;

  Histogram rateHist;

  // Class to contain rates for a given interval, including non-spike windows
  // immediately before and after the spike window, plus the average temperature
  // for the total time
  //
  public static class LuxRateList extends ArrayList {
    public double startTime;
    public double endTime;
    public double temperature;

    public LuxRateList() {
      startTime = Double.NaN;
      endTime = Double.NaN;
      temperature = Double.NaN;
    }
  }

  /**
   * Result for one illumination interval: the median rate, its uncertainty, sample count and mean
   * time. The dark-rate and corrected fields are filled later by getLuxRateList and stay NaN
   * (nDark 0) when no dark estimate is made. source holds IllumData.source, which is compared
   * against DARK.
   */
  public class LuxRate {
    public int source;
    public static final int LASER = 1;
    public static final int MONOCHROMATOR = 2;
    public static final int DARK = 3;
    public double wavelength;
    public int filter;
    public double rate = Double.NaN;
    public double rateUncertainty = Double.NaN;
    public int n = 0;
    public double time;
    public double darkRate = Double.NaN;
    public double darkRateUncertainty = Double.NaN;
    public int nDark = 0;
    public double rateCorr = Double.NaN;
    public double rateCorrUncertainty = Double.NaN;
  }

  /**
   * Splits the samples of one run into illumination windows and dark gaps. Samples inside the
   * current illumination go to illumRates; gap samples go to darkRates1 before the first
   * illumination, darkRates2 between illuminations and darkRates3 after the last. A dark-source
   * interval at the start becomes darkInterval1 and one found later becomes darkInterval3; each
   * then restricts its dark set to its own span. Lines that fail to parse are skipped here rather
   * than thrown.
   */
  public LuxRateList getLuxRateList(LuxLog.RunData rd) throws IOException {


    LuxRateList luxRateList = new LuxRateList();
    luxRateList.startTime = rd.startTime;
    luxRateList.endTime = rd.endTime;

    // Take the first illumination interval; a leading dark interval is kept
    // apart
    //
    Iterator illumIterator = rd.illumList.iterator();
    if (! illumIterator.hasNext()) return luxRateList;
    LuxLog.IllumData illumData = (LuxLog.IllumData)illumIterator.next();
    // A null list element is treated as no illumination, and the whole run up to endTime counts as
    // leading dark time.
    double nextOnTime = (illumData == null) ? luxRateList.endTime :
      illumData.startTime;

    LuxLog.IllumData darkInterval1 = null;
    LuxLog.IllumData darkInterval3 = null;
    if (illumData != null && illumData.source == LuxRate.DARK) {
      darkInterval1 = illumData;
      illumData = null;
      if (illumIterator.hasNext())
        illumData = (LuxLog.IllumData)illumIterator.next();
      nextOnTime = (illumData == null) ? luxRateList.endTime :
        illumData.startTime;
    }

    // Without a leading dark interval, start no later than 100 seconds before
    // the first illumination.
    //
    if (darkInterval1 == null && luxRateList.startTime > nextOnTime-100.0)
      luxRateList.startTime = nextOnTime - 100.0;

    MultimonBufferedParser moniBufParser = new MultimonBufferedParser(moniFile);
    moniBufParser.skipToTime(luxRateList.startTime);

    double lastOffTime = luxRateList.startTime;
    // Seconds trimmed from both ends of each window. A sample at t counts for an illumination from
    // 100 to 200 when t-1 > 102 and t < 198, that is for t strictly between 103 and 198.
    double waitInterval = 2.0;
    RateSet darkRates1 = new RateSet();
    RateSet darkRates2 = new RateSet();
    RateSet darkRates3 = new RateSet();
    double tempSum = 0.0;
    int nTemps = 0;
    RateSet illumRates = new RateSet();

    while (true) {

      try {
        if (!moniBufParser.parseNextLine()) break;
      }
      catch (NumberFormatException e) {
        // Skip lines that fail to parse
        continue;
      }

      if (moniBufParser.nFound < 1) continue;
      double time = moniBufParser.time;

      // The first sample past end minus waitInterval closes the current illumination and moves on
      // to the next one before this sample is classified.
      if (illumData != null && time > illumData.endTime-waitInterval) {

        // Add last rate to output list
        //
        LuxRate luxRate = new LuxRate(); 
        luxRate.source = illumData.source;
        luxRate.wavelength = illumData.wavelength;
        luxRate.filter = illumData.filter;

        // Illuminations with fewer than 6 samples add nothing to the list. Example uncertainty:
        // percentiles 10 and 14 with n = 16 give 0.625*4/4 = 0.625.
        if (illumRates.size() >= 6) {
          luxRate.rate = illumRates.computePercentile(50.0);
          double rate16 = illumRates.computePercentile(16.0);
          double rate84 = illumRates.computePercentile(84.0);
          luxRate.n = illumRates.size();
          luxRate.rateUncertainty = (0.625*(rate84-rate16))/Math.sqrt(luxRate.n);
          luxRate.time = illumRates.averageTime();
          luxRateList.add(luxRate);
        }

        // Move on to the next illumination interval
        lastOffTime = illumData.endTime;
        if (illumIterator.hasNext()) {
          illumData = (LuxLog.IllumData)illumIterator.next();
          // A dark interval after the first illumination becomes darkInterval3. Trailing dark
          // samples gathered so far move into darkRates2 and darkRates3 restarts, so only samples
          // from then on count as trailing dark.
          if (illumData.source == LuxRate.DARK) {
            darkInterval3 = illumData;
            darkRates2.add(darkRates3);
            darkRates3 = new RateSet();
            illumData = null;
            if (illumIterator.hasNext())
              illumData = (LuxLog.IllumData)illumIterator.next();
          }
          if (illumData != null) {
            illumRates = new RateSet();
            nextOnTime = illumData.startTime;
            // Without a trailing dark interval, the run end is pushed to at least 100 seconds
            // after each illumination's end.
            if (darkInterval3 == null && illumData.endTime+100.0 > luxRateList.endTime)
              luxRateList.endTime = illumData.endTime + 100.0;
          }
        }
        else {
          illumData = null;
        }

        // After the last illumination the next on-time becomes the run end, so the remaining gap
        // is classified as trailing dark.
        if (illumData == null) {
          illumRates = null;
          nextOnTime = luxRateList.endTime;
        }
      }

      // The scan stops waitInterval before the run end.
      if (time > luxRateList.endTime-waitInterval) break;

      if (moniBufParser.nFound < 2) continue;
      // The rate is used as parsed, without the division by 1000 applied in the binning, averaging
      // and histogram methods.
      double rate = moniBufParser.rate;

      // Ignore all laser and monochrometer data before laser/monochrometer
      // turn on and after laser/monochrometer turns off.
      //
      if (illumData != null && time-1.0 > illumData.startTime+waitInterval &&
        time < illumData.endTime-waitInterval) 
      {
        illumRates.add(rate, time);
      }
      // Gap samples must lie more than waitInterval after the last switch-off (measured from t-1)
      // and before the next switch-on minus waitInterval. Whether lastOffTime is still the run
      // start, or nextOnTime already equals the run end, tells whether the gap is leading,
      // trailing or in between.
      if (time < nextOnTime-waitInterval && time-1.0 > lastOffTime+waitInterval) {
        if (lastOffTime == luxRateList.startTime) {
          if (darkInterval1 == null) {
            darkRates1.add(rate, time);
          }
          else if (time-1.0 > darkInterval1.startTime+waitInterval &&
            time < darkInterval1.endTime-waitInterval)
          {
            darkRates1.add(rate, time);
          }
        }
        else if (nextOnTime == luxRateList.endTime) {
          if (darkInterval3 == null) {
            darkRates3.add(rate, time);
          }
          else if (time-1.0 > darkInterval3.startTime+waitInterval &&
            time < darkInterval3.endTime-waitInterval)
          {
            darkRates3.add(rate, time);
          }
        }
        else {
          darkRates2.add(rate, time);
        }
      }

      // The temperature average covers every sample with a temperature field up to the stop,
      // inside illuminations as well as in gaps.
      if (moniBufParser.nFound < 3) continue;
      tempSum += moniBufParser.temperature;
      nTemps++;

    }

    moniBufParser.close();

    // Compute dark rates if data was available before and after run
    //
    boolean darkRatesComputed = false;
    // Each entry's dark rate is interpolated linearly in time between the mean times of the
    // leading and trailing dark sets, which need at least 10 samples each. Example: tDark1 100,
    // tDark3 500 and an entry at 200 give x1 0.75 and x3 0.25, so its dark rate is 0.75*darkRate1
    // + 0.25*darkRate3. Uncertainties combine in quadrature, and nDark is the weighted count
    // rounded.
    if (darkRates1.size() >= 10 && darkRates3.size() >= 10) {
      double darkRate1 = darkRates1.computePercentile(50.0);
      double darkRate1_16 = darkRates1.computePercentile(16.0);
      double darkRate1_84 = darkRates1.computePercentile(84.0);
      int nDark1 = darkRates1.size();
      double tDark1 = darkRates1.averageTime();
      double darkRate1Uncertainty =
        (0.625*(darkRate1_84-darkRate1_16))/Math.sqrt(nDark1);
      double darkRate3 = darkRates3.computePercentile(50.0);
      double darkRate3_16 = darkRates3.computePercentile(16.0);
      double darkRate3_84 = darkRates3.computePercentile(84.0);
      int nDark3 = darkRates3.size();
      double tDark3 = darkRates3.averageTime();
      double darkRate3Uncertainty =
        (0.625*(darkRate3_84-darkRate3_16))/Math.sqrt(nDark3);

      Iterator it = luxRateList.iterator();
      boolean badDarkRates = false;
      while (it.hasNext()) {
        LuxRate luxRate = (LuxRate)it.next();
        double x1 = (tDark3-luxRate.time)/(tDark3-tDark1);
        double x3 = (luxRate.time-tDark1)/(tDark3-tDark1);
        luxRate.darkRate = (x1*darkRate1 + x3*darkRate3);
        luxRate.darkRateUncertainty = Math.sqrt(x1*x1*darkRate1Uncertainty*darkRate1Uncertainty +
          x3*x3*darkRate3Uncertainty*darkRate3Uncertainty);
        luxRate.nDark = (int) (x1*nDark1+x3*nDark3 + 0.5);
        luxRate.rateCorr = luxRate.rate - luxRate.darkRate;
        luxRate.rateCorrUncertainty =
          Math.sqrt(luxRate.rateUncertainty*luxRate.rateUncertainty
          + luxRate.darkRateUncertainty*luxRate.darkRateUncertainty);
        // When either dark set came from a gap rather than a logged dark interval, one corrected
        // rate more than four uncertainties below zero rejects the interpolation for every entry,
        // and the fallback below is used.
        if ((darkInterval1 == null || darkInterval3 == null) &&
          luxRate.rateCorr < -4.0*luxRate.rateCorrUncertainty)
        {
          badDarkRates = true;
          break;
        }
      }
      if (badDarkRates) {
        it = luxRateList.iterator();
        while (it.hasNext()) {
          LuxRate luxRate = (LuxRate)it.next();
          luxRate.darkRate = Double.NaN;
          luxRate.darkRateUncertainty = Double.NaN;
          luxRate.nDark = 0;
          luxRate.rateCorr = Double.NaN;
          luxRate.rateCorrUncertainty = Double.NaN;
        }
      }
      else {
        darkRatesComputed = true;
      }
    }

    // No good dark rate data, just take the lowest median dark rate if enough
    // data available
    //
    if (! darkRatesComputed) {
      double lowestRate = Double.MAX_VALUE;
      RateSet lowestRateSet = null;
      if (darkRates1.size() >= 30) {
        double rate50;
        rate50 = darkRates1.computePercentile(50.0);
        if (rate50 < lowestRate) {
          lowestRate = rate50;
          lowestRateSet = darkRates1;
        }
      }
      if (darkRates2.size() >= 30) {
        double rate50;
        rate50 = darkRates2.computePercentile(50.0);
        if (rate50 < lowestRate) {
          lowestRate = rate50;
          lowestRateSet = darkRates2;
        }
      }
      if (darkRates3.size() >= 30) {
        double rate50;
        rate50 = darkRates3.computePercentile(50.0);
        if (rate50 < lowestRate) {
          lowestRate = rate50;
          lowestRateSet = darkRates3;
        }
      }

      if (lowestRateSet != null) {
        double darkRate = lowestRateSet.computePercentile(50.0);
        double darkRate_16 = lowestRateSet.computePercentile(16.0);
        double darkRate_84 = lowestRateSet.computePercentile(84.0);
        int nDark = lowestRateSet.size();
        double darkRateUncertainty =
          (0.625*(darkRate_84-darkRate_16))/Math.sqrt(nDark);

        Iterator it = luxRateList.iterator();
        while (it.hasNext()) {
          LuxRate luxRate = (LuxRate)it.next();
          luxRate.darkRate = darkRate;
          luxRate.darkRateUncertainty = darkRateUncertainty;
          luxRate.nDark = nDark;
          luxRate.rateCorr = luxRate.rate - luxRate.darkRate;
          luxRate.rateCorrUncertainty =
            Math.sqrt(luxRate.rateUncertainty*luxRate.rateUncertainty
            + luxRate.darkRateUncertainty*luxRate.darkRateUncertainty);
        }
      }
    }

    if (nTemps > 0) luxRateList.temperature = tempSum / nTemps;

    return luxRateList;

  }

  /**
   * Growable array of rates with lazy sorting for percentiles, plus a running time sum for the
   * mean time. Only add(rate, time) and merges contribute to the time average, so averageTime
   * throws an Error when no timed sample was added.
   */
  private class RateSet {

    private int allocation = 500;

    private double[] rates = new double[allocation];

    private int n = 0;

    private int allocation_increment = 500;

    /**
     * Cleared by every add, so the next percentile call sorts the first n entries in place;
     * insertion order is not kept after that.
     */
    private boolean sorted = false;

    private double timeSum = 0.0;

    private int timeN = 0;

    RateSet() {
    }

    void add(double rate, double time) {
      checkAllocation();
      rates[n++] = rate;
      timeSum += time;
      timeN++;
      sorted = false;
    }

    void add(double rate) {
      checkAllocation();
      rates[n++] = rate;
      sorted = false;
    }

    /**
     * Grows the array to exactly the combined size when needed, then appends the other set's n
     * rates and merges its time sums; the other set is left unchanged.
     */
    void add(RateSet other) {
      if (n+other.n > allocation) {
        allocation = n + other.n;
        double[] newRates = new double[allocation];
        System.arraycopy(rates, 0, newRates, 0, rates.length);
        rates = newRates;
      }
      for (int i=0; i<other.n; i++) {
        rates[n++] = other.rates[i];
      }
      timeSum += other.timeSum;
      timeN += other.timeN;
      sorted = false;
    }

    int size() {
      return n;
    }

    double averageTime() {
      if (timeN == 0) {
        throw new Error("RateSet.averageTime(): no points to average");
      }
      return timeSum / timeN;
    }

    /**
     * Sorts if needed, places the percentile at position p/100*n - 0.5, and interpolates linearly
     * between its two neighbours. Example: sorted [1, 2, 3, 4] gives 2.5 at p = 50 (position 1.5),
     * 1.14 at p = 16 (position 0.14) and 3.86 at p = 84 (position 2.86). An empty set returns 0.0.
     */
    double computePercentile(double percentage) {

      if (n == 0) return 0.0;

      if (! sorted) {
        Arrays.sort(rates, 0, n);
        sorted = true;
      }

      double i = percentage/100.0*n - 0.5;
      int i1 = (int)Math.floor(i);
      int i2 = i1 + 1;
      double f = i-i1;
      // Positions before the first or past the last entry clamp to it; for example n = 4 and p =
      // 10 give position -0.1, floor -1, so rates[0] is returned.
      if (i1 < 0) return rates[0];
      if (i2 > n-1) return rates[n-1];
      double r1 = rates[i1];
      double r2 = rates[i2];
      return r1*(1.0-f) + r2*f;
    }

    /**
     * Called before each single add and grows the array by 500 slots when it is full.
     */
    private void checkAllocation() {
      if (n >= allocation) {
        allocation += allocation_increment;
        double[] newRates = new double[allocation];
        System.arraycopy(rates, 0, newRates, 0, rates.length);
        rates = newRates;
      }

    }
  }

}
