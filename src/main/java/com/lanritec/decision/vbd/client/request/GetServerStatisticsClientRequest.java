package com.lanritec.decision.vbd.client.request;

import com.lanritec.decision.vbd.service.statistics.ServerStatistics;

/**
 * The client request for retrieving server statistics.
 */
public interface GetServerStatisticsClientRequest extends ClientRequest<ServerStatistics> {

}
