/*
 * Runs a four-step lookup wizard that turns an EJB reachable through JNDI into selections for a
 * WSDL service. The steps run in this order: pick a JNDI server (or local EJBs), pick an EJB home
 * binding, pick home create methods, then pick remote interface methods. getLookupParameterValues
 * offers the choices for a step and addLookupParameter records the user's picks on the clipboard
 * page "IfGenWorkPage". The steps share instance state and must run in order. The server step
 * fills mInitialParameters and mIsLocal, the binding listing sets mContext, and the binding pick
 * sets mHomeClass and mRemoteClass. Listing remote methods fills mReturnTypeMap, which is read
 * when remote methods are picked.
 */
package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.services.ServiceHelper;

import java.io.Writer;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class PREJB2WSDL implements MetadataConverterPlugin
{
  public final static String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: PREJB2WSDL.java,v 1.45 2006/04/26 21:10:53 devuser Exp $");
  private final static LogHelper oLog = new LogHelper(PREJB2WSDL.class);

  // lookup parameters and associated information
  private final static String PARAM_JNDI_SERVER = "JNDI Server";
  private final static String PARAM_JNDI_BINDINGS = "JNDI Bindings";
  private final static String PARAM_HOME_METHODS = "Home Methods";
  private final static String PARAM_REMOTE_METHODS = "Remote Methods";
  /**
   * getLookupParameters returns these four steps in dependency order. Each name is also the step
   * key matched exactly by getInstructions, getHelpURI, getLookupParameterDescription and both
   * lookup dispatchers.
   */
  private final static String[] mLookupParams = { PARAM_JNDI_SERVER, PARAM_JNDI_BINDINGS, PARAM_HOME_METHODS, PARAM_REMOTE_METHODS };

  private final static String DESC_JNDI_SERVER = "Select a JNDI Server instance from the list below.";
  private final static String DESC_JNDI_BINDINGS = "Select a JNDI binding from the list below.";
  private final static String DESC_HOME_METHODS = "Select EJB home methods from the list below.";
  private final static String DESC_REMOTE_METHODS = "Select EJB remote methods from the list below.";

  private final static String INST_JNDI_SERVER = "Select the JNDI Server instance that will be used for browsing EJB bindings.";
  private final static String INST_JNDI_BINDINGS = "Select the JNDI binding for the EJB you want to import.";
  private final static String INST_HOME_METHODS = "Select the EJB home methods that will result in generated connector rules.";
  private final static String INST_REMOTE_METHODS = "Select the EJB remote methods that will result in generated connector rules.";
 
  private final static String HELP_JNDI_SERVER = "tools/metadataconverter/ejb1.htm";
  private final static String HELP_JNDI_BINDINGS = "tools/metadataconverter/ejb2.htm";
  private final static String HELP_HOME_METHODS = "tools/metadataconverter/ejb3.htm"; 
  private final static String HELP_REMOTE_METHODS = "tools/metadataconverter/ejb5.htm";

  // names of the initial parameter options we will use and/or check
  protected final static String JAVACLASS_OPTION_NAME = "JavaClass";
  /**
   * Keys into mInitialParameters. JavaClass and jndiName both receive the chosen binding name.
   * location and providerURL both receive the server's provider URL.
   */
  private final static String OPTION_JAVACLASS = "JavaClass";
  private final static String OPTION_LOCATION = "location";
  private final static String OPTION_METHODS = "methods";
  private final static String OPTION_NAMESPACE = "namespace";
  private final static String OPTION_PROVIDER_URL = "providerURL";
  private final static String OPTION_INITIAL_CONTEXT_FACTORY = "initialContextFactory";
  private final static String OPTION_USERID = "userID";
  private final static String OPTION_PASSWORD = "password";
  private final static String OPTION_JNDI_NAME = "jndiName";
  /**
   * The first constant is the label appended to the server list. addLookupParameter maps it to the
   * second constant, which switches the class into local mode: a default InitialContext and
   * EJBLocalHome bindings instead of remote EJBHome stubs.
   */
  private final static String LOCAL_EJB_OPTION = "Browse local EJB's";
  private final static String LOCAL_EJB_SERVER = "localEJBs";

  // the PRAPI handle
  private PublicAPI mPublicAPI = null;

  // the initial context to use during discovery
  private Context mContext = null;

  // the home interface class
  private Class mHomeClass = null;

  // the remote interface class
  private Class mRemoteClass = null;

  // initial parameters
  private HashMap mInitialParameters = new HashMap();

  /**
   * Maps each remote method signature built by createSignature to its normalized return type name.
   * It is filled by getRemoteMethodSignatures and read by getMethodReturnTypes. It is never
   * cleared, so entries from earlier listings stay.
   */
  private HashMap mReturnTypeMap = new HashMap();

  // is the EJB deployed locally in the application?
  private boolean mIsLocal = false; 
  private boolean mIsLocationSet = false;

  public PREJB2WSDL() 
  {
    if( oLog.isDebugEnabled() ) oLog.debug( "Constructing the EJB-to-WSDL document metadata converter plugin." );
  }

  public void setPRAPIHandle( Object aPRAPIHandle ) 
  {
    // The cast fails with ClassCastException for any other handle type. The handle must be set
    // before any lookup step, since they all use it for clipboard and database access.
    mPublicAPI = (PublicAPI) aPRAPIHandle;
  }
  public String getPluginInfo() { return "PREJB2WSDL";  }
  public String getTargetFormat() { return "WSDL"; }
  /**
   * No init or processing parameter metadata is declared. This getter and the similar ones below
   * return null rather than empty collections.
   */
  public HashMap getInitParameterDescriptions() { return null; }
  public HashMap getInitParameterFriendlyNames() { return null; }
  public List getRequiredInitParameters() { return null; }

  public void addParameters( HashMap aParameters ) throws Exception
  {
    // Merges caller options into the shared map. A later server selection overwrites the factory,
    // URL, user and password keys with values from the stored server record.
    mInitialParameters.putAll( aParameters );
  }

  public HashMap getInitialParameterAlternativeMarkup() { return null; }
  public HashMap getInitialParameterDefaultValues() { return null; }
  public HashMap getProcessingParameterDescriptions() { return null; }
  public HashMap getProcessingParameterFriendlyNames() { return null; }
  public List getRequiredProcessingParameters() { return null; }
  public HashMap getProcessingParameterAlternativeMarkup() { return null; }
  public HashMap getProcessingParameterDefaultValues() { return null; }

  /**
   * The lookup steps gather all input, so no further processing parameters are ever requested.
   */
  public boolean moreProcessingParameters( HashMap aProcessingParameters ) throws Exception
  { return false; }

  public String getInstructions( String aStepName ) throws Exception
  {
    // Matching is exact and case-sensitive. A null or unknown step name falls through to the
    // exception, because equals(null) is false.
    if( PARAM_JNDI_SERVER.equals( aStepName )) 
      return INST_JNDI_SERVER;
    else if( PARAM_JNDI_BINDINGS.equals( aStepName )) 
      return INST_JNDI_BINDINGS;
    else if( PARAM_HOME_METHODS.equals( aStepName )) 
      return INST_HOME_METHODS;
    else if( PARAM_REMOTE_METHODS.equals( aStepName )) 
      return INST_REMOTE_METHODS;
    else throw new PRException( "'" + aStepName + "' is not a valid step." );
  }

  public String getHelpURI( String aStepName ) throws Exception
  {
    if( PARAM_JNDI_SERVER.equals( aStepName )) 
      return HELP_JNDI_SERVER;
    else if( PARAM_JNDI_BINDINGS.equals( aStepName )) 
      return HELP_JNDI_BINDINGS;
    else if( PARAM_HOME_METHODS.equals( aStepName )) 
      return HELP_HOME_METHODS;
    else if( PARAM_REMOTE_METHODS.equals( aStepName )) 
      return HELP_REMOTE_METHODS;
    else throw new PRException( "'" + aStepName + "' is not a valid step." );
  }

  /**
   * Returns the shared static array itself, so a caller that writes into it changes it for every
   * instance.
   */
  public String[] getLookupParameters() 
  { return mLookupParams; }

  public String getLookupParameterDescription( String aParamName ) throws Exception
  {
    if( PARAM_JNDI_SERVER.equals( aParamName )) 
      return DESC_JNDI_SERVER;
    else if( PARAM_JNDI_BINDINGS.equals( aParamName )) 
      return DESC_JNDI_BINDINGS;
    else if( PARAM_HOME_METHODS.equals( aParamName )) 
      return DESC_HOME_METHODS;
    else if( PARAM_REMOTE_METHODS.equals( aParamName )) 
      return DESC_REMOTE_METHODS;
    else throw new PRException( "'" + aParamName + "' is not a valid lookup parameter." );
  }

  /**
   * Returns 'true' if the specified parameter allows multiple selection.
   * @param aParamName the name of the parameter to check
   */
  public boolean LookupParameterHasMultipleValues( String aParamName ) throws Exception
  {
    // Server and binding are single-choice, which matches addLookupParameter reading only the
    // first value. Home and remote methods allow several picks.
    if( PARAM_JNDI_SERVER.equals( aParamName )) {
      return false;
    } else if( PARAM_JNDI_BINDINGS.equals( aParamName )) {
      return false;
    } else if( PARAM_HOME_METHODS.equals( aParamName )) {
      return true;
    } else if( PARAM_REMOTE_METHODS.equals( aParamName )) {
      return true;
    }
    else throw new PRException( "'" + aParamName + "' is not a valid lookup parameter." );
   }

  public void setIsLocal(String serverName)
  {
    // Only the internal name "localEJBs" turns on local mode here. The display label is not mapped
    // as it is in addLookupParameter, and a null name throws NullPointerException.
    mIsLocal = serverName.equals(LOCAL_EJB_SERVER);
  }

  /**
   * Returns a list of possible values for the specified lookup parameter.
   * @param aParamName the name of the parameter to process
  */
  public List getLookupParameterValues( String aParamName ) throws Exception
  {
    if( oLog.isInfoEnabled() ) oLog.info( "Getting selection values for lookup parameter '" + aParamName + "'" );
    // Each branch relies on earlier steps. Listing bindings needs the server step (or externally
    // supplied parameters). Listing home or remote methods needs the binding step, since otherwise
    // mHomeClass or mRemoteClass is still null.
    if( PARAM_JNDI_SERVER.equals( aParamName )) {
      return lookupJNDIServers();
    } else if( PARAM_JNDI_BINDINGS.equals( aParamName )) {
      return lookupEJBBindings();
    } else if( PARAM_HOME_METHODS.equals( aParamName )) {
      return getHomeMethodSignatures();
    } else if( PARAM_REMOTE_METHODS.equals( aParamName )) {
      return getRemoteMethodSignatures();
    }
    else throw new PRException( "'" + aParamName + "' is not a valid lookup parameter." );
  }

  public void addLookupParameter( String aParamName, List aValues ) throws Exception
  {
    if( oLog.isInfoEnabled() ) oLog.info( "Setting selected values for lookup parameter '" + aParamName + "'" );
    // Blanks and nulls are dropped first. A selection containing only empty strings therefore
    // counts as no selection and triggers the "must select" errors below.
    List values = trimList( aValues );
    ClipboardPage workPage = mPublicAPI.findPage( "IfGenWorkPage" );
    if( PARAM_JNDI_SERVER.equals( aParamName )) {
      // only one server can ever be selected
      if( values.size() == 0 ) throw new PRException( "You must select a JNDI server." );
      String serverName = (String) values.get(0);
      // The name is stored as chosen, including the local label, before it is mapped to the
      // internal server name.
      workPage.putString("JNDIServerName", serverName);
      if(serverName.equals(LOCAL_EJB_OPTION))
      {
        serverName = LOCAL_EJB_SERVER;
      }
      // In local mode no server record is opened. getInitialContext then builds a default
      // InitialContext without the connection parameters.
      mIsLocal = serverName.equals(LOCAL_EJB_SERVER);
      if(!mIsLocal)
      {
        openJNDIServer( serverName );
      }
    } else if( PARAM_JNDI_BINDINGS.equals( aParamName )) {
      // only one binding can ever be selected
      if( values.size() == 0 ) throw new PRException( "You must select a JNDI binding." );
      String bindingName = (String) values.get( 0 );
      workPage.putString( "JNDIBindingName", bindingName );
      // Resolves the binding against mContext, which is set only when bindings were listed. If
      // that step was skipped, lookupObject fails with "Initial context object is null".
      lookupEJBMetaData( bindingName );
    } else if( PARAM_HOME_METHODS.equals( aParamName )) {
      // No size check applies here, so an empty home method selection is stored as an empty list.
      workPage.putObject( "ConstructorList", values );
    } else if( PARAM_REMOTE_METHODS.equals( aParamName )) {
      workPage.putObject( "MethodList", values );
      // ReturnTypeList runs parallel to MethodList, index by index. A signature that
      // getRemoteMethodSignatures never recorded yields null at its position.
      workPage.putObject( "ReturnTypeList", getMethodReturnTypes( values ) );
    }
    else throw new PRException( "'" + aParamName +"' is not a valid lookup parameter." );
  }

  public void convert( HashMap aTransformParams, Writer aWriter ) throws Exception
  {
  }

  /**
   * Get a list of all known JNDI Server configurations and return them
   * in a list.
   */
  private List lookupJNDIServers() throws PRException
  {
    // Builds a list query over the stored JNDI server records, capped at 100 rows, with blank
    // range and pattern criteria on the server name.
    ClipboardPage browsePage = mPublicAPI.createPage( "Code-Pega-List", "listPage");
    browsePage.putString( "pyObjClass", "Data-Admin-Connect-JNDIServer");
    browsePage.putString( "pyListName", "" );
    browsePage.putString( "pyMaxRecords", "100" );
    browsePage.putString( ".pyStartPage.pyServerName", "" );
    browsePage.putString( ".pyEndPage.pyServerName", "" );
    browsePage.putString( ".pyLikePage.pyServerName", "" );
    mPublicAPI.getDatabase().convertListCriteria( browsePage );
    mPublicAPI.getDatabase().list( browsePage, true );
    ClipboardProperty list = browsePage.getProperty("pxResults");
    int size = list.size();
    List serverNames = new ArrayList(size);
    // getPageValue is indexed from 1 here, so the loop runs from 1 to size inclusive.
    for(int i = 1; i <= size; i++) {
      ClipboardPage serverPage = list.getPageValue(i);
      serverNames.add(serverPage.getString("pyServerName"));
    }
    // The local option is always appended last, so the list is never empty. For example, records A
    // and B give [A, B, "Browse local EJB's"].
    serverNames.add(LOCAL_EJB_OPTION);
    return serverNames;
  }

  /**
   * Load a JNDI Server configration from the database and use it
   * to set the initial parameters used for the initial JNDI context lookup.
   * @param aServerName the name of the server instance to open
   */
  private void openJNDIServer( String aServerName ) throws PRException
  {
    StringMap serverKeys = new HashStringMap();
    serverKeys.putString( "pxObjClass", "Data-Admin-Connect-JNDIServer" );
    serverKeys.putString( "pyServerName", aServerName );
    ClipboardPage serverPage = null;
    try
    {
      // A DatabaseException is swallowed, so a failed open and a missing record both end in the
      // same PRException below.
      serverPage = mPublicAPI.getDatabase().open( serverKeys, false );
    }
    catch( DatabaseException e ) { }

    if( serverPage == null ) throw new PRException( "Couldn't open the specified JNDI Server instance." );

    // set up the initial parameters used for locating the service
    String factoryName = serverPage.getString( "pyJNDIInitialContextFactory" );
    mInitialParameters.put( OPTION_INITIAL_CONTEXT_FACTORY, factoryName );

    // The provider URL is read by getInitialContext under providerURL and is also kept under
    // location.
    String providerURL = serverPage.getString( "pyJNDIProviderURL" );
    mInitialParameters.put( OPTION_PROVIDER_URL, providerURL );
    mInitialParameters.put( OPTION_LOCATION, providerURL );

    String userid = serverPage.getString( "pyJNDISecurityPrincipal" );
    mInitialParameters.put( OPTION_USERID, userid );

    String password = serverPage.getString( "pyJNDISecurityCredentials" );
    // The stored credential is passed through decodePassword before it is kept for the JNDI
    // environment.
    password = mPublicAPI.getServiceUtils().decodePassword( password );
    mInitialParameters.put( OPTION_PASSWORD, password );
  }

  /**
   * Establish an initial JNDI context and traverse the selected context
   * looking for all EJB's to the Home level and return their names in a list.
   */
  private List lookupEJBBindings() throws PRException
  {
    // Each call builds a new context and keeps it in mContext, where lookupEJBMetaData resolves
    // the chosen binding.
    mContext = getInitialContext( mInitialParameters, mIsLocal );
    Set traversedPaths = new HashSet();
    // A TreeSet sorts the names and removes duplicates. Traversal also adds error text entries to
    // it, so a non-empty result can hold only error lines.
    Set ejbBindings = new TreeSet();
    // Top-level call: no parent path, and isRecursive false so that local mode starts under
    // java:comp/env.
    traverseEJBBindings( mContext, null, traversedPaths, ejbBindings, false);
    if( ejbBindings.size() == 0 )
    {
      throw new PRException( "Couldn't find any EJB bindings using the specified JNDI server." );
    }
    return new ArrayList( ejbBindings );
  }

  /**
   * Lookup the home interface and load the remote interface.
   * @param aBindingName the name of the JNDI object containing the EJB home interface
   */
  private void lookupEJBMetaData( String aBindingName ) throws PRException
  {
    mInitialParameters.put( OPTION_JAVACLASS, aBindingName );
    mInitialParameters.put( OPTION_JNDI_NAME, aBindingName );
    // Tries the name as given, then with slashes turned into dots.
    Object bindingObject = lookupObject( mContext, aBindingName );
    if (mIsLocal) {
      EJBLocalHome homeObject = null;
      try
      {
        homeObject = (EJBLocalHome) bindingObject;
      }
      catch( ClassCastException e )
      {
        throw new PRException( "Binding object is not an instance of EJBLocalHome.", e );
      }

      // Local mode uses the runtime class of the home object. The local interface is taken as the
      // return type of its public no-argument create method, and without such a method the binding
      // is rejected.
      mHomeClass = homeObject.getClass();
      Method createMethod = null;
      try
      {
        createMethod = mHomeClass.getMethod("create");
      }
      catch( NoSuchMethodException e )
      {
        throw new PRException( "Couldn't resolve local EJB interface class.", e );
      }
      mRemoteClass = createMethod.getReturnType();
    } else {
      EJBHome homeObject = null;
      try
      {
        // narrow converts a remote or IIOP stub to EJBHome. An object that cannot be converted
        // raises ClassCastException, which is reported as not a home.
        homeObject = (EJBHome) PortableRemoteObject.narrow(bindingObject, EJBHome.class);
      }
      catch( ClassCastException e )
      {
        throw new PRException( "Binding object is not an instance of EJBHome.", e );
      }
      EJBMetaData metaData = null;
      try
      {
        // A remote call. Its failure usually means the EJB classes cannot be loaded locally, which
        // is what the error text tells the user.
        metaData = homeObject.getEJBMetaData();
      }
      catch( RemoteException e )
      {
        throw new PRException( "Couldn't get EJB metadata, make sure the EJB classes are in your application classpath.", e);
      }

      mHomeClass = metaData.getHomeInterfaceClass();
      mRemoteClass = metaData.getRemoteInterfaceClass();
    }


    ClipboardPage workPage = mPublicAPI.findPage( "IfGenWorkPage" );
    workPage.putString( "EJBHomeClassName", mHomeClass.getName() );
    workPage.putString( "EJBRemoteClassName", mRemoteClass.getName() );
    String remoteClassName = mRemoteClass.getName();
    // ServiceName is the simple class name. "a.b.AccountRemote" gives pos 3 and "AccountRemote",
    // and a name without a dot gives pos -1 and the whole name.
    int pos = remoteClassName.lastIndexOf( '.' );
    workPage.putString( "ServiceName", remoteClassName.substring( pos+1 ) );
  }

  /**
   * Traverse the JNDI tree collecting all names where an EJBHome exists.
   * @param aContext the current probe depth
   * @param aContextPath the path to the current probe depth
   * @param aTraversedPaths a list of paths that have already been traversed
   */
  private void traverseEJBBindings( Context aContext, String aContextPath, Set aTraversedPaths, Set aEJBBindings, boolean isRecursive)
  { 
    // Results go into aEJBBindings. No exception escapes this method: failures become log entries
    // or text entries in the result set.
    NamingEnumeration enumBindings = null;
    try
    {
      Object bindingObject = null;
      String bindingName = null;
      String childContextPath = null;
      String bindingPath = null;
      Context childContext = null;
      // Lists the bindings of aContext itself, or of its "java:comp/env" subcontext at the local top
      // level; each name is then looked up relative to aContext.
      enumBindings = aContext.listBindings((mIsLocal && !isRecursive) ? "java:comp/env" : "");
      // Some context implementations may hand back no enumeration. In that case the context
      // contributes nothing.
      if(enumBindings == null) return;
      while(enumBindings.hasMore())
      {
        Object possibleBinding = enumBindings.next();
        Binding binding;
        // Enumeration elements that are not Binding instances are skipped.
        if (possibleBinding instanceof Binding)
          binding = (Binding) possibleBinding;
        else
          continue;

        bindingName = binding.getName();
        // At the local top level, names get the java:comp/env/ prefix so they resolve from the
        // root context. Deeper levels use bare names relative to the child context. For example,
        // "ejb" becomes "java:comp/env/ejb" and its child "Account" gives the path
        // "java:comp/env/ejb/Account".
        if (mIsLocal && !isRecursive) {
          bindingName = "java:comp/env/" + bindingName;
        }
        bindingPath = (aContextPath == null) ? bindingName
          : aContextPath + '/' + bindingName;

        try
        {
          // An entry whose lookup fails is logged at debug level and skipped, so one bad name does
          // not stop its siblings.
          bindingObject = aContext.lookup( bindingName );

        }
        catch( Exception e )
        {
          if( oLog.isDebugEnabled() ) oLog.debug( "Caught exception during context lookup for: " + bindingName + ", " + e.toString() ); 
          continue; 
        }

        if( bindingObject instanceof Context )
        {
          // we have a nested context, traverse the nested context

          childContext = (Context) bindingObject;
          // Loop detection keys on the context's full name in its namespace, not on bindingPath. A
          // context reachable under two names is therefore walked once, and it is marked before
          // recursion so cycles stop.
          childContextPath = childContext.getNameInNamespace();
          if( aTraversedPaths.contains( childContextPath ))
          {
            if( oLog.isDebugEnabled() ) oLog.debug( "Detected a loop condition in context \"" + childContextPath + "\", ending traversal" );
            continue;
          }
          aTraversedPaths.add( childContextPath );
          if( oLog.isDebugEnabled() ) oLog.debug( "Recursively traversing JNDI context \"" + bindingPath + "\"" );
          try
          {
            traverseEJBBindings( childContext, bindingPath, aTraversedPaths, aEJBBindings, true );
          }
          catch( Exception e )
          {
            // A failure below is recorded as a text entry in the results instead of ending the
            // walk of the remaining siblings.
            aEJBBindings.add(bindingPath + " **Caught exception browsing JNDI tree " + e.getCause().getClass().getName() + "**");
          }
        }
        else if(mIsLocal) {
          // In local mode only EJBLocalHome objects are collected. Other leaf objects are ignored
          // silently.
          if( bindingObject instanceof EJBLocalHome ) {
            if( oLog.isDebugEnabled() ) oLog.debug( "Found EJBLocalHome class binding \"" + bindingPath + "\"" );
            aEJBBindings.add( bindingPath );
          }
        } else
        {
          EJBHome ejbHomeObj;
          try
          {
            // An object counts as a remote home only if it narrows to EJBHome and its metadata
            // call succeeds. That costs one remote call per candidate leaf.
            bindingObject = PortableRemoteObject.narrow( bindingObject, EJBHome.class );
            ejbHomeObj = (EJBHome) bindingObject;
            ejbHomeObj.getEJBMetaData();
          } catch( Exception e )
          {
            if( oLog.isDebugEnabled() ) oLog.debug ("Resolved JNDI object is not an EJB" );
            continue;
          }

          if( oLog.isDebugEnabled() ) oLog.debug( "Found EJBHome class binding \"" + bindingPath + "\"" );
          aEJBBindings.add( bindingPath );
        }
      }
    }
    catch( Exception e )
    {
      oLog.warn( "Caught exception browsing JNDI tree", e );
      // Records the failing context path as a text entry so the user sees where browsing stopped.
      aEJBBindings.add(aContextPath + " *** Caught " + e.getClass().getName() + " browsing JNDI tree ***");
    }
    finally
    {
      // The enumeration is closed on every exit path, and errors from close are ignored.
      try { 
        if (enumBindings != null)
          enumBindings.close(); 
      } catch(Exception e) { }
    }
  }

  /**
   * Returns a list of parameter signatures for EJB home methods.
   */
  private List getHomeMethodSignatures()
  {
    // getMethods includes inherited public methods. Only those named create are offered, with any
    // parameter list, sorted as signature strings.
    Method[] methods = mHomeClass.getMethods();
    List methodSignatures = new ArrayList();

    for( int i=0; i < methods.length; i++ )
      if( methods[i].getName().equals( "create" ))
        methodSignatures.add( createSignature( methods[i] ));

    Collections.sort(methodSignatures);

    return methodSignatures;
  }

  /**
   * Returns a list of parameter signatures for EJB remote interface methods.
   */
  private List getRemoteMethodSignatures()
  {
    // Every public method of the remote interface is offered, including those inherited from
    // superinterfaces. Each signature's return type is recorded for the later selection step.
    Method[] methods = mRemoteClass.getMethods();
    List methodSignatures = new ArrayList( methods.length );
    Method m;
    String methodSignature;
    for( int i=0; i < methods.length; i++ )
    {
      m = methods[i];
      methodSignature  = createSignature( m );
      methodSignatures.add( methodSignature );
      mReturnTypeMap.put( methodSignature, normalizeTypeName( m.getReturnType() ) );
    }

    Collections.sort( methodSignatures );

    return methodSignatures;
  }

  private List getMethodReturnTypes( List aMethodList )
  {
    int methodCount = aMethodList.size();
    List typeList = new ArrayList( methodCount );
    String methodSignature;
    for( int i=0; i < methodCount; i++ )
    {
      methodSignature = (String) aMethodList.get( i );
      // Lookup is by exact signature string, so the picked values must be the strings this class
      // produced.
      typeList.add( mReturnTypeMap.get( methodSignature ) );
    }
    return typeList;
  }
  /**
   * Return a suitable initial JNDI context based on the paremeters provided.
   * No attempt is made to verify the correctness of the paraments other
   * than to ensure they're not null.
   * @param aParams the hashmap of parameters needed to contact the
   * server
   */
  private static Context getInitialContext( HashMap aParams, boolean isLocal ) throws PRException
  {
    Hashtable params = null;
    // Local mode skips the environment and uses the default InitialContext. Remote mode requires
    // both factory and URL, and adds principal and credentials only when they are non-empty.
    if(!isLocal)
    {
      params = new Hashtable();
      String factoryName =  (String) aParams.get( OPTION_INITIAL_CONTEXT_FACTORY );
      if( factoryName == null ) throw new PRException( "Initial context factory name is null" );

      params.put( Context.INITIAL_CONTEXT_FACTORY, factoryName );

      String providerURL = (String) aParams.get( OPTION_PROVIDER_URL );
      if( providerURL == null ) throw new PRException( "Provider URL is null" );
      params.put( Context.PROVIDER_URL, providerURL );

      // Literal keys matching OPTION_USERID and OPTION_PASSWORD, as filled by openJNDIServer or
      // addParameters.
      String userid = (String) aParams.get("userID");
      if ((userid != null) && (userid.length() > 0))
      {
        params.put( Context.SECURITY_PRINCIPAL, userid );
      }

      String password = (String) aParams.get("password");
      if ((password != null) && (password.length() > 0))
      {
        params.put( Context.SECURITY_CREDENTIALS, password );
      } 
    }
    try
    {
      if (isLocal)
      {
        return new InitialContext();
      }
      else
      {
        return new InitialContext( params );
      }
    }
    catch( NamingException e )
    {
      String errorMessage = "Couldn't establish initial context";
      // The root cause message is appended when one exists. A cause saying "X" gives "Couldn't
      // establish initial context, X".
      Throwable cause = e.getRootCause();
      if( cause != null && cause.getMessage() != null )
        errorMessage = errorMessage + ", " + cause.getMessage();
      throw new PRException( errorMessage, e );
    }
  }

  /**
   * Load the JNDI object specified by aBindingName from the provided
   * context. If the named object can not be resolved more specificaly
   * using the search parameters, then the slash (/) delimeters in the
   * original name are replaced with dots and the binding is retried.
   * @param aContext the initial context to use for the binding search.
   * @param aBindingName the address (name) of the desired object
   */
  private static Object lookupObject( Context aContext, String aBindingName ) throws PRException
  {
    if( aContext == null ) throw new PRException( "Initial context object is null" );

    NamingException ex = null;
    // try the path we were given first
    try
    {
      // The first failure is kept. If the dotted retry also fails, the reported root cause comes
      // from the original name's lookup, not from the retry.
      return aContext.lookup( aBindingName );
    }
    catch( NamingException e )
    {
      ex = e;
    }

    // replace all '/' with '.' and try again
    String bindingName = aBindingName.replace( '/', '.' );
    try
    {
      return aContext.lookup( bindingName );
    }
    catch( NamingException e )
    {
      String errorMessage = "Couldn't resolve JNDI object binding";
      Throwable cause = ex.getRootCause();
      if( cause != null && cause.getMessage() != null )
        errorMessage = errorMessage + ", " + cause.getMessage();
      throw new PRException( errorMessage, ex );
    }
  }

  /**
   * Create a human reabel function signature with parameter types.
   */
  private static String createSignature( Method aMethod )
  {
    // Uses a pooled buffer. For a method transfer(String, int) it builds "transfer(String,int)",
    // with commas and no spaces.
    StringBuffer buf = StringBufferFactory.acquire( 1024 );
    buf.append( aMethod.getName() );
    buf.append( '(' );
    Class[] paramTypes = aMethod.getParameterTypes();
    for( int i=0; i < paramTypes.length; i++ )
    {
      if( i > 0 ) buf.append( ',' );
      buf.append( normalizeTypeName( paramTypes[i]) );
    }  
    buf.append( ')' );
    // The text is copied into a new String before the buffer goes back to the pool, so the result
    // does not share the reused buffer.
    String result = buf.substring( 0, buf.length() );
    StringBufferFactory.release( buf );
    return result;
  }

  /**
   * If the parameter is of type 'java.lang.String', the normalized name
   * to return is 'String'.
   * @param aType the parameter type to normalize if appropriate
   */
  private static String normalizeTypeName(Class aType)
  {
    // Only java.lang.String is shortened; other classes keep fully qualified names and primitives
    // keep names like "int". Names starting with '[' are array descriptors, for example "[I", and
    // are decoded by ServiceHelper.
    String typeName = aType.getName();
    if(typeName.equals("java.lang.String")) 
    {
      return "String"; 
    } else if (typeName.charAt(0) == '[') { // deal with array types
      return ServiceHelper.decodeArrayType( typeName );
    }

    return typeName;
  }

  /**
   * Processes aValues by iterating the values and adding all 
   * non-null, non-empty string values to a new list.
   * @param aValues the input list to process
   */
  private static List trimList( List aValues )
  {
    // Keeps the order of the values. Each element is cast to String, so a non-String element
    // throws ClassCastException and a null list throws NullPointerException.
    List newList = new ArrayList();
    String val;
    for( int i=0; i < aValues.size(); i++ )
    {
      val = (String) aValues.get( i );
      if( val != null && val.length() > 0 ) newList.add( val );
    }    
    return newList;
  }

}
