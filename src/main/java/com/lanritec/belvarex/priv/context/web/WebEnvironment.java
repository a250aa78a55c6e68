package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.internal.etier.interfaces.EngineBILocal;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBIRemote;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

/**
 * This class provides information about the Web execution environment.  This is extracted from ServletContect object.
 * This class is used by web layer and etier layer. In case of etier, no servletcontext will be given.
 */
public class WebEnvironment extends JNDIEnvironment
{

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc."; //$NON-NLS-1$

  /**
   * The version identification of this class
   */
  public static final String VERSION = ModuleVersion.register("$Id: WebEnvironment.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

  /**
   * Debugging handle.
   */
  static final LogHelper oLog = new LogHelper(WebEnvironment.class);

  /**
   * The global instance of this web environment
   */
  private static final WebEnvironment gInstance = new WebEnvironment();

  /**
   * The identifier string for the servlet context attributes
   */
  public static final String WEB_CONTEXT_ATTRIBUTES = "com.lanritec.web.context_attributes";

  /**
   * The identifier string for the servlet context initialization parameters
   */
  public static final String WEB_INITIALIZATION_PARAMETERS = "com.lanritec.web.initialization_parameters";

  /**
   * The identifier string for the guessed server environment
   */
  public static final String WEB_SERVER_ENVIRONMENT = "com.lanritec.web.server_environment";

  /**
   * The identifier string for the guessed servlet container
   */
  public static final String WEB_SERVLET_CONTAINER = "com.lanritec.web.servlet_container";

  /**
   * The identifier string for the servlet API version
   */
  public static final String WEB_SERVLET_API_VERSION = "com.lanritec.web.servlet_api_version";

  /**
   * The identifier string for the real resource root path
   */
  public static final String WEB_REAL_RESOURCE_ROOT_PATH = "com.lanritec.web.real_resource_root_path";

  /**
   * The identifier string for server information
   */
  public static final String WEB_SERVER_NAME_AND_VERSION = "com.lanritec.web.server_name_and_version";


  /**
   * The tempdir used by the webapp
   */
  public static final String WEB_TEMPDIR = "com.lanritec.web.tempdir";

  /**
   * The normalized name of the tempdir used by the webapp
   */
  public static final String WEB_TEMPDIR_NAME = "com.lanritec.web.tempdir_name";

  /**
   * Whether etier delegate is local, remote or none
   */
  public static final String WEB_ETIER_DELEGATE_TYPE = "com.lanritec.web.etier_delegate_type";

  /**
   * No etier in web tier ?
   */
  public static final String WEB_TIER_ONLY_DEPLOYMENT = "com.lanritec.web.web_tier_only";
  /**
   * is etier usable
   */
  public static final String WEB_IS_ETIER_USABLE = "com.lanritec.web.is_etier_usable";

  /**
   * etier initialisation related information
   */
  public static final String WEB_ETIER_INIT_INFO = "com.lanritec.web.etier_init_info";

  /**
   * The identifier string for the container node name
   */
  public static final String WEB_CONTAINER_NODE_NAME = "com.lanritec.web.container.node.name";

  /**
   * App context path
   */
  public static final String WEB_APP_CONTEXTPATH = "com.lanritec.web.app.context.path";

  public static final String WEB_WEBLOGIC_MBEAN = "com.lanritec.web.weblogic.mbean";
  public static final String WEB_WEBSPHERE_CONTEXTREALPATH = "com.lanritec.websphere.contextrealpath";

  /**
   * Environment key marking initialization through ServletUnit; while it is present,
   * discovery is run again.
   */
  public static final String WEB_INITIALIZING_THROUGH_SERVLETUNIT = "com.lanritec.junit.servletunit";

  //~ Static fields/initializers ---------------------------------------------

  /**
   * Whether the remote JNDI factory is guessed; currently not used.
   */
  private static final boolean bGuessRemoteJNDIProvider = false;

  //~ Constructors -----------------------------------------------------------

  /**
   *  Current constructor is made private to prevent creation of multiple instances.
   *  To get a reference to the single instance of this class, call the static getInstance() method
   */
  private WebEnvironment()
  {
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * @return the global instance
   */
  public static WebEnvironment getInstance()
  {
    return gInstance;
  }
  
  //run discover when there was variant call from servlets or from classes from where servlets object is not available 
  @Override
  public void runDiscovery()
  {
	  runDiscovery(null);
  }

  /**
   * Collects information about the web execution environment, using the given servlet context when
   * one is available. Discovery runs only once unless the ServletUnit marker is present.
   */
  public synchronized void runDiscovery(final ServletContext aCtx)
  {
    // Discovery runs once per instance: a non-empty environment map means it has already run,
    // unless the ServletUnit marker key is present, in which case it runs again and overwrites
    // earlier entries.
    if (mEnvironment.size() > 0 
    		&& !mEnvironment.containsKey(WEB_INITIALIZING_THROUGH_SERVLETUNIT))
    {
      return;
    }

    // Final locals so the anonymous PrivilegedAction below can capture them; both point at the
    // same map and object as the fields.
    final Map theEnvironment = mEnvironment;
    final JNDIEnvironment jeReference = this;
    // begin privileged code
    if (System.getSecurityManager() == null)
    {
      _runDiscovery_privact(aCtx,jeReference,theEnvironment);
    }
    else
    {
      // With a security manager installed, reading system properties, the servlet context and JNDI
      // may need this class's own permissions rather than those of its callers.
      AccessController.doPrivileged(
        new PrivilegedAction()
      {
        @Override
        public Object run()
        {
          _runDiscovery_privact(aCtx,jeReference,theEnvironment);
          return null;
        }
      });
    }
    // Runs after every discovery so any cached string form is rebuilt from the updated environment
    // map.
    clearStringForm();
  }
  // end privileged code
  /**
   *  Performs the discovery; run as privileged code when a security manager is present.
   */
  protected static void _runDiscovery_privact(ServletContext aCtx,JNDIEnvironment aEnvironment,Map aEnvironmentInfo)
  {
    // find the servlet context and use it to extract information  -


    if (aCtx != null)
    {
      // Stored as "major.minor", for example major 3 and minor 1 gives "3.1".
      aEnvironmentInfo.put(WEB_SERVLET_API_VERSION,""+aCtx.getMajorVersion()+'.'+aCtx.getMinorVersion());

      // real resource root
      aEnvironmentInfo.put(WEB_REAL_RESOURCE_ROOT_PATH, ConfigFinder.normalizeFileSpec(aCtx.getRealPath("/")));

      aEnvironmentInfo.put(WEB_SERVER_NAME_AND_VERSION,aCtx.getServerInfo());

      // get the temp directory using the standard 2.2 approach.
      File tempfile = (File) aCtx.getAttribute("javax.servlet.context.tempdir");

      // May store null here; the else branch below replaces it with a fallback File.
      aEnvironmentInfo.put(WEB_TEMPDIR,tempfile);
      String tempFileName;
      if(tempfile != null)
      {
    	  tempFileName = ConfigFinder.normalizeFileSpec(tempfile.toString());
    	  aEnvironmentInfo.put(WEB_TEMPDIR_NAME,tempFileName);
      }
      else
      {
    	  //No temp dir supplied by servlet engine
    	  String tempPath = System.getProperty("java.io.tmpdir");
    	  // Fallback is a "pr_temp" folder under java.io.tmpdir, for example "/tmp" gives
    	  // "/tmp/pr_temp/" before normalization.
    	  tempfile = new File(StringUtils.concat(0,tempPath,File.separator,"pr_temp",File.separator));
    	  tempFileName = ConfigFinder.normalizeFileSpec(tempfile.toString());
    	  aEnvironmentInfo.put(WEB_TEMPDIR_NAME,tempFileName);
    	  // WEB_TEMPDIR is rebuilt from the normalized name, so on this path both keys describe
    	  // the same path.
    	  aEnvironmentInfo.put(WEB_TEMPDIR, new File(tempFileName));
    	  oLog.infoForced("No tempdir supplied by servlet context, using" + tempFileName); //$NON-NLS-1$
    	  
      }

      //Also save the WebLogic Application Component Runtime Mbean	
      if(aCtx.getServerInfo() != null && aCtx.getServerInfo().indexOf("WebLogic") != -1){ //$NON-NLS-1$
    	  // Stored even when the attribute is null, so the key is present on WebLogic whatever the
    	  // container supplies.
    	  Object webappComp = null;
    	  
    	  webappComp = aCtx.getAttribute("weblogic.servlet.WebAppComponentRuntimeMBean");
    	  
    	  aEnvironmentInfo.put(WEB_WEBLOGIC_MBEAN,webappComp);
      }
      else{
    	  	//try to store the app context path; the last segment of the root resource path is stored
    	  	String resourcePath = null;
    	    try 
    	    {
    	      // getResource may return null, and then getPath throws NullPointerException; that is
    	      // not caught here and would end discovery.
    	      resourcePath = aCtx.getResource("/").getPath();
    	    }
    	    catch (MalformedURLException e1) 
    	    {
    	    	oLog.warn("Exception retrieving contextpath", e1); //$NON-NLS-1$
    	    }
    	     
    		if (resourcePath != null)
            {
              // The last path segment is kept as the context path, for example "/apps/prweb/"
              // splits to "", "apps", "prweb" and gives "prweb"; split drops trailing empty
              // strings. A root of "/" splits to an empty array, so no value is stored.
              final String[] tokens = resourcePath.split("/");
              if(tokens != null && tokens.length > 0)
                aEnvironmentInfo.put(WEB_APP_CONTEXTPATH,tokens[tokens.length-1]);
            }
      }
      
      //Save the WebSphere Deployment real path
      if(aCtx.getServerInfo() != null && aCtx.getServerInfo().indexOf("WebSphere") != -1)
    	  aEnvironmentInfo.put(WEB_WEBSPHERE_CONTEXTREALPATH,aCtx.getRealPath("/")); //$NON-NLS-1$

      // init_param hash
      Map theMap = null;
      String value;
      Enumeration params = aCtx.getInitParameterNames();
      // Init parameters are copied into a fresh map, so later changes to the servlet context do
      // not show up here.
      theMap = new HashMap(6);
      while (params.hasMoreElements())
      {
        String param = (String) params.nextElement();
        value = aCtx.getInitParameter(param);
        theMap.put(param,value);
      }
      aEnvironmentInfo.put(WEB_INITIALIZATION_PARAMETERS,theMap);

      String attr;
      Object attrsVal;
      // Holds the attribute values themselves, including the temp dir File, as they were when
      // discovery ran.
      theMap = new HashMap();
      Enumeration attrs = aCtx.getAttributeNames();
      while (attrs.hasMoreElements())
      {
        attr = (String) attrs.nextElement();
        attrsVal = aCtx.getAttribute(attr);
        theMap.put(attr,attrsVal);
      }
      aEnvironmentInfo.put(WEB_CONTEXT_ATTRIBUTES,theMap);
    }

    // Server environment is used as the container name when the server info string matches no
    // known prefix.
    String serverEnvironment = guessServerEnvironment();
    String servletContainer;


    // Reads WEB_SERVER_NAME_AND_VERSION, so this must run after the servlet context block has
    // filled it; without a context it returns "Unknown".
    servletContainer = guessServletContainer(aEnvironmentInfo);
    if ("Unknown".equals(servletContainer))
      servletContainer = serverEnvironment;

    aEnvironmentInfo.put(WEB_SERVER_ENVIRONMENT,serverEnvironment);
    aEnvironmentInfo.put(WEB_SERVLET_CONTAINER,servletContainer);

    // locate the JNDI contexts

    getJNDIContexts(aEnvironment,aEnvironmentInfo);

    // Check to see if this app is a core deployment or not

    aEnvironmentInfo.put(WEB_TIER_ONLY_DEPLOYMENT,"false");
    Object engineImpl = null;
    try {
	    // The delegate type and web-tier-only flag come from the class of the "Engine" delegate.
	    // The finally block always removes this probe delegate, even when it is null or the lookup
	    // threw.
	    engineImpl = WebEnvironment.getInstance().getDelegate("Engine");
	
	    if (engineImpl == null)
	    {
	      aEnvironmentInfo.put(WEB_ETIER_DELEGATE_TYPE, "none");  //$NON-NLS-1$
	      aEnvironmentInfo.put(WEB_TIER_ONLY_DEPLOYMENT, "true");  //$NON-NLS-1$
	    }
	    else
	    {
	      Class engineClass = engineImpl.getClass();
	      String engineClassName = engineClass.getName();
	      // Compared by class name, so a POJO engine is recognised without referring to its class
	      // at compile time; it counts as web-tier-only.
	      if ("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineImpl".equals(engineClassName)) //$NON-NLS-1$
	      {
	        aEnvironmentInfo.put(WEB_ETIER_DELEGATE_TYPE, "pojo"); //$NON-NLS-1$
	        aEnvironmentInfo.put(WEB_TIER_ONLY_DEPLOYMENT, "true"); //$NON-NLS-1$
	      }
	      else if (EngineBILocal.class.isAssignableFrom(engineClass))
	      {
	        aEnvironmentInfo.put(WEB_ETIER_DELEGATE_TYPE,"local"); //$NON-NLS-1$
	      }
	      else if (EngineBIRemote.class.isAssignableFrom(engineClass))
	      {
	        aEnvironmentInfo.put(WEB_ETIER_DELEGATE_TYPE,"remote"); //$NON-NLS-1$
	      }
	    }
    } catch(Exception e){
    	// On failure the delegate type stays unset and WEB_TIER_ONLY_DEPLOYMENT keeps the "false"
    	// written above.
    	oLog.error("Exception retrieving Engine delegate",e); //$NON-NLS-1$
    } finally {
    	WebEnvironment.getInstance().removeDelegate(engineImpl);
    }
  }

  /**
   * Stores the local and remote JNDI contexts under fixed keys. Either one is stored as null when
   * it cannot be obtained, and the remote lookup is only tried when a local context exists.
   */
  static void getJNDIContexts(JNDIEnvironment aEnvironment, Map aEnvironmentInfo)
  {
    String providerFactory = null;;
    String providerURL = null;;
    Context localContext = null;
    Context remoteContext = null;

    String ownName = null;
    try
    {
      // Grab the local context
      localContext = JNDIUtil.getInitialContext();

      // Get the info needed for the info message.
      Hashtable env = localContext.getEnvironment();
      providerFactory = (String) env.get(Context.INITIAL_CONTEXT_FACTORY);
      providerURL = (String) env.get(Context.PROVIDER_URL);
      try
      {
        ownName = localContext.getNameInNamespace();
      }
      catch (NamingException ignored)
      {
      }

      {
        // Placeholders are for the log message only and are not stored in the environment.
        if (providerFactory == null || providerFactory.length() == 0) {providerFactory = "<not specified>";} //$NON-NLS-1$
        if (providerURL == null || providerURL.length() == 0) {providerURL = "<not specified>";} //$NON-NLS-1$
        if (ownName == null || ownName.length() == 0) {ownName = "<not specified>";} //$NON-NLS-1$
        oLog.infoForced(StringUtils.concat(0,"Web tier using local JNDI context","\nfactory = ",providerFactory, "\n    url = ", providerURL, "\n   path = ",ownName));    //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    catch (NamingException e)
    {
      oLog.error(StringUtils.concat(0,"Web tier error retrieving local JNDI context", "\nfactory = ", providerFactory, "\n    url = ", providerURL, "\n   path = ", ownName),e); //$NON-NLS-1$ //$NON-NLS-2$
      localContext = null;
    }
    aEnvironmentInfo.put("com.lanritec.jndi_local_context", localContext); //$NON-NLS-1$

    //default engine bean name might be set in the deployment descriptor
    if (localContext != null)
    {
      String defaultBeanName = null;
      try
      {
        defaultBeanName = (String)localContext.lookup("java:comp/env/pega/defaultEngineBeanName"); //$NON-NLS-1$
      }
      catch(NamingException e) {}
      // Called with null when the deployment descriptor has no entry for the bean name.
      aEnvironment.setDefaultEngineBeanName("Web",defaultBeanName); //$NON-NLS-1$
    }

    if (localContext != null)
    {
      // Get the remote JNDI environment
      String defaultProviderRef = null;
      providerURL = null;;
      providerFactory = null;
      String jndiPrincipal = null;
      String jndiCredentials = null;
      try
      {
        defaultProviderRef = (String) localContext.lookup("java:comp/env/pega/default/jndiProviderRef"); //$NON-NLS-1$
      }
      catch (NamingException ignored)
      {
      }
      // If we have no JNDI Ref, then default to "default"
      if ((defaultProviderRef == null || defaultProviderRef.length() == 0) &&
           (defaultProviderRef == null || defaultProviderRef.length() == 0 ||
      "Unknown".equals(defaultProviderRef)))
      { defaultProviderRef = "default";} //$NON-NLS-1$

      if (defaultProviderRef != null)
      {
        // Lower-cased, so descriptor entries must use lower-case names under java:comp/env/pega/.
        defaultProviderRef = StringUtils.toLowerCase(null, defaultProviderRef);
        try
        {
          if (oLog.isInfoEnabled())
          {
            oLog.info(StringUtils.concat(0,"Using JNDI provider: ",defaultProviderRef)); //$NON-NLS-1$
          }
          providerURL = (String) localContext.lookup(StringUtils.concat(0,"java:comp/env/pega/",defaultProviderRef,"/jndiProviderURL")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (NamingException ignored)
        {
        }

        try
        {
          providerFactory = (String) localContext.lookup(StringUtils.concat(0,"java:comp/env/pega/",defaultProviderRef,"/jndiProviderFactory")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (NamingException ignored)
        {
        }
        if (providerFactory == null)
          providerFactory = guessProviderFactory(defaultProviderRef);

        // Only query these if we have the info we want.
        if ((providerURL != null) && (providerFactory != null))
        {
          try
          {
            jndiPrincipal = (String) localContext.lookup(StringUtils.concat(0,"java:comp/env/pega/",defaultProviderRef,"/jndiPrincipal")); //$NON-NLS-1$ //$NON-NLS-2$
          }
          catch (NamingException ignored)
          {
          }

          try
          {
            jndiCredentials = (String) localContext.lookup(StringUtils.concat(0,"java:comp/env/pega/",defaultProviderRef,"/jndiCredentials")); //$NON-NLS-1$ //$NON-NLS-2$
          }
          catch (NamingException ignored)
          {
          }

          // Placeholder path shown in the error log when building the remote context fails.
          ownName = "(???)"; //$NON-NLS-1$

          //
          // Grab the remote context
          //
          Hashtable env = new Hashtable();
          env.put(Context.INITIAL_CONTEXT_FACTORY, providerFactory);
          env.put(Context.PROVIDER_URL, providerURL);

          if (jndiPrincipal != null) {
            // Principal and credentials are stored encrypted in the descriptor and decrypted just
            // before use.
            jndiPrincipal = JNDIUtil.decryptCredential(jndiPrincipal);
            env.put(Context.SECURITY_PRINCIPAL, jndiPrincipal);
          }
          if (jndiCredentials != null) {
            jndiCredentials = JNDIUtil.decryptCredential(jndiCredentials);
            env.put(Context.SECURITY_CREDENTIALS, jndiCredentials);
          }

          try
          {
            remoteContext = new InitialContext(env);
          }
          catch (NamingException e)
          {
            oLog.error(StringUtils.concat(0,"Web tier error retrieving remote JNDI context","\nfactory = ",providerFactory, "\n    url = ", providerURL, "\n   path = ", ownName),e); //$NON-NLS-1$ //$NON-NLS-2$
            remoteContext = null;
          }
          if (remoteContext != null)
          {
            try
            {
              ownName = remoteContext.getNameInNamespace();
            }
            catch (NamingException ignored)
            {
            }
          }

          if (remoteContext != null)
          {
            {
              if (providerURL == null || providerURL.length() == 0) {providerURL = "<not specified>";} //$NON-NLS-1$
              if (ownName == null || ownName.length() == 0) {ownName = "<not specified>";} //$NON-NLS-1$
              oLog.infoForced(StringUtils.concat(0,"Web tier using remote JNDI context","\nfactory = ",providerFactory, "\n    url = ", providerURL, "\n   path = ", ownName));  //$NON-NLS-1$ //$NON-NLS-2$
            }
          }
        }
      }
    }
    aEnvironmentInfo.put("com.lanritec.jndi_remote_context", remoteContext); //$NON-NLS-1$
  }

  /**
   * Guess the servlet container for the specified service environment, according to server name/version
   *
   * @param   aEnvironment   service environment
   *
   * @return  servlet container string
   */
  protected static String guessServletContainer(Map aEnvironment)
  {
    String webServerName = null;
    String serverInfo = getEnvironmentString(aEnvironment,WEB_SERVER_NAME_AND_VERSION);
    if (serverInfo != null)
    {
      if (serverInfo.startsWith("IBM WebSphere")) //$NON-NLS-1$
        webServerName = "WebSphere"; //$NON-NLS-1$
      else
      {
        if (serverInfo.startsWith("WebLogic")) //$NON-NLS-1$
          webServerName = "WebLogic"; //$NON-NLS-1$
        else
        {
          if (serverInfo.startsWith("Apache Tomcat")) //$NON-NLS-1$
            webServerName = "Tomcat"; //$NON-NLS-1$
          else
          {
            // We could condense the last two into an "OrAS" token as well
            if (serverInfo.startsWith("Oracle Containers")) //$NON-NLS-1$
              webServerName = "OracleAS"; //$NON-NLS-1$
            else
            {
              if (serverInfo.startsWith("Oracle Application Server Containers")) //$NON-NLS-1$
                webServerName = "OracleAS"; //$NON-NLS-1$
            }
          }
        }
      }
    }
    if (webServerName == null)
    {
      webServerName = "Unknown"; //$NON-NLS-1$
    }

    if(oLog.isDebugEnabled()){
    	oLog.debug(StringUtils.concat(0,"using webserver = ", webServerName)); //$NON-NLS-1$
    }
    
    return webServerName;
  }

}
