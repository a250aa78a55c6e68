package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/***********************************************
 A URL connection that knows how to open a PRFile file.
 ***********************************************/
public class PRFileURLConnection extends URLConnection {
    private static final String VERSION = ModuleVersion.register("$Id: PRFileURLConnection.java 121924 2015-01-27 06:43:39Z LeeQuinn $");

    private InputStream         mInputStream;
    /**
     * -1 means the length is unknown: the file was not opened, the path is a directory, or connect
     * failed.
     */
    private int                 mLength = -1;
    private boolean             mIsDir;
    private long                mLastModified;

    protected String            mURLFile;
    protected String            contentType;

    PRFileURLConnection(URL aUrl) throws MalformedURLException {
	super(aUrl);

	String protocol = url.getProtocol();
	if (!PRFileURLHandler.PEGA_VFS_PROTOCOL.equals(protocol)) 
	    throw new MalformedURLException("unsupported protocol for PRFileURLConnection: " + protocol);

	mURLFile = url.getFile();
	if (!mURLFile.startsWith(PRFileURLHandler.VFS_URL_PREFIX))
	    throw new MalformedURLException("file must include VFS prefix for PRFileURLConnection: " 
				+ mURLFile);

	// Now, the user can decide what to do with it. Connect etc. is deferred until later.
    }

    public void connect() throws IOException {

	// Does nothing after the first successful connect; if connect throws, connected stays false
	// and the next call tries again.
	if (!connected) {
	    PRFile file = getFile(mURLFile);
            // Read before the directory test, so directories also report a modification time.
            mLastModified = file.lastModified();            
	    if (file.isDirectory()) {
		mIsDir = true;
		// A directory has no stream, so getInputStream() returns null for it.
		mInputStream = null;
	    }
	    else {
		mInputStream = new BufferedInputStream(
				    new PRInputStream(file));
		// available() is used as the length, and it is only what can be read without blocking,
		// which may be less than the file size.
		mLength = mInputStream.available();
	    }
	    connected = true;
	}

    }

   /**
     * Return the PRFile object based on the given path. For the case of PRFileURLConnection,
     * it is PRFile. 
     * @param path the file path to be used to find the PRFile object
     */
    PRFile getFile(String path){
    	// Package-private hook; PRFileInternalURLConnection overrides it to open PRFileInternal.
    	return new PRFile(path);
    }

   // Answer the length of the input stream. If not known yet, we connect and
    // try to get it. If it is still not known, we answer -1.
    //
    public int getContentLength() {
	// Connect errors are swallowed, so the result is -1 when the file could not be opened.
	try {
	    if (!connected)
		connect();
	} catch (IOException e) {
	}
	return mLength;
    }

    public String getContentType() {
	// The type is guessed once and cached; the name is tried first, then the stream.
	if (contentType == null) {
	    // Try to guess it from the name
	    contentType = guessContentTypeFromName(mURLFile);
	    // if will guess it from the stream
	    if (contentType == null) {
		if (!connected)
		    try {
			connect();
		    } catch (IOException e) {
			// Returns null without caching, so a later call will try again.
			return null;
		    }
		try {
		    // Guessing from the stream resets it to its mark; the BufferedInputStream supports
		    // marks, so the content is still readable afterwards. For a directory the stream is
		    // null.
		    if (!mIsDir)
			contentType = guessContentTypeFromStream(getInputStream());
		} catch (IOException e) {
		}		 
	    }
	}
	return contentType;
    }

    public boolean getDoInput() {
	return true;
    }
    /**
     * Read-only connection; no output stream is offered.
     */
    public boolean getDoOutput() {
	return false;
    }

    public InputStream getInputStream() throws IOException {
	// The stream is opened once and the same instance is returned on every call.
	if (!connected)
	    connect();
	return mInputStream;
    }

    public long getLastModified() {
	try {
	    if (!connected)
		connect();
	} catch (IOException e) {
	}
	// Stays 0 if connect failed before the time was read.
	return mLastModified;
    }

}
