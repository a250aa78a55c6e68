package com.lanritec.belvarex.storage.fs.resadaptor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorage;
import com.lanritec.belvarex.priv.storage.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
*  FileStorage subsystem implementation which uses Resource Adaptors
*  to perform actual file system operations.
*/
public class RAFileStorage implements FileStorage
{
    /**
    * The ever-present COPYRIGHT.
    */
     static public final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
    
    /**
     * The ever present version registration.
     */
     static public final String VERSION =
             ModuleVersion.register ( "$Id: RAFileStorage.java,v 1.11 2006/04/26 21:05:50 devuser Exp $" );

    /**
    * The part of the URL from protocol up to but not including
    * the path delimiter in the path part (which has an initial '/')
    */
    private final String mURLPrefix;

    /**
    * The absolute path from the root of the local file system
    * under which file storage operations will be rooted
    */
    private final String mStorageRoot;

    /**
    * Constructor which specifies the absolute URL prefix and
    * the root local path for this subystem's operations.
    *
    * @param   aURLPrefix      The part of the URL from protocol
    *                          up to but not including the path
    *                          delimiter in the path part (which
    *                          has an initial '/')
    * @param   aRootPath       The absolute path from the root
    *                          of the local file system under
    *                          which file storage operations
    *                          will be rooted
    * @exception  IllegalStateException if the read or write
    *             access check fails, or if the root path
    *             does not exist and cannot be created
    * @exception  IllegalArgumentException if the root path
    *             isn't a directory
    * @exception IOException if the root path cannot be
    *            established through the Resource Adaptor.
    *
    */
    public RAFileStorage(String aURLPrefix, String aRootPath) throws IOException
    {
        // The root is always reached through the resource adaptor, whichever tier this runs on.
        RAFile prfStorageRoot = new RAFile(aRootPath,true);
        if(!(prfStorageRoot.exists()))
        {
            // A root that does not exist is created along with its parents. An existing
            // non-directory skips this step and is rejected by the directory check below.
            if(!(prfStorageRoot.mkdirs()))
            {
                throw new IllegalStateException("Root path " + aRootPath + " could not be created");
            }
        }
        if(!prfStorageRoot.isDirectory())
        {
            throw new IllegalArgumentException("Specified Root Path is not a Directory");
        }
        
        // Validate read/write access to the root directory at
        // system configuration time so we don't have to check
        // this on every file access operation.
        if(!prfStorageRoot.canRead())
        {
            throw new IllegalStateException("No read access to root path: " + aRootPath);
        }
        if(!prfStorageRoot.canWrite())
        {
            throw new IllegalStateException("No write access to root path: " + aRootPath);
        }
        
        // Stores the root path as the resource adaptor reports it. RAFileImpl.listFiles strips
        // exactly this prefix from child paths, so both must use the same form.
        mStorageRoot = prfStorageRoot.getAbsolutePath();
        mURLPrefix = aURLPrefix;
    }

    /**
    * Get an IFile corresponding to a path under this local
    * FileStorage subsystem
    *
    * Does not guarantee that the specified file or directory
    * actually exists, or, indeed, that any containing
    * directories exist.
    *
    * @param   aPath  The path which extends from the root of
    *                 this file system mapping, and which
    *                 should not begin with '/' or '\'
    *                 (path separators are always normalized.)
    */
    public IFile getFile(String aPath)
    {
        // Rejected paths throw IllegalArgumentException here but IOException from the stream
        // getters, since this method declares no checked exception.
        if(!staysUnderRoot(aPath))
        {
            throw new IllegalArgumentException("Path is outside the storage root: " + aPath);
        }
        return new RAFileImpl(mURLPrefix, mStorageRoot, aPath);
    }

    /**
    * Gets an input stream for a file (throws exceptions rather
    * than returning null).
    *
    * @param   aPath  The path which extends from the root of
    *                 this file system mapping, and which
    *                 should not begin with '/' or '\'
    *                 (path separators are always normalized.)
    * @exception  IOException If an I/O error occurs.
    */
    public InputStream getInputStream(String aPath)
        throws IOException
    {
        if(!staysUnderRoot(aPath))
        {
            throw new IOException("Path is outside the storage root: " + aPath);
        }
        // Bypasses RAFileImpl and opens the stream straight on a resource adaptor RAFile under the
        // root.
        return new InputStreamWrapper(new RAFile(mStorageRoot, aPath, true), true);
    }
    
    
    // Inherit javadocs from interface
    public OutputStream getOutputStream(String aPath)
        throws IOException
    {
        if(!staysUnderRoot(aPath))
        {
            throw new IOException("Path is outside the storage root: " + aPath);
        }
        return new OutputStreamWrapper(new RAFile(mStorageRoot, aPath, true), true);
    }

    public OutputStream getOutputStream(String aPath, boolean aAppend)
        throws IOException
    {
        if(!staysUnderRoot(aPath))
        {
            throw new IOException("Path is outside the storage root: " + aPath);
        }
        return new OutputStreamWrapper(new RAFile(mStorageRoot, aPath, true), true, aAppend);
    }

    public String getType()
    {
        return "ResourceAdaptor";
    }

    public String getPath()
    {
        return mStorageRoot;
    }

    public FileStorageType getStoreType()
    {
        return FileStorageType.LOCAL;
    }

    /**
    * Checks that a relative path, once its "." and ".." segments
    * are resolved, does not climb above the storage root.
    */
    private static boolean staysUnderRoot(String aPath)
    {
        // A null path passes this check; the later RAFile or RAFileImpl constructor decides what
        // happens with it.
        if(aPath == null)
        {
            return true;
        }
        // Splits on runs of '/' or '\\', so mixed separators count the same. A leading separator
        // gives an empty first segment, which is skipped.
        String[] segments = aPath.split("[/\\\\]+");
        int depth = 0;
        for(int i = 0; i < segments.length; i++)
        {
            String segment = segments[i];
            if(segment.length() == 0 || segment.equals("."))
            {
                continue;
            }
            if(segment.equals(".."))
            {
                depth--;
                // The path is rejected as soon as the running depth drops below the root.
                // "a/../../b" fails at the second "..", but "a/../b" passes because depth goes 1,
                // 0, 1.
                if(depth < 0)
                {
                    return false;
                }
            }
            else
            {
                depth++;
            }
        }
        // Only relative climbing is checked. A path that is itself absolute is not rejected here.
        return true;
    }
}
