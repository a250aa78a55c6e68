/*
 * Emits Java for a step that parses XML text held in a property into the step page. The Namespace
 * and ElementName parameters are read as plain strings. SourceProperty is translated once to check
 * its type, then converted into a Java string expression. The generated statements check for a
 * step page, evaluate the source into dataVal and pass it straight to parseXML along with the
 * namespace and element name.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Assembler for Utility-ApplyParseXml methods.
 */
public class MethodApplyParseXml implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodApplyParseXml.java,v 1.12 2006/06/14 15:32:32 bjones Exp $");

    private static final String sNamespace       = "Namespace";
    private static final String sElementName     = "ElementName";
    private static final String sSourceProperty  = "SourceProperty";

    /**
     * Executes the expression contained in the Method step.
     * @param aContext an object containing the complete context of the currently executing activity
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
       // Cache associated objects
        FirstUseAssembler aFUA = aContext.mFUA;
        
        // Find the parameters
        ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm;
        // These values are written between double quotes in the generated call without escaping.
        String namespace = methodParams.getString(sNamespace);
    	String elementName = methodParams.getString(sElementName);
    	
        // Find the 'SourceProperty' parameter
        ClipboardProperty srcPropertyRef = methodParams.getProperty(sSourceProperty);
        String srcProperty = srcPropertyRef.getStringValue().trim();
        // Only the generated type of this translation is used; the emitted Java text comes from
        // getStringForExpression below.
        GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(srcProperty, srcPropertyRef, null, aFUA, false);
        int leftSideType = genCode.getGeneratedType();
        // The source must not be a constant expression
        if (leftSideType == 4)
        {
            String errorMessage = "PegaEL-InvalidExpression\tThe instance of Rule-Obj-Property cannot be a constant value";
            // The message is recorded on the parameter, but generation still continues.
            srcPropertyRef.addMessage(errorMessage);
        }
        // getTertiary supplies the Java expression text that yields the source value at run time.
        String srcPropertyCode = FUAJavaGenerateHelper.getStringForExpression( srcProperty, srcPropertyRef, aFUA, true).getTertiary();
        
    	// Now generate the code required to populate the step page
        
        aFUA.addCode("// Check for a valid step page\n");
        // The generated code relies on a myStepPage variable being in scope where it is inserted.
        aFUA.addCode("if (myStepPage == null)\n");
        aFUA.addCode("throw new PRRuntimeException(\"A step page is required for applying an XML parse rule.\");\n");

        aFUA.addCode("// Resolve the source data value\n");
        // Unlike the delimited variant, no reader is created; the string is passed to the parser
        // directly.
        aFUA.addCode("String dataVal = " + srcPropertyCode + ";\n");

        aFUA.addCode("// Invoke the parse rule\n");
        // For example, namespace Inv and element Order yield parseXML(dataVal, "Inv", "Order",
        // myStepPage).
        aFUA.addCode("tools.getParseUtils().parseXML(dataVal, \"");
        aFUA.addCode(namespace);
        aFUA.addCode("\", \"");
        if (elementName != "")
            aFUA.addCode(elementName);
        // The generated call passes no parameter page, unlike the delimited variant.
        aFUA.addCode("\", myStepPage);\n");
    }
}
