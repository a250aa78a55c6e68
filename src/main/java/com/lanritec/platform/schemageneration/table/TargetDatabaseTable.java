/*
 * Describes one table in a target database by its schema, bare name, dotted identifier and
 * database name, all fixed at construction. Each public constructor derives the parts it is not
 * given and passes all four to the private constructor, so the dotted form and the split form
 * agree. Instances compare and hash by all four fields, so they can serve as map keys, such as in
 * the table name mapping given to TableDelta.getDDL.
 */
package com.lanritec.platform.schemageneration.table;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;

import java.util.Objects;

public class TargetDatabaseTable {

    private static final String VERSION = ModuleVersion.register("$Id: TargetDatabaseTable.java 155617 2015-09-28 21:14:46Z PatSample $");

    private final String fullyQualifiedIdentifier;
    private final String name;
    private final String schema;
    private final String dbName;

    public TargetDatabaseTable(String fullyQualifiedIdentifier, String dbName) {
        // Splits at the first dot, so "app.orders" gives schema "app" and name "orders", and
        // "orders" alone gives schema "" and name "orders".
        this(getSchemaName(fullyQualifiedIdentifier), getName(fullyQualifiedIdentifier), fullyQualifiedIdentifier, dbName);
    }

    public TargetDatabaseTable(String schema, String name, String dbName) {
        // A null schema is stored as "", and the identifier is then the bare name: (null,
        // "orders") gives "orders", while ("app", "orders") gives "app.orders".
        this(schema == null ? "" : schema, name, getFullyQualifiedIdentifier(schema, name), dbName);
    }

    public TargetDatabaseTable(Table table, DBInfoMap dbInfoMap) {
        // Uses the table's override schema if it has one, otherwise the default schema of the
        // entry in dbInfoMap for the table's database name.
        this(table.getOverrideSchema().orElseGet(() -> dbInfoMap.getInfoForDB(table.getDatabaseName()).getDefaultSchema()), table.getName(), table.getDatabaseName());
    }

    private TargetDatabaseTable(String schema, String name, String fullyQualifiedIdentifier, String dbName) {
        this.schema = schema;
        this.name = name;
        this.fullyQualifiedIdentifier = fullyQualifiedIdentifier;
        this.dbName = dbName;
    }

    public String getFullyQualifiedIdentifier() {
        return fullyQualifiedIdentifier;
    }

    public String getDBName() {
        return dbName;
    }

    public String getSchemaName() {
        return schema;
    }

    public String getName() {
        return name;
    }

    private static String getSchemaName(String fullyQualifiedIdentifier) {
        int dotIndex = fullyQualifiedIdentifier.indexOf(".");
        if (dotIndex != -1) {
            return fullyQualifiedIdentifier.substring(0, dotIndex);
        }
        return "";
    }

    private static String getName(String fullyQualifiedIdentifier) {
        int dotIndex = fullyQualifiedIdentifier.indexOf(".");
        if (dotIndex != -1) {
            // Everything after the first dot stays in the name, so "a.b.c" yields schema "a" and
            // name "b.c".
            return fullyQualifiedIdentifier.substring(dotIndex + 1);
        }
        return fullyQualifiedIdentifier;
    }

    private static String getFullyQualifiedIdentifier(String schema, String name) {
        if (Strings.isNullOrEmpty(schema)) {
            return name;
        }
        return schema + "." + name;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TargetDatabaseTable that = (TargetDatabaseTable)o;
        // All four fields must match, so two instances with the same identifier but different
        // database names are not equal.
        return fullyQualifiedIdentifier.equals(that.fullyQualifiedIdentifier) && name.equals(that.name) && schema.equals(that.schema) && dbName.equals(
            that.dbName);

    }

    @Override public int hashCode() {
        return Objects.hash(fullyQualifiedIdentifier, name, schema, dbName);
    }

    @Override public String toString() {
        return "TargetDatabaseTable{" +
            "fullyQualifiedIdentifier='" + fullyQualifiedIdentifier + '\'' +
            ", name='" + name + '\'' +
            ", schema='" + schema + '\'' +
            ", dbName='" + dbName + '\'' +
            '}';
    }
}
