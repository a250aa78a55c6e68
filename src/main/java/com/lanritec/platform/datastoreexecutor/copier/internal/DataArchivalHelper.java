/*
 * Builds the metadata and the native SQL for copying a batch of cases, their history rows and
 * related records out of the database. Either metadata entry point walks result rows of class and
 * instance key. It fills a DataArchivalBatch with class-to-keys and table-to-classes maps for the
 * cases and for their history classes, plus the keys handled in the current transaction.
 * getBuilderForCopyToCommandQuery then turns that batch into one builder: a query per main table
 * aliased MCn, extra PRCn queries for reply messages and HCn queries for history tables, tied
 * together by a UNION set-operation string. The batch must be filled before the builder is
 * requested.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DataArchivalHelper
{
    private static final LogHelper oLog = new LogHelper("datastoreexecutor.Archiver.DataArchivalHelper");
    /**
     * Registers this source's identifier with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id:DataArchivalHelper.java$");
  
  
    /**
     * Single shared instance; the helper keeps no per-call fields, so each call works only on the
     * batch, builders and provider passed in.
     */
    private static final DataArchivalHelper INSTANCE = new DataArchivalHelper();

    public static DataArchivalHelper get()
    {
        return INSTANCE;
    }

    /**
     * getDataArchivalMetaData
     *
     * @param results
     * @param dataProvider
     * @return DataArchivalBatch
     * @throws DatabaseException
     */
    public DataArchivalBatch getDataArchivalMetaData(final List<StringMap> results, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        // The batch gets an empty class name, which later reaches the FLAudit join as the case
        // class. Its label is today's ISO date with the hyphens removed, giving eight digits in
        // year, month, day order.
        LocalDate today = LocalDate.now();
        DataArchivalBatch archivalMetaData = new DataArchivalBatch("", today.toString().replace("-", ""));
        processMetaData(archivalMetaData, results, dataProvider);
        return archivalMetaData;
    }

    /**
     * getBuilderForCopyToCommandQuery
     *
     * @param metadata
     * @param dataProvider
     * @return INativeSQLBuilder
     */
    public INativeSQLBuilder getBuilderForCopyToCommandQuery(DataArchivalBatch metadata, final PRDataProviderForModules dataProvider)
    {
        // The provider's builder becomes the outer query: the first main table is written into it
        // directly, and every other table, reply and history query is attached to it as a named
        // set query.
        INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder();
        String setOperationLogic = processParentClasses(metadata, dataProvider, queryBuilder);
        String setOperationLogicHistory = processHistoryClasses(metadata, dataProvider, queryBuilder);
        // Parent logic comes first because the history string starts with its own " UNION "
        // separator. With main tables T1 and T2, one history table and no message class, the
        // result is "MC1 UNION MC2 UNION HC1".
        queryBuilder.setOperationLogic(setOperationLogic + setOperationLogicHistory);
        return queryBuilder;
    }

    /**
     * Collects the main class and history class details for each case in the results
     * @param archivalMetaData
     * @param results
     * @param dataProvider
     * @throws DatabaseException
     */
    private void processMetaData(DataArchivalBatch archivalMetaData, final List<StringMap> results, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        // Each row must carry pyObjClass and pyInsKey. The main class is recorded before the
        // history so that processHistoryClass finds the case class's key list already in the map.
        for (StringMap map : results)
        {
          String caseClass = map.getString("pyObjClass");
          String caseInskey = map.getString("pyInsKey");
          oLog.debug(String.format("Currently processing class %s and key %s",caseClass,caseInskey));
          
          processMainClass(archivalMetaData,caseClass, caseInskey, dataProvider);
          processHistory(archivalMetaData, caseClass, caseInskey, dataProvider);
          addKeyInCurrentListOfKeys(archivalMetaData, caseInskey);
        }
    }

    /**
     * Records the key under its class and, when the class is defined, the class under its table,
     * so several classes stored in one table end up in one table entry.
     */
    private void processMainClass(DataArchivalBatch archivalMetaData,String caseClass, String caseInskey, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        updateMap(archivalMetaData.getClassesToKeysMap(), caseClass, caseInskey);
        populateTableMap(archivalMetaData.getTableToClassesMap(), caseClass, dataProvider);
    }

    private void processHistory(DataArchivalBatch archivalMetaData,final String caseClass, final String caseInskey, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        // An undefined class gets no history entries at all, though processMainClass has still
        // recorded its key.
        ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(caseClass);
        if (classDef != null)
        {
            ClassDefinition classGroupDef = classDef.getClassGroup();
            if (isClassGroupOrStandAloneClass(classGroupDef, caseClass))
            {
                oLog.debug(String.format("Class %s does not belong to classgroup or is a classgroup",caseClass));
                processHistoryClass(archivalMetaData,caseClass, caseInskey, dataProvider);
            }
            else
            {
                processHistoryClassForMember(archivalMetaData,caseClass, classGroupDef, caseInskey, dataProvider);
            }
        }
    }

    /**
     * A class that has no group, or whose group is itself, gets its own History- class; a member
     * of group G uses History-G instead.
     */
    private boolean isClassGroupOrStandAloneClass(ClassDefinition classGroupDef, final String caseClass)
    {
        return classGroupDef == null || classGroupDef.getName().equals(caseClass);
    }

    /**
     * The table entry for History-<class> is added only when that class is defined, yet the keys
     * entry is always made, so a history class without a definition produces no HC query.
     */
    private void processHistoryClass(DataArchivalBatch archivalMetaData,final String caseClass, final String caseInskey, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        String historyClassName = "History-" + caseClass;
        populateTableMap(archivalMetaData.getHistoryTableToClassesMap(), historyClassName, dataProvider);
        // Seeds the history class with the same list object held for the case class, so both maps
        // share one list, unless the history class already has a list. The updateMap call below
        // then appends to that list, and the key is already present when it was added before.
        archivalMetaData.getHistoryClassesToKeysMap().putIfAbsent(historyClassName, archivalMetaData.getClassesToKeysMap().get(caseClass));
        updateMap(archivalMetaData.getHistoryClassesToKeysMap(), historyClassName, caseInskey);
    }

    private void processHistoryClassForMember(DataArchivalBatch archivalMetaData, final String caseClass, final ClassDefinition classGroupDef, final String caseInskey, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        oLog.debug(String.format("Class %s belongs to classgroup %s",caseClass,classGroupDef.getName()));
        // Members share their group's history class; when History-<group> is not defined, the case
        // contributes no history rows.
        ClassDefinition classGroupHistory = dataProvider.getClassMap().getDefOrNull("History-" + classGroupDef.getName());
        if (classGroupHistory != null)
        {
            updateMap(archivalMetaData.getHistoryTableToClassesMap(), classGroupHistory.getTable().getFullyQualifiedTableName(), classGroupHistory.getName());
            updateMap(archivalMetaData.getHistoryClassesToKeysMap(), classGroupHistory.getName(), caseInskey);
        }
    }

    private void populateTableMap(Map<String, List<String>> targetMap, final String caseClass, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(caseClass);
        if (classDef != null)
        {
            updateMap(targetMap, classDef.getTable().getFullyQualifiedTableName(), caseClass);
        }            
    }

    /**
     * Treats the map as a list-valued multimap without duplicates: a new key gets a one-element
     * list, and an existing list gains the value only if absent, checked by a linear contains.
     * Adding key K for class C twice leaves C -> [K].
     */
    private void updateMap(Map<String, List<String>> targetMap, final String key, final String value)
    {
        if (!targetMap.containsKey(key))
        {
            List<String> insKeys = new ArrayList<>();
            insKeys.add(value);
            targetMap.put(key, insKeys);
        }
        else if(!targetMap.get(key).contains(value))
        {
            targetMap.get(key).add(value);
        }
    }

    private void addKeyInCurrentListOfKeys(final DataArchivalBatch archivalMetaData, final String caseInskey)
    {
        // Recorded for every row, including rows whose class is undefined and so have no table
        // entry.
        archivalMetaData.getCasesInCurrentTransaction().add(caseInskey);
    }


    /**
     * Builds one query per main table, numbered from 1 in the map's iteration order, and returns
     * the set-operation text that unions them.
     */
    private String processParentClasses(DataArchivalBatch metadata, final PRDataProviderForModules dataProvider, final INativeSQLBuilder queryBuilder)
    {
        boolean isFirstTable = true;
        int suffix = 1;
        StringBuilder setOperationLogic = StringBuilderFactory.acquire();
        try
        {
            for (String tableName : metadata.getTableToClassesMap().keySet())
            {
                if (isFirstTable)
                {
                    // The first class in a table's list stands for the whole table, since every
                    // class in that list was filed under the same table.
                    boolean hasBlob = hasBlob(metadata.getTableToClassesMap().get(tableName).get(0), dataProvider);
                    // The first table is written straight into the outer builder rather than added
                    // as a set query, so its alias heads the set-operation string.
                    generateQuery(queryBuilder, "MC" + suffix, metadata.getTableToClassesMap().get(tableName), getAllInsKeys(metadata.getTableToClassesMap().get(tableName), metadata.getClassesToKeysMap()), "pzInsKey", metadata.getClassName(), hasBlob, false, dataProvider);
                    setOperationLogic.append("MC").append(suffix);
                    // A message table in second place yields "MC1 UNION MC2 UNION PRC2": the reply
                    // query shares the table's number.
                    checkAndProcessPulseReplies(metadata, dataProvider, queryBuilder, suffix, setOperationLogic, tableName);
                    isFirstTable = false;
                }
                else
                {
                    queryBuilder.addSetQuery(getSetQuery(metadata.getTableToClassesMap().get(tableName), "MC" + suffix, getAllInsKeys(metadata.getTableToClassesMap().get(tableName), metadata.getClassesToKeysMap()), "pzInsKey", metadata.getClassName(), false, dataProvider), "MC" + suffix);
                    setOperationLogic.append(" ").append("UNION").append(" ").append("MC").append(suffix);
                    checkAndProcessPulseReplies(metadata, dataProvider, queryBuilder, suffix, setOperationLogic, tableName);
                }
                suffix++;
            }
            // The reference is cleared after the exchange, so the finally block releases the
            // builder only when an exception stopped the work before the exchange.
            String setOperation = StringBuilderFactory.exchangeForString(setOperationLogic);
            setOperationLogic = null;
            return setOperation;
        }
        finally
        {
            if (setOperationLogic != null)
            {
                StringBuilderFactory.release(setOperationLogic);
            }
        }
    }

    private void checkAndProcessPulseReplies(DataArchivalBatch metadata, final PRDataProviderForModules dataProvider, final INativeSQLBuilder queryBuilder, int suffix, StringBuilder setOperationLogic, String tableName)
    {
        // Only tables whose class list includes PegaSocial-Message get the extra reply query. It
        // is built with isPulseReplies set, so its filters and parent key differ from the MC query
        // over the same table.
        if (addPulseReplies(metadata.getTableToClassesMap().get(tableName)))
        {
            queryBuilder.addSetQuery(getSetQuery(metadata.getTableToClassesMap().get(tableName), "PRC" + suffix, getAllInsKeys(metadata.getTableToClassesMap().get(tableName), metadata.getClassesToKeysMap()), "pzInsKey", metadata.getClassName(), true, dataProvider), "PRC" + suffix);
            setOperationLogic.append(" ").append("UNION").append(" ").append("PRC").append(suffix);
        }
    }

    private boolean addPulseReplies(final List<String> classes)
    {
        return classes.contains("PegaSocial-Message");
    }


    /**
     * Every history table is filtered on pxHistoryForReference, the case key a history row points
     * to, rather than on its own pzInsKey. Each alias is preceded by " UNION ", so with no history
     * tables the result is empty and the parent logic stands alone.
     */
    private String processHistoryClasses(final DataArchivalBatch metadata, final PRDataProviderForModules dataProvider, final INativeSQLBuilder queryBuilder)
    {
        int suffix = 1;
        StringBuilder historySetOperation = StringBuilderFactory.acquire();
        try
        {
            for (String tableName : metadata.getHistoryTableToClassesMap().keySet())
            {

                queryBuilder.addSetQuery(getSetQuery(metadata.getHistoryTableToClassesMap().get(tableName), "HC" + suffix, getAllInsKeys(metadata.getHistoryTableToClassesMap().get(tableName), metadata.getHistoryClassesToKeysMap()), "pxHistoryForReference", metadata.getClassName(), false, dataProvider), "HC" + suffix);
                historySetOperation.append(" ").append("UNION").append(" ").append("HC").append(suffix);
                suffix++;
            }
            String setOperation = StringBuilderFactory.exchangeForString(historySetOperation);
            historySetOperation = null;
            return setOperation;
        }
        finally
        {
            if (historySetOperation != null)
            {
                StringBuilderFactory.release(historySetOperation);
            }
        }
    }

    /**
     * Each set query gets a fresh builder from the provider and is filled by the same
     * generateQuery path as the outer query.
     */
    private INativeSQLBuilder getSetQuery(final List<String> classList, final String prefix, final List<String> insKeys, final String keyFilterProperty, final String caseClass, final boolean isPulseReplies, final PRDataProviderForModules dataProvider)
    {
        boolean hasBlob = hasBlob(classList.get(0), dataProvider);
        INativeSQLBuilder setQueryBuilder = dataProvider.getNativeSQLBuilder();
        generateQuery(setQueryBuilder, prefix, classList, insKeys, keyFilterProperty, caseClass, hasBlob, isPulseReplies, dataProvider);
        return setQueryBuilder;
    }


    /**
     * Assembles one subquery: the select clause, FROM on the first class under the given alias,
     * the attachment and audit joins when that class calls for them, then the WHERE clause. Only a
     * PegaSocial-Message query splits its rows into posts and replies and, for replies, joins the
     * parent post.
     */
    private void generateQuery(INativeSQLBuilder queryBuilder, final String prefix, final List<String> classList, final List<String> insKeys, final String keyFilterProperty, final String caseClass, boolean hasBlob, boolean isPulseReplies, final PRDataProviderForModules dataProvider)
    {
        // Without a blob column, the row content is selected as one concatenated column instead
        if (hasBlob)
        {
            generateSelectClause(queryBuilder, classList.get(0), prefix, isPulseReplies);
        }
        else
        {
            generateSelectClauseForBlobless(queryBuilder, classList.get(0), prefix, isPulseReplies, dataProvider);
        }
        // The alias given to FROM is the same prefix every field and filter below is qualified
        // with, for example MC1.pzInsKey.
        queryBuilder.from(classList.get(0), prefix);
        addJoinToBuilder(queryBuilder, classList.get(0), prefix);
        addJoinToBuilderForAudit(queryBuilder, classList.get(0), caseClass, prefix, dataProvider);
        if (classList.get(0).equals("PegaSocial-Message"))
        {
            generateFiltersForSocialMessage(queryBuilder, classList, insKeys, keyFilterProperty, prefix, isPulseReplies);
            if (isPulseReplies)
            {
                addJoinToBuilderForReplies(queryBuilder, classList.get(0), prefix);
            }
        }
        else
        {
            generateFilters(queryBuilder, classList, insKeys, keyFilterProperty, prefix);
        }
    }

    /**
     * Concatenates the key lists of each class in the table's list, keeping repeats. Each class
     * must have an entry in the source map; the metadata passes ensure this by recording keys
     * whenever they record a class.
     */
    private List<String> getAllInsKeys(final List<String> classes, final Map<String, List<String>> sourceMap)
    {
        List<String> allKeys = new ArrayList<>();
        for (String className : classes)
        {
            allKeys.addAll(sourceMap.get(className));
        }
        return allKeys;
    }

    private void generateFilters(INativeSQLBuilder queryBuilder, final List<String> classNames, final List<String> insKeys, final String keyFilterProperty, final String prefix)
    {
        // Filter A limits rows to the batch's classes and B to the collected keys, for example
        // MC1.pxObjClass IN (classes) AND MC1.pzInsKey IN (keys).
        queryBuilder.where(NativeSQL.filter("A", prefix + getDotPrefixedTo("pxObjClass"), OperatorType.IN, classNames.toArray(new String[classNames.size()])),
                NativeSQL.filter("B", prefix + getDotPrefixedTo(keyFilterProperty), OperatorType.IN, insKeys.toArray(new String[insKeys.size()]))).filterLogic("A AND B");
    }

    private void generateFiltersForSocialMessage(INativeSQLBuilder queryBuilder, final List<String> classNames, final List<String> insKeys, final String keyFilterProperty, final String prefix, final boolean isPulseReplies)
    {
        // Replies, with pyReplyTo set, go only to the PRC query, and posts, with pyReplyTo null,
        // go only to the MC query, so each message row is copied once.
        if (isPulseReplies)
        {
            queryBuilder.where(NativeSQL.filter("A", prefix + getDotPrefixedTo("pxObjClass"), OperatorType.IN, classNames.toArray(new String[classNames.size()])),
                    NativeSQL.filter("B", prefix + getDotPrefixedTo(keyFilterProperty), OperatorType.IN, insKeys.toArray(new String[insKeys.size()])),
                    NativeSQL.filter("C", prefix + getDotPrefixedTo("pyReplyTo"), OperatorType.ISNOTNULL, "", false)).filterLogic("A AND B AND C");
        }
        else
        {
            queryBuilder.where(NativeSQL.filter("A", prefix + getDotPrefixedTo("pxObjClass"), OperatorType.IN, classNames.toArray(new String[classNames.size()])),
                    NativeSQL.filter("B", prefix + getDotPrefixedTo(keyFilterProperty), OperatorType.IN, insKeys.toArray(new String[insKeys.size()])),
                    NativeSQL.filter("C", prefix + getDotPrefixedTo("pyReplyTo"), OperatorType.ISNULL, "", false)).filterLogic("A AND B AND C");
        }
    }

    private String getDotPrefixedTo(String propertyName)
    {
        return "." + propertyName;
    }

    private void generateSelectClause(final INativeSQLBuilder queryBuilder, final String className, final String prefix, boolean isPulseReplies)
    {
        // Stream tables fill pzPVStream and leave ConcatenatedColumn as a typed null. This mirrors
        // the blobless select, so both give five columns in the same order for the UNION.
        queryBuilder.select(NativeSQL.field(prefix, "pzInsKey", "pzInsKey"), NativeSQL.field(prefix, "pxObjClass", "pxObjClass"), getParentInsKeyField(prefix, className, isPulseReplies),
                NativeSQL.field(prefix, "pzPVStream", "pzPVStream"), NativeSQL.nullField(ColumnType.VARCHAR, "ConcatenatedColumn"));
    }

    private void generateSelectClauseForBlobless(final INativeSQLBuilder queryBuilder, final String className, final String prefix, boolean isPulseReplies, final PRDataProviderForModules dataProvider)
    {
        // The column list comes from the table information for the class; when it is empty, no
        // select clause is added to this builder.
        List<String> columnNames = getColumnsList(className, dataProvider);
        if (!columnNames.isEmpty())
        {
            queryBuilder.select(NativeSQL.field(prefix, "pzInsKey", "pzInsKey"), NativeSQL.field(prefix, "pxObjClass", "pxObjClass"), getParentInsKeyField(prefix, className, isPulseReplies),
                    NativeSQL.nullField(ColumnType.BYTEA, "pzPVStream"), NativeSQL.field(this.getConcatFunctionForAllColumns(columnNames, prefix)));
        }
        else
        {
            oLog.debug("Unable to fetch columns list Or No columns exist in the table maped to" + className + "so skipping the concatenation query");
        }
    }

    /**
     * Chooses which column reports the owning case as parentInsKey; the checks run in order, so a
     * History- class is matched before any later test. Replies read pyIndirectObjectID from the
     * joined parent post, attachments read pxLinkedRefFrom from the joined link row, and audit
     * rows read pxHistoryForReference from the joined history row. Any other class is its own
     * parent.
     */
    private ProjectionField getParentInsKeyField(final String prefix, final String className, boolean isPulseReplies)
    {
        if (className.startsWith("History-"))
        {
            return NativeSQL.field(prefix, "pxHistoryForReference", "parentInsKey");
        }
        else if (className.equals("Link-Attachment"))
        {
            return NativeSQL.field(prefix, "pxLinkedRefFrom", "parentInsKey");
        }
        else if (className.equals("PegaSocial-Message") && !isPulseReplies)
        {
            return NativeSQL.field(prefix, "pyIndirectObjectID", "parentInsKey");
        }
        else if (className.equals("PegaSocial-Message"))
        {
            // This alias must match the one addJoinToBuilderForReplies gives the parent post.
            return NativeSQL.field("pulsewithreplies", "pyIndirectObjectID", "parentInsKey");
        }
        else if (className.startsWith("Data-WorkAttach"))
        {
            // This alias must match the one addJoinToBuilder gives the link row.
            return NativeSQL.field("linkattach", "pxLinkedRefFrom", "parentInsKey");
        }
        else if (className.startsWith("FLAudit-"))
        {
            // This alias must match the one addJoinToBuilderForAudit gives the history row.
            return NativeSQL.field("history", "pxHistoryForReference", "parentInsKey");
        }
        else
        {
            return NativeSQL.field(prefix, "pzInsKey", "parentInsKey");
        }
    }

    private void addJoinToBuilderForReplies(final INativeSQLBuilder queryBuilder, final String className, final String prefix)
    {
        if (!className.startsWith("PegaSocial-Message"))
        {
            return;
        }

        // Inner join where the parent post's pzInsKey equals the reply's pyReplyTo, so a reply
        // whose parent is not found is left out.
        queryBuilder.join("pulsewithreplies", "PegaSocial-Message", JoinType.INNER, "A",
                NativeSQL.filter("A", "pulsewithreplies" + getDotPrefixedTo("pzInsKey"), OperatorType.EQ, prefix + getDotPrefixedTo("pyReplyTo"), false));
    }

    private void addJoinToBuilder(final INativeSQLBuilder queryBuilder, final String className, final String prefix)
    {
        if (!className.startsWith("Data-WorkAttach"))
        {
            return;
        }

        // Inner join to the Link-Attachment row whose pxLinkedRefTo is the attachment's pzInsKey;
        // attachments with no link row are left out.
        queryBuilder.join("linkattach", "Link-Attachment", JoinType.INNER, "A",
                NativeSQL.filter("A", "linkattach" + getDotPrefixedTo("pxLinkedRefTo"), OperatorType.EQ, prefix + getDotPrefixedTo("pzInsKey"), false));
    }

    private void addJoinToBuilderForAudit(final INativeSQLBuilder queryBuilder, final String className, final String caseClass, final String prefix, final PRDataProviderForModules dataProvider)
    {
        if (!className.startsWith("FLAudit-"))
        {
            return;
        }
        // The joined history class is resolved from the batch's case class, not from the audit
        // class.
        String historyClassName = getHistoryClassName(caseClass, dataProvider);
        queryBuilder.join("history", historyClassName, JoinType.INNER, "A",
                NativeSQL.filter("A", "history" + getDotPrefixedTo("pzInsKey"), OperatorType.EQ, prefix + getDotPrefixedTo("pxHistoryReference"), false));
    }

    /**
     * Resolves History-<class> the same way processHistory does. Returns null when the class is
     * undefined or its group has no defined history class.
     */
    private String getHistoryClassName(final String className, final PRDataProviderForModules dataProvider)
    {
        String historyClassName = null;
        ClassDefinition classDef = dataProvider.getClassMap().getDefOrNull(className);
        if (classDef != null)
        {
            ClassDefinition classGroupDef = classDef.getClassGroup();
            if (classGroupDef == null || classGroupDef.getName().equals(className))
            {
                historyClassName = "History-" + className;
            }
            else
            {
                ClassDefinition classGroupHistory = dataProvider.getClassMap().getDefOrNull("History-" + classGroupDef.getName());
                if (classGroupHistory != null)
                {
                    historyClassName = classGroupHistory.getName();
                }
            }
        }
        return historyClassName;
    }

    List<String> getColumnsList(final String className, PRDataProviderForModules dataProvider)
    {
        List<String> columnNames = new ArrayList<>();
        // Returns an empty list when the provider has no table information for the class. The list
        // is fresh on each call, which matters because getParametersForConcatFunction removes
        // entries from it.
        TableInformation tableInfo = dataProvider.getTableInformation(className);
        if (tableInfo != null)
        {
            Collection<Column> columnsCollection = tableInfo.getColumnList();

            for (Column column : columnsCollection)
            {
                columnNames.add((column.getName()));
            }
        }
        return columnNames;
    }

    /**
     * An unknown table counts as having no stream, so the caller falls back to the concatenation
     * select, which then finds no columns either.
     */
    boolean hasBlob(final String className, PRDataProviderForModules dataProvider)
    {
        boolean hasBlob = false;
        TableInformation tableInfo = dataProvider.getTableInformation(className);
        if (tableInfo != null)
        {
            hasBlob = tableInfo.hasStream();
        }
        else
        {
            oLog.error("Error determing if the table mapped to class : " + className + " has blob");
        }
        return hasBlob;
    }

    private Function getConcatFunctionForAllColumns(List<String> columnNames, final String prefix)
    {
        return NativeSQL.function("Concatenate", getParametersForConcatFunction(columnNames, prefix));
    }

    /**
     * Builds the three parameters of one Concatenate call by recursion, removing the head column
     * from the caller's list at each level; the list must not be empty. A single column c yields
     * (c, prefix.c, "="). For a, b, c the result is Concatenate(Concatenate(a, p.a, "="),
     * Concatenate(Concatenate(b, p.b, "="), Concatenate(c, p.c, "="), marker), marker), where
     * marker is the literal set below.
     */
    private FunctionParameter[] getParametersForConcatFunction(List<String> columnNames, final String prefix)
    {
        FunctionParameter[] params = new FunctionParameter[3];
        int size = columnNames.size();

        if (size == 1)
        {
            params[0] = NativeSQL.parameter(columnNames.get(0));
            params[1] = NativeSQL.parameter(prefix + "." + columnNames.get(0));
            params[2] = NativeSQL.parameter("=");
            return params;
        }

        params[0] = NativeSQL.parameter(NativeSQL.function("Concatenate", NativeSQL.parameter(columnNames.get(0)), NativeSQL.parameter(prefix + "." + columnNames.get(0)), NativeSQL.parameter("=")));
        // Removing the head shrinks the list for the recursive call, so the recursion depth equals
        // the column count, and the caller's list ends holding only its last column.
        columnNames.remove(0);

        params[1] = NativeSQL.parameter(NativeSQL.function("Concatenate", getParametersForConcatFunction(columnNames, prefix)));
        params[2] = NativeSQL.parameter("&&&&@@@@");
        return params;
    }

  /**
   * getDataArchivalMetaDataFrmResolvedInsKeys
   * @param results
   * @param dataProvider
   * @return DataArchivalBatch
   * @throws DatabaseException
   */
    public DataArchivalBatch getDataArchivalMetaDataFrmResolvedInsKeys(final String className,final List<StringMap> results, final String resolvedDate, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        // Unlike getDataArchivalMetaData, the class name and date label come from the caller. The
        // class name later resolves the history class joined for FLAudit rows.
        DataArchivalBatch archivalMetaData = new DataArchivalBatch(className, resolvedDate);
        processMetaDataFrmResolvedInsKeys(archivalMetaData, results, dataProvider);
        return archivalMetaData;
    } 
  
  
  
    /**
     * Collects the main class and history class details for each resolved case in the results
     * @param archivalMetaData
     * @param results
     * @param dataProvider
     * @throws DatabaseException
     */
    private void processMetaDataFrmResolvedInsKeys(DataArchivalBatch archivalMetaData, final List<StringMap> results, final PRDataProviderForModules dataProvider) throws DatabaseException
    {
        String caseClass = "";
        for (StringMap map : results)
        {
          // Rows here carry insClass and insKey instead of pyObjClass and pyInsKey; the steps are
          // otherwise the same as in processMetaData.
          caseClass = map.getString("insClass");
          String caseInskey = map.getString("insKey");
          oLog.debug(String.format("Currently processing class %s and key %s",caseClass,caseInskey));
          
          processMainClass(archivalMetaData,caseClass, caseInskey, dataProvider);
          processHistory(archivalMetaData, caseClass, caseInskey, dataProvider);
          addKeyInCurrentListOfKeys(archivalMetaData, caseInskey);
        }
    }
    
    
  public List<StringMap> getListofTopLevelPropertiesInClassHierarchy(String caseClass,ClassDefinition classDef,PRDataProviderForModules dataProvider)
  {
    List<String> candidateClasses = classDef.getAllAncestorClassesListWithoutDuplicates();
    // The case class is added to its ancestors so that properties defined on the class itself are
    // included too.
    candidateClasses.add(caseClass);
    
    // The cast requires the provider's builder to be the concrete NativeSQLBuilder, otherwise a
    // ClassCastException is thrown; security is switched off on it before the query is built.
    INativeSQLBuilder  queryBuilder = ((NativeSQLBuilder)dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false)
    .select(NativeSQL.field("properties", "pyPropertyName", "pyPropertyName")).distinct()
    .from("Rule-Obj-Property", "properties")
    .where(NativeSQL.filter("A", "properties.pyClassName", OperatorType.IN, candidateClasses.toArray(new String[candidateClasses.size()])),
            NativeSQL.filter("B", "properties.pyPropertyMode", OperatorType.EQ, "String", true)).filterLogic("A AND B").setMaxRecords(0L);
    
    // Each returned row holds one distinct pyPropertyName from a Rule-Obj-Property whose
    // pyPropertyMode is String, defined on the class or one of its ancestors.
    return dataProvider.executeNativeSQL(queryBuilder);
    
  }
  
  
}
