package com.lanritec.belvarex.data.internal.access.db2udb;

import com.lanritec.belvarex.common.util.ColumnFormatter;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.IsolationLevel;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQL Generator for DB2 UDB database
 *
 */
public abstract class SQLGeneratorDb2 extends SQLGenerator
{
   /**
    * One logger shared by every instance of this generator.
    */
   private static final LogHelper oLog = new LogHelper(SQLGeneratorDb2.class);

   private static final String VERSION = ModuleVersion.register("$Id: SQLGeneratorDb2.java 194072 2016-05-23 16:19:22Z builduser $");

   /**
    * DB2-specific SQL text generator. Statement and type strings are built here, and the caller
    * runs them. Most column-type methods return a fragment with a leading space and a trailing
    * comma, and callers strip that comma.
    */
   public SQLGeneratorDb2(DatabaseInformationImpl aDBInfo)
   {
      super(aDBInfo);
   }
   
   /**
    * get the SQL used to add new columns to a table
    * @param aTableName the name of the table to alter
    * @param aClassName the name of the class to use when creating the columns
    * @param aTableInfo the identifier information about the table
    * @param aProperties the list of properties we want to add to the database
    * @param aDatabase the database information
    */
   public String getAddColumnSQL(String aTableName, String aClassName, TableInformation aTableInfo, 
               List aProperties, Database aDatabase)
               throws DatabaseException
   {
      // Pooled builder. It is either released in the catch block or exchanged for a String at the
      // end, so it is never simply left behind.
      StringBuilder currentSQL = StringBuilderFactory.acquire(64);
      // create the alter table statment
      currentSQL.append("alter table ");
      Iterator propertyIter = aProperties.iterator();
      currentSQL.append(aTableName).append(" add");
      String property = null;
      try
      {
      // Once this is set, the next check throws, so no column after a match is added.
      boolean propertyExistsInDb=false;
      // go through the properties to create new columns
      while(propertyIter.hasNext())
      {
      	property = (String)propertyIter.next();
      	
			//Check whether property already exists in DB
		 	Iterator   columnListIter = aTableInfo.getColumnList().iterator();
	      // Linear scan of the table's known columns for each property. The cost is properties ×
	      // columns.
	      while (columnListIter.hasNext())
			{
				Column  column = (Column)columnListIter.next();
		 		String columnName  = column.getName();
		 		if(columnName.compareToIgnoreCase(property) == 0)
		 		{
		 		  propertyExistsInDb = true;
				     break;
		 		}
			}
			if(propertyExistsInDb)
			{
				// throw exception if an existing property found in the DB, and not add any further columns
			  throw new BadInputException(30,"property already exists in index");
			}

         // get the info about the property to add
         ImmutablePropertyInfo propertyInfo = getImmutablePropertyInfo(property,aClassName, aDatabase);
         
         // The type fragment ends with a comma. The lines below remove it and add " add" ready for
         // the next property.
         currentSQL.append(" ").append(ColumnFormatter.getFormattedColumn(property, aClassName, 
                     aTableInfo.getIdentifierCase(), aDatabase))
                 .append(" ").append(getColumnTypeForPRPC(propertyInfo, aClassName, property, (DatabaseImpl) aDatabase));
         
         // get the offending comma out
         currentSQL.deleteCharAt(currentSQL.lastIndexOf(","));
         // add the "add" clause
         currentSQL.append(" add");

      }
      }
      catch(DatabaseException ex)
      {
      	// Give the pooled builder back before rethrowing, so a failed build does not hold it.
      	StringBuilderFactory.release(currentSQL);
      	throw ex;
      }
      // Drops the trailing " add" (4 characters) and appends a space. For example, "alter table T
      // add c1 VARCHAR(10) add" becomes "alter table T add c1 VARCHAR(10) ". With an empty
      // property list the result is "alter table T ".
      String SQL = StringBuilderFactory.exchangeForString(currentSQL);
      // clean up the SQL
      // get rid of the add at the end
      SQL = StringUtils.concat(0, SQL.substring(0, (SQL.length() - 4)), " ");
      return SQL;
   }
   
   /**
    * method to get column type - used when creating new columns
    * @param aPropInfo the info about the property used for the type info
    * @return the string segment which represents the appropriate SQL column type
    * @exception BadInputException
    */
   @Override
   @Deprecated
   public String getColumnType(ImmutablePropertyInfo aPropInfo, String aProperty)
               throws DatabaseException
   {
      // get the type of the property from the propertyInfo
      char propertyType = 's';
      if(aPropInfo!=null){
                    // get the type of the property
                    propertyType = aPropInfo.getType();
                    // depending on the type, set the appropriate column type
                    switch(propertyType){
                        // Text-like types (' ', 'H', 'I', 'T', 'i', 's') all take their size from
                        // setTextField.
                        case ' ':
                            return setTextField(aPropInfo);
                        // small int is either a TF bool or a small int
                        case 'B':
                            return " SMALLINT,";
                        case 'C':
                            return " VARCHAR(6),";
                        case 'D':
                            return " VARCHAR(8),";
                        case 'E':
                            // 31 digits with 15 of them after the point.
                            return " DECIMAL(31, 15),";
                        case 'H':
                            return setTextField(aPropInfo);
                        case 'I':
                            return setTextField(aPropInfo);
                        case 'M':
                            return " TIMESTAMP,";
                        case 'N':
                            // something with a length of 18 and 0 decimal places
                            return " DECIMAL(18),";
                        case 'P':
                            return " VARCHAR(70),";
                        case 'R':
                            // something with a length of 18 and 9 decimal places
                            return " DECIMAL(18, 9),";
                        case 'S':
                            return " SMALLINT,";
                        case 'T':
                            return setTextField(aPropInfo);
                        case 'i':
                            return setTextField(aPropInfo);
                        case 's':
                            return setTextField(aPropInfo);
                        default:
                            throw new BadInputException(30, 
                                        StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
                    }
      }
      throw new BadInputException(30, "No type information avaliable for property: " + aProperty);
   }
   
   /**
   * method to get column type based on the property and column type and precision provided
   * @param aColumnType the type of the property
   * @param aPrecision the property precision
   * @param aProperty the name of the property to add
   * @return the string segment which represents the appropriate SQL column type
   * @exception BadInputException
   */
  public String getColumnType(String  aColumnType,String aPrecision,String aProperty) throws DatabaseException
  {
     if(aColumnType != null){

        // "31" is the default length or precision when none is given.
        aPrecision = ((aPrecision == null || aPrecision.length() == 0)? "31":aPrecision);

        if(aColumnType.equals("Text")){
           return " VARCHAR(" + aPrecision + "),";
        }
        else if(aColumnType.equals("Integer")){
           return " DECIMAL(" + aPrecision + "),";
        }
        else if(aColumnType.equals("Decimal")){

           // DECIMAL(p, 9) needs p to be at least the scale of 9. Any precision below 9 is raised
           // by 9, so "5" gives DECIMAL(14, 9) and "12" stays DECIMAL(12, 9).
           int precision_num = StringUtils.parseInt(10, aPrecision, 0, aPrecision.length());

           if(precision_num  < 9 ) aPrecision = Integer.toString(precision_num + 9);

           return " DECIMAL(" + aPrecision + ", 9),";
        }
        else if(aColumnType.equals("Double")){

           int precision_num = StringUtils.parseInt(10, aPrecision, 0, aPrecision.length());

           if(precision_num  < 9 ) aPrecision = Integer.toString(precision_num+ 9);

           return " DECIMAL(" + aPrecision + ", 9),";
        }
        else if(aColumnType.equals("DateTime")){
           // This fragment and the next few end in ", " rather than ",", so callers that strip the
           // comma must look for the last comma, not the last character.
           return " TIMESTAMP, ";
        }
        else if(aColumnType.equals("Date")){
           return " VARCHAR(8), ";
        }
        else if(aColumnType.equals("TimeOfDay")){
           return " VARCHAR(6), ";
        }
        else if(aColumnType.equals("TrueFalse")){
           return " SMALLINT, ";
        }
        else if(aColumnType.equals("Password")){
           return " VARCHAR(70), ";
        }
        else if(aColumnType.equals("Identifier")){
           return " VARCHAR(" + aPrecision + "),";
        }
        else{
           throw new BadInputException(30,
                                      StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
        }
     }
     else{
        throw new BadInputException(30,
                                      StringUtils.concat(0, "No type information avaliable for property: ", aProperty));
     }
  }
  
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.access.SQLGenerator#getTruncateTableSQL()
	 */
	public String getTruncateTableSQL(String aTableName , String aSchemaName) {
		StringBuilder currentSQL = StringBuilderFactory.acquire(256);
		currentSQL.append("TRUNCATE TABLE ").append(aSchemaName).append(".").
		append(aTableName).append(" IMMEDIATE");
		return StringBuilderFactory.exchangeForString(currentSQL);
	}
	
	/**
   * method to get column type - used for generating column type in case of BIX based on type information
   * @param aColumnType the type of the property
   * @param aPrecision the property precision
   * @param aProperty the name of the property to add
   * @return the string segment which represents the appropriate SQL column type
   * @exception BadInputException
   */
  public String getColumnTypeForBIX(String  aColumnType,String aPrecision,String aProperty) throws DatabaseException
  {
     if(aColumnType != null){

        aPrecision = ((aPrecision == null || aPrecision.length() == 0)? "31":aPrecision);

        if(aColumnType.equals("Text")){
           return " VARCHAR(" + aPrecision + "),";
        }
        else if(aColumnType.equals("Integer")){
           return " DECIMAL(" + aPrecision + "),";
        }
        else if(aColumnType.equals("Decimal")){

           int precision_num = StringUtils.parseInt(10, aPrecision, 0, aPrecision.length());

           // A precision below 9 is raised by 9 so that it exceeds the fixed scale of 9. For
           // example, "3" gives DECIMAL(12, 9).
           if(precision_num  < 9 ) aPrecision = Integer.toString(precision_num + 9);

           return " DECIMAL(" + aPrecision + ", 9),";
        }
        else if(aColumnType.equals("Double")){

           int precision_num = StringUtils.parseInt(10, aPrecision, 0, aPrecision.length());

           if(precision_num  < 9 ) aPrecision = Integer.toString(precision_num+ 9);

           return " DECIMAL(" + aPrecision + ", 9),";
        }
        else if(aColumnType.equals("DateTime")){
           return " TIMESTAMP,";
        }
        else if(aColumnType.equals("Date")){
           return " VARCHAR(8),";
        }
        else if(aColumnType.equals("TimeOfDay")){
           return " TIMESTAMP,";
        }
        else if(aColumnType.equals("TrueFalse")){
           return " SMALLINT,";
        }
        else if(aColumnType.equals("Password")){
           return " VARCHAR(70),";
        }
        else if(aColumnType.equals("Identifier")){
           return " VARCHAR(" + aPrecision + "),";
        }
        else if(aColumnType.equals("LongText")){
        	return " CLOB(5M),";
        }
        else{
           throw new BadInputException(30,
                                      StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
        }
     }
     else{
        throw new BadInputException(30,
                                      StringUtils.concat(0, "No type information avaliable for property: ", aProperty));
     }
  }
  
	/*
	 * (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.access.SQLGenerator#addDefaultColumns()
	 */
	public String addDefaultColumns() {
		String sql = "";
		sql = StringUtils.concat(0, sql, "pxCommitDateTime TIMESTAMP DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxCreateDateTime TIMESTAMP DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxCreateOpName VARCHAR (128) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxCreateOperator VARCHAR (128) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxCreateSystemID VARCHAR (32) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxIndexCount DECIMAL (18) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxIndexPurpose VARCHAR (32) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxInsIndexedClass VARCHAR (96) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxInsIndexedKey VARCHAR (255) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxInsName VARCHAR (128) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxObjClass VARCHAR (96) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxPrivilegeClass VARCHAR (64) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxPrivilegeName VARCHAR (256) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxUpdateDateTime TIMESTAMP DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxUpdateOpName VARCHAR (128) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxUpdateOperator VARCHAR (128) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pxUpdateSystemID VARCHAR (32) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pyLabel VARCHAR (64) DEFAULT NULL,");
		sql = StringUtils.concat(0, sql, "pzInsKey VARCHAR (255) NOT NULL,");
		return sql;
	}
	
	/**
    * gets the isolation level clause to use in SQL queries
    * @param aLevel the isolation level being used
    * @return the SQL clause for this level of isolation
    */
   public String getIsolationLevelSQL(IsolationLevel aLevel)
   {
      if (aLevel == IsolationLevel.DIRTY_READ)
         return " with UR ";
      else
         return "";
   }
  
   /**
    * get the schemaName for the user - uses the current schema to set it
    * @param aConnection the connection being used to connect to the database
    * @return the schemaName for the user
    * @exception SQLException
    */
   public String getSchemaName(DatabaseConnectionImpl aConnection) throws SQLException
   {
      // get the schemaName from the connection
      Statement createStatement = null;
      String schemaName = null;
      String schemaSQL = "select current schema from sysibm.sysdummy1";
      ResultSet rs = null;
      try
      {
         // create JDBC statement
         createStatement = createStatement(aConnection);
         // run the currentSchemaSQL statement through JDBC
         try {
             // If this first form fails, the same statement object is reused for the next attempt.
             rs = createStatement.executeQuery(schemaSQL);
         } catch (SQLException sqex) {
             // DB2 for zOS version may contain '/' instead of '.' if in compatibility mode
             schemaSQL = "select current schema from sysibm/sysdummy1";
             try{
                 rs = createStatement.executeQuery(schemaSQL);
             } catch (SQLException sqex2) {
               // use select current sqlid on ZOS as it does not support select current schema
             schemaSQL = "select current sqlid from sysibm.sysdummy1";
             rs= createStatement.executeQuery(schemaSQL);
             }
         }    
         
         // check that there is a current schema
         if (rs != null && rs.next())
         {
            // set schemaName
            schemaName = rs.getString(1).trim();
         }
      }
      finally
      {
         // Close errors are swallowed so that they never hide the result or the original
         // exception.
         try
         {
            if (rs != null)
               rs.close();
            rs = null;
         }
         catch (SQLException sex) {}
         finally { rs = null; }
         try
         {
            if (createStatement != null)
               createStatement.close();
            createStatement = null;
         }
         catch (SQLException sex) {}
         finally { createStatement = null; }
      }
      return schemaName;
   }
   
   /**
    * get true false depending on whether or not the db can use the MERGE clause
    * @return true if this database supports the MERGE clause
    */
   public boolean useMerge()
   {
      if ((this.mDBInfo.getProductMajorVersion() == 9 
                  && this.mDBInfo.getProductMinorVersion() >= 7)
                  ||(this.mDBInfo.getProductMajorVersion() >= 10 
                  && this.mDBInfo.getProductMinorVersion() >= 1))

      {

      	return true;
      }
      else
      {
         return false;
      }
   }
   /**
    * generate the SQL statements to alter a table 
    *
    * @param aPropertiesAddedMap the new column names mapped to their column types
    * @param aTableName the name of the table to alter
    * @param aWriter the writer that receives the SQL
    */
   public void generateAlterSQL(Map aPropertiesAddedMap, String aTableName, Writer aWriter) throws IOException{

   	// create the alter table statement

      Iterator PropertiesAddedIterator = aPropertiesAddedMap.keySet().iterator();

      // go through the properties to create new columns
      while(PropertiesAddedIterator.hasNext()){


      	String property = (String)PropertiesAddedIterator.next();
      	String columnType = (String)aPropertiesAddedMap.get(property);
         
         StringBuilder currentSQL = StringBuilderFactory.acquire(64);
         currentSQL.append("alter table ");
         currentSQL.append(aTableName).append(" add  ");
         
         currentSQL.append(property).append(" ").append(columnType);

         String SQL = StringBuilderFactory.exchangeForString(currentSQL);
         // clean up the SQL
         // get rid of the last comma - concat the string

         if(SQL.trim().endsWith(",")){

         	int index = SQL.lastIndexOf(",");
         	if(index != -1)

            SQL = SQL.substring(0, index);
         }

         // write the alter table statement

         aWriter.write(SQL + this.getQuerySeparator() + "\n");
      }
     }
   
	   /**
	    * method to get column type - used when creating new columns
	    * @param aPropInfo the info about the property used for the type info
	    * @return the string segment which represents the appropriate SQL column type
	    * @exception BadInputException
	    */
   public String getColumnTypeOverride(ImmutablePropertyInfo aPropInfo, String aProperty, int aSize)
               throws DatabaseException
   {
      // get the type of the property from the propertyInfo
      char propertyType = 's';
      if(aPropInfo!=null){
                    // get the type of the property

                    propertyType = aPropInfo.getType();
                    // depending on the type, set the appropriate column type
                    switch(propertyType){
                        case ' ':
                            return " VARCHAR(" + aSize + "),";
                        case 'B':
                            return " VARCHAR(5),";
                        case 'C':
                            return " VARCHAR(6),";
                        case 'D':
                            return " VARCHAR(8),";
                        case 'E':
                            return " DECIMAL(" + aSize + ", 15),";
                        case 'H':
                            return " VARCHAR(" + aSize + "),";
                        case 'I':
                            return " VARCHAR(" + aSize + "),";
                        case 'M':
                            return " TIMESTAMP,";
                        case 'N':
                            return " DECIMAL(" + aSize + "),";
                        case 'P':
                            return " VARCHAR(" + aSize + "),";
                        case 'R':
                            return " DECIMAL(" + aSize + ", 9),";
                        case 'S':
                            return " VARCHAR(5),";
                        case 'T':
                            return " VARCHAR(" + aSize + "),";
                        case 'i':
                            return " VARCHAR(" + aSize + "),";
                        case 's':
                            return  " VARCHAR(" + aSize + "),";
                        default:
                            throw new BadInputException(30, 
                                        StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
                    }
      }
      throw new BadInputException(30, "No type information avaliable for property: " + aProperty);
     
   }
   
   /**
    * Lists tables in the schema (or either schema when split) that have both PZINSKEY and
    * PXOBJCLASS columns, minus those the change log records as created. It binds one "?" per
    * schema, so 1 or 2 parameters.
    */
   public String getQueryForCustomerAddedTables(String aSchemaName, boolean aIsSplitSchema)
   {
      StringBuilder sb = new StringBuilder();
      
      // In split mode the parentheses group the two schema tests so that the following "and"
      // applies to both.
      sb.append("select tabschema,tabname from syscat.tables where (tabschema=? "+(aIsSplitSchema ? "or tabschema=?)" : ")"));
      sb.append(" and type='T' " + "and tabname in (select tabname from syscat.columns " 
    		  				+ "where colname = 'PZINSKEY' or colname = 'PXOBJCLASS' group by tabname having count(*) > 1)");
      sb.append(" except");
      // Change-log names are upper-cased to match the catalog, which stores unquoted names in
      // upper case.
      sb.append(" select upper(pySchemaName),upper(pyTableName) from " + aSchemaName + ".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE'");
      
      return sb.toString();
   }
   
   
   /**
    * Change-log CREATE TABLE entries for the two given database names whose table no longer exists
    * in the catalog. Schema placeholders are bound as 1 or 2 parameters.
    */
   public String getQueryForCustomerDroppedTables(String aDBName, String aPegaDataDbName, String aSchemaName, boolean aIsSplitSchema)
   {
      StringBuilder sb = new StringBuilder();
      
      sb.append("select distinct p.pyDatabaseName, p.pySchemaName, p.pyTableName from " + aSchemaName + 
      		".pr_changelog p, (select upper(pySchemaName) as TBL_SCHEMA,upper(pyTableName) as TBL_NAME from " + aSchemaName + 
      		".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE'");
      // The database names are inserted as literal text, not as bound parameters.
      sb.append(" and (pyDatabaseName='" + aDBName + "' or pyDatabaseName='" + aPegaDataDbName + "')");
      sb.append(" except");
      sb.append(" select tabschema as TBL_SCHEMA,tabname as TBL_NAME from syscat.tables where (tabschema=? "+(aIsSplitSchema ? "or tabschema=?)" : ")") + "  and type='T') d ");
      sb.append("where p.pySchemaName=d.TBL_SCHEMA and p.pyTableName=d.TBL_NAME");
      
      return sb.toString();
   }
   
   /**
    * Catalog columns of change-log-created tables that have no ADD COLUMN entry in the log. The
    * schema placeholders are bound as 1 or 2 parameters.
    */
   public String getQueryForCustomerAddedColumns(String aSchemaName, boolean aIsSplitSchema)
   {
      StringBuilder sb = new StringBuilder();

      sb.append("select tabschema,tabname,colname from syscat.columns where (tabschema=? "+(aIsSplitSchema ? "or tabschema=?)" : ")")+" and tabname in (select distinct upper(pyTableName) from " + aSchemaName + 
      ".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE') and tabname in (select distinct tabname from " +
      		"syscat.tables where type='T') and tabname in (select tabname from syscat.columns " +
      		"where colname = 'PZINSKEY' or colname = 'PXOBJCLASS' group by tabname having count(*) > 1)");
      sb.append(" except");
      sb.append(" select upper(pySchemaName),upper(pyTableName),upper(pyColumnName) from " + aSchemaName + ".pr_changelog where pyLatest='1' and pyOperation='ADD COLUMN'");
      
      return sb.toString();
   }
   
   /**
    * Columns added through the change log, for the two given database names, that are no longer in
    * the catalog.
    */
   public String getQueryForCustomerDroppedColumns(String aDBName, String aPegaDataDbName, String aSchemaName, boolean aIsSplitSchema)
   {
      StringBuilder sb = new StringBuilder();
      
      sb.append("select p.pyDatabaseName,p.pySchemaName,p.pyTableName,p.pyColumnName from " + aSchemaName + 
      		".pr_changeLog p, (select upper(pyTableName) as TABLE_NAME,upper(pyColumnName) as COLUMN_NAME from " + aSchemaName + 
      		".pr_changelog where pyLatest='1' and pyOperation='ADD COLUMN' and upper(pyTableName) in (select tabname from syscat.tables)");
      
      sb.append(" and (pyDatabaseName='" + aDBName + "' or pyDatabaseName='" + aPegaDataDbName + "')");
      
      sb.append(" except");
      sb.append(" select tabname as TABLE_NAME,colname as COLUMN_NAME from syscat.columns where (tabschema=? "+(aIsSplitSchema ? "or tabschema=?)" : ")"));
      sb.append(") d where d.TABLE_NAME=upper(p.pyTableName) and d.COLUMN_NAME=upper(p.pyColumnName)");
      
      return sb.toString();
   }
   
   /**
    * Non-primary-key indexes whose name is not also a constraint name, one row per index column.
    * The schema placeholders are bound as 1 or 2 parameters.
    */
   public String getAllIndexesQuery(boolean aIsSplitSchema)
   {
	   StringBuilder sb = new StringBuilder();
	   sb.append("select ind.indname as \"INDEX_NAME\",ind.tabschema as \"TABLE_SCHEMA\",ind.tabname as \"TABLE_NAME\"," +
	   		"indcols.colname as \"COLUMN_NAME\" from syscat.indexes ind,syscat.indexcoluse indcols " +
	   		"where ind.indname = indcols.indname and ind.UNIQUERULE <> 'P' and (ind.tabschema=? "+(aIsSplitSchema ? " or ind.tabschema=?)" : ")"));
	   sb.append(" and  ind.indname  not in (select constname from syscat.keycoluse)");
	   
	   return sb.toString();
   }
   
   /**
    * Shipped CREATE TABLE entries whose table is missing from the catalog. The "?" count is 1 or
    * 2, depending on isSplitSchema.
    */
   public String getQueryForShippedDroppedTables(String aRulesSchema,boolean isSplitSchema)
   {
      StringBuilder sb = new StringBuilder();

      sb.append("select p.pyDatabaseName, p.pySchemaName, p.pyTableName from " + aRulesSchema + ".pr_changelog p," +
      		"(select upper(pyTableName) as TABLE_NAME from " + aRulesSchema + ".pr_changelog " +
      		"where pyLatest='1' and pyOperation='CREATE TABLE' and pyChangeSource='");
      sb.append("PRPC-Shipped" + "'");
      sb.append(" except");
      sb.append(" select tabname as TABLE_NAME from syscat.tables where (tabschema=? ") ;
	   if(isSplitSchema) {
			sb.append(" or tabschema=?");
		}
      sb.append(") and type='T') d where p.pyTableName=d.TABLE_NAME");

      return sb.toString();
   }

   /**
    * Shipped ADD COLUMN entries whose column is missing from the catalog. The "?" count is 1 or 2,
    * depending on isSplitSchema.
    */
   public String getQueryForShippedDroppedColumns(String aRulesSchema,boolean isSplitSchema)
   {
      StringBuilder sb = new StringBuilder();

      sb.append("select p.pyDatabaseName, p.pySchemaName, p.pyTableName ,p.pyColumnName from " + aRulesSchema + ".pr_changelog p, " +
      		"(select upper(pyTableName) as TABLE_NAME,upper(pyColumnName) as COLUMN_NAME from " + aRulesSchema + ".pr_changelog " +
      		"where pyLatest='1' and pyOperation='ADD COLUMN'");
      sb.append(" and pyChangeSource='" + "PRPC-Shipped" + "'");
      sb.append(" and upper(pyTableName) in (select tabname from syscat.tables)");
      sb.append(" except");
      sb.append(" select tabname as TABLE_NAME,colname as COLUMN_NAME from syscat.columns where tabschema=?");
	   if(isSplitSchema) {
			sb.append(" or tabschema=?");
		}
      sb.append(") d where d.TABLE_NAME=p.pyTableName and d.COLUMN_NAME=p.pyColumnName");

      return sb.toString();
   }

   /**
    * Index columns on tables named by shipped change-log entries, leaving out indexes that are
    * constraints.
    */
   public String getShippedIndexesQuery(String aRulesSchema,boolean isSplitSchema)
   {
	   StringBuilder sb = new StringBuilder();
	   sb.append("select ind.indname as \"INDEX_NAME\",ind.tabname as \"TABLE_NAME\",indcols.colname as " + 
			   "\"COLUMN_NAME\" from ");
	   sb.append(" syscat.indexes ind,syscat.indexcoluse indcols where ind.indname = indcols.indname and " +
	   		"(ind.tabschema=?") ;
	   if(isSplitSchema) {
			sb.append(" or ind.tabschema=?");
		}
	   sb.append(") and  ind.indname  not in (select constname from syscat.keycoluse)");
	   sb.append(" and  ind.tabname  in (select distinct pyTableName from " + aRulesSchema +
			   ".pr_changelog where pyChangeSource='" + "PRPC-Shipped" +"')");
	   
	   return sb.toString();
   }
   
   /**
    * Two SET clauses for tables keyed under "Rule-". Together their WHERE conditions cover every
    * row: a valid version is split into numbers, and anything else gets -1.
    */
   public Map<String, Set<String>> getUpdateQueriesForClonedTables()
   {
      Map<String, Set<String>> updateQueriesMap= new HashMap<String,Set<String>>();
      Set<String> updateQueries = new HashSet<String>();
      // Set pzRuleSetVersionMajor, pzRuleSetVersionMinor and pzRuleSetVersionPatch 
      // for records which have a valid version
      StringBuilder sb = StringBuilderFactory.acquire(256);
      // The version layout is "NN-NN-NN" (8 characters). The pairs at positions 1, 4 and 7 become
      // major, minor and patch, so "07-10-05" gives 7, 10 and 5.
      sb.append("SET pzRuleSetVersionMajor = DECIMAL(SUBSTR(PYRULESETVERSION,1 ,2)), pzRuleSetVersionMinor =");
      sb.append(" DECIMAL(SUBSTR(PYRULESETVERSION,4,2)), pzRuleSetVersionPatch = DECIMAL(SUBSTR(PYRULESETVERSION,7,2)) ");
      sb.append("WHERE LENGTH(STRIP(PYRULESETVERSION)) = 8 and");
      // TRANSLATE replaces each digit with '~', so a pair equals '~~' only when both of its
      // characters are digits.
      sb.append(" (TRANSLATE (SUBSTR(PYRULESETVERSION,1 ,2), '~~~~~~~~~~', '0123456789')");
      sb.append(" = '~~' and TRANSLATE (SUBSTR(PYRULESETVERSION,4 ,2), '~~~~~~~~~~', '0123456789') = '~~' and ");
      sb.append("TRANSLATE (SUBSTR(PYRULESETVERSION,7 ,2), '~~~~~~~~~~', '0123456789') = '~~' )");
      updateQueries.add(StringBuilderFactory.exchangeForString(sb));
      
      sb = StringBuilderFactory.acquire(256);
      // Set pzRuleSetVersionMajor, pzRuleSetVersionMinor and pzRuleSetVersionPatch to -1 
      // for records which have invalid version
      sb.append("SET pzRuleSetVersionMajor = -1, pzRuleSetVersionMinor = -1, pzRuleSetVersionPatch = -1 WHERE");
      // The exact negation of the first query's condition, plus NULL versions, so each row is set
      // by exactly one of the two.
      sb.append(" PYRULESETVERSION IS NULL OR LENGTH(STRIP(PYRULESETVERSION)) != 8 OR (LENGTH(STRIP(PYRULESETVERSION)) = 8");
      sb.append(" AND( TRANSLATE (SUBSTR(PYRULESETVERSION,1 ,2), '~~~~~~~~~~', '0123456789')");
      sb.append("!= '~~' OR TRANSLATE (SUBSTR(PYRULESETVERSION,4 ,2), '~~~~~~~~~~', '0123456789')");
      sb.append("!= '~~' OR TRANSLATE (SUBSTR(PYRULESETVERSION,7 ,2), '~~~~~~~~~~', '0123456789')");
      sb.append("!= '~~'))");

      updateQueries.add(StringBuilderFactory.exchangeForString(sb));
      updateQueriesMap.put("Rule-", updateQueries);
      
      return updateQueriesMap;
   }
   
   /**
    * One "?" is bound, the trigger schema.
    */
   public String getQueryForAllTriggers(){
   	
   	return "select name as \"TRIGGER_NAME\",tbname as \"TABLE_NAME\" from sysibm.systriggers where schema=?";
  }
  
   /**
    * invoke store sp - sppr_purge_table to delete records older than the given number of days
    * 
    * @param aConn
    * @param aTable
    * @param aColumn
    * @param aDays
    */
   public void purgeTable(DatabaseConnectionImpl aConn, String aTable, String aColumn, String aDays) throws SQLException, ConfigurationException, DatabaseException {
   	   boolean autoCommit = aConn.getAutoCommit();
   	   try {
		   // Auto-commit is turned off so that the explicit commit below ends the purge as one
		   // unit.
		   aConn.setAutoCommit(false);
		   oLog.info("Call to store sppr_purge_table to purge the old data report stats once in a night");
		   DatabaseImpl db = (DatabaseImpl)aConn.getThread().getDatabase();
		   String classSchema = db.lookupSchemaNameForClass("Data-");
		   DatabaseCallableStatement cs = aConn.prepareCall("{call " + classSchema + ".sppr_purge_table" + "(?, ?, ?)}", null, aTable);
		   cs.setString(1, aTable);
		   cs.setString(2, aColumn);
		   cs.setInt(3, Integer.parseInt(aDays));
		   cs.execute();
		   aConn.commit();	   	   
   	   } finally {
		   // Auto-commit is put back only when it was on before the call.
		   if (autoCommit) {
			   aConn.setAutoCommit(autoCommit);
		   }
   	   }
   	   oLog.info("Purging of Old Report Usage Statistics Records done Successfully");
   }

	/**
	 * Binds a column name and then a schema. Both regular ('T') and 'U' table types count.
	 */
	public String getQueryForTablesWithColumn(){
		String query = "SELECT scc.tabname from syscat.columns scc INNER JOIN syscat.tables sct " +
				"ON ( (sct.type = 'T' OR sct.type = 'U') AND scc.colname = ? AND scc.tabname = sct.tabname " +
				"AND scc.tabschema=? AND scc.tabschema = sct.tabschema)";
		return query;
	}
	
	/**
	 * The target row is chosen in this order: the row already holding this record key for the
	 * operator; otherwise the lowest pzRecordNumber with a null pxUpdateDateTime; otherwise the
	 * lowest-numbered row with the oldest update time. In MT mode, every operator test is followed
	 * by a tenant "?", which must be bound in the same order as the "?" marks appear.
	 */
	public String getRecentsUpdateQuery(String tableName, boolean aIsMT) throws ConfigurationException, DatabaseException{
		
		StringBuilder sb = StringBuilderFactory.acquire(256);
		sb.append("UPDATE ").append(tableName);
		sb.append(" SET pyContentType = ?, pyClassName = ?, pzPVStream = ?, pxUpdateDateTime = ?,");
		sb.append(" pyRecordKey = ?, pyLabel =? where pzRecordNumber = (");
		sb.append("SELECT CASE WHEN(SELECT COUNT(*) FROM ").append(tableName);
		sb.append(" WHERE pyRecordKey = ? AND pxUpdateOpName = ?");
		if (aIsMT) {
			sb.append(" and pzTenantId = ?");                 //need tenant ID
		}
		sb.append(") = 0 THEN ");                           
		sb.append("CASE WHEN (SELECT COUNT(*) FROM ").append(tableName);
		sb.append(" WHERE pxUpdateDateTime IS NULL AND pxUpdateOpName = ?");
		if (aIsMT) {
			sb.append(" and pzTenantId = ?");                 //need tenant ID
		}
		sb.append(") > 0 ");                                
		sb.append("THEN (SELECT MIN(pzRecordNumber) FROM ").append(tableName);
		sb.append(" WHERE pxUpdateDateTime IS NULL AND pxUpdateOpName =?");
		if (aIsMT) {
			sb.append(" and pzTenantId = ?");                 //need tenant ID
		}
		sb.append(") ");                                      
		// ROW_NUMBER picks a single row when several share the same oldest update time. Rank 1 is
		// the lowest pzRecordNumber.
		sb.append("ELSE (SELECT \"pc0\".\"L1\" FROM (SELECT pzRecordNumber AS \"L1\", ROW_NUMBER() OVER(ORDER BY pzRecordNumber) AS \"pzRank\" from ");
		sb.append(tableName);
		sb.append(" WHERE pxUpdateDateTime = (SELECT MIN(pxUpdateDateTime) FROM ");
		sb.append(tableName); 
		sb.append(" WHERE pxUpdateOpName = ?");
		if (aIsMT) {
			sb.append(" and pzTenantId = ?");              //in inner most select
		}
		sb.append(") AND pxUpdateOpName = ?");                 
		if (aIsMT) {
			sb.append(" and pzTenantId = ?");             //in pc0 portion of query
		}
		sb.append(") \"pc0\" WHERE \"pc0\".\"pzRank\" = 1) END ");
		sb.append(" ELSE ");                                //ELSE when the record key already exists
		sb.append("(SELECT pzRecordNumber FROM ").append(tableName);
		sb.append(" WHERE pyRecordKey = ? AND pxUpdateOpName = ?");
		if (aIsMT) {
			sb.append(" and pzTenantId = ?");
		}
		// sysibm.sysdummy1 is DB2's one-row table, so the CASE yields one value.
		sb.append(") END FROM sysibm.sysdummy1) ");
		// The outer filter limits the update to the operator's own rows, even when the chosen
		// number belongs to another operator.
		sb.append(" AND pxUpdateOpName = ?");
		if (aIsMT) {
			sb.append(" and pzTenantId = ?");
		}
		return StringBuilderFactory.exchangeForString(sb);
	}
	
	/**
	 * Reads the server clock instead of the JVM clock. Returns null if no row is returned.
	 */
	public Timestamp getCurrentDBTimestamp(DataStoreConnection aConnection) throws SQLException {

		String sql = "SELECT CURRENT TIMESTAMP AS CURRENT_SERVER_TIME FROM sysibm.sysdummy1";

		Timestamp currentTime = null;
		DatabasePreparedStatement stmt = aConnection.prepareStatement(sql, null, DatabasePreparedStatementImpl.sSQLSelect, null);
		DatabaseResultSetAPI rs = null;
		try {
			stmt.execute();
			rs = stmt.getResultSet();
			if (rs.next()) {
				currentTime = rs.getTimestamp(1);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return currentTime;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.access.SQLGenerator#isPropertyTooLargeForClobColumn(java.lang.String, java.lang.String, int)
	 */
	@Override
	public boolean isPropertyTooLargeForClobColumn(String aPropertyVal, String aPropertyName, int aColumnLength) {
		// The test uses ">=", so a value exactly the column length counts as too large. A null
		// name or value is never too large.
		return (aPropertyName!=null && aPropertyVal!=null && aPropertyVal.length()>=aColumnLength);
	}
}
