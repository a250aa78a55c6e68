/*
 * Supplies the class metadata, table lookups and DDL generation that a SchemaChangeUtility needs,
 * all through the single EngineDatabase given to the constructor. Class lists come from SQL run by
 * executeRDB into clipboard list pages, and filterOutClassesWithoutExplicitMapping then keeps only
 * classes that have a Data-Admin-DB-Table record. getPrefixTableClassMap builds on
 * getPrefixClassNames and getTableForClass to group classes by mapped table. Table comparison and
 * DDL output go through Table, TableDelta and a DBInfoMap that is fetched once and then cached.
 * Reading a live table goes to a SchemaChangeUtility, which is either injected through
 * setSchemaChangeUtility or looked up on first use.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.access.ChangeLogImpl;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sysmgmt.ColumnChange;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.util.CheckedExceptionInStreamHelper;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagementException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Implementation of the data model required for the SchemaChangeUtility object.
 */
public class LegacySchemaChangeUtilityDataModelImpl implements LegacySchemaChangeUtilityDataModel
{
    /**
     * Registers this class's revision identifier with ModuleVersion when the class is loaded.
     */
    private static final String VERSION =
            ModuleVersion.register("$Id: SchemaChangeUtilityDataModelImpl.java 193193 2016-05-17 08:44:07Z SampleUser $");
	private final static LogHelper oLog = new LogHelper(LegacySchemaChangeUtilityDataModelImpl.class);

    // The Database abstraction this implementation uses
    private EngineDatabase mDB;
    /**
     * Cache filled by getDBInfoMap on first use and shared by delta and DDL generation.
     */
    private DBInfoMap dbInfoMap = null;

    /**
     * Largest number of entries generateWhereINClause puts in one IN list before it starts a new
     * list joined by OR.
     */
    private static Integer MAX_IN_CLAUSE = 998;

    /**
     * Fragments joined by generateWhereINClause; OR closes the previous IN list before it opens
     * the next.
     */
    private static final String WHERE = " WHERE ";

    private static final String IN = " IN (";

    private static final String OR = ") OR ";

    /**
     * Used by readTableFromDatabase; stays null until injected or until getSchemaChangeUtility
     * looks it up.
     */
    private SchemaChangeUtility newScu;

    /**
     * Constructor accepting EngineDatabase object to work with
     * 
     * @param aDB the database to work with
     */
    public LegacySchemaChangeUtilityDataModelImpl(EngineDatabase aDB)
    {
        mDB = aDB;
    }

    /**
     * Lazily retrieves the DBInfoMap from the schema management module.
     */
    private DBInfoMap getDBInfoMap()
    {
        // The module lookup happens only once, so later calls reuse the same map.
        if (dbInfoMap == null)
        {
            dbInfoMap = PRModulesProvider.get().getSchemaManagement().getDBInfoFactory().getDBInfoMap();
        }

        return dbInfoMap;
    }

    @Override
    public void setSchemaChangeUtility(SchemaChangeUtility newScu)
    {
        // An instance set here takes precedence over the module lookup in getSchemaChangeUtility.
        this.newScu = newScu;
    }

    /**
     * Retrieves the list of CORE classes for the application.
     */
    @Override
    public String[] getCoreClassNames() throws DatabaseException
    {
        // The page receives both the record limit and the pxResults rows of the query.
        ClipboardPage listPage = ClipboardPageFactory.acquire();

        // A maxRecords value of zero retrieves all available records
        listPage.putString("pyMaxRecords", "0");

        StringBuilder sb = StringBuilderFactory.acquire();
        // Selects only class rules flagged as core classes, aliasing the column so each result
        // page exposes it as pyClassName.
        sb.append("select ").append("pyClassName").append(" as \"pyClassName\"").append(" from {class:").append(
                "Rule-Obj-Class").append("} where ").append("pxObjClass").append(" = '").append(
                "Rule-Obj-Class").append("' ").append("and ").append("pyIsCoreClass").append(" = 'true'");
        String sqlCoreClassQuery = StringBuilderFactory.exchangeForString(sb);
        // The returned count sizes the result array, so it must match the number of pxResults
        // entries.
        int resultCount = getDatabase().executeRDB(sqlCoreClassQuery, listPage);
        if (0 == resultCount)
        {
            return new String[0];
        }
        String[] result = new String[resultCount];
        // Clipboard page lists are 1-based, so result page idx goes to array slot idx - 1.
        for (int idx = 1; idx <= resultCount; idx++)
        {
            result[idx - 1] = listPage.getProperty("pxResults").getPageValue(idx).getString("pyClassName");
        }

        return result;
    }

    /**
     * Retrieves all classes where the input class name is prefixing the class, keeping only those
     * which have an explicit table mapping.
     */
    @Override
    public Set<String> getPrefixClassNames(String aParentClass) throws DatabaseException
    {
        // Returned as it is, empty, when the query finds nothing.
        Set<String> childrenClassSet = new HashSet<String>();
        ClipboardPage listPage = ClipboardPageFactory.acquire();

        // A maxRecords value of zero retrieves all available records
        listPage.putString("pyMaxRecords", "0");

        // Escape single quotes so the class name cannot break out of the SQL literal
        String escapedParentClass = aParentClass == null ? null : aParentClass.replace("'", "''");

        StringBuilder sb = StringBuilderFactory.acquire();
        // The LIKE pattern matches every class whose name starts with the parent name, and the !=
        // test leaves out the parent itself.
        sb.append("select ").append("pyClassName").append(" as \"pyClassName\"").append(" from {class:").append(
                "Rule-Obj-Class").append("} where ").append("pxObjClass").append(" = '").append(
                "Rule-Obj-Class").append("' ").append("and ").append("pyClassName").append(
                " like '").append(escapedParentClass).append("%").append("' ").append("and ").append("pyClassName").append(" != '")
                .append(escapedParentClass).append("'");
        String sqlClassPrefixQuery = StringBuilderFactory.exchangeForString(sb);
        int resultCount = getDatabase().executeRDB(sqlClassPrefixQuery, listPage);
        if (0 == resultCount)
        {
            return childrenClassSet;
        }

        ClipboardProperty results = listPage.getProperty("pxResults");

        // Collecting into a set drops duplicate class names before the mapping filter runs.
        childrenClassSet = extractSingleResultProp(results, "pyClassName");

        // Classes with no explicit mapping are eliminated from class-specific processing
        return filterOutClassesWithoutExplicitMapping(childrenClassSet, HashSet::new);

    }

    @Override
    public int getDatabaseTypeForDBName(String dbName) throws DatabaseException
    {
        // Resolves the named database's info and returns its numeric database type.
        return mDB.getDBInfo(dbName).getDatabaseType();
    }

    @Override
    public EngineDatabase getDatabase()
    {
        return mDB;
    }

    private EngineDatabaseTable getDatabaseTableForClass(String aClassName) throws DatabaseException
    {
        // Asks the engine class map which database table the class is stored in.
        return PREngineProvider.getData().getClassMap().getTableName(aClassName, mDB);
    }

    private SQLGenerator getSQLGenerator(String aDBName) throws DatabaseException
    {
        // Casts to DatabaseInformationImpl, so any other DBInfo implementation fails here with a
        // ClassCastException.
        return SQLSelector.getSQLGenerator((DatabaseInformationImpl) mDB.getDBInfo(aDBName));
    }

    @Override
    public String getDBNameForClass(String aClassName) throws DatabaseException
    {
        // Database name of the table the class maps to; used to pick the matching SQL generator.
        EngineDatabaseTable dt = getDatabaseTableForClass(aClassName);

        return dt.getDBName();
    }

    @Override
    public List<String> addColumnsToClassTable(String aClassName, List<ColumnChange> aColumnChanges)
            throws DatabaseException
    {
        EngineDatabaseTable databaseTable = getDatabaseTableForClass(aClassName);

        // The SQL syntax is derived from the target database by the SQLGenerator
        SQLGenerator sqlGenerator = getSQLGenerator(databaseTable.getDBName());
        // The generator builds column-add statements in the target database's dialect and returns
        // them as strings rather than running them.
        return sqlGenerator.addColumnsToClassTable(aClassName, databaseTable, aColumnChanges, (DatabaseImpl) mDB);

    }

    @Override
    public void executeDDLForClass(List<DDLWrapper> alterDDL, String aClassName, String aUserName, String aPassword)
            throws DatabaseException
    {
        // Resolves the class's table first so that DDL never runs for a class without a table.
        DatabaseTable baseTable = PREngineProvider.getData().getClassMap().getTableName(aClassName, mDB);
        if (baseTable == null)
        {
            throw new DatabaseException("Class " + aClassName + " not associated with appropriate table");
        }

        // Passes the class, its table and the supplied credentials to the database to run the
        // statements.
        mDB.executeDBSchemaDDL(alterDDL, aClassName, baseTable, aUserName, aPassword);
    }

    @Override
    public String modifyTableForExternalMapping(String aTopLevelClass, String aReferencedPageClass,
            String aPropertyName) throws DatabaseException
    {
        // Delegates directly to the database.
        return mDB.modifyTableForExternalMapping(aTopLevelClass, aReferencedPageClass, aPropertyName);
    }

    @Override
    public TableDelta generateDeltaForTable(Table baseTable, Table modelTable, PegaTableTypes tableType)
            throws DatabaseException
    {
        try
        {
            // Compares the stored table against the model table, using the cached DBInfoMap and
            // the table type.
            return baseTable.generateDeltaFromTableType(modelTable, getDBInfoMap(), tableType);
        }
        catch (SchemaGenerationException e)
        {
            // Rethrows schema generation failures as DatabaseException so that callers handle a
            // single exception type.
            throw new DatabaseException(e, "Failure during schema comparison");
        }
    }

    @Override
    public List<DDLWrapper> generateSchemaFromDelta(TableDelta aDelta,
            Map<String, TargetDatabaseTable> aProjectedTableToSchemaMapping) throws DatabaseException
    {
        // Same as the three-argument form, using the default multi-tenant policy.
        return generateSchemaFromDelta(aDelta, aProjectedTableToSchemaMapping, getDefaultMultiTenantPolicy());
    }

    @Override
    public List<DDLWrapper> generateSchemaFromDelta(TableDelta aDelta,
            Map<String, TargetDatabaseTable> aProjectedTableToSchemaMapping, MultiTenantPolicy tenantIdPolicy)
            throws DatabaseException
    {
        try
        {
            // Produces DDL for the delta under the given tenant policy and table-to-schema
            // mapping, copying the statements into a new list.
            return aDelta.getDDL(getDBInfoMap(), tenantIdPolicy, aProjectedTableToSchemaMapping).stream()
					.map(ddl->ddl).collect(Collectors.toList());
        }
        catch (SchemaGenerationException e)
        {
            throw new DatabaseException(e, "Failure during schema generation");
        }
    }

    @Override
    public MultiTenantPolicy getDefaultMultiTenantPolicy()
    {
        // Fetched from the schema management module on each call.
        return PRModulesProvider.get().getSchemaManagement().getMultiTenantPolicyFactory().getDefaultMTPolicy();
    }

    @Override
    public Map<String, Set<String>> getPrefixTableClassMap(String aCoreClassName) throws DatabaseException
    {
        // Keyed by table name; each value holds the prefix classes mapped to that table.
        Map<String, Set<String>> parentToPrefixClassSet = new HashMap<String, Set<String>>();

        Set<String> prefixClassSet = getPrefixClassNames(aCoreClassName);

        for (String prefixClass : prefixClassSet)
        {

            // A fresh LinkedHashSet is used only when the table has not been seen yet, so classes
            // sharing a table build up in one set in the order they were added.
            Set<String> childClassSet = new LinkedHashSet<String>();

            // Example: if A-X and A-Y both map to table T, the second pass finds T and adds A-Y to
            // the set that already holds A-X.
            if (parentToPrefixClassSet.containsKey(getTableForClass(prefixClass)))
            {
                childClassSet = parentToPrefixClassSet.get(getTableForClass(prefixClass));
            }

            oLog.debug("Including " + prefixClass + " for UAS processing because it matches the core class prefix for " + aCoreClassName + ".");
            // getClassSet returns a set containing only the given class.
            childClassSet.addAll(getClassSet(prefixClass));

            // now push this back into the big map
            parentToPrefixClassSet.put(getTableForClass(prefixClass), childClassSet);

        }
        // Contains only classes that passed the explicit-mapping filter in getPrefixClassNames.
        return parentToPrefixClassSet;
    }

    @Override
    public Map<String, Set<String>> getShippedTableMappingsFromChangeLog() throws DatabaseException
    {
        IPRThread oThread = getDatabase().getThread();
        ConnectionManagerConstantsImpl connConstants = ConnectionManagerConstantsImpl.getInstance();

        // Merges the shipped table-to-class mappings from the change logs of the base, base data
        // and base customer data databases, in that order; putAll lets a later database's entry
        // replace an earlier one with the same key. A DatabaseException thrown inside the stream
        // is wrapped and then rethrown unwrapped.
        return CheckedExceptionInStreamHelper.returnResultUnwrappingException(
                () -> Stream
                        .of(connConstants.getBaseDBName(),
                                connConstants.getBaseDataDBName(),
                                connConstants.getBaseCustomerDataDBName())
                        .map(ChangeLogImpl::getInstance)
                        .map(CheckedExceptionInStreamHelper.wrapFunctionException(
                                changelog -> changelog.getOOTBTableClassMappings(oThread),
                                DatabaseException.class))
                        .collect(HashMap::new, Map::putAll, Map::putAll),
                DatabaseException.class
        );
    }

    @Override
    public List<String> getDescendantClasses(String coreClass) throws DatabaseException
    {
        List<String> descendantClasses = new ArrayList<>();
        // When the class has no definition, the list stays empty and the filter returns an empty
        // list.
        ClassDefinition cd = getDatabase().getClassDef(coreClass);
        if (cd != null)
        {
            // Collects every descendant's name in iterator order; the filter below keeps that
            // order.
            Iterator<ClassDefinition> descendantIter = cd.getDescendantIter();
            while (descendantIter.hasNext())
            {
                String name = descendantIter.next().getName();
                descendantClasses.add(name);
            }
        }
        // ArrayList::new keeps the result a list.
        return filterOutClassesWithoutExplicitMapping(descendantClasses, ArrayList::new);
    }

    @Override
    public String getTableForClass(String aClassName) throws DatabaseException
    {
        // Returns only the table name; the database name of the mapping is not used.
        return PREngineProvider.getData().getClassMap().getTableName(aClassName, getDatabase()).getTableName();
    }

    @Override
    public Set<String> getClassSet(String aClassName)
    {
        // Returns a new mutable HashSet holding just the one name; callers may add to it.
        return Sets.newHashSet(aClassName);
    }

    /**
     * Keeps the names that have a Data-Admin-DB-Table record, matched without regard to case, and
     * returns them in input order inside a collection made by collectionFactory. Duplicates in the
     * input stay duplicates.
     */
    private <T extends Collection<String>> T filterOutClassesWithoutExplicitMapping(Collection<String> classNames,
            Supplier<T> collectionFactory) throws DatabaseException
    {
        String pageName = "SCUExternalFilterQuery";
        // Returning early means the SQL builder never gets a count of zero, which would give an
        // empty IN list.
        if (classNames.isEmpty())
        {
            return collectionFactory.get();
        }
        ClipboardPage listPage = null;
        try
        {
            // A named list page is created on the thread so that the SQL's
            // {pageName.pyPreparedValues(i)} references can resolve against it.
            listPage = mDB.getThread().createPage("Code-Pega-List", pageName);
            listPage.putString("pyMaxRecords", "0");
            listPage.putString("pyObjClass", "Data-Admin-DB-Table");

            ClipboardProperty preparedValues = listPage.getProperty("pyPreparedValues");
            // Each key is the upper-cased class name of the record type, a space, and the
            // upper-cased class name; for class A-B this gives DATA-ADMIN-DB-TABLE A-B. The keys
            // are written in stream order, and the SQL refers to them by positions 1 through
            // classNames.size().
            classNames.stream()
                    .map(name -> ("Data-Admin-DB-Table".toUpperCase() + " " + name.toUpperCase()))
                    .forEach(key -> {
                        preparedValues.getPropertyValue(-1).setValue(key);
                    });
            // The clause is sized from classNames.size(), which is the number of prepared values
            // written just above.
            mDB.executeRDB(getSql(classNames.size(), pageName), listPage);

            ClipboardProperty results = listPage.getProperty("pxResults");
            // Both sides are upper-cased, so a mapping stored as a-b still matches the input A-B.
            Set<String> classesWithMappings = extractSingleResultProp(results, "pyClassName").stream()
                    .map(String::toUpperCase)
                    .collect(Collectors.toSet());
            return classNames.stream().filter(name -> classesWithMappings.contains(name.toUpperCase()))
                    .collect(Collectors.toCollection(collectionFactory));
        }
        finally
        {
            // Runs even if the query throws, so the temporary page never stays on the thread.
            if (listPage != null)
            {
                mDB.getThread().removePage(listPage);
            }
        }
    }

    /**
     * Builds a select of pyClassName from the Data-Admin-DB-Table class, filtered on pzInsKey by
     * the prepared values of the named page.
     */
    protected String getSql(int classesSize,
                            String pageName)
    {
        StringJoiner sql = new StringJoiner("");
        sql.add("SELECT ").add("pyClassName")
                .add(" AS ")
                .add("\"").add("pyClassName").add("\"")
                .add(" FROM ")
                .add("{class:").add("Data-Admin-DB-Table").add("}")
                .add(generateWhereINClause(classesSize, pageName, "pzInsKey"));
        return sql.toString();
    }

    /**
     * Builds a WHERE clause that splits the prepared values into IN lists of at most MAX_IN_CLAUSE entries,
     * joined by OR.
     */
    protected String generateWhereINClause(int classesSize,
                                           String pageName,
                                           String columnName)
    {
        // The clause opens with WHERE and an outer parenthesis, which the final two closing
        // parentheses match together with the last IN list.
        StringJoiner whereClause = new StringJoiner("");
        whereClause.add(WHERE);
        whereClause.add("(");
        whereClause.add(columnName)
                .add(IN);

        // Prepared-value positions are 1-based, matching the clipboard list.
        int index = 1;
        int size = classesSize;
        // Example with 2000 classes: the loop emits positions 1-998 and 999-1996, each followed by
        // OR because entries remain, and exits with size 4, so the final list covers 1997-2000.
        while (size >= MAX_IN_CLAUSE)
        {
            whereClause.add(this.getInList(index, index + MAX_IN_CLAUSE - 1, pageName));
            size -= MAX_IN_CLAUSE;
            // When the count is an exact multiple of the limit, size reaches zero here and no OR
            // is added.
            if (size > 0)
            {
                whereClause.add(OR).add(columnName).add(IN);
            }
            index = index + MAX_IN_CLAUSE;
        }
        // On an exact multiple, index is already past classesSize, so this adds an empty string
        // and the clause still ends with the last full list.
        whereClause.add(this.getInList(index, classesSize, pageName));
        whereClause.add(")");
        whereClause.add(")");
        return whereClause.toString();
    }

    private String getInList(int startIndex, int endIndex, String pageName)
    {
        // Produces comma-joined references from startIndex to endIndex inclusive; an end below the
        // start gives an empty string.
        return IntStream.range(startIndex, endIndex + 1).mapToObj(i -> "{" + pageName + ".pyPreparedValues(" + i + ")}")
                .collect(Collectors.joining(" ,"));
    }

    private Set<String> extractSingleResultProp(ClipboardProperty results, String propName)
    {
        // Reads the named property from each 1-based result page; pages with the same value
        // collapse into one set entry.
        return IntStream.range(1, results.size() + 1)
                .mapToObj(results::getPageValue)
                .map(page -> page.getString(propName))
                .collect(Collectors.toSet());
    }

    @Override
    public String getDatatypeStringForProperty(String className, String propertyName) throws DatabaseException
    {
        EngineDatabaseTable databaseTable = getDatabaseTableForClass(className);

        SQLGenerator sqlGenerator = getSQLGenerator(databaseTable.getDBName());

        // Column type depends on the property's dictionary definition within the class.
        ClassInfo classInfo = EngineDictionary.getInstance().getClassInfo(className);
        ImmutablePropertyInfo propInfo = classInfo.getImmutablePropertyInfo(propertyName);
        String datatype;
        // A max length of zero means no size override, so the generator chooses the type itself.
        int overrideSize = propInfo.getMaxLength();
        if (overrideSize == 0)
        {
            datatype = sqlGenerator.getColumnTypeForPRPC(propInfo, className, propertyName, (DatabaseImpl)mDB);
        }
        else
        {
            datatype = sqlGenerator.getColumnTypeOverride(propInfo, propertyName, overrideSize);
        }

        // Keeps the text before the last comma and trims it; for a generated string such as
        // "VARCHAR(32), x" the result is "VARCHAR(32)". A string without a comma makes substring
        // throw StringIndexOutOfBoundsException.
        return datatype.substring(0, datatype.lastIndexOf(',')).trim();
    }

    @Override
    public Table readTableFromDatabase(String dbName, String schemaName, String tableName, String modelTableName,
            boolean correctCasing, boolean stripTenantQualifiers) throws SchemaManagementException
    {
        // A null or empty table name skips the database read entirely.
        if(Strings.isNullOrEmpty(tableName))
        {
            try
            {
                // Builds a table from an empty XML string through the table factory, wrapping any
                // SchemaGenerationException.
                return PRModulesProvider.get().getSchemaGeneration().getTableFactory().fromXML("");
            }
            catch (SchemaGenerationException e)
            {
                throw new SchemaManagementException(e);
            }
        }
        // The caller's stripTenantQualifiers value is passed along here.
        return getSchemaChangeUtility().readTable(dbName, schemaName, tableName, modelTableName, correctCasing,
                stripTenantQualifiers);
    }

    private SchemaChangeUtility getSchemaChangeUtility()
    {
        // The module lookup happens only if no instance was injected, and its result is kept for
        // later calls.
        if (newScu == null)
        {
            newScu = PRModulesProvider.get().getSchemaManagement().getSchemaChangeUtility();
        }
        return newScu;
    }

}
