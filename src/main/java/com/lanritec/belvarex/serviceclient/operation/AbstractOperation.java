/*
 * Derives the connection settings for one service call from a shared RequestParameters set under
 * fixed "pega.rest.*" keys, while subclasses name the concrete operation through getOperation().
 * Host, port and protocol are parsed lazily from the server URL and cached, so host() and port()
 * work in any order. proxyPort stays 0 until validateProxyPort() has run.
 * validateInputParameters() runs URL parsing, the proxy-port check and the subclass response-type
 * hook in that order. The path built by url() depends on responseType(), choosing a v1 XML or a v2
 * JSON service path.
 */
package com.lanritec.belvarex.serviceclient.operation;

import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.Validate;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;

/**
 * Base operation  for operations
 * Every operation will extend this class 
 */
public abstract class AbstractOperation  implements IOperation{

    public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Ltd.";
    public static final String VERSION = "$Id: AbstractOperation.java 204035 2016-07-19 04:42:06Z DeveloperTwo $";

    private static final LogHelper oLog = new LogHelper(AbstractOperation.class);

    //Final parameters common to all the request parameters
    protected final RequestParameters requestParameters;

    //Host name, port and protocol extracted from parsing URL; last read response type
    private String host, protocol ,responseType;
    /**
     * port is -1 when the server URL names no explicit port, as java.net.URL reports it; proxyPort
     * stays 0 unless a proxy host is set and validateProxyPort() has run.
     */
    private int port, proxyPort;


    //Flag to check if this operation has already parsed the URL or not
    private boolean urlParsed = false;



    /**
     * Nothing is read or checked here; the URL is first parsed by host(), port() or
     * validateInputParameters().
     */
    public AbstractOperation(RequestParameters requestParameters){
        this.requestParameters = requestParameters;
    }

    /**
     * Parses the URL to get the hostname and port
     */
    protected void parseURL(){
        // No need to re-parse if already parsed
        if(urlParsed)
            return;

        String urlString = this.requestParameters.getValue("pega.rest.server.url");
        Validate.notNull(urlString, "URL cannot be null");
        Validate.notZeroLength(urlString, "URL cannot be empty string");

        oLog.debug("{}: Parsing url for hostname and port {}",
                this.requestParameters.getSystemName(), urlString);
        try{
            URL url = new URL(urlString);
            host = url.getHost();
            port = url.getPort();
            protocol = url.getProtocol();
        } catch (MalformedURLException e){
            // The malformed-URL failure is rethrown unchecked, with the system name and URL in the
            // message, so callers of host() or port() need no checked handling.
            throw new IllegalArgumentException("Invalid URL provided for system " +
                    this.requestParameters.getSystemName() + " URL:" + urlString);
        }

        // The flag is set only after a successful parse, so a bad URL fails again on every later
        // call instead of leaving stale values.
        urlParsed = true;
    }

    /**
     * Validate the proxy port number
     */
    protected void validateProxyPort(){
        // If proxy host is specified, then a proxy port should be provided
        if(this.requestParameters.getValue("pega.rest.proxy.host") != null &&
                !this.requestParameters.getValue("pega.rest.proxy.host").isEmpty()){
            Validate.notNull(this.requestParameters.getValue("pega.rest.proxy.port"),
                    "Proxy Port cannot be null");
            Validate.notZeroLength(this.requestParameters.getValue("pega.rest.proxy.port"),
                    "Proxy Port cannot be empty string");

            // Only plain digit strings pass, so "-1", "+80" or " 8080" are rejected; a digit
            // string beyond int range, such as "99999999999", makes Integer.valueOf throw
            // NumberFormatException.
            if(this.requestParameters.getValue("pega.rest.proxy.port").matches("[0-9]+"))
                proxyPort = Integer.valueOf(this.requestParameters.getValue("pega.rest.proxy.port"));
            else
                throw new IllegalArgumentException("Invalid Proxy Port provided");
        }
    }

    @Override
    public final String host()
    {
        parseURL();
        return host;
    }

    @Override
    public final int port()
    {
        parseURL();
        return port;
    }

    @Override
    public final String  userName()
    {
        return requestParameters.getValue("pega.rest.username");
    }

    @Override
    public final String  password()
    {
        return requestParameters.getValue("pega.rest.password");
    }

    @Override
    public final String  systemName()
    {
        return requestParameters.getSystemName();
    }

    @Override
    public  String url(){
        return getURLBase() + getRestServiceName();
    }

    protected String getURLBase(){
        String url=requestParameters.getValue("pega.rest.server.url");
        // Only one trailing slash is removed, so a base ending in "//" keeps one.
        if(url.endsWith("/"))
            url = url.substring(0,url.length()-1);

        return url;
    }

    /**
     * Get the service URL
     * @return rest service name
     */
    private String getRestServiceName(){
        // XML calls use the v1 path with a "pz" prefix on the service name; JSON, including the
        // fallback for missing or unknown types, uses v2.
        if(responseType().equalsIgnoreCase("xml"))
            return "/SystemManagement/v1/pz"+getOperation().getServiceName();
        else
            return "/SystemManagement/v2/"+getOperation().getServiceName();
    }

    @Override
    public final String proxyHost() {
        return requestParameters.getValue("pega.rest.proxy.host");
    }


    @Override
    public final int proxyPort() {
        return proxyPort;
    }


    @Override
    public final String proxyUserName() {
        return requestParameters.getValue("pega.rest.proxy.username");
    }


    @Override
    public final String proxyPassword() {
        return requestParameters.getValue("pega.rest.proxy.password");
    }

    @Override
    public final String proxyDomain() {
        return requestParameters.getValue("pega.rest.proxy.domain");
    }

    @Override
    public final String proxyWorkStation() {
        return requestParameters.getValue("pega.rest.proxy.workstation");
    }

    @Override
    public HttpMethod httpMethodType() {
        return HttpMethod.GET;
    }

    @Override
    public Map<String,String> requestParameters() {
        return Collections.unmodifiableMap(requestParameters.getPropertiesWithIndex(getOperation().getOperationName()));
    }

    @Override
    public List<File> attachments() {
        List<File> fileList = new ArrayList<File>();

        // Keys are built from the lowercased enum constant name plus ".attachment"; each value is
        // treated as a file path.
        Map<String,String> fileMap =
                requestParameters.getPropertiesWithIndex(getOperation().name().toLowerCase() + "."+ "attachment");
        Set<String> keySet = fileMap.keySet();

        for(String key:keySet){
            String fileName=fileMap.get(key);
            File file=new File(fileName);
            // Missing files are logged and skipped rather than failing the call, so the list can
            // be shorter than the configured entries, or empty.
            if(!file.exists()){
                oLog.error("File " + file.getAbsolutePath() + " not found");
            } else{
                fileList.add(file);
            }
        }
        return Collections.unmodifiableList(fileList);
    }

    @Override
    public void validateInputParameters() throws InvalidParametersException{
        parseURL();
        validateProxyPort();

        validateResponseType();


    }

    // Validate ResponseType
    protected void validateResponseType() throws InvalidParametersException{

    }


    @Override
    public String responseType(){
        // The raw configured value is stored on every call; a valid value comes back in its
        // original case, e.g. "XML", so callers compare ignoring case.
        responseType=requestParameters.getValue("pega.rest.response.type");
        if(responseType == null)
            return "json";
        else if (!(responseType.equalsIgnoreCase("json") || responseType.equalsIgnoreCase("xml")))
        {
            // An unrecognised value such as "html" is logged and treated as JSON rather than
            // rejected.
            oLog.infoForced("Invalid response type detected : " + responseType + ", defaulting to JSON");
            return "json";
        }
        return responseType;
    }


    /**
     * Builds a URIBuilder from the scheme, host, port and path of the decoded URL
     */
    public static URIBuilder createURIBuilder(final String urlString)
            throws MalformedURLException, UnsupportedEncodingException
    {

        // to decode string like http://127.0.0.1/prweb/PRServlet?pyActivity=pzActionXML
        String decodedURLString = URLDecoder.decode(urlString, "UTF-8"); 

        final URL url = new URL(decodedURLString);

        final URIBuilder builder = new URIBuilder();
        builder.setScheme(url.getProtocol());
        builder.setHost(url.getHost());
        // With no explicit port in the URL, getPort() is -1, and that value is passed to the
        // builder unchanged.
        builder.setPort(url.getPort());
        builder.setPath(url.getPath());

        return builder;
    }

}
