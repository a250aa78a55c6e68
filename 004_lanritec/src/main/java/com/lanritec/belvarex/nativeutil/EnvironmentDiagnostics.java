package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used for low-level operations that are generally useful for the diagnosis of problems, but may be
 * useful for other purposes. It is the place for anything which could not reasonably be implemented in a pure Java
 * context or would require the use of reflection in order to call vendor-specific implementations.
 * <P>
 * Currently, the forte of this class is inducing thread dumps for a JVM in order to capture the stack trace of all
 * threads and their respective states.
 * 
 */
public class EnvironmentDiagnostics
{

  // Used to record version information in the code library and make it available to the log.
  public static final String COPYRIGHT = "Copyright (c) 2006 Example Software Inc.";
  public static final String VERSION   = ModuleVersion.register("$Id: EnvironmentDiagnostics.java,v 1.5 2006/06/26 10:44:48 asmith Exp $");

  // Used for logging and debugging
  private static final LogHelper oLog = new LogHelper(EnvironmentDiagnostics.class);

  // The type of mechanism used to perform thread dumps
  private static final int THREAD_DUMP_JAVA15      = 0;
  private static final int THREAD_DUMP_IBM_JAVADUMP = 1;
  private static final int THREAD_DUMP_NATIVE      = 2;
  private static final int THREAD_DUMP_NONE        = 3;

  // The delay (in milliseconds) between thread dumps
  private static int oThreadDumpDelay;
  // The type of mechanism used to do thread dumps
  private static int oThreadDumpMechanism;

  // Java 1.5 thread dump method
  private static Method oThreadDumpJava15;

  // Set to true if we can induce a thread dump natively
  private static boolean oThreadDumpNative;

  // IBM JavaDump method, looked up by reflection (null if unavailable)
  private static Method oIBMJavaDump;

  // The thread dump output for Java 1.5 thread dumps (null means the dump is written to the log)
  private static PrintStream oThreadDump15Output;



  // Synchronization for the global instance
  private static final EnvironmentDiagnostics oEnvRef = new EnvironmentDiagnostics();


  // Time (in milliseconds) of the last thread dump
  private long mLastSnapshotAt;


  // Select the thread dump mechanism
  static {
    int nMechanism = THREAD_DUMP_NONE;
    Method methThreadDump15 = null;
    Method methIBMJavaDump = null;

    // First determine whether dumps are enabled at all
    boolean bThreadDumpsEnabled = Settings.getAsBoolean("Initialization/ThreadDumps", true);

    if (bThreadDumpsEnabled) {
      // First, determine the dump delay
      oThreadDumpDelay = Settings.getAsInt("Initialization/ThreadDumpsDelay", 30);
      // (convert this value to milliseconds)
      oThreadDumpDelay *= 1000;

      // This value may dictate the mechanism to use
      String sRequestedMechanism = Settings.getSetting("Initialization/ThreadDumpsMechanism");

      // Some mechanisms can be tuned with their appropriate options
      String sJava15Output  = Settings.getSetting("Initialization/ThreadDumpsOptions/java15/output", "pegalogs");

      try {
        // Check to see if this JVM is Java 1.5 or newer using a bit of reflection
        methThreadDump15 = Thread.class.getMethod("getAllStackTraces", null);
        // If the above succeeded, we might have 1.5 in fact
        nMechanism = THREAD_DUMP_JAVA15;

      } catch (NoSuchMethodException nsmEx) {
        // Expected on JVMs older than 1.5
        oLog.debug("Unable to locate Thread.getAllStackTraces()", nsmEx);
      } catch (Throwable thr) {
        oLog.error("Unable to check for Java 1.5 method Thread.getAllStackTraces()", thr);
      }

      // Try to check to see if the IBM version of the JavaDump method is available
      try {
        Class clIBMDump = Class.forName("com.ibm.jvm.Dump");
        methIBMJavaDump = clIBMDump.getMethod("JavaDump", null);
        // Java 1.5 support keeps priority; JavaDump is only the default when getAllStackTraces was
        // not found.
        if (nMechanism == THREAD_DUMP_NONE) {
          nMechanism = THREAD_DUMP_IBM_JAVADUMP;
        }
      } catch (ClassNotFoundException cnfEx) {
        oLog.debug("Could not locate IBM JavaDump class", cnfEx);
      } catch (NoSuchMethodException nsmEx) {
        oLog.debug("The JavaDump method was not available in the com.ibm.jvm.Dump class", nsmEx);
      } catch (Throwable thr)  {
        oLog.error("Unable to check for the IBM JavaDump support");
      }

      oThreadDumpNative = false;

      // Native support is always tested. A native library built without the
      // isNativeThreadDumpAvailable symbol throws an UnsatisfiedLinkError.
      try {
        // haveNativeTimers is checked first so the native dump symbol is only probed when the
        // timer library reports native support; the catch covers libraries lacking that symbol.
        if (CpuTimer.haveNativeTimers() && isNativeThreadDumpAvailable()) {
          oThreadDumpNative = true;
          // Native dumps are the last fallback, chosen only when neither reflective mechanism was
          // found.
          if (nMechanism == THREAD_DUMP_NONE) {
            nMechanism = THREAD_DUMP_NATIVE;
          }
        }
      } catch (UnsatisfiedLinkError ulErr) {
        oLog.warn("This edition of pr3native has not been modified for thread dump support");
      }

      // An explicitly requested mechanism overrides the default choice
      if (sRequestedMechanism != null) {
        if (sRequestedMechanism.equals("java15") == true) {
          if (methThreadDump15 != null) {
            nMechanism = THREAD_DUMP_JAVA15;
          } else {
            oLog.error("Cannot use Java 1.5 thread dump mechanism; the implementation does not appear to be available");
          }
        } else if (sRequestedMechanism.equals("javadump") == true) {
          if (methIBMJavaDump != null) {
            nMechanism = THREAD_DUMP_IBM_JAVADUMP;
          } else {
            oLog.error("Cannot use IBM JavaDump support; the implementation does not appear to be available");
          }
        } else if (sRequestedMechanism.equals("") == true) {
          if (oThreadDumpNative) {
            nMechanism = THREAD_DUMP_NATIVE;
          } else {
            oLog.error("Cannot use native JNI thread dump support; the implementation does not appear to be available");
          }
        } else {
          oLog.error("Invalid option for thread dump support: " + sRequestedMechanism);
        }
      } // if

      switch (nMechanism) {
        case THREAD_DUMP_JAVA15    : oLog.infoForced("Using Java 1.5 Thread.getAllStackTraces() for thread dumps"); break;
        case THREAD_DUMP_NATIVE    : oLog.infoForced("Using JNI mechanism for thread dumps");       break;
        case THREAD_DUMP_IBM_JAVADUMP : oLog.infoForced("Using IBM JavaDump for thread dumps");        break;
        default:
          oLog.error("Thread dump support is unavailable because no suitable mechanism could be found.");
          break;
      }

      // Determine whether the output for Java 1.5 thread dumps is selected to be stdout/stderr
      if (sJava15Output.equals("stdout") == true) {
        oThreadDump15Output = System.out;
      } else if (sJava15Output.equals("stderr") == true) {
        oThreadDump15Output = System.err;
      } else {
        // This will cause the facility to use the standard logging methods
        oThreadDump15Output = null;
      }

    } else { // if the thread dumps are disabled ...
      oLog.warnForced("Thread dump support is disabled.");
    }

    // When dumps are disabled these assignments still run with NONE and null methods, so
    // canDumpThreads returns false and performThreadDump does nothing.
    oThreadDumpMechanism = nMechanism;
    oThreadDumpJava15 = methThreadDump15;
    oIBMJavaDump = methIBMJavaDump;
  }


  private static native boolean isNativeThreadDumpAvailable();

  private native static void induceNativeThreadDump();


  /**
   * Checks to see if the current JVM is capable of inducing a thread dump.
   * 
   * @return A boolean indicating this VM's overall ability to dump threads.
   */
  public static boolean canDumpThreads()
  {
    return oThreadDumpMechanism != THREAD_DUMP_NONE;
  }


  /**
   * Requests a thread dump. The only condition which will preclude a thread dump from occurring is a request made too
   * frequently.
   */
  public static void requestThreadDump()
  {
    // Current time
    long lCurrentTime = System.currentTimeMillis();
    // This is true only if we could possibly snapshot a thread dump
    boolean bDoSnapshot = false;

    // First, check to see if a snapshot is necessary
    synchronized (oEnvRef) {
      // mLastSnapshotAt starts at zero, so the first request always passes. Only the check is
      // locked; two threads may both pass before either records its time.
      if (lCurrentTime - oEnvRef.mLastSnapshotAt >= oThreadDumpDelay) {
        bDoSnapshot = true;
      }
    }

    if (!bDoSnapshot) {
      return;
    }

    // Actually perform the thread dump, since we're sure we can
    performThreadDump();
  }


  /**
   * Performs a thread dump immediately. This will bypass any threshold logic for the minimum time between dumps. This
   * function should be used for emergency purposes primarily.
   */
  public static void performThreadDump()
  {
    // The time is recorded before dumping, so a slow or failing dump still counts toward the delay
    // for later requests.
    synchronized (oEnvRef) {
      oEnvRef.mLastSnapshotAt = System.currentTimeMillis();
    }

    // With THREAD_DUMP_NONE no branch matches and the call does nothing.
    if (oThreadDumpMechanism == THREAD_DUMP_JAVA15) {
      doJava15ThreadDump();
    } else if (oThreadDumpMechanism == THREAD_DUMP_IBM_JAVADUMP) {
      doIBMJavaDump();
    } else if (oThreadDumpMechanism == THREAD_DUMP_NATIVE) {
      doNativeThreadDump();
    }
  }


  /**
   * Performs a thread dump using Java 1.5's getAllStackTraces mechanism.
   */
  private static void doJava15ThreadDump()
  {
    try {
      // getAllStackTraces is static, so there is no target object; it returns a map from each
      // Thread to its stack frames.
      Map mapResults = (Map) oThreadDumpJava15.invoke(null, null);
      Iterator iterThreads = mapResults.entrySet().iterator();

      StringBuffer sbThreadInfo = new StringBuffer(1024);

      // First emit the header.
      sbThreadInfo.append("--- Thread Dump Starts ---");

      while (iterThreads.hasNext()) {
        sbThreadInfo.append('\n');
        Map.Entry meThread = (Map.Entry) iterThreads.next();
        Thread thrEntry = (Thread) meThread.getKey();
        StackTraceElement[] steThreadState = (StackTraceElement[]) meThread.getValue();
        sbThreadInfo.append(thrEntry.toString()).append('\n');

        for (int i = 0 ; i < steThreadState.length ; i++)  {
          sbThreadInfo.append('\t');
          // The first frame is shown without "at", marking the frame where the thread currently
          // is.
          if (i != 0) {
            sbThreadInfo.append("at ");
          }
          sbThreadInfo.append(steThreadState[i].toString());
          sbThreadInfo.append('\n');
        } // for
      } // while

      // Next emit the footer.
      sbThreadInfo.append("--- Thread Dump Complete ---");

      if (oThreadDump15Output == null) {
        oLog.infoForced(sbThreadInfo.toString());
      } else {
        oThreadDump15Output.println(sbThreadInfo.toString());
      }

    } catch (Throwable thr) {
      oLog.error("Unable to induce thread dump, using Java 1.5 mechanism", thr);
    }
  }


  /**
   * Performs a thread dump using the native C/C++ JNI method mechanism.
   */
  private static void doNativeThreadDump()
  {
    try {
      induceNativeThreadDump();
    } catch (Throwable thr) {
      oLog.error("Unable to induce thread dump using pr3native", thr);      
    }
  }


  /**
   * Performs a thread dump using the IBM JavaDump mechanism.
   */
  private static void doIBMJavaDump()
  {
    // JavaDump writes its own output file; only a pointer to it goes into the log.
    try {
      oIBMJavaDump.invoke(null, null);
      oLog.infoForced("A IBM JavaDump has been requested; consult it for thread state information");
    } catch (Throwable thr) {
      oLog.error("Unable to induce IBM Javadump", thr);
    }
  }

}
