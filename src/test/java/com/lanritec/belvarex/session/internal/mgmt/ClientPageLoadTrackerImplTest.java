/*
 * Ends a client page load on a tracker whose statistics come from mocked PAL lookups. The finder
 * names the client load count and elapsed statistics, and the PAL maps them to working count and
 * duration objects. A mocked LU statistic receives the recorded elapsed value. The cookie's
 * completed token matches the tracker's, so endPageLoad records the 120 total duration.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatName;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.internal.pal.PALCountImpl;
import com.lanritec.belvarex.monitor.internal.pal.PALElapsedDurationImpl;

import org.junit.Test;

/**
 * The end of a client page load records its duration in the PAL.
 */
public class ClientPageLoadTrackerImplTest
{
  @Test
  public void pageLoadWithoutServerInteractionIsRecorded() throws Exception
  {
    IPAL pal = mock(IPAL.class);
    PALStatisticFinder finder = mock(PALStatisticFinder.class);
    PALStatistic countStat = mock(PALStatistic.class);
    PALStatistic elapsedStat = mock(PALStatistic.class);
    // Real statistic objects rather than mocks, so the tracker's updates act on working values.
    PALCountImpl count = new PALCountImpl();
    PALElapsedDurationImpl elapsed = new PALElapsedDurationImpl();
    when(finder.getClientLoadCount()).thenReturn(countStat);
    when(finder.getClientLoadElapsed()).thenReturn(elapsedStat);
    when(pal.getStatVal(countStat)).thenReturn(count);
    when(pal.getStatVal(elapsedStat)).thenReturn(elapsed);
    LUStatistic stats = mock(LUStatistic.class);
    when(pal.getLUStatistic()).thenReturn(stats);

    // The third argument carries token T1, which the cookie's completedToken must match.
    ClientPageLoadTrackerImpl tracker = new ClientPageLoadTrackerImpl(pal, finder, "itkn=T1");
    ClientPageLoadTrackerCookieParser cookie = new ClientPageLoadTrackerCookieParser();
    cookie.completedToken = "T1";
    cookie.totalDuration = 120;

    assertTrue(tracker.endPageLoad(cookie, pal, finder, 5000));
    verify(stats).setLUStatistic(LUStatName.pxClientLoadElapsed, 120);
  }
}
