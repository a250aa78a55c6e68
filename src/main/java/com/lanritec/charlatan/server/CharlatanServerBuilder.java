/*
 * Collects the settings of a CharlatanNettyServer through chained setters, each of which stores
 * one value and returns the same builder. build() then hands every value, in a fixed order, to the
 * server's constructor. Nothing is checked here: a setter that is never called leaves its value
 * null or zero, except workerCount, which starts at 1.
 */
package com.lanritec.charlatan.server;

import com.lanritec.charlatan.node.dao.NodeDao;
import com.lanritec.charlatan.session.dao.SessionDao;
import com.lanritec.charlatan.watches.service.WatchServiceImpl;

import java.util.concurrent.ThreadFactory;

/**
 * Builds the server that answers ZooKeeper clients (the Kafka brokers) on the given address, with
 * its tree, sessions and watches in the given stores.
 */
public class CharlatanServerBuilder {

    private String host;
    private int port;
    private String id;
    /**
     * Used when setWorkerCount is never called; any value set, including zero or a negative one,
     * is passed on as it is.
     */
    private int workerCount = 1;
    private ThreadFactory threadFactory;
    private NodeDao nodeDao;
    private SessionDao sessionDao;
    private WatchServiceImpl watchService;

    public CharlatanServerBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public CharlatanServerBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * The id of the node the server runs on; its sessions are stored under it.
     */
    public CharlatanServerBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public CharlatanServerBuilder setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
        return this;
    }

    public CharlatanServerBuilder setThreadFactory(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
        return this;
    }

    public CharlatanServerBuilder setNodeDao(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
        return this;
    }

    public CharlatanServerBuilder setSessionDao(SessionDao sessionDao) {
        this.sessionDao = sessionDao;
        return this;
    }

    public CharlatanServerBuilder setWatchService(WatchServiceImpl watchService) {
        this.watchService = watchService;
        return this;
    }

    /**
     * May be called more than once; each call makes a new server over the same stores and thread
     * factory.
     */
    public CharlatanNettyServer build() {
        return new CharlatanNettyServer(host, port, id, workerCount, threadFactory, nodeDao, sessionDao, watchService);
    }
}
