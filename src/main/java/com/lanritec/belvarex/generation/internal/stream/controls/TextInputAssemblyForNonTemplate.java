/*
 * Emits the Java source lines that write an editable text input cell's markup when no client
 * template is used. generateTextInput reads the mode page's settings once and then takes one of
 * two paths. With vtable assembly on, emitRuntimeSetting declares each setting as a runtime
 * String, and runtime helper calls decide the type, pattern, width and placeholder. Otherwise
 * those are resolved now and emitted as constants, with escape applied to text that lands inside
 * generated string literals. Both paths must declare the runtime boolean isPassword, because the
 * shared tail reads it to decide whether the value attribute is filled.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Generates the markup of an editable text input cell that is not template driven: a span
 * carrying the text style around an input element whose type, pattern, width, length limit and
 * placeholder follow the mode page, named by the active property's entry handle and holding its
 * value. When shouldGenerateVTableAssembly() is true the mode settings are read at runtime from
 * modePageData1 (with the design-time values as fallback); otherwise they are decided now.
 */
public class TextInputAssemblyForNonTemplate extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: TextInputAssemblyForNonTemplate.java $");

  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

  /**
   * vtableEnabled is handed to the base class; generateTextInput later asks
   * shouldGenerateVTableAssembly() which branch to emit.
   */
  public TextInputAssemblyForNonTemplate(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava, boolean vtableEnabled)
  {
    super(assembler, aPyGenJava, vtableEnabled);
  }

  /**
   * The emitted lines use tools, pzAuto, controlRuntimeUtilities and, on the runtime path,
   * modePageData1, runTimeParamPage and pzSection, so they must land where those names are in
   * scope. bLocalize only affects the placeholder lookup on the design-time path.
   */
  public void generateTextInput(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());

    String formatType = modePage.getStringIfPresent("pyFormatType");
    String textStyle = modePage.getStringIfPresent("pyStyleNameOther");
    String placeHolder = modePage.getStringIfPresent("pyPlaceholder");
    String maxChars = modePage.getStringIfPresent("pyMaxChars");
    String specifySize = modePage.getStringIfPresent("pySpecifySize");
    String width = modePage.getStringIfPresent("pyWidth");
    String widthUnits = modePage.getStringIfPresent("pyWidthUnits");
    // Only the text "true", in any case, turns read-only formatting on; null or any other value
    // reads as false. It is spliced into the emitted calls as a boolean literal, so it is fixed at
    // generation time even on the runtime path.
    boolean readOnlyFormatting = "true".equalsIgnoreCase(modePage.getStringIfPresent("pyShowReadonlyFormatting"));

    // On this path every setting is read from the mode page when the stream runs, so a changed
    // setting needs no regeneration.
    if (shouldGenerateVTableAssembly())
    {
      // Each call declares a local named after its setting. The emitted lines below refer to
      // exactly these names (pyFormatType, pyWidth and so on), so these calls must come first and
      // keep those names.
      emitRuntimeSetting("pyFormatType", formatType);
      emitRuntimeSetting("pyStyleNameOther", textStyle);
      emitRuntimeSetting("pyPlaceholder", placeHolder);
      emitRuntimeSetting("pyMaxChars", maxChars);
      emitRuntimeSetting("pySpecifySize", specifySize);
      emitRuntimeSetting("pyWidth", width);
      emitRuntimeSetting("pyWidthUnits", widthUnits);
      assembler.emitln("boolean isPassword = controlRuntimeUtilities.isPassword(pyFormatType);");
      assembler.emitln("controlRuntimeUtilities.generateMarkupForTextStyle(pyStyleNameOther, tools);");
      // The automation id is computed per request from runTimeParamPage and pzSection. The type
      // and the pattern come from the runtime helper, which takes the isPassword local declared
      // just above.
      assembler.emitln("tools.appendString(\"<input \" + controlRuntimeUtilities.getAutomationID(runTimeParamPage, pzSection) + \" data-ctl='TextInput' type='\" + controlRuntimeUtilities.getTypeForTextInput(pyFormatType, "
          + readOnlyFormatting + ", isPassword) + \"' \" + controlRuntimeUtilities.getPatternForTextInput(pyFormatType, " + readOnlyFormatting + ", isPassword));");
      assembler.emitln("controlRuntimeUtilities.generateMarkupForControlWidth(pySpecifySize, pyWidth, pyWidthUnits, tools);");
      // The emitted test writes maxlength only for a non-empty runtime value. The empty-literal
      // fallback of an unset design value therefore also suppresses it.
      assembler.emitln("if (pyMaxChars != null && pyMaxChars.length() > 0) {");
      assembler.emitln("tools.appendString(\" maxlength='\" + pyMaxChars + \"'\");");
      assembler.emitln("}");
      assembler.emitln("String pyPlaceholderValue = controlRuntimeUtilities.getPlaceHolder(pyPlaceholder);");
      // The last argument tells the helper whether a placeholder was resolved at all.
      assembler.emitln("controlRuntimeUtilities.generateMarkupForCrossScripting(tools, pzAuto, tools.getActiveValue(), pyPlaceholderValue, pyPlaceholderValue != null);");
    }
    else
    {
      // On the design-time path isPassword is decided now and emitted as a literal, for example
      // "boolean isPassword = true;", so that the shared tail can still test it.
      boolean isPassword = getRuntimeUtilities().isPassword(formatType);
      // The automation id comes from one generation-time call of a rule utility function, given
      // the cell page and an empty second argument, and is then baked into the markup.
      String automationID = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateAutomationID", new Object[] { cellPage, "" });
      assembler.emitln("boolean isPassword = " + isPassword + ";");
      // escape is needed because the style text lands inside a Java string literal. For example,
      // class="x" becomes class=\"x\" in the emitted source.
      assembler.emitln("tools.appendString(\"<span data-control-mode='input' " + escape(getRuntimeUtilities().getTextStyle(textStyle)) + " nowrap>\");");
      assembler.emitln("tools.appendString(\"<input " + escape(automationID) + " data-ctl='TextInput' type='"
          + getRuntimeUtilities().getTypeForTextInput(formatType, readOnlyFormatting, isPassword) + "' "
          + escape(getRuntimeUtilities().getPatternForTextInput(formatType, readOnlyFormatting, isPassword)) + "\");");
      // Each design value becomes a quoted literal argument, so the width is still applied by the
      // runtime helper.
      assembler.emitln("controlRuntimeUtilities.generateMarkupForControlWidth(" + getQuotedString(specifySize) + ", "
          + getQuotedString(width) + ", " + getQuotedString(widthUnits) + ", tools);");
      if (maxChars != null && maxChars.length() > 0)
        assembler.emitln("tools.appendString(\" maxlength='" + escape(maxChars) + "'\");");
      // When getPlaceHolder returns null, no pyPlaceholder local and no cross-scripting markup
      // call are emitted.
      String placeHolderValue = getRuntimeUtilities().getPlaceHolder(placeHolder);
      if (placeHolderValue != null)
      {
        // The local must be declared before registerPropertyReference, which is handed
        // "pyPlaceholder" as the name of the variable to fill.
        assembler.emitln("String pyPlaceholder = \"\";");
        registerPropertyReference(modePage, placeHolderValue, ".pyActionPrompt", bLocalize, "pyPlaceholder");
        assembler.emitln("controlRuntimeUtilities.generateMarkupForCrossScripting(tools, pzAuto, tools.getActiveValue(), pyPlaceholder, true);");
      }
    }
    // the input is named by the active property's entry handle and shows its value (a password
    // never echoes its value back)
    assembler.emitln("tools.appendString(\" name='\" + controlRuntimeUtilities.getEntryHandle(true, tools) + \"' id='\" + controlRuntimeUtilities.getEntryHandle(false, tools) + \"'\");");
    // The value attribute is always opened and closed, so a password input gets value=''. Any
    // other value is passed through crossScriptingFilter before it is written.
    assembler.emitln("tools.appendString(\" value='\");");
    assembler.emitln("if (!isPassword) {");
    assembler.emitln("tools.appendString(com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter(tools.getActiveValue()));");
    assembler.emitln("}");
    assembler.emitln("tools.appendString(\"' />\");");
    assembler.emitln("tools.appendString(\"</span>\");");
  }

  /** Declares a runtime String with the mode page's value, the design-time value when unset. */
  private void emitRuntimeSetting(String aName, String aDesignValue)
  {
    // For ("pyWidth", "200") this emits a lookup of pyWidth on modePageData1, then an if block
    // that assigns the quoted "200" when the lookup gave null.
    assembler.emitln("String " + aName + " = modePageData1.getStringIfPresent(\"" + aName + "\");");
    assembler.emitln("if (" + aName + " == null) {");
    // A null design value falls back to the empty literal, so the emitted local is not left null.
    assembler.emitln(aName + " = " + (aDesignValue == null ? "\"\"" : getQuotedString(aDesignValue)) + ";");
    assembler.emitln("}");
  }

  /** Text placed inside a generated Java string literal. */
  private static String escape(String aText)
  {
    // Backslashes are doubled before quotes are escaped; the other order would double the
    // backslashes just added. For example, a"b\c becomes a\"b\\c, and null gives "".
    return aText == null ? "" : aText.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
