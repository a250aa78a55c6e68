/*
 * Loads active Data-Tag-RelevantRecord entries for properties and spreads them down the class
 * hierarchy, so each class lists the records it declares plus those it inherits from ancestors.
 * The results come back as string maps for incremental indexing. apply drives the flow: query
 * builds and runs a native SQL request, the inner mapper turns each row into an
 * FTSDataTagRelevantRecord, merge resolves inheritance using class definitions from the data
 * provider, and apply flattens the result. The suppliers are called anew on each use. The
 * multi-tenant predicate is tested both when building the query and when mapping rows, so the
 * TenantId column and the TenantId field go together.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

class FTSDataTagRelevantRecordsRequestor implements BiFunction<String, String, List<StringMap>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Supplier<PRDataProviderForModules> dataSupplier;
    private final Supplier<PRThread> threadSupplier;
    /**
     * Tested on every isMT call and never cached, so tenant handling follows whatever thread the
     * thread supplier returns at that moment.
     */
    private final Predicate<PRThread> mtPredicate;

    FTSDataTagRelevantRecordsRequestor(Supplier<PRDataProviderForModules> dataSupplier, Supplier<PRThread> threadSupplier) {
        this(dataSupplier, threadSupplier, IndexUtils::isMultiTenantEnvironment);
    }

    FTSDataTagRelevantRecordsRequestor(Supplier<PRDataProviderForModules> dataSupplier, Supplier<PRThread> threadSupplier, Predicate<PRThread> mtPredicate) {
        // All three collaborators are required; a null argument fails here with
        // NullPointerException rather than on first use.
        this.dataSupplier = Objects.requireNonNull(dataSupplier);
        this.threadSupplier = Objects.requireNonNull(threadSupplier);
        this.mtPredicate = Objects.requireNonNull(mtPredicate);
    }

    /**
     * This method returns collection of qualified records when aContextClass is given, otherwise it returns
     * all records based on specific filtering, optionally applying tenantId filtering.
     * This method returns collection of merged records where lesser records (moving back through class hierarchy)
     * are overwritten with records set in more specific classes.
     *
     * @param aContextClass optional parameter, if not set method will give you all results based on tenantId without class specific filtering
     * @param aTenantId     optional, filters records by tenantId
     * @return collection with necessary data for incremental index
     */
    @Override
    public List<StringMap> apply(String aContextClass, String aTenantId) {

        // With a context class, the query already limits rows to that class and its ancestors, so
        // merge sees only that slice of the hierarchy.
        List<FTSDataTagRelevantRecord> resultSet = query(aContextClass, aTenantId);

        // merge also produces entries for other classes, such as ancestors and descendants, so
        // with a context class only its entries are kept; with a blank class every merged entry is
        // returned. Example: record R1 on class A allows inheritance and R2 is on subclass B; a
        // query for B yields two maps keyed B, one for R1 and one for R2.
        return merge(resultSet)
                .entries().stream()
                .filter(entry -> StringUtils.isBlank(aContextClass) || aContextClass.equals(entry.getKey()))
                .map(entry -> {
                    StringMap map = new HashStringMap(3);
                    FTSDataTagRelevantRecord dtrr = entry.getValue();

                    map.putString("ContextClass", entry.getKey());
                    map.putString("RecordId", dtrr.getRecordName());
                    map.putString("AllowCaseInsensitivity", Boolean.toString(dtrr.isAllowCaseInsensitivity()));

                    String recordTenantId = dtrr.getTenantId();
                    // TenantId is added only in multi-tenant mode and only for a non-blank value,
                    // so records without a tenant come back with three keys.
                    if (isMT() && StringUtils.isNotBlank(recordTenantId)) {
                        map.putString("TenantId", recordTenantId);
                    }
                    return map;
                })
                .collect(Collectors.toList());
    }

    private Multimap<String, FTSDataTagRelevantRecord> merge(List<FTSDataTagRelevantRecord> resultSet) {
        // Groups the query rows by their declared class, keeping each class's own records in query
        // order.
        Multimap<String, FTSDataTagRelevantRecord> recordsByClassName = Multimaps.index(resultSet, FTSDataTagRelevantRecord::getClassName);
        // A HashMultimap holds at most one equal value per key, and records are equal by record
        // name alone, so each class ends up with at most one record per name.
        Multimap<String, FTSDataTagRelevantRecord> aggregatedResults = HashMultimap.create();

        //merge ancestors to descendants
        recordsByClassName.asMap().forEach((relevantClassName, relevantRecords) -> {
            // Ancestors are visited in reverse of the ancestor iterator's order. An ancestor
            // record whose name this class also declares is skipped, and every other one goes
            // through updateAggregatedResult. A later-visited ancestor's version of a name
            // therefore replaces an earlier one, and a non-inheritable version removes it.
            getAncestorsReverse(relevantClassName).forEach(ancestor -> {
                recordsByClassName.get(ancestor.getName()).stream()
                        .filter(record -> !relevantRecords.contains(record))
                        .forEach(updateAggregatedResult(relevantClassName, aggregatedResults));
            });
            // The class's own records go in last and are not removed here; their names were kept
            // out of the ancestor pass, so no ancestor version shadows them.
            relevantRecords.forEach(record -> aggregatedResults.put(relevantClassName, record));
        });

        //for descendants without relevant records merge ancestors to descendant
        getMissingDescendantClasses(aggregatedResults)
                .forEach(descendant -> {
                    getAncestorsReverse(descendant)
                            .forEach(ancestor -> {
                                // Reads the ancestor's merged entries, which already include what
                                // that ancestor inherited, and applies the same inherit-or-remove
                                // rule as the first pass.
                                aggregatedResults.get(ancestor.getName()).forEach(updateAggregatedResult(descendant, aggregatedResults));
                            });
                });
        return aggregatedResults;
    }

    private Set<String> getMissingDescendantClasses(Multimap<String, FTSDataTagRelevantRecord> aggregatedResults) {
        Set<String> existingClasses = aggregatedResults.keySet();
        // Example: if only A has entries and B and C are its descendants, the result is {B, C}; a
        // descendant that already has entries is dropped by removeAll.
        Set<String> missingDescendantClasses = existingClasses.stream()
                .flatMap(this::getDescendants)
                .collect(Collectors.toSet());
        missingDescendantClasses.removeAll(existingClasses);
        return missingDescendantClasses;
    }

    private Consumer<FTSDataTagRelevantRecord> updateAggregatedResult(String className, Multimap<String, FTSDataTagRelevantRecord> aggregatedResults) {
        return record -> {
            /**
             * Remove-then-put is needed because HashMultimap.put ignores a value equal to one
             * already stored, and equality is by record name only; without the remove, the earlier
             * record, with its own class, tenant and flags, would stay. A record that disallows
             * inheritance removes any same-named entry the class got from an earlier ancestor and
             * is not added itself.
             */
            if (record.isAllowInheritance()) {
                aggregatedResults.remove(className, record);
                aggregatedResults.put(className, record);
            } else {
                aggregatedResults.remove(className, record);
            }
        };
    }

    private List<ClassDefinition> getAncestorsReverse(final String relevantClassName) {
        // A class unknown to the data provider yields an empty list, so it inherits nothing.
        return Lists.reverse(getRelated(relevantClassName, aClass -> (Iterator<ClassDefinition>) aClass.getAncestorIter()).collect(Collectors.toList()));
    }

    private Stream<String> getDescendants(String className) {
        return getRelated(className, aClass -> (Iterator<ClassDefinition>) aClass.getDescendantIter()).map(ClassDefinition::getName);
    }

    private Stream<ClassDefinition> getRelated(String className, Function<ClassDefinition, Iterator<ClassDefinition>> relationTreeTransform) {
        ClassDefinition classDef = getClassDefinition(className);

        // Wraps the relation iterator in an ordered, sequential stream of unknown size; a null
        // class definition gives an empty stream instead.
        return classDef == null ? Stream.empty() : StreamSupport.stream(Spliterators.spliteratorUnknownSize(relationTreeTransform.apply(classDef), Spliterator.ORDERED), false);
    }

    private ClassDefinition getClassDefinition(String className) {
        // Fetches the data provider from the supplier on every lookup; callers treat a null result
        // as an unknown class.
        return dataSupplier.get().getClass(className);
    }

    private List<FTSDataTagRelevantRecord> query(String aContextClass, String aTenantId) {

        // Labels A and B name the record-type and active filters added in createQueryBuilder; each
        // label appended below is paired with a where call that uses the same label.
        StringBuilder filterLogic = new StringBuilder().append("A AND B");

        INativeSQLBuilder queryBuilder = createQueryBuilder();

        if (StringUtils.isNotBlank(aContextClass)) {

            // The IN list holds the context class followed by all its ancestors, so rows declared
            // on superclasses are fetched for merge to inherit; an unknown class is queried by its
            // own name alone.
            ImmutableList.Builder<String> classNames = ImmutableList.<String>builder().add(aContextClass);

            ClassDefinition classDef = getClassDefinition(aContextClass);
            if (classDef != null) {
                classNames.addAll(classDef.getAllAncestorClasses());
            }

            queryBuilder.where(NativeSQL.filter("C", "pxContextClass", OperatorType.IN, classNames.build().toArray(new String[0])));
            filterLogic.append(" AND C");
        }

        if (StringUtils.isNotBlank(aTenantId)) {
            queryBuilder.where(NativeSQL.filter("D", "pzTenantId", OperatorType.EQ, aTenantId, true));
            filterLogic.append(" AND D");
        }

        // Set after all where calls so that it names every filter added; with both optional
        // arguments given it reads A AND B AND C AND D.
        queryBuilder.filterLogic(filterLogic.toString());

        // Each row becomes an FTSDataTagRelevantRecord through the inner mapper, which needs the
        // enclosing instance for its multi-tenant check.
        return dataSupplier.get().executeNativeSQL(queryBuilder, threadSupplier.get()).stream()
                .map(new FTSDataTagRelevantRecordMapper())
                .collect(Collectors.toList());
    }

    private INativeSQLBuilder createQueryBuilder() {
        // The column aliases here are the keys the mapper reads from each row, so renaming one
        // side means renaming the other.
        INativeSQLBuilder queryBuilder = dataSupplier.get().getNativeSQLBuilder()
                .select(
                        NativeSQL.field("A", "pxRecordInsId", "RecordId"),
                        NativeSQL.field("A", "pxContextClass", "ContextClass"),
                        NativeSQL.field("A", "pxAllowInheritance", "AllowInheritance"),
                        NativeSQL.field("A", "pyAllowCaseInsensitiveIndexing", "AllowCaseInsensitivity")
                )
                .where(
                        NativeSQL.filter("A", "pxRecordType", OperatorType.EQ, "Rule-Obj-Property", true),
                        NativeSQL.filter("B", "pxIsActive", OperatorType.EQ, Boolean.toString(true), true)
                )
                .from("Data-Tag-RelevantRecord", "A")
                .setMaxRecords(0L);

        // Security can only be switched off on the concrete NativeSQLBuilder; other builder types
        // keep their default setting.
        if (queryBuilder instanceof NativeSQLBuilder) {
            ((NativeSQLBuilder) queryBuilder).setSecurityEnabled(false);
        }

        // The TenantId column is selected only in multi-tenant mode, matching the mapper, which
        // reads it under the same test.
        if (isMT()) {
            queryBuilder.select(NativeSQL.field("A", "pzTenantId", "TenantId"));
        }
        return queryBuilder;
    }

    private boolean isMT() {
        return mtPredicate.test(threadSupplier.get());
    }

    /**
     * Immutable row value; equality and hashing use only recordName, which lets merge match the
     * same record across classes.
     */
    static class FTSDataTagRelevantRecord {

        private final String className;
        private final String recordName;
        private final String tenantId;
        private final boolean allowInheritance;
        private final boolean allowCaseInsensitivity;

        FTSDataTagRelevantRecord(String className, String recordName, String tenantId, boolean allowInheritance, boolean allowCaseInsensitivity) {
            this.className = className;
            this.recordName = recordName;
            this.tenantId = tenantId;
            this.allowInheritance = allowInheritance;
            this.allowCaseInsensitivity = allowCaseInsensitivity;
        }

        String getClassName() {
            return className;
        }

        String getRecordName() {
            return recordName;
        }

        String getTenantId() {
            return tenantId;
        }

        boolean isAllowInheritance() {
            return allowInheritance;
        }

        public boolean isAllowCaseInsensitivity() {
            return allowCaseInsensitivity;
        }

        @Override
        public boolean equals(Object o) {
            // self check
            if (this == o)
                return true;
            // null check
            if (o == null)
                return false;
            // type check and cast
            if (getClass() != o.getClass())
                return false;
            FTSDataTagRelevantRecord that = (FTSDataTagRelevantRecord) o;
            return Objects.equals(this.recordName, that.recordName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(recordName);
        }
    }

    /**
     * An inner class rather than a static one, because it calls isMT on the enclosing requestor
     * for each row.
     */
    class FTSDataTagRelevantRecordMapper implements Function<StringMap, FTSDataTagRelevantRecord> {

        @Override
        public FTSDataTagRelevantRecord apply(StringMap result) {
            return new FTSDataTagRelevantRecord(
                    result.getString("ContextClass"),
                    result.getString("RecordId"),
                    isMT() ? result.getString("TenantId") : null,
                    readBooleanProperty(result, "AllowInheritance"),
                    readBooleanProperty(result, "AllowCaseInsensitivity")
            );
        }

        private boolean readBooleanProperty(StringMap result, String propertyMapping) {

            String propertyValue = result.getString(propertyMapping);

            // A blank value counts as true; otherwise Boolean.valueOf yields true only for "true"
            // in any letter case, so "TRUE" is true while "yes" or "1" are false.
            if (StringUtils.isBlank(propertyValue)) {
                return true;
            }

            return Boolean.valueOf(propertyValue);
        }

    }
}
