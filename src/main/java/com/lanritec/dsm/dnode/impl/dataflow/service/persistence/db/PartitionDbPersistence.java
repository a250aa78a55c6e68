/*
 * Stores and updates dataflow run partitions as rows of one database table, each found by its run
 * id in pxWorkID and its partition values in pxValues. Blank values are replaced by a shared
 * placeholder, so reads and writes match. Every statement is built through PersistenceDbUtils;
 * multi-row writes prepare a query-only builder with named placeholders, then bind one value map
 * per row into a native SQL batch. Status-changing writes run inside
 * PartitionStatusUpdateQueryHelper, which is given this instance and the changes listener, while
 * acquirePartition calls the listener itself. Ownership lives in the pxNode and pySessionID
 * columns, where a null or empty session marks a partition as free to claim.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.TopRunsWithCount;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.PartitionState;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.PartitionStatusUpdateQueryHelper;
import com.lanritec.dsm.dnode.impl.dataflow.util.PartitionClipboardPageSerializer;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * All fields are final and set once by the constructors; the only locking is the instance monitor
 * taken by getNumberOfFailedRecords and updateWithErrorsCount.
 */
public class PartitionDbPersistence implements PartitionPersistence
{
	/**
	 * Alias given to the table in the select, count, distinct and sum builders; the update and
	 * delete builders are obtained without it.
	 */
	private static final String TABLE_ALIAS = "DF_PT";
	/**
	 * Used with OR only to assemble the filter logic string in resubmitNonResumableRun; the spaces
	 * around each keyword keep it apart from the filter names.
	 */
	private static final String AND = " AND ";
	private static final String OR = " OR ";

	/**
	 * Status names of finished partitions. Claiming, session resets, unassigning and stale
	 * handling all exclude rows with these statuses, and the unassigned queries start from a copy
	 * of them.
	 */
	private static final String[] COMPLETED_OR_FAILED = new String[] {JobStatus.COMPLETED.statusName(), JobStatus.FAILED.statusName()};

	/**
	 * Alias of the computed count column; the same string is used to read the value back from each
	 * result row, so both uses have to stay equal.
	 */
	private static final String COUNT = "pyCount";

	private final PersistenceDbUtils utils;

	/**
	 * Only getTopRunsWithMostPartitions names its table through this field; every other statement
	 * takes its table from the builders of utils.
	 */
	private final String className;

	/**
	 * Called directly by acquirePartition, and also handed to the status update helper.
	 */
	private final PartitionStatusUpdateQueryHelper.PartitionsChangedListener partitionsChangedListener;
	/**
	 * Receives this instance and the listener; the status-changing methods here wrap their SQL in
	 * its executeUpdate calls together with the run id and event description.
	 */
	private final PartitionStatusUpdateQueryHelper statusUpdateHelper;

	/**
	 * Uses a listener that ignores every change, so status updates still go through the helper but
	 * have no effect beyond the SQL.
	 */
	public PartitionDbPersistence(PublicAPI tools)
	{
		this(tools, (runId, old, current, eventDescription) -> {
		});
	}

	/**
	 * Binds the utilities to the default partition class name, the same name the three-argument
	 * constructor below falls back to.
	 */
	public PartitionDbPersistence(PublicAPI tools, PartitionStatusUpdateQueryHelper.PartitionsChangedListener partitionsChangedListener)
	{
		this(new PersistenceDbUtils(tools, "Data-Decision-DDF-Run-Partition"), partitionsChangedListener);
	}

	public PartitionDbPersistence(PersistenceDbUtils utils, PartitionStatusUpdateQueryHelper.PartitionsChangedListener partitionsChangedListener)
	{
		this(utils, partitionsChangedListener, "Data-Decision-DDF-Run-Partition");
	}

	public PartitionDbPersistence(PersistenceDbUtils utils, PartitionStatusUpdateQueryHelper.PartitionsChangedListener partitionsChangedListener, String className)
	{
		// The listener field is assigned before the helper is created, so the helper receives the
		// real listener rather than a null field.
		this.utils = utils;
		this.partitionsChangedListener = partitionsChangedListener;
		this.statusUpdateHelper = new PartitionStatusUpdateQueryHelper(this, this.partitionsChangedListener);
		this.className = className;
	}

	/**
	 * Keeps a custom class name while using a no-op listener.
	 */
	@VisibleForTesting
	public PartitionDbPersistence(PersistenceDbUtils utils, String className)
	{
		this(utils, (runId, old, current, eventDescription) -> {
		}, className);
	}

	@Override
	public void insert(PublicAPI tools, List<Partition> partitions)
	{
		// An empty list returns before the database is touched, which also keeps partitions.get(0)
		// below from failing.
		if (partitions.isEmpty())
		{
			return;
		}

		try
		{
			// The cast gives access to createNativeSQLBatch and getDateFormat, which the batch and
			// the timestamp need.
			EngineDatabase database = (EngineDatabase) tools.getDatabase();
			// Twelve named placeholders, one per column; each row's value map binds to exactly
			// these names.
			INativeSQLBuilder insertBuilder = utils.getInsertBuilder()
					.insertForColumnsWithValues(utils.insert("pxWorkID", "[:1]"))
					.insertForColumnsWithValues(utils.insert("pxValues", "[:2]"))
					.insertForColumnsWithValues(utils.insert("pxStatus", "[:3]"))
					.insertForColumnsWithValues(utils.insert("pxLastIDs", "[:4]"))
					.insertForColumnsWithValues(utils.insert("pxRecordsProcessed", "[:5]"))
					.insertForColumnsWithValues(utils.insert("pxNode", "[:6]"))
					.insertForColumnsWithValues(utils.insert("pxUpdateDateTime", "[:7]"))
					.insertForColumnsWithValues(utils.insert("pxErrorCount", "[:8]"))
					.insertForColumnsWithValues(utils.insert("pxErrorMessage", "[:9]"))
					.insertForColumnsWithValues(utils.insert("pxErrorStackTrace", "[:10]"))
					.insertForColumnsWithValues(utils.insert("pxDescription", "[:11]"))
					.insertForColumnsWithValues(utils.insert("pySessionID", "[:12]"))
					.setQueryOnlyMode(true)
					.setNoLoggingMode(true);

			// The builder is built in query-only mode, so this call prepares the SQL for the batch
			// executor below rather than running an insert; the rows are written only by
			// executeBatch.
			utils.executeBuilder(tools, insertBuilder);

			// The batch is created from the prepared builder, so its SQL carries the twelve
			// placeholders that each value map below fills.
			INativeSQLBatchExecutor batchExecutor = database.createNativeSQLBatch(insertBuilder);
			// Every row in one insert shares one timestamp, taken from the first partition's last
			// update time, or the current time when that is null. Update times on the other
			// partitions are ignored.
			Date insertTime = partitions.get(0).getLastUpdateTime() != null ? partitions.get(0).getLastUpdateTime() : new Date();
			// Dates are stored as strings in the database's own date format, here and in every
			// update below.
			String timestamp = database.getDateFormat().format(insertTime);
			for (Partition partition : partitions)
			{
				// The keys must match the placeholder names given to the builder above; a missing
				// key leaves that column's placeholder unbound.
				Map<String, String> preparedValues = new HashMap<>();
				preparedValues.put("[:1]", partition.getRunId());
				// Blank partition values are stored in placeholder form, the same form every
				// lookup in this class filters on.
				preparedValues.put("[:2]", partition.getValuesOrEmptyPlaceholder());
				preparedValues.put("[:3]", partition.getStatus().statusName());
				preparedValues.put("[:4]", partition.getLastIds());
				// Numbers are bound as their decimal strings, like every other value in the map.
				preparedValues.put("[:5]", String.valueOf(partition.getRecordsProcessed()));
				preparedValues.put("[:6]", partition.getNode());
				preparedValues.put("[:7]", timestamp);
				preparedValues.put("[:8]", String.valueOf(partition.getErrorsCount()));
				preparedValues.put("[:9]", partition.getErrorMessage());
				preparedValues.put("[:10]", partition.getErrorStackTrace());
				// The extended values are stored in pxDescription.
				preparedValues.put("[:11]", partition.getExtendedValues());
				preparedValues.put("[:12]", partition.getSessionId());

				batchExecutor.addToBatch(preparedValues);
			}
			batchExecutor.executeBatch(true);
		}
		catch (Exception e)
		{
			// The result of propagate is not thrown here, so control falls through; propagate
			// itself rethrows the exception, unchecked exceptions unchanged and checked ones
			// wrapped in a RuntimeException.
			Throwables.propagate(e);
		}
	}

	/**
	 * Writes the given partitions' status, progress, owner and error columns, each row found by
	 * run id and values; the helper is only told the first partition's run id.
	 */
	@Override
	public void update(PublicAPI tools, EventDescription eventDescription, Partition... partitions)
	{
		// An empty array returns early, so partitions[0] below is never read out of range and the
		// helper is never called.
		if (partitions.length == 0)
		{
			return;
		}

		// Runs through the status update helper so the listener sees old and new partition states;
		// the whole batch is keyed on the run id of the first partition.
		statusUpdateHelper.executeUpdate(tools, () -> {
			// One partition takes a plain update; several go through one prepared batch.
			if (partitions.length == 1)
			{
				singleUpdate(tools, partitions[0]);
			}
			else
			{
				batchUpdate(tools, partitions);
			}
		}, partitions[0].getRunId(), eventDescription, partitions);
	}

	@Override
	public long getRowCount(PublicAPI tools)
	{
		// Counts every row of the table across all runs and parses the count string into a long.
		INativeSQLBuilder builder = utils.selectCountAllBuilder(TABLE_ALIAS, COUNT);
		return Optional.of(
				utils.executeSelectWithSingleResult(tools, builder, input -> Long.parseLong(input.getString(COUNT)))
		).orElse(0L);
	}

	@Override
	public List<TopRunsWithCount> getTopRunsWithMostPartitions(PublicAPI tools, int limit)
	{
		// The count of pxValues is both a projected column under the COUNT alias and the
		// descending sort key, so the highest counts come first; setLimitSize caps the result at
		// limit rows.
		INativeSQLBuilder builder = utils.getNativeSQLBuilder()
				.select(utils.projectionField(TABLE_ALIAS, "pxWorkID"), utils.count(TABLE_ALIAS, COUNT, "pxValues"))
				.from(className, TABLE_ALIAS)
				.orderBy(new SortType[]{SortType.DESC}, utils.count(TABLE_ALIAS, COUNT, "pxValues"))
				.setLimitSize(limit);

		return utils.executeSelect(tools, builder,
				input -> null != input ? new TopRunsWithCount(input.getString("pxWorkID"), Long.parseLong(input.getString(COUNT))) : null);
	}

	/**
	 * Stamps the current time rather than the partition's last update time, and leaves the
	 * extended values column alone, which batchUpdate does write.
	 */
	private void singleUpdate(PublicAPI tools, Partition partition)
	{
		EngineDatabase database = (EngineDatabase) tools.getDatabase();
		// The WHERE clause matches on run id and the placeholder form of the values, which
		// together pick one partition row; filterLogic refers to the filters by name, here the
		// column names.
		INativeSQLBuilder builder = utils.getUpdateBuilder()
				.updateForColumns(utils.update("pxStatus", partition.getStatus().statusName()),
						utils.update("pxLastIDs", partition.getLastIds()),
						utils.update("pxRecordsProcessed", String.valueOf(partition.getRecordsProcessed())),
						utils.update("pxNode", partition.getNode()),
						utils.update("pxUpdateDateTime", database.getDateFormat().format(new Date())),
						utils.update("pxErrorCount", String.valueOf(partition.getErrorsCount())),
						utils.update("pxErrorMessage", partition.getErrorMessage()),
						utils.update("pxErrorStackTrace", partition.getErrorStackTrace()),
						utils.update("pySessionID", partition.getSessionId())
				)
				.where(utils.equalFilter("pxWorkID", partition.getRunId()),
						utils.equalFilter("pxValues", partition.getValuesOrEmptyPlaceholder()))
				.filterLogic("pxWorkID AND pxValues");

		// This call reports no changed-row count, so the caller cannot tell whether a row matched.
		utils.executeBuilder(tools, builder);
	}

	/**
	 * Unlike tryToAcquirePartition, this overwrites the node and session without checking the
	 * current owner, and resets the status to NEW.
	 */
	@Override
	public boolean acquirePartition(PublicAPI tools, Partition partition, EventDescription eventDescription)
	{
		INativeSQLBuilder builder = utils.getUpdateBuilder()
				.updateForColumns(utils.update("pxNode", partition.getNode()),
						utils.update("pySessionID", partition.getSessionId()),
						utils.update("pxStatus", JobStatus.NEW.statusName())
				)
				.where(utils.equalFilter("pxWorkID", partition.getRunId()),
						utils.equalFilter("pxValues", partition.getValuesOrEmptyPlaceholder()))
				.filterLogic("pxWorkID AND pxValues");

		// The returned count is the number of rows changed; zero means no row had this run id and
		// values.
		int result = utils.executeUpdate(tools, builder);
		// The listener is told only when a row really changed, with the caller's partition as the
		// old state and a NEW copy as the current state.
		if (result > 0)
		{
			// The copy keeps every field of the given partition and replaces only the status, so
			// node and session are whatever the caller passed in.
			final Partition updatedPartition = Partition.builder(partition).withStatus(JobStatus.NEW).build();
			partitionsChangedListener.onChange(partition.getRunId(), ImmutableList.of(partition), ImmutableList.of(updatedPartition), eventDescription);
		}

		return result > 0;
	}

	@Override
	public boolean tryToAcquirePartition(PublicAPI tools, Partition partition)
	{
		// A partition can be claimed only when no session holds it, meaning the session column is
		// null or empty, and it is neither completed nor failed. The conditions sit in the
		// update's WHERE clause, so when two sessions race for one row, only an update that still
		// finds the row free counts a changed row.
		Filter sessionNullFilter = utils.isNullFilter("sessionIdNull", "pySessionID");
		// Both session filters test pySessionID, so each gets its own name for the filter logic to
		// refer to.
		Filter sessionEmptyFilter = utils.equalFilter("sessionIdEmpty", "pySessionID", "");
		INativeSQLBuilder builder = utils.getUpdateBuilder()
				.updateForColumns(utils.update("pxNode", partition.getNode()),
								  utils.update("pySessionID", partition.getSessionId()))
				.where(utils.equalFilter("pxWorkID", partition.getRunId()),
					   utils.equalFilter("pxValues", partition.getValuesOrEmptyPlaceholder()),
					   sessionNullFilter,
					   sessionEmptyFilter,
					   utils.notInFilter("pxStatus", COMPLETED_OR_FAILED))
				.filterLogic("pxWorkID AND pxValues AND pxStatus AND (sessionIdNull OR sessionIdEmpty)");

		// True only when a row matched, which means this session claimed the partition; zero rows
		// means another session already holds it or the partition is finished.
		return utils.executeUpdate(tools, builder) > 0;
	}

	/**
	 * Uses the same placeholder pattern as insert, but placeholders 11 and 12 sit in the WHERE
	 * clause, so each value map sets ten columns and also picks its row by run id and values.
	 * Unlike singleUpdate it writes pxDescription and shares one timestamp across the batch.
	 */
	private void batchUpdate(PublicAPI tools, Partition[] partitions)
	{
		try
		{
			EngineDatabase database = (EngineDatabase) tools.getDatabase();
			INativeSQLBuilder builder = utils.getUpdateBuilder()
					.updateForColumns(utils.update("pxStatus", "[:1]"),
							utils.update("pxLastIDs", "[:2]"),
							utils.update("pxRecordsProcessed", "[:3]"),
							utils.update("pxNode", "[:4]"),
							utils.update("pxUpdateDateTime", "[:5]"),
							utils.update("pxErrorCount", "[:6]"),
							utils.update("pxErrorMessage", "[:7]"),
							utils.update("pxErrorStackTrace", "[:8]"),
							utils.update("pxDescription", "[:9]"),
							utils.update("pySessionID", "[:10]")
					)
					.where(utils.equalFilter("pxWorkID", "[:11]"),
							utils.equalFilter("pxValues", "[:12]"))
					.filterLogic("pxWorkID AND pxValues")
					.setQueryOnlyMode(true)
					.setNoLoggingMode(true);

			utils.executeBuilder(tools, builder);

			INativeSQLBatchExecutor batchExecutor = database.createNativeSQLBatch(builder);

			// One timestamp is shared by every row in the batch.
			String timestamp = database.getDateFormat().format(new Date());
			for (Partition partition : partitions)
			{
				Map<String, String> preparedValues = new HashMap<>();
				preparedValues.put("[:1]", partition.getStatus().statusName());
				preparedValues.put("[:2]", partition.getLastIds());
				preparedValues.put("[:3]", String.valueOf(partition.getRecordsProcessed()));
				preparedValues.put("[:4]", partition.getNode());
				preparedValues.put("[:5]", timestamp);
				preparedValues.put("[:6]", String.valueOf(partition.getErrorsCount()));
				preparedValues.put("[:7]", partition.getErrorMessage());
				preparedValues.put("[:8]", partition.getErrorStackTrace());
				preparedValues.put("[:9]", partition.getExtendedValues());
				preparedValues.put("[:10]", partition.getSessionId());
				// The last two keys fill the WHERE placeholders; a run id and values pair that
				// matches no row updates nothing.
				preparedValues.put("[:11]", partition.getRunId());
				preparedValues.put("[:12]", partition.getValuesOrEmptyPlaceholder());

				batchExecutor.addToBatch(preparedValues);
			}
			batchExecutor.executeBatch(true);
		}
		catch (DatabaseException e)
		{
			// propagate never returns normally, so the throw only satisfies the compiler;
			// exception types other than DatabaseException are not caught and pass straight
			// through.
			throw Throwables.propagate(e);
		}
	}

	@Override
	public void updatePartitionStates(PublicAPI tools, String runId, Map<String, PartitionState> partitionStates)
	{
		// States not flagged as updated are dropped, so an unchanged partition costs no write.
		List<PartitionState> updatedStates = partitionStates.values().stream()
				.filter(PartitionState::isUpdated)
				.collect(Collectors.toList());

		// Nothing updated means no statement, no commit and no rollback.
		if (updatedStates.isEmpty())
		{
			return;
		}

		// The single-row path is chosen by the size of the whole map, not of the updated subset; a
		// map of one entry means at most one updated state, so index 0 is the only one.
		if (partitionStates.size() == 1)
		{
			updateSinglePartitionState(tools, runId, updatedStates.get(0));
		}
		else
		{
			// With several entries in the map, even a single updated state goes through the batch
			// path, which defers the batch and commits the transaction itself.
			batchUpdateWithLastIds(tools, runId, updatedStates);
		}
	}

	/**
	 * Writes only position, record count and time for each updated state, matched by the given run
	 * id and each state's values; it commits on success and rolls back on any failure.
	 */
	private void batchUpdateWithLastIds(PublicAPI tools, String runId, List<PartitionState> updatedPartitionStates)
	{
		try
		{
			EngineDatabase database = (EngineDatabase) tools.getDatabase();
			INativeSQLBuilder builder = utils.getUpdateBuilder()
					.updateForColumns(utils.update("pxLastIDs", "[:1]"),
									  utils.update("pxRecordsProcessed", "[:2]"),
									  utils.update("pxUpdateDateTime", "[:3]")
					).where(utils.equalFilter("pxWorkID", "[:4]"),
							utils.equalFilter("pxValues", "[:5]"))
					.filterLogic("pxWorkID AND pxValues")
					.setQueryOnlyMode(true)
					.setNoLoggingMode(true);

			utils.executeBuilder(tools, builder);

			INativeSQLBatchExecutor batchExecutor = database.createNativeSQLBatch(builder);

			String timestamp = database.getDateFormat().format(new Date());
			for (PartitionState updatedPartitionState : updatedPartitionStates)
			{
				Map<String, String> preparedValues = new HashMap<>();
				// The state's position is what gets stored in the partition's pxLastIDs column.
				preparedValues.put("[:1]", updatedPartitionState.getPosition());
				preparedValues.put("[:2]", String.valueOf(updatedPartitionState.getRecordsProcessed()));
				preparedValues.put("[:3]", timestamp);
				preparedValues.put("[:4]", runId);
				// Placeholder form, so a state with blank values matches the row insert created.
				preparedValues.put("[:5]", valueOrEmptyPlaceholder(updatedPartitionState.getValues()));

				batchExecutor.addToBatch(preparedValues);
			}

			((PegaDatabase) tools.getDatabase()).saveDeferredForNativeSQL(batchExecutor);
			// Unlike the other batch methods, this one never calls executeBatch: the batch is
			// handed to saveDeferredForNativeSQL and the transaction is then committed here.
			tools.getDatabase().commit();
		}
		catch(Exception ex)
		{
			// The original failure is rethrown whether or not the rollback succeeds; a failing
			// rollback does not replace the cause.
			try
			{
				// Any exception in the try block, a failing commit included, leads to this
				// rollback.
				tools.getDatabase().rollback();
			}
			catch (DatabaseException e)
			{
				throw Throwables.propagate(ex);
			}

			throw Throwables.propagate(ex);
		}
	}

	/**
	 * Unlike batchUpdateWithLastIds, this path neither commits nor rolls back.
	 */
	private void updateSinglePartitionState(PublicAPI tools, String runId, PartitionState partitionState)
	{
		EngineDatabase database = (EngineDatabase) tools.getDatabase();
		INativeSQLBuilder builder = utils.getUpdateBuilder()
				.updateForColumns(utils.update("pxLastIDs", partitionState.getPosition()),
								  utils.update("pxRecordsProcessed", String.valueOf(partitionState.getRecordsProcessed())),
								  utils.update("pxUpdateDateTime", database.getDateFormat().format(new Date()))
				).where(utils.equalFilter("pxWorkID", runId),
						utils.equalFilter("pxValues", valueOrEmptyPlaceholder(partitionState.getValues())))
				.filterLogic("pxWorkID AND pxValues");

		utils.executeBuilder(tools, builder);
	}

	/**
	 * Every listed partition gets the same status and date. Exactly one partition takes the plain
	 * update; any other count, zero included, takes the batch path, where zero adds no rows.
	 */
	@Override
	public void updateWithStatusAndTime(PublicAPI tools, String runId, JobStatus status, Date date, EventDescription eventDescription, Partition... partitions)
	{
		statusUpdateHelper.executeUpdate(tools, () -> {
			if (partitions.length == 1)
			{
				updateWithSingleStatusAndTime(tools, runId, status, date, partitions[0].getValuesOrEmptyPlaceholder());
			}
			else
			{
				// Null partitions map to null values, and valueOrEmptyPlaceholder turns those into
				// the empty partition placeholder, so they update the empty-valued row of the run.
				batchUpdateWithStatusAndTime(tools, runId, status, date,
						Arrays.stream(partitions).map(partition -> partition == null ? null : partition.getValuesOrEmptyPlaceholder()).toArray(String[]::new));
			}
		}, runId, eventDescription, partitions);
	}

	/**
	 * Status, date and run id are the same for every row; only the values placeholder changes from
	 * row to row.
	 */
	private void batchUpdateWithStatusAndTime(PublicAPI tools, String runId, JobStatus status, Date date, String... partitions)
	{
		try
		{
			EngineDatabase database = (EngineDatabase) tools.getDatabase();
			INativeSQLBuilder builder = utils.getUpdateBuilder()
					.updateForColumns(utils.update("pxStatus", "[:1]"),
									  utils.update("pxUpdateDateTime", "[:2]")
					).where(utils.equalFilter("pxWorkID", "[:3]"),
							utils.equalFilter("pxValues", "[:4]"))
					.filterLogic("pxWorkID AND pxValues")
					.setQueryOnlyMode(true)
					.setNoLoggingMode(true);

			utils.executeBuilder(tools, builder);

			INativeSQLBatchExecutor batchExecutor = database.createNativeSQLBatch(builder);

			for (String partition : partitions)
			{
				Map<String, String> preparedValues = new HashMap<>();
				preparedValues.put("[:1]", status.statusName());
				// Formatted again on each pass, but from the same date, so every row gets the same
				// string.
				preparedValues.put("[:2]", database.getDateFormat().format(date));
				preparedValues.put("[:3]", runId);
				preparedValues.put("[:4]", valueOrEmptyPlaceholder(partition));

				batchExecutor.addToBatch(preparedValues);
			}
			batchExecutor.executeBatch(true);
		}
		catch (DatabaseException e)
		{
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Runs the same statement as one row of the batch version, directly and without a batch.
	 */
	private void updateWithSingleStatusAndTime(PublicAPI tools, String runId, JobStatus status, Date date, String partition)
	{
		EngineDatabase database = (EngineDatabase) tools.getDatabase();
		INativeSQLBuilder builder = utils.getUpdateBuilder()
				.updateForColumns(utils.update("pxStatus", status.statusName()),
								  utils.update("pxUpdateDateTime", database.getDateFormat().format(date))
				).where(utils.equalFilter("pxWorkID", runId),
						utils.equalFilter("pxValues", valueOrEmptyPlaceholder(partition)))
				.filterLogic("pxWorkID AND pxValues");

		utils.executeBuilder(tools, builder);
	}

	/**
	 * Streams every partition of the run through executeSelectInBatch, which takes no tools; rows
	 * map through the single-argument toPartition.
	 */
	@Override
	public DataObservable<Partition> getForRun(PublicAPI tools, String runId)
	{
		INativeSQLBuilder builder = utils.selectAllBuilder(TABLE_ALIAS)
				.where(utils.equalFilter("pxWorkID", runId))
				.filterLogic("pxWorkID");

		return utils.executeSelectInBatch(builder, new Function<ClipboardPage, Partition>()
		{
			@Nullable
			@Override
			public Partition apply(@Nullable ClipboardPage input)
			{
				return PartitionClipboardPageSerializer.toPartition(input);
			}
		});
	}

	@Override
	public List<Partition> getNextUnassignedForRun(PublicAPI tools, String runId, RuntimeData.RunType runType, int limit)
	{
		Filter sessionNullFilter = utils.isNullFilter("sessionNull", "pySessionID");
		Filter sessionEmptyFilter = utils.equalFilter("sessionEmpty", "pySessionID", "");
		// Lists.newArrayList copies the shared constant into a new list, so adding STOPPED below
		// never changes COMPLETED_OR_FAILED.
		List<String> jobStatusFilter = Lists.newArrayList(COMPLETED_OR_FAILED);
		// A run that cannot be resumed also treats STOPPED partitions as finished, so they are
		// never handed out again.
		if (!runType.isResumable()) {
			jobStatusFilter.add(JobStatus.STOPPED.statusName());
		}
		// Example: a limit of 10 gives a fetch size of 100, while a limit of 500 gives 500;
		// setMaxRecords caps the returned rows at limit either way.
		INativeSQLBuilder builder = utils.selectAllBuilder(TABLE_ALIAS)
				.where(utils.equalFilter("pxWorkID", runId),
					   sessionNullFilter,
					   sessionEmptyFilter,
					   utils.notInFilter("pxStatus", jobStatusFilter.toArray(new String[0])))
				.setMaxRecords(limit)
				.setFetchSize(Math.max(limit, 100))
				.filterLogic("pxWorkID AND pxStatus AND (sessionNull OR sessionEmpty)");

		// Rows are mapped by PartitionDbPersistenceClosure2, which is given this instance and
		// tools.
		return utils.executeSelect(tools, builder, new PartitionDbPersistenceClosure2(this, tools));
	}

	/**
	 * Uses the same run, session and status filters as getNextUnassignedForRun, so the count
	 * covers every row that method could return, without its limit.
	 */
	@Override
	public long getNumberOfUnassignedPartitionsForRun(PublicAPI tools, String runId, RuntimeData.RunType runType)
	{
		Filter sessionNullFilter = utils.isNullFilter("sessionNull", "pySessionID");
		Filter sessionEmptyFilter = utils.equalFilter("sessionEmpty", "pySessionID", "");
		List<String> jobStatusFilter = Lists.newArrayList(COMPLETED_OR_FAILED);
		if (!runType.isResumable()) {
			jobStatusFilter.add(JobStatus.STOPPED.statusName());
		}

		INativeSQLBuilder builder = utils.selectCountAllBuilder(TABLE_ALIAS, COUNT)
				.where(utils.equalFilter("pxWorkID", runId),
						sessionNullFilter,
						sessionEmptyFilter,
						utils.notInFilter("pxStatus", jobStatusFilter.toArray(new String[0])))
				.filterLogic("pxWorkID AND pxStatus AND (sessionNull OR sessionEmpty)");

		// A missing row or a blank count gives 0.
		return utils.executeSelectWithSingleResult(tools, builder,
				input -> {
					if (input != null && StringUtils.isNotBlank(input.getString(COUNT)))
					{
						return Long.valueOf(input.getString(COUNT));
					}

					return 0L;
				});
	}

	@Override
	public Partition get(PublicAPI tools, String runId, String partitionValue)
	{
		// A throwaway partition, built only to get the placeholder form of partitionValue for the
		// filter.
		final Partition partition = Partition.builder(runId, partitionValue).build();
		Filter runIdFilter = utils.equalFilter("pxWorkID", runId);
		Filter valuesFilter = utils.equalFilter("pxValues", partition.getValuesOrEmptyPlaceholder());
		INativeSQLBuilder builder = utils.selectAllBuilder(TABLE_ALIAS)
				.where(runIdFilter, valuesFilter)
				.filterLogic("pxWorkID AND pxValues");

		return utils.executeSelectWithSingleResult(tools, builder, new Function<StringMap, Partition>()
		{
			@Nullable
			@Override
			public Partition apply(@Nullable StringMap input)
			{
				// This read uses the toPartition overload that also takes tools, unlike the
				// streamed reads.
				return PartitionClipboardPageSerializer.toPartition(tools, input);
			}
		});
	}

	@Override
	public void deleteForRun(PublicAPI tools, String runId)
	{
		// Removes every row of the run, whatever its status or owner, and does not go through the
		// status update helper.
		INativeSQLBuilder builder = utils.getDeleteBuilder()
				.where(utils.equalFilter("pxWorkID", runId))
				.filterLogic("pxWorkID");
		utils.executeBuilder(tools, builder);
	}

	@Override
	public ImmutableList<JobStatus> getDistinctStatuses(PublicAPI tools, String runId)
	{
		Filter runIdFilter = utils.equalFilter("pxWorkID", runId);
		INativeSQLBuilder builder = utils.selectDistinctBuilder(TABLE_ALIAS, "pxStatus")
				.where(runIdFilter)
				.filterLogic("pxWorkID");

		// Each distinct stored status maps through JobStatus.fromName; a null row becomes UNKNOWN.
		List<JobStatus> jobStatuses = utils.executeSelect(tools, builder,
				input -> input == null ? JobStatus.UNKNOWN : JobStatus.fromName(input.getString("pxStatus")));

		return ImmutableList.copyOf(jobStatuses);
	}

	@Override
	public long getNumberOfPartitions(PublicAPI tools, String runId)
	{
		Filter runIdFilter = utils.equalFilter("pxWorkID", runId);
		// Counts only this run's rows, read back through executeCountAll under the COUNT alias.
		INativeSQLBuilder builder = utils.selectCountAllBuilder(TABLE_ALIAS, COUNT).where(runIdFilter).filterLogic("pxWorkID");
		return utils.executeCountAll(tools, builder, COUNT);
	}

	@Override
	public long getRecordsProcessed(PublicAPI tools, String runId)
	{
		Filter runIdFilter = utils.equalFilter("pxWorkID", runId);
		// A SUM over the run's pxRecordsProcessed column, read back under that column's name; the
		// local named errors holds this sum.
		INativeSQLBuilder builder = utils.selectSumBuilder(TABLE_ALIAS, "pxRecordsProcessed")
				.where(runIdFilter)
				.filterLogic("pxWorkID");

		Long result = utils.executeSelectWithSingleResult(tools, builder, input -> {
			if (input != null)
			{
				String errors = input.getString("pxRecordsProcessed");
				return StringUtils.isNotBlank(errors) ? Long.parseLong(errors) : 0L;
			}

			return 0L;
		});

		// A SUM over no rows can come back empty, so both a null mapper result and a blank column
		// give 0.
		return result != null ? result : 0;
	}

	@Override
	public long getTotalErrorsFor(PublicAPI tools, String runId)
	{
		Filter runIdFilter = utils.equalFilter("pxWorkID", runId);
		// Only rows with a positive error count enter the sum; with none, the total is 0.
		Filter errorCountFilter = utils.greaterThanFilter("pxErrorCount", "0");
		INativeSQLBuilder builder = utils.selectSumBuilder(TABLE_ALIAS, "pxErrorCount")
				.where(runIdFilter, errorCountFilter)
				.filterLogic("pxWorkID AND pxErrorCount");
		// The sum is mapped by PartitionDbPersistenceClosure4, which is given this instance; a
		// null result still becomes 0 below.
		Long result = utils.executeSelectWithSingleResult(tools, builder, new PartitionDbPersistenceClosure4(this));

		return result != null ? result : 0;
	}

	/**
	 * Unfinished partitions owned by any of the given sessions become FAILED and unowned; the
	 * result is the number of changed rows, and 0 when no sessions are given.
	 */
	@Override
	public int failStale(PublicAPI tools, String runId, EventDescription eventDescription, String... failedSessionIds)
	{
		return updateStale(tools, runId, JobStatus.FAILED, eventDescription, failedSessionIds);
	}

	@Override
	public void resubmitResumableRun(PublicAPI tools, String runId, EventDescription eventDescription)
	{
		// Reset all 'STOPPED', 'FAILED' and 'PAUSED' partitions
		INativeSQLBuilder resubmitFailedAndStoppedPartitionsBuilder = utils.getUpdateBuilder().updateForColumns(
				utils.update("pxStatus", JobStatus.NEW.statusName()),
				utils.update("pxNode", StringUtils.EMPTY),
				utils.update("pySessionID", StringUtils.EMPTY),
				utils.update("pxErrorCount", String.valueOf(0)),
				utils.update("pxErrorMessage", StringUtils.EMPTY),
				utils.update("pxErrorStackTrace", StringUtils.EMPTY)
		).where(
				utils.equalFilter("pxWorkID", runId),
				utils.inFilter("pxStatus", JobStatus.FAILED.statusName(), JobStatus.STOPPED.statusName(), JobStatus.PAUSED.statusName())
		).filterLogic("pxWorkID AND pxStatus");

		// Reset all 'COMPLETED' but with errors partitions
		INativeSQLBuilder resetCompletedWithErrorBuilder = utils.getUpdateBuilder().updateForColumns(
				utils.update("pxStatus", JobStatus.NEW.statusName()),
				utils.update("pxNode", StringUtils.EMPTY),
				utils.update("pySessionID", StringUtils.EMPTY),
				utils.update("pxErrorCount", String.valueOf(0)),
				utils.update("pxErrorMessage", StringUtils.EMPTY),
				utils.update("pxErrorStackTrace", StringUtils.EMPTY),
				utils.update("pxLastIDs", StringUtils.EMPTY)
		).where(
				utils.equalFilter("pxWorkID", runId),
				utils.equalFilter("pxStatus", JobStatus.COMPLETED.statusName()),
				utils.greaterThanFilter("pxErrorCount", String.valueOf(0))
		).filterLogic("pxWorkID AND pxStatus AND pxErrorCount");

		// Execute updates
		statusUpdateHelper.executeUpdate(tools, () -> {
			// Both statements run inside a single executeUpdate call of the helper, for this run
			// and event.
			utils.executeBuilder(tools, resubmitFailedAndStoppedPartitionsBuilder);
			utils.executeBuilder(tools, resetCompletedWithErrorBuilder);
		}, runId, eventDescription);
	}

	@Override
	public void resubmitNonResumableRun(PublicAPI tools, String runId, EventDescription eventDescription)
	{
		// Reset all 'STOPPED', 'FAILED' and 'COMPLETED' but with errors partitions
		final String statusCompleted = "pxStatus_COMPLETED";
		final String statusFailed = "pxStatus_FAILED";
		final String statusStopped = "pxStatus_STOPPED";

		// Unlike the resumable reset, PAUSED partitions are not matched, and pxLastIDs is cleared
		// for every matched row, so none of them keeps a stored position.
		INativeSQLBuilder resetFailedAndCompletedWithError = utils.getUpdateBuilder()
				.updateForColumns(
						utils.update("pxStatus", JobStatus.NEW.statusName()),
						utils.update("pxNode", StringUtils.EMPTY),
						utils.update("pySessionID", StringUtils.EMPTY),
						utils.update("pxErrorCount", String.valueOf(0)),
						utils.update("pxErrorMessage", StringUtils.EMPTY),
						utils.update("pxErrorStackTrace", StringUtils.EMPTY),
						utils.update("pxLastIDs", StringUtils.EMPTY)
		).where(
				utils.equalFilter("pxWorkID", runId),
				utils.equalFilter(statusStopped, "pxStatus", JobStatus.STOPPED.statusName()),
				utils.equalFilter(statusCompleted, "pxStatus", JobStatus.COMPLETED.statusName()),
				utils.equalFilter(statusFailed, "pxStatus", JobStatus.FAILED.statusName()),
				utils.greaterThanFilter("pxErrorCount", String.valueOf(0))
		).filterLogic("pxWorkID AND " +
				"((" + statusCompleted + AND + "pxErrorCount)" + OR +
				"(" + statusFailed + ")" + OR +
				"(" + statusStopped + "))");

		statusUpdateHelper.executeUpdate(tools, () -> utils.executeBuilder(tools, resetFailedAndCompletedWithError), runId, eventDescription);
	}

	/**
	 * Only this session's unfinished partitions are reset; completed and failed ones keep their
	 * state.
	 */
	@Override
	public void resetUnfinished(PublicAPI tools, String runId, String sessionId, EventDescription eventDescription)
	{
		// Position and error columns are cleared as well, and with the session emptied the row
		// again passes the free-partition test in tryToAcquirePartition.
		INativeSQLBuilder builder = utils.getUpdateBuilder().updateForColumns(
				utils.update("pxStatus", JobStatus.NEW.statusName()),
				utils.update("pxNode", StringUtils.EMPTY),
				utils.update("pySessionID", StringUtils.EMPTY),
				utils.update("pxLastIDs", StringUtils.EMPTY),
				utils.update("pxErrorCount", "0"),
				utils.update("pxErrorMessage", StringUtils.EMPTY),
				utils.update("pxErrorStackTrace", StringUtils.EMPTY)
		).where(
				utils.equalFilter("pxWorkID", runId),
				utils.equalFilter("pySessionID", sessionId),
				utils.notInFilter("pxStatus", COMPLETED_OR_FAILED)
		).filterLogic("pxWorkID AND pySessionID AND pxStatus");

		statusUpdateHelper.executeUpdate(tools, () -> utils.executeBuilder(tools, builder), runId, eventDescription);
	}

	@Override
	public void clearUnfinishedAssignedSessions(PublicAPI tools, String runId, JobStatus newPartitionStatus, EventDescription eventDescription)
	{
		// Every partition that is neither COMPLETED nor NEW gets the given status, including
		// FAILED ones, and loses its owner. NEW partitions only lose their owner, so they keep
		// their status.
		INativeSQLBuilder activeParitionsBuilder = utils.getUpdateBuilder().updateForColumns(
				utils.update("pxStatus", newPartitionStatus.statusName()),
				utils.update("pxNode", StringUtils.EMPTY),
				utils.update("pySessionID", StringUtils.EMPTY),
				utils.update("pxErrorMessage", StringUtils.EMPTY),
				utils.update("pxErrorStackTrace", StringUtils.EMPTY)
		).where(
				utils.equalFilter("pxWorkID", runId),
				utils.notInFilter("pxStatus", JobStatus.COMPLETED.statusName(), JobStatus.NEW.statusName())
		).filterLogic("pxWorkID AND pxStatus");

		INativeSQLBuilder newParititionsBuilder = utils.getUpdateBuilder().updateForColumns(
				utils.update("pxNode", StringUtils.EMPTY),
				utils.update("pySessionID", StringUtils.EMPTY)
		).where(
				utils.equalFilter("pxWorkID", runId),
				utils.equalFilter("pxStatus", JobStatus.NEW.statusName())
		).filterLogic("pxWorkID AND pxStatus");
		// Example: if newPartitionStatus is NEW, rows turned NEW by the first statement also match
		// the second, which only clears their already empty owner columns again.
		statusUpdateHelper.executeUpdate(tools, () -> {
			utils.executeBuilder(tools, activeParitionsBuilder);
			utils.executeBuilder(tools, newParititionsBuilder);
		}, runId, eventDescription);
	}

	@Override
	public void unassignSessionFromRun(PublicAPI tools, String runId, String sessionId, EventDescription eventDescription)
	{
		// Unfinished partitions of the session become STOPPED and unowned; completed and failed
		// ones are left alone.
		INativeSQLBuilder builder = utils.getUpdateBuilder().updateForColumns(
				utils.update("pxStatus", JobStatus.STOPPED.statusName()),
				utils.update("pxNode", StringUtils.EMPTY),
				utils.update("pySessionID", StringUtils.EMPTY)
		).where(
				utils.equalFilter("pxWorkID", runId),
				utils.equalFilter("pySessionID", sessionId),
				utils.notInFilter("pxStatus", COMPLETED_OR_FAILED)
		).filterLogic("pxWorkID AND pySessionID AND pxStatus");

		statusUpdateHelper.executeUpdate(tools, () -> utils.executeBuilder(tools, builder), runId, eventDescription);
	}

	/**
	 * Synchronized together with updateWithErrorsCount so that, inside this instance, two
	 * read-then-write increments cannot interleave. Writers in other instances or on other nodes
	 * are not covered.
	 */
	@Override
	public synchronized int getNumberOfFailedRecords(PublicAPI tools, String runId, String partitionId)
	{
		Filter runIdFilter = utils.equalFilter("pxWorkID", runId);
		// The partition id is used in placeholder form, so a blank id finds the empty-valued row.
		Filter valuesFilter = utils.equalFilter("pxValues", valueOrEmptyPlaceholder(partitionId));
		INativeSQLBuilder builder = utils.selectBuilder(TABLE_ALIAS, "pxErrorCount")
				.where(runIdFilter, valuesFilter)
				.filterLogic("pxWorkID AND pxValues");

		Integer count = utils.executeSelectWithSingleResult(tools, builder,
				input -> {
					if (input != null && StringUtils.isNotBlank(input.getString("pxErrorCount")))
					{
						return Integer.valueOf(input.getString("pxErrorCount"));
					}

					return 0;
				});

		// Both a missing row and a blank count give 0.
		return count == null ? 0 : count;
	}

	@Override
	public synchronized void updateWithErrorsCount(PublicAPI tools, String runId, String partitionValues, int newErrorsCount)
	{
		// The built partition only supplies the placeholder form of partitionValues; the nested
		// synchronized call below takes the monitor this method already holds, which Java allows
		// because the lock is reentrant.
		Partition partition = Partition.builder(runId, partitionValues).build();
		// Read-modify-write: example, 2 stored errors plus 3 new ones writes 5.
		int existingErrors = getNumberOfFailedRecords(tools, runId, partition.getValuesOrEmptyPlaceholder());

		INativeSQLBuilder builder = utils.getUpdateBuilder()
				.updateForColumns(utils.update("pxErrorCount", Integer.toString(existingErrors + newErrorsCount)))
				.where(utils.equalFilter("pxWorkID", runId),
						utils.equalFilter("pxValues", partition.getValuesOrEmptyPlaceholder()))
				.filterLogic("pxWorkID AND pxValues");

		utils.executeBuilder(tools, builder);
	}

	@Override
	public DataObservable<Partition> getAssigned(PublicAPI tools, String runId, String node)
	{
		// Matches on node rather than session and ignores status, so finished partitions assigned
		// to the node are returned too.
		Filter runIdFilter = utils.equalFilter("pxWorkID", runId);
		Filter nodeFilter = utils.equalFilter("pxNode", node);
		INativeSQLBuilder builder = utils.selectAllBuilder(TABLE_ALIAS)
				.where(runIdFilter, nodeFilter)
				.filterLogic("pxWorkID AND pxNode");
		return utils.executeSelectInBatch(builder, PartitionClipboardPageSerializer::toPartition);
	}

	@Override
	public ImmutableSet<String> getAssignedRunningSessions(PublicAPI tools, String runId)
	{
		// JobStatus.inRunningState supplies the statuses; the distinct select keeps one row per
		// session id.
		INativeSQLBuilder builder = utils.selectDistinctBuilder(TABLE_ALIAS, "pySessionID")
				.where(utils.equalFilter("pxWorkID", runId),
					   utils.inFilter("pxStatus", JobStatus.inRunningState()))
				.filterLogic("pxWorkID AND pxStatus");
		// Null rows map to empty strings, which the blank filter below then drops, so the set
		// holds only real session ids.
		List<String> assignedSessions = utils.executeSelect(tools, builder, input -> {
			if (input != null)
			{
				return input.getString("pySessionID");
			}

			return StringUtils.EMPTY;
		});

		return assignedSessions.stream().filter(StringUtils::isNotBlank).collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableSet::copyOf));
	}

	/**
	 * No session ids means nothing is stale and no query runs, so 0 is returned.
	 */
	private int updateStale(PublicAPI tools, String runId, JobStatus newStatus, EventDescription eventDescription, String... sessionIds)
	{
		if (sessionIds == null || sessionIds.length == 0)
		{
			return 0;
		}

		Filter runFilter = utils.equalFilter("pxWorkID", runId);
		Filter sessionFilter = utils.inFilter("pySessionID", sessionIds);
		// Finished partitions keep their owner and status even when their session is listed.
		Filter statusFilter = utils.notInFilter("pxStatus", COMPLETED_OR_FAILED);

		INativeSQLBuilder builder = utils.getUpdateBuilder().updateForColumns(
				utils.update("pxNode", StringUtils.EMPTY),
				utils.update("pySessionID", StringUtils.EMPTY),
				utils.update("pxStatus", newStatus.statusName())
		).where(runFilter, sessionFilter, statusFilter).filterLogic("pxWorkID AND pySessionID AND pxStatus");

		// The helper passes back the changed-row count from executeUpdate, which failStale returns
		// to its caller.
		return statusUpdateHelper.executeUpdateWithResult(tools, () -> utils.executeUpdate(tools, builder), runId, eventDescription);
	}

	/**
	 * Blank values, whitespace-only ones included, map to the shared empty partition placeholder,
	 * so lookups match what insert stored.
	 */
	private static String valueOrEmptyPlaceholder(String partitionValue)
	{
		return StringUtils.isBlank(partitionValue) ? Partition.EMPTY : partitionValue;
	}

	@Override
	public DataObservable<Partition> refreshPartitions(String runId, Partition... partitions)
	{
		// Only run id, status and values are selected, so the returned partitions are built from
		// those three columns.
		INativeSQLBuilder builder = utils.selectBuilder(TABLE_ALIAS, "pxWorkID", "pxStatus", "pxValues")
				.where(utils.equalFilter("pxWorkID", runId));

		// With no partitions given, every partition of the run is refreshed.
		if (partitions.length == 0)
		{
			// Run id alone, so every row of the run is returned.
			builder = builder.filterLogic("pxWorkID");
		}
		else
		{
			// This path filters on the empty placeholder form, matching the one used by the
			// writes.
			builder = builder.where(utils.inFilter("pxValues", Arrays.stream(partitions).map(Partition::getValuesOrEmptyPlaceholder).toArray(String[]::new)))
					.filterLogic("pxWorkID AND pxValues");
		}

		// Streamed like getForRun and getAssigned, and likewise without tools.
		return utils.executeSelectInBatch(builder, PartitionClipboardPageSerializer::toPartition);
	}

}
