package com.lanritec.belvarex.serviceclient.operation;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Interface for service client operations
 */
public interface IOperation {
    
    public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Ltd.";
    public static final String VERSION = "$Id: IOperation.java 203464 2016-07-14 11:29:28Z DeveloperThree $";

    //Provide the operation type
    public PRPCOperation getOperation();

    // Provide the http method type
    public HttpMethod httpMethodType();

    // Provide the operation request parameters
    public Map<String,String> requestParameters();

    //Get the files that need to be attached to this operation
    public List<File> attachments();

    //Validate input parameters
    public void validateInputParameters() throws InvalidParametersException;

    //Get the URL
    public String url();

    // Get the hostname
    public String host();

    //	Get the portnumber
    public int port();

    //Get the username
    public String  userName();

    //Get the password
    public String  password();

    // Get the system name
    public String  systemName();

    //Get the proxy hostname
    public String proxyHost();

    //Get the proxy portnumber
    public int proxyPort();

    //Get the proxy username
    public String proxyUserName();

    //Get the proxy password
    public String proxyPassword();

    //Get the proxy domain
    public String proxyDomain();

    //Get the proxy workstation
    public String proxyWorkStation();

    //get the response type  - default is JSON
    public String responseType();



}
