/*
 * Ant-style task that uses the driver, URL, credentials and property settings inherited from
 * QueryExecutor to open a JDBC connection. It finds the table mapped to the Data-Agent-Queue class
 * and removes the matching queue rows. The setters supply the schema, base table and database type
 * before execute runs. Execute loads the driver, builds the connection properties, connects,
 * checks that the table exists, runs one delete and closes what it opened.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.ClassMappingUtils;
import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public class RemoveQueueInstance extends QueryExecutor {

	public final static String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";

	public final static String VERSION = "$Id: RemoveQueueInstance.java 142366 2015-06-30 20:25:18Z AlexReed $";
	
	private final String DATA_AGENT_QUEUE_CLASS = "Data-Agent-Queue";
	/**
	 * The delete adds a trailing % to this key, so it removes every pzInsKey that starts with this
	 * text.
	 */
	private final String DATA_AGENT_QUEUE_KEY = "DATA-AGENT-QUEUE PEGA-IMPORTEXPORT";
	private String dataSchema;
	private String baseTable;
	private String dbType;
	
	/**
	 * Deletes the DATA-AGENT-QUEUE PEGA-IMPORTEXPORT instances from the
	 * table mapped to Data-Agent-Queue, if that table is accessible.
	 */
	@Override
	public void execute() throws BuildException {
		JDBCUtils ju = new JDBCUtils();

		try {
				ju.loadDriverClass(getDrivers(), getDriverclass().trim());
			} catch (Exception e) {
				AntUtilsKt.logExceptionAndFailBuild("Error caught loading jdbc drivers from " + getDrivers(), e);
			}
		
			Properties connProps = ju.parsePropertiesString(getProperties());
			// User and password are put only when non-empty, and they override any same-named
			// entries parsed from the properties string.
			String user = getUser();
			if (user != null && !user.equals("")) {
				connProps.put("user", user);
			}
			String password = getPassword();
			if (password != null && !password.equals("")) {
				connProps.put("password", password);
			}
					
			Connection con = null;
			Statement stmt = null;

			try {
				try {
					con = DriverManager.getConnection(getUrl(), connProps);
				} catch (SQLException e) {
					AntUtilsKt.logExceptionAndFailBuild("Error caught connecting to the database " + e.getMessage(), e);
				}
				
				String tableName = "";
				try {
					//look up the table mapped to Data-Agent-Queue
					tableName = ClassMappingUtils.getClassMapping(DATA_AGENT_QUEUE_CLASS, con, baseTable);				
					//check if the table exist
					if(!ClassMappingUtils.doesTableExist(dataSchema, tableName, con, dbType))
					{
						System.out.println("The table storing DATA-AGENT-QUEUE PEGA-IMPORTEXPORT is not accessible. Instances will not be cleared");
						// Returning here still runs the finally block, so the connection opened
						// above is closed.
						return;
					}
				} catch (SQLException e) {
					AntUtilsKt.logExceptionAndFailBuild("Error caught checking for Data-Agent-Queue mapping: ", e);
				}
				
				// For example, with dataSchema S and mapped table T this becomes: delete from S.T
				// where pzInsKey like 'DATA-AGENT-QUEUE PEGA-IMPORTEXPORT%'.
				String query = "delete from " + dataSchema + "." + tableName + " where pzInsKey like '" + DATA_AGENT_QUEUE_KEY + "%'";
				try {
					stmt = con.createStatement();
					stmt.execute(query);
				} catch (SQLException e) {
					AntUtilsKt.logExceptionAndFailBuild("Error deleting DATA-AGENT-QUEUE PEGA-IMPORTEXPORT", e);
				}
			} finally {
					// The statement is closed before its connection, and close errors are ignored
					// so they cannot replace an exception thrown from the try block.
					if (stmt != null) {
						try {
							stmt.close();
						} catch (SQLException e) {
							// ignore
						}
					}
					if (con != null) {
						try {
							con.close();
						} catch (SQLException e) {
							// ignore
						}
					}
				}
	}
	/**
	 * The schema set here qualifies both the existence check and the delete.
	 */
	public void setDataSchema(String dataSchema) {
		this.dataSchema = dataSchema;
	}
	public void setBaseTable(String table) {
		this.baseTable = table;
	}
	public void setDatabaseType(String type) {
		this.dbType = type;
	}
}
