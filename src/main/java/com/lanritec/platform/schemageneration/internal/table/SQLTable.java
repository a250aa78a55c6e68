/*
 * Immutable model of a database table with its columns, an optional primary key and its indexes,
 * read from and written to an XML DOM. Every transforming method (rename, normalize, clone,
 * de-duplicate) returns a new SQLTable built through the private constructor. That constructor
 * drops pzTenantId columns, splits indexes with IndexBlacklist and builds case-insensitive lookup
 * maps. The nested Builder collects parts during DOM parsing, puts any index that converts to a
 * primary key into the key slot, and lets index parsing resolve columns already added.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SQLTable extends AbstractSQLObject<SQLTable> implements ColumnProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger slf4jLog = LoggerFactory.getLogger(SQLTable.class);

    /**
     * Unmodifiable, and pzTenantId columns are removed before storage, so getColumns and
     * writeObjectToDom never see them.
     */
    private final List<Column> columns;

    /**
     * Null when the table has no primary key; callers see it only as an Optional through getPk.
     */
    @Nullable
    private final PrimaryKey pk;

    private final List<IndexImpl> indexes;

    /**
     * Indexes set aside by IndexBlacklist; reported at construction and returned by
     * getIndexesToRemove, but never written to the DOM.
     */
    private final List<IndexImpl> indexesToRemove;

    private final Map<String, Column> lowerCaseColumnMap;

    private final Map<String, IndexImpl> indexMap;

    private SQLTable(String name, String databaseName, String overrideSchema, DBPlatform sourceDBType,
            List<Column> columns, @Nullable PrimaryKey pk, List<IndexImpl> indexes) {
        super(name, databaseName, overrideSchema, sourceDBType);
        this.columns = Collections.unmodifiableList(filterOutTenantID(columns));
        // Checked after tenant filtering, so a table whose only column is pzTenantId also fails
        // here.
        if (this.columns.isEmpty()) {
            throw new NoColumnsException("Tables must have at least one column");
        }
        this.pk = pk;
        // Both lists come from the same input, and printBlacklistedIndexes needs indexesToRemove
        // assigned before it runs.
        this.indexes = Collections.unmodifiableList(IndexBlacklist.removeBlacklistedIndexes(indexes));
        indexesToRemove = Collections.unmodifiableList(IndexBlacklist.removeNonBlacklistedIndexes(indexes));
        printBlacklistedIndexes();
        // Built from the constructor argument, not the filtered list, so getColumnByName still
        // finds pzTenantId; two names equal ignoring case make the merge function throw
        // DuplicateColumnException.
        lowerCaseColumnMap = Collections.unmodifiableMap(columns.stream()
                .collect(Collectors.toMap(col -> col.getName().toLowerCase(), Function.identity(), (value1, value2) -> {
                    throw new DuplicateColumnException("Found multiple columns named '" + value1 + "' in Table " + getName());
                })));
        // Also keyed from the full argument, so getIndexByName can find indexes left out of
        // getIndexes; names equal ignoring case throw SchemaGenerationRuntimeException.
        indexMap = Collections.unmodifiableMap(indexes.stream()
                .collect(Collectors.toMap(idx -> idx.getName().toLowerCase(), Function.identity(), (value1, value2) -> {
                    throw new SchemaGenerationRuntimeException(
                            "Found multiple indexes named " + value1);
                })));
    }

    private void printBlacklistedIndexes() {
        // The isInfoEnabled check skips building the joined name list when INFO is off.
        if (!indexesToRemove.isEmpty() && slf4jLog.isInfoEnabled()) {
            slf4jLog.info("The following indexes on " + name + " can cause performance issues and will be ignored: "
                    + indexesToRemove.stream().map(IndexImpl::getName).collect(Collectors.joining(", ")));
        }
    }

    private static List<Column> filterOutTenantID(List<Column> columns) {
        return columns.stream().filter((col) -> !"pzTenantId".equalsIgnoreCase(col.getName()))
                .collect(Collectors.toList());
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Optional<PrimaryKey> getPk() {
        return Optional.ofNullable(pk);
    }

    public List<IndexImpl> getIndexes() {
        return indexes;
    }

    public List<IndexImpl> getIndexesToRemove() {
        return indexesToRemove;
    }

    @Override
    public Optional<Column> getColumnByName(String name) {
        // Case-insensitive: "PZNAME" and "pzName" both look up key "pzname".
        return Optional.ofNullable(lowerCaseColumnMap.get(name.toLowerCase()));
    }

    public Optional<IndexImpl> getIndexByName(String name) {
        return Optional.ofNullable(indexMap.get(name.toLowerCase()));
    }

    @Override
    public boolean isView() {
        return false;
    }

    @Override
    public SQLTable cloneWithNewQualifiers(String name, String databaseName, @Nullable String overrideSchema) {
        // Fresh copies are passed because the constructor filters and re-splits its inputs; source
        // type and primary key carry over unchanged.
        return new SQLTable(name, databaseName, overrideSchema, getSourceDBType(), new ArrayList<>(columns), pk,
                new ArrayList<>(indexes));
    }

    public SQLTable renamePrimaryKey(String newPrimaryKeyName) {
        Optional<PrimaryKey> updatedPK = getPk().map((presentPK) -> presentPK.rename(newPrimaryKeyName));
        return new SQLTable(getName(), getDatabaseName(), getOverrideSchema().orElse(null), getSourceDBType(),
                new ArrayList<>(columns), updatedPK.orElse(pk), new ArrayList<>(indexes));
    }

    public SQLTable renameIndexes(Map<String, String> newIndexNames) {
        // Keys must match current index names exactly, and an index missing from the map keeps its
        // name. Only kept indexes are passed on, so the new table computes indexesToRemove from
        // these alone.
        List<IndexImpl> renamedIndexes = getIndexes().stream()
                .map((index) -> index.rename(newIndexNames.getOrDefault(index.getName(), index.getName())))
                .collect(Collectors.toList());
        return new SQLTable(getName(), getDatabaseName(), getOverrideSchema().orElse(null), getSourceDBType(),
                new ArrayList<>(columns), pk, new ArrayList<>(renamedIndexes));
    }

    // Removes duplicate indexes and normalizes pound signs without any existing objects to compare against
    public SQLTable cleanUpPotentialPortabilityIssues() {
        // Every lookup returns empty, so in normalizePoundSignIfNecessary only the first branch
        // can fire: a key, index or column name containing '#' is renamed with
        // NameUtils.replacePoundSignWithUnderscore, and underscores stay.
        return removeDuplicateIndexes().normalizePkName(__ -> Optional.empty())
                .normalizeIndexNames(__ -> Optional.empty()).normalizeColumnNames(__ -> Optional.empty());
    }

    public SQLTable normalizeNames(SQLTable baseTable) {
        // A '#' name is kept when the base table has it and otherwise becomes '_'; an '_' name
        // becomes '#' when the base has the '#' form. The key lookup uses exact String.equals on
        // the base key's name, while index and column lookups are case-insensitive through the
        // base's maps.
        return removeDuplicateIndexes()
                .normalizePkName((name) -> baseTable.getPk().filter((basePk) -> name.equals(basePk.getName())))
                .normalizeIndexNames(baseTable::getIndexByName).normalizeColumnNames(baseTable::getColumnByName);
    }

    private SQLTable normalizePkName(Function<String, Optional<PrimaryKey>> getExistingInstanceByName) {
        Optional<PrimaryKey> updatedPk = getPk()
                .map((presentPk) -> presentPk.normalizePoundSign(getExistingInstanceByName));
        return new SQLTable(getName(), getDatabaseName(), getOverrideSchema().orElse(null), getSourceDBType(),
                new ArrayList<>(columns), updatedPk.orElse(null), new ArrayList<>(indexes));
    }

    private SQLTable normalizeIndexNames(Function<String, Optional<IndexImpl>> getExistingInstanceByName) {
        List<IndexImpl> updatedIndexes = indexes.stream()
                .map((index) -> index.normalizePoundSign(getExistingInstanceByName)).collect(Collectors.toList());
        return new SQLTable(getName(), getDatabaseName(), getOverrideSchema().orElse(null), getSourceDBType(),
                new ArrayList<>(columns), pk, updatedIndexes);
    }

    /**
     * Keeps the first of each group of equivalent indexes in list order and drops any index
     * equivalent to the key's own index, which seeds the distinct list. Example: key index P and
     * indexes [A, B, A2, P2], with A2 matching A and P2 matching P, give [A, B].
     */
    protected SQLTable removeDuplicateIndexes() {
        List<IndexImpl> workingIndexList = new ArrayList<>(indexes);
        List<IndexImpl> distinctIndexes = new ArrayList<>();

        getPk().map(PrimaryKey::getIndex).ifPresent(distinctIndexes::add);

        Iterator<IndexImpl> it = workingIndexList.iterator();
        while (it.hasNext()) {
            IndexImpl index = it.next();
            if (distinctIndexes.stream().noneMatch((distinctIndex) -> distinctIndex.isEquivalentIndex(index))) {
                distinctIndexes.add(index);
            } else {
                it.remove();
            }
        }

        return new SQLTable(getName(), getDatabaseName(), getOverrideSchema().orElse(null), getSourceDBType(),
                new ArrayList<>(columns), pk, workingIndexList);
    }

    private SQLTable normalizeColumnNames(Function<String, Optional<Column>> getExistingInstanceByName) {
        Map<Column, Column> columnsToReplace = getColumnsToReplace(getExistingInstanceByName);
        if (columnsToReplace.isEmpty()) {
            return this;
        }
        // One old-to-new map drives the column list, every index and the key, so their column
        // references follow the renamed columns.
        List<Column> updatedColumns = normalizeColumnNames(columnsToReplace);
        List<IndexImpl> updatedIndexes = normalizeIndexesWithColumnChanges(columnsToReplace);
        PrimaryKey updatedPK = normalizePKWithColumnChanges(columnsToReplace);

        return new SQLTable(getName(), getDatabaseName(), getOverrideSchema().orElse(null), getSourceDBType(),
                updatedColumns, updatedPK, updatedIndexes);
    }

    protected Map<Column, Column> getColumnsToReplace(Function<String, Optional<Column>> getExistingInstanceByName) {
        Map<Column, Column> replacedCols = new HashMap<>();
        // Only columns that need a rename get an entry, mapped to their renamed copy.
        columns.forEach((modelColumn) -> modelColumn.normalizePoundSignIfNecessary(getExistingInstanceByName)
                .ifPresent((renamedCol) -> replacedCols.put(modelColumn, renamedCol)));
        return replacedCols;
    }

    private List<Column> normalizeColumnNames(Map<Column, Column> columnsToReplace) {
        List<Column> newCols = new ArrayList<>(columns);
        columnsToReplace.keySet()
                .forEach((column) -> newCols.set(newCols.indexOf(column), columnsToReplace.get(column)));
        return newCols;
    }

    private List<IndexImpl> normalizeIndexesWithColumnChanges(Map<Column, Column> columnsToReplace) {
        return indexes.stream().map((index) -> index.cloneWithReplacedCols(columnsToReplace))
                .collect(Collectors.toList());
    }

    private PrimaryKey normalizePKWithColumnChanges(Map<Column, Column> columnsToReplace) {
        return getPk().map((primaryKey) -> primaryKey.cloneWithReplacedCols(columnsToReplace)).orElse(null);
    }

    /**
     * Columns come from the column elements under table, in document order; a column parse result
     * carrying a key adds it, and a second key from any source throws IllegalArgumentException.
     */
    public static SQLTable fromDom(Element table, Element root, String databaseName, String overrideSchema,
            DBPlatform sourceDBType) {
        String tableName = DOMHelper.getStringAttribute(table, "name").orElse(null);
        Builder builder = new Builder();
        builder.withName(tableName).withDatabaseName(databaseName).withOverrideSchemaName(overrideSchema)
                .withSourceDBType(sourceDBType);
        DOMHelper.nodeListToElementStream(table.getElementsByTagName("column")).forEachOrdered((col) -> {
            Column.ColumnParseResult parseResult = Column.fromDom(col, sourceDBType);
            builder.withColumn(parseResult.getColumn());
            parseResult.getPk().ifPresent(builder::withPrimaryKey);
        });
        // Reads every index element under root, not only under table, after all columns so
        // IndexImpl.fromDom can resolve column names through the builder as ColumnProvider.
        DOMHelper.nodeListToElementStream(root.getElementsByTagName("index"))
                .forEachOrdered((idxElement) -> builder.withIndex(IndexImpl.fromDom(idxElement, builder)));

        return builder.build();
    }

    @Override
    protected void writeObjectToDom(Document doc, Element dbElement) {
        // The table element with its columns is appended before the key and indexes are written;
        // the key gets both elements, while each kept index goes straight under dbElement.
        Element tableElement = doc.createElement("table");
        tableElement.setAttribute("name", getName());
        columns.forEach((col) -> col.writeToDom(doc, tableElement));
        dbElement.appendChild(tableElement);

        getPk().ifPresent((primaryKey) -> primaryKey.writeToDom(doc, dbElement, tableElement));

        indexes.forEach((idx) -> idx.writeToDom(doc, dbElement));
    }

    public boolean hasEquivalentIndex(IndexImpl modelIndex) {
        return indexes.stream().anyMatch(modelIndex::isEquivalentIndex);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "name='" + getName() + '\'' +
                ", dbName='" + getDatabaseName() + '\'' +
                ", overrideSchema='" + getOverrideSchema() + '\'' +
                ", sourceDBType='" + getSourceDBType() + '\'' +
                ", columns=" + columns +
                ", pk=" + pk +
                ", indexes=" + indexes +
                '}';
    }

    /**
     * Collects parts in insertion order and passes them to the SQLTable constructor, which does
     * all checks except the single-key rule enforced here.
     */
    public static class Builder implements ColumnProvider {

        private final List<Column> columns = new LinkedList<>();

        private final List<IndexImpl> indexes = new LinkedList<>();

        private PrimaryKey pk;

        protected String databaseName;

        protected String overrideSchemaName;

        protected DBPlatform sourceDBType;

        protected String name;

        @Override
        public Optional<Column> getColumnByName(String name) {
            // Linear, case-insensitive search returning the first match; duplicates are caught
            // only later by the SQLTable constructor.
            for (Column col : columns) {
                if (col.getName().equalsIgnoreCase(name)) {
                    return Optional.of(col);
                }
            }
            return Optional.empty();
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder withOverrideSchemaName(String overrideSchemaName) {
            this.overrideSchemaName = overrideSchemaName;
            return this;
        }

        public Builder withSourceDBType(DBPlatform sourceDBType) {
            this.sourceDBType = sourceDBType;
            return this;
        }

        public Builder withColumn(Column col) {
            columns.add(col);
            return this;
        }

        public Builder withColumns(List<Column> col) {
            if (col != null) {
                columns.addAll(col);
            }
            return this;
        }

        public Builder withPrimaryKey(PrimaryKey pk) {
            // Rejects a second key whether it comes from a direct call, a column parse result or
            // an index that converts to a key.
            if (this.pk != null) {
                throw new IllegalArgumentException("More than one primary key specified");
            }

            this.pk = pk;
            return this;
        }

        public Builder withIndexes(List<IndexImpl> idx) {
            if (idx != null) {
                // Goes through withIndex one at a time so each index can become the primary key.
                idx.forEach(this::withIndex);
            }
            return this;
        }

        public Builder withIndex(IndexImpl idx) {
            // An index that converts this way fills only the key slot and is not added to indexes.
            Optional<PrimaryKey> potentialPk = idx.toPrimaryKey();
            if (potentialPk.isPresent()) {
                return withPrimaryKey(potentialPk.get());
            }

            indexes.add(idx);
            return this;
        }

        public SQLTable build() {
            return new SQLTable(name, databaseName, overrideSchemaName, sourceDBType, columns, pk, indexes);
        }
    }
}
