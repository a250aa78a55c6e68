/*
 * Builds the search-index document for a data instance by adding fields derived from the
 * instance's clipboard page to the base document. processSpecialFields runs the base processing
 * first. It then adds an external-mapping flag and a display name from getName, which tries
 * pyRuleName, then getInstanceName over the class key properties, then getItemName over pxInsName.
 * In a multi-tenant environment, a shared instance whose table has a pzTenantId column is tagged
 * according to its class visibility. It is either marked hidden from tenants or given the list of
 * tenants that override it, which getTenantOverrides reads with a direct SQL query.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.structure.RelevantRecordSearchPropertyDefinitionFetcher;
import com.lanritec.platform.search.indexer.IndexExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the Data document
 *
 */
public class DataDocument extends AbstractDocument implements Document {

	private static final String VERSION = ModuleVersion
			.register("$Id: DataDocument.java 207693 2016-08-11 23:17:59Z devuser $"); //$NON-NLS-1$

	private static final LogHelper oLog = new LogHelper(
			"PegaSearch.Indexer.DataDocument"); //$NON-NLS-1$

    public static final String CLASSNAME_FIELD = "pyClassName"; //$NON-NLS-1$
	
	public static final String TENANT_OVERRIDES_FIELD = "_tenantoverrides"; //$NON-NLS-1$

	public static final String HIDDEN_FROM_TENANT_FIELD = "_hiddenfromtenant"; //$NON-NLS-1$
	
	public static final String LINK_TAG_TYPE = "Link-Tag";
	
	public static final String DATA_SOCIAL_TAG_TYPE = "Data-Social-Tag";


    /**
     * Special standard fields
     */
    private static final Set<String> STANDARD_FIELDS;
    static {
        Set<String> fields = new HashSet<>();
        fields.add(CLASSNAME_FIELD);
        // The set is unmodifiable, so the shared static value cannot change after class load;
        // isStandardField reads it.
        STANDARD_FIELDS = Collections.unmodifiableSet(fields);
    }

    private PRDataProviderForModules dataProvider;

	/**
	 * Takes the relevant-records fetcher directly so a caller can supply one; the public
	 * constructor wraps the cache in a fetcher and delegates here.
	 */
	@VisibleForTesting
	DataDocument(final FTSSettings ftssettings, PRDateTimeUtils dateTimeUtils, PRDataProviderForModules dataProvider, FTSDataModelCacheImpl dataModelCache,
			RelevantRecordSearchPropertyDefinitionFetcher relevantRecordsCache, IndexExecutor indexer, IndexMetadataCache indexMetadataCache,
			boolean isDedicatedIndex,boolean isContentFieldPresent) {
		super(ftssettings, dateTimeUtils, dataModelCache, relevantRecordsCache, indexer, indexMetadataCache, isDedicatedIndex, isContentFieldPresent);
		this.dataProvider = dataProvider;
	}

	public DataDocument(final FTSSettings ftssettings, PRDateTimeUtils dateTimeUtils, PRDataProviderForModules dataProvider, FTSDataModelCacheImpl dataModelCache,
			FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, IndexExecutor indexer, IndexMetadataCache indexMetadataCache,
			boolean isDedicatedIndex,boolean isContentFieldPresent) {
		this(ftssettings, dateTimeUtils, dataProvider, dataModelCache, new RelevantRecordSearchPropertyDefinitionFetcher(relevantRecordsCache), indexer,
				indexMetadataCache, isDedicatedIndex, isContentFieldPresent);
	}

	@Override
	protected void processSpecialFields(ClipboardPage instancePage,
			Multimap<String, Object> jsonMap, PRThread thread)
			throws DatabaseException, IOException {
		super.processSpecialFields(instancePage, jsonMap, thread);

		//set external field detail for data instance
		boolean isExternalField = Boolean.parseBoolean(getPropertyValueFromDocument(instancePage,"pzIsExternalMapped"));
		// Boolean.parseBoolean yields false for null or for anything other than "true" in any
		// case, so instances without pzIsExternalMapped are marked not external.
		jsonMap.put("_isexternal", isExternalField);

		jsonMap.put("_instancename", getName(instancePage, thread));

		if (IndexUtils.isMultiTenantEnvironment(thread)) {

			String tenantId = getPropertyValueFromDocument(instancePage, "pzTenantId"); //$NON-NLS-1$

			// Only instances stored under the shared tenant get visibility fields; tenant-owned
			// instances are indexed without them.
			if ("shared".equals(tenantId)) { //$NON-NLS-1$

				String instanceKey = getPropertyValueFromDocument(instancePage,
						"pzInsKey"); //$NON-NLS-1$
				String instanceClass = instancePage
						.getStringIfPresent("pxObjClass");
				EngineClassDefinition.I classDef = dataProvider
						.getClass(instanceClass);
				// An unknown class yields no definition, so the instance is indexed without tenant
				// fields and only a warning is logged.
				if (classDef != null) {

					EngineDatabaseTable tableName = classDef.getTable();
					DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
					// The table map is looked up against the thread's database so that the column
					// check in populateTenantVisibilityInfo sees that table's layout.
					TableInformation tableInformation = dataProvider
							.getTableMap()
							.get(tableKey, (EngineDatabase) thread.getDatabase());

					populateTenantVisibilityInfo(instancePage, jsonMap, thread,
							instanceKey, instanceClass, classDef,
							tableInformation);
				} else {
					oLog.warn("Invalid class name specified: "
							+ instanceClass);
				}
			}
		}
	}

	private void populateTenantVisibilityInfo(ClipboardPage instancePage, Multimap<String, Object> jsonMap,
			PRThread thread, String instanceKey, String instanceClass,
			EngineClassDefinition.I classDef,
			TableInformation tableInformation) throws IOException {
		// Without a pzTenantId column in the backing table, no visibility field is added, whatever
		// the class setting.
		if (tableInformation.getColumn("pzTenantId") != null) { //$NON-NLS-1$

			PegaClassDefinition.MultitenantInstanceVisibility iov = classDef
					.getMultitenantInstanceVisibility();

			// TENANT_ONLY marks the shared entry hidden from tenants, TENANT_CAN_OVERRIDE_SHARED
			// lists the overriding tenants, and any other visibility adds nothing.
			switch (iov) {
			case TENANT_ONLY: {
				jsonMap.put(HIDDEN_FROM_TENANT_FIELD, true);

				break;
			}
			case TENANT_CAN_OVERRIDE_SHARED:
				setTenantCanOverrideFields(instancePage, jsonMap, thread,
						instanceKey, instanceClass);
				break;
			default:
				break;
			}
		}
	}

	private void setTenantCanOverrideFields(ClipboardPage instancePage, Multimap<String, Object> jsonMap,
			PRThread thread, String instanceKey, String instanceClass) throws IOException {
		// Data-Admin-Tenant instances are never given an override list.
		if(!instanceClass.equals("Data-Admin-Tenant")){
			List<String> tenantOverrides = getTenantOverrides(instanceKey, instanceClass, thread);
			String tenantOverrideClaims = getPropertyValueFromDocument(instancePage, "tenantOverride_claims");
			// The page's tenantOverride_claims value joins the list read from the database unless
			// it is blank or already present, so it is not added twice.
			if((!StringUtils.isBlank(tenantOverrideClaims)) && !tenantOverrides.contains(tenantOverrideClaims)){
				tenantOverrides.add(tenantOverrideClaims);
			}
			// The field is written only when at least one tenant overrides the instance, so an
			// absent field means that none does.
			if(!tenantOverrides.isEmpty())	{	
				jsonMap.put(TENANT_OVERRIDES_FIELD, tenantOverrides);
			}
		}
	}

	@Override
	protected void processDummyFields(Multimap<String, Object> jsonMap) throws IOException {
		super.processDummyFields(jsonMap);

		// Adds a fixed pxInsName value alongside the base class's dummy fields.
		jsonMap.put("pxInsName", "dummyindexasqwertyuiopasdf");

	}

    /**
     * Get class or rule label
     */
    private String getName(ClipboardPage instancePage, PRThread thread) {

		// The name comes from pyRuleName, or else from the key properties of the instance's class,
		// and a leading applies-to class plus a space is then cut off. For example, pyClassName
		// "Data-X" with rule name "Data-X MyRule" gives "MyRule". A missing pyClassName becomes
		// "", so the check then only trims a name that starts with a space.
		String instanceClass = instancePage.getStringIfPresent("pxObjClass");
        String appliesToClass = instancePage.getStringIfPresent("pyClassName");
        if (appliesToClass == null) {
            appliesToClass = "";
        }

        String name = instancePage.getStringIfPresent("pyRuleName");
		if (name == null) {

			name = getInstanceName(instancePage,
					thread.getDatabase().getClassDef(instanceClass));
		}

		if (name.startsWith(appliesToClass + " ")) {
			name = name.substring(appliesToClass.length()).trim();
		}

		// Data-Social-Tag instances always use pyTagName, which replaces whatever name was derived
		// above.
		if (instanceClass != null && DATA_SOCIAL_TAG_TYPE.equals(instanceClass)) {
			name = instancePage.getString("pyTagName");
		}
		return name;
	}

	/**
	 * Returns the display string for this instance - the concatenation of the
	 * values of all key properties of the class.
	 *
	 * @param aInstancePage
	 *            instance page
	 * @param aPageClass
	 *            the instance's class definition
	 * @return string name
	 */
	public String getInstanceName(ClipboardPage aInstancePage,
			ClassDefinition aPageClass) {

		// Key property values are joined by single spaces. Characters at or below ' ' are dropped
		// while nothing has been kept yet, and lastNotWhiteSpace marks where trailing ones get
		// cut. For keys " A" and "B ", the leading space is skipped and A is kept (mark 1). The
		// separator moves the mark to 2 and B moves it to 3. The final space is appended but cut
		// off, which gives "A B".
		StringBuilder name = new StringBuilder(256);
		List<String> keyNames = aPageClass.getKeyPropertyList();
		int lastNotWhiteSpace = 0;
		for (int i = 0; i < keyNames.size(); ++i) {
			if (i > 0) {
				name.append(' ');
				lastNotWhiteSpace = name.length();
			}
			String value = aInstancePage.getString(keyNames.get(i));
			if (value != null) {
				for (int j = 0; j < value.length(); j++) {
					char c = value.charAt(j);
					boolean s = c <= ' ';
					if (lastNotWhiteSpace != 0 || !s) {
						name.append(c);
						if (!s)
							lastNotWhiteSpace = name.length();
					}
				}
			}
		}
		String result = name.substring(0, lastNotWhiteSpace);
		name.setLength(0);
		// An empty result, for example when there are no key properties or a single key is blank,
		// falls back to a name built from pxInsName.
		if (result.length() == 0) {
			return getItemName(aInstancePage);
		} else {
			return result;
		}
	}

	/**
	 *
	 * Generates a human readable name based off of the instance pxInsName.
	 * Lower-cases the name, capitalizes each word and replaces ! with spaces.
	 *
	 * @return String instance name
	 */
	private String getItemName(ClipboardPage instancePage) {
		// A blank or missing pxInsName gives "". For example, "HR_dept!north" is lowercased,
		// capitalized after '_' and '!', and has '!' turned into a space, which gives "Hr_Dept
		// North".
		String instanceName = getPropertyValueFromDocument(instancePage, "pxInsName");
		String strRecordName = instanceName;
		boolean bMakeUpperCase;
		char[] crRecordNames;

		if (!StringUtils.isBlank(strRecordName)) {
			crRecordNames = strRecordName.trim().toLowerCase().toCharArray();
			bMakeUpperCase = true;

			// first char upper case, then excluding the last
			// all after 'space',-,_,!
			for (int i = 0; i < crRecordNames.length - 1; i++) {
				if (bMakeUpperCase) {
					crRecordNames[i] = Character.toUpperCase(crRecordNames[i]);
				}

				if (crRecordNames[i] != ' ' && crRecordNames[i] != '-'
						&& crRecordNames[i] != '_' && crRecordNames[i] != '!') {
					bMakeUpperCase = false;
				} else {
					bMakeUpperCase = true;

					/*
					 * For department!energy-0100, should display as
					 * "Department Energy-0100"
					 */
					if (crRecordNames[i] == '!') {
						crRecordNames[i] = ' ';
					}
				}
			}
		} else {
			return "";
		}

		strRecordName = String.valueOf(crRecordNames);
		return strRecordName;
	}
	

	/**
	 * Finds each other tenant that holds its own row with the same class and instance key, that
	 * is, each tenant that overrides this shared instance.
	 */
	private List<String> getTenantOverrides(String instanceKey, String className, PRThread thread) {

		assert IndexUtils.isMultiTenantEnvironment(thread);

		List<String> tenantOverrides = new ArrayList<String>();

		// Security and tenant qualification are switched off so the query sees rows of all
		// tenants, and distinct keeps each tenant ID once.
		INativeSQLBuilder builder = ((NativeSQLBuilder) dataProvider.getNativeSQLBuilder())
				.setSecurityEnabled(false).setTenantQualification(false)
				.select(NativeSQL.field("PC1", "pzTenantId", "pzTenantId"))
				.from(className, "PC1")
				.where(NativeSQL.filter("A", "PC1.pxObjClass", OperatorType.EQ, className, true),
						NativeSQL.filter("B", "PC1.pzInsKey", OperatorType.EQ, instanceKey, true),
						NativeSQL.filter("C", "PC1.pzTenantId", OperatorType.NEQ, "shared", true))
				.filterLogic("A AND B AND C").setMaxRecords(0).distinct();

		List<StringMap> results = dataProvider.executeNativeSQL(builder, thread);
		
		for (int i = 0; i < results.size(); i++) {
			String tenantId = results.get(i).getString("pzTenantId");
			// Rows with a null pzTenantId are left out of the list.
			if(tenantId != null){
				tenantOverrides.add(tenantId);
			}
		}

		return tenantOverrides;
	}

    @Override
    public boolean isStandardField(String field) {
        // pyClassName counts as standard here in addition to the base class's standard fields.
        return STANDARD_FIELDS.contains(field) || super.isStandardField(field);
    }
}
