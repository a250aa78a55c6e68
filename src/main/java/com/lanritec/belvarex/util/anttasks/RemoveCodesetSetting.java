/*
 * Ant task that deletes one fixed system-settings row. execute reuses the parent's driver,
 * properties, user and password attributes and resolves the table mapped to the settings class
 * through ClassMappingUtils. It then issues a delete on dataSchema.tableName by instance key. The
 * parent's query, file, delimiter and result attributes are not read. Each failure throws a
 * BuildException directly, so continueonerror has no effect here.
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

public class RemoveCodesetSetting extends QueryExecutor {

	public static final String COPYRIGHT = "Copyright (c) 2014  Example Corp.";
		
	/**
	 * Version string.
	 */
	public static final String VERSION = "$Id: RemoveCodesetSetting.java 107756 2014-10-07 19:12:11Z JaneRoe $";
	
    private final String SYSTEM_SETTINGS_CLASS_NAME = "Data-Admin-System-Settings";

    /**
     * pzInsKey value of the row to remove; it is placed verbatim between single quotes in the
     * delete statement.
     */
    private final String SETTING_KEY = "DATA-ADMIN-SYSTEM-SETTINGS PEGA-ENGINE!PROPERTIES/COM.PEGA.BELVAREX.BOOTSTRAP.CODESET.VERSION.PEGA-ENGINECODE/DEFAULT";

    private String dataSchema;
    
    /**
     * Passed to ClassMappingUtils.getClassMapping together with the open connection when the table
     * name is resolved.
     */
    private String baseTable;
    		
    public void execute() throws BuildException {
    	
        JDBCUtils ju = new JDBCUtils();
        
        try {
            ju.loadDriverClass(this.getDrivers(), this.getDriverclass().trim());
        } catch (Exception e) {
        	throw new BuildException("Error caught loading jdbc drivers from " + this.getDrivers() + " : " + e.getMessage(), e);
        }
        
        Properties connProps = ju.parsePropertiesString(this.getProperties());
        
        String user = this.getUser();
        if (user != null && !user.equals("")) {
        	connProps.put("user", user);
        }
        
        String password = this.getPassword();
        if (password != null && !password.equals("")) {
        	connProps.put("password", password);
        }
        
        Connection con = null;
        Statement stmt = null;
        
        try {

        	try {
        		con = DriverManager.getConnection(this.getUrl(), connProps);
        	} catch (SQLException e) {
        		throw new BuildException("Error caught connecting to the database " + e.getMessage(), e);
        	}
        	
        	String tableName;
        	try {
        		tableName = ClassMappingUtils.getClassMapping(SYSTEM_SETTINGS_CLASS_NAME, con, this.baseTable);
        	} catch (SQLException e) {
        		throw new BuildException("Error caught checking for " + SYSTEM_SETTINGS_CLASS_NAME + " mapping: " + e.getMessage(), e);
        	}

            // With schema s and a mapped table t this builds: delete from s.t where pzInsKey =
            // '<SETTING_KEY>'.
            String query = "delete from " + this.dataSchema + "." + tableName + " where pzInsKey = '" + SETTING_KEY + "'";
            
        	try {
        		stmt = con.createStatement();
        		stmt.execute(query);
        	} catch (SQLException e) {
        		throw new BuildException("Error deleting " + this.SETTING_KEY + ":" + e.getMessage(), e);
        	}
        	
        } finally {

        	// The statement is closed before the connection, and close errors are swallowed so
        	// they cannot replace an exception already thrown from the try block.
        	if (stmt != null) {
        		try { stmt.close(); } catch (SQLException sqle) {}
        	}
        	
        	if (con != null) {
        		try { con.close(); } catch (SQLException sqle) {}
        	}
        	
        }
    }

	public void setDataSchema(String dataSchema) {
		this.dataSchema = dataSchema;
	}

	public void setBaseTable(String table) {
		this.baseTable = table;
	}
	

}
