/*
 * Turns the outcome of a remote system operation into a JSON string result. onSuccess wraps a
 * node's JSON reply in an envelope holding "servedBy" and "status" plus either "data" (a
 * one-element "result" array and optional "_links") or "error" (a one-element array). onError
 * builds the same error envelope from a throwable. Success envelopes go into the result field and
 * error envelopes into the message field, and getMultiNodeOperationResult depends on that split
 * when it merges per-node results. The incoming JSONObject is changed in place: httpStatus is
 * removed and nodeId may be added.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.handler.OperationsResultHandler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase.Status;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JSONObjectResultHandler implements OperationsResultHandler<JSONObject, PegaManagementStringResult>{
	/**
	 * Key read from a reply to get its status code and then stripped, so it appears only as the
	 * envelope's "status".
	 */
	public static final String HTTP_STATUS = "httpStatus";
	private static final String VERSION = ModuleVersion.register("$Id:$");
	static final LogHelper O_LOG = new LogHelper( JSONObjectResultHandler.class );
	private String successMessage;
	private String errorMessage;
	/**
	 * Written as "servedBy" in every envelope; with the two-argument constructor it stays null and
	 * is written as JSON null.
	 */
	private String currentNodeID;
	/**
	 * Added as "_links" beside the result, only on the success path and only when non-null.
	 */
	private JSONObject links;
	/**
	 * When non-null, stamped as "nodeId" onto both result objects and error objects.
	 */
	private String remoteNodeID;

	public JSONObjectResultHandler(String successMessage, String errorMessage)
	{
		this.errorMessage = errorMessage;
		this.successMessage = successMessage;
	}
	
	public JSONObjectResultHandler(String successMessage, String errorMessage, String currentNodeID)
	{
		this.errorMessage = errorMessage;
		this.successMessage = successMessage;
		this.currentNodeID =currentNodeID; 
	}
	
	public JSONObjectResultHandler(String successMessage, String errorMessage, String currentNodeID,
  		  JSONObject links, String remoteNodeID)
	{
		this.errorMessage = errorMessage;
		this.successMessage = successMessage;
		this.currentNodeID =currentNodeID; 
		this.remoteNodeID = remoteNodeID;
		this.links = links;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public PegaManagementStringResult onSuccess(JSONObject aResult) {
		O_LOG.debug( successMessage );	
		PegaManagementStringResult result = new PegaManagementStringResult();
		JSONObject resultWrapper = new JSONObject();
		resultWrapper.put( "servedBy", currentNodeID );
		
		if(aResult.containsKey("Error")) {
			processErrorMessageInSuccessResult(aResult, result, resultWrapper);
		}else{
			processSuccessResult(aResult, result, resultWrapper);
		} 
		return result;
	}

	@SuppressWarnings("unchecked")
	private void processSuccessResult(JSONObject aResult,
			PegaManagementStringResult result, JSONObject resultWrapper) {
		if(aResult.containsKey(HTTP_STATUS) && aResult.get(HTTP_STATUS) != null){
			int status = ((Integer) aResult.get(HTTP_STATUS)).intValue();
			resultWrapper.put( "status", status );
			result.setStatus( Status.getStatus(status) );
		}else{
			resultWrapper.put( "status", Status.SUCCESS.getHttpStatus() );			
			result.setStatus(Status.SUCCESS);
		}
		
		// This must run after the status is read, because getResultElement removes httpStatus from
		// aResult.
		resultWrapper.put( "data", getDataElement(aResult) );
		result.setResult( resultWrapper.toJSONString() );
	}

	@SuppressWarnings("unchecked")
	private void processErrorMessageInSuccessResult(JSONObject aResult,
			PegaManagementStringResult result, JSONObject resultWrapper) {
		JSONObject errorJSON = ((JSONObject) aResult.get("Error"));
		int httpStatus = ((Integer)errorJSON.get(HTTP_STATUS)).intValue();
		resultWrapper.put("status", httpStatus);
		errorJSON.remove(HTTP_STATUS);
		JSONArray errors = getErrorJSON(errorJSON);
		resultWrapper.put("error", errors);
		result.setStatus(Status.getStatus(httpStatus));
		result.setMessage(resultWrapper.toJSONString());
	}


	@SuppressWarnings("unchecked")
	private JSONArray getErrorJSON(JSONObject errorJSON) {
		if(remoteNodeID != null)
		{
			errorJSON.put("nodeId", remoteNodeID);
		}
		JSONArray errors = new JSONArray();
		errors.add(errorJSON);
		return errors;
	}

	@SuppressWarnings("unchecked")
	private JSONObject getDataElement(JSONObject aResult) {
		JSONObject dataElement = new JSONObject();
		dataElement.put("result", getResultElement(aResult));
		if(null != links)
		{
			dataElement.put("_links", links);
		}
		return dataElement;
	}

	@SuppressWarnings("unchecked")
	private JSONArray getResultElement(JSONObject aResult) {
		if(aResult.containsKey(HTTP_STATUS))
		{
			aResult.remove(HTTP_STATUS);
		}
		JSONArray resultArray = new JSONArray();
		if(null != remoteNodeID)
		{
			aResult.put("nodeId", remoteNodeID);
		}
		resultArray.add(aResult);
		return resultArray;
	}

	@SuppressWarnings("unchecked")
	@Override
	public PegaManagementStringResult onError(Throwable aThrowable) {
		O_LOG.error( aThrowable, errorMessage );
		PegaManagementStringResult result = new PegaManagementStringResult();		
		result.setStatus(Status.FAIL);
		JSONObject resultWrapper = new JSONObject();
		resultWrapper.put( "status", Status.FAIL.getHttpStatus() );
		resultWrapper.put( "servedBy", currentNodeID );
		JSONObject errorJSON = new JSONObject();
		errorJSON.put("errorMessage", aThrowable.getMessage());
		JSONArray errors = getErrorJSON(errorJSON);
		resultWrapper.put( "error", errors );
		result.setMessage( resultWrapper.toJSONString() );
		return result;
	}

	@SuppressWarnings("unchecked")
	public static PegaManagementStringResult getMultiNodeOperationResult( Map<String, PegaManagementStringResult> resultMap,
			String operationName) {
		PegaManagementStringResult opResult = new PegaManagementStringResult();
		JSONObject operationResult = new JSONObject();
		operationResult.put("pxObjClass", "Pega-API");
		JSONArray resultsFromAllNodes = new JSONArray();
		opResult.setStatus(Status.SUCCESS);
		for ( Map.Entry<String, PegaManagementStringResult> entry : resultMap.entrySet() )
		{  
			// Reads getResult, which onSuccess fills only for results without an error; failed
			// nodes carry their JSON in the message instead, so the message is read for those.
			String nodeJSON = entry.getValue().getResult();
			if( nodeJSON == null )
			{
				nodeJSON = entry.getValue().getMessage();
			}
			JSONObject jsonResultFromNode = (JSONObject)JSONValue.parse( nodeJSON );
			// The map key overwrites any nodeId already in the envelope, so the key the caller
			// used always wins.
			jsonResultFromNode.put( "nodeId", entry.getKey() );
			resultsFromAllNodes.add(jsonResultFromNode);
		}

		operationResult.put(operationName, resultsFromAllNodes);
		opResult.setResult( AbstractManagementAPI.getJSONString(operationResult) );

		return opResult;
	}

}
