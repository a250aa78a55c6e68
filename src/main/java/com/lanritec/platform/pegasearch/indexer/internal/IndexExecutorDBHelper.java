/*
 * Feeds the search indexer from the database: it lists candidate instances of a class for
 * indexing, counts them, reads single instances, works out which concrete classes belong to an
 * index, and sends finish or cancel mail. Before adding a tenant filter or an update-time sort,
 * the query builders call hasColumn, so a class whose table lacks pzTenantId or pxUpdateDateTime
 * is still listed without that clause. In multitenant mode, tenant qualification is switched off
 * and a tenant filter is added explicitly. Reading an externally mapped instance instead switches
 * the requestor's tenant name and restores the shared tenant in a finally block. Extra document
 * fields such as pzTenantId and pzIsExternalMapped are written to the Document builder the caller
 * passes in.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.SortOrder;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestStatus;
import com.lanritec.belvarex.priv.search.nextgen.QueueProvider;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.indexer.internal.PegaIndexerImpl.InstanceType;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.pegasearch.internal.util.NotificationsMail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;

/**
 * Holds only the collaborators injected in the constructor; the shown code never reassigns them,
 * so no per-call state is shared between methods.
 */
public class IndexExecutorDBHelper  {
	private static final String VERSION = ModuleVersion.register ("$Id:$"); //$NON-NLS-1$
	final static LogHelper
		oLog = new LogHelper("PegaSearch.Indexer.IndexExecutorDBHelper");
	
	private	PRDataProviderForModules dataProvider;
	private PRSessionProviderForModules sessionProvider;
	private FTSSettings ftsSettings;
	/**
	 * Passed to IndexAdminUtils when looking up a class's custom search properties.
	 */
	private FTSDataModelCacheImpl dataCache;
	/**
	 * Supplies the base class name of an index when getClassesMappedToIndex receives no class
	 * name.
	 */
	private IndexMetadataCache indexMetadataCache;
	
	@Inject
	public IndexExecutorDBHelper(PRDataProviderForModules dataProvider, PRSessionProviderForModules sessionProvider, 
				FTSDataModelCacheImpl dataCache, FTSSettings ftsSettings, IndexMetadataCache indexMetadataCache) {
		this.dataProvider = dataProvider;
		this.sessionProvider = sessionProvider;
		this.dataCache=dataCache;
		this.ftsSettings = ftsSettings;
		this.indexMetadataCache = indexMetadataCache;
	}
	
	/**
	 * Starts a streamed listing of one class's instances and returns the filled packager, whose
	 * iterator the caller consumes. Returns null when the class definition is rejected or the
	 * listing fails. The fetched columns are pzInsKey, pxInsName and pxObjClass, plus
	 * pxUpdateDateTime and pyIsSeeded when the table has them, plus pyRuleSet for rules or the
	 * class's key properties otherwise.
	 */
	public ResultIteratorResultPackager getCandidatesForInternal(InstanceType instanceType, boolean isMT, PRThread thread) {
		
		EngineDatabase				db;
		BasicListSpecification		spec;
		ResultIteratorResultPackager		packager;

		db = (EngineDatabase) thread.getDatabase();

		spec = null;
		try {
			spec = dataProvider.ctorBasicListSpecification(instanceType.className, null, false, false, db);
		}

		catch (BadClassDefinitionException ce) {
			oLog.warnForced("Invalid class specified: " + instanceType.className, ce);
			return null;
		}

		EngineClassDefinition.I classDef = dataProvider.getClass(instanceType.className);
		boolean isRule = classDef.isRule();
		boolean isWork = classDef.isWork();
		boolean haspxUpdateDateTimeColumn = false;

		try {
			// If the column check throws, the flag stays false, which both leaves the column out
			// of the output and suppresses the update-time sort further down.
			haspxUpdateDateTimeColumn = hasColumn("pxUpdateDateTime", instanceType.className, thread);
		}
		catch (DatabaseException e) {
			oLog.warnForced("Exception while tring to find if table has pxupdateDateTime column for class "+instanceType.className, e);
		}

		// With tenant qualification off, rows of every tenant are visible, and fetchTenantId asks
		// for each row's tenant id; a tenant filter is added below only for a specific non-shared
		// tenant.
		if (isMT) {
			spec.disableTenantQualifier();
			spec.fetchTenantId();
		}

		List<String> properties = new ArrayList<String>();
		properties.add("pzInsKey");//NON-NLS-1$
		properties.add("pxInsName");//NON-NLS-1$
		properties.add("pxObjClass");//NON-NLS-1$
		
		if (haspxUpdateDateTimeColumn) {
			properties.add("pxUpdateDateTime");
		}
		try {
			if (hasColumn("pyIsSeeded", instanceType.className, thread)) {
				properties.add("pyIsSeeded");
			}
		}
		catch (DatabaseException e) {
			oLog.warnForced("Exception while tring to find if table has pyIsSeeded column for class "+instanceType.className, e);
		}

		// Rules add pyRuleSet, while every other class adds each property in its declared key
		// list.
		if (isRule) {
			properties.add("pyRuleSet");
		} else {
			for (String key : (List<String>) classDef.getKeyPropertyList()) {
				properties.add(key);
			}
		}

		spec.setOutputProperties(properties.toArray(new String[0]));
		// The fetch size comes from the FTS settings, and large-result optimisation is requested
		// on the same spec.
		spec.setFetchSize(ftsSettings.getFetchSizeForIndexing());
		spec.setOptimizeForLargeResults(true);

		packager = null;
		try {
			// The exact pxObjClass match keeps out rows of other classes stored in the same table.
			spec.addEqualsCondition("pxObjClass", instanceType.className);//NON-NLS-1$
			// The tenant filter needs multitenant mode, a tenant id other than null or "shared",
			// and a pzTenantId column; for tenant "shared" the listing therefore returns the
			// class's rows for all tenants.
			if (isMT && instanceType.tenantId != null && ! ("shared".equals(instanceType.tenantId))
					&& hasColumn("pzTenantId", instanceType.className, thread)) {
				spec.addEqualsCondition("pzTenantId", instanceType.tenantId);
			}
			// Rules come back in ascending pzInsKey order; work classes with an update column come
			// back newest first.
			if (isRule) {
				spec.addSort("pzInsKey", SortOrder.Direction.ASCENDING);
			}
			// update date time is sorted to get latest updated work items first,
			// only for work classes that have the pxUpdateDateTime column
			if (isWork && haspxUpdateDateTimeColumn) {
				spec.addSort("pxUpdateDateTime", SortOrder.Direction.DESCENDING);
			}

			// The packager is taken from the spec before db.list fills it; on a DatabaseException
			// the method logs and returns null instead of a partly filled packager.
			packager = spec.getResultIteratorPackager();

			db.list(spec, packager);
		}

		catch (DatabaseException de) {
			oLog.warnForced("Instance retrieval failed for class: " + instanceType.className, de);
			packager = null;
		}

		return packager;
	}
	
	/**
	 * Lists an externally mapped class with no output property list set and returns the filled
	 * packager. An invalid class yields null, but a failed listing is rethrown as
	 * PRRuntimeException, unlike getCandidatesForInternal, which returns null.
	 */
	public ResultIteratorResultPackager getCandidatesForExternal(InstanceType instanceType, boolean isMT, PRThread thread) {
		EngineDatabase				db = (EngineDatabase) thread.getDatabase();
		BasicListSpecification		spec;

		spec = null;
		try {
			spec = dataProvider.ctorBasicListSpecification(instanceType.className, null, false, false, db);
		}
		catch (BadClassDefinitionException ce) {
			oLog.warnForced("Invalid external class specified [%s], Skipping... ", instanceType.className, ce); //$NON-NLS-1$
			return null;
		}

		// Only tenant qualification is disabled here; tenant ids are not requested with each row
		// as they are in the internal listing.
		if (isMT) {
			spec.disableTenantQualifier();
		}

		spec.setFetchSize(ftsSettings.getFetchSizeForIndexing());
		spec.setOptimizeForLargeResults(true);

		// Both optional clauses share one try block, so if the tenant column check throws, the
		// update-time sort is skipped too and the listing runs without either.
		try {
			if (isMT && instanceType.tenantId != null && ! ("shared".equals(instanceType.tenantId)) && hasColumn("pzTenantId", instanceType.className, thread)) {
				spec.addEqualsCondition("pzTenantId", instanceType.tenantId); //$NON-NLS-1$
			}
			if (hasColumn("pxUpdateDateTime", instanceType.className, thread)) {
				spec.addSort("pxUpdateDateTime", SortOrder.Direction.DESCENDING);
			}
		}
		catch (DatabaseException de) {
			oLog.warnForced("Error on checking if class [%s] has the update datetime column", instanceType.className); //$NON-NLS-1$
		}

		ResultIteratorResultPackager	packager =
			spec.getResultIteratorPackager();

		try {
			db.list(spec, packager);
		}
		catch (DatabaseException de) {
			throw new PRRuntimeException("Instance retrieval failed for class: " + instanceType.className, de);
		}

		return packager;
	}
	
	/**
	 * Runs a COUNT(*) through the native SQL builder with security and tenant qualification off,
	 * and returns the number read from pyCount in the first result row. A non-numeric count or a
	 * database error is logged and the method returns 0.
	 */
	public long getEstimatedCount(InstanceType instanceType, String baseClassName, boolean isMT,  PRThread thread) {
		long estimatedCount = 0L;
		String count = null;
				
				try {
			INativeSQLBuilder builder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
				.setSecurityEnabled(false)
				.setTenantQualification(false)
				.select(NativeSQL.aggregateField(AggregateType.COUNT, "PC1", "*", "pyCount"))
				.from(instanceType.className, "PC1");
			// External tables are counted whole. Internal tables are filtered to this pxObjClass,
			// and for a specific non-shared tenant whose table has pzTenantId, the filter logic
			// grows from "A" to "A AND B".
			if (! isClassMappedToExternalTable(instanceType.className, thread)) {
				builder.where(NativeSQL.filter("A", "PC1.pxObjClass", OperatorType.EQ, instanceType.className, Boolean.TRUE))
				.filterLogic("A");

				if (isMT && instanceType.tenantId != null && ! ("shared".equals(instanceType.tenantId))
							&& hasColumn("pzTenantId", instanceType.className, thread)) {
					builder.where(NativeSQL.filter("B",
							"PC1.pzTenantId", OperatorType.EQ, instanceType.tenantId, Boolean.TRUE))
					.filterLogic("A AND B");
				}
			}
							
			List<StringMap> results = dataProvider.executeNativeSQL(builder, thread);
			// For example, a pyCount of "1250" gives 1250, while "n/a" raises
			// NumberFormatException, which is logged, and the method returns 0.
			count = results.get(0).getString("pyCount");
			estimatedCount += Long.parseLong(count);
		}
		catch (NumberFormatException nfe) {
			oLog.warnForced(nfe, "Invalid count retrieved [%s] for class [%s]", count, instanceType.className); //$NON-NLS-1$
		}
		catch (DatabaseException de) {
			oLog.warnForced(de, "Failed to get the estimated count for class [%s]", instanceType.className); //$NON-NLS-1$
		}
				
		return estimatedCount;
	}
	
	/**
	 * Loads one instance by key and records extra fields on docBuilder. Returns null when nothing
	 * matches and throws BadClassDefinitionException for an unknown class. In multitenant mode,
	 * internal classes are listed by pzInsKey, plus pzTenantId when given and present, and
	 * external classes are opened under the tenant's context. Outside multitenancy a plain open by
	 * key is used.
	 */
	public ClipboardPage readInstance(String instanceKey, String tenantId, InstanceType instanceType,
			boolean isMT, PRThread thread, Document docBuilder) throws DatabaseException {
		EngineDatabase				db = (EngineDatabase) thread.getDatabase();
		ClipboardPage				oneResult = null;
		BasicListSpecification		spec;
		ResultIteratorResultPackager		packager;
		String classGroup = null;

		EngineClassDefinition.I classDef = dataProvider.getClass(instanceType.className);
		if (classDef == null) {
			throw new BadClassDefinitionException(instanceType.className, "Invalid class specified.");
		}

		// The class group name is read here but written as pyClassGroup only for work classes that
		// have a group.
		ClassDefinition classGroupDef = classDef.getClassGroup();
		if (classGroupDef != null) {
			classGroup = classGroupDef.getName();
		}

		boolean isExternal = classDef.isMappedToExternalTable();

		if (isMT) {
			// MultiTenancy impacts the way the fetch is done:
			// - not every base class has the standard tenant column pzTenantId
			if ( ! isExternal) {
				spec = dataProvider.ctorBasicListSpecification(instanceType.className, null, false, false, db);
				spec.disableTenantQualifier();
				spec.addEqualsCondition("pzInsKey", instanceKey);

				if (tenantId != null
						&& hasColumn("pzTenantId", instanceType.className, thread)) {
					spec.addEqualsCondition("pzTenantId", tenantId);	//$NON-NLS-1$
				}

				// Restrict the list to this class instead of the entire class group.
				spec.setListEntireClassGroup(false);

				packager = spec.getResultIteratorPackager();

				db.list(spec, packager);

				ResultPageIterator	resultIter = packager.getResultIter();

				try {
					// Key is unique, so at most one result is expected
					if (resultIter.hasNext()) {
						oneResult = (ClipboardPage) resultIter.next();
					}
				}

				finally {
					// Closing in finally releases the packager even if reading the result page
					// throws.
					packager.close();
				}
			}

			else {	// Extenal mapped classes
				try {
					if (tenantId != null) {
						// Switch the requestor to the tenant's context before opening the instance
						setTenantContext(tenantId, thread);
					}

					// When tenantId is null, no context switch happens and the instance is opened
					// under the requestor's current tenant name.
					oneResult = db.open(instanceKey, false);
				}

				finally {
					if (tenantId != null) {
						// Return to the default shared context
						resetTenantContext(thread);
					}
				}
			}
		}

		else {	// Not multitenant.
			// Without multitenancy, the key alone is opened, with no tenant filter or context
			// switch.
			oneResult = db.open(instanceKey, false);
		}

		if (oneResult != null) {
			// External instances get pzIsExternalMapped true, the tenant id, and pzInsKey and
			// pxInsName computed from the page. Internal ones get the tenant id, the class group
			// for work classes, and pzIsExternalMapped false.
			if (isExternal) {
				setAdditionalPropertiesForExtInstances(oneResult, instanceType.className, tenantId, thread, isMT, docBuilder);
			} else {
				populateTenantValueOnClipboardPage(isMT, tenantId, instanceType.className, thread, oneResult, docBuilder);
				if (classDef.isWork() && classGroup != null) {
					docBuilder.putAdditionalProperties("pyClassGroup", classGroup);
				}
				docBuilder.putAdditionalProperties("pzIsExternalMapped", String.valueOf(isExternal));
			}
		}

		return oneResult;
	}
	
	/**
	 * Groups the concrete classes mapped to the index by tenant id; outside multitenancy every
	 * class falls under a single null key, which HashMap allows. For example, rows (A, t1), (B,
	 * t1), (C, t2) give {t1=[A, B], t2=[C]}.
	 */
	public Map<String, List<InstanceType>> getClassTypes(String indexName, String indexClassName, boolean isMT, PRThread thread) {
		ClipboardPage resultsPage = getClassesMappedToIndex(indexName, indexClassName, "IndexClassesResultsPage", thread);

		Map<String, List<InstanceType>> classes = new HashMap<String, List<InstanceType>>();
		Iterator<ClipboardProperty> itr = resultsPage.getProperty(".pxResults").iterator();
		while (itr.hasNext()) {
			ClipboardProperty result = itr.next();
			String className = result.getPageValue().getString("pyClassName");
			String tenantId = isMT ? result.getPageValue().getString("pzTenantId") : null;
			if (!classes.containsKey(tenantId)) {
				classes.put(tenantId, new ArrayList<InstanceType>());
			}
			classes.get(tenantId).add(new InstanceType(className, tenantId));
		}

		return classes;
	}
	
	/**
	 * Builds a page named pageName whose .pxResults hold every concrete class not starting with
	 * "History-" that descends from className, found by joining class rules to the class ancestor
	 * table. A null className is replaced by the index's base class. Rows are then dropped when
	 * the class's custom search settings place it on another index.
	 */
	public ClipboardPage getClassesMappedToIndex(String indexName, String className, String pageName, PRThread thread) {
		if (className == null) {
			className = getBaseClassNameForIndex(indexName);
		}

		INativeSQLBuilder builder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
				.setSecurityEnabled(false)
				.setTenantQualification(false)
				.select(NativeSQL.field("PC1", "pyClassName", "pyClassName"))
				.from("Rule-Obj-Class", "PC1")
				.join("CA", "Data-Rule-ClassAncestor", JoinType.INNER, "A AND B AND C",
						NativeSQL.filter("A", "PC1.pyClassName", OperatorType.EQ , "CA.pxLeafClassName", Boolean.FALSE),
						NativeSQL.filter("B", "PC1.pxObjClass", OperatorType.EQ , "Rule-Obj-Class", Boolean.TRUE),
						NativeSQL.filter("C", "CA.pxObjClass", OperatorType.EQ , "Data-Rule-ClassAncestor", Boolean.TRUE))
				.where(NativeSQL.filter("A", "PC1.pyClassName", OperatorType.NOTLIKE, "History-%", Boolean.TRUE),
						NativeSQL.filter("B", "PC1.pyClassType", OperatorType.EQ, "Concrete", Boolean.TRUE),
						NativeSQL.filter("C", "CA.pxClassName", OperatorType.EQ, className, Boolean.TRUE))
				.filterLogic("A AND B AND C")
				.setMaxRecords(0);

		// Multitenancy is checked here through IndexUtils rather than taken from the caller, and
		// pzTenantId is selected for each row whenever it holds.
		boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
		if (isMT) {
			builder.select(NativeSQL.field("PC1", "pzTenantId", "pzTenantId"));
		}

		ClipboardPage resultsPage = dataProvider.executeNativeSQL(pageName, builder, thread);

		Iterator<ClipboardProperty> itr = resultsPage.getProperty(".pxResults").iterator();
		while (itr.hasNext()) {
			ClipboardProperty result = itr.next();
			String klassName = result.getPageValue().getString("pyClassName");
			// A class with no custom search properties page is kept unchanged; all others go
			// through ignoreClassWithDedicatedIndex.
			ClipboardPage page = IndexAdminUtils.getCustomSearchPropertiesInstanceForClass(klassName, thread, dataCache, null, true, ftsSettings);
			if (page == null)
				continue;
			String dedicatedIndexName = page.getString("pyIndexName");
			if (ignoreClassWithDedicatedIndex(indexName, dedicatedIndexName)) {
				// removeFromClipboard drops this row from the page that is returned.
				result.removeFromClipboard();
			}
		}
		return resultsPage;
	}
	
	public String getBaseClassNameForIndex(String indexName) {
		return indexMetadataCache.getBaseClassName(indexName);
	}
	
	/**
	 * A class with a dedicated index name belongs only to that exact index, compared
	 * case-sensitively. Without one, it belongs to the rule, data or work index when it descends
	 * from Rule-, Data- or Work- respectively.
	 */
	public boolean isClassMappedToIndex(String className, String indexName, PRThread thread) {

		ClipboardPage page = IndexAdminUtils.getCustomSearchPropertiesInstanceForClass(className, thread, dataCache, null, true, ftsSettings);
		String dedicatedIndexName = (page != null) ? page.getString("pyIndexName") : null;

		// If the class is not mapped to a dedicated DF index
		if (StringUtils.isBlank(dedicatedIndexName)) {
			return isClassMappedToOOTBIndex(className, indexName, thread);
		}

		// Class is mapped to dedicated DF Index return true for that dedicated index
		if (indexName.equals(dedicatedIndexName)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Only the names "rule", "data" and "work" can match, so any other index name returns false,
	 * as does, for example, a class under Data- checked against "work".
	 */
	private boolean isClassMappedToOOTBIndex(String className, String indexName, PRThread thread) {
		ClassDefinition ruleClassDef = thread.getDatabase().getClassDef("Rule-");//$NON-NLS-1$
		ClassDefinition dataClassDef = thread.getDatabase().getClassDef("Data-");//$NON-NLS-1$
		ClassDefinition workClassDef = thread.getDatabase().getClassDef("Work-");//$NON-NLS-1$

		if (("rule".equals(indexName) && ruleClassDef.isAncestorOf(className)) //$NON-NLS-1$
				|| ("data".equals(indexName) && dataClassDef.isAncestorOf(className)) //$NON-NLS-1$
				|| ("work".equals(indexName) && workClassDef.isAncestorOf(className))) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

	/**
	 * For example, when indexing "data", a class with no dedicated name is kept if "data" is an
	 * out-of-box index. A class whose dedicated name is "orders" is ignored for "data" but kept
	 * for "ORDERS", because that comparison ignores case.
	 */
	private boolean ignoreClassWithDedicatedIndex(String indexName, String dedicatedIndexName) {
		// A class is kept when it has no dedicated index and the index is out of box,
		// or when its dedicated index is the index being processed; otherwise it is ignored.
		if ((StringUtils.isBlank(dedicatedIndexName) && IndexUtils.isOOTBIndex(indexName))
				|| (indexName.equalsIgnoreCase(dedicatedIndexName))) {
			return false;
		}

		return true;
	}
	
    /**
     * Resolves the class's table through the class map, then reads that table's metadata from the
     * table map to report whether it is external.
     */
    public boolean isClassMappedToExternalTable(String className, PRThread thread) throws DatabaseException {
        EngineDatabase mPRDatabase = (EngineDatabase) thread.getDatabase();
        EngineDatabaseTable tableName = dataProvider.getClassMap().getTableName(className, mPRDatabase);
        DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
        TableInformation tableInformation = dataProvider.getTableMap().get(tableKey, mPRDatabase);
        return tableInformation.isExternal();
    }
	
    /**
     * Returns an empty IndexRequestStatus when there is no last entry. Otherwise it copies label,
     * operation, description, status, operator, error message and node id, and parses
     * pxCommitDateTime with the pattern yyyyMMdd'T'HHmmss'.'SSS z in the default time zone.
     */
    public IndexRequestStatus getLastIndexRequestStatus(PRThread thread) {
		// Getting the instance of the LogClusterDAO to return the last index request status
		StringMap lastIndexingEntry = getLogClusterTableDAOInstance().getLastIndexRequestEntry(thread, dataProvider);

		IndexRequestStatus reqStatus = new IndexRequestStatus();

		if ( lastIndexingEntry != null ) {

			reqStatus.setLabel( lastIndexingEntry.get("pyLabel").toString());
			reqStatus.setOperation( lastIndexingEntry.get("pyOperation").toString());
			reqStatus.setDescription( lastIndexingEntry.get("pyDescription").toString());
			reqStatus.setStatus( lastIndexingEntry.get("pyStatusWork").toString());
			reqStatus.setRequestOperator( lastIndexingEntry.get("pxCreateOperator").toString());
			reqStatus.setErrorMessage( lastIndexingEntry.get("pyErrorMessage").toString());
			reqStatus.setNodeID( lastIndexingEntry.get("pyNodeId").toString());
			Date commitDateTime = PRDateFormat.parse("en_US", TimeZone.getDefault().getID(), "yyyyMMdd'T'HHmmss'.'SSS z", lastIndexingEntry.get("pxCommitDateTime").toString());	// Timezone mapped to system pattern
			reqStatus.setRequestTime(commitDateTime);
		}
		return reqStatus;
	}

    /**
     * Asks the data provider, whereas getClassesMappedToIndex asks IndexUtils.
     */
    boolean isMultiTenantEnvironment() {
		return dataProvider.isMultiTenantEnvironment();
	}

    /**
     * Uses getDefOrNull, so an unknown class logs a warning and reports false instead of throwing.
     * Otherwise it checks the table metadata of the class's table for a column named propertyName.
     */
    public boolean hasColumn(String propertyName, String className, PRThread thread) throws DatabaseException {
        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        EngineClassDefinition.I classDef = dataProvider.getClassMap().getDefOrNull(className);
        if (classDef == null) {
            oLog.warnForced("Invalid class [%s] specified in method hasColumn", className);
            return false;
        }

        EngineDatabaseTable tableName = classDef.getTable();
        DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
        TableInformation tableInformation = dataProvider.getTableMap().get(tableKey, db);

        return tableInformation.getColumn(propertyName) != null;
    }

	/**
	 * Marks the document as externally mapped and adds the tenant id, then computes pzInsKey and
	 * pxInsName from the page through the instance-name helper. A DatabaseException from those two
	 * is logged and the page is still returned, with the key fields unset.
	 */
	public ClipboardPage setAdditionalPropertiesForExtInstances(ClipboardPage instancePage, String className,
			String tenantId, PRThread thread, boolean isMT, Document docBuilder) throws DatabaseException{
		docBuilder.putAdditionalProperties("pzIsExternalMapped", String.valueOf(Boolean.TRUE));

		populateTenantValueOnClipboardPage(isMT, tenantId, className, thread, instancePage, docBuilder);

		EngineDatabase		mDB = (EngineDatabase) thread.getDatabase();

		try {
			EngineClassDefinition.I listClass = dataProvider.getClass(className);

			docBuilder.putAdditionalProperties("pzInsKey",
					dataProvider.getInstanceName().getHandle(instancePage, listClass, mDB));
			docBuilder.putAdditionalProperties("pxInsName",
					dataProvider.getInstanceName().getInstanceName(instancePage, listClass));
		} catch (DatabaseException e) {
			oLog.error("Error in setting additional properties required for external class instances ", e);
		}

		return instancePage;
	}
	
	 /**
	  * Adds pzTenantId to the document only when isMT is true, a tenant id is given, and the
	  * class's table has a pzTenantId column.
	  */
	 public void populateTenantValueOnClipboardPage( boolean isMT, String tenantId, String className, PRThread thread,
				ClipboardPage aPageToIndex, Document docBuilder) throws DatabaseException {
		 	// No need to check isMultiTenantEnvironment because isMT check will guarantee that
		 	if (isMT & (tenantId != null && hasColumn("pzTenantId",className , thread)) ) {
		 		docBuilder.putAdditionalProperties("pzTenantId", tenantId);
		 	}
		}
	 
	 /**
	  * Invokes setTenantName() with tenantName belonging to the tenantId.
	  */
	  public void setTenantContext(String tenantId, PRThread thread) {
		    // Falls back to the name "shared" when the tenant id is not found by getInfoFromHash
		    // in the tenant information cache.
		    String tenantName = "shared";
		    ITenantInformation tenantInfo = sessionProvider.getTenantInformationCache().
		        getInfoFromHash(tenantId);
		    if (tenantInfo != null) {
		      tenantName = tenantInfo.getTenantName();
		    }
		    setTenantName(thread, tenantName);
		  }

		  /**
		   * Resets requestor's tenant context to the default shared tenant.
		   */
		  public void resetTenantContext(PRThread thread) {
		    setTenantName(thread, TenantIdentifier.oDefaultShared.getTenantName());
		  }

		  /**
		   * The cast requires the thread's requestor to implement IPRRequestor; any other
		   * requestor raises ClassCastException.
		   */
		  void setTenantName(PRThread thread, String tenantName) {
		    ((IPRRequestor)thread.getRequestor()).setTenantName(tenantName);
		  }
		  
		public EngineClassDefinition.I getClass(String sInsClass) {
			return dataProvider.getClass(sInsClass);
		}
    
		public PRSessionProviderForModules getSessionProvider() {
			return sessionProvider;
		}

    public PRDataProviderForModules getDataProvider() {
 		return dataProvider;
 	}

	/**
	 * Does nothing unless email notifications are enabled in the ftssettings argument, which is
	 * checked rather than the injected field. The subject names the node id and index, and the
	 * body appends the suffix from createMessagePrefix.
	 */
	public void sendMailNotificationFinished(IndexMode mode, List<String> classes,
			IndexDetailsHelper indexDetailsHelper, PRThread thread, FTSSettings ftssettings, QueueProvider queueProvider) {
		if (!ftssettings.isEmailNotificationsEnabled()) {
			return;
		}

		String nodeId = thread.getNodePage().getString("pxSystemNodeID");
		String indexName = indexDetailsHelper.getIndexName();

		String subject = String.format("Full text search index re-build in system [%s] for [%s] has finished", nodeId, indexName);

		String messagePrefix = createMessagePrefix(mode, classes);

		String message = String.format("<i>[Do not reply to this automatically-generated message.]</i> <br /><br /> "
				+ "The full text search re-index process for [%s]%s has finished."
				+ "A PRPC System Administrator should make sure that there are no broken items in the indexing queue processors, "
				+ "check the system log and then go to the Configure > System > Settings > Search landing page in the DEV STUDIO to review search status", indexName, messagePrefix);
		NotificationsMail.send(subject, message, ftssettings, thread, queueProvider);
	}

	/**
	 * A null mode counts as ALL and null classes as empty. For example, ALL, or EXCLUDE with no
	 * classes, gives an empty suffix; INCLUDE with [A, B] gives " for [A, B]"; and EXCLUDE with
	 * [A] gives " by excluding [A]".
	 */
	private String createMessagePrefix(IndexMode mode, List<String> classes) {
		if (mode == null) {
			mode = IndexMode.ALL;
		}

		if (classes == null) {
			classes = Collections.emptyList();
		}

		if (mode == IndexMode.ALL || (mode == IndexMode.EXCLUDE && classes.isEmpty())) {
			return "";
		} else if (mode == IndexMode.INCLUDE) {
			return " for " + classes + "";
		} else {
			return " by excluding " + classes + "";
		}
	}

	/**
	 * The body depends on isCancelOpSuccessful: either a cancel by the operator, or a failure to
	 * clear the queue processor that points to broken queue items and logs.
	 */
	public void sendMailNotificationCancel(IndexDetailsHelper indexDetailsHelper, PRThread thread, FTSSettings ftssettings, QueueProvider queueProvider, boolean isCancelOpSuccessful) {
		if (!ftssettings.isEmailNotificationsEnabled()) {
			return;
		}

		String nodeId = thread.getNodePage().getString("pxSystemNodeID");
		String indexName = indexDetailsHelper.getIndexName();

		String subject = String.format("Full text search index re-build in system [%s] for [%s] has interrupted - Action by administrator required", nodeId, indexName);

		String message = null;

		if (isCancelOpSuccessful) {
			message = String.format("<i>[Do not reply to this automatically-generated message.]</i> <br /> <br />"
					+ "The full text search re-index process for [%s] has been canceled by the operator.<br /> <br />", indexName);
		} else {
			message = String.format("<i>[Do not reply to this automatically-generated message.]</i> <br /> <br />"
					+ "Unable to cancel full-text search re-index operation for [%s] due to an error: failed to clear the queue processor.<br /> <br />The error details can be found in the broken queue items or in logs from background processing nodes.<br /> <br />", indexName);
		}

		NotificationsMail.send(subject, message, ftssettings, thread, queueProvider);
	}

	/**
	 * Package-private and non-final, so a subclass in this package can return another DAO
	 * instance.
	 */
	LogClusterTableDAO getLogClusterTableDAOInstance(){
		return LogClusterTableDAO.get();
	}
}
