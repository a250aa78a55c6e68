/*
 * Immutable pair of the number of hits kept for each collapsed group and the sort field that
 * decides which of them come first.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The hits a collapsed search keeps for each collapsed group: how many, in which order.
 */
public class CollapseHit {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The size is taken as given, with no range check.
     */
    private final int size;

    private final SortField sortField;

    public CollapseHit(int size, SortField sortField) {
        this.size = size;
        this.sortField = sortField;
    }

    public int getSize() {
        return size;
    }

    public SortField getSortField() {
        return sortField;
    }
}
