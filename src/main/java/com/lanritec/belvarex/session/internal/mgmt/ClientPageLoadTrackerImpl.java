/*
 * Follows one client page load from its start token to the completed cookie and measures the
 * server work in between through PAL statistics. The constructor derives the tracked ID and
 * snapshots the PAL's LU statistics as a baseline. incrementData is then called for each server
 * interaction to record its interaction ID and the latest snapshot. endPageLoad must come last:
 * given the parsed cookie, it checks the completed token, adds the client duration to the PAL's
 * client-load statistics, raises the threshold alert from the baseline-to-end difference, and
 * clears those client-load statistics for the next load.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatName;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALElapsedDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.ClientPageLoadTracker;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.session.internal.mgmt.alert.PEGA0069Alert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/*
 * Track a single client Page Load
 * A client page load starts with an User interaction and end with the next User interaction.
 * So clients page loads are in back to back call sequence and do not overlap each other.
 * A client page load consists of possibly multiple server interactions;
 * the time it takes to run all of those interactions with their supporting networking, is the client duration.
 * Once the client page load is complete, its duration and other client specific data is recored and summed into class variables.
 * The data is recorded via the PAL. This may be recorded even when the Client Page Load is not above any threshold.
 * 
 *   Client Loaded    Client Loaded   Client Loaded
 *        |                 |               |
 *        |                 |               |
 *  ------|-----------------|---------------|------------ 
 *               PAL1              PAL2           PAL3   
 *               PAL1              PAL2
 *                  PAL1       
 *               pxClientLoadElapsed1  pxClientLoadElapsed2 pxClientLoadElapsed3
 * 
 * The first time through when we create a ClientPageLoadTrackerImpl:
 * 1) take the LU statistics of the PAL as the state at the end of the previous client page load
 * 2) capture the user interaction start and setup this client page load: clientInteractionId
 * Each server interaction within the client page load
 * 3) keep list of the interactions in process at each server interaction
 * Once the client page load finishes, 
 * 4) we record the clientPageLoadElapsed into PAL
 * 5) if above the threshold, raise the alert
 * 6) finally, reset the PAL for next client page load.
 */
public class ClientPageLoadTrackerImpl implements ClientPageLoadTracker {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id: ClientPageLoadTrackerImpl.java Streamers $");

  private final static LogHelper DEFAULT_LOGGER = new LogHelper(ClientPageLoadTrackerImpl.class);
  
  private final LogHelper oLog;

  // Logger Constants
  public static final String CLIENTPAGELOADSERVERDATANOTAVAILABLE = " there is no valid server interaction data";

  /**
   * The PAL's client-load count when tracking began, held as text.
   */
  private String mClientPageLoadId;

  // Client Page Load data
  private String clientInteractionId; // unique to an instance of the page load 

  /**
   * Baseline snapshot taken at construction; endPageLoad calls takeDifference on it and then reads
   * its values as the statistic differences passed to the alert.
   */
  private LUStatistic mInitialluStat;
  /**
   * Latest snapshot, taken by incrementData or, when no server interaction happened, at the end of
   * the page load.
   */
  private LUStatistic mEndluStat;

  // interaction IDs of each server interaction within the page load
  private List<Integer> mInteractionIDs = new ArrayList<>();
  
  private String mPageDescription;
  
  /**
   * Stays -1 until an alert is raised and then holds the server time in milliseconds;
   * mDeltaNumOfServerInteractions follows the same rule.
   */
  private long mDeltaServerInteractionDuration = -1;
  
  private int mDeltaNumOfServerInteractions = -1;
  
  /** 
   * Constructor for testing
   */
  @VisibleForTesting
  ClientPageLoadTrackerImpl(LogHelper aLog, IPAL aPAL,
                            PALStatisticFinder aPALStatisticFinder,
                            String clientToken) {
    oLog = aLog;
    // The tracked ID is whatever follows the first '=', e.g. "itkn=abc" gives "abc"; with no '=',
    // indexOf returns -1 and the whole token is kept.
    int idx = clientToken.indexOf('=');
    this.clientInteractionId = clientToken.substring(idx + 1);
    PALCount clientPageLoadCount = getClientLoadCount(aPALStatisticFinder, aPAL);
    mClientPageLoadId = String.valueOf(clientPageLoadCount.getCount());
    mInitialluStat = aPAL.getLUStatistic();
    // Seeds the baseline with zero client elapsed time and the current count, the same two
    // statistics that endPageLoad later writes into the end snapshot.
    updateStatisPALStatics(mInitialluStat,0,clientPageLoadCount.getCount()); // update mirror stats used for threshold breach detection

    //we want the user interaction start to be recorded regardless if we are over any threshold. 
    oLog.debug("User interaction start: clientToken= %s", clientToken);
  }

  public ClientPageLoadTrackerImpl(IPAL aPAL,
                                   PALStatisticFinder aPALStatisticFinder,
                                   String clientToken) {
    // Public entry point; it differs from the testing constructor only in using the class-wide
    // logger.
    this(DEFAULT_LOGGER, aPAL, aPALStatisticFinder, clientToken);
  }
  
  public String getClientPageLoadId() {
    return mClientPageLoadId;
  }
  
  public String getPageDescription() {
    return mPageDescription;
  }

  public int getNumOfServerInteractions() {
    return mDeltaNumOfServerInteractions;
  }
  
  public long getTotalServerInteractionDuration() {
    return mDeltaServerInteractionDuration;
  }
  
  /* Check if this clientInteractionId is the same as the one we are tracking
   */
  public boolean inFlight(String token) {
    // Exact, case-sensitive match against the ID derived in the constructor.
    return (this.clientInteractionId.equals(token));
  }

  /**
   * Track the data of interest. 
   * Each server interaction will add its interactionID to a list 
   */
  public void incrementData(PAL aPAL) {

    // Overwritten on every call, so only the last server interaction's snapshot is kept; the PAL
    // must also be an IPAL or the cast throws.
    mEndluStat = ((IPAL) aPAL).getLUStatistic();
    
    // IDs are appended in call order and may repeat; the last one later stands in as the
    // interaction reported with the alert.
    mInteractionIDs.add(aPAL.getInteraction());
    
    if (oLog.isDebugEnabled()) {
      oLog.debug("server call clientInteractionId=" +this.clientInteractionId + ", interactionID=" + mInteractionIDs.get(mInteractionIDs.size() - 1));
    }
  }

  /*
   * The client calls this to indicate that the user interaction is complete.
   * Use the Client Token to detect that we are on the same interaction.
   * 1) Update the various statistics for the client page load with the given duration and counts
   * 2) If the client  page load breached any threshold, raise an alert with appropriate data for logging.
   * 3) finally, reset the PAL state for the next page load.
   * On a token mismatch nothing is processed and false is returned. 
   * 
   */
  public boolean endPageLoad(Object cp,
                             PAL aPAL,
                             Object aPALStatisticFinder,
                             int aClientPageLoadThreshold) {
    
    // cp and aPALStatisticFinder are typed Object but must be a ClientPageLoadTrackerCookieParser
    // and a PALStatisticFinder, and aPAL must be an IPAL, or the casts throw.
    ClientPageLoadTrackerCookieParser cookieParser = (ClientPageLoadTrackerCookieParser) cp;
    
    if (oLog.isDebugEnabled()) {
      oLog.debug("completed user interaction data received:" + cookieParser.getCompleted() + ", " + aClientPageLoadThreshold
          + ", interactionID=" + aPAL.getInteraction() + ", interactionIDs=" + Arrays.toString(mInteractionIDs.toArray()));
    }
    
    boolean processed = false;
    // Only a completed token equal to the tracked ID is processed; a null completed token never
    // matches.
    if (this.clientInteractionId != null && this.clientInteractionId.equals(cookieParser.getCompletedToken())) {// data set up
      processed = true;
      int loadDuration = cookieParser.getTotalDuration();
      PALStatisticFinder palStatisticFinder = (PALStatisticFinder) aPALStatisticFinder;
      IPAL pal = (IPAL) aPAL;
      updateClientPageLoadStatics(loadDuration, pal, palStatisticFinder);
      // The threshold is inclusive and in milliseconds, the unit accumulated below, e.g. 5000
      // against a threshold of 5000 raises the alert.
      if (loadDuration >= aClientPageLoadThreshold) {// take difference from the mInitialluStat and record its value for PEGA0069 alert
        mInitialluStat.takeDifference(mEndluStat);
        raiseClientPageLoadTimeExceededAlert(palStatisticFinder, pal, loadDuration, cookieParser, mInitialluStat.getStatValues(), aClientPageLoadThreshold);
      }
      // reset our positions for next page load
      resetClientPageLoadStatistics(palStatisticFinder, pal);
    } else {
      // this is not the expected conversation, it is possibly a valid interleaved dialog or a spoofing attack. Log and fail it
      oLog.warn("endPageLoad() mismatch on client tokens; this=" + this.clientInteractionId + ", completed=" + cookieParser.getCompletedToken());
    }
    // True only on a token match, whether or not an alert was raised.
    return processed;
  }
  
  /*
   * Intended to be run at end of clientPageLoad. Clear out
   * the PAL values computed and stored within this client page load, making it ready for the next client page load instance.
   */
  private void resetClientPageLoadStatistics(PALStatisticFinder palStatisticFinder, IPAL pal) {
    // Both client-load statistics are cleared after each processed page load, so the next
    // tracker's constructor reads its count from the cleared value.
    getClientLoadCount(palStatisticFinder, pal).clear();
    getClientLoadElapsed(palStatisticFinder, pal).clear();
  }

  private void updateClientPageLoadStatics(long aClientLoadDurationLong, IPAL aPAL, PALStatisticFinder aPALStatisticFinder) {
    PALElapsedDuration clientPageLoadElapsed = getClientLoadElapsed(aPALStatisticFinder, aPAL);
    // The duration is added and the count incremented before the mirror statistics are written, so
    // the end snapshot carries this load's totals when it is compared with the baseline.
    clientPageLoadElapsed.accumulateMilliSeconds(aClientLoadDurationLong);
    PALCount clientPageLoadCount = getClientLoadCount(aPALStatisticFinder, aPAL);
    clientPageLoadCount.increment();
    if (oLog.isDebugEnabled()) {
      oLog.debug("updateClientPageLoadStatics() duration=" + aClientLoadDurationLong + ", PAL clientPageLoadElapsed=" + clientPageLoadElapsed.getMillis() + ", PAL clientPageLoadCount=" + clientPageLoadCount.getCount() + ", interactionID=" + aPAL.getInteraction());
    }
    if (mEndluStat == null) { // no server interaction during this page load
      // Falls back to the PAL's current snapshot so that there is always an end snapshot to
      // compare with the baseline.
      mEndluStat = aPAL.getLUStatistic();
    }
    updateStatisPALStatics(mEndluStat,aClientLoadDurationLong,clientPageLoadCount.getCount());
  }
  
	/**
	 * Writes the client elapsed time and page-load count into the given snapshot, so the baseline
	 * and the end snapshot both hold them when they are compared.
	 */
	private void updateStatisPALStatics(LUStatistic staticStats, long aClientLoadDurationLong, int PageLoadsCount) {
		
		staticStats.setLUStatistic(LUStatName.pxClientLoadElapsed, aClientLoadDurationLong);
		staticStats.setLUStatistic(LUStatName.pxClientLoadCount, PageLoadsCount);
		
	}

  private void raiseClientPageLoadTimeExceededAlert(PALStatisticFinder palStatisticFinder, IPAL aPal, int aClientLoadDuration, ClientPageLoadTrackerCookieParser cookieParser, HashMap<String, Number> aPALStatDiffs, int aClientPageLoadThreshold) {

    if (oLog.isDebugEnabled()) {
      oLog.debug("raiseClientPageLoadTimeExceededAlert() duration=" + aClientLoadDuration + ", description=" + cookieParser.getCompleted()
           + ", interactionIDs=" +  Arrays.toString(mInteractionIDs.toArray()));
    }

    String [] httpd = cookieParser.getCallsDurations();
    
    // Log stats
    mPageDescription = cookieParser.getCompleted();
    mDeltaNumOfServerInteractions = 0;
    mDeltaServerInteractionDuration = 0;
    try {
      // A missing pxInteractions or pxTotalReqTime entry throws inside this try, leaving the
      // remaining figures at 0 and logging a warning; e.g. a pxInteractions difference of 2 gives
      // 3, and a pxTotalReqTime of 1.25 seconds gives 1250 ms.
      mDeltaNumOfServerInteractions = aPALStatDiffs.get("pxInteractions").intValue();
      //increment by 1 to get the total number of interactions for which server call happened during the page load
      mDeltaNumOfServerInteractions = mDeltaNumOfServerInteractions + 1;
      // convert double(in secs) value of the LUStats to long duration in milliseconds
      mDeltaServerInteractionDuration  = (long) (aPALStatDiffs.get("pxTotalReqTime").doubleValue() * 1000);
    } catch (Exception e) {
      oLog.warn("Error in PAL stats delta");
    }         
    
    //while raising the PEGA0069 alert, pxInteractions is temporarily set to the last tracked interaction ID
 
    PALCount interaction = getInteraction(palStatisticFinder, aPal);// current interaction ID, kept to restore the value after the alert is raised
    // The current interaction count is saved so that the finally block can restore it.
    int currentInteraction = interaction.getCount();

    //if no server call has happened during the page load then use the current interaction
    Integer alertInteraction = Iterables.getLast(mInteractionIDs,currentInteraction);
    try {
       // clear followed by add sets the counter to an exact value.
       interaction.clear();
       interaction.add(alertInteraction);
       
       PEGA0069Alert.builder()
                    .setClientLoadDuration(aClientLoadDuration)
                    .setAction(cookieParser.getAction())
                    .setCallsCount(cookieParser.getCallsCount())
                    .setPALStatDiffs(aPALStatDiffs)
                    .setCallsDurations(httpd)
                    .setClientPageLoadThreshold(aClientPageLoadThreshold)
                    .setDeltaNumOfServerInteractions(mDeltaNumOfServerInteractions)
                    .setDeltaServerInteractionDuration(mDeltaServerInteractionDuration)
                    .setInteractions(mInteractionIDs)
                    .build()
                    .submitToLogger(oLog);
       
     } finally {
       // Restores the saved interaction even when building or logging the alert throws.
       interaction.clear();
       interaction.add(currentInteraction);
    }  
  }
  
  private PALCount getInteraction(PALStatisticFinder palStatisticFinder, IPAL aPal) {
    // The finder names which statistic to look up and the PAL returns it; the cast requires it to
    // be a PALCount.
    return (PALCount) aPal.getStatVal(palStatisticFinder.getInteractions());
  }

  private PALCount getClientLoadCount(PALStatisticFinder aPALStatisticFinder, IPAL aPAL) {
    // Same lookup pattern, for the client page-load count statistic.
    return (PALCount) aPAL.getStatVal(aPALStatisticFinder.getClientLoadCount());
  }

  private PALElapsedDuration getClientLoadElapsed(PALStatisticFinder aPALStatisticFinder, IPAL aPAL) {
    // Same lookup pattern, for the accumulated client page-load elapsed time, which must be a
    // PALElapsedDuration.
    return (PALElapsedDuration) aPAL.getStatVal(aPALStatisticFinder.getClientLoadElapsed());
  }
}
