/*
 * Generates the Java source for an Obj-Sort step, which sorts a page list property of the step
 * page by one or more keys. While editing, it validates the required parameters, the
 * PageListProperty and the optional Class, and it translates each sort property for validation.
 * When Class validates, that class is pushed as a temporary step page so each sort property is
 * resolved against it. For each repeating parameter row with a non-blank SortProperty, it fills
 * one slot of the three emitted arrays, then emits code that finds the step page and calls
 * pega.sortPageList. A failed sort makes the generated method return false.
 */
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
 * This agent processes Java code for the Obj-Sort activity method
 * 
 */
public class MethodObjSort implements ExecuteStepMethod
{
	public static final String COPYRIGHT = 
				  "Copyright (c) 2003  Pegasystems Inc.";
	public final static String VERSION = 
				  ModuleVersion.register("$Id: MethodObjSort.java 0 2019-10-10 14:59:02Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;

		if (aContext.mFUA.isEditing())
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;

    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
    // A repeat on this step only records an error message on the step definition; generation still
    // goes on.
    if (repeatType != null)
      aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tObj-Sort");
    String pageList;

    int arraySize = aContext.mCurrentStepContext.mStepRepeatingParm.size();
    // The three emitted arrays are sized by the count of all repeating parameter rows, whether or
    // not their SortProperty is blank.
    StringBuffer buffer = new StringBuffer("String[] mySortKey = new String[" + arraySize + "];\n");
    buffer.append("boolean[] mySortOrder = new boolean[" + arraySize + "];\n");
    buffer.append("String[] myComparator = new String[" + arraySize + "];\n");

    //iterate over all parameters
    Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    ClipboardProperty pLPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageListProperty");
    pageList = pLPropertyRef.getStringValue().trim();
		if (aContext.mFUA.isEditing())
			aFUA.translateExpression(pageList, pLPropertyRef, null, false);

        // ".Items" and "Items" are treated alike, because the leading dot is dropped before the
        // complex-reference check.
        if( pageList.startsWith( "." ) )		// allow leading .
            pageList = pageList.substring( 1 );
		// A dot after the first character means a nested reference such as "Items.Sub". The step
		// gets an InvalidReference message and the method returns before any code, including the
		// array declarations, is added.
		if(pageList.indexOf( "." ) >  0)
		{
			pLPropertyRef.addMessage("InvalidReference\t" + pageList + "\tComplex property references are not allowed as PageListProperty.");
			return;
		}
      
    CodeGenerator pageListValue = aFUA.getStringForExpression(pageList, pLPropertyRef, true);
    // The tertiary text from the generator is the Java expression later passed to
    // myStepPage.getProperty in the emitted code.
    pageList = pageListValue.getTertiary();
			
    ClipboardProperty sClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Class");
    String sClass = sClassRef.getStringValue();
		boolean validClass = false;
		// Class is checked only while editing and only when non-empty; otherwise validClass stays
		// false and sort properties are translated without a class context.
		if (aContext.mFUA.isEditing() && sClass.length() > 0)
		{
			validClass = aContext.mFUA.validateLiteralClassName(sClassRef, sClass);
			if (validClass)
			{
				CodeGenerator genCode = aFUA.translateExpression(sClass, sClassRef, null, false, true);
				sClass = genCode.getTertiary();

        // Only a non-empty quoted literal is recorded as a reference to a Rule-Obj-Class instance;
        // a computed expression is left unregistered.
        if( sClass.length() > 0  &&  !sClass.equals( "\"\"" )  &&  sClass.startsWith( "\"" )  &&  sClass.endsWith( "\"" ) )
        {

				  sClass = StringUtils.unquote( sClass );
          StringMap instancekeys = new HashStringMap();
          instancekeys.putString( "pxObjClass", "Rule-Obj-Class" );
          instancekeys.putString( "pyClassName", sClass );
          // The result of reference validation replaces validClass, so a class that fails here is
          // not used when translating sort properties.
          validClass = ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, sClassRef, sClass );
			  	}
			}
		}

    paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    ClipboardProperty nextParam;
    ClipboardProperty sortPropertyRef;
    String sortProperty;
    ClipboardProperty descendingRef;
    String descending;
    int idx = 0;
    while(paramList.hasNext())
    {
      nextParam = (ClipboardProperty)paramList.next();

      ClipboardPage thisParamPage = nextParam.getPageValue();
      sortPropertyRef = thisParamPage.getProperty("SortProperty");
      sortProperty = sortPropertyRef.getStringValue().trim();
      // Rows with a blank SortProperty are skipped and do not advance idx.
      if( sortProperty.length() == 0 )
        continue;

			if (aContext.mFUA.isEditing())
				if(validClass)
				{
		        // Pushing a temporary step page of the given class lets the property be resolved
		        // against that class; the pop must follow so later steps see the original step
		        // page.
		        aFUA.pushStepPage("", sClass, true, false);
			      aFUA.translateExpression(sortProperty, sortPropertyRef, null, false);
		        aFUA.popStepPage();
					}
					else
			      aFUA.translateExpression(sortProperty, sortPropertyRef, null, false);

        // The leading dot is removed after translation, so the text sent to getStringForExpression
        // has no dot.
        if( sortProperty.startsWith( "." ) )		// allow leading .
          sortProperty = sortProperty.substring( 1 );

      CodeGenerator sortPropertyValue = aFUA.getStringForExpression(sortProperty, sortPropertyRef, true);
      sortProperty = sortPropertyValue.getTertiary();
        
			descendingRef = thisParamPage.getProperty("Descending");
      descending = descendingRef.getStringValue().trim();

      buffer.append("mySortKey[" + idx + "] = " + sortProperty + ";\n");
      // The sort order is the negation of Descending, so true means ascending. For example,
      // Descending "true" emits mySortOrder[i] = false.
      buffer.append("mySortOrder[" + idx + "] = " + !StringUtils.interpretBoolean( descending ) + ";\n");
      buffer.append("myComparator[" + idx + "] = \"\";\n");
      idx++;
    }
		// The array code is added only after the loop, so it comes before the step page lookup and
		// the sort call in the generated method.
		aFUA.addCode(buffer.toString());

    String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");
    // When the step names a page, the generated code looks it up only if myStepPage is still null.
    if (stepPage.length() > 0)
    {
      aFUA.addCode("if (myStepPage == null) {\n");
      ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
      aFUA.addCode("}\n");
    }

    // If no step page can be found, the generated code throws InvalidReferenceException that names
    // the step page text, escaped as a Java string.
    aFUA.addCode("if (myStepPage == null) {\n");
    aFUA.addCode("throw new InvalidReferenceException(\"" + aFUA.formatAsJavaString(stepPage) + "\", ");
    aFUA.addCode("\"this step page does not exist and cannot be shown\");\n");
    aFUA.addCode("}\n");

    aFUA.addCode("ClipboardProperty pageList = myStepPage.getProperty(" + pageList + ");\n");
    // A false result from sortPageList makes the generated method return false; the emitted
    // comment notes that the status holds the reason.
    aFUA.addCode("if (! pega.sortPageList(pageList, mySortKey, mySortOrder, myComparator)) {\n");
    aFUA.addCode("// status reports why sort failed\n");
    aFUA.addCode("return false;\n");

    aFUA.addCode("}\n");
  }
}
