package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.generation.external.stream.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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
 * The underlying implementation of the NonInteractiveStreamRequest.  Please see the comments in that
 * NonInteractiveStreamRequest interface for details.
 *
 */
public class NonInteractiveStreamRequestImpl implements HttpServletRequest, NonInteractiveStreamRequest
{

  private static final String VERSION = ModuleVersion.register("$Id: NonInteractiveStreamRequestImpl.java 147922 2015-08-10 15:44:15Z devuser1 $");

  private static final int INPUT_UNREAD = 0;
  private static final int INPUT_STREAM_USED = 1;
  private static final int INPUT_READER_USED = 2;

  private IPRThread mThread;
  /**
   * This holds one of the INPUT_ constants; only INPUT_UNREAD lets getInputStream or getReader be
   * called, and only once per initialize.
   */
  private int mInputState = 0;
  private final StreamSession mAssociatedSession = new StreamSession();
  private LocaleEnumeration mLocales = new LocaleEnumeration();

  public NonInteractiveStreamRequestImpl()
  {
  }

  public String getAuthType()
  {
    // Report BASIC authentication only when the requestor has an authenticated user name
    if (mThread.getRequestor().getAuthentication().getUserName() == null)
    {
      return null;
    }
    else
    {
      return "BASIC";
    }
  }

  public Cookie[] getCookies()
  {
    return null;
  }

  public long getDateHeader(String aName)
  {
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
    return -1;
  }

  public String getMethod()
  {
    return "POST";
  }

  public String getPathInfo()
  {
    return null;
  }

  public String getPathTranslated()
  {
    return null;
  }

  public String getContextPath()
  {
    return "/Non_Interactive_Session_No_Context";
  }

  public String getQueryString()
  {
    return null;
  }

  public String getRemoteUser()
  {
    return mThread.getRequestor().getAuthentication().getUserName();
  }

  public boolean isUserInRole(String aRole)
  {
    // No role information is available here
    return false;
  }

  public Principal getUserPrincipal()
  {
    if ( getRemoteUser() == null ) return null;
    // pyUserName from the OperatorID page is used as the principal name, not the user name
    // returned by getRemoteUser.
    String sFullName = mThread.getRequestor().getPage( "OperatorID" ).getString( "pyUserName" );
    return new StreamPrincipal( sFullName );
  }

  public String getRequestedSessionId()
  {
    return mThread.getRequestor().getId();
  }

  public String getRequestURI()
  {
    return "/Non_Interactive_Session_No_Context/NonInteractive";
  }

  public StringBuffer getRequestURL()
  {
    return new StringBuffer( getRequestURI() );
  }

  public String getServletPath()
  {
    return "/NonInteractive";
  }

  public HttpSession getSession(boolean aCreate)
  {
    if ( aCreate && mThread == null )
    {
      // Creating initializes the shared session with no engine API only while initialize has not set
      // it up; a session already set up is returned unchanged.
      mAssociatedSession.initialize( null );
    }
    return mAssociatedSession;
  }

  public HttpSession getSession()
  {
    return mAssociatedSession;
  }

  public boolean isRequestedSessionIdValid()
  {
    return true;
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    return false;
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return false;
  }
  
  public boolean isRequestedSessionIdFromUrl()
  {
    return false;
  }
  
  public Object getAttribute(String aName)
  {
    // Reads come from the thread's non-interactive attribute map, while setAttribute writes to the
    // session, so a value that is set is not necessarily visible here.
    return mThread.getNonInteractiveStreamAttributes().get( aName );
  }

  public Enumeration getAttributeNames()
  {
    return new HashMapEnumeration( mThread.getNonInteractiveStreamAttributes() );
  }

  public String getCharacterEncoding()
  {
    return "UTF-8";
  }

  public void setCharacterEncoding(String aEncoding) throws UnsupportedEncodingException
  {
    // Only UTF-8, under any of its names, is accepted; null and any other encoding throw.
    try
    {
      if ( aEncoding != null && Charset.forName( aEncoding ).equals( StandardCharsets.UTF_8 ) )
      {
        return;
      }
    }
    catch ( IllegalArgumentException e )
    {
      // Unknown or illegal charset name; reported below
    }
    // Will not reset the encoding; we're built for UTF-8, so we'll notify the caller of the problem
    throw new UnsupportedEncodingException( "Unsupported encoding: " + aEncoding + "; BelvaRex uses UTF-8" );
  }

  public int getContentLength()
  {
    // No content length is known
    return -1;
  }

  public String getContentType()
  {
    return null;
  }

  public ServletInputStream getInputStream() throws IOException
  {
    if ( mInputState != INPUT_UNREAD )
    {
      throw new IllegalStateException( "Input already served" );
    }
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

  public Map getParameterMap()
  {
    return Collections.EMPTY_MAP;
  }

  public String getProtocol()
  {
    return "NONINTERACTIVE/1.0";
  }

  public String getScheme()
  {
    return "noninteractive";
  }

  public String getServerName()
  {
    // We can only deliver so much
    return "localhost";
  }

  public int getServerPort()
  {
    // We are not in the socket space at all
    return -1;
  }

  public BufferedReader getReader() throws IOException
  {
    if ( mInputState != INPUT_UNREAD )
    {
      throw new IllegalStateException( "Input already served" );
    }
    mInputState = INPUT_READER_USED;
    return StreamInputReader.NULL_READER;
  }

  public String getRemoteAddr()
  {
    // Return something indicating "local"
    return "127.0.0.1";
  }

  public String getRemoteHost()
  {
    // Return something indicating "local"
    return "localhost";
  }

  public void setAttribute(String aName, Object aValue)
  {
    // Attributes are stored on the associated session
    mAssociatedSession.setAttribute( aName, aValue );
  }

  public void removeAttribute(String aName)
  {
    mAssociatedSession.removeAttribute( aName );
  }

  public Locale getLocale()
  {
    // We only have knowledge of the wider JVM's idea of locale, so here we are
    return Locale.getDefault();
  }

  public Enumeration getLocales()
  {
    // The same enumeration instance is reset and handed out again, so two callers that iterate at
    // once interfere with each other.
    if ( mLocales == null )
    {
      mLocales = new LocaleEnumeration();
    }
    else
    {
      mLocales.reset();
    }
    return mLocales;
  }

  public boolean isSecure()
  {
    // Always reported as secure
    return true;
  }

  public RequestDispatcher getRequestDispatcher(String aPath)
  {
    return StreamRequestDispatcher.NONINTERACTIVE;
  }

  public String getRealPath(String aPath)
  {
    // No file system paths are available
    return null;
  }

  // *****************************************************
  // Stream Management Methods below
  // *****************************************************

  /**
  * Prepare to do work with this given Java thread.
  */
  public void initialize( PegaAPI aPega )
  {
    // Input may be read again
    mInputState = INPUT_UNREAD;
    // resolve stuff
    mThread = (IPRThread)aPega.getThread();
    mAssociatedSession.initialize( aPega );
  }

  /**
  * Clean self for reuse
  */
  public void cleanForReuse()
  {
    // Mark input as already served
    mInputState = INPUT_STREAM_USED;
    // Release references
    mThread = null;
    // Clean the associated session as well
    mAssociatedSession.cleanForReuse();
  }

  public String getLocalAddr()
  {
    // Simple no-op for a non-interactive, non-socket entity
    return null;
  }

  public String getLocalName()
  {
    // Simple no-op for a non-interactive, non-socket entity
    return null;
  }

  public int getLocalPort()
  {
    // Simple no-op for a non-interactive, non-socket entity
    return 0;
  }

  public int getRemotePort() {
    return 0;
  }

  public long getContentLengthLong()
  {
    // No content length is known
    return -1L;
  }

  public javax.servlet.ServletContext getServletContext()
  {
    return StreamContext.NONINTERACTIVE;
  }

  public javax.servlet.AsyncContext startAsync()
  {
    throw new IllegalStateException( "Asynchronous processing is not available for a non-interactive stream request" );
  }

  public javax.servlet.AsyncContext startAsync( javax.servlet.ServletRequest aRequest, javax.servlet.ServletResponse aResponse )
  {
    throw new IllegalStateException( "Asynchronous processing is not available for a non-interactive stream request" );
  }

  public boolean isAsyncStarted()
  {
    return false;
  }

  public boolean isAsyncSupported()
  {
    return false;
  }

  public javax.servlet.AsyncContext getAsyncContext()
  {
    throw new IllegalStateException( "Asynchronous processing is not available for a non-interactive stream request" );
  }

  public javax.servlet.DispatcherType getDispatcherType()
  {
    return javax.servlet.DispatcherType.REQUEST;
  }

  public String changeSessionId()
  {
    throw new IllegalStateException( "A non-interactive stream request has no HTTP session id to change" );
  }

  public boolean authenticate( javax.servlet.http.HttpServletResponse aResponse ) throws javax.servlet.ServletException
  {
    throw new javax.servlet.ServletException( "Authentication is not available for a non-interactive stream request" );
  }

  public void login( String aUserName, String aPassword ) throws javax.servlet.ServletException
  {
    throw new javax.servlet.ServletException( "Authentication is not available for a non-interactive stream request" );
  }

  public void logout() throws javax.servlet.ServletException
  {
    throw new javax.servlet.ServletException( "Authentication is not available for a non-interactive stream request" );
  }

  public java.util.Collection<javax.servlet.http.Part> getParts() throws javax.servlet.ServletException
  {
    throw new javax.servlet.ServletException( "A non-interactive stream request has no multipart data" );
  }

  public javax.servlet.http.Part getPart( String aName ) throws javax.servlet.ServletException
  {
    throw new javax.servlet.ServletException( "A non-interactive stream request has no multipart data" );
  }

  public <T extends javax.servlet.http.HttpUpgradeHandler> T upgrade( Class<T> aHandlerClass ) throws javax.servlet.ServletException
  {
    throw new javax.servlet.ServletException( "A non-interactive stream request cannot be upgraded" );
  }
}
