/*
 * Saves a savable data page. saveDataPage checks the definition, the parameters and the found page
 * instance, chooses save options by their when conditions, and sends each chosen option to one of
 * three paths: a class save (data transform, validate rule, then pxUpdateRecord), a save activity,
 * or a robotic automation activity. The resolved data page class reaches the helpers through a
 * thread-local that saveDataPage sets, so the helpers must run after it on the same thread.
 * runRule is the common entry into rule execution; it picks activity, validate, model or when
 * execution by pxObjClass and always pops the executable afterward.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageSaver;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRDeclarePageException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Map;

public class DataPageSaverImpl implements DataPageSaver {

	public static final String COPYRIGHT = "Copyright (c) 2017  Acme Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: DataPageSaverImpl.java 0 2019-10-10 14:59:01Z - $");
	public static final LogHelper oLog = new LogHelper(DataPageSaverImpl.class);

	/**
	 * This is the shared instance returned by getInstance; setInstance can replace it.
	 */
	public static DataPageSaver dataPageSaveImplInstance = new DataPageSaverImpl();
	/**
	 * Last class name set by saveDataPage; the save helpers read the calling thread's own value
	 * from currentDpClassName instead.
	 */
	String dpClassName = null;
	/**
	 * This holds one class name per thread, so concurrent saves on different threads each read
	 * their own value in the helpers.
	 */
	private final ThreadLocal<String> currentDpClassName = new ThreadLocal<String>();
	private final static ParameterPage nullPP = new ParameterPage();

	private DataPageSaverImpl() {
	}

	static void setInstance(DataPageSaverImpl aTestInstance) {
		dataPageSaveImplInstance = aTestInstance;
	}

	public static DataPageSaver getInstance() {
		return dataPageSaveImplInstance;
	}

	public void saveDataPage(PegaAPI pegaAPI, String aPageName, ParameterPage aParameterPage, boolean writeNow)
			throws Exception {
		// Data Page instance
		ClipboardPage dpi = null;

		DataSaveOption mDataPageSavePlan = null;

		String errorMessage = "";

		// Get the declarative page definition object for provided page name
		DeclarativePageDefinition aDPDef = ((IPRThread) pegaAPI.getThread()).getDataPageDefinitionIfExists(aPageName);
		if (aDPDef == null) {
			oLog.error("Datapage definition for " + aPageName + " doesn't exist.");
			throw new PRDeclarePageException("Data page does not exist with name " + aPageName);
		}

		if (!aDPDef.isDataPageSavable()) {
			oLog.error("Datapage " + aPageName + " is not savable.");
			throw new PRDeclarePageException("Data page " + aPageName + "is not savable type");
		}

		// A null parameter page becomes an empty one, so validation and page lookup always receive
		// a non-null page.
		if (aParameterPage == null)
			aParameterPage = new ParameterPage();

		// validate parameters
		if (!((IPRThread) pegaAPI.getThread()).getDeclarativePageUtils().validateParameters(aPageName, aParameterPage)) {
			oLog.error("Required parameters for Data page " + aPageName + "missing");
			throw new PRDeclarePageException("Required parameters for Data page " + aPageName + "missing");
		}

		// use page class for DataPage save
		String dpClassName = aDPDef.getClassName();
		// For structure 'L', the save uses the class of the page-list property rather than the
		// definition's class.
		if ('L' == aDPDef.getPageStructure())
			dpClassName = aDPDef.getPageListPropClassName();
		this.dpClassName = dpClassName;
		currentDpClassName.set(dpClassName);

		dpi = pegaAPI.findPage(aPageName, aParameterPage);
		if (dpi == null) {
			oLog.error("Data page " + aPageName + " not found with given parameters");
			throw new PRDeclarePageException("Data page not found with given parameters");
		}
		// A page that already carries messages is rejected before any save option runs.
		if (dpi.hasMessages()) {
			oLog.error("Data page " + aPageName + " has errors and cannot proceed with save.");
			throw new PRDeclarePageException("Data page has errors and cannot proceed with save.");
		}

		List<DataSaveOption> dataSaveList = aDPDef.getDataSaveOptionList();
		if (dataSaveList != null && !dataSaveList.isEmpty()) {
			int saveOptionsCount = dataSaveList.size();
			int i = 1;
			boolean atleastASaveOptionExecuted = false;
			for (DataSaveOption dataSavePlan : dataSaveList) {
				// Execute when conditions if configured for a planType
				StringMap whenRule = dataSavePlan.getWhenRule();
				boolean isWhenTrue = false;
				// With one option, it always runs. With several, every option except the last runs
				// if its when rule is true, and the last runs only if none before it matched. For
				// example, with options A, B and C: if A is false and B is true, only B runs; if
				// both are false, C runs.
				if (dataSaveList.size() > 1) {
					if (i < saveOptionsCount) {
						ParameterPage whenParamPage = ((DeclarativePageUtilsImpl) ((IPRThread) pegaAPI.getThread()).getDeclarativePageUtils())
								.populateParameterPage(pegaAPI.getThread(), dataSavePlan.getWhenParameters(), aParameterPage, dpi, false);

						// The when rule is evaluated against a freshly acquired empty page. Its
						// parameters are mapped from the caller's parameters and the data page.
						isWhenTrue = runRule(pegaAPI.getThread(), whenRule, ClipboardPageFactory.acquire(), whenParamPage);
						if (isWhenTrue)
							atleastASaveOptionExecuted = true;
					} else if (i == saveOptionsCount && !atleastASaveOptionExecuted)
						isWhenTrue = true;
				} else
					isWhenTrue = true;

				if (isWhenTrue) {
					mDataPageSavePlan = dataSavePlan;

					callDataPageSave(pegaAPI, dpi, mDataPageSavePlan, aParameterPage, writeNow);
					// Errors are taken from the page's messages or, if there are none, from
					// .pyErrorPage's .pyStatusMessage. Any non-empty text throws and skips the
					// remaining options.
					errorMessage = dpi.getMessagesAll();
					if (errorMessage.equals("")) {
						ClipboardProperty errorProp = dpi.getIfPresent(".pyErrorPage");
						if (errorProp != null) {
							errorMessage = errorProp.getPageValue().getString(".pyStatusMessage");
						}
					}
					if (!errorMessage.equals("")) {
						oLog.error(errorMessage);
						throw new PRRuntimeException(errorMessage);
					}
				}
				i++;
			}
		} else {
			oLog.error("Data page " + aPageName + " doesn't have any valid save options");
			throw new PRDeclarePageException("Data page doesn't have any valid save options");
		}
	}

	/**
	 * Responsible for calling the appropriate method to save the data page
	 */
	private void callDataPageSave(PegaAPI pegaAPI, ClipboardPage dpInstance, DataSaveOption dataSavePlan,
			ParameterPage aParameterPage, boolean writeNow) throws Exception {
		String dataSaveOptionType = dataSavePlan.getSaveOptionType();
		ProcessingStatus status = null;

		boolean saveIsExternal = dataSavePlan.doesExternalSystemUpdate();
		// An empty or missing type returns before the status check, so no external update is
		// counted. An unrecognised type leaves status null and is also not counted.
		if (dataSaveOptionType == null || dataSaveOptionType.isEmpty()) {
			return;
		}
		// class
		if (dataSaveOptionType.equalsIgnoreCase("simplesave")) {
			callDataPageSaveForClass(pegaAPI, dpInstance, dataSavePlan, aParameterPage, writeNow);
			status = pegaAPI.getStepStatus();
		}
		// activity
		else if (dataSaveOptionType.equalsIgnoreCase("activity")) {
			callDataPageSaveForActivity(pegaAPI, dpInstance, dataSavePlan, aParameterPage, writeNow);
			status = pegaAPI.getActivityStatus();
		} else if (dataSaveOptionType.equalsIgnoreCase("robotic_automation")
				|| dataSaveOptionType.equalsIgnoreCase("robotic_desktop_automation")) {
			callDataPageSaveForRoboticAutomation(pegaAPI, dpInstance, dataSavePlan, aParameterPage, writeNow);
			status = pegaAPI.getActivityStatus();
		}
		if (saveIsExternal) {
			// The external-system update count grows only when an option marked as updating an
			// external system finishes with a status less severe than level 30.
			if (status != null && (status.isLessSevereThan(30))) {
				pegaAPI.getConnectorUtilsPriv().incrementExternalSystemUpdateCount(pegaAPI.getPrimaryPage());
			}
		}
	}

	/**
	 * Called when save option type is Class
	 */
	private void callDataPageSaveForClass(PegaAPI pegaAPI, ClipboardPage dpInstance, DataSaveOption dataSavePlan,
			ParameterPage aParameterPage, boolean writeNow) throws Exception {
		// This expects saveDataPage to have set the class on this thread; if it has not, the value
		// is null and the comparison below throws.
		String dpClassName = currentDpClassName.get();
		String saveToClassName = dataSavePlan.getSaveOption();
		String dataTransform = dataSavePlan.getDataTransformRule();
		String validateRule = dataSavePlan.getValidateRule();
		String saveToClass = saveToClassName;

		// data transform required when dp class and save class are different
		if (!dpClassName.equalsIgnoreCase(saveToClassName) && StringUtils.isBlank(dataTransform)) {
			oLog.error("Data transform is required if data page class and save class are different");
			throw new PRDeclarePageException("Data transform is required if data page class and save class are different");
		}

		ClipboardPage tempSavePage = null;
		String tempSavePageName = "";

		// apply datatransform
		if (!StringUtils.isBlank(dataTransform)) {
			ParameterPage dtParamPage = ((DeclarativePageUtilsImpl) ((IPRThread) pegaAPI.getThread()).getDeclarativePageUtils())
					.populateParameterPage(pegaAPI.getThread(), dataSavePlan.getDataTransformParameters(), aParameterPage, dpInstance, false);

			// create a new temp page if savetoClass and PageClass are different
			if (!dpClassName.equalsIgnoreCase(saveToClass)) {
				// The name combines the thread id and System.nanoTime to keep temporary pages
				// apart. The transform receives the name as the parameter SavePage.
				tempSavePageName = "SavePage" + Thread.currentThread().getId() + System.nanoTime();
				tempSavePage = pegaAPI.createPage(saveToClassName, tempSavePageName);
				dtParamPage.put("SavePage", tempSavePage.getName());
			}

			StringMap bRuleKeys = new HashStringMap();
			bRuleKeys.putString("pxObjClass", "Rule-Obj-Model");
			// The transform is looked up in the data page's class and applied to the data page
			// itself.
			bRuleKeys.putString("pyClassName", dpClassName);
			bRuleKeys.putString("pyModelName", dataTransform);

			runRule(pegaAPI.getThread(), bRuleKeys, dpInstance, dtParamPage);

			if (dpInstance.hasMessages()) {
				oLog.error("Errors found on target save page while applying data transform.");
				throw new PRDeclarePageException("Errors found on target save page while applying data transform");
			}
		}

		// call validate rule only if configured
		if (!StringUtils.isBlank(validateRule)) {
			StringMap aRuleKeys = new HashStringMap();
			aRuleKeys.putString("pxObjClass", "Rule-Obj-Validate");
			aRuleKeys.putString("pyClassName", saveToClass);
			aRuleKeys.putString("pyActivityName", validateRule);
			// When the classes differ, validation runs on the temporary page, and its messages are
			// copied onto the data page so that the single check below sees them.
			if (!dpClassName.equalsIgnoreCase(saveToClass)) {
				runRule(pegaAPI.getThread(), aRuleKeys, tempSavePage, new ParameterPage());
				// add messages to data page object
				if (tempSavePage != null && tempSavePage.hasMessages()) {
					dpInstance.addMessages(tempSavePage);
				}
			} else {
				runRule(pegaAPI.getThread(), aRuleKeys, dpInstance, new ParameterPage());
			}

			if (dpInstance.hasMessages()) {
				oLog.error("Errors found on target save page while applying validate rule");
				throw new PRDeclarePageException("Errors found on target save page while applying validate rule");
			}
		}

		// save the record without commit
		String createRecordactivity = "pxUpdateRecord";

		StringMap aRuleKeys = new HashStringMap();
		aRuleKeys.putString("pxObjClass", "Rule-Obj-Activity");
		aRuleKeys.putString("pyClassName", "@baseclass");
		aRuleKeys.putString("pyActivityName", createRecordactivity);

		ParameterPage pPage = new ParameterPage();
		// The record is written with Commit false and AcquireLock true, so no commit happens here;
		// WriteNow is the caller's flag.
		pPage.put("WriteNow", writeNow);
		pPage.put("Commit", false);
		pPage.put("AcquireLock", true);
		try {
			if (!dpClassName.equalsIgnoreCase(saveToClass)) {
				runRule(pegaAPI.getThread(), aRuleKeys, tempSavePage, pPage);
				// add messages to data page object
				if (tempSavePage != null && tempSavePage.hasMessages()) {
					dpInstance.addMessages(tempSavePage);
				}
			} else {
				runRule(pegaAPI.getThread(), aRuleKeys, dpInstance, pPage);
			}
		} catch (Exception e) {
			// Any failure is logged with its cause and rethrown as a generic Exception without the
			// cause attached.
			oLog.error("Error occured while saving the data page to class " + dpClassName, e);
			throw new Exception("Unable to save datapage");
		}
	}

	/**
	 * Called when save option type is Activity
	 */
	private void callDataPageSaveForActivity(PegaAPI pegaAPI, ClipboardPage dpInstance, DataSaveOption dataSavePlan,
			ParameterPage aParameterPage, boolean writeNow) throws Exception {
		String dpClassName = currentDpClassName.get();
		String activityName = dataSavePlan.getSaveOption();
		// call the activity for save on Data page instance
		StringMap aRuleKeys = new HashStringMap();
		aRuleKeys.putString("pxObjClass", "Rule-Obj-Activity");
		aRuleKeys.putString("pyClassName", dpClassName);
		aRuleKeys.putString("pyActivityName", activityName);

		// The activity's parameters are mapped from the configured activity parameters, the
		// caller's parameters and the data page, and then WriteNow is added.
		ParameterPage activityParamPage = ((DeclarativePageUtilsImpl) ((IPRThread) pegaAPI.getThread()).getDeclarativePageUtils())
				.populateParameterPage(pegaAPI.getThread(), dataSavePlan.getActivityParameters(), aParameterPage, dpInstance, false);
		activityParamPage.put("WriteNow", writeNow);

		try {
			runRule(pegaAPI.getThread(), aRuleKeys, dpInstance, activityParamPage);

		} catch (Exception e) {
			oLog.error("Error occured while saving the data page with activity " + activityName, e);
			throw new Exception("Unable to save datapage");
		}

	}

	private void callDataPageSaveForRoboticAutomation(PegaAPI pegaAPI, ClipboardPage dpInstance, DataSaveOption dataSavePlan,
			ParameterPage aParameterPage, boolean writeNow) throws Exception {
		// set the inputs required on the incoming parameter page for save activity
		String dpClassName = currentDpClassName.get();
		// The robotic inputs are written onto the parameter page returned by
		// pegaAPI.getParameterPage rather than onto a newly created page.
		ParameterPage params = pegaAPI.getParameterPage();
		params.putString("pyReqDataTransform", dataSavePlan.getDataTransformRule());
		// RES data transform is not used for save operation
		params.putString("pyResDataTransform", "");
		params.putString("pyClassName", dataSavePlan.getAppliesToClass());
		params.putString("pyRATimeout",
				String.valueOf(dataSavePlan.getroboticAutomationTimeout()));
		// call the activity for save at declare page level
		StringMap aRuleKeys = new HashStringMap();
		aRuleKeys.putString("pxObjClass", "Rule-Obj-Activity");
		aRuleKeys.putString("pyClassName", dpClassName);

		// This check is case-sensitive, so only the exact lowercase value selects
		// pxCallRoboticAutomation; every other type that reaches this method takes the desktop
		// branch.
		if ("robotic_automation".equals(dataSavePlan.getSaveOptionType())){
			aRuleKeys.putString("pyActivityName", "pxCallRoboticAutomation");
			params.putString("pyRACaseType", dataSavePlan.getRoboticAutomationCaseType());
		}
		else {
			aRuleKeys.putString("pyActivityName", "pxCallRoboticDesktopAutomation");
			params.putString("pyRDAAutomationId", dataSavePlan.getRoboticAutomationId());
		}
		Map<String, String> reqDTParams = dataSavePlan.getDataTransformParameters();
		String dtParamPrefix = "pz_ReqDT_";
		// For each configured transform parameter key, the caller's value is stored under a
		// prefixed key. For example, key Id becomes pz_ReqDT_Id, holding aParameterPage's Id
		// value.
		for (String originalKey: reqDTParams.keySet()) {
			String key = dtParamPrefix + originalKey;
			String val = aParameterPage.getString(originalKey);
			params.putString(key, val);
		}
		params.putAll(dataSavePlan.getDataTransformParameters());
		try {
			runRule(pegaAPI.getThread(), aRuleKeys, dpInstance, params);
		} catch (Exception e) {
			oLog.error("Error occured while saving the data page with activity " + aRuleKeys.getString("pyActivityName"), e);
			throw new Exception("Unable to save datapage");
		}
	}

	/**
	 * Returns true after running an activity or a validate rule, false after a model, and the when
	 * result for a when rule. Any other pxObjClass runs nothing and returns false.
	 */
	boolean runRule(PRThread aThread, StringMap aRuleKeys, ClipboardPage aPrimaryPage, ParameterPage aParamPage) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("run: " + aRuleKeys.toString());
		}
		// A null thread is rejected before an executable is acquired, so there is nothing to pop.
		if (aThread == null) {
			oLog.error("Thread is null");
			throw new IllegalArgumentException("aThread is null"); 
		}
		IExecutable executable = null;
		try {
			executable = PREngineProvider.getSession().getExecutableInstance((IPRThread)aThread);
			if (aRuleKeys.getString("pxObjClass").equals("Rule-Obj-Activity")) {
				executable.doActivity(aRuleKeys, aPrimaryPage, aParamPage);
				return true;
			} else if (aRuleKeys.getString("pxObjClass").equals("Rule-Obj-Validate")) {
				executable.doAction(aRuleKeys, aPrimaryPage, aParamPage);
				return true;
			} else if (aRuleKeys.getString("pxObjClass").equals("Rule-Obj-Model")) {
				executable.applyModel(aPrimaryPage, aRuleKeys, aParamPage);
				return false;
			} else if (aRuleKeys.getString("pxObjClass").equals("Rule-Obj-When")) {
				// The when rule is evaluated inside a stack frame built from the given parameter
				// and primary pages, and the frame is popped even if evaluation throws.
				PRStackFrame frame = executable.pushStackFrame(aParamPage, aPrimaryPage, true, false, PRStackFrame.Type.DEFAULT, "when");
				try {
					return executable.evaluateWhen(aRuleKeys);
				} finally {
					executable.popStackFrame(frame, false);
				}
			}
		} catch (PRRuntimeException pre) {
			oLog.error("Exception occurred while running runRule method."+pre.getMessage());
			throw pre;
		} finally {
			// This pop runs on every path out of the try block, including early returns and
			// exceptions.
			if (executable != null) {
				executable.pop();
			}
		}
		return false;
	}
}
