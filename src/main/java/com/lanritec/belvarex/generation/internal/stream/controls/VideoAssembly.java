/*
 * Emits code that chooses between two renderings of the video control when the stream runs. The
 * emitted if tests whether templating status is 'Y'. Its then-branch holds the template built
 * here: source property, playback settings with defaults, poster, tooltip, style and action
 * metadata, closed as pxVideo. Its else-branch is left to a generation-time call of the
 * pzGenerateVideo rule utility function. The indent is raised after each emitted opening brace and
 * lowered before each closing one, so the two branches nest in the output.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Generates the video control (pxVideo), a display-only control: the cell's value gives the
 * video's source, and the mode page its playback settings (autoplay, controls, loop, muted,
 * preload), poster image, tooltip and style, written to the read-only mode (the second mode).
 * Without templating the control's rule function writes the markup.
 */
public class VideoAssembly extends AbstractControlAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: VideoAssembly.java $");
  private static final LogHelper oLog = new LogHelper(VideoAssembly.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String PX_VIDEO = "pxVideo";

  /** Playback settings and the value each takes when the mode page leaves it unset. */
  private static final String[][] MEDIA_SETTINGS = {
    { "pyMediaAutoplay", "false" }, { "pyMediaControls", "true" }, { "pyMediaLoop", "false" },
    { "pyMediaMuted", "true" }, { "pyMediaPreload", "auto" }
  };

  public VideoAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava)
  {
    super(assembler, aPyGenJava);
  }

  public void generateVideo(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());

    // The emitted test compares a char, so only the status 'Y' selects the template branch.
    // increaseIndent returns the assembler, which lets the calls chain.
    assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
    startTemplateGeneration();
    assembler.emitln("String repeatIndx = \"\";");

    String strPropName = cellPage.getString(".pyValue");
    genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
    genPropInCellPage("pyValue", quoteStr(strPropName));
    // The source property is registered as a caption reference with no target variable, following
    // bLocalize.
    registerPropertyReference(modePage, strPropName, ".pyCaption", bLocalize, null);

    for (String[] setting : MEDIA_SETTINGS)
    {
      String value = modePage.getStringIfPresent(setting[0]);
      genPropInModePage(2, setting[0], quoteStr(value == null || value.length() == 0 ? setting[1] : value));
    }
    String poster = modePage.getStringIfPresent("pyVideoPosterImage");
    if (poster != null && poster.length() > 0)
    {
      assembler.emitln("String pyVideoPosterImage = \"\";");
      // The poster reference is registered with localization off whatever bLocalize is. It fills
      // the pyVideoPosterImage local declared on the line above.
      registerPropertyReference(modePage, poster, ".pyVideoPosterImage", false, "pyVideoPosterImage");
      genPropInModePage(2, "pyVideoPosterImage", "pyVideoPosterImage");
    }
    String toolTip = modePage.getStringIfPresent("pyTooltip");
    if (toolTip != null && toolTip.length() > 0)
    {
      assembler.emitln("String pyTooltip = \"\";");
      registerPropertyReference(modePage, toolTip, ".pyCaption", bLocalize, "pyTooltip");
      genPropInModePage(2, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
    }
    String style = modePage.getStringIfPresent("pyStyleNameOther");
    // A null style becomes "" before toLowerCase is called; the lowered text then passes through
    // classStr and is quoted.
    genPropInModePage(2, UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName(), quoteStr(classStr(style == null ? "" : style.toLowerCase())));
    generateMetaDataForActionString(cellPage, modePage, bLocalize, 2);

    endTemplateGeneration(PX_VIDEO, modePage, false);
    // The template must be closed before the else branch opens, so that its emitted code stays
    // inside the then-branch.
    assembler.decreaseIndent().emitln("} else {").increaseIndent();
    // The arguments are the cell page, the mode page, a new empty buffer, the localize flag and
    // pyGenJava.
    TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateVideo", new Object[] { cellPage, modePage, new StringBuffer(), Boolean.valueOf(bLocalize), pyGenJava });
    assembler.decreaseIndent().emitln("}");
  }
}
