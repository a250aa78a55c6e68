/*
 * Servlet that forwards its setup and every GET or POST to the snoop implementation through the
 * bridge, handing itself over as an IWebStandard. init must run first: it fills the servlet
 * context and the init-parameter map that the target reads back through the getters.
 */
package com.lanritec.belvarex.internal.web.servlet;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SnoopServletBoot extends HttpServlet implements IWebStandard
{
	private static final String VERSION = "$Id: SnoopServletBoot.java 0 2024-03-15 20:51:47Z - $";

	static final long serialVersionUID = 1605070119251920001L;

	/**
	 * Row 0 holds the target class and caller; the index constants count the rows after it, so
	 * gInitMethod 0 picks init and gPostMethod 1 picks doPost.
	 */
	private static final Object[][] gDescriptor =
	{
		{ "com.lanritec.belvarex.web.impl.SnoopServletImpl", SnoopServletBoot.class },
		{ "init", new Class[]{ HttpServlet.class } },
		{ "doPost", new Class[]{ IWebStandard.class, HttpServletRequest.class, HttpServletResponse.class } }
	};

	private static final int gInitMethod = 0;
    private static final int gPostMethod = 1;

	/**
	 * Transient, so a deserialized instance holds null here until init runs again.
	 */
	protected transient ServletContext mServletContext = null;
    protected Map mServletInitParameters = null;
    /**
     * Starts true; only setHasStaticContent changes it.
     */
    private boolean hasStaticContent = true;

    public void init() throws ServletException
    {
        mServletContext = getServletContext();
        // The target's init result must be a Map, or this cast throws ClassCastException.
        mServletInitParameters = (Map) AppServerBridgeToPega.invokeMethod(gDescriptor, gInitMethod, null, new Object[] { this });
    }

    public void doGet(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
    {
        doPost(aReq, aResp);
    }

    public void doPost(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gPostMethod, null, new Object[] {this, aReq, aResp});
    }
    
    public void setHasStaticContent(boolean hasStaticContent){
        this.hasStaticContent = hasStaticContent;
    }
    
    public boolean hasStaticContent() {
        return hasStaticContent;
    }

    public Map getServletInitParameters()
    {
        return mServletInitParameters;
    }

    public ServletContext getWebServletContext()
    {
        return mServletContext;
    }
}
