/*
 * Tests how UDFJarLoaderBuilder checks its inputs and picks a loader class. The expected messages
 * show that build checks for a connection, then for a jar path, and checks that the jar file can
 * be read. It then reads getDbType on the connection to choose a database-specific loader, matches
 * the name without regard to case, and rejects unknown names with IllegalArgumentException. The
 * built loader carries the jar path and, as its jar name, the upper-cased file name without its
 * extension. It also carries the same connection and log handler objects and the data-only and
 * rules-only flags, which may not both be set.
 */
package com.lanritec.belvarex.install.udf.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.install.ConnectionWrapper;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class TestUDFJarLoaderBuilder extends UDFJarLoaderTestCase{

	public static final String COPYRIGHT = "Copyright (c) 2016 Northwind Labs";
	
	public static final String VERSION = "$Id: TestUDFJarLoaderBuilder.java 182937 2016-03-21 13:48:52Z jdoe $";
	
	/**
	 * ExpectedException must be armed with expect and expectMessage before the call that throws;
	 * expectMessage matches a substring of the message.
	 */
	@Rule
	public ExpectedException exception = ExpectedException.none();
	
	@Test
	public void testNullConnection(){
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("Connection cannot be null");
		// No setter is called, yet the connection error is expected, so the missing jar path is
		// not what fails first.
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		builder.build();
	}
	
	@Test
	public void testNullJarPath(){
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("No jar or library file specified.");
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		// With a connection set, the missing jar path is the next failure.
		builder.connection(mock(ConnectionWrapper.class));
		builder.build();
	}
	
	@Test
	public void testInvalidJarPath(){
		exception.expect(IllegalArgumentException.class);
		// The message quotes the path exactly as it was given.
		exception.expectMessage("Cannot access library file \"nonExistantDummy.jar\"");
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		builder.jarPath("nonExistantDummy.jar");
		// getDbType is not stubbed, so the mock returns null, and the file error is still the one
		// expected.
		builder.connection(mock(ConnectionWrapper.class));
		builder.build();
	}
	
	@Test
	public void testJarWithNoExtenstion() throws IOException{
		// An empty file with no extension; it exists, so the access check passes.
		File dummyWithNoExtension = new File(temp.getRoot(),"dummy");
		dummyWithNoExtension.createNewFile();
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		builder.jarPath(dummyWithNoExtension.getAbsolutePath());
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		// postgres is an accepted type, so build gets past loader selection.
		when(conn.getDbType()).thenReturn("postgres");
		builder.connection(conn);
		
		AbstractUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		// With no extension to strip, the jar name is the whole file name upper-cased.
		assertEquals("dummy".toUpperCase(), loader.getJarName());
	}
	
	@Test
	public void testJarWithExtenstion(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		builder.jarPath(dummyJar.getAbsolutePath());
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("postgres");
		builder.connection(conn);
		
		AbstractUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		// "dummy.jar" loses its extension and is upper-cased, giving "DUMMY".
		assertEquals("dummy".toUpperCase(), loader.getJarName());
	}
	
	@Test
	public void testWithAnyExtenstion(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		builder.jarPath(dummyJar.getAbsolutePath());
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("postgres");
		builder.connection(conn);
		
		AbstractUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		assertEquals("dummy".toUpperCase(), loader.getJarName());
	}
	
	@Test
	public void testLoader(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		builder.jarPath(dummyJar.getAbsolutePath());
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("postgres");
		builder.connection(conn);
		
		AbstractUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		assertEquals("dummy".toUpperCase(), loader.getJarName());
		assertEquals(dummyJar.getAbsolutePath(), loader.getJarPath());
		// Without a logHandler call the handler stays null.
		assertNull(loader.getHandler());
		// Identity, not equality: the builder must pass the very same connection object through.
		assertTrue(conn == loader.getConnection());
		// The data-only flag defaults to false.
		assertFalse(loader.isDataOnly());
	}
	
	@Test
	public void testLoaderHandler(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		Handler handler = mock(Handler.class);
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("postgres");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.logHandler(handler);
		builder.connection(conn);
		
		AbstractUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		// The handler set by logHandler reaches the loader as the same instance.
		assertTrue(handler == loader.getHandler());
		assertTrue(conn == loader.getConnection());
		assertFalse(loader.isDataOnly());
	}
	
	@Test
	public void testLoaderDataOnlyFlag(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("postgres");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		builder.dataOnly(true);
		
		AbstractUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		// dataOnly(true) on the builder shows up as isDataOnly on the loader.
		assertTrue(loader.isDataOnly());
	}

	@Test
	public void testLoaderRulesOnlyFlag(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("postgres");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		builder.rulesOnly(true);
		
		AbstractUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		assertTrue(loader.isRulesOnly());
	}

	/**
	 * Setting both flags is rejected with IllegalStateException rather than the
	 * IllegalArgumentException used for missing or bad inputs.
	 */
	@Test(expected=IllegalStateException.class)
	public void testLoaderRulesOnlyAndDataOnlyFlags(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("postgres");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		builder.rulesOnly(true);
		builder.dataOnly(true);
		
		builder.build();
	}

	
	@Test
	public void testInvalidDBType(){
		exception.expect(IllegalArgumentException.class);
		// The message lists the seven accepted type names.
		exception.expectMessage("Expected one of \"db2zos\", \"udb\", \"oracledate\", \"oracle\", \"postgres\", \"edb\", or \"mssql\"");
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		builder.jarPath(dummyJar.getAbsolutePath());
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("dummy");
		builder.connection(conn);
		builder.build();
	}
	
	@Test
	public void testCheckMixedCaseDBtype(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		// Mixed case still yields the Postgres loader, so the type name is matched without regard
		// to case.
		when(conn.getDbType()).thenReturn("pOsTgReS");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		
		IUDFJarLoader loader = builder.build();
		assertTrue(loader instanceof PostgresUDFJarLoader);
	}
	
	@Test
	public void testCheckLoaderTypePostgres(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("postgres");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		
		IUDFJarLoader loader = builder.build();
		assertTrue(loader instanceof PostgresUDFJarLoader);
	}
	
	@Test
	public void testCheckLoaderTypeOracle(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		// Stubbed answers are used in order and the last one repeats, so the first read sees
		// "oracledate" and later reads see "oracle"; both builds must yield an Oracle loader.
		when(conn.getDbType()).thenReturn("oracledate").thenReturn("oracle");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		
		IUDFJarLoader loader = builder.build();
		assertTrue(loader instanceof OracleUDFJarLoader);
		loader = builder.build();
		assertTrue(loader instanceof OracleUDFJarLoader);
	}
	
	@Test
	public void testCheckLoaderTypeDB2(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		// "udb" and, in the db2zos test below, "db2zos" both map to DB2UDFJarLoader.
		when(conn.getDbType()).thenReturn("udb");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		
		IUDFJarLoader loader = builder.build();
		assertTrue(loader instanceof DB2UDFJarLoader);
	}
	
	@Test
	public void testCheckLoaderTypeEnterpriseDB(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("edb");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		
		// The cast also requires the EnterpriseDB loader to extend AbstractUDFJarLoader, or the
		// test fails with ClassCastException.
		IUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		assertTrue(loader instanceof EnterpriseDBUDFJarLoader);
	}

	@Test
	public void testCheckLoaderTypeMSSQL(){
		UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
		ConnectionWrapper conn = mock(ConnectionWrapper.class);
		when(conn.getDbType()).thenReturn("mssql");
		builder.jarPath(dummyJar.getAbsolutePath());
		builder.connection(conn);
		
		IUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
		assertTrue(loader instanceof MSSQLUDFJarLoader);
	}

        @Test
        public void testCheckLoaderTypeZos(){
                UDFJarLoaderBuilder builder = new UDFJarLoaderBuilder();
                ConnectionWrapper conn = mock(ConnectionWrapper.class);
                when(conn.getDbType()).thenReturn("db2zos");
                builder.jarPath(dummyJar.getAbsolutePath());
                builder.connection(conn);

                IUDFJarLoader loader = (AbstractUDFJarLoader) builder.build();
                assertTrue(loader instanceof DB2UDFJarLoader);
        }

	
	
}
