package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IClusterManagementAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * The parent class for all the Management APIs. 
 *
 */
public abstract class AbstractManagementAPI
{
  private static final String VERSION = ModuleVersion.register("$Id: AbstractManagementAPI.java 207732 2016-08-12 11:14:45Z DevUserThree $");

  public static final String ERROR_MESSAGE = "Not enough privilege to execute";

  private static final LogHelper O_LOG = new LogHelper(AbstractManagementAPI.class);

  public static final String LINKS = "_links";

  public static final String HREF = "href";

  public static final String SELF = "self";

  public static final String TEMPLATED = "templated";

  protected static final String TRUE = "true";

  public static final String METHOD = "method";

  protected static final String GET = "GET";

  protected static final String DELETE = "DELETE";

  protected static final String POST = "POST";
  
  public static final String ALL = "all";
  
  public static final String API_VERSION = "v1";

  enum OPERATION
  {
    GET(AbstractManagementAPI.GET),

    POST(AbstractManagementAPI.POST),

    DELETE(AbstractManagementAPI.DELETE);

    String name = null;

    private OPERATION(String aName)
    {
      name = aName;
    }

  }

  public static final String URL_CACHES_BASE           = "/api/" + API_VERSION + "/nodes/%s/caches";
  
  public static final String URL_DATA_PAGE_CACHE_BASE  = "/api/" + API_VERSION + "/nodes/%s/caches/declarative_page";

  public static final String URL_APP_CENTRIC_CACHE_BASE = "/api/" + API_VERSION + "/nodes/%s/caches/aba";
  
  public static final String URL_DATA_PAGE_RULESET_LIST_HASHES = "/api/" + API_VERSION + "/nodes/%s/caches/declarative_page/ruleset_list_hashes";

  public static final String URL_DATA_PAGE_CACHE_CLEAR  = "/api/" + API_VERSION + "/nodes/%s/caches/declarative_page/clear";
  
  public static final String URL_APP_CENTRIC_CACHE_CLEAR = "/api/" + API_VERSION + "/nodes/%s/caches/aba/clear";

  public static final String URL_NODE_PAGE = "/api/" + API_VERSION + "/nodes/%s/caches/declarative_page/nodepages/%s";

  public static final String URL_NODE_PAGES_LIST = "/api/" + API_VERSION + "/nodes/%s/caches/declarative_page/nodepages";

  public static final String URL_PAGEDEF_LIST = "/api/" + API_VERSION + "/nodes/%s/caches/declarative_page/pagedefinitions";

  public static final String URL_PAGEDEF = "/api/" + API_VERSION + "/nodes/%s/caches/declarative_page/pagedefinitions/%s";

  public static final String URL_RULE_CACHE_BASE = "/api/" + API_VERSION + "/nodes/%s/caches/rule";

  public static final String URL_RULE_CACHE_RULE_TYPE_SUMMARY = "/api/" + API_VERSION + "/nodes/%s/caches/rule/rule_types/%s";

  public static final String URL_RULE_CACHE_INSTANCES_FOR_RULETYPE = "/api/" + API_VERSION + "/nodes/%s/caches/rule/rule_types/%s/instances";

  public static final String URL_RULE_CACHE_INSTANCES_FOR_RULETYPE_AND_NAME = "/api/" + API_VERSION + "/nodes/%s/caches/rule/rule_types/%s/instances/?filterby=%s";

  public static final String URL_RULE_CACHE_CLEAR = "/api/" + API_VERSION + "/nodes/%s/caches/rule/clear";

  public static final String URL_RULE_CACHE_DELETE_AN_INSTANCE = "/api/" + API_VERSION + "/nodes/%s/caches/rule/instances/%s";

  public static final String URL_POOL_BASE = "/api/" + API_VERSION + "/nodes/%s/pools";

  public static final String URL_REQUESTORPOOL = "/api/"+ API_VERSION + "/nodes/%s/pools/requestor";

  public static final String URL_REQUESTORPOOL_CLEAR = "/api/"+ API_VERSION + "/nodes/%s/pools/requestor/clear";

  public static final String URL_REQUESTORPOOL_MEMBERS = "/api/"+ API_VERSION + "/nodes/%s/pools/requestor/members";
  
  public static final String URL_REQUESTORPOOL_DELETE_MEMBER = "/api/"+ API_VERSION + "/nodes/%s/pools/requestor/members/%s";

  public static final String NODE_PAGE_DETAILS = "nodePageDetails";

  public static final String INSTANCES_FOR_A_RULE_TYPE = "instancesForRuleType";

  public static final String DELETE_AN_INSTANCE = "deleteAnInstanceFromCache";

  public static final String NODE_IDENTIFIER = "{nodeId}";

  public static final String CLEAR = "clear";

  public static final String PAGE_DEFINITION_DETAILS = "pageDefinitionDetails";
  
  public static final String CLEAR_ALL_REQUESTOR_POOLS = "clearAllPools";

  public static final String CLEAR_ONE_REQUESTOR_POOL = "clearASinglePool";
  
  /**
   * A single mapper is shared by all instances and threads. It is configured again on every
   * getJSONString call.
   */
  private static ObjectMapper mObjectMapper = new ObjectMapper();
  
  private ClusterRemoteExecutor remoteExecutor;
  
  /* the ID of the node in which the code is presently being executed*/
  protected String mCurrentNodeID;
  
  private SystemOperationsAuthHandlerDelegate mAuthHandler;
  
  /**
   * The value is a number of seconds. The default is 30, and the bounds keep it between 30 and
   * Integer.MAX_VALUE, so it can never be set below 30.
   */
  protected static final EnvironmentSetting<Integer> JOB_TIMEOUT_FROM_DSS_SETTING = EnvironmentSettings.env("systemoperations/job/timeoutinsecond", 30, EnvironmentSettings.describe("Timeout in seconds for system operations jobs"),
     EnvironmentSettings.bounded(30, Integer.MAX_VALUE));
  
  /**
   * Uses the default authorization handler.
   * @param executor
   */
  AbstractManagementAPI(ClusterRemoteExecutor executor)
  {
    remoteExecutor = executor;
    mAuthHandler = SystemOperationsAuthHandlerDelegate.getInstance();
  }
  
  AbstractManagementAPI(ClusterRemoteExecutor executor, SystemOperationsAuthHandlerDelegate authHandler, String currentNodeID)
  {
    remoteExecutor = executor;
    mCurrentNodeID = currentNodeID;
    mAuthHandler = authHandler;
  }
  
  /**
   * Uses the default authorization handler.
   */
  AbstractManagementAPI(ClusterRemoteExecutor executor, String currentNodeID)
  {
    remoteExecutor = executor;
    mCurrentNodeID = currentNodeID;
    mAuthHandler = SystemOperationsAuthHandlerDelegate.getInstance();
  }

  SystemOperationsDistributedExecutor getExecutor(int timeoutInSeconds)
  {
    // The configured timeout is handed to the executor alongside the per-job timeout, so each
    // executor has both values.
    int jobTimeoutFromDss = PRModulesProvider.get().getEnvironment().getConfiguration().get(JOB_TIMEOUT_FROM_DSS_SETTING);
    ServiceDiscovery serviceDiscovery = PRModulesProvider.get().getServiceDiscovery();
    return new SystemOperationsDistributedExecutorImpl(timeoutInSeconds, jobTimeoutFromDss, remoteExecutor, serviceDiscovery);
  }

  protected SystemOperationsAuthHandlerDelegate getAuthorizationHandler()
  {
    return mAuthHandler;
  }
  
  /**
   * Execute an operation on one node, but get the result back
   * 
   * @param aNodeId
   * @param remoteJobInfo
   * 
   * @return A ResultFromOneNode containing the result of the job. The result is blocked on, until it is (soon) available. To check for this use the isFailed method to see if the result is failed or succeeded.
   */
  protected <T extends SystemOperationsJobInput, R extends Serializable> ResultFromOneNode<R> executeOnOneNode(String aNodeId, JobInformation<T, R> remoteJobInfo)
  {
    // This path runs no access or upgrade checks; callers must do them first.
    return getExecutor(remoteJobInfo.getJobTimeoutInSeconds()).executeOnOneNodeInCluster(remoteJobInfo.getJobClass(), remoteJobInfo.getJobInput(), aNodeId);
  }
  
  /**
   * Execute an operation on one node based on the applicability predicate logic
   * 
   * @param remoteJobInfo
   * @param tester
   * 
   * @return A ResultFromOneNode containing the result of the job. The result is blocked on, until it is (soon) available.
   */
  protected <T extends SystemOperationsJobInput, R extends Serializable> ResultFromOneNode<R> executeOnOneNodeBasedOnRequestorId(JobInformation<T, R> remoteJobInfo, ApplicabilityPredicate tester)
  {
    // This path also runs no access or upgrade checks before the job is submitted.
    return getExecutor(remoteJobInfo.getJobTimeoutInSeconds()).executeOnOneNodeBasedOnRequestorId(remoteJobInfo.getJobClass(), remoteJobInfo.getJobInput(), tester);
  }
  
  /**
   * Execute an operation on selected nodes, but get the results back
   * 
   * @param nodeIds
   * @param remoteJobInfo
   * @return A map of node identifier to ResultFromOneNode. All results are blocked on, until it is (soon) available. To check for this use the isFailed method to see if the result is failed or succeeded.
   */
  <T extends SystemOperationsJobInput, R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnSelectedNodes(Set<String> nodeIds, JobInformation<T, R> remoteJobInfo)
  {
    return executeOnSelectedNodes(nodeIds, remoteJobInfo, false);
  }
  
  <T extends SystemOperationsJobInput, R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnSelectedNodes(Set<String> nodeIds, JobInformation<T, R> remoteJobInfo, boolean skipSecurityCheck)
  {
    if ( !skipSecurityCheck )
    {
      checkSecurity(remoteJobInfo.getOperation());
    }
    
    // The upgrade check always runs, even when skipSecurityCheck is true.
    checkUpgrade(remoteJobInfo.getOperation());
    // checking cluster security if number of nodes is greater than 1.
    if (nodeIds.size() > 1)
    {
       checkClusterSecurity(remoteJobInfo.getOperation());
    }
    
    return getExecutor(remoteJobInfo.getJobTimeoutInSeconds()).executeOnSelectedNodesInCluster(remoteJobInfo.getJobClass(), remoteJobInfo.getJobInput(), nodeIds);
  }
  
  /**
   * Execute an operation in all nodes, but get the results back
   * 
   * @param remoteJobInfo
   * @return A map containing the job results in all nodes.
   */
  <T extends SystemOperationsJobInput, R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnAllNodes(JobInformation<T, R> remoteJobInfo)
  {
    return executeOnAllNodes(remoteJobInfo, false);
  }
  
  /**
   * Unlike executeOnSelectedNodes, this method never runs the upgrade check.
   */
  protected <T extends SystemOperationsJobInput, R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnAllNodes(JobInformation<T, R> remoteJobInfo, boolean skipSecurityCheck)
  {
    if ( !skipSecurityCheck )
    {
      checkSecurity(remoteJobInfo.getOperation());
    }
    // getNodesInCluster never needs the cluster security check
    if (remoteJobInfo.getOperation() != IClusterManagementAPI.ClusterMgmt.getNodesInCluster)
    {
      // getSystemState skips the cluster security check only when skipSecurityCheck is true.
      if (remoteJobInfo.getOperation() != IClusterManagementAPI.ClusterMgmt.getSystemState || !skipSecurityCheck)
      {
         checkClusterSecurity(remoteJobInfo.getOperation());
      }
    }
    
    return getExecutor(remoteJobInfo.getJobTimeoutInSeconds()).executeOnAllNodesInCluster(remoteJobInfo.getJobClass(), remoteJobInfo.getJobInput());
  }

  <T extends SystemOperationsJobInput, R extends Serializable> SystemOperation getAPIOperationName(JobInformation<T, R> remoteJobInfo){
    return remoteJobInfo.getOperation();
  }

  /**
   * A null operation counts as enabled during an upgrade, so checkUpgrade lets it through.
   */
  boolean isDisabled(SystemOperation operationName)
  {
    if (operationName == null)
    {
      return false;
    }
    return getAuthorizationHandler().isUnAuthorizedDuringUpgrade(operationName);
  }
  
  /**
   * A null operation never has access, so checkSecurity rejects it.
   */
  public boolean haveAccess(SystemOperation operationName)
  {
    if (operationName == null)
    {
      return false;
    }
    return getAuthorizationHandler().haveAccess(operationName);
  }
  
  /**
   * A null operation never has cluster access, so checkClusterSecurity rejects it.
   */
  public boolean haveClusterAccess(SystemOperation operationName)
  {
    if (operationName == null)
    {
      return false;
    }
    return getAuthorizationHandler().haveClusterAccess(operationName);
  }

  void checkSecurity(SystemOperation operationName)
  {
    if (!haveAccess(operationName))
    {
      throw new SystemOperationsException(ERROR_MESSAGE);
    }
  }
  
  void checkUpgrade(SystemOperation operationName)
  {
    if (isDisabled(operationName))
    {
      throw new SystemOperationsException("This operation has been disabled as the system is currently being upgraded");
    }
  }
  
  void checkClusterSecurity(SystemOperation operationName)
  {
    if (!haveClusterAccess(operationName))
    {
      throw new SystemOperationsException(ERROR_MESSAGE);
    }
  }

  /**
   * Submit an operation on one node, but get the result back
   * 
   * @param aNodeId
   * @param remoteJobInfo
   * @return A future containing the result of the job. The future can be blocked on, until it is (soon) available.
   */
  <T extends SystemOperationsJobInput, R extends Serializable> ListenableFuture<R> submitOnOneNode(JobInformation<T, R> remoteJobInfo, String aNodeId)
  {
    checkSecurity(remoteJobInfo.getOperation());
    return getExecutor(remoteJobInfo.getJobTimeoutInSeconds()).submitJobOnOneNode(remoteJobInfo.getJobClass(), remoteJobInfo.getJobInput(), aNodeId);
  }

  void logDebugMessage(String aMessage)
  {
    if ( O_LOG.isDebugEnabled() )
    {
      O_LOG.debug(aMessage);
    }
  }
  
  String getCurrentNodeID()
  {
    return mCurrentNodeID;
  }
  
  void setCurrentNodeID(String nodeID)
  {
    mCurrentNodeID = nodeID;
  }

  
  /**
   * Generates JSON string for the POJO
   * 
   * @param object - POJO
   * @return string which corresponds to JSON string of the passed POJO in
   * @throws PRRuntimeException if the object cannot be converted
   */
  public static String getJSONString(Object object)
  {
    try
    {
      // Without this setting, Jackson throws when the object has no serializable properties. With
      // it, such an object becomes "{}".
      mObjectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
      String jSONString = mObjectMapper.writeValueAsString(object);
      return jSONString;
    }
    catch (JsonProcessingException e)
    {
      // The failure is logged with the object and then rethrown unchecked, so callers never get a
      // null string back.
      O_LOG.error(e, "Failed to convert the Object to Json. Object [%s]", object);
      throw new PRRuntimeException(e);
    }

  }

  /**
   * To get the links that can be used to access the resource.
   * 
   * @param formattedURL - String type for formatted URL.
   * @param operation - Object type for the operation to be performed on link.
   * @param arguments - values for the URL placeholders; each one is URL-encoded
   * @return JSONObject
   */
  public static JSONObject getSelfLink(String formattedURL, OPERATION operation, String...arguments)
  {
    JSONObject self = new JSONObject();
    // When arguments is null, the format is given a null array, so the URL must have no
    // placeholders. For example, URL_POOL_BASE with "node 1" gives "/api/v1/nodes/node%201/pools"
    // if encodeURL turns the space into %20.
    String[] encodedArguments = null;
    if(arguments != null)
    {
      encodedArguments = new String[arguments.length];
      for(int i=0; i<arguments.length; i++ )
      {
        // Each value is URL-encoded before it is formatted in, so a slash or space inside an id
        // cannot change the path.
        encodedArguments[i] = StringUtils.encodeURL(arguments[i]);
      }
    }
    self.put(HREF, String.format(formattedURL, (Object[])encodedArguments));
    // The URL is already filled in, so the link is always marked as not templated.
    self.put(TEMPLATED, "false");
    self.put(METHOD, operation.name);
    JSONObject links = new JSONObject();
    // The self entry is wrapped under SELF, and the caller receives the links object, not the self
    // object.
    links.put(SELF, self);    
    return links;
  }
}
