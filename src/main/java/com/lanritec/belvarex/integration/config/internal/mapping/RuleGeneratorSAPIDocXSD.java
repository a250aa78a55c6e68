/*
 * Builds the class, property, stream-mapping, connector and optional data page rules for an IDoc
 * connector from XSD metadata. generateRules resets caches, reads the request and runs
 * processConnectorMetadata, which fills the shared mMappingInfo model: a connector class, a
 * request class and one page property per chosen root element. When saving is switched on,
 * generateAndSaveRuleInstances turns that model into rules in a fixed order, committing after each
 * group. Shared fields carry results between steps: mBaseStringForClasses must be set before the
 * data model is built, and mMappingRuleNamesMap must be filled by createMappingRules before
 * generateConnectorRules reads it. The data page request transform mirrors the connector request
 * classes by recursion, with the field aStepCount as its running step counter.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/*
* This class specializes @see RuleGeneratorXSD. It generates rules for SAP IDoc connector.
*/
public class RuleGeneratorSAPIDocXSD extends RuleGeneratorXSD implements ConnectorGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: RuleGeneratorSAPIDocXSD.java 191344 2016-05-06 09:28:25Z builder $");
  
  private static final LogHelper oLog = new LogHelper(RuleGeneratorSAPIDocXSD.class);
  /**
   * Both sets are emptied at the start of each XSD traversal, so exploration state from an earlier
   * run does not carry into the next one.
   */
  protected final Set<String> componentExplorationSetRequest = new HashSet<String>();
  protected final Set<String> componentExplorationSetResponse = new HashSet<String>();
  
  /**
   * Index of the next child step in the request data transform; it is shared across the recursive
   * addRequestDTSteps calls so nested pages keep counting, and addChildStep compares it with the
   * size limit.
   */
  private int aStepCount;
  
  // Maps "streamRuleName_" + method name to the name of the generated stream rule
  HashStringMap mMappingRuleNamesMap = new HashStringMap();
  
  /**
   * Written to pyType and pyProtocol of every connector template, so the generated connector is
   * always an IDoc connector over HTTP.
   */
  protected static final String CONN_TYPE_IDOC = "IDoc";
  protected static final String PROTOCOL_TYPE_HTTP = "HTTP";
  
  //Settings
  protected static final String PROP_USE_SSL = "pyUseSSL";
  /**
   * Property names on the connector rule page; generateConnectorRules copies their values from the
   * template page.
   */
  protected static final String PROP_TLS_VERSION = "pySSLProtocolVersion"; 
  protected static final String PROP_TRUSTSTORE = "pyTruststoreName";
  protected static final String PROP_KEYSTORE = "pyKeystoreName";
  protected static final String PROP_SERVER = "pyServer";
  protected static final String PROP_PORT = "pyServerPort";
  protected static final String PROP_CLIENT_NUMBER = "pyClientNumber";
  protected static final String PROP_SAP_AUTH_PROFILE = "pySAPAuthProfile";
  
  //Settings on the SAP template page
  protected static final String SETTING_TLS_VERSION = "pySSLVersion";
  /**
   * Names read from the template page and written to the connector page under the matching PROP_
   * name; port and authentication profile are instead read by literal names.
   */
  protected static final String SETTING_TRUSTSTORE = "pyTruststore";
  protected static final String SETTING_KEYSTORE = "pyKeystore";
  
  /**
   * Page list on the template page; each entry with pyIsSelected "true" yields a stream mapping
   * rule in createMappingRules.
   */
  public static final String SETTING_SAP_METHODS                    = "pyMethods";
  
  /**
   * Embedded page on the generation request holding the connection settings and the method list.
   */
  protected static final String SAP_TEMPLATE = "pyConnectSAPTemplate";
  protected static final String SAP_IDOC_PROTOCOL_TYPE = "pyProtocol";
  
  // Datapage Parameter Name
  protected static final String IDOC_PAGE            = "IDocPage";
  /**
   * Connector class name ending in "_" in place of a trailing hyphen, e.g. "Org-Int-Orders-"
   * becomes "Org-Int-Orders_"; it stays null until addConnectorClassInfo runs, and the request
   * class name is built from it.
   */
  String mBaseStringForClasses = null;
  String mConnectorRequestBodyClass = null;

  public RuleGeneratorSAPIDocXSD(RuleSaver aRuleSaver) {
    super(aRuleSaver);
  }
  
  
  @Override
  public String getConnectionType() {
    return "SAP";
  }
  
  @Override
  public String getConnectorClass() {
    return "Rule-Connect-SAP";
  }

  
  /**
   * Setting pyEvaluate to true makes generateRules skip its final cache clearing, so
   * populateCounts can still read the estimates built during the run; the timestamp and user
   * identifier are copied only when a result page is supplied.
   */
  @Override
  public void evaluateRules(ClipboardPage aGenerationRequest,
      ClipboardPage aResultPage) {
    aGenerationRequest.getProperty("pyEvaluate").setValue(true);
    generateRules(aGenerationRequest);
    populateCounts(aResultPage, true, false, false, aGenerationRequest);
    if (aResultPage != null) {
      aResultPage.putString("pyTimeStamp", aGenerationRequest.getString("pyLogTimeStamp"));
      aResultPage.putString("pyUserIdentifer", aGenerationRequest.getString("pyUserIdentifer"));
    }
  } // evaluateRules()

  @Override
  public void generateRules(ClipboardPage aGenerationRequest) {
    // Clearing first keeps classes and counts from a previous run out of this one.
    clearCaches();
    try {
      updateSaveSwitch(aGenerationRequest);
      initRequest(aGenerationRequest);
      processConnectorMetadata(aGenerationRequest);
      if (mSaveSwitch) {
        generateAndSaveRuleInstances(aGenerationRequest);
      }
    } finally {
      // Boolean.valueOf gives false for null and for any text other than "true" in any case, so
      // caches are cleared after every non-evaluation run, also when processing threw.
      if (!Boolean.valueOf(aGenerationRequest.getString("pyEvaluate"))) {
        clearCaches();
      }  
    }
  } // generateRules()
    
  /**
   * Rules are produced in dependency order: classes, data page classes, properties, stream
   * mappings, connector, then data page, with a commit after each group. The stream mappings must
   * come before the connector, because the connector reads the stream rule name they record.
   */
  private void generateAndSaveRuleInstances(ClipboardPage aGenerationRequest) {
    DateTimeUtils DTU = mTools.getThread().getDateTimeUtils();
    oLog.info("Starting rule generation at: " + DTU.getCurrentTimeStamp());
    populateCounts(null, true, true, false, aGenerationRequest);

    createClassRules();
    mRuleSaver.commit();// Save the changes
    
    if(this.mCreateDataPage) {
          // The argument 1 matches the one passed to addClassInfoToMap when data page classes are
          // registered in addRequestDTSteps.
          createClassRules(1);
          mRuleSaver.commit();
    }
    
    createPropertyRules();
    mRuleSaver.commit();
    
    // Mapping rules are created only for XSD metadata
   if(aGenerationRequest.getString("pyMetadataType").equals("XSD"))
   {
        // A failure here is logged and not rethrown, so the connector and data page are still
        // generated, without the stream rule name the connector's request mapping looks up.
        try{
            createMappingRules(aGenerationRequest.getProperty(SAP_TEMPLATE).getProperty(SETTING_SAP_METHODS));
        } catch (Exception ex){
            oLog.error("Problem generating mapping rules", ex);
        }
   }
    
    generateConnectorRules(aGenerationRequest);
    mRuleSaver.commit();
    
    if(this.mCreateDataPage) {
          createDataPageForConnector();
          mRuleSaver.commit();
    }
    // Page that receives the final counts once all rules are committed.
    ClipboardPage results = mTools.createPage("Embed-Integration-RuleEvaluationResponse", "TempGenerationResults");
    populateCounts(results, false, true, true, aGenerationRequest);

    // Called only after every group has been committed.
    mRuleSaver.finish();
    oLog.info("Finished rule generation at: " + DTU.getCurrentTimeStamp());
  }
  /**
   * Create mapping rules using the method page
   * @param aMethodList - Property containing the method page.
   */
  private void createMappingRules(ClipboardProperty aMethodList) throws Exception
  {
      ClipboardPage methodPage = null;
      XMLRuleBuilder xrb;
      // Clipboard page lists are indexed from 1, so the loop runs from 1 through size inclusive.
      for(int i=1; i <= aMethodList.size(); i++)
      {
            methodPage = aMethodList.getPageValue(i);
            // Only the exact string "true" selects a method; any other value skips it.
            if(methodPage.getString("pyIsSelected").equals("true"))
            {
                String methodName = methodPage.getString("pyMethodName");
                // Only the saving builder receives the saver, ruleset and version; the other one
                // is given just the mapping model, tools and connector class name.
                if(mSaveSwitch){
                    xrb = new XMLRuleBuilder(mMappingInfo, mTools, mRuleSaver, mRuleSet, mRuleSetVersion, mConnectorClassName, mDoLookup);
                } else {
                    xrb = new XMLRuleBuilder(mMappingInfo, mTools, mConnectorClassName);
                }
                String cName = mBaseStringForClasses+"Body_"+methodName;
                cName = mBaseStringForClasses+"Request";
                // The lookup uses the shared request class built in buildConnectorDataModel, so
                // every selected method maps from the same request class.
                MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(cName);
                Map<String, MappingPropertyInfo> propInfoMap = classInfo.getPropertyInfoMap();
                // A TreeSet sorts the names, so only the alphabetically first property becomes the
                // stream root; with root elements "ORDERS05" and "DEBMAS06", "DEBMAS06" is used.
                Set<String> propNameSet = new TreeSet<String>(propInfoMap.keySet());
                java.util.Iterator<String> propNameIter = propNameSet.iterator();
                String propName = null;
                if(propNameIter.hasNext()) 
                {
                    propName = propNameIter.next();
                        MappingPropertyInfo propInfo = propInfoMap.get(propName);
                        cName = propInfo.propertyType;
                        // generateConnectorRules reads only the key "streamRuleName_POST", so only
                        // a method named POST supplies the connector's mapping key.
                        mMappingRuleNamesMap.putString("streamRuleName_"+methodName, propName);
                        QName elem = new QName("request."+propName, propName);
                        List createdRules = xrb.createStreamRuleForRESTElem(cName, propName, elem);
                        if (createdRules.isEmpty()){
                        }else {
                        // The class is recorded for the stream rule count only when the builder
                        // returned rules.
                        mStreamRuleList.add(cName);
                        }
                        // Committing per method keeps each method's stream rules saved even if a
                        // later method fails.
                        if (mSaveSwitch) mRuleSaver.commit();
                        
                      
                }
                
       
                
                
                
            }
      }
      
  }

  private void processConnectorMetadata(ClipboardPage aGenerationRequest) {
    DateTimeUtils DTU = mTools.getThread().getDateTimeUtils();
    oLog.info("Starting metadata processing at: " + DTU.getCurrentTimeStamp());
    // A fresh mapping model per run, so classInfoMap holds only classes from this request.
    mMappingInfo = initiateMapping();
    // Passed on to each saving XMLRuleBuilder in createMappingRules.
    mDoLookup = RuleGeneratorUtils.hasChildClasses(mTools, mBaseClass); // Returns true if mBaseClass has child classes
    // Upper-casing lets "xsd" match the "XSD" check in generatePegaDataModelFromXSD.
    mMetaDataType = aGenerationRequest.getString("pyMetadataType").toUpperCase();
    if (mMetaDataType == null || mMetaDataType.length() == 0) {
      throw new PRRuntimeException("No value specified for the metadata type");
    }
    mDataSourceName = aGenerationRequest.getString("pyDataSourceName");
    
    if(oLog.isInfoEnabled()) oLog.info("\nMetadata Type: " + mMetaDataType
        + "\nDataSource Name: " + mDataSourceName);

    // Check if the first character of mDataSourceName is not a UnicodeIdentifierStart  
    if(!Character.isUnicodeIdentifierStart(mDataSourceName.charAt(0))) {
        // A name whose first character cannot start an identifier gets a "DS" prefix, e.g.
        // "9Orders" becomes "DS9Orders" before normalization; an empty name fails at charAt(0).
        mDataSourceIdentifier = RuleGeneratorUtils.normalizeClassName("DS" + mDataSourceName);
    } else {
      mDataSourceIdentifier = RuleGeneratorUtils.normalizeClassName(mDataSourceName);
    }

    // Create connector class. 
    addConnectorClassInfo();
    
    // Build DataModel
        buildConnectorDataModel(aGenerationRequest);
    
    if(this.mCreateDataPage){
      addDataPageDetailsForSAP(aGenerationRequest);
    }
    // Counts one connector estimate here; generateConnectorRules adds another after a save without
    // error.
    mEstimatedConnectorCount++;

    oLog.info("Finished metadata processing...");
  }
  
  /**
   * The class name is the hyphenated base plus the identifier, with a trailing hyphen added when
   * mBaseClass ends in one; the name returned by addClassInfoToMap is kept as the connector class.
   */
  private void addConnectorClassInfo() {
    String connectorClass = mBaseClassHyphenated + mDataSourceIdentifier;
    if(mBaseClass.endsWith("-")) {
      connectorClass += '-';
    }

    mConnectorClassName = addClassInfoToMap(connectorClass, mBaseClass);
    String label = mDataSourceName + " Data Source";
    String description =  "Contains the REST connector '" + mDataSourceIdentifier + "' which can be used to get data from the Data Provider '" + mDataProviderName + "'.";
    updateLabelAndDescription(mConnectorClassName, label, description);
      // Both branches end the prefix in "_": "Org-Int-Orders-" and "Org-Int-Orders" each give
      // "Org-Int-Orders_".
      if(mConnectorClassName.endsWith("-"))
      mBaseStringForClasses = mConnectorClassName.substring(0, mConnectorClassName.length()-1) + "_";
    else
      mBaseStringForClasses = mConnectorClassName+ "_";
  }
  
  
    /**
     * Creates "<prefix>Request" under mBaseClass, links it to the connector class through a page
     * property named "request", and passes the request class as the parent for the root element
     * properties.
     */
    private void buildConnectorDataModel(ClipboardPage aGenerationRequest)
    {
        
        String requestClass = this.addClassInfoToMap(mBaseStringForClasses + "Request",mBaseClass );
        String label = mDataSourceName + " Data Source Request object";
        String description = "Request object for the '" + mDataSourceName + "' Data Source in " + mConnectorClassName;
        updateLabelAndDescription(requestClass, label, description);
         MappingClassInfo connClassInfo = (RuleGeneratorCommon.MappingClassInfo)
              mMappingInfo.classInfoMap.get(mConnectorClassName);
            addPropertyInfoToMap("request", "Page", requestClass, connClassInfo, false, null, null);
            
            // The parameter page carries the parent class name into generatePegaDataModelFromXSD
            // under the key "parentClass".
            ParameterPage paramPage = new ParameterPage();
            paramPage.putString("parentClass", requestClass);
            generatePegaDataModelFromXSD(aGenerationRequest,paramPage);
    }
    
    private void generatePegaDataModelFromXSD(ClipboardPage aGenerationRequest,ParameterPage aParamPage)
  {
       // Source location of metadata 
    mSourceLocation = aGenerationRequest.getString("pySourceLocation");
    // A missing or empty source location stops generation, because no schema builder can be
    // created without it.
    if (mSourceLocation == null || mSourceLocation.length() == 0) {
      throw new PRRuntimeException("No value specified for the location");
    }
    ServiceUtils utils = mTools.getServiceUtils();
    try
        {
            // The builder is kept in mBuilder; a checked PRException while creating it is rethrown
            // as PRRuntimeException.
            mBuilder = utils.getXSDComponentBuilder(mSourceLocation);
        } catch (PRException e)
        {
            throw new PRRuntimeException("Cannot create XSDComponentBuilder",e);
        }
    componentExplorationSetRequest.clear();
    componentExplorationSetResponse.clear();
    // For XSD metadata
        if(mMetaDataType.equals("XSD"))
    {
            try {
                // Each entry of pyElements is turned into text and resolved as a global element in
                // the schema's target namespace.
                ClipboardProperty elements = aGenerationRequest.getProperty("pyElements");
                String nodeName = "";
                XSDElementDeclaration elemDecl ;
                XSDTypeDefinition typeDef;
                QName elemQName;
                String namespaceURI = mBuilder.getTargetNamespaceValue();
                // Request creation of data classes for the properties
                 aGenerationRequest.putString("pyCreateDataClass", "true");
                // Each element gives one root class and one page property on the request class.
                java.util.Iterator<?> nameIter = elements.iterator();
                while(nameIter.hasNext()){
                Object ob = nameIter.next();
                String elemName;
                 elemName = ob.toString();
                   
                elemQName = new QName(namespaceURI, elemName);

                elemDecl = mBuilder.getGlobalElementDeclaration(elemQName);
                typeDef = elemDecl.getTypeDefinition();
                nodeName = elemQName.getLocalPart();
                String nodeNS = "";
                // Only a form value of "qualified" gives the node the target namespace; otherwise
                // the node namespace stays empty.
                if ("qualified".equals(elemDecl.getFormValue())) {
                  nodeNS = namespaceURI;
                }
                    IPRThread thread = (IPRThread)this.mTools.getThread();
                    boolean wasInferenceEngineEnabled = thread.getInferenceEngineEnabled();
                    // Inference is switched off while the root element's classes are built, and
                    // the earlier state is restored afterwards, also when processRootElement throws.
                    thread.setInferenceEngineEnabled(false);
                    try {
                  // The root element's classes are built under mBaseClass, and a page property
                  // named after the element, e.g. "ORDERS05", is added to the request class with
                  // the returned class as its type.
                  String iDocRootClass = processRootElement(nodeName, nodeNS, mBaseClass, typeDef, null);
                    String parentClass = aParamPage.getString("parentClass");
                    MappingClassInfo parentClassInfo = mMappingInfo.getClassInfo(parentClass);
                    addPropertyInfoToMap(nodeName, "Page",iDocRootClass , parentClassInfo,false,null,null);
                    } finally {
                    thread.setInferenceEngineEnabled(wasInferenceEngineEnabled);
                    }
                    // One stream estimate per processed element.
                    mEstimatedStreamCount++;
               }
                 
            } catch (PRException ex) {
                oLog.error("Problem traversing XSD", ex);
            }
        }
        else
        {
            // Any metadata type other than XSD stops generation here.
            throw new PRRuntimeException("Invalid metadata type");
        }
    }
  
  /**
   * Creates the SAP connector rule from the template and the SAP settings
   * on the generation request, and saves it when saving is switched on.
   */
  private void generateConnectorRules(ClipboardPage aGenerationRequest) {
    // Stays empty when saving is off, so the connector is then counted and listed without being
    // saved.
    String errorMessage = "";
    if(oLog.isDebugEnabled()) oLog.debug("Creating connector rules");
    ClipboardPage connPage = createTemplateConnectorRule(aGenerationRequest);
    ClipboardPage sapConnectorDetails = aGenerationRequest.getProperty(SAP_TEMPLATE).getPageValue();
    
    connPage.putString("pyServiceName", mDataSourceIdentifier);
    connPage.putString("pyLabel", mDataSourceIdentifier);
    
    connPage.putString(PROP_SERVER, sapConnectorDetails.getString(PROP_SERVER));
    // Port and authentication profile come from "pyPort" and "pySAPAuthenticationProfile" on the
    // template page, not from the PROP_ names they are written to.
    connPage.putString(PROP_PORT, sapConnectorDetails.getString("pyPort"));
    connPage.putString(PROP_CLIENT_NUMBER, sapConnectorDetails.getString(PROP_CLIENT_NUMBER));
    connPage.putString(PROP_SAP_AUTH_PROFILE, sapConnectorDetails.getString("pySAPAuthenticationProfile"));
    connPage.putString(PROP_USE_SSL, sapConnectorDetails.getString(PROP_USE_SSL));
    connPage.putString(PROP_TLS_VERSION, sapConnectorDetails.getString(SETTING_TLS_VERSION));
    connPage.putString(PROP_TRUSTSTORE, sapConnectorDetails.getString(SETTING_TRUSTSTORE));
    connPage.putString(PROP_KEYSTORE, sapConnectorDetails.getString(SETTING_KEYSTORE));
    
    // The first request parameter entry is set to map from an XML stream, keyed by the stream rule
    // name recorded for the POST method.
    ClipboardProperty request = connPage.getProperty("pyRequestParameters");
    ClipboardPage requestPage = request.getPageValue(1);
    requestPage.putString("pyMapFromKey", (String)mMappingRuleNamesMap.get("streamRuleName_"+"POST"));
    requestPage.putString("pyMapFrom", "XML Stream");
    requestPage.putString("pyDataType", "literal");
    
    if (mSaveSwitch) {
      // The duplicate check runs before the save, on the same page that is saved.
      checkForDuplicateConnector(connPage, mDataSourceIdentifier, getConnectionType());
      errorMessage = mRuleSaver.save("val", connPage);
    }
    // A non-empty message from the saver means the save failed; it is logged, and the connector is
    // then neither counted nor listed.
    if (!errorMessage.equals("")) {
      oLog.error("Failed to save Connector " + mDataSourceIdentifier + ": " + errorMessage);
    } else {
      mEstimatedConnectorCount++;
      mConnectorList.add(mDataSourceIdentifier);
    }
  }
  
  
  /** 
   * Create Template for SAP IDoc Connector
   */
  @Override
  public ClipboardPage createTemplateConnectorRule(ClipboardPage aGenerationRequest) {
    // Fills the connector rule page with the fixed values common to every connector generated
    // here; the data source specific settings are added by generateConnectorRules.
    ClipboardPage connPage = mTools.createPage(getConnectorClass(), null); // create rule
    initRecord(connPage);
    connPage.putString("pyDescription", getConnectionType()+" Connector rule created automatically");
    connPage.putString("pyStatusMsgProperty", ".pyStatusMessage");
    connPage.putString("pyStatusValProperty", ".pyStatusValue");
    connPage.putString("pyType", CONN_TYPE_IDOC);
    connPage.putString(SAP_IDOC_PROTOCOL_TYPE, PROTOCOL_TYPE_HTTP);
    connPage.putString("pyClassName", mConnectorClassName);
        return connPage;
  
  }
  
   private void addDataPageDetailsForSAP(ClipboardPage aGenerationRequest)
    {
            
        // The flag is set before delegating to addDataPageDetails, for every data page this
        // generator creates.
        refreshOncePerInteraction = "true";
        addDataPageDetails(aGenerationRequest);
    }
  
   /**
	 * Adds the details of the request Data Transform for the data page.
	 * @param aGenerationRequest The generation request page
	 */
   @Override
	protected void addRequestDataTransformInfo(ClipboardPage aGenerationRequest)
	{
		// The model name is the data source identifier plus "Request"; if it exceeds 61
		// characters, truncatePropertyName is called with the limit 61, e.g. a 60-character
		// identifier gives 67.
		String modelName = mDataSourceIdentifier + "Request";
		if(mConnectorClassName == null ||
		  mConnectorClassName.equals(""))
		{
			// An empty or null connector class name falls back to mConnectorClass.
			mConnectorClassName = this.mConnectorClass;
		}
		if(modelName.length() > 61)
		{
			modelName = RuleGeneratorUtils.truncatePropertyName(modelName, mConnectorClassName, 61);

		}
		// Get the no of properties to which a DTSet can go to
		mMaxDataTransformCount = getMaxDTStepCount();
		String description = "Request Data Transform for the '" + mDataSourceName + "' Data Source in " + mConnectorClassName;
		mReqDTDetails = new DataTransformDetails(modelName, mConnectorClassName, mDataPageRuleset, mDataPageRulesetVersion, modelName, description, description);
		// The comment action is the transform's first step.
		DataTransformActionInfo action1 = new DataTransformActionComment("Request Data Transform");
		mReqDTDetails.addActionInfo(action1);
		int stepCount = 0; //currently 0 actions
		
		DataTransformActionInfo actUpdate = null;
			if(oLog.isDebugEnabled()) { oLog.debug("Adding DT UpdatePage step"); }
			String DPClassPrefix = mDataPageClass;
			// Ensures the prefix ends in a hyphen: "Org-DP" becomes "Org-DP-", while "Org-DP-"
			// stays unchanged.
			DPClassPrefix = DPClassPrefix.endsWith("-") ? DPClassPrefix : DPClassPrefix.concat("-");
		
			// IDocPage is declared as a PAGE parameter of the data page class, and is added to the
			// data page request parameters so callers pass the page in.
			mReqDTDetails.addParameterInfo(new ParameterInfo(IDOC_PAGE, "PAGE"));
			mReqDTDetails.addPagesAndClassesInfo(new PagesAndClassesInfo(IDOC_PAGE, mDataPageClass));
		
			ParameterInfo paramInfo = new ParameterInfo(IDOC_PAGE);
			paramInfo.setDescription("Data layer page containing request data");
			mDPRequestParameters.add(paramInfo);
		
			// The child steps built by the recursion attach to this Update Page step on "Primary",
			// sourced from IDocPage.
			actUpdate = new DataTransformActionUpdatePage("Primary", IDOC_PAGE);
			// Resets the shared counter before the top-level call; the returned value is the total
			// number of steps visited, including any beyond the limit.
			aStepCount = stepCount;
			stepCount = addRequestDTSteps(DPClassPrefix, mDataPageClass, mConnectorClassName, actUpdate, stepCount, true);
			// The update action is added to the transform after the recursion has attached its
			// children.
			mReqDTDetails.addActionInfo(actUpdate);
			stepCount++;
		
		
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Estimated number of steps in Response Data Transform: " + stepCount);
		}
		mEstimatedDataTransformCount++;
	}
    
    
    /**
     * Walks the connector-side class recursively and mirrors each property into the data page
     * class, returning the updated step count. The stepCount parameter is ignored and the field
     * aStepCount is used and returned instead. The caller resets that field before the
     * top-level call.
     */
    private int addRequestDTSteps(String aDPClassPrefix, String aCurrentDTClass, String connectorClass, DataTransformActionInfo DTAction, int stepCount, boolean aTopLevel)
   {
    if (oLog.isDebugEnabled()) oLog.debug("Processing Connector class: " + connectorClass);
    String DTPropName = null;
    String DTClassName = null;
    DataTransformActionInfo actUpdateResponse = null;
    
           MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(connectorClass);
           Map<String, RuleGeneratorCommon.MappingPropertyInfo> propInfoMap = classInfo.getPropertyInfoMap();
           //Sort the property names in descending order
           String propName = null;
           Set<String> propNameSet = new TreeSet<String>(propInfoMap.keySet());
           // Properties are walked in reverse alphabetical order, e.g. ZIP, NAME, CITY, which is
           // the order their steps are added.
           Set<String>propNameDS = ((TreeSet<String>)propNameSet).descendingSet();
           for (Iterator iterator1 = propNameDS.iterator(); iterator1.hasNext();) 
           {
                   propName = (String) iterator1.next();
                   MappingPropertyInfo propInfo = propInfoMap.get(propName);
                         // The visited flag, kept per property under "Request", makes a class
                         // reached by several paths contribute its steps only once.
                         if (propInfo.isVisited("Request"))
                          {
                              continue;
                          }
                  String mode = propInfo.propertyMode;
                  propInfo.setVisited("Request", true);
                   if (mode.equals("String")) { 
                           // The data page property gets the same type as the connector property;
                           // the returned name, which may differ from propName, is used as the Set
                           // step's source.
                           DTPropName = addPropertyInfoToMap (propName, "String", propInfo.propertyType, 
                                                   (MappingClassInfo) mMappingInfo.classInfoMap.get(aCurrentDTClass),
                                                                   null);
                                           if (oLog.isDebugEnabled()) oLog.debug("Adding DT SET step, Target: " + propName + ", Source: " + DTPropName);
                                           DataTransformActionSet actSet = new DataTransformActionSet(".".concat(propName), ".".concat(DTPropName));
                                           // The counter is advanced even when addChildStep drops
                                           // the step, so the total reflects every property.
                                           addChildStep(aStepCount, DTAction, actSet);
                                           aStepCount++;	
                           
                   }
                   else if (mode.equals("Page")) {
                        actUpdateResponse = new DataTransformActionUpdatePage(".".concat(propName), "");
                       // The data page class is the prefix plus the normalized property name, e.g.
                       // "Org-DP-" with "E1EDK01", registered with mode 1 under mDataPageClass.
                       DTClassName = aDPClassPrefix + RuleGeneratorUtils.normalizeClassName(propName);
                       DTClassName = addClassInfoToMap(DTClassName, mDataPageClass, 1);

                       if (oLog.isDebugEnabled()) oLog.debug("Adding class: " + DTClassName);
                       DTPropName = addPropertyInfoToMap(propName, "Page", DTClassName, (MappingClassInfo) mMappingInfo.classInfoMap.get(aCurrentDTClass), false, null, null);
                        if (oLog.isDebugEnabled()) oLog.debug("Adding property: " + DTPropName + " of type: " + DTClassName + " to class " + aCurrentDTClass);

                          if (oLog.isDebugEnabled()) oLog.debug("Adding DT UpdatePage step, Target: " + propName + ", Source: " + DTPropName);
                          actUpdateResponse = new DataTransformActionUpdatePage(".".concat(propName), ".".concat(DTPropName)); //
                          addChildStep(aStepCount, DTAction, actUpdateResponse);
                          aStepCount++;
                          // The recursion goes into the connector property's type, with this
                          // Update Page action as parent so nested steps stay under it.
                          aStepCount = addRequestDTSteps(aDPClassPrefix, DTClassName, propInfo.getPropertyType(), actUpdateResponse, aStepCount, false);
                          if (oLog.isDebugEnabled()) oLog.debug("Returning to class: " + connectorClass);

                   }
                   else if (mode.equals("PageList") )
                   {
                       // Types starting with "SingleValue-" are reused as they are instead of
                       // getting a new data page class.
                       if (propInfo.propertyType.startsWith("SingleValue-"))
                       {
                           DTClassName = propInfo.propertyType;
                       }
                       else
                       {
                           DTClassName = aDPClassPrefix + RuleGeneratorUtils.normalizeClassName(propName);
                           DTClassName = addClassInfoToMap(DTClassName, mDataPageClass, 1);
                           if (oLog.isDebugEnabled()) oLog.debug("Adding class: " + DTClassName);
                       }
                       DTPropName = addPropertyInfoToMap(propName, "PageList", DTClassName, (MappingClassInfo) mMappingInfo.classInfoMap.get(aCurrentDTClass), false, null, null);
                       if (oLog.isDebugEnabled()) oLog.debug("Adding property: " + DTPropName + " of type: " + DTClassName+ " to class " + aCurrentDTClass);
                       
                       if (oLog.isDebugEnabled()) oLog.debug("Adding DT AppendAndMapTo step, Target: " + propName + ", Source: " + DTPropName);
                       // Page lists get an Append and Map To step, and the list's item class is
                       // then walked as its children.
                       DataTransformActionAppendAndMapTo actAppendAndMapTo = new DataTransformActionAppendAndMapTo(".".concat(propName), ".".concat(DTPropName));
                       addChildStep(aStepCount, DTAction, actAppendAndMapTo);
                       aStepCount++;
                       aStepCount = addRequestDTSteps(aDPClassPrefix, DTClassName, propInfo.getPropertyType(), actAppendAndMapTo, aStepCount, false);
                   }
               }
    return aStepCount;
   }
    
    @Override
    protected void addResponseDataTransformInfo(ClipboardPage aGenerationRequest) 
    {
		String modelName = mDataSourceIdentifier + "Response";
		if(modelName.length() > 61)
		{
			modelName = RuleGeneratorUtils.truncatePropertyName(modelName, mDataPageClass, 61);
		}
    	String description = "Response Data Transform for the '" + mDataSourceName + "' Data Source in " + mConnectorClassName;
    	// The response transform is defined on the data page class and holds only its comment
    	// step.
    	mResDTDetails = new DataTransformDetails(modelName, mDataPageClass, mDataPageRuleset, mDataPageRulesetVersion, modelName, description, description);
    	int stepCount = 0; //currently 0 actions
    	
    	DataTransformActionInfo resAction = new DataTransformActionComment("Response Data Transform");
		mResDTDetails.addActionInfo(resAction);
		stepCount++;	  	
		if(oLog.isDebugEnabled())
	    {
	   		oLog.debug("No of steps in response data transform: " + stepCount);
	    }
	    mEstimatedDataTransformCount++;
    }
    
    
    @Override
      protected void populateDSConn()
      {

        // Requires both transform details to be built first, since their model names are read
        // here.
        mDsConn = new DataPageSourceConnectorSAP(mDataSourceIdentifier, mConnectorClassName, mDataPageClass, mReqDTDetails.getModelName(), mResDTDetails.getModelName(), "");


      }
    
    /**
     * With a limit of 500, steps 0 to 498 are added, step 499 adds only the explanatory comment,
     * and steps 500 and above are dropped, so a parent never receives more than the limit of
     * entries.
     */
    private void addChildStep(int stepCount, DataTransformActionInfo parentAction, DataTransformActionInfo childAction)
    {
            //Steps beyond the maximum Data Transform size are skipped; a comment is added once at the limit
            if(stepCount == mMaxDataTransformCount-1)
            {
                    DataTransformActionComment action = new DataTransformActionComment("The number of properties in the request message exceeds " + mMaxDataTransformCount +
                                  ". Adjust the value of Dynamic System Setting: connector/gen/MaximumSizeOfDataTransform" + " as required.");
                    parentAction.addChildStep(action);
            }
            else if(stepCount < mMaxDataTransformCount-1)
            {
                    parentAction.addChildStep(childAction);
            }
            
    }
    
}
