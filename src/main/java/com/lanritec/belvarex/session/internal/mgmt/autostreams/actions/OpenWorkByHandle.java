/*
 * Builds the requests that open a work item by its handle in review mode. getConfigFromActionPage
 * reads the literal pyKey from the behavior's pyActionAPI page and stores it under "key".
 * getStaticParams turns that config into three maps. The first is the UI action call. The second
 * is an Open call on the requester's current work pool. The third is the same Open call on Work-.
 * Both the portal name and the work pool are read from the requester's thread page.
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

public class OpenWorkByHandle extends BaseUIAction {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(OpenWorkByHandle.class);

    /**
	 * Constructor
	 * @param aConfig
	 * @param aPrThread
	 */
	public OpenWorkByHandle(Map<String, String> aConfig, IPRThread aPrThread) {
		super(aConfig, aPrThread);
    }
	
	/**
	 * Map keys and fixed values shared by both builder methods.
	 */
	private static final String ACTIONNAME         = "openWorkByHandle";
	private static final String PORTALNAME         = "portalName";
	private static final String ACTION             = "action";
	private static final String KEY                = "key";
	private static final String PYACTIVITY         = "pyActivity";
	private static final String REQUESTOR          = "REQUESTOR";
	
	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		// Stays null unless pyActionAPI is a page with a literal pyKey, so a behavior without a
		// key produces no config.
		Map<String, String> params = null;
		if (aActionPage != null) {
			ClipboardProperty cp_pyActionAPI = aActionPage.getIfPresent("pyActionAPI");
			if ((cp_pyActionAPI != null) && cp_pyActionAPI.isPage()) {
				ClipboardPage pg_pyActionAPI = cp_pyActionAPI.getPageValue();
				String strKey = pg_pyActionAPI.getString("pyKey");
				if (StringUtils.isLiteral(strKey)) {
					params = new HashMap<String, String>();
					params.put(KEY, processStringValue(strKey));
				}
			}
		}
		return params;
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		String strPortalName = prThread.getThreadPage().getString("pxPortal");
		String strCurrentWorkPool = prThread.getThreadPage().getString("pxCurrentWorkPool");
        List<Map<String,String>> featureList = new ArrayList<Map<String,String>>();

		// A null config is replaced by a fresh map, in which case no key is found below; otherwise
		// the caller's map is modified in place.
		if (actionConfig == null) {
			actionConfig = new HashMap<String, String>();
		}
        actionConfig.put(PYACTIVITY, "@baseclass.doUIAction");
		actionConfig.put(ACTION, ACTIONNAME);
		
		// The portal name is left out for web mashups.
		if (!isWebMashup()) {
			actionConfig.put(PORTALNAME, strPortalName);
		}
		
		Map<String, String> openConfig = new HashMap<String, String>();
		Map<String, String> openConfig_work = new HashMap<String, String>();
		// The handle comes from the "key" entry set by getConfigFromActionPage, and InsHandle is
		// added only when it is non-empty.
		String strKey = actionConfig.get(KEY);
		// The activity is qualified by the current work pool, e.g. pool "Acme-Work" gives
		// "Acme-Work.Open".
		openConfig.put(PYACTIVITY, strCurrentWorkPool + ".Open");
		if (strKey != null && !strKey.isEmpty()) {
			openConfig.put("InsHandle", strKey);
		}
		openConfig.put("Action", "Review");
		openConfig.put("AllowInput", "false");
		openConfig.put("HarnessPurpose", "Review");
		
		
		// The copy is made before pyActivity is overridden, so both open maps share the handle and
		// review flags and differ only in activity.
		openConfig_work.putAll(openConfig);
		openConfig_work.put(PYACTIVITY, "Work-.Open");
		
		// Order of the list: the UI action config first, then the work-pool open, then the Work-
		// open.
		featureList.add(actionConfig);
		featureList.add(openConfig);
		featureList.add(openConfig_work);
        	
		return featureList;
	}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return getBehaviorPage(IUIAction.ActionType.OPENWORKBYHANDLE, "Embed-DesktopAPI-OpenWorkByHandle");
	}
}
