/*
 * Defines a fixed set of performance statistics as static constants, each pairing a kind (count,
 * average count or duration) with the property name its value is reported under. Class
 * initialization builds the constants in declaration order. Each one made through the private
 * constructor takes the next sequential index and is appended to a shared static list, so its
 * index matches its position in that list. Code in the same package reads that list through
 * getStatList and a constant's slot through getIdx, while getType and getPropertyName tell any
 * caller what a constant measures and under which name. Timed statistics are PALDurationStatistic
 * instances, which must come through the protected no-argument constructor instead.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores information about a performance statistic
 * and serves as an indicator of which statistic is meant.
 */

public class PALStatistic
{
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register (
        "$Id: PALStatistic.java,v 1.42 2007/04/19 18:07:28 devuser Exp $"
        );

  /**
   * Enumeration of statistic kinds built as a class with a private constructor and three shared
   * instances. Kinds are therefore compared by reference, and no other Type value can be created
   * from outside this nested class.
   */
  public static final class Type
  {
    /**
     * Being private, this keeps the three constants below the only Type objects. That is why
     * comparing a statistic's kind with == against them is enough.
     */
    private Type()
    {
    }

    /**
     * The kind used by nearly every plain statistic in this class. It is also used for statistics
     * whose names suggest a last or peak value, since Type has no separate kind for those.
     */
    public static final Type oCount = new Type();
    /**
     * In this class only oPassivationSizeAverage is built with this kind.
     */
    public static final Type oAverageCount = new Type();
    /**
     * No constant in this class passes this kind to the private constructor. The timed statistics
     * here are created as PALDurationStatistic instances instead.
     */
    public static final Type oDuration = new Type();
  }

  /**
   * Registry of statistics in construction order, held as a raw List. It must be declared above
   * every constant: static initializers run in textual order, and if the list were declared lower
   * it would still be null when the first constructor calls add. The resulting
   * NullPointerException would surface as an ExceptionInInitializerError and leave the class
   * unusable.
   */
  protected static final List oStatList = new ArrayList();
  /**
   * Next index to hand out, which starts at 0. Its initializer must also sit above the constants,
   * for the same ordering reason as the list. The field is protected and not final, so subclasses
   * and other code in this package can also change it, and it would then drift from the list size.
   */
  protected static int gStatCount = 0;
 
  /**
   * First constant built through the private constructor, so it gets index 0 and list position 0.
   * Tracing the counter from 0, oRunModelCount then gets 1 and oRunStreamCount gets 2.
   */
  public static final PALStatistic oActivityCount = new PALStatistic( Type.oCount,
                                                           "pxActivityCount");  
  public static final PALStatistic oRunModelCount = new PALStatistic( Type.oCount,
                                                           "pxRunModelCount" );
  public static final PALStatistic oRunStreamCount = new PALStatistic( Type.oCount,
                                                           "pxRunStreamCount" );
  public static final PALStatistic oRunWhenCount = new PALStatistic( Type.oCount,
                                                           "pxRunWhenCount" );
  public static final PALStatistic oRunOtherRuleCount = new PALStatistic( Type.oCount,
                                                             "pxRunOtherRuleCount");
  /**
   * Declared as PALStatistic although built as PALDurationStatistic, so code using this field sees
   * only the PALStatistic methods unless it casts. The second name is null, meaning no CPU
   * property name is supplied for this statistic.
   */
  public static final PALStatistic oCommitElapsed      = new PALDurationStatistic(
                                        "pxCommitElapsed", null );  
  public static final PALStatistic oCommitCount   = new PALStatistic( Type.oCount,
                                                        "pxCommitCount");
  public static final PALStatistic oCommitRowCount   = new PALStatistic( Type.oCount,
                                                           "pxCommitRowCount");
  public static final PALStatistic oConnectCount   = new PALStatistic( Type.oCount,
                                                        "pxConnectCount");
  public static final PALStatistic oServiceCount   = new PALStatistic( Type.oCount,
                                                        "pxServiceCount");
  /**
   * Unlike oCommitElapsed, this field is declared with the subclass type, so callers reach
   * PALDurationStatistic members directly. Its CPU property name is null as well.
   */
  public static final PALDurationStatistic oConnectElapsed      = new PALDurationStatistic(
                                                     "pxConnectElapsed", null );
  public static final PALStatistic oInteractions       = new PALStatistic( Type.oCount, "pxInteractions");
  /**
   * Declared as PALStatistic while built as a duration statistic with both an elapsed and a CPU
   * property name. The same holds for oDecryptTime, oOtherIOElapsed, oOtherBrowseFilter and
   * oRuleBrowseFilter.
   */
  public static final PALStatistic oEncryptTime        = new PALDurationStatistic( "pxEncryptElapsed", "pxEncryptCPU");
  public static final PALStatistic oEncryptCount       = new PALStatistic( Type.oCount, "pxEncryptCount");
  public static final PALStatistic oDecryptTime        = new PALDurationStatistic( "pxDecryptElapsed", "pxDecryptCPU");
  public static final PALStatistic oDecryptCount       = new PALStatistic( Type.oCount, "pxDecryptCount");
  public static final PALDurationStatistic oOtherBrowseElapsed    = new PALDurationStatistic(
                                                   "pxOtherBrowseElapsed", "pxOtherBrowseCPU");
  public static final PALStatistic  oOtherBrowseReturned = new PALStatistic( Type.oCount, "pxOtherBrowseReturned");
  public static final PALStatistic  oOtherCount       = new PALStatistic( Type.oCount, "pxOtherCount");
  public static final PALStatistic  oOtherIOCount     = new PALStatistic( Type.oCount, "pxOtherIOCount");
  public static final PALStatistic  oOtherFromCacheCount = new PALStatistic( Type.oCount, "pxOtherFromCacheCount");
  public static final PALStatistic  oOtherIOElapsed   = new PALDurationStatistic(
                                                    "pxOtherIOElapsed", "pxOtherIOCPU");
  public static final PALDurationStatistic oRuleBrowseElapsed  = new PALDurationStatistic(
                                                   "pxRuleBrowseElapsed", "pxRuleBrowseCPU");

  /**
   * Uses the three-argument PALDurationStatistic constructor with true. In this class only this
   * constant and oJavaAssembleHLTime use that form.
   */
  public static final PALDurationStatistic oTotalRequestTime = new PALDurationStatistic(
                                                    "pxTotalReqTime", "pxTotalReqCPU", true);
  public static final PALDurationStatistic oJavaAssembleHLTime = new PALDurationStatistic(
                                                       "pxJavaAssembleHLElapsed", "pxJavaAssembleHLCPU", true);
  public static final PALStatistic  oRuleBrowseReturned = new PALStatistic( Type.oCount, "pxRuleBrowseReturned");
  public static final PALStatistic  oRuleCount        = new PALStatistic( Type.oCount, "pxRuleCount");
  public static final PALStatistic  oRulesUsed        = new PALStatistic( Type.oCount, "pxRulesUsed");
  public static final PALStatistic  oRulesExecuted    = new PALStatistic( Type.oCount, "pxRulesExecuted");
  public static final PALDurationStatistic  oRuleIOElapsed    = new PALDurationStatistic(
                                                                 "pxRuleIOElapsed", "pxRuleCPU");
  public static final PALStatistic  oBytesInput       = new PALStatistic( Type.oCount, "pxInputBytes");

  public static final PALStatistic  oBytesOutput      = new PALStatistic( Type.oCount, "pxOutputBytes");
  public static final PALStatistic  oJavaCompileCount   = new PALStatistic( Type.oCount, "pxJavaCompileCount");
  public static final PALDurationStatistic  oJavaCompileTime    = new PALDurationStatistic(
                                                     "pxJavaCompileElapsed", "pxJavaCompileCPU");
  public static final PALStatistic  oJavaSyntaxCount    = new PALStatistic( Type.oCount, "pxJavaSyntaxCount");
  public static final PALDurationStatistic  oJavaSyntaxTime     = new PALDurationStatistic(
                                                       "pxJavaSyntaxElapsed", "pxJavaSyntaxCPU");
  public static final PALStatistic  oJavaGenerateCount  = new PALStatistic( Type.oCount, "pxJavaGenerateCount");
  public static final PALDurationStatistic  oJavaGenerateTime   = new PALDurationStatistic(
                                                     "pxJavaGenerateElapsed", "pxJavaGenerateCPU");
  public static final PALStatistic  oJavaAssembleCount  = new PALStatistic( Type.oCount, "pxJavaAssembleCount");
  public static final PALDurationStatistic  oJavaAssembleTime   = new PALDurationStatistic(
                                                     "pxJavaAssembleElapsed", "pxJavaAssembleCPU");

  public static final PALStatistic  oTrackedPropertyChangesCount = new PALStatistic( Type.oCount, "pxTrackedPropertyChangesCount");

  public static final PALStatistic  oDeclarativeRulesInvokedCount  = new PALStatistic( Type.oCount, "pxDeclarativeRulesInvokedCount");
  public static final PALDurationStatistic  oDeclarativeRulesInvokedTime   = new PALDurationStatistic(
                                                     "pxDeclarativeRulesInvokedElapsed", "pxDeclarativeRulesInvokedCPU");

  public static final PALStatistic  oDeclarativeRulesLookupCount = new PALStatistic( Type.oCount, "pxDeclarativeRulesLookupCount");
  public static final PALDurationStatistic  oDeclarativeRulesLookupTime   = new PALDurationStatistic(
                                                     "pxDeclarativeRulesLookupElapsed", "pxDeclarativeRulesLookupCPU");                                                     
  public static final PALStatistic  oDeclarativeRulesInvokedBackgroundCount  = new PALStatistic( Type.oCount, "pxDeclarativeRulesInvokedBackgroundCount");

  public static final PALStatistic  oJavaStepCount    = new PALStatistic( Type.oCount, "pxJavaStepCount");
  public static final PALDurationStatistic  oJavaStepTime     = new PALDurationStatistic(
                                                       "pxJavaStepElapsed", "pxJavaStepCPU");

  public static final PALStatistic  oStaticContentCount = new PALStatistic( Type.oCount, "pxStaticContentCount");
  public static final PALStatistic  oStaticContentBytes = new PALStatistic( Type.oCount, "pxStaticContentBytes");
  public static final PALDurationStatistic  oStaticContentTime  = new PALDurationStatistic(
                                                      "pxStaticContentElapsed", "pxStaticContentCPU");
  public static final PALStatistic  oSavedClipboardAfterInteractionCount = new PALStatistic( Type.oCount,
                                     "pxSavedClipboardAfterInteractionCount");
  public static final PALDurationStatistic  oSavedClipboardAfterInteractionTime = new PALDurationStatistic(
                                                     "pxSavedClipboardAfterInteractionElapsed",
                                                     "pxSavedClipboardAfterInteractionCPU");
  public static final PALStatistic  oPassivationCount      = new PALStatistic( Type.oCount,
                                        "pxPassivationCount");
  public static final PALDurationStatistic  oPassivationDataTime = new PALDurationStatistic(
                                                                     "pxPassivationDataTimeElapsed",
                                                                     "pxPassivationDataTimeCPU");
  public static final PALDurationStatistic  oActivationDataTime = new PALDurationStatistic(
                                                                     "pxActivationDataTimeElapsed",
                                                                     "pxActivationDataTimeCPU");
  /**
   * The CPU name is null here, as it is for oCommitElapsed, oConnectElapsed and
   * oChildRequestorWaitTime. So PALDurationStatistic must accept a null second name.
   */
  public static final PALDurationStatistic  oPassivationIdleTime = new PALDurationStatistic(
                                                                     "pxPassivationIdleTimeElapsed",
                                                                     null);
  /**
   * The only constant built with Type.oAverageCount. Its two neighbours, oPassivationSizeLast and
   * oPassivationSizePeak, are plain oCount statistics.
   */
  public static final PALStatistic  oPassivationSizeAverage = new PALStatistic( Type.oAverageCount,
                                                                                "pxPassivationSizeAverage");
  public static final PALStatistic  oPassivationSizeLast    = new PALStatistic( Type.oCount,
                                                                                "pxPassivationSizeLast");
  public static final PALStatistic  oPassivationSizePeak    = new PALStatistic( Type.oCount,
                                                                                "pxPassivationSizePeak");
  public static final PALStatistic  oSavedContextAfterInteractionCount = new PALStatistic( Type.oCount,
                                     "pxSavedContextAfterInteractionCount");
  public static final PALDurationStatistic  oSavedContextAfterInteractionTime = new PALDurationStatistic(
                                                     "pxSavedContextAfterInteractionElapsed",
                                                     "pxSavedContextAfterInteractionCPU");
  public static final PALStatistic oDBBytesInput = new PALStatistic( Type.oCount, "pxDBInputBytes");
  public static final PALStatistic oDBInteractionBytesInput = new PALStatistic( Type.oCount, "pxDBInteractionInputBytes");
  public static final PALStatistic oDBBytesOutput = new PALStatistic( Type.oCount, "pxDBOutputBytes");
  public static final PALStatistic oFrameTransactionMapCount = new PALStatistic( Type.oCount, "pxFrameTransactionMapCount");
  public static final PALStatistic oFrameTransactionMapSize = new PALStatistic( Type.oCount, "pxFrameTransactionMapSize");
  public static final PALStatistic oLookupListDBFetches = new PALStatistic( Type.oCount, "pxLookupListDBFetches");
  public static final PALStatistic oLegacyRuleAPIUsedCount = new PALStatistic( Type.oCount, "pxLegacyRuleAPIUsedCount");
  public static final PALStatistic oNewFUAInstances = new PALStatistic( Type.oCount, "pxNewFUAInstances");
  public static final PALStatistic oParseRuleCount = new PALStatistic( Type.oCount, "pxParseRuleCount");
  public static final PALDurationStatistic oParseRuleTime = new PALDurationStatistic("pxParseRuleTime",
                                                                                    "pxParseRuleTimeCPU");
  
  public static final PALStatistic oServiceDataVolume = 
    new PALStatistic( Type.oCount, "pxServiceDataVolume" );
  public static final PALDurationStatistic oServiceActivityTime =
    new PALDurationStatistic( "pxServiceActivityTime", "pxServiceActivityCPU" );
  public static final PALDurationStatistic oServiceInMapReqTime =
    new PALDurationStatistic( "pxServiceInMapReqTime", "pxServiceInMapReqCPU" );
  public static final PALDurationStatistic oServiceOutMapReqTime =
    new PALDurationStatistic( "pxServiceOutMapReqTime", "pxServiceOutMapReqCPU" );
  public static final PALStatistic oServiceNumFileRecords =
    new PALStatistic( Type.oCount, "pxServiceNumFileRecords" );

  public static final PALStatistic oConnectRequestDataVolume =
    new PALStatistic( Type.oCount, "pxConnectRequestDataVolume" );
  public static final PALStatistic oConnectResponseDataVolume =
    new PALStatistic( Type.oCount, "pxConnectResponseDataVolume" );
  public static final PALDurationStatistic oConnectClientResponseElapsed =
    new PALDurationStatistic( "pxConnectClientResponseElapsed", "pxConnectClientResponseElapsedCPU" );
  public static final PALDurationStatistic oConnectInMapReqTime =
    new PALDurationStatistic( "pxConnectInMapReqTime", "pxConnectInMapReqCPU" );
  public static final PALDurationStatistic oConnectOutMapReqTime =
    new PALDurationStatistic( "pxConnectOutMapReqTime", "pxConnectOutMapReqCPU" );

  /**
   * Declared as PALStatistic while built as a duration statistic. It is paired with the oCount
   * statistic oOtherBrowseFilterCount that follows, just as oRuleBrowseFilter is paired with
   * oRuleBrowseFilterCount.
   */
  public static final PALStatistic  oOtherBrowseFilter    = new PALDurationStatistic(
                                                   "pxOtherBrowseFilterElapsed", "pxOtherBrowseFilterCPU");
  public static final PALStatistic  oOtherBrowseFilterCount = new PALStatistic( Type.oCount, "pxOtherBrowseFilterCnt");

  public static final PALStatistic  oRuleBrowseFilter    = new PALDurationStatistic(
                                                   "pxRuleBrowseFilterElapsed", "pxRuleBrowseFilterCPU");
  public static final PALStatistic  oRuleBrowseFilterCount = new PALStatistic(
                                                   Type.oCount, "pxRuleBrowseFilterCnt");

  public static final PALStatistic oProceduralRuleReadCount = new PALStatistic( Type.oCount, "pxProceduralRuleReadCount");
  public static final PALStatistic oDeclarativeRuleReadCount = new PALStatistic( Type.oCount, "pxDeclarativeRuleReadCount");
  public static final PALStatistic oPropertyReadCount = new PALStatistic( Type.oCount, "pxPropertyReadCount");

  public static final PALStatistic oOpExceedingThresholdCount = new PALStatistic( Type.oCount, "pxDBOpExceedingThresholdCount");
  public static final PALStatistic oFlowCount = new PALStatistic( Type.oCount, "pxFlowCount");
  public static final PALStatistic oRuleFromCacheCount = new PALStatistic( Type.oCount, "pxRuleFromCacheCount");

  public static final PALStatistic oListRowWithoutStreamCount = new PALStatistic( Type.oCount,
                                                                                 "pxListRowWithoutStreamCount");
  public static final PALStatistic oListRowWithUnfilteredStreamCount = new PALStatistic( Type.oCount,
                                                                             "pxListRowWithUnfilteredStreamCount");
  public static final PALStatistic oListRowWithFilteredStreamCount = new PALStatistic( Type.oCount,
                                                                               "pxListRowWithFilteredStreamCount");
  public static final PALStatistic oRDBRowWithStreamCount = new PALStatistic( Type.oCount,
                                                                              "pxRDBRowWithStreamCount");
  public static final PALStatistic oRDBRowWithoutStreamCount = new PALStatistic( Type.oCount,
                                                                                 "pxRDBRowWithoutStreamCount");
  public static final PALStatistic oListWithoutStreamCount = new PALStatistic( Type.oCount,
                                                                                 "pxListWithoutStreamCount");
  public static final PALStatistic oListWithUnfilteredStreamCount = new PALStatistic( Type.oCount,
                                                                             "pxListWithUnfilteredStreamCount");
  public static final PALStatistic oListWithFilteredStreamCount = new PALStatistic( Type.oCount,
                                                                               "pxListWithFilteredStreamCount");
  public static final PALStatistic oRDBWithStreamCount = new PALStatistic( Type.oCount,
                                                                              "pxRDBWithStreamCount");
  public static final PALStatistic oRDBWithoutStreamCount = new PALStatistic( Type.oCount,
                                                                                 "pxRDBWithoutStreamCount");
  public static final PALStatistic oIndexCount = new PALStatistic( Type.oCount,
                                                                ("pxIndexCount"));

  public static final PALStatistic oReferencePropertyUseCount = new PALStatistic( Type.oCount, "pxReferencePropertyUseCount");
  public static final PALDurationStatistic oReferencePropertyUseTime = new PALDurationStatistic(
                                                     "pxReferencePropertyUseElapsed", "pxReferencePropertyUseCPU");
  public static final PALStatistic oDeclExprCtxFreeUseCount = new PALStatistic( Type.oCount, "pxDeclExprCtxFreeUseCount");
  public static final PALStatistic oDeclExprCtxSensUseCount = new PALStatistic( Type.oCount, "pxDeclExprCtxSensUseCount");

  public static final PALStatistic oDeclarativePageLookupCount = new PALStatistic( Type.oCount, "pxDeclarativePageLookupCount");
  public static final PALDurationStatistic oDeclarativePageLookupTime = new PALDurationStatistic(
                                       "pxDeclarativePageLookupElapsed",
                                       "pxDeclarativePageLookupCPU");
  public static final PALStatistic oDeclarativePageLoadCount = new PALStatistic( Type.oCount, "pxDeclarativePageLoadCount");
  public static final PALDurationStatistic oDeclarativePageLoadTime = new PALDurationStatistic(
                                       "pxDeclarativePageLoadElapsed",
                                       "pxDeclarativePageLoadCPU");
  public static final PALStatistic oDeclarativePageBrowseCount = new PALStatistic( Type.oCount, "pxDeclarativePageBrowseCount");
  public static final PALDurationStatistic oDeclarativePageBrowseTime = new PALDurationStatistic(
                                       "pxDeclarativePageBrowseElapsed",
                                       "pxDeclarativePageBrowseCPU");
  public static final PALStatistic oDeclarativePageNameCount = new PALStatistic( Type.oCount, "pxDeclarativePageNameCount");
  public static final PALDurationStatistic oDeclarativePageNameTime = new PALDurationStatistic(
                                       "pxDeclarativePageNameElapsed",
                                       "pxDeclarativePageNameCPU");

  public static final PALStatistic oAlertCount = new PALStatistic( Type.oCount, "pxAlertCount");
  
  /**
   * Another duration statistic with only an elapsed property name and a null CPU name.
   */
  public static final PALDurationStatistic oChildRequestorWaitTime= new PALDurationStatistic(
                                       "pxChildWaitElapsed", null );
  public static final PALStatistic  oChildRequestorCount        = new PALStatistic( Type.oCount, "pxChildReqCount");

  /**
   * This constructor sets no field and neither indexes nor lists the instance. An object built
   * only through it has mType null, mIdx 0, mPropertyName null and mNeverMutuallyExclusive false.
   * A subclass in another file cannot reach the private mPropertyName, so for such objects
   * getPropertyName returns null unless the subclass overrides it.
   */
  protected PALStatistic()
  {
  }

  /**
   * Assigned only by the private constructor in this class. It is protected, so subclasses that
   * come through the no-argument constructor can assign it themselves.
   */
  protected Type  mType;
  /**
   * Private, so only the private constructor writes it. It is never checked, and a null or
   * repeated name would be stored as given.
   */
  private String mPropertyName;
  /**
   * Sequential slot taken from gStatCount at construction. For statistics built through the
   * private constructor it equals the list position, as long as nothing else has moved gStatCount
   * or the list.
   */
  protected int   mIdx;
  // Whether this statistic is never treated as mutually exclusive; false by default, subclasses may set it.
  protected boolean mNeverMutuallyExclusive = false;
  
  /**
   * Only field initializers in this class call this constructor, so every call runs once during
   * class initialization in declaration order. The index is read before the counter is
   * incremented, which is why the first statistic gets 0 rather than 1. Appending after the index
   * is taken keeps index and list position equal: the instance with index n becomes element n when
   * the list already holds n items.
   */
  private PALStatistic( Type     aType,
                        String   aPropertyName )
  {
    mType = aType;
    mPropertyName = aPropertyName;
    mIdx = gStatCount;
    gStatCount++;
    // The list keeps a reference to every registered statistic, and nothing in this class removes
    // one. Registered statistics therefore stay reachable for as long as the class is loaded.
    oStatList.add( this );
  }

  /**
   * Returns whatever kind the instance was given. This is null for an instance built only through
   * the protected constructor that never sets mType.
   */
  public PALStatistic.Type getType()
  {
    return mType;
  }

  /**
   * Returns the name passed to the private constructor unchanged. Subclasses built through the
   * no-argument constructor get null here unless they override this method.
   */
  public String getPropertyName()
  {
    return mPropertyName;
  }

  /**
   * Package-private accessor for the sequential slot. For a statistic built through the private
   * constructor it is also its position in getStatList.
   */
  int getIdx()
  {
    return mIdx;
  }

  /**
   * Returns the shared list itself, not a copy. Any add, remove or reorder by a caller in this
   * package changes the registry for every other user and can break the index-to-position match.
   */
  static List getStatList()
  {
    return oStatList;
  }
}
