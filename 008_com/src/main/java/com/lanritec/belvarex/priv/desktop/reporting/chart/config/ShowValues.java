/*
 * Holds how a value label is shown: a ShowOption mode, a "when" condition string and a font size.
 * ShowOption.parse maps text to a mode and treats any text it does not recognize as ALWAYS.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Attributes around the placement and look of the value label.
 */
public class ShowValues {

    public enum ShowOption {
        ALWAYS, NEVER, WHEN;

        /**
         * Matching ignores case. "auto" and "never" both give NEVER, "when" gives WHEN, and
         * anything else, including null (equalsIgnoreCase returns false for it), gives ALWAYS.
         */
        public static ShowOption parse(String s) {
            if ("auto".equalsIgnoreCase(s) || "never".equalsIgnoreCase(s)) {
                return NEVER;
            } else if ("when".equalsIgnoreCase(s)) {
                return WHEN;
            } else {
                return ALWAYS;
            }
        }
    };

    private static final String VERSION = ModuleVersion.register("$Id: ShowValues.java 152078 2015-09-03 14:59:32Z SamRivera $");

    private ShowOption showOption = ShowOption.ALWAYS;
    private String when;
    /**
     * Reads 0 until setFontSize is called.
     */
    private int fontSize;

    public ShowOption getShowOption() {
        return showOption;
    }

    public void setShowOption(ShowOption aShowOption) {
        this.showOption = aShowOption;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String aWhen) {
        this.when = aWhen;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int aFontSize) {
        this.fontSize = aFontSize;
    }
}
