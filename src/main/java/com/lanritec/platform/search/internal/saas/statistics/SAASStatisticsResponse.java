/*
 * Typed response for the class statistics query, binding the generic QueryResponse to Data so that
 * the client reads its statistics and errors from it.
 */
package com.lanritec.platform.search.internal.saas.statistics;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.infrastructure.srs.QueryResponse;

public class SAASStatisticsResponse extends QueryResponse<Data> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

}
