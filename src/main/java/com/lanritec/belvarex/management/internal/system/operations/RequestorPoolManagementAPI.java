/*
 * Reads and clears requestor pools on cluster nodes, returning the results either as clipboard
 * pages or as JSON string results. Each operation builds a JobInformation from a job class and an
 * input, checks access and node id with inherited validation helpers, then sends the job through
 * the base class's executeOnNode or executeOnAllNodes. On the clipboard path, details lists are
 * sorted with gResultComparator and copied into .pxResults child pages, and each failure becomes a
 * .pyRequestorPoolErrorInfo entry holding a node id and a message. The isMT flag is fixed at
 * construction and decides both the tenant name put into job inputs and whether package names are
 * cut at a colon.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.dto.RequestorPoolClearResult;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorPoolClearJSONJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorPoolClearJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorPoolDetailsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RequestorPoolClearJSONJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RequestorPoolClearJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RequestorPoolDetailsJSONJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RequestorPoolDetailsJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IRequestorPoolManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.RequestorPoolDetailsDTO;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class RequestorPoolManagementAPI extends AbstractOperationsAPI implements IRequestorPoolManagementAPI
{
   public static final String PY_CLEARED_POOL_COUNT = "pyClearedPoolCount";
   public static final String PY_UN_CLEARED_POOL_COUNT = "pyUnClearedPoolCount";
   public static final String SERVICE_PACKAGE_NAME = "pyServicePackageName";
   public static final String PX_RESULTS = ".pxResults";
   /**
    * When true, job inputs carry the current requestor's tenant name instead of "shared", and
    * getQualifiedPackageName returns names unchanged.
    */
   private boolean isMT = false;
   public static final String ERROR_DETAILS = "Failed to get requestor pool details.";
   public static final String ERROR_INFO_PROP = ".pyRequestorPoolErrorInfo";
   public static final String ERROR_MESSAGE = "pyErrorMessage";
   public static final String NODE_ID = "pyNodeId";
   public static final String SERVICE_PACKAGE_CANNOT_BE_BLANK = "Service package name cannot be blank";

   /**
    * executor and currentNodeID go to the base class; isMT cannot be changed afterwards.
    */
   public RequestorPoolManagementAPI(final ClusterRemoteExecutor executor,final boolean isMT,final String currentNodeID)
   {
      super(executor, currentNodeID);
      this.isMT = isMT;
   }

   /**
    * Returns a page in every case: "All Nodes" delegates to the cluster-wide overload, otherwise
    * the details job runs on one node. A validation failure puts its own message on the page and
    * logs at debug, while remote and execution failures put ERROR_DETAILS and log at error.
    */
   @Override
   public ClipboardPage getRequestorPoolInfo(final String aNodeId)
   {
      // Create Job to call
      final JobInformation<RequestorPoolDetailsJobInput, ArrayList<RequestorPoolDetailsDTO>> requestorPoolDetailsJobInfo = createNewJobForRequestorPoolDetail();

      // The comparison ignores case, so "all nodes" also takes the cluster-wide path.
      if("All Nodes".equalsIgnoreCase(aNodeId)){
         return getRequestorPoolInfo();
      }
      // Starts empty so that populateClipboardPage still runs, and writes no rows, when validation
      // or execution throws.
      ArrayList<RequestorPoolDetailsDTO> requestorPoolDetailsList = new ArrayList<>();
      final ClipboardPage page = acquireClipboardPage();
      try
      {
         // validations
         validateAccess(requestorPoolDetailsJobInfo);
         // If validateAccess throws, the node id is never checked, so only the access message
         // reaches the page.
         validate_NodeId(aNodeId);

         requestorPoolDetailsList = executeOnNode(requestorPoolDetailsJobInfo,aNodeId);
      }
      catch (OperationsValidationException e)
      {
         addMessageToClipboardPage(page, e.getMessage(), aNodeId);
         oLog.debug(e, "Exception occured while getting requestor pool details from node %s", aNodeId);
      }
      catch ( OperationsSingleNodeRemoteException | OperationsJobExecutionException e)
      {
         addMessageToClipboardPage(page, ERROR_DETAILS, aNodeId);
         oLog.error( e, "Exception occured while getting requestor pool details from node %s", aNodeId);
      }
      populateClipboardPage(page, requestorPoolDetailsList);
      return page;
   }

   /**
    * Groups the selected rows by node and runs one clear job per node. For example, rows (n1,A),
    * (n1,B), (n2,A) give two jobs, n1 with [A,B] and n2 with [A], and every per-package result
    * from both is summarised into a new page.
    */
   @Override
   public ClipboardPage clearRequestorPools(final ClipboardPage aPage)
   {
      final ArrayList<RequestorPoolClearResult> resultList = new ArrayList<>();
      for (final Map.Entry<String, List<String>> entry : getServicePackagesGroupByNodeId(aPage).entrySet())
      {
         resultList.addAll(clearServicePackageOnNode(entry.getKey(), entry.getValue()));
      }
      // The ArrayList<RequestorPoolClearResult> argument selects the clear-result summary
      // overload, not the details sort.
      return processResultList(resultList);
   }
   /**
    * Cluster-wide form of the details read. Validation or execution failure adds one entry keyed
    * "All Nodes". Otherwise each node's list is merged when that node succeeded, and each failed
    * node gets its own ERROR_DETAILS entry under its node id.
    */
   protected ClipboardPage getRequestorPoolInfo(){
      final JobInformation<RequestorPoolDetailsJobInput, ArrayList<RequestorPoolDetailsDTO>> requestorPoolDetailsJobInfo = createNewJobForRequestorPoolDetail();
      Map<String, ResultFromOneNode<ArrayList<RequestorPoolDetailsDTO>>> jobResult = null;
      final ClipboardPage page = acquireClipboardPage();
      final List<RequestorPoolDetailsDTO> poolDetails = new ArrayList<>();
      try
      {
         // validations
         validateAccess(requestorPoolDetailsJobInfo);
         jobResult = executeOnAllNodes(requestorPoolDetailsJobInfo,true);
      }
      catch (OperationsValidationException e)
      {
         addMessageToClipboardPage(page, e.getMessage(), "All Nodes");
         oLog.debug(e, "Exception occured while getting requestor pool details from all nodes");
      }
      catch (SystemOperationsException e)
      {
         addMessageToClipboardPage(page, "Failed to get requestor pool details from all nodes.", "All Nodes");
         oLog.error( e, "Exception occured while getting requestor pool details from all nodes");
      }
      // jobResult stays null when either catch ran, leaving only the page-level error entry and an
      // empty .pxResults.
      if(jobResult != null){

         for(final Map.Entry<String,  ResultFromOneNode<ArrayList<RequestorPoolDetailsDTO>>> entry: jobResult.entrySet()){
            // add all successful results irrespective of the node availability
            if(entry.getValue().isOperationSuccess() && !((Object) entry.getValue().getResultObject() instanceof String)){
               poolDetails.addAll(entry.getValue().getResultObject());
            }
            else{
               oLog.error("Failed to get Requestor pool details from Node [%s], Error [%s]", entry.getKey(), entry.getValue().getResultObject());
               addMessageToClipboardPage(page, ERROR_DETAILS, entry.getKey());
            }
         }
      }
      populateClipboardPage(page, poolDetails);
      return page;
   }
   /**
    * Orders the list with processResultList, then appends one child page per DTO to .pxResults.
    * Numeric fields are stored as text through String.valueOf, and the service package name goes
    * through getQualifiedPackageName.
    */
   protected void populateClipboardPage(final ClipboardPage page, final List<RequestorPoolDetailsDTO> resultObject) {
      final ClipboardProperty resultProperty = page.getProperty(PX_RESULTS);
      for (final RequestorPoolDetailsDTO detail : processResultList(resultObject))
      {
         final ClipboardPage poolDetailPage = acquireClipboardPage();
         poolDetailPage.putString("pyAccessGroupName",detail.getAccessGroupName());
         poolDetailPage.putString("pyActiveCount", String.valueOf(detail.getActiveCount()));
         poolDetailPage.putString("pyIdleCount", String.valueOf(detail.getIdleCount()));
         poolDetailPage.putString("pyLastAccessDateTime", detail.getLastAccessTime());
         poolDetailPage.putString("pyLongestWait", String.valueOf(detail.getLongestWaitTime()));
         poolDetailPage.putString("pyMaxActiveTime", String.valueOf(detail.getMaxActiveCount()));
         poolDetailPage.putString("pyMaxIdle", String.valueOf(detail.getMaxIdleCount()));
         poolDetailPage.putString("pyMaxWait", String.valueOf(detail.getMaxWaitTime()));
         poolDetailPage.putString("pyMostActiveCount", String.valueOf(detail.getMostActiveCount()));
         poolDetailPage.putString("pyMostIdleCount", String.valueOf(detail.getMostIdleCount()));
         poolDetailPage.putString(SERVICE_PACKAGE_NAME, getQualifiedPackageName(detail.getServicePackageName()));
         poolDetailPage.putString("pyServicePackageInsName", String.valueOf(detail.getServicePackageInsName()));
         poolDetailPage.putString("pyTenantName", detail.getTenantName());
         poolDetailPage.putString("pyTimeoutCount", String.valueOf(detail.getTimeoutCount()));
         poolDetailPage.putString("pyApplicationName", detail.getApplicationInfo());
         poolDetailPage.putString("pyNodeId", detail.getNodeId());
         resultProperty.add(poolDetailPage);
      }
   }
   /**
    * Returns the argument itself after ordering it with gResultComparator, so the caller's list is
    * reordered as well.
    */
   protected List<RequestorPoolDetailsDTO> processResultList(final List<RequestorPoolDetailsDTO> resultObject) {
      Collections.sort(resultObject, gResultComparator);
      return resultObject;
   }

   /**
    * Every page this class creates (result pages, error entries and detail rows) is obtained here.
    */
   protected ClipboardPage acquireClipboardPage() {
      return ClipboardPageFactory.acquire();
   }

   /**
    * The tenant is "shared" unless isMT is set, in which case it is read from the current thread's
    * requestor, cast to IPRRequestor. The job class comes from an overridable getter.
    */
   protected JobInformation<RequestorPoolDetailsJobInput, ArrayList<RequestorPoolDetailsDTO>> createNewJobForRequestorPoolDetail() {
      String tenantName = "shared";
      if(isMT){
         tenantName = ((IPRRequestor)ThreadContainer.get().getRequestor()).getTenantName();
      }
      final JobInformation<RequestorPoolDetailsJobInput, ArrayList<RequestorPoolDetailsDTO>> JI = new JobInformation<RequestorPoolDetailsJobInput, ArrayList<RequestorPoolDetailsDTO>>(getRequestorPoolDetailsJobClass(), new RequestorPoolDetailsJobInput(tenantName));
      JI.setOperation(RequestorPoolMgmt.getRequestorPoolInfo);
      return JI;
   }

   protected Class getRequestorPoolDetailsJobClass() {
      return RequestorPoolDetailsJob.class;
   }

   /**
    * Uses the same tenant rule as the clipboard job, but with a fixed JSON job class and the
    * getAllRequestorPools operation.
    */
   protected JobInformation<RequestorPoolDetailsJobInput, JSONObject> createNewJobForRequestorPoolDetailJSONResult() {
      String tenantName = "shared";
      if(isMT){
         tenantName = ((IPRRequestor)ThreadContainer.get().getRequestor()).getTenantName();
      }
      final JobInformation<RequestorPoolDetailsJobInput, JSONObject> JI = new JobInformation<>(RequestorPoolDetailsJSONJob.class, new RequestorPoolDetailsJobInput(tenantName));
      JI.setOperation(RequestorPoolMgmt.getAllRequestorPools);
      return JI;
   }

   /**
    * Outside MT mode, the name is cut at the first colon: "Pkg:extra" gives "Pkg", and a name
    * without a colon is unchanged. In MT mode every name is returned as is, and a null name throws
    * NullPointerException when not in MT mode.
    */
   protected String getQualifiedPackageName(final String aPackageName) {
      if(!isMT){
         if(aPackageName.contains(":")){
            return aPackageName.substring(0,aPackageName.indexOf(':'));
         }
      }
      return aPackageName;
   }

   /**
    * Counts clear outcomes and writes an error entry for each failure. For example, three results
    * with one failure give pyClearedPoolCount "2", pyUnClearedPoolCount "1" and one
    * .pyRequestorPoolErrorInfo entry, while an empty list gives "0" and "0".
    */
   protected ClipboardPage processResultList(final ArrayList<RequestorPoolClearResult> resultList)
   {
      final ClipboardPage resultPage = acquireClipboardPage();
      int successCount = 0;
      int failureCount = 0;
      for (final RequestorPoolClearResult result : resultList)
      {
         if (result.isSuccessful())
            successCount++;
         else
         {
            failureCount++;
            addMessageToClipboardPage(resultPage, result);
         }
      }
      resultPage.putString(PY_UN_CLEARED_POOL_COUNT, String.valueOf(failureCount));
      resultPage.putString(PY_CLEARED_POOL_COUNT, String.valueOf(successCount));
      return resultPage;
   }

   /**
    * Entry used for read failures; it carries no service package name, unlike the clear-result
    * overload below.
    */
   private void addMessageToClipboardPage(final ClipboardPage aPage, final String aMessage, final String aNodeId)
   {
      final ClipboardPage errorPage = acquireClipboardPage();
      errorPage.putString(NODE_ID, aNodeId);
      errorPage.putString(ERROR_MESSAGE, aMessage);
      aPage.getProperty(ERROR_INFO_PROP).add(errorPage);
   }

   private void addMessageToClipboardPage(final ClipboardPage resultPage, final RequestorPoolClearResult result)
   {
      final ClipboardPage page = acquireClipboardPage();
      page.putString(NODE_ID, result.getNodeId());
      page.putString(SERVICE_PACKAGE_NAME, result.getServicePackageName());
      page.putString(ERROR_MESSAGE, result.getMessage());
      resultPage.getProperty(ERROR_INFO_PROP).add(page);
   }

   /**
    * Any validation or execution failure is turned into one failed result per requested package,
    * each carrying the exception message, so the summary counts still cover every package asked
    * for. The operation is set here because createNewJobForRequestorPoolClear leaves it unset.
    */
   protected List<RequestorPoolClearResult> clearServicePackageOnNode(final String aNodeId, final List<String> aServicePackageNames) {
      final JobInformation<RequestorPoolClearJobInput, ArrayList<RequestorPoolClearResult>> clearJobInfo = createNewJobForRequestorPoolClear(aServicePackageNames);
      clearJobInfo.setOperation(RequestorPoolMgmt.clearRequestorPool);
      final List<RequestorPoolClearResult> oneNodeResults = new ArrayList<>();
      try {
         // validations
         validateAccess(clearJobInfo);
         validate_NodeId(aNodeId);

         oneNodeResults.addAll(executeOnNode(clearJobInfo,aNodeId));
      } catch (OperationsValidationException |  OperationsSingleNodeRemoteException | OperationsJobExecutionException e) {
         for(final String packageName : aServicePackageNames){
            final RequestorPoolClearResult errorResult = new RequestorPoolClearResult(aNodeId, packageName);
            errorResult.setFailStatus(e.getMessage());
            oneNodeResults.add(errorResult);
         }
         oLog.error("Fialed to clear the requestorpools. Node [%s], RequestorPool [%s] , Exception [%s]",aNodeId,aServicePackageNames,e.getMessage());
         oLog.debug(e, "Fialed to clear the requestorpools. Node [%s], RequestorPool [%s]",aNodeId,aServicePackageNames);
      }
      return oneNodeResults;
   }

   /**
    * Builds a map from node id to package names, keeping row order within each node. HashMap
    * leaves the order of nodes undefined, and a repeated row adds the same package name twice.
    */
   protected Map<String, List<String>> getServicePackagesGroupByNodeId(final ClipboardPage aPage) {
      final Map<String, List<String>> consolidatedResult = new HashMap<>();
      final ClipboardProperty property = aPage.getProperty(PX_RESULTS);
      for (final Iterator propertyIterator = property.iterator(); propertyIterator.hasNext();)
      {
         // Each .pxResults element is read as a ClipboardProperty, and its pyNodeId and
         // pyServicePackageName values are taken as strings.
         final ClipboardProperty page = (ClipboardProperty) propertyIterator.next();
         final String nodeId = page.getProperty(NODE_ID).getStringValue();
         final String servicePackageName = page.getProperty(SERVICE_PACKAGE_NAME).getStringValue();
         if (!consolidatedResult.containsKey(nodeId))
            consolidatedResult.put(nodeId, new ArrayList<String>());
         consolidatedResult.get(nodeId).add(servicePackageName);
      }
      return consolidatedResult;
   }

   protected Class getRequestorPoolClearJobClass() {
      return RequestorPoolClearJob.class;
   }

   /**
    * Returns a raw ClearCacheJobInformation; callers must set the operation themselves.
    */
   protected JobInformation createNewJobForRequestorPoolClear(final List<String> aServicePackageNames) {
      return new ClearCacheJobInformation(getRequestorPoolClearJobClass(), new RequestorPoolClearJobInput(aServicePackageNames));
   }
   /**
    * Registers this class's identifier with ModuleVersion when the class loads.
    */
   private static final String VERSION = ModuleVersion.register("$Id$");

   /**
    * A pool is flagged when its most-active count reaches its max-active count, its longest wait
    * is above zero, or its timeout count is above zero. Flagged pools sort first; pools with the
    * same flag sort by package name joined to node id. For example, a pool with 2 timeouts
    * precedes an unflagged one whatever the names, and two unflagged pools "Pkg"+"n1" and
    * "Pkg"+"n2" sort n1 first.
    */
   private static Comparator<RequestorPoolDetailsDTO > gResultComparator = new Comparator<RequestorPoolDetailsDTO>()
   {
      @Override
      public int compare(final RequestorPoolDetailsDTO lhs, final RequestorPoolDetailsDTO rhs)
      {
         final boolean lhsThresholdFlag = ((lhs.getMostActiveCount() >= lhs.getMaxActiveCount()) || (lhs.getLongestWaitTime() > 0) || (lhs.getTimeoutCount() > 0));
         final boolean rhsThresholdFlag = ((rhs.getMostActiveCount() >= rhs.getMaxActiveCount()) || (rhs.getLongestWaitTime() > 0) || (rhs.getTimeoutCount() > 0));
         if (lhsThresholdFlag == rhsThresholdFlag)
         {
            // Both have the same threshold flag - order by service package name, then by node id
            return (lhs.getServicePackageName()+lhs.getNodeId()).compareTo( rhs.getServicePackageName()+rhs.getNodeId());

         }
         else
         if (lhsThresholdFlag)
         {
         return -1; // lhs before rhs
      }
         else
           return 1; // rhs before lhs
      }
   };

   @Override
   public PegaManagementStringResult getAllRequestorPools(final String aNodeId) {
      // The public contract always performs the privilege check.
      return getAllRequestorPools(aNodeId,false);
   }
   /**
    * When skipSecurityCheck is true, only the node id is validated. Any validation failure is
    * returned as is; otherwise the JSON details job runs on the node, with messages whose node id
    * passes through crossScriptingFilter, and HAL-style links attached.
    */
   public PegaManagementStringResult getAllRequestorPools(final String aNodeId,final boolean skipSecurityCheck) {

      final JobInformation<RequestorPoolDetailsJobInput, JSONObject> jobInfo = createNewJobForRequestorPoolDetailJSONResult();
      final Optional<PegaManagementStringResult> validationResult;
      if(!skipSecurityCheck){
         validationResult =  validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, jobInfo, aNodeId);
      }
      else{
         validationResult =  validateNodeId(PegaManagementStringResult.class, aNodeId);
      }
      if(validationResult.isPresent()){
         return validationResult.get();
      }
      final JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(
              "Successfully fetched node page details on node : " + StringUtils.crossScriptingFilter(aNodeId),
              "Failed to get node page details on nodeId: " + StringUtils.crossScriptingFilter(aNodeId) + " for key: ", getCurrentNodeID(),
         getLinksforListOfReqPools(aNodeId), aNodeId);
      return executeOnNode(jobInfo, aNodeId, resultHandler);
   }
   /**
    * The two action links keep literal {nodeId} and {servicePackageName} placeholders and are
    * marked templated; remoteNodeID is filled into the self link only.
    */
   private JSONObject getLinksforListOfReqPools(final String remoteNodeID){

       final String clearAllReqPools = String.format("/api/v1/nodes/%s/pools/requestor/clear", "{nodeId}");
       final String clearOneReqPools = String.format("/api/v1/nodes/%s/pools/requestor/members/%s", "{nodeId}","{servicePackageName}");
       final JSONObject clearOnePool = new JSONObject();
       clearOnePool.put("href",clearOneReqPools);
       clearOnePool.put("templated","true");
       clearOnePool.put("method","DELETE");

       final JSONObject clearAllPools = new JSONObject();
       clearAllPools.put("href",clearAllReqPools);
       clearAllPools.put("templated","true");
       clearAllPools.put("method","POST");
      final JSONObject links = getSelfLink("/api/v1/nodes/%s/pools/requestor/members", OPERATION.GET, remoteNodeID);
      links.put("clearAllPools", clearAllPools);
      links.put("clearASinglePool", clearOnePool);

      return links;
   }
   @Override
   public PegaManagementStringResult clearRequestorPool(final String aNodeId,final String aServicePackageName) {
         final JobInformation<SystemOperationsJobInput, JSONObject> clearJobInfo = createNewJobForRequestorPoolClearJSON(RequestorPoolClearJSONJobInput.ClearOperation.CLEAR_REQUESTORPOOL, aServicePackageName);
         Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, clearJobInfo, aNodeId);
         if(validationResult.isPresent()){
            return validationResult.get();
         }
         validationResult = validateServicePackage(aServicePackageName);
         if(validationResult.isPresent()){
            return validationResult.get();
         }
         final JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(
                 "Successfully cleared requestor pool details on node : " + StringUtils.crossScriptingFilter(aNodeId),
                 "Failed to clear requestor pool details on nodeId: " + StringUtils.crossScriptingFilter(aNodeId) + " for service package: " + StringUtils.crossScriptingFilter(aServicePackageName), getCurrentNodeID(),
                 getSelfLink("/api/v1/nodes/%s/pools/requestor/members/%s", OPERATION.DELETE, aNodeId, aServicePackageName), aNodeId);
         return executeOnNode(clearJobInfo, aNodeId, resultHandler);
   }

   /**
    * Returns an INVALIDINPUT response for a null, empty or blank name, and absent otherwise.
    */
   private Optional<PegaManagementStringResult> validateServicePackage(final String aServicePackageName) {
      if(StringUtils.isBlank(aServicePackageName)){
         return Optional.of(createInvalidInputResponse(SERVICE_PACKAGE_CANNOT_BE_BLANK));
      }
      return Optional.absent();

   }

   /**
    * The message is wrapped as a JSON error body carrying the HTTP code that belongs to
    * INVALIDINPUT.
    */
   private PegaManagementStringResult createInvalidInputResponse(final String msg) {
      final PegaManagementStringResult result = new PegaManagementStringResult();
      result.setMessage(getErrorJSONMessage(msg, PegaManagementResultBase.Status.INVALIDINPUT.getHttpStatus()));
      result.setStatus(PegaManagementResultBase.Status.INVALIDINPUT);
      return result;
   }

   /**
    * Sets the clearRequestorPool operation for both clear kinds, including
    * CLEAR_ALL_REQUESTORPOOLS.
    */
   @VisibleForTesting
   JobInformation<SystemOperationsJobInput, JSONObject> createNewJobForRequestorPoolClearJSON(final RequestorPoolClearJSONJobInput.ClearOperation aOperation, final String aServicePackageName)
   {
      final JobInformation<SystemOperationsJobInput, JSONObject> JI = new ClearCacheJobInformation<>(RequestorPoolClearJSONJob.class, new RequestorPoolClearJSONJobInput(aOperation, aServicePackageName));
      JI.setOperation(RequestorPoolMgmt.clearRequestorPool);
      return JI;
   }

   @Override
   public PegaManagementStringResult clearRequestorPoolOnAllNodes(final String aServicePackageName) {
      final JobInformation<SystemOperationsJobInput, JSONObject> clearJobInfo = createNewJobForRequestorPoolClearJSON(RequestorPoolClearJSONJobInput.ClearOperation.CLEAR_REQUESTORPOOL, aServicePackageName);
      Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, clearJobInfo);
      if(validationResult.isPresent()){
         return validationResult.get();
      }
      validationResult = validateServicePackage(aServicePackageName);
      if(validationResult.isPresent()){
         return validationResult.get();
      }
      final MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(), getSelfLink("/api/v1/nodes/%s/pools/requestor/members/%s", OPERATION.DELETE, "all", aServicePackageName));
      return executeOnAllNodes(clearJobInfo, resultHandler);
   }

   @Override
   public PegaManagementStringResult clearAllRequestorPools(final String aNodeId) {
      final JobInformation<SystemOperationsJobInput, JSONObject> clearJobInfo = createNewJobForRequestorPoolClearJSON(RequestorPoolClearJSONJobInput.ClearOperation.CLEAR_ALL_REQUESTORPOOLS, null);
      final Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, clearJobInfo, aNodeId);
      if(validationResult.isPresent()){
         return validationResult.get();
      }
      final JSONObjectResultHandler resultHandler = new JSONObjectResultHandler(
              "Successfully cleared requestor pool details on node : " + StringUtils.crossScriptingFilter(aNodeId),
              "Failed to clear requestor pool details on nodeId: " + StringUtils.crossScriptingFilter(aNodeId), getCurrentNodeID(),
         getSelfLink("/api/v1/nodes/%s/pools/requestor/clear", OPERATION.POST, aNodeId), aNodeId);
      return executeOnNode(clearJobInfo, aNodeId, resultHandler);
   }

}
