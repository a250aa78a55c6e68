package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.jasper.Constants;
import com.lanritec.jasper.runtime.JspRuntimeLibrary;
import com.lanritec.jasper.runtime.JspWriterImpl;
import com.lanritec.jasper.runtime.ServletResponseWrapperInclude;
import com.lanritec.belvarex.engine.runtime.StreamBuilderTools;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/***********************************************************************************************
 **
 ** This object holds the content associated with a rendered
 ** JSP page.
 ** All methods are to be called by the generated JSP servlet
 ** code unless otherwise stated.
 **
 ***********************************************************************************************/
public class InternalPageContext extends PageContext
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Acme Widgets";
	public static final String VERSION = ModuleVersion.register("$Id: InternalPageContext.java,v 1.5 2006/05/19 19:47:54 devuser Exp $");


	private Servlet					mServlet;
	private ServletRequest 			mRequest;
	private ServletResponse 		mResponse;
	private String 					mErrorPageURL;
	private boolean 				mNeedsSession;
	private int						mBufferSize;
	private boolean					mAutoFlush;

	private final HashMap mPageAttributes = new HashMap();
	private ServletConfig	mServletConfig;
	private ServletContext mServletContext;
	private HttpSession 	mSession;
	private JspWriter		mRootWriter;
	private JspWriter 		mCurrentWriter;
	private final ArrayList mWriterStack = new ArrayList();
	private StreamBuilderTools 	mTools;


	/*************************************************************************************************
 	**
	** Prepares this context for handling a request.
	**
	** @param		aServlet			The Servlet object corresponding to the page
	** @param		aRequest			The JspRequest for the current request
	** @param		aResponse			The JspResponse for the current request
	** @param 		aErrorPageURL		See the docs in PageContext
	** @param 		aNeedsSession		See the docs in PageContext
	** @param 		aBufferSize			See the docs in PageContext
	** @param 		aAutoFlush			See the docs in PageContext
	**
	**************************************************************************************************/
	public void initialize(Servlet aServlet, ServletRequest aRequest, ServletResponse aResponse,
							String aErrorPageURL, boolean aNeedsSession, int aBufferSize, boolean aAutoFlush)
			throws IOException, IllegalStateException, IllegalArgumentException
	{
		mServlet 		= aServlet;
		mRequest 		= aRequest;
		mResponse		= aResponse;
		mErrorPageURL	= aErrorPageURL;
		mNeedsSession 	= aNeedsSession;
		mBufferSize  	= aBufferSize;
		mAutoFlush		= aAutoFlush;

		// The servlet must return a config, and the context is reached through that config.
		mServletConfig  = mServlet.getServletConfig();
		mServletContext = mServletConfig.getServletContext();
		// Every writer pushed later stacks above this root writer, which writes straight to the
		// response.
		mRootWriter = new JspWriterImpl(mResponse, mBufferSize, mAutoFlush);
		mCurrentWriter = mRootWriter;
		// A session is fetched only for an HTTP request whose page asks for one. Otherwise
		// mSession stays null, and every session-scope operation then throws
		// IllegalArgumentException.
		if (mRequest instanceof HttpServletRequest && mNeedsSession)
		{
			mSession = ((HttpServletRequest)mRequest).getSession();
		}

		// The response must implement StreamBuilderTools, or this cast throws ClassCastException.
		// pushBody and popBody depend on mTools.
		mTools = ((StreamBuilderTools)aResponse);
	}

	/**********************************************************
	** Cleans up the data structures contained by this object.
 	***********************************************************/
	public void release()
	{
		// Every reference is dropped so a released context holds nothing from the finished
		// request. It must be initialized again before use.
		mServlet = null;
		mRequest = null;
		mResponse = null;
		mErrorPageURL = null;
		mNeedsSession = false;
		// -1 marks a released context with no buffer size.
		mBufferSize = -1;
		mAutoFlush = false;
		mPageAttributes.clear();
		mServletConfig = null;
		mServletContext = null;
		mSession = null;
		mTools = null;
		mWriterStack.clear();
		mRootWriter = null;
		mCurrentWriter = null;
	}

	/***********************************************************************
 	** This method associates the specified attribute with a name and scope.
 	** The scope denotes the lifetime of the attribute or object and where
 	** the object is accessible in the application. Specifically, where in
 	** the application it can be found. The two-argument form uses
 	** PageContext.PAGE_SCOPE.
	**
	** @param		aName				The name of the attribute. Cannot be null.
	** @param		aValue				The value of the object to be associated with
	**									the name provided. Cannot be null.
	** @param		aScope				Where the attribute is to be placed.
 	**									Possible values are
 	**									PageContext.PAGE_SCOPE,
 	**									PageContext.REQUEST_SCOPE,
 	**									PageContext.SESSION_SCOPE, or
 	**									PageContext.APPLICATION_SCOPE
 	** @throws		NullPointerException	If aName or aValue are null
	** @throws		IllegalArgumentException	Thrown if there is no session and you
	**						specify PageContext.SESSION_SCOPE
 	** @throws		IllegalArgumentException	Thrown if you specify an invalid scope
	**
 	**************************************************************************/
	public void setAttribute(String aName, Object aValue)
	{
		this.setAttribute(aName, aValue, PAGE_SCOPE);
	}

	public void setAttribute(String aName, Object aValue, int aScope)
	{
		// Nulls are checked before the scope, so a null name or value gives NullPointerException
		// even when the scope is also invalid. Because null values are never stored, a null lookup
		// result always means absent.
		if (aName != null && aValue != null)
		{
			switch(aScope)
			{
   				case PageContext.PAGE_SCOPE:
   					mPageAttributes.put(aName, aValue);
   					break;
   				case PageContext.REQUEST_SCOPE:
   					mRequest.setAttribute(aName, aValue);
   					break;
   				case PageContext.SESSION_SCOPE:
					if (mSession == null)
					{
						throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
					}
   					mSession.setAttribute(aName, aValue);
   					break;
   				case PageContext.APPLICATION_SCOPE:
  					mServletContext.setAttribute(aName, aValue);
   					break;
   				default:
   					throw new IllegalArgumentException("Invalid scope while setting attribute");
			}
		}
		else
		{
			throw new NullPointerException("null cannot be used an of the inputs for setting attributes");
		}
	}

	/***********************************************************************
	 ** This method returns the object associated with the name in the
	 ** PAGE scope. See getAttribute(String, int) for more details.
	 **
	 ** @param 		aName		name of the desired attribute.  Cannot be null
	 ** @return		The desired object. May return null.
	 ** @throws		NullPointerException if you specify a null name.
	 ***************************************************************************/
	public Object getAttribute(String aName)
	{
		return this.getAttribute(aName, PAGE_SCOPE);
	}

	/**********************************************************************
	** This method retrieves the object associated with the name in the
	** Scope(aScope) namespace.
	** Attribute name should be primarily used with the
	** default page scope or internal pageContext attributes.
	**
	** @param 		aName		- name of the desired attribute.  Cannot be null
	** @param		aScope		- Scope to search.
	**									Possible values are
	**									PageContext.PAGE_SCOPE,
	**									PageContext.REQUEST_SCOPE,
	**									PageContext.SESSION_SCOPE,
	**									PageContext.APPLICATION_SCOPE
	** @return		The desired object. May return null
	** @throws		IllegalArgumentException thrown if you
	**								specify PageContext.SESSION_SCOPE
 	** 								and there is no session.
 	** 		NullPointerException if you specify a null name.
	**
	*****************************************************************************/
	public Object getAttribute(String aName, int aScope)
	{
		Object oResult = null;
		if (aName == null)
		{
			throw new NullPointerException("The name of an attribute cannot be null");
		}

		switch(aScope)
		{
			case PageContext.PAGE_SCOPE:
				// Stored page attributes take precedence. The implicit object names below are
				// answered only when nothing was stored under that name.
				oResult = mPageAttributes.get(aName);
				if (oResult == null)
				{
					if (aName.equals("javax.servlet.jsp.jspOut"))
					{
						// This is the current writer, so the value changes with pushBody and
						// popBody.
						return mCurrentWriter;
					}
					else if (aName.equals("javax.servlet.jsp.jspRequest"))
					{
						return mRequest;
					}
					else if (aName.equals("javax.servlet.jsp.jspResponse"))
					{
						return mResponse;
					}
					else if (aName.equals("javax.servlet.jsp.jspPage"))
					{
						return mServlet;
					}
					else if (aName.equals("javax.servlet.jsp.jspConfig"))
					{
						return mServletConfig;
					}
					else if (aName.equals("javax.servlet.jsp.jspPageContext"))
					{
						return this;
					}
					else if (aName.equals("javax.servlet.jsp.jspApplication"))
					{
						return mServletContext;
					}
					else if (aName.equals("javax.servlet.jsp.jspSession"))
					{
						// This may be null when the page did not request a session.
						return mSession;
					}
				}
				break;
   			case PageContext.REQUEST_SCOPE:
   				oResult = mRequest.getAttribute(aName);
   				break;
   			case PageContext.SESSION_SCOPE:
				if (mSession == null)
				{
					throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
				}
   				oResult = mSession.getAttribute(aName);
   				break;
   			case PageContext.APPLICATION_SCOPE:
  				oResult = mServletContext.getAttribute(aName);
   				break;
   			default:
   				throw new IllegalArgumentException("Invalid scope while setting attribute");
		}
		return oResult;
	}

	/*******************************************************************
	 ** This method searches for the named attribute in page, request,
	 ** session(if valid), and application scope(s) in order and returns
	 ** the value associated or null.
	 **
	 ** @param		aName		the attribute name to search for
	 ** @return		the associated attribute value. May return null
	 ** @throws		NullPointerException if aName was null
	 ********************************************************************/
	public Object findAttribute(String aName)
	{

		Object oRetVal = null;
		if (aName == null)
		{
			throw new NullPointerException("The name of an attribute cannot be null");
		}
		oRetVal = this.getAttribute(aName, PAGE_SCOPE);
		// The search order is page, request, session, then application, and the first non-null
		// value wins.
		if (oRetVal == null && (oRetVal = this.getAttribute(aName, REQUEST_SCOPE)) == null)
		{
			// Session scope is skipped when there is no session, because getAttribute would throw
			// for it.
			if (mSession != null)
			{
				oRetVal = this.getAttribute(aName, SESSION_SCOPE);
			}
		}
		if (oRetVal == null)
		{
			oRetVal = this.getAttribute(aName, APPLICATION_SCOPE);
		}

		return oRetVal;
	}


	/**************************************************************************
	** This method is used to remove an attribute from the page scope of this
	** context. See removeAttribute(String, int) for more details.
	**
	** @param		aName		The name of the attribute to be removed
	**
	*********************************************************************************/
	public void removeAttribute(String aName)
	{
		this.removeAttribute(aName, PAGE_SCOPE);
	}

	/**************************************************************************
	 ** This method is used to remove an attribute from scope(aScope)
	 ** Note that this method should primarily be used to remove attributes
	 ** from the page scope or to remove Internal PageContext attributes.
	 **
	 ** @param		aName				The name of the attribute to be removed
	 ** @param		aScope				The scope to be searched. You may specify
	 **									any of the defined values from PageContext.
	 **									The desired attribute will be removed from
	 **									that scope.
	 **
	 ** @throws		IllegalArgumentException thrown if you specify
	 ** 								PageContext.SESSION_SCOPE and there is no session.
	 ** @throws		NullPointerException if the name provided to search for is null
	 ****************************************************************************************/
	public void removeAttribute(String aName, int aScope)
	{
		if (aName == null)
		{
			throw new NullPointerException("The name of an attribute cannot be null");
		}

		switch(aScope)
		{
   			case PageContext.PAGE_SCOPE:
   				mPageAttributes.remove(aName);
   				break;
   			case PageContext.REQUEST_SCOPE:
   				mRequest.removeAttribute(aName);
   				break;
   			case PageContext.SESSION_SCOPE:
				if (mSession == null)
				{
					throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
				}
   				mSession.removeAttribute(aName);
   				break;
   			case PageContext.APPLICATION_SCOPE:
				mServletContext.removeAttribute(aName);
   				break;
   			default:
   				throw new IllegalArgumentException("Invalid scope while setting attribute");
		}
	}

	/***********************************************************************************************************************
	 ** This method returns the scope that the associated attribute
	 ** exists in. Valid return values are:
	 **	PageContext.PAGE_SCOPE
	 **	PageContext.REQUEST_SCOPE
	 **	PageContext.SESSION_SCOPE
	 **	PageContext.APPLICATION_SCOPE
	 **		OR
	 **  0 to indicate that the attribute does not exist
	 **	It is up to the caller of this method to do something
	 **  sensible with the value returned.
	 **
	 **	@param		aName			The name of the attribute
	 **	@return		A valid PageContext scope value or 0 to indicate that
	 **				the attribute cannot be found in any scope.
	 **
	 *************************************************************************************************************************/
	public int getAttributesScope(String aName)
	{
		if (aName == null)
		{
			throw new NullPointerException("The name of an attribute cannot be null");
		}

		int nRetVal = 0;
		// Implicit names such as the jspOut name are reported as PAGE_SCOPE, because the page
		// lookup answers them.
		Object oCheck = this.getAttribute(aName, PAGE_SCOPE);
		if (oCheck != null)
		{
			nRetVal = PAGE_SCOPE;
		}
		else
		{
			oCheck = this.getAttribute(aName, REQUEST_SCOPE);
			if (oCheck != null)
			{
				nRetVal = REQUEST_SCOPE;
			}
			else
			{
				// With no session, oCheck is still null from the request lookup, so the search
				// moves on to application scope.
				if (mSession != null)
				{
					oCheck = this.getAttribute(aName, SESSION_SCOPE);
				}
				if (oCheck != null)
				{
					nRetVal = SESSION_SCOPE;
				}
				else
				{
					oCheck = this.getAttribute(aName, APPLICATION_SCOPE);
					if (oCheck != null)
					{
						nRetVal = APPLICATION_SCOPE;
					}
				}
			}
		}
		// 0 means the attribute was not found in any scope.
		return nRetVal;
	}


	/**************************************************************************************************************
	 ** This method will return all the attribute names in the specified scope.
	 **
	 ** @param		aScope			The specified scope, one of PageContext.PAGE_SCOPE,
	 **							PageContext.REQUEST_SCOPE,
	 **							PageContext.SESSION_SCOPE,
	 **							PageContext.APPLICATION_SCOPE.
	 **
	 ** @return	An Enumeration of all the attribute names in that
	 **							scope.
 	 ** 
	 ** @throws	IllegalArgumentException if you specify PageContext.SESSION_SCOPE
	 ** 							and there is no session
	 ** @throws	IllegalArgumentException if you specify an illegal scope.
	 **
	 ***************************************************************************************************************/
	public Enumeration getAttributeNamesInScope(int aScope)
	{
    	switch(aScope)
		{
			case PageContext.PAGE_SCOPE:
				return new HashMapEnumeration(mPageAttributes);
   			case PageContext.REQUEST_SCOPE:
   				return mRequest.getAttributeNames();
   			case PageContext.SESSION_SCOPE:
   				if (mSession == null)
				{
					throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
				}
   				return mSession.getAttributeNames();
   			case PageContext.APPLICATION_SCOPE:
				return mServletContext.getAttributeNames();
   			default:
   				throw new IllegalArgumentException("Invalid scope while setting attribute");
		}
	}

	/**************************************************************************************************
	 ** This method is used to get the current JspWriter "out" from this class.
	 ** The current writer changes as body content is pushed and popped.
	 **
	 ** @return		The current JspWriter for this PageContext
	 **
	 *****************************************************************************************************/
	public JspWriter getOut()
	{
		return mCurrentWriter;
	}

	/***********************************************************************************************************************
	 ** This method will return the HttpSession associated with this
	 ** PageContext.
	 **
	 ** @return		The session associated with this PageContext.
	 **
	 ***********************************************************************************************************************/
	public HttpSession getSession()
	{
		return mSession;
	}

	/***********************************************************************************************************************
	 ** The method will return the Servlet impl instance associated with
	 ** this PageContext.
 	 **
	 ** @return		The Servlet impl class instance being used at this point in
	 **					time.
	 ************************************************************************************************************************/
	public Object getPage()
	{
		return mServlet;
	}

 	public ServletRequest getRequest()
	{
		return mRequest;
	}

 	public ServletResponse getResponse()
	{
		return mResponse;
	}

	/**********************************************************************************************
	** This method will return the exception passed in to a JSP Page as the
	** javax.servlet.jsp.jspException request attribute
	**
	** @return Exception	The exception if any, that was passed to the JSP as an attribute
	**
	***********************************************************************************************/
	public Exception getException()
	{
		// A stored Throwable that is not an Exception is returned wrapped in a JspException.
		Object oThrown = mRequest.getAttribute("javax.servlet.jsp.jspException");
		if (oThrown instanceof Throwable && !(oThrown instanceof Exception))
		{
			return new JspException(((Throwable)oThrown).getMessage(), (Throwable)oThrown);
		}
		return (Exception)oThrown;
	}

	public ServletConfig getServletConfig()
	{
		return mServletConfig;
	}

	public ServletContext getServletContext()
	{
		return mServletContext;
	}

	/************************************************************************************************
	** This method is used to forward the current ServletRequest and ServletResponse to another
	** JSP page. Calling forward clears the current JspWriter before performing the forward.
	**
	** Also, any content in the JspWriter will be ignored and might even cause an
	** IllegalStateException if any flushes had occurred while writing content.
	**
	** @param	aRelativeURLPath	The relative path specifying where to forward control
	** @throws	ServletException	An exception that comes from the underlying servlet if an
	**								error occurs.
	** @throws	IOException			Thrown if there are any I/O errors attempting to forward
	**								the request.
	** @throws	IllegalStateException if the buffer has already been flushed.
	**
	*************************************************************************************************/
	public void forward(String aRelativeURLPath) throws ServletException, IOException
	{
		String sIncludeURI = null;
		try
		{
			this.mCurrentWriter.clear();
		}
		catch(IOException ex)
		{
			// Clearing fails once the buffer has been flushed. The IOException becomes an
			// IllegalStateException because handlePageException catches that type and falls back
			// to include().
			throw new IllegalStateException(
				Constants.getString("jsp.error.attempt_to_clear_flushed_buffer"));
		}

		// unwrap any include wrappers to reach the real response before forwarding
		while (mResponse instanceof ServletResponseWrapperInclude)
		{
			mResponse = ((ServletResponseWrapperInclude)mResponse).getResponse();
		}
		String sPath = this.getAbsolutePathRelativeToContext(aRelativeURLPath);

		sIncludeURI = (String)mRequest.getAttribute("javax.servlet.include.servlet_path");
		// The include servlet path is hidden during the forward so the target resolves relative
		// paths from its own servlet path. It is put back in the finally block, so an including
		// caller still sees it even if the forward throws.
		if (sIncludeURI != null) mRequest.removeAttribute("javax.servlet.include.servlet_path");
		try
		{
			// The dispatch runs with the unwrapped response, so the forwarded page writes to the
			// real response rather than into an including page's wrapper.
			this.mServletContext.getRequestDispatcher(sPath).forward(mRequest, mResponse);
		}
		finally
		{
			if (sIncludeURI != null)
			{
				mRequest.setAttribute("javax.servlet.include.servlet_path", sIncludeURI);
			}
			// This is set whether the forward succeeded or threw, because it sits in the finally
			// block.
			mRequest.setAttribute("javax.servlet.forward.seen", "true");
		}
	}

	/*****************************************************************************************************
 	** This method includes the resource specified by aRelativeURLPath at the current point of the page
 	** Any content from the included page is output inline in the calling page.
	**
	** @param		aRelativeURLPath
	**
	** @throw		ServletException	An exception that comes from the underlying servlet if an
	**										error occurs.
	** @throw		IOException			Thrown if there are any I/O errors attempting to include
	**										the request.
	****************************************************************************************************/
	public  void include(String aRelativeURLPath) throws ServletException, IOException
	{
		// The request and response must be HTTP types for these casts. The current writer is
		// flushed first, which keeps the included output in order after what the page has already
		// written.
		JspRuntimeLibrary.include((HttpServletRequest)mRequest, (HttpServletResponse)mResponse, aRelativeURLPath, mCurrentWriter, true);
	}

	/*************************************************************************************************
	** This is convenience method for passing an Exception as a Throwable object to
	** handlePageException(Throwable)
	*************************************************************************************************/
	public  void handlePageException(Exception aException) throws ServletException, IOException
	{
		handlePageException((Throwable)aException);
	}

	/**************************************************************************************************
 	** This method is called by generated JSP pages to handle any
 	** runtime exception thrown by the JSP.
	**
 	** @param		aThrowable			The uncaught exception
 	** @throws		ServletException	Generic exception thrown if other modes do not
 	**									suffice.
	** @throws		IOException			An IOException
	** @throws		NullPointerException if the you provide a null throwable
	**
	** If an error page is set, the request is forwarded (or, if that is no longer
	** possible, included) to it. Otherwise the throwable is rethrown, wrapped in a
	** ServletException unless it is an IOException, ServletException or RuntimeException.
	**************************************************************************************************/
	public void handlePageException(Throwable aThrowable) throws ServletException, IOException
	{
		if (aThrowable == null)
		{
			throw new NullPointerException("You may not specify a null exception");
		}

		int nStatusCode = 500;

		mRequest.setAttribute("javax.servlet.jsp.jspException", aThrowable);

		// The error page is used only for a non-null, non-empty URL. Otherwise the throwable is
		// rethrown below.
		if (mErrorPageURL != null && !mErrorPageURL.equals(""))
		{
			HttpServletRequest oHttpRequest = (HttpServletRequest)mRequest;
			// These request attributes are set before the dispatch so the error page can read the
			// status, URI and servlet name. The status is always 500 here.
			mRequest.setAttribute("javax.servlet.error.status_code", IntegerPool.get(nStatusCode));
			mRequest.setAttribute("javax.servlet.error.request_uri", oHttpRequest.getRequestURI());
			mRequest.setAttribute("javax.servlet.error.servlet_name", mServletConfig.getServletName());

			try
			{
				// A forward is not possible once the buffer has been flushed. In that case the
				// error page is included inline after the content already written.
				forward(this.mErrorPageURL);
			}
			catch(IllegalStateException ex)
			{
				include(this.mErrorPageURL);
			}
			Object oNewException = 	mRequest.getAttribute("javax.servlet.error.exception");
			// The error exception attribute is removed only when it is this same throwable, so one
			// set by someone else for a different exception stays.
			if (oNewException != null && oNewException == aThrowable)
			{
				mRequest.removeAttribute("javax.servlet.error.exception");
			}
			// The request is cleaned up after the error page has run, so these attributes do not
			// leak to later processing of the same request.
			mRequest.removeAttribute("javax.servlet.error.status_code");
			mRequest.removeAttribute("javax.servlet.error.request_uri");
			mRequest.removeAttribute("javax.servlet.error.servlet_name");
			mRequest.removeAttribute("javax.servlet.jsp.jspException");
		}
		else
		{
			if (aThrowable instanceof IOException)
			{
				throw (IOException)aThrowable;
			}
			else if (aThrowable instanceof ServletException)
			{
				throw (ServletException)aThrowable;
			}
			else if (aThrowable instanceof RuntimeException)
			{
				// IOException, ServletException and RuntimeException pass through unwrapped, which
				// keeps their original types for the container.
				throw (RuntimeException)aThrowable;
			}
			else if (aThrowable instanceof JspException)
			{
				JspException jspEx = (JspException)aThrowable;
				// A JspException is wrapped with its root cause when it has one, so the
				// ServletException carries the underlying failure rather than the JSP wrapper.
				Throwable thrRootCause = jspEx.getRootCause();
				if (thrRootCause != null)
				{
					throw new ServletException(aThrowable.getMessage(), thrRootCause);
				}
				else
				{
					throw new ServletException(aThrowable);
				}
			}
			else
			{
				throw new ServletException(aThrowable);
			}
		}
	}

	/**********************************************************************************************************
	** This is a convenience method for getting the absolute path of
	** a file, based in the current jsp context, but specified as a relative
	** path. This means that it prepends the current path to files specified
	** with a relative path, such as "mypage.jsp" or foo/include.txt.  If you
	** however specify a path with a leading '/', the path becomes treated
	** as an absolute path, relative to the jsp context root.
	***********************************************************************************************************/
	private final String getAbsolutePathRelativeToContext(String aRelativeURLPath)
	{
		String sPath = aRelativeURLPath;
		// A leading '/' is taken as already relative to the context root and returned unchanged.
		if (!sPath.startsWith("/"))
		{
			// Inside an include, the included servlet's path is the base rather than the outer
			// request's path. For example, with a base of "/app/page.jsp", "foo.jsp" becomes
			// "/app/foo.jsp".
			String sURI = (String)this.mRequest.getAttribute("javax.servlet.include.servlet_path");
			if (sURI == null)
			{
				sURI = ((HttpServletRequest)mRequest).getServletPath();
			}
			// This keeps everything before the last '/', so "/app/sub/x.jsp" gives a base of
			// "/app/sub".
			String sBaseURI = sURI.substring( 0, sURI.lastIndexOf('/') );
			sPath = sBaseURI + '/' + sPath;
		}
		return sPath;
	}

	/**********************************************************************************************
	** This method saves the current writer and makes a new InternalBodyContent,
	** backed by a freshly pushed stream body, the current writer. It is
	** called by the generated jsp servlet class.
	*/
	public BodyContent pushBody()
	{
		// Index 0 is the top of the stack, so pushBody and popBody work at the head of the list.
		// Each push must be matched by a popBody, since the stream body in mTools is pushed and
		// popped in step with the writer stack.
		mWriterStack.add(0, mCurrentWriter);
		StringBuffer sbStreamRef = mTools.pushStreamBody();
		// The new body content wraps the writer it replaces as its enclosing writer, and is backed
		// by the buffer that was just pushed.
		mCurrentWriter = new InternalBodyContent(mCurrentWriter, sbStreamRef);
		return (BodyContent)mCurrentWriter;
	}

	/*****************************************************************************************************
 	** This method pops the current stream body and restores the previous writer in the stack
 	** as the out JspWriter.
 	**
 	** @return		the previous JspWriter
 	**
 	***************************************************************************************************/
	public JspWriter popBody()
	{
		// The stream body is popped before the writer stack is checked, so a mismatched pop still
		// reaches mTools before the exception is thrown.
		mTools.popStreamBody();
		if (mWriterStack.size() == 0)
		{
				throw new PRRuntimeException("No writers currently in the stack; likely push/pop mismatch in JSP");
		}
		// The restored writer becomes the current "out" again, so getOut() and the jspOut page
		// attribute follow the pop.
		mCurrentWriter = (JspWriter)mWriterStack.remove(0);
		return mCurrentWriter;
	}

}
