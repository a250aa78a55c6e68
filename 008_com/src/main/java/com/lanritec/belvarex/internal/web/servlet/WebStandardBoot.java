/*
 * Serves GET, PUT, PATCH, DELETE and POST by handing each to the implementation's doPost through
 * AppServerBridgeToPega, and sends OPTIONS to its doOptions. The servlet passes itself as the
 * IWebStandard argument, so the implementation can read back the servlet context, the init
 * parameters and the static content flag through the getters at the end. init stores the context
 * and the init parameter Map returned by the implementation, and both getters return null until
 * init has run.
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

/*
 * Boot servlet that forwards init, request and OPTIONS handling to the
 * IWebStandard implementation through AppServerBridgeToPega.
 */

public class WebStandardBoot extends HttpServlet implements IWebStandard
{
	 private static final String VERSION = "$Id: WebStandardBoot.java 122593 2015-01-30 16:18:42Z SamLee $";
	
	static final long serialVersionUID = 1605070119251920001l;
	
	private static final String METHOD_PATCH = "PATCH";

	/**
	 * Transient because HttpServlet is Serializable; indexes 0, 1 and 2 select the init, doPost
	 * and doOptions rows that follow the class row.
	 */
	final private transient Object [][]  mDescriptor;

	private transient static final int gInitMethod = 0;
	private transient static final int gPostMethod = 1;
	private transient static final int gOptionsMethod = 2;
	
	public WebStandardBoot()
	{		
		this("com.lanritec.belvarex.web.impl.WebStandardImpl");
	} 
	
	/**
	 * Subclasses pass a different implementation class name; this.getClass() records the actual
	 * runtime class in the descriptor.
	 */
	protected WebStandardBoot(String className)
	{
	    Object [][] descriptor =
	    {
	      { className, this.getClass() },
	      { "init",  new Class[] { HttpServlet.class } },
	      { "doPost", new Class[] { IWebStandard.class, HttpServletRequest.class, HttpServletResponse.class } },
	      { "doOptions", new Class[] { IWebStandard.class, HttpServletRequest.class, HttpServletResponse.class } },
	    };                    
	    mDescriptor = descriptor;
	}  
	
	protected transient ServletContext mServletContext = null;
	protected Map mServletInitParameters = null;
	/**
	 * Starts true and changes only through setHasStaticContent.
	 */
	private boolean hasStaticContent = true;	
	
	@Override
	public void init() throws ServletException
	{
		mServletContext = this.getServletContext();
		// The implementation's init result is cast to Map and kept as the value
		// getServletInitParameters returns.
		mServletInitParameters = (Map) AppServerBridgeToPega.invokeMethod(mDescriptor,gInitMethod,null,new Object[] {this});
	}
	
	@Override
	public void doGet(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
	{      
		// Each HTTP verb below funnels into doPost, so the implementation receives all of them
		// through one method and can read the verb from the request.
		doPost(aReq, aResp);
	}
	
	/**
	 * PUT requests are handled the same way as POST requests.
	 */
	@Override
	public void doPut(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
	{
		doPost(aReq, aResp);
	}

	public void doPatch(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
	{
		doPost(aReq, aResp);
	}

	@Override
	public void doDelete(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
	{
		doPost(aReq, aResp);
	}

	@Override
	public void doPost(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException
	{     
		AppServerBridgeToPega.invokeMethod(mDescriptor,gPostMethod,null,new Object[] { this, aReq, aResp });
	}

	@Override
	public void doOptions(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException, IOException {
		//The implementation handles OPTIONS first (e.g. adding the CORS headers); the default
		//HttpServlet handling only runs when no Access-Control-Allow-Origin header was set.

		AppServerBridgeToPega.invokeMethod(mDescriptor,gOptionsMethod,null,new Object[] { this, aReq, aResp });
		if(!aResp.containsHeader("Access-Control-Allow-Origin")) {
			// The default HttpServlet handling writes an Allow header built from the do methods
			// this class overrides.
			super.doOptions(aReq,aResp);
		}
	}

	
	@Override
	public void service(HttpServletRequest aReq, HttpServletResponse aResp) throws ServletException, IOException
	{
		// HttpServlet.service has no branch for PATCH and answers it as not implemented, so PATCH
		// is routed to doPatch here before the default dispatch.
		if( METHOD_PATCH.equals( aReq.getMethod() ) )
		{
			this.doPatch( aReq, aResp );
		}
		else
		{
			super.service( aReq, aResp );
		}
	}
	
	@Override
	public void setHasStaticContent(boolean hasStaticContent)
	  {
	    this.hasStaticContent = hasStaticContent;
	  }
	  
	  @Override
	public boolean hasStaticContent()
	  {
	    return hasStaticContent;
	  }
	  
	  @Override
	public Map getServletInitParameters()
	  {		  
		 return mServletInitParameters;
	  }
	  
	  @Override
	public ServletContext getWebServletContext()
	  {
	    return mServletContext;
	  }
	}
