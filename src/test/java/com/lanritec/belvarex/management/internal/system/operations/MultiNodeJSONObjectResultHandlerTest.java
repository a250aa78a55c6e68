/*
 * Drives AppCentricCacheManagementAPI.clearCacheOnAllNodes against a canned cluster and checks the
 * JSON envelope MultiNodeJSONObjectResultHandler builds from the per-node answers. The envelope
 * holds an overall status, the serving node, the successful results, a self link and an error
 * entry per failed node. A second test feeds the handler directly, showing that all successes
 * yield SUCCESS and that an answer holding an Error object counts as a failure.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class MultiNodeJSONObjectResultHandlerTest {

    /** The app-centric cache API with the cluster's answers given per node. */
    private static class ClusterOf extends AppCentricCacheManagementAPI {
        /**
         * The per-node answers executeOnAllNodes returns, whatever the job.
         */
        private final Map<String, ResultFromOneNode<? extends Serializable>> answers;

        /**
         * node-a is the serving node, which the envelope reports as servedBy.
         */
        ClusterOf(Map<String, ResultFromOneNode<? extends Serializable>> answers) {
            super(null, "node-a");
            this.answers = answers;
        }

        /**
         * Grants every operation, so the call reaches the cluster step.
         */
        @Override
        public boolean haveAccess(SystemOperation operationName) {
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <T extends SystemOperationsJobInput, R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnAllNodes(
                JobInformation<T, R> remoteJobInfo, boolean skipSecurityCheck) {
            // The raw cast returns the same map for whatever result type the caller asks for.
            return (Map) answers;
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject cleared() {
        JSONObject result = new JSONObject();
        result.put("cleared", Boolean.TRUE);
        // Each node answer carries HTTP_STATUS, but the merged result leaves it out: node-a's
        // entry reads {"nodeId":"node-a","cleared":true}.
        result.put(JSONObjectResultHandler.HTTP_STATUS, 200);
        return result;
    }

    @Test
    public void clearOnAllNodesIsPartialWhenOneNodeFails() {
        Map<String, ResultFromOneNode<? extends Serializable>> answers = new LinkedHashMap<>();
        answers.put("node-a", new ResultFromOneNode<>(cleared(), ResultFromOneNode.Status.SUCCESS));
        // A failed node's answer is a plain string, the reason.
        answers.put("node-b", new ResultFromOneNode<>("timed out", ResultFromOneNode.Status.FAIL));

        PegaManagementStringResult result = new ClusterOf(answers).clearCacheOnAllNodes();

        // One success and one failure give PARTIAL and status 207. The envelope is then in the
        // message, and the result is null.
        assertEquals(Status.PARTIAL, result.getStatus());
        assertNull(result.getResult());
        JSONObject envelope = (JSONObject) JSONValue.parse(result.getMessage());
        assertEquals(207L, envelope.get("status"));
        assertEquals("node-a", envelope.get("servedBy"));
        JSONObject data = (JSONObject) envelope.get("data");
        assertEquals(JSONValue.parse("[{\"nodeId\":\"node-a\",\"cleared\":true}]"), data.get("result"));
        assertEquals("/api/v1/nodes/all/caches/aba/clear",
                ((JSONObject) ((JSONObject) data.get("_links")).get("self")).get("href"));
        JSONObject error = (JSONObject) ((JSONArray) envelope.get("error")).get(0);
        assertEquals("node-b", error.get("nodeId"));
        // Built from the node id and the failed answer's string.
        assertEquals("Exception happened at remote node node-b, error: timed out", error.get("errorMessage"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void allNodesAnsweringIsSuccessAndAnErrorAnswerCountsAsFailure() {
        // The second argument is null here. With two successful nodes, the status is SUCCESS and
        // both entries are listed.
        MultiNodeJSONObjectResultHandler all = new MultiNodeJSONObjectResultHandler("node-a", null);
        all.onSuccess(cleared(), "node-a");
        all.onSuccess(cleared(), "node-b");
        PegaManagementStringResult ok = all.getResult();
        assertEquals(Status.SUCCESS, ok.getStatus());
        JSONObject data = (JSONObject) ((JSONObject) JSONValue.parse(ok.getResult())).get("data");
        assertEquals(2, ((JSONArray) data.get("result")).size());

        MultiNodeJSONObjectResultHandler none = new MultiNodeJSONObjectResultHandler("node-a", null);
        JSONObject refused = new JSONObject();
        JSONObject error = new JSONObject();
        error.put(JSONObjectResultHandler.HTTP_STATUS, 403);
        error.put("errorMessage", "no access");
        // Delivered through onSuccess, yet the Error object makes it a failure. Its 403 does not
        // carry over: the envelope's status is 500, and only nodeId and errorMessage are kept.
        refused.put("Error", error);
        none.onSuccess(refused, "node-b");
        PegaManagementStringResult failed = none.getResult();
        assertEquals(Status.FAIL, failed.getStatus());
        assertEquals(JSONValue.parse("{\"error\":[{\"nodeId\":\"node-b\",\"errorMessage\":\"no access\"}],\"servedBy\":\"node-a\",\"status\":500}"),
                JSONValue.parse(failed.getMessage()));
    }
}
