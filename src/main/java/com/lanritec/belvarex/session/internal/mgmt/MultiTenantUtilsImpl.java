/*
 * Resolves and applies tenant-specific information in a multi-tenant engine, through the single
 * shared instance held in gInstance. Many methods read the current PRThread from ThreadContainer,
 * so they expect to run on a requestor thread. The tenant name of that thread's requestor decides
 * whether a hash, unique id or table-name suffix applies, and the name "shared" counts as no
 * tenant. A tenant hash comes from the default access group of the BROWSER requestor definition,
 * looked up in the context map, and it forms part of the initial browser URL. Tenant deletion
 * removes the tenant's file root, drops tables defined only for that tenant, then deletes
 * pzTenantId rows from tenant-qualified tables in the shared and tenant databases, while tenant
 * listings come from one generated grouped join query.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.Filter;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClause;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClause;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClause;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClause;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.IPegaMultiTenantUtils;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.authorization.ContextConfigTuple;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.session.internal.authorization.ContextMap;
import com.lanritec.belvarex.util.PRFileInternal;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class implements methods which provide tenant support functions.
 *
 */
public class MultiTenantUtilsImpl implements IPegaMultiTenantUtils{

  private static final String VERSION = ModuleVersion.register("$Id: MultiTenantUtilsImpl.java 183783 2016-03-25 16:46:19Z devuser $");

  /** The system log. */
  static final LogHelper oLog = new LogHelper(MultiTenantUtilsImpl.class);

  /**
   * Created eagerly when the class loads; getInstance hands out this one object, and the private
   * constructor prevents any other instance.
   */
  private static final MultiTenantUtilsImpl gInstance = new MultiTenantUtilsImpl();

  /**
   * Read once when the class loads, so a later change to the engine's multi-tenant flag is not
   * seen by the methods that test isMT. tenantHash is different: it asks the engine data on every
   * call.
   */
  private static final boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();

  /**
   * Get an instance of MultiTenantUtils
   *
   * @return An instance of MultiTenantUtilsImpl.
   */
  public static final IPegaMultiTenantUtils getInstance() {
    return gInstance;
  }

  /**
   * Local constructor.
   */
  private MultiTenantUtilsImpl() {
  }

  /** {@inheritDoc} */
  @Override
  public String tenantHash() {
    PRThread thisThread;
    thisThread = ThreadContainer.get();
    if (thisThread != null){
      PublicAPI tools = thisThread.getPublicAPI();
      // Outside multi-tenant mode there is no tenant hash to compute, so null is returned before
      // the requestor's tenant is inspected.
      if (! PREngineProvider.getData().isMultiTenantEnvironment()){
        return null;
      }
      String tenantName = ((IPRRequestor) tools.getRequestor()).getTenantIdentifier().getTenantName();
      // The shared tenant has no URL hash of its own, so it also gets null instead of a lookup.
      if ("shared".equals(tenantName)){
        return null;
      }
      return computeTenantHash(tools.getThread(), tenantName);
    }
    // Reached only when no PRThread is bound to the calling thread.
    throw new IllegalStateException("Not running in the context of a BelvaRex requestor.");
  }

  /**
   * Works out the login URL hash of aTenantName. It switches the requestor to that tenant and
   * reads the default access group of the system's BROWSER requestor definition. It then asks the
   * context map for the entry of that access group under the tenant's identifier. The requestor
   * must belong to a node in multi-tenant mode, or an IllegalStateException is thrown.
   */
  @Override
  public String computeTenantHash(PRThread aThread, String aTenantName) {
    if (aThread==null){
      throw new IllegalStateException("Not running in the context of a BelvaRex requestor.");
    }
    IPRRequestor reqCurrent = (IPRRequestor)aThread.getRequestor();
    IPRNode nodeCurrent = (IPRNode)reqCurrent.getNode();
    if (! nodeCurrent.isMultiTenantEnvironment()){
      throw new IllegalStateException("MultiTenancy mode is not enabled.");
    }

    String sAccessGroup = null;
    // The caller's tenant name and cache flag are saved here so that the finally block can put
    // both back, even when the open fails or throws.
    String sCallerID = reqCurrent.getTenantName();
    boolean bCacheEnabled = aThread.getCacheEnabled();
    try{
      // The open runs as the target tenant with caching switched off, so the definition that is
      // read is resolved for that tenant and is not served from the thread's cache.
      reqCurrent.setTenantName(aTenantName);
      aThread.setCacheEnabled(false);

      // The key names the Data-Admin-Requestor instance for this node's system name with requestor
      // type BROWSER.
      HashStringMap hsmKeys = new HashStringMap();
      hsmKeys.putString("pxObjClass", "Data-Admin-Requestor");
      hsmKeys.putString("pySystemName", nodeCurrent.getSystemName());
      hsmKeys.putString("pyRequestorType", "BROWSER");

      ClipboardPage cpDef = null;
      try {
        cpDef = aThread.getDatabase().open(hsmKeys, false);
      } catch (DatabaseException dbEx)  {
        throw new PRRuntimeException("Error opening BROWSER requestor for " + nodeCurrent.getSystemName() + " in the context of " + aTenantName, dbEx);
      }
      // A missing definition is an error and not a null hash, because the access group cannot be
      // known without it.
      if (cpDef==null){
        throw new IllegalStateException("Can't open the BROWSER requestor definition for the current system");
      }
      sAccessGroup = cpDef.getString("pyDefaultAccessGroup");
    } finally {
      reqCurrent.setTenantName(sCallerID);
      aThread.setCacheEnabled(bCacheEnabled);
    }
    // The lookup runs after the requestor's tenant has been restored, because the tenant is passed
    // explicitly as a TenantIdentifier.
    String sURLHash = ContextMap.getInstance().getString(sAccessGroup, new TenantIdentifier(aTenantName));
    return sURLHash;
  }

  /**
   * Builds the initial browser URL for a tenant. A null context path or servlet name is taken from
   * the current requestor page, and a null thread name becomes "STANDARD". For example, "/app",
   * "web" and a hash "h1" with a null thread name give "/app/web/h1/!STANDARD".
   */
  @Override
  public String calculateInitialTenantBrowserURL(String aContextPath, String aServletName, String aTenantName, String aThreadName){
    PRThread prtRef = ThreadContainer.get();
    ClipboardPage pxRequestor = prtRef.getRequestorPage();

    String sContextPath = aContextPath!=null ? aContextPath : pxRequestor.getString("pxReqContextURI");
    String sServletName = aServletName!=null ? aServletName : pxRequestor.getString("pxReqServletNameReal");
    String sThreadName  = aThreadName != null ? aThreadName : "STANDARD";
    String sURLHash = null;

    // The defaults are resolved before the tenant name is checked, but the check comes before any
    // hash lookup, so null and "" are rejected without touching the database.
    if (aTenantName == null || aTenantName.equals("")) {
      throw new IllegalArgumentException("A tenant name is required.");
    }
    sURLHash = computeTenantHash(prtRef, aTenantName);

    // The pooled builder goes back to StringBuilderFactory through exchangeForString, which also
    // yields the finished string.
    StringBuilder sbURL = StringBuilderFactory.acquire();
    sbURL.append(sContextPath).append("/").append(sServletName).append("/");
    sbURL.append(sURLHash).append("/!").append(sThreadName);

    return StringBuilderFactory.exchangeForString(sbURL);
  }

  @Override
  public void runActivityAsTenant(String aClassName, String aActivityName, ParameterPage aParamsPage, ClipboardPage aPrimaryPage, String aTenantUserId, String aTenantId) throws PRNoSuchChildException {

    // Runs an activity in a child batch requestor for the given tenant and user, and blocks the
    // calling thread until that child has finished.
    PRThread gThread = ThreadContainer.get();
    // aTenantId is looked up as a tenant name in the cache. An unknown value leaves tenantName
    // null, and null is then passed on to queueBatchActivity.
    ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(aTenantId);
    String tenantName = tenantInfo != null ? tenantInfo.getTenantName() : null;

    Object childId = ((PegaRequestor)gThread.getRequestor()).queueBatchActivity(aClassName, aActivityName, aParamsPage, aPrimaryPage, null, false, aTenantUserId, tenantName);

    //Now wait for the child requestor to complete
    gThread.getRequestor().waitOnBatchActivity(childId);

  }

  /**
   * Delete all data associated with the given tenant id
   * @throws PRRuntimeException if there is no tenant with given id or if the deletion fails
   */
   @Override
   public void deleteTenantData(String aTenantId) {
     // The tenant is found by its hash in the cache, and the same aTenantId string is later used
     // as the pzTenantId value for row deletion and table lookups.
     IPRThread gThread = (IPRThread)ThreadContainer.get();
     ITenantInformation tenantInformation = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(aTenantId);
     if (tenantInformation != null) {
       String tenantName = tenantInformation.getTenantName();
       try {
         // Only a requestor holding pxMultiTenantAdmin on @baseclass may delete. The
         // PRSecurityException is rethrown unchanged by the first catch below, while any other
         // failure is wrapped.
         if (!(gThread.getAuthorization().havePrivilege(gThread, "pxMultiTenantAdmin", "@baseclass", null))) {
           throw new PRSecurityException("Insufficient privileges to delete a tenant");
         }
         oLog.infoForced("Deleting data for tenant '" + tenantName + "'");
         EngineDatabase eDb = (EngineDatabase)gThread.getDatabase();

         String columnName = "pzTenantId";

         // The file root goes first; its failure is only logged. Tenant-only tables are dropped
         // next, so the row deletion that follows runs against the tables that remain.
         deleteTenantRoot(tenantInformation);
         dropTenantTables(aTenantId);

         List<String> propertyList = new ArrayList<String>();
         propertyList.add("pzTenantId");

         List<String> valueList = new ArrayList<String>();
         valueList.add(aTenantId);

         // Databases registered for the shared tenant and for this tenant are both searched. A
         // name listed by both appears twice, and its tables are then processed twice.
         List<String> dbNames = new ArrayList<String>();
         dbNames.addAll(getDatabaseDefinitions(gThread, "shared"));
         dbNames.addAll(getDatabaseDefinitions(gThread, aTenantId));

         for (String dbName : dbNames) {
       	  // The literal data database is skipped unless isSplitSchema reports that rule and data
       	  // classes live in different schemas.
       	  if (dbName.equalsIgnoreCase("PegaDATA")) {
       		  if (!isSplitSchema()) {
       			  continue;
       		  }
       	  }
         	// A failure in one database is logged and ends the deletion with an error.
         	try {
         	 // Only tables having a pzTenantId column are listed. Each one then has its rows
         	 // matching pzTenantId = aTenantId deleted.
         	 List<String> tenantQualifiedTables = eDb.getListofTables(columnName, dbName);
         	 if (tenantQualifiedTables.size()>0){
         		 // Sorted by table name, and only tables that lost rows are kept; for example, 3
         		 // rows removed from one table and none from another logs just that one entry with
         		 // the value 3.
         		 SortedMap<String, Integer> deletionSummary = new TreeMap<String, Integer>();
         		for (String tableName : tenantQualifiedTables) {
         			int rowsDeleted = eDb.deleteDataFromTable(tableName, dbName, propertyList, valueList);
         			if (rowsDeleted > 0) {
         				deletionSummary.put(tableName, rowsDeleted);
         			}
         		}
         		oLog.debug("List of tenant qualified tables cleaned up (tables with no deleted rows omitted) (<tablename>=<rows deleted>) : " + deletionSummary);
         	 }
        } catch(Exception ex) {
        	oLog.error("Exception occurred while deleting data from tables in DB " + dbName, ex);
        	throw ex;
         }
        }
       } catch (PRSecurityException e) {
         throw e;
       } catch (Exception e) {
         oLog.error("Deleting " + tenantName + " tenant failed ", e);
         throw new PRRuntimeException("Deleting tenant failed with " + e.getClass().getSimpleName());
       }
     } else {
       // An unknown hash is both logged and thrown, so the caller cannot miss it.
       oLog.error("No tenant exists with the specified tenant id " + aTenantId);
       throw new PRRuntimeException("No tenant exists with the specified tenant id " + aTenantId);
     }
   }

  private void deleteTenantRoot(ITenantInformation tenantInformation){

    String tenantHash = tenantInformation.getTenantHash();
    String tenantRoot = "file://" + PREngineProvider.getExec().getFileStorageUtils().getTenantRoot(tenantHash);

    boolean isDeleted = PREngineProvider.getExec().getOSFileUtils().deleteDirectory(new PRFileInternal(tenantRoot), true);

    // A failed delete is logged and not thrown, so tenant deletion goes on to the database steps
    // anyway.
    if (!isDeleted) {
      oLog.error("Unabled to delete tenant root: " + tenantRoot + ", while deleting tenant " + tenantInformation.getTenantName());
    } else if (oLog.isDebugEnabled()) {
      oLog.debug("Deleted Tenant Root, " + tenantRoot);
    }
  }

  /**
   * Drops tables that are defined in Data-Admin-DB-Table for this tenant, provided they are
   * neither defined for the shared tenant nor among the tables that carry a pzTenantId column.
   */
  private void dropTenantTables(String aTenantId) throws DatabaseException{
	    IPRThread gThread = (IPRThread)ThreadContainer.get();
	    EngineDatabase eDb = (EngineDatabase)gThread.getDatabase();
	    String columnName = "pzTenantId";
	    // Both definition lists hold lowercased "schema.table" names, or a bare table name when no
	    // schema can be found, so they can be compared directly.
	    List<String> sharedTableDefinitions = getTableDefinitions(gThread, "shared");
	    List<String> tenantTableDefinitions = getTableDefinitions(gThread, aTenantId);

	    List<String> dbNames = new ArrayList<String>();
	    dbNames.addAll(getDatabaseDefinitions(gThread, "shared"));
	    dbNames.addAll(getDatabaseDefinitions(gThread, aTenantId));
	    List<String> tenantQualifiedTables = new ArrayList<String>();
	    for (String dbName : dbNames) {
		    // A database that cannot be listed is logged and contributes no names, and the
		    // remaining databases are still read.
		    try {
		    	tenantQualifiedTables.addAll(eDb.getListofTables(columnName, dbName));
		    } catch(Exception ex) {
		    	oLog.error("Exception occurred fetching table details from " + dbName, ex);
		    }
	    }
	     // The TreeSet removes duplicate names and drops tables in sorted order.
	     Set<String> tenantSpecificTables = new TreeSet<String>();
	     for (String tableName : tenantTableDefinitions) {
	    	String tempTableName = tableName;
	    	// The list of pzTenantId tables is compared by bare table name, so a schema prefix is
	    	// stripped: "data.orders" is checked as "orders". The indexOf > 0 test leaves a name
	    	// that starts with a dot as it is.
	    	if(tableName.indexOf(".") > 0) {
	    		tempTableName = tableName.split("\\.")[1];
	    	}
	    	// The shared list is checked with the full qualified name, but the pzTenantId list
	    	// with the bare name.
	    	if(!sharedTableDefinitions.contains(tableName) && !tenantQualifiedTables.contains(tempTableName)) {
	    		tenantSpecificTables.add(tableName);
	    	}
	    }
	    if(tenantSpecificTables.size() > 0) {
		    oLog.debug("List of tenant qualified tables to be dropped are: " + tenantSpecificTables);
	    dropTables(tenantSpecificTables);
	    }
  }

  /**
   * Lists the pyRWDatabase of each Data-Admin-DB-Name record whose pzTenantId equals aTenantId.
   * Names are lowercased, records without a name are skipped, and duplicates are kept.
   */
  private List<String> getDatabaseDefinitions(IPRThread gThread, String aTenantId) throws DatabaseException{
	  List<String> dbNames = new ArrayList<String>();
	    ResultIteratorResultPackager rirpMatchingRules = null;
	    try {
	      BasicListSpecification blsContents= PREngineProvider.getData().ctorBasicListSpecification("Data-Admin-DB-Name", null, false, false, gThread.getDatabase());
	      blsContents.addEqualsCondition("pzTenantId", aTenantId);
	      blsContents.setOutputProperties(new String[] { "pyRWDatabase" });
	      // Tenant qualification is disabled so that the explicit pzTenantId condition alone
	      // decides which rows match, whoever the current tenant is.
	      blsContents.disableTenantQualifier();
	      rirpMatchingRules = blsContents.getResultIteratorPackager();
	      ((EngineDatabase)gThread.getDatabase()).list(blsContents, rirpMatchingRules);
	      ResultPageIterator rpi = rirpMatchingRules.getResultIter();
	      String dbName = null;
	      while (rpi.hasNext()) {
	        ClipboardPage page = (ClipboardPage)rpi.next();
	        dbName = page.getStringIfPresent("pyRWDatabase");
	        if (dbName != null) {
	          dbNames.add(dbName.toLowerCase());
	        }
	      }
	    } finally {
	      // The packager is always closed, even when listing fails. A failure to close is only
	      // logged, so it does not hide an exception already in flight.
	      if (rirpMatchingRules != null) {
	        try {
	          rirpMatchingRules.close();
	        } catch (DatabaseException e) {
	            oLog.error("Exception occured while closing result set ", e);
	          }
	      }
	    }
	    return dbNames;
  }

  /**
   * Each table gets its own drop statement, run with a list page that asks for no records. A
   * failure is logged and the loop moves on to the next table.
   */
  private void dropTables(Set<String> listOfTenantSpecificTables) throws DatabaseException{
	    IPRThread gThread = (IPRThread)ThreadContainer.get();
	    EngineDatabase db = (EngineDatabase)gThread.getDatabase();

	    for (String databaseTable : listOfTenantSpecificTables) {
            ClipboardPage listPage = gThread.createPage("Code-Pega-List", null);
            listPage.putString("pyMaxRecords", "0");
            listPage.putString("pyObjClass", "Rule-Obj-Class");
            try{
            	db.executeRDB("drop table " + databaseTable, listPage);
            }catch(Exception ex){
            	oLog.error("Exception occurred deleting the table " + databaseTable, ex);
            }
	    }
  }

  /**
   * Collects the tables defined for aTenantId in Data-Admin-DB-Table. Each entry is "schema.table"
   * with the table part lowercased, or only the lowercased table when no schema is known.
   */
  private List<String> getTableDefinitions(PRThread gThread, String aTenantId) throws DatabaseException{
      List<String> tables = new ArrayList<String>();
      ResultIteratorResultPackager rirpMatchingRules = null;
      DatabaseConnection conn = null;
      try {
        BasicListSpecification blsContents= PREngineProvider.getData().ctorBasicListSpecification("Data-Admin-DB-Table", null, false, false, gThread.getDatabase());
        blsContents.addEqualsCondition("pzTenantId", aTenantId);
        blsContents.setOutputProperties(new String[] { "pyTableName", "pySchemaName", "pyDatabaseName" });
        blsContents.disableTenantQualifier();
        rirpMatchingRules = blsContents.getResultIteratorPackager();
        ((EngineDatabase)gThread.getDatabase()).list(blsContents, rirpMatchingRules);
        ResultPageIterator rpi = rirpMatchingRules.getResultIter();
        String tblName = null;
        String schemaName = null;
        String dbName = null;
        while (rpi.hasNext()) {
          ClipboardPage page = (ClipboardPage)rpi.next();
          tblName = page.getStringIfPresent("pyTableName");
          schemaName = page.getStringIfPresent("pySchemaName");
          dbName = page.getStringIfPresent("pyDatabaseName");

          if (tblName != null) {
        	  // A blank stored schema is replaced by the default schema of the record's database.
        	  // A connection is borrowed for this and returned in the finally, even if the lookup
        	  // fails.
        	  if(schemaName == null || schemaName.length() == 0) {
        		  try{
        		  conn = ((EngineDatabase)gThread.getDatabase()).getConnectionStore().getConnection(dbName);
        		  DatabaseInformation dbInfo = PREngineProvider.getData().getDatabaseInformationMap().get(dbName, conn, null);
        		  schemaName = ((IDatabaseInformation)dbInfo).getDefaultSchema();
        		  } finally{
        			  if(conn != null) {
        		  ((EngineDatabase)gThread.getDatabase()).getConnectionStore().returnConnection(conn, dbName);
        			  }
        		  }
        	  }

        	  // For example, table "ORDERS" with a blank schema and a default schema "data" gives
        	  // "data.orders", while a database without a default schema gives "orders".
        	  if(schemaName != null && schemaName.length() > 0) {
        		  tables.add(schemaName+"."+tblName.toLowerCase());
        	  } else {
        		  tables.add(tblName.toLowerCase());
        	  }
          }
        }
      } finally {
        if (rirpMatchingRules != null) {
          try {
            rirpMatchingRules.close();
          } catch (DatabaseException e) {
              oLog.error("Exception occured while closing result set ", e);
            }
        }
      }

      return tables;
  }

  private String getDBDefaultSchema(PRThread gThread, String dbName) {
	  String schemaName = null;
	  DatabaseConnection conn = null;
	  try {
		  conn = ((EngineDatabase)gThread.getDatabase()).getConnectionStore().getConnection(dbName);
		  if(conn != null) {
			  DatabaseInformation dbInfo = PREngineProvider.getData().getDatabaseInformationMap().get(dbName, conn, null);
			  schemaName = ((IDatabaseInformation)dbInfo).getDefaultSchema();
		  }
	  } catch (DatabaseException de) {
		  oLog.error("Default Schema for " + dbName + " could not be fetched ", de);
		  return schemaName;
	  } finally {
		  if(conn != null) {
			  ((EngineDatabase)gThread.getDatabase()).getConnectionStore().returnConnection(conn, dbName);
		  }
	  }
	 return schemaName;
  }

  @Override
  public List<ClipboardPage> getAllTenantsDetails() throws PRException{
    // A null id turns off the tenant filter, so every tenant row is returned.
    return getTenantsDetails(null);
  }

  @Override
  public ClipboardPage getTenantDetails(String aTenantId) throws PRException {
      // A null or empty id is rejected, because it would otherwise list all tenants.
      if (aTenantId ==null || aTenantId.length() == 0) {
          throw new InvalidParameterException("Please specify a tenant id");
      }

      List<ClipboardPage> tenantDetailsList = getTenantsDetails(aTenantId);

      // Exactly one match returns its page, several matches throw, and no match returns null.
      if (tenantDetailsList.size() == 1)
          return tenantDetailsList.get(0);
      else if (tenantDetailsList.size()> 1)
          throw new IllegalStateException("More than one tenant exists with given tenant id");
      return null;
  }

  /**
   * Builds and runs one SELECT over Data-Admin-Tenant (alias t), left-joined to operator records
   * (alias o). Rows are grouped by the tenant columns with the latest operator sign-on, and the
   * date fields are reformatted for display.
   */
  private List<ClipboardPage> getTenantsDetails(String aTenantId) throws PRException{
    IPRThread aThread = (IPRThread)ThreadContainer.get();

    SQLSelectFactory qry = new SQLSelectQueryFactory();
    ISQLSelectQueryCreator selectQry = qry.createSQLSelectQuery();

    SelectClause sci = generateSelectClause(aThread);
    selectQry.setSelectClause(sci);

    FromClause fromClause = new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, "Data-Admin-Tenant", "t");
    selectQry.setFromClause(fromClause);

    if (aTenantId !=null && aTenantId.length() > 0) {

      // The given id is matched case-insensitively against the tenant name property, not against a
      // separate id column.
      FieldInfo filterName1 = new FieldInfoImpl(DictionaryName.PropertyName.sTenantName, "tenantName", "t");
      // The value is embedded as an SQL literal, so single quotes are doubled
      FieldInfo filterValue1 = new FieldInfoImpl("'"+aTenantId.replace("'", "''")+"'", "tenant","t",true);
      Filter filter1 = new FilterImpl("FA", filterName1 , filterValue1, SQLConstants.FILTEROPERATORS.EQUAL);
      filter1.setCaseInsensitive(true);
      WhereClause whereClause = WhereClauseImpl.getInstance();
      whereClause.addFilter(filter1);
      whereClause.setFilterLogic(filter1.getFilterLabel());
      selectQry.setWhereClause(whereClause);
    }
    JoinClause joinClause = generateJoinClause();
    selectQry.setJoinClause(joinClause);

    // The query must not be limited to the current requestor's tenant, because it reads every
    // tenant's row.
    selectQry.setbIsQryTenantQaulified(false);

    ClipboardPage results = aThread.createPage("Code-Pega-List", "pyTenantsOverviewPage");
    results.putString("pyObjClass","Data-Admin-Tenant");
    results.putString("pyMaxRecords", "0");

    List<ClipboardPage> tenantDetailsList = new ArrayList<ClipboardPage>();
    try {
      // Results arrive as pages under .pxResults of the list page. A count of zero leaves the
      // returned list empty.
      int count = aThread.getDatabase().executeRDB(selectQry, results);

      if (count > 0) {
        DateTimeUtils dtu = aThread.getDateTimeUtils();
        Iterator iter = results.getProperty(".pxResults").iterator();
        while (iter.hasNext()) {
          ClipboardPage tenantPage = ((ClipboardProperty)iter.next()).getPageValue();
          // Both timestamps are first normalised to "yyyyMMdd'T'HHmmss" so they can be parsed into
          // Dates and compared.
          String createdDate = dtu.formatDateTime(tenantPage.getString("pxCreateDateTime"),"yyyyMMdd'T'HHmmss",null,null);
          String lastSignon =   dtu.formatDateTime(tenantPage.getString("pyLastSignOn"),"yyyyMMdd'T'HHmmss",null,null);

          Date d1 = dtu.parseDateTimeString(createdDate);
          Date d2 = dtu.parseDateTimeString(lastSignon);

          // A latest sign-on earlier than the tenant's creation is cleared to null. Otherwise it
          // is shown as "MM/dd/yy hh:mm a", the same format used for the creation time.
          if (d2!=null && d2.before(d1)) {
            tenantPage.putString("pyLastSignOn", null);
          } else {
            tenantPage.putString("pyLastSignOn", dtu.formatDateTime(tenantPage.getString("pyLastSignOn"),"MM/dd/yy hh:mm a",null , null));
          }

          tenantPage.putString("pxCreateDateTime", dtu.formatDateTime(tenantPage.getString("pxCreateDateTime"),"MM/dd/yy hh:mm a",null , null));

          tenantDetailsList.add(tenantPage);
        }
      }
      return tenantDetailsList;
    } catch (DatabaseException e) {
      oLog.error("Exception while executing query to get tenant details\"" + e.getCause() + "\"",e);
      throw new PRException(e);
    }
  }

  /**
   * Joins on t.pxTenantid = o.pzTenantId. As a LEFT JOIN it keeps tenants that have no operator,
   * and their aggregated last sign-on is then null.
   */
  private JoinClause generateJoinClause(){
    FieldInfo joinFilterName1 = new FieldInfoImpl("pxTenantid", "tenantID","t");
    FieldInfo joinFilterValue1 = new FieldInfoImpl("pzTenantId", "val", "o");
    Filter joinFilter = new FilterImpl("JF1",joinFilterName1, joinFilterValue1, SQLConstants.FILTEROPERATORS.EQUAL);

    JoinInfo joinInfo1 = new JoinInfoImpl("Data-Admin-Operator-ID", "o", "LEFT JOIN");
    joinInfo1.addJoinCondition(joinFilter);
    joinInfo1.setFilterLogic(joinFilter.getFilterLabel());

    JoinClause joinClause = JoinClauseImpl.getInstance();
    joinClause.addJoinInfo(joinInfo1);
    return joinClause;
  }

  /**
   * Every tenant column is a group-by field, so each tenant yields one row. The only aggregate is
   * MAX(o.pyLastSignOn), the latest sign-on among that tenant's operators.
   */
  private SelectClause generateSelectClause(IPRThread aThread) throws DatabaseException{
    FieldInfo f1 = new FieldInfoImpl("pxCreateDateTime", "pxCreateDateTime", "t");
    // With sort order 1 and a descending sort, the most recently created tenants come first.
    f1.setSortType(SQLConstants.SORT_TYPE.DESC);
    f1.setSortOrder(1);

    FieldInfo f2 = new FieldInfoImpl(DictionaryName.PropertyName.sTenantName, "pyTenantName", "t");
    FieldInfo f3 = new FieldInfoImpl("pyContactEmail", "pyContactEmail", "t");
    FieldInfo f4 = new FieldInfoImpl("pyContactFullName","pyContactFullName","t");
    FieldInfo f5 = new FieldInfoImpl("pyEnabled","pyEnabled","t");
    FieldInfo f6 = new FieldInfoImpl("pxLoginURLHash", "pxLoginURLHash","t");
    FieldInfo f7 = new FieldInfoImpl("pyTenantAdministrator","pyTenantAdministrator","t");
    FieldInfo f8 = new FieldInfoImpl("pyLastSignOn", "pyLastSignOn","o");
    FieldInfo f9 = new FieldInfoImpl("pyLabel", "pyLabel", "t");

    SelectClause sci = SelectClauseImpl.getInstance();
    sci.addAggregateField(f8,SQLConstants.SUMMARY_FUNCTION.MAX);

    sci.addGroupByField(f1);
    sci.addGroupByField(f2);
    sci.addGroupByField(f3);
    sci.addGroupByField(f4);
    sci.addGroupByField(f5);
    sci.addGroupByField(f6);
    sci.addGroupByField(f7);
    sci.addGroupByField(f9);
    return sci;
  }

  @Override
  public String getTenantQualifiedName(String oldTableName){
	  // Uses the fixed default database name to find the database type.
	  return getTenantQualifiedName(oldTableName, "BelvaRex");
  }

  @Override
  public String getTenantQualifiedName(String oldTableName, String dbName){
	  int dbType;
	  try {
		// A DatabaseException here is logged and rethrown as a PRRuntimeException, so callers
		// never get an unqualified name because of a lookup failure.
		dbType = ThreadContainer.get().getDatabase().getDBInfo(dbName).getDatabaseType();
	  } catch (DatabaseException e) {
		oLog.error("Could not determine database type for tenant qualification", e);
		throw new PRRuntimeException(e.getMessage(), e);
	  }
	  return getTenantQualifiedName(oldTableName, dbType);
  }

  @Override
  public String getTenantQualifiedName(String oldTableName, int dbType){
    if (isMT){
      String tenantName = ((IPRRequestor)ThreadContainer.get().getRequestor()).getTenantName();
      int aMaxBytesForIdentifier = getMaxBytesForIdentifier(dbType);
      if (!"shared".equals(tenantName)){
        if (oldTableName.length() > aMaxBytesForIdentifier) {
          oldTableName = oldTableName.substring(0, aMaxBytesForIdentifier);
        }
        return oldTableName + "_" + getTenantUniqueId(tenantName);
      }
    }
    return oldTableName;
  }
  
  // Maximum table name length, before the tenant suffix, for the given database type
  private int getMaxBytesForIdentifier(int dbType) {
    // Types 1, 2 and 3 allow 123 characters and type 6 allows 58; every other type keeps 25.
    int aMaxBytesForIdentifier = 25;
    switch (dbType){
    case 1:
    case 2:
    case 3:
      aMaxBytesForIdentifier = 123;
      break;
      
    case 6:
      aMaxBytesForIdentifier = 58;
      break;
    default: 
      break;
    }
    return aMaxBytesForIdentifier;
  }
  
  /**
   * Returns the unique number of the current requestor's tenant. It returns "" when not in
   * multi-tenant mode, when no thread is bound, for the shared tenant, or when the tenant is not
   * in the cache.
   */
  @Override
  public String getTenantUniqueId(){
    if (isMT){
      PRThread thread = ThreadContainer.get();
      if (thread == null) {
        return "";
      }
      String tenantName = ((IPRRequestor)thread.getRequestor()).getTenantName();
      if (!"shared".equals(tenantName)){
        return getTenantUniqueId(tenantName);
      }
    }
    return "";
  }

  /**
   * @param tenantName the tenant name
   * @return the tenant's unique number, or an empty string if the tenant is unknown
   */
  private String getTenantUniqueId(String tenantName) {
    ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(tenantName);
    if (tenantInfo!=null){
      return tenantInfo.getTenantUniqueNumber();
    }
    return "";
  }

    /**
     * A tenant's name for a table needs qualifying when the table is the one the class maps to in
     * the shared schema: the shared tenant, and a system that is not multi-tenant, never qualify,
     * and a table that is not the class's (a tenant's own copy, say) is left as it is.
     */
    @Override
    public boolean requiresTenantQualification(String aClassName, String aRuleName, String aTableName, String aSchema) throws DatabaseException {
      PRThread thread = ThreadContainer.get();
      // Tenant name, class table and schema are compared only after these cheap checks pass. A
      // null aSchema matches any schema, and both comparisons ignore case.
      if (!isMT || thread == null || "shared".equals(((IPRRequestor)thread.getRequestor()).getTenantName())) {
        return false;
      }
      com.lanritec.belvarex.pub.database.DatabaseTable table = PREngineProvider.getData().getClassMap().getTableName(aClassName, (EngineDatabase)thread.getDatabase());
      return table != null && table.getTableName().equalsIgnoreCase(aTableName)
          && (aSchema == null || aSchema.equalsIgnoreCase(table.getSchemaName()));
    }

    @Override
    public boolean isMultiTenantAdmin(PRThread aThread){
        // The same privilege that deleteTenantData demands before deleting a tenant.
        return aThread.getAuthorization().havePrivilege(aThread, "pxMultiTenantAdmin", "@baseclass", null);
    }

    /**
     * Whether tenant development is enabled through the multitenant/enabletenantdevelopment setting.
     */
    @Override
    public boolean isDevSystem() {
        return PREngineProvider.getExec().getSettings().getAsBoolean("multitenant/enabletenantdevelopment", false);
    }

    /**
     * Reports whether the classes "Rule-" and "Data-" map to different schemas. It stays true
     * unless both classes are found and their schema names match ignoring case, so a lookup
     * failure, which is only logged, also yields true.
     */
    public boolean isSplitSchema() {
        boolean bSplitSchema=true;
        String rulesClass="Rule-";
        String dataClass="Data-";

        try {
            ClassDefinition rulesClassDef=PREngineProvider.getData().getClass(rulesClass);
            ClassDefinition dataClassDef=PREngineProvider.getData().getClass(dataClass);
            if ( (rulesClassDef != null) && (dataClassDef != null)) {
                String rulesSchema=((EngineClassDefinition.I)rulesClassDef).getSchemaName();
                String dataSchema=((EngineClassDefinition.I)dataClassDef).getSchemaName();
                if (rulesSchema.equalsIgnoreCase(dataSchema)) {
                    bSplitSchema=false;
                }
            } else oLog.error("Unable to find class "+rulesClass+" or "+dataClass);
        } catch (DatabaseException e) {
            oLog.error("Unable to determine schema name for class "+rulesClass+" or "+dataClass, e);
        }
        return bSplitSchema;
    }

    /**
     * Given a tenant hash, return Optional.empty if no Context maps to that hash, otherwise
     * return an Optional containing the name of the tenant that owns that hash. Can also return
     * Optional.empty if the context map does not have an associated tenant with a name.
     *
     */
    public Optional<String> getTenantNameFromTenantHash(String tenantHash) {

    	// An unknown hash is answered with an empty Optional, before the tenant cache is
    	// consulted.
    	ContextConfigTuple ccTuple = PREngineProvider.getSession().static_ContextMap().getContextConfig(tenantHash);
    	if (ccTuple == null ) {
    		return Optional.empty();
    	}
    	// Find the tenant Id, then we can get the tenant name.
    	ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoForName(ccTuple.getTenantID());
    	if (tenantInfo==null) {
    		return Optional.empty();
    	}

    	// A tenant without a name also gives an empty Optional, through ofNullable.
    	return Optional.ofNullable(tenantInfo.getTenantName());
    }

}
