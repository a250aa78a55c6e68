/*
 * Produces Teradata SQL on top of the shared SQLGenerator base. It reads the session's current
 * database name from a live connection and builds an ALTER TABLE statement that adds one column
 * per property. It also supplies the column-definition text for a fixed set of default columns.
 * Only getSchemaName touches the database directly. getAddColumnSQL relies on the base class for
 * property metadata and column types, and addDefaultColumns is pure text.
 */
package com.lanritec.belvarex.data.internal.access.teradata;

import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

public class SQLGeneratorTeradata extends SQLGenerator
{

  private static final String VERSION =
    ModuleVersion.register("$Id: SQLGeneratorTeradata.java 191442 2016-05-06 13:18:56Z SamRivers $");

  public static final String TypeNotSupported = "Type Not Supported for property: ";

  public SQLGeneratorTeradata(DatabaseInformationImpl aDBInfo)
  {
    super(aDBInfo);
  }

  /**
   * Runs "select database" and returns the first column of the first row, trimmed, or null when no
   * row comes back. The result set and statement are closed in finally, and close failures are
   * swallowed. As a result, only a failure of the query itself reaches the caller as SQLException.
   */
  public String getSchemaName(DatabaseConnectionImpl aConnection) throws SQLException
  {
    Statement createStatement = null;
    String schemaName = null;
    String schemaSQL = "select database";

    ResultSet rs = null;
    try
    {
      createStatement = createStatement(aConnection);
      rs = createStatement.executeQuery(schemaSQL);

      if (rs != null && rs.next())
      {
          schemaName = rs.getString(1).trim();
      }

    }
    finally
    {
      // The result set is closed before the statement that produced it.
      if (rs != null)
      {
        try
        {
          rs.close();
          rs = null;
        }
        catch (SQLException car) {rs = null;}
        finally { rs = null; }
      }

      if (createStatement != null)
      {
        try
        {
          createStatement.close();
          createStatement = null;
        }
        catch (SQLException car) {createStatement = null;}
        finally { createStatement = null; }
      }
    }

    return schemaName;

  }

  /**
   * Builds a single statement of the form "alter table T add p1 type1 add p2 type2". For each
   * property, it first scans the table's column list. If any property already exists as a column,
   * it throws BadInputException with code 30 and returns no SQL at all, even when earlier
   * properties were new.
   */
  public String getAddColumnSQL(String aTableName,String aClassName, TableInformation aTableInfo, List aProperties, Database aDatabase)
  throws DatabaseException
  {

    StringBuilder currentSQL = StringBuilderFactory.acquire(64);
    currentSQL.append("alter table ");
    Iterator propertyIter = aProperties.iterator();

    currentSQL.append(aTableName);

    String property = null;
    boolean propertyExistsInDb = false;
    while (propertyIter.hasNext()) {
      property = (String) propertyIter.next();

      java.util.Collection cols = aTableInfo.getColumnList();
      Iterator columnListIter = cols.iterator();
      Column column = null;
      String columnName = null;
      while(columnListIter.hasNext()) {
        column = (Column)columnListIter.next();
        columnName = column.getName();
        // The comparison ignores case, so a property "pyLabel" collides with an existing column
        // "PYLABEL".
        if (columnName.compareToIgnoreCase(property) == 0) {
          propertyExistsInDb = true;
          break;
        }
      }
      if (propertyExistsInDb) {
        throw new BadInputException(30, "property already exists in index");
      }
      // The property's metadata is looked up by property and class name, then passed on to choose
      // the column type below.
      ImmutablePropertyInfo propertyInfo = getImmutablePropertyInfo(property,aClassName,aDatabase);

      // Every clause ends with a space, so after property p the builder ends with " add p TYPE ",
      // where TYPE is whatever getColumnTypeForPRPC returned.
      currentSQL.append(" add ").append(property).append(" ");
      currentSQL.append(getColumnTypeForPRPC(propertyInfo,aClassName,property,(DatabaseImpl)aDatabase)).append(" ");
    }

    String SQL = StringBuilderFactory.exchangeForString(currentSQL);
    // Removes the final two characters, which are the trailing space and the last character of the
    // final column type, then appends one space.
    SQL = StringUtils.concat(0, SQL.substring(0, SQL.length() - 2), " ");

    return SQL;

  }


  /**
   * Returns the column definitions of the default columns.
   */
  public String addDefaultColumns()
  {

    // The returned text is comma-separated definitions with a comma after every entry, including
    // the last one, pzInsKey. Anything appended directly therefore continues the list. pzInsKey is
    // the only column declared NOT NULL.
    String sql = "";

    sql = StringUtils.concat(0, sql, "pxCommitDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateOpName VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateOperator VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateSystemID VARCHAR (32) NULL,");
    sql = StringUtils.concat(0, sql, "pxIndexCount DECIMAL (18) NULL,");
    sql = StringUtils.concat(0, sql, "pxIndexPurpose VARCHAR (32) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsIndexedClass VARCHAR (96) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsIndexedKey VARCHAR (255) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsName VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxObjClass VARCHAR (96) NULL,");
    sql = StringUtils.concat(0, sql, "pxPrivilegeClass VARCHAR (64) NULL,");
    sql = StringUtils.concat(0, sql, "pxPrivilegeName VARCHAR (256) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateOpName VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateOperator VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateSystemID VARCHAR (32) NULL,");
    sql = StringUtils.concat(0, sql, "pyLabel VARCHAR (64) NULL,");
    sql = StringUtils.concat(0, sql, "pzInsKey VARCHAR (255) NOT NULL,");

    return sql;

  }

}
