/*
 * Checks ResponseBucketImpl over a real ResponseQueueCache and JobState. The test marks nodes as
 * replied on the JobState and offers their responses on the cache queue for job1, and the bucket
 * reads from that queue. After ackTimeoutPassed the set of nodes to wait for is fixed, so the
 * bucket expects exactly one final response from each node that replied before it.
 */
package com.lanritec.platform.remoteexecution.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.ResponseMessage.ResponseType;
import com.lanritec.platform.remoteexecution.internal.management.JobState;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/**
 * The responses of a request sent to every node: those of the nodes that answered before the
 * acknowledgement timeout are handed out, then none more are expected; a job timeout ends them.
 */
public class ResponseBucketTest {

    /**
     * Shared by the bucket and the reply helper, so whatever reply offers is what the bucket gets.
     */
    private final ResponseQueueCache<String> cache = new ResponseQueueCache<>();

    private JobState job(String id) {
        RequestMessage<?, ?> request = mock(RequestMessage.class);
        when(request.getUniqueJobID()).thenReturn(id);
        when(request.getRequestingNode()).thenReturn("here");
        return new JobState(null, request, false);
    }

    private void reply(JobState state, String node, String value, Exception failure) {
        state.onReplyReceived(node);
        // Always offers on the job1 queue, whatever id the state was built with; both tests use
        // job1.
        cache.getQueue("job1").offer(new ResponseMessage<>(value, node, "job1", failure, ResponseType.FINAL_RESPONSE, false));
    }

    @Test
    public void responsesOfTheNodesThatAnswered() throws Exception {
        JobState state = job("job1");
        ResponseBucketImpl<String> bucket = new ResponseBucketImpl<>(cache, state, mock(Diagnostic.class));
        reply(state, "n1", "one", null);
        // n2 counts as replied but offers nothing, so its response has to arrive later.
        state.onReplyReceived("n2"); // acknowledged, its response comes later
        state.ackTimeoutPassed();

        assertTrue(bucket.expectingResponses());
        // one is already queued, so get returns at once.
        assertEquals("one", bucket.get());
        // n2's response comes from another thread, so the get below has to wait for it.
        new Thread(() -> cache.getQueue("job1").offer(
                new ResponseMessage<>("two", "n2", "job1", null, ResponseType.FINAL_RESPONSE, false))).start();
        assertTrue(bucket.expectingResponses());
        assertEquals("two", bucket.get());
        // Both nodes that replied have given a final response, so none more are expected.
        assertFalse(bucket.expectingResponses());
        // The job's queue is removed from the cache once the bucket is done with it.
        assertNull(cache.getQueueIfPresent("job1"));
    }

    @Test
    public void aJobTimeoutEndsTheResponses() throws Exception {
        JobState state = job("job1");
        ResponseBucketImpl<String> bucket = new ResponseBucketImpl<>(cache, state, mock(Diagnostic.class));
        state.onReplyReceived("n1");
        state.onReplyReceived("n2");
        state.ackTimeoutPassed();
        // The failing response comes from here, the requesting node, and carries a
        // TimeoutException.
        reply(state, "here", null, new TimeoutException("late"));
        try {
            // get wraps that failure in an ExecutionException.
            bucket.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        }
        // Nothing more is expected, although n1 and n2 never sent a response.
        assertFalse(bucket.expectingResponses());
    }

    @Test
    public void anInterruptedWaitForAResponseThrows() throws Exception {
        ResponseFuture<String> future = new ResponseFuture<>(cache, "job2", null, mock(Diagnostic.class));
        // The interrupt flag is set before get and nothing is queued for job2, so get must throw
        // InterruptedException.
        Thread.currentThread().interrupt();
        try {
            future.get();
            fail();
        } catch (InterruptedException expected) {
        }
    }
}
