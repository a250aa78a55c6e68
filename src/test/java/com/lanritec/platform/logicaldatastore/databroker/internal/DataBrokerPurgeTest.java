/*
 * Drives DataBrokerImpl and MigrateTransactions against a mocked Transaction and captures the
 * QueryDefinition each one builds. It checks the SQL text, the data source and the timeout, and
 * also the purge result that is recorded and handed to the purge logger. Every collaborator except
 * the transaction manager and the transaction is an inert mock.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.data.external.ArchiveResultsLogger;
import com.lanritec.belvarex.data.external.CrawlerResultsLogger;
import com.lanritec.belvarex.data.external.IndexerResultsLogger;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PurgeResultsLogger;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicaldatastore.PurgeMetadataDescriptor;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.transaction.Transaction;
import com.lanritec.platform.logicaldatastore.transaction.TransactionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class DataBrokerPurgeTest {

  /**
   * Shared by the broker's MigrateTransactions supplier and by the tests, so stubbing txn decides
   * what every query issued through the broker returns.
   */
  private final Transaction txn = mock(Transaction.class);
  private final PurgeResultsLogger purgeLogger = mock(PurgeResultsLogger.class);
  private DataBrokerImpl broker;

  @Before
  public void setUp() {
    TransactionManager manager = mock(TransactionManager.class);
    // Runs the supplied work directly rather than in a real transaction, so the broker gets the
    // Supplier's own return value.
    when(manager.doInTransaction(any())).thenAnswer(inv -> ((Supplier<?>) inv.getArgument(0)).get());
    broker = new DataBrokerImpl(manager, new MigrateTransactions(() -> txn), mock(ConnectionBroker.class),
        mock(ClassMap.class), purgeLogger, mock(CrawlerResultsLogger.class), mock(ArchiveResultsLogger.class),
        mock(IndexerResultsLogger.class), mock(PRDataProviderForModules.class));
  }

  @Test
  public void purgeDeletesByKeyColumnOnPegaDataAndRecordsTheCount() throws Exception {
    ArgumentCaptor<QueryDefinition> query = ArgumentCaptor.forClass(QueryDefinition.class);
    // Captures the delete query and reports 2 deleted rows; that 2 flows back as the method's
    // result and into the purge message.
    when(txn.doUpdate(query.capture())).thenReturn(2);

    // The key O'B-2 contains a quote, which must come out doubled in the IN list. The 30 is passed
    // through as the query timeout.
    int deleted = broker.purgeRecordsFromTargetTable("Work-Cover", "data", "pc_work", "pzInsKey",
        Arrays.asList("W-1", "O'B-2"), 30);

    assertEquals(2, deleted);
    assertEquals("DELETE FROM data.pc_work WHERE pzInsKey IN ('W-1','O''B-2')", query.getValue().getSQL());
    assertEquals("PegaDATA", query.getValue().getDataSourceName());
    assertEquals(30, query.getValue().getQueryTimeout());
    PurgeResult result = broker.getPurgeResults().get(0);
    assertEquals("PurgeAction", result.getPurgeTaskName());
    // The mocked delete returns at once, so the elapsed time expected here is 0 seconds.
    assertEquals("query for Work-Cover deleted 2 records and took 0 seconds", result.getPurgeTaskMessage());
    verify(purgeLogger).savePurgeResults(result);
  }

  @Test
  public void classDetailBindsTheClassAndMetadataLookupFiltersOnStatuses() {
    MigrateTransactions migrator = new MigrateTransactions(() -> txn);
    List<PurgeMetadataDescriptor> rows = Collections.singletonList(new PurgeMetadataDescriptor());
    ArgumentCaptor<QueryDefinition> query = ArgumentCaptor.forClass(QueryDefinition.class);
    // The lookup answers only when the bound class parameter is Work-Cover; a wrong binding gets
    // Mockito's default empty list instead of rows.
    when(txn.doQuery(query.capture(), eq(PurgeMetadataDescriptor.class), eq("Work-Cover"))).thenReturn(rows);

    assertEquals(rows, migrator.getClassDetailAction("data", "pr_metadata", "Work-Cover", 5).get());
    assertEquals("SELECT DISTINCT pyObjClass, pySchemaName, pyTableName, pyKeyColumnName, pySearchIndexName"
        + " FROM data.pr_metadata WHERE pyObjClass = ?", query.getValue().getSQL());

    // Unlike the class-detail query, which binds the class as a ? parameter, this one inlines the
    // class and the statuses as quoted literals and caps the rows with LIMIT 100.
    assertEquals("SELECT pzInsKey, pyInsKey FROM data.pr_metadata WHERE pyObjClass = 'Work-Cover'"
        + " AND pyArchiveStatus IN ('Pending-Purge','Archived-External') LIMIT 100",
        migrator.buildMetaDataInsKeyQuery("data", "pr_metadata", "Work-Cover",
            Arrays.asList("Pending-Purge", "Archived-External"), 100, 5).getSQL());
  }
}
