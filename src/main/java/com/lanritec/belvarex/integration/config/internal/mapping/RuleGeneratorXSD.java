package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDUtils;
import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeGroupDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeGroupReference;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeReference;
import com.lanritec.belvarex.pub.services.xsd.XSDAttributeWildcard;
import com.lanritec.belvarex.pub.services.xsd.XSDComplexTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDComponent;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentBuilder;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentList;
import com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration;
import com.lanritec.belvarex.pub.services.xsd.XSDElementReference;
import com.lanritec.belvarex.pub.services.xsd.XSDElementWildcard;
import com.lanritec.belvarex.pub.services.xsd.XSDModelGroupDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDModelGroupReference;
import com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDSimpleTypeRestrictionFacet;
import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.common.PREngineProvider;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An implementation for generating mapping rules from an XSD doc
 */
public class RuleGeneratorXSD extends RuleGeneratorCommon
{

	// common objects
    /**
     * The version string.
     */
    private static final String VERSION = ModuleVersion.register("$Id: RuleGeneratorXSD.java 191344 2016-05-06 09:28:25Z devuser $");

    /**
     * An instance of the Log Helper helper class to log messages.
     */
    private static final LogHelper oLog = new LogHelper(RuleGeneratorXSD.class);

    /**
     * The location where the XSD doc is located
     */
    String mSourceLocation = "";

    /**
     * The XML schema builder object
     */
    XSDComponentBuilder mBuilder = null;

    /**
     * Whether to generate XML parse rules
     */
    boolean mGenerateParseRules  = true;

    /**
     * Whether to generate XML stream rules
     */
    boolean mGenerateStreamRules = true;

	/**
	 * A collection for tracking the type definitions that have been traversed.
	 * Once a type definition has been processed, it's UUID is added to the list.
	 * Any member of the list will not be re-processed by other parts of the app.
	 */
	protected final Set<String> typeRoster = new HashSet<String>();

	/**
	 * Stream rule details object to reuse.
	 */
	static final StreamRuleDetails mGenericStreamRuleDetails = createGenericStreamRuleDetails();

	/**
	 * Parse rule details object to reuse.
	 */
	static final ParseRuleDetails mGenericParseRuleDetails = createGenericParseRuleDetails();

    /*
	 * These collections tracks the XML mapping rule details for each category.  The keys to the
	 * collections are the names of classes that possess one or more mapping rules.  Each element
	 * of the map is a collection (no duplicates) of the XML elements that must be mapped within the class.
	 *  
	 * Two sets are provided, one for parse rules, and one for stream rules.  Within each set, we may have 
	 * multiple entries for the same class, but not for the same element.
	 * 
	 * All elements must be added using the methods addStreamRule or addParseRule to keep generation
	 * of rule names in sync.
	 */

    /**
     * The current stream rule being generated
     */
    protected StreamRuleDetails mStreamRule;

	/** the fully qualified name of the connector class to use */
	protected String mConnectorClass;

	/** Set of classes for which parsing of stream map has been performed */
	protected final Set<String> componentExplorationSetRequest = new HashSet<String>();

	/** Set of classes for which parsing of parse map has been performed */
	protected final Set<String> componentExplorationSetResponse = new HashSet<String>();

	/** Collection of stream rules to be created */
	protected final Map<String, Set<XMLRuleDetails>> requestMappingMap = new HashMap<String, Set<XMLRuleDetails>>();

	/** Collection of parse rules to be created */
	protected Map<String, Set<XMLRuleDetails>> responseMappingMap = new HashMap<String, Set<XMLRuleDetails>>();

	/**
	 * Stores the state of embedded SEQUENCE and CHOICE groups while we iterate over the
	 * components of a model group definition.  The components may contain nested
	 * groups, so this stack must be saved between successive calls to
	 * processModelGroup().
	 */
	protected final GroupStack mGroupStack = new GroupStack();

	/** Child node for multi-value (SOAP Array) items. */
	private static final String NODE_NAME_ARRAY_ELEM = "item";

	protected static final String XML_STREAM = "XML Stream";

	protected static final String LITERAL = "literal";

	protected static final String SAP_CONNECTOR_TYPE = "pyType";

	/** Constant for specifying RuleEdit mode. */
	static final String TABLE_EDIT_LOCAL = "LocalList";


	/**
	 * Constructor.
	 * @param aRuleSaver Rule saver used for deployment of rules constructed by the requestor.
	 */
	public RuleGeneratorXSD(RuleSaver aRuleSaver) {
		super(aRuleSaver);
	}


	/**
	 * Performs all steps to parse a schema, build context objects, and construct
	 * rules in memory to exactly match the rules that would generated by a
	 * normal deployment.
	 *
	 * @param aGenerationRequest Runtime Context object associated with the generation request.
	 * @param aResultPage Page that receives the counts and request details.
	 *
	 */
	@Override
	public void evaluateRules(ClipboardPage aGenerationRequest, ClipboardPage aResultPage)
	{
		// Evaluation runs the full generation but marks the request with pyEvaluate. This keeps
		// caches alive after generateRules so the counts can be read.
		aGenerationRequest.getProperty( "pyEvaluate" ).setValue( true );

		generateRules( aGenerationRequest );

		// Counts are read from the caches left populated by the evaluation run, before anything
		// clears them.
		populateCounts( aResultPage, true, false, false, aGenerationRequest );

		if ( aResultPage != null )
		{
			aResultPage.putString( "pyTimeStamp", aGenerationRequest.getString( "pyLogTimeStamp" ) );
			aResultPage.putString( "pyUserIdentifer", aGenerationRequest.getString( "pyUserIdentifer" ) );
		}
	}

	/**
	 * Performs all steps to parse a schema, build context objects, and construct
	 * rules via the rule saver if method options have been properly set.
	 *
	 * @param aGenerationRequest Runtime Context object associated with the generation request.
	 *
	 */
	@Override
	public void generateRules(ClipboardPage aGenerationRequest)
	{
	    ClipboardPage results = null;
	    // Caches are cleared before each run so no classes or rules from an earlier request leak
	    // into this one.
	    clearCaches();

	    try
	    {

    		updateSaveSwitch(aGenerationRequest);
    		mSourceLocation = aGenerationRequest.getString("pySourceLocation");
    		// A null or empty source location stops generation before any schema is loaded.
    		if(mSourceLocation == null || mSourceLocation.length() == 0)
    			throw new PRRuntimeException("No value specified for the location");

    		ServiceUtils utils = mTools.getServiceUtils();
    		try {
                mBuilder = utils.getXSDComponentBuilder(mSourceLocation);
            } catch (PRException e) {
                throw new PRRuntimeException("Cannot create XSDComponentBuilder", e);
            }

    		// metadata stuff
    		mMetaDataType = (aGenerationRequest.getString("pyMetadataType").toUpperCase());
    		if(mMetaDataType == null || mMetaDataType.length() == 0)
    			throw new PRRuntimeException("No value specified for the metadata type");

    		// The exploration sets are emptied at the start of each generation so earlier runs
    		// cannot suppress component walks.
    		componentExplorationSetRequest.clear();
    		componentExplorationSetResponse.clear();

    		if(!mMetaDataType.equals("XSD"))
    			throw new PRRuntimeException("Invalid metadata type");

    		processXSD(aGenerationRequest);

    		results = mTools.createPage("Embed-Integration-RuleEvaluationResponse", "TempGenerationResults");
    		if(mSaveSwitch)
    		    populateCounts( results, false, false, false, aGenerationRequest );

    		results.putString("pyTimeStamp", aGenerationRequest.getString("pyLogTimeStamp"));
            results.putString("pyUserIdentifer", aGenerationRequest.getString("pyUserIdentifer"));

	    }
        finally
        {
            // Caches survive only for evaluation, where evaluateRules still needs them. Normal
            // generation drops them even when an exception occurs.
            if( !Boolean.valueOf( aGenerationRequest.getString( "pyEvaluate" ) ) )
                clearCaches();
        }
	}

	//----------------------------------------------------------------------
	// processXSD - processes the XSD and ends the rule saver afterwards
	//----------------------------------------------------------------------
	public void processXSD(ClipboardPage aGenerationRequest)
	{
		processXSD(aGenerationRequest,true);
	}

    //----------------------------------------------------------------------
	// processXSD - builds the class map from the requested root elements
	// and saves the generated rules
	//----------------------------------------------------------------------
	public void processXSD(ClipboardPage aGenerationRequest, boolean aEndRuleSaver)
	{
	    initRequest(aGenerationRequest);
	    final String strCreateClassRules = aGenerationRequest.getString( "pyCreateClassRules" );
	    final String strCreatePropertyRules = aGenerationRequest.getString( "pyCreatePropertyRules" );
		final String activityClass = aGenerationRequest.getString("pyActivityClass");
		// Only the exact string "true" enables class or property rule creation. A null or other
		// value disables it.
		final boolean createClassRules = (strCreateClassRules != null ? strCreateClassRules.equals( "true" ) : false);
		final boolean createPropertyRules = (strCreatePropertyRules != null ? strCreatePropertyRules.equals( "true" ) : false);

	    ClipboardProperty elements = aGenerationRequest.getProperty("pyElements");
		//
		// Sometimes we want to generate stream rules based on the parse rules
		//    However sometimes we do not the user will use the below properties to
		//    specifically tell us.
		//
		if(! aGenerationRequest.isEmpty("pyGenerateXMLParseRules"))
			mGenerateParseRules = aGenerationRequest.getBoolean("pyGenerateXMLParseRules");

		if(! aGenerationRequest.isEmpty("pyGenerateXMLStreamRules"))
			mGenerateStreamRules = aGenerationRequest.getBoolean("pyGenerateXMLStreamRules");

		mMappingRulesMode = "xsd";
		
		if ( oLog.isInfoEnabled() )
		{
			StringBuilder infoBuf = StringBuilderFactory.acquire(1024);
			try {
			    infoBuf.append( "Processing generateMappingRules using the following method options:\n");
			    infoBuf.append( "BaseClass= " ).append( mBaseClass ).append( '\n' );
			    infoBuf.append( "RuleSetName= " ).append( mRuleSet ).append( '\n' );
			    infoBuf.append( "RuleSetVersion= " ).append( mRuleSetVersion ).append( '\n' );
			    infoBuf.append( "CreateClassRules= " ).append( createClassRules ).append( '\n' );
			    infoBuf.append( "CreatePropertyRules= " ).append( createPropertyRules ).append( '\n');
			    infoBuf.append( "GenerateParseRules= " ).append( mGenerateParseRules ).append( '\n' );
			    infoBuf.append( "GenerateStreamRules= " ).append( mGenerateStreamRules ).append( '\n' );
	
			    oLog.info( infoBuf.toString() );
			    
			} finally {
			    if(infoBuf != null)
			        StringBuilderFactory.release(infoBuf);
			    infoBuf = null;
			}
		}

		mMappingInfo = initiateMapping();

		// determine whether the classes in the tree require lookups of the data class
		mDoLookup = RuleGeneratorUtils.hasChildClasses(mTools, mBaseClass);

		try {

		    final String namespaceURI = mBuilder.getTargetNamespaceValue();

		    // Data class creation is forced on for every XSD root element processed below.
		    aGenerationRequest.putString("pyCreateDataClass", "true" );
		    for ( Iterator<?> i = elements.iterator(); i.hasNext(); ) {
		    Object ob =  i.next();
		    final String elemName = ob.toString();
		    // Root element names are resolved in the schema's target namespace. Each listed name
		    // must be a global element declaration.
		    final QName elemQName = new QName( namespaceURI, elemName );
            final XSDElementDeclaration elemDecl = mBuilder.getGlobalElementDeclaration( elemQName );
            final XSDTypeDefinition typeDef = elemDecl.getTypeDefinition();
            final String nodeName = elemQName.getLocalPart();
            String nodeNS = "";
            // A root node carries the namespace only when its form is qualified. Otherwise it has
            // an empty namespace.
            if ( "qualified".equals( elemDecl.getFormValue() ) )
            	nodeNS = namespaceURI;
            
            // Do not allow rule saves to occur at this point in the processing.
            final IPRThread thread = (IPRThread) mTools.getThread();
            final boolean wasInferenceEngineEnabled = thread.getInferenceEngineEnabled();
            // The inference engine is turned off while the tree is walked so that no rule saves
            // happen mid-processing. Its earlier setting is restored afterwards.
            thread.setInferenceEngineEnabled( false );
		    processRootElement(nodeName, nodeNS, activityClass, typeDef, null);
		    thread.setInferenceEngineEnabled( wasInferenceEngineEnabled );
		    }

	    }
	    catch (PRException ex)
	    {
	        oLog.error("Problem traversing XSD", ex);
	    }

	    // Chunking is applied and the mapping-time caches are dropped before anything is saved. In
	    // evaluation mode the method stops here with the class map built.
	    enforceSizeBasedChunking();
	    clearMappingTimeCaches();
	    if(! mSaveSwitch) {
	    	// do not save the rules
	    	return;
	    }
	    createClassRules();
		
	    // Class rules are committed before property rules, and both before mapping rules, so each
	    // stage can refer to rules saved by the one before.
	    mRuleSaver.commit();

		createPropertyRules();

	    mRuleSaver.commit();

        // ready for mapping rules
	    try 
	    {	    	
	    	createMappingRules(mRuleSet, mRuleSetVersion, null);
	    }
	    catch(Exception ex) 
	    {
	    	oLog.error("Problem generating mapping rules", ex);
	    }

		  // mark it completed
		if(aEndRuleSaver)
		  mRuleSaver.finish();
	}

	/**
	 * Cleans up some containers after both stream and parse rules have been created
	 */
	protected void cleanupAfterParseAndStreamGeneration()
	{
		requestMappingMap.clear();
		responseMappingMap.clear();
	}

	/**
	 * Resets the contents of collections that are used solely at mapping rule generation time
	 * (as opposed to collections that have values added during class rule or property rule generation).
	 * <p>
	 * This method should be called when the contents of such collections are no longer needed
	 * to save memory.
	 */
	protected void clearMappingTimeCaches()
	{
		try
		{
			clearTypeRoster();
			clearClassNameCache();
			clearComponentExplorationMaps();
		}
		catch ( Throwable t )
		{
			oLog.warn( "Problem encountered while clearing caches", t );
		}
	}

	/**
	 * Removes all entries from the collection of processed types.  Calls made at
	 * unsuitable times may result in the parser re-processing a type over and over again
	 * as the parser traverses a type hierarchy.
	 *
	 */
	protected void clearTypeRoster()
	{
		typeRoster.clear();
	}

	/**
	 * Clears the collections that store the classes that have undergone parsing
	 * for mapping rule creation.
	 */
	protected void clearComponentExplorationMaps()
	{
		componentExplorationSetRequest.clear();
		componentExplorationSetResponse.clear();
	}

	/**
	 * Generates mapping rules for all rules that have been process by this 
	 * instance.
	 * 
	 * @param aRuleSet the rule set to which the rules will belong
	 * @param aVersion the version of the rule set to use  
	 * @param aConnectorClass the connector class to use
	 * @throws Exception when a problem occurs
	 * 
	 */
	protected void createMappingRules( final String aRuleSet, final String aVersion, final String aConnectorClass) throws Exception
	{
	    
		XMLRuleBuilder xrb  = null;
		final boolean haveRequest = (requestMappingMap == null ? 
		        false : requestMappingMap.size() != 0);
		final boolean haveResponse = (responseMappingMap == null ?
			    false : responseMappingMap.size() != 0);
		
		// don't create rule builder if there is no work to do
		if(! (haveRequest || haveResponse))
		    return;
		
		// When saving, the builder writes through the rule saver. Otherwise it only evaluates
		// rules in memory.
		if(mSaveSwitch)
		{
		    // Generation must also write rules
		    xrb  = new XMLRuleBuilder( mMappingInfo, mTools, mRuleSaver, aRuleSet, aVersion, 
                    aConnectorClass, mSourceLocation, mDoLookup );
		}
		else
		{
		    // Only evaluation required
		    xrb = new XMLRuleBuilder( mMappingInfo, mTools, aConnectorClass );
		}
		
		if ( oLog.isDebugEnabled() )
			oLog.debug( "creating mapping rules" );

		final Map<Boolean, Map<String, Set<XMLRuleDetails>>> mapOfMaps 
		= new HashMap<Boolean, Map<String,Set<XMLRuleDetails>>>();

		if(haveRequest)
			mapOfMaps.put(Boolean.TRUE, requestMappingMap);
		if(haveResponse)
			mapOfMaps.put(Boolean.FALSE, responseMappingMap);

		// create the rules
		for(Map.Entry<Boolean, Map<String, Set<XMLRuleDetails>>> mapSetEnt 
		        : mapOfMaps.entrySet()) {
			//      search for entries of the map
			final Map<String, Set<XMLRuleDetails>> rMap = mapSetEnt.getValue();
			final boolean isRequest = mapSetEnt.getKey().booleanValue();
			for(String cName : rMap.keySet()) {
			    List createdRules = null;
			    final Set<XMLRuleDetails> elems = rMap.get(cName);
			    // Request maps produce stream rules only when stream generation is enabled.
			    // Otherwise they fall through to the parse branch, which is governed by the parse
			    // flag.
			    if(isRequest && this.mGenerateStreamRules) {
			        createdRules  = xrb.createStreamRulesForElems(cName, elems);
			        mStreamRuleList.addAll(createdRules);
			    }
			    else if (this.mGenerateParseRules) {
			        createdRules  = xrb.createParseRulesForElems(cName, elems);
			        mParseRuleList.addAll(createdRules);
			    }
			}

			// Rules are committed after each map, stream and parse in turn.
			if(mSaveSwitch) {
				mRuleSaver.commit();
			}
		}
	    
	}

	/**
     * Creates a single Property Rule or Data Table Property Rule for a parsed XSD Root Element.
     *
	 * @param aElemName		Name of the XSD element.
	 * @param aElemNS		Namespace URI for the XSD element
	 * @param aContextClass Class name of the parent class.
	 * @param aTypeDef		XSDTypeDefinition object.
	 * @param elementDetails	Details that receive the class name of the element, if not null.
	 * @return			The class name for the root element.
	 * @throws PRException 
	 */
	protected String processRootElement(String aElemName, String aElemNS, String aContextClass, XSDTypeDefinition aTypeDef, XMLElementDetails elementDetails ) throws PRException
	{
		String contextClass = aContextClass;
		XSDComplexTypeDefinition complexTypeDef = null;
		// A null type produces no root class and returns null. A complex type creates the root
		// class and walks its content, and the class named by the context then becomes the root.
		if (aTypeDef != null) {
			boolean isComplex = aTypeDef instanceof XSDComplexTypeDefinition;
			if (isComplex) {
				complexTypeDef = (XSDComplexTypeDefinition) aTypeDef;
				contextClass = addClassInfoToMap( aElemName, complexTypeDef, new LinkedList<XSDTypeDefinition>() );
				if ( elementDetails != null )
					elementDetails.className = contextClass;
				processType( complexTypeDef, contextClass, new LinkedList<String>(), new LinkedList<XSDComplexTypeDefinition>() );
			}
			// For a simple root type, contextClass is still the activity class passed in. That
			// class is the one marked as root.
			MappingClassInfo rootClassInfo = mMappingInfo.classInfoMap.get(contextClass);
			rootClassInfo.nodeNameSpaceURI = aElemNS;
			rootClassInfo.isRoot = true;
			return rootClassInfo.className;
        } else {
        	return null;
        }
	}

    /**
	 * Reads information from an XSD type definition and stores it for later use.
	 * Returns the name of the class that corresponds to the type definition.
	 *
	 * @param aElemName		Element name.  Required for all non-global types.
	 * @param aTypeDef		XSD type definition object.
	 * @param aTypeDefStack Any nested complex type definitions already on the stack.
	 * @return		Name of the class that corresponds to the type.
	 */
	protected String addClassInfoToMap(String aElemName, XSDTypeDefinition aTypeDef, Deque<XSDTypeDefinition> aTypeDefStack)
	{
		String defaultParent = mMappingInfo.baseClass;
		if ( aTypeDef == null )
		{
			// Must use element name for class in order to guarantee uniqueness.
			return getClassInfo( aElemName, defaultParent, true, aElemName, null, 2, "" ).className;
		}

		final boolean isGlobal = aTypeDef.isGlobal();
		final String typeName = aTypeDef.getName();
        final String namespaceID = aTypeDef.getNamespaceURI();
        String parentClassName = null;
        MappingClassInfo myInfo = null;
        MappingClassInfo parentInfo = null;
        if ( isGlobal )
        {
        	if ( typeName == null || typeName.trim().length() == 0 )
        		throw new PRRuntimeException( "Encountered unexpected error when generating classes: a global type had no name" );
        }
        else if ( aElemName == null || aElemName.trim().length() == 0 )
        {
        	throw new IllegalArgumentException( "The elment name argument MUST NOT be blank or null when the type argument is not global" );
        }

        // Initial processing ---------------------------------------------------

        // Has this class already been processed?
		try {
			if ( oLog.isDebugEnabled() )
				oLog.debug( "Looking for type " + aTypeDef.getUniqueID() + " in class cache" );
			// A cached class for this type ends processing early. A lookup that throws is only
			// logged, and processing continues as if the cache had missed.
			myInfo = getClassFromCache( aTypeDef );
			if ( myInfo != null ) {
				final String resolvedName = myInfo.getName();
				if ( oLog.isDebugEnabled() )
					oLog.debug( "Cache hit for known class " + resolvedName );
				return resolvedName;
			}
		} catch ( Throwable t ) {
			if ( oLog.isDebugEnabled() )
				oLog.debug( "Class name cache lookup failed with exception", t );
		}

		// Get the current type's derivation.
		String xsdDerivation = aTypeDef.getDerivationType();

		// Get the base class.
		if ( xsdDerivation.equalsIgnoreCase( "extension" ) ||
			 xsdDerivation.equalsIgnoreCase( "restriction" ) )
		{
			XSDTypeDefinition baseTypeDef = aTypeDef.getBaseTypeDefinition();

			// Add the base class, if known.
			if ( baseTypeDef != null )
			{
				// Determine exact name of parent class from type name.
				try
				{
					if ( oLog.isDebugEnabled() )
						oLog.debug( "Looking up parent type " + baseTypeDef.getUniqueID() + " in class cache" );
					parentInfo = getClassFromCache( baseTypeDef );
				} catch ( Throwable t )
				{
					oLog.debug( "Class cache lookup failed with exception", t );
				}
				if ( parentInfo != null )
				{
					if ( oLog.isDebugEnabled() )
						oLog.debug( "Class cache hit for " + parentClassName );
					parentClassName = parentInfo.getName();
				}

				// A type whose base is itself would otherwise recurse here. It is given the
				// default parent instead.
				if ( baseTypeDef.equals( aTypeDef ) )
				{
				    // A type derived from itself uses the default parent.
					parentClassName = defaultParent;
				}
				if ( parentClassName == null &&  baseTypeDef instanceof XSDComplexTypeDefinition )
				{
				    // we haven't found a parent that's compatible, so we process it

					// Generate the new parent.
					//aElemName is irrelavent here as baseType is required to process
                                        
					if ( !aTypeDefStack.contains(baseTypeDef) ) {
						// The derived type is pushed, not the base type, and it is popped in the
						// finally block. The stack therefore always matches the chain of
						// addClassInfoToMap calls that are still open.
						aTypeDefStack.push(aTypeDef);
						try {
							parentClassName = addClassInfoToMap( null, (XSDComplexTypeDefinition) baseTypeDef, aTypeDefStack );
						}
						finally {
							if(aTypeDefStack != null) 
						        aTypeDefStack.pop();
						}
						parentInfo = mMappingInfo.getClassInfo( parentClassName );
					}
				}
			}
		}
		if ( parentInfo == null && parentClassName != null) {
			parentInfo = mMappingInfo.getClassInfo( parentClassName );
		}

		if ( parentClassName == null )
		{
		    // no parent was found, so use the default parent
			parentClassName = defaultParent;
			parentInfo = mMappingInfo.getClassInfo( parentClassName );
		}

		// Pick the class name suffix:
		//   if globally defined, use type name
		//   else if the element name is present, use that
		//   else use type name
		//   else generate a name from the current time
		String classNameSuffix = aElemName;
		// A type name takes precedence for global types, because many elements can share one
		// global type and must map to one class. Anonymous types use the element name unless it is
		// missing.
		if ( IntegrationUtils.hasValue( typeName ) && ( isGlobal || !IntegrationUtils.hasValue( classNameSuffix ) ) )
			classNameSuffix = typeName;
		// When neither name is usable, the time in milliseconds makes the suffix unique. For
		// example, "GenClass1700000000000".
		if ( !IntegrationUtils.hasValue( classNameSuffix ) )
			classNameSuffix = "GenClass" + System.currentTimeMillis();
		String nodeName = classNameSuffix;

        // The class name is built from the hyphenated base class and the suffix, limited to 56
        // characters.
        String idealClassName = RuleGeneratorUtils.generatePRPCClassName( mBaseClassHyphenated, classNameSuffix, 56 );

		// Fetch class information from a map.
		MappingClassInfo classInfo = getClassInfo( idealClassName, parentClassName, true, idealClassName, 2, namespaceID );
		String className = classInfo.className;
		if ( className == null || className.trim().length() == 0 )
		{
			throw new PRRuntimeException( "Encountered unexpected error when generating mapping rules: classInfo for " + nodeName + " does not contain a Class name" );
		}


		// Set the node name and type name, keeping any existing value when none is known
		if ( isGlobal )
			classInfo.nodeNameSpaceURI = aTypeDef.getNamespaceURI();
		classInfo.setDerivationType( xsdDerivation );
		if ( nodeName != null && nodeName.trim().length() > 0 )
			classInfo.nodeName = nodeName;
		else if ( classInfo.nodeName == null )
			classInfo.nodeName = "";
		if ( typeName != null && typeName.trim().length() > 0 )
			classInfo.typeName = typeName;
		else if ( classInfo.typeName == null )
			classInfo.typeName = "";

		// The class is cached under the type's unique ID. The next call for the same type returns
		// this class from the cache check at the start of the method.
		addToClassNameCache(aTypeDef, classInfo);

		return className;
	}

	/**
	 * Adds a type definition and the corresponding class name to
	 * a cache.  If the type definition or the class info is null, then the cache entry is skipped.
	 * <p>
	 * The key to the cache entry is the value of the type definition's
	 * <code>getUniqueID</code> method.  The value of a cache entry is the
	 * name of the corresponding class.
	 *
	 * @param aTypeDef
	 * @param aClassInfo
	 *
	 * @see #getClassFromCache(XSDComponent)
	 */
	protected void addToClassNameCache( XSDComponent aTypeDef, MappingClassInfo aClassInfo )
	{
		// A null type or class info is silently skipped, so callers need not check before caching.
		if ( aTypeDef == null || aClassInfo == null)
		{
			return;
		}
		addToClassNameCache(aTypeDef.getUniqueID(), aClassInfo.getName());
	}




//----------------------------------------------------------------------
// processType - processes the XSDTypeDefinition - loops through elements
// and attributes
//----------------------------------------------------------------------
	protected void processType(XSDComplexTypeDefinition aTypeDef, String aContextClass, Deque<String> aElemStack, Deque<XSDComplexTypeDefinition> aTypeStack) throws PRException
	{
		processType(aTypeDef, aContextClass, aElemStack, aTypeStack, true);
	}

	/**
	 * Examines the type definition, and handles the attributes, nested elements, extensions, substitutions, and base/derived types
	 *
	 * @param aTypeDef		XSD type definition
	 * @param aContextClass	The name of the current class
	 * @param aElemStack		Stack of all XSD element IDs that are "currently being processed"
	 * @param aTypeStack	Stack of all XSD types that are "currently being processed"
	 * @param aProcessSubs	Boolean indicating whether processing of substitutions should take place
	 *
	 * @throws PRException
	 */
	private void processType(XSDComplexTypeDefinition aTypeDef, String aContextClass, Deque<String> aElemStack, Deque<XSDComplexTypeDefinition> aTypeStack, boolean aProcessSubs) throws PRException
	{
	    if ( aTypeDef == null )
	        return;

		final String typeID = aTypeDef.getUniqueID();
	    // A type is processed at most once per mapping pass. Without this roster, recursive or
	    // mutually referring types would make processType loop forever. The roster is cleared only
	    // by clearMappingTimeCaches and resetLocalStorage.
	    if ( typeRoster.contains( typeID ) ) {
    		// No need to process the type again.  In fact, this can interfere with some things.
        	if(oLog.isDebugEnabled())
        		oLog.debug( "Skipping already processed type. UUID: " + typeID ) ;
        	return;
        }
	    // The ID is recorded before the attributes and contents are walked, so a reference back to
	    // this type from inside its own content is skipped.
	    typeRoster.add( aTypeDef.getUniqueID() );

		// Process the type's attributes.
		processAttributes( aTypeDef, aContextClass, new HashSet<QName>(), new HashSet<QName>() );

		// Handle the type's contents and relatives.
		processTypeContentsAndRelatives(aTypeDef, aContextClass, aElemStack, aTypeStack, aProcessSubs);
	}

	/**
	 * Adds property information to the class mapping info for each element that is not
	 * already processed and is not in the specified prohibited set.  Adds each element
	 * that is added to the property list to the inclusion set.  Adds each prohibited
	 * attribute to the prohibited set.
	 * <p>
	 * This is a recursive method because it calls itself for each reference base class of a complex
	 * type that implicitly includes all attributed from its base class.
	 *
	 * @param aTypeDef			XSDTypeDefinition object.
	 * @param aContextClass		Current class to which this property belongs.
	 * @param aIncludedSet	All of the attribute names that are already included.
	 * @param aExcludedSet	All of the attribute names that are already excluded.
	 *
	 * @see #processAttributes(XSDComponentList, String,Set,Set)
	 * @see XSDComplexTypeDefinition#getAttributeComponents()
	 */
	private void processAttributes(XSDComplexTypeDefinition aTypeDef, String aContextClass, Set<QName> aIncludedSet, Set<QName> aExcludedSet )
	{

		// Get the attributes for this type definition.
		// Not 100% sure that the base type's attributes have already been included.
		// It is safer to include them twice than to not include them at all.
		final XSDComponentList localAttributes = aTypeDef.getAttributeComponents();
		processAttributes(localAttributes, aContextClass, aIncludedSet, aExcludedSet);

		// A restriction does not inherit attributes from its base type, so only extensions and
		// other derivations climb the base chain. The included and excluded sets are shared across
		// the chain, so an attribute already seen is added only once.
		if ( ! "restriction".equals( aTypeDef.getDerivationType() ) ) {
			// check base classes by recursively calling this method
			final XSDTypeDefinition baseTypeDef = aTypeDef.getBaseTypeDefinition();
			if ( baseTypeDef != null && baseTypeDef instanceof XSDComplexTypeDefinition ) {
			    String contextClass = aContextClass;
				contextClass = addClassInfoToMap( null, (XSDComplexTypeDefinition) baseTypeDef, new LinkedList<XSDTypeDefinition>() );
				processAttributes((XSDComplexTypeDefinition)baseTypeDef, contextClass, aIncludedSet, aExcludedSet);
			}
		}
	}

	/**
	 * Adds property information to the class mapping info for each element that is not
	 * already processed and is not in the specified prohibited set.  Adds each element
	 * that is added to the property list to the inclusion set.  Adds each prohibited
	 * attribute to the prohibited set.
	 * <p>
	 * This method is commonly called recursively because the attribute group reference
	 * and attribute group definition types can have their own attributes.
	 *
	 * @param aComponents		XSD attribute components.
	 * @param aContextClass		Current class to which this property belongs.
	 * @param aIncludedSet	All of the attribute names that are already included.
	 * @param aExcludedSet	All of the attribute names that are already excluded.
	 *
	 * @see #processAttributes(XSDComplexTypeDefinition, String, Set, Set)
	 * @see XSDComplexTypeDefinition#getAttributeComponents()
	 */
	private void processAttributes(XSDComponentList aComponents, String aContextClass, Set<QName> aIncludedSet, Set<QName> aExcludedSet)
	{

		for ( Iterator<XSDComponent> attrIter = aComponents.iterator(); attrIter.hasNext(); )
		{
			final Object attrObj = attrIter.next();
			if ( attrObj instanceof XSDAttributeDeclaration )
			{
				// Attribute has been declared inside the element.
				// This attribute can be localized in this method.
				final XSDAttributeDeclaration attrDecl = (XSDAttributeDeclaration) attrObj;
				processAttributeDecl(attrDecl, aContextClass, attrDecl.getUseValue(), aIncludedSet, aExcludedSet);
			}
			else if ( attrObj instanceof XSDAttributeReference )
			{
				// Attribute comes from a reference.
				// This attribute can be localized in this method.
				final XSDAttributeReference attrRef = (XSDAttributeReference) attrObj;
				XSDAttributeDeclaration attrDecl = attrRef.getAttributeDeclaration();
				if ( attrDecl != null ) {
					processAttributeDecl(attrDecl, aContextClass, attrRef.getUseValue(), aIncludedSet, aExcludedSet);
				}
			}
			else if ( attrObj instanceof XSDAttributeGroupReference )
			{
				// Expand the group.
				final XSDAttributeGroupReference groupRef = (XSDAttributeGroupReference) attrObj;
				final XSDAttributeGroupDefinition groupDef = groupRef.getAttributeGroupDefinition();
				processAttributes( groupDef.getComponents(), aContextClass, aIncludedSet, aExcludedSet );
			}
			else if ( attrObj instanceof XSDAttributeWildcard )
            {
                // Attribute wildcards become a symbolic property of the class.
				final XSDAttributeWildcard wcObj = (XSDAttributeWildcard) attrObj;
				processAttributeWildcard( aContextClass, wcObj.getUniqueID() );
            }
			else // Parse tree includes unrecognized attribute object
			{
				final String msg = "Complex type definition contains unrecognized attribute component object: " + attrObj.getClass().getName();
				oLog.error( msg );
			}
		}
	}

	private void processAttributeWildcard(String aContextClass, String aID)
	{
		MappingClassInfo cInfo = mMappingInfo.classInfoMap.get(aContextClass);
		AttributeWildcard wc = new AttributeWildcard(aID);
		addSymbolicPropertyInfoToMap(cInfo, wc, false);
	}

	/**
	 * Creates a property info for an XSD attribute declaration.  If the attribute is
	 * already present in the exclusion set or in the inclusion set, then no action is taken.
	 * If the attribute is prohibited by the <code>aUseValue</code> argument, the attribute
	 * name will be added to the exclusion set.  Adds each attribute to the inclusion set as
	 * long as it is eligible (not prohibited).
	 *
	 * @param aAttrDecl		XSD attribute declaration object.
	 * @param aContextClass	Current class to which this property belongs.
	 * @param aUseValue		The attribute's use value.
	 * @param aIncludedSet	A collection of all included attribute QNames
	 * @param aExcludedSet	A collection of all prohibited attribute QNames
	 */
	private void processAttributeDecl(XSDAttributeDeclaration aAttrDecl, String aContextClass, String aUseValue, Set<QName> aIncludedSet, Set<QName> aExcludedSet )
	{
		// Initialize some values.
		final String attrName = aAttrDecl.getName();
		final QName attrQName = new QName( aAttrDecl.getNamespaceURI(), attrName );

		// If the attribute is prohibited, make a note but do not generate a property.
		if ( "prohibited".equals( aUseValue ) )
		{
			if ( !aExcludedSet.contains( attrQName ) )
			{
				aExcludedSet.add( attrQName );
			}
		}

		// All other attribute uses indicate that a property should be added.
		// Only do this once for each attribute, based on name.
		else if ( !aIncludedSet.contains( attrQName ) && !aExcludedSet.contains( attrQName ) )
		{
			aIncludedSet.add(attrQName);
			// Get the type.
			String xsdType = "anySimpleType";
			final QName typeRef = aAttrDecl.getTypeReferenceValue();
			if ( XSDUtils.isSchemaXSD(typeRef.getNamespaceURI()))
			    xsdType = typeRef.getLocalPart();

			final XSDSimpleTypeDefinition typeDef = aAttrDecl.getTypeDefinition();
			if ( typeDef != null ) {
				xsdType = RuleGeneratorUtils.resolveXSDBaseType( typeDef );
			}

			// Get the mapping class information.
			final MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aContextClass );

			//		Add property information to the class.
			final String propType = XSDUtils.getStringType( xsdType );  // this type only
			final HashMap<String,String> qualifiers = new HashMap<String,String>();
			qualifiers.put( "Type", "Property" );
			qualifiers.put( "IsAttribute", "true" );
			if ( "qualified".equals( aAttrDecl.getFormValue() ) ) {
				qualifiers.put( "NodeNameSpaceURI", aAttrDecl.getNamespaceURI() );
			} else {
				qualifiers.put( "NodeNameSpaceURI", "" );
			}
			qualifiers.put( "optional", String.valueOf( aAttrDecl.getUseValue().equalsIgnoreCase( "optional" ) ) );
			addPropertyInfoToMap( attrName, "String", propType, typeDef, classInfo, qualifiers, true, false, xsdType, null);
		}
	}


	/**
	 * Processes the type's model group (sequence, choice, and so on) and nested types (extension, restriction).  Additionally,
	 * this method calls the <code>processType</code> method to process all substitutions.
	 *
	 * @param aTypeDef			XSD complex type definition
	 * @param aContextClass		Current class (if already processed for a nested element type).
	 * @param aElemStack		Stack of all XSDElements that are "currently being processed".
	 * @param aTypeStack		Stack of all XSDTypes that are "currently being processed".
	 * @param aProcessSubs		Boolean indicating whether processing of substitutions should take place
	 *
	 * @see #processModelGroup(XSDModelGroupDefinition, boolean, boolean, String, Deque, Deque)
	 * @see #processType(XSDComplexTypeDefinition, String, Deque, Deque)
	 */
	private void processTypeContentsAndRelatives(XSDComplexTypeDefinition aTypeDef, String aContextClass, Deque<String> aElemStack, Deque<XSDComplexTypeDefinition> aTypeStack, boolean aProcessSubs) throws PRException
	{
	    MappingClassInfo cInfo = null;
		// A type already on the stack is in the middle of processing its substitutions. Returning
		// stops a substitute from processing the original type again.
		if ( ( aTypeDef == null ) || ( aTypeStack.contains( aTypeDef ) ) )
			return;

		if(oLog.isDebugEnabled())
			oLog.debug( "Processing type: " + aTypeDef.getName() ) ;
		if ( aContextClass != null ) {
		    cInfo = mMappingInfo.classInfoMap.get( aContextClass );
		    if(oLog.isDebugEnabled())
		    	oLog.debug( "context class: " + aContextClass ) ;
		}

		// If this is really an extension of another type, process the other type first.
		if ( "extension".equals( aTypeDef.getDerivationType() ) )
		{
			final XSDTypeDefinition baseTypeDef = aTypeDef.getBaseTypeDefinition();
			if ( baseTypeDef != null && baseTypeDef instanceof XSDComplexTypeDefinition )
			{
			    String contextClass = aContextClass;
				contextClass = addClassInfoToMap( null, (XSDComplexTypeDefinition) baseTypeDef, new LinkedList<XSDTypeDefinition>() );
				processType((XSDComplexTypeDefinition) baseTypeDef, contextClass, aElemStack, aTypeStack, false );
			}
		}

		// Process any substitutions of this type.
		if ( aProcessSubs )
		{
			final XSDComponentList subs = aTypeDef.getSubstituteTypeDefinitions();

			// If substitutions were found, process and mark them but do not add the property.
			if ( subs != null && subs.size() > 0 )
			{
				if(cInfo != null) {
					cInfo.hasSubstituteType = true;
				}
				if ( oLog.isDebugEnabled() )
					oLog.debug( "Found " + subs.size() + " substitutions" );

				// Mark the current class as a component.
				if(cInfo != null) {
					markClassAsComponent(cInfo);
				}

				// Each substitution will be processed.
				aTypeStack.push( aTypeDef );
				try
				{
					for ( int i = 0; i < subs.size(); ++i )
					{
						final XSDComplexTypeDefinition subType = (XSDComplexTypeDefinition) subs.get( i );
						String subContext;

						// Create or find the class.
						subContext = addClassInfoToMap( null, subType, new LinkedList<XSDTypeDefinition>() );

						if ( oLog.isDebugEnabled() )
							oLog.debug( "Adding substitution class to class map: " + subContext );

						MappingClassInfo dClassInfo = mMappingInfo.classInfoMap.get(subContext);
						if(dClassInfo != null) {
						    markClassAsTypeSub(dClassInfo, cInfo);
						}

						// Process the type.
						processType(subType, subContext, aElemStack, aTypeStack);
					}
				} finally {
					if ( aTypeStack != null )
						aTypeStack.pop();
				}
			}
		}

		// Scan the model group for elements.
		final XSDModelGroupDefinition groupDef = aTypeDef.getModelGroupDefinition();
		final XSDModelGroupReference groupRef = aTypeDef.getModelGroupReference();

		if ( groupDef != null ) {
			// A choice group is always treated as optional, since only one of its members appears
			// at a time. The same is true when minOccurs is 0.
			final boolean isOptional = groupDef.getMinOccursValue() == 0 || "choice".equals( groupDef.getGroupType() );
			// A group with maxOccurs above 1 makes every element inside it repeating.
			final boolean isRepeating = groupDef.getMaxOccursValue() > 1;
			processModelGroup( groupDef, isOptional, isRepeating, aContextClass, aElemStack, aTypeStack );
		} else if ( groupRef != null ) {
			final XSDModelGroupDefinition groupRefDef = groupRef.getModelGroupDefinition();
			// A referenced group definition is expected to hold exactly one model group as its
			// first component. That inner group is the one processed.
			XSDModelGroupDefinition embeddedGroupDef = (XSDModelGroupDefinition)groupRefDef.getComponents().get(0);
			final boolean isOptional = groupRef.getMinOccursValue() == 0 || "choice".equals( embeddedGroupDef.getGroupType() );
			final boolean isRepeating = groupRef.getMaxOccursValue() > 1;
			processModelGroup( embeddedGroupDef, isOptional, isRepeating, aContextClass, aElemStack, aTypeStack );
		}

	}

	/**
	 * Communicates to a new class and the mappings therein that the class is a component.
	 * The parse and stream rule generation methods will use this information to suppress
	 * the generation of a Property Rule and instead generate a parse rule and a stream rule
	 * that points to the component class.
	 *
	 * Note that this method should be applied only when it has been determined that a
	 * class will be marked as a component.
	 *
	 * @param aClassInfo
	 */
	protected void markClassAsComponent(MappingClassInfo aClassInfo)
	{
		// A component class is chunked and gets generic stream and parse rules in xsd mode. These
		// rules are driven by the root node of the chunk, not by fixed element names.
		aClassInfo.makeChunked();
		final String cName = aClassInfo.className;
		if ( mMappingRulesMode.equals( "xsd" ) )
		{
			// Rely on general methods to add stream and parse rules.
			// For XSD mode, the stream and parse rules are generic and
			// based on the root node of the chunk.
			addStreamRule( cName, mGenericStreamRuleDetails );
			addParseRule( cName, mGenericParseRuleDetails );
		}

	}

	/**
	 * Adds details for a stream rule to the aggregation map.   Also calls methods to
	 * propagate mapping rule information to the stream rule collection for the
	 * accompanying class and all of its components.
	 * <p>
	 * The estimated number of stream rules is increased when the details are newly added.
	 * <p>
	 * This method relies on being able to access a mapping info instance for the specified class.
	 *
	 * @param aClassName The name of the class that will be assigned a mapping rule.
	 * @param aDetails details of the stream rule to add.
	 *
	 */
	protected void addStreamRule( String aClassName, StreamRuleDetails aDetails )
	{
	    // The component walk runs only the first time a class enters the map. Later calls for the
	    // same class just add details to the existing set.
	    if (requestMappingMap.get(aClassName) == null) {
	        requestMappingMap.put(aClassName, new HashSet<XMLRuleDetails>());
	        addComponentStreamRules(aClassName);
	    }
	    // The count rises only when the set did not already hold equal details. The shared generic
	    // details object therefore counts once per class, however many paths reach it.
	    if(requestMappingMap.get(aClassName).add(aDetails))
	    	++mEstimatedStreamCount;
	}

	/**
	 * Adds details for a stream rule, built from a property info, to the aggregation map.
	 *
	 * @param aClassName The name of the class that will be assigned a mapping rule.
	 * @param aPropInfo property whose details make up the stream rule to add.  A value of <code>null</code>
	 * 		will cause an <code>NullPointerException</code>.
	 *
	 * @see #addStreamRule(String, StreamRuleDetails)
	 */
	protected void addStreamRule( String aClassName, MappingPropertyInfo aPropInfo )
	{
		// The details are built from the property's name, element QName and simple flag. Equal
		// details for the same class are therefore added only once.
		final StreamRuleDetails details = new StreamRuleDetails( aPropInfo.getName(), aPropInfo.getElementQName(), aPropInfo.isSimple() );
		addStreamRule( aClassName, details );
	}

	/**
	 * Adds details for a parse rule to the aggregation map.   Also calls methods to
	 * propagate mapping rule information to the parse rule collection for the
	 * accompanying class and all of its components.
	 * <p>
	 * The estimated number of parse rules is increased when the details are newly added.
	 * <p>
	 * This method relies on being able to access a mapping info instance for the specified class.
	 *
	 * @param aClassName The name of the class that will be assigned a mapping rule.
	 * @param aDetails details of the parse rule to add.
	 *
	 */
	protected void addParseRule( String aClassName, ParseRuleDetails aDetails )
	{
	    if (responseMappingMap.get(aClassName) == null) {
	        responseMappingMap.put(aClassName, new HashSet<XMLRuleDetails>());
	        addComponentParseRules(aClassName);
	    }
	    // The count rises only when the details were newly added. Repeated generic parse details
	    // for one class are counted once.
	    if(responseMappingMap.get(aClassName).add(aDetails))
	    	++mEstimatedParseCount;
	}

	/**
	 * Propagates the stream rules of a class's parent, substitution types and
	 * component classes to the stream rule collection.
	 *
	 * @param aClassName name of the class to evaluate
	 *
	 * @see #addComponentMappingRules(String, boolean)
	 * */
	protected void addComponentStreamRules(String aClassName)
	{
		addComponentMappingRules(aClassName, true);
	}

	private void addComponentParseRules(String aClassName)
	{
		addComponentMappingRules(aClassName, false);
	}

	/**
	 * Recursive method that propagates the mapping rules for a class to its parent,
	 * its substitution types and the classes of its properties.
	 *
	 * @param aClassName
	 * @param aIsRequest <code>true</code> for stream rules, <code>false</code> for parse rules
	 */
	protected void addComponentMappingRules(String aClassName, boolean aIsRequest)
	{
		if ( aClassName.equalsIgnoreCase( mBaseClass ) )
			return;

		// Skip classes that are already being explored.
		if(aIsRequest) {
			// A class already in the set is being explored higher up the recursion. Returning here
			// stops cycles such as a type whose property refers back to itself. Stream and parse
			// exploration are tracked separately because each fills a different map.
			if(componentExplorationSetRequest.contains(aClassName)) {
				return;
			}
			componentExplorationSetRequest.add(aClassName);
		} else {
			if(componentExplorationSetResponse.contains(aClassName)) {
				return;
			}
			componentExplorationSetResponse.add(aClassName);
		}
		final MappingClassInfo cInfo = mMappingInfo.classInfoMap.get(aClassName);

		if(cInfo == null) {
			final String msg = "Mapping Rule aggregation: The class " + aClassName + " is not included in the class map.";
			throw new IllegalArgumentException(msg);
		}

		// add any elements of the parent that were never processed;
		// not expecting class currently being mapped to be a child class
		if(cInfo.derivesFrom != null && cInfo.derivesFrom.length() > 0) {
			// The base class is never explored as a parent; addComponentMappingRules also returns
			// at once for it. A parent that is missing from the class map is skipped rather than
			// raising the exception below.
			if(! cInfo.derivesFrom.equals(mMappingInfo.baseClass)) {
				final MappingClassInfo pInfo = mMappingInfo.classInfoMap.get(cInfo.derivesFrom);
				if(pInfo != null) {
					addComponentMappingRules(cInfo.derivesFrom, aIsRequest);
				}
			}
		}

		for(String s : cInfo.subsTypes) {
			if ( aIsRequest )
				addStreamRule( s, mGenericStreamRuleDetails );
			else
				addParseRule( s, mGenericParseRuleDetails );
		}

		for(MappingPropertyInfo pi : cInfo.getPropertyInfoMap().values())
		{
			final String t = pi.propertyType;

			final MappingClassInfo dInfo = mMappingInfo.classInfoMap.get(t);
			if(dInfo != null)
			{
				// A chunked class gets its own generic mapping rule rather than being walked
				// inline. Recursion stops at chunk boundaries, and cycles through component
				// classes end there as well.
				if ( dInfo.isChunk ) 
				{
					if ( aIsRequest )
						addStreamRule( t, mGenericStreamRuleDetails );
					else
						addParseRule( t, mGenericParseRuleDetails );
				}
				else
					addComponentMappingRules(t, aIsRequest);
			}
			// else nothing to do no class associated with this property
		}
		// Both exploration sets are emptied once a class has been fully explored, so a later call
		// for the same class walks its parent, substitutions and properties again. Within a single
		// walk, the checks above still stop a class from being entered twice.
		componentExplorationSetRequest.clear();
		componentExplorationSetResponse.clear();
	}

	/**
	 * Marks a class as a substitution type of the original class and as a component.
	 *
	 * @param aClassInfo
	 * @param aOriginalClass
	 */
	private void markClassAsTypeSub(MappingClassInfo aClassInfo, MappingClassInfo aOriginalClass)
	{
	    if(aClassInfo == null)
	        return ;

		// Mark the class as a substitution type
        aClassInfo.isTypeSub = true;
        if(aOriginalClass != null)
        {
            // The substitute's class name is recorded on the original class. The component walk
            // then adds generic rules for every substitute of that class.
            aOriginalClass.subsTypes.add(aClassInfo.className);
        }
        markClassAsComponent(aClassInfo);
	}

	/**
	 * Iteratively processes each component of the group definition and adds pertinent
	 * information to the class mapping info.
	 * <p>
	 * This method processes a group and all other groups that are embedded within it.
	 * Embedded groups are processing using a recursive call to this method.
	 *
	 * @param aGroupDef		XSD model group definition object.
	 * @param aIsOptional	Indicates whether the elements are known (from a parent) to be optional.
	 * @param aIsRepeating	Indicates whether the elements are known to repeat based on the parent model group's max occurs value.
	 * @param aContextClass	Current class to which this property belongs.
	 * @param aElemStack		Stack of all XSDElements that are "currently being processed".
	 * @param aTypeStack	Stack of all XSDTypes that are "currently being processed".
	 *
	 * @see #processElementDecl(XSDElementDeclaration, boolean, boolean, String, Deque, Deque, boolean)
	 */
	private void processModelGroup(XSDModelGroupDefinition aGroupDef, boolean aIsOptional, boolean aIsRepeating, String aContextClass, Deque<String> aElemStack, Deque<XSDComplexTypeDefinition> aTypeStack) throws PRException
	{
		// Save an indication of some sort related to the group type, so we know later how this class's properties are to be ordered.
		mGroupStack.push( aContextClass, aGroupDef.getGroupType() );
		// Process the components that represent elements and the groups that represent element collections.
		try {
            for ( Iterator<XSDComponent> compIter = aGroupDef.getComponents().iterator(); compIter.hasNext(); )
            {
                final Object compObj = compIter.next();
                if ( compObj instanceof XSDElementDeclaration || compObj instanceof XSDElementReference ) {

                    boolean isOptional;
                    boolean isRepeating;
                    XSDElementDeclaration elemDecl = null;

                    // If it is a declaration, just extract the boolean values.
                    if ( compObj instanceof XSDElementDeclaration )
                    {
                        elemDecl = (XSDElementDeclaration) compObj;
                        // A flag inherited from an enclosing group overrides the element's own
                        // occurrence values. Optionality and repetition only ever widen going down
                        // the tree.
                        isOptional = aIsOptional ? true : elemDecl.getMinOccursValue() == 0;
                        isRepeating = aIsRepeating ? true : elemDecl.getMaxOccursValue() > 1;
                    }

                    // If it is a reference, there is more work to do.
                    else
                    {
                        final XSDElementReference elemRef = (XSDElementReference) compObj;
                        final QName refName = elemRef.getReferenceValue();
                        elemDecl = elemRef.getElementDeclaration();
                        // An element reference that cannot be resolved becomes a symbolic property
                        // holding only its QName. A warning is added to the summary when a rule
                        // saver is present.
                        if(elemDecl == null) {
                            if(mRuleSaver != null) {
                                mRuleSaver.addWarningMessageToSummary("A parsing error ocurred for an element reference: " + refName);
                            }
                            MappingClassInfo eInfo = mMappingInfo.classInfoMap.get(aContextClass);
                            ElementReferenceInfo info = new ElementReferenceInfo(refName);
                            addSymbolicPropertyInfoToMap(eInfo, info, mGroupStack.inSequence());
                        }
                        isOptional = aIsOptional ? true : elemRef.getMinOccursValue() == 0;
                        isRepeating = aIsRepeating ? true : elemRef.getMaxOccursValue() > 1;
                    }

                    // Check for a cyclical reference.
                    if ( elemDecl != null )
                    {
                        // The element ID includes the context class. The same element seen under a
                        // different class is therefore not treated as a cycle.
                        final String elemID = RuleGeneratorUtils.generateElementId(elemDecl, aContextClass);
                        // An element that is already on the stack is an ancestor of itself.
                        // Skipping it breaks infinite nesting of recursive element structures.
                        if ( !aElemStack.contains( elemID ) )
                        {
                            // Process the element parts and pass the element name.
                            aElemStack.push( elemID );
                            try {
                                processElementDecl(elemDecl, isOptional, isRepeating, aContextClass, aElemStack, aTypeStack, mGroupStack.inSequence());
                            } finally {
                                if ( aElemStack != null )
                                    aElemStack.pop();
                            }
                        }
                    }

                }
				else if ( compObj instanceof XSDElementWildcard )
                {
                    // Wildcards become a symbolic property of the class.
                    final XSDElementWildcard anyElem = (XSDElementWildcard) compObj;
                    final boolean isOptional = aIsOptional ? true : anyElem.getMinOccursValue() == 0;
                    final boolean isRepeating = aIsRepeating ? true : anyElem.getMaxOccursValue() > 1;
                    final XSDElementWildcard wcObj = (XSDElementWildcard) compObj;
                    processElementWildCard( isOptional, isRepeating, aContextClass, wcObj.getUniqueID(), mGroupStack.inSequence() );
                }
				else if(compObj instanceof XSDModelGroupDefinition)
				{
					XSDModelGroupDefinition groupDef = (XSDModelGroupDefinition) compObj;
					// Optionality is inherited or set by this group's own minOccurs of 0 or a
					// choice type. Repetition is inherited or set by its own maxOccurs above 1.
					final boolean isOptional = aIsOptional || ( groupDef.getMinOccursValue() == 0 || "choice".equals( groupDef.getGroupType() ) );
					final boolean isRepeating = aIsRepeating ? true : groupDef.getMaxOccursValue() > 1;
					processModelGroup(groupDef, isOptional, isRepeating, aContextClass, aElemStack, aTypeStack);
				}
				else if(compObj instanceof XSDModelGroupReference)
				{
					final XSDModelGroupReference groupRef = (XSDModelGroupReference) compObj;
					final XSDModelGroupDefinition groupRefDef = groupRef.getModelGroupDefinition();
					XSDModelGroupDefinition embeddedGroupDef = (XSDModelGroupDefinition)groupRefDef.getComponents().get(0);
					final boolean isOptional = aIsOptional || ( groupRef.getMinOccursValue() == 0 || "choice".equals( embeddedGroupDef.getGroupType() ) );
					final boolean isRepeating = aIsRepeating ? true : groupRef.getMaxOccursValue() > 1;
					processModelGroup(embeddedGroupDef, isOptional, isRepeating, aContextClass, aElemStack, aTypeStack);
				}
				else // Parse tree includes unrecognized group object
				{
					final String msg = "Model group definition contains unrecognized component object: " + compObj.getClass().getName();
					oLog.error( msg );
				}
			}
		} finally {
		    if ( mGroupStack != null )
		        mGroupStack.pop();
        }

	}

	/**
	 * Creates a symbolic property in the context of a parent mapping info to represent
	 * a model group component that would be handled by processElementDecl.  The property
	 * must be qualified as optional if the processElementDecl argument of the same
	 * name is <code>true</code>.
	 *
	 *
	 * @param aIsOptional	Element's ancestors have optionality at this point.
	 * @param aContextClass
	 * @param aID
	 */
	protected void processElementWildCard( boolean aIsOptional, boolean aIsRepeating, String aContextClass, String aID, boolean isSequence)
	{
		final MappingClassInfo cInfo = mMappingInfo.classInfoMap.get(aContextClass);
		ElementWildcard wc = new ElementWildcard(aIsOptional, aIsRepeating, aID);
		addSymbolicPropertyInfoToMap(cInfo, wc, isSequence);
	}

	/**
	 * Private helper method of the processElementDecl method to handle complex
	 * types of an element declaration.   Handles both complex content types
	 * (that have elements in a complex Type Definition) and simple content type
	 * (that have attributes in a simple type definition nested in a complex type definition)
	 *
	 * @param aTypeDef The element declaration's type definition (nested for an anonymous type or global for a type reference)
	 * @param aContextClass The name of a MappingClassInfo object
	 * @param aElemName	The name of the element declaration that is being processed.
	 * @param aQualMap A map of qualifying element details and values
	 * @param aIsRepeating An indication whether the element declaration is constrained by it's parent to be a collection
	 * @param aIsSequence	An indication whether the element declaration is a component
	 * of sequence that must be parsed in a specific order
	 * @param aElemStack A stack to detect repeating structures among the elements
	 * @param aTypeStack
	 * @throws PRException
	 *
	 * @see #processElementDecl(XSDElementDeclaration, boolean, boolean, String, Deque, Deque, boolean)
	 */

	private void processElementHelperComplex(XSDComplexTypeDefinition aTypeDef, String aContextClass, String aElemName,
			Map<String,String> aQualMap, boolean aIsRepeating, boolean aIsSequence, Deque<String> aElemStack,
			Deque<XSDComplexTypeDefinition> aTypeStack) throws PRException
	{

        String propMode = "String";
        String xsdType = "";
        // Get the type based on ContentType.
        // Simple types do not need to be processed further.
        propMode = aIsRepeating ? "PageList" : "Page";

        String contextClass = aContextClass;
        final QName arrayTypeRef = aTypeDef.getSOAPArrayTypeReferenceValue();

        // Simple content holds only a value plus attributes. It becomes a single-value child class
        // so the attributes have a class to live on.
        if ( "simple".equals( aTypeDef.getContentType() ) ) {

//              Needed to handle attributes of simple types
//              this will ensure a class is created for the rule
                contextClass = getSingleValueChildClass( aElemName, aTypeDef );
                // The value's base type is resolved only for non-array types; SOAP arrays take
                // their item type in handleSOAPArrayElement.
                if (arrayTypeRef == null)
                    xsdType = RuleGeneratorUtils.resolveXSDBaseType( aTypeDef );
        } else {
            contextClass =  addClassInfoToMap( aElemName, aTypeDef, new LinkedList<XSDTypeDefinition>() );
        }

        // if the element is a SOAP array, set the class info and qualifiers
        if (arrayTypeRef!= null)
        {
            aQualMap.put("IsSOAPArray", "true");
            MappingClassInfo cClassInfo = mMappingInfo.classInfoMap.get(contextClass);
            cClassInfo.isSOAPArray = true;
            cClassInfo.arrayLocalPart = arrayTypeRef.getLocalPart();
            cClassInfo.arrayNamespaceURI =  arrayTypeRef.getNamespaceURI();

            aQualMap.put("arrayLocalPart", cClassInfo.arrayLocalPart);
            aQualMap.put("arrayNamespaceURI", cClassInfo.arrayNamespaceURI);
        }

        // The property is added to the parent context class, while its type is the child class
        // chosen above.
        final MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aContextClass);
        addPropertyInfoToMap( aElemName, propMode, contextClass, null, classInfo, aQualMap, false, aIsSequence, xsdType, null );

        if (arrayTypeRef != null) {
            handleSOAPArrayElement(aTypeDef, contextClass, aContextClass, aElemStack);
        }


        // Process the element's type.
        processType( aTypeDef, contextClass, aElemStack, aTypeStack );
	}

	/**
	 * Private helper method of the processElementDecl method to handle simple
	 * types of an element declaration.
	 *
	 * @param aTypeDef
	 * @param aContextClass
	 * @param aElemName
	 * @param aQualMap
	 * @param aIsRepeating
	 * @param aIsSequence
	 *
	 * @see #processElementDecl(XSDElementDeclaration, boolean, boolean, String, Deque, Deque, boolean)
	 * @see #processElementHelperComplex(XSDComplexTypeDefinition, String, String, Map, boolean, boolean, Deque, Deque)
	 */
	private void processElementHelperSimple(XSDSimpleTypeDefinition aTypeDef,
			String aContextClass, String aElemName, Map<String,String> aQualMap, boolean aIsRepeating, boolean aIsSequence)
	{
        // Get the type based on ContentType.
        // Simple types do not need to be processed further.
	    XSDSimpleTypeDefinition simpleTypeDef = aTypeDef;
        String xsdType = RuleGeneratorUtils.resolveXSDBaseType( simpleTypeDef );
        String propType = "Text";
        String propMode  = "String";

        if ( aIsRepeating )
        {
            propMode = "PageList";
            // A repeating simple value with facets such as enumeration or length needs a class of
            // its own to carry those constraints. In that case no simple type is passed with the
            // property.
            if (RuleGeneratorUtils.typeHasValueConstraints(simpleTypeDef)) {
                propType = getSingleValueChildClass( aElemName, simpleTypeDef );
                simpleTypeDef = null;
            }
            else {
                propType = RuleGeneratorUtils.resolveSingleValueType( xsdType );
            }
        } else {
        	// A non-repeating simple element is a plain string property of the matching type.
        	propType = XSDUtils.getStringType( xsdType );
		}
        MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aContextClass);
        addPropertyInfoToMap(aElemName, propMode, propType, simpleTypeDef, classInfo, aQualMap, false, aIsSequence, xsdType, null);
	}

//----------------------------------------------------------------------
// processElementDecl - processes the XSD element declaration and adds
// property information to the mapping info
//----------------------------------------------------------------------
	private void processElementDecl(XSDElementDeclaration aElemDecl, boolean aIsOptional, boolean aIsRepeating, String aContextClass, Deque<String> aElemStack, Deque<XSDComplexTypeDefinition> aTypeStack, boolean isSequence) throws PRException
	{
		String elemName = aElemDecl.getName();
        String propMode = "String";
        String propType = "Text";
        Map<String, String> qualifiers = new HashMap<String, String>();
		String xsdType = "anyType";


		//      Get the type from a type definition or reference.
		final QName typeRef = aElemDecl.getTypeReferenceValue();
		if ( typeRef != null && typeRef.getNamespaceURI() != null ) {
			qualifiers.put( "TypeNameSpace", typeRef.getNamespaceURI() );
		}

		// nodeNameSpace:
		// Qualified elements use their own namespace, others have none.
		if ( "qualified".equals( aElemDecl.getFormValue() ) ) {
			qualifiers.put( "NodeNameSpaceURI", aElemDecl.getNamespaceURI() );
		} else {
			qualifiers.put( "NodeNameSpaceURI", "" );
		}
		// Default properties
		qualifiers.put( "Type", "Property" );
		qualifiers.put( "IsAttribute", "false" );
		qualifiers.put( "NodeName", aElemDecl.getName() );
		qualifiers.put( "nillable", String.valueOf( aElemDecl.isNillable() ) );
		if ( aIsOptional )
			qualifiers.put( "optional", "true" );

        // Examine the type definition.
		final XSDTypeDefinition typeDef = aElemDecl.getTypeDefinition();
		if ( typeDef instanceof XSDComplexTypeDefinition )
		{
		    processElementHelperComplex((XSDComplexTypeDefinition) typeDef, aContextClass,
                    elemName, qualifiers, aIsRepeating, isSequence, aElemStack, aTypeStack);
			// returning here since processType took care of the rule
		}

		// Handle simple types.
		else if ( typeDef instanceof XSDSimpleTypeDefinition )
		{
            processElementHelperSimple((XSDSimpleTypeDefinition) typeDef, aContextClass, elemName, qualifiers, aIsRepeating, isSequence);
            // returning here since the helper took care of the property
		}
		// Handle elements that have no type.
		else
		{
	        //	check to see if the type is xse:anyType by comparing known values
			MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aContextClass);
			// An element with no type definition is mapped from its type reference. The schema's
			// anyType becomes a symbolic property, and other built-in types become string
			// properties.
			if ( XSDUtils.isSchemaXSD(typeRef.getNamespaceURI()) )
			{
				xsdType = typeRef.getLocalPart();
		        if ( xsdType.equalsIgnoreCase( "anyType" ) )
		        {
					final AnyTypePropertyInfo elemPropertyInfo = new AnyTypePropertyInfo(elemName, aIsOptional, aIsRepeating);
					addSymbolicPropertyInfoToMap( classInfo, elemPropertyInfo, isSequence );
					return;
				}
				else if ( xsdType.equalsIgnoreCase( "anySimpleType" ) )
				{
					// Repeating anySimpleType values become a list of SingleValue-Text pages.
					if(aIsRepeating)
						propType = "SingleValue-Text";
					else
					{
						propMode = "String";
						propType = "Text";
					}
				}
			}

            if (aIsRepeating) {
                propMode = "PageList";
                // The property type is a single value of a simple type.
                propType = RuleGeneratorUtils.resolveSingleValueType( xsdType );
            }
            else {
                //      single value property established as string
            	propMode = "String";
                propType = XSDUtils.getStringType( xsdType );
            }
            addPropertyInfoToMap( elemName, propMode, propType, null, classInfo, qualifiers, false, isSequence, xsdType, null);
		}
	}


	//----------------------------------------------------------------------
	// getSingleValueChildClass - returns the single-value class for a
	// simple type, creating it when needed
	//----------------------------------------------------------------------
	protected String getSingleValueChildClass(String aElemName, XSDTypeDefinition aTypeDef)
	{

		// A named type gives the class name, so every element of that type shares one single-value
		// class. An anonymous type falls back to the element name.
		String nameToUse = aElemName;
		if ( aTypeDef != null ) {
			final String typeName = aTypeDef.getName();
			if ( typeName != null && !typeName.isEmpty() ) {
				nameToUse = typeName;
			}
		}
		return getSingleValueChildClass(nameToUse, aTypeDef, nameToUse, 2);
	}

	private String getSingleValueChildClass(String aName, XSDTypeDefinition aTypeDef,  String aNameroot, int aNameSuffix)
	{
		MappingClassInfo ci =  null;
		try {
			if ( oLog.isDebugEnabled() )
				oLog.debug( "Looking for type " + aTypeDef.getUniqueID() + " in class cache" );
			ci = getClassFromCache( aTypeDef );
			if ( ci != null ) {
				final String cachedClassName = ci.getName();
				if ( oLog.isDebugEnabled() )
					oLog.debug( "Cache hit for known class: " + cachedClassName );
				return ci.getName();
			}
		} catch ( Exception t ) {
			if ( oLog.isDebugEnabled() )
				oLog.debug( "Class name cache lookup failed with exception", t );
		}

		// Suffixes start at 2 and rise by one per retry. For example, "Code", then "Code2",
		// "Code3", up to "Code99". At 100 the search gives up instead of recursing further.
		if ( aNameSuffix >= 100 ) {
			final String msg = "Cannot create a unique class name after 100 iterations: nameRoot="
					+ aNameroot + ", type=" + aTypeDef.getName();
			throw new PRRuntimeException( msg );
		}

		String namespaceID = aTypeDef.getNamespaceURI();
		if ( namespaceID == null )
			namespaceID = "";

		String xsdType = RuleGeneratorUtils.resolveXSDBaseType( aTypeDef );

        final String fullClassName = RuleGeneratorUtils.generatePRPCClassName( mBaseClassHyphenated, aName, 56 );

		ci = mMappingInfo.classInfoMap.get( fullClassName );
		// A duplicate entry in the map does not block this name. The else branch decides again,
		// using the dictionary, whether the class can be reused.
		if( ci != null && !ci.isDuplicate) {
		    //class found in generator storage, not a duplicate
		    //don't create the same
		    String otherNamespace = ci.getNodeNameSpaceURI();
            if ( otherNamespace == null )
                otherNamespace = "";
		    // An existing class is reused only when its namespace matches and its pyValue facets
		    // are compatible. Otherwise the next numeric suffix is tried.
		    if (otherNamespace.equals(namespaceID)) {
	            MappingPropertyInfo pi = ci.getPropertyInfoMap().get("pyValue");
	            if ( pi != null && RuleGeneratorUtils.facetsAreCompatible(pi,  aTypeDef.getRestrictionFacets().iterator())) {
	                // Matched properties
	                return ci.className;
	            }
	        }
		    // try adding a numeric suffix at the end
            return getSingleValueChildClass(aNameroot + aNameSuffix, aTypeDef, aNameroot, ++aNameSuffix);
		}
		else { //class is not in map or is a duplicate
		    // create a property to capture the simple type
		    MappingPropertyInfo pi = makePyValueProp(aTypeDef);
		    // If the class is already present in the dictionary, reuse it only when its
		    // pyValue property matches; otherwise try the next numeric suffix.
		    String requiredAncestor = RuleGeneratorUtils.resolveSingleValueType(xsdType);
		    ClassInfo ancestorCI = mTools.getDictionary().getClassInfo(requiredAncestor);
	        ClassInfo prClassInfo = mTools.getDictionary().getClassInfo( fullClassName);
	        ImmutablePropertyInfo prPropInfo = null;
	        boolean clsAndPropInDB = false;
	        // A class already defined in the dictionary is reused only if it descends from the
	        // single-value ancestor. Its pyValue must also be compatible with the generated
	        // property, including its local list of values.
	        if( prClassInfo!= null && !prClassInfo.isUndefined() &&
	                ancestorCI.isAncestorOf(fullClassName)) {
	            //class is present in the database, check if the property matches
	            prPropInfo = prClassInfo.getImmutablePropertyInfo("pyValue");
	            String[] listFromDB = mTools.getDictionary().getLocalList(fullClassName, "pyValue");
	            List<String> localList = new ArrayList<String>() ;
	            if(listFromDB != null) {
	                Collections.addAll(localList, listFromDB);
	            }
	            if( prPropInfo == null || ! RuleGeneratorUtils.propertyIsCompatible(pi,prPropInfo,localList)) {
	                return getSingleValueChildClass(aNameroot + aNameSuffix, aTypeDef, aNameroot, ++aNameSuffix);
	            } else {
	                // The generated property matches the property
	                // in the database
	                clsAndPropInDB = true;
	            }
	        }

		    final String xsdDerivation = aTypeDef.getDerivationType();
		    // Create the new class info.
		    ci = new MappingClassInfo(fullClassName, requiredAncestor, true, aName);
	        ci.setNodeNameSpaceURI(namespaceID);
			ci.nodeName = aName;
			ci.typeName = xsdType;
			ci.setDerivationType( xsdDerivation );
			ci.isSingleValue = true;

			// A class that already exists in the dictionary is marked as a duplicate. It is then
			// left out of the class count below, and its pyValue is flagged the same way.
			ci.isDuplicate = clsAndPropInDB;

			addToClassNameCache( aTypeDef, ci );

			final Object old = mMappingInfo.putClassInfo(ci);
			// Only a class that is new to the map and not already in the dictionary adds to the
			// estimated class count.
			if ( old == null && !ci.isDuplicate)
                ++mEstimatedClassCount;

			String nameOfCreatedProp = addPropertyInfoToMap( "pyValue", "String",
					XSDUtils.getStringType(xsdType), aTypeDef, ci,  null, false,
					false, xsdType, null);
			if(clsAndPropInDB)
			    ci.getTopLevelProperty(nameOfCreatedProp).isDuplicate = true;

			return ci.className;
		}
	}

	/**
	 * Creates a property mapping info object for a property that
	 * encapsulates a type derived from a schema's simple data type.
	 *
	 * @param aSimpleTypeDef Value should not be <code>null</code>.
	 */
	protected MappingPropertyInfo makePyValueProp( XSDTypeDefinition aSimpleTypeDef )
	{
		if ( aSimpleTypeDef == null )
		{
			throw new IllegalArgumentException( "Cannot make property without a Simple Type for reference." );
		}
	    final String xsdType = RuleGeneratorUtils.resolveXSDBaseType( aSimpleTypeDef );
		final String propType = XSDUtils.getStringType( xsdType );
		final MappingPropertyInfo pi = new MappingPropertyInfo( "pyValue", "String", propType );
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put( "xsdFacetsInfo", aSimpleTypeDef.getRestrictionFacets() );
		map.put( "xsdType", aSimpleTypeDef.getName() );
		applyExtrasToPropertyInfo( pi, map );
		return pi;
	}

	/**
	 * Executes code that is specific to XSD-based generation logic.
	 * Handles only facet data.  Assumes that the base class does the rest of the work.
	 *
	 */
	@Override
	protected void applyExtrasToPropertyInfo( MappingPropertyInfo aPropInfo, Map<String, Object> aExtraInfo )
	{
		// Without extra info, even the superclass additions are skipped.
		if ( aExtraInfo == null )
			return;

		super.applyExtrasToPropertyInfo( aPropInfo, aExtraInfo );

		// Facets apply only to String mode properties. Page and list properties keep only what the
		// superclass applies.
		if ( ! aPropInfo.propertyMode.equals( "String" ) )
		{
			return;
		}
		Iterator<XSDSimpleTypeRestrictionFacet> facetIter = null;

		try
		{
			final Object objectRequireCast = aExtraInfo.get( "xsdFacetsInfo" );
			if ( objectRequireCast instanceof XSDComponentList )
			{
				final XSDComponentList data = (XSDComponentList) objectRequireCast;
				facetIter = data.iterator();
			}
		}
		catch ( Throwable t )
		{
			// ignore this failure
			facetIter = null;
		}
		if ( facetIter == null )
		{
			return;
		}
		final List<String> enumVals = new ArrayList<String>();
		while ( facetIter.hasNext() )
		{
			final XSDSimpleTypeRestrictionFacet facet = (XSDSimpleTypeRestrictionFacet) facetIter.next();

			// All enumeration facets are collected into one list under "enumeration". Every other
			// facet keeps one value per name, so a later facet with the same name replaces an
			// earlier one.
			if ( "enumeration".equals( facet.getName() ) )
			{
				enumVals.add( facet.getValue() );
			}
			else
			{
				aPropInfo.facetMap.put( facet.getName(), facet.getValue() );
			}
		}
		if ( enumVals.size() > 0 )
		{
			aPropInfo.facetMap.put( "enumeration", enumVals );
		}
	}

	/**
	 * Executes logic specific to XSD-based generation in order to determine
	 * whether an informative element and/or structure relating to this generator
	 * are compatible with a property info object.
	 *
	 * @param aPropInfo
	 * @param aExtraInfo
	 */
	@Override
	protected boolean verifyExtrasInPropertyInfo( MappingPropertyInfo aPropInfo, Map<String, Object> aExtraInfo )
	{
		// Property compatibility needs both the superclass check and compatible facets. Missing
		// extra info counts as incompatible.
		if ( aExtraInfo == null || ! super.verifyExtrasInPropertyInfo( aPropInfo, aExtraInfo ) )
		{
			return false;
		}
		Iterator<XSDSimpleTypeRestrictionFacet> facetIter = null;

			final Object objectRequireCast = aExtraInfo.get( "xsdFacetsInfo" );
			if ( objectRequireCast instanceof XSDComponentList )
			{
				final XSDComponentList data = (XSDComponentList) objectRequireCast;
				facetIter = data.iterator();
			}

		return RuleGeneratorUtils.facetsAreCompatible( aPropInfo, facetIter );
	}

	/**
	 * Sets the facet details from the MappingPropertyInfo object to the
	 * specified Rule page.
	 * <p>
	 * Enumeration facets become a local list of values; a maxLength facet
	 * sets the maximum length of the property.
	 *
	 * @param aRulePage rule page for the Property rule to be generated
	 * @param aFacetMap map of facet values for the property
	 *
	 */
	@Override
	protected void addPropertyValueConstraints(ClipboardPage aRulePage, Map aFacetMap)
	{
		// Constraints are written only for String modes. Enumerations become a local table of
		// values, and maxLength becomes the maximum length.
		if ( ! aRulePage.getString( "pyPropertyMode" ).startsWith( "String" ) )
		{
			return;
		}
		for(Iterator<String> facetIter = aFacetMap.keySet().iterator() ; facetIter.hasNext(); )
		{
			final String facetName = facetIter.next();
			if ( "enumeration".equals( facetName ) )
			{
				aRulePage.putString( "pyTableOption", TABLE_EDIT_LOCAL );
				final List<String> enumVals = (List<String>) aFacetMap.get(facetName);
				final ClipboardProperty listValues = aRulePage.getProperty( "pyListValues" );
				// Both lists are cleared first, so the rule page ends up with exactly the
				// enumeration values of this facet map.
				listValues.clearValue();
				final ClipboardProperty tableList = aRulePage.getProperty( "pyTableList" );
				tableList.clearValue();
				for ( String val : enumVals )
				{
					// An index of -1 appends a new page to the list.
					final ClipboardPage listValuePage = listValues.getPageValue( -1 );
					listValuePage.putString( "pyLabel", val );

					//Array of strings for display in UI
					tableList.add(val);
				}

			}
			else if ( "maxLength".equals( facetName ) )
			{
				final String facetVal = (String) aFacetMap.get(facetName);
				aRulePage.putString("pyMaxLength", facetVal);
			}
		}
	}

    //----------------------------------------------------------------------
	// handleSOAPArrayElement
	//----------------------------------------------------------------------
	private void handleSOAPArrayElement(XSDComplexTypeDefinition aTypeDef, String aClass, String aContextClass, Deque<String> aElemStack)
	{
        String propType;
        String namespaceURI;
        String contextClass;

        final QName arrayTypeRef = aTypeDef.getSOAPArrayTypeReferenceValue();

        if(oLog.isDebugEnabled()) {
			oLog.debug( "Starting SOAP Array processing for: " + arrayTypeRef.toString() ) ;
		}
			String xsdType =  "anyType";
			namespaceURI =  "";
			namespaceURI = arrayTypeRef.getNamespaceURI();
			if ( XSDUtils.isSchemaXSD(namespaceURI)) {
				xsdType = arrayTypeRef.getLocalPart();
			}

        //get the item itself. If complex type, generate class for the item,
        //else just add a simple property
			final XSDTypeDefinition arrayTypeDef = aTypeDef.getSOAPArrayTypeDefinition();

			if(arrayTypeDef != null)
			{

				if(arrayTypeDef instanceof XSDComplexTypeDefinition)
				{
					XSDComplexTypeDefinition complexTypeDef = (XSDComplexTypeDefinition) arrayTypeDef;
					contextClass = aContextClass;
					// A complex array item gets its own class named from "item", and the array
					// class gets an "item" page list of that class.
					contextClass = addClassInfoToMap(NODE_NAME_ARRAY_ELEM, complexTypeDef, new LinkedList<XSDTypeDefinition>());

					MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aClass);

					HashMap<String,String> qualifiers = new HashMap<String,String>();
					qualifiers.put( "Type", "Property" );
					qualifiers.put( "IsAttribute", "false" );
					qualifiers.put( "NodeNameSpaceURI", namespaceURI );

					addPropertyInfoToMap( NODE_NAME_ARRAY_ELEM, "PageList",
							contextClass, null, classInfo, qualifiers, false, false, xsdType, null);

					// An item with simple content also gets a "Value" string property on the item
					// class. Its namespace is taken from the simple base type found in the
					// derivation chain.
					if ( "simple".equals( complexTypeDef.getContentType() ) )
					{
						// class has simple type
						xsdType = RuleGeneratorUtils.resolveXSDBaseType( complexTypeDef );
						classInfo = mMappingInfo.classInfoMap.get(contextClass);
						propType = XSDUtils.getStringType( xsdType );

						XSDSimpleTypeDefinition simpleTypeDef = resolveSimpleBaseType(complexTypeDef);

						qualifiers.clear();
						qualifiers.put( "Type", "Property" );
						qualifiers.put( "IsAttribute", "false" );
						qualifiers.put( "NodeNameSpaceURI", simpleTypeDef.getNamespaceURI() );

						qualifiers.clear();
						qualifiers.put( "Type", "Property" );
						qualifiers.put( "IsAttribute", "false" );
						qualifiers.put( "NodeNameSpaceURI", simpleTypeDef.getNamespaceURI() );

						addPropertyInfoToMap( "Value", "String", propType, simpleTypeDef, classInfo, qualifiers, false, false, xsdType, null);
					}
					// else a class was added for the item, so process its type
                    else {
                        try {
                            processType(complexTypeDef, contextClass, aElemStack, new LinkedList<XSDComplexTypeDefinition>());
                        }
                        catch (PRException e) {
                            throw new PRRuntimeException("Caught unhandled exception while processing SOAPArray type", e);
                        }
                    }
				}
				else	// no class is created, add simple property
				{
					XSDSimpleTypeDefinition simpleTypeDef = (XSDSimpleTypeDefinition)arrayTypeDef;

					xsdType =RuleGeneratorUtils.resolveXSDBaseType( simpleTypeDef );
					MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aContextClass);
					propType = XSDUtils.getStringType( xsdType );

					HashMap<String,String> qualifiers = new HashMap<String,String>();
					qualifiers.put( "Type", "Property" );
					qualifiers.put( "IsAttribute", "false" );
					qualifiers.put( "NodeNameSpaceURI", simpleTypeDef.getNamespaceURI() );
					addPropertyInfoToMap( NODE_NAME_ARRAY_ELEM, "PageList", propType, simpleTypeDef, classInfo, qualifiers, false, false, xsdType, null);

				}

			} else if( mMappingInfo != null &&
					!( "anyType".equals(arrayTypeRef.getLocalPart())
							&& XSDUtils.isSchemaXSD(arrayTypeRef.getNamespaceURI()))) {

				//we do not have enough information to determine
				//whether it is base type or complex type
				MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aContextClass);
				HashMap<String,String> qualifiers = new HashMap<String,String>();
				qualifiers.put( "Type", "Property" );
				qualifiers.put( "IsAttribute", "false" );
				qualifiers.put( "IsSOAPArray", "true" );
				propType = XSDUtils.getStringType( xsdType );
				qualifiers.put("arrayLocalPart", propType);
				addPropertyInfoToMap(NODE_NAME_ARRAY_ELEM, "PageList",
				"SingleValue-" + propType, null, classInfo, qualifiers, false, false, xsdType, null);
			}
			else if( mMappingInfo != null && "anyType".equals(arrayTypeRef.getLocalPart())
					&& XSDUtils.isSchemaXSD(arrayTypeRef.getNamespaceURI()) ) {
				MappingClassInfo classInfo = mMappingInfo.classInfoMap.get(aContextClass);
				HashMap<String,String> qualifiers = new HashMap<String,String>();
				qualifiers.put( "Type", "Property" );
				qualifiers.put( "IsAttribute", "false" );
				qualifiers.put( "IsSOAPArray", "true" );
				propType = XSDUtils.getStringType( xsdType );
				qualifiers.put("arrayLocalPart", propType);
				addPropertyInfoToMap("_any_", "PageList",
				"SingleValue-" + propType, null, classInfo, qualifiers, false, false, xsdType, null);
			}

	}

	/**
	 * Consumes a complex type definition and returns any simple type that exists
	 * in its derivation tree.  This also applies to a type that has a simple type
	 * definition as an array's item.
	 *
	 * @param aTypeDef
	 * @return
	 */
	private static XSDSimpleTypeDefinition resolveSimpleBaseType(XSDComplexTypeDefinition aTypeDef)
	{
		final XSDTypeDefinition typeDef = aTypeDef.getBaseTypeDefinition();
		if ( typeDef != null )
		{
			// The base chain is climbed until a simple type appears; any base that is not simple
			// is cast as complex. The method returns null when the chain ends without one.
			if ( typeDef instanceof XSDSimpleTypeDefinition )
				return (XSDSimpleTypeDefinition) typeDef;
			return resolveSimpleBaseType( (XSDComplexTypeDefinition) typeDef );
		}
		return null;
	}

	/**
	 * Creates a generic stream rule details object, built from
	 * <code>pyAnyNS</code>, <code>pyAnyName</code> and the generic QName.
	 *
	 * @return
	 *
	 * @see #mGenericStreamRuleDetails
	 * @see #createGenericQName()
	 */
	protected static StreamRuleDetails createGenericStreamRuleDetails()
	{
		// Generic stream details use pyAnyNS and pyAnyName, so one rule fits any element name in a
		// chunk. The same object is shared by every component class.
		final StreamRuleDetails srd = new StreamRuleDetails( "pyAnyNS",
				 createGenericQName(), "pyAnyName", false );
		srd.makeGeneric();
		return srd;
	}

	/**
	 * Creates a generic parse rule details object, built from
	 * <code>pyAnyName</code>, <code>pyAnyNS</code> and the generic QName.
	 *
	 * @return
	 *
	 * @see #mGenericParseRuleDetails
	 * @see #createGenericQName()
	 */
	protected static ParseRuleDetails createGenericParseRuleDetails()
	{
		final ParseRuleDetails prd = new ParseRuleDetails(
				 "pyAnyName", createGenericQName(), "pyAnyNS", false );
		prd.makeGeneric();
		return prd;
	}

	/**
	 * Fetches mapping information for the class referenced by the specified type definition.
	 *
	 * @param aTypeDef
	 * @return
	 */
	protected MappingClassInfo getClassFromCache( XSDComponent aTypeDef )
	{
		if ( aTypeDef == null )
			return null;
		final String uuid = aTypeDef.getUniqueID();
		if ( uuid == null || uuid.trim().length() == 0 )
			return null;
			// The unique ID is mapped to a class name in the name cache, and that name to its
			// class info. A blank ID never hits the cache.
			return mMappingInfo.getClassInfo( getClassNameFromCache( uuid ) );
	}

	/**
	 * Resets the common storage and clears the XSD-specific state of this object:
	 * the schema builder, the group stack, the processed types, the exploration sets
	 * and the mapping rule maps.
	 *
	 * @see #clearComponentExplorationMaps()
	 * @see #clearMappingTimeCaches()
	 */
	@Override
	protected void resetLocalStorage()
	{
		super.resetLocalStorage();
		oLog.debug( "Clearing XSD info caches..." );
		mBuilder = null;
		mGroupStack.clear();
		// resetLocalStorage empties all XSD-specific sets and maps and drops the schema builder. A
		// following request then starts from empty state.
		Collection<?>[] colls = { typeRoster, componentExplorationSetRequest, componentExplorationSetResponse };
		Map<?,?>[] maps = { requestMappingMap, responseMappingMap };
		for ( Collection<?> c : colls ) {
			c.clear();
		}
		for ( Map<?,?> m : maps ) {
			m.clear();
		}
		oLog.debug( "Finished clearing XSD info caches." );
	}

	/** Class names of processed schema types, keyed by the type's unique ID. */
	private final Map<String, String> mClassNameCache = new HashMap<String, String>();

	/** Setting naming the largest number of properties one mapping rule maps in line. */
	static final String SETTING_MAX_MAPPING_RULE_SIZE = "connector/gen/MaximumSizeOfMappingRule";

	/** Largest number of properties one mapping rule maps in line when the setting is not set. */
	static final int DEFAULT_MAX_MAPPING_RULE_SIZE = 500;

	/**
	 * The element name of generic mapping rules: any element of any namespace. The name and
	 * namespace of the element itself are held on the mapped page (pyAnyName, pyAnyNS).
	 */
	protected static QName createGenericQName()
	{
		return new QName( "*", "*" );
	}

	/**
	 * Fills the fields every generated rule carries: the model "pyDefault" of its class, the
	 * ruleset and version of the generation request and availability.
	 *
	 * @param aRulePage page of the rule instance to fill
	 */
	protected void initRecord(ClipboardPage aRulePage)
	{
		mTools.applyModel( aRulePage, null, "pyDefault" );
		aRulePage.putString( "pyRuleSet", mRuleSet );
		aRulePage.putString( "pyRuleSetVersion", mRuleSetVersion );
		aRulePage.putString( "pyRuleAvailable", "Yes" );
	}

	/**
	 * Adds the connector class named by the generation request to the class map, under the base
	 * class, and makes it the connector class of the mapping.
	 *
	 * @param aConnectorClass name of the connector class
	 */
	protected void addConnectorClassToMap(String aConnectorClass)
	{
		final String connectorClass = addClassInfoToMap( aConnectorClass, mBaseClass );
		mMappingInfo.connectorClass = connectorClass;
		mConnectorClassName = connectorClass;
	}

	/**
	 * Records the class generated for a schema component.
	 *
	 * @param aUniqueID the component's unique ID
	 * @param aClassName the generated class
	 */
	protected void addToClassNameCache( String aUniqueID, String aClassName )
	{
		if ( aUniqueID == null || aClassName == null )
		{
			return;
		}
		mClassNameCache.put( aUniqueID, aClassName );
	}

	/**
	 * @param aUniqueID the unique ID of a schema component
	 * @return the class generated for the component, null when none was
	 */
	protected String getClassNameFromCache( String aUniqueID )
	{
		return mClassNameCache.get( aUniqueID );
	}

	protected void clearClassNameCache()
	{
		mClassNameCache.clear();
	}

	/**
	 * Keeps each mapping rule to a size it can be generated and run at: the properties of a class
	 * and of the page classes it maps in line count towards its rule, so where a class counts more
	 * than the setting {@value #SETTING_MAX_MAPPING_RULE_SIZE} allows, its largest in-line page
	 * classes become components (with mapping rules of their own) until it fits. A class reached
	 * again through its own properties cannot be mapped in line and becomes a component too.
	 * A schema processed on its own ("xsd" mode) is mapped from its root elements: their classes
	 * are components, so each gets the generic rules.
	 */
	protected void enforceSizeBasedChunking()
	{
		if ( mMappingInfo == null )
		{
			return;
		}
		if ( "xsd".equals( mMappingRulesMode ) )
		{
			for ( MappingClassInfo cInfo : new ArrayList<MappingClassInfo>( mMappingInfo.classInfoMap.values() ) )
			{
				if ( cInfo.isRoot && ! cInfo.isChunk && ! cInfo.className.equals( mBaseClass ) )
				{
					markClassAsComponent( cInfo );
				}
			}
		}
		int maxSize = DEFAULT_MAX_MAPPING_RULE_SIZE;
		try
		{
			maxSize = Integer.parseInt( PREngineProvider.getExec().getSettings().getSetting( SETTING_MAX_MAPPING_RULE_SIZE,
					String.valueOf( DEFAULT_MAX_MAPPING_RULE_SIZE ) ).trim() );
		}
		catch ( NumberFormatException ex )
		{
			oLog.warn( "Setting " + SETTING_MAX_MAPPING_RULE_SIZE + " is not a number, using " + maxSize );
		}
		final Map<String, Integer> sizes = new HashMap<String, Integer>();
		for ( String className : new ArrayList<String>( mMappingInfo.classInfoMap.keySet() ) )
		{
			inlineSize( className, maxSize, sizes, new ArrayDeque<String>() );
		}
	}

	/**
	 * The number of properties the mapping rule of a class maps in line, components of the class
	 * counting one each. Chunks in-line classes of the class that make it exceed the limit.
	 */
	private int inlineSize( String aClassName, int aMaxSize, Map<String, Integer> aSizes, Deque<String> aPath )
	{
		final Integer known = aSizes.get( aClassName );
		if ( known != null )
		{
			return known;
		}
		final MappingClassInfo cInfo = mMappingInfo.classInfoMap.get( aClassName );
		if ( cInfo == null || aClassName.equals( mBaseClass ) )
		{
			return 0;
		}
		if ( aPath.contains( aClassName ) )
		{
			// recursive structure: the class needs a rule of its own
			if ( ! cInfo.isChunk )
			{
				markClassAsComponent( cInfo );
			}
			return 1;
		}

		int size = 0;
		final Map<String, Integer> inlineChildren = new HashMap<String, Integer>();
		aPath.push( aClassName );
		try
		{
			for ( MappingPropertyInfo pInfo : cInfo.getPropertyInfoMap().values() )
			{
				++size;
				final MappingClassInfo dInfo = mMappingInfo.classInfoMap.get( pInfo.propertyType );
				if ( dInfo != null && ! dInfo.isChunk )
				{
					final int childSize = inlineSize( pInfo.propertyType, aMaxSize, aSizes, aPath );
					// the child may have turned out recursive on the way
					if ( ! dInfo.isChunk && childSize > 0 )
					{
						size += childSize;
						inlineChildren.put( pInfo.propertyType, childSize );
					}
				}
			}
			if ( cInfo.derivesFrom != null && cInfo.derivesFrom.length() > 0 && ! cInfo.derivesFrom.equals( mMappingInfo.baseClass ) )
			{
				// the parent's properties are mapped in the rule of the derived class as well
				size += inlineSize( cInfo.derivesFrom, aMaxSize, aSizes, aPath );
			}
		}
		finally
		{
			aPath.pop();
		}

		if ( size > aMaxSize )
		{
			final List<Map.Entry<String, Integer>> bySize = new ArrayList<Map.Entry<String, Integer>>( inlineChildren.entrySet() );
			bySize.sort( ( a, b ) -> b.getValue().compareTo( a.getValue() ) );
			for ( Map.Entry<String, Integer> child : bySize )
			{
				if ( size <= aMaxSize )
				{
					break;
				}
				final MappingClassInfo dInfo = mMappingInfo.classInfoMap.get( child.getKey() );
				if ( ! dInfo.isChunk )
				{
					markClassAsComponent( dInfo );
				}
				// a component counts as the one property that includes its rule
				size -= child.getValue();
			}
		}
		aSizes.put( aClassName, size );
		return size;
	}

	/**
	 * Adds a property for a schema component that names no type of its own (a wildcard, an
	 * element of type anyType, an element reference that does not resolve) to a class.
	 *
	 * @param aClassInfo the class
	 * @param aInfo the component
	 * @param aIsSequence whether the component is part of a sequence
	 */
	protected void addSymbolicPropertyInfoToMap( MappingClassInfo aClassInfo, SymbolicPropertyInfo aInfo, boolean aIsSequence )
	{
		if ( aClassInfo == null )
		{
			return;
		}
		addPropertyInfoToMap( aInfo.name, aInfo.mode, aInfo.type, null, aClassInfo, aInfo.qualifiers,
				aInfo.isAttribute, aIsSequence, aInfo.xsdType, null );
	}

	/**
	 * A property for a schema component that has no type of its own: its value is the XML text
	 * of the node, a list of such texts where it repeats.
	 */
	abstract static class SymbolicPropertyInfo
	{
		final String name;
		final String mode;
		final String type;
		final String xsdType;
		final boolean isAttribute;
		final HashMap<String, String> qualifiers = new HashMap<String, String>();

		SymbolicPropertyInfo( String aName, boolean aIsOptional, boolean aIsRepeating, boolean aIsAttribute )
		{
			name = aName;
			mode = aIsRepeating ? "PageList" : "String";
			type = aIsRepeating ? "SingleValue-Text" : "Text";
			xsdType = "anyType";
			isAttribute = aIsAttribute;
			qualifiers.put( "Type", "Property" );
			qualifiers.put( "IsAttribute", String.valueOf( aIsAttribute ) );
			if ( aIsOptional )
			{
				qualifiers.put( "optional", "true" );
			}
		}
	}

	/** An element of type xs:anyType. */
	static class AnyTypePropertyInfo extends SymbolicPropertyInfo
	{
		AnyTypePropertyInfo( String aElemName, boolean aIsOptional, boolean aIsRepeating )
		{
			super( aElemName, aIsOptional, aIsRepeating, false );
			qualifiers.put( "NodeName", aElemName );
			qualifiers.put( "NodeNameSpaceURI", "" );
		}
	}

	/** An xs:any wildcard of a model group: any elements, named "_any_". */
	static class ElementWildcard extends SymbolicPropertyInfo
	{
		ElementWildcard( boolean aIsOptional, boolean aIsRepeating, String aID )
		{
			super( "_any_", aIsOptional, aIsRepeating, false );
			qualifiers.put( "Wildcard", aID == null ? "" : aID );
		}
	}

	/** An xs:anyAttribute wildcard: any attributes, named "_anyAttribute_". */
	static class AttributeWildcard extends SymbolicPropertyInfo
	{
		AttributeWildcard( String aID )
		{
			super( "_anyAttribute_", true, false, true );
			qualifiers.put( "Wildcard", aID == null ? "" : aID );
		}
	}

	/** An element reference whose declaration no loaded schema holds: named after the reference. */
	static class ElementReferenceInfo extends SymbolicPropertyInfo
	{
		ElementReferenceInfo( QName aReference )
		{
			super( aReference.getLocalPart(), false, false, false );
			qualifiers.put( "NodeName", aReference.getLocalPart() );
			qualifiers.put( "NodeNameSpaceURI", aReference.getNamespaceURI() );
		}
	}

	/**
	 * The model groups (sequence, choice, all) being walked, innermost on top, with the class
	 * whose properties they give.
	 */
	static class GroupStack
	{
		private final Deque<String[]> mGroups = new ArrayDeque<String[]>();

		void push( String aContextClass, String aGroupType )
		{
			mGroups.push( new String[] { aContextClass, aGroupType } );
		}

		void pop()
		{
			mGroups.pop();
		}

		/** True when the innermost group is a sequence: its elements come in a fixed order. */
		boolean inSequence()
		{
			final String[] top = mGroups.peek();
			return top != null && "sequence".equals( top[1] );
		}

		void clear()
		{
			mGroups.clear();
		}
	}
}
