/*
 * Holds a table index (name, unique flag, primary key flag, expression-based flag and an ordered
 * list of index columns) and moves it to and from the table XML. Every instance passes through the
 * one constructor, reached through Builder, fromDom, rename and the clone methods, which drops
 * pzTenantId columns and rejects empty names, empty column lists and expression-based primary
 * keys. Nothing is changed in place: rename, promotion and column replacement each build a new
 * IndexImpl. Index columns are either StandardIndexColumn, which wraps a table Column, or
 * FunctionalIndexColumn, which holds an expression string. fromDom picks one or the other by
 * whether the name resolves through the ColumnProvider and whether the index is expression based.
 * Equality ignores the case of names and expressions but keeps column order.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.table.Index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class IndexImpl implements SchemaObjectThatWeReplaceThePoundSignOf<IndexImpl>, Index {

    private static final String VERSION= ModuleVersion.register("$Id:$"); //$NON-NLS-1$

    private final String name;
    private final boolean unique;
    private final boolean isPK;
    private final boolean expressionBased;
    /**
     * Unmodifiable and already free of tenant id columns; its order is significant for equals,
     * hashCode and isEquivalentIndex.
     */
    private final List<IndexColumn> columns;

    /**
     * Package-private, so code outside this package builds indexes through Builder or fromDom.
     */
    IndexImpl(String name, boolean unique, boolean isPK, boolean expressionBased, List<IndexColumn> columns) {
        // Only null and "" are rejected here; a name made of spaces passes.
        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("Indexes must have a name");
        }
        this.name = name;
        this.unique = unique;
        this.isPK = isPK;
        this.expressionBased = expressionBased;
        // Tenant id columns are dropped in any case before the empty check, so an index made only
        // of pzTenantId fails with NoColumnsException.
        this.columns = Collections.unmodifiableList(filterOutTenantID(columns));
        if (this.columns.isEmpty()) {
            throw new NoColumnsException("Indexes must have at least one column");
        }
        // Checked after filtering, so a PK flag on an expression index fails even when the columns
        // are otherwise valid.
        if (expressionBased && isPK) {
            throw new IllegalArgumentException("Expression based Indexes cannot be used as primary keys");
        }
    }

    /**
     * Matching uses getName, so a functional column whose expression is exactly pzTenantId, in any
     * case, is dropped as well. The result is a new list, so the caller's list is left as it was.
     */
    private static List<IndexColumn> filterOutTenantID(List<IndexColumn> columns) {
        return columns.stream().filter(col -> !"pzTenantId".equalsIgnoreCase(col.getName())).collect(Collectors.toList());
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isPK() {
        return isPK;
    }

    public boolean isExpressionBased() {
        return expressionBased;
    }

    public List<IndexColumn> getColumns() {
        return columns;
    }

    /**
     * Looks only at the PK flag and not at uniqueness; a non-PK index gives an empty result.
     */
    public Optional<PrimaryKey> toPrimaryKey() {
        if (isPK()) {
            return Optional.of(new PrimaryKey(this));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Only unique, non-expression indexes are promoted. The result is a PrimaryKey built on a copy
     * of this index flagged as PK.
     */
    public Optional<PrimaryKey> promoteToPkIfPossible() {
        // Example: a unique, non-expression index with isPK false is copied with isPK true, so
        // toPrimaryKey on that copy never comes back empty. A non-unique index gives empty even
        // when it is already flagged PK.
        if (isPkCompatible()) {
            return promoteToPk().toPrimaryKey();
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns an index with the isPK flag set, creating a new IndexImpl if needed. This index itself is not changed.
     */
    private IndexImpl promoteToPk() {
        if (isPK) {
            return this;
        }
        // The copy goes through the constructor again, so every check is repeated; the columns are
        // already filtered, so the list stays the same.
        return new IndexImpl(name, unique, true, expressionBased, new ArrayList<>(columns));
    }

    /**
     * A PK must be unique and cannot be expression based.
     */
    private boolean isPkCompatible() {
        return unique && !expressionBased;
    }

    @Override
    public IndexImpl rename(String newName) {
        // The name, flags and column order are kept. Only the name check can fail here, because
        // the columns were already valid.
        return new IndexImpl(newName, unique, isPK, expressionBased, new ArrayList<>(columns));
    }

    /**
     * Standard columns are swapped through the map, and functional columns have matching names
     * rewritten inside their expressions. The index name and flags are kept. Map keys are found
     * with Column.equals, which compares every field, including size and source platform, so a key
     * that matches only by name is not replaced.
     */
    public IndexImpl cloneWithReplacedCols(Map<Column, Column> replacedCols) {
        List<IndexColumn> newColumns = columns.stream().map(indexColumn -> indexColumn.cloneWithReplacedCols(replacedCols)).collect(Collectors.toList());

        return new IndexImpl(name, unique, isPK, expressionBased, newColumns);
    }

    /**
     * The mapper is applied only to FunctionalIndexColumn expressions; standard columns are reused
     * and their positions are kept.
     */
    public IndexImpl mapFunctionalColumnExpressions(Function<String, String> mapperFunc) {
        List<IndexColumn> newColumns = columns.stream().map(col -> {
            if (col instanceof FunctionalIndexColumn) {
                String currentExpression = ((FunctionalIndexColumn) col).getExpression();
                return new FunctionalIndexColumn(mapperFunc.apply(currentExpression), col.getOrder());
            } else {
                return col;
            }
        }).collect(Collectors.toList());

        return new IndexImpl(name, unique, isPK, expressionBased, newColumns);
    }

    /**
     * Only the column lists are compared. The name, uniqueness and PK flag are ignored, and the
     * columns must appear in the same order.
     */
    public boolean isEquivalentIndex(IndexImpl that) {
        // The list comparison uses each IndexColumn's equals, so (COLA ASC, colB) matches (cola
        // ASC, COLB) but not (colB, cola ASC).
        return getColumns().equals(that.getColumns());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexImpl index = (IndexImpl) o;
        // The name is compared without regard to case, and hashCode lowercases it to match.
        return unique == index.unique &&
               isPK() == index.isPK() &&
               expressionBased == index.expressionBased &&
               name.equalsIgnoreCase(index.name) &&
               columns.equals(index.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toLowerCase(), unique, isPK, expressionBased, columns);
    }

    @Override
    public String toString() {
        return "Index{" +
               "name='" + name + '\'' +
               ", unique=" + unique +
               ", isPK=" + isPK +
               ", expressionBased=" + expressionBased +
               ", columns=" + columns +
               '}';
    }

    /**
     * Fails with IllegalArgumentException for a missing name, IllegalStateException for a name
     * that is neither a table column nor allowed as an expression, and NoColumnsException when no
     * column remains after the tenant filter.
     */
    public static IndexImpl fromDom(Element idx, ColumnProvider columnProvider) {
        String indexName = DOMHelper.getStringAttribute(idx, "name").orElseThrow(() -> new IllegalArgumentException("Indexes must have a name"));
        // Missing unique, primarykey or expressionBasedIndex attributes default to false.
        boolean unique = DOMHelper.parseBooleanAttribute(idx, "unique").orElse(false);

        boolean isPK = DOMHelper.parseBooleanAttribute(idx, "primarykey").orElse(false);
        boolean expressionBased = DOMHelper.parseBooleanAttribute(idx, "expressionBasedIndex").orElse(false);

        Builder idxBuilder = new Builder(indexName).withUnique(unique).withPK(isPK);
        // The flag must be known before the columns are read, because IndexColumn.fromDom uses it
        // to decide whether an unknown name becomes a FunctionalIndexColumn.
        if (expressionBased) {
            idxBuilder.withExpressionBased();
        }

        // Document order is kept, since column order is part of the index's identity.
        DOMHelper.nodeListToElementStream(idx.getElementsByTagName("index-column"))
            .forEachOrdered(
                idxCol -> idxBuilder.withColumn(IndexColumn.fromDom(idxCol, columnProvider, expressionBased))
            );

        return idxBuilder.build();
    }

    /**
     * primarykey and expressionBasedIndex are written only when true; fromDom reads an absent
     * attribute as false, so the round trip keeps both flags.
     */
    public void writeToDom(Document doc, Element dbElement) {
        Element indexElement = doc.createElement("index");
        indexElement.setAttribute("name", name);
        indexElement.setAttribute("unique", Boolean.toString(unique));
        if (isPK) {
            indexElement.setAttribute("primarykey", Boolean.toString(true));
        }
        if (expressionBased) {
            indexElement.setAttribute("expressionBasedIndex", Boolean.toString(true));
        }

        // Columns are written in list order, which is the order fromDom reads them back in.
        columns.forEach(col -> col.writeToDom(doc, indexElement));

        dbElement.appendChild(indexElement);
    }

    /**
     * Maps each sort order to its short XML code and its DDL keyword; NONE is empty in both, so it
     * writes order="" and adds nothing to DDL.
     */
    public enum ColumnOrder {
        ASC("A", "ASC"),
        DESC("D", "DESC"),
        NONE("", "");

        private final String xmlString;
        private final String ddlString;

        ColumnOrder(String xmlString, String ddlString) {
            this.xmlString = xmlString;
            this.ddlString = ddlString;
        }

        public String getDDLString() {
            return ddlString;
        }

        public String getXmlString() {
            return xmlString;
        }

        /**
         * Only the short codes match: "A" gives ASC, while "ASC" in the XML gives NONE.
         */
        public static ColumnOrder fromXMLString(String xmlString) {
            // An unknown or empty code falls back to NONE.
            return Arrays.stream(values()).filter(order -> order.xmlString.equals(xmlString)).findFirst().orElse(NONE);
        }
    }

    /**
     * A column of an index together with its sort order; subclasses supply the name, the XML
     * extras and the replacement behaviour.
     */
    public static abstract class IndexColumn {
        protected final ColumnOrder order;

        public IndexColumn(ColumnOrder order) {
            // A null order is rejected, so callers pass NONE when there is no order.
            Objects.requireNonNull(order, "Index column order must be specified");
            this.order = order;
        }

        public ColumnOrder getOrder() {
            return order;
        }

        /**
         * A missing order attribute becomes NONE, and an unknown code becomes NONE through
         * fromXMLString.
         */
        private static IndexColumn fromDom(Element idxCol, ColumnProvider columnProvider, boolean isExpressionBased) {
            String columnName = DOMHelper.getStringAttribute(idxCol, "name").orElseThrow(() -> new IllegalArgumentException("Index Columns must have a name"));
            ColumnOrder order = DOMHelper.getStringAttribute(idxCol, "order").map(ColumnOrder::fromXMLString).orElse(ColumnOrder.NONE);
            Optional<Column> column = columnProvider.getColumnByName(columnName);

            // We have an index column that is not a column in the table. Likely it is a functional index,
            // and we should treat it as a FunctionalIndexColumn
            if (!column.isPresent() && isExpressionBased) {
                return new FunctionalIndexColumn(columnName, order);
            }
            // A name that resolves to a table column gives a StandardIndexColumn even inside an
            // expression-based index; an unknown name in a plain index throws here.
            return new StandardIndexColumn(column.orElseThrow(() -> new IllegalStateException("Could not find column named " + columnName + " in table")), order);
        }

        /**
         * getName gives the column name for standard columns and the expression text for
         * functional ones.
         */
        void writeToDom(Document doc, Element indexElement) {
            Element indexColumnElement = doc.createElement("index-column");
            indexColumnElement.setAttribute("name", getName());
            indexColumnElement.setAttribute("order", order.getXmlString());

            addExtraAttributes(indexColumnElement);

            indexElement.appendChild(indexColumnElement);
        }

        /**
         * Empty hook for standard columns; FunctionalIndexColumn overrides it to mark its element.
         */
        protected void addExtraAttributes(Element indexColumnElement) {

        }

        public abstract String getName();

        public abstract IndexColumn cloneWithReplacedCols(Map<Column, Column> replacedCols);
    }

    public static class StandardIndexColumn extends IndexColumn {
        private final Column column;

        public StandardIndexColumn(Column column, ColumnOrder order) {
            super(order);
            this.column = column;
        }

        public Column getColumn() {
            return column;
        }

        @Override
        public String getName() {
            return column.getName();
        }

        @Override
        public IndexColumn cloneWithReplacedCols(Map<Column, Column> replacedCols) {
            // Returns this same instance when the column has no replacement; a replaced column
            // keeps its sort order.
            if (replacedCols.containsKey(column)) {
                return new StandardIndexColumn(replacedCols.get(column), order);
            }
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StandardIndexColumn that = (StandardIndexColumn) o;
            // Only the column name, ignoring case, and the order are compared, so two columns with
            // the same name but a different type or size count as equal.
            return column.getName().equalsIgnoreCase(that.column.getName()) &&
                   order == that.order;
        }

        @Override
        public int hashCode() {
            return Objects.hash(column.getName().toLowerCase(), order);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" +
                   "name=" + column +
                   ", order=" + order +
                   '}';
        }
    }

    public static class FunctionalIndexColumn extends IndexColumn {
        private final String expression;

        public FunctionalIndexColumn(String expression, ColumnOrder order) {
            super(order);
            this.expression = expression;
        }

        public String getExpression() {
            return expression;
        }

        public String getName() {
            return expression;
        }

        @Override
        public IndexColumn cloneWithReplacedCols(Map<Column, Column> replacedCols) {
            String newExpression = expression;
            // Replacements are applied one after another to the running expression, in the map's
            // iteration order.
            for (Map.Entry<Column, Column> replacement : replacedCols.entrySet()) {
                // The old name is matched case-insensitively, only where it is not part of a longer name
                // (letters, digits, "_", "#" and "$" continue a name): replacing "a#b" leaves "a#b#c" untouched.
                String oldColRegex = "(?i)(?<![\\w#$])" + Pattern.quote(replacement.getKey().getName()) + "(?![\\w#$])";
                // Example: with colA replaced by colB, "UPPER(COLA)" becomes "UPPER(colB)", while
                // "colA2" and "x#colA" stay unchanged.
                newExpression = newExpression.replaceAll(oldColRegex, replacement.getValue().getName());
            }

            return new FunctionalIndexColumn(newExpression, order);
        }

        @Override
        protected void addExtraAttributes(Element indexColumnElement) {
            indexColumnElement.setAttribute("expressionBasedIndex", Boolean.toString(true));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FunctionalIndexColumn that = (FunctionalIndexColumn) o;
            // The expression text is compared ignoring case, so UPPER(a) equals upper(A) when the
            // orders match.
            return expression.equalsIgnoreCase(that.expression) &&
                   order == that.order;
        }

        @Override
        public int hashCode() {
            return Objects.hash(expression.toLowerCase(), order);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" +
                   "name=" + expression +
                   ", order=" + order +
                   '}';
        }
    }

    /**
     * Mutable helper that collects columns in insertion order. build hands the list to the
     * constructor, whose filter copies it, so later withColumn calls do not change an index that
     * was already built.
     */
    public static class Builder {
        private final String name;
        private boolean unique = false;
        private boolean isPK = false;
        private boolean expressionBased = false;
        private final List<IndexColumn> columns = new LinkedList<>();

        public Builder(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Builder withUnique(boolean unique) {
            this.unique = unique;
            return this;
        }

        public Builder withPK(boolean isPK) {
            this.isPK = isPK;
            return this;
        }

        /**
         * No method unsets the flag, and withColumn can also turn it on.
         */
        public Builder withExpressionBased() {
            this.expressionBased = true;
            return this;
        }

        public Builder withColumn(IndexColumn col) {
            columns.add(col);
            // Adding any functional column marks the whole index as expression based, even without
            // withExpressionBased().
            if (col instanceof FunctionalIndexColumn) {
                expressionBased = true;
            }
            return this;
        }

        public IndexImpl build() {
            // All validation happens here, not in the with methods, so an invalid combination
            // fails only when build is called.
            return new IndexImpl(name, unique, isPK, expressionBased, columns);
        }
    }
}
