/*
 * Checked exception carrying only a message, used when input parameters fail checks, and declared
 * by validateInputParameters() in the operation classes.
 */
package com.lanritec.belvarex.serviceclient.exception;

/**
 * Input parameter is not valid
 */
public class InvalidParametersException extends Exception{
    
    public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Ltd.";
    public static final String VERSION = "$Id: InvalidParametersException.java 165291 2015-11-25 08:44:47Z DeveloperOne $";

    private static final long serialVersionUID = 1397676956172729795L;

    public InvalidParametersException(String msg)
    {
        super(msg);
    }
}
