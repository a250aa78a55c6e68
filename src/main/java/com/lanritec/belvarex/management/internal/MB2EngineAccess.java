/*
 * Runs on the engine side and carries out one MBean request by reflection. It receives a four-slot
 * array of target class name, method name, parameter types and argument values. Before the call it
 * tags the current requestor, if one exists, as MBean access with a diagnostic label. It then
 * switches the thread's context class loader to this class's loader, resolves and invokes the
 * public method, and restores the saved loader in a finally block. Any exception is turned into
 * the fatal-exception response. The result goes back in a pooled array, from which MBeanHelper
 * reads the first slot.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServantWithRequestor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

public class MB2EngineAccess implements EngineServantWithRequestor, GenericPoolable {

    public static final String M_BEAN_ACCESS = "(MBean Access)";
    private static final String VERSION = ModuleVersion.register("$Id: MB2EngineAccess.java 128711 2015-03-19 11:10:40Z DevDelta $");
    private static final LogHelper oLog = new LogHelper(MB2EngineAccess.class);

    @Override
    public Object[] invoke(Object[] aInput, Map aInfo) {
        Object response = null;

        // The requestor bookkeeping is skipped when no thread or requestor is bound, and the
        // reflective call still runs.
        PRThread pegaThread = ThreadContainer.get();
        if (pegaThread != null) {
            IPRRequestor requestor = (IPRRequestor) pegaThread.getRequestor();
            if (requestor != null) {
                requestor.setClientIPAddress(M_BEAN_ACCESS);
                String mBeanName = (String) aInput[0];
                // The diagnostic label is shortened only when the class name starts with this
                // package prefix; other names are logged as passed.
                if (mBeanName.indexOf("com.lanritec.belvarex.management.internal.") == 0) { // NON-NLS-1$
                    mBeanName = mBeanName.substring(30);
                }
                requestor.setLastInputForDiagnostic(StringUtils.concat(0, "MBean: ", mBeanName, " Method: ", (String) aInput[1]));
            }
        }

        // input layout: target class name, operation name, parameter types, parameter values
        String classname = (String) aInput[0];
        String op = (String) aInput[1];
        ArrayList types = (ArrayList) aInput[2];
        ArrayList obs = (ArrayList) aInput[3];


        // Type entries may be Class objects, as the MBean wrappers send, or class-name Strings
        // loaded here. If a name cannot be loaded, the error is logged and that slot stays null.
        Class[] mtypes = null;
        if (types != null) {
            mtypes = new Class[types.size()];
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i) instanceof String) {
                    try {
                        mtypes[i] = Class.forName((String) types.get(i));
                    } catch (ClassNotFoundException e) {
                        oLog.error(e);
                    }
                } else {
                    mtypes[i] = (Class)types.get(i);
                }
            }
        }
        Object[] args = null;
        if (obs != null) {
           // The argument array is pooled and returned to the factory in the finally block, so it
           // must not escape this method; a null obs list leaves args null, which invoke treats as
           // no arguments.
           args = ObjectArrayFactory.acquire(obs.size());
            for (int i = 0; i < obs.size(); i++) {
                args[i] = obs.get(i);
            }
        }
        Object o = null;

        ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader currentClassLoader = getClass().getClassLoader();
        if (oLog.isDebugEnabled()) {
            if (savedClassLoader != null) {
                oLog.debug("Context Class Loader: " + savedClassLoader.toString());
            } else {
                oLog.debug("Context Class Loader is null");
            }
            if (currentClassLoader != null) {
                oLog.debug("Class Loader: " + currentClassLoader.toString());
            } else {
                oLog.debug("Class Loader is null");
            }
        }
        // The target class is loaded and invoked under this class's loader. The finally block puts
        // the saved loader back even when lookup or invocation fails.
        PREngineProvider.getSession().setThreadContextClassLoader(Thread.currentThread(), currentClassLoader);

        try {
            Class c = Class.forName(classname);
            // getMethod finds only public methods whose declared parameter classes equal mtypes
            // exactly. For example, a wrapper that sends Boolean.class does not match a target
            // declaring a primitive boolean.
            Method m = c.getMethod(op, mtypes);
            int mod = m.getModifiers();
            // A static method is invoked with a null target. An instance method needs a public
            // no-argument constructor; without one, o stays null, and the invoke below then throws
            // into the catch block.
            if (!Modifier.isStatic(mod)) {
                try {
                    Constructor ctor = c.getConstructor((Class[]) null);
                    o = ctor.newInstance((Object[]) null);
                } catch (NoSuchMethodException e) {
                    o = null;
                }
            }
            response = m.invoke(o, args);
        } catch (Exception e) {
            // report the underlying cause when there is one
            Throwable responseException = (e.getCause() == null) ? e : e.getCause();
            response = ManagementAPIHelper.processFatalException(StringUtils.concat(0, "Exception during engine invocation: ", classname, ".", op), responseException);
        } finally {
            if (args != null) {
                ObjectArrayFactory.release(args);
            }
            // restore original class loader
            PREngineProvider.getSession().setThreadContextClassLoader(Thread.currentThread(), savedClassLoader);
        }
           // The response, whether the method's return value or the fatal-exception text, is
           // wrapped in a pooled array that MBeanHelper reads at index 0 and releases.
           return (ObjectArrayFactory.acquire(response));
    }

    @Override
    public void cleanForReuse() {
        // nothing to reset
    }
}
