/*
 * Checks how KafkaResumableFeature turns stored offset strings into positions, and what its lag
 * detector reports when no broker can be reached.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;

import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.dsm.kafka.impl.KafkaConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collections;

import org.junit.Test;

public class KafkaResumableFeatureTest {

    @Test
    public void theEndAndStartOffsetsReadBackAsTheSharedMarkersOthersAsTheirOffset() {
        // Parsing positions works here without an instance, so null is passed.
        KafkaResumableFeature feature = new KafkaResumableFeature(null, "events");
        // The offsets -1 and -2 map to the shared END and START objects, checked by identity; any
        // other number, such as 7, becomes a KafkaPosition holding that value.
        assertSame(KafkaResumableFeature.END, feature.position("-1"));
        assertSame(KafkaResumableFeature.START, feature.position("-2"));
        assertEquals(7L, ((KafkaResumableFeature.KafkaPosition) feature.position("7")).getPosition());
    }

    @Test
    public void theLagIsUnknownWhenNoBrokerAnswersWithinTheRequestTimeout() {
        // Nothing listens on port 1: the consumer's lookups time out after the request timeout.
        KafkaInstance instance = new KafkaInstance("test", Collections.singletonList("localhost:1"), KafkaConfig.DEFAULT);
        KafkaResumableFeature feature = new KafkaResumableFeature(instance, "events");
        // Partition "0" has a stored offset of "5"; the broker lookup for it cannot succeed.
        long lag = feature.lagDetector().get().compute(mock(PublicAPI.class), ImmutableMap.of("0", "5"), 300);
        // -1 is what the detector returns when the lag cannot be computed.
        assertEquals(-1L, lag);
    }
}
