/*
 * Fetches per-class storage usage from the search service only when the SRS_GET_STATISTICS
 * capability is active, and otherwise returns an empty list. A JSON payload from the request
 * generator is sent to the MODEL endpoint. Errors in the typed response are only logged, and the
 * class statistics are then read from its data. An exception, a non-200 status or a missing body
 * each becomes an empty response, so callers get an empty list rather than an error.
 */
package com.lanritec.platform.search.internal.saas.statistics;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.StorageUsage;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.saas.statistics.SAASStatisticsClient;
import com.lanritec.platform.search.saas.statistics.StorageUnit;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class SAASStatisticsClientImpl implements SAASStatisticsClient {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOG = new LogHelper(SAASStatisticsClientImpl.class);
  private final SRSConnector connector;
  private final CapabilityChecker capabilityChecker;
  private final SAASStatisticsRequestGenerator payloadGenerator;

  @Inject
  public SAASStatisticsClientImpl(SRSConnector connector, CapabilityChecker capabilityChecker, SAASStatisticsRequestGenerator payloadGenerator) {
    this.connector = connector;
    this.capabilityChecker = capabilityChecker;
    this.payloadGenerator = payloadGenerator;
  }

  @Override
  public List<StorageUsage> getStatistics(Set<String> classes, StorageUnit storageUnit) {
    // The capability is checked on every call, so changing it changes the result without
    // recreating the client.
    if (capabilityChecker.isActivated(SearchCapability.SRS_GET_STATISTICS)) {
      return retrieveStatisticsFromSAAS(classes, storageUnit);
    }

    return ImmutableList.of();
  }

  private List<StorageUsage> retrieveStatisticsFromSAAS(Set<String> classes, StorageUnit storageUnit) {
    var srsResponse = runStatisticsQuery(classes, storageUnit);
    // Errors are only logged; the data is read from the same response afterwards whether or not
    // errors were present.
    logErrorsFrom(srsResponse);
    return classStatisticsFrom(srsResponse);
  }

  private SAASStatisticsResponse runStatisticsQuery(Set<String> classes, StorageUnit storageUnit) {
    try {
      SRSConnector.SRSResponse<SAASStatisticsResponse> searchServiceResponse = sendSRSRequest(classes, storageUnit);

      // A status 200 with no parsed body, and any other status, both fall back to a new empty
      // response object.
      return searchServiceResponse.getStatusCode() == 200 ?
        searchServiceResponse.getQueryResponse().orElse(new SAASStatisticsResponse()) : new SAASStatisticsResponse();
    } catch (Exception ex) {
      LOG.warn("Unable to get class statistics from SRS due to an error, empty results returned.", ex);
      return new SAASStatisticsResponse();
    }
  }

  private SRSConnector.SRSResponse<SAASStatisticsResponse> sendSRSRequest(Set<String> classes, StorageUnit storageUnit) {
    var payload = payloadGenerator.generatePayload(classes, storageUnit);
    return connector.sendRequest(SRSEndpointType.MODEL, payload, SAASStatisticsResponse.class);
  }

  private void logErrorsFrom(SAASStatisticsResponse statisticsResponse) {
    if (hasAnyErrors(statisticsResponse)) {
      LOG.warn("[Indexing][SRS] Class statistics query response has errors: %s", statisticsResponse.getErrors().toString());
    }
  }

  private boolean hasAnyErrors(SAASStatisticsResponse statisticsResponse) {
    // CollectionUtils.isEmpty treats a null error list as empty.
    return !CollectionUtils.isEmpty(statisticsResponse.getErrors());
  }

  private List<StorageUsage> classStatisticsFrom(SAASStatisticsResponse response) {
    // A response without data gives an empty list; otherwise the list comes straight from the
    // statistics node of the data.
    return null == response.getData() ? Collections.emptyList() : response.getData().getStatistics().getClasses();
  }
}
