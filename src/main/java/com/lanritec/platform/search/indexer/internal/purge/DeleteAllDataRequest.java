/*
 * Jackson-serializable body naming the tables whose data is to be removed, exposed through a
 * single getter.
 */
package com.lanritec.platform.search.indexer.internal.purge;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * A request to the all-data endpoint of the search and reporting service to remove every document
 * of the named tables (the indexed entities), written as {"tableNames": [...]}, the table names
 * being those the indexing requests give.
 */
final class DeleteAllDataRequest {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Kept as given and returned as is by the getter.
     */
    private final List<String> tableNames;

    DeleteAllDataRequest(List<String> tableNames) {
        this.tableNames = tableNames;
    }

    /**
     * Jackson writes this getter under the property name "tableNames".
     */
    @JsonGetter("tableNames")
    public List<String> getTableNames() {
        return tableNames;
    }
}
