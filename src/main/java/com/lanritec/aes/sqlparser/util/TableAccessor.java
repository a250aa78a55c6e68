/*
 * Wraps a JSqlParser Table so callers read its name, schema and alias as strings that are never
 * null, with null parts turned into empty strings.
 */
package com.lanritec.aes.sqlparser.util;

import java.util.Optional;

import net.sf.jsqlparser.schema.Table;

public class TableAccessor {
    private final Table table;

    private TableAccessor(Table table) {
        this.table = table;
    }

    public static TableAccessor accessor(Table table) {
        // Returns null for a null table, so callers must null-check the accessor before calling
        // any of its methods.
        return table == null ? null : new TableAccessor(table);
    }

    public String getName() {
        return Optional.ofNullable(table.getName()).orElse("");
    }

    public String getSchemaName() {
        return Optional.ofNullable(table.getSchemaName()).orElse("");
    }

    public String getAlias() {
        // A missing alias object and an alias with a null name both give the empty string.
        if (table.getAlias() != null) {
            return Optional.ofNullable(table.getAlias().getName()).orElse("");
        } else {
            return "";
        }
    }

    public boolean isEmptyName() {
        return getName().isEmpty();
    }

    public boolean isEmptyAlias() {
        return getAlias().isEmpty();
    }

    public String getNameWithSchema() {
        String schemaName = getSchemaName();
        // With schema s and name t this gives s.t; with no schema it gives just t.
        return schemaName.isEmpty() ? getName() : schemaName + "." + getName();
    }

}
