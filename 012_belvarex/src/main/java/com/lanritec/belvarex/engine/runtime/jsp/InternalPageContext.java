/*
 * Holds the per-request state of one JSP page: the servlet, request, response, session, page-scope
 * attributes and the writer the page prints to. initialize must run before any other call, and
 * release clears everything so the pooled instance can serve another page. The attribute methods
 * dispatch on the four JSP scopes to a local map, the request, the session or the servlet context.
 * pushBody and popBody keep a stack of writers in step with the response's stream buffers.
 * forward, include and handlePageException pass control to other resources, and page errors go to
 * the error page when one is set.
 */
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

/**
 * This the PageContext implementation class.
 *
 */

public class InternalPageContext extends PageContext
{

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: InternalPageContext.java,v 1.5 2006/05/19 19:47:54 devuser2 Exp $");

  /**
   * These fields hold the arguments of initialize and are nulled by release; they are meaningful
   * only between those two calls.
   */
  private Servlet mServlet;
  private ServletRequest mRequest;
  private ServletResponse mResponse;
  private String mErrorPageURL;
  private boolean mNeedsSession;
  private int mBufferSize;
  private boolean mAutoFlush;
  /**
   * Page-scope attributes live only in this map, which release empties so nothing carries over to
   * the next page.
   */
  private final HashMap mPageAttributes = new HashMap();
  private ServletConfig mServletConfig;
  private ServletContext mServletContext;
  private HttpSession mSession;
  private JspWriter mRootWriter;
  /**
   * The writer the page prints to: either the root writer or the body content most recently
   * returned by pushBody.
   */
  private JspWriter mCurrentWriter;
  /**
   * Writers hidden by pushBody, with the most recent at index 0; popBody takes them back from that
   * end.
   */
  private final ArrayList mWriterStack = new ArrayList();
  /**
   * The response viewed as StreamBuilderTools, which supplies the StringBuffer behind each pushed
   * body.
   */
  private StreamBuilderTools mTools;

  public void initialize(Servlet aServlet,
                         ServletRequest aRequest,
                         ServletResponse aResponse,
                         String aErrorPageURL,
                         boolean aNeedsSession,
                         int aBufferSize,
                         boolean aAutoFlush) throws IOException, IllegalStateException, IllegalArgumentException
  {
    mServlet = aServlet;
    mRequest = aRequest;
    mResponse = aResponse;
    mErrorPageURL = aErrorPageURL;
    mNeedsSession = aNeedsSession;
    mBufferSize = aBufferSize;
    mAutoFlush = aAutoFlush;

    // Requires the servlet to have a ServletConfig; a null config throws NullPointerException
    // here.
    mServletConfig = mServlet.getServletConfig();
    mServletContext = mServletConfig.getServletContext();

    // Output goes to the response through a JspWriterImpl sized by aBufferSize, and every page
    // starts with this root as its current writer.
    mRootWriter = new JspWriterImpl(mResponse, mBufferSize, mAutoFlush);
    mCurrentWriter = mRootWriter;

    if (mRequest instanceof HttpServletRequest)
    {
      // HttpServletRequest.getSession() fetches or creates the session. When no session is needed,
      // or the request is not HTTP, mSession is not assigned here, so after release it is null and
      // session-scope calls throw IllegalArgumentException.
      if (mNeedsSession)
      {
        mSession = ((HttpServletRequest)mRequest).getSession();
      }
    }

    // Extract the internal interface implemented by the response
    // for special streaming features (since we will need to buffer
    // up pieces of the content stream rather than flatly rendering
    // it all out).

    mTools = (StreamBuilderTools)aResponse;
  }

  public void release()
  {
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

    // Clearing the stack drops any writers left by pushBody calls that were never popped.
    mWriterStack.clear();

    mRootWriter = null;
    mCurrentWriter = null;
  }

  public void setAttribute(String aName,
                           Object aValue)
  {
    // Scope 1 is PageContext.PAGE_SCOPE.
    setAttribute(aName, aValue, 1);
  }

  public void setAttribute(String aName,
                           Object aValue,
                           int    aScope)
  {
    // A null name or value throws NullPointerException in every scope; removeAttribute is the way
    // to drop an entry.
    if ((aName != null) && (aValue != null))
    {
      switch (aScope)
      {
        case PageContext.PAGE_SCOPE:
          mPageAttributes.put(aName, aValue);
          break;
        case PageContext.REQUEST_SCOPE:
          mRequest.setAttribute(aName, aValue);
          break;
        case PageContext.SESSION_SCOPE:
          if (mSession != null)
          {
            mSession.setAttribute(aName, aValue);
          } else {
            throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
          }
          break;
        case PageContext.APPLICATION_SCOPE:
          mServletContext.setAttribute(aName, aValue);
          break;
        default:
          throw new IllegalArgumentException("Invalid scope while setting attribute");
      }
    } else {
      throw new NullPointerException("null cannot be used an of the inputs for setting attributes");
    }
  }

  public Object getAttribute(String aName)
  {
    return getAttribute(aName, 1);
  }

  public Object getAttribute(String aName,
                             int    aScope)
  {
    Object oResult;

    if (aName != null)
    {
      switch (aScope)
      {
        case PageContext.PAGE_SCOPE:
          // A stored page attribute wins, and only when none exists do the implicit-object names
          // fall back to the context's own fields. For example, getAttribute("out") with nothing
          // stored returns the current writer, which after pushBody is the new body content.
          oResult = mPageAttributes.get(aName);
          if (oResult == null)
          {
            if (aName.equals(PageContext.OUT))
              return mCurrentWriter;
            if (aName.equals(PageContext.REQUEST))
              return mRequest;
            if (aName.equals(PageContext.RESPONSE))
              return mResponse;
            if (aName.equals(PageContext.PAGE))
              return mServlet;
            if (aName.equals(PageContext.CONFIG))
              return mServletConfig;
            if (aName.equals(PageContext.PAGECONTEXT))
              return this;
            if (aName.equals(PageContext.APPLICATION))
              return mServletContext;
            if (aName.equals(PageContext.SESSION))
              return mSession;
          }
          // Leaves with oResult null when the name matches neither a stored attribute nor an
          // implicit object.
          break;
        case PageContext.REQUEST_SCOPE:
          oResult = mRequest.getAttribute(aName);
          break;
        case PageContext.SESSION_SCOPE:
          if (mSession != null)
          {
            oResult = mSession.getAttribute(aName);
          } else {
            throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
          }
          break;
        case PageContext.APPLICATION_SCOPE:
          oResult = mServletContext.getAttribute(aName);
          break;
        default:
          throw new IllegalArgumentException("Invalid scope while setting attribute");
      }

    } else {
      throw new NullPointerException("The name of an attribute cannot be null");
    }

    return oResult;

  }

  public Object findAttribute(String aName)
  {
    if (aName == null)
    {
      throw new NullPointerException("The name of an attribute cannot be null");
    }

    Object oRetVal;

    // Scopes 1 to 4 are page, request, session and application, and the first non-null value wins,
    // so a page attribute hides a request attribute of the same name.
    oRetVal = getAttribute(aName, 1);

    if (oRetVal == null)
    {
      oRetVal = getAttribute(aName, 2);
    }

    // The session is checked only when one exists, which keeps getAttribute from throwing
    // IllegalArgumentException for pages without a session.
    if ((oRetVal == null) && (mSession != null))
    {
      oRetVal = getAttribute(aName, 3);
    }

    if (oRetVal == null)
    {
      oRetVal = getAttribute(aName, 4);
    }

    return oRetVal;

  }

  public void removeAttribute(String aName)
  {
    removeAttribute(aName, 1);
  }

  public void removeAttribute(String aName,
                              int    aScope)
  {
    if (aName == null)
    {
      throw new NullPointerException("The name of an attribute cannot be null");
    }

    switch (aScope)
    {
      case PageContext.PAGE_SCOPE:
        mPageAttributes.remove(aName);
        break;
      case PageContext.REQUEST_SCOPE:
        mRequest.removeAttribute(aName);
        break;
      case PageContext.SESSION_SCOPE:
        if (mSession != null)
        {
          mSession.removeAttribute(aName);
        } else {
          throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
        }
        break;
      case PageContext.APPLICATION_SCOPE:
        mServletContext.removeAttribute(aName);
        break;
      default:
        throw new IllegalArgumentException("Invalid scope while setting attribute");
    }
  }

  public int getAttributesScope(String aName)
  {
    if (aName == null)
    {
      throw new NullPointerException("The name of an attribute cannot be null");
    }

    // Stays 0 when no scope holds the name.
    int nRetVal = 0;
    Object oCheck;

    oCheck = getAttribute(aName, 1);

    if (oCheck != null)
    {
      nRetVal = PageContext.PAGE_SCOPE;
    } else {
      oCheck = getAttribute(aName, 2);
      if (oCheck != null)
      {
        nRetVal = PageContext.REQUEST_SCOPE;
      } else {
        // Without a session, oCheck is still the null left by the request lookup, so the search
        // moves on to application scope.
        if (mSession != null)
        {
          oCheck = getAttribute(aName, 3);
        }
        if (oCheck != null)
        {
          nRetVal = PageContext.SESSION_SCOPE;
        } else {
          oCheck = getAttribute(aName, 4);
          if (oCheck != null)
          {
            nRetVal = PageContext.APPLICATION_SCOPE;
          }
        }
      }
    }

    return nRetVal;

  }

  public Enumeration getAttributeNamesInScope(int aScope)
  {
    Enumeration eNames;

    switch (aScope)
    {
      case PageContext.PAGE_SCOPE:
        // Enumerates the live key set of the page attribute map.
        eNames = new HashMapEnumeration(mPageAttributes);
        break;
      case PageContext.REQUEST_SCOPE:
        eNames = mRequest.getAttributeNames();
        break;
      case PageContext.SESSION_SCOPE:
        if (mSession != null)
        {
          eNames = mSession.getAttributeNames();
        } else {
          throw new IllegalArgumentException("This request does not have a session; attributes may not be accessed");
        }
        break;
      case PageContext.APPLICATION_SCOPE:
        eNames = mServletContext.getAttributeNames();
        break;
      default:
        throw new IllegalArgumentException("Invalid scope while setting attribute");
    }

    return eNames;

  }

  public JspWriter getOut()
  {
    return mCurrentWriter;
  }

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
    // Reads the attribute that handlePageException sets before going to the error page and removes
    // afterward, so it is non-null while the error page runs.
    return (Exception)mRequest.getAttribute("javax.servlet.jsp.jspException");
  }

  public ServletConfig getServletConfig()
  {
    return mServletConfig;
  }

  public ServletContext getServletContext()
  {
    return mServletContext;
  }

  public void forward(String aRelativeURLPath) throws ServletException, IOException
  {
    try
    {
      // If out was already flushed, it can no longer be cleared.
      mCurrentWriter.clear();
    } catch (IOException ex)
    {
      // handlePageException catches this IllegalStateException and falls back from forward to
      // include.
      throw new IllegalStateException(Constants.getString("jsp.error.attempt_to_clear_flushed_buffer"));
    }

    // Remove any include wrappers around the current response
    while (mResponse instanceof ServletResponseWrapperInclude) {
        // After unwrapping, the forward targets the response as it was before any include wrapped
        // it.
        mResponse = ((ServletResponseWrapperInclude) mResponse).getResponse();
    }

    String sPath = getAbsolutePathRelativeToContext(aRelativeURLPath);

    // Take the include servlet path out for the forward and put it back afterwards.

    String sIncludeURI;

    // The finally block restores the removed value even when the forward throws.
    sIncludeURI = (String)mRequest.getAttribute("javax.servlet.include.servlet_path");
    if (sIncludeURI != null)
    {
      mRequest.removeAttribute("javax.servlet.include.servlet_path");
    }

    try
    {
      mServletContext.getRequestDispatcher(sPath).forward(mRequest, mResponse);
    } finally {

      // Now put back the current URI

      if (sIncludeURI != null)
      {
        mRequest.setAttribute("javax.servlet.include.servlet_path", sIncludeURI);
      }

      // Set after every forward attempt, whether or not it succeeded.
      mRequest.setAttribute("javax.servlet.forward.seen", "true");
    }

  }

  public void include(String aRelativeURLPath) throws ServletException, IOException
  {
    // Both request and response are cast to their HTTP types, so a non-HTTP request fails with
    // ClassCastException; output goes through the current writer, which may be a body content.
    JspRuntimeLibrary.include((HttpServletRequest) mRequest,
                              (HttpServletResponse) mResponse,
                              aRelativeURLPath,
                              mCurrentWriter,
                              true);

  }

  public void handlePageException(Exception aException) throws ServletException, IOException
  {
    handlePageException((Throwable)aException);
  }

  public void handlePageException(Throwable aThrowable) throws ServletException, IOException
  {
    if (aThrowable == null)
    {
      throw new NullPointerException("You may not specify a null exception");
    }

    // Stored first so that getException returns it while the error page handles the request.
    mRequest.setAttribute("javax.servlet.jsp.jspException", aThrowable);

    // A null or empty error page URL takes the rethrow branch below.
    if ((mErrorPageURL != null) && !mErrorPageURL.equals(""))
    {
      // Describes the failure to the error page as a 500 status, along with the failing URI and
      // the servlet name.
      mRequest.setAttribute("javax.servlet.error.status_code", IntegerPool.get(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
      mRequest.setAttribute("javax.servlet.error.request_uri", ((HttpServletRequest)mRequest).getRequestURI());
      mRequest.setAttribute("javax.servlet.error.servlet_name", mServletConfig.getServletName());

      try
      {
        // If the output was already flushed, forward throws IllegalStateException and the error
        // page is included into the current output instead.
        forward(mErrorPageURL);
      } catch (IllegalStateException isEx)
      {
        include(mErrorPageURL);
      }

      Object oNewException = mRequest.getAttribute("javax.servlet.error.exception");
      if (oNewException != null)
      {
        // javax.servlet.error.exception is removed only when it still holds this same throwable;
        // any other value is left in place.
        if (oNewException == aThrowable)
        {
          mRequest.removeAttribute("javax.servlet.error.exception");
        }
      }

      mRequest.removeAttribute("javax.servlet.error.status_code");
      mRequest.removeAttribute("javax.servlet.error.request_uri");
      mRequest.removeAttribute("javax.servlet.error.status_code");
      // jspException is removed as well, so getException returns null once the error page has run.
      mRequest.removeAttribute("javax.servlet.jsp.jspException");

    } else {

      // Without an error page, IOException, ServletException and runtime exceptions are rethrown
      // unchanged. A JspException becomes a ServletException that carries its root cause when it
      // has one, and anything else, such as an Error, is wrapped in a ServletException.
      if (aThrowable instanceof IOException)
      {
        throw (IOException)aThrowable;
      }
      if (aThrowable instanceof ServletException)
      {
        throw (ServletException)aThrowable;
      }
      if (aThrowable instanceof RuntimeException)
      {
        throw (RuntimeException)aThrowable;
      }
      if (aThrowable instanceof JspException)
      {
        Throwable thrRootCause = ((JspException)aThrowable).getRootCause();
        if (thrRootCause != null)
        {
          throw new ServletException(aThrowable.getMessage(), thrRootCause);
        } else {
          throw new ServletException(aThrowable);
        }
      }

      throw new ServletException(aThrowable);

    }

  }

  private final String getAbsolutePathRelativeToContext(String aRelativeURLPath)
  {
    String sPath = aRelativeURLPath;

    // A path starting with "/" is used as it is; otherwise it is resolved against the directory of
    // the including or current servlet path. For example, "err.jsp" under "/pages/main.jsp"
    // becomes "/pages/err.jsp".
    if (!sPath.startsWith("/"))
    {
      String sURI = (String)mRequest.getAttribute("javax.servlet.include.servlet_path");
      if (sURI == null)
      {
        sURI = ((HttpServletRequest)mRequest).getServletPath();
      }
      // A base path with no '/' makes lastIndexOf return -1 and substring throw
      // StringIndexOutOfBoundsException; a null aRelativeURLPath fails earlier with
      // NullPointerException.
      String sBaseURI = sURI.substring(0, sURI.lastIndexOf('/'));
      sPath = sBaseURI + '/' + sPath;
    }

    return sPath;
  }

  public BodyContent pushBody()
  {
    // Take the current top of the stack and put it in a stack until it is popped out
    // to be the new top of the stack again.

    mWriterStack.add(0, mCurrentWriter);

    // Each pushBody opens a new stream buffer on the response and wraps it, with the previous
    // writer as the enclosing writer; every push must be matched by a popBody.
    StringBuffer sbStreamRef = mTools.pushStreamBody();
    mCurrentWriter = new InternalBodyContent(mCurrentWriter, sbStreamRef);
    return (BodyContent)mCurrentWriter;
  }

  public JspWriter popBody()
  {
    // The response's stream body is popped before the stack is checked, so an unmatched pop still
    // reaches popStreamBody before the exception is thrown.
    mTools.popStreamBody();

    if (mWriterStack.size() == 0)
    {
      // Getting in this state is strange and likely an internal bug, so a PR
      // runtime exception is thrown here.

      throw new PRRuntimeException("No writers currently in the stack; likely push/pop mismatch in JSP");
    } else {
      // Restores the writer that was current before the matching push: after root, push A and push
      // B, one pop returns A and the next returns the root writer.
      mCurrentWriter = (JspWriter)mWriterStack.remove(0);
    }

    return mCurrentWriter;

  }

}
