/*
 * Gives read access to a fixed catalogue of performance statistics, with one no-argument getter
 * per metric and a lookup by name for callers that choose a metric at run time. Getters for
 * elapsed, wait and other durations mostly return PALDurationStatistic, while counts, byte volumes
 * and sizes return PALStatistic, so the declared type tells a caller which kind of value it gets.
 * Related metrics sit in families that share a prefix, such as activation and passivation,
 * declarative pages and rules, Java generation, list and database reads, ADP loads and trackers.
 * The interface holds no state of its own.
 */
package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

public interface PALStatisticFinder
{
  /**
   * As an interface field, VERSION is implicitly public, static and final, so the register call
   * runs once, when the interface is initialized, and every implementer sees the same value.
   */
  String VERSION = ModuleVersion.register("$Id: PALStatisticFinder.java 201121 2016-06-29 08:39:25Z DevUserA $");

  /**
   * Activation metrics pair a duration with a count and three size views: the average, the last
   * and the peak. The passivation getters further down follow the same average, last and peak
   * layout, and add an on-demand count and an idle time.
   */
  public PALDurationStatistic getActivationDataTime();
  public PALStatistic getActivationCount();
  public PALStatistic getActivationSizeAverage();
  public PALStatistic getActivationSizeLast();
  public PALStatistic getActivationSizePeak();
  public PALStatistic getActivityCount();
  public PALStatistic getAlertCount();
  public PALStatistic getExceptionCount();
  public PALStatistic getBytesInput();
  public PALStatistic getBytesOutput();
  public PALStatistic getChildRequestorCount();
  public PALDurationStatistic getChildRequestorWaitTime();
  public PALStatistic getCommitCount();
  public PALDurationStatistic getCommitElapsed();
  public PALStatistic getCommitRowCount();
  public PALDurationStatistic getConnectClientInitElapsed();
  public PALDurationStatistic getConnectClientResponseElapsed();
  public PALStatistic getConnectCount();
  public PALDurationStatistic getConnectElapsed();
  public PALDurationStatistic getConnectInMapReqTime();
  public PALDurationStatistic getConnectOutMapReqTime();
  public PALStatistic getConnectRequestDataVolume();
  public PALStatistic getConnectResponseDataVolume();
  public PALStatistic getDBBytesInput();
  public PALStatistic getDBBytesOutput();
  public PALStatistic getDBInteractionBytesInput();
  /**
   * RDB I/O is given as a count plus a matching elapsed duration. Encrypt, decrypt, parse-rule,
   * Java compile and several other metrics use the same count-and-duration pairing.
   */
  public PALStatistic getRDBIOCount();
  public PALDurationStatistic getRDBIOElapsed();
  /**
   * Declarative metrics split into network build times, then page browse, load, lookup and name
   * operations, each with a count and a matching duration, then rule reads, invocations and
   * lookups. Background invocations have a count of their own.
   */
  public PALDurationStatistic getDeclarativeNtwksBuildConstTime();
  public PALDurationStatistic getDeclarativeNtwksBuildHLTime();
  public PALStatistic getDeclarativePageBrowseCount();
  public PALDurationStatistic getDeclarativePageBrowseTime();
  public PALStatistic getDeclarativePageLoadCount();
  public PALDurationStatistic getDeclarativePageLoadTime();
  public PALStatistic getDeclarativePageLookupCount();
  public PALDurationStatistic getDeclarativePageLookupTime();
  public PALStatistic getDeclarativePageNameCount();
  public PALDurationStatistic getDeclarativePageNameTime();
  public PALStatistic getDeclarativeRuleReadCount();
  public PALStatistic getDeclarativeRulesInvokedBackgroundCount();
  public PALStatistic getDeclarativeRulesInvokedCount();
  public PALDurationStatistic getDeclarativeRulesInvokedTime();
  public PALStatistic getDeclarativeRulesLookupCount();
  public PALDurationStatistic getDeclarativeRulesLookupTime();
  public PALStatistic getDeclExprCtxFreeUseCount();
  public PALStatistic getDeclExprCtxSensUseCount();
  public PALStatistic getDecryptCount();
  public PALDurationStatistic getDecryptTime();
  public PALStatistic getEncryptCount();
  public PALDurationStatistic getEncryptTime();
  public PALStatistic getInferGeneratedJavaCount();
  public PALDurationStatistic getInferGeneratedJavaElapsed();
  public PALDurationStatistic getInferGeneratedJavaHLElapsed();
  public PALStatistic getFlowCount();
  public PALStatistic getFrameTransactionMapCount();
  public PALStatistic getFrameTransactionMapSize();
  public PALDurationStatistic getFUACacheDBLoadTime();
  public PALStatistic getFUACacheDBRetreivedCount();
  public PALStatistic getFUACacheMemoryHitCount();
  public PALDurationStatistic getFUACacheMemoryLoadTime();
  public PALStatistic getFUAWriteToDBCount();
  public PALDurationStatistic getFUAWriteToDBTime();
  public PALStatistic getIndexCount();
  public PALStatistic getInteractions();
  public PALStatistic getJavaAssembleCount();
  public PALDurationStatistic getJavaAssembleHLTime();
  public PALDurationStatistic getJavaAssembleTime();
  public PALStatistic getJavaCompileCount();
  public PALDurationStatistic getJavaCompileTime();
  public PALStatistic getJavaGenerateCount();
  public PALDurationStatistic getJavaGenerateTime();
  public PALStatistic getJavaStepCount();
  public PALStatistic getJavaSyntaxCount();
  public PALDurationStatistic getJavaSyntaxTime();
  public PALStatistic getLegacyRuleAPIUsedCount();
  /**
   * List reads are counted three ways: without a stream, with an unfiltered stream and with a
   * filtered stream. Each is counted both per list and per row. The RDB getters below split their
   * reads only by whether a stream was used, again per read and per row.
   */
  public PALStatistic getListRowWithFilteredStreamCount();
  public PALStatistic getListRowWithoutStreamCount();
  public PALStatistic getListRowWithUnfilteredStreamCount();
  public PALStatistic getListWithFilteredStreamCount();
  public PALStatistic getListWithoutStreamCount();
  public PALStatistic getListWithUnfilteredStreamCount();
  public PALStatistic getLookupListDBFetches();
  public PALStatistic getNewFUAInstances();
  public PALStatistic getOpExceedingThresholdCount();
  /**
   * Browse metrics for other instances give an elapsed duration, a filter duration, a filter count
   * and a returned count. The rule browse getters further down repeat this set for rules.
   */
  public PALDurationStatistic getOtherBrowseElapsed();
  public PALDurationStatistic getOtherBrowseFilter();
  public PALStatistic getOtherBrowseFilterCount();
  public PALStatistic getOtherBrowseReturned();
  public PALStatistic getOtherCount();
  public PALStatistic getOtherFromCacheCount();
  public PALStatistic getOtherIOCount();
  public PALDurationStatistic getOtherIOElapsed();
  public PALStatistic getParseRuleCount();
  public PALDurationStatistic getParseRuleTime();
  public PALStatistic getPassivationCount();
  public PALStatistic getPassivationOnDemandCount();
  public PALDurationStatistic getPassivationDataTime();
  public PALDurationStatistic getPassivationIdleTime();
  public PALStatistic getPassivationSizeAverage();
  public PALStatistic getPassivationSizeLast();
  public PALStatistic getPassivationSizePeak();
  public PALStatistic getProceduralRuleReadCount();
  public PALStatistic getPropertyReadCount();
  public PALStatistic getRDBRowWithoutStreamCount();
  public PALStatistic getRDBRowWithStreamCount();
  public PALStatistic getRDBWithoutStreamCount();
  public PALStatistic getRDBWithStreamCount();
  public PALDurationStatistic getRuleAssemblyResearchTime();
  public PALDurationStatistic getRuleBrowseElapsed();
  public PALDurationStatistic getRuleBrowseFilter();
  public PALStatistic getRuleBrowseFilterCount();
  public PALStatistic getRuleBrowseReturned();
  public PALStatistic getRuleCount();
  public PALStatistic getRuleFromCacheCount();
  public PALDurationStatistic getRuleIOElapsed();
  public PALStatistic getRulesExecuted();
  public PALStatistic getRulesUsed();
  public PALStatistic getRunModelCount();
  public PALStatistic getRunOtherRuleCount();
  public PALStatistic getRunStreamCount();
  public PALStatistic getRunStreamForControlCount();
  public PALStatistic getRunWhenCount();
  public PALStatistic getSavedClipboardAfterInteractionCount();
  public PALDurationStatistic getSavedClipboardAfterInteractionTime();
  public PALStatistic getSavedContextAfterInteractionCount();
  public PALDurationStatistic getSavedContextAfterInteractionTime();
  public PALDurationStatistic getServiceActivityTime();
  public PALStatistic getServiceCount();
  public PALStatistic getServiceDataVolume();
  public PALDurationStatistic getServiceInMapReqTime();
  public PALStatistic getServiceNumFileRecords();
  public PALDurationStatistic getServiceOutMapReqTime();
  public PALStatistic getStaticContentBytes();
  public PALStatistic getStaticContentCount();
  public PALDurationStatistic getStaticContentTime();
  public PALDurationStatistic getTotalRequestTime();
  public PALStatistic getTrackedPropertyChangesCount();
  public PALStatistic getTransientJavaAssembleCount();
  public PALDurationStatistic getTransientJavaAssembleTime();
  public PALStatistic getTransientJavaCompileCount();
  public PALDurationStatistic getTransientJavaCompileTime();
  /**
   * ADP metrics time the phases of a load: page copy, queue wait, context setup, activity load and
   * wait. They also count loads that were loaded, used or wasted, loads avoided because the user
   * loaded synchronously, and pages got without waiting.
   */
  public PALDurationStatistic getADPPageCopyTime();
  public PALDurationStatistic getADPQueueWaitTime();
  public PALDurationStatistic getADPContextSetupTime();
  public PALDurationStatistic getADPLoadActivityTime();
  public PALStatistic getADPAvoidedLoadsAsUserLoadedSynchronouslyCount();
  public PALStatistic getADPLoadsWastedCount();
  public PALStatistic getADPLoadedCount();
  public PALStatistic getADPLoadsUsedCount();
  public PALDurationStatistic getADPWaitTime();
  public PALStatistic getADPPagesGotWithoutWaitCount();
  /** @deprecated */
  @Deprecated
  public PALDurationStatistic getTrackerWatchTime();
  /**
   * getTrackerWatchTime, just above, is deprecated, which leaves getTrackerReportTime as the only
   * undeprecated tracker duration. The rest are counts of trackers and watches, their maxima, and
   * watch reads and changes.
   */
  public PALDurationStatistic getTrackerReportTime();
  public PALStatistic getTrackerCount();
  public PALStatistic getTrackerWatchCount();
  public PALStatistic getTrackerMaxCount();
  public PALStatistic getTrackerWatchMaxCount();
  public PALStatistic getTrackerWatchReadCount();
  public PALStatistic getTrackerWatchChangeCount();
  /**
   * These client load and stream write metrics return PALStatistic, even where the name says
   * elapsed, so these times do not come typed as PALDurationStatistic.
   */
  public PALStatistic getClientLoadElapsed();
  public PALStatistic getClientLoadCount();
  public PALStatistic getStreamOutputBytes();
  public PALStatistic getStreamWriteCount();
  public PALStatistic getStreamWriteTimeElapsed();
  /**
   * The result is an Optional, so a caller that builds the name at run time tests for presence
   * instead of assuming that every name resolves.
   */
  public Optional<PALStatistic> getStatisticByName(String name);
}
