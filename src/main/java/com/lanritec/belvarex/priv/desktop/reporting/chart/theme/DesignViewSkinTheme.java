package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Strategy for determining the applicable theme when the portal skin is shown in designer (Form or HTML hIC)
 */
public class DesignViewSkinTheme extends PortalSkinTheme {

  private static final LogHelper oLog=new LogHelper(DesignViewSkinTheme.class);

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The chart format name comes from the chart control on the primary page; the portal skin is
   * then resolved through this class's getSkinOfCurrentPortal override.
   */
  DesignViewSkinTheme( PublicAPI tools) {
    // get format for theme from chart control
   super(tools, tools.getPrimaryPage().getString(".pyChart.pyPresentation.pyChartFormatFromSkin"));
  }

  DesignViewSkinTheme( PublicAPI tools, String formatName) {
    super(tools, formatName);
  }

  /**
   *  A design view of the skin rule exists if chart control is on a HIC. Get the skin of the designer, using the current skin
   * @param tools
   * @return skinName
   */
  @Override
  public String getSkinOfCurrentPortal(PublicAPI tools) {
    // The designer's current skin is resolved by a library call rather than the pyPortal page,
    // since in design view the portal page need not carry the skin being shown.
    return (String) ((PegaAPI)tools).invokeLibraryRuntime("pega_uidesign_pzuidesignutils",//$NON-NLS-1$
        "pzGetCurrentSkin--(PublicAPI)", //$NON-NLS-1$
        new Object[] { tools });
  }
}
