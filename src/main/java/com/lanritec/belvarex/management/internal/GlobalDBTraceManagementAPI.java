/*
 * Turns the node's global database trace on and off for a management bean, and reports its state.
 * Enable and disable hand their work to the monitor's GlobalDBTraceUtil and then call
 * ShowGlobalDBTraceStatus, so every operation answers with the same XML status element. The state
 * is never stored here: the trace file name is read back from the utility on each call.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.database.GlobalDBTraceUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

/**
 * Operations of the GlobalDBTraceManagement bean: the node's global database trace (every
 * requestor's database actions written to one file) turned on, off, and its state.
 */
public class GlobalDBTraceManagementAPI extends ManagementAPIHelper
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final String GLOBAL_DB_TRACE = "GlobalDBTrace";

  public static String ShowGlobalDBTraceStatus()
  {
    // The file name is the only signal of state: null means no trace runs. File is written as an
    // empty element rather than left out, so the reply always holds both Enabled and File.
    String file = traceUtil().getGlobalDBTraceFile();
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, GLOBAL_DB_TRACE);
    appendSimpleElement(sb, "Enabled", file != null);
    appendSimpleElement(sb, "File", file == null ? "" : file);
    finish(sb, GLOBAL_DB_TRACE);
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * @param traceEvents the operations to trace, separated by ";" (all when empty)
   * @param dumpStackTrace the operations whose stack trace is written too, in the same form
   */
  public static String EnableGlobalDBTrace(String traceEvents, String dumpStackTrace)
  {
    // Blank arguments reach the trace utility as null, never as an empty string. For example, "  "
    // becomes null, which by the javadoc means all operations, and " open;close " becomes
    // "open;close".
    traceUtil().enableGlobalDBTrace(emptyToNull(traceEvents), emptyToNull(dumpStackTrace));
    return ShowGlobalDBTraceStatus();
  }

  public static String DisableGlobalDBTrace()
  {
    traceUtil().disableGlobalDBTrace();
    return ShowGlobalDBTraceStatus();
  }

  private static String emptyToNull(String aValue)
  {
    return aValue == null || aValue.trim().length() == 0 ? null : aValue.trim();
  }

  private static GlobalDBTraceUtil traceUtil()
  {
    return PREngineProvider.getMon().getGlobalDBTraceUtil();
  }
}
