/*
 * Emits Java source that renders a checkbox cell, either as template metadata under "pxCheckbox"
 * when the templating status is 'Y' or, otherwise, through pzGenerateCheckbox. The mode iterator
 * is consumed in order. The first mode page supplies the editable settings, such as caption,
 * tooltip, helper text, style and behaviors, and a second page, if one is present, supplies the
 * read-only metadata. Behavior events become a list of data-attribute names, and the control ID is
 * the last segment of the bound property name.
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

public class CheckboxAssembly extends AbstractControlAssembly {

    public CheckboxAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava) {
        super(assembler, aPyGenJava);
    }

    private static final String VERSION = ModuleVersion.register("$Id: CheckboxAssembly.java 207007 2016-08-05 06:35:30Z devuser $");
    private static final LogHelper oLog = new LogHelper(CheckboxAssembly.class);
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
    /**
     * Names the cell's sub-page that holds pyDefaultValue, and also the metadata instance the
     * generated code creates.
     */
    private static final String PY_USER_DATA = "pyUserData";
    private static final String PX_CHECKBOX = "pxCheckbox";

    /**
     * The iterator is read twice: once up front for the editable mode page and once near the end
     * for the optional read-only page.
     */
    @SuppressWarnings({ "unused", "boxing" })
    public void generateCheckbox(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize) {
        oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
        ClipboardPage modePage1 = null;
        ClipboardPage modePage2 = null;
        if (modePropIter.hasNext()) {
            ClipboardProperty modeProp = (ClipboardProperty) modePropIter.next();
            modePage1 = modeProp.getPageValue();
        }
        assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
        startTemplateGeneration();
        assembler.emitln("String repeatIndx = \"\";");
        assembler.getUIAssembly().emitNewMetadataInstance(PY_USER_DATA);
        String strPropName = cellPage.getString(".pyValue");
        // Registers the string "false" as the default for the bound property in the runtime
        // expression evaluator.
        assembler.emitln("pzAuto.getUIComponentRuntime().getExpressionEvaluator().addDefaultValue(\""+strPropName+"\",  \"false\");");
        String pyCheckboxCaption = modePage1.getStringIfPresent("pyCheckboxCaption");
        String pyTooltip = modePage1.getStringIfPresent("pyTooltip");
        String checkboxCaptionPosition = modePage1.getStringIfPresent("pyCheckboxCaptionPosition");
        genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(
                cellPage.getString("pyAutomationID"), true));
        genPropInCellPage("pyValue", quoteStr(strPropName));
        registerPropertyReference(modePage1, strPropName, ".pyCaption", bLocalize, null);
        ClipboardPage pg_userData = cellPage.getProperty(PY_USER_DATA).getPageValue();
        String defaultValue = pg_userData.getString("pyDefaultValue");
        if(!"".equals(defaultValue)){
            // Double quotes become single quotes, so "\"Y\"" becomes 'Y'; the generated code
            // resolves the default only when it is building an offline template.
            defaultValue = defaultValue.replace("\"", "'");
            assembler.emitln("boolean is4Offline = pega_uiengine_offlinesupport.pzIsForOfflineTemplate();");
            assembler.emitln("if(is4Offline) {");
            assembler.emitln("String defaultValue=\"\";");
            registerPropertyReference(modePage1, defaultValue, "defaultValue", false, "defaultValue");
            genPropInModePage(1, "defaultValue", "defaultValue");
            assembler.emitln("}");
        }
        generateMetaDataForActionString(cellPage,modePage1,bLocalize,1);
        // process pyBehaviors property as we have property with Multiple occurences (properties which can contain more than one repeatitive values)
        ClipboardProperty behaviorProp = modePage1.getProperty("pyBehaviors");
        String pyChildAction = "";
        // With events click, keyboard on "tab" and doubleclick, this produces
        // "data-click,data-keydown,data-dblclick"; behaviors with empty events are skipped, so the
        // emitted value can be "".
        if(behaviorProp.size()>0) {
            Iterator behaviorPropIter = behaviorProp.iterator();
            while (behaviorPropIter.hasNext()){
                ClipboardProperty cpbehavior = (ClipboardProperty) behaviorPropIter.next();
                ClipboardPage pgBehavior = cpbehavior.getPageValue();
                String eventType = pgBehavior.getString("pyEvent");
                if(eventType != null && !"".equals(eventType)){
                    if("keyboard".equals(eventType)){
                        String keyCode = pgBehavior.getString("pyKeyCode");
                        // The whole key code must be exactly "tab" or "esc" (case-sensitive) to
                        // map to keydown; every other key maps to keyup.
                        eventType = keyCode.matches("^(tab|esc)$") ? "keydown" : "keyup";
                    }else if("doubleclick".equals(eventType)){
                        eventType = "dblclick";
                    }

                    pyChildAction += "data-"+eventType+",";
                }
            }
            // Removes the trailing comma that the loop leaves after the last entry.
            if (pyChildAction.length() > 0) {
                pyChildAction = pyChildAction.substring(0, pyChildAction.length()-1);
            }
            genPropInModePage(1, "pyChildAction", quoteStr(pyChildAction));
        }
        if (pyTooltip!=null && !"".equals(pyTooltip))
        {
            // Unlike the caption and helper text, each local is declared only when its value is
            // present, so the generated variable exists only in that case.
            assembler.emitln("String pyTooltip = \"\";");
            registerPropertyReference(modePage1, pyTooltip, ".pyActionPrompt", bLocalize, "pyTooltip");
            genPropInModePage(1, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
        }
        String ctrlHelperTextType = modePage1.getStringIfPresent("pyHelperTextType");
        if (ctrlHelperTextType != null && !"".equals(ctrlHelperTextType))
        {
            assembler.emitln("String pyHelperTextType = \"\";");
            registerPropertyReference(modePage1, ctrlHelperTextType, ".pyHelperTextType", bLocalize, "pyHelperTextType");
            genPropInModePage(1, UIComponentConstants.PYHELPERTEXTTYPE.getNormalizedName(), "pyHelperTextType");
        }
        if(pyCheckboxCaption != null && !"".equals(pyCheckboxCaption)){
            assembler.emitln("String pyCheckboxCaption = \"\";");
            // The skipDoubleEscape param is true only while the caption is registered, and is set
            // back to "false" right after.
            tools.putParamValue("skipDoubleEscape", "true");
            registerPropertyReference(modePage1, pyCheckboxCaption, ".pyCaption", bLocalize, "pyCheckboxCaption");
            tools.putParamValue("skipDoubleEscape", "false");
            genPropInModePage(1, "pyCheckboxCaption", "pyCheckboxCaption");
        }

        // get parameters "isValueList" and "pzPLPropName"
        String propName = "";
        boolean isValueList = false;
        if(tools.getParamValue("isValueList").equals("true")) {
            isValueList = true;
        }

        // Value-list checkboxes take their name from the pzPLPropName param, and all others from
        // the cell's pyValue.
        if(isValueList)
            propName = tools.getParamValue("pzPLPropName");
        else
            propName = cellPage.getString("pyValue");

        if(propName != null) {
            // Keeps the text after the last dot, so ".Customer.IsActive" gives "IsActive"; with no
            // dot, lastIndexOf returns -1 and the whole name is kept.
            int dotIndex = propName.lastIndexOf(".");
            propName = propName.substring(dotIndex + 1);
        }
        String pyID = propName;

        genPropInCellPage("pyID",quoteStr(pyID));
        boolean pyWrap = cellPage.getProperty(".pyWrap").toBoolean();
        // The emitted statement uses pyOnInput, pyEditValidate, pyStringType and pegaValidation,
        // none of which it declares.
        assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
        genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(),"clientValidationAttributes");
        genPropInModePage(1, "pyWrap",quoteStr(""+pyWrap));
        genPropInModePage(1, "pyCheckboxCaptionPosition", quoteStr(checkboxCaptionPosition));
        String pyStyleName = "cb_pzhc";
        String style = modePage1.getStringIfPresent("pyStyleNameOther");
        // A custom style other than "standard" (in any case) becomes "cb_" plus its lowercased
        // name with spaces as underscores, so "Big Blue" becomes "cb_big_blue".
        if((style != null) && !style.equals("") && !style.equalsIgnoreCase("standard")) {
            pyStyleName = "cb_" + style.toLowerCase().replace(' ', '_');
        }
        // The default "cb_pzhc" is emitted as an empty style name.
        pyStyleName = pyStyleName.equals("cb_pzhc") ? "" : pyStyleName + "";
        genPropInModePage(1, UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName(), quoteStr(pyStyleName));
        registerErrorMessages(1, strPropName);
        registerDisabledAndRequiredWhen(modePage1, 1, true);
        // When there is no second mode, modePage2 stays null and no read-only metadata is
        // generated.
        if(modePropIter.hasNext()){ // the second mode holds the read-only settings
            ClipboardProperty modeProp = (ClipboardProperty) modePropIter.next();
            modePage2 = modeProp.getPageValue();
            generateMetaDataforReadonlyOrLabel(cellPage, modePage2, bLocalize);
        }
        endTemplateGeneration(PX_CHECKBOX, modePage1, true);
        assembler.emitln("} else {").increaseIndent();
        // The non-templated branch gets only the first mode page, together with a fresh
        // StringBuffer.
        TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateCheckbox", new Object[]{cellPage, modePage1, new StringBuffer(), bLocalize, pyGenJava});
        assembler.emitln("}");
    }
}
