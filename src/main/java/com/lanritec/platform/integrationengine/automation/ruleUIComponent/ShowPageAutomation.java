/*
 * Builds view data for a page and loads it onto a response page. It creates a pyPortal page of the
 * class given by pageClass and applies the pyDefault model with the current parameters. It then
 * asks the UI runtime for the view data of pageID against that page. The returned JSON is adopted
 * into the page named by ShowPageResponse, creating one if needed. Any exception is recorded as a
 * pyExecutionError automation error.
 */
package com.lanritec.platform.integrationengine.automation.ruleUIComponent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.constellationui.IUIRuntime;
import com.lanritec.platform.integrationengine.automation.Automation;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowPageAutomation implements Automation
{

	  private static final String VERSION = ModuleVersion.register("$Id:$");
	  private static final Logger oLog = LoggerFactory.getLogger(ShowPageAutomation.class);

	  @Override
	  public ParameterPage execute(PublicAPI tools, ParameterPage parameterPage)
	  {
	    try
	    {
	      ClipboardPage portalPage = tools.createPage(parameterPage.getString("pageClass"), "pyPortal");
	      // The model has to be applied before getViewData, which receives a reference to this
	      // portal page.
	      tools.applyModel(portalPage, parameterPage, "pyDefault");

	      PegaAPI pegaTools = (PegaAPI)tools;

	      IUIRuntime viewRuntime = pegaTools.getUIEngine().getConstellationUINewRuntime();

	      String viewResponse = viewRuntime.getViewData(parameterPage.getString("pageID"), portalPage.getReference(), true);

	      // An existing response page is reused. If none exists, one named ShowPageResponse is
	      // created, but that name is not written back to the parameter page.
	      ClipboardPage showPage = tools.findPage(parameterPage.getString("ShowPageResponse"));

	      if (showPage == null)
	      {
	        showPage = tools.createPage(parameterPage.getString("pageClass"), "ShowPageResponse");
	      }
	      // The JSON string from getViewData populates the response page.
	      showPage.adoptJSONObject(viewResponse);
	      showPage.getJSON(false);
	    }
	    catch (Exception e)
	    {
	      // The catch covers every Exception, including a failed PegaAPI cast and a null
	      // pageClass, so all failures end up as a recorded error.
	      AutomationUtils.addAutomationError("pyExecutionError", "Show Page automation error: " + e.getMessage(), tools);
	    }

	    return parameterPage;
	  }


}
