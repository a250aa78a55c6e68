package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.internal.state.SystemState.ComponentCategory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Builds category JSON by running the pzSystemStateJSONMapper model over each category's fetched
 * page.
 */
public class SystemStateJSONUtils {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(SystemStateJSONUtils.class);

	static final String COLON = ":";
	static final String DOUBLE_QUOTE = "\"";
	static final String COMMA = ",";
	static final String SYSTEMSTATE_JSONMAPPER_MODELNAME = "pzSystemStateJSONMapper";
	static final String JSON_DATA = "jsonData";
	static final String NODEID = "\"nodeId\"";
	static final String OPEN_CURL_BRACE = "{";
	static final String CLOSE_CURL_BRACE = "}";


	private static SystemStateJSONUtils INSTANCE = null;

	SystemStateJSONUtils() {
	}

	/**
	 * Same unsynchronized lazy singleton pattern as SystemState.
	 */
	public static SystemStateJSONUtils getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new SystemStateJSONUtils();
		}

		return INSTANCE;
	}
	
	
	/**
	 * Method that gets the system state information as JSON. The function loops over a set of passed in component categories and
	 * calls prpc models to map from obj model to JSON for the component category.
	 * @param categories that we need system state information for. Ex: CODE, RULE
	 * @param thread Context thread
	 * @return JSON for the system state information for given set of component categories.
	 */
	protected String getSystemStateAsJSON(List<ComponentCategory> categories, PRThread thread) {
		// Returns comma-separated "key":value pairs without outer braces, so callers wrap the
		// result. An empty list yields an empty string.
		StringBuilder nodeStateAsJSON = new StringBuilder();

		boolean addComma = false;
		for(ComponentCategory componentCategory: categories) {
			if(addComma) {
				nodeStateAsJSON.append(COMMA);
			}
			
			nodeStateAsJSON.
				append(DOUBLE_QUOTE).append(componentCategory.getValue()).append(DOUBLE_QUOTE).
				append(COLON).append(getComponentStateAsJSON(thread, getContext(thread), componentCategory));

			addComma = true;
		}

		return nodeStateAsJSON.toString();
	}

	 /**
	  * Map a single component's state to JSON.
	  * @param thread Context thread
	  * @param context Context to execute prpc model
	  * @param componentCategory component category of interest
	  * @return JSON representation of the component
	  */
	 private static String getComponentStateAsJSON(PRThread thread, IExecutable context, ComponentCategory componentCategory){
	
		 String infoAsJSON = null;
		 try {
			 ClipboardPage componentState = componentCategory.getHandler().fetchData(thread);
			 infoAsJSON = mapToJSONProperties(context, componentCategory, componentState);
		 } catch(Exception e) {
			 infoAsJSON = "{"+"\"PZ_ERROR\""+" : \"Exception in fetching info for " + componentCategory.getValue() + ". Exception details:"+e.getClass() + " " + StringUtils.escapeIntoJSONString(String.valueOf(e.getMessage())) +". See logs for more details.\"}";
			 oLog.error("Exception in fetching info for : " + componentCategory.getValue(), e);
		 }

		 return infoAsJSON;
	 }

	 private static String mapToJSONProperties(IExecutable context, ComponentCategory componentCategory, ClipboardPage componentState) {
		 if(componentState == null) {
			 return "{"+"\"PZ_ERROR\""+" : \"Failed to get details\"}";
		 }

		 StringMap modelKeys = new HashStringMap();
		 modelKeys.putString("pyModelName", SYSTEMSTATE_JSONMAPPER_MODELNAME);
		 modelKeys.putString("pyClassName", componentCategory.getClassName());
		 modelKeys.putString("pxObjClass", "Rule-Obj-Model");

		 ParameterPage paramPage = new ParameterPage();
		 // In SERIALIZE mode the model writes its output into the jsonData parameter, which is
		 // read back below.
		 paramPage.putString("executionMode", "SERIALIZE");

		 context.applyModel(componentState, modelKeys, paramPage);

		 // This may return null if the model sets no jsonData, and the caller then appends "null"
		 // to the JSON.
		 return paramPage.getString(JSON_DATA);
	 }

	 private static IExecutable getContext(PRThread thread) {
		 IExecutable context = ((IPRThread) thread).retrieveContext();

		 // Falls back to a new executable instance from the session when the thread holds no
		 // current context.
		 if(context == null) {
			 context = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
		 }

		 return context;
	 }

}
