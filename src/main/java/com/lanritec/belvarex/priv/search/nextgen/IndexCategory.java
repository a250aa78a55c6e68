/*
 * Maps three index categories to display strings and parses those strings back, ignoring case.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum IndexCategory {

    OOTB("OOTB"),
    DEDICATED("Dedicated"),
    CUSTOM("Custom");

    private static final String VERSION = ModuleVersion.register("$Id:  $");

    private final String type;

    IndexCategory(String myType) {
        type = myType;
    }

    public String asString()
    {
        return type;
    }

    /**
     * Compares the input against each display string, not the constant name. For example,
     * "dedicated" returns DEDICATED, while null or "other" matches nothing and throws
     * IllegalArgumentException.
     */
    public static IndexCategory enumOf(String indexCategory) {

        for (IndexCategory t : values()) {
            if (t.type.equalsIgnoreCase(indexCategory)) {
                return t;
            }
        }

        throw new IllegalArgumentException("Invalid index category found: " + indexCategory);
    }
}
