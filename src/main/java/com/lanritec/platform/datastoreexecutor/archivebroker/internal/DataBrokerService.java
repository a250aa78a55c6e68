package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;

/**
 * DataBrokerService is the library for implementing the main databroker service of the archiving solution
 * Its responsibilities include:
 *
 * - Starts the crawler and copy services
 */
public class DataBrokerService {

    /**
     * The logger to be used for logging
     */
    private static final LogHelper oLog = new LogHelper("datastoreexecutor.databroker.DataBrokerService");


    /**
     * The version of this service
     */
    private static final String VERSION = ModuleVersion.register("$Id:DataBrokerService.java$");
    private PRSessionProviderForModules sessionProvider;
    private CrawlerManagerService cralwerService;
    private CopyManagerService copyService;

    /**
     * Constructor that injects required dependencies
     *
     * @param pSessionProvider  PRSessionProvider for using module APIs
     * @param pCrawlerService   CrawlerManagerService services
     * @param pCopyServiceTasks CopyManagerService
     */
    @Inject
    public DataBrokerService(PRSessionProviderForModules pSessionProvider, CrawlerManagerService pCrawlerService, CopyManagerService pCopyServiceTasks) {
        this.sessionProvider = pSessionProvider;
        this.cralwerService = pCrawlerService;
        this.copyService = pCopyServiceTasks;
    }

    /**
     * runs the service - starts the crawler and copy manager services
     */
    public void runService() {
        oLog.debug("Data broker service has started");
        ParameterPage params = sessionProvider.ctorParameterPage();
        // Crawler manager is started first; it produces the records.
        submitQueueBatchActivity(cralwerService, params, "crawler manager");
        // Copy manager is started next; it consumes the records.
        submitQueueBatchActivity(copyService, params, "copy manager");
        oLog.debug("Data broker service has finished");
    }

    /**
     * The crawler and copy services are passed as this parent type and queued to run through the
     * same pzDataBrokerService activity.
     */
    private void submitQueueBatchActivity(com.lanritec.belvarex.priv.logicaldatastore.archivebroker.DataBrokerService brokerService, ParameterPage params, String serviceName) {
        oLog.debug(String.format("Data broker service is starting %S service - %S", serviceName, "pzDataBrokerService"));
        params.put("DataBrokerService", brokerService);
        try {
            sessionProvider.getRequestorUtils().queueBatchActivity("Data-ArchivalMetadata",
                    "pzDataBrokerService", params);
        } catch (Throwable t) {
            oLog.error(String.format("Unable to submit %s service", serviceName), t);
        }
    }
}
