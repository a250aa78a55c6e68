/*
 * Grid-line settings for a chart, either read from a clipboard page or left at defaults: a Line,
 * an optional number of lines and an adjust flag.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class Grid {

    public static final String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: Grid.java 0 2019-10-10 14:59:44Z - $");
    
    private Line line;
    
    /**
     * Null means no line count was given.
     */
    private Integer numLines = null;
    
    /**
     * Stays true only with the no-argument constructor; the page constructor always overwrites it.
     */
    private boolean adjustNumLines = true;
    
    public Grid() {}
    
    /**
     * Copies only what the page provides: .pyGridLine becomes the Line and a non-empty
     * .pyNumberOfLines the count; otherwise both stay null.
     */
    public Grid(ClipboardPage pgGrid) {
        final ClipboardProperty prGridLine = pgGrid.getIfPresent(".pyGridLine");
        if(null != prGridLine) {
            this.line = new Line(prGridLine.getPageValue());
        }
        
        final ClipboardProperty prNumberOfLines = pgGrid.getIfPresent(".pyNumberOfLines");
        if(null != prNumberOfLines && ! prNumberOfLines.isEmpty()) {
            this.numLines = prNumberOfLines.toInteger();
        }
        
        this.adjustNumLines = pgGrid.getBoolean(".pyAdjustNumLines");
    }
    
    /**
     * Creates a default Line on the first call when none was read, so it never returns null and
     * later calls share that instance.
     */
    public Line getLine() {
        if(null == this.line) {
            this.line = new Line();
        }
        
        return this.line;
    }
    
    public Integer getNumLines() {
        return this.numLines;
    }
    
    public boolean isAdjustNumLines() {
        return this.adjustNumLines;
    }    
    
}
