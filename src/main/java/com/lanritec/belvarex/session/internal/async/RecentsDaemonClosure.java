/*
 * A comparator over map entries of recents pages, comparing their pxUpdateDateTime values through
 * the engine's date-time utilities.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders recents entries by their update time, most recently updated first, so that
 * RecentsDaemon keeps the newest ones when it caps the recents of an operator.
 */
final class RecentsDaemonClosure implements Comparator<Map.Entry<String, ClipboardPage>>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final RecentsDaemon mDaemon;

  RecentsDaemonClosure(RecentsDaemon aDaemon)
  {
    mDaemon = aDaemon;
  }

  public int compare(Map.Entry<String, ClipboardPage> aFirst, Map.Entry<String, ClipboardPage> aSecond)
  {
    // dateTimeDifference gives the second time less the first: negative when the first entry is
    // the newer one, which then sorts first.
    double difference = PREngineProvider.getExec().getDateTimeUtils().dateTimeDifference(
        aFirst.getValue().getString("pxUpdateDateTime"), aSecond.getValue().getString("pxUpdateDateTime"), "S");
    // Only the sign is kept: if the first entry was updated 30 later in the "S" unit, the
    // difference is -30 and the result -1; equal times give 0.
    return Double.compare(difference, 0d);
  }
}
