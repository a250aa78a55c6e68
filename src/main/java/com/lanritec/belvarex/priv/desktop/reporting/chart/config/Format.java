/*
 * Base formatting settings that hold a clipboard page and a Locale, both null until set;
 * CustomFormat and DateTimeFormat extend it without adding fields.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Locale;

public class Format {

    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: Format.java 0 2019-10-10 14:59:44Z - $");

    /**
     * Stored and returned as given; no method here reads its contents.
     */
    private ClipboardPage pgMode;
    private Locale locale;

    public ClipboardPage getPgMode() {
        return pgMode;
    }

    public void setPgMode(ClipboardPage aPgMode) {
        this.pgMode = aPgMode;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale aLocale) {
        this.locale = aLocale;
    }

}
