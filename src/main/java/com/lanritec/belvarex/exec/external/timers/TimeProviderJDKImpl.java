package com.lanritec.belvarex.exec.external.timers;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;

/**
 * Standard TimeProvider implementation using Java 5 Management beans (if
 * available at runtime).
 */
public class TimeProviderJDKImpl implements ITimeProviderJDK {
    /** class version */
    private static final String VERSION = ModuleVersion.register("$Id: TimeProviderJDKImpl.java 128711 2015-03-19 11:10:40Z TimMiranda $");
   
    /**
     * Timer template copied into every caller array; only the wall slot and CPU time slots are
     * overwritten per call.
     */
    private static final LogHelper oLog = new LogHelper(TimeProviderJDKImpl.class);
   
    private static final long[] oEmptyTimer = new long[NUM_TIMERS];
   
    private static final ThreadMXBean oThreadBean = ManagementFactory.getThreadMXBean();
    private static final OperatingSystemMXBean oOperatingSystemBean = ManagementFactory
            .getOperatingSystemMXBean();
    @SuppressWarnings("unused")
	private static final Object[] oEmptyArgs = new Object[0];
    private static final boolean bCPUTimeSupported;
    
    private static boolean bUseProcessCPUMethod = false;
    
    private static ProcCPUTimeProvider procCPUTimeProvider = null;

    static {
        // Initialize the array as final as possible (Only wallclock values may change)
        oEmptyTimer[IDX_WALL_TPS] = (1000 * 1000 * 1000);
        // Precision reported for System.nanoTime() wall ticks.
        oEmptyTimer[IDX_WALL_DIGITS] = 5;
        oEmptyTimer[IDX_PRC_CPU_TPS] = 0;
        oEmptyTimer[IDX_PRC_CPU_DIGITS] = 0;
        oEmptyTimer[IDX_THR_CPU_TPS] = 0;
        oEmptyTimer[IDX_THR_CPU_DIGITS] = 0;

        // Do we have thread timing?
        String reason = " (not supported)";
        boolean cpuSupported = oThreadBean.isThreadCpuTimeSupported();
        if (cpuSupported) {
            // Enabling is attempted only when thread CPU time is supported but currently off;
            // doPrivileged is used only under a security manager.
            reason = " (cannot enabled)";
            if (!oThreadBean.isThreadCpuTimeEnabled()) {
	            if(System.getSecurityManager() == null) {
	            	// Call without doprivileged
                    _enableTiming_privact();
                } else {
                    // Try to enable using doprivileged
                    AccessController.doPrivileged(new TimeProviderJDKImplClosure());                
	            }
            }
        }

        // Checked again after the enable attempt, which swallows failures; if it is still off, all
        // CPU timing is disabled, including process CPU time.
        if (cpuSupported && oThreadBean.isThreadCpuTimeEnabled()) {
            oEmptyTimer[IDX_THR_CPU_TPS] = 1000000000;
            oEmptyTimer[IDX_THR_CPU_DIGITS] = 2;
            System.out
                    .println("Using Java 5 Management beans for thread CPU timings.");

        } else {
            cpuSupported = false;
            System.out.println("Unable to use Java 5 Management bean thread CPU timings. Reason: "
                + reason);
        }

        if (cpuSupported) {
            // Ok try setting the process CPU timings
            if (oOperatingSystemBean != null) {
                procCPUTimeProvider = createProcCPUProvider();
            } else {
                System.out
                        .println("Unable to obtain process CPU timings via Java 5 Management beans: not supported by this JVM");
            }
        }

        bCPUTimeSupported = cpuSupported;
    }

    /*
     * Try all available management bean methods of obtaining process CPU time.
     * Returns the working provider, or null if none is available.
     */
    static ProcCPUTimeProvider createProcCPUProvider() {
        final String ORACLE_CLASS_NAME = "com.sun.management.OperatingSystemMXBean";
        final String IBM_CLASS_NAME = "com.ibm.lang.management.OperatingSystemMXBean";

        ProcCPUTimeProvider provider = null;
        // The provider is picked by the bean's implementation class name; any other JVM falls
        // through to the last case.
        if (oOperatingSystemBean.getClass().getName().contains("sun.management")) {
            provider = new ProcCPUTimeProvider() {
                public long getProcCPUTime() {
                    return callGetProcessCpuTimeMethod(ORACLE_CLASS_NAME);
                }
            };
        } else if (oOperatingSystemBean.getClass().getName().contains("ibm.lang.management")) {
            provider = new TimeProviderJDKImplClosure3();
        } else {
            provider = new TimeProviderJDKImplClosure4();
        }

        if (provider != null) {
            // Called once as a probe; a result of -1 means the provider cannot work and it is
            // discarded.
            final long aVal = provider.getProcCPUTime();
            if (aVal != -1) {
                // Process CPU slots report nanoseconds only after the probe succeeds; otherwise
                // they keep a frequency of 0.
                oEmptyTimer[IDX_PRC_CPU_TPS] = (1000 * 1000 * 1000);
                oEmptyTimer[IDX_PRC_CPU_DIGITS] = 2;
                System.out
                        .println("Using Java 5 Management beans for process CPU timings: "
                            + aVal);
            } else {
                provider = null;
            }
        }
        if (provider == null) {
            System.out
                    .println("Unable to obtain process CPU timings via Java management beans: not supported by this JVM: "
                        + oOperatingSystemBean.getClass().getName());
        }
        return provider;
    }

    /* Returns -1 if no method or cannot call it */
    private static long callGetProcessCpuTimeMethod(String className) {
        long result = -1;
        try {
            // Looked up reflectively on the vendor interface so this class loads on JVMs that lack
            // it.
            Method m = Class.forName(className).getDeclaredMethod("getProcessCpuTime");
            Object oVal = m.invoke(oOperatingSystemBean);
            result = ((Long) oVal).longValue();
        } catch (IllegalAccessException e) {
            oLog.error("Unable to use Java management bean process CPU timings: " + className, e);
        } catch (InvocationTargetException e) {
            oLog.error("Unable to use Java management bean process CPU timings: " + className, e);
        } catch (NoSuchMethodException e) {
            oLog.error("Unable to use Java management bean process CPU timings: " + className, e);
        } catch (ClassNotFoundException e) {
            oLog.error("Unable to use Java management bean process CPU timings: " + className, e);
        }
        return result;
    }

    /**
     * Enables measurement of thread CPU time, ignoring any failure.
     */
    protected static void _enableTiming_privact() {
            try {
                oThreadBean.setThreadCpuTimeEnabled(true);
            } catch (Throwable t) {
                // We couldnt.
            }
    }	

    /*
     * (non-Javadoc)
     * 
     * @see com.lanritec.belvarex.exec.external.timers.ITimeProviderJDK#getTimersByArray(long[],
     *      boolean)
     */
    public void getTimersByArray(long[] aTimers, boolean aGetElapsed) {
     	
    	// Overwrites the first NUM_TIMERS slots; aTimers must hold at least NUM_TIMERS elements.
    	System.arraycopy(oEmptyTimer, 0, aTimers, 0, NUM_TIMERS);
           
    	// Wall ticks stay 0 from the template unless elapsed time is requested.
    	if(aGetElapsed) aTimers[IDX_WALL_TICKS] = System.nanoTime();

    	aTimers[IDX_PRC_CPU_SYS] = 0;
    	aTimers[IDX_PRC_CPU_USER] = 0;

        // Do we have thread timing?
        if (bCPUTimeSupported) {
            // Ok fetch the process CPU timer and update
            try {
                if (procCPUTimeProvider != null) {
                    // Process CPU time is reported entirely as user time; the system slot stays 0.
                    aTimers[IDX_PRC_CPU_USER] = procCPUTimeProvider.getProcCPUTime();
                }
            } catch(Throwable t) {
                // Better to not break anything
                System.out.println("Unable to obtain process CPU time - abandoning future attempts: "+oOperatingSystemBean.getClass().getName()+" Msg: "+ t.getMessage());
                oLog.error(t);
                // Clearing the provider stops later calls from retrying, so the process CPU slots
                // read 0 from then on.
                procCPUTimeProvider = null;
            }
            
            // Get the current thread's CPU time
            long totalTime = oThreadBean.getCurrentThreadCpuTime();
            // Get the portion for user mode
            long userTime = oThreadBean.getCurrentThreadUserTime();
            // Derive sys time
            aTimers[IDX_THR_CPU_SYS] = totalTime - userTime;
            aTimers[IDX_THR_CPU_USER] = userTime;
    	}
    }

    static OperatingSystemMXBean access$100() {
        return oOperatingSystemBean;
    }

    /**
     * Supplies the CPU time of the current process.
     */
    /*
     * Enables thread CPU timing inside doPrivileged when a security manager is installed.
     */
    static class TimeProviderJDKImplClosure implements java.security.PrivilegedAction<Object> {
        public Object run() {
            _enableTiming_privact();
            return null;
        }
    }

    /*
     * Process CPU time from the IBM management bean interface.
     */
    static class TimeProviderJDKImplClosure3 implements ProcCPUTimeProvider {
        public long getProcCPUTime() {
            return callGetProcessCpuTimeMethod("com.ibm.lang.management.OperatingSystemMXBean");
        }
    }

    /*
     * Process CPU time on a JVM whose bean class name is not recognised: uses whichever known
     * vendor interface the bean implements; -1 when it implements none.
     */
    static class TimeProviderJDKImplClosure4 implements ProcCPUTimeProvider {
        public long getProcCPUTime() {
            String[] classNames = { "com.sun.management.OperatingSystemMXBean",
                "com.ibm.lang.management.OperatingSystemMXBean" };
            for (String className : classNames) {
                try {
                    if (Class.forName(className).isInstance(oOperatingSystemBean)) {
                        return callGetProcessCpuTimeMethod(className);
                    }
                } catch (ClassNotFoundException e) {
                    // Not on this JVM; try the next one.
                }
            }
            return -1;
        }
    }

    interface ProcCPUTimeProvider {
        long getProcCPUTime();
    }
    
}
