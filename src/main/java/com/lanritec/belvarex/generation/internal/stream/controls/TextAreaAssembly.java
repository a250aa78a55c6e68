/*
 * Emits Java source that branches at run time on the templating status. When the status is 'Y',
 * the generated code builds template metadata for a text area cell; otherwise the markup comes
 * from the control's rule function. The template branch writes the cell properties, the row count,
 * the character limit and counter, expanding height, placeholder, tooltip, size, validation,
 * actions and conditions, and read-only metadata from an optional second mode. Each emitted brace
 * is paired with an indent change, so the branches nest in the output.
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
 * Generates the text area control (pxTextArea): rows, character limit and its counter, expanding
 * height, placeholder and size. The first mode is the editable one and the second, if present,
 * is read-only. Without templating the control's rule function writes the markup.
 */
public class TextAreaAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: TextAreaAssembly.java $");
  private static final LogHelper oLog = new LogHelper(TextAreaAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PYUSERDATA = "pyUserData";
  private static final String PX_TEXTAREA = "pxTextArea";

  public TextAreaAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
  {
    super(assembler, aPyGenJava);
  }

  public void generateTextArea(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
    ClipboardPage modePage1 = null;
    if (modePropIter.hasNext())
      modePage1 = ((ClipboardProperty) modePropIter.next()).getPageValue();

    // The brace opened here is closed by the emitted else near the end; the indents pair the same
    // way.
    assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");
    assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);

    String strPropName = cellPage.getString(".pyValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    genPropInCellPage("pyValue", quoteStr(strPropName));
    registerPropertyReference(modePage1, strPropName, ".pyCaption", bLocalize, null);
    // The ID is the text after the last dot of the property path, or the whole path when it has no
    // dot.
    genPropInCellPage("pyID", quoteStr(strPropName.substring(strPropName.lastIndexOf('.') + 1)));

    // the row count defaults to 3 when unset or not a number
    int rows = 3;
    // Text is trimmed before parsing, so " 5 " gives 5. Text of only spaces passes the length test
    // but fails to parse, and "five" fails as well; both log at debug and keep 3. A parsed value
    // is written as given.
    String rowsText = modePage1.getStringIfPresent("pyRows");
    if (rowsText != null && rowsText.length() > 0)
    {
      try
      {
        rows = Integer.parseInt(rowsText.trim());
      }
      catch (NumberFormatException e)
      {
        oLog.debug("Text area rows not a number: " + rowsText);
      }
    }
    genPropInModePage(1, "pyRows", quoteStr(rows + ""));

    // The limit is written untrimmed and unparsed, and only when it is non-empty.
    String maxChars = modePage1.getStringIfPresent("pyMaxChars");
    boolean hasLimit = maxChars != null && maxChars.length() > 0;
    if (hasLimit)
      genPropInModePage(1, "pyMaxChars", quoteStr(maxChars));
    // the remaining-characters counter only makes sense with a limit
    boolean showCounter = hasLimit && "true".equalsIgnoreCase(modePage1.getStringIfPresent("pyDisplayCharCounter"));
    // Always written: "true" only when a limit exists and the counter flag reads "true" in any
    // case. A counter flag set without pyMaxChars therefore gives "false".
    genPropInModePage(1, "pyDisplayCharCounter", quoteStr(showCounter + ""));
    // Expanding height is on only for the text "true", in any case; a missing value gives "false".
    genPropInModePage(1, "pyExpandHeight", quoteStr("true".equalsIgnoreCase(modePage1.getStringIfPresent("pyExpandHeight")) + ""));

    String placeHolder = modePage1.getStringIfPresent("pyPlaceholder");
    if (placeHolder != null && placeHolder.length() > 0)
    {
      // Declares the generated local that the registration fills, which the mode property then
      // refers to by name.
      assembler.emitln("String pyPlaceholder = \"\";");
      registerPropertyReference(modePage1, placeHolder, ".pyActionPrompt", bLocalize, "pyPlaceholder");
      genPropInModePage(1, UIComponentConstants.PYPLACEHOLDER.getNormalizedName(), "pyPlaceholder");
    }
    String toolTip = modePage1.getStringIfPresent("pyTooltip");
    if (toolTip != null && toolTip.length() > 0)
    {
      assembler.emitln("String pyTooltip = \"\";");
      registerPropertyReference(modePage1, toolTip, ".pyCaption", bLocalize, "pyTooltip");
      genPropInModePage(1, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
    }
    // The size mode is always written, as empty when unset. Only the exact, case-sensitive
    // "custom" adds the width and its units, read with getString rather than getStringIfPresent.
    String specifySize = modePage1.getStringIfPresent("pySpecifySize");
    genPropInModePage(1, "pySpecifySize", quoteStr(specifySize == null ? "" : specifySize));
    if ("custom".equals(specifySize))
    {
      genPropInModePage(1, "pyWidth", quoteStr(modePage1.getString("pyWidth")));
      genPropInModePage(1, "pyWidthUnits", quoteStr(modePage1.getString("pyWidthUnits")));
    }

    // The validation attributes are computed at run time by the generated code; the mode property
    // names the resulting local, unquoted.
    assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
    genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
    registerErrorMessages(1, strPropName);
    generateMetaDataForActionString(cellPage, modePage1, bLocalize, 1);
    registerDisabledAndRequiredWhen(modePage1, 1, false);

    // A second mode entry, when present, supplies the read-only or label metadata.
    if (modePropIter.hasNext())
    {
      ClipboardPage modePage2 = ((ClipboardProperty) modePropIter.next()).getPageValue();
      generateMetaDataforReadonlyOrLabel(cellPage, modePage2, bLocalize);
    }
    // Closes the template under the pxTextArea name before the else branch is emitted.
    endTemplateGeneration(PX_TEXTAREA, modePage1, true);

    assembler.decreaseIndent().emitln("} else {").increaseIndent();
    // Invoked during generation inside the else branch, with the cell, the first mode, a fresh
    // StringBuffer, the localize flag and the generator page.
    TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateTextArea", new Object[] { cellPage, modePage1, new StringBuffer(), Boolean.valueOf(bLocalize), pyGenJava });
    assembler.decreaseIndent().emitln("}");
  }
}
