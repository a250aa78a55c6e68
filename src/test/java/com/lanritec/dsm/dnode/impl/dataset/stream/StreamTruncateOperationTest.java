/*
 * Drives StreamTruncateOperation through a StreamAPI over a mocked StreamSPI that refuses every
 * delete. It checks that await fails with a fixed message naming the stream, and that the one
 * request sent asks to delete only the data of stream events.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.request.DeleteStreamRequest;
import com.lanritec.fnx.stream.spi.response.DeleteStreamResponse;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class StreamTruncateOperationTest {

    @Test
    public void aTruncateAsksForTheStreamsDataOnlyAndARefusalEndsInAnError() {
        StreamSPI spi = mock(StreamSPI.class);
        // A future already completed with DeleteStreamResponse(false) makes the refusal immediate,
        // so await does not block.
        when(spi.execute(any(DeleteStreamRequest.class))).thenReturn(CompletableFuture.completedFuture(new DeleteStreamResponse(false)));
        try {
            new StreamTruncateOperation(new StreamAPI(spi), "events").truncate().await(mock(PublicAPI.class));
            // Reached only if await returns normally despite the refusal.
            fail("a refused truncate must fail");
        } catch (RuntimeException e) {
            // The failure can arrive wrapped; the loop walks down the causes until it reaches an
            // IllegalStateException or the innermost cause, whose message is then compared.
            Throwable cause = e;
            while (cause.getCause() != null && !(cause instanceof IllegalStateException)) {
                cause = cause.getCause();
            }
            assertEquals("Stream [events] could not be truncated", cause.getMessage());
        }
        ArgumentCaptor<DeleteStreamRequest> request = ArgumentCaptor.forClass(DeleteStreamRequest.class);
        // verify without times also asserts that execute was called exactly once.
        verify(spi).execute(request.capture());
        assertEquals("events", request.getValue().getStreamName());
        assertTrue(request.getValue().isDataOnly());
    }
}
