package com.lanritec.belvarex.serviceclient.operation.custom;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;

/**
 * 
 * This implements the <code>GetStatus</code> operation
 */
public class GetStatusOperation extends AbstractOperation {

	@SuppressWarnings("unused")
	private static final String VERSION = "$Id: GetStatusOperation.java 173494 2016-02-01 05:17:53Z SamRivera $";

	// List of all support operation type.
	private PRPCOperation[] supportedOperation = { PRPCOperation.EXPORT, PRPCOperation.EXPOSE, PRPCOperation.IMPORT,
			PRPCOperation.HOTFIX, PRPCOperation.UPDATEACCESSGROUP };

	/**
	 * Initialize with the provided {@link RequestParameters}.
	 * 
	 * @param requestParameters
	 *            The {@link RequestParameters} to use.
	 */
	public GetStatusOperation(RequestParameters requestParameters) {
		super(requestParameters);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.belvarex.serviceclient.operation.
	 * AbstractOperation#getOperation()
	 */
	@Override
	public PRPCOperation getOperation() {
		return PRPCOperation.GETSTATUS;
	}

	@Override
	public HttpMethod httpMethodType() {
		return HttpMethod.GET;
	}

	@Override
	public void validateInputParameters() throws InvalidParametersException {
		super.validateInputParameters();

		String operationName = requestParameters().get("operationName");
		// A missing name becomes "", which valueOf rejects, so null and unknown names raise the
		// same error.
		if (operationName == null) {
			operationName = "";
		}
		PRPCOperation operation = null;
		try {

			// Upper-casing makes the name case-insensitive, so "import" resolves to IMPORT.
			operation = PRPCOperation.valueOf(operationName.toUpperCase());
		} catch (IllegalArgumentException ae) {
			throw new InvalidParametersException("Invalid operation name: " + operationName);
		}
		// A name that parses but is not in supportedOperation, for example GETSTATUS itself, is
		// still rejected.
		if (this.notSupported(operation))
			throw new InvalidParametersException("GetStatus not supported for " + operationName);

	}

	/**
	 * Will check the whether operation is valid one or not.
	 * 
	 * @param operation
	 *            Given operation.
	 * @return true if give operation is not supported.
	 */
	private boolean notSupported(PRPCOperation operation) {

		// Linear scan of a five-entry array; adding support for a status check means adding the
		// constant to supportedOperation.
		for (int index = 0; index < supportedOperation.length; index++) {
			if (supportedOperation[index] == operation)
				return false;
		}
		return true;
	}

}
