package com.lanritec.belvarex.generation.internal.vtable.dao;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Prepares an SQL to find and enumerate the rules of a set of classes per table and executes that SQL.
 * The concrete cache query then iterates over the results from all specified classes and processes them to produce a result of its own choosing. 
 * A helper interface allows the cache query to simply walk over the result set.</p>
 *
 * @param <T> type of the result produced by the collector
 */
public abstract class AbstractVirtualTableCacheQuery<T> extends AbstractVirtualTableQueryProcessor<VirtualTableCacheDataAccessor, T> {
	private static final String VERSION = ModuleVersion.register("$Id: AbstractVirtualTableCacheQuery.java 115073 2014-12-02 17:55:31Z jsmith $");

    // Logger, also used by the inner reader class
	static final LogHelper oLog = new LogHelper(AbstractVirtualTableCacheQuery.class);
    /**
     * Shared parameter list for the common single-class case, so no list is allocated per table;
     * it must never be modified.
     */
    private static final List<String> oSingleClassParamCache = Collections.singletonList("pyClassFilter_0");
    /**
     * Constructor which sets class fields.
     * @param aCrossTenant indicates whether this query should attempt to perform cross-tenant queries (i.e., including rules not in the current tenant).
     */
    public AbstractVirtualTableCacheQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator,
            ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, boolean aCrossTenant) {
        super(aCrossTenant, aCollector, aConfig, aTableLocator);
    }
    
    /**
     * <p>Queries every table returned by {@link #getTablesToQuery} for the rules of its classes and
     * passes the results to {@link #process}.</p>
     * @param aThread current thread
     * @return the collected result, or the collector's empty result if a cross-tenant query is made from a user tenant
     */
    @Override
    public T query(IPRThread aThread) {
        TenantIdentifier curTenantId = null;
        boolean isNotShared = false;
        // Cross-tenant queries are allowed only from the shared tenant; any other tenant gets the
        // collector's empty result and a fatal log with a stack trace.
        if (mCrossTenant) {
            if (!"shared".equals(aThread.getRequestor().getTenantName())) {
                oLog.fatal("Unable to perform cross-tenant VTable queries from a user tenant.", new Throwable());
                return mCollector.empty();
            }
        } else {
            // The tenant id is captured only for single-tenant queries under multi-tenancy; it
            // stays null otherwise and is read later only under the same conditions.
            if (mConfig.isMultiTenantEnabled()) {
                curTenantId = aThread.getRequestor().getTenantIdentifier();
                isNotShared = !"shared".equals(curTenantId.getTenantName());
            }
        }

        EngineDatabase database = (EngineDatabase) aThread.getDatabase();

        ClipboardPage list = aThread.createPage("Code-Pega-List", null);
        // A limit of 0 is passed so every matching rule row is returned.
        list.putString("pyMaxRecords", "0");

        // Reused for every table; cleared at the start of each iteration
        ParameterPage params = new ParameterPage();

        Map<DatabaseTableKey, Set<String>> tables = getTablesToQuery(aThread, 
                PREngineProvider.getData().getClassMap(), 
                PREngineProvider.getSession().getTenantInformationCache());
        
        if (oLog.isDebugEnabled()) {
        	oLog.debug("Executing VTable query over tables: " + tables);
        }
        
        for (Map.Entry<DatabaseTableKey, Set<String>> mapping : tables.entrySet()) {
            ResultSetPackager packager = null;
            // Parameters from the previous table must not leak into this table's query.
            params.clear();
            
            //
            // The class names are passed as parameters rather than written into the SQL.
            //
            
            DatabaseTableKey tableKey = mapping.getKey();
            
            Set<String> classNames = mapping.getValue();
            
            String query = null;
            
            try {
                TableInformation tableInfo = PREngineProvider.getData().getTableMap().get(tableKey, (EngineDatabase) aThread.getDatabase());
                boolean isObjectClassExposed = tableInfo.getColumn("pyClassName") != null;
                
                List<String> classNameSubs = null;
                
                // Parameter names follow pyClassFilter_0..n-1; for 3 classes the names are
                // pyClassFilter_0, pyClassFilter_1 and pyClassFilter_2, and buildSql emits them in
                // that order inside IN (...).
                if (classNames.size() == 1) {
                    classNameSubs = oSingleClassParamCache;
                } else {
                    classNameSubs = new ArrayList<String>(classNames.size());
                    for (int i = 0; i < classNames.size(); i++) {
                        if (i == 0) {
                            classNameSubs.add("pyClassFilter_0");
                        } else {
                            classNameSubs.add("pyClassFilter_" + i);
                        }
                    }
                }
                
                // The tenant hash is bound only when buildSql adds the pzTenantId OR term, which
                // uses the same isNotShared flag.
                if (!mCrossTenant && mConfig.isMultiTenantEnabled() && isNotShared) {
                    params.putString("pzTenantId", curTenantId.getTenantHash());
                }
    
                String ruleTableIdentifier = null;
                int classFilterCount = 0;
    
                // Iteration order of classNames fixes which name goes into which filter parameter;
                // the count always matches classNameSubs because both come from the same set size.
                for (String name : classNames) {
                    params.putString(classNameSubs.get(classFilterCount++), name);
                    
                    // Only the first class name picks the table identifier; without multi-tenancy
                    // a {Class:...} reference lets the database layer resolve the table from that
                    // class.
                    if (ruleTableIdentifier == null) {
                        if (!mConfig.isMultiTenantEnabled()) {
                            ruleTableIdentifier = "{Class:" + name + "}";
                        } else { 
                            ruleTableIdentifier = tableInfo.getName().getFullyQualifiedTableName();
                        }
                    }
                }
                
                query = buildSql(ruleTableIdentifier, isObjectClassExposed, classNameSubs, isNotShared);
                
                prepareWhereClauseAdditions(params);
                
                RDBListSpecification listSpec = database.createRDBListSpec(query, list, true, params);
                packager = listSpec.getResultSetPackager();
                database.list(listSpec, packager);
                
                ResultSetIterator iterator = null;
       
                iterator = packager.getResults();
    
                ResultSetReader accessor = new ResultSetReader(iterator);
                
                process(aThread, accessor, tableKey.getFullyQualifiedTableName());
            } catch (Exception e) {
                String message = "VTable may not be properly initialized. Unable to load rules from " + 
                    tableKey.getFullyQualifiedTableName() + " using SQL " + query + " with parameters " +
                    params;
                if (oLog.isWarnEnabled()) {
                    oLog.warn(message, e);
                } else {
                    oLog.warnForced(message);
                }
            } finally {
                // The packager is closed per table even when processing throws; a close failure is
                // only logged at debug.
                if (packager != null) {
                    try {
                        packager.close();
                    } catch (DatabaseException e) {
                        oLog.debug("failed to close resultSet after loading rule resolution support",e);
                    }
                }
            }
        }
        // Collected after all tables, so the result holds rows from every table that succeeded.
        return mCollector.collect();	
    }

    /**
     * Build the SQL to query rule data from the database.
     * @param aRuleTableName        The rule table identifier used in the FROM clause.
     * @param aExposesObjectClass   Whether the rule table exposes pyClassName.
     * @param aClassNameSubs        The parameter names of the instance class names that will be substituted into the SQL.
     * @param aAddTenantId          Whether rules of the current tenant are included in addition to the shared tenant.
     */
    public String buildSql(String aRuleTableName, boolean aExposesObjectClass, List<String> aClassNameSubs, boolean aAddTenantId) {
        // The pooled builder is handed back by exchangeForString, so it must not be used after the
        // return line.
        StringBuilder query = StringBuilderFactory.acquire(2000);
        query.append("SELECT ");
        addSelectColumns(query, aExposesObjectClass);
        addFromClause(aRuleTableName, query);
        // Rows without a ruleset name or version are excluded before any other filter.
        query.append(" WHERE d.pyRuleSet IS NOT NULL and d.pyRuleSetVersion IS NOT NULL");
        
        // Only look in shared tenant and the user's tenant for virtual table support
        if (!mCrossTenant && mConfig.isMultiTenantEnabled()) {
            // The shared tenant is always included; the caller's own tenant is added only when
            // that requestor is not in the shared tenant.
            query.append(" AND (d.pzTenantId = '").append("shared").append("'");
            if(aAddTenantId) {
            	query.append(" OR d.pzTenantId = {Param.pzTenantId}");
            }
            query.append(')');
        }

        int classSubCount = aClassNameSubs.size();
        // A single class uses equality and must be named pyClassFilter_0, matching the shared
        // single-entry list.
        if (classSubCount == 1) {
            query.append(" AND d.pxObjClass = {Param.pyClassFilter_0}");
        } else {
            query.append(" AND d.pxObjClass IN (");
            for (int i = 0; i < classSubCount; i++) {
                query.append("{Param.").append(aClassNameSubs.get(i)).append('}');
                if (i != classSubCount - 1) {
                    query.append(',');
                }
            }
            query.append(')');
        }
        
        String whereClauseAdditions = getWhereClauseAdditions();
        if (!StringUtils.isBlank(whereClauseAdditions)) {
        	query.append(" AND ").append(whereClauseAdditions);
        }

        return StringBuilderFactory.exchangeForString(query);
    }

    //
    //  ===  Abstract Methods ===
    //

    /**
     * Append the FROM clause for the given rule table to the buffer.
     */
    protected abstract void addFromClause(String aRuleTableName, StringBuilder aBuffer);
    
    /**
     * Obtain the tables to query for assembly information for all rules prior to querying.
     * @param aThread current thread requestor
     * @param aClassMap inheritance tree for validating class names
     * @param aTenants tenant cache for validating tenant ids
     * @return keys should be the table to query
     * for definitions of a set of corresponding class names to query from that table.
     * The SQL will support IN statements so this collection may be directly inserted
     * into an SQL statement.
     */
    protected abstract Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread aThread, 
            ClassMap aClassMap, ITenantInformationCache aTenants);
    
    /**
     * Provide any parameters needed by the additional WHERE clause elements.
     * @param aPage parameter page used for the entire query
     * @throws SQLException if an error occurs in obtaining parameters for the where clause (i.e., complex lookups of tenant IDs)
     */
    protected abstract void prepareWhereClauseAdditions(ParameterPage aPage) throws SQLException;

    /**
     * Appends the column list after SELECT; the flag says whether pyClassName may be selected.
     */
    protected abstract void addSelectColumns(StringBuilder aBuilder, boolean aExposesObjectClass);

    /**
     * Obtain an optional clause of extra information to append to the WHERE clause after " AND ".
     * If no additional elements are needed, return null or a blank string.
     */
    protected abstract String getWhereClauseAdditions();

    //
    //  ===  Inner Classes ===
    //

    /**
     * <p>Concrete implementation of {@link VirtualTableCacheDataAccessor} that pulls results from a
     * {@link ResultSetIterator} passed in the constructor. Blank column values are returned as null.</p>
     */
    protected class ResultSetReader implements VirtualTableCacheDataAccessor {

        private final ResultSetIterator mIterator;
        
        private StringMap mCurrentRow;

        //
        //  ===  Constructor ===
        //

        /**
         * Construct this reader with a {@link ResultSetIterator} to read.
         * @param aResultSet the result iterator to read.
         */
        public ResultSetReader(ResultSetIterator aResultSet) {
            this.mIterator = aResultSet;
        }

        @Override
        public boolean next() {
            boolean answer = mIterator.hasNext();
            if (answer) {
                try {
                    // A read error ends iteration as if the results were exhausted, so the caller
                    // sees a shortened result rather than an exception.
                    mCurrentRow = mIterator.next();
                } catch (DatabaseException e) {
                    oLog.error("Error while processing VTable query results", e);
                    answer = false;
                }
            }
            return answer;
        }
        
        private String sanitize(String aValue) {
            return !StringUtils.isBlank(aValue) ? aValue : null;
        }

        @Override
        public String getRuleSetName() throws Exception {
            return sanitize(mCurrentRow.getString("pyRuleSet"));
        }

        @Override
        public String getRuleSetVersion() throws Exception {
            return sanitize(mCurrentRow.getString("pyRuleSetVersion"));
        }

        @Override
        public String getInstanceClass() throws Exception {
            return sanitize(mCurrentRow.getString("pxObjClass"));
        }

        @Override
        public String getObjectClass() throws Exception {
            return sanitize(mCurrentRow.getString("pyClassName"));
        }

        @Override
        public String getHandle() throws Exception {
            return sanitize(mCurrentRow.getString("pzInsKey"));
        }

        @Override
        public String getAvailability() throws Exception {
            return sanitize(mCurrentRow.getString("pyRuleAvailable"));
        }

        @Override
        public String getStartDate() throws Exception {
            return sanitize(mCurrentRow.getString("pyRuleStarts"));
        }

        @Override
        public String getEndDate() throws Exception {
            return sanitize(mCurrentRow.getString("pyRuleEnds"));
        }

        @Override
        public String getCircumstanceType() throws Exception {
            return sanitize(mCurrentRow.getString("pyCircumstanceType"));
        }

        @Override
        public String getCircumstanceProperty() throws Exception {
            return sanitize(mCurrentRow.getString("pyCircumstanceProp"));
        }

        @Override
        public String getCircumstanceValue() throws Exception {
            return sanitize(mCurrentRow.getString("pyCircumstanceVal"));
        }
        
        @Override
        public String getCircumstanceDateProperty() throws Exception {
            return sanitize(mCurrentRow.getString("pyCircumstanceDateProp"));
        }      

        @Override
        public String getCircumstanceDateValue() throws Exception {
            return sanitize(mCurrentRow.getString("pyCircumstanceDate"));
        }

        @Override
        public String getHidesCircumstancedRules() throws Exception {
            return sanitize(mCurrentRow.getString("pyBaseRule"));
        }

        @Override
        public String getBaseDateCircumstanceSort() throws Exception {
            return sanitize(mCurrentRow.getString("pySortDateCircumWithinRSMajor"));
        }

        @Override
        public String getTenantId() throws Exception {
            // Under multi-tenancy every row must carry a tenant id, so a blank value throws;
            // without multi-tenancy null is always returned.
            String tenantId = null;
            if (mConfig.isMultiTenantEnabled()) {
                tenantId = sanitize(mCurrentRow.getString("pzTenantId"));
                if (tenantId == null) {
                    throw new IllegalStateException("Tenant identifier could not be found");
                }
            }
            return tenantId;
        }

        @Override
        public int getChecksum() throws Exception {
            // A blank or unparsable checksum reads as 0.
            int checksum = 0;
            String value = sanitize(mCurrentRow.getString("pzChecksum"));
            if (value != null) {
                try {
                    checksum = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    oLog.error("Unable to parse checksum value: " + value);
                }
            }
            return checksum;
        }

        @Override
        public String getAspect() throws Exception {
            return sanitize(mCurrentRow.getString("pzAspect"));
        }

        @Override
        public String getJavaPackage() throws Exception {
            return sanitize(mCurrentRow.getString("pzpackage"));
        }

        @Override
        public String getJavaClassName() throws Exception {
            return sanitize(mCurrentRow.getString("pzclass"));
        }
        
        @Override
        public String getMode() throws Exception {
            return sanitize(mCurrentRow.getString("pyMode"));
        }
        
        @Override
        public String getTarget() throws Exception {
            return sanitize(mCurrentRow.getString("pyTargetProperty"));
        }

        @Override
        public String getPageContextClass() throws Exception {
            return sanitize(mCurrentRow.getString("pyPageContextClass"));
        }

        @Override
        public String getPageContext() throws Exception {
            return sanitize(mCurrentRow.getString("pyPageContext"));
        }

        @Override
        public String getPageContextBehavior() throws Exception {
            return sanitize(mCurrentRow.getString("pyContextBehavior"));
        }

		@Override
		public String getInsId() throws Exception {
            return sanitize(mCurrentRow.getString("pxInsId"));
		}
		
    }

   
}
