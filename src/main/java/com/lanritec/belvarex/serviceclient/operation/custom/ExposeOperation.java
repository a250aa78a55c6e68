/*
 * Describes the EXPOSE operation, sent with POST. It adds no validation, attachments or response
 * type of its own, relying on AbstractOperation for the rest.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;

/**
 * 
 * This class used to create Expose operations
 *
 */
public class ExposeOperation extends AbstractOperation {

    /**
     * Nothing in the class reads this, and the annotation suppresses the unused-field warning.
     */
    @SuppressWarnings("unused")
    private static final String VERSION = "$Id: ExposeOperation.java 165291 2015-11-25 08:44:47Z AlexMorgan $";

    /**
     * Hands the parameters to the base class without checking them here.
     */
    public ExposeOperation(RequestParameters requestParameters) {
        super(requestParameters);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanritec.belvarex.serviceclient.operation.AbstractOperation#
     * getOperation()
     */
    @Override
    public PRPCOperation getOperation() {
        return PRPCOperation.EXPOSE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanritec.belvarex.serviceclient.operation.AbstractOperation#httpMethodType()
     */
    @Override
    public HttpMethod httpMethodType() {
        // POST, unlike the GET used by the export operation.
        return HttpMethod.POST;
    }

}
