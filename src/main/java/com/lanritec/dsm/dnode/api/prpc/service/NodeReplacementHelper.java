/*
 * Static helpers that keep a node id as UTF-8 text in a fixed-name file inside a storage
 * directory. A missing file, an unreadable file or blank content all read as null. Writing creates
 * the directory if needed and overwrites the file. I/O failures on either side are only logged as
 * warnings, never thrown, so callers must cope with a null id or an id that was not kept.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The id of the node whose data a service's storage directory holds. A node started on the data of
 * another node (a replacement) reads that node's id from there; a node writes its own id once it
 * runs on the directory.
 */
public final class NodeReplacementHelper {

    private static final Logger log = LoggerFactory.getLogger(NodeReplacementHelper.class);

    static final String NODE_ID_FILE = "prpc_node_id";

    private NodeReplacementHelper() {
    }

    /**
     * @return the node id kept in the storage directory, or null when none is kept or it cannot be
     * read
     */
    public static String readPrpcNodeId(File storageDirectory) {
        File file = new File(storageDirectory, NODE_ID_FILE);
        if (!file.isFile()) {
            return null;
        }
        try {
            // Trimming keeps surrounding whitespace, such as a trailing newline, out of the id.
            String nodeId = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            return nodeId.isEmpty() ? null : nodeId;
        } catch (IOException e) {
            log.warn("Unable to read the node id from [{}]", file, e);
            return null;
        }
    }

    /**
     * Keeps the node id in the storage directory, replacing any id kept before.
     */
    public static void writePrpcNodeId(File storageDirectory, String nodeId) {
        File file = new File(storageDirectory, NODE_ID_FILE);
        try {
            Files.createDirectories(storageDirectory.toPath());
            // Files.write with no options creates or truncates the file, so an earlier id is fully
            // replaced; a null nodeId throws NullPointerException, which the IOException catch
            // does not handle.
            Files.write(file.toPath(), nodeId.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("Unable to keep the node id in [{}]", file, e);
        }
    }
}
