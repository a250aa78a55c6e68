/*
 * Builds the parameters for running a named data transform through pzRunActionWrapper with the
 * runDT sub-action in standards mode. getConfigFromActionPage reads the transform name from the
 * pyPreDataTransform page under pyActionAPI. It stores each literal parameter value under that
 * parameter's own name, plus an "&"-joined list of the accepted names under
 * pzDataTransformStaticParams. getStaticParams renames the transform key to pzDataTransform and
 * uses the name list to copy each value into the wrapper's map.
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

public class RunDataTransform extends BaseUIAction {
     
	/**
	 * Constructor
	 * @param aConfig
	 * @param aPrThread
	 */
	public RunDataTransform(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
    }

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RunDataTransform.class);

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		// Requires a non-null page that has a pyActionAPI page with a pyPreDataTransform page
		// holding pyName; none of these is checked for null.
		aActionPage = aActionPage.getPage("pyActionAPI");

		Map<String, String> configMap=new HashMap<String, String>();

		String dtName = aActionPage.getPage("pyPreDataTransform").getProperty("pyName").getStringValue();
		configMap.put("pyPreDataTransform.pyName", dtName);

		//Now grab the data transform params, if any provided.
		ClipboardPage dtPage = aActionPage.getPage("pyPreDataTransform");
		// The same pyPreDataTransform page is fetched again, this time to read its parameter list.
		ClipboardProperty dtParams = dtPage.getProperty("pyDataTransformParams");
		String dTStaticParams = "";
		
		if (dtParams != null)
		{
			//We will need to keep track of what Params are constant and send them when we build the action.
			Iterator dtIter = dtParams.iterator();
			if (dtIter != null)
			{
				while (dtIter.hasNext())
				{
					ClipboardProperty cp_Param = (ClipboardProperty) (dtIter.next());
					ClipboardPage pg_Param = cp_Param.getPageValue();
					String sParamName = pg_Param.getString("pyName");
					// Quotes are stripped before the literal check; runtime stores the value raw,
					// and otherwise it is URL-encoded.
					String sParamValue = StringUtils.stripQuotes(pg_Param.getString("pyValue"));

					if (!sParamName.equals("") && StringUtils.isLiteral(sParamValue)) {
						// if executing in the runtime, use value as is, otherwise encode it
						if (isRuntime()) {
							configMap.put(sParamName, sParamValue);
						} else 	{
							configMap.put(sParamName, StringUtils.encodeURL(sParamValue));
						}
						// Each accepted name is followed by "&", e.g. names A and B build "A&B&".
						dTStaticParams += sParamName + "&";
					}
					
				}
			}
		}
		// The trailing "&" is cut when at least one name was accepted, e.g. "A&B&" becomes "A&B".
		if (dTStaticParams.length()>1)
		{
			dTStaticParams = dTStaticParams.substring(0,dTStaticParams.length()-1);
			configMap.put("pzDataTransformStaticParams", dTStaticParams);
		}

		return configMap;
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {
		Map<String, String> staticParamsMap = new HashMap<String, String>();
		staticParamsMap.put("pyActivity", "pzRunActionWrapper");
		staticParamsMap.put("pySubAction", "runDT");
		// Standards mode is always requested for this sub-action.
		staticParamsMap.put("inStandardsMode", "true");
		// The transform name moves from the config key pyPreDataTransform.pyName to
		// pzDataTransform; aConfig must be non-null.
		staticParamsMap.put("pzDataTransform", aConfig.get("pyPreDataTransform.pyName"));
		if (aConfig.containsKey("pzDataTransformStaticParams"))
		{
			// Splitting "A&B" gives A and B, and each value is copied from aConfig under the same
			// name.
			String[] dtStaticParams = aConfig.get("pzDataTransformStaticParams").split("&");
			for(int i=0;i<dtStaticParams.length; i++)
			{
				staticParamsMap.put(dtStaticParams[i], aConfig.get(dtStaticParams[i]));
			}
		}
		List<Map<String, String>> paramMapList = new ArrayList<Map<String, String>>();
		paramMapList.add(staticParamsMap);
		return paramMapList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.RUN_DATATRANSFORM, "Embed-SelectedContextAPI-RunDataTransform");
	}
}
