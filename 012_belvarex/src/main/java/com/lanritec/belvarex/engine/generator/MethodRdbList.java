/*
 * Generates Java for a list step that fills a list page from the database, either by calling
 * tools.getDatabase().listRDB inline or by queueing a batch activity. RequestType, Access and
 * ClassName are treated as mandatory expressions: when the helper reports an unresolved error, a
 * message is attached to that parameter, but generation still continues. MaxRecords and BrowsePage
 * are optional, while RunInParallel and ApplyDeclaratives are reduced to the text true or false.
 * The emitted code always declares the target variable myBrowseSQLPage first, and both the inline
 * and the queued form then work on it.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *  Generates code for the RDB-List step method
 *
 */
public class MethodRdbList implements ExecuteStepMethod {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

	/** Version Details */
	public static final String VERSION = ModuleVersion.register("$Id: MethodRdbList.java,v 1.24 2006/04/26 21:10:24 devuser Exp $");

	/**
	 *  Generates the list call, either inline or queued to a child requestor
	 *
	 * @param  aContext   assembler context of the current step
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

		// First Parameter -> RequestType
    	ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
		String requesttype = requestTypeRef.getStringValue();
		GeneratedCode requestCode = FUAJavaGenerateHelper.getStringForExpression(requesttype,
				requestTypeRef, aContext.mFUA, false);
		requesttype = requestCode.getTertiary();
		// The message goes onto the parameter property itself, so the error is reported against
		// that field, while the unresolved text is still spliced into the emitted code below.
		if (requestCode.getHasUnresolvedAssemblyError()) {
			requestTypeRef.addMessage("RequestType field is mandatory.");
		}

		// Second Param -> Access
		ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
		String access = accessRef.getStringValue();
		GeneratedCode accessCode = FUAJavaGenerateHelper.getStringForExpression(access,
				accessRef, aContext.mFUA, false);
		access = accessCode.getTertiary();
		if (accessCode.getHasUnresolvedAssemblyError()) {
			accessRef.addMessage("Access field is mandatory.");
		}

		// Third Param -> ClassName
   		ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
		String className = classNameRef.getStringValue();
		GeneratedCode classNameCode = FUAJavaGenerateHelper.getStringForExpression(className,
				classNameRef, aContext.mFUA, false);
		className = classNameCode.getTertiary();
		if (classNameCode.getHasUnresolvedAssemblyError()) {
			classNameRef.addMessage("Classname field is mandatory.");
		}

		// Optional Param -> MaxRecords
   		ClipboardProperty maxRecordsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxRecords");
		String maxrecords = maxRecordsRef.getStringValue();
		// The optional MaxRecords and BrowsePage pass true as the last helper argument, whereas
		// the three mandatory parameters pass false.
		GeneratedCode maxRecordCode = FUAJavaGenerateHelper.getStringForExpression(maxrecords,
				maxRecordsRef, aContext.mFUA, true);
		maxrecords = maxRecordCode.getTertiary();

		//  Params -> BrowsePage
   		ClipboardProperty browsePageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("BrowsePage");
		String browsepage = browsePageRef.getStringValue();
		// browsepageTer holds expression text that may still be quoted; the checks below unquote
		// it before testing its length.
		String browsepageTer = null;
		GeneratedCode browsePageCode = FUAJavaGenerateHelper.getStringForExpression(browsepage,
				browsePageRef, aContext.mFUA, true);
		browsepageTer = browsePageCode.getTertiary();

		// Param -> RunInParallel - do we run this asynchronously
   		ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
		String sParallel = runInParallelRef.getStringValue();
		String parallelVal = (new Boolean(StringUtils.interpretBoolean(sParallel))).toString();

		// Param -> Apply declaratives - do we fire declaratives.
   		ClipboardProperty applyDeclarativesRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ApplyDeclaratives");
		String applyDeclaratives = applyDeclarativesRef.getStringValue();
		String applyDeclarativesVal = (new Boolean(StringUtils.interpretBoolean(applyDeclaratives))).toString();

		// The conflict only adds a message and generation goes on; the parallel form never
		// forwards ApplyDeclaratives in any case.
		if (applyDeclarativesVal.equals("true") && parallelVal.equals("true")) {
			applyDeclarativesRef.addMessage("ApplyDeclaratives may not be specified along with RunInParallel");
		}

		// Page choice in order: with no BrowsePage and no step page, a new page named pySQLBrowse
		// is created. A non-empty BrowsePage creates a page under that expression, for example
		// "MyList" unquotes to MyList with length 5. Otherwise the step page is used, or is
		// created under the step page name if myStepPage is null at run time.
		if (StringUtils.unquote(browsepageTer).length() == 0
				&& aContext.mCurrentStepContext.mStepPageName.length() == 0) {
			aFUA.addCode("ClipboardPage myBrowseSQLPage = tools.getThread()").append(
					".createPage(\"Code-Pega-List\", \"pySQLBrowse\");\n");
		} else if (StringUtils.unquote(browsepageTer).length() > 0) {
			aFUA.addCode("ClipboardPage myBrowseSQLPage = tools.getThread()").append(
					".createPage(\"Code-Pega-List\", " + browsepageTer + ");\n");
		} else {

			// The variable is declared without a value so that the run-time null check below can
			// assign it on either path.
			aFUA.addCode("ClipboardPage myBrowseSQLPage;\n");

			aFUA.addCode("if (myStepPage == null) {\n");
			aFUA.addCode("myBrowseSQLPage = tools.getThread().createPage(\"Code-Pega-List\", \"")
					.append(aContext.mCurrentStepContext.mStepPageName).append("\");\n");
			aFUA.addCode("} else {\n");
			// An existing step page is reused as is; a class other than the list class or one of
			// its descendants only logs a warning, and the list still runs against that page.
			aFUA.addCode("myBrowseSQLPage = myStepPage;\n").append(
					"Dictionary pzDictionary = tools.getThread().getDictionary();\n").append("String thisPageClass = myStepPage.getClassName();\n").append("if (!thisPageClass.equals(\"Code-Pega-List\") && !pzDictionary.getClassInfo(\"Code-Pega-List\").isAncestorOf(thisPageClass)) {").append("oLog.warn(\"Unexpected class for list page: " + aContext.mCurrentStepContext.mStepPageName + " should be of class Code-Pega-List or one of its subclasses.\"").append(");\n").append("}\n").append("}\n");
		}

		// The inline form writes pyObjClass, pyMaxRecords and pyApplyDeclarativesForRDB onto the
		// list page before the listRDB call.
		if (!"true".equalsIgnoreCase(parallelVal)) {

			aFUA.addCode("// set pyObjClass property on pySQLBrowse page\n");
			aFUA.addCode("ClipboardProperty var_pySQLBrowse_pyObjClass;\n");
			aFUA.addCode("var_pySQLBrowse_pyObjClass = myBrowseSQLPage.getProperty(\".pyObjClass\");\n");
			aFUA.addCode("var_pySQLBrowse_pyObjClass.setValue(" + className + ");\n");
			aFUA.addCode("\n");

			aFUA.addCode("// set pyMaxRecords property on pySQLBrowse page\n");
			aFUA.addCode("ClipboardProperty var_pySQLBrowse_pyMaxRecords;\n");
			aFUA.addCode("var_pySQLBrowse_pyMaxRecords = myBrowseSQLPage.getProperty(\".pyMaxRecords\");\n");
			aFUA.addCode("var_pySQLBrowse_pyMaxRecords.setValue(" + maxrecords + ");\n\n");

			aFUA.addCode("/* Set whether declaratives should be performed on the results. */");
			aFUA.addCode("final ClipboardProperty var_pySQLBrowse_pyApplyDeclarativesForRDB = myBrowseSQLPage.getProperty(\"pyApplyDeclarativesForRDB\");\n");
			// applyDeclarativesVal is always true or false, so it is emitted as a quoted literal
			// rather than as an expression.
			aFUA.addCode("var_pySQLBrowse_pyApplyDeclarativesForRDB.setValue(\"" + applyDeclarativesVal + "\");\n\n");

			// Connection failures stop the activity, while other database errors are logged
			// and mark the step as failed.
			aFUA.addCode("try {\n").append(
				"tools.getDatabase().listRDB(myBrowseSQLPage, " + requesttype + ", " + 
				access + ", true);\n").append("} catch (ConnectionException ce) {\n").append("throw new ResourceUnavailableException(\"RDB-List failed\",ce.getHandler(),ce);\n").append("} catch (DatabaseException de) {\n").append("oLog.error(\"Error in RDB-List\", de);\n").append("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: Error in RDB-List\", null);\n").append("}\n");

		} else {
			// Unlike the inline form, no properties are set on the list page here; ClassName,
			// MaxRecords and the other values travel in the parameter page instead.
			aFUA.addCode("try {\n");
			aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
			aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-List\");\n");
			aFUA.addCode("   ciParamPage.put(\"ClassName\", " + className + ");\n");
			aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
			aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");
			aFUA.addCode("   ciParamPage.put(\"MaxRecords\", " + maxrecords + ");\n");
			// BrowsePage is forwarded as raw expression text, even when the page was created as
			// pySQLBrowse or under the step page name.
			aFUA.addCode("   ciParamPage.put(\"BrowsePage\", " + browsepageTer + ");\n");

			aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
			// The list page itself, rather than the step page, is placed under pyObject, so the
			// queued activity receives the page chosen above.
			aFUA.addCode("   ClipboardPage objPage = myBrowseSQLPage;\n");
			aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");
			aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
			// Failure to queue, whether through a null return or an exception, adds a fail status
			// to the step instead of throwing.
			aFUA.addCode("   if (o==null) {\n");
			aFUA.addCode("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
			aFUA.addCode("   }\n");
			aFUA.addCode("}\n");
			aFUA.addCode("catch(Exception e) {\n");
			aFUA.addCode("   tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
			aFUA.addCode("}\n");
		}

	}

}
