/*
 * Starts a loopback HTTP server that acts as a search cluster: it answers health, script and _bulk
 * requests and keeps every _bulk body. It then builds a real SearchConnectionManager and
 * SearchStore over an index name provider with the prefix tst. connect turns an end point into a
 * data source configuration and returns the connection the manager keeps for it. The tests check
 * how the end point chooses between HTTP and the embedded node, what a full or an interrupted
 * batch sends, and how the name provider treats an already prefixed name.
 */
package com.lanritec.platform.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestFailedException;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationDescriptor;
import com.lanritec.platform.datastore.connection.internal.config.search.SearchStore;
import com.lanritec.platform.datastore.connection.internal.search.SearchConnectionManager;
import com.lanritec.platform.datastore.connection.internal.search.SearchConnectionImpl;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.internal.ESIndexNameProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A search data source that names an end point is served over HTTP, one without by the embedded
 * node; over HTTP a full batch of documents goes out as one _bulk request under the prefixed index
 * name, and the items the cluster refuses count as failed.
 */
public class SearchOverHttpTest {

    /**
     * Every option and timeout takes its default value.
     */
    private static final ConnectorOptionProvider DEFAULT_OPTIONS = new ConnectorOptionProvider() {
        @Override
        public int provideIntegerOption(IntegerOptionDefinition option) {
            return option.getDefaultValue();
        }

        @Override
        public Duration provideTimeout(TimeoutDefinition timeout) {
            return timeout.getDefaultTimeout();
        }
    };

    /**
     * Filled by the server's handler thread, one entry per _bulk request, and read by the test
     * after the indexing call returns.
     */
    private final List<String> bulkBodies = new ArrayList<>();
    private HttpServer cluster;
    private ESIndexNameProvider names;
    private SearchConnectionManager manager;
    private SearchStore store;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress; a
        // backlog of 0 uses the system default.
        cluster = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cluster.createContext("/_cluster/health", exchange -> answer(exchange, "{\"status\":\"green\"}"));
        cluster.createContext("/_scripts/", exchange -> answer(exchange, "{\"found\":true}"));
        // Every _bulk request gets the same answer, whatever it held: item 1 indexed with status
        // 201 and item 2 refused with status 400.
        cluster.createContext("/_bulk", exchange -> {
            bulkBodies.add(read(exchange.getRequestBody()));
            answer(exchange, "{\"took\":1,\"errors\":true,\"items\":["
                + "{\"index\":{\"_index\":\"tst:work\",\"_id\":\"1\",\"status\":201}},"
                + "{\"index\":{\"_index\":\"tst:work\",\"_id\":\"2\",\"status\":400,\"error\":{\"type\":\"mapper_parsing_exception\"}}}]}");
        });
        cluster.start();
        // The prefix is tst, so the index work is named tst:work.
        names = new ESIndexNameProvider(() -> "tst");
        // Constructor arguments not needed on these paths are passed as null.
        manager = new SearchConnectionManager(new SearchBroker(null, names, DEFAULT_OPTIONS, null, null));
        store = new SearchStore(manager, names);
    }

    @After
    public void tearDown() {
        cluster.stop(0);
    }

    private SearchConnectionImpl connect(String endPoint) {
        DataSourceConfiguration configuration = store.buildConnectionConfiguration(
            new SearchConfigurationDescriptor(endPoint, null, null), DataSourcePurpose.STANDARD);
        return (SearchConnectionImpl) manager.get(configuration, null);
    }

    @Test
    public void endPointChoosesHttpAndTheConnectionIsKeptPerDataSource() {
        String endPoint = "http://localhost:" + cluster.getAddress().getPort();
        SearchConnectionImpl remote = connect(endPoint);
        assertFalse(remote.searchProvider().isEmbeddedMode());
        // The same end point gives back the same connection instance.
        assertSame(remote, connect(endPoint));
        // An empty end point gives a connection in embedded mode.
        assertTrue(connect("").searchProvider().isEmbeddedMode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fullBatchIsSentAsOneBulkRequestUnderThePrefixedIndex() {
        SearchConnectionImpl remote = connect("http://localhost:" + cluster.getAddress().getPort());
        remote.searchProvider().startSearch(new SettingsConfiguration());
        // With a batch of two, the first add only buffers the document and the second one sends
        // the batch.
        BulkIndexer indexer = remote.bulkIndexProvider().createInstance(2, false);
        JSONObject first = new JSONObject();
        first.put("pyID", "W-1");
        JSONObject second = new JSONObject();
        second.put("pyID", "W-2");

        // The first document only fills the batch, so no request goes out and the response is
        // empty.
        assertTrue(indexer.addToBulkRequest(new IndexContent(first, "work", "1")).isEmptyResponse());
        IndexResponse response = indexer.addToBulkRequest(new IndexContent(second, "work", "2"));

        assertEquals(1, bulkBodies.size());
        // A bulk body holds an action line and a source line for each document, so two documents
        // make four lines.
        String[] lines = bulkBodies.get(0).split("\n");
        assertEquals(4, lines.length);
        // The action line carries the prefixed index name and the document id.
        assertTrue(lines[0], lines[0].contains("\"_index\":\"tst:work\"") && lines[0].contains("\"_id\":\"1\""));
        assertEquals("{\"pyID\":\"W-2\"}", lines[3]);
        // One item succeeded and one failed, matching the 201 and the 400 in the server's answer.
        assertArrayEquals(new int[] {1, 1}, response.getCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void batchInterruptedWhileWaitingToBeSentIsSentByTheNextCall() {
        SearchConnectionImpl remote = connect("http://localhost:" + cluster.getAddress().getPort());
        remote.searchProvider().startSearch(new SettingsConfiguration());
        BulkIndexer indexer = remote.bulkIndexProvider().createInstance(2, true);
        JSONObject first = new JSONObject();
        first.put("pyID", "W-1");
        // One document is below the batch size, so nothing is sent yet.
        indexer.addToBulkRequest(new IndexContent(first, "work", "1"));

        // With the interrupt flag set, processBulkRequest throws FTSIndexRequestFailedException
        // and leaves the flag set; Thread.interrupted checks the flag and clears it.
        Thread.currentThread().interrupt();
        try {
            indexer.processBulkRequest();
            fail();
        } catch (FTSIndexRequestFailedException expected) {
            assertTrue(Thread.interrupted());
        }
        // With the flag cleared, this call sends the batch that the interrupted call kept.
        indexer.processBulkRequest();

        // Only one request went out in total, so the interrupted call sent nothing and the batch
        // was not lost.
        assertEquals(1, bulkBodies.size());
    }

    @Test
    public void generatedNameIsNotPrefixedTwiceWhenThePrefixHasCapitals() {
        // The prefix supplier returns capitals.
        ESIndexNameProvider capitals = new ESIndexNameProvider(() -> "TST");
        String name = capitals.generateIndexName("work");

        // Feeding a generated name back in gives tst:work: the prefix is written in lower case and
        // is not added a second time.
        assertEquals("tst:work", capitals.generateIndexName(name));
        // Stripping the prefix from the generated name gives the bare name back.
        assertEquals("work", capitals.getIndexNameNameWithoutPrefix(name));
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The declared length is the byte count of the UTF-8 body, not its character count.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the response body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at end of stream; with a 4096-byte buffer a read never
        // returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The request body is decoded as UTF-8.
        return bytes.toString("UTF-8");
    }
}
