/*
 * Builds class, property, mapping and SOAP connector rules from WSDL metadata, with XSD metadata
 * handed to the inherited XSD path. generateRules checks the request, obtains an XSD component
 * builder and picks the path by metadata type. processWSDL obtains or parses a WebSvcsParser and
 * fixes its service and port. It then models each selected operation's parameters and headers into
 * the per-signature maps, and turns those into SOAPConnectorDetails whose properties live on the
 * connector class. Stream and parse rules are registered before any saving. Only when saving is
 * switched on are rules written, with a commit after each batch and one connector rule per
 * operation last.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDComplexTypeDefinitionImpl;
import com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDUtils;
import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.services.xsd.XSDComplexTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentBuilder;
import com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.pub.util.WebSvcsParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.wsdl.extensions.addressing.EndpointReference;
import javax.wsdl.extensions.addressing.UsingAddressing;
import javax.xml.namespace.QName;

/**
* Generates mapping rules by processing the specified Metadata file
*/
public class RuleGeneratorSOAP extends RuleGeneratorXSD implements ConnectorGenerator
{
    /**
     * Registers the class's revision identifier with ModuleVersion when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: RuleGeneratorSOAP.java 191344 2016-05-06 09:28:25Z devuser $");
    private static final LogHelper oLog = new LogHelper(RuleGeneratorSOAP.class);

    /** Version written into generated connectors */
    public static final String CONNECTOR_VERSION = "7.1";

    /** SOAP 1.1 */
    public static final String DEFAULT_SOAP_VERSION = "1.1";

    /** Name of the parameter for setting the activity generation **/
    public static final String SETTING_ACTCLASS = "pyActivityClass";
    /** Name of the parameter for setting the class generation **/
    public static final String SETTING_CREATECLASS = "pyCreateClassRules";
    /** Name of the parameter for setting the property generation **/
    public static final String SETTING_CREATEPROP = "pyCreatePropertyRules";
    /** Name of the parameter for setting the data class generation **/
    public static final String SETTING_CREATEDATA = "pyCreateDataClass";
    /** Name of the parameter containing the source content **/
    public static final String SETTING_SRCCONTENT = "pySourceContent";
    /** Name of the parameter containing the port name **/
    public static final String SETTING_WSDLPORT = "pyWSDLPortName";
    /** Name of the parameter containing the service name **/
    public static final String SETTING_WSDLSERVICE = "pyWSDLServiceName";
    /** Name of the parameter containing the wsdl parser **/
    public static final String SETTING_WSDLPARSER = "pyWSDLParser";

    /** File Source Type **/
    public static final String SRCTYPE_FILE = "file";
    /** URL Source Type **/
    public static final String SRCTYPE_URL = "url";


    private static final String PROP_DERIVES_FROM = "pyDerivesFrom";
    private static final String PROP_HAS_QUAL = "pyHasQualifiers";
    private static final String PROP_ISNILLABLE = "pyIsNillable";
    private static final String NODE_NAME_ARRAY_ELEM = "item";

    /**
     * Operation style values as stored on connectors; "rpc" stands for rpc/encoded, and an rpc
     * operation whose use is literal is rewritten to rpc_literal before it is compared or stored.
     */
    static final String   STYLE_RPC_LITERAL  = "rpc_literal";
    static final String   STYLE_RPC_ENCODED  = "rpc";
    static final String   STYLE_DOCUMENT    = "document";

    static final String TABLE_EDIT_LOCAL = "LocalList";

    /**
     * Keyed by the operation signature taken from pyElements; each value is that operation's
     * parameters in part order, and a direction with no parts leaves no entry at all, which
     * addParamsForConnector treats as no parameters.
     */
    final Map<String,Collection<MethodParameter>> methodRequestMap   = new HashMap<>();
    final Map<String,Collection<MethodParameter>> methodResponseMap  = new HashMap<>();
    /**
     * One SOAPConnectorDetails per selected signature, filled by populateConnectorMap and read by
     * the recursion, mapping and connector steps; being a HashMap, its iteration order need not
     * follow the order of pyElements.
     */
    final Map<String,SOAPConnectorDetails> connectorMap = new HashMap<>();
    /**
     * Header lists per signature, built by processMethodHeaders; every processed operation gets an
     * entry, an empty list when it has no headers, and configureConnectorMappings later rewrites
     * each entry's mapping source and key.
     */
    final Map<String,Collection<SOAPHeaderInfo>>   connectorRequestHeaderMap  = new HashMap<>();
    final Map<String,Collection<SOAPHeaderInfo>>   connectorResponseHeaderMap = new HashMap<>();

    /**
     * "url" or "file" makes processWSDL load the content from mSourceLocation; any other type
     * means mSourceContent is parsed exactly as passed in pySourceContent.
     */
    String mSourceType = "";
    String mSourceContent = "";
    String mSourceLocation = "";
    /**
     * Created lazily by addHeaderMappings and then reused for every header mapping entry, its
     * values overwritten before each add.
     */
    ClipboardPage mMappingEntry  = null;
    private boolean firstTime = true;
    WebSvcsParser mWsdlParser = null;
    /**
     * The style shared by all selected operations, set by the first operation in
     * populateConnectorMap; rpc/encoded may not be mixed with any other style in one run.
     */
    String mWSDLStyle = "";


    /**
     * Saving of every generated rule goes through the RuleSaver handed to the superclass, which
     * later receives commit and finish calls from processWSDL.
     */
    public RuleGeneratorSOAP(RuleSaver aRuleSaver)
    {
        super(aRuleSaver);
    }


    /**
    * {@inheritDoc}
    */

    @Override
    public void evaluateRules(ClipboardPage aGenerationRequest,ClipboardPage aResultPage)
    {
        // pyEvaluate is forced to true so that the finally block of generateRules keeps its
        // caches, leaving the modelled classes and connectors in place for the count taken right
        // after.
        aGenerationRequest.getProperty("pyEvaluate").setValue(true);

        generateRules(aGenerationRequest);

        populateCounts(aResultPage,true,false,false,aGenerationRequest);

        // The result page is optional; when null, generation and counting still run and only the
        // copy of timestamp and user identifier is skipped.
        if(aResultPage != null)
        {
            aResultPage.putString("pyTimeStamp",aGenerationRequest.getString("pyLogTimeStamp"));
            aResultPage.putString("pyUserIdentifer",aGenerationRequest.getString("pyUserIdentifer"));
        }
    }


    /**
    * {@inheritDoc}
    */
    @Override
    public void generateRules(ClipboardPage aGenerationRequest)
    {
        // Caches are cleared before anything else so that state left by an earlier run on the same
        // instance cannot leak into this one.
        clearCaches();

        try
        {
            updateSaveSwitch(aGenerationRequest);

            // The location is required for both metadata types: it is used to build the component
            // builder and, for WSDL, as the parser's URL and the source to load.
            mSourceLocation = aGenerationRequest.getString("pySourceLocation");
            if(mSourceLocation == null || mSourceLocation.length() == 0)
            {
                throw new PRRuntimeException("No value specified for the location");
            }

            ServiceUtils utils = mTools.getServiceUtils();
            try
            {
                // A builder already placed on the parameter page takes precedence; only when none
                // is there is a new one built from the location, and a PRException from either is
                // rethrown unchecked.
                mBuilder = (XSDComponentBuilder)mTools.getParameterPage().getObject("pyXSDComponentBuilder");
                if(mBuilder == null)
                {
                    mBuilder = utils.getXSDComponentBuilder(mSourceLocation);
                }
            }
            catch(PRException prex)
            {
                throw new PRRuntimeException("Cannot create XSDComponentBuilder",prex);
            }

            // The type is upper-cased so that "wsdl" and "WSDL" select the same branch; any value
            // other than XSD or WSDL ends the run with an exception.
            mMetaDataType = aGenerationRequest.getString("pyMetadataType").toUpperCase();
            if(mMetaDataType == null || mMetaDataType.length() == 0)
            {
                throw new PRRuntimeException("No value specified for the metadata type");
            }

            // The exploration sets for both directions are emptied so that components explored in
            // an earlier run are not treated as already seen.
            componentExplorationSetRequest.clear();
            componentExplorationSetResponse.clear();

            if(mMetaDataType.equals("XSD"))
            {
                processXSD(aGenerationRequest);
            }
            else if(mMetaDataType.equals("WSDL"))
            {
                processWSDL(aGenerationRequest);
            }
            else
            {
                throw new PRRuntimeException("Invalid metadata type");
            }

            // A local results page receives counts only when saving is on; timestamp and user
            // identifier are copied in either case.
            ClipboardPage results = mTools.createPage("Embed-Integration-RuleEvaluationResponse","TempGenerationResults");

            if(mSaveSwitch)
            {
                populateCounts(results,false,false,false,aGenerationRequest);
            }

            results.putString("pyTimeStamp",aGenerationRequest.getString("pyLogTimeStamp"));
            results.putString("pyUserIdentifer",aGenerationRequest.getString("pyUserIdentifer"));
        }
        finally
        {
            // Boolean.valueOf on the string is true only for "true" in any letter case, so a
            // missing pyEvaluate clears the caches while evaluateRules keeps them.
            if( ! Boolean.valueOf(aGenerationRequest.getString("pyEvaluate")) )
            {
                clearCaches();
            }
        }
    }


    public void processWSDL(ClipboardPage aGenerationRequest)
    {
        initRequest(aGenerationRequest);

        // Both rule kinds are switched on for every WSDL run, since request parameters are written
        // through stream rules and response parameters read through parse rules.
        mGenerateStreamRules = true;
        mGenerateParseRules  = true;

        // pyElements lists the operation signatures to generate for; the service and port names
        // are required only when no parser object is supplied.
        String connectorClass = aGenerationRequest.getString("pyConnectorClass");
        ClipboardProperty methods = aGenerationRequest.getProperty("pyElements");
        String serviceName  = aGenerationRequest.getString( SETTING_WSDLSERVICE );
        String servicePort  = aGenerationRequest.getString( SETTING_WSDLPORT );

        if(connectorClass == null || connectorClass.length() == 0)
        {
            throw new PRRuntimeException("No value specified for connector class");
        }

        if (oLog.isInfoEnabled())
        {
            // The buffer comes from a pool and is released in the finally block so that it is
            // returned even if logging throws.
            StringBuilder infoBuf = StringBuilderFactory.acquire(1024);
            try
            {
                infoBuf .append("Processing processWSDL using the following method options:\n");
                infoBuf.append("BaseClass= ").append(mBaseClass).append('\n');
                infoBuf.append("ConnectorClass= ").append(connectorClass).append('\n');
                infoBuf.append("RuleSetName= ").append(mRuleSet).append('\n');
                infoBuf.append("RuleSetVersion= ").append(mRuleSetVersion).append('\n');

                oLog.info(infoBuf.toString());
            }
            finally
            {
                if (infoBuf != null)
                {
                    StringBuilderFactory.release(infoBuf);
                }
                infoBuf = null;
            }
        }

        DateTimeUtils DTU = mTools.getThread().getDateTimeUtils();
        oLog.info("Starting metadata processing at: " + DTU.getCurrentTimeStamp());

        mSourceType = aGenerationRequest.getString("pySourceType");
        mSourceContent = aGenerationRequest.getString( SETTING_SRCCONTENT );

        // A caller may supply an already parsed WebSvcsParser; anything of another type aborts,
        // and a supplied parser keeps whatever service and port it already has selected.
        Object passedParser = aGenerationRequest.getObject( SETTING_WSDLPARSER );
        if(passedParser != null)
        {
            if( ! (passedParser instanceof WebSvcsParser) )
            {
               throw new PRRuntimeException("Object passed as WSDL parser was not a WebSvcsParser type");
            }
            mWsdlParser = (WebSvcsParser)passedParser;
        }
        else
        {
            if(serviceName == null || serviceName.length() == 0)
            {
                throw new PRRuntimeException("A service name must be specified when a Parser object is not passed to rule generator.");
            }
            if(servicePort == null || serviceName.length() == 0)
            {
                throw new PRRuntimeException("A Service port must be specified when a Parser object is not passed to rule generator.");
            }

            mWsdlParser = mTools.getServiceUtils().getWSDLParser();
            try
            {
                // For url and file sources the text is loaded from the location; for any other
                // source type the text from pySourceContent is parsed as given, after the URL is
                // set on the parser.
                if( mSourceType.equalsIgnoreCase(SRCTYPE_URL) || mSourceType.equalsIgnoreCase(SRCTYPE_FILE) )
                {
                    mSourceContent = RuleGeneratorUtils.getSourceContent(mSourceType,mSourceLocation);
                }
                mWsdlParser.setWSDLURL(mSourceLocation);
                mWsdlParser.parse(mSourceContent);
            }
            catch(PRException prex)
            {
                // A parse failure is logged with its cause and rethrown unchecked, which ends the
                // whole generation run.
                String msg = "Could not create an instance of the WSDL parser: " + prex.getMessage();
                oLog.error(msg,prex);
                throw new PRRuntimeException(msg,prex);
            }
        }

        // A service name is matched only when the parser has no current service; it matches on the
        // local part ignoring case or on the full "{namespace}local" form, and the first match
        // wins, so "orderservice" selects {urn:x}OrderService.
        if ( mWsdlParser.getCurrentService()  == null && serviceName != null )
        {
           QName serviceQualName = null;
           List<QName> names = mWsdlParser.getServiceNames(null);
           for( int i=0; i<names.size() && serviceQualName == null; ++i )
           {
              QName q = names.get(i);
              if( q.getLocalPart().equalsIgnoreCase( serviceName ) || q.toString().equals(serviceName) )
              {
                 serviceQualName = q;
              }
           }

           if( serviceQualName == null )
           {
              throw new PRRuntimeException("The service " + serviceName + " could not be found in the source WSDL");
           }
           else
           {
              mWsdlParser.setCurrentService( serviceQualName );
           }
        }

        // The port is set by plain name and only when none is current, so a supplied parser with a
        // chosen port keeps it.
        if ( mWsdlParser.getCurrentPort()  == null && servicePort != null  )
        {
           mWsdlParser.setCurrentPort( servicePort );
        }

        mMappingInfo = initiateMapping( );
        mDoLookup = RuleGeneratorUtils.hasChildClasses(mTools,mBaseClass);

        // The connector class must be in the class map before operations are processed, because
        // the header step looks up the connector class info there to add header properties.
        addConnectorClassToMap(connectorClass);

        // Operations are modelled before connectors are built, because populateConnectorMap reads
        // the parameter maps that this step fills.
        processMethods(methods);
        methods = null;

        populateConnectorMap(aGenerationRequest);

        // Estimated counts of auth profiles and sample data are taken from the request lists
        // before any rules exist, for use by populateCounts.
        if(aGenerationRequest.getBoolean("pyGenerateAuthProfiles"))
        {
            mEstimatedAuthProfileCount = aGenerationRequest.getProperty("pyAuthProfilesPageGroup").size();
        }

        mEstimatedSampleDataCount = aGenerationRequest.getProperty("pySampleDataList").size();

        oLog.info("Finished metadata processing");

        clearMappingTimeCaches();

        // Without saving, for example during evaluation, the run stops here with the model built
        // but no rules written.
        if(!mSaveSwitch)
        {
            return;
        }

        oLog.info("Starting rule generation at: " + DTU.getCurrentTimeStamp() );

        // Rules are created in a fixed order of classes, properties, sample data, auth profiles,
        // mapping rules and connectors, with a commit after each batch so that each is stored
        // before the next one needs it.
        populateCounts(null,true,true,false,aGenerationRequest);

        createClassRules();

        mRuleSaver.commit();

        createPropertyRules();

        mRuleSaver.commit();

        createSampleDataInstances(aGenerationRequest,"SOAP",null);

        mRuleSaver.commit();

        if(aGenerationRequest.getBoolean("pyGenerateAuthProfiles"))
        {
            createAuthProfileRules(aGenerationRequest);
            mRuleSaver.commit();
        }

        // A failure while building mapping rules is only logged, so connector rules are still
        // generated and saved afterwards.
        try
        {
             createMappingRules(mRuleSet,mRuleSetVersion,mMappingInfo.connectorClass);
        }
        catch(Exception ex)
        {
            oLog.error("Problem generating mapping rules",ex);
        }

        cleanupAfterParseAndStreamGeneration();
        mRuleSaver.commit();

        generateConnectorRules(aGenerationRequest);

        mRuleSaver.commit();

        // The final count runs after all saves, and finish closes the saver once nothing more will
        // be written.
        populateCounts(null,false,true,true,aGenerationRequest);

        mRuleSaver.finish();

        oLog.info("Finished rule generation at: "+ DTU.getCurrentTimeStamp() );
    }


    /**
    * This method takes a list of elements and models the definitions forming classes and properties
    * @param aMethods
    */
    private void processMethods(ClipboardProperty aMethods)
    {
        // Each entry's toString is taken as an operation signature; an unknown signature aborts
        // the whole run, and for each known one parameters are modelled before headers.
        Iterator methodIter = aMethods.iterator();
        while(methodIter.hasNext())
        {
            try
            {
                String methodSig = methodIter.next().toString();

                if(oLog.isDebugEnabled())
                {
                    oLog.debug("Processing method: " + methodSig);
                }

                if( mWsdlParser.getOperation(methodSig) == null  )
                {
                    throw new PRRuntimeException("Method: '" + methodSig + "' is not defined");
                }

                processMethodParameters(methodSig);
                processMethodHeaders(methodSig);
            }
            catch(PRException prex)
            {
                throw new PRRuntimeException("Caught unhandled exception",prex);
            }
        }
    }






    /**
     * Request parameters are modelled before response parameters, each direction storing its own
     * list in its own map.
     */
    private void processMethodParameters(String aMethodSig) throws PRException
    {
        processMethodParameters(true,aMethodSig);
        processMethodParameters(false,aMethodSig);
    }

    private void processMethodHeaders(String aMethodSig)
    {
        // Insertion-ordered maps from header name to suggested property name are filled for both
        // directions together, then each direction's headers are modelled in that order.
        LinkedHashMap<String,String> req = new LinkedHashMap<>();
        LinkedHashMap<String,String> res = new LinkedHashMap<>();
        collectUniqueHeaderNamesForMethod( aMethodSig , req, res);
        processMethodHeaders(true,aMethodSig,req);
        processMethodHeaders(false,aMethodSig,res);
    }


    /**
     * Process a root element
     */
    private void processElementDetails( XMLElementDetails aElemDetails )
    {
        XSDElementDeclaration elemDecl = aElemDetails.elementDeclaration;
        XSDTypeDefinition typeDef = elemDecl.getTypeDefinition();
        String elemName = elemDecl.getName();
        String elemNS = "";
        // The namespace is kept only for elements whose form is "qualified"; any other form yields
        // an empty namespace, so the root class is modelled under a node with no namespace.
        if ("qualified".equals(elemDecl.getFormValue())) {
            elemNS =  elemDecl.getNamespaceURI();
        }
        QName elemQName = new QName(elemNS, elemName);

        String nodeName = elemQName.getLocalPart();
        String nodeNS = elemQName.getNamespaceURI();

        try
        {
            // The class name returned for the root element is stored on the details; a PRException
            // is only logged and leaves the class name as it was.
            aElemDetails.className = processRootElement(nodeName,nodeNS,mBaseClass,typeDef,aElemDetails);
        }
        catch(PRException ex)
        {
            oLog.error("Problem processing node " + nodeName,ex);
        }
    }


   /**
    * Process a root element
    */
   private void processXMLTypeDetails( XMLTypeDetails aDetails )
   {
        // Only complex types are modelled as classes under the base class; simple types get no
        // class and are carried as string values instead.
        if( ! aDetails.isSimpleType )
        {
            XSDTypeDefinition typeDef = aDetails.typeDefinition;
            String nodeName = typeDef.getName();
            String nodeNS = typeDef.getNamespaceURI();

            try
            {
                aDetails.className = processRootElement(nodeName,nodeNS,mBaseClass,typeDef,null);
            }
            catch(PRException ex)
            {
                oLog.error("Problem processing node " + nodeName,ex);
            }
        }
   }






   private  void processMethodParameters(boolean request ,String methodSig) throws PRException
   {
      String[] paramNames = null;
      // processMethods has already checked that the operation exists, so this lookup only supplies
      // the plain name used in error messages.
      String methodName = mWsdlParser.getOperation(methodSig).getName();
      if (request)
      {
         paramNames = mWsdlParser.getRequestParameters(methodSig);
      }
      else
      {
         paramNames = mWsdlParser.getResponseParameters(methodSig);
      }

      // A null or empty parameter list returns early and leaves no map entry for this direction.
      if( paramNames == null )
      {
         return;
      }
      else if( paramNames.length == 0 )
      {
         return;
      }

      Collection<MethodParameter> params = new ArrayList<>();
      String paramType  = request ? "Request" : "Response";

      // Style and use are combined so that rpc with literal use becomes rpc_literal, while
      // rpc/encoded keeps the plain "rpc" value.
      String style = mWsdlParser.getOperationStyle(methodSig);
      String use   = mWsdlParser.getEncodedOrLiteral(methodSig);
      if( STYLE_RPC_ENCODED.equals(style) && "literal".equals(use) )
      {
         style = STYLE_RPC_LITERAL;
      }


      for (int i= 0; i<paramNames.length; i++)
      {
         if( oLog.isDebugEnabled() )
         {
            oLog.debug("Processing " + paramType + " parameter: " + paramNames[i]);
         }

         boolean isElement;
         if( request )
         {
            isElement = mWsdlParser.requestParameterIsElement(methodSig,paramNames[i]);
         }
         else
         {
            isElement = mWsdlParser.responseParameterIsElement(methodSig,paramNames[i]);
         }

         // An element part under a non-document style only produces a warning, put in the save
         // summary when saving and logged otherwise, whereas a type part under document style
         // aborts.
         if(isElement)
         {
            if(!style.equalsIgnoreCase(STYLE_DOCUMENT))
            {
               String warn = "The binding (in wsoap12:body elements) refers to part(s) that do not have the 'type' attribute: operation "
                  +methodSig+" has 'rpc' style and its parameter '"+paramNames[i]+"' is an element";

               if(mSaveSwitch)
               {
                  mRuleSaver.addWarningMessageToSummary(warn);
               }
               else
               {
                  oLog.warn(warn);
               }
            }
         }
         else
         {
            if(style.equalsIgnoreCase(STYLE_DOCUMENT))
            {
               throw new PRRuntimeException("The binding (in wsoap12:body elements) refers to part(s) of a soap12:Body element that do not have the 'element' attribute: operation "
                  +methodSig+" has 'document' style and its parameter '"+paramNames[i]+"' is not an element");
            }
         }

      // Document style allows a single part per message, so the second part, at index 1, ends the
      // run.
      if(style.equalsIgnoreCase(STYLE_DOCUMENT) && i>0)
      {
         throw new PRRuntimeException("A document-literal binding which does not specify the parts attribute, has more than one wsdl:part in the associated wsdl:message element");
      }

      QName paramQName = null;
      if(request)
      {
         paramQName = mWsdlParser.getRequestParameterQName(methodSig, paramNames[i]);
      }
      else
      {
         paramQName = mWsdlParser.getResponseParameterQName(methodSig, paramNames[i]);
      }

      if (paramQName == null)
      {
         throw new PRException("Could not determine param details");
      }
      else
      {
         // Three cases follow: a part of a built-in type becomes a scalar parameter, an element
         // part must be a declared global element, and any other part must name a simple or
         // complex type.
         if ( !isElement && mWsdlParser.isBuiltInType(paramQName) )
         {
            ScalarParameter scalarParam = new ScalarParameter(paramNames[i]);
            scalarParam.parameterType = paramQName.getLocalPart();
            scalarParam.parameterNS = paramQName.getNamespaceURI();
            params.add(scalarParam);
         }
         else if (isElement)
         {
            if (!mBuilder.isElementDeclared( paramQName ) )
            {
               throw new PRRuntimeException("Element referenced in method " + methodName + " is not declared in any known schema: " + paramQName.toString());

            }

            XSDElementDeclaration elemDecl = mBuilder.getGlobalElementDeclaration(paramQName);
            XMLElementDetails elementDetail = new XMLElementDetails(paramNames[i],elemDecl);
            params.add(elementDetail);

            // The mapping rules mode marks the direction only while the element is modelled and is
            // reset to empty right after, so later modelling is not tagged with it.
            if(request)
            {
                mMappingRulesMode = "request";
            }
            else
            {
                mMappingRulesMode = "response";
            }
            processElementDetails(elementDetail);
            mMappingRulesMode = "";
         }
         else
         {
            XSDTypeDefinition typeDef = null;
            XMLTypeDetails typeDetails = new XMLTypeDetails(paramNames[i]);

            // For a named simple type the parameter type is the local part of the restriction
            // base, so a restriction of xsd:string gives "string"; other derivations keep the type
            // set by the constructor.
            if (mBuilder.isSimpleTypeDefined( paramQName ))
            {
               typeDef = mBuilder.getNamedSimpleTypeDefinition(paramQName);
               typeDetails.isSimpleType = true;
               if ("restriction".equals( typeDef.getDerivationType() ))
               {
                  typeDetails.parameterType = typeDef.getBaseTypeReferenceValue().getLocalPart();
               }
            }
            else if (mBuilder.isComplexTypeDefined( paramQName))
            {
                typeDef = mBuilder.getNamedComplexTypeDefinition(paramQName);
                // The local part serves as a provisional class name; processXMLTypeDetails
                // replaces it with the name returned by processRootElement, unless that call
                // fails.
                typeDetails.className  = paramQName.getLocalPart();
                typeDetails.isSimpleType = false;
            }
            else
            {
               throw new PRRuntimeException("Undefined Type or Element referenced in method " + methodName + ": "+ paramQName.toString());
            }
            typeDetails.typeDefinition = typeDef;
            processXMLTypeDetails( typeDetails );
            params.add(typeDetails);
            }
         }
      }

      // A signature listed twice in pyElements replaces its earlier parameter list here.
      if( request )
      {
         methodRequestMap.put(methodSig, params);
      }
      else
      {
         methodResponseMap.put(methodSig, params);
      }
   }

   private void addParamsForConnector(SOAPConnectorDetails aConnectorDetails, boolean aIsRequest, Map<String,String> aSuggestedPropertyNames)
   {
      // Each parameter becomes a property on the connector class, named from the operation's
      // unique name and the suggested name for that parameter, and is recorded on the connector
      // details together with its property info.
      String methodSig = aConnectorDetails.MethodSig;
      String methodUniqueName = aConnectorDetails.ServiceName;
      Collection<MethodParameter> params = null;
      if (aIsRequest)
      {
         params  = methodRequestMap.get(methodSig);
      }
      else
      {
         params  = methodResponseMap.get(methodSig);
      }

      if(params == null)
      {
         return;
      }

      for (MethodParameter methodParam : params)
      {
         String pageClass = methodParam.className;
         HashMap<String,String> qualifiers = new HashMap<>();
         qualifiers.put("Type","Property");
         qualifiers.put("IsAttribute", "false");
         qualifiers.put("NodeNameSpaceURI",methodParam.getNameSpaceURI());

         String mode = "String";
         String paramType = "Text";

         // The suggested name comes from the map built by collectUniqueParamNamesForMethod and is
         // combined with the unique operation name.
         String propertyName = aSuggestedPropertyNames.get( methodParam.parameterName );
         propertyName = RuleGeneratorUtils.generatePropertyName(methodUniqueName,propertyName);
         MappingClassInfo connectorClassInfo = mMappingInfo.classInfoMap.get(mMappingInfo.connectorClass);

         // Names longer than 61 characters are cut down to 61 before the property is added.
         if(propertyName.length() > 61)
         {
             propertyName = RuleGeneratorUtils.truncatePropertyName(propertyName,"",61);
         }

         String xsdType = "";
         // For scalars the XSD type name is turned into a string type, falling back to Text when
         // the conversion throws, for example for a type it does not know.
         if (methodParam instanceof ScalarParameter)
         {
            xsdType = methodParam.parameterType;
            try
            {
                paramType = XSDUtils.getStringType(methodParam.parameterType);
            }
            catch(Exception ex)
            {
                paramType = "Text";
            }
            mode = "String";
         }
         else if (methodParam instanceof XMLTypeDetails)
         {
             // A simple named type gives a String property; a complex one gives a Page property of
             // the parameter's class, flagged IsSOAPArray when the type refers to a SOAP array
             // type.
             XMLTypeDetails param = (XMLTypeDetails) methodParam;
             xsdType = RuleGeneratorUtils.resolveXSDBaseType(param.typeDefinition);
             if ( param.isSimpleType )
             {
               paramType = XSDUtils.getStringType( methodParam.parameterType );
               mode =  "String";
            }
            else
            {
               mode =  "Page";
               paramType = pageClass;
               QName arrayTypeRef = ((XSDComplexTypeDefinition) param.typeDefinition).getSOAPArrayTypeReferenceValue();
               if( arrayTypeRef != null )
               {
                  qualifiers.put("IsSOAPArray", "true");
               }
            }
         }
         else if (methodParam instanceof XMLElementDetails)
         {
            // Element parameters also carry the element's own name as the NodeName qualifier, and
            // non-simple elements become Page properties of their modelled class.
            XMLElementDetails param = (XMLElementDetails) methodParam;
            xsdType = RuleGeneratorUtils.resolveXSDBaseType(param.elementDeclaration);
            qualifiers.put("NodeName", param.elementDeclaration.getName());
            if( param.isSimple() )
            {
               mode = "String";
               try
               {
                   paramType = XSDUtils.getStringType(methodParam.parameterType);
               }
               catch(Exception ex)
               {
                   paramType = "Text";
               }
            }
            else
            {
               mode = "Page";
               paramType = pageClass;
            }
         }

         // The name returned by addPropertyInfoToMap is the one the property is stored under, so
         // that returned name, not the proposed one, is used for the lookup below.
         propertyName = addPropertyInfoToMap(propertyName,
                                             mode,
                                             paramType,
                                             connectorClassInfo,
                                             qualifiers,
                                             false,
                                             false,
                                             xsdType,
                                             null);

         MappingPropertyInfo propInfo = connectorClassInfo.getPropertyInfoMap().get(propertyName);
         SOAPMethodParameter someParam = new SOAPMethodParameter(methodParam,propInfo);
         if (aIsRequest)
         {
            aConnectorDetails.RequestParams.add(someParam);
         }
         else
         {
            aConnectorDetails.ResponseParams.add(someParam);
         }
      }
   }

   private void populateConnectorMap(ClipboardPage aGenerationRequest)
   {
      ClipboardProperty methods = aGenerationRequest.getProperty("pyElements");
      // Holds the unique names given out so far, so that overloaded operations sharing a name get
      // distinct service names.
      Set nameSet = new HashSet<>();
      String warn="";

      Iterator methodIter = methods.iterator();
      while(methodIter.hasNext())
      {
         String methodSig = methodIter.next().toString();
         String methodName = mWsdlParser.getOperation(methodSig).getName();
         String uniqueMethodName = methodName;

         String style = mWsdlParser.getOperationStyle(methodSig);
         String use   = mWsdlParser.getEncodedOrLiteral(methodSig);

         // An rpc/encoded operation is accepted only while no other style has been recorded, and
         // is reported as a warning; if another style was recorded first, the run ends.
         if(STYLE_RPC_ENCODED.equals(style) && "encoded".equals(use))
         {
            style = STYLE_RPC_ENCODED;

            if( !mWSDLStyle.equals("") && !mWSDLStyle.equals(style) )
            {
               throw new PRRuntimeException(
                  "The use attribute of a wsoap12:body, wsoap12:fault, wsoap12:header and wsoap12:headerfault does not have value of 'literal': "
                  +methodSig+" is defined as rpc/encoded");
            }
            else
            {
               warn = "The use attribute of a wsoap12:body, wsoap12:fault, wsoap12:header and wsoap12:headerfault does not have value of 'literal': "
               +methodSig+" is defined as rpc/encoded";
               mWSDLStyle = style;
               if(mSaveSwitch)
               {
                  mRuleSaver.addWarningMessageToSummary(warn);
               }
               else
               {
                  oLog.warn(warn);
               }
            }

         }
         else
         {
            if( STYLE_RPC_ENCODED.equals(style) && "literal".equals(use) )
            {
               style = STYLE_RPC_LITERAL;
            }


            // The first operation that is not rpc/encoded fixes the recorded style; later
            // operations of any non-encoded style are accepted without changing it, but none are
            // accepted once rpc/encoded has been recorded.
            if( mWSDLStyle.equals("") )
            {
               mWSDLStyle = style;
            }
            else
            {
               if( mWSDLStyle.equals(STYLE_RPC_ENCODED) )
               {
                  throw new PRRuntimeException(
                     "The use attribute of a wsoap12:body, wsoap12:fault, wsoap12:header and wsoap12:headerfault does not have value of 'literal': "
                     +methodSig+" is defined as rpc/encoded");
               }
            }
         }
         // A repeated name gets a numeric suffix starting at 1, so three operations named getQuote
         // become getQuote, getQuote1 and getQuote2.
         int idx = 1;

         while (nameSet.contains(uniqueMethodName))
         {
            uniqueMethodName = methodName + (idx++);
         }

         // The unique name is limited to 71 characters after any suffix is added.
         if(uniqueMethodName.length() > 71)
         {
             uniqueMethodName = RuleGeneratorUtils.truncatePropertyName(uniqueMethodName,"",71);
         }

         nameSet.add(uniqueMethodName);

         // The unique name becomes the connector's service name, while the plain operation name is
         // kept for looking up its auth profile.
         SOAPConnectorDetails connectorDetails = new SOAPConnectorDetails(methodSig, uniqueMethodName, methodName, style);
         LinkedHashMap<String,String> req = new LinkedHashMap<>();
         LinkedHashMap<String,String> res = new LinkedHashMap<>();
         // Suggested property names for request and response parameters are computed together
         // before the parameters are added to the connector class.
         collectUniqueParamNamesForMethod(methodSig,req,res);
         addParamsForConnector(connectorDetails, true,  req);
         addParamsForConnector(connectorDetails, false, res);
         connectorMap.put(methodSig, connectorDetails);
         ++mEstimatedConnectorCount;
      }

      configureConnectorMappings();
   }






   private void configureConnectorMappings()
   {
      // Recursive classes are marked before size-based chunking and before any stream or parse
      // rule is registered for a connector.
      configureRecursiveClasses();
      enforceSizeBasedChunking();

      for (String method : connectorMap.keySet())
      {
         SOAPConnectorDetails details  = connectorMap.get(method);
         // Either header collection may be null for a signature; the per-direction overload
         // returns once parameters are done if there are no headers.
         Collection<SOAPHeaderInfo>   requestHeaders  = connectorRequestHeaderMap.get(method);
         Collection<SOAPHeaderInfo>   responseHeaders = connectorResponseHeaderMap.get(method);


         configureConnectorMappings(details, requestHeaders, true);
         configureConnectorMappings(details, responseHeaders, false);
      }
   }


   private Set<String> collectComplexTypesForMappingRules()
   {
      // Collects the class of every Page-mode parameter and header across all connectors; the set
      // removes duplicates, so each class starts the recursion walk once.
      Set<String> classNames = new HashSet<>();

      for (String method : connectorMap.keySet())
      {
         SOAPConnectorDetails details = connectorMap.get(method);
         Collection<SOAPHeaderInfo> requestHeaders   = connectorRequestHeaderMap.get(method);
         Collection<SOAPHeaderInfo> responseHeaders  = connectorResponseHeaderMap.get(method);

         Set<MappedProperty> mappedProperties = new HashSet<>();
         if (details.RequestParams != null)
         {
            mappedProperties.addAll(details.RequestParams);
         }
         if (details.ResponseParams != null)
         {
            mappedProperties.addAll(details.ResponseParams);
         }
         if (requestHeaders != null)
         {
            mappedProperties.addAll(requestHeaders);
         }
         if (responseHeaders != null)
         {
            mappedProperties.addAll(responseHeaders);
         }

         for (MappedProperty prop : mappedProperties)
         {
            if (!prop.isSimple())
            {
               classNames.add(prop.getPropertyType());
            }
         }
      }

      return classNames;
   }

   private void configureRecursiveClasses()
   {
      for (String s : collectComplexTypesForMappingRules())
      {
         // Each top-level class is walked with a fresh stack, so cycles are detected along each
         // path from that class.
         configureRecursiveClasses( s , new Stack<String>());
      }
   }


   private void configureConnectorMappings(SOAPConnectorDetails aDetails, Collection<SOAPHeaderInfo> aHeaderColl, boolean aIsRequest)
   {
      String methodSig = aDetails.MethodSig;

      String elemName = "";
      Collection<SOAPMethodParameter> paramsList  = null;
      if( aIsRequest )
      {
         paramsList = aDetails.RequestParams;
      }
      else
      {
         paramsList = aDetails.ResponseParams;
      }

      if(paramsList != null)
      {
         for (SOAPMethodParameter param : paramsList)
         {
            // Every parameter first defaults to a Clipboard mapping keyed by its property name; a
            // scalar is then keyed as ".name" on the connector page.
            MethodParameter mp = param.getWrappedParam();
            String keyVal = param.getPropertyName();

            param.mapKey = keyVal;
            param.mapSource = "Clipboard";

            if (mp instanceof ScalarParameter)
            {
               param.mapKey = "." + keyVal;
            }
            else
            {
               String paramName = param.getParamName();
               elemName = paramName;
               String propertyPageClass;

               // A simple element is mapped on the connector class itself, while a complex
               // parameter uses its own modelled class.
               if( param.isSimple() )
               {
                  propertyPageClass = mMappingInfo.connectorClass;
               }
               else
               {
                  propertyPageClass = mp.className;
               }


               if (mp instanceof XMLElementDetails)
               {
                  elemName = ((XMLElementDetails) mp).elementDeclaration.getName();
               }

               // The key is limited to 63 characters before it is stored.
               if(keyVal.length() > 63)
               {
                  keyVal = RuleGeneratorUtils.truncatePropertyName(keyVal,"",63);
               }

               // Request parameters register a stream rule and are keyed by the property name;
               // response parameters register a parse rule named Default and are keyed as "Default
               // " plus the property name.
               if( aIsRequest )
               {
                  addStreamRule(propertyPageClass,param.mProperty);
                  param.mapKey = keyVal;
                  param.mapSource = "XML Stream";
               }
               else
               {
                  addParseRule(propertyPageClass,param.mProperty,"Default");
                  param.mapKey = "Default " + keyVal;
                  param.mapSource = "XML ParseRule";
               }

            }
         }
      }


      if (aHeaderColl == null)
      {
         return;
      }

      for (SOAPHeaderInfo info : aHeaderColl)
      {
         boolean isElement =false ;
         QName   headerQName = null;
         if( aIsRequest )
         {
            isElement =  mWsdlParser.requestHeaderIsElement(methodSig,info.headerName);
            headerQName = mWsdlParser.getRequestHeaderQName(methodSig, info.headerName);
         }
         else
         {
            isElement = mWsdlParser.responseHeaderIsElement(methodSig,info.headerName);
            headerQName = mWsdlParser.getResponseHeaderQName(methodSig, info.headerName);
         }

         info.mapSource = "Clipboard";

         // Built-in typed headers keep the Clipboard source; the other headers get a stream rule
         // for requests, or a parse rule with a "Default " key for responses.
         if( ! mWsdlParser.isBuiltInType( headerQName ) )
         {
            elemName = info.getElementQName().getLocalPart();

            if(elemName == null || elemName.length() < 1)
            {
               elemName = info.headerName;
            }

            String propertyType = info.getPropertyType();
            String keyVal = info.getPropertyName();

            // A simple header's property lives on the connector class, so its rule is registered
            // there instead of on a class of its own.
            if (info.isSimple() )
            {
               propertyType = mMappingInfo.connectorClass;
            }

            if(isElement)
            {
               elemName = headerQName.getLocalPart();
            }

            if(keyVal.length() > 63)
            {
               keyVal = RuleGeneratorUtils.truncatePropertyName(keyVal,"",63);
            }

            if( aIsRequest )
            {
               addStreamRule(propertyType,info.getWrappedProperty());
               info.mapSource = "XML Stream";
            }
            else
            {
               addParseRule(propertyType,info.getWrappedProperty(),"Default");
               info.mapKey = "Default " + keyVal;
               info.mapSource = "XML ParseRule";
            }
         }
      }
   }


   private void generateConnectorRules(ClipboardPage aGenerationRequest)
   {
      ClipboardPage connPage = null;

      String errorMessage = "";

      if (oLog.isDebugEnabled())
      {
         oLog.debug("Creating connector rules");
      }

      // One connector rule is built per connector entry, starting from the template page with its
      // fixed settings.
      for (String methodSig : connectorMap.keySet())
      {
         SOAPConnectorDetails connDetail = connectorMap.get(methodSig);
         connPage = createTemplateConnectorRule(aGenerationRequest);
         connPage.putString("pyServiceName",connDetail.ServiceName);
         // The label is cut to its first 64 characters, while the service name and SOAP method
         // keep the full unique name.
         if (connDetail.ServiceName.length() > 64) {
             connPage.putString("pyLabel", connDetail.ServiceName.substring(0,64));
         } else {
         connPage.putString("pyLabel",connDetail.ServiceName);
         }
         connPage.putString("pySOAPMethod",connDetail.ServiceName);
         connPage.putString("pySOAPURI",mWsdlParser.getNamespaceURI(methodSig));
         connPage.putString("pySOAPAction",mWsdlParser.getSOAPAction(methodSig));
         connPage.putString("pyOperationStyle",connDetail.Style);
         connPage.putString("pyVersionNS",CONNECTOR_VERSION);

         // The auth profile list is looked up by the plain operation name, so overloaded
         // operations sharing a name share one profile; a non-empty profile also turns
         // authentication on.
         ClipboardProperty authValueGrp =  aGenerationRequest.getProperty("pyAuthProfileList");
         String authProfile = authValueGrp.getPropertyValue(connDetail.MethodName).getStringValue();

         if( authProfile != null && authProfile.length() > 0 )
         {
             connPage.putString("pyAuthenticationProfile", authProfile);
             connPage.getProperty("pySOAPUseAuthentication").setValue( true );
         }

         // Only a null response parameter list marks the connector as request-only; an empty list
         // does not.
         if( mWsdlParser.getResponseParameters(methodSig)  == null  )
         {
            connPage.getProperty("pyRequestOnly").setValue( true );
         }

         ClipboardProperty request = connPage.getProperty("pyRequestParameters");
         Collection<SOAPMethodParameter> reqParams = connDetail.RequestParams;

         // Page lists are indexed from 1, and each parameter takes the next page in turn.
         int pageListIndex = 1;
         for (SOAPMethodParameter reqParam : reqParams)
         {
            ClipboardPage requestPage = request.getPageValue(pageListIndex++);
            MethodParameter mp = reqParam.getWrappedParam();

            requestPage.putString("pyParameterName", reqParam.getParamName());
            requestPage.putString("pyMapFromKey", reqParam.mapKey);
            requestPage.putString("pyMapFrom", reqParam.mapSource);


            // Scalar parameters carry their resolved data type; all other parameters are sent as
            // "literal".
            if (mp instanceof ScalarParameter)
            {
               requestPage.putString("pyDataType", reqParam.getParamType());
            }
            else
            {
               requestPage.putString("pyDataType","literal");
            }
         }

         ClipboardProperty response = connPage.getProperty("pyResponseParameters");
         pageListIndex = 1;

         Collection<SOAPMethodParameter> respParams = connDetail.ResponseParams;
         for(SOAPMethodParameter respParam : respParams)
         {
            ClipboardPage responsePage = response.getPageValue(pageListIndex++);

            MethodParameter mp = respParam.getWrappedParam();
            responsePage.putString("pyParameterName",respParam.getParamName());
            responsePage.putString("pyMapTo", respParam.mapSource);
            responsePage.putString("pyMapToKey", respParam.mapKey);

            if (mp instanceof ScalarParameter)
            {
               responsePage.putString("pyDataType", respParam.getParamType());
            }
            else
            {
               responsePage.putString("pyDataType","literal");
            }
         }

         setConnectorAdvancedProperties(connPage, methodSig);

         addHeaderMappings(connPage,methodSig);

         // Without saving, the error message stays empty, so the service name is still added to
         // the connector list.
         if(mSaveSwitch)
         {
            checkForDuplicateConnector(connPage,connDetail);
            errorMessage = mRuleSaver.save("val",connPage);
         }

         if( ! errorMessage.equals("") )
         {
            oLog.error("Failed to save Connector " + connDetail.ServiceName + ": " + errorMessage);
         }
         else
         {
            mConnectorList.add(connDetail.ServiceName);
         }
      }
   }

   /**
    * Creates a prefilled instance of a SOAP Connector.
    * (This method is also called on the clipboard page of the Connector Wizard when Generating a
    * SOAP Connector enabling a user to examine the prepoulated connector instance before saving it.)
    *
    * @param aGenerationRequest The pzGNRQ clipboard page for the current run of Generate SOAP Connectors/Services
    * @return A Rule-Connect-SOAP instance
    */
   @Override
   public ClipboardPage createTemplateConnectorRule(ClipboardPage aGenerationRequest)
   {
       // The page is of the SOAP connector rule class and points at the connector class, with
       // status, fault and exception properties given fixed names on the connector page.
       ClipboardPage connPage = mTools.createPage(getConnectorClass(),null);
       initRecord(connPage);
       connPage.putString("pyDescription",getConnectionType()+" Connector rule created automatically");
       connPage.putString("pyStatusMsgProperty",".pyStatusMessage");
       connPage.putString("pyStatusValProperty",".pyStatusValue");
       connPage.putString("pyClassName", mMappingInfo.connectorClass);
       connPage.putString("pyType","SOAP");
       connPage.putString("pySOAPTimeout", "120000");
       connPage.putString("pyAxisVersion", "2");
       connPage.putString("pyStatusMsgProperty",".pyStatusMessage");
       connPage.putString("pyStatusValProperty",".pyStatusValue");
       connPage.putString("pyInvocationExceptionProperty",".pyInvocationException");
       connPage.putString("pySOAPFaultProperty",".pySOAPFault");
       connPage.putString("pySOAPFaultCodeProperty",".pySOAPFaultCode");
       connPage.putString("pySOAPFaultReasonProperty",".pySOAPFaultReason");
       connPage.putString("pySOAPFaultDetailProperty",".pySOAPFaultDetail");
       connPage.putString("pyAuthenticationProfile","");

       // The WSDL URL is stored only for url sources, while the WSDL text is stored for every
       // source type.
       if(mSourceType.equalsIgnoreCase(SRCTYPE_URL))
       {
          connPage.putString("pyWSDLURL",aGenerationRequest.getString("pySourceLocation"));
       }
       connPage.putString("pyWSDLData", mSourceContent);
       setSoapURL( connPage,  aGenerationRequest );
       setSoapVersion( connPage );

       connPage.getProperty("pySOAPUseAuthentication").setValue( false );

       return connPage;
   }



    private void setSoapVersion(ClipboardPage aConnPage)
    {
        // Falls back to SOAP 1.1 when there is no parser or when the parser reports a blank
        // version for the current port.
        String soapVersion = DEFAULT_SOAP_VERSION;
        String parserVersion = null;

        if (mWsdlParser != null) {
            parserVersion = mWsdlParser.getSOAPVersionForCurrentPort();
        }

        if (parserVersion != null && parserVersion.trim().length()>0) {
            soapVersion = parserVersion;
        }

        aConnPage.putString("pySOAPVersion", soapVersion);
    }


   private void setSoapURL(ClipboardPage aConnPage, ClipboardPage aGenerationRequest)
    {
        // The endpoint is chosen in order: pyEndpointURL from the request, then the trimmed
        // address of the current port, else an empty value with a warning logged.
        String soapURL = "";

        if (aGenerationRequest != null) {
            soapURL = aGenerationRequest.getString("pyEndpointURL");
        }
        if (soapURL.equals("") && mWsdlParser != null) {
            try {
                String parserURL = mWsdlParser.getSOAPAddressForCurrentPort();
                if (parserURL != null) {
                    soapURL = parserURL.trim();
                }
            } catch (Exception e) {
                // A failure to read the address from the parser is logged at debug level only, and
                // the empty endpoint then leads to the warning below.
                oLog.debug("Unable to get SOAP endpoint from WSDL parser", e);
            }
        }
        if (soapURL.equals("")) {
            oLog.warn("Could not determine an endpoint for a SOAP Connector");
        }

        aConnPage.putString("pySOAPURL", soapURL);
    }


   private void setConnectorAdvancedProperties(ClipboardPage aConnPage, String aMethodSig)
    {
          if (mWsdlParser != null) {
            EndpointReference epr = mWsdlParser.getEndpointReference();
            String eprNamespace = null;
            if (epr != null) {
                eprNamespace = epr.getNamespace();
            }
            // The addressing data list holds the addressing action, the addressing namespace and
            // the action taken from the input message, read by position.
            List addrData = mWsdlParser.resolveAddressingActionHeader(aMethodSig);
            String wsaAction = (String) addrData.get(0);
            String wsAddNamespace = (String) addrData.get(1);
            String actionFromInput = (String) addrData.get(2);
            UsingAddressing usingAddressing = mWsdlParser.getUsingAddressing();


            // A non-empty SOAPAction takes precedence over the addressing action for
            // pyAddressingAction.
            if( mWsdlParser.getSOAPAction(aMethodSig) != null && !mWsdlParser.getSOAPAction(aMethodSig).equals("") )
            {
                aConnPage.putString( "pyAddressingAction", mWsdlParser.getSOAPAction(aMethodSig) );
            }
            else
            {
                aConnPage.putString( "pyAddressingAction", wsaAction);
            }


            // A namespace declared on the endpoint reference overrides the one resolved for the
            // operation.
            if (epr != null && eprNamespace != null) {
                wsAddNamespace = eprNamespace;
            }

            // Each of the three older addressing namespaces sets anonymous ReplyTo and FaultTo
            // values in that same namespace and a Reply relationship; any other namespace falls
            // back to the W3C recommendation values and sets no relationship type.
            if (wsAddNamespace.equals("http://schemas.xmlsoap.org/ws/2004/08/addressing")) {
                aConnPage.putString("pyReplyTo", "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
                aConnPage.putString("pyFaultTo", "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
                aConnPage.putString("pySOAPAddressingNS","http://schemas.xmlsoap.org/ws/2004/08/addressing");
                aConnPage.putString("pyRelationshipType","wsa:Reply");
            } else
            if (wsAddNamespace.equals("http://schemas.xmlsoap.org/ws/2004/03/addressing")) {
                aConnPage.putString("pyReplyTo", "http://schemas.xmlsoap.org/ws/2004/03/addressing/role/anonymous");
                aConnPage.putString("pyFaultTo", "http://schemas.xmlsoap.org/ws/2004/03/addressing/role/anonymous");
                aConnPage.putString("pySOAPAddressingNS","http://schemas.xmlsoap.org/ws/2004/03/addressing");
                aConnPage.putString("pyRelationshipType","wsa:Reply");
            } else
            if (wsAddNamespace.equals("http://schemas.xmlsoap.org/ws/2003/03/addressing")) {
                aConnPage.putString("pyReplyTo", "http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous");
                aConnPage.putString("pyFaultTo", "http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous");
                aConnPage.putString("pySOAPAddressingNS","http://schemas.xmlsoap.org/ws/2003/03/addressing");
                aConnPage.putString("pyRelationshipType","wsa:Reply");
            } else
            {
                aConnPage.putString("pySOAPAddressingNS", "http://www.w3.org/2005/08/addressing");
                aConnPage.putString("pyReplyTo", "http://www.w3.org/2005/08/addressing/anonymous");
                aConnPage.putString("pyFaultTo", "http://www.w3.org/2005/08/addressing/anonymous");
            }




            // Addressing is switched on when the input message names an action, when the WSDL
            // declares addressing use, or when an endpoint reference exists.
            if (actionFromInput.equals("") && usingAddressing == null && epr == null)
            {
                aConnPage.putString("pyEnableAddressing","false");
            }
            else
            {
                aConnPage.putString("pyEnableAddressing","true");
            }
        }
    }


  /**
    * Checks if a SOAP Connector with the same service name
    * already exists in the system.
    * @param aConnPage The page to check uniqueness for
    * @param aConnDetail The details supplying the service name
    */
   protected void checkForDuplicateConnector(ClipboardPage aConnPage, SOAPConnectorDetails aConnDetail)
   {
      // Duplicate checking uses the connector's unique service name together with the SOAP
      // connection type.
      checkForDuplicateConnector(aConnPage, aConnDetail.ServiceName, getConnectionType());
   }

   private void processMethodHeaders(boolean isRequest, String sMethodSig, LinkedHashMap<String,String> aHeaderNames)
   {
      if (oLog.isDebugEnabled())
      {
         oLog.debug("Processing headers for method: " + sMethodSig);
      }

      XSDComponentBuilder builder = mBuilder;
      Collection<SOAPHeaderInfo> headerList = new ArrayList<>();
      String methodSig = sMethodSig;

      // Request headers go into the request header map and response headers into the response one,
      // keyed by signature.
      Map<String,Collection<SOAPHeaderInfo>> destinationMap;
      if (isRequest)
      {
         destinationMap = connectorRequestHeaderMap;
      }
      else
      {
         destinationMap = connectorResponseHeaderMap;
      }

      try
      {

         for (String headerName : aHeaderNames.keySet())
         {
            if (oLog.isDebugEnabled())
            {
               oLog.debug("Processing header: " + headerName);
            }

            String methodName = mWsdlParser.getOperation(methodSig).getName();
            String typeName = null;
            String xsdType = null;
            String elemName = headerName;
            XSDSimpleTypeDefinition simpleTypeDef = null;
            XSDComplexTypeDefinition complexTypeDef = null;
            XSDElementDeclaration elemDecl = null;
            boolean builtIn = false;
            String propMode = "String";
            String mappingSource = null;
            String namespace = null;

            boolean isElement =
               (isRequest ? mWsdlParser.requestHeaderIsElement(methodSig,headerName) :  mWsdlParser.responseHeaderIsElement(methodSig,headerName) );

            QName headerQName = null;
            // The default mapping source is XML Stream for requests and XML ParseRule for
            // responses; built-in typed headers change it to Clipboard below.
            if(isRequest)
            {
               headerQName = mWsdlParser.getRequestHeaderQName(methodSig, headerName);
               mMappingRulesMode = "request";
               mappingSource = "XML Stream";
            }
            else
            {
               headerQName = mWsdlParser.getResponseHeaderQName(methodSig, headerName);
               mMappingRulesMode = "response";
               mappingSource = "XML ParseRule";
            }

            // A header without a resolvable QName aborts with a NullPointerException that names
            // the header and the operation.
            if (headerQName == null)
            {
               throw new NullPointerException("Unable to find definition of header " + headerName + " for Operation " + methodSig );
            }


            // Headers are sorted into a built-in type, a named simple type, a declared element, or
            // a named complex type, and anything else ends the run.
            if( mWsdlParser.isBuiltInType( headerQName )  )
            {
               xsdType = headerQName.getLocalPart();
               builtIn = true;
               typeName = XSDUtils.getStringType(xsdType);
               mappingSource = "Clipboard";
            }
            else if (builder.isSimpleTypeDefined( headerQName ))
            {
               simpleTypeDef =  builder.getNamedSimpleTypeDefinition(headerQName);
            }
            else
            {
               elemName = headerQName.getLocalPart();
               if (isElement)
               {
                  if (!builder.isElementDeclared( headerQName ) )
                  {
                     throw new PRRuntimeException("Element referenced in method " + methodName + " is not declared in any known schema: " + headerQName.toString());
                  }

                  // For an element without an inline type, a built-in reference other than anyType
                  // is treated as built-in; any other reference, anyType included, becomes a
                  // placeholder complex type built from that reference.
                  elemDecl = builder.getGlobalElementDeclaration(headerQName);
                  namespace = elemDecl.getNamespaceURI();
                  Object typeDefinition = elemDecl.getTypeDefinition();
                  QName typeRef = elemDecl.getTypeReferenceValue();
                  if (typeDefinition == null)
                  {
                     if (typeRef != null && mWsdlParser.isBuiltInType(typeRef) && ! typeRef.getLocalPart().equals("anyType"))
                     {
                        builtIn = true;
                        xsdType = typeRef.getLocalPart();
                     }
                     else
                     {
                        typeDefinition = new XSDComplexTypeDefinitionImpl( elemDecl.getTypeReferenceValue().getNamespaceURI(),
                        elemDecl.getTypeReferenceValue().getLocalPart() , false );
                     }
                  }


                  if( builtIn )
                  {
                     typeName = XSDUtils.getStringType(xsdType);
                     propMode = "String";
                  }
                  else
                  {
                     // Any type definition that is not complex is cast as a simple one.
                     if (typeDefinition instanceof com.lanritec.belvarex.pub.services.xsd.XSDComplexTypeDefinition )
                     {
                        complexTypeDef = (XSDComplexTypeDefinition) typeDefinition;
                     }
                     else
                     {
                        simpleTypeDef = (XSDSimpleTypeDefinition) typeDefinition;  //If not complex, must be simple!
                     }
                  }
               }
               else
               {
                  // A non-element header that is neither built-in nor a named simple type must
                  // name a complex type, or the run ends.
                  if ( ! builtIn )
                  {
                     if (builder.isComplexTypeDefined( headerQName ))
                     {
                        complexTypeDef = builder.getNamedComplexTypeDefinition(headerQName);
                        typeName  = complexTypeDef.getName();
                     }
                     else
                     {
                        throw new PRRuntimeException("Undefined Type or Element referenced in method " + methodName + ": " + headerQName.toString());
                     }
                  }
               }
            }

            // A simple type resolves its XSD base type, registers class info under the resulting
            // string type and gives a String property.
            if (simpleTypeDef != null)
            {
               xsdType =  RuleGeneratorUtils.resolveXSDBaseType( simpleTypeDef );
               typeName = XSDUtils.getStringType(xsdType);
               addClassInfoToMap( typeName,  simpleTypeDef,new LinkedList() );
               propMode = "String";
            }
            else if (complexTypeDef != null)
            {
               // An anonymous complex type takes the element name as its class name; the name
               // returned by addClassInfoToMap is the one used, and processType then models the
               // type's contents under it.
               propMode = "Page";
               typeName = complexTypeDef.getName();
               if (typeName == null || typeName.length() == 0)
               {
                  typeName = elemName;
               }

               typeName = addClassInfoToMap(typeName,complexTypeDef,new LinkedList());
               processType(complexTypeDef, typeName,  new LinkedList<>(),  new LinkedList<>() );
            }
            else
            {
               if( ! builtIn )
               {
                  throw new PRRuntimeException("Could not determine the nature of a header: " + elemName);
               }
            }

            if (typeName == null)
            {
               throw new PRRuntimeException("Could not determine a name for a header type");
            }

            if (elemName == null)
            {
               elemName = typeName;
            }

            // Header properties always live on the connector class; NodeNameSpaceURI is added only
            // when a namespace was found, which happens only for element headers.
            MappingClassInfo headerClassInfo = mMappingInfo.classInfoMap.get(mMappingInfo.connectorClass);
            HashMap<String,String> quals = new HashMap<>();
            if (namespace != null && namespace.length()>0)
            {
               quals.put("NodeNameSpaceURI",namespace);
            }
            quals.put("NodeName",elemName);

            String propName = aHeaderNames.get(headerName);
            propName = RuleGeneratorUtils.generatePropertyName( methodName, propName );
            propName = addPropertyInfoToMap(propName,propMode,typeName,simpleTypeDef,headerClassInfo,quals,false,false,xsdType,null);
            MappingPropertyInfo propInfo = headerClassInfo.getPropertyInfoMap().get(propName);
            SOAPHeaderInfo info = new SOAPHeaderInfo(headerName,mappingSource,propInfo);
            headerList.add(info);
            // The mapping rules mode is reset after each header so later modelling is not tagged
            // with this direction.
            mMappingRulesMode = "";
         }
         // The list is stored even when empty, so every processed operation ends up with an entry.
         destinationMap.put(methodSig, headerList);
     }
     catch(PRException prex)
     {
       throw new PRRuntimeException("Caught unhandled exception while processing headers",prex);
     }
   }

   private void addHeaderMappings(ClipboardPage aConnectorPage, String aMethodSig)
   {
      addHeaderMappings(aConnectorPage, aMethodSig, "Request");
      addHeaderMappings(aConnectorPage, aMethodSig, "Response");
   }

   private void addHeaderMappings(ClipboardPage aConnectorPage, String aMethodSig, String aFlag)
   {
      String methodSig = aMethodSig;
      String mappingPropertyName = null ;
      String mappingDirectionPropertyName = null;
      String mappingKeyPropertyName = null;
      Collection<SOAPHeaderInfo> headerColl = null;

      // Request headers fill pyRequestHeaders through pyMapFrom and pyMapFromKey; response headers
      // fill pyResponseHeaders through pyMapTo and pyMapToKey.
      if(aFlag.equalsIgnoreCase("Request"))
      {
         headerColl               = connectorRequestHeaderMap.get(methodSig);
         mappingPropertyName      = "pyRequestHeaders";
         mappingDirectionPropertyName = "pyMapFrom";
         mappingKeyPropertyName       = "pyMapFromKey";
      }
      else
      {
         headerColl               = connectorResponseHeaderMap.get(methodSig);
         mappingPropertyName      = "pyResponseHeaders";
         mappingDirectionPropertyName = "pyMapTo";
         mappingKeyPropertyName       = "pyMapToKey";
      }

      ClipboardProperty mappingProperty = aConnectorPage.getProperty(mappingPropertyName);

      if (headerColl == null)
      {
         return;
      }

      for (SOAPHeaderInfo info : headerColl)
      {
         String mappingSource = info.mapSource;
         MappingPropertyInfo propInfo = info.getWrappedProperty();
         String propertyMode = propInfo.propertyMode;
         String propertyName = info.mapKey;
         String headerName = info.headerName;

         if(mMappingEntry == null)
         {
            mMappingEntry = mTools.createPage("Embed-InterfaceParameter",null);
         }

         mMappingEntry.putString("pyParameterName",headerName);
         mMappingEntry.putString("pyDesc",headerName);
         mMappingEntry.putString("pyDataType", propertyMode);
         mMappingEntry.putString(mappingDirectionPropertyName,mappingSource);
         // Clipboard keys are given a leading dot, so "Token" becomes ".Token", while a key that
         // already starts with a dot is kept as it is.
         if(mappingSource.equalsIgnoreCase("Clipboard"))
           if ((propertyName != null) &&
               !propertyName.startsWith(".")) {
                 propertyName= "." + propertyName;
           }

         mMappingEntry.putString(mappingKeyPropertyName, propertyName);

         // When the list holds a single entry with no parameter name, that blank entry is cleared
         // before the first header is added.
         if (mappingProperty.size() == 1)
         {
            ClipboardPage firstMapping = mappingProperty.getPageValue(1);
            if (firstMapping != null && firstMapping.getString("pyParameterName").length() == 0)
            {
                mappingProperty.clearValue();
            }
         }
         mappingProperty.add(mMappingEntry);
      }
   }


   @Override
   protected void createMappingRules(String aRuleSet, String aVersion, String aConnectorClass) throws Exception
   {
      XMLRuleBuilder xrb = null;
      // Both the request and response rule maps are optional; with neither holding entries there
      // is nothing to build.
      boolean haveRequest   = ( requestMappingMap != null   && requestMappingMap.size() != 0 );
      boolean haveResponse  = ( responseMappingMap != null  && responseMappingMap.size() != 0 );

      if(!haveRequest && !haveResponse)
      {
         return;
      }

      // When saving, the builder gets the saver, rule set, style, source and lookup flag;
      // otherwise a lighter builder is used that only needs the mapping info and connector class.
      if(mSaveSwitch)
      {
         xrb = new XMLRuleBuilder(mMappingInfo,mTools,mRuleSaver,aRuleSet,aVersion,aConnectorClass,mWSDLStyle, mSourceLocation, mDoLookup);
      }
      else
      {
         xrb = new XMLRuleBuilder(mMappingInfo,mTools,aConnectorClass);
      }

      if(oLog.isDebugEnabled())
      {
         oLog.debug("creating mapping rules");
      }

      // Keyed TRUE for request and FALSE for response; stream rules are built for request classes
      // and parse rules for response classes, with a commit after each direction when saving.
      Map<Boolean, Map<String, Set<XMLRuleDetails>>> mapOfMaps = new HashMap<>();
      if(haveRequest)
      {
         mapOfMaps.put(Boolean.TRUE,requestMappingMap);
      }
      if(haveResponse)
      {
         mapOfMaps.put(Boolean.FALSE,responseMappingMap);
      }

      for (Map.Entry<Boolean, Map<String, Set<XMLRuleDetails>>> mapSetEnt : mapOfMaps.entrySet())
      {
         Map<String, Set<XMLRuleDetails>> rMap = mapSetEnt.getValue();
         boolean isRequest = mapSetEnt.getKey();

         for (String cName : rMap.keySet())
         {
            List createdRules = null;
            Set<XMLRuleDetails> elems = rMap.get(cName);

            if(isRequest)
            {
               createdRules = xrb.createStreamRulesForElems(cName,elems);
               mStreamRuleList.addAll(createdRules);
            }
            else
            {
               createdRules = xrb.createParseRulesForElems(cName,elems);
               mParseRuleList.addAll(createdRules);
            }
         }

         if(mSaveSwitch)
         {
            mRuleSaver.commit();
         }
      }
   }



   /**
   * Marks a class as recursive, which also makes it a component class
   * @param aClassInfo
   */
   private void markClassAsRecursive(MappingClassInfo aClassInfo)
   {
      aClassInfo.isRecursive = true;
      markClassAsComponent(aClassInfo);
   }


   private void addParseRule(String aClassName, MappingPropertyInfo aPropInfo, String aNamespace)
   {
      // The parse rule details carry the property name, its element QName, the given rule name,
      // which every caller here passes as "Default", and whether the property is simple.
      ParseRuleDetails details = new ParseRuleDetails(aPropInfo.getName(), aPropInfo.getElementQName(), aNamespace, aPropInfo.isSimple());
      addParseRule(aClassName, details);
   }

   private boolean configureRecursiveClasses(String aClassName, Stack<String> aNameStack)
   {
      // Unknown classes and the base class end the walk without marking anything.
      MappingClassInfo cInfo = mMappingInfo.classInfoMap.get(aClassName);
      if (cInfo == null || aClassName.equals(mBaseClass))
      {
         return false;
      }

      // Reaching a class that is already on the stack closes a cycle, and only that re-entered
      // class is marked; with A holding B and B holding A, walking from A marks A, and true is
      // passed back up.
      if (aNameStack.contains(aClassName))
      {
         markClassAsRecursive(cInfo);
         return true;
      }

      boolean result = false;
      aNameStack.push(aClassName);
      try
      {
         HashSet<String> componentsToCheck = new HashSet<>();
         HashSet<MappingPropertyInfo> myProps = new HashSet<>();

         // The class's property infos are gathered into myProps, and each property whose type is a
         // modelled class is examined.
         RuleGeneratorUtils.getProperties(mMappingInfo, aClassName, myProps, new HashSet<>());

         for (MappingPropertyInfo pInfo : myProps)
         {
            MappingClassInfo dInfo = mMappingInfo.classInfoMap.get(pInfo.propertyType);
            boolean oneResult = false;
            if (dInfo != null)
            {
               // A class already marked recursive makes the result true without walking into it
               // again, and chunked classes are walked only after all the other properties.
               if (dInfo.isRecursive)
               {
                  result = true;
               }
               else if (dInfo.isChunk)
               {
                  componentsToCheck.add(pInfo.propertyType);
               }
               else
               {
                  oneResult = configureRecursiveClasses(pInfo.propertyType, aNameStack);
                  result = result || oneResult;
               }
            }
         }

         for (String s : componentsToCheck)
         {
            boolean componentResult = configureRecursiveClasses(s, aNameStack);
            result = result || componentResult;
         }
      }
      finally
      {
         // The class is popped in the finally block so that the stack stays balanced even if the
         // walk throws.
         if (aNameStack != null)
         {
            aNameStack.pop();
         }
      }

      return result;
   }


   protected void collectUniqueParamNamesForMethod(String aMethodSig, Map<String,String> aReqMap, Map<String,String> aResMap )
   {
      // The request and response parameter names of the operation are passed together, filling
      // both maps from parameter name to suggested property name for addParamsForConnector.
      RuleGeneratorUtils.getUniqueNames(
           mWsdlParser.getRequestParameters(aMethodSig),
           mWsdlParser.getResponseParameters(aMethodSig),
           aReqMap , aResMap , false);
   }

   protected void collectUniqueHeaderNamesForMethod(String aMethodSig, Map<String,String> aReqMap, Map<String,String> aResMap )
   {
     // The same naming step as for parameters, applied to the operation's request and response
     // header names with the flag set to true.
     RuleGeneratorUtils.getUniqueNames(
          mWsdlParser.getRequestHeaders(aMethodSig),
          mWsdlParser.getResponseHeaders(aMethodSig),
          aReqMap , aResMap , true);
   }



   /**
   * {@inheritDoc}
   */
   @Override
   public String getConnectionType()
   {
      return "SOAP";
   }

   /**
   * {@inheritDoc}
   */
   @Override
   public String getConnectorClass()
   {
      return "Rule-Connect-SOAP";
   }

   /**
   * Clears cached information.
   */
   @Override
   protected void resetLocalStorage()
   {
      // The superclass storage is cleared first, then the parser reference is dropped and the five
      // SOAP maps emptied so that the next run starts without connectors or parameters.
      super.resetLocalStorage();

      oLog.debug("Clearing SOAP info caches...");

      mWsdlParser = null;


      final Map[] maps = { connectorMap,
                           connectorRequestHeaderMap,
                           connectorResponseHeaderMap,
                           methodRequestMap,
                           methodResponseMap };

      for (Map m : maps)
      {
         m.clear();
      }

      oLog.debug("Finished clearing SOAP info caches.");
   }






}
