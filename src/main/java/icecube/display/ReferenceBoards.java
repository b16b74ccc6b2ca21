package icecube.display;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Known reference boards of the test labs: the sync board and, where
 * present, the reference PMT board of each lab.
 */
public class ReferenceBoards {

    /**
     * Maps each reference board MBID, sync or reference PMT, to its Lab, so a lookup works from
     * either board of a lab. Only the static blocks below write to it.
     */
    private static Map LabMap = new HashMap();
    static {
        // Each lab block fills one Lab and stores it under both of its board MBIDs. Keys are boxed
        // Long, and lookups below also use Long, so a key of another numeric type would never
        // match.
        Lab ranDomLab = new Lab();
        ranDomLab.syncMBID = 154788303859051L;
        ranDomLab.syncNickname = "RanDOM";
        ranDomLab.syncDomID = "DFLREF01";
        ranDomLab.refPMTMBID = 106363038584106L;
        ranDomLab.refPMTNickname = "WisDOM";
        ranDomLab.refPMTDomID = "DFLREF02";
        ranDomLab.laserSyncTimeOffset = 1720;
        ranDomLab.ledSyncTimeOffset = 1230;
        ranDomLab.fastLEDSyncTimeOffset = 0;
        ranDomLab.refPMTTimeOffset = 150;
        ranDomLab.refPMTTailFrac15ns = 0.0075;
        ranDomLab.laserAfterglowFrac15ns = 0.030;
        LabMap.put(new Long(ranDomLab.syncMBID), ranDomLab);
        LabMap.put(new Long(ranDomLab.refPMTMBID), ranDomLab);
    }

    static {
        Lab selDomLab = new Lab();
        selDomLab.syncMBID = 84359314000226L;
        selDomLab.syncNickname = "SelDOM";
        selDomLab.syncDomID = "TSLREF01";
        selDomLab.refPMTMBID = 128633918118309L;
        selDomLab.refPMTNickname = "KingDOM";
        selDomLab.refPMTDomID = "TSLREF02";
        selDomLab.laserSyncTimeOffset = 3765;
        selDomLab.ledSyncTimeOffset = 1450;
        selDomLab.fastLEDSyncTimeOffset = 0;
        selDomLab.refPMTTimeOffset = 65;
        selDomLab.refPMTTailFrac15ns = 0.0040;
        selDomLab.laserAfterglowFrac15ns = 0.037;
        LabMap.put(new Long(selDomLab.syncMBID), selDomLab);
        LabMap.put(new Long(selDomLab.refPMTMBID), selDomLab);
    }

    static {
        Lab ungDomLab = new Lab();
        ungDomLab.syncMBID = 1879284104961L;
        ungDomLab.syncNickname = "UngDOM";
        ungDomLab.syncDomID = "TSLSYN01";
        // This reference PMT MBID is the same as in SelDOM's lab. Static blocks run in textual
        // order, so the put below replaces SelDOM's entry for this key, and lookups by it return
        // this lab. The offsets and fractions are equal in both blocks, so the getters give the
        // same numbers either way.
        ungDomLab.refPMTMBID = 128633918118309L;
        ungDomLab.refPMTNickname = "KingDOM";
        ungDomLab.refPMTDomID = "TSLREF02";
        ungDomLab.laserSyncTimeOffset = 3765;
        ungDomLab.ledSyncTimeOffset = 1450;
        ungDomLab.fastLEDSyncTimeOffset = 0;
        ungDomLab.refPMTTimeOffset = 65;
        ungDomLab.refPMTTailFrac15ns = 0.0040;
        ungDomLab.laserAfterglowFrac15ns = 0.037;
        LabMap.put(new Long(ungDomLab.syncMBID), ungDomLab);
        LabMap.put(new Long(ungDomLab.refPMTMBID), ungDomLab);
    }

    static {
        Lab boreDomLab = new Lab();
        boreDomLab.syncMBID = 172644618205432L;
        boreDomLab.syncNickname = "BoreDOM";
        boreDomLab.syncDomID = "DSYREF01";
        boreDomLab.refPMTMBID = 270769515586265L;
        boreDomLab.refPMTNickname = "FiefDOM";
        boreDomLab.refPMTDomID = "DSYREF02";
        boreDomLab.laserSyncTimeOffset = 2150;
        boreDomLab.ledSyncTimeOffset = 2150;
        boreDomLab.fastLEDSyncTimeOffset = 0;
        boreDomLab.refPMTTimeOffset = 0;
        boreDomLab.refPMTTailFrac15ns = 0.015;
        boreDomLab.laserAfterglowFrac15ns = 0.040;
        LabMap.put(new Long(boreDomLab.syncMBID), boreDomLab);
        LabMap.put(new Long(boreDomLab.refPMTMBID), boreDomLab);
    }

    static {
        Lab elkDomLab = new Lab();
        elkDomLab.syncMBID = 79916708154870L;
        elkDomLab.syncNickname = "ElkDOM";
        elkDomLab.syncDomID = "SPTSYN01";
        // A refPMTMBID of 0 marks a lab without a reference PMT. Only the sync MBID goes into the
        // map, 0 is kept out of allRefPMTBoards, and getRefPMTMBID returns 0 for this lab.
        elkDomLab.refPMTMBID = 0;
        elkDomLab.refPMTNickname = "";
        elkDomLab.refPMTDomID = "";
        elkDomLab.laserSyncTimeOffset = 0;
        elkDomLab.ledSyncTimeOffset = 7890;
        elkDomLab.fastLEDSyncTimeOffset = 7890;
        elkDomLab.refPMTTimeOffset = 0;
        elkDomLab.refPMTTailFrac15ns = 0;
        elkDomLab.laserAfterglowFrac15ns = 0;
        LabMap.put(new Long(elkDomLab.syncMBID), elkDomLab);
    }

    static {
        Lab starDomLab = new Lab();
        starDomLab.syncMBID = 145195620545013L;
        starDomLab.syncNickname = "StarDOM";
        starDomLab.syncDomID = "DFLREF04";
        // The same convention applies here: no reference PMT, so only the sync board is
        // registered, and the tail and afterglow fractions read as 0.
        starDomLab.refPMTMBID = 0;
        starDomLab.refPMTNickname = "";
        starDomLab.refPMTDomID = "";
        starDomLab.laserSyncTimeOffset = 0;
        starDomLab.ledSyncTimeOffset = 1800;
        starDomLab.fastLEDSyncTimeOffset = 0;
        starDomLab.refPMTTimeOffset = 0;
        starDomLab.refPMTTailFrac15ns = 0;
        starDomLab.laserAfterglowFrac15ns = 0;
        LabMap.put(new Long(starDomLab.syncMBID), starDomLab);
    }

    static {
        Lab domDomLab = new Lab();
        domDomLab.syncMBID = 142002236549517L;
        domDomLab.syncNickname = "DomDOM";
        domDomLab.syncDomID = "DFLREF05";
        domDomLab.refPMTMBID = 30858276583282L;
        domDomLab.refPMTNickname = "ConDOM";
        domDomLab.refPMTDomID = "DFLREF06";
        domDomLab.laserSyncTimeOffset = 1950;
        domDomLab.ledSyncTimeOffset = 1080;
        domDomLab.fastLEDSyncTimeOffset = 0;
        domDomLab.refPMTTimeOffset = 777;
        domDomLab.refPMTTailFrac15ns = 0.0075;
        domDomLab.laserAfterglowFrac15ns = 0.075;
        LabMap.put(new Long(domDomLab.syncMBID), domDomLab);
        LabMap.put(new Long(domDomLab.refPMTMBID), domDomLab);
    }

    static {
        Lab cryDomLab = new Lab();
        cryDomLab.syncMBID = 164134383388879L;
        cryDomLab.syncNickname = "CryDOM";
        cryDomLab.syncDomID = "DFLSYN01";
        cryDomLab.refPMTMBID = 29152046576619L;
        cryDomLab.refPMTNickname = "SurfDOM";
        cryDomLab.refPMTDomID = "DFLREF07";
        cryDomLab.laserSyncTimeOffset = 1950;
        cryDomLab.ledSyncTimeOffset = 1080;
        cryDomLab.fastLEDSyncTimeOffset = 0;
        cryDomLab.refPMTTimeOffset = 730;
        cryDomLab.refPMTTailFrac15ns = 0.014;
        cryDomLab.laserAfterglowFrac15ns = 0.004;
        LabMap.put(new Long(cryDomLab.syncMBID), cryDomLab);
        LabMap.put(new Long(cryDomLab.refPMTMBID), cryDomLab);
    }

    static {
        Lab birthDomLab = new Lab();
        birthDomLab.syncMBID = 245918731626450L;
        birthDomLab.syncNickname = "BirthDOM";
        birthDomLab.syncDomID = "DFLSYN03";
        birthDomLab.refPMTMBID = 222849253237822L;
        birthDomLab.refPMTNickname = "GeekDOM";
        birthDomLab.refPMTDomID = "DFLREF08";
        birthDomLab.laserSyncTimeOffset = 1950;
        birthDomLab.ledSyncTimeOffset = 1080;
        birthDomLab.fastLEDSyncTimeOffset = 0;
        birthDomLab.refPMTTimeOffset = 730;
        birthDomLab.refPMTTailFrac15ns = 0.014;
        birthDomLab.laserAfterglowFrac15ns = 0.004;
        LabMap.put(new Long(birthDomLab.syncMBID), birthDomLab);
        LabMap.put(new Long(birthDomLab.refPMTMBID), birthDomLab);
    }

    /**
     * Sets of MBIDs by role, built once from LabMap.
     */
    static Collection allSyncBoards;
    static Collection allRefPMTBoards;

    static {
        // This block must stay after every lab block. Static initializers run in textual order, so
        // a lab added below it would be in LabMap but missing from these sets. A lab is reached
        // once for each key it is stored under, and the HashSet drops the repeats. Zero MBIDs are
        // left out, so 0 is never reported as a board.
        allSyncBoards = new HashSet();
        allRefPMTBoards = new HashSet();
        for (Iterator it = LabMap.keySet().iterator();it.hasNext();) {
            Lab entryLab = (Lab)LabMap.get(it.next());
            if (entryLab.syncMBID!=0) allSyncBoards.add(new Long(entryLab.syncMBID));
            if (entryLab.refPMTMBID!=0) allRefPMTBoards.add(new Long(entryLab.refPMTMBID));
        }
    }

    /**
     * Is the board a sync board?
     * @param mbid the board of interest
     * @return true iff given mbid is actually a sync board
     */
    public static boolean isSyncBoard(long mbid) {
        return allSyncBoards.contains(new Long(mbid));
    }

    /**
     * Is the board a sync board?
     * @param mbid the board of interest
     * @return true iff given mbid is actually a sync board
     */
    public static boolean isSyncBoard(Long mbid) {
        // A null argument gives false, since HashSet.contains accepts null.
        return allSyncBoards.contains(mbid);
    }

    /**
     * Is the board a reference PMT board?
     * @param mbid the board of interest
     * @return true iff given mbid is actually a reference PMT board
     */
    public static boolean isRefPMTBoard(long mbid) {
        return allRefPMTBoards.contains(new Long(mbid));
    }

    /**
     * Is the board a reference PMT board?
     * @param mbid the board of interest
     * @return true iff given mbid is actually a reference PMT board
     */
    public static boolean isRefPMTBoard(Long mbid) {
        return allRefPMTBoards.contains(mbid);
    }

    /**
     * Is the given board a known reference board, sync or reference PMT?
     * @param mbid the board of interest
     * @return true iff given mbid is actually a reference board
     */
    public static boolean isKnown(long mbid) {
        Long mbidLong = new Long(mbid);
        if (allSyncBoards.contains(mbidLong)) return true;
        if (allRefPMTBoards.contains(mbidLong)) return true;
        return false;
    }

    /**
     * Is the given board a known reference board, sync or reference PMT?
     * @param mbid the board of interest
     * @return true iff given mbid is actually a reference board
     */
    public static boolean isKnown(Long mbid) {
        if (allSyncBoards.contains(mbid)) return true;
        if (allRefPMTBoards.contains(mbid)) return true;
        return false;
    }

    /**
     * Look up the laser sync time offset of the lab of the given board.
     * @param mbid the board of interest
     * @return time offset.
     */
    public static long getLaserSyncTimeOffset(long mbid) {
        return getLaserSyncTimeOffset(new Long(mbid));
    }

    /**
     * Look up the laser sync time offset of the lab of the given board.
     * @param mbid the board of interest
     * @return time offset.
     */
    public static long getLaserSyncTimeOffset(Long mbid) {
        // Either the sync MBID or the reference PMT MBID of a lab finds it. An unknown or null
        // MBID throws Error rather than an Exception, so a catch (Exception) block does not catch
        // it.
        Lab lab = (Lab)LabMap.get(mbid);
        if (lab==null) throw new Error("\nUnknown reference board.\n");
        return lab.laserSyncTimeOffset;
    }

    /**
     * Look up the LED sync time offset of the lab of the given board.
     * @param mbid the board of interest
     * @return time offset.
     */
    public static long getLEDSyncTimeOffset(long mbid) {
        return getLEDSyncTimeOffset(new Long(mbid));
    }

    /**
     * Look up the LED sync time offset of the lab of the given board.
     * @param mbid the board of interest
     * @return time offset.
     */
    public static long getLEDSyncTimeOffset(Long mbid) {
        Lab lab = (Lab)LabMap.get(mbid);
        if (lab==null) throw new Error("\nUnknown reference board.\n");
        return lab.ledSyncTimeOffset;
    }

    /**
     * Look up the fast LED sync time offset of the lab of the given board.
     * @param mbid the board of interest
     * @return time offset.
     */
    public static long getFastLEDSyncTimeOffset(long mbid) {
        return getFastLEDSyncTimeOffset(new Long(mbid));
    }

    /**
     * Look up the fast LED sync time offset of the lab of the given board.
     * @param mbid the board of interest
     * @return time offset.
     */
    public static long getFastLEDSyncTimeOffset(Long mbid) {
        Lab lab = (Lab)LabMap.get(mbid);
        if (lab==null) throw new Error("\nUnknown reference board.\n");
        return lab.fastLEDSyncTimeOffset;
    }

    /**
     * Look up the reference PMT time offset of the lab of the given board.
     * @param mbid the board of interest
     * @return time offset.
     */
    public static long getRefPMTTimeOffset(long mbid) {
        return getRefPMTTimeOffset(new Long(mbid));
    }

    /**
     * Look up the reference PMT time offset of the lab of the given board.
     * @param mbid the board of interest
     * @return time offset.
     */
    public static long getRefPMTTimeOffset(Long mbid) {
        Lab lab = (Lab)LabMap.get(mbid);
        if (lab==null) throw new Error("\nUnknown reference board.\n");
        return lab.refPMTTimeOffset;
    }

    /**
     * Look up the reference PMT for the given card.
     * @param mbid the board of interest
     * @return MBID of the appropriate reference PMT
     */
    public static long getRefPMTMBID(long mbid) {
        return getRefPMTMBID(new Long(mbid));
    }

    /**
     * Look up the reference PMT for the given card.
     * @param mbid the board of interest
     * @return MBID of the appropriate reference PMT
     */
    public static long getRefPMTMBID(Long mbid) {
        Lab lab = (Lab)LabMap.get(mbid);
        if (lab==null) throw new Error("\nUnknown reference board.\n");
        // Returns 0 for a lab registered without a reference PMT. Called with a reference PMT
        // MBID, it returns that same MBID.
        return lab.refPMTMBID;
    }

    /**
     * Get the reference PMT tail fraction per 15 ns.
     * @param mbid the reference board of interest
     * @return tail fraction, or null for an unknown board
     */
    public static Double getRefPMTTailFrac15ns(Long mbid) {
        // Unlike the offset getters, an unknown board gives null here instead of throwing, so
        // callers must check for null before unboxing. A lab without a reference PMT gives 0.0,
        // not null.
        Lab lab = (Lab)LabMap.get(mbid);
        if (lab==null) return null;
        return new Double(lab.refPMTTailFrac15ns);
    }

    /**
     * Get the laser afterglow fraction per 15 ns.
     * @param mbid the reference board of interest
     * @return afterglow fraction, or null for an unknown board
     */
    public static Double getLaserAfterglowFrac15ns(Long mbid) {
        Lab lab = (Lab)LabMap.get(mbid);
        if (lab==null) return null;
        return new Double(lab.laserAfterglowFrac15ns);
    }


}
