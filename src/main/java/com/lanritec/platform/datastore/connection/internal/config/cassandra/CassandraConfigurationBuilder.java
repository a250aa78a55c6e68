/*
 * Turns a Cassandra configuration descriptor into a configuration object by passing it straight to
 * the implementation's constructor.
 */
package com.lanritec.platform.datastore.connection.internal.config.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;

final class CassandraConfigurationBuilder {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public CassandraConfigurationImpl build(CassandraConfigurationDescriptor descriptor) {
        return new CassandraConfigurationImpl(descriptor);
    }
}
