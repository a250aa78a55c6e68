package com.lanritec.platform.search.indexmanager.internal;

import com.google.common.util.concurrent.Striped;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.BooleanField;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.DateField;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.DynamicTemplate;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.MatchCondition;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.NestedField;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.NumericField;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.StringField;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.indexmanager.IndexDeleteResult;
import com.lanritec.platform.search.searchmanager.internal.InvalidStateException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public abstract class AbstractIndexAdmin implements IndexAdmin {
	
	@SuppressWarnings("squid:S1144")
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * <p>
	 * Stripes provide fine grained locking per index name rather than a single
	 * lock for all indices. Operations on the same index are serialized, while
	 * operations on different indices do not block each other.
	 * </p>
	 */
	protected Striped<Lock> locks = Striped.lazyWeakLock(5);

	public static final LogHelper oLog = new LogHelper("PegaSearch.IndexManager.ESIndexAdmin");

	protected static final int DEFAULT_NUM_MAPPINGS = 5000;

	static final String INDEX_CREATION_DATE = "index.creation_date";
	static final long DEFAULT_INDEX_CREATION_DATE = 0;
	
	protected SearchProvider searchProvider;

	public AbstractIndexAdmin(SearchProvider searchProvider) {
		this.searchProvider = searchProvider;
	}

	protected void validateIndexName(String indexName) {
		if (StringUtils.isBlank(indexName)) {
			throw new InvalidStateException("Index name can not be null or empty");
		}
	}

	protected void validateIndexRequestContent(IndexRequestContent indexContent) {
		if (null == indexContent) {
			throw new InvalidStateException("IndexContentHolder can not be null");
		}
	}

	/**
	 * Builds the settings and mappings of the index to be created.
	 * Returns null if they can not be built.
	 *
	 */

	protected Map<String, Object> computeCreateIndexRequestJSON(IndexRequestContent indexMetadata) {
		String indexType = "def";
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		try {
			jsonMap.put("settings", createIndexSetting(indexMetadata));
			jsonMap.put("mappings", createIndexMapping(indexMetadata, indexType));
		} catch (IOException e) {
			return null;
		}
		return jsonMap;
	}

	private Map<String, Object> createIndexMapping(IndexRequestContent indexContent, String indexType)
			throws IOException {
		XContentBuilder mapping = XContentFactory.jsonBuilder();
		mapping.startObject().startObject(indexType);
		mapping.field("date_detection", false).field("numeric_detection", false);
		mapping.startObject("_source").field("enabled", indexContent.isSourceEnabled()).endObject();
		mapping.startObject("_all").field("enabled", Boolean.FALSE).endObject();
		addPropertyMapping(mapping, indexContent);
		addDynamicTemplates(mapping, indexContent);
		mapping.endObject();
		mapping.endObject();
		mapping.close();

		return XContentHelper.convertToMap(mapping.bytes(), false, XContentType.JSON).v2();
	}

	protected void addDynamicTemplates(XContentBuilder mapping, IndexRequestContent indexContent) throws IOException {
		if (indexContent.getDynamicTemplates().isEmpty()) {
			return;
		}
		mapping.startArray("dynamic_templates");
		for (DynamicTemplate t : indexContent.getDynamicTemplates()) {
			mapping.startObject().startObject(t.getTemplateName());
			
			validateTemplateDefiniton(t);
			// match conditions
			for (MatchCondition condition : t.getMatchConditions()) {
				mapping.field(condition.getType().asString(),condition.getPattern());			
			}
			mapping.startObject("mapping");
			additionalSettingsForDynamicTemplateFields(mapping, t.getMappingDefinition());
			mapping.endObject().endObject();
			mapping.endObject();
		}
		mapping.endArray();
	}

	private void validateTemplateDefiniton(DynamicTemplate t) {
		if (t.getMatchConditions().isEmpty()) {
			throw new IllegalArgumentException("Dynamic Template should have atleast 1 MatchCondition specfied.");
		}
		if (t.getMappingDefinition() == null) {
			throw new IllegalArgumentException("Dynamic Template should have the mapping definition associated to it");
		}
	}

	private void additionalSettingsForDynamicTemplateFields(XContentBuilder mapping, Field field) throws IOException {
		mapping.field("norms", Boolean.FALSE);
		StringField stringField = (StringField)field;
		mapping.field("index", stringField.isSearchable());
		mapping.field("type", stringField.analyzeField() ? "text" : "keyword");
		if(stringField.analyzeField()){
			mapping.field("fielddata", stringField.isFieldDataEnabled());
		}
		mapping.field("store", stringField.isRetrievable());
		if (!stringField.getCopyToFields().isEmpty()){
			mapping.field("copy_to", stringField.getCopyToFields());
		}
		addMultiFieldsToMapping(mapping, field);
	}
	
	private void addPropertyMapping(XContentBuilder mapping, IndexRequestContent indexContent) throws IOException {
		if (indexContent.getFields().isEmpty()) {
			return;
		}
		mapping.startObject("properties");
		for (Field field : indexContent.getFields()) {
			mapping.startObject(field.getFieldName());
			addFieldToMapping(mapping, field);
			mapping.endObject();
		}
		mapping.endObject();
	}

	private void addNestedFieldsToMapping(XContentBuilder mapping, NestedField field) throws IOException {
		List<Field> nestedFields = field.getFields();
		if(nestedFields != null && !nestedFields.isEmpty()){
			for (Field nestedField : nestedFields) {
				mapping.startObject(nestedField.getFieldName());
				addFieldToMapping(mapping, nestedField);
				mapping.endObject();
			}
		}
	}

	private void addMultiFieldsToMapping(XContentBuilder mapping, Field field) throws IOException {
		if (!(field instanceof StringField)){
			oLog.warnForced("MultiFields is supported only for String types. Ignoring the multifield configuration set on field "+
							field.getFieldName());
			return;
		}
		List<Field> multiFields = ((StringField)field).getMultiFields();
		if(multiFields != null && !multiFields.isEmpty()){
			mapping.startObject("fields");
			for (Field multiField : multiFields) {
				mapping.startObject(multiField.getFieldName());
				addFieldToMapping(mapping, multiField);
				mapping.endObject();
			}
			mapping.endObject();
		}
	}


	private void addFieldToMapping(XContentBuilder mapping, Map<String, Object> properties) throws IOException {
		for (Map.Entry<String, Object> prop : properties.entrySet()) {
			// Ignore multi-fields and nested fields.
			if (!prop.getKey().equals("fields") && !prop.getKey().equals("nested_fields")) {
				mapping.field(prop.getKey(), prop.getValue());
			}
		}
	}
	

	private void addFieldToMapping(XContentBuilder mapping, Field field) throws IOException {
		switch (field.getFieldType()) {
		case STRING:
			StringField stringField = (StringField)field;
			addSpecificStringAttrs(mapping, stringField);
			mapping.field("store", stringField.isRetrievable());
			if (!stringField.getCopyToFields().isEmpty()){
				mapping.field("copy_to", stringField.getCopyToFields());
			}
			addMultiFieldsToMapping(mapping, field);
			break;
		case NESTED:
			NestedField nestedField = (NestedField)field;
			mapping.field("type", field.getFieldType().asString());
			mapping.startObject("properties");
			addNestedFieldsToMapping(mapping, nestedField);
			mapping.endObject();
			break;
		case BOOLEAN:
			BooleanField boolField = (BooleanField)field;
			mapping.field("type", field.getFieldType().asString());
			addIndexAttrValue(mapping, boolField.isSearchable());
			mapping.field("store", boolField.isRetrievable());
			break;
		case DATETIME:
			DateField dateField = (DateField)field;
			mapping.field("type", field.getFieldType().asString());
			addIndexAttrValue(mapping, dateField.isSearchable());
			mapping.field("store", dateField.isRetrievable());
			if(!StringUtils.isBlank(dateField.getDateFormat())) {
				mapping.field("format", dateField.getDateFormat());
			}
			break;
		case DOUBLE:
			NumericField numericField = (NumericField)field;
			mapping.field("type", field.getFieldType().asString());
			addIndexAttrValue(mapping, numericField.isSearchable());
			mapping.field("store", numericField.isRetrievable());
			break;
		default:
			break;
		}

	}
	
	private void addSpecificStringAttrs(XContentBuilder mapping, StringField stringField) throws IOException {
		mapping.field("norms", Boolean.FALSE);
		mapping.field("index", stringField.isSearchable());
		if (stringField.analyzeField()){
			mapping.field("type", "text");
			mapping.field("fielddata", stringField.isFieldDataEnabled());
		} else {
			mapping.field("type", "keyword");
			mapping.field("ignore_above", 8191);
		}

		if (stringField.getAnalyzer().isPresent()) {
			mapping.field("analyzer", stringField.getAnalyzer().get());
		}
	}
	
	
	protected void addIndexAttrValue(XContentBuilder mapping, boolean isSearchable) throws IOException {
		mapping.field("index", isSearchable);
	}

	private Map<String, Object> createIndexSetting(IndexRequestContent indexContent) throws IOException {
		XContentBuilder setting = XContentFactory.jsonBuilder();
		setting.startObject().field("number_of_shards", indexContent.getNumberOfShards())
				.field("number_of_replicas", indexContent.getNumberOfReplicas())
				.field("refresh_interval", "5s")
				.field("index.mapping.total_fields.limit", DEFAULT_NUM_MAPPINGS);
		addAnalysisSettings(setting);
		setting.endObject();
		setting.close();
		return XContentHelper.convertToMap(setting.bytes(), false, XContentType.JSON).v2();
	}
	

	/** Sets up the analysis settings. A pattern tokenizer is
	 * registered only when the pega analyzer plugin is not available.
	 */
	private void addAnalysisSettings(XContentBuilder setting) throws IOException {
		setting.startObject("index").startObject("analysis");
		addFilters(setting);
		setting.startObject("analyzer");
		addDefaultAnalyzer(setting);
		addKeywordCaseInsensitiveAnalyzer(setting);
		setting.endObject();
		if (!isPegaAnalyzerPluginAvailable()){
			setting
			.startObject("tokenizer")
				.startObject("pega_tokenizer")
					.field("type", "pattern")
					.field("pattern", "([a-zA-Z0-9-%!._@]+|[^\\u0000-\\u007F]|\\w)+")
					.field("group", "0")
				.endObject()
			.endObject();	
		}
		setting.endObject().endObject();
	}
	
	private void addFilters(XContentBuilder setting) throws IOException {
		setting.startObject("filter")
		.startObject("max_token_length_filter")
		.field("type", "length")
		.field("max", 8191)
		.endObject()
		.endObject();
	}

	private void addKeywordCaseInsensitiveAnalyzer(XContentBuilder setting) throws IOException{
		setting.startObject("keyword_case_insensitive")
		.field("type", "custom")
		.field("tokenizer","keyword")
		.array("filter", "uppercase", "max_token_length_filter")
		.endObject();
	}

	protected void addDefaultAnalyzer(XContentBuilder setting) throws IOException{
		setting.startObject("default")
		.field("type", "pega_analyzer")
		.endObject();
	}

	@Override
	public void updateRefreshInterval(String interval, String indexName) {
		validateIndexName(indexName);
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("index.refresh_interval", interval);
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			executeUpdateSettings(indexName, settings);
		} finally {
			lock.unlock();
		}
	}
	
	protected abstract void executeUpdateSettings(String indexName, Map<String, Object> settings);
	
	@Override
	public void refreshIndex(String indexName) {
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			executeRefreshRequest(indexName);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void updateReplicaCount(int count, String indexName) {
		validateIndexName(indexName);
		if(count < 0) {
			throw new IllegalArgumentException("Please specify a non negative value for count");
		}
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("number_of_replicas", count);
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			oLog.infoForced("updating replica count of index [%s] to [%d]", indexName, Integer.valueOf(count));
			executeUpdateSettings(indexName, settings);
		} finally {
			lock.unlock();
		}
	}

	protected abstract void executeRefreshRequest(String indexName);

	@Override
	public void optimizeIndex(String indexName) {
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			executeOptimizeIndex(indexName);
		} finally {
			lock.unlock();
		}
	}
	
	protected abstract void executeOptimizeIndex(String indexName);


	@Override
	public void openIndex(String indexName) {
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			executeOpenRequest(indexName);
		} finally {
			lock.unlock();
		}
	}
	
	protected abstract void executeOpenRequest(String indexName);
	
	protected abstract void executeCloseRequest(String indexName);
	
	protected abstract void executeDeleteRequest(String indexName);
	
	protected abstract boolean executeIndexExists(String indexName);

	@Override
	public void closeIndex(String indexName) {
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			executeCloseRequest(indexName);

		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public void deleteIndex(String indexName) {
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			executeDeleteRequest(indexName);
		} finally {
			lock.unlock();
		}
	}
	
	@SuppressWarnings("squid:S2226")
	@Override
	public IndexDeleteResult tryDeleteIndex(String indexName)  {
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);
		lock.lock();
		try {
			executeDeleteRequest(indexName);
			return IndexDeleteResult.DELETED;
		} catch (IndexNotFoundException e) {
			return IndexDeleteResult.INDEX_NOT_FOUND;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean truncateIndex(String indexName) {
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);

		try {
			lock.lock();
			// Deletes data from index except MetaInfo and KeyPropertyInfo
			// document
			return executeTruncateIndex(indexName);
		} finally {
			lock.unlock();
		}
	}

	protected abstract boolean executeTruncateIndex(String indexName);

	protected BoolQueryBuilder getTruncateIndexBoolQueryBuilder() {
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		queryBuilder.mustNot(
				QueryBuilders.termQuery("_instancename", "metainfoindexnmlkjhgfdsazx"));
		queryBuilder.mustNot(QueryBuilders.termQuery("_instancename",
				"keypropertyinfodocument"));
		return queryBuilder;

	}

	@Override
	public boolean indexExists(String indexName) {
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);

		try {
			lock.lock();
			return executeIndexExists(indexName);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long getIndexCreationDate(String indexName) {
		String creationDate = getSetting(indexName, INDEX_CREATION_DATE);
		return parseIndexCreationDate(creationDate);
	}

	protected long parseIndexCreationDate(String creationDate) {
		return !StringUtils.isBlank(creationDate) ? Long.parseLong(creationDate) : DEFAULT_INDEX_CREATION_DATE;
	}

	@Override
	public String getSetting(String indexName, String setting) {
		validateIndexName(indexName);
		if (!indexExists(indexName)) {
			throw new IllegalStateException("Unable to retrieve settings as index " + indexName + " doesn't exist.");
		}
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			return executeGetSetting(indexName, setting);
		} finally {
			lock.unlock();
		}
	}

	protected abstract String executeGetSetting(String indexName, String setting);

	@Override
	public String getRefreshInterval(String indexName) {
		String interval = getSetting(indexName, "index.refresh_interval");
		return StringUtils.isBlank(interval) ? "-1" : interval;
	}
	
	@Override
	public Map<String, Object> getMappings(String indexName){
		validateIndexName(indexName);
		Lock lock = locks.get(indexName);
		try {
			lock.lock();
			return executeGetMappingRequest(indexName);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Map<String, Map<String, Object>> getMappings(Collection<String> indicesNames) {
		if(indicesNames == null) {
			return Collections.emptyMap();
		}
		Map<String,Map<String, Object>> mappings = new HashMap<>();
		for(String indexName:indicesNames) {
			mappings.put(indexName, getMappings(indexName));
		}
		return mappings;
	}


	protected abstract Map<String, Object> executeGetMappingRequest(String indexName);

	protected boolean isPegaAnalyzerPluginAvailable() {
		return true;
	}
}
