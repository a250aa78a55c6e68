package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.boot.internal.extbridge.IOSGiLaunch;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * BaseEnvironment contains various and sundry environment variables associated
 * with a particular execution context.
 */
public abstract class BaseEnvironment
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  public static final String VERSION = ModuleVersion.register ("$Id: BaseEnvironment.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

  private final static LogHelper oLog = new LogHelper (BaseEnvironment.class);

  /**
   * The environment map
   */
  protected Map mEnvironment = new HashMap (64);

  /**
   * Read-only environment map (wrapper for the protected environment)
   */
  protected Map mReadOnlyEnvironment = Collections.unmodifiableMap(mEnvironment);

  /**
   * String form of the environment
   */
  protected String mStringForm = null;

  /**
   * Have we been initialized yet?
   */
  public boolean isInitialized ()
  {
    // True only after at least one entry has been stored; an environment holding no entries counts
    // as uninitialized.
    return mEnvironment.size() > 0;
  }

  /**
   * Accessor for environment map
   */
  public Map getEnvironment ()
  {
    // Returns a read-only view over mEnvironment, so later changes made through
    // setEnvironmentObject show through it.
    return mReadOnlyEnvironment;
  }

  /**
   * Attempt to retrieve an environment string by key (utility method)
   */
  public String getEnvironmentString (String aKey)
  {
    // Throws ClassCastException if the stored value is not a String.
    return (String)mEnvironment.get (aKey);
  }

  /**
   * Attempt to retrieve an environment string by key (utility method)
   */
  protected static String getEnvironmentString (Map aEnvironment, String aKey)
  {
    return (String)aEnvironment.get (aKey);
  }

  /**
   * Attempt to retrieve an environment object by key
   * @param aKey (must not be <code>null</code>)
   */
  public Object getEnvironmentObject (String aKey)
    {
    // Returns null when the key is absent.
    return mEnvironment.get (aKey);
    }

  /**
   * Store an environment object by key
   */
  public void setEnvironmentObject (String aKey, Object aValue)
  {
    mEnvironment.put (aKey, aValue);
    // Drops the cached toString text so the next call rebuilds it with the new entry.
    clearStringForm ();
  }

  /**
   * Fetch a name/value pair from one of the nested collections within an Environment
   * @param aObjectKey the key of the nested map
   * @param aKey the key to use to extract from the extracted map
   * @param aDefault the default value if the above key is not found
   */
  public String getEnvironmentSetting (String aObjectKey, String aKey, String aDefault)
  {
    Object obj = mEnvironment.get (aObjectKey);
    String value = null;
    // A nested value that is missing or is not a Map falls back to aDefault; a non-String entry
    // inside the map throws ClassCastException.
    if (obj != null && obj instanceof Map) {
      value = (String)((Map)obj).get (aKey);
    }
    if (value == null) {
      return aDefault;
    }
    return value;
  }
  
  public static final String SERVER_JBOSS = "JBoss";

  public static final String SERVER_TOMCAT = "Tomcat";

  public static final String SERVER_WEBLOGIC = "WebLogic";
  
  public static final String SERVER_WEBSPHERE = "WebSphere";

  public static final String SERVER_WEBSPHERE_LIBERTY = "WebSphere Liberty";

  public static final String SERVER_ORACLEAS = "OracleAS";

  public static final String SERVER_UNKNOWN = "Unknown";
  
  public static final String JNDI_LOCAL_CONTEXT = "com.lanritec.jndi_local_context";

  public static final String JNDI_REMOTE_CONTEXT = "com.lanritec.jndi_remote_context";

  /**
   * Platform line separator, appended after each line of toString output.
   */
  protected static final String gLineSeparator = System.getProperty ("line.separator");

  /**
   * Attempt to guess the servlet container by the classloader, falling back to system properties
   * @return (see top-level constants)
   */
  public static String guessServerEnvironment ()
  {
    String appServerName = null;
    try {
      ClassLoader cl = null;
      try {
        // Without a security manager the class loader is fetched directly; with one, it is fetched
        // inside doPrivileged.
        if (System.getSecurityManager() == null) {
          cl = _getLoaderForClass();
        } else {
          cl = (ClassLoader)AccessController.doPrivileged (new PrivilegedAction ()
          {
            @Override
            public Object run ()
            {
              return _getLoaderForClass();
            }
          });
        }
      } catch (SecurityException e) {
        // Access denied; continue without the class loader.
      }
      // Matched by substring of the loader's class name, first match wins, so the order of these
      // checks decides the result.
      if (cl != null) {
        String clString = cl.getClass().getName();
        if (clString.indexOf ("com.ibm.ws.") >= 0) {
          appServerName = SERVER_WEBSPHERE;
        } else if (clString.indexOf ("weblogic.utils.classloaders.") >= 0) {
          appServerName = SERVER_WEBLOGIC;
        } else if (clString.indexOf ("org.jboss.") >= 0) {
          appServerName = SERVER_JBOSS;
        } else if (clString.indexOf ("org.apache.catalina.loader.") >= 0) {
          appServerName = SERVER_TOMCAT;
        } else if (clString.indexOf ("oracle.classloader.") >= 0) {
          appServerName = SERVER_ORACLEAS;
        } else if (clString.indexOf ("com.evermind.naming.ContextClassLoader") >= 0) {
          appServerName = SERVER_ORACLEAS;
        }
      }
    } catch (Exception e) {
      oLog.error ("Exception while guessing appserver via classloader", e);
    } finally {
      if (oLog.isDebugEnabled() && appServerName != null) {
        oLog.debug (StringUtils.concat (0, "guessed appserver (via classloader) = ", appServerName));
      }
    }
    // The JNDI URL package property is consulted only when the class loader gave no match.
    if (appServerName == null) {
      try {
        String checkProp = null;
        try {
          if (System.getSecurityManager() == null) {
            checkProp = _getSystemProperty_privact ("java.naming.factory.url.pkgs");
          } else {
            // SM on - run this as a privileged action
            checkProp = (String)AccessController.doPrivileged (new PrivilegedAction ()
            {
              @Override
              public Object run ()
              {
                return _getSystemProperty_privact ("java.naming.factory.url.pkgs");
              }
            });
          }
        } catch (SecurityException e) {
          // Property access denied; continue without the property.
        }
        if (checkProp != null) {
          if (checkProp.indexOf ("com.ibm.ws.runtime") >= 0) {
            appServerName = SERVER_WEBSPHERE;
          } else if (checkProp.indexOf ("weblogic.") >= 0) {
            appServerName = SERVER_WEBLOGIC;
          } else if (checkProp.indexOf ("org.jboss.naming") >= 0) {
            appServerName = SERVER_JBOSS;
          } else if (checkProp.indexOf ("org.apache.naming") >= 0) {
            appServerName = SERVER_TOMCAT;
          } else if (checkProp.indexOf ("oracle.oc4j.naming") >= 0) {
            appServerName = SERVER_ORACLEAS;
          }
        }
      } catch (Exception e) {
        oLog.error ("Exception while guessing appserver via properties", e);
      } finally {
        if (oLog.isDebugEnabled() && appServerName != null) {
          oLog.debug (StringUtils.concat (0, "guessed appserver (via properties) = ", appServerName));
        }
      }
    }
    // Never returns null; SERVER_UNKNOWN is used when both probes fail.
    if (appServerName == null) {
      appServerName = SERVER_UNKNOWN;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug (StringUtils.concat (0, "using appserver = ", appServerName));
    }
    return appServerName;
  }

  /**
   * Return the class loader from which we can guess the servlet container
   * @return the class loader
   */
  protected static ClassLoader _getLoaderForClass ()
  {
    // The loader of IOSGiLaunch is taken as the one that reveals the container.
    return IOSGiLaunch.class.getClassLoader();
  }

  /**
   * Run the JNDI discovery utility to attempt to discover our environment
   */
  public abstract void runDiscovery ();

  /**
   * Get a string representation of the full environment
   * @return a written form of this environment
   */
  @Override()
  public String toString ()
  {
    // Locks on the class, not the instance, so every environment shares one lock for building and
    // clearing the cache.
    synchronized (BaseEnvironment.class) {
      if (mStringForm == null) {
        StringBuilder sb = new StringBuilder (8192);
        // Copying into a TreeMap sorts the output by key; keys must be mutually comparable Strings
        // or the cast below fails.
        TreeMap tm = new TreeMap (mEnvironment); // pre-sort environment lines
        Iterator itr = tm.keySet().iterator();
        while (itr.hasNext()) {
          String key = (String)itr.next();
          Object value = tm.get (key);
          String addendum = "";
          if (value instanceof Context) { // extract item's name in namespace. 
            // Used when the naming context cannot report its own name.
            String ownName = "???"; // default
            try {
                ownName = ((Context)value).getNameInNamespace(); 
            } catch (NamingException aNE){ /*ignore */}
            addendum = StringUtils.concat (0, " (", ownName, ")");
          }
          sb.append (key).append (" = ").append (value).append (addendum).append (gLineSeparator);
        }
        mStringForm = sb.toString();
      }
      return mStringForm;
    }
  }

  /**
   * Takes the same class lock as toString, so a clear cannot interleave with a rebuild.
   */
  protected void clearStringForm ()
  {
    synchronized (BaseEnvironment.class) {
      mStringForm = null;
    }
  }

  /**
   * Plain property read; callers wrap it in doPrivileged when a security manager is installed.
   */
  protected static String _getSystemProperty_privact (String aPropName)
  {
    return System.getProperty (aPropName);
  }

}
