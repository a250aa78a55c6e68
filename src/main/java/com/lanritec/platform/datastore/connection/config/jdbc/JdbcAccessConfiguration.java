/*
 * Exposes the access settings of a JDBC data store as read-only getters. Most of them are raw
 * strings that callers must interpret, including ones that look numeric, such as the batch size.
 * Only the UDF-open flag and the slow-paging flag are booleans. The legacy parent uses Guava's
 * Optional rather than java.util.Optional.
 */
package com.lanritec.platform.datastore.connection.config.jdbc;

import com.google.common.base.Optional;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;

/**
 * The access settings of a JDBC data store: its default schema, the DB2 for z/OS storage options,
 * and the options of generated SQL.
 */
public interface JdbcAccessConfiguration extends AccessConfiguration {

    String getDefaultSchema();

    String getDb2zosDbName();

    String getDb2zosLobBufferPool();

    String getDb2zosLobStorageGroup();

    String getDb2zosLobLockSize();

    String getDb2zosLobLockMax();

    String getDb2zosLobLogging();

    String getDb2zosLobPrimaryAllocation();

    String getDb2zosLobSecondaryAllocation();

    String getDb2zosIndexBufferPool();

    String getDb2zosIndexPrimaryAllocation();

    String getDb2zosIndexSecondaryAllocation();

    String getDb2zosIndexStorageGroup();

    String getDb2zosTSLockSize();

    String getDb2zosTSLockMax();

    String getDb2zosTSPrimaryAllocation();

    String getDb2zosTSSecondaryAllocation();

    String getDb2zosTSStorageGroup();

    String getDb2zosTSBufferPool();

    String getDb2zosEncoding();

    String getDb2zosDbOwner();

    String getDb2zosDbUser();

    String getDb2zosJavaWLM();

    String getPostgresAutoExplain();

    /**
     * The data store this one inherits its settings from, if any.
     */
    Optional<String> getPossibleLegacyParent();

    /**
     * Returned as text rather than a boolean, so each caller decides how the value is read.
     */
    String getUseMerge();

    boolean getOpenUsingUDF();

    boolean useSlowPagingToSupportLobs();

    /**
     * Text, not a number: any parsing, and any failure to parse, falls to the caller.
     */
    String getBatchSize();

    String getProxyClass();
}
