/*
 * Emits Java with two runtime branches on the templating status. When the status is 'Y', the code
 * runs the same template metadata pipeline the other control assemblies use: cell and mode-page
 * properties, search limits, captions, list source, conditions, actions and the optional read-only
 * mode. Otherwise it calls a rule function that renders the control directly. Mode pages come from
 * the caller's iterator; the first is required and the second optional. Numeric settings pass
 * through positiveNumber, so the template always gets a positive count.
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
 * Generates the autocomplete control (pxAutoComplete): the list source searched as the user
 * types, the characters needed before a search, the number of results shown, the placeholder,
 * and the size. The first mode is the editable one and the second, if present, is read-only.
 * Without templating the control's rule function writes the markup.
 */
public class AutoCompleteAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: AutoCompleteAssembly.java $");
  private static final LogHelper oLog = new LogHelper(AutoCompleteAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PYUSERDATA = "pyUserData";
  private static final String PX_AUTOCOMPLETE = "pxAutoComplete";

  public AutoCompleteAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
  {
    super(assembler, aPyGenJava);
  }

  public void generateAutoComplete(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
    ClipboardPage modePage1 = null;
    if (modePropIter.hasNext())
      modePage1 = ((ClipboardProperty) modePropIter.next()).getPageValue();

    // The generated code decides at runtime which branch runs, so both branches are emitted and
    // the indent is raised for the template branch.
    assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");
    assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);

    String strPropName = cellPage.getString("pyValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    genPropInCellPage("pyValue", quoteStr(strPropName));
    registerPropertyReference(modePage1, strPropName, ".pyCaption", bLocalize, null);
    genPropInModePage(1, "pyID", quoteStr(strPropName.substring(strPropName.lastIndexOf('.') + 1)));

    // a search starts after this many characters (one when unset or not a number)
    int minSearch = positiveNumber(modePage1.getStringIfPresent("pyMinSearchChars"), 1);
    genPropInModePage(1, "pyMinSearchChars", quoteStr(minSearch + ""));
    // Ten results when unset, zero, negative or not a number: "abc" and "-3" both give 10, while "
    // 25 " gives 25.
    int maxResults = positiveNumber(modePage1.getStringIfPresent("pyMaxResultsDisplay"), 10);
    genPropInModePage(1, "pyMaxResultsDisplay", quoteStr(maxResults + ""));
    String matchStart = modePage1.getStringIfPresent("pyMatchStartOfString");
    // Only the text true, in any case, yields true. Null or any other text yields false, so the
    // template always gets one of the two.
    genPropInModePage(1, "pyMatchStartOfString", quoteStr("true".equalsIgnoreCase(matchStart) + ""));

    String placeHolder = modePage1.getStringIfPresent("pyPlaceholder");
    if (placeHolder != null && placeHolder.length() > 0)
    {
      assembler.emitln("String pyPlaceholder = \"\";");
      registerPropertyReference(modePage1, placeHolder, ".pyActionPrompt", bLocalize, "pyPlaceholder");
      genPropInModePage(1, UIComponentConstants.PYPLACEHOLDER.getNormalizedName(), "pyPlaceholder");
    }
    // The tooltip goes on the cell page, not the mode page, with its own .pyTooltip caption key.
    String toolTip = modePage1.getStringIfPresent("pyTooltip");
    if (toolTip != null && toolTip.length() > 0)
    {
      assembler.emitln("String pyTooltip = \"\";");
      registerPropertyReference(modePage1, toolTip, ".pyTooltip", bLocalize, "pyTooltip");
      genPropInCellPage(UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
    }
    String specifySize = modePage1.getStringIfPresent("pySpecifySize");
    genPropInModePage(1, "pySpecifySize", quoteStr(specifySize == null ? "" : specifySize));
    // Width and units are copied only for a custom size; other size choices carry no dimensions.
    if ("custom".equals(specifySize))
    {
      genPropInModePage(1, "pyWidth", quoteStr(modePage1.getString("pyWidth")));
      genPropInModePage(1, "pyWidthUnits", quoteStr(modePage1.getString("pyWidthUnits")));
    }

    assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
    genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
    registerErrorMessages(1, strPropName);

    // Set to true only while the list source, conditions and actions are generated, then reset to
    // empty before the template closes.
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

    endTemplateGeneration(PX_AUTOCOMPLETE, modePage1, true);
    // Closes the template branch and opens the fallback, which needs none of the metadata built
    // above.
    assembler.decreaseIndent().emitln("} else {").increaseIndent();
    // The rule function gets the same cell page and first mode page, plus a fresh StringBuffer,
    // the localization flag and the pyGenJava page given to the superclass.
    TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateAutoComplete", new Object[] { cellPage, modePage1, new StringBuffer(), Boolean.valueOf(bLocalize), pyGenJava });
    assembler.decreaseIndent().emitln("}");
  }

  /**
   * Returns aDefault for null, blank, non-numeric or non-positive text, after trimming surrounding
   * spaces. Example: "0" gives the default, " 7 " gives 7, and "7x" is logged at debug level and
   * gives the default.
   */
  private static int positiveNumber(String aText, int aDefault)
  {
    if (aText == null || aText.trim().length() == 0)
      return aDefault;
    try
    {
      int value = Integer.parseInt(aText.trim());
      return value > 0 ? value : aDefault;
    }
    catch (NumberFormatException e)
    {
      oLog.debug("Not a number: " + aText);
      return aDefault;
    }
  }
}
