package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Generate Java code for the Obj-Sort method, which sorts the page list property named by the
 * 'PageListProperty' parameter on the step page by one or more sort keys.
 */

public class MethodObjSort implements ExecuteStepMethod
{
        // Version info
    private final static String VERSION = ModuleVersion.register
        ("$Id: MethodObjSort.java 74909 2013-11-28 09:42:29Z devfive $");

    /**
     * Generates parallel sort key, order and comparator arrays from the repeating rows, then emits
     * code that sorts the named page list on the step page.
     */
    public void executeActivityMethod(
        ActivityAssemblerContext aContext
    )
    {
        Assembler aFUA = aContext.mFUA;

        if ((aContext.mFUA.isEditing()) &&
            (!ActivityUtilityMethods.validateRequiredMethodParameters
                 (aContext, aContext.mCurrentStepContext.mStepMethodName))) {
            return;
        }

            // This method does not allow a Repeat

        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // Recorded as an error, but generation continues.
        if (repeatType != null) {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tObj-Sort");
        }

        // The arrays are sized to every repeating row, while rows with no sort property are
        // skipped later, leaving null entries at the end; e.g. 3 rows with one blank fill only
        // indices 0 and 1.
        int arraySize = aContext.mCurrentStepContext.mStepRepeatingParm.size();
        StringBuffer buffer = new StringBuffer("String[] mySortKey = new String[" + arraySize + "];\n");

        buffer.append("boolean[] mySortOrder = new boolean[" + arraySize + "];\n");

        buffer.append("String[] myComparator = new String[" + arraySize + "];\n");

        Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

            // Get the pageList param value and validate it

        // parm pageListProperty = clipboard property that stores the name of page list property
        ClipboardProperty pLPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageListProperty");
        // contains the string entered for the pageListProperty
        String pageList = pLPropertyRef.getStringValue().trim();

        // Validate the reference when editing.
        if (aContext.mFUA.isEditing()) {
            aFUA.translateExpression(pageList, pLPropertyRef, null, false);
        }

    // A leading period is dropped so that ".Items" and "Items" are treated alike.
    if (pageList.startsWith(".")) {
        pageList = pageList.substring(1);
    }
    // After the leading period is removed, any further period means a nested reference such as
    // "Order.Items", which is refused.
    if ((pageList.indexOf(".")) > 0) {
        pLPropertyRef.addMessage("InvalidReference" + "\t" + pageList + "\t" + "Complex property references are not allowed as PageListProperty.");
        return;
    }
    //The class of the page isn't known here, so resolve the expression through a code generator
        CodeGenerator pageListValue = aFUA.getStringForExpression(pageList, pLPropertyRef, true);
        pageList = pageListValue.getTertiary();

            // parm Class (may be empty)
        ClipboardProperty sClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Class");
        String sClass = sClassRef.getStringValue();
        boolean validClass = false;

        // A class is checked only while editing, so at run time validClass stays false.
        if (aContext.mFUA.isEditing()) {
            if (sClass.length() > 0) {
                validClass = aContext.mFUA.validateLiteralClassName(sClassRef, sClass);
                if (validClass) {
                    CodeGenerator genCode = aFUA.translateExpression(sClass, sClassRef, null, false, true);
                    sClass = genCode.getTertiary();
                    // Only a quoted literal class name is checked for an existing Rule-Obj-Class
                    // and recorded as a reference.
                    if ((sClass.length() > 0) && (!sClass.equals("\"\"")) && (sClass.startsWith("\"")) && (sClass.endsWith("\""))) {
                        sClass = StringUtils.unquote(sClass);
                        StringMap instancekeys = new HashStringMap();
                        instancekeys.putString("pxObjClass", "Rule-Obj-Class");
                        instancekeys.putString("pyClassName", sClass);
                        validClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, sClassRef, sClass);
                    }
                }
            }
        }


            // Process the sort keys.

        paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
        int idx = 0;
        while (paramList.hasNext()) {
            ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
            ClipboardPage thisParamPage = nextParam.getPageValue();

            // Get the SortProperty

            ClipboardProperty sortPropertyRef = thisParamPage.getProperty("SortProperty");
                // Contains the string entered for the sort property
                // Format - unquoted java string.
                // Could be a page or clipboard ref e.g. .Solution.Methods.pyMethod, or it could refer to a property like pyLabel
            String sortProperty = sortPropertyRef.getStringValue().trim();

            // If no sort property was entered, skip to next parameter
            if ( sortProperty.length() == 0) {
                continue;
            }

            // Validate the sort property, against the given class if it is valid.
            if (aContext.mFUA.isEditing()) {
                // With a known class, the sort property is validated against it through a
                // temporary step page, which is popped right afterwards.
                if (validClass) {
                    aFUA.pushStepPage("", sClass, true, false);
                    aFUA.translateExpression(sortProperty, sortPropertyRef, null, false);
                    aFUA.popStepPage();
                } else {
                    aFUA.translateExpression(sortProperty, sortPropertyRef, null, false);
                }
            }
    if (sortProperty.startsWith(".")) {
        sortProperty = sortProperty.substring(1);
    }

                CodeGenerator sortPropertyValue = aFUA.getStringForExpression(sortProperty, sortPropertyRef, true);
                sortProperty = sortPropertyValue.getTertiary();
            // Java string expression for the property name; the reference doesn't include the initial period.

            // Get Descending property; convert to a boolean token for sorting
            ClipboardProperty descendingRef = thisParamPage.getProperty("Descending");
            String descending = descendingRef.getStringValue().trim();
                // Contains either True or False

            buffer.append("mySortKey[" + idx + "] = " + sortProperty + ";\n");
            // The order flag is the inverse of Descending, so true means ascending.
            buffer.append("mySortOrder[" + idx + "] = " + !StringUtils.interpretBoolean(descending) + ";\n");
            // An empty comparator name is always emitted for each key.
            buffer.append("myComparator[" + idx + "] = \"\";\n");
            idx++;
        }

        aFUA.addCode(buffer.toString());

        String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");

        // When the step names a page it is looked up only if myStepPage is still null, and the
        // null check below then catches a lookup that found nothing.
        if (stepPage.length() > 0) {
            aFUA.addCode("if (myStepPage == null) {\n");
            ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
            aFUA.addCode("}\n");
        }

        aFUA.addCode("if (myStepPage == null) {\n");
        aFUA.addCode("throw new InvalidReferenceException(\"" + aFUA.formatAsJavaString(stepPage) + "\", \"this step page does not exist and cannot be shown\");\n");
        aFUA.addCode("}\n");


            // pageList is the parameter passed to the directive (the actual name gets resolved at runtime).
            // sortkey, sortorder and comparator are derived from the repeating parameters specified

        aFUA.addCode("ClipboardProperty pageList = myStepPage.getProperty(" + pageList + ");\n");
        // A failed sort makes the generated step return false.
        aFUA.addCode("if (! pega.sortPageList(pageList, mySortKey, mySortOrder, myComparator)) {\n");
        aFUA.addCode("// status reports why sort failed\n");
        aFUA.addCode("return false;\n");
        aFUA.addCode("}\n");

    }

}
