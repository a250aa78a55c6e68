/*
 * Generates Java source for an RDB-Open step and appends it to the step's FirstUseAssembler.
 * executeActivityMethod first flags the step if it runs under a repeat. It checks required
 * parameters in editing mode and validates the literal OpenClass, then converts RequestType,
 * Access and OpenClass into Java expressions. It marks the consolidated block to end after this
 * step and gets the step page references from ActivityUtilityMethods. It then emits either a
 * direct openRDB call, whose result replaces myStepPage and becomes the step page, or code that
 * queues the open on a child requestor when RunInParallel is true.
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
 * Method RDB-Open
 */
public class MethodRdbOpen implements ExecuteStepMethod {
	public static final String COPYRIGHT="Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodRdbOpen.java,v 1.28 2006/12/14 23:47:13 devuser Exp $"); 

    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        FirstUseAssembler aFUA = aContext.mFUA;

        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // A repeat only adds a message to the step's pyStepsActivityName property. Generation
        // continues normally after it.
        if ( repeatType != null ) {

           // Add message to Method
           ClipboardProperty stepActiName = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
           stepActiName.addMessage("MethodNotAllowedWithRepeat\tRDB-Open");

        }


		// Stays false outside editing, so at execute time only the class check can stop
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
        ClipboardProperty ap = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
        String access = ap.getStringValue();

        ClipboardProperty cp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OpenClass");
 		String classname = cp.getStringValue();
                 
        // validate literal class, and the state of things
        if ((!FUAHelper.validateLiteralClassName(aFUA, cp, classname)) || (isMissingReqParam)) {
            // The return comes before any expression conversion, so a failing step emits no code.
            return;
        }    
                                  
        GeneratedCode genRQT = FUAJavaGenerateHelper.getStringForExpression(requesttype, rp, aFUA, false);
        requesttype = genRQT.getTertiary();
        
        GeneratedCode genACS = FUAJavaGenerateHelper.getStringForExpression(access, ap, aFUA, false);
        access = genACS.getTertiary();        
        
        // Need to generate this for the rule-check, but store the tertiary for the code generation.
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
        // interpretBoolean output is rebuilt as "true" or "false" for the comparison below.
        String sParallelVal = new Boolean(StringUtils.interpretBoolean(sParallel)).toString();            

        // end the consolidated block after this step
        aContext.mMustEndConsolidatedBlock = true;

        // figure/fill in the step page name/string
        // Generate the two parts
        // the name of the java page, and the string of the name of the step page (if applicable)
        String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
        // Element 0 is the Java page object used when the page is created. Element 1 is the
        // page-name expression used later by setStepPage.
        String createPageName = stepNames[0];  // the java object used in create
        String stepPageName = stepNames[1];  // the name expression for the page
 
        // Rdb-open
		if (!"true".equalsIgnoreCase(sParallelVal))
        {
			// createStepPageForOpen runs only on the direct path. Its return value is passed as
			// the first argument to openRDB.
			String pageclass = ActivityUtilityMethods.createStepPageForOpen(aContext, createPageName, classname);
			
			// openval records whether openRDB returned a page. A DatabaseException is only logged
			// and leaves openval false, so it ends in the "not found" failure below. A
			// ConnectionException is rethrown instead.
			aFUA.addCode("boolean openval = false;\n\n")
				.append("try {\n")
				.append("ClipboardPage cp = tools.getDatabase().openRDB(" + pageclass +
                      	", " + requesttype + ", " + access + ", true);\n")
                .append("if (cp != null) {\n")
                .append("myStepPage.replace(cp);\n")
			    .append("openval = true;\n")
			    .append("} else {\n")
			    .append("openval = false;\n")
			    .append("}\n")
                .append("} catch (ConnectionException ce) {\n")
                .append("throw new ResourceUnavailableException(\"RDB-Open failed\",ce.getHandler(),ce);\n")
                .append("} catch (DatabaseException de) {\n")
                .append("oLog.error(\"Error in RDB-Open\", de);\n")
				.append("}\n");

			// if stepPageName has a value
			if ( stepPageName.length() == 0 ||
				 stepPageName.equals("\"\"") ) {
				// For example, an empty name or the two-character text "" becomes the literal null
				// in the setStepPage call.
				stepPageName = "null"; // no value -> constant null
			}
			// The opened page is registered as the step page only on success. Otherwise the step
			// gets a fail status.
			aFUA.addCode("if (openval == true) {\n")
			    .append("pega.setStepPage(").append(stepPageName)
			    .append(", myStepPage);\n")
			    .append("} else {\n")
			    .append("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: not found\", null);\n")
			    .append("}\n");
        }
		else
		{
			// Unlike the direct path, this path emits no setStepPage and no openval check. The
			// child receives tools.getStepPage() under pyObject.
			aFUA.addCode("try {\n");          

	        aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
	        aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Open\");\n");
	        aFUA.addCode("   ciParamPage.put(\"ClassName\", " + classname + ");\n");
	        aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
	        aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");	        

	        aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");    	      
	        aFUA.addCode("   ClipboardPage objPage = tools.getStepPage();\n");  	

	        aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");  	
	        aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
	        // A null result and any exception both add the same fail status to the step instead of
	        // throwing.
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
