/*
 * Holds one set of per-transaction performance counters and timings as protected int and double
 * fields, with a getter and a setter per field. Snapshots are combined field by field.
 * getDeltaStatistic fills an object obtained from LUStatisticFactory with final minus initial
 * values. takeDifference turns this object into that difference in place, and add accumulates
 * another object into this one. In all three, mProcessCPU is copied from the later or added object
 * instead of being subtracted or summed. getStatValues maps a list of fixed statistic names to
 * locale-formatted strings for a subset of the fields.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A container for performance statistics of the current
 * transaction (logical unit).
 * <p>
 * Public methods access the data held by this object.
 * <p>
 * No protected or private methods.
 *
 **/

public class LUStatistic
{
  /**
   * Public constant string; no method in this class reads it.
   */
  public static final String COPYRIGHT =
    "Copyright (c) 2004  Example Corp.";
  /**
   * Computed once, when the class is initialized, by passing the revision keyword string to
   * ModuleVersion.register. The class keeps whatever that call returns and never reads it again
   * here.
   */
  public static final String VERSION = ModuleVersion.register(
    "$Id: LUStatistic.java,v 1.22 2007/04/11 18:25:30 dev_user Exp $");


  /**
   * The statistics start here. Double fields hold CPU and elapsed amounts, and int fields hold
   * counts and byte sizes. Each starts at zero from its initializer. Because the fields are
   * protected, subclasses and other classes in this package can read and write them directly,
   * bypassing the setters. getDeltaStatistic relies on that to reach into two other instances. The
   * unit of the double values is whatever callers pass to the setters; nothing here converts them.
   */
  protected double mActivationDataTimeCPU = 0.0;
  /**
   * Paired with the CPU field above. Like every elapsed/CPU pair below, the two values are
   * combined independently by the delta and add methods, so nothing keeps CPU at or below elapsed.
   */
  protected double mActivationDataTimeElapsed = 0.0;
  /**
   * Plain int counter. Like every int field, it wraps silently in Java if add pushes it past
   * Integer.MAX_VALUE.
   */
  protected int mActivityCount = 0;
  /**
   * The only int counter whose accessors sit at the very end of the class. getStatValues reports
   * it under the name pxAlertCount.
   */
  protected int mAlertCount = 0;
  protected int mCommitCount = 0;
  /**
   * Reported by getStatValues as pxCommitElapsed, with two fraction digits.
   */
  protected double mCommitElapsed = 0.0;
  protected int mCommitRowCount = 0;
  protected int mConnectCount = 0;
  protected double mConnectElapsed = 0.0;
  /**
   * Kept apart from mInputBytes further down. setDBInputBytes writes here even though its
   * parameter is named inputBytes.
   */
  protected int mDBInputBytes = 0;
  /**
   * Count reported by getStatValues under pxDBOpExceedingThresholdCount. The threshold itself is
   * not stored in this class.
   */
  protected int mDBOpExceedingThresholdCount = 0;
  protected int mDBOutputBytes = 0;
  protected int mDeclarativeRuleReadCount = 0;
  /**
   * A separate counter from mDeclarativeRulesInvokedCount on the next line. Neither value is
   * derived from the other, and the combining methods treat both alike.
   */
  protected int mDeclarativeRulesInvokedBackgroundCount = 0;
  protected int mDeclarativeRulesInvokedCount = 0;
  /**
   * The CPU and elapsed pair for declarative rule invocation. getStatValues names them
   * differently: pxDeclarativeRulesInvokedCPU for this one and the shorter
   * pxDeclRulesInvokedElapsed for the next.
   */
  protected double mDeclarativeRulesInvokedCPU = 0.0;
  protected double mDeclarativeRulesInvokedElapsed = 0.0;
  /**
   * Count, CPU and elapsed for declarative rule lookups. Only the CPU and elapsed values are
   * reachable through getStatValues.
   */
  protected int mDeclarativeRulesLookupCount = 0;
  protected double mDeclarativeRulesLookupCPU = 0.0;
  protected double mDeclarativeRulesLookupElapsed = 0.0;
  protected int mFlowCount = 0;
  protected int mIndexCount = 0;
  protected int mInputBytes = 0;
  protected int mInteractions = 0;
  /**
   * Java assemble has four fields, one more than the compile, generate, step and syntax groups.
   * The extra one is mJavaAssembleHLElapsed, an elapsed value with no matching count or CPU field.
   */
  protected int mJavaAssembleCount = 0;
  protected double mJavaAssembleCPU = 0.0;
  protected double mJavaAssembleElapsed = 0.0;
  protected double mJavaAssembleHLElapsed = 0.0;
  /**
   * The compile, generate, step and syntax groups each keep a count, a CPU amount and an elapsed
   * amount. getStatValues exposes compile and syntax CPU and elapsed. It exposes neither the
   * generate nor the step fields, which are reachable only through their accessors.
   */
  protected int mJavaCompileCount = 0;
  protected double mJavaCompileCPU = 0.0;
  protected double mJavaCompileElapsed = 0.0;
  protected int mJavaGenerateCount = 0;
  protected double mJavaGenerateCPU = 0.0;
  protected double mJavaGenerateElapsed = 0.0;
  protected int mJavaStepCount = 0;
  protected double mJavaStepCPU = 0.0;
  protected double mJavaStepElapsed = 0.0;
  protected int mJavaSyntaxCount = 0;
  protected double mJavaSyntaxCPU = 0.0;
  protected double mJavaSyntaxElapsed = 0.0;
  protected int mLegacyRuleAPIUsedCount = 0;
  /**
   * Six list counters, split by whether rows or lists were counted and by stream kind: filtered,
   * unfiltered or none. Only the three row counters have names in getStatValues.
   */
  protected int mListRowWithFilteredStreamCount  = 0;
  protected int mListRowWithoutStreamCount = 0;
  protected int mListRowWithUnfilteredStreamCount = 0;
  protected int mListWithFilteredStreamCount  = 0;
  protected int mListWithoutStreamCount = 0;
  protected int mListWithUnfilteredStreamCount = 0;
  /**
   * Plain count with accessors. getStatValues has no name for it.
   */
  protected int mLookupListDBFetches = 0;
  protected int mNewFUAInstances = 0;
  /**
   * The other-browse group has CPU, elapsed, filter count, filter CPU and returned count. Unlike
   * the rule-browse group below, it has no filter elapsed field.
   */
  protected double mOtherBrowseCPU = 0.0;
  protected double mOtherBrowseElapsed = 0.0;
  protected int mOtherBrowseFilterCnt = 0;
  protected double mOtherBrowseFilterCPU = 0.0;
  protected int mOtherBrowseReturned = 0;
  /**
   * mOtherCount and mOtherFromCacheCount are independent counters. The code never checks that the
   * cached count stays below the total.
   */
  protected int mOtherCount = 0;
  protected int mOtherFromCacheCount = 0;
  /**
   * Other I/O count, CPU and elapsed. The CPU and elapsed values are reported by getStatValues as
   * pxOtherIOCPU and pxOtherIOElapsed.
   */
  protected int mOtherIOCount = 0;
  protected double mOtherIOCPU = 0.0;
  protected double mOtherIOElapsed = 0.0;
  protected int mOutputBytes = 0;
  /**
   * mParseRuleTime carries no Elapsed suffix, but it is the elapsed partner of mParseRuleTimeCPU.
   * The combining methods treat both as plain doubles.
   */
  protected int mParseRuleCount = 0;
  protected double mParseRuleTime = 0.0;
  protected double mParseRuleTimeCPU = 0.0;
  /**
   * The passivation count and timings follow the same subtract and sum rules as every other field.
   */
  protected int mPassivationCount = 0;
  protected double mPassivationDataTimeCPU = 0.0;
  protected double mPassivationDataTimeElapsed = 0.0;
  protected double mPassivationIdleTimeElapsed = 0.0;
  /**
   * These three size values are ints and get no special handling. The delta methods subtract them
   * and add sums them, exactly like counters. Average 100 before and 140 after therefore gives a
   * delta of 40.
   */
  protected int mPassivationSizeAverage = 0;
  protected int mPassivationSizeLast = 0;
  protected int mPassivationSizePeak = 0;
  protected int mProceduralRuleReadCount = 0;
  /**
   * The one field the combining methods never subtract or sum. getDeltaStatistic and
   * takeDifference copy it from the later snapshot, and add copies it from the added object. After
   * any of them it holds a snapshot value, not an amount for an interval. clear and the
   * initializer still set it to zero.
   */
  protected double mProcessCPU = 0.0;
  protected int mPropertyReadCount = 0;
  /**
   * Four RDB counters, split by row versus operation and by whether a stream was involved. Their
   * setters take parameter names without the RDB prefix.
   */
  protected int mRDBRowWithoutStreamCount = 0;
  protected int mRDBRowWithStreamCount = 0;
  protected int mRDBWithoutStreamCount = 0;
  protected int mRDBWithStreamCount = 0;
  /**
   * Count, CPU and elapsed for reference property use, combined like every other field.
   */
  protected int mReferencePropertyUseCount = 0;
  protected double mReferencePropertyUseCPU = 0.0;
  protected double mReferencePropertyUseElapsed = 0.0;
  /**
   * The rule-browse group is the fullest browse group here. getStatValues exposes its CPU,
   * elapsed, filter CPU and filter elapsed, but not the filter count or the returned count.
   */
  protected double mRuleBrowseCPU = 0.0;
  protected double mRuleBrowseElapsed = 0.0;
  protected int mRuleBrowseFilterCnt = 0;
  protected double mRuleBrowseFilterCPU = 0.0;
  protected double mRuleBrowseFilterElapsed = 0.0;
  protected int mRuleBrowseReturned = 0;
  /**
   * mRuleCount and mRuleFromCacheCount are independent ints. mRuleCPU and mRuleIOElapsed are
   * reported by getStatValues as pxRuleCPU and pxRuleIOElapsed.
   */
  protected int mRuleCount = 0;
  protected double mRuleCPU = 0.0;
  protected int mRuleFromCacheCount = 0;
  protected double mRuleIOElapsed = 0.0;
  /**
   * mRulesExecuted and mRulesUsed are separate counters; neither is derived from the other here.
   */
  protected int mRulesExecuted = 0;
  protected int mRulesUsed = 0;
  /**
   * Four run counters, all plain ints with no use in getStatValues.
   */
  protected int mRunModelCount = 0;
  protected int mRunOtherRuleCount = 0;
  protected int mRunStreamCount = 0;
  protected int mRunWhenCount = 0;
  /**
   * Two triples of count, CPU and elapsed, for the clipboard and the context saved after an
   * interaction.
   */
  protected int mSavedClipboardAfterInteractionCount = 0;
  protected double mSavedClipboardAfterInteractionCPU = 0.0;
  protected double mSavedClipboardAfterInteractionElapsed = 0.0;
  protected int mSavedContextAfterInteractionCount = 0;
  protected double mSavedContextAfterInteractionCPU = 0.0;
  protected double mSavedContextAfterInteractionElapsed = 0.0;
  /**
   * Service activity, inbound and outbound mapping, count, data volume and file-record count.
   * mServiceDataVolume is an int, so a summed volume wraps past Integer.MAX_VALUE.
   */
  protected double mServiceActivityCPU = 0.0;
  protected double mServiceActivityTime = 0.0;
  protected int mServiceCount = 0;
  protected int mServiceDataVolume = 0;
  protected double mServiceInMapReqCPU = 0.0;
  protected double mServiceInMapReqTime = 0.0;
  protected int mServiceNumFileRecords = 0;
  protected double mServiceOutMapReqCPU = 0.0;
  protected double mServiceOutMapReqTime = 0.0;
  /**
   * The total request CPU and time. getStatValues reports them as pxTotalReqCPU and
   * pxTotalReqTime.
   */
  protected double mTotalReqCPU = 0.0;
  protected double mTotalReqTime = 0.0;
  /**
   * Reported by getStatValues under pxTrackedPropertyChangesCount, formatted as a grouped integer.
   */
  protected int mTrackedPropertyChangesCount = 0;

  /**
   * Two use counters for declaratively computed expressions. They are declared apart from the
   * other fields, but getDeltaStatistic, takeDifference and add each combine them.
   */
  protected int mDeclExprCtxFreeUseCount = 0;
  protected int mDeclExprCtxSensUseCount = 0;
  
  // encryption times
  protected double mEncryptElapsed = 0.0;
  protected double mEncryptCPU = 0.0;
  protected double mDecryptElapsed = 0.0;
  protected double mDecryptCPU = 0.0;

  // #encryptions and #decryptions
  protected int mEncryptCount = 0;
  protected int mDecryptCount = 0;



  /**
   * Calculates the difference in statistics between a pair of statistics.
   * @param aInitialStat The first statistic in the pair.
   * @param aFinalStat The second statistic in the pair.
   */
  public static LUStatistic getDeltaStatistic(LUStatistic aInitialStat, LUStatistic aFinalStat)
    {
    // The result object comes from LUStatisticFactory.acquire(). Every statistic field is assigned
    // below, so values the acquired object held beforehand do not carry into the result. Neither
    // argument is modified. A null argument throws NullPointerException at the first subtraction,
    // after the object has already been acquired.
    LUStatistic delta = LUStatisticFactory.acquire();
               
    // Each line computes final minus initial. Example: mActivationDataTimeCPU of 1.25 initially
    // and 3.75 finally gives 2.5. If the initial object is the later snapshot, every field comes
    // out negative. Int differences wrap silently if they leave the int range.
    delta.mActivationDataTimeCPU = aFinalStat.mActivationDataTimeCPU - aInitialStat.mActivationDataTimeCPU;
    delta.mActivationDataTimeElapsed = aFinalStat.mActivationDataTimeElapsed - aInitialStat.mActivationDataTimeElapsed;
    delta.mActivityCount = aFinalStat.mActivityCount - aInitialStat.mActivityCount;
    delta.mAlertCount = aFinalStat.mAlertCount - aInitialStat.mAlertCount;
    // Worked count example: mCommitCount 4 in the initial snapshot and 9 in the final one gives 5
    // in the delta. mCommitRowCount and mCommitElapsed are handled the same way on the next lines.
    delta.mCommitCount = aFinalStat.mCommitCount - aInitialStat.mCommitCount;
    delta.mCommitElapsed = aFinalStat.mCommitElapsed - aInitialStat.mCommitElapsed;
    delta.mCommitRowCount = aFinalStat.mCommitRowCount - aInitialStat.mCommitRowCount;
    delta.mConnectCount = aFinalStat.mConnectCount - aInitialStat.mConnectCount;
    delta.mConnectElapsed = aFinalStat.mConnectElapsed - aInitialStat.mConnectElapsed;
    delta.mDBInputBytes = aFinalStat.mDBInputBytes - aInitialStat.mDBInputBytes;
    delta.mDBOpExceedingThresholdCount = aFinalStat.mDBOpExceedingThresholdCount - aInitialStat.mDBOpExceedingThresholdCount;
    delta.mDBOutputBytes = aFinalStat.mDBOutputBytes - aInitialStat.mDBOutputBytes;
    delta.mDeclarativeRuleReadCount = aFinalStat.mDeclarativeRuleReadCount - aInitialStat.mDeclarativeRuleReadCount;
    delta.mDeclarativeRulesInvokedBackgroundCount = aFinalStat.mDeclarativeRulesInvokedBackgroundCount - aInitialStat.mDeclarativeRulesInvokedBackgroundCount;
    delta.mDeclarativeRulesInvokedCPU = aFinalStat.mDeclarativeRulesInvokedCPU - aInitialStat.mDeclarativeRulesInvokedCPU;
    delta.mDeclarativeRulesInvokedCount = aFinalStat.mDeclarativeRulesInvokedCount - aInitialStat.mDeclarativeRulesInvokedCount;
    delta.mDeclarativeRulesInvokedElapsed = aFinalStat.mDeclarativeRulesInvokedElapsed - aInitialStat.mDeclarativeRulesInvokedElapsed;
    delta.mDeclarativeRulesLookupCPU = aFinalStat.mDeclarativeRulesLookupCPU - aInitialStat.mDeclarativeRulesLookupCPU;
    delta.mDeclarativeRulesLookupCount = aFinalStat.mDeclarativeRulesLookupCount - aInitialStat.mDeclarativeRulesLookupCount;
    delta.mDeclarativeRulesLookupElapsed = aFinalStat.mDeclarativeRulesLookupElapsed - aInitialStat.mDeclarativeRulesLookupElapsed;
    // The two expression use counters are subtracted here, in the middle of the list, not after
    // it. Their place in the block does not matter because each line reads only the two arguments.
    delta.mDeclExprCtxFreeUseCount = aFinalStat.mDeclExprCtxFreeUseCount - aInitialStat.mDeclExprCtxFreeUseCount;
    delta.mDeclExprCtxSensUseCount = aFinalStat.mDeclExprCtxSensUseCount - aInitialStat.mDeclExprCtxSensUseCount;
    delta.mFlowCount = aFinalStat.mFlowCount - aInitialStat.mFlowCount;
    delta.mIndexCount = aFinalStat.mIndexCount - aInitialStat.mIndexCount;
    delta.mInputBytes = aFinalStat.mInputBytes - aInitialStat.mInputBytes;
    delta.mInteractions = aFinalStat.mInteractions - aInitialStat.mInteractions;
    delta.mJavaAssembleCPU = aFinalStat.mJavaAssembleCPU - aInitialStat.mJavaAssembleCPU;
    delta.mJavaAssembleCount = aFinalStat.mJavaAssembleCount - aInitialStat.mJavaAssembleCount;
    delta.mJavaAssembleElapsed = aFinalStat.mJavaAssembleElapsed - aInitialStat.mJavaAssembleElapsed;
    delta.mJavaAssembleHLElapsed = aFinalStat.mJavaAssembleHLElapsed - aInitialStat.mJavaAssembleHLElapsed;
    delta.mJavaCompileCPU = aFinalStat.mJavaCompileCPU - aInitialStat.mJavaCompileCPU;
    delta.mJavaCompileCount = aFinalStat.mJavaCompileCount - aInitialStat.mJavaCompileCount;
    delta.mJavaCompileElapsed = aFinalStat.mJavaCompileElapsed - aInitialStat.mJavaCompileElapsed;
    delta.mJavaGenerateCPU = aFinalStat.mJavaGenerateCPU - aInitialStat.mJavaGenerateCPU;
    delta.mJavaGenerateCount = aFinalStat.mJavaGenerateCount - aInitialStat.mJavaGenerateCount;
    delta.mJavaGenerateElapsed = aFinalStat.mJavaGenerateElapsed - aInitialStat.mJavaGenerateElapsed;
    delta.mJavaStepCPU = aFinalStat.mJavaStepCPU - aInitialStat.mJavaStepCPU;
    delta.mJavaStepCount = aFinalStat.mJavaStepCount - aInitialStat.mJavaStepCount;
    delta.mJavaStepElapsed = aFinalStat.mJavaStepElapsed - aInitialStat.mJavaStepElapsed;
    delta.mJavaSyntaxCPU = aFinalStat.mJavaSyntaxCPU - aInitialStat.mJavaSyntaxCPU;
    delta.mJavaSyntaxCount = aFinalStat.mJavaSyntaxCount - aInitialStat.mJavaSyntaxCount;
    delta.mJavaSyntaxElapsed = aFinalStat.mJavaSyntaxElapsed - aInitialStat.mJavaSyntaxElapsed;
    delta.mLegacyRuleAPIUsedCount = aFinalStat.mLegacyRuleAPIUsedCount - aInitialStat.mLegacyRuleAPIUsedCount;
    delta.mListRowWithFilteredStreamCount  = aFinalStat.mListRowWithFilteredStreamCount - aInitialStat.mListRowWithFilteredStreamCount;
    delta.mListRowWithoutStreamCount = aFinalStat.mListRowWithoutStreamCount - aInitialStat.mListRowWithoutStreamCount;
    delta.mListRowWithUnfilteredStreamCount = aFinalStat.mListRowWithUnfilteredStreamCount - aInitialStat.mListRowWithUnfilteredStreamCount;
    delta.mListWithFilteredStreamCount  = aFinalStat.mListWithFilteredStreamCount - aInitialStat.mListWithFilteredStreamCount;
    delta.mListWithoutStreamCount = aFinalStat.mListWithoutStreamCount - aInitialStat.mListWithoutStreamCount;
    delta.mListWithUnfilteredStreamCount = aFinalStat.mListWithUnfilteredStreamCount - aInitialStat.mListWithUnfilteredStreamCount;
    delta.mLookupListDBFetches = aFinalStat.mLookupListDBFetches - aInitialStat.mLookupListDBFetches;
    delta.mNewFUAInstances = aFinalStat.mNewFUAInstances - aInitialStat.mNewFUAInstances;
    delta.mOtherBrowseCPU = aFinalStat.mOtherBrowseCPU - aInitialStat.mOtherBrowseCPU;
    delta.mOtherBrowseElapsed = aFinalStat.mOtherBrowseElapsed - aInitialStat.mOtherBrowseElapsed;
    delta.mOtherBrowseFilterCPU = aFinalStat.mOtherBrowseFilterCPU - aInitialStat.mOtherBrowseFilterCPU;
    delta.mOtherBrowseFilterCnt = aFinalStat.mOtherBrowseFilterCnt - aInitialStat.mOtherBrowseFilterCnt;
    delta.mOtherBrowseReturned = aFinalStat.mOtherBrowseReturned - aInitialStat.mOtherBrowseReturned;
    delta.mOtherCount = aFinalStat.mOtherCount - aInitialStat.mOtherCount;
    delta.mOtherFromCacheCount = aFinalStat.mOtherFromCacheCount - aInitialStat.mOtherFromCacheCount;
    delta.mOtherIOCPU = aFinalStat.mOtherIOCPU - aInitialStat.mOtherIOCPU;
    delta.mOtherIOCount = aFinalStat.mOtherIOCount - aInitialStat.mOtherIOCount;
    delta.mOtherIOElapsed = aFinalStat.mOtherIOElapsed - aInitialStat.mOtherIOElapsed;
    delta.mOutputBytes = aFinalStat.mOutputBytes - aInitialStat.mOutputBytes;
    delta.mParseRuleCount = aFinalStat.mParseRuleCount - aInitialStat.mParseRuleCount;
    delta.mParseRuleTime = aFinalStat.mParseRuleTime - aInitialStat.mParseRuleTime;
    delta.mParseRuleTimeCPU = aFinalStat.mParseRuleTimeCPU - aInitialStat.mParseRuleTimeCPU;
    delta.mPassivationCount = aFinalStat.mPassivationCount - aInitialStat.mPassivationCount;
    delta.mPassivationDataTimeCPU = aFinalStat.mPassivationDataTimeCPU - aInitialStat.mPassivationDataTimeCPU;
    delta.mPassivationDataTimeElapsed = aFinalStat.mPassivationDataTimeElapsed - aInitialStat.mPassivationDataTimeElapsed;
    delta.mPassivationIdleTimeElapsed = aFinalStat.mPassivationIdleTimeElapsed - aInitialStat.mPassivationIdleTimeElapsed;
    // The passivation size fields are subtracted like counters. A peak of 500 before and 800 after
    // yields 300, the change in the stored peak.
    delta.mPassivationSizeAverage = aFinalStat.mPassivationSizeAverage - aInitialStat.mPassivationSizeAverage;
    delta.mPassivationSizeLast = aFinalStat.mPassivationSizeLast - aInitialStat.mPassivationSizeLast;
    delta.mPassivationSizePeak = aFinalStat.mPassivationSizePeak - aInitialStat.mPassivationSizePeak;
    delta.mProceduralRuleReadCount = aFinalStat.mProceduralRuleReadCount - aInitialStat.mProceduralRuleReadCount;
    delta.mPropertyReadCount = aFinalStat.mPropertyReadCount - aInitialStat.mPropertyReadCount;
    delta.mRDBRowWithoutStreamCount = aFinalStat.mRDBRowWithoutStreamCount - aInitialStat.mRDBRowWithoutStreamCount;
    delta.mRDBRowWithStreamCount = aFinalStat.mRDBRowWithStreamCount - aInitialStat.mRDBRowWithStreamCount;
    delta.mRDBWithoutStreamCount = aFinalStat.mRDBWithoutStreamCount - aInitialStat.mRDBWithoutStreamCount;
    delta.mRDBWithStreamCount = aFinalStat.mRDBWithStreamCount - aInitialStat.mRDBWithStreamCount;
    delta.mReferencePropertyUseCount = aFinalStat.mReferencePropertyUseCount - aInitialStat.mReferencePropertyUseCount;
    delta.mReferencePropertyUseCPU = aFinalStat.mReferencePropertyUseCPU - aInitialStat.mReferencePropertyUseCPU;
    delta.mReferencePropertyUseElapsed = aFinalStat.mReferencePropertyUseElapsed - aInitialStat.mReferencePropertyUseElapsed;
    delta.mRuleBrowseCPU = aFinalStat.mRuleBrowseCPU - aInitialStat.mRuleBrowseCPU;
    delta.mRuleBrowseElapsed = aFinalStat.mRuleBrowseElapsed - aInitialStat.mRuleBrowseElapsed;
    delta.mRuleBrowseFilterCPU = aFinalStat.mRuleBrowseFilterCPU - aInitialStat.mRuleBrowseFilterCPU;
    delta.mRuleBrowseFilterCnt = aFinalStat.mRuleBrowseFilterCnt - aInitialStat.mRuleBrowseFilterCnt;
    delta.mRuleBrowseFilterElapsed = aFinalStat.mRuleBrowseFilterElapsed - aInitialStat.mRuleBrowseFilterElapsed;
    delta.mRuleBrowseReturned = aFinalStat.mRuleBrowseReturned - aInitialStat.mRuleBrowseReturned;
    delta.mRuleCPU = aFinalStat.mRuleCPU - aInitialStat.mRuleCPU;
    delta.mRuleCount = aFinalStat.mRuleCount - aInitialStat.mRuleCount;
    delta.mRuleFromCacheCount = aFinalStat.mRuleFromCacheCount - aInitialStat.mRuleFromCacheCount;
    delta.mRuleIOElapsed = aFinalStat.mRuleIOElapsed - aInitialStat.mRuleIOElapsed;
    delta.mRulesExecuted = aFinalStat.mRulesExecuted - aInitialStat.mRulesExecuted;
    delta.mRulesUsed = aFinalStat.mRulesUsed - aInitialStat.mRulesUsed;
    delta.mRunModelCount = aFinalStat.mRunModelCount - aInitialStat.mRunModelCount;
    delta.mRunOtherRuleCount = aFinalStat.mRunOtherRuleCount - aInitialStat.mRunOtherRuleCount;
    delta.mRunStreamCount = aFinalStat.mRunStreamCount - aInitialStat.mRunStreamCount;
    delta.mRunWhenCount = aFinalStat.mRunWhenCount - aInitialStat.mRunWhenCount;
    delta.mSavedClipboardAfterInteractionCPU = aFinalStat.mSavedClipboardAfterInteractionCPU - aInitialStat.mSavedClipboardAfterInteractionCPU;
    delta.mSavedClipboardAfterInteractionCount = aFinalStat.mSavedClipboardAfterInteractionCount - aInitialStat.mSavedClipboardAfterInteractionCount;
    delta.mSavedClipboardAfterInteractionElapsed = aFinalStat.mSavedClipboardAfterInteractionElapsed - aInitialStat.mSavedClipboardAfterInteractionElapsed;
    delta.mSavedContextAfterInteractionCPU = aFinalStat.mSavedContextAfterInteractionCPU - aInitialStat.mSavedContextAfterInteractionCPU;
    delta.mSavedContextAfterInteractionCount = aFinalStat.mSavedContextAfterInteractionCount - aInitialStat.mSavedContextAfterInteractionCount;
    delta.mSavedContextAfterInteractionElapsed = aFinalStat.mSavedContextAfterInteractionElapsed - aInitialStat.mSavedContextAfterInteractionElapsed;
    delta.mServiceActivityCPU = aFinalStat.mServiceActivityCPU - aInitialStat.mServiceActivityCPU;
    delta.mServiceActivityTime = aFinalStat.mServiceActivityTime - aInitialStat.mServiceActivityTime;
    delta.mServiceCount = aFinalStat.mServiceCount - aInitialStat.mServiceCount;
    delta.mServiceDataVolume = aFinalStat.mServiceDataVolume - aInitialStat.mServiceDataVolume;
    delta.mServiceInMapReqCPU = aFinalStat.mServiceInMapReqCPU - aInitialStat.mServiceInMapReqCPU;
    delta.mServiceInMapReqTime = aFinalStat.mServiceInMapReqTime - aInitialStat.mServiceInMapReqTime;
    delta.mServiceNumFileRecords = aFinalStat.mServiceNumFileRecords - aInitialStat.mServiceNumFileRecords;
    delta.mServiceOutMapReqCPU = aFinalStat.mServiceOutMapReqCPU - aInitialStat.mServiceOutMapReqCPU;
    delta.mServiceOutMapReqTime = aFinalStat.mServiceOutMapReqTime - aInitialStat.mServiceOutMapReqTime;
    delta.mTotalReqCPU = aFinalStat.mTotalReqCPU - aInitialStat.mTotalReqCPU;
    delta.mTotalReqTime = aFinalStat.mTotalReqTime - aInitialStat.mTotalReqTime;
	// The tracked property changes count is subtracted like the other ints.
	delta.mTrackedPropertyChangesCount = aFinalStat.mTrackedPropertyChangesCount - aInitialStat.mTrackedPropertyChangesCount;

    // The encryption and decryption CPU, elapsed and count fields are subtracted the same way.
    delta.mEncryptCPU = aFinalStat.mEncryptCPU - aInitialStat.mEncryptCPU;
    delta.mEncryptElapsed = aFinalStat.mEncryptElapsed - aInitialStat.mEncryptElapsed;
    delta.mDecryptCPU = aFinalStat.mDecryptCPU - aInitialStat.mDecryptCPU;
    delta.mDecryptElapsed = aFinalStat.mDecryptElapsed - aInitialStat.mDecryptElapsed;

    delta.mEncryptCount = aFinalStat.mEncryptCount - aInitialStat.mEncryptCount;
    delta.mDecryptCount = aFinalStat.mDecryptCount - aInitialStat.mDecryptCount;


    // Take the final Process CPU rather than a difference
    delta.mProcessCPU = aFinalStat.mProcessCPU;

    // The caller receives the acquired object. Nothing in this method hands it back to the
    // factory.
    return delta;
    }

  /**
   * Constructor; starts with all statistics cleared.
   */
  public LUStatistic() { clear(); }

  /**
   * Clears all statistics.
   */
  public void clear()
    {
    // Sets each listed field back to zero in place, so one object can be reused as a fresh
    // starting point without going back to the factory. Ints are set to 0 and doubles to 0.0. The
    // constructor also calls it, although the field initializers have already zeroed everything by
    // then.
    mActivationDataTimeCPU = 0.0;
    mActivationDataTimeElapsed = 0.0;
    mActivityCount = 0;
    mAlertCount = 0;
    mCommitCount = 0;
    mCommitElapsed = 0.0;
    mCommitRowCount = 0;
    mConnectCount = 0;
    mConnectElapsed = 0.0;
    mDBInputBytes = 0;
    mDBOpExceedingThresholdCount = 0;
    mDBOutputBytes = 0;
    mDeclarativeRuleReadCount = 0;
    mDeclarativeRulesInvokedBackgroundCount = 0;
    mDeclarativeRulesInvokedCount = 0;
    mDeclarativeRulesInvokedCPU = 0.0;
    mDeclarativeRulesInvokedElapsed = 0.0;
    mDeclarativeRulesLookupCount = 0;
    mDeclarativeRulesLookupCPU = 0.0;
    mDeclarativeRulesLookupElapsed = 0.0;
    mFlowCount = 0;
    mIndexCount = 0;
    mInputBytes = 0;
    mInteractions = 0;
    mJavaAssembleCount = 0;
    mJavaAssembleCPU = 0.0;
    mJavaAssembleElapsed = 0.0;
    mJavaAssembleHLElapsed = 0.0;
    mJavaCompileCount = 0;
    mJavaCompileCPU = 0.0;
    mJavaCompileElapsed = 0.0;
    mJavaGenerateCount = 0;
    mJavaGenerateCPU = 0.0;
    mJavaGenerateElapsed = 0.0;
    mJavaStepCount = 0;
    mJavaStepCPU = 0.0;
    mJavaStepElapsed = 0.0;
    mJavaSyntaxCount = 0;
    mJavaSyntaxCPU = 0.0;
    mJavaSyntaxElapsed = 0.0;
    mLegacyRuleAPIUsedCount = 0;
    mListRowWithFilteredStreamCount  = 0;
    mListRowWithoutStreamCount = 0;
    mListRowWithUnfilteredStreamCount = 0;
    mListWithFilteredStreamCount  = 0;
    mListWithoutStreamCount = 0;
    mListWithUnfilteredStreamCount = 0;
    mLookupListDBFetches = 0;
    mNewFUAInstances = 0;
    mOtherBrowseCPU = 0.0;
    mOtherBrowseElapsed = 0.0;
    mOtherBrowseFilterCnt = 0;
    mOtherBrowseFilterCPU = 0.0;
    mOtherBrowseReturned = 0;
    mOtherCount = 0;
    mOtherFromCacheCount = 0;
    mOtherIOCount = 0;
    mOtherIOCPU = 0.0;
    mOtherIOElapsed = 0.0;
    mOutputBytes = 0;
    mParseRuleCount = 0;
    mParseRuleTime = 0.0;
    mParseRuleTimeCPU = 0.0;
    mPassivationCount = 0;
    mPassivationDataTimeCPU = 0.0;
    mPassivationDataTimeElapsed = 0.0;
    mPassivationIdleTimeElapsed = 0.0;
    mPassivationSizeAverage = 0;
    mPassivationSizeLast = 0;
    mPassivationSizePeak = 0;
    mProceduralRuleReadCount = 0;
    // mProcessCPU is zeroed here, although no combining method ever subtracts or sums it.
    mProcessCPU = 0.0;
    mPropertyReadCount = 0;
    mRDBRowWithoutStreamCount = 0;
    mRDBRowWithStreamCount = 0;
    mRDBWithoutStreamCount = 0;
    mRDBWithStreamCount = 0;
    mReferencePropertyUseCount = 0;
    mReferencePropertyUseCPU = 0.0;
    mReferencePropertyUseElapsed = 0.0;
    mRuleBrowseCPU = 0.0;
    mRuleBrowseElapsed = 0.0;
    mRuleBrowseFilterCnt = 0;
    mRuleBrowseFilterCPU = 0.0;
    mRuleBrowseFilterElapsed = 0.0;
    mRuleBrowseReturned = 0;
    mRuleCount = 0;
    mRuleCPU = 0.0;
    mRuleFromCacheCount = 0;
    mRuleIOElapsed = 0.0;
    mRulesExecuted = 0;
    mRulesUsed = 0;
    mRunModelCount = 0;
    mRunOtherRuleCount = 0;
    mRunStreamCount = 0;
    mRunWhenCount = 0;
    mSavedClipboardAfterInteractionCount = 0;
    mSavedClipboardAfterInteractionCPU = 0.0;
    mSavedClipboardAfterInteractionElapsed = 0.0;
    mSavedContextAfterInteractionCount = 0;
    mSavedContextAfterInteractionCPU = 0.0;
    mSavedContextAfterInteractionElapsed = 0.0;
    mServiceActivityCPU = 0.0;
    mServiceActivityTime = 0.0;
    mServiceCount = 0;
    mServiceDataVolume = 0;
    mServiceInMapReqCPU = 0.0;
    mServiceInMapReqTime = 0.0;
    mServiceNumFileRecords = 0;
    mServiceOutMapReqCPU = 0.0;
    mServiceOutMapReqTime = 0.0;
    mTotalReqCPU = 0.0;
    mTotalReqTime = 0.0;
    mTrackedPropertyChangesCount = 0;

    // The encryption and decryption timings and counts come last.
    mEncryptCPU = 0.0;
    mEncryptElapsed = 0.0;
    mDecryptCPU = 0.0;
    mDecryptElapsed = 0.0;
    mEncryptCount = 0;
    mDecryptCount = 0;

    }

  /**
   * Calculate the finish value minus the start value.
   * @param aStatistic The value from which to subtract this
   *  object's value.
   */
  public void takeDifference(LUStatistic aStatistic)
    {
    // Works in place. Before the call this object holds the start snapshot and the argument the
    // finish snapshot; afterwards each field holds finish minus start, and the argument is
    // unchanged. Example: mActivityCount 4 here and 9 in the argument leaves 5. A second call with
    // the same argument gives 9 − 5 = 4, so the call must happen exactly once. mProcessCPU is
    // copied from the argument. Passing this object itself zeroes every field except mProcessCPU,
    // which keeps its value.
    mActivationDataTimeCPU = aStatistic.mActivationDataTimeCPU - mActivationDataTimeCPU;
    mActivationDataTimeElapsed = aStatistic.mActivationDataTimeElapsed - mActivationDataTimeElapsed;
    mActivityCount = aStatistic.mActivityCount - mActivityCount;
    // Each line reads the argument's value before overwriting this object's field, so the order of
    // the lines does not matter.
    mAlertCount  = aStatistic.mAlertCount - mAlertCount;
    mCommitCount = aStatistic.mCommitCount - mCommitCount;
    mCommitElapsed = aStatistic.mCommitElapsed - mCommitElapsed;
    mCommitRowCount = aStatistic.mCommitRowCount - mCommitRowCount;
    mConnectCount = aStatistic.mConnectCount - mConnectCount;
    mConnectElapsed = aStatistic.mConnectElapsed - mConnectElapsed;
    mDBInputBytes = aStatistic.mDBInputBytes - mDBInputBytes;
    mDBOpExceedingThresholdCount = aStatistic.mDBOpExceedingThresholdCount - mDBOpExceedingThresholdCount;
    mDBOutputBytes = aStatistic.mDBOutputBytes - mDBOutputBytes;
    mDeclarativeRuleReadCount = aStatistic.mDeclarativeRuleReadCount - mDeclarativeRuleReadCount;
    mDeclarativeRulesInvokedBackgroundCount = aStatistic.mDeclarativeRulesInvokedBackgroundCount - mDeclarativeRulesInvokedBackgroundCount;
    mDeclarativeRulesInvokedCPU = aStatistic.mDeclarativeRulesInvokedCPU - mDeclarativeRulesInvokedCPU;
    mDeclarativeRulesInvokedCount = aStatistic.mDeclarativeRulesInvokedCount - mDeclarativeRulesInvokedCount;
    mDeclarativeRulesInvokedElapsed = aStatistic.mDeclarativeRulesInvokedElapsed - mDeclarativeRulesInvokedElapsed;
    mDeclarativeRulesLookupCPU = aStatistic.mDeclarativeRulesLookupCPU - mDeclarativeRulesLookupCPU;
    mDeclarativeRulesLookupCount = aStatistic.mDeclarativeRulesLookupCount - mDeclarativeRulesLookupCount;
    mDeclarativeRulesLookupElapsed = aStatistic.mDeclarativeRulesLookupElapsed - mDeclarativeRulesLookupElapsed;
    // The expression use counters are differenced here as well, so the in-place result covers the
    // same fields as getDeltaStatistic.
    mDeclExprCtxFreeUseCount = aStatistic.mDeclExprCtxFreeUseCount - mDeclExprCtxFreeUseCount;
    mDeclExprCtxSensUseCount = aStatistic.mDeclExprCtxSensUseCount - mDeclExprCtxSensUseCount;
    mFlowCount = aStatistic.mFlowCount - mFlowCount;
    mIndexCount = aStatistic.mIndexCount - mIndexCount;
    mInputBytes = aStatistic.mInputBytes - mInputBytes;
    mInteractions = aStatistic.mInteractions - mInteractions;
    mJavaAssembleCPU = aStatistic.mJavaAssembleCPU - mJavaAssembleCPU;
    mJavaAssembleCount = aStatistic.mJavaAssembleCount - mJavaAssembleCount;
    mJavaAssembleElapsed = aStatistic.mJavaAssembleElapsed - mJavaAssembleElapsed;
    mJavaAssembleHLElapsed = aStatistic.mJavaAssembleHLElapsed - mJavaAssembleHLElapsed;
    mJavaCompileCPU = aStatistic.mJavaCompileCPU - mJavaCompileCPU;
    mJavaCompileCount = aStatistic.mJavaCompileCount - mJavaCompileCount;
    mJavaCompileElapsed = aStatistic.mJavaCompileElapsed - mJavaCompileElapsed;
    mJavaGenerateCPU = aStatistic.mJavaGenerateCPU - mJavaGenerateCPU;
    mJavaGenerateCount = aStatistic.mJavaGenerateCount - mJavaGenerateCount;
    mJavaGenerateElapsed = aStatistic.mJavaGenerateElapsed - mJavaGenerateElapsed;
    mJavaStepCPU = aStatistic.mJavaStepCPU - mJavaStepCPU;
    mJavaStepCount = aStatistic.mJavaStepCount - mJavaStepCount;
    mJavaStepElapsed = aStatistic.mJavaStepElapsed - mJavaStepElapsed;
    mJavaSyntaxCPU = aStatistic.mJavaSyntaxCPU - mJavaSyntaxCPU;
    mJavaSyntaxCount = aStatistic.mJavaSyntaxCount - mJavaSyntaxCount;
    mJavaSyntaxElapsed = aStatistic.mJavaSyntaxElapsed - mJavaSyntaxElapsed;
    mLegacyRuleAPIUsedCount = aStatistic.mLegacyRuleAPIUsedCount - mLegacyRuleAPIUsedCount;
    mListRowWithFilteredStreamCount  = aStatistic.mListRowWithFilteredStreamCount - mListRowWithFilteredStreamCount;
    mListRowWithoutStreamCount = aStatistic.mListRowWithoutStreamCount - mListRowWithoutStreamCount;
    mListRowWithUnfilteredStreamCount = aStatistic.mListRowWithUnfilteredStreamCount - mListRowWithUnfilteredStreamCount;
    mListWithFilteredStreamCount = aStatistic.mListWithFilteredStreamCount - mListWithFilteredStreamCount;
    mListWithUnfilteredStreamCount = aStatistic.mListWithUnfilteredStreamCount - mListWithUnfilteredStreamCount;
    mListWithoutStreamCount = aStatistic.mListWithoutStreamCount - mListWithoutStreamCount;
    mLookupListDBFetches = aStatistic.mLookupListDBFetches - mLookupListDBFetches;
    mNewFUAInstances = aStatistic.mNewFUAInstances - mNewFUAInstances;
    mOtherBrowseCPU = aStatistic.mOtherBrowseCPU - mOtherBrowseCPU;
    mOtherBrowseElapsed = aStatistic.mOtherBrowseElapsed - mOtherBrowseElapsed;
    mOtherBrowseFilterCPU = aStatistic.mOtherBrowseFilterCPU - mOtherBrowseFilterCPU;
    mOtherBrowseFilterCnt = aStatistic.mOtherBrowseFilterCnt - mOtherBrowseFilterCnt;
    mOtherBrowseReturned = aStatistic.mOtherBrowseReturned - mOtherBrowseReturned;
    mOtherCount = aStatistic.mOtherCount - mOtherCount;
    mOtherFromCacheCount = aStatistic.mOtherFromCacheCount - mOtherFromCacheCount;
    mOtherIOCPU = aStatistic.mOtherIOCPU - mOtherIOCPU;
    mOtherIOCount = aStatistic.mOtherIOCount - mOtherIOCount;
    mOtherIOElapsed = aStatistic.mOtherIOElapsed - mOtherIOElapsed;
    mOutputBytes = aStatistic.mOutputBytes - mOutputBytes;
    mParseRuleCount = aStatistic.mParseRuleCount - mParseRuleCount;
    mParseRuleTime = aStatistic.mParseRuleTime - mParseRuleTime;
    mParseRuleTimeCPU = aStatistic.mParseRuleTimeCPU - mParseRuleTimeCPU;
    mPassivationCount = aStatistic.mPassivationCount - mPassivationCount;
    mPassivationDataTimeCPU = aStatistic.mPassivationDataTimeCPU - mPassivationDataTimeCPU;
    mPassivationDataTimeElapsed = aStatistic.mPassivationDataTimeElapsed - mPassivationDataTimeElapsed;
    mPassivationIdleTimeElapsed = aStatistic.mPassivationIdleTimeElapsed - mPassivationIdleTimeElapsed;
    // The passivation sizes are differenced like counters: a last size of 200 in the start
    // snapshot and 350 in the argument leaves 150.
    mPassivationSizeAverage = aStatistic.mPassivationSizeAverage - mPassivationSizeAverage;
    mPassivationSizeLast = aStatistic.mPassivationSizeLast - mPassivationSizeLast;
    mPassivationSizePeak = aStatistic.mPassivationSizePeak - mPassivationSizePeak;
    mProceduralRuleReadCount = aStatistic.mProceduralRuleReadCount - mProceduralRuleReadCount;
    mPropertyReadCount = aStatistic.mPropertyReadCount - mPropertyReadCount;
    mRDBRowWithStreamCount = aStatistic.mRDBRowWithStreamCount - mRDBRowWithStreamCount;
    mRDBRowWithoutStreamCount = aStatistic.mRDBRowWithoutStreamCount - mRDBRowWithoutStreamCount;
    mRDBWithStreamCount = aStatistic.mRDBWithStreamCount - mRDBWithStreamCount;
    mRDBWithoutStreamCount = aStatistic.mRDBWithoutStreamCount - mRDBWithoutStreamCount;
    mReferencePropertyUseCPU = aStatistic.mReferencePropertyUseCPU - mReferencePropertyUseCPU;
    mReferencePropertyUseCount = aStatistic.mReferencePropertyUseCount - mReferencePropertyUseCount;
    mReferencePropertyUseElapsed = aStatistic.mReferencePropertyUseElapsed - mReferencePropertyUseElapsed;
    mRuleBrowseCPU = aStatistic.mRuleBrowseCPU - mRuleBrowseCPU;
    mRuleBrowseElapsed = aStatistic.mRuleBrowseElapsed - mRuleBrowseElapsed;
    mRuleBrowseFilterCPU = aStatistic.mRuleBrowseFilterCPU - mRuleBrowseFilterCPU;
    mRuleBrowseFilterCnt = aStatistic.mRuleBrowseFilterCnt - mRuleBrowseFilterCnt;
    mRuleBrowseFilterElapsed = aStatistic.mRuleBrowseFilterElapsed - mRuleBrowseFilterElapsed;
    mRuleBrowseReturned = aStatistic.mRuleBrowseReturned - mRuleBrowseReturned;
    mRuleCPU = aStatistic.mRuleCPU - mRuleCPU;
    mRuleCount = aStatistic.mRuleCount - mRuleCount;
    mRuleFromCacheCount = aStatistic.mRuleFromCacheCount - mRuleFromCacheCount;
    mRuleIOElapsed = aStatistic.mRuleIOElapsed - mRuleIOElapsed;
    mRulesExecuted = aStatistic.mRulesExecuted - mRulesExecuted;
    mRulesUsed = aStatistic.mRulesUsed - mRulesUsed;
    mRunModelCount = aStatistic.mRunModelCount - mRunModelCount;
    mRunOtherRuleCount = aStatistic.mRunOtherRuleCount - mRunOtherRuleCount;
    mRunStreamCount = aStatistic.mRunStreamCount - mRunStreamCount;
    mRunWhenCount = aStatistic.mRunWhenCount - mRunWhenCount;
    mSavedClipboardAfterInteractionCPU = aStatistic.mSavedClipboardAfterInteractionCPU - mSavedClipboardAfterInteractionCPU;
    mSavedClipboardAfterInteractionCount = aStatistic.mSavedClipboardAfterInteractionCount - mSavedClipboardAfterInteractionCount;
    mSavedClipboardAfterInteractionElapsed = aStatistic.mSavedClipboardAfterInteractionElapsed - mSavedClipboardAfterInteractionElapsed;
    mSavedContextAfterInteractionCPU = aStatistic.mSavedContextAfterInteractionCPU - mSavedContextAfterInteractionCPU;
    mSavedContextAfterInteractionCount = aStatistic.mSavedContextAfterInteractionCount - mSavedContextAfterInteractionCount;
    mSavedContextAfterInteractionElapsed = aStatistic.mSavedContextAfterInteractionElapsed - mSavedContextAfterInteractionElapsed;
    mServiceActivityCPU = aStatistic.mServiceActivityCPU - mServiceActivityCPU;
    mServiceActivityTime = aStatistic.mServiceActivityTime - mServiceActivityTime;
    mServiceCount = aStatistic.mServiceCount - mServiceCount;
    mServiceDataVolume = aStatistic.mServiceDataVolume - mServiceDataVolume;
    mServiceInMapReqCPU = aStatistic.mServiceInMapReqCPU - mServiceInMapReqCPU;
    mServiceInMapReqTime = aStatistic.mServiceInMapReqTime - mServiceInMapReqTime;
    mServiceNumFileRecords = aStatistic.mServiceNumFileRecords - mServiceNumFileRecords;
    mServiceOutMapReqCPU = aStatistic.mServiceOutMapReqCPU - mServiceOutMapReqCPU;
    mServiceOutMapReqTime = aStatistic.mServiceOutMapReqTime - mServiceOutMapReqTime;
    mTotalReqCPU = aStatistic.mTotalReqCPU - mTotalReqCPU;
    mTotalReqTime = aStatistic.mTotalReqTime - mTotalReqTime;
	mTrackedPropertyChangesCount = aStatistic.mTrackedPropertyChangesCount - mTrackedPropertyChangesCount;

    // The encryption and decryption fields follow the same finish-minus-start rule.
    mEncryptCPU = aStatistic.mEncryptCPU - mEncryptCPU;
    mEncryptElapsed = aStatistic.mEncryptElapsed - mEncryptElapsed;
    mDecryptCPU = aStatistic.mDecryptCPU - mDecryptCPU;
    mDecryptElapsed = aStatistic.mDecryptElapsed - mDecryptElapsed;

    mEncryptCount = aStatistic.mEncryptCount - mEncryptCount;
    mDecryptCount = aStatistic.mDecryptCount - mDecryptCount;


    // Process CPU is taken as-is from the given statistic
    mProcessCPU = aStatistic.mProcessCPU;
		}

  /**
   * Add the input value to this object's value.
   * @param aStatistic The value to add to this
   *  object's value.
   */
  public void add(LUStatistic aStatistic)
    {
    // Adds the argument's value to each field of this object; the argument is unchanged. A running
    // total is typically built by adding successive deltas into one object. Example:
    // mActivationDataTimeCPU 2.5 plus 1.0 gives 3.5, and mActivityCount 5 plus 3 gives 8. Int sums
    // wrap silently past Integer.MAX_VALUE. Adding an object to itself doubles every summed field.
    // A null argument throws NullPointerException before any field changes.
    mActivationDataTimeCPU = aStatistic.mActivationDataTimeCPU + mActivationDataTimeCPU;
    mActivationDataTimeElapsed = aStatistic.mActivationDataTimeElapsed + mActivationDataTimeElapsed;
    mActivityCount = aStatistic.mActivityCount + mActivityCount;
    mAlertCount  = aStatistic.mAlertCount + mAlertCount;
    mCommitCount = aStatistic.mCommitCount + mCommitCount;
    mCommitElapsed = aStatistic.mCommitElapsed + mCommitElapsed;
    mCommitRowCount = aStatistic.mCommitRowCount + mCommitRowCount;
    mConnectCount = aStatistic.mConnectCount + mConnectCount;
    mConnectElapsed = aStatistic.mConnectElapsed + mConnectElapsed;
    mDBInputBytes = aStatistic.mDBInputBytes + mDBInputBytes;
    mDBOpExceedingThresholdCount = aStatistic.mDBOpExceedingThresholdCount + mDBOpExceedingThresholdCount;
    mDBOutputBytes = aStatistic.mDBOutputBytes + mDBOutputBytes;
    mDeclarativeRuleReadCount = aStatistic.mDeclarativeRuleReadCount + mDeclarativeRuleReadCount;
    mDeclarativeRulesInvokedBackgroundCount = aStatistic.mDeclarativeRulesInvokedBackgroundCount + mDeclarativeRulesInvokedBackgroundCount;
    mDeclarativeRulesInvokedCPU = aStatistic.mDeclarativeRulesInvokedCPU + mDeclarativeRulesInvokedCPU;
    mDeclarativeRulesInvokedCount = aStatistic.mDeclarativeRulesInvokedCount + mDeclarativeRulesInvokedCount;
    mDeclarativeRulesInvokedElapsed = aStatistic.mDeclarativeRulesInvokedElapsed + mDeclarativeRulesInvokedElapsed;
    mDeclarativeRulesLookupCPU = aStatistic.mDeclarativeRulesLookupCPU + mDeclarativeRulesLookupCPU;
    mDeclarativeRulesLookupCount = aStatistic.mDeclarativeRulesLookupCount + mDeclarativeRulesLookupCount;
    mDeclarativeRulesLookupElapsed = aStatistic.mDeclarativeRulesLookupElapsed + mDeclarativeRulesLookupElapsed;
    mDeclExprCtxFreeUseCount = aStatistic.mDeclExprCtxFreeUseCount + mDeclExprCtxFreeUseCount;
    mDeclExprCtxSensUseCount = aStatistic.mDeclExprCtxSensUseCount + mDeclExprCtxSensUseCount;
    mFlowCount = aStatistic.mFlowCount + mFlowCount;
    mIndexCount = aStatistic.mIndexCount + mIndexCount;
    mInputBytes = aStatistic.mInputBytes + mInputBytes;
    mInteractions = aStatistic.mInteractions + mInteractions;
    mJavaAssembleCPU = aStatistic.mJavaAssembleCPU + mJavaAssembleCPU;
    mJavaAssembleCount = aStatistic.mJavaAssembleCount + mJavaAssembleCount;
    mJavaAssembleElapsed = aStatistic.mJavaAssembleElapsed + mJavaAssembleElapsed;
    mJavaAssembleHLElapsed = aStatistic.mJavaAssembleHLElapsed + mJavaAssembleHLElapsed;
    mJavaCompileCPU = aStatistic.mJavaCompileCPU + mJavaCompileCPU;
    mJavaCompileCount = aStatistic.mJavaCompileCount + mJavaCompileCount;
    mJavaCompileElapsed = aStatistic.mJavaCompileElapsed + mJavaCompileElapsed;
    mJavaGenerateCPU = aStatistic.mJavaGenerateCPU + mJavaGenerateCPU;
    mJavaGenerateCount = aStatistic.mJavaGenerateCount + mJavaGenerateCount;
    mJavaGenerateElapsed = aStatistic.mJavaGenerateElapsed + mJavaGenerateElapsed;
    mJavaStepCPU = aStatistic.mJavaStepCPU + mJavaStepCPU;
    mJavaStepCount = aStatistic.mJavaStepCount + mJavaStepCount;
    mJavaStepElapsed = aStatistic.mJavaStepElapsed + mJavaStepElapsed;
    mJavaSyntaxCPU = aStatistic.mJavaSyntaxCPU + mJavaSyntaxCPU;
    mJavaSyntaxCount = aStatistic.mJavaSyntaxCount + mJavaSyntaxCount;
    mJavaSyntaxElapsed = aStatistic.mJavaSyntaxElapsed + mJavaSyntaxElapsed;
    mLegacyRuleAPIUsedCount = aStatistic.mLegacyRuleAPIUsedCount + mLegacyRuleAPIUsedCount;
    mListRowWithFilteredStreamCount  = aStatistic.mListRowWithFilteredStreamCount + mListRowWithFilteredStreamCount;
    mListRowWithoutStreamCount = aStatistic.mListRowWithoutStreamCount + mListRowWithoutStreamCount;
    mListRowWithUnfilteredStreamCount = aStatistic.mListRowWithUnfilteredStreamCount + mListRowWithUnfilteredStreamCount;
    mListWithFilteredStreamCount = aStatistic.mListWithFilteredStreamCount + mListWithFilteredStreamCount;
    mListWithUnfilteredStreamCount = aStatistic.mListWithUnfilteredStreamCount + mListWithUnfilteredStreamCount;
    mListWithoutStreamCount = aStatistic.mListWithoutStreamCount + mListWithoutStreamCount;
    mLookupListDBFetches = aStatistic.mLookupListDBFetches + mLookupListDBFetches;
    mNewFUAInstances = aStatistic.mNewFUAInstances + mNewFUAInstances;
    mOtherBrowseCPU = aStatistic.mOtherBrowseCPU + mOtherBrowseCPU;
    mOtherBrowseElapsed = aStatistic.mOtherBrowseElapsed + mOtherBrowseElapsed;
    mOtherBrowseFilterCPU = aStatistic.mOtherBrowseFilterCPU + mOtherBrowseFilterCPU;
    mOtherBrowseFilterCnt = aStatistic.mOtherBrowseFilterCnt + mOtherBrowseFilterCnt;
    mOtherBrowseReturned = aStatistic.mOtherBrowseReturned + mOtherBrowseReturned;
    mOtherCount = aStatistic.mOtherCount + mOtherCount;
    mOtherFromCacheCount = aStatistic.mOtherFromCacheCount + mOtherFromCacheCount;
    mOtherIOCPU = aStatistic.mOtherIOCPU + mOtherIOCPU;
    mOtherIOCount = aStatistic.mOtherIOCount + mOtherIOCount;
    mOtherIOElapsed = aStatistic.mOtherIOElapsed + mOtherIOElapsed;
    mOutputBytes = aStatistic.mOutputBytes + mOutputBytes;
    mParseRuleCount = aStatistic.mParseRuleCount + mParseRuleCount;
    mParseRuleTime = aStatistic.mParseRuleTime + mParseRuleTime;
    mParseRuleTimeCPU = aStatistic.mParseRuleTimeCPU + mParseRuleTimeCPU;
    mPassivationCount = aStatistic.mPassivationCount + mPassivationCount;
    mPassivationDataTimeCPU = aStatistic.mPassivationDataTimeCPU + mPassivationDataTimeCPU;
    mPassivationDataTimeElapsed = aStatistic.mPassivationDataTimeElapsed + mPassivationDataTimeElapsed;
    mPassivationIdleTimeElapsed = aStatistic.mPassivationIdleTimeElapsed + mPassivationIdleTimeElapsed;
    // The passivation sizes are summed like counters. Two deltas with average 40 and 10 give 50, a
    // sum rather than a mean.
    mPassivationSizeAverage = aStatistic.mPassivationSizeAverage + mPassivationSizeAverage;
    mPassivationSizeLast = aStatistic.mPassivationSizeLast + mPassivationSizeLast;
    mPassivationSizePeak = aStatistic.mPassivationSizePeak + mPassivationSizePeak;
    mProceduralRuleReadCount = aStatistic.mProceduralRuleReadCount + mProceduralRuleReadCount;
    mPropertyReadCount = aStatistic.mPropertyReadCount + mPropertyReadCount;
    mRDBRowWithStreamCount = aStatistic.mRDBRowWithStreamCount + mRDBRowWithStreamCount;
    mRDBRowWithoutStreamCount = aStatistic.mRDBRowWithoutStreamCount + mRDBRowWithoutStreamCount;
    mRDBWithStreamCount = aStatistic.mRDBWithStreamCount + mRDBWithStreamCount;
    mRDBWithoutStreamCount = aStatistic.mRDBWithoutStreamCount + mRDBWithoutStreamCount;
    mReferencePropertyUseCPU = aStatistic.mReferencePropertyUseCPU + mReferencePropertyUseCPU;
    mReferencePropertyUseCount = aStatistic.mReferencePropertyUseCount + mReferencePropertyUseCount;
    mReferencePropertyUseElapsed = aStatistic.mReferencePropertyUseElapsed + mReferencePropertyUseElapsed;
    mRuleBrowseCPU = aStatistic.mRuleBrowseCPU + mRuleBrowseCPU;
    mRuleBrowseElapsed = aStatistic.mRuleBrowseElapsed + mRuleBrowseElapsed;
    mRuleBrowseFilterCPU = aStatistic.mRuleBrowseFilterCPU + mRuleBrowseFilterCPU;
    mRuleBrowseFilterCnt = aStatistic.mRuleBrowseFilterCnt + mRuleBrowseFilterCnt;
    mRuleBrowseFilterElapsed = aStatistic.mRuleBrowseFilterElapsed + mRuleBrowseFilterElapsed;
    mRuleBrowseReturned = aStatistic.mRuleBrowseReturned + mRuleBrowseReturned;
    mRuleCPU = aStatistic.mRuleCPU + mRuleCPU;
    mRuleCount = aStatistic.mRuleCount + mRuleCount;
    mRuleFromCacheCount = aStatistic.mRuleFromCacheCount + mRuleFromCacheCount;
    mRuleIOElapsed = aStatistic.mRuleIOElapsed + mRuleIOElapsed;
    mRulesExecuted = aStatistic.mRulesExecuted + mRulesExecuted;
    mRulesUsed = aStatistic.mRulesUsed + mRulesUsed;
    mRunModelCount = aStatistic.mRunModelCount + mRunModelCount;
    mRunOtherRuleCount = aStatistic.mRunOtherRuleCount + mRunOtherRuleCount;
    mRunStreamCount = aStatistic.mRunStreamCount + mRunStreamCount;
    mRunWhenCount = aStatistic.mRunWhenCount + mRunWhenCount;
    mSavedClipboardAfterInteractionCPU = aStatistic.mSavedClipboardAfterInteractionCPU + mSavedClipboardAfterInteractionCPU;
    mSavedClipboardAfterInteractionCount = aStatistic.mSavedClipboardAfterInteractionCount + mSavedClipboardAfterInteractionCount;
    mSavedClipboardAfterInteractionElapsed = aStatistic.mSavedClipboardAfterInteractionElapsed + mSavedClipboardAfterInteractionElapsed;
    mSavedContextAfterInteractionCPU = aStatistic.mSavedContextAfterInteractionCPU + mSavedContextAfterInteractionCPU;
    mSavedContextAfterInteractionCount = aStatistic.mSavedContextAfterInteractionCount + mSavedContextAfterInteractionCount;
    mSavedContextAfterInteractionElapsed = aStatistic.mSavedContextAfterInteractionElapsed + mSavedContextAfterInteractionElapsed;
    mServiceActivityCPU = aStatistic.mServiceActivityCPU + mServiceActivityCPU;
    mServiceActivityTime = aStatistic.mServiceActivityTime + mServiceActivityTime;
    mServiceCount = aStatistic.mServiceCount + mServiceCount;
    mServiceDataVolume = aStatistic.mServiceDataVolume + mServiceDataVolume;
    mServiceInMapReqCPU = aStatistic.mServiceInMapReqCPU + mServiceInMapReqCPU;
    mServiceInMapReqTime = aStatistic.mServiceInMapReqTime + mServiceInMapReqTime;
    mServiceNumFileRecords = aStatistic.mServiceNumFileRecords + mServiceNumFileRecords;
    mServiceOutMapReqCPU = aStatistic.mServiceOutMapReqCPU + mServiceOutMapReqCPU;
    mServiceOutMapReqTime = aStatistic.mServiceOutMapReqTime + mServiceOutMapReqTime;
    mTotalReqCPU = aStatistic.mTotalReqCPU + mTotalReqCPU;
    mTotalReqTime = aStatistic.mTotalReqTime + mTotalReqTime;
	// The tracked property changes count accumulates like the other ints.
	mTrackedPropertyChangesCount = aStatistic.mTrackedPropertyChangesCount + mTrackedPropertyChangesCount;

    // The encryption and decryption timings and counts are summed the same way.
    mEncryptCPU = aStatistic.mEncryptCPU + mEncryptCPU;
    mEncryptElapsed = aStatistic.mEncryptElapsed + mEncryptElapsed;
    mDecryptCPU = aStatistic.mDecryptCPU + mDecryptCPU;
    mDecryptElapsed = aStatistic.mDecryptElapsed + mDecryptElapsed;

    mEncryptCount = aStatistic.mEncryptCount + mEncryptCount;
    mDecryptCount = aStatistic.mDecryptCount + mDecryptCount;

    // Replaced, not summed. Adding deltas whose process CPU values are 25.0 and then 30.0 leaves
    // 30.0, the value of the last added object.
    mProcessCPU = aStatistic.mProcessCPU;
    }

  /**
   * Each accessor from here on reads or overwrites one field, with no validation or accumulation;
   * negative values are stored as given. A setter replaces the value, so recording one more
   * occurrence means reading, adding and setting. What a getter returns depends on the last
   * combining call: a raw value, a difference after takeDifference, or a sum after add.
   */
  public double getActivationDataTimeCPU() { return mActivationDataTimeCPU; }
  public void setActivationDataTimeCPU(double activationDataTimeCPU)
    { mActivationDataTimeCPU = activationDataTimeCPU; }

  public double getActivationDataTimeElapsed()
    { return mActivationDataTimeElapsed; }
  public void setActivationDataTimeElapsed(double activationDataTimeElapsed)
    { mActivationDataTimeElapsed = activationDataTimeElapsed; }

  /**
   * The activity and commit counters are plain int accessors.
   */
  public int getActivityCount() { return mActivityCount; }
  public void setActivityCount(int activityCount)
    { mActivityCount = activityCount; }
  public int getCommitCount() { return mCommitCount; }
  public void setCommitCount(int commitCount)
    { mCommitCount = commitCount; }

  public double getCommitElapsed() { return mCommitElapsed; }
  public void setCommitElapsed(double commitElapsed)
    { mCommitElapsed = commitElapsed; }

  /** Count of number of rows in commit. */
  public int getCommitRowCount() { return mCommitRowCount; }
  /** Set count of number of rows in commit. */
  public void setCommitRowCount(int commitRowCount)
    { mCommitRowCount = commitRowCount; }
  /** Get count of number of calls to connect(). */
  public int getConnectCount() { return mConnectCount; }
  /** Set count of number of calls to connect(). */
  public void setConnectCount(int connectCount)
    { mConnectCount = connectCount; }
  /** Get total elapsed time in calls to connect(). */
  public double getConnectElapsed() { return mConnectElapsed; }
  /** Set total elapsed time in calls to connect(). */
  public void setConnectElapsed(double connectElapsed)
    { mConnectElapsed = connectElapsed; }


  /**
   * The parameter name inputBytes does not matter: this setter writes mDBInputBytes, not
   * mInputBytes, which has its own accessors further down.
   */
  public int getDBInputBytes() { return mDBInputBytes; }
  public void setDBInputBytes(int inputBytes)
    { mDBInputBytes = inputBytes; }

  /**
   * The value stored here is the one getStatValues formats under pxDBOpExceedingThresholdCount.
   */
  public int getDBOpExceedingThresholdCount() { return mDBOpExceedingThresholdCount; }
  public void setDBOpExceedingThresholdCount(int opExceedingThresholdCount)
    { mDBOpExceedingThresholdCount = opExceedingThresholdCount; }

  /**
   * Writes mDBOutputBytes. mOutputBytes is a separate field with its own accessors.
   */
  public int getDBOutputBytes() { return mDBOutputBytes; }
  public void setDBOutputBytes(int outputBytes)
    { mDBOutputBytes = outputBytes; }

  /**
   * The declarative rule read count is an independent int; procedural rule reads are counted in
   * their own field.
   */
  public int getDeclarativeRuleReadCount() { return mDeclarativeRuleReadCount; }
  public void setDeclarativeRuleReadCount(int declarativeRuleReadCount)
    { mDeclarativeRuleReadCount = declarativeRuleReadCount; }

  /**
   * The background invocation count and the plain invocation count have separate accessors and are
   * never derived from each other.
   */
  public int getDeclarativeRulesInvokedBackgroundCount()
    { return mDeclarativeRulesInvokedBackgroundCount; }
  public void setDeclarativeRulesInvokedBackgroundCount(
    int declarativeRulesInvokedBackgroundCount)
      {
      mDeclarativeRulesInvokedBackgroundCount =
        declarativeRulesInvokedBackgroundCount;
      }

  public int getDeclarativeRulesInvokedCount()
    { return mDeclarativeRulesInvokedCount; }
  public void setDeclarativeRulesInvokedCount(int declarativeRulesInvokedCount)
    {
    mDeclarativeRulesInvokedCount = declarativeRulesInvokedCount;
    }

  /** Total CPU time in checking whether to execute all declare rules. */
  public double getDeclarativeRulesInvokedCPU()
    { return mDeclarativeRulesInvokedCPU; }
  /**
   * Set total CPU time in checking whether to execute all declare rules.
   */
  public void setDeclarativeRulesInvokedCPU(
    double declarativeRulesInvokedCPU)
      {
      this.mDeclarativeRulesInvokedCPU = declarativeRulesInvokedCPU;
      }

  /**
   * Total elapsed time in checking whether to execute all declare rules.
   */
  public double getDeclarativeRulesInvokedElapsed()
    { return mDeclarativeRulesInvokedElapsed; }
  /**
   * Total elapsed time in checking whether to execute all declare rules.
   */
  public void setDeclarativeRulesInvokedElapsed(
    double declarativeRulesInvokedElapsed)
      {
      this.mDeclarativeRulesInvokedElapsed = declarativeRulesInvokedElapsed;
      }

  /**
   *  Number of Declarative Rule lookups.
   */
  public int getDeclarativeRulesLookupCount()
    { return mDeclarativeRulesLookupCount; }
  /**
   *  Number of Declarative Rule lookups.
   */
  public void setDeclarativeRulesLookupCount(int declarativeRulesLookupCount)
    {
    mDeclarativeRulesLookupCount = declarativeRulesLookupCount;
    }

  /**
   * Get total CPU time in retrieving Declarative Rules.
   */
  public double getDeclarativeRulesLookupCPU()
    { return mDeclarativeRulesLookupCPU; }
  /**
   * Set total CPU time in retrieving Declarative Rules.
   */
  public void setDeclarativeRulesLookupCPU(double declarativeRulesLookupCPU)
    {
    mDeclarativeRulesLookupCPU = declarativeRulesLookupCPU;
    }
  /**
   * Get total elapsed time in retrieving Declarative Rules.
   */
  public double getDeclarativeRulesLookupElapsed()
    { return mDeclarativeRulesLookupElapsed; }
  /**
   * Set total elapsed time in retrieving Declarative Rules.
   */
  public void setDeclarativeRulesLookupElapsed(
    double declarativeRulesLookupElapsed)
      {
      mDeclarativeRulesLookupElapsed = declarativeRulesLookupElapsed;
      }
      
  /**
   * The flow and index counters are plain int accessors.
   */
  public int getFlowCount() { return mFlowCount; }
  public void setFlowCount(int flowCount)
    { mFlowCount = flowCount; }

  public int getIndexCount() { return mIndexCount; }
  public void setIndexCount(int indexCount)
    { mIndexCount = indexCount; }

  /**
   * Reads and writes mInputBytes, a different field from mDBInputBytes.
   */
  public int getInputBytes() { return mInputBytes; }
  public void setInputBytes(int inputBytes)
    { mInputBytes = inputBytes; }

  public int getInteractions() { return mInteractions; }
  public void setInteractions(int interactions)
    { mInteractions = interactions; }

  /**
   * The assemble count is one of the seven ints that getStatValues formats, under
   * pxJavaAssembleCount.
   */
  public int getJavaAssembleCount() { return mJavaAssembleCount; }
  public void setJavaAssembleCount(int javaAssembleCount)
    { mJavaAssembleCount = javaAssembleCount; }

  public double getJavaAssembleCPU()
    { return mJavaAssembleCPU; }
  public void setJavaAssembleCPU(double javaAssembleCPU)
    { mJavaAssembleCPU = javaAssembleCPU; }

  public double getJavaAssembleElapsed() { return mJavaAssembleElapsed; }
  public void setJavaAssembleElapsed(double javaAssembleElapsed)
    { mJavaAssembleElapsed = javaAssembleElapsed; }

  /**
   * The HL elapsed value has no matching count or CPU accessor. getStatValues reports it as
   * pxJavaAssembleHLElapsed.
   */
  public double getJavaAssembleHLElapsed() { return mJavaAssembleHLElapsed; }
  public void setJavaAssembleHLElapsed(double javaAssembleHLElapsed)
    { mJavaAssembleHLElapsed = javaAssembleHLElapsed; }


  public int getJavaCompileCount() { return mJavaCompileCount; }
  public void setJavaCompileCount(int javaCompileCount)
    { mJavaCompileCount = javaCompileCount; }

  public double getJavaCompileCPU()
    { return mJavaCompileCPU; }
  public void setJavaCompileCPU(double javaCompileCPU)
    { mJavaCompileCPU = javaCompileCPU; }

  public double getJavaCompileElapsed() { return mJavaCompileElapsed; }
  public void setJavaCompileElapsed(double javaCompileElapsed)
    { mJavaCompileElapsed = javaCompileElapsed; }

  /**
   * The generate and step accessors below are the only way to read those fields; getStatValues has
   * no names for them.
   */
  public int getJavaGenerateCount() { return mJavaGenerateCount; }
  public void setJavaGenerateCount(int javaGenerateCount)
    { mJavaGenerateCount = javaGenerateCount; }

  public double getJavaGenerateCPU()
    { return mJavaGenerateCPU; }
  public void setJavaGenerateCPU(double javaGenerateCPU)
    { mJavaGenerateCPU = javaGenerateCPU; }

  public double getJavaGenerateElapsed() { return mJavaGenerateElapsed; }
  public void setJavaGenerateElapsed(double javaGenerateElapsed)
    { mJavaGenerateElapsed = javaGenerateElapsed; }

  public int getJavaStepCount() { return mJavaStepCount; }
  public void setJavaStepCount(int javaStepCount)
    { mJavaStepCount = javaStepCount; }

  public double getJavaStepCPU()
    { return mJavaStepCPU; }
  public void setJavaStepCPU(double javaStepCPU)
    { mJavaStepCPU = javaStepCPU; }

  public double getJavaStepElapsed() { return mJavaStepElapsed; }
  public void setJavaStepElapsed(double javaStepElapsed)
    { mJavaStepElapsed = javaStepElapsed; }

  public int getJavaSyntaxCount() { return mJavaSyntaxCount; }
  public void setJavaSyntaxCount(int javaSyntaxCount)
    { mJavaSyntaxCount = javaSyntaxCount; }

  public double getJavaSyntaxCPU()
    { return mJavaSyntaxCPU; }
  public void setJavaSyntaxCPU(double javaSyntaxCPU)
    { mJavaSyntaxCPU = javaSyntaxCPU; }

  public double getJavaSyntaxElapsed() { return mJavaSyntaxElapsed; }
  public void setJavaSyntaxElapsed(double javaSyntaxElapsed)
    { mJavaSyntaxElapsed = javaSyntaxElapsed; }

  public int getLegacyRuleAPIUsedCount() { return mLegacyRuleAPIUsedCount; }
  public void setLegacyRuleAPIUsedCount(int legacyRuleAPIUsedCount)
    { mLegacyRuleAPIUsedCount = legacyRuleAPIUsedCount; }

  /**
   * The row counters with filtered, without and unfiltered streams are reported by getStatValues.
   * The three list-level counters that follow are not.
   */
  public int getListRowWithFilteredStreamCount() { return mListRowWithFilteredStreamCount; }
  public void setListRowWithFilteredStreamCount(int listRowWithFilteredStreamCount)
    { mListRowWithFilteredStreamCount = listRowWithFilteredStreamCount; }

  public int getListRowWithoutStreamCount() { return mListRowWithoutStreamCount; }
  public void setListRowWithoutStreamCount(int listRowWithoutStreamCount)
    { mListRowWithoutStreamCount = listRowWithoutStreamCount; }

  public int getListRowWithUnfilteredStreamCount() { return mListRowWithUnfilteredStreamCount; }
  public void setListRowWithUnfilteredStreamCount(int listRowWithUnfilteredStreamCount)
    { mListRowWithUnfilteredStreamCount = listRowWithUnfilteredStreamCount; }

  public int getListWithFilteredStreamCount() { return mListWithFilteredStreamCount; }
  public void setListWithFilteredStreamCount(int listWithFilteredStreamCount)
    { mListWithFilteredStreamCount = listWithFilteredStreamCount; }

  public int getListWithoutStreamCount() { return mListWithoutStreamCount; }
  public void setListWithoutStreamCount(int listWithoutStreamCount)
    { mListWithoutStreamCount = listWithoutStreamCount; }

  public int getListWithUnfilteredStreamCount() { return mListWithUnfilteredStreamCount; }
  public void setListWithUnfilteredStreamCount(int listWithUnfilteredStreamCount)
    { mListWithUnfilteredStreamCount = listWithUnfilteredStreamCount; }

  public int getLookupListDBFetches() { return mLookupListDBFetches; }
  public void setLookupListDBFetches(int lookupListDBFetches)
    { mLookupListDBFetches = lookupListDBFetches; }

  public int getNewFUAInstances() { return mNewFUAInstances; }
  public void setNewFUAInstances(int newFUAInstances)
    { mNewFUAInstances = newFUAInstances; }

  /**
   * The other-browse accessors cover CPU, elapsed, filter count, filter CPU and returned count.
   * There is no filter elapsed accessor for this group.
   */
  public double getOtherBrowseCPU()
    { return mOtherBrowseCPU; }
  public void setOtherBrowseCPU(double otherBrowseCPU)
    { mOtherBrowseCPU = otherBrowseCPU; }

  public double getOtherBrowseElapsed() { return mOtherBrowseElapsed; }
  public void setOtherBrowseElapsed(double otherBrowseElapsed)
    { mOtherBrowseElapsed = otherBrowseElapsed; }

  public int getOtherBrowseFilterCnt() { return mOtherBrowseFilterCnt; }
  public void setOtherBrowseFilterCnt(int otherBrowseFilterCnt)
    { mOtherBrowseFilterCnt = otherBrowseFilterCnt; }

  public double getOtherBrowseFilterCPU()
    { return mOtherBrowseFilterCPU; }
  public void setOtherBrowseFilterCPU(double otherBrowseFilterCPU)
    { mOtherBrowseFilterCPU = otherBrowseFilterCPU; }

  public int getOtherBrowseReturned() { return mOtherBrowseReturned; }
  public void setOtherBrowseReturned(int otherBrowseReturned)
    { mOtherBrowseReturned = otherBrowseReturned; }

  public int getOtherCount() { return mOtherCount; }
  public void setOtherCount(int otherCount)
    { mOtherCount = otherCount; }

  public int getOtherFromCacheCount() { return mOtherFromCacheCount; }
  public void setOtherFromCacheCount(int otherFromCacheCount)
    { mOtherFromCacheCount = otherFromCacheCount; }

  public int getOtherIOCount() { return mOtherIOCount; }
  public void setOtherIOCount(int otherIOCount)
    { mOtherIOCount = otherIOCount; }

  public double getOtherIOCPU()
    { return mOtherIOCPU; }
  public void setOtherIOCPU(double otherIOCPU)
    { mOtherIOCPU = otherIOCPU; }

  public double getOtherIOElapsed() { return mOtherIOElapsed; }
  public void setOtherIOElapsed(double otherIOElapsed)
    { mOtherIOElapsed = otherIOElapsed; }

  /**
   * Reads and writes mOutputBytes, a different field from mDBOutputBytes.
   */
  public int getOutputBytes() { return mOutputBytes; }
  public void setOutputBytes(int outputBytes)
    { mOutputBytes = outputBytes; }

  /**
   * getParseRuleTime returns the elapsed value and getParseRuleTimeCPU the CPU value.
   */
  public int getParseRuleCount() { return mParseRuleCount; }
  public void setParseRuleCount(int parseRuleCount)
    { mParseRuleCount = parseRuleCount; }

  public double getParseRuleTime() { return mParseRuleTime; }
  public void setParseRuleTime(double parseRuleTime)
    { mParseRuleTime = parseRuleTime; }

  public double getParseRuleTimeCPU()
    { return mParseRuleTimeCPU; }
  public void setParseRuleTimeCPU(double parseRuleTimeCPU)
    { mParseRuleTimeCPU = parseRuleTimeCPU; }

  /**
   * The passivation accessors store sizes as ints alongside the count and timings.
   */
  public int getPassivationCount() { return mPassivationCount; }
  public void setPassivationCount(int passivationCount)
    { mPassivationCount = passivationCount; }

  public double getPassivationDataTimeCPU()
    { return mPassivationDataTimeCPU; }
  public void setPassivationDataTimeCPU(double passivationDataTimeCPU)
    { mPassivationDataTimeCPU = passivationDataTimeCPU; }

  public double getPassivationDataTimeElapsed() { return mPassivationDataTimeElapsed; }
  public void setPassivationDataTimeElapsed(double passivationDataTimeElapsed)
    { mPassivationDataTimeElapsed = passivationDataTimeElapsed; }

  public double getPassivationIdleTimeElapsed() { return mPassivationIdleTimeElapsed; }
  public void setPassivationIdleTimeElapsed(double passivationIdleTimeElapsed)
    { mPassivationIdleTimeElapsed = passivationIdleTimeElapsed; }

  public int getPassivationSizeAverage() { return mPassivationSizeAverage; }
  public void setPassivationSizeAverage(int passivationSizeAverage)
    { mPassivationSizeAverage = passivationSizeAverage; }

  public int getPassivationSizeLast() { return mPassivationSizeLast; }
  public void setPassivationSizeLast(int passivationSizeLast)
    { mPassivationSizeLast = passivationSizeLast; }

  public int getPassivationSizePeak() { return mPassivationSizePeak; }
  public void setPassivationSizePeak(int passivationSizePeak)
    { mPassivationSizePeak = passivationSizePeak; }

  public int getProceduralRuleReadCount() { return mProceduralRuleReadCount; }
  public void setProceduralRuleReadCount(int proceduralRuleReadCount)
    { mProceduralRuleReadCount = proceduralRuleReadCount; }

  /**
   * After getDeltaStatistic, takeDifference or add this returns a copied snapshot value, not the
   * CPU used over an interval.
   */
  public double getProcessCPU()
    { return mProcessCPU; }
  public void setProcessCPU(double processCPU)
    { mProcessCPU = processCPU; }

  public int getPropertyReadCount() { return mPropertyReadCount; }
  public void setPropertyReadCount(int propertyReadCount)
    { mPropertyReadCount = propertyReadCount; }

  /**
   * The RDB setters assign through this, with parameter names that drop the RDB prefix.
   */
  public int getRDBRowWithoutStreamCount() { return mRDBRowWithoutStreamCount; }
  public void setRDBRowWithoutStreamCount(int rowWithoutStreamCount)
    { this.mRDBRowWithoutStreamCount = rowWithoutStreamCount; }

  public int getRDBRowWithStreamCount() { return mRDBRowWithStreamCount; }
  public void setRDBRowWithStreamCount(int rowWithStreamCount)
    { this.mRDBRowWithStreamCount = rowWithStreamCount; }

  public int getRDBWithoutStreamCount() { return mRDBWithoutStreamCount; }
  public void setRDBWithoutStreamCount(int withoutStreamCount)
    { this.mRDBWithoutStreamCount = withoutStreamCount; }

  public int getRDBWithStreamCount() { return mRDBWithStreamCount; }
  public void setRDBWithStreamCount(int withStreamCount)
    { this.mRDBWithStreamCount = withStreamCount; }

  public int getReferencePropertyUseCount() { return mReferencePropertyUseCount; }
  public void setReferencePropertyUseCount(int referencePropertyUseCount)
    { mReferencePropertyUseCount = referencePropertyUseCount; }

  public double getReferencePropertyUseCPU()
    { return mReferencePropertyUseCPU; }
  public void setReferencePropertyUseCPU(double referencePropertyUseCPU)
    { mReferencePropertyUseCPU = referencePropertyUseCPU; }

  public double getReferencePropertyUseElapsed() { return mReferencePropertyUseElapsed; }
  public void setReferencePropertyUseElapsed(double referencePropertyUseElapsed)
    { mReferencePropertyUseElapsed = referencePropertyUseElapsed; }

  /**
   * The rule-browse CPU, elapsed, filter CPU and filter elapsed values below are the ones
   * getStatValues reads.
   */
  public double getRuleBrowseCPU()
    { return mRuleBrowseCPU; }
  public void setRuleBrowseCPU(double ruleBrowseCPU)
    { mRuleBrowseCPU = ruleBrowseCPU; }

  public double getRuleBrowseElapsed() { return mRuleBrowseElapsed; }
  public void setRuleBrowseElapsed(double ruleBrowseElapsed)
    { mRuleBrowseElapsed = ruleBrowseElapsed; }

  public int getRuleBrowseFilterCnt() { return mRuleBrowseFilterCnt; }
  public void setRuleBrowseFilterCnt(int ruleBrowseFilterCnt)
    { mRuleBrowseFilterCnt = ruleBrowseFilterCnt; }

  public double getRuleBrowseFilterCPU()
    { return mRuleBrowseFilterCPU; }
  public void setRuleBrowseFilterCPU(double ruleBrowseFilterCPU)
    { mRuleBrowseFilterCPU = ruleBrowseFilterCPU; }

  public double getRuleBrowseFilterElapsed() { return mRuleBrowseFilterElapsed; }
  public void setRuleBrowseFilterElapsed(double ruleBrowseFilterElapsed)
    { mRuleBrowseFilterElapsed = ruleBrowseFilterElapsed; }

  public int getRuleBrowseReturned() { return mRuleBrowseReturned; }
  public void setRuleBrowseReturned(int ruleBrowseReturned)
    { mRuleBrowseReturned = ruleBrowseReturned; }

  /**
   * The rule count, CPU, cache count and I/O elapsed accessors follow. mRuleCPU and mRuleIOElapsed
   * are also reachable by name through getStatValues.
   */
  public int getRuleCount() { return mRuleCount; }
  public void setRuleCount(int ruleCount)
    { mRuleCount = ruleCount; }

  public double getRuleCPU()
    { return mRuleCPU; }
  public void setRuleCPU(double ruleCPU)
    { mRuleCPU = ruleCPU; }

  public int getRuleFromCacheCount() { return mRuleFromCacheCount; }
  public void setRuleFromCacheCount(int ruleFromCacheCount)
    { mRuleFromCacheCount = ruleFromCacheCount; }

  public double getRuleIOElapsed() { return mRuleIOElapsed; }
  public void setRuleIOElapsed(double ruleIOElapsed)
    { mRuleIOElapsed = ruleIOElapsed; }

  public int getRulesExecuted() { return mRulesExecuted; }
  public void setRulesExecuted(int rulesExecuted)
    { mRulesExecuted = rulesExecuted; }

  public int getRulesUsed() { return mRulesUsed; }
  public void setRulesUsed(int rulesUsed)
    { mRulesUsed = rulesUsed; }

  /**
   * The four run counters have accessors only.
   */
  public int getRunModelCount() { return mRunModelCount; }
  public void setRunModelCount(int runModelCount)
    { mRunModelCount = runModelCount; }

  public int getRunOtherRuleCount() { return mRunOtherRuleCount; }
  public void setRunOtherRuleCount(int runOtherRuleCount)
    { mRunOtherRuleCount = runOtherRuleCount; }

  public int getRunStreamCount() { return mRunStreamCount; }
  public void setRunStreamCount(int runStreamCount)
    { mRunStreamCount = runStreamCount; }

  public int getRunWhenCount() { return mRunWhenCount; }
  public void setRunWhenCount(int runWhenCount)
    { mRunWhenCount = runWhenCount; }

  /**
   * The saved clipboard and saved context accessors are three count, CPU and elapsed trios.
   */
  public int getSavedClipboardAfterInteractionCount() { return mSavedClipboardAfterInteractionCount; }
  public void setSavedClipboardAfterInteractionCount(int savedClipboardAfterInteractionCount)
    { mSavedClipboardAfterInteractionCount = savedClipboardAfterInteractionCount; }

  public double getSavedClipboardAfterInteractionCPU()
    { return mSavedClipboardAfterInteractionCPU; }
  public void setSavedClipboardAfterInteractionCPU(double savedClipboardAfterInteractionCPU)
    { mSavedClipboardAfterInteractionCPU = savedClipboardAfterInteractionCPU; }

  public double getSavedClipboardAfterInteractionElapsed() { return mSavedClipboardAfterInteractionElapsed; }
  public void setSavedClipboardAfterInteractionElapsed(double savedClipboardAfterInteractionElapsed)
    { mSavedClipboardAfterInteractionElapsed = savedClipboardAfterInteractionElapsed; }

  public int getSavedContextAfterInteractionCount() { return mSavedContextAfterInteractionCount; }
  public void setSavedContextAfterInteractionCount(int savedContextAfterInteractionCount)
    { mSavedContextAfterInteractionCount = savedContextAfterInteractionCount; }

  public double getSavedContextAfterInteractionCPU()
    { return mSavedContextAfterInteractionCPU; }
  public void setSavedContextAfterInteractionCPU(double savedContextAfterInteractionCPU)
    { mSavedContextAfterInteractionCPU = savedContextAfterInteractionCPU; }

  public double getSavedContextAfterInteractionElapsed() { return mSavedContextAfterInteractionElapsed; }
  public void setSavedContextAfterInteractionElapsed(double savedContextAfterInteractionElapsed)
    { mSavedContextAfterInteractionElapsed = savedContextAfterInteractionElapsed; }

  /**
   * The service accessors are plain reads and writes of the service fields.
   */
  public double getServiceActivityCPU()
    { return mServiceActivityCPU; }
  public void setServiceActivityCPU(double serviceActivityCPU)
    { mServiceActivityCPU = serviceActivityCPU; }

  public double getServiceActivityTime() { return mServiceActivityTime; }
  public void setServiceActivityTime(double serviceActivityTime)
    { mServiceActivityTime = serviceActivityTime; }

  public int getServiceCount() { return mServiceCount; }
  public void setServiceCount(int serviceCount)
    { mServiceCount = serviceCount; }

  public int getServiceDataVolume() { return mServiceDataVolume; }
  public void setServiceDataVolume(int serviceDataVolume)
    { mServiceDataVolume = serviceDataVolume; }

  public double getServiceInMapReqCPU()
    { return mServiceInMapReqCPU; }
  public void setServiceInMapReqCPU(double serviceInMapReqCPU)
    { mServiceInMapReqCPU = serviceInMapReqCPU; }

  public double getServiceInMapReqTime() { return mServiceInMapReqTime; }
  public void setServiceInMapReqTime(double serviceInMapReqTime)
    { mServiceInMapReqTime = serviceInMapReqTime; }

  public int getServiceNumFileRecords() { return mServiceNumFileRecords; }
  public void setServiceNumFileRecords(int serviceNumFileRecords)
    { mServiceNumFileRecords = serviceNumFileRecords; }

  public double getServiceOutMapReqCPU()
    { return mServiceOutMapReqCPU; }
  public void setServiceOutMapReqCPU(double serviceOutMapReqCPU)
    { mServiceOutMapReqCPU = serviceOutMapReqCPU; }

  public double getServiceOutMapReqTime() { return mServiceOutMapReqTime; }
  public void setServiceOutMapReqTime(double serviceOutMapReqTime)
    { mServiceOutMapReqTime = serviceOutMapReqTime; }

  /**
   * The total request CPU and time are also formatted by getStatValues with exactly two fraction
   * digits.
   */
  public double getTotalReqCPU()
    { return mTotalReqCPU; }
  public void setTotalReqCPU(double totalReqCPU)
    { mTotalReqCPU = totalReqCPU; }

  public double getTotalReqTime() { return mTotalReqTime; }
  public void setTotalReqTime(double totalReqTime)
    { mTotalReqTime = totalReqTime; }
 
 /** 
  * Get the number of times that property changes have been tracked.
  */
  public int getTrackedPropertyChangesCount() { return mTrackedPropertyChangesCount; }
  
 /** 
  * Set the number of times that property changes have been tracked.
  */
  public void setTrackedPropertyChangesCount(int trackedPropertyChangesCount)
    { mTrackedPropertyChangesCount = trackedPropertyChangesCount; }
    
  /** Number of declaratively computed expressions executed in free context. */
  public int getDeclExprCtxFreeUseCount()
    { return mDeclExprCtxFreeUseCount; }
  /** Number of declaratively computed expressions executed in free context. */
  public void setDeclExprCtxFreeUseCount(int  declExprCtxFreeUseCount)
    { mDeclExprCtxFreeUseCount = declExprCtxFreeUseCount; }

  /** Number of declaratively computed expressions executed in sensitive context.
   */
  public int getDeclExprCtxSensUseCount()
    { return mDeclExprCtxSensUseCount; }
  /** Number of declaratively computed expressions executed in sensitive context.
   */
  public void setDeclExprCtxSensUseCount(int  declExprCtxSensUseCount)
    { mDeclExprCtxSensUseCount = declExprCtxSensUseCount; }

  /**
   * The encryption and decryption timing accessors are one-line reads and writes with no
   * accumulation.
   */
  public double getEncryptCPU() {return mEncryptCPU; }
  public void setEncryptCPU(double encryptCPU) { mEncryptCPU = encryptCPU; }
  public double getEncryptElapsed() {return mEncryptElapsed; }
  public void setEncryptElapsed(double encryptElapsed) { mEncryptElapsed = encryptElapsed; }
  public double getDecryptCPU() {return mDecryptCPU; }
  public void setDecryptCPU(double decryptCPU) { mDecryptCPU = decryptCPU; }
  public double getDecryptElapsed() {return mDecryptElapsed; }
  public void setDecryptElapsed(double decryptElapsed) { mDecryptElapsed = decryptElapsed; }

  /**
   * The encrypt and decrypt counts are replaced, not incremented, by their setters.
   */
  public int getEncryptCount() { return mEncryptCount; }
  public void setEncryptCount(int encryptCount)
    { mEncryptCount = encryptCount; }

  public int getDecryptCount() { return mDecryptCount; }
  public void setDecryptCount(int decryptCount)
    { mDecryptCount = decryptCount; }
    
    
  /**
   * Returns one formatted string per requested name, in the same order and with the same length as
   * val. Only 32 names are recognized: 25 double values with two fraction digits and 7 int counts.
   * Matching is exact and case-sensitive. An empty array returns an empty array, a null array
   * throws NullPointerException, and a null element throws NullPointerException at equals. Any
   * unknown name throws, so no partial array is returned.
   */
  public String[] getStatValues(String[] val) {
	  // The default DecimalFormat uses the default locale's pattern, grouping included. Fixing
	  // both fraction-digit limits at 2 means 1234.5 becomes 1,234.50 in a US locale and 3 becomes
	  // 3.00.
	  DecimalFormat df = new DecimalFormat();
      df.setMaximumFractionDigits(2);
      df.setMinimumFractionDigits(2);
      // With the decimal separator forced on, even whole values keep their fraction, so every
      // double column shows two decimals.
      df.setDecimalSeparatorAlwaysShown(true);
	  // Ints go through the default locale's number format instead, with no forced fraction. 12345
	  // becomes 12,345 in a US locale. Both formatters are local to each call, so concurrent calls
	  // do not share them.
	  NumberFormat nf = NumberFormat.getInstance();
	  String [] statArray = new String[val.length];
	  // The names are tested one after another until one matches. Each match fills only its own
	  // slot, so a name repeated in val yields the same string twice.
	  for (int i=0; i<val.length; i++){
		  if(val[i].equals("pxCommitElapsed")){
			  statArray[i] = df.format(mCommitElapsed);
		  } else if(val[i].equals("pxConnectElapsed")){
			  statArray[i] = df.format(mConnectElapsed);
		  } else if(val[i].equals("pxDeclRulesInvokedElapsed")){
			  // The elapsed names for declarative rules use the short prefix pxDeclRules, while
			  // the CPU names below spell out pxDeclarativeRules. The long spelling with Elapsed
			  // is not recognized and reaches the throw.
			  statArray[i] = df.format(mDeclarativeRulesInvokedElapsed);
		  } else if(val[i].equals("pxDeclRulesLookupElapsed")) {
			  statArray[i] = df.format(mDeclarativeRulesLookupElapsed);
		  } else if(val[i].equals("pxJavaAssembleElapsed")) {
			  statArray[i] = df.format(mJavaAssembleElapsed);
		  } else if(val[i].equals("pxJavaAssembleHLElapsed")) {
			  statArray[i] = df.format(mJavaAssembleHLElapsed);
		  } else if(val[i].equals("pxJavaCompileElapsed")) {
			  statArray[i] = df.format(mJavaCompileElapsed);
		  } else if(val[i].equals("pxJavaSyntaxElapsed")) {
			  statArray[i] = df.format(mJavaSyntaxElapsed);
		  } else if(val[i].equals("pxOtherBrowseElapsed")) {
			  statArray[i] = df.format(mOtherBrowseElapsed);
		  } else if(val[i].equals("pxOtherIOElapsed")) {
			  statArray[i] = df.format(mOtherIOElapsed);
		  } else if(val[i].equals("pxRuleBrowseElapsed")) {
			  statArray[i] = df.format(mRuleBrowseElapsed);
		  } else if(val[i].equals("pxRuleBrowseFilterElapsed")) {
			  statArray[i] = df.format(mRuleBrowseFilterElapsed);
		  } else if(val[i].equals("pxRuleIOElapsed")) {
			  statArray[i] = df.format(mRuleIOElapsed);
		  } else if(val[i].equals("pxTotalReqTime")) {
			  statArray[i] = df.format(mTotalReqTime);
		  } else if(val[i].equals("pxDeclarativeRulesInvokedCPU")){
			  // The CPU names start here. Each maps to the matching double field and uses the same
			  // two-decimal format as the elapsed values.
			  statArray[i] = df.format(mDeclarativeRulesInvokedCPU);
		  } else if(val[i].equals("pxDeclarativeRulesLookupCPU")) {
			  statArray[i] = df.format(mDeclarativeRulesLookupCPU);
		  } else if(val[i].equals("pxJavaAssembleCPU")) {
			  statArray[i] = df.format(mJavaAssembleCPU);
		  } else if(val[i].equals("pxJavaCompileCPU")) {
			  statArray[i] = df.format(mJavaCompileCPU);
		  } else if(val[i].equals("pxJavaSyntaxCPU")) {
			  statArray[i] = df.format(mJavaSyntaxCPU);
		  } else if(val[i].equals("pxOtherBrowseCPU")) {
			  statArray[i] = df.format(mOtherBrowseCPU);
		  } else if(val[i].equals("pxOtherIOCPU")) {
			  statArray[i] = df.format(mOtherIOCPU);
		  } else if(val[i].equals("pxRuleBrowseCPU")) {
			  statArray[i] = df.format(mRuleBrowseCPU);
		  } else if(val[i].equals("pxRuleBrowseFilterCPU")) {
			  statArray[i] = df.format(mRuleBrowseFilterCPU);
		  } else if(val[i].equals("pxRuleCPU")) {
			  statArray[i] = df.format(mRuleCPU);
		  } else if(val[i].equals("pxTotalReqCPU")) {
			  statArray[i] = df.format(mTotalReqCPU);
		  } else if(val[i].equals("pxAlertCount")) {
			  // The int counts start here and are formatted with nf, so they show grouping but no
			  // decimal part.
			  statArray[i] = nf.format(mAlertCount);
		  } else if(val[i].equals("pxJavaAssembleCount")) {
			  statArray[i] = nf.format(mJavaAssembleCount);
		  } else if(val[i].equals("pxListRowWithoutStreamCount")) {
			  statArray[i] = nf.format(mListRowWithoutStreamCount);
		  } else if(val[i].equals("pxListRowWithUnfilteredStreamCount")) {
			  statArray[i] = nf.format(mListRowWithUnfilteredStreamCount);
		  } else if(val[i].equals("pxListRowWithFilteredStreamCount")) {
			  statArray[i] = nf.format(mListRowWithFilteredStreamCount);
		  } else if(val[i].equals("pxDBOpExceedingThresholdCount")) {
			  statArray[i] = nf.format(mDBOpExceedingThresholdCount);
		  } else if(val[i].equals("pxTrackedPropertyChangesCount")) {
			  statArray[i] = nf.format(mTrackedPropertyChangesCount);
		  } else {
			  // The exception message includes the offending name. The strings already built for
			  // earlier names are discarded along with statArray.
			  throw new RuntimeException("Unrecognized statistic Stat: " +val[i]);
    	  }
      }
	  // Reached only when every name matched, so each slot holds a non-null string.
	  return statArray;
	  }

  /**
   * The alert count accessors sit after getStatValues but behave like the other int accessors. The
   * same value is reported there under pxAlertCount.
   */
  public int getAlertCount() { return mAlertCount; }
  public void setAlertCount(int alertCount)
    { mAlertCount = alertCount; }
  
}
