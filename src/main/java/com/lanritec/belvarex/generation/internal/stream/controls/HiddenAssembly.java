/*
 * Emits Java source for a hidden-field cell into the assembler's stream. The emitted code tests at
 * run time whether templating UI is on; if so it builds component metadata for the field, and
 * otherwise it runs a registered function that produces the non-template output. generateHidden
 * reads the cell page and a mode page taken from the mode-property iterator. It writes metadata
 * entries through genPropInCellPage and genPropInModePage between startTemplateGeneration and
 * endTemplateGeneration, then writes the else branch.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

public class HiddenAssembly extends AbstractControlAssembly
{

    /**
     * Passes the stream assembler and generation page to the base class; the methods below use
     * them as assembler and pyGenJava.
     */
    public HiddenAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
        {
        super(assembler,aPyGenJava);
    }

    /**
     * Registers this class's revision identifier with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id: HiddenAssembly.java 204489 2016-07-21 09:02:53Z Jane Doe $");
    private static final LogHelper oLog = new LogHelper(HiddenAssembly.class);
    /**
     * The same logger name is used by every control assembly here for its per-cell debug trace.
     */
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
    /**
     * Instance name passed to emitNewMetadataInstance before any properties are generated.
     */
    private static final String PYUSERDATA = "pyUserData";
    public void generateHidden(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
    {
        oStreamAssemblyLog.debug(getClass().getSimpleName()+": "+cellPage.getReference());

        ClipboardPage modePage = null;
        if (modePropIter.hasNext()) {
            ClipboardProperty modeProp = (ClipboardProperty) modePropIter.next();
            modeProp = (ClipboardProperty) modePropIter.next();
            // The mode page holds the control settings, such as pyContent and pyConstant, that are
            // read below.
            modePage = modeProp.getPageValue();
        }

        // The emitted test compares the runtime templating status with 'Y', so everything up to
        // the matching else runs only in templated mode.
        assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();

        startTemplateGeneration();

        assembler.emitln("String repeatIndx = \"\";");
        assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);


        String ctrlContent = modePage.getStringIfPresent("pyContent");


        // strpropName keeps the full reference for pyValue and the caption lookup. propName is cut
        // to the text after the last dot, so ".pyWorkPage.Amount" yields "Amount"; a name with no
        // dot stays whole because lastIndexOf returns -1 and substring(0) is used.
        String strpropName = cellPage.getString(".pyValue");
        String propName = strpropName;
        genPropInCellPage("pyValue", quoteStr(strpropName));
            if (propName != null) {
                int dotIndex = propName.lastIndexOf(".");
                propName = propName.substring(dotIndex + 1);
            }
        // The emitted call names sEntryHandle, so that variable must already be in scope in the
        // surrounding generated code.
        assembler.addCode("pzAuto.getPropertyActionRequest().registerClientParameter(sEntryHandle);");

        // The short property name also serves as the component's pyID.
        String pyID = propName;
        genPropInCellPage("pyID", quoteStr(pyID));
        // pyContent is first generated from the mode page; for the constant content type a second
        // pyContent entry with the pyConstant text is generated further down.
        genPropInModePage(2, "pyContent", quoteStr(ctrlContent));
        genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));

        registerPropertyReference(modePage, strpropName, ".pyCaption", bLocalize, null);

        generateMetaDataForActionString(cellPage, modePage, bLocalize, 2);

        // The generated code fetches the cell's error markup for a SIMPLELAYOUT context and stores
        // it under the PYERRORMESSAGEHTML name.
        assembler.emitln("String errorMsgHTML = pzAuto.getCell().getErrorMessagesHTML(\"SIMPLELAYOUT\",\"\");");
        genPropInModePage(1, UIComponentConstants.PYERRORMESSAGEHTML.getNormalizedName(), "errorMsgHTML");

        String strClientEvent = cellPage.getStringIfPresent("pyClientEvent");
        // The attributes request parameter is copied into metadata only for a client event other
        // than INPUT FORMAT. Null, "" and "INPUT FORMAT" skip it.
        if((strClientEvent != null) && !"".equals(strClientEvent) && !"INPUT FORMAT".equals(strClientEvent)){
            assembler.emitln("String pega_attributes = tools.getParamValue(\"pega_attributes\");");
            genPropInModePage(1, "pega_attributes", "pega_attributes");
        }

        // The associated and different content types add nothing here. Only constant adds its
        // pyConstant text; other values produce no output.
        if(ctrlContent != null && !ctrlContent.equals("associated") && !ctrlContent.equals("different")){
            if(ctrlContent.equals("constant")){
                String ctrlConstant = modePage.getStringIfPresent("pyConstant");
                genPropInModePage(2, "pyContent", quoteStr(ctrlConstant));
             }
        }

        // The emitted call reads pyOnInput, pyEditValidate, pyStringType and a validation buffer,
        // so all of them must already be declared in the generated code.
        assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
        genPropInModePage(2, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
        if (modePropIter.hasNext()) {
            ClipboardProperty property = (ClipboardProperty) modePropIter.next();
          }


        endTemplateGeneration("pxHidden",modePage,false);

        assembler.emitln("} else {").increaseIndent();

        // On the non-templated path, the registered function renders the field from the cell page,
        // the mode page, a new StringBuffer and the generation page.
        TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateHidden", new Object[] {cellPage,modePage,new StringBuffer(),pyGenJava } );
        assembler.emitln("}");
    }

}
