package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is the common super interface for all the 'ConnInfo' objects . These objects are used to
 * return the SQL connection , table and class name , during an attemp
 * to 'find' the class.
 */
public interface BaseDBConnInfo {
	
    public static final String VERSION = ModuleVersion.register("$Id: BaseDBConnInfo.java 28680 2012-06-04 11:39:03Z DanaBrooks $");
    /**
     * Distinct codes for the three lookup checks, raised in step from connection to base table to
     * base class.
     */
    public static final int CheckForConnection = 1;
    public static final int CheckForBaseTable = 2;
    public static final int CheckForBaseClass = 3;

    /**
     * Get database configuration info
     * @return the associated PR_RBDBCONFIGURATION rule instance
     *  Note: This may be null if no matching configuration was found
     */
    public DatabaseConfiguration getDatabaseConfiguration();
    
    /**
     * Identifies if a java.sql.Connection was looked up.
     */
    public boolean hasConnection();
    
    /**
     * Identifies if Base Table was found.
     * If there is a base table is identified , but it is not found
     * in the database , it is created , and hasBaseTable will return true even in this case.
     * @return true if baseTable is found.
     */
    public boolean hasBaseTable();
    
    /**
     * The BaseTable for this ClassName. If a ClassName is not found in the base class
     * then one will be foound by climbing the hierarchy unitl a base table is found.
     */
    public String getBaseTableName();
    
    /**
     * Identifies if Base Class was found.
     * @return true if baseClass is found.
     */
    public boolean hasBaseClass();
    
    /**
     * If an exception occured , return it.
     * @return The occured exception . May be null if no exception occured , in this case hasException returns false.
     */
    public Exception  getException();
    
    /**
     * Identifies wether an exception occured.
     * @return true if an exception is raised
     */
    public boolean hasException();
    
    /**
     * The schema name used to form the exception
     * @return The schema name. The implementation user will be returned if User schema is To be used.
     */	
    public String getSchemaName();
    
    /**
     * The authenticating userName to which a connection is created for the returned connId.
     * This could be authenticating user credentails or Passworless user credentials
     * @return The associated dbUser.
     */
    public String getDbConnUser();
    
    /**
     * The jdbc url used to form the connection
     */
    public String getDbUrl();
}
