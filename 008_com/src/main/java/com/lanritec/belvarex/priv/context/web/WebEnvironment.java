/*
 * Collects facts about the running web container into a shared key/value environment map. Stored
 * facts include servlet-context details, a temp directory, a container label, local and remote
 * JNDI contexts, and the kind of engine delegate. runDiscovery on the single shared instance is
 * the entry point. It calls the static _runDiscovery_privact either directly or through a
 * privileged action when a security manager is installed. That routine reads the servlet context
 * first, then calls guessServletContainer, which reads the server info stored in the first step.
 * It then calls getJNDIContexts before it classifies the engine delegate, and writes every result
 * under the WEB_* keys or the two JNDI context keys.
 */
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

/**
 * Used as a singleton whose discovered values live in the environment map inherited from
 * JNDIEnvironment; the class only fills that map.
 */
public class WebEnvironment extends JNDIEnvironment
{
  private static final String VERSION = ModuleVersion.register("$Id: WebEnvironment.java 46319 2013-02-13 21:45:20Z JaneDoe $");

  static final LogHelper oLog = new LogHelper(WebEnvironment.class);
  
  private static final WebEnvironment gInstance = new WebEnvironment();

  public static final String WEB_CONTEXT_ATTRIBUTES = "com.lanritec.web.context_attributes";
  public static final String WEB_INITIALIZATION_PARAMETERS = "com.lanritec.web.initialization_parameters";
  public static final String WEB_REAL_RESOURCE_ROOT_PATH = "com.lanritec.web.real_resource_root_path";
  public static final String WEB_SERVER_ENVIRONMENT = "com.lanritec.web.server_environment";
  public static final String WEB_SERVER_NAME_AND_VERSION = "com.lanritec.web.server_name_and_version";
  public static final String WEB_SERVLET_API_VERSION = "com.lanritec.web.servlet_api_version";
  public static final String WEB_SERVLET_CONTAINER = "com.lanritec.web.servlet_container";
  public static final String WEB_TEMPDIR = "com.lanritec.web.tempdir";
  public static final String WEB_TEMPDIR_NAME = "com.lanritec.web.tempdir_name";

  /**
   * Discovery stores "none", "pojo", "local" or "remote" here, or nothing when the delegate class
   * matches none of its checks; the web-tier-only key holds the strings "true" or "false", not
   * Booleans.
   */
  public static final String WEB_ETIER_DELEGATE_TYPE = "com.lanritec.web.etier_delegate_type";
  public static final String WEB_TIER_ONLY_DEPLOYMENT = "com.lanritec.web.web_tier_only";  
  public static final String WEB_IS_ETIER_USABLE = "com.lanritec.web.is_etier_usable";  
  public static final String WEB_ETIER_INIT_INFO = "com.lanritec.web.etier_init_info";
  public static final String WEB_CONTAINER_NODE_NAME = "com.lanritec.web.container.node.name";
  
  // context path of the web application
  public static final String WEB_APP_CONTEXTPATH = "com.lanritec.web.app.context.path";

  // WebLogic's WebAppComponentRuntimeMBean taken from the servlet context
  public static final String WEB_WEBLOGIC_MBEAN = "com.lanritec.web.weblogic.mbean";


  // WebSphere only: real path of the servlet context
  public static final String WEB_WEBSPHERE_CONTEXTREALPATH = "com.lanritec.websphere.contextrealpath";

  // property indicating the app is getting initialized through servletunit
  public static final String WEB_INITIALIZING_THROUGH_SERVLETUNIT ="com.lanritec.junit.servletunit";
  
  // Property to specify if the application is deployed in Pega cloud or is an on-premise deployment
  public static final String IS_PEGA_CLOUD = "isPegaCloud";

  private static final boolean bGuessRemoteJNDIProvider = false;
  
  
  /**
   * Private so that gInstance, created during class initialisation, is the only instance.
   */
  private WebEnvironment() {}
  
  public static WebEnvironment getInstance()
  {
    return gInstance;
  }

  @Override
  public void runDiscovery()
  {
    // With a null context every servlet-context step is skipped, and only the container guess, the
    // JNDI contexts and the delegate checks run.
    runDiscovery(null);
  }  

  public synchronized void runDiscovery(ServletContext aCtx)
  {
    // Discovery fills the map once; a non-empty map returns at once unless it holds the
    // servletunit marker key, which lets a test harness run discovery again.
    if (mEnvironment.size() > 0 && !mEnvironment.containsKey("com.lanritec.junit.servletunit"))
      return;
    
    // Final copies so they can be handed to the privileged-action object built below.
    final Map theEnvironment = mEnvironment;
    final JNDIEnvironment jeReference = this;

    // The same three values go to either path, so both write into this instance's map.
    if (System.getSecurityManager() == null) // common case ...
      _runDiscovery_privact(aCtx, jeReference, theEnvironment);
    else
      AccessController.doPrivileged(new WebEnvironmentClosure(this, aCtx, jeReference, theEnvironment));

    // Called after either path has written its entries.
    clearStringForm();        
  }

  protected static void _runDiscovery_privact(ServletContext aCtx, JNDIEnvironment aEnvironment, Map aEnvironmentInfo)
  {     
    // Obtain misc info from the servlet context ...
    if (aCtx != null)
    {
      // Built from the context's major and minor numbers, so 3 and 1 give the string "3.1".
      aEnvironmentInfo.put(WEB_SERVLET_API_VERSION, "" + aCtx.getMajorVersion() + "." + aCtx.getMinorVersion());
      // Unlike the value stored for the servlet-container-specific key further down, this real
      // path is normalised first.
      aEnvironmentInfo.put(WEB_REAL_RESOURCE_ROOT_PATH, ConfigFinder.normalizeFileSpec(aCtx.getRealPath("/")));
      aEnvironmentInfo.put(WEB_SERVER_NAME_AND_VERSION, aCtx.getServerInfo());
            
      // Standard servlet attribute naming the container's per-application temp directory; it may
      // be absent, which the else branch handles.
      File tempfile = (File) aCtx.getAttribute("javax.servlet.context.tempdir");
      aEnvironmentInfo.put(WEB_TEMPDIR, tempfile);
      if (tempfile != null)
      {
        String tempFileName = ConfigFinder.normalizeFileSpec(tempfile.toString());
        aEnvironmentInfo.put(WEB_TEMPDIR_NAME, tempFileName);
      }
      else
      {
        // No temp directory from the servlet container: fall back to pr_temp under java.io.tmpdir
        String tempPath = System.getProperty("java.io.tmpdir");
        // With java.io.tmpdir of "/tmp" and a "/" separator this builds "/tmp/pr_temp/", which is
        // then normalised before it is stored.
        tempfile = new File(StringUtils.concat(0, tempPath, File.separator, "pr_temp", File.separator));
        String tempFileName = ConfigFinder.normalizeFileSpec(tempfile.toString());
        aEnvironmentInfo.put(WEB_TEMPDIR_NAME, tempFileName );
        // In this branch the stored File is rebuilt from the normalised name, while the branch
        // above stores the container's File unchanged.
        aEnvironmentInfo.put(WEB_TEMPDIR, new File(tempFileName));
        oLog.infoForced("No tempdir supplied by servlet context, using" + tempFileName);
      }
      // Set server container name information  ...
            
      if (aCtx.getServerInfo()!= null && aCtx.getServerInfo().indexOf("WebLogic") != -1)
      {
        Object webappComp = null;
                
        // Stored as returned, so the map entry is null when the attribute is absent.
        webappComp = aCtx.getAttribute("weblogic.servlet.WebAppComponentRuntimeMBean");
                    
        aEnvironmentInfo.put(WEB_WEBLOGIC_MBEAN, webappComp);
              
      }
      else
      {
        // Find the context path to the app server resources.
        String resourcePath = null;
        try {
          // Only the path part of the URL is kept; a MalformedURLException is logged and leaves
          // resourcePath null, so no context path is stored.
          resourcePath = aCtx.getResource("/").getPath();
        } catch (MalformedURLException e1) {
          oLog.warn("Exception retrieving contextpath", e1);
        }
        if(resourcePath != null){
          // this is actually contextpath
          String[] tokens = resourcePath.split("/");
          // The contextpath is the last portion of the resource path that is not null.
          if(tokens != null && tokens.length > 0){
            // String.split drops trailing empty strings, so "/opt/apps/myapp/" splits to "",
            // "opt", "apps", "myapp", and "myapp" is stored.
            aEnvironmentInfo.put(WEB_APP_CONTEXTPATH, tokens[tokens.length -1]);
          }
        }
      }

      // An independent substring test, not an else of the test above, and it stores the raw real
      // path without normalising it.
      if (aCtx.getServerInfo()!= null && aCtx.getServerInfo().indexOf("WebSphere") != -1) 
      {
        aEnvironmentInfo.put(WEB_WEBSPHERE_CONTEXTREALPATH, aCtx.getRealPath("/"));
      } 
      // initialize init params
        
      Map theMap = null;
      Enumeration params = aCtx.getInitParameterNames();
      // Maps each init parameter name to its string value; 6 is only the starting capacity.
      theMap = new HashMap(6);
      while (params.hasMoreElements()) 
      {
        String param = (String) params.nextElement();
        String value = aCtx.getInitParameter(param);
        theMap.put(param, value);
      }
      aEnvironmentInfo.put(WEB_INITIALIZATION_PARAMETERS, theMap);
      // A fresh map keeps context attributes apart from init parameters; attribute values are
      // stored as the objects the context returns.
      theMap = new HashMap();
      Enumeration attrs = aCtx.getAttributeNames();
      while (attrs.hasMoreElements()) 
      {
        String attr = (String) attrs.nextElement();
        Object value = aCtx.getAttribute(attr);
        theMap.put(attr, value);
      }
      aEnvironmentInfo.put(WEB_CONTEXT_ATTRIBUTES, theMap);
    }
    // Runs even when aCtx is null, so the container keys are always written.
    String serverEnvironment = guessServerEnvironment();
    String servletContainer = guessServletContainer(aEnvironmentInfo);
    // When no server-info prefix matches, the general server-environment guess is used as the
    // container label instead of "Unknown".
    if ("Unknown".equals(servletContainer))
      servletContainer = serverEnvironment;
        
    aEnvironmentInfo.put(WEB_SERVER_ENVIRONMENT, serverEnvironment);
    aEnvironmentInfo.put(WEB_SERVLET_CONTAINER, servletContainer);
    
    // Stores both JNDI context keys, each possibly null, before the engine delegate is fetched.
    getJNDIContexts(aEnvironment, aEnvironmentInfo);

    // Default that only the "none" and "pojo" branches below change to "true".
    aEnvironmentInfo.put(WEB_TIER_ONLY_DEPLOYMENT, "false");
    Object engineImpl = null;
    try
    {

      // The delegate is fetched only to inspect its class and is handed back in the finally block.
      engineImpl = WebEnvironment.getInstance().getDelegate("Engine");
 
      if (engineImpl == null)
      {
        aEnvironmentInfo.put(WEB_ETIER_DELEGATE_TYPE, "none");
        aEnvironmentInfo.put(WEB_TIER_ONLY_DEPLOYMENT, "true");
      }
      else
      {
        Class engineClass = engineImpl.getClass();
        String engineClassName = engineClass.getName();
        // An exact class-name match, checked before the interface tests, so this class is reported
        // as "pojo" even if it also implements one of those interfaces.
        if ("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineImpl".equals(engineClassName))
        {
          aEnvironmentInfo.put(WEB_ETIER_DELEGATE_TYPE, "pojo");  
          aEnvironmentInfo.put(WEB_TIER_ONLY_DEPLOYMENT, "true");              
        }
        else if (EngineBILocal.class.isAssignableFrom(engineClass))
        {
          // Local is tested before remote, so a class implementing both counts as "local"; a class
          // matching neither leaves the delegate type unset and web-tier-only "false".
          aEnvironmentInfo.put(WEB_ETIER_DELEGATE_TYPE, "local");
        }
        else if (EngineBIRemote.class.isAssignableFrom(engineClass))
        {
          aEnvironmentInfo.put(WEB_ETIER_DELEGATE_TYPE, "remote");
        }    
      }
    }
    catch (Exception e)
    {
      oLog.error("Exception retrieving Engine delegate", e);
      // Leaves the delegate type unset; the finally block still runs.
      return;
    }
    finally
    {
      // Runs on every outcome, including when engineImpl is still null.
      WebEnvironment.getInstance().removeDelegate(engineImpl);      
    }
  }  
  
  /**
   * Opens the local JNDI context and, through it, an optional remote one described by entries
   * under java:comp/env/pega/<provider>/. It stores both under fixed keys, with null for any
   * context that could not be opened, and records the default engine bean name for the "Web" tier.
   */
  static void getJNDIContexts(JNDIEnvironment aEnvironment, Map aEnvironmentInfo)
  {
    Context localContext = null;
    Context remoteContext = null;

    String providerURL = null;
    String providerFactory = null;
    String ownName = null;
    
    try 
    {
      localContext = JNDIUtil.getInitialContext();
      
      Hashtable env = localContext.getEnvironment();
      providerFactory = (String)env.get(Context.INITIAL_CONTEXT_FACTORY);
      providerURL = (String)env.get(Context.PROVIDER_URL);
      try
      {
        // A failure here only leaves the name unset for the log line.
        ownName = localContext.getNameInNamespace();
      }
      catch (NamingException e) {}

      // The placeholders are only for the log message below and are not stored.
      if (providerFactory == null || providerFactory.length() == 0)
        providerFactory = "<not specified>";
      if (providerURL == null || providerURL.length() == 0)
        providerURL = "<not specified>";
      if (ownName == null || ownName.length() == 0)
        ownName = "<not specified>";
      oLog.infoForced(
          StringUtils.concat
          (0,
              "Web tier using local JNDI context", 
              "\nfactory = ", providerFactory, 
              "\n    url = ", providerURL,
              "\n   path = ", ownName
          )
      );
    }
    catch (NamingException e)
    {
      // Logs whatever values were read before the failure, so some may print as null.
      oLog.error(
          StringUtils.concat
          (0,
              "Web tier error retrieving local JNDI context", 
              "\nfactory = ", providerFactory, 
              "\n    url = ", providerURL,
              "\n   path = ", ownName
          ),
          e
      );
      
      localContext = null;
    }

    // Stored even when null so readers can tell the lookup failed.
    aEnvironmentInfo.put("com.lanritec.jndi_local_context", localContext);
    
    if (localContext != null)
    {
      // look up the default engine bean name for the web tier

      String defaultBeanName = null;
      try
      {
        // A missing entry is ignored, so null is passed on as the default bean name.
        defaultBeanName = (String)localContext.lookup("java:comp/env/pega/defaultEngineBeanName");
      }
      catch (NamingException e) {}  
      aEnvironment.setDefaultEngineBeanName("Web", defaultBeanName);
    }
    
    // Optionally try to use remote JNDI context to create a delegate to the engine
    
    if (localContext != null)
    {
      String defaultProviderRef = null;
      // Reset because from here on these variables describe the remote provider, not the local
      // context.
      providerURL = null;
      providerFactory = null;

      String jndiPrincipal = null;
      String jndiCredentials = null;
      try
      {
          defaultProviderRef = (String)localContext.lookup("java:comp/env/pega/default/jndiProviderRef");
      } catch (NamingException e)
      {
      }
      // Only a null or empty reference becomes "default"; any other value, including "Unknown", is
      // kept as read.
      if ((defaultProviderRef == null || defaultProviderRef.length() == 0) && (defaultProviderRef == null || defaultProviderRef.length() == 0 || "Unknown".equals(defaultProviderRef)))
      {
        defaultProviderRef = "default";
      }

      // After the step above the reference is never null here.
      if (defaultProviderRef != null)
      {
        // Lowercased before building lookup names, so "Default" reads
        // "java:comp/env/pega/default/jndiProviderURL".
        defaultProviderRef = StringUtils.toLowerCase(null, defaultProviderRef);
        try
        {
          if (oLog.isInfoEnabled())
            oLog.info(StringUtils.concat(0, "Using JNDI provider: " , defaultProviderRef));
          providerURL = (String)localContext.lookup(StringUtils.concat(0, "java:comp/env/pega/",  defaultProviderRef, "/jndiProviderURL"));
        } catch (NamingException e)
        {
        }
        
        try
        {
          providerFactory = (String)localContext.lookup(StringUtils.concat(0, "java:comp/env/pega/", defaultProviderRef, "/jndiProviderFactory"));
        } catch (NamingException e)
        {
        }

        // When no factory is configured it is derived from the provider reference; the URL has no
        // such fallback.
        if (providerFactory == null)
          providerFactory = guessProviderFactory(defaultProviderRef);
        
        // Without both a URL and a factory no remote context is attempted and null is stored.
        if (providerURL != null && providerFactory != null)
        {
          try
          {
            jndiPrincipal = (String)localContext.lookup(StringUtils.concat(0, "java:comp/env/pega/", defaultProviderRef, "/jndiPrincipal"));  
          } catch (NamingException e){}
          try
          {
            jndiCredentials = (String)localContext.lookup(StringUtils.concat(0, "java:comp/env/pega/", defaultProviderRef, "/jndiCredentials"));
          } catch (NamingException e){}
          
          // Placeholder shown in the error log when the context cannot be created.
          ownName = "(???)";
          Hashtable env = new Hashtable();
          env.put(Context.INITIAL_CONTEXT_FACTORY, providerFactory);
          env.put(Context.PROVIDER_URL, providerURL);
          if (jndiPrincipal != null)
          {
            // Principal and credentials are stored in JNDI in a form that
            // JNDIUtil.decryptCredential turns into the values the factory is given.
            jndiPrincipal = JNDIUtil.decryptCredential(jndiPrincipal);
            env.put(Context.SECURITY_PRINCIPAL, jndiPrincipal);
          }
          if (jndiCredentials != null)
          {
            jndiCredentials = JNDIUtil.decryptCredential(jndiCredentials);
            env.put(Context.SECURITY_CREDENTIALS, jndiCredentials);
          
          }
          
          try
          {
            // A failure here is logged, and the remote key is set to null.
            remoteContext = new InitialContext(env);
          }
          catch (NamingException e)
          {
            oLog.error(StringUtils.concat(0,
                    "Web tier error retrieving remote JNDI context", 
                    "\nfactory = ", providerFactory, 
                    "\n    url = ", providerURL, 
                    "\n   path = ", ownName
                  ), e
               );
            
            remoteContext = null;
          }
          if (remoteContext != null)
          {
            try {
              ownName = remoteContext.getNameInNamespace();
            }
            catch (NamingException e) {}


            if (remoteContext != null)
            {
              if (providerURL == null || providerURL.length() == 0)
                providerURL = "<not specified>";
              if (ownName == null || ownName.length() == 0)
                ownName = "<not specified>";
              oLog.infoForced(StringUtils.concat(0,
                      "Web tier using remote JNDI context", 
                      "\nfactory = ", providerFactory, 
                      "\n    url = ", providerURL, 
                      "\n   path = ", ownName
                  )
               );
            }
          }
        }
      }
    }
    
    // Null unless a remote InitialContext was created above.
    aEnvironmentInfo.put("com.lanritec.jndi_remote_context", remoteContext);
  }
  
  /**
   * Turns the stored server-info string into a short container label by prefix. Two different
   * prefixes map to the same label, and anything unmatched, including a missing entry, gives
   * "Unknown", which the caller replaces with the server-environment guess.
   */
  protected static String guessServletContainer(Map aEnvironment)
  {
    String webServerName = null;
    String serverInfo = getEnvironmentString(aEnvironment, WEB_SERVER_NAME_AND_VERSION);
    if (serverInfo != null)
    {
      // These are prefix tests, while the discovery routine tests the same kind of names as
      // substrings, so the two can disagree for one server-info string.
      if (serverInfo.startsWith("IBM WebSphere"))
      {
        webServerName = "WebSphere";
      }
      else if (serverInfo.startsWith("WebLogic"))
      {
        webServerName = "WebLogic";
      }
      else if (serverInfo.startsWith("Apache Tomcat"))
      {
        webServerName = "Tomcat";
      }
      else if (serverInfo.startsWith("Oracle Containers"))
      {
        webServerName = "OracleAS";
      }
      else if (serverInfo.startsWith("Oracle Application Server Containers"))
      {
        webServerName = "OracleAS";
      }
    }

    // Never returns null, so callers can compare the result by equality.
    if (webServerName == null)
      webServerName = "Unknown";

    if (oLog.isDebugEnabled())
      oLog.debug(StringUtils.concat(0, "using webserver = " , webServerName));
    
    return webServerName;
  }

}
