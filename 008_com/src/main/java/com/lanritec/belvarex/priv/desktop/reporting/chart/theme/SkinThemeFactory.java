package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Factory to generate SkinTheme class.
 *
 */
public class SkinThemeFactory {

  private static final LogHelper oLog=new LogHelper(SkinThemeFactory.class);

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * getSkinTheme is a factory function to get the theme for the chart.
   *
   * @param tools
   * @return skin information
   */
  public static SkinTheme getSkinTheme(PublicAPI tools) {
    return getSkinTheme(tools, SkinTheme.DEFAULT_THEME_FORMAT);
  }

  /**
   * getSkinTheme is a factory function to get the theme for the chart.
   *
   * @param tools
   * @param format
   * @return skin information
   */
  public static SkinTheme getSkinTheme(PublicAPI tools, String format) {
    // The dispatch is decided by the top-level page's class, not by the primary page's class.
    ClipboardPage topLevelPage = tools.getPrimaryPage().getTopLevelPage();

    // Check where chart control is being shown
    switch (topLevelPage.getString(".pxObjClass")){ //$NON-NLS-1$

    // when the skin itself is being edited in the designer.
    case "Rule-PortalSkin": //$NON-NLS-1$
      // The format argument is ignored here; the format is read from the skin being edited.
      return new SkinRuleFormSkinTheme(tools);

      //Embedded display
    case "Rule-HTML-Harness": //$NON-NLS-1$

    // HIC or Design view of the skin in the modal window.
    case "Rule-HTML-Section": //$NON-NLS-1$
      // The caller's format is dropped; the format comes from the chart control's
      // pyChartFormatFromSkin.
      return new DesignViewSkinTheme(tools);

    case "Rule-File-Text": //$NON-NLS-1$
      // For text file rules the caller's format is kept, but the skin is still the designer's
      // current skin.
      return new DesignViewSkinTheme(tools, format);

    // Assume the chart goes to the current portal page, which is assumed to have the chart skin
    default:
      // Any other class, including an empty one, uses the current portal skin.
      return new PortalSkinTheme(tools, format);
    }
  }
}
