/*
 * Wraps the single ConditionalColor for a chart background, read from .pyItemColor on a clipboard
 * page or created on demand.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class Background {
    private static final String VERSION = ModuleVersion.register("$Id: Background.java 169686 2018-09-24 14:13:37Z DevUserCharlie $");
    private ConditionalColor color;
    
    public Background()
    {
    }

    public Background(ClipboardPage pgBackground) {
    	ClipboardProperty prItemColor = pgBackground.getIfPresent(".pyItemColor");
    	// Only presence is checked here, not emptiness as in Axis.
    	if (null != prItemColor)
    		this.color = new ConditionalColor(prItemColor.getPageValue());
    }
    
    /**
     * Creates an empty ConditionalColor the first time it is needed and keeps it, so this getter
     * never returns null.
     */
    public ConditionalColor getColor() {
    	if (null == color) {
        	color = new ConditionalColor();
    	}
    	return color;
    }
}
