/*
 * Coordinates a one-time migration of stored data flow runs across sessions through one key-value
 * entry holding the stored run version plus, while claimed, the owning session after a comma. A
 * session calls tryAssign to claim or resume the work and get the matching migration, then
 * onSuccess writes the bare current version, ending the claim; migrationInProgress reports whether
 * a session part is present. Claims go through compare-and-put on the entry's store version.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util.migration;

import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowRunMigrationTool {

	private static final Logger log = LoggerFactory.getLogger(DataFlowRunMigrationTool.class);

	/**
	 * Shared entry; its value looks like "V8_1" or "V8_1,<session id>".
	 */
	static final String DATA_FLOW_RUNS_VERSION_KEY = "/dataflow/run/version";

	static final String DATA_FLOW_RUNS_VERSION_DSS_KEY = "dataflow/run/version";

	private final ServiceRegistry serviceRegistry;

	private final KeyValueStore keyValueStore;

	private final PrpcSettingsProvider settings;

	private final RunConfigDecoupler runConfigDecoupler;

	private final RuntimeDataExtractor runtimeDataExtractor;

	private final String sessionId;

	@Inject
	public DataFlowRunMigrationTool(ServiceRegistry serviceRegistry,
		KeyValueStore keyValueStore,
		PrpcSettingsProvider settings,
		RunConfigDecoupler runConfigDecoupler,
		RuntimeDataExtractor runtimeDataExtractor) {
		this.serviceRegistry = serviceRegistry;
		this.keyValueStore = keyValueStore;
		this.settings = settings;
		this.runConfigDecoupler = runConfigDecoupler;
		this.runtimeDataExtractor = runtimeDataExtractor;
		// Fixed at construction, so every claim and ownership check compares against this id.
		this.sessionId = ServiceUtils.getCurrentPegaSession(serviceRegistry).getId();
	}

	/**
	 * Tries to claim the run migration for this session.
	 *
	 * @return The migration to execute, or empty if this session does not have to migrate.
	 */
	public Optional<DataFlowRunMigration> tryAssign() {
		try {
			// When no entry exists, the version comes from the dynamic system setting, or V7 if
			// that is blank, and no session is set.
			Optional<Value> version = keyValueStore.get(DATA_FLOW_RUNS_VERSION_KEY);
			VersionEntry versionEntry = VersionEntry.from(version.orElse(null), settings);
			// Missing entry: claim it by writing with expected store version 0; e.g. with no
			// setting, V7 differs from the current V8_4, so a successful write stores "V7,<session
			// id>" and returns the two-step migration.
			if (!version.isPresent() && versionEntry.getVersion() != getCurrentVersion()
				&& assign(0, versionEntry.getVersion().name())) {
				return getMigration(versionEntry.getVersion(), getCurrentVersion());
			} else if (!version.isPresent()) {
				return Optional.empty();
			} else if (versionEntry.getVersion() == getCurrentVersion()) {
				return Optional.empty();
			} else if (!versionEntry.getSession().isPresent() && assign(version.get().getVersion(), versionEntry.getVersion().name())) {
				return getMigration(versionEntry.getVersion(), getCurrentVersion());
			} else if (!versionEntry.getSession().isPresent()) {
				return Optional.empty();
			} else if (sessionId.equals(versionEntry.getSession().get())) {
				return getMigration(versionEntry.getVersion(), getCurrentVersion());
			} else if (ServiceUtils.isServiceInstanceAlive(serviceRegistry, versionEntry.getSession().get())) {
				return Optional.empty();
			} else {
				// Owner is no longer alive: take over with the same version and this session, only
				// if the entry is unchanged since it was read.
				PutResult result = keyValueStore.compareAndPut(DATA_FLOW_RUNS_VERSION_KEY, version.get().getVersion(), versionEntry.getVersion().name() + "," + sessionId);
				return result.isSuccessful() ? getMigration(versionEntry.getVersion(), getCurrentVersion()) : Optional.empty();
			}
		} catch (KeyValueStoreException | RegistryException e) {
			throw Throwables.propagate(e);
		}
	}

	private boolean assign(long currentVersion, String value) throws KeyValueStoreException {
		PutResult result = keyValueStore.compareAndPut(DATA_FLOW_RUNS_VERSION_KEY, currentVersion, value + "," + sessionId);
		return  result.isSuccessful();
	}

	public boolean migrationInProgress() {
		try {
			Optional<Value> version = keyValueStore.get(DATA_FLOW_RUNS_VERSION_KEY);
			// This parse ignores the version and only splits out the session, so any entry with a
			// comma counts as in progress.
			VersionEntry versionEntry = VersionEntry.from(version.orElse(null));
			return versionEntry.getSession().isPresent();
		} catch (KeyValueStoreException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * @return The most recent version of data flow runs.
	 */
	public Version getCurrentVersion() {
		// The last declared constant is current, today V8_4, so new versions belong at the end.
		Version[] versions = Version.values();
		return versions[versions.length - 1];
	}

	/**
	 * V7 runs are decoupled and then have runtime data extracted, V8_1 runs only get the
	 * extraction; any other pair yields empty.
	 */
	public Optional<DataFlowRunMigration> getMigration(Version fromVersion, Version toVersion) {
		if (fromVersion == Version.V7 && toVersion == Version.V8_4) {
			log.info("Creating run migration from [{}] to [{}]", fromVersion, toVersion);
			return Optional.of(new DataFlowRunMigration.OrderedMigration(runConfigDecoupler, runtimeDataExtractor));
		} else if (fromVersion == Version.V8_1 && toVersion == Version.V8_4) {
			log.info("Creating run migration from [{}] to [{}]", fromVersion, toVersion);
			return Optional.of(runtimeDataExtractor);
		} else {
			return Optional.empty();
		}
	}

	public void onSuccess() {
		try {
			// The bare name drops the session part, ending the claim and the in-progress state.
			keyValueStore.put(DATA_FLOW_RUNS_VERSION_KEY, getCurrentVersion().name());
		} catch (KeyValueStoreException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Declaration order matters: MigrationData compares ordinals to decide whether a run still
	 * needs a step.
	 */
	public enum Version {
		/**
		 * Version from which run config decoupling must be migrated.
		 */
		V7,
		/**
		 * Version to which run options have been decoupled but the runtime data still needs to be decoupled.
		 */
		V8_1,
		/**
		 * Version to which runtime data has been decoupled.
		 */
		V8_4
	}

	private static class VersionEntry {
		private final Version version;

		private final String session;

		private VersionEntry(Version version, String session) {
			this.version = version;
			this.session = session;
		}

		private static VersionEntry from(Value entry) {
			return new VersionEntry(Version.V7, extractSession(entry));
		}

		private static VersionEntry from(Value entry, PrpcSettingsProvider settings) {
			return new VersionEntry(extractVersion(entry, settings), extractSession(entry));
		}

		/**
		 * E.g. "V8_1,abc" gives V8_1 and "V8_4" gives V8_4; an unknown name makes valueOf throw.
		 */
		private static Version extractVersion(Value entry, PrpcSettingsProvider settings) {
			if (entry == null || StringUtils.isBlank(entry.getValue())) {
				Optional<Version> bcVersion = getFromSettings(settings);
				return bcVersion.orElse(Version.V7);
			} else {
				if (entry.getValue().contains(",")) {
					return Version.valueOf(entry.getValue().substring(0, entry.getValue().indexOf(",")));
				} else {
					return Version.valueOf(entry.getValue());
				}
			}
		}

		private static Optional<Version> getFromSettings(PrpcSettingsProvider settings) {
			String version = settings.getDynamicSystemSetting(DATA_FLOW_RUNS_VERSION_DSS_KEY, "");
			return StringUtils.isBlank(version) ? Optional.empty() : Optional.of(Version.valueOf(version));
		}

		/**
		 * Null unless a comma is present; "V7,abc" yields "abc".
		 */
		private static String extractSession(Value entry) {
			if (entry == null) {
				return null;
			}
			if (StringUtils.isBlank(entry.getValue())) {
				return null;
			}
			if (!entry.getValue().contains(",")) {
				return null;
			}
			return entry.getValue().substring(entry.getValue().indexOf(",") + 1);
		}

		private Version getVersion() {
			return version;
		}

		private Optional<String> getSession() {
			return Optional.ofNullable(session);
		}
	}
}
