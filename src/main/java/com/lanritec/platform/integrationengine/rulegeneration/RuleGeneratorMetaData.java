/*
 * Holds a snapshot of one rule generation request. The constructor reads each needed value once
 * from the request clipboard page and from its embedded data class page. The generation steps then
 * read these values through getters, and a few setters replace them. Optional pages are fetched
 * only after a presence check. Several nested structures are reached through getPage/getProperty
 * chains that expect them to exist. The connector parameter collections start empty and are filled
 * by callers through the live collections the getters return. Environment settings are kept as the
 * raw property, and both auth profile accessors work on its entry at index 1.
 */
package com.lanritec.platform.integrationengine.rulegeneration;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RuleGeneratorMetaData {
    public static final String UPDATE = "UPDATE";

    private String dataPageName;
    private String dataPageLabel;
    private String systemName;
    private String entityName;
    private String intRulesetName;
    private String intRulesetVersion;
    private String ruleSetName;
    private String ruleSetVersion;
    private String dataClassName;
    private String integrationClassName;
    private RuleGenMode mode; //NEW, UPDATE, REPLACE
    private String dataSourceType;
    private String connectorName;
    private String responseDTName;
    private String dataPageType;
    private String reportDefinitionName;

    private String sIsTransient;

    private ClipboardProperty requestNodeMapper;
    private ClipboardProperty requestPayloadNodeMapper;
    private ClipboardProperty responsePayloadNodeMapper;
    private ClipboardPage dataClass;
    private ClipboardPage responseNodeMapper;
    private ClipboardProperty authProfiles;
    private ClipboardPage accessToken;
    private ClipboardPage dataSource;
    private ClipboardPage dataPage;
    private ClipboardPage responseJSONDataTransform;
    private String methodName;
    private ClipboardProperty parameters;
    /**
     * These collections are handed out as the live instances, so callers add to them directly. The
     * path and query sets keep insertion order, while the general set has no defined order. The
     * body parameter list keeps both order and duplicates.
     */
    private Set<ParameterInfo> connectorParams = new HashSet<>();
    private Set<ParameterInfo> connectorPathParams = new LinkedHashSet<>();
    private Set<ParameterInfo> connectorQueryParams = new LinkedHashSet<>();
    private List<ParameterInfo> connectorBodyParams = new ArrayList<>();
    private String updatedDataTime;
    /**
     * The URL and auth profile setting fields stay null, or false for the edit flags, when the
     * request lacks the matching properties.
     */
    private ClipboardProperty environmentSettings = null;
    private String urlSettingName = null;
    private String urlSettingSelectionType = null;
    private String urlSettingCategory = null;
    private boolean urlSettingEdited = false;
    private String authProfileSettingName = null;
    private String authProfileSettingSelectionType = null;
    private String authProfileSettingCategory = null;
    private boolean authSettingEdited = false;
    private String operatorId, operatorName, systemId, currentApplicationName, currentApplicationVersion;
    private String indexOfSourceToBeUpdate;

    public boolean isUrlSettingEdited() {
        return urlSettingEdited;
    }
    /**
     * Page value of pyAuthCodeSectionDetails, or null when the request has no such property.
     */
    private ClipboardPage authCodeSection = null;

    private static final String VERSION = "$Id$";

    /**
     * All values are read here and not looked up again later. Unlike the optional pages,
     * pyDataClass, the two request node structures, pyResponseNodeStructure, pyParameters and the
     * data class's pyManageRecordEditor are read without presence checks.
     */
    public RuleGeneratorMetaData(ClipboardPage ruleGenerationRequest) {
        this.ruleSetVersion = ruleGenerationRequest.getString("pyRuleSetVersion");
        this.ruleSetName = ruleGenerationRequest.getString("pyRuleSetName");
        this.dataClassName = ruleGenerationRequest.getStringIfPresent("pyDataClassName");
        this.dataPageName = ruleGenerationRequest.getStringIfPresent("pyDataPageName");
        this.dataPageLabel = ruleGenerationRequest.getStringIfPresent("pyDataPageLabel");
        this.systemName = ruleGenerationRequest.getStringIfPresent("pySystemName");
        this.entityName = ruleGenerationRequest.getStringIfPresent("pyDataTypeName");
        this.integrationClassName = ruleGenerationRequest.getStringIfPresent("pyIntegrationClassName");
        this.dataSourceType = ruleGenerationRequest.getStringIfPresent("pyDataSourceType");
        this.environmentSettings = ruleGenerationRequest.getIfPresent("pyEnvironmentsSettings");

        this.urlSettingName = ruleGenerationRequest.getStringIfPresent("pyURLSettingName");
        this.urlSettingCategory = ruleGenerationRequest.getStringIfPresent("pyURLSettingCategory");
        this.urlSettingSelectionType = ruleGenerationRequest.getStringIfPresent("pyURLSettingSelectionType");
        // Boolean.parseBoolean gives false for a missing value or any text other than "true" in
        // any case, so "TRUE" marks the URL as edited but "yes" does not.
        this.urlSettingEdited = Boolean.parseBoolean(ruleGenerationRequest.getStringIfPresent("pyEditBaseURL"));

        this.authProfileSettingName = ruleGenerationRequest.getStringIfPresent("pyAuthSettingName");
        this.authProfileSettingSelectionType = ruleGenerationRequest.getStringIfPresent("pyAuthSettingSelectionType");
        this.authProfileSettingCategory = ruleGenerationRequest.getStringIfPresent("pyAuthSettingCategory");
        // Same rule as the URL flag, applied to pyEditAuthProfile.
        this.authSettingEdited = Boolean.parseBoolean(ruleGenerationRequest.getStringIfPresent("pyEditAuthProfile"));

        this.intRulesetName = ruleGenerationRequest.getStringIfPresent("pyIntegrationRuleSet");
        this.intRulesetVersion = ruleGenerationRequest.getStringIfPresent("pyIntegrationRulesetVersion");
        this.sIsTransient = ruleGenerationRequest.getStringIfPresent("pzTransientsession");
        this.dataClass = ruleGenerationRequest.getPage("pyDataClass");
        // The mode comes from the data class page, not from the request itself, so dataClass must
        // be assigned before this line.
        this.mode = RuleGenMode.getByMode(dataClass.getStringIfPresent("pyMode"));
        this.accessToken = ruleGenerationRequest.getPage("pyAccessToken");
        // Only the pyChildNodes property under pyNode of each request structure page is kept, not
        // the whole structure; the payload mapper below follows the same path.
        this.requestNodeMapper = ruleGenerationRequest.getProperty("pyRequestNodeStructure").getPageValue().getProperty("pyNode")
                .getPageValue().getProperty("pyChildNodes");
        this.requestPayloadNodeMapper = ruleGenerationRequest.getProperty("pyRequestPayloadNodeStructure").getPageValue().getProperty("pyNode")
                .getPageValue().getProperty("pyChildNodes");
        // Unlike the request mappers, the response structure is kept as the whole page.
        this.responseNodeMapper = ruleGenerationRequest.getPage("pyResponseNodeStructure");

        // Optional pages are fetched only when present, so dataSource, dataPage and
        // responseJSONDataTransform otherwise stay null.
        if (ruleGenerationRequest.getIfPresent("pyDataSource") != null) {
            this.dataSource = ruleGenerationRequest.getPage("pyDataSource");
        }
        if (ruleGenerationRequest.getIfPresent("pyDataPage") != null) {
            this.dataPage = ruleGenerationRequest.getPage("pyDataPage");
        }
        this.dataPageType = ruleGenerationRequest.getStringIfPresent("pyDataPageType");
        // The comparison ignores case, so "List" and "LIST" both match; a label "Customer" becomes
        // "List Customer".
        if ("list".equalsIgnoreCase(this.dataPageType)) {
            dataPageLabel = "List " + dataPageLabel;
        }

        this.responseDTName = ruleGenerationRequest.getStringIfPresent("pyResponseDTName");
        if (ruleGenerationRequest.getIfPresent("pyResponseJSONDataTransform") != null) {
            this.responseJSONDataTransform = ruleGenerationRequest.getPage("pyResponseJSONDataTransform");
        }
        indexOfSourceToBeUpdate = ruleGenerationRequest.getStringIfPresent("pyUpdateSourceIndex");

        // The connector name depends on dataSource having been read above. Without a data source
        // it stays null until setConnectorName is called.
        if (this.dataSource != null) {
            this.connectorName = this.dataSource.getString("pyServiceName");
        }

        this.parameters = ruleGenerationRequest.getProperty("pyParameters");
        this.methodName = ruleGenerationRequest.getStringIfPresent("pyMethodName");
        // The audit values (time, operator, operator name, system) come from the data class page's
        // create fields, so updatedDataTime holds the data class's creation time.
        this.updatedDataTime = dataClass.getString("pxCreateDateTime");
        this.operatorId = dataClass.getString("pxCreateOperator");
        this.operatorName = dataClass.getString("pxCreateOpName");
        this.systemId = dataClass.getString("pxCreateSystemID");
        this.currentApplicationName = ruleGenerationRequest.getString("pxApplication");
        this.currentApplicationVersion = ruleGenerationRequest.getString("pxApplicationVersion");


        ClipboardProperty authCodeSectionProp = ruleGenerationRequest.getIfPresent("pyAuthCodeSectionDetails");
        if (authCodeSectionProp != null) {
            this.authCodeSection = authCodeSectionProp.getPageValue();
        }

        // The report name is reached through pyManageRecordEditor on the data class;
        // setReportDefinitionName can replace it later.
        this.reportDefinitionName = dataClass.getProperty("pyManageRecordEditor").getProperty("pyReportName").getStringValue();

    }


    /**
     * Returns the label after any list prefix from the constructor has been applied.
     */
    public String getDataPageLabel() {
        return dataPageLabel;
    }

    public ClipboardPage getDataClass() {
        return this.dataClass;
    }


    public void setDataSource(ClipboardPage dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public static String getVersion() {
        return VERSION;
    }

    public ClipboardProperty getRequestNodeMapper() {
        return requestNodeMapper;
    }

    public ClipboardProperty getRequestPayloadNodeMapper() {
        return requestPayloadNodeMapper;
    }

    public ClipboardProperty getResponsePayloadNodeMapper() {
        return responsePayloadNodeMapper;
    }

    public ClipboardPage getResponseNodeMapper() {
        return responseNodeMapper;
    }

    /**
     * Passes the given profile to putAll on the pyAuthProfile page of the environment settings
     * entry at index 1. It throws NullPointerException when the request carried no
     * pyEnvironmentsSettings, because the field then stays null.
     */
    public void setAuthProfileForCurrentEnvironment(ClipboardPage authProfile) {
        environmentSettings.getPageValue(1).getProperty("pyAuthProfile").getPageValue().
                                                            putAll(authProfile);
    }

    /**
     * Reads the same entry and page that setAuthProfileForCurrentEnvironment writes, so a read
     * after that call sees the written values.
     */
    public ClipboardPage getAuthProfileForCurrentEnvLevel() {
        return environmentSettings.getPageValue(1).getProperty("pyAuthProfile").getPageValue();
    }

    public ClipboardPage getAccessToken() {
        return accessToken;
    }

    public String getDataPageName() {
        return dataPageName;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getIntRulesetName() {
        return intRulesetName;
    }

    public String getIntRulesetVersion() {
        return intRulesetVersion;
    }

    public String getRuleSetName() {
        return ruleSetName;
    }

    public String getRuleSetVersion() {
        return ruleSetVersion;
    }


    public String getDataClassName() {
        return dataClassName;
    }

    public ClipboardPage getDataSource() {
        return dataSource;
    }

    public ClipboardProperty getParameters() {
        return parameters;
    }

    public String getIntegrationClassName() {
        return integrationClassName;
    }

    /**
     * Either the value RuleGenMode.getByMode gave for the data class's pyMode, or the one later
     * set through setMode.
     */
    public RuleGenMode getMode() {
        return mode;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setParameters(ClipboardProperty parameters) {
        this.parameters = parameters;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public String getResponseDTName() {
        return this.responseDTName;
    }


    public void setResponseDTName(String responseDTName) {
        this.responseDTName = responseDTName;
    }

    public String getDataPageType() {
        return this.dataPageType;
    }

    public void setDataPageType(String dataPageType) {
        this.dataPageType = dataPageType;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public Set<ParameterInfo> getConnectorParams() {
        return connectorParams;
    }

    public Set<ParameterInfo> getConnectorPathParams() {
        return connectorPathParams;
    }

    public Set<ParameterInfo> getConnectorQueryParams() {
        return connectorQueryParams;
    }

    public List<ParameterInfo> getConnectorBodyParams() {
        return connectorBodyParams;
    }

    /**
     * Converts the text exactly as the constructor does, through RuleGenMode.getByMode, so callers
     * pass mode text rather than an enum value.
     */
    public void setMode(final String editMode) {
        this.mode = RuleGenMode.getByMode(editMode);
    }

    public String getUpdatedDataTime() {
        return updatedDataTime;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getCurrentApplicationName() {
        return currentApplicationName;
    }

    public String getCurrentApplicationVersion() {
        return currentApplicationVersion;
    }

    public ClipboardPage getDataPage() {
        return dataPage;
    }

    /**
     * Raw text of pyUpdateSourceIndex, not parsed to a number here; null when absent.
     */
    public String getIndexOfSourceToBeUpdate() {
        return indexOfSourceToBeUpdate;
    }

    /**
     * Replaces the child-node property taken from the request structure in the constructor.
     */
    public void setRequestNodeMapper(ClipboardProperty requestNodeMapper) {
        this.requestNodeMapper = requestNodeMapper;
    }

    public ClipboardPage getResponseJSONDataTransform() {
        return responseJSONDataTransform;
    }

    /**
     * The raw property; the auth profile accessors above use only its entry at index 1.
     */
    public ClipboardProperty getEnvironmentSettings() {
        return environmentSettings;
    }

    /**
     * Page from pyAuthCodeSectionDetails, or null when the request lacked it.
     */
    public ClipboardPage getAuthSection() {
        return authCodeSection;
    }

    public String getReportDefinitionName() {
        return reportDefinitionName;
    }

    public void setReportDefinitionName(String aReportDefinitionName) {
        this.reportDefinitionName = aReportDefinitionName;
    }

    /**
     * This getter and the five setting getters after it return null when the request lacked the
     * matching URL or auth setting property.
     */
    public String getUrlSettingName() {
        return urlSettingName;
    }

    public String getUrlSettingCategory() {
        return urlSettingCategory;
    }

    public String getUrlSettingSelectionType() {
        return urlSettingSelectionType;
    }

    public String getAuthProfileSettingName() {
        return authProfileSettingName;
    }

    public String getAuthProfileSettingSelectionType() {
        return authProfileSettingSelectionType;
    }

    public String getAuthProfileSettingCategory() {
        return authProfileSettingCategory;
    }

}
