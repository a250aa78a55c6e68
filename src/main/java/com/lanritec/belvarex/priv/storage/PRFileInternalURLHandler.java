/*
 * Handles pegavfs URLs the same way as PRFileURLHandler, with the same host check, backslash
 * normalization and external form, but openConnection returns a PRFileInternalURLConnection, whose
 * getFile gives PRFileInternal objects. One shared instance comes from getInstance().
 */
package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class PRFileInternalURLHandler extends URLStreamHandler 
{
    private static final String VERSION = ModuleVersion.register(
	    "$Id: PRFileInternalURLHandler.java 125306 2015-02-24 05:40:29Z LeeQuinn $");
    /**
     * PRFileInternalURLConnection inherits its checks from PRFileURLConnection, which compares
     * against the protocol and prefix in PRFileURLHandler, not these, so the values must stay
     * equal in both handlers.
     */
    public static final String PEGA_VFS_PROTOCOL = "pegavfs";
    static final String        VFS_URL_PREFIX = "file://"; 
    
    private static final PRFileInternalURLHandler gInstance = new PRFileInternalURLHandler(); 

    public static final PRFileInternalURLHandler getInstance ()
    {
    	return gInstance;
    }

 @Override
    protected URLConnection openConnection(URL aU) throws IOException {
	String host = aU.getHost();
	// A null or empty host and "localhost" are accepted; any other host, e.g. srv1, fails here
	// before a connection is made.
	if (host != null && host.length() != 0 && !"localhost".equals(host))
	    throw new MalformedURLException(
				"Invalid host name for PRFileInternalURLHandler");
	
	return new PRFileInternalURLConnection(aU);
    }
    
    
    protected void parseURL(URL url, String spec, int start, int end) {
        String protocol = url.getProtocol();
        if(!PEGA_VFS_PROTOCOL.equals(protocol))
            throw new IllegalArgumentException("unsupported protocol for PRFileURLHandler: "+
                        protocol);
        if(end < start)
        	return;
        
         String parseString = "";
        if ( start <  end )
        	parseString = spec.substring(start, end).replace('\\', '/');
        super.parseURL(url, parseString, 0, parseString.length());
    }
    
    @Override
    protected String toExternalForm( URL url )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( PEGA_VFS_PROTOCOL ).append(":");
        sb.append( url.getFile() );
        return sb.toString();
    }


}
