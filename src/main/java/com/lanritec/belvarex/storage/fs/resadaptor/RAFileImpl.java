package com.lanritec.belvarex.storage.fs.resadaptor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;

/**
* File implementation class for Resource Adaptor storage subsystem
*/
public class RAFileImpl implements IFile
{
    /**
    * The ever-present COPYRIGHT.
    */
     static public final String COPYRIGHT = "Copyright (c) 2005  Example Vendor";
    
    /**
     * The ever present version registration.
     */
     static public final String VERSION =
             ModuleVersion.register ( "$Id: RAFileImpl.java,v 1.6 2006/04/26 21:05:51 devuser Exp $" );
    
    /** Internal LogHelper instance to perform logging functions  */
    private static final LogHelper oLog = new LogHelper(RAFileImpl.raFileImplClass == null ? (raFileImplClass = classForName("com.lanritec.belvarex.storage.fs.resadaptor.RAFileImpl")) : RAFileImpl.raFileImplClass);

    /**
     * The RAFile object that is a handle directly to the file or
     * directory on disk.
     */
    private RAFile mHandle;

    /**
     * The absolute URL to this file.
     */
    private String mAbsoluteURL;
        
    /**
     * The URL prefix for this file. The mAbsoluteURL field is this
     * prefix followed by the normalized relative path of the file.
     */
    private String mURLPrefix;

    /**
     * The absolute path to the storage root.
     */
    private String mStorageRoot;


    /**
     * The constructor for this implementation; constructs a file handle
     * directly into the disk storage.
     *
     * @param aURLPrefix The mURLPrefix field
     * @param aStorageRoot The storage root absolute path
     * @param aPath The path to the actual file or directory
     */
    public RAFileImpl(String aURLPrefix, String aStorageRoot, String aPath)
    {
        try
        {
            // Always uses the resource adaptor, whatever the tier. An IOException is rethrown
            // unchecked because the IFile constructor contract allows no checked exception.
            mHandle = new RAFile(aStorageRoot, aPath, true);
        }
        catch(java.io.IOException ioEx)
        {
            throw new PRRuntimeException("Error establishing file context via Resource Adaptor", ioEx);
        }

        // The relative path is normalized to forward slashes with one leading slash, so "a\\b"
        // becomes "/a/b" and the URL is the prefix followed by that.
        String sRelativePath = aPath.replace('\\', '/');
        if(!sRelativePath.startsWith("/"))
        {
            sRelativePath = "/" + sRelativePath;
        }

        // Directories get a trailing slash, so "/docs" naming a directory becomes "/docs/". This
        // depends on a remote existence check made at construction time.
        if(mHandle.isDirectory() && !(sRelativePath.endsWith("/")))
        {
            sRelativePath += "/";
        }
            
        mAbsoluteURL = StringUtils.concat(0, aURLPrefix, sRelativePath);
        mURLPrefix = aURLPrefix;
        mStorageRoot = aStorageRoot;
    }
    
    // Inherit javadocs from interface
    public boolean canRead()
    {
        return mHandle.canRead();
    }

    // Inherit javadocs from interface
    public boolean canWrite()
    {
        return mHandle.canWrite();
    }

    // Inherit javadocs from interface
    public boolean delete()
    {
        try
        {
            return mHandle.delete();
        }
        catch(java.io.IOException ioEx)
        {
            oLog.error("Error deleting: " + mAbsoluteURL, ioEx);
            throw new PRRuntimeException("Error deleting: " + mAbsoluteURL);
        }
    }

    // Inherit javadocs from interface
    public boolean exists()
    {
        return mHandle.exists();
    }

    // Inherit javadocs from interface
    public IFile getAbsoluteFile()
    {
        // Since we always return URL-based paths, getAbsoluteFile does
        // not really mean anything
        return this;
    }

    // Inherit javadocs from interface
    public String getAbsolutePath()
    {
        return mAbsoluteURL;
    }

    // Inherit javadocs from interface
    public IFile getCanonicalFile() throws java.io.IOException
    {
        // In this implementation there is no difference between absolute and canonical paths
        return this;
    }

    // Inherit javadocs from interface
    public String getCanonicalPath() throws java.io.IOException
    {
        return mAbsoluteURL;
    }

    // Inherit javadocs from interface
    public String getName()
    {
        return mHandle.getName();
    }

    // Inherit javadocs from interface
    public String getParent()
    {
        // Searches backwards from before the last character, so a directory's trailing slash is
        // skipped, but never starts inside the prefix.
        int nLastSep = mAbsoluteURL.lastIndexOf('/', Math.max(mAbsoluteURL.length() - 2, mURLPrefix.length()));
        if(nLastSep == -1)
        {
            return mURLPrefix;
        }

        return mAbsoluteURL.substring(mURLPrefix.length(), nLastSep + 1);
    }

    // Inherit javadocs from interface
    public IFile getParentFile()
    {
        // Searches backwards from before the last character, so a directory's trailing slash is
        // skipped and the result names the enclosing directory.
        int nLastSep = mAbsoluteURL.lastIndexOf('/', Math.max(mAbsoluteURL.length() - 2, mURLPrefix.length()));
        if(nLastSep == -1)
        {
            return new RAFileImpl(mURLPrefix, mStorageRoot, "/");
        }

        return new RAFileImpl(mURLPrefix, mStorageRoot, mAbsoluteURL.substring(mURLPrefix.length(), nLastSep + 1));
    }

    // Inherit javadocs from interface
    public boolean isDirectory()
    {
        return mHandle.isDirectory();
    }

    // Inherit javadocs from interface
    public boolean isFile()
    {
        // Anything that is not a directory counts as a file, including a path that does not exist.
        return !isDirectory();
    }

    // Inherit javadocs from interface
    public long lastModified()
    {
        return mHandle.lastModified();
    }

    // Inherit javadocs from interface
    public boolean setLastModified(long aTime)
    {
        return mHandle.setLastModified(aTime);
    }

    /**
     * Handles of the same file share a lock code.
     */
    public int getLockCode()
    {
        return mHandle.getAbsolutePath().hashCode();
    }

    public long length()
    {
        return mHandle.length();
    }

    // Inherit javadocs from interface
    public String[] list()
    {
        try
        {
            RAFile[] fileHandleList = mHandle.listFiles();

            if(fileHandleList == null)
            {
                return null;
            }
        
            String [] sResults = new String[fileHandleList.length];
            for(int i = 0; i < sResults.length; i++)
            {
                sResults[i] = fileHandleList[i].getName();
            }

            return sResults;
        }
        catch(java.io.IOException ioEx)
        {
            throw new PRRuntimeException("Error listing contents of " + mAbsoluteURL, ioEx);
        }
    }

    // Inherit javadocs from interface
    public IFile[] listFiles()
    {
        try
        {
            RAFile[] fileHandleList = mHandle.listFiles();
            
            if(fileHandleList == null)
            {
                return null;
            }
            
            IFile[] fileReturnValue = new IFile[fileHandleList.length];
            for(int i = 0; i < fileHandleList.length; i++)
            {
                String sAbsolutePath = fileHandleList[i].getAbsolutePath();
                // Assumes each child's absolute path starts with mStorageRoot exactly; the root
                // prefix is removed and the separators normalized, so "/root/a\\b" gives "a/b".
                String sRelativePath = sAbsolutePath.substring(mStorageRoot.length()).replace('\\', '/');
                // charAt(0) throws StringIndexOutOfBoundsException if the child path equals the
                // storage root.
                if(sRelativePath.charAt(0) == '/')
                {
                    sRelativePath = sRelativePath.substring(1);
                }
                fileReturnValue[i] = new RAFileImpl(mURLPrefix, mStorageRoot, sRelativePath);
            }
            
            return fileReturnValue;
        }
        catch(java.io.IOException ioEx)
        {
            throw new PRRuntimeException("Error listing contents of " + mAbsoluteURL, ioEx);
        }
    }

    // Inherit javadocs from interface
    public boolean mkdir()
    {
        return mHandle.mkdir();
    }

    // Inherit javadocs from interface
    public boolean mkdirs()
    {
        return mHandle.mkdirs();
    }

    // Inherit javadocs from interface
    public boolean renameTo(IFile aDest)
    {
        if(aDest instanceof RAFileImpl)
        {
            RAFileImpl rafiDest = (RAFileImpl)aDest;
            if(mHandle.renameTo(rafiDest.mHandle))
            {
                // Only the URL is copied from the destination; mHandle already holds the new
                // descriptor after a successful rename.
                mAbsoluteURL = rafiDest.mAbsoluteURL;
                return true;
            }
            else
            {
                return false;
            }
        }

        // A destination from another IFile implementation is never renamed to.
        return false;
    }

    /**
     * Returns the raw absolute path of the underlying file rather
     * than its URL representation.
     *
     * @return The absolute path to this file.
     */
    public String getRawAbsolutePath()
    {
        return mHandle.getAbsolutePath();
    }
    
	/**
	 * Same name-based class lookup as in RAFile, used with the cached raFileImplClass.
	 */
	static Class classForName(String className)
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
	    	throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	static Class raFileImplClass;
}
