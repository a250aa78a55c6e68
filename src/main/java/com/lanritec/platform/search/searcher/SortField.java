/*
 * Immutable pair of an index field name and a sort direction; toString lists both, for example
 * SortField{name=pyLabel, type=ASC}.
 */
package com.lanritec.platform.search.searcher;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SortType;

/**
 * An index field the hits of a search are sorted by, and the direction; without a direction the
 * searcher picks its default.
 */
public class SortField {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String name;

    /**
     * May be null, since the constructor does not check it.
     */
    private final SortType type;

    public SortField(final String name, final SortType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public SortType getType() {
        return type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("type", type).toString();
    }
}
