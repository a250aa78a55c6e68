/*
 * Serves classpath resources from a zip or jar file reached through PRFile. The constructor reads
 * every entry once to record file names and all their parent package paths, then registers that
 * cache globally under the file's absolute path. findResource rejects names missing from the cache
 * without opening the file; otherwise it scans the archive again from the start and copies the
 * matching entry's bytes. augmentResourceList scans the same way to add an entry URL, and getURI
 * builds entry URLs under doPrivileged.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathCache;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathElement;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.PRFileInternalURLHandler;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*--------------------------------------------------------------
 *
 * PR CLASSPATH JAR
 *    has entry points to load resources from a jar or zip file.
 *    Jar entries are cached to avoid scanning the whole file for
 *    entries that are not there.
 *
 */

public class PRClasspathJarVFS
    extends PRClasspathElement
{
    static public final String VERSION = ModuleVersion.register("$Id: PRClasspathJarVFS.java 0 2019-10-10 14:59:03Z - $");
    static public final String COPYRIGHT = "Copyright (c) 2007  Acme Software Ltd.";

    private static final LogHelper oLog = new LogHelper(PRClasspathJarVFS.class);


    /*------------------- M E M B E R   V A R I A B L E S -----------------*/
    private PRClasspathCache mCache;

    /**
     * The archive itself, reopened as a fresh ZipInputStream for every lookup because a zip stream
     * can only be read forward.
     */
    private PRFile mZipReference;
    /**
     * URL of the archive file, used as the code base of every entry; null if it could not be
     * built.
     */
    private URL mCachedURL;

    /**
     * Passed to every entry URL, so the URL constructor uses this handler instead of looking one
     * up for the protocol.
     */
    protected final URLStreamHandler mURLHandler = PRFileInternalURLHandler.getInstance();

    /**
     * Absolute archive path, used both as the cache registration key and as the prefix of entry
     * URLs.
     */
    protected final String mPath;

    /*---------------------------------------------------------------------*/
    public PRClasspathJarVFS(String aName, PRFile aPRFile)
    {
        super(aName);
        mZipReference = aPRFile;
        try
        {
            mCachedURL = mZipReference.toURL();
        }
        catch (MalformedURLException e)
        {
            oLog.error("Problem creating URLS for resource", e);
        }
        mPath = mZipReference.getAbsolutePath();
        mCache = new PRClasspathCache();
        mCache.mPackageCache = new HashMap(41);
        mCache.mClassNameCache = new HashMap(100);

        ZipInputStream zisScanPackages = null;
        try
        {
            zisScanPackages = new ZipInputStream(new PRInputStream(mZipReference));
            ZipEntry zeFile = null;
            int last;
            while((zeFile = zisScanPackages.getNextEntry()) != null)
            {
                String fileName = zeFile.getName();
                last = fileName.lastIndexOf('/');
                // Directory entries (ending with a slash) are skipped; files, including those at
                // the top level, are cached.
                if(last != (fileName.length() - 1))
                {
                    mCache.mClassNameCache.put(fileName,fileName);
                }
                // Walks up the entry's parents and adds each package path; for example,
                // a/b/C.class adds a/b, then a, and stops at -1. Stopping at an already known path
                // is enough because that path's parents were added with it.
                while(last > 0)
                {
                    String sPackageName = fileName.substring(0,last);
                    if(mCache.mPackageCache.containsKey(sPackageName))
                    {
                        break;
                    }
                    mCache.mPackageCache.put(sPackageName,sPackageName);
                    last = sPackageName.lastIndexOf('/');
                }
            }
        }
        catch(FileNotFoundException e)
        {
            // ok, file isn't there.
        }
        catch(IOException e)
        {
            // An IOException on resource creation should be ignored.  The resource will fail
            // load, and continue.
        }
        finally
        {
            if(zisScanPackages != null)
            {
                try
                {
                    zisScanPackages.close();
                }
                catch(IOException e)
                {
                    //quietly ignore.
                }
            }
        }
        // Registration happens even when the scan failed part way, so a missing or unreadable file
        // leaves an empty or partial cache, and names absent from it are simply not found.
        PRClasspathCache.registerCache(mPath,mCache);
    }

    /*---------------------------------------------------------------------*/
    public void cleanup()
    {
        // findResource reads mCache first, so it has to run before cleanup.
        mCache = null;
        mZipReference = null;
    }

    /*---------------------------------------------------------------------*/
    public ResourceEntry findResource(String aPackageName,String aName, String aFSName)
    {
        // Names missing from the scan are rejected without opening the archive.
        if(!mCache.mClassNameCache.containsKey(aName))
        {
                return null;
        }
        ResourceEntry entry = null;
        try
        {
            ZipInputStream zisFindClass = null;
            try
            {
                zisFindClass = new ZipInputStream(new PRInputStream(mZipReference));
                ZipEntry zeClass = null;
                ByteArrayOutputStream baosClassContent = null;

                while((zeClass = zisFindClass.getNextEntry()) != null)
                {
                    // Names must match exactly, including case and directory prefix.
                    if(zeClass.getName().equals(aName))
                    {
                        baosClassContent = new ByteArrayOutputStream();
                        int nReadSize = -1;
                        byte[] bBuffer = new byte[2048];
                        // read returns -1 at the end of the current entry, not the archive, so
                        // only this entry's bytes are copied.
                        while((nReadSize = zisFindClass.read(bBuffer)) != -1)
                        {
                            baosClassContent.write(bBuffer,0,nReadSize);
                        }
                        // Breaking here keeps zeClass on the matched entry, whose time is read
                        // below.
                        break;
                    }
                }
                if(baosClassContent != null)
                {
                    entry = new ResourceEntry();
                    try
                    {
                        entry.codeBase = mCachedURL;
                        entry.source = getURI(aName);
                        // ZipEntry.getTime gives -1 when the archive records no time for the
                        // entry.
                        entry.lastModified = zeClass.getTime();
                        entry.binaryContent = baosClassContent.toByteArray();
                    }
                    catch(MalformedURLException e)
                    {
                        // A failed entry URL drops the whole entry instead of returning one
                        // without a source.
                        entry = null;
                    }
                }
            }
            finally
            {
                if(zisFindClass != null)
                {
                    try { zisFindClass.close(); } catch(Exception e) {}
                }
            }
        }
        catch(Exception e)
        {
            // Any read failure also gives null, so callers cannot tell it apart from an absent
            // entry.
            entry = null;
        }
        return entry;
    }

    /*---------------------------------------------------------------------*/
    public void augmentResourceList(Vector aResources, String aName)
    {
        try
        {
            ZipInputStream zisFindClass = null;
            try
            {
                zisFindClass = new ZipInputStream(new PRInputStream(mZipReference));

                ZipEntry zeClass = null;
                // Unlike findResource, this does not consult the cache, so it opens the archive
                // for every name; all failures are swallowed, and at most one URL is added.
                while((zeClass = zisFindClass.getNextEntry()) != null)
                {
                    if(zeClass.getName().equals(aName))
                    {
                        aResources.addElement(getURI(aName));
                        break;
                    }
                }
            }
            finally
            {
                if(zisFindClass != null)
                {
                    try { zisFindClass.close(); } catch(Exception e) {}
                }
            }
        }
        catch(Exception e) {}
    }

    /*--------------------------------------------------------------
     * Returns the URL of the jar file
     */
    public URL getURL()
        throws MalformedURLException
    {
        return mCachedURL;
    }

    /*--------------------------------------------------------------
     * AccessController to return a file's URL
     */
    protected URL getURI(final String aName)
        throws MalformedURLException
    {
        URL entryref = null;
        try
        {
            // Passing a handler to the URL constructor needs the specifyStreamHandler permission
            // when a security manager is active; doPrivileged confines that check to this class
            // instead of its callers.
            entryref = (URL) AccessController.doPrivileged
            (
                new PrivilegedExceptionAction()
                {
                    @Override
                    public Object run() throws MalformedURLException
                    {
                        // For example, path /lib/x.jar and name a/B.class give the file part
                        // /lib/x.jar!/a/B.class, with a null host and port 0.
                        return new URL("pegavfs",null,0,(mPath + "!/" + aName),mURLHandler);
                    }
                }
            );
        }
        catch(PrivilegedActionException e)
        {
            // Checked failures arrive wrapped, so the cause is unwrapped and callers see the
            // original MalformedURLException.
            Throwable t = e.getCause();
            if(t instanceof MalformedURLException)
            {
                MalformedURLException mue = (MalformedURLException)t;
                throw mue;
            }
            else if(t instanceof RuntimeException)
            {
                RuntimeException re = (RuntimeException)t;
                throw re;
            }
        }
        // Null only if the wrapped cause is neither of the types rethrown above.
        return entryref;
    }
}
