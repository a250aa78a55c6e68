package com.lanritec.belvarex.session.internal.testautomation;

import com.lanritec.belvarex.priv.testautomation.IScenarioTestRunner;

/**
 * The runner of scenario tests that PegaAPI hands out; IScenarioTestRunner declares no
 * operations of its own.
 */
public class ScenarioTestRunner implements IScenarioTestRunner
{
}
