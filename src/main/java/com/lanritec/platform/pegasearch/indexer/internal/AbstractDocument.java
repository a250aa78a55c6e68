/*
 * Builds the JSON document sent to the full-text search index for one clipboard instance page. It
 * also builds a reduced document for temporary indexes and a fixed dummy document. For a normal
 * page, getDocument resets per-document state and adds tenant and date-time fields. It then loads
 * the class's custom search model into modelFields, storeAllProps and relevantProperties before
 * calling processPage. The overridden hooks read that state to decide, per property, whether it is
 * stored, given the _m_ prefix, treated case-insensitively, appended to full-text content or
 * skipped. Because these fields are reassigned on every call, two documents built concurrently on
 * one instance would mix their state.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.structure.RelevantRecordSearchPropertyDefinitionFetcher;
import com.lanritec.platform.search.indexer.IndexExecutor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.simple.JSONObject;

public abstract class AbstractDocument extends AbstractBaseDocument{

    /**
     * Registers this class's revision identifier with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id: AbstractDocument.java 207693 2016-08-11 23:17:59Z ExampleUser $");
    protected static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractDocument");

    /**
     * These seven property names form STANDARD_FIELDS; when processStringMode writes one of them
     * as a plain field, the value goes through the indexer's size truncation.
     */
    public static final String INSKEY_FIELD = "pzInsKey";
    public static final String INSNAME_FIELD = "pxInsName";
    public static final String INSCLASS_FIELD = "pxObjClass";
    public static final String CREATE_OPERATOR_FIELD = "pxCreateOperator";
    public static final String UPDATE_OPERATOR_FIELD = "pxUpdateOperator";
    public static final String CREATE_DATETIME_FIELD = "pxCreateDateTime";
    public static final String UPDATE_DATETIME_FIELD = "pxUpdateDateTime";

    /**
     * Only added by processSpecialFields in a multi-tenant environment when the page carries
     * pzTenantId.
     */
    public static final String TENANTID_FIELD = "_tenantid";

    public static final String IS_EXTERNAL_FIELD = "_isexternal";

    /**
     * Written by getDummyDocument with the same fixed string as INSKEY_FIELD.
     */
    public static final String NAME_FIELD = "_instancename";

    public static final String DEFAULT_FIELD = "_content";

	/**
	 * Prepended to stored model fields after the leading dot is removed, so a stored ".Name" is
	 * written as "_m_Name".
	 */
	public static final String MODEL_PREFIX = "_m_";

	/**
	 * Third value of the stored flag besides "true" and "false", used for embedded single-page
	 * properties. Such a field is indexed under its plain path and, when the prefix is needed,
	 * also stored under the _m_ path.
	 */
	public static final String STORE_AND_FILTER = "StoreAndFilter";

	/**
	 * @param ftssettings - FTS settings  
	 * @param dtu - PRDateTimeUtils 
	 * @param dcache - FTSDataModelCacheImpl used to get the model page.
	 * @param drcache - FTSDataTagRelevantRecordsCacheImpl used to get the relevant records.
	 * @param indexer - reference to the indexer being used. 
	 * @param indexMetadataCache - cache used to resolve the base class of an index.
	 * @param isDedicatedIndex - whether the index is a dedicated index.
	 * @param isContentFieldPresent whether or not _content field present in new schema supported by FTS server.
	 */
	public AbstractDocument(FTSSettings ftssettings, PRDateTimeUtils dtu, FTSDataModelCacheImpl dcache, FTSDataTagRelevantRecordsCacheImpl drcache, IndexExecutor indexer, IndexMetadataCache indexMetadataCache,
			boolean isDedicatedIndex, boolean isContentFieldPresent) {
		// Wraps the relevant-records cache in a fetcher so the package-private constructor can
		// receive a fetcher directly.
		this(ftssettings, dtu, dcache, new RelevantRecordSearchPropertyDefinitionFetcher(drcache), indexer, indexMetadataCache, isDedicatedIndex, isContentFieldPresent);
	}

    @VisibleForTesting
	AbstractDocument(FTSSettings ftssettings, PRDateTimeUtils dtu, FTSDataModelCacheImpl dcache, RelevantRecordSearchPropertyDefinitionFetcher rrfetcher,
			IndexExecutor indexer, IndexMetadataCache indexMetadataCache, boolean isDedicatedIndex, boolean isContentFieldPresent) {
        super(ftssettings, dtu, isContentFieldPresent);
        this.dataModelCache = dcache;
        this.relevantRecordsCache = rrfetcher;
        this.indexer = indexer;
        this.isDedicatedIndex = isDedicatedIndex;
        this.indexMetadataCache = indexMetadataCache;
        // Each document builder gets its own mapper, used by addPropertyToAppropriateType to pick
        // the metadata key.
        this.metadataMapper = new MetadataMapper();
	}

    @Override
    public JSONObject getDocument(ClipboardPage instancePage, PRThread currentThread, boolean tempIndex,
            Map<String, List<String>> typeToPropertyList) throws DatabaseException, IOException {
        // Each key collects every value put under it, so a field written twice ends up as a
        // two-element list in the resulting JSON.
        Multimap<String, Object> jsonMap = ArrayListMultimap.create();
        try {
            if (tempIndex) {
                processTemporaryIndexFields(instancePage, jsonMap, currentThread);
            } else {
                // storeAllProps is reset to false before processModelFields, which sets it back to
                // true only when the class's model asks for all properties. Without the reset, a
                // previous document's setting would leak into this one.
                this.typeToPropertyList = typeToPropertyList;
                this.storeAllProps = false;
                processSpecialFields(instancePage, jsonMap, currentThread);
                processModelFields(instancePage, jsonMap, currentThread);
                processPage(instancePage, jsonMap, currentThread);
            }
        } finally {
            // Cleared in finally so additional fields gathered for this page never carry into the
            // next document, even when processing throws.
            addlFieldsMap.clear();
        }
        return new JSONObject(jsonMap.asMap());
    }

    protected void processTemporaryIndexFields(ClipboardPage instancePage, Multimap<String, Object> jsonMap,
            PRThread currentThread) throws DatabaseException, IOException {
        // A temporary index receives only the update time, the class and the key; no model or page
        // properties are read.
        processSpecialDateTimeField(AbstractDocument.UPDATE_DATETIME_FIELD, instancePage, jsonMap);
        jsonMap.put(AbstractDocument.INSCLASS_FIELD, instancePage.getString(AbstractDocument.INSCLASS_FIELD));
        jsonMap.put(AbstractDocument.INSKEY_FIELD, instancePage.getString(AbstractDocument.INSKEY_FIELD));
    }

    @Override
    public JSONObject getDummyDocument() throws IOException {
        Multimap<String, Object> jsonMap = ArrayListMultimap.create();
        // The same fixed string is written as instance name and key; processDummyFields then adds
        // the remaining dummy content.
        jsonMap.put(NAME_FIELD, "dummyindexasqwertyuiopasdf");
        jsonMap.put(INSKEY_FIELD, "dummyindexasqwertyuiopasdf");
        processDummyFields(jsonMap);
        return new JSONObject(jsonMap.asMap());
    }

    protected void processSpecialFields(ClipboardPage instancePage, Multimap<String, Object> jsonMap,
			PRThread currentThread) throws DatabaseException, IOException {
		// The tenant field is added only when both conditions hold; a single-tenant system never
		// writes it, even if the page has a tenant id.
		boolean isMT = IndexUtils.isMultiTenantEnvironment(currentThread); 
		String tenantid = getPropertyValueFromDocument(instancePage, "pzTenantId");
		if (isMT && (tenantid != null)) {
			jsonMap.put(AbstractDocument.TENANTID_FIELD, tenantid);
		}

		//Date time values that cannot be formatted are treated as corrupt:
		//instead of failing, the property is skipped and a warning is logged.
		processSpecialDateTimeField(AbstractDocument.CREATE_DATETIME_FIELD, instancePage, jsonMap);
		processSpecialDateTimeField(AbstractDocument.UPDATE_DATETIME_FIELD, instancePage, jsonMap);
	}

    @Override
    protected void processStringMode(ClipboardPage instancePage, Multimap<String, Object> jsonMap, boolean embeddedPage,
            boolean isPageListOrGroup, String currentName, ClipboardProperty cptemp, String tempname,
            String usableValue) {
        // A blank value produces no field at all, neither a stored model field nor a plain one.
        if (StringUtils.isBlank(usableValue))
            return;

        usableValue = getDateTimePropValue(cptemp, usableValue);
        // Built to match the modelFields keys, which keep a leading dot. For example, currentName
        // ".Address" and tempname "City" give ".Address.City".
        String strFieldName = currentName + "." + tempname;
        ModelFieldsProperties modelProperty = modelFields != null ? modelFields.get(strFieldName) : null;
        String pzInsKey = instancePage.getString(AbstractDocument.INSKEY_FIELD);

        // Runs first so the stored or _m_ field is written even when the early return below skips
        // the plain field.
        processStoredFieldsStringMode(jsonMap, pzInsKey, embeddedPage, isPageListOrGroup, strFieldName, cptemp,
                usableValue, modelProperty);

        // With a dedicated index that stores all properties, the field written by
        // processStoredFieldsStringMode is the only one; no plain-named duplicate is added.
        if (this.storeAllProps && isDedicatedIndex) {
            //Nothing more to add; the stored fields above already cover this property
            return;
        }

        //If the property is of embedded type then skip adding this to the JSONObject
        if (!embeddedPage 
                || "pxRouteTo".equals(tempname)
                || "pyWorkPartyUri".equals(tempname)) {
            // Only standard fields are truncated here; any other value is written in full.
            jsonMap.put(tempname, isStandardField(tempname) 
                    ? indexer.getTruncatedValueIfSizeExceeds(tempname, usableValue, pzInsKey) 
                    : usableValue);
            
            addPropertyToAppropriateType(cptemp.getType(), false, tempname,
                    modelProperty == null ? false : modelProperty.isDisableDataType(), isPageListOrGroup, resolveCaseInsensitivity(modelProperty, strFieldName));
        }
    }

    private void processStoredFieldsStringMode(Multimap<String, Object> jsonMap, String pzInsKey, boolean embeddedPage, boolean isPageListOrGroup, String strFieldName,
            ClipboardProperty cptemp, String usableValue, ModelFieldsProperties modelProperty) {
        // Remains null, and nothing is written, when all properties are not stored, no model entry
        // exists and the field is not a relevant record.
        String storedValue = null;
        char type = cptemp.getType();
        boolean isCaseInsensitive = resolveCaseInsensitivity(modelProperty, strFieldName);
        
        // When storing all properties: top-level gives "true"; an embedded single page gives
        // STORE_AND_FILTER; an embedded list or group gives "false". A list or group is also
        // forced to text type.
        if (this.storeAllProps) {
            if (embeddedPage) {
                if (isPageListOrGroup)
                    storedValue = "false";
                else
                    storedValue = STORE_AND_FILTER;
            } else {
                storedValue = "true";
            }
            type = isPageListOrGroup ? 'T' : type; // set type to text for page list
        } else if (modelProperty != null) {
            // Otherwise the flag that addPropertyToModelFields computed for this path is used.
            storedValue = modelProperty.getStoredValue();
        }
        
        // A data-tag relevant record always forces "true", overriding both earlier branches,
        // including "false" for list entries.
        if (isDataTagRelevantRecordPresent(strFieldName)) {
            if(oLog.isDebugEnabled()){
                oLog.debug("The " + strFieldName + " is added to index because it is a relevant record.");    
            }
            storedValue = "true";
        }

        if (storedValue != null)
            addModelFieldToDocument(strFieldName, usableValue, jsonMap, pzInsKey, storedValue, 
                    type, modelProperty == null ? false : modelProperty.isDisableDataType(), cptemp.getName(), isPageListOrGroup, isCaseInsensitive);

    }

    @Override
    protected void additionalProcessingForStringListOrGroup(Multimap<String, Object> jsonMap, String currentName,
            String tempname, String tempValue, String pzInsKey) throws IOException {
        String strFieldName = currentName + "." + tempname;
        // A list or group entry is added as unstored text with its data type disabled when all
        // properties are kept, the path is a model field, or it is a relevant record. Any other
        // entry adds nothing here.
        if (this.storeAllProps || isModelField(strFieldName)) {
            addModelFieldToDocument(strFieldName, tempValue, jsonMap, pzInsKey, "false", 'T', true, tempname, false, false);
        } else if(isDataTagRelevantRecordPresent(strFieldName)){
            if(oLog.isDebugEnabled()){
                oLog.debug("The " + strFieldName + " is added to index because it is a relevant record.");    
            }
            addModelFieldToDocument(strFieldName, tempValue, jsonMap, pzInsKey, "false", 'T', true, tempname, false, false);
        }
    }

    private boolean isModelField(String strFieldName) {
        return modelFields != null && modelFields.containsKey(strFieldName);
    }

    private void addModelFieldToDocument(String strFieldName, String usableValue, Multimap<String, 
    		Object> jsonMap, String pzinskey, String isStored, char type, boolean disableDataType, String name, 
    		boolean isPageListorGroup, boolean isCaseInsensitive) {
        // The leading dot is removed so ".Address.City" becomes "Address.City" before any prefix
        // is applied.
        String strFieldName1 = strFieldName;
        if (strFieldName1.charAt(0) == '.')
            strFieldName1 = strFieldName1.substring(1);
        
        // Trace on a non-dedicated index: ".Name" with "true" gives isTopLevelPropStore true, so
        // the value is truncated and put under "_m_Name". With STORE_AND_FILTER,
        // isTopLevelPropStore is false but isPropertyStored is true.
        boolean isTopLevelPropStore = ("true".equalsIgnoreCase(isStored) && isModelPrefixNeeded());
        boolean isPropertyStored = ("true".equalsIgnoreCase(isStored) || isStored.equalsIgnoreCase(STORE_AND_FILTER));
        String fieldNameWithModelfields = MODEL_PREFIX + strFieldName1;
        strFieldName1 = ( isTopLevelPropStore ? fieldNameWithModelfields : strFieldName1 );
        // With nested support, the value goes under the clipboard property's own name instead of
        // the flattened path.
        name = ftssettings.isNestedSupportEnabled() ? name : strFieldName1;
        addToJsonMapCheckingValueLength(jsonMap, name, usableValue, pzinskey, isTopLevelPropStore, isCaseInsensitive);
        
        addPropertyToAppropriateType(type, isPropertyStored, strFieldName1, disableDataType, isPageListorGroup, isCaseInsensitive);

        // A store-and-filter property gets a second, truncated and stored copy, registered with
        // case insensitivity off. Without nested support this copy uses the _m_ path, while the
        // first put above used the plain path.
        if (isStored.equalsIgnoreCase(STORE_AND_FILTER) && isModelPrefixNeeded()) {
            // Store-and-filter properties additionally get a stored field (the _m_ prefixed one unless nested support is enabled)
            if (ftssettings.isNestedSupportEnabled()) {
                jsonMap.put(name,  indexer.getTruncatedValueIfSizeExceeds(name, usableValue, pzinskey));
            } else {
                jsonMap.put(fieldNameWithModelfields, indexer.getTruncatedValueIfSizeExceeds(name, usableValue, pzinskey));
            }
            addPropertyToAppropriateType(type, true, fieldNameWithModelfields, disableDataType, isPageListorGroup, false);
        }
    }
    
    /* Loads the custom search model of the instance class (model fields and the ReturnAllProperties flag) and its relevant records */
    protected void processModelFields(ClipboardPage instancePage, Multimap<String, Object> jsonMap,
			PRThread currentThread) throws IOException {
		String tenantid = instancePage.getStringIfPresent("pzTenantId");
		String strClass = instancePage.getStringIfPresent(AbstractDocument.INSCLASS_FIELD);
		ClipboardPage modelPage = null;

        // The model entry may be null (no custom search model), in which case modelFields stays
        // null for this document. relevantProperties is still refreshed below.
        modelFields = null;
        CachedEntry modelEntry = dataModelCache.get(strClass, tenantid, currentThread, ftssettings.useDataInstances());
        if (modelEntry != null) {
			modelPage = modelEntry.getModelPage();
			String pageClass = modelPage.getString("pxObjClass");
			// Two model shapes are handled: a Data-CustomProperties-Search page becomes
			// per-property rules in modelFields, while any other page class writes its listed
			// values directly.
			boolean isDataInstance = "Data-CustomProperties-Search"
					.equalsIgnoreCase(pageClass);
			if (isDataInstance) {
				modelFields = new HashMap<String, ModelFieldsProperties>();
				// May set storeAllProps to true; it is never set back to false here, because
				// getDocument already reset it.
				boolean isReturnAllProp = isReturnAllPropsEnabled(currentThread, tenantid,
                            modelPage);
				if (isReturnAllProp) {
					this.storeAllProps = true;
					if (oLog.isDebugEnabled())
						oLog.debug("Include all proprties in search results option is enabled for the class : "
								+ strClass);
				}
				
				// process only if it is custom index data instance
				ClipboardProperty cpIndexProperty = modelPage
						.getProperty("pyFTSIndexProperties");
				// Each entry describes one property path with its stored, full-text, data-type and
				// case-insensitivity flags.
				Iterator itSearchProps = cpIndexProperty.iterator();
				while (itSearchProps.hasNext()) {
					ClipboardProperty cpChild = (ClipboardProperty) itSearchProps.next();
					ClipboardPage modelPageTemp = cpChild.getPageValue();
					String propName = modelPageTemp.getProperty("pyPropertyName").getStringValue();
					boolean isStoredField = StringUtils.interpretBoolean(
							modelPageTemp.getProperty("pyIsReturnableInSearch").getStringValue());
					boolean isFullTextSearchable = StringUtils.interpretBoolean(
							modelPageTemp.getProperty("pyIsFullTextSearchable").getStringValue());
					
					boolean disableDataType = StringUtils.interpretBoolean(
							modelPageTemp.getProperty("pyDisableDataType").getStringValue());

					boolean availableForCaseInsensitiveSearch = resolveCaseInsensitivity(modelPageTemp);
					addPropertyToModelFields(propName, instancePage, isStoredField,
							isFullTextSearchable, disableDataType, availableForCaseInsensitiveSearch);
				}
			} else {
				// In this branch modelFields stays null, so the hooks treat every property as
				// having no model entry.
				processPYSearchModelFlow(instancePage, jsonMap, modelPage);
			}			
        }
        if (oLog.isDebugEnabled() && modelFields != null) {
            oLog.debug("List of custom index fields for class " + strClass
                    + " are " + modelFields);
        }

        // Refreshed for every document, with or without a model, so relevant-record checks always
        // use this class and tenant.
        relevantProperties = relevantRecordsCache.getRelevantRecords(strClass, tenantid, currentThread);
	}

	private boolean isReturnAllPropsEnabled(PRThread currentThread, String tenantid, ClipboardPage modelPage) {
		
		// Defaults to the flag on the class's own model page.
		boolean isReturnAllProp = StringUtils.interpretBoolean(
		        modelPage.getProperty("pyIsReturnAllPropertiesInSearch").getStringValue());
		
		ClipboardPage modelPageTemp = null;
		String indexName = modelPage.getString("pyIndexName");
		// When the model names an index, the flag on the model cached for that index's base class
		// takes precedence. If that class has no cached model page, the class's own flag stands.
		if(!StringUtils.isBlank(indexName)){
			String baseClassName = indexMetadataCache.getBaseClassName(indexName);
			CachedEntry cachedEntry = dataModelCache.get(baseClassName, tenantid, currentThread, ftssettings.useDataInstances());
			if(null != cachedEntry && null != cachedEntry.getModelPage()){
				modelPageTemp = cachedEntry.getModelPage();
				isReturnAllProp = StringUtils.interpretBoolean(
			            modelPageTemp.getProperty("pyIsReturnAllPropertiesInSearch").getStringValue());
				
			}
		}
		return isReturnAllProp;
	}

	private void processPYSearchModelFlow(ClipboardPage instancePage, Multimap<String, Object> jsonMap, 
			ClipboardPage modelPage) throws IOException {
		ClipboardProperty cpIndexProperty = modelPage
				.getProperty("pyProperties");
		// Each listed property that is present and non-empty on the instance is written as a
		// single _m_ field, truncated by the indexer. Absent or empty properties are skipped.
		Iterator itSearchProps = cpIndexProperty.iterator();
		while (itSearchProps.hasNext()) {
			ClipboardProperty cpChild = (ClipboardProperty) itSearchProps.next();
			ClipboardPage modelPageTemp = cpChild.getPageValue();
			String strPropertyName = modelPageTemp.getProperty("pyPropertiesName").getStringValue();
			ClipboardProperty cpTemp = instancePage.getIfPresent(strPropertyName);
			if(cpTemp != null && !cpTemp.isEmpty()) {
				// For example, ".Title" is written as "_m_Title".
				if (strPropertyName.charAt(0) == '.')
					strPropertyName = strPropertyName.substring(1);
				jsonMap.put(MODEL_PREFIX + strPropertyName, 
						indexer.getTruncatedValueIfSizeExceeds(strPropertyName, cpTemp.getStringValue(), instancePage.getString(AbstractDocument.INSKEY_FIELD)));
			}
		}
	}

	// handling the searchable flags
	private void addPropertyToModelFields(String reference,
			ClipboardPage instancePage, boolean isStoredField,
			boolean isFullTextSearchable, boolean disableDataType, boolean availableForCaseInsensitiveSearch) {
		// '(' and ')' act as separate delimiters. ".Addresses().City" splits into ".Addresses" and
		// ".City", giving two tokens and the path ".Addresses.City". ".Tags()" gives one token,
		// ".Tags".
		StringTokenizer st = new StringTokenizer(reference, "()");
		StringBuilder sbPropertyPath = new StringBuilder();
		String storedValue = Boolean.toString(isStoredField);
	    String propName;
	    int i = 0;
		
		// Embedded single page property (no list/group): store it as store-and-filter
		if(reference.indexOf("()") < 0 && reference.lastIndexOf(".") > 1)
		{
			storedValue = isStoredField ? AbstractDocument.STORE_AND_FILTER : storedValue;
		}
		
		while (st.hasMoreTokens()) {
			propName = st.nextToken();
			sbPropertyPath.append(propName);
			i++;
		}
		// Storing is refused for lists: more than one token means a list or group with embedded
		// properties, and one token with "()" means a value list or group. Both are logged and
		// downgraded to "false".
		if(isStoredField) {
			if(i> 1) {
				oLog.error("Embedded properties of type list/group cannot be stored, ignoring the IsAvailableInSearchResults option");
				storedValue = "false";
			}
			else if(i== 1 && reference.indexOf("()")> 0) {
				oLog.error("ValueList/ValueGroup properties cannot be stored, ignoring the IsAvailableInSearchResults option");
				storedValue = "false";
			}
		}
		String propertyPath = sbPropertyPath.toString();
		// Keyed by the path with the parentheses removed; a second entry for the same path
		// replaces the first.
		modelFields.put(propertyPath, new ModelFieldsProperties(storedValue, isFullTextSearchable, disableDataType, availableForCaseInsensitiveSearch));				
	}
	
	protected void processSpecialOperatorField(String strFieldName, ClipboardPage instancePage,
			Multimap<String, Object> jsonMap) throws IOException {
		// Always reads the update operator, whatever strFieldName is. Text from the first '@'
		// onward is dropped, so "jdoe@org" is written as "jdoe". Nothing is written when the
		// property is absent.
		String operatorField = instancePage.getStringIfPresent(AbstractDocument.UPDATE_OPERATOR_FIELD);
		if (operatorField!= null) {
			if (operatorField.indexOf("@") !=-1) {
				operatorField = operatorField.substring(0, operatorField.indexOf('@'));
			}

			jsonMap.put(strFieldName, operatorField);
		}
	}

	protected void processSpecialDateTimeField(String propertyName, ClipboardPage instancePage, 
	        Multimap<String,Object> jsonMap) throws IOException {
		String pzinskey = getPropertyValueFromDocument(instancePage, "pzInsKey");
		String strDateTime = instancePage.getStringIfPresent(propertyName);
		// A blank or absent value writes nothing and logs nothing.
		if (StringUtils.isBlank(strDateTime)) return;
		String strFormattedVal = formattedDateTime(strDateTime);
		// When the formatter returns null, the field is left out and a warning names the property,
		// its raw value and the instance key, rather than failing the document.
		if(strFormattedVal != null) {
			jsonMap.put(propertyName, strFormattedVal);
		}else {
			oLog.warn("Instance contains a corrupt value for property [%s], value [%s], key [%s]", propertyName, strDateTime, pzinskey);
		}
	}

        
    public boolean isStandardField(String fieldName){
        return STANDARD_FIELDS.contains(fieldName);
    }
    
    /**
     * Unmodifiable set built once at class load from the seven instance and audit field names
     * above.
     */
    private static final Set<String> STANDARD_FIELDS;

    static {
        final Set<String> fields = new HashSet<String>();
        fields.add(INSKEY_FIELD);
        fields.add(INSNAME_FIELD);
        fields.add(INSCLASS_FIELD);
        fields.add(CREATE_OPERATOR_FIELD);
        fields.add(UPDATE_OPERATOR_FIELD);
        fields.add(CREATE_DATETIME_FIELD);
        fields.add(UPDATE_DATETIME_FIELD);

        STANDARD_FIELDS = Collections.unmodifiableSet(fields);
    }
	
	/**
	 * Indexing rules for one model-field path, as read from the custom search model.
	 */
	private class ModelFieldsProperties{
		/**
		 * One of "true", "false" or STORE_AND_FILTER.
		 */
		private String storedValue;
		private boolean includeInFullTextSearch;
		private boolean disableDataType;
		private final boolean availableForCaseInsensitiveSearch;
		
		public ModelFieldsProperties(String storedValue, boolean includeInFullTextSearch, boolean disableDataType, boolean csi) {
			this.storedValue = storedValue;
			this.includeInFullTextSearch = includeInFullTextSearch;
			this.disableDataType = disableDataType;
			this.availableForCaseInsensitiveSearch = csi;
		}

		public String getStoredValue() {
			return storedValue;
		}

		public boolean getIncludeInFullTextSearch() {
			return includeInFullTextSearch;
		}
		
		public boolean isDisableDataType() {
			return disableDataType;
		}

		boolean isAvailableForCaseInsensitiveSearch() {
			return availableForCaseInsensitiveSearch;
		}
	}
	
	/**
	 * Property names skipped during indexing unless the same path is declared as a model field.
	 * The two date-time fields here are still written by processSpecialFields.
	 */
	private static final Set<String> stopFields = new HashSet<String>();
	static {
		stopFields.add("pyJavaStream");
		stopFields.add("pyTaskStatusXml");
		stopFields.add("pyXmlForHtml");
		stopFields.add("pyXMLSignature");
		stopFields.add("pzStatus");
		stopFields.add("pyVisioBinary");
		stopFields.add("pyAttachStream");
		stopFields.add("pyToolBarSettings");
		stopFields.add("pxCreateDateTime");
		stopFields.add("pxUpdateDateTime");
		stopFields.add("pyResolvedTimestamp");
	}

	/**
	 * Null when the class has no Data-CustomProperties-Search model; keys keep their leading dot.
	 */
	private Map<String, ModelFieldsProperties> modelFields;
	private FTSDataModelCacheImpl dataModelCache;
	private RelevantRecordSearchPropertyDefinitionFetcher relevantRecordsCache;
	private IndexExecutor indexer;
	/**
	 * Keys are upper-case paths without their first character. Starts empty so lookups before the
	 * first processModelFields find nothing.
	 */
	private Map<String, StringMap> relevantProperties = ImmutableMap.of();
	private boolean storeAllProps;
	private boolean isDedicatedIndex;
	private final MetadataMapper metadataMapper;
	private IndexMetadataCache indexMetadataCache;

	private boolean canIncludeToFTSFields(String fieldName) {
		// Parsed as !useDataInstances || (isModelField && includeInFullTextSearch). Without data
		// instances every field qualifies; otherwise only model fields flagged full-text
		// searchable qualify.
		return !ftssettings.useDataInstances() || isModelField(fieldName) && modelFields.get(fieldName).getIncludeInFullTextSearch();
	}

	private boolean isModelPrefixNeeded() {
		// False only for a dedicated index that stores all properties; that is the only case where
		// stored fields are not given the _m_ prefix.
		return !isDedicatedIndex || !storeAllProps;
	}

	@Override
	protected void addPropertyToAppropriateType(char charType, boolean isStored, String fieldName, boolean disableDataType, boolean isPageListorGroup, boolean isCaseInsensitive) {
		super.addPropertyToAppropriateType(charType, isStored, fieldName, disableDataType, isPageListorGroup, isCaseInsensitive);
		// Extra metadata is recorded only for dedicated indexes or case-insensitive fields.
		// Outside a dedicated index, or with the data type disabled, the type resolves as text
		// 'T'.
		if(isDedicatedIndex || isCaseInsensitive) {
			char typeToResolve = (disableDataType || isDedicatedIndex==false) ? 'T' : charType;
			// Case insensitivity is dropped for the non-text types. A case-insensitive 'D' on a
			// non-dedicated index resolves as 'T' with case insensitivity false. A null key adds
			// nothing.
			String allPropsSuffix = metadataMapper.getMetadataKeyBasedOnPropTypeAndStore(typeToResolve, isStored, isCaseInsensitive && !skipCaseInsensitivity(charType), storeAllProps, isDedicatedIndex);
			if(allPropsSuffix != null) {
				addPropertyToTypeList(allPropsSuffix, fieldName);
			}
		}
	}
	
	private boolean skipCaseInsensitivity(char type) {
		return nonTextTypes.contains(type);
	}
	
	private static final Set<Character> nonTextTypes = ImmutableSet.of('D','M','R','E','N');
	@Override
	protected boolean skipIndexingField(String strFieldName, ClipboardPage instancePage, String currentName) {
		// A stop field is skipped unless currentName plus "." plus the field name is a model
		// field.
		boolean skipField = stopFields.contains(strFieldName) &&
				!isModelField(currentName + "." + strFieldName);
		String pclass = instancePage.getString("pxObjClass");
		// pyFileSource is always skipped for Rule-File-Binary and Data-Content-Image pages, even
		// when it is a model field.
		boolean pyFileSourceAndBinaryClass = "pyFileSource".equals(strFieldName) && 
				("Rule-File-Binary".equals(pclass) || "Data-Content-Image".equals(pclass)); 
		skipField = skipField || pyFileSourceAndBinaryClass;
		return skipField;
	}

	@Override
	protected boolean shouldAppendToContent(String currentName, String tempName) {
		// Everything goes to full-text content unless only selected fields are configured, in
		// which case canIncludeToFTSFields decides.
		return !ftssettings.includeOnlySelectedFieldsInFullTextSearch() || canIncludeToFTSFields(currentName + "." + tempName);
	}
	
	private boolean resolveCaseInsensitivity(ModelFieldsProperties modelProperty, String fieldName) {
		// Reads the relevant record's AllowCaseInsensitivity, which parses as false unless it is
		// "true" ignoring case.
		Optional<Boolean> dordCI = getDataTagRelevantRecord(fieldName).map(sm -> sm.getString("AllowCaseInsensitivity")).map(Boolean::valueOf);
		boolean cspCI = modelProperty != null && modelProperty.isAvailableForCaseInsensitiveSearch();
		boolean result;
		// Decision table. With neither source, the result follows storeAllProps. With only the
		// model, its flag is used. With only the relevant record, its value is used. With both,
		// both must be true; a model true and record "false" gives false.
		if(modelProperty == null && !dordCI.isPresent()) {
			result = storeAllProps;
		} else if(!dordCI.isPresent()) {
			result = cspCI;
		} else if(modelProperty == null) {
			result = dordCI.orElse(Boolean.FALSE);
		} else {
			result = cspCI && dordCI.orElse(Boolean.FALSE);
		}
		return result;
	}
	
	private boolean resolveCaseInsensitivity(ClipboardPage propPage) {
		String caseInsensitiveStringValue = propPage.getProperty("pyAllowCaseInsensitiveIndexing").getStringValue();
		// A blank setting counts as enabled, so a model entry without this property is indexed
		// case-insensitively.
		return StringUtils.isBlank(caseInsensitiveStringValue) || StringUtils.interpretBoolean(caseInsensitiveStringValue);
	}
	
	private boolean isDataTagRelevantRecordPresent(String fieldName){
	    return getDataTagRelevantRecord(fieldName).isPresent();
	}
	
	private Optional<StringMap> getDataTagRelevantRecord(String fieldName){
        // The first character, normally the leading dot, is dropped before upper-casing, so
        // ".Address.City" is looked up as "ADDRESS.CITY".
        return Optional.ofNullable(relevantProperties.get(fieldName.substring(1).toUpperCase()));
    }
	
	private void addToJsonMapCheckingValueLength(Multimap<String,Object> jsonMap, String name, String value, String pzInsKey,
			boolean isTopLevelPropStore, boolean isCaseInsensitive) {
		// Top-level stored values are truncated by the indexer.
		if(isTopLevelPropStore){
			jsonMap.put(name, indexer.getTruncatedValueIfSizeExceeds(name, value, pzInsKey));
		}else{
			// For case-insensitive fields or a dedicated all-properties index, a value longer than
			// 8191 characters only logs a warning. The full value is still put, with no
			// truncation.
			if((isCaseInsensitive || (this.storeAllProps && isDedicatedIndex))) {
				if(value.length() > 8191) {
					oLog.warn("Property {} for pzInsKey {} exceeds limit for text fields ({} bytes). This may cause incorrect results for subset of queries.", name, pzInsKey, 8191);
				}
			}
			jsonMap.put(name, value);
		}
	}
}
