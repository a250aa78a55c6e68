/*
 * Holds one process-wide set of performance statistic objects and hands them out through typed
 * getters. Each field is built once, when the single instance is created. A field is either a
 * PALStatisticImpl of a given PALStatType (count, average count or elapsed duration) with one
 * property name, or a PALDurationStatisticImpl with an elapsed-time property name, a CPU-time
 * property name that may be null and, for some, extra boolean flags. Callers reach the instance
 * through getInstance, and each getter returns the same field object on every call, so all callers
 * share it. Lookup by property name does not read these fields; it scans the list kept by
 * PALStatisticBaseImpl.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatType;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Optional;

/**
 * Works as a singleton: the only constructor is private and the one instance is created by the
 * static initializer of gInstance, so each statistic field below exists once per loaded class. All
 * instance field initializers run in declaration order inside that single construction, before
 * getInstance can hand the object to anyone.
 */
public class PALStatisticFinderImpl implements PALStatisticFinder
{
   /**
    * Registers this file's revision identifier string with ModuleVersion while the class is
    * initialized. Because it is declared before gInstance, this registration runs before the
    * singleton and all of its statistic fields are built.
    */
   private static final String VERSION = ModuleVersion.register("$Id: PALStatisticFinderImpl.java 201121 2016-06-29 08:39:25Z jdoe $");
   

   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mActivityCount = new PALStatisticImpl(PALStatType.oCount, "pxActivityCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mCommitCount = new PALStatisticImpl(PALStatType.oCount, "pxCommitCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mCommitElapsed = new PALDurationStatisticImpl("pxCommitElapsed", null);
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mCommitRowCount = new PALStatisticImpl(PALStatType.oCount, "pxCommitRowCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mConnectCount = new PALStatisticImpl(PALStatType.oCount, "pxConnectCount");
   /**
    * pxConnectElapsed elapsed time with children accumulated.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mConnectElapsed = new PALDurationStatisticImpl("pxConnectElapsed", null, true);
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mInteractions = new PALStatisticImpl(PALStatType.oCount, "pxInteractions");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRunModelCount = new PALStatisticImpl(PALStatType.oCount, "pxRunModelCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRunOtherRuleCount = new PALStatisticImpl(PALStatType.oCount, "pxRunOtherRuleCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRunStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxRunStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRunStreamForControlCount = new PALStatisticImpl(PALStatType.oCount, "pxRunStreamForControlCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRunWhenCount = new PALStatisticImpl(PALStatType.oCount, "pxRunWhenCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mServiceCount = new PALStatisticImpl(PALStatType.oCount, "pxServiceCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDecryptCount = new PALStatisticImpl(PALStatType.oCount, "pxDecryptCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDecryptTime = new PALDurationStatisticImpl("pxDecryptElapsed", "pxDecryptCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mEncryptCount = new PALStatisticImpl(PALStatType.oCount, "pxEncryptCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mEncryptTime = new PALDurationStatisticImpl("pxEncryptElapsed", "pxEncryptCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mOtherBrowseElapsed = new PALDurationStatisticImpl("pxOtherBrowseElapsed", "pxOtherBrowseCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mOtherBrowseReturned = new PALStatisticImpl(PALStatType.oCount, "pxOtherBrowseReturned");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mOtherCount = new PALStatisticImpl(PALStatType.oCount, "pxOtherCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mOtherFromCacheCount = new PALStatisticImpl(PALStatType.oCount, "pxOtherFromCacheCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mOtherIOCount = new PALStatisticImpl(PALStatType.oCount, "pxOtherIOCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mOtherIOElapsed = new PALDurationStatisticImpl("pxOtherIOElapsed", "pxOtherIOCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRDBIOCount = new PALStatisticImpl(PALStatType.oCount, "pxRDBIOCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mRDBIOElapsed = new PALDurationStatisticImpl("pxRDBIOElapsed", null);

   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mInferGeneratedJavaCount = new PALStatisticImpl(PALStatType.oCount, "pxInferGeneratedJavaCount");

   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mInferGeneratedJavaElapsed = new PALDurationStatisticImpl("pxInferGeneratedJavaElapsed", "pxInferGeneratedJavaCPU");

   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mInferGeneratedJavaHLElapsed = new PALDurationStatisticImpl("pxInferGeneratedJavaHLElapsed", "pxInferGeneratedJavaHLCPU", true);

   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mJavaAssembleCount = new PALStatisticImpl(PALStatType.oCount, "pxJavaAssembleCount");
   /**
    * pxJavaAssembleHLElapsed elapsed time with children accumulated.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mJavaAssembleHLTime = new PALDurationStatisticImpl("pxJavaAssembleHLElapsed", "pxJavaAssembleHLCPU", true);
   /**
    * pxJavaAssembleElapsed elapsed time with children subtracted.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mJavaAssembleTime = new PALDurationStatisticImpl("pxJavaAssembleElapsed", "pxJavaAssembleCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mJavaCompileCount = new PALStatisticImpl(PALStatType.oCount, "pxJavaCompileCount");
   /**
    * pxJavaCompileElapsed elapsed time with children subtracted.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mJavaCompileTime = new PALDurationStatisticImpl("pxJavaCompileElapsed", "pxJavaCompileCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mJavaGenerateCount = new PALStatisticImpl(PALStatType.oCount, "pxJavaGenerateCount");
   /**
    * pxJavaGenerateElapsed elapsed time with children subtracted.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mJavaGenerateTime = new PALDurationStatisticImpl("pxJavaGenerateElapsed", "pxJavaGenerateCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mRuleAssemblyResearchTime = new PALDurationStatisticImpl("pxRuleAssemblyResearchTimeElapsed", "pxRuleAssemblyResearchTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTransientJavaAssembleCount = new PALStatisticImpl(PALStatType.oCount, "pxTransientJavaAssembleCount");
   /**
    * pxTransientJavaAssembleElapsed elapsed time with children subtracted.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mTransientJavaAssembleTime = new PALDurationStatisticImpl("pxTransientJavaAssembleElapsed", "pxTransientJavaAssembleCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTransientJavaCompileCount = new PALStatisticImpl(PALStatType.oCount, "pxTransientJavaCompileCount");
   /**
    * pxTransientJavaCompileElapsed elapsed time with children subtracted.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mTransientJavaCompileTime = new PALDurationStatisticImpl("pxTransientJavaCompileElapsed", "pxTransientJavaCompileCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mActivationDataTime = new PALDurationStatisticImpl("pxActivationDataTimeElapsed", "pxActivationDataTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mActivationCount = new PALStatisticImpl(PALStatType.oCount, "pxActivationCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mActivationSizeAverage = new PALStatisticImpl(PALStatType.oAverageCount, "pxActivationSizeAverage");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mActivationSizeLast = new PALStatisticImpl(PALStatType.oCount, "pxActivationSizeLast");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mActivationSizePeak = new PALStatisticImpl(PALStatType.oCount, "pxActivationSizePeak");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mBytesInput = new PALStatisticImpl(PALStatType.oCount, "pxInputBytes");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mBytesOutput = new PALStatisticImpl(PALStatType.oCount, "pxOutputBytes");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDBBytesInput = new PALStatisticImpl(PALStatType.oCount, "pxDBInputBytes");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDBBytesOutput = new PALStatisticImpl(PALStatType.oCount, "pxDBOutputBytes");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDBInteractionBytesInput = new PALStatisticImpl(PALStatType.oCount, "pxDBInteractionInputBytes");
   /**
    * pxDeclarativeNtwksBuildConstElapsed elapsed time with children subtracted.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDeclarativeNtwksBuildConstTime = new PALDurationStatisticImpl("pxDeclarativeNtwksBuildConstElapsed", "pxDeclarativeNtwksBuildConstCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDeclarativeNtwksBuildHLTime = new PALDurationStatisticImpl("pxDeclarativeNtwksBuildHLElapsed","pxDeclarativeNtwksBuildHLCPU",true);
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclarativeRulesInvokedBackgroundCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclarativeRulesInvokedBackgroundCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclarativeRulesInvokedCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclarativeRulesInvokedCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDeclarativeRulesInvokedTime = new PALDurationStatisticImpl("pxDeclarativeRulesInvokedElapsed", "pxDeclarativeRulesInvokedCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclarativeRulesLookupCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclarativeRulesLookupCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDeclarativeRulesLookupTime = new PALDurationStatisticImpl("pxDeclarativeRulesLookupElapsed", "pxDeclarativeRulesLookupCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mFrameTransactionMapCount = new PALStatisticImpl(PALStatType.oCount, "pxFrameTransactionMapCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mFrameTransactionMapSize = new PALStatisticImpl(PALStatType.oCount, "pxFrameTransactionMapSize");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mJavaStepCount = new PALStatisticImpl(PALStatType.oCount, "pxJavaStepCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mJavaSyntaxCount = new PALStatisticImpl(PALStatType.oCount, "pxJavaSyntaxCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mJavaSyntaxTime = new PALDurationStatisticImpl("pxJavaSyntaxElapsed", "pxJavaSyntaxCPU", true);
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mLegacyRuleAPIUsedCount = new PALStatisticImpl(PALStatType.oCount, "pxLegacyRuleAPIUsedCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mLookupListDBFetches = new PALStatisticImpl(PALStatType.oCount, "pxLookupListDBFetches");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mNewFUAInstances = new PALStatisticImpl(PALStatType.oCount, "pxNewFUAInstances");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mPassivationCount = new PALStatisticImpl(PALStatType.oCount, "pxPassivationCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mPassivationOnDemandCount = new PALStatisticImpl(PALStatType.oCount, "pxPassivationOnDemandCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mPassivationDataTime = new PALDurationStatisticImpl("pxPassivationDataTimeElapsed", "pxPassivationDataTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mPassivationIdleTime = new PALDurationStatisticImpl("pxPassivationIdleTimeElapsed", null);
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mPassivationSizeAverage = new PALStatisticImpl(PALStatType.oAverageCount, "pxPassivationSizeAverage");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mPassivationSizeLast = new PALStatisticImpl(PALStatType.oCount, "pxPassivationSizeLast");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mPassivationSizePeak = new PALStatisticImpl(PALStatType.oCount, "pxPassivationSizePeak");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mRuleBrowseElapsed = new PALDurationStatisticImpl("pxRuleBrowseElapsed", "pxRuleBrowseCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRuleBrowseReturned = new PALStatisticImpl(PALStatType.oCount, "pxRuleBrowseReturned");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRuleCount = new PALStatisticImpl(PALStatType.oCount, "pxRuleCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mRuleIOElapsed = new PALDurationStatisticImpl("pxRuleIOElapsed", "pxRuleCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRulesExecuted = new PALStatisticImpl(PALStatType.oCount, "pxRulesExecuted");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRulesUsed = new PALStatisticImpl(PALStatType.oCount, "pxRulesUsed");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mSavedClipboardAfterInteractionCount = new PALStatisticImpl(PALStatType.oCount, "pxSavedClipboardAfterInteractionCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mSavedClipboardAfterInteractionTime = new PALDurationStatisticImpl("pxSavedClipboardAfterInteractionElapsed", "pxSavedClipboardAfterInteractionCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mSavedContextAfterInteractionCount = new PALStatisticImpl(PALStatType.oCount, "pxSavedContextAfterInteractionCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mSavedContextAfterInteractionTime = new PALDurationStatisticImpl("pxSavedContextAfterInteractionElapsed", "pxSavedContextAfterInteractionCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mStaticContentBytes = new PALStatisticImpl(PALStatType.oCount, "pxStaticContentBytes");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mStaticContentCount = new PALStatisticImpl(PALStatType.oCount, "pxStaticContentCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mStaticContentTime = new PALDurationStatisticImpl("pxStaticContentElapsed", "pxStaticContentCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mTotalRequestTime = new PALDurationStatisticImpl("pxTotalReqTime", "pxTotalReqCPU", true, true);
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTrackedPropertyChangesCount = new PALStatisticImpl(PALStatType.oCount, "pxTrackedPropertyChangesCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mParseRuleCount = new PALStatisticImpl(PALStatType.oCount, "pxParseRuleCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mParseRuleTime = new PALDurationStatisticImpl("pxParseRuleTimeElapsed", "pxParseRuleTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mServiceActivityTime = new PALDurationStatisticImpl("pxServiceActivityElapsed", "pxServiceActivityCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mServiceDataVolume = new PALStatisticImpl(PALStatType.oCount, "pxServiceDataVolume");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mServiceInMapReqTime = new PALDurationStatisticImpl("pxServiceInMapReqElapsed", "pxServiceInMapReqCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mServiceNumFileRecords = new PALStatisticImpl(PALStatType.oCount, "pxServiceNumFileRecords");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mServiceOutMapReqTime = new PALDurationStatisticImpl("pxServiceOutMapReqElapsed", "pxServiceOutMapReqCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mConnectClientInitElapsed = new PALDurationStatisticImpl("pxConnectClientInitElapsed", "pxConnectClientInitCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mConnectClientResponseElapsed = new PALDurationStatisticImpl("pxConnectClientResponseElapsed", "pxConnectClientResponseElapsedCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mConnectInMapReqTime = new PALDurationStatisticImpl("pxConnectInMapReqElapsed", "pxConnectInMapReqCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mConnectOutMapReqTime = new PALDurationStatisticImpl("pxConnectOutMapReqElapsed", "pxConnectOutMapReqCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mConnectRequestDataVolume = new PALStatisticImpl(PALStatType.oCount, "pxConnectRequestDataVolume");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mConnectResponseDataVolume = new PALStatisticImpl(PALStatType.oCount, "pxConnectResponseDataVolume");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mOtherBrowseFilter = new PALDurationStatisticImpl("pxOtherBrowseFilterElapsed", "pxOtherBrowseFilterCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mOtherBrowseFilterCount = new PALStatisticImpl(PALStatType.oCount, "pxOtherBrowseFilterCnt");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mRuleBrowseFilter = new PALDurationStatisticImpl("pxRuleBrowseFilterElapsed", "pxRuleBrowseFilterCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRuleBrowseFilterCount = new PALStatisticImpl(PALStatType.oCount, "pxRuleBrowseFilterCnt");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mProceduralRuleReadCount = new PALStatisticImpl(PALStatType.oCount, "pxProceduralRuleReadCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclarativeRuleReadCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclarativeRuleReadCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mPropertyReadCount = new PALStatisticImpl(PALStatType.oCount, "pxPropertyReadCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mOpExceedingThresholdCount = new PALStatisticImpl(PALStatType.oCount, "pxDBOpExceedingThresholdCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mFlowCount = new PALStatisticImpl(PALStatType.oCount, "pxFlowCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRuleFromCacheCount = new PALStatisticImpl(PALStatType.oCount, "pxRuleFromCacheCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mListRowWithoutStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxListRowWithoutStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mListRowWithUnfilteredStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxListRowWithUnfilteredStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mListRowWithFilteredStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxListRowWithFilteredStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRDBRowWithStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxRDBRowWithStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRDBRowWithoutStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxRDBRowWithoutStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mListWithoutStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxListWithoutStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mListWithUnfilteredStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxListWithUnfilteredStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mListWithFilteredStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxListWithFilteredStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRDBWithStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxRDBWithStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mRDBWithoutStreamCount = new PALStatisticImpl(PALStatType.oCount, "pxRDBWithoutStreamCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mIndexCount = new PALStatisticImpl(PALStatType.oCount, "pxIndexCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclExprCtxFreeUseCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclExprCtxFreeUseCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclExprCtxSensUseCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclExprCtxSensUseCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclarativePageLookupCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclarativePageLookupCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDeclarativePageLookupTime = new PALDurationStatisticImpl("pxDeclarativePageLookupElapsed", "pxDeclarativePageLookupCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclarativePageLoadCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclarativePageLoadCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDeclarativePageLoadTime = new PALDurationStatisticImpl("pxDeclarativePageLoadElapsed", "pxDeclarativePageLoadCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclarativePageBrowseCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclarativePageBrowseCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDeclarativePageBrowseTime = new PALDurationStatisticImpl("pxDeclarativePageBrowseElapsed", "pxDeclarativePageBrowseCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mDeclarativePageNameCount = new PALStatisticImpl(PALStatType.oCount, "pxDeclarativePageNameCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mDeclarativePageNameTime = new PALDurationStatisticImpl("pxDeclarativePageNameElapsed", "pxDeclarativePageNameCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mAlertCount = new PALStatisticImpl(PALStatType.oCount, "pxAlertCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mExceptionCount = new PALStatisticImpl(PALStatType.oCount, "pxExceptionCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mChildRequestorWaitTime = new PALDurationStatisticImpl("pxChildWaitElapsed", null);
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mChildRequestorCount = new PALStatisticImpl(PALStatType.oCount, "pxChildReqCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mFUACacheDBLoadTime = new PALDurationStatisticImpl("pxFUACacheDBLoadElapsed", "pxFUACacheDBLoadCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mFUACacheDBRetreivedCount = new PALStatisticImpl(PALStatType.oCount, "pxFUACacheDBRetreivedCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mFUACacheMemoryHitCount = new PALStatisticImpl(PALStatType.oCount, "pxFUACacheMemoryHitCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mFUACacheMemoryLoadTime = new PALDurationStatisticImpl("pxFUACacheMemoryLoadElapsed", "pxFUACacheMemoryLoadCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mFUAWriteToDBCount = new PALStatisticImpl(PALStatType.oCount, "pxFUAWriteToDBCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mFUAWriteToDBTime = new PALDurationStatisticImpl("pxFUAWriteToDBTimeElapsed", "pxFUAWriteToDBTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mADPPageCopyTime = new PALDurationStatisticImpl("pxADPPageCopyTimeElapsed", "pxADPPageCopyTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mADPQueueWaitTime = new PALDurationStatisticImpl("pxADPQueueWaitTimeElapsed", "pxADPQueueWaitTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mADPContextSetupTime = new PALDurationStatisticImpl("pxADPContextSetupTimeElapsed", "pxADPContextSetupTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private PALDurationStatistic mADPLoadActivityTime = new PALDurationStatisticImpl("pxADPLoadActivityTimeElapsed", "pxADPLoadActivityTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private PALStatistic mADPAvoidedLoadsAsUserLoadedSynchronouslyCount = new PALStatisticImpl(PALStatType.oCount, "pxADPAvoidedLoadsAsUserLoadedSynchronouslyCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private PALStatistic mADPLoadsWastedCount = new PALStatisticImpl(PALStatType.oCount, "pxADPLoadsWastedCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private PALStatistic mADPLoadedCount = new PALStatisticImpl(PALStatType.oCount, "pxADPLoadedCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private PALStatistic mADPLoadsUsedCount = new PALStatisticImpl(PALStatType.oCount, "pxADPLoadsUsedCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private PALDurationStatistic mADPWaitTime = new PALDurationStatisticImpl("pxADPWaitTimeElapsed", "pxADPWaitTimeCPU");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private PALStatistic mADPPagesGotWithoutWaitCount = new PALStatisticImpl(PALStatType.oCount, "pxADPPagesGotWithoutWaitCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   @Deprecated
   private final PALDurationStatistic mTrackerWatchHLTime = new PALDurationStatisticImpl("pxTrackerWatchTimeElapsed", "pxTrackerWatchTimeCPU", true);
   /**
    * elapsed time with children accumulated.
    * @see com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic
    */
   private final PALDurationStatistic mTrackerReportHLTime = new PALDurationStatisticImpl("pxTrackerReportTimeElapsed", "pxTrackerReportTimeCPU", true);
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTrackerCount = new PALStatisticImpl(PALStatType.oCount, "pxTrackerCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTrackerWatchCount = new PALStatisticImpl(PALStatType.oCount, "pxTrackerWatchCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTrackerMaxCount = new PALStatisticImpl(PALStatType.oCount, "pxTrackerMaxCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTrackerWatchMaxCount = new PALStatisticImpl(PALStatType.oCount, "pxTrackerWatchMaxCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTrackerWatchReadCount = new PALStatisticImpl(PALStatType.oCount, "pxTrackerWatchReadCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mTrackerWatchChangeCount = new PALStatisticImpl(PALStatType.oCount, "pxTrackerWatchChangeCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mClientLoadCount = new PALStatisticImpl(PALStatType.oCount, "pxClientLoadCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mClientLoadElapsed = new PALStatisticImpl(PALStatType.oElapsedDuration, "pxClientLoadElapsed");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mStreamOutputBytes = new PALStatisticImpl(PALStatType.oCount, "pxStreamOutputBytes");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mStreamWriteCount = new PALStatisticImpl(PALStatType.oCount, "pxStreamWriteCount");
   /**
    * @see com.lanritec.belvarex.monitor.external.pal.PALStatistic
    */
   private final PALStatistic mStreamWriteTimeElapsed = new PALStatisticImpl(PALStatType.oElapsedDuration, "pxStreamWriteTimeElapsed");

   /**
    * Singleton instance.
    */
   private static PALStatisticFinder gInstance = new PALStatisticFinderImpl();

   /**
    * Singleton getter.
    */
   public static PALStatisticFinder getInstance()
   {
      // Returns the instance created during class initialization. The JVM finishes static
      // initialization before any thread can run this method, and nothing in this class reassigns
      // gInstance, so callers never get null and repeated calls give the same object.
      return gInstance;
   }

   /**
    * Empty constructor for singleton.
    */
   private PALStatisticFinderImpl(){}

   /**
    * The elapsed property is pxActivationDataTimeElapsed and the CPU property is
    * pxActivationDataTimeCPU. This object carries only those two names, so the number of
    * activations is kept apart, in the pxActivationCount statistic.
    */
   @Override
   public final PALDurationStatistic getActivationDataTime()
   {
      return mActivationDataTime;
   }

   @Override
   public final PALStatistic getActivationCount()
   {
      // Plain oCount statistic under the property name pxActivationCount.
      return mActivationCount;
   }

   @Override
   public final PALStatistic getActivationSizeAverage()
   {
      // One of only two statistics built with PALStatType.oAverageCount; the other is
      // pxPassivationSizeAverage. Its neighbours pxActivationSizeLast and pxActivationSizePeak are
      // oCount, so a change to how sizes are reported has to treat this one separately.
      return mActivationSizeAverage;
   }

   @Override
   public final PALStatistic getActivationSizeLast()
   {
      // Built as oCount under pxActivationSizeLast. Only the size average among the activation
      // size statistics uses a different type.
      return mActivationSizeLast;
   }

   @Override
   public final PALStatistic getActivationSizePeak()
   {
      // oCount statistic under pxActivationSizePeak; the type passed here, not the name, decides
      // how the statistic is handled.
      return mActivationSizePeak;
   }

   @Override
   public final PALStatistic getActivityCount()
   {
      // Backed by the first statistic field the constructor builds, property pxActivityCount.
      return mActivityCount;
   }

   @Override
   public final PALStatistic getAlertCount()
   {
      // oCount statistic under pxAlertCount, separate from the exception count below.
      return mAlertCount;
   }

   @Override
   public final PALStatistic getExceptionCount()
   {
      // oCount statistic under pxExceptionCount.
      return mExceptionCount;
   }

   @Override
   public final PALStatistic getBytesInput()
   {
      // The property name given at construction is pxInputBytes, ordered differently from the
      // getter name. A lookup by name has to use that property string, not one derived from the
      // getter.
      return mBytesInput;
   }

   @Override
   public final PALStatistic getBytesOutput()
   {
      // Same reversal as the input side: the property name is pxOutputBytes.
      return mBytesOutput;
   }

   @Override
   public final PALStatistic getChildRequestorCount()
   {
      // The property name is shortened to pxChildReqCount, so it does not match the getter name
      // word for word.
      return mChildRequestorCount;
   }

   @Override
   public final PALDurationStatistic getChildRequestorWaitTime()
   {
      // Built with elapsed property pxChildWaitElapsed and a null CPU name, so this duration
      // statistic has no CPU-time property. It is one of five duration fields built that way.
      return mChildRequestorWaitTime;
   }

   @Override
   public final PALStatistic getCommitCount()
   {
      // oCount statistic under pxCommitCount, counting separately from the rows counted by
      // pxCommitRowCount.
      return mCommitCount;
   }

   @Override
   public final PALDurationStatistic getCommitElapsed()
   {
      // The CPU name passed here is null, so only the elapsed property pxCommitElapsed is attached
      // to this duration statistic.
      return mCommitElapsed;
   }

   @Override
   public final PALStatistic getCommitRowCount()
   {
      // oCount statistic under pxCommitRowCount. It counts rows, while getCommitCount counts
      // commits, so the two can differ for the same work.
      return mCommitRowCount;
   }

   @Override
   public final PALDurationStatistic getConnectClientInitElapsed()
   {
      // Duration statistic with properties pxConnectClientInitElapsed and pxConnectClientInitCPU.
      return mConnectClientInitElapsed;
   }

   @Override
   public final PALDurationStatistic getConnectClientResponseElapsed()
   {
      // Its CPU property is pxConnectClientResponseElapsedCPU, which keeps the word Elapsed,
      // unlike the CPU names of the other connect durations. Any code that builds these names by
      // pattern would miss it.
      return mConnectClientResponseElapsed;
   }

   @Override
   public final PALStatistic getConnectCount()
   {
      // oCount statistic under pxConnectCount.
      return mConnectCount;
   }

   @Override
   public final PALDurationStatistic getConnectElapsed()
   {
      // The only duration statistic built with both a null CPU name and the extra true flag, which
      // its field comment ties to elapsed time with children accumulated. It therefore has an
      // elapsed property, pxConnectElapsed, and no CPU property.
      return mConnectElapsed;
   }

   @Override
   public final PALDurationStatistic getConnectInMapReqTime()
   {
      // Duration statistic with properties pxConnectInMapReqElapsed and pxConnectInMapReqCPU; the
      // outbound mapping time is a separate object.
      return mConnectInMapReqTime;
   }

   @Override
   public final PALDurationStatistic getConnectOutMapReqTime()
   {
      // Duration statistic with properties pxConnectOutMapReqElapsed and pxConnectOutMapReqCPU.
      return mConnectOutMapReqTime;
   }

   @Override
   public final PALStatistic getConnectRequestDataVolume()
   {
      // Although its name speaks of volume, it is built as a plain oCount under
      // pxConnectRequestDataVolume.
      return mConnectRequestDataVolume;
   }

   @Override
   public final PALStatistic getConnectResponseDataVolume()
   {
      // oCount statistic under pxConnectResponseDataVolume, the response-side counterpart of the
      // request volume.
      return mConnectResponseDataVolume;
   }

   @Override
   public final PALStatistic getDBBytesInput()
   {
      // oCount statistic under pxDBInputBytes.
      return mDBBytesInput;
   }

   @Override
   public final PALStatistic getDBBytesOutput()
   {
      // oCount statistic under pxDBOutputBytes.
      return mDBBytesOutput;
   }

   @Override
   public final PALStatistic getDBInteractionBytesInput()
   {
      // oCount statistic under pxDBInteractionInputBytes. Among these fields there is no
      // output-side counterpart for interaction bytes.
      return mDBInteractionBytesInput;
   }

   @Override
   public final PALStatistic getRDBIOCount()
   {
      // oCount statistic under pxRDBIOCount. Its matching duration, pxRDBIOElapsed, is a separate
      // object.
      return mRDBIOCount;
   }

   @Override
   public final PALDurationStatistic getRDBIOElapsed()
   {
      // Built with a null CPU name, so this duration statistic has only the elapsed property
      // pxRDBIOElapsed.
      return mRDBIOElapsed;
   }

   /**
    * Unlike most getters here, this one is not declared final. Because the only constructor is
    * private, no other top-level class can extend this class to override it.
    */
   @Override
   public PALDurationStatistic getDeclarativeNtwksBuildConstTime()
   {
      // The field comment describes pxDeclarativeNtwksBuildConstElapsed as elapsed time with
      // children subtracted. It is built without the extra flag that its HL counterpart below
      // carries.
      return mDeclarativeNtwksBuildConstTime;
   }

   /**
    * Also not declared final, like the Const variant above.
    */
   @Override
   public PALDurationStatistic getDeclarativeNtwksBuildHLTime()
   {
      // Built with the extra true flag, properties pxDeclarativeNtwksBuildHLElapsed and
      // pxDeclarativeNtwksBuildHLCPU. The flag is the only constructor difference from the Const
      // time besides the names.
      return mDeclarativeNtwksBuildHLTime;
   }

   @Override
   public final PALStatistic getDeclarativePageBrowseCount()
   {
      // oCount statistic under pxDeclarativePageBrowseCount. It is one of four count and time
      // pairs for declarative pages: browse, load, lookup and name.
      return mDeclarativePageBrowseCount;
   }

   @Override
   public final PALDurationStatistic getDeclarativePageBrowseTime()
   {
      // Duration statistic with properties pxDeclarativePageBrowseElapsed and
      // pxDeclarativePageBrowseCPU.
      return mDeclarativePageBrowseTime;
   }

   @Override
   public final PALStatistic getDeclarativePageLoadCount()
   {
      // oCount statistic under pxDeclarativePageLoadCount.
      return mDeclarativePageLoadCount;
   }

   @Override
   public final PALDurationStatistic getDeclarativePageLoadTime()
   {
      // Duration statistic with properties pxDeclarativePageLoadElapsed and
      // pxDeclarativePageLoadCPU.
      return mDeclarativePageLoadTime;
   }

   @Override
   public final PALStatistic getDeclarativePageLookupCount()
   {
      // oCount statistic under pxDeclarativePageLookupCount.
      return mDeclarativePageLookupCount;
   }

   @Override
   public final PALDurationStatistic getDeclarativePageLookupTime()
   {
      // Duration statistic with properties pxDeclarativePageLookupElapsed and
      // pxDeclarativePageLookupCPU.
      return mDeclarativePageLookupTime;
   }

   @Override
   public final PALStatistic getDeclarativePageNameCount()
   {
      // oCount statistic under pxDeclarativePageNameCount.
      return mDeclarativePageNameCount;
   }

   @Override
   public final PALDurationStatistic getDeclarativePageNameTime()
   {
      // Duration statistic with properties pxDeclarativePageNameElapsed and
      // pxDeclarativePageNameCPU.
      return mDeclarativePageNameTime;
   }

   @Override
   public final PALStatistic getDeclarativeRuleReadCount()
   {
      // oCount statistic under pxDeclarativeRuleReadCount, kept apart from the procedural rule
      // read count.
      return mDeclarativeRuleReadCount;
   }

   @Override
   public final PALStatistic getDeclarativeRulesInvokedBackgroundCount()
   {
      // oCount statistic under pxDeclarativeRulesInvokedBackgroundCount. It is a distinct object
      // from the plain invoked count, so each is updated on its own.
      return mDeclarativeRulesInvokedBackgroundCount;
   }

   @Override
   public final PALStatistic getDeclarativeRulesInvokedCount()
   {
      // oCount statistic under pxDeclarativeRulesInvokedCount.
      return mDeclarativeRulesInvokedCount;
   }

   @Override
   public final PALDurationStatistic getDeclarativeRulesInvokedTime()
   {
      // Duration statistic with properties pxDeclarativeRulesInvokedElapsed and
      // pxDeclarativeRulesInvokedCPU.
      return mDeclarativeRulesInvokedTime;
   }

   @Override
   public final PALStatistic getDeclarativeRulesLookupCount()
   {
      // oCount statistic under pxDeclarativeRulesLookupCount.
      return mDeclarativeRulesLookupCount;
   }

   @Override
   public final PALDurationStatistic getDeclarativeRulesLookupTime()
   {
      // Duration statistic with properties pxDeclarativeRulesLookupElapsed and
      // pxDeclarativeRulesLookupCPU.
      return mDeclarativeRulesLookupTime;
   }

   @Override
   public final PALStatistic getDeclExprCtxFreeUseCount()
   {
      // oCount statistic under pxDeclExprCtxFreeUseCount.
      return mDeclExprCtxFreeUseCount;
   }

   @Override
   public final PALStatistic getDeclExprCtxSensUseCount()
   {
      // oCount statistic under pxDeclExprCtxSensUseCount, the counterpart of the CtxFree count.
      return mDeclExprCtxSensUseCount;
   }

   @Override
   public final PALStatistic getDecryptCount()
   {
      // oCount statistic under pxDecryptCount.
      return mDecryptCount;
   }

   @Override
   public final PALDurationStatistic getDecryptTime()
   {
      // The getter says Time, but the properties are pxDecryptElapsed and pxDecryptCPU, so
      // name-based lookups must use those strings.
      return mDecryptTime;
   }

   @Override
   public final PALStatistic getEncryptCount()
   {
      // oCount statistic under pxEncryptCount.
      return mEncryptCount;
   }

   @Override
   public final PALDurationStatistic getEncryptTime()
   {
      // Duration statistic with properties pxEncryptElapsed and pxEncryptCPU.
      return mEncryptTime;
   }

   @Override
   public final PALStatistic getFlowCount()
   {
      // oCount statistic under pxFlowCount.
      return mFlowCount;
   }

   @Override
   public final PALStatistic getFrameTransactionMapCount()
   {
      // oCount statistic under pxFrameTransactionMapCount.
      return mFrameTransactionMapCount;
   }

   @Override
   public final PALStatistic getFrameTransactionMapSize()
   {
      // Although it reports a size, it is built as oCount, under pxFrameTransactionMapSize.
      return mFrameTransactionMapSize;
   }

   @Override
   public final PALDurationStatistic getFUACacheDBLoadTime()
   {
      // Duration statistic with properties pxFUACacheDBLoadElapsed and pxFUACacheDBLoadCPU.
      return mFUACacheDBLoadTime;
   }

   @Override
   public final PALStatistic getFUACacheDBRetreivedCount()
   {
      // The property name keeps the getter's spelling, pxFUACacheDBRetreivedCount, so an
      // exact-match lookup must use that spelling too.
      return mFUACacheDBRetreivedCount;
   }

   @Override
   public final PALStatistic getFUACacheMemoryHitCount()
   {
      // oCount statistic under pxFUACacheMemoryHitCount.
      return mFUACacheMemoryHitCount;
   }

   @Override
   public final PALDurationStatistic getFUACacheMemoryLoadTime()
   {
      // Duration statistic with properties pxFUACacheMemoryLoadElapsed and
      // pxFUACacheMemoryLoadCPU.
      return mFUACacheMemoryLoadTime;
   }

   @Override
   public final PALStatistic getFUAWriteToDBCount()
   {
      // oCount statistic under pxFUAWriteToDBCount.
      return mFUAWriteToDBCount;
   }

   @Override
   public final PALDurationStatistic getFUAWriteToDBTime()
   {
      // The property names add Time before Elapsed and CPU: pxFUAWriteToDBTimeElapsed and
      // pxFUAWriteToDBTimeCPU.
      return mFUAWriteToDBTime;
   }

   @Override
   public final PALStatistic getIndexCount()
   {
      // oCount statistic under pxIndexCount.
      return mIndexCount;
   }

   @Override
   public final PALStatistic getInteractions()
   {
      // oCount statistic under pxInteractions; this property name has no Count suffix.
      return mInteractions;
   }

   @Override
   public final PALStatistic getJavaAssembleCount()
   {
      // oCount statistic under pxJavaAssembleCount.
      return mJavaAssembleCount;
   }

   @Override
   public final PALDurationStatistic getJavaAssembleHLTime()
   {
      // Built with the extra true flag, which the field comment ties to children accumulated.
      // Changing that argument would change which time this object reports compared with
      // getJavaAssembleTime.
      return mJavaAssembleHLTime;
   }

   @Override
   public final PALDurationStatistic getJavaAssembleTime()
   {
      // Same operation as the HL time but without the flag; its field comment says children are
      // subtracted.
      return mJavaAssembleTime;
   }

   @Override
   public final PALStatistic getInferGeneratedJavaCount()
   {
      // oCount statistic under pxInferGeneratedJavaCount.
      return mInferGeneratedJavaCount;
   }

   @Override
   public final PALDurationStatistic getInferGeneratedJavaElapsed()
   {
      // Duration statistic without the extra flag, properties pxInferGeneratedJavaElapsed and
      // pxInferGeneratedJavaCPU.
      return mInferGeneratedJavaElapsed;
   }

   @Override
   public final PALDurationStatistic getInferGeneratedJavaHLElapsed()
   {
      // The HL variant, built with the extra true flag, properties pxInferGeneratedJavaHLElapsed
      // and pxInferGeneratedJavaHLCPU.
      return mInferGeneratedJavaHLElapsed;
   }

   @Override
   public final PALStatistic getJavaCompileCount()
   {
      // oCount statistic under pxJavaCompileCount.
      return mJavaCompileCount;
   }

   @Override
   public final PALDurationStatistic getJavaCompileTime()
   {
      // The field comment describes pxJavaCompileElapsed as elapsed time with children subtracted.
      return mJavaCompileTime;
   }

   @Override
   public final PALStatistic getJavaGenerateCount()
   {
      // oCount statistic under pxJavaGenerateCount.
      return mJavaGenerateCount;
   }

   @Override
   public final PALDurationStatistic getJavaGenerateTime()
   {
      // The field comment describes pxJavaGenerateElapsed as elapsed time with children
      // subtracted.
      return mJavaGenerateTime;
   }

   @Override
   public final PALStatistic getJavaStepCount()
   {
      // oCount statistic under pxJavaStepCount.
      return mJavaStepCount;
   }

   @Override
   public final PALStatistic getJavaSyntaxCount()
   {
      // oCount statistic under pxJavaSyntaxCount.
      return mJavaSyntaxCount;
   }

   @Override
   public final PALDurationStatistic getJavaSyntaxTime()
   {
      // Built with the extra true flag even though neither the getter nor the property name
      // contains HL, so that flag is not tied to the naming.
      return mJavaSyntaxTime;
   }

   @Override
   public final PALStatistic getLegacyRuleAPIUsedCount()
   {
      // oCount statistic under pxLegacyRuleAPIUsedCount.
      return mLegacyRuleAPIUsedCount;
   }

   @Override
   public final PALStatistic getListRowWithFilteredStreamCount()
   {
      // One of three row-level list counters (filtered stream, unfiltered stream, no stream), here
      // pxListRowWithFilteredStreamCount.
      return mListRowWithFilteredStreamCount;
   }

   @Override
   public final PALStatistic getListRowWithoutStreamCount()
   {
      // Row-level list counter under pxListRowWithoutStreamCount.
      return mListRowWithoutStreamCount;
   }

   @Override
   public final PALStatistic getListRowWithUnfilteredStreamCount()
   {
      // Row-level list counter under pxListRowWithUnfilteredStreamCount.
      return mListRowWithUnfilteredStreamCount;
   }

   @Override
   public final PALStatistic getListWithFilteredStreamCount()
   {
      // List-level counter under pxListWithFilteredStreamCount. It is separate from the row-level
      // one above, so the two are updated independently.
      return mListWithFilteredStreamCount;
   }

   @Override
   public final PALStatistic getListWithoutStreamCount()
   {
      // List-level counter under pxListWithoutStreamCount.
      return mListWithoutStreamCount;
   }

   @Override
   public final PALStatistic getListWithUnfilteredStreamCount()
   {
      // List-level counter under pxListWithUnfilteredStreamCount.
      return mListWithUnfilteredStreamCount;
   }

   @Override
   public final PALStatistic getLookupListDBFetches()
   {
      // oCount statistic under pxLookupListDBFetches.
      return mLookupListDBFetches;
   }

   @Override
   public final PALStatistic getNewFUAInstances()
   {
      // oCount statistic under pxNewFUAInstances.
      return mNewFUAInstances;
   }

   @Override
   public final PALStatistic getOpExceedingThresholdCount()
   {
      // The property name, pxDBOpExceedingThresholdCount, includes DB, which the getter name
      // leaves out.
      return mOpExceedingThresholdCount;
   }

   @Override
   public final PALDurationStatistic getOtherBrowseElapsed()
   {
      // Duration statistic with properties pxOtherBrowseElapsed and pxOtherBrowseCPU.
      return mOtherBrowseElapsed;
   }

   @Override
   public final PALDurationStatistic getOtherBrowseFilter()
   {
      // Duration statistic with properties pxOtherBrowseFilterElapsed and pxOtherBrowseFilterCPU.
      return mOtherBrowseFilter;
   }

   @Override
   public final PALStatistic getOtherBrowseFilterCount()
   {
      // The property name is shortened to pxOtherBrowseFilterCnt, so it differs from the getter's
      // Count ending.
      return mOtherBrowseFilterCount;
   }

   @Override
   public final PALStatistic getOtherBrowseReturned()
   {
      // oCount statistic under pxOtherBrowseReturned.
      return mOtherBrowseReturned;
   }

   @Override
   public final PALStatistic getOtherCount()
   {
      // oCount statistic under pxOtherCount.
      return mOtherCount;
   }

   @Override
   public final PALStatistic getOtherFromCacheCount()
   {
      // oCount statistic under pxOtherFromCacheCount.
      return mOtherFromCacheCount;
   }

   @Override
   public final PALStatistic getOtherIOCount()
   {
      // oCount statistic under pxOtherIOCount.
      return mOtherIOCount;
   }

   @Override
   public final PALDurationStatistic getOtherIOElapsed()
   {
      // Duration statistic with properties pxOtherIOElapsed and pxOtherIOCPU.
      return mOtherIOElapsed;
   }

   @Override
   public final PALStatistic getParseRuleCount()
   {
      // oCount statistic under pxParseRuleCount.
      return mParseRuleCount;
   }

   @Override
   public final PALDurationStatistic getParseRuleTime()
   {
      // The properties include Time before Elapsed and CPU: pxParseRuleTimeElapsed and
      // pxParseRuleTimeCPU.
      return mParseRuleTime;
   }

   @Override
   public final PALStatistic getPassivationCount()
   {
      // oCount statistic under pxPassivationCount.
      return mPassivationCount;
   }

   @Override
   public final PALStatistic getPassivationOnDemandCount()
   {
      // oCount statistic under pxPassivationOnDemandCount. It is a separate object from the
      // general passivation count.
      return mPassivationOnDemandCount;
   }

   @Override
   public final PALDurationStatistic getPassivationDataTime()
   {
      // Duration statistic with properties pxPassivationDataTimeElapsed and
      // pxPassivationDataTimeCPU.
      return mPassivationDataTime;
   }

   @Override
   public final PALDurationStatistic getPassivationIdleTime()
   {
      // Built with a null CPU name, so only pxPassivationIdleTimeElapsed is attached.
      return mPassivationIdleTime;
   }

   @Override
   public final PALStatistic getPassivationSizeAverage()
   {
      // Built with PALStatType.oAverageCount, matching the activation size average, while the last
      // and peak sizes are oCount.
      return mPassivationSizeAverage;
   }

   @Override
   public final PALStatistic getPassivationSizeLast()
   {
      // oCount statistic under pxPassivationSizeLast.
      return mPassivationSizeLast;
   }

   @Override
   public final PALStatistic getPassivationSizePeak()
   {
      // oCount statistic under pxPassivationSizePeak.
      return mPassivationSizePeak;
   }

   @Override
   public final PALStatistic getProceduralRuleReadCount()
   {
      // oCount statistic under pxProceduralRuleReadCount.
      return mProceduralRuleReadCount;
   }

   @Override
   public final PALStatistic getPropertyReadCount()
   {
      // oCount statistic under pxPropertyReadCount.
      return mPropertyReadCount;
   }

   @Override
   public final PALStatistic getRDBRowWithoutStreamCount()
   {
      // One of two row-level relational counters, here pxRDBRowWithoutStreamCount.
      return mRDBRowWithoutStreamCount;
   }

   @Override
   public final PALStatistic getRDBRowWithStreamCount()
   {
      // Row-level counter under pxRDBRowWithStreamCount.
      return mRDBRowWithStreamCount;
   }

   @Override
   public final PALStatistic getRDBWithoutStreamCount()
   {
      // Counter under pxRDBWithoutStreamCount, separate from the row-level pair.
      return mRDBWithoutStreamCount;
   }

   @Override
   public final PALStatistic getRDBWithStreamCount()
   {
      // Counter under pxRDBWithStreamCount.
      return mRDBWithStreamCount;
   }

   @Override
   public final PALDurationStatistic getRuleAssemblyResearchTime()
   {
      // The properties carry TimeElapsed and TimeCPU endings: pxRuleAssemblyResearchTimeElapsed
      // and pxRuleAssemblyResearchTimeCPU.
      return mRuleAssemblyResearchTime;
   }

   @Override
   public final PALDurationStatistic getRuleBrowseElapsed()
   {
      // Duration statistic with properties pxRuleBrowseElapsed and pxRuleBrowseCPU.
      return mRuleBrowseElapsed;
   }

   @Override
   public final PALDurationStatistic getRuleBrowseFilter()
   {
      // Duration statistic with properties pxRuleBrowseFilterElapsed and pxRuleBrowseFilterCPU.
      return mRuleBrowseFilter;
   }

   @Override
   public final PALStatistic getRuleBrowseFilterCount()
   {
      // The property name is shortened to pxRuleBrowseFilterCnt.
      return mRuleBrowseFilterCount;
   }

   @Override
   public final PALStatistic getRuleBrowseReturned()
   {
      // oCount statistic under pxRuleBrowseReturned.
      return mRuleBrowseReturned;
   }

   @Override
   public final PALStatistic getRuleCount()
   {
      // oCount statistic under pxRuleCount.
      return mRuleCount;
   }

   @Override
   public final PALStatistic getRuleFromCacheCount()
   {
      // oCount statistic under pxRuleFromCacheCount.
      return mRuleFromCacheCount;
   }

   @Override
   public final PALDurationStatistic getRuleIOElapsed()
   {
      // The elapsed property is pxRuleIOElapsed, but the CPU property is pxRuleCPU, without IO, so
      // the two names do not follow the same pattern.
      return mRuleIOElapsed;
   }

   @Override
   public final PALStatistic getRulesExecuted()
   {
      // oCount statistic under pxRulesExecuted.
      return mRulesExecuted;
   }

   @Override
   public final PALStatistic getRulesUsed()
   {
      // oCount statistic under pxRulesUsed, a separate object from the executed count.
      return mRulesUsed;
   }

   @Override
   public final PALStatistic getRunModelCount()
   {
      // oCount statistic under pxRunModelCount.
      return mRunModelCount;
   }

   @Override
   public final PALStatistic getRunOtherRuleCount()
   {
      // oCount statistic under pxRunOtherRuleCount.
      return mRunOtherRuleCount;
   }

   @Override
   public final PALStatistic getRunStreamCount()
   {
      // oCount statistic under pxRunStreamCount.
      return mRunStreamCount;
   }

   @Override
   public final PALStatistic getRunStreamForControlCount()
   {
      // oCount statistic under pxRunStreamForControlCount, counted separately from
      // pxRunStreamCount.
      return mRunStreamForControlCount;
   }

   @Override
   public final PALStatistic getRunWhenCount()
   {
      // oCount statistic under pxRunWhenCount.
      return mRunWhenCount;
   }

   @Override
   public final PALStatistic getSavedClipboardAfterInteractionCount()
   {
      // oCount statistic under pxSavedClipboardAfterInteractionCount.
      return mSavedClipboardAfterInteractionCount;
   }

   @Override
   public final PALDurationStatistic getSavedClipboardAfterInteractionTime()
   {
      // Duration statistic with properties pxSavedClipboardAfterInteractionElapsed and
      // pxSavedClipboardAfterInteractionCPU.
      return mSavedClipboardAfterInteractionTime;
   }

   @Override
   public final PALStatistic getSavedContextAfterInteractionCount()
   {
      // oCount statistic under pxSavedContextAfterInteractionCount.
      return mSavedContextAfterInteractionCount;
   }

   @Override
   public final PALDurationStatistic getSavedContextAfterInteractionTime()
   {
      // Duration statistic with properties pxSavedContextAfterInteractionElapsed and
      // pxSavedContextAfterInteractionCPU.
      return mSavedContextAfterInteractionTime;
   }

   @Override
   public final PALDurationStatistic getServiceActivityTime()
   {
      // Duration statistic with properties pxServiceActivityElapsed and pxServiceActivityCPU.
      return mServiceActivityTime;
   }

   @Override
   public final PALStatistic getServiceCount()
   {
      // oCount statistic under pxServiceCount.
      return mServiceCount;
   }

   @Override
   public final PALStatistic getServiceDataVolume()
   {
      // Built as a plain oCount under pxServiceDataVolume, like the connect data volumes.
      return mServiceDataVolume;
   }

   @Override
   public final PALDurationStatistic getServiceInMapReqTime()
   {
      // Duration statistic with properties pxServiceInMapReqElapsed and pxServiceInMapReqCPU.
      return mServiceInMapReqTime;
   }

   @Override
   public final PALStatistic getServiceNumFileRecords()
   {
      // oCount statistic under pxServiceNumFileRecords.
      return mServiceNumFileRecords;
   }

   @Override
   public final PALDurationStatistic getServiceOutMapReqTime()
   {
      // Duration statistic with properties pxServiceOutMapReqElapsed and pxServiceOutMapReqCPU.
      return mServiceOutMapReqTime;
   }

   @Override
   public final PALStatistic getStaticContentBytes()
   {
      // oCount statistic under pxStaticContentBytes.
      return mStaticContentBytes;
   }

   @Override
   public final PALStatistic getStaticContentCount()
   {
      // oCount statistic under pxStaticContentCount.
      return mStaticContentCount;
   }

   @Override
   public final PALDurationStatistic getStaticContentTime()
   {
      // Duration statistic with properties pxStaticContentElapsed and pxStaticContentCPU.
      return mStaticContentTime;
   }

   @Override
   public final PALDurationStatistic getTotalRequestTime()
   {
      // The only field built with the four-argument PALDurationStatisticImpl constructor, two true
      // flags after the shortened names pxTotalReqTime and pxTotalReqCPU. Reordering or dropping
      // either flag changes how this one statistic is built.
      return mTotalRequestTime;
   }

   @Override
   public final PALStatistic getTrackedPropertyChangesCount()
   {
      // oCount statistic under pxTrackedPropertyChangesCount.
      return mTrackedPropertyChangesCount;
   }

   @Override
   public final PALStatistic getTransientJavaAssembleCount()
   {
      // oCount statistic under pxTransientJavaAssembleCount.
      return mTransientJavaAssembleCount;
   }

   @Override
   public final PALDurationStatistic getTransientJavaAssembleTime()
   {
      // The field comment describes pxTransientJavaAssembleElapsed as elapsed time with children
      // subtracted; no extra flag is passed.
      return mTransientJavaAssembleTime;
   }

   @Override
   public final PALStatistic getTransientJavaCompileCount()
   {
      // oCount statistic under pxTransientJavaCompileCount.
      return mTransientJavaCompileCount;
   }

   @Override
   public final PALDurationStatistic getTransientJavaCompileTime()
   {
      // The field comment describes pxTransientJavaCompileElapsed as elapsed time with children
      // subtracted.
      return mTransientJavaCompileTime;
   }

   @Override
   public final PALDurationStatistic getADPPageCopyTime()
   {
      // Duration statistic with properties pxADPPageCopyTimeElapsed and pxADPPageCopyTimeCPU.
      return mADPPageCopyTime;
   }

   @Override
   public final PALDurationStatistic getADPQueueWaitTime()
   {
      // Duration statistic with properties pxADPQueueWaitTimeElapsed and pxADPQueueWaitTimeCPU.
      return mADPQueueWaitTime;
   }

   @Override
   public final PALDurationStatistic getADPContextSetupTime()
   {
      // Duration statistic with properties pxADPContextSetupTimeElapsed and
      // pxADPContextSetupTimeCPU.
      return mADPContextSetupTime;
   }

   @Override
   public final PALDurationStatistic getADPLoadActivityTime()
   {
      // This field is the first of a run of fields not declared final. Nothing in this class
      // assigns them after construction, so the getter still returns one object per instance.
      return mADPLoadActivityTime;
   }

   @Override
   public final PALStatistic getADPAvoidedLoadsAsUserLoadedSynchronouslyCount()
   {
      // oCount statistic under pxADPAvoidedLoadsAsUserLoadedSynchronouslyCount, held in a
      // non-final field.
      return mADPAvoidedLoadsAsUserLoadedSynchronouslyCount;
   }

   @Override
   public final PALStatistic getADPLoadsWastedCount()
   {
      // oCount statistic under pxADPLoadsWastedCount.
      return mADPLoadsWastedCount;
   }

   @Override
   public final PALStatistic getADPLoadedCount()
   {
      // oCount statistic under pxADPLoadedCount.
      return mADPLoadedCount;
   }

   @Override
   public final PALStatistic getADPLoadsUsedCount()
   {
      // oCount statistic under pxADPLoadsUsedCount.
      return mADPLoadsUsedCount;
   }

   @Override
   public final PALDurationStatistic getADPWaitTime()
   {
      // Duration statistic with properties pxADPWaitTimeElapsed and pxADPWaitTimeCPU, the last
      // non-final duration field.
      return mADPWaitTime;
   }

   @Override
   public final PALStatistic getADPPagesGotWithoutWaitCount()
   {
      // oCount statistic under pxADPPagesGotWithoutWaitCount.
      return mADPPagesGotWithoutWaitCount;
   }

   /**
    * Deprecated both here and on its field. Its backing field is named with HL and built with the
    * extra true flag, while the getter and property names pxTrackerWatchTimeElapsed and
    * pxTrackerWatchTimeCPU have no HL.
    */
   @Override
   @Deprecated
   public final PALDurationStatistic getTrackerWatchTime()
   {
      return mTrackerWatchHLTime;
   }

   @Override
   public final PALDurationStatistic getTrackerReportTime()
   {
      // Built with the extra true flag; its field comment says children are accumulated. The
      // property names are pxTrackerReportTimeElapsed and pxTrackerReportTimeCPU.
      return mTrackerReportHLTime;
   }

   @Override
   public final PALStatistic getTrackerCount()
   {
      // oCount statistic under pxTrackerCount.
      return mTrackerCount;
   }

   @Override
   public final PALStatistic getTrackerWatchCount()
   {
      // oCount statistic under pxTrackerWatchCount.
      return mTrackerWatchCount;
   }

   @Override
   public final PALStatistic getTrackerMaxCount()
   {
      // Although it names a maximum, it is built as oCount, under pxTrackerMaxCount.
      return mTrackerMaxCount;
   }

   @Override
   public final PALStatistic getTrackerWatchMaxCount()
   {
      // Also built as oCount, under pxTrackerWatchMaxCount.
      return mTrackerWatchMaxCount;
   }

   @Override
   public final PALStatistic getTrackerWatchReadCount()
   {
      // oCount statistic under pxTrackerWatchReadCount.
      return mTrackerWatchReadCount;
   }

   @Override
   public final PALStatistic getTrackerWatchChangeCount()
   {
      // oCount statistic under pxTrackerWatchChangeCount.
      return mTrackerWatchChangeCount;
   }

   @Override
   public final PALStatistic getClientLoadElapsed()
   {
      // Unlike the other elapsed getters, this returns a plain PALStatistic of type
      // oElapsedDuration. It has one property, pxClientLoadElapsed, and no CPU name.
      return mClientLoadElapsed;
   }

   @Override
   public final PALStatistic getClientLoadCount()
   {
      // oCount statistic under pxClientLoadCount.
      return mClientLoadCount;
   }

   @Override
   public final PALStatistic getStreamOutputBytes()
   {
      // oCount statistic under pxStreamOutputBytes.
      return mStreamOutputBytes;
   }

   @Override
   public final PALStatistic getStreamWriteCount()
   {
      // oCount statistic under pxStreamWriteCount.
      return mStreamWriteCount;
   }

   @Override
   public final PALStatistic getStreamWriteTimeElapsed()
   {
      // A second plain oElapsedDuration statistic, under pxStreamWriteTimeElapsed, so like the
      // client load elapsed it exposes no CPU time.
      return mStreamWriteTimeElapsed;
   }

   /**
    * Finds a statistic by exact property name and wraps it in Optional. For example "pxInputBytes"
    * is matched, but "BytesInput" or "pxinputbytes" are not, because the comparison uses
    * String.equals.
    */
   @Override
   public final Optional<com.lanritec.belvarex.monitor.external.pal.PALStatistic> getStatisticByName(String name)
   {
      // The search runs over the list returned by PALStatisticBaseImpl.getStatList, not over this
      // class's fields. A statistic can be found only if it is in that list.
      List<PALStatistic> all = PALStatisticBaseImpl.getStatList();
      // Linear scan in list order, so the cost grows with the list size. If two entries share a
      // property name, the first one wins.
      for(PALStatistic statistic : all) {
         // The argument is the receiver of equals, so a null name throws NullPointerException. An
         // entry whose property name is null simply does not match.
         if( name.equals(statistic.getPropertyName()) ) {
            // Returns at the first match, so no later entry is examined.
            return Optional.of(statistic);
         }
      }
      // Reached when the list is empty or no entry matches; callers get an empty Optional rather
      // than null.
      return Optional.empty();
   }
}
