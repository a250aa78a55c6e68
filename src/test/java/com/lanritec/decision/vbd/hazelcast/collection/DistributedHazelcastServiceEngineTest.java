/*
 * Runs the Hazelcast-backed value store against one standalone member shared by all tests. Five
 * Actuals records are inserted before each test, and the tests check grouped queries, day-level
 * aggregation and browsing. Times are in milliseconds with DAY as one day, so the fixtures fall on
 * days 10, 11 and 30.
 */
package com.lanritec.decision.vbd.hazelcast.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DistributedHazelcastServiceEngineTest {

    private static final long DAY = 24L * 3600 * 1000;

    private static HazelcastInstance hazelcast;
    private DistributedHazelcastServiceEngine engine;

    @BeforeClass
    public static void startMember() {
        Config config = new Config("vbd-test");
        config.setProperty("hazelcast.logging.type", "none");
        // Multicast and TCP/IP joining are off, so the member forms a cluster of its own and never
        // joins another one on the network.
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
        hazelcast = Hazelcast.newHazelcastInstance(config);
    }

    @AfterClass
    public static void stopMember() {
        hazelcast.shutdown();
    }

    @Before
    public void emptyStore() {
        engine = new DistributedHazelcastServiceEngine();
        engine.start(hazelcast);
        // The member outlives each test, so stored collections are wiped before the five fixtures
        // go in. Otherwise records from an earlier test would change every count.
        engine.deleteAllCollections();
        engine.insert(
                record("1", 10 * DAY + 1000, "Sales", "Cards", "Gold", 10),
                record("2", 10 * DAY + 2000, "Sales", "Cards", "Silver", 5),
                record("3", 10 * DAY + 3000, "Sales", "Loans", "Home", 7),
                record("4", 11 * DAY, "Retention", "Cards", "Gold", 2),
                record("5", 30 * DAY, "Sales", "Cards", "Gold", 100));
    }

    @Test
    public void queryGroupsInsertedRecordsByLevelsWithinItsTimeRange() {
        Query query = new Query("Actuals", new GroupByLevels[]{new GroupByLevels("Proposition", "pyIssue", "pyGroup")},
                new String[]{"pyValue"}, new TimeRange(10 * DAY, 20 * DAY), null);

        QueryResult result = engine.query(query);

        // Three groups: Sales/Cards with records 1 and 2 (10 + 5 = 15), Sales/Loans with record 3
        // (7), and Retention/Cards with record 4 (2).
        assertEquals(3, result.size());
        assertEquals(2, result.getRow("Sales", "Cards").getCount());
        assertEquals(15d, result.getRow("Sales", "Cards").getSum("pyValue"), 0d);
        assertEquals(7d, result.getRow("Sales", "Loans").getSum("pyValue"), 0d);
        assertEquals(2d, result.getRow("Retention", "Cards").getSum("pyValue"), 0d);
        // A collection holding no records gives no row.
        assertNull(engine.query(new Query("Unknown", new GroupByLevels[0], new String[0], null, null)).getRow());
    }

    @Test
    public void aggregationFoldsRecordsOfOneDayWithEqualDimensionsAndKeepsTheSums() {
        Map<String, String> settings = new HashMap<>(CollectionConfiguration.getDefaultCollectionConfiguration("Actuals").asMap());
        // Names pyValue as the measurement to keep when records are folded, written as a JSON
        // array of names.
        settings.put(CollectionConfiguration.AGGREGATION_MEASUREMENTS, "[\"pyValue\"]");
        engine.updateCollectionConfiguration(new CollectionConfiguration("Actuals", settings));
        // Record 6 shares day 10 and every dimension with record 1, so these two are the only pair
        // that can be folded.
        engine.insert(record("6", 10 * DAY + 5000, "Sales", "Cards", "Gold", 1));

        engine.aggregateCollections("Actuals");

        Query byName = new Query("Actuals", new GroupByLevels[]{new GroupByLevels("Proposition", "pyIssue", "pyGroup", "pyName")},
                new String[]{"pyValue"}, null, null);
        QueryResult result = engine.query(byName);
        // Six records minus the folded pair leave 5 stored records.
        assertEquals(5, engine.browseCollection(com.lanritec.decision.vbd.browse.BrowseToken.first(100), "Actuals").getRecords().size());
        // Count 2 is the folded day-10 record plus record 5 at day 30. The sum 10 + 1 + 100 = 111
        // keeps every value.
        assertEquals(2, result.getRow("Sales", "Cards", "Gold").getCount());
        assertEquals(111d, result.getRow("Sales", "Cards", "Gold").getSum("pyValue"), 0d);
    }

    @Test
    public void browsingShowsARecordInsertedWithoutAnId() {
        // A null id is accepted, and the record is stored as its own entry, making six.
        engine.insert(record(null, 12 * DAY, "Sales", "Cards", "Gold", 3));

        assertEquals(6, engine.browseCollection(com.lanritec.decision.vbd.browse.BrowseToken.first(100), "Actuals").getRecords().size());
    }

    /**
     * Every fixture goes into the Actuals collection with the same four fields.
     */
    private static VBDRecord record(String id, long time, String issue, String group, String name, int value) {
        Map<String, Object> values = new HashMap<>();
        values.put("pyIssue", issue);
        values.put("pyGroup", group);
        values.put("pyName", name);
        values.put("pyValue", value);
        return new VBDRecord("Actuals", id, time, values);
    }
}
