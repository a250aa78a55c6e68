/*
 * Writes database operations as tab-delimited rows to a text log file. Tracing is on when the
 * "database/dumpstats" setting is true, which opens one shared file at class load, or when the
 * requestor page flag pyDBTraceEnabled is true, which opens a per-requestor file held by the root
 * Reporter. Stack keeps a root Reporter below a last-in-first-out list of child Reporters for
 * nested high-level operations, so push and pop must pair. An Action is made through createAction
 * on the current Reporter, may be timed with startTiming then stopTiming, and is written once by
 * record() if the filters select its Operation.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.staticcontent.StaticContentUtilsImpl;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class Reporter {
   public static final String COPYRIGHT =
"Copyright (c) 2003  Pegasystems Inc.";

   public static final String VERSION =
   ModuleVersion.register("$Id: Reporter.java,v 1.44 2007/04/17 10:24:50 gentj Exp $");

   /**
    * Filled lazily by classForName; it names the logger and is the lock object guarding
    * gReporterCount.
    */
   static Class reporterClass;

   protected static final LogHelper oLog =
      new LogHelper(reporterClass == null ? (reporterClass = classForName("com.lanritec.belvarex.engine.database.Reporter"))
                                                      : reporterClass);

   /**
    * Global counter that gives each enabled Reporter, across all threads, its own mID.
    */
   private static long gReporterCount = 0;

   /**
    * Column separator; removeDelim replaces it inside free text so a value cannot spill into the
    * next column.
    */
   private static final char DELIM = '\t';
   
   /**
    * Read once at class load; when true, every Reporter counts as enabled and the static
    * initializer opens the shared file.
    */
   protected static final boolean RECORD_GLOBAL_STATS =
         Settings.getAsBoolean("database/dumpstats", false);
   
   protected final DatabaseImpl mDB;
   
   /**
    * Shared file for global statistics; null only when global statistics are off, since an open
    * failure aborts class initialization.
    */
   protected static ReporterFileWriter oFileWriter;

   /**
    * Rows are always written through the root's writer, so this field matters mainly on the root,
    * where it holds the per-requestor file or the shared one.
    */
   protected ReporterFileWriter mFileWriter;
   /**
    * Set on the root when it opens a per-requestor file, so Stack.push knows to close that file
    * once tracing turns off.
    */
   protected boolean mWasEnabled = false;
   /**
    * A root Reporter refers to itself here.
    */
   protected final Reporter mRoot;
   /**
    * Written to the "High Level Op ID" column; taken from gReporterCount when enabled, 0 when
    * disabled, -1 for a writer-holder instance.
    */
   protected final long mID;
   protected final String mHighLevelOp;   
   
   /**
    * These three filters are rebuilt from settings each time a ReporterFileWriter is constructed;
    * a null trace set means no filtering, and an unset stack-trace setting yields an empty set.
    */
   protected static Set gStackTraceOps = null;
   protected static Set gTraceOps = null;
   protected static Set gTraceClasses = null;
   
   /**
    * Captured only for enabled Reporters; Stack.pop logs it on a mismatch to show where each
    * Reporter was created.
    */
   private final Throwable mCreatedStackTrace;

   /**
    * Inner rather than static, so each instance needs an enclosing Reporter; the private
    * Reporter() constructor exists to provide one.
    */
   private class ReporterFileWriter {
      /**
       * Numbers rows from 1; each write prefixes the current value, then increments it.
       */
      long mSequence = 1;
      PRWriter mLogFileWriter;
      private final String mFileName;

      /**
       * Opens the file as UTF8, logs its absolute path, writes the header, then parses the trace
       * settings into the static filter sets.
       */
      protected ReporterFileWriter(String aFileName) throws IOException {   	  
    	 mFileName = aFileName;

         PRFile file = new PRFile(aFileName);
         mLogFileWriter = new PRWriter(file, "UTF8");

         oLog.infoForced(StringUtils.concat(0,
            "Database statistics dumped to file ",
            file.getAbsolutePath()));
         
         writeHeader();
         
         String traceOps = Settings.getSetting("database/traceevents");
         // Values are semicolon-separated Operation names; for "commit;foo;rollback", gTraceOps
         // becomes {commit, rollback} and an error is logged for foo.
         if (traceOps != null) {
            gTraceOps = new HashSet();
            StringTokenizer tokenizer = new StringTokenizer(traceOps, ";");
            while (tokenizer.hasMoreTokens()) {
               String opName = tokenizer.nextToken();
               Operation op = Operation.parse(opName);
               if (op == null) {
                  oLog.error("Cannot generate traces for database operation " +
                             "\"" + opName + ": unrecognized operation type");
               } else {
                  gTraceOps.add(op);
               }
            }
         }
         // Class names are stored as given, with no check, and compared exactly in
         // dumpActionToFile.
         String traceClasses = Settings.getSetting("database/traceclasses");
         if (traceClasses != null) {
            gTraceClasses = new HashSet();
            StringTokenizer tokenizer = new StringTokenizer(traceClasses, ";");
            while (tokenizer.hasMoreTokens()) {
               String className = tokenizer.nextToken();
               gTraceClasses.add(className);
            }
         }

         String stackTraceOps = Settings.getSetting("database/dumpstacktrace");
         // An empty set rather than null, so contains() simply returns false when no stack traces
         // are configured.
         if (stackTraceOps == null) {
            gStackTraceOps = Collections.EMPTY_SET;
         } else {
            gStackTraceOps = new HashSet();
            StringTokenizer tokenizer = new StringTokenizer(stackTraceOps, ";");
            while (tokenizer.hasMoreTokens()) {
               String opName = tokenizer.nextToken();
               Operation op = Operation.parse(opName);
               if (op == null) {
                  oLog.error("Cannot generate stack traces for database operation " +
                             "\"" + opName + ": unrecognized operation type");
               } else {
                  gStackTraceOps.add(op);
                  oLog.info("Generating stack traces for database operation " + op);
               }
            }
         }
      }
      
      /**
       * The first line is a start timestamp after four tabs; the column titles that follow must
       * stay in the same order as the appends in dumpActionToFile, with "Sequence" filled by
       * write.
       */
      private void writeHeader() throws IOException {
         mLogFileWriter.write("\t\t\t\tStarted at ");
         mLogFileWriter.write(PRDateTimeUtils.getInstance().getCurrentTimeStamp());
         mLogFileWriter.write("\n");
         StringBuffer buf = new StringBuffer();
         buf.append("Sequence");
         buf.append(DELIM);
         buf.append("Interaction");
         buf.append(DELIM);
         buf.append("Connection ID");
         buf.append(DELIM);
         buf.append("Requestor ID");
         buf.append(DELIM);
         buf.append("User");
         buf.append(DELIM);
         buf.append("Time (s)");
         buf.append(DELIM);
         buf.append("High Level Op ID");
         buf.append(DELIM);
         buf.append("High Level Op");
         buf.append(DELIM);
         buf.append("Label");
         buf.append(DELIM);
         buf.append("Operation");                 
         buf.append(DELIM);
         buf.append("Object Class");
         buf.append(DELIM);
         buf.append("Size");
         buf.append(DELIM);
         buf.append("Note");                 
         buf.append(DELIM);
         buf.append("SQL");
         buf.append(DELIM);
         buf.append("SQL Inserts");
         buf.append(DELIM);
         buf.append("SQL Operation");
         buf.append(DELIM);
         buf.append("Database Name");
         buf.append(DELIM);
         buf.append("Table Name");
         buf.append(DELIM);
         buf.append("Stack Trace");
         buf.append('\n');
         mLogFileWriter.write(buf.toString());
      }
      
      /**
       * The caller supplies the trailing newline; this only adds the sequence number and a tab,
       * and does nothing once the writer is closed.
       */
      public void write(String aString) throws IOException {
         if (mLogFileWriter == null) {
            return;
         }

         mLogFileWriter.write(String.valueOf(mSequence++));
         mLogFileWriter.write(DELIM);
         mLogFileWriter.write(aString);

         // Checked after the increment, so writing rows 9, 19, 29 and so on triggers a flush.
         if (mSequence % 10 == 0) {
            flush();
         }
      }
      
      public void flush() throws IOException {
         if (mLogFileWriter == null)
            return;

         mLogFileWriter.flush();
      }
      
      /**
       * Clearing the writer makes later write and flush calls no-ops and makes isValid return
       * false.
       */
      public void close() throws IOException {
         if (mLogFileWriter == null)
            return;

         mLogFileWriter.close();         
         mLogFileWriter = null;         
      }
      
      public boolean isValid() {
         return mLogFileWriter != null;
      }

      /**
       * Returns the path that was passed to the constructor.
       */
      public String toString() {
          return mFileName;
      }
   }

   static { 
      // The stamp keeps the first 23 characters, with those at index 15 and 19 replaced by
      // underscores, so a shorter timestamp makes substring throw.
      if (RECORD_GLOBAL_STATS) {
        String stamp = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
        stamp = stamp.substring(0,15) + '_' + stamp.substring(16,19) +
        		'_' + stamp.substring(20,23);
        
      		// Pooled buffers, returned to the pool in the finally block whether or not the file
      		// opens.
      		StringBuffer fileName = StringBufferFactory.acquire(256);
      		StringBuffer fullName = StringBufferFactory.acquire(256);
      		
      		try {
				fileName.append("dbOperations_")
		            .append(stamp)
		            .append(".txt");

				// Called before the export root is read so that the export-root path used below is
				// resolved by Settings.
				Settings.setPaths(null, null, true);
				
				fullName.append(StaticContentUtilsImpl.getInstance().getServiceExportRoot())
						.append(StringUtils.urlClean(fileName));
				
				// The throwaway Reporter serves only as the enclosing instance the inner writer
				// class requires.
				oFileWriter = (new Reporter()).new ReporterFileWriter(fullName.toString());
			} catch (IOException e) {
				// An open failure escapes the static initializer, so the Reporter class then fails
				// to load.
				throw new PRRuntimeException(e);
				
			} finally {
				StringBufferFactory.release(fileName);
				StringBufferFactory.release(fullName);
			}
      } else {      
         oLog.info("Global Database \"dumpStats\" Statistics not enabled");
         oFileWriter = null;
      }
   }
    
   /**
    * Its mID of -1 and self-root mark an instance that never appears in a Stack.
    */
   private Reporter() {
      /*--- Used only as the enclosing instance for file writers ---*/
   	mCreatedStackTrace = null;
      mFileWriter = null;
      mDB = null;
      mHighLevelOp = "";
      mID = -1;
      mRoot = this;
   }
   
   /**
    * Re-evaluated on every call, so tracing can be switched on or off mid-request; a missing
    * database, thread or requestor page counts as off.
    */
   protected static boolean requestorEnabled(DatabaseImpl aDB) {
      if (aDB == null) {
         return false;
      }

      PRThread thread = aDB.getThread();
      if (thread == null) {
         return false;
      }

      ClipboardPage req = thread.getRequestorPage();      
      if (req == null) {
         return false;
      }
      
      
      return StringUtils.interpretBoolean(req.getString("pyDBTraceEnabled"));
   }
   
   
   public static boolean enabled(DatabaseImpl aDB) {
      return RECORD_GLOBAL_STATS || requestorEnabled(aDB);
   }
      
   /**
    * Chooses a writer in order: the root's existing file, then a new per-requestor file, then the
    * shared file.
    */
   Reporter(String aHighLevelOp, Database aDB, Reporter aRoot) {
      mHighLevelOp = aHighLevelOp;
      mDB = (DatabaseImpl) aDB;
      mRoot = aRoot == null ? this : aRoot;

      if (enabled(mDB)) {
         ReporterFileWriter fileWriter = null;
         if (mRoot != null && mRoot.mFileWriter != null) {
            fileWriter = mRoot.mFileWriter;
         }

         if (fileWriter == null) {
   		   if (oFileWriter == null) {
         	  // Reaching here with no shared file means global statistics are off, so
         	  // requestorEnabled returned true and the thread and requestor page are non-null.
         	  ClipboardPage req = mDB.getThread().getRequestorPage();
         	  String userId = req.getString("pyUserIdentifier"); 
         	  // A missing or empty value becomes "unidentified", so the file name always has both
         	  // parts.
         	  if (userId == null || userId.length() < 1) {
         	  	userId = "unidentified";
         	  }
         	  
               String reqId = req.getString("pxReqSessionId"); 
         	  if (reqId == null || reqId.length() < 1) {
         	  	reqId = "unidentified";
         	  }
               

      		  StringBuffer fileName = StringBufferFactory.acquire(256);
      		  StringBuffer fullName = StringBufferFactory.acquire(256);

            	try {
            	
            		String stamp = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
            		stamp = stamp.substring(0,15) + '_' + stamp.substring(16,19) +
            				'_' + stamp.substring(20,23);
                  
                  // For user id u1 and session r7, the name is u1_r7_<stamp>.txt, placed under the
                  // service export root after urlClean.
                  fileName.append(userId)
        		      .append('_')
        		      .append(reqId)
        		      .append('_')
        		      .append(stamp)
        		      .append(".txt");
        		  
                  fullName.append(StaticContentUtilsImpl.getInstance().getServiceExportRoot())
        		          .append(StringUtils.urlClean(fileName));
 
            		fileWriter = (new Reporter()).new ReporterFileWriter(fullName.toString());
               
            		// Attaching the file to the root lets later Reporters on the same stack reuse
            		// it; mWasEnabled marks it for closing in push.
            		if (mRoot != null) {
            		   mRoot.mFileWriter = fileWriter;
            		   mRoot.mWasEnabled = true;
            		}
            		
               } catch (IOException e) {
               	// An open failure is not thrown; the root keeps no file, so the next enabled
               	// Reporter tries to open one again.
               	mFileWriter = oFileWriter;
               } finally {
            		StringBufferFactory.release(fileName);
            		StringBufferFactory.release(fullName);
               }
   		   } else {
               mFileWriter = oFileWriter;
   		   }
         }

         mCreatedStackTrace = new Throwable();
         
         // Locking on the class object makes read-then-increment atomic; the first enabled
         // Reporter gets 0, the next gets 1.
         synchronized (reporterClass == null ?
        		 		(reporterClass = classForName("com.lanritec.belvarex.engine.database.Reporter")) :
        		 		reporterClass) {
            mID = gReporterCount;
            gReporterCount++;
         }
      } else {
         // Disabled Reporters all share ID 0 and capture no creation trace.
         mID = 0;
         mFileWriter = oFileWriter;
         mCreatedStackTrace = null;
      }
      
   }
   
   // Replaces tabs and other control characters with spaces so the text stays in one column
   protected static String removeDelim(String aText) {
   	// Fast path: text with no tab, line feed or carriage return is returned as is, even if it
   	// holds other control characters.
   	if (aText.indexOf(DELIM) == -1 && 
   	    aText.indexOf('\n') == -1 &&
   	    aText.indexOf('\r') == -1) {
   	   return aText;
   	 }

   	// Otherwise every ISO control character and the tab become spaces, so "a\tb\nc" becomes "a b
   	// c"; a null argument would throw, so callers check for null first.
   	StringBuffer result = StringBufferFactory.acquire(aText.length());
    for (int charIdx=0; charIdx < aText.length(); charIdx++) {
      final char thisChar = aText.charAt(charIdx);
      result.append(Character.isISOControl(thisChar) || thisChar == DELIM ? ' '
                                                                          : thisChar);
    }
    String value = result.substring(0, result.length());
    StringBufferFactory.release(result);
    return value;		
   }
   
   /**
    * Binds the Action to this Reporter, so its row carries this Reporter's ID and high-level
    * operation name.
    */
   Action createAction(long aConnectionID, PRThread aThread, Operation aOp,
                       int aSize, String aSQL, String aSQLOperation, String aDBName,
                       String aTableName, List aInserts, String aClass, String aNote) {
      return new Action(aConnectionID, aThread, aOp, aSize, aSQL, aSQLOperation,
                        aDBName, aTableName, aInserts, aClass, aNote, this);      
   }
   
   protected Throwable getCreatedStackTrace() {
      return mCreatedStackTrace;
   }

    /**
     * Turns the checked ClassNotFoundException into an error, so the static field initializers can
     * call it.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

   /**
    * One per Database; the root Reporter stays at the bottom, and children are pushed for nested
    * high-level operations while tracing is on.
    */
   static class Stack {
      
      private final Reporter mRoot;
      private final LinkedList mElements = new LinkedList();
      private final DatabaseImpl mDB;
      
      /**
       * Whether the root opens a file is decided by the enabled state at this moment.
       */
      Stack(Database aDB) {
         mDB = (DatabaseImpl) aDB;
         mRoot = new Reporter("root", mDB, null);
         mElements.add(mRoot);
      }

      /**
       * When enabled, adds and returns a child sharing the root; when disabled, returns the root
       * itself.
       */
      Reporter push(String aHighLevelOp) {
         if (enabled(mDB)) {
            Reporter child = new Reporter(aHighLevelOp, mDB, mRoot);
            mElements.addLast(child);
            return child;
         } 
         
         // Tracing has been turned off after a per-requestor file was opened, so the file is
         // closed and the stack is reset to the root alone; the next enable opens a new file with
         // a new stamp.
         if (mRoot != null && mRoot.mWasEnabled) {
            try {
               mRoot.mFileWriter.close();
               mRoot.mFileWriter = null;
            } catch (IOException fileException) {
            } finally {
               // A failed close leaves the writer set, so this forces it to null in every case and
               // logs that it happened.
               if (mRoot.mFileWriter != null) {
                  oLog.error("mFileWriter was not null!!");
                  mRoot.mFileWriter = null;
               }

               mElements.clear();
               mElements.add(mRoot);

               mRoot.mWasEnabled = false;
            }
         }
         return mRoot;
      }
      
      /**
       * Checks the pop by identity only while tracing is on; a mismatch logs both creation traces
       * and throws IllegalStateException after the element is already removed.
       */
      void pop(Reporter aReporter) {
         if (enabled(mDB)) {
            Reporter last = (Reporter) mElements.removeLast();
            if (last != aReporter) {
            	IllegalStateException e = new IllegalStateException("Trying to pop a database reporting element from " +
   		              this + " that is not at the top of the stack");
            	oLog.fatal("Trying to pop a database reporting element that is not at the top of the stack", e);
            	oLog.fatal("The element at the top of the stack: ", last.getCreatedStackTrace());
            	oLog.fatal("Element being removed", aReporter.getCreatedStackTrace());
               throw e;
            }
         }
      }
      
      /**
       * While disabled, always returns the root, matching what push hands out in that state.
       */
      Reporter getTop() {
    	 return enabled(mDB) ? (Reporter) mElements.getLast() : mRoot;
      }
   }

   /**
    * A fixed set of named event types; each constant registers its name, so parse accepts exactly
    * these names, compared case-sensitively.
    */
   public static final class Operation {  
      /**
       * Declared before the constants so it already exists when each constant's constructor
       * registers into it.
       */
      private static final Map oOperationNames = new HashMap();

      private final String mDesc;

      public static final Operation oExecutePreparedStmtQuery =
         new Operation("preparedStatementQuery");
      public static final Operation oExecutePreparedStmtUpdate =
         new Operation("preparedStatementUpdate");
      public static final Operation oAddBatch =
             new Operation("AddBatch"); // Adding batch elements
      public static final Operation oExecutePreparedStmt =
         new Operation("preparedStatement");
      public static final Operation oGetMetaData =
         new Operation("databaseMetadata");
      public static final Operation oCommit =
         new Operation("commit");
      public static final Operation oRollback =
         new Operation("rollback");
      public static final Operation oAssignToThread =
         new Operation("assignToThread");
      public static final Operation oCacheHit =
         new Operation("cacheHit");
      public static final Operation oCachedNotFound =
         new Operation("cachedNotFound");
      public static final Operation oCacheMiss =
         new Operation("cacheMiss");
      public static final Operation oListResultCount = new Operation(
            "listResultCount");
      public static final Operation oStartActivity =
         new Operation("startActivity");
      public static final Operation oEndActivity =
         new Operation("endActivity");
      
      public static final Operation oActivateConnection =
         new Operation("activateConnection");
      public static final Operation oDeactivateConnection =
         new Operation("deactivateConnection");
      
      public static final Operation oDBFactoryCreate =
         new Operation("createDatabaseConnection");
      public static final Operation oDBFactoryReuse =
         new Operation("reuseDatabaseConnection");
      public static final Operation oDBFactoryReturn =
         new Operation("returnDatabaseConnection");
      
      public static final Operation oReadBlob =
         new Operation("readBlob");
      public static final Operation oWriteBlob =
         new Operation("writeBlob");
      public static final Operation oRunList =
         new Operation("runList");
      public static final Operation oCustom =
                  new Operation("custom");
      
      
      private Operation(String aDesc) {
         mDesc = aDesc;
         oOperationNames.put(mDesc, this);
      }
      public String toString() {return mDesc;}
      
      static Operation parse(String aDesc) {
         return (Operation) oOperationNames.get(aDesc);
      }
      
      /**
       * Returns the map's values, giving one entry per constant.
       */
      static Collection getAllOperations() {return oOperationNames.values();}
   }

   /**
    * One database event; requestor ID, user and interaction count are captured at creation, while
    * label and filters are read when it is written.
    */
   public static final class Action {

      /**
       * Cleared by record, which dereferences it, so record must be called at most once.
       */
      private Reporter mReporter;
      private final String mRequestorID;
      private final long mConnectionID;
      private Operation mOp;
      private final String mSQL;
      private final String mSQLOperation;
      private final String mDBName;
      private final String mTableName;
      private final List mInserts;
      private String mNote;
      private String mClass;
      private final int mSize;
      private SQLException mException;
      /**
       * Stays -1 until stopTiming; the time column is left blank unless the value is above zero.
       */
      private double mTime = -1;
      private final int mInteractionCount;
      private final String mUserIdentifier;
      private CpuTimer mTimer = null;
      
      protected Action(long aConnectionID, PRThread aThread, Operation aOp,
                       int aSize, String aSQL, String aSQLOperation, String aDBName,
                       String aTableName, List aInserts, String aClass,
                       String aNote, Reporter aReporter) {
         mReporter = aReporter;
         
         mConnectionID = aConnectionID;
         
         // Without a thread, the row shows "<unknown>" identities and a blank interaction column.
         if (aThread == null) {
             mRequestorID = null;
             mInteractionCount = -1;
             mUserIdentifier = null;
         } else {
           PRRequestor requestor = aThread.getRequestor();

           mRequestorID = requestor.getId();
           
           PALImpl pal = (PALImpl) aThread.getPAL();        
           
           // The interaction count is read from the thread's PAL statistics at creation.
           PALCount interactionCount = (PALCount) pal.getStatVal(PALStatistic.oInteractions);
           mInteractionCount = interactionCount.getCount();

           mUserIdentifier = requestor.getRequestorPage().getStringIfPresent("pyUserIdentifier");
         }
         
         mOp = aOp;
         
         mSQL = aSQL;
         mSQLOperation = aSQLOperation;
         mDBName = aDBName;
         mTableName = aTableName;
         mInserts = aInserts;
         mClass = aClass;
         mNote = aNote;
         mSize = aSize;
      }
      
      void setOp(Operation aOp) {mOp = aOp;}
      
      void setNote(String aNote) {mNote = aNote;}
      
      void setClass(String aClass) { mClass = aClass;}
      
      void setException(SQLException aException) {
        mException = aException;
      }

      /**
       * In global mode, an op is traced if it is in gTraceOps (or that set is null) and is not
       * assignToThread, or if it is a stack-trace op, and in either case it must pass the class
       * filter; a null class fails a non-null class filter. With gTraceOps {commit} and
       * gStackTraceOps {rollback}, commit is written without a stack, rollback with one, and
       * cacheHit is skipped.
       */
      private void dumpActionToFile() {
      	boolean trace = false;
      	boolean dumpStackTrace = false;
      	if (RECORD_GLOBAL_STATS) {
      	   trace = mOp != Operation.oAssignToThread &&
      	           (gTraceOps == null || gTraceOps.contains(mOp));
      	   
      	   boolean traceClass = false;
      	   if (gTraceClasses == null) {
      	   	traceClass = true;
      	   } else if (mClass != null && gTraceClasses.contains(mClass)) {
   	   	   traceClass = true;
      	   }

      	   dumpStackTrace = gStackTraceOps != null && gStackTraceOps.contains(mOp);
      	   
      	   trace = (trace || dumpStackTrace) && traceClass;
      	} else if (requestorEnabled(mReporter.mDB)) {
      	   ClipboardPage requestorPage = mReporter.mDB.getThread().getRequestorPage(); 
      	   ClipboardPage optionsPage = requestorPage.getPage("pyDBTraceSettings");
      	   trace = optionsPage.getProperty("pyShowEvents").getStringValue(mOp.toString()).equals("true");
      	   if (trace) {
      	      dumpStackTrace = optionsPage.getProperty("pyStackTraceForEvents").getStringValue(mOp.toString()).equals("true");
      	   }
      	}
      		
      	if (trace) {
      		StringBuffer action = null;
         try {
				// Rows are written only when the root holds a writer, even if the filters select
				// the event.
				if (mReporter.mRoot != null && mReporter.mRoot.mFileWriter != null) {
				   action = StringBufferFactory.acquire(4096);
	
					if (mInteractionCount >=0) {
					   action.append(String.valueOf(mInteractionCount));
					}
					action.append(DELIM);
					// A connection ID of -1 is shown as "<n/a>", and a negative interaction count
					// leaves its column blank.
					if (mConnectionID == -1) {
					   action.append("<n/a>");
					} else {
					   action.append(mConnectionID);
					}
					action.append(DELIM);
					action.append(mRequestorID == null ? "<unknown>" : mRequestorID);
					action.append(DELIM);
					action.append(mUserIdentifier == null ? "<unknown>" : mUserIdentifier);
					action.append(DELIM);
					if (mTime > 0) {
					   action.append(mTime);
					}
					action.append(DELIM);
					action.append(mReporter.mID);
					action.append(DELIM);
					action.append(mReporter.mHighLevelOp);
					action.append(DELIM);
					               
					// The label is read from the requestor page when the row is written, not when
					// the Action was created.
					String label = null;
					if (mReporter.mDB != null && mReporter.mDB.getThread() != null
					      && mReporter.mDB.getThread().getRequestorPage() != null) {            
					   label = mReporter.mDB.getThread().getRequestorPage().getStringIfPresent("pyDBTraceEventLabel");
					}
					if (label != null) {
					   action.append(label);
					}
					action.append(DELIM);
	
					action.append(mOp.toString());
					action.append(DELIM);
					if (mClass != null) {
					   action.append(mClass);
					}
					action.append(DELIM);
					if (mSize >= 0) {
					   action.append(mSize);
					}
					action.append(DELIM);
					if (mNote != null) {
					   action.append(mNote);
					}
			      action.append(DELIM);
					if (mSQL != null) {
					  action.append(removeDelim(mSQL));
					}
					action.append(DELIM);
	
					// Each insert is cleaned and wrapped, so ["a","b"] gives " <a> <b>".
					if (mInserts != null) {
					   Iterator insertIter = mInserts.iterator();
					   while (insertIter.hasNext()) {
					      action.append(" <" + removeDelim((String) insertIter.next()) + ">");
					   }
					}
					action.append(DELIM);
					if (mSQLOperation != null) {
					   action.append(mSQLOperation);
					}
					action.append(DELIM);
					if (mDBName != null) {
					   action.append(mDBName);
					}
					action.append(DELIM);
					if (mTableName != null) {
				      	action.append(mTableName);
				     	}
					
					// The stack trace is captured here, at the point of recording, and appended as
					// an extra column.
					if (dumpStackTrace) {
					   action.append(DELIM);
					   Throwable stackTrace = new Throwable();
					   StringWriter writer = new StringWriter();
					   PrintWriter printWriter = new PrintWriter(writer);
					   stackTrace.printStackTrace(printWriter);
					   action.append(writer.getBuffer().toString());
					}
	
					// The shared file is used by many requestors, so its write and flush are done
					// under a lock on it; the per-requestor file is written without a lock.
					if (oFileWriter == mReporter.mRoot.mFileWriter) {
					  synchronized(oFileWriter) {
							oFileWriter.write(
									new StringBuffer(action.substring(0, action.length())).append('\n').toString());
							oFileWriter.flush();
					  }
					} else {
	               if (mReporter.mRoot != null && mReporter.mRoot.mFileWriter != null) {
					      mReporter.mRoot.mFileWriter.write(
					            new StringBuffer(action.substring(0, action.length())).append('\n').toString());

					      mReporter.mRoot.mFileWriter.flush();
					  }
					}
				}
         } catch (IOException e) {
            // Write failures surface as PRRuntimeException; the pooled buffer is released in
            // either case.
            throw new PRRuntimeException(e);
         } finally {
            StringBufferFactory.release(action);
         }
      	}
      	
      }
      
      public Operation getOperation() {return mOp;}
      
      public String getSQL() {return mSQL;}
      
      public String getNote() {return mNote;}
      
      public List getInserts() {return mInserts;}
      
      public SQLException getException() {return mException;}
      
      public String getUserIdentifier() {
    	  return mUserIdentifier;
      }
      
      /**
       * Must come before stopTiming, which uses this pooled timer.
       */
      void startTiming() {mTimer = CpuTimerFactory.acquire();}
      
      /**
       * Takes a fresh reading, asks mTimer for the delta against it, keeps the wall seconds, and
       * returns both timers to the pool; mTimer is nulled, so timing again needs a new
       * startTiming.
       */
      double stopTiming() {
         CpuTimer now = CpuTimerFactory.acquire();         
         mTimer.delta(now, mTimer);
         mTime = mTimer.getWallSeconds();
         CpuTimerFactory.release(mTimer);
         CpuTimerFactory.release(now);
         mTimer = null;
         
         return mTime;
      }
      
      /**
       * Re-checks enabled at record time, so an event is dropped if tracing was switched off after
       * the Action was created.
       */
      void record() {
         if (enabled(mReporter.mDB)) {
            dumpActionToFile();
         }

         mReporter = null;         
      }
      
      /**
       * Package-level access to the database name, SQL operation and table name.
       */
      String getMDBName() {
         return mDBName;
      }
      String getMSQLOperation() {
         return mSQLOperation;
      }
      String getMTableName() {
         return mTableName;
      }

   }
}
