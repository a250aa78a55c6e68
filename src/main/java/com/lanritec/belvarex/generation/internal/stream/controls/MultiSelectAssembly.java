/*
 * Emits Java source that, when run, builds template metadata for one multi-select cell; nothing
 * here renders markup itself. The generated code opens a template block and declares its working
 * locals. It then writes the cell and first-mode properties, the selection storage, the limit, the
 * placeholder, validation, the list source, conditions and actions, and read-only metadata from an
 * optional second mode. Finally it closes the template under the control's name. All helpers share
 * the base assembly's emitter and param state, so everything between startTemplateGeneration and
 * endTemplateGeneration lands inside the same template.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

/**
 * Generates the multi-select control (pxMultiSelect), a template-only control: the selected
 * items are kept as capsules in the page list the cell names (pySelectedItemsList, its value and
 * text properties), chosen from the list source, with an optional limit on the number of
 * selections and the placeholder.
 */
public class MultiSelectAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: MultiSelectAssembly.java $");
  private static final LogHelper oLog = new LogHelper(MultiSelectAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PYUSERDATA = "pyUserData";
  private static final String PX_MULTISELECT = "pxMultiSelect";

  public MultiSelectAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
  {
    super(assembler, aPyGenJava);
  }

  public void generateMultiSelect(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
    // The first mode page is read unconditionally further down, so the iterator is expected to
    // yield at least one entry; a second entry, if any, is taken only near the end.
    ClipboardPage modePage1 = null;
    if (modePropIter.hasNext())
      modePage1 = ((ClipboardProperty) modePropIter.next()).getPageValue();

    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");
    assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);

    String strPropName = cellPage.getString("pyValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    genPropInCellPage("pyValue", quoteStr(strPropName));
    registerPropertyReference(modePage1, strPropName, ".pyCaption", bLocalize, null);
    // The ID is the last segment of the bound property path: ".Order.Tags" gives "Tags". With no
    // dot, lastIndexOf returns -1 and the whole name is kept.
    genPropInModePage(1, "pyID", quoteStr(strPropName.substring(strPropName.lastIndexOf('.') + 1)));

    // where the selections are kept
    String selectedList = modePage1.getStringIfPresent("pySelectedItemsList");
    String selectedValue = modePage1.getStringIfPresent("pySelectedItemValue");
    String selectedText = modePage1.getStringIfPresent("pySelectedItemText");
    // All three selection settings are always written, as an empty quoted string when unset, so
    // the generated metadata always carries these keys.
    genPropInModePage(1, "pySelectedItemsList", quoteStr(selectedList == null ? "" : selectedList));
    genPropInModePage(1, "pySelectedItemValue", quoteStr(selectedValue == null ? "" : selectedValue));
    genPropInModePage(1, "pySelectedItemText", quoteStr(selectedText == null ? "" : selectedText));
    // Only a non-empty list path is registered as an expression property; an empty one is still
    // written but not registered.
    if (selectedList != null && selectedList.length() > 0)
      registerExpressionPropsWithCT(selectedList, true);

    String maxSelections = modePage1.getStringIfPresent("pyMaxSelections");
    // A limit of only spaces is dropped; otherwise it is trimmed, so " 5 " is written as "5". The
    // text is passed on without being checked as a number.
    if (maxSelections != null && maxSelections.trim().length() > 0)
      genPropInModePage(1, "pyMaxSelections", quoteStr(maxSelections.trim()));

    String placeHolder = modePage1.getStringIfPresent("pyPlaceholder");
    if (placeHolder != null && placeHolder.length() > 0)
    {
      // Declares the generated local that the reference registration fills, named by its last
      // argument; the mode property then refers to that local by name, unquoted, not as a literal.
      assembler.emitln("String pyPlaceholder = \"\";");
      registerPropertyReference(modePage1, placeHolder, ".pyActionPrompt", bLocalize, "pyPlaceholder");
      genPropInModePage(1, UIComponentConstants.PYPLACEHOLDER.getNormalizedName(), "pyPlaceholder");
    }

    // The validation attributes are computed at run time by the generated code from its own
    // locals, and the mode property names the resulting local rather than a quoted value.
    assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
    genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
    registerErrorMessages(1, strPropName);

    // The param is set to "true" only for the span of the list source, condition, action and
    // read-only calls, and reset to empty afterwards so the setting does not outlive this cell.
    tools.putParamValue("listSourceDataGenerated", "true");
    generateListSourceMetadata(cellPage, modePage1, bLocalize);
    registerDisabledAndRequiredWhen(modePage1, 1, false);
    generateMetaDataForActionString(cellPage, modePage1, bLocalize, 1);
    if (modePropIter.hasNext())
    {
      ClipboardPage modePage2 = ((ClipboardProperty) modePropIter.next()).getPageValue();
      generateMetaDataforReadonlyOrLabel(cellPage, modePage2, bLocalize);
    }
    tools.putParamValue("listSourceDataGenerated", "");

    // Closes the template opened at the start, under the pxMultiSelect name, with the first mode
    // page.
    endTemplateGeneration(PX_MULTISELECT, modePage1, true);
  }
}
