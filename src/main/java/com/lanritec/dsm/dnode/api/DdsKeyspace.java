/*
 * Resolves the physical keyspace name for a logical default name by prepending a configured
 * prefix, plus a data-center prefix when the keyspace is restricted to the local data center. It
 * also exposes the replication factor and the local-only flag. Both prefixes come from
 * CassandraSettingsProvider through static memoized suppliers, so they are read and sanitised once
 * and shared by every instance built with the non-test constructors. The name itself is computed
 * on the first getConfiguredKeyspaceName call and cached per instance.
 */
package com.lanritec.dsm.dnode.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import org.apache.commons.lang.StringUtils;
import com.lanritec.dsm.dnode.impl.cassandra.CassandraSettingsProvider;
import com.lanritec.belvarex.pub.PRRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides keyspace specific properties: keyspace name, replication factor, LDC or global.
 * These properties depend on node configuration, see details in implementation.
 */
public class DdsKeyspace {

	private static final Function<String, String> SANITISE_PREFIX = DdsKeyspace::sanitizeKeyspacePrefix;
	/**
	 * Maps null to "", so an unsanitised test prefix still concatenates without the text "null".
	 */
	private static final Function<String, String> SANITISE_NULL = x -> x == null ? "" : x;

	/**
	 * Cap applied before the trailing underscore is appended, so a sanitised prefix is at most 25
	 * characters.
	 */
	private static final int MAX_PREFIX_LENGTH = 24;
	private static final Logger log = LoggerFactory.getLogger(DdsKeyspace.class);


	/**
	 * Each call creates a new settings provider. The memoized suppliers below call these at most
	 * once.
	 */
	private static final Supplier<String> DATACENTER_SUPPLIER = () -> new CassandraSettingsProvider().getCassandraDataCenter();
	private static final Supplier<String> PREFIX_SUPPLIER = () -> new CassandraSettingsProvider().getKeyspacePrefix();

	private static final Supplier<String> DEFAULT_KEYSPACE_PREFIX_SUPPLIER =
			Suppliers.memoize(Suppliers.compose(SANITISE_PREFIX, PREFIX_SUPPLIER::get));

	/**
	 * The data-center name is sanitised like the prefix, so "DC1" becomes "dc1_".
	 */
	private static final Supplier<String> DEFAULT_DATACENTER_PREFIX_SUPPLIER =
			Suppliers.memoize(Suppliers.compose(SANITISE_PREFIX, DATACENTER_SUPPLIER::get));

	private final String defaultKeyspaceName;
	private final Supplier<String> keyspacePrefixSupplier;
	private final Supplier<String> dataCenterPrefixSupplier;
	private final Supplier<Boolean> localDataCenterOnlySupplier;
	private final Supplier<Integer> replicationFactorSupplier;

	/**
	 * Resolved name, or null while not yet computed. It is only written under the instance lock in
	 * lazilyInitialize.
	 */
	private String configuredKeyspaceName = null;

	/**
	 * The replication factor supplier is not memoized, so settings are consulted on every
	 * getReplicationFactor call.
	 */
	public DdsKeyspace(String defaultKeyspaceName) {
		this(defaultKeyspaceName, () ->
				new CassandraSettingsProvider().getDefaultReplicationFactor(defaultKeyspaceName));
	}

	public DdsKeyspace(String defaultKeyspaceName, int replicationFactor) {
		this(defaultKeyspaceName, () -> replicationFactor);
	}

	public DdsKeyspace(String defaultKeyspaceName, int replicationFactor, boolean isLocalDataCenterOnly) {
		this(defaultKeyspaceName, () -> replicationFactor, () -> isLocalDataCenterOnly);
	}

	/**
	 * The keyspace is local-only when the settings list its default name among the local
	 * data-center keyspaces.
	 */
	private DdsKeyspace(String defaultKeyspaceName, Supplier<Integer> replicationFactorSupplier) {
		this(defaultKeyspaceName,
				replicationFactorSupplier,
				() ->
						new CassandraSettingsProvider().getLocalDataCenterKeyspaceNames().contains(defaultKeyspaceName));
	}

	private DdsKeyspace(String defaultKeyspaceName,
	                    Supplier<Integer> replicationFactorSupplier,
	                    Supplier<Boolean> isLocalDataCenterOnlySupplier) {
		this.defaultKeyspaceName = defaultKeyspaceName;
		this.replicationFactorSupplier = replicationFactorSupplier;
		this.localDataCenterOnlySupplier = Suppliers.memoize(isLocalDataCenterOnlySupplier);

		this.keyspacePrefixSupplier = DEFAULT_KEYSPACE_PREFIX_SUPPLIER;
		this.dataCenterPrefixSupplier = DEFAULT_DATACENTER_PREFIX_SUPPLIER;
	}

	/**
	 * Test-only: with sanitize false, prefixes are only null-to-empty mapped, and the local-only
	 * supplier is used without memoization.
	 */
	@VisibleForTesting
	DdsKeyspace(String defaultKeyspaceName,
	            Supplier<String> providedKeyspacePrefixSupplier,
	            Supplier<String> providedDataCenterPrefixSupplier,
	            Supplier<Boolean> localDataCenterOnlySupplier,
	            boolean sanitize,
	            int replicationFactor) {
		this.defaultKeyspaceName = defaultKeyspaceName;
		this.localDataCenterOnlySupplier = localDataCenterOnlySupplier;
		this.replicationFactorSupplier = () -> replicationFactor;
		if (sanitize) {
			this.keyspacePrefixSupplier = Suppliers.compose(SANITISE_PREFIX, providedKeyspacePrefixSupplier);
			this.dataCenterPrefixSupplier = Suppliers.compose(SANITISE_PREFIX, providedDataCenterPrefixSupplier);
		} else {
			this.keyspacePrefixSupplier = Suppliers.compose(SANITISE_NULL, providedKeyspacePrefixSupplier);
			this.dataCenterPrefixSupplier = Suppliers.compose(SANITISE_NULL, providedDataCenterPrefixSupplier);
		}
	}

	/**
	 * Null or empty input gives "", so no separator is added. For example, "My-Prefix" has "-"
	 * replaced to give "My_Prefix", which is lower-cased to "my_prefix_". A 30-character prefix is
	 * first cut to 24 characters, with a warning.
	 */
	private static String sanitizeKeyspacePrefix(String keyspacePrefix) {
		if (StringUtils.isEmpty(keyspacePrefix)) {
			return "";
		}

		String keyspacePrefixSanitized = keyspacePrefix;

		if (keyspacePrefix.length() > MAX_PREFIX_LENGTH) {
			keyspacePrefixSanitized = keyspacePrefixSanitized.substring(0, MAX_PREFIX_LENGTH);
			log.warn("Cutting keyspace prefix to {} characters, was {}, is {}", MAX_PREFIX_LENGTH, keyspacePrefix, keyspacePrefixSanitized);
		}

		// only alphanumeric characters and underscores are allowed in the prefix
		if (!StringUtils.isAlphanumeric(keyspacePrefixSanitized.replace("_", ""))) {
			keyspacePrefixSanitized = keyspacePrefixSanitized.replaceAll("[^A-Za-z0-9_]", "_");
			log.warn("Keyspace prefix should contain only alphanumeric characters or underscores. Was {}, is {}", keyspacePrefix, keyspacePrefixSanitized);
		}

		return keyspacePrefixSanitized.toLowerCase() + "_";
	}

	/**
	 * A name already starting with the prefix is returned as is, which avoids double prefixing.
	 * Otherwise the prefix is cut to fit a 48-character total. For example, a 40-character name
	 * with prefix "abc_def_ghi_" keeps only "abc_def_". A 48-character name gets no prefix at all.
	 */
	private static String updateKeyspaceName(String keyspace, String prefix) {
		if (keyspace == null || keyspace.isEmpty()) {
			throw new PRRuntimeException("Keyspace value cannot be empty");
		}

		if (keyspace.startsWith(prefix)) {
			return keyspace;
		} else {
			// max keyspaces length is 48
			return StringUtils.substring(prefix, 0, 48 - keyspace.length()) + keyspace;
		}
	}

	public boolean isLocalDataCenterOnly() {
		// Memoized in the non-test constructors, so the settings lookup runs once per instance.
		return localDataCenterOnlySupplier.get();
	}

	public int getReplicationFactor() {
		return replicationFactorSupplier.get();
	}

	public String getConfiguredKeyspaceName() {
		lazilyInitialize();
		return configuredKeyspaceName;
	}

	/**
	 * The unlocked null check skips the lock once the name is set. The second check inside the
	 * lock stops two racing threads from both computing it.
	 */
	private void lazilyInitialize() {

		if (configuredKeyspaceName != null) {
			return;
		}

		synchronized (this) {
			if (this.configuredKeyspaceName == null) {
				String prefix = keyspacePrefixSupplier.get();

				if (localDataCenterOnlySupplier.get()) {
					// The data-center prefix follows the keyspace prefix, so "pfx_" plus "dc1_"
					// gives "pfx_dc1_" ahead of the default name.
					prefix += dataCenterPrefixSupplier.get();
				}
				// A null or empty default name throws PRRuntimeException here, which leaves the
				// cache null so the next call tries again.
				configuredKeyspaceName = updateKeyspaceName(defaultKeyspaceName, prefix);
			}
		}

	}


}
