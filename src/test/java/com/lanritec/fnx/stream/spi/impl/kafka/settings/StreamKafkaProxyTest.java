/*
 * Checks StreamKafkaProxy's mapping between stream names and topic names under a pattern. Requests
 * forwarded to the broker carry the topic name, and topic listings come back as stream names, with
 * topics that do not fit the pattern dropped.
 */
package com.lanritec.fnx.stream.spi.impl.kafka.settings;

import static org.junit.Assert.assertEquals;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.request.GetAllStreamsRequest;
import com.lanritec.fnx.stream.spi.request.GetStreamPartitionsRequest;
import com.lanritec.fnx.stream.spi.response.GetAllStreamsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class StreamKafkaProxyTest {

    /** A broker with a few topics that records the requests it gets. */
    private final List<Request<?>> received = new ArrayList<>();
    private final StreamSPI broker = new StreamSPI() {
        @Override
        public void closeResources() {
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Response> CompletableFuture<T> execute(Request<T> request) {
            received.add(request);
            // Every request gets the same listing whatever its type; the cast holds for the
            // listing request, and the partitions request's response is never read.
            return CompletableFuture.completedFuture((T) new GetAllStreamsResponse(
                    Arrays.asList("pega-events", "other-app-topic", "pega-dataflow-runs")));
        }
    };

    @Test
    public void streamNamesBecomeTopicsOfThePatternAndOnlyThoseTopicsAreListed() {
        StreamKafkaProxy proxy = new StreamKafkaProxy("pega-{stream.name}", broker);

        // Its response is ignored; only the forwarded request is inspected.
        proxy.execute(new GetStreamPartitionsRequest("events"));
        GetAllStreamsResponse streams = proxy.execute(new GetAllStreamsRequest()).join();

        assertEquals("pega-events", ((GetStreamPartitionsRequest) received.get(0)).getStreamName());
        // other-app-topic does not fit the pattern and is left out; the other two lose the
        // pattern's prefix.
        assertEquals(Arrays.asList("events", "dataflow-runs"), streams.getStreams());
    }
}
