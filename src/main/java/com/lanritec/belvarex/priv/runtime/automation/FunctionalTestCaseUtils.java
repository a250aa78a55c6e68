/*
 * Fetches the JSON form of a functional test case. It runs an action keyed on the functional test
 * rule class, the test class name and the test case name, then reads the JSON from the parameter
 * page passed to that action.
 */
package com.lanritec.belvarex.priv.runtime.automation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Utility class to handle Functional Test Case
 *
 */
public class FunctionalTestCaseUtils {

  public static final String VERSION = ModuleVersion.register("$Id: FunctionalTestCaseUtils.java 0 2019-10-10 14:59:49Z - $");

  public static final String PX_OBJ_CLASS = "pxObjClass";
  public static final String PY_CLASSNAME = "pyClassName";
  public static final String FUNCTIONAL_TEST_RULE_TYPE = "Rule-Test-Functional-Case";
  public static final String PY_PURPOSE = "pyPurpose";
  public static final String PX_TESTCASE_JSON = "pxTestCaseJson";
  
  private FunctionalTestCaseUtils() {
    // utility class
  }

  /* Return JSON repr of the Functional Case Tests instance */
  public static String getTestCaseObjectAsJson(String testCaseName, String testClassName) {
    // Uses the public API of the context bound to the current thread.
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    StringMap ruleKeys = new HashStringMap();
    ruleKeys.put(PX_OBJ_CLASS, FUNCTIONAL_TEST_RULE_TYPE);
    ruleKeys.put(PY_CLASSNAME, testClassName);
    // The test case name is matched through the purpose key.
    ruleKeys.put(PY_PURPOSE, testCaseName);

    ParameterPage paramPage = new ParameterPage();
    tools.doAction(ruleKeys, null, paramPage);
    // The action is expected to leave the JSON on the parameter page under pxTestCaseJson.
    return paramPage.getString(PX_TESTCASE_JSON);
  }
}
