/*
 * Maps a fuzziness setting text to the Elasticsearch fuzziness it stands for; each constant pairs
 * the accepted text with the library value, and enumOf checks the constants in declaration order.
 */
package com.lanritec.platform.search.searcher.internal;

import org.elasticsearch.common.unit.Fuzziness;

/**
 * The edit distances a fuzzy search may be set to (the fuzziness setting of the search): 0, 1 or
 * 2 edits, or AUTO, which allows more edits for longer words.
 */
enum Fuzzyness {

    ZERO("0", Fuzziness.ZERO),
    ONE("1", Fuzziness.ONE),
    TWO("2", Fuzziness.TWO),
    AUTO("AUTO", Fuzziness.AUTO);

    private final String setting;

    private final Fuzziness fuzziness;

    Fuzzyness(String setting, Fuzziness fuzziness) {
        this.setting = setting;
        this.fuzziness = fuzziness;
    }

    /**
     * @param setting the fuzziness setting, ignoring case and surrounding blanks
     * @return its fuzziness; AUTO for a setting that is none of these
     */
    static Fuzziness enumOf(String setting) {
        if (setting != null) {
            for (Fuzzyness f : values()) {
                // The setting is trimmed before it is compared: " auto " matches AUTO, and "1"
                // gives Fuzziness.ONE.
                if (f.setting.equalsIgnoreCase(setting.trim())) {
                    return f.fuzziness;
                }
            }
        }
        // null, blank or unknown text such as "3" falls back to AUTO instead of failing.
        return AUTO.fuzziness;
    }
}
