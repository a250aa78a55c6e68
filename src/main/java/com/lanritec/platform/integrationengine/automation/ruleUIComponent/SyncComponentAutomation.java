/*
 * Synchronises a UI component from the Config parameter through the UI engine's rule component
 * utility. When a SyncComponentException occurs, its root exception decides the error category. An
 * IllegalArgumentException root is recorded as pyInvalidInputs and any other root as
 * pyExecutionError, each with the root's own message. The parameter page is returned unchanged.
 */
package com.lanritec.platform.integrationengine.automation.ruleUIComponent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.constellationui.dev.SyncComponentException;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;

public class SyncComponentAutomation implements Automation
{

	  private static final String VERSION = ModuleVersion.register("$Id:$");

	  @Override
	  public ParameterPage execute(PublicAPI tools, ParameterPage parameterPage)
	  {
	    try
	    {
	      // The cast needs tools to be a PegaAPI, and other exception types are not caught.
	      PegaAPI pegaTools = (PegaAPI)tools;
	      pegaTools.getUIEngine().getConstellationRuleComponentUtil().syncComponent(pegaTools, pegaTools.getParamValue("Config"));
	    }
	    catch (SyncComponentException e)
	    {
	      Exception rootException = e.getRootException();
	      // The check is on the root cause, not on the wrapper, so invalid input reported deep
	      // inside the sync still counts as an input error.
	      if ((rootException instanceof IllegalArgumentException))
	      {
	        AutomationUtils.addAutomationError("pyInvalidInputs", rootException.getMessage(), tools);
	      }
	      else
	      {
	        AutomationUtils.addAutomationError("pyExecutionError", rootException.getMessage(), tools);
	      }
	    }

	    return parameterPage;
	  }


}
