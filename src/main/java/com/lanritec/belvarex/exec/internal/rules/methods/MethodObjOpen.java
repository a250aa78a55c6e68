/*
 * Emits Java source for an Obj-Open activity step. It reads the step's named parameters
 * (OpenClass, LockInfoPage, Lock and ReleaseOnCommit) and its repeating PropertyName/PropertyValue
 * rows, checks them, and appends a try/catch around an objOpen call through the assembler held in
 * the context. Most failed checks attach a message to the offending clipboard property and return
 * before any code is added. The repeat-type check and the key-mismatch check only record a message
 * and let generation continue. While editing, the repeating property names must match the key
 * properties of the opened class exactly, and the private enum lists the step page names that are
 * refused.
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

/**
 * Generate Java code for the Obj-Open method within a step
 *
 */

public class MethodObjOpen implements ExecuteStepMethod
{
        // Version info
    private final static String VERSION = ModuleVersion.register
        ("$Id: MethodObjOpen.java 74380 2013-11-20 18:12:06Z devone $");

    protected final static LogHelper oLog = new LogHelper(MethodObjOpen.class);

    /**
     * Failures are reported through addMessage on clipboard properties rather than thrown, so the
     * outcome shows in the messages left on the rule, not in a return value.
     */
    public void executeActivityMethod(
        ActivityAssemblerContext aContext
    )
    {
        // Required parameters are checked only while editing; otherwise generation goes on with
        // whatever values are present.
        if ((aContext.mFUA.isEditing()) &&
            (!ActivityUtilityMethods.validateRequiredMethodParameters
                 (aContext, aContext.mCurrentStepContext.mStepMethodName))) {
            return;
        }

        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // A repeat is reported but not fatal: generation continues, so the step still gets code
        // alongside the message.
        if (repeatType != null) {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzMethodNotAllowedWithRepeat\tObj-Open");
        }

        aContext.mMustEndConsolidatedBlock = true;

        //
        //  Parse Parameters
        //

        String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
        // Index 0 is the name used to create the step page and index 1 is the step page reference
        // spliced into the generated call; the system-page test below expects index 1 to be a Java
        // expression, e.g. a literal in quotes.
        String createPageName = stepNames[0];
        String stepPageName = stepNames[1];

        //check if the stepPageName is a system page
        boolean isSystemPage = stepPageIsSystemPage(stepPageName);
        // Checked before any other parameter, so a system step page is the only error reported for
        // this step.
        if (isSystemPage) {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("\t[Rule-Obj-Activity.pyMessageLabel]Cannot Use System Page as Step Page within Obj-Open");
            return;
        }

        ClipboardProperty openClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OpenClass");
        String openclass = openClassRef.getStringValue();
        // An invalid literal class name ends generation here without adding a message of its own.
        if (!aContext.mFUA.validateLiteralClassName(openClassRef, openclass)) return;

        ClipboardProperty propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
        String sLockInfoPageValue = propLockInfoPage.getStringValue();
        CodeGenerator gcLockInfoPageName = aContext.mFUA.getStringForExpression(sLockInfoPageValue, propLockInfoPage, true);
        // The tertiary form is the Java expression for the lock-info page name, pasted unchanged
        // into the objOpen call.
        String sLockInfoPageName = gcLockInfoPageName.getTertiary();

        ClipboardProperty propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
        // interpretBoolean gives a boolean, and appending "" turns it into the text true or false,
        // which is emitted as a Java literal in the generated call.
        String sLock = StringUtils.interpretBoolean(propParam.toString()) + "";

        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
        String sReleaseOnCommit = StringUtils.interpretBoolean(propParam.toString()) + "";

        // ReleaseOnCommit is refused when no lock is taken; the message lands on ReleaseOnCommit
        // because propParam was last reassigned to it.
        if (sLock.equals("false") && sReleaseOnCommit.equals("true")) {
            propParam.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRelease On Commit Not Allowed");
            return;
        }

        // From here openclass holds a Java expression, and a literal class comes back wrapped in
        // quotes; the quote tests below depend on this.
        CodeGenerator openclassValue = aContext.mFUA.getStringForExpression(openclass, openClassRef, true, true);
        openclass = openclassValue.getTertiary();

        // An empty result means no step page class could be set up, so OpenClass is flagged as
        // missing. The same call is made again later to obtain the class name.
        if (ActivityUtilityMethods.createStepPageForOpen(aContext, createPageName, openclass).length() == 0) {
            openClassRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzValueRequired");
            return;
        }

            // if the open class is a literal and editing, then
            // validate the existence of the Rule-Obj-Class and register this
            // rule as referencing it.

        if ((aContext.mFUA.isEditing()) &&
            (openclass.length() > 0) &&
            (!openclass.equals("\"\"")) &&
            (openclass.startsWith("\"")) &&
            (openclass.endsWith("\""))) {
            // Only a quoted, non-empty literal reaches this point, so unquote yields the bare
            // class name; the two keys identify the Rule-Obj-Class instance that is checked and
            // recorded as referenced.
            String openClassName = StringUtils.unquote(openclass);
            StringMap instancekeys = new HashStringMap();

            instancekeys.putString("pxObjClass", "Rule-Obj-Class");
            instancekeys.putString("pyClassName", openClassName);
            ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, openClassRef, openClassName);
        }

         //If not a literal class name, guess the step page class for design time
        if (openclass.charAt(0) != '\"' && openclass.charAt(openclass.length() - 1) != '\"') {
                        // Reached only when the class expression neither starts nor ends with a
                        // quote, i.e. it is computed at run time. The step page is then registered
                        // with a guessed class and swapped on the step-page stack, so later
                        // references in this step are checked against that class.
                        String pageClassForDesignTime = ActivityAssembler.guessPageClass(aContext, StringUtils.unquote(stepPageName), null).getClassName();
                        aContext.mFUA.addKnownPageDescriptor(stepPageName, pageClassForDesignTime);
                        aContext.mFUA.popStepPage();
                        aContext.mFUA.pushStepPage(stepPageName, StringUtils.unquote(pageClassForDesignTime),
                        true, false);
                }

            // Set/Gets from the Property Name/Property Value
        String propNameName = "PropertyName";
        String propValueName = "PropertyValue";

        // On failure the message goes on PropertyName of the repeating row at index 1.
        if (!ActivityUtilityMethods.doPropertiesSet
            (aContext, propNameName, propValueName, true, false)) {
           aContext.mCurrentStepContext.mStepRepeatingParm.getPageValue(1).getProperty(propNameName).
                addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzValueRequired");
            return;
        }

        if (aContext.mFUA.isEditing()) {
            // The key check runs only when the rule has no messages yet, so an earlier error hides
            // a key mismatch.
            if (!aContext.mFUA.getDefinition().hasMessages()) {
                String sPageClass = ActivityUtilityMethods.createStepPageForOpen(aContext, createPageName, openclass);
                String pageClass = StringUtils.unquote(sPageClass);
                ClassDefinition classDef = aContext.mFUA.getDatabase().getClassDef(pageClass);

                if (classDef != null) {
                    List keyList = classDef.getKeyPropertyList();
                    // A class without key properties is reported as invalid database input.
                    if (keyList.size() == 0) {
                        openClassRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid Database Input\t" + pageClass);
                    } else {
                        Set parameters = new HashSet();
                        Iterator iter = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
                        while (iter.hasNext()) {
                            ClipboardProperty nextRepeatingParam = (ClipboardProperty)iter.next();
                            ClipboardProperty repeatingParamRefProp = nextRepeatingParam.getPageValue().getProperty(propNameName);
                            // Trim off the name of the step page before adding this property.
                            String paramValue = repeatingParamRefProp.getStringValue();
                            // Only the last segment is kept, so ".pyID" and "Page.Sub.pyID" both
                            // become "pyID" and compare with the bare key names.
                            if (paramValue.contains(".")) {
                                paramValue = paramValue.substring(paramValue.lastIndexOf(".")+1, paramValue.length());
                            }

                            parameters.add(paramValue);
                        }

                        // The names must equal the key list as a set. With keys [pyID, pyLabel],
                        // rows pyID and pyLabel pass, but pyID alone or pyID, pyLabel, pyNote
                        // fail. Duplicates collapse, so two pyID rows give size 1 and fail. Only a
                        // message is added; code is still generated.
                        if ((parameters.size() != keyList.size()) || (!parameters.containsAll(keyList))) {
                            aContext.mCurrentStepContext.mStepRepeatingParm.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid KeyName\t" + keyList + "\t" + pageClass);
                        }
                    }
                }
            }
        }


        //
        //  Generate the Java source
        //

        aContext.mFUA.addCode("// Obj-Open\n");
        // The generated block logs a DatabaseException and does not rethrow it, so the activity
        // goes on after a failed open.
        aContext.mFUA.addCode("try {\n");
        aContext.mFUA.addCode("\tobjOpen(myStepPage, ").append(stepPageName).append(", ").append(sLockInfoPageName).append(", ").append(sLock).append(", ").append(sReleaseOnCommit).append(");\n");
        aContext.mFUA.addCode("} catch (DatabaseException dbEx) {\n");
        aContext.mFUA.addCode("\toLog.error(\"Error in Obj-Open\", dbEx);\n");
        aContext.mFUA.addCode("}");
    }


    /**
     * Each enum name is wrapped in quotes before the comparison, so only a literal step page can
     * match. A quoted Org matches, while a computed page expression never does.
     */
    private boolean stepPageIsSystemPage(String aStepPageName) {
       for (systemPages page : systemPages.values()) {
        if ((("\"" + page.name() + "\"")).equals(aStepPageName))
          return true;
       }

        return false;
    }


    /** enum with the system pages not allowed as the Obj-Open step page. */
    private enum systemPages {
        Application, AccessGroup, pxThread, OperatorID, Org, OrgDivision, pxProcess, pxRequestor;
    }

}
