/*
 * Holds a lab's sync and reference PMT identities, time offsets and two 15 ns fractions as
 * package-visible fields with no behavior.
 */
package icecube.display;

public class Lab {
   long syncMBID;
   String syncNickname;
   String syncDomID;
   long refPMTMBID;
   String refPMTNickname;
   String refPMTDomID;
   long laserSyncTimeOffset;
   long ledSyncTimeOffset;
   long fastLEDSyncTimeOffset;
   long refPMTTimeOffset;
   double refPMTTailFrac15ns;
   double laserAfterglowFrac15ns;
}
