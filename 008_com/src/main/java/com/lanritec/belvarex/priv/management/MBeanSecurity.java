package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Properties;

/**
 * Helper class that provides a method to verify if an MBean operation
 * or attribute can be invoked/retrieved.
 */

public class MBeanSecurity 
{
  private static final LogHelper oLog = new LogHelper(MBeanSecurity.class);
  
  private static final String VERSION = ModuleVersion.register("$Id: MBeanSecurity.java 40574 2012-11-30 18:39:25Z RobinKeyes $");
  
  private static Properties security = null;

  private static boolean denyAll = false;

  private static volatile boolean loaded = false;
  
  public static Object buildSecurityError(String className, String operation)
  {
    return buildSecurityError(className, operation, null);
  }
  
  /**
   * Builds the denial text, e.g. "Foo.op[java.lang.String,int]", and hands it to
   * processFatalException for the returned text.
   */
  public static String buildSecurityError(String className, String operation, String[] signature)
  {
    StringBuilder buffer= StringBuilderFactory.acquire(512);
    String name= chopName(className);
    
    buffer.append("Access to the MBean operation/attribute ");
    buffer.append(name);
    buffer.append('.');    
    buffer.append(operation);
    if (signature != null)
    {
      buffer.append('[');
      for (int i= 0; i<signature.length; i++)
      {
        buffer.append(signature[i]);
        if (i+1 < signature.length)
        {
          buffer.append(',');
        }
      }
      buffer.append(']');
    }
    
    buffer.append(" has been denied. \nIf you believe that you should have access to this operation or attribute, please check your MBean security settings or contact your System Administrator.");
    
    return ManagementAPIHelper.processFatalException(StringBuilderFactory.exchangeForString(buffer));
    
  }
  
  /**
   * Rules are keyed by simple class name, so classes with the same simple name in different
   * packages share rules.
   */
  private static String chopName(String className)
  {
    return className.substring(className.lastIndexOf('.')+1);
  }

  // Loads the configuration using a helper method to get an optional doPriviliged block. 
  protected static void _privact_loadConfig(InputStream stream)
  {
    String url= "<unknown>";

    try
    {
      security.load(stream);
    }
    catch (IOException e)
    {
      oLog.error("Cannot open MBean security configuration '" + url + "'.", e);
    }
    finally
    {
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (IOException e)
        {
          // ignored
        }
      }
    }
  }
  
  /**
   * Loads once per JVM; later calls do nothing even if the file changes. With no file the table is
   * empty and everything is allowed.
   */
  public static synchronized void loadConfig()
  {
    if (security == null)
    {
      InputStream url= 
        ConfigFinder.searchStream("prmbeans.security", "prmbeans", "properties", "App Server independent MBean security configuration");
      
      security= new Properties();
      
      // Load inside a doPrivileged block when a security manager is installed.
      if (url != null)
      {
        
        // Under a security manager the load runs privileged through MBeanSecurityClosure.
        if (System.getSecurityManager() == null)
        {
          _privact_loadConfig(url);
        }
        else
        {
          AccessController.doPrivileged(new MBeanSecurityClosure(url));
        }
      }

      if (security.size() > 0)
      {
        dumpSecurityPolicy();
      }
      else
      {
        oLog.warnForced("MBean security configuration has not been defined. All MBean operations will be allowed.");
      }
      
      // The global "deny" key turns on deny-all, which blocks every bean in isMBeanDenied.
      denyAll= StringUtils.interpretBoolean(security.getProperty("deny", "false"));
    }
    loaded= true;
  }
  
  
  /**
   * Determines if the specified MBean operation or attribute
   * can execute.
   * 
   * <br>
   *
   * @param className MBean class
   * @param operation Operation to be verified.
   * @return True only if the operation can be executed. False, otherwise.
   */
  public static boolean verify(String className, String operation)
  {
    return verify(className, operation, null);
  }
  
  
  /**
   * Determines if the specified MBean operation or attribute
   * can execute.
   * 
   * @param className MBean class
   * @param operation Operation to be verified.
   * @param signature null signifies this is is an attribute, not operation, and so will be verified 
   * without its signature
   * @return True only if the operation can be executed. False, otherwise.
   */
  public static boolean verify(String className, String operation, String[] signature)
  {
    if (!loaded)
    {
      loadConfig();
    }
    
    StringBuilder buffer= StringBuilderFactory.acquire(96);

    String name= chopName(className);

    // Step 1: Is this operation denied?    
    buffer.append("deny.");
    buffer.append(name);
    buffer.append('.');
    buffer.append(operation);
    
    // A missing key defaults to "false", so absent rules never deny.
    if (StringUtils.interpretBoolean(security.getProperty(buffer.toString(), "false")) == false)
    {
      // Step 2: Is this signature denied?
      if (signature != null)
      {
        buffer.append('[');
        for (int i= 0; i<signature.length; i++)
        {
          buffer.append(signature[i]);
          if (i+1 < signature.length)
          {
            buffer.append(',');
          }
        }
        buffer.append(']');
        if (StringUtils.interpretBoolean(security.getProperty(buffer.toString(), "false")))
        {
          oLog.info(StringUtils.concat(0,
              "DENIED access to MBean ", name, ". Relevant rule: ", buffer == null ? "deny" : StringBuilderFactory.exchangeForString(buffer)));
          return false;
        }
      }

      // If we get here, then this operation is allowed.      
      oLog.info("GRANTED access to MBean Operation. Relevant rule: " + StringBuilderFactory.exchangeForString(buffer));
      return true;
    }
    else
    {
      oLog.info(StringUtils.concat(0,
          "DENIED access to MBean ", name, ". Relevant rule: ", buffer == null ? "deny" : StringBuilderFactory.exchangeForString(buffer))); 
    }
    
    return false;    
  }
  
  
  private static void dumpSecurityPolicy()
  {
    oLog.infoForced("The following MBean security configuration has been applied: ");

    if (security.isEmpty())
    {
      oLog.infoForced("\tnone");
    }
    else
    {
      Iterator it= security.keySet().iterator();
      while (it.hasNext())
      {
        String key= (String)it.next();
        oLog.infoForced(StringUtils.concat(0, "\t", key, "=", security.getProperty(key)));
      }
    }    
  }

  
  /**
   * Assumes loadConfig has run; otherwise security is null and a call without deny-all throws. A
   * per-class deny uses the key deny.SimpleName.
   */
  public static boolean isMBeanDenied(String className)
  {
    return denyAll || StringUtils.interpretBoolean(security.getProperty("deny." + chopName(className), "false"));
  }

  
  public static boolean isMBeanDenyAll()
  {
    return denyAll;
  }
}
