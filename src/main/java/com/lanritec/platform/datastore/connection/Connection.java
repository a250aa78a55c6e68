/*
 * Narrows AutoCloseable.close to throw no checked exception, so a connection can sit in
 * try-with-resources without a catch. Each store's connection type adds its own access on top of
 * close and commit.
 */
package com.lanritec.platform.datastore.connection;

/**
 * A connection to one data store (a database, a search cluster), handed out by the connection
 * broker. Each kind of store adds the access it gives.
 */
public interface Connection extends AutoCloseable {
  String VERSION = "$Id:$";

  /**
   * Gives the connection back; failures are thrown unchecked.
   */
  void close();

  /**
   * Commits the work done through this connection, where the store supports it.
   */
  void commit();
}
