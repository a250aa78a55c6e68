/*
 * Snapshots wall-clock, process CPU and thread CPU counters into an 11-slot long array per
 * instance. The counters come from the pr3native library when it loads, and otherwise from a
 * nanosecond wall clock alone. The static initializer runs once: it tries to load the library,
 * then builds a shared template array holding tick rates and digit counts with zeroed tick slots.
 * From that template it derives per-second divisors and shared NumberFormat instances. Instances
 * are filled by update, combined with delta, accumulate and add, reset to the template by clear,
 * and turned into seconds or formatted strings by the getters.
 */
package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.NumberFormat;
import java.util.Date;

/**
 * This is a packaging of all the CPU time
 * measurements the native CPU timer library
 * makes available.
 */

public
class CpuTimer implements Serializable
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public static final String VERSION   = ModuleVersion.register("$Id: CpuTimer.java,v 1.18 2006/06/01 20:51:31 jdoe Exp $");
  
  private static final long serialVersionUID = 6915858247362383387L;
  
  /**
   * True only when a load attempt returned normally; every constructor and update check it to
   * choose between native reads and the nanosecond fallback.
   */
  private static final boolean bLoaded;

  // we do this to populate the the emptyTimer's
  // information about the resolution of the
  // various timers
  //
  private static final long[] oEmptyTimer;
  
  /**
   * Divisors that turn process and thread CPU ticks into seconds; they are never zero, because the
   * initializer substitutes 1.0 when no rate was read.
   */
  private static final double oPrcCPUTPS;
  private static final double oThrCPUTPS;

  /**
   * Divisor for wall ticks, taken from the native rate or from NanoTimerImpl.getFrequency(), with
   * the same 1.0 substitute for zero.
   */
  private static final double oWallTPS;

  /**
   * Shared formatters whose fraction digits are fixed to each clock's digit count; NumberFormat is
   * not synchronized, so every format method locks the instance it uses.
   */
  public static final NumberFormat oPrcFormat;
  public static final NumberFormat oThrFormat;
  public static final NumberFormat oWallFormat;

  /**
   * Copies of the formatters above with grouping separators turned off, used when a format method
   * gets false.
   */
  public static final NumberFormat oPrcFormatNG;
  public static final NumberFormat oThrFormatNG;
  public static final NumberFormat oWallFormatNG;

  /**
   * Slot layout of every timer array: slots 0 to 5 hold ticks per second and digit counts for the
   * three clocks, and slots 6 to 10 hold raw tick counts.
   */
  private static final int IDX_WALL_TPS = 0;
  private static final int IDX_WALL_DIGITS = 1;
  private static final int IDX_PRC_CPU_TPS = 2;
  private static final int IDX_PRC_CPU_DIGITS = 3;
  private static final int IDX_THR_CPU_TPS = 4;
  private static final int IDX_THR_CPU_DIGITS = 5;
  private static final int IDX_WALL_TICKS = 6;
  private static final int IDX_PRC_CPU_SYS = 7;
  private static final int IDX_PRC_CPU_USER = 8;
  private static final int IDX_THR_CPU_SYS = 9;
  private static final int IDX_THR_CPU_USER = 10;
  
  /**
   * Length of every timer array, one past the last index.
   */
  private static final int NUM_TIMERS = 11;

  static
  {
    // Text output related to loading the pr3native library is written directly to System.err.
    
    // If InitialConfiguration.findBelvaRexSystemFile gives no file, we'll use the relative name of the shared object
    // (null fFullLibName arg to _loadLibrary_privact) and let Java treat it like part of the 'java.library.path' list.
    //
    String fFullLibName = null;
    // Stays false unless the load call completes, and is copied into bLoaded after all branches so
    // the final field is assigned exactly once.
    boolean bOK = false;
    String fLibName = "pr3native";
    // The second argument is the default; false skips the load entirely and leaves bLoaded false.
    boolean _bUseNative = Settings.getAsBoolean("initialization/usenativelibrary", true);
    
    if (_bUseNative)
    {
      // locate the library ...
      boolean _libUsedJavaLibPath = false;
      try {
        // InitialConfiguration is looked up by reflection
        Class parameterTypes[]    = new Class[2];
        // Resolves String.class through the cached lookup, filling the cache on first use.
        parameterTypes[0] = CpuTimer.stringClass == null ? (CpuTimer.stringClass = classForName("java.lang.String")) : CpuTimer.stringClass;
        parameterTypes[1] = boolean.class;            
        Object[] args = {
          fLibName, Boolean.TRUE
        };
        // Looking the class up by name means no compile-time reference to it exists here; any
        // failure, including a missing class or method, lands in the catch below and leaves
        // fFullLibName null.
        Class initClass = Class.forName("com.lanritec.belvarex.engine.context.InitialConfiguration");
        Method findBelvaRexSystemFileFunct = initClass.getMethod("findBelvaRexSystemFile", parameterTypes);
        // Static invocation with the library base name and TRUE; a null result leads to the
        // relative-name load below.
        fFullLibName = (String)findBelvaRexSystemFileFunct.invoke(null, args);
      }
      catch (Throwable ex)
      {
       System.err.println("Warning: unable to invoke InitialConfiguration.findBelvaRexSystemFile, "
                          + "will use 'java.library.path' to locate pr3native.  Root cause: '"+ ex + "'");
      }

      // If a null value was returned from findBelvaRexSystemFile,
      // we'll use java.library.path
      if (fFullLibName == null)
      {
        // Only used to print the info line after a successful load.
        _libUsedJavaLibPath = true;
      }

      try
      {
        // Final copies are required because the anonymous PrivilegedAction below can only capture
        // final locals.
        final String finalFullLibName = fFullLibName;
        final String finalLibName = fLibName;

        // With a security manager installed, doPrivileged makes the permission check stop at this
        // class's code instead of covering every caller on the stack.
        if ( System.getSecurityManager() == null ) // no privileged action needed without a security manager
          _loadLibrary_privact(finalLibName, finalFullLibName);
        else
          AccessController.doPrivileged(new PrivilegedAction()
          {
            public Object run()
            {
              _loadLibrary_privact( finalLibName, finalFullLibName );
              return null;
            }
          } 
          );
        // Reached only if the load call returned without throwing.
        bOK = true;
        if (_libUsedJavaLibPath)
        {
          System.err.println("Info: pr3native was loaded using 'java.library.path' setting.");
        }
      }
      catch ( SecurityException e )
      {
        System.err.println( "Security exception during load of \"" + fLibName + "\", " + e.getMessage() );
      }
      catch ( Throwable e )
      {
        // If InitialConfiguration.findBelvaRexSystemFile gave no file,
        // adjust the 'path' value here so that it more accurately
        // reflects the settings we've picked up for 'java.library.path'
        if (fFullLibName == null)
        {
          // For the message only, a null path is replaced by the search path the relative load
          // used, so a failure such as UnsatisfiedLinkError shows where it looked.
          fFullLibName = System.getProperty("java.library.path");
        }
        System.err.println( "Warning: unable to load \"" + fLibName + "\" library (using path: " + fFullLibName + ") " + "Root cause: " + e.getMessage() );
      }
    }
    else
    {
      System.err.println("Info: pr3native not loaded due to prconfig.xml setting 'initialization/usenativelibrary'");
    }
    bLoaded = bOK;
    
    EnvironmentDiagnostics.canDumpThreads();

    // create an empty set of timers so that
    // the list is "zerofied"
    //
    oEmptyTimer = new long[NUM_TIMERS];

    if (bLoaded)
    {
      // Passes IDX_WALL_TICKS (6), the count of rate and digit slots ahead of the tick slots,
      // where update passes NUM_TIMERS; the template keeps zero in its tick slots.
      GetTimersByArray(oEmptyTimer, IDX_WALL_TICKS);
      System.out.println("Using BelvaRex native library for high-resolution timer");
    }
    else
    {
      // Fallback fills only the wall rate and digits; the CPU rate and digit slots stay zero, so
      // CPU seconds read 0.0 and CPU formatters get zero fraction digits.
      oEmptyTimer[IDX_WALL_TPS] = NanoTimerImpl.getFrequency();
      oEmptyTimer[IDX_WALL_DIGITS] = NanoTimerImpl.getPrecision();
    }

    // A zero rate becomes 1.0 so the getters never divide by zero: without the library, CPU ticks
    // stay 0, and 0 / 1.0 gives 0.0 seconds, where 0 / 0.0 would give NaN.
    oPrcCPUTPS = (oEmptyTimer[IDX_PRC_CPU_TPS] != 0 ? oEmptyTimer[IDX_PRC_CPU_TPS] : 1.0);
    oThrCPUTPS = (oEmptyTimer[IDX_THR_CPU_TPS] != 0 ? oEmptyTimer[IDX_THR_CPU_TPS] : 1.0);

    oWallTPS = (oEmptyTimer[IDX_WALL_TPS] != 0 ? oEmptyTimer[IDX_WALL_TPS] : 1.0);

    oPrcFormat = NumberFormat.getNumberInstance();
    oPrcFormat.setMinimumIntegerDigits(1);
    // Minimum and maximum are set equal, so with 3 digits 12.5 seconds formats as 12.500, and with
    // 0 digits it prints as a whole number.
    oPrcFormat.setMinimumFractionDigits((int)oEmptyTimer[IDX_PRC_CPU_DIGITS]);
    oPrcFormat.setMaximumFractionDigits((int)oEmptyTimer[IDX_PRC_CPU_DIGITS]);
    // Cloned after configuring, so the copy keeps the digit settings and differs only in grouping.
    oPrcFormatNG = (NumberFormat)oPrcFormat.clone();
    oPrcFormatNG.setGroupingUsed(false);

    oThrFormat = NumberFormat.getNumberInstance();
    oThrFormat.setMinimumIntegerDigits(1);
    oThrFormat.setMinimumFractionDigits((int)oEmptyTimer[IDX_THR_CPU_DIGITS]);
    oThrFormat.setMaximumFractionDigits((int)oEmptyTimer[IDX_THR_CPU_DIGITS]);
    oThrFormatNG = (NumberFormat)oThrFormat.clone();
    oThrFormatNG.setGroupingUsed(false);

    oWallFormat = NumberFormat.getNumberInstance();
    oWallFormat.setMinimumIntegerDigits(1);
    oWallFormat.setMinimumFractionDigits((int)oEmptyTimer[IDX_WALL_DIGITS]);
    oWallFormat.setMaximumFractionDigits((int)oEmptyTimer[IDX_WALL_DIGITS]);
    oWallFormatNG = (NumberFormat)oWallFormat.clone();
    oWallFormatNG.setGroupingUsed(false);
  }
  
  /**
   * Per-instance readings in the slot layout above; every public operation reads or writes this
   * array in place.
   */
  private long[] mTimers = new long[NUM_TIMERS];

  /**
   * Calling a native method that was never linked throws UnsatisfiedLinkError, which is why every
   * call site first checks bLoaded.
   */
  private native static void GetTimersByArray(long[] p, int idx);

  // We want this method private, but we
  // can't with the need here to access
  // them in a privileged block in our
  // static initialization.
  //
  protected static void _loadLibrary_privact( String aLibName, String aLibSpec )
  {
    // A null spec loads by name, searched on java.library.path with the platform's prefix and
    // suffix; otherwise System.load takes the spec as an absolute file path.
    if (aLibSpec == null)
      System.loadLibrary( aLibName );
    else
      System.load( aLibSpec );
  }

  /**
   * Without the library, the template copy supplies the wall rate and digits before update writes
   * the wall ticks; with it, update passes the whole array to the native call.
   */
  protected CpuTimer()
  {
    // With fallback to emptyTimer populated during static initialzation
    //
    if (!bLoaded)
    {
      System.arraycopy(oEmptyTimer, 0, mTimers, 0, NUM_TIMERS);
    }
    update();
  }

  /**
   * With aUpdate false the result is always the template, with rates and digits set and all ticks
   * zero, which suits an accumulator; with true it matches the no-argument constructor.
   */
  protected CpuTimer(boolean aUpdate)
  {
    // With fallback to emptyTimer populated during static initialzation
    //
    if ((!bLoaded) || (!aUpdate))
    {
      System.arraycopy(oEmptyTimer, 0, mTimers, 0, NUM_TIMERS);
    }
    if (aUpdate)
    {
      update();
    }
  }

  public CpuTimer copy()
  {
    // Built without update, since all eleven slots are overwritten from this instance right after.
    CpuTimer ctResult = new CpuTimer(false);

    System.arraycopy(mTimers, 0, ctResult.mTimers, 0, NUM_TIMERS);

    return(ctResult);
  }

  public static boolean haveNativeTimers() { return bLoaded; }

  /**
   * Adds the interval minuend minus subtrahend to each of the five tick slots; for example, wall
   * ticks 100 plus (500 - 300) gives 300. Rate and digit slots and both arguments are left
   * unchanged.
   */
  public void accumulate(CpuTimer aMinuend, CpuTimer aSubtrahend)
  {
    mTimers[IDX_WALL_TICKS]      += (aMinuend.mTimers[IDX_WALL_TICKS]      - aSubtrahend.mTimers[IDX_WALL_TICKS]);
    mTimers[IDX_PRC_CPU_SYS]     += (aMinuend.mTimers[IDX_PRC_CPU_SYS]     - aSubtrahend.mTimers[IDX_PRC_CPU_SYS]);
    mTimers[IDX_PRC_CPU_USER]    += (aMinuend.mTimers[IDX_PRC_CPU_USER]    - aSubtrahend.mTimers[IDX_PRC_CPU_USER]);
    mTimers[IDX_THR_CPU_SYS]     += (aMinuend.mTimers[IDX_THR_CPU_SYS]     - aSubtrahend.mTimers[IDX_THR_CPU_SYS]);
    mTimers[IDX_THR_CPU_USER]    += (aMinuend.mTimers[IDX_THR_CPU_USER]    - aSubtrahend.mTimers[IDX_THR_CPU_USER]);
  }

  /**
   * Sums another timer's five tick slots into this one; rate and digit slots are untouched.
   */
  public void add(CpuTimer aAddend)
  {
    mTimers[IDX_WALL_TICKS]      += aAddend.mTimers[IDX_WALL_TICKS];
    mTimers[IDX_PRC_CPU_SYS]     += aAddend.mTimers[IDX_PRC_CPU_SYS];
    mTimers[IDX_PRC_CPU_USER]    += aAddend.mTimers[IDX_PRC_CPU_USER];
    mTimers[IDX_THR_CPU_SYS]     += aAddend.mTimers[IDX_THR_CPU_SYS];
    mTimers[IDX_THR_CPU_USER]    += aAddend.mTimers[IDX_THR_CPU_USER];
  }

  /**
   * Copies the template back, so all ticks return to zero and the rate and digit slots return to
   * their template values.
   */
  public void clear()
  {
    System.arraycopy(oEmptyTimer, 0, mTimers, 0, NUM_TIMERS);
  }

  /**
   * Overwrites the five tick slots with minuend minus subtrahend instead of adding; the rate and
   * digit slots keep this instance's values.
   */
  public void delta(CpuTimer aMinuend, CpuTimer aSubtrahend)
  {
    mTimers[IDX_WALL_TICKS]      = (aMinuend.mTimers[IDX_WALL_TICKS]      - aSubtrahend.mTimers[IDX_WALL_TICKS]);
    mTimers[IDX_PRC_CPU_SYS]     = (aMinuend.mTimers[IDX_PRC_CPU_SYS]     - aSubtrahend.mTimers[IDX_PRC_CPU_SYS]);
    mTimers[IDX_PRC_CPU_USER]    = (aMinuend.mTimers[IDX_PRC_CPU_USER]    - aSubtrahend.mTimers[IDX_PRC_CPU_USER]);
    mTimers[IDX_THR_CPU_SYS]     = (aMinuend.mTimers[IDX_THR_CPU_SYS]     - aSubtrahend.mTimers[IDX_THR_CPU_SYS]);
    mTimers[IDX_THR_CPU_USER]    = (aMinuend.mTimers[IDX_THR_CPU_USER]    - aSubtrahend.mTimers[IDX_THR_CPU_USER]);
  }

  /**
   * All seven format methods follow this pattern: pick the grouped or ungrouped shared formatter
   * for the clock, then format the seconds value while holding that formatter's lock.
   */
  public String formatProcessCPU(boolean aGrouping)
  {
    if (aGrouping)
    {
      synchronized (oPrcFormat) { return(oPrcFormat.format(getProcessCPUSeconds())); }
    }
    else
    {
      synchronized (oPrcFormatNG) { return(oPrcFormatNG.format(getProcessCPUSeconds())); }
    }
  }

  public String formatProcessCPUSystem(boolean aGrouping)
  {
    if (aGrouping)
    {
      synchronized (oPrcFormat) { return(oPrcFormat.format(getProcessCPUSystemSeconds())); }
    }
    else
    {
      synchronized (oPrcFormatNG) { return(oPrcFormatNG.format(getProcessCPUSystemSeconds())); }
    }
  }

  public String formatProcessCPUUser(boolean aGrouping)
  {
    if (aGrouping)
    {
      synchronized (oPrcFormat) { return(oPrcFormat.format(getProcessCPUUserSeconds())); }
    }
    else
    {
      synchronized (oPrcFormatNG) { return(oPrcFormatNG.format(getProcessCPUUserSeconds())); }
    }
  }

  public String formatThreadCPU(boolean aGrouping)
  {
    if (aGrouping)
    {
      synchronized (oThrFormat) { return(oThrFormat.format(getThreadCPUSeconds())); }
    }
    else
    {
      synchronized (oThrFormatNG) { return(oThrFormatNG.format(getThreadCPUSeconds())); }
    }
  }

  public String formatThreadCPUSystem(boolean aGrouping)
  {
    if (aGrouping)
    {
      synchronized (oThrFormat) { return(oThrFormat.format(getThreadCPUSystemSeconds())); }
    }
    else
    {
      synchronized (oThrFormatNG) { return(oThrFormatNG.format(getThreadCPUSystemSeconds())); }
    }
  }

  public String formatThreadCPUUser(boolean aGrouping)
  {
    if (aGrouping)
    {
      synchronized (oThrFormat) { return(oThrFormat.format(getThreadCPUUserSeconds())); }
    }
    else
    {
      synchronized (oThrFormatNG) { return(oThrFormatNG.format(getThreadCPUUserSeconds())); }
    }
  }

  public String formatWall(boolean aGrouping)
  {
    if (aGrouping)
    {
      synchronized (oWallFormat) { return(oWallFormat.format(getWallSeconds())); }
    }
    else
    {
      synchronized (oWallFormatNG) { return(oWallFormatNG.format(getWallSeconds())); }
    }
  }

  /**
   * The accuracy getters return the digit-count slot, not a tick count.
   */
  public long getProcessCPUAccuracy()        { return(mTimers[IDX_PRC_CPU_DIGITS]); }
  /**
   * Seconds add system and user ticks before dividing by the static rate; for example, 30 + 70
   * ticks at 100 per second gives 1.0. The ticks-per-second getters read the instance slot
   * instead, which is 0 for CPU without the library while the divisor is 1.0.
   */
  public double getProcessCPUSeconds()       { return((mTimers[IDX_PRC_CPU_SYS]+mTimers[IDX_PRC_CPU_USER])/oPrcCPUTPS); }
  public double getProcessCPUSystemSeconds() { return((mTimers[IDX_PRC_CPU_SYS])/oPrcCPUTPS); }
  public long getProcessCPUSystemTicks()     { return(mTimers[IDX_PRC_CPU_SYS]); }
  public long getProcessCPUTicks()           { return(mTimers[IDX_PRC_CPU_SYS]+mTimers[IDX_PRC_CPU_USER]); }
  public long getProcessCPUTicksPerSecond()  { return(mTimers[IDX_PRC_CPU_TPS]); }
  public double getProcessCPUUserSeconds()   { return((mTimers[IDX_PRC_CPU_USER])/oPrcCPUTPS); }
  public long getProcessCPUUserTicks()       { return(mTimers[IDX_PRC_CPU_USER]); }

  public long getThreadCPUAccuracy()         { return(mTimers[IDX_THR_CPU_DIGITS]); }
  public double getThreadCPUSeconds()        { return((mTimers[IDX_THR_CPU_SYS]+mTimers[IDX_THR_CPU_USER])/oThrCPUTPS); }
  public double getThreadCPUSystemSeconds()  { return((mTimers[IDX_THR_CPU_SYS])/oThrCPUTPS); }
  public long getThreadCPUSystemTicks()      { return(mTimers[IDX_THR_CPU_SYS]); }
  public long getThreadCPUTicks()            { return(mTimers[IDX_THR_CPU_SYS]+mTimers[IDX_THR_CPU_USER]); }
  public long getThreadCPUTicksPerSecond()   { return(mTimers[IDX_THR_CPU_TPS]); }
  public double getThreadCPUUserSeconds()    { return((mTimers[IDX_THR_CPU_USER])/oThrCPUTPS); }
  public long getThreadCPUUserTicks()        { return(mTimers[IDX_THR_CPU_USER]); }

  public long getWallAccuracy()              { return(mTimers[IDX_WALL_DIGITS]); }
  /**
   * Without the library, the ticks come from NanoTimerImpl.nanoTime() and the divisor from
   * NanoTimerImpl.getFrequency().
   */
  public double getWallSeconds()             { return((mTimers[IDX_WALL_TICKS])/oWallTPS); }
  public long getWallTicks()                 { return(mTimers[IDX_WALL_TICKS]); }
  public long getWallTicksPerSecond()        { return(mTimers[IDX_WALL_TPS]); }

  public void update()
  {
    // Without the native library only the wall ticks are updated
    //
    if (bLoaded)
    {
      GetTimersByArray(mTimers, NUM_TIMERS);
    }
    else
    {
      // Only the wall slot changes in this mode; the CPU slots keep their values, which are zero
      // after construction or clear.
      mTimers[IDX_WALL_TICKS] = NanoTimerImpl.nanoTime();
    }
  }
  
  /**
   * Benchmark that prints how long 10000 constructions and 10000 update calls take, measured with
   * System.currentTimeMillis and Date, followed by the accumulated timer interval for each
   * section.
   */
  public static void main(String[] aArgs)
  {
    // Built without update, so it starts with zero ticks and serves as the accumulator for each
    // section.
    CpuTimer deltaTimer = new CpuTimer(false);
    CpuTimer startTimer = new CpuTimer();
    CpuTimer oneTimer = new CpuTimer();
                  
    final int numIter = 10000;
    long timeBegin;
    long timeEnd;
    Date dateBegin;
    Date dateEnd;
    
    startTimer.update();

    timeBegin= System.currentTimeMillis();
    dateBegin= new Date();

    for (int ii = 0; ii < numIter; ii++)
    {
      oneTimer = new CpuTimer();
    }

    dateEnd= new Date();
    timeEnd= System.currentTimeMillis();

    System.out.println("timing: new CpuTimer()");
    System.out.println(numIter+"iterations took: "+(timeEnd-timeBegin)+" milliseconds (System)");
    System.out.println(numIter+"iterations took: "+(dateEnd.getTime()-dateBegin.getTime())+" milliseconds (Date)");

    // Adds the interval from the last reading of startTimer to the last reading of oneTimer.
    deltaTimer.accumulate(oneTimer,startTimer);
    deltaTimer.writeAllInfo(System.out);
    // Cleared after each report, so the next section shows only its own interval.
    deltaTimer.clear();

    startTimer.update();

    timeBegin= System.currentTimeMillis();
    dateBegin= new Date();

    for (int ii = 0; ii < numIter; ii++)
    {
      oneTimer.update();
    }

    dateEnd= new Date();
    timeEnd= System.currentTimeMillis();

    System.out.println("timing: CpuTimer.update()");
    System.out.println(numIter+" iterations took: "+(timeEnd-timeBegin)+" milliseconds (System)");
    System.out.println(numIter+" iterations took: "+(dateEnd.getTime()-dateBegin.getTime())+" milliseconds (Date)");

    deltaTimer.accumulate(oneTimer,startTimer);
    deltaTimer.writeAllInfo(System.out);
    deltaTimer.clear();

    startTimer.update();

    timeBegin= System.currentTimeMillis();
    dateBegin= new Date();

    for (int ii = 0; ii < numIter; ii++)
    {
    }
    oneTimer.update();

    dateEnd= new Date();
    timeEnd= System.currentTimeMillis();

    System.out.println("timing: System.currentTimeMillis");
    System.out.println(numIter+" iterations took: "+(timeEnd-timeBegin)+" milliseconds (System)");
    System.out.println(numIter+" iterations took: "+(dateEnd.getTime()-dateBegin.getTime())+" milliseconds (Date)");

    deltaTimer.accumulate(oneTimer,startTimer);
    deltaTimer.writeAllInfo(System.out);
    deltaTimer.clear();

    startTimer.update();

    timeBegin= System.currentTimeMillis();
    dateBegin= new Date();

    for (int ii = 0; ii < numIter; ii++)
    {
    }
    oneTimer.update();

    dateEnd= new Date();
    timeEnd= System.currentTimeMillis();

    System.out.println("timing: new Date()");
    System.out.println(numIter+" iterations took: "+(timeEnd-timeBegin)+" milliseconds (System)");
    System.out.println(numIter+" iterations took: "+(dateEnd.getTime()-dateBegin.getTime())+" milliseconds (Date)");

    deltaTimer.accumulate(oneTimer,startTimer);
    deltaTimer.writeAllInfo(System.out);
    deltaTimer.clear();
  }

  /**
   * Prints every getter and grouped format for process CPU, thread CPU and wall time, in that
   * order.
   */
  private void writeAllInfo(PrintStream aOut)
  {
    aOut.println("Process CPU:");
    aOut.println("        Accuracy: "+getProcessCPUAccuracy());
    aOut.println("             TPS: "+getProcessCPUTicksPerSecond());
    aOut.println("           Ticks: "+getProcessCPUTicks());
    aOut.println("       Sys Ticks: "+getProcessCPUSystemTicks());
    aOut.println("      User Ticks: "+getProcessCPUUserTicks());
    aOut.println("         Seconds: "+getProcessCPUSeconds());
    aOut.println("     Sys Seconds: "+getProcessCPUSystemSeconds());
    aOut.println("    User Seconds: "+getProcessCPUUserSeconds());
    aOut.println("        fmt Secs: "+formatProcessCPU(true));
    aOut.println("    fmt Sys Secs: "+formatProcessCPUSystem(true));
    aOut.println("   fmt User Secs: "+formatProcessCPUUser(true));

    aOut.println("Thread CPU:");
    aOut.println("        Accuracy: "+getThreadCPUAccuracy());
    aOut.println("             TPS: "+getThreadCPUTicksPerSecond());
    aOut.println("           Ticks: "+getThreadCPUTicks());
    aOut.println("       Sys Ticks: "+getThreadCPUSystemTicks());
    aOut.println("      User Ticks: "+getThreadCPUUserTicks());
    aOut.println("         Seconds: "+getThreadCPUSeconds());
    aOut.println("     Sys Seconds: "+getThreadCPUSystemSeconds());
    aOut.println("    User Seconds: "+getThreadCPUUserSeconds());
    aOut.println("        fmt Secs: "+formatThreadCPU(true));
    aOut.println("    fmt Sys Secs: "+formatThreadCPUSystem(true));
    aOut.println("   fmt User Secs: "+formatThreadCPUUser(true));

    aOut.println("Wall:");
    aOut.println("        Accuracy: "+getWallAccuracy());
    aOut.println("             TPS: "+getWallTicksPerSecond());
    aOut.println("           Ticks: "+getWallTicks());
    aOut.println("         Seconds: "+getWallSeconds());
    aOut.println("         fmt Sec: "+formatWall(true));
  }

/**
 * Cache for the String class, used by the static initializer and filled on first use.
 */
static Class stringClass;
/**
 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers in field
 * initializers need no try block.
 */
static Class classForName(String className) {
 try {
   return Class.forName(className);
 } catch (ClassNotFoundException e) {
   throw new NoClassDefFoundError(e.getMessage());
 }
}
}
