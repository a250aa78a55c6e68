package com.lanritec.belvarex.serviceclient;

/**
 * Various HTTP methods use in client
 */

public enum HttpMethod {
    
    /**
     * HTTP verbs the client can send for a request.
     */
    POST,GET,PUT,DELETE;
    
    private static final String VERSION = "$Id: HttpMethod.java 165291 2015-11-25 08:44:47Z jdoe $";
}
