/*
 * Wraps one crawl so the batch activity can run it: runService hands the crawler type, the case
 * type, the batch's keys and its resolved day to doCrawl, then releases one permit of the crawler
 * manager's semaphore in a finally block.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.logicaldatastore.archivebroker.DataBrokerService;
import com.lanritec.platform.datastoreexecutor.crawler.DataCrawler;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;

import java.util.concurrent.Semaphore;

/**
 * One crawler task of the crawler manager: run by the pzDataBrokerService batch activity, it
 * crawls one batch of cases of a case type and then gives back the requestor slot the crawler
 * manager took for it.
 */
public class DataCrawlerTask implements DataBrokerService {

    private static final String VERSION = ModuleVersion.register("$Id:DataCrawlerTask.java$");

    private static final LogHelper oLog = new LogHelper("datastoreexecutor.databroker.DataCrawlerTask");

    private final DataCrawler crawler;
    private final String crawlerType;
    private final String caseType;
    /**
     * Pairs the case keys with the resolved day they share, as ResultIterator builds it.
     */
    private final CrawlerBatch batch;
    private final Semaphore requestorAvailable;

    public DataCrawlerTask(DataCrawler crawler, String crawlerType, String caseType, CrawlerBatch batch, Semaphore requestorAvailable) {
        this.crawler = crawler;
        this.crawlerType = crawlerType;
        this.caseType = caseType;
        this.batch = batch;
        this.requestorAvailable = requestorAvailable;
    }

    @Override
    public void runService() {
        try {
            // The batch is read inside the try, so a null batch or key array still reaches the
            // release below.
            oLog.debug(String.format("Crawler task for %s has started with %d cases", caseType, batch.getKeys().length));
            crawler.doCrawl(crawlerType, caseType, batch.getKeys(), batch.getResolvedDate());
            oLog.debug(String.format("Crawler task for %s has finished", caseType));
        } finally {
            // Returning the permit on every path keeps a thrown crawl from shrinking for good how
            // many crawls can run together.
            requestorAvailable.release();
        }
    }
}
