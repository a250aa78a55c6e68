/*
 * Adds to DataSourceIdentity the search end point and, through awsRegion, the region of a hosted
 * search service.
 */
package com.lanritec.platform.datastore.connection;

import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;

/**
 * Identity of a search data source: its end point and, for a hosted one, its region.
 */
public interface SearchDataSourceIdentity extends DataSourceIdentity {

  String searchEndPoint();

  String awsRegion();
}
