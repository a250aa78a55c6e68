package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.database.ResultPackager;
import com.lanritec.belvarex.pub.database.DatabaseException;

interface InternalResultPackager extends ResultPackager
{
    /**
     * Returns the query results to the pages that will hold them
     * @param aStmt PreparedStatement that generated the rowset
     */
    public void packageResults(DatabasePreparedStatement aStmt, ListInformation aListInfo) throws DatabaseException;
    
    /**
     * Report instrumentation from consuming objects.
     */
    public void recordStats() throws DatabaseException;
    
    /**
     * Report on errors
     */
    public void reportError(Throwable aError);
    
    /**
     * Get connection in this list calling method 
     */
    public DatabaseConnection getConnection() throws DatabaseException;
    
    /**
     * The statement that caused the rowset
     */
    public DatabasePreparedStatement getStmt();
    
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = "$Id: InternalResultPackager.java,v 1.5 2006/06/07 16:28:55 devuser2 Exp $";
}
