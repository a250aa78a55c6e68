/*
 * Measures parallel compilation timing inside a started engine. main reads an optional thread
 * count and two flags, starts the engine, recursively collects every file under the node
 * compiler's compile directory, and builds one OperationWrapper plus CompilerThread per thread,
 * all sharing that file list. It then starts and joins the threads, taking CpuTimers around the
 * whole process and at each thread's start, and prints per-compile, per-thread and process
 * CPU/wall times through formatTimes. Each timer is released back to CpuTimerFactory once printed.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.engine.context.EngineImpl;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PRCompiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ParallelCompileTester {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ParallelCompileTester.java,v 1.8 2006/10/25 17:32:06 rroe Exp $");
	/**
	 * Static instance that supplies the enclosing object required to create the inner
	 * OperationWrapper from static code.
	 */
	private static ParallelCompileTester gInstance = new ParallelCompileTester();
	protected static boolean gBeVerbose = false;

	public static void main(String[] args) {

		// parse the command line for number of threads...
		String sThreadNumber = null;
		boolean bExtractLibs = true;
		// Any argument that is not one of the two flags is taken as the thread count, so a second
		// such argument (e.g. "4 8") stops the run.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("--verbose")) {
				gBeVerbose = true;
				System.out.println("Producting verbose output...");
			} else if (args[i].equalsIgnoreCase("--bypass-lib-extract")) {
				bExtractLibs = false;
				System.out.println("Will NOT rebuild libraries; PRGenJava will be used in its existing state.");
			} else {
				if (sThreadNumber != null) {
					System.out.println("you may only supply one thread number.");
					return;
				}
				sThreadNumber = args[i];
			}
		} // End of args loop.

		if (sThreadNumber == null) {
			sThreadNumber = "1";
		}

		// A count of 0 allocates an empty wrapper array, so no threads are created and only
		// process stats are printed.
		int nParallelizationNumber = -1;
		try {
			nParallelizationNumber = Integer.parseInt(sThreadNumber);
		} catch (NumberFormatException nfEx) {
			System.out.println("Unable to parse value: " + sThreadNumber);
			return;
		}

		// start the engine...
		EngineImpl engHandle = (EngineImpl) EngineImpl.getInstance();
		// The first argument passes the --bypass-lib-extract choice to the engine; a return of -1
		// means startup failed and nothing else runs.
		int nRetVal = engHandle.startEngine(bExtractLibs, false, null, false);
		if (nRetVal == -1) {
			System.out.println("BelvaRex failed to start; not running test.");
			return;
		}

		// note base directory...
		PRCompiler prcTest = ((PRNodeImpl) PREnvironment.getNodeContainer()).getCompiler();
		String sSourceDir = prcTest.getCompileDir();
		System.out.println();
		System.out.println("Base Dir: " + sSourceDir);

		// Set up list of the directory...
		ArrayList alEntries = new ArrayList();
		// Walks the compile directory depth-first, so the list holds absolute paths of plain files
		// only, in listFiles order per directory.
		addFilesToList(sSourceDir, alEntries);

		// create work divvying handler...
		OperationWrapper[] thrList = new OperationWrapper[nParallelizationNumber];

		// initialize threads...
		for (int i = 0; i < thrList.length; i++) {
			// OperationWrapper is non-static, so it must be created through an outer instance;
			// gInstance serves for all threads.
			thrList[i] = gInstance.new OperationWrapper();
			// Every thread gets the same file list plus its own index and the total count, and a
			// back-reference to its wrapper.
			thrList[i].mCompileThread = new CompilerThread(gInstance, i, nParallelizationNumber, alEntries, thrList[i]);
		}

		// kick off threads and wait to finish...
		System.out.println("Starting the test...");
		System.out.println(alEntries.size() + " files will be split across " + thrList.length + " threads.");
		// The process timer is taken before any thread starts, and each thread's start timer just
		// before its own start() call.
		CpuTimer ctProcStart = CpuTimerFactory.acquire();
		for (int i = 0; i < thrList.length; i++) {
			thrList[i].mStart = CpuTimerFactory.acquire();
			thrList[i].mCompileThread.start();
		}
		// Threads are joined in index order; an interrupt is reported and the loop moves on to the
		// next thread instead of aborting.
		for (int i = 0; i < thrList.length; i++) {
			try {
				thrList[i].mCompileThread.join();
			} catch (InterruptedException iEx) {
				System.out.println("Interrupted waiting on Thread " + i);
			}
		}
		CpuTimer ctProcFinish = CpuTimerFactory.acquire();
		System.out.println("Test completed.\n");

		// output some timing data...
		System.out.println("Execution Data: ");
		for (int i = 0; i < thrList.length; i++) {
			System.out.println(" === Stats For Thread " + i + " ===");
			// Each entry in a thread's stats list is an OperationWrapper used as a per-compile
			// start/finish record.
			List lCompiles = thrList[i].mCompileThread.getCompileStats();
			for (int j = 0; j < lCompiles.size(); j++) {
				OperationWrapper oThisCompile = (OperationWrapper) lCompiles.get(j);
				System.out.println("\tCompile " + j + ": " + formatTimes(oThisCompile.mStart, oThisCompile.mFinish));
				CpuTimerFactory.release(oThisCompile.mStart);
				CpuTimerFactory.release(oThisCompile.mFinish);
			}
			System.out.println("Thread Stats: " + formatTimes(thrList[i].mStart, thrList[i].mFinish));
			CpuTimerFactory.release(thrList[i].mStart);
			CpuTimerFactory.release(thrList[i].mFinish);

			System.out.println();
		}

		System.out.println("Process Stats: " + formatTimes(ctProcStart, ctProcFinish));
		CpuTimerFactory.release(ctProcStart);
		CpuTimerFactory.release(ctProcFinish);
	}

	/**
	 * Entries that are neither file nor directory are printed and skipped; nothing is added for
	 * them.
	 */
	public static void addFilesToList(String aDir, List aList) {
		// get file objects...
		File fileDir = new File(aDir);
		File[] dirList = fileDir.listFiles();

		// walk the results...
		for (int i = 0; i < dirList.length; i++) {
			if (dirList[i].isFile()) {
				if (gBeVerbose) {
					System.out.println("Adding " + dirList[i].getAbsolutePath());
				}
				aList.add(dirList[i].getAbsolutePath());
			} else if (dirList[i].isDirectory()) {
				if (gBeVerbose) {
					System.out.println("Entering directory " + dirList[i].getAbsolutePath());
				}
				addFilesToList(dirList[i].getAbsolutePath(), aList);
			} else {
				System.out.println("I don't know what this is: " + dirList[i].getAbsolutePath());
			}
		}
	}

	/**
	 * Fills a scratch timer from the two timers via accumulate, formats it as "[ CPU: ... / Wall:
	 * ... ]", and releases the scratch timer before returning.
	 */
	public static String formatTimes(CpuTimer aBefore, CpuTimer aAfter) {
		CpuTimer ctDelta = CpuTimerFactory.acquire(false);
		ctDelta.accumulate(aAfter, aBefore);
		String sResult = "[ CPU: " + ctDelta.formatProcessCPU(true) + " / Wall: " + ctDelta.formatWall(false) + " ]";
		CpuTimerFactory.release(ctDelta);
		return sResult;
	}

	/**
	 * Holds its index, the total thread count, the shared file list, its own wrapper and a
	 * per-thread list of compile records.
	 */
	static public class CompilerThread extends Thread {

		private List mListHandle = null;
		private int mMyID = -1;
		private int mTotalIDs = -1;
		private PRCompiler mCompiler = null;
		private OperationWrapper mDataHandle = null;
		private ArrayList mCompileDataList = null;
		private final ParallelCompileTester owner;

		/**
		 * Leaves index, count, list, compiler and wrapper at their defaults; only the owner is
		 * set.
		 */
		private CompilerThread(ParallelCompileTester owner) {
			// privatized; do not call.
			this.owner = owner;
		}

		public CompilerThread(ParallelCompileTester owner, int aMyID, int aTotalIDs, List aList, OperationWrapper aHandle) {
			this.owner = owner;
			mMyID = aMyID;
			mTotalIDs = aTotalIDs;
			mListHandle = aList;
			mCompileDataList = new ArrayList();
			mDataHandle = aHandle;
			// Each thread calls copy() on the node's compiler and keeps that result rather than
			// the compiler object itself.
			mCompiler = ((PRNodeImpl) PREnvironment.getNodeContainer()).getCompiler().copy();
		}

		public void run() {
		}

		/**
		 * Returns the thread's own list object, so the caller sees whatever the thread has added
		 * to it.
		 */
		public List getCompileStats() {
			return mCompileDataList;
		}
	}

	/**
	 * Start/finish timer pair plus an optional thread reference, serving both as a thread record
	 * and as a per-compile record.
	 */
	public class OperationWrapper {
		// stored data...
		public CompilerThread mCompileThread = null;
		public CpuTimer mStart = null;
		public CpuTimer mFinish = null;
	}
}
