/*
 * Stores one runtime data row per run ID in a database class, by default
 * Data-Decision-DDF-RuntimeData, using PersistenceDbUtils builders under the alias DF_RD. Every
 * update also increments pyVersion in SQL and stamps pxUpdateDateTime. compareAndSwap adds a
 * version check to its where clause, which gives optimistic concurrency: a writer holding an older
 * version updates no row and gets a failure. Reads convert the first matching row, and the set of
 * columns inserted and selected comes from the inherited COLUMNS.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.AbstractRuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

public class RuntimeDataDbPersistence extends AbstractRuntimeDataPersistence {
	/**
	 * The same alias serves for selects and as the update prefix, so the DF_RD.pyVersion and
	 * DF_RD.pyErrorCount expressions refer to the row being updated.
	 */
	private static final String TABLE_ALIAS = "DF_RD";
	private static final String ONE = "1";
	private static final String COUNT = "pyCount";

	private final PersistenceDbUtils utils;

	public RuntimeDataDbPersistence(PublicAPI tools) {
		this(tools, "Data-Decision-DDF-RuntimeData");
	}

	@VisibleForTesting
	public RuntimeDataDbPersistence(PublicAPI tools, String className) {
		utils = new PersistenceDbUtils(tools, className);
	}

	@Override
	public void deleteForRun(PublicAPI tools, String runId) {
		final INativeSQLBuilder builder = utils.getDeleteBuilder()
				.where(utils.equalFilter("pyRunID", runId))
				.filterLogic("pyRunID");
		// Deletes every row with this run ID; the returned count is not checked, so deleting a run
		// that is not stored simply changes nothing.
		utils.executeUpdate(tools, builder);
	}

	@Override
	public void insert(PublicAPI tools, RuntimeData runData) {
		final INativeSQLBuilder builder = utils.getInsertBuilder()
				.insertForColumnsWithValues(getInsertFields(runData));
		utils.executeBuilder(tools, builder);
	}

	@Override
	public RuntimeDataPersistence.SwapResult compareAndSwap(PublicAPI tools, RuntimeData runData,
			String... columnsToUpdate) {
		// The where clause matches only while the stored pyVersion equals the caller's current
		// version; for example, with version 3 the row is updated only if it still holds 3, and
		// the same statement sets pyVersion to 4.
		final INativeSQLBuilder builder = utils.getUpdateBuilder(TABLE_ALIAS)
				.updateForColumns(getUpdateFields(runData, columnsToUpdate))
				.where(utils.equalFilter("pyRunID", runData.getRunId()),
						utils.equalFilter("pyVersion",
								String.valueOf(runData.getCurrentVersion())))
				.filterLogic("pyRunID AND pyVersion");
		final int result = utils.executeUpdate(tools, builder);
		// On success it returns a copy built with increaseVersion, which tracks the +1 just
		// applied in the database so the copy can be used for the next swap; zero updated rows
		// means another writer changed the row or the row is absent.
		if (result > 0) {
			return RuntimeDataPersistence.SwapResult.success(RuntimeData.newBuilder(runData)
					.increaseVersion()
					.build());
		}
		return RuntimeDataPersistence.SwapResult.failure();
	}

	@Override
	public void set(PublicAPI tools, RuntimeData runData, String... columnsToUpdate) {
		// Same update as compareAndSwap but with no version check, so it always applies; it still
		// bumps pyVersion, which makes older copies fail their next compareAndSwap.
		final INativeSQLBuilder builder = utils.getUpdateBuilder(TABLE_ALIAS)
				.updateForColumns(getUpdateFields(runData, columnsToUpdate))
				.where(utils.equalFilter("pyRunID", runData.getRunId()))
				.filterLogic("pyRunID");
		utils.executeUpdate(tools, builder);
	}

	@Override
	public void increaseErrorCount(PublicAPI tools, String runId, int errorCount) {
		// The addition happens in SQL on the stored value, so concurrent increments are not lost
		// to a read-modify-write; for example, a stored 2 plus an errorCount of 3 gives 5.
		final INativeSQLBuilder builder = utils.getUpdateBuilder(TABLE_ALIAS)
				.updateForColumns(NativeSQL.updateFieldWithFunction("pyErrorCount",
						NativeSQL.function("Add", NativeSQL.parameter(TABLE_ALIAS + ".pyErrorCount"),
								NativeSQL.parameter(String.valueOf(errorCount), true))))
				.where(utils.equalFilter("pyRunID", runId))
				.filterLogic("pyRunID");
		utils.executeUpdate(tools, builder);
	}

	@Override
	public long getErrorCountForRun(PublicAPI tools, String runId) {
		final INativeSQLBuilder builder = utils.selectBuilder(TABLE_ALIAS,
				"pyErrorCount")
				.where(utils.equalFilter("pyRunID", runId))
				.filterLogic("pyRunID");
		final Long errorCount = utils.executeSelectWithSingleResult(tools, builder,
				page -> page == null ? 0L : Long.parseLong(page.getString("pyErrorCount")));
		// no row for the run means no errors recorded
		return errorCount == null ? 0L : errorCount;
	}

	@Override
	public Optional<RuntimeData> getForRun(PublicAPI tools, String runId) {
		final INativeSQLBuilder builder = utils.selectBuilder(TABLE_ALIAS, COLUMNS.toArray(new String[0]))
				.where(utils.equalFilter("pyRunID", runId))
				.filterLogic("pyRunID");
		// A run with no row gives an empty Optional, because executeSelectWithSingleResult returns
		// null when no row matches.
		return Optional.ofNullable(utils.executeSelectWithSingleResult(tools, builder, RuntimeData::fromPage));
	}

	@Override
	public long getRowCount(PublicAPI tools) {
		// Counts every row of the class; the result is stored and read back under pyCount.
		final INativeSQLBuilder builder = utils.selectCountAllBuilder(TABLE_ALIAS, COUNT);
		return Optional.of(utils.executeSelectWithSingleResult(tools, builder,
				page -> Long.parseLong(page.getString(COUNT)))).orElse(0L);
	}

	/**
	 * Builds one insert value per inherited column: the run ID comes from runData, both timestamps
	 * come from the current time, the activation time is formatted or null when absent, and every
	 * other column goes through getRuntimeDataValueFromColumn.
	 */
	private InsertField[] getInsertFields(RuntimeData runData) {
		return COLUMNS.stream()
				.map(name -> {
					if (name.equals("pyRunID")) {
						return utils.insert(name, runData.getRunId());
					} else if (name.equals("pxCreateDateTime") ||
							name.equals("pxUpdateDateTime")) {
						return utils.insert(name, getFormattedDateNow());
					} else if (name.equals("pyActivationTime")) {
						return utils.insert(name, getFormattedDate(runData.getActivationTime().orElse(null)));
					}
					return utils.insert(name, getRuntimeDataValueFromColumn(name, runData));
				})
				.toArray(InsertField[]::new);
	}

	private UpdateField[] getUpdateFields(RuntimeData runData, String... columns) {
		final Set<String> updatedColumns = updatedColumns(columns);
		// pyVersion and pxUpdateDateTime are always added, so every update bumps the version and
		// the timestamp even when the caller names neither; because this is a set, a name passed
		// twice yields only one field.
		updatedColumns.add("pyVersion");
		updatedColumns.add("pxUpdateDateTime");
		return updatedColumns.stream()
				.map(name -> {
					switch (name) {
						case "pyVersion":
							// The new version is the stored value plus one rather than a value
							// taken from runData, so it always follows what the row held.
							return NativeSQL.updateFieldWithFunction("pyVersion",
									NativeSQL.function("Add", NativeSQL.parameter(TABLE_ALIAS + ".pyVersion"),
											NativeSQL.parameter(ONE, true)));
						case "pxUpdateDateTime":
							return utils.update(name, getFormattedDateNow());
						case "pyActivationTime":
							return utils.update(name,
									getFormattedDate(runData.getActivationTime().orElse(null)));
						default:
							return utils.update(name, getRuntimeDataValueFromColumn(name, runData));
					}

				})
				.toArray(UpdateField[]::new);
	}

	private String getFormattedDateNow() {
		return getFormattedDate(new Date());
	}

	private String getFormattedDate(Date date) {
		// A missing date becomes a null column value instead of a formatted string; any other date
		// is written in the platform's internal date-time format.
		if (date == null) {
			return null;
		}
		return PRDateFormat.formatInternalDateTime(date);
	}
}
