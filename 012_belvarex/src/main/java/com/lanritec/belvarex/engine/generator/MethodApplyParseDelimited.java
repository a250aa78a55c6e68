/*
 * Emits, through the first-use assembler, Java source for a step that parses delimited text held
 * in a property into the step page. The Namespace and RecordType parameters are read as plain
 * strings, while SourceProperty is treated as an expression. That expression is translated once to
 * check its type, then turned into Java string-expression text. The generated statements then
 * check for a step page, evaluate the source, wrap it in a StringReader and call parseDelimited.
 * The appended fragments form one run of statements, so they must be added in this order.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Assembler for Utility-ApplyParseDelimited methods.
 */
public class MethodApplyParseDelimited implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodApplyParseDelimited.java,v 1.9 2006/06/14 15:34:07 bjones Exp $");

    private static final String sNamespace        = "Namespace";
    private static final String sRecordType       = "RecordType";
    private static final String sSourceProperty   = "SourceProperty";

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
        // Both values are later pasted between double quotes in the generated call as they are, so
        // any quote or backslash in them would break the generated literal.
        String namespace = methodParams.getString(sNamespace);
    	String recordType = methodParams.getString(sRecordType);
    	
        // Find the 'SourceProperty' parameter
        ClipboardProperty srcPropertyRef = methodParams.getProperty(sSourceProperty);
        String srcProperty = srcPropertyRef.getStringValue().trim();
        // This result is used only for its generated type; the Java text actually emitted comes
        // from the separate getStringForExpression call below.
        GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(srcProperty, srcPropertyRef, null, aFUA, false);
        int leftSideType = genCode.getGeneratedType();
        // The source must not be a constant expression
        if (leftSideType == 4)
        {
            String errorMessage = "PegaEL-InvalidExpression\tThe instance of Rule-Obj-Property cannot be a constant value";
            // The message goes on the parameter property, but generation still continues and emits
            // the code below.
            srcPropertyRef.addMessage(errorMessage);
        }
        // getTertiary yields the Java expression text that evaluates the source at run time, and
        // it is spliced into the generated assignment to dataVal.
        String srcPropertyCode = FUAJavaGenerateHelper.getStringForExpression( srcProperty, srcPropertyRef, aFUA, true).getTertiary();
        
    	// Now generate the code required to populate the step page
        
        aFUA.addCode("// Check for a valid step page\n");
        // The generated code expects a variable named myStepPage to be in scope in the method it
        // is inserted into.
        aFUA.addCode("if (myStepPage == null)\n");
        aFUA.addCode("throw new PRRuntimeException(\"A step page is required for applying an XML parse rule.\");\n");

        aFUA.addCode("// Resolve the source data value\n");
        aFUA.addCode("String dataVal = " + srcPropertyCode + ";\n");

        aFUA.addCode("// Wrap the data value with a reader\n");
        aFUA.addCode("java.io.StringReader dataStream = new java.io.StringReader(dataVal);\n");
        
        aFUA.addCode("// Invoke the parse rule\n");
        // The call is split across several addCode calls so that the literal values can be
        // inserted between them; for example, namespace Acct and record type Row yield
        // parseDelimited(dataStream, "Acct", "Row", myStepPage, tools.getParameterPage()).
        aFUA.addCode("tools.getParseUtils().parseDelimited(dataStream, \"");
        aFUA.addCode(namespace);
        aFUA.addCode("\", \"");
        aFUA.addCode(recordType);
        aFUA.addCode("\", myStepPage, tools.getParameterPage());\n");
    }
}
