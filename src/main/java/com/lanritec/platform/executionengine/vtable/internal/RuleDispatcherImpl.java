/*
 * Dispatches rule invocations for the execution engine: it resolves a rule handle through the
 * virtual table into a container, runs it, and wraps the run in a stack frame that is pushed and
 * popped according to a StackBehavior. Single rules, ordered model sets and declare expressions
 * each take their own path. Expressions also get a fresh declarative context, a backward-chaining
 * executable, PAL statistics and optional tracer events. executeRuleInSandbox runs an activity on
 * a temporary automation thread. It moves the named pages over, switches threads and access group,
 * then moves the pages and deferred operations back and destroys the thread.
 */
package com.lanritec.platform.executionengine.vtable.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DeferredOperations;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.monitor.tracer.EventType;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.ThreadSwitchHelperForModules;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.DataPageMetaData;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.Runtime;
import com.lanritec.platform.executionengine.vtable.VirtualTable;
import com.lanritec.platform.executionengine.vtable.VirtualTableClientHelper;
import com.lanritec.platform.executionengine.vtable.containers.InvokableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.ModelContainer;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.rulespecificapi.RDEVirtualTableAPI;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Stateless apart from its injected collaborators, so one instance can serve many calls; per-call
 * state such as stack frames and contexts lives in locals.
 */
public class RuleDispatcherImpl implements RuleDispatcher {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Shared logger; debug messages are built only after isDebugEnabled() is checked.
	 */
	protected static final LogHelper oLog = new LogHelper(RuleDispatcherImpl.class);
	/**
	 * Resolves rule handles into containers for invoke and supplies the rule-specific API used to
	 * resolve expressions.
	 */
	private final VirtualTable vtable;
	/**
	 * Gives access to the current thread and performs the switch to and from the automation thread
	 * in executeRuleInSandbox.
	 */
	private final ThreadSwitchHelperForModules helper;
	/**
	 * Builds the separate executable on which each declare expression runs with backward chaining.
	 */
	private final PRSessionProviderForModules sessionProviderForModules;
	/**
	 * Resolves the ordered set of models for invokeModel.
	 */
	private final VirtualTableClientHelper vTableClientHelper;

	/**
	 * Supplies the statistic keys for the declarative-rule invocation count and time that each
	 * expression run records.
	 */
	private PALStatisticFinder palStatisticFinder;

	@Inject
	public RuleDispatcherImpl(VirtualTable vtable, VirtualTableClientHelper vTableClientHelper, ThreadSwitchHelperForModules helper, PALStatisticFinder palStatisticFinder, PRSessionProviderForModules sessionProviderForModules) {
		   	this.vtable = vtable;
		   	this.helper = helper;
		   	this.vTableClientHelper = vTableClientHelper;
			this.palStatisticFinder = palStatisticFinder;
			this.sessionProviderForModules = sessionProviderForModules;
	}

	/**
	 * Shortest overload: no forced applies-to class and circumstancing not ignored, passed on
	 * through the next overload.
	 */
	public <T> T invoke(Runtime runtime, RuleHandle handle, ClipboardPage stepPage, ParameterPage params, Aspect aspect, StackBehavior stack) {
		return invoke(runtime, handle, stepPage, params, aspect, stack, (String) null);
	}

	public <T> T invoke(Runtime runtime, RuleHandle handle, ClipboardPage stepPage, ParameterPage params, Aspect aspect, StackBehavior stack, String forcedAppliesTo) {
		return this.invoke(runtime, handle, stepPage, params, aspect, stack, forcedAppliesTo, false);
	}

	/**
	 * Same as the full overload with a null forced applies-to class.
	 */
	public <T> T invoke(Runtime runtime, RuleHandle handle, ClipboardPage stepPage, ParameterPage params, Aspect aspect, StackBehavior stack,
				boolean ignoreCircumstancing) {
		return this.invoke(runtime, handle, stepPage, params, aspect, stack, null, ignoreCircumstancing);
	}

	/**
	 * Full form of invoke; every other overload ends here. The result type T is whatever the
	 * resolved InvokableRuleContainer returns, cast unchecked by the caller's expectation.
	 */
	public <T> T invoke(Runtime runtime, RuleHandle handle, ClipboardPage stepPage, ParameterPage params, Aspect aspect, StackBehavior stack,
			String forcedAppliesTo, boolean ignoreCircumstancing) {
		// The handle must be a VirtualRuleKey; any other type fails here with a ClassCastException
		// before any stack frame is pushed.
		VirtualRuleKey key = (VirtualRuleKey) handle;
		// The frame is pushed before the try, so the finally block below always has the matching
		// frame, which may be null, to pop.
		PRStackFrame stackFrame = pushStackFrame(runtime, stepPage, params, aspect, stack, key);

		try {
			// Retrieve the container
			InvokableRuleContainer<T> ruleContainer = (InvokableRuleContainer<T>) vtable.resolve((IExecutable) runtime,
					key, null, null, forcedAppliesTo, aspect.name(), null, ignoreCircumstancing); // throws
			return ruleContainer.invoke(runtime, stepPage, params);
		} catch (FirstUseAssemblerException | RuleNotFoundException err) {
			oLog.error(err.getMessage(), err);
			throw new IndeterminateConditionalException("RuleDispatcherImpl.invoke-failed", err);
		} catch (ChainingException err) {
			throw err;
		} finally {
			// Pops with the same StackBehavior used for the push, even when resolve or invoke
			// throws.
			popStackFrame(runtime, stepPage, stack, stackFrame);
		}
	}

	/**
	 * Pushes an INVOKE frame named after the aspect and tagged with the key's class and group key,
	 * or returns null when the behavior asks for no frame.
	 */
	private PRStackFrame pushStackFrame(Runtime runtime, ClipboardPage stepPage, ParameterPage params, Aspect aspect, StackBehavior stack, VirtualRuleKey key) {
		PRStackFrame stackFrame = null;

		switch (stack){
			case NONE:
				// NONE still pushes a frame, but with parameters only and no step page.
				stackFrame = runtime.getPega().pushStackFrame(params, false, false, PRStackFrame.Type.INVOKE, aspect.name(), key.getObjClass(), key.getGroupByKey());
				break;
			case STEP_AND_PRIMARY:
				stackFrame = runtime.getPega().pushStackFrame(params, stepPage, true, false, PRStackFrame.Type.INVOKE, aspect.name(), key.getObjClass(), key.getGroupByKey());
				break;
			case PUSH_PRIMARY_IF_NOT_NULL:
				// A null step page means no frame is pushed and null is returned; popStackFrame
				// then skips the pop for this behavior.
				if (stepPage != null) {
					stackFrame = runtime.getPega().pushStackFrame(params, stepPage, true, false, PRStackFrame.Type.INVOKE, aspect.name(), key.getObjClass(), key.getGroupByKey());
				}
			default:
				break;
		}
		return stackFrame;
	}

	/**
	 * Runs every model resolved for aKeys in execution order within one stack frame. A failing
	 * model does not stop the later ones; the first failure is rethrown after the loop.
	 */
	public void invokeModel(Runtime runtime, RuleHandle handle, StringMap aKeys, ClipboardPage stepPage, ParameterPage params, Aspect aspect, StackBehavior stack) {
		VirtualRuleKey key = (VirtualRuleKey) handle;
		PRStackFrame stackFrame = pushStackFrame(runtime, stepPage, params, aspect, stack, key);
		// These two locals collect failures across the loop so the remaining models still run
		// after an exception.
		boolean successfulExecution = true;
		Throwable firstException = null;

		// Collection tracking is read before it is disabled, so the saved flag decides whether
		// each model below reports trace info.
		boolean trackModelExecuted = ((PegaAPI) runtime).isRuleTrackingForCollection();
		((PegaAPI) runtime).disableRuleTrackingForCollection();

		try {
			// Models come back in the order they must be run
			Set<? extends GeneratedJava> containers = resolveModels((IExecutable)runtime, aKeys);
			for (GeneratedJava container : containers) {
				try {
					// Compiled model containers are invoked directly; anything else is treated as
					// an assembled Activity that supports first-use assembly.
					if (container instanceof InvokableRuleContainer) {
						if (trackModelExecuted) {
							((PegaAPI) runtime).setRuleTraceInfoForCollection(((ModelContainer)container).getTraceInfoForUnqualifiedVersion(runtime));
						}
						((InvokableRuleContainer<?>) container).invoke(runtime, stepPage, params);
					} else {
						if (trackModelExecuted) {
							((PegaAPI) runtime).setRuleTraceInfoForCollection(((FUASupport)container).getTraceInfoForUnqualifiedVersion());
						}
						// Otherwise run it as an assembled activity
						((Activity) container).perform();
						// The reusable first-use assembly instance is reset only after perform
						// returns normally.
						PREngineProvider.getGen().resetFUAReusableInUse((IPRThread) ((IExecutable) runtime).getThread(), container);
					}
				} catch (UnresolvedAssemblyError uae) {
					throw uae;
				} catch (Exception t) {
					// Only the first failure is kept. Example: with models A, B and C where B and
					// C throw, C still runs and B's exception is the one reported.
					if (firstException == null) {
						firstException = t;
					}
					successfulExecution = false;
				}

			}
			if (!successfulExecution) {
				// Runtime exceptions are rethrown as they are; any other recorded exception is
				// logged and wrapped in a PRRuntimeException whose message is its toString().
				if (firstException instanceof PRRuntimeException) {
					throw (PRRuntimeException) firstException;
				} else if (firstException instanceof Error) {
					throw (Error) firstException;
				} else {
					oLog.error(firstException.toString(), firstException);
					throw new PRRuntimeException(firstException.toString(),	firstException);
				}
			}
		} finally {
	      popStackFrame(runtime, stepPage, stack, stackFrame);
	    }
	}

	/**
	 * Undoes pushStackFrame for the same StackBehavior; the stepPage and frame checks mirror the
	 * case where no frame was pushed.
	 */
	private void popStackFrame(Runtime runtime, ClipboardPage stepPage, StackBehavior stack, PRStackFrame stackFrame) {
		switch (stack) {
			case NONE:
			case STEP_AND_PRIMARY:
				// NONE and STEP_AND_PRIMARY always pushed a frame, so they always pop one.
				runtime.getPega().popStackFrame(stackFrame, false);
				break;
			case PUSH_PRIMARY_IF_NOT_NULL:
				if(stepPage != null && stackFrame != null) {
					runtime.getPega().popStackFrame(stackFrame, false);
				}
			default:
		}
	}


	/**
	 * Runs one declare expression for a scalar property. When no container applies to the class
	 * and scalar, it returns without pushing a frame, and the caller moves on to the next
	 * expression in the sequence.
	 */
	public void invokeExpression(Runtime runtime, RuleHandle handle, ClipboardPage stepPage, ParameterPage params, Aspect aspect, StackBehavior stack,
			String appliesToClass, Object scalar) {
		VirtualRuleKey key = (VirtualRuleKey) handle;

		// Scalar is a required type here; the Object parameter is cast without a check.
		VirtualRuleContainer ruleContainer = this.getExpressionRuleContainer((IExecutable) runtime, appliesToClass, (Scalar) scalar, key);
		if(ruleContainer == null) {
			return; //No need to run the expression, move to next in the expression sequence
		} else {
			runExpression(runtime, key, stepPage, params, aspect, stack, (Scalar) scalar, ruleContainer);
		}
	}

	/**
	 * Resolves the expression container through the rule-specific RDE API for the key, wrapping
	 * lookup and assembly failures in the same way as invoke.
	 */
	private VirtualRuleContainer getExpressionRuleContainer(IExecutable runtime, String appliesToClass, Scalar scalar,
			VirtualRuleKey key) {
		VirtualRuleContainer ruleContainer;
		try {
			ruleContainer = ((RDEVirtualTableAPI) vtable.getRuleSpecificAPI(key)).resolveExpression(runtime, key, appliesToClass, scalar);
		} catch (RuleNotFoundException | FirstUseAssemblerException err) {
			oLog.error(err.getMessage(), err);
			throw new IndeterminateConditionalException("RuleDispatcherImpl.invoke-failed", err);
		}
		return ruleContainer;
	}

	/**
	 * Runs a resolved expression on its own executable and declarative context. Both these and the
	 * stack frame are released in the finally block.
	 */
	private void runExpression(Runtime runtime, VirtualRuleKey handle, ClipboardPage stepPage, ParameterPage params, Aspect aspect, StackBehavior stack,
			Scalar scalar, VirtualRuleContainer ruleContainer) {
		PRStackFrame stackFrame = null;
		IExecutable newContext = null;

		try {
			// Unlike invoke, the push is inside the try, so the finally block checks for null
			// before popping.
			stackFrame = pushStackFrame(runtime, stepPage, params, aspect, stack, handle);
			newContext = setUpDecContextAndGetExecutable((PegaAPI) runtime, handle);
			runExpressionWithPALAndTracer(runtime, stepPage, scalar, ruleContainer, newContext);

		} catch (ChainingException err) {
			throw err;
		} finally {
			// Only resources that were actually created are released: the executable from
			// setUpDecContextAndGetExecutable first, then the stack frame.
			if(newContext != null) {
				newContext.pop();
			}
			if(stackFrame != null){
				runtime.getPega().popStackFrame(stackFrame, false);
			}
		}
	}

	/**
	 * Opens a new declarative context for the key's group and sets two string overrides on it. It
	 * then builds a child executable of the runtime with backward chaining on. The context is
	 * popped later in runExpressionWithPALAndTracer, not here.
	 */
	private IExecutable setUpDecContextAndGetExecutable(PegaAPI runtime, VirtualRuleKey handle) {
		ClipboardPageAPI declarativeContext = (ClipboardPageAPI) ((IPRThread)runtime.getThread()).getDeclarativeContext().newContext(handle.getGroupByKey());
		// Both flags are set to the string "true" on the new context page through
		// putStringOverride.
		declarativeContext.putStringOverride("pzNeedsChainingValue", "true", false, false, false, true, true);
		declarativeContext.putStringOverride("pzPreventMissingPropertyException", "true", false, false, false, true, true);
		IExecutable newExecutable = sessionProviderForModules.ctorExecutable((IExecutable) runtime);
		//Backward chaining is set only on the executable created for this expression
		newExecutable.setBackwardChaining(true);
		return newExecutable;
	}

	/**
	 * Performs the expression's Activity with PAL timing and optional tracer events, and always
	 * pops the declarative context and returns the borrowed instance afterwards.
	 */
	private void runExpressionWithPALAndTracer(Runtime runtime, ClipboardPage stepPage, Scalar scalar,
			RuleContainer ruleContainer, IExecutable newContext) {
		// The instance is borrowed from the container for the new executable and handed back in
		// the finally block so the container can reuse it.
		Activity thisAction = (Activity) ruleContainer.borrowInstance(newContext);
		// The trace check is made once, so the start and end events are either both logged or both
		// skipped.
		boolean traceEnabled = ((PegaAPI)runtime).isTraceEnabled(EventType.DECLARE_EXPRESSION.toString(), ((IExecutable)runtime).getActivityRuleSet());
		// The invocation count is incremented as the timer is fetched, so an expression that later
		// throws is still counted.
		PALDuration activityTimer = getActivityPALTimer(runtime);

		try {
			if(traceEnabled) {
				startAutoChainTracing((PegaAPI)runtime, stepPage, scalar);
			}
			// Timing is stopped in the finally block, so the duration is recorded even when
			// perform throws.
			activityTimer.startRecursiveTiming();
			thisAction.perform();
		} finally {
			activityTimer.stopTiming();
			if(traceEnabled) {
				endAutoChainTracing((PegaAPI)runtime, stepPage, scalar);
			}
			//Pop the declarative context also when perform fails
			((IPRThread)((IExecutable)runtime).getThread()).getDeclarativeContext().popContext();

			// The instance is returned last, after the context pop, whatever the outcome of
			// perform.
			ruleContainer.returnInstance(thisAction);
		}
	}

	/**
	 * Logs the closing DECLARE_EXPRESSION event, naming the sought property from the scalar's
	 * ancestor-link feature, e.g. "Seeking property: " followed by that name.
	 */
	private void endAutoChainTracing(PegaAPI runtime, ClipboardPage stepPage, Scalar scalar) {
		runtime.logTraceEvent(EventType.DECLARE_EXPRESSION.toString(), "Expression", null, ((IExecutable)runtime).getActivityRuleSet(),
				StringUtils.concat(0, "Seeking property: ", ((AncestorLinkFeature)scalar.getFeature(Feature.ANCESTORLINK)).getName() ), "Declare expression execution end", false, stepPage, null, null);
	}

	/**
	 * Logs two opening events: the sought property, and the step page's class name checked for
	 * networks.
	 */
	private void startAutoChainTracing(PegaAPI runtime, ClipboardPage stepPage, Scalar scalar) {
		runtime.logTraceEvent(EventType.DECLARE_EXPRESSION.toString(), "Expression", null, ((IExecutable)runtime).getActivityRuleSet(),
				StringUtils.concat(0, "Seeking property: ", ((AncestorLinkFeature)scalar.getFeature(Feature.ANCESTORLINK)).getName() ), "Declare expression execution start", false, stepPage, null, null);
		runtime.logTraceEvent(EventType.DECLARE_EXPRESSION.toString(), "Expression", null, ((IExecutable)runtime).getActivityRuleSet(),
				StringUtils.concat(0, "Checking class for networks: ", stepPage.getClassName()), "Declare expression execution", false, stepPage, null, null);
	}

	/**
	 * Takes the statistics from the PAL of the runtime's thread, increments the declarative-rule
	 * count, and returns the matching duration statistic for the caller to time.
	 */
	private PALDuration getActivityPALTimer(Runtime runtime) {
		IPAL pal = (IPAL) ((IExecutable)runtime).getThread().getPAL();
		((PALCount)pal.getStatVal(palStatisticFinder.getDeclarativeRulesInvokedCount())).increment();
		return (PALDuration)pal.getStatVal(palStatisticFinder.getDeclarativeRulesInvokedTime());
	}

	/**
	 * Runs the activity named by the key's rule name against the step page's class. A null or
	 * empty name throws IllegalStateException, e.g. an empty name gives a message ending in "got:
	 * ".
	 */
	@Deprecated
	public void invokeActivity(Runtime runtime, RuleHandle handle, ClipboardPage stepPage, ParameterPage params) {
		// Get Internal name
		String activityName = ((VirtualRuleKey) handle).getRuleName();

		if (activityName != null && !activityName.isEmpty()) {
			runtime.getPega().invokeActivity(stepPage, params, activityName, stepPage.getClassName(), null);
		} else {
			throw new IllegalStateException("The name of the activity to run cannot be null or empty, got: " + activityName );
		}
	}

		/**
		 * Runs the Activity in a separate automation thread.
		 * Steps :
		 * 1. Create/Get Automation Thread from the current requestor
		 * 2. Run Activity in the new thread
		 * 3. Move the pages back and destroy the thread
		 *
		 */
	@Override
	public void executeRuleInSandbox(RuleHandle ruleHandle, ClipboardPage stepPage, ParameterPage params,
			Aspect aspect, List<String> pagesToBeMadeAvailable) {
		// Captured before any switch, so the finally block can restore this thread. The automation
		// thread name adds System.nanoTime(), e.g. "AutomationThread123456789", so each call gets
		// its own thread from getOrCreateThread.
		IPRThread currentThread = (IPRThread) helper.getCurrentThread();
		IPRRequestor requestor = currentThread.getRequestor();
		//Create a new Automation Thread
		IPRThread  automationThread = (IPRThread) requestor.getOrCreateThread("AutomationThread" + System.nanoTime());

		try {
			//Move the pages from current thread to the Automation Thread
			movePages(currentThread, automationThread, stepPage, pagesToBeMadeAvailable);

			// Read-only data page caching is carried over to the automation thread, keyed by the
			// requestor's unique session id.
			if(currentThread.isReadOnlyDataPagesCachingEnabled()) {
				automationThread.enableReadOnlyDataPagesCaching(requestor.getUniqueSessionId());
			}

			//Switch to the automation Thread
			helper.switchThread(automationThread, 160, 2000, false);
			//Update the Automation Thread Context with the current context
			updateToCurrentContext(currentThread, automationThread);
			// Runs on the automation thread after the switch and the access-group update. Failures
			// still reach the finally block, so pages and deferred operations are returned.
			runActivityInThread(params, stepPage, ruleHandle, automationThread);
		} finally {
			//Move the pages back to the current thread
			movePages(automationThread, currentThread, stepPage, pagesToBeMadeAvailable);
			//Keep the Deferred Ops from the automation thread
			saveDeferredOperations(currentThread, automationThread);
			//Reset Thread for the Current Session
			resetThread(currentThread, automationThread, requestor);
		}
	}

	/**
	 * Gives the automation thread the current thread's access group when the two differ, so the
	 * activity runs with the caller's access.
	 */
	private void updateToCurrentContext(IPRThread currentThread, IPRThread automationThread) {
		String currentThreadAccessGroup = ((IAuthorization)currentThread.getAuthorization()).getCurrentAccessGroup();
		String automationThreadAccessGroup = ((IAuthorization)automationThread.getAuthorization()).getCurrentAccessGroup();

		//Switch the Automation thread access group only if the Current Threads access group and automation thread is not the same
		if(!isAutomationThreadAGSameAsCurrentThreadAG(currentThreadAccessGroup, automationThreadAccessGroup)) {
			switchAccessGroup(automationThread, currentThreadAccessGroup);
		}
	}

	/**
	 * A failed switch is logged and not rethrown, so the activity then runs with the automation
	 * thread's own access group.
	 */
	private void switchAccessGroup(IPRThread automationThread, String currentThreadAccessGroup) {
		try {
			((IAuthorization)automationThread.getAuthorization()).setActiveAccessGroup(automationThread, currentThreadAccessGroup);
		} catch (PRException e) {
			oLog.error("Cannot assign current thread access group to automation thread", e);
		}
	}

	/**
	 * Equality is decided by StringUtils.compareStringHandleBlank, so blank values are compared by
	 * that helper's rules, not by plain equals.
	 */
	private boolean isAutomationThreadAGSameAsCurrentThreadAG(String currentThreadAccessGroup, String automationThreadAccessGroup) {
		return StringUtils.compareStringHandleBlank(currentThreadAccessGroup, automationThreadAccessGroup);
	}

	/**
	 * Copies each operation deferred on the automation thread's database into the current thread's
	 * deferred operations, in iteration order. This runs before resetThread destroys the
	 * automation thread.
	 */
	private void saveDeferredOperations(IPRThread currentThread, IPRThread automationThread) {
		EngineDatabase automationThreadDB = (EngineDatabase) automationThread.getDatabase();
		EngineDatabase currentThreadDB = (EngineDatabase) currentThread.getDatabase();
		//Get the Automation Thread's deferred operations
		Iterator opItor = automationThreadDB.getDeferredOps().iterator();

		//Add the operations to Current Threads Deferred Operations
		DeferredOperations currentThreadDefOps = currentThreadDB.getDeferredOperationsForUpdate();
		while (opItor.hasNext()) {
			DeferredOperations.Operation op =  (DeferredOperations.Operation) opItor.next();
			currentThreadDefOps.add(op);
		}
	}

	/**
	 * Order matters: the automation thread's context is reset, then the current thread is put back
	 * through the helper, and only then is the automation thread destroyed by name.
	 */
	private void resetThread(IPRThread currentThread, IPRThread automationThread, IPRRequestor requestor) {
		helper.resetThreadContext(automationThread, helper.getEtierSession());
		helper.putThread(currentThread);

		requestor.destroyThread(automationThread.getName());
	}

	/**
	 * Used in both directions with the arguments swapped: the step page moves first, then each
	 * named page.
	 */
	private void movePages(IPRThread sourceThread, IPRThread destThread, ClipboardPage stepPage,
			List<String> pagesToBeMadeAvailable) {
		//Move the Step and Primary Page
		movePageBetweenThreads(sourceThread, destThread, stepPage);

		//Move the other pages
		movePagesBetweenThreads(sourceThread, destThread, pagesToBeMadeAvailable);
	}

	/**
	 * Queues the activity named by the key's rule name for the primary page's class on the given
	 * thread, then runs the queued activities there.
	 */
	private void runActivityInThread(ParameterPage params, ClipboardPage primaryPage, RuleHandle handle, IPRThread context) {
		if (oLog.isDebugEnabled()) {
    		oLog.debug("Appending Activity rule for Automation:" + handle.toString());
		}
		context.appendActivity(0, primaryPage.getClassName(), ((VirtualRuleKey)handle).getRuleName(), primaryPage, params, true);
		context.runActivitiesAlt();
	}

	/**
	 * Detaches the page from the source thread and stores it on the destination under its own
	 * name. Clipboard declarative processing is off on both threads meanwhile and is restored in
	 * the finally block, even if a step throws.
	 */
	private void movePageBetweenThreads(IPRThread sourceThread, IPRThread destThread, ClipboardPage page) {
		if (page != null) {
			try {
				disableDeclarativeProcessing(sourceThread, destThread);
				sourceThread.removePage(page);
				ClipboardPageAPI pageAPI = ((ClipboardPageAPI)page);
				// Clearing the parent detaches the page from its old position before it is put on
				// the destination thread.
				pageAPI.setParent(null);
				destThread.putPage(pageAPI.getName(), pageAPI);
				if (oLog.isDebugEnabled()) {
	        		oLog.debug("Moved Page " + pageAPI.getName() + " from " + sourceThread.getName() + " to " + destThread.getName());
				}
			} finally {
				restoreDeclarativeProcessing(sourceThread, destThread);
			}
		} else if (oLog.isDebugEnabled())

				oLog.debug("NULL Page Passed");
	}

	/**
	 * Counterpart to disableDeclarativeProcessing; the two are always called as a pair on the same
	 * two threads.
	 */
	private void restoreDeclarativeProcessing(IPRThread sourceThread, IPRThread destThread) {
		sourceThread.restoreClipboardDeclarativeProcessing();
		destThread.restoreClipboardDeclarativeProcessing();
	}

	private void disableDeclarativeProcessing(IPRThread sourceThread, IPRThread destThread) {
		sourceThread.disableClipboardDeclarativeProcessing();
		destThread.disableClipboardDeclarativeProcessing();
	}

	/**
	 * Moves each named page that exists on the source thread. Null or empty names, and pages not
	 * found, are skipped with a debug message, so a missing page never fails the move.
	 */
	private void movePagesBetweenThreads(IPRThread sourceThread, IPRThread destThread, List<String> pages) {
		if (pages != null && !pages.isEmpty()) {
			for (String pageName : pages) {
				ClipboardPage page = null;
				if (pageName != null && !pageName.isEmpty()) {

					// For declarative names the data page is only looked up, not loaded, so
					// checking for it does not trigger a load.
					if (sourceThread.isDeclarativePageName(pageName)) {
						// - Find the data page without loading it
	    				page = sourceThread.findDataPageWithoutLoading(pageName);
					} else {
						page = sourceThread.getPageInThread(pageName);
					}

	    			if (page == null) {
	    				if (oLog.isDebugEnabled()) {
	    					oLog.debug("Page " + pageName + " not found in thread: " + sourceThread.getName());
	    				}
	    			} else {
	        			// A declarative page is moved through its data page metadata; the found
	        			// page object serves only to confirm that it exists.
	        			if (sourceThread.isDeclarativePageName(pageName)) {
	        				// For a Declarative page, remove it from the "source" thread
	        				// and add it to the "dest" thread
	        				moveDataPageBetweenThreads(sourceThread, destThread, pageName);
	        			} else {
		    				movePageBetweenThreads(sourceThread, destThread, page);
	        			}
	    			}
				} else if (oLog.isDebugEnabled())
    				oLog.debug("NULL or Empty Page Name");
			}
		} else if (oLog.isDebugEnabled())
    		oLog.debug("NULL or Empty Page List");
	}

	/**
	 * Removes the data page from the source thread by its name, parameter page and definition from
	 * the metadata, then hands the same metadata to the destination thread.
	 */
	private void moveDataPageBetweenThreads(IPRThread sourceThread, IPRThread destThread, String aDPIName) {
		DataPageMetaData dpMetaData = sourceThread.getDPMetaData(aDPIName);
		sourceThread.removeDeclarativePage(dpMetaData.getDPIName(), dpMetaData.getParamPage(), dpMetaData.getDpDef());
		destThread.moveDataPageToThread(dpMetaData);
	}

	/**
	 * Grab the model in the order it must be run
	 * @return the models in execution order
	 */
	@SuppressWarnings("unchecked")
	private Set<? extends GeneratedJava> resolveModels(IExecutable context, StringMap aKeys) {
		// REDUX page creation is turned off during resolution, and in the finally block it is
		// switched back on only if it was on before.
		IPRRequestor requestor = (IPRRequestor) context.getRequestor();

		// Save and disable REDUX page creation while resolving
		boolean isReduxEnabled = requestor.shouldCreateReduxPage();

		requestor.setCreateReduxPageFlag(false);
		Set<? extends GeneratedJava> executionOrderedModels;

		try {
			// The returned set's iteration order is the order in which invokeModel runs the
			// models.
			executionOrderedModels = vTableClientHelper.resolveModel(context, aKeys);

		} catch (RuleNotFoundException e) {
			// Example: pyClassName "Work-Order" and pyModelName "Default" give "Failed to find
			// instance Work-Order.Default".
			String msg = StringUtils.concat(0, "Failed to find instance ",
					aKeys.getString("pyClassName"), ".",
					aKeys.getString("pyModelName"));

			throw new UnresolvedAssemblyError(msg, e);
		} catch (FirstUseAssemblerException aErr)
		{
			// Assembly failures are logged and rethrown as PRRuntimeError, unlike a missing rule,
			// which becomes an UnresolvedAssemblyError that invokeModel rethrows as is.
			oLog.error("FirstUseAssemblerException", aErr);
			throw new PRRuntimeError(aErr);
		} finally {
			// Restore REDUX
			if (isReduxEnabled) {
				requestor.setCreateReduxPageFlag(true);
			}
		}
		return executionOrderedModels;
	}
}
