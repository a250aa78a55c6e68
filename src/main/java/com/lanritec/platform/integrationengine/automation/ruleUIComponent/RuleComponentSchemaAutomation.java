/*
 * Creates a rule component schema from the Schema parameter through the UI engine's rule component
 * utility. A DatabaseException is recorded as a pyExecutionError automation error instead of being
 * thrown. Other exceptions propagate, and the parameter page comes back unchanged on success.
 */
package com.lanritec.platform.integrationengine.automation.ruleUIComponent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;

public class RuleComponentSchemaAutomation implements Automation
{

	  private static final String VERSION = ModuleVersion.register("$Id:$");

	  @Override
	  public ParameterPage execute(PublicAPI tools, ParameterPage parameterPage)
	  {
	    try
	    {
	      // The cast needs tools to be a PegaAPI.
	      PegaAPI pegaTools = (PegaAPI)tools;

	      pegaTools.getUIEngine().getConstellationRuleComponentUtil().createComponentSchema(pegaTools, pegaTools.getParamValue("Schema"));
	    }
	    catch (DatabaseException e)
	    {
	      // The message is prefixed for context; a failure message "timeout" is recorded as "Rule
	      // Component Schema error: timeout".
	      AutomationUtils.addAutomationError("pyExecutionError", "Rule Component Schema error: " + e.getMessage(), tools);
	    }

	    return parameterPage;
	  }


}
