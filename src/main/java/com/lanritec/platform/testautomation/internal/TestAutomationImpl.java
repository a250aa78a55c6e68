/*
 * Gives the empty TestAutomation interface a concrete class with no state and no behaviour, which
 * the modules bridge can hand out.
 */
package com.lanritec.platform.testautomation.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.testautomation.TestAutomation;

/**
 * The test automation service handed out by the modules bridge. TestAutomation declares no
 * operations yet: the scenario runner builds its web drivers through
 * {@link ScenarioRunnerWebDriverFactory} directly.
 */
public class TestAutomationImpl implements TestAutomation {

  private static final String VERSION = ModuleVersion.register("$Id:$");
}
