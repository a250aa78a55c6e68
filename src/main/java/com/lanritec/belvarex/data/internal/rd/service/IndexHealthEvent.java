/*
 * Immutable event reporting the health of one named search index. The constructor rejects a blank
 * name and a null health, and equality and hashing use exactly those two fields.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.data.external.service.SearchEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;

import java.util.Objects;

import org.apache.commons.lang3.Validate;

public class IndexHealthEvent implements SearchEvent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String indexName;

    private final SearchIndexStatus.IndexHealth health;

    public IndexHealthEvent(String indexName, SearchIndexStatus.IndexHealth health) {
        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // empty or whitespace-only names.
        this.indexName = Validate.notBlank(indexName);
        this.health = Objects.requireNonNull(health);
    }

    public String getIndexName() {
        return indexName;
    }

    public SearchIndexStatus.IndexHealth getHealth() {
        return health;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IndexHealthEvent that = (IndexHealthEvent) o;
        // Health is compared by reference, matching the name() use in toString.
        return Objects.equals(indexName, that.indexName) && (health == that.health);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexName, health);
    }

    @Override
    public String toString() {
        // The index name is printed unlabelled and the health as its name() text.
        return MoreObjects.toStringHelper(this)
                .addValue(indexName)
                .add("health", health.name())
                .toString();
    }
}
