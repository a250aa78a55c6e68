/*
 * Defines the client operation that asks a remote system to either commit or roll back tracked
 * data, always sent as an HTTP POST. Before the request is built, validateInputParameters runs the
 * shared checks from AbstractOperation, reads the properties stored for this operation's name, and
 * rejects any "operation" value other than commit or rollback.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;

import java.util.Map;

/**
 * A service client operation for committing or rolling back tracked data.
 */
public class ManageTrackedDataOperation extends AbstractOperation {

    /** The Constant COPYRIGHT. */
    public static final String COPYRIGHT = "Copyright (c) 2015 Example Corp.";

    /** The Constant VERSION. */
    public static final String VERSION = "$Id: ManageTrackedDataOperation.java 187261 2016-04-13 09:26:59Z jdoe $";

    private static final LogHelper oLog = new LogHelper(ManageTrackedDataOperation.class);

    /**
     * Property key whose value selects the action. COMMIT and ROLLBACK below are its only accepted
     * values.
     */
    public static final String OPERATION = "operation";
    public static final String COMMIT = "commit";
    public static final String ROLLBACK = "rollback";

    public ManageTrackedDataOperation(RequestParameters requestParameters) {
        super(requestParameters);
    }

    @Override
    public HttpMethod httpMethodType() {
        return HttpMethod.POST;
    }

    @Override
    public PRPCOperation getOperation() {
        return PRPCOperation.MANAGETRACKEDDATA;
    }

    @Override
    public void validateInputParameters() throws InvalidParametersException {
        super.validateInputParameters();
        oLog.debug("{}:Validating Paramaters for ", systemName());
        // The properties are looked up by the operation name from MANAGETRACKEDDATA, so they come
        // from that operation's entries in the request parameters.
        Map<String, String> props = requestParameters.getPropertiesWithIndex(getOperation().getOperationName());

        String operation = props.get(OPERATION);
        // The match ignores case, so "Commit" or "ROLLBACK" pass. A missing key gives null, which
        // matches neither value and is rejected, with "null" in the message.
        if (!(COMMIT.equalsIgnoreCase(operation) || ROLLBACK.equalsIgnoreCase(operation))) {
            String msg = "Valid values for " + PRPCOperation.MANAGETRACKEDDATA.getOperationName() + "." + OPERATION
                    + " are commit and rollback. Given value is " + operation;
            throw new InvalidParametersException(msg);
        }
        
    }

}
