/*
 * Decides whether a value earns a color: a condition with one or two threshold values, and
 * color(value) returns the stored color when the condition holds or null when it does not. The
 * comparison is numeric when both the input and value1 parse as doubles; otherwise it falls back
 * to string comparison, which handles only EQUAL, NOTEQUAL and EMPTY. setValue1 and setValue2
 * cache the parsed doubles so that each threshold is parsed once. ConditionalColors.process tries
 * a list of these in order and takes the first color returned.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class ConditionalColor {

    public enum Condition {
        EQUAL, BETWEEN, GREATERTHAN, LESSTHAN, GREATERTHANOREQUAL, LESSTHANOREQUAL, NOTEQUAL, EMPTY;

        /**
         * Lowercases first, so "BETWEEN" matches; any unrecognized text, including "=" or "==",
         * yields EQUAL, and a null argument throws NullPointerException at toLowerCase.
         */
        public static Condition parse(String condition) {
            condition = condition.toLowerCase();
            if ("!=".equals(condition) || "<>".equals(condition)) {
                return NOTEQUAL;
            } else if (">".equals(condition)) {
                return GREATERTHAN;
            } else if (">=".equals(condition)) {
                return GREATERTHANOREQUAL;
            } else if ("<".equals(condition)) {
                return LESSTHAN;
            } else if ("<=".equals(condition)) {
                return LESSTHANOREQUAL;
            } else if ("between".equals(condition)) {
                return BETWEEN;
            } else if ("empty".equals(condition)) {
                return EMPTY;
            }
            return EQUAL;
        }
    }

    private static final String VERSION = ModuleVersion.register("$Id: ConditionalColor.java 169686 2015-12-31 14:13:37Z DevUserAlpha $");

    private Condition condition;
    private String value1;
    private Double double1;
    private String value2;
    private Double double2;

    private String color;
    private String alpha = "100";

    public ConditionalColor() {

    }

    /**
     * Sets only color and alpha, replacing the "100" alpha default with the page value; the
     * condition and thresholds stay null.
     */
    public ConditionalColor(ClipboardPage pgColor) {
        this.color = pgColor.getStringIfPresent(".pyColor");
        this.alpha = pgColor.getStringIfPresent(".pyOpacity");
    }

    /**
     * Goes through the setters so that value1 and value2 get their parsed doubles cached.
     */
    public ConditionalColor(Condition c, String value1, String value2, String color) {
        setColor(color);
        setCondition(c);
        setValue1(value1);
        setValue2(value2);
    }

    /**
     * For example, with GREATERTHAN and value1 "10", color("12.5") returns the color; color("abc")
     * takes the string branch, where GREATERTHAN is not handled, and returns null. With BETWEEN,
     * value1 "5" and no value2, "7" matches as if the condition were >= 5.
     */
    public String color(String value) {
        if (value == null)
            return null;
        Double d = null;
        try {
            d = Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            d = null;
        }
        // The numeric branch needs double1 as well, so if value1 is not numeric, for example
        // "N/A", even a numeric input such as "3" is compared as a string.
        if (d != null && this.double1 != null) {
            switch (this.condition) {
            case EQUAL:
                return d.doubleValue() == this.double1.doubleValue() ? this.color : null;
            case NOTEQUAL:
                return d.doubleValue() != this.double1.doubleValue() ? this.color : null;
            case GREATERTHAN:
                return d > this.double1 ? this.color : null;
            case GREATERTHANOREQUAL:
                return d >= this.double1 ? this.color : null;
            case LESSTHAN:
                return d < this.double1 ? this.color : null;
            case LESSTHANOREQUAL:
                return d <= this.double1 ? this.color : null;
            case BETWEEN:
                if (this.double2 == null) {
                    return d >= this.double1 ? this.color : null;
                } else {
                    return d >= this.double1 && d <= this.double2 ? this.color : null;
                }
            default:
                return null;
            }
        }
        // not a number so lets do string comparisons instead
        else {
            switch (this.condition) {
            case EQUAL:
                return value.equals(this.value1) ? this.color : null;
            case NOTEQUAL:
                return value.equals(this.value1) ? null : this.color;
            case EMPTY:
                // EMPTY matches only the literal label "pxChartEmptyLabel", not an empty string,
                // and never matches in the numeric branch.
                return value.equals("pxChartEmptyLabel") ? this.color : null;
            default:
                return null;
            }
        }
    }



    public Condition getCondition() {
        return condition;
    }
    public void setCondition(Condition aCondition) {
        this.condition = aCondition;
    }
    public String getValue1() {
        return value1;
    }
    /**
     * Returns 0 both when value1 is unset and when it is not numeric.
     */
    public double getValue1AsDouble() {
        return double1 == null ? 0 : this.double1;
    }

    public void setValue1(String aValue1) {
        this.value1 = aValue1;
        // Cleared first so that no stale number survives when the new value is null or not
        // numeric.
        this.double1 = null;
        if (this.value1 != null)
            try {
                double1 = Double.parseDouble(value1);
            } catch (NumberFormatException nfe) {
                double1 = null;
            }
    }
    public String getValue2() {
        return value2;
    }
    public double getValue2AsDouble() {
        return double2 == null ? 0 : this.double2;
    }

    public void setValue2(String aValue2) {
        this.value2 = aValue2;
        this.double2 = null;
        if (this.value2 != null)
            try {
                double2 = Double.parseDouble(value2);
            } catch (NumberFormatException nfe) {
                double2 = null;
            }
    }
    public String getColor() {
        return color;
    }
    public void setColor(String aColor) {
        this.color = aColor;
    }
    public String getAlpha() {
        return alpha;
    }
    public void setAlpha(String aAlpha) {
        this.alpha = aAlpha;
    }

}
