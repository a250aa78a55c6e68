package com.lanritec.belvarex.storage.fs.resadaptor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.FilenameFilter;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.ra.cci.PRFileDescriptor;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * RAFile is a class that emulates the java.io.File class.
 *
 */
public class RAFile
{
    /**
    * The ever-present COPYRIGHT.
    */
     static public final String COPYRIGHT = "Copyright (c) 2005  Example Vendor";
    
    /**
     *  The ever present version registration.
     */
     static public final String VERSION =
             ModuleVersion.register ( "$Id: RAFile.java,v 1.8 2006/04/26 21:05:50 devuser Exp $" );
    
    // Unneeded on this class.
    static final long serialVersionUID = 1605070119251920000L;
    
    /** Internal LogHelper instance to perform logging functions  */
    private static LogHelper oLog = new LogHelper(RAFile.raFileClass == null ? (raFileClass = classForName("com.lanritec.belvarex.storage.fs.resadaptor.RAFile")) : RAFile.raFileClass);

    /** Internal File object  */
    private java.io.File mFile = null;
    
    /** RAClient to execute Pega Resource Adaptor  */
    private RAClient mRAClient = null;

    /** PRFileDescriptor object  */
    private PRFileDescriptor mFileDescr = null;

    /** Map to hold parameters for the Pega Resource Adaptor */
    private HashMap mInputParams = new HashMap();

    /** Flag indicating whether Pega Resource Adaptor is used or not  */
    private final boolean mUseRA;
    
    /**
     * Constructor that takes only a <i>PathName</i> string as parameter. Uses resource adaptor to communicate the path.
     * @param aPathName  the file's pathname
     * @throws IOException  when the file path cannot be established
     * @see RAFile#RAFile(String,boolean)
     */
    public RAFile(String aPathName) throws IOException
    {
        // The one-argument constructor uses the resource adaptor only when the calling thread
        // runs in the Etier.
        this( aPathName, ThreadInEtier.get());
    }
    
    /**
     * Constructor that takes both a <i>PathName</i> string as parameter and a boolean 
     * flag indicating whether or not to use the resource adaptor. This constructor
     * leads to a creation of a PRFile object locally on the current tier and
     * on the Etier.
     * 
     * @param aPathName used resource adaptor to communicate the path
     * @param aUseResourceAdaptor boolean flag indicating whether resource adaptor is used or not
     * @throws IOException when the file path cannot be established
     */
    public RAFile(String aPathName, boolean aUseResourceAdaptor) throws IOException
    {
        // mUseRA is final and chosen once here; every later method branches on it, so exactly one
        // of mFile or mFileDescr is meaningful for the life of the object.
        mUseRA = aUseResourceAdaptor;
        if(!mUseRA)
        {
            mFile = new File(aPathName);
        }
        else
        {
            try
            {
                // The parameter map is shared by every call on this object, so it is cleared
                // before each request to keep keys from an earlier call out of this one.
                mInputParams.clear();
                mInputParams.put("PathName",aPathName);
                // createFile already wraps its own failures in IOException; this outer catch adds
                // a second log line and rewraps the message, so the caller sees "Failed to create
                // PRFile" twice in the text.
                createFile();
            }
            catch(Exception ex)
            {
                String msg = "Failed to create PRFile: " + ex.toString();
                oLog.error(msg);
                throw new IOException(msg);
            }
        }
    }
 
    /**
     * Constructor that takes a <i>Parent</i> RAFile object and a <i>Child</i> string
     * as parameters. Uses resource adaptor.
     * @param aParent  the parent RAFile object
     * @param aChild   the child pathname
     * @throws IOException when the file path cannot be established
     * @see RAFile#RAFile(RAFile,String,boolean)
     */
    public RAFile(RAFile aParent, String aChild) throws IOException
    {
        this(aParent,aChild,ThreadInEtier.get());
    }

    /**
     * Constructor that takes both a <i>Parent</i> RAFile object and a <i>Child</i> string
     * as parameters plus a boolean flag indicating whether to use resource adaptor. If
     * flag is false, then constructs a File object. If flag is set to true, then 
     * the file info is sent to an Etier entity that creates a File object on the server.
     * 
     * @param aParent  the parent RAFile object
     * @param aChild   the child pathname
     * @param aUseResourceAdaptor  boolean flag indicating whether resource adaptor is to be used or not
     * @throws IOException  when the file path cannot be established
     */
    public RAFile(RAFile aParent, String aChild, boolean aUseResourceAdaptor) throws IOException
    {
        mUseRA = aUseResourceAdaptor;
        if(!mUseRA)
        {
            // Calls getFile on the parent, which is null if the parent was built with the resource
            // adaptor, so mixing modes between parent and child fails here.
            mFile = new File(aParent.getFile(),aChild);
        }
        else
        {
            mInputParams.clear();
            // The parent is passed by its remote handle, so the parent must have been built with
            // the resource adaptor and hold a descriptor, or this call throws
            // NullPointerException.
            mInputParams.put("FileHandle",aParent.getFileHandle());
            mInputParams.put("PathName",aChild);
            // Unlike the other constructors there is no local try block; createFile itself turns
            // any failure into IOException.
            createFile();
        }
    }
    


    /** 
     * Constructor that takes both a <i>Parent</i> PathName string and a <i>Child</i> PathName string
     * as parameters. Uses resource adaptor.
     * @param aParent  the parent pathname
     * @param aChild   the child pathname
     * @throws IOException when the file path cannot be established
     * @see RAFile#RAFile(String,String,boolean)
     */
    public RAFile(String aParent, String aChild) throws IOException
    {
        this(aParent,aChild,ThreadInEtier.get());
    }

    /**
     * Constructor that takes both a <i>Parent</i> PathName string and a <i>Child</i> PathName string
     * as parameters plus a boolean flag indicating whether to use resource adaptor. If the flag
     * is false, a java.io.File object is created. If the flag is true, the file info is sent
     * to an Etier entity that creates a File object.
     * @param aParent the parent pathname
     * @param aChild  the child pathname
     * @param aUseResourceAdaptor  A boolean flag indicating whether to use resouce adaptor or not
     * @throws IOException when the file path cannot be established
     */    
    public RAFile(String aParent, String aChild, boolean aUseResourceAdaptor) throws IOException
    {
        mUseRA = aUseResourceAdaptor;
        if(!mUseRA)
        {
            mFile = new File(aParent,aChild);
        }
        else
        {
            try
            {
                mInputParams.clear();
                mInputParams.put("ParentPathName",aParent);
                mInputParams.put("PathName",aChild);
                createFile();
            }
            catch(Exception ex)
            {
                String msg = "Failed to create PRFile: " + ex.toString();
                oLog.error(msg);
                throw new IOException(msg);
            }
        }
    }

    /**
     * Function to return the FileHandle.
     * @return  The FileHandle.
     */
    public String getFileHandle()
    {
        // Only valid in resource adaptor mode; when mUseRA is false mFileDescr is null and this
        // throws NullPointerException.
        return mFileDescr.getFileHandle();
    }

    /**
     * Accessor method to return the PRFileDescriptor object.
     *
     * @return the PRFileDescriptor object.
     */
    public PRFileDescriptor getFileDescriptor()
    {
        return mFileDescr;
    }

    /**
     * Returns a File object.
     * @return  the File object.
     */
    public File getFile()
    {
        // Null when the object was built with the resource adaptor.
        return mFile;
    }

    /**
     * Constructor that takes a <i>Descr</i> PRFileDescriptor object and a boolean flag
     * <i>UseResourceAdaptor</i> as parameters 
     */
    protected RAFile (PRFileDescriptor aDescr, boolean aUseResourceAdaptor)
    {
        // Used to wrap descriptors returned by list and filter calls; no remote call is made and
        // mRAClient stays null until the first operation fetches one.
        mUseRA = aUseResourceAdaptor;
        mFileDescr = aDescr;
    }
    
    /***** 
     * 
     * Low Level Related Functions
     * 
     *****/
    
    private void createFile() throws IOException
    {
       try
       {
           // Reuses the client already held; unlike the other operations this does not call
           // refreshClientHandle, because that method itself calls back into createFile.
           if (mRAClient == null)
           {
               mRAClient = RAClientContainer.get();
           }
           Map returnParams = mRAClient.execute("FILEIO","NewFile", mInputParams);
           mFileDescr = (PRFileDescriptor)returnParams.get("FileDescriptor");
       }
       catch(Exception ex)
       {
           String msg = "Failed to create PRFile: " + ex.toString();
           oLog.error(msg);
           throw new IOException(msg);
       }
    }
    
    /**
     * Check if this file is read-enabled.<br>
     * If not using resource adaptor, then it looks at a java.io.File object.  <br>
     * If using the rsource adaptor, first checks with the <i>PRFileDescriptor</i> object to see if the file exists, then checks for read access. <br><br>
     * Strangely, no exception is thrown when using the resource adaptor.
     *
     * @return a boolean flag indicating if the file is read-enabled.
     */
    public boolean canRead() 
    {
        // In resource adaptor mode the answer comes from the descriptor's cached state, not a
        // fresh remote query, so it reflects the state when the descriptor was last returned.
        return !mUseRA? mFile.canRead() : (mFileDescr.doesExist() && mFileDescr.canRead());
    }

    
    /**
     * Check if this file is write-enabled.<br>
     * If not using resource adaptor, then it looks at a java.io.File object. <br>
     * If using the resource adapator, first checks with the <i>PRFileDescriptor</i> object to see if the file exists, then checks for write access. <br><br>
     * Strangely, no exception is thrown when using the resource adaptor.
     * @return a boolean flag indicating if the file is write-enabled.
     */
    public boolean canWrite() 
    {
        return !mUseRA? mFile.canWrite() : (mFileDescr.doesExist() && mFileDescr.canWrite());
    }
    
    /**
     * Deletes the file or directory.<br>
     * If not using resource adaptor, it deletes the <i>java.io.File</i> object.<br>
     * If using resource adaptor, it asks the resource adaptor to delete the file and
     * then marks the <i>PRFileDescriptor</i> object as no longer existing.<br>
     * <br>
     * An exception is thrown when the resource adaptor call fails.
     *
     * @return a boolean flag indicating whether the deletion succeeded.
     * @throws IOException  when the resource adaptor call fails.
     * @see File#delete
     */
    public boolean delete() throws IOException
    {
        // Stays false if the remote call throws, but in that case the IOException propagates and
        // this value is never returned.
        boolean success = false;
        if(!mUseRA) 
        {
            success = mFile.delete();
        }
        else 
        {
            try 
            {
                // A first use takes the current client. Otherwise refreshClientHandle runs, and if
                // the container now holds a different client it recreates the descriptor, because
                // the old handle is no longer valid.
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle", mFileDescr.getFileHandle());
                Map returnParams = mRAClient.execute("FILEIO","Delete", mInputParams);
                // Throws NullPointerException, caught below, if the reply has no "OK" entry.
                success = ((Boolean) returnParams.get("OK")).booleanValue();
            } 
            catch (Exception ex) 
            {
                String msg = "Failed to delete PRFile: " + ex.toString();
                oLog.error(msg);
                throw new IOException(msg);
            }
            finally
            {
                // The descriptor is marked as not existing only when the delete succeeded, so
                // exists() keeps reporting a file that is still there.
                if(mFileDescr != null && success)
                {
                    mFileDescr.setExists(false);
                }
            }
        }
        return success;
    }

    /**
     * Check if this file exists. <br>
     * If not using resource adaptor, it looks at a <i>java.io.File</i> object. <br>
     * If using resource adaptor, it looks at a <i>PRFileDescriptor</i> object.
     *
     * @return a boolean flag indicating if this file exists.
     */
    public boolean exists()
    {
        // Reads the cached flag on the descriptor, which delete sets to false and createFile
        // refreshes; no remote call is made.
        return !mUseRA ? mFile.exists() : mFileDescr.doesExist();
    }

    /**
     * The absolute path name of this file.<br>
     * If not using resource adaptor, then it looks at a java.io.File object. <br>
     * If using the rsource adaptor, then it looks at a <i>PRFileDescriptor</i> object.
     * @return the pathname string.
     */
    public String getAbsolutePath() 
    {
        return !mUseRA ? mFile.getAbsolutePath() : mFileDescr.getFileAbsolutePath();
    }

    /**
     * The last element of the pathname of this file.<br>
     * If not using resource adaptor, then it looks at a java.io.File object.<br>
     * If using the rsource adaptor, then it looks at a <i>PRFileDescriptor</i> object.
     *
     * @return the abstract pathname string.
     */
    public String getName() 
    {
        return !mUseRA ? mFile.getName() : mFileDescr.getFileName();
    }

    /**
     * The parent pathname of this file.<br>
     * If not using resource adaptor, then it looks at a java.io.File object, <br>
     * otherwise, it looks at a <i>PRFileDescriptor</i> object.
     *
     * @return the parent pathname string.
     * @see File#getParent
     */
    public String getParent() 
    {
        return !mUseRA ? mFile.getParent() : mFileDescr.getFileParent();
    }

    /**
     * The abstract pathname of this file.<br>
     * If not using resource adaptor, then it looks at a java.io.File object, <br>
     * otherwise, it looks at a <i>PRFileDescriptor</i> object.
     *
     * @return the abstract pathname string.
     * @see File#getPath
     */
    public String getPath() 
    {
        return !mUseRA ? mFile.getPath() : mFileDescr.getFilePath();
    }

    /**
     * Check if this file is a directory.<br>
     * If not using the Resource Adaptor, then it looks at a <i>java.io.File</i> object.<br>
     * If using the Resource Adaptor, first check to see if the file descriptor exists, and then determine if it is a directory.
     *
     * @return a boolean flag correspondingly.
     * @see File#isDirectory
     */
    public boolean isDirectory() 
    {
        // A descriptor that does not exist is never reported as a directory.
        return !mUseRA ? mFile.isDirectory() : ( mFileDescr.doesExist() ? mFileDescr.isDirectory() : false);
    }

    /**
     * Get the last-modified time for this file. The time value returned is measured as milliseconds since the epoch.<br>
     * If not using the Resource Adaptor, then it looks at a <i>java.io.File</i> object.<br>
     * If using the Resource Adaptor, then it asks the Resource Adaptor for the value.<br>
     * If an exception occurs, then the last-modified time is set to zero.
     *
     * @return the last-modified time.
     * @see File#lastModified
     */
    public long lastModified()
    {
        // Zero is returned both for a real zero value and for any remote failure; callers cannot
        // tell the two apart.
        long lastModified = 0l;
        if(!mUseRA)
        {
            lastModified = mFile.lastModified();
        }
        else
        {
            try
            {
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle", mFileDescr.getFileHandle());
                Map returnParams = mRAClient.execute("FILEIO","LastModified", mInputParams);
                // A missing "LastModified" entry throws NullPointerException, which the catch
                // below turns into zero.
                lastModified = ((Long) returnParams.get("LastModified")).longValue();
            }
            catch(Exception ex)
            {
                String msg = "Failed to obtain last modification date: " + ex.toString();
                oLog.error(msg);
                lastModified = 0l; 
            }
        }
        return lastModified;
    }

    /**
     * Set the last modification time of this file, directly or through the Resource Adaptor.
     * If an exception occurs, false is returned.
     *
     * @param aTime the new time, in milliseconds since the epoch.
     * @return true if the time was set.
     * @see File#setLastModified
     */
    public boolean setLastModified(long aTime)
    {
        boolean ok = false;
        if(!mUseRA)
        {
            ok = mFile.setLastModified(aTime);
        }
        else
        {
            try
            {
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle", mFileDescr.getFileHandle());
                mInputParams.put("LastModified", Long.valueOf(aTime));
                Map returnParams = mRAClient.execute("FILEIO","SetLastModified", mInputParams);
                ok = ((Boolean) returnParams.get("OK")).booleanValue();
            }
            catch(Exception ex)
            {
                String msg = "Failed to set last modification date: " + ex.toString();
                oLog.error(msg);
                ok = false; 
            }
        }
        return ok;
    }

    /**
     * Get the length of this file. The value returned is the number of bytes in the file.
     * If not using the Resource Adaptor, then the <i>length</i> value is set to the length of the <i>java.io.File</i> object.<br>
     * If using the Resource Adaptor, then the <i>length</i> value is obtained from the Resource Adaptor.<br>
     * If an exception occurs, then the <i>length</i> value is set to the  zero.
     *
     * @return the length.
     * @see File#length
     */
    public long length()
    {
        // As with lastModified, zero also covers any remote failure.
        long fileLength = 0l;
        if(!mUseRA)
        {
            fileLength = mFile.length();
        }
        else
        {
            try
            {
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle", mFileDescr.getFileHandle());
                Map returnParams = mRAClient.execute("FILEIO","Length", mInputParams);
                fileLength = ((Long) returnParams.get("Length")).longValue();
            }
            catch(Exception ex)
            {
                String msg = "Failed to obatin file length: " + ex.toString();
                oLog.error(msg);
                fileLength = 0l;
            }
        }
        return fileLength;
    }

    /**
     * Return a list of the files in this directory, or null if no list is available.
     * If not using the Resource Adaptor, the entries of the <i>java.io.File</i> listing are wrapped.
     * If using the Resource Adaptor, the <i>PRFileDescriptor</i> objects returned by the Resource Adaptor are wrapped, one list element per descriptor.
     * @return the file array  
     * @throws IOException when the Resource Adaptor call fails.
     */
    public RAFile[] listFiles() throws IOException
    {
        // Stays null when the local listing returns null or the remote reply has no "FileList"; an
        // empty directory gives an empty array, not null.
        RAFile[] prFileList = null;
        if(!mUseRA)
        {
            File[] fileList = mFile.listFiles();
            if(fileList != null)
            {
                int size = fileList.length;
                prFileList = new RAFile[size];
                for(int idx=0; idx<size; idx++)
                {
                    // Children are built with the one-argument constructor, so their mode follows
                    // the calling thread's tier, not this object's mUseRA.
                    prFileList[idx] = new RAFile(fileList[idx].getAbsolutePath());
                }
            }
        }
        else
        {
            try
            {
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle", mFileDescr.getFileHandle());
                Map returnParams = mRAClient.execute("FILEIO","List", mInputParams);
                PRFileDescriptor[] fileDescrList = (PRFileDescriptor[]) returnParams.get("FileList");                
                if(fileDescrList != null)
                {
                    int size = fileDescrList.length;
                    prFileList = new RAFile[size];
                    for(int idx=0; idx<size; idx++)
                    {
                        // Wraps each returned descriptor directly, with no extra remote call per
                        // entry.
                        prFileList[idx] = new RAFile(fileDescrList[idx],mUseRA);
                    }
                }
            }
            catch(Exception ex)
            {
                String msg = "Failed to list files: " + ex.toString();
                oLog.error(msg);
                throw new IOException(msg);
            }
        }
        return prFileList;
    }

    /**
     * Return a list of the files in this directory that match the given name, or null if none are available.
     * If not using the Resource Adaptor, the <code>java.io.File</code> listing is filtered with a <code>FilenameFilter</code>.
     * If using the Resource Adaptor, the filtering is done by the Resource Adaptor and the returned <code>PRFileDescriptor</code> objects are wrapped.
     * @param aDirectory the directory passed to the filter.
     * @param aName the name to filter the listing by.
     * @return prFileList the matching files.
     * @throws IOException when the Resource Adaptor call fails.
     */
    public RAFile[] filterFiles(RAFile aDirectory, String aName) throws IOException
    {
        // In resource adaptor mode an empty remote result gives null rather than an empty array,
        // unlike listFiles.
        RAFile[] prFileList = null;
        if(!mUseRA)
        {
            File[] fileList = null;
            // aDirectory must be a local RAFile here, since its getFile value is passed to the
            // filter; a resource adaptor directory would give null.
            FilenameFilter fnf = new FilenameFilter(aDirectory.getFile(), aName);
            fileList = mFile.listFiles(fnf);
            if(fileList != null)
            {
                int size = fileList.length;
                prFileList = new RAFile[size];
                for(int idx=0; idx<size; idx++)
                {
                    // As in listFiles, children take their mode from the calling thread's tier.
                    prFileList[idx] = new RAFile(fileList[idx].getAbsolutePath());
                }
            }
        }
        else
        {
            try
            {
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle", mFileDescr.getFileHandle());
                // Here aDirectory must be a resource adaptor RAFile, since its remote handle is
                // sent; it is needed alongside this file's own handle.
                mInputParams.put("DirHandle",aDirectory.getFileHandle());
                mInputParams.put("FileName",aName);
                Map returnParams = mRAClient.execute("FILEIO","Filter", mInputParams);
                PRFileDescriptor[] fileDescrList = (PRFileDescriptor[]) returnParams.get("FileList");                
                if((fileDescrList != null) && (fileDescrList.length > 0))
                {
                    int size = fileDescrList.length;
                    prFileList = new RAFile[size];
                    for(int idx=0; idx<size; idx++)
                    {
                        prFileList[idx] = new RAFile(fileDescrList[idx],mUseRA);
                    }
                }
            }
            catch(Exception ex)
            {
                String msg = "Failed to filter files: " + ex.toString();
                oLog.error(msg);
                throw new IOException(msg);
            }
        }
        return prFileList;
    }
    
    /**
     * Creates a directory named by this file.
     * If not using the Resource Adaptor, then the directory is created through the <code>java.io.File</code> object. 
     * If using the Resource Adaptor, then the <code>PRFileDescriptor</code> object is recreated locally afterwards. 
     * @return a boolean flag indicating success.
     */
    public boolean mkdir()
    {
        boolean success = false;
        if(!mUseRA)
        {
            success = mFile.mkdir();
        }
        else
        {
            try
            {
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle", mFileDescr.getFileHandle());
                Map returnParams = mRAClient.execute("FILEIO", "MakeDir", mInputParams);
                success = ((Boolean)returnParams.get("OK")).booleanValue();
                // After a successful remote mkdir, the descriptor is recreated from its absolute
                // path so that the cached exists and isDirectory values match the new directory.
                if(success)
                {
                    mInputParams.clear();
                    mInputParams.put("PathName",mFileDescr.getFileAbsolutePath());
                    // If this recreation fails, the catch sets success to false even though the
                    // directory was already created remotely.
                    createFile();
                }
            }
            catch(Exception ex)
            {
                String msg = "Failed to make directory: " + ex.toString();
                oLog.error(msg);
                // All failures, including the IOException from createFile, are reported only as
                // false.
                success = false;
            }
        }
        return success;
    }

    /**
     * Create a directory named by this file, including any necessary but nonexistent
     * parent directories.
     * If using the Resource Adaptor, then a PRFileDescriptor is also created locally. 
     *
     * @return a boolean flag indicating success.
     */
    public boolean mkdirs()
    {
        boolean success = false;
        if(!mUseRA)
        {
            success = mFile.mkdirs();
        }
        else
        {
            try
            {
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle", mFileDescr.getFileHandle());
                Map returnParams = mRAClient.execute("FILEIO", "MakeDirs", mInputParams);
                success = ((Boolean)returnParams.get("OK")).booleanValue();
                if(success)
                {
                    mInputParams.clear();
                    mInputParams.put("PathName",mFileDescr.getFileAbsolutePath());
                    // The same refresh as in mkdir; a failure here also hides a successful remote
                    // mkdirs.
                    createFile();
                }
            }
            catch(Exception ex)
            {
                String msg = "Failed to make directory: " + ex.toString();
                oLog.error(msg);
                success = false;
            }
        }
        return success;
    }

    /**
     * Rename this file.
     * If not using the Resource Adaptor, then rename is done to <code>java.io.File</code> object.<br> 
     * If using the Resource Adaptor, then rename is done to the <code>PRFileDescriptor</code> object.<br>
     *
     * @return a boolean flag indicating whether the rename succeeds
     * @see File#renameTo
     */
    public boolean renameTo(RAFile aDest)
    {
        boolean success = false;
        if(!mUseRA)
        {
            // Throws NullPointerException if aDest was built with the resource adaptor, since its
            // File is null.
            success = mFile.renameTo(aDest.getFile());
        }
        else
        {
            try
            {
                if (mRAClient == null) 
                {
                    mRAClient = RAClientContainer.get();
                }
                else
                {
                    refreshClientHandle();
                }
                mInputParams.clear();
                mInputParams.put("FileHandle",mFileDescr.getFileHandle());
                // aDest must hold a descriptor; its handle names the rename target.
                mInputParams.put("Rename",aDest.getFileHandle());
                Map returnParams = mRAClient.execute("FILEIO","Rename", mInputParams);
                success = ((Boolean)returnParams.get("OK")).booleanValue();
                if(success)
                {
                    // The descriptor is replaced only if the reply carries one, so without it this
                    // object keeps describing the old path.
                    PRFileDescriptor fd = (PRFileDescriptor) returnParams.get("FileDescriptor");
                    if(fd != null)
                    {
                        mFileDescr = fd;
                    }
                }
            }
            catch(Exception ex)
            {
                String msg = "Failed to rename file: " + ex.toString();
                oLog.error(msg);
                // Failures, including a NullPointerException for a missing "OK", become false.
                success = false;
            }
        }
        return success;
    }
    
    /**
     * Client handle could change after previous call - test it...
     */
    void refreshClientHandle() throws Exception
    {
        // Compared by reference; any other client instance in the container counts as a change.
        if (mRAClient != RAClientContainer.get())
        {
            //There has been a change, therefore every file descriptor is now invalid!
            //re create the file...
            if(oLog.isDebugEnabled())
                oLog.debug("RAClient handle has changed");
            try 
            {
                // The new client must be set before createFile, which would otherwise reuse the
                // old one held in mRAClient.
                mRAClient = RAClientContainer.get();
                mInputParams.clear();
                // Recreated from getFilePath rather than getFileAbsolutePath as mkdir uses. This
                // overwrites mInputParams, so callers fill their own parameters only after this
                // call returns.
                mInputParams.put("PathName", mFileDescr.getFilePath());
                createFile();
            } 
            catch (Exception ex) 
            {
                String msg = "Failed to create PRFile: " + ex.toString();
                oLog.error(msg);
                throw new IOException(msg);
            }
        }
    }

    /**
	 * Loads a class by name, rethrowing a missing class as a NoClassDefFoundError.
	 * 
	 * @param className - Name of the class to be loaded
	 * @return the loaded class
	 */
    static Class classForName(String className)
    {
    	try 
    	{
			// Lets the logger's class be looked up by name without a class literal; used together
			// with the cached raFileClass field.
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
	    	throw new NoClassDefFoundError(e.getMessage());
		}
    }
    
	/**
	 * Filled by the first logger initialiser through classForName and read back on later checks.
	 */
	static Class raFileClass;
}
