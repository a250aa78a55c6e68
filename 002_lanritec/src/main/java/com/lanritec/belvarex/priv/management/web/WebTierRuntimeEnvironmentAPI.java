/*
 * Produces the web-tier runtime reports for the WebTierRuntimeEnvironment facade, each built in a
 * StringBuffer framed by initialize and finish from CommonRuntimeEnvironment.
 * RuntimeEnvironmentInfo fills its frame through getRuntimeEnvironment. LookupJavaClass normalizes
 * a class name, asks JavaUtils where that class is loaded from, and writes the name and the
 * location; when a security manager is installed, the lookup runs inside
 * AccessController.doPrivileged.
 */
package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.CommonRuntimeEnvironment;
import com.lanritec.belvarex.pub.util.JavaUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;

/*
 * Common API methods for individual Runtime Environments belong here.
 * 
 * The strings corresponding to runtime properties belong in CommonRuntimeEnvironment
 * 
 */
public class WebTierRuntimeEnvironmentAPI extends CommonRuntimeEnvironment {

    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: WebTierRuntimeEnvironmentAPI.java 0 2019-10-10 14:59:46Z - $");

    private static final LogHelper oLog = new LogHelper(WebTierRuntimeEnvironmentAPI.class);

    private static final String WEBTIER_RUNTIME_INFO = "RuntimeEnvironmentInfo";

    private static final String JNDI_LOCAL_CONTEXT = "JNDILocalContext";
    private static final String JNDI_REMOTE_CONTEXT = "JNDIRemoteContext";

    private static final String INITIAL_CONTEXT_FACTORY = "InitialContextFactory";
    private static final String PROVIDER_URL = "ProviderURL";
    private static final String PATH = "Path";

    private static final String JAVA_CLASS_LOOKUP = "JavaClassLookup";
    private static final String CLASS_NAME = "ClassName";
    private static final String LOCATION = "Location";

    /**
     * This is the entrypoint from WebTierRuntimeEnvironment facade
     */
    public static String RuntimeEnvironmentInfo() {
        // Every runtime property in this report is written by the inherited getRuntimeEnvironment;
        // this method only supplies the buffer and the frame around it.
        StringBuffer sb = StringBufferFactory.acquire(32768);

        initialize(sb, WEBTIER_RUNTIME_INFO);
        getRuntimeEnvironment(sb);

        finish(sb, WEBTIER_RUNTIME_INFO);
        return (StringBufferFactory.exchangeForString(sb));
    }

    /**
     * This is the entrypoint from WebTierRuntimeEnvironment facade
     */
    public static String LookupJavaClass(final String aClass) {
        StringBuffer sb = StringBufferFactory.acquire(32768);
        initialize(sb, JAVA_CLASS_LOOKUP);
        // make it work from Windows and have only periods
        final String classname = aClass.replace('\\', '.').replace('/', '.');
        String location = null;
        // The lookup uses the normalized name, so com/acme/Widget and com\acme\Widget both become
        // com.acme.Widget.
        if (System.getSecurityManager() == null) {
            // we are running NON-Privileged
            location = _getClassLocation_privact(classname);
        } else {
            // With a security manager, doPrivileged makes the lookup run with this code's own
            // permissions instead of those of every caller on the stack; classname is final so the
            // anonymous action can capture it.
            location = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return _getClassLocation_privact(classname);
                }
            });
        }
        // A null or empty location from the lookup is reported as the text class not found instead
        // of being left blank.
        if (location == null || location.length() == 0) {
            location = "class not found";
        }
        // The reported ClassName is the caller's original string, not the dot-normalized name used
        // for the lookup.
        appendSimpleElement(sb, CLASS_NAME, aClass);
        appendSimpleElement(sb, LOCATION, location);
        finish(sb, JAVA_CLASS_LOOKUP);
        return (StringBufferFactory.exchangeForString(sb));
    }

    // these methods should be called within a privilegedAction
    protected static String _getClassLocation_privact(String aClassName) {
        return JavaUtils.getClassLocation(aClassName);
    }
}
