/*
 * Writes the source text of a private method, AddActionSeparator, into the assembler's support
 * section, one line per addToSupport call and in call order. The method builds an
 * Embed-Pega-AssignAction page with a dashed label and the LocalAction type, and adds it to the
 * property it receives. invoke links the generic Function entry point to the static writer.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 *
 * Item from class pega_processengine_flowactionfua.
 *
 */
public class AddActionSeparator_080101_4168591365087829839 extends pega_processengine_flowactionfua implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception
    {
        // aArgs must hold a FirstUseAssembler at index 0. An empty array, or another type at that
        // index, throws before anything is written. The call always returns null.
        AddActionSeparator08_01_01((FirstUseAssembler) aArgs[0]);
        return null;
    }

    public static final void AddActionSeparator08_01_01(FirstUseAssembler fua) {
            // Each string starts with tab characters for indentation and ends with an explicit
            // newline, so the written lines stay separate.
            fua.addToSupport("	"+"private void AddActionSeparator(ClipboardProperty pyAssignActions)\n");
            fua.addToSupport("	"+"{\n");
            fua.addToSupport("		"+"ClipboardPage AssignActionPage = tools.createPage(\"Embed-Pega-AssignAction\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyActionName\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyActionLabel\", \"-----------\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyActionHTML\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyActionType\", \"LocalAction\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyActionInstructions\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyActionInstructionsCaption\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyStreamType\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyHelpType\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pySectionReference\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyActionNextAssignment\", \"\");\n");
            fua.addToSupport("		"+"AssignActionPage.putString(\".pyActionHelpPresent\", \"\");\n");
            // Apart from the dashed label and the LocalAction type, every property on the page is
            // an empty string when it is added.
            fua.addToSupport("		"+"pyAssignActions.add(AssignActionPage);\n");
            fua.addToSupport("	"+"}\n");
            fua.addToSupport("\n");
    }

    private static final String[] pzMetadataString =
    {"AddActionSeparator","RULE-UTILITY-FUNCTION FLOWACTIONFUA ADDACTIONSEPARATOR #20180713T133137.510 GMT","08-01-01","20180713T133137.510 GMT","Pega-ProcessEngine","Final"};

    @Override
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Builds a new two-element array from the fifth and third metadata entries, so callers
        // can't change the shared array through it.
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

}
