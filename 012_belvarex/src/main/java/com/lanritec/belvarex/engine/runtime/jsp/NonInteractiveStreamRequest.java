package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Implement just enough of "HttpServletRequest" to make most streams think they are
 * generating JSP code.
 */
public class NonInteractiveStreamRequest implements HttpServletRequest
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: NonInteractiveStreamRequest.java,v 1.3 2006/04/26 21:10:57 jsmith Exp $");

	/** "BASIC" when the requestor has an authenticated user name, null otherwise. */
	public String getAuthType()
	{
		// Assumes initialize has run; after cleanForReuse mThread is null and this call throws
		// NullPointerException.
		if (((PRRequestorImpl) mThread.getRequestor()).getAuthentication().getUserName() == null)
			return null;

		return "BASIC";
	}

	public Cookie[] getCookies()
	{
		/** No client cookies for <code>NonInteractive</code> streams. */
		return null;
	}

	public long getDateHeader(String aName)
	{
		/** No HTTP headers from client. */
		return -1;
	}

	public String getHeader(String aName)
	{
		return null;
	}

	public Enumeration getHeaders(String aName)
	{
		return HashMapEnumeration.EMPTY_ENUMERATION;
	}

	public Enumeration getHeaderNames()
	{
		return HashMapEnumeration.EMPTY_ENUMERATION;
	}

	public int getIntHeader(String aName)
	{
		/** No HTTP headers from client. */
		return -1;
	}

	/** <code>NonInteractive</code> streams always report POST. */
	public String getMethod()
	{
		return "POST";
	}

	/** No path info for <code>NonInteractive</code> streams. */
	public String getPathInfo()
	{
		return null;
	}

	/** No path translated for <code>NonInteractive</code> streams. */
	public String getPathTranslated()
	{
		return null;
	}

	public String getContextPath()
	{
		// Same fixed prefix that getRequestURI builds on; change both together so the URI keeps
		// starting with the context path.
		return "/Non_Interactive_Session_No_Context";
	}

	/** No query string for <code>NonInteractive</code> streams. */
	public String getQueryString()
	{
		return null;
	}

	public String getRemoteUser()
	{
		return ((PRRequestorImpl) mThread.getRequestor()).getAuthentication().getUserName();
	}

	public boolean isUserInRole(String aRole)
	{
		return false;
	}

	/** Principal named after the operator's user name. */
	public Principal getUserPrincipal()
	{
		if (getRemoteUser() == null)
			return null;

		// Reached only when a user name exists, so the OperatorID page is expected to be present;
		// the principal carries pyUserName rather than the login name.
		String sFullName = mThread.getRequestor().getPage("OperatorID").getString("pyUserName");

		return new StreamPrincipal(sFullName);
	}

	/** Session ID is the requestor ID. */
	public String getRequestedSessionId()
	{
		return mThread.getRequestor().getId();
	}

	/** The URI is the context path plus bogus stream name. */
	public String getRequestURI()
	{
		return "/Non_Interactive_Session_No_Context" + "/" + "NonInteractive";
	}

	public StringBuffer getRequestURL()
	{
		return new StringBuffer(getRequestURI());
	}

	/** Servlet path is the bogus stream name. */
	public String getServletPath()
	{
		return "/NonInteractive";
	}

	/** Always returns the associated session, initialized when asked to create before initialize has run. */
	public HttpSession getSession(boolean aCreate)
	{
		// Creating initializes the shared session with a null context only when initialize(aPega)
		// has not set it up; callers get the same instance either way.
		if (aCreate && mThread == null)
			mAssociatedSession.initialize(null);

		return mAssociatedSession;
	}

	public HttpSession getSession()
	{
		return mAssociatedSession;
	}

	/** Always valid. */
	public boolean isRequestedSessionIdValid()
	{
		return true;
	}

	/** Cookies are never used for communication. */
	public boolean isRequestedSessionIdFromCookie()
	{
		return false;
	}

	/** NonInteractive session ID is not embedded in URL. */
	public boolean isRequestedSessionIdFromURL()
	{
		return false;
	}

	/** Old version of preceding method. */
	public boolean isRequestedSessionIdFromUrl()
	{
		return false;
	}

	public Object getAttribute(String aName)
	{
		// Request attributes live on the requestor, not on this object, so they survive
		// cleanForReuse and are shared by every request on that requestor.
		return ((PRRequestorImpl) mThread.getRequestor()).getNonInteractiveStreamAttributes().get(aName);
	}

	public Enumeration getAttributeNames()
	{
		return new HashMapEnumeration(((PRRequestorImpl) mThread.getRequestor()).getNonInteractiveStreamAttributes());
	}

	public String getCharacterEncoding()
	{
		/** Written streams are always UTF-8. */
		return "UTF-8";
	}

	public void setCharacterEncoding(String aEncoding) throws UnsupportedEncodingException
	{
		// Only the exact string "UTF-8" is accepted; "utf-8", other spellings and null all throw,
		// matching the fixed getCharacterEncoding.
		if (aEncoding == null || (!aEncoding.equals("UTF-8")))
			throw new UnsupportedEncodingException("Unsupported encoding: " + aEncoding + "; BelvaRex uses UTF-8");
	}

	/** NonInteractive streams don't have request bodies. */
	public int getContentLength()
	{
		return -1;
	}

	/** NonInteractive streams don't have request bodies. */
	public String getContentType()
	{
		return null;
	}

	/** NonInteractive streams don't have request bodies. */
	public ServletInputStream getInputStream() throws IOException
	{
		// Servlet rule: the body may be taken once, as either a stream or a reader; a second call
		// of either kind throws IllegalStateException.
		if (mInputState != INPUT_UNREAD)
			throw new IllegalStateException("Input already served");

		mInputState = INPUT_STREAM_USED;
		return StreamInputStream.NULL_INPUT_STREAM;
	}

	public String getParameter(String aName)
	{
		return null;
	}

	public Enumeration getParameterNames()
	{
		return HashMapEnumeration.EMPTY_ENUMERATION;
	}

	public String[] getParameterValues(String aName)
	{
		return null;
	}

	/**
	 * No request parameters.
	 * 
	 * @return Empty, read-only map
	 */
	public Map getParameterMap()
	{
		return Collections.EMPTY_MAP;
	}

	/** <code>NonInteractive</code> Streams use no HTTP. */
	public String getProtocol()
	{
		return "NONINTERACTIVE/1.0";
	}

	/** <code>NonInteractive</code> Streams use no HTTP. */
	public String getScheme()
	{
		return "noninteractive";
	}

	public String getServerName()
	{
		return "localhost";
	}

	public int getServerPort()
	{
		return -1;
	}

	public BufferedReader getReader() throws IOException
	{
		if (mInputState != INPUT_UNREAD)
			throw new IllegalStateException("Input already served");

		mInputState = INPUT_READER_USED;
		return StreamInputReader.NULL_READER;
	}

	public String getRemoteAddr()
	{
		return "127.0.0.1";
	}

	public String getRemoteHost()
	{
		return "localhost";
	}

	/** Defer to associated session... */
	public void setAttribute(String aName, Object aValue)
	{
		// Writes go to the session while getAttribute reads the requestor map, so a value set here
		// is not returned by getAttribute.
		mAssociatedSession.setAttribute(aName, aValue);
	}

	/** Defer to associated session... */
	public void removeAttribute(String aName)
	{
		mAssociatedSession.removeAttribute(aName);
	}

	/** Use default locale. */
	public Locale getLocale()
	{
		return Locale.getDefault();
	}

	public Enumeration getLocales()
	{
		// One enumeration is reused and rewound on each call, so a caller must finish iterating
		// before calling getLocales again.
		if (mLocales == null)
			mLocales = new LocaleEnumeration();
		else
			mLocales.reset();

		return mLocales;
	}

	/** Always reported as secure. */
	public boolean isSecure()
	{
		return true;
	}

	public RequestDispatcher getRequestDispatcher(String aPath)
	{
		return StreamRequestDispatcher.NONINTERACTIVE;
	}

	/** No real paths for <code>NonInteractive</code> streams. */
	public String getRealPath(String aPath)
	{
		return null;
	}

	/**
	 * Called to set up the data for this request so it can be used to generate
	 * the stream.
	 * 
	 * @param aPega
	 *            PegaThread data for the stream.
	 */
	public void initialize(PegaAPI aPega)
	{
		// Must run before any use; it resets the one-shot input guard and binds the thread that
		// most getters cast and dereference.
		mInputState = INPUT_UNREAD;
		mThread = (PRThreadImpl) aPega.getThread();
		mAssociatedSession.initialize(aPega);
	}

	/**
	 * Called to clear this request for reuse, releasing any
	 * resources that can be released without closing the instance.
	 */
	public void cleanForReuse()
	{
		// Marking input as used makes getInputStream and getReader throw until the next
		// initialize.
		mInputState = INPUT_STREAM_USED;
		mThread = null;
		mAssociatedSession.cleanForReuse();
	}

	private static final int INPUT_UNREAD = 0;
	private static final int INPUT_STREAM_USED = 1;
	private static final int INPUT_READER_USED = 2;

	private PRThreadImpl mThread;
	private int mInputState = INPUT_UNREAD;

	private final StreamSession mAssociatedSession = new StreamSession();
	/**
	 * Created eagerly, so getLocales normally takes the reset branch.
	 */
	private LocaleEnumeration mLocales = new LocaleEnumeration();
}
