/*
 * Runs against a PostgreSQL database on the local machine and reserves ID batches through
 * IDGenerationPersistanceServiceImpl with the PostgreSQL query builder. Each test gets a temporary
 * Unique ID table on its own raw connection, which a mocked data store connection hands to the
 * service. The service also gets a drift detector and a node id provider fixed to "node1". The
 * tests check consecutive batches per prefix and the service field stored next to the last
 * reserved ID. They also cover logging drift when that ID was changed directly, rewriting a
 * prefix's row for an upgrade, and failing rather than handing out a batch when no row could be
 * stored.
 */
package com.lanritec.platform.datastore.id.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.platform.datastore.DataStoreException;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;
import com.lanritec.platform.datastore.id.IDGenerationSettings;
import com.lanritec.platform.datastore.id.QueryTargetInformation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Batch reservation in the Unique ID table on the local PostgreSQL, through the persistence
 * service with the PostgreSQL query builder.
 */
public class IDGenerationPostgresTest {
  private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";
  /**
   * The pg_temp schema names the session's temporary schema, so queries reach the table made in
   * setUp only on this same connection.
   */
  private static final QueryTargetInformation TABLE = new QueryTargetInformation("belvarex", "pg_temp", "pc_data_uniqueid");

  private Connection raw;
  private JdbcDataStoreConnection connection;
  private IDGenerationLogger logger;
  private IDGenerationPersistanceServiceImpl service;

  @Before
  public void setUp() throws Exception {
    raw = DriverManager.getConnection(URL, "belvarex", "belvarex");
    try (Statement st = raw.createStatement()) {
      // A temporary table exists only for this session and disappears when tearDown closes the
      // connection, so every test starts with an empty table.
      st.execute("CREATE TEMP TABLE pc_data_uniqueid (pzInsKey VARCHAR(255) PRIMARY KEY, pxInsName VARCHAR(128),"
          + " pxObjClass VARCHAR(64), pyLastReservedID BIGINT, pyOrganization VARCHAR(64), pyPrefix VARCHAR(64),"
          + " pzServiceField BIGINT)");
    }
    connection = mock(JdbcDataStoreConnection.class);
    // The service must use the same raw connection that created the temporary table, or the table
    // would not be visible to it.
    when(connection.rawConnection()).thenReturn(raw);
    logger = mock(IDGenerationLogger.class);
    NodeIdProvider nodeIdProvider = mock(NodeIdProvider.class);
    when(nodeIdProvider.getNodeId()).thenReturn("node1");
    service = new IDGenerationPersistanceServiceImpl(new IDGenerationDriftDetector(logger, nodeIdProvider), logger,
        mock(IDGenerationSettings.class), new IDGenerationQueryBuilderPostgres(), nodeIdProvider);
  }

  @After
  public void tearDown() throws Exception {
    raw.close();
  }

  @Test
  public void reservesConsecutiveBatchesAndKeepsTheServiceField() throws Exception {
    // Each call returns the last reserved ID after adding the batch, so "C-" gives 100, then 200.
    // "W-" has its own row and starts again at 100.
    assertEquals(100, service.reserveBatch("C-", connection, TABLE, 100));
    assertEquals(200, service.reserveBatch("C-", connection, TABLE, 100));
    assertEquals(100, service.reserveBatch("W-", connection, TABLE, 100));

    try (Statement st = raw.createStatement();
         ResultSet rs = st.executeQuery("SELECT pyLastReservedID, pzServiceField FROM pg_temp.pc_data_uniqueid"
             + " WHERE pzInsKey = 'DATA-UNIQUEID !C-'")) {
      assertTrue(rs.next());
      assertEquals(200, rs.getLong(1));
      // The service field holds OFFSET_CONST minus the last reserved ID, here OFFSET_CONST - 200,
      // which lets a later call notice a change made to the ID alone.
      assertEquals(IDGenerationPersistanceServiceImpl.OFFSET_CONST - 200, rs.getLong(2));
    }
    // Plain consecutive reservations must log nothing.
    verify(logger, never()).log(any());
  }

  @Test
  public void logsDriftWhenTheLastReservedIdWasChangedBehindTheServiceField() throws Exception {
    service.reserveBatch("C-", connection, TABLE, 100);
    try (Statement st = raw.createStatement()) {
      // Only the last reserved ID is changed, so it no longer matches the service field written
      // with it.
      st.executeUpdate("UPDATE pg_temp.pc_data_uniqueid SET pyLastReservedID = 500");
    }

    // The batch continues from the changed value, 500 + 100 = 600, and exactly one drift entry is
    // logged with that ID.
    assertEquals(600, service.reserveBatch("C-", connection, TABLE, 100));
    ArgumentCaptor<IdGenerationLogDTO> logged = ArgumentCaptor.forClass(IdGenerationLogDTO.class);
    verify(logger).log(logged.capture());
    assertEquals("ID drift detected", logged.getValue().getMessage());
    assertEquals(600, logged.getValue().getLastReservedId());
  }

  @Test
  public void upgradePreparationRewritesTheRowOfThePrefix() throws Exception {
    service.reserveBatch("C-", connection, TABLE, 100);

    // After the upgrade rewrites the row to 1000, the next batch of 100 ends at 1100. No drift is
    // logged because the row stays consistent.
    assertTrue(service.prepareCaseTypeForUpgrade("C-", 1000, connection, TABLE));
    assertEquals(1100, service.reserveBatch("C-", connection, TABLE, 100));
    verify(logger, never()).log(logged("ID drift detected"));
  }

  @Test
  public void reportsAFailedFirstInsertInsteadOfHandingOutAnUnstoredBatch() throws Exception {
    try (Statement st = raw.createStatement()) {
      // The check constraint makes any insert of a "W-" row fail, so the first reservation for
      // that prefix cannot store its row.
      st.execute("ALTER TABLE pg_temp.pc_data_uniqueid ADD CHECK (pyPrefix <> 'W-')");
    }

    try {
      // The failure of the first insert must surface as a DataStoreException instead of a batch
      // with no row behind it.
      service.reserveBatch("W-", connection, TABLE, 100);
      fail("a batch was handed out with no row stored for it");
    } catch (DataStoreException expected) {
    }
  }

  /**
   * argThat registers a matcher for use inside verify, accepting only a non-null entry whose
   * message equals the given text.
   */
  private static IdGenerationLogDTO logged(String message) {
    return org.mockito.ArgumentMatchers.argThat(dto -> dto != null && message.equals(dto.getMessage()));
  }
}
