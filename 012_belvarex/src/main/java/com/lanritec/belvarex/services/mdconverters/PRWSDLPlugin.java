/*
 * Drives a WSDL import through the plugin contract: the host collects a document URL, then asks
 * the user to pick a service, a port and a set of SOAP methods, and finally calls convert to write
 * WSDL text to a Writer. addParameters must run first, because it builds the WSDLParser that every
 * lookup step and the partial conversion use. The service lookup records mNamespaceURI, which
 * addLookupParameter reads back to rebuild the chosen service's QName. The service and port
 * choices are pushed into the parser, and the method choices are kept in mMethodList. Unknown step
 * or parameter names raise PRException, and convert writes the raw document when no methods were
 * chosen.
 */
package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.services.WSDLParser;
import com.lanritec.belvarex.util.PRServiceUtils;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Metadata converter plugin that imports a WSDL document, either whole
 * or restricted to the SOAP methods selected by the user.
 */
public class PRWSDLPlugin implements MetadataConverterPlugin
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	
	public static final String VERSION = ModuleVersion.register( "$Id: PRWSDLPlugin.java,v 1.20 2006/05/01 19:21:42 devuser Exp $" );
	
	//
	//	Private Constants
	//
	private static final LogHelper oLog = new LogHelper( PRWSDLPlugin.class );
    
    /**
     * INIT_PARAM_KEY is the step name the host passes for the URL-entry screen and is matched only
     * by getInstructions and getHelpURI; INIT_PARAM_VALUE is the key the URL arrives under in
     * addParameters and the single key of all three static collections.
     */
    private static final String INIT_PARAM_KEY = "INITIAL_PARAMETERS";
    private static final String INIT_PARAM_VALUE = "WSDL_URL";
    private static final String INIT_PARAM_LABEL = "WSDL URL";
    private static final String INIT_PARAM_TOOLTIP = "The URL of the WSDL document";

	/**
	 * These labels double as the keys that every step dispatcher compares with equals, so editing
	 * the text also changes which step name is recognised.
	 */
	private static final String PARAM_SERVICE = "Choose a Service";
	private static final String PARAM_PORT = "Choose a Port";
	private static final String PARAM_METHODS = "Select Methods";
	
	/**
	 * getLookupParameters returns this array itself, so the host receives the three lookup steps
	 * in exactly this order: service, port, methods.
	 */
	private static final String[] mLookupParams = { PARAM_SERVICE, PARAM_PORT, PARAM_METHODS };
	
	private static final String DESC_SERVICE = 
		"Select one of the services listed below.";
	private static final String DESC_PORT = 
		"Select one of the SOAP ports listed below.";
	private static final String DESC_METHODS = 
		"Select the SOAP methods that you wish to import from the list below.";
	
	private static final String INST_DOC_URL = 
		"Enter the location of WSDL document that describes the web service.";
	private static final String INST_SERVICE = 
		"Select the service that you wish to import.";
	private static final String INST_PORT = 
		"Select the port that you wish to import.";
	private static final String INST_METHODS = 
		"Select the methods of the web service that you wish to import.";
	
	/**
	 * Relative help paths handed back unchanged by getHelpURI, one per step.
	 */
	private static final String HELP_DOC_URL = "tools/metadataconverter/wsdl1.htm";
	private static final String HELP_SERVICE = "tools/metadataconverter/wsdl1_2.htm";
	private static final String HELP_PORT = "tools/metadataconverter/wsdl1_3.htm";
	private static final String HELP_METHODS = "tools/metadataconverter/wsdl2.htm";
		                               	
	/**
	 * Built once in the static block and returned without copying, so every plugin instance hands
	 * out the same map and list objects.
	 */
	private static final HashMap gInitParamDescriptions;
	private static final HashMap gInitParamFriendlyNames;
	private static final List gRequiredInitParams;
		
	//
	//	Private members
	//
	private PublicAPI mPublicAPI = null;

	/**
	 * Created in addParameters; getLookupParameterValues, addLookupParameter and the partial
	 * branch of convert all dereference it, so they depend on addParameters having run first.
	 */
	private WSDLParser mWSDLParser = null;
	
	private String mDocumentURL = null;
	/**
	 * Non-null only when the service lookup found exactly one service; then the user sees a bare
	 * local name and this supplies the namespace when the choice comes back, while null means the
	 * choices are full "{namespace}localPart" strings.
	 */
	private String mNamespaceURI = null;
	/**
	 * Stays null until the methods step is submitted; convert treats null as a request for the
	 * whole document.
	 */
	private List mMethodList = null;
	
	static { 
          // The URL key is the only required init parameter, and it is given both a tooltip
          // description and a display label under the same key.
          gInitParamDescriptions = new HashMap(); 
          gInitParamDescriptions.put( INIT_PARAM_VALUE, INIT_PARAM_TOOLTIP );

	  gInitParamFriendlyNames = new HashMap();
	  gInitParamFriendlyNames.put( INIT_PARAM_VALUE, INIT_PARAM_LABEL );
			
	  gRequiredInitParams = new ArrayList();
	  gRequiredInitParams.add( INIT_PARAM_VALUE );
        }
	
	/**
	 * Construct a plugin.
	 */
	public PRWSDLPlugin()
	{		
		if ( oLog.isDebugEnabled() ) oLog.debug( "Constructing the WSDL document metadata converter plugin." );
	}
	
	///////////////////////////////////////////////////////////////////////////
	//	com.lanritec.belvarex.pub.services.MetadataConverterPlugin implementation
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Set the PublicAPI handle
	 */
	public void setPRAPIHandle(Object aPRAPIHandle)
	{
		// The handle is cast directly, so an object that is not a PublicAPI makes this throw
		// ClassCastException.
		mPublicAPI = (PublicAPI)aPRAPIHandle;
	}
	/**
	 * Callback to retrieve a plugin descriptor string to use as the label of
	 * the plugin in the convert screen.
	 */
	public String getPluginInfo()
	{
		return "PRWSDLPlugin";
	}
	
	/**
	 * Returns the label for the output format that will be returned by this
	 * plugin in the convert lookup screen.
	 * @return The target type string
	 */
	public String getTargetFormat()
	{
		return "WSDL";
	}


	//
	//	Init parameter info methods
	//
	
	/**
	 * Callback to retrieve a map of parameter descriptions made available to end users
	 *   that need to be supplied in order to initialize the plugin. Any keys returned by
	 *   this method must also appear the list returned by getRequiredInitParameters(). 
	 * @return Map of parameter description strings and their corresponding keys 
	 */
	public HashMap getInitParameterDescriptions()
	{	
		return gInitParamDescriptions;
	}
	
	/**	Callback to retrieve a map of friendly names to display to the user to describe the
	 *   parameters needed to initialize the plugin. Any keys returned by this method must 
	 *   also appear in the list returned by getRequiredInitParameters().
	 * @return Map of parameter friendly names and their corresponding keys  
	 */
	public HashMap getInitParameterFriendlyNames()
	{
		return gInitParamFriendlyNames;
	}
	
	/**
	 * Callback to retrieve a List of keys for parameters required to initializing the plugin
	 *   and should be used to lookup values in the HashMaps returned by
	 *   getInitParameterDescriptions() and getInitParameterFriendlyNames().
	 * @return A List of all parameter keys needed to initialize the plugin
	 */
	public List getRequiredInitParameters()
	{
		return gRequiredInitParams; 
	}

	/**
	 * Stores the WSDL document URL supplied by the user and prepares the
	 * parser and client classes for it.
	 * @param aParameters Initialization parameters keyed by parameter name
	 */
	public void addParameters( HashMap aParameters ) throws Exception
	{
		// The URL is kept for convert's whole-document path and is also given to the parser and
		// the client class generator, both before any lookup step can run.
		mDocumentURL = (String)aParameters.get( INIT_PARAM_VALUE );
		mWSDLParser = new WSDLParser( mDocumentURL );
		mWSDLParser.generateAxisClientClasses( mDocumentURL, null );
	}
	
	/**
	 * Callback to return alternative markup to send in place of a textfield. For example,
	 *   to specify that a checkbox should appear for a particular input name, return
	 *   a String of the format '&lt;input type="checkbox" name="VALUE" value="ON"&gt;'
	 * @return Map of alternative markup strings and their corresponding keys
	 */
	public HashMap getInitialParameterAlternativeMarkup()
	{
		return null; // all the plugin parameters will be text
	}
	
	/**
	 * Callback to retrieve a map of suggested initial values for the parameter
	 *   Any keys returned by this method must also appear in the list returned by 
	 *   getRequiredInitParameters(). 
	 *   @return Map of suggested initial values strings and their corresponding keys
	 */
	public HashMap getInitialParameterDefaultValues()
	{
		return null; // use empty strings for all params
	}
	
  	/**
   	 * Describes the processing parameters of the plugin.
   	 * @return null, this plugin has no processing parameters
   	 */
  	public HashMap getProcessingParameterDescriptions()
  	{
		// All processing-parameter callbacks return null and moreProcessingParameters returns
		// false, so the host is offered no processing screen after the lookup steps.
		return null;
	}
	
  	/**
   	 * Friendly names of the processing parameters of the plugin.
   	 * @return null, this plugin has no processing parameters
   	 */
  	public HashMap getProcessingParameterFriendlyNames()
  	{
		return null;
  	}

    /**
     * Allows the plug-in to describe which processing parameters are required.
     *
     * @return null, this plugin has no processing parameters
     */
    public List getRequiredProcessingParameters()
    {
	    return null;
    }

    /**
   	* Alternative markup for the processing parameters of the plugin.
   	* @return null, this plugin has no processing parameters
   	*/
	public HashMap getProcessingParameterAlternativeMarkup()
	{
		return null;
	}


    /**
	 * Default values for the processing parameters of the plugin.
	 * @return null, this plugin has no processing parameters
	 */
	public HashMap getProcessingParameterDefaultValues()
	{
		return null;
	}

	/**
	 * Process parameters specified by user for generating the meta data
	 * @param aProcessingParameters Processing parameters specified by user w/ in the Convert UI. 
	 * @return true if more processing parameters are needed
	 */
	public boolean moreProcessingParameters(HashMap aProcessingParameters) throws Exception
	{
		// This plug-in only needs a single screen of user interaction
		// so it always returns false.
		return false;		
	}


	//
	//	User interaction methods
	//

	/**
	 * Provides instructions for the user on how to interact with the plug-in
	 * for the various screens specified by the specified step
	 * @param aStepName will be one of the strings returned by this plugin's getLookupParameters()
     *   or "INITIAL_PARAMETERS" to indicate the initialization step
	 * @return (String) String of instructions to display
	 * @throws PRException thrown if the stepname is not valid
	 */
	public String getInstructions( String aStepName ) throws Exception
	{	
	  // Each comparison calls equals on the constant, so a null step name falls through to the
	  // exception instead of causing a NullPointerException.
	  if (INIT_PARAM_KEY.equals(aStepName))
	    return INST_DOC_URL;
	  else if (PARAM_SERVICE.equals(aStepName))
	    return INST_SERVICE;
	  else if (PARAM_PORT.equals(aStepName))
		return INST_PORT;
	  else if (PARAM_METHODS.equals(aStepName))
		return INST_METHODS;
	    // Reached only when none of the four known step names matched.
	    throw new PRException( "'" + aStepName + "' is not a valid step." );
	}

	/**
	 * URI of an HTML file that contains context sensitive help for the specified step
	 *
	 * @param aStepName will be one of the strings returned by this plugin's getLookupParameters()
     *   or "INITIAL_PARAMETERS" to indicate the initialization step
	 * @return (String) URI to help file that appears in a separate frame
	 * @throws PRException thrown if the stepname is not valid
	 */
	 public String getHelpURI( String aStepName ) throws Exception
	 {	
	  // Same dispatch as getInstructions, with the help path for each step in place of the
	  // instruction text.
	  if (INIT_PARAM_KEY.equals(aStepName))
	    return HELP_DOC_URL;
	  else if (PARAM_SERVICE.equals(aStepName))
	    return HELP_SERVICE;
	  else if (PARAM_PORT.equals(aStepName))
		return HELP_PORT;
	  else if (PARAM_METHODS.equals(aStepName))
		return HELP_METHODS;
	    throw new PRException( "'" + aStepName + "' is not a valid step." );
	 }


	/**
	 * Callback for retrieving parameters to be specified by the user after
	 * initialization that require a lookup to obtain their choices.
	 * The selection values can be retrieved from {@link #getLookupParameterValues getLookupParameterValues()}
	 * and a description for the selection prompt from
	 * {@link #getLookupParameterDescription getLookupParameterDescription()}.
	 * @return Names of the lookup parameters
	 */
	public String[] getLookupParameters()
    {
		return mLookupParams;
	}

	/**
	 * Called by the UI to obtain a description for the given lookup parameter
	 * that was obtained using getLookupParameters.
	 * @param aParamName The name of the parameter to obtain the description
	 * @return The parameter description
	 * @throws PRException thrown by the interface when the parameter name
	 * is not among the valid lookup parameters
	 * @see #getLookupParameters
	 */
	public String getLookupParameterDescription( String aParamName ) throws Exception
	{
		// Unlike the instruction and help methods, the init step name is rejected here because it
		// is not one of the lookup parameters.
		if (PARAM_SERVICE.equals(aParamName))
		   return DESC_SERVICE;
		else if (PARAM_PORT.equals(aParamName))
		   return DESC_PORT;
		else if (PARAM_METHODS.equals(aParamName))
		   return DESC_METHODS;
		else		
	       throw new PRException( "'" + aParamName + "' is not a valid lookup parameter." );
	}


	/**
	 * Called by the UI to determine if the given parameter is a multi-select
	 * list of values.
	 * @param aParamName The name of the parameter to be tested
	 * @return True if the parameter contains a list of values and will allow
	 * the user to specify one or more of those values. False if the parameter
	 * will only allow one value to be specified.
	 * @throws PRException thrown by the interface when the parameter name
	 * is not among the valid lookup parameters
	 * @see #getLookupParameters
	 */
	 public boolean LookupParameterHasMultipleValues( String aParamName ) throws Exception
	 {
	   // Service and port are single choices, matching addLookupParameter, which reads only the
	   // first value for them; methods alone allow several selections.
	   if (PARAM_SERVICE.equals(aParamName))
		   return false;
	   else if (PARAM_PORT.equals(aParamName))
		   return false;
	   else if (PARAM_METHODS.equals(aParamName))
		   return true;
	   else		
	       throw new PRException( "'" + aParamName + "' is not a valid lookup parameter." );		
	 }


	/**
	 * Callback for retrieving values for the given lookup parameter name from the WSDL document. 
	 * 
	 * @param aParamName name of the parameter as returned by a value from {@link #getLookupParameters}
	 * @return A list of values that can be imported
	 * @throws PRException thrown by the interface when the parameter name
	 * is not among the valid lookup parameters
	 * @see #getLookupParameters
	 */
	public List getLookupParameterValues( String aParamName ) throws Exception
    {
		if (PARAM_SERVICE.equals(aParamName))
		{
            if ( oLog.isInfoEnabled() ) oLog.info( "Getting selection values for lookup parameter '" + aParamName + "'" );

            // retrieve available services
            QName   extElem = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address");
            List    serviceNames = mWSDLParser.getServiceNames(extElem);
            int     serviceCount = serviceNames.size();
            List    serviceList = new ArrayList( serviceCount );
            QName   serviceQName;

            // With one service, for example {urn:x}Stock, the user sees just "Stock" and
            // mNamespaceURI becomes "urn:x"; with several, each entry is QName.toString(), which
            // has the "{urn:x}Stock" form that addLookupParameter parses.
            if ( serviceCount == 1 )
            {
                serviceQName = (QName)serviceNames.get( 0 );
                mNamespaceURI = serviceQName.getNamespaceURI();
                serviceList.add( serviceQName.getLocalPart() );
            }
            else
            {
                // Cleared so that a namespace remembered from an earlier lookup is not applied to
                // a multi-service list.
                mNamespaceURI = null;
                for ( int i=0; i < serviceNames.size(); i++ )
                    serviceList.add( serviceNames.get(i).toString() );
            }
            return  serviceList;
		}
		else if (PARAM_PORT.equals(aParamName))
		{
            // retrieve available ports
            QName   extElem = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address");
            // Uses the same SOAP address filter as the service step.
            List    portNames = mWSDLParser.getPortList(extElem);

            // The parser's list is copied, so the host receives a separate ArrayList.
            return  new ArrayList( portNames );
        }
	    else if (PARAM_METHODS.equals(aParamName))
	    {
            // retrieve available methods
            String[]    methodNames = mWSDLParser.getSOAPMethodSignatures();
            int         methodCount = methodNames.length;
            List        methodList = new ArrayList( methodCount );
            String      methodName;

            for ( int i=0; i < methodCount; i++ )
            {
                methodName = methodNames[i];
                // The suffix is 11 characters long, so a parameterless signature such as
                // "getQuote(in=, out=)" is shown as "getQuote"; signatures with parameters are
                // shown unchanged.
                if ( methodName.endsWith( "(in=, out=)" ) )
                {
                    methodName = methodName.substring( 0, methodName.length() - 11 );
                }
                methodList.add( methodName );
            }

            return  methodList;
        }
		else		
	       throw new PRException( "'" + aParamName + "' is not a valid lookup parameter." );		            
	}

	/**
	 * Callback to set user selected parameter values. All values are based upon a
	 *  previous call to getLookupParameterValues. Whether this method is called to
	 *  add a single value or a list of values depends upon whether the specified
	 *  parameter can have multiple values or not.
	 *
	 * @param aParamName name of the parameter as returned by a value from {@link #getLookupParameters}
	 * @param aValues list of values that the user selected based upon a previous call
	 *  to getLookupParameterValues. The list will contain more than one value if
	 *  {@link #LookupParameterHasMultipleValues LookupParameterHasMultipleValues} returns true for the
	 *  given parameter name, else it should contain only one value
	 */
	public void addLookupParameter( String aParamName, List aValues ) throws Exception
    {
        // The blank-value filter runs before the dispatch, so a selection made only of empty
        // strings is treated as no selection in every branch.
        if ( oLog.isInfoEnabled() ) oLog.info( "Setting selected values for lookup parameter '" + aParamName + "'" );

        // ignore blank values
        List    values = trimList( aValues );
        
		// Each branch rejects an empty selection with a message aimed at the user.
		if (PARAM_SERVICE.equals(aParamName))
		{
            QName   serviceQName = null;
            String  val;

            if ( values.size() == 0 )
            {
                throw new PRException( "You must select a service to import." );
            }

            // This branch depends on the service lookup having run on this same instance, since
            // that call sets or clears mNamespaceURI.
            if ( mNamespaceURI != null )
                serviceQName = new QName( mNamespaceURI, (String)values.get(0) );
            else
            {
                // value has the form "{namespace}localPart"
                val = (String)values.get( 0 );
                // For "{urn:x}Stock", sPos is 0 and ePos is 6, which gives the namespace "urn:x"
                // and the local part "Stock".
                int sPos = val.indexOf( "{" );
                int ePos = val.indexOf( "}" );
                serviceQName = new QName( val.substring( sPos+1, ePos ), val.substring( ePos+1 ) );
            }
            // The chosen service is stored in the parser rather than in this class, which narrows
            // what the port lookup lists next.
            mWSDLParser.setCurrentService( serviceQName );
		}
		else if (PARAM_PORT.equals(aParamName))
		{
            if ( values.size() == 0 )
            {
                throw new PRException( "You must select a port." );
            }
            // Only the first value is used, since the port step is single-select.
            mWSDLParser.setCurrentPort( (String)values.get(0) );
        }
	    else if (PARAM_METHODS.equals(aParamName))
	    {
            if ( values.size() == 0 )
            {
                throw new PRException( "You must select at least one web service method." );
            }

            // store a list of selected SOAP method signatures
            int     methodCount = values.size();
            // A new list replaces any earlier one, so submitting the methods step again discards
            // the previous selection.
            mMethodList = new ArrayList( methodCount );
            String  methodName;
            for ( int i=0; i < methodCount; i++ )
            {
                methodName = (String)values.get( i );
                // This reverses the trimming done in getLookupParameterValues: a name without '('
                // such as "getQuote" gets "(in=, out=)" back, so the parser receives the
                // signatures it produced.
                if ( methodName.indexOf( '(' ) == -1 )
                    methodName += "(in=, out=)";
                mMethodList.add( methodName );
            }
        }
		else		
	       throw new PRException( "'" + aParamName + "' is not a valid lookup parameter." );		            
	}
	
	//
	//	Metadata conversion method
	//
	
	/**
	 * Generate the metadata using the parameters specified by the user.
	 *
	 * @param aConversionParams Not used in this plugin
	 * @param aWriter Writer that receives metadata for the specified source parameters, never null
	 * @exception Exception Thrown if an error occurs during the generation of metadata
	 */
	public void convert( HashMap aConversionParams, Writer aWriter ) throws Exception
	{
        if ( oLog.isInfoEnabled() ) oLog.info( "Generating WSDL document." );

        // The null test separates a session that never submitted the methods step from one that
        // did, because addLookupParameter never stores an empty list.
        if ( mMethodList == null )
        {
            // retrieve the whole document
			aWriter.write( loadDocument( mDocumentURL ) );
        }
        else
        {
            // retrieve only the selected methods
            String[]   methods = new String[mMethodList.size()];
            for ( int i=0; i < methods.length; i++ ) methods[i] = (String)mMethodList.get(i);
            aWriter.write( mWSDLParser.generatePartialDocument( methods ) );
        }
	}

	/**
	 * Load a document from a URL.
	 *
	 * @param  aURL The URL of the document
	 * @return A String object holding the document
	 * @exception com.lanritec.belvarex.pub.PRException if an error occurs
	 */
	private static String loadDocument( String aURL ) throws PRException
	{
		// The null and blank checks come before the try block, so these PRExceptions reach the
		// caller without being wrapped.
		if ( oLog.isDebugEnabled() ) oLog.debug("Loading source document");

		if ( aURL == null ) throw new PRException("Document URL is null");  
		if ( aURL.length() == 0 ) throw new PRException("Document URL is blank");

		try
		{
            // The URL is resolved to a Reader and then read to its end into a single String.
            Reader	isr = PRServiceUtils.resolveURL( aURL );
            char[]  cbuf = new char[4096];
            StringBuffer buf = new StringBuffer();
            int     charsRead = 0;
			
            // Each read takes up to 2048 characters into cbuf, only the count actually returned is
            // appended, and the loop ends when read returns -1.
            while ( charsRead != -1 )
            {
                charsRead = isr.read( cbuf, 0, 2048 );
                if ( charsRead != -1 )
                    buf.append( cbuf, 0, charsRead );
            }
            
            isr.close();                  
                
			return buf.toString();
		}
		catch ( Exception e )
		{
         // When the failure is a PRException that already has a cause, that inner cause is
         // attached in its place, so the new exception points at the underlying failure while its
         // message reuses the outer exception's text.
         Throwable cause = e;
			if ( e instanceof PRException )
			{
				if ( ((PRException)e).getCause() != null )
					cause = ((PRException)e).getCause();
			}
			throw new PRException( "Unable to retrieve document from the specified URL: " + e.getMessage(), cause );
		}
	}

    /**
     * Removes blank strings from list of strings.
     */
    private static List trimList( List aValues )
    {
        // Builds a new list and leaves the caller's list unchanged, keeping the original order of
        // the values that remain.
        List    newList = new ArrayList();
        String  val;
        for ( int i=0; i < aValues.size(); i++ )
        {
            val = (String)aValues.get( i );
            // Only null and zero-length entries are dropped, so a string of spaces is kept as a
            // selected value.
            if ( val != null && val.length() > 0 )
            {
                newList.add( val );
            }
        }
        return  newList;
    }
    
}
