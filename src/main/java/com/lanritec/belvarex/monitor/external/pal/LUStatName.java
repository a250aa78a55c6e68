/*
 * Lists the worker statistics that the rule engine counts. Each constant carries two things: a
 * flag that says whether its value is a double, and the PAL property name it is reported under.
 * During class initialisation a static block fills a map from PAL name to constant, and lookup
 * reads from that map. A statistic therefore goes by two names: its PAL name, which is the lookup
 * key, and its Java constant name, which getDBName returns. The two differ wherever the constant
 * name is abbreviated.
 */
package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * The workers in the Pega Rule Engine tally statistics about their work. This
 * class contains constants for each type of statistic.
 */
public enum LUStatName {
	/**
	 * The first argument is the double flag. In this list it is true for the CPU, elapsed and time
	 * figures. Counts, sizes, bytes and volumes all pass false.
	 */
	pxActivationCount(false, "pxActivationCount"),
	pxActivationDataTimeCPU(true, "pxActivationDataTimeCPU"),
	pxActivationDataTimeElapsed(true, "pxActivationDataTimeElapsed"),
	pxActivationSizeAverage(false, "pxActivationSizeAverage"),
	pxActivationSizeLast(false, "pxActivationSizeLast"),
	pxActivationSizePeak(false, "pxActivationSizePeak"),
	pxActivityCount(false, "pxActivityCount"),
	pxAlertCount(false, "pxAlertCount"),
	pxCommitCount(false, "pxCommitCount"),
	pxCommitElapsed(true, "pxCommitElapsed"),
    pxCommitRowCount(false, "pxCommitRowCount"),
    pxConnectCount(false, "pxConnectCount"),
    pxConnectElapsed(true, "pxConnectElapsed"),
    pxDBInputBytes(false, "pxDBInputBytes"),
    pxDBOpExceedingThresholdCount(false, "pxDBOpExceedingThresholdCount"),
    pxDBOutputBytes(false, "pxDBOutputBytes"),
    pxRDBIOElapsed(true, "pxRDBIOElapsed"),
    pxRDBIOCount(false, "pxRDBIOCount"),
    pxDeclarativeRuleReadCount(false, "pxDeclarativeRuleReadCount"),
	pxDeclarativeRulesInvokedCount(false, "pxDeclarativeRulesInvokedCount"),
    pxDeclarativeRulesInvokedCPU(true, "pxDeclarativeRulesInvokedCPU"),
	pxDeclarativeRulesLookupCount(false, "pxDeclarativeRulesLookupCount"),
    pxDeclarativeRulesLookupCPU(true, "pxDeclarativeRulesLookupCPU"),
    pxDeclExprCtxFreeUseCount(false, "pxDeclExprCtxFreeUseCount"),
    pxDeclExprCtxSensUseCount(false, "pxDeclExprCtxSensUseCount"),
    /**
     * From here on, many constant names are abbreviated while their PAL names stay in full. So
     * getDBName gives "pxDeclNtwksBuildConstCPU", but lookup needs
     * "pxDeclarativeNtwksBuildConstCPU" to find this constant.
     */
    pxDeclNtwksBuildConstCPU(true, "pxDeclarativeNtwksBuildConstCPU"),
    pxDeclNtwksBuildConstElapsed(true, "pxDeclarativeNtwksBuildConstElapsed"),
    pxDeclNtwksBuildHLCPU(true, "pxDeclarativeNtwksBuildHLCPU"),
    pxDeclNtwksBuildHLElap(true, "pxDeclarativeNtwksBuildHLElapsed"),
    pxDeclRulesInvokedBckGrdCnt(false, "pxDeclarativeRulesInvokedBackgroundCount"),
    pxDeclRulesInvokedElapsed(true, "pxDeclarativeRulesInvokedElapsed"),
    pxDeclRulesLookupElapsed(true, "pxDeclarativeRulesLookupElapsed"),
	pxDecryptCount(false, "pxDecryptCount"),
    pxDecryptCPU(true, "pxDecryptCPU"),
    pxDecryptElapsed(true, "pxDecryptElapsed"),
    pxEncryptCount(false, "pxEncryptCount"),
    pxEncryptCPU(true, "pxEncryptCPU"),
    pxEncryptElapsed(true, "pxEncryptElapsed"),
    pxFlowCount(false, "pxFlowCount"),
    pxIndexCount(false, "pxIndexCount"),
    pxInferGeneratedJavaCount(false, "pxInferGeneratedJavaCount"),
    pxInferGeneratedJavaCPU(true, "pxInferGeneratedJavaCPU"),
    pxInferGeneratedJavaElapsed(true, "pxInferGeneratedJavaElapsed"),
    pxInferGeneratedJavaHLElapsed(true, "pxInferGeneratedJavaHLElapsed"),
    pxInputBytes(false, "pxInputBytes"),
    pxInteractions(false, "pxInteractions"),
    pxJavaAssembleCount(false, "pxJavaAssembleCount"),
    pxJavaAssembleCPU(true, "pxJavaAssembleCPU"),
    pxJavaAssembleElapsed(true, "pxJavaAssembleElapsed"),
    pxJavaAssembleHLElapsed(true, "pxJavaAssembleHLElapsed"),
    pxJavaCompileCount(false, "pxJavaCompileCount"),
    pxJavaCompileCPU(true, "pxJavaCompileCPU"),
    pxJavaCompileElapsed(true, "pxJavaCompileElapsed"),
    pxJavaGenerateCount(false, "pxJavaGenerateCount"),
    pxJavaGenerateCPU(true, "pxJavaGenerateCPU"),
    pxJavaGenerateElapsed(true, "pxJavaGenerateElapsed"),
    pxJavaStepCount(false, "pxJavaStepCount"),
    pxJavaSyntaxCount(false, "pxJavaSyntaxCount"),
    pxJavaSyntaxCPU(true, "pxJavaSyntaxCPU"),
    pxJavaSyntaxElapsed(true, "pxJavaSyntaxElapsed"),
    pxLegacyRuleAPIUsedCount(false, "pxLegacyRuleAPIUsedCount"),
    /**
     * Abbreviated too: the PAL name spells out "FilteredStream" and "Count". Only
     * lookup("pxListRowWithFilteredStreamCount") finds this constant.
     */
    pxListRowWithFilteredStrmCnt(false, "pxListRowWithFilteredStreamCount"),
    pxListRowWithoutStreamCount(false, "pxListRowWithoutStreamCount"),
    pxListRowWithUnfilteredStrmCnt(false, "pxListRowWithUnfilteredStreamCount"),
    pxListWithFilteredStreamCount(false, "pxListWithFilteredStreamCount"),
	pxListWithoutStreamCount(false, "pxListWithoutStreamCount"),
    pxListWithUnfilteredStrmCnt(false, "pxListWithUnfilteredStreamCount"),
    pxLookupListDBFetches(false, "pxLookupListDBFetches"),
    pxNewFUAInstances(false, "pxNewFUAInstances"),
    pxOtherBrowseCPU(true, "pxOtherBrowseCPU"),
    pxOtherBrowseElapsed(true, "pxOtherBrowseElapsed"),
    pxOtherBrowseFilterCnt(false, "pxOtherBrowseFilterCnt"),
    pxOtherBrowseFilterCPU(true, "pxOtherBrowseFilterCPU"),
    pxOtherBrowseFilterElapsed(true, "pxOtherBrowseFilterElapsed"),
    pxOtherBrowseReturned(false, "pxOtherBrowseReturned"),
    pxOtherCount(false, "pxOtherCount"),
    pxOtherFromCacheCount(false, "pxOtherFromCacheCount"),
    pxOtherIOCount(false, "pxOtherIOCount"),
	pxOtherIOCPU(true, "pxOtherIOCPU"),
	pxOtherIOElapsed(true, "pxOtherIOElapsed"),
    pxOutputBytes(false, "pxOutputBytes"),
    pxParseRuleCount(false, "pxParseRuleCount"),
    /**
     * The PAL name adds "Elapsed" to the constant name. lookup("pxParseRuleTime") returns null,
     * and lookup("pxParseRuleTimeElapsed") returns this constant.
     */
    pxParseRuleTime(true,"pxParseRuleTimeElapsed"),
    pxParseRuleTimeCPU(true,"pxParseRuleTimeCPU"),
    pxPassivationCount(false, "pxPassivationCount"),
    pxPassivationOnDemandCount(false, "pxPassivationOnDemandCount"),
    pxPassivationDataTimeCPU(true, "pxPassivationDataTimeCPU"),
    pxPassivationDataTimeElapsed(true, "pxPassivationDataTimeElapsed"),
    pxPassivationIdleTimeElapsed(true, "pxPassivationIdleTimeElapsed"),
    pxPassivationSizeAverage(false, "pxPassivationSizeAverage"),
    pxPassivationSizeLast(false, "pxPassivationSizeLast"),
    pxPassivationSizePeak(false, "pxPassivationSizePeak"),
    pxProceduralRuleReadCount(false, "pxProceduralRuleReadCount"),
    pxProcessCPU(true, "pxProcessCPU"),
    pxPropertyReadCount(false, "pxPropertyReadCount"),
    pxRDBRowWithoutStreamCount(false, "pxRDBRowWithoutStreamCount"),
    pxRDBRowWithStreamCount(false, "pxRDBRowWithStreamCount"),
    pxRDBWithoutStreamCount(false, "pxRDBWithoutStreamCount"),
    pxRDBWithStreamCount(false, "pxRDBWithStreamCount"),
    pxRuleBrowseCPU(true, "pxRuleBrowseCPU"),
    pxRuleBrowseElapsed(true, "pxRuleBrowseElapsed"),
    pxRuleBrowseFilterCnt(false, "pxRuleBrowseFilterCnt"),
    pxRuleBrowseFilterCPU(true, "pxRuleBrowseFilterCPU"),
    pxRuleBrowseFilterElapsed(true, "pxRuleBrowseFilterElapsed"),
    pxRuleBrowseReturned(false, "pxRuleBrowseReturned"),
    pxRuleCount(false, "pxRuleCount"),
    pxRuleCPU(true, "pxRuleCPU"),
    pxRuleFromCacheCount(false, "pxRuleFromCacheCount"),
    pxRuleIOElapsed(true, "pxRuleIOElapsed"),
    pxRulesExecuted(false, "pxRulesExecuted"),
	pxRulesUsed(false, "pxRulesUsed"),
    pxRunModelCount(false, "pxRunModelCount"),
    pxRunOtherRuleCount(false, "pxRunOtherRuleCount"),
    pxRunStreamCount(false, "pxRunStreamCount"),
    pxRunWhenCount(false, "pxRunWhenCount"),
    /**
     * "Cb" and "Int" stand in for the words spelled out in the PAL name, so database name and PAL
     * name differ here. The same holds for the "Cxt" constants that follow.
     */
    pxSavedCbAfterIntCount(false, "pxSavedClipboardAfterInteractionCount"),
    pxSavedCbAfterIntCPU(true, "pxSavedClipboardAfterInteractionCPU"),
    pxSavedCbAfterIntElapsed(true, "pxSavedClipboardAfterInteractionElapsed"),
    pxSavedCxtAfterIntCount(false, "pxSavedContextAfterInteractionCount"),
    pxSavedCxtAfterIntCPU(true, "pxSavedContextAfterInteractionCPU"),
    pxSavedCxtAfterIntElapsed(true, "pxSavedContextAfterInteractionElapsed"),
    pxServiceActivityCPU(true, "pxServiceActivityCPU"),
	/**
	 * The constant says "Time" but the PAL name says "Elapsed". The same swap applies to the
	 * InMapReq and OutMapReq time constants below.
	 */
	pxServiceActivityTime(true, "pxServiceActivityElapsed"),
    pxServiceCount(false, "pxServiceCount"),
	pxServiceDataVolume(false, "pxServiceDataVolume"),
    pxServiceInMapReqCPU(true, "pxServiceInMapReqCPU"),
	pxServiceInMapReqTime(true, "pxServiceInMapReqElapsed"),
	pxServiceNumFileRecords(false, "pxServiceNumFileRecords"),
    pxServiceOutMapReqCPU(true, "pxServiceOutMapReqCPU"),
	pxServiceOutMapReqTime(true, "pxServiceOutMapReqElapsed"),
    pxTotalReqCPU(true, "pxTotalReqCPU"),
    pxTotalReqTime(true, "pxTotalReqTime"),
    pxTrackedPropertyChangesCount(false, "pxTrackedPropertyChangesCount"),
    pxTransientJavaAssembleCount(false, "pxTransientJavaAssembleCount"),
    pxTransientJavaAssembleCPU(true, "pxTransientJavaAssembleCPU"),
    pxTransientJavaAssembleElapsed(true, "pxTransientJavaAssembleElapsed"),
    pxTransientJavaCompileCount(false, "pxTransientJavaCompileCount"),
    pxTransientJavaCompileCPU(true, "pxTransientJavaCompileCPU"),
    pxTransientJavaCompileElapsed(true, "pxTransientJavaCompileElapsed"),
	pxClientLoadCount(false, "pxClientLoadCount"),
	pxClientLoadElapsed(true, "pxClientLoadElapsed"),
	pxADPCntxtSetupTimeCPU(true, "pxADPContextSetupTimeCPU"),
	pxADPCntxtSetupTimeElapsed(true, "pxADPContextSetupTimeElapsed"),
	pxADPLoadActTimeCPU(true, "pxADPLoadActivityTimeCPU"),
	pxADPLoadActTimeElapsed(true, "pxADPLoadActivityTimeElapsed"),
    pxADPPageCopyTimeCPU(true, "pxADPPageCopyTimeCPU"),
    pxADPPageCopyTimeElapsed(true, "pxADPPageCopyTimeElapsed"),
	pxADPQueueWaitTimeCPU(true, "pxADPQueueWaitTimeCPU"),
	pxADPQueueWaitTimeElapsed(true, "pxADPQueueWaitTimeElapsed"),
	pxADPWaitTimeCPU(true, "pxADPWaitTimeCPU"),
	pxADPWaitTimeElapsed(true, "pxADPWaitTimeElapsed"),
	pxChildWaitElapsed(true, "pxChildWaitElapsed"),
	/**
	 * "Cnct" in these constant names becomes "Connect" in the PAL names. Callers holding a PAL
	 * name must go through lookup, not valueOf.
	 */
	pxCnctClientResponseElapsed(true, "pxConnectClientResponseElapsed"),
    pxCnctClientResponseElapsedCPU(true, "pxConnectClientResponseElapsedCPU"),
    pxCnctInMapReqElapsed(true, "pxConnectInMapReqElapsed"),
    pxCnctInMapReqCPU(true, "pxConnectInMapReqCPU"),
    pxCnctOutMapReqCPU(true, "pxConnectOutMapReqCPU"),
    pxCnctOutMapReqElapsed(true, "pxConnectOutMapReqElapsed"),
	pxDeclPageLoadCPU(true, "pxDeclarativePageLoadCPU"),
	pxDeclPageLoadElapsed(true, "pxDeclarativePageLoadElapsed"),
	pxFUACacheDBLoadCPU(true, "pxFUACacheDBLoadCPU"),
	pxFUACacheDBLoadElapsed(true, "pxFUACacheDBLoadElapsed"),
	pxFUAWriteToDBTimeCPU(true, "pxFUAWriteToDBTimeCPU"),
	pxFUAWriteToDBTimeElapsed(true, "pxFUAWriteToDBTimeElapsed"),
	pxInferGeneratedJavaHLCPU(true, "pxInferGeneratedJavaHLCPU"),
	pxJavaAssembleHLCPU(true, "pxJavaAssembleHLCPU"),
	pxTrackerReportTimeCPU(true, "pxTrackerReportTimeCPU"),
	pxTrackerReportTimeElapsed(true, "pxTrackerReportTimeElapsed"),
	pxADPLoadsUsedCount(false, "pxADPLoadsUsedCount"),
	pxChildReqCount(false, "pxChildReqCount"),
	pxDeclPageLoadCount(false, "pxDeclarativePageLoadCount"),
	pxExceptionCount(false, "pxExceptionCount"),
	pxStreamOutputBytes(false, "pxStreamOutputBytes"),
	pxStreamWriteCount(false, "pxStreamWriteCount"),
	/**
	 * Every PAL name must be unique across the constants. If two constants shared one, the static
	 * block would keep only the later one in the map, and lookup could never return the earlier
	 * constant.
	 */
	pxStreamWriteTimeElapsed(true, "pxStreamWriteTimeElapsed");

    /**
     * Java runs static initialisers in textual order. This one runs after all the constants are
     * built and before the lookup map is filled.
     */
    private static final String VERSION =
        ModuleVersion.register("$Id: LUStatName.java 190484 2016-05-03 08:55:22Z AlexMorgan $");

    /**
     * Keyed by PAL property name, not by constant name. The static block below fills it once.
     */
    public static final Map<String, LUStatName> mStatLookup;

    static {
        // The map is built here and not in the constructor. Enum constants are created before the
        // other static fields are initialised, so the constructor cannot use this field.
        mStatLookup = new HashMap<String, LUStatName>();
        for (LUStatName stat : LUStatName.values()) {
            // Each constant's PAL name becomes the key. A repeated key would overwrite the earlier
            // entry, not fail.
            LUStatName.mStatLookup.put(stat.getPALName(), stat);
        }
    }

    /**
     * Holds the constructor's isDbl flag, so it is a boolean and not a type object.
     */
    private final boolean type;
    private final String palName;

    /**
     * The constructor is private, as every enum constructor is. It runs once per constant, before
     * the static block, and simply records the two arguments.
     */
    private LUStatName(final boolean isDbl, final String palName) {
        type = isDbl;
        this.palName = palName;
    }

    /** @return Whether the statistic type is double-precision floating point. */
    public boolean isDouble() {
        // Returns the flag fixed per constant in the list above. For example, pxCommitElapsed
        // gives true and pxCommitCount gives false.
        return type;
    }

    /** @return The PAL property name of the statistic.*/
    public String getPALName() {
        // Returns the key that the lookup map is built on. This name can be longer than getDBName,
        // e.g. "pxDeclarativePageLoadCount" for pxDeclPageLoadCount.
        return palName;
    }

    /** @return The field name in database table where the statistic is recorded*/
    public String getDBName() {
        // name() returns the Java constant identifier. For pxDeclRulesInvokedBckGrdCnt that is the
        // short form, not "pxDeclarativeRulesInvokedBackgroundCount".
        return name();
    }

    /**
     * Resolves a PAL property name to its constant with an exact, case-sensitive match, and
     * returns null when no constant matches.
     */
    public static LUStatName lookup(String name) {
        // HashMap.get returns null for a missing key, and the map never holds a null key, so a
        // null name also gives null. "pxConnectInMapReqElapsed" returns pxCnctInMapReqElapsed,
        // while "pxCnctInMapReqElapsed" returns null.
        return mStatLookup.get(name);
    }
}
