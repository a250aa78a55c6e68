/*
 * Builds the parameters for running a named activity through pzRunActionWrapper with the runAct
 * sub-action. getConfigFromActionPage stores the activity name under pzActivity. It stores each
 * literal parameter value under that parameter's own name. It also stores an "&"-joined list of
 * the accepted names under pzActivityStaticParams. getStaticParams uses that name list to copy the
 * values into the wrapper's map, so the list is what links the two methods.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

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

public class RunActivity extends BaseUIAction {
	
	/**
	 * Constructor
	 * @param aConfig
	 * @param aPrThread
	 */
	public RunActivity(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		// Requires a non-null page whose pyActionAPI page exists; neither is checked for null
		// here.
		aActionPage = aActionPage.getPage("pyActionAPI");

		Map<String, String> configMap=new HashMap<String, String>();

		String actName = aActionPage.getString("pyActivity");
		configMap.put("pzActivity", actName);


		// Now grab the Activities params, if any provided.
		ClipboardProperty actParams = aActionPage.getProperty("pyActivityParams");
		String actStaticParams = "";

		if (actParams != null)
		{

			// We will need to keep track of what Params are constant and send them
			// when we build the action.
			Iterator dtIter = actParams.iterator();

			if (dtIter != null)
			{
				while (dtIter.hasNext())
				{
					ClipboardProperty cp_Param = (ClipboardProperty) (dtIter.next());
					ClipboardPage pg_Param = cp_Param.getPageValue();
					String sParamName = pg_Param.getString("pyName");
					// Quotes are stripped before the literal check, so the value stored is the
					// unquoted one.
					String sParamValue = StringUtils.stripQuotes(pg_Param.getString("pyValue"));

					if (!sParamName.equals("") && StringUtils.isLiteral(sParamValue)) {
						// if executing in the runtime, use value as is, otherwise encode it
						if (isRuntime()) {
							configMap.put(sParamName, sParamValue);
						} else 	{
							configMap.put(sParamName, StringUtils.encodeURL(sParamValue));
						}
						// Each accepted name is followed by "&", e.g. names A and B build "A&B&".
						actStaticParams += sParamName + "&";
					}
				}
			}
		}

		// Any accepted name adds at least two characters, and the trailing "&" is cut, e.g. "A&B&"
		// becomes "A&B".
		if (actStaticParams.length()>1)
		{
			actStaticParams = actStaticParams.substring(0,actStaticParams.length()-1);
			configMap.put("pzActivityStaticParams", actStaticParams);
		}

		return configMap;
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> aConfig) {
		Map<String, String> staticParamsMap = new HashMap<String, String>();
		staticParamsMap.put("pyActivity", "pzRunActionWrapper");
		staticParamsMap.put("pySubAction", "runAct");
		// aConfig must be non-null; the activity name set by getConfigFromActionPage is carried
		// across.
		staticParamsMap.put("pzActivity", aConfig.get("pzActivity"));

		if (aConfig.containsKey("pzActivityStaticParams"))
		{
			// Splitting "A&B" gives A and B, and each value is looked up in aConfig under the same
			// name.
			String[] actStaticParams = aConfig.get("pzActivityStaticParams").split("&");
			for(int i=0;i<actStaticParams.length; i++)
			{
				staticParamsMap.put(actStaticParams[i], aConfig.get(actStaticParams[i]));
			}
		}
		List<Map<String, String>> paramMapList = new ArrayList<Map<String, String>>();
		paramMapList.add(staticParamsMap);
		return paramMapList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.RUN_ACTIVITY, "Embed-SelectedContextAPI-RunActivity");
	}
}
