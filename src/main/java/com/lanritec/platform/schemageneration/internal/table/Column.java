package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A column of a table: its name, JDBC type (with the vendor's type name when it was read from a
 * database), size, scale and whether it is required (NOT NULL). The platform is the one the column
 * was read from; the {@link ColumnRenderer} turns the column into the type of a target platform.
 */
public class Column implements SchemaObjectThatWeReplaceThePoundSignOf<Column> {

    /** The tenant id column that multi-tenant tables carry. */
    public static final Column TENANT_ID_COLUMN = new Column("pzTenantId", true, 128, null, Types.VARCHAR, DBPlatform.GENERATED, null);

    private final String name;
    private final boolean required;
    private final int size;
    @Nullable
    private final Integer scale;
    private final int sqlType;
    private final DBPlatform sourcePlatform;
    @Nullable
    private final String vendorType;

    public Column(String name, boolean required, int size, @Nullable Integer scale, int sqlType, DBPlatform sourcePlatform,
            @Nullable String vendorType) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Columns must have a name");
        }
        this.name = name;
        this.required = required;
        this.size = size;
        this.scale = scale;
        this.sqlType = sqlType;
        this.sourcePlatform = Objects.requireNonNull(sourcePlatform, "The source platform of a column is required");
        this.vendorType = vendorType;
    }

    public Column(String name, boolean required, int size, @Nullable Integer scale, int sqlType, DBPlatform sourcePlatform) {
        this(name, required, size, scale, sqlType, sourcePlatform, null);
    }

    /**
     * @param jdbcTypeName the name of the JDBC type ({@code VARCHAR}, {@code NULL}, ...)
     */
    public Column(String name, boolean required, int size, @Nullable Integer scale, String jdbcTypeName, DBPlatform sourcePlatform) {
        this(name, required, size, scale, JDBCType.valueOf(jdbcTypeName.toUpperCase()).getVendorTypeNumber(), sourcePlatform, null);
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public int getSize() {
        return size;
    }

    public Optional<Integer> getScale() {
        return Optional.ofNullable(scale);
    }

    /**
     * @return the type as a constant of {@link Types}
     */
    public int getSqlType() {
        return sqlType;
    }

    public DBPlatform getSourcePlatform() {
        return sourcePlatform;
    }

    public Optional<String> getVendorType() {
        return Optional.ofNullable(vendorType);
    }

    @Override
    public Column rename(String newName) {
        return new Column(newName, required, size, scale, sqlType, sourcePlatform, vendorType);
    }

    /**
     * @return this column, NOT NULL or nullable as given
     */
    public Column withRequired(boolean isRequired) {
        return new Column(name, isRequired, size, scale, sqlType, sourcePlatform, vendorType);
    }

    /**
     * True when the target platform stores the column as a binary large object.
     */
    public boolean isBlob(ColumnRenderer renderer, DBInfo targetDBInfo) throws SchemaGenerationException {
        return renderer.getLargeObjectKind(this, targetDBInfo) == ColumnRenderer.LargeObjectKind.BLOB;
    }

    /**
     * True when the target platform stores the column as a character large object.
     */
    public boolean isClob(ColumnRenderer renderer, DBInfo targetDBInfo) throws SchemaGenerationException {
        return renderer.getLargeObjectKind(this, targetDBInfo) == ColumnRenderer.LargeObjectKind.CLOB;
    }

    /**
     * Reads a column element of the table XML: {@code name}, {@code type} (the JDBC type number),
     * {@code size}, {@code scale}, {@code required}, and {@code primarykey} with {@code pkname} for a
     * single-column primary key.
     */
    public static ColumnParseResult fromDom(Element colElement, DBPlatform sourceDBType) {
        String name = DOMHelper.getStringAttribute(colElement, "name")
                .orElseThrow(() -> new IllegalArgumentException("Columns must have a name"));
        int type = DOMHelper.parseIntegerAttribute(colElement, "type")
                .orElseThrow(() -> new IllegalArgumentException("Column " + name + " has no type"));
        int size = DOMHelper.parseIntegerAttribute(colElement, "size").orElse(0);
        Integer scale = DOMHelper.parseIntegerAttribute(colElement, "scale").orElse(null);
        boolean required = DOMHelper.parseBooleanAttribute(colElement, "required").orElse(false);
        String vendorType = DOMHelper.getStringAttribute(colElement, "typename").orElse(null);
        Column column = new Column(name, required, size, scale, type, sourceDBType, vendorType);
        return new ColumnParseResult(column, PrimaryKey.fromColumnDom(colElement, column).orElse(null));
    }

    /**
     * Writes this column as a column element of the table XML (see {@link #fromDom}).
     */
    public void writeToDom(Document doc, Element tableElement) {
        Element columnElement = doc.createElement("column");
        columnElement.setAttribute("name", name);
        columnElement.setAttribute("type", Integer.toString(sqlType));
        columnElement.setAttribute("size", Integer.toString(size));
        if (scale != null) {
            columnElement.setAttribute("scale", scale.toString());
        }
        columnElement.setAttribute("required", Boolean.toString(required));
        if (vendorType != null) {
            columnElement.setAttribute("typename", vendorType);
        }
        tableElement.appendChild(columnElement);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Column other = (Column) o;
        return required == other.required && size == other.size && sqlType == other.sqlType && name.equals(other.name)
                && Objects.equals(scale, other.scale) && sourcePlatform == other.sourcePlatform
                && Objects.equals(vendorType, other.vendorType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, required, size, scale, sqlType, sourcePlatform, vendorType);
    }

    @Override
    public String toString() {
        return "Column{name='" + name + "', type=" + typeName() + ", size=" + size + (scale == null ? "" : ", scale=" + scale)
                + ", required=" + required + (vendorType == null ? "" : ", vendorType=" + vendorType) + '}';
    }

    private String typeName() {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return Integer.toString(sqlType);
        }
    }

    /**
     * A column read from the table XML, with the primary key that its element declares.
     */
    public static class ColumnParseResult {
        private final Column column;
        @Nullable
        private final PrimaryKey pk;

        ColumnParseResult(Column column, @Nullable PrimaryKey pk) {
            this.column = column;
            this.pk = pk;
        }

        public Column getColumn() {
            return column;
        }

        public Optional<PrimaryKey> getPk() {
            return Optional.ofNullable(pk);
        }
    }
}
