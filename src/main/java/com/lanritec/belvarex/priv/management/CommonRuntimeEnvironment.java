/*
 * Builds a diagnostic XML report about the running tier and appends it to a caller's StringBuffer.
 * getRuntimeEnvironment first gathers web-tier environment and class loader data through
 * SnoopUtils. It then asks the engine for enterprise-tier snoop data with the thread's context
 * briefly removed, and writes a fixed sequence of Section elements using the inherited append
 * helpers. deploymentSummary writes the servlet container and web server entries that both tier
 * branches share. The only state is a lazily cached Class reference passed to the class loader
 * gathering.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.SnoopUtils;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.BuildInfo;

import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collects details of the runtime environment as XML.
 */
public class CommonRuntimeEnvironment extends ManagementAPIHelper
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
    /**
     * ModuleVersion.register runs once, when the class is initialized, and the string it returns
     * is kept as this constant.
     */
    public static final String VERSION = ModuleVersion.register("$Id: CommonRuntimeEnvironment.java,v 1.7 2007/02/07 22:46:48 asmith Exp $");

    /**
     * Element names and entry Name values used in the XML; each Section carries its title in a
     * Name attribute.
     */
    private static final String SECTION="Section";
    private static final String SUMMARY_INFORMATION="SummaryInformation";
    private static final String TIER="Tier";
    private static final String SERVLET_CONTAINER="ServletContainer";
    private static final String WEB_SERVER = "WebServer";
    private static final String WEB_SERVER_ENVIRONMENT = "WebServerEnvironment";
    private static final String ENTERPRISE_TIER_ENVIRONMENT = "EnterpriseTierEnvironment";
    private static final String ENTERPRISE_TIER_DELEGATE_TYPE = "EnterpriseTierDelegateType";
    /**
     * One of these two values is reported under the TIER entry, depending on the web_tier_only
     * environment flag.
     */
    private static final String WEB = "WebOnly";
    private static final String WEB_AND_ENTERPRISE = "WebAndEnterprise";
    /**
     * Entry names for build details taken from BuildInfo.
     */
    private static final String BUILD_VERSION="BuildVersion";
    private static final String BUILT = "BuiltOn";
    private static final String JAVA_VENDOR="JavaVendor";
    private static final String JAVA_VERSION="JavaVersion";
    private static final String JVM_VENDOR="JVMVendor";
    private static final String JVM_NAME="JVMName";
    private static final String JVM_VERSION="JVMVersion";
    private static final String OS_ARCHITECTURE="OperatingSystemArchitecture";
    private static final String OS_NAME="OperatingSystemName";
    private static final String OS_VERSION="OperatingSystemVersion";
    private static final String ATTRIBUTES="Attributes";

    /**
     * Constructor.
     */
    public CommonRuntimeEnvironment()
    {
    }

    /**
     * Collects operational data as XML and appends to the string buffer
     * supplied as an argument.
     *
     * @param sb The string buffer to which the information will be appended.
     */
    public static void getRuntimeEnvironment (StringBuffer sb)
    {
        // Writes several Section elements to sb: summary, both class loader chains, JVM runtime,
        // system properties, security manager and tier attributes.
        WebEnvironment env;
        // inputTierEnv is read later under two keys, "default Engine bean name" and "attributes";
        // inputClassLoaders is read under "All classloaders" and "Context classloaders".
        Map inputTierEnv,
            inputClassLoaders;
        List allLoaders, ctxLoaders;
        int i;
        boolean webOnly;

        env = WebEnvironment.getInstance();
        inputTierEnv = SnoopUtils.gatherEnvironment(env);

        inputClassLoaders = new HashMap();
        // The conditional expression resolves this class by name on the first call, stores it in
        // commonRuntimeEnvironmentClass, and reuses the cached Class on later calls.
        SnoopUtils.gatherClassloaders(inputClassLoaders,
           commonRuntimeEnvironmentClass == null ? (commonRuntimeEnvironmentClass = classForName("com.lanritec.belvarex.priv.management.CommonRuntimeEnvironment")) : commonRuntimeEnvironmentClass);

        // Is this web only tier?
        webOnly = "true".equals(env.getEnvironmentString("com.lanritec.web.web_tier_only"));

        // Defaults reported when the enterprise-tier snoop does not supply these values.
        String sEtierServerType = "Unknown";
        String sEtierDefaultEngine = "";
        Map enterpriseTierSnoop = new HashMap();
        // The current thread's context is saved and cleared before the engine call and put back in
        // finally, so the caller keeps its context even when the call throws.
        PRThread thrd = ThreadContainer.get();
        try
        {
          // The engine call runs with no thread context installed, so the snoop cannot see or
          // change the caller's context.
          ThreadContainer.clear();
          // Any failure leaves enterpriseTierSnoop as an empty map, so the lookups below find null
          // and the defaults "Unknown" and "" are reported.
          enterpriseTierSnoop = (Map)(WebEnvironment.getInstance().invokeEngine("com.lanritec.belvarex.etier.impl.EtierSnoopImpl", null));
        }
        catch ( Exception oops )
        {
          // enterprise-tier details keep their defaults
        }
        finally
        {
          // If the thread had no context before the call, nothing is put back and it stays
          // cleared, as it was.
          if ( thrd != null )
          {
            ThreadContainer.put(thrd);
            thrd = null;
          }
        }
        // Each level of the nested snoop maps may be missing; each step is null-checked before it
        // is read.
        Map etierSnoop = (Map)enterpriseTierSnoop.remove("etierSnoop");
        Map etierInputTierEnv = null;
        Map etierAttr = null;
        if ( etierSnoop != null )
          etierInputTierEnv = (Map)etierSnoop.remove("etierenv");
        // Only this nested map holds the engine bean name and the attributes map; without it both
        // enterprise values keep their defaults.
        if ( etierInputTierEnv != null )
        {
          // Can set a null value when the key is absent, replacing the "" default.
          sEtierDefaultEngine = (String)etierInputTierEnv.get("default Engine bean name");
          // The "attributes" map holds the enterprise server environment, which becomes
          // sEtierServerType when present.
          etierAttr = (Map)etierInputTierEnv.get("attributes");
          if ( etierAttr != null )
            sEtierServerType = (String)etierAttr.get("com.lanritec.ejb.server_environment");
        }

        // Return xml output.
        appendElementWithAtts(sb,SECTION);
        // The attribute is written between appendElementWithAtts and appendElementGTNL, so this
        // three-call order opens a Section that carries a Name; every later Section repeats it.
        appendAttribute(sb,"Name",SUMMARY_INFORMATION);
        appendElementGTNL(sb);
        // Every fact is written as an Entry with a Name child and a Value child, all inside one
        // Entries element per Section, which must be closed before its Section.
        appendElementStart(sb,"Entries");
        // A web-only tier reports no enterprise-tier environment or engine bean; both branches
        // still write the appserver details and the web-tier bean.
        if (webOnly)
        {
          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name",TIER);
          appendSimpleElement(sb,"Value",WEB);
          appendElementEnd(sb,"Entry");

          // Appserver details.
          deploymentSummary(sb, env);

          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name","Web-tier default Engine bean");
          // The web-tier bean name comes from the SnoopUtils environment map, not from the
          // enterprise snoop.
          appendSimpleElement(sb,"Value",(String)inputTierEnv.get("default Engine bean name"));
          appendElementEnd(sb,"Entry");
        }
        else
        {
          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name",TIER);
          appendSimpleElement(sb,"Value",WEB_AND_ENTERPRISE);
          appendElementEnd(sb,"Entry");

          // Appserver details.
          deploymentSummary(sb, env);

          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name","Web-tier default Engine bean");
          appendSimpleElement(sb,"Value",(String)inputTierEnv.get("default Engine bean name"));
          appendElementEnd(sb,"Entry");

          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name",ENTERPRISE_TIER_ENVIRONMENT);
          // Reports "Unknown" unless the enterprise snoop supplied the server environment through
          // the nested maps above.
          appendSimpleElement(sb,"Value",sEtierServerType);
          appendElementEnd(sb,"Entry");

          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name","Enterprise-tier default Engine bean");
          // Written even when the snoop failed, so the value can be the empty default.
          appendSimpleElement(sb,"Value",sEtierDefaultEngine);
          appendElementEnd(sb,"Entry");
        }
        // The entries from here to the end of the Section are written for both tier kinds.
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",ENTERPRISE_TIER_DELEGATE_TYPE);
        appendSimpleElement(sb,"Value", env.getEnvironmentString("com.lanritec.web.etier_delegate_type"));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        // The version joins major and minor with a dash, then the build name after " : ". For
        // example, major 5, minor 2 and build name b12 give "5-2 : b12".
        appendSimpleElement(sb,"Name",BUILD_VERSION);
        appendSimpleElement(sb,"Value",
              new StringBuffer().append(BuildInfo.getMajorVersion()).append("-").append(BuildInfo.getMinorVersion())
                .append(" : ").append(BuildInfo.getBuildName()).toString()
        );
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        // The build date and label are joined the same way, with " : " between them.
        appendSimpleElement(sb,"Name",BUILT);
        appendSimpleElement(sb,"Value",
              new StringBuffer().append(BuildInfo.getBuildDate()).append(" : ").append(BuildInfo.getLabel()).toString()
        );
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",JAVA_VENDOR);
        // These values come straight from standard Java system properties, read at the time of the
        // call.
        appendSimpleElement(sb,"Value",System.getProperty("java.vendor"));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",JAVA_VERSION);
        appendSimpleElement(sb,"Value",System.getProperty("java.version"));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",JVM_VENDOR);
        appendSimpleElement(sb,"Value",System.getProperty("java.vm.vendor"));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",JVM_NAME);
        appendSimpleElement(sb,"Value",System.getProperty("java.vm.name"));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",JVM_VERSION);
        appendSimpleElement(sb,"Value",System.getProperty("java.vm.version"));
        appendElementEnd(sb,"Entry");

        // The operating system entries also come from standard system properties.
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",OS_ARCHITECTURE);
        appendSimpleElement(sb,"Value",System.getProperty("os.arch"));
        appendElementEnd(sb,"Entry");

        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",OS_NAME);
        appendSimpleElement(sb,"Value",System.getProperty("os.name"));
        appendElementEnd(sb,"Entry");

        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",OS_VERSION);
        appendSimpleElement(sb,"Value",System.getProperty("os.version"));
        appendElementEnd(sb,"Entry");

        appendElementEnd(sb,"Entries");
        appendElementEnd(sb,SECTION);

        // The list elements are cast to String. Each element becomes one numbered entry, in list
        // order.
        allLoaders = (List)inputClassLoaders.get("All classloaders");
        appendElementWithAtts(sb,SECTION);
        appendAttribute(sb,"Name", "Class Loaders Chain - All");
        appendElementGTNL(sb);
        appendElementStart(sb,"Entries");
        // Entry names are 1-based positions in the chain; a missing "All classloaders" list throws
        // NullPointerException here.
        for (i = 0; i < allLoaders.size(); i++)
        {
          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name", Integer.toString(i+1));
          appendSimpleElement(sb,"Value", (String)allLoaders.get(i));
          appendElementEnd(sb,"Entry");
        }
        appendElementEnd(sb,"Entries");
        appendElementEnd(sb,SECTION);

        // The context chain uses the same 1-based numbering and has the same NullPointerException
        // exposure if its list is absent.
        ctxLoaders = (List)inputClassLoaders.get("Context classloaders");
        appendElementWithAtts(sb,SECTION);
        appendAttribute(sb,"Name", "Class Loaders Chain - Context");
        appendElementGTNL(sb);
        appendElementStart(sb,"Entries");
        for (i = 0; i < ctxLoaders.size(); i++)
        {
          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name", Integer.toString(i+1));
          appendSimpleElement(sb,"Value", (String)ctxLoaders.get(i));
          appendElementEnd(sb,"Entry");
        }
        appendElementEnd(sb,"Entries");
        appendElementEnd(sb,SECTION);

        appendElementWithAtts(sb,SECTION);
        appendAttribute(sb,"Name","JVM Runtime Information");
        appendElementGTNL(sb);
        appendElementStart(sb,"Entries");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name","Total Memory");
        // Memory figures are raw byte counts. Total and free are read by separate calls, so they
        // are two readings at slightly different moments.
        appendSimpleElement(sb,"Value",Long.toString(Runtime.getRuntime().totalMemory()));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name","Free Memory");
        appendSimpleElement(sb,"Value",Long.toString(Runtime.getRuntime().freeMemory()));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name","Active Count");
        // Thread.activeCount gives an estimate of live threads in the current thread's group, not
        // in the whole JVM.
        appendSimpleElement(sb,"Value",Integer.toString(Thread.activeCount()));
        appendElementEnd(sb,"Entry");
        appendElementEnd(sb,"Entries");
        appendElementEnd(sb,SECTION);

        appendElementWithAtts(sb,SECTION);
        appendAttribute(sb,"Name","JVM System Properties");
        appendElementGTNL(sb);
        appendElementStart(sb,"Entries");
        try
        {
          // Under a security manager, System.getProperties can throw SecurityException, which the
          // catch turns into a PRMBeanError entry.
          Properties props = System.getProperties();
          // The Collator orders the property keys by locale-sensitive text order, not by raw char
          // codes.
          TreeMap tm = new TreeMap(Collator.getInstance());
          // putAll sorts as it inserts. Collator compares its arguments as Strings, so a
          // non-String key throws ClassCastException here, before any property entry is written.
          tm.putAll(props);
          Set s = tm.entrySet();

          Map.Entry entry;
          // Properties may hold non-String keys or values; the casts would then throw, and the
          // catch writes a single PRMBeanError entry instead, after any entries already written.
          for (Iterator n = s.iterator(); n.hasNext(); ) {
            entry = (Map.Entry)n.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            appendElementStart(sb,"Entry");
            appendSimpleElement(sb,"Name", key);
            appendSimpleElement(sb,"Value", value);
            appendElementEnd(sb,"Entry");
          }
        }
        catch (Exception e)
        {
          // getMessage can return null, which makes the text end in ": null".
          String msg =  "Error retrieving properties: " + e.getMessage();
          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name", "PRMBeanError");
          appendSimpleElement(sb,"Value", msg);
          appendElementEnd(sb,"Entry");
        }
        appendElementEnd(sb,"Entries");
        appendElementEnd(sb,SECTION);

        appendElementWithAtts(sb,SECTION);
        appendAttribute(sb,"Name","Security Manager");
        appendElementGTNL(sb);
        appendElementStart(sb,"Entries");
        try
        {
          // A single numbered entry, named 1.
          i = 1;
          String value;
          SecurityManager sm;
          sm = System.getSecurityManager();
          if (sm != null)
          {
            // Without an overriding toString, this is the Object form, which gives the class name
            // and hash code.
            value = sm.toString();
          }
          else
          {
            // "none" is reported when no security manager is installed.
            value = "none";
          }
          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name",Integer.toString(i++));
          appendSimpleElement(sb,"Value",value);
          appendElementEnd(sb,"Entry");
        }
        catch (Exception e)
        {
          String msg =  "Error retrieving security manager information: " + e.getMessage();
          appendElementStart(sb,"Entry");
          appendSimpleElement(sb,"Name", "PRMBeanError");
          appendSimpleElement(sb,"Value", msg);
          appendElementEnd(sb,"Entry");
        }
        appendElementEnd(sb,"Entries");
        appendElementEnd(sb,SECTION);

        // Attribute values, with angle brackets replaced by square ones.
        appendElementWithAtts(sb,SECTION);
        appendAttribute(sb,"Name",ATTRIBUTES);
        appendElementGTNL(sb);
        appendElementStart(sb,"Entries");
        // Assumes gatherEnvironment stores a TreeMap under "attributes", so names come out sorted;
        // any other map type fails the cast.
        TreeMap tierEnv = (TreeMap)inputTierEnv.get("attributes");
        // Keys are cast to String, so each attribute name must be a String or the loop throws
        // ClassCastException.
        Iterator names=tierEnv.keySet().iterator();
        while (names.hasNext())
        {
          String name = (String) names.next();
          // Values are looked up by name for each key, so a key mapped to null is still listed.
          Object prop = tierEnv.get(name);
          String val = null;
          // Null values are written as the text "null".
          if (prop == null)
            val = "null";
          else if (prop instanceof String)
            val = (String) prop;
          else
            val = prop.toString();
          // Angle brackets are swapped here; other characters pass through unchanged to
          // appendSimpleElement.
          val = val.replace('<','[');
          // For example, "List<String>" is written as "List[String]".
          val = val.replace('>',']');
          appendElementStart(sb,"Entry");
          appendSimpleElement(sb, "Name", name);
          appendSimpleElement(sb, "Value", val);
          appendElementEnd(sb,"Entry");
        }
        appendElementEnd(sb,"Entries");
        appendElementEnd(sb,SECTION);
    }

    /**
     * Writes the servlet container, web server and web server environment entries shared by both
     * tier branches.
     */
    private static void deploymentSummary(StringBuffer sb, WebEnvironment env) {
        // Called directly after the TIER entry, so both branches keep the order tier, servlet
        // container, web server, web server environment.
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",SERVLET_CONTAINER);
        appendSimpleElement(sb,"Value",env.getEnvironmentString("com.lanritec.web.servlet_container"));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",WEB_SERVER);
        appendSimpleElement(sb,"Value",env.getEnvironmentString("com.lanritec.web.server_name_and_version"));
        appendElementEnd(sb,"Entry");
        appendElementStart(sb,"Entry");
        appendSimpleElement(sb,"Name",WEB_SERVER_ENVIRONMENT);
        appendSimpleElement(sb,"Value",env.getEnvironmentString("com.lanritec.web.server_environment"));
        appendElementEnd(sb,"Entry");
    }
    /**
     * Filled lazily by the conditional expression in getRuntimeEnvironment; it stays null until
     * the first call.
     */
    static Class commonRuntimeEnvironmentClass;
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error that
     * keeps the message, so the conditional expression at the call needs no try block or throws
     * clause.
     */
    static Class classForName(String className) {
        try{
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
