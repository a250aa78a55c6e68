/*
 * Emits, between startTemplateGeneration and endTemplateGeneration, the Java that fills the
 * picker's template metadata: cell-page properties, mode-page properties for mode 1, captions,
 * list source, disabled and required conditions, actions and the optional read-only mode. The
 * caller supplies the cell page and an iterator over its mode pages; the first is required and the
 * second optional. The vtableEnabled flag given to the constructor decides, through
 * shouldGenerateVTableAssembly, whether display settings become runtime lookups via
 * emitRuntimeModeSetting or fixed literals.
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
 * Generates the any-picker control (pxAnyPicker), a template-only control: a searchable list,
 * optionally grouped by a category property, taken from the list source, with the placeholder
 * and size. With the virtual table on, the picker's display settings are read at runtime from
 * modePageData1 with the design-time values as fallback.
 */
public class AnyPickerAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: AnyPickerAssembly.java $");
  private static final LogHelper oLog = new LogHelper(AnyPickerAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PYUSERDATA = "pyUserData";
  private static final String PX_ANYPICKER = "pxAnyPicker";

  public AnyPickerAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava, boolean vtableEnabled)
  {
    super(assembler, aPyGenJava, vtableEnabled);
  }

  public void generateAnyPicker(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
    // Only the first mode page is read here; the iterator stays positioned for the optional second
    // one further down.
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
    // The ID is the last dotted segment of the property: .Order.Customer gives Customer. A name
    // with no dot is used whole, because lastIndexOf returns -1.
    genPropInModePage(1, "pyID", quoteStr(strPropName.substring(strPropName.lastIndexOf('.') + 1)));

    String groupBy = modePage1.getStringIfPresent("pyGroupBy");
    String displayMode = modePage1.getStringIfPresent("pyDisplayMode");
    String specifySize = modePage1.getStringIfPresent("pySpecifySize");
    if (shouldGenerateVTableAssembly())
    {
      emitRuntimeModeSetting("pyGroupBy", groupBy);
      emitRuntimeModeSetting("pyDisplayMode", displayMode);
      emitRuntimeModeSetting("pySpecifySize", specifySize);
    }
    else
    {
      // Unset settings become empty strings, so the template always receives all three.
      genPropInModePage(1, "pyGroupBy", quoteStr(groupBy == null ? "" : groupBy));
      genPropInModePage(1, "pyDisplayMode", quoteStr(displayMode == null ? "" : displayMode));
      genPropInModePage(1, "pySpecifySize", quoteStr(specifySize == null ? "" : specifySize));
    }
    // Checked against the design-time value even when the setting is also read at runtime, so
    // width and units are emitted only when the rule itself says custom.
    if ("custom".equals(specifySize))
    {
      genPropInModePage(1, "pyWidth", quoteStr(modePage1.getString("pyWidth")));
      genPropInModePage(1, "pyWidthUnits", quoteStr(modePage1.getString("pyWidthUnits")));
    }

    String placeHolder = modePage1.getStringIfPresent("pyPlaceholder");
    // A placeholder is emitted only when it is set and non-empty. The emitted variable
    // pyPlaceholder is filled by registerPropertyReference and then passed by name, not quoted.
    if (placeHolder != null && placeHolder.length() > 0)
    {
      assembler.emitln("String pyPlaceholder = \"\";");
      registerPropertyReference(modePage1, placeHolder, ".pyActionPrompt", bLocalize, "pyPlaceholder");
      genPropInModePage(1, UIComponentConstants.PYPLACEHOLDER.getNormalizedName(), "pyPlaceholder");
    }

    assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
    genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
    registerErrorMessages(1, strPropName);

    // The parameter is set only around the list-source, condition and action metadata, and cleared
    // to empty afterwards, so later controls do not see it set.
    tools.putParamValue("listSourceDataGenerated", "true");
    generateListSourceMetadata(cellPage, modePage1, bLocalize);
    registerDisabledAndRequiredWhen(modePage1, 1, false);
    generateMetaDataForActionString(cellPage, modePage1, bLocalize, 1);
    // A second mode page, when present, supplies the read-only or label rendering.
    if (modePropIter.hasNext())
    {
      ClipboardPage modePage2 = ((ClipboardProperty) modePropIter.next()).getPageValue();
      generateMetaDataforReadonlyOrLabel(cellPage, modePage2, bLocalize);
    }
    tools.putParamValue("listSourceDataGenerated", "");

    endTemplateGeneration(PX_ANYPICKER, modePage1, true);
  }

  /** The mode setting read at runtime from modePageData1, the design-time value when unset. */
  private void emitRuntimeModeSetting(String aName, String aDesignValue)
  {
    // Example: for pyGroupBy with a null design value, the emitted code reads modePageData1 and
    // assigns an empty literal when the key is absent. genPropInModePage then gets the variable
    // name, so the runtime value reaches the metadata.
    assembler.emitln("String " + aName + " = modePageData1.getStringIfPresent(\"" + aName + "\");");
    assembler.emitln("if (" + aName + " == null) {");
    assembler.emitln(aName + " = " + (aDesignValue == null ? "\"\"" : getQuotedString(aDesignValue)) + ";");
    assembler.emitln("}");
    genPropInModePage(1, aName, aName);
  }
}
