package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.boot.internal.extbridge.IOSGiLaunch;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.security.AccessController;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A representation of environmental contextual information, holding
 * an internal modifiable and a public immutable (read-only) view of
 * name/value key/pair information.
 */
public abstract class BaseEnvironment
{
  /**
   * Registers this file's revision string with ModuleVersion when the class is first loaded.
   */
  private final static String VERSION = ModuleVersion.register("$Id: BaseEnvironment.java 150217 2015-08-24 15:59:57Z devuser3 $");
  private static final LogHelper oLog = new LogHelper(BaseEnvironment.class);

  //
  // Member Data
  //

  protected Map mEnvironment = new HashMap(64);
  /**
   * Live read-only view of mEnvironment, so callers see later puts without being able to change
   * the map.
   */
  protected Map mReadOnlyEnvironment = Collections.unmodifiableMap(mEnvironment);
  /**
   * Cached output of toString, reset by clearStringForm on every write made through
   * setEnvironmentObject.
   */
  protected String mStringForm = null;

  //
  // Constants - Server Environment
  //

  public static final String SERVER_JBOSS             = "JBoss";
  public static final String SERVER_TOMCAT            = "Tomcat";
  public static final String SERVER_WEBLOGIC          = "WebLogic";
  public static final String SERVER_WEBSPHERE         = "WebSphere";
  public static final String SERVER_WEBSPHERE_LIBERTY = "WebSphere Liberty";
  public static final String SERVER_ORACLEAS          = "OracleAS";
  public static final String SERVER_UNKNOWN           = "Unknown";

  public static final String JNDI_LOCAL_CONTEXT       = "com.lanritec.jndi_local_context";
  public static final String JNDI_REMOTE_CONTEXT      = "com.lanritec.jndi_remote_context";

  //
  // Constants
  //

  protected static final String gLineSeparator = System.getProperty("line.separator");


  //
  // Implementation of Public Interface
  //


  /**
   * Is context initialized; that is, context members have had a
   * chance to initialize.
   *
   * @return boolean result, true if the environment is not empty
   */
  public boolean isInitialized()
  {
    // Initialized means at least one entry exists, so an entry put with a null value still counts.
    return (mEnvironment.size() > 0);
  }

  /**
   * Retrieve <code>mEnvironment</code> Map, an immutable Collection
   * view.
   *
   * @return an unmodifiable <code>Map</code> Collection (possibly empty).
   */
  @SuppressWarnings("unchecked")
  public Map getEnvironment()
  {
    return mReadOnlyEnvironment;
  }

    /**
     * Retrieve environmental information suitable for string-only
     * values.
     *
     * @param aKey Name for information being requested.
     *
     * @return A value suitable for this key, perhaps
     *         <code>null</code> if not available.
     */
  public String getEnvironmentString(String aKey)
  {
    // Throws ClassCastException if the stored value is not a String.
    return (String)mEnvironment.get(aKey);
  }

    /**
     * Retrieve environmental information suitable for string-only
     * values.
     *
     * @param aEnvironment Environment.
     * @param aKey Name for information being requested.
     *
     * @return A value suitable for this key, perhaps
     *         <code>null</code> if not available.
     */
  protected static String getEnvironmentString(Map aEnvironment, String aKey)
  {
    return (String)aEnvironment.get(aKey);
  }

    /**
     * Retrieve environmental information that is an object which is
     * <i>not</i> suitable for string-only values.
     *
     * @param aKey Name for information being requested.
     *
     * @return Object for this key, perhaps <code>null</code> if not
     *         available.
     */
  public Object getEnvironmentObject(String aKey)
  {
    return mEnvironment.get(aKey);
  }

  /**
   * @param aKey Name for information being set.
   * @param aValue Object which is of interest and should be
   *               visible to interested parties.
   */
  public void setEnvironmentObject(String aKey, Object aValue)
  {
    // Writes go straight to the map with no lock, while the cached string is reset under a lock.
    mEnvironment.put(aKey,aValue);
    clearStringForm();
  }

  /**
   * Retrieve environmental setting from a Map that is the value
   * of another key.  In other words, look for a Map at aObjectKey,
   * in that Map look for aKey, if not found or value is <code>
   * null</code> return aDefault.
   *
   * @param aObjectKey Name for Map of information being requested.
   * @param aKey Name for information being requested.
   * @param aDefault Default to return if value not found.
   *
   * @return String for this key, or aDefault if not available.
   */
  public String getEnvironmentSetting(String aObjectKey,String aKey,String aDefault)
  {
    Object obj = mEnvironment.get(aObjectKey);
    String value = null;

    if (obj != null)
    {
      // A value that is not a Map is treated as missing, so the default is returned.
      if (obj instanceof Map)
      {
        // A non-String value in the inner map throws ClassCastException.
        value = (String)((Map)obj).get(aKey);
      }
    }

    if (value == null)
    {
      return aDefault;
    }
    else
    {
      return value;
    }
  }

  /**
   * Guesses the Java EE application server, first from the class
   * loader and then from system properties.  Never returns
   * <code>null</code>.
   *
   * @return String guessed server, or <code>SERVER_UNKNOWN</code>
   *                on fallthrough.
   */
  public static String guessServerEnvironment()
  {
    String appServerName = null;

    //
    // First try classloaders
    //
    try
    {
      ClassLoader cl = null;

      try
      {
        // With a security manager, the lookup runs inside doPrivileged, so the caller's
        // permissions do not limit it.
        if (System.getSecurityManager() == null)
          cl = _getLoaderForClass();
        else
          cl = (ClassLoader)AccessController.doPrivileged(new BaseEnvironmentClosure());
      }
      catch (SecurityException e) {}

      if (cl != null)
      {
        // Matches on the loader's class name, checked in order; the first match wins.
        String clString = cl.getClass().getName();

        if (clString.indexOf("com.ibm.ws.") >= 0) {
          appServerName = SERVER_WEBSPHERE;
        }
        else if (clString.indexOf("weblogic.utils.classloaders.") >= 0) {
          appServerName = SERVER_WEBLOGIC;
        }
        else if (clString.indexOf("org.jboss.") >= 0) {
          appServerName = SERVER_JBOSS;
        }
        else if (clString.indexOf("org.apache.catalina.loader.") >= 0) {
          appServerName = SERVER_TOMCAT;
        }
        else if (clString.indexOf("oracle.classloader.") >= 0) {
          appServerName = SERVER_ORACLEAS;
        }
        else if (clString.indexOf("com.evermind.naming.ContextClassLoader") >= 0) {
          appServerName = SERVER_ORACLEAS;
        }
      }
    }
    catch (final Exception e)
    {
      oLog.error("Exception while guessing appserver via classloader",e);
    }
    finally
    {
      if (oLog.isDebugEnabled() && (appServerName != null))
        oLog.debug(StringUtils.concat(0, "guessed appserver (via classloader) = ", appServerName));
    }

    //
    // Next try just properties
    //
    if (appServerName == null)
    {
      try
      {
        String checkProp = null;

        try
        {
          // Reads java.naming.factory.url.pkgs, the JNDI URL package prefix list, which differs by
          // server.
          if (System.getSecurityManager() == null)
            checkProp = _getSystemProperty_privact("java.naming.factory.url.pkgs");
          else
            checkProp = (String)AccessController.doPrivileged(new BaseEnvironmentClosure2());
        }
        catch (SecurityException e) {}

        if (checkProp != null)
        {
          if (checkProp.indexOf("com.ibm.ws.runtime") >= 0) {
            appServerName = SERVER_WEBSPHERE;
          }
          else if (checkProp.indexOf("weblogic.") >= 0) {
            appServerName = SERVER_WEBLOGIC;
          }
          else if (checkProp.indexOf("org.jboss.naming") >= 0) {
            appServerName = SERVER_JBOSS;
          }
          else if (checkProp.indexOf("org.apache.naming") >= 0) {
            appServerName = SERVER_TOMCAT;
          }
          else if (checkProp.indexOf("oracle.oc4j.naming") >= 0) {
            appServerName = SERVER_ORACLEAS;
          }
        }
      }
      catch (final Exception e)
      {
        oLog.error("Exception while guessing appserver via properties",e);
      }
      finally
      {
        if (oLog.isDebugEnabled() && (appServerName != null))
          oLog.debug(StringUtils.concat(0, "guessed appserver (via properties) = ", appServerName));
      }
    }

    // Returns SERVER_UNKNOWN rather than null, so callers never need a null check.
    if (appServerName == null)
    {
      appServerName = SERVER_UNKNOWN;
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug(StringUtils.concat(0, "using appserver = ", appServerName));
    }

    return appServerName;
  }
  
  /**
   * Loader of the boot launch class; its class name is what identifies the server.
   */
  protected static ClassLoader _getLoaderForClass()
  {
    return IOSGiLaunch.class.getClassLoader();
  }
  
  //
  // Abstract Methods Requiring Implementation
  //

  /**
   * Run environmental discovery.
   */
  public abstract void runDiscovery();


  //
  // Overridden Base Methods
  //

  /**
   * Return string form, consisting of a sorted list.
   *
   * @return String precalculated environmental settings.
   */
  @Override
public String toString()
  {
    // Locks on the class, not the instance, so all environments share one lock for the cache.
    synchronized (BaseEnvironment.class)
    {
      if (mStringForm == null)
      {
        StringBuilder sb = new StringBuilder(8192);
        // Copies the map into a TreeMap so keys are listed in sorted order; keys must be mutually
        // comparable Strings.
        TreeMap tm = new TreeMap(mEnvironment);
        Iterator itr = tm.keySet().iterator();

        while (itr.hasNext())
        {
          String key = (String)itr.next();
          Object value = tm.get(key);
          String addendum = "";

          // Naming contexts also show their own name

          if (value instanceof Context)
          {
            // Placeholder shown when the context cannot report its own name.
            String ownName = "???";

            try
            {
              ownName = ((Context)value).getNameInNamespace();
            }
            catch (NamingException e) {}

            addendum = StringUtils.concat(0, " (", ownName, ")");
          }

          // For example, a key "a" holding the value 1 produces the line "a = 1".
          sb.append(key).append(" = ").append(value).append(addendum).append(gLineSeparator);
        }

        mStringForm = sb.toString();
      }

      return mStringForm;
    }
  }

  protected void clearStringForm()
  {
    synchronized (BaseEnvironment.class)
    {
      mStringForm = null;
    }
  }

  /**
   * Reached directly when no security manager is present, otherwise through the privileged
   * closure.
   */
  @SuppressWarnings("unused")
  protected static String _getSystemProperty_privact(String aPropName)
  {
    return System.getProperty(aPropName);
  }
}
