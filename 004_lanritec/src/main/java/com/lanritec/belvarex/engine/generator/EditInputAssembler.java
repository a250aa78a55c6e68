/*
 * Assembles Java source for an edit input rule as a JavaGenerator, writing every piece through the
 * supplied FirstUseAssembler. methodHeader opens an assign(ClipboardProperty, String) method and
 * methodBody inserts the rule's .pyJavaCode text unchanged. methodFinish stores theValue into the
 * property, closes the method and adds empty fuaInit and fuaDestroy methods, so it must follow the
 * header and body. methodCall and methodAccess emit code that calls such a rule.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

/**
*  This class will assemble a complete Java class implementing
*  an edit input rule.
*/
public class EditInputAssembler implements JavaGenerator
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: EditInputAssembler.java,v 1.13 2006/11/08 19:30:27 asmith Exp $");

    /**
     * Assembler that receives all emitted code; set once in the constructor.
     */
    private final FirstUseAssembler fua;

    public EditInputAssembler(FirstUseAssembler aFUA)
    {
        fua = aFUA;
    }

    /*
     *  A few simple informational methods
     */
    public String getInterfaceName() { return "EditInput, FUASupport"; }
    public String getPagesAndClassesName() { return null; }
    public String getConstructorBody() { return null; }

    public void methodCall(String aMethodName, ExpressionMap aKeys)
    {
        if (aMethodName == null)
        {
            // With no method name, the rule is invoked through tools.editInput with the property,
            // the value and the optional pyEditInputName expression, or a literal null when that
            // key is absent.
            fua.addCode("tools.editInput(");
            aKeys.getExpression("theProperty").addExpression(true, false);
            fua.addCode(", ");
            aKeys.getExpression("theValue").addExpression(true, false);
            fua.addCode(", ");
            if (aKeys.containsKey("pyEditInputName"))
            {
                aKeys.getExpression("pyEditInputName").addExpression(true, false);
            }
            else
            {
                fua.addCode("null");
            }
            fua.addCode(");\n");
        }
        else
        {
            // With a method name, the generated method is called directly with only the property
            // and value; pyEditInputName is ignored.
            fua.addCode(aMethodName).append('(');
            aKeys.getExpression("theProperty").addExpression(true, false);
            fua.addCode(", ");
            aKeys.getExpression("theValue").addExpression(true, false);
            fua.addCode(");\n");
        }
    }
    public void methodHeader()
    {
        fua.addCode("public void assign(ClipboardProperty theProperty, String theValue) {\n")
           .append("\tchar  itsType = theProperty.getType();\n");
    }

    public byte methodAccess(ExpressionMap aKeys)
    {
        // Emits the tools.editInput form and always reports 0.
        methodCall(null, aKeys);
        return (byte)0;
    }

    public void methodAbsent(String aMsgDescr)
    {
        // A missing rule produces only a comment, so the calling code carries on without editing
        // the value.
        fua.addCode("// Just ignore: ").append(aMsgDescr).append('\n');
    }

    public void methodBody(int aCircumstanceCount)
    {
        // The rule's Java code is inserted as is; empty code leaves the method to simply store the
        // value.
        fua.addCode(fua.getDefinition().getString(".pyJavaCode")).append('\n');
    }

    public void methodFinish()
    {
        // Assigning theValue is the final statement, so any change the rule body made to theValue
        // is what ends up stored.
        fua.addCode("\ttheProperty.setValue(theValue);\n")
           .append("}\n");
        generateInit();
        generateDestroy();
        fua.addImport("com.belvarex.generated.*");
    }

    public String getLocalParametersName() { return null;}

    public String getParametersName()
    {
        return null;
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
