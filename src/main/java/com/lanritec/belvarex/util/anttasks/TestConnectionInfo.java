package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.DBType;
import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This Ant task class is used to test the JDBC connection passed in via
 * properties and ensure that the connection and required schemas can be
 * established.
 *
 * <p>
 * Attributes:
 * <ul>
 * <li><b>debug</b> - (optional, default = false) <br/>
 * If true, writes additional output during runtime to assist in debugging.
 *
 * <li><b>dbtype</b> - (required) <br/>
 * The database type to test. Must be one of: mssql, oracledate, udb, db2zos,
 * postgres
 *
 * <li><b>drivers</b> - (required) <br/>
 * The file system path to the JDBC driver(s).
 *
 * <li><b>driverClass</b> - (required) <br/>
 * The JDBC driver class name.
 *
 * <li><b>url</b> - (required) <br/>
 * The JDBC URL of the database server to communicate with.
 *
 * <li><b>user</b> - (required unless given in properties) <br/>
 * Specifies the user ID under which a connection is to be made.
 *
 * <li><b>password</b> - (required unless given in properties) <br/>
 * Specifies the password used to validate a connection.
 *
 * <li><b>rulesSchema</b> - (required) <br/>
 * The name of the schema that contains the rules tables.
 *
 * <li><b>dataSchema</b> - (required) <br/>
 * The name of the schema that contains the data tables.
 *
 * <li><b>customerDataSchema</b> - (optional) <br/>
 * The name of the schema that contains the customer data tables.
 *
 * <li><b>properties</b> - (optional, default = "") <br/>
 * A list of semicolon-separated JDBC Connection properties.
 *
 * <li><b>connectionName</b> - (optional, default = "") <br/>
 * The logical name of the connection, to be displayed to the user if errors
 * occur. <br/>
 *
 * <li><b>requireSchema</b> - (optional, default = false) <br/>
 * Passed to the schema existence check and schema creation. <br/>
 *
 * <li><b>createSchemaIfAbsent</b> - (optional, default = false) <br/>
 * By default a missing schema fails the task; if true, missing schemas are
 * created instead. Schemas are not checked for DB2 LUW.
 */
public class TestConnectionInfo extends Task
{
  private static final String VERSION =
      "$Id: TestConnectionInfo.java 164046 2015-11-18 11:49:19Z ChrisLee $";

  boolean debug;
  DBType dbType;
  String drivers;
  String driverClass;
  String url;
  String user;
  String password;
  String rulesSchema;
  String dataSchema;
  String customerDataSchema;
  String properties;
  boolean requireSchema = false;
  boolean createSchemaIfAbsent = false;
  HashSet<String> schemas = new HashSet<>();

  private String connectionName = null;

  /**
   * The execute method is invoked by the Ant Framework.
   */
  @Override
  public void execute() throws BuildException
  {
    // validate runs first so that missing inputs fail before any driver is loaded or connection
    // tried.
    validate();
    JDBCUtils ju = new JDBCUtils();

    try
    {
      ju.loadDriverClass(drivers, driverClass.trim());
    }
    catch (Exception e)
    {
      throwFailureException(
          "Unable to load driver class from the following path(s): "
              + drivers);
    }

    Properties connProps = ju.parsePropertiesString(properties);
    // Explicit user and password are added to any values parsed from properties, and replace them
    // when both set the same key.
    if ((user != null) && (!user.equals("")))
    {
      connProps.put("user", user);
    }
    if ((password != null) && (!password.equals("")))
    {
      connProps.put("password", password);
    }

    if (debug)
    {
      dbg("Attempting to connect using the following connection info: ");
      dbg("JDBC URL: " + url);
      dbg("JDBC Driver Class: " + driverClass);
      dbg("JDBC Driver File(s): " + drivers);
      // This describes the String class, since driverClass is a String, not the loaded driver.
      dbg("JDBC Driver Class loaded from: "
          + driverClass.getClass()
              .getResource(
                  '/' + driverClass.getClass().getName().replace(".", "/")
                      + ".class"));
      dbg("JDBC Connection Properties: ");
      Iterator cpItr = connProps.entrySet().iterator();
      while (cpItr.hasNext())
      {
        Map.Entry cpe = (Map.Entry) cpItr.next();
        dbg("\t" + cpe.getKey() + ": "
            + ("password".equalsIgnoreCase(String.valueOf(cpe.getKey()))
                ? "********" : cpe.getValue()));
      }
    }

    try
    {
      ju.tryConnection(url, connProps);
    }
    catch (Exception ex)
    {
      throwFailureException(
          "Failed to connect using provided properties. " + ex.getMessage(),
          ex);
    }

    // Schema checks are skipped for DB2 LUW.
    if (!DBType.DB2LUW.equals(dbType))
    {
      for (String schema : schemas)
      {
        try
        {
          boolean exists =
              ju.doesSchemaExist(url, connProps, dbType, schema, requireSchema);
          if (!exists)
          {
        	if(createSchemaIfAbsent) {
        	  ju.createSchema(url, connProps, dbType, schema, requireSchema);
        	  if (debug)
              {
                  dbg("Schema '" + schema + "' successfully created.");
              }
        	  // Skips the failure below once the schema has been created.
        	  continue;
        	}
            throwFailureException(
                "Schema '" + schema + "' does not exist in the database");
          }
        }
        catch (Exception ex)
        {

          // This also catches the failure thrown just above, so the "does not exist" message
          // reaches the user prefixed with "Caught exception : " and without the original cause.
          throwFailureException("Caught exception : " + ex.getMessage());
        }
      }
    }
  }

  private boolean validate() throws BuildException
  {

    if (this.dbType == null)
    {
      throwFailureException(
          "dbType must be one of: mssql, oracledate, udb, db2zos, postgres, Recieved null");
    }
    if ((rulesSchema == null) || ("".equalsIgnoreCase(rulesSchema)))
    {
      throwFailureException("rulesSchema is a required property");
    }
    else
    {
      schemas.add(rulesSchema);
    }
    // An unset dataSchema makes this check true, so null is added to the schema set. A dataSchema
    // equal to rulesSchema ignoring case is not checked twice.
    if (!rulesSchema.equalsIgnoreCase(dataSchema))
    {
      schemas.add(dataSchema);
    }
    if ((customerDataSchema != null) && (!"".equals(customerDataSchema)))
    {
      schemas.add(customerDataSchema);
    }
    if ((drivers == null) || ("".equalsIgnoreCase(drivers)))
    {
      throwFailureException("drivers is a required property");
    }
    if ((driverClass == null) || ("".equalsIgnoreCase(driverClass)))
    {
      throwFailureException("driverClass is a required property");
    }
    if ((url == null) || ("".equalsIgnoreCase(url)))
    {
      throwFailureException("url is a required property");
    }
    // Missing user or password is accepted only when properties are given; their contents are not
    // checked for credentials.
    if (((user == null) || ("".equalsIgnoreCase(user)))
        || ((password == null) || ("".equalsIgnoreCase(password))))
    {
      if ((properties == null) || ("".equalsIgnoreCase(properties)))
      {
        getProject().log(
            "credentials must be provided either in connection properties or user and password",
            org.apache.tools.ant.Project.MSG_ERR);
        throwFailureException(
            "credentials must be provided either in connection properties or user and password");
      }
    }
    return true;
  }

  private void throwFailureException(String message)
  {
    throwFailureException(message, null);
  }

  /**
   * Always throws; callers depend on this to stop execution after a failed check.
   */
  private void throwFailureException(String message, Throwable t)
  {
    String messageToWrite =
        ((connectionName != null)
            ? ("Connection validation failed for the " + connectionName + ":\n")
            : "")
        + message;
    throw new BuildException(messageToWrite, t);
  }

  private void dbg(String msg)
  {
    if (debug)
      getProject().log(msg);
  }

  public boolean getDebug()
  {
    return this.debug;
  }

  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

  public void setRequireSchema(boolean requireSchema)
  {
    this.requireSchema = requireSchema;
  }

  public boolean getRequireSchema()
  {
    return this.requireSchema;
  }

  public String getDBType()
  {
    return dbType.getPropString();
  }

  public void setDBType(String dbType)
  {
    // How an unknown string resolves is up to DBType; a null result is rejected in validate.
    this.dbType = DBType.Companion.getDBTypeFromPropertyString(dbType);
  }

  public String getDrivers()
  {
    return drivers;
  }

  public void setDrivers(String drivers)
  {
    this.drivers = drivers;
  }

  public String getDriverClass()
  {
    return driverClass;
  }

  public void setDriverClass(String driverClass)
  {
    this.driverClass = driverClass;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getRulesSchema()
  {
    return rulesSchema;
  }

  public void setRulesSchema(String rulesSchema)
  {
    this.rulesSchema = rulesSchema;
  }

  public String getDataSchema()
  {
    return dataSchema;
  }

  public void setDataSchema(String dataSchema)
  {
    this.dataSchema = dataSchema;
  }

  public void setCustomerDataSchema(String customerDataSchema)
  {
    this.customerDataSchema = customerDataSchema;
  }

  public String getProperties()
  {
    return properties;
  }

  public void setProperties(String properties)
  {
    this.properties = properties;
  }

  public void setConnectionName(String name)
  {
    connectionName = name;
  }
  public boolean isCreateSchemaIfAbsent() {
    return this.createSchemaIfAbsent;
  }

  public void setCreateSchemaIfAbsent(boolean createSchemaIfAbsent) {
    this.createSchemaIfAbsent = createSchemaIfAbsent;
  }
}
