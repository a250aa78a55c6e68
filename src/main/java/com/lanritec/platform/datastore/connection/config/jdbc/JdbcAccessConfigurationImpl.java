/*
 * Holds a fixed snapshot of JDBC access settings taken from a JdbcConfigurationDescriptor and
 * exposes them through the JdbcAccessConfiguration interface. The constructor is the only place
 * state is set: it reads each descriptor getter once and stores the result in a final field, and
 * every accessor then returns that field unchanged. Almost all settings are kept as raw strings,
 * so any parsing or validation of them is left to whoever consumes the interface. Two settings are
 * booleans, and the legacy-parent lookup always reports no parent.
 */
package com.lanritec.platform.datastore.connection.config.jdbc;

import com.google.common.base.Optional;
import com.lanritec.belvarex.priv.ModuleVersion;

public class JdbcAccessConfigurationImpl implements JdbcAccessConfiguration {
    /**
     * Runs the registration once, when the class is initialized.
     */
    private final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Each field below is final and set only in the constructor, so an instance never changes
     * after it is built and the descriptor is not consulted again.
     */
    private final String defaultSchema;
    private final String db2zosDbName;
    private final String db2zosLobBufferPool;
    private final String db2zosLobStorageGroup;
    private final String db2zosLobLockSize;
    private final String db2zosLobLockMax;
    private final String db2zosLobLogging;
    private final String db2zosLobPrimaryAllocation;
    private final String db2zosLobSecondaryAllocation;
    private final String db2zosIndexBufferPool;
    private final String db2zosIndexPrimaryAllocation;
    private final String db2zosIndexSecondaryAllocation;
    private final String db2zosIndexStorageGroup;
    private final String db2zosTSLockSize;
    private final String db2zosTSLockMax;
    private final String db2zosTSPrimaryAllocation;
    private final String db2zosTSSecondaryAllocation;
    private final String db2zosTSStorageGroup;
    private final String db2zosTSBufferPool;
    private final String db2zosEncoding;
    private final String db2zosDbOwner;
    private final String db2zosDbUser;
    private final String db2zosJavaWLM;
    /**
     * Filled from the descriptor's getPostgreAutoExplain, whose name differs from this field's and
     * its getter's.
     */
    private final String postgresAutoExplain;
    private final String useMerge;
    /**
     * The two boolean settings are primitive, so they can never be null, unlike the string fields,
     * which pass through whatever the descriptor returned, null included.
     */
    private final boolean openUsingUDF;
    /**
     * Sourced from getDb2LobPaging and exposed through useSlowPagingToSupportLobs rather than
     * through a get-prefixed accessor.
     */
    private final boolean useSlowPagingToSupportLobs;
    /**
     * Kept as a string; no numeric conversion or range check happens in this class, so a value
     * such as "500" or an empty string is returned exactly as given.
     */
    private final String batchSize;
    private final String proxyClass;

    /**
     * Requires a non-null descriptor: on null, the first getter call throws NullPointerException
     * and no instance is created. The copy order has no effect, since each assignment reads a
     * separate descriptor getter and none depends on an earlier field.
     */
    public JdbcAccessConfigurationImpl(final JdbcConfigurationDescriptor descriptor) {
        super();
        defaultSchema= descriptor.getDefaultSchema();
        db2zosDbName= descriptor.getDb2zosDbName();
        db2zosLobBufferPool= descriptor.getDb2zosLobBufferPool();
        db2zosLobStorageGroup= descriptor.getDb2zosLobStorageGroup();
        db2zosLobLockSize= descriptor.getDb2zosLobLockSize();
        db2zosLobLockMax= descriptor.getDb2zosLobLockMax();
        db2zosLobLogging= descriptor.getDb2zosLobLogging();
        db2zosLobPrimaryAllocation= descriptor.getDb2zosLobPrimaryAllocation();
        db2zosLobSecondaryAllocation= descriptor.getDb2zosLobSecondaryAllocation();
        db2zosIndexBufferPool= descriptor.getDb2zosIndexBufferPool();
        db2zosIndexPrimaryAllocation= descriptor.getDb2zosIndexPrimaryAllocation();
        db2zosIndexSecondaryAllocation= descriptor.getDb2zosIndexSecondaryAllocation();
        db2zosIndexStorageGroup= descriptor.getDb2zosIndexStorageGroup();
        db2zosTSLockSize= descriptor.getDb2zosTSLockSize();
        db2zosTSLockMax= descriptor.getDb2zosTSLockMax();
        db2zosTSPrimaryAllocation= descriptor.getDb2zosTSPrimaryAllocation();
        db2zosTSSecondaryAllocation= descriptor.getDb2zosTSSecondaryAllocation();
        db2zosTSStorageGroup= descriptor.getDb2zosTSStorageGroup();
        db2zosTSBufferPool= descriptor.getDb2zosTSBufferPool();
        db2zosEncoding= descriptor.getDb2zosEncoding();
        db2zosDbOwner= descriptor.getDb2zosDbOwner();
        db2zosDbUser= descriptor.getDb2zosDbUser();
        db2zosJavaWLM= descriptor.getDb2zosJavaWLM();
        postgresAutoExplain= descriptor.getPostgreAutoExplain();
        useMerge =  descriptor.getUseMerge();
        openUsingUDF = descriptor.getOpenUsingUDF();
        useSlowPagingToSupportLobs =  descriptor.getDb2LobPaging();
        batchSize = descriptor.getBatchSize();
        proxyClass = descriptor.getProxyClass();
    }

    @Override
    public String getDefaultSchema() {
        return defaultSchema;
    }

    @Override
    public String getDb2zosDbName() {
        return db2zosDbName;
    }

    @Override
    public String getDb2zosLobBufferPool() {
        return db2zosLobBufferPool;
    }

    @Override
    public String getDb2zosLobStorageGroup() {
        return db2zosLobStorageGroup;
    }

    @Override
    public String getDb2zosLobLockSize() {
        return db2zosLobLockSize;
    }

    @Override
    public String getDb2zosLobLockMax() {
        return db2zosLobLockMax;
    }

    @Override
    public String getDb2zosLobLogging() {
        return db2zosLobLogging;
    }

    @Override
    public String getDb2zosLobPrimaryAllocation() {
        return db2zosLobPrimaryAllocation;
    }

    @Override
    public String getDb2zosLobSecondaryAllocation() {
        return db2zosLobSecondaryAllocation;
    }

    @Override
    public String getDb2zosIndexBufferPool() {
        return db2zosIndexBufferPool;
    }

    @Override
    public String getDb2zosIndexPrimaryAllocation() {
        return db2zosIndexPrimaryAllocation;
    }

    @Override
    public String getDb2zosIndexSecondaryAllocation() {
        return db2zosIndexSecondaryAllocation;
    }

    @Override
    public String getDb2zosIndexStorageGroup() {
        return db2zosIndexStorageGroup;
    }

    @Override
    public String getDb2zosTSLockSize() {
        return db2zosTSLockSize;
    }

    @Override
    public String getDb2zosTSLockMax() {
        return db2zosTSLockMax;
    }

    @Override
    public String getDb2zosTSPrimaryAllocation() {
        return db2zosTSPrimaryAllocation;
    }

    @Override
    public String getDb2zosTSSecondaryAllocation() {
        return db2zosTSSecondaryAllocation;
    }

    @Override
    public String getDb2zosTSStorageGroup() {
        return db2zosTSStorageGroup;
    }

    @Override
    public String getDb2zosTSBufferPool() {
        return db2zosTSBufferPool;
    }

    @Override
    public String getDb2zosEncoding() {
        return db2zosEncoding;
    }
    @Override
    public String getDb2zosDbOwner() {
        return db2zosDbOwner;
    }


    @Override
    public String getDb2zosDbUser() {
        return db2zosDbUser;
    }

    @Override
    public String getDb2zosJavaWLM() {
        return db2zosJavaWLM;
    }

    @Override
    public String getPostgresAutoExplain() {
        return postgresAutoExplain;
    }


    /**
     * Reports only the default schema, substituted unquoted into the template; for a schema of APP
     * the result is { "Schema": APP}, and a null schema prints as null. None of the other settings
     * appear.
     */
    @Override
    public String toString() {
        StringBuilder sb= new StringBuilder();
        sb.append("{ \"Schema\": %s}");
        return String.format(sb.toString(), defaultSchema);
    }

    /**
     * Always returns Guava's absent Optional, so this configuration never names a legacy parent.
     */
    @Override
    public Optional<String> getPossibleLegacyParent() {
        return Optional.absent();
    }

    /**
     * Returned as a string, like most settings; it is not turned into a boolean here.
     */
    @Override
    public String getUseMerge() {
        return useMerge;
    }

    @Override
    public boolean getOpenUsingUDF(){
        return openUsingUDF;
    }

	@Override
	public boolean useSlowPagingToSupportLobs() {
		return useSlowPagingToSupportLobs;
	}

    @Override
    public String getBatchSize() {
        return batchSize;
    }

    @Override
    public String getProxyClass() {
        return proxyClass;
    }

}
