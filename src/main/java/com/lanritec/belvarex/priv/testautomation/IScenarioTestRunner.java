package com.lanritec.belvarex.priv.testautomation;

/**
 * Runs scenario tests, as PegaAPI.getScenarioTestRunner hands it out. No caller uses any
 * operation of it yet.
 */
public interface IScenarioTestRunner
{
}
