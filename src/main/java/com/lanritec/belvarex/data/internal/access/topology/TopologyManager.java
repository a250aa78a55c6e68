package com.lanritec.belvarex.data.internal.access.topology;

import com.lanritec.belvarex.data.ddl.InvalidSchemaXMLException;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.ddl.SchemaManagerBasicEnvironmentAdapter;
import com.lanritec.belvarex.data.ddl.SchemaManagerBuilder;
import com.lanritec.belvarex.data.ddl.SchemaManagerTransformerException;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The TopologyManager is used to create a set of DDL to create
 * tenant schemas, views, tables, and access permissions to support
 * a topology of databases. It pulls information about the databases
 * from a topology model.
 */
public class TopologyManager
{
  private static final String VERSION=ModuleVersion.register ("$Id: TopologyManager.java 182112 2016-03-16 14:15:05Z jsmith $");
  private List<TopologyDatabase> mDbList;

  /**
   * Instantiate a Topology Manager from a topology object
   * @param aTopology The topology to model with this TopologyManager
   */
  public TopologyManager(Topology aTopology)
  {
    mDbList = aTopology.getDatabases();
  }

  /**
   * Get a list of DDL statements that will create the topology
   * defined by the topology model.
   * @return A list of DDL statements that will create the topology defined by the model
   */
  public List<String> createObjectsToSupportTopology()
  {
    List<String> resultDdl = new ArrayList<String>();
    Set<SchemaPair> targetSchemaSet = new HashSet<SchemaPair>();
    HashMap<String, TopologyOperator> operatorMap = new HashMap<String, TopologyOperator>();
    List<String> ddlList = new ArrayList<String>();
    List<String> dmlList = new ArrayList<String>();

    try {
      // Pace through each database in topology
      for (TopologyDatabase db : mDbList) {

        // Evaluate out the source and target schemas
        Set<SourceSchemaDefinition> sourceSchemaDataSources = db.getSourceSchemas();
        DataSourceSchema targetSchemaDataSource = db.getTargetSchema();

        // This call has to come before the lookup below, because it puts the base operator into
        // the map with its creation user set. The null branch below only runs if that did not
        // happen, and an operator made there has no creation user.
        updateOperatorPermissions(operatorMap, db);
        // SchemaPair compares by schema name and owner, so a target schema shared by two databases
        // with the same owner produces a single CREATE SCHEMA statement.
        targetSchemaSet.add(new SchemaPair(targetSchemaDataSource.getSchema(),db.getTargetAdminSchema().getOperatorName()));
        // Save the operator for grants later
        TopologyOperator targetBaseOperatorName = operatorMap.get(db.getTargetSchema().getOperatorName());

        if (targetBaseOperatorName == null ){
          targetBaseOperatorName = new TopologyOperator(db.getTargetSchema().getOperatorName(),db.getTargetSchema().getPassword());
          operatorMap.put(db.getTargetSchema().getOperatorName(), targetBaseOperatorName);
        }

        // Process creating the target schema views and tables
        if (sourceSchemaDataSources != null) {
          for (SourceSchemaDefinition sourceSchemaDef : sourceSchemaDataSources) {
            DataSourceSchema sourceSchemaDataSource = sourceSchemaDef.getSourceSchema();
            // This adds the source schema to the base operator a second time, since
            // updateOperatorPermissions already added it. The operator's source list can hold
            // duplicates, so its GRANT statements come out repeated.
            targetBaseOperatorName.addToSourceSchemas(sourceSchemaDataSource);
            getLocalViewDDL(ddlList, targetSchemaDataSource, sourceSchemaDataSource, sourceSchemaDef, db.getName());
            getDataCopyDML(dmlList, targetSchemaDataSource, sourceSchemaDataSource, sourceSchemaDef, db.getName());
          }
        }
      }
    } catch (Exception e) {
      // Any checked failure from reading or connecting is wrapped here, so no partial DDL list is
      // returned.
      throw new RuntimeException ("Failed to create topology objects", e);
    }

    List<String> operatorPermissionsDdl = new ArrayList<String>();
    // Process creating the operators and setting the permissions
    for (Map.Entry<String, TopologyOperator> pair : operatorMap.entrySet())
    {
      TopologyOperator oper = pair.getValue();

      resultDdl.addAll(oper.getCreateDdl());
      operatorPermissionsDdl.addAll(oper.getSetPermissionDdl());
    }
    // Statement order: users first, then CREATE SCHEMA, which needs its AUTHORIZATION user to
    // exist, then grants on those schemas, then views and data copies. The users and schemas come
    // from HashMap and HashSet, so their relative order is not fixed.
    resultDdl.addAll(createTargetSchemaDdl(targetSchemaSet));

    //Place creation of views *AFTER* all tables and permissions
    resultDdl.addAll(operatorPermissionsDdl);

    resultDdl.addAll(ddlList);
    resultDdl.addAll(dmlList);

    return resultDdl;
  }

  /**
   * Private method for creating the DDL of the target schemas.
   * @param aTargetSchemaSet A set of schema name and owner pairs for all of the target schemas to create
   * @return A list of DDL to create the schemas.
   */
  private List<String> createTargetSchemaDdl(Set<SchemaPair> aTargetSchemaSet)
  {
    List<String> ddlList = new ArrayList<String>();

    for (SchemaPair targetSchema : aTargetSchemaSet) {
      ddlList.add(String.format("CREATE SCHEMA %s AUTHORIZATION %s",targetSchema.getSchemaName(), targetSchema.getSchemaOwner()));
    }
    return ddlList;

  }

  /**
   * Adds DDL for the multitenant rules objects of one source schema to aDdlList. The source
   * connection is opened even when the table list is empty, and it is always closed in the finally
   * block.
   */
  private void getLocalViewDDL(List<String> aDdlList, DataSourceSchema aTargetSchemaDataSource, DataSourceSchema aSource, SourceSchemaDefinition aSourceSchemaDef, String aDatabaseName) throws SQLException, ParserConfigurationException, JAXBException, IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {

    List<String> ruleTableList = getTableList(true, aSourceSchemaDef, aDatabaseName);

    Connection sourceConnection = null;

    try {
      sourceConnection = DriverManager.getConnection(aSource.getUrl(), aSource.getOperatorName(), aSource.getPassword());

      SchemaManager.DatabasePlatform aPlatform = SchemaManager.getDatabasePlatform(sourceConnection);

      // When no rules tables are listed, nothing is added, so the builder never introspects an
      // empty filter.
      if (!ruleTableList.isEmpty()) {

        SchemaManager sourceSchemaManagerRules = new SchemaManagerBuilder()
          .setAdapter(new SchemaManagerBasicEnvironmentAdapter ())
          .filterOnTablesAndIndexes(ruleTableList)
          .createByIntrospectingConnection(sourceConnection)
          .setPlatform(aPlatform)
          .setSchema(aSource.getSchema())
          .setSchemaType("rules")
          .build();

        // The source manager is changed in place (entity values and mode) before its output is
        // parsed.
        SchemaManager targetSchemaManagerRules = createLocalViewObjects(sourceSchemaManagerRules, aSource.getSchema(), aTargetSchemaDataSource.getSchema(), aPlatform);

        aDdlList.addAll(targetSchemaManagerRules.getCreateDDL(aPlatform, aTargetSchemaDataSource.getSchema()));
      }
    } finally {
      if (sourceConnection != null) {
        sourceConnection.close();
      }
    }
  }

  /**
   * Adds the DDL and DML that create the data tables in the target schema
   * and copy them from the source schema.
   * @param aDmlList list the statements are added to
   * @param aTargetSchemaDataSource target schema data source
   * @param aSource source schema data source
   * @param aSourceSchemaDef source schema definition
   * @param aDatabaseName source database name
   * @throws SQLException
   */
  private void getDataCopyDML(List<String> aDmlList, DataSourceSchema aTargetSchemaDataSource, DataSourceSchema aSource, SourceSchemaDefinition aSourceSchemaDef, String aDatabaseName) throws SQLException, ParserConfigurationException, JAXBException, IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {
    // Same flow as getLocalViewDDL, but for the data tables. The statements go to the DML list,
    // which createObjectsToSupportTopology appends after all views.
    List<String> dataTableList = getTableList(false, aSourceSchemaDef, aDatabaseName);

    Connection sourceConnection = null;

    try {
      sourceConnection = DriverManager.getConnection(aSource.getUrl(), aSource.getOperatorName(), aSource.getPassword());
      SchemaManager.DatabasePlatform aPlatform = SchemaManager.getDatabasePlatform(sourceConnection);

      if (!dataTableList.isEmpty()) {
        SchemaManager sourceSchemaManagerData = new SchemaManagerBuilder()
          .setAdapter(new SchemaManagerBasicEnvironmentAdapter ())
          .filterOnTablesAndIndexes(dataTableList)
          .createByIntrospectingConnection(sourceConnection)
          .setPlatform(aPlatform)
          .setSchema(aSource.getSchema())
          .setSchemaType("data")
          .build();

        SchemaManager targetSchemaManagerData = createAndCopyDataTables(sourceSchemaManagerData, aSource.getSchema(), aTargetSchemaDataSource.getSchema(), aPlatform);

        // The create DDL is added before the update DML, so the target tables exist before the
        // copy statements run.
        aDmlList.addAll(targetSchemaManagerData.getCreateDDL(aPlatform, aTargetSchemaDataSource.getSchema()));
        aDmlList.addAll(targetSchemaManagerData.getUpdateDML(aPlatform, aTargetSchemaDataSource.getSchema()));
      }
    } finally {
      if (sourceConnection != null) {
        sourceConnection.close();
      }
    }
  }

  /**
   * Get table list based on the a sql query
   * @param aTableQuery
   * @param aBindVariableValues
   * @param aClassDataSource
   */
  private static List<String> getTableListFromQuery(String aTableQuery, List<String> aBindVariableValues, DataSourceSchema aClassDataSource) {

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> tableList = new ArrayList<String>();

    try {

      try {
        conn = DriverManager.getConnection(aClassDataSource.getUrl(), aClassDataSource.getOperatorName(), aClassDataSource.getPassword());
        stmt = conn.prepareStatement(aTableQuery);

        int index = 1;

        for (String bindVar : aBindVariableValues) {
          stmt.setString(index, bindVar);
          index++;
        }

        rs = stmt.executeQuery();

        while (rs.next()) {
          tableList.add(rs.getString(1));
        }

      } finally {
        // These close in reverse order of opening. If one close throws, the later ones are
        // skipped.
        if (rs != null) {
          rs.close();
        }

        if (stmt != null) {
          stmt.close();
        }

        if (conn != null) {
          conn.close();
        }
      }

    } catch (SQLException ex) {
      throw new RuntimeException("Unable to generate table list", ex);
    }

    return tableList;
  }

  /**
   * Table names are read from the class source schema, not from the source schema itself.
   * aRulesTables chooses which set of names the query returns.
   */
  private static List<String> getTableList(boolean aRulesTables, SourceSchemaDefinition aSourceSchemaDef, String aDatabaseName) {

    DataSourceSchema classDataSource = aSourceSchemaDef.getClassSourceSchema();
    String tableQuery = ClassMapImpl.getQueryForTableNames(classDataSource.getSchema(), aRulesTables);

    List<String> bindVariables = new ArrayList<String>();
    bindVariables.add(aDatabaseName);
    // The four values bind in order to the four placeholders of the query from
    // ClassMapImpl.getQueryForTableNames. Their number and order must match that query.
    bindVariables.add("Rule%");
    bindVariables.add(aDatabaseName);
    bindVariables.add("Rule%");

    return getTableListFromQuery(tableQuery, bindVariables, classDataSource);
  }

  /**
   * Figures which source schemas the target schemas should have access to
   * @param aOperatorMap Operators by user name
   * @param aDb Database Information
   */
  private void updateOperatorPermissions(Map<String, TopologyOperator> aOperatorMap, TopologyDatabase aDb)
  {


    String targetOperatorName = aDb.getTargetSchema().getOperatorName();
    String targetAdminOperatorName = aDb.getTargetAdminSchema().getOperatorName();
    Set<SourceSchemaDefinition> sourceSchemaDataSources = aDb.getSourceSchemas();
    DataSourceSchema targetSchemaDataSource = aDb.getTargetSchema();

    TopologyOperator targetBaseOperator = aOperatorMap.get(targetOperatorName);


    if (targetBaseOperator == null ){
      targetBaseOperator = new TopologyOperator(aDb.getTargetSchema().getOperatorName(),aDb.getTargetSchema().getPassword());
      targetBaseOperator.setDbObjectCreationUser(aDb.getTargetAdminSchema().getOperatorName());
      aOperatorMap.put(aDb.getTargetSchema().getOperatorName(), targetBaseOperator);
    }

    TopologyOperator targetAdminOperator = aOperatorMap.get(targetAdminOperatorName);

    if (targetAdminOperator == null ){
      targetAdminOperator = new TopologyOperator(aDb.getTargetAdminSchema().getOperatorName(),aDb.getTargetAdminSchema().getPassword());
      aOperatorMap.put(aDb.getTargetAdminSchema().getOperatorName(), targetAdminOperator);
    }

    if (sourceSchemaDataSources != null) {
      for (SourceSchemaDefinition schemaSource : sourceSchemaDataSources) {
            targetBaseOperator.addToSourceSchemas(schemaSource.getSourceSchema());
            targetAdminOperator.addToSourceSchemas(schemaSource.getSourceSchema());
      }
    }

    // Process adding targets to the operator
    targetBaseOperator.addToTargetSchemas(targetSchemaDataSource);
    targetAdminOperator.addToTargetSchemas(targetSchemaDataSource);

  }


  /**
   * Qualifier entities end with "." so they can be put straight before object names. For example,
   * target "t1" becomes "t1.". The XML from getMultitenantRulesDDL is turned into bytes with the
   * platform default charset and then parsed into a new manager.
   */
  private static SchemaManager createLocalViewObjects(SchemaManager sourceSchemaManager, String aSourceSchema, String aTargetSchema, SchemaManager.DatabasePlatform aPlatform) throws ParserConfigurationException, JAXBException, IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {

    sourceSchemaManager.setEntityValue("tenant_schema_qual", aTargetSchema + ".");
    sourceSchemaManager.setEntityValue("parent_schema_qual", aSourceSchema + ".");
    sourceSchemaManager.setMode(SchemaManager.OutputMode.DDL_LIST);

    //Create manager
    InputStream aInputStream = new ByteArrayInputStream(sourceSchemaManager.getMultitenantRulesDDL(aPlatform, aSourceSchema).getBytes());

    return new SchemaManagerBuilder()
      .setAdapter(new SchemaManagerBasicEnvironmentAdapter ())
      .createFromXml(aInputStream)
      .setPlatform(aPlatform)
      .build();
  }

  /**
   * This method will get the multi tenant ddls for the data tables of the source schema
   * and create a SchemaManager from the output.
   * @param sourceSchemaManager SchemaManager of the source data tables
   * @param aSourceSchema source schema name
   * @param aTargetSchema target schema name
   * @param aPlatform database platform
   * @return SchemaManager for the target data tables
   * @throws ParserConfigurationException
   * @throws JAXBException
   * @throws IOException
   * @throws InvalidSchemaXMLException
   * @throws SchemaManagerTransformerException
   */
  private static SchemaManager createAndCopyDataTables(SchemaManager sourceSchemaManager, String aSourceSchema, String aTargetSchema, SchemaManager.DatabasePlatform aPlatform) throws ParserConfigurationException, JAXBException, IOException, InvalidSchemaXMLException, SchemaManagerTransformerException {

    sourceSchemaManager.setEntityValue("tenant_schema_qual", aTargetSchema + ".");
    sourceSchemaManager.setEntityValue("parent_schema_qual", aSourceSchema + ".");
    sourceSchemaManager.setMode(SchemaManager.OutputMode.DDL_LIST);

    //Create manager
    InputStream aInputStream = new ByteArrayInputStream(sourceSchemaManager.getMultitenantDataDDL(aPlatform, aSourceSchema).getBytes());

    return new SchemaManagerBuilder()
     .setAdapter(new SchemaManagerBasicEnvironmentAdapter ())
     .createFromXml(aInputStream)
     .setPlatform(aPlatform)
     .build();
  }

  private class SchemaPair
  {
    String schemaName;
    String schemaOwner;
    public SchemaPair(String aSchemaName, String aSchemaOwner) {
      schemaName = aSchemaName;
      schemaOwner = aSchemaOwner;
    }
    public String getSchemaName()
    {
      return schemaName;
    }

    public String getSchemaOwner()
    {
      return schemaOwner;
    }

    @Override
    public boolean equals(Object aOther)
    {
      if (!(aOther instanceof SchemaPair)) {
        return false;
      }
      SchemaPair other = (SchemaPair) aOther;
      return (schemaName == null ? other.schemaName == null : schemaName.equals(other.schemaName))
        && (schemaOwner == null ? other.schemaOwner == null : schemaOwner.equals(other.schemaOwner));
    }

    @Override
    public int hashCode()
    {
      return 31 * (schemaName == null ? 0 : schemaName.hashCode()) + (schemaOwner == null ? 0 : schemaOwner.hashCode());
    }
    
  }
  /**
   * The TopologyOperator class is used to create a defintion of a Postgres Operator.
   * An operator is the database login user.  This class will create DDL to establish the
   * user, and set permissions on the database.
   */
  public class TopologyOperator {
    List<DataSourceSchema> mSourceSchemas;
    List<DataSourceSchema> mTargetSchemas;
    String mUserName;
    String mPassword;
    String mCreationUserName = null;

    /**
     * Instantiate a Topology Operator from a topology object
     * @param aUserName Username of the database account
     * @param aPassword The password of the database account
     */
    public TopologyOperator(String aUserName, String aPassword){
      mSourceSchemas = new ArrayList<DataSourceSchema>();
      mTargetSchemas = new ArrayList<DataSourceSchema>();
      mUserName = aUserName;
      mPassword = aPassword;

    }

    /**
     * This constructor leaves the user name null, so the DDL it produces would name "null".
     */
    public TopologyOperator(List<DataSourceSchema> aSourceSchemas, List<DataSourceSchema> aTargetSchemas){
      mSourceSchemas = aSourceSchemas;
      mTargetSchemas = aTargetSchemas;
    }

    /**
     * Add a source schema for this operator.
     * @param aSchema The source schema to add
     */
    public void addToSourceSchemas(DataSourceSchema aSchema){
      mSourceSchemas.add(aSchema);
    }

    /**
     * Add a target schema for this operator.
     * @param aSchema The target schema to add
     */
    public void addToTargetSchemas(DataSourceSchema aSchema){
      mTargetSchemas.add(aSchema);
    }

    /**
     * Set the user who will be creating objects for this operator
     * @param aCreationUserName The user creating the objects
     */
    public void setDbObjectCreationUser(String aCreationUserName){
      mCreationUserName = aCreationUserName;
    }

    public List<DataSourceSchema> getSourceSchemas(){
      return mSourceSchemas;
    }

    public List<DataSourceSchema> getTargetSchemas(){
      return mTargetSchemas;
    }

    public String getUserName(){
      return mUserName;
    }

    public List<String> getCreateDdl() {
      List<String> ddlList = new ArrayList<String>();
      // The user name and password are placed into the text without quoting or escaping. The form
      // "create user ... with password" is Postgres syntax.
      ddlList.add(String.format("create user %s with password '%s'", mUserName, mPassword));
      return ddlList;
    }
     /**
     * Get DDL that grants this operator access to its source and target schemas
     * and sets its search path to the target schemas.
     * @return List of DDL setting the permissions
     */
    public List<String> getSetPermissionDdl()
    {
      List<String> ddlList = new ArrayList<String>();

      for (DataSourceSchema sourceDataSource : mSourceSchemas) {
        String schema = sourceDataSource.getSchema();
        ddlList.add(String.format("GRANT USAGE ON SCHEMA %s TO %s",schema,mUserName));
        ddlList.add(String.format("GRANT SELECT ON ALL TABLES IN SCHEMA %s TO %s",schema,mUserName));

        // Default privileges cover tables created in this schema later. The grant above covers
        // only the tables that exist now.
        ddlList.add(String.format("ALTER DEFAULT PRIVILEGES IN SCHEMA %s GRANT SELECT ON TABLES TO %s", schema, mUserName));
      }
      StringBuilder searchPath = new StringBuilder();

      for (DataSourceSchema targetDataSource : mTargetSchemas) {
        String schema = targetDataSource.getSchema();
        ddlList.add(String.format("GRANT USAGE ON SCHEMA %s TO %s",schema,mUserName));
        ddlList.add(String.format("GRANT INSERT, SELECT, UPDATE, DELETE ON ALL TABLES IN SCHEMA %s TO %s",schema,mUserName));

        ddlList.add(String.format("ALTER DEFAULT PRIVILEGES IN SCHEMA %s GRANT INSERT, SELECT, UPDATE, DELETE ON TABLES TO %s", schema, mUserName));
        // This line covers tables that the admin user creates later in the target schema. Without
        // it, the plain default privileges would apply only to objects created by the user running
        // the script.
        if (mCreationUserName != null) {
          ddlList.add(String.format("ALTER DEFAULT PRIVILEGES FOR USER %s IN SCHEMA %s GRANT INSERT, SELECT, UPDATE, DELETE ON TABLES TO %s", mCreationUserName,schema, mUserName));
        }

        searchPath.append(schema);
        searchPath.append(",");
      }

      // Each operator must have at least one target schema before this runs, because with none the
      // builder is empty, lastIndexOf returns -1 and deleteCharAt throws. Operators built by
      // updateOperatorPermissions always get one. Trailing comma example: targets "t1" and "t2"
      // give "t1,t2," and then "t1,t2".
      searchPath.deleteCharAt(searchPath.lastIndexOf(","));
      ddlList.add(String.format("ALTER ROLE %s SET search_path = %s",mUserName,searchPath.toString()));

      return ddlList;
    }
  }

  /**
   * The JUnit class was created to assist in cleaning up topologies.
   * To clean up the junit test schemas, only the target schemas
   * defined in the topology are dropped, together with their operators.
   */
  public class JUnit {

    public void executeSql(List<String> aResultDdl, DataSourceSchema aClassDataSource) {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      List<String> tableList = new ArrayList<String>();

      try {

        try {
          conn = DriverManager.getConnection(aClassDataSource.getUrl(), aClassDataSource.getOperatorName(), aClassDataSource.getPassword());
          // Each statement in the list is run in turn. Any rows that come back are collected and
          // then dropped.
          for (String sql : aResultDdl) {
            stmt = conn.prepareStatement(sql);

            if (stmt.execute()) {
              rs = stmt.getResultSet();

              while (rs.next()) {
                tableList.add(rs.getString(1));
              }
              rs.close();
              rs = null;
            }
            stmt.close();
            stmt = null;
          }

        } finally {
          if (rs != null) {
            rs.close();
          }

          if (stmt != null) {
            stmt.close();
          }

          if (conn != null) {
            conn.close();
          }
        }

      } catch (SQLException ex) {
        throw new RuntimeException("Unable to execute SQL", ex);
      }
    }
    public List<String> cleanupJUNITExistingObjects()
    {

      List<String> resultDdl = new ArrayList<String>();
      Set<String> targetSchemaSet = new HashSet<String>();

      try {
        // Pace through each database in topology
        for (TopologyDatabase db : mDbList) {

          // Evaluate out the target schemas
          DataSourceSchema targetSchemaDataSource = db.getTargetSchema();
          // The set keeps growing from one database to the next. Each database's drop statements
          // cover every target schema seen so far, not just its own.
          targetSchemaSet.add(targetSchemaDataSource.getSchema());
          resultDdl.addAll(getCleanupDDL(targetSchemaSet, db.getTargetAdminSchema().getOperatorName(), db.getTargetSchema().getOperatorName()));
        }
      } catch (Exception e) {
        throw new RuntimeException ("Unable to clean up JUnit objects", e);
      }
      return resultDdl;
    }

    /**
     * Private method for cleaning up JUNIT test objects.
     * @param aTargetSchemaSet A set of strings that contain the target schemas to drop
     * @param aOperatorName An operator to drop
     * @param aAdminOpName Another operator to drop
     * @return A list of DDL to drop the schemas and operators.
     * @throws DatabaseException
     */
    private List<String> getCleanupDDL(Set<String> aTargetSchemaSet, String aOperatorName, String aAdminOpName)
      throws DatabaseException
    {
      List<String> ddlList = new ArrayList<String>();
      // The DROP OWNED statements run once before the schemas are dropped, and the drop user
      // statements run once after them.
      ddlList.add(String.format("DROP OWNED BY %s CASCADE",aOperatorName));
      ddlList.add(String.format("DROP OWNED BY %s CASCADE",aAdminOpName));
      for (String targetSchema : aTargetSchemaSet) {
        ddlList.add(String.format("DROP SCHEMA IF EXISTS %s CASCADE",targetSchema));
      }
      ddlList.add(String.format("drop user if exists %s",aOperatorName));
      ddlList.add(String.format("drop user if exists %s",aAdminOpName));

      return ddlList;
    }

  }

}
