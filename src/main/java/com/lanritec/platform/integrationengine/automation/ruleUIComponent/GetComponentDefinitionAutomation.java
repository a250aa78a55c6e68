/*
 * Fetches the definition of the UI component named by the componentName parameter and stores it in
 * the componentDefinition parameter. An empty name and a PRException are both recorded through
 * AutomationUtils.addAutomationError instead of being thrown. The same parameter page is returned
 * in every case.
 */
package com.lanritec.platform.integrationengine.automation.ruleUIComponent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;

public class GetComponentDefinitionAutomation implements Automation
{

	  private static final String VERSION = ModuleVersion.register("$Id:$");

	  @Override
	  public ParameterPage execute(PublicAPI tools, ParameterPage parameterPage)
	  {
	    // Only an exact empty string counts as missing. A null name fails this check and goes on
	    // to the lookup.
	    if ("".equals(parameterPage.getString("componentName")))
	    {
	      AutomationUtils.addAutomationError("pyInvalidInputs", "No component definition specified!", tools);
	    }
	    else
	    {
	      try
	      {
	        // The cast needs tools to be a PegaAPI. A ClassCastException is not caught here, since
	        // only PRException is handled.
	        PegaAPI pegaTools = (PegaAPI)tools;

	        // The name is read again through pegaTools.getParamValue, not from the parameterPage
	        // argument checked above.
	        String componentDefinition = pegaTools.getUIEngine().getConstellationRuleComponentUtil().getComponentDefinition(pegaTools, pegaTools.getParamValue("componentName"));

	        parameterPage.putString("componentDefinition", componentDefinition);
	      }
	      catch (PRException e)
	      {
	        AutomationUtils.addAutomationError("pyExecutionError", e.getMessage(), tools);
	      }

	    }

	    return parameterPage;
	  }

}
