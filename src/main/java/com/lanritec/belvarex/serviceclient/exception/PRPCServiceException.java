package com.lanritec.belvarex.serviceclient.exception;

/**
 * The PRPCService Exception to handle the  ClientException
 * or Any other exception
 */
public class PRPCServiceException extends Exception{
    
    public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Ltd.";
    public static final String VERSION = "$Id: PRPCServiceException.java 165291 2015-11-25 08:44:47Z DeveloperOne $";

    private static final long serialVersionUID = -7221042765330064019L;

    /**
     * Only wraps a cause, so the message comes from that cause.
     */
    public PRPCServiceException(Exception ce)
    {
        super(ce);
    }
    
    
}
