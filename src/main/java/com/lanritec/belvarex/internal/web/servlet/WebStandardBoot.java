/*
 * Base servlet that sends every request to an implementation class through the bridge, choosing
 * between the subclass-named main target and a fixed remote gateway target. init must run before
 * any request: it starts both targets and keeps the init-parameter map each returns. GET, PUT,
 * PATCH and DELETE all funnel into doPost, which picks the target by the remotesystemid header,
 * while OPTIONS asks the main target first and falls back to the container default. The getters
 * let the targets read this servlet's context, parameters and static-content flag back through
 * IWebStandard.
 */
package com.lanritec.belvarex.internal.web.servlet;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.internal.bootstrap.interfaces.IWebStandard;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebStandardBoot extends HttpServlet implements IWebStandard 
{
	private static final String VERSION = "$Id: WebStandardBoot.java 0 2024-03-15 20:51:47Z - $";

	static final long serialVersionUID = 1605070119251920001L;
	private static final String METHOD_PATCH = "PATCH";
	private static final String REMOTE_CLASS_NAME = "com.lanritec.belvarex.web.impl.RemoteGatewayImpl";

	/**
	 * Transient and final, so a deserialized instance holds null descriptors; both are set only in
	 * the constructor.
	 */
	private final transient Object[][] mDescriptor;
	private final transient Object[][] mRemoteDescriptor;

	/**
	 * These indexes count method rows after row 0, so 0 picks init and 1 picks doPostInner in the
	 * main descriptor but doPost in the remote one; 2 exists only in the main one.
	 */
	private static final int gInitMethod = 0;
	private static final int gPostMethod = 1;
	private static final int gOptionsMethod = 2;

	public WebStandardBoot() {
		this("com.lanritec.belvarex.web.impl.WebStandardImpl");
	}

	protected WebStandardBoot(String className) 
	{
		// The class name given to the constructor goes in row 0 with the runtime class, so a
		// subclass changes only the main target; the remote rows are the same for every subclass.
		Object[][] Descriptor = 
		{
			{ className, getClass() },
			{ "init", new Class[]{ HttpServlet.class } },
			{ "doPostInner", new Class[]{ IWebStandard.class, HttpServletRequest.class, HttpServletResponse.class }},
			{ "doOptionsInner", new Class[]{ IWebStandard.class, HttpServletRequest.class, HttpServletResponse.class } }
		};
		mDescriptor = Descriptor;
		Object[][] remoteDescriptor =
		{
		    { REMOTE_CLASS_NAME, getClass() },
		    { "init", new Class<?>[]{ HttpServlet.class } },
		    { "doPost", new Class<?>[]{ IWebStandard.class, HttpServletRequest.class, HttpServletResponse.class } }
		};
		mRemoteDescriptor = remoteDescriptor;
	}

	protected transient ServletContext mServletContext = null;
	protected Map mServletInitParameters = null;
	protected Map mRemoteServletInitParameters = null;
	private boolean hasStaticContent = true;

    public void init() throws ServletException
    {
        mServletContext = getServletContext();
        mServletInitParameters = (Map) AppServerBridgeToPega.invokeMethod(mDescriptor, gInitMethod, AppServerBridgeToPega.gNewNonCachedInstance, new Object[] { this });
        // Both targets are started on every init, and each result must be a Map or the cast throws
        // ClassCastException.
        mRemoteServletInitParameters = (Map) AppServerBridgeToPega.invokeMethod(mRemoteDescriptor, gInitMethod, AppServerBridgeToPega.gNewNonCachedInstance, new Object[] { this });
    }

    public void doGet(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
    {
        doPost(aReq, aResp);
    }


    public void doPut(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
    {
        doPost(aReq, aResp);
    }

    public void doPatch(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
    {
        doPost(aReq, aResp);
    }

    public void doDelete(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
    {
        doPost(aReq, aResp);
    }

    public void doPost(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
    {
        // Any value of remotesystemid, even an empty one, sends the request to the remote gateway;
        // only a missing header keeps it on the main target.
        if(isRemoteRequest(aReq))
        {
            AppServerBridgeToPega.invokeMethod(mRemoteDescriptor, gPostMethod, AppServerBridgeToPega.gNewNonCachedInstance, new Object[] {this, aReq, aResp});
        }
        else
        {
            AppServerBridgeToPega.invokeMethod(mDescriptor, gPostMethod, AppServerBridgeToPega.gNewNonCachedInstance, new Object[] {this, aReq, aResp});
        }
    }

    @Override
    public void doOptions(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException, IOException
    {
        AppServerBridgeToPega.invokeMethod(mDescriptor, gOptionsMethod, AppServerBridgeToPega.gNewNonCachedInstance, new Object[] {this, aReq, aResp});
        // The fallback builds its Allow header from the overridden doXxx methods, so it never
        // lists PATCH.
        if (!aResp.containsHeader("Access-Control-Allow-Origin"))
        {
            // If the response doesn't have the "Access-Control-Allow-Origin", call base HttpServlet implementation
            // Else we'll return the same response as we got from the Pega
            super.doOptions(aReq, aResp); // Automatically calculate allowed methods
        }
    }

    @Override
    public void service(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException, IOException
    {
        // HttpServlet does not dispatch PATCH on its own
        if (METHOD_PATCH.equals(aReq.getMethod()))
        {
            doPatch(aReq, aResp);
        }
        else
        {
            // Anything other than an exact uppercase PATCH goes to the standard dispatch, so a
            // lowercase patch ends up there and, being an unknown method, gets a not-implemented
            // error.
            super.service(aReq, aResp);
        }
    }

    private boolean isRemoteRequest(HttpServletRequest aReq)
    {
        return aReq.getHeader("remotesystemid") != null;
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

	public Map getRemoteServletInitParameters()
	{
		return mRemoteServletInitParameters;
	}

    public ServletContext getWebServletContext()
    {
        return mServletContext;
    }
}
