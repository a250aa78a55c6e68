/*
 * Holds one database's metadata (product type, on-disk size text, name, schema details and table
 * count) as a mutable bean with value equality over all five fields. Callers either fill it
 * through the setters or call getUnsupported to turn it into a placeholder for a product that
 * cannot be queried. setTableCount accepts text, so a query's string output can be passed straight
 * in.
 */
package com.lanritec.platform.datastore.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Objects;

/**
 *
 * Representation of the DB metadata associated with this node.
 *
 */
public class DatastoreNodeMetadata {

    public static final String COPYRIGHT = "Copyright (c) 2019  Sample Vendor Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Put into databaseSizeOnDisk by getUnsupported, and by callers when a size cannot be queried,
     * so that string field holds either a size or this marker.
     */
    public static final String UNSUPPORTED_TOKEN = "Unsupported";

    private String databaseSizeOnDisk;

    private String dbName;

    private String dbType;

    private SchemaMetadata schemaMetadata;

    private Integer tableCount;

    /**
     * @return the databaseSizeOnDisk
     */
    public String getDatabaseSizeOnDisk() {
        return databaseSizeOnDisk;
    }

    public void setDatabaseSizeOnDisk(String databaseSizeOnDisk) {
        this.databaseSizeOnDisk = databaseSizeOnDisk;
    }

    /**
     * @return the dbName
     */
    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * @return the schemaMetadata
     */
    public SchemaMetadata getSchemaMetadata() {
        return schemaMetadata;
    }

    public void setSchemaMetadata(SchemaMetadata schemaMetadata) {
        this.schemaMetadata = schemaMetadata;
    }

    /**
     * @return the dbType
     */
    public String getDbType() {
        return dbType;
    }

    /**
     * @param dbType the dbType to set
     */
    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public Integer getTableCount() {
        return tableCount;
    }

    /**
     * Once called, the count is never null: blank text, or text that Integer.parseInt rejects,
     * becomes 0. For example "42" gives 42, while "12 " and "abc" give 0, and "3000000000"
     * overflows int, throws, and also gives 0. A 0 can therefore mean an empty schema or an
     * unreadable value.
     */
    public void setTableCount(String tableCount) {
        if (StringUtils.isNotBlank(tableCount)) {
            try {
                this.tableCount = Integer.parseInt(tableCount);
            } catch (NumberFormatException e) {
                this.tableCount = 0;
            }
        } else {
            this.tableCount = 0;
        }
    }

    /**
     * Mutates this instance into the unsupported placeholder and returns it for chaining. dbType
     * is set, the size becomes the marker, and schemaMetadata is replaced by the unsupported form
     * of a new SchemaMetadata for the schema; dbName and tableCount keep whatever values they had.
     */
    @JsonIgnore
    public DatastoreNodeMetadata getUnsupported(String dbType, String schema){
        setDbType(dbType);
        setDatabaseSizeOnDisk(UNSUPPORTED_TOKEN);
        schemaMetadata = new SchemaMetadata(schema).getUnsupported();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DatastoreNodeMetadata that = (DatastoreNodeMetadata) o;
        return Objects.equals(databaseSizeOnDisk, that.databaseSizeOnDisk) &&
                Objects.equals(dbName, that.dbName) &&
                Objects.equals(dbType, that.dbType) &&
                Objects.equals(schemaMetadata, that.schemaMetadata) &&
                Objects.equals(tableCount, that.tableCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(databaseSizeOnDisk, dbName, dbType, schemaMetadata, tableCount);
    }
}
