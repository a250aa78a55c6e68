/*
 * Feeds mocked requestor passivation events to PALPlatformEventObserver and reads the statistics
 * it updates in the requestor's PAL. The PAL mock hands out one stored counter per statistic,
 * created on first lookup. Each later lookup therefore gets the same object, which builds up
 * across events. Three events, one of them for removal, are checked against the expected counts,
 * sizes and average.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALCountAverage;
import com.lanritec.belvarex.monitor.external.pal.PALStatType;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticValue;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationMetric;
import com.lanritec.belvarex.monitor.internal.observability.pojo.PassivationReason;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A requestor's passivations are recorded in its PAL: count, on-demand count and data size as
 * average, last and peak; a passivation for removal is not.
 */
public class PALPlatformEventObserverTest {

    /**
     * Counter per statistic, created when the observer first asks for it.
     */
    private final Map<PALStatistic, PALStatisticValue> values = new HashMap<>();
    private final PALStatisticFinder finder = PALStatisticFinderImpl.getInstance();

    @Test
    public void passivationsUpdateTheRequestorsPAL() {
        IPAL pal = mock(IPAL.class);
        // Statistics of type oAverageCount get a PALCountAverageImpl, the others a PALCountImpl.
        when(pal.getStatVal(any(PALStatistic.class))).thenAnswer(inv -> {
            PALStatistic stat = inv.getArgument(0);
            return values.computeIfAbsent(stat, s -> s.getType() == PALStatType.oAverageCount
                    ? new PALCountAverageImpl() : new PALCountImpl());
        });
        IPRRequestor requestor = mock(IPRRequestor.class);
        when(requestor.getPAL()).thenReturn(pal);
        // The observer receives the finder through a supplier, and the test reads values with the
        // same finder instance.
        PALPlatformEventObserver observer = new PALPlatformEventObserver(() -> finder);

        observer.visit(passivation(requestor, PassivationReason.REQUEST, 3000));
        observer.visit(passivation(requestor, PassivationReason.INACTIVITY, 1000));
        // The REMOVAL event is left out of every statistic, so only sizes 3000 and 1000 count.
        observer.visit(passivation(requestor, PassivationReason.REMOVAL, 9000));

        // Count 2 excludes the removal. On-demand 1 is the REQUEST event alone. Last is 1000 from
        // the INACTIVITY event, peak is 3000, and the average is (3000 + 1000) / 2 = 2000.
        assertEquals(2, count(finder.getPassivationCount()));
        assertEquals(1, count(finder.getPassivationOnDemandCount()));
        assertEquals(1000, count(finder.getPassivationSizeLast()));
        assertEquals(3000, count(finder.getPassivationSizePeak()));
        assertEquals(2000, ((PALCountAverage) values.get(finder.getPassivationSizeAverage())).getAverage());
    }

    /**
     * Throws NullPointerException for a statistic the observer never looked up.
     */
    private int count(PALStatistic stat) {
        return ((PALCount) values.get(stat)).getCount();
    }

    private static RequestorPassivationEvent passivation(IPRRequestor requestor, PassivationReason reason, long size) {
        RequestorPassivationEvent event = mock(RequestorPassivationEvent.class);
        when(event.getRequestor()).thenReturn(requestor);
        when(event.getReason()).thenReturn(reason);
        // The metric is stamped with the current time and carries the given size.
        when(event.getMetric()).thenReturn(new PassivationMetric(System.currentTimeMillis(), null, size));
        return event;
    }
}
