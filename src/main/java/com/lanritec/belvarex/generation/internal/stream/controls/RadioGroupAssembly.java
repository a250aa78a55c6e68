/*
 * Emits Java source that branches at run time on the templating status. When the status is 'Y',
 * the generated code builds template metadata for a radio group cell; otherwise the markup comes
 * from the control's rule function. Inside the template branch, cell and first-mode properties are
 * written, then orientation, tooltip, an offline-only default value, validation, the list source,
 * conditions and actions, and read-only metadata from an optional second mode. The indentation is
 * raised after each emitted opening brace and lowered before each closing one, so the two branches
 * nest correctly in the output.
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

/**
 * Generates the radio button group (pxRadioButtons): its options from the list source, the
 * orientation (stacked, inline or in columns) and the caption of each button. The first mode is
 * the editable one and the second, if present, is read-only. Without templating the control's
 * rule function writes the markup.
 */
public class RadioGroupAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: RadioGroupAssembly.java $");
  private static final LogHelper oLog = new LogHelper(RadioGroupAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PYUSERDATA = "pyUserData";
  private static final String PX_RADIOBUTTONS = "pxRadioButtons";

  public RadioGroupAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
  {
    super(assembler, aPyGenJava);
  }

  public void generateRadioGroup(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
    ClipboardPage modePage1 = null;
    if (modePropIter.hasNext())
      modePage1 = ((ClipboardProperty) modePropIter.next()).getPageValue();

    // This brace is closed by the emitted else further down; the increaseIndent here pairs with
    // the decreaseIndent there.
    assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");
    assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);

    String strPropName = cellPage.getString("pyValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    genPropInCellPage("pyValue", quoteStr(strPropName));
    registerPropertyReference(modePage1, strPropName, ".pyCaption", bLocalize, null);
    // The ID is the text after the last dot of the property path, or the whole path when it has no
    // dot.
    genPropInModePage(1, "pyID", quoteStr(strPropName.substring(strPropName.lastIndexOf('.') + 1)));

    // stacked, inline or columns; columns carry their count (one column when unset)
    String orientation = modePage1.getStringIfPresent("pyOrientation");
    // An unset or empty orientation becomes "stacked", so the template always carries a value.
    if (orientation == null || orientation.length() == 0)
      orientation = "stacked";
    genPropInModePage(1, "pyOrientation", quoteStr(orientation));
    // Case is ignored, so "Columns" also adds the column count. The count falls back to "1" when
    // empty and is otherwise passed as text without being checked as a number.
    if ("columns".equalsIgnoreCase(orientation))
    {
      String columns = modePage1.getStringIfPresent("pyNumberOfColumns");
      genPropInModePage(1, "pyNumberOfColumns", quoteStr(columns == null || columns.length() == 0 ? "1" : columns));
    }

    String toolTip = modePage1.getStringIfPresent("pyTooltip");
    if (toolTip != null && toolTip.length() > 0)
    {
      assembler.emitln("String pyTooltip = \"\";");
      registerPropertyReference(modePage1, toolTip, ".pyTooltip", bLocalize, "pyTooltip");
      genPropInCellPage(UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
    }

    // The default value comes from the cell's pyUserData page, not from the mode page.
    ClipboardPage userData = cellPage.getProperty(PYUSERDATA).getPageValue();
    String defaultValue = userData.getString("pyDefaultValue");
    // An empty default emits nothing. Otherwise double quotes become single quotes before
    // registration, so say "A" becomes say 'A'.
    if (!"".equals(defaultValue))
    {
      defaultValue = defaultValue.replace("\"", "'");
      // The emitted guard makes the default value apply only when the generated code runs for an
      // offline template; its brace closes right after the mode property is set.
      assembler.emitln("boolean is4Offline = pega_uiengine_offlinesupport.pzIsForOfflineTemplate();");
      assembler.emitln("if(is4Offline) {");
      assembler.emitln("String defaultValue=\"\";");
      registerPropertyReference(modePage1, defaultValue, "defaultValue", false, "defaultValue");
      genPropInModePage(1, "defaultValue", "defaultValue");
      assembler.emitln("}");
    }

    assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
    genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
    registerErrorMessages(1, strPropName);

    // the options: list source metadata, generated once for the cell
    tools.putParamValue("listSourceDataGenerated", "true");
    // List source metadata is generated while the listSourceDataGenerated param reads "true"; the
    // param is cleared once the read-only mode is done.
    generateListSourceMetadata(cellPage, modePage1, bLocalize);
    registerDisabledAndRequiredWhen(modePage1, 1, false);
    generateMetaDataForActionString(cellPage, modePage1, bLocalize, 1);
    // A second mode entry, when present, supplies the read-only or label metadata.
    if (modePropIter.hasNext())
    {
      ClipboardPage modePage2 = ((ClipboardProperty) modePropIter.next()).getPageValue();
      generateMetaDataforReadonlyOrLabel(cellPage, modePage2, bLocalize);
    }
    tools.putParamValue("listSourceDataGenerated", "");

    endTemplateGeneration(PX_RADIOBUTTONS, modePage1, true);
    // Closes the template branch and opens the non-template branch of the emitted if.
    assembler.decreaseIndent().emitln("} else {").increaseIndent();
    // The rule function is invoked during generation, while the emitter is inside the else branch.
    // It receives the cell, the first mode, a fresh StringBuffer, the localize flag and the
    // generator page.
    TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateRadioGroup", new Object[] { cellPage, modePage1, new StringBuffer(), Boolean.valueOf(bLocalize), pyGenJava });
    assembler.decreaseIndent().emitln("}");
  }
}
