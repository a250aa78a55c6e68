/*
 * Marker type for Elasticsearch resolved queries, adding only a version string.
 */
package com.lanritec.platform.logicalqueryservice.es.query.def;

import com.lanritec.platform.datastore.query.def.ResolvedQuery;

public interface ESResolvedQuery extends ResolvedQuery {

  String VERSION = "$Id:$";
}
