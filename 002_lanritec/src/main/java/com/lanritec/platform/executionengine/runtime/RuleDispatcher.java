package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;

/**
 * API used to invoke other rules or expressions through RuleHandle objects.
 */
public interface RuleDispatcher {
    String VERSION = ModuleVersion.register("$Id: RuleDispatcher.java 0 2019-10-10 14:59:57Z - $");
    String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";
    /**
     * Prefix for names of threads that run automations.
     */
    String AUTOMATION_THREAD_NAME_PREFIX = "AutomationThread";

    /**
     * Dynamic invocation
     *
     * @param rule        Rule handle
     * @param step        Step Page
     * @param params      Parameter Page
     * @param asp         Aspect
     * @param sandboxDirs sandbox directories
     */
    void executeRuleInSandbox(RuleHandle rule, ClipboardPage step, ParameterPage params,
                              Aspect asp, List<String> sandboxDirs);

    /**
     * Invoke a rule by its handle. Using this method should be a last resort instead if needed,
     * a mature way should add specific method on RuleDispatcher interface to avoid StackBehavior class.
     *
     * @param r             Runtime interface
     * @param rule          Rule handle
     * @param step          Step Page
     * @param params        Parameter Page
     * @param asp           Aspect
     * @param stackBehavior behavior for saving/restoring primary and step page on thread's page list
     * @return T the result of calling rule
     */
    <T> T invoke(Runtime r, RuleHandle rule, ClipboardPage step, ParameterPage params, Aspect asp, StackBehavior stackBehavior);

    /**
     * Invoke a rule Expression
     *
     * @param r             Runtime interface
     * @param rule          Rule handle
     * @param step          Step Page
     * @param params        Parameter Page
     * @param asp           Aspect
     * @param stackBehavior behavior for saving/restoring primary and step page on thread's page list
     * @param expression    Expression value
     * @param value         Expected Expression Value
     */
    void invokeExpression(Runtime r, RuleHandle rule, ClipboardPage step, ParameterPage params, Aspect asp,
                          StackBehavior stackBehavior, String expression, Object value);

    /**
     * Invoke a rule by its handle.
     *
     * @param r                    Runtime interface
     * @param rule                 Rule handle
     * @param step                 Step Page
     * @param params               Parameter Page
     * @param asp                  Aspect
     * @param stackBehavior        behavior for saving/restoring primary and step page on thread's page list
     * @param ignoreCircumstancing whether to ignore circumstancing
     * @return T the result of calling rule
     */
    <T> T invoke(Runtime r, RuleHandle rule, ClipboardPage step, ParameterPage params, Aspect asp, StackBehavior stackBehavior,
                 boolean ignoreCircumstancing);

    /**
     * Invoke a rule by its handle. Using this method should be a last resort instead if needed,
     * a mature way should add specific method on RuleDispatcher interface to avoid StackBehavior class.
     *
     * @param r             Runtime interface
     * @param rule          Rule handle
     * @param step          Step Page
     * @param params        Parameter Page
     * @param asp           Aspect
     * @param stackBehavior behavior for saving/restoring primary and step page on thread's page list
     * @param propName      ReferenceProperty name for a dynamic invocation
     * @return T the result of calling rule
     */
    @Deprecated
    <T> T invoke(Runtime r, RuleHandle rule, ClipboardPage step, ParameterPage params, Aspect asp, StackBehavior stackBehavior, String propName);

     /**
     * Invoke a rule by its handle.
     *
     * @param r                    Runtime interface
     * @param rule                 Rule handle
     * @param step                 Step Page
     * @param params               Parameter Page
     * @param asp                  Aspect
     * @param stackBehavior        behavior for saving/restoring primary and step page on thread's page list
     * @param propName             ReferenceProperty name for a dynamic invocation
     * @param ignoreCircumstancing whether to ignore circumstancing
     * @return T the result of calling rule
     */
    @Deprecated
    <T> T invoke(Runtime r, RuleHandle rule, ClipboardPage step, ParameterPage params, Aspect asp, StackBehavior stackBehavior,
                 String propName, boolean ignoreCircumstancing);

    /**
     * Invoke a rule by its handle.
     *
     * @param r             Runtime interface
     * @param rule          Rule handle
     * @param step          Step Page
     * @param params        Parameter Page
     * @param asp           Aspect
     * @param stackBehavior behavior for saving/restoring primary and step page on thread's page list
     * @return the result of calling rule as a boolean
     */
    default boolean invokeBoolean(Runtime r, RuleHandle rule, ClipboardPage step, ParameterPage params, Aspect asp, StackBehavior stackBehavior) {
        // Casts the unboxed result; a rule returning null throws NullPointerException, and any
        // non-Boolean result throws ClassCastException.
        return ((Boolean) invoke(r, rule, step, params, asp, stackBehavior));
    }

    /**
     * Invoke a rule by its handle.
     *
     * @param r             Runtime interface
     * @param rule          Rule handle
     * @param step          Step Page
     * @param params        Parameter Page
     * @param asp           Aspect
     * @param stackBehavior behavior for saving/restoring primary and step page on thread's page list
     * @return the result of calling rule as a String
     */
    default String invokeString(Runtime r, RuleHandle rule, ClipboardPage step, ParameterPage params, Aspect asp, StackBehavior stackBehavior) {
        // Plain cast: null passes through, a non-String result throws ClassCastException.
        return ((String) invoke(r, rule, step, params, asp, stackBehavior));
    }

    /**
     * Invoke a rule by its handle.
     *
     * @param r                    Runtime interface
     * @param rule                 Rule handle
     * @param step                 Step Page
     * @param params               Parameter Page
     * @param asp                  Aspect
     * @param stackBehavior        behavior for saving/restoring primary and step page on thread's page list
     * @param ignoreCircumstancing whether to ignore circumstancing
     * @return the result of calling rule as a String
     */
    default String invokeString(Runtime r, RuleHandle rule, ClipboardPage step, ParameterPage params, Aspect asp, StackBehavior stackBehavior, boolean ignoreCircumstancing) {
        // Same cast as the overload without ignoreCircumstancing, with that flag passed on to
        // invoke.
        return ((String) invoke(r, rule, step, params, asp, stackBehavior, ignoreCircumstancing));
    }

    /**
     * Invoke a rule by its handle.  This method is not expected to return a value.
     *
     * @param r       Runtime interface
     * @param rhandle Rule handle
     * @param step    Step Page
     * @param params  Parameter Page
     */
    @Deprecated
    void invokeActivity(Runtime r, RuleHandle rhandle, ClipboardPage step, ParameterPage params);

    /**
     * NONE saves nothing; STEP_AND_PRIMARY saves and restores both pages on the thread's page
     * list; PUSH_PRIMARY_IF_NOT_NULL pushes the primary page only when it is non-null.
     */
    @Deprecated
    enum StackBehavior { NONE, STEP_AND_PRIMARY, PUSH_PRIMARY_IF_NOT_NULL}
}
