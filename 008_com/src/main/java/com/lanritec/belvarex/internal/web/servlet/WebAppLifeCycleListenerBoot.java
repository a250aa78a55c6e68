/*
 * Forwards web application start and stop events to a listener class loaded through
 * AppServerBridgeToPega, named by default or by a subclass. On start it first passes the
 * container's temporary directory to the bridge. On stop it forwards the event and then shuts the
 * bridge down.
 */
package com.lanritec.belvarex.internal.web.servlet;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/*
 * Boot listener that forwards the web application life cycle events to the
 * listener implementation through AppServerBridgeToPega.
 */
public class WebAppLifeCycleListenerBoot implements ServletContextListener
{
  private static final String VERSION = "$Id: WebAppLifeCycleListenerBoot.java 91647 2014-06-02 13:07:03Z ChrisTaylor $";

  /**
   * Built per instance so a subclass can name its own implementation class; indexes 0 and 1 select
   * the contextInitialized and contextDestroyed rows that follow the class row.
   */
  final private Object [][]  mDescriptor;

  private static final int gContextInitializedMethod = 0;
  private static final int gContextDestoryedMethod = 1;

  
  public WebAppLifeCycleListenerBoot()
  {
    this("com.lanritec.belvarex.web.servlet.WebAppLifeCycleListener");
  }
  
  protected WebAppLifeCycleListenerBoot(String contxtListenerClassName)
  {
	    Object [][] descriptor =
	    {
	      { contxtListenerClassName, this.getClass() },
	      { "contextInitialized",  new Class[] { ServletContextEvent.class } },
	      { "contextDestroyed",    new Class[] { ServletContextEvent.class } },
	    };                    
	    mDescriptor = descriptor;
  }
  
  /* (non-Javadoc)
   * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
   */
  public void contextDestroyed(ServletContextEvent arg0)
  {
    AppServerBridgeToPega.invokeMethod(mDescriptor,gContextDestoryedMethod,AppServerBridgeToPega.gNewNonCachedInstance,new Object[] { arg0 });
    // Shutdown comes after the forwarded call, so the implementation receives the destroyed event
    // before the bridge is shut down.
    AppServerBridgeToPega.shutdown();
  }

  /* (non-Javadoc)
   * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
   */
  public void contextInitialized(ServletContextEvent aEvent)
  {
    // The null checks let a null event or a missing TEMPDIR attribute skip setPaaSTempDir while
    // the event is still forwarded.
    ServletContext sctx = aEvent == null ? null : aEvent.getServletContext();
    File tempfile = sctx == null ? null : (File)sctx.getAttribute(ServletContext.TEMPDIR);
    if (tempfile != null)
    {
      AppServerBridgeToPega.setPaaSTempDir(tempfile);
    }
    AppServerBridgeToPega.invokeMethod(mDescriptor,gContextInitializedMethod,AppServerBridgeToPega.gNewNonCachedInstance,new Object[] { aEvent });
  }
}
