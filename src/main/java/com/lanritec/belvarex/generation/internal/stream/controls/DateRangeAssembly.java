/*
 * Emits, between startTemplateGeneration and endTemplateGeneration, Java that fills three metadata
 * instances: the user data and the start and end date configurations. The two date configurations
 * are embedded into the cell page just before the template closes. The two bound properties drive
 * pyValue and pyID of each part, and generatePart adds each part's label and offline default. The
 * mode page gets the display type, a split of the year range, the tooltip, validation, conditions
 * and actions. Mode pages come from the caller's iterator; the first is required, and a second, if
 * present, gives the read-only rendering.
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
 * Generates the date range control (pxDateRange), a template-only control that binds two
 * properties: the start date (pyFromDateValue) and the end date (pyToDateValue). Each part gets
 * its own configuration page (startDateConfig, endDateConfig) with its property, label and
 * offline default value; the display type and the range of years are shared on the mode page.
 * With the virtual table on, the two property names are read at runtime from the cell's runtime
 * parameters.
 */
public class DateRangeAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: DateRangeAssembly.java $");
  private static final LogHelper oLog = new LogHelper(DateRangeAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PYUSERDATA = "pyUserData";
  private static final String PX_DATERANGE = "pxDateRange";

  public DateRangeAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava, boolean vtableEnabled)
  {
    super(assembler, aPyGenJava, vtableEnabled);
  }

  public void generateDateRange(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
    ClipboardPage modePage1 = null;
    if (modePropIter.hasNext())
      modePage1 = ((ClipboardProperty) modePropIter.next()).getPageValue();

    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");
    assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);
    // Both part instances are created up front, so genPropInDatePage can fill them from here until
    // the embed calls near the end.
    assembler.getUIAssembly().emitNewMetadataInstance(FROMDATE);
    assembler.getUIAssembly().emitNewMetadataInstance(TODATE);

    String fromProp = cellPage.getString("pyFromDateValue");
    String toProp = cellPage.getString("pyToDateValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    if (shouldGenerateVTableAssembly())
    {
      // The emitted code uses the runtime parameter when present and otherwise the design-time
      // name, so genPropInDatePage receives variable names instead of literals.
      assembler.emitln("String fromDatePropName = runTimeParamPage.getStringIfPresent(\"pyFromDateValue\") != null ? runTimeParamPage.getString(\"pyFromDateValue\") : " + getQuotedString(fromProp) + ";");
      assembler.emitln("String toDatePropName = runTimeParamPage.getStringIfPresent(\"pyToDateValue\") != null ? runTimeParamPage.getString(\"pyToDateValue\") : " + getQuotedString(toProp) + ";");
      genPropInDatePage("startDate", "pyValue", "fromDatePropName");
      genPropInDatePage("endDate", "pyValue", "toDatePropName");
    }
    else
    {
      genPropInDatePage("startDate", "pyValue", quoteStr(fromProp));
      genPropInDatePage("endDate", "pyValue", quoteStr(toProp));
    }
    // Captions and IDs always use the design-time names, even when the values are overridden at
    // runtime; each ID is the part after the last dot.
    registerPropertyReference(modePage1, fromProp, ".pyCaption", bLocalize, null);
    registerPropertyReference(modePage1, toProp, ".pyCaption", bLocalize, null);
    genPropInDatePage("startDate", "pyID", quoteStr(fromProp.substring(fromProp.lastIndexOf('.') + 1)));
    genPropInDatePage("endDate", "pyID", quoteStr(toProp.substring(toProp.lastIndexOf('.') + 1)));

    // each part's label (its label cell or description) and offline default value
    ClipboardPage userData = cellPage.getProperty(PYUSERDATA).getPageValue();
    generatePart(cellPage, modePage1, bLocalize, userData, "startDate", "pyFromDate");
    generatePart(cellPage, modePage1, bLocalize, userData, "endDate", "pyToDate");

    String dateTime = modePage1.getStringIfPresent("pyDateTime");
    // An unset or empty display type falls back to date.
    genPropInModePage(1, "pyDateTime", quoteStr(dateTime == null || dateTime.length() == 0 ? "date" : dateTime));
    String noOfYears = modePage1.getStringIfPresent("pyNoOfYears");
    // Twenty-one years unless pyNoOfYears holds a parsable integer; unparsable text is only logged
    // at debug level and keeps 21.
    int years = 21;
    if (noOfYears != null && noOfYears.trim().length() > 0)
    {
      try
      {
        years = Integer.parseInt(noOfYears.trim());
      }
      catch (NumberFormatException e)
      {
        oLog.debug("Date range years not a number: " + noOfYears);
      }
    }
    // the years are split around the current one, as for the date picker
    int future = years / 2;
    // Future takes half, rounded down, and past takes the rest after the current year. 21 gives 10
    // future and 10 past, and 20 gives 10 future and 9 past, so future plus past plus one equals
    // years.
    int past = (years % 2 == 0) ? future - 1 : future;
    genPropInModePage(1, "pyFutureNumber", quoteStr(future + ""));
    genPropInModePage(1, "pyPastNumber", quoteStr(past + ""));

    String toolTip = modePage1.getStringIfPresent("pyTooltip");
    if (toolTip != null && toolTip.length() > 0)
    {
      assembler.emitln("String pyTooltip = \"\";");
      registerPropertyReference(modePage1, toolTip, ".pyCaption", bLocalize, "pyTooltip");
      genPropInModePage(1, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
    }

    assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, pyStringType,pegaValidation.toString());");
    genPropInModePage(1, UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(), "clientValidationAttributes");
    // Error messages are registered against the start date property.
    registerErrorMessages(1, fromProp);
    generateMetaDataForActionString(cellPage, modePage1, bLocalize, 1);
    registerDisabledAndRequiredWhen(modePage1, 1, false);

    if (modePropIter.hasNext())
    {
      ClipboardPage modePage2 = ((ClipboardProperty) modePropIter.next()).getPageValue();
      generateMetaDataforReadonlyOrLabel(cellPage, modePage2, bLocalize);
    }
    // Embedded only after every part property is set and before the template closes, so both
    // configurations are complete when attached to the cell page.
    assembler.getUIAssembly().emitEmbedMetadata(FROMDATE, FROMDATE, CELLPAGE);
    assembler.getUIAssembly().emitEmbedMetadata(TODATE, TODATE, CELLPAGE);
    endTemplateGeneration(PX_DATERANGE, modePage1, true);
  }

  /**
   * aPrefix builds the cell and user-data field names: pyFromDate reads pyFromDateUseLabelDesc,
   * pyFromDateLabelFor or pyFromDateLabelFieldValue, and pyFromDateDefaultValue. aPart names the
   * date page the results go on.
   */
  private void generatePart(ClipboardPage cellPage, ClipboardPage modePage1, boolean bLocalize, ClipboardPage userData,
      String aPart, String aPrefix)
  {
    boolean useLabelDesc = "true".equalsIgnoreCase(cellPage.getStringIfPresent(aPrefix + "UseLabelDesc"));
    // UseLabelDesc set to true, in any case, selects the LabelFor field; otherwise the
    // LabelFieldValue field is used. An empty or missing label adds nothing.
    String label = useLabelDesc ? cellPage.getStringIfPresent(aPrefix + "LabelFor") : cellPage.getStringIfPresent(aPrefix + "LabelFieldValue");
    if (label != null && label.length() > 0)
    {
      String var = aPrefix + "Label";
      assembler.emitln("String " + var + " = \"\";");
      // The label is escaped for a Java string before registration, and the variable named var
      // receives the result.
      registerPropertyReference(modePage1, com.lanritec.belvarex.pub.util.StringUtils.escapeIntoJavaString(label), ".pyCaption", bLocalize, var);
      genPropInDatePage(aPart, "pyLabelFor", var);
    }
    String defaultValue = userData.getString(aPrefix + "DefaultValue");
    // An empty default emits nothing for this part.
    if (!"".equals(defaultValue))
    {
      // only offline templates carry the default, in single quotes
      defaultValue = defaultValue.replace("\"", "'");
      String var = aPrefix + "Default";
      // The variable is declared inside the emitted if, so it exists only in offline-template
      // code, and the default is registered without localization.
      assembler.emitln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
      assembler.emitln("String " + var + " = \"\";");
      registerPropertyReference(modePage1, defaultValue, "defaultValue", false, var);
      genPropInDatePage(aPart, "defaultValue", var);
      assembler.emitln("}");
    }
  }
}
