/*
 * Packages a large data page for offline use. Instead of the full contents, it sends a few
 * identifying properties, a pxIsLarge marker and, for report-definition-bound pages, a handler
 * returned by the packaging runtime. canProcess must run first. It rejects hashed pages, opens the
 * Rule-Declare-Pages rule, throws if any parameter is required, and then fetches the data page
 * instance into dPage. packageComponent may package portal data for assignment lists, builds the
 * reduced page on a temporary clipboard page, serializes it and passes it with the rule's handle
 * to populateOfflineItems.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

public class LargeDataPagePackager extends DataPagePackager {
	private static final String VERSION = ModuleVersion.register("$Id$");

	private static final String PY_REPORT_DEFINITION = "pyReportDefinition";

	/**
	 * Properties copied from the large datapage to the page that gets packaged
	 */
	private static final String[] COPYLARGEDPPROPS = { "pxObjClass", "pzPageNameBase", "pzPageToDisplay",
			"pyObjClass" };

	/**
	 * this property set to true when packaging large data page.
	 */
	private static final String LDP_DECORATOR = "pxIsLarge";

	/**
	 * this property set at the time of packaging. value is the report definition handler returned by the packaging runtime.
	 */
	public static final String RD_HANDLER = "pxRDHandler";

	private static final String PY_MODIFICATION_DATETIME = "pyModificationDateTime";
	private static final String PY_PARAMETERS = "pyParameters";

	/**
	 * canProcess passes this as the pyModificationDateTime parameter, with type 'T', when it looks
	 * up the data page instance.
	 */
	private static final String END_OF_TIME = "20380101T000000.000 GMT";

	public LargeDataPagePackager(String dpName) {
		super(dpName);
	}

	/**
	 * Offline framework component: packages the dataPage and packageReportDefinition
	 */
	@Override
	public void packageComponent() {
		pageToPackage = dPage;
		PublicAPI tools = getTools();

		// Portal data for assignment lists is packaged only on a full sync; delta syncs skip it.
		if (!getPackageRuntime().isDeltaSync()) {
			// Package Assignments using assignment list.
			if (OfflineUtils.getInstance().isAssignmentList(dPage)) {
				// package portal data
				PortalDataPackager pdp = new PortalDataPackager();
				pdp.packagePortalData(dpName, dPage);
			}
 		}
		
		// This call reassigns pageToPackage to the temporary copy, so the dPage assignment made
		// above is replaced before anything is serialized.
		copyRequiredLargeDataPagePropsToPage();

		if (isReportDefinitionBoundDataPage()) {
			try {
				ClipboardProperty reportDefinitionPage = dPage.getIfPresent(PY_REPORT_DEFINITION);
				// A missing pyReportDefinition is raised as an exception so it takes the same
				// log-and-rethrow path as other report failures, which aborts the whole package.
				if (reportDefinitionPage == null) {
					throw new RuntimeException(PY_REPORT_DEFINITION + " property does not exist.");
				}
				packageReportDefinition(reportDefinitionPage.getPageValue());
			} catch (Exception e) {
				oLog.error("Packaging report definition for page " + dpName + " failed. " + e.getMessage());
				// don't continue with large datapage packaging
				throw new RuntimeException("Error while packaging report definition for page " + dpName + ". "
						+ e.getMessage(), e);
			}
		}

		// unset the pxCreateDateTime property
		if (pageToPackage.getStringIfPresent("pxCreateDateTime") != null) {
			// The creation timestamp is blanked only when it is present, so pages that lacked it
			// do not gain the property.
			pageToPackage.putString("pxCreateDateTime", "");
		}

		// get data JSON
		String data = pageToPackage.getJSON(null, false, true);

		// The temporary copy is removed after serialization, and pageToPackage is cleared so no
		// later step writes to the removed page.
		if (tools.findPage("TempDataPageCopy") != null) {
			tools.findPage("TempDataPageCopy").removeFromClipboard();
		}
		pageToPackage = null;

		StringMap keyMap = new HashStringMap();
		keyMap.putString("pxObjClass", "Rule-Declare-Pages");
		keyMap.putString("pyPageName", dpName);
		String insKey = "";

		try {
			// The instance handle of the data page rule becomes the item's insKey. If the lookup
			// fails, packaging is aborted with a RuntimeException.
			insKey = tools.getDatabase().findHandle(keyMap);
		} catch (Exception e) {
			oLog.error("ENGINE API:Data page packager - DB exception on handle access of DP " + dpName + " : "
					+ e.getMessage());
			throw new RuntimeException();
		}

		populateOfflineItems(data, insKey);
	}

	private void copyRequiredLargeDataPagePropsToPage() {

		pageToPackage = getTools().createPage(dPage.getString("pxObjClass"), "TempDataPageCopy");
		for (String propName : COPYLARGEDPPROPS) {
			ClipboardProperty propRef = dPage.getIfPresent(propName);
			if (propRef != null) {
				pageToPackage.put(propRef);
			}
		}
		pageToPackage.putString(LDP_DECORATOR, "true");
	}

	/**
	 * packages report definition for large datapage
	 * 
	 * @param rdPage
	 */
	private void packageReportDefinition(ClipboardPage rdPage) {
		// call packaging handler. get rd key from packaging runtime and update page property
		String rdName = rdPage.getStringIfPresent("pyStreamName");
		String rdClass = rdPage.getStringIfPresent("pyClassName");
		String rdInsKey = rdPage.getStringIfPresent("pzInsKey");

		StringBuilder rdDataBuilder = new StringBuilder();
		// only the fields, filters and join info of the report definition are sent
		rdDataBuilder.append("{ \"pyContent\" : {");
		rdDataBuilder.append("\"pyFields\" : ");
		rdDataBuilder.append(rdPage.getProperty(".pyContent.pyFields").getPageValue().getJSON(false));
		rdDataBuilder.append(",\"pyFilters\" : ");
		rdDataBuilder.append(rdPage.getProperty(".pyContent.pyFilters").getPageValue().getJSON(false));
		rdDataBuilder.append(",\"pySource\" : { \"pyJoinInfo\" : [");
		Iterator joinInfoIterator = rdPage.getProperty(".pyContent.pySource.pyJoinInfo").iterator();

		// The counter only places commas between entries: three join pages give a,b,c, and no join
		// pages give an empty array.
		int i = 0;
		while (joinInfoIterator.hasNext()) {
			if (i > 0) {
				rdDataBuilder.append(",");
			}
			ClipboardPage joinInfoPage = ((ClipboardProperty) joinInfoIterator.next()).getPageValue();
			rdDataBuilder.append(joinInfoPage.getJSON(false));
			i++;
		}

		rdDataBuilder.append("] }");
		rdDataBuilder.append("} }\n");
		// package the report definition
		String pxRDHandler = getPackageRuntime().packageReportDefinition(rdName, rdClass, rdInsKey,
				rdDataBuilder.toString());

		// update the pxRDHandler property on dp packaging clipboard page
		pageToPackage.putString(RD_HANDLER, pxRDHandler);
	}

	/**
	 * Loads the data page to be packaged.
	 * 
	 * @return true if the data page was found, false otherwise.
	 */
	@Override
	public boolean canProcess() {
		// Hashed data pages are never packaged by this class.
		if (isHashedDP()) {
			return false;
		}

		ClipboardPage dataPage = null;
		try {
			dataPage = getDataPage();
		} catch (DatabaseException e) {
			oLog.error("ENGINE API:Error finding datapage with name - " + dpName);
			return false;
		} catch (Exception e) {
			oLog.error(e);
			return false;
		}

		if (dataPage == null) {
			oLog.error("ENGINE API:Error finding datapage with name - " + dpName);
			return false;
		}
		// This throws IllegalStateException instead of returning false, so a required parameter
		// propagates to the caller rather than just skipping the page.
		checkForRequiredParameters(dataPage);

		ParameterPage parameter = new ParameterPage();
		parameter.putParamValue(PY_MODIFICATION_DATETIME, 'T', END_OF_TIME);
		// The rule lookup above only confirms that the definition exists. This call, with its own
		// parameter page, fetches the actual page instance that packageComponent serializes.
		dPage = getTools().findPage(dpName, parameter);

		if (dPage == null) {
			oLog.error("ENGINE API:Error finding datapage with name - " + dpName);
			return false;
		}
		return true;
	}

	private ClipboardPage getDataPage() throws DatabaseException {
		StringMap keyMap = new HashStringMap();
		keyMap.putString("pxObjClass", "Rule-Declare-Pages");
		keyMap.putString("pyPageName", dpName);
		return this.getTools().getDatabase().open(keyMap, false);
	}

	private void checkForRequiredParameters(ClipboardPage dataPage) {
		ClipboardProperty paramatersPropItems = dataPage.getProperty(PY_PARAMETERS);
		// Each item in this list is one parameter definition of the data page rule.
		Iterator ite = paramatersPropItems.iterator();
		while (ite.hasNext()) {
			ClipboardProperty paramItem = (ClipboardProperty) ite.next();
			String isrequired = paramItem.getStringValue("pyParametersParamReq");
			// Any value other than the exact string 0 counts as required, including an empty or
			// missing value.
			if (!"0".equals(isrequired)) {
				String requiredParamErrorMessage = "Required parameters in large datapages are not supported on mobile. The property " + paramItem.getPropertyValue("pyParametersParamName") + " is set as required in "+ dataPage.getProperty("pyPageName");
				oLog.error(requiredParamErrorMessage);
				throw new IllegalStateException(requiredParamErrorMessage);				
			}
		}
	}
}
