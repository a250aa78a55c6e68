/*
 * Builds a runtime parameter page from the properties of a clipboard page. Blacklisted names are
 * skipped and only single-value properties are kept, each stored as the tertiary text the
 * assembler produces for its expression.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Collection;
import java.util.Objects;

class ActivityParameterValuesReader {
    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ActivityParameterValuesReader.java 0 2019-10-10 14:59:02Z - $");

    private final Assembler assembler;

    private final Collection<String> propertyBlackList;

    ActivityParameterValuesReader(final Assembler assembler, final Collection<String> propertyBlackList) {
        this.assembler = Objects.requireNonNull(assembler);
        // The caller's collection is copied into an immutable set, so later changes to it have no
        // effect; Guava's copyOf throws on a null collection or null elements.
        this.propertyBlackList = ImmutableSet.copyOf(propertyBlackList);
    }

    ParameterPage readValues(final ClipboardPage src) {
        ParameterPage inputPP = new ParameterPage();
        Iterable<String> propertyKeys = src.keySet();
        for (String propertyKey : propertyKeys) {
            if (isOnBlackList(propertyKey)) {
                continue;
            }
            ClipboardProperty valueProperty = src.getProperty(propertyKey);
            // only single value properties are taken over
            if (valueProperty.getMode() == 's') {
                inputPP.putString(
                        propertyKey,
                        assembler.getStringForExpression(valueProperty.getStringValue(), valueProperty, true).getTertiary()
                );
            }
        }
        return inputPP;
    }

    private boolean isOnBlackList(String propertyKey) {
        // Matching ignores case, so the set is scanned rather than queried: a blacklist entry
        // 'pyID' also excludes 'PYID'.
        return propertyBlackList.stream().anyMatch(blacklisted -> blacklisted.equalsIgnoreCase(propertyKey));
    }
}
