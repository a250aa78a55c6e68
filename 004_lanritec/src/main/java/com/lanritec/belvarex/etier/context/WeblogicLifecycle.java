/*
 * Hooks into the WebLogic application lifecycle so that, just before the application stops, the
 * enterprise-tier environment is discovered and the engine's shutdown method is invoked by class
 * and method name. Progress is printed to standard output, and any exception is printed to
 * standard error instead of being thrown, so the stop goes on.
 */
package com.lanritec.belvarex.etier.context;

import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * Weblogic application lifecycle listener that shuts down the BelvaRex
 * enterprise tier before the application stops.
 */
public class WeblogicLifecycle extends ApplicationLifecycleListener
{ public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc." ;
  
  public static final String VERSION = "$Id: WeblogicLifecycle.java,v 1.7 2006/07/10 19:15:00 olsok Exp $" ;
  
  public void preStop(ApplicationLifecycleEvent evt)
  { System.out.println("(preStop) Beginning BelvaRex shutdown...") ;
    EtierEnvironment eenv = EtierEnvironment.getInstance() ;
    try
    { eenv.runDiscovery() ;
      eenv.invokeEngine("com.lanritec.belvarex.etier.engine.EngineStartup", "shutdown") ;
      System.out.println("BelvaRex Enterprise Tier shutdown is complete.") ;
    }
    catch (Exception e)
    { try
      { System.err.println("Exception during enterprise tier shutdown") ;
        e.printStackTrace(System.err) ;
      }
      catch (Exception ex)
      { // ignore
      }
    }
  }

}
