package com.lanritec.dsm.dnode.impl.dataflow.util.migration;

import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * One step in moving a stored data flow run to a newer layout; fromVersion names the stored
 * version the step starts from.
 */
public interface DataFlowRunMigration {

	/**
	 * May return null when the run was removed instead of migrated, so callers must check before
	 * passing the result to a later step.
	 */
	MigrationData migrate(PublicAPI tools, MigrationData previousData) throws DataFlowRunMigrationException;

	DataFlowRunMigrationTool.Version fromVersion();

	/**
	 * Immutable holder for the pages of one run as it passes between migration steps; runOptions
	 * and runtimeData stay null until a step produces them.
	 */
	class MigrationData {
		private final ClipboardPage workObject;
		private final ClipboardPage runOptions;
		private final RuntimeData runtimeData;

		private MigrationData(ClipboardPage workObject, ClipboardPage runOptions,
				RuntimeData runtimeData) {
			this.workObject = workObject;
			this.runOptions = runOptions;
			this.runtimeData = runtimeData;
		}

		public static MigrationData from(ClipboardPage workObject) {
			return from(workObject, null);
		}

		public static MigrationData from(ClipboardPage workObject, ClipboardPage runOptions) {
			return from(workObject, runOptions, null);
		}

		public static MigrationData from(ClipboardPage workObject,
				ClipboardPage runOptions,
				RuntimeData runtimeData) {
			return new MigrationData(workObject, runOptions, runtimeData);
		}

		/**
		 * @return The work object that must be migrated.
		 */
		public ClipboardPage getWorkObject() {
			return workObject;
		}

		/**
		 * @return The run options that must be migrated. In the event the run was at a version from which we do not migrate runOptions, this will be {@link
		 * Optional#empty()}
		 */
		public Optional<ClipboardPage> getRunOptions() {
			return Optional.ofNullable(runOptions);
		}

		/**
		 * @return The run data that must be migrated. In the event the run was at a version from which we do not migrate runData, this will be {@link
		 * Optional#empty()}
		 */
		public Optional<RuntimeData> getRuntimeData() {
			return Optional.ofNullable(runtimeData);
		}

		/**
		 * @param version The comparison version.
		 *
		 * @return True if this run needs to be migrated to the given version, false otherwise.
		 */
		public boolean needsToMigrationTo(DataFlowRunMigrationTool.Version version) {
			//Without a work object there is nothing to migrate
			if (workObject == null) {
				return false;
			}
			// The pyCustomer property carries the stored migration version name, for example
			// "V8_1".
			String migrationVersion = workObject.getStringIfPresent("pyCustomer");
			//A blank migration version means the run has never been migrated.
			if (StringUtils.isBlank(migrationVersion)) {
				return true;
			}

			// Versions are compared by enum order, so a run stored at V8_1 needs V8_4 but not
			// V8_1; an unknown stored name makes valueOf throw.
			return version.ordinal() > DataFlowRunMigrationTool.Version.valueOf(migrationVersion).ordinal();
		}
	}
	/**
	 * Runs migration steps one after the other, each on what the step before it gave; a run that a step removed
	 * (a null result) goes through no later step.
	 */
	class OrderedMigration implements DataFlowRunMigration {
		private final List<DataFlowRunMigration> migrations;

		public OrderedMigration(DataFlowRunMigration... migrations) {
			this.migrations = Arrays.asList(migrations);
		}

		@Override
		public MigrationData migrate(PublicAPI tools, MigrationData previousData) throws DataFlowRunMigrationException {
			MigrationData data = previousData;
			for (DataFlowRunMigration migration : migrations) {
				if (data == null) {
					break;
				}
				data = migration.migrate(tools, data);
			}
			return data;
		}

		@Override
		public DataFlowRunMigrationTool.Version fromVersion() {
			return migrations.get(0).fromVersion();
		}
	}
}
