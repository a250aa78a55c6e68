package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.base.Optional;
import com.lanritec.belvarex.cluster.internal.NodeClassificationImpl;
import com.lanritec.belvarex.management.internal.system.operations.dto.AbstractOperationBean;
import com.lanritec.belvarex.management.internal.system.operations.dto.OperationsMultiNodeResult;
import com.lanritec.belvarex.management.internal.system.operations.handler.MultiNodeOperationsResultHandler;
import com.lanritec.belvarex.management.internal.system.operations.handler.OperationsResultHandler;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.SysManagementReportFilter;
import com.lanritec.belvarex.priv.management.SysManagementReportFilter.SysMgmtReportFilterName;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base class for all the system operations management classes. It will support
 * common API for all the management classes.
 */
public abstract class AbstractOperationsAPI extends AbstractManagementAPI {

    public static final String ERROR                              = "error";
    public static final String SERVED_BY                          = "servedBy";
    public static final String STATUS                             = "status";

    private static final String VERSION                           = ModuleVersion.register("$Id:$");
    static final LogHelper oLog =                                 new LogHelper(AbstractOperationsAPI.class);
    public static final String OPERATIONS_REST_API_URL            = "/operations/caches";
    private static final String INSTANTIATION_EXCEPTION_MESSAGE   = "Exception happened in instantiation of result object";
    public static final String EXCEPTION_ON_NODE                  = "Exception happened at remote node %s, error: %s";
    
    AbstractOperationsAPI(ClusterRemoteExecutor clusterRemoteExecutor) {
        super(clusterRemoteExecutor);
    }
    
    /* Initializes with a custom authentication handler */
    AbstractOperationsAPI(ClusterRemoteExecutor clusterRemoteExecutor, SystemOperationsAuthHandlerDelegate authHandler, String currentNodeID) {
        super(clusterRemoteExecutor, authHandler, currentNodeID);
    }    

    /**
     * Overloaded constructor with current nodeId parameter
     * 
     * @param clusterRemoteExecutor
     * @param currentNodeId
     */
    AbstractOperationsAPI(ClusterRemoteExecutor clusterRemoteExecutor, String currentNodeId) {
        super(clusterRemoteExecutor, currentNodeId);
    }

    /**
     * Validate user privileges for executing system operations.
     * 
     * @param clz class of expected result type
     * @param aJobInfo job info object containing operation for which access needs to be validated
     * @return result if access is not allowed or absent otherwise
     */
    public <T extends PegaManagementResultBase> Optional<T> validateAccessPrivilege(Class<T> clz, 
            JobInformation aJobInfo) {
        // A forbidden result is built from clz through its no-argument constructor, so clz must
        // have an accessible one or a SystemOperationsException is thrown.
        if (!haveAccess(aJobInfo.getOperation())) {
            PegaManagementResultBase result = null;
            try {
                result = clz.newInstance();
                result.setMessage(getErrorJSONMessage("You do not have enough privileges to perform this operation",
                        Status.FORBIDDEN.getHttpStatus()));
                result.setStatus(Status.FORBIDDEN);
                // The unchecked cast holds because result was created from clz.
                return Optional.of((T) result);// hack to avoid generic associated casting
            } catch (InstantiationException | IllegalAccessException exception) {
                oLog.error(INSTANTIATION_EXCEPTION_MESSAGE, exception);
                throw new SystemOperationsException(INSTANTIATION_EXCEPTION_MESSAGE, exception);
            }
        }
        return Optional.absent();
    }
    
    public <T extends PegaManagementResultBase> Optional<T> validateAllowanceDuringUpgrade(Class<T> clz, 
            JobInformation aJobInfo) {
        // Same pattern as validateAccessPrivilege, but the operation is refused while it is
        // disabled during an upgrade.
        if (isDisabled(aJobInfo.getOperation())) {
            PegaManagementResultBase result = null;
            try {
                result = clz.newInstance();
                result.setMessage(getErrorJSONMessage("This operation has been disabled as the system is currently being upgraded",
                        Status.FORBIDDEN.getHttpStatus()));
                result.setStatus(Status.FORBIDDEN);
                return Optional.of((T) result);// hack to avoid generic associated casting
            } catch (InstantiationException | IllegalAccessException exception) {
                oLog.error(INSTANTIATION_EXCEPTION_MESSAGE, exception);
                throw new SystemOperationsException(INSTANTIATION_EXCEPTION_MESSAGE, exception);
            }
        }
        return Optional.absent();
    }

    /**
     * Creates error json strings to be set on the result object 
     * errorMessage, error message
     * httpStatus, http status for the error
     */
    public String getErrorJSONMessage(String errorMessage, int httpStatus) {
        // Produces JSON such as {"status":403,"servedBy":"<current
        // node>","error":[{"errorMessage":"..."}]}; the errors are always wrapped in a one-element
        // array.
        JSONObject errorJSON = new JSONObject();
        errorJSON.put(STATUS, httpStatus);
        errorJSON.put(SERVED_BY, getCurrentNodeID());
        JSONObject errorElement = new JSONObject();
        errorElement.put("errorMessage", errorMessage);
        JSONArray errors = new JSONArray();
        errors.add(errorElement);
        errorJSON.put(ERROR, errors);
        return errorJSON.toJSONString();
    }

    /**
     * Validates the nodeId
     * @param nodeId
     * @return  Optional<T> containing result if the aNodeId is empty or invalid 
     */
    protected <T extends PegaManagementResultBase> Optional<T> validateNodeId(Class<T> clz, String nodeId) {
        // Null, empty and whitespace-only ids are rejected before any lookup.
        if (StringUtils.isBlank(nodeId)) {
            return setResultForEmptyORInvalidNodeId(clz, "NodeId cannot be empty", Status.INVALIDINPUT);
        }
        // The current node is accepted without looking it up through service discovery; the
        // comparison ignores case.
        if (nodeId.equalsIgnoreCase(mCurrentNodeID)) {
            return Optional.absent();
        }
        // A node id that service discovery cannot map to a cluster UUID is rejected as invalid
        // input.
        if (getClusterId(nodeId) == null) {
            return setResultForEmptyORInvalidNodeId(clz, "Specified NodeId is invalid", Status.INVALIDINPUT);
        }
        return Optional.absent();
    }

    /**
     * @param aNodeId
     * @return cluster id
     */
    protected UUID getClusterId(String aNodeId) {
        return PRModulesProvider.get().getServiceDiscoveryUtils().getUuidFromNodeId(aNodeId);
    }

    private <T extends PegaManagementResultBase> Optional<T> setResultForEmptyORInvalidNodeId(Class<T> clz,
            String aError, Status aStatus) {
        PegaManagementResultBase result = null;
        try {
            result = clz.newInstance();
            result.setMessage(getErrorJSONMessage(aError, aStatus.getHttpStatus()));
            result.setStatus(aStatus);
            return Optional.of((T) result);
        } catch (InstantiationException | IllegalAccessException exception) {
            oLog.error(exception, INSTANTIATION_EXCEPTION_MESSAGE);
            throw new SystemOperationsException(INSTANTIATION_EXCEPTION_MESSAGE, exception);
        }
    }

    /**
     * Validates access privileges and node-id
     * @param clz
     * @param aJobInfo
     * @param nodeId
     * @return
     */
    public <T extends PegaManagementResultBase> Optional<T> validateAccessPrivilegesAndNodeId(Class<T> clz,
            JobInformation aJobInfo, String nodeId) {
        // The privilege check runs first, so a caller without access gets FORBIDDEN even when the
        // node id is also invalid.
        Optional<T> validationResult = validateAccessPrivilege(clz, aJobInfo);
        if (validationResult.isPresent()) {
            return validationResult;
        }
        return validateNodeId(clz, nodeId);
    }
    /**
     * Method to run jobs on single Node aNodeId. It will return job specific
     * object containing result.
     * 
     * @param aJobInfo
     *            Operation which will be executed using privileged service
     * @param aNodeId
     *            Id of the node on which job will be performed.
     * @param aResultBinder
     *            Handler that will return appropriate success or failure
     *            response
     * @return result denoting success or failure of Job
     */    

    public <T extends SystemOperationsJobInput, R extends Serializable, W extends PegaManagementResultBase> W executeOnNode(
            JobInformation<T, R> aJobInfo, String aNodeId, OperationsResultHandler<R, W> aResultBinder) {
        // Errors from dispatching the job are passed to the binder instead of being thrown, so
        // callers always get a W back.
        ResultFromOneNode<R> jobResult = null;
        try {
            jobResult = executeOnOneNode(aNodeId, aJobInfo);
        } catch (SystemOperationsException e) {
            return aResultBinder.onError(e);
        }
        // should not assume that if there is an exception result object will be null
        // so, added check to validate Result T type object, if it is at all instance of generic type T
        if (jobResult.isOperationSuccess() && !(jobResult.getResultObject() instanceof String)) {            
            return aResultBinder.onSuccess(jobResult.getResultObject());
        } else {
            return aResultBinder.onError(new Throwable(getProcessedErrorMessage(aNodeId, jobResult)));
        }
    }

    protected <R extends Serializable> String getProcessedErrorMessage(String aNodeId,
            ResultFromOneNode<R> jobResult) {
        return String.format(EXCEPTION_ON_NODE, aNodeId, jobResult.getResultObject());
    }

    /**
     * Method to run jobs on all cluster nodes. It will return desired response
     * to API for each remote node.
     * 
     * @param aJobInfo
     *            Operation which will be executed using privileged service
     * @param aResultBinder 
     *            Handler that will return appropriate success or failure
     *            response
     * @return result Map consisting of Ids of cluster nodes and a
     *         success/failure response for each of them
     * @throws OperationsJobExecutionException
     */
    public <T extends SystemOperationsJobInput, R extends Serializable, W extends PegaManagementResultBase>
            Map<String, W> executeOnAllNodes(JobInformation<T, R> aJobInfo,
                    OperationsResultHandler<R, W> aResultBinder) throws OperationsJobExecutionException {
        Map<String, ResultFromOneNode<R>> jobResultOnAllNodes = null;
        try {
            // Unlike the binder-based overloads, a dispatch failure here is rethrown as
            // OperationsJobExecutionException and no partial map is returned.
            jobResultOnAllNodes = executeOnAllNodes(aJobInfo, true);
        } catch (SystemOperationsException aException) {
            throw new OperationsJobExecutionException(aException);
        }

        // The map has one entry per node that reported back, keyed by node id, with either the
        // success or the error form of the binder's result.
        Map<String, W> resultStatus = new HashMap<>();
        for (Entry<String, ResultFromOneNode<R>> nodeResultentry : jobResultOnAllNodes.entrySet()) {
            if (nodeResultentry.getValue().isOperationSuccess()
                    && !(nodeResultentry.getValue().getResultObject() instanceof String)) {
                resultStatus.put(nodeResultentry.getKey(),
                        aResultBinder.onSuccess(nodeResultentry.getValue().getResultObject()));
            } else {
                resultStatus.put(nodeResultentry.getKey(),
                        aResultBinder.onError(new Throwable(String.format(EXCEPTION_ON_NODE,
                                nodeResultentry.getKey(), nodeResultentry.getValue().getResultObject()))));
            }
        }
        return resultStatus;
    }
    public <T extends SystemOperationsJobInput, R extends Serializable, W extends PegaManagementResultBase> W    executeOnAllNodes(JobInformation<T, R> aJobInfo,
                    MultiNodeOperationsResultHandler<R, W> aResultBinder) {
        Map<String, ResultFromOneNode<R>> jobResultOnAllNodes = null;
        try {
            // A dispatch failure is reported to the binder with a null node id because it is not
            // tied to a single node; jobResultOnAllNodes then stays null and the per-node loop is
            // skipped, so getResult still runs.
            jobResultOnAllNodes = executeOnAllNodes(aJobInfo, true);
        } catch (SystemOperationsException aException) {
            // failure is not tied to a single node
            aResultBinder.onError(aException, null);
        }

        if (jobResultOnAllNodes!=null) {
            for (Entry<String, ResultFromOneNode<R>> nodeResultentry : jobResultOnAllNodes.entrySet()) {
                if (nodeResultentry.getValue().isOperationSuccess()
                    && !(nodeResultentry.getValue().getResultObject() instanceof String)) {                
                aResultBinder.onSuccess(nodeResultentry.getValue().getResultObject(), nodeResultentry.getKey());
            } else {
                aResultBinder.onError(new Throwable(getProcessedErrorMessage(nodeResultentry.getKey(),
                        nodeResultentry.getValue())), nodeResultentry.getKey());
              }
            }
        }

        return aResultBinder.getResult();
    }
    public <T extends SystemOperationsJobInput, R extends Serializable, W extends PegaManagementResultBase> W    executeOnSelectedNodes(String aNodeType,JobInformation<T, R> aJobInfo,
                    MultiNodeOperationsResultHandler<R, W> aResultBinder) {
        Map<String, ResultFromOneNode<R>> jobResultOnSelectedNodes = null;
        // The node set is computed before the try block, so an exception from the node
        // classification lookup reaches the caller instead of the binder.
        Set<String> listOfNodes = getNodesOfType(aNodeType);

        try {
            // As in executeOnAllNodes, a dispatch failure goes to the binder with a null node id
            // and the per-node loop is skipped.
            jobResultOnSelectedNodes = executeOnSelectedNodes(listOfNodes, aJobInfo, true);
        } catch (SystemOperationsException aException) {
            // failure is not tied to a single node
            aResultBinder.onError(aException, null);
        }

        if (jobResultOnSelectedNodes != null) {
            for (Entry<String, ResultFromOneNode<R>> nodeResultentry : jobResultOnSelectedNodes.entrySet()) {
                if (nodeResultentry.getValue().isOperationSuccess()
                        && !(nodeResultentry.getValue().getResultObject() instanceof String)) {
                    aResultBinder.onSuccess(nodeResultentry.getValue().getResultObject(), nodeResultentry.getKey());
                } else {
                    aResultBinder.onError(new Throwable(String.format(EXCEPTION_ON_NODE, nodeResultentry.getKey(),
                            nodeResultentry.getValue().getResultObject())), nodeResultentry.getKey());
                }
            }
        }

        return aResultBinder.getResult();
    }

    /**
     * @return set of node ids for each nodeType
     */
    public Set<String> getNodesOfType(String aNodeType) {
        List<String> listOfNodes =  NodeClassificationImpl.getInstance().getNodesOfType(aNodeType);
        // Copied into a set so that duplicate node ids from the classification list are dropped.
        return new HashSet<String>(listOfNodes);
    }
    
    
    /**
     * @param aNodeId
     * @return true if the node id denotes all nodes
     */
    protected boolean isALLNodes(String aNodeId) {
        // Null is treated as empty and surrounding spaces are ignored, so " ALL " counts as all
        // nodes and null does not.
        aNodeId = (aNodeId == null) ? "" : aNodeId.trim();
        return "all".equalsIgnoreCase(aNodeId);
    }
    
    /**
     * Checks for empty input
     * @param aErrorMessage
     *            constructs a string object with error message if input is empty in the string result
     * @return error result if input is empty, otherwise absent
     */
    protected Optional<PegaManagementStringResult> checkForEmptyInput(String aInput, String aErrorMessage) {
        // Blank input gives an INVALIDINPUT string result whose message is the text supplied by
        // the caller.
        if (StringUtils.isBlank(aInput)) {
            PegaManagementStringResult result = new PegaManagementStringResult();
            result.setStatus(Status.INVALIDINPUT);
            result.setMessage(aErrorMessage);
            return Optional.of(result);
        }
        return Optional.absent();
    }

    /**
     * Validates user privileges for executing system operations.
     * 
     * @throws OperationsValidationException
     *             if access is not allowed
     */
    public void validateAccess(JobInformation aJobInfo) throws OperationsValidationException {
        oLog.debug("validateAccess:" + aJobInfo);
        validateAccess(aJobInfo.getOperation());
    }

    /**
     * Validates user privileges for executing system operations.
     * 
     * @throws OperationsValidationException
     *             if access is not allowed
     */
    public void validateAccess(SystemOperation aOperation) throws OperationsValidationException {
        if (!haveAccess(aOperation)) {
            throw new OperationsValidationException(Status.FORBIDDEN,
                    "You do not have enough privileges to perform this operation");
        }
    }

    /**
     * Same as validateAccess, but checks cluster access.
     * 
     * @throws OperationsValidationException
     *             if access is not allowed
     */
    public void validateClusterAccess(SystemOperation aOperation) throws OperationsValidationException {
        if (!haveClusterAccess(aOperation)) {
            throw new OperationsValidationException(Status.FORBIDDEN,
                    "You do not have enough privileges to perform this operation");
        }
    }
    
    /**
     * Checks whether input node-Id is valid or not.
     * 
     * @throws OperationsValidationException
     */
    public void validate_NodeId(String aNodeId) throws OperationsValidationException {
        if (StringUtils.isBlank(aNodeId)) {
            throw new OperationsValidationException(Status.INVALIDINPUT, "NodeId cannot be empty");
        }
        // The current node is accepted without a service discovery lookup, in the same way as
        // validateNodeId.
        if (aNodeId.equalsIgnoreCase(mCurrentNodeID)) {
            //return nothing if nodes are equal 
            return;
        }
        if (getClusterId(aNodeId) == null) {
            throw new OperationsValidationException(Status.INVALIDINPUT, "Specified NodeId is invalid");
        }
    }
    
    /**
     * Validate user privileges for executing system operations and if node type is classified in the cluster
     * @param clz class of expected result type
     * @param aJobInfo job info object containing operation for which access needs to be validated
     * @return result if validation fails or absent otherwise
     */
    public <T extends PegaManagementResultBase> Optional<T> validateAccessAndIfNodeTypeIsClassifiedInCluster(Class<T> clz,
            JobInformation aJobInfo, String aNodeId, String aNodeType) {
        // Checks run in order: privilege, then blank node type, then node id, then whether any
        // node has that type; the first failure is returned.
        Optional<T> validationResult = validateAccessPrivilege(clz, aJobInfo);
        if (validationResult.isPresent()) {
            return validationResult;
        } 
        if (StringUtils.isBlank(aNodeType)) {
            return setResultForEmptyORInvalidNodeId(clz, "Node type cannot be empty", Status.INVALIDINPUT);
        }       

        // Filtering by node type is only allowed when node id is "all"
        if (!isALLNodes(aNodeId)) {
            return setResultForEmptyORInvalidNodeId(clz, "NodeId should be 'all' to filter by node type",
                    Status.INVALIDINPUT);
        }

        // An unknown or unused node type is reported as NOTFOUND rather than INVALIDINPUT.
        if (getNodesOfType(aNodeType).isEmpty()) {
            return setResultForEmptyORInvalidNodeId(clz,
                    String.format("None of the nodes in the cluster are classified as node type : %s", aNodeType),
                    Status.NOTFOUND);
        }
        return Optional.absent();
    }

    /**
     * Checks whether input node id is "all" or a valid node id.
     * 
     * @throws OperationsValidationException
     */
    public void validateNodeIdIncludingAll(String aNodeId) throws OperationsValidationException {
        oLog.debug("validateNodeIdIncludingAll:" + aNodeId);
        // Any value other than "all" must pass the same checks as validate_NodeId.
        if (!isALLNodes(aNodeId)) {
            validate_NodeId(aNodeId);
        }
    }
    
    /**
     * Method to run jobs on single Node aNodeId. It will return job specific
     * object containing result.
     * 
     * @param aJobInfo  Operation which will be executed using privileged service
     * @param aNodeId  Id of the node on which job will be performed.
     * @return result denoting success or failure of Job
     * @throws OperationsJobExecutionException 
     * @throws OperationsSingleNodeRemoteException 
     */
    public <T extends SystemOperationsJobInput, R extends Serializable> R executeOnNode(
                    JobInformation<T, R> aJobInfo, String aNodeId) throws OperationsSingleNodeRemoteException, OperationsJobExecutionException {
        ResultFromOneNode<R> jobResult = null;
        oLog.debug("executeOnNode:" + aJobInfo);

        try {
            jobResult = executeOnOneNode(aNodeId, aJobInfo);
        } catch (SystemOperationsException e) {
            throw new OperationsJobExecutionException(e); 
        }
        // should not assume that if there is an exception result object will be null
        // so, added check to validate Result T type object, if it is at all instance of generic type T
        if (jobResult.isOperationSuccess() && !(jobResult.getResultObject() instanceof String)) {            
            return jobResult.getResultObject();
        } else {
            oLog.debug("Error while performing job: [ %s ], error: %s", 
                    aJobInfo.toString(), 
                    jobResult.getResultObject());
            throw new OperationsSingleNodeRemoteException(String.format("Exception happened at remote node %s", aNodeId));
        }
    }

    /**
     * Invokes a JobInformation on all the nodes
     * 
     * @param aJobInfo
     * @return OperationsMultiNodeResult
     * @throws OperationsJobExecutionException
     * @throws OperationsMultiNodeRemoteException
     */
    public <T extends SystemOperationsJobInput, R extends Serializable> OperationsMultiNodeResult executeOnAllNodes2(
            JobInformation<T, R> aJobInfo) throws OperationsJobExecutionException, OperationsMultiNodeRemoteException {
        Map<String, ResultFromOneNode<R>> jobResultOnAllNodes = null;
        oLog.debug("executeOnAllNodes2:" + aJobInfo);
        try {
            jobResultOnAllNodes = executeOnAllNodes(aJobInfo, true);
        } catch (SystemOperationsException aException) {
            throw new OperationsJobExecutionException(aException);
        }

        OperationsMultiNodeResult result = new OperationsMultiNodeResult();
        boolean failure = false;
        // Every node is processed before anything is thrown, so the exception carries the
        // successes and failures of all nodes.
        for (Entry<String, ResultFromOneNode<R>> nodeResultentry : jobResultOnAllNodes.entrySet()) {
            if (nodeResultentry.getValue().isOperationSuccess()
                    && !(nodeResultentry.getValue().getResultObject() instanceof String)) {
                R resultObject = nodeResultentry.getValue().getResultObject();
                result.addSuccess(nodeResultentry.getKey(), resultObject);
            } else {
                failure = true;
                String message = String.format(EXCEPTION_ON_NODE, nodeResultentry.getKey(), 
                        nodeResultentry.getValue().getResultObject());
                result.addFailure(nodeResultentry.getKey(), message);
                oLog.error(new Throwable(message));
            }
        }
        // A single failing node makes the whole call throw; callers read the per-node successes
        // from the result attached to the exception.
        if (failure) {
            throw new OperationsMultiNodeRemoteException(result, "Exception happened at remote node");
        }
        return result;
    }
    
    /**
     * Returns result as json string in the standard format, only for single node get request
     * 
     * @param jobInfo
     * @param aNodeId
     * @return
     */
    public <T extends SystemOperationsJobInput, R extends AbstractOperationBean> PegaManagementStringResult 
            getSummary(JobInformation<T, R> jobInfo, String aNodeId) {
        PegaManagementStringResult result = new PegaManagementStringResult();     
        R jobResult = null;
        // The order matters: access is checked first, then the node id, and only then is the job
        // run, so a forbidden or invalid request never reaches a node.
        try {
            validateAccess(jobInfo);
            validate_NodeId(aNodeId);
            // The job result is stamped with the requested node id before generateResult is
            // called.
            jobResult = executeOnNode(jobInfo, aNodeId);
            jobResult.setNodeId(aNodeId);
            result.setStatus(Status.SUCCESS);
            result.setResult(jobResult.generateResult());
        } catch (OperationsValidationException | OperationsSingleNodeRemoteException | OperationsJobExecutionException e) {
            result.setStatus(e.getStatus());
            String message = e.getMessage();
            // When the exception has a null or blank message, a generic message naming the job and
            // node is used instead, so the result always carries some text.
            if(StringUtils.isBlank(message)) {
                // sending generic message, because no message could be found from exception
                message = String.format("Failed to perform[%s] on [%s]nodes", jobInfo, aNodeId);
            }
            result.setMessage(message);
        }
        return result;
    }

    /**
     * Returns result as json string in the standard format using the given report DTO class, only for single node
     * get request
     * 
     * @param jobInfo
     * @param aNodeId
     * @param reportDTOClass
     * @return
     */
    public <T extends SystemOperationsJobInput, R extends AbstractOperationBean> PegaManagementStringResult 
            getSummary(JobInformation<T, R> jobInfo, String aNodeId, Class reportDTOClass) {
        PegaManagementStringResult result = new PegaManagementStringResult();     
        R jobResult = null;
        // Same steps as getSummary, except the report is generated through the given DTO class.
        try {
            validateAccess(jobInfo);
            validate_NodeId(aNodeId);
            jobResult = executeOnNode(jobInfo, aNodeId);
            jobResult.setNodeId(aNodeId);
            result.setStatus(Status.SUCCESS);
            result.setResult(jobResult.generateResult(reportDTOClass));
        } catch (OperationsValidationException | OperationsSingleNodeRemoteException | OperationsJobExecutionException e) {
            result.setStatus(e.getStatus());
            String message = e.getMessage();
            if(StringUtils.isBlank(message)) {
                // sending generic message, because no message could be found from exception
                message = String.format("Failed to perform[%s] on [%s]nodes", jobInfo, aNodeId);
            }
            result.setMessage(message);
        }
        return result;
    }

    /**
     * Returns the statistics report as CSV bytes
     * 
     * @param jobInfo
     * @param aNodeId
     * @return PegaManagementBytesResult
     */
    public <T extends SystemOperationsJobInput, R extends AbstractOperationBean> PegaManagementBytesResult
            getSummaryBytes(JobInformation<T, R> jobInfo, String aNodeId) {
        // The job info and node id are not used; the CSV always comes from
        // ConcurrentMostRecentlyUsedMap and the status is always SUCCESS.
        PegaManagementBytesResult result = new PegaManagementBytesResult();
        result.setStatus(Status.SUCCESS);
        result.setResult(ConcurrentMostRecentlyUsedMap.getReportCSV());
        return result;
    }

    /**
     * This Method will return filter value for a filter name from array of filters
     * 
     * @param aFilter
     * @param filterName
     * @return
     */
    protected String getFilterValue(SysManagementReportFilter[] aFilter, SysManagementReportFilter.SysMgmtReportFilterName filterName) {
        // The first filter with a matching name wins; a null array or a null element throws
        // NullPointerException, and null is returned when nothing matches.
        for (SysManagementReportFilter filter : aFilter) {
            if (filter.getFilterName().equals(filterName)) {
                return filter.getFilterValue();
            }
        }
        return null;
    }

    /**
     * This Method will return filter value for a filter name from var args of filters, skipping null filters
     * 
     * @param filterType
     * @param filters
     * @return
     */
    protected String getFilterValue(SysMgmtReportFilterName filterType, SysManagementReportFilter... filters) {
        // Null entries are skipped; the first match wins and null is returned when nothing
        // matches.
        for (SysManagementReportFilter filter : filters) {
            if (null != filter && filter.getFilterName().equals(filterType)) {
                return filter.getFilterValue();
            }
        }
        return null;
    }
}
