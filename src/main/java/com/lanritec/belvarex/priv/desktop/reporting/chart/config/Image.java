/*
 * Holds an image's source, its source type and a scale, all null until set; values are stored as
 * given without checks.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class Image {

    public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: Image.java 0 2019-10-10 14:59:44Z - $");

    private String sourceType;
    /**
     * A boxed Double, so an unset scale reads as null rather than 0.
     */
    private Double scale;
    private String source;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Double getScale() {
        return scale;
    }

    public String getSource() {
        return source;
    }

}
