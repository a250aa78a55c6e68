/*
 * Generates Java source for an RDB-List step and appends it to the step's FirstUseAssembler.
 * executeActivityMethod converts RequestType, Access, ClassName, MaxRecords and BrowsePage into
 * Java expressions and adds messages for required fields that stay unresolved. It returns without
 * emitting code when validation fails. It then decides how the generated code gets
 * myBrowseSQLPage, using the BrowsePage value and the step page name. Finally it emits either a
 * direct listRDB call, after setting pyObjClass, pyMaxRecords and pyApplyDeclarativesForRDB on
 * that page, or code that queues the request on a child requestor when RunInParallel is true.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/* ====================================================
 *
 * Method RDB-List
 */
public class MethodRdbList implements ExecuteStepMethod {
	public static final String COPYRIGHT="Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodRdbList.java,v 1.28 2006/12/14 23:47:14 devuser Exp $"); 

    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        FirstUseAssembler aFUA = aContext.mFUA;
		// Stays false outside editing, so a missing parameter only stops generation while editing.
		boolean isMissingReqParam = false;
        if (aContext.mFUA.isEditing()) // required parameters are only checked while editing
        {
                if (! ActivityUtilityMethods.validateRequiredMethodParameters( aContext, aContext.mCurrentStepContext.mStepMethodName ))
                {
                        isMissingReqParam = true;
                }
        }

		ClipboardProperty rp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
        String requesttype = rp.getStringValue();
        GeneratedCode genRQT = FUAJavaGenerateHelper.getStringForExpression(requesttype, rp, aFUA, false);
        requesttype = genRQT.getTertiary();
		// An unresolved expression only adds a message to the parameter. Generation still
		// continues with the tertiary text.
		if (genRQT.getHasUnresolvedAssemblyError()) {
			rp.addMessage("RequestType field is mandatory.");
		}
        ClipboardProperty ap = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
        String access = ap.getStringValue();
        GeneratedCode genACS = FUAJavaGenerateHelper.getStringForExpression(access, ap, aFUA, false);
        access = genACS.getTertiary();
		if (genACS.getHasUnresolvedAssemblyError()) {
			ap.addMessage("Access field is mandatory.");
		}

		ClipboardProperty cp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
 		String className = cp.getStringValue();
                 
        // validate literal class, and the state of things
        if ((!FUAHelper.validateLiteralClassName(aFUA, cp, className)) || (isMissingReqParam)) {
            // The RequestType and Access messages are added before this return. The ClassName
            // message below is reached only when validation passes.
            return;
        }      

		GeneratedCode genCLS = FUAJavaGenerateHelper.getStringForExpression(className, cp, aFUA, false);
        // The tertiary expression is used for the rule check, for the pyObjClass value and for the
        // child parameters.
        className = genCLS.getTertiary();  
		if (genCLS.getHasUnresolvedAssemblyError()) {
			cp.addMessage("Classname field is mandatory.");
		}
                                  
           
        if (aFUA.isEditing()) { // not doing this during execute.
        	ActivityUtilityMethods.verifyConnectRuleExists(aContext,
        												    className,
															rp,
															requesttype,
															access);
        }

        ClipboardProperty MaxRecords = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxRecords");
 		String maxrecords = MaxRecords.getStringValue();
        // The last argument is true here and for BrowsePage, but false for the three required
        // fields.
        GeneratedCode genMR = FUAJavaGenerateHelper.getStringForExpression(maxrecords, MaxRecords, aFUA, true);
        maxrecords = genMR.getTertiary();
       
        
        ClipboardProperty BrowsePage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("BrowsePage");
 		String browsepage = BrowsePage.getStringValue();
        GeneratedCode genBP = null;
		String browsepageTer = null;
		genBP = FUAJavaGenerateHelper.getStringForExpression(browsepage, BrowsePage, aFUA, true);
        browsepageTer = genBP.getTertiary();
        
        ClipboardProperty InParallel = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
 		String sParallel = InParallel.getStringValue();
        // interpretBoolean output is rebuilt as the string "true" or "false", so the later
        // comparisons see a canonical value.
        String parallelVal = new Boolean(StringUtils.interpretBoolean(sParallel)).toString();            

        ClipboardProperty applyDeclaratives = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ApplyDeclaratives");
        String ad = applyDeclaratives.getStringValue();
        // The same normalization lets the equals("true") checks below compare exact strings.
        String applyDeclarativesVal = new Boolean(StringUtils.interpretBoolean(ad)).toString();

        if (applyDeclarativesVal.equals("true") && parallelVal.equals("true")) {
            // The conflict only adds a message and the step is still generated. In the parallel
            // branch, ApplyDeclaratives is never passed to the child.
            applyDeclaratives.addMessage("ApplyDeclaratives may not be specified along with RunInParallel");
        }

        // There are three cases, checked on the BrowsePage expression after StringUtils.unquote.
        // If both it and the step page name are empty, the code creates a new list page named
        // pySQLBrowse. If BrowsePage is not empty, it creates a page named by that expression.
        // Otherwise the step page name decides. For example, an empty BrowsePage with step page
        // MyList takes the third branch.
        if ((StringUtils.unquote(browsepageTer)).length() == 0 && aContext.mCurrentStepContext.mStepPageName.length() == 0 ) {
            aFUA.addCode("ClipboardPage myBrowseSQLPage = tools.getThread().createPage(\"Code-Pega-List\", \"pySQLBrowse\");\n");
        } else if ((StringUtils.unquote(browsepageTer)).length() > 0) {
            aFUA.addCode("ClipboardPage myBrowseSQLPage = tools.getThread().createPage(\"Code-Pega-List\", " + browsepageTer + ");\n");			            
        } else  {  
            // In the third case the generated code reuses myStepPage when it exists. It only logs
            // a warning through oLog if that page's class is neither the list class nor one of its
            // descendants. When myStepPage is null, it creates a list page named after the step
            // page.
            aFUA.addCode("ClipboardPage myBrowseSQLPage;\n");            

            aFUA.addCode("if (myStepPage == null) {\n");
            // The step page name is placed between quotes as literal text, not as a generated
            // expression.
            aFUA.addCode("myBrowseSQLPage = tools.getThread().createPage(\"Code-Pega-List\", \"" + aContext.mCurrentStepContext.mStepPageName + "\");\n");            
            aFUA.addCode("} else {\n");            
            aFUA.addCode("myBrowseSQLPage = myStepPage;\n")
                .append("Dictionary pzDictionary = tools.getThread().getDictionary();\n")
                .append("String thisPageClass = myStepPage.getClassName();\n")
                .append("if (!thisPageClass.equals(\"Code-Pega-List\") && !pzDictionary.getClassInfo(\"Code-Pega-List\").isAncestorOf(thisPageClass)) {")
                .append("oLog.warn(\"Unexpected class for list page: ")
                .append(aContext.mCurrentStepContext.mStepPageName)
                .append(" should be of class Code-Pega-List or one of its subclasses.\"")
                .append(");\n")
                .append("}\n")
                .append("}\n");
        }

 		// Rdb-List
		if (!"true".equalsIgnoreCase(parallelVal))
        {

	        // listRDB receives only the page, the request type and the access value. The class and
	        // the record limit reach it only through these properties, so these setters must come
	        // before the call in the emitted code.
	        aFUA.addCode("// set pyObjClass property on pySQLBrowse page\n");
	        aFUA.addCode("ClipboardProperty var_pySQLBrowse_pyObjClass;\n");
	        aFUA.addCode("var_pySQLBrowse_pyObjClass = myBrowseSQLPage.getProperty(\".pyObjClass\");\n");
	        aFUA.addCode("var_pySQLBrowse_pyObjClass.setValue(" + className + ");\n");
	        aFUA.addCode("\n");

	        aFUA.addCode("// set pyMaxRecords property on pySQLBrowse page\n");
	        aFUA.addCode("ClipboardProperty var_pySQLBrowse_pyMaxRecords;\n");
	        aFUA.addCode("var_pySQLBrowse_pyMaxRecords = myBrowseSQLPage.getProperty(\".pyMaxRecords\");\n");
	        aFUA.addCode("var_pySQLBrowse_pyMaxRecords.setValue(" + maxrecords + ");\n\n");			
        
            // Set pyApplyDeclarativesForRDB property on pySQLBrowse page
            aFUA.addCode("/* Set whether declaratives should be performed on the results. */");
            aFUA.addCode("final ClipboardProperty "+
                     "var_pySQLBrowse_pyApplyDeclarativesForRDB = " +
                     "myBrowseSQLPage.getProperty(\"pyApplyDeclarativesForRDB\");\n");
            // The flag is emitted as a quoted string literal, either "true" or "false".
            aFUA.addCode("var_pySQLBrowse_pyApplyDeclarativesForRDB.setValue(" + "\""+ applyDeclarativesVal + "\");\n\n");

			// A ConnectionException is rethrown as ResourceUnavailableException. A
			// DatabaseException is only logged, so the step continues.
			aFUA.addCode("try {\n")        	         
                .append("tools.getDatabase().listRDB(myBrowseSQLPage, " + requesttype +
	            ", "  + access + ", true);\n")	           
	        	.append("} catch (ConnectionException ce) {\n")
	        	.append("throw new ResourceUnavailableException(\"RDB-List failed\",ce.getHandler(),ce);\n")
	        	.append("} catch (DatabaseException de) {\n")
	        	.append("oLog.error(\"Error in RDB-List\", de);\n")
	        	.append("}\n");
        }
		else
		{
			// The parallel path also passes MaxRecords and BrowsePage on the ParameterPage, for
			// the ChildInvoke activity of Rule-RDB-SQL.
			aFUA.addCode("try {\n");          

	        aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
	        aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-List\");\n");
	        aFUA.addCode("   ciParamPage.put(\"ClassName\", " + className + ");\n");
	        aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
	        aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");	        
	        aFUA.addCode("   ciParamPage.put(\"MaxRecords\", " + maxrecords + ");\n");
	        aFUA.addCode("   ciParamPage.put(\"BrowsePage\", " + browsepageTer + ");\n");
	        
	        aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");    	      
	        // Unlike RDB-Delete and RDB-Open, the child here gets the list page chosen above, not
	        // the step page.
	        aFUA.addCode("   ClipboardPage objPage = myBrowseSQLPage;\n");
	        
	        aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");  	
	        aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
	        // A null result and any exception both add the same fail status to the step instead of
	        // throwing.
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
