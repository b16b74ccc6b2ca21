/*
 * Collects .moni monitoring files from a directory, optionally its whole subtree, and opens a
 * MultimonReader for each file whose time span overlaps the desired window. Readers are stored per
 * mainboard ID, parsed as hex from the file name, and then per parent directory. The constructor
 * runs the first scan. Later update calls rescan only in real-time mode and look only at files not
 * seen before or modified since the last scan. Each scan widens the available time range within
 * the desired window and registers DOM IDs and nicknames taken from file names with DOMNames.
 */
package icecube.display;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

class MoniFileSearch {
    /**
     * These start inverted so the first accepted file sets both bounds.
     */
    public double minTimeAvailable = Double.MAX_VALUE;
    public double maxTimeAvailable = -Double.MAX_VALUE;
    /**
     * Maps a Long mainboard ID to a HashMap from parent directory absolute path to the
     * MultimonReader opened there.
     */
    public HashMap readerMaps = new HashMap();
    private File dir;
    private boolean scanSubdirectories;
    private boolean realTimeData;
    private double minDesiredTime;
    private double maxDesiredTime;
    private JFrame frame;
    private DOMNames domNames;

    /**
     * Absolute paths of every .moni file listed so far; together with lastUpdateTime it decides
     * which files a scan reprocesses.
     */
    private Set fileNames = new HashSet();
    private ArrayList newFiles = null;
    private long lastUpdateTime = 0L;

    public MoniFileSearch(File dir, boolean scanSubdirectories,
				    boolean realTimeData,
                                    double minDesiredTime,
                                    double maxDesiredTime, JFrame frame,
				    DOMNames domNames) {
        this.dir = dir;
        this.scanSubdirectories = scanSubdirectories;
        this.realTimeData = realTimeData;
        this.minDesiredTime = minDesiredTime;
        this.maxDesiredTime = maxDesiredTime;
        this.frame = frame;
        this.domNames = domNames;
        update();
    }

    /**
     * Readers opened after this call get the flag when update creates them.
     */
    public void setRealTimeData(boolean realTimeData) {
	this.realTimeData = realTimeData;
	/* propagate the setting to all the readers */
	Collection allReaderMaps = readerMaps.values();
	Iterator i = allReaderMaps.iterator();
	while (i.hasNext()) {
	    HashMap readerMap = (HashMap)i.next();
	    Collection allReaders = readerMap.values();
	    Iterator i2 = allReaders.iterator();
	    while (i2.hasNext()) {
		MultimonReader reader = (MultimonReader)i2.next();
		reader.realTimeData = realTimeData;
	    }
	}
    }

    private boolean firstCall = true;
    public void update() {
	// The first call always scans; after that update does nothing unless real-time data is on.
	if (!firstCall && !realTimeData) return;
	firstCall = false;
        // Taken before the scan, so a file modified while the scan runs still passes the
        // lastModified check next time.
        long updateTime = Calendar.getInstance().getTimeInMillis();
        newFiles = new ArrayList();
        try { listAllMoniFiles(dir, scanSubdirectories); }
        catch (Exception e) {
            // Files listed before the error are still processed below.
            JOptionPane.showMessageDialog(
                frame, "IO error while scanning directory for *.moni files.\n"+
                            e.getMessage());
        }
	HashMap domIDMap = new HashMap();
	HashMap nicknameMap = new HashMap();
	Set nameKeys = new HashSet();
        for (int i=0; i<newFiles.size(); i++) {
            File f = (File)newFiles.get(i);
            String fileName = f.getName();
            // Drops the five-character ".moni" suffix and splits on dashes into mainboard ID, DOM
            // ID and nickname; "0a1b-x-y.moni" gives mainboard ID 0x0a1b, which is 2587.
            String fileRoot = fileName.substring(0, fileName.length()-5);
            String tokens[] = fileRoot.split("-");
            String mbid = tokens[0].toLowerCase();
            Long mbidLong = null;
            try { mbidLong = new Long(Long.parseLong(mbid, 16)); }
            catch (NumberFormatException e) {
                continue;
            }
            HashMap readers = (HashMap)readerMaps.get(mbidLong);
            if (readers == null) {
                readers = new HashMap();
            }
            String parent = f.getParentFile().getAbsolutePath();
            // A directory that already has a reader for this mainboard is skipped, so a second
            // file there, or a modified file listed again, is not reopened.
            if (readers.get(parent) != null) continue;
            try {
                MultimonReader mr = new MultimonReader(f);
                Double tFirst = mr.getFirstTime();
                // Files with no times, or lying wholly outside the desired window, get no reader.
                if (tFirst == null) continue;
                if (tFirst > maxDesiredTime) continue;
                Double tLast = mr.getLastTime();
                if (tLast == null) continue;
                if (tLast < minDesiredTime) continue;
                readers.put(parent, mr);
                readerMaps.put(mbidLong, readers);
		mr.realTimeData = realTimeData;
                // Once the bound reaches the desired edge it stays there; with a window of 100 to
                // 200, starts of 150 and then 90 move it to 150 and then to 100.
                if (minTimeAvailable > minDesiredTime) {
                    if (tFirst <= minDesiredTime)
                        minTimeAvailable = minDesiredTime;
                    else if (tFirst < minTimeAvailable)
                        minTimeAvailable = tFirst;
                }
                if (maxTimeAvailable < maxDesiredTime) {
                    if (tLast >= maxDesiredTime)
                        maxTimeAvailable = maxDesiredTime;
                    else if (tLast > maxTimeAvailable)
                        maxTimeAvailable = tLast;
                }
		// Within one scan the first file that names a DOM ID or nickname for a mainboard wins.
		nameKeys.add(mbid);
		if (tokens.length >= 2) {
		    if (domIDMap.get(mbid) == null) domIDMap.put(mbid, tokens[1]);
		}
		if (tokens.length >= 3) {
		    if (nicknameMap.get(mbid) == null) nicknameMap.put(mbid, tokens[2]);
		}
            }
            catch (Exception e) {
                // A failing file is reported and the loop goes on with the next one.
                JOptionPane.showMessageDialog(
                    frame, "File read error: "+f.getAbsolutePath()+"\n"+
                    e.getMessage());
            }
        }
        lastUpdateTime = updateTime;
	/* register the DOM IDs and nicknames taken from the file names */
	if (domNames != null) {
	    Iterator i = nameKeys.iterator();
	    while (i.hasNext()) {
		String mbid = (String)i.next();
		domNames.add(mbid, (String)domIDMap.get(mbid),
			    (String)nicknameMap.get(mbid), null, null);
	    }
	}
    }

    /**
     * Only mainboards with at least one accepted file appear.
     */
    public Long[] getMBIDList() {
        return (Long[])readerMaps.keySet().toArray(new Long[0]);
    }

    private void listAllMoniFiles(File dir, boolean scanSubdirectories)
            throws IOException {
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] moniFiles = dir.listFiles(
            new FilenameFilter() {
                public boolean accept(File d, String name) {
                    return name.endsWith(".moni");
                }
            });
        if (moniFiles != null) {
            for (int i=0; i<moniFiles.length; i++) {
                File f = moniFiles[i];
                // Known files are queued again only if modified at or after the last scan; unknown
                // ones are recorded and always queued.
                if (fileNames.contains(f.getAbsolutePath())) {
                    if (f.lastModified() >= lastUpdateTime)
                        newFiles.add(f);
                }
                else {
                    fileNames.add(f.getAbsolutePath());
                    newFiles.add(f);
                }
            }
        }
        if (!scanSubdirectories) return;
        File[] subdirs = dir.listFiles(
            new FilenameFilter() {
                public boolean accept(File d, String name) {
                    File f = new File(d, name);
                    return f.isDirectory();
                }
            });
        if (subdirs == null) return;
        for (int i=0; i<subdirs.length; i++)
            listAllMoniFiles(subdirs[i], true);
    }
}
