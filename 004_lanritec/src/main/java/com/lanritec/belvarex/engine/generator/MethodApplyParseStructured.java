/*
 * Generates Java source for a step that runs a Rule-Parse-Structured activity against the step
 * page. While editing, it first checks the required parameters and stops before emitting anything
 * if they are missing, then flags a source property expression that translates to generated type
 * 4. If SourceProperty is blank, the generated code reuses the parse state already on the step
 * page. Otherwise it parses the property's value under a fresh parse state and puts back any
 * earlier state afterwards. Last, in editing mode, the RecordType reference is validated against
 * the parse rule it names.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 *  <p>Activity builder method to handle APPLYPARSE method macro.</P>
 **/
public class MethodApplyParseStructured implements ExecuteStepMethod {
	
    // CVS information
    public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
    public static final String VERSION =
      ModuleVersion.register("$Id: MethodApplyParseStructured.java,v 1.20 2007/01/03 12:16:52 mjones Exp $");

	/**
	 * Build the code to save any existing parse state, then put a new parse
	 * state object on the step page. Then, parse the indicated data using the
	 * indicated parse rule.
	 */

	public void executeActivityMethod(ActivityAssemblerContext aContext) {

        FirstUseAssembler aFUA ;

        // Local variables
        // 
        aFUA          = aContext.mFUA ;

        // If we're editing, make sure we have everything we need to generate
        // the method call
        // 
        if ( aContext.mFUA.isEditing() == true )
        {
            if ( !ActivityUtilityMethods.validateRequiredMethodParameters(
                                           aContext , 
                                           aContext.mCurrentStepContext.mStepMethodName ) )
            {
                // A failed check leaves this step with no generated code at all.
                return;
            }
        }

        // Fetch the source property from the parms for this method
        // 
        String sRecType    = "RecordType";
        String sSrcProperty    = "SourceProperty";
        ClipboardProperty srcPropertyRef     = aContext.mCurrentStepContext.mStepNamedParm.getProperty( sSrcProperty );
        // Fetch the parameter values
        // 
        String recordType    = aContext.mCurrentStepContext.mStepNamedParm.getString( sRecType );
        // Trimmed, so a value of only whitespace counts as blank and later takes the branch that
        // reuses the existing parse state.
        String sourceProperty    = aContext.mCurrentStepContext.mStepNamedParm.getString( sSrcProperty ).trim();
        
        // True only when the activity being assembled is itself of class Rule-Parse-Structured.
        // Then a missing parse state is filled from the parseState variable in the generated code
        // instead of raising an error.
        boolean isParseStructured = false;
        if (aContext.mActivityClass.equals("Rule-Parse-Structured"))
        	isParseStructured = true;
        
        if (!sourceProperty.equals("")) 
        {
	        // Don't allow constants
	        // 
	        
	        GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression( sourceProperty , srcPropertyRef , null , aFUA , false );        
	        int leftSideType = genCode.getGeneratedType();
	        // For type 4 a Property-NoConstant message is attached to the parameter, but
	        // generation still continues.
	        if ( leftSideType == 4 )
	        {
	            srcPropertyRef.addMessage( "Property-NoConstant" );
	        } 
        }
        
        aFUA.addCode("// Must have a step page to invoke parse structured..\n");
        aFUA.addCode("//\n");
        // This guard is emitted ahead of both branches, so all the code generated after it can use
        // myStepPage directly.
        aFUA.addCode("if( myStepPage == null )\n");
        aFUA.addCode("throw new PRRuntimeException( \"A step page is required to apply parse structured rule.\" );\n");
                
        if (sourceProperty.trim().length() == 0)
        {	            
        	aFUA.addCode("// Promote the existing parse state if needed.\n");
        	aFUA.addCode("//\n");
        	// The generated code acts only when the page has no pyParseState; a state that is
        	// already there is left alone and used by the activity.
        	aFUA.addCode("if( myStepPage.getObject(\"pyParseState\") == null ) {\n");
        	if (isParseStructured)
        		aFUA.addCode("myStepPage.putObject(\"pyParseState\", parseState);\n");        	
        	else
            	aFUA.addCode("throw new PRRuntimeException( \"There is no active parse state object to work from.\" );\n");
        	aFUA.addCode("}\n");
            aFUA.addCode("// Prepare to run the activity.\n");
            aFUA.addCode("//\n");
            // The keys pick the activity by the step page's class, with pyActivityName set to the
            // RecordType value; for example, RecordType "ParseHeader" runs the activity
            // ParseHeader of that class.
            aFUA.addCode("HashStringMap keys = new HashStringMap();\n");
            aFUA.addCode("keys.put( \"pxObjClass\", \"Rule-Parse-Structured\" );\n");
            aFUA.addCode("keys.put( \"pyClassName\", myStepPage.getClassName() );\n");
            aFUA.addCode("keys.put( \"pyActivityName\", \"" + recordType + "\" );\n");
            aFUA.addCode("tools.doAction( keys, myStepPage, null );\n");
        
        }
        
        else 
        {
        	// that means source property has some value and we need to look that up first        
	        // The source property string code 
	        ClipboardProperty srcProperty    = aContext.mCurrentStepContext.mStepNamedParm.getProperty( sSrcProperty );
	        // The tertiary part of the string translation becomes the right-hand side of the
	        // generated assignment to sourcePropertyValue.
	        GeneratedCode flowNameTextValue = FUAJavaGenerateHelper.getStringForExpression( sourceProperty , srcProperty , aFUA , true);
	        String srcString = flowNameTextValue.getTertiary();
			aFUA.addCode("String sourcePropertyValue = " + srcString + ";\n");
	        // At run time a null or empty value skips the parse entirely and raises no error.
	        aFUA.addCode("if( !(sourcePropertyValue==null || sourcePropertyValue.length()==0) ) {\n");
	        aFUA.addCode("// Put a reader on the property in question.\n");
	 		aFUA.addCode("//\n");
	        aFUA.addCode("java.io.StringReader reader = new java.io.StringReader(sourcePropertyValue);\n");
	        aFUA.addCode("// Save any existing parse state.\n");
	 		aFUA.addCode("//\n");
	 		// The current state is read before the new one replaces it, so the finally block can
	 		// put it back.
	 		aFUA.addCode("ParseState origParseState = (ParseState)myStepPage.getObject(\"pyParseState\");\n");
	 		aFUA.addCode("try {\n");
	 		aFUA.addCode("// Build a new parse state\n");
	 		aFUA.addCode("//\n");
	 		aFUA.addCode("ParseState newParseState = tools.getParseState(reader);\n");
	 		aFUA.addCode("// Put it on the step page\n");
	 		aFUA.addCode("//\n");
	 		aFUA.addCode("myStepPage.putObject(\"pyParseState\", newParseState);\n");
	 		aFUA.addCode("// Run the action\n");
	 		aFUA.addCode("//\n");
	        aFUA.addCode("HashStringMap keys = new HashStringMap();\n");
	        aFUA.addCode("keys.put( \"pxObjClass\", \"Rule-Parse-Structured\" );\n");
	        aFUA.addCode("keys.put( \"pyClassName\", myStepPage.getClassName() );\n");
	        aFUA.addCode("keys.put( \"pyActivityName\", \"" + recordType + "\");\n");
	        aFUA.addCode("tools.doAction( keys, myStepPage, null );\n");
	 		// Because this is a finally block, the original state is restored even if doAction
	 		// throws. When there was no original state, the new one stays on the page.
	 		aFUA.addCode("} finally {\n");
	 		aFUA.addCode("// If there was a parse state, put it back.\n");
	 		aFUA.addCode("//\n");
	 		aFUA.addCode("if( origParseState != null ) {\n");
	 		aFUA.addCode("myStepPage.putObject(\"pyParseState\", origParseState);\n");
	 		aFUA.addCode("}\n");
	 		aFUA.addCode("}\n");   
	 		aFUA.addCode("}\n");      	        
        
        }
        
        // This check runs after the code is emitted, and only for a non-empty RecordType.
        if ( aContext.mFUA.isEditing() == true )        
        {
            // Verify the name
            if ( recordType.length() > 0)
            {
                StringMap instancekeys = new HashStringMap(); 
                instancekeys.putString( "pxObjClass",     "Rule-Parse-Structured" );
                instancekeys.putString( "pyActivityName", recordType ); 
                ActivityUtilityMethods.validateAndUpdateReferencingRules(
                                            aContext ,
                                            instancekeys , 
                                            aContext.mCurrentStepContext.mStepNamedParm.getProperty(sRecType) ,
                                            recordType ); 
            }
        }

    } // executeActivityMethod

} // MethodApplyParseStructured
