package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 *  <p>Activity builder method to handle APPLYPARSE method macro.</P>
 **/
public class MethodApplyParseDelimited implements ExecuteStepMethod {
	
    // CVS information
    public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
    /**
     * Registering the revision string at class load makes it available to the module version
     * registry.
     */
    public static final String VERSION =
      ModuleVersion.register("$Id: MethodApplyParseDelimited.java,v 1.11 2006/12/14 23:47:11 jsmith Exp $");

    // Keys for the parameter page
    private static final String sNamespace         = "Namespace";
    private static final String sRecordType    = "RecordType";
    private static final String sSourceProperty    = "SourceProperty";
    
    /**
	 * Build the code to resolve a source data stream, and then pass the stream
	 * to the indicated parse rule.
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
            // When validation fails while editing, no code is emitted for this step at all.
            if ( !ActivityUtilityMethods.validateRequiredMethodParameters(
                                           aContext , 
                                           aContext.mCurrentStepContext.mStepMethodName ) )
            {
                return;
            }
        }

        // Fetch the page containing the parms for this method
        // 
        ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm ;

        // Fetch the parameter values
        // 
        String namespace = methodParams.getString( sNamespace );
        // Both values feed the emitted call as quoted literals, so they are spliced into the
        // generated source unescaped.
        String recordType    = methodParams.getString( sRecordType );

        // Handle the source property 
        ClipboardProperty srcPropertyRef     = methodParams.getProperty( sSourceProperty );
        // The expression is trimmed before translation, so surrounding whitespace never reaches
        // the translator.
        String srcProperty    = srcPropertyRef.getStringValue().trim();
        GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression( srcProperty , srcPropertyRef , null , aFUA , false );

        // Don't allow constants
        // 
        int leftSideType = genCode.getGeneratedType();
        // A generated type of 4 is treated as a constant; the message is attached but generation
        // still continues.
        if ( leftSideType == 4 )
        {
            srcPropertyRef.addMessage( "Property-NoConstant" );
        } 
        
        // The source property string code 
        GeneratedCode genSrcProperty = FUAJavaGenerateHelper.getStringForExpression( srcProperty , srcPropertyRef , aFUA , true);
        // The tertiary form is the Java expression text that yields the source value as a string
        // at run time.
        String srcPropertyCode = genSrcProperty.getTertiary();
        
        // Verify the namespace and record type, if any 
        // 
        if ( aContext.mFUA.isEditing() == true )        
        {
            // Verify the namespace and record type, if any        
            if ( (namespace.length() > 0) &&
                 (recordType.length() > 0) ) 
            {
                // The lookup keys name the parse rule by class, namespace and record type; the
                // check is skipped unless both names are non-empty.
                StringMap instancekeys = new HashStringMap(); 
                instancekeys.putString( "pxObjClass",   "Rule-Parse-Delimited" );
                instancekeys.putString( "pyNamespace",  namespace ); 
                instancekeys.putString( "pyRecordType", recordType ); 
                ActivityUtilityMethods.validateAndUpdateReferencingRules(
                                           aContext , 
                                           instancekeys ,
                                           aContext.mCurrentStepContext.mStepNamedParm.getProperty(sRecordType), 
                                           namespace + "." + recordType ); 
            }
        }
        
        // The step page is checked first because the parse call below writes its results onto it.
        aFUA.addCode( "// Check for a valid step page\n" );
        aFUA.addCode( "if (myStepPage == null)\n" );
        aFUA.addCode( "throw new PRRuntimeException(\"A step page is required for applying an XML parse rule.\");\n" );
        aFUA.addCode( "// Resolve the source data value\n" );
        // The resolved expression is evaluated once into a local so the reader below wraps a
        // single value.
        aFUA.addCode( "String dataVal = " + srcPropertyCode + ";\n" );
        aFUA.addCode( "// Wrap the data value with a reader\n" );
        aFUA.addCode( "java.io.StringReader dataStream = new java.io.StringReader(dataVal);\n" );
        aFUA.addCode( "// Invoke the parse rule\n" );
        // Namespace and record type go in as string literals, so an empty value is passed as an
        // empty string rather than skipped.
        aFUA.addCode( "tools.getParseUtils().parseDelimited(dataStream, \"" + namespace + "\", \"" + recordType + "\", myStepPage, tools.getParameterPage());\n" );

    } // executeActivityMethod

} // MethodApplyParseDelimited
