/*
 * Immutable, serializable description of a dimension; the constructor is the only place values are
 * set, and its level and label lists are copied in and handed out read-only.
 */
package com.lanritec.decision.vbd.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dimension of a VBD data set: its class, name and label, its levels (the record properties
 * that hold them, top down) with their labels, and the level shown by default.
 */
public class DimensionDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimensionClass;
    private final String name;
    private final String label;
    private final List<String> levels;
    private final List<String> levelLabels;
    private final String defaultLevel;

    public DimensionDefinition(String dimensionClass, String name, String label, List<String> levels,
            List<String> levelLabels, String defaultLevel) {
        this.dimensionClass = dimensionClass;
        this.name = name;
        this.label = label;
        // The copies keep the definition from changing when the caller edits its lists later; a
        // null list fails here.
        this.levels = new ArrayList<>(levels);
        this.levelLabels = new ArrayList<>(levelLabels);
        this.defaultLevel = defaultLevel;
    }

    public String getDimensionClass() {
        return dimensionClass;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getLevels() {
        return Collections.unmodifiableList(levels);
    }

    public List<String> getLevelLabels() {
        return Collections.unmodifiableList(levelLabels);
    }

    public String getDefaultLevel() {
        return defaultLevel;
    }

    @Override
    public String toString() {
        // Name followed by the level list: "Region" with levels Country and City prints
        // "Region[Country, City]".
        return name + levels;
    }
}
