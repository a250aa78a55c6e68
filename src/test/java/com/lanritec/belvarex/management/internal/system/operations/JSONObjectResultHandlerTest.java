/*
 * Merges per-node results from JSONObjectResultHandler into one JSON text keyed by the operation
 * name, then checks that the failing node is reported under its own id with its exception message.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class JSONObjectResultHandlerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void multiNodeResultReportsTheNodeThatFailed() {
        JSONObject purged = new JSONObject();
        purged.put("purged", Boolean.TRUE);
        Map<String, PegaManagementStringResult> results = new LinkedHashMap<>();
        results.put("node-a", new JSONObjectResultHandler("purged", "purge failed", "node-a").onSuccess(purged));
        // This handler is built with node-a, yet the entry must report node-b, so the reported id
        // comes from the map key.
        results.put("node-b", new JSONObjectResultHandler("purged", "purge failed", "node-a").onError(new RuntimeException("disk full")));

        PegaManagementStringResult result = JSONObjectResultHandler.getMultiNodeOperationResult(results, "purge");

        // One array entry per map entry, in map order. This is why a LinkedHashMap is used and
        // index 1 is node-b.
        JSONArray nodes = (JSONArray) ((JSONObject) JSONValue.parse(result.getResult())).get("purge");
        assertEquals(2, nodes.size());
        JSONObject failed = (JSONObject) nodes.get(1);
        assertEquals("node-b", failed.get("nodeId"));
        assertEquals("disk full", ((JSONObject) ((JSONArray) failed.get("error")).get(0)).get("errorMessage"));
    }
}
