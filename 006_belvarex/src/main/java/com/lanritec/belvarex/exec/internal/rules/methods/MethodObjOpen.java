/*
 * Assembles the Java source for an Obj-Open activity step. executeActivityMethod reads the step's
 * named parameters and reports problems as messages on the step or parameter properties, returning
 * early on the blocking ones. It then emits a try block that calls objOpen with the step page, the
 * lock-info page and two boolean literals. While the rule is being edited, it also checks a
 * literal open class against class rules. If the definition has no messages yet, it compares the
 * step's PropertyName rows with the key properties of the opened class. stepPageIsSystemPage and
 * the systemPages enum reject step pages that name a listed system page.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssembler;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MethodObjOpen implements ExecuteStepMethod
{
    public static final String	COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    /**
     * Calling ModuleVersion.register in the initializer runs the registration once, when the class
     * is initialized.
     */
    public static final String	VERSION = ModuleVersion.register("$Id: MethodObjOpen.java 0 2019-10-10 14:59:02Z - $");

	protected static final LogHelper oLog = new LogHelper(MethodObjOpen.class);

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        // Required-parameter validation runs only while editing; outside editing, assembly goes on
        // even if parameters are missing.
        if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            return;

        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // Repeat use is reported on the step but does not stop assembly, so code is still
        // generated for the step.
        if(repeatType != null){
              aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzMethodNotAllowedWithRepeat\tObj-Open");
        }
        
        // This is set only after the parameter check has passed and before this step adds any
        // code.
        aContext.mMustEndConsolidatedBlock	= true;
        
        // Element 0 is the page passed to createStepPageForOpen, and element 1 is the quoted step
        // page reference that is embedded in the generated call.
        String[]		stepNames		= ActivityUtilityMethods.generateStepPageReference(aContext);
        String			createPageName	= stepNames[0];
        String			stepPageName	= stepNames[1];
        // The comparison uses the quoted form, so a step page of "pxThread" including its quotes
        // is rejected.
        if (stepPageIsSystemPage(stepPageName)) {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("\t[Rule-Obj-Activity.pyMessageLabel]Cannot Use System Page as Step Page within Obj-Open");
            return;
        }
        ClipboardProperty openClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OpenClass");
        String openclass = openClassRef.getStringValue();

        if (!aContext.mFUA.validateLiteralClassName(openClassRef, openclass))
            return;
        
        ClipboardProperty propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
        String sLockInfoPageValue = propLockInfoPage.getStringValue();
        // getTertiary gives the expression text that is placed as the lock-info page argument of
        // objOpen.
        CodeGenerator gcLockInfoPageName = (CodeGenerator) aContext.mFUA.getStringForExpression(sLockInfoPageValue, propLockInfoPage, true);
        String sLockInfoPageName = gcLockInfoPageName.getTertiary();
        
        ClipboardProperty propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
        // interpretBoolean followed by String.valueOf always gives the literal "true" or "false",
        // which is written unchanged into the generated call.
        String sLock = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));
        
        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
        String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));
        
        // Release on commit needs a lock. Lock=false with ReleaseOnCommit=true is rejected, and
        // the message goes on the ReleaseOnCommit property because propParam now refers to it.
        if (sLock.equals("false") && sReleaseOnCommit.equals("true")) {
            propParam.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRelease On Commit Not Allowed");
            return;
        }
        CodeGenerator openclassValue = aContext.mFUA.getStringForExpression(openclass, openClassRef, true, true);
        
        // From here on, openclass holds the evaluated expression text, so a literal class keeps
        // its surrounding quotes.
        openclass = openclassValue.getTertiary();
        
        // see if we have to create a step page
        if (ActivityUtilityMethods.createStepPageForOpen(aContext, createPageName, openclass).length() == 0) {
            // An empty result from createStepPageForOpen means no class could be determined, so
            // the message goes on OpenClass.
            openClassRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzValueRequired");
            return;
        }

        //check for validity of refernced class Rule if an AdHoc save.
        if (aContext.mFUA.isEditing() && openclass.length() > 0 && !openclass.equals("\"\"")){
            // Only a quoted literal is checked, so an OpenClass of "Data-Customer" including its
            // quotes is looked up as the Rule-Obj-Class keyed by pyClassName Data-Customer.
            // Variable expressions are skipped.
            if (openclass.startsWith("\"") && openclass.endsWith("\"")) {
                String  openClassName	= StringUtils.unquote(openclass);
                StringMap instancekeys = new HashStringMap();
                instancekeys.putString("pxObjClass", "Rule-Obj-Class");
                instancekeys.putString("pyClassName", openClassName);
                ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys,openClassRef,openClassName);
            }
        }
        // Text that neither starts nor ends with a quote is treated as a runtime expression, so
        // the step page class is guessed for design time instead.
        if (openclass.charAt(0) != '"' && openclass.charAt(openclass.length() - 1) != '"') // variable, not a string
        {
            String pageClassForDesignTime = ActivityAssembler.guessPageClass(aContext, StringUtils.unquote(stepPageName), null).getClassName();
            aContext.mFUA.addKnownPageDescriptor(stepPageName, pageClassForDesignTime);         // prime page descriptor with class name
            // The current step page is popped before pushing, so the stack depth stays the same
            // and only the top entry now carries the guessed class.
            aContext.mFUA.popStepPage();
            aContext.mFUA.pushStepPage(stepPageName, StringUtils.unquote(pageClassForDesignTime), true, false);
        }

        // validate property names and values
        String	propNameName	= "PropertyName";
        String	propValueName	= "PropertyValue";
        // A false result means no usable name/value pair, so the message is placed on the
        // PropertyName of the first repeating row, which is index 1.
        if (!ActivityUtilityMethods.doPropertiesSet(aContext, propNameName, propValueName, true, false)) {
            // no usable PropertyName and PropertyValue pair: flag the first property name
            aContext.mCurrentStepContext.mStepRepeatingParm.getPageValue(1).getProperty(propNameName).addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzValueRequired");
            return;
        }
        
        // Check if page class (final page name) has the defined keys.
        if (aContext.mFUA.isEditing() && !aContext.mFUA.getDefinition().hasMessages()) // avoid adding expensive validation when there is already some validation failures.
        {
            // createStepPageForOpen is called again here to get the final page class, which is
            // then unquoted for the class definition lookup.
            String sPageClass = ActivityUtilityMethods.createStepPageForOpen(aContext, createPageName, openclass);
            String pageClass = StringUtils.unquote(sPageClass);
            ClassDefinition classDef = aContext.mFUA.getDatabase().getClassDef(pageClass);
            // If no class definition is found, the key check is skipped without a message.
            if (classDef != null)
            {
                List keyList = classDef.getKeyPropertyList();
                if (keyList.size() == 0) // the opened class must have at least one key property
                {
                    openClassRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid Database Input\t" + pageClass);
                }
                else
                {
                    Set parameters = new HashSet();
                    Iterator iter = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
                    while (iter.hasNext()){
                       ClipboardProperty nextRepeatingParam = (ClipboardProperty)iter.next();
                       ClipboardProperty repeatingParamRefProp = (ClipboardProperty)nextRepeatingParam.getPageValue().getProperty(propNameName);
                       String paramValue = repeatingParamRefProp.getStringValue();
					   // Pick only the leaf level property for validation when a reference is passed.
                       if (paramValue.contains("."))
                       {
                           paramValue = paramValue.substring(paramValue.lastIndexOf(".")+1,paramValue.length());
                       }
                       parameters.add(paramValue);
                    }

                    // Because parameters is a set, duplicate rows collapse. For example, two rows
                    // naming pyID against keys [pyID, pyVersion] give a set size of 1 against 2,
                    // and KeyName is reported.
                    if (parameters.size() != keyList.size() || !parameters.containsAll(keyList))
                    {
                        aContext.mCurrentStepContext.mStepRepeatingParm.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid KeyName\t"
                                + keyList + "\t" + pageClass);
                    }
                }
            }
        }

        // The generated catch only logs a DatabaseException, so a failed open does not stop the
        // generated activity.
        aContext.mFUA.addCode("// Obj-Open\n");
        aContext.mFUA.addCode("try {\n");
        aContext.mFUA.addCode("\tobjOpen(myStepPage, ").append(stepPageName).append(", ").append(sLockInfoPageName).append(", ").append(sLock).append(", ").append(sReleaseOnCommit).append(");\n");
        aContext.mFUA.addCode("} catch (DatabaseException dbEx) {\n");
        aContext.mFUA.addCode("\toLog.error(\"Error in Obj-Open\", dbEx);\n");
        aContext.mFUA.addCode("}");
    }
    
    /**
     * This method checks if the given stepPageName is a systemPage or not. If it is a systemPage,
     * then we will not allow using it as step page within obj-open.
     * @param aStepPageName the quoted step page name
     * @return true if it names a system page
     */
    private boolean stepPageIsSystemPage(String aStepPageName)
    {
        // Each enum constant's name is wrapped in quotes before the comparison, because the step
        // page reference arrives quoted.
        for (systemPages page : systemPages.values())
            if (("\""+page.name()+"\"").equals(aStepPageName))
                return true;

        return false;
    }

    /**
     * The constant names must match the system page names exactly, since name() is what gets
     * compared.
     */
    private enum systemPages
    {
        Application,
        AccessGroup,
        pxThread,
        OperatorID,
        Org,
        OrgDivision,
        pxProcess,
        pxRequestor
    }
}
