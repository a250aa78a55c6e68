package com.lanritec.belvarex.integration.config.internal.mapping;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.BatchXMLHandler;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.PRPCXMLNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.integrationcore.HTTPMethod;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;

/**
 * The Class RuleGeneratorREST.   This class is used for generating class structure, mapping configuration rules and connector configuration rules.
 */
public class RuleGeneratorREST extends RuleGeneratorCommon implements ConnectorGenerator
{

    /** RuleGeneratorREST version string. */
    private static final String VERSION = ModuleVersion.register("$Id: RuleGeneratorREST.java 203689 2016-07-15 08:37:19Z devuser $"); //$NON-NLS-1$

    /** The logger. */
    private static final LogHelper oLog = new LogHelper(RuleGeneratorREST.class);

    /** The m source stream. */
    private String mSourceStream;

    /** The m json factory. */
    private JsonFactory mJsonFactory;

    /** The m json parser. */
    private JsonParser mJsonParser;


    public static final String SETTING_DATASOURCE_NAME = "pyDataSourceName";

    /** The Constant SETTING_JSON_STREAMS. */
    public static final String SETTING_JSON_STREAMS = "pyJSONStreams";

    /** The Constant SETTING_XML_STREAMS. */
    public static final String SETTING_XML_STREAMS = "pyXMLStreams";

    /** The Constant SETTING_REST_TEMPLATE. */
    public static final String SETTING_REST_TEMPLATE = "pyConnectRestTemplate";

    /** The Constant SETTING_REST_METHODS. */
    public static final String SETTING_REST_METHODS = "pyMethods";


    /** The Constant SETTING_REST_RESOURCEPATHS. */
    public static final String SETTING_REST_RESOURCEPATHS = "pyResourcePathParams";

    /** The Constant SETTING_SOURCEURL. */
    public static final String SETTING_SOURCEURL = "pySourceURLForDisplay";

    /** Name of the setting in datasource page containing label for datasource identifier. */
    public static final String SETTING_DATASOURCE_LABEL = "pyDataSourceLabel";

    /** Name of parameter defined within resources templates. */
    public static final String SETTING_PARAMNAME = "pyParamName";

    /** name of property containing mixed arrays. */
    private static final String PROPERTY_NAME_MIXEDARRAY = "mixedArray";

    /** name of property representing a mixed value. */
    private static final String PROPERTY_NAME_MIXEDVALUE = "mixedValue";

    /** name of property representing the type of a mixed value. */
    private static final String PROPERTY_NAME_MIXEDVALUETYPE = "mixedValueType";


    private static final String ESCAPE_OUTBOUND_JSON = "json/escapeSpecialCharacters";

    /** The m mapping rule names map. */
    HashStringMap mMappingRuleNamesMap = new HashStringMap();

    /** The m normalized property names map. */
    HashStringMap mNormalizedPropNamesMap = new HashStringMap();

    /** The m base string for classes. */
    String mBaseStringForClasses = null;

    /** The m alias suffix. */
    int mAliasSuffix = 2;

    /** Suffix for element class names that match the datasource name. */
    int mDatasourceNameAliasSuffix = 2;

    /** The Constant CLASS_NAME_SUFFIX. */
    private static final int CLASS_NAME_SUFFIX = 2;

    /** The prefix for field names in the REQUEST class corresponding to BODY of connector service method.  */
    private static final String BODY = "body_";

    /** Name of the request property on the connector class.  */
    private static final String REQUEST = "request";


    /** The m connector response class. */
    String mConnectorResponseClass = null;

    /** The m connector request body class. */
    String mConnectorRequestBodyClass = null;

    /** The m connector response property. */
    String mConnectorResponseProperty = null;

    /** The m request parameters. */
    private List<String> mRequestParameters = new ArrayList<String>();

    /** List of supported core prpc property types. */
    private List<String> mCompatiblePropertyTypes = new ArrayList<String>(Arrays.asList("Double","Integer"));

    /** The query string class. */
    private String mQueryClass = null;

    /** The query property. */
    private String mQueryProperty = null;

    /**
     * Instantiates a new rule generator.
     *
     * @param aRuleSaver the a rule saver
     */
    public RuleGeneratorREST(RuleSaver aRuleSaver)
    {
        super(aRuleSaver);
    }


    /**
     *
     * Evaluate rules.
     *
     * @param aGenerationRequest GenerationRequest as a clipboard page.
     * @param aResultPage - Embed-Integration-RuleEvaluationResponse page which will be populated by this method and passed back to the caller.
     */
    @Override
    public void evaluateRules(ClipboardPage aGenerationRequest, ClipboardPage aResultPage)
    {
        clearCaches();
        try
        {
            // Marks the request as an evaluation run.
            aGenerationRequest.getProperty("pyEvaluate").setValue(true);

            //Handling for rule generation options: DataModel and Class Hierarchy 
            // in evaluate mode.  
            String purpose = aGenerationRequest.getString("pyGenerationPurpose");
            if (purpose.equalsIgnoreCase("DataModel")) {
                mMetaDataType = aGenerationRequest.getString("pyMetadataType");
                if (mMetaDataType.equalsIgnoreCase("XML"))
                    generatePegaDataModelFromSampleXMLInstances(aGenerationRequest, null);
                else if (mMetaDataType.equalsIgnoreCase("JSON"))
                    generatePegaDataModelFromSampleJSONInstances(aGenerationRequest, null);
            }
            else
                generateRules(aGenerationRequest);
            populateCounts(aResultPage, true, false, false,
                    aGenerationRequest);
            if (aResultPage != null)
            {
                aResultPage.putString("pyTimeStamp",
                        aGenerationRequest.getString("pyLogTimeStamp"));
                aResultPage.putString("pyUserIdentifer",
                        aGenerationRequest.getString("pyUserIdentifer"));

            }

        }
        finally
        {
            // Cleans the internal caches.
            clearCaches();

        }
    }

    /**
     * This is the wrapper method for generating rules.
     *
     * @param aGenerationRequest -- GenerationRequest clipboard page.
     */
    @Override
    public void generateRules(ClipboardPage aGenerationRequest)
    {
        clearCaches();

        try
        {
            updateSaveSwitch(aGenerationRequest);

            // Executes all activities in the below method to generate
            // classes, objects and mapping rules.
            initRequest(aGenerationRequest);
            processConnectorMetadata(aGenerationRequest);

            // Method for saving the rule instances.
            if (mSaveSwitch)
            {
                generateAndSaveRuleInstances(aGenerationRequest);
            }

        }
        finally
        {
            // In evaluation mode the caches are kept; the caller clears them.
            if (!Boolean.valueOf(aGenerationRequest.getString("pyEvaluate")))
            {
                clearCaches();

            }
        }
    }


    /**
     * This method will process the meta data and populate the classinfo and property info into mMappingInfo.
     *
     * @param aGenerationRequest -- GenerationRequest clipboard page.
     */
    protected void processConnectorMetadata(ClipboardPage aGenerationRequest)
    {
        DateTimeUtils DTU = mTools.getThread().getDateTimeUtils();
        oLog.info("Starting metadata processing at: " + DTU.getCurrentTimeStamp()); //$NON-NLS-1$
        //Initializes the mapping info.
        mMappingInfo = initiateMapping();
        // Determines if the base class has children within the system.
        mDoLookup = RuleGeneratorUtils.hasChildClasses(mTools, mBaseClass);
        // Captures Metadata Type and Datasource name.
        mMetaDataType = aGenerationRequest.getString("pyMetadataType");
        mDataSourceName = aGenerationRequest.getString("pyDataSourceName");

        if (oLog.isInfoEnabled())
        {
            oLog.info("\nMetadata Type: " + mMetaDataType + "\nDataSource Name: " + mDataSourceName);
        }

        // Normalizing datasource name
        if (Character.isUnicodeIdentifierStart(mDataSourceName.charAt(0)))
        {
            mDataSourceIdentifier = RuleGeneratorUtils.normalizeClassName(mDataSourceName);
        }
        else
        {
            mDataSourceIdentifier = RuleGeneratorUtils.normalizeClassName("DS" + mDataSourceName);
        }

        // Add connector class info to mMappingInfo.
        addConnectorClassInfo();

        // Creates DPRequest/DPResponse related class/property into mMappingInfo.
        buildConnectorDataModel(aGenerationRequest);

        // Creates the DT, Data Page and Data Source related class/property into mMappingInfo.
        if (mCreateDataPage)
        {
            addDataPageDetails(aGenerationRequest);
        }

        // The below statements are used for providing estimates.
        // -------
        mEstimatedAuthProfileCount = aGenerationRequest.getProperty("pyAuthProfilesPageGroup").size();
        mEstimatedSampleDataCount = aGenerationRequest.getProperty("pySampleDataList").size();
        mEstimatedConnectorCount++;

        // Adds an access token
        boolean createAccessToken = aGenerationRequest.getBoolean("pyCreateAccessToken");
        if (createAccessToken)
        {
            mEstimatedAccessTokenCount++;
        }
        // -------

        oLog.info("Finished metadata processing..."); //$NON-NLS-1$
    }

    /**
     * Building connector class (eg. <datasource-name>API)
     * Also, derives string needed for building suffix for DPResponse and DPRequest (eg. <datasource-name>_) 
     */
    private void addConnectorClassInfo()
    {
        String label;
        String description;
        // Building connector class (eg. <datasource-name>API)
        mConnectorClassName = mBaseClassHyphenated + mDataSourceIdentifier + "API";

        // A base class ending in a hyphen is a pattern for a group or list, so the connector class
        // keeps the trailing hyphen.
        if (mBaseClass.endsWith("-")) //for value-list/group.
        {
            mConnectorClassName=mConnectorClassName+'-';
        }
        mConnectorClassName = addClassInfoToMap(mConnectorClassName, mBaseClass);
        label = mDataSourceName + " API";
        description = "Contains the REST connector '" + mDataSourceIdentifier + "' which can be used to get data from the Data Provider '" + mDataProviderName + "'.";
        updateLabelAndDescription(mConnectorClassName, label, description);

        // building string needed for building suffix for DPResponse and DPRequest (eg. <datasource-name>_)
        if (mConnectorClassName.endsWith("-")) //for value-list/group.
        {
            // The trailing hyphen is dropped before adding "_", so for "Data-X-API-" the derived
            // request class prefix is "Data-X-API_".
            mBaseStringForClasses=mConnectorClassName.substring(0, mConnectorClassName.length()-1)+"_";
        }
        else
            mBaseStringForClasses = mConnectorClassName + "_";


    }

    /**
     * Get connector class name alias. To prevent a name conflict when the
     * auto-generated class name and the connector class name are the same, add
     * a suffix. For example suppose the value list name is "ABC". Then the
     * connector class name will be "Data-Connect-ABC". Now, suppose there is an
     * array of @ABCs. Then the auto-generated class will be "Data-Connect-ABCs.
     * To prevent this, add a numeric suffix, e.g. "Data-Connect-ABC2s" or
     * "Data-Connect-ABC3s" if 2 is already taken.
     *
     * @return the connector class name alias
     */
    private String getConnectorClassNameAlias()
    {
        // Each call uses and advances the shared counter, so successive aliases are connector name
        // plus 2, 3, and so on.
        String alias = mConnectorClassName + mAliasSuffix;
        mAliasSuffix++;
        return alias;

    }

    /**
     * This method builds DPRequest, DPResponse and Body of the connector service method.
     *
     * @param aGenerationRequest --Generation Request clipboard page. 
     */
    private void buildConnectorDataModel(ClipboardPage aGenerationRequest)
    {
        String requestClass;
        String label;
        String description;

        // Adding class info for the Request (DPRequest)
        requestClass = mBaseStringForClasses + "Request";
        requestClass = addClassInfoToMap(requestClass, mBaseClass);
        label = mDataSourceName + " Data Source Request object";
        description = "Request object for the '" + mDataSourceName + "' Data Source in " + mConnectorClassName;
        updateLabelAndDescription(requestClass, label, description);
        MappingClassInfo connClassInfo = mMappingInfo.classInfoMap.get(mConnectorClassName);
        MappingClassInfo reqClassInfo = mMappingInfo.classInfoMap.get(requestClass);

        // Adding property info for the Request object.
        addPropertyInfoToMap(REQUEST, "Page", requestClass, connClassInfo, false, null, null);

        ClipboardProperty restTemplate = aGenerationRequest.getProperty(SETTING_REST_TEMPLATE);

        // This chunk adds the URL Path params
        ClipboardProperty resourcePathParams = restTemplate.getProperty(SETTING_REST_RESOURCEPATHS);
        for (Iterator iterator = resourcePathParams.iterator(); iterator.hasNext();)
        {
            ClipboardProperty resourcePath = (ClipboardProperty) iterator.next();
            String isParam = resourcePath.getPropertyValue("pyIsParameter").getStringValue();
            if (isParam.equalsIgnoreCase("true"))
            {
                String resourcePathName = resourcePath.getPropertyValue(SETTING_PARAMNAME).getStringValue();

                // Adding property info fro various parts of the REST template.
                String normalizedPropName = addPropertyInfoToMap(resourcePathName, "String", "Text", reqClassInfo, false, null, null);
                mNormalizedPropNamesMap.putString(resourcePathName, normalizedPropName);
            }
        }

        // This chunk adds the Query string parameters
        ClipboardProperty methods = restTemplate.getProperty(SETTING_REST_METHODS);
        for (Iterator iterator = methods.iterator(); iterator.hasNext();)
        {
            ClipboardProperty method = (ClipboardProperty) iterator.next();
            String isSelected = method.getPropertyValue("pyIsSelected").getStringValue();
            // ParameterPage carries the method specific body and response property names (eg. body_POST, response_GET) between wizard methods.
            ParameterPage paramPage = mTools.getParameterPage();

            if (isSelected.equalsIgnoreCase("true"))
            {
                String methodName = method.getPropertyValue("pyMethodName").getStringValue();
                HTTPMethod httpMethodName = HTTPMethod.getByValue(methodName);
                String queryClass = mBaseStringForClasses + "Query_" + methodName;
                queryClass = addClassInfoToMap(queryClass, mBaseClass);
                label = mDataSourceName + " " + methodName + " query string parameters";
                description = "Query String parameters for '" + mDataSourceName + "' data source in " + mConnectorClassName + " when using " + methodName;
                updateLabelAndDescription(queryClass, label, description);

                String queryProperty = addPropertyInfoToMap("query_" + methodName, "Page", queryClass, reqClassInfo, false, null, null);

                if (mCreateDataPage)
                {
                    mDPMethod = methodName;
                    mQueryClass = queryClass;
                    mQueryProperty = queryProperty;
                }
                MappingClassInfo queryClassInfo = mMappingInfo.classInfoMap.get(queryClass);

                // Iterating over query parameters
                ClipboardProperty queryParams = method.getProperty("pyRequestParameters");
                for (Iterator queryParamsIter = queryParams.iterator(); queryParamsIter.hasNext();)
                {
                    ClipboardProperty queryParam = (ClipboardProperty) queryParamsIter.next();
                    String queryParamName = queryParam.getPropertyValue("pyParameterName").getStringValue();
                    // Adding property info
                    String normalizedPropName = addPropertyInfoToMap(queryParamName, "String", "Text", queryClassInfo, false, null, null);
                    mNormalizedPropNamesMap.putString(queryParamName, normalizedPropName);

                }

                // Sample streams are cleared to prevent accumulation across methods.
                ClipboardProperty sampleStreamsProp = null;
                if(mMetaDataType.equalsIgnoreCase("XML"))
                    sampleStreamsProp = aGenerationRequest.getProperty(SETTING_XML_STREAMS);
                else if(mMetaDataType.equalsIgnoreCase("JSON"))
                    sampleStreamsProp = aGenerationRequest.getProperty(SETTING_JSON_STREAMS);
                // The shared stream list on the request page is emptied before each method's
                // request samples and again before its responses, so each generation call only
                // sees one set of samples.
                sampleStreamsProp.clearValue();

                // Label and description of the resource data type, shared by request bodies and the GET response.
                String labelForResourceDatatype = mResourceName;
                String descriptionForResourceDatatype = " Body object of PUT/POST methods and Response of GET method for"
                        + mDataSourceName + " in " + mConnectorClassName;

                // If the HTTP method has a body, a body property of the resource data type is added to the Request class.
                String reqBody = "";
                // Methods with a body get a body_<METHOD> page of the resource data type on the
                // Request class, filled from the request samples.
                if (httpMethodName.hasBody())
                {
                    reqBody = addClassInfoToMap(mBaseClassHyphenated + mNormalisedDataTypeName, mBaseClass);
                    label = labelForResourceDatatype;
                    description = descriptionForResourceDatatype;
                    updateLabelAndDescription(reqBody, label, description);

                    String parentProperty = addPropertyInfoToMap(BODY + methodName, "Page", reqBody, reqClassInfo, false, null, null);
                    //Iterate over Sample JSON/XMl, all the streams will be added to JSON/XML Stream list to create properties and/or pattern.  
                    ClipboardProperty sampleRequests = method.getProperty("pySampleRequests");
                    for (Iterator sampleRequestsIter = sampleRequests.iterator(); sampleRequestsIter.hasNext();)
                    {
                        ClipboardProperty sampleRequest = (ClipboardProperty) sampleRequestsIter.next();
                        String sampleRequestValue = sampleRequest.getPropertyValue("pyFileContent").getStringValue();
                        sampleStreamsProp.add(sampleRequestValue);
                    }

                    // The parent class and property travel on the parameter page; after JSON
                    // generation the parent property may have been renamed to a page list, so it
                    // is read back.
                    if (sampleStreamsProp.size() > 0)
                    {
                        paramPage.putString("parentClass", reqBody);
                        if (mMetaDataType.equalsIgnoreCase("XML"))
                        {
                            generatePegaDataModelFromSampleXMLInstances(aGenerationRequest, paramPage);
                            mEstimatedStreamCount++;
                        }
                        else if (mMetaDataType.equalsIgnoreCase("JSON"))
                        {
                            paramPage.putString("rootClass", requestClass);
                            paramPage.putString("parentProperty", parentProperty);
                            paramPage.putString("baseParentProperty", BODY + methodName);
                            generatePegaDataModelFromSampleJSONInstances(aGenerationRequest, paramPage);
                            parentProperty = paramPage.getString("parentProperty");
                        }
                    }
                    // Stored per method so populateConnectorPage and the request transform can
                    // find the actual body property name later.
                    paramPage.put(BODY + methodName, parentProperty);
                }

                // Job of following block is to capture the class name and property name, corresponding to RESPONSE object of various method.
                String connRespClass = null;
                // A GET response shares the resource data type class with the request bodies;
                // other methods get their own Response_<METHOD> class.
                if (HTTPMethod.GET == httpMethodName)
                {
                    connRespClass = addClassInfoToMap(mBaseClassHyphenated + mNormalisedDataTypeName, mBaseClass);
                    label = labelForResourceDatatype;
                    description = descriptionForResourceDatatype;
                }
                else
                {
                    connRespClass = addClassInfoToMap(mBaseStringForClasses + "Response_" + methodName, mBaseClass);
                    label = mDataSourceName + " " + methodName + " Response object";
                    description = "Response object for '" + mDataSourceName + "' data source in " + connRespClass + " when using " + methodName;
                }
                updateLabelAndDescription(connRespClass, label, description);


                // Job of following block is to capture the class name and property name, corresponding to RESPONSE object of various method.
                String connRespProp = "response_" + methodName;

                MappingPropertyInfo propInfo = connClassInfo.getPropertyInfoMap().get(connRespProp);
                // The response property is added once per method; checkRespPropertyMode keeps
                // PageList when an existing rule already defines it that way.
                if (propInfo == null) {
                    // The mode follows an existing rule definition of the property, if there is one.
                    String propertyMode = checkRespPropertyMode(connRespProp, connRespClass, connClassInfo);
                    connRespProp = addPropertyInfoToMap(connRespProp, propertyMode, connRespClass, connClassInfo, false, null, null);
                }

                // Only the method selected for the data page records its response class, property
                // and body class for the data transforms.
                if (mDPMethod != null && mDPMethod.equals(methodName)){
                    this.mConnectorResponseClass = connRespClass;
                    this.mConnectorResponseProperty = connRespProp;
                    this.mConnectorRequestBodyClass = reqBody;
                }

                sampleStreamsProp.clearValue();

                ClipboardProperty sampleResponses = method.getProperty("pySampleResponses");
                for (Iterator sampleResponsesIter = sampleResponses.iterator(); sampleResponsesIter.hasNext();)
                {
                    ClipboardProperty sampleResponse = (ClipboardProperty) sampleResponsesIter.next();
                    String sampleResponseValue = sampleResponse.getPropertyValue("pyFileContent").getStringValue();
                    sampleStreamsProp.add(sampleResponseValue);
                }

                if (sampleStreamsProp.size() > 0)
                {
                    paramPage.putString("parentClass", connRespClass);
                    if (mMetaDataType.equalsIgnoreCase("XML"))
                    {
                        generatePegaDataModelFromSampleXMLInstances(aGenerationRequest, paramPage);
                        mEstimatedParseCount++;
                    }
                    else if (mMetaDataType.equalsIgnoreCase("JSON"))
                    {
                        paramPage.putString("rootClass", mConnectorClassName);
                        paramPage.putString("parentProperty", connRespProp);
                        paramPage.putString("baseParentProperty", "response_" + methodName);
                        generatePegaDataModelFromSampleJSONInstances(aGenerationRequest, paramPage);
                        connRespProp = paramPage.getString("parentProperty");
                    }
                }
                else
                {
                    // If no response sample data is specified,
                    // then add a property defaultResponse_<METHOD_NAME> of string type
                    MappingClassInfo responseClassInfo = mMappingInfo.classInfoMap.get(connRespClass);
                    addPropertyInfoToMap("defaultResponse_" + methodName, "String", "Text", responseClassInfo, false, null, null);
                }
                paramPage.put("response_" + methodName, connRespProp);

            }
        }
    }

    /**
     * This method will check the property mode based on data type.
     *
     * @param aPropName the a prop name
     * @param aPropType the a prop type
     * @param aClassInfo the a class info
     * @return the string
     */
    private String checkRespPropertyMode(String aPropName, String aPropType, MappingClassInfo aClassInfo) {
        ImmutablePropertyInfo prPropInfo = null;
        if (aClassInfo != null) {
            ClassInfo prClassInfo = mTools.getDictionary().getClassInfo(aClassInfo.className);

            if (prClassInfo != null) {
                prPropInfo = prClassInfo.getImmutablePropertyInfo(aPropName);
                if (prPropInfo != null) {

                    // PageList is returned only when an existing dictionary property has this
                    // name, the same page class and list mode; otherwise a new response property
                    // is a single page.
                    if (prPropInfo.getEmbeddedPageClass().equalsIgnoreCase(aPropType)
                            && prPropInfo.getMode() == 'L')
                        return "PageList";

                }
            }
        }
        return "Page";
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.integration.config.internal.mapping.RuleGenerator#addRequestDataTransformInfo(com.lanritec.belvarex.pub.clipboard.ClipboardPage)
     */
    @Override
    protected void addRequestDataTransformInfo(ClipboardPage aGenerationRequest)
    {
        String modelName = mDataSourceIdentifier + "Request" + mDPMethod;
        HTTPMethod httpMethod = HTTPMethod.getByValue(mDPMethod);

        ParameterPage paramPage = mTools.getParameterPage();

        // Data transform names are limited to 61 characters; longer names are shortened relative
        // to the connector class.
        final int maxPropNameLength = 61;
        boolean escapeJSON = false;
        //Fetch JSON setting for special characters
        String escapeJSONString = mTools.getSystemSettings().getDynamic("Pega-IntSvcs", ESCAPE_OUTBOUND_JSON);
        if(escapeJSONString != null){
            escapeJSON = Boolean.parseBoolean(escapeJSONString);
        }

        if (modelName.length() > maxPropNameLength)
        {
            modelName = RuleGeneratorUtils.truncatePropertyName(modelName, mConnectorClassName, maxPropNameLength);
        }
        String description = "Request Data Transform for the '" + mDataSourceName + "' Data Source in " + mConnectorClassName;
        mReqDTDetails = new DataTransformDetails(modelName, mConnectorClassName, mRuleSet, mRuleSetVersion, modelName, description, description);
        DataTransformActionInfo action1 = new DataTransformActionComment("Request Data Transform");
        mReqDTDetails.addActionInfo(action1);

        ClipboardPage restTemplate = aGenerationRequest.getProperty(SETTING_REST_TEMPLATE).getPageValue();

        // This chunk adds the URL Path params
        ClipboardProperty resPathParams = restTemplate.getProperty(SETTING_REST_RESOURCEPATHS);

        RuleGeneratorCommon.DataTransformActionSet actSet = null;
        int stepCount = 0;
        for (int i=0;i < resPathParams.size();i++){

            ClipboardPage respath = resPathParams.getPageValue(i+1);

            if (respath.getString("pyIsParameter").equals("true")){
                String paramName  = respath.getString(SETTING_PARAMNAME);
                actSet =new RuleGeneratorCommon.DataTransformActionSet(".request." + paramName,"Param." + paramName);
                mReqDTDetails.addActionInfo(actSet);
                mRequestParameters.add(paramName);
                String paramValue=respath.getString("pyParamValue");
                RuleGeneratorCommon.ParameterInfo paramInfo = new RuleGeneratorCommon.ParameterInfo(paramName);
                paramInfo.setDefaultValue(paramValue);
                paramInfo.setDescription(respath.getString("pyResourcePathName"));
                mDPRequestParameters.add(paramInfo);
            }
        }

        // This chunk adds the methods resulting in query string parameters
        ClipboardProperty methods = restTemplate.getProperty(SETTING_REST_METHODS);
        for (Iterator iterator = methods.iterator(); iterator.hasNext();)
        {
            ClipboardProperty method = (ClipboardProperty) iterator.next();
            String isSelected = method.getPropertyValue("pyIsSelected").getStringValue();
            if (isSelected.equalsIgnoreCase("true"))
            {
                String methodName = method.getPropertyValue("pyMethodName").getStringValue();

                // Only the method chosen for the data page contributes query parameters and a body
                // mapping to the request transform.
                if (HTTPMethod.getByValue(methodName) != httpMethod)
                    continue;

                // Iterating over query parameters
                ClipboardProperty queryParams = method.getProperty("pyRequestParameters");
                for (Iterator queryParamsIter = queryParams.iterator(); queryParamsIter.hasNext();)
                {
                    ClipboardProperty queryParam = (ClipboardProperty) queryParamsIter.next();
                    String queryParamName = queryParam.getPropertyValue("pyParameterName").getStringValue();

                    //Create a mapping for the query parameter
                    queryParamName = getPropertyNameForExternalName(mQueryClass, queryParamName);

                    // The query page is the property created for the method in buildConnectorDataModel.
                    actSet =new RuleGeneratorCommon.DataTransformActionSet(".request.".concat(mQueryProperty).concat(".").concat(queryParamName),"Param." + queryParamName);
                    mReqDTDetails.addActionInfo(actSet);
                    mRequestParameters.add(queryParamName);

                    //Create a parameter info for the query parameter.                    
                    String paramValue = queryParam.getPropertyValue("pyValue").getStringValue();
                    RuleGeneratorCommon.ParameterInfo paramInfo = new RuleGeneratorCommon.ParameterInfo(queryParamName);
                    paramInfo.setDefaultValue(paramValue);
                    mDPRequestParameters.add(paramInfo);
                }


                //Only POST, PATCH and PUT get a mapping for the request body.
                if (httpMethod != HTTPMethod.POST && httpMethod != HTTPMethod.PATCH && httpMethod != HTTPMethod.PUT)
                    continue;

                // The body property may have been renamed during JSON parsing; the renamed name is
                // stored on the parameter page under body_<METHOD>.
                String reqBody = paramPage.getString(BODY + httpMethod);
                if (reqBody == null) {
                    reqBody = BODY + httpMethod;
                }
                MappingPropertyInfo propInfo = mMappingInfo.classInfoMap.get(mBaseStringForClasses + "Request").getPropertyInfoMap().get(reqBody);
                boolean isSingleValue = propInfo.getPropertyType().startsWith("SingleValue-");
                // A JSON body whose top level sample is an array becomes a page list, so the
                // transform appends to it instead of updating a page.
                if ("PageList".equals(propInfo.getPropertyMode())) {
                    //Appending to pageList(s)
                    RuleGeneratorCommon.DataTransformActionAppendAndMapTo appendAndMap = new RuleGeneratorCommon.DataTransformActionAppendAndMapTo(".request." + reqBody, "");
                    stepCount++;
                    if (isSingleValue){
                        actSet = new RuleGeneratorCommon.DataTransformActionSet(".pyValue", "");
                        stepCount++;
                        appendAndMap.addChildStep(actSet);
                    } else {
                        stepCount = addRequestDTSteps(mConnectorRequestBodyClass, appendAndMap, stepCount,escapeJSON);
                    }
                    mReqDTDetails.addActionInfo(appendAndMap);
                } else {
                    //Updating to a page.
                    RuleGeneratorCommon.DataTransformActionUpdatePage actUpdate = null;
                    actUpdate = new RuleGeneratorCommon.DataTransformActionUpdatePage(".request."+reqBody, "");
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Adding DT UpdatePage step, Target: " + ".request." + reqBody + mDPMethod);
                    }
                    mReqDTDetails.addActionInfo(actUpdate);
                    stepCount = addRequestDTSteps(mConnectorRequestBodyClass, actUpdate, stepCount,escapeJSON);

                }
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Estimated number of steps in Response Data Transform: " + stepCount);
                }
            }

        }
        mReqDTDetails.addParameters(mDPRequestParameters);
        mEstimatedDataTransformCount++;

    }

    /**
     * Gets the property name for external name.
     *
     * @param aForClass the for class
     * @param externalName the external name
     * @return the property name for external name
     */
    private String getPropertyNameForExternalName(String aForClass, String externalName)
    {

        if (aForClass == null || aForClass.isEmpty())
        {
            throw new IllegalArgumentException("Connector class name not provided");
        }

        if (externalName == null || externalName.isEmpty())
        {
            throw new IllegalArgumentException("External name not provided");
        }

        if (mMappingInfo == null)
        {
            throw new PRRuntimeException("Mapping info not defined yet");
        }

        Map<String, MappingClassInfo> cim = mMappingInfo.classInfoMap;

        if (cim == null)
        {
            throw new PRRuntimeException("Class mappings info not known yet");
        }

        Map<String, MappingPropertyInfo> propertyInfoMap = mMappingInfo.classInfoMap.get(aForClass).getPropertyInfoMap();
        if (propertyInfoMap == null)
        {
            throw new PRRuntimeException("Property mappings for mConnectorClassName not known yet");
        }

        Set<String> keys = propertyInfoMap.keySet();

        //Loop through until one is found
        for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext();)
        {

            MappingPropertyInfo mappingPropInfo = propertyInfoMap.get(keysIterator.next());
            if (mappingPropInfo.getOriginalName().equals(externalName))
            {
                return mappingPropInfo.getName();
            }
        }

        return externalName;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.integration.config.internal.mapping.RuleGenerator#addResponseDataTransformInfo(com.lanritec.belvarex.pub.clipboard.ClipboardPage)
     */
    @Override
    protected void addResponseDataTransformInfo(ClipboardPage aGenerationRequest)
    {

        String modelName = mDataSourceIdentifier + "Response" + mDPMethod;
        String DTClass = mDataPageClass;  // Data-<datasource-name>
        mIncludeTopNode = aGenerationRequest.getBoolean("pyIncludeTopNode");
        ParameterPage paramPage = mTools.getParameterPage();

        final int maxPropNameLength = 61;

        if (modelName.length() > maxPropNameLength)
        {
            modelName = RuleGeneratorUtils.truncatePropertyName(modelName, DTClass, maxPropNameLength);
        }

        DataTransformActionUpdatePage actUpdatePrimary = null;
        DataTransformActionInfo actInfo = null;

        String description = "Response Data Transform for the '" + mDataSourceName + "' Data Source in " + mConnectorClassName;
        mMaxDataTransformCount = getMaxDTStepCount();



        // The JSON parser may have renamed the response property and stored the new name under the
        // original name on the parameter page, so the stored name wins when present.
        String responseProp = paramPage.getString(this.mConnectorResponseProperty);

        if (responseProp != null)
            this.mConnectorResponseProperty = responseProp;

        //Handle top level response property being a page list or a single value type.
        MappingPropertyInfo propInfo = mMappingInfo.classInfoMap.get(mConnectorClassName).getPropertyInfoMap().get(mConnectorResponseProperty);
        boolean isSingleValue = propInfo.getPropertyType().startsWith("SingleValue-");

        // The mode is compared by reference, which only matches when the same interned "PageList"
        // literal was stored.
        if (propInfo.propertyMode == "PageList"){
            mIsResponseList = true;
            // A list response makes the data page a Code-Pega-List whose pxResults entries are of
            // the data page class, or of the single value class for scalar lists.
            DTClass = "Code-Pega-List";
        }

        // The below statement is creating the DTResponse class for DP and giving label and short desc to it.
        mResDTDetails = new DataTransformDetails(modelName, DTClass, mDataPageRuleset, mDataPageRulesetVersion, modelName, description, description);
        mResDTDetails.addParameterInfo(new ParameterInfo("DataSource", "PAGE"));
        mResDTDetails.addPagesAndClassesInfo(new PagesAndClassesInfo("DataSource", mConnectorClassName));

        //DT For Top Level ***********************************************************************************************************************
        if (mIsResponseList){

            //For lists.
            if (isSingleValue) {

                final PagesAndClassesInfo pagesAndClassesInfo = new PagesAndClassesInfo("Primary.pxResults", propInfo.getPropertyType());
                mResDTDetails.addPagesAndClassesInfo(pagesAndClassesInfo);
            } else {
                final PagesAndClassesInfo pagesAndClassesInfo = new PagesAndClassesInfo("Primary.pxResults", mDataPageClass);
                mResDTDetails.addPagesAndClassesInfo(pagesAndClassesInfo);
            }
        }


        int stepCount = 0;  // This is counting the number of properties
        RuleGeneratorCommon.DataTransformActionInfo resAction1 = new RuleGeneratorCommon.DataTransformActionComment("Response Data Transform");
        mResDTDetails.addActionInfo(resAction1);
        // The comment step counts toward the step limit alongside the mapping steps.
        stepCount++;

        //Handle adding either an update page to Primary if not a list, or append and map to Primary.pxResults if a list.
        if (mIsResponseList){
            RuleGeneratorCommon.DataTransformActionAppendAndMapTo appendAndMap = new RuleGeneratorCommon.DataTransformActionAppendAndMapTo("Primary.pxResults", "DataSource"
                    .concat(".").concat(mConnectorResponseProperty));
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Adding DT AppendAndMapTo step, Target: Primary.pxResults, Source: DataSource.response_" + mDPMethod);
            }
            mResDTDetails.addActionInfo(appendAndMap);
            actInfo = appendAndMap;
        } else {
            // This will create an updatepage operation for the response property of REST/SOAP methods from 'DataSource' to 'Primary'.
            actUpdatePrimary = new RuleGeneratorCommon.DataTransformActionUpdatePage("Primary", "DataSource".concat(".")
                    .concat(mConnectorResponseProperty));
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Adding DT UpdatePage step, Target: Primary, Source: DataSource.response_" + mDPMethod);
            }
            mResDTDetails.addActionInfo(actUpdatePrimary);
            actInfo = actUpdatePrimary;

        }
        stepCount++;

        String DPClassPrefix = mDataPageClass.endsWith("-") ? mDataPageClass : mDataPageClass.concat("-");

        if (isSingleValue) {

            RuleGeneratorCommon.DataTransformActionSet actSet = new RuleGeneratorCommon.DataTransformActionSet(".pyValue", ".pyValue");
            actInfo.addChildStep(actSet);

            if (oLog.isDebugEnabled())
                oLog.debug("Returning to class: " + mDataPageClass);
            stepCount++;
        } else {
            stepCount = addResponseDTSteps(DPClassPrefix, mDataPageClass, mConnectorResponseClass, actInfo, stepCount, true, mIsResponseList);
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Estimated number of steps in Response Data Transform: " + stepCount);
        }
        mEstimatedDataTransformCount++;

        // When the step count exceeds the configured maximum the whole transform is replaced by a
        // single comment telling the user which dynamic system setting to raise.
        if (stepCount > mMaxDataTransformCount)
        {
            mResDTDetails.clearActionList();
            resAction1 = new RuleGeneratorCommon.DataTransformActionComment("The number of properties in the response message exceeds " + mMaxDataTransformCount
                    + ". Adjust the value of Dynamic System Setting: " + "connector/gen/MaximumSizeOfDataTransform" + " as required.");
            mResDTDetails.addActionInfo(resAction1);
        }
    }

    /**
     * This method is used for adding properties mapping, within the DT, to RESPONSE messages in full download approach. In this method, DT fields
     * will be built only for the properties available in the class which is stored as Data Transform class.
     *
     * @param aDPClassPrefix --Pre-prefix of connector class (eg. For connector class "Data-Connect-SQL" this prefix is "Data-Connect-SQL-")
     * @param aCurrentDTClass --Name of the class, which is to be used as DT class.
     * @param aCurrentConnClass --Name of the connector class involved in mapping.
     * @param aDTAction --Name of the Data Transform Action. 
     * @param aStepCount --Variable captures, number of steps in DT.
     * @param aTopLevel --Boolean, which indicates whether a mapping for a top level/collection should be prepared or not.
     * @param isArray --To check if the REST response is of array type and used to determine next step.
     * @return --Integer showing number of properties included in DT rule.
     */
    private int addResponseDTSteps(String aDPClassPrefix, String aCurrentDTClass, String aCurrentConnClass, DataTransformActionInfo aDTAction, int aStepCount,
            boolean aTopLevel, boolean isArray)
    {

        String DTPropName = null;
        String DTClassName = null;

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Processing DT class: " + aCurrentDTClass + ", Connector Data Model class: " + aCurrentConnClass);
        }

        //Handling scalar values.
        if (aCurrentConnClass.startsWith("SingleValue-")){

            RuleGeneratorCommon.DataTransformActionSet actSet = new RuleGeneratorCommon.DataTransformActionSet(".pyValue", ".pyValue");
            aDTAction.addChildStep(actSet);

            aStepCount++;

            if (oLog.isDebugEnabled())
            {
                oLog.debug("Returning to class: " + aCurrentDTClass);
            }
            return aStepCount;
        }

        MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aCurrentConnClass);
        Map<String, MappingPropertyInfo> propInfoMap = classInfo.getPropertyInfoMap();

        Set<String> propNameSet = new TreeSet<String>(propInfoMap.keySet());

        Set<String> propNameCache = new HashSet<String>();

        Set<String> propNameDS = ((TreeSet<String>) propNameSet).descendingSet();

        // Names are walked in descending order; for JSON the first of several names that differ
        // only by case wins and the rest are skipped, so the kept one is the last in ascending
        // order.
        for (String propName : propNameDS)
        {
            // For JSON, property names that differ only by case are skipped to keep the DT valid.
            if (mMetaDataType.equalsIgnoreCase("JSON")) {
                if (propNameCache.contains(propName.toLowerCase()))
                {
                    if (oLog.isWarnEnabled())
                    {
                        oLog.warn("Found a duplicate property name:  " + propName + " in class: " + aCurrentConnClass + ", it will be ignored");
                    }

                    continue;
                } else {
                    propNameCache.add(propName.toLowerCase());
                }
            }

            MappingPropertyInfo propInfo = propInfoMap.get(propName);

            // The visited flag is set on shared property info, so a property reached through
            // several paths is mapped only once per direction, and the flag stays set for later
            // transforms.
            if (propInfo.isVisited("Response"))
            {
                continue;
            }

            String mode = propInfo.propertyMode;
            propInfo.setVisited("Response", true);

            if (mode.equals("String"))
            {
                DTPropName = addPropertyInfoToMap(propName, "String", propInfo.propertyType, mMappingInfo.classInfoMap.get(aCurrentDTClass), null);
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Adding scalar property: " + DTPropName);
                }
                // Below statements will create a step containing "Target Property: DT field name; Copy From Property text" within the DT 
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Adding DT SET step, Target: " + DTPropName + ", Source: " + propName);
                }
                RuleGeneratorCommon.DataTransformActionSet actSet = new RuleGeneratorCommon.DataTransformActionSet("." + DTPropName, "." + propName);

                aDTAction.addChildStep(actSet);
                aStepCount++;
            }
            else if (mode.equals("Page"))
            {
                RuleGeneratorCommon.DataTransformActionUpdatePage actUpdateResponse = null;
                // When the top node is excluded and the response class has exactly one page
                // property and is not a list, that page is flattened straight onto Primary instead
                // of being nested under a property.
                if (aTopLevel && !mIncludeTopNode && propNameSet.size()==1 && !isArray)
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Adding DT UpdatePage step, Target: Pimary, Source: " + propName);
                    }
                    actUpdateResponse = new RuleGeneratorCommon.DataTransformActionUpdatePage("Primary", "." + propName);
                    DTClassName = aCurrentDTClass;
                }
                else
                {
                    DTClassName = aDPClassPrefix + RuleGeneratorUtils.normalizeClassName(propName);
                    // The data page class is placed under the data page class hierarchy, and
                    // addClassInfoToMap may rename it, so the returned name is the one used
                    // afterwards.
                    DTClassName = addClassInfoToMap(DTClassName, mDataPageClass, 1);
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Adding class: " + DTClassName);
                    }

                    DTPropName = addPropertyInfoToMap(propName, "Page", DTClassName, mMappingInfo.classInfoMap.get(aCurrentDTClass), false,
                            null, null);
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Adding property: " + DTPropName + " of type: " + DTClassName + " to class " + aCurrentDTClass);
                    }

                    // Below statements will create a step containing "Target Property: CopiedFrom; Copy From Property: Clipboard page" within the DT 
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Adding DT UpdatePage step, Target: " + DTPropName + ", Source: " + propName);
                    }
                    
                    actUpdateResponse = new RuleGeneratorCommon.DataTransformActionUpdatePage("." + DTPropName, "." + propName);
                }

                aDTAction.addChildStep(actUpdateResponse);
                aStepCount++;

                // Recursive call for adding mapping between sub-properties.
                aStepCount = addResponseDTSteps(aDPClassPrefix, DTClassName, propInfo.getPropertyType(), actUpdateResponse, aStepCount, false, false);

            }
            else if (mode.equals("PageList"))
            {
                // --- The start of block captures the name of the property, name of the class of the property and corresponding mapping property type.
                if (propInfo.propertyType.startsWith("SingleValue-")) {
                    DTClassName = propInfo.propertyType;
                } else {
                    DTClassName = aDPClassPrefix + RuleGeneratorUtils.normalizeClassName(propName);
                    DTClassName = addClassInfoToMap(DTClassName, mDataPageClass, 1);
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Adding class: " + DTClassName);
                    }
                }

                DTPropName = addPropertyInfoToMap(propName, "PageList", DTClassName, mMappingInfo.classInfoMap.get(aCurrentDTClass), false, null,
                        null);
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Adding property: " + DTPropName + " of type: " + DTClassName + " to class " + aCurrentDTClass);
                }

                // Below statements will create a step containing "Target Property: CopiedFrom; Copy From Property: Clipboard pagelist" within the DT 
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Adding DT AppendAndMapTo step, Target: " + DTPropName + ", Source: " + propName);
                }

                DataTransformActionAppendAndMapTo actAppendAndMapTo = new RuleGeneratorCommon.DataTransformActionAppendAndMapTo("." + DTPropName, "." + propName);

                aDTAction.addChildStep(actAppendAndMapTo);
                aStepCount++;

                //Recursive call for adding mapping between sub-properties.
                aStepCount = addResponseDTSteps(aDPClassPrefix, DTClassName, propInfo.getPropertyType(), actAppendAndMapTo, aStepCount, false, false);
            }

        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Returning to class: " + aCurrentDTClass);
        }
        return aStepCount;
    }


    /**
     * This method is used for adding properties mapping, within the DT, to REQUEST in full upload approach. In this method, DT fields
     * will be built only for the properties available in the class which is stored as Connect class.
     *
     * @param aCurrentConnClass --Name of the class, which is to be used as Connect class.
     * @param aDTAction --Name of the Data Transform Action. 
     * @param aStepCount --Variable captures, number of steps in DT.
     * @param escapeJSON --Whether string values are escaped for JSON.
     * @return --Integer showing number of properties included in DT rule.
     */
    private  int addRequestDTSteps(String aCurrentConnClass, RuleGeneratorCommon.DataTransformActionInfo aDTAction, int aStepCount,boolean escapeJSON){

        // --- The start of block captures the name of the property, name of the class and corresponding mapping property type in scenario where request has payload.

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Processing Connector class: " + aCurrentConnClass);
        }

        //Handling scalar values.
        if (aCurrentConnClass.startsWith("SingleValue-")){

            RuleGeneratorCommon.DataTransformActionSet actSet = new RuleGeneratorCommon.DataTransformActionSet(".pyValue", "");
            aDTAction.addChildStep(actSet);

            aStepCount++;

            if (oLog.isDebugEnabled())
            {
                oLog.debug("Returning to class: " + aCurrentConnClass);
            }
            return aStepCount;
        }


        MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aCurrentConnClass);
        Map<String, MappingPropertyInfo> propInfoMap = classInfo.getPropertyInfoMap();

        Set<String> propNameSet = new TreeSet<String>(propInfoMap.keySet());
        for (String propName : propNameSet)
        {
            MappingPropertyInfo propInfo = propInfoMap.get(propName);
            if (propInfo.isVisited("Request"))
            {
                continue;
            }

            String mode = propInfo.propertyMode;
            propInfo.setVisited("Request", true);

            if (mode.equals("String"))
            {
            	if(oLog.isDebugEnabled())
                {
                    oLog.debug("Adding DT SET step, Target: " + propName + ", Source: " + propInfo.getValue());
                }
            	RuleGeneratorCommon.DataTransformActionSet actSet = null;
            	// Sample values are written as quoted literals, so the generated transform seeds
            	// each field with its sample value; missing values become an empty string literal.
            	if (propInfo.getValue() != null) {
            	    if(escapeJSON){
            	        // Escaping is controlled by the Pega-IntSvcs setting
            	        // json/escapeSpecialCharacters and is off when the setting is absent.
            	        actSet = new RuleGeneratorCommon.DataTransformActionSet(".".concat(propName), "\"".concat(StringUtils.escapeIntoJSONString(propInfo.getValue())).concat("\""));
            	    }else{
            	      actSet = new RuleGeneratorCommon.DataTransformActionSet(".".concat(propName), "\"".concat(propInfo.getValue()).concat("\""));
            	    }
            	}
            	else {
            		actSet = new RuleGeneratorCommon.DataTransformActionSet(".".concat(propName), "\"\"");
        		}
                aDTAction.addChildStep(actSet);
                aStepCount++;
            }
            else if (mode.equals("Page"))
            {

                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Adding DT UpdatePage step, Target: " + propName);
                }
                RuleGeneratorCommon.DataTransformActionUpdatePage actUpdateResponse = new RuleGeneratorCommon.DataTransformActionUpdatePage("."
                        .concat(propName), "");
                aDTAction.addChildStep(actUpdateResponse);
                aStepCount++;
                aStepCount = addRequestDTSteps(propInfo.getPropertyType(), actUpdateResponse, aStepCount,escapeJSON);
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Returning to class: " + aCurrentConnClass);
                }

            }
            else if (mode.equals("PageList"))
            {
                //Handling possible single value objects
                List singleValueData = propInfo.getSingleValuePropertyData();
                // Without captured single values one append step is generated; with them, one
                // append step per sample value, each seeded with that value through the pyValue
                // property.
                if (singleValueData == null)
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Adding DT AppendAndMapTo step, Target: " + propName);
                    }
                    // The step count updated inside this call is not returned, so page list steps
                    // are not included in the total.
                    generateAppendAndMapToOperation(propName, aDTAction, aStepCount, propInfo, aCurrentConnClass,escapeJSON);
                } else if (singleValueData.size() > 0)
                {
                    for (int i = 0; i < singleValueData.size(); i++)
                    {
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("Adding DT AppendAndMapTo step, Target: " + propName);
                        }
                        
                        // For handling SingleValue Type
                        if(propInfo.getPropertyType().startsWith("SingleValue-"))
                        {
                            // Creates the class info for the single value type.
                            addClassAndPropertyInfoForSingleValueType(propInfo.getPropertyType());
                            
                        }
                        
                        // For a single value type the class info is created first, otherwise the
                        // lookup here would return null.
                        MappingClassInfo itemClassInfo = mMappingInfo.classInfoMap.get(propInfo.getPropertyType());
                        Map<String, MappingPropertyInfo> itemPropInfoMap = itemClassInfo.getPropertyInfoMap();
                        if(itemPropInfoMap != null)
                        {
                            MappingPropertyInfo itemPropInfo = itemPropInfoMap.get("pyValue");
                            if(itemPropInfo != null)
                            {
                                // The same pyValue property info is overwritten on every
                                // iteration, while the visited flags set in the first recursion
                                // stop later iterations from adding child steps.
                                itemPropInfo.setValue(singleValueData.get(i).toString());
                            }
                        }
                        generateAppendAndMapToOperation(propName, aDTAction, aStepCount, propInfo, aCurrentConnClass,escapeJSON);
                    }
                }
            }
        }

        return aStepCount;
    }

    /**
     * Generate append and map to operation for REST.
     * @param propName - String type.
     * @param aDTAction - Data Transform Action Info
     * @param aStepCount - Integer type
     * @param propInfo - Mapping property info
     * @param aCurrentConnClass - current class
     * @param escapeJSON - whether string values are escaped for JSON
     */
    protected void 	generateAppendAndMapToOperation(String propName,
            DataTransformActionInfo aDTAction, int aStepCount, MappingPropertyInfo propInfo, String aCurrentConnClass,boolean escapeJSON)
    {

        RuleGeneratorCommon.DataTransformActionAppendAndMapTo actAppendAndMapTo = new RuleGeneratorCommon.DataTransformActionAppendAndMapTo("."
                .concat(propName), "");
        aDTAction.addChildStep(actAppendAndMapTo);
        aStepCount++;
        aStepCount = addRequestDTSteps(propInfo.getPropertyType(), actAppendAndMapTo, aStepCount,escapeJSON);
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Returning to class: " + aCurrentConnClass);
        }
    }


    /**
     * This method is used for calling various method for saving/instantiating the various rules.  
     *
     * @param aGenerationRequest -- GenerationRequest clipboard page.
     */
    private void generateAndSaveRuleInstances(ClipboardPage aGenerationRequest)
    {

        ParameterPage paramPage;

        DateTimeUtils DTU = mTools.getThread().getDateTimeUtils();
        oLog.info("Starting rule generation at: " + DTU.getCurrentTimeStamp()); //$NON-NLS-1$

        populateCounts(null, true, true, false, aGenerationRequest);

        // This will create the class rules for Connector.
        createClassRules();

        // This will create the class rules for DTs only in case a data page is to be built.
        if (mCreateDataPage)
        {
            createClassRules(1);
        }

        // The below statements will complete the before/after hooks and update the rule saver for committing purpose.
        mRuleSaver.commit();

        //  This will create the property rules for the Connector.
        createPropertyRules();
        mRuleSaver.commit();

        // This will create an access token rule for Authorization.
        boolean createAccessToken = aGenerationRequest.getBoolean("pyCreateAccessToken");
        if (createAccessToken)
        {
            createAccessToken(aGenerationRequest);
            mRuleSaver.commit();
        }

        // This will create the Auth profile for Authorization.
        createAuthProfileRules(aGenerationRequest);
        mRuleSaver.commit();

        // This will create sample data instances.
        paramPage = new ParameterPage();
        paramPage.putString("dataSourceName", mDataSourceIdentifier);
        paramPage.putString("connectorClass", mConnectorClassName);
        createSampleDataInstances(aGenerationRequest, "REST", paramPage);
        mRuleSaver.commit();

        // The below statements will create the mapping rules between the sample data instances and Connector Data Model.
        if(aGenerationRequest.getString("pyMetadataType").equals("XML"))
        {
            try
            {
                createMappingRulesForREST(aGenerationRequest.getProperty(SETTING_REST_TEMPLATE).getProperty(SETTING_REST_METHODS));
            }
            catch (final Exception ex)
            {
                oLog.error("Problem generating mapping rules", ex);
            }
        }

        // This will create the connector rule for various method i.e. GET/POST etc.
        createRESTConnector(aGenerationRequest);
        mRuleSaver.commit();

        // This will create a data page, data transform, data source connector etc for the connector.
        if (mCreateDataPage)
        {
            createDataPageForConnector();
        }

        // Populates the final counts on a results page.
        ClipboardPage results = mTools.createPage("Embed-Integration-RuleEvaluationResponse", "TempGenerationResults");
        populateCounts(results, false, true, true, aGenerationRequest);

        // This will save/commit all rule creation.
        mRuleSaver.finish();

        oLog.info("Finished rule generation at: " + DTU.getCurrentTimeStamp()); //$NON-NLS-1$
    }


    /**
     * This method will create RestConnector rules in Pega database based on  REST connector metadata option.
     *
     * @param aGenerationRequest - the a generation request
     */
    protected void createRESTConnector(ClipboardPage aGenerationRequest)
    {
        String error = "";
        ClipboardPage rulePage = createTemplateConnectorRule(aGenerationRequest);

        // This will populate the rest template/request and response mapping config to be stored along with connector rule instance.
        populateConnectorPage(rulePage, aGenerationRequest);

        if (mSaveSwitch)
        {
            // This will check for duplicate connector instances in the class on which the REST connector is to be saved;
            // the service name on the rule page may be updated as a result.
            checkForDuplicateConnector(rulePage, mDataSourceIdentifier);
            mDataSourceIdentifier = rulePage.getString("pyServiceName");
            // This will save the connector in given class with a commit in later stage.
            error = mRuleSaver.save("val", rulePage);

        }
        mConnectorList.add(mDataSourceIdentifier);

        // A failed save is only logged; generation continues with the other rules.
        if (error.length() > 0)
        {
            oLog.error("Failed to save Connector " + rulePage.getString("pyServiceName") + ": " + error);
        }

    }

    /**
     * This will create Rest Connector template.
     *
     * @param aGenerationRequest -- GenerationRequest clipboard page.
     * @return aPage - ClipboardPage.
     */
    @Override
    public ClipboardPage createTemplateConnectorRule(ClipboardPage aGenerationRequest)
    {

        ClipboardPage aPage;
        aPage = mTools.createPage("Rule-Connect-REST", null);
        mTools.applyModel(aPage, null, "pyDefault");
        aPage.putString("pyClassName", mConnectorClassName);
        aPage.putString("pyLabel", aGenerationRequest.getString(SETTING_DATASOURCE_LABEL));
        aPage.putString("pyRuleSet", mRuleSet);
        aPage.putString("pyRuleSetVersion", mRuleSetVersion);
        aPage.putString("pyDescription", "Connector rule created automatically");
        aPage.putString("pyRuleAvailable", "Yes");
        aPage.putString("pyServiceName", mDataSourceIdentifier);

        //aSourceParam will have sourceURL used for making the connection.  
        String aSourceParam = aGenerationRequest.getString(SETTING_SOURCEURL);

        aPage.putString("pyResourcePath", aSourceParam);
        aPage.putString("pyStatusMsgProperty", ".pyStatusMessage");
        aPage.putString("pyStatusValProperty", ".pyStatusValue");
        aPage.putString("pyExecutionMode", "sync");
        aPage.putString("pyVersionNS", "7.1");

        // This sets the auth-profile name, which is provided by the user in wizard.
        String authProfile = aGenerationRequest.getString("pyAuthProfileName");
        if (authProfile.length() > 0)
        {
            aPage.putString("pyUseAuthentication", "true");
            aPage.putString("pyAuthenticationProfile", authProfile);

        }
        return aPage;

    }

    /**
     * This method will populate properties from user's auto generation wizard to the Rule-Connect-REST rule page.
     *
     * @param aPage - Rule-Connect-REST rule page
     * @param aGenerationRequest - user provided details for connector configuration
     */
    private void populateConnectorPage(ClipboardPage aPage, ClipboardPage aGenerationRequest)
    {
        String connRespProp;
        ParameterPage paramPage = mTools.getParameterPage();
        // The update stamps are copied from the create stamps so the new rule looks unmodified
        // since creation.
        aPage.putString("pxUpdateDateTime", aPage.getString("pxCreateDateTime"));
        aPage.putString("pxUpdateOperator", aPage.getString("pxCreateOperator"));
        aPage.putString("pxUpdateOpName", aPage.getString("pxCreateOpName"));
        aPage.putString("pxUpdateSystemID", aPage.getString("pxCreateSystemID"));

        // This block of code will provide value for Resource Path Parameter to paramPage of connector's config by reading values from wizard.
        ClipboardPage restTemplate = aGenerationRequest.getProperty(SETTING_REST_TEMPLATE).getPageValue();
        ClipboardProperty resPathParams = restTemplate.getProperty(SETTING_REST_RESOURCEPATHS);
        int resourcePathIndex = 1;
        boolean hasContentType = false;
        for (int i=0;i < resPathParams.size();i++) {

            ClipboardPage respath = resPathParams.getPageValue(i+1);

            if (respath.getString("pyIsParameter").equals("true")) {
                // Resource parameters are written into consecutive rows starting at 1, counting
                // only path segments that are parameters.
                ClipboardPage resourcePath = aPage.getProperty("pyResourceParameters").getPageValue(resourcePathIndex);
                resourcePath.putString("pyParameterName",respath.getString(SETTING_PARAMNAME));
                resourcePath.putString("pyDesc",respath.getString(SETTING_PARAMNAME));
                resourcePath.putString("pyMapFrom","Clipboard");
                resourcePath.putString("pyMapFromKey",".request." + mNormalizedPropNamesMap.getString(respath.getString(SETTING_PARAMNAME)));
                resourcePathIndex++;
            }

        }

        // This block of code will iterate over each of REST method and provide query parameters, headers and request/response mappings.
        ClipboardProperty methodList = restTemplate.getProperty(SETTING_REST_METHODS);

        for (int i=0; i < methodList.size(); i++){

            ClipboardPage methodPage = methodList.getPageValue(i+1);
            boolean isSelected = methodPage.getString("pyIsSelected").equals("true");

            if (isSelected) {

                String methodName = methodPage.getString("pyMethodName");

                ClipboardProperty qsParams = methodList.getPageValue(i+1).getProperty("pyRequestParameters");
                ClipboardProperty qusParams = aPage.getProperty("py" + methodName + "RequestParameters");

                for (int j=0; j < qsParams.size();j++) {
                    // Rows are addressed by position, so query parameter j of the wizard method
                    // fills row j of the connector's parameter list.
                    ClipboardPage qPath = qusParams.getPageValue(j+1);
                    ClipboardPage resPath = qsParams.getPageValue(j+1);
                    qPath.putString("pyParameterName",resPath.getString("pyParameterName"));
                    qPath.putString("pyDesc",resPath.getString("pyDesc"));
                    qPath.putString("pyMapFrom","Clipboard");
                    qPath.putString("pyMapFromKey",".request.query_" + methodName + "." + mNormalizedPropNamesMap.getString(resPath.getString("pyParameterName")));
                }

                ClipboardProperty connHeaders = aPage.getProperty("py" + methodName + "RequestHeaders");
                // Existing headers are cleared so only the wizard headers remain;
                // getPropertyValue(-1) appends a new row.
                connHeaders.clearValue();
                ClipboardProperty wizardHeaders = methodPage.getProperty("pyHeader");

                for (Iterator wizHeadersItr = wizardHeaders.iterator(); wizHeadersItr.hasNext();)
                {
                    ClipboardProperty wizHeader = (ClipboardProperty) wizHeadersItr.next();
                    ClipboardProperty connHeader = connHeaders.getPropertyValue(-1);
                    if ("content-type".equalsIgnoreCase(wizHeader.getProperty(SETTING_PARAMNAME).getStringValue()))
                        hasContentType = true;
                    connHeader.getProperty("pyParameterName").setValue(wizHeader.getProperty(SETTING_PARAMNAME).getStringValue());
                    connHeader.getProperty("pyMapFrom").setValue("Constant");
                    String headerValue = wizHeader.getProperty("pyParamValue").getStringValue();

                    // A blank header value is stored as an empty quoted string so the connector config can be saved.
                    headerValue = "".equals(headerValue)? "\"\"" : headerValue;

                    connHeader.getProperty("pyMapFromKey").setValue(headerValue);



                }

                ClipboardProperty sampleResponses = methodPage.getProperty("pySampleResponses");
                ClipboardPage responseMappingPage = aPage.getPage("py" + methodName + "ResponseDataList(1)");

                if (sampleResponses.size() > 0) {
                    if (aGenerationRequest.getString("pyMetadataType").equals("XML")) {
                        responseMappingPage.putString("pyMapTo","XML ParseRule");
                        responseMappingPage.putString("pyMapToKey",mMappingRuleNamesMap.getString("parseRuleName_" + methodName));
                    }
                    else {
                        connRespProp = paramPage.getString("response_" + methodName);
                        if (connRespProp == null)
                            connRespProp = "response_" + methodName;
                        responseMappingPage.putString("pyMapTo","JSON");
                        responseMappingPage.putString("pyMapToKey","." + connRespProp);
                    }

                } else {
                    connRespProp = paramPage.getString("response_" + methodName);
                    if (connRespProp == null)
                        connRespProp = "response_" + methodName;
                    responseMappingPage.putString("pyMapTo","Clipboard");
                    responseMappingPage.putString("pyMapToKey","." + connRespProp + ".defaultResponse_" + methodName);

                }

                ClipboardProperty sampleRequests = methodPage.getProperty("pySampleRequests");
                ClipboardPage requestMappingPage = aPage.getPage("py" + methodName + "RequestDataList(1)");
                if (sampleRequests.size() > 0) {

                    // A Content-Type header matching the metadata type is added only when no
                    // wizard header so far had one; the flag is not reset between methods, so one
                    // method's header suppresses the default for later methods.
                    if (!hasContentType) {

                        ClipboardProperty reqHeaderProperty = aPage.getProperty("py" + methodName + "RequestHeaders").getPropertyValue(-1);

                        reqHeaderProperty.getProperty("pyParameterName").setValue("Content-Type");
                        reqHeaderProperty.getProperty("pyMapFrom").setValue("Constant");
                        if (aGenerationRequest.getString("pyMetadataType").equals("XML")) {
                            reqHeaderProperty.getProperty("pyMapFromKey").setValue("application/xml");
                        } else {
                            reqHeaderProperty.getProperty("pyMapFromKey").setValue("application/json");
                        }


                    }

                    if (aGenerationRequest.getString("pyMetadataType").equals("XML")) {
                        requestMappingPage.putString("pyMapFrom","XML Stream");
                        requestMappingPage.putString("pyMapFromKey",mMappingRuleNamesMap.getString("streamRuleName_" + methodName));

                    }
                    else {
                        String reqBody = paramPage.getString(BODY + methodName);
                        if (reqBody == null)
                            reqBody = BODY + methodName;
                        requestMappingPage.putString("pyMapFrom","JSON");
                        requestMappingPage.putString("pyMapFromKey",".request." + reqBody);
                    }
                }


            }
        }
    }

    /**
     * This method will create mapping rules (stream rule and parse rule) between the sample data instances and Connector Data Model.
     *
     * @param aMethodList - Wizard Method List Property Page
     * @throws Exception the exception
     */
    private void createMappingRulesForREST(ClipboardProperty aMethodList) throws Exception {

        for (int i = 1; i < aMethodList.size() + 1; i++) {

            ClipboardPage methodPage = aMethodList.getPageValue(i);
            boolean isSelected = methodPage.getString("pyIsSelected").equals("true");
            if (isSelected) {

                ClipboardProperty resData = methodPage.getProperty("pySampleResponses");
                ClipboardProperty reqData = methodPage.getProperty("pySampleRequests");

                XMLRuleBuilder xrb;
                String methodName = methodPage.getString("pyMethodName");

                if (mSaveSwitch)
                    xrb = new XMLRuleBuilder(mMappingInfo, mTools, mRuleSaver, mRuleSet, mRuleSetVersion, mConnectorClassName,mDoLookup);
                else
                    xrb = new XMLRuleBuilder(mMappingInfo, mTools, mConnectorClassName);

                // loop to build mapping for response stream to definition class of response data model
                if (resData.size() > 0)  {
                    String cName = null;

                    if("GET".equals(methodName)) {
                        String responseClassName = mBaseClassHyphenated + mNormalisedDataTypeName;
                        cName = responseClassName;

                    } else {
                        String responseClassName = mBaseStringForClasses + "Response_" + methodName;
                        cName = responseClassName;
                    }

                    // Reduce length of class name to prevent exceptions when adding number suffix to class name.
                    cName = RuleGeneratorUtils.truncateClassName(cName, 56);

                    MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(cName);
                    Map<String, MappingPropertyInfo> propInfoMap = classInfo.getPropertyInfoMap();

                    Set<String> propNameSet = new TreeSet<String>(propInfoMap.keySet());

                    Iterator<String> propNameIter = propNameSet.iterator();
                    String propName = null;
                    // The parse and stream rules are built for the first property in sorted order,
                    // which is the root element of the sample.
                    if (propNameIter.hasNext()) {
                        propName = propNameIter.next();
                        MappingPropertyInfo propInfo = propInfoMap.get(propName);
                        cName = propInfo.propertyType;
                    }

                    mMappingRuleNamesMap.putString("parseRuleName_" + methodName, "response_" + methodName + "." + propName + " " + propName);
                    QName elem = new QName("response_" + methodName + "." + propName, propName);
                    List createdRules = xrb.createParseRuleForRESTElem(cName, "response_" + methodName + "." + propName, elem);
                    if (!createdRules.isEmpty())
                        mParseRuleList.add(cName);
                    if (mSaveSwitch)
                        mRuleSaver.commit();
                }

                // loop to build mapping for request stream to Pega class.
                if (reqData.size() > 0) {
                    String cName = mBaseClassHyphenated + mNormalisedDataTypeName;

                    MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(cName);
                    Map<String, MappingPropertyInfo> propInfoMap = classInfo.getPropertyInfoMap();

                    Set<String> propNameSet = new TreeSet<String>(propInfoMap.keySet());

                    Iterator<String> propNameIter = propNameSet.iterator();
                    String propName = null;
                    if (propNameIter.hasNext()) {
                        propName = propNameIter.next();
                        MappingPropertyInfo propInfo = propInfoMap.get(propName);
                        cName = propInfo.propertyType;
                    }

                    mMappingRuleNamesMap.putString("streamRuleName_" + methodName, propName);
                    QName elem = new QName("request.body_" + methodName + "." + propName, propName);
                    List createdRules = xrb.createStreamRuleForRESTElem(cName, propName, elem);
                    if (!createdRules.isEmpty())
                        mStreamRuleList.add(cName);
                    if (mSaveSwitch)
                        mRuleSaver.commit();
                }

            }
        }
    }


    /**
     * This method will create data model class and property rules for JSON sample instances.
     *
     * @param aGenerationRequest -- GenerationRequest clipboard page.
     * @param paramPage - ParameterPage
     */
    @Override
    public void generatePegaDataModelFromSampleJSONInstances(ClipboardPage aGenerationRequest, ParameterPage paramPage)
    {
        Deque nameStack = new ArrayDeque();
        updateSaveSwitch(aGenerationRequest);
        try 
        {

            String purpose = aGenerationRequest.getString("pyGenerationPurpose");
            boolean isGenDataModel = purpose != null? purpose.equalsIgnoreCase("DataModel"):false;

            if (isGenDataModel)
            {
                initRequest(aGenerationRequest);
                mMappingInfo = initiateMapping();
            }

            String parentClass = null;
            if (paramPage != null) 
                parentClass = paramPage.getString("parentClass");

            if (parentClass == null || parentClass.length() == 0)
                parentClass = mMappingInfo.baseClass;

            String parentProperty = paramPage != null ? paramPage.getString("parentProperty") : null;

            mDoLookup = RuleGeneratorUtils.hasChildClasses(mTools, mBaseClass);

            // Retrieve the sample json streams
            ClipboardProperty jsonStreams = aGenerationRequest.getProperty(SETTING_JSON_STREAMS);
            // At least one sample stream is required; an empty list stops generation with an error
            // rather than producing an empty model.
            if (jsonStreams == null || jsonStreams.size() == 0) 
            {
                String errorMessage = "No JSON streams found for generating data model. Make sure atleast one JSON stream is set to " + SETTING_JSON_STREAMS + " input property.";
                oLog.error(errorMessage);
                throw new PRRuntimeException(errorMessage);
            }

            mJsonFactory = new JsonFactory();

            for (int i=1; i<=jsonStreams.size(); i++)
            {
                mSourceStream = jsonStreams.getStringValue(i);
                mJsonParser = mJsonFactory.createParser(mSourceStream);
                // The parser is used only to peek at the first token; the full document is then
                // read again with ObjectMapper into maps and lists.
                mJsonParser.nextToken();
                ObjectMapper objectMapper=new ObjectMapper();
                JsonToken token1 = mJsonParser.getCurrentToken();
                // A stream that starts with neither an object nor an array, such as a bare scalar,
                // adds nothing to the model.
                if(token1 == JsonToken.START_OBJECT) 
                {
                    Map<String, Object> objectMap=objectMapper.readValue(mSourceStream, Map.class);
                    parseJsonObject(objectMap, parentClass, nameStack);
                } 
                else if(token1 == JsonToken.START_ARRAY) 
                {
                    List<Object> arrayMap=objectMapper.readValue(mSourceStream, List.class);

                    String rootClass = null;
                    // A top level array turns the parent property into a page list.
                    if (paramPage != null) {
                        rootClass = paramPage.getString("rootClass");
                        parentProperty = paramPage.getString("parentProperty");

                        // Only when both the root class and the parent property are known can the
                        // placeholder Page property be swapped for a PageList one; duplicates are
                        // kept because other samples registered them.
                        if (rootClass.length() > 0 && parentProperty.length() > 0) {
                            MappingPropertyInfo parentPropInfo = mMappingInfo.classInfoMap.get(rootClass).getPropertyInfoMap().get(parentProperty);
                            if (parentPropInfo != null) {
                                if (!parentPropInfo.isDuplicate) {
                                    mMappingInfo.classInfoMap.get(rootClass).getPropertyInfoMap().remove(parentProperty);
                                    // The lower case name set is cleared together with the
                                    // property map so that re-adding the same name is not treated
                                    // as a clash and renamed.
                                    mMappingInfo.classInfoMap.get(rootClass).propertiesNamesInLowerCase.remove(parentProperty.toLowerCase());
                                }
                            }

                            parentProperty = addPropertyInfoToMap(paramPage.getString("baseParentProperty"), "PageList", parentClass, mMappingInfo.classInfoMap.get(rootClass), false, null, null);
                            // The possibly renamed property name is passed back through the
                            // parameter page so the caller maps the connector to the actual
                            // property.
                            paramPage.put("parentProperty", parentProperty);
                        }

                        // Homogeneous arrays are flagged for single value handling.
                        if(!RuleGeneratorUtils.isHeterogeneousList(arrayMap))
                            paramPage.putParamValue("isHomogeneous", 'S',true);

                    }

                    parseJsonArray(arrayMap, null, parentClass, false, nameStack);
                }
            }

            if (oLog.isDebugEnabled())
                oLog.debug("Mapping info: " + mMappingInfo);
            if (isGenDataModel) 
            {
                createClassRules();
                if (mSaveSwitch) 
                {
                    mRuleSaver.commit();
                }
                createPropertyRules();
                if (mSaveSwitch) 
                {
                    mRuleSaver.finish();
                }
            }

        } 
        catch (Exception e) 
        {
            String errorMessage = "Error evaluating rules using sample JSON stream";
            oLog.error(errorMessage, e);
            throw new PRRuntimeException(errorMessage, e);
        }
    }

    /**
     * This method will call handleJsonValue method for further processing of values.
     * In this method, each of the values of the array will be iterated.
     *
     * @param aList data passed from previous method
     * @param aName name of the first JSONObject
     * @param aAppliesToClass className which is being set for arrays
     * @param aIsFromMixedArray boolean value which determines whether the array contain mixed types
     * @param aNameStack stack variable used to track current class
     * @throws IOException signals I/O related exceptions
     */
    private void parseJsonArray(List<Object> aList, String aName, String aAppliesToClass, boolean aIsFromMixedArray, Deque aNameStack) throws IOException 
    {
        for (int i=0; i<aList.size(); i++)
        {
            Object value = aList.get(i);
            handleJsonValue(aName, value, aAppliesToClass, true, aIsFromMixedArray, aNameStack);
        }
    }

    /**
     * This method will call handleJsonValue method for each of the keys and Map values within the object. 
     *
     * @param aObjectMap  data converted to Map object
     * @param aAppliesToClass className which is being set for arrays
     * @param aNameStack stack variable used to track current class
     * @throws IOException signals I/O related exceptions
     */
    private void parseJsonObject(Map<String, Object> aObjectMap, String aAppliesToClass, Deque aNameStack) throws IOException 
    {
        Iterator<String> iter = aObjectMap.keySet().iterator();
        while(iter.hasNext()) 
        {
            String name = iter.next();
            Object value = aObjectMap.get(name);
            handleJsonValue(name, value, aAppliesToClass, false, false, aNameStack);
        }
    }

    /**
     * This method will work as an intermittent method, which calls other methods for further processing based on the data type of the
     * property.
     *
     * @param aName name of the property received
     * @param aValue value of the property
     * @param aAppliesToClass className which is being set for arrays
     * @param aIsParentArray boolean value whether it is a child property of an array 
     * @param aIsFromMixedArray boolean value which determines whether the array contain mixed types
     * @param aNameStack stack variable used to track current class
     * @throws IOException signals I/O related exceptions
     */
    private void handleJsonValue(String aName, Object aValue, String aAppliesToClass, boolean aIsParentArray, boolean aIsFromMixedArray, Deque aNameStack) throws IOException 
    {
        boolean popStack = false;
        MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aAppliesToClass);

        // An indicator whether the property is homogeneous
        ParameterPage paramPage = mTools.getParameterPage();
        boolean isHomogeneous = paramPage.getAsBoolean("isHomogeneous");

        //Ignore null values
        if (classInfo == null || aValue == null)
        {
            return;
        }

        String className = aAppliesToClass;

        //Single value tester:
        String singleValueType = RuleGeneratorUtils.getPropertyTypeNameFromJsonType(aValue);

        if (singleValueType != null)
        {
            // Unnamed values of a homogeneous top level array turn the root property into a page list of a
            // single value class. The old property is removed and replaced by the new one.
            if (aName == null && isHomogeneous) 
            { 
                changeRootPropertyClassToSingleValue(aAppliesToClass, singleValueType, paramPage);
            }
            else if (!aIsFromMixedArray)
            {
                MappingPropertyInfo mapInfo = classInfo.getPropertyInfoMap().get(aName);
                if(mapInfo != null)
                {
                    String propType = mapInfo.getPropertyType();                   
                    // A property seen again with a different scalar type fails generation, except
                    // that Double and Integer are accepted together because a numeric sample may
                    // hold either.
                    if (!singleValueType.equals(propType)) // check for type compatibility
                    {
                        if(!(mCompatiblePropertyTypes.contains(singleValueType) && mCompatiblePropertyTypes.contains(propType)))
                        {
                            String errorMsg = String.format("The property %s is not compatible as property with same name but different type is found ", aName);
                            oLog.error(errorMsg);
                            throw new PRRuntimeException(errorMsg);
                        }
                    }
                }
                String propName = addPropertyInfoToMap(aName, "String", singleValueType, classInfo, null);
                MappingPropertyInfo mpInfo = classInfo.getPropertyInfoMap().get(propName);
                // Called for every scalar in an array so that any response_<METHOD> property on
                // this class becomes a page list.
                setPropertyModes (classInfo, aIsParentArray);
                mpInfo.setValue(aValue.toString());
            }
            else
            {
                addPropertyInfoToMap(PROPERTY_NAME_MIXEDVALUE, "String", "Text", classInfo, null);
                addPropertyInfoToMap(PROPERTY_NAME_MIXEDVALUETYPE, "String", "Text", classInfo, null);
            }

        }
        else if (RuleGeneratorUtils.isMap(aValue))
        {
            Map<String,Object> mapVal=(Map)aValue;

            if (!aIsParentArray)
            {
                className = mBaseClassHyphenated + RuleGeneratorUtils.normalizeClassName(aName);

                //If it matches the connector class, correct the connector class name to prevent conflicts.
                if (className.equals(mConnectorClassName))
                {
                    className = getConnectorClassNameAlias();
                } else {
                    // Renaming against the stack stops an object from reusing the class name of
                    // one of its ancestors, which would make the class contain itself.
                    className = checkForDuplicates(className, aNameStack);
                    aNameStack.push(className);
                    popStack = true;
                }

                className = addClassInfoToMap(className, mBaseClass, true);
                addPropertyInfoToMap(aName,"Page",className,classInfo,null);
            }
            parseJsonObject(mapVal, className, aNameStack);


            // Popped only when this call pushed, so the stack always mirrors the chain of
            // enclosing object classes.
            if (popStack)
            {
                aNameStack.pop();
                popStack = false;
            }

        }else if (RuleGeneratorUtils.isList(aValue))
        {
            List<Object> listVal=(List)aValue;
            if (RuleGeneratorUtils.isHeterogeneousList(listVal))
            {
                if (!aIsFromMixedArray)
                {
                    //name mangling for List of properties
                    className = setClassName(aName);
                    className = addClassInfoToMap(className, mBaseClass, true);
                    addPropertyInfoToMap(aName,"PageList",className,classInfo,null);
                }
                else
                {
                    addPropertyInfoToMap(PROPERTY_NAME_MIXEDARRAY,"PageList",className,classInfo,null);
                }
                parseJsonArray((List)aValue,aName,className,true,aNameStack);
            }
            else if(listVal.size()>0 && RuleGeneratorUtils.isMap(listVal.get(0)))
            {
                if (!aIsFromMixedArray)
                {
                    className = mBaseClassHyphenated + RuleGeneratorUtils.normalizeClassName(aName);
                    if (className.equals(mConnectorClassName))
                    {
                        className = getConnectorClassNameAlias();
                    } else {
                        className = checkForDuplicates(className, aNameStack);
                        aNameStack.push(className);
                        popStack = true;
                    }


                    className = addClassInfoToMap(className, mBaseClass, true);
                    addPropertyInfoToMap(aName,"PageList",className,classInfo,null);

                    // The stack entry is popped before the array elements are parsed, so elements
                    // of a list of objects are not checked against their own list class.
                    if (popStack) {
                        aNameStack.pop();
                        popStack = false;
                    }
                }
                else
                {
                    // Inside a mixed array the objects are folded into the enclosing class rather
                    // than getting a class of their own.
                    className=aAppliesToClass;
                }
                parseJsonArray((List)aValue,aName,className,aIsFromMixedArray,aNameStack);
            }
            else if(listVal.size()>0 && !aIsFromMixedArray)
            {
                className = RuleGeneratorUtils.getSingleValueClassNameFromJsonType(listVal.get(0));

                // For an unnamed homogeneous top level array the property is given the mixedArray
                // name, since there is no key to name it after.
                if (aName == null && isHomogeneous) aName = PROPERTY_NAME_MIXEDARRAY;

                addPropertyInfoToMap(aName,"PageList",className,classInfo,listVal);

            }
            else if(listVal.size()>0)
            {
                addPropertyInfoToMap(PROPERTY_NAME_MIXEDVALUE,"String","Text",classInfo,null);
                addPropertyInfoToMap(PROPERTY_NAME_MIXEDVALUETYPE,"String","Text",classInfo,null);
            }
            // empty arrays
            else
            {
                className = setClassName(aName);
                className = addClassInfoToMap(className, mBaseClass, true);
                addPropertyInfoToMap(aName,"PageList",className,classInfo,null);
            }
        }
    }

    /**
     * Builds the class name for a list property from its name, avoiding a clash with the connector class name.
     */
    protected String setClassName(String aName) {
        String className = null;
        className = mBaseClassHyphenated + RuleGeneratorUtils.normalizeClassName(aName);
        //If it matches the connector class, correct the connector class name to prevent conflicts.
        if (className.equals(mConnectorClassName))
        {
            className = getConnectorClassNameAlias();
        }
        return className;
    }

    /**
     * This method is used for setting the property modes
     */
    protected void setPropertyModes (MappingClassInfo classInfo, boolean aIsParentArray)
    {
        // Checks response_<METHOD> for every HTTP method because this class may hold the response
        // property of any method.
        Arrays.stream(HTTPMethod.values()).forEach(method -> {
            MappingPropertyInfo response_PropInfo = classInfo.getPropertyInfoMap().get("response_"+method);
            if (aIsParentArray && response_PropInfo != null)
                response_PropInfo.setPropertyMode("PageList");
        });
    }

    /**
     * This method is used for handling arrays of unnamed single values. The root property in the Request or
     * connector class becomes a page list of type SingleValue-&lt;type&gt;.
     *
     * @param appliesToClass the class name for the prop page list type.
     * @param singleValueType the property list type as single value
     * @param paramPage the parameter page containing the property
     */
    private void changeRootPropertyClassToSingleValue(String appliesToClass, String singleValueType, ParameterPage paramPage) {

        String parentProperty = paramPage.getString("parentProperty");
        MappingClassInfo classInfo = null;
        MappingPropertyInfo propInfo = null;

        // The property is found in the connector class for responses and in the Request class for
        // bodies, chosen by whether its name contains "response"; a body property whose name
        // contained that word would be looked up in the connector class.
        if (parentProperty.toLowerCase().contains("response")) {
            classInfo = mMappingInfo.classInfoMap.get(mConnectorClassName);
        } else {
            classInfo = mMappingInfo.classInfoMap.get(mBaseStringForClasses + "Request");
        }

        propInfo = classInfo.getPropertyInfoMap().get(parentProperty);
        if (propInfo != null) {
            if (!propInfo.isDuplicate) {
                classInfo.getPropertyInfoMap().remove(parentProperty);
                classInfo.getPropertyInfoMap().remove(parentProperty);
                classInfo.propertiesNamesInLowerCase.remove(parentProperty.toLowerCase());

                // The class that had been built for the array elements is dropped from the map
                // since the elements are now single values.
                mMappingInfo.classInfoMap.remove(appliesToClass);
            }

            // The new page list property is added even when the old one was a duplicate and kept.
            parentProperty = addPropertyInfoToMap(paramPage.getString("baseParentProperty"),
                    "PageList", "SingleValue-"+singleValueType, classInfo, null);
            paramPage.put("parentProperty", parentProperty);
        }
    }



    /***
     * This method will create data model class and property rules for XML sample instances.
     *
     * @param aGenerationRequest -- GenerationRequest clipboard page.
     * @param aParamPage - ParameterPage
     */
    @Override
    public void generatePegaDataModelFromSampleXMLInstances(ClipboardPage aGenerationRequest, ParameterPage aParamPage)
    {
        updateSaveSwitch(aGenerationRequest);

        String purpose = aGenerationRequest.getString("pyGenerationPurpose");
        boolean isGenDataModel = purpose != null? purpose.equalsIgnoreCase("DataModel"):false;

        if (isGenDataModel)
        {
            initRequest(aGenerationRequest);
            mMappingInfo = initiateMapping();
        }

        String parentClass = null;
        if (aParamPage != null) 
            parentClass = aParamPage.getString("parentClass");

        if (parentClass == null || parentClass.length() == 0)
            parentClass = mMappingInfo.baseClass;

        mDoLookup = RuleGeneratorUtils.hasChildClasses(mTools, mBaseClass);

        ClipboardProperty sampleXMLListProp = aGenerationRequest.getProperty(SETTING_XML_STREAMS);
        if (sampleXMLListProp == null || sampleXMLListProp.size() == 0 )
        {
            String errorMessage = "No XML streams found for generating data model. Make sure atleast one XML stream is set to " + SETTING_XML_STREAMS + " input property.";
            oLog.error(errorMessage);
            throw new PRRuntimeException(errorMessage);
        }

        InputSource[] sources = null;
        String[] xmlStream = null;
        int index = 0;
        try
        {
            xmlStream = new String[sampleXMLListProp.size()];
            sources = new InputSource[sampleXMLListProp.size()];
            for (Iterator listIter = sampleXMLListProp.iterator(); listIter.hasNext();)
            {
                ClipboardProperty listProp = (ClipboardProperty) listIter.next();
                xmlStream[index] = listProp.getStringValue();
                // Anything before the first "<", such as a byte order mark or stray whitespace, is
                // cut off so the XML parser starts at markup; a stream with no "<" is left as is.
                int prologIndex = xmlStream[index].indexOf("<");
                if (prologIndex > 0)
                {
                    xmlStream[index] = xmlStream[index].substring(prologIndex);
                }
                sources[index] = new InputSource(new StringReader(xmlStream[index]));
                index++;

            }
            // All samples are merged into one document model, so elements seen in any sample
            // contribute to one shared class structure.
            PRPCXMLNode root=BatchXMLHandler.getDocumentModel(sources);
            Deque<String> nodeNameStack=new ArrayDeque<String>();
            processXMLInstances(root, root, parentClass, true,nodeNameStack);

            if (isGenDataModel) 
            {
                createClassRules();
                if (mSaveSwitch) 
                {
                    mRuleSaver.commit();
                }
                createPropertyRules();
                if (mSaveSwitch) 
                {
                    mRuleSaver.finish();
                }
            }
        }
        catch (Exception e) 
        {
            String errorMessage = "Failed to process the sample XML instances : " + e.getMessage();
            oLog.error(errorMessage, e);
            throw new PRRuntimeException(errorMessage, e);
        }
    }

    /**
     * This method will process the sample xml instances and add property and class information to the
     * mapping info Pojo.
     *
     * @param aRootNode -- root node of the xml instance
     * @param aParentNode -- parent node of the xml instance
     * @param aRootClassName - Root class name
     * @param  isTopLevelRootNode -- boolean value
     * @param aNodeNameStack - Node name stack.
     */
    private void processXMLInstances(PRPCXMLNode aRootNode,PRPCXMLNode aParentNode, String aRootClassName,boolean isTopLevelRootNode,Deque<String> aNodeNameStack)
    {
        if (aRootNode == null)
        {
            return;
        }
        String parentClassName = null;
        String singleValueType = null;
        String lookupName = null;
        String aPropType = "";
        MappingClassInfo parentClassInfo = null;
        if(isTopLevelRootNode)
        {
            parentClassName = aRootClassName;
        }
        else
        {
            if(!aNodeNameStack.isEmpty())
            {
                String pclname = aNodeNameStack.peek();
                // Entries on the stack are full class names; stripping the hyphenated base prefix
                // yields the bare name that is later normalized and re-prefixed to look up the
                // parent class info.
                pclname = pclname.substring(mBaseClassHyphenated.length());
                parentClassName = pclname;
            }
            else
            {
                parentClassName = aParentNode.getName();
            }

        }
        // An element class named like the datasource would collide with the API class built from
        // the datasource name, so the parent lookup name gets the same numeric suffix the element
        // class received.
        if(parentClassName.equals(mDataSourceName))
        {
            parentClassName = parentClassName+RuleGeneratorREST.CLASS_NAME_SUFFIX;
        }
        while (aRootNode != null)
        {
            String propertyName = null;
            String elemName = aRootNode.getName();

            String className = addClassInfoToMap(aRootNode, aNodeNameStack);
            MappingClassInfo aClassInfo = mMappingInfo.classInfoMap.get(className);

            String aPropMode = aRootNode.isList() == true ? "PageList" : "Page";

            if ((aRootNode.getFirstChild() == null) && !aPropMode.equals("PageList") && aRootNode.getAttributes().size() == 0)
            {
                aPropType = "Text";
                aPropMode = "String";
            } else {
                if(aClassInfo != null){
                    aPropType = aClassInfo.className;
                }
            }

            HashMap<String, String> aQualifiers = new HashMap<String, String>();
            aQualifiers.put("NodeNameSpaceURI", aRootNode.getUri());
            if(!isTopLevelRootNode)
            {
                lookupName = mBaseClassHyphenated+RuleGeneratorUtils.normalizeClassName(parentClassName);
                parentClassInfo = mMappingInfo.classInfoMap.get(lookupName);
            }
            else
            {
                parentClassInfo = mMappingInfo.classInfoMap.get(parentClassName);
            }

            if (((aRootNode.getFirstChild() == null) && aRootNode.getType() != null) && aRootNode.isList() && aRootNode.getAttributes().size() == 0)
            {
                singleValueType =  RuleGeneratorUtils.getSingleValueClassNameFromXMLType(aRootNode.getType());
            }

            if(singleValueType != null)
            {
                propertyName = addPropertyInfoToMap(elemName, aPropMode, singleValueType, parentClassInfo, aQualifiers,false, false, "",null);
            }
            else
            {
                propertyName = addPropertyInfoToMap(elemName, aPropMode, aPropType, parentClassInfo, aQualifiers,false, false, "",null);

            }

            if (aPropType.equals("Text"))
            {
                MappingPropertyInfo propInfo = parentClassInfo.getPropertyInfoMap().get(propertyName);
                propInfo.setValue(aRootNode.getValue());
            }
            HashSet<String> attrSet = aRootNode.getAttributes();
            if ((attrSet != null))
            {
                Iterator<String> iter = attrSet.iterator();
                while (iter.hasNext())
                {
                    String uri = null;
                    String attrName = null;
                    String attrQName = iter.next();
                    int startIndex = attrQName.indexOf('{');
                    int endIndex = attrQName.lastIndexOf('}');
                    // Attribute names arrive in the form "{uri}local"; with no braces indexOf
                    // gives -1 and lastIndexOf gives -1, so uri becomes substring(0, -1) which
                    // throws, meaning every attribute name is expected to carry the braces.
                    uri = attrQName.substring(startIndex + 1, endIndex);
                    attrName = attrQName.substring(endIndex + 1);
                    // An attribute with an empty local part is skipped rather than turned into a
                    // property.
                    if (attrName.length() > 0)
                    {
                        aQualifiers.put("NodeNameSpaceURI", uri);
                        addPropertyInfoToMap(attrName, "String", "Text", aClassInfo, aQualifiers, true, false, "",null);
                    }
                }
            }
            if (aRootNode != null && aRootNode.getNameIndex() != null)
            {
                // The element name is extended with its name index only after its property has
                // been added, so the property keeps the plain element name while later processing
                // sees the indexed name.
                aRootNode.setName(aRootNode.getName() + aRootNode.getNameIndex());
            }
            PRPCXMLNode node = aRootNode.getFirstChild();
            if (node != null)
            {
                // The current class is pushed before recursing so children resolve it as their
                // parent and so checkForDuplicates can rename a nested class that repeats an
                // ancestor's name; it is popped once the subtree is done.
                aNodeNameStack.push(className);
                processXMLInstances(node, aRootNode, aRootClassName, false,aNodeNameStack);
                aNodeNameStack.pop();
            }
            singleValueType = null;
            aRootNode = aRootNode.getNext();

        }
    }

    /**
     * This method will process the PRPC XML Node information and add the node
     * to the MappingInfo Pojo.
     *
     * @param node - XML node
     * @param aNodeNameStack - Node name stack
     * @return the class name, or null if the node needs no class
     */
    private String addClassInfoToMap(PRPCXMLNode node, Deque<String> aNodeNameStack)
    {
        String classNameSuffix, className, parentClassName;
        String aElemName = node.getName();

        // Returns null (no class) for a leaf element that is not a list and has no attributes, and
        // for a typed element that is a list with no attributes; such nodes become scalar or
        // single value properties of the parent instead of classes.
        if (!node.isList() && (node.getFirstChild() == null) && node.getAttributes().size() == 0
                || ((node.getType() != null) && (node.getType() == null || node.isList()) && (node.getType() == null || !node.isList() || node.getAttributes()
                        .size() == 0)))
        {
            return null;
        }

        //Determine parent class name 
        parentClassName = mMappingInfo.baseClass;

        //Determine class suffix name
        classNameSuffix = aElemName;

        if (classNameSuffix == null)
        {
            throw new PRRuntimeException("Encountered unexpected error when generating mapping rules: class name suffix is null");
        }

        //If the element name equals the datasource name, a numeric suffix is added to the element class name
        //to prevent circular references with the API class of the datasource.
        if (classNameSuffix.equalsIgnoreCase(mDataSourceName))
        {
            classNameSuffix += mDatasourceNameAliasSuffix++;
            oLog.infoForced("Class name for element '" + aElemName + "' matches datasource class name, to prevent circular references change"
                    + "ing the class name suffix for this element to '" + classNameSuffix + "'");
        }
        className = mBaseClassHyphenated + RuleGeneratorUtils.normalizeClassName(classNameSuffix);

        //If it matches the connector class, correct the connector class name to prevent conflicts.
        if (className.equalsIgnoreCase(mConnectorClassName))
        {
            className = getConnectorClassNameAlias();
            oLog.infoForced("Class name for element '" + classNameSuffix + "' matches connector class name '" + mConnectorClassName
                    + "', to prevent circular references changing the class name for this element to '" + className + "'");
        }

        //Add suffix number to ensure uniqueness in stack if necessary.
        className = checkForDuplicates(className, aNodeNameStack);

        MappingClassInfo classInfo = getClassInfo(className, parentClassName, true, className, node, RuleGeneratorREST.CLASS_NAME_SUFFIX);
        className = classInfo.className;
        classInfo.nodeName = aElemName;
        return className;
    }

    /**
     * Check for duplicates.
     *
     * @param aName the a name
     * @param aNameStack the a name stack
     * @return the string
     */
    private String checkForDuplicates(String aName, Deque<String> aNameStack)
    {
        int maxDups = 100;
        int count = 1;
        // Appends the running count to the name itself, so the suffixes accumulate: "Item" on the
        // stack becomes "Item1", and if that is also present "Item12", then "Item123".
        while (aNameStack.contains(aName) && count < maxDups)
        {
            aName += count;
            count++;
        }
        // After 99 renames the loop gives up and the whole generation fails rather than producing
        // an unbounded name.
        if (count >= maxDups)
        {
            throw new PRRuntimeException("Number of nodes with the same name: " + aName + " exceeds " + maxDups);
        }
        return aName;
    }

    /**
     * Check for duplicate connector.
     *
     * @param aConnPage the a conn page
     * @param serviceName the service name
     */
    private void checkForDuplicateConnector(ClipboardPage aConnPage, String serviceName)
    {
        checkForDuplicateConnector(aConnPage,serviceName,"REST");

    }

    /**
     * This method will save the access token page of the wizard generation request, if present.
     *
     * @param aGenerationRequest -- GenerationRequest clipboard page.
     */
    private void createAccessToken(ClipboardPage aGenerationRequest)
    {
        String error = "";
        ClipboardProperty accessToken = aGenerationRequest.getIfPresent("pyAccessToken");
        if (accessToken != null)
        {
            ClipboardPage accessTokenPage = accessToken.getPageValue();
            // The GUID is removed before saving the token so the saved instance does not carry the
            // wizard's identifier.
            accessTokenPage.getProperty("pyGUID").removeFromClipboard();
            if (mSaveSwitch)
            {
                error = mRuleSaver.save("noval", accessTokenPage);
            }
            if (!error.equals("")) {
                throw new PRRuntimeException(error);
            }
        }


    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.integration.config.internal.mapping.RuleGenerator#getConnectionType()
     */
    @Override
    public String getConnectionType() 
    {
        return "REST";
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.integration.config.internal.mapping.RuleGenerator#getConnectorClass()
     */
    @Override
    public String getConnectorClass()
    {
        return "Rule-Connect-REST";
    }
    
    @Override
    protected void populateDSConn() 
    {
        // The data source uses the request and response transforms, so both transform details must
        // have been built before this is called.
        mDsConn = new DataPageSourceConnectorREST(mDataSourceIdentifier, mConnectorClassName, mDataPageClass, mReqDTDetails.getModelName(),
                mResDTDetails.getModelName(), "", mDPMethod);
        ((DataPageSourceConnectorREST) mDsConn).setRemoteSystemName(mDPRemoteSysName);
    }
}
