/*
 * Generates Java source for an activity step that lists records through listRDB into a browse
 * page. RequestType, Access and ClassName are resolved the same way as for the other relational
 * methods, and a message is attached when a resolved expression still has an unresolved assembly
 * error. MaxRecords and BrowsePage are then resolved. The generated code first declares
 * myBrowseSQLPage, chosen from the browse page parameter and the step page. After that, the
 * RunInParallel flag decides whether the code sets list properties on that page and calls listRDB
 * directly, or queues a child batch activity. When both ApplyDeclaratives and RunInParallel are
 * true, a message is added but code is still generated.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodRdbList implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodRdbList.java 0 2019-10-10 14:59:03Z - $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;
        boolean isMissingReqParam = false;

        if (aContext.mFUA.isEditing())
        {
            if ( !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName) )
            {
                isMissingReqParam = true;
            }
        }
        ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
        String requesttype = requestTypeRef.getStringValue();
        CodeGenerator requestCode = aFUA.getStringForExpression(requesttype, requestTypeRef, false, true);
        requesttype = requestCode.getTertiary();
        // The message is only attached to the property. Generation continues with whatever
        // tertiary text was produced.
        if ( requestCode.getHasUnresolvedAssemblyError() )
        {
            requestTypeRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRequestType field is mandatory");
        }
        ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
        String access = accessRef.getStringValue();
        CodeGenerator accessCode = aFUA.getStringForExpression(access, accessRef, false, true);
        access = accessCode.getTertiary();
        if ( accessCode.getHasUnresolvedAssemblyError() )
        {
            accessRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzAccess Field Mandatory");
        }

        ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
        String className = classNameRef.getStringValue();
        // The return happens after the RequestType and Access messages above, so those messages
        // survive even when no code is emitted.
        if ( !aFUA.validateLiteralClassName(classNameRef, className) || isMissingReqParam)
        {
            return;
        }
        CodeGenerator classNameCode = aFUA.getStringForExpression(className, classNameRef, false, true);
        className = classNameCode.getTertiary();
        // This check runs only for a class name that passed literal validation, because invalid
        // ones returned above.
        if ( classNameCode.getHasUnresolvedAssemblyError() )
        {
            classNameRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzClassName Mandatory");
        }
        if (aFUA.isEditing())
        {
            ActivityUtilityMethods.verifyConnectRuleExists(aContext, className, requestTypeRef, requesttype, access);
        }

        ClipboardProperty maxRecordsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxRecords");
        String maxrecords = maxRecordsRef.getStringValue();
        // MaxRecords and BrowsePage pass true as the third argument, unlike the three connect
        // parameters. Their resolved text goes straight into setValue and put calls.
        CodeGenerator maxRecordCode = aFUA.getStringForExpression(maxrecords, maxRecordsRef, true, true);
        maxrecords = maxRecordCode.getTertiary();

        ClipboardProperty browsePageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("BrowsePage");
        String browsepage = browsePageRef.getStringValue();
        String browsepageTer = null;
        CodeGenerator browsePageCode = aFUA.getStringForExpression(browsepage, browsePageRef, true, true);
        browsepageTer = browsePageCode.getTertiary();

        ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
        String sParallel = runInParallelRef.getStringValue();
        // Normalised to "true" or "false" text, so the plain equals comparisons below are
        // reliable.
        String parallelVal = (new Boolean(StringUtils.interpretBoolean(sParallel))).toString();

        ClipboardProperty applyDeclarativesRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ApplyDeclaratives");
        String applyDeclaratives = applyDeclarativesRef.getStringValue();
        String applyDeclarativesVal = (new Boolean(StringUtils.interpretBoolean(applyDeclaratives))).toString();

        // This combination only produces a warning message. The parallel branch never passes
        // ApplyDeclaratives to the child activity, so the flag has no effect there.
        if ((applyDeclarativesVal.equals("true")) && (parallelVal.equals("true")))
        {
             applyDeclarativesRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid Specification For ApplyDeclaratives");
        }

        // There are three cases. With no browse page and no step page, a new list page is named
        // pySQLBrowse. With a browse page, that expression names the new page. With only a step
        // page name (for example BrowsePage empty and step page MyList), the third branch decides
        // at run time. The browse page text is unquoted first, so an empty quoted literal also
        // counts as empty.
        if (StringUtils.unquote(browsepageTer).length() == 0 && aContext.mCurrentStepContext.mStepPageName.length() == 0)
        {
            aFUA.addCode("ClipboardPage myBrowseSQLPage = tools.getThread()").append(".createPage(\"Code-Pega-List\", \"pySQLBrowse\");\n");
        }
        else if (StringUtils.unquote(browsepageTer).length() > 0)
        {
            aFUA.addCode("ClipboardPage myBrowseSQLPage = tools.getThread()").append(".createPage(\"Code-Pega-List\", ").append(browsepageTer).append(");\n");
        }
        else
        {
            // The generated code reuses the runtime step page when one exists; otherwise it
            // creates a list page with the step page name. A reused page of an unrelated class
            // only logs a warning and is still used.
            aFUA.addCode("ClipboardPage myBrowseSQLPage;\n");
            aFUA.addCode("if (myStepPage == null) {\n");
            aFUA.addCode("myBrowseSQLPage = tools.getThread().createPage(\"Code-Pega-List\", \"").append(
                    aContext.mCurrentStepContext.mStepPageName).append("\");\n");
            aFUA.addCode("} else {\n");
            aFUA.addCode("myBrowseSQLPage = myStepPage;\n").append(
                    "String thisPageClass = myStepPage.getClassName();\n").append(
                    "if (!thisPageClass.equals(\"Code-Pega-List\") && !pz_Dictionary.getClassInfo(\"Code-Pega-List\").isAncestorOf(thisPageClass)) {")
                    .append("oLog.warn(\"Unexpected class for list page: ").append(
                            aContext.mCurrentStepContext.mStepPageName).append(
                            " should be of class Code-Pega-List or one of its subclasses.\"").append(");\n")
                    .append("}\n").append("}\n");
        }

        if (!"true".equalsIgnoreCase(parallelVal)) {
            aFUA.addCode("// set pyObjClass property on pySQLBrowse page\n");
            aFUA.addCode("ClipboardProperty var_pySQLBrowse_pyObjClass;\n");
            aFUA.addCode("var_pySQLBrowse_pyObjClass = myBrowseSQLPage.getProperty(\".pyObjClass\");\n");
            // The className expression is pasted in as generated source, so the page's class
            // property receives the runtime value of that expression.
            aFUA.addCode("var_pySQLBrowse_pyObjClass.setValue(" + className + ");\n");
            aFUA.addCode("\n");
            aFUA.addCode("// set pyMaxRecords property on pySQLBrowse page\n");
            aFUA.addCode("ClipboardProperty var_pySQLBrowse_pyMaxRecords;\n");
            aFUA.addCode("var_pySQLBrowse_pyMaxRecords = myBrowseSQLPage.getProperty(\".pyMaxRecords\");\n");
            aFUA.addCode("var_pySQLBrowse_pyMaxRecords.setValue(" + maxrecords + ");\n\n");
            aFUA.addCode("/* Set whether declaratives should be performed on the results. */");
            aFUA.addCode("final ClipboardProperty var_pySQLBrowse_pyApplyDeclarativesForRDB = myBrowseSQLPage.getProperty(\"pyApplyDeclarativesForRDB\");\n");
            // applyDeclarativesVal is either true or false, so the generated code always stores
            // the string "true" or "false".
            aFUA.addCode("var_pySQLBrowse_pyApplyDeclarativesForRDB.setValue(\"" + applyDeclarativesVal + "\");\n\n");
            // listRDB fills myBrowseSQLPage. Unlike the delete method, a DatabaseException here
            // both logs and adds a fail status, while a ConnectionException still aborts with
            // ResourceUnavailableException.
            aFUA.addCode("try {\n").append(
                    "tools.getDatabase().listRDB(myBrowseSQLPage, " + requesttype + ", " + access + ", true);\n")
                    .append("} catch (ConnectionException ce) {\n").append(
                            "throw new ResourceUnavailableException(\"RDB-List failed\",ce.getHandler(),ce);\n").append(
                            "} catch (DatabaseException de) {\n").append("oLog.error(\"Error in RDB-List\", de);\n")
                    .append("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: Error in RDB-List\", null);\n")
                    .append("}\n");
        }
        else
        {
            // The child receives the browse page as its object, along with MaxRecords and the
            // BrowsePage expression, so it works on the same page declared above.
            aFUA.addCode("try {\n");
            aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
            aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-List\");\n");
            aFUA.addCode("   ciParamPage.put(\"ClassName\", " + className + ");\n");
            aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
            aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");
            aFUA.addCode("   ciParamPage.put(\"MaxRecords\", " + maxrecords + ");\n");
            aFUA.addCode("   ciParamPage.put(\"BrowsePage\", " + browsepageTer + ");\n");
            aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
            aFUA.addCode("   ClipboardPage objPage = myBrowseSQLPage;\n");
            aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");
            aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
            aFUA.addCode("   if (o==null) {\n");
            aFUA.addCode("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
            aFUA.addCode("   }\n");
            aFUA.addCode("}\n");
            aFUA.addCode("catch(Exception e) {\n");
            // Any exception while building or queueing the request is swallowed into a fail
            // status, with the same message as a null result.
            aFUA.addCode("   tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
            aFUA.addCode("}\n");
        }
        return;
    }
};
