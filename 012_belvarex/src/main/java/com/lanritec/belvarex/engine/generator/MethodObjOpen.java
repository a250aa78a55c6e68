package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * MethodObjOpen.java is the class that generates the code for the Obj-Open
 * step method. This method reads the step page by key and opens it from the database.
 * Its parameters are the class to open "OpenClass", the lock information page
 * "LockInfoPage", whether the instance should be locked "Lock", whether the lock
 * is released on commit "ReleaseOnCommit", and the key properties to set
 * "PropertyName" / "PropertyValue".
 */
public class MethodObjOpen  implements ExecuteStepMethod 
{
	public static final String COPYRIGHT = 
			"Copyright (c) 2003  Example Software Corp." ;

	public static final String VERSION = 
			ModuleVersion.register("$Id: MethodObjOpen.java,v 1.24 2006/05/09 19:25:39 devuser1 Exp $");

public MethodObjOpen()
{
	super();
}

/**
 * Generate the code for the Obj-Open step.
 * @param aContext ActivityAssemblerContext
 */
public void executeActivityMethod(ActivityAssemblerContext aContext)
{
	// A repeat type only adds a message to the step; generation still continues after it.
	String		repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
	
	// Deal with any repeating context.
	if (repeatType != null)
	{
		ClipboardProperty cpMyActivity = aContext.mCurrentStepContext.mStepDefinition
			.getProperty("pyStepsActivityName");
		cpMyActivity.addMessage("MethodNotAllowedWithRepeat\tObj-Open");
	}
	
	// The Obj-Open step method generates a statement that defines and sets the
	// current step page. This page is immediately used. Therefore we must make
	// sure that we start a new consolidated block.
	aContext.mMustEndConsolidatedBlock = true;
	
	// -- Build the code that references the step page.
	String[] 	stepNames = ActivityUtilityMethods.generateStepPageReference( aContext );
	// Index 0 is the name used to create the empty page and index 1 is the expression naming the
	// step page in generated code.
	String		createPageName = stepNames[0];
	String		stepPageName = stepNames[1];
	
	// The parameter 'OpenClass' holds the class used to read the instance.
	ClipboardProperty cpOpenClassRef =
		aContext.mCurrentStepContext.mStepNamedParm.getProperty("OpenClass");
	String openclass = cpOpenClassRef.getStringValue();
	
	// Similar to Lock page being an expression, openclass can also be an expression
    // We need to get the value of that, instead of just the unquoted string
    
	// These are the possible lock values: "", {expression}, constant string.
	ClipboardProperty cpLockInfoPage =
		aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
	String sLockInfoPageValue = cpLockInfoPage.getStringValue();
	GeneratedCode gcLockInfoPageName = FUAJavaGenerateHelper.getStringForExpression(sLockInfoPageValue,
		cpLockInfoPage, aContext.mFUA,true);
	String sLockInfoPageName = gcLockInfoPageName.getTertiary();
	
	ClipboardProperty cpBooleanValue =
		aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
	// Any Lock value that interpretBoolean does not read as true becomes the literal "false", so
	// only "true" or "false" is ever spliced into the generated open call.
	String sLock = String.valueOf(StringUtils.interpretBoolean(cpBooleanValue.toString()));

	cpBooleanValue = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
	String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(cpBooleanValue.toString()));

	// Verify inputs.
	if (sLock.equals("false") && sReleaseOnCommit.equals("true"))
	{
		// The message lands on the ReleaseOnCommit property because cpBooleanValue was reassigned
		// to it above; no code is generated for this step.
		cpBooleanValue.addMessage("Release On Commit not allowed when locking is not selected");
		return;
	}
	
    GeneratedCode gcOpenclass = FUAJavaGenerateHelper.getStringForExpression(openclass,
        cpOpenClassRef, aContext.mFUA, true);
    // After this the class is a Java expression; a quoted literal such as "\"Data-Foo\"" marks a
    // constant class.
    openclass = gcOpenclass.getTertiary();
    
	// -- Create the empty step page; it needs a key assignment in any case.
	String openClassRef = ActivityUtilityMethods.createStepPageForOpen( aContext, createPageName, openclass);
	// An empty reference from createStepPageForOpen means no usable class was given.
	if (openClassRef.length() == 0)
	{
		cpOpenClassRef.addMessage("ValueRequired");
		return;
	}
	else if ( openclass.charAt(0) != '"' && openclass.charAt(openclass.length()-1) != '"' ) {
		// The class is not a constant: register a guessed class for design time
		// and make the step page the current one.
		String javaOpenClassRef = ActivityAssembler.guessPageClass(aContext, StringUtils.unquote(stepPageName));
        aContext.mFUA.addKnownPageDescriptor(stepPageName, javaOpenClassRef);
        aContext.mFUA.popStepPage();
        aContext.mFUA.pushStepPage(stepPageName, StringUtils.unquote(javaOpenClassRef), true, false);
	}
	String	sPropNameName = "PropertyName";
	String	sPropValName = "PropertyValue";
	// The true argument marks the key properties as required; on failure the message goes on the
	// PropertyName of the first repeating parameter row.
	if (!ActivityUtilityMethods.doPropertiesSet( aContext, sPropNameName, sPropValName, true ))
	{
		cpOpenClassRef = aContext.mCurrentStepContext.mStepRepeatingParm.getPageValue(1)
			.getProperty(sPropNameName);
		cpOpenClassRef.addMessage("ValueRequired");
		return;
	}
	
	StringBuffer code = aContext.mFUA.addCode("// Obj-Open\n");
	code.append("ClipboardPage cpOpenResult = null;\n");
	code.append("ClipboardPage cpLockInfo = null;\n");
	code.append("boolean bDeletePageOnNoErrors = false;\n");
	code.append("try {\n");
	
	// Only retrieve the lock info page if the name is not blank.
	code.append("\tString sLockInfoPageName = ").append(sLockInfoPageName).append(";\n");
	// A blank or null lock page name leaves cpLockInfo null, which is passed to open as is.
	code.append("\tif ((sLockInfoPageName != null) && (!sLockInfoPageName.equals(\"\"))) {\n");
	code.append("\t\tcpLockInfo = tools.findPage(sLockInfoPageName);\n");
	code.append("\t\tif (cpLockInfo == null) {\n");
	// The flag records that the lock info page was created here rather than found, so it can be
	// removed later if nothing was written to it.
	code.append("\t\t\tbDeletePageOnNoErrors = true;\n");
	code.append("\t\t\tcpLockInfo = tools.findPage(sLockInfoPageName, false);\n");
	code.append("\t\t}\n");
	code.append("\t}\n");
	
	code.append("\tcpOpenResult = tools.getDatabase().open(")
		.append("myStepPage, ")
		.append("true, ").append(sLock).append(", ").append(sReleaseOnCommit).append(", cpLockInfo);\n");
	code.append("\tif (cpOpenResult != null) { \n");
	// The opened data is copied into the existing step page object, so references already held to
	// myStepPage see the result.
	code.append("\t\tmyStepPage.replace(cpOpenResult);\n");
	// Make sure that the new page is set; the local variable might be different.
	code.append("\t\tpega.setStepPage(").append(stepPageName).append(", myStepPage);\n");
	// A created lock page is removed only when the open succeeded and the page stayed empty; a
	// page that holds lock details is kept.
	code.append("\t\tif ((cpLockInfo != null) && (cpLockInfo.isEmpty()) && (bDeletePageOnNoErrors))\n");
	code.append("\t\t\tcpLockInfo.removeFromClipboard();\n");
	code.append("\t} else {\n");
	// The instance was not found.
	code.append("\t\ttools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Database-Instance-NotFound\", ")
		.append("((PegaDatabase)(tools.getDatabase())).generateKeyList(myStepPage));\n");
	code.append("\t}\n");
	// Database errors are only logged, so the activity continues with whatever the step page held
	// before.
	code.append("} catch (DatabaseException dbEx) {\n");
	code.append("\toLog.error(\"Error in Obj-Open\", dbEx);\n");
	code.append("}\n");
}
}
