package com.lanritec.belvarex.exec.external.timers;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.FileLockManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * Provides access to execution environment diagnostics like thread dumps
 * 
 * <p>
 * This implementation will use the available support for thread and process
 * dumps.
 * 
 * <ul>
 * <li>If Java 5 support is available uses the <code>Thread.getAllStackTraces</code> method.</li>
 * <li>Otherwise if IBM JavaDump support is available, will use it.</li>
 * <li>Else no thread dumps are available.</li>
 * </ul>
 * 
 */
public class EnvironmentDiagnostics{
    private static final String VERSION = ModuleVersion.register("$Id: EnvironmentDiagnostics.java 59562 2013-06-18 17:12:29Z TimMiranda $");

    /** Logger for this class */
    private static final LogHelper oLog = new LogHelper(EnvironmentDiagnostics.class);

    /** Outputs multithread events */
    public static final LogHelper mtLog = new LogHelper("MultiThreadLogger");
  
    
    //
    //	Thread dump mechanism constants
    //
    private static final int THREAD_DUMP_JAVA15 = 0;
    private static final int THREAD_DUMP_IBM_JAVADUMP = 1;

    private static final int THREAD_DUMP_NONE = 3;

    private static int oThreadDumpDelay;
    private static int oThreadDumpMechanism;
    private static Method oThreadDumpJava15;
    private static Method oIBMJavaDump;
    
    private static PrintStream oThreadDump15Output;

    // Shared lock used to synchronize access to the last snapshot timestamp
    private static final EnvironmentDiagnostics oEnvRef = new EnvironmentDiagnostics();
    
    static {
        // Stays THREAD_DUMP_NONE when thread dumps are disabled, so canDumpThreads() returns false
        // and performThreadDump() only dumps file locks.
        int nMechanism = THREAD_DUMP_NONE;
        Method methThreadDump15 = null;
        Method methIBMJavaDump = null;
        
        boolean bThreadDumpsEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("Initialization/ThreadDumps", true);
        if(bThreadDumpsEnabled){
            // The setting is in seconds and is stored in milliseconds; the default of 30 gives
            // 30000 ms between dumps requested through requestThreadDump().
            oThreadDumpDelay = PREngineProvider.getExec().getSettings().getAsInt("Initialization/ThreadDumpsDelay", 30) * 1000;

            String sRequestedMechanism = PREngineProvider.getExec().getSettings().getSetting("Initialization/ThreadDumpsMechanism");
            
            // Defaults to pegalogs
            String sJava15Output = PREngineProvider.getExec().getSettings().getSetting("Initialization/ThreadDumpsOptions/java15/output", "pegalogs");

            // Try and get the JDK 1.5 mechanism for issuing thread dumps
            try{
                // Looked up reflectively so the class still loads where the method is absent;
                // finding it makes the Java 1.5 mechanism the default.
                methThreadDump15 = java.lang.Thread.class.getMethod("getAllStackTraces", (Class[]) null);
                
                // Prefer the Java 1.5 mechanism when it is available
                nMechanism = THREAD_DUMP_JAVA15;
            }catch(NoSuchMethodException nsmEx){
                oLog.debug("Unable to locate Thread.getAllStackTraces()", nsmEx);
            }catch(Throwable thr){
                oLog.error("Unable to check for Java 1.5 method Thread.getAllStackTraces()", thr);
            }
            
            // Try to get the IBM JavaDump
            try{
                Class clIBMDump = Class.forName("com.ibm.jvm.Dump");
                methIBMJavaDump = clIBMDump.getMethod("JavaDump", (Class[]) null);
                
                // If we're still at none, set to THREAD_DUMP_IBM_JAVADUMP
                if(nMechanism == THREAD_DUMP_NONE) nMechanism = THREAD_DUMP_IBM_JAVADUMP;
            }catch(ClassNotFoundException cnfEx){
                oLog.debug("Could not locate IBM JavaDump class", cnfEx);
            }catch(NoSuchMethodException nsmEx){
                oLog.debug("The JavaDump method was not available in the com.ibm.jvm.Dump class", nsmEx);
            }catch(Throwable thr){
                oLog.error("Unable to check for the IBM JavaDump support");
            }
            
            // An explicit setting overrides the default only when the requested mechanism was
            // found; an unknown or unavailable request logs an error and keeps the default.
            if(sRequestedMechanism != null){
                if(sRequestedMechanism.equals("java15")){
                    if(methThreadDump15 != null){
                        nMechanism = THREAD_DUMP_JAVA15;
                    }else{
                        oLog.error("Cannot use Java 1.5 thread dump mechanism; the implementation does not appear to be available");
                    }
                }else if(sRequestedMechanism.equals("javadump")){
                    if(methIBMJavaDump != null){
                        nMechanism = THREAD_DUMP_IBM_JAVADUMP;
                    }else{
                        oLog.error("Cannot use IBM JavaDump support; the implementation does not appear to be available");
                    }
                }else{
                    oLog.error("Invalid option for thread dump support: " + sRequestedMechanism);
                }
            }
            
            switch(nMechanism){
                case THREAD_DUMP_IBM_JAVADUMP:
                    oLog.infoForced("Using IBM JavaDump for thread dumps");
                    break;

                case THREAD_DUMP_JAVA15:
                    oLog.infoForced("Using Java 1.5 Thread.getAllStackTraces() for thread dumps");
                    break;

                default:
                    oLog.error("Thread dump support is unavailable because no suitable mechanism could be found.");
            }
            
            // Any value other than "stdout" or "stderr" leaves the output null, which sends Java
            // 1.5 dumps to the log instead of a console stream.
            if(sJava15Output.equals("stdout")){
                oThreadDump15Output = System.out;
            }else if(sJava15Output.equals("stderr")){
                oThreadDump15Output = System.err;
            }else{
                oThreadDump15Output = null;
            }
        }else{
            oLog.warnForced("Thread dump support is disabled.");
        }

        // Update static data
        oThreadDumpMechanism = nMechanism;
        oThreadDumpJava15 = methThreadDump15;
        oIBMJavaDump = methIBMJavaDump;
    }

    //	Timestamp of last snapshot generated
    private long mLastSnapshotAt;
    
    /**
     * Returns true if thread dumps are supported by this Environment.
     * 
     * @return Returns a boolean value; true if thread dumps are supported,
     * false otherwise.
     */
    public static boolean canDumpThreads(){
        // True also when dumps are enabled but the requested mechanism fell back to the default,
        // as long as some mechanism was found.
        return (oThreadDumpMechanism != THREAD_DUMP_NONE);
    }
    
    
    /**
     * Requests a thread dump if the <code>ThreadDumpsDelay</code> settings value
     * allows for it
     */
    public static void requestThreadDump(){
        // Read before taking the lock; two callers can both pass the check and each perform a
        // dump.
        final long lCurrentTime = java.lang.System.currentTimeMillis();
        
        boolean bDoSnapshot = false;
        
        synchronized(oEnvRef){
            // mLastSnapshotAt starts at 0, so the first request always dumps; a delay of 0 lets
            // every request dump.
            bDoSnapshot = ((lCurrentTime - oEnvRef.mLastSnapshotAt) >= oThreadDumpDelay);
        }
        
        if(!bDoSnapshot) return;
        
        performThreadDump();
    }
    
    /**
     * Performs a thread dump if the environment supports it. Does not
     * respect the <code>ThreadDumpsDelay</code> settings value, always
     * performs a dump.
     */
    public static void performThreadDump(){
        // Stamped before dumping so that requests arriving during a long dump are held off by the
        // delay.
        synchronized(oEnvRef){
            oEnvRef.mLastSnapshotAt = java.lang.System.currentTimeMillis();
        }
        
        if(oThreadDumpMechanism == THREAD_DUMP_JAVA15){
            doJava15ThreadDump();
        }else if(oThreadDumpMechanism == THREAD_DUMP_IBM_JAVADUMP){
            doIBMJavaDump();
        }
        // File locks are dumped whenever that logger has debug enabled, even if no thread dump
        // mechanism is available.
        if(FileLockManager.oLog.isDebugEnabled()) {
            oLog.infoForced("Dumping file locks:");
            FileLockManager.dumpLockEntries();
        }
    }
    
    /**
     * Do a thread dump using the Java 5 mechanism
     */
    private static void doJava15ThreadDump(){
        try{
            String sbThreadInfo = getJava15ThreadDump();

            // Null means the dump goes to both this class's log and the multithread log.
            if(oThreadDump15Output == null){
                oLog.infoForced(sbThreadInfo);
                mtLog.info(sbThreadInfo);
            }else{
                oThreadDump15Output.println(sbThreadInfo);
            }
        }catch(Throwable thr){
            oLog.error("Unable to induce thread dump, using Java 1.5 mechanism", thr);
        }
    }
    
    /**
     * Returns Java 1.5 Thread Dump information (when the dump was triggered).
     * @return String.
     */
    public static String getJava15ThreadDump() {
    	StringBuilder sbThreadInfo = new StringBuilder(1024);

    	sbThreadInfo.append("--- Thread Dump Starts ---");
    	// The dump text comes from ThreadDumpHelper; this method only adds the start and end
    	// markers.
    	StringBuilder stringBuilder = ThreadDumpHelper.getInstance().requestThreadDump();
    	sbThreadInfo.append("\n");
    	sbThreadInfo.append(stringBuilder);
    	sbThreadInfo.append("\n");
    	sbThreadInfo.append("--- Thread Dump Complete ---");
    	return sbThreadInfo.toString();
    }
   
    /**
     * Do a thread dump using the IBM JavaDump
     */
    private static void doIBMJavaDump(){
        try{
            // Static, no-argument method, so both the target and the argument array are null; the
            // dump is written by the JVM, not returned.
            oIBMJavaDump.invoke(null, (Object[]) null);
            oLog.infoForced("A IBM JavaDump has been requested; consult it for thread state information");
        }catch(Throwable thr){
            oLog.error("Unable to induce IBM Javadump", thr);
        }
    }
}
