/*
 * Builds the parameters for reloading the current harness, with an optional activity and an
 * optional data transform run beforehand. getConfigFromActionPage accepts only action pages whose
 * pyTarget is currentHarness. From such a page it collects the pre-activity name and the
 * pre-data-transform name. It also turns each one's literal parameters into a URL-encoded
 * name=value string. getStaticParams maps those config keys onto a single ReloadHarness parameter
 * map, using the PreActivity and PreDataTransform names it expects.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Refresh extends BaseUIAction {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(Refresh.class);

	/**
	 * Constructor
	 * @param aConfig
	 * @param aPrThread
	 */
	public Refresh(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {

		// A null page, or one without a pyActionAPI page, produces no configuration.
		if (aActionPage == null) {
			return null;
		}
		// The parameter is reused to hold the pyActionAPI page from here on.
		aActionPage = aActionPage.getPage("pyActionAPI");
		if (aActionPage == null) {
			return null;
		}

		String sTarget = aActionPage.getString("pyTarget");
		// The comparison ignores case, and any other target, or a null one, yields no
		// configuration.
		if (!"currentHarness".equalsIgnoreCase(sTarget)) {
			return null;
		}

		Map<String, String> configMap=new HashMap<String, String>();

		if (aActionPage != null){
			String preActName = aActionPage.getString("pyActivity");
			// An empty activity name is not stored, so getStaticParams later sends PreActivity as
			// an empty string.
			if (preActName.length() > 0) {
				configMap.put("pyActivity", preActName);
			}

			// Now grab the Activities params, if any provided.
			ClipboardProperty actParams = aActionPage.getProperty("pyActivityParams");
			String actStaticParams = ""; // We will need to keep track of what Params are constant and send them when we build the action.
			
			if (actParams != null) {
				Iterator actIter = actParams.iterator();
				if (actIter != null) {
					while (actIter.hasNext()) {
						ClipboardProperty cp_Param = (ClipboardProperty) (actIter.next());
						ClipboardPage pg_Param = cp_Param.getPageValue();
						String sParamName = pg_Param.getString("pyName");
						String sParamValue = pg_Param.getString("pyValue");
						if (!sParamName.equals("") && StringUtils.isLiteral(sParamValue)) {
							// Entries with an empty name or a non-literal value are skipped; "&"
							// goes only before the second and later pairs, e.g. A=1 and B=2 give
							// "A=1&B=2".
							actStaticParams += (actStaticParams.length() > 0 ? "&" : "") + sParamName + "=" + StringUtils.encodeURL(sParamValue);
						}
					}
					// The string is stored only when at least one parameter qualified.
					if (actStaticParams.length()>0)
						configMap.put("StaticActivityParams", actStaticParams);
				}
			}
		}
		
		// Now see if a pre data transform was provided.
		ClipboardPage dtPage = aActionPage.getPage("pyPreDataTransform");
		// The data-transform section is independent of the activity section and is read even when
		// no pre-activity is set.
		if (dtPage != null) {           
			String dtName = dtPage.getString("pyName");
			if (dtName.length() > 0) {
				configMap.put("pyPreDataTransform.pyName", dtName);
			}       

			// Now grab the data transform params, if any provided.
			ClipboardProperty dtParams = dtPage.getProperty("pyDataTransformParams");
			String dTStaticParams = ""; // We will need to keep track of what Params are constant and send them when we build the action.
			if (dtParams != null) {
				Iterator dtIter = dtParams.iterator();
				if (dtIter != null) {
					while (dtIter.hasNext()) {
						ClipboardProperty cp_Param = (ClipboardProperty) (dtIter.next());
						ClipboardPage pg_Param = cp_Param.getPageValue();
						String sParamName = pg_Param.getString("pyName");
						String sParamValue = pg_Param.getString("pyValue");
						if (!sParamName.equals("") && StringUtils.isLiteral(sParamValue)) {
							// Same name=value format as the activity parameters, kept under a
							// separate key so the two lists stay apart.
							dTStaticParams += (dTStaticParams.length() > 0 ? "&" : "") + sParamName + "=" + StringUtils.encodeURL(sParamValue);
						}
					}
					if (dTStaticParams.length() > 0) {
						configMap.put("StaticDataTransformParams", dTStaticParams);
					}
				}
			}
		}
		return configMap;
	}


	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aActionConfig) {
		List<Map<String, String>> paramMapList = new ArrayList<Map<String, String>>();
		Map<String, String> staticParamsMap = new HashMap<String, String>();
		// The reload activity is always set, so even a null config produces a one-map list.
		staticParamsMap.put("pyActivity", "ReloadHarness");
		if (aActionConfig != null)
		{
			// When config is present, a missing pre-data-transform or pre-activity name becomes an
			// empty string rather than an absent key.
			if (aActionConfig.get("pyPreDataTransform.pyName") != null)
			{
				staticParamsMap.put("PreDataTransform", aActionConfig.get("pyPreDataTransform.pyName"));
			} else
				staticParamsMap.put("PreDataTransform", "");	

			if (aActionConfig.get("pyActivity") != null)
			{
				staticParamsMap.put("PreActivity", aActionConfig.get("pyActivity"));
			} else
				staticParamsMap.put("PreActivity", "");	

			// The prebuilt query strings are passed through unchanged; they are not split here.
			if (aActionConfig.get("StaticDataTransformParams") != null){
				staticParamsMap.put("StaticDataTransformParams", aActionConfig.get("StaticDataTransformParams"));
			}
			if (aActionConfig.get("StaticActivityParams") != null){
				staticParamsMap.put("StaticActivityParams", aActionConfig.get("StaticActivityParams"));
			}
		}

		paramMapList.add(staticParamsMap);

		return paramMapList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.REFRESH, "Embed-SelectedContextAPI-Refresh");
	}
}
