/*
 * Maps legacy action strings onto delta actions by matching each constant's aliases
 * case-insensitively, with a variant that treats null or empty input as CREATE.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public enum DeltaAction {

    CREATE("CREATE", "ADD"),
    DROP("DROP","DELETE"),
    ALTER("ALTER","MODIFY","UPDATE"),
    NO_SOURCE("ERROR_COULD_NOT_READ_SRC"),
    NO_CHANGE("NOCHANGE", "IGNORE");

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<String> legacyStrings;

    DeltaAction(String ... strings) {
        // Unmodifiable so the alias list cannot be changed after construction.
        this.legacyStrings = Collections.unmodifiableList(Arrays.asList(strings));
    }

    /**
     * If the legacy string is null or empty, CREATE is the default.
     *
     * @param s The string representation of the action.
     * @return See description
     */
    public static Optional<DeltaAction> fromLegacyStringDefaultEmpty(String s) {

        if(Strings.isNullOrEmpty(s)) {
            return Optional.of(CREATE);
        }
        return fromLegacyString(s);
    }


    /**
     * Scans constants in declaration order and returns the first whose alias equals s ignoring
     * case, so "modify" yields ALTER; unknown or null input yields an empty Optional.
     */
    public static Optional<DeltaAction> fromLegacyString(String s) {
        return Arrays.stream(DeltaAction.values())
                .filter((value -> value.legacyStrings.stream()
                        .anyMatch((str -> str.equalsIgnoreCase(s))))).findFirst();
    }
}
