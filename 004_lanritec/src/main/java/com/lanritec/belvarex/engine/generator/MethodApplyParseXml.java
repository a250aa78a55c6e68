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
public class MethodApplyParseXml implements ExecuteStepMethod {
	
    // CVS information
    public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
    /**
     * Registering the revision string at class load makes it available to the module version
     * registry.
     */
    public static final String VERSION =
      ModuleVersion.register("$Id: MethodApplyParseXml.java,v 1.14 2006/12/14 23:47:12 jsmith Exp $");

    // Keys for the parameter page
    private static final String sNamespace      = "Namespace";
    private static final String sElementName    = "ElementName";
    private static final String sSourceProperty = "SourceProperty";
    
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
            if ( !ActivityUtilityMethods.validateRequiredMethodParameters(
                                           aContext , 
                                           aContext.mCurrentStepContext.mStepMethodName ) )
            {
                // When validation fails while editing, no code is emitted for this step at all.
                return;
            }
        }

        // Fetch the page containing the parms for this method
        // 
        ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm ;

        // Fetch the parameter values
        // 
        String namespace   = methodParams.getString( sNamespace );
        String elementName = methodParams.getString( sElementName );

        // Verify the element name, if any 
        // 
        if ( aContext.mFUA.isEditing() == true )        
        {
            // Verify the element name, if any        
            if ( (namespace.length() > 0) &&
                 (elementName.length() > 0) ) 
            {
                // The lookup keys name the XML parse rule by namespace and element name; the check
                // is skipped unless both are non-empty.
                StringMap instancekeys = new HashStringMap(); 
                instancekeys.putString( "pxObjClass",     "Rule-Parse-XML" );
                instancekeys.putString( "pyNamespace",    namespace ); 
                instancekeys.putString( "pyElementName",  elementName ); 
                ActivityUtilityMethods.validateAndUpdateReferencingRules(
                                            aContext  ,
                                            instancekeys , 
                                            methodParams.getProperty("Namespace") ,
                                            namespace + "." + elementName ); 
            }
        }
        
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
        String srcPropertyCode = genSrcProperty.getTertiary();

        aFUA.addCode( "// Check for a valid step page\n" );
        aFUA.addCode( "if (myStepPage == null)\n" );
        aFUA.addCode( "throw new PRRuntimeException(\"A step page is required for applying an XML parse rule.\");\n" );
        aFUA.addCode( "// Resolve the source data value\n" );
        // The source value is passed to the parser as a string, not wrapped in a reader.
        aFUA.addCode( "String dataVal = " + srcPropertyCode + ";\n" );
        aFUA.addCode( "// Invoke the parse rule\n" );
        // The element name is written between the quotes; the reference comparison only skips the
        // very empty literal, and an empty name yields an empty string argument either way.
        aFUA.addCode( "tools.getParseUtils().parseXML(dataVal, \"" + namespace + "\", \"" );
        if ( elementName != "" )	aFUA.addCode( elementName );
        aFUA.addCode( "\", myStepPage);\n" );

    } // executeActivityMethod

} // MethodApplyParseXml
