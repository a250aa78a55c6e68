/*
 * Emits template metadata for a slider cell, with no non-template branch. The template is opened
 * and the cell properties are written. The numeric bounds are parsed, checked and written back as
 * quoted text, followed by the display and range flags, the tooltip, validation, actions,
 * conditions and an optional read-only mode, and then the template is closed. Two private helpers
 * handle the numbers: number parses text with a fallback, and format prints whole values without a
 * fraction.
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
 * Generates the slider control (pxSlider), a template-only control: a numeric value chosen between
 * a minimum and a maximum in steps, optionally as a range (a second property for the upper end),
 * with the value shown or not. A minimum above the maximum, or a step that is not positive, is
 * reported and replaced by the defaults (0 to 100 in steps of 1).
 */
public class SliderAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: SliderAssembly.java $");
  private static final LogHelper oLog = new LogHelper(SliderAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PYUSERDATA = "pyUserData";
  private static final String PX_SLIDER = "pxSlider";

  public SliderAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
  {
    super(assembler, aPyGenJava);
  }

  public void generateSlider(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
    ClipboardPage modePage1 = null;
    if (modePropIter.hasNext())
      modePage1 = ((ClipboardProperty) modePropIter.next()).getPageValue();

    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");
    assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);

    String strPropName = cellPage.getString(".pyValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    genPropInCellPage("pyValue", quoteStr(strPropName));
    registerPropertyReference(modePage1, strPropName, ".pyCaption", bLocalize, null);
    genPropInCellPage("pyID", quoteStr(strPropName.substring(strPropName.lastIndexOf('.') + 1)));

    // Each setting falls back to its default when missing, blank or not a number, so a maximum of
    // "abc" becomes 100.
    double min = number(modePage1.getStringIfPresent("pyMinValue"), 0);
    double max = number(modePage1.getStringIfPresent("pyMaxValue"), 100);
    double step = number(modePage1.getStringIfPresent("pyStepValue"), 1);
    // Only an inverted pair is reset; equal bounds such as 5 and 5 pass. Both ends are reset
    // together: a minimum of "150" with no maximum gives 150 against the default 100, so the
    // slider becomes 0 to 100.
    if (min > max)
    {
      oLog.warn("Slider " + strPropName + ": minimum " + min + " is above maximum " + max + "; using 0 to 100");
      min = 0;
      max = 100;
    }
    // Zero and negative steps both become 1, so "-2" is written as "1".
    if (step <= 0)
    {
      oLog.warn("Slider " + strPropName + ": step " + step + " is not positive; using 1");
      step = 1;
    }
    // Values go through format, so 0.0 is written as "0" and 2.5 as "2.5".
    genPropInModePage(1, "pyMinValue", quoteStr(format(min)));
    genPropInModePage(1, "pyMaxValue", quoteStr(format(max)));
    genPropInModePage(1, "pyStepValue", quoteStr(format(step)));
    // Only the text "true", in any case, turns on the value display; a missing value or any other
    // text gives "false".
    genPropInModePage(1, "pyShowValue", quoteStr("true".equalsIgnoreCase(modePage1.getStringIfPresent("pyShowValue")) + ""));

    // a range slider binds its upper end to a second property
    boolean isRange = "true".equalsIgnoreCase(modePage1.getStringIfPresent("pyIsRange"));
    // The range flag is always written. The upper-end property is added only for a range with a
    // non-empty name, and it is registered as a property reference like the main value.
    genPropInModePage(1, "pyIsRange", quoteStr(isRange + ""));
    if (isRange)
    {
      String upperProp = modePage1.getStringIfPresent("pyRangeMaxValue");
      if (upperProp != null && upperProp.length() > 0)
      {
        genPropInModePage(1, "pyRangeMaxValue", quoteStr(upperProp));
        registerPropertyReference(modePage1, upperProp, ".pyCaption", bLocalize, null);
      }
    }

    String toolTip = modePage1.getStringIfPresent("pyTooltip");
    // Declares the generated pyTooltip local that the registration fills; the mode property then
    // names that local rather than a literal.
    if (toolTip != null && toolTip.length() > 0)
    {
      assembler.emitln("String pyTooltip = \"\";");
      registerPropertyReference(modePage1, toolTip, ".pyCaption", bLocalize, "pyTooltip");
      genPropInModePage(1, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
    }
    assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
    genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
    // Error messages are registered against the bound property for mode 1, the only mode the
    // generated settings target here.
    registerErrorMessages(1, strPropName);
    generateMetaDataForActionString(cellPage, modePage1, bLocalize, 1);
    registerDisabledAndRequiredWhen(modePage1, 1, false);
    if (modePropIter.hasNext())
    {
      ClipboardPage modePage2 = ((ClipboardProperty) modePropIter.next()).getPageValue();
      generateMetaDataforReadonlyOrLabel(cellPage, modePage2, bLocalize);
    }
    // Closes the template opened at the start, under the pxSlider name, with the first mode page.
    endTemplateGeneration(PX_SLIDER, modePage1, true);
  }

  /**
   * Returns aDefault for null, blank or non-numeric text, and logs only the non-numeric case, at
   * debug level. Text is trimmed first, so " 10 " parses to 10.0.
   */
  private static double number(String aText, double aDefault)
  {
    if (aText == null || aText.trim().length() == 0)
      return aDefault;
    try
    {
      return Double.parseDouble(aText.trim());
    }
    catch (NumberFormatException e)
    {
      oLog.debug("Slider setting not a number: " + aText);
      return aDefault;
    }
  }

  /** Whole numbers without a fraction ("5", not "5.0"). */
  private static String format(double aValue)
  {
    // Math.rint leaves whole values unchanged, so 5.0 passes the test and prints as "5" through
    // the long cast, while 2.5 keeps "2.5". The infinity check keeps Infinity from becoming
    // Long.MAX_VALUE through the cast.
    return (aValue == Math.rint(aValue) && !Double.isInfinite(aValue)) ? String.valueOf((long) aValue) : String.valueOf(aValue);
  }
}
