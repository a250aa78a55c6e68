/*
 * Emits the template-generation code for the timeline control. generateTimeline opens the template
 * itself and declares repeatIndx. It then writes the automation id and the list's name to the cell
 * page, and writes to mode 2 the non-empty event property names, a default period and an optional
 * tooltip. Finally it adds the action metadata and closes the template as pxTimeline. Every
 * genPropIn call must therefore fall between startTemplateGeneration and endTemplateGeneration.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Generates the timeline control (pxTimeline), a template-only, display-only control: the events
 * of the page list the cell names, each placed by its start (and optional end) date property,
 * titled by a text property and optionally grouped, within a default visible period. The settings
 * are written to the read-only mode (the second mode).
 */
public class TimelineAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: TimelineAssembly.java $");
  private static final LogHelper oLog = new LogHelper(TimelineAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PX_TIMELINE = "pxTimeline";

  /** The event properties the timeline reads from each entry of its list. */
  private static final String[] EVENT_PROPERTIES = { "pyStartDateProperty", "pyEndDateProperty", "pyTitleProperty", "pyGroupByProperty" };

  public TimelineAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
  {
    super(assembler, aPyGenJava);
  }

  public void generateTimeline(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());

    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");

    // the page list holding the events
    String listProp = cellPage.getString(".pyValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    genPropInCellPage("pyValue", quoteStr(listProp));
    if (listProp.length() > 0)
      registerExpressionPropsWithCT(listProp, true);

    for (String name : EVENT_PROPERTIES)
    {
      String value = modePage.getStringIfPresent(name);
      if (value != null && value.length() > 0)
        genPropInModePage(2, name, quoteStr(value));
    }
    // The null test comes before getString, so a missing setting and an empty one both warn. The
    // warning only logs, and generation continues.
    if (modePage.getStringIfPresent("pyStartDateProperty") == null || modePage.getString("pyStartDateProperty").length() == 0)
      oLog.warn("Timeline " + cellPage.getReference() + " names no start date property; its events cannot be placed");

    String period = modePage.getStringIfPresent("pyDefaultPeriod");
    // An unset or empty period is written as "month"; a value such as "week" passes through
    // unchanged.
    genPropInModePage(2, "pyDefaultPeriod", quoteStr(period == null || period.length() == 0 ? "month" : period));

    String toolTip = modePage.getStringIfPresent("pyTooltip");
    if (toolTip != null && toolTip.length() > 0)
    {
      // The local is declared before registerPropertyReference fills it. The variable's name, not
      // a literal, is then written as the tooltip.
      assembler.emitln("String pyTooltip = \"\";");
      registerPropertyReference(modePage, toolTip, ".pyCaption", bLocalize, "pyTooltip");
      genPropInModePage(2, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
    }
    // the period names shown by the control are localized
    if (bLocalize)
    {
      // Each period label is registered as a caption reference with localization on and with no
      // target variable.
      for (String label : new String[] { "Day", "Week", "Month", "Year" })
        registerPropertyReference(modePage, label, ".pyCaption", true, null);
    }
    // The mode index 2 matches the mode that received the settings above.
    generateMetaDataForActionString(cellPage, modePage, bLocalize, 2);
    endTemplateGeneration(PX_TIMELINE, modePage, false);
  }
}
