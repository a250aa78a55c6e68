/*
 * Traces database actions into tab-separated files and decides whether tracing is on. Global state
 * (RECORD_GLOBAL_STATS, gFileWriter and the operation and class filters) is set from settings when
 * the class loads, then changed by enableGlobalTrace and disableGlobalTrace under the class lock.
 * Each ReporterImpl picks its writer at construction: either the global one or a per-requestor
 * file kept on the root reporter. A reporter that writes to a file also takes a unique ID.
 * ReporterFileWriter numbers every line it writes and flushes periodically.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.database.ReporterOperation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The database trace ("DB trace") of a high level operation: the database actions made under it
 * are written, one tab-separated line each, to the trace file - the node's global file
 * dbOperations_&lt;time&gt;.txt while database/dumpstats is on, else the file of the requestor
 * (&lt;user&gt;_&lt;requestor&gt;_&lt;time&gt;.txt) while its pyDBTraceEnabled is set - and sent to a
 * tracer session watching the requestor. The reporters of a requestor form a stack under one root,
 * which holds the requestor's file.
 */
public final class ReporterImpl implements Reporter
{
  private static final String VERSION = ModuleVersion.register("$Id: ReporterImpl.java $");

  static final LogHelper oLog = new LogHelper(ReporterImpl.class);

  /**
   * Separates the header's columns; removeDelim turns any tab inside traced text into a space, so
   * the columns stay aligned.
   */
  private static final char DELIM = '\t';

  /**
   * Read and incremented only in the constructor under the ReporterImpl class lock, so
   * file-enabled reporters get unique IDs ascending from 0.
   */
  private static long gReporterCount = 0;

  /** Global statistics: every requestor's actions go to the node's file. */
  static volatile boolean RECORD_GLOBAL_STATS = PREngineProvider.getExec().getSettings().getAsBoolean("database/dumpstats", false);

  /**
   * Shared by every reporter while global statistics are on; null when they are off or when
   * opening the file failed.
   */
  static ReporterFileWriter gFileWriter;

  // filters of the global file: operations and classes traced (null: all), operations whose
  // stack trace is written
  static Set gStackTraceOps = null;
  static Set gTraceOps = null;
  static Set gTraceClasses = null;

  final EngineDatabase mDB;
  /**
   * Fixed at construction. On the root it also holds the requestor's file, which reporters created
   * under that root reuse.
   */
  ReporterFileWriter mFileWriter;
  /**
   * Set on the root only: true once opening the requestor's file succeeded, false when the open
   * returned null.
   */
  boolean mWasEnabled = false;
  final ReporterImpl mRoot;
  /**
   * Unique when the reporter writes to a file, otherwise 0, so the value 0 can occur more than
   * once.
   */
  final long mID;
  final String mHighLevelOp;
  private final Throwable mCreatedStackTrace;

  /** The trace file: a header, then one numbered line per action. */
  static final class ReporterFileWriter
  {
    /**
     * Lines are numbered from 1; the header carries no number.
     */
    private long mSequence = 1;
    private PRWriter mLogFileWriter;
    private final String mFileName;

    /**
     * Opens the file as UTF-8 and writes the header immediately. An IOException from either step
     * reaches the caller, and openFile turns it into a null writer.
     */
    ReporterFileWriter(String aFileName) throws IOException
    {
      mFileName = aFileName;
      PRFile file = new PRFile(aFileName);
      mLogFileWriter = new PRWriter(file, "UTF8");
      oLog.infoForced("Database statistics dumped to file " + file.getAbsolutePath());
      writeHeader();
    }

    private void writeHeader() throws IOException
    {
      mLogFileWriter.write("\t\t\t\tStarted at ");
      mLogFileWriter.write(PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp());
      mLogFileWriter.write("\n");
      String[] columns = { "Sequence", "Interaction", "Time", "Connection ID", "Requestor ID", "Correlation ID", "Thread", "User",
        "High Level Op ID", "High Level Op", "Label", "Operation", "Object Class", "Size", "Note", "SQL", "SQL Inserts",
        "SQL Operation", "Database Name", "Table Name", "PAL statistic", "Stack Trace" };
      StringBuilder buf = new StringBuilder();
      // DELIM goes before every name except the first, so the 22 names give 21 tabs and no
      // trailing tab.
      for (int i = 0; i < columns.length; i++)
      {
        if (i > 0)
          buf.append(DELIM);
        buf.append(columns[i]);
      }
      buf.append('\n');
      mLogFileWriter.write(buf.toString());
    }

    void write(String aString) throws IOException
    {
      // After close the writer reference is null, and lines are dropped without error.
      if (mLogFileWriter == null)
        return;
      // Writes the line number and a tab before the text. No line end is added here, so aString
      // must carry its own.
      mLogFileWriter.write(String.valueOf(mSequence++));
      mLogFileWriter.write(DELIM);
      mLogFileWriter.write(aString);
      if (mSequence % 10 == 0)
        flush();
    }

    void flush() throws IOException
    {
      if (mLogFileWriter != null)
        mLogFileWriter.flush();
    }

    void close() throws IOException
    {
      if (mLogFileWriter == null)
        return;
      mLogFileWriter.close();
      // Clearing the reference makes later write and flush calls do nothing and makes isValid
      // false, so a closed writer gets replaced rather than reused.
      mLogFileWriter = null;
    }

    boolean isValid()
    {
      return mLogFileWriter != null;
    }

    @Override
    public String toString()
    {
      // Returns the full path built by openFile; globalTraceFile and error messages show this
      // path.
      return mFileName;
    }
  }

  /**
   * Runs once, at class load. When database/dumpstats is on, the filters are read from settings
   * and the global file is opened; if the open fails, gFileWriter stays null.
   */
  static
  {
    if (RECORD_GLOBAL_STATS)
    {
      readTraceFilters(PREngineProvider.getExec().getSettings().getSetting("database/traceevents"),
        PREngineProvider.getExec().getSettings().getSetting("database/dumpstacktrace"));
      gFileWriter = openGlobalFile();
    }
    else
    {
      oLog.info("Global Database \"dumpStats\" Statistics not enabled");
    }
  }

  public ReporterImpl(String aHighLevelOp, Database aDB, ReporterImpl aRoot)
  {
    mHighLevelOp = aHighLevelOp;
    mDB = (EngineDatabase) aDB;
    // A null root makes this reporter the root of a new stack.
    mRoot = aRoot == null ? this : aRoot;
    if (reporterEnabledFile(mDB))
    {
      // Reuses the root's requestor file while it is open. Global statistics take precedence over
      // that file but leave the root's writer untouched.
      ReporterFileWriter fileWriter = mRoot.mFileWriter;
      if (RECORD_GLOBAL_STATS)
      {
        fileWriter = gFileWriter;
      }
      else if (fileWriter == null || !fileWriter.isValid())
      {
        // the requestor's own file, kept on the root for every reporter under it
        fileWriter = openRequestorFile(mDB.getThread().getRequestorPage());
        mRoot.mFileWriter = fileWriter;
        mRoot.mWasEnabled = fileWriter != null;
      }
      mFileWriter = fileWriter;
      // Captured only for reporters that write to a file; getCreatedStackTrace returns null for
      // the others.
      mCreatedStackTrace = new Throwable();
      // The counter is static and shared across threads, so the increment takes the class lock,
      // the same lock that the synchronized static methods below hold.
      synchronized (ReporterImpl.class)
      {
        mID = gReporterCount++;
      }
    }
    else
    {
      // Without a file, the reporter takes ID 0 and whatever global writer exists at this moment.
      mID = 0;
      mFileWriter = gFileWriter;
      mCreatedStackTrace = null;
    }
  }

  /**
   * Turns the global database trace on with these operation filters (";"-separated operation
   * names; no trace events: every operation).
   */
  static synchronized void enableGlobalTrace(String aTraceEvents, String aDumpStackTrace)
  {
    // The filters are replaced before the file is checked, so new filters take effect even when
    // the file was already open.
    readTraceFilters(aTraceEvents, aDumpStackTrace);
    // An open global file is kept, so repeated enables append to the same file. A closed or
    // missing file is replaced by a new one with a fresh stamp.
    if (gFileWriter == null || !gFileWriter.isValid())
    {
      gFileWriter = openGlobalFile();
    }
    // Tracing counts as on only when a file is open; if the open failed, the trace stays off.
    RECORD_GLOBAL_STATS = gFileWriter != null;
  }

  /**
   * Turns the global database trace off and closes its file.
   */
  static synchronized void disableGlobalTrace()
  {
    // The flag is lowered first, so reporters created from now on stop choosing the global writer.
    // Reporters already holding it find it closed, and their writes are dropped.
    RECORD_GLOBAL_STATS = false;
    if (gFileWriter != null)
    {
      try
      {
        gFileWriter.close();
      }
      catch (IOException e)
      {
        oLog.error("Closing the database trace file " + gFileWriter + " failed", e);
      }
      // The reference is cleared even when close failed, so the next enable opens a new file.
      gFileWriter = null;
    }
  }

  /**
   * The file the global database trace writes to, null while it is off.
   */
  static synchronized String globalTraceFile()
  {
    // Returns null while tracing is off or when no file is open.
    return RECORD_GLOBAL_STATS && gFileWriter != null ? gFileWriter.toString() : null;
  }

  private static void readTraceFilters(String aTraceEvents, String aDumpStackTrace)
  {
    // A null event list leaves gTraceOps null, which means every operation is traced.
    gTraceOps = aTraceEvents == null ? null : parseOperations(aTraceEvents, "Cannot generate traces for database operation ");
    // The class filter is read from database/traceclasses on every call rather than passed in. Its
    // names are split on ';' and are not validated.
    String traceClasses = PREngineProvider.getExec().getSettings().getSetting("database/traceclasses");
    if (traceClasses == null)
    {
      gTraceClasses = null;
    }
    else
    {
      Set classes = new HashSet();
      StringTokenizer tokenizer = new StringTokenizer(traceClasses, ";");
      while (tokenizer.hasMoreTokens())
        classes.add(tokenizer.nextToken());
      gTraceClasses = classes;
    }
    // A null stack-trace list gives an empty set, so no operation gets a stack trace. This is the
    // opposite of what null means for gTraceOps.
    gStackTraceOps = aDumpStackTrace == null ? Collections.EMPTY_SET
      : parseOperations(aDumpStackTrace, "Cannot generate stack traces for database operation ");
  }

  private static Set parseOperations(String aNames, String aError)
  {
    Set operations = new HashSet();
    // StringTokenizer skips empty tokens, so "A;;B" gives two names. An unrecognized name is
    // logged with aError and skipped, so "A;X" with X unknown yields a set holding only A's
    // operation.
    StringTokenizer tokenizer = new StringTokenizer(aNames, ";");
    while (tokenizer.hasMoreTokens())
    {
      String opName = tokenizer.nextToken();
      ReporterOperation op = ReporterOperationUtilImpl.getInstance().parse(opName);
      if (op == null)
        oLog.error(aError + "\"" + opName + "\": unrecognized operation type");
      else
        operations.add(op);
    }
    return operations;
  }

  private static ReporterFileWriter openGlobalFile()
  {
    return openFile("dbOperations_" + fileStamp() + ".txt");
  }

  private static ReporterFileWriter openRequestorFile(ClipboardPage aRequestorPage)
  {
    // Missing or empty IDs become "unidentified", so the name is never built from null. With
    // neither ID known, the file is unidentified_unidentified_<stamp>.txt.
    String userId = aRequestorPage.getString("pyUserIdentifier");
    if (userId == null || userId.length() < 1)
      userId = "unidentified";
    String reqId = aRequestorPage.getString("pxReqSessionId");
    if (reqId == null || reqId.length() < 1)
      reqId = "unidentified";
    return openFile(userId + '_' + reqId + '_' + fileStamp() + ".txt");
  }

  private static ReporterFileWriter openFile(String aFileName)
  {
    // The name is cleaned with StringUtils.urlClean and placed under the service export root. The
    // resulting full path is what the writer keeps and what the log shows.
    String fullName = PREngineProvider.getExec().getStaticContentConfig().getServiceExportRoot() + new String(StringUtils.urlClean(aFileName));
    try
    {
      return new ReporterFileWriter(fullName);
    }
    catch (IOException e)
    {
      // A failed open is logged and turned into null, which callers treat as having no file:
      // enableGlobalTrace leaves the trace off, and the constructor sets mWasEnabled to false.
      oLog.error("Cannot open database trace file " + fullName, e);
      return null;
    }
  }

  // the current time stamp without its separators, as a file name takes it
  private static String fileStamp()
  {
    String stamp = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
    StringBuilder result = new StringBuilder(stamp.length());
    for (int i = 0; i < stamp.length(); i++)
    {
      char c = stamp.charAt(i);
      // Every character that is not a letter or digit becomes '_', so separators such as ':' or '
      // ' never reach the file name. The length stays the same.
      result.append(Character.isLetterOrDigit(c) ? c : '_');
    }
    return result.toString();
  }

  /**
   * @return whether the requestor of the database's thread has its own DB trace on
   *         (pyDBTraceEnabled).
   */
  static boolean requestorEnabled(EngineDatabase aDB)
  {
    // Each missing link (database, thread or requestor page) answers false instead of failing.
    if (aDB == null)
      return false;
    PRThread thread = aDB.getThread();
    if (thread == null)
      return false;
    ClipboardPage req = thread.getRequestorPage();
    if (req == null)
      return false;
    return StringUtils.interpretBoolean(req.getString("pyDBTraceEnabled"));
  }

  /**
   * @return whether actions go to a trace file: global statistics or the requestor's DB trace.
   */
  static boolean reporterEnabledFile(EngineDatabase aDB)
  {
    // The || short-circuits, so while global statistics are on the requestor page is never read.
    return RECORD_GLOBAL_STATS || requestorEnabled(aDB);
  }

  /**
   * @return whether actions are reported at all: to a trace file, or to a tracer session that
   *         watches the requestor.
   */
  public static boolean reporterEnabled(EngineDatabase aDB)
  {
    if (reporterEnabledFile(aDB))
      return true;
    // A tracer session is looked up only when no file is in use. Without a thread there is no
    // requestor to watch.
    if (aDB == null || aDB.getThread() == null)
      return false;
    return PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(aDB.getThread().getRequestor(), null) != null;
  }

  /** Replaces tabs and other control characters with spaces so the text stays in one column. */
  static String removeDelim(String aText)
  {
    // Fast path: text with no tab, LF or CR is returned as the same string.
    if (aText.indexOf(DELIM) == -1 && aText.indexOf('\n') == -1 && aText.indexOf('\r') == -1)
      return aText;
    StringBuilder result = new StringBuilder(aText.length());
    for (int charIdx = 0; charIdx < aText.length(); charIdx++)
    {
      final char thisChar = aText.charAt(charIdx);
      // Once copying starts, every ISO control character becomes a space, not only the three
      // checked above: "a\tb\nc" becomes "a b c".
      result.append(Character.isISOControl(thisChar) || thisChar == DELIM ? ' ' : thisChar);
    }
    return result.toString();
  }

  @Override
  public IAction createAction(long aConnectionID, PRThread aThread, ReporterOperation aOp, int aSize, String aSQL, String aSQLOperation,
    String aDBName, String aTableName, List aInserts, String aClass, String aNote)
  {
    // The action is built and handed this reporter whether or not any tracing is on.
    return new Action(aConnectionID, aThread, aOp, aSize, aSQL, aSQLOperation, aDBName, aTableName, aInserts, aClass, aNote, this);
  }

  @Override
  public Throwable getCreatedStackTrace()
  {
    return mCreatedStackTrace;
  }

  @Override
  public boolean isInDBTrace()
  {
    // Evaluated anew on each call, so it follows global statistics and pyDBTraceEnabled as they
    // stand now, not as they stood when the reporter was built.
    return reporterEnabledFile(mDB);
  }
}
