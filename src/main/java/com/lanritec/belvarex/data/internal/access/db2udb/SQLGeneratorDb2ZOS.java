/*
 * Supplies the Db2 for z/OS forms of the SQL that the parent Db2 generator produces: catalog
 * queries against the SYSIBM tables, queries that compare the change log with the catalog, and a
 * few capability checks. Most methods only build SQL text, and the caller binds each ? marker. The
 * marker is usually the schema name, plus the second schema when the split-schema flag is true.
 * The two encoding checks and getFunctionalIndices run their own SQL. The encoding checks close
 * the Statement they are given, so a caller must not reuse it afterwards.
 */
package com.lanritec.belvarex.data.internal.access.db2udb;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.IndexInfo;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;
import com.lanritec.platform.schemageneration.ddl.DDLFormatter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates SQL tailored for Db2 on z/OS
 *
 */
public class SQLGeneratorDb2ZOS extends SQLGeneratorDb2
{
  /**
   * Version
   */
  private static final String VERSION = ModuleVersion.register("$Id: SQLGeneratorDb2ZOS.java 198769 2016-06-17 16:11:12Z AlexMorgan $");

	/**
	 * Log
	 */
	private static final LogHelper oLog = new LogHelper(SQLGeneratorDb2ZOS.class);

  /**
   * Leaves the database information with the parent; useMerge reads its major version through
   * mDBInfo.
   */
  public SQLGeneratorDb2ZOS(DatabaseInformationImpl aDBInfo)
  {
    super(aDBInfo);
  }

  /**
   * Reads the encoding scheme of table PR4_BASE from SYSIBM.SYSTABLES and returns true only when
   * it equals "U", ignoring case. A null statement, no matching row or an SQLException all leave
   * the scheme empty and give false, and a failure is only logged.
   */
  @Override
  public boolean isUnicodeDatabase(Statement aCreateStatement)
  {
    String charset = "";
    String sql = "select ENCODING_SCHEME from SYSIBM.SYSTABLES where name = 'PR4_BASE'";
    ResultSet rs = null;
    try
    {
      if (aCreateStatement != null)
      {
        rs = aCreateStatement.executeQuery(sql);
        if (rs != null)
        {
          if (rs.next())
          {
            charset = rs.getString(1).trim();
          }
        }
      }
    }
    catch (SQLException e)
    {
      oLog.error("Unable to execute " + sql, e);
    }
    finally
    {
      // Both cleanup steps run even when the query failed. The statement passed in is closed here,
      // so it becomes unusable for the caller.
      try
      {
        if (rs != null)
        {
          rs.close();
        }
        rs = null;
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close ResultSet for " + sql, e);
        rs = null;
      }
      try
      {
        if (aCreateStatement != null)
        {
          aCreateStatement.close();
        }
        aCreateStatement = null;
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close PreparedStatement for " + sql, e);
        aCreateStatement = null;
      }

    }

    if (charset.equalsIgnoreCase("U"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Repeats the catalog lookup of isUnicodeDatabase and also closes the given statement. A failed
   * or empty lookup falls through to the single-byte answer.
   */
  @Override
  public int getMaxEncodedCharSize(Statement aCreateStatement)
  {
    String charset = "";
    String sql = "select ENCODING_SCHEME from SYSIBM.SYSTABLES where name = 'PR4_BASE'";
    ResultSet rs = null;
    try
    {
      if (aCreateStatement != null)
      {
        rs = aCreateStatement.executeQuery(sql);
        if (rs != null)
        {
          if (rs.next())
          {
            charset = rs.getString(1).trim();
          }
        }
      }
    }
    catch (SQLException e)
    {
      oLog.error("Unable to execute " + sql, e);
    }
    finally
    {
      try
      {
        if (rs != null)
        {
          rs.close();
        }
        rs = null;
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close ResultSet for " + sql, e);
        rs = null;
      }
      try
      {
        if (aCreateStatement != null)
        {
          aCreateStatement.close();
        }
        aCreateStatement = null;
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close PreparedStatement for " + sql, e);
        aCreateStatement = null;
      }
    }
   
    // Unicode ("U") encoding scheme: assume 2 bytes per character, otherwise 1
    if (charset.equalsIgnoreCase("U"))
    {
      return 2;
    }
    else
    {
      return 1;
    }
  }

  /**
   * The common table expression turns the two bound values, schema first and then table, into a
   * one-row relation that both UNION branches join. The first branch lists tables whose relations
   * reference the given table, and the second lists tables that the given table references. UNION
   * removes duplicate schema and table pairs.
   */
  @Override
  public String getQueryForForeignKeyDependencies()
  {
    String queryForPartnerTables = 
        "WITH table_info (schema_name,table_name) AS (" +
        "SELECT CAST(? AS VARCHAR(128)) AS schema_name, CAST(? AS VARCHAR(128)) AS table_name " +
        "FROM SYSIBM.SYSDUMMY1) " +
        "SELECT A.CREATOR AS schema, A.TBNAME AS table FROM SYSIBM.SYSRELS A, SYSIBM.SYSFOREIGNKEYS B, table_info " +  
        "WHERE A.RELNAME = B.RELNAME AND A.REFTBCREATOR = table_info.schema_name AND A.REFTBNAME = table_info.table_name " +
        "UNION " +
        "SELECT A.REFTBCREATOR AS schema, A.REFTBNAME AS table FROM SYSIBM.SYSRELS A, SYSIBM.SYSFOREIGNKEYS B, table_info " +
        "WHERE A.RELNAME = B.RELNAME AND A.CREATOR = table_info.schema_name AND A.TBNAME = table_info.table_name";
    return queryForPartnerTables;
  }

  /**
   * A table qualifies when the catalog holds more than one column row named PZINSKEY or PXOBJCLASS
   * for its name. EXCEPT then drops tables that the latest change-log entries record as created.
   * With a split schema the creator test takes two markers, as in (creator=? or creator=?).
   */
  @Override
  public String getQueryForCustomerAddedTables(String aSchemaName,boolean aIsSplitSchema)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select creator,name from sysibm.systables where (creator=? "+(aIsSplitSchema?"or creator=?)":")")+" and type='T'" +
        " and name in (select tbname from sysibm.syscolumns where name = 'PZINSKEY' or name = 'PXOBJCLASS' group by tbname having count(*) > 1)"); //Used ? for user input parameters
    sb.append(" except");
    sb.append(" select upper(pySchemaName),upper(pyTableName) from "+aSchemaName+".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE'");
    return sb.toString();
  }

  /**
   * Finds latest CREATE TABLE change-log entries for either database name whose table is missing
   * from the catalog of the bound schema or schemas. The derived table d is the logged tables
   * minus the catalog tables. It is joined back to the change log to get the database, schema and
   * table names, and DISTINCT collapses repeated log rows.
   */
  @Override
  public String getQueryForCustomerDroppedTables(String aDBName,String aPegaDataDbName,String aSchemaName,boolean aIsSplitSchema)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select distinct p.pyDatabaseName,p.pySchemaName,p.pyTableName from " +
        aSchemaName+".pr_changelog p,(select upper(pySchemaName) as TBL_SCHEMA,upper(pyTableName) as TBL_NAME from "+ aSchemaName +".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE' ");
    // This filter belongs to the first select inside d, before EXCEPT, so it narrows only the
    // logged side.
    sb.append(" and (pyDatabaseName='"+aDBName+"' or pyDatabaseName='"+aPegaDataDbName+"')");//cont from above can use for both database and pegadata
    sb.append(" except");
    sb.append(" select creator as TBL_SCHEMA,name as TBL_NAME from sysibm.systables where (creator=? "+(aIsSplitSchema?"or creator=?)":")")+" and type='T') d where p.pySchemaName=d.TBL_SCHEMA and p.pyTableName=d.TBL_NAME");
    return sb.toString();
  }

  /**
   * Lists columns of catalog tables that the change log records as created, skipping names that
   * contain ROWID, non-table objects and tables that fail the PZINSKEY/PXOBJCLASS test. EXCEPT
   * then removes columns logged by ADD COLUMN, so the result is creator, table and column for
   * columns added outside the log.
   */
  @Override
  public String getQueryForCustomerAddedColumns(String aSchemaName,boolean aIsSplitSchema)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select tbcreator,tbname,name from sysibm.syscolumns where (tbcreator=? "+(aIsSplitSchema?"or tbcreator=?)":")")+" and tbname in (select distinct upper(pyTableName) from "+aSchemaName+".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE') " +
    		" and name not like '%ROWID%' " +
    		" and tbname in (select distinct name from sysibm.systables where type='T')" +
    		" and tbname in (select tbname from sysibm.syscolumns where name = 'PZINSKEY' or name = 'PXOBJCLASS' group by tbname having count(*) > 1)");
    sb.append(" except");
    sb.append(" select upper(pySchemaName),upper(pyTableName),upper(pyColumnName) from "+aSchemaName+".pr_changelog where pyLatest='1' and pyOperation='ADD COLUMN'");
    return sb.toString();
  }

  /**
   * Finds logged ADD COLUMN entries for either database whose table still exists but whose column
   * is absent from the catalog for the bound schema or schemas. The final append closes the
   * derived table d that the first append opens, then joins d back to the change log by table and
   * column.
   */
  @Override
  public String getQueryForCustomerDroppedColumns(String aDBName,String aPegaDataDBName,String aSchemaName,boolean aIsSplitSchema)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select p.pyDatabaseName,p.pySchemaName,p.pyTableName,p.pyColumnName from " +
        aSchemaName+".pr_changelog p,(select upper(pyTableName) as TBL_NAME,upper(pyColumnName) as COL_NAME from "+ aSchemaName+".pr_changelog where pyLatest='1' and pyOperation='ADD COLUMN'" +
    		" and  upper(pyTableName) in (select name from sysibm.systables) ");
    sb.append(" and (pyDatabaseName='"+aDBName+"'"+"or pyDatabaseName='"+aPegaDataDBName+"')"); //for database and pegadata
    sb.append(" except");
    sb.append(" select tbname as TBL_NAME,name as COL_NAME from sysibm.syscolumns where (tbcreator=? "+(aIsSplitSchema?"or tbcreator=?)":")") );
    sb.append(")d where d.TBL_NAME=p.pyTableName and d.COL_NAME=p.pyColumnName");
    return sb.toString();
  }

  /**
   * Lists each indexed column with its index, schema and table for the bound schema or schemas.
   * UNIQUERULE 'P' marks primary-key indexes, which are left out. Matching creator to ixcreator
   * stops same-named indexes in other schemas from pairing with these key rows.
   */
  @Override
  public String getAllIndexesQuery(boolean aIsSplitSchema)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(" select ind.name as \"INDEX_NAME\",ind.creator as \"TABLE_SCHEMA\",ind.tbname as \"TABLE_NAME\",indcols.colname as \"COLUMN_NAME\" from sysibm.sysindexes ind,sysibm.syskeys indcols ");
    sb.append("where ind.name = indcols.ixname and ind.UNIQUERULE <> 'P' and ind.creator=indcols.ixcreator and (ind.creator=? "+(aIsSplitSchema?"or ind.creator=?)":")"));
    sb.append(" and  ind.name  not in (select constname from sysibm.syskeycoluse)");  //exclude indexes which are referential constraints.
    return sb.toString();
  }

  /**
   * Works like the dropped-tables query but keeps only change-log rows from the shipped change
   * source, and compares by table name alone, not by schema. The first marker is the schema, and a
   * second is appended only for a split schema.
   */
  @Override
  public String getQueryForShippedDroppedTables(String aRulesSchema,boolean isSplitSchema)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select distinct p.pyDatabaseName, p.pySchemaName,p.pyTableName from " +
    		aRulesSchema+".pr_changelog p,(select upper(pyTableName) as TBL_NAME from "+ aRulesSchema +".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE' and pyChangeSource='");
    sb.append("PRPC-Shipped'");
    sb.append(" except");
    sb.append(" select name as TBL_NAME from sysibm.systables where (creator=? ");
    if(isSplitSchema)sb.append(" or creator=?");
    sb.append(") and type='T')d where d.TBL_NAME=p.pyTableName");
    return sb.toString();
  }

  /**
   * Finds logged ADD COLUMN rows from the shipped change source whose table exists but whose
   * column is missing from the catalog. The creator markers are bound the same way: one marker, or
   * two for a split schema.
   */
  @Override
  public String getQueryForShippedDroppedColumns(String aSchemaName,boolean isSplitSchema)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select p.pyDatabaseName,p.pySchemaName,p.pyTableName,p.pyColumnName from " +
    		aSchemaName+".pr_changelog p, (select upper(pyTableName) as TBL_NAME,upper(pyColumnName) as COL_NAME from "+ aSchemaName+".pr_changelog where pyLatest='1' and pyOperation='ADD COLUMN'");
    sb.append(" and pyChangeSource='PRPC-Shipped'");
    sb.append(" and upper(pyTableName) in (select name from sysibm.systables)");
    sb.append(" except");
    sb.append(" select tbname as TBL_NAME,name as COL_NAME from sysibm.syscolumns where tbcreator=?");
    if(isSplitSchema)sb.append(" or tbcreator=?");
    sb.append(")d where d.TBL_NAME=p.pyTableName and d.COL_NAME=p.pyColumnName");
    return sb.toString();
  }

  /**
   * Lists columns of indexes that are not constraint names, in the bound schema or schemas, whose
   * table appears in any shipped change-log row. Unlike getAllIndexesQuery, it keeps primary-key
   * indexes and returns no schema column.
   */
  @Override
  public String getShippedIndexesQuery(String aSchemaName,boolean isSplitSchema)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(" select ind.name as \"INDEX_NAME\",ind.tbname as \"TABLE_NAME\"," +
        "indcols.colname as \"COLUMN_NAME\" from sysibm.sysindexes ind,sysibm.syskeys indcols ");
    sb.append("where ind.name = indcols.ixname and ind.creator=indcols.ixcreator and (ind.creator=?");
    if(isSplitSchema)sb.append(" or ind.creator=?");
    sb.append(") and  ind.name  not in (select constname from sysibm.syskeycoluse)");
    sb.append(" and  ind.tbname  in (select distinct pyTableName from " +
    		aSchemaName+".pr_changelog where pyChangeSource='"+ "PRPC-Shipped" +"')");
    return sb.toString();
  }

  /**
   * Gets a generated ID from stored procedure sppc_data_uniqueid. The inputs are prefix,
   * organization and suffix, plus the tenant ID only when it is not blank, so the call passes
   * three or four inputs. A configured custom procedure is not used here, and only a warning is
   * logged for it.
   */
  @Override
  public String getDataUniqueID(DatabaseImpl aDB, DatabaseConnectionImpl aConn, String aPrefix, String aPyOrganization, String aSuffix, String aTenantID) throws SQLException, BadClassDefinitionException, ConfigurationException, DatabaseException
  {
    if (aDB.getCustomUniqueIdProcedure() != null && !aDB.getCustomUniqueIdProcedure().isEmpty())
    {
      oLog.warn("Custom stored procedure specified on non-Postgres platform. Ignoring");
    }
    String aResult = "";
    boolean isTenantIDPresent = !StringUtils.isBlank(aTenantID);
    String storedProc = "sppc_data_uniqueid";
    String className = "Data-UniqueID";

    List inparams = new ArrayList();
    List outparams = new ArrayList();

    inparams.add(aPrefix);
    inparams.add(aPyOrganization);
    inparams.add(aSuffix);
    if (isTenantIDPresent)
    {
      inparams.add(aTenantID);
    }
    // This single placeholder reserves exactly one output parameter, which is read back as the
    // first element of the result list.
    outparams.add("");

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Starting getDataUniqueID(\"" + aPyOrganization + "\", " + "\"" + aPrefix + "\", " + "\"" + aSuffix + "\", " + "\"" + aTenantID + "\")");
    }

    ArrayList<String> spResults = (ArrayList<String>) aDB.callStoredProc(storedProc, className, inparams, outparams, true);
    aResult = spResults.get(0);
    oLog.info("Get Data Unique ID Called: " + aResult);

    return aResult;
  }

  /**
   * Checks if the major version of the db is high enough (9 or later)
   */
  @Override
  public boolean useMerge()
  {
    if (mDBInfo.getProductMajorVersion() >= 9)
    {
      return true;
    }
    return false;
  }

  /**
   * Bind the column name first and the schema second. Joining systables with TYPE 'T' drops views
   * and other non-table objects.
   */
  @Override
  public String getQueryForTablesWithColumn()
  {
    String query = "select sic.TBNAME from sysibm.syscolumns sic INNER JOIN sysibm.systables sit ON (sic.NAME = ? AND sic.TBCREATOR = ? AND sic.TBNAME = sit.NAME AND sic.TBCREATOR = sit.CREATOR AND sit.TYPE = 'T')"; //NOPMD Platform Violation
    return query;
  }

  /**
   * Reads the key targets of every index on the table in the given schema and builds one IndexInfo
   * per key part, ordered by index name. DERIVED_FROM supplies the key expression and the key
   * sequence supplies the order. An SQLException is logged and the rows read so far are returned,
   * so a failure gives a partial or empty list rather than an exception.
   */
  @Override
  protected List<IndexInfo> getFunctionalIndices(DataStoreConnection aCon, String aCatalogName, String aSchemaName, String aTableName)
  {
    DatabasePreparedStatement stmt  = null;
    DatabaseResultSetAPI                rs    = null;
    List<IndexInfo> indices = new ArrayList<IndexInfo>();
    // functional indices are read from the sysibm.syskeytargets catalog table
    try
    {
      stmt = aCon.prepareStatement("select idx.name as \"INDEX_NAME\", DERIVED_FROM as \"DERIVED_FROM\", cols.keyseq as \"ORDER\" " +
          "from sysibm.syskeytargets cols " +
          "inner join sysibm.sysindexes idx " +
          "on idx.name = cols.ixname and cols.ixschema = idx.creator where idx.tbname = ? and idx.CREATOR = ? order by idx.name", null, "SELECT", aTableName);
      // The binding order matches the query text: index table name for the first marker, creator
      // schema for the second.
      stmt.setString(1, aTableName);
      stmt.setString(2, aSchemaName);
      rs = stmt.executeQuery();
      while(rs.next())
      {
        IndexInfo ii = new IndexInfo(rs.getString(1),rs.getString(2),"",Integer.parseInt(rs.getString(3)), false, true);
        indices.add(ii);
      }
    }
    catch (SQLException e)
    {
      oLog.error("Exception caught fetching functional indices on zos", e);
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException e1)
        {
          oLog.error(e1);
        }
      }
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException e1)
        {
          oLog.error(e1);
        }
      }
    }
    return indices;
  }

  private String fmt(String ddl)
  {
	  int ManyHappyReturnsDDL = 3;
	  return DDLFormatter.formatDDL(ManyHappyReturnsDDL,ddl);
  }
  
  /**
   * Only tables with stream data are refused; every other table may be defragmented.
   */
  @Override
  public boolean canDefragmentTablesWithBlob(EngineDatabaseTable aTable) throws DatabaseException {
    if(aTable.hasStream()) {
      return false;
    }
    return true;
  }
  
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.access.db2udb.SQLGeneratorDb2#getExtraTableCreationClause(String)
   */
  @Override
  protected String getExtraTableCreationClause(String dbName) throws DatabaseException {
    // Looks up the schema-generation information for the named database and reads its z/OS
    // database name. When the setting is absent, the DatabaseException names the missing path,
    // e.g. database/databases/<dbName>/db2zos/<property>. The returned clause is " IN DATABASE "
    // followed by that name.
    DBInfo info = PRModulesProvider.get().getSchemaManagement().getDBInfoFactory().getDBInfoMap().getInfoForDB(dbName);
    String zosDbName = info.getDB2ZosPropertyProvider().get(ZosProperty.DATABASE_NAME).orElseThrow(() -> new DatabaseException("Could not find value for " 
        + "database/databases" + "/" +  dbName + "/" 
        + "db2zos" + "/" + ZosProperty.DATABASE_NAME.getLowerCasedPropName() + " setting."));
    return " IN DATABASE " + zosDbName;
  }
}
