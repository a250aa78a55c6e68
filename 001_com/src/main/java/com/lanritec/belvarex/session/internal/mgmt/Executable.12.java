package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ComparePagesAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.application.ApplicationUtils;
import com.lanritec.belvarex.priv.datamodeling.IAppDataModel;
import com.lanritec.belvarex.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.belvarex.priv.datamodeling.pojo.BIAppModelOverride;
import com.lanritec.belvarex.priv.generator.PegaRuleAssemblyUtils;
import com.lanritec.belvarex.priv.newapplication.IBuildApplicationManager;
import com.lanritec.belvarex.priv.newapplication.IGenerateApplicationManager;
import com.lanritec.belvarex.priv.newapplication.IPrepareApplicationManager;
import com.lanritec.belvarex.priv.processengine.ValidationGridUtils;
import com.lanritec.belvarex.priv.recordgeneration.RecordGenerationUtils;
import com.lanritec.belvarex.priv.recordmanagement.IRecordAPI;
import com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.ClusterAPI;
import com.lanritec.belvarex.priv.search.nextgen.FilterValueReferenceResolverAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexAdmin;
import com.lanritec.belvarex.priv.search.nextgen.IndexDelegatorAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.search.nextgen.SearcherAPI;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PDFUtils;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.utils.ContentDispositionHeaderBuilder;
import com.lanritec.belvarex.session.internal.utils.SendFileProcessingException;
import com.lanritec.platform.datamodeling.IAppDataModelManager;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;
import com.lanritec.platform.modules.PRModulesProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{
  protected static final LogHelper oLog = new LogHelper(Executable.class);

  protected final IPRThread mThread;

  /** Used to maintain the scoped contexts of clipboard pages */
  private java.util.Map<String, List<ClipboardPage>> mScopedContexts = null;

  private static boolean gReturnTracebacksToClients;

  private static final ContentDispositionHeaderBuilder mContentDispositionHeaderBuilder;

  @Override
  public String validateSavableAutoPopulateProperty(String aPropName, String aClassName, ClipboardProperty pagesAndClasses)
  {
    // Any failure, checked or not, is logged and rethrown as PRRuntimeException carrying the
    // property name.
    try
    {
      return PREngineProvider.getExec().getAutoPopulateSaver().validateSavableAutoPopulateProperty(this, aPropName, aClassName, pagesAndClasses);
    }
    catch( Exception e )
    {
      String errMsg = "Failed to save auto populated property '" + aPropName + "' : " + e.getMessage();
      oLog.error(errMsg, e);
      throw new PRRuntimeException(errMsg, e);
    }
  }
  
  @Override
  public String validateSavableAutoPopulateProperty(String aPropName, String aClassName)
  {
    // A null pagesAndClasses is passed on to the auto-populate saver as is.
    return validateSavableAutoPopulateProperty(aPropName, aClassName, null);
  }

  @Override
  public IndexerAPI getIndexerAPI()
  {
    return PREngineProvider.getSearch().getRuleIndexer();
  }

  @Override
  public com.lanritec.belvarex.priv.search.nextgen.IndexerAPI getIndexerAPI(IndexType type)
  {
    return PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getIndexer(type);
  }

  @Override
  public IndexDelegatorAPI getIndexer()
  {
    return PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getIndexer();
  }

  @Override
  public IndexAdmin getIndexAdminAPI()
  {
    return PRModulesProvider.get().getPegaSearch().getPegaIndexAdmin();
  }

  @Override
  public BulkIndexUpdateAPI getBulkIndexerAPI(int batchSize)
  {
    return PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getBulkIndexer(batchSize);
  }

  @Override
  public IndexHelperAPI getIndexHelperAPI()
  {
    return PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getIndexHelper();
  }

  @Override
  public SearcherAPI getSearcherAPI() {
    return PRModulesProvider.get().getPegaSearch().getPegaSearchExecutor();
  }

  @Override
  public FilterValueReferenceResolverAPI getFilterValueReferenceResolverAPI() {
    return PRModulesProvider.get().getFilterValueReferenceResolverAPI();
  }

  @Override
  public ClusterAPI getFTSClusterAPI()
  {
    return PREngineProvider.getSearch().getClusterAdmin();
  }

  @Override
  public SettingsAPI getSettingsAPI()
  {
    return PREngineProvider.getSearch().getSettings();
  }

  @Override
  public void reinitializeFTS(NodeSettings settings)
  {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().reinitializeFTS(settings);
  }

  @Override
  public void reinitializeFTS(Options options)
  {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().reinitializeFTS(options);
  }

  @Override
  public void search(ClipboardPage stepPage)
  {
    PREngineProvider.getSearch().getSearcher().search(stepPage);
  }

  @Override
  public Object comparePages(ClipboardPage aPage1, ClipboardPage aPage2, java.util.Map aControl)
  {
    return ComparePagesAPI.comparePagesStub(aPage1, aPage2, aControl);
  }

  @Override
  public RuleMgmtUtils getRuleMgmtUtils()
  {
    return PREngineProvider.getDeploy().getRuleMgmtUtils();
  }

  @Override
  public RecordGenerationUtils getRecordGenerationUtils() {
    return PREngineProvider.getDeploy().getRecordGenerationUtils();
  }

  @Override
  public IPrepareApplicationManager getPrepareApplicationManager()
  {
    return PRModulesProvider.get().getNewApplicationManager().getPrepareApplicationManager();
  }

  @Override
  public IGenerateApplicationManager getGenerateApplicationManager()
  {
    return PRModulesProvider.get().getNewApplicationManager().getGenerateApplicationManager();
  }

  @Override
  public IBuildApplicationManager getBuildApplicationManager()
  {
    return PRModulesProvider.get().getNewApplicationManager().getBuildApplicationManager();
  }

  @Override
  public IRecordAPI getRecordAPIManager()
  {
    return PRModulesProvider.get().getRecordManager().getRecordAPIManager();
  }

  @Override
  public void setPropertyType(ClipboardPage propPage, String fieldSourceContext)
  {
    PRModulesProvider.get().getAppDataModelManager().setPropertyType(this, propPage, fieldSourceContext);
  }

  @Override
  public IAppDataModel getAppDataModel()
  {
    return PRModulesProvider.get().getAppDataModelManager().getAppDataModel();
  }

  @Override
  public String transformDataModelToJSON(ClipboardPage dataModel)
  {
    // A null override means the model is transformed without BI overrides.
    return PRModulesProvider.get().getAppDataModelManager().transformDataModelToJSON(dataModel, null);
  }

  @Override
  public String transformDataModelToJSON(ClipboardPage dataModel, BIAppModelOverride biAppModelOverrides)
  {
    return PRModulesProvider.get().getAppDataModelManager().transformDataModelToJSON(dataModel, biAppModelOverrides);
  }

  @Override
  public ClipboardPage publishBIDataModel()
  {
    // Same as publishing with overrides, but with null for no overrides.
    return publishBIDataModel(null);
  }

  @Override
  public IFieldsDataModelManager getFieldsModelManager()
  {
    return PRModulesProvider.get().getAppDataModelManager().getFieldsModelManager();
  }

  @Override
  public ClipboardPage publishBIDataModel(BIAppModelOverride biAppModelOverrides)
  {
    // The full application data model is read here, converted to JSON with the optional overrides,
    // and sent to BI in one call.
    PegaAPI aTools = (PegaAPI) getThread().getPublicAPI();
    ClipboardPage dataModelPage = getAppDataModel().getApplicationDataModel(aTools, "", "", true);
    IAppDataModelManager appDataModelManager = PRModulesProvider.get().getAppDataModelManager();
    String jsonData = appDataModelManager.transformDataModelToJSON(dataModelPage, biAppModelOverrides);
    PegaBIRestConnectAPI biRestConnector = PRModulesProvider.get().getPegaBIRestConnectAPI();
    ClipboardPage biResponse = biRestConnector.publish(jsonData);
    // The published model is saved only when the BI response code is exactly the string "200". For
    // any other code, the response page is returned and nothing is saved, so callers must inspect
    // it.
    if ("200".equals(biResponse.getString("pyHTTPResponseCode")))
    {
      //The JSON data has been published to BI
      //save the published data model page
      PREngineProvider.getData().saveBIPublishedDataModel(aTools, appDataModelManager.getPublishedDataModelPage());
    }
    return biResponse;
  }

  @Override
  public boolean establishSystemTrustWithBI()
  {
    return PREngineProvider.getData().establishSystemTrustWithBI(getThread());
  }

  @Override
  public ApplicationUtils getApplicationUtils()
  {
    return PREngineProvider.getDeploy().getApplicationUtils();
  }

  @Override
  public ValidationGridUtils getValidationGridUtils()
  {
    return PREngineProvider.getDeploy().getValidationGridUtils();
  }

  @Override
  public void handleLibraryChanges(java.util.Map aLibraryUpdates)
  {
    // A new library utility is created for this thread on each call.
    PREngineProvider.getGen().createLibraryUtility(mThread).handleLibraryChanges(aLibraryUpdates);
  }

  @Override
  public PegaRuleAssemblyUtils getRuleAssemblyUtils()
  {
    return PREngineProvider.getGen().getRuleAssemblyUtils();
  }

  public String getEntryHandle(String aReference)
  {
    return PropertyReferencePool.get(aReference, true).getEntryHandle();
  }

  @Override
  public String entryHandle2Reference(String aEntryHandle)
  {
    return PropertyReference.entryHandle2Reference(aEntryHandle);
  }

  @Override
  public boolean isTracebackDisplayEnabled()
  {
    // This reads a static flag, so the answer is the same for every Executable in the JVM.
    return this.isClientTracebackRenderingEnabled();
  }

  /**
   * Returns whether rendering of tracebacks for client requests is enabled. When true, pega-engine returns
   * tracebacks in HTTP responses to JSON requests from client processes. When false, tracebacks are not
   * returned and client processes will not be able to display traceback information.
   */
  public static boolean isClientTracebackRenderingEnabled()
  {
    return gReturnTracebacksToClients;
  }

  /**
   * Changing this affects all threads at once, because the flag is static and not per requestor.
   */
  public static void setClientTracebackRenderingEnabled(boolean isClientTracebackRenderingEnabled) {
    Executable.gReturnTracebacksToClients = isClientTracebackRenderingEnabled;
  }

  @Override
  public List getHTTPHeaderNames()
  {
    return mThread.getRequestor().getHTTPHeaderNames();
  }

  @Override
  public boolean executeDBAddIndexColumns(String aClassName, List aProperties, StringBuffer aSQL)
  {
    // The thread's database must be an EngineDatabase; any other implementation fails here with a
    // ClassCastException.
    return ((EngineDatabase) mThread.getDatabase()).executeDBAddIndexColumns(aClassName, aProperties, aSQL);
  }

  @Override
  public boolean executeDBAddIndex(String aClassName, String aIndexName, List aProperties, StringBuffer aSQL)
  {
    return ((EngineDatabase) mThread.getDatabase()).executeDBAddIndex(aClassName, aIndexName, aProperties, aSQL);
  }

  @Override
  public boolean executeExtract(String aClassName, String aPurpose, int aBatch, String aIsSchema, String aExtractId,
      String aCreateDate)
  {
    return ((EngineDatabase) mThread.getDatabase()).executeExtract(aClassName, aPurpose, aBatch, aIsSchema,
        aExtractId, aCreateDate);
  }

  @Override
  public boolean executeExtract(String aClassName, String aPurpose, int aBatch, String aIsSchema,
      String aIsManifestSchema, String aExtractId, String aCreateDate)
  {
    return ((EngineDatabase) mThread.getDatabase()).executeExtract(aClassName, aPurpose, aBatch, aIsSchema,
        aIsManifestSchema, aExtractId, aCreateDate);
  }

  @Override
  public void executeCommandLineExtract(String[] args, PRThread thread)
  {
    PREngineProvider.getData().executeCommandLineExtract(args, thread);
  }

  @Override
  public void clearExtractXSDCache(String pxInsHandle, PRThread thread)
  {
    PREngineProvider.getData().clearExtractXSDCache(pxInsHandle, thread);
  }

  /**
   * Runs the activity of a CEP event action. The first three action params hold the class name, the activity
   * name and the access group; any further params are passed to the activity as parameters.
   */
  @Override
  public void executeCEPEventAction(ClipboardPage actionPage)
  {
    // Nothing runs when the page has no .pyActionParams; a CEP action without params is silently
    // ignored.
    ClipboardProperty actionParams = actionPage.getIfPresent(".pyActionParams");
    if( actionParams != null )
    {
      // Clipboard page lists are 1-based, so values 1, 2 and 3 are the class name, activity name
      // and access group, in that fixed order.
      String className = actionParams.getPageValue(1).getString(".pyActionParamValue");
      String activityName = actionParams.getPageValue(2).getString(".pyActionParamValue");
      String accessGroup = actionParams.getPageValue(3).getString(".pyActionParamValue");
      StringMap map = new HashStringMap();
      map.putString("pxObjClass", "Rule-Obj-Activity");
      map.putString("pyClassName", className);
      map.putString("pyActivityName", activityName);
      ClipboardPage currentPage = findPage("pyWorkPage");
      ParameterPage paramPage = new ParameterPage();
      // Params after the first three become activity parameters. For a list of size 5, entries 4
      // and 5 are copied and the loop ends at i == size.
      if( actionParams.size() > 3 )
      {
        for( int i = 4; i <= actionParams.size(); i++ )
        {
          ClipboardPage actionParamPage = actionParams.getPageValue(i);
          String name = actionParamPage.getStringIfPresent(".pyActionParamName");
          // Entries with a missing or blank name are skipped so no parameter is keyed by an empty
          // string.
          if( name == null || "".equals(name.trim()) )
          {
            continue;
          }
          paramPage.putString(name, actionParamPage.getString(".pyActionParamValue"));
        }
      }
      // With a blank or missing access group, the activity runs directly on this executable under
      // the caller's current rulesets and roles.
      if( accessGroup != null && !"".equals(accessGroup.trim()) )
      {
        IAuthorization auth = (IAuthorization) getThread().getAuthorization();
        // The current ruleset list and roles are captured first so the finally block can restore
        // them, whether the activity succeeds or throws.
        List origRSL = auth.getRuleSets().toListOfStrings();
        List origRoleList = new ArrayList(auth.getRoles());
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap keys = smFactory.acquire();
        keys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
        keys.putString("pyAccessGroup", accessGroup);
        ClipboardPage agDef = null;
        IExecutable executable = null;
        try
        {
          // If the access group record is not found, agDef is null and the activity is not run at
          // all; the authorization is still restored in finally.
          agDef = getDatabase().open(keys, false);
          smFactory.release(keys);
          if( agDef != null )
          {
            ClipboardProperty roleListProp = agDef.getIfPresent(".pyUserRoles");
            List loadingRoleList = new ArrayList();
            if( roleListProp != null )
            {
              // roleListProp is a 1-based clipboard list, hence i + 1 while the loop counts from
              // 0.
              for( int i = 0; i < roleListProp.size(); i++ )
              {
                loadingRoleList.add(roleListProp.getStringValue(i + 1));
              }
              // The role list is only replaced when the access group defines roles; otherwise the
              // caller's roles stay in effect for the activity.
              auth.alterRoleList(4, loadingRoleList);
            }
            // The ruleset list is derived from the access group record, so the activity resolves
            // rules against that group's rulesets rather than the caller's.
            RulesetList RSLlistAsRSS = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForAccessGroup(getThread(), agDef);
            if( RSLlistAsRSS != null )
            {
              List loadingRuleSetList = new ArrayList(RSLlistAsRSS.size());
              for( int i = 0; i < RSLlistAsRSS.size(); i++ )
              {
                loadingRuleSetList.add(RSLlistAsRSS.get(i).toString());
              }
              auth.alterRuleSetList(4, loadingRuleSetList, false);
            }
            // The activity runs on a separate executable instance from the thread. The finally
            // block pops it so the pushed frame does not outlive this call.
            executable = PREngineProvider.getSession().getExecutableInstance((IPRThread) getThread());
            executable.doActivity(map, currentPage, paramPage);
          }
        }
        catch( DatabaseException e )
        {
          // Checked failures are rethrown unchecked, with the access group name, because the
          // interface method declares no checked exceptions.
          throw new PRRuntimeException("Database exception while opening access group " + accessGroup, e);
        }
        catch( PRException e )
        {
          throw new PRRuntimeException("Exception while reading ruleset list from access group " + accessGroup, e);
        }
        finally
        {
          // executable is only non-null once the instance was obtained, so a failure while opening
          // the access group or reading its ruleset list does not pop a frame that was never
          // pushed.
          if( executable != null )
          {
            executable.pop();
          }
          // The saved lists are restored after the pop, undoing the access group switch for the
          // rest of the thread.
          auth.alterRuleSetList(4, origRSL);
          auth.alterRoleList(4, origRoleList);
          if( agDef != null )
          {
            // The opened access group page is removed so it does not stay on the clipboard after
            // the action.
            agDef.removeFromClipboard();
          }
        }
      }
      else
      {
        doActivity(map, currentPage, paramPage);
      }
    }
  }

  /**
   * Finds the current contents of an arbitrary scoped step context.
   */
  @Override
  public ClipboardPage getScopedStepContextIfPresent(String aContext)
  {
    ClipboardPage scopeStepContext = null;
    if( mScopedContexts != null )
    {
      // Each context name maps to a stack whose element 0 is the current entry. The result is null
      // when no contexts exist, the name is unknown, or its stack is empty.
      List<ClipboardPage> stack = mScopedContexts.get(aContext);
      if( stack != null && stack.size() > 0 )
      {
        scopeStepContext = stack.get(0);
      }
    }
    return scopeStepContext;
  }

  @Override
  public PDFUtils getPDFUtils() {
    return ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).ctorPDFUtils();
  }

  /**
   * Send a File to the client
   *
   * @param aFile - The file to be sent.
   * @param aDeleteFile - Set to true if the file is to be deleted after send.
   * @param aHttpHeaders - Http headers to pass to the client
   * @param aSendForDownload - Set to true if you need the file to be downloaded, false otherwise (file receivers).
   *
   * @return string null on files with no issues and string containg the errormessage on issues with file send.
   */
  @Override
  public String sendFile(PRFile aFile, boolean aDeleteFile, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    // Failures are reported as a returned message, not an exception; null means the file was
    // queued for sending.
    if( null == aFile )
    {
      return "Invalid file. File reference cannot be null";
    }
    if( !aFile.exists() )
    {
      return "Invalid file. File " + aFile.getAbsolutePath() + " doesn't exist";
    }

    // Headers are written to the requestor's pyHTTPResponseHeaders page and the file path to the
    // thread page; the response is produced later from these values, not here.
    ClipboardPage objHeadersPage = mThread.getRequestorPage().getProperty("pyHTTPResponseHeaders").getPageValue();
    ClipboardPage cpThreadPage = mThread.getThreadPage();

    /* Send file with additional http headers , else if user wants to download send it as octet stream, else just send the file without headers */
    if( aHttpHeaders != null )
    {
      for( Iterator it = aHttpHeaders.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry header = (Map.Entry) it.next();
        // Each map entry is cast to String for key and value, so the map must hold only string
        // keys and values.
        objHeadersPage.putString((String) header.getKey(), (String) header.getValue());
      }
      cpThreadPage.putString("pyReturnFile", aFile.getAbsolutePath());
    }
    else if( aSendForDownload )
    {
      objHeadersPage.putString("contentType", "application/octet-stream");
      String contentDispositionHeader = null;
      try
      {
        // If the header cannot be built, the error is only logged and ContentDisposition is stored
        // as null; the download still proceeds.
        contentDispositionHeader = mContentDispositionHeaderBuilder.build(aFile.getName());
      }
      catch( SendFileProcessingException e )
      {
        oLog.error(e);
      }
      objHeadersPage.putString("ContentDisposition", contentDispositionHeader);
      objHeadersPage.putString("FileDownload", aFile.getAbsolutePath());
      // This marker on the thread page selects download handling instead of pyReturnFile.
      cpThreadPage.putString("pyXMLStream", "File Download");
    }
    else
    {
      cpThreadPage.putString("pyReturnFile", aFile.getAbsolutePath());
    }

    /* If delete is requested, add it to FileDownload_PostAction */
    if( aDeleteFile )
    {
      cpThreadPage.putString("FileDownload_PostAction", "delete");
    }

    return null;
  }
}
