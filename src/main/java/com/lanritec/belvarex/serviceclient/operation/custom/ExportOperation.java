/*
 * Describes the EXPORT operation, sent with GET. It adds no parameter checks, attachments or
 * response type of its own, so everything else comes from AbstractOperation.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.operation.AbstractOperation;

/**
 * 
 * A class extending {@link AbstractOperation} to provide support for
 * {@link PRPCOperation#EXPORT}
 * 
 */
public class ExportOperation extends AbstractOperation {

    /**
     * Nothing in the class reads this, and the annotation suppresses the unused-field warning.
     */
    @SuppressWarnings("unused")
    private static final String VERSION = "$Id: ExportOperation.java 165291 2015-11-25 08:44:47Z AlexMorgan $";

    /**
     * Passes the parameters straight to the base class; nothing is checked at construction.
     */
    public ExportOperation(RequestParameters requestParameters) {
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
        return PRPCOperation.EXPORT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanritec.belvarex.serviceclient.operation.AbstractOperation#httpMethodType()
     */
    @Override
    public HttpMethod httpMethodType() {
        // GET, so this operation carries no request body from this class.
        return HttpMethod.GET;
    }

}
