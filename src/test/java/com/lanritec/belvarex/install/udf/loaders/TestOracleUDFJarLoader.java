/*
 * Checks, with Mockito mocks in place of the database, the order of statements that
 * OracleUDFJarLoader.load runs: it drops the pz_blobtable staging table, creates it, runs one load
 * statement per target schema, and drops the table again. Each test hands out mock Statements from
 * createStatement in a fixed order, so the order of the stubbed answers is the order of calls the
 * loader is expected to make. The constructor's fourth and fifth arguments limit loading to the
 * data schema or to the rules schema. Each test checks which schema's load SQL runs, using
 * OracleUDFJarLoader.getLoadSQL for the schema and the dummy jar's single class entry.
 */
package com.lanritec.belvarex.install.udf.loaders;

import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.install.ConnectionWrapper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * Unit tests for {@link OracleUDFJarLoader} class.
 * 
 *
 */
public class TestOracleUDFJarLoader extends UDFJarLoaderTestCase{
	
	public static final String COPYRIGHT = "Copyright (c) 2018  Northwind Labs";

	public static final String VERSION = "$Id: TestOracleUDFJarLoader.java 182937 2016-03-21 13:48:52Z jdoe $";
	/**
	 * Two different schema names let the split tests tell the data load from the rules load;
	 * returning one name from both getters models a single-schema install.
	 */
	private static final String RULES_SCHEMA = "RULES";
        private static final String DATA_SCHEMA = "DATA";
	
	@Test
	public void testReplaceJarSingleSchema() throws SQLException,IOException{

		ConnectionWrapper connection = mock(ConnectionWrapper.class);

		Statement dropTable = mock(Statement.class);
		Statement createTable = mock(Statement.class);
		Statement prepareClass = mock(Statement.class);
		// Every prepareStatement call returns this one mock, so any SQL the loader prepares
		// succeeds and is not checked here.
		PreparedStatement preparedLoad = mock(PreparedStatement.class);
		
		when(connection.getDataSchema()).thenReturn(DATA_SCHEMA);
		// Both getters return DATA, so the data and rules schemas are the same.
		when(connection.getRulesSchema()).thenReturn(DATA_SCHEMA);
		// Mockito hands out these answers in call order and repeats the last one once they run
		// out: first the drop, then the create, then a single load statement, then the closing
		// drop.
		when(connection.createStatement()).thenReturn(dropTable, createTable, prepareClass,dropTable);
		when(connection.prepareStatement(anyString())).thenReturn(preparedLoad);
		
		// Both boolean flags are false, so neither schema is excluded.
		OracleUDFJarLoader loader = new OracleUDFJarLoader(connection, dummyJar.getAbsolutePath(), "dummy",false,false,null);
		
		loader.load();
		
		// times(2) counts the drop before the create and the drop after loading, which land on the
		// same mock because it is returned both first and last.
		verify(dropTable,times(2)).executeUpdate("drop table pz_blobtable");
		verify(createTable).executeUpdate("create table pz_blobtable (pzclassname varchar2(96), pzbinarycontent blob)");
		// Comparing against getLoadSQL keeps the expected text in step with what the loader builds
		// for schema DATA and the jar's one class entry.
		verify(prepareClass).executeUpdate(OracleUDFJarLoader.getLoadSQL(DATA_SCHEMA, DUMMY_JAR_CLASS));
	}
	
	@Test
	public void testReplaceJarSplitSchema() throws SQLException,IOException{
		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		Statement dropTable = mock(Statement.class);
		Statement createTable = mock(Statement.class);
		Statement prepareClass = mock(Statement.class);
		PreparedStatement preparedLoad = mock(PreparedStatement.class);
		

		when(connection.getDataSchema()).thenReturn(DATA_SCHEMA);
		when(connection.getRulesSchema()).thenReturn(RULES_SCHEMA);
		// prepareClass is returned twice, one Statement for each schema's load, before the closing
		// drop.
		when(connection.createStatement()).thenReturn(dropTable, createTable, prepareClass, prepareClass,dropTable);
		when(connection.prepareStatement(anyString())).thenReturn(preparedLoad);
		
		OracleUDFJarLoader loader = new OracleUDFJarLoader(connection, dummyJar.getAbsolutePath(), "dummy",false,false,null);

		loader.load();

		verify(dropTable,times(2)).executeUpdate("drop table pz_blobtable");
		verify(createTable).executeUpdate("create table pz_blobtable (pzclassname varchar2(96), pzbinarycontent blob)");
		// Both loads land on the same prepareClass mock, so each verify checks that its own SQL
		// text ran exactly once.
		verify(prepareClass).executeUpdate(OracleUDFJarLoader.getLoadSQL(DATA_SCHEMA, DUMMY_JAR_CLASS));
		verify(prepareClass).executeUpdate(OracleUDFJarLoader.getLoadSQL(RULES_SCHEMA, DUMMY_JAR_CLASS));
	}
	
	@Test
	public void testReplaceJarSplitSchemaDataOnly() throws SQLException, IOException {
		ConnectionWrapper connection = mock(ConnectionWrapper.class);

		Statement dropTable = mock(Statement.class);
		Statement createTable = mock(Statement.class);
		Statement prepareClass = mock(Statement.class);
		PreparedStatement preparedLoad = mock(PreparedStatement.class);

		when(connection.getDataSchema()).thenReturn(DATA_SCHEMA);
		when(connection.getRulesSchema()).thenReturn(RULES_SCHEMA);
		// Only one load answer is stubbed, matching a run that loads a single schema.
		when(connection.createStatement()).thenReturn(dropTable, createTable, prepareClass, dropTable);
		when(connection.prepareStatement(anyString())).thenReturn(preparedLoad);

		// Fourth argument true: only the data schema is expected to be loaded.
		OracleUDFJarLoader loader = new OracleUDFJarLoader(connection, dummyJar.getAbsolutePath(), "dummy", true, false,
				null);

		loader.load();

		verify(dropTable, times(2)).executeUpdate("drop table pz_blobtable");
		verify(createTable).executeUpdate("create table pz_blobtable (pzclassname varchar2(96), pzbinarycontent blob)");
		verify(prepareClass).executeUpdate(OracleUDFJarLoader.getLoadSQL(DATA_SCHEMA, DUMMY_JAR_CLASS));
		// times(0) asserts that the rules schema load never ran.
		verify(prepareClass, times(0)).executeUpdate(OracleUDFJarLoader.getLoadSQL(RULES_SCHEMA, DUMMY_JAR_CLASS));
	}
	
	@Test
	public void testReplaceJarSplitSchemaRulesOnly() throws SQLException, IOException {
		ConnectionWrapper connection = mock(ConnectionWrapper.class);

		Statement dropTable = mock(Statement.class);
		Statement createTable = mock(Statement.class);
		Statement prepareClass = mock(Statement.class);
		PreparedStatement preparedLoad = mock(PreparedStatement.class);

		when(connection.getDataSchema()).thenReturn(DATA_SCHEMA);
		when(connection.getRulesSchema()).thenReturn(RULES_SCHEMA);
		when(connection.createStatement()).thenReturn(dropTable, createTable, prepareClass, dropTable);
		when(connection.prepareStatement(anyString())).thenReturn(preparedLoad);

		// Fifth argument true: only the rules schema is expected to be loaded.
		OracleUDFJarLoader loader = new OracleUDFJarLoader(connection, dummyJar.getAbsolutePath(), "dummy", false, true,
				null);

		loader.load();

		verify(dropTable, times(2)).executeUpdate("drop table pz_blobtable");
		verify(createTable).executeUpdate("create table pz_blobtable (pzclassname varchar2(96), pzbinarycontent blob)");
		verify(prepareClass, times(0)).executeUpdate(OracleUDFJarLoader.getLoadSQL(DATA_SCHEMA, DUMMY_JAR_CLASS));
		verify(prepareClass).executeUpdate(OracleUDFJarLoader.getLoadSQL(RULES_SCHEMA, DUMMY_JAR_CLASS));
	}
	
	@Test
        public void testReplaceJar_initialDropTableFails() throws SQLException,IOException{
		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		Statement dropTable = mock(Statement.class);
		// First call, table doesn't exist.
		when(dropTable.executeUpdate("drop table pz_blobtable")).thenThrow(SQLException.class).thenReturn(0);
		
		Statement createTable = mock(Statement.class);
		Statement prepareClass = mock(Statement.class);
		PreparedStatement preparedLoad = mock(PreparedStatement.class);
		
		when(connection.getDataSchema()).thenReturn(DATA_SCHEMA);
		when(connection.getRulesSchema()).thenReturn(RULES_SCHEMA);
		when(connection.createStatement()).thenReturn(dropTable, createTable, prepareClass, dropTable);
		when(connection.prepareStatement(anyString())).thenReturn(preparedLoad);
		
		// The rules-only flag is set, so the single load after the failed drop targets RULES.
		OracleUDFJarLoader loader = new OracleUDFJarLoader(connection, dummyJar.getAbsolutePath(), "dummy",false,true,null);
		
		// load must complete despite the SQLException from the first drop, or the test fails
		// before any verify runs.
		loader.load();
		
		// The count includes the failing first drop as well as the closing drop.
		verify(dropTable,times(2)).executeUpdate("drop table pz_blobtable");
		verify(createTable).executeUpdate("create table pz_blobtable (pzclassname varchar2(96), pzbinarycontent blob)");
		verify(prepareClass,times(0)).executeUpdate(OracleUDFJarLoader.getLoadSQL(DATA_SCHEMA, DUMMY_JAR_CLASS));
		verify(prepareClass).executeUpdate(OracleUDFJarLoader.getLoadSQL(RULES_SCHEMA, DUMMY_JAR_CLASS));
	}

}
