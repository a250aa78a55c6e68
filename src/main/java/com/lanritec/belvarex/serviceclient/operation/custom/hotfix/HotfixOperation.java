package com.lanritec.belvarex.serviceclient.operation.custom.hotfix;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Custom Hot-Fix Operation
 *
 */
public class HotfixOperation extends AbstractOperation {
	
	private static final String VERSION = "$Id: HotfixOperation.java 173494 2016-02-01 05:17:53Z DevUserB $";
	public static final String OPERATION = "operation";
	IHotfixOperation hfixSubOperation;

	/**
	 * Construct Custom Hotfix Operation.
	 *
	 * @param requestParameters		parameters to be used by the operation, cannot be <code>null</code>
	 * @throws IllegalArgumentException	if the hotfix operation name is not valid.
	 */
	public HotfixOperation(RequestParameters requestParameters) {
		super(requestParameters);
		// Reads properties under the lower-cased operation name, such as hotfix.operation.
		Map<String, String> hfixprops = requestParameters.getPropertiesWithIndex(getOperation().getOperationName().toLowerCase());
		String operation = hfixprops.get(OPERATION);
		
		// Runs in the constructor, so an unknown or missing operation name throws
		// IllegalArgumentException here, before any validation.
		hfixSubOperation = HotfixOperationFactory.getOperation(HotfixOperations.getHotFixOperation(operation), getHotfixParams());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *  <code>hotfix</code> is returned
	 */
	@Override
	public PRPCOperation getOperation() {
		return PRPCOperation.HOTFIX;
	}

	/**
	 * {@link HttpMethod#POST} is returned.
	 * 
	 */
	@Override
	public HttpMethod httpMethodType() {
		return HttpMethod.POST;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateInputParameters() throws InvalidParametersException {
		super.validateInputParameters();
		// Sub-operation validation also collects its attachment files, so it must run before
		// attachments() is used.
		hfixSubOperation.validateInputParameters();
	}
	
	/**
	 * gets list of file attachments 
	 */
	@Override
	public List<File> attachments() {
		// Delegates to the sub-operation, so files appear only after validateInputParameters has
		// run.
		return hfixSubOperation.attachments();
	}
	
	private Map<String, String> getHotfixParams() {
		Map<String, String> hotfixParams = new HashMap<>();
		// Calls the overridable requestParameters() during construction, before any subclass state
		// is set.
		hotfixParams.putAll(requestParameters());
		// The system name is added on top of the request parameters and overrides any systemName
		// entry among them.
		hotfixParams.put("systemName", requestParameters.getSystemName());
		return hotfixParams;
	}

}
