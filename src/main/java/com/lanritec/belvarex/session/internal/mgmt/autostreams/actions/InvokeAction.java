/*
 * Generates a runtime method that looks up another UI action by name and registers it.
 * getConfigFromActionPage and getStaticParams contribute nothing; emit writes the method through
 * the assembler and stores its final name on the action page as pySecureParamMethod. The generated
 * method reads configPage from its map, finds that clipboard page, resolves the action from the
 * page's .pyAction value, prepares its runtime configuration and registers it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvokeAction extends BaseUIAction {
	private static final String VERSION = ModuleVersion.register("$Id:$");	
	private static final LogHelper oLog = new LogHelper(InvokeAction.class);	

	public InvokeAction(Map<String, String> aConfig,IPRThread aPrThread){
		super(aConfig,aPrThread);
	}

	@Override
	public Map<String, String> getConfigFromActionPage(
			ClipboardPage aActionPage) {
		return new HashMap();
	}

	@Override
	public List<Map<String, String>> getStaticParams(Map<String, String> actionConfig) {
		return new ArrayList();
	}

	/**
	 * The body is emitted as Java source text. The method name is inserted through the
	 * generated-method handle rather than written literally, and close returns the name that is
	 * finally stored.
	 */
	@Override
	public void emit(String actionName,FirstUseAssembler assembler, ClipboardPage actionPage) {
		IGeneratedMethod invokeActionMethod = assembler.createMethod("secureInvokeAction", true);
		assembler.emit("public void ");
		invokeActionMethod.insertMethodName(invokeActionMethod.put(""));
		assembler.emitln("(Map<String, String> configMap) {");
		assembler.emitln("String page = configMap.get(\"configPage\");");
		assembler.emitln("ClipboardPage actionPage = tools.findPage(page);");
		assembler.emitln("com.lanritec.belvarex.priv.runtime.IUIAction uiAction = pega.getUIEngine().getUIAction(actionPage.getProperty(\".pyAction\").getStringValue(), null);");
		// The generated code skips the action when no match is found, and it calls
		// prepareConfigRuntime before register so the action is configured from the page first.
		assembler.emitln("if(uiAction != null) {");
		assembler.emitln("((com.lanritec.belvarex.priv.runtime.IUIActionRuntime)uiAction).prepareConfigRuntime(actionPage);");
		assembler.emitln("uiAction.register();");
		assembler.emitln("}");
		assembler.emitln("}");
		String methodName = invokeActionMethod.close();
		actionPage.getProperty("pySecureParamMethod").setValue(methodName);
	}

	@Override public ClipboardPage getDefaultActionPage() { return getBehaviorPage(IUIAction.ActionType.INVOKE_ACTION,"Embed-SelectedContextAPI-InvokeAction"); }
}
