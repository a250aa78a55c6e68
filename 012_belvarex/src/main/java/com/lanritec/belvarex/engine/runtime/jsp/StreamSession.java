/*
 * Presents an HttpSession backed by the requestor of an attached PegaAPI. Attributes live in the
 * requestor's non-interactive stream attribute map, the id comes from the requestor, and the
 * context comes from the API's servlet. An instance is prepared with initialize and emptied with
 * cleanForReuse, so one object can serve many requestors. Any method that reaches through mPega
 * needs initialize to have attached a PegaAPI first. The value-style methods do nothing.
 */
package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Provides an HttpSession interface to the PRRequestor.
 *
 */

public class StreamSession implements HttpSession
  {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: StreamSession.java,v 1.3 2006/04/26 21:10:58 devuser Exp $");

  private PegaAPI mPega;
  /**
   * Serves as both creation time and last-access time; -1 marks a session that has been
   * invalidated or cleaned.
   */
  private long mLastAccess;

  //***** Protected *****

  protected StreamSession()
    {
    mLastAccess = System.currentTimeMillis();
    }

  //***** HttpSession interface methods

  public long getCreationTime()
    {
    // No separate creation time is kept, so this is the time of the latest construction or
    // initialize.
    return mLastAccess;
    }

  public String getId()
    {
    return mPega.getThread().getRequestor().getId();
    }

  public long getLastAccessedTime()
    {
    return mLastAccess;
    }

  public ServletContext getServletContext()
    {
    return ((HttpServlet)mPega.getHttpServlet()).getServletContext();
    }

  public void setMaxInactiveInterval(int aInterval)
    {
    }

  public int getMaxInactiveInterval()
    {
    // Uses the requestor's delete timeout as the inactive interval; setMaxInactiveInterval ignores
    // its argument, so the interval cannot be set through the session.
    return ((PRRequestorImpl)mPega.getThread().getRequestor()).getDeleteTimeout();
    }

  public HttpSessionContext getSessionContext()
    {
    return null;
    }

  public Object getAttribute(String aName)
    {
    return ((PRRequestorImpl)mPega.getThread().getRequestor()).getNonInteractiveStreamAttributes().get(aName);
    }

  public Object getValue(String aName)
    {
    return null;
    }

  public Enumeration getAttributeNames()
    {
    // Builds a new enumeration over the requestor's live attribute map on each call.
    return new HashMapEnumeration(((PRRequestorImpl)mPega.getThread().getRequestor()).getNonInteractiveStreamAttributes());
    }

  public String[] getValueNames()
    {
    return null;
    }

  public void setAttribute(String aName, Object aValue)
    {
    ((PRRequestorImpl)mPega.getThread().getRequestor()).getNonInteractiveStreamAttributes().put(aName, aValue);
    }

  public void putValue(String aName, Object aValue)
    {
    }

  public void removeAttribute(String aName)
    {
    ((PRRequestorImpl)mPega.getThread().getRequestor()).getNonInteractiveStreamAttributes().remove(aName);
    }

  public void removeValue(String aName)
    {
    }

  public void invalidate()
    {
    // Marks the session dead first, then clears the shared map only when a PegaAPI is attached, so
    // a cleaned session does not reach through null.
    mLastAccess = -1;
    if (mPega != null)
      {
      ((PRRequestorImpl)mPega.getThread().getRequestor()).clearNonInteractiveStreamAttributes();
      }
    }

  public boolean isNew()
    {
    return false;
    }

  protected void initialize(PegaAPI aPega)
    {
    // A null argument keeps any PegaAPI already attached, so invalidate below clears that
    // requestor's attributes.
    if (aPega != null)
      {
      mPega = aPega;
      }
    invalidate();
    // Set again after invalidate, because invalidate left it at -1.
    mLastAccess = System.currentTimeMillis();
    }

  protected void cleanForReuse()
    {
    // Unlike invalidate, this drops the requestor link without clearing the requestor's
    // attributes.
    mPega = null;
    mLastAccess = -1;
    }
  }
