package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * {@code RuleDispatcher} interface for the rule execution component in the Pega Platform
 */
public interface RuleDispatcher {
  public static final String COPYRIGHT = "Copyright (c) 2018 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Prefix of the names of automation threads.
   */
  public static final String AUTOMATION_THREAD_NAME_PREFIX = "AutomationThread";

  /**
   * Specify the behavior of the primary and other stack configuration
   * <p>Used in method calls when either step-page or primary-page is null.
   * <p>
   *
   * <table>
   *   <thead>
   *       <tr><td>StackBehavior</td><td>Purpose</td></tr>
   *   </thead>
   *   <tbody>
   *       <tr><td>NONE</td><td>clear the primary element of the stack</td></tr>
   *       <tr><td>STEP_AND_PRIMARY</td><td>replace primary and step with param values</td></tr>
   *       <tr><td>PUSH_PRIMARY_IF_NOT_NULL</td><td>replace step with param value and only replace primary if param is not null</td></tr>
   *   </tbody>
   * </table>
   */
  @Deprecated
  public enum StackBehavior {
    /**
     * Deprecated, but still part of every invoke signature, so the order and names of constants
     * stay as they are.
     */
    NONE, STEP_AND_PRIMARY, PUSH_PRIMARY_IF_NOT_NULL;
  }

  /**
   * Executes a rule inside a sand-box in automation thread
   * <p>The setup for rule execution is the same as invoke, but it allows rule to be executed in a sand-box specified by
   * context names array.
   *
   * @param handle a handle to identify the rule to be run
   * @param primary primary page. Also referred to as caller page, input page, or in legacy rules as step page
   * @param inputPage input page. Input variables are in this page
   * @param outputType the primary return type of the rule
   * @param names list of names to specify the rule execution sandbox
   */
  void executeRuleInSandbox(RuleHandle handle, ClipboardPage primary, ParameterPage inputPage, Aspect outputType,
      List<String> names);


  /**
   * Runs a specific rule.
   *
   * <p>Assignments and nested functions are executed into local scratch pages (not "primary" or "step" page)
   *
   * <p><b>IMPORTANT:</b> the Aspect used to invoke a rule needs to be consistent with the one used when
   * assembling it.
   * <pre>
   * e.g.:
   *      - if a Validate rule is used for assembling it needs to be invoked with {@link Aspect#Validate} as well,
   *      - if a Collection rule is used for assembling it needs to be invoked with {@link Aspect#Collection} as well,
   *      - similar for When/Input/Stream or any rule type...
   * </pre>
   *
   * @param runTime the runtime
   * @param handle a handle to identify the rule to be run
   * @param primary primary page. Also referred to as caller page, input page, or in legacy rules as step page
   * @param in input page. Input variables are in this page
   * @param outputType primary return type of the rule
   * @param defaultStackBehavior see {@link StackBehavior}. Used by runtime to maintain stack.
   * @return the output from the rule
   */
  public <T> T invoke(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior);


  /**
   * Evaluates an expression rule.
   * @param runTime the runtime
   * @param handle a handle to identify the rule to be run
   * @param primary primary page
   * @param in input page
   * @param outputType the aspect of the rule
   * @param defaultStackBehavior see {@link StackBehavior}
   * @param expression the expression
   * @param outputValuePage the output target
   */
  public void invokeExpression(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior, String expression, Object outputValuePage);

  /**
   * Executes a model rule.
   *
   * @param runTime the runtime
   * @param handle handle to the rule
   * @param vals input values to the model
   * @param page step / primary page
   * @param in param page
   * @param outputType the aspect of the rule
   * @param defaultStackBehavior see {@link StackBehavior}
   */
  public void invokeModel(Runtime runTime, RuleHandle handle, StringMap vals, ClipboardPage page, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior);



  /**
   * The generic invoke infers T as Boolean here; a rule returning another type fails with
   * ClassCastException, and a null result fails on unboxing.
   */
  public default boolean invokeBoolean(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior) {
    return invoke(runTime, handle, primary, in, outputType, defaultStackBehavior);
  }

  /**
   * Forwards the circumstance flag unchanged; true skips circumstance evaluation for this call.
   */
  public default String invokeString(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior, boolean ignoreCircumstancing) {
    return invoke(runTime, handle, primary, in, outputType, defaultStackBehavior, ignoreCircumstancing);
  }

  /**
   * Runs a specific activity.
   *
   * <p>Assignments and nested functions are executed into local scratch pages (not "primary" or "step" page)
   *
   * @param runTime the runtime
   * @param handle a handle to identify the rule to be run
   * @param primary primary page. Also referred to as caller page, input page, or in legacy rules as step page
   * @param in input page. Input variables are in this page
   */
  @Deprecated
  public void invokeActivity(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in);

  /**
   * Runs a specific rule, optionally without circumstance evaluation.
   * <p>
   * If not sure about this, use {@link #invoke(Runtime, RuleHandle, ClipboardPage, ParameterPage, Aspect, StackBehavior)} version or
   * {@link #invoke(Runtime, RuleHandle, ClipboardPage, ParameterPage, Aspect, StackBehavior, boolean)} with false instead.
   */
  public <T> T invoke(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior, boolean ignoreCircumstance);

  /**
   * Runs a specific rule against the given class.
   * @deprecated use {@link #invoke(Runtime, RuleHandle, ClipboardPage, ParameterPage, Aspect, StackBehavior)} instead
   */
  @Deprecated
  public <T> T invoke(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior, String className);

  /**
   * Runs a specific rule against the given class, optionally without circumstance evaluation.
   * <p>
   * If not sure about this, use {@link #invoke(Runtime, RuleHandle, ClipboardPage, ParameterPage, Aspect, StackBehavior)} version or
   * {@link #invoke(Runtime, RuleHandle, ClipboardPage, ParameterPage, Aspect, StackBehavior, String)} instead.
   */
  @Deprecated
  public <T> T invoke(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior, String className, boolean ignoreCircumstance);

  /**
   * Runs a boolean rule against the class of the primary page, or against {@code className}
   * when the primary page has no class.
   */
  public default boolean invokeBoolean(Runtime runTime, RuleHandle handle, ClipboardPage primary, ParameterPage in, Aspect outputType, StackBehavior defaultStackBehavior, String className) {
    // The primary page must not be null, or this throws NullPointerException before dispatch.
    String forcedAppliesTo = primary.getClassName();
    // A null or empty class on the primary page falls back to className; a non-empty page class
    // always takes precedence.
    if (forcedAppliesTo == null || forcedAppliesTo.isEmpty()) {
      forcedAppliesTo = className;
    }
    // Goes through the deprecated class-name overload; a null result fails on unboxing.
    return invoke(runTime, handle, primary, in, outputType, defaultStackBehavior, forcedAppliesTo);
  }

}
