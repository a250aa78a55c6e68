/*
 * Finds an MBean server for the running application server, registers one model MBean per
 * descriptor entry in a regular and an open domain, and then runs operations and sends
 * notifications through them. registerMBeans picks the server through getMBeanServer(String). It
 * then calls register, which builds each name with buildObjectName and records each instance in
 * mMBeanInstances. Later calls rebuild the same name to find that instance, or for another node id
 * they query the server by pattern. All state is static and shared: the server, one quoted id per
 * tier and the instance map. The ThreadInEtier flag decides which id is used and whether names
 * carry type=web or type=enterprise, so callers must be on the same tier that registered.
 */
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

public class MBeanManagement {
   public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Ltd.";
   public static final String VERSION = ModuleVersion.register("$Id: MBeanManagement.java 0 2019-10-10 14:59:46Z - $");
   private static final LogHelper oLog = new LogHelper(MBeanManagement.class);

   /**
    * Passed as the managed-resource type each time register wraps a new instance in a
    * PegaModelMBean.
    */
   private static final String OBJECT_REFERENCE = "ObjectReference";

   /**
    * The regular MBeans use this domain and the open variants use the next one; register,
    * unregister and buildObjectName choose between them by their open flag.
    */
   private static final String DOMAIN_NAME_DEFAULT = "com.lanritec.BelvaRex";
   private static final String DOMAIN_NAME_OPEN = "com.lanritec.BelvaRex.open";

   /**
    * The two MODELMBEAN fragments begin a full name that buildObjectName completes with the bean
    * name and ",id="; the two QUERY_NAME fragments hold only the id key and serve unregister's
    * wildcard patterns.
    */
   private static final String WEBMODELMBEAN = ":type=web,name=";
   private static final String WEBQUERY_NAME = ":type=web,id=";
   private static final String ENTMODELMBEAN = ":type=enterprise,name=";
   private static final String ENTQUERY_NAME = ":type=enterprise,id=";

   /**
    * Null until a server is found. executeMBeanOperation returns null while it is null, and
    * unregister does nothing.
    */
   private static MBeanServer mMBS;

   /**
    * Quoted ids set by registerMBeans, one per tier; getUniqueID returns the one for the current
    * tier, or null if that tier never registered.
    */
   private static String mEntId;
   private static String mWebId;
   /**
    * Shared counter that sendNotification increments after each use, so each notification gets the
    * next number.
    */
   private static long mNotificationSeqNo = 0;
   /**
    * Maps the ObjectName from buildObjectName to the PegaModelMBean registered under it, so a
    * lookup only succeeds if the caller rebuilds the same name with the same tier and domain.
    */
   private static Map mMBeanInstances = new HashMap();

   /**
    * Looks only in the open domain (aOpen true). An unknown name gives false, and so does any
    * exception, such as a null node id reaching buildObjectName.
    */
   public static boolean hasListeners(String aNodeID, String aMBeanName) {
      try {
         ObjectName on = buildObjectName(aNodeID, aMBeanName, true);
         PegaModelMBean pmmb = (PegaModelMBean) mMBeanInstances.get(on);
         if (pmmb == null) {
            return false;
         }
         return pmmb.hasListeners();
      }
      catch (Exception e) {
         return false;
      }
   }

   /**
    * Uses the current tier's id as the node, so the call resolves to the local branch of the
    * overload below.
    */
   public static Object executeMBeanOperation(String aMBeanName, String aOperation, String parm1, String parm2, String parm3) {
      return executeMBeanOperation(aMBeanName, aOperation, getUniqueID(), parm1, parm2, parm3);
   }

   /**
    * Returns null when there is no server, no node id, no matching MBean or any exception;
    * otherwise it returns what the invoked operation returned.
    */
   public static Object executeMBeanOperation(String aMBeanName, String aOperation, String aNodeID, String parm1, String parm2, String parm3) {
      if (mMBS == null) {
         return null;
      }

      if (aNodeID == null || (aNodeID.length() <= 0)) {
         aNodeID = getUniqueID();
         if (aNodeID == null) {
            return null;
         }
      }
      // Quoting matches the stored ids, which registerMBeans quotes, so the comparison with
      // getUniqueID further down can succeed; an id that already starts with a quote is kept as it
      // is.
      if ((aNodeID.length() > 0) && (aNodeID.charAt(0) != '"')) {
         aNodeID = quote(aNodeID);
      }

      try {
         String[] argTypes = {};
         String[] args = {};

         //=== change mbean class names for internal operations
         if (!aMBeanName.startsWith("com.lanritec.belvarex.management.internal.")
               && aMBeanName.startsWith("com.lanritec.belvarex.management.")) {
            // For example "com.lanritec.belvarex.management.Foo" becomes
            // "com.lanritec.belvarex.management.internal.Foo"; names that are already internal, or
            // that lie outside that prefix, are left unchanged.
            aMBeanName = aMBeanName.replace("com.lanritec.belvarex.management.", "com.lanritec.belvarex.management.internal.");
         }
         if (oLog.isDebugEnabled()) {
            oLog.debug("executeMBeanOperation: MBean Executing: " + aMBeanName + " NodeID: " + aNodeID + " Operation: "
                  + aOperation + " Parm1: " + parm1 + " Parm2: " + parm2 + " Parm3: " + parm3);
         }

         // Empty strings count as absent, so they add nothing to the argument count worked out
         // below.
         if ((parm1 != null) && (parm1.equalsIgnoreCase(""))) {
            parm1 = null;
         }
         if ((parm2 != null) && (parm2.equalsIgnoreCase(""))) {
            parm2 = null;
         }
         if ((parm3 != null) && (parm3.equalsIgnoreCase(""))) {
            parm3 = null;
         }

         // A gap is kept as a positional null: parm1 null with parm2 set gives two arguments, the
         // first null.
         int params = 0;
         // The count is the position of the last non-null parameter: parm3 set gives 3, whatever
         // parm1 and parm2 hold.
         if (parm3 != null) {
            params = 3;
         }
         else if (parm2 != null) {
            params = 2;
         }
         else if (parm1 != null) {
            params = 1;
         }

         //=== build parameter list
         if (params > 0) {
            argTypes = new String[params];
            args = new String[params];
            for (int i = 0; i < params; i++) {
               // All parms are passed as Strings.
               argTypes[i] = "java.lang.String";
               if (i == 0) {
                  // The literal "null", in any case, becomes a Java null only after counting, so
                  // parm3 "NULL" still gives three arguments, the last one null.
                  if ((parm1 != null) && (parm1.equalsIgnoreCase("null"))) {
                     parm1 = null;
                  }
                  args[i] = parm1;
               }
               else if (i == 1) {
                  if ((parm2 != null) && (parm2.equalsIgnoreCase("null"))) {
                     parm2 = null;
                  }
                  args[i] = parm2;
               }
               else if (i == 2) {
                  // parm3 cannot be null here, because params reaches 3 only when parm3 was
                  // non-null.
                  if (parm3.equalsIgnoreCase("null")) {
                     parm3 = null;
                  }
                  args[i] = parm3;
               }
            }
         }
         //===

         Object result = null;
         ObjectName on = null;

         //=== Ok lets execute something....
         if (!aNodeID.equalsIgnoreCase(getUniqueID())) //local or remote??
         {
            if (oLog.isDebugEnabled()) {
               oLog.debug("executeMBeanOperation: Executing remote MBean: Request: " + aNodeID + " Current: "
                     + getUniqueID());
            }
            //========== remote
            //=== query the mbean server for a matching name - wildcard on properties
            //=== that are not specified in the Name Key String
            try {
               // The pattern uses the default domain with name and id only, and the trailing ",*"
               // lets the type key match either web or enterprise.
               Set s = mMBS.queryNames(new ObjectName(DOMAIN_NAME_DEFAULT + ":name=" + aMBeanName + ",id=" + aNodeID + ",*"), null);
               if (s.size() < 1) {
                  oLog.error("executeMBeanOperation: Found no MBeans for: " + aMBeanName + " : " + aNodeID);
                  return null;
               }
               if (oLog.isDebugEnabled()) {
                  oLog.debug("executeMBeanOperation: Number of MBeans: " + s.size());
               }

               //=== we just find the first and execute its operation
               Iterator it = s.iterator();
               if (it.hasNext()) {
                  // Only the first name the set yields is used; the iteration order of the set
                  // returned by queryNames is not specified.
                  on = (ObjectName) it.next();
               }
            }
            catch (Exception e1) {
               oLog.error("Error executeMBeanOperation querying MBeans: ", e1);
            }
            result = mMBS.invoke(on, aOperation, args, argTypes);
            //=========
         }
         else {
            //=========== local
            on = buildObjectName(aNodeID, aMBeanName, false);
            PegaModelMBean pmmb = (PegaModelMBean) mMBeanInstances.get(on);
            if (pmmb == null) {
               return null;
            }
            // Clear the PRThread while calling invoke() and restore it afterwards.
            PRThread tmp = ThreadContainer.get();
            try {
               ThreadContainer.clear();
               result = pmmb.invoke(aOperation, args, argTypes);
            } finally {
               // The old context is put back only if there was one, so a thread that started with
               // none is left cleared.
               if (tmp != null) {
                  ThreadContainer.put(tmp);
               }
            }

            //=========
         }

         if (oLog.isDebugEnabled()) {
            oLog.debug("MBean Result: " + result);
         }
         return result;
      } catch (Exception e) {
         oLog.error("Exception executing MBean", e);
      }
      return null;
   }

   /**
    * Looks the MBean up in the open domain and uses its ObjectName as the notification source. It
    * returns true once the notification is handed on, and false if the MBean is unknown or any
    * step throws.
    */
   public static boolean sendNotification(String aNodeID, String aMBeanName, String aNotifType, Object aUserData) {
      try {
         ObjectName on = buildObjectName(aNodeID, aMBeanName, true);

         PegaModelMBean pmmb = (PegaModelMBean) mMBeanInstances.get(on);
         if (pmmb == null) {
            return false;
         }
         Notification n = new Notification(aNotifType, on, mNotificationSeqNo++);
         n.setUserData(aUserData);
         pmmb.sendNotification(n);

         return true;
      }
      catch (Exception e) {
         String msg = StringUtils.concat(0, "Encountered error while attempting to send ", aNotifType, " notification.");
         oLog.error(msg, e);
      }
      return false;
   }

   // Registers the MBeans under the given unique id for the current tier
   public static void registerMBeans(String uid) {

      // A null id stops the call before the security configuration is loaded or any state changes.
      if (uid == null) {
         oLog.warnForced("MBean Management not initialized - Unique id supplied is \"null\"");
         return;
      }

      // Load the MBean security configuration
      MBeanSecurity.loadConfig();

      // This check needs the configuration that loadConfig just read; when it is deny-all, neither
      // the server nor the ids are touched.
      if (MBeanSecurity.isMBeanDenyAll()) {
         oLog.infoForced("MBean Management not initialized because MBean security configuration has denied all MBeans");
         return;
      }

      String serverType = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.server_name_and_version");
      oLog.info("Attempting to register MBeans for application server: " + serverType);

      try {
         // The id is stored quoted, so executeMBeanOperation, which quotes its node id the same
         // way, can compare against it directly.
         uid = quote(uid);
         oLog.debug("MBean Management using UID: " + uid);
         if (ThreadInEtier.get()) {
            mEntId = uid;
            oLog.debug("MBean Management processing Enterprise Tier");
         }
         else {
            mWebId = uid;
            oLog.debug("MBean Management processing Web Tier");
         }

         // The server is looked up once and then shared by both tiers; a second tier only sets its
         // own id.
         if (mMBS == null) {

            mMBS = getMBeanServer(serverType);

         }
         else {
            oLog.debug("MBean Management Server already set");
         }

         if (mMBS != null) {
            // Each register call first removes any MBeans already under this id in its domain, so
            // calling registerMBeans again replaces them rather than colliding.
            register(uid, false); // register the pega mbeans.
            register(uid, true); // register the pega open mbeans.
            oLog.infoForced("MBean Management " + ((ThreadInEtier.get()) ? "(Enterprise)" : "(Web)")
                  + " initialized for " + mMBS.getDefaultDomain());
         }
         else {
            oLog.warnForced("MBean Management not initialized. No MBeans will be registered.");
         }

      }
      catch (Error e) {
         // Errors and exceptions are logged and not rethrown, so a failed registration never
         // reaches the caller and may leave only some MBeans registered.
         oLog.error("MBean Management Error initializing", e);
      }
      catch (Exception e) {
         oLog.error("MBean Management Exception initializing", e);
      }
   }

   /**
    * Looks up the MBean server for the given application server type and stores it.
    *
    * @param serverType the application server name and version
    * @return the MBean server, or null if none could be obtained
    */
   private static MBeanServer getMBeanServer(String serverType) {
      // The check for " 8." must come before the general WebLogic branch, because both server
      // strings contain "WebLogic".
      if ((serverType != null) && (serverType.indexOf("WebLogic") > -1) && (serverType.indexOf(" 8.") > -1)) {
         oLog.debug("MBean Management Server Type: Weblogic8");

         mMBS = MBeanManagementWeblogic.getMBeanServerFor8X();
      }
      // WebLogic's server is obtained through its JNDI lookup
      else if ((serverType != null) && (serverType.indexOf("WebLogic") > -1)) {
         oLog.debug("MBean Management Server Type: Weblogic");
         mMBS = MBeanManagementWeblogic.getMBeanServer();
      }
      else if ((serverType != null) && (serverType.indexOf("Oracle") > -1)) {
         oLog.debug("MBean Management Server Type: Oracle");
         try {
            try {
               // newMBeanServer is tried first; if it throws anything, createMBeanServer with the
               // default domain is used instead.
               mMBS = MBeanServerFactory.newMBeanServer();
            }
            catch (Throwable t) {
               mMBS = MBeanServerFactory.createMBeanServer(DOMAIN_NAME_DEFAULT);
            }
         }
         catch (Exception e) {
            oLog.error("MBean Management Oracle: Failed to create MBean server", e);

         }
      }
      else // All others use the generic lookup
      {
         oLog.debug("MBean Management Server Type: Generic");
         mMBS = MBeanManagementGeneric.getMBeanServer();
      }
      // The result is also stored in mMBS as a side effect, and callers assign it again.
      return mMBS;
   }

   /**
    * Removes, in both domains, the registrations under the current tier's id, then empties the
    * whole instance map, including entries that belong to the other tier.
    */
   public static void unregisterMBeans() {
      if (mMBS != null) {
         unregister(getUniqueID(), false);
         unregister(getUniqueID(), true);
      }
      mMBeanInstances.clear();
   }

   /**
    * Only the server reference is dropped; registrations on the server and entries in the instance
    * map stay, and executeMBeanOperation returns null afterwards.
    */
   public static void shutdown() {
      mMBS = null;
   }

   public static MBeanServer getMBeanServer() {
      return mMBS;
   }

   /**
    * Returns null until registerMBeans has run on the current tier.
    */
   public static String getUniqueID() {
      if (ThreadInEtier.get()) {
         return mEntId;
      }
      return mWebId;
   }

   //Object name in the format '<domain>:type=(web|enterprise),name=<mbean name>,id=\"<unique id>\"'
  
   private static ObjectName buildObjectName(String aNodeName, String aName, boolean aOpen) throws Exception {
      // For node abc, bean Foo, web tier and aOpen false this gives
      // com.lanritec.BelvaRex:type=web,name=Foo,id="abc". A name already starting with a quote is
      // used as is, an empty one stays empty, and a null one throws.
      String qtNodeName = aNodeName;
      if ((aNodeName.length() > 0) && (aNodeName.charAt(0) != '"')) {
         qtNodeName = quote(aNodeName);
      }

      String sObjName = StringUtils.concat(0, aOpen ? DOMAIN_NAME_OPEN : DOMAIN_NAME_DEFAULT,
            (ThreadInEtier.get() ? MBeanManagement.ENTMODELMBEAN : MBeanManagement.WEBMODELMBEAN), aName, ",id=",
            qtNodeName);

      return new ObjectName(sObjName);
   }
 

   /**
    * The descriptor processor supplies one ModelMBeanInfoSupport per MBean name. Each entry that
    * the security configuration does not deny is built through its class's no-argument
    * constructor, wrapped in a PegaModelMBean, registered and then recorded. An exception from any
    * entry ends the loop and leaves the earlier entries registered.
    */
   private static void register(String uniqueID, boolean openMBean) throws Exception {
      if (mMBS == null) {
         oLog.infoForced("Unable to register: MBean Management not initialized");
         return;
      }
      unregister(uniqueID, openMBean);

      if (oLog.isDebugEnabled()) {
         String defaultDomain = mMBS.getDefaultDomain();
         oLog.debug("register: MBean server reported default domain as: " + defaultDomain);
      }

      MBeanDescriptorProcessor mbdp = new MBeanDescriptorProcessor(openMBean);

      HashMap hm = mbdp.getMBeanInfoMap();

      Iterator it = hm.keySet().iterator();

      // Note 'name' is the key from the hashmap AND the MBean name
      // Instantiate and register all the MBeans found
      while (it.hasNext()) {
         String name = (String) it.next();

         // Let us see if we should register this one. If it is in our
         // deny list, then we should not.
         ModelMBeanInfoSupport mmbi = (ModelMBeanInfoSupport) hm.get(name);
         if (!MBeanSecurity.isMBeanDenied(mmbi.getClassName())) {
            DescriptorSupport dsc = (DescriptorSupport) mmbi.getMBeanDescriptor();

            // The descriptor's "name" field, when it is set, overrides the map key as the name
            // part of the ObjectName.
            String dn = (String) dsc.getFieldValue("name");
            if (dn == null || dn.length() == 0) {
               dn = name;
            }
            Object o = null;
            Class c = Class.forName(mmbi.getClassName());

            o = c.newInstance();

            // Create the runtime version of the mbean
            PegaModelMBean rmmb = new PegaModelMBean();
            rmmb.setModelMBeanInfo(mmbi);
            rmmb.setManagedResource(o, OBJECT_REFERENCE);

            ObjectName on = buildObjectName(uniqueID, dn, openMBean);

            try {
               mMBS.registerMBean(rmmb, on);
            }
            catch (SecurityException se) {
               String serverType = WebEnvironment.getInstance().getEnvironmentString(
                     "com.lanritec.web.server_name_and_version");
               if ((serverType != null) && (serverType.indexOf("Oracle") > -1)) {
                  oLog.infoForced("Please make sure this JVM option is set [-Doc4j.jmx.security.proxy.off=true]");
               }
               // The SecurityException is rethrown after the hint, so it stops this registration
               // loop and reaches registerMBeans.
               throw se;
            }

            // An instance is recorded only after the server has accepted it.
            mMBeanInstances.put(on, rmmb);
         }
         else {
            oLog.infoForced(StringUtils.concat(0, "The MBean ", mmbi.getClassName(),
                  " has not been registered due to the MBean security configuration."));
         }
      }
   }

   /**
    * For the web tier, aOpen false and id "abc" in quotes, the pattern is
    * com.lanritec.BelvaRex:type=web,id="abc",*. Each match is removed from the server and from the
    * map. The first failure is logged and ends the loop.
    */
   private static void unregister(String uniqueID, boolean openMBean) {
      if (mMBS == null) {
         return;
      }
      String pattern = null;
      if (ThreadInEtier.get()) {
         pattern = ENTQUERY_NAME;
      }
      else {
         pattern = WEBQUERY_NAME;
      }
      if (openMBean) {
         pattern = DOMAIN_NAME_OPEN + pattern;
      }
      else {
         pattern = DOMAIN_NAME_DEFAULT + pattern;
      }
      pattern = pattern + uniqueID + ",*";
      try {
         Set s = mMBS.queryNames(new ObjectName(pattern), null);
         Iterator it = s.iterator();
         while (it.hasNext()) {
            ObjectName on = (ObjectName) it.next();
            mMBS.unregisterMBean(on);
            mMBeanInstances.remove(on);
         }
      }
      catch (Exception e) {
         oLog.error("Exception unregistering MBeans", e);
      }
   }

   //=======
   private static String quote(String aString) {
      // For input a:b c*d the result is "abc\*d": colons and spaces are dropped, listed characters
      // get a backslash, and the whole is wrapped in quotes.
      StringBuilder sb = new StringBuilder(255);
      sb.append('"');

      // we must quote at least the following characters:
      // EOL : \n
      // QUOTE : "
      // STAR AND QMARK : * and ?
      // ANTIQUOTE: \
      for (int i = 0; i < aString.length(); i++) {
         char a = aString.charAt(i);
         // Colons and spaces are dropped from the name
         if ((a == ':') || (a == ' ')) {
            continue;
         }
         // Check for characters that are the only ones that need to be escaped
         if ((a == '*') || (a == '"') || (a == '?') || (a == '\\') || (a == '\n')) {
            sb.append('\\');
         }
         sb.append(a);
      }
      sb.append('"');
      return sb.toString();
   }

   /**
    * Fetches the server if none is set yet, then scans all registered names for one whose string
    * form contains the search text. For the first match it returns the requested key properties in
    * the order given, with null for keys that are missing; it returns null if nothing matches.
    */
   public static Map queryMBean(String mbeanSearchString, String[] mbeanProperties) {
      if (mMBS == null) {
         String serverType = WebEnvironment.getInstance()
               .getEnvironmentString("com.lanritec.web.server_name_and_version");
         mMBS = MBeanManagement.getMBeanServer(serverType);
      }

      Set mBeans = mMBS.queryNames(null, null);
      Iterator itr = mBeans.iterator();
      while (itr.hasNext()) {
         ObjectName objectName = (ObjectName) itr.next();

         if (objectName.toString().indexOf(mbeanSearchString) != -1) {
            Map properties = new LinkedHashMap();
            for (int i = 0; i < mbeanProperties.length; i++) {
               properties.put(mbeanProperties[i], objectName.getKeyProperty(mbeanProperties[i]));
            }
            return properties;
         }

      }
      return null;
   }
}
