/*
 * Marker type with no methods; SearchDataSourceIdentity is one subtype that adds search details.
 */
package com.lanritec.platform.datastore.connection.config;

/**
 * Identifies one physical data source (a JDBC URL and user, a JNDI name, a keyspace, a search
 * end point). Implementations compare by value, as identities key the maps of data sources and
 * connections.
 */
public interface DataSourceIdentity {
  String VERSION = "$Id:$";
}
