/*
 * Emits Java source for a static label cell. When templating UI is active at run time, the
 * generated code builds label metadata with HTML encoding switched off. Otherwise it runs the code
 * that LabelAssemblyForNonTemplate writes into the same assembler. The vtable flag decides whether
 * the readonly-validation check is made by the generated code or during generation.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class LabelAssembly extends AbstractControlAssembly {


    private static final String VERSION = ModuleVersion.register("$Id: LabelAssembly.java 204489 2016-07-21 09:02:53Z JohnRoe $");
    private static final LogHelper oLog = new LogHelper(LabelAssembly.class);
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

    /**
     * The base class keeps vtableEnabled; it is read through shouldGenerateVTableAssembly and is
     * also passed on to the non-template assembly.
     */
    public LabelAssembly(AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava, boolean vtableEnabled) {
        super(aAssembler, aPyGenJava, vtableEnabled);
    }

    public LabelAssembly(AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava) {
        super(aAssembler, aPyGenJava, false);
    }


    /** Use my setup to generate static label cell control.
     *  modePage holds the label "control mode" property + params
     */
    public void generateLabel(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize) {
        oStreamAssemblyLog.debug(getClass().getSimpleName()+": "+cellPage.getReference());

        assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();

        startTemplateGeneration();
        // skipHTMLEncoding is set to true for the metadata calls and back to false before
        // endTemplateGeneration, so the parameter is false again once the label has been emitted.
        assembler.emitln("tools.putParamValue(\"skipHTMLEncoding\", \"true\");");

        assembler.emitln("String repeatIndx = \"\";");

        String pyReadonlyValidation = modePage.getStringIfPresent("pyReadonlyValidation");
        // Generate UI metadata for the CAPTION mode cell (aka Label) control
        String pyValue;

        if (shouldGenerateVTableAssembly()) {

            // With vtables the value is read from modePageData2 at run time, falling back to the
            // generation-time value as a quoted literal. Error messages are then registered inside
            // an emitted if, with an empty value.
            assembler.emitln("String pyReadonlyValidation =  modePageData2.getStringIfPresent(\"pyReadonlyValidation\") != null ? modePageData2.getString(\"pyReadonlyValidation\") : " + getQuotedString(pyReadonlyValidation) + ";");
            assembler.emitln("if(\"true\".equalsIgnoreCase(pyReadonlyValidation)){");
            this.registerErrorMessages(1,"");
            assembler.emitln("}");
        } else {
            // Without vtables the check is made now, and only a true value registers the cell's
            // pyValue for error messages.
            if ("true".equalsIgnoreCase(pyReadonlyValidation)) {
                pyValue = cellPage.getString("pyValue");
                this.registerErrorMessages(1,pyValue);
            }
        }
        generateMetaDataforReadonlyOrLabel(cellPage, modePage, bLocalize);
        assembler.emitln("tools.putParamValue(\"skipHTMLEncoding\", \"false\");");
        endTemplateGeneration("pxDisplayText",modePage);



        assembler.decreaseIndent().emitln("} else {").increaseIndent();

        LabelAssemblyForNonTemplate labelAssemblyForNonTemplate = new LabelAssemblyForNonTemplate(assembler, pyGenJava, vtableEnabled);
        labelAssemblyForNonTemplate.generateLabel(cellPage, modePage, bLocalize);

        assembler.decreaseIndent().emitln("}");

    }

    }
