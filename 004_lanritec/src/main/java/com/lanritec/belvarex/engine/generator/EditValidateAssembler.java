/*
 * Assembles Java source for an edit validate rule as a JavaGenerator, writing through the supplied
 * FirstUseAssembler. methodHeader opens an evaluate(ClipboardProperty) method that exposes
 * theValue and itsType to the rule's .pyJavaCode, which methodBody inserts. methodFinish closes
 * the method and appends empty fuaInit and fuaDestroy methods. In runtime mode the header opens a
 * try and the finish emits a catch that wraps any Throwable in IndeterminateConditionalException.
 * Both calls test isRuntime, so it must give the same answer in each for the braces to match.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

/**
*  This class will assemble a complete Java class implementing
*  an edit validate rule.
*/
public class EditValidateAssembler implements JavaGenerator
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: EditValidateAssembler.java,v 1.13 2006/11/07 22:16:57 jdoe Exp $");

    /**
     * Assembler that receives all emitted code; set once in the constructor.
     */
    private final FirstUseAssembler fua;

    public EditValidateAssembler(FirstUseAssembler aFUA)
    {
        fua = aFUA;
    }

    /*
     *  A few simple informational methods
     */
    public String getInterfaceName() { return "EditValidate, FUASupport"; }
    public String getPagesAndClassesName() { return null; }
    public String getLocalParametersName() { return null; }
    public String getParametersName() { return null; }
    public String getConstructorBody() { return null; }

    public void methodCall(String aMethodName, ExpressionMap aKeys)
    {
        if (aMethodName == null)
        {
            // With no method name, the rule is invoked through tools.editValidate with the
            // property and the pyValidateName expression. With a name, the generated method is
            // called with just the property.
            fua.addCode("tools.editValidate(");
            aKeys.getExpression("theProperty").addExpression(true, false);
            fua.addCode(", ");
            aKeys.getExpression("pyValidateName").addExpression(true, false);
            fua.addCode(");\n");
        }
        else
        {
            fua.addCode(aMethodName).append('(');
            aKeys.getExpression("theProperty").addExpression(true, false);
            fua.addCode(");\n");
        }
    }
    public void methodHeader()
    {
        fua.addCode("public boolean evaluate(ClipboardProperty theProperty) {\n")
           .append("\tString  theValue = theProperty.getStringValue();\n")
           .append("\tchar  itsType = theProperty.getType();\n");
        if ( fua.isRuntime() )
        {
           fua.addCode("\ttry {\n");
        }
    }

    public byte methodAccess(ExpressionMap aKeys)
    {
        // Emits the tools.editValidate form and always reports 0.
        methodCall(null, aKeys);
        return (byte)0;
    }

    public void methodAbsent(String aMsgDescr)
    {
        // A missing rule becomes a generated throw, with the description emitted as a string
        // expression.
        fua.addCode("throw new IndeterminateConditionalException(");
        fua.newStringExpression(aMsgDescr, true).addExpression(true, false);
        fua.addCode(");\n");
    }

    public void methodBody(int aCircumstanceCount)
    {
        String theCode = fua.getDefinition().getString(".pyJavaCode").trim();
        // An empty rule body is flagged as a ValueRequired message on .pyJavaCode, but only while
        // editing. In every case it is replaced by a throw, so the generated method still compiles
        // and fails when called.
        if (theCode.length() == 0)
        {
            if (fua.isEditing())
            {
                fua.getDefinition().addMessage("ValueRequired", ".pyJavaCode");
            }
            theCode = "throw new IndeterminateConditionalException(\"No validation code supplied in rule\");";
        }
        fua.addCode(theCode).append('\n');
    }

    public void methodFinish()
    {
        if ( fua.isRuntime() )
        {
            // Matches the try opened in methodHeader; any Throwable from the rule body comes out
            // as IndeterminateConditionalException.
            fua.addCode("\t} catch(Throwable aThrown) {\n")
                .append("\t\tthrow new IndeterminateConditionalException(aThrown);\n")
                .append("\t}\n");
        }
        fua.addCode("}\n");
        generateInit();
        generateDestroy();
        fua.addImport("com.belvarex.generated.*");
    }

    public String getDefinedPrimaryPageClass()
    {
        return "@baseclass";
    }

    public void generateInit()
    {
        fua.addCode("\tpublic void fuaInit() {\n\t}\n\n");
    }

    public void generateDestroy()
    {
        fua.addCode("\tpublic void fuaDestroy() {\n\t}\n\n");
    }
}
