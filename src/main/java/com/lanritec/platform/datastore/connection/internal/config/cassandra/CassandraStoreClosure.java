/*
 * Wraps a CassandraStore as an AccessConfiguration that carries no settings and whose text form is
 * the store's name.
 */
package com.lanritec.platform.datastore.connection.internal.config.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;

/**
 * The access configuration of a Cassandra database: it names only the store it belongs to.
 */
final class CassandraStoreClosure implements AccessConfiguration {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final CassandraStore store;

  CassandraStoreClosure(CassandraStore store) {
    this.store = store;
  }

  @Override
  public String toString() {
    // Gives the name, so logging this object shows which store it belongs to.
    return store.name();
  }
}
