package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Stores each alias's attributes in its own map held under one attribute of the shared container
 * session, so aliases do not see each other's values.
 */
public class CustomHttpSessionWrapper implements HttpSession
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final String PR_PUSH_SERVLET = "/PRPushServlet";
  private static final String TRUE = "true";
  private static final String IS_NEW = "isNew";
  private static final String NULL_STRING = "NULL";

  /**
   * Prefix this to avoid name conflicts -- the wrapper has its own map, but we're wrapping the
   * session from the standard session space so we should minimize the chance of conflict
   */
  protected static final String PREFIX = "prefix";

  /** Map name used in sessions */
  private String mAliasName;

  private HttpSession mSession;
  private HttpServletRequest mRequest;

  static LogHelper oLog = new LogHelper(CustomHttpSessionWrapper.class);

  public CustomHttpSessionWrapper(String aAliasName, HttpSession aSession, HttpServletRequest aRequest)
  {
    // Only app-alias keys get the prefix; invalidate counts prefixed keys to decide whether the
    // real session is still in use.
    mAliasName = isRequestWithNoAppAlias(aAliasName) || isRequestForPRPushservlet(aAliasName) || isRequestForRestService(aAliasName) ?
      aAliasName : (PREFIX + aAliasName);
    mSession = aSession;
    mRequest = aRequest;
    try
    {
      // A REST service request always starts with a fresh attribute map
      if(CustomHttpServletRequestWrapper.REST_SERVICE.equals(mAliasName) || mSession.getAttribute(mAliasName) == null)
      {
        synchronized (mSession)
        {
          // Check again under the lock so an existing map is not replaced
          if(CustomHttpServletRequestWrapper.REST_SERVICE.equals(mAliasName) || mSession.getAttribute(mAliasName) == null)
          {
            // isNew reports true only for the request that created this alias map, not the
            // container session.
            mRequest.setAttribute(IS_NEW, TRUE);
            mSession.setAttribute(mAliasName, new ConcurrentHashMap<String, Object>());
          }
        }
      }
    }
    catch (IllegalStateException ex)
    {
      oLog.warn("Unable to get session attributes", ex);
    }
  }

  /**
   * @param aAliasName
   * @return boolean if request belongs to rest service
   */
  private boolean isRequestForRestService(String aAliasName)
  {
    return CustomHttpServletRequestWrapper.REST_SERVICE.equals(aAliasName);
  }

  /**
   * @param aAliasName Method to check if the requested belongs to PRPushServlet
   * @return boolean if request belongs to PRPushServlet
   */
  private boolean isRequestForPRPushservlet(String aAliasName)
  {
    return aAliasName.startsWith(PR_PUSH_SERVLET);
  }

  /**
   * @param aAliasName
   * @return boolean if request has no app alias
   */
  private boolean isRequestWithNoAppAlias(String aAliasName)
  {
    return aAliasName.endsWith(CustomHttpServletRequestWrapper.NO_APP_ALIAS);
  }

  /**
   * Returns the attribute map of this alias, creating it if it is missing
   */
  protected ConcurrentHashMap<String, Object> getAttributes()
  {
    try
    {
      if(mSession.getAttribute(mAliasName) == null)
      {
        oLog.infoForced("mSession has no attributes currently associated with ," + mAliasName);
        // Synchronizes on the session object so concurrent wrappers do not each install a map and
        // lose writes.
        synchronized (mSession)
        {
          if(mSession.getAttribute(mAliasName) == null)
          {
            mSession.setAttribute(mAliasName, new ConcurrentHashMap<String, Object>());
          }
        }
      }
      return (ConcurrentHashMap<String, Object>)mSession.getAttribute(mAliasName);
    }
    catch (IllegalStateException ex)
    {
      oLog.warn("Unable to get session attributes", ex);
      // On an invalidated session a throwaway map is returned, so writes are silently lost.
      return new ConcurrentHashMap<>();
    }
  }

  @Override
  public Object getAttribute(String aName)
  {
    return unwrapIfNULL(getAttributes().get(wrapIfNull(aName)));
  }

  @Override
  public void setAttribute(String name, Object value)
  {
    // ConcurrentHashMap rejects null keys and values, so nulls are stored as the "NULL" string; a
    // real "NULL" value reads back as null.
    getAttributes().put(wrapIfNull(name).toString(), wrapIfNull(value));
  }

  public void putValue(String name, Object value)
  {
    getAttributes().put(wrapIfNull(name).toString(), wrapIfNull(value));
  }

  @Override
  public void removeAttribute(String name)
  {
    // Unlike setAttribute, the wrapped name is not converted with toString.
    getAttributes().remove(wrapIfNull(name));
  }

  public void removeValue(String name)
  {
    getAttributes().remove(wrapIfNull(name));
  }

  public Object getValue(String name)
  {
    return unwrapIfNULL(getAttributes().get(wrapIfNull(name)));
  }

  @Override
  public Enumeration<String> getAttributeNames()
  {
    return getAttributes().keys();
  }

  public String[] getValueNames()
  {
    // Two separate reads of the map, so concurrent changes can make the array size differ from the
    // contents.
    return getAttributes().keySet().toArray(new String[getAttributes().size()]);
  }

  @Override
  public long getCreationTime()
  {
    return mSession.getCreationTime();
  }

  @Override
  public String getId()
  {
    return mSession.getId();
  }

  @Override
  public long getLastAccessedTime()
  {
    return mSession.getLastAccessedTime();
  }

  @Override
  public ServletContext getServletContext()
  {
    return mSession.getServletContext();
  }

  @Override
  public void setMaxInactiveInterval(int interval)
  {
    mSession.setMaxInactiveInterval(interval);
  }

  @Override
  public int getMaxInactiveInterval()
  {
    return mSession.getMaxInactiveInterval();
  }

  @Override
  public HttpSessionContext getSessionContext()
  {
    return mSession.getSessionContext();
  }

  @Override
  public void invalidate()
  {
    // No need to be synchronized for simple operation;
    // need to operate on key since we can't simply invalidate the session (it might be needed by
    // someone else)
    if(CustomHttpServletRequestWrapper.REST_SERVICE.equals(mAliasName))
    {
      // The key mAliasName for rest service represents the current session only and
      // only current session attribute should be cleared, hence
      // no additional check for other pega sessions is required for session invalidation.
      getAttributes().clear();
    }
    else
    {
      mSession.removeAttribute(mAliasName);
    }

    // Keep the underlying session while another prefixed alias still uses it
    Enumeration<String> e = mSession.getAttributeNames();
    // Unprefixed keys such as NoAppAlias, push servlet or REST maps do not keep the session alive.
    for (String s : java.util.Collections.list(e))
    {
      if(s.startsWith(PREFIX))
      {
        return;
      }
    }

    mSession.invalidate();
  }

  @Override
  public boolean isNew()
  {
    return TRUE.equals(mRequest.getAttribute(IS_NEW));
  }

  /**
   * Replaces a null input with a placeholder string
   */
  private Object wrapIfNull(Object input)
  {
    if(input == null)
    {
      return NULL_STRING;
    }

    return input;
  }

  private Object unwrapIfNULL(Object value)
  {
    if(NULL_STRING.equals(value))
    {
      return null;
    }
    return value;
  }

  String getAliasName()
  {
    return (mAliasName);
  }
}
