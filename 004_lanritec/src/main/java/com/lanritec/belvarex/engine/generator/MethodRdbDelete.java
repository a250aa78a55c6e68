/*
 * Generates Java source for an RDB-Delete activity step and appends it to the step's
 * FirstUseAssembler. executeActivityMethod reads the RequestType, Access, ClassName and
 * RunInParallel parameters from the step's named-parameter page and turns the first three into
 * Java expressions with FUAJavaGenerateHelper. It returns without emitting anything when ClassName
 * fails literal validation, or when required parameters are missing in editing mode. Otherwise it
 * appends either a direct deleteRDB call wrapped in error handling, or, when RunInParallel is
 * true, code that packs the same values into a ParameterPage and queues a batch activity on a
 * child requestor.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/** 
 * Method RDB-Delete implementation.
 */
public class MethodRdbDelete implements ExecuteStepMethod {
	public static final String COPYRIGHT="Copyright (c) 2003  Example Corp.";
	
    public static final String VERSION = ModuleVersion.register("$Id: MethodRdbDelete.java,v 1.22 2006/12/14 23:47:11 devuser Exp $"); 

    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        FirstUseAssembler aFUA = aContext.mFUA;
		// Stays false outside editing, so at execute time a missing parameter never stops code
		// generation.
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
        // getTertiary gives the Java expression text that is spliced into the emitted source; it
        // replaces the raw property value. Access and ClassName are handled the same way.
        requesttype = genRQT.getTertiary();
        
        ClipboardProperty ap = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
 		String access = ap.getStringValue();
        GeneratedCode genACS = FUAJavaGenerateHelper.getStringForExpression(access, ap, aFUA, false);
        access = genACS.getTertiary();        
        
        ClipboardProperty cp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
 		String classname = cp.getStringValue();
                 
        // validate literal class, and the state of things
        if ((!FUAHelper.validateLiteralClassName(aFUA, cp, classname)) || (isMissingReqParam)) {
            // Returning here leaves no code emitted for this step. The literal check sees the raw
            // ClassName value, because the conversion happens only after it.
            return;
        }    
		         
        GeneratedCode genCLS = FUAJavaGenerateHelper.getStringForExpression(classname, cp, aFUA, false);
        classname = genCLS.getTertiary();  
        
        if (aFUA.isEditing()) { // not doing this during execute.
        	// Receives the converted class name and request type, plus the RequestType property
        	// rp.
        	ActivityUtilityMethods.verifyConnectRuleExists(aContext,
        												    classname,
															rp,
															requesttype,
															access);
        }

        ClipboardProperty InParallel = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
 		String sParallel = InParallel.getStringValue();
        // interpretBoolean output is rebuilt as the string "true" or "false", so the comparison
        // below sees a canonical value rather than whatever text the user typed.
        String sParallelVal = new Boolean(StringUtils.interpretBoolean(sParallel)).toString();            
 		// Rdb-delete
		if (!"true".equalsIgnoreCase(sParallelVal))
        {
			// Direct path. A ConnectionException is rethrown as ResourceUnavailableException, so
			// the step fails hard. A DatabaseException is only logged, and the generated code then
			// carries on.
			aFUA.addCode("try {\n")
                .append("tools.getDatabase().deleteRDB(" + classname +
                ", " + requesttype + ", " + access + ", false);\n")
                .append("} catch (ConnectionException ce) {\n")
                .append("throw new ResourceUnavailableException(\"RDB-Delete failed\",ce.getHandler(),ce);\n")
                .append("} catch (DatabaseException de) {\n")
                .append("oLog.error(\"Error in RDB-Delete\", de);\n")
        		.append("}\n");
        }
        else
        {		
	        // Parallel path. The generated code does not call the database. It describes the
	        // request on a ParameterPage, with RDBFunction set to RDB-Delete, and hands it to the
	        // ChildInvoke activity of Rule-RDB-SQL through queueBatchActivity.
	        aFUA.addCode("try {\n"); 
	
	        aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
	        aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Delete\");\n");
	        aFUA.addCode("   ciParamPage.put(\"ClassName\", " + classname + ");\n");
	        aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
	        aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");
	
	        aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");    	      
	        aFUA.addCode("   ClipboardPage objPage = tools.getStepPage();\n");  	

	        // The current step page is stored under pyObject on the new primary page, which is
	        // passed to the child request.
	        aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");  	
	        aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
	        // A null result and any exception both add the same fail status to the step, so this
	        // path reports failure instead of throwing.
	        aFUA.addCode("   if (o==null) {\n");
	        aFUA.addCode("      tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
	        aFUA.addCode("   }\n");
	        aFUA.addCode("}\n");
	        aFUA.addCode("catch(Exception e) {\n");
	        aFUA.addCode("   tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
	        aFUA.addCode("}\n");
        }
    }
	
}
