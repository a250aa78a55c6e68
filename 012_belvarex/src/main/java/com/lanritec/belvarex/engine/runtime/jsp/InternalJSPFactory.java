/*
 * Serves page contexts from the JSPPageContextFactory pool. getPageContext takes an
 * InternalPageContext and initializes it with the servlet, request, response and page settings,
 * and releasePageContext hands it back so it can be reused. getEngineInfo returns one shared
 * object that reports specification version 1.2.
 */
package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.engine.factory.JSPPageContextFactory;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * All JSPs require a JSPFactory object and this class is it.
 * Simple in simple out.
 *
 */

public class InternalJSPFactory extends JspFactory
{

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: InternalJSPFactory.java,v 1.2 2006/04/26 21:10:58 devuser1 Exp $");

  /**
   * Holds no state, so a single static instance serves every caller.
   */
  private static final JSPEngineInfo oInfo = new JSPEngineInfo();

  /***************************************************************************************************
   ****************************  JspFactory Interface Methods  ***************************************
   ***************************************************************************************************/

  public PageContext getPageContext(Servlet aServlet,
                                    ServletRequest aRequest,
                                    ServletResponse aResponse,
                                    String aErrorPageURL,
                                    boolean aNeedsSession,
                                    int aBufferSize,
                                    boolean aAutoFlush)
  {
    // A context taken here goes back to the pool only through releasePageContext.
    InternalPageContext ipcHandle = JSPPageContextFactory.acquire();

    try
    {
      // Initialization needs a servlet with a config and a response that implements
      // StreamBuilderTools; otherwise it throws a runtime exception, which is not caught here.
      ipcHandle.initialize(aServlet,
                           aRequest,
                           aResponse,
                           aErrorPageURL,
                           aNeedsSession,
                           aBufferSize,
                           aAutoFlush);
    } catch (IOException ioEx)
    {
      // an IOException while initializing is ignored; the context is returned anyway
    }

    return ipcHandle;
  }

  public void releasePageContext(PageContext aContext)
  {
    // Only contexts made by this factory can be released; any other PageContext fails the cast
    // with ClassCastException.
    JSPPageContextFactory.release((InternalPageContext)aContext);
  }

  public JspEngineInfo getEngineInfo() { return oInfo; }

  public static class JSPEngineInfo extends JspEngineInfo
  {
    public String getSpecificationVersion()
    {
      return "1.2";
    }
  }

}
