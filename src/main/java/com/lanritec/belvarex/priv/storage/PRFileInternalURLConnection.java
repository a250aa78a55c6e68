package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.util.PRFileInternal;

import java.net.MalformedURLException;
import java.net.URL;

/***********************************************
 A URL connection that knows how to open a PRFileInternal file.
 ***********************************************/
public class PRFileInternalURLConnection extends PRFileURLConnection {
    private static final String VERSION = ModuleVersion.register("$Id: PRFileInternalURLConnection.java 125306 2015-02-24 05:40:29Z LeeQuinn $");

    /**
     * Package-private; instances are created by PRFileInternalURLHandler.openConnection.
     */
    PRFileInternalURLConnection(URL aUrl) throws MalformedURLException {
    	super(aUrl);
    }

    /**
     * Return the PRFile object based on the given path. For the case of PRFileInternalURLConnection,
     * it is PRFileInternal. 
     * @param path the file path to be used to find the PRFile object
     */
    @Override
    protected PRFile getFile(String path){
    	// The only difference from the parent is which PRFile subtype is opened; the protocol and
    	// prefix checks are inherited.
    	return new PRFileInternal(path);
    }

}
