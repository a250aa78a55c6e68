/*
 * Supplies names and mappings for the search indexes that hold archived records, building on
 * ArchiverService, whose runService does nothing here. getIndexName builds a name from a record's
 * class and its top ancestor. createIndex reuses an existing index or asks searchHelper to create
 * one from the builder that createCustomIndexBuilder assembles out of fixed field lists and two
 * dynamic templates. Batch and query limits come from the indexing values in archiverSettings.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestBuilder;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.DynamicTemplate;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.MatchCondition;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.StringField;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiveValidator;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiverService;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.SearchHelper;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.util.ArrayList;
import java.util.List;

public class IndexManager extends ArchiverService {

    private static final String VERSION = ModuleVersion.register("$Id:IndexManager.java$");
    protected PageUtils pageUtils;

    public IndexManager(PRDataProviderForModules dataProvider, PRSessionProviderForModules sessionProvider, SearchHelper searchHelper, DataBroker dataBroker, ArchiverSettings dataArchiverSettings, PageUtils pageUtils, ArchiveValidator archiveValidator) {
        super(dataProvider, sessionProvider, dataArchiverSettings, searchHelper, dataBroker, archiveValidator);
        this.pageUtils = pageUtils;

    }

    /**
     * Has no body, so running this service does nothing.
     */
    @Override
    public void runService() {
    }

    /**
     * Joins the ancestor prefix to the full class name and lower-cases the result. For
     * "Work-Claim" under Work- this gives "archived-work-work-claim"; a class with no known
     * ancestor gives "archived-invalid-" followed by its lower-cased name.
     */
    protected String getIndexName(String className) {
        String ancestorClass = getAncestorClass(className);
        return ("archived-" + (ancestorClass + className).toLowerCase());
    }

    /**
     * Returns true at once when the index already exists, without checking its mapping. Otherwise
     * it returns searchHelper's result for the new index, and an FTSException from either call is
     * logged and becomes false.
     */
    protected boolean createIndex(String indexName, String className) {
        try {
            boolean isIndexExist = searchHelper.checkIfIndexAlreadyExists(indexName);
            if (isIndexExist) {
                return true;
            }
            IndexRequestBuilder customIndexBuilder = createCustomIndexBuilder(indexName);
            return searchHelper.createCustomIndexForArchivalData(customIndexBuilder, className);
        } catch (FTSException ftsException) {
            oLog.error(String.format("Creation of archival index [%s] during archival of casetype [%s] is failed. Possible cause: Master node is not reachable.", indexName, className), ftsException);
            return false;
        }
    }

    /**
     * Creates the index builder with the archival fields and dynamic templates.
     */
    IndexRequestBuilder createCustomIndexBuilder(String indexName) {
        // pzInsKey is set as the key property, then fields and then templates are added to the
        // same builder.
        IndexRequestBuilder customIndexBuilder = new IndexRequestBuilder(indexName);
        customIndexBuilder.addKeyProperties("pzInsKey");
        addFieldsToArchivalIndex(customIndexBuilder);
        addDynamicTemplatesToArchivalIndex(customIndexBuilder);
        return customIndexBuilder;
    }

    private void addFieldsToArchivalIndex(IndexRequestBuilder customIndexBuilder) {
        addStandardFields(customIndexBuilder);
        addWorkFields(customIndexBuilder);
        addArchivalFields(customIndexBuilder);
    }

    private void addStandardFields(IndexRequestBuilder customIndexBuilder) {
        // pzInsKey and pxObjClass share one list holding an unanalyzed, unstored "raw" sub-field,
        // so each has that sub-field beside its analyzed form.
        List<Field> multiFieldsRaw = new ArrayList<>();
        multiFieldsRaw.add(new StringField("raw").analyzeField(false).storeField(false));

        customIndexBuilder.addField(new StringField("pzInsKey").analyzeField(true).storeField(true).addMultiFields(multiFieldsRaw));
        customIndexBuilder.addField(new StringField("pxInsName").analyzeField(true).storeField(true));
        customIndexBuilder.addField(new StringField("pxObjClass").analyzeField(true).storeField(true).addMultiFields(multiFieldsRaw));
        customIndexBuilder.addField(new StringField("pxCreateOperator").analyzeField(true).storeField(true));
        customIndexBuilder.addField(new StringField("pxCreateDateTime").analyzeField(true).storeField(true));
        customIndexBuilder.addField(new StringField("pxUpdateOperator").analyzeField(true).storeField(true));
        customIndexBuilder.addField(new StringField("pxUpdateDateTime").analyzeField(true).storeField(true));
        // Unlike the fields above, this one is analyzed but not stored.
        customIndexBuilder.addField(new StringField("_content").analyzeField(true).storeField(false));
    }

    private void addWorkFields(IndexRequestBuilder customIndexBuilder) {
        // Each work field is added as an analyzed, stored string, the same settings as most of the
        // standard fields.
        String[] indexFields = {"pyID", "pyLabel", "pyStatusWork", "pyOrigUserID",
                "pxUpdateOpName", "pyResolvedTimestamp"};

        for (String field : indexFields) {
            customIndexBuilder.addField(new StringField(field).analyzeField(true).storeField(true));
        }
        // Like _content, this field is analyzed but not stored.
        customIndexBuilder.addField(new StringField("_classgroup").analyzeField(true).storeField(false));
    }

    private void addArchivalFields(IndexRequestBuilder customIndexBuilder) {

        // Both archival markers are stored, but neither is analyzed or indexed.
        customIndexBuilder.addField(new StringField("pyIsArchived").analyzeField(false).storeField(true).indexField(false));
        customIndexBuilder.addField(new StringField("pyArchivedFileLocation").analyzeField(false).storeField(true).indexField(false));
    }

    private void addDynamicTemplatesToArchivalIndex(IndexRequestBuilder customIndexBuilder) {
        // "models" covers string values whose path matches _m_* and whose name does not match
        // _u_*, and maps them unanalyzed and stored.
        customIndexBuilder.addDynamicTemplate(new DynamicTemplate("models")
                .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.path_match, "_m_*"))
                .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.unmatch, "_u_*"))
                .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.match_mapping_type, "string"))
                .setMapping(new StringField("").analyzeField(false).storeField(true)));

        // "others" matches every path of string type and maps it analyzed and unstored; it is
        // added after "models".
        customIndexBuilder.addDynamicTemplate(new DynamicTemplate("others")
                .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.path_match, "*"))
                .addMatchCondition(new MatchCondition(MatchCondition.MatchCategory.match_mapping_type, "string"))
                .setMapping(new StringField("").analyzeField(true).storeField(false)));
    }

    /**
     * Checks Work-, Data- and Rule- in that order and keeps the first match. If none matches, or
     * on BadClassDefinitionException (which is only logged), it returns "invalid-".
     */
    private String getAncestorClass(String instanceClass) {
        String ancestorClass = "invalid-";
        ClassMap classMap = dataProvider.getClassMap();
        try {
            if (classMap.isAncestorOf("Work-", instanceClass)) {
                ancestorClass = "Work-";
            } else if (classMap.isAncestorOf("Data-", instanceClass)) {
                ancestorClass = "Data-";
            } else if (classMap.isAncestorOf("Rule-", instanceClass)) {
                ancestorClass = "Rule-";
            }
        } catch (BadClassDefinitionException e) {
            oLog.error("Error occured while retrieving the ancestor class for " + instanceClass, e);
        }
        return ancestorClass;
    }

    @Override
    protected String getLogger() {
        return "datastoreexecutor.databroker.IndexManager";
    }

    /**
     * Each of the three limits here is read from archiverSettings at call time, using its
     * indexing-specific value.
     */
    @Override
    protected int getMaxBatchRequestors() {
        return archiverSettings.getMaxIndexerRequestors();
    }

    @Override
    protected int getMaxRecordsToProcess() {
        return archiverSettings.getIndexerQueryLimit();
    }

    @Override
    protected int getMaxBatchSize() {
        return archiverSettings.getUpdateBatchSizeForIndexing();
    }
}
