/*
 * Emits Java source that branches at run time on the templating status. When the status is 'Y',
 * the generated code builds template metadata for a text input cell; otherwise
 * TextInputAssemblyForNonTemplate generates the markup, using the same emitter, generator page and
 * vtable flag. The template branch writes the cell properties, the format and input type, the
 * character bounds, placeholder, tooltip, helper text type, size, alignment, style, an
 * offline-only default, validation and edit-input attributes, actions and conditions, and
 * read-only metadata from an optional second mode. Each emitted brace is paired with an indent
 * change, so the two branches nest in the output.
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
 * Generates the text input control (pxTextInput). The first mode is the editable one and the
 * second, if present, is read-only. Without templating the non-template markup is generated.
 */
public class TextInputAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: TextInputAssembly.java $");
  private static final LogHelper oLog = new LogHelper(TextInputAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PYUSERDATA = "pyUserData";
  private static final String PX_TEXTINPUT = "pxTextInput";

  public TextInputAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
  {
    // The two-argument form passes false for vtableEnabled; the flag is later handed to the
    // non-template generator.
    super(assembler, aPyGenJava, false);
  }

  public TextInputAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava, boolean vtableEnabled)
  {
    super(assembler, aPyGenJava, vtableEnabled);
  }

  public void generateTextInput(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
    ClipboardPage modePage1 = null;
    // The first mode page is read unconditionally below, so at least one mode entry is expected.
    if (modePropIter.hasNext())
      modePage1 = ((ClipboardProperty) modePropIter.next()).getPageValue();

    assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");
    assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);

    String strPropName = cellPage.getString(".pyValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    genPropInCellPage("pyValue", quoteStr(strPropName));
    registerPropertyReference(modePage1, strPropName, ".pyCaption", bLocalize, null);
    genPropInCellPage("pyID", quoteStr(strPropName.substring(strPropName.lastIndexOf('.') + 1)));

    // The format type drives three written values: the password flag from the runtime utilities;
    // the input type, derived from the format, the read-only formatting flag and the password
    // flag; and the format itself, written as empty when unset.
    String formatType = modePage1.getStringIfPresent("pyFormatType");
    boolean isPassword = getRuntimeUtilities().isPassword(formatType);
    // Read-only formatting counts as on only for the text "true", in any case.
    boolean readOnlyFormatting = "true".equalsIgnoreCase(modePage1.getStringIfPresent("pyShowReadonlyFormatting"));
    genPropInModePage(1, "pyFormatType", quoteStr(formatType == null ? "" : formatType));
    genPropInModePage(1, "pyInputType", quoteStr(getRuntimeUtilities().getTypeForTextInput(formatType, readOnlyFormatting, isPassword)));
    genPropInModePage(1, "pyIsPassword", quoteStr(isPassword + ""));

    // Both character bounds are written as given, unparsed, and only when non-empty, so either
    // bound can appear without the other.
    String maxChars = modePage1.getStringIfPresent("pyMaxChars");
    if (maxChars != null && maxChars.length() > 0)
      genPropInModePage(1, "pyMaxChars", quoteStr(maxChars));
    String minChars = modePage1.getStringIfPresent("pyMinChars");
    if (minChars != null && minChars.length() > 0)
      genPropInModePage(1, "pyMinChars", quoteStr(minChars));

    String placeHolder = modePage1.getStringIfPresent("pyPlaceholder");
    if (placeHolder != null && placeHolder.length() > 0)
    {
      // Declares the generated local that the registration fills; the mode property then names
      // that local rather than a quoted value.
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
    // The helper text type is handled like the placeholder: a generated local, filled by
    // registration, is referenced by the mode property.
    String helperTextType = modePage1.getStringIfPresent("pyHelperTextType");
    if (helperTextType != null && helperTextType.length() > 0)
    {
      assembler.emitln("String pyHelperTextType = \"\";");
      registerPropertyReference(modePage1, helperTextType, ".pyHelperTextType", bLocalize, "pyHelperTextType");
      genPropInModePage(1, UIComponentConstants.PYHELPERTEXTTYPE.getNormalizedName(), "pyHelperTextType");
    }

    // The size mode is always written, as empty when unset; only the exact, case-sensitive
    // "custom" adds the width and its units.
    String specifySize = modePage1.getStringIfPresent("pySpecifySize");
    genPropInModePage(1, "pySpecifySize", quoteStr(specifySize == null ? "" : specifySize));
    if ("custom".equals(specifySize))
    {
      genPropInModePage(1, "pyWidth", quoteStr(modePage1.getString("pyWidth")));
      genPropInModePage(1, "pyWidthUnits", quoteStr(modePage1.getString("pyWidthUnits")));
    }
    String textAlign = modePage1.getStringIfPresent("pyTextAlign");
    // Alignment is written only when set, with no default.
    if (textAlign != null && textAlign.length() > 0)
      genPropInModePage(1, "pyTextAlign", quoteStr(textAlign));
    String style = modePage1.getStringIfPresent("pyStyleNameOther");
    // The style name is lower-cased, with null treated as empty, before classStr, so "MyStyle"
    // reaches classStr as "mystyle".
    genPropInModePage(1, UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName(), quoteStr(classStr(style == null ? "" : style.toLowerCase())));

    ClipboardPage userData = cellPage.getProperty(PYUSERDATA).getPageValue();
    // The default value comes from the cell's pyUserData page, not from the mode page; an empty
    // one emits nothing.
    String defaultValue = userData.getString("pyDefaultValue");
    if (!"".equals(defaultValue))
    {
      // the default value goes only into offline templates, in single quotes
      defaultValue = defaultValue.replace("\"", "'");
      // The emitted guard applies the default value only when the generated code runs for an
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
    // The edit-input attributes are set only when the generated pyOnInput local is non-empty at
    // run time; this check happens in the output, not now.
    assembler.emitln("if(!\"\".equals(pyOnInput)) {");
    genPropInModePage(1, UIComponentConstants.PYEDITINPUTATTRIBUTES.getNormalizedName(), "pyOnInput");
    assembler.emitln("}");
    registerErrorMessages(1, strPropName);
    generateMetaDataForActionString(cellPage, modePage1, bLocalize, 1);
    registerDisabledAndRequiredWhen(modePage1, 1, false);

    // A second mode entry, when present, supplies the read-only or label metadata.
    if (modePropIter.hasNext())
    {
      ClipboardPage modePage2 = ((ClipboardProperty) modePropIter.next()).getPageValue();
      generateMetaDataforReadonlyOrLabel(cellPage, modePage2, bLocalize);
    }
    // Closes the template under the pxTextInput name before the else branch is emitted.
    endTemplateGeneration(PX_TEXTINPUT, modePage1, true);

    assembler.decreaseIndent().emitln("} else {").increaseIndent();
    // The non-template generator receives the already-read first mode page, not the iterator, and
    // the vtable flag this instance was built with.
    new TextInputAssemblyForNonTemplate(assembler, pyGenJava, vtableEnabled).generateTextInput(cellPage, modePage1, bLocalize);
    assembler.decreaseIndent().emitln("}");
  }
}
