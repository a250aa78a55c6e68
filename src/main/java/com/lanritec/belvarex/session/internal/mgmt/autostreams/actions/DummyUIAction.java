/*
 * A no-op UI action: it emits nothing, contributes an empty parameter list and an empty config
 * map, returns false from register, and its default action page is created with empty strings for
 * both arguments.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.priv.runtime.IUIActionAssemblytime;
import com.lanritec.belvarex.priv.runtime.IUIActionRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DummyUIAction extends BaseUIAction implements IUIAction, IUIActionAssemblytime, IUIActionRuntime
{
	public DummyUIAction(Map<String, String> aConfig,IPRThread aPrThread){
		super(aConfig,aPrThread);
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		return new ArrayList();
	}

	@Override
	public Map<String, String> getConfigFromActionPage(ClipboardPage aActionPage) {
		return new HashMap();
	}

	@Override
	public void emit(String actionName,FirstUseAssembler aAssembler, ClipboardPage aActionPage) {}

	/**
	 * Returns false without registering anything, so callers get the same result on every call.
	 */
	@Override
	public boolean register()
	{
		return false;
	}

	@Override
	public void prepareConfigRuntime(ClipboardPage aActionPage) {}

	@Override
	public ClipboardPage getDefaultActionPage() {
		return prThread.createPage("", "");
	}
}
