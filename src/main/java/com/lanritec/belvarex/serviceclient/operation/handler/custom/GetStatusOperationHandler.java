/*
 * Processes a batch of responses by grouping them by the operation each request names. Each group
 * goes to a handler that OperationFactory makes for that operation, and the status maps those
 * handlers return are merged into one. Success and failure responses take the same
 * group-then-delegate route, so this handler never prints or extracts status itself. Each delegate
 * works in this handler's operation directory.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.OperationFactory;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.IOperationHandler;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetStatusOperationHandler extends AbstractPRPCOperationHandler {

	public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Inc.";
	public static final String VERSION = "$Id: GetStatusOperationHandler.java 165291 2015-11-25 08:44:47Z AlexMorgan $";
	
	public GetStatusOperationHandler() {
		super();
	}
	
	public GetStatusOperationHandler(String operationDirName) {
		super(operationDirName);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, SystemStatus> handleSuccessResponsesInner(List<IResponse> responseList) {
		
		Map<PRPCOperation, List<IResponse>> opToResponseMap = splitResponses(responseList);
		Map<String, SystemStatus> allSystemStatusMap = new HashMap<String, SystemStatus>();
		Map<String, SystemStatus> systemStatusMap = new HashMap<String, SystemStatus>();
		// Keys from different delegates go into one map, so on a duplicate key the group handled
		// later wins; HashMap gives no fixed order for the groups.
		for (PRPCOperation prpcOp : opToResponseMap.keySet()) {
			// The unchecked cast assumes each delegate returns status keyed by String.
			systemStatusMap = (Map<String, SystemStatus>) getHandler(prpcOp).handleSuccessResponses(opToResponseMap.get(prpcOp));
			allSystemStatusMap.putAll(systemStatusMap);
		}
		
		return allSystemStatusMap;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, SystemStatus> handleFailureResponses(List<IResponse> responseList) {
		
		Map<PRPCOperation, List<IResponse>> opToResponseMap = splitResponses(responseList);
		Map<String, SystemStatus> allSystemStatusMap = new HashMap<String, SystemStatus>();
		Map<String, SystemStatus> systemStatusMap = new HashMap<String, SystemStatus>();
		for (PRPCOperation prpcOp : opToResponseMap.keySet()) {
			systemStatusMap = (Map<String, SystemStatus>) getHandler(prpcOp).handleFailureResponses(opToResponseMap.get(prpcOp));
			allSystemStatusMap.putAll(systemStatusMap);
		}
		
		return allSystemStatusMap;
	}
	
	@Override
	protected void printSystemStatus(Map<String, ? extends SystemStatus> systemStatusMap) {
		//Not called by this handler; the per-operation handlers print the status
	}

	@Override
	protected SystemStatus extractDetails(IResponse response) {
		//Not called by this handler; the per-operation handlers extract the details
		return null;
	}

	@Override
	protected String getDirectoryPrefix() {
		return PRPCOperation.GETSTATUS.name();
	}
	
	private Map<PRPCOperation, List<IResponse>> splitResponses(List<IResponse> responseList) {
		Map<PRPCOperation, List<IResponse>> opToResponseMap = new HashMap<PRPCOperation, List<IResponse>>();
		
		for (IResponse response : responseList) {
			PRPCOperation prpcOp = validateAndGetOperation(response);
			List<IResponse> resList = opToResponseMap.get(prpcOp);
			if (resList == null) {
				resList = new ArrayList<IResponse>();
			}
			resList.add(response);
			// Stores the list even when it was already in the map; a newly made list would
			// otherwise be lost.
			opToResponseMap.put(prpcOp, resList);
		}
		return opToResponseMap;
	}
	
	@SuppressWarnings("unchecked")
	private PRPCOperation validateAndGetOperation(IResponse aResponse) {
		IOperation operation = aResponse.getOperation();
		// Each request must carry an operationName parameter; upper-casing lets, for example,
		// getStatus match the GETSTATUS constant.
		String operationName = operation.requestParameters().get("operationName").toUpperCase();
		// Starting at DEFAULT means a name with no matching constant yields DEFAULT, so those
		// responses are still grouped and handed to whatever handler the factory makes for
		// DEFAULT.
		PRPCOperation op = PRPCOperation.DEFAULT;
		try {
			op = PRPCOperation.valueOf(operationName);
		} catch (IllegalArgumentException e) {
			//Unknown operation names fall back to DEFAULT
		}
		
		return op;
		
	}
	
	private IOperationHandler getHandler(PRPCOperation aOperation) {
		// A fresh handler is made on each call and works in the same operation directory as this
		// one, passed as an absolute path.
		IOperationHandler<?> handler = OperationFactory.createResponseHandler(aOperation, getOperationDir().getAbsolutePath());
		return handler;
	}
}
