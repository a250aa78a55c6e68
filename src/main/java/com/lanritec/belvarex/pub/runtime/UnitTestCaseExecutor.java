/*
 * Declares the three hooks a test case drives around one run of the rule under test; because all
 * three receive the same keys map, an entry put there in one phase is seen by the later ones.
 */
package com.lanritec.belvarex.pub.runtime;

import java.util.HashMap;

/**
 * Runs the rule under test for a unit test case. One implementation per rule type, named
 * after the rule type's class with "TCExecutor" appended (for example RuleObjActivityTCExecutor
 * for Rule-Obj-Activity), is created by AbstractUnitTestCase.UnitTestCaseExecutorFactory with
 * the test case's PublicAPI. The generated test case calls preExecute, execute and postExecute
 * in that order with the same keys and parameter page; an executor reports a failure by putting
 * "failureMessage" into the keys.
 */
public interface UnitTestCaseExecutor
{
    public void preExecute(HashMap<String, Object> keys, ParameterPage param);

    public void execute(HashMap<String, Object> keys, ParameterPage param);

    public void postExecute(HashMap<String, Object> keys, ParameterPage param);
}
