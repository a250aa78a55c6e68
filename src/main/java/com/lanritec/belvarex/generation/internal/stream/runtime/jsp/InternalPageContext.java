package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import org.apache.jasper.runtime.JspWriterImpl;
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
 * An internal implementation of the PageContext class used during stream generation.
 *
 * <p>The response handed to <code>initialize</code> must also implement <code>IStreamBuilderTools</code>,
 * which is used to capture and restore stream bodies when bodies are pushed and popped.
 *
 */
public class InternalPageContext extends PageContext
{
  private static final String VERSION = ModuleVersion.register("$Id: InternalPageContext.java 147922 2015-08-10 15:44:15Z devuser1 $");

  private static final String sIncludeServletPath = "javax.servlet.include.servlet_path";
  public static final String sForwardSeen = "javax.servlet.forward.seen";

  // Instance-level variables initialized by the initialize() function and used by the
  // rest of the methods until the release() method is called to release them
  private Servlet mServlet;
  private ServletRequest mRequest;
  private ServletResponse mResponse;
  private String mErrorPageURL;
  private boolean mNeedsSession;
  private int mBufferSize;
  private boolean mAutoFlush;

  // Expanded set of things superclass did not provide
  private final HashMap mPageAttributes = new HashMap();
  private ServletConfig mServletConfig;
  private ServletContext mServletContext;
  private HttpSession mSession;
  private JspWriter mRootWriter;
  private JspWriter mCurrentWriter;
  private final ArrayList mWriterStack = new ArrayList();
  private IStreamBuilderTools mTools;

  /**
  * Simple version of the normal <code>initialize</code> method that provides
  * a typical set of initialization values.
  */
  public void initialize( Servlet aServlet, ServletRequest aRequest, ServletResponse aResponse, String aErrorPageURL, boolean aNeedsSession, int aBufferSize, boolean aAutoFlush ) throws IOException, IllegalStateException, IllegalArgumentException
  {
    // Cache the input fields
    mServlet = aServlet;
    mRequest = aRequest;
    mResponse = aResponse;
    mErrorPageURL = aErrorPageURL;
    mNeedsSession = aNeedsSession;
    mBufferSize = aBufferSize;
    mAutoFlush = aAutoFlush;

    // Now build up additional items
    mServletConfig = mServlet.getServletConfig();
    mServletContext = mServletConfig.getServletContext();
    // This is the root writer that will automatically go through flushes
    mRootWriter = new JspWriterImpl( mResponse, mBufferSize, mAutoFlush );
    mCurrentWriter = mRootWriter;
    // Now initialize input as necessary, if available
    if ( (mRequest instanceof HttpServletRequest) && mNeedsSession ) mSession = ((HttpServletRequest)mRequest).getSession();
    // The response also provides the stream body tools
    mTools = (IStreamBuilderTools)aResponse;
  }

  /**
  * Release your references
  */
  public void release()
  {
    // Release any and all references
    mServlet = null;
    mRequest = null;
    mResponse = null;
    mErrorPageURL = null;
    mNeedsSession = false;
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

  // **********************************************************************************************
  // * Major services below
  // **********************************************************************************************

  /**
  * Set an attribute based at the page scope
  */
  public void setAttribute( String aName, Object aValue )
  {
    // Scope 1 is page scope; the numbers 1 to 4 (page, request, session, application) are shared
    // by every attribute method in this class.
    setAttribute( aName, aValue, 1 );
  }

  /**
  * Set an attribute in the given scope.
  */
  public void setAttribute( String aName, Object aValue, int aScope )
  {
    // Neither name nor value may be null
    if ( ( aName == null ) || ( aValue == null ) )
    {
      // This check runs before the scope is inspected, so a null name or value fails with
      // NullPointerException even when the scope is also invalid.
      throw new NullPointerException( "null cannot be used an of the inputs for setting attributes" );
    }
    // Okay; now apply the additional checks
    switch( aScope )
    {
    case 1:
      mPageAttributes.put( aName, aValue );
      break;
    case 2:
      mRequest.setAttribute( aName, aValue );
      break;
    case 3:
      // The session exists only when initialize saw an HttpServletRequest and aNeedsSession was
      // true, so session scope fails with IllegalArgumentException otherwise.
      if ( mSession == null )
      {
        throw new IllegalArgumentException( "This request does not have a session; attributes may not be accessed" );
      }
      mSession.setAttribute( aName, aValue );
      break;
    case 4:
      mServletContext.setAttribute( aName, aValue );
      break;
    default:
      throw new IllegalArgumentException( "Invalid scope while setting attribute" );
    }
  }

  /**
  * Get an attribute assumed to be in page scope
  */
  public Object getAttribute( String aName )
  {
    return getAttribute( aName, 1 );
  }

  /**
  * Get an attribute at a specific scope
  */
  public Object getAttribute( String aName, int aScope )
  {
    Object oResult;
    // Sanity check
    if ( aName == null )
    {
      throw new NullPointerException( "The name of an attribute cannot be null" );
    }
    // Lookup or dispatch based on scope
    switch( aScope )
    {
    case 1:
      oResult = mPageAttributes.get( aName );
      // Stored page attributes take precedence, so putting a value under one of the implicit names
      // hides the matching context object.
      if ( oResult == null )
      {
        // Not stored as a page attribute; it may be one of the implicit context objects
        if ( aName.equals( "javax.servlet.jsp.jspOut" ) )
        {
          // This returns the writer on top of the body stack at call time, not the root writer.
          oResult = mCurrentWriter;
        }
        else if ( aName.equals( "javax.servlet.jsp.jspRequest" ) )
        {
          oResult = mRequest;
        }
        else if ( aName.equals( "javax.servlet.jsp.jspResponse" ) )
        {
          oResult = mResponse;
        }
        else if ( aName.equals( "javax.servlet.jsp.jspPage" ) )
        {
          oResult = mServlet;
        }
        else if ( aName.equals( "javax.servlet.jsp.jspConfig" ) )
        {
          oResult = mServletConfig;
        }
        else if ( aName.equals( "javax.servlet.jsp.jspPageContext" ) )
        {
          oResult = this;
        }
        else if ( aName.equals( "javax.servlet.jsp.jspApplication" ) )
        {
          oResult = mServletContext;
        }
        else if ( aName.equals( "javax.servlet.jsp.jspSession" ) )
        {
          // This may still be null when no session was obtained, so the name then looks absent.
          oResult = mSession;
        }
      }
      return oResult;
    case 2:
      return mRequest.getAttribute( aName );
    case 3:
      if ( mSession == null )
      {
        throw new IllegalArgumentException( "This request does not have a session; attributes may not be accessed" );
      }
      return mSession.getAttribute( aName );
    case 4:
      return mServletContext.getAttribute( aName );
    default:
      // The message says "setting" even on a read; only the exception type carries meaning here.
      throw new IllegalArgumentException( "Invalid scope while setting attribute" );
    }
  }

  /**
  * Find an attribute anywhere, returning its value or <code>null</code> if not found
  */
  public Object findAttribute( String aName )
  {
    // Sanity check
    if ( aName == null )
    {
      throw new NullPointerException( "The name of an attribute cannot be null" );
    }
    // Use the other methods now
    Object oRetVal = getAttribute( aName, 1 );
    if ( oRetVal == null ) oRetVal = getAttribute( aName, 2 );
    // Session scope is skipped rather than allowed to throw when no session exists, so a search
    // works without a session.
    if ( ( oRetVal == null ) && ( mSession != null ) ) oRetVal = getAttribute( aName, 3 );
    if ( oRetVal == null ) oRetVal = getAttribute( aName, 4 );
    return oRetVal;
  }

  /**
  * Remove an attribute from the page scope
  */
  public void removeAttribute( String aName )
  {
    removeAttribute( aName, 1 );
  }

  /**
  * Remove an attribute in a specific scope
  */
  public void removeAttribute( String aName, int aScope )
  {
    // Sanity check
    if ( aName == null )
    {
      throw new NullPointerException( "The name of an attribute cannot be null" );
    }
    // Lookup or dispatch based on scope
    switch( aScope )
    {
    case 1:
      mPageAttributes.remove( aName );
      break;
    case 2:
      mRequest.removeAttribute( aName );
      break;
    case 3:
      if ( mSession == null )
      {
        throw new IllegalArgumentException( "This request does not have a session; attributes may not be accessed" );
      }
      mSession.removeAttribute( aName );
      break;
    case 4:
      mServletContext.removeAttribute( aName );
      break;
    default:
      throw new IllegalArgumentException( "Invalid scope while setting attribute" );
    }
  }

  /**
  * Return the scope in which a variable resides, or 
  * a zero if not found anywhere; may be used to check for the existence of a variable
  */
  public int getAttributesScope( String aName )
  {
    // Sanity check
    if ( aName == null )
    {
      throw new NullPointerException( "The name of an attribute cannot be null" );
    }
    // Do each scoped lookup in turn, stopping at the first match
    int nRetVal = 0;
    // Scopes are tried in the same order as findAttribute, so the scope returned is the one whose
    // value findAttribute would give.
    Object oCheck = getAttribute( aName, 1 );
    if ( oCheck != null )
    {
      nRetVal = 1;
    }
    else
    {
      oCheck = getAttribute( aName, 2 );
      if ( oCheck != null )
      {
        nRetVal = 2;
      }
      else
      {
        // oCheck is still null here, so with no session the session step falls through to
        // application scope.
        if ( mSession != null ) oCheck = getAttribute( aName, 3 );
        if ( oCheck != null )
        {
          nRetVal = 3;
        }
        else
        {
          oCheck = getAttribute( aName, 4 );
          if ( oCheck != null ) nRetVal = 4;
        }
      }
    }
    return nRetVal;
  }

  /**
  * Get the attributes at a single scope, as an Enumeration
  */
  public Enumeration getAttributeNamesInScope( int aScope )
  {
    switch( aScope )
    {
    case 1:
      // A new enumeration over the live page map is returned on every call.
      return new HashMapEnumeration( mPageAttributes );
    case 2:
      return mRequest.getAttributeNames();
    case 3:
      if ( mSession == null )
      {
        throw new IllegalArgumentException( "This request does not have a session; attributes may not be accessed" );
      }
      return mSession.getAttributeNames();
    case 4:
      return mServletContext.getAttributeNames();
    default:
      throw new IllegalArgumentException( "Invalid scope while setting attribute" );
    }
  }

  // **********************************************************************************************
  // * Automatically settable methods
  // **********************************************************************************************

  // Get the current JspWriter, which may be a pushed body
  public JspWriter getOut()
  {
    return mCurrentWriter;
  }

  // Session info (possibly null), all based on info given by the initialize() method
  public HttpSession getSession()
  {
    return mSession;
  }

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

  public Exception getException()
  {
    // Get the exception from the standard request attribute; an Error is wrapped in a JspException
    Object oThrown = mRequest.getAttribute( "javax.servlet.jsp.jspException" );
    if ( (oThrown instanceof Throwable) && !(oThrown instanceof Exception) )
    {
      return new JspException( ((Throwable)oThrown).getMessage(), (Throwable)oThrown );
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

  /**
  * Forwarding to a new servlet; need to unwrap responses which got wrapped during includes
  */
  public void forward( String aRelativeURLPath ) throws ServletException, IOException
  {
    try
    {
      // Forwarding discards buffered output; once the buffer has been flushed the clear fails and
      // is reported as IllegalStateException, which handlePageException catches to fall back to
      // include.
      mCurrentWriter.clear();
    }
    catch( IOException ex )
    {
      throw new IllegalStateException( "Attempt to clear a buffer that's already been flushed" );
    }
    // Note that we must unwrap all the other responses to prevent the include from sticking past this forward
    while ( mResponse instanceof com.lanritec.belvarex.priv.runtime.jsp.ServletResponseWrapperInclude )
    {
      // Each include pushes one wrapper, so the loop peels off all of them to reach the underlying
      // response before dispatching.
      mResponse = ((com.lanritec.belvarex.priv.runtime.jsp.ServletResponseWrapperInclude)mResponse).getResponse();
    }
    // Now get the absolute path and call the servlet context to get this accomplished
    String sPath = getAbsolutePathRelativeToContext( aRelativeURLPath );
    // Remove the include servlet path while forwarding, in case the forwarded
    // servlet forwards or includes itself; it is restored afterwards.
    String sIncludeURI = (String) mRequest.getAttribute( sIncludeServletPath );
    // For example, with an include path of "/a/b.jsp" and a forward to "c.jsp", the path
    // "/a/c.jsp" is computed first. The attribute is then removed so that the forwarded servlet
    // resolves relative paths from its own path.
    if (sIncludeURI != null)
    {
      mRequest.removeAttribute( sIncludeServletPath );
    }
    try
    {
      ( mServletContext.getRequestDispatcher( sPath ) ).forward( mRequest, mResponse );
    }
    finally
    {
      // This restore happens even when the forward throws, so the including page still sees its
      // own include path afterward.
      if (sIncludeURI != null)
      {
        mRequest.setAttribute( sIncludeServletPath, sIncludeURI );
      }
      // This marker is set whether or not the forward succeeded.
      mRequest.setAttribute( sForwardSeen, "true" );
    }
  }

  /**
  * Include a servlet into the current writer
  */
  public void include( String aRelativeURLPath ) throws ServletException, IOException
  {
    // Pending body content is flushed first so that it appears ahead of the included output.
    if ( mCurrentWriter instanceof BodyContent )
    {
      mCurrentWriter.flush();
    }
    // Wrap the response so the included output goes to the current writer
    String resourcePath = getContextRelativePath( mRequest, aRelativeURLPath );
    RequestDispatcher rd = mRequest.getRequestDispatcher( resourcePath );
    // The wrapper sends the included servlet's output into the current writer, which may be a
    // pushed body, instead of the raw response.
    rd.include( mRequest, new com.lanritec.belvarex.priv.runtime.jsp.ServletResponseWrapperInclude( mResponse, mCurrentWriter ) );
  }

  /**
  * Retrieve just the portion of the relative path that has any meaning within
  * the context of this request. The element or page included via relativePath
  * is relative to this portion of the request being processed.
  */
  private String getContextRelativePath( ServletRequest request, String relativePath )
  {
    if ( relativePath.startsWith( "/" ) )
    {
      return relativePath;
    }

    if ( !(request instanceof HttpServletRequest) )
    {
      return relativePath;
    }

    HttpServletRequest hrequest = (HttpServletRequest)request;
    String uri = (String)request.getAttribute( sIncludeServletPath );
    if ( uri == null ) uri = hrequest.getServletPath();

    // The last path segment is replaced; for example, a servlet path of "/x/y.jsp" with "z.jsp"
    // gives "/x/z.jsp". A path without '/' makes lastIndexOf return -1, and substring then throws.
    return uri.substring( 0, uri.lastIndexOf( '/' ) ) + '/' + relativePath;
  }

  /**
  * Signal pending exceptions to any pages that were to be doing the handling
  */
  public void handlePageException( Exception aException ) throws ServletException, IOException
  {
    handlePageException( (Throwable)aException );
  }

  /**
  * Here the exception is really a throwable object
  */
  public void handlePageException( Throwable aThrowable ) throws ServletException, IOException
  {
    // Must have a valid object to do the handling
    if ( aThrowable == null )
    {
      throw new NullPointerException( "You may not specify a null exception" );
    }
    // Put the exception as an attribute for the benefit of the error page
    mRequest.setAttribute( "javax.servlet.jsp.jspException", aThrowable );
    // Detect whether we should propogate the error or not
    if ( (mErrorPageURL != null) && !mErrorPageURL.equals( "" ) )
    {
      // We have been given an error page.  We should indicate this is an internal errror (500)
      // and then send the request to the error page handler.  If forwarding is no longer
      // possible, the error page is included instead.
      mRequest.setAttribute( "javax.servlet.error.status_code", com.lanritec.belvarex.priv.util.IntegerPool.get( 500 ) );
      // This cast assumes an HTTP request whenever an error page is configured.
      mRequest.setAttribute( "javax.servlet.error.request_uri", ((HttpServletRequest)mRequest).getRequestURI() );
      mRequest.setAttribute( "javax.servlet.error.servlet_name", mServletConfig.getServletName() );
      // Attempt to forward
      try
      {
        // forward clears the buffer first, so an IllegalStateException here means output was
        // already flushed and the error page is included after it.
        this.forward( mErrorPageURL );
      }
      catch( IllegalStateException isEx )
      {
        // A more drastic approach to handling the error
        include( mErrorPageURL );
      }
      // The error page may have stored the exception; remove it if it is ours
      Object oNewException = mRequest.getAttribute( "javax.servlet.error.exception" );
      // The attribute is removed only when it is the very same object; an exception stored by the
      // error page for some other cause is left in place.
      if ( (oNewException != null) && (oNewException == aThrowable) )
      {
        mRequest.removeAttribute( "javax.servlet.error.exception" );
      }
      // Best cleanup all of these request attributes
      mRequest.removeAttribute( "javax.servlet.error.status_code" );
      mRequest.removeAttribute( "javax.servlet.error.request_uri" );
      mRequest.removeAttribute( "javax.servlet.error.servlet_name" );
      // Also lose the jsp exception
      mRequest.removeAttribute( "javax.servlet.jsp.jspException" );
    }
    // No error page URL set; rethrow so the container's default handler deals with it.
    else
    {
      // Handle the exception based on its type; we also must specially handle JspException and its cause
      if ( aThrowable instanceof IOException )
      {
        // Checked types the signature allows are rethrown unchanged, and everything else is
        // wrapped in ServletException.
        throw (IOException)aThrowable;
      }
      else if ( aThrowable instanceof ServletException )
      {
        throw (ServletException)aThrowable;
      }
      else if ( aThrowable instanceof RuntimeException )
      {
        throw (RuntimeException)aThrowable;
      }
      else if ( aThrowable instanceof JspException )
      {
        // When a root cause exists, it is unwrapped so that the ServletException points at the
        // original cause rather than at the JspException.
        Throwable thrRootCause = ((JspException)aThrowable).getRootCause();
        if ( thrRootCause != null )
        {
          throw new ServletException( aThrowable.getMessage(), thrRootCause );
        }
        throw new ServletException( aThrowable );
      }
      throw new ServletException( aThrowable );
    }
  }

  // **********************************************************************************************
  // * Utilities
  // **********************************************************************************************

  private final String getAbsolutePathRelativeToContext( String aRelativeURLPath )
  {
    String sPath = aRelativeURLPath;
    // For non-HTTP requests without an include path, this cast fails; an absolute path skips the
    // lookup entirely.
    if ( !sPath.startsWith( "/" ) )
    {
      String sURI = (String) mRequest.getAttribute( sIncludeServletPath );
      if (sURI == null)
      {
        sURI = ((HttpServletRequest)mRequest).getServletPath();
      }
      String sBaseURI = sURI.substring( 0, sURI.lastIndexOf( '/' ) );
      sPath = sBaseURI + '/' + sPath;
    }
    return sPath;
  }

  /**
  * Capture the body stream placeholder value that we need
  */
  public BodyContent pushBody()
  {
    // Index 0 is the top of the stack; every pushBody must be matched by exactly one popBody.
    mWriterStack.add( 0, mCurrentWriter );
    // The tools open a new stream body, and the returned builder becomes the target of the body
    // content.
    StringBuilder sbStreamRef = mTools.pushStreamBody();
    mCurrentWriter = new InternalBodyContent( mCurrentWriter, sbStreamRef );
    return (BodyContent)mCurrentWriter;
  }

  /**
  * Pop the body and write it out to stream.
  */
  public JspWriter popBody()
  {
    // We need to write the stored writer back out to the stream
    mTools.popStreamBody();
    // Now restore the writer itself
    if ( mWriterStack.size() == 0 )
    {
      throw new com.lanritec.belvarex.pub.PRRuntimeException( "No writers currently in the stack; likely push/pop mismatch in JSP" );
    }
    mCurrentWriter = (JspWriter)mWriterStack.remove( 0 );
    return mCurrentWriter;
  }

  // Not supported; does nothing
  public void include( String aArg0, boolean aArg1 ) throws ServletException, IOException
  {
  }


  public ExpressionEvaluator getExpressionEvaluator()
  {
    return null;
  }


  public VariableResolver getVariableResolver()
  {
    return null;
  }

  public ELContext getELContext() { return null; }

}
