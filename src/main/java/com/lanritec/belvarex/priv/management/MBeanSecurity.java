package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class provides the capability to verify if access to the
 * particular MBean operation should be denied based on the content
 * of the MBean security configuration files.<br>
 *
 * The content of the MBean security configuration file is shown below:<br>
 *
 * <pre>
 * deny.PRDiagnosticsBean.invokeJStackDump=true
 *
 *
 * deny.PRDeploymentBean.buildCommand=false
 *
 *
 * </pre>
 *
 * Entries defined in this file control the access to the
 * MBean operations with a simple boolean flag mechanism.
 * A <code>true</code> value of the deny flag prevents
 * access while <code>false</code> grants access.
 *
 * <code>MBeanSecurity.buildSecurityError</code> can be used
 * to produce a security exception message that will be used
 * as a returned value. See below for a usage example.
 * To verify the security settings use
 * <blockquote><code>MBeanSecurity.verify(serviceClass, operation)</code></blockquote>
 * An operation that is not listed in the configuration file,
 * or is listed with <code>false</code>, is allowed.
 * The example below shows how to check for the operation access rights:
 * <pre>
 * if(MBeanSecurity.isMBeanDenyAll()||!MBeanSecurity.verify("com.lanritec.belvarex.priv.management.PRDeploymentBean","buildCommand"))
 * {
 *     return MBeanSecurity.buildSecurityError(
 *             "com.lanritec.belvarex.priv.management.PRDeploymentBean","buildCommand");
 * }
 * </pre>
 */
public class MBeanSecurity
{
    // Internal instance fields ------------------------------------------------

    private static final LogHelper oLog
        = new LogHelper(MBeanSecurity.class);


    /**
     * The copyright statement
     */
    public static final String COPYRIGHT =
        "Copyright (c) 2006  Example Corp.";
    /**
     * The version information
     */
    public static final String VERSION = ModuleVersion.register(
        "$Id: MBeanSecurity.java 0 2019-10-10 14:59:46Z - $");


    /**
     * Null until loadConfig runs; verify triggers the load lazily, but isMBeanDenied reads this
     * field directly and assumes loadConfig was already called.
     */
    private static Properties   security   = null;
    /**
     * Set only from the top-level "deny" property at load time; stays false if the file is missing
     * or has no such key.
     */
    private static boolean      denyAll    = false;
    /**
     * Set once loadConfig has finished, so verify loads only after the rules are complete.
     */
    private static volatile boolean loaded = false;

    // Exceptions Handling -----------------------------------------------------


    /**
     * Produces an exception message to be used as a returned value.
     *
     * @param serviceName The service name
     * @param operation The operation name
     *
     * @return the exception message
     */
    public static Object buildSecurityError(
            String serviceName, String operation)
    {
        // Passing null for the parameter types leaves the bracketed type list out of the message.
        return buildSecurityError(serviceName, operation, null);
    }

    /**
     * Produces an exception message to be used as a returned value.
     *
     * @param serviceName The service name
     * @param operation The operation name
     * @param nullSafeParamsTypes The parameter types
     *
     * @return the exception message
     */
    public static String buildSecurityError (
            final String serviceName, final String            operation,
            final String  []  nullSafeParamsTypes )
    {
        // The buffer goes back to the factory through exchangeForString at the end; it must not be
        // used after that call.
        final StringBuilder buffer = StringBuilderFactory.acquire(512);
        // Only the simple class name goes into the message, so "a.b.PRDeploymentBean" is shown as
        // "PRDeploymentBean".
        final String name = chopName(serviceName);

        buffer.append("Access to the MBean operation/attribute ");

        buffer.append(name);
        buffer.append('.');
        buffer.append(operation);

        // The types are joined in the same "[t1,t2]" form that verify uses for its keys, so the
        // message matches the rule name.
        if(null!=nullSafeParamsTypes)
         {
            buffer.append('[');

        // An empty array still produces "[]".
        for(int i=0;i<nullSafeParamsTypes.length;i++)
         {
            buffer.append(nullSafeParamsTypes[i]);
            if((i+1)<nullSafeParamsTypes.length)
                buffer.append(',');
        }

        buffer.append(']');

        }

        buffer.append(" has been denied. \n");
        buffer.append("If you believe that you should have access ");
        buffer.append("to this operation or attribute, ");
        buffer.append("please check your MBean security settings ");
        buffer.append("or contact your System Administrator.");



        // The text is wrapped as a FatalError XML document, and processFatalException does not log
        // in this path.
        return ManagementAPIHelper.processFatalException(
                StringBuilderFactory.exchangeForString(buffer));
    }


    /**
     * Strips the package part from a fully qualified class name.
     */
    private static String chopName(final String string)
     {
        // With no dot, lastIndexOf gives -1 and the whole string is kept. A null name throws
        // NullPointerException.
        return string.substring(string.lastIndexOf('.')+1);
    }




    /**
     * The private do-privileged action.
     *
     * @param stream The input stream
     */
    protected static void _privact_loadConfig(final InputStream stream )
    {
        // The stream does not carry its source location, so the log message always shows this
        // placeholder.
        final String url = "<unknown>";


        try
        {

            // Expects security to be set already; loadConfig creates the Properties before calling
            // this method.
            security.load(stream);

        }
        catch (IOException ioe)
        {
              // A read failure is logged and the keys loaded before the failure are kept. Loading
              // continues with what was read.
              oLog.error ("Cannot open MBean security configuration '"
                      + url  + "'.", ioe);
        }
        finally
        {
            // The stream is closed here on every path, so callers must not reuse it.
            if(null!=stream)
            try
            {
                stream.close();

            }
            catch(IOException ioex){}

        }

    }

    /**
     * Loads the MBean security configuration.
     */
    public static synchronized void loadConfig()
    {
        // Synchronized, so a second thread waits until the rules of the first are loaded.
        if(security==null)
        {
            final InputStream stream =  ConfigFinder.searchStream(
                                   "prmbeans.security",
                                   "prmbeans",
                                   "properties",
                                   "App Server independent MBean security " +
                                   "configuration");
            // Assigned before the load, so a missing file still leaves an empty, non-null set, and
            // every later check allows access.
            security = new Properties();

            if (stream != null)
            {

                // Runs under doPrivileged only when a SecurityManager is installed, so reading the
                // file is not limited by the permissions of the caller's code.
                if(System.getSecurityManager()==null)
                    _privact_loadConfig(stream);
                else
                    AccessController.doPrivileged (new PrivilegedAction()
                    {

                        public Object run()
                        {
                            _privact_loadConfig(stream);

                            return null;
                        }
                    });
            }

            // A file that exists but is empty is reported the same way as a missing file.
            if(security.size()>0)
                dumpSecurityPolicy();
            else
                oLog.warnForced ("MBean security configuration has not been "+
                                "defined. All MBean operations will be " +
                                "allowed.");

            // The key is the bare word "deny", not a "deny."-prefixed key; it turns on denyAll.
            denyAll = StringUtils.interpretBoolean(
                    security.getProperty("deny", "false"));
        }
        loaded = true;
    }


    // MBeans Verification -----------------------------------------------------


    /**
     * Returns <code>true</code> if the access to the operation
     * is allowed
     * <br>
     * Defined properties are in the form of
     *
     * <pre>
     *
     * deny.&lt;Service Name&gt;.&lt;Operation Name&gt;[types]= true *
     * </pre>
     *
     * @param serviceName The service name
     * @param operation The operation
     *
     * @return the result of the testing
     */
    public static boolean verify(
            final String serviceName,
            final String operation)
    {
        return verify(serviceName, operation, null);
    }


    /**
     * Returns <code>true</code> if the access to the operation
     * with the given parameters types is allowed.
     * <br>
     * Defined properties are in the form of
     *
     * <pre>
     *
     * deny.&lt;Service Name&gt;.&lt;Operation Name&gt;[types]= true *
     * </pre>
     *
     * @param serviceName The service name
     * @param operation The operation
     * @param nullSafeParamsTypes The parameter types
     *
     * @return the result of the test
     */
    public static boolean verify(
            final String serviceName,
            final String operation,
            final String [] nullSafeParamsTypes )
    {
        // The first call loads the configuration. After that, changes to the file are not seen.
        if (!loaded)
            loadConfig();

        // The buffer holds the rule key being tested, and it is logged in the GRANTED or DENIED
        // message below.
        final StringBuilder buffer  = StringBuilderFactory.acquire(96);
        final String        name    = chopName(serviceName);

        buffer.append("deny.");
        buffer.append(name);

        buffer.append('.');
        buffer.append(operation);

        // The key without types is checked first. A true value such as
        // "deny.PRDeploymentBean.buildCommand" denies every overload, whatever types are given.
        if (!StringUtils.interpretBoolean(
                security.getProperty(buffer.toString(), "false")))
        {
            // The types are appended to the same buffer, so the second key is, for example,
            // "deny.X.op[java.lang.String,int]".
            if(nullSafeParamsTypes!=null)
            {
                buffer.append('[');
                for(int i=0;i<nullSafeParamsTypes.length;i++)
                {
                    buffer.append(nullSafeParamsTypes[i]);
                    if((i+1)<nullSafeParamsTypes.length)
                        buffer.append(',');
                }
                buffer.append(']');
            }

            // With no types given, only the plain key counts. With types, the typed key is checked
            // as well.
            if(nullSafeParamsTypes==null ||!StringUtils.interpretBoolean(
                    security.getProperty(buffer.toString(), "false")))
            {
                oLog.info ("GRANTED access to MBean Operation. " +
                    "Relevant rule: "+
                    StringBuilderFactory.exchangeForString(buffer));
                return true;
            }
        }

        // The buffer is never null here, so the DENIED message always names the key that was last
        // built.
        oLog.info (StringUtils.concat( 0, "DENIED access to MBean ", name,
                        ". Relevant rule: ", buffer==null?"deny":
                        StringBuilderFactory.exchangeForString(buffer)));

        return false;
    }


    /**
     * Dumps the MBean access policies to the log.
     */
    private static void dumpSecurityPolicy()
    {
        oLog.infoForced (
                "The following MBean security configuration has been applied: ");
        // Called only when the set is non-empty, so this branch does not run from loadConfig.
        if(security.isEmpty())
            oLog.infoForced ("\tnone");
        else
            for(Iterator<Object> i = security.keySet().iterator(); i.hasNext(); )
                {
                    final String property = (String)i.next();

                    oLog.infoForced (StringUtils.concat( 0, "\t", property,
                            "=", security.getProperty(property)));
                }
    }


    /**
     * Check if all operations of the given MBean should be denied.
     *
     * @param serviceName The service name
     *
     * @return <code>true</code> if all MBeans are denied or the
     * given MBean has a deny entry
     */
    public static boolean isMBeanDenied(
            final String serviceName)
    {
        // Reads security directly. If loadConfig has not run yet, this throws NullPointerException
        // when denyAll is false.
        return denyAll || StringUtils.interpretBoolean(
                security.getProperty("deny."+chopName(serviceName), "false"));
    }
    /**
     * Check if all MBeans operations should be denied.
     *
     * @return <code>true</code> if all MBeans operations
     * should be denied
     */
    public static boolean isMBeanDenyAll()
    {
        // Reflects only the top-level "deny" key; a caller still needs verify for per-operation
        // rules.
        return denyAll;
    }

}
