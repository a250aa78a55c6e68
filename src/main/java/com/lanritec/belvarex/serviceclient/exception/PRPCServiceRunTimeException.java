package com.lanritec.belvarex.serviceclient.exception;

/**
 * A Runtime Exception to handle the  ClientException
 * or Any other exception
 */


public class PRPCServiceRunTimeException extends RuntimeException{
    
    public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Ltd.";
    public static final String VERSION = "$Id: PRPCServiceException.java 165291 2015-11-25 08:44:47Z DeveloperOne $";

    private static final long serialVersionUID = -7221042765330064019L;

    /**
     * Takes a message and the cause that led to it.
     */
    public PRPCServiceRunTimeException(String message,Exception ex)
    {
       super(message,ex);
    }  
}
