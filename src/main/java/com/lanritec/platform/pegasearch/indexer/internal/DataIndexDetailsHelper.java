/*
 * Configures indexing of data instances by naming the index and base class, deciding which classes
 * and instances to leave out, and creating a DataDocument from its caches and providers on each
 * request. Classes are skipped based on dictionary and data-model checks. Data-Social-Tag
 * instances are skipped when no Link-Tag row refers to them. shouldUpdateSharedEntry decides from
 * the class's tenant visibility which shared entries need updating.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.IndexExecutor;

import java.util.List;

public class DataIndexDetailsHelper extends AbstractIndexDetailsHelper {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.DataIndexer");
	/**
	 * Alias of the Link-Tag table in the association query; it prefixes both the selected field
	 * and the filter column.
	 */
	public static final String TABLE_PREFIX = "LT";

	private FTSSettings ftsSettings;
	private PRDateTimeUtils dateTimeUtils;
	private IndexExecutor indexer;
	private FTSDataModelCacheImpl dataCache;
	private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;
	private PRDataProviderForModules dataProvider;
	private String indexName;
	private String baseClassName;
	private IndexMetadataCache indexMetadataCache;

	public DataIndexDetailsHelper(final IndexExecutor indexer, final FTSSettings ftssettings,
			final PRExecProviderForModules execProvider, FTSDataModelCacheImpl dataCache,
			FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, PRDataProviderForModules dataProvider,
			IndexMetadataCache indexMetadataCache) {
		// Defaults to the "data" index over classes under "Data-", not dedicated.
		this(indexer, ftssettings, execProvider, dataCache, relevantRecordsCache, dataProvider, indexMetadataCache,
				"data", "Data-", false);
	}

	public DataIndexDetailsHelper(final IndexExecutor indexer, final FTSSettings ftssettings,
			final PRExecProviderForModules execProvider, FTSDataModelCacheImpl dataCache,
			FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, PRDataProviderForModules dataProvider,
			IndexMetadataCache indexMetadataCache, String indexName, String baseClassName, boolean isDedicatedIndex) {
		super();

		this.dateTimeUtils = execProvider.getDateTimeUtils();
		this.ftsSettings = ftssettings;
		this.indexer = indexer;
		this.dataCache = dataCache;
		this.relevantRecordsCache = relevantRecordsCache;
		this.dataProvider = dataProvider;
		this.indexMetadataCache = indexMetadataCache;
		this.indexName = indexName;
		this.baseClassName = baseClassName;
		this.isDedicatedIndex = isDedicatedIndex;
	}

	@Override
	public String getIndexName() {
		return this.indexName;
	}

	@Override
	public IndexType getIndexerType() {
		return IndexType.DATA;
	}

	@Override
	public String getBaseClassName() {
		return this.baseClassName;
	}

	@Override
	protected boolean skipType(String className, PRThread thread) {

		Dictionary dictionary = thread.getDictionary();

		// Each flag holds a condition for skipping, so dataSocialTag is true when the class is not
		// Data-Social-Tag and dcspExists is true when no DCSP exists for it. A class is skipped
		// only when all four hold: it is not a social tag and it has no applet, no harness and no
		// DCSP.
		boolean dataSocialTag = !DataDocument.DATA_SOCIAL_TAG_TYPE.equals(className);
		boolean applet = "".equals(dictionary.getApplet(className));
		boolean appletHarness = "".equals(dictionary.getAppletHarness(className));
		boolean useDataInstances = ftsSettings.useDataInstances();
		// The DCSP lookup uses the shared tenant in a multi-tenant environment and no tenant
		// otherwise.
		boolean dcspExists = !dataCache.doesDCPSExistOnClass(className,
				(dataProvider.isMultiTenantEnvironment()) ? "shared" : null, thread, useDataInstances);

		if (dataSocialTag && applet && appletHarness && dcspExists) {

			if (oLog.isTraceEnabled()) {

				// Values are negated back so the trace shows the actual facts rather than the skip
				// conditions.
				oLog.trace("Class '%s' is skipped for indexing: " //$NON-NLS-1$
						+ "Data-Social-Tag = %b, applet: %b, harness = %b, DCSP exists = %b | useDataInstances = %b", //$NON-NLS-1$
						className, !dataSocialTag, !applet, !appletHarness, !dcspExists, !useDataInstances);
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean skipInstance(ClipboardPage instancePage, PRThread thread) {

		// Only Data-Social-Tag instances can be skipped here; every other instance is indexed.
		if (DataDocument.DATA_SOCIAL_TAG_TYPE.equals(instancePage.getClassName())) {

			if (!checkTagAssociations(instancePage, thread)) {

				if (oLog.isTraceEnabled()) {

					oLog.trace("Instance of class '%s' is skipped for indexing: " + //$NON-NLS-1$
							"Data-Social-Tag tag association check failed.", //$NON-NLS-1$
							instancePage.getStringIfPresent("pxObjClass"));
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean shouldUpdateSharedEntry(IndexEntry entry) {

		// True only for a known class whose visibility is TENANT_CAN_OVERRIDE_SHARED, the same
		// setting for which DataDocument writes an override list; an unknown class gives false.
		EngineClassDefinition.I classDef = dataProvider.getClass(entry.className);

		if (classDef != null && classDef.getMultitenantInstanceVisibility()
				== PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED) {

			return true;
		}

		return false;
	}

	@Override
	public Document getDocument() {

		// A new document is built on each call, and the content-field flag for this index name is
		// read at that moment.
		return new DataDocument(this.ftsSettings, this.dateTimeUtils, this.dataProvider, this.dataCache,
				this.relevantRecordsCache, this.indexer, this.indexMetadataCache,isDedicatedIndex(),
				this.indexMetadataCache.isContentFieldPresent(indexName));
	}

	private boolean checkTagAssociations(ClipboardPage instancePage, PRThread thread) {

		// With delayed tag clean-up off, every tag is checked against the database. With it on,
		// only seeded tags are checked, and the rest count as associated and stay indexed.
		if (!ftsSettings.isDelayedTagCleanUp()) {

			return checkTagAssociationsInDB(instancePage, thread);
		}

		boolean isSeeded = instancePage.getBoolean("pyIsSeeded");
		if (isSeeded) {

			return checkTagAssociationsInDB(instancePage, thread);
		}

		return true;
	}

	private boolean checkTagAssociationsInDB(ClipboardPage instancePage, PRThread thread) {

		String instanceKey = instancePage.getString("pzInsKey");
		String tenantId = instancePage.getStringIfPresent("pzTenantId");
		EngineDatabase db = (EngineDatabase) thread.getDatabase();

		try {

			String linkedRefToColumn = TABLE_PREFIX + "." //$NON-NLS-1$
					+ db.getColumnForProperty(DataDocument.LINK_TAG_TYPE, "pxLinkedRefTo"); //$NON-NLS-1$

			NativeSQLBuilder sqlBuilder = (NativeSQLBuilder) this.dataProvider.getNativeSQLBuilder();

			// For an instance with a tenant ID, tenant qualification is turned off so the Link-Tag
			// lookup is not narrowed to the current tenant.
			if (tenantId != null) {
				sqlBuilder.setTenantQualification(false);
			}

			// One record is enough to show that an association exists.
			sqlBuilder.setSecurityEnabled(false)
					.select(NativeSQL.field(TABLE_PREFIX, "pxLinkedRefTo", "pxLinkedRefTo")).from(DataDocument.LINK_TAG_TYPE, TABLE_PREFIX)
					.where(NativeSQL.filter("A", linkedRefToColumn, OperatorType.EQ, instanceKey, true)).filterLogic("A").setMaxRecords(1);

			List<StringMap> results = dataProvider.executeNativeSQL(sqlBuilder, thread);
			return !results.isEmpty();
		} catch (DatabaseException dbe) {
			// A database error is logged and treated as no association, so the tag instance is
			// then skipped.
			oLog.error(dbe, "Error on checking tag associations for instance key [%s]", instanceKey);
		}

		return false;
	}
}
