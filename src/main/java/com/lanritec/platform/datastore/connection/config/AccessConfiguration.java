/*
 * Marker type with no methods; each physical data store's implementation carries its own settings.
 */
package com.lanritec.platform.datastore.connection.config;

/**
 * The settings of a data store that say how its data is reached and stored (schema, storage
 * options), as built by a {@link PhysicalDataStore} from a configuration descriptor.
 */
public interface AccessConfiguration {
  String VERSION = "$Id:$";
}
