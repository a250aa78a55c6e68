/*
 * Chart skin theme for design-view and test-harness runs. The format comes either from the caller
 * or from .pyChart.pyPresentation.pyChartFormatFromSkin on the primary page, and the portal-theme
 * lookup then uses it. The skin name comes from a runtime library call, not from the pyPortal
 * page.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.theme;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class DesignViewSkinTheme extends PortalSkinTheme {

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Corp.";

    private static final LogHelper oLog = new LogHelper(DesignViewSkinTheme.class);
    /**
     * To identify the class source file, version and check in details.
     */
    public static final String VERSION = ModuleVersion.register("$Id: DesignViewSkinTheme.java 0 2019-10-10 14:59:44Z - $");

    DesignViewSkinTheme(PublicAPI tools) {
        super(tools, tools.getPrimaryPage().getString(".pyChart.pyPresentation.pyChartFormatFromSkin"));
    }

    DesignViewSkinTheme(PublicAPI tools, String formatName) {
        super(tools, formatName);
    }

    @Override
    public String getSkinOfCurrentPortal(PublicAPI tools) {
        // The superclass constructor calls this override before this class's constructor body
        // runs, so it must not rely on instance state.
        return (String) ((PegaAPI) tools).invokeLibraryRuntime("pega_uidesign_pzuidesignutils", "pzGetCurrentSkin--(PublicAPI)", new Object[] { tools });
    }
}
