package com.lanritec.platform.schemageneration.table;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Maps upper-cased column names to the column names as cased in the database.
 */
public class ColumnCaseMap {

    /**
     * Registers this class's version string with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Mapping of an all uppercase column name to a column name as seen in the real database.
     */
    private final Map<String, String> caseMap = new HashMap<>();

    /**
     * Store the casing read from the database.
     *
     * @param name the name of the column in the real database
     */
    public void putCasing(String name) {
        // The key is the upper-cased name, so names differing only in case share one entry and the
        // last one stored wins; a null name throws.
        caseMap.put(name.toUpperCase(), name);
    }

    /**
     * Merge in all casings from the provided case map.
     *
     * @param moreCasings a {@link ColumnCaseMap}
     */
    public void putAllCasings(ColumnCaseMap moreCasings) {
        // Entries from moreCasings replace existing ones with the same upper-cased key.
        caseMap.putAll(moreCasings.caseMap);
    }



    /**
     * Returns {@code true} if the supplied column name (in any casing) is known to this map.
     *
     * @param name the name of the column as in any casing
     * @return true if known
     */
    public boolean containsCasing(String name) {
        return caseMap.containsKey(name.toUpperCase());
    }

    /**
     * Resolves a clash with an existing casing through remappingFunction, called with the stored
     * and the new name; returning null drops the entry.
     */
    public void mergeCasing(String name, BiFunction<String, String, String> remappingFunction) {
        caseMap.merge(name.toUpperCase(), name, remappingFunction);
    }
    /**
     * Correct {@code name} according to any stored knowledge about how that column is cased in the database.
     *
     * @param name the name of a column to be corrected
     * @return the column name as it appears in the database (if known); otherwise {@code name}
     */
    public String getCasing(String name) {
        // Unknown names come back unchanged, so callers always get a usable name.
        return caseMap.getOrDefault(name.toUpperCase(), name);
    }

    public int size() {
        return caseMap.size();
    }

    public boolean isEmpty() {
        return caseMap.isEmpty();
    }

}
