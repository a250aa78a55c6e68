/*
 * Assembles the Java source for a Validate-Pages-And-Classes step. It turns the
 * PagesAndClassesProperty and ParamListProperty parameters into Java expressions, each prefixed
 * with a period when given without one. It then emits a try block that fetches the primary page,
 * throws when there is none, and calls validatePagesAndClasses on the RuleSet context of that page
 * with the two expressions. A DatabaseException raised at run time is logged and not rethrown.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * ***************************************************************************
 * ===========================================================
 * Method assembly routine for step rule function
 * validate-pages-and-classes
 * Generates code that validates the pages and classes through the RuleSet
 * context of the primary page.
 */
public class MethodValidatePagesAndClasses implements ExecuteStepMethod {

        public static final String VERSION = ModuleVersion.register(
                "$Id: MethodValidatePagesAndClasses.java,v 1.14 2006/12/14 23:47:13 devuser Exp $");
        public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";

    /**
     ***************************************************************************
     * {@inheritDoc}
     *
     */
    public void executeActivityMethod( ActivityAssemblerContext aContext )
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        // When editing, failed required-parameter validation returns before any code is emitted.
        if( aContext.mFUA.isEditing() )
        {
                 // The entire process of validation
                 // is by-passed if there is a step-code edit problem.
                 if( !ActivityUtilityMethods.validateRequiredMethodParameters( aContext,
                     aContext.mCurrentStepContext.mStepMethodName ))
              {
                 return;
              }
        }

        ClipboardProperty pagesAndClassesRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty( "PagesAndClassesProperty" );
        String pagesAndClassesVal = pagesAndClassesRef.getStringValue();

        // The nested if has no braces, so the period check runs only for non-empty values: MyProp
        // becomes .MyProp, while Page.Prop and an empty value are left as they are.
        if( pagesAndClassesVal.length() > 0 )
          // If there isn't a period, add one
         if( pagesAndClassesVal.indexOf( (int) '.' ) == -1 )
            pagesAndClassesVal = new StringBuffer()
                    .append( '.' ).append( pagesAndClassesVal ).toString();


         String propertyName = "";

        // Unlike the parameter list, this expression is generated even when the value is empty.
        GeneratedCode generatedpagesAndClasses = FUAJavaGenerateHelper.getJavaForExpression( pagesAndClassesVal,
                                                                                               pagesAndClassesRef, aFUA, false);
        propertyName = generatedpagesAndClasses.getTertiary();

        // Get parm list parameter
        ClipboardProperty paramListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty( "ParamListProperty" );
        String paramListVal = paramListRef.getStringValue();

        if( paramListVal.length() > 0 )
          // If there isn't a period, add one
         if( paramListVal.indexOf( (int) '.' ) == -1 )
            paramListVal = new StringBuffer()
                    .append( '.' ).append( paramListVal ).toString();


        // Stays null when ParamListProperty is empty, in which case the word null is written as
        // the second argument of the emitted call.
        String paramListName = null;
        if( paramListVal.length() > 0 )
        {
           GeneratedCode generatedparamList = FUAJavaGenerateHelper.getJavaForExpression( paramListVal,
                                                                                               paramListRef, aFUA, false);
           paramListName = generatedparamList.getTertiary();
        }
        if (paramListName == null)
           paramListName = "null";

        aFUA.addCode("try {\n");
        aFUA.addCode("\tClipboardPage primaryPage = tools.getPrimaryPage();\n");
        // The generated code checks for a missing primary page itself because the RuleSet context
        // is looked up from that page.
        aFUA.addCode("\tif (primaryPage == null) {\n");
        aFUA.addCode("\t\tthrow new PRRuntimeException(\"Cannot call Validate-Pages-And-Classes when there is no primary page\");\n");
        aFUA.addCode("\t}\n");
        aFUA.addCode(new StringBuffer().append("\ttools.getDatabase().getRulesetContext(primaryPage).validatePagesAndClasses(")
                .append(propertyName).append(", ").append(paramListName).append(");\n").toString());
        // Only DatabaseException is caught by the emitted code; it is logged with the step's error
        // text and the step goes on without rethrowing.
        aFUA.addCode("} catch (DatabaseException ex) {\n");
        aFUA.addCode("\toLog.error(\"Error setting up RuleSet context in Start-Validate\", ex);\n");
        aFUA.addCode("}\n");
    }
}
