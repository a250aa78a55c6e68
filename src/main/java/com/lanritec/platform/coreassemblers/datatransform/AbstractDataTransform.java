/*
 * Base class for data transform rules that wraps a subclass's evaluate in the engine's model
 * prolog and epilog and reports every action it runs to the tracer. When evaluate throws a
 * RuntimeException, main logs it, hands it to the epilog and rethrows it. Subclasses bracket each
 * action with actionProlog and actionEpilog and pass the same RuntimeTraceContext to both. That
 * context holds the traced flag, the stack of open actions and the error that each epilog reports.
 * traceActionEnd closes whatever is still open, and evaluateExpression runs a condition function
 * inside its own "When" stack frame.
 */
package com.lanritec.platform.coreassemblers.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.runtime.Rule;
import com.lanritec.platform.executionengine.runtime.Runtime;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class AbstractDataTransform implements Rule<Object> {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	protected final static LogHelper oLog = new LogHelper(AbstractDataTransform.class);
	/**
	 * Identifies this rule in every model and action prolog and epilog call.
	 */
	protected final RuleTraceInfo tracerInfo;
	private static final String EVENT_MODEL_BEGIN = "Data Transform Begin";
	private static final String EVENT_MODEL_END = "Data Transform End";
	private static final String EVENT_ACTION_BEGIN = "Action Begin";
	private static final String EVENT_ACTION_END = "Action End";
	/**
	 * Only exposed through its getter; nothing in this class reads it.
	 */
	protected final boolean isCallSuperClassModelEnabled;

	protected AbstractDataTransform(RuleTraceInfo tracerInfo, boolean isCallSuperClassModelEnabled) {
		this.tracerInfo = tracerInfo;
		this.isCallSuperClassModelEnabled = isCallSuperClassModelEnabled;
	}

	@Override
	public Object main(Runtime runtime, ClipboardPage step, ParameterPage params) {
		return evaluateInternal(runtime, step, params);
	}

	private Object evaluateInternal(Runtime runtime, ClipboardPage page, ParameterPage params) {
		// Stays null on normal completion, so the epilog in finally learns of a failure only
		// through this variable.
		Throwable t = null;
		try {
			// The prolog is inside the try, so the epilog runs even if the prolog itself throws.
			runtime.getPega().modelProlog(this.tracerInfo);
			evaluate(runtime, page, params);
		} catch (RuntimeException ex) {
			t = ex;
			oLog.error("Exception caught while evaluating data transform", ex);
			throw ex;
		} finally {
			runtime.getPega().modelEpilog(this.tracerInfo, t);
		}
		// Whatever evaluate returns is discarded, so a successful run always yields null.
		return null;
	}


	protected abstract Object evaluate(Runtime runtime, ClipboardPage step, ParameterPage params);

	protected void actionProlog(Runtime runtime, String aActionNumber, String aActionName, Object aActionSource,
			Object aActionTarget, RuntimeTraceContext runtimeTraceContext) {
		PegaAPI pega = runtime.getPega();
		if (pega != null) {
			// Actions are stacked only when tracing is on, and this stack is the only source of
			// what actionEpilog and traceActionEnd close.
			if (runtimeTraceContext.isDataTransformTraced()) {
				Deque<TraceContext> traceContextStack = runtimeTraceContext.getTraceContextStack();
				traceContextStack.push(new TraceContext(aActionNumber, aActionName, aActionSource, aActionTarget));
			}
			// The prolog is reported whether or not the flag is set; only the stacking depends on
			// it.
			pega.modelActionProlog(this.tracerInfo, aActionNumber, aActionName, aActionSource, aActionTarget, null);
		}
	}

	// Closes the traced actions whose number starts with the given action number.
	protected void actionEpilog(Runtime aRuntime, String aActionNumber, String aActionName, Object aActionSource,
			Object aActionTarget, RuntimeTraceContext runtimeTraceContext) {

		PegaAPI pega = aRuntime.getPega();
		if (pega != null && runtimeTraceContext.isDataTransformTraced()) {
			Deque<TraceContext> traceContextStack = runtimeTraceContext.getTraceContextStack();
			// Pops from the top while numbers share the given prefix, so closing an action also
			// closes the actions nested in it. With a stack of "2.1.3", "2.1", "1" and a number of
			// "2", the first two are closed and the loop stops at "1".
			while (!traceContextStack.isEmpty()) {
				TraceContext context = traceContextStack.peek();
				if (!context.getActionNumber().startsWith(aActionNumber)) {
					break;
				}
				// Pops only after peek has confirmed a match, so a non-matching entry stays open.
				context = traceContextStack.pop();
				pega.modelActionEpilog(tracerInfo, context.getActionNumber(), context.getActionName(),
						context.getSource(), context.getTarget(), null, runtimeTraceContext.getError());
			}
		}
	}

	/**
	 * Closes every open action regardless of its number, each reported with the context's current
	 * error, and leaves the stack empty.
	 */
	protected void traceActionEnd(Runtime aRuntime, RuntimeTraceContext runtimeTraceContext) {		
		Deque<TraceContext> traceContextStack = runtimeTraceContext.getTraceContextStack();
		if (traceContextStack != null) {
			while (!traceContextStack.isEmpty()) {
				TraceContext context = traceContextStack.pop();
				aRuntime.getPega().modelActionEpilog(this.tracerInfo, context.getActionNumber(), context.getActionName(),
						context.getSource(), context.getTarget(), null, runtimeTraceContext.getError());
			}
		}
	}


	public RuleTraceInfo getRuleTraceInfo() {
		return this.tracerInfo;
	}

	public boolean isCallSuperClassModelEnabled() {
		return this.isCallSuperClassModelEnabled;
	}

	/**
	 * One traced action, from its prolog until its epilog: the number, name, source and target
	 * that both report.
	 */
	public static class TraceContext {
		private final String actionNumber;
		private final String actionName;
		private final Object source;
		private final Object target;

		public TraceContext(String actionNumber, String actionName, Object source, Object target) {
			this.actionNumber = actionNumber;
			this.actionName = actionName;
			this.source = source;
			this.target = target;
		}

		public String getActionNumber() {
			return actionNumber;
		}

		public String getActionName() {
			return actionName;
		}

		public Object getSource() {
			return source;
		}

		public Object getTarget() {
			return target;
		}
	}

	/**
	 * Per-run trace state: the traced flag is fixed at construction, and an error set here is
	 * reported to every action epilog that follows.
	 */
	public static class RuntimeTraceContext{
		private Throwable error  = null;
		private boolean isDataTransformTraced;
		private java.util.Deque<TraceContext> traceContextStack = new ArrayDeque<>();

		public RuntimeTraceContext(Runtime runtime, RuleTraceInfo tracerInfo) {
			// Counts as traced if any one of the four begin or end events is enabled for this
			// rule.
			this.isDataTransformTraced = runtime.getPega().isTraceEnabled(EVENT_MODEL_BEGIN, tracerInfo)
					|| runtime.getPega().isTraceEnabled(EVENT_MODEL_END, tracerInfo)
					|| runtime.getPega().isTraceEnabled(EVENT_ACTION_BEGIN, tracerInfo)
					|| runtime.getPega().isTraceEnabled(EVENT_ACTION_END, tracerInfo);
		}
		
		public boolean isDataTransformTraced() {
			return this.isDataTransformTraced;
		}
		
		public java.util.Deque<TraceContext> getTraceContextStack() {
			return this.traceContextStack;
		}
				
		public Throwable getError() {
			return error;
		}

		public void setError(Throwable error) {
			this.error = error;
		}
	}


	protected boolean evaluateExpression(Runtime runtime, RuleTraceInfo aRuleInUse, ClipboardPage myStepPage,
			EvaluateFunction function, String condition) {
		// The frame is always handed to the indeterminate-conditional check in finally, whether
		// the condition succeeds or throws.
		PRStackFrame stackpush = runtime.getPega().pushStackFrame("When", null, false, true);
		boolean res;
		try {
			try {
				// The tracer sees the expression only when there is condition text to report.
				if (!StringUtils.isBlank(condition)) {
					runtime.getPega().activityStepWhenExpressionProlog(aRuleInUse, condition);
				}
				// A null or non-Boolean result fails the cast or unboxing and is wrapped below
				// like any other runtime failure.
				res = (Boolean) function.apply(myStepPage);
				if (!StringUtils.isBlank(condition)) {
					runtime.getPega().activityStepWhenExpressionEpilog(aRuleInUse, condition, res);
				}
			} catch (RuntimeException e) {
				// The condition text and the cause's message are joined with no separator, so
				// "x>1" and "boom" give "x>1boom".
				throw new IndeterminateConditionalException(condition + e.getMessage(), e);
			}
			return res;
		} finally {
			FUAUtil.activityPreTranIndeterminateConditionalCheck(runtime.getPega(), true, stackpush);

		}
	}
}
