/*
 * Exposes file-system operations and file streams to callers through string handles rather than
 * object references. invoke matches a function name to a private handler, which reads its
 * arguments from the parameter map and returns a PRMappedRecordImpl of named results. newFile,
 * filter and list register File objects in mFileMap, and later calls name those Files by handle.
 * newIS and newOS open streams on a registered File and register them in mFISMap and mFOSMap under
 * their own handles, which the read, write, mark, skip, flush and close functions then look up.
 * cleanup closes every registered stream and empties all three maps.
 */
package com.lanritec.belvarex.ra.priv;

import com.lanritec.belvarex.ra.cci.PRFileDescriptor;
import com.lanritec.belvarex.ra.cci.PRMappedRecordImpl;
import com.lanritec.belvarex.ra.priv.util.FilenameFilter;
import com.lanritec.belvarex.ra.priv.util.IntegerPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

/**
 * A ResourceManager which proxies for java.io.File(s), java.io.FileInputStream and 
 * java.io.FileOutputStream objects. 
 * <br> This is very simplistic implementation, it simply performs I/O operations 
 * on behalf of clients without exposing intermediate Object references.
 */
public class IOResourceManager implements ResourceManager
{
    private static final String VERSION = "$Id: IOResourceManager.java 0 2024-03-15 20:42:05Z - $";
    /**
     * Shared by all instances; logError writes to it only when WARNING is enabled, and passes the
     * exception so its stack trace is kept.
     */
    static Logger oLog = Logger.getLogger("com.lanritec.belvarex.ra.priv");

    /**
     * Maps File handle strings to the File objects registered by newFile, filter and list; every
     * File-based function resolves its FileHandle here, and entries are removed only by cleanup.
     */
    private HashMap mFileMap;
    /**
     * Maps input-stream handles from newIS to FileInputStream objects; closeIS closes a stream
     * without removing its entry, so cleanup may close it a second time, which FileInputStream
     * accepts.
     */
    private HashMap mFISMap;
    /**
     * Maps output-stream handles from newOS to FileOutputStream objects, which Write, Flush and
     * OSClose look up.
     */
    private HashMap mFOSMap;
    
    public IOResourceManager()
    {
        super();

        // All three maps start empty, so no handle is valid until a newFile, filter or list call
        // registers a File.
        mFileMap = new HashMap();
        mFISMap = new HashMap();
        mFOSMap = new HashMap();
    }

    /**
     * Compares aFunction exactly and case-sensitively with each supported name and delegates to
     * one handler, returning its record unchanged; for example "Read" with ISHandle and BufferSize
     * goes to read. An unknown name throws ResourceException, and a null aFunction throws
     * NullPointerException from equals.
     */
    public Record invoke(String aFunction, Map aParams) throws ResourceException
    {
        Record results = null;

        if (aFunction.equals("NewFile"))
            results = newFile(aParams);
        else if (aFunction.equals("Delete"))
            results = delete(aParams);
        else if (aFunction.equals("Filter"))
            results = filter(aParams);
        else if (aFunction.equals("LastModified"))
            results = lastModified(aParams);
        else if (aFunction.equals("SetLastModified"))
            results = setLastModified(aParams);
        else if (aFunction.equals("Length"))
            results = length(aParams);
        else if (aFunction.equals("List"))
            results = list(aParams);
        else if (aFunction.equals("MakeDir"))
            results = makedir(aParams);
        else if (aFunction.equals("MakeDirs"))
            results = makedirs(aParams);
        else if (aFunction.equals("Rename"))
            results = rename(aParams);
        else if (aFunction.equals("NewIStream"))
            results = newIS(aParams);
        else if (aFunction.equals("Available"))
            results = available(aParams);
        else if (aFunction.equals("Read"))
            results = read(aParams);
        else if (aFunction.equals("ISClose"))
            results = closeIS(aParams);
        else if (aFunction.equals("Mark"))
            results = mark(aParams);
        else if (aFunction.equals("Reset"))
            results = reset(aParams);
        else if (aFunction.equals("Skip"))
            results = skip(aParams);
        else if (aFunction.equals("NewOStream"))
            results = newOS(aParams);
        else if (aFunction.equals("OSClose"))
            results = closeOS(aParams);
        else if (aFunction.equals("Flush"))
            results = flush(aParams);
        else if (aFunction.equals("Write"))
            results = write(aParams);
        else
            throw new ResourceException("Unsupported file i/o function: " + aFunction);
            
        return results;
    }
    
    /**
     * Cleanup all streams opened by this resource manager
     * @throws ResourceException
     */
    public void cleanup() throws ResourceException
    {
        // Streams are closed before the maps are cleared, so every open stream is closed before
        // its last reference here is dropped. If a close throws, the ResourceException leaves this
        // method at once, so later streams stay open and the maps keep their entries.
        Iterator iter = mFISMap.values().iterator();
        
        // Close all input streams left opened
        while (iter.hasNext())
        {
            FileInputStream fis = (FileInputStream)iter.next();
            try
            {
                fis.close();
            }
            catch (IOException ex)
            {
                logError("Caught IOException while closing input stream", ex);
                throw new ResourceException("Caught IOException while closing input stream "+ex.toString());
            }
        }
        
        // Close all output streams left opened
        iter = mFOSMap.values().iterator();
        while (iter.hasNext())
        {
            FileOutputStream fos = (FileOutputStream)iter.next();
            try
            {
                // Each output stream is flushed before it is closed, the same order closeOS uses.
                fos.flush();
                fos.close();
            }
            catch (IOException ex)
            {
                logError("Caught IOException while closing output stream", ex);
                throw new ResourceException("Caught IOException while closing output stream "+ex.toString());
            }
        }
        
        // All streams have been closed; clean the lists of references
        mFileMap.clear();
        // After clearing, every File, input and output handle issued earlier is unknown, and any
        // call that names one throws ResourceException from its lookup.
        mFISMap.clear();
        mFOSMap.clear();
    }

    
    //
    // PRIVATE METHODS
    //

    private Record newFile(Map aParams) throws ResourceException
    {
        // PathName is required. A FileHandle takes precedence over ParentPathName, so when both
        // are given the parent path string is ignored. For instance, PathName "a.txt" with
        // ParentPathName "/tmp" resolves to /tmp/a.txt, while with a FileHandle the name is
        // resolved against the registered parent File.
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        File file = null;

        // Get target path parameter the mandatory parameter.
        // If not specified; throw Exception
        String pathName = (String)aParams.get("PathName");
        // Get parent path parameter; might be null
        String parentPathName = (String)aParams.get("ParentPathName");
        // Get parent file handle. Might be null.
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (pathName == null)
            throw new ResourceException("Failed to create new file, file path is not specified");
        
        if (fileHandle == null)
        {
            if (parentPathName != null)
                file = new File(parentPathName, pathName);
            else
                file = new File(pathName);
        }
        else
        {
            File parentFile = (File)mFileMap.get(fileHandle);
            if (parentFile == null)
                throw new ResourceException("Failed to create new file, IOResourceManager could not find reference to parent file");
            file = new File(parentFile, pathName);
        }
        
        // The descriptor captures the File's state at this moment and is not refreshed later. The
        // new File is registered under the handle the descriptor carries, so each call creates a
        // new File object and a new handle, even for a path that is already registered.
        PRFileDescriptor fd = makeDescr(file);

        // Add this File object to internal HashMap table.
        mFileMap.put(fd.getFileHandle(), file);

        // Attach result map
        results.put("FileDescriptor", fd);
        
        return results;
    }

    /**
     * Deletes the registered file, or directory if it is empty, and reports File.delete's boolean
     * under "OK". The File stays registered, so its handle still works afterwards, for example to
     * recreate it with MakeDir.
     */
    private Record delete(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();

        // Get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to delete file, file handle is not specified");

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to delete file, IOResourceManager could not find reference to this file");
        
        // Perform deletion of main file
        boolean ok = file.delete();
        // The primitive result is autoboxed to Boolean for the record.
        results.put("OK", ok);
        
        return results;
    }

    /**
     * Lists the entries of the FileHandle directory that a FilenameFilter built from the DirHandle
     * File and FileName accepts, and registers each match under a new handle. All three parameters
     * are required, and both handles must already be registered.
     */
    private Record filter(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        PRFileDescriptor[] fdList = null;
        
        // Get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to filter files, file handle is not specified");

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);

        if (file == null)
            throw new ResourceException("Failed to filter files, IOResourceManager could not find reference to the file");

        // Get directory handle parameter
        String dirHandle = (String)aParams.get("DirHandle");
        
        if (dirHandle == null)
            throw new ResourceException("Failed to filter files, filter directory is not specified");

        // Find the directory referenced by dirHandle
        File dir = (File)mFileMap.get(dirHandle);
        
        if (dir == null)
            throw new ResourceException("Failed to filter files, IOResourceManager could not find reference to the filter directory");

        // Get file name parameter
        String fileName = (String)aParams.get("FileName");
        
        if (fileName == null)
            throw new ResourceException("Failed to filter files, filter file name is not specified");

        File[] fileList = null;
        FilenameFilter fnf = null;
        
        try
        {
            // The filter constructor can throw IOException, which is logged and converted to
            // ResourceException before any listing happens.
            fnf = new FilenameFilter(dir, fileName);
        }
        catch (IOException ex)
        {
            logError("Caught IOException while filtering file", ex);
            throw new ResourceException("Failed to filter files, IOResourceManager could not create "+
                                            "a filter using file name: "+fileName+
                                            ": "+ex.toString());
        }
        
        // listFiles returns null when the File is not a directory or an I/O error occurs; in that
        // case FileList is stored as null, not as an empty array.
        fileList = file.listFiles(fnf);

        
        // Create PRFileDescriptors for all files matching the filter and
        // add Files in a hash table for future reference
        if (fileList != null)
        {
            // Each returned File is a fresh object, so filtering or listing the same directory
            // twice registers new handles each time and adds entries to mFileMap.
            int size = fileList.length;
            
            fdList = new PRFileDescriptor[size];
            for (int idx=0; idx<size; idx++)
            {
                fdList[idx] = makeDescr(fileList[idx]);
                mFileMap.put(fdList[idx].getFileHandle(), fileList[idx]);
            }
        }
        
        results.put("FileList", fdList);
        
        return results;
    }

    /**
     * Returns File.lastModified in milliseconds since the epoch as a Long under "LastModified";
     * File returns 0 when the file does not exist or an I/O error occurs.
     */
    private Record lastModified(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        
        // get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to obtain 'last modified' information, file handle is not specified");

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to obtain 'last modified' information, IOResourceManager could not find reference to this file: "+fileHandle);

        // Perform retrieval of "last modified" file property
        long lastMod = file.lastModified();
        
        results.put("LastModified", new Long(lastMod));

        return results;
    }

    /**
     * FileHandle and LastModified are both checked before the File lookup. LastModified must be a
     * Long, otherwise the cast fails with ClassCastException.
     */
    private Record setLastModified(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        
        // get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        Long lastModified = (Long)aParams.get("LastModified");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to set 'last modified' information, file handle is not specified");
        if (lastModified == null)
            throw new ResourceException("Failed to set 'last modified' information, last modified time is not specified for this file: "+fileHandle);

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to set 'last modified' information, IOResourceManager could not find reference to this file: "+fileHandle);

        // File.setLastModified returns false when the time cannot be set and throws
        // IllegalArgumentException for a negative time, which is not caught here.
        boolean ok = file.setLastModified(lastModified.longValue());
        
        results.put("OK", ok);

        return results;
    }
    
    /**
     * Returns File.length in bytes as a Long under "Length"; File reports 0 for a file that does
     * not exist.
     */
    private Record length(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        
        // get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to obtain file length, file handle is not specified");

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to obtain file length, IOResourceManager could not find reference to this file");

        // Perform retrieval of file length
        long fileLength = file.length();
        results.put("Length", new Long(fileLength));

        return results;
    }

    /**
     * Registers entries the same way filter does, but without a filter, so every entry of the
     * directory gets a descriptor and a handle. FileList is null when the handle does not name a
     * readable directory.
     */
    private Record list(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        PRFileDescriptor[] fdList = null;
        
        // Get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to list files, directory handle is not specified");

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to list files, IOResourceManager could not find reference to this file");

        File[] fileList = null;
        fileList = file.listFiles();

        // Create PRFileDescriptors for all files and add Files in a hash table for future reference
        if (fileList != null)
        {
            int size = fileList.length;
            
            fdList = new PRFileDescriptor[size];
            for (int idx=0; idx<size; idx++)
            {
                fdList[idx] = makeDescr(fileList[idx]);
                mFileMap.put(fdList[idx].getFileHandle(), fileList[idx]);
            }
        }
        
        results.put("FileList", fdList);
        
        return results;
    }

    private Record makedir(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        
        // Get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to make directory, file handle is not specified");

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to make directory, IOResourceManager could not find reference to this file");

        // Create directory
        boolean ok = file.mkdir();
        
        results.put("OK", ok);

        return results;
    }

    private Record makedirs(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();

        // Get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to make directories, file handle is not specified");

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to make directories, IOResourceManager could not find reference to this file");

        // Create directory
        boolean ok = file.mkdirs();
        
        results.put("OK", ok);

        return results;
    }

    /**
     * Rename takes the handle of a registered target File rather than a path, so the caller first
     * registers the destination, typically with NewFile.
     */
    private Record rename(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();

        // Get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        
        if (fileHandle == null)
            throw new ResourceException("Failed to rename, file handle is not specified");

        // Find the File referenced by fileHandle
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to rename, IOResourceManager could not find reference to this file");

        // Get target fileHandle as the mandatory Rename parameter
        String toFileHandle = (String)aParams.get("Rename");
        
        if (toFileHandle == null)
            throw new ResourceException("Failed to rename, target file handle is not specified");

        // Find target File
        File toFile = (File)mFileMap.get(toFileHandle);
        
        if (toFile == null)
            throw new ResourceException("Failed to rename, IOResourceManager could not find reference to the target file");
            
        // A successful renameTo leaves this File object holding the old path, so the descriptor
        // built below describes the target File instead.
        boolean ok = file.renameTo(toFile);
        
        // If renaming succeded, create a new PRFileDescriptor
        if (ok)
        {
            // The target File is already in mFileMap under the handle of this descriptor.
            PRFileDescriptor fd = makeDescr(toFile);
            results.put("FileDescriptor", fd);
        }

        // Attach result map
        results.put("OK", ok);

        // FileDescriptor is present only when renaming succeeded, so callers must check OK before
        // reading it.
        return results;
    }

    /**
     * Opens a FileInputStream on the referenced file and registers it under a new handle.
     */
    private Record newIS(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileInputStream fis = null;
        String fisHandle="";

        // Get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        // FileHandle has no separate null check here; a handle that is not registered falls
        // through to the lookup failure below.
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to create input stream, IOResourceManager could not find reference to file");

        try
        {
            // FileInputStream throws FileNotFoundException when the file is missing, is a
            // directory or cannot be opened for reading; the exception is logged and rethrown as
            // ResourceException.
            fis = new FileInputStream(file);
            // The handle is the decimal form of the stream's identity hash code, separate from the
            // File handle, so one File can have several open streams, each with its own handle.
            fisHandle = Integer.toString(System.identityHashCode(fis));
            mFISMap.put(fisHandle, fis);
        }
        catch (FileNotFoundException ex)
        {
            logError("Caught FileNotFoundException while creating input stream", ex);
            throw new ResourceException("Failed to create input stream, IOResourceManager threw FileNotFoundException: "+ex.toString());
        }
        
        // FileInputStream does not override markSupported, so the MarkSupported value reported
        // with the handle is false.
        results.put("ISHandle", fisHandle);
        
        // Report whether the stream supports mark/reset
        results.put("MarkSupported", fis.markSupported());

        return results;
    }
    
    /**
     * Utility method to log error messages at WARNING level
     */
    private void logError(String message, Throwable exception)
    {
        // The isLoggable guard skips building the log record when WARNING output is disabled;
        // callers throw their ResourceException either way.
        if (oLog.isLoggable(Level.WARNING))
            oLog.log(Level.WARNING, message, exception);
    }
    
    /**
     * Returns FileInputStream.available as an Integer from IntegerPool under "Available": an
     * estimate of the bytes that can be read without blocking.
     */
    private Record available(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        int available = 0;
        FileInputStream fis = null;

        // Get input stream handle parameter
        String fisHandle = (String)aParams.get("ISHandle");
        
        if (fisHandle == null)
            throw new ResourceException("Failed to call 'available' method, InputStream handle is not specified");

        fis = (FileInputStream)mFISMap.get(fisHandle);
        
        if (fis == null)
            throw new ResourceException("Failed to call 'available' method, IOResourceManager could not find reference to InputStream");
                
        try
        {
            available = fis.available();
        }
        catch (IOException ex)
        {
            logError("Caught IOException while calling 'available' method", ex);
            throw new ResourceException("Failed call 'available' method, IOResourceManager threw IOException: "+ex.toString());
        }
        
        results.put("Available", IntegerPool.get(available));

        return results;
    }
    
    /**
     * Closes the stream and returns an empty record. The handle stays in mFISMap, so a later Read
     * or Available on it reaches the closed stream, whose IOException becomes a ResourceException.
     */
    private Record closeIS(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileInputStream fis = null;

        // Get input stream handle parameter
        String fisHandle = (String)aParams.get("ISHandle");
        
        if (fisHandle == null)
            throw new ResourceException("Failed to close input stream, InputStream handle is not specified");

        fis = (FileInputStream)mFISMap.get(fisHandle);
        
        if (fis == null)
            throw new ResourceException("Failed to close input stream, IOResourceManager could not find reference to InputStream");
                
        try
        {
            fis.close();
        }
        catch (IOException ex)
        {
            logError("Caught IOException while closing input stream", ex);
            throw new ResourceException("Failed close input stream, IOResourceManager threw IOException: "+ex.toString());
        }

        return results;
    }
    
    /**
     * ReadLimit must be an Integer, and both parameters are checked before the lookup.
     * FileInputStream inherits InputStream's mark, which does nothing, and the returned record is
     * empty.
     */
    private Record mark(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileInputStream fis = null;

        // Get input parameters 
        Integer ReadLimit = (Integer)aParams.get("ReadLimit");
        String fisHandle = (String)aParams.get("ISHandle");
        
        if (fisHandle == null)
            throw new ResourceException("Failed to mark input stream, InputStream handle is not specified");
        if (ReadLimit == null)
            throw new ResourceException("Failed to mark input stream, 'readlimit' parameter is not specified");

        int readlimit = ReadLimit.intValue();
        fis = (FileInputStream)mFISMap.get(fisHandle);
        
        if (fis == null)
            throw new ResourceException("Failed to mark input stream, IOResourceManager could not find reference to InputStream");
                
        fis.mark(readlimit);
        
        return results;
    }

    /**
     * Reads up to BufferSize bytes into a new array and returns the count under "BufferSize". With
     * BufferSize 4096 and 100 bytes read, the record holds BufferSize 100 and the whole 4096-byte
     * array, of which only the first 100 bytes are data; at end of stream read returns -1, so
     * BufferSize is -1 and no Buffer entry is added.
     */
    private Record read(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileInputStream fis = null;
        byte []returnBuffer = null;
        int readBytes = 0;
        
        // Get input parameters
        Integer BufferSize = (Integer)aParams.get("BufferSize");
        String fisHandle = (String)aParams.get("ISHandle");
        
        if (fisHandle == null)
            throw new ResourceException("Failed to read from input stream, InputStream handle is not specified");
        if (BufferSize == null)
            throw new ResourceException("Failed to read from input stream, buffer size parameter is not specified");

        int buffersize = BufferSize.intValue();
        fis = (FileInputStream)mFISMap.get(fisHandle);
        
        if (fis == null)
            throw new ResourceException("Failed to read from input stream, IOResourceManager could not find reference to InputStream");
                
        try
        {
            // A fresh array is allocated for each call, so the Buffer returned by one Read is
            // never overwritten by the next.
            returnBuffer = new byte[buffersize];
            readBytes = fis.read(returnBuffer, 0, buffersize);
        }
        catch (IOException ex)
        {
            logError("Caught IOException while reading input stream", ex);
            throw new ResourceException("Failed to read input stream, IOResourceManager threw IOException: "+ex.toString());
        }
        
        results.put("BufferSize", IntegerPool.get(readBytes));
        
        // If any bytes have been read; then return the byte[] buffer
        if (readBytes > 0)
            results.put("Buffer", returnBuffer);
        
        return results;
    }
    
    /**
     * FileInputStream inherits InputStream.reset, which throws IOException, so this call ends in
     * the ResourceException below.
     */
    private Record reset(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileInputStream fis = null;

        // Get input stream handle parameter
        String fisHandle = (String)aParams.get("ISHandle");
        
        if (fisHandle == null)
            throw new ResourceException("Failed to reset input stream, InputStream handle is not specified");

        fis = (FileInputStream)mFISMap.get(fisHandle);
        
        if (fis == null)
            throw new ResourceException("Failed to reset input stream, IOResourceManager could not find reference to InputStream");
                
        try
        {
            fis.reset();
        }
        catch (IOException ex)
        {
            logError("Caught IOException while resetting input stream", ex);
            throw new ResourceException("Failed to reset input stream, IOResourceManager threw IOException: "+ex.toString());
        }
        
        return results;
    }

    /**
     * SkipBytes must be a Long, and the number actually skipped comes back as a Long under the
     * same key. FileInputStream.skip may move past the end of the file, so the result can exceed
     * the bytes remaining.
     */
    private Record skip(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileInputStream fis = null;
        long skippedBytes = 0;

        // Get input parameters
        String fisHandle = (String)aParams.get("ISHandle");
        Long SkipBytes = (Long)aParams.get("SkipBytes");

        if (fisHandle == null)
            throw new ResourceException("Failed to execute 'skip' method, InputStream handle is not specified");
        if (SkipBytes == null)
            throw new ResourceException("Failed to execute 'skip' method, number of byte to skip is not specified");

        fis = (FileInputStream)mFISMap.get(fisHandle);
        
        if (fis == null)
            throw new ResourceException("Failed to reset input stream, IOResourceManager could not find reference to InputStream");
                
        try
        {
            skippedBytes = fis.skip(SkipBytes.longValue());
        }
        catch (IOException ex)
        {
            logError("Caught IOException while calling 'skip' method", ex);
            throw new ResourceException("Failed toskip bytes, IOResourceManager threw IOException: "+ex.toString());
        }
        
        results.put("SkipBytes", new Long(skippedBytes));
        
        return results;
    }

    /**
     * Append chooses between appending and truncating: true keeps the existing content and writes
     * after it, false empties the file first. Append must be present, because its booleanValue is
     * read directly.
     */
    private Record newOS(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileOutputStream fos = null;
        String fosHandle="";

        // Get file handle parameter
        String fileHandle = (String)aParams.get("FileHandle");
        Boolean append = (Boolean)aParams.get("Append");
        File file = (File)mFileMap.get(fileHandle);
        
        if (file == null)
            throw new ResourceException("Failed to create output stream, IOResourceManager could not find reference to file");

        try
        {
            // FileOutputStream creates the file if it does not exist, and throws
            // FileNotFoundException for a directory or a path that cannot be opened for writing.
            fos = new FileOutputStream(file, append.booleanValue());
            // As in newIS, the handle is the stream's identity hash code in decimal, independent
            // of the File handle.
            fosHandle = Integer.toString(System.identityHashCode(fos));
            mFOSMap.put(fosHandle, fos);
        }
        catch (FileNotFoundException ex)
        {
            logError("Caught IOException while creating output stream", ex);
            throw new ResourceException("Failed to create output stream, IOResourceManager threw FileNotFoundException: "+ex.toString());
        }
        
        results.put("OSHandle", fosHandle);
        
        return results;
    }
    
    /**
     * Optionally writes a final buffer and flushes it, then closes the stream. With an 8-byte
     * Buffer and BufferSize 5, only the first 5 bytes are written; without BufferSize all 8 are
     * written; with BufferSize 0 or no Buffer nothing is written and the stream is just closed.
     * The handle remains in mFOSMap afterwards.
     */
    private Record closeOS(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileOutputStream fos = null;
        byte []buffer = null;
        int lclLen = 0;

        // Get output stream handle parameter
        String fosHandle = (String)aParams.get("OSHandle");
        buffer = (byte[])aParams.get("Buffer");
        Integer bufferSize = (Integer)aParams.get("BufferSize");
        
        if (fosHandle == null)
            throw new ResourceException("Failed to close output stream, output stream handle is not specified");
        
        fos = (FileOutputStream)mFOSMap.get(fosHandle);
        
        if (fos == null)
            throw new ResourceException("Failed to close output stream, IOResourceManager could not find reference to output stream");
                
        if (buffer != null)
        {   
            // BufferSize, when given, is used as the number of bytes to write from the start of
            // the array, so it must not exceed the array length.
            lclLen = (bufferSize != null)?bufferSize.intValue():buffer.length;
            if (lclLen > 0)
            {
                try
                {
                    fos.write(buffer, 0, lclLen);
                }
                catch (IOException ex)
                {
                    logError("Caught IOException while writing to output stream", ex);
                    throw new ResourceException("Failed to flush output stream, IOResourceManager threw IOException while writing from RA buffer: "+ex.toString());
                }

                try
                {
                    fos.flush();
                }
                catch (IOException ex)
                {
                    logError("Caught IOException while flushing output stream", ex);
                    throw new ResourceException("Failed flush output stream, IOResourceManager threw IOException");
                }
            }
        }

        // The close runs whether or not a buffer was written.
        try
        {
            fos.close();
        }
        catch (IOException ex)
        {
            logError("Caught IOException while closing output stream", ex);
            throw new ResourceException("Failed close output stream, IOResourceManager threw IOException: "+ex.toString());
        }

        return results;
    }

    /**
     * Handles Buffer and BufferSize the same way as closeOS, but flushes whether or not a buffer
     * was written, and leaves the stream open for further Write calls.
     */
    private Record flush(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileOutputStream fos = null;
        byte []buffer = null;
        int lclLen = 0;

        // Get output stream handle parameter
        String fosHandle = (String)aParams.get("OSHandle");
        buffer = (byte[])aParams.get("Buffer");
        Integer bufferSize = (Integer)aParams.get("BufferSize");
        
        if (fosHandle == null)
            throw new ResourceException("Failed to flush output stream, output stream handle is not specified");
        
        fos = (FileOutputStream)mFOSMap.get(fosHandle);
        
        if (fos == null)
            throw new ResourceException("Failed to flush output stream, IOResourceManager could not find reference to output stream");
                
        if (buffer != null)
        {   
            lclLen = (bufferSize != null)?bufferSize.intValue():buffer.length;
            if (lclLen > 0)
            {
                try
                {
                    fos.write(buffer, 0, lclLen);
                }
                catch (IOException ex)
                {
                    logError("Caught IOException while writing to output stream", ex);
                    throw new ResourceException("Failed to flush output stream, IOResourceManager threw IOException while writing from RA buffer: "+ex.toString());
                }
            }
        }

        try
        {
            fos.flush();
        }
        catch (IOException ex)
        {
            logError("Caught IOException while flusing output stream", ex);
            throw new ResourceException("Failed flush output stream, IOResourceManager threw IOException");
        }

        return results;
    }
    
    /**
     * Writes the whole Buffer array, so the array must hold exactly the bytes to write. Unlike
     * Flush and OSClose, Buffer is required, BufferSize is not read, and the stream is not
     * flushed.
     */
    private Record write(Map aParams) throws ResourceException
    {
        PRMappedRecordImpl results = new PRMappedRecordImpl();
        FileOutputStream fos = null;
        byte []buffer = null;
        
        // Get output stream handle parameter
        String fosHandle = (String)aParams.get("OSHandle");
        buffer = (byte[])aParams.get("Buffer");
        
        if (fosHandle == null)
            throw new ResourceException("Failed to write to output stream, output stream handle is not specified");
        
        if (buffer == null)
            throw new ResourceException("Failed to write to output stream, buffer is not specified");
        
        fos = (FileOutputStream)mFOSMap.get(fosHandle);
        
        if (fos == null)
            throw new ResourceException("Failed to write to output stream, IOResourceManager could not find reference to output stream");
                
        try
        {
            fos.write(buffer, 0, buffer.length);
        }
        catch (IOException ex)
        {
            logError("Caught IOException while writing to output stream", ex);
            throw new ResourceException("Failed write to output stream, IOResourceManager threw IOException: "+ex.toString());
        }

        return results;
    }
    
    /**
     * Copies the File's attributes into a PRFileDescriptor. exists, isDirectory, canRead and
     * canWrite query the file system, so the values reflect the moment of the call and later
     * changes to the file do not update them.
     */
    private PRFileDescriptor makeDescr(File aFile)
    {
        boolean doesExist = aFile.exists();
        boolean isDirectory = aFile.isDirectory();
        String fileName = aFile.getName();
        String filePath = aFile.getPath();
        String fileAbsolutePath = aFile.getAbsolutePath();
        // getParent is null for a relative single-name path such as "a.txt", so the descriptor's
        // parent can be null.
        String fileParent = aFile.getParent();
        // The handle comes from the File object's identity, so the same File object always yields
        // the same handle; this is how rename finds the target File already registered. Distinct
        // File objects for one path get different handles.
        String fileHandle = Integer.toString(System.identityHashCode(aFile));
        
        PRFileDescriptor fd = new PRFileDescriptor(doesExist,
                                                     isDirectory, 
                                                     fileName,
                                                     filePath,
                                                     fileAbsolutePath,
                                                     fileParent,
                                                     fileHandle,
                                                     aFile.canRead(),
                                                     aFile.canWrite(),
                                                     aFile.isAbsolute());
        
        return fd;
    }
}
