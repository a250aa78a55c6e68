/*
 * Finds the change-log entry recording when a column was added to the table behind a class.
 * getAddColumnRecord calls getColumnRecord, which resolves the table via getTableName and builds a
 * query over the schema column log. That query matches the table, the column and the ADD COLUMN
 * operation, and its results fill a new list page. The first result on that page is returned. The
 * thread captured by the constructor supplies both the database and page creation for every call.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ChangeLogReader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class  ChangeLogReaderImpl implements ChangeLogReader
{
	  private static final String       VERSION               = ModuleVersion.register("$Id: $");
	  private static final LogHelper oLog = new LogHelper(ChangeLogReaderImpl.class);
	  /**
	   * Set once in the constructor; each later query and page creation goes through this thread.
	   */
	  private PRThread thread       = null;
	 
	  /**
	   * Matched against pyOperation so only add-column log entries are selected.
	   */
	  private static final String ADD_COLUMN = "ADD COLUMN"; 

	  public ChangeLogReaderImpl()
	    { 
	      thread = ThreadContainer.get();
	    }
	
	public ClipboardPage getAddColumnRecord(String aClassName,
			String aColumnName)
		{
        ClipboardPage resultPage = getColumnRecord(aClassName, aColumnName);			
        // Takes the page at index 1 of the pxResults list on the query's result page.
        return resultPage.getProperty("pxResults").getPageValue(1);
		}

	/**
	 * Returns the AddColumn result as a ClipboardPage
	 * 
	 * @param aClassName
	 * @param aColumnName
	 * @return the list page holding the query results
	 */
	private ClipboardPage getColumnRecord(String aClassName, String aColumnName) 
		{
		
        String tableName =  "";
        try
        	{
            tableName = getTableName(aClassName);
        	} 
        catch (DatabaseException e) 
        	{
            // A lookup failure is only logged; the query still runs, with an empty table name.
            oLog.error("Error getting table name for class: " + aClassName, e);            
        	}
        // getTableName returns null when the class has no definition; using an empty string keeps
        // toUpperCase below from failing.
        if (tableName == null)
        	{
            tableName = "";
        	}
        
        StringBuilder sb = StringBuilderFactory.acquire();
        sb.append("SELECT ").append("pzPVStream")
          .append(" AS \"").append("pzPVStream")
          .append("\", ").append("pxCommitDateTime")
          .append(" AS \"").append("pxCommitDateTime")
          .append("\" FROM {class:").append("Log-System-Schema-Column")
          .append("} WHERE ").append("pxObjClass")
          .append(" = '").append("Log-System-Schema-Column")
          .append("' AND ").append("pyTableName")
          .append(" = '").append(escapeLiteral(tableName.toUpperCase()))
          .append("' AND ").append("pyColumnName")
          .append(" = '").append(escapeLiteral(aColumnName.toUpperCase()))
          .append("' AND ").append("pyOperation")
          .append(" = '").append(ADD_COLUMN)
          .append("'");
       
        
        String query = StringBuilderFactory.exchangeForString(sb);
        
        ClipboardPage listPg = this.thread.createPage("Code-Pega-List", null);
        try 
        {
	            thread.getDatabase().executeRDB(query, listPg);
        } 
        catch (DatabaseException e) 
        	{
            // Query failures are logged, not thrown, so the caller gets the list page without
            // query results.
            oLog.error("Error getting Change Log entry for class/column " + aClassName + ", "+aColumnName, e);
        	}
        return listPg;
    	}

	/**
	 * Doubles single quotes so the value can be embedded in a quoted SQL literal.
	 */
	private static String escapeLiteral(String aValue)
		{
	        return aValue.replace("'", "''");
		}

	private String getTableName(String aClassName) throws DatabaseException
		{
	        String tableName = null;
	        Database db = thread.getDatabase();
	        ClassDefinition cd = db.getClassDef(aClassName);
	        if (cd != null) 
	        {
	            // Reads the table name from the class definition's table mapping.
	            tableName = cd.getTable().getTableName();
	        } 
	        return tableName;
		}

}
