/*
 * Serves classpath resources from a directory reached through PRFile, for a classloader built on
 * PRClasspathDirectory. The constructor fixes the directory path with a trailing separator and
 * records its code-base URL. findResource reads a named file's bytes while holding the engine's
 * file-storage lock. augmentResourceList adds a file's URL to a list when the file exists. cleanup
 * releases the path and caches.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathDirectory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.storage.FileStorageUtils;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PRClasspathDirectoryVFS
    extends PRClasspathDirectory
{
    static public final String VERSION = ModuleVersion.register("$Id: PRClasspathDirectoryVFS.java 0 2019-10-10 14:59:03Z - $");
    static public final String COPYRIGHT = "Copyright (c) 2007  Acme Software Ltd.";


    private static final LogHelper oLog = new LogHelper(PRClasspathDirectoryVFS.class);

    /*---------------------------------------------------------------------*/
    private static final String[] gMissingPackageHolder = new String[1];

    /*------------------- M E M B E R   V A R I A B L E S -----------------*/

    /*---------------------------------------------------------------------*/
    private Map mDirectoryCache;
    /**
     * The directory itself, returned by getPRFile; getFile returns null, so callers that need the
     * directory use getPRFile.
     */
    private PRFile mDirectory;
    /**
     * Code-base URL shared by every entry this directory returns; it stays null if the URL could
     * not be built.
     */
    private URL mCodeBase;

    /*---------------------------------------------------------------------*/
    public PRClasspathDirectoryVFS(String aName, PRFile aDirectory)
    {
        super(aName);
        mDirectory = aDirectory;
        mPath = aDirectory.getAbsolutePath();
        // The trailing separator lets resource names be appended directly; for example,
        // /app/classes plus a/B.class gives /app/classes/a/B.class.
        if (!mPath.endsWith(File.separator))
        {
            mPath += File.separator;
        }
        try
        {
            mCodeBase = mDirectory.toURL();
        }
        catch (MalformedURLException e)
        {
             oLog.error("Problem creating URLS for resource", e);
        }
        mDirectoryCache = new HashMap();
        // A directory whose path contains PRGenClasses is treated as dynamic, which narrows the
        // packages findResource will look in.
        mIsContentDynamic = (mPath.indexOf("PRGenClasses") >= 0);
    }

    /*---------------------------------------------------------------------*/
    public void cleanup()
    {
        mPath = null;
        if (mDirectoryCache != null)
        {
            mDirectoryCache.clear();
            mDirectoryCache = null;
        }
        if (mInterestingPackages != null)
        {
            mInterestingPackages.clear();
            mInterestingPackages = null;
        }
    }

    /*---------------------------------------------------------------------*/
    public ResourceEntry findResource(String aPackageName, String aName, String aFSName)
    {
        // only look for resources in existing packages
        ResourceEntry entry = null;
        // A dynamic directory is searched only for the fixed package prefixes below or for
        // packages in mInterestingPackages; any other directory is searched for every package.
        if (!mIsContentDynamic ||
            aPackageName.startsWith("com/belvarex/generated") ||
            aPackageName.startsWith("PegaCORBA") ||
            aPackageName.contains("prpcwrapper") ||
            mInterestingPackages.contains(aPackageName))
        {
            PRFile file = new PRFileInternal(mPath + aName);
            FileStorageUtils fileStorage = PREngineProvider.getExec().getFileStorageUtils();
            try
            {
                // The lock covers both the existence check and the read, and the finally block
                // releases it even when reading fails.
                fileStorage.lock(file);
                if (file.exists())
                {
                    entry = new ResourceEntry();
                    entry.codeBase = mCodeBase;
                    entry.lastModified = file.lastModified();
                    entry.source = getURI(file);
                    // For a directory, the entry is returned with its URL and time but no
                    // binaryContent.
                    if (file.isFile())
                    {
                        // The file length is cast to int, and the whole file is read into one
                        // array of that size.
                        int len = (int) file.length();
                        entry.binaryContent = new byte[len];
                        int off=0;
                        InputStream is = new PRInputStream(file);
                        // A single read may return fewer bytes than asked for, so the loop keeps
                        // filling the remaining part until len bytes are in.
                        for(;off < len;)
                        {
                            off += is.read(entry.binaryContent,off,(len - off));
                        }
                        is.close();
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, whether building the URL or reading, gives no entry instead of a
                // partial one.
                oLog.debug("Problem reading resource.", e); //$NON-NLS-1$
                entry = null;
            }
            finally
            {
                fileStorage.unlock(file);
            }
        }
        return entry;
    }

    /*---------------------------------------------------------------------*/
    public void augmentResourceList(Vector aResources, String aName)
    {
        // merge list with contents of existing packages
        PRFile theClass = new PRFileInternal(mPath + aName);
        if (theClass.exists())
        {
            try
            {
                // A name that cannot become a URL is silently left out of the list.
                aResources.add(getURI(theClass));
            }
            catch (MalformedURLException e)
            {
            }
        }
    }

    /*--------------------------------------------------------------
     * Returns the code base URL of this directory
     */
    public URL getURL()
        throws MalformedURLException
    {
        return mCodeBase;
    }

    @Override
    public File getFile()
    {
        return null;
    }

    public PRFile getPRFile()
    {
        return mDirectory;
    }

    /**
     * Returns the URL of a file.
     * @param file the file
     * @param encoded not used
     * @return A URL object constructed from file
     * @throws java.net.MalformedURLException if no URL can be built for the file
     */
    protected URL getURL(PRFile file, boolean encoded)
    throws MalformedURLException {
       // The encoded flag is ignored; both this method and getURI return the file's own URL.
       return file.toURL();
    }


    protected URL getURI(PRFile file) throws MalformedURLException {
        return file.toURL();
    }

}
