/*
 * Renders a portal harness as an HTML entry point and appends it to the offline package under
 * category APP-RESOURCE-ENTRY-POINT. packageComponent swaps in a fresh parameter page with harness
 * rendering flags and renders the Rule-HTML-Harness against the pyPortalHarness or
 * pyDisplayHarness page. A finally block restores the original parameter page and removes any
 * pyDisplayTemp page. populateOfflineItems builds the single add item, and rendering failures are
 * logged, not thrown.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;

public class PortalHarnessPackager extends BaseComponentPackager
{
	private static final String VERSION = ModuleVersion.register("$Id: Taylor Example $");
	private static final LogHelper oLog = new LogHelper(PortalHarnessPackager.class);
	
	private static final String TRANSMISSION_FORMAT_TEXT = "text";
	private static final String DATA_STORAGE_FORMAT_BINARY_FILE = "binaryFile";
	private static final String CATEGORY = "APP-RESOURCE-ENTRY-POINT";
	
	private String key;
	private String harnessName;
	private String harnessClass;
	
	PortalHarnessPackager(String key, String harnessName, String harnessClass)
	{
		this.key = key;
		this.harnessName = harnessName;
		this.harnessClass = harnessClass;
	}
	
	/**
	 * Get the contents of the portal harness stream and add it to the offline package as an html entry point
	 */
	@Override
	public void packageComponent()
	{
		// Saved before the swap so the finally block can reinstall it.
		ParameterPage originalParamPage = getTools().getParameterPage();
		// This is the primary context page
		ClipboardPage primaryPage = getTools().findPage("pyPortalHarness", true);
		// pyDisplayHarness is the fallback context; if both pages are missing, the render is
		// skipped.
		if (primaryPage == null)
			primaryPage = getTools().findPage("pyDisplayHarness");
		try
		{
			HashStringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-HTML-Harness");
			keys.putString("pyClassName", harnessClass);
			keys.putString("pyStreamName", harnessName);
			
			// Purpose carries the harness name, and no caller parameters are copied onto the new
			// page.
			ParameterPage newParamPage = new ParameterPage();
			newParamPage.putParamValue("topHarness", "yes");
			newParamPage.putParamValue("inStandardsMode", "true");
			newParamPage.putParamValue("bExcludeLegacyJS", "true");
			newParamPage.putParamValue("Purpose", this.harnessName);
			newParamPage.putParamValue("isPortalWebView", "true");

			((PegaAPI)getTools()).setParameterPage(newParamPage);
			String stream = "";
			if (primaryPage != null)
				stream = getTools().getStream(keys, primaryPage);
			else
				oLog.error("Packaging of portal harness with category APP-RESOURCE-ENTRY-POINT failed as pyPortalHarness page is null" );
			// Runs even without a primary page, so an item with empty pyData is still appended; it
			// is skipped only when getStream throws.
			populateOfflineItems(key, "html", stream);
		}
		catch (Exception e)
		{
			// Only the harness name is logged, not the exception itself.
			oLog.error("Failed to get Stream of harness: " + harnessName);
		}
		finally
		{
			((PegaAPI)getTools()).setParameterPage(originalParamPage);
			// Removed whether or not rendering succeeded.
			ClipboardPage pyDisplayTemp = getTools().findPage("pyDisplayTemp", true);
			if (pyDisplayTemp != null)
				pyDisplayTemp.removeFromClipboard();
		}
	}
	
	private void populateOfflineItems(String key, String fileExtension, String stream)
	{
		ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
		ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", 
																					  "pyOfflineItems");
		offlineItemPage.putString("pyCategory", CATEGORY);
		offlineItemPage.putString("pyKey", key);
		offlineItemPage.putString("pyFileExtension", fileExtension);
		offlineItemPage.putString("pyTransmissionFormat", TRANSMISSION_FORMAT_TEXT);
		offlineItemPage.putString("pyDataStorageFormat", DATA_STORAGE_FORMAT_BINARY_FILE);
		offlineItemPage.putString("pyData", stream);
		offlineItemPage.putString("pyOperation", "add");
		offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
	}
	
	@Override
	public String getKey()
	{
		return this.key;
	}
	
	@Override
	public String getKeyWithCategory()
	{
		// Returns the key alone, with no category prefix.
		return getKey();
	}
	
	@Override
	public boolean canProcess()
	{
		// Always true; the constructor inputs are not checked.
		return true;
	}

}
