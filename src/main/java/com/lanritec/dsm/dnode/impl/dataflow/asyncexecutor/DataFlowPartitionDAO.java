/*
 * Reads and writes per-partition progress rows for a queue processor in the
 * Data-Decision-DDF-Run-Partition class. getDataFlowPartitionState runs a raw SELECT filtered on
 * pxWorkID. It turns each result page into a DataFlowPartitionState and drops rows with a missing
 * or blank field. updatePartitionStates writes new offsets back as one batched, parameterized
 * UPDATE row per partition, matched on work ID and partition value, then commits. The read takes a
 * run ID and the write takes a queue processor name, and both are compared with pxWorkID.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class DataFlowPartitionDAO {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  /**
   * Uses the same logger key as QueueProcessorConstants, so both write under
   * QueueProcessorExecutor.
   */
  static final LogHelper LOGGER = new LogHelper("QueueProcessorExecutor");
  /**
   * Column holding the partition ID, parsed as an int on read and bound from the map key on
   * update. LAST_IDS holds the offset as a long, and RECORDS_PROCEEDED holds the processed-record
   * count.
   */
  static final String VALUES = "pxValues";
  static final String LAST_IDS = "pxLastIDs";
  static final String RECORDS_PROCEEDED = "pxRecordsProcessed";
  static final String WORK_ID = "pxWorkID";
  static final String DATA_DECISION_DDF_RUN_PARTITION = "Data-Decision-DDF-Run-Partition";

  private final PRDataProviderForModules prDataProvider;

  public DataFlowPartitionDAO(PRDataProviderForModules prDataProvider) {
    this.prDataProvider = prDataProvider;
  }

  /**
   * flatMap turns an empty Optional into no element, so incomplete rows disappear instead of
   * becoming nulls. Only DatabaseException is logged and wrapped in
   * QueueProcessorRuntimeException. A non-numeric value in any of the three columns raises
   * NumberFormatException straight out of this method.
   */
  public List<DataFlowPartitionState> getDataFlowPartitionState(PublicAPI tools, String runId) {
    try {
      return StreamSupport.stream(getPartitionDetails(tools, runId).spliterator(), false)
                          .map(ClipboardProperty::getPageValue)
                          .flatMap((partition -> toDataFlowPartitionState(partition).map(Stream::of)
                                                                                    .orElse(Stream.empty())))
                          .collect(Collectors.toList());
    } catch (DatabaseException e) {
      LOGGER.error(e, "[QueueProcessor:%s] %s", runId, "Error while reading the partition and offset information from data flow partition table");
      throw new QueueProcessorRuntimeException(String.format("[QueueProcessor:%s] %s", runId, "Error while reading the partition and offset information"), e);
    }
  }

  private Iterable<ClipboardProperty> getPartitionDetails(PublicAPI tools, String runId) throws DatabaseException {
    // A scratch page for the query; the rows are read back from its pxResults property below.
    ClipboardPage resultsPage = tools.createPage("Code-Pega-List", "");
    // run id goes into a quoted SQL literal, so embedded quotes are doubled
    String sql = MessageFormat.format(
            "select {0} as \"{0}\", {1} as \"{1}\", {2} as \"{2}\" from '{'Class:{3}'}' where {4}= ''{5}''",
            VALUES, LAST_IDS, RECORDS_PROCEEDED, DATA_DECISION_DDF_RUN_PARTITION, WORK_ID,
            StringUtils.replace(runId, "'", "''"));
    // In MessageFormat, '{' and '}' emit literal braces and '' emits one quote. For run ID QP1 the
    // statement ends from {Class:Data-Decision-DDF-Run-Partition} where pxWorkID= 'QP1', and a run
    // ID a'b becomes 'a''b'.
    tools.getDatabase().executeRDB(sql, resultsPage);
    return resultsPage.getProperty("pxResults");
  }

  /**
   * Each map entry becomes one batch row. For example, key 3 with value 1500 binds [:1]="1500" as
   * the new pxLastIDs and [:4]="3" for the pxValues match. An UPDATE does not create rows, so
   * partitions with no existing record are not written. An empty map adds no rows but still saves
   * the batch and commits.
   */
  public void updatePartitionStates(PublicAPI tools, String qpName, Map<Integer, Long> partitionStates) throws DatabaseException{
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("Updating dataflow partition table for queue processor = %s with partition states = %s ", qpName, partitionStates);
    }

    try {
      EngineDatabase database = (EngineDatabase)tools.getDatabase();
      NativeSQLBuilder sqlBuilder = (NativeSQLBuilder)database.getNativeSQLBuilder().updateInClass(DataFlowPartitionDAO.DATA_DECISION_DDF_RUN_PARTITION);
      sqlBuilder = sqlBuilder.setSecurityEnabled(false);
      // Placeholders [:1] to [:4] are filled per batch row below. The filter logic A AND B
      // requires both the work ID and the partition value to match.
      INativeSQLBuilder builder = sqlBuilder
                                                .updateForColumns(NativeSQL.updateField(LAST_IDS, "[:1]"), NativeSQL.updateField("pxUpdateDateTime", "[:2]"))
                                                .where(NativeSQL.filter("A", DataFlowPartitionDAO.WORK_ID, OperatorType.EQ, "[:3]", Boolean.valueOf(true)))
                                                .where(NativeSQL.filter("B", DataFlowPartitionDAO.VALUES, OperatorType.EQ, "[:4]", Boolean.valueOf(true)))
                                                .filterLogic("A AND B").setQueryOnlyMode(true).setNoLoggingMode(true);
      // The builder is first passed to the data provider under a name with an 8-letter random
      // suffix, so each call uses a different name. The batch executor is then created from the
      // same builder.
      prDataProvider.executeNativeSQL("dfPartUp" + RandomStringUtils.randomAlphabetic(8), builder, tools.getThread());
      INativeSQLBatchExecutor batchExecutor = database.createNativeSQLBatch(builder);
      // Formatted once, so every row in this batch gets the same pxUpdateDateTime.
      final String timestamp = database.getDateFormat().format(new Date());
      for(Map.Entry<Integer, Long> partition : partitionStates.entrySet()) {
        Integer partitionID = partition.getKey();
        Long partitionOffset = partition.getValue();
        Map<String,String> preparedValues = new HashMap<>();
        preparedValues.put("[:1]", String.valueOf(partitionOffset));
        preparedValues.put("[:2]", timestamp);
        preparedValues.put("[:3]",qpName);
        preparedValues.put("[:4]",String.valueOf(partitionID));
        batchExecutor.addToBatch(preparedValues);
      }

      // The commit comes only after the batch is saved, so all partition rows of this call end in
      // one commit.
      database.saveDeferredForNativeSQL(batchExecutor);
      tools.getDatabase().commit();
    }
    catch (DatabaseException dbEx) {
      LOGGER.error(dbEx, "caught exception while updating dataflow partition table for queue processor = %s ", qpName);
      tools.getDatabase().rollback();
      throw dbEx;
    } catch (Exception ex) {
      LOGGER.error(ex, "caught exception while updating dataflow partition table for queue processor = %s ", qpName);
      throw ex;
    }
  }

  /**
   * Returns a state only when all three columns are non-null and non-blank; otherwise it returns
   * empty so the caller skips the row. The constructor order is ID, records processed, then
   * offset.
   */
  private Optional<DataFlowPartitionState> toDataFlowPartitionState(ClipboardPage partition) {
    Optional<Integer> partitionID = Optional.ofNullable(partition.getString(VALUES)).filter(StringUtils::isNoneBlank).map(Integer::parseInt);
    Optional<Long> partitionOffset = Optional.ofNullable(partition.getString(LAST_IDS)).filter(StringUtils::isNoneBlank).map(Long::parseLong);
    Optional<Long> recordsProceeded = Optional.ofNullable(partition.getString(RECORDS_PROCEEDED)).filter(StringUtils::isNoneBlank).map(Long::parseLong);
    return partitionID.isPresent() && partitionOffset.isPresent() && recordsProceeded.isPresent()
            ? Optional.of(new DataFlowPartitionState(partitionID.get(), recordsProceeded.get(), partitionOffset.get()))
            : Optional.empty();
  }

}
