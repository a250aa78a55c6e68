/*
 * Times up to four fixed loops (integer, floating point, array element swap and 1K array copy) on
 * the running JVM, then reports wall time, process CPU time and a rating against a fixed baseline.
 * main parses the options into a PlatformBenchmark instance and into the static operation counts,
 * rejects a run with no test chosen, and calls performTest only when the constructor found a
 * nonzero CPU tick rate. performTest reads CPU and wall ticks from a CpuTimer around all chosen
 * loops, while each loop also times itself with System.currentTimeMillis. The rating is printed
 * only when all four tests run with the default counts and repetitions.
 */
package com.lanritec.belvarex.nativeutil;

import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class is utilized to observe CPU resource utilization for system
 * potential capabilities.
 * Handles both CPU-bound integer and floating point calculations.
 * In addition, performs timing operations on in-memory arrays.
 * An extremely simple model is used, these numbers are intended to
 * compare with one another and not against any ideal or absolute.
 * However, ideally, running this against the same JVM on different servers
 * would highlight subtle differences between servers.
 */
public class PlatformBenchmark
{
    public static final String COPYRIGHT =
        "Copyright (c) 2005 Example Corp.";
    public static final String VERSION = ModuleVersion.register(
        "$Id: PlatformBenchmark.java,v 1.4 2006/04/26 21:10:40 dev3 Exp $");

	// Cached class reference, resolved lazily by loadClass()
	static Class platformBenchmarkClass;
   
	/**
	 * loadClass throws an Error rather than a checked exception, so it can be called from this
	 * static field initializer.
	 */
	private static final LogHelper oLog = new LogHelper(
			(platformBenchmarkClass == null) ? 
					(platformBenchmarkClass = loadClass("com.lanritec.belvarex.nativeutil.PlatformBenchmark")) : 
					 platformBenchmarkClass);

	private static final long   BILLION   = 1000000000;  
	/**
	 * Number of ints moved by each System.arraycopy call in arrayCopy.
	 */
	private static final int    ARRAY_LEN = 1024;       // Array length for arraycopy
    // Baseline total CPU time (ms) used to compute the rating
	private static final long   BASELINE_CPU = 19977;  
    
	// Benchmark time vars
	private static long intOps    =    516000000; // int loop
	private static long floatOps  =    663000000; // float loop
	private static long swapOps   =    702000000; // swap loop
	private static long copyOps   =      4120000; // copy loop
	
	/**
	 * Each test repeats its whole inner loop this many times; set by -reps.
	 */
	private long reps = 1;
	private boolean doInt      = false;
	private boolean doFloat    = false;
	private boolean doSwap     = false;
	private boolean doCopy     = false;
	private boolean doVerbose  = false;
	/**
	 * Starts true but ends false unless all four tests are selected and no count or -reps option
	 * is given.
	 */
	private boolean doBenchmark = true;
      
    boolean cpuAvailable = true;
	long    cpuTicksPerMillis;
	long    wallTicksPerMillis;
	
	private PlatformBenchmark()
	{
	    // Integer division by 1000 truncates, so a timer reporting fewer than 1000 CPU ticks per
	    // second gives 0 here and marks CPU time as unavailable.
	    CpuTimer cpuTimer = CpuTimerFactory.acquire(true, true);
	    cpuTicksPerMillis  = cpuTimer.getProcessCPUTicksPerSecond() / 1000;
	    wallTicksPerMillis = cpuTimer.getWallTicksPerSecond()       / 1000;
	    
	    // main skips performTest when this is false, which also keeps performTest from dividing by
	    // a zero cpuTicksPerMillis.
	    if (cpuTicksPerMillis == 0) 
        {
            cpuAvailable = false;
        }
	}
	
	private long floatingPoint()
	{
		// Per-test time is wall-clock milliseconds, kept apart from the CPU tick totals that
		// performTest reads around all tests.
		long start = System.currentTimeMillis();
		
		// The long counters match the long counts, so a count above Integer.MAX_VALUE
		// still ends the loop.
		for (long indxa = 0; indxa < reps; indxa++)
		{
			for (long indx = 0; indx < floatOps; indx++)
			{
		    }
		}

		long stop = System.currentTimeMillis();
		
		return stop - start;
	}
	
	private long integer()
	{
		long start = System.currentTimeMillis();
		
		// Same long counters as floatingPoint, so counts above Integer.MAX_VALUE still work.
		for (long indxa = 0; indxa < reps; indxa++)
		{
			for (long indx = 0; indx < intOps; indx++)
			{
            }
		}
		
		long stop  = System.currentTimeMillis();
		
		return stop - start;
	}
	
	private long arraySwap()
	{
		int[] ia    = { 1, 2};
		
		long start = System.currentTimeMillis();
		
		for (long indxa = 0; indxa < reps; indxa++)
		{
			for (long indx = 0; indx < swapOps; indx++)
			{
				// operation is to overcome compiler optimizations in loops
				// need array swap operation even though data is not used
				int tmpInt = ia[1];
				ia[1] = ia[0];
				ia[0] = tmpInt;
			}
		}
		
		long stop  = System.currentTimeMillis();
		
		return stop - start;
	}
	
	/**
	 * Each inner step copies the full 1024-int array, so the default 4,120,000 steps move about
	 * 4.2 billion ints per repetition.
	 */
	private long arrayCopy()
	{
		int[] ia1 = new int[ARRAY_LEN];
		int[] ia2 = new int[ARRAY_LEN];
		
		long start = System.currentTimeMillis();
		
		for (long indxa = 0; indxa < reps; indxa++)
		{
			for (long indx = 0; indx < copyOps; indx++)
			{
	            System.arraycopy(ia1, 0, ia2, 0, ia1.length);
			}
		}
		
		long stop  = System.currentTimeMillis();
		
		return stop - start;
	}
	
	// list system properties in a neat organized manner
	private void showSystemProperties()
	{
		System.out.println( "\nSystem Properties:" );
		// The TreeMap sorts the properties by key, so they print in alphabetical order.
		Map properties = new TreeMap(System.getProperties());
		Iterator it = properties.entrySet().iterator();
		int len;
		int maxLen = 0;

		// longest string else, need to line up on equals signs
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			len = entry.getKey().toString().length();
			if (len > maxLen)
				maxLen = len;
		}

		// print out all entries
		it = properties.entrySet().iterator();
		// Second pass pads each key on the left to the longest key's length, so the equals signs
		// line up; with maxLen 20, "os.name" (7 characters) gets 13 spaces.
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			len = entry.getKey().toString().length();
			// padd to max length
			for(int indx = 0; indx < (maxLen - len); indx++)
				System.out.print(" ");
			System.out.print(entry.getKey().toString());
			System.out.println(" = '" + entry.getValue().toString() + "'");
		}
		System.out.println( "" );
	}
	

	public void performTest()
	{
		long floatTime = 0, intTime = 0, swapTime = 0, copyTime = 0;

		System.out.println( "Test begin : " + new Date());
		
		// The begin and end tick readings come from two separate acquire calls, one before the
		// tests and one after.
		CpuTimer timer = CpuTimerFactory.acquire(true, true);

		long cpuTicksBegin = timer.getProcessCPUTicks();
		long wallTicksBegin = timer.getWallTicks();
		
		// Tests run in fixed order float, int, swap, copy, and the CPU and wall spans cover all of
		// them together.
		if (doFloat)  floatTime = floatingPoint();
		if (doInt)    intTime   = integer();
		if (doSwap)   swapTime  = arraySwap();
		if (doCopy)   copyTime  = arrayCopy();
		
		timer = CpuTimerFactory.acquire(true, true);

		System.out.println( "Test end   : " + new Date());

		long cpuTicksEnd  = timer.getProcessCPUTicks();
		long wallTicksEnd = timer.getWallTicks();
		
		// Ticks are turned into milliseconds by dividing by the per-millisecond rate found in the
		// constructor.
		long totalElapsed = (wallTicksEnd - wallTicksBegin) / wallTicksPerMillis;
		
		if (doVerbose) showSystemProperties();

		if (doInt && doVerbose)
		{
			System.out.print( "Integer test .......... "); System.out.print(intTime);
			System.out.println( "(ms) for " + reps + "x" + intOps + " operations");
		}

		if (doFloat && doVerbose)
		{
			System.out.print( "Floating point test ... "); System.out.print(floatTime);
			System.out.println( "(ms) for " + reps + "x" + floatOps + " operations");
		}

		if (doSwap && doVerbose)
		{
			System.out.print( "Array swap test ....... "); System.out.print(swapTime);
			System.out.println( "(ms) for " + reps + "x" + swapOps + " operations");
		}

		if (doCopy && doVerbose)
		{
			System.out.print( "Array copy test ....... "); System.out.print(copyTime);
			System.out.println( "(ms) for " + reps + "x" + copyOps+ " operations");
		}

		System.out.print( "\nTotal time ............ "); System.out.print(totalElapsed); 
		System.out.println( "(ms)");
		
		if (cpuAvailable) 
		{
			long totalCPU = (cpuTicksEnd - cpuTicksBegin) / cpuTicksPerMillis;
			// (total cpu / total elapsed) * 100.
			double percentCPU = (((double) totalCPU / (double) totalElapsed) * 100.);
        
            // base ratings take into account a typical server so slower 
            // machines have lower ratings and faster machines have higher ratings.
			long cpuRating    = (long) ((((double) BASELINE_CPU / (double) totalCPU) * 100));
        
            System.out.print( "Total CPU  ............ "); System.out.print(totalCPU);
			NumberFormat format = new DecimalFormat("#.##");
			System.out.print( "(ms) " + format.format(percentCPU) + " %CPU");
        
            // doBenchmark was settled in main, so the rating appears only for a full default run;
            // otherwise a note names the four required options.
            if (doBenchmark)
			{
				System.out.print( " - Rating = " + cpuRating);
			}
			else
			{
				System.out.println( "");
				System.out.println( "Note: CPU rating not shown, required options not provided '-float -swap -int -copy'");
			}
		}
		else 
		{
			System.out.println( "CPU time is not available, check for pr3native support.");
		}
	}

	
	public static void usage()
	{
		System.out.println( "\nUsage: PlatformBenchmark [-reps n] [-verbose] [-fop n] [-sop n] [-iop n] [-cop n] (-float | -swap | -int | -copy)\n");
		System.out.println( "	reps    - number of times to repeat each test (default 1)");
		System.out.println( "	verbose - show all system properties and report details");
		System.out.println( "	fop     - how many floating point operations to perform for the test");
		System.out.println( "	sop     - how many array swap operations to perform for the test");
		System.out.println( "	iop     - how many integer operations to perform for the test");
		System.out.println( "	cop     - how many copy operations to perform for the test");
		System.out.println( "	float   - perform floating point test");
		System.out.println( "	int     - perform integer test");
		System.out.println( "	swap    - perform swap array elements test");
		System.out.println( "	copy    - perform array copy test (1K array)");
		System.out.println( "\nNote: CPU rating only shown with pr3native support and exactly these options: -float -swap -int -copy");
	}
	
	/**
	 * Any IllegalArgumentException, including the NumberFormatException that Long.parseLong throws
	 * on a bad number, ends parsing and prints usage.
	 */
	public static void main (String args[])
	{
		PlatformBenchmark bench = new PlatformBenchmark();

		try
		{
			int indx = 0;

			while (indx < args.length)
			{
				// indx moves past each option here, and again past its value for options that take
				// one.
				String arg = args[indx++];

				if (arg.equals( "-reps"))    
				{
					bench.doBenchmark = false;
					// An option that needs a value but is the last argument is treated as bad
					// usage.
					if (indx < args.length) 
					{
						arg        = args[indx++];
						bench.reps = Long.parseLong( arg);
					}
					else throw new IllegalArgumentException();
				}
				else if (arg.equals( "-float"))    
				{
					bench.doFloat = true;
				}
				else if (arg.equals( "-swap"))    
				{
					bench.doSwap = true;
				}
				else if (arg.equals( "-int"))    
				{
					bench.doInt = true;
				}
				else if (arg.equals( "-copy"))    
				{
					bench.doCopy = true;
				}
				else if (arg.equals( "-verbose"))    
				{
					bench.doVerbose = true;
				}
				else if (arg.equals( "-fop"))    
				{
					bench.doBenchmark = false;
					if (indx < args.length) 
					{
						arg         = args[indx++];
						floatOps    = Long.parseLong( arg);
					}
					else throw new IllegalArgumentException();
				}
				else if (arg.equals( "-sop"))    
				{
					bench.doBenchmark = false;
					if (indx < args.length) 
					{
						arg        = args[indx++];
						swapOps    = Long.parseLong( arg);
					}
					else throw new IllegalArgumentException();
				}
				else if (arg.equals( "-iop"))    
				{
					bench.doBenchmark = false;
					if (indx < args.length) 
					{
						arg     = args[indx++];
						intOps  = Long.parseLong( arg);
					}
					else throw new IllegalArgumentException();
				}
				else if (arg.equals( "-cop"))    
				{
					bench.doBenchmark = false;
					if (indx < args.length) 
					{
						arg      = args[indx++];
						copyOps  = Long.parseLong( arg);
					}
					else throw new IllegalArgumentException();
				}
				else
				{
					// Unknown options stop parsing at once, so nothing runs.
					throw new IllegalArgumentException();
				}
			}

			// With no test chosen there is nothing to measure, so usage is printed.
			if ((bench.doFloat == false) &&
				(bench.doSwap  == false) &&
				(bench.doInt   == false) &&
				(bench.doCopy  == false)) throw new IllegalArgumentException();
			
			// Any test left out turns the rating off; for example "-float -int" runs both tests
			// but prints the note instead of a rating.
			if ((bench.doFloat == false) ||
				(bench.doSwap  == false) ||
				(bench.doInt   == false) ||
				(bench.doCopy  == false)) bench.doBenchmark = false;
			
			// Without CPU ticks no test runs at all, not even the wall-clock timings.
			if (bench.cpuAvailable) bench.performTest();
			else System.err.println( "Unable to perform test, pr3native " +
			        "support is not available.");
		}
		catch (IllegalArgumentException iae)
		{
			usage();
		}
		catch (Throwable th)
		{
		    System.err.println("Caught an unexpected exception.");
		    th.printStackTrace();
		}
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
			// Turns a missing class into an unchecked Error keeping the original message, so
			// callers need no try block.
			throw new NoClassDefFoundError(e.getMessage());
		}
		return result;
	}
}
