/*
 * Runs the activities and actions behind declarative rules and reports whether they evaluated
 * true, either now on the current stack, queued to a background requestor, or appended to the
 * current thread's activity queue. evaluateWhen and executeBackwardChainingRule open a new
 * declarative context on the thread and then call runActivity. runActivity always pops that
 * context in its finally block, so each caller must push one first. After an inline or queued run,
 * the result is read from the pyEvaluationResult property of the current context page and defaults
 * to true. The remaining methods derive goal-seek pages and normalize property references by
 * stripping subscripts.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.ChainingEngineUtil;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingContext;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingUtility;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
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
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Stateless singleton. All shared state lives on the thread's declarative context and the
 * requestor, which are reached through the PublicAPI passed into each call.
 */
public final class ChainingEngineUtilImpl
    implements ChainingEngineUtil
{
	private static final String VERSION = ModuleVersion.register("$Id: ChainingEngineUtilImpl.java 163646 2015-11-17 08:34:30Z jsmith $");
    private static final LogHelper oLog = new LogHelper(ChainingEngineUtilImpl.class);
    /**
     * Read once when the class is initialized, defaulting to false. When true,
     * ArithmeticExceptions thrown by inline declarative runs are logged and swallowed instead of
     * propagated.
     */
    static final boolean gIgnoreArithmeticException = PREngineProvider.getExec().getSettings().getAsBoolean("declaratives/ignorearithmeticex", false);
    public static final String sAllowMissingPropertiesSwitch = "bAllowMissingProperties";

    private ChainingEngineUtilImpl()
    {
        // Because gInstance is declared after gIgnoreArithmeticException, the flag is already set
        // when this constructor runs. The warning is therefore logged once, when the singleton is
        // created.
        if (ChainingEngineUtilImpl.gIgnoreArithmeticException) ChainingEngineUtilImpl.oLog.warnForced("Ignoring ArithmeticExceptions during declarative evaluations because of prconfig setting: declaratives/ignorearithmeticex = true");
    }

    /**
     * Created eagerly at class initialization. getInstance hands out this one shared object.
     */
    private static ChainingEngineUtilImpl gInstance = new ChainingEngineUtilImpl();
    public static ChainingEngineUtilImpl getInstance()
    {
        return gInstance;
    }

    /**
     * Shorthand with no parameter page, row index 0, and neither a goal reference nor a variable
     * change. In inline mode the stack frame then gets null chain and type labels.
     */
    public boolean runActivity(StringMap aKeyParams, ClipboardPage aPrimaryPage, char aEvaluationMethod, int aFlavor, PublicAPI aTools)
    {
        return runActivity(aKeyParams, null, aPrimaryPage, aEvaluationMethod, aFlavor, aTools, 0, null, null);
    }
    
    /**
     * aEvaluationMethod selects the mode: 'n' runs inline, 'a' queues to a background requestor,
     * 'q' appends to the current thread; any other value throws. Returns pyEvaluationResult from
     * the current declarative context when it holds a good value, and true otherwise. Exceptions
     * propagate, but the finally block still pops the declarative context.
     */
    public boolean runActivity(StringMap aKeyParams, ParameterPage aNewParamPage, ClipboardPage aPrimaryPage, 
        char aEvaluationMethod, int aFlavor, PublicAPI aTools, int aRowIndex, String aReference, VariableChangeImpl aVarChange)
    {
        // Default when the context page has no usable pyEvaluationResult, as with background runs
        // that have not executed yet.
        boolean evaluationResult = true;

        try
        {
	        String className = aKeyParams.getString("pyClassName");
	        String activityName = aKeyParams.getString("pyActivityName");
	        // Only trigger flavor (5) requires an activity name, and only when no pyPurpose key is
	        // present. Other flavors may pass a null activity name.
	        if (!(aKeyParams.containsKey("pyPurpose")) && aFlavor == 5 && activityName == null)
	            throw new InvalidParameterException(aKeyParams.toString(), "ChainingEngine", "runExpression", "pyActivityName not specified or blank.");

	        // Built lazily and at most once per call, and then reused by every later log statement
	        // in this method.
	        DeclarativeLoggingContext loggingContext = null;
	        if(oLog.isInfoEnabled()){
		        loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, getFlavorName(aFlavor));
		        Map<String, String> context = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Running activity/ action: " + aKeyParams.toString() + ".  Evaluation method: " + RuleDesignation.ruleEvaluationMethodToString(aEvaluationMethod));
		        oLog.info(new JSONObject(context));
	        }
	        
	        // The trigger path is pushed only while debug logging is on. The finally block pops
	        // the trigger context for any trigger activity.
	        if(oLog.isDebugEnabled() && isTriggerActivity(aKeyParams, aFlavor)) {
	        	DeclarativeContext declarativeContext = ((IPRThread)aTools.getThread()).getDeclarativeContext();
	        	declarativeContext.pushTriggerContext(activityName, aPrimaryPage.getString("pzInsKey"));
		        if(loggingContext == null){
			        loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, null);
		        }
		        Map<String, String> context = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Execution Path for the trigger : \n" + declarativeContext.getTriggerExecutionPath());
		        oLog.debug(new JSONObject(context));
	        }

	        // Stays null unless the thread has a current declarative context page. That page is
	        // then handed to the queued run as an extra page.
	        List otherPages = null;
	        IPAL pal = (IPAL) aTools.getThread().getPAL();
	        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
	        switch (aEvaluationMethod)
	        {
	            // Counts the invocation and times it recursively, so nested inline runs are not
	            // double counted. The inner finally stops the timer on every exit.
	            case 'n': // run inline as a child of the current activity
	            {
	                ((PALCount)pal.getStatVal(psf.getDeclarativeRulesInvokedCount())).increment();
	                PALDuration activityTimer = (PALDuration)pal.getStatVal(psf.getDeclarativeRulesInvokedTime());
	                activityTimer.startRecursiveTiming();
	                
	                try
	                {
	                    String chainLabel = null;
	                    String typeLabel = null;
	                    
	                    // The label tells backward chaining (goal reference only) apart from
	                    // forward chaining (variable change only). If neither is given, both
	                    // labels stay null.
	                    if ((aReference != null) && (aVarChange==null)) {
	                        chainLabel = " BackwardChain: GoalReference= ";
	                        typeLabel = aReference;
	                    } else if ((aReference == null) && (aVarChange!=null))  {
	                        chainLabel = " ForwardChain: PropertyPath= ";
	                        typeLabel = aVarChange.getPropertyPath();
	                    } else if ((aReference != null) || (aVarChange!=null)) {
	                        // we should never reach here
	                        // this captures implementation errors that set both values
	                        oLog.error("Implementation Error contradiction: both forward and backward chains send in values");
	                    } 
	                    
	                    // Records this chaining step on the stack with the new parameter page and
	                    // the primary page. The matching finally pops it even when the run throws
	                    // or breaks out.
	                    PRStackFrame stackFrame = ((PegaAPI)aTools).pushStackFrame(aNewParamPage, aPrimaryPage, true, false,
	                                PRStackFrame.Type.CHAINING_ENGINE, aKeyParams.toString(), chainLabel , typeLabel);
	                    try
	                    {                        
	                        // pzRowIndex is set only for positive row indexes and only when the
	                        // new frame has a parameter page. A row index of 0 leaves it unset.
	                        if ((aRowIndex > 0) && (aTools.getParameterPage() != null))
	                            aTools.putParamValue("pzRowIndex", aRowIndex);
	                        
	                        // pxObjClass decides between running an activity and running an
	                        // action. When the frame has no parameter page, a fresh one is passed
	                        // in instead.
	                        if(aKeyParams.getString("pxObjClass").equals("Rule-Obj-Activity"))  
	                        	aTools.doActivity(aKeyParams, aPrimaryPage, aTools.getParameterPage() == null? new ParameterPage(): aNewParamPage);
	                        else 
	                        	aTools.doAction(aKeyParams, aPrimaryPage, aTools.getParameterPage() == null? new ParameterPage(): null);
	                        if(oLog.isInfoEnabled()){
		                        if(loggingContext == null){
			                        loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, getFlavorName(aFlavor));
		                        }
		                        Map<String, String> message = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Successfully executed the activity/ action: " + aKeyParams.toString() + "with Evaluation Mode : NOW");
		                        oLog.info(new JSONObject(message));
	                        }
	                    }
	                    catch (ChainingException ce)
	                    {
	                        // ChainingException is logged at info level with context and rethrown
	                        // unchanged.
	                        if(oLog.isInfoEnabled()){
		                        if(loggingContext == null){
			                        loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, null);
		                        }
		                        Map<String, String> context = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Exception while executing chaining using rule: " + aKeyParams.toString() + "with Evaluation Mode : NOW");
		                        oLog.info(new JSONObject(context), ce);
	                        }
	                        throw ce;
	                    }
	                    catch (IndeterminateConditionalException ice)
	                    {
	                        // IndeterminateConditionalException is logged and rethrown unchanged,
	                        // so the Throwable handler below never wraps it.
	                        if(oLog.isInfoEnabled()){
		                        if(loggingContext == null){
			                        loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, null);
		                        }
		                        Map<String, String> context = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Exception while executing chaining using rule: " + aKeyParams.toString() + "with Evaluation Mode : NOW");
		                        oLog.info(new JSONObject(context), ice);
	                        }
	                        throw ice;
	                    }
	                    catch (PRInterruptedException e)
	                    {
	                        // Interruption is logged and rethrown as-is, so it reaches the caller
	                        // unwrapped.
	                        if(oLog.isInfoEnabled()){
		                        if(loggingContext == null){
			                        loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, null);
		                        }
		                        Map<String, String> context = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Exception while executing chaining using rule: " + aKeyParams.toString() + "with Evaluation Mode : NOW");
		                        oLog.info(new JSONObject(context), e);
	                        }
	                        oLog.error("Current thread is interrupted");
	                        throw e;
	                    }
	                    catch (RuntimeException re)
	                    {
	                        // The break leaves the switch, not just this catch. Both finally
	                        // blocks still run, and the method goes on to read pyEvaluationResult
	                        // as though the run had finished.
	                        if (gIgnoreArithmeticException && re instanceof ArithmeticException) {
	                            oLog.warnForced("ignoring ArithmeticException during declarative evaluation " +
	                                            "because of prconfig setting declaratives/ignorearithmeticex=true", re);
	                            break;
	                        }

	                        // During input processing the error becomes a message on the primary
	                        // page instead of an exception. Control then leaves the switch the
	                        // same way as above.
	                        if (((IExecutable)aTools).isInputProcessing()) {
	                            aPrimaryPage.addMessage(re.toString());
	                            break;
	                        }
	                        
	                        if(oLog.isInfoEnabled()){
		                        if(loggingContext == null){
			                        loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, null);
		                        }
		                        Map<String, String> context = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Exception while executing chaining using rule: " + aKeyParams.toString() + " with Evaluation Mode : NOW");
		                        oLog.info(new JSONObject(context), re);
	                        }
	                        throw re;
	                    }
	                    catch (UnresolvedAssemblyError ex)
	                    {
	                        // Rethrown before the Throwable handler so that it is never wrapped.
	                        throw ex;
	                    }
	                    catch (Throwable t)
	                    {
	                        // RuleNotFoundException passes through unchanged. Any other Throwable
	                        // is logged and wrapped in a PRRuntimeException that names the page
	                        // and the rule keys.
	                        if (t instanceof RuleNotFoundException)
	                            throw (RuleNotFoundException)t;
	                        else if (t instanceof IndeterminateConditionalException){
	                        	throw (IndeterminateConditionalException)t;
	                        }
	                        else{
	                            if(oLog.isInfoEnabled()){
		                            if(loggingContext == null){
			                            loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, null);
		                            }
		                            Map<String, String> context = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Exception while executing chaining using rule: " + aKeyParams.toString() + " with Evaluation Mode : NOW");
		                            oLog.info(new JSONObject(context), t);
	                            }
	                            throw new PRRuntimeException("Error occurred while executing forward chaining on page '" + aPrimaryPage.getReference() + "', " +
	                                            "using rule: " + aKeyParams.toString(), t);
	                        }
	                    }
	                    finally
	                    {
	                        ((PegaAPI)aTools).popStackFrame(stackFrame, false);
	                    }   // try stack frame
	                }   // try activity common
	                finally
	                {
	                    // Runs after the stack frame is popped, so the timing also covers the pop.
	                    activityTimer.stopTiming();
	                }
	
	                // Normal exit from inline mode. Control falls through to the result lookup
	                // below.
	                break;
	            }
	
	            // Queues the activity to run in the background through the requestor, passing
	            // className and activityName rather than the full key map. Its effect on
	            // pyEvaluationResult cannot show up in this call.
	            case 'a': // spawn in the background
	            {
	                // The current declarative context page, if any, travels with the queued run so
	                // that the background activity can see it.
	                ClipboardPage declarativeContext = ((DeclarativeContextImpl)((IPRThread)aTools.getThread()).getDeclarativeContext()).currentContext();
	                if ( declarativeContext != null) {
	                	otherPages = new ArrayList();
	                	otherPages.add(declarativeContext);
	                }
	                ((PALCount)pal.getStatVal(psf.getDeclarativeRulesInvokedBackgroundCount())).increment();
	                // The queue call always gets a parameter page, so a null one is replaced by an
	                // empty page.
	                if (aNewParamPage == null)
	                    aNewParamPage = new ParameterPage();

	                ((IPRRequestor)aTools.getRequestor()).queueBatchActivity(className, activityName, aNewParamPage, aPrimaryPage, otherPages, true);
	                
	                if(oLog.isInfoEnabled()){
		                if(loggingContext == null){
			                loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, null);
		                }
		                Map<String, String> message = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Successfully queued the activity/ action: " + aKeyParams.toString() + " with Evaluation Mode : EvaluateAgent");
		                oLog.info(new JSONObject(message));
	                }

	                break;
	            }
	
	            // Appends the activity to the current thread's queue instead of running it now.
	            // The invoked-time statistic is passed along so that the later run can be timed
	            // against it.
	            case 'q': // queue to the current thread
	            {
           	       ClipboardPage declarativeContext = ((DeclarativeContextImpl)((IPRThread)aTools.getThread()).getDeclarativeContext()).currentContext();
                   if ( declarativeContext != null) {
                	   otherPages = new ArrayList();
                       otherPages.add(declarativeContext);
                   }
	               ((PALCount)pal.getStatVal(psf.getDeclarativeRulesInvokedCount())).increment();
	               if (aNewParamPage == null)
	                   aNewParamPage = new ParameterPage();
	
	               IPRThread thread = (IPRThread)aTools.getThread();
	               thread.appendActivity(0,className, activityName, aPrimaryPage, aNewParamPage, otherPages,
	                                        psf.getDeclarativeRulesInvokedTime());
	               
	               if(oLog.isInfoEnabled()){
		               if(loggingContext == null){
			               loggingContext = DeclarativeLoggingUtility.buildContext(aPrimaryPage, null);
		               }
		               Map<String, String> context = DeclarativeLoggingUtility.createMessageWithContextInfo(loggingContext, "Successfully appended the activity/ action: " + aKeyParams.toString() + " with Evaluation Mode : EvaluateQueued");
		               oLog.info(new JSONObject(context));
	               }
	
	               break;
	            }
	
	            // Throws before any result is read. The finally block still pops the declarative
	            // context.
	            default:
	            {
	                throw new InvalidParameterException("aEvaluationMethod", "" + aEvaluationMethod, "InferenceEngine", "Unrecognized evaluation method.");
	            }
	        }
	

	        // get evaluation result from the current declarative context, if any
	        ClipboardProperty pyEvaluationResult = null;
	        // Each level is checked for null, so a missing thread, declarative context or context
	        // page leaves the result at true.
	        if (aTools.getThread() != null){
	            if (((IPRThread)aTools.getThread()).getDeclarativeContext() != null){
	                if (((DeclarativeContextImpl)((IPRThread)aTools.getThread()).getDeclarativeContext()).currentContext() != null){
	                    pyEvaluationResult =
	                        ((DeclarativeContextImpl)((IPRThread)aTools.getThread()).getDeclarativeContext()).currentContext().getIfPresent("pyEvaluationResult");
	                    if (oLog.isDebugEnabled()) {
	                        oLog.debug("pyEvaluationResult is  "+ pyEvaluationResult );
	                    }
	                }else{
	                    if (oLog.isDebugEnabled()) {
	                        oLog.debug("currentContext in Declarative context is null ");
	                    }
	                }
	            }else{
	                if (oLog.isDebugEnabled()) {
	                    oLog.debug("Declarative context in current thread is null ");
	                }
	            }
	        }else{
	            if (oLog.isDebugEnabled()) {
	                oLog.debug("thread is null ");
	            }
	        }
	        
	        // Only a present property with a good value overrides the default. For example, a
	        // pyEvaluationResult of false makes the method return false.
	        if(pyEvaluationResult !=null && pyEvaluationResult.hasGoodValue()){
	            evaluationResult = pyEvaluationResult.toBoolean();
	            if (oLog.isDebugEnabled()) {
	                oLog.debug("runExpression(): evaluationResult equals "+evaluationResult);
	            }
	        }

        }
        finally
        {
        	// Runs on every exit, including thrown exceptions. It pops the trigger context for
        	// trigger activities and always pops the declarative context that the caller pushed.
        	DeclarativeContext declarativeContext = ((IPRThread)aTools.getThread()).getDeclarativeContext();
        	if(isTriggerActivity(aKeyParams, aFlavor)) {
        		declarativeContext.popTriggerContext();
        	}
        	declarativeContext.popContext();
        }

        return evaluationResult;
    }
    /**
     * True only for trigger flavor (5) rules whose pxObjClass is Rule-Obj-Activity.
     */
    private boolean isTriggerActivity(StringMap aKeyParams, int aFlavor) {
    	return (aFlavor == 5 && aKeyParams.getString("pxObjClass").equals("Rule-Obj-Activity"));
    }

    /**
     * A null or empty key map counts as true, without pushing a context or running anything.
     * Otherwise a fresh context is pushed, which runActivity pops when it finishes.
     */
    @Override
    public boolean evaluateWhen(PublicAPI aTools, StringMap aWhenRuleKeys, ClipboardPage aPage, int aFlavor)
    {
        if (aWhenRuleKeys == null || aWhenRuleKeys.size() == 0)
            return true;
        if (oLog.isDebugEnabled()) {
            oLog.debug("evaluateWhen(): '" + aWhenRuleKeys + "'");
        }
        
        ((DeclarativeContextImpl)((IPRThread)aTools.getThread()).getDeclarativeContext()).newContext();
        
        return runActivity(aWhenRuleKeys, aPage, 'n', aFlavor, aTools);
    }

    /**
     * Finds the page that a backward-chaining rule should run against. With a page context, it
     * strips the top-level page prefix from the goal reference, keeps as many leading nodes as the
     * page context has, and resolves them from the top-level page. Without a page context, it
     * returns the given top-level page.
     */
    public ClipboardPage calculatePrimaryPageForGoalSeek(ChainingRuleDesignation aRule, ClipboardPage aTopLevelPage, String aReference)
    {
        ClipboardPage focusInstance = null;

        String pageContext = aRule.getPageContext();
        if (pageContext != null && pageContext.length() > 0)
        {
            // calculate local PrimaryPage from PageContext and GoalName
            ClipboardPage absoluteTopLevelPage = ((ClipboardPageAPI)aTopLevelPage).getTopLevelPage("Code-");
            // The page context's node count decides how many leading nodes of the goal reference
            // name the focus page.
            int pageContextSize = PropertyReferencePool.get(pageContext, true).size();
            String relativeRefString = getRelativePropertyReference(absoluteTopLevelPage,aReference);
            
            PropertyReference.I relativeReference = PropertyReferencePool.get(relativeRefString, true);
            // The goal reference must be at least as deep as the page context. Otherwise no prefix
            // of it can name the focus page, so an IndeterminateGoalException is thrown.
            if (pageContextSize > relativeReference.size()) {
                throw new IndeterminateGoalException(absoluteTopLevelPage, relativeRefString, "Page context path size (" + pageContextSize + ") larger than relative property reference size " + 
                		"(" + relativeReference.size() + "): " + pageContext);               
            }

            PropertyReference.I subReference = relativeReference.subReference(0, pageContextSize);
            ClipboardProperty property = subReference.get(absoluteTopLevelPage);
            focusInstance = property.getPageValue();
        }
        else
        {
            // GoalSeek cannot calculate PrimaryPage and uses given TopLevelPage
            focusInstance = aTopLevelPage;
        }

        return focusInstance;
    }

    /**
     * Delegates with missing-property exceptions not prevented.
     */
    public void executeBackwardChainingRule(PublicAPI aTools, ChainingRuleDesignation aRule, ClipboardPage aPrimaryPage, String aReference)
    {
        executeBackwardChainingRule(aTools, aRule, aPrimaryPage, aReference, false);
           
    }

    /**
     * Reports the execution to the declarative listener, with the instance key computed lazily and
     * null when there is no primary page. It then pushes a context keyed by the rule key, sets the
     * chaining flags on that context page, and runs the rule's activity as flavor 1 with the goal
     * reference.
     */
    public void executeBackwardChainingRule(PublicAPI aTools, ChainingRuleDesignation aRule, ClipboardPage aPrimaryPage, String aReference, 
            boolean aPreventMissingPropertyException)
    {
        ((InfEngUtilsAPI)aTools.getInfEngUtils()).getDeclarativeReporterListener().noteBackwardChainRuleExecuted(aRule.getFlavor(), aRule.getRuleKey(), () -> (aPrimaryPage!=null)?aPrimaryPage.getString("pzInsKey", true):null);
        
        StringMap activityKeys = aRule.getActivityKeys();
        
        ClipboardPage declarativeContext = ((DeclarativeContextImpl)((IPRThread)aTools.getThread()).getDeclarativeContext()).newContext(aRule.getRuleKey());
        if (oLog.isDebugEnabled())
        {
            JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPrimaryPage, 
            		String.format("Executing chaining activity: %s, aPreventMissingPropertyException is set to %s", activityKeys, aPreventMissingPropertyException), "AutoChain-ExecuteRule");
            oLog.debug(message);
        }
        
        // These flags go on the freshly pushed context page, so that runActivity's result lookup
        // and the activity itself see this rule's settings.
        declarativeContext.getProperty("pzNeedsChainingValue").setValue(true);
        declarativeContext.getProperty("pzPreventMissingPropertyException").setValue(aPreventMissingPropertyException);
        int rowIndex = aRule.getFormulaIndex();
        
        // Passing aReference with no variable change makes the inline stack frame carry the
        // backward-chain label and the goal reference.
        runActivity(activityKeys, null, aPrimaryPage, aRule.getEvaluationMethod(), 1, aTools, rowIndex, aReference, null);
    }

    /**
     * Strips the top-level page's reference when it is a literal string prefix. For example, with
     * a top-level reference "Order", the reference "Order.Items(2).Price" becomes
     * ".Items(2).Price". A reference without that prefix is returned unchanged.
     */
    private String getRelativePropertyReference(ClipboardPage aTopLevelPage, String aAbsoluteReference) 
    {
    	String topLevelPageReference = aTopLevelPage.getReference();
    	if(aAbsoluteReference.startsWith(topLevelPageReference)) {
    		return aAbsoluteReference.substring(topLevelPageReference.length());
    	}
    	return aAbsoluteReference;
    }
    
    /**
     * Rebuilds the relative reference node by node and turns each non-empty String or Integer
     * subscript into "()". Empty subscripts and subscripts of any other type add nothing.
     */
    public String filterAbsolutePropertyReference(ClipboardPage aTopLevelPage, String aAbsoluteReference) 
    {
        // Replace non-empty subscripts with () and drop any unnecessary top level page prefix
        String reference = getRelativePropertyReference(aTopLevelPage, aAbsoluteReference);
        PropertyReference.I br = PropertyReferencePool.get(reference,true);
        StringBuilder filteredName = StringBuilderFactory.acquire(reference.length());
        for (int i=0;i < br.size();i++) 
        {
            String name = br.getNodeName(i);
            Object subscript = br.getSubscript(i);
            // An empty first node name becomes a single leading '.'. No separator follows it, so
            // that dot already joins it to the next node.
            if (i == 0 && name.length() == 0) 
            {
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
                    if (subscriptValue.length() > 0) {
                        filteredName.append("()");
                    }
                }
                // Nodes after a named node are joined with '.', and no dot follows the last node.
                if (i < br.size()-1)
                    filteredName.append('.');
            }
        }
        // The string is copied out before the builder goes back to the factory, because the
        // builder must not be used after release.
        String value = filteredName.substring(0, filteredName.length());
        StringBuilderFactory.release(filteredName);
        return value;

    }

    /**
     * Drops node 0 entirely and emits every later node as "." plus its name, with "()" for a
     * non-empty subscript string. For example, nodes Order, Items(2), Price give ".Items().Price".
     * A one-node reference gives an empty string.
     */
    public String filterSubscripts(String aReference)
    {
        StringBuilder sb = StringBuilderFactory.acquire(aReference.length());
        PropertyReference.I br = PropertyReferencePool.get(aReference, true);
        for (int i=0; i < br.size(); i++)
        {
            if (i != 0) 
            {
                sb.append(".");
                sb.append(br.getNodeName(i));
                String subscript = br.getSubscriptString(i);
                if (subscript!=null && subscript.length()>0) 
                    sb.append("()");
            }
        }

        return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * Maps flavor codes to names for log context. Code 6 and any unlisted value fall to "Unknown".
     */
    String getFlavorName(int aFlavor)
    {
        switch (aFlavor)
        {
            case 0: return "None";
            case 1: return "Expression";
            case 2: return "Constraint";
            case 3: return "Index";
            case 4: return "OnChange";
            case 5: return "Trigger";
            case 7: return "Property";
            default: return "Unknown";
        }
    }

    // flavor names as shown in the Tracer's "Declare" event category
    String getTracerFlavorName(int aFlavor)
    {
        // Uses the same codes as getFlavorName, with "Declare " prefixed to every name except
        // Property (7).
        switch (aFlavor)
        {
            case 0: return "Declare None";
            case 1: return "Declare Expression";
            case 2: return "Declare Constraint";
            case 3: return "Declare Index";
            case 4: return "Declare OnChange";
            case 5: return "Declare Trigger";
            case 7: return "Property";
            default: return "Declare Unknown";
        }
    }

}
