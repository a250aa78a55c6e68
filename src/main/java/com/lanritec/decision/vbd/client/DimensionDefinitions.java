/*
 * Merges dimension definitions from several data sets into one ordered map keyed by dimension
 * name, with later additions under a name overwriting earlier ones.
 */
package com.lanritec.decision.vbd.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dimensions of one or more VBD data sets, by name; a dimension added again under a name
 * already there replaces the earlier one.
 */
public class DimensionDefinitions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, DimensionDefinition> definitions = new LinkedHashMap<>();

    public void addDefinition(DimensionDefinition definition) {
        // A replaced name keeps its first position in the order, because LinkedHashMap does not
        // reorder when an existing key is put again; a null definition fails on getName.
        definitions.put(definition.getName(), definition);
    }

    /**
     * Adds every dimension of the others; none when they are null.
     */
    public void addDefinitions(DimensionDefinitions others) {
        if (others != null) {
            for (DimensionDefinition definition : others.getDefinitions()) {
                addDefinition(definition);
            }
        }
    }

    public DimensionDefinition getDefinition(String name) {
        return definitions.get(name);
    }

    public Collection<DimensionDefinition> getDefinitions() {
        // A snapshot copy: later additions do not show in it, and addDefinitions(this) can iterate
        // it while adding.
        return Collections.unmodifiableCollection(new ArrayList<>(definitions.values()));
    }

    public boolean isEmpty() {
        return definitions.isEmpty();
    }

    @Override
    public String toString() {
        return definitions.values().toString();
    }
}
