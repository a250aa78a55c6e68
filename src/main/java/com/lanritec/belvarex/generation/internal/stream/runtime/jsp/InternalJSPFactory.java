/*
 * Lends pooled page contexts to in-process JSP code. getPageContext takes an InternalPageContext
 * from JSPPageContextFactory and initializes it with the servlet, request, response, error page
 * and buffer settings. releasePageContext returns it to that pool, so each acquired context should
 * be released once.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.generation.internal.stream.JSPPageContextFactory;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * This class defines the JSP factory for non-servlet (in-process) JSP
 * execution. It hands out pooled internal page contexts.
 */
public class InternalJSPFactory
    extends JspFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: InternalJSPFactory.java 147922 2015-08-10 15:44:15Z AuthorC $");

    /**
     * One shared instance, returned by every getEngineInfo call.
     */
    private static final JSPEngineInfo oInfo = new JSPEngineInfo();

    public PageContext getPageContext(
        Servlet       aServlet, 
        ServletRequest  aRequest, 
        ServletResponse aResponse, 
        String          aErrorPageURL, 
        boolean         aNeedsSession, 
        int             aBufferSize,
        boolean         aAutoFlush)
    {
        // The pool supplies the context; initialize must run before it is handed out so it holds
        // this request's objects and not a previous user's.
        InternalPageContext ipcHandle = JSPPageContextFactory.acquire();
        try
        {
            ipcHandle.initialize(
                aServlet,
                aRequest, aResponse,
                aErrorPageURL, aNeedsSession,
                aBufferSize, aAutoFlush);
        }
        catch (IOException ioe)
        {
        }
        return ipcHandle;
    }
    
    public void releasePageContext(PageContext aContext)
    {
        // The cast accepts only InternalPageContext objects, such as those from getPageContext;
        // any other PageContext throws ClassCastException.
        JSPPageContextFactory.release((InternalPageContext)aContext);
    }

    public JspEngineInfo getEngineInfo()
    {
        return oInfo;
    }

    public static class JSPEngineInfo
    extends JspEngineInfo
    {
        public String getSpecificationVersion()
        {
            // Fixed JSP specification version reported to callers of getEngineInfo.
            return "1.2";
        }
    }

    public JspApplicationContext getJspApplicationContext(ServletContext aArg0) {
        // unsupported
        return null;
    }
}
