/*
 * Reads and writes the rows of the Data-QueueProcessor-Run-Partition table, where each row holds a
 * stream partition number and a stream position for one queue processor. Reads build SQL, run it
 * through the database API into a list page, and turn each result page into a PartitionState; rows
 * with a missing or blank partition or position are skipped. getPartitionOffsetInfo covers one
 * processor, getPartitionOffsets loads several in one IN query, deletePartitions removes chosen
 * partitions, and saveDeferred queues one row for a deferred save. Database errors in reads and
 * deletes are rethrown as QueueProcessorRuntimeException, while saveDeferred lets
 * DatabaseException propagate.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

public class QueueProcessorPartitionDAOImpl implements QueueProcessorPartitionDAO {

  private static final String VERSION = ModuleVersion.register("$Id: $");
  private static final LogHelper LOGGER = new LogHelper("QueueProcessorPartitionData");
  
  /**
   * These names serve as column names in the SQL, as aliases for the result columns, and as
   * property names on the result pages.
   */
  static final String STREAM_PARTITION = "pxStreamPartition";
  static final String STREAM_POSITION = "pxStreamPosition";
  
  static final String QUEUE_PROCESSOR_NAME = "pxQueueProcessorName";

  @Override
  public PartitionOffsetInfo<PartitionState> getPartitionOffsetInfo(PublicAPI tools, String queueProcessorName) {
    try {
      PartitionOffsetInfo<PartitionState> partitionOffset = new PartitionOffsetInfo<>(queueProcessorName);
      // Each result page is mapped to an Optional state and then to a stream of zero or one
      // element, so rows that cannot be parsed are dropped instead of failing the whole read.
      StreamSupport.stream(getPartitionDetails(tools, queueProcessorName).spliterator(), false)
        .map(ClipboardProperty::getPageValue)
          .flatMap(partition -> (Stream<PartitionState>) toDataFlowPartitionState(partition).map(Stream::of)
            .orElse(Stream.empty()))
          .forEach(partitionOffset::setPartition);
      return partitionOffset;
    } catch (DatabaseException e) {
      LOGGER.error(e, "[QueueProcessor:%s] %s", queueProcessorName,
      "Error while reading the partition and offset information");
      throw new QueueProcessorRuntimeException(
          String.format("[QueueProcessor:%s] %s", queueProcessorName,
              "Error while reading the partition and offset information"), e);
    }
  }
  
  @Override
  public void deletePartitions(PublicAPI tools, String queueProcessorName, Collection<PartitionState> partitions) {
    // An empty collection is rejected with IllegalArgumentException before any SQL is built;
    // otherwise the partition filter would be left as empty parentheses.
    Preconditions.checkArgument(!partitions.isEmpty());
    
    // For partitions 0 and 3 this gives "pxStreamPartition = '0' or pxStreamPartition = '3'",
    // which is wrapped in parentheses so the processor-name condition applies to both.
    String partitionFilter = partitions.stream()
        .map(PartitionState::getPartitionID)
        .map(id -> String.format("%s = '%d'", STREAM_PARTITION, id))
        .collect(Collectors.joining(" or "));
    
    String sql = String.format("delete from {Class:Data-QueueProcessor-Run-Partition} where %s = '%s' and (%s)", 
                   QUEUE_PROCESSOR_NAME, queueProcessorName, partitionFilter);
    
    try {
      // The delete runs against a new unnamed list page, and that page is not read afterwards.
      tools.getDatabase().executeRDB(sql, tools.createPage("Code-Pega-List", ""));
    } catch (DatabaseException e) {
      throw new QueueProcessorRuntimeException(
          String.format("[QueueProcessor:%s] %s", queueProcessorName,
              "Error while reading the partition and offset information"), e);
    }
  }
  
  @Override
  public Map<String, PartitionOffsetInfo<PartitionState>> getPartitionOffsets(PublicAPI tools,
      Collection<String> queueProcessors) {
    if (queueProcessors.isEmpty()) {
      return Collections.emptyMap();
    }

    // The placeholders are numbered from 1 to match the order of the values added below, so for
    // three names this builds "{QpPartitionOffsets.pyPreparedValues(1)},{...(2)},{...(3)}". They
    // refer to the page by name, so the page must be created as "QpPartitionOffsets".
    String inClause = IntStream.range(1, queueProcessors.size() + 1)
        .mapToObj(i -> "{QpPartitionOffsets.pyPreparedValues(" + i + ")}")
        .reduce((a, b) -> a + "," + b)
        .orElse(null);

    Database db = tools.getDatabase();

    ClipboardPage resultsPage = tools.createPage("Code-Pega-List", "QpPartitionOffsets");
    resultsPage.getProperty("pyMaxRecords").setValue(0);
    ClipboardProperty preparedValues = resultsPage.getProperty("pyPreparedValues");
    // Values are added in the collection's iteration order, so the i-th placeholder binds the i-th
    // processor name.
    queueProcessors.forEach(preparedValues::add);

    String sql = "select " + QUEUE_PROCESSOR_NAME + " as \"" + QUEUE_PROCESSOR_NAME + "\", "
        + STREAM_PARTITION + " as \"" + STREAM_PARTITION + "\", "
        + STREAM_POSITION + " as \"" + STREAM_POSITION + "\""
        + " from {Class:Data-QueueProcessor-Run-Partition}"
        + " where " + QUEUE_PROCESSOR_NAME + " in (" + inClause + ")";

    try {
      db.executeRDB(sql, resultsPage);
    } catch (DatabaseException e) {
      throw new QueueProcessorRuntimeException(
          String.format("[QueueProcessors: %s] %s", queueProcessors, "Error while reading the partition and offset information"),
          e
      );
    }

    // Every requested processor gets an entry before the results are read, so a processor with no
    // rows maps to empty info rather than being absent. Collectors.toMap throws
    // IllegalStateException if the collection has duplicate names.
    final Map<String, PartitionOffsetInfo<PartitionState>> offsets = queueProcessors.stream()
        .collect(Collectors.toMap(Function.identity(), PartitionOffsetInfo<PartitionState>::new));

    for (ClipboardProperty resultProperty : (Iterable<ClipboardProperty>) resultsPage.getProperty("pxResults")) {
      final ClipboardPage qpOffsets = resultProperty.getPageValue();

      final String qp = qpOffsets.getString(QUEUE_PROCESSOR_NAME);
      // Rows that lack either value are skipped, so the parsing below only sees non-blank strings.
      // A non-numeric value still throws NumberFormatException.
      if (!toDataFlowPartitionState(qpOffsets).isPresent()) {
        continue;
      }
      final int streamPartition = qpOffsets.getInteger(STREAM_PARTITION);
      final long streamPosition = Long.parseLong(qpOffsets.getString(STREAM_POSITION));

      // Adds an entry for any name returned by the query that is not already a key.
      final PartitionOffsetInfo<PartitionState> offsetInfo = offsets.computeIfAbsent(qp, PartitionOffsetInfo::new);
      offsetInfo.setPartition(new PartitionState(streamPartition, streamPosition));
    }

    return offsets;
  }

  private Iterable<ClipboardProperty> getPartitionDetails(PublicAPI tools, String queueProcessorName)
      throws DatabaseException {
    ClipboardPage resultsPage = tools.createPage("Code-Pega-List", "");
    // In MessageFormat, '{' and '}' produce literal braces and '' produces one quote. For the name
    // QP1 the query ends "from {Class:Data-QueueProcessor-Run-Partition} where
    // pxQueueProcessorName = 'QP1'".
    String sql = MessageFormat.format("select {0} as \"{0}\", {1} as \"{1}\" from '{'Class:Data-QueueProcessor-Run-Partition'}' where {2} = ''{3}''",
        STREAM_PARTITION, STREAM_POSITION, QUEUE_PROCESSOR_NAME, queueProcessorName);
  
    tools.getDatabase().executeRDB(sql, resultsPage);
    // Returns the pxResults property, which the caller iterates as one page per row.
    return resultsPage.getProperty("pxResults");
  }
 
  @Override
  public void saveDeferred(PublicAPI tools, String queueProcessorName, ClipboardPage contextPage) throws DatabaseException {
    // Partition and position are copied from the context page as strings. The update time is
    // formatted with the engine database's date format, so this cast needs the database to be an
    // EngineDatabase.
    ClipboardPage qpRunPartitionPage = tools.createPage("Data-QueueProcessor-Run-Partition", "");
    qpRunPartitionPage.putString("pxQueueProcessorName", queueProcessorName);
    qpRunPartitionPage.putString( STREAM_PARTITION,  contextPage.getString( STREAM_PARTITION));
    qpRunPartitionPage.putString( STREAM_POSITION,  contextPage.getString(STREAM_POSITION));
    qpRunPartitionPage.putString("pxUpdateDateTime", ((EngineDatabase)tools.getDatabase()).getDateFormat().format(new Date()));
    
    tools.getDatabase().saveDeferred(qpRunPartitionPage, false, false);
  }

  private Optional<PartitionState> toDataFlowPartitionState(ClipboardPage partition) {

    // A missing or blank value gives an empty Optional. A non-blank, non-numeric value makes
    // parseInt or parseLong throw NumberFormatException.
    Optional<Integer> partitionID = Optional.ofNullable(partition.getString(STREAM_PARTITION))
        .filter(StringUtils::isNoneBlank)
        .map(Integer::parseInt);

    Optional<Long> partitionOffset = Optional.ofNullable(partition.getString(STREAM_POSITION))
        .filter(StringUtils::isNoneBlank)
        .map(Long::parseLong);

    // A state is built only when both the partition and the position parsed.
    return partitionID.isPresent() && partitionOffset.isPresent() ?
        Optional.of(new PartitionState(partitionID.get(), partitionOffset.get())) :
        Optional.empty();

  }

}
