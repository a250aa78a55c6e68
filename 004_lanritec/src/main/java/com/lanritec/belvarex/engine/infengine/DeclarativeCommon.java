/*
 * Holds the process-wide choice between two declarative processing modes and the fixed vocabulary
 * the engine uses for rule types and rule properties. A single private instance stores the mode
 * and two feature flags. initialize reads settings once to pick the mode, and may fall back to
 * mode "52" when change-table maintenance is off or fails. The static accessors read that state
 * under the same instance lock. The lookup methods convert between the integer TYPECONST_* codes
 * and rule class names, and the nested classes hold property-name and value constants.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DeclareChangesHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Cannot be instantiated from outside. All mode state lives in gInstance, and every public method
 * is static.
 */
public class DeclarativeCommon
{
    // ------------------------------------------------------------------------
    // Version Information
    // ------------------------------------------------------------------------
    public static final String VERSION   = ModuleVersion.register("$Id: DeclarativeCommon.java,v 1.13 2007/05/08 15:01:08 devuser Exp $");
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

    private static final LogHelper oLog = new LogHelper(DeclarativeCommon.class);

    /**
     * Codes 0 to 4 are the declarative rule types, so DECLARATIVE_TYPE_COUNT matches their number.
     */
    public static final int DECLARATIVE_TYPE_COUNT = 5;
    public static final int TYPECONST_EXPRESSIONS  = 0;
    public static final int TYPECONST_CONSTRAINTS  = 1;
    public static final int TYPECONST_INDEX        = 2;
    public static final int TYPECONST_ONCHANGE     = 3;
    public static final int TYPECONST_TRIGGER      = 4;

    /**
     * Counts the four decision codes, 5 through 8, which follow straight after the declarative
     * codes.
     */
    public static final int DECISION_TYPE_COUNT = 4;

    /**
     * These codes continue the numbering at 5, so the full range 0..8 has no gaps and
     * ALL_RULE_TYPE_COUNT (9) can size arrays indexed by any TYPECONST_* value.
     */
    public static final int TYPECONST_DECISION_TABLE = 5;
    public static final int TYPECONST_DECISION_TREE  = 6;
    public static final int TYPECONST_MAP_VALUE      = 7;
    public static final int TYPECONST_WHEN           = 8;

    public static final int ALL_RULE_TYPE_COUNT = 9;

    /**
     * Operating-mode values returned by getOperatingMode. They are compared only with ==, never
     * used as indexes.
     */
    public static final int IMPL_52 = 0;
    public static final int IMPL_53 = 3;

    /**
     * The setting values accepted from /Compatibility/InfEngineImpl. Any other value reaching the
     * mode selection raises IllegalStateException.
     */
    private static final String SETTING_IMPL_52 = "52";
    private static final String SETTING_IMPL_53 = "53";

    /**
     * The single shared instance. Its monitor guards the mode and flag fields, both in the
     * synchronized instance methods and in the synchronized blocks of the static getters.
     */
    private static final DeclarativeCommon gInstance = new DeclarativeCommon();

    private boolean mInitialized    = false;
    /**
     * Defaults to IMPL_52, so calls made before initialize report the top-level-class mode.
     */
    private int     mOperatingMode  = DeclarativeCommon.IMPL_52;
    /**
     * Set only in mode "53". In mode "52" both flags keep their default false, so
     * isEnhancedExpressionValidationEnabled returns false even though its setting defaults to
     * true.
     */
    private boolean mDisableOnBlockedProperty;
    private boolean mEnhancedExpressionValidation;

    private DeclarativeCommon() { }

    /**
     * Safe to call repeatedly: only the first call that completes the mode selection does any
     * work.
     */
    public static final void initialize(PRThreadImpl aThread)
    {
        gInstance.initializeImpl(aThread);
    }

    /**
     * Runs under the instance lock, so concurrent callers wait and then see mInitialized already
     * set. The body sits in try/finally so that the mode is still selected when maintenance setup
     * fails. For example, maintenance on and DeclareChangesHelper.initialize returning false leads
     * to mode "52" and InferenceEngine.initializeMaps being run.
     */
    private final synchronized void initializeImpl(PRThreadImpl aThread)
    {

        if (mInitialized) {
          return;
        }

        // Missing setting means "52".
        String sImplValue = Settings.getSetting("/Compatibility/InfEngineImpl", DeclarativeCommon.SETTING_IMPL_52);

        try {
          boolean bMaintainTable = Settings.getAsBoolean("/Compatibility/MaintainDecChgTable", true);

          // With maintenance off, any value other than "52" is forced to "52", including an
          // unrecognised one. For example, "53" or "foo" both become "52" here, so the
          // IllegalStateException below is reached only when maintenance is on.
          if (!bMaintainTable && !sImplValue.equals(DeclarativeCommon.SETTING_IMPL_52))
          {
              DeclarativeCommon.oLog.error("Invalid declarative configuration; change table maintenance is disabled, so running in 5.2 compatibility mode");
              sImplValue = DeclarativeCommon.SETTING_IMPL_52;
          }

          if (bMaintainTable)
          {
              // throwable stays null when initialize simply returns false, so the error logged
              // below then carries no cause.
              boolean bSuccess = false;
              Throwable throwable = null;
              try
              {
                  bSuccess = DeclareChangesHelper.initialize(aThread);
              }
              catch (ConfigurationException cEx)
              {
                  throwable = cEx;
              }
              catch (DatabaseException dbEx)
              {
                  throwable = dbEx;
              }
              finally
              {
                  // Runs for a false result, for a caught ConfigurationException or
                  // DatabaseException, and also for any other exception passing through. In every
                  // case it falls back to "52" before the outer finally selects the mode.
                  if (!bSuccess)
                  {
                      DeclarativeCommon.oLog.error("Unable to initalize maintenance of System-Declare-Changes; reverting declarative process back to 5.2 compatibility mode", throwable);
                      sImplValue = DeclarativeCommon.SETTING_IMPL_52;
                  }
              }
          }
        } finally {

          // Runs even when an exception is leaving the try block. In that case the mode is still
          // set and mInitialized becomes true before the exception carries on.
          if (sImplValue.equals(DeclarativeCommon.SETTING_IMPL_52))
          {
              DeclarativeCommon.oLog.infoForced("Running 5.2 Declarative Processing");
              mOperatingMode = DeclarativeCommon.IMPL_52;
          }
          else if (sImplValue.equals(DeclarativeCommon.SETTING_IMPL_53))
          {
              DeclarativeCommon.oLog.infoForced("Running 5.3 Declarative Processing");
              mOperatingMode = DeclarativeCommon.IMPL_53;
          }
          else
          {
              // Thrown before mInitialized is set, so a later initialize call tries again. Per
              // Java semantics, an exception thrown here replaces any exception already
              // propagating from the try block.
              throw new IllegalStateException("Unknown declarative implementation constant \"" + sImplValue + "\"");
          }

          //
          // Now satisfy the operating mode
          //

          if (sImplValue.equals(DeclarativeCommon.SETTING_IMPL_52))
          {
              // Only mode "52" builds the inference maps. Mode "53" relies on the
              // System-Declare-Changes table prepared by DeclareChangesHelper.
              InferenceEngine.initializeMaps(aThread);
          }

          if (sImplValue.equals(DeclarativeCommon.SETTING_IMPL_53))
          {
              // Both flags are read only for mode "53" and only once, here. Later changes to the
              // settings have no effect until the process restarts.
              mDisableOnBlockedProperty = Settings.getAsBoolean("/Compatibility/DisableOnBlockedProperty", false);
              if (mDisableOnBlockedProperty)
                  DeclarativeCommon.oLog.warnForced("Expressions and Constrations will be disabled if any of their dictionary-based input or output properties are disabled.");

              mEnhancedExpressionValidation = Settings.getAsBoolean("/Compatibility/EnhancedRuleChecksForExpressions", true);
              if (!mEnhancedExpressionValidation)
                  DeclarativeCommon.oLog.warnForced("Expressions validation is not checking in-rule targets or referenced rules");
          }

          // Set last, so a throw above leaves the instance uninitialised and open to retry.
          mInitialized = true;

        }

    }

    /**
     * True only after initialize has chosen "53". Before initialize it returns false because of
     * the field default.
     */
    public final static boolean runChangeBasedImplementation()
    {
        return DeclarativeCommon.getOperatingMode() == DeclarativeCommon.IMPL_53;
    }

    /**
     * Also true before initialize has run, since mOperatingMode starts as IMPL_52.
     */
    public final static boolean runTopLevelClassImplementation()
    {
        return DeclarativeCommon.getOperatingMode() == DeclarativeCommon.IMPL_52;
    }

    /**
     * Reads under the same lock that initializeImpl holds while writing, so callers see the value
     * written by a completed initialization.
     */
    public final static boolean disableExpressionsConstraintsOnBlockedProperties()
    {
        synchronized (DeclarativeCommon.gInstance)
        {
            return gInstance.mDisableOnBlockedProperty;
        }
    }

    public final static boolean isEnhancedExpressionValidationEnabled()
    {
        synchronized (DeclarativeCommon.gInstance)
        {
            return gInstance.mEnhancedExpressionValidation;
        }
    }

    /**
     * Delegates to a synchronized instance method so the read shares the lock used by
     * initializeImpl.
     */
    public final static int getOperatingMode()
    {
        return gInstance.getOperatingModeImpl();
    }

    private final synchronized int getOperatingModeImpl()
    {
        return mOperatingMode;
    }

    /**
     * Returns the corresponding class (pyClassName) value
     * @param aConst
     * @return aClass
     */
    public final static String getClassForConstant(final int aConst)
    {
        String aClass = "";
        // The inverse of getConstantForClass across all nine codes. For example, TYPECONST_INDEX
        // (2) gives "Rule-Declare-Index", and passing that back gives 2.
        switch (aConst)
        {
            case TYPECONST_CONSTRAINTS :
                aClass = "Rule-Declare-Constraints";
                break;

            case TYPECONST_EXPRESSIONS :
                aClass = "Rule-Declare-Expressions";
                break;

            case TYPECONST_INDEX :
                aClass = "Rule-Declare-Index";
                break;

            case TYPECONST_ONCHANGE :
                aClass = "Rule-Declare-OnChange";
                break;

            case TYPECONST_TRIGGER :
                aClass = "Rule-Declare-Trigger";
                break;

            case TYPECONST_DECISION_TABLE :
                aClass = "Rule-Declare-DecisionTable";
                break;

            case TYPECONST_DECISION_TREE :
                aClass = "Rule-Declare-DecisionTree";
                break;

            case TYPECONST_MAP_VALUE :
                aClass = "Rule-Obj-MapValue";
                break;

            case TYPECONST_WHEN :
                aClass = "Rule-Obj-When";
                break;

            // Any code outside 0..8, such as ALL_RULE_TYPE_COUNT itself, throws rather than
            // returning the empty string.
            default :
                throw new IllegalArgumentException("Invalid Value = " + aConst);
        }

        return aClass;
    }

    /**
     * Recognises the same four class names that map to codes 5 to 8. Any other name, including the
     * declarative classes, gives false, and a null name throws NullPointerException.
     */
    public final static boolean isDecisionClass(final String aClassName)
    {
      if (aClassName.equals("Rule-Declare-DecisionTable")) {
        return true;
      }
      if (aClassName.equals("Rule-Declare-DecisionTree")) {
        return true;
      }
      if (aClassName.equals("Rule-Obj-MapValue")) {
        return true;
      }
      if (aClassName.equals("Rule-Obj-When")) {
        return true;
      }
      return false;
    }

    /**
     * Returns the corresponding type value (TYPECONST_*)
     * @param aClassName
     * @return aType
     */
    public final static int getConstantForClass(final String aClassName)
    {
        // Matching is exact and case-sensitive. The -1 start value is never returned, because
        // every name that matches nothing throws below.
        int aType= -1;

        if (aClassName.equals("Rule-Declare-Expressions")) {
            aType = DeclarativeCommon.TYPECONST_EXPRESSIONS;
        }
        else if (aClassName.equals("Rule-Declare-Constraints")) {
            aType = DeclarativeCommon.TYPECONST_CONSTRAINTS;
        }
        else if (aClassName.equals("Rule-Declare-Index")) {
            aType = DeclarativeCommon.TYPECONST_INDEX;
        }
        else if (aClassName.equals("Rule-Declare-OnChange")) {
            aType = DeclarativeCommon.TYPECONST_ONCHANGE;
        }
        else if (aClassName.equals("Rule-Declare-Trigger")) {
            aType = DeclarativeCommon.TYPECONST_TRIGGER;
        }
        else if (aClassName.equals("Rule-Declare-DecisionTable")) {
            aType = DeclarativeCommon.TYPECONST_DECISION_TABLE;
        }
        else if (aClassName.equals("Rule-Declare-DecisionTree")) {
            aType = DeclarativeCommon.TYPECONST_DECISION_TREE;
        }
        else if (aClassName.equals("Rule-Obj-MapValue")) {
            aType = DeclarativeCommon.TYPECONST_MAP_VALUE;
        }
        else if (aClassName.equals("Rule-Obj-When")) {
            aType = DeclarativeCommon.TYPECONST_WHEN;
        }
        else {
          // Unknown names throw instead of returning -1, so callers can use the result directly as
          // an index below ALL_RULE_TYPE_COUNT.
          throw new IllegalArgumentException("Invalid Type = " + aClassName);
        }

        return aType;
    }

    /**
     * Reduces a single-level property reference to its bare name, dropping any subscript
     * and the leading dot.
     * @param aInput
     * @return the property name without leading dot or subscript
     */
    public static String normalizeChangeProperty(final String aInput)
    {
        String sResult = aInput;

        // only a single-level property reference is accepted
        if (sResult.indexOf('.',1) != -1) {
            // The search starts at index 1 so that one leading dot is allowed. For example,
            // ".pyA.pyB" and "pyA.pyB" both throw, while ".pyA" passes. The empty string also
            // passes this check and then fails at charAt(0).
            throw new IllegalArgumentException("Implementation error: The value " + sResult + " is not a raw change property");
        }

        // Cuts at the first '(' so that a subscript is dropped. For example, ".pyList(3)" becomes
        // ".pyList" here and "pyList" after the step below.
        int nGroupIndex = sResult.indexOf('(');
        if (nGroupIndex != -1) {
            sResult = sResult.substring(0, nGroupIndex);
        }

        // Input that is empty, or that starts with '(' (for example "(1)" becomes ""), throws
        // StringIndexOutOfBoundsException here. An input without a leading dot, such as "pyA", is
        // returned unchanged.
        if (sResult.charAt(0) == '.') {
            sResult = sResult.substring(1);
        }

        return sResult;
    }

    /**
     * Holds the message type string used for system pulse messages about declarative changes.
     */
    public static class SystemPulseMessages
    {
        public static final String MESSAGE_TYPE = "CLDEC";           //$NON-NLS-1$
    }

    /**
     * <pre><code>
     *   PROPERTY_DECISION_WATCH_PROP_PAGES =    .pyWhenChange  (.pyWhenChange(*).pyArg)
     * </code></pre>
     */
    public static final class  DecisionConstants
    {
        /**
         * Watch-property page list shared by all decision rule types. The entries are pages whose
         * .pyArg is the watched property, as in the pattern shown above.
         */
        public static final String PROPERTY_DECISION_WATCH_PROP_PAGES             = ".pyWhenChange";

        /**
         * One constant per decision class (table, tree, map value, when), each naming that rule's
         * main page property.
         */
        public static final String PROPERTY_DECISION_TABLE_PROP_FULL_PAGE_HINT = ".pyColumns";
        public static final String PROPERTY_DECISION_TREE_PROP_FULL_PAGE_HINT  = ".pyLogic";
        public static final String PROPERTY_DECISION_MAPVALUE_PROP_FULL_PAGE_HINT = ".pyTable";
        public static final String PROPERTY_DECISION_WHEN_PROP_FULL_PAGE_HINT = ".pyCondition";

    }

    /**
     * Trigger Rule
     */
    public static class DeclareTrigger
    {
        /**
         * Its values are compared against the ACTION_ON_* strings below.
         */
        public static final String PROPERTY_TRIGGER_WHEN                = ".pyTriggerWhen";

        public static final String PROPERTY_EVAL_METHOD                 = ".pyEvaluationBoundary";
        public static final String PROPERTY_TRIGGER_PAGES               = ".pyTriggers";
        public static final String PROPERTY_TRIGGER_ACTION              = ".pyTriggers(1).pyTriggerAction"; // refers to the first trigger entry
        public static final String PROPERTY_TRIGGER_PROPERTY_PAGES      = ".pyTriggerProperties";
        public static final String PROPERTY_TRIGGER_PROPERTY_REFERENCE  = ".pyTriggerOnProperty";
        public static final String PROPERTY_TRIGGER_PROPERTY_COPY_TO    = ".pySaveValueProperty";

        // Trigger-when values used for comparison
        public static final String ACTION_ON_SAVE_1                 = "SAVED";
        /**
         * Three alternative trigger-when values, each listed as a separate constant beside SAVED.
         */
        public static final String ACTION_ON_SAVE_2                 = "CREATED";
        public static final String ACTION_ON_SAVE_3                 = "UPDATED";
        public static final String ACTION_ON_COMMITTED_SAVE         = "COMMITTED-SAVE";
        public static final String ACTION_ON_DELETE                 = "DELETED";
        public static final String ACTION_ON_COMMITTED_DELETE       = "COMMITTED-DELETE";

        // Method
        public static final String ACTION_SAVED_AND             = "NONE";
        /**
         * Evaluation-boundary values read through PROPERTY_EVAL_METHOD.
         */
        public static final String METHOD_NOW                   = "NOW";
        public static final String METHOD_ADD_TO_QUEUE          = "ADDTOQUEUE";
        public static final String METHOD_QUEUE_FOR_AGENT        = "QUEUEFORAGENT";

    }

    /**
     * Pages in a Declare...OnChange rule
     */
    public static class DeclareOnChange
    {
        // Containing Class Properties
        public static final String PROPERTY_ONCHANGE_PAGES                      = ".pyOnChanges";
        public static final String PROPERTY_ONCHANGE_PROPERTY_REFERENCE         = ".pyOnChangeProperty";
        public static final String PROPERTY_ONCHANGE_ACTIVITY_NAME              = ".pyActivityName";
        public static final String PROPERTY_ONCHANGE_ELSE_ACTIVITY_NAME         = ".pyElseActivityName";
        public static final String PROPERTY_ONCHANGE_ACTIVITY_PARAMS            = ".pyActivityCallParams";
        public static final String PROPERTY_ONCHANGE_ELSE_ACTIVITY_PARAMS       = ".pyElseActivityCallParams";
        public static final String PROPERTY_ONCHANGE_WHEN                       = ".pyOnChangeWhen";
    }

    /**
     * Pages in a Declare...Index rule
     */
    public static class DeclareIndex
    {
        // Containing Class Properties
        public static final String PROPERTY_INDEX_MAP_PAGES                     = ".pyPropertyMaps";
        public static final String PROPERTY_INDEX_MAP_SOURCE_PROP               = ".pySourcePageProperty";
        /**
         * Unlike the other index constants this has no leading dot, matching the top-level
         * comment.
         */
        public static final String PROPERTY_INDEX_WHEN                          = "pyIndexWhen";                    // top level
    }

    /**
     * Pages in a Declare...Expression rule
     */
    public static class DeclareExpressions
    {
        /**
         * These two names are written without a leading dot, unlike the page-list properties
         * below. normalizeChangeProperty accepts both forms.
         */
        public static final String PROPERTY_TARGET                 = "pyTargetProperty";
        public static final String PROPERTY_PAGE_CONTEXT           = "pyPageContext";

        // Containing Class Properties
        public static final String PROPERTY_EXPRESSIONS_TARGET_PROP_PAGES   = ".pyWillChange";
        /**
         * A two-level reference. normalizeChangeProperty would reject it, since that method
         * accepts single-level names only.
         */
        public static final String PROPERTY_EXPRESSIONS_WATCH_PROP_PAGES    = ".pyDefaultExpression.pyWhenChange";

        public static final String PROPERTY_EXPRESSIONS_CHAINING_MODE       = ".pyMode";

        public static final String PROPERTY_EXPRESSIONS_CONTEXT_BEHAVIOR             = ".pyContextBehavior";
        public static final String PROPERTY_EXPRESSIONS_FLEXIBLE_BEHAVIOR_HANDLING   = ".pyContextClassFiltering";
        public static final String PROPERTY_EXPRESSIONS_FLEXIBLE_LIST_INCLUSIVE      = ".pyContextClassesInclude";
        public static final String PROPERTY_EXPRESSIONS_FLEXIBLE_LIST_EXCLUSIVE      = ".pyContextClassesExclude";

        // Chaining Modes
        public static final String EXPRESSIONS_MODE_WHEN_INPUTS_CHANGE  = "INPUTSCHANGE";
        /**
         * Chaining-mode values stored in PROPERTY_EXPRESSIONS_CHAINING_MODE.
         */
        public static final String EXPRESSIONS_MODE_MISSING_OR_EMPTY    = "MISSINGOREMPTY";
        public static final String EXPRESSIONS_MODE_MISSING             = "MISSING";
        public static final String EXPRESSIONS_MODE_ALWAYS              = "ALWAYS";
        public static final String EXPRESSIONS_MODE_RULE_COLLECTION     = "RULECOLLECTION";

        // Context Modes
        public static final String EXPRESSIONS_CONTEXT_BEHAVIOR_BOUND          = "Bound";
        public static final String EXPRESSIONS_CONTEXT_BEHAVIOR_FLEXIBLE       = "Contained";
        public static final String EXPRESSIONS_CONTEXT_BEHAVIOR_FREE           = "Free";
        public static final String EXPRESSIONS_CONTEXT_FLEXIBLE_INCLUSIVE      = "Include";
        public static final String EXPRESSIONS_CONTEXT_FLEXIBLE_EXCLUSIVE      = "Exclude";

    }

    /**
     * Pages in a Declare...Constraints rule
     */
    public static class DeclareConstraints
    {
        // Top level properties

        public static final String PROPERTY_PAGE_CONTEXT_CLASS = ".pyPageContextClass";

        // Containing Class Properties
        public static final String PROPERTY_CONSTRAINT_PAGES                = ".pyConstraintList";
        public static final String PROPERTY_CONSTRAINT_EXPRESSION           = ".pyExpression";
        public static final String PROPERTY_CONSTRAINT_WATCH_PROP_PAGES     = ".pyWhenChange";
    }

    public static class ChangeDesignation
    {
        /**
         * Property names for a change designation. The reference variants differ in form as their
         * comments show: abstract, fully qualified with subscripts, or qualified without
         * subscripts.
         */
        public static final String PROPERTY_DESIGNATED_CLASS                    = ".pyDesignatedClass";
        public static final String PROPERTY_DESIGNATED_PROPERTY                 = ".pyDesignatedProperty";
        public static final String PROPERTY_DESIGNATED_ABSTRACT_REFERENCE       = ".pyDesignatedClassPath";   // will be .THIS, .MYSTUFF, @RELATIONSHIP.FILTER:LIST
        public static final String PROPERTY_DESIGNATED_QUALIFIED_REFERENCE      = ".pyFullDesignatedClassPath";  // will be .THIS, .MYSTUFF, .G(CODE).H(CODE), etc
        public static final String PROPERTY_UMODIFIED_REFERENCE                 = ".pyUnmodifiedPath"; // the same as above but without property indices - will be .THIS, .MYSTUFF, .G.H, etc

    }

    /**
     * Instance properties of System-Declare-Changes
     */
    public static class SystemDeclareChanges
    {
        //
        // Change types
        //

        public static final String CHANGE_TYPE_WATCHED                    = "When";
        /**
         * Change-type values stored in PROPERTY_CHANGE_TYPE: a watched input ("When"), a target
         * output ("Will"), or a rule-required entry.
         */
        public static final String CHANGE_TYPE_TARGET                     = "Will";
        public static final String CHANGE_TYPE_RULE_REQUIRED              = "RReq";

        //
        // Instance Properties
        //

        public static final String PROPERTY_CHANGE_CLASS                  = "pxChangeClass";
        /**
         * Instance property names of System-Declare-Changes, written without a leading dot. They
         * are the columns of the change table that DeclareChangesHelper maintains when maintenance
         * is enabled.
         */
        public static final String PROPERTY_CHANGE_RULE_OBJ_CLASS         = "pxChangeObjClass";
        public static final String PROPERTY_CHANGE_PROPERTY               = "pxChangeProperty";
        public static final String PROPERTY_CHANGE_RULE_PURPOSE           = "pxChangePurpose";
        public static final String PROPERTY_CHANGE_TYPE                   = "pxChangeType";
        public static final String PROPERTY_DEF_INDEX                     = "pxDefIndex";
        public static final String PROEPRTY_RULE_APPLIES_TO               = "pxRuleAppliesTo";
        public static final String PROPERTY_RULE_INSKEY                   = "pxRuleKey";
        public static final String PROPERTY_RULE_OBJ_CLASS                = "pxRuleObjClass";
        public static final String PROPERTY_RULE_RULESET                  = "pxRuleSet";
        public static final String PROPERTY_RULE_RULESET_VERSION          = "pxRuleSetVersion";

    }

}
