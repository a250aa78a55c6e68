/*
 * Holds the one in-container environment instance and fills its shared environment map on the
 * first discovery call. Discovery records a default engine bean name from settings and looks up
 * the local JNDI initial context. It logs that context's factory, provider URL and namespace path,
 * then stores the context and a guessed application server environment in the map. Callers get the
 * instance through getInstance and call runDiscovery before relying on map entries; once the map
 * holds any entry, later calls return at once.
 */
package com.lanritec.belvarex.etier.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * In-container implementation of environment context.
 */
public class EtierEnvironment extends JNDIEnvironment
{ public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc." ;
  
  public static final String VERSION = ModuleVersion.register("$Id: EtierEnvironment.java,v 1.9 2006/12/29 18:50:16 olsok Exp $") ;


  private static final LogHelper oLog = new LogHelper(EtierEnvironment.class) ;

  /**
   * Created when the class loads; the private constructor keeps this the only instance getInstance
   * can return.
   */
  private static final EtierEnvironment gInstance = new EtierEnvironment() ;
  
  private EtierEnvironment()
  { 
  }
  
  public static EtierEnvironment getInstance()
  { return gInstance ;
  }  

  /**
   * Key under which runDiscovery stores the result of guessServerEnvironment in the environment
   * map.
   */
  public static final String APP_SERVER_ENVIRONMENT = "com.lanritec.ejb.server_environment" ;
  
  @Override
  public synchronized void runDiscovery()
  { // Nothing to do if the environment is already populated
    // Any existing entry counts as discovery already done, so a second call leaves the stored
    // context and server guess unchanged; the method being synchronized keeps two first callers
    // from both populating the map.
    if (mEnvironment.size() > 0)
    { return ;
    }
    
    String defaultBeanName = Settings.getSetting("initialization/defaultenginebeanname") ;
    
    setDefaultEngineBeanName("Enterprise", defaultBeanName) ;

    // These start as null so the error log in the catch block can show whatever was read before
    // the failure, e.g. a factory but a null url.
    Context local = null ;
    String sProvURL = null,
           sFactory = null,
           sPath = null ;
    try
    { local = JNDIUtil.getInitialContext() ;
      Hashtable env = local.getEnvironment() ;
      sFactory = (String)env.get(Context.INITIAL_CONTEXT_FACTORY) ;
      sProvURL = (String)env.get(Context.PROVIDER_URL) ;
      
      // The name in namespace is optional; a failure to retrieve it is ignored
      try
      { sPath = local.getNameInNamespace() ;
      }
      catch (NamingException ne)
      { }
      // The placeholders only feed the log message below; they are never stored in the environment
      // map.
      if (sFactory == null || sFactory.length() == 0)
      { sFactory = "<not specified>" ;
      }
      if (sProvURL == null || sProvURL.length() == 0)
      { sProvURL = "<not specified>" ;
      }
      if (sPath == null || sPath.length() == 0)
      { sPath = "<not specified>" ;
      }
      oLog.infoForced(StringUtils.concat( 0, "Enterprise tier using local JNDI context",
                                          "\nfactory = ", sFactory,
                                          "\n    url = ", sProvURL,
                                          "\n   path = ", sPath)) ;
    }
    catch (NamingException ne)
    { oLog.error(StringUtils.concat( 0, "Enterprise tier error retrieving local JNDI context",
                                     "\nfactory = ", sFactory,
                                     "\n    url = ", sProvURL,
                                     "\n   path = ", sPath),
                 ne) ;
      local = null ;
    }
    
    // Stored even when the lookup failed, in which case the value is null.
    mEnvironment.put("com.lanritec.jndi_local_context", local) ;

    // Record the guessed application server environment
    mEnvironment.put(APP_SERVER_ENVIRONMENT, guessServerEnvironment()) ;

    // Clear the string form and caches
    clearStringForm() ;
    // Done after the new entries are in place so nothing built from the earlier, empty map
    // survives.
    clearCaches() ;
  }

}
