package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanInfoSupport;

/**
 * Static registry of Pega model MBeans for the current node, kept per tier: each tier stores its
 * own quoted node ID, and every bean is registered twice, under the default domain and under the
 * open domain.
 */
public class MBeanManagement
{
  private static final String VERSION = ModuleVersion.register("$Id: MBeanManagement.java 75533 2013-12-09 18:29:34Z SamTaylor $");

  private static final LogHelper   oLog                = new LogHelper(MBeanManagement.class);

  /**
   * Object reference.
   */
  private static final String      OBJECT_REFERENCE    = "ObjectReference";

  /**
   * Domain for default MBeans; the open variants use DOMAIN_NAME_OPEN, so one node registers each
   * bean under both domains.
   */
  private static final String      DOMAIN_NAME_DEFAULT = "com.lanritec.BelvaRex";

  private static final String      DOMAIN_NAME_OPEN    = "com.lanritec.BelvaRex.open";

  /**
   * Key fragments for ObjectNames; the "name=" forms build full names and the "id=" forms start
   * wildcard queries in unregister.
   */
  private static final String      WEBMODELMBEAN       = ":type=web,name=";

  private static final String      WEBQUERY_NAME       = ":type=web,id=";

  private static final String      ENTMODELMBEAN       = ":type=enterprise,name=";

  private static final String      ENTQUERY_NAME       = ":type=enterprise,id=";

  // MBean Server used
  private static MBeanServer       mMBS                = null;

  // Cluster ID used for namespace
  private static String            mEntId              = null;
  /**
   * Set by registerMBeans depending on which tier runs it; getUniqueID returns null until the
   * matching tier has registered.
   */
  private static String            mWebId              = null;
  // Sequence number for notifications to MBeans
  private static long              mNotificationSeqNo  = 0;
  // Model MBean Instances
  private static Map               mMBeanInstances     = new HashMap();


  /**
   * Returns whether or not there are listeners attached to the given MBean.
   * 
   * @param aNodeID
   *          The NodeID of the MBean.
   * @param aMBeanName
   *          The MBean's name (the part after the ':=').
   * @return whether or not there are listeners attached to the given MBean.
   */
  public static boolean hasListeners(String aNodeID, String aMBeanName)
  {
    try
    {
      // Looks the bean up in the open domain only; a bean registered only under the default domain
      // reports no listeners.
      ObjectName on = buildObjectName(aNodeID, aMBeanName, true);
      PegaModelMBean pmmb = (PegaModelMBean) mMBeanInstances.get(on);
      if (pmmb == null)
        return false;
      return pmmb.hasListeners();
    }
    catch (Exception e)
    {
      // Any failure, including a null node ID or a malformed name, is reported as having no
      // listeners.
      return false;
    }
  }

  /**
   * Executes an operation on the named MBean using the default string params.
   * 
   * @param aMBeanName
   *          The MBean containing the operation.
   * @param aOperation
   *          The name of the operation.
   * @param parm1
   *          The first string parameter.
   * @param parm2
   *          The second string parameter (possibly null).
   * @param parm3
   *          The third string parameter (possibly null).
   * @return The result of the operation.
   */
  public static Object executeMBeanOperation(String aMBeanName, String aOperation, String parm1, String parm2,
      String parm3)
  {
    // Targets the current tier's node; if that tier has not registered, the null ID is replaced
    // again by getUniqueID in the overload.
    return executeMBeanOperation(aMBeanName, aOperation, getUniqueID(), parm1, parm2, parm3);
  }

  /**
   * Executes an operation on the named MBean using the string params.
   * 
   * @param aMBeanName
   *          The MBean containing the operation.
   * @param aOperation
   *          The name of the operation.
   * @param aNodeID
   *          The NodeID of the MBean. If null the current node ID is used.
   * @param parm1
   *          The first string parameter.
   * @param parm2
   *          The second string parameter (possibly null).
   * @param parm3
   *          The third string parameter (possibly null).
   * @return The result of the operation.
   */
  public static Object executeMBeanOperation(String aMBeanName, String aOperation, String aNodeID, String parm1,
      String parm2, String parm3)
  {
    // Nothing is registered until an MBean server is found, so every call returns null before
    // then.
    if (mMBS == null)
    {
      return null;
    }

    if (aNodeID == null || aNodeID.length() <= 0)
    {
      aNodeID = getUniqueID();
      // This tier has not registered yet, so there is no local node to run the operation on.
      if (aNodeID == null)
      {
        return null;
      }
    }
    // IDs already starting with a quote are taken as quoted as they stand; others are quoted so
    // they compare equal to getUniqueID, e.g. node 1 becomes "node1" once the space and colon are
    // dropped.
    if (aNodeID.length() > 0 && aNodeID.charAt(0) != '"')
    {
      aNodeID = quote(aNodeID);
    }

    Object result = null;
    try
    {
      String[] argTypes = new String[0];
      String[] args = new String[0];

      // Public management names are redirected to the internal package, e.g.
      // com.lanritec.belvarex.management.Foo becomes com.lanritec.belvarex.management.internal.Foo;
      // names already internal are left alone.
      if (!aMBeanName.startsWith("com.lanritec.belvarex.management.internal.") && aMBeanName.startsWith("com.lanritec.belvarex.management."))
      {
        aMBeanName = aMBeanName.replace("com.lanritec.belvarex.management.", "com.lanritec.belvarex.management.internal.");
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("executeMBeanOperation: MBean Executing: " + aMBeanName + " NodeID: " + aNodeID + " Operation: "
            + aOperation + " Parm1: " + parm1 + " Parm2: " + parm2 + " Parm3: " + parm3);
      }

      // Empty strings count as absent, so they shorten the argument list instead of being passed
      // as "".
      if (parm1 != null && parm1.equalsIgnoreCase(""))
        parm1 = null;
      if (parm2 != null && parm2.equalsIgnoreCase(""))
        parm2 = null;
      if (parm3 != null && parm3.equalsIgnoreCase(""))
        parm3 = null;

      // The highest non-null parameter sets the count, so a null parm1 with a non-null parm2 still
      // gives two arguments, and the loop sends null for the gap.
      int params = 0; // Number of params to invoke operation.
      if (parm3 != null)
      {
        params = 3;
      }
      else if (parm2 != null)
      {
        params = 2;
      }
      else if (parm1 != null)
      {
        params = 1;
      }

      if (params > 0)
      {
        argTypes = new String[params];
        args = new String[params];

        for (int i = 0; i < params; i++)
        {
          argTypes[i] = "java.lang.String";
          if (i == 0)
          {
            // The literal text "null", in any case, is how callers pass a real null inside the
            // argument list.
            if (parm1 != null && parm1.equalsIgnoreCase("null"))
            {
              parm1 = null;
            }
            args[i] = parm1;
          }
          else if (i == 1)
          {
            if (parm2 != null && parm2.equalsIgnoreCase("null"))
            {
              parm2 = null;
            }
            args[i] = parm2;
          }
          else if (i == 2)
          {
            if (parm3.equalsIgnoreCase("null"))
            {
              parm3 = null;
            }
            args[i] = parm3;
          }
        }
      }

      ObjectName on = null;
      // Any ID other than this tier's own goes through the server query, since only local beans
      // are held in mMBeanInstances.
      if (!aNodeID.equalsIgnoreCase(getUniqueID()))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("executeMBeanOperation: Executing remote MBean: Request: " + aNodeID + " Current: " + getUniqueID());
        }
        try
        {
          // Remote lookup uses the default domain without a type key; if several names match, only
          // the first from the set is used.
          Set s = mMBS.queryNames(
              new ObjectName("com.lanritec.BelvaRex:name=" + aMBeanName + ",id=" + aNodeID + ",*"),
              null);

          if (s.size() < 1)
          {
            oLog.error("executeMBeanOperation: Found no MBeans for: " + aMBeanName + " : " + aNodeID);
            return null;
          }

          if (oLog.isDebugEnabled())
            oLog.debug("executeMBeanOperation: Number of MBeans: " + s.size());

          Iterator it = s.iterator();
          if (it.hasNext())
          {
            on = (ObjectName) it.next();
          }
        }
        catch (Exception e)
        {
          oLog.error("Error executeMBeanOperation querying MBeans: ", e);
        }

        // If the query threw, on stays null and the invoke failure is caught below, giving a null
        // result.
        result = mMBS.invoke(on, aOperation, args, argTypes);
      }
      else
      {
        on = buildObjectName(aNodeID, aMBeanName, false);
        PegaModelMBean pmmb = (PegaModelMBean) mMBeanInstances.get(on);
        if (pmmb == null)
          return null;

        // The caller's thread context is removed while the bean runs and put back afterwards, even
        // when the invoke throws.
        PRThread tmp = ThreadContainer.get();
        try
        {
          ThreadContainer.clear();
          result = pmmb.invoke(aOperation, args, argTypes);
        }
        finally
        {
          if (tmp != null)
          {
            ThreadContainer.put(tmp);
          }
        }
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("MBean Result: " + result);
      }
    }
    catch (Exception e)
    {
      oLog.error("Exception executing MBean", e);
      result = null;
    }

    return result;
  }

  /**
   * Send a notification event for a PegaModelMBean.
   * 
   * @param aNodeID
   *          The Node ID of the MBean to send the notification to.
   * @param aMBeanName
   *          The name of the MBean (after the '=' in ':=').
   * @param aNotifType
   *          The notification type.
   * @param aUserData
   *          User data for the notification.
   */
  public static boolean sendNotification(String aNodeID, String aMBeanName, String aNotifType, Object aUserData)
  {
    try
    {
      ObjectName on = buildObjectName(aNodeID, aMBeanName, true);
      PegaModelMBean pmmb = (PegaModelMBean) mMBeanInstances.get(on);
      if (pmmb == null)
        return false;

      // The sequence number is a shared static counter incremented without synchronization.
      Notification n = new Notification(aNotifType, on, mNotificationSeqNo++);
      n.setUserData(aUserData);
      pmmb.sendNotification(n);
    }
    catch (Exception e)
    {
      // Any failure is logged and reported as false; a missing bean returns false without logging.
      String msg = StringUtils.concat(0, "Encountered error while attempting to send ", aNotifType, " notification.");
      oLog.error(msg, e);
      return false;
    }
    return true;
  }

  /**
   * Register beans. This is the primary interface to the mbean module.
   * 
   * @param uid
   *          Node Id. (Will be quoted if necessary)
   */
  public static void registerMBeans(String uid)
  {
    // A null ID leaves management uninitialised; loadConfig and the deny-all check run only after
    // this test.
    if (uid == null)
    {
      oLog.warnForced("MBean Management not initialized - Unique id supplied is \"null\"");
      return;
    }
    MBeanSecurity.loadConfig();
    if (MBeanSecurity.isMBeanDenyAll())
    {
      oLog.infoForced("MBean Management not initialized because MBean security configuration has denied all MBeans");
      return;
    }
    String serverType = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.server_name_and_version");

    oLog.info("Attempting to register MBeans for application server: " + serverType);
    try
    {
      // The ID is stored quoted, so later lookups compare against the quoted form.
      uid = quote(uid);
      oLog.debug("MBean Management using UID: " + uid);

      if (ThreadInEtier.get())
      {
        mEntId = uid;
        oLog.debug("MBean Management processing Enterprise Tier");
      }
      else
      {
        mWebId = uid;
        oLog.debug("MBean Management processing Web Tier");
      }

      // Only look up the MBean server if not already set
      if (mMBS == null)
        mMBS = getMBeanServer(serverType);
      else
        oLog.debug("MBean Management Server already set");

      // Default beans are registered first, then open beans; each register call clears its own
      // domain beforehand, so calling this again replaces the beans.
      if (mMBS != null)
      {
        register(uid, false);
        register(uid, true);
        oLog.infoForced("MBean Management " + (ThreadInEtier.get() ? "(Enterprise)" : "(Web)") + " initialized for " + mMBS.getDefaultDomain());
      }
      else
      {
        oLog.warnForced("MBean Management not initialized. No MBeans will be registered.");
      }
    }
    catch (Error e)
    {
      oLog.error("MBean Management Error initializing", e);
    }
    catch (Exception e)
    {
      oLog.error("MBean Management Exception initializing", e);
    }
  }

  /**
   * Picks the server by substring of the app server description; WebLogic 8 must be tested before
   * the general WebLogic case. This also assigns mMBS directly, not only through the return value.
   */
  private static MBeanServer getMBeanServer(String serverType)
  {
    if (serverType != null && serverType.indexOf("WebLogic") > -1 && serverType.indexOf(" 8.") > -1)
    {
      oLog.debug("MBean Management Server Type: Weblogic8");
      mMBS = MBeanManagementWeblogic.getMBeanServerFor8X();
    }
    else if (serverType != null && serverType.indexOf("WebLogic") > -1)
    {
      oLog.debug("MBean Management Server Type: Weblogic");
      mMBS = MBeanManagementWeblogic.getMBeanServer();
    }
    else if (serverType != null && serverType.indexOf("Oracle") > -1)
    {
      oLog.debug("MBean Management Server Type: Oracle");
      try
      {
        // On Oracle a fresh unregistered server is tried first; if that throws anything, a
        // registered server with the default domain is created.
        try
        {
          mMBS = MBeanServerFactory.newMBeanServer();
        }
        catch (Throwable t)
        {
          mMBS = MBeanServerFactory.createMBeanServer(DOMAIN_NAME_DEFAULT);
        }
      }
      catch (Exception e)
      {
        oLog.error("MBean Management Oracle: Failed to create MBean server", e);
      }
    }
    else
    {
      oLog.debug("MBean Management Server Type: Generic");
      mMBS = MBeanManagementGeneric.getMBeanServer();
    }
    return mMBS;
  }

  /**
   * Unregister a previously registered set of beans.
   */
  public static void unregisterMBeans()
  {
    if (mMBS != null)
    {
      // Only the current tier's beans are removed from the server, but the whole local instance
      // map is cleared for both tiers.
      unregister(getUniqueID(), false);
      unregister(getUniqueID(), true);
    }
    mMBeanInstances.clear();
  }

  /**
   * Clears the MBean server reference.
   */
  public static void shutdown()
  {
    // Drops only the reference; registered beans and cached instances stay unless unregisterMBeans
    // ran first.
    mMBS = null;
  }

  /**
   * Returns the mbean server.
   * 
   * @return The mMBS.
   */
  public static MBeanServer getMBeanServer()
  {
    return mMBS;
  }

  /**
   * Returns the quoted unique ID of the current tier.
   * 
   * @return The enterprise tier ID or the web tier ID.
   */
  public static String getUniqueID()
  {
    if (ThreadInEtier.get())
    {
      return mEntId;
    }
    return mWebId;
  }

  /**
   * Builds an ObjectName (May throw depending on given values)
   * 
   * @param aNodeName
   *          The node ID (may or may not be quoted).
   * @param aName
   *          Registration name
   * @return Fully built ObjectName.
   */
  private static ObjectName buildObjectName(String aNodeName,
                                            String aName, boolean aOpen)
      throws Exception
  {
    // make sure the ID string is quoted
    String qtNodeName = aNodeName;
    if (aNodeName.length() > 0 && aNodeName.charAt(0) != '"')
      qtNodeName = quote(aNodeName);

    String sObjName = StringUtils.concat(0, aOpen ? DOMAIN_NAME_OPEN : DOMAIN_NAME_DEFAULT,
        (ThreadInEtier.get() ? ENTMODELMBEAN : WEBMODELMBEAN), aName, ",id=", qtNodeName);

    return new ObjectName(sObjName);
  }

  /**
   * Register a set of beans.
   * 
   * @param uniqueID
   *          String to use as the unique identifier.
   * @param openMBean
   *          Should we register open or default MBeans?
   * @throws Exception
   *           in case of data failure.
   */
  private static void register(String uniqueID, boolean openMBean)
      throws Exception
  {
    // Registering also empties this domain of existing beans for the same ID, so repeat calls do
    // not hit already-registered names.
    if (mMBS == null)
    {
      oLog.infoForced("Unable to register: MBean Management not initialized");
      return;
    }
    // Unregister first.
    unregister(uniqueID, openMBean);

    if (oLog.isDebugEnabled())
    {
      String defaultDomain = mMBS.getDefaultDomain();
      oLog.debug("register: MBean server reported default domain as: " + defaultDomain);
    }

    MBeanDescriptorProcessor mbdp = new MBeanDescriptorProcessor(openMBean);
    HashMap hm = mbdp.getMBeanInfoMap();
    Iterator it = hm.keySet().iterator();
    while (it.hasNext())
    {
      String name = (String) it.next();
      ModelMBeanInfoSupport mmbi = (ModelMBeanInfoSupport) hm.get(name);

      // Denied classes are skipped and logged; a deny-all setting stops every bean here.
      if (MBeanSecurity.isMBeanDenied(mmbi.getClassName()) == false)
      {
        // Use the descriptor's name, falling back to the map key
        DescriptorSupport dsc = (DescriptorSupport) mmbi.getMBeanDescriptor();
        String dn = (String) dsc.getFieldValue("name");
        if (dn == null || dn.length() == 0)
        {
          dn = name;
        }

        // Instantiate class on which mbean operates
        Object o = null;
        // Each managed class needs a public no-argument constructor; a failure here throws out of
        // register and stops the remaining beans.
        Class c = Class.forName(mmbi.getClassName());
        o = c.newInstance();

        PegaModelMBean rmmb = new PegaModelMBean();
        rmmb.setModelMBeanInfo(mmbi);
        rmmb.setManagedResource(o, OBJECT_REFERENCE);

        ObjectName on = buildObjectName(uniqueID, dn, openMBean);
        try
        {
          mMBS.registerMBean(rmmb, on);
        }
        catch (SecurityException se)
        {
          String serverType = WebEnvironment.getInstance().getEnvironmentString(
              "com.lanritec.web.server_name_and_version");
          // On Oracle a security rejection logs a hint about the JVM option before the exception
          // is passed on.
          if (serverType != null && serverType.indexOf("Oracle") > -1)
          {
            oLog.infoForced("Please make sure this JVM option is set [-Doc4j.jmx.security.proxy.off=true]");
          }
          throw se;
        }

        // Only cached after the server accepts the bean, so the map never holds a bean that failed
        // to register.
        mMBeanInstances.put(on, rmmb);
      }
      else
      {
        oLog.infoForced(StringUtils.concat(0, "The MBean ", mmbi.getClassName(), " has not been registered due to the MBean security configuration."));
      }
    }
  }

  /**
   * Unregisters a set of beans.
   * 
   * @param uniqueID
   *          UID to use in the object name. Should be a quoted string.
   * @param openMBean
   *          Should we register open or default MBeans?
   */
  private static void unregister(String uniqueID, boolean openMBean)
  {
    if (mMBS == null)
      return;

    String pattern = null;
    if (ThreadInEtier.get())
      pattern = ENTQUERY_NAME;
    else
      pattern = WEBQUERY_NAME;

    if (openMBean)
      pattern = DOMAIN_NAME_OPEN + pattern;
    else
      pattern = DOMAIN_NAME_DEFAULT + pattern;

    // Wildcard query on domain, type and id, e.g. com.lanritec.BelvaRex:type=web,id="n1",* matches
    // every bean name for node n1.
    pattern = pattern + uniqueID + ",*";

    try
    {
      // query only with the deterministic part
      Set s = mMBS.queryNames(new ObjectName(pattern), null);
      Iterator it = s.iterator();
      while (it.hasNext())
      {
        ObjectName on = (ObjectName) it.next();
        mMBS.unregisterMBean(on);
        // Failure partway through leaves the remaining beans registered; the error is only logged.
        mMBeanInstances.remove(on);
      }
    }
    catch (Exception e)
    {
      oLog.error("Exception unregistering MBeans", e);
    }
  }

  /**
   * Quotes a string for use in an objectname.
   * 
   * <pre>
   * This algorithm is only suitable for use on a VALUE.  It is not
   * useful for configuring a string for use as a NAME.
   * 
   * The algorithm is this:
   *   preq:  The passed string is a value 
   *   postq: The result string should be enclosed in quotes. The following
   *          characters should be escaped in the string; ['*', '"', '?', '\', '\n'].
   *          The following characters (reflecting IDs/names) should be removed 
   *          entirely: [':', ' '].
   *          
   * This algorithm is not suitable for use on a NAME, 
   * as it does not check for all the interdictions for NAME.  The interdiction
   * list for NAME is: [':', '=', '*', '?', ' '] plus the predefined keywords.
   * </pre>
   * 
   * @param aString
   *          The unquoted string.
   * @return A quoted string suitable for use as a value in an objectname.
   */
  private static String quote(String aString)
  {
    StringBuilder sb = new StringBuilder(255);
    sb.append('"');
    for (int i = 0; i < aString.length(); i++)
    {
      char c = aString.charAt(i);
      // Colons and spaces are removed rather than escaped, so IDs that differ only in those
      // characters map to the same value.
      if (c != ':' && c != ' ')
      {
        if (c == '*' || c == '"' || c == '?' || c == '\\' || c == '\n')
          sb.append('\\');
        sb.append(c);
      }
    }
    sb.append('"');
    return sb.toString();
  }

  public static Map queryMBean(String mbeanSearchString, String[] mbeanProperties)
  {
    // Can look the server up on demand, but if none is found the following query throws.
    if (mMBS == null)
    {
      String serverType = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.server_name_and_version");
      mMBS = getMBeanServer(serverType);
    }
    // Returns the key properties of the first name whose text contains the search string; missing
    // keys map to null, and no match returns null.
    Set mBeans = mMBS.queryNames(null, null);
    for (Iterator itr = mBeans.iterator(); itr.hasNext();)
    {
      ObjectName objectName = (ObjectName) itr.next();
      if (objectName.toString().indexOf(mbeanSearchString) != -1)
      {
        Map properties = new LinkedHashMap();
        for (int i = 0; i < mbeanProperties.length; i++)
          properties.put(mbeanProperties[i], objectName.getKeyProperty(mbeanProperties[i]));

        return properties;
      }
    }

    return null;
  }

}
