/*
 * Builds the single pzGetDropdownOptions request of a client-loaded dropdown from its cell page.
 * getConfigFromActionPage maps the cell's pyListSource to a Mode. For a page-based source it reads
 * the source page's pySourceName into Name, and for a report definition it also reads pyAppliesTo
 * into AppliedClass. getStaticParams copies only the non-blank entries beside the fixed
 * pyActivity, so a cell with no data source yields a request that names the activity alone.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implicit action of a dropdown whose options load on the client (deferred or lazy list load):
 * the client fetches them with pzGetDropdownOptions, naming the list's source as the dropdown
 * control (pzGenerateDropdown) registers it: Mode Property, ClipboardPage, DataPage or
 * ReportDefinition, the source's Name and, for a report definition, its AppliedClass.
 */
public class DropdownDeferLoad extends BaseUIAction {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(DropdownDeferLoad.class);
	private static final String PYACTIVITY = "pyActivity";
	private static final String MODE = "Mode";
	private static final String NAME = "Name";
	private static final String APPLIED_CLASS = "AppliedClass";

	public DropdownDeferLoad(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	/**
	 * Reads the list source of the dropdown cell (.pyModes(1).pyListDataSource).
	 */
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage cellPage) {
		Map<String, String> params = new HashMap<String, String>();
		// A null cell, or a list source that is absent or not a page, gives an empty map.
		ClipboardProperty dsProp = cellPage == null ? null : cellPage.getIfPresent(".pyModes(1).pyListDataSource");
		if (dsProp == null || !dsProp.isPage()) {
			return params;
		}
		ClipboardPage listDataSource = dsProp.getPageValue();
		String listSource = listDataSource.getStringIfPresent("pyListSource");
		String sourcePage = null;
		// Matches are exact and case-sensitive. An empty or associated source sets Mode Property
		// and has no source page. An unrecognized value leaves both Mode and Name unset.
		if ("".equals(listSource) || "associated".equals(listSource)) {
			params.put(MODE, "Property");
		} else if ("pageList".equals(listSource)) {
			params.put(MODE, "ClipboardPage");
			sourcePage = "pyCBPage";
		} else if ("datapage".equals(listSource)) {
			params.put(MODE, "DataPage");
			sourcePage = "pyDataPage";
		} else if ("reportdefinition".equals(listSource)) {
			params.put(MODE, "ReportDefinition");
			sourcePage = "pyReportDefinitionPage";
		}
		// For example, pyListSource "datapage" with pyDataPage.pySourceName "D_Items" gives Mode
		// DataPage and Name D_Items.
		if (sourcePage != null) {
			ClipboardProperty dsPage = listDataSource.getIfPresent(sourcePage);
			if (dsPage != null && dsPage.isPage()) {
				String sourceName = dsPage.getPageValue().getStringIfPresent("pySourceName");
				// A blank source name is left out, so Mode can be set without Name.
				if (StringUtils.isNotBlank(sourceName)) {
					params.put(NAME, sourceName);
				}
				if ("pyReportDefinitionPage".equals(sourcePage)) {
					// AppliedClass is stored even when blank; getStaticParams drops it then.
					params.put(APPLIED_CLASS, dsPage.getPageValue().getStringIfPresent("pyAppliesTo"));
				}
			}
		}
		return params;
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		List<Map<String, String>> featureList = new ArrayList<Map<String, String>>();
		Map<String, String> options = new HashMap<String, String>();
		options.put(PYACTIVITY, "pzGetDropdownOptions");
		if (actionConfig != null) {
			// The property of an associated list is known only when the cell renders, so only its
			// mode is fixed here.
			for (String key : new String[] { MODE, NAME, APPLIED_CLASS }) {
				if (StringUtils.isNotBlank(actionConfig.get(key))) {
					options.put(key, actionConfig.get(key));
				}
			}
		}
		// The list always holds exactly one map, and that map has at least pyActivity.
		featureList.add(options);
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.DROPDOWNDEFERLOAD, "Embed-");
	}
}
