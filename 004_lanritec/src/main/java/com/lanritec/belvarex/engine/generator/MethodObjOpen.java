/*
 * Turns an Obj-Open activity step into Java source that opens a stored instance into the step
 * page. executeActivityMethod checks the step by flagging a repeat, validating a literal class,
 * rejecting an inconsistent lock pair and requiring the PropertyName/PropertyValue rows. It then
 * creates the step page for the open class and, when the class is an expression, pushes the step
 * page again with a guessed design-time class. The emitted try block resolves an optional
 * lock-info page and calls the database open with the lock settings. It copies the result into the
 * step page or sets a not-found failure status, and logs database errors. class$ resolves a class
 * by name, turning a missing class into NoClassDefFoundError.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Implementation for Obj-Open activity method.<br/>
 * Create a page for storing the requested data.<br/>
 *
 */
public class MethodObjOpen implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodObjOpen.java,v 1.27 2006/12/14 23:47:14 devuser1 Exp $");

    protected final static LogHelper oLog = new LogHelper(MethodObjOpen.class);

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.engine.generator.ActivityAssemblerContext)
     */
    /**
     * Generates the activity method implementation code.
     * 
     * @param aContext Context of the activity assembler.
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        if (aContext.mFUA.isEditing())
        {
            if( ! ActivityUtilityMethods.validateRequiredMethodParameters( 	aContext, 
                                                                    		aContext.mCurrentStepContext.mStepMethodName ) )
                return;
            
        }          
        
        // Obj-Open is not allowed together with a repeat.
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // A repeat is reported on the step's activity-name property but does not stop generation.
        if (repeatType != null)
        {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tObj-Open");
        }        
        
        aContext.mMustEndConsolidatedBlock = true;
        // Index 0 holds the name of the page to create, and index 1 holds the step page name used
        // later in the emitted setStepPage call and for the design-time class guess.
        String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
        String createPageName = stepNames[0];
        String stepPageName = stepNames[1];
        
        
        ClipboardProperty openClassRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("OpenClass");
        String openclass = openClassRef.getStringValue();

        // The literal class check runs on the raw value before translation. If it fails, the
        // method stops without emitting code.
        if( !FUAHelper.validateLiteralClassName(aContext.mFUA, openClassRef, openclass) )
            return;

        final FirstUseAssembler aFUA = aContext.mFUA;
        
        ClipboardProperty propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
        String sLockInfoPageValue = propLockInfoPage.getStringValue();
        GeneratedCode gcLockInfoPageName = FUAJavaGenerateHelper.getStringForExpression(sLockInfoPageValue, 
		        													propLockInfoPage, 
		                                                            aFUA, 
		                                                            true);
        String sLockInfoPageName = gcLockInfoPageName.getTertiary();
        
        ClipboardProperty propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
        // Both flags are read through the property's toString and normalised to "true" or "false".
        // These are later emitted as boolean literals in the open call.
        String sLock = propParam.toString();
        sLock = String.valueOf(StringUtils.interpretBoolean(sLock));

        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
        String sReleaseOnCommit = propParam.toString();
        sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(sReleaseOnCommit));
        
        //------end of settings for Database.open
        
        if (sLock.equals("false") && sReleaseOnCommit.equals("true"))
        {
        	// The only rejected pair is no lock with release on commit. The message lands on
        	// ReleaseOnCommit because propParam was last reassigned to that property.
        	propParam.addMessage("Release On Commit not allowed when locking is not selected");
        	return;
        }
        
        //Normal resolution of the class name should be done after the literal parse
        GeneratedCode openclassValue = FUAJavaGenerateHelper.getStringForExpression( 	openclass,
        																			 	openClassRef,
                                                                        			 	aFUA,
                                                                        			 	true);
        openclass = openclassValue.getTertiary();
        
		// The step page is created from the translated class. An empty returned class stops the
		// step with a ValueRequired message on OpenClass.
		String pageClass = ActivityUtilityMethods.createStepPageForOpen(aContext, createPageName, openclass);
        
        if( pageClass.length() == 0 )
        {
            openClassRef.addMessage("ValueRequired");
            return;       
        }
        
        // The open method requires a class name. If the provided class name is appears to be a literal value,
        // then validate that the class name actually is a valid class that can be opened.
        if (aContext.mFUA.isEditing() && openclass.length() > 0 && !openclass.equals("\"\"")
                && openclass.startsWith("\"") && openclass.endsWith("\""))
        {
            // Only a quoted literal is checked against its class rule while editing. For example,
            // "MyClass" is unquoted to MyClass for the lookup keys.
            String openClassName = StringUtils.unquote(openclass);
            StringMap instancekeys = new HashStringMap();
            instancekeys.putString("pxObjClass", "Rule-Obj-Class");
            instancekeys.putString("pyClassName", openClassName);
            ActivityUtilityMethods.validateAndUpdateReferencingRules(	aContext, 
                                                                    	instancekeys, 
                                                                    	openClassRef, 
                                                                    	openClassName);
        }

		// If the Obj-Open Class is not a literal value, then attempt to determine the class of the step page, 
		// and all subsequent parameters.
		if( openclass.length() > 0 && openclass.charAt(0) != '"' && openclass.charAt(openclass.length()-1) != '"' )
		{
			// Guess the class of the step page for design time.
        	String pageClassForDesignTime = ActivityAssembler.guessPageClass( 	aContext, 
					StringUtils.unquote(stepPageName) );
        	
        	// When the class is an expression whose value is known only at run time, a guessed
        	// class is registered for the step page. The step page is then popped and pushed again
        	// with that class, so the parameters that follow are handled against it.
        	aFUA.addKnownPageDescriptor( stepPageName, pageClassForDesignTime );
            
            aFUA.popStepPage();
            aFUA.pushStepPage( stepPageName, 
                    StringUtils.unquote(pageClassForDesignTime), 
                    true, 
                    false);

		}
		String propNameName = "PropertyName";
		String propValueName = "PropertyValue";
		if (!ActivityUtilityMethods.doPropertiesSet(aContext, propNameName, propValueName, true))
		{       	
			// When doPropertiesSet reports a problem, ValueRequired is placed on the PropertyName
			// of the repeating row at index 1 and no code is emitted.
			aContext.mCurrentStepContext.mStepRepeatingParm.getPageValue(1).getProperty(propNameName).addMessage("ValueRequired");
			return;
		}
         
        // addCode returns the buffer, so each following append lands in the same code block, in
        // order.
        final StringBuffer sbCode = aFUA.addCode("// Obj-Open\n");
        sbCode.append("ClipboardPage cpOpenResult = null;\n");
        sbCode.append("ClipboardPage cpLockInfo = null;\n");
        sbCode.append("boolean bDeletePageOnNoErrors = false;\n");
        sbCode.append("try {\n");                 
        					 
        // The lock-info page name is a translated expression evaluated at run time. A null or
        // empty name leaves cpLockInfo null, and null is what is then passed to open.
        sbCode.append("\tString sLockInfoPageName = ").append(sLockInfoPageName).append(";\n");
        sbCode.append("\tif ((sLockInfoPageName != null) && (!sLockInfoPageName.equals(\"\"))) {\n");
        sbCode.append("\t\tcpLockInfo = tools.findPage(sLockInfoPageName);\n");
        sbCode.append("\t\tif (cpLockInfo == null) {\n");
        sbCode.append("\t\t\tbDeletePageOnNoErrors = true;\n");
        // When no page of that name exists yet, the two-argument findPage with false supplies it.
        // bDeletePageOnNoErrors records that it did not exist before.
        sbCode.append("\t\t\tcpLockInfo = tools.findPage(sLockInfoPageName, false);\n");
        sbCode.append("\t\t}\n");
        sbCode.append("\t}\n");                   

        // The open call receives the step page, true, the lock and release-on-commit literals, and
        // the lock-info page, in that order.
        sbCode.append("\tcpOpenResult = tools.getDatabase().open(");                                        
        sbCode.append(	"myStepPage, ");
        sbCode.append( 	"true, ");                
        sbCode.append( 	sLock ).append(", ");                
        sbCode.append( 	sReleaseOnCommit ).append(", ");
        sbCode.append( 	"cpLockInfo");                
        sbCode.append(	");\n");                                        
                                        
        sbCode.append("\tif (cpOpenResult != null) { \n");
        // On success, the step page takes the opened instance's contents and is registered as the
        // step page. A lock-info page that did not exist before and is still empty is then removed
        // from the clipboard.
        sbCode.append("\t\tmyStepPage.replace(cpOpenResult);\n");

        sbCode.append("\t\tpega.setStepPage(").append(stepPageName).append(", myStepPage);\n");
        sbCode.append("\t\tif ((cpLockInfo != null) && (cpLockInfo.isEmpty()) && (bDeletePageOnNoErrors))\n"); 
        sbCode.append("\t\t\tcpLockInfo.removeFromClipboard();\n"); 

        sbCode.append("\t} else {\n");
        // A null result raises no exception. The step status is set to fail with
        // Database-Instance-NotFound and a key list built from the step page.
        sbCode.append("\t\ttools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, ")
                .append("\"Database-Instance-NotFound\", ")
                .append("((PegaDatabase)(tools.getDatabase())).generateKeyList(myStepPage));\n");
        sbCode.append("\t}\n");
        // A DatabaseException from the open call is logged in the emitted catch and not rethrown.
        sbCode.append("} catch (DatabaseException dbEx) {\n");
        sbCode.append("\toLog.error(\"Error in Obj-Open\", dbEx);\n");
        sbCode.append("}\n");
    }

static Class class$(String className)
{
    Class result = null;
    try
    {
        result = Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
        // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError with the
        // same message.
        throw new NoClassDefFoundError(ex.getMessage());
    }
    return result;
}

}
