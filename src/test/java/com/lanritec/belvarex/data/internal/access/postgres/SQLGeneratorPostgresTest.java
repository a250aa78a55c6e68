/*
 * Builds the generator's query for shipped columns that were dropped, then runs it on the local
 * PostgreSQL database against a schema created for the test. The schema's change log has a row
 * saying a column was added to a table that does not have that column. The query takes the schema
 * name as its one parameter and must return that row, with the column name in its fourth column.
 * The schema is dropped with cascade in finally, so its tables go too even if an assert fails.
 */
package com.lanritec.belvarex.data.internal.access.postgres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;
import org.mockito.Mockito;

import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;

/**
 * Runs the generator's schema-change queries on the local database (bin/setup-db.sh).
 */
public class SQLGeneratorPostgresTest
{
  @Test
  public void aShippedColumnDroppedFromALowerCaseTableIsReported() throws Exception
  {
    // Only the database type is stubbed on the mock.
    DatabaseInformationImpl info = Mockito.mock(DatabaseInformationImpl.class);
    Mockito.when(info.getDatabaseTypeAsEnum()).thenReturn(DatabaseInformationImpl.DBType.POSTGRES);
    // The query is built before the schema exists; it is run later as a prepared statement.
    String query = new SQLGeneratorPostgres(info).getQueryForShippedDroppedColumns("g68changes", false);
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex"))
    {
      Statement s = c.createStatement();
      try
      {
        s.execute("create schema g68changes");
        // Unquoted names are folded to lower case by PostgreSQL, so these tables and columns all
        // end up lower-case.
        s.execute("create table g68changes.pr_changelog (pyDatabaseName varchar(64), pySchemaName varchar(64), pyTableName varchar(64),"
            + " pyColumnName varchar(64), pyLatest varchar(1), pyChangeSource varchar(64), pyOperation varchar(64))");
        // The table lacks pyLabel, although the change log row below records pyLabel as added.
        s.execute("create table g68changes.pr_sample (pzInsKey varchar(255))");
        s.execute("insert into g68changes.pr_changelog values ('PegaDATA', 'g68changes', 'pr_sample', 'pyLabel', '1', 'PRPC-Shipped', '"
            + ChangeLogConstants.operationType.ADD_COLUMN + "')");
        PreparedStatement ps = c.prepareStatement(query);
        // The query's only parameter is the schema name.
        ps.setString(1, "g68changes");
        ResultSet rs = ps.executeQuery();
        assertTrue(query, rs.next());
        // Column 4 of the result holds the column name.
        assertEquals("pyLabel", rs.getString(4));
      }
      finally
      {
        s.execute("drop schema if exists g68changes cascade");
      }
    }
  }
}
