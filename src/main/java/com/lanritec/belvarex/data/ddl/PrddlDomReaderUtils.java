package com.lanritec.belvarex.data.ddl;

import com.lanritec.belvarex.data.ddl.schema.jaxb.Database;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Table;
import com.lanritec.belvarex.data.ddl.schema.jaxb.View;
import com.lanritec.belvarex.data.ddl.schema.jaxb.ViewGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <h3 id="api">DOM reader utilities</h3>
 * @IncludeInSDK
 */
public class PrddlDomReaderUtils
{

	private static Logger oLogger = Logger.getLogger("install");


	/**
	 * Returns a table element for the supplied dom
	 * @param aTableName specified table
	 * @param aDom  the XML dom document to parse 
	 * @return a Table element 
	 */
	static Table getTableElement(String aTableName, Document aDom)
	{
		// Any failure, including a null Database from getDatabaseNode, is logged at info and
		// turned into a null return.
		try
		{
			Database unmarshal = getDatabaseNode(aDom);
			Table t = getTableElement(aTableName, unmarshal);
			return t;
		}
		catch (Exception e)
		{
			oLogger.info("Failed to get the table element - " + e);
	
		}
		return null;
	}

	/**
	 * Retrieve the Database Platform of the database pointed to by the connection.
	 * @param aConn database connection
	 * @return the database platform
	 * @throws SQLException if the database platform is not recognized
	 */
	static public SchemaManager.DatabasePlatform getDatabasePlatform(Connection aConn)
    throws java.sql.SQLException
  {
    String dbName = null;
    try
    {
      dbName = aConn.getMetaData().getDatabaseProductName();
    }
    catch (SQLException e)
    {
      // The metadata error is only printed; dbName stays null and every equals test fails.
      e.printStackTrace();
    }
    // Matching is exact and case-sensitive on the driver's product name, except for the DB2 prefix
    // test below.
    if("Oracle".equals(dbName))
    {
      return SchemaManager.DatabasePlatform.ORACLE;    
    }
    else if("PostgreSQL".equals(dbName))
    {
      return SchemaManager.DatabasePlatform.POSTGRES;
    }
    else if ("Microsoft SQL Server".equals(dbName))
    {
      return SchemaManager.DatabasePlatform.MSSQL;    
    }
    else if ("DB2".equals(dbName))
    {
      return SchemaManager.DatabasePlatform.ZOS;
    }
    else if (dbName.startsWith("DB2") && dbName.contains("/"))
    {
      return SchemaManager.DatabasePlatform.LUW;
    }
    else if ("Teradata".equals(dbName))
    {
      return SchemaManager.DatabasePlatform.TERADATA;
    }
    else
    {
      throw new SQLException("A PRPC-supported database platform was not found: " + dbName);
    }
  }

	/**
	 * returns Table element based on table name
	 * @param aTableName specified table
	 * @param aDatabaseNode  the XML database node from the dom
	 * @return <code>Table</code>  table based on table name
	 */
	static Table getTableElement(String aTableName, Database aDatabaseNode)
	{
		Table rv = null;
		List<Table> tables = aDatabaseNode.getTables().getTable();
		for (int idx = 0; idx < tables.size(); idx++)
		{
			Table tbl = tables.get(idx);
			// The first case-insensitive match wins; later tables with the same name are ignored.
			if (tbl.getName().equalsIgnoreCase(aTableName))
			{
				rv = tbl;
				break;
			}
		}
		return rv;
	}

	/**
	 * returns View element based on view name
	 * @param aViewName view name
	 * @param aDom  the XML dom document to parse 
	 * @return    <code>View</code> view based on view name
	 */
	static View getViewElement(String aViewName, Document aDom)
			throws XPathExpressionException, JAXBException
	{
		Database unmarshal = getDatabaseNode(aDom);
		View rv = null;
		// Throws NullPointerException if getDatabaseNode found no pega:database node and returned
		// null.
		List<ViewGroup> viewGroup = unmarshal.getViews().getViewGroup();
		for (ViewGroup current : viewGroup)
		{
			List<View> views = current.getView();
			for (View currentView : views)
			{
				if (aViewName.equalsIgnoreCase(currentView.getName()))
				{
					rv = currentView;
					// The break leaves only the inner loop, so a later group holding the same name
					// overrides an earlier match.
					break;
				}
			}
		}
		return rv;
	}

	/*
	 * Return the XML Database node object 
	 * @param aDom  the XML dom document to parse 
	 * @return <code>Database</code>  the root Database object for parsing table and view definitions
	 */
	static Database getDatabaseNode(Document aDom) throws XPathExpressionException,
			JAXBException
	{
		// Saxon's factory is created directly, not through XPathFactory lookup, so the
		// implementation does not depend on the classpath.
		XPath xPath = new XPathFactoryImpl().newXPath();
		// The "pega" prefix in the expression resolves only through this namespace context.
		xPath.setNamespaceContext(new PegaNamespaceContext());
		Node dbTableNode = (Node) xPath.evaluate("pega:database", aDom,
				XPathConstants.NODE);
		if (dbTableNode == null)
		{
			oLogger.info("Failed to get pega:database node from Schema manager.");
			return null;
		}
		// A new JAXB context is built on every call, which is costly when called in a loop.
		JAXBContext jc = JAXBContext
				.newInstance("com.lanritec.belvarex.data.ddl.schema.jaxb");
		Unmarshaller createUnmarshaller = jc.createUnmarshaller();
		Database unmarshal = (Database) createUnmarshaller.unmarshal(dbTableNode);
		return unmarshal;
	}

	/*
	 * Populates table elements with the views or routines that refer to them
	 * @param databaseNode  the XML database node
	 * @param map  table name to comma-separated view or routine names
	 * @param isView  true to set referred views, false to set referred routines
	 * @param aAdapter the adapter implementation to provide class-specific logging
	 */
	static void setTableDependents(Database databaseNode,
			Map<String, String> map, boolean isView, SchemaManagerAdapter aAdapter)
	{
		// Entries whose table is absent are skipped with a warning that does not name the table.
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			String tableName = entry.getKey();
			Table t = getTableElement(tableName, databaseNode);
			if (t != null)
			{
				if (isView)
				{
					t.setReferredViews(entry.getValue());
				}
				else
				{
					t.setReferredRoutines(entry.getValue());
				}
			}
			else
			{
				aAdapter
						.logWarning(
								"Unable to get dependent views or Routines since table element is not present",
								null);
			}
		}
	}

	/**
	 * Get the list of tables that the view is dependent on
	 * @param aViewName view name
 	 * @param aDom  the XML dom document to parse 
	 * @return Dependent tables on which this view is created.
	 */
	public static List<String> getDependentTables(String aViewName, Document aDom)
	{
		List<String> DependentTables = new ArrayList<String>();
		try
		{
			View viewElement = getViewElement(aViewName, aDom);
			if (viewElement != null)
			{
				String dependentOnTable = viewElement.getDependentOnTable();
				if (dependentOnTable != null && !dependentOnTable.isEmpty())
				{
					// Names are split on commas with no trimming, so "A, B" yields " B" with a
					// leading space.
					String[] tableArray = dependentOnTable.split(",");
					for (String s : tableArray)
					{
						DependentTables.add(s);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and a possibly partial list is returned rather than thrown.
			oLogger.severe("Failed to find the Dependent tables for view - "
					+ aViewName + " exception - " + e);
		}
		return DependentTables;
	}

	/**
	 * Get the views that refer to the table
	 * @param aTable table name
 	 * @param aDom  the XML dom document to parse 
	 * @return <code>List<String></code>  List of all Views for a PRPC Table
	 */
	public static List<String> getDependentViews(String aTable, Document aDom)
	{
		List<String> dependentViews = new ArrayList<String>();
		try
		{
			Table tableElement = getTableElement(aTable, aDom);
			if (tableElement != null)
			{
				String referredViews = tableElement.getReferredViews();
				if (referredViews != null && !referredViews.isEmpty())
				{
					// Same plain comma split as for dependent tables; empty or null lists give an
					// empty result, never null.
					String[] viewArray = referredViews.split(",");
					for (String s : viewArray)
					{
						dependentViews.add(s);
					}
				}
			}
		}
		catch (Exception e)
		{
			oLogger.severe("Failed to find the Dependent views for table - "
					+ aTable + " exception - " + e);
		}
		return dependentViews;
	}

  /**
   * Retrieve the default schema name from the database for the supplied connection.
   * @param aConn database connection.
   * @return the default schema name, or null if the query returned no row
   * @throws SQLException  thrown if the SQL communication with the database fails
   */
  public static String getDefaultSchemaName(Connection aConn)
    throws SQLException
  {
    SchemaManager.DatabasePlatform dbplatform = getDatabasePlatform(aConn);
    String getSchemaString = null;
    String schemaName = null;
    Statement statement = null;
    ResultSet schemaResultSet = null;
    switch (dbplatform)
    {
      case ORACLE:
        getSchemaString = "select sys_context( 'USERENV', 'CURRENT_SCHEMA' ) from DUAL";
        break;
      case POSTGRES:
        getSchemaString = "select current_schema()";
        break;
      case LUW:
        getSchemaString = "select current schema from sysibm.sysdummy1";
        break;
      case ZOS:
        getSchemaString = "select current schema from sysibm.sysdummy1";
        break;
      case MSSQL:
        getSchemaString = "select schema_name()";
        break;
      case TERADATA:
        getSchemaString = "select database"; // for Teradata, schema name is same as database
        break;
      default:
        throw new SQLException("No known platform set.");
    }
    try
    {
      statement = aConn.createStatement();
      try
      {
        statement.execute(getSchemaString);
        schemaResultSet = statement.getResultSet();
      }
      catch (SQLException e)
      {
        // Only the DB2 platforms get a second attempt; any other platform rethrows the first
        // error.
        if (dbplatform == SchemaManager.DatabasePlatform.ZOS || dbplatform == SchemaManager.DatabasePlatform.LUW)
        {
          // Retry with the slash-qualified form of sysdummy1
          getSchemaString = "select current schema from sysibm/sysdummy1";
          statement.execute(getSchemaString);
          schemaResultSet = statement.getResultSet();
        }
        else
        {
          throw e;
        }
      }
      if (schemaResultSet != null)
      {
        if (schemaResultSet.next())
        {
          // Only the first row is read; a null first column throws NullPointerException on trim.
          schemaName = schemaResultSet.getString(1).trim();
        }
      }
    }
    finally
    {
      if (schemaResultSet != null)
      {
        try
        {
          // Close errors are swallowed so they cannot mask an exception from the query itself.
          schemaResultSet.close();
        }
        catch (SQLException e)
        {
        }
        finally
        {
          schemaResultSet = null;
        }
      }
      if (statement != null)
      {
        try
        {          
          statement.close();
        }
        catch (SQLException e)
        {
        }
        finally
        {
          statement = null;
        }
      }
    }
    return schemaName;
  }

  /**
   * Checks the schema for triggers and if there are any returns true else false 
   * @param aSchema the schema to check
   * @param aConnection database connection
   * @return true/false
   * */
  public static boolean checkSchemaForTriggers(String aSchema,  Connection aConnection) throws SQLException {
	  
    SchemaManager.DatabasePlatform dbplatform = getDatabasePlatform(aConnection);
    String getTriggerString = null;
    String schema = aSchema;
	// Creating the query to check for triggers based on the data base platform
	
    switch (dbplatform)
    {
      case ORACLE:
	    // Oracle, LUW and z/OS store unquoted names in upper case and PostgreSQL in lower case, so
	    // the schema is folded to match the catalogs; MSSQL uses it unchanged.
	    schema = aSchema.toUpperCase();
	    getTriggerString = "SELECT TRIGGER_NAME as trigger_name, TABLE_NAME as table_name FROM ALL_TRIGGERS where OWNER=?" ;
        break;
	  case POSTGRES:
		schema = aSchema.toLowerCase();
	    getTriggerString = "select trigger_name as trigger_name, event_object_table as table_name from information_schema.triggers where trigger_schema=? group by trigger_name, event_object_table order by trigger_name";
        break;
      case LUW:
		schema = aSchema.toUpperCase();
        getTriggerString = "SELECT trigname as trigger_name, tabname as table_name from syscat.triggers where tabschema=?";
        break;
	  case ZOS :
		schema = aSchema.toUpperCase();
		getTriggerString = "select name as trigger_name, tbname as table_name from sysibm.systriggers where schema=?";
		break;
	  case MSSQL:
		  getTriggerString = "SELECT t.name as trigger_name, c.name as table_name FROM [SYS].[TRIGGERS] t inner join [SYS].[TABLES] c on t.parent_id = c.object_id "
				  + "inner join [SYS].[SCHEMAS] s on s.schema_id = c.schema_id "
				  + "and s.name =?"
				  + " where t.type='tr'";
		  break;
      // TERADATA has no case here, so it is rejected even though getDatabasePlatform accepts it.
      default:
        throw new SQLException("No known platform set.");
    }
	ResultSet triggers = null;
	PreparedStatement statement = aConnection.prepareStatement(getTriggerString);
	boolean containsTriggers = false;
	try{
		statement.setString(1, schema);
		statement.execute();
        triggers = statement.getResultSet();	
        
		// True when at least one trigger row exists; the rows themselves are not read.
		containsTriggers = triggers.next();
	}
	finally{
        // If execute fails, triggers is still null, so it is closed only when it was set.
        if (triggers != null)
        {
          triggers.close();
        }
		statement.close();
	}
	return containsTriggers;
	
  }
  
}
