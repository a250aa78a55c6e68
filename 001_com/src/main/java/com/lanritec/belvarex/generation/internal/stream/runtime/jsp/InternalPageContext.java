package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.jsp.JSPWriterImpl;
import com.lanritec.belvarex.priv.runtime.jsp.ServletResponseWrapperInclude;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.el.ELContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This is a new implementation of the javax.servlet.jsp.PageContext for use with the JSP target in the package builder. This object
 * is pooled; "initialize" sets it up for each use.
 */
public class InternalPageContext extends PageContext {
	private static final @SuppressWarnings("unused") String VERSION = ModuleVersion
			.register("$Id: InternalPageContext.java 147922 2015-08-10 15:44:15Z KennethOlson $");

	/**
	 * Request attribute names used for include and forward handling.
	 */
	private static final String sIncludeServletPath = "javax.servlet.include.servlet_path";
	public static final String sForwardSeen = "javax.servlet.forward.seen";

	private Servlet mServlet;
	private ServletRequest mRequest;
	private ServletResponse mResponse;
	private String mErrorPageURL;
	private boolean mNeedsSession;
	private int mBufferSize;
	private boolean mAutoFlush;

	private final HashMap mPageAttributes = new HashMap();

	private ServletConfig mServletConfig;
	private ServletContext mServletContext;
	private HttpSession mSession;

	/**
	 * We support a "push body" and "pop body" to match what's in JspWriter. mTools contains the push body for the Generator. This
	 * automatically introduces writing to an internal value.
	 */
	private JspWriter mRootWriter; // The original JspWriter (a JSPWriterImpl)
	private JspWriter mCurrentWriter; // Normally mRootWriter, but in the push/pop body this changes
	private final ArrayList mWriterStack = new ArrayList();

	private IStreamBuilderTools mTools;

	/**
	 * Using instantiation to initialize the object is not allowed. Instead use this method to set the variables
	 *
	 * @param aServlet The servlet that corresponds to the current JSP
	 * @param aRequest The request object that the handler is providing
	 * @param aResponse The response object that the handler is providing
	 * @param aErrorPageURL where we should forward the client on failure
	 * @param aNeedsSession true if the JSP needs a session object
	 * @param aBufferSize the default buffer size for the JspWriter
	 * @param aAutoFlush true if the PageContext should autoflush
	 */
	public void initialize(Servlet aServlet, ServletRequest aRequest, ServletResponse aResponse, String aErrorPageURL,
			boolean aNeedsSession, int aBufferSize, boolean aAutoFlush) throws IOException, IllegalStateException,
			IllegalArgumentException {
		mServlet = aServlet;
		mRequest = aRequest;
		mResponse = aResponse;
		mErrorPageURL = aErrorPageURL;
		mNeedsSession = aNeedsSession;
		mBufferSize = aBufferSize;
		mAutoFlush = aAutoFlush;

		mServletConfig = mServlet.getServletConfig();
		mServletContext = mServletConfig.getServletContext();

		// A new root writer is built on every use, so a pooled context never reuses output from an
		// earlier request.
		mRootWriter = new JSPWriterImpl(mResponse, mBufferSize, mAutoFlush);
		mCurrentWriter = mRootWriter;

		// A session is fetched only for HTTP requests that need one. Otherwise mSession stays
		// null, and session-scope calls throw IllegalArgumentException.
		if (mRequest instanceof HttpServletRequest && mNeedsSession) {
			mSession = ((HttpServletRequest) mRequest).getSession();
		}

		// The response must implement IStreamBuilderTools, or this cast throws ClassCastException.
		// pushBody and popBody rely on mTools.
		mTools = (IStreamBuilderTools) aResponse;
	}

	/**
	 * Prepares this object for its next use; basically called on each use when pooled.
	 */
	public void release() {
		mServlet = null;
		mRequest = null;
		mResponse = null;
		mErrorPageURL = null;
		mNeedsSession = false;
		// -1 marks the buffer size as unset until the next initialize.
		mBufferSize = -1;
		mAutoFlush = false;

		mPageAttributes.clear();

		mServletConfig = null;
		mServletContext = null;
		mSession = null;
		mTools = null;

		// The writer stack is cleared so that a push with no matching pop cannot leak into the
		// next use of this pooled object.
		mWriterStack.clear();
		mRootWriter = null;
		mCurrentWriter = null;
	}

	/**
	 * Adds an attribute that is local to this page
	 * @param aName The name of the attribute
	 * @param aValue The value of the attribute
	 */
	public void setAttribute(String aName, Object aValue) {
		// 1 is the PAGE_SCOPE value that findAttribute and getAttributesScope also use.
		setAttribute(aName, aValue, 1);
	}

	/**
	 * Adds an attribute; which scope is given by 'scope'
	 * @param aName The name of the attribute
	 * @param aValue The value of the attribute
	 * @param aScope The scope where this attribute should be stored; {@link PageContext#APPLICATION_SCOPE APPLICATION_SCOPE},
	 *        {@link javax.servlet.jsp.PageContext#PAGE_SCOPE PAGE_SCOPE}, {@link javax.servlet.jsp.PageContext#REQUEST_SCOPE
	 *        REQUEST_SCOPE}, {@link javax.servlet.jsp.PageContext#SESSION_SCOPE SESSION_SCOPE}
	 */
	public void setAttribute(String aName, Object aValue, int aScope) {
		// Null names and values are both rejected. Removing an attribute goes through
		// removeAttribute, never through setting null.
		if (aName == null || aValue == null) {
			throw new NullPointerException("null cannot be used an of the inputs for setting attributes");
		}

		switch (aScope) {
		case APPLICATION_SCOPE:
			mServletContext.setAttribute(aName, aValue);
			break;
		case PAGE_SCOPE:
			mPageAttributes.put(aName, aValue);
			break;
		case REQUEST_SCOPE:
			mRequest.setAttribute(aName, aValue);
			break;
		case SESSION_SCOPE:
			if (mSession == null) {
				throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
			} else {
				mSession.setAttribute(aName, aValue);
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid scope while setting attribute");
		}
	}

	/**
	 * Gets a page-local attribute
	 * @param aName The attribute name
	 * @return an Object which is the attribute, or null if it can't be found.
	 */
	public Object getAttribute(String aName) {
		return getAttribute(aName, 1);
	}

	/**
	 * Gets an attribute, given the scope. In page scope, the implicit JSP object names ("javax.servlet.jsp.jspOut",
	 * "javax.servlet.jsp.jspRequest", etc.) resolve to those objects when no page attribute of that name is set.
	 *
	 * @param aName The attribute's name
	 * @param aScope The scope where this attribute should be stored; {@link PageContext#APPLICATION_SCOPE APPLICATION_SCOPE},
	 *        {@link javax.servlet.jsp.PageContext#PAGE_SCOPE PAGE_SCOPE}, {@link javax.servlet.jsp.PageContext#REQUEST_SCOPE
	 *        REQUEST_SCOPE}, {@link javax.servlet.jsp.PageContext#SESSION_SCOPE SESSION_SCOPE}
	 */
	public Object getAttribute(String aName, int aScope) {
		if (aName == null) {
			throw new NullPointerException("The name of an attribute cannot be null");
		}
		switch (aScope) {
		case APPLICATION_SCOPE:
			return mServletContext.getAttribute(aName);
		case PAGE_SCOPE:
			Object oResult = mPageAttributes.get(aName);
			// A page attribute of the same name hides an implicit object. The implicit names are
			// looked up only when no such attribute exists.
			if (oResult == null) {
				if (aName.equals("javax.servlet.jsp.jspOut")) {
					// jspOut gives the current writer, so inside pushBody it is the body content
					// rather than the root writer.
					oResult = this.mCurrentWriter;
				} else if (aName.equals("javax.servlet.jsp.jspRequest")) {
					oResult = this.mRequest;
				} else if (aName.equals("javax.servlet.jsp.jspResponse")) {
					oResult = this.mResponse;
				} else if (aName.equals("javax.servlet.jsp.jspPage")) {
					oResult = this.mServlet;
				} else if (aName.equals("javax.servlet.jsp.jspConfig")) {
					oResult = this.mServletConfig;
				} else if (aName.equals("javax.servlet.jsp.jspPageContext")) {
					oResult = this;
				} else if (aName.equals("javax.servlet.jsp.jspApplication")) {
					oResult = this.mServletContext;
				} else if (aName.equals("javax.servlet.jsp.jspSession")) {
					oResult = this.mSession;
				}
			}
			return oResult;
		case REQUEST_SCOPE:
			return mRequest.getAttribute(aName);
		case SESSION_SCOPE:
			if (mSession == null) {
				throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
			} else {
				return mSession.getAttribute(aName);
			}
		default:
			throw new IllegalArgumentException("Invalid scope while setting attribute");
		}
	}

	/**
	 * Searches for the named attribute in page, request, session (if valid), and application scope(s) in order and returns the value
	 * associated or null.
	 * @param aName the attribute's name
	 * @return the associated object or null
	 */
	public Object findAttribute(String aName) {
		if (aName == null) {
			throw new NullPointerException("The name of an attribute cannot be null");
		}
		// The lookup order is 1, 2, 3, 4: page, request, session, application. The first non-null
		// value wins.
		Object oRetVal = getAttribute(aName, 1);
		if (oRetVal == null) {
			oRetVal = getAttribute(aName, 2);
		}
		// The session is skipped when there is none, because getAttribute would throw for session
		// scope.
		if (oRetVal == null && mSession != null) {
			oRetVal = getAttribute(aName, 3);
		}
		if (oRetVal == null) {
			oRetVal = getAttribute(aName, 4);
		}
		return oRetVal;

	}

	/** Removes a page scope attribute */
	public void removeAttribute(String aName) {
		removeAttribute(aName, 1);
	}

	/**
	 * Removes an attribute, based on the scope.
	 */
	public void removeAttribute(String aName, int aScope) {
		if (aName == null) {
			throw new NullPointerException("The name of an attribute cannot be null");
		}
		switch (aScope) {
		case APPLICATION_SCOPE:
			mServletContext.removeAttribute(aName);
			break;
		case PAGE_SCOPE:
			mPageAttributes.remove(aName);
			break;
		case REQUEST_SCOPE:
			mRequest.removeAttribute(aName);
			break;
		case SESSION_SCOPE:
			if (mSession == null) {
				throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
			} else {
				mSession.removeAttribute(aName);
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid scope while setting attribute");
		}
	}

	/**
	 * Finds the first scope, going 'upscope' from page, that has the attribute set.
	 *
	 * @param aName The attribute's name
	 * @return {@link PageContext#APPLICATION_SCOPE APPLICATION_SCOPE}, {@link javax.servlet.jsp.PageContext#PAGE_SCOPE PAGE_SCOPE},
	 *         {@link javax.servlet.jsp.PageContext#REQUEST_SCOPE REQUEST_SCOPE}, {@link javax.servlet.jsp.PageContext#SESSION_SCOPE
	 *         SESSION_SCOPE}, or 0 if not found.
	 */
	public int getAttributesScope(String aName) {
		if (aName == null) {
			throw new NullPointerException("The name of an attribute cannot be null");
		}
		int nRetVal = 0;
		Object oCheck = getAttribute(aName, 1);
		if (oCheck != null) { // Check the page
			nRetVal = 1;
		} else {
			oCheck = getAttribute(aName, 2); // Okay, check the request
			if (oCheck != null) {
				nRetVal = 2;
			} else {
				// When mSession is null, oCheck is still null from the request check, so the
				// search goes on to application scope.
				if (mSession != null) { // It's possible to reach here without session support
					oCheck = getAttribute(aName, 3); // Check the session
				}
				if (oCheck != null) {
					nRetVal = 3;
				} else {
					oCheck = getAttribute(aName, 4); // Check the applications
					if (oCheck != null) {
						nRetVal = 4;
					}
				}
			}
		}
		return nRetVal;
	}

	/**
	 * Enumerates the attribute names in a given scope.
	 * @param aScope The scope where this attribute should be stored; {@link PageContext#APPLICATION_SCOPE APPLICATION_SCOPE},
	 *        {@link javax.servlet.jsp.PageContext#PAGE_SCOPE PAGE_SCOPE}, {@link javax.servlet.jsp.PageContext#REQUEST_SCOPE
	 *        REQUEST_SCOPE}, {@link javax.servlet.jsp.PageContext#SESSION_SCOPE SESSION_SCOPE}
	 * @return an Enumeration over the values
	 */
	public Enumeration getAttributeNamesInScope(int aScope) {
		switch (aScope) {
		case APPLICATION_SCOPE:
			return mServletContext.getAttributeNames();
		case PAGE_SCOPE:
			return new HashMapEnumeration(mPageAttributes);
		case REQUEST_SCOPE:
			return mRequest.getAttributeNames();
		case SESSION_SCOPE:
			if (mSession == null) {
				throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
			} else {
				return mSession.getAttributeNames();
			}
		default:
			throw new IllegalArgumentException("Invalid scope while setting attribute");
		}
	}

	/**
	 * Returns the current writer.
	 */
	public JspWriter getOut() {
		return mCurrentWriter;
	}

	/**
	 * Returns the session, or null if the page does not need one.
	 */
	public HttpSession getSession() {
		return mSession;
	}

	/**
	 * Gets the page, which is actually, in this case, a Servlet
	 * @return the underlying servlet, or null if there is no underlying servlet
	 */
	public Object getPage() {
		return mServlet;
	}

	/**
	 * Get the request.
	 */
	public ServletRequest getRequest() {
		return mRequest;
	}

	/**
	 * Get the response.
	 */
	public ServletResponse getResponse() {
		return mResponse;
	}

	/**
	 * Gets the current exception handled by the JSP, from the request attributes.
	 */
	public Exception getException() {
		return (Exception) mRequest.getAttribute("javax.servlet.jsp.jspException");
	}

	/**
	 * Gets the servlet config
	 */
	public ServletConfig getServletConfig() {
		return mServletConfig;
	}

	/**
	 * Gets the servlet context
	 */
	public ServletContext getServletContext() {
		return mServletContext;
	}

	/**
	 * Forwards to another URL.
	 */
	public void forward(String aRelativeURLPath) throws ServletException, IOException {
		try {
			// The output buffered so far is dropped before forwarding. If it was already flushed,
			// clear fails and IllegalStateException is thrown instead.
			mCurrentWriter.clear();
		} catch (IOException ex) {
			throw new IllegalStateException("Attempt to clear a buffer that's already been flushed");
		}

		// Include wrappers are unwrapped so the forward goes to the real underlying response.
		while (this.mResponse instanceof ServletResponseWrapperInclude) {
			mResponse = ((ServletResponseWrapperInclude) mResponse).getResponse();
		}
		String sPath = this.getAbsolutePathRelativeToContext(aRelativeURLPath);
		String sIncludeURI = (String) mRequest.getAttribute(sIncludeServletPath);

		// The include servlet path is removed for the length of the forward and put back in
		// finally, even if the forward throws.
		if (sIncludeURI != null) {
			mRequest.removeAttribute(sIncludeServletPath);
		}

		try {
			mServletContext.getRequestDispatcher(sPath).forward(mRequest, mResponse);
		} finally {
			if (sIncludeURI != null) {
				mRequest.setAttribute(sIncludeServletPath, sIncludeURI);
			}
			// This is set after every forward attempt, whether it succeeds or fails.
			mRequest.setAttribute(sForwardSeen, "true");
		}

	}

	/**
	 * Includes another resource. The current writer is flushed first when it is a BodyContent.
	 */
	public void include(String aRelativeURLPath) throws ServletException, IOException {
		// Body content is flushed before the include. A root writer keeps its buffer, and included
		// output goes through the wrapper to mCurrentWriter.
		if (mCurrentWriter instanceof BodyContent) {
			mCurrentWriter.flush();
		}

		String resourcePath = getContextRelativePath(mRequest, aRelativeURLPath);
		RequestDispatcher rd = mRequest.getRequestDispatcher(resourcePath);

		rd.include(mRequest, new ServletResponseWrapperInclude(mResponse, mCurrentWriter));
	}

	/**
	 * Not supported; does nothing.
	 */
	public void include(String aRelativeURLPath, boolean aFlush) throws ServletException, IOException {
	}

	/** Like forward or include, a private method. Normalizes the path. */
	private final String getAbsolutePathRelativeToContext(String aRelativeURLPath) {
		String sPath = aRelativeURLPath;
		// A relative path is resolved against the folder of the including or current servlet path.
		// For example, "/a/b.jsp" with "c.jsp" gives "/a/c.jsp".
		if (!sPath.startsWith("/")) {
			String sURI = (String) mRequest.getAttribute(sIncludeServletPath);
			if (sURI == null) {
				// This cast assumes an HTTP request when no include path attribute is set.
				sURI = ((HttpServletRequest) mRequest).getServletPath();
			}

			String sBaseURI = sURI.substring(0, sURI.lastIndexOf('/'));
			sPath = sBaseURI + '/' + sPath;
		}
		return sPath;
	}

	/**
	 * Handles an exception according to the normal JSP specifications. Roughly, the exception is tossed to the errorpage, and
	 * otherwise the code gets wrapped as the underlying 'cause' of a ServletException.
	 */
	public void handlePageException(Exception aException) throws ServletException, IOException {
		this.handlePageException((Throwable) aException);
	}

	/**
	 * Handles an exception according to the normal JSP specification.
	 */
	public void handlePageException(Throwable aThrowable) throws ServletException, IOException {
		if (aThrowable == null)
			throw new NullPointerException("You may not specify a null exception");

		mRequest.setAttribute(PageContext.EXCEPTION, aThrowable);

		// With no error page, IOException, ServletException and RuntimeException are rethrown as
		// they are. Anything else is wrapped in a ServletException.
		if (mErrorPageURL == null || mErrorPageURL.equals("")) {
			if (aThrowable instanceof java.io.IOException)
				throw (java.io.IOException) aThrowable;
			if (aThrowable instanceof ServletException)
				throw (ServletException) aThrowable;
			if (aThrowable instanceof RuntimeException)
				throw (RuntimeException) aThrowable;
			if (aThrowable instanceof JspException) {
				// When a JspException has a root cause, that cause becomes the ServletException
				// cause in place of the JspException itself.
				Throwable thrRootCause = ((JspException) aThrowable).getRootCause();
				if (thrRootCause != null) {
					throw new ServletException(aThrowable.getMessage(), thrRootCause);
				}
				throw new ServletException(aThrowable);
			} else {
				throw new ServletException(aThrowable);
			}
		} else {
			// These standard error attributes are set only while the error page runs and are
			// removed afterwards.
			mRequest.setAttribute("javax.servlet.error.status_code", IntegerPool.get(500));
			mRequest.setAttribute("javax.servlet.error.request_uri", ((HttpServletRequest) mRequest).getRequestURI());
			mRequest.setAttribute("javax.servlet.error.servlet_name", mServletConfig.getServletName());

			try {
				// forward throws IllegalStateException when the buffer can no longer be cleared,
				// so the error page is included instead.
				this.forward(mErrorPageURL);
			} catch (java.lang.IllegalStateException isEx) {
				// the buffer could not be cleared for a forward, so include the error page instead
				this.include(mErrorPageURL);
			}

			Object oNewException = mRequest.getAttribute("javax.servlet.error.exception");
			// The error exception attribute is removed only when it is this same throwable, so one
			// set by the error page is left alone.
			if (oNewException != null && oNewException == aThrowable)
				mRequest.removeAttribute("javax.servlet.error.exception");

			mRequest.removeAttribute("javax.servlet.error.status_code");
			mRequest.removeAttribute("javax.servlet.error.request_uri");
			mRequest.removeAttribute("javax.servlet.error.servlet_name");
			mRequest.removeAttribute(PageContext.EXCEPTION);
		}
	}

	/**
	 * Resolves a path relative to the current servlet path; absolute paths are returned unchanged.
	 */
	private String getContextRelativePath(ServletRequest request, String relativePath) {
		if (relativePath.startsWith("/")) {
			return relativePath;
		}

		// Paths that are not from an HTTP request are returned as given, without being resolved.
		if (!(request instanceof HttpServletRequest))
			return relativePath;

		HttpServletRequest hrequest = (HttpServletRequest) request;
		String uri = (String) request.getAttribute("javax.servlet.include.servlet_path");
		if (uri == null)
			uri = hrequest.getServletPath();

		String baseURI = uri.substring(0, uri.lastIndexOf('/'));
		return baseURI + '/' + relativePath;
	}

	// //////////////////////////////////////////////////
	// UNSUPPORTED METHODS
	// //////////////////////////////////////////////////

	public ExpressionEvaluator getExpressionEvaluator() {
		return null;
	}

	/**
	 * Not supported; always returns null.
	 */
	public VariableResolver getVariableResolver() {
		return null;
	}

	/**
	 * Not supported; always returns null.
	 */
	public ELContext getELContext() {
		return null;
	}

	/** Saves the current writer on the stack and makes a new body content, backed by a pushed stream body, the current writer. */
	public BodyContent pushBody() {
		// Index 0 is the top of the stack, so the most recent push is popped first.
		mWriterStack.add(0, mCurrentWriter);
		// Every pushBody needs a matching popBody, because the stream body stack in mTools is
		// pushed here.
		StringBuilder sbStreamRef = mTools.pushStreamBody();
		mCurrentWriter = new InternalBodyContent(mCurrentWriter, sbStreamRef);
		return (BodyContent) mCurrentWriter;
	}

	/** Pops the stream body and restores the previously saved writer. */
	public JspWriter popBody() {
		// The stream body is popped before the empty-stack check. An unmatched pop still changes
		// mTools and then throws.
		mTools.popStreamBody();
		if (mWriterStack.size() == 0) {
			throw new PRRuntimeException("No writers currently in the stack; likely push/pop mismatch in JSP");
		}

		mCurrentWriter = (JspWriter) mWriterStack.remove(0); // pop off the top
		return mCurrentWriter;
	}

}
