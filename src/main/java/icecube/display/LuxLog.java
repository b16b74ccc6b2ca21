/*
 * Reads illumination runs from lux.log text files, and optionally spikes.out, into a set of
 * RunData sorted by start time. Only runs that overlap a desired time window are kept. Each run
 * holds its IllumData entries, and getIntervals flattens them into a time-ordered list of state
 * changes. The directory constructor walks folders and merges each lux.log through addLuxLogData.
 * Parse errors show a dialog, and that file's data is dropped instead of being thrown.
 */
package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JOptionPane;

public
class LuxLog implements Comparable {
   /**
    * Ordered by start time only; because a TreeSet uses compareTo for equality, a second run with
    * the same start time is dropped when added.
    */
   public
   class RunData implements Comparable {
      public
      double startTime;
      public
      double endTime;
      public
      String parentDirectory;
      public
      ArrayList illumList = new ArrayList();
      public
      int compareTo(Object o) {
	 RunData rd2 = (RunData) o;
	 Double t1 = new Double(startTime);
	 Double t2 = new Double(rd2.startTime);
	 return t1.compareTo(t2);
      }
   }

   /**
    * source is one of LASER, MONOCHROMATOR or DARK.
    */
   public
   class IllumData {
      public
      int source;
      public static final int LASER = 1;
      public static final int MONOCHROMATOR = 2;
      public static final int DARK = 3;
      public
      double startTime;
      public
      double endTime;
      public
      double wavelength;
      public
      double pulsefreq; // only used for laser light
      public
      int filter;
   }

   /**
    * Marks the time at which the light state becomes type, one of the LUX_ constants.
    */
   public
   class Interval {
      public
      double startTime;
      public
      int type;
      public
      Interval(double startTime, int type) {
	 this.startTime = startTime;
	 this.type = type;
      }
   }

   private SortedSet runList = new TreeSet();
   private File luxFile;  // Set to null after all file names are added to it.
   private double minDesiredTime;
   private double maxDesiredTime;

   public
   static final int LUX_OFF = 0;
   public
   static final int LUX_CHANGING = 1;
   public
   static final int LUX_STABLE = 2;

   /**
    * For each run this emits CHANGING at its start, then STABLE and CHANGING at each
    * illumination's start and end, then OFF at its end. A run from 100 to 200 with one
    * illumination from 110 to 150 gives (100,CHANGING), (110,STABLE), (150,CHANGING), (200,OFF).
    */
   public
   ArrayList getIntervals() {
      ArrayList result = new ArrayList();
      Iterator ri = runList.iterator();
      while (ri.hasNext()) {
	 RunData rd = (RunData) ri.next();
	 result.add(new Interval(rd.startTime,LUX_CHANGING));
	 Iterator ii = rd.illumList.iterator();
	 while (ii.hasNext()) {
	    IllumData id = (IllumData) ii.next();
	    result.add(new Interval(id.startTime,LUX_STABLE));
	    result.add(new Interval(id.endTime,LUX_CHANGING));
	 }
	 result.add(new Interval(rd.endTime,LUX_OFF));
      }
      return result;
   }
   public
   ArrayList getRunList() {
      // Returns a new list in start-time order, but the RunData objects in it are shared.
      return new ArrayList(runList);
   }
   
   public
   LuxLog(File luxFile) {
      // The widest double range accepts every run.
      this(luxFile,-Double.MAX_VALUE,Double.MAX_VALUE);
   }
   
   /** Scans lux.log and adds all entries within a given time interval. */
   public
   LuxLog(File luxFile, double minDesiredTime, double maxDesiredTime) {
      this.luxFile = luxFile;
      this.minDesiredTime = minDesiredTime;
      this.maxDesiredTime = maxDesiredTime;

      // A missing file leaves an empty log.
      if (!luxFile.exists()) return;
      
      String parentDirectory = luxFile.getParentFile().getAbsolutePath();
      
      BufferedReader luxBufReader = null;
      RunData rd = null;
      
      try {
	 luxBufReader = new BufferedReader(new FileReader(luxFile));
	 String lineBuf;
	 while ((lineBuf = luxBufReader.readLine()) != null) {
	    // Lines are split on runs of whitespace; a line that starts with whitespace gets an empty
	    // first token.
	    if (lineBuf.startsWith("#")) continue;
	    String [] lineTokens = lineBuf.split("\\s++");
	    // A two-token "time RUN" line starts a new run and closes any open one; addRunData then
	    // fills in the closed run's missing end.
	    if (lineTokens.length == 2 && lineTokens[1].equals("RUN")) {
	       if (rd != null) addRunData(rd);
	       rd = new RunData();
	       rd.parentDirectory = parentDirectory;
	       rd.startTime = Double.parseDouble(lineTokens[0]);
	    }
	    else if (lineTokens.length < 3) {
	       throw new IOException("Unexpected data format in lux.log: " +
				     lineBuf);
	    }
	    else if (lineTokens[1].equals("RUN") &&
		     lineTokens[2].equals("BEGIN")) {
	       if (rd != null) addRunData(rd);
	       rd = new RunData();
	       rd.parentDirectory = parentDirectory;
	       rd.startTime = Double.parseDouble(lineTokens[0]);
	    }
	    else if (rd == null) {
	       // Illumination lines outside a run are rejected.
	       throw new IOException("Unexpected line in lux.log," +
				     " not during a lux run: " +
				     lineBuf);
	    }
	    else if (lineTokens[1].equals("RUN") &&
		     lineTokens[2].equals("END")) {
	       rd.endTime = Double.parseDouble(lineTokens[0]);
	       addRunData(rd);
	       rd = null;
	    }
	    else {
	       // Token layout: start, end, source, then source-specific fields at fixed places. For a
	       // laser, the pulse frequency is token 4 and the filter is token 6. For MONO, token 5 is
	       // divided by 10 (4100 becomes 410.) and the filter is token 7. Too few tokens throw an
	       // index exception, which the catch below handles.
	       IllumData id = new IllumData();
	       id.startTime = Double.parseDouble(lineTokens[0]);
	       id.endTime = Double.parseDouble(lineTokens[1]);
	       if (lineTokens[2].equals("LASER")) {
		  id.wavelength = 410.;
		  id.source = IllumData.LASER;
		  id.pulsefreq = Double.parseDouble(lineTokens[4]);
		  id.filter = Integer.parseInt(lineTokens[6]);
	       }
	       else if (lineTokens[2].equals("MONO")) {
		  id.wavelength = Double.parseDouble(lineTokens[5]) / 10.;
		  id.source = IllumData.MONOCHROMATOR;
		  id.filter = Integer.parseInt(lineTokens[7]);
	       }
	       else if (lineTokens[2].equals("DARK")) {
		  id.wavelength = 0.;
		  id.source = IllumData.DARK;
		  id.filter = 1;
	       }
	       else if (lineTokens[2].equals("WARMUP")) {
		  // Ignore this
		  continue;
	       }
	       else {
		  throw new IOException("Unexpected data format in lux.log: " +
					lineBuf);
	       }

	       // Attached to the run currently open.
	       rd.illumList.add(id);
	    }
	 }
	 // A run still open at end of file is kept.
	 if (rd != null) addRunData(rd);
      } catch (Exception e) {
	 // Any exception, including a number format error, discards every run read from this file.
	 JOptionPane.showMessageDialog(null,
	    "Input error in lux log file.  " +
				       "Will proceed without it. " +
				       e.getMessage());
	 runList.clear();
      }
      
      
      try {
	 // Close failures are ignored, including the case where the reader was never opened.
	 luxBufReader.close();
      } catch (Exception e) {}
   }

   public
   LuxLog(File luxFile, File spikesFile) {
      // Reads lux.log fully first, then adds one run per qualifying spikes.out line.
      this(luxFile,-Double.MAX_VALUE,Double.MAX_VALUE);

      if (!spikesFile.exists()) return;
      
      String parentDirectory = spikesFile.getParentFile().getAbsolutePath();
      
      BufferedReader spikesBufReader = null;
      RunData rd = null;
      
      try {
	 spikesBufReader = new BufferedReader(new FileReader(spikesFile));
	 String lineBuf;
	 while ((lineBuf = spikesBufReader.readLine()) != null) {
	    String [] lineTokens = lineBuf.split("\\s++");
	    if (lineTokens.length < 3) {
	       throw new IOException("Unexpected data format in spikes.out: " +
				     lineBuf);
	    }
	    
	    // The third token is a count; lines with fewer than 2 DOMs give no run.
	    int nDOMs = Integer.parseInt(lineTokens[2]);
	    if (nDOMs < 2) continue;
	    
	    rd = new RunData();
	    rd.parentDirectory = parentDirectory;
	    // Each spike is padded by 10 units on both sides, so 500 to 510 becomes 490 to 520.
	    rd.startTime = Double.parseDouble(lineTokens[0]) - 10.;
	    rd.endTime = Double.parseDouble(lineTokens[1]) + 10.;
	    addRunData(rd);
	 }
      } catch (Exception e) {
	 // Unlike the lux.log case, runs added before the error are kept.
	 JOptionPane.showMessageDialog(null,
				       "Input error in spikes.out file.  " +
				       "Will proceed without it. " +
				       e.getMessage());
      }
      
      
      try {
	 spikesBufReader.close();
      } catch (Exception e) {}

      // Now check for possible overlaps between time ranges, and
      // get rid of them by merging overlapping intervals.
      
      ArrayList tempRunList = new ArrayList(runList);
      int i = 0;
      RunData rd1 = null;
      RunData rd2 = null;
      // The list is in start-time order, so only neighbours need checking. After a merge, i stays
      // put so the grown run is compared with the next one. For example, 490–520 and 515–530
      // become 490–530, with both illumination lists.
      while (i < tempRunList.size() - 1) {
	 rd1 = (RunData) tempRunList.get(i);
	 rd2 = (RunData) tempRunList.get(i+1);
	 if (rd1.endTime >= rd2.startTime) {
	    if (rd1.endTime < rd2.endTime) rd1.endTime = rd2.endTime;
	    rd1.illumList.addAll(rd2.illumList);
	    tempRunList.remove(i+1);
	 }
	 else {
	    i += 1;
	 }
      }
      
      // Rebuilds the sorted set from the merged list.
      runList = new TreeSet(tempRunList);
   }

   private
   void addRunData(RunData rd) {
      // a run without an end line ends with its last illumination
      if (rd.endTime == 0.) rd.endTime = rd.illumList.isEmpty() ? rd.startTime :
	 ((IllumData) rd.illumList.get(rd.illumList.size() - 1)).endTime;
      // Keeps runs that overlap the closed window [minDesiredTime, maxDesiredTime]; with a window
      // of 0 to 100, a run from 90 to 120 stays and one from 101 to 120 is dropped.
      if (rd.startTime > maxDesiredTime || rd.endTime < minDesiredTime) return;
      runList.add(rd);
   }

   public
   File getFile() {
      // Null for logs built from a directory or after merging with addLuxLogData.
      return luxFile;
   }

   public
   int compareTo(Object o) {
      LuxLog l2 = (LuxLog) o;
      Double t1 = new Double(0.);
      if (runList.size() > 0) t1 = new Double(((RunData)runList.first()).startTime);
      Double t2 = new Double(0.);
      if (l2.runList.size() > 0) t2 = new Double(((RunData)l2.runList.first()).startTime);
      return t1.compareTo(t2);
   }

   /**
    * Constructs a LuxLog containing all log entries in the given directory
    * (and subdirectories if the scanSubdirectories flag is true) between
    * minDesiredTime and maxDesiredTime (same units as in the file).
    */
   public
   LuxLog(File dir, boolean scanSubdirectories,
          double minDesiredTime, double maxDesiredTime) {
      // luxFile is never set here, so getFile returns null for directory-built logs.
      this.minDesiredTime = minDesiredTime;
      this.maxDesiredTime = maxDesiredTime;
      try {
         scanAllLuxLogFiles(dir,scanSubdirectories);
      }
      catch (Exception e) {
	 JOptionPane.showMessageDialog(null,
				       "IO error while scanning directory for lux.log files.\n" +
				       e.getMessage());
      }
   }

   public
   void addLuxLogData(LuxLog luxLog) {
      // Runs whose start time equals one already held are dropped by the set.
      runList.addAll(luxLog.runList);
      luxFile = null;
   }
   
   private
   void scanAllLuxLogFiles(File dir, boolean scanSubdirectories)
      throws IOException {
      // Only a file named exactly lux.log is read in each directory.
      File luxLogFile = new File(dir,"lux.log");
      try {
	 if (luxLogFile.exists()) addLuxLogData(new LuxLog(luxLogFile,minDesiredTime,maxDesiredTime));
      }
      catch (Exception e) {
	 JOptionPane.showMessageDialog(null,
		 "Error while processing file:\n" +
		 luxLogFile.getAbsolutePath() + "\n" + 
				       e.getMessage());
      }
      if (!scanSubdirectories) return;
      // listFiles returns null when the path is not a readable directory, hence the check below.
      File [] subdirs = dir.listFiles(new FilenameFilter() {
            public
            boolean accept(File d, String name) {
               File f = new File(d,name);
               return f.isDirectory();
            }
         });
      if (subdirs != null) {
         for (int i=0; i<subdirs.length; i++) {
            // Recurses with true, so the whole tree under dir is searched depth first.
            scanAllLuxLogFiles(subdirs[i],true);
         }
      }
   }
}
