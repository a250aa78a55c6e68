package com.lanritec.belvarex.priv.context.embedded;

import com.lanritec.belvarex.internal.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBIRemote;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.security.AccessController;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** EmbeddedEnvironment
 *
 *  Passivation/Activation Environment for embedded deployments.
 *
 */
public class EmbeddedEnvironment extends JNDIEnvironment
{
  private final static String VERSION         = ModuleVersion.register("$Id: EmbeddedEnvironment.java 31 2009-06-24 13:38:04Z bjones $");
  private static final LogHelper oLog            = new LogHelper(EmbeddedEnvironment.class);
  
  /** The default instance. */
  private static final EmbeddedEnvironment gInstance = new EmbeddedEnvironment();
  
  /** Values for the environment map */
  public static final String EMBEDDED_TEMPDIR_NAME     = "com.lanritec.embeded.tempdir_name";
  public static final String EMBEDDED_ETIER_DELEGATE_TYPE    = "com.lanritec.embedded.etier_delegate_type";
  public static final String EMBEDDED_ONLY_DEPLOYMENT  = "com.lanritec.embedded.embedded_only";
  public static final String EMBEDDED_IS_ETIER_USABLE = "com.lanritec.embedded.is_etier_usable";
  public static final String EMBEDDED_ETIER_INIT_INFO   = "com.lanritec.embedded.etier_init_info";


  /** Disable the constructor for this singleton. */
  private EmbeddedEnvironment()
  {
     super();
  }

  public static EmbeddedEnvironment getInstance()
  {
    return gInstance;
  }
  
  /** runDiscovery
   *
   *  Populate the environment map.
   */
  @Override
  public synchronized void runDiscovery()
  {
    // Discovery runs only once: after the map has any entry, later calls return right away.
    // Because the method is synchronized, concurrent first calls cannot both populate the map.
    if ( mEnvironment.size() > 0 )
      return; // Already discovered.

    final Map theEnvironment = mEnvironment;
    final JNDIEnvironment jeReference = this;

    // Without a security manager, discovery runs directly; otherwise it runs through doPrivileged,
    // so property reads and JNDI access use this code's own permissions.
    if ( System.getSecurityManager() == null){
      _runDiscovery_privact( jeReference, theEnvironment);
    }
    else{
      AccessController.doPrivileged( new EmbeddedEnvironmentClosure( this, jeReference, theEnvironment ) );
    }

    // Runs after the map changes, so any cached string form is rebuilt from the new entries.
    clearStringForm();
  }
  
  protected static void _runDiscovery_privact( JNDIEnvironment aEnvironment, Map aEnvironmentInfo)
  {
    /** Discover java.io.tmpdir, it's a standard,
     *  but there used to be apps that did not comply
     */
    String sTempDirPath  = System.getProperty("java.io.tmpdir");
    // Later steps need the temporary directory path, so discovery stops with an exception instead
    // of storing null.
    if (sTempDirPath == null)  //compliance error, since this is a standdard J2SE prop
      throw new RuntimeException(
        "This environment does not comply the J2SE standards; java.io.tmpdir is not defined.");
    
    aEnvironmentInfo.put(EMBEDDED_TEMPDIR_NAME, sTempDirPath);
    getJNDIContexts(aEnvironment,aEnvironmentInfo);

    // Default value; it is overwritten with "true" when there is no Engine delegate or when the
    // delegate is the pojo EngineImpl.
    aEnvironmentInfo.put(EMBEDDED_ONLY_DEPLOYMENT, "false"); //assume not
    Object engineImpl = null;

    try
    {
      engineImpl = getInstance().getDelegate("Engine");
      if( engineImpl == null)
      {
        //No Engine delegate. Odd, but not necessarily fatal.
        aEnvironmentInfo.put(EMBEDDED_ETIER_DELEGATE_TYPE,"none");
        aEnvironmentInfo.put(EMBEDDED_ONLY_DEPLOYMENT, "true");
      }
      else
      {
        Class engineClass = engineImpl.getClass();
        String engineClassName = engineClass.getName();
        // Matching on the class name means the pojo implementation is detected without loading its
        // class here. Local and remote delegates are told apart by which interface they implement.
        // Any other delegate leaves the delegate type unset.
        if("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineImpl".equals(engineClassName))
        {
          aEnvironmentInfo.put(EMBEDDED_ETIER_DELEGATE_TYPE,"pojo");
          aEnvironmentInfo.put(EMBEDDED_ONLY_DEPLOYMENT, "true");
        }
        else if (EngineBILocal.class.isAssignableFrom(engineClass))
        {
          aEnvironmentInfo.put(EMBEDDED_ETIER_DELEGATE_TYPE,"local");
        }
        else if (EngineBIRemote.class.isAssignableFrom(engineClass))
        {
          aEnvironmentInfo.put(EMBEDDED_ETIER_DELEGATE_TYPE,"remote");
        }
      }
    }
    catch (Exception e1)
    {
      oLog.error("Exception retrieving Engine delegate",e1);
      return;
    }
    finally
    {
      // Runs on every path, including when engineImpl is still null, so the looked-up delegate is
      // always handed back.
      WebEnvironment.getInstance().removeDelegate(engineImpl);
    }
  }
  

  /* Find or construct the initial JNDI contexts for the environment.
   */
  static void getJNDIContexts( JNDIEnvironment aEnvironment, Map aEnvironmentInfo )
  {
    Context     localContext  = null;
    Context     remoteContext = null;
    String      jndiUrl       = null;
    String      jndiFactory   = null;
    // Placeholder shown in log messages until the real namespace path is known.
    String      jndiPath      = "(???)";


    /* Try to get the local JNDI context. */
    try
    {
      localContext = JNDIUtil.getInitialContext();
      Hashtable   jndiProps    = localContext.getEnvironment();
      jndiFactory = ( String ) jndiProps.get( Context.INITIAL_CONTEXT_FACTORY );
      jndiUrl = ( String ) jndiProps.get( Context.PROVIDER_URL );
      jndiPath     = localContext.getNameInNamespace();
      if( jndiUrl  == null  ||  jndiUrl.length()  == 0 )
      {
        jndiUrl  = "<not specified>";
      }
      if( jndiPath  == null  ||  jndiPath.length()  == 0 )
      {
        jndiPath  = "<not specified>";
      }
      oLog.infoForced( StringUtils.concat( 0, "Web tier using local JNDI context", "\nfactory = ",
                            jndiFactory, "\n    url = ", jndiUrl, "\n   path = ", jndiPath ) );
    }
    catch( NamingException ne )
    {
      oLog.error( StringUtils.concat( 0, "Web tier error retrieving local JNDI context", "\nfactory = ",
                           jndiFactory, "\n    url = ", jndiUrl, "\n   path = ", jndiPath ), ne );
      // A failed local lookup is recorded as null. Because everything below depends on
      // localContext, this also skips the bean name and the whole remote context.
      localContext = null;
    }
    aEnvironmentInfo.put( "com.lanritec.jndi_local_context", localContext );
    
    /* Get the default Engine bean name. */
    if( localContext != null )
    {
      String defaultBeanName  = null;
      try
      {
        defaultBeanName  = ( String ) localContext.lookup( "java:comp/env/pega/defaultEngineBeanName" );
      }
      catch( NamingException ne )
      {
        // Do nothing.
      }
      aEnvironment.setDefaultEngineBeanName( "Web", defaultBeanName );
    }


    /* Steps for the remote context:
     *   1. Lookup "using local JNDI", which gives a (lowercased) provider ID.
     *   2. Try to lookup (lowercase)/jndiProviderURL and (lowercase)/jndiProviderFactory.
     *   3. If that doesn't work, make a best guess of the factory.
     *   4. Use config rows jndiPrincipal and jndiCredentials.
     */
    /* Now try to get a remote JNDI context. */
    /* Default values. */
    if( localContext != null )
    {
      String providerId  = null;
      jndiUrl             = null;
      jndiFactory     = null;
      String principal          = null;
      String credentials  = null;
      //Try to lookup which provider is desired, with a default of "default".
      try
      {
        // If this reference is missing or empty, the provider falls back to "default"; the ID is
        // then lowercased so the lookup keys below are in lowercase.
        providerId = ( String ) localContext.lookup( "java:comp/env/pega/default/jndiProviderRef" );
      }
      catch( NamingException ne )
      {
        //do nothing
      }
      if( providerId == null || providerId.length() == 0 )
      {
        providerId = "default";
      }
      providerId = StringUtils.toLowerCase(null, providerId);
      //Now make many attempts to use this Provider/Initial Context Factory.
      try
      {
        if(oLog.isInfoEnabled()){
          oLog.info(StringUtils.concat(0, "Using JNDI provider: ", providerId));
        }
        jndiUrl = ( String ) localContext.lookup( StringUtils.concat(0, "java:comp/env/pega/", providerId, "/jndiProviderURL") );
      }
      catch( NamingException ne ) { /* do nothing */ }
      //Look up factory name.
      try
      {
        jndiFactory = ( String ) localContext.lookup( StringUtils.concat(0, "java:comp/env/pega/", providerId, "/jndiProviderFactory") );
      }
      catch( NamingException ne ) { /* do nothing */ }
      // A URL with no factory can still succeed if guessProviderFactory recognizes the provider
      // ID.
      if( jndiFactory == null )
      {
        //We need some help...
        jndiFactory = guessProviderFactory(providerId);
      }
      // Without a URL and a factory no remote context is attempted, and null is stored for it.
      if( jndiUrl == null  ||  jndiFactory == null )
      {
        //No luck, cannot continue.
      }
      else
      {
        try
        {
          principal = ( String ) localContext.lookup( StringUtils.concat(0, "java:comp/env/pega/", providerId, "/jndiPrincipal") );
        }
        catch( NamingException ne )
        {
          //do nothing
        }
        try
        {
          credentials = ( String ) localContext.lookup( StringUtils.concat(0, "java:comp/env/pega/", providerId, "/jndiCredentials") );
        }
        catch( NamingException ne )
        {
          //do nothing
        }
        //Get the path for debugging!
        jndiPath  = "(???)";
        /* Now actually try to get the context. */
        Hashtable providerProps = new Hashtable();
        providerProps.put( Context.INITIAL_CONTEXT_FACTORY, jndiFactory );
        providerProps.put( Context.PROVIDER_URL, jndiUrl );
        if( principal  != null )
        {
          // The stored principal and credentials are decrypted before use, and each is set only if
          // it was found.
          principal  = JNDIUtil.decryptCredential( principal );
          providerProps.put( Context.SECURITY_PRINCIPAL, principal );
        }
        if( credentials  != null )
        {
          credentials  = JNDIUtil.decryptCredential( credentials );
          providerProps.put( Context.SECURITY_CREDENTIALS, credentials );
        }
        try
        {
          remoteContext = new InitialContext( providerProps );
        }
        catch( NamingException ne )
        {
          oLog.error( StringUtils.concat( 0, "Web tier error retrieving remote JNDI context", "\nfactory = ", jndiFactory, "\n    url = ",
                               jndiUrl, "\n   path = ", jndiPath ), ne );
        }
        //Test if we actually have a remote context!
        if(remoteContext != null)
        {
          try
          {
            // getNameInNamespace serves as a check that the new remote context actually works.
            jndiPath = remoteContext.getNameInNamespace();
          }
          catch( NamingException ne )
          {
            String exceptionClass = ne.getClass().getName();
            String exceptionMessage = ne.getMessage();
            //A failure here marks the remote context as unusable,
            //except for the WebLogic case below.
            boolean invalidContext = true;
            oLog.debug( "exceptionClass =  " + exceptionClass );
            oLog.debug( "exceptionMessage = " + exceptionMessage );
            // This check compares the exception's class name as a string, so the WebLogic class is
            // not needed at compile time.
            if( "weblogic.corba.j2ee.naming.ContextImpl$UnsupportedOperationException".equals(exceptionClass) )
            {
              //WebLogic does not support getNameInNamespace here; the
              //context is still treated as usable.
              invalidContext = false;
              oLog.debug( "Assuming WebLogic remote context is valid despite error in getNameInNamespace" );
            }
            if( invalidContext )
            {
              oLog.error( StringUtils.concat( 0, "Web tier error validating remote JNDI context", "\nfactory = ",
                                   jndiFactory, "\n    url = ", jndiUrl, "\n   path = ", jndiPath ), ne );
              remoteContext = null;
            }
          }
          //If remoteContext is still valid, then show it.
          if(remoteContext != null)
          {
            if( jndiPath == null  ||  jndiPath.length() == 0 )
            {
              jndiPath  = "<not specified>";
            }
            oLog.infoForced( StringUtils.concat( 0, "Web tier using remote JNDI context", "\nfactory = ", jndiFactory, "\n    url = ",
                                  jndiUrl, "\n   path = ", jndiPath ) );
          }
        }
      }
    }
    // Always stored, and null whenever no remote context was set up or it failed validation.
    aEnvironmentInfo.put( "com.lanritec.jndi_remote_context", remoteContext );

  }

}
