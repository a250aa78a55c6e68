/*
 * Runs management operations on the declarative page cache of cluster nodes: a summary, clearing
 * the whole cache or one page, listing page definitions and node pages, page details, and ruleset
 * list hash associations. Each public method builds a fresh job input for one
 * DeclarativePageCacheOperation and wraps it in a JobInformation bound to
 * DeclarativePageCacheManagementJob. It tags that JobInformation with an operation value, then
 * validates access, plus the node id for single-node calls. If validation returns an error result,
 * the method returns it unchanged. Otherwise it builds a result handler holding messages and
 * response links, and runs the job on one node or on all nodes through the inherited executor
 * methods.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import static com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter;

import com.google.common.base.Optional;
import com.lanritec.belvarex.management.internal.system.operations.AbstractManagementAPI.OPERATION;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DeclarativePageCacheManagementJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.DeclarativePageCacheManagementJobInput.DeclarativePageCacheOperation;
import com.lanritec.belvarex.management.internal.system.operations.jobs.DeclarativePageCacheManagementJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.api.IDeclarativePageCacheManagementAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;

import org.json.simple.JSONObject;

/**
 * Package-private. Both constructors only pass the cluster executor, and optionally the current
 * node id, to AbstractOperationsAPI, which holds them for the execute and validate helpers.
 */
class DeclarativePageCacheManagementAPI extends AbstractOperationsAPI implements IDeclarativePageCacheManagementAPI
{
	/**
	 * Registers the revision id string with ModuleVersion when the class is loaded.
	 */
	private final static String VERSION = ModuleVersion.register("$Id: DeclarativePageCacheManagementAPI.java 207880 2016-08-17 15:17:36Z jdoe $");

	static final String STATUS = "status";
	static final String ERROR = "error";
	/**
	 * These messages are placed in INVALIDINPUT results by validateDataPageNameAndKey and
	 * validateKey.
	 */
	static final String DATA_PAGE_NAME_CANNOT_BE_BLANK = "Data page name cannot be blank";
	static final String DATA_PAGE_KEY_CANNOT_BE_BLANK = "Data page key cannot be blank";
	public final static String DATA_PAGE_NAME_INVALID = "Data page name is invalid";
	
    static final String NODE_ID = "nodeId";
    static final String CLEAR_DECL_CACHE = "clearDeclarativeCache";
    static final String CLEAR_DECL_PAGE = "clearDeclarePage";
	

	DeclarativePageCacheManagementAPI(ClusterRemoteExecutor aExecutor)
	{
		super(aExecutor);		
	}

	DeclarativePageCacheManagementAPI(ClusterRemoteExecutor aExecutor, String currentNodeId)
	{
		super(aExecutor, currentNodeId);
	}
	
	/**
	 * Returns a new input on every call, so a page identifier or key set for one request never
	 * carries over to another.
	 */
	DeclarativePageCacheManagementJobInput getJobInput(DeclarativePageCacheOperation aOperation)
	{
		return new DeclarativePageCacheManagementJobInput(aOperation);
	}
	
	
	@Override
	public PegaManagementStringResult getSummaryOfDeclarativePageCache(final String nodeId)
	{			
		// Summary needs no input beyond the operation value, and the job's answer comes back as a
		// JSONObject.
		JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(DeclarativePageCacheOperation.SUMMARY));
		aJobInfo.setOperation(DeclarativePageCacheMgmt.getSummaryOfDeclarativePageCache);
        // The operation is set before this call, so the validator sees a fully tagged job. A
        // present Optional already holds the error result to return.
        Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo,nodeId);
    	if( validationResult.isPresent() ) return validationResult.get();	       
        
        // The node id comes from the caller and ends up in response text, so it is filtered before
        // concatenation. The self link receives it unfiltered as its format argument.
        JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched summary on node : "+crossScriptingFilter(nodeId), 
                "Failed to get summary of declarative page cache nodeId: "+crossScriptingFilter(nodeId), getCurrentNodeID(),
                getSelfLink("/api/v1/nodes/%s/caches/declarative_page",OPERATION.GET,nodeId), nodeId);
        return executeOnNode(aJobInfo, nodeId, resultHandler);
		
	}
	
	@Override
	public PegaManagementStringResult clearCache(final String nodeId) {
		
		// Uses the same CLEAR_ENTIRE_CACHE input as clearCacheOnAllNodes. Only the operation tag
		// and the target of execution differ.
		JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(DeclarativePageCacheOperation.CLEAR_ENTIRE_CACHE));
		aJobInfo.setOperation(DeclarativePageCacheMgmt.clearCache);
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo,nodeId);
    	if( validationResult.isPresent() ) return validationResult.get();	       
        
        JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Cleared declarative page cache successfully for Node : "+crossScriptingFilter(nodeId), 
                "Failed to clear declarative page cache nodeId: "+crossScriptingFilter(nodeId), getCurrentNodeID(),
                getSelfLink("/api/v1/nodes/%s/caches/declarative_page/clear", OPERATION.POST, nodeId), nodeId);
        return executeOnNode(aJobInfo, nodeId, resultHandler);
        
    }
	
	@Override
	public PegaManagementStringResult clearCacheOnAllNodes() {

		JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> jobInfo = getJobInfo(getJobInput(DeclarativePageCacheOperation.CLEAR_ENTIRE_CACHE));
		jobInfo.setOperation(DeclarativePageCacheMgmt.clearCacheOnAllNodes);
		// There is no node id to check here, so only access is validated.
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
		if( validationResult.isPresent() ) return validationResult.get();

		// Takes no success or failure text; it gathers each node's result. The literal "all" fills
		// the node slot, giving /api/v1/nodes/all/caches/declarative_page/clear.
		MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(),getSelfLink("/api/v1/nodes/%s/caches/declarative_page/clear", OPERATION.POST, "all"));
		return executeOnAllNodes(jobInfo, resultHandler);

	}
	
	
	/**
	 * Turns a throwable into a FAIL result. The exception text is filtered, since it may echo
	 * caller input.
	 */
	PegaManagementStringResult failedJobResult(Throwable e) {
        PegaManagementStringResult result = new PegaManagementStringResult();
        result.setStatus(Status.FAIL);
        result.setMessage(crossScriptingFilter(e.getMessage()));
        return result;
    }
	
	
	/**
     * {@inheritDoc}
     */
	@Override
	public PegaManagementStringResult clearPage(final String nodeId, final String pageIdentifier) {
		
		// The page identifier is stored on the input as given. Before the job runs, only access
		// and the node id are checked.
		DeclarativePageCacheManagementJobInput jobInput = getJobInput(DeclarativePageCacheOperation.CLEAR_NODE_PAGE);
		jobInput.setPageIdentifier(pageIdentifier);
		
		JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> jobInfo = getJobInfo(jobInput);
		jobInfo.setOperation(DeclarativePageCacheMgmt.clearPage);

		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, jobInfo,nodeId);
    	if( validationResult.isPresent() ) return validationResult.get();	       
        
        // The self link fills both slots. For example, node n1 and page D_Orders give
        // /api/v1/nodes/n1/caches/declarative_page/nodepages/D_Orders.
        JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully removed declarative page for Node : "+crossScriptingFilter(nodeId), 
                "Failed to remove declarative page for Node : "+crossScriptingFilter(nodeId), getCurrentNodeID(),
                getSelfLink("/api/v1/nodes/%s/caches/declarative_page/nodepages/%s", OPERATION.DELETE, nodeId, pageIdentifier), nodeId);
        return executeOnNode(jobInfo, nodeId, resultHandler);
        
	}
	

	/**
	 * Checks run in a fixed order, and the first failure wins: blank name, then blank key, then
	 * name prefix. For example, ("D_Orders", "") fails on the key, ("Orders", "k") fails on the
	 * name prefix, and ("D_Orders", "k") yields absent.
	 */
	Optional<PegaManagementStringResult> validateDataPageNameAndKey(String pageName, String key)
	{
		if (StringUtils.isBlank(pageName))
		{	      
			return Optional.<PegaManagementStringResult>of(createInvalidInputResponse(DATA_PAGE_NAME_CANNOT_BE_BLANK));
	    }
		
		Optional<PegaManagementStringResult> validationResult = validateKey(key);
    	if( validationResult.isPresent() ) return validationResult;
    	
		if (!isDataPageNameValid(pageName))
		{
			return Optional.<PegaManagementStringResult>of(createInvalidInputResponse(DATA_PAGE_NAME_INVALID));
			
	    }
		return Optional.absent();
	}

	/**
	 * A null, empty or blank key gives an INVALIDINPUT result carrying
	 * DATA_PAGE_KEY_CANNOT_BE_BLANK; any other key yields absent.
	 */
	private Optional<PegaManagementStringResult> validateKey(String key)
	{
		if (StringUtils.isBlank(key))
		{	      
			return Optional.<PegaManagementStringResult>of(createInvalidInputResponse(DATA_PAGE_KEY_CANNOT_BE_BLANK));
	    }
		
		return Optional.absent();
	}
	
	/**
	 * The match is case-sensitive and tests only the prefix, so "D_" alone passes and "d_orders"
	 * fails. The name must be non-null, which the blank check before this call ensures.
	 */
	private boolean isDataPageNameValid(String pageName) {
		return (pageName.startsWith("D_") || pageName.startsWith("Declare_"));
	}
	
	
	/**
	 * The message is a JSON error string from getErrorJSONMessage, built with the HTTP status that
	 * INVALIDINPUT maps to. The result status is set to INVALIDINPUT as well.
	 */
	private PegaManagementStringResult createInvalidInputResponse(String message)
	{
		PegaManagementStringResult result = new PegaManagementStringResult();
		result.setMessage(getErrorJSONMessage(message, Status.INVALIDINPUT.getHttpStatus()));
		result.setStatus(Status.INVALIDINPUT);	
		return result;
	}
	
	/**
	 * Binds the input to the DeclarativePageCacheManagementJob class, which the executor runs on
	 * the target node or nodes.
	 */
	JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> getJobInfo(DeclarativePageCacheManagementJobInput aJobInput)
	{
		return new JobInformation<DeclarativePageCacheManagementJobInput, JSONObject>(DeclarativePageCacheManagementJob.class, aJobInput);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PegaManagementStringResult clearPageOnAllNodes(final String pageIdentifier) {
				
		// Same input as clearPage. Here the self link puts "all" in the node slot and the page
		// identifier in the second slot.
		DeclarativePageCacheManagementJobInput jobInput = getJobInput(DeclarativePageCacheOperation.CLEAR_NODE_PAGE);
		jobInput.setPageIdentifier(pageIdentifier);
		JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> jobInfo = getJobInfo(jobInput);
		jobInfo.setOperation(DeclarativePageCacheMgmt.clearPageOnAllNodes);
		// Access is the only check before the job is sent to every node.
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilege(PegaManagementStringResult.class, jobInfo);
		if( validationResult.isPresent() ) return validationResult.get();
			        
        MultiNodeJSONObjectResultHandler resultHandler = new MultiNodeJSONObjectResultHandler(getCurrentNodeID(),
                getSelfLink("/api/v1/nodes/%s/caches/declarative_page/nodepages/%s",OPERATION.DELETE, "all", pageIdentifier));
        
		return executeOnAllNodes(jobInfo, resultHandler);
	}
	
	 @Override
	    public PegaManagementStringResult getPageDefinitions(final String nodeId) {
		 
		 	// Instead of a bare self link, the response links come from
		 	// getLinksforPageDefinitions, which adds a templated link to each definition's
		 	// details.
		 	JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(DeclarativePageCacheOperation.LIST_OF_PAGE_DEFINITIONS));
			aJobInfo.setOperation(DeclarativePageCacheMgmt.getPageDefinitions);
			Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo,nodeId);
	    	if( validationResult.isPresent() ) return validationResult.get();	       
	        
	        JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched list of page definitions on node : "+crossScriptingFilter(nodeId), 
	                "Failed to get list of page definitions on nodeId: "+crossScriptingFilter(nodeId), getCurrentNodeID(),
	               getLinksforPageDefinitions(nodeId), nodeId);
	        return executeOnNode(aJobInfo, nodeId, resultHandler);
	        
	    }
	 
	 @Override
	    public PegaManagementStringResult getNodePages(final String nodeId) {
		 
		 	// The response links come from getLinksforNodePagesList, so clients get templated
		 	// links to read or delete each listed page.
		 	JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(DeclarativePageCacheOperation.LIST_OF_NODE_PAGES));
			aJobInfo.setOperation(DeclarativePageCacheMgmt.getNodePages);
			Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo,nodeId);
	    	if( validationResult.isPresent() ) return validationResult.get();	       
	        
	        JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched node pages on node : "+crossScriptingFilter(nodeId), 
	                "Failed to get node pages on nodeId: "+crossScriptingFilter(nodeId), getCurrentNodeID(),
	               getLinksforNodePagesList(nodeId), nodeId);
	        return executeOnNode(aJobInfo, nodeId, resultHandler);
	        
	    }
	 
	 @Override
	    public PegaManagementStringResult getNodePageDetails(final String nodeId, final String identifier) {
			
			// The identifier travels to the node in the job input. It also becomes the second
			// segment of this page's self link.
			DeclarativePageCacheManagementJobInput jobInput = getJobInput(DeclarativePageCacheOperation.DETAILS_NODE_PAGE);
			jobInput.setPageIdentifier(identifier);
		 
		 	JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> jobInfo = getJobInfo(jobInput);
			jobInfo.setOperation(DeclarativePageCacheMgmt.getNodePageDetails);
			Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, jobInfo,nodeId);
	    	if( validationResult.isPresent() ) return validationResult.get();	       
	        
	        JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched node page details on node : "+crossScriptingFilter(nodeId), 
	                "Failed to get node page details on nodeId: "+crossScriptingFilter(nodeId)+ " for key: ", getCurrentNodeID(),
	               getLinksforNodePageDetails(nodeId, identifier), nodeId);
	        return executeOnNode(jobInfo, nodeId, resultHandler);
	        
	    }
	
	/**
	 * Builds the links for the node page list: the self link, plus two templated links that share
	 * one href. One is a GET for page details and the other a DELETE to clear that page.
	 */
	private JSONObject getLinksforNodePagesList(String remoteNodeID) {
		// The format arguments are literal placeholders, giving
		// /api/v1/nodes/{nodeId}/caches/declarative_page/nodepages/{pageidentifier}. Clients must
		// substitute real values themselves.
		String nextActionURL = String.format("/api/v1/nodes/%s/caches/declarative_page/nodepages/%s", "{nodeId}","{pageidentifier}");
		JSONObject nodePageDetails = new JSONObject();
		nodePageDetails.put("href", nextActionURL);
		// "templated" is stored as the string "true", not as a boolean.
		nodePageDetails.put("templated", "true");
		nodePageDetails.put("method", "GET");

		JSONObject clearNodePage = new JSONObject();
		clearNodePage.put("href", nextActionURL);
		clearNodePage.put("templated", "true");
		clearNodePage.put("method", "DELETE");
		// getSelfLink returns a JSONObject, and the extra links are added to that same object.
		JSONObject links = getSelfLink("/api/v1/nodes/%s/caches/declarative_page/nodepages", OPERATION.GET, remoteNodeID);
		links.put("nodePageDetails", nodePageDetails);
		links.put("clear", clearNodePage);
		return links;
	}
	
	/**
	 * The self link points at this specific page. The clear link stays a template with {nodeId}
	 * and {pageidentifier} rather than using the known values.
	 */
	private JSONObject getLinksforNodePageDetails(String remoteNodeID, String identifier) {
		JSONObject clearNodePage = new JSONObject();
		clearNodePage.put("href",String.format("/api/v1/nodes/%s/caches/declarative_page/nodepages/%s", "{nodeId}","{pageidentifier}"));
		clearNodePage.put("templated", "true");
		clearNodePage.put("method", "DELETE");
		
		JSONObject links = getSelfLink("/api/v1/nodes/%s/caches/declarative_page/nodepages/%s", OPERATION.GET, remoteNodeID,identifier);
		links.put("clear", clearNodePage);
		return links;
	}

	/**
	 * Adds one templated GET link,
	 * /api/v1/nodes/{nodeId}/caches/declarative_page/pagedefinitions/{pagekey}, to the page
	 * definitions self link.
	 */
	JSONObject getLinksforPageDefinitions(String remoteNodeID) {
		JSONObject pageDefDetails = new JSONObject();
		pageDefDetails.put("href", String.format("/api/v1/nodes/%s/caches/declarative_page/pagedefinitions/%s", "{nodeId}","{pagekey}"));
		pageDefDetails.put("templated", "true");
		pageDefDetails.put("method", "GET");
		JSONObject links = getSelfLink("/api/v1/nodes/%s/caches/declarative_page/pagedefinitions", OPERATION.GET, remoteNodeID);
		links.put("pageDefinitionDetails", pageDefDetails);
		return links;
	}
	
	@Override
	public PegaManagementStringResult getRulesetListHashAssociations(final String nodeId) {
		
		// Needs no input beyond the operation value. The self link ends in ruleset_list_hashes.
		JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> aJobInfo = getJobInfo(getJobInput(DeclarativePageCacheOperation.RULESET_LIST_HASH_ASSOCIATIONS));
		aJobInfo.setOperation(DeclarativePageCacheMgmt.getRulesetListHashAssociations);
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, aJobInfo,nodeId);
		if( validationResult.isPresent() ) return validationResult.get();
		
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched ruleset list hash associations on node : "+crossScriptingFilter(nodeId), 
                "Failed to get ruleset list hash associations on nodeId: "+crossScriptingFilter(nodeId), getCurrentNodeID(),
                getSelfLink("/api/v1/nodes/%s/caches/declarative_page/ruleset_list_hashes",OPERATION.GET,nodeId), nodeId);
        return executeOnNode(aJobInfo, nodeId, resultHandler);
		
	}
	
	@Override
	public PegaManagementStringResult getPageDefinitionDetails(final String nodeId, final String pageKey) {
		// The key is stored on the input before validation, but the job runs only after every
		// check has passed.
		DeclarativePageCacheManagementJobInput jobInput = getJobInput(DeclarativePageCacheOperation.PAGE_DEFINITION_DETAILS);
		jobInput.setPageKey(pageKey);
		JobInformation<DeclarativePageCacheManagementJobInput, JSONObject> jobInfo = getJobInfo(jobInput);
		jobInfo.setOperation(DeclarativePageCacheMgmt.getPageDefinitionDetails);
		Optional<PegaManagementStringResult> validationResult = validateAccessPrivilegesAndNodeId(PegaManagementStringResult.class, jobInfo, nodeId);
		if( validationResult.isPresent() ) return validationResult.get();
		
		// The key is checked only after access and the node id. A caller lacking privileges
		// therefore gets the access error even when the key is blank.
		validationResult = validateKey(pageKey);
		if( validationResult.isPresent() ) return validationResult.get();
		
		JSONObjectResultHandler resultHandler = new JSONObjectResultHandler("Successfully fetched page definition details on node : "+crossScriptingFilter(nodeId), 
                "Failed to get pegae definition details of declarative page cache nodeId: "+crossScriptingFilter(nodeId), getCurrentNodeID(),
                getSelfLink("/api/v1/nodes/%s/caches/declarative_page/pagedefinitions/%s",OPERATION.GET,nodeId,pageKey), nodeId);
        return executeOnNode(jobInfo, nodeId, resultHandler);
        
	}
}
