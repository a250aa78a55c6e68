/*
 * Ant task that fails an upgrade when per-class tables lack the pzTenantID column while the base
 * table has it. It reads the base table name and schemas from configuration, normalises their case
 * with databaseType, and uses the rules schema as the data schema when none is configured. For
 * each class in a fixed list it resolves the mapped table on its own connection, checks that the
 * table exists, and looks up the column through JDBC metadata. setDatabaseType must be called
 * before execute, because every step depends on databaseType.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.DBType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class CheckForMissingTenantIDColumn extends DatabaseConnectionTask
{
  private static final String PRODUCT_CLASS = "Data-Admin-Products-Installed-";
  private static final String VERSION = "$Id: CheckForMissingTenantIDColumn.java 164046 2015-11-18 11:49:19Z ChrisMorgan $";
  private DBType databaseType;
  private String baseTableName;
  private String rulesSchema;
  private String dataSchema;
  /**
   * A fixed two-entry list, and Arrays.asList does not allow adding or removing entries.
   */
  private final List<String> mClassesToCheck = Arrays.asList(new String[] { "Data-Admin-Product", "Data-Tag-RelevantRecord" });

  public final List<String> getClassesToCheck()
  {
    return mClassesToCheck;
  }

  public void execute()
    throws BuildException
  {
    try
    {
      // Names are case-normalised so metadata lookups match how the database stores identifiers.
      baseTableName = databaseType.normalizeIdentifierCasing(getConfigProp("database/baseTable/name"));
      rulesSchema = databaseType.normalizeIdentifierCasing(getConfigProp("database/databases/BelvaRex/defaultSchema"));
      String dataSchemaFromConfig = getConfigProp("database/databases/PegaDATA/defaultSchema");
      // A missing or empty data schema falls back to the rules schema.
      dataSchema = (dataSchemaFromConfig != null) && (!dataSchemaFromConfig.isEmpty()) ? databaseType.normalizeIdentifierCasing(dataSchemaFromConfig) : rulesSchema;

      for (String classToCheck : getClassesToCheck())
      {
        checkSpecificClass(classToCheck);
      }
    }
    catch (Exception e)
    {
      // Every failure is wrapped in a new BuildException, including a BuildException thrown by
      // checkSpecificClass.
      throw new BuildException(e);
    }
  }

  protected void checkSpecificClass(String aClassName) throws IOException, Exception, SQLException
  {
    Connection c = null;
    try {
      c = getConnection();
      DatabaseMetaData meta = c.getMetaData();
      DatabaseConnectionTask.TableMappingInfo tableInfo = null;
      String tableName = null;
      boolean checkColumns = true;

      // A class whose table mapping cannot be resolved is skipped rather than failing the task.
      try
      {
        tableInfo = getTableMappingInfo(aClassName);
        tableInfo.formatTableNameCase(databaseType);
        tableName = tableInfo.getTableName();
      } catch (Exception ex) {
        checkColumns = false;
      }

      // Classes are checked only when the base table has the column in the rules schema.
      // baseTableName is already normalised at this point.
      if ((checkColumns) && (hasTenantIDColumn(baseTableName, meta)))
      {
        // Existence is tested first, so a table that does not exist never fails the check.
        if ((isTableExists(tableInfo)) && (!hasTenantIDColumn(tableInfo, meta)))
        {
          throw new BuildException(getSchemaName(tableInfo.getDatabaseName()) + "." + tableName + " is missing the pzTenantID column.\n\t" + "This column must be added using the database vendor specific\n\t" + "mt_upgrade script in ResourceKit/AdditionalUpgradeScripts.");
        }
      }
    }
    finally
    {
      // The connection is returned even when the check throws.
      if (c != null)
        returnConnection(c);
    }
  }

  public boolean isTableExists(DatabaseConnectionTask.TableMappingInfo tableInfo)
    throws Exception
  {
    // The rules database URL from configuration is used even when the table lives in the data
    // schema.
    return util.doesTableExist(getConfigProp("database/databases/BelvaRex/url"), getConnProps(), databaseType, getSchemaName(tableInfo.getDatabaseName()), tableInfo.getTableName());
  }

  protected boolean hasTenantIDColumn(DatabaseConnectionTask.TableMappingInfo tableInfo, DatabaseMetaData aMeta) throws SQLException
  {
    // The table and column names are normalised here, and the schema from getSchemaName is already
    // normalised.
    try (ResultSet rs = aMeta.getColumns(null, getSchemaName(tableInfo.getDatabaseName()), databaseType.normalizeIdentifierCasing(tableInfo.getTableName()), databaseType.normalizeIdentifierCasing("pzTenantID")))
    {
      // Any returned row means the column exists, and a null result set counts as absent.
      return (rs != null) && (rs.next());
    }
  }

  protected boolean hasTenantIDColumn(String tableName, DatabaseMetaData aMeta)
    throws SQLException
  {
    // This overload always looks in the rules schema.
    try (ResultSet rs = aMeta.getColumns(null, rulesSchema, tableName, databaseType.normalizeIdentifierCasing("pzTenantID")))
    {
      return (rs != null) && (rs.next());
    }
  }

  private String getSchemaName(String aDatabaseName)
  {
    // The database name is compared without regard to case. Any other name, including null, maps
    // to the rules schema.
    if ("pegadata".equalsIgnoreCase(aDatabaseName)) {
      return dataSchema;
    }
    return rulesSchema;
  }

  public void setDatabaseType(String type)
  {
    // The property string is converted through DBType's companion lookup before it is stored.
    setDatabaseTypeAsEnum(DBType.Companion.getDBTypeFromPropertyString(type));
  }

  public void setDatabaseTypeAsEnum(DBType type)
  {
    databaseType = type;
  }
}
