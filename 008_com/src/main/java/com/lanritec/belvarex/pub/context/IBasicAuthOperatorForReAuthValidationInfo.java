package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Defines the validation information for operator
 */
public interface IBasicAuthOperatorForReAuthValidationInfo 
{

    /**
     * The $Id$ text has no revision fields, so the recorded version carries no revision number.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IBasicAuthOperatorForReAuthValidationInfo.java  $");

    /**
     * Gets operator status
     * @return status Operator status.
     */
    public String getStatus(); 

    /**
     * Gets the message on Operator Activation Check
     * @return message Message of operator activation check
     */
    public String getMessage(); 

    /**
     * Gets the status code on Operator Activation Check
     * @return statusCode Status code of operator activation check
     */
    public String getStatusCode();   
}
