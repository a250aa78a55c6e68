package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.ChainingEngineUtil;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.infengine.IndeterminateGoalException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;

/**
 * An internal utilities adapter class for ChainingEngine functions.
 */

public final class ChainingEngineUtilImpl implements ChainingEngineUtil {

    public final static String COPYRIGHT = "Copyright (c) 2009  Acme Software Ltd.";

    public final static String VERSION = ModuleVersion
            .register("$Id: " + "ChainingEngineUtilImpl.java 0 2019-10-10 14:59:00Z - $");

    private final static LogHelper oLog = new LogHelper(ChainingEngineUtilImpl.class);

    /**
     * When true, ArithmeticExceptions raised during declarative evaluation are logged and
     * ignored instead of being rethrown.
     *
     * To enable this, set the prconfig setting "declaratives/ignorearithmeticex" to "true"
     */
    final static boolean gIgnoreArithmeticException = PREngineProvider.getExec().getSettings()
            .getAsBoolean("declaratives/ignorearithmeticex", false);

    /**
     * Name of the switch that allows missing properties during declarative processing.
     */
    public final static String sAllowMissingPropertiesSwitch = "bAllowMissingProperties";

    /**
     * Private constructor; use {@link #getInstance()}.
     */
    private ChainingEngineUtilImpl() {
        if (gIgnoreArithmeticException) {
            oLog.warnForced("Ignoring ArithmeticExceptions during declarative evaluations because of prconfig setting: declaratives/ignorearithmeticex = true");
        }
    }

    private static ChainingEngineUtilImpl gInstance = new ChainingEngineUtilImpl();

    public static ChainingEngineUtilImpl getInstance() {
        return gInstance;
    }

    /**
     * @param aKeyParams
     *            - Standard set of activity keys (publicAPI does the job if necessary)
     * @param aPrimaryPage
     *            - The page that the activity should be run on
     * @param aEvaluationMethod
     *            - choice of 'q', 'a' or 'n'
     * @param aFlavor
     *            - Standard Flavor flags
     * @param aTools
     *            - The threads PublicAPI if necessary
     * @return boolean whether the code evaluated to true or false.
     */
    public boolean runActivity(StringMap aKeyParams, ClipboardPage aPrimaryPage,
            char aEvaluationMethod, int aFlavor, PublicAPI aTools) {
        return runActivity(aKeyParams, null, aPrimaryPage, aEvaluationMethod, aFlavor, aTools, 0,
                null, null);
    }

    /**
     * Runs the rule described by the keys and returns the evaluation result from the current
     * declarative context.
     *
     * @param aKeyParams
     *            - Standard set of activity keys (publicAPI does the job if necessary)
     * @param aNewParamPage
     *            - The parameter page, whether it is a new page of parameter values or just a copy
     *            of the existing one.
     * @param aPrimaryPage
     *            - The page that the activity should be run on
     * @param aEvaluationMethod
     *            - choice of 'q', 'a' or 'n'
     * @param aFlavor
     *            - Standard Flavor flags
     * @param aTools
     *            - The threads PublicAPI if necessary
     * @param aRowIndex
     *            - The index for the row being evaluated (if it's a table), if there's no table
     *            then the index must be 0.
     * @param aReference
     *            - The goal reference for backward chaining, may be null.
     * @param aVarChange
     *            - The Variable Change structure, may be null!
     *
     * @return boolean whether the code evaluated to true or false.
     */
    public boolean runActivity(StringMap aKeyParams, ParameterPage aNewParamPage,
            ClipboardPage aPrimaryPage, char aEvaluationMethod, int aFlavor, PublicAPI aTools,
            int aRowIndex, String aReference, VariableChangeImpl aVarChange) {
        // Defaults to true: if no context page exists or pyEvaluationResult is absent or lacks a
        // good value, the evaluation counts as passing.
        boolean evaluationResult = true;

        try {
            String className = aKeyParams.getString("pyClassName");
            String activityName = aKeyParams.getString("pyActivityName");

            // Flavor 5 is Trigger per getFlavorName; such a call without pyPurpose needs an
            // activity name.
            if ((!aKeyParams.containsKey("pyPurpose")) && (aFlavor == 5)
                    && (activityName == null)) {
                throw new InvalidParameterException(aKeyParams.toString(),
                        "ChainingEngine", "runExpression", "pyActivityName not specified or blank.");
            }

            if (oLog.isInfoEnabled()) {
                oLog.info("Running activity " + aKeyParams.toString() + " on page "
                        + aPrimaryPage.getReference() + ".  Evaluation method: "
                        + RuleDesignation.ruleEvaluationMethodToString(aEvaluationMethod));
            }

            List otherPages = null;
            IPAL pal = (IPAL) aTools.getThread().getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

            switch (aEvaluationMethod) {

                // Queued on this thread: the current declarative context, when present, is passed
                // as the only extra page, and an empty parameter page replaces null.
                case 'q': {
                    ClipboardPage declarativeContext = ((DeclarativeContextImpl) ((IPRThread) aTools
                            .getThread()).getDeclarativeContext()).currentContext();
                    if (declarativeContext != null) {
                        otherPages = new ArrayList();
                        otherPages.add(declarativeContext);
                    }

                    ((PALCount) pal.getStatVal(psf.getDeclarativeRulesInvokedCount())).increment();

                    if (aNewParamPage == null) {
                        aNewParamPage = new ParameterPage();
                    }

                    ((IPRThread) aTools.getThread()).appendActivity(0, className, activityName,
                            aPrimaryPage, aNewParamPage, otherPages,
                            psf.getDeclarativeRulesInvokedTime());
                }
                    break;

                // Queued as a batch activity on the requestor instead of running now, so its
                // outcome cannot affect the result read below, which comes from whatever the
                // current context holds.
                case 'a': {
                    ClipboardPage declarativeContext = ((DeclarativeContextImpl) ((IPRThread) aTools
                            .getThread()).getDeclarativeContext()).currentContext();
                    if (declarativeContext != null) {
                        otherPages = new ArrayList();
                        otherPages.add(declarativeContext);
                    }

                    ((PALCount) pal.getStatVal(psf.getDeclarativeRulesInvokedBackgroundCount()))
                            .increment();

                    if (aNewParamPage == null) {
                        aNewParamPage = new ParameterPage();
                    }

                    ((IPRRequestor) aTools.getRequestor()).queueBatchActivity(className,
                            activityName, aNewParamPage, aPrimaryPage, otherPages, true);
                }
                    break;

                // Runs the rule synchronously inside a chaining-engine stack frame.
                case 'n': {
                    ((PALCount) pal.getStatVal(psf.getDeclarativeRulesInvokedCount())).increment();
                    PALDuration activityTimer = ((PALDuration) pal
                            .getStatVal(psf.getDeclarativeRulesInvokedTime()));

                    // Timing starts before the stack frame is pushed and stops in the outer
                    // finally, so the recorded duration covers frame handling and every exit path.
                    activityTimer.startRecursiveTiming();
                    try {

                        String chainLabel = null;
                        String typeLabel = null;
                        // The labels describe the tracer frame: a goal reference alone marks
                        // backward chaining, a variable change alone marks forward chaining; if
                        // both are given, an error is logged and both labels stay null.
                        if (aReference != null && aVarChange == null) {
                            chainLabel = " BackwardChain: GoalReference= ";
                            typeLabel = aReference;
                        } else if (aReference == null && aVarChange != null) {
                            chainLabel = " ForwardChain: PropertyPath= ";
                            typeLabel = aVarChange.getPropertyPath();
                        } else if (aReference != null || aVarChange != null) {
                            oLog.error(
                                    "Implementation Error contradiction: both forward and backward chains send in values");
                        }

                        // The pushed frame is popped in the finally below, so the stack stays
                        // balanced even when the rule throws.
                        PRStackFrame stackFrame = ((PegaAPI) aTools).pushStackFrame(aNewParamPage,
                                aPrimaryPage, true, false, PRStackFrame.Type.CHAINING_ENGINE,
                                aKeyParams.toString(), chainLabel, typeLabel);

                        try {
                            // Row index 0 means no table, so pzRowIndex is set only for table rows
                            // and only when a parameter page exists.
                            if (aRowIndex > 0 && aTools.getParameterPage() != null) {
                                aTools.putParamValue("pzRowIndex", aRowIndex);
                            }

                            // Activities get the supplied parameter page; other rule types get
                            // null so they use the frame's page. In both cases a fresh page is
                            // used when the thread has none.
                            if (aKeyParams.getString("pxObjClass").equals("Rule-Obj-Activity")) {
                                aTools.doActivity(aKeyParams, aPrimaryPage,
                                        aTools.getParameterPage() == null ? new ParameterPage()
                                                : aNewParamPage);
                            } else {
                                aTools.doAction(aKeyParams, aPrimaryPage,
                                        aTools.getParameterPage() == null ? new ParameterPage()
                                                : null);
                            }

                        } catch (ChainingException ce) {
                            oLog.info("Exception while executing chaining on page '"
                                    + aPrimaryPage.getReference() + "', using rule: "
                                    + aKeyParams.toString(), ce);
                            throw ce;
                        } catch (IndeterminateConditionalException ce) {
                            throw ce;
                        } catch (PRInterruptedException e) {
                            oLog.error("Current thread is interrupted");
                            throw e;
                        } catch (RuntimeException re) {
                            // An ArithmeticException is swallowed only when the setting is on; any
                            // other RuntimeException is recorded as a page message during input
                            // processing and rethrown otherwise.
                            if (gIgnoreArithmeticException && re instanceof ArithmeticException) {
                                oLog.warnForced(
                                        "ignoring ArithmeticException during declarative evaluation because of prconfig setting declaratives/ignorearithmeticex=true",
                                        re);
                            } else {
                                if (((IExecutable) aTools).isInputProcessing()) {
                                    aPrimaryPage.addMessage(re.toString());
                                } else {
                                    throw re;
                                }
                            }
                        } catch (UnresolvedAssemblyError ex) {
                            throw ex;
                        } catch (Throwable t) {
                            if (t instanceof RuleNotFoundException) {
                                throw (RuleNotFoundException) t;
                            } else if (t instanceof IndeterminateConditionalException) {
                                throw (IndeterminateConditionalException) t;
                            }
                            throw new PRRuntimeException(
                                    "Error occurred while executing forward chaining on page '"
                                            + aPrimaryPage.getReference() + "', using rule: "
                                            + aKeyParams.toString(),
                                    t);
                        } finally {
                            ((PegaAPI) aTools).popStackFrame(stackFrame, false);
                        }
                    } finally {
                        activityTimer.stopTiming();
                    }
                }
                    break;

                // Only 'q', 'a' and 'n' are accepted; the context is still popped by the finally.
                default:
                    throw new InvalidParameterException("aEvaluationMethod", "" + aEvaluationMethod,
                            "InferenceEngine", "Unrecognized evaluation method.");
            }

            // Get the result from the evaluation of the expression or constraint.
            ClipboardProperty pyEvaluationResult = null;

            // The result is read from the current context after the rule ran, so it must happen
            // before the finally pops that context.
            if (aTools.getThread() != null) {
                if (((IPRThread) aTools.getThread()).getDeclarativeContext() != null) {
                    if (((DeclarativeContextImpl) ((IPRThread) aTools.getThread())
                            .getDeclarativeContext()).currentContext() != null) {
                        pyEvaluationResult = ((DeclarativeContextImpl) ((IPRThread) aTools
                                .getThread()).getDeclarativeContext()).currentContext()
                                        .getIfPresent("pyEvaluationResult");

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("pyEvaluationResult is  " + pyEvaluationResult);
                        }
                    } else {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("currentContext in Declarative context is null ");
                        }
                    }
                } else {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Declarative context in current thread is null ");
                    }
                }
            } else {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("thread is null ");
                }
            }

            // Only a present property with a good value overrides the default; a missing or
            // invalid result leaves evaluationResult true.
            if (pyEvaluationResult != null && pyEvaluationResult.hasGoodValue()) {
                evaluationResult = pyEvaluationResult.toBoolean();

                if (oLog.isDebugEnabled()) {
                    oLog.debug("runExpression(): evaluationResult equals " + evaluationResult);
                }
            }
        } finally {
            // pop context added during push.
            ((DeclarativeContextImpl) ((IPRThread) aTools.getThread()).getDeclarativeContext())
                    .popContext();
        }
        return evaluationResult;
    }

    @Override
    public boolean evaluateWhen(PublicAPI aTools, StringMap aWhenRuleKeys, ClipboardPage aPage,
            int aFlavor) {

        // With no when rule, the condition passes; no context is pushed, matching the absence of a
        // runActivity call whose finally would pop one.
        if (aWhenRuleKeys == null || aWhenRuleKeys.size() == 0) {
            // If it ain't there, we succeed by default.

            return true;
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("evaluateWhen(): '" + aWhenRuleKeys + "'");
        }

        ((DeclarativeContextImpl) (((IPRThread) aTools.getThread()).getDeclarativeContext()))
                .newContext();
        // Uses the 'n' method so the when rule runs now and its result can be read.
        return runActivity(aWhenRuleKeys, aPage, 'n', aFlavor, aTools);
    }

    /**
     * Calculate the primary page for a goal seek.
     *
     * @param aRule
     *            The goal-seek rule
     * @param aTopLevelPage
     *            - The page on which the property goal to seek is changing, if any
     * @param aReference
     *            - the absolute reference on the topLevelPage of the property in question
     *
     * @return The primary page against which this goal seek should be run.
     */
    public ClipboardPage calculatePrimaryPageForGoalSeek(ChainingRuleDesignation aRule,
            ClipboardPage aTopLevelPage, String aReference) {

        ClipboardPage focusInstance = null;

        String pageContext = (aRule).getPageContext();

        // A null or empty page context makes the top-level page itself the primary page.
        if (pageContext == null || pageContext.length() <= 0) {
            focusInstance = aTopLevelPage;
        } else {
            // calculate the "context page" for this input step, as defined in the chaining rule.
            ClipboardPage absoluteTopLevelPage = ((ClipboardPageAPI) aTopLevelPage)
                    .getTopLevelPage("Code-");

            // The page-context path length says how many leading nodes of the changed property's
            // reference locate the primary page.
            int pageContextSize = PropertyReferencePool.get(pageContext, true).size();

            String relativeRefString = getRelativePropertyReference(absoluteTopLevelPage,
                    aReference);
            PropertyReference.I relativeReference = PropertyReferencePool.get(relativeRefString,
                    true);
            // The context cannot be deeper than the changed reference; for example a 3-node
            // context against a 2-node reference cannot be resolved.
            if (pageContextSize > relativeReference.size()) {
                throw new IndeterminateGoalException(absoluteTopLevelPage, relativeRefString,
                        "Page context path size (" + pageContextSize
                                + ") larger than relative property reference size ("
                                + relativeReference.size() + "): " + pageContext);
            }

            // Takes the first pageContextSize nodes: with a 2-node context and reference
            // .A(1).B.C, the prefix .A(1).B selects the page.
            PropertyReference.I subReference = relativeReference.subReference(0, pageContextSize);
            ClipboardProperty property = subReference.get(absoluteTopLevelPage);
            // If the prefix names a page it is the primary page; otherwise the page holding that
            // value is used.
            if (property.isPage()) {
                focusInstance = property.getPageValue();
            } else {
                focusInstance = property.getParentPage();
            }
        }

        return focusInstance;
    }

    public void executeBackwardChainingRule(PublicAPI aTools, ChainingRuleDesignation aRule,
            ClipboardPage aPrimaryPage, String aReference) {
        executeBackwardChainingRule(aTools, aRule, aPrimaryPage, aReference, false);
    }

    public void executeBackwardChainingRule(PublicAPI aTools, ChainingRuleDesignation aRule,
            ClipboardPage aPrimaryPage, String aReference, boolean aPreventMissingPropertyException) {
        ((DeclarativeReporterImpl) aTools.getInfEngUtils().getReporter())
                .noteBackwardChainRuleExecuted(aRule);

        StringMap activityKeys = aRule.getActivityKeys();
        // This pushed context is popped by runActivity; flags set on it are visible to the rule
        // while it runs.
        ClipboardPage declarativeContext = ((DeclarativeContextImpl) ((IPRThread) aTools
                .getThread()).getDeclarativeContext()).newContext(aRule.getRuleKey());

        if (oLog.isDebugEnabled()) {
            oLog.debug("Executing chaining activity: " + activityKeys);
            oLog.debug(
                    "The autochain \"aPreventMissingPropertyException\" flag is set to: " + aPreventMissingPropertyException);
        }

        declarativeContext.getProperty("pzNeedsChainingValue")
                .setValue(true);

        declarativeContext
                .getProperty("pzPreventMissingPropertyException")
                .setValue(aPreventMissingPropertyException);

        int rowIndex = aRule.getFormulaIndex();

        // Flavor 1 is Expression per getFlavorName; the goal reference marks the tracer frame as
        // backward chaining.
        runActivity(activityKeys, null, aPrimaryPage, aRule.getEvaluationMethod(),
                1, aTools, rowIndex, aReference, null);
    }

    /**
     * Convenience method to convert an absolute property reference in the context of a top level
     * page to a relative reference for that top level page.
     *
     * @param aTopLevelPage
     * @param aAbsoluteReference
     * @return the relative version of the aAbsoluteReference
     */
    private String getRelativePropertyReference(ClipboardPage aTopLevelPage,
            String aAbsoluteReference) {
        String topLevelPageReference = aTopLevelPage.getReference();
        // A plain prefix test: references not starting with the page's reference are returned
        // unchanged, and the result keeps its leading dot, e.g. "MyPage.A.B" becomes ".A.B".
        if (aAbsoluteReference.startsWith(topLevelPageReference)) {
            return aAbsoluteReference.substring(topLevelPageReference.length());
        }
        return aAbsoluteReference;
    }

    public String filterAbsolutePropertyReference(ClipboardPage aTopLevelPage,
            String aAbsoluteReference) {

        String reference = getRelativePropertyReference(aTopLevelPage, aAbsoluteReference);

        PropertyReference.I br = PropertyReferencePool.get(reference, true);

        StringBuilder filteredName = StringBuilderFactory.acquire(reference.length());

        for (int i = 0; i < br.size(); i++) {
            String name = br.getNodeName(i);
            Object subscript = br.getSubscript(i);

            // An empty first node comes from the leading dot of a relative reference, so the dot
            // is kept and no separator is added after it; later nodes are joined with dots.
            if (i == 0 && name.length() == 0) {
                filteredName.append('.');
            } else {
                filteredName.append(name);

                if (subscript != null) {
                    String subscriptValue = "";

                    if (subscript instanceof String) {
                        subscriptValue = (String) subscript;
                    } else if (subscript instanceof Integer) {
                        subscriptValue = ((Integer) subscript).toString();
                    }

                    // Subscript values are never copied; any non-empty String or Integer subscript
                    // becomes "()", so ".A(3).B" becomes ".A().B". Subscripts of other types are
                    // dropped.
                    if (subscriptValue.length() > 0) {
                        // Never append subscript names. Catch Strings that are actually
                        // index names (eg. .myTable().myField

                        filteredName.append("()");
                    }
                }

                if (i < br.size() - 1) {
                    filteredName.append('.');
                }
            }
        }

        // Copies out before release so the pooled builder can be reused safely.
        String value = filteredName.substring(0, filteredName.length());

        StringBuilderFactory.release(filteredName);

        return value;
    }

    /**
     * Node 0 is skipped, so the result starts with "." and drops the first node's name: for
     * "Page.A(2).B" it gives ".A().B".
     */
    public String filterSubscripts(String aReference) {
        StringBuilder sb = StringBuilderFactory.acquire(aReference.length());

        PropertyReference.I br = PropertyReferencePool.get(aReference, true);

        for (int i = 0; i < br.size(); i++) {
            if (i != 0) {
                sb.append(".");

                sb.append(br.getNodeName(i));

                String subscript = br.getSubscriptString(i);

                if ((subscript != null) && (subscript.length() > 0)) {
                    // Never append subscript names. Catch Strings that are actually
                    // index names (eg. .myTable().myField
                    sb.append("()");
                }
            }
        }

        return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * Convert a RuleInstance Flavor number to the string name for display purposes.
     *
     * @param aFlavor
     *            The flavor of the rule designator to convert
     *
     * @return The name corresponding to the flavor number
     */
    String getFlavorName(int aFlavor) {
        String name = "Unknown";
        switch (aFlavor) {
            case 0:
                name = "None";
                break;
            case 1:
                name = "Expression";
                break;
            case 2:
                name = "Constraint";
                break;
            case 4:
                name = "OnChange";
                break;
            case 5:
                name = "Trigger";
                break;
            case 7:
                name = "Property";
                break;
            case 3:
                name = "Index";
                break;
        }
        return name;
    }

    /**
     * Convert a RuleInstance Flavor number to the string name for display purposes.
     *
     * @param aFlavor
     *            The flavor of the rule designator to convert
     *
     * @return The name corresponding to the flavor number
     */
    String getTracerFlavorName(int aFlavor) {
        String name = "Declare Unknown";
        switch (aFlavor) {
            case 0:
                name = "Declare None";
                break;
            case 1:
                name = "Declare Expression";
                break;
            case 2:
                name = "Declare Constraint";
                break;
            case 4:
                name = "Declare OnChange";
                break;
            case 5:
                name = "Declare Trigger";
                break;
            case 7:
                name = "Property";
                break;
            case 3:
                name = "Declare Index";
                break;
        }
        return name;
    }
}
