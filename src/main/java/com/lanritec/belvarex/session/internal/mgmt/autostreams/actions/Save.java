/*
 * Derives a close-after-save flag from the action page and expands it into two or three feature
 * maps, each naming an activity under pyActivity. The first map is the caller's config itself,
 * changed in place; the second always runs DoSave; a third running SaveAndContinue is added only
 * when the flag is off. A non-blank Purpose request parameter is copied into the config before the
 * maps are built.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Save extends BaseUIAction
{
	private final static String VERSION = ModuleVersion.register("$Id:$");
	private final static LogHelper oLog = new LogHelper(Save.class);

	public Save(Map<String, String> aConfig, IPRThread aPrThread)
	{
		super(aConfig, aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage)
	{
		ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);

		// Unlike RunScript, null is returned when there is no action page; getStaticParams
		// replaces a null config with an empty map.
		Map<String, String> params = null;
		if (pg_pyActionAPI != null)
		{
			params = new HashMap<>();
			boolean bCloseAfterSave = pg_pyActionAPI.getBoolean("pyCloseAfterSave");
			if (bCloseAfterSave)
				params.put("CloseAfterSave", "true");
		}
		return params;
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig)
	{
		List<Map<String, String>> featureList = new ArrayList<>();

		PublicAPI tools = prThread.getPublicAPI();

		Map<String, String> doSaveMap = new HashMap<>();
		Map<String, String> doSaveAndContMap = new HashMap<>();
		if (actionConfig == null)
			actionConfig = new HashMap<>();

		// parseBoolean gives false for null or any value other than "true" ignoring case.
		boolean bCloseAfterSave = Boolean.parseBoolean(actionConfig.get("CloseAfterSave"));

		String strPurpose = tools.getParamValue("Purpose");
		if (StringUtils.isNoneBlank(strPurpose))
			actionConfig.put("Purpose", strPurpose);

		// Traced with an empty config: closing gives [{CloseAfterSave=true,
		// pyActivity=SaveAndContinue}, {pyActivity=DoSave}]; not closing gives
		// [{pyActivity=ReloadHarness, PreActivity=SaveAndContinue}, {pyActivity=DoSave},
		// {pyActivity=SaveAndContinue}].
		if (bCloseAfterSave)
		{
			actionConfig.put("pyActivity", "SaveAndContinue");
		}
		else
		{
			// The copy is taken before ReloadHarness and PreActivity are added, so the third map
			// carries neither.
			doSaveAndContMap.putAll(actionConfig);
			actionConfig.put("pyActivity", "ReloadHarness");
			actionConfig.put("PreActivity", "SaveAndContinue");

			doSaveAndContMap.put("pyActivity", "SaveAndContinue");
		}

		doSaveMap.putAll(actionConfig);
		doSaveMap.put("pyActivity", "DoSave");
		// DoSave must not inherit the reload chain or the flag, so both keys are dropped from its
		// copy.
		doSaveMap.remove("PreActivity");
		doSaveMap.remove("CloseAfterSave");

		featureList.add(actionConfig);
		featureList.add(doSaveMap);
		// The third map is empty only when the flag was set, since the else branch always adds
		// pyActivity to it.
		if (doSaveAndContMap.size() > 0)
			featureList.add(doSaveAndContMap);

		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage()
	{
		return getBehaviorPage(IUIAction.ActionType.SAVE, "Embed-SelectedContextAPI-Save");
	}

	private ClipboardPage getActionPage(ClipboardPage behaviorPage)
	{
		ClipboardPage pg_pyActionAPI = null;
		if (behaviorPage != null)
		{
			ClipboardProperty cp_pyActionAPI = behaviorPage.getIfPresent("pyActionAPI");
			if (cp_pyActionAPI != null && cp_pyActionAPI.isPage())
				pg_pyActionAPI = cp_pyActionAPI.getPageValue();
		}
		return pg_pyActionAPI;
	}

}
