package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Picks one thread dump mechanism once, at class load, and dispatches to it on every later
 * request. Probes run in order of preference: Thread.getAllStackTraces(), then IBM JavaDump, then
 * native timers.
 */
public class EnvironmentDiagnostics
{
    public static final String COPYRIGHT =
        "Copyright (c) 2006 Example Corp.";
    public static final String VERSION = ModuleVersion.register(
        "$Id: EnvironmentDiagnostics.java,v 1.3 2006/06/06 20:49:35 dev1 Exp $");

    // Cached class references, resolved lazily by loadClass()
    static Class environmentDiagnosticsClass;
    static Class threadClass;
        
    /**
     * The logger is built inside this class's own static initialization, so the class reference
     * comes from loadClass() rather than a class literal.
     */
    private static final LogHelper oLog = new LogHelper(
        (environmentDiagnosticsClass == null) ? 
            (environmentDiagnosticsClass = loadClass("com.lanritec.belvarex.nativeutil.EnvironmentDiagnostics")) : 
             environmentDiagnosticsClass);
    
    // Possible thread dump mechanisms
    private final static int THREAD_DUMP_JAVA15         = 0;
    private final static int THREAD_DUMP_IBM_JAVADUMP   = 1;
    private final static int THREAD_DUMP_NATIVE         = 2;
    private final static int THREAD_DUMP_NONE           = 3;
    
    
    // The method invoked for performing thread stack dumps
    private static int oThreadDumpMechanism;
    private static Method oThreadDumpJava15;
    private static Method oIBMJavaDump;
    
    // Static initializer
    static
    {
        // Stays THREAD_DUMP_NONE unless a probe succeeds, so canDumpThreads() is false when dumps
        // are disabled or nothing is found.
        int nMechanism = THREAD_DUMP_NONE;
        
        // Will be set via reflection while in in try block
        Method methThreadDump15 = null;
        Method methIBMJavaDump = null;
        
        // Thread dumps are disabled unless the setting is specifically true
        boolean bThreadDumpsEnabled = 
            Settings.getAsBoolean("Initialization/ThreadDumps", false);
            
        // When the setting is absent, every probe is skipped and the method handles stay null.
        if (bThreadDumpsEnabled)
        {
            // Check to see if Java 1.5 has methods for thread stack dumps
            try
            {
                // We begin the reflection tests with the simplest case;
                // if the Java 1.5 Thread.getAllStackTraces() method is available
                // it will be implemented using that API alone
                methThreadDump15 = 
                    ((threadClass == null)? 
                        (threadClass = loadClass("java.lang.Thread")):
                         threadClass).getMethod("getAllStackTraces", null);
                
                // We got the method; using this particular mechanism
                nMechanism = THREAD_DUMP_JAVA15;
            }
            catch (NoSuchMethodException nsmEx)
            {
                oLog.debug("Unable to locate Thread.getAllStackTraces()", nsmEx);
            }
            catch (Throwable thr)
            {
                oLog.error("Unable to check for Java 1.5 method Thread.getAllStackTraces()", thr);
            }
            
            // Check for IBM JavaDump support
            if (nMechanism == THREAD_DUMP_NONE)
            {
                // Only tried when the Java 1.5 method was not found, so at most one mechanism is
                // ever chosen.
                try
                {
                    Class clIBMDump = Class.forName("com.ibm.jvm.Dump");
                    methIBMJavaDump = clIBMDump.getMethod("JavaDump", null);
                    
                    nMechanism = THREAD_DUMP_IBM_JAVADUMP;
                }
                catch (ClassNotFoundException cnfEx)
                {
                    oLog.debug("Could not locate IBM JavaDump class", cnfEx);
                }
                catch (NoSuchMethodException nsmEx)
                {
                    oLog.debug("The JavaDump method was not available in the com.ibm.jvm.Dump class", nsmEx);
                }
                catch (Throwable thr)
                {
                    // This logs without the throwable, so the cause of an unexpected failure here
                    // is not recorded.
                    oLog.error("Unable to check for the IBM JavaDump support");
                }
                
            }
            
            // As a last resort, thread stack dumps can be implemented
            // with a native call to dump the current thread state
            if ((nMechanism == THREAD_DUMP_NONE) &&
                (CpuTimer.haveNativeTimers()))
            {
                // Chosen only because native timers are present; doNativeThreadDump() does not
                // produce a dump.
                nMechanism = THREAD_DUMP_NATIVE;
            }
        
        
            // Error checking and status reporting
            switch (nMechanism)
            {
                // THREAD_DUMP_IBM_JAVADUMP has no case of its own and falls to the default, which
                // logs that no mechanism is available even though one was found.
                case THREAD_DUMP_JAVA15:
                    oLog.infoForced("Using Java 1.5 Thread.getAllStackTraces() for thread dumps");
                    break;
                    
                case THREAD_DUMP_NATIVE:
                    oLog.fatal("FIXME dev4: implement native lookup!");
                    break;
                    
                default:
                    oLog.error("No mechanism available for performing thread dumps!");
                    break;
            }
        }
        else
        {
            oLog.warnForced("Thread dump support is disabled.");
        }
            
        // Since these values are accessed from a static method below,
        // the initializer is a great place to store the method handles.
        oThreadDumpMechanism = nMechanism;
        // Assigned after all probes so the static fields are written once, with the final choice.
        oThreadDumpJava15 = methThreadDump15;
        oIBMJavaDump = methIBMJavaDump;
    }

    
    /**
     * True for THREAD_DUMP_NATIVE as well, even though that path only logs.
     */
    public static boolean canDumpThreads()
    {
        return (oThreadDumpMechanism != THREAD_DUMP_NONE);
    }
    
    /**
     * Does nothing when the mechanism is THREAD_DUMP_NONE, so callers may call it without checking
     * canDumpThreads() first.
     */
    public static void performThreadDump()
    {
        if (oThreadDumpMechanism == THREAD_DUMP_JAVA15)
        {
            doJava15ThreadDump();
        }
        else if (oThreadDumpMechanism == THREAD_DUMP_IBM_JAVADUMP)
        {
            doIBMJavaDump();
        }
        else if (oThreadDumpMechanism == THREAD_DUMP_NATIVE)
        {
            doNativeThreadDump();
        }
    }

    
    /**
     * Writes every live thread and its stack as one log message framed by start and end markers.
     * Any failure, including a null handle, is logged and not rethrown.
     */
    private static void doJava15ThreadDump()
    {
        try
        {
            // Generate a list of live threads on this system
            Map mapResults = (Map) oThreadDumpJava15.invoke(null, (Object[]) null);
            // The map is keyed by Thread, with a StackTraceElement[] as each value.
            Iterator iterThreads = mapResults.entrySet().iterator();
            StringBuffer sbThreadInfo = new StringBuffer(1024);// starting capacity
            sbThreadInfo.append("--- Thread Dump Starts ---");
            
            // Process each entry from the map
            while (iterThreads.hasNext())
            {
                sbThreadInfo.append('\n');
                
                Map.Entry meThread = (Map.Entry) iterThreads.next();
                Thread thrEntry = (Thread) meThread.getKey(); 
                StackTraceElement[] steThreadState = (StackTraceElement[]) meThread.getValue();
                
                sbThreadInfo.append(thrEntry.toString()).append('\n');
                
                for (int i=0; i<steThreadState.length; i++)
                {
                    sbThreadInfo.append('\t');
                    // The top frame is written without "at ", which sets it apart from the caller
                    // frames below it.
                    if (i != 0) sbThreadInfo.append("at ");
                    sbThreadInfo.append(steThreadState[i].toString());
                    sbThreadInfo.append('\n');
                }
            }
            
            sbThreadInfo.append("--- Thread Dump Complete ---");
            oLog.infoForced(sbThreadInfo.toString());
        }
        catch (Throwable thr)
        {
            oLog.error("Unable to induce thread dump, using Java 1.5 mechanism", thr);
        }
    }
    
    /**
     * The JVM writes the dump to its own output; only a notice goes to this log.
     */
    private static void doIBMJavaDump()
    {
        try
        {
            oIBMJavaDump.invoke(null, (Object[]) null);
            oLog.infoForced(
                "A IBM JavaDump has been requested; consult it for thread state information");
        }
        catch (Throwable thr)
        {
            oLog.error("Unable to induce IBM Javadump", thr);
        }
    }
    
    private static void doNativeThreadDump()
    {
        oLog.fatal("FIXME dev4: implement native thread dump!");
    }
    
    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        Class result = null;
        try {
            result = Class.forName(className);
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }
}
