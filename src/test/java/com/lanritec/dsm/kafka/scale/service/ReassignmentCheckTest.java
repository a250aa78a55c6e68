/*
 * Tests ReassignmentProcessor.ReassignmentCheck. On each call, detectedNodeEvent compares the
 * requested assignment with the topic's current replicas and the online brokers, as read through a
 * mocked KafkaCharlatanService. The check keeps state between calls: an end state seen once gives
 * null and is reported only if it still holds on the next call. Because the stubs are read on
 * every call, restubbing between calls shows the check a changed cluster.
 */
package com.lanritec.dsm.kafka.scale.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.charlatan.watches.dao.NodeUpdateDao;
import com.lanritec.dsm.kafka.impl.bean.Broker;
import com.lanritec.dsm.kafka.impl.bean.TopicData;
import com.lanritec.dsm.kafka.scale.bean.TopicPartition;
import com.lanritec.dsm.kafka.scale.bean.TopicsAssignments;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReassignmentCheckTest {

    /**
     * Shared by the helper and the tests, so restubbing it changes what an existing check sees on
     * its next call.
     */
    private final KafkaCharlatanService kafka = mock(KafkaCharlatanService.class);

    /** Requests topic t, partition 0 on brokers 1 and 2, while the brokers given are online. */
    private ReassignmentProcessor.ReassignmentCheck check(List<Integer> currentReplicas, Integer... onlineBrokers) throws Exception {
        ReassignmentProcessor processor = new ReassignmentProcessor(kafka, mock(NodeUpdateDao.class));
        // The request is set directly on the field: topic t, partition 0, replicas 1 and 2.
        processor.requestedTopicAssignment = new TopicsAssignments(Collections.singletonList(new TopicPartition("t", 0, Arrays.asList(1, 2))));
        Map<Integer, Broker> online = new HashMap<>();
        for (Integer broker : onlineBrokers) {
            online.put(broker, mock(Broker.class));
        }
        // The reassignment request node exists, so a reassignment still counts as requested.
        when(kafka.existsNode(ReassignmentProcessor.REASSIGN_PARTITIONS_PATH)).thenReturn(true);
        when(kafka.getOnlineBrokers()).thenReturn(online);
        when(kafka.getMarkedForDeletionTopics()).thenReturn(Collections.<String>emptySet());
        // Partition "0" of topic t reports the given replicas as current.
        when(kafka.getTopicsDescriptions()).thenReturn(Collections.singletonMap("t",
                new TopicData(1, Collections.singletonMap("0", currentReplicas))));
        // Created as an inner instance of this processor, so it reads the processor's requested
        // assignment.
        return processor.new ReassignmentCheck(0);
    }

    @Test
    public void aReassignmentLeftInAnEndStateIsReportedOnTheNextCheck() throws Exception {
        // Replicas already equal the requested [1, 2] and both brokers are online, yet the request
        // node remains; the first call only records this, and the second reports it as hanging.
        ReassignmentProcessor.ReassignmentCheck done = check(Arrays.asList(1, 2), 1, 2);
        assertNull(done.detectedNodeEvent());
        assertEquals(ReassignmentProcessor.Event.HangingReassignmentDetected, done.detectedNodeEvent());

        // Replicas [1] with broker 2 offline cannot reach the request; seen twice, this is
        // reported as failed.
        ReassignmentProcessor.ReassignmentCheck paused = check(Collections.singletonList(1), 1);
        assertNull(paused.detectedNodeEvent());
        assertEquals(ReassignmentProcessor.Event.ReassignmentFailed, paused.detectedNodeEvent());
    }

    @Test
    public void anOngoingReassignmentIsLeftToRunUntilItsRequestIsRemoved() throws Exception {
        // Replicas [1] with brokers 1 and 2 online: the reassignment can still progress, so
        // repeated checks report nothing.
        ReassignmentProcessor.ReassignmentCheck ongoing = check(Collections.singletonList(1), 1, 2);
        assertNull(ongoing.detectedNodeEvent());
        assertNull(ongoing.detectedNodeEvent());

        // Once the request node is gone, the next check reports completion.
        when(kafka.existsNode(ReassignmentProcessor.REASSIGN_PARTITIONS_PATH)).thenReturn(false);
        assertEquals(ReassignmentProcessor.Event.ReassignmentCompleted, ongoing.detectedNodeEvent());
    }

    @Test
    public void anEndStateSeenAgainAfterProgressIsReportedOnlyWhenItHoldsAgain() throws Exception {
        ReassignmentProcessor.ReassignmentCheck check = check(Arrays.asList(1, 2), 1, 2);
        assertNull(check.detectedNodeEvent());

        // Moving back to replicas [1] counts as progress and clears the end state recorded by the
        // earlier call.
        when(kafka.getTopicsDescriptions()).thenReturn(Collections.singletonMap("t",
                new TopicData(1, Collections.singletonMap("0", Collections.singletonList(1)))));
        assertNull(check.detectedNodeEvent());

        when(kafka.getTopicsDescriptions()).thenReturn(Collections.singletonMap("t",
                new TopicData(1, Collections.singletonMap("0", Arrays.asList(1, 2)))));
        // The end state is seen again, so it needs a fresh confirming call before it is reported.
        assertNull(check.detectedNodeEvent());
        assertEquals(ReassignmentProcessor.Event.HangingReassignmentDetected, check.detectedNodeEvent());
    }
}
