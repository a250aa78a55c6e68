/*
 * Models a table's primary key as an unmodifiable column list paired with a unique, PK-flagged
 * index. Every constructor funnels into the private one, which drops a column named pzTenantId in
 * any case, rejects an empty result or missing name, and builds an ascending index when none is
 * supplied. Keys are created from column XML attributes, from a PK-flagged unique index, or from
 * JDBC key rows through JDBCBuilder. writeToDom writes single-column keys in the same attribute
 * form fromColumnDom reads, and composite keys as their index.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrimaryKey implements SchemaObjectThatWeReplaceThePoundSignOf<PrimaryKey> {

    private static final String VERSION= ModuleVersion.register("$Id:$"); //$NON-NLS-1$

    private final List<Column> columns;
    private final String name;
    private final IndexImpl index;

    public PrimaryKey(String name, Column... columns) {
        this(name, Arrays.asList(columns));
    }

    public PrimaryKey(String name, List<Column> columns) {
        this(name, null, columns);
    }

    /**
     * The delegated constructor runs first, so an index holding only the tenant column fails with
     * NoColumnsException before the isPK and isUnique checks are reached.
     */
    PrimaryKey(IndexImpl index) {
        this(index.getName(), index, extractIndexColumns(index));
        if (!index.isPK()) {
            throw new IllegalArgumentException("Only indexes marked as a Primary Key are allowed to be converted to a Primary Key.");
        }
        if (!index.isUnique()) {
            throw new IllegalArgumentException("Only unique indexes are allowed to be converted to a Primary Key.");
        }
    }

    private PrimaryKey(String name, @Nullable IndexImpl index, List<Column> columns) {
        // Filtering precedes the emptiness check, so a key whose only column is pzTenantId is
        // rejected; collect builds a new list, which is then wrapped read-only.
        this.columns = Collections.unmodifiableList(filterOutTenantID(columns));
        if (this.columns.isEmpty()) {
            throw new NoColumnsException("There must be at least one Primary Key Column");
        }
        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("Primary Keys must have a name");
        }
        this.name = name;
        // A supplied index is kept exactly as given, so its columns are not filtered the way the
        // key's columns are.
        if (index != null) {
            this.index = index;
        } else {
            // The generated index takes the key's name, and lists one ascending entry per key
            // column in key order.
            IndexImpl.Builder builder = new IndexImpl.Builder(name).withUnique(true).withPK(true);
            this.columns.stream().map(col -> new IndexImpl.StandardIndexColumn(col, IndexImpl.ColumnOrder.ASC)).forEachOrdered(builder::withColumn);
            this.index = builder.build();
        }
    }

    public static Optional<PrimaryKey> fromColumnDom(Element colElement, Column col) {
        // A missing primarykey attribute counts as false; the pkname attribute is required only
        // when the flag is true.
        boolean primaryKeyPresent = DOMHelper.parseBooleanAttribute(colElement, "primarykey").orElse(false);

        if (primaryKeyPresent) {
            String pkName = DOMHelper.getStringAttribute(colElement, "pkname").orElseThrow(() -> new IllegalArgumentException("Primary Keys must have a name"));
            return Optional.of(new PrimaryKey(pkName, col));
        }

        return Optional.empty();
    }

    private static List<Column> extractIndexColumns(IndexImpl idx) {
        // Each index column is cast to StandardIndexColumn, so any other kind of index column
        // raises ClassCastException.
        return idx.getColumns().stream().map(col -> (IndexImpl.StandardIndexColumn) col).map(IndexImpl.StandardIndexColumn::getColumn).collect(Collectors.toList());
    }

    private static List<Column> filterOutTenantID(List<Column> columns) {
        return columns.stream().filter(col -> !"pzTenantId".equalsIgnoreCase(col.getName())).collect(Collectors.toList());
    }

    public List<Column> getColumns() {
        return columns;
    }

    public boolean isComposite() {
        return columns.size() > 1;
    }

    public String getName() {
        return name;
    }

    public IndexImpl getIndex() {
        return index;
    }

    @Override
    public PrimaryKey rename(String newName) {
        // The index is renamed together with the key so both keep the same name.
        return new PrimaryKey(newName, index.rename(newName), new ArrayList<>(columns));
    }

    /**
     * Ignores key and index names, comparing column names case-insensitively and index orders
     * position by position; for example (ID ASC) named PK1 and (id ASC) named PK2 are equivalent.
     */
    public boolean isEquivalentTo(PrimaryKey otherPrimaryKey) {
        return this.getLowerCasedColumnNames().equals(otherPrimaryKey.getLowerCasedColumnNames())
                && this.getIndexColumnOrders().equals(otherPrimaryKey.getIndexColumnOrders());
    }

    private List<String> getLowerCasedColumnNames() {
        return columns.stream().map(Column::getName).map(String::toLowerCase).collect(Collectors.toList());
    }

    private List<IndexImpl.ColumnOrder> getIndexColumnOrders() {
        return index.getColumns().stream().map(IndexImpl.IndexColumn::getOrder).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrimaryKey that = (PrimaryKey) o;
        // The name is compared ignoring case, and hashCode lowercases it, so keys differing only
        // in name case still hash alike.
        return columns.equals(that.columns) &&
               this.getName().equalsIgnoreCase(that.getName()) &&
               this.getIndex().equals(that.getIndex());
    }

    @Override
    public int hashCode() {
        return Objects.hash(columns, this.getName().toLowerCase(), this.getIndex());
    }

    @Override
    public String toString() {
        return "PrimaryKey{" +
               "columns=" + columns +
               ", name='" + name + '\'' +
               ", index=" + index +
               '}';
    }

    public PrimaryKey cloneWithReplacedCols(Map<Column, Column> columnsToReplace) {
        // Rebuilding through the index constructor repeats the PK and unique checks and the
        // tenant-column filter on the replaced index.
        return new PrimaryKey(index.cloneWithReplacedCols(columnsToReplace));
    }

    public void writeToDom(Document doc, Element dbElement, Element tableElement) {
        // A composite key becomes a separate index element; a single-column key is stamped onto
        // the column element whose name matches ignoring case.
        if (isComposite()) {
            index.writeToDom(doc, dbElement);
        } else {
            Column col = columns.get(0);

            Element columnElement = DOMHelper.nodeListToElementStream(tableElement.getElementsByTagName("column"))
                .filter(element -> col.getName().equalsIgnoreCase(element.getAttribute("name")))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Could not find element for column " + col.getName() + " to write the Primary Key info into."));

            columnElement.setAttribute("primarykey", Boolean.toString(true));
            columnElement.setAttribute("pkname", name);
        }
    }

    /**
     * Builds a primary key from the rows of {@link java.sql.DatabaseMetaData#getPrimaryKeys}: each
     * column with its sequence number in the key, which may come in any order.
     */
    public static class JDBCBuilder {
        /**
         * The TreeMap orders columns by key sequence whatever the arrival order, so rows (2, B)
         * then (1, A) build key A, B; a repeated sequence number replaces the earlier column.
         */
        private final java.util.TreeMap<Short, Column> columnsBySequence = new java.util.TreeMap<>();
        private String name;

        public JDBCBuilder withColumn(Column column, short keySequence) {
            columnsBySequence.put(keySequence, column);
            return this;
        }

        public JDBCBuilder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Without withName the constructor throws IllegalArgumentException, and with no columns it
         * throws NoColumnsException.
         */
        public PrimaryKey build() {
            return new PrimaryKey(name, new ArrayList<>(columnsBySequence.values()));
        }
    }
}
