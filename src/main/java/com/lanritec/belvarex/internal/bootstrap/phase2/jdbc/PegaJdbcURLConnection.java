/*
 * Serves one entry of a database-held jar through the URLConnection API. The constructor splits a
 * URL file such as "/app.jar!/com/acme/Foo.class" into jar, package and entry name. connect asks
 * the JdbcJarReader for that entry once and caches the ResourceEntry. The length, type, stream and
 * modification-time getters connect lazily and read from that cached entry. The other public
 * methods pass straight through to the reader or the optional JdbcJarWriter, so a connection also
 * serves as a handle for lookups, listings and writes on the same table.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class PegaJdbcURLConnection extends URLConnection
{

    private static final String VERSION = "$Id: PegaJdbcURLConnection.java 148554 2015-08-12 16:03:40Z JordanPike $";

    public static final int ENTRY_FOR_COMPILER        = 0;
    public static final int ENTRY_FOR_PRMINILOADER    = 1;
    public static final int ENTRY_FOR_PRBASELOADER    = 2;
    public static final int ENTRY_FOR_PRAPPLOADER    = 3;


    /**
     * Shared empty buffer used when an entry has no binary content, so getInputStream never wraps
     * null.
     */
    private static final byte[] gEmptyByteArray = new byte[0];


    private JdbcJarReader mReader;
    /**
     * May be null for a read-only table; getJarWriter then returns null and getDoOutput returns
     * false.
     */
    private JdbcJarWriter mWriter;
    protected String contentType;
    protected String mURLFile;
    protected String mJarName;
    protected String mPackageName;
    protected String mEntryName;
    protected ResourceEntry mResource;


    /**
     * The leading '/' is dropped, so "/app.jar!/com/acme/Foo.class" gives jar "app.jar", package
     * "com/acme" and entry "Foo.class". A file ending right after "!/" leaves package and entry
     * null, and a file without "!/" leaves all three null; connect refuses both.
     */
    PegaJdbcURLConnection(URL aUrl, JdbcJarReader aReader, JdbcJarWriter aWriter) throws MalformedURLException {
        super(aUrl);

        if (aReader == null){
            throw new MalformedURLException("JdbcJarReader parameter must not be null");
        }

        mReader = aReader;
        mWriter = aWriter;

        mURLFile = url.getFile();
        int separator = mURLFile.indexOf("!/");
        if(separator != -1) {
            // separator++ steps past the '!' and the ++separator below steps past the '/', so
            // separator then indexes the first character of the entry path.
            mJarName = mURLFile.substring(1, separator++);
            mPackageName = null;
            mEntryName = null;
            if(++separator != mURLFile.length()) {
                mEntryName = mURLFile.substring(separator, mURLFile.length());
                separator = mEntryName.lastIndexOf('/');
                if(separator == -1)
                    mPackageName = null;
                else
                {
                    mPackageName = mEntryName.substring(0, separator++);
                    mEntryName = mEntryName.substring(separator);
                }
            }
        }
    }

    public JdbcJarWriter.WriteConnection getJarWriter(){
        if (mWriter==null) return null;
        return mWriter.getWriteConnection();
    }



    public  JdbcJarWriter.WriteConnection getJarWriter(IContextAccessor aContextAccessor){
        if (mWriter==null) return null;
        return mWriter.getWriteConnection(aContextAccessor);
    }



    public boolean isPackagePresent(String aName) throws PRBootstrapIOException {
        return mReader.isPackagePresent(aName);
    }

    public ResourceEntry readBestEntry(int aUsage, String aName) throws PRBootstrapIOException {
         return mReader.readBestEntry(aUsage, aName, false);
    }

    public ResourceEntry readBestEntry(int aUsage, String aName, boolean aAvoidDBRead) throws PRBootstrapIOException {
        return mReader.readBestEntry(aUsage, aName, aAvoidDBRead);
    }

    public List<URL> getAllEntries(int aUsage, String aName) throws PRBootstrapIOException {
        return mReader.getAllEntries(aUsage, aName);
    }

    public List<URL> listEntries(String aName, String aPathPrefix) throws PRBootstrapIOException {
        return mReader.listEntries(aName, aPathPrefix);
    }


    public ResourceEntry createResourceEntry(long aLastModified, byte[] aBinaryContent, String aJarName, String aPath) throws MalformedURLException {
        return mReader.createResourceEntry(aLastModified, aBinaryContent, aJarName, aPath);
    }





    /**
     * Reads the entry at most once, because later calls see connected or the cached mResource. A
     * URL with no entry name fails with MalformedURLException. An entry the reader cannot supply,
     * including one whose read threw PRBootstrapIOException, is reported as FileNotFoundException
     * naming package/entry.
     */
    public void connect() throws IOException {
        if(!connected && mResource == null) {
            if(mEntryName == null)
                throw new MalformedURLException("URL not sufficiently qualified to obtain connection to an entry: " + mURLFile);
            try
            {
                mResource = mReader.readEntry(mJarName, mPackageName, mEntryName);
            } catch (PRBootstrapIOException e)
            {
                e.printStackTrace();
            }
            if(mResource == null)
                throw new FileNotFoundException(mPackageName + '/' + mEntryName);
            connected = true;
        }
    }


    /**
     * Reports -1, meaning an unknown length, when the entry cannot be read instead of throwing.
     */
    public int getContentLength() {

        try
        {
            if(!connected)
                connect();
        } catch(IOException e) {
            return -1;
        }

        if(mResource == null)
            return -1;

        return mResource.binaryContent.length;

    }

    /**
     * Guesses from the entry name first and reads the entry's leading bytes only if that gives
     * nothing. A null result is not cached, so the guess is tried again on the next call.
     */
    public String getContentType() {
        if(contentType == null){
            contentType = guessContentTypeFromName(mEntryName);

            if(contentType == null) {
                if(!connected) {
                    try {
                        connect();
                    } catch(IOException e) {
                        return null;
                    }
                }
                try {
                    contentType = guessContentTypeFromStream(getInputStream());
                } catch(IOException e) {
                }
            }
        }
        return contentType;
    }

    public boolean getDoInput() {
        return true;
    }

    public boolean getDoOutput() {
        return mWriter != null;
    }


    /**
     * Each call wraps the same cached bytes in a new stream, so the entry can be read repeatedly
     * without reconnecting.
     */
    public InputStream getInputStream() throws IOException {
        if(!connected)
            connect();

        byte[] useBytes = mResource.binaryContent;
        if (useBytes == null) useBytes = gEmptyByteArray;

        return new ByteArrayInputStream(useBytes);
    }

    /**
     * A stored -1, or a failure to connect, is reported as 0, which URLConnection uses for an
     * unknown time.
     */
    public long getLastModified() {
        long lastModified = -1L;

        try
        {
            if(!connected)
                connect();
            if(mResource != null)
                lastModified = mResource.lastModified;

        } catch(IOException ioException) {
        }

        if(lastModified == -1L)
            return 0L;
        else
            return lastModified;
    }

    /**
     * The reader must be an AbstractJdbcJarReader; any other reader type makes this cast throw
     * ClassCastException.
     */
    Connection getConnection() throws SQLException {
        return (( AbstractJdbcJarReader )mReader).getConnection();
    }

    String getReaderTableName(){
        return mReader.getTableName();
    }

    String getReaderSchemaName(){
        return mReader.getSchemaName();
    }

    public String getAssemblerVersionHash() {
        if (mWriter!=null)
            return mWriter.getAssemblerVersionHash();
        
        return null;
    }


    public boolean isResourcePotentiallyOnPath(String aFullyQualifiedName) {
        return mReader.isResourcePotentiallyOnPath(aFullyQualifiedName);
    }

}
