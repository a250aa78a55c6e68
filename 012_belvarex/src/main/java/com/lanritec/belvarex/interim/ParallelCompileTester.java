/*
 * Loads the engine, gathers every file under the compiler's compile directory, and runs one
 * compiler thread per requested thread over that shared list, timing the run. main parses the
 * flags and thread count, builds an OperationWrapper/CompilerThread pair per slot, starts the
 * threads, joins them, then prints per-compile, per-thread and whole-process CPU and wall times.
 * Each CpuTimer comes from CpuTimerFactory and is handed back with release after it is formatted.
 * The static gBeVerbose is shared by main and addFilesToList, so it must be set before the file
 * list is built.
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

public class ParallelCompileTester
{
        public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
        public static final String VERSION = ModuleVersion.register("$Id: ParallelCompileTester.java,v 1.7 2006/06/09 15:14:12 jdoe Exp $");

        /**
         * OperationWrapper and CompilerThread are inner (non-static) classes, so static main needs
         * this enclosing instance to construct them.
         */
        private static ParallelCompileTester gInstance = new ParallelCompileTester();
        /**
         * Set only by main's argument loop, which runs before addFilesToList reads it.
         */
        protected static boolean gBeVerbose = false;
        
        public static void main( String[] args )
        {
                String sThreadNumber = null;
                boolean bExtractLibs = true;
                // Any argument that is not one of the two flags is taken as the thread count; for
                // example "--verbose 4" gives verbose output with 4 threads, while "4 8" prints a
                // message and returns.
                for ( int i = 0; i < args.length; i++ )
                {
                        if ( args[i].equalsIgnoreCase( "--verbose" ) )
                        {
                                gBeVerbose = true;
                                System.out.println( "Producting verbose output..." );
                        }
                        else if ( args[i].equalsIgnoreCase( "--bypass-lib-extract" ) )
                        {
                                bExtractLibs = false;
                                System.out.println( "Will NOT rebuild libraries; PRGenJava will be used in its existing state." );
                        }
                        else
                        {
                                if ( sThreadNumber != null )
                                {
                                        System.out.println( "you may only supply one thread number." );
                                        return;
                                }
                                sThreadNumber = args[i];
                        }
                }
                
                if ( sThreadNumber == null )
                {
                        sThreadNumber = "1";
                }
                
                int nParallelizationNumber = -1;
                try
                {
                        // A value such as "four" fails to parse here, and main returns before the
                        // engine is started.
                        nParallelizationNumber = Integer.parseInt( sThreadNumber );
                }
                catch ( NumberFormatException nfEx )
                {
                        System.out.println( "Unable to parse value: " + sThreadNumber );
                        return;
                }
                
                EngineImpl engHandle = (EngineImpl) EngineImpl.getInstance();
                
                // The first argument passes along the --bypass-lib-extract choice; only a return
                // of -1 stops the test, and any other value goes ahead.
                int nRetVal = engHandle.startEngine( bExtractLibs, false, null );
                if ( nRetVal == -1 )
                {
                        System.out.println( "BelvaRex failed to start; not running test." );
                        return;
                }
                
                // The compile directory of the node's compiler is the root that the file scan
                // walks.
                PRCompiler prcTest = ((PRNodeImpl) PREnvironment.getNodeContainer()).getCompiler();
                String sSourceDir = prcTest.getCompileDir();
                System.out.println();
                System.out.println( "Base Dir: " + sSourceDir );
                
                ArrayList alEntries = new ArrayList();
                addFilesToList( sSourceDir, alEntries );

                // There is one slot per thread; a count of 0 gives an empty array, so no thread
                // starts and only process stats are printed.
                OperationWrapper[] thrList = new OperationWrapper[ nParallelizationNumber ];

                for ( int i = 0; i < thrList.length; i++ )
                {
                   thrList[i] = gInstance . new OperationWrapper();
                   OperationWrapper wrapper = thrList[i];
                   ParallelCompileTester gInstance = ParallelCompileTester.gInstance;
                   
                   // Each thread gets its index, the total count, its own wrapper and the same
                   // alEntries list, which all threads share.
                   wrapper.mCompileThread = gInstance.new CompilerThread( i, nParallelizationNumber, alEntries, thrList[i] );
                }               

                System.out.println( "Starting the test..." );
                System.out.println( alEntries.size() + " files will be split across " + thrList.length + " threads." );
                // The process timer is taken before any thread starts, and each thread's start
                // timer is taken just before its own start() call.
                CpuTimer ctProcStart = CpuTimerFactory.acquire();
                for ( int i = 0; i < thrList.length; i++ )
                {
                        thrList[i].mStart = CpuTimerFactory.acquire();
                        thrList[i].mCompileThread.start();
                }

                for ( int i = 0; i < thrList.length; i++ )
                {
                        try
                        {
                                // Threads are joined in index order; if a join is interrupted, the
                                // message is printed and the loop goes on to the next thread.
                                thrList[i].mCompileThread.join();
                        }
                        catch ( InterruptedException iEx )
                        {
                                System.out.println( "Interrupted waiting on Thread " + i );
                        }
                }
                // Taken only after every join has returned or been interrupted.
                CpuTimer ctProcFinish = CpuTimerFactory.acquire();
                
                System.out.println( "Test completed.\n" );
                System.out.println( "Execution Data: " );
                for ( int i = 0; i < thrList.length; i++ )
                {
                        System.out.println( " === Stats For Thread " + i + " ===" );
                        // Each entry is cast to OperationWrapper, and its start/finish pair is
                        // formatted and then released.
                        List lCompiles = thrList[i].mCompileThread.getCompileStats();
                        for ( int j = 0; j < lCompiles.size(); j++ )
                        {
                                OperationWrapper oThisCompile = (OperationWrapper) lCompiles.get( j );
                                System.out.println( "\tCompile " + j + ": " + ParallelCompileTester.formatTimes( oThisCompile.mStart, oThisCompile.mFinish ));
                                CpuTimerFactory.release( oThisCompile.mStart );
                                CpuTimerFactory.release( oThisCompile.mFinish );
                        }
                        System.out.println( "Thread Stats: " + ParallelCompileTester.formatTimes( thrList[i].mStart, thrList[i].mFinish ));
                        CpuTimerFactory.release( thrList[i].mStart );
                        CpuTimerFactory.release( thrList[i].mFinish );
                        System.out.println();
                }
                System.out.println( "Process Stats: " + ParallelCompileTester.formatTimes( ctProcStart, ctProcFinish ));
                CpuTimerFactory.release( ctProcStart );
                CpuTimerFactory.release( ctProcFinish );
        }

        /**
         * Walks the tree depth-first, adding the absolute path of each regular file to aList and
         * recursing into subdirectories; an entry that is neither is reported and skipped. The
         * order follows File.listFiles, which is unspecified.
         */
        public static void addFilesToList( String aDir, java.util.List aList )
        {
                File fileDir = new File( aDir );
                File[] dirList = fileDir.listFiles();
                for ( int i = 0; i < dirList.length; i++ )
                {
                        if ( dirList[i].isFile() )
                        {
                                if ( gBeVerbose )
                                {
                                        System.out.println( "Adding " + dirList[i].getAbsolutePath() );
                                }
                                aList.add( dirList[i].getAbsolutePath() );
                        }
                        else if ( dirList[i].isDirectory() )
                        {
                                if ( gBeVerbose )
                                {
                                        System.out.println( "Entering directory " + dirList[i].getAbsolutePath() );
                                }
                                addFilesToList( dirList[i].getAbsolutePath(), aList );
                        }
                        else
                        {
                                System.out.println( "I don't know what this is: " + dirList[i].getAbsolutePath() );
                        }
                }
        }

        /**
         * Fills a scratch timer from the two timers through accumulate and formats its process CPU
         * and wall time. The string is built before the scratch timer is released, so the result
         * does not rely on the timer once it is returned to the factory.
         */
        public static String formatTimes( CpuTimer aBefore, CpuTimer aAfter )
        {

                CpuTimer ctDelta = CpuTimerFactory.acquire( false );
                ctDelta.accumulate( aAfter, aBefore );
                String sResult = "[ CPU: " + ctDelta.formatProcessCPU( true ) + " / Wall: " + ctDelta.formatWall( false ) + " ]";
                CpuTimerFactory.release( ctDelta );
                return sResult;
        }
        
        /**
         * Pairs a thread with its start and finish timers; main also casts each entry of a
         * thread's compile stats to this type.
         */
        public class OperationWrapper
        {
                public CompilerThread mCompileThread = null;
                public CpuTimer mStart = null;
                public CpuTimer mFinish = null;
        }
        
        /**
         * Thread that keeps its index and the total thread count, the shared file list, its own
         * wrapper, a compiler copy and a list of compile records.
         */
        public class CompilerThread extends Thread
        {
                private List mListHandle = null;
                private int mMyID = -1;
                private int mTotalIDs = -1;
                private PRCompiler mCompiler = null;
                private OperationWrapper mDataHandle = null;
                private ArrayList mCompileDataList = null;
                
                /**
                 * Private, so code outside this class can only use the argument constructor.
                 */
                private CompilerThread() {}
                
                public CompilerThread( int aMyID, int aTotalIDs, List aList, OperationWrapper aHandle )
                {
                        super();
                        
                        mMyID = aMyID;
                        mTotalIDs = aTotalIDs;
                        mListHandle = aList;
                        mCompileDataList = new ArrayList();
                        mDataHandle = aHandle;
                        // Calls copy() on the node's compiler rather than storing the shared
                        // reference, so each thread holds its own PRCompiler object.
                        mCompiler = ((PRNodeImpl) PREnvironment.getNodeContainer()).getCompiler().copy();
                }

                public void run()
                {
                }

                /**
                 * Returns the live list itself, not a copy.
                 */
                public List getCompileStats()
                {
                        return mCompileDataList;
                }
        }
}
