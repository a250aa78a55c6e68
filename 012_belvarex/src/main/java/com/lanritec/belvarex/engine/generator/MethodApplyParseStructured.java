/*
 * Generates Java for a step that runs a structured parse. It does this by dispatching an action
 * whose keys name the Rule-Parse-Structured class, the step page's class and RecordType as the
 * activity name. When SourceProperty is blank, the generated code works from a parse state already
 * stored under pyParseState on the step page. When SourceProperty is given, the generated code
 * builds a fresh parse state from the property's value, installs it for the action and puts any
 * earlier one back in a finally block. Both paths follow the step-page check that is emitted
 * first.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Assembler for Utility-ApplyParseStructured methods.
 */
public class MethodApplyParseStructured implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodApplyParseStructured.java,v 1.17 2006/06/15 08:55:37 bjones Exp $");
  
   /**
    * Executes the expression contained in the Method step.
    * @param aContext an object containing the complete context of the currently executing activity
    */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		 // Cache associated objects
	     FirstUseAssembler aFUA = aContext.mFUA;
	
	     // Find the 'SourceProperty' parameter
	     String sSrcProperty = "SourceProperty";
	     // The property object is kept so that translation messages can be attached to it, while
	     // the string form read below drives the code generation.
	     ClipboardProperty srcPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sSrcProperty);
	     // Find the 'RecordType' parameter
	     String sRecType = "RecordType";
	     // recordType becomes the pyActivityName key of the dispatched action, and it is inserted
	     // between quotes without escaping.
	     String recordType = aContext.mCurrentStepContext.mStepNamedParm.getString(sRecType);
	     // Find the 'SourceProperty' parameter
	     String sourceProperty = aContext.mCurrentStepContext.mStepNamedParm.getString(sSrcProperty).trim();
	     
	     // Only when the activity being assembled is itself of this class does the blank-source
	     // path refer to a variable named parseState, which must then be in scope in the generated
	     // method.
	     boolean isParseStructured = aContext.mActivityClass.equals("Rule-Parse-Structured");
	     // The source must not be a constant expression
	     GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(sourceProperty, srcPropertyRef, null, aFUA, false);
         // This translation serves only to read the type; the Java text for the source is produced
         // later by getStringForExpression.
         int leftSideType = genCode.getGeneratedType();
         if (leftSideType == 4)
         {
             String errorMessage = "PegaEL-InvalidExpression\tThe instance of Rule-Obj-Property cannot be a constant value";
             // The message is attached to the parameter, but generation still carries on and emits
             // the code below.
             srcPropertyRef.addMessage(errorMessage);
         }
	     aFUA.addCode("// Must have a step page to invoke parse structured..\n");
	     aFUA.addCode("//\n");
	     // This check is emitted before either path, so both branches can dereference myStepPage
	     // in the generated code.
	     aFUA.addCode("if( myStepPage == null )\n");
	     aFUA.addCode("throw new PRRuntimeException( \"A step page is required to apply parse structured rule.\" );\n");
	     
	    // A blank source, for example one holding only spaces, selects the path that reuses an
	    // existing parse state instead of building a new one.
	    if (sourceProperty.trim().length() == 0) {
		     aFUA.addCode("// Promote the existing parse state if needed.\n");
		     aFUA.addCode("//\n");
		     // An existing parse state on the page takes precedence; the local one is promoted
		     // only when the slot is empty.
		     aFUA.addCode("if( myStepPage.getObject(\"pyParseState\") == null ) {\n");
	        if (isParseStructured) {
			     aFUA.addCode("myStepPage.putObject(\"pyParseState\", parseState);\n");
	        }
	        else {
			     // Outside a Rule-Parse-Structured activity there is no local parse state to fall
			     // back on, so the generated code fails at run time.
			     aFUA.addCode("throw new PRRuntimeException( \"There is no active parse state object to work from.\" );\n");
	        }
		     aFUA.addCode("}\n");
	     
			 aFUA.addCode("// Prepare to run the activity.\n");
			 aFUA.addCode("//\n");
			 // These keys identify the rule to run, and the lookup uses the step page's own class
			 // name as it is at run time.
			 aFUA.addCode("HashStringMap keys = new HashStringMap();\n");
			 aFUA.addCode("keys.put( \"pxObjClass\", \"Rule-Parse-Structured\" );\n");
			 aFUA.addCode("keys.put( \"pyClassName\", myStepPage.getClassName() );\n");
			 aFUA.addCode("keys.put( \"pyActivityName\", \"").append(recordType).append("\" );\n");
			 // The action runs against the step page, so the parse state it reads is whatever sits
			 // under pyParseState at that moment.
			 aFUA.addCode("tools.doAction( keys, myStepPage, null );\n");
	    } else {
		     ClipboardProperty srcProperty = aContext.mCurrentStepContext.mStepNamedParm.getProperty(sSrcProperty);
		     // Here the non-blank source is turned into a Java string expression; getTertiary
		     // returns the text that is spliced in.
		     GeneratedCode flowNameTextValue = FUAJavaGenerateHelper.getStringForExpression(
		                                          sourceProperty,
		                                          srcProperty, 
		                                          aFUA, true);
		     String srcString = flowNameTextValue.getTertiary();
		     aFUA.addCode("String sourcePropertyValue = ").append(srcString).append(";\n");
		     // A null or empty value skips the whole block, so no parse state is installed and no
		     // action runs.
		     aFUA.addCode("if( !(sourcePropertyValue==null || sourcePropertyValue.length()==0) ) {\n");
		     
			     aFUA.addCode("// Put a reader on the property in question.\n");
			     aFUA.addCode("//\n");
			     aFUA.addCode("java.io.StringReader reader = new java.io.StringReader(sourcePropertyValue);\n");
			     aFUA.addCode("// Save any existing parse state.\n");
			     aFUA.addCode("//\n");
			     // The previous parse state is captured before it is overwritten, so it can be
			     // restored once the action finishes.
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
				 aFUA.addCode("keys.put( \"pyActivityName\", \"").append(recordType).append("\");\n");
				 aFUA.addCode("tools.doAction( keys, myStepPage, null );\n");
			     // The finally block runs whether or not the action throws.
			     aFUA.addCode("} finally {\n");
			     aFUA.addCode("// If there was a parse state, put it back.\n");
			     aFUA.addCode("//\n");
			     // Only a previously present parse state is put back; if there was none, the new
			     // parse state stays on the page after the action.
			     aFUA.addCode("if( origParseState != null ) {\n");
			     aFUA.addCode("myStepPage.putObject(\"pyParseState\", origParseState);\n");
			     aFUA.addCode("}\n");              
		     // This brace closes the finally block.
		     aFUA.addCode("}\n");
		     // This brace closes the non-empty-value check.
		     aFUA.addCode("}\n");
	    }
        
	}

}
