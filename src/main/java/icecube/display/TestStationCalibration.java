/*
 * Looks up calibration values for reference PMTs. It interpolates sensitivity over wavelength,
 * returns a fixed calibration sensitivity and a typical ratio per MBID, and resolves a
 * date-dependent calibration ratio. readFiles must run first: it loads three tab- or
 * pipe-delimited text files into static date-keyed TreeMaps that chain MBID to cable connection,
 * cable connection to station name, and station name to calibration ratio. getRelativeRate walks
 * this chain through getStationName, then picks the calibration date nearest the query date. Both
 * lookups store their results per MBID and date in static caches, which readFiles replaces.
 */
package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds only static data and static methods, so callers use it without creating an instance.
 */
public class TestStationCalibration {
    // Reference PMTs
    static long  [] refPMTMBID       = { 106363038584106L, 
                                         128633918118309L,
                                         270769515586265L,
                                         30858276583282L
                                       };
    /**
     * Parallel to refPMTMBID: entry i describes the same reference PMT as refPMTMBID[i]. None of
     * the methods here read this array.
     */
    static String[] refPMTNickname   = {"WisDOM",
                                        "KingDOM",
                                        "FiefDOM",
                                        "ConDOM"};
    /**
     * Also parallel to refPMTMBID by index. None of the methods here read it.
     */
    static String[] refPMTDomID      = {"DFLREF02",
                                        "TSLREF02",
                                        "DSYREF02",
                                        "DFLREF06"};
    /**
     * getTypicalRatio returns entry i when the MBID matches refPMTMBID[i], so the order must stay
     * aligned with that array.
     */
    static double[] typicalCalibRatio= { 0.080,
                                         0.016,
                                         0.000,
                                         0.030};
    // Reference PMT sensitivity versus wavelength (nm)
    static double[] lambda =  { 292.0,
                                294.0,
                                300.0,
                                304.0, 
                                306.0,
                                309.0,
                                316.0,
                                324.0,
                                334.0,
                                349.0,
                                364.0,
                                379.0, 
                                401.0,
                                436.0,
                                470.0,
                                491.0,
                                510.0
                      };
    /**
     * Each value pairs with lambda at the same index, so both arrays must keep the same length.
     * lambda must also stay strictly increasing, or the interval search in getRefPMTSensitivity
     * will never find the right bracket.
     */
    static double[] refPMTSens = { 0.7355,
                                   0.9382,
                                   1.1732, 
                                   1.2704,
                                   1.3150,
                                   1.3921,
                                   1.4853,
                                   1.5986,
                                   1.6958,
                                   1.7890,
                                   1.8621,
                                   1.9107,
                                   1.9593,
                                   1.9917,
                                   1.9716,
                                   1.9348, 
                                   1.8823
                                };
    /**
     * Linearly interpolates refPMTSens between the two lambda points that bracket nm. refMBID is
     * not used, so every reference PMT gets the same curve. Example: nm=302 falls in [300,304), so
     * index=2 and frac=0.5, giving 0.5*1.1732+0.5*1.2704=1.2218. Any nm below 292, or at or above
     * 510, returns 0.0, because each interval excludes its upper end.
     */
    public static double getRefPMTSensitivity(Long refMBID,  // ref PMT MBID
                                           double nm      // wavelength (nm)
                                          ) {
      
      int index = -1;
      // Stopping one short of the array length keeps lambda[i+1] and refPMTSens[i+1] in range.
      // This relies on lambda being at least as long as refPMTSens.
      for (int i = 0; i < refPMTSens.length-1; i++) {
        if (nm >= lambda[i] && nm < lambda[i+1]) {
          index = i;
          break;
        }
      }
      if (index < 0) {
        return 0.0;
      } else {
        double frac = (nm-lambda[index] )/(lambda[index+1]-lambda[index]);
        return (1.-frac)*refPMTSens[index]+frac*refPMTSens[index+1];
      }
    }
    
    /**
     * Both arguments are ignored, so the result is the same for every MBID and date.
     */
    public static double getCalibSensitivity(Long refMBID,  // ref PMT MBID
                                             Date date
                                            ) {
        // Fixed calibration sensitivity
        return 5.067086639999999;
    }

    /**
     * Returns the typical ratio by a linear search over refPMTMBID. The date is ignored, and an
     * MBID not in the table yields 0.0. refMBID is unboxed for the == comparison, so a null
     * argument throws NullPointerException.
     */
    public static double getTypicalRatio(Long refMBID,  // ref PMT MBID
                                            Date date
                                           ) {
      for (int i = 0; i < refPMTMBID.length; i++) {
        if (refPMTMBID[i] == refMBID) {
          return typicalCalibRatio[i];
        }          
      }
      return 0.0;
    }

    /**
     * Returns the calibration ratio of the station that holds this MBID at the given date, from
     * the calibration entry nearest that date. Results are cached per MBID and per exact Date
     * value, meaning the same millisecond. A 0.0 result for an unknown station or an empty
     * calibration set is returned before the cache is written, so those cases are recomputed on
     * every call.
     */
    public static double getRelativeRate(Long refMBID,  // ref PMT MBID
                                            Date date
                                           ) {
      // Retrieve the station name for the MBID at the specified date
      // Retrieve the list of events passing the through date/calib ratio values
      // Search the list and get the correct ratio.
      HashMap savedSet = (HashMap) savedSets.get(refMBID);
      // On the first call for an MBID this creates an empty cache and falls through to a full
      // lookup. Later calls try the cache first.
      if (savedSet == null) {
        savedSet = new HashMap();
        savedSets.put(refMBID, savedSet);
      } else {
        Double ratio = (Double) savedSet.get(date);
        if (ratio != null) {
          return ratio.doubleValue();
        }
      }
     
      // getStationName returns an empty string when the chain cannot be resolved. The lookup below
      // then finds no calibration set for that name and returns 0.0, unless the file itself used
      // an empty station name.
      String stationName = getStationName(refMBID,date);
      SortedMap calibrationSet = (SortedMap) calibrationSets.get(stationName);
      if (calibrationSet == null) {
        return 0.0;
      }
    
      // Search for date before the input date
      SortedMap olderCalibrationSet = calibrationSet.headMap(date);
      Date calibrationDateA = null;
      if (!olderCalibrationSet.isEmpty()) {
        calibrationDateA = (Date) olderCalibrationSet.lastKey();
      }

      // Search for date on or after the input date
      SortedMap newerCalibrationSet = calibrationSet.tailMap(date);
      Date calibrationDateB = null;
      if (!newerCalibrationSet.isEmpty()) {
        calibrationDateB = (Date) newerCalibrationSet.firstKey();
      }

      // Get closest calibration date to date given as argument
      Date calibrationDate = null;
      if (calibrationDateA == null && calibrationDateB == null) {
        return 0.0; // No calibrations for particular ref PMT
      } else if (calibrationDateA == null) {
        calibrationDate = calibrationDateB;  // return calibration after event date
      } else if (calibrationDateB == null) {
        calibrationDate = calibrationDateA;  // return calibration before event date
      } else {
          // Both differences are non-negative by construction. A tie favours the later
          // calibration. Example: for a query on the 10th with calibrations on the 5th and the
          // 15th, dtA equals dtB, so the entry from the 15th is used.
          long dtA = date.getTime()-calibrationDateA.getTime();
          long dtB = calibrationDateB.getTime()-date.getTime();
          calibrationDate = (dtA < dtB) ? calibrationDateA : calibrationDateB;  
      }

      // Get ratio for this calibration date
      Double ratio = (Double) calibrationSet.get(calibrationDate);
      // The ratio cannot be null here: calibrationDate is a key of calibrationSet, and the reader
      // only ever stores values produced by Double.valueOf.
      savedSet.put(date,ratio);

      return ratio.doubleValue(); 
    }


    /**
     * Resolves a station name in two hops. First it finds the cable connection last recorded for
     * this MBID strictly before the date, then the station last recorded on that connection
     * strictly before the date. A record dated exactly on the query date therefore does not yet
     * apply. Any missing link returns an empty string, which is not cached. Only a resolved name
     * is cached, keyed by MBID and exact Date.
     */
    public static String getStationName(Long mbid, Date date) {
        HashMap savedNameSet = (HashMap) savedNameSets.get(mbid);
        if (savedNameSet == null) {
          savedNameSet = new HashMap();
          savedNameSets.put(mbid, savedNameSet);
        } else {
          String stationName = (String) savedNameSet.get(date);
          if (stationName != null) {
            return stationName;
          }
        }

        SortedMap cableSet = (SortedMap) cableSets.get(mbid);
        if (cableSet == null) {
          return "";
        }

        // Search for date before the input date
        SortedMap olderCableSet = cableSet.headMap(date);
        Date connectionDate = null;
        if (!olderCableSet.isEmpty()) {
          connectionDate = (Date) olderCableSet.lastKey();
        }
        if (connectionDate == null) {
          return "";
        }

        // Search the cable's station list for date before input date
        String cableConnection = (String) olderCableSet.get(connectionDate);
        SortedMap stationSet = (SortedMap) stationSets.get(cableConnection);
        if (stationSet == null) {
          return "";
        }

        // The station assignment is also taken as the latest one strictly before the query date.
        // It is searched independently of when the MBID's cable was connected.
        SortedMap olderStationSet = stationSet.headMap(date);
        connectionDate = null;
        if (!olderStationSet.isEmpty()) {
          connectionDate = (Date) olderStationSet.lastKey();
        }
        if (connectionDate == null) {
            return "";
        }

        String stationName = (String) olderStationSet.get(connectionDate);
        savedNameSet.put(date,stationName);

        return stationName;
    }

    /**
     * Keyed by station name. Each value is a TreeMap from calibration Date to a Double ratio,
     * filled by readStationCalibrationData.
     */
    private static HashMap calibrationSets = new HashMap();
    /**
     * Keyed by cable connection string. Each value is a TreeMap from Date to the station name,
     * filled by readStationCableConnections.
     */
    private static HashMap stationSets     = new HashMap();
    /**
     * Keyed by the MBID as a Long parsed from hex. Each value is a TreeMap from Date to the cable
     * connection string, filled by readMBIDCableConnections.
     */
    private static HashMap cableSets       = new HashMap();
    
    // Cached ratios and station names per MBID and date
    private static HashMap savedSets       = new HashMap();  
    /**
     * Keyed by MBID. Each value is a HashMap from query Date to the resolved station name, used by
     * getStationName.
     */
    private static HashMap savedNameSets   = new HashMap();  
    
    /**
     * Rebuilds every data map and discards both caches, so results cached from earlier data cannot
     * leak into later lookups. Each file is searched in three places, in order: next to this
     * class's package, at the classpath root, then in the working directory. Every copy found is
     * read into the same maps, so a later copy adds entries and overwrites any entry with the same
     * key and date. A location with no file is skipped silently. A read or format error is
     * rethrown with the location named and only the cause's message kept.
     */
    public static void readFiles() throws IOException {        
      calibrationSets = new HashMap();
      stationSets     = new HashMap();
      cableSets       = new HashMap();
    
      savedSets       = new HashMap();
      savedNameSets   = new HashMap();   

        // Read station_calibration.txt file, if possible
      try { 
        // A name without a leading slash is resolved relative to this class's package directory.
        InputStream iStream = TestStationCalibration.class.getResourceAsStream("station_calibration.txt");

        if (iStream != null) {
            BufferedReader fBufReader = 
                  new BufferedReader(new InputStreamReader(iStream));
            // The finally block closes the reader even when parsing throws, before the outer catch
            // rewraps the error.
            try { readStationCalibrationData(fBufReader); } finally { fBufReader.close(); }
        }
        
      } catch (IOException err) {
        throw new IOException("Error reading station_calibration.txt from package.\n"+err.getMessage());
      }
        
      try { 
        // The leading slash resolves the name from the root of the classpath instead of the
        // package.
        InputStream iStream = TestStationCalibration.class.getResourceAsStream("/station_calibration.txt");

        if (iStream != null) {
            BufferedReader fBufReader = 
                  new BufferedReader(new InputStreamReader(iStream));
            try { readStationCalibrationData(fBufReader); } finally { fBufReader.close(); }
        }

      } catch (IOException err) {
        throw new IOException("Error reading station_calibration.txt from CLASSPATH.\n"+err.getMessage());
      }

      try { 
        // A plain relative path, resolved against the process's working directory.
        File iStream = new File("station_calibration.txt");
        if (iStream.exists()) {
          BufferedReader fBufReader = 
                  new BufferedReader(new FileReader(iStream));              
            try { readStationCalibrationData(fBufReader); } finally { fBufReader.close(); }
        }
        
      } catch (IOException err) {
        throw new IOException("Error reading station_calibration.txt from current directory.\n"+err.getMessage());
      }
                                
      // Read station_cables.txt files, if possible
      try { 
        // Loading the files in this order has no effect on results, since all cross-map lookups
        // happen lazily at query time.
        InputStream iStream = TestStationCalibration.class.getResourceAsStream("station_cables.txt");

        if (iStream != null) {
            BufferedReader fBufReader = 
                  new BufferedReader(new InputStreamReader(iStream));
            try { readStationCableConnections(fBufReader); } finally { fBufReader.close(); }
        }
        
      } catch (IOException err) {
        throw new IOException("Error reading station_cables.txt from package.\n"+err.getMessage());
      }
        
      try { 
        InputStream iStream = TestStationCalibration.class.getResourceAsStream("/station_cables.txt");

        if (iStream != null) {
            BufferedReader fBufReader = 
                  new BufferedReader(new InputStreamReader(iStream));
            try { readStationCableConnections(fBufReader); } finally { fBufReader.close(); }
        }

      } catch (IOException err) {
        throw new IOException("Error reading station_cables.txt from CLASSPATH.\n"+err.getMessage());
      }

      try { 
        File iStream = new File("station_cables.txt");
        if (iStream.exists()) {
          BufferedReader fBufReader = 
                  new BufferedReader(new FileReader(iStream));              
            try { readStationCableConnections(fBufReader); } finally { fBufReader.close(); }
        }
        
      } catch (IOException err) {
        throw new IOException("Error reading station_cables.txt from current directory.\n"+err.getMessage());
      }

      // Read mbid_cables.txt file, if possible
      try {
        InputStream iStream = TestStationCalibration.class.getResourceAsStream("mbid_cables.txt");

        if (iStream != null) {
            BufferedReader fBufReader = 
                  new BufferedReader(new InputStreamReader(iStream));
            try { readMBIDCableConnections(fBufReader); } finally { fBufReader.close(); }
        }
        
      } catch (IOException err) {
        throw new IOException("Error reading mbid_cables.txt from package.\n"+err.getMessage());
      }
        
      try { 
        InputStream iStream = TestStationCalibration.class.getResourceAsStream("/mbid_cables.txt");

        if (iStream != null) {
            BufferedReader fBufReader = 
                  new BufferedReader(new InputStreamReader(iStream));
            try { readMBIDCableConnections(fBufReader); } finally { fBufReader.close(); }
        }

      } catch (IOException err) {
        throw new IOException("Error reading mbid_cables.txt from CLASSPATH.\n"+err.getMessage());
      }

      try { 
        File iStream = new File("mbid_cables.txt");
        if (iStream.exists()) {
          BufferedReader fBufReader = 
                  new BufferedReader(new FileReader(iStream));              
            try { readMBIDCableConnections(fBufReader); } finally { fBufReader.close(); }
        }
        
      } catch (IOException err) {
        throw new IOException("Error reading mbid_cables.txt from current directory.\n"+err.getMessage());
      }
        
    }
    
    
    /**
     * The header row names the columns. Column order is free and extra columns are ignored. Names
     * are matched case-insensitively after trimming. If a name repeats, its last position wins.
     * Fields are split on a tab or a '|' character.
     */
    private static void readStationCalibrationData(BufferedReader fBufReader) throws IOException   {               
      // Read first line of data file
      String lineBuf = fBufReader.readLine();
      if (lineBuf == null) {
        throw new IOException("station_calibration.txt file is empty");
      }
    
    // Get column indexes
      String[] lineTokens = lineBuf.split("[\\t|]");

      int stationNameIndex = -1;
      int dateIndex        = -1;
      int ratioIndex       = -1;
      int i;
      for (i = 0; i < lineTokens.length; i++) {
        if (lineTokens[i].trim().equalsIgnoreCase("date")) {
          dateIndex = i;
        } else if (lineTokens[i].trim().equalsIgnoreCase("station_name")) {
          stationNameIndex = i;
        } else if (lineTokens[i].trim().equalsIgnoreCase("ratio")) {
          ratioIndex  = i;
        }
      }                 
      // lastIndex is the rightmost required column, so each data row must split into more than
      // lastIndex tokens. For example, the header "date|station_name|ratio" gives lastIndex=2, so
      // every row needs at least three fields.
      int lastIndex = stationNameIndex;
      if (dateIndex  > lastIndex) lastIndex  = dateIndex;
      if (ratioIndex > lastIndex) lastIndex = ratioIndex;

      if (dateIndex  < 0 || 
          stationNameIndex  < 0 ||
          ratioIndex < 0) {
        throw new IOException("station_calibration.txt file does not have all required columns");
      } 
    
      // Read the calibration file line by line, parse fields, and add to calibration sets
      DateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd");
      while ((lineBuf = fBufReader.readLine()) != null) {
        // Parse text into individual fields
        lineTokens = lineBuf.split("[\\t|]");
        // String.split drops trailing empty strings, so a row whose last required field is empty
        // also fails this check.
        if (lineTokens.length <= lastIndex) {
          throw new IOException("station_calibration.txt entry is missing column(s)");
        }            
        // Get station_name
        String stationName = lineTokens[stationNameIndex];

        // Get calibration date
        Date   date  = null;
        Double ratio = null;
        try {
          date = dateFormatter.parse(lineTokens[dateIndex]);
        } catch (ParseException err) {
          throw new IOException("station_calibration.txt date format is bad:"+lineTokens[dateIndex]);
        }
        
        // Get calibration ratio
        try {
          // Double.valueOf ignores surrounding whitespace, but the station name and date fields
          // are used exactly as split.
          ratio = Double.valueOf(lineTokens[ratioIndex]);
        } catch (NumberFormatException err) {
          throw new IOException("station_calibration.txt ratio format is bad:"+lineTokens[ratioIndex]);
        }
        
        TreeMap calibrationSet = (TreeMap) calibrationSets.get(stationName);
        if (calibrationSet == null) {
          calibrationSet = new TreeMap();
          calibrationSets.put(stationName,calibrationSet);
        }
        // A repeated station and date pair overwrites the earlier ratio, including one read from
        // an earlier file location.
        calibrationSet.put(date,ratio);
      }

    }

    /**
     * Reads station_cables.txt into stationSets. Each row records which station a cable connection
     * served from its date onward. The header rules and row checks match the calibration reader.
     */
    private static void readStationCableConnections(BufferedReader fBufReader) throws IOException   {               
      // Read first line of data file
      String lineBuf = fBufReader.readLine();
      if (lineBuf == null) {
        throw new IOException("station_cables.txt file is empty");
      }
    
      // Get column indexes
      String[] lineTokens = lineBuf.split("[\\t|]");

      int stationNameIndex = -1;
      int dateIndex        = -1;
      int connectionIndex  = -1;
      int i;
      for (i = 0; i < lineTokens.length; i++) {
       if (lineTokens[i].trim().equalsIgnoreCase("date")) {
          dateIndex = i;
        } else if (lineTokens[i].trim().equalsIgnoreCase("station_name")) {
          stationNameIndex = i;
        } else if (lineTokens[i].trim().equalsIgnoreCase("cable_connection")) {
          connectionIndex  = i;
        }
      }                 
      int lastIndex = stationNameIndex;
      if (dateIndex  > lastIndex) lastIndex  = dateIndex;
      if (connectionIndex > lastIndex) lastIndex = connectionIndex;

      if (dateIndex  < 0 || 
              stationNameIndex  < 0 ||
              connectionIndex < 0) {
          // Unlike the other readers, this error message includes the offending header line.
          throw new IOException("station_cables.txt file does not have all required columns:\n"+lineBuf);
      } 
    
      // Read the station cables file line by line, parse fields, and add to station sets
      DateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd");
      while ((lineBuf = fBufReader.readLine()) != null) {
          // Parse text into individual fields
          lineTokens = lineBuf.split("[\\t|]");
          if (lineTokens.length <= lastIndex) {
            throw new IOException("station_cables.txt entry is missing column(s)");
          }            
          // Get station_name
          String stationName = lineTokens[stationNameIndex];

          // Get cable connection date
          Date date = null;
          try {
            date = dateFormatter.parse(lineTokens[dateIndex]);
          } catch (ParseException err) {
            throw new IOException("station_cables.txt date format is bad:"+lineTokens[dateIndex]);
          }
        
          // Get cable connection
          String connection = lineTokens[connectionIndex];
          TreeMap stationSet = (TreeMap) stationSets.get(connection);
          if (stationSet == null) {
            stationSet = new TreeMap();
            stationSets.put(connection,stationSet);
          }
          // A repeated connection and date pair keeps the station name from the last row read.
          stationSet.put(date,stationName);
      }

    }
    
    /**
     * Reads mbid_cables.txt into cableSets. Each row records which cable connection an MBID used
     * from its date onward. The header rules and row checks match the other two readers.
     */
    private static void readMBIDCableConnections(BufferedReader fBufReader) throws IOException   {               
      // Read first line of data file
      String lineBuf = fBufReader.readLine();
      if (lineBuf == null) {
          throw new IOException("mbid_cables.txt file is empty");
      }
    
    // Get column indexes
      String[] lineTokens = lineBuf.split("[\\t|]");

      int mbidIndex       = -1;
      int dateIndex       = -1;
      int connectionIndex = -1;
      int i;
      for (i = 0; i < lineTokens.length; i++) {
        if (lineTokens[i].trim().equalsIgnoreCase("date")) {
          dateIndex = i;
        } else if (lineTokens[i].trim().equalsIgnoreCase("mbid")) {
          mbidIndex = i;
        } else if (lineTokens[i].trim().equalsIgnoreCase("cable_connection")) {
          connectionIndex  = i;
        }
      }                 
      int lastIndex = mbidIndex;
      if (dateIndex  > lastIndex) lastIndex  = dateIndex;
      if (connectionIndex > lastIndex) lastIndex = connectionIndex;

      if (dateIndex  < 0 || 
              mbidIndex  < 0 ||
              connectionIndex < 0) {
          throw new IOException("mbid_cables.txt file does not have all required columns");
      } 
    
      // Read the MBID cables file line by line, parse fields, and add to cable sets
      DateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd");
      while ((lineBuf = fBufReader.readLine()) != null) {
          // Parse text into individual fields
          lineTokens = lineBuf.split("[\\t|]");
          if (lineTokens.length <= lastIndex) {
            throw new IOException("mbid_cables.txt entry is missing column(s)");
          }            
          // Get mbid
          Long mbid = null;
          try {
             // The MBID column is parsed as hexadecimal; for example "1a" becomes 26. Callers must
             // therefore pass the numeric value of the hex MBID as a Long, or the key will not
             // match.
             mbid = new Long(Long.parseLong(lineTokens[mbidIndex],16));
          } catch (NumberFormatException err) {
            throw new IOException("mbid_cables.txt contains bad mbid: "+lineTokens[mbidIndex]);            
          }
        
          // Get cable connection date
          Date date = null;
          try {
            date = dateFormatter.parse(lineTokens[dateIndex]);
          } catch (ParseException err) {
            throw new IOException("mbid_cables.txt date format is bad: "+lineTokens[dateIndex]);
          }
        
          // Get cable connection
          String connection = lineTokens[connectionIndex];
          TreeMap cableSet = (TreeMap) cableSets.get(mbid);
          if (cableSet == null) {
            cableSet = new TreeMap();
            cableSets.put(mbid,cableSet);
          }
          // A repeated MBID and date pair keeps the connection from the last row read.
          cableSet.put(date,connection);
      }

    }
    }
