/*
 * Gives one named database a set of checked operations: listing tables and views, reading column
 * and index metadata into clipboard pages, creating and dropping indexes, running VACUUM and
 * statistics commands, reporting sizes, row counts and statistics, explaining plans, and running
 * read-only SELECT queries. Each public operation first calls securityCheck with a privilege
 * against the proxy class fixed at construction. Many operations then require the Postgres
 * platform through validateForPostgresDB. A connection is borrowed from connectionManager and
 * returned in a finally block. Introspection runs through SchemaManagerBuilder, whose DOM
 * NodeLists are walked into pages; schema changes diff a SchemaBuilderUtil target document against
 * the live schema and pass the resulting DDL to db.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.ddl.IntrospectionOption;
import com.lanritec.belvarex.data.ddl.InvalidSchemaXMLException;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.ddl.SchemaManagerBuilder;
import com.lanritec.belvarex.data.ddl.SchemaManagerTransformerException;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Char;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Column;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Index;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Table;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Varchar;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ChangeLogImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseValidationUtilsImpl;
import com.lanritec.belvarex.data.internal.access.Executor;
import com.lanritec.belvarex.data.internal.access.ExecutorFactory;
import com.lanritec.belvarex.data.internal.access.SchemaManagerEngineAdapter;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IChangeLog;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaDesigner;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.PerformanceSettings;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All instance state is final and set by one of the two constructors, so each instance is bound to
 * a single database, schema, platform and proxy class for its whole life.
 */
@SuppressWarnings("deprecation")
public class SchemaDesigner implements PegaSchemaDesigner
{

  private static final String VERSION = ModuleVersion.register("$Id: SchemaDesigner.java 205214 2016-07-26 06:14:45Z devuser $");
  /**
   * A single named logger used by every operation for info, warning and error output alongside the
   * audit and change-log records.
   */
  private final LogHelper oLog = new LogHelper("SchemaDesignerLogger");

  /**
   * Serves both as the key for connections, configuration and change logs and as the
   * pyDatabaseName value written onto result pages.
   */
  private final String dbName;
  /**
   * Default schema reported by the connection manager; it scopes every introspection and is
   * prefixed to the table name in the VACUUM statements.
   */
  private final String schemaName;
  /**
   * Chooses which operations are allowed (Postgres only, or Postgres and Oracle) and is handed to
   * SchemaManager so generated DDL matches the platform.
   */
  private final SchemaManager.DatabasePlatform databasePlatform;

  private final PegaDatabase db;

  private final JdbcConnectionManager connectionManager;
  /**
   * Every securityCheck call checks the requested privilege against this proxy class; the main
   * constructor refuses to build an instance without it.
   */
  private final String proxyClass;
  /**
   * Local element names and attribute names expected in the DOM nodes returned by SchemaManager
   * introspection; the walkers compare node local names against them.
   */
  private final static String TABLENODENAME = "table";
  private final static String VIEWNODENAME = "view";
  private final static String COLUMNSNODENAME = "columns";
  private final static String INDEXNODENAME = "index";
  private final static String NODENAME = "name";
  private final static String NODEREQUIRED = "required";
  private final static String NODESIZE = "size";
  private final static String NODESCALE = "scale";
  private final static String NODESCHEMASORUCED = "schemasourced";
  private final static String NODEINDEXTYPE = "type";
  private final static String NODEINDEXUNIQUE = "unique";
  private final static String NODEINDEXPRIMARYKEY = "primarykey";
  private final static String NODEINDEXCOLORDER = "order";
  private final static String NODEINDEXCOLCOVERED = "covered";

  /**
   * The schema and table are appended after the trailing space, so schema "data" and table
   * "orders" give "VACUUM ANALYZE data.orders".
   */
  private final static String POSTGRES_UPDATESTATS = "VACUUM ANALYZE ";
  private final static String POSTGRES_DEFRAGMENTATION = "VACUUM ";
  /**
   * Calls the reset function of the pg_stat_statements extension, clearing its accumulated query
   * statistics for the database.
   */
  private final static String PG_STAT_STATEMENTS_RESET = "select pg_stat_statements_reset();";
  /**
   * Message key looked up when widening a text column fails; the localized text is joined to the
   * column name in the thrown exception.
   */
  private static final String COLUMN_INCREASE_FAIL_MSG = "pxColumnSizeIncreaseFailed" ; 
  private static final String CODE_PEGA = "Code-Pega-";
  /**
   * Generic message key recorded in audit and change logs for schema-change failures, in place of
   * the raw exception text.
   */
  private static final String SCHEMA_ERROR = "pxSchemaChangeError";
  private static final String ILLEGAL_ARGUMENT_OBJECT = "IllegalArgument: aObjectName may not be null or empty";
  private static final String ILLEGAL_ARGUMENT_TABLE = "IllegalArgument: aTableName may not be null or empty";
  /**
   * Row limit used when runSelectQuery is called without an explicit maximum.
   */
  private static final int DEFAULT_MAX_ROWS_SELECT_QUERY = 500;
  /**
   * System property name read by enableSQLRunner; only a value equal to "true", ignoring case,
   * enables it.
   */
  private static final String RUN_SELECT_QUERY_SYSTEM_SETTING = "enableSQLRunner";

  /**
   * Resolution order matters: the database record is opened first to prove the name is valid, then
   * the proxy class, then the default schema, then the platform, and any missing piece aborts
   * construction with an exception.
   */
  public SchemaDesigner(String dbName, PegaDatabase database) throws DatabaseException
  {
    this.dbName = dbName;
    this.db = database;
    // This page only carries the key for opening the database record; the opened record is kept
    // solely as a fallback source of the proxy class.
    ClipboardPage dbPage = ClipboardPageFactoryImpl.acquire();
    dbPage.putString("pxObjClass", "Data-Admin-DB-Name");
    dbPage.putString("pyRWDatabase", dbName);
    ClipboardPage openedDB = db.open(dbPage, false);
    if (null == openedDB)
    {
      oLog.warn("Invalid database name prevented schema lookup - " + dbName);
      throw new BadDatabaseDefinitionException(dbName, "Invalid database name prevented schema lookup", "Invalid database name prevented schema lookup", 0);
    }

    connectionManager = DataProviderBridge.get().getConnectionBroker().getJdbcConnectionManager();
    DataStoreConfiguration dbConfig = connectionManager.getDataStoreConfig(dbName);
    // A proxy class from the data store configuration takes precedence; the opened record's
    // pyProxyClass is used only when the configuration has none.
    if (dbConfig.getProxyClassForDB(dbName) != null)
    {
      this.proxyClass = dbConfig.getProxyClassForDB(dbName);
    }
    else
    {
      this.proxyClass = openedDB.getString("pyProxyClass");
    }
    // An empty proxy class is rejected the same way as a missing one, because securityCheck needs
    // a real class to check privileges against.
    if (proxyClass == null || proxyClass.isEmpty())
    {
      oLog.warn("Proxy class is not configured for " + dbName + " database.");
      throw new DatabaseException(0, "Proxy class is not configured for " + dbName + " database.");
    }

    this.schemaName = connectionManager.getDefaultSchema(dbName);
    if (null == schemaName)
    {
      throw new BadDatabaseDefinitionException(dbName, "Invalid database name prevented schema lookup");
    }

    // Must run after db and dbName are assigned, since prepareDatabasePlatform reads both to find
    // the platform type.
    this.databasePlatform = prepareDatabasePlatform();
  }

  /**
   * Assigns the given values directly, with no database lookup and no validation, so a test can
   * build an instance without a live configuration.
   */
  @VisibleForTesting
  public SchemaDesigner(String dbName, String schemaName, String proxyClass, PegaDatabase database, JdbcConnectionManager connectionManager, SchemaManager.DatabasePlatform databasePlatform)
  {
    this.dbName = dbName;
    this.proxyClass = proxyClass;
    this.db = database;
    this.connectionManager = connectionManager;
    this.databasePlatform = databasePlatform;
    this.schemaName = schemaName;
  }

  /**
   * Borrows a connection for the current thread; every caller pairs it with closeConnection in a
   * finally block so the connection goes back to the manager.
   */
  private DatabaseConnectionImpl getConnection(String dbName) throws DatabaseException
  {
    return connectionManager.getConnection(dbName, (IPRThread) ThreadContainer.get(), false, true);
  }

  /**
   * Ignores null so that finally blocks can call it even when getConnection threw before the local
   * variable was assigned.
   */
  private void closeConnection(DatabaseConnection connection) throws DatabaseException
  {
    if (connection != null)
    {
      connectionManager.returnConnection(connection);
    }
  }

  /**
   * Maps each supported DBType to the matching SchemaManager platform one to one; any other value,
   * including null, falls through to the exception.
   */
  protected static SchemaManager.DatabasePlatform convert(DatabaseInformationImpl.DBType type) throws DatabaseException
  {
    if (type == DatabaseInformationImpl.DBType.MSSQL)
    {
      return SchemaManager.DatabasePlatform.MSSQL;
    }
    else if (type == DatabaseInformationImpl.DBType.ORACLE)
    {
      return SchemaManager.DatabasePlatform.ORACLE;
    }
    else if (type == DatabaseInformationImpl.DBType.DB2UDB)
    {
      return SchemaManager.DatabasePlatform.LUW;
    }
    else if (type == DatabaseInformationImpl.DBType.DB2ZOS)
    {
      return SchemaManager.DatabasePlatform.ZOS;
    }
    else if (type == DatabaseInformationImpl.DBType.POSTGRES)
    {
      return SchemaManager.DatabasePlatform.POSTGRES;
    }
    else if (type == DatabaseInformationImpl.DBType.TERADATA)
    {
      return SchemaManager.DatabasePlatform.TERADATA;
    }
    else
    {
      throw new DatabaseException("A PRPC-supported database platform was not found: ");
    }
  }

  /**
   * Asks SchemaDesignerHelper for the platform type of this database and converts it, so an
   * unsupported type stops construction.
   */
  private SchemaManager.DatabasePlatform prepareDatabasePlatform() throws DatabaseException
  {
    DatabaseInformationImpl.DBType databaseType = SchemaDesignerHelper.getDatabasePlatform(db, dbName);
    return convert(databaseType);
  }

  //TODO: Reconile/Merge this func with the next func(getTopLevelSchemaObjectsForSchema)
  @Override
  public void getTopLevelSchemaObjectsForSchema(ClipboardPage topLevelPage) throws DatabaseException
  {
    // On an authorization failure the message is also added to the caller's page before throwing,
    // so the page shows why it stayed empty.
    if (!securityCheck(DBAPrivilege.INTROSPECT_PRIVILEGE, proxyClass))
    {
      AuthorizationException exc = AuthorizationException.createCannotExecuteException("getTopLevelSchemaObjectsForSchema");
      oLog.error(exc);
      String error = exc.getMessage();
      topLevelPage.addMessage(error);
      throw exc;
    }

    // Taken outside the try, so a failure to obtain a connection propagates directly and the
    // finally block never sees a null connection here.
    DatabaseConnection connection = getConnection(dbName);
    try
    {
      // Introspection is limited to tables and views, so the list holds only top-level objects,
      // without columns or indexes.
      SchemaManager introspectSchemaMgr = new SchemaManagerBuilder().setSchema(schemaName).createByIntrospectingConnection(connection.getRawConnection()).setAdapter(new SchemaManagerEngineAdapter(dbName)).limitIntrospectionToObjects(new IntrospectionOption[]
          { IntrospectionOption.oTables, IntrospectionOption.oViews }).build();

      NodeList tableNodeList = introspectSchemaMgr.getTopLevelSchema(databasePlatform);
      topLevelPage.putString("pxObjClass", "Code-Pega-DB-Schema");
      topLevelPage.putString("pyDatabaseName", dbName);
      topLevelPage.putString("pySchemaName", schemaName);
      topLevelPage.putString("pyPlatform", databasePlatform.toString());

      Node tableNode;
      for (int i = 0; i < tableNodeList.getLength(); i++)
      {
        String tableName = null;
        tableNode = tableNodeList.item(i);

        tableName = tableNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
        // This exception is caught by the catch-all below, so the caller receives it wrapped in a
        // new DatabaseException and the page also gets the fetch-details message.
        if (tableName == null || tableName.isEmpty())
        {
          throw new DatabaseException("Node has null or empty name " + tableNode.getLocalName());
        }
        // Routes each node by its local name into pyTables or pyViews on the caller's page.
        getSchemaObjectsForTableAndView(topLevelPage, tableName, tableNode);
      }
    }
    catch (Exception ex)
    {
      // Every failure, checked or unchecked, is logged, turned into a localized message on the
      // page and rethrown as a DatabaseException carrying the original message.
      oLog.error(ex);
      String error = ThreadContainer.get().getPublicAPI().getRuleMessage("pxFetchDetailsError", CODE_PEGA);
      topLevelPage.addMessage(error);
      throw new DatabaseException(ex, ex.getMessage());

    }
    finally
    {
      closeConnection(connection);
    }

  }

  /**
   * Table nodes become table pages in pyTables and view nodes become view pages in pyViews, each
   * carrying dbName; any other local name aborts the whole listing.
   */
  private void getSchemaObjectsForTableAndView(ClipboardPage topLevelPage, String tableName, Node tableNode) throws DatabaseException
  {
    ClipboardPage tablePage = ClipboardPageFactory.acquire();
    if (tableNode.getLocalName().contentEquals(TABLENODENAME))
    {
      tablePage.putString("pxObjClass", "Code-Pega-DB-Table");
      tablePage.putString("pyTableName", tableName);
      tablePage.putString("pyDatabaseName", dbName);
      topLevelPage.getProperty("pyTables").add(tablePage);
    }
    else if (tableNode.getLocalName().contentEquals(VIEWNODENAME))
    {
      tablePage.putString("pxObjClass", "Code-Pega-DB-View");
      tablePage.putString("pyViewName", tableName);
      tablePage.putString("pyDatabaseName", dbName);
      topLevelPage.getProperty("pyViews").add(tablePage);
    }
    else
    {
      throw new DatabaseException("Skipping unknown node type = " + tableNode.getLocalName());
    }
  }

  //TODO: Check if this func can be used instead of the preceeding function
  @Override
  public ClipboardPage getTopLevelSchemaObjectsForSchema() throws DatabaseException
  {
    // Builds and returns a fresh page instead of filling the caller's; a failed privilege check
    // throws without writing any message.
    if (!securityCheck(DBAPrivilege.INTROSPECT_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getTopLevelSchemaObjectsForSchema");
    }

    ClipboardPage topLevelPage = ClipboardPageFactoryImpl.acquire();
    DatabaseConnection connection = getConnection(dbName);
    try
    {
      SchemaManager introspectSchemaMgr = new SchemaManagerBuilder().setSchema(schemaName).createByIntrospectingConnection(connection.getRawConnection()).setAdapter(new SchemaManagerEngineAdapter(dbName)).limitIntrospectionToObjects(new IntrospectionOption[]
          { IntrospectionOption.oTables, IntrospectionOption.oViews }).build();

      NodeList tableNodeList = introspectSchemaMgr.getTopLevelSchema(databasePlatform);
      topLevelPage.putString("pxObjClass", "Code-Pega-DB-Schema");
      topLevelPage.putString("pyDatabaseName", dbName);
      topLevelPage.putString("pySchemaName", schemaName);
      topLevelPage.putString("pyPlatform", databasePlatform.toString());

      Node tableNode;
      for (int i = 0; i < tableNodeList.getLength(); i++)
      {
        String tableName = null;
        tableNode = tableNodeList.item(i);

        tableName = tableNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
        if (tableName == null || tableName.isEmpty())
        {
          throw new DatabaseException("Node has null or empty name " + tableNode.getLocalName());
        }
        // Unlike the page-filling variant, tables and views land together in one pxInstances list
        // and carry no database name.
        getTopLevelSchemaObjectsForTableAndView(topLevelPage, tableName, tableNode);
      }
    }
    catch (com.lanritec.belvarex.data.ddl.DatabaseException | InvalidSchemaXMLException | XPathExpressionException | SchemaManagerTransformerException | IOException ex)
    {
      // Only the listed checked exceptions are wrapped; a DatabaseException from an unknown node
      // type and unchecked exceptions pass through unchanged and add nothing to a page.
      throw new DatabaseException(ex, ex.getMessage());
    }
    finally
    {
      closeConnection(connection);
    }

    return topLevelPage;
  }

  /**
   * Table and view pages both go into pxInstances, distinguished only by their pxObjClass and by
   * which name property they carry.
   */
  private void getTopLevelSchemaObjectsForTableAndView(ClipboardPage topLevelPage, String tableName, Node tableNode) throws DatabaseException
  {
    ClipboardPage tablePage = ClipboardPageFactory.acquire();
    if (tableNode.getLocalName().contentEquals(TABLENODENAME))
    {
      tablePage.putString("pxObjClass", "Code-Pega-DB-Table");
      tablePage.putString("pyTableName", tableName);
      topLevelPage.getProperty("pxInstances").add(tablePage);
    }
    else if (tableNode.getLocalName().contentEquals(VIEWNODENAME))
    {
      tablePage.putString("pxObjClass", "Code-Pega-DB-View");
      tablePage.putString("pyViewName", tableName);
      topLevelPage.getProperty("pxInstances").add(tablePage);
    }
    else
    {
      throw new DatabaseException("Skipping unknown node type = " + tableNode.getLocalName());
    }
  }

  @Override
  public void getMetaDataForSchemaObject(ClipboardPage topPage) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.INTROSPECT_PRIVILEGE, proxyClass))
    {
      AuthorizationException exc = AuthorizationException.createCannotExecuteException("getMetaDataForSchemaObject");
      String error = exc.getMessage();
      topPage.addMessage(error);
      throw exc;
    }

    // A page whose pxObjClass is the view class is looked up by pyViewName; every other class,
    // including none, is looked up by pyTableName.
    String objClass = topPage.getString("pxObjClass");
    String aObjectName = null;
    if ("Code-Pega-DB-View".equals(objClass))
    {
      aObjectName = topPage.getString("pyViewName");
    }
    else
    {
      aObjectName = topPage.getString("pyTableName");
    }

    if (aObjectName == null || aObjectName.isEmpty())
    {
      throw new DatabaseException(ILLEGAL_ARGUMENT_OBJECT);
    }

    DatabaseConnection connection = getConnection(dbName);
    try
    {
      // Filters introspection to the one requested name and includes columns, indexes and stored
      // bodies, so view source text is available.
      SchemaManager introspectSchemaMgr = new SchemaManagerBuilder().setSchema(schemaName).createByIntrospectingConnection(connection.getRawConnection()).filterOnTablesAndIndexes(Arrays.asList(aObjectName))
          .setAdapter(new SchemaManagerEngineAdapter(dbName)).limitIntrospectionToObjects(new IntrospectionOption[]
              { IntrospectionOption.oTables, IntrospectionOption.oColumns, IntrospectionOption.oIndexes, IntrospectionOption.oViews, IntrospectionOption.oRetrieveBodies }).build();
      NodeList nodeList = introspectSchemaMgr.getMetaDataForSchemaObject(databasePlatform);

      // An empty result means the name matched nothing; this exception is caught below and
      // rethrown wrapped after the page gets the fetch-details message.
      if (nodeList.getLength() == 0)
      {
        throw new DatabaseException("IllegalArgument: Object does not exist in the specified database");
      }
      Node tempNode;
      String tableName = null;
      // The node list is walked in order: a table node sets tableName, which the following columns
      // node copies into every column page, so column pages depend on the table node preceding
      // them.
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        tempNode = nodeList.item(i);
        if (tempNode.getLocalName().contentEquals(VIEWNODENAME))
        {
          // The view's schemasourced attribute and the text of its first child, taken as the view
          // source, are written straight onto the caller's page.
          String viewSchemaSource = tempNode.getAttributes().getNamedItem(NODESCHEMASORUCED).getNodeValue();
          topPage.putString("pySchemaSourced", viewSchemaSource);
          topPage.putString("pyViewSource", tempNode.getFirstChild().getNodeValue());
        }
        else if (tempNode.getLocalName().contentEquals(TABLENODENAME))
        {
          tableName = tempNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
        }
        else if (tempNode.getLocalName().contentEquals(COLUMNSNODENAME))
        {
          getMetaDataForColumns(topPage, tableName, tempNode);
        }
        else if (tempNode.getLocalName().contentEquals(INDEXNODENAME))
        {
          // Index pages are tagged with the requested object name rather than the tableName taken
          // from the table node.
          getMetaDataForIndexes(topPage, aObjectName, tempNode);
        }
      }
    }
    catch (Exception ex)
    {
      oLog.error(ex);
      String error = ThreadContainer.get().getPublicAPI().getRuleMessage("pxFetchDetailsError", CODE_PEGA);
      topPage.addMessage(error);
      throw new DatabaseException(ex, ex.getMessage());
    }
    finally
    {
      closeConnection(connection);
    }
  }

  /**
   * Reads the required name, type and unique attributes and the optional primarykey attribute,
   * adds one index page to pyIndexes, then adds one column page per child node to that index's
   * pyIndexColumns.
   */
  private void getMetaDataForIndexes(ClipboardPage topPage, String aObjectName, Node tempNode)
  {
    String indexName = tempNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
    String indexType = tempNode.getAttributes().getNamedItem(NODEINDEXTYPE).getNodeValue();
    String indexUnique = tempNode.getAttributes().getNamedItem(NODEINDEXUNIQUE).getNodeValue();
    String indexPrimaryKey = null;
    if (tempNode.getAttributes().getNamedItem(NODEINDEXPRIMARYKEY) != null)
    {
      indexPrimaryKey = tempNode.getAttributes().getNamedItem(NODEINDEXPRIMARYKEY).getNodeValue();
    }
    ClipboardPage indexPage = ClipboardPageFactory.acquire();
    indexPage.putString("pxObjClass", "Code-Pega-DB-Index");
    indexPage.putString("pyIndexName", indexName);
    indexPage.putString("pyDatabaseName", dbName);
    indexPage.putString("pyIndexType", indexType);
    indexPage.putString("pyIndexUnique", indexUnique);
    indexPage.putString("pyTableName", aObjectName);

    if (indexPrimaryKey != null)
    {
      indexPage.putString("pyIndexPrimaryKey", indexPrimaryKey);
    }
    topPage.getProperty("pyIndexes").add(indexPage);
    Node indexNode;
    String indexColumnName;
    String indexColumnOrder;
    String indexColumnCovered;
    ClipboardPage indexColumnPage;

    // Every child of an index node is read as an element carrying name and order attributes, with
    // covered added only when present.
    NodeList indexColumnNodeList = tempNode.getChildNodes();
    for (int k = 0; k < indexColumnNodeList.getLength(); k++)
    {
      indexNode = indexColumnNodeList.item(k);
      indexColumnName = indexNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
      indexColumnOrder = indexNode.getAttributes().getNamedItem(NODEINDEXCOLORDER).getNodeValue();
      indexColumnCovered = null;
      if (indexNode.getAttributes().getNamedItem(NODEINDEXCOLCOVERED) != null)
      {
        indexColumnCovered = indexNode.getAttributes().getNamedItem(NODEINDEXCOLCOVERED).getNodeValue();
      }
      indexColumnPage = ClipboardPageFactory.acquire();
      indexColumnPage.putString("pxObjClass", "Code-Pega-DB-IndexColumn");
      indexColumnPage.putString("pyIndexColumnName", indexColumnName);
      indexColumnPage.putString("pyIndexColumnOrder", indexColumnOrder);
      if (indexColumnCovered != null)
      {
        indexColumnPage.putString("pyIndexColumnCovered", indexColumnCovered);
      }
      indexPage.getProperty("pyIndexColumns").add(indexColumnPage);
    }
  }

  /**
   * Each child of the columns node becomes a column page; the child's local name is used as the
   * column type, and size and scale are copied only when their attributes exist.
   */
  private void getMetaDataForColumns(ClipboardPage topPage, String tableName, Node tempNode)
  {
    NodeList columnNodeList = tempNode.getChildNodes();
    for (int j = 0; j < columnNodeList.getLength(); j++)
    {
      ClipboardPage columnPage = ClipboardPageFactory.acquire();
      Node columnNode = columnNodeList.item(j);
      String columnName = columnNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
      String columnRequired = columnNode.getAttributes().getNamedItem(NODEREQUIRED).getNodeValue();
      String columnType = columnNode.getLocalName();
      String columnSize = null;
      if (columnNode.getAttributes().getNamedItem(NODESIZE) != null)
      {
        columnSize = columnNode.getAttributes().getNamedItem(NODESIZE).getNodeValue();
      }
      String columnScale = null;
      if (columnNode.getAttributes().getNamedItem(NODESCALE) != null)
      {
        columnScale = columnNode.getAttributes().getNamedItem(NODESCALE).getNodeValue();
      }
      columnPage.putString("pxObjClass", "Code-Pega-DB-Column");
      columnPage.putString("pyColumnName", columnName);
      columnPage.putString("pyColumnRequired", columnRequired);
      columnPage.putString("pyColumnType", columnType);
      columnPage.putString("pyTableName", tableName);
      columnPage.putString("pyDatabaseName", dbName);
      if (columnSize != null)
      {
        columnPage.putString("pyColumnSize", columnSize);
      }
      if (columnScale != null)
      {
        columnPage.putString("pyColumnScale", columnScale);
      }
      topPage.getProperty("pyColumns").add(columnPage);
    }
  }

  //TODO: Reconile/Merge this func with the preceding func(getMetaDataForSchemaObject)
  @Override
  public ClipboardPage getMetaDataForSchemaObject(String aObjectName) throws DatabaseException
  {
    // Checks the privilege before the name, so an unauthorized caller is refused whatever name is
    // passed.
    if (!securityCheck(DBAPrivilege.INTROSPECT_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getMetaDataForSchemaObject");
    }

    if (aObjectName == null || aObjectName.isEmpty())
    {
      throw new DatabaseException(ILLEGAL_ARGUMENT_OBJECT);
    }

    ClipboardPage topLevelPage = ClipboardPageFactoryImpl.acquire();
    DatabaseConnection connection = getConnection(dbName);
    try
    {
      SchemaManager introspectSchemaMgr = new SchemaManagerBuilder().setSchema(schemaName).createByIntrospectingConnection(connection.getRawConnection()).filterOnTablesAndIndexes(Arrays.asList(aObjectName))
          .setAdapter(new SchemaManagerEngineAdapter(dbName)).limitIntrospectionToObjects(new IntrospectionOption[]
              { IntrospectionOption.oTables, IntrospectionOption.oColumns, IntrospectionOption.oIndexes, IntrospectionOption.oViews, IntrospectionOption.oRetrieveBodies }).build();
      NodeList nodeList = introspectSchemaMgr.getMetaDataForSchemaObject(databasePlatform);

      if (nodeList.getLength() == 0)
      {
        throw new DatabaseException("IllegalArgument: Object does not exist in the specified database");
      }
      // Returns a schema-level page whose pxInstances holds one page per table or view found, with
      // columns and indexes nested under their table.
      topLevelPage.putString("pxObjClass", "Code-Pega-DB-Schema");
      topLevelPage.putString("pyDatabaseName", dbName);
      topLevelPage.putString("pySchemaName", schemaName);
      topLevelPage.putString("pyPlatform", databasePlatform.toString());

      Node tempNode;
      ClipboardPage tablePage = null;
      String tableName = null;
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        tempNode = nodeList.item(i);
        if (tempNode.getLocalName().contentEquals(VIEWNODENAME))
        {
          String viewName = tempNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
          String viewSchemaSource = tempNode.getAttributes().getNamedItem(NODESCHEMASORUCED).getNodeValue();

          // A view page holds its name, the schemasourced flag and its source text, taken from the
          // first child node.
          ClipboardPage viewPage = ClipboardPageFactory.acquire();

          viewPage = ClipboardPageFactory.acquire();
          viewPage.putString("pxObjClass", "Code-Pega-DB-View");
          viewPage.putString("pyViewName", viewName);
          viewPage.putString("pySchemaSourced", viewSchemaSource);
          viewPage.putString("pyViewSource", tempNode.getFirstChild().getNodeValue());

          topLevelPage.getProperty("pxInstances").add(viewPage);
        }
        else if (tempNode.getLocalName().contentEquals(TABLENODENAME))
        {
          tableName = tempNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
          // A new table page is started for each table node; columns and index nodes that follow
          // attach to this most recent page.
          tablePage = ClipboardPageFactory.acquire();
          tablePage.putString("pxObjClass", "Code-Pega-DB-Table");
          tablePage.putString("pyTableName", tableName);

          topLevelPage.getProperty("pxInstances").add(tablePage);
        }
        else if (tempNode.getLocalName().contentEquals(COLUMNSNODENAME))
        {
          // If no table node has been seen yet, tablePage is null and the helper builds the column
          // pages but does not attach them anywhere.
          getMetaDataForSchemaObjectColumns(tablePage, tableName, tempNode);
        }
        else if (tempNode.getLocalName().contentEquals(INDEXNODENAME))
        {
          getMetaDataForSchemaObjectIndexes(tablePage, tempNode);
        }
      }
    }
    catch (com.lanritec.belvarex.data.ddl.DatabaseException | InvalidSchemaXMLException | XPathExpressionException | SchemaManagerTransformerException | IOException ex)
    {
      throw new DatabaseException(ex, ex.getMessage());
    }
    finally
    {
      closeConnection(connection);
    }
    return topLevelPage;
  }

  /**
   * Same reading as getMetaDataForIndexes, but the index page is attached to the given table page
   * only when one exists and carries no database or table name.
   */
  private void getMetaDataForSchemaObjectIndexes(ClipboardPage tablePage, Node tempNode)
  {
    String indexName = tempNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
    String indexType = tempNode.getAttributes().getNamedItem(NODEINDEXTYPE).getNodeValue();
    String indexUnique = tempNode.getAttributes().getNamedItem(NODEINDEXUNIQUE).getNodeValue();
    String indexPrimaryKey = null;
    if (tempNode.getAttributes().getNamedItem(NODEINDEXPRIMARYKEY) != null)
    {
      indexPrimaryKey = tempNode.getAttributes().getNamedItem(NODEINDEXPRIMARYKEY).getNodeValue();
    }
    ClipboardPage indexPage = ClipboardPageFactory.acquire();
    indexPage.putString("pxObjClass", "Code-Pega-DB-Index");
    indexPage.putString("pyIndexName", indexName);
    indexPage.putString("pyIndexType", indexType);
    indexPage.putString("pyIndexUnique", indexUnique);

    if (indexPrimaryKey != null)
    {
      indexPage.putString("pyIndexPrimaryKey", indexPrimaryKey);
    }
    if (tablePage != null)
    {
      tablePage.getProperty("pyIndexes").add(indexPage);
    }
    Node indexNode;
    String indexColumnName;
    String indexColumnOrder;
    String indexColumnCovered;
    ClipboardPage indexColumnPage;
    NodeList indexColumnNodeList = tempNode.getChildNodes();
    for (int k = 0; k < indexColumnNodeList.getLength(); k++)
    {
      indexNode = indexColumnNodeList.item(k);
      indexColumnName = indexNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
      indexColumnOrder = indexNode.getAttributes().getNamedItem(NODEINDEXCOLORDER).getNodeValue();
      indexColumnCovered = null;
      if (indexNode.getAttributes().getNamedItem(NODEINDEXCOLCOVERED) != null)
      {
        indexColumnCovered = indexNode.getAttributes().getNamedItem(NODEINDEXCOLCOVERED).getNodeValue();
      }
      indexColumnPage = ClipboardPageFactory.acquire();
      indexColumnPage.putString("pxObjClass", "Code-Pega-DB-IndexColumn");
      indexColumnPage.putString("pyIndexColumnName", indexColumnName);
      indexColumnPage.putString("pyIndexColumnOrder", indexColumnOrder);
      if (indexColumnCovered != null)
      {
        indexColumnPage.putString("pyIndexColumnCovered", indexColumnCovered);
      }
      indexPage.getProperty("pyIndexColumns").add(indexColumnPage);
    }
  }

  /**
   * Same reading as getMetaDataForColumns, except that pages are attached to the table page and
   * are left unattached when the table page is null.
   */
  private void getMetaDataForSchemaObjectColumns(ClipboardPage tablePage, String tableName, Node tempNode)
  {
    NodeList columnNodeList = tempNode.getChildNodes();
    for (int j = 0; j < columnNodeList.getLength(); j++)
    {
      ClipboardPage columnPage = ClipboardPageFactory.acquire();
      Node columnNode = columnNodeList.item(j);
      String columnName = columnNode.getAttributes().getNamedItem(NODENAME).getNodeValue();
      String columnRequired = columnNode.getAttributes().getNamedItem(NODEREQUIRED).getNodeValue();
      String columnType = columnNode.getLocalName();
      String columnSize = null;
      if (columnNode.getAttributes().getNamedItem(NODESIZE) != null)
      {
        columnSize = columnNode.getAttributes().getNamedItem(NODESIZE).getNodeValue();
      }
      String columnScale = null;
      if (columnNode.getAttributes().getNamedItem(NODESCALE) != null)
      {
        columnScale = columnNode.getAttributes().getNamedItem(NODESCALE).getNodeValue();
      }
      columnPage.putString("pxObjClass", "Code-Pega-DB-Column");
      columnPage.putString("pyColumnName", columnName);
      columnPage.putString("pyColumnRequired", columnRequired);
      columnPage.putString("pyColumnType", columnType);
      columnPage.putString("pyTableName", tableName);
      columnPage.putString("pyDatabaseName", dbName);
      if (columnSize != null)
      {
        columnPage.putString("pyColumnSize", columnSize);
      }
      if (columnScale != null)
      {
        columnPage.putString("pyColumnScale", columnScale);
      }
      if (tablePage != null)
      {
        tablePage.getProperty("pyColumns").add(columnPage);
      }
    }
  }

  @Override
  public String createIndex(ClipboardPage aIndexPage, String aTableName) throws DatabaseException
  {
    String indexName = aIndexPage.getString("pyIndexName");
    // The audit logger is created before any checks, so authorization and platform failures are
    // recorded against this index and its columns too.
    IndexAuditLogger logger = new IndexAuditLogger(dbName, aTableName, indexName, SchemaDesignerHelper.getIndexColumnsFromPage(aIndexPage), IndexAuditLogger.ChangeTypeOperations.CREATE_INDEX);
    if (!securityCheck(DBAPrivilege.CREATE_INDEX_PRIVILEGE, proxyClass))
    {
      AuthorizationException exc = AuthorizationException.createCannotExecuteException("createIndex");
      String error = exc.getMessage();
      aIndexPage.addMessage(error);
      oLog.error(error);
      logger.recordFailed(error);
      throw exc;
    }
    //Check if Platform is other than Postgres and throw error if yes
    try
    {
      // UnsupportedOperationException is unchecked, so it is caught here only to add the message
      // to the page and audit log before rethrowing.
      validateForPostgresDB();
    }
    catch (UnsupportedOperationException ue)
    {
      aIndexPage.addMessage(ue.getMessage());
      oLog.error(ue.getMessage());
      logger.recordFailed(ue.getMessage());
      throw ue;
    }
    // Runs before a connection is taken, so an invalid definition fails without touching the
    // database and without an audit entry.
    SchemaDesignerHelper.validateIndex(SchemaDesignerHelper.convertSchemaObjectIndex(aIndexPage));

    DatabaseConnectionImpl connection = null;
    String indexCreated = null;
    try
    {
      connection = getConnection(dbName);
      SchemaManager sourceSchema = SchemaDesignerHelper.prepareSchemaManagerForTableIntrospection(schemaName, aTableName, connection, dbName);
      SchemaDesignerHelper.validateTableExists(sourceSchema.getTableElement(aTableName), aIndexPage);
      // Returns the name of an existing matching index, or null when none matches; when one
      // matches, that name is returned and no DDL runs.
      indexCreated = SchemaDesignerHelper.validateIndexExists(sourceSchema.getTableElement(aTableName), SchemaDesignerHelper.convertSchemaObjectIndex(aIndexPage));
      //Now apply the index
      if (indexCreated == null)
      {
        indexCreated = indexName;
        logger.recordStart();
        oLog.info("Create index " + indexName + " inititated on table " + aTableName);
        applySchemaChanges(sourceSchema, aTableName, aIndexPage);
        logger.recordFinished();
        oLog.info("Create index " + indexName + " finished on table " + aTableName);
      }
    }
    catch (BadInputException be)
    {
      // Input errors are recorded with their own message, while the other failures go through
      // logAndThrowException, which records the generic schema-error message.
      logger.recordFailed(be.getMessage());
      oLog.error(be.getMessage());
      throw be;
    }
    catch (DatabaseException | JAXBException | SQLException | ParserConfigurationException | TransformerException | IOException | InvalidSchemaXMLException | SchemaManagerTransformerException e)
    {
      logAndThrowException(e, logger);
    }
    finally
    {
      closeConnection(connection);
    }
    // Either the name of the index that already matched or the requested name after its DDL was
    // applied.
    return indexCreated;
  }

  @Override
  public boolean createIndex(String indexName, String createDDL, String tableName) throws DatabaseException
  {
    // Runs the caller's DDL exactly as given; authorization, platform and execution failures are
    // reported by returning false and by an audit entry, never by throwing.
    IndexAuditLogger logger = getIndexAuditLogger(indexName, tableName, IndexAuditLogger.ChangeTypeOperations.CREATE_INDEX);
    if (!securityCheck(DBAPrivilege.CREATE_INDEX_PRIVILEGE, proxyClass))
    {
      AuthorizationException exc = AuthorizationException.createCannotExecuteException("createIndex");
      oLog.error("You are not authorized to create index on this table", exc);
      logger.recordFailed(exc.getMessage());
      return false;
    }
    try
    {
      //Check if Platform is other than Postgres and throw error if yes
      validateForPostgresDB();
    }
    catch (UnsupportedOperationException ue)
    {
      oLog.error(ue.getMessage(), ue);
      logger.recordFailed(ue.getMessage());
      return false;
    }
    List<String> createDDLList = new ArrayList<>();
    createDDLList.add(createDDL);

    logger.recordStart();
    oLog.info("Create index " + indexName + " inititated on table " + tableName);
    try
    {
      // Only a DatabaseException from execution is turned into false; unchecked exceptions from
      // here still propagate.
      executeDBSchemaUpdates(createDDLList);
      logger.recordFinished();
      oLog.info("Create index " + indexName + " finished on table " + tableName);
      return true;
    }
    catch (DatabaseException ex)
    {
      oLog.error("Error while creating the index", ex);
      logger.recordFailed(ex.getMessage());
      return false;
    }
  }

  /**
   * Package-private seam so tests can replace the audit logger; the column list starts empty
   * because only raw DDL is known.
   */
  @VisibleForTesting
  IndexAuditLogger getIndexAuditLogger(String indexName, String tableName, IndexAuditLogger.ChangeTypeOperations operation)
  {
    return new IndexAuditLogger(dbName, tableName, indexName, new ArrayList<String>(), operation);
  }

  @Override
  public boolean validateCreateIndex(ClipboardPage aIndexPage, String aTableName) throws DatabaseException
  {
    // Check authorisation
    if (!securityCheck(DBAPrivilege.CREATE_INDEX_PRIVILEGE, proxyClass))
    {
      AuthorizationException exc = AuthorizationException.createCannotExecuteException("validateCreateIndex");
      String error = exc.getMessage();
      aIndexPage.addMessage(error);
      throw exc;
    }
    //Check if Platform is other than Postgres and throw error if yes
    try
    {
      validateForPostgresDB();
    }
    catch (UnsupportedOperationException ue)
    {
      aIndexPage.addMessage(ue.getMessage());
      throw ue;
    }
    DatabaseConnectionImpl connection = null;
    boolean canCreateIndex = true;
    try
    {
      // Validated inside the try here, so an invalid definition reported as BadInputException
      // yields false instead of escaping to the caller.
      SchemaDesignerHelper.validateIndex(SchemaDesignerHelper.convertSchemaObjectIndex(aIndexPage));
      connection = getConnection(dbName);
      SchemaManager sourceSchema = SchemaDesignerHelper.prepareSchemaManagerForTableIntrospection(schemaName, aTableName, connection, dbName);
      SchemaDesignerHelper.validateTableExists(sourceSchema.getTableElement(aTableName), aIndexPage);
      //canCreateIndex will be false if a matching index already exists
      boolean indexExists = SchemaDesignerHelper.isIndexExists(sourceSchema.getTableElement(aTableName), SchemaDesignerHelper.convertSchemaObjectIndex(aIndexPage), aIndexPage);
      canCreateIndex = !indexExists;
    }
    catch (BadInputException be)
    {
      // Any input problem, such as a missing table or an invalid index, means the index cannot be
      // created; it is logged and false is returned.
      canCreateIndex = false;
      oLog.error(be);
    }
    catch (Exception e)
    {
      // Every other failure is wrapped, so callers only ever see DatabaseException from this
      // block.
      throw new DatabaseException(e, e.getMessage());
    }
    finally
    {
      closeConnection(connection);
    }
    return canCreateIndex;
  }

  /**
   * Always ends by throwing: a DatabaseException is rethrown unchanged and anything else is
   * wrapped, after the audit log records the generic schema-error message rather than the
   * exception's own text.
   */
  private void logAndThrowException(Throwable e, IndexAuditLogger logger) throws DatabaseException
  {
    if (logger != null)
    {
      String error = ThreadContainer.get().getPublicAPI().getRuleMessage(SCHEMA_ERROR, CODE_PEGA);
      logger.recordFailed(error);
    }
    oLog.error(e);
    if (e instanceof DatabaseException)
    {
      throw (DatabaseException) e;
    }
    throw new DatabaseException(e, e.getMessage());
  }

  @Override
  public void dropIndex(ClipboardPage aIndexPage, String aTableName) throws DatabaseException
  {

    String indexName = aIndexPage.getString("pyIndexName");
    // Starts with no columns; once the index is found, setIndexColumns fills in its columns so the
    // audit record names what was dropped.
    IndexAuditLogger logger = new IndexAuditLogger(dbName, aTableName, indexName, new LinkedList<String>(), IndexAuditLogger.ChangeTypeOperations.DROP_INDEX);
    if (!securityCheck(DBAPrivilege.DROP_INDEX_PRIVILEGE, proxyClass))
    {
      AuthorizationException exc = AuthorizationException.createCannotExecuteException("dropIndex");
      String error = exc.getMessage();
      aIndexPage.addMessage(error);
      logger.recordFailed(error);
      oLog.error(error);
      throw exc;
    }
    //Check if Platform is other than Postgres and throw error if yes
    DatabaseConnectionImpl connection = null;
    try
    {
      validateForPostgresDB();
    }
    catch (UnsupportedOperationException ue)
    {
      aIndexPage.addMessage(ue.getMessage());
      logger.recordFailed(ue.getMessage());
      oLog.error(ue.getMessage());
      throw ue;
    }
    try
    {
      // get the connection to introspect the database
      connection = getConnection(dbName);
      SchemaManager sourceSchema = SchemaDesignerHelper.prepareSchemaManagerForTableIntrospection(schemaName, aTableName, connection, dbName);
      SchemaDesignerHelper.validateTableExists(sourceSchema.getTableElement(aTableName), aIndexPage);
      // Fails with an input error when the table lacks an index of this name; otherwise returns it
      // so its columns can be logged.
      Index indexToDrop = SchemaDesignerHelper.validateAndGetIndex(sourceSchema.getTableElement(aTableName), indexName, aIndexPage);
      logger.setIndexColumns(indexToDrop.getIndexColumn());
      // The target document describes the table with this index removed, so diffing it against the
      // live schema in applySchemaChanges produces the DDL that drops the index.
      SchemaBuilderUtil util = new SchemaBuilderUtil(dbName);
      util.prepareTable(aTableName);
      //Remove it from the document
      util.prepareIndex(aTableName, indexName);
      util.deleteIndex(aTableName, indexName);
      applySchemaChanges(aTableName, sourceSchema, util);
      logger.recordFinished();
      oLog.info("Drop index " + indexName + " finished on table " + aTableName);
    }
    catch (DatabaseException | JAXBException | SQLException | ParserConfigurationException | TransformerException | IOException | InvalidSchemaXMLException | SchemaManagerTransformerException e)
    {
      logAndThrowException(e, logger);
    }
    finally
    {
      closeConnection(connection);
    }
  }

  /**
   * Throws an unchecked exception, so callers that must log the refusal catch it explicitly and
   * the others let it propagate.
   */
  private void validateForPostgresDB() 
  {
    if (!SchemaDesignerHelper.isPostgresDB(databasePlatform))
    {
      String error = getUnSupportedPlatformErrorMessage();
      throw new UnsupportedOperationException(error);
    }
  }

  /**
   * Package-private so tests can supply the refusal message without a thread context.
   */
  @VisibleForTesting
  String getUnSupportedPlatformErrorMessage()
  {
    return ThreadContainer.get().getPublicAPI().getRuleMessage("pxSupportedDBPlatformError ", CODE_PEGA);
  }

  /**
   * Builds a one-table target document with the new index, diffs it against the introspected
   * source and executes only the resulting update DDL.
   */
  private void applySchemaChanges(SchemaManager aSourceSchema, String aTableName, ClipboardPage aIndexPage) throws JAXBException, ParserConfigurationException, TransformerException, IOException, InvalidSchemaXMLException, SchemaManagerTransformerException, DatabaseException
  {
    SchemaBuilderUtil util = new SchemaBuilderUtil(dbName);
    util.prepareTable(aTableName);
    ClipboardProperty property = aIndexPage.getProperty("pyColumns");
    // The raw iterator yields ClipboardProperty entries, each holding a page with pyColumn and
    // pyOrder.
    Iterator currIter = property.iterator();
    ClipboardProperty currValuePair;
    List<String> indexColumnName = new ArrayList<>();
    List<String> indexColumnOrder = new ArrayList<>();

    while (currIter.hasNext())
    {
      //This is a property containing the page having key/value pair as property
      currValuePair = (ClipboardProperty) currIter.next();
      ClipboardPage currentKeyValue = currValuePair.getPageValue();
      indexColumnName.add(currentKeyValue.getString("pyColumn"));
      // Names and orders are kept as parallel lists by position: entries (a, asc) and (b, desc)
      // give names [a, b] and orders [asc, desc].
      indexColumnOrder.add(currentKeyValue.getString("pyOrder"));
    }
    util.addIndex(aTableName, aIndexPage.getString("pyIndexName"), indexColumnName, indexColumnOrder);
    SchemaManager targetSchema = new SchemaManager(util.prepareDocument(aTableName), databasePlatform, new SchemaManagerEngineAdapter(dbName));
    List<String> createDDL = targetSchema.getUpdateDDL(aSourceSchema, databasePlatform, schemaName);
    executeDBSchemaUpdates(createDDL);
  }

  /**
   * All DDL goes through db, with dbName as target and the two remaining arguments passed as null.
   */
  private void executeDBSchemaUpdates(List<String> ddl) throws DatabaseException
  {
    db.executeDBSchemaUpdates(ddl, dbName, null, null);
  }

  /**
   * Used by dropIndex and increaseTextColumnSize, whose callers have already prepared the target
   * document in util.
   */
  private void applySchemaChanges(String aTableName, SchemaManager aSourceSchema, SchemaBuilderUtil util) throws JAXBException, ParserConfigurationException, TransformerException, IOException, InvalidSchemaXMLException, SchemaManagerTransformerException, DatabaseException
  {
    //Now generate the DDL changes and apply the new schema
    SchemaManager targetSchema = new SchemaManager(util.prepareDocument(aTableName), databasePlatform, new SchemaManagerEngineAdapter(dbName));
    List<String> updateDDL = targetSchema.getUpdateDDL(aSourceSchema, databasePlatform, schemaName);
    db.executeDBSchemaUpdates(updateDDL, dbName, null, null);
  }

  //TODO: Reconsider the design for start/end
  @Override
  public ClipboardPage getBlobSizeForTable(String aTableName) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.TABLE_USAGE_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getBlobSizeForTable");
    }
    if (aTableName == null || aTableName.isEmpty())
    {
      throw new DatabaseException(ILLEGAL_ARGUMENT_TABLE);
    }
    // The reporter is chosen for this database and measures the pzpvstream column; its column-size
    // results are copied into blob-named properties.
    SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
    ClipboardPage c = reporter.getColumnSizeForTable(schemaName, aTableName, dbName, "pzpvstream");
    c.putString("pxMaximumBlobSize", c.getString("pxMaximumColSize"));
    c.putString("pxAverageBlobSize", c.getString("pxAverageColSize"));
    c.putString(".pyPlatform", databasePlatform.toString());
    c.putString(".pyDatabaseName", dbName);
    return c;
  }

  //TODO: Reconsider the design for start/end
  @Override
  public ClipboardPage getColumnSizeForTable(String aTableName, String aColName) throws DatabaseException
  {
    boolean hascol = false;
    if (!securityCheck(DBAPrivilege.TABLE_USAGE_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getColumnSizeForTable");
    }
    if (aTableName == null || aTableName.isEmpty() || aColName == null)
    {
      throw new DatabaseException(ILLEGAL_ARGUMENT_TABLE);
    }

    SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
    // A missing column is reported with the same table argument message as a missing table name.
    hascol = reporter.getHasColumn(schemaName, aTableName, dbName, aColName);
    if (!hascol)
    {
      throw new DatabaseException(ILLEGAL_ARGUMENT_TABLE);
    }
    else
    {
      ClipboardPage c = reporter.getColumnSizeForTable(schemaName, aTableName, dbName, aColName);
      c.putString(".pyPlatform", databasePlatform.toString());
      c.putString(".pyDatabaseName", dbName);
      return c;
    }
  }

  //TODO: Reconsider the design for start/end
  @Override
  public ClipboardPage getBlobSizeFromDatabaseInformationTable(String aTableName) throws DatabaseException
  {
    DatabaseConnectionImpl connection = null;
    if (!securityCheck(DBAPrivilege.TABLE_USAGE_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getBlobSizeFromDatabaseInformationTable");
    }
    validateForPostgresDB();
    try
    {
      ClipboardPage dbInformation = ClipboardPageFactory.acquire();
      dbInformation.putString("pxObjClass", "Data-DatabaseInformation-Table");
      dbInformation.putString("pyDatabaseName", dbName);
      dbInformation.putString("pyTableName", aTableName);
      dbInformation = ThreadContainer.get().getDatabase().open(dbInformation, false);

      ClipboardPage tablePage = null;
      if (dbInformation != null)
      {
        tablePage = ClipboardPageFactory.acquire();
        tablePage.putString("pxObjClass", "Code-Pega-DB-Table");
        tablePage = ClipboardPageFactory.acquire();
        tablePage.putString("pxObjClass", "Code-Pega-DB-Table");
        tablePage.putString("pxAverageBlobSize", dbInformation.getString("pxAverageBlobSize"));
        tablePage.putString("pxMaximumBlobSize", dbInformation.getString("pxMaximumBlobSize"));
      }

      return tablePage;
    }
    finally
    {
      closeConnection(connection);
    }
  }

  //TODO: Reconsider the design for start/end
  @SuppressWarnings("rawtypes")
  @Override
  public List getBlobSizeForTablesInSchema() throws DatabaseException
  {
    DatabaseConnectionImpl connection = null;
    if (!securityCheck(DBAPrivilege.TABLE_USAGE_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getBlobSizeForTable");
    }
    // Postgres is required; the result holds one pzpvstream size page per table, in the order
    // getAllTablesinSchema returns them, and is empty for an empty schema.
    validateForPostgresDB();
    try
    {
      connection = getConnection(dbName);
      SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
      List<String> aTableList = SchemaDesignerHelper.getAllTablesinSchema(connection, schemaName);
      List<ClipboardPage> tableList = new ArrayList<ClipboardPage>();
      for (int i = 0; i < aTableList.size(); i++)
      {
        tableList.add(reporter.getColumnSizeForTable(schemaName, aTableList.get(i), dbName, "pzpvstream"));
      }
      return tableList;
    }
    finally
    {
      closeConnection(connection);

    }
  }

  //TODO: Reconsider the design for start/end
  @Override
  public ClipboardPage getRowCountByClass(String aTableName) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.TABLE_USAGE_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getRowCountByClass");
    }

    if (aTableName == null || aTableName.isEmpty())
    {
      throw new DatabaseException(ILLEGAL_ARGUMENT_TABLE);
    }
    // Delegates the counting to the platform's reporter and then stamps the platform and database
    // name on the returned page.
    SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
    ClipboardPage c = reporter.getRowCountByClassPage(schemaName, aTableName, dbName);
    c.putString(".pyPlatform", databasePlatform.toString());
    c.putString(".pyDatabaseName", dbName);
    return c;
  }

  //TODO: Reconsider the design for start/end
  @Override
  public ClipboardPage getRowCountForTable(String aTableName) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.TABLE_USAGE_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getRowCountForTable");
    }

    if (aTableName == null || aTableName.isEmpty())
    {
      throw new DatabaseException(ILLEGAL_ARGUMENT_TABLE);
    }
    // Same pattern as getRowCountByClass, but with the reporter's per-table row count page.
    SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
    ClipboardPage c = reporter.getRowCountForTablePage(schemaName, aTableName, dbName);
    c.putString(".pyPlatform", databasePlatform.toString());
    c.putString(".pyDatabaseName", dbName);
    return c;
  }

  @Override
  public ClipboardPage getSchemaObjectStats(String aObjectName, String aObjectType) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.TABLE_USAGE_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getSchemaObjectStats");
    }
    if (aObjectName == null || aObjectName.isEmpty())
    {
      throw new DatabaseException(ILLEGAL_ARGUMENT_OBJECT);
    }
    if (aObjectType == null || aObjectType.isEmpty())
    {
      throw new DatabaseException("IllegalArgument: aObjectType may not be null or empty");
    }
    // Both the object name and its type are required before the reporter is asked for statistics.
    SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
    ClipboardPage c = reporter.getSchemaObjectStats(schemaName, aObjectName, aObjectType, dbName);
    c.putString(".pyPlatform", databasePlatform.toString());
    c.putString(".pyDatabaseName", dbName);
    return c;
  }

  @Override
  public void runStatsForSchema() throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.UPDATE_STATS_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("runStatsForSchema");
    }
    DatabaseConnectionImpl connection = null;
    // The platform check runs before a connection is taken, so other platforms fail without
    // borrowing one.
    validateForPostgresDB();
    try
    {
      connection = getConnection(dbName);
      List<String> aTableList = SchemaDesignerHelper.getAllTablesinSchema(connection, schemaName);
      // One shared connection serves every table; the first failure stops the loop, so earlier
      // tables keep their finished log entries and later ones are not processed.
      for (int i = 0; i < aTableList.size(); i++)
      {
        runStatsForTable(aTableList.get(i), connection);
      }
    }
    finally
    {
      closeConnection(connection);
    }
  }

  @Override
  public void runStatsForTable(String aTableName) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.UPDATE_STATS_PRIVILEGE, proxyClass))
    {
      AuthorizationException exc = AuthorizationException.createCannotExecuteException("runStatsForTable");
      String error = exc.getMessage();
      // Refusals are written to the table change log as failed statistics updates before throwing,
      // so the attempt is visible there.
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.UPDATESTATS_TABLE_FAILED.toString(), error);
      oLog.error(error);
      throw exc;
    }
    //Check if Platform is other than Postgres and throw error if yes
    try
    {
      validateForPostgresDB();
    }
    catch (UnsupportedOperationException ue)
    {
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.UPDATESTATS_TABLE_FAILED.toString(), ue.getMessage());
      oLog.error(ue.getMessage());
      throw ue;
    }

    DatabaseConnectionImpl connection = getConnection(dbName);
    try
    {
      // Confirms the table exists before VACUUM ANALYZE runs and logs a failed entry when it does
      // not.
      validateAndLogInvalidTable(aTableName, connection, ChangeLogConstants.operationType.UPDATESTATS_TABLE_FAILED);
      runStatsForTable(aTableName, connection);
    }
    catch (SQLException e)
    {
      oLog.error(e);
      String error = ThreadContainer.get().getPublicAPI().getRuleMessage(SCHEMA_ERROR, CODE_PEGA);
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.UPDATESTATS_TABLE_FAILED.toString(), error);
      throw new DatabaseException(e, e.getMessage());
    }
    finally
    {
      closeConnection(connection);
    }
  }

  /**
   * Converts the table name to the database's identifier case before looking it up, while the
   * change log and message use the name as passed; a missing table ends in BadInputException.
   */
  private void validateAndLogInvalidTable(String aTableName, DatabaseConnectionImpl connection, ChangeLogConstants.operationType type) throws SQLException, DatabaseException
  {
    //Check if table exists before running the operation
    DatabaseInformationImpl dbInforImpl = DatabaseInformationMapImpl.getDBInfoMap().get(dbName, connection, (EngineDatabase) db);
    String formattedTableName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(aTableName, dbInforImpl.getIdentifierCase());
    if (!SchemaDesignerHelper.validateTableExists(formattedTableName, connection, schemaName))
    {
      String error = ThreadContainer.get().getPublicAPI().getRuleMessage("pxTableNotFoundError", CODE_PEGA);
      oLog.error("The relation : " + aTableName + " does not exist.");
      recordTableChangeOperation(aTableName, type.toString(), error);
      throw BadInputException.createGenericBadInputException(error);
    }
  }

  //TODO: Reconsider the design for start/end
  private void runStatsForTable(String aTableName, DatabaseConnectionImpl aConnection) throws DatabaseException
  {
    String updateStatsTable = "Update Statistics for table ";
    // run the update stats for the table with vacuum analyze command for postgres database
    String sql = (POSTGRES_UPDATESTATS + schemaName + "." + aTableName);
    try
    {
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.UPDATESTATS_TABLE_STARTED.toString());
      oLog.info(updateStatsTable + aTableName + " inititated");
      executeSqlQuery(aConnection, sql);
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.UPDATESTATS_TABLE_FINISHED.toString());
      oLog.info(updateStatsTable + aTableName + " finished");
    }
    catch (SQLException e)
    {
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.UPDATESTATS_TABLE_FAILED.toString());
      oLog.error(updateStatsTable + aTableName + " failed");
      throw new DatabaseException(e, "Unable to run update table statistics ");
    }
  }

  /**
   * Statements run through the DDL execution path chosen for the connection; prepare must be
   * called before execute.
   */
  private static void executeSqlQuery(DatabaseConnectionImpl aConnection, String sql) throws SQLException
  {
    DDLExecutionWrapper aDDLWrapper = new DDLExecutionWrapper(sql);
    Executor executor = ExecutorFactory.getExecutor(aDDLWrapper, aConnection);
    executor.prepare();
    executor.execute();
  }

  @Override
  public void resetQueryExecutionStatistics() throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.GET_STATS_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("resetQueryExecutionStatistics");
    }
    // Only Postgres is accepted, since the statement calls a Postgres extension function.
    validateForPostgresDB();
    DatabaseConnectionImpl connection = getConnection(dbName);
    try
    {
      executeSqlQuery(connection, PG_STAT_STATEMENTS_RESET);
    }
    catch (SQLException e)
    {
      throw new DatabaseException(e, "Unable to reset Query Execution Statistics ");
    }
    finally
    {
      closeConnection(connection);
    }
  }

  //TODO: Reconsider the design for start/end
  @Override
  public List<String> getDependentTables(String aViewName) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.INTROSPECT_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getDependentTables");
    }
    DatabaseConnection connection = getConnection(dbName);
    try
    {
      // Full introspection is requested because dependency lookups span tables and views; any
      // failure is wrapped with a generic message.
      SchemaManager introspectSchemaMgr =
          new SchemaManagerBuilder().setSchema(schemaName).createByIntrospectingConnection(connection.getRawConnection()).setAdapter(new SchemaManagerEngineAdapter(dbName)).limitIntrospectionToObjects(
              new IntrospectionOption[]
              { IntrospectionOption.oFullIntrospection }).build();

      return introspectSchemaMgr.getDependantTables(aViewName);
    }
    catch (Exception e)
    {
      oLog.error("Unable to fetch the dependent tables for view - " + aViewName);
      throw new DatabaseException(e, "Unable to fetch the dependent tables.");
    }
    finally
    {
      closeConnection(connection);
    }
  }

  //TODO: Reconsider the design for start/end
  @Override
  public List<String> getDependentViews(String aTableName) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.INTROSPECT_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getDependentViews");
    }
    DatabaseConnection connection = getConnection(dbName);
    try
    {
      // Same full introspection as getDependentTables, queried in the opposite direction, from a
      // table to the views over it.
      SchemaManager introspectSchemaMgr =
          new SchemaManagerBuilder().setSchema(schemaName).createByIntrospectingConnection(connection.getRawConnection()).setAdapter(new SchemaManagerEngineAdapter(dbName)).limitIntrospectionToObjects(
              new IntrospectionOption[]
              { IntrospectionOption.oFullIntrospection }).build();

      return introspectSchemaMgr.getDependantViews(aTableName);
    }
    catch (Exception e)
    {
      oLog.error("Unable to fetch the dependent views for table - " + aTableName);
      throw new DatabaseException(e, "Unable to fetch the dependent views.");
    }
    finally
    {
      closeConnection(connection);
    }
  }

  @Override
  public String getExplainPlan(String aQuery) throws DatabaseException
  {
    validateExplainPlanExecution(aQuery);
    String explainPlan = "";
    ClipboardPage resultsPage = ClipboardPageFactory.acquire();
    resultsPage.putString("pyObjClass", "Code-Pega-List");
    // The read-only transaction flag and a record limit of "0" are set on the page handed to the
    // platform-specific executor.
    resultsPage.getProperty("pzPerformanceSettings").add(PerformanceSettings.READ_ONLY_TRANSACTION.toString());
    resultsPage.putString("pyMaxRecords", "0");
    return SchemaDesignerExecutorFactory.get(databasePlatform).getExplainPlan(db, dbName, aQuery, resultsPage);
  }

  /**
   * Checks, in order, the privilege, that the platform is Postgres or Oracle, and that the query
   * does not change default_transaction_read_only.
   */
  private void validateExplainPlanExecution(String aQuery) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.EXPLAIN_PLAN_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("getExplainPlan");
    }
    if (!SchemaDesignerHelper.isPostgresDB(databasePlatform)&& !SchemaDesignerHelper.isOracleDB(databasePlatform))
    {
      throw new UnsupportedOperationException("This operation is currently supported only for Postgres and Oracle");
    }
    // The query is lowercased and its whitespace collapsed, so any letter case or spacing matches.
    if (aQuery.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").contains("set default_transaction_read_only"))
    {
      // Example: "SET   DEFAULT_TRANSACTION_READ_ONLY = off" normalizes to "set
      // default_transaction_read_only = off", which contains the phrase and is refused.
      throw new DatabaseException("Can't retrieve explain plan with default_transaction_read_only being modified");
    }
  }

  //TODO: Reconsider the design for start/end
  @Override
  public void defragmentTable(String aTableName) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.DEFRAGMENT_PRIVILEGE, proxyClass))
    {
      AuthorizationException exc = AuthorizationException.createCannotExecuteException("defragmentTable");
      String error = exc.getMessage();
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.DEFRAGMENT_TABLE_FAILED.toString(), error);
      oLog.error(error);
      throw exc;
    }
    //Check if Platform is other than Postgres and throw error if yes
    try
    {
      validateForPostgresDB();
    }
    catch (UnsupportedOperationException ue)
    {
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.DEFRAGMENT_TABLE_FAILED.toString(), ue.getMessage());
      oLog.error(ue.getMessage());
      throw ue;
    }
    // Built before the connection is taken; like the statistics command, it uses the table name as
    // passed.
    String defragmentationQuery = POSTGRES_DEFRAGMENTATION + schemaName + "." + aTableName;
    DatabaseConnectionImpl connection = getConnection(dbName);
    try
    {
      validateAndLogInvalidTable(aTableName, connection, ChangeLogConstants.operationType.DEFRAGMENT_TABLE_FAILED);

      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.DEFRAGMENT_TABLE_STARTED.toString());
      //perform the defragmentation request 
      oLog.info("Defragment for " + aTableName + " started");
      executeSqlQuery(connection, defragmentationQuery);
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.DEFRAGMENT_TABLE_FINISHED.toString());
      oLog.info("Defragment for " + aTableName + " finished successfully");
    }
    catch (SQLException ex)
    {
      oLog.error(ex);
      String error = ThreadContainer.get().getPublicAPI().getRuleMessage(SCHEMA_ERROR, CODE_PEGA);
      recordTableChangeOperation(aTableName, ChangeLogConstants.operationType.DEFRAGMENT_TABLE_FAILED.toString(), error);
      throw new DatabaseException(ex, "Unable to run defragmentation for table:: " + aTableName);
    }
    finally
    {
      closeConnection(connection);
    }

  }

  private void recordTableChangeOperation(String aTableName, String aOperation) throws DatabaseException
  {
    recordTableChangeOperation(aTableName, aOperation, null);
  }

  /**
   * An empty message is treated like null, so the entry is written without an error text.
   */
  private void recordTableChangeOperation(String aTableName, String aOperation, String errorMsg) throws DatabaseException
  {
    IChangeLog metadataLogger = ChangeLogImpl.getInstance(dbName);
    if (errorMsg != null && !errorMsg.isEmpty())
    {
      metadataLogger.logAdminOperationOnTable(aTableName, aOperation, getChangeSource(), errorMsg);
    }
    else
    {
      metadataLogger.logAdminOperationOnTable(aTableName, aOperation, getChangeSource());
    }
  }

  /**
   * Every change-log entry from this class names the same schema-designer source.
   */
  private static String getChangeSource()
  {
    return ChangeLogConstants.changeSource.PEGA_SCHEMA_DESIGNER.getValue();
  }

  /**
   * Package-private so tests can override it; the privilege enum is passed by its string name
   * along with the proxy class.
   */
  boolean securityCheck(DBAPrivilege aPrivilegeName, String aProxyClass)
  {

    if (DatabaseValidationUtilsImpl.getInstance().isSchemaDesignerAllowed(aPrivilegeName.toString(), aProxyClass))
    {
      return true;
    }
    return false;
  }

  //TODO: Reconsider the design for start/end
  @Override
  public void increaseTextColumnSize(String aTableName, String aColumnName, int aNewSize) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.ALTER_COLUMN_SIZE_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("increaseTextColumnSize");
    }
    DatabaseConnectionImpl connection = getConnection(dbName);
    IChangeLog logger = ChangeLogImpl.getInstance(dbName);
    try
    {

      SchemaManager sourceSchema = SchemaDesignerHelper.prepareSchemaManagerForTableIntrospection(schemaName, aTableName, connection, dbName);
      DatabaseInformationImpl dbInforImpl = DatabaseInformationMapImpl.getDBInfoMap().get(dbName, connection, (EngineDatabase) db);
      // Only the column name is case-formatted for the lookup; the table name is passed as given
      // to introspection.
      String formattedColumnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(aColumnName, dbInforImpl.getIdentifierCase());
      Table table = sourceSchema.getTableElement(aTableName);
      SchemaDesignerHelper.validateTableExists(table, null);

      // Receives the new size along with the column name, and returns the column whose size the
      // target document will change.
      Column column = SchemaDesignerHelper.validateAndGetColumn(table, formattedColumnName, aNewSize);

      SchemaBuilderUtil util = new SchemaBuilderUtil(dbName);
      util.prepareTable(aTableName);
      util.updateTextColumnSize(aTableName, column, aNewSize);
      applySchemaChanges(aTableName, sourceSchema, util);
      // The modification is logged only after the DDL has been applied, so a failed change leaves
      // no entry here.
      logger.logModifyColumn(aTableName, aColumnName, null, ChangeLogConstants.operationType.MODIFY_COLUMN_SIZE.toString(), ChangeLogConstants.changeSource.PEGA_SCHEMA_DESIGNER.toString(), true);
      oLog.info("Column size for " + aColumnName + " of table " + aTableName + " has been altered");
    }
    catch (ParserConfigurationException | SQLException | InvalidSchemaXMLException | JAXBException | SchemaManagerTransformerException | IOException | TransformerException e)
    {
      // Checked failures become a DatabaseException whose message is the localized failure text, a
      // hyphen and the column name; a DatabaseException from inside passes through unchanged.
      throw new DatabaseException(e, ThreadContainer.get().getPublicAPI().getRuleMessage(COLUMN_INCREASE_FAIL_MSG, "Code-Pega-DB-Column") + "-" + aColumnName);
    }
    finally
    {
      closeConnection(connection);
    }

  }

  @Override
  public StatisticsInformation getStatisticsInformationForTable(String aTableName) throws DatabaseException
  {
    // Only the privilege is checked; the platform and table name are left to the reporter.
    if (!securityCheck(DBAPrivilege.GET_STATS_PRIVILEGE, proxyClass))
    {
      throw AuthorizationException.createCannotExecuteException("SchemaDesigner.getStatisticsInformationForTable");
    }
    SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
    return reporter.getStatisticsInfoForTable(dbName, schemaName, aTableName);
  }

  //TODO: Do we need to validate the query using Calcite library?
  @Override
  public void runSelectQuery(String aQuery, ClipboardPage resultsPage) throws DatabaseException
  {
    //defaulting to run only 500 rows
    runSelectQuery(aQuery, DEFAULT_MAX_ROWS_SELECT_QUERY, resultsPage);
  }

  /**
   * Absent or any other value of the system property gives false.
   */
  @Deprecated
  private boolean enableSQLRunner()
  {
    return "true".equalsIgnoreCase(System.getProperty(RUN_SELECT_QUERY_SYSTEM_SETTING));
  }


  //TODO: Reconsider the design for start/end
  @Override
  public void runSelectQuery(String aQuery, int aMaxRows, ClipboardPage resultsPage) throws DatabaseException
  {
    // A null page is replaced by a fresh local page, so the query still runs and is timed and
    // logged.
    ClipboardPage resultsPageLocal = resultsPage;
    SelectQueryLogger queryLogger = new SelectQueryLogger(dbName, aQuery);
    // Refusals are logged as not supported before throwing, and happen before any page is touched.
    validateSelectQueryExecution(queryLogger);
    if (resultsPageLocal == null)
    {
      resultsPageLocal = ClipboardPageFactory.acquire();
    }
    resultsPageLocal.putString("pyObjClass", "Code-Pega-List");
    resultsPageLocal.getProperty("pzPerformanceSettings").add(PerformanceSettings.READ_ONLY_TRANSACTION.toString());

    // The limit is stored as text, so 500 becomes "500".
    resultsPageLocal.putString("pyMaxRecords", Integer.toString(aMaxRows));
    resultsPageLocal.putString("pyQueryTimeoutInterval", getQueryTimeout());
    resultsPageLocal.putString("pyShowColumnOrder", "true");
    // Wall-clock timing; the elapsed milliseconds are logged on success and on every failure path.
    long startTime = System.currentTimeMillis();
    long executionTime = 0;
    try
    {
      db.executeRDB(aQuery, resultsPageLocal, false, false, true, dbName);
      executionTime = System.currentTimeMillis() - startTime;
      queryLogger.logCompleted(executionTime);
    }
    catch (DatabaseException e)
    {
      executionTime = System.currentTimeMillis() - startTime;
      queryLogger.logFailed(executionTime);
      // A DatabaseException keeps its own type, while any other exception is wrapped with the
      // query text in the message.
      throw e;
    }
    catch (Exception e)
    {
      executionTime = System.currentTimeMillis() - startTime;
      queryLogger.logFailed(executionTime);
      throw new DatabaseException(e, "Unable to fetch SELECT query results " + aQuery);
    }
  }

  /**
   * True only when the privilege check passes and the platform is Postgres or Oracle, the same two
   * conditions runSelectQuery enforces.
   */
  @Override
  public boolean isSQLRunnerSupported()
  {
    if (securityCheck(DBAPrivilege.RUN_SELECT_QUERY_PRIVILEGE, proxyClass) && isQueryRunnerSupportedDatabase())
    {
      return true;
    }
    return false;
  }

  private String getQueryTimeout()
  {
    // Falls back to "30" when the system setting is absent; the value is passed on as text for
    // pyQueryTimeoutInterval.
    String pyQueryTimeoutInterval = (String) PREngineProvider.getExec().getSystemSettings().getRuleAdminSytemSettings().get("pyQueryTimeoutInterval");
    return pyQueryTimeoutInterval != null ? pyQueryTimeoutInterval : "30";
  }

  /**
   * Inner class, so it uses the enclosing instance's connection manager and schema.
   */
  class JUnit
  {
    /**
     * Returns the declared size of the first column whose name matches ignoring case, or -1 when
     * none matches; a matched column that is not a Varchar is cast to Char.
     */
    public int getColumnSize(final String aTableName, final String aColumnName) throws DatabaseException, ParserConfigurationException, SQLException, InvalidSchemaXMLException, JAXBException
    {
      DatabaseConnectionImpl connection = null;
      int size = -1;
      try
      {
        connection = getConnection(dbName);
        SchemaManager sourceSchema = SchemaDesignerHelper.prepareSchemaManagerForTableIntrospection(schemaName, aTableName, connection, dbName);
        Table table = sourceSchema.getTableElement(aTableName);
        Column mColumn = null;
        for (Column column : table.getColumns().getCharOrDecimalOrInteger())
        {
          if (column.getName().equalsIgnoreCase(aColumnName))
          {
            mColumn = column;
            break;
          }
        }

        if (mColumn != null)
        {

          if (mColumn instanceof Varchar)
          {
            size = Integer.parseInt(((Varchar) mColumn).getSize());
          }
          else
          {
            size = Integer.parseInt(((Char) mColumn).getSize());
          }

        }
      }
      finally
      {
        closeConnection(connection);
      }
      return size;

    }
  }

  /**
   * Both refusals are logged as not supported before throwing: the privilege check first, then the
   * Postgres-or-Oracle platform check.
   */
  private void validateSelectQueryExecution(SelectQueryLogger queryLogger) throws DatabaseException
  {
    if (!securityCheck(DBAPrivilege.RUN_SELECT_QUERY_PRIVILEGE, proxyClass))
    {
      queryLogger.logNotSupported();
      throw AuthorizationException.createCannotExecuteException("Not authorized to run select query");
    }
    if (!isQueryRunnerSupportedDatabase())
    {
      queryLogger.logNotSupported();
      throw new UnsupportedOperationException("This operation is currently supported only for Postgres and Oracle");
    }
  }

  /**
   * True for Postgres or Oracle only, the platforms that both explain plans and SELECT queries
   * accept.
   */
  private boolean isQueryRunnerSupportedDatabase()
  {
    return SchemaDesignerHelper.isPostgresDB(databasePlatform)||SchemaDesignerHelper.isOracleDB(databasePlatform);
  }

}
