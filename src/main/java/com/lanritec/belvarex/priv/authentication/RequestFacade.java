/*
 * Serves a read-only HttpServletRequest built from a map of request contents and a map of
 * parameters, so code that has no servlet container can still read request data. The constructor
 * copies every value into final fields once: it rebuilds Cookie objects from nested maps, clones
 * the header and parameter maps, and wraps the user principal. After that, the getters only read
 * these fields or build fresh views over them. Headers are lists of strings found by lowercased
 * name, and each parameter holds a single string. Members that need a live container, such as
 * sessions, attributes, dispatching, async work and authentication, throw instead of answering.
 */
package com.lanritec.belvarex.priv.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * This class implements the Servlet API request interface. This object consists
 * of read-only (immutable) data copied from a map of request contents.
 * 
 */
public class RequestFacade implements HttpServletRequest
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Acme Corp.";
	public static final String VERSION = ModuleVersion.register ("$Id: RequestFacade.java 0 2019-10-10 14:59:41Z - $");

	// Data for the Request, cached locally with minimal processing
	private final Cookie[] mCookies;
	/**
	 * Maps a lowercase header name to an ArrayList of String values; single-value getters use the
	 * list's first element.
	 */
	final Map mHeaders;
	/**
	 * Maps a parameter name to one String value, never an array, as getParameter's cast requires.
	 */
	final Map mParameters;
	/**
	 * Raw posted body, possibly null; getInputStream and getReader both read a null body as empty.
	 */
	final byte[] mPostBytes;
	private final String mAuthType;
	private final String mCharacterEncoding;
	private final int mContentLength;
	private final String mContentType;
	private final String mContextPath;
	private final boolean mIsSecure;
	private final boolean mIsRequestedSessionIdFromCookie;
	private final boolean mIsRequestedSessionIdFromURL;
	private final boolean mIsRequestedSessionValid;
	/**
	 * Preferred locales, first one most preferred; may be null or empty, in which case the JVM
	 * default locale is used instead.
	 */
	private final ArrayList mLocales;
	private final String mMethod;
	private final String mPathInfo;
	private final String mProtocol;
	private final String mQueryString;
	private final String mRemoteAddr;
	private final String mRemoteHost;
	private final String mRemoteUser;
	private final String mRequestedSessionId;
	private final String mRequestURI;
	private final String mRequestURL;
	private final String mScheme;
	private final String mServerName;
	private final int mServerPort;
	private final String mServletPath;
	/**
	 * Name-only wrapper returned by getUserPrincipal, or null when no principal was supplied.
	 */
	private final Principal mUserPrincipal;
	/**
	 * The supplied principal object itself, kept for getUserPrincipalObject.
	 */
	private final Principal mUserPrincipalObject;

	/**
	 * Constructor for the RequestFacade object, it extracts data from the
	 * HashMap of data passed in as well as the parameters. This creates a local
	 * copy of the headers and parameters maps.
	 *
	 * @param aFacadeContents
	 * @param aParameters
	 */
	public RequestFacade (final HashMap aFacadeContents, final HashMap aParameters)
	{
		// Each value is read by a fixed key and cast; a value of another type throws
		// ClassCastException. The int and boolean fields are unboxed, so contentLength, isSecure,
		// the three session flags and serverPort must be present, or a NullPointerException ends
		// construction.
		this.mAuthType = (String) aFacadeContents.get ("authType");
		this.mCharacterEncoding = (String) aFacadeContents.get ("characterEncoding");
		this.mContentLength = ((Integer) aFacadeContents.get ("contentLength")).intValue ();
		this.mContentType = (String) aFacadeContents.get ("contentType");
		this.mContextPath = (String) aFacadeContents.get ("contextPath");

		// Handle the cookies data, using a more complex map format
		final HashMap hmCookieData = (HashMap) aFacadeContents.get ("cookiesfulldata");
		// The cookiesfulldata map must be present. Its keys are ignored and each value is a map
		// describing one cookie, so the array gets one slot per entry, filled in the map's
		// iteration order.
		this.mCookies = new Cookie[hmCookieData.size ()];

		int nCookieIndex = 0;
		final Iterator iterCookies = hmCookieData.values ().iterator ();

		while (iterCookies.hasNext ())
		{
			final HashMap hmMeta = (HashMap) iterCookies.next ();
			// The Cookie constructor checks the name, so a name it rejects makes the whole facade
			// fail with IllegalArgumentException.
			final Cookie ckEntry = new Cookie ((String) hmMeta.get ("name"), (String) hmMeta.get ("value"));

			final String sComment = (String) hmMeta.get ("comment");

			// Comment, domain and path are set only when non-null, so a missing key leaves the
			// Cookie default.
			if (sComment != null)
			{
				ckEntry.setComment (sComment);
			}

			final String sDomain = (String) hmMeta.get ("domain");

			if (sDomain != null)
			{
				ckEntry.setDomain (sDomain);
			}

			// maxage must be present for every cookie. -1 leaves the Cookie's own default; any
			// other value, 0 included, is copied as is.
			final int nMaxAge = ((Integer) hmMeta.get ("maxage")).intValue ();

			if (nMaxAge != -1)
			{
				ckEntry.setMaxAge (nMaxAge);
			}

			final String sPath = (String) hmMeta.get ("path");

			if (sPath != null)
			{
				ckEntry.setPath (sPath);
			}

			// The secure flag and version are applied only when their keys exist; if a key is
			// present but mapped to null, unboxing throws.
			if (hmMeta.containsKey ("issecure"))
			{
				ckEntry.setSecure (((Boolean) hmMeta.get ("issecure")).booleanValue ());
			}

			if (hmMeta.containsKey ("version"))
			{
				ckEntry.setVersion (((Integer) hmMeta.get ("version")).intValue ());
			}

			this.mCookies[nCookieIndex] = ckEntry;
			nCookieIndex++;
		}
		// Clone the headers hashmap
		this.mHeaders = (Map) ((HashMap) aFacadeContents.get ("headers")).clone ();
		this.mIsSecure = ((Boolean) aFacadeContents.get ("isSecure")).booleanValue ();
		this.mIsRequestedSessionIdFromCookie = ((Boolean) aFacadeContents.get ("isRequestedSessionIdFromCookie")).booleanValue ();
		this.mIsRequestedSessionIdFromURL = ((Boolean) aFacadeContents.get ("isRequestedSessionIdFromURL")).booleanValue ();
		this.mIsRequestedSessionValid = ((Boolean) aFacadeContents.get ("isRequestedSessionIdValid")).booleanValue ();
		// The supplied locale list is kept by reference, not copied.
		this.mLocales = (ArrayList) aFacadeContents.get ("locales");
		this.mMethod = (String) aFacadeContents.get ("method");
		// Clone the parameters hashmap
		this.mParameters = (HashMap) aParameters.clone ();
		this.mPathInfo = (String) aFacadeContents.get ("pathInfo");
		// No point cloning this … it’s a byte array.
		this.mPostBytes = (byte[]) aFacadeContents.get ("postDataBytes");
		this.mProtocol = (String) aFacadeContents.get ("protocol");
		this.mQueryString = (String) aFacadeContents.get ("queryString");
		this.mRemoteAddr = (String) aFacadeContents.get ("remoteAddr");
		this.mRemoteHost = (String) aFacadeContents.get ("remoteHost");
		this.mRemoteUser = (String) aFacadeContents.get ("remoteUser");
		this.mRequestedSessionId = (String) aFacadeContents.get ("requestedSessionId");
		this.mRequestURI = (String) aFacadeContents.get ("requestURI");
		this.mRequestURL = (String) aFacadeContents.get ("requestURL");
		this.mScheme = (String) aFacadeContents.get ("scheme");
		this.mServerName = (String) aFacadeContents.get ("serverName");
		this.mServerPort = ((Integer) aFacadeContents.get ("serverPort")).intValue ();
		this.mServletPath = (String) aFacadeContents.get ("servletPath");

		// For the User Principal, simple encapsulation
		final Principal prinCheck = (Principal) aFacadeContents.get ("userPrincipal");

		// With no principal, both principal fields stay null. Otherwise getUserPrincipal returns a
		// wrapper exposing only the name, and getUserPrincipalObject returns the original object.
		if (prinCheck == null)
		{
			this.mUserPrincipal = null;
			this.mUserPrincipalObject = null;
		}
		else
		{
			this.mUserPrincipal = new Principal ()
			{
				// The name is read once, at construction, so later changes to the original
				// principal's name do not reach the wrapper.
				private final String mName = ((Principal) aFacadeContents.get ("userPrincipal")).getName ();

				public String getName ()
				{
					return this.mName;
				}
			};

			this.mUserPrincipalObject = (Principal) aFacadeContents.get ("userPrincipal");
		}
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getAuthType()
	 */
	public String getAuthType ()
	{
		return this.mAuthType;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getContextPath()
	 */
	public String getContextPath ()
	{
		return this.mContextPath;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getCookies()
	 */
	public Cookie[] getCookies ()
	{
		return this.mCookies;
	}

	/**
	 * @param aName
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getDateHeader(java.lang.String)
	 */
	public long getDateHeader (final String aName)
	{
		// The header name is lowercased before lookup, so the map's keys must already be
		// lowercase; for example, If-Modified-Since is looked up as if-modified-since.
		final String sLCName = aName.toLowerCase ();
		final ArrayList alValues = (ArrayList) this.mHeaders.get (sLCName);

		if ((alValues == null) || (alValues.size () == 0))
		{
			// An absent header or an empty value list gives -1, the servlet API's value for no
			// such header.
			return -1;
		}

		// Only the first value is parsed. A value PRDateFormat cannot parse comes back null and is
		// reported as IllegalArgumentException, naming the header as the caller spelled it.
		final Date dtResult = PRDateFormat.parseHTTPDateTime ((String) alValues.get (0));

		if (dtResult == null)
		{
			throw new IllegalArgumentException ("Unable to extract date from " + aName + " header");
		}

		// Milliseconds since the epoch, as the servlet API defines for date headers.
		return dtResult.getTime ();
	}

	/**
	 * @param aName
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
	 */
	public String getHeader (final String aName)
	{
		final String sLCName = aName.toLowerCase ();
		final ArrayList alValues = (ArrayList) this.mHeaders.get (sLCName);

		// Uses the same lowercase lookup as getDateHeader; a missing name or an empty list gives
		// null, never an empty string.
		if ((alValues == null) || (alValues.size () == 0))
		{
			return null;
		}

		return (String) alValues.get (0);
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
	 */
	public Enumeration getHeaderNames ()
	{
		// Header names come out as the map stores them, so they are lowercase and in the map's
		// iteration order.
		return new Enumeration ()
		{
			private Iterator mHeaderKeys = RequestFacade.this.mHeaders.keySet ().iterator ();

			public boolean hasMoreElements ()
			{
				return this.mHeaderKeys.hasNext ();
			}

			public Object nextElement ()
			{
				return this.mHeaderKeys.next ();
			}
		};
	}

	/**
	 * @param aName
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)
	 */
	public Enumeration getHeaders (final String aName)
	{
		final String sLCName = aName.toLowerCase ();
		ArrayList alValues = (ArrayList) this.mHeaders.get (sLCName);

		// An unknown header gives an empty enumeration rather than null; a known header gives all
		// its values in list order.
		if (alValues == null)
		{
			alValues = new ArrayList ();
		}

		final ArrayList alFinValues = alValues;

		return new Enumeration ()
		{
			private Iterator mHeaderValues = alFinValues.iterator ();

			public boolean hasMoreElements ()
			{
				return this.mHeaderValues.hasNext ();
			}

			public Object nextElement ()
			{
				return this.mHeaderValues.next ();
			}
		};
	}

	/**
	 * @param aName
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getIntHeader(java.lang.String)
	 */
	public int getIntHeader (final String aName)
	{
		final String sLCName = aName.toLowerCase ();
		final ArrayList alValues = (ArrayList) this.mHeaders.get (sLCName);

		if ((alValues == null) || (alValues.size () == 0))
		{
			// Uses the same -1 as getDateHeader for a missing or empty header.
			return -1;
		}

		// The first value is parsed as is, so 42 gives 42, while a value with spaces, such as "
		// 42", or with letters raises NumberFormatException.
		return Integer.parseInt ((String) alValues.get (0));
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getMethod()
	 */
	public String getMethod ()
	{
		return this.mMethod;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getPathInfo()
	 */
	public String getPathInfo ()
	{
		return this.mPathInfo;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
	 */
	public String getPathTranslated ()
	{
		// Always null, because no filesystem path is ever mapped here.
		return null;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getQueryString()
	 */
	public String getQueryString ()
	{
		return this.mQueryString;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
	 */
	public String getRemoteUser ()
	{
		return this.mRemoteUser;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getRequestURI()
	 */
	public String getRequestURI ()
	{
		return this.mRequestURI;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getRequestURL()
	 */
	public StringBuffer getRequestURL ()
	{
		// Builds a new buffer on each call, so a caller may append to it without changing the
		// stored URL.
		return new StringBuffer (this.mRequestURL);
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
	 */
	public String getRequestedSessionId ()
	{
		return this.mRequestedSessionId;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getServletPath()
	 */
	public String getServletPath ()
	{
		return this.mServletPath;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getSession()
	 */
	public HttpSession getSession ()
	{
		// Container services such as sessions, roles, attributes and dispatching are absent; these
		// methods throw RuntimeException rather than return null or false.
		throw new RuntimeException ("HTTP Session not available in the ETier");
	}

	/**
	 * @param aCreateIfMissing
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getSession(boolean)
	 */
	public HttpSession getSession (final boolean aCreateIfMissing)
	{
		throw new RuntimeException ("HTTP Session not available in the ETier");
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#getUserPrincipal()
	 */
	public Principal getUserPrincipal ()
	{
		return this.mUserPrincipal;
	}

	// Non-servlet spec method returning the original principal object
	public Principal getUserPrincipalObject ()
	{
		return this.mUserPrincipalObject;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie()
	 */
	public boolean isRequestedSessionIdFromCookie ()
	{
		return this.mIsRequestedSessionIdFromCookie;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromURL()
	 */
	public boolean isRequestedSessionIdFromURL ()
	{
		return this.mIsRequestedSessionIdFromURL;
	}

	// Old API version of this method
	public boolean isRequestedSessionIdFromUrl ()
	{
		// Returns the same flag as isRequestedSessionIdFromURL, for callers that use the older
		// method name.
		return this.mIsRequestedSessionIdFromURL;
	}

	/**
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
	 */
	public boolean isRequestedSessionIdValid ()
	{
		return this.mIsRequestedSessionValid;
	}

	/**
	 * @param aRoleName
	 * @return
	 * @see javax.servlet.http.HttpServletRequest#isUserInRole(java.lang.String)
	 */
	public boolean isUserInRole (final String aRoleName)
	{
		throw new RuntimeException ("Role information not available in the ETier");
	}

	/**
	 * @param arg0
	 * @return
	 * @see javax.servlet.ServletRequest#getAttribute(java.lang.String)
	 */
	public Object getAttribute (final String arg0)
	{
		throw new RuntimeException ("Attributes not available in the ETier");
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getAttributeNames()
	 */
	public Enumeration getAttributeNames ()
	{
		throw new RuntimeException ("Attributes not available in the ETier");
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getCharacterEncoding()
	 */
	public String getCharacterEncoding ()
	{
		return this.mCharacterEncoding;
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getContentLength()
	 */
	public int getContentLength ()
	{
		return this.mContentLength;
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getContentType()
	 */
	public String getContentType ()
	{
		return this.mContentType;
	}

	/**
	 * @return a stream over the posted bytes, empty when there are none
	 * @see javax.servlet.ServletRequest#getInputStream()
	 */
	public ServletInputStream getInputStream () throws IOException
	{
		// Each call builds a new stream that starts at the first byte, so the body can be read
		// more than once, independently of any reader from getReader.
		return new ServletInputStream ()
		{
			// A null body becomes an empty array, so the first read returns -1.
			byte[] postBytes = RequestFacade.this.mPostBytes == null ?
													new byte[0] : RequestFacade.this.mPostBytes;
			private ByteArrayInputStream mSource = new ByteArrayInputStream (this.postBytes);

			public int read () throws IOException
			{
				return this.mSource.read ();
			}

			public boolean isFinished ()
			{
				// Reports finished once every byte has been consumed; an empty body is finished
				// before the first read.
				return this.mSource.available () == 0;
			}

			public boolean isReady ()
			{
				// The body is already in memory, so a read never blocks and the stream is always
				// ready.
				return true;
			}

			public void setReadListener (final ReadListener aListener)
			{
				// Only blocking reads are offered; registering a listener always throws.
				throw new IllegalStateException ("Non-blocking reads not available in the ETier");
			}
		};
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getLocale()
	 */
	public Locale getLocale ()
	{
		// With no supplied locales, the JVM default is returned; otherwise the first entry is
		// taken as the preferred locale.
		if ((this.mLocales == null) || (this.mLocales.size () == 0))
		{
			return Locale.getDefault ();
		}
		else
		{
			return (Locale) this.mLocales.get (0);
		}
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getLocales()
	 */
	public Enumeration getLocales ()
	{
		// As in getLocale, a null or empty list yields the JVM default locale as the only element.
		ArrayList alLocales = this.mLocales;

		if (alLocales == null)
		{
			alLocales = new ArrayList ();
		}

		if (alLocales.size () == 0)
		{
			alLocales.add (Locale.getDefault ());
		}

		final ArrayList alFinalLocales = alLocales;

		return new Enumeration ()
		{
			private Iterator mAllLocales = alFinalLocales.iterator ();

			public boolean hasMoreElements ()
			{
				return this.mAllLocales.hasNext ();
			}

			public Object nextElement ()
			{
				return this.mAllLocales.next ();
			}
		};
	}

	/**
	 * @param aName
	 * @return
	 * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
	 */
	public String getParameter (final String aName)
	{
		// A missing name gives null. The cast expects a String value, so an array stored in the
		// parameter map throws ClassCastException here.
		return (String) this.mParameters.get (aName);
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getParameterMap()
	 */
	public Map getParameterMap ()
	{
		// The read-only map is built from the copy, with each value wrapped in a one-element array.
		final Map mpValues = new HashMap ();
		// Wraps each single value in a one-element array, so a=1 appears as a mapped to {"1"}.
		// Each call returns a new map and new arrays, and the map itself cannot be modified.
		final Iterator iterEntries = this.mParameters.entrySet ().iterator ();
		while (iterEntries.hasNext ())
		{
			final Map.Entry meEntry = (Map.Entry) iterEntries.next ();
			mpValues.put (meEntry.getKey (), new String[] { (String) meEntry.getValue () });
		}
		return Collections.unmodifiableMap (mpValues);
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getParameterNames()
	 */
	public Enumeration getParameterNames ()
	{
		return new Enumeration ()
		{
			// Names come out in the parameter map's iteration order.
			private Iterator mParameterNames = RequestFacade.this.mParameters.keySet ().iterator ();

			public boolean hasMoreElements ()
			{
				return this.mParameterNames.hasNext ();
			}

			public Object nextElement ()
			{
				return this.mParameterNames.next ();
			}
		};
	}

	/**
	 * @param aName
	 * @return
	 * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues (final String aName)
	{
		// Built on getParameter, so a name never has more than one value: null when absent,
		// otherwise a one-element array.
		final String sResult = getParameter (aName);

		if (sResult == null)
		{
			return null;
		}

		return new String[]
				{ sResult };
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getProtocol()
	 */
	public String getProtocol ()
	{
		return this.mProtocol;
	}

	/**
	 * @return
	 * @throws IOException if the character encoding is not supported
	 * @see javax.servlet.ServletRequest#getReader()
	 */
	public BufferedReader getReader () throws IOException
	{
		// A null body reads as empty text.
		final byte[] postBytes = this.mPostBytes == null ? new byte[0] : this.mPostBytes;
		// A null character encoding decodes as ISO-8859-1. An unknown encoding raises
		// UnsupportedEncodingException.
		final String sEncoding = getCharacterEncoding () == null ? "ISO-8859-1" : getCharacterEncoding (); //$NON-NLS-1$
		// Decodes the whole body into one string up front; each call returns a fresh reader that
		// starts at the beginning.
		return new BufferedReader (new StringReader (new String (postBytes, sEncoding)));
	}

	/**
	 * @param aPath
	 * @return
	 * @see javax.servlet.ServletRequest#getRealPath(java.lang.String)
	 */
	public String getRealPath (final String aPath)
	{
		// The web application's files cannot be reached from here, so the call always throws.
		throw new RuntimeException ("You may not access the Web Application filesystem in the ETier");
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getRemoteAddr()
	 */
	public String getRemoteAddr ()
	{
		return this.mRemoteAddr;
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getRemoteHost()
	 */
	public String getRemoteHost ()
	{
		return this.mRemoteHost;
	}

	/**
	 * @param arg0
	 * @return
	 * @see javax.servlet.ServletRequest#getRequestDispatcher(java.lang.String)
	 */
	public RequestDispatcher getRequestDispatcher (final String arg0)
	{
		throw new RuntimeException ("No request dispatcher available in the ETier");
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getScheme()
	 */
	public String getScheme ()
	{
		return this.mScheme;
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getServerName()
	 */
	public String getServerName ()
	{
		return this.mServerName;
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#getServerPort()
	 */
	public int getServerPort ()
	{
		return this.mServerPort;
	}

	/**
	 * @return
	 * @see javax.servlet.ServletRequest#isSecure()
	 */
	public boolean isSecure ()
	{
		return this.mIsSecure;
	}

	/**
	 * @param arg0
	 * @see javax.servlet.ServletRequest#removeAttribute(java.lang.String)
	 */
	public void removeAttribute (final String arg0)
	{
		throw new RuntimeException ("You may not remove any attributes in the ETier");
	}

	/**
	 * @param aName
	 * @param aValue
	 * @see javax.servlet.ServletRequest#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute (final String aName, final Object aValue)
	{
		throw new RuntimeException ("You may not set any attributes in the ETier");
	}

	/**
	 * @param aEncoding
	 * @see javax.servlet.ServletRequest#setCharacterEncoding(java.lang.String)
	 */
	public void setCharacterEncoding (final String aEncoding) throws UnsupportedEncodingException
	{
		throw new RuntimeException ("You may not change the encoding in the ETier");
	}

	/**
	 * The local address, local name, local port and remote port are not among the supplied
	 * contents, so these methods return null or 0.
	 */
	public String getLocalAddr ()
	{
		return null;
	}

	public String getLocalName ()
	{
		return null;
	}

	public int getLocalPort ()
	{
		return 0;
	}

	public int getRemotePort ()
	{
		return 0;
	}


	public long getContentLengthLong ()
	{
		// Widens the stored int length, so the result is never larger than Integer.MAX_VALUE.
		return this.mContentLength;
	}

	public ServletContext getServletContext ()
	{
		throw new RuntimeException ("Servlet context not available in the ETier");
	}

	public AsyncContext startAsync ()
	{
		// The startAsync overloads and getAsyncContext throw IllegalStateException, which matches
		// isAsyncSupported returning false.
		throw new IllegalStateException ("Asynchronous processing not available in the ETier");
	}

	public AsyncContext startAsync (final ServletRequest aRequest, final ServletResponse aResponse)
	{
		throw new IllegalStateException ("Asynchronous processing not available in the ETier");
	}

	public boolean isAsyncStarted ()
	{
		return false;
	}

	public boolean isAsyncSupported ()
	{
		return false;
	}

	public AsyncContext getAsyncContext ()
	{
		throw new IllegalStateException ("Asynchronous processing not available in the ETier");
	}

	public DispatcherType getDispatcherType ()
	{
		// Always REQUEST; this facade offers no dispatcher to forward or include through.
		return DispatcherType.REQUEST;
	}

	public String changeSessionId ()
	{
		// No session exists to renumber, so this throws like getSession.
		throw new RuntimeException ("HTTP Session not available in the ETier");
	}

	public boolean authenticate (final HttpServletResponse aResponse) throws IOException, ServletException
	{
		// The authentication, multipart and upgrade methods throw the checked ServletException
		// their signatures declare, so callers must already handle it.
		throw new ServletException ("Authentication not available in the ETier");
	}

	public void login (final String aUserName, final String aPassword) throws ServletException
	{
		throw new ServletException ("Authentication not available in the ETier");
	}

	public void logout () throws ServletException
	{
		throw new ServletException ("Authentication not available in the ETier");
	}

	public java.util.Collection<Part> getParts () throws IOException, ServletException
	{
		throw new ServletException ("Multipart data not available in the ETier");
	}

	public Part getPart (final String aName) throws IOException, ServletException
	{
		throw new ServletException ("Multipart data not available in the ETier");
	}

	public <T extends HttpUpgradeHandler> T upgrade (final Class<T> aHandlerClass) throws IOException, ServletException
	{
		throw new ServletException ("Protocol upgrade not available in the ETier");
	}
}
