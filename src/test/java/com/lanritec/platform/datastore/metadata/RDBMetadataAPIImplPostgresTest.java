/*
 * Checks, against a live local PostgreSQL database, that the index metadata lookup reports both a
 * plain index and the primary key index of a throwaway schema. Each test rebuilds the schema in
 * setUp and drops it in tearDown. The lookup reaches the database only through a mocked connection
 * wrapper whose rawConnection returns the real JDBC connection.
 */
package com.lanritec.platform.datastore.metadata;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Index metadata of a schema on the local PostgreSQL.
 */
public class RDBMetadataAPIImplPostgresTest {
  private static final String URL = "jdbc:postgresql://localhost:5432/belvarex";
  private static final String SCHEMA = "rdbmetadata_indices";

  private Connection raw;
  private JdbcDataStoreConnection connection;

  @Before
  public void setUp() throws Exception {
    raw = DriverManager.getConnection(URL, "belvarex", "belvarex");
    try (Statement st = raw.createStatement()) {
      // Dropping with CASCADE first clears tables left by an earlier run that stopped before
      // tearDown, so CREATE SCHEMA cannot fail on an existing schema.
      st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
      st.execute("CREATE SCHEMA " + SCHEMA);
      st.execute("CREATE TABLE " + SCHEMA + ".pc_work (pzinskey VARCHAR(255) PRIMARY KEY, pystatuswork VARCHAR(32))");
      st.execute("CREATE INDEX pc_work_status_idx ON " + SCHEMA + ".pc_work (pystatuswork)");
    }
    connection = mock(JdbcDataStoreConnection.class);
    // Only rawConnection is stubbed, so any other wrapper method the lookup calls returns
    // Mockito's default value.
    when(connection.rawConnection()).thenReturn(raw);
  }

  @After
  public void tearDown() throws Exception {
    try (Statement st = raw.createStatement()) {
      st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
    }
    raw.close();
  }

  @Test
  public void listsNonUniqueIndexesBesideUniqueOnes() throws Exception {
    List<DatastoreIndexDefinition> indices = new RDBMetadataAPIImpl().getDatabaseIndices(SCHEMA, "belvarex", connection);

    assertTrue(indices.stream().anyMatch(index -> "pc_work_status_idx".equals(index.getIndexName()) && index.isNonUnique()));
    // PostgreSQL names a primary key's index after its table with a _pkey suffix, so this entry
    // must come back flagged unique.
    assertTrue(indices.stream().anyMatch(index -> "pc_work_pkey".equals(index.getIndexName()) && !index.isNonUnique()));
  }
}
