/*
 * Servlet context listener that relays startup and shutdown events to a target listener class
 * through the bridge. The no-argument constructor targets the web app listener, and subclasses
 * pass another class name. Startup first records the container's temp directory when one is given,
 * and shutdown runs the target before stopping the bridge.
 */
package com.lanritec.belvarex.internal.web.servlet;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebAppLifeCycleListenerBoot implements ServletContextListener {
      private static final String VERSION = "$Id: WebAppLifeCycleListenerBoot.java 0 2024-03-15 20:51:47Z - $";
      private final Object[][] mDescriptor;
      private static final int gContextInitializedMethod = 0;
      private static final int gContextDestoryedMethod = 1;

      public WebAppLifeCycleListenerBoot() {
         this("com.lanritec.belvarex.web.servlet.WebAppLifeCycleListener");
      }

  protected WebAppLifeCycleListenerBoot(String contxtListenerClassName) {
		    // getClass gives the runtime class, so a subclass appears as the caller in row 0.
		    Object[][] descriptor = {
		    	{contxtListenerClassName, getClass()},
		    	{"contextInitialized", new Class[] {ServletContextEvent.class}},
		    	{"contextDestroyed", new Class[] {ServletContextEvent.class}}
		    };
		    mDescriptor = descriptor;
      }

      public void contextDestroyed(ServletContextEvent aEvent) {
          AppServerBridgeToPega.invokeMethod(mDescriptor, gContextDestoryedMethod, AppServerBridgeToPega.gNewNonCachedInstance, new Object[] {aEvent});
          // Shutdown follows the forwarded call, so the target's contextDestroyed always runs
          // before it.
          AppServerBridgeToPega.shutdown();
      }
      
      public void contextInitialized(ServletContextEvent aEvent) {
          ServletContext sctx = (aEvent == null) ? null : aEvent.getServletContext();          
          // A null event or context gives no temp dir; the attribute must be a File or the cast
          // throws.
          File tempfile = (sctx == null) ? null : (File) sctx.getAttribute(ServletContext.TEMPDIR);
          
          if (tempfile != null) 
        	  AppServerBridgeToPega.setPaaSTempDir(tempfile);

          AppServerBridgeToPega.invokeMethod(mDescriptor, gContextInitializedMethod, AppServerBridgeToPega.gNewNonCachedInstance, new Object[] {aEvent});
      }
  }
