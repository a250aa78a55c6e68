/*
 * Mutable holder for three fuzzy matching settings; QueryContent.Builder.fuzzyAttributes keeps it
 * by reference, so later setter calls show through the built query.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.ModuleVersion;

public class FuzzyAttributes {
    private static final String VERSION = ModuleVersion.register("$Id: FuzzyAttributes.java 207693 2016-08-11 23:17:59Z JaneRoe $");

    /**
     * Kept as a String rather than a number; null until setFuzziness is called.
     */
    private String fuzziness;

    /**
     * This and maxExpansions default to 0 and accept any int, negatives included, since the
     * setters do no validation.
     */
    private int prefixLength;

    private int maxExpansions;

    public String getFuzziness() {
        return fuzziness;
    }

    public void setFuzziness(String aFuzziness) {
        fuzziness = aFuzziness;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(int aPrefixLength) {
        prefixLength = aPrefixLength;
    }

    public int getMaxExpansions() {
        return maxExpansions;
    }

    public void setMaxExpansions(int aMaxExpansions) {
        maxExpansions = aMaxExpansions;
    }

}
