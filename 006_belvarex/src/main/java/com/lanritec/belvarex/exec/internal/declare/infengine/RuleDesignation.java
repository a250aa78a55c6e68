/*
 * Captures a declarative rule's processing data once, when the designation is built, and serves it
 * later through getters: key, flavor, formula index, activity keys and parameters, evaluation
 * manner, when-rule keys, rule set, purpose, version, applies-to class and page context class. One
 * constructor reads these values from the source rule itself. The other copies an existing
 * designation and points it at one formula of a constraint rule, taking that formula's own
 * activity keys. Every read of the activity keys increments an access counter. A static helper
 * turns the EVALUATE_* characters into text.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.OnChangeRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ConstraintRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.EagerDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.OnChangeRuleImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.TriggerRuleImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Holds the data of a declarative rule that is needed while running declarative
 *  processing on it (rule key, flavor, activity keys and parameters, when rules,
 *  rule set and class information).
 * Subclasses may add rule-specific data (e.g., the action rule designation used
 *  during trigger processing).
 */
public class RuleDesignation extends EagerDeclarativeCacheManagerMember
   {
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
   public static final String VERSION   = ModuleVersion.register
      ( "$Id: RuleDesignation.java 0 2019-10-10 14:59:00Z - $" );

   /**
    * Manner for running a trigger activity is: evaluate now.
    */
   public static final char EVALUATE_NOW = 'n';

   /**
    * Manner for running a trigger activity is: queued.
    */
   public static final char EVALUATE_QUEUED = 'q';

   /**
    * Manner for running a trigger activity is: by a batch agent.
    */
   public static final char EVALUATE_AGENT = 'a';

   /**
    * Key of the rule
    */
   protected final String mRuleKey;

   /**
    * The legacy flavor constant of the source rule.
    */
   protected final int mFlavor;

   /**
    * Index of the formula: 0 for expression rules, otherwise 1-based.
    */
   protected final int mFormulaIndex;

   /**
    * The object keys for the activity(-ies) that will be run when this rule
    *  is processed.
    */
   protected final StringMap mActivityKeys;

   /**
    * Non-null only when the source is an on-change or trigger rule; it is always null in
    * per-formula copies.
    */
   protected final StringMap mActivityParams;

   /**
    * The manner in which each associated activity is to be evaluated.  See
    *  EVALUATE_* constants.
    */
   protected final char mEvaluationMethod;

   /**
    * Map of Enriched "When" Rule Objects' keys.
    */
   protected StringMap mWhenRuleKeys;

   /**
    * These fields are set only in the constructors shown, but they are protected and not final, so
    * subclasses can reassign them.
    */
   protected String mRuleSet;

   protected String mRulePurpose;

   protected String mRuleSetVersion;

   protected String mRuleClassName;

   protected String mPageContextClassName;

   /**
    * Raised only by getActivityKeys and never reset.
    */
   private long mAccessCount = 0;
   
   /**
    * Kept so the copying constructor can reach the constraint rule and look up the activity keys
    * of another formula.
    */
   private final DeclarativeRuleInternal  mSourceRule;
   /**
    * Constructor from an attached source rule.
    */
   protected RuleDesignation
     (DeclarativeRuleImpl        aSource,
      DeclarativeCacheManagerImpl aManager )
   {
      super(aManager);

      mSourceRule        = aSource;
      mFlavor            = aSource.getLegacyFlavorConst();
      mRuleKey           = aSource.getHandle();
      // Expression rules get index 0. Every other source starts at 1, the first formula.
      mFormulaIndex      = aSource instanceof ExpressionRule ? 0 : 1;
      // Reads the activity keys of formula 0, whatever kind of rule the source is.
      mActivityKeys      = aSource.getActivityKeys(0);
      // Only on-change and trigger rules supply parameters, each read through its implementation
      // class. Any other rule leaves this null.
      mActivityParams    = aSource instanceof OnChangeRule ? ((OnChangeRuleImpl)aSource).getActivityParams(0) : (aSource instanceof TriggerRule ? ((TriggerRuleImpl)aSource).getActivityParams(0): null);
      // Only trigger rules carry their own manner. Every other rule runs EVALUATE_NOW.
      mEvaluationMethod  = aSource instanceof TriggerRule ? ((TriggerRuleImpl)aSource).getLegacyEvaluationMethod() : EVALUATE_NOW;
      mWhenRuleKeys      = aSource.getWhenRuleKeys();
      mRuleSet           = aSource.getRuleSetName();
      mRulePurpose       = aSource.getPurpose();
      mRuleSetVersion    = aSource.getRuleSetVersion();
      mRuleClassName     = aSource.getAppliesTo();
      mPageContextClassName     = aSource.getPageContextClass();
   }

   /**
    * Constructor copying another designation for the formula at the given index
    *  of its constraint rule.
    */
   protected RuleDesignation
     (RuleDesignation            aSource,
      int                        nIndex,
      DeclarativeCacheManagerImpl aManager )
   {
      super(aManager);
      mSourceRule        = aSource.mSourceRule;

      // Requires that the shared source rule is a ConstraintRuleImpl. Any other kind of rule
      // throws ClassCastException here.
      ConstraintRuleImpl crRef = (ConstraintRuleImpl) mSourceRule;
      mFlavor            = aSource.mFlavor;
      mRuleKey           = aSource.mRuleKey;
      // nIndex is 0-based. For example, nIndex 2 gives formula index 3, keeping the 1-based
      // numbering used for non-expression rules.
      mFormulaIndex      = nIndex + 1;
      mActivityKeys      = crRef.getActivityKeys(nIndex);
      // Per-formula copies never carry activity parameters.
      mActivityParams    = null;
      mEvaluationMethod  = aSource.mEvaluationMethod;
      mWhenRuleKeys      = aSource.mWhenRuleKeys;
      mRuleSet           = aSource.mRuleSet;
      mRulePurpose       = aSource.mRulePurpose;
      mRuleSetVersion    = aSource.mRuleSetVersion;
      mRuleClassName     = aSource.mRuleClassName;
      mPageContextClassName  = aSource.mPageContextClassName;
   }

   /**
    * Returns the stored map itself, which copies built from this designation share. It is null
    * when the source rule gave none.
    */
   public StringMap getWhenRuleKeys ()
   {
      return mWhenRuleKeys;
   }

   /**
    * See EVALUATE_* constants.
    */
   public char getEvaluationMethod ()  { return mEvaluationMethod; }

   /**
    * The legacy flavor constant of the source rule.
    */
   public int getFlavor ()  { return mFlavor; }

   /**
    * The key of the source rule.
    */
   public String getRuleKey ()  { return mRuleKey; }

   /**
    * Index of the formula: 0 for expression rules, otherwise 1-based.
    */
   public int getFormulaIndex ()  { return mFormulaIndex; }

   /**
    * The ObjectKeys of the activity(-ies) to be invoked for this rule.  Each call
    *  increments the access count.
    */
   public StringMap getActivityKeys ()
   {
      // Every call counts, including calls made only for debug logging.
      mAccessCount++;
      return mActivityKeys;
   }

   /**
    * May be null; see mActivityParams.
    */
   public StringMap getActivityParams ()
   {
      return mActivityParams;
   }

   public long getAccessCount ()  { return mAccessCount; }

   /**
    * Return a text value of the enumerated manner of allowed evaluation based on
    *  a given constant value.  Throws InvalidParameterException if the value is
    *  unknown.
    */
   public static String ruleEvaluationMethodToString
     (char aEvaluationMethod )
   {
      // Maps the constants to text. For example, 'q' yields "queued", while an unknown character
      // such as 'x' reaches the default branch.
      String method = null;

      switch ( aEvaluationMethod )
      {
         case EVALUATE_QUEUED:
            method = "queued";
            break;

         case EVALUATE_AGENT:
            method = "batch agent";
            break;

         case EVALUATE_NOW:
            method = "now";
            break;

         default:
            // The exception reports the parameter name, the rejected character as a string, this
            // class name and a message.
            throw new InvalidParameterException
               ( "aEvaluationMethod",
                 "" + aEvaluationMethod,
                 "RuleDesignation",
                 "Unrecognized evaluation method." );
      }

      return method;
   }

   public String getRuleSet()
   {
      return mRuleSet;
   }

   public String getRuleSetVersion()
   {
      return mRuleSetVersion;
   }

   public String getRulePurpose()
   {
      return mRulePurpose;
   }

   public String getRuleClassName()
   {
      return mRuleClassName;
   }

}
