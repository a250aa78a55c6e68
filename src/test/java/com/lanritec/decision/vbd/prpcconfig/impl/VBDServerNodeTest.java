/*
 * Starts a real node backed by Hazelcast and sends it an insert request and a query request, each
 * passed through Java serialization the way it would cross the wire. The answer is checked in
 * application names, and the store itself is checked for stored column names. After the node shuts
 * down, a ping request has to fail with VBDServiceNotActiveException. The two tries must run in
 * this order, because the second one depends on the shutdown in the first one's finally block.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableBiMap;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.InsertClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.QueryClientRequestJob;
import com.lanritec.decision.vbd.client.request.ClientRequestFactory;
import com.lanritec.decision.vbd.hazelcast.HazelcastManager;
import com.lanritec.decision.vbd.hazelcast.client.request.HazelcastClientRequestFactory;
import com.lanritec.decision.vbd.node.VBDServerEngineManagerFactory;
import com.lanritec.decision.vbd.node.impl.PRPCVBDServiceActivity;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class VBDServerNodeTest {

    private final AppAttributeMapping mapping = new AppAttributeMappingImpl(
            ImmutableBiMap.of("Issue", "pyissue", "Value", "pyvalue"), new String[]{"Value"});

    @Test
    public void requestsSentToAServerNodeRunOnItsStoreInStoredColumnsUntilItShutsDown() throws Exception {
        Properties hazelcast = new Properties();
        // Gives the Hazelcast instance its own name and turns its logging off so the test output
        // stays quiet.
        hazelcast.setProperty(HazelcastManager.INSTANCE_NAME, "vbd-node-test");
        hazelcast.setProperty("hazelcast.logging.type", "none");
        Properties service = new Properties();
        // The node is told not to load on start, so its store holds only what this test inserts;
        // the count of 2 groups depends on that.
        service.setProperty(HazelcastManager.LOAD_ON_START, "false");
        HazelcastManager node = new HazelcastManager(new VBDServerEngineManagerFactory().createHazelcastEngine(), null, null,
                hazelcast, service, new PRPCVBDServiceActivity());
        ClientRequestFactory requests = new HazelcastClientRequestFactory();
        try {
            // The records use application names, and the request built with the mapping carries
            // them to the node, where they are written in stored names.
            new InsertClientRequestJob().execute(sent(requests.newInsertClientRequest(mapping,
                    new VBDRecord[]{record("1", "Sales", 10), record("2", "Sales", 5), record("3", "Retention", 7)})));
            // Groups by "Issue" alone with no filter, so both issues come back.
            Query query = new Query("Actuals", new GroupByLevels[]{new GroupByLevels("Proposition", "Issue")},
                    new String[]{"Value"}, null, null);

            QueryResult result = new QueryClientRequestJob().execute(sent(requests.newQueryClientRequest(mapping, query))).getResult();

            // Sales and Retention make two groups, and Sales sums 10 + 5 = 15.
            assertEquals(2, result.size());
            assertEquals(15d, result.getRow("Sales").getSum("Value"), 0d);
            // Reads the first page of up to 10 raw records straight from the engine; the key
            // "pyissue" shows that the insert stored the values under column names.
            assertTrue(node.getEngine().browseCollection(BrowseToken.first(10), "Actuals").getRecords().get(0)
                    .getValues().containsKey("pyissue"));
        } finally {
            // Shutting down in finally means the node stops even when an assertion fails, and the
            // ping check below relies on the node being down.
            node.shutdown();
        }
        try {
            requests.newPingClientRequest().execute();
            fail("a node that has shut down runs no requests");
        } catch (VBDServiceNotActiveException expected) {
            // the client moves on to another node
        }
    }

    /**
     * Builds a record the way a client would send it, with values under application names.
     */
    private static VBDRecord record(String id, String issue, int value) {
        Map<String, Object> values = new HashMap<>();
        values.put("Issue", issue);
        values.put("Value", value);
        return new VBDRecord("Actuals", id, 0L, values);
    }

    /** The request as the node receives it, after it went over the wire. */
    @SuppressWarnings("unchecked")
    private static <T extends Serializable> T sent(T request) throws Exception {
        // Writes the request to bytes and reads it back, so the job runs on a copy that crossed
        // Java serialization; if any field is not serializable, this throws before the job runs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(request);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }
}
