/*
 * Describes a request that always reports the UPDATEACCESSGROUP operation, is sent with POST and
 * expects a json reply. It passes the request parameters straight to the AbstractOperation base
 * and leaves every other behaviour to that class.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;

public class UpdateAccessGroupOperation  extends AbstractOperation {

	private static final String VERSION="$Id: UpdateAccessGroupOperation.java 204063 2016-07-19 05:53:40Z DevUserB $";	
	
	/**
	 * Constructor
	 * 
	 * @param requestParameters
	 */
	public UpdateAccessGroupOperation(RequestParameters requestParameters) {
	        // The parameters are handed to the base unchanged; this class adds no checks of its
	        // own.
	        super(requestParameters);
	}
	
	/**
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#getOperation()
	 */
	@Override
	public PRPCOperation getOperation() {
		
		// This value is a constant and does not depend on the request parameters.
		return PRPCOperation.UPDATEACCESSGROUP;
	}
	

	/**
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#httpMethodType()
	 */
	@Override
    public HttpMethod httpMethodType() {
        // POST is fixed here, with no mode that switches the verb.
        return HttpMethod.POST;
    }

	/**
	 * 'json' response is supported
	 * 
	 * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#responseType()
	 */
	@Override
	  public final String responseType() {
	        // The method is declared final, so subclasses cannot change the json response type.
	        return "json";
	}

}
