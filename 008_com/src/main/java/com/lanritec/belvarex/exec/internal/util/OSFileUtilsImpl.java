package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.OSFileUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.FilenameFilter;
import com.lanritec.belvarex.priv.util.SimpleFilenameFilter;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Set;

/**
 * Utility methods that perform (simple) file operations.
 *
 */
public class OSFileUtilsImpl implements OSFileUtils
{
	/**
	 * Registers this file's version string with ModuleVersion when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: OSFileUtilsImpl.java 140997 2015-06-19 14:35:10Z builduser $"); 

	static final LogHelper oLog = new LogHelper(OSFileUtilsImpl.class);
	/**
	 * This counter is static and shared by every write that creates a temp file.
	 */
	static int temp_index = 0;	

	private OSFileUtilsImpl() {}

	// one instance of this class will be available in a JVM.
	private static final OSFileUtils gInstance = new OSFileUtilsImpl();

	/**
	 * Returns an instance of this class to the caller.
	 * 
	 * @return returns an instance of this class
	 */
	public static final OSFileUtils getInstance() {
		return gInstance;
	}
	
	/**
	 * Deletes all files and directories under aDir.  The deletion of directories is done only if aRecurse is true.
	 * Files matching the aMask are deleted.
	 * 
	 * @param aDir folder whose contents are to be deleted
	 * @param aMask files matching this mask should be deleted
	 * @param aRecurse traverse sub-directories
	 * 
	 * @return true if all files were successfully deleted; false otherwise
	 */
	@Override
	public final boolean deleteDirectory(PRFile aDir, String aMask, boolean aRecurse) throws IOException {
		boolean status = true;
		// Only entries accepted by the mask filter are visited, so unmatched files and
		// subdirectories stay.
		PRFile files[] = aDir.listFiles(new SimpleFilenameFilter(aDir, aMask));
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
	            PRFile aFile = files[i];
	            if (aFile.isDirectory()) {
	        	    if (aRecurse) {
		                status = deleteDirectory(aFile, aMask, aRecurse);
	        	    }
	            } else {
	            	if (!aFile.delete()) {
                        oLog.warn("Cannot delete file: " + aFile.getName());
	                    status = false;
    	            }
	            }
			}
        }
		if (aRecurse) {
		    // aDir itself is removed only when recursing. Deletion of a directory that still holds
		    // unmatched entries fails and yields false.
		    if (!aDir.delete()) {
                oLog.warn("Cannot delete directory: " + aDir.getName());
    	        status = false;
            }
		}
		return (status);
	}
	
	/**
	 * Deletes all files and directories under aDir.  The deletion of directories is done only if aRecurse is true.
	 * Files matching the aMask are deleted.
	 * 
	 * @param aDir folder whose contents are to be deleted
	 * @param aMask files matching this mask should be deleted
	 * @param aRecurse traverse sub-directories
	 * 
	 * @return true if all files were successfully deleted; false otherwise
	 */
	@Override
	public final boolean deleteDirectory(File aDir, String aMask, boolean aRecurse) throws IOException {
		boolean status = false;
		try {
			// Without a security manager the helper is called directly. With one, the work runs
			// inside doPrivileged with the caller's access context, so the caller's permissions
			// are checked as well as this code's. An IOException from inside
			// is unwrapped and rethrown. Any other cause is logged and the method returns false.
			if (System.getSecurityManager() == null)
				status = _deleteDirectory_privact(aDir, aMask, aRecurse);
			else
				status = (Boolean) AccessController.doPrivileged(new OSFileUtilsImplClosure(this, aDir, aMask, aRecurse), AccessController.getContext());
		} catch (PrivilegedActionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			oLog.error("Problem deleting directory", cause);
		}
		return status;
	}

	/**
	 * Helper method for the actual delete operations.
	 */
	protected boolean _deleteDirectory_privact(File aDir, String aMask, boolean aRecurse) throws IOException {
		// Starts true and becomes false when a file or aDir cannot be deleted.
		boolean status = true;
		// The mask filter limits which names are listed; entries it rejects are left in place.
		String files[] = aDir.list(new FilenameFilter(aDir, aMask));
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
	 			File aFile = new File(aDir, files[i]);
	            if (aFile.isDirectory()) {
	        	    if (aRecurse) {
		                status = deleteDirectory(aFile, aMask, aRecurse);
	        	    }
	            } else {
	            	if (!aFile.delete()) {
                        oLog.warn("Cannot delete file: " + aFile.getName());
	                    status = false;
    	            }
	            }
			}
        }
		if (aRecurse) {
		    // Removing aDir fails if any entry remains in it, for example one excluded by the
		    // mask.
		    if (!aDir.delete()) {
                oLog.warn("Cannot delete directory: " + aDir.getName());
    	        status = false;
            }
		}
		return status;
	}
	
	/**
	 * Recursively deletes aDir and all of its sub-directories.
	 *
	 * @param aDir directory to be deleted
	 * @param aRecurse  recursively delete all files in aDir
	 * @return true if the directory was successfully deleted
	 */
	@Override
	public final boolean deleteDirectory(PRFile aDir, boolean aRecurse) {
		// Passing no exclusion set means no directory is bypassed.
		return deleteDirectory(aDir, aRecurse, null);
	}
	
	/**
	 * Recursively deletes aDir and all of its sub-directories.
	 *
	 * @param aDir directory to be deleted
	 * @param aRecurse  recursively delete all files in aDir
	 * @param aExcludeDirsList unconditionally exclude these sub-directories while recursing
	 * @return true if the directory was successfully deleted
	 */
	@Override
	public final boolean deleteDirectory(PRFile aDir, boolean aRecurse, Set<String> aExcludeDirsList) {
		DeleteStatus dStatus = deleteDirectoryUtil(aDir, aRecurse, aExcludeDirsList);
		// BYPASS counts as success, so skipping an excluded directory does not make the caller see
		// false. Only FAILURE anywhere in the tree yields false.
		return !dStatus.equals(DeleteStatus.FAILURE);
	}
	
    /**
     * Status of delete() operation.
     */
	private enum DeleteStatus
    {
		/**
		 * The declaration order is significant because deleteDirectoryUtil compares these values
		 * with compareTo to keep the worst outcome.
		 */
		SUCCESS,	// <-- requested file or directory was successfully deleted
		BYPASS,		// <-- requested file or directory was not deleted (explicitly duly bypassed)
		FAILURE 	// <-- requested file or directory could not be deleted (failed for some reason)
    }
	
	/**
	 * Helper method for the actual delete operations.
	 */
	private final DeleteStatus deleteDirectoryUtil(PRFile aDir, boolean aRecurse, Set<String> aExcludeDirsList) {
		if (aDir == null)
			throw new IllegalArgumentException("aDir cannot be null");
		// Matching is done on the lower-cased directory name, so entries in aExcludeDirsList must
		// be lower case to match. The check also applies to aDir itself, not just to its children.
		if (aExcludeDirsList != null && aExcludeDirsList.contains(StringUtils.toLowerCase(null, aDir.getName())))
			return DeleteStatus.BYPASS;

		// flag will get adjusted if any sub-directory fails to be deleted or any file could not be deleted
		DeleteStatus statusFlag = DeleteStatus.SUCCESS;
		PRFile[] files = aDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
	            PRFile aFile = files[i];
	            if (aFile.isDirectory()) {
	        	    if (aRecurse) {
		                DeleteStatus aFlag = deleteDirectoryUtil(aFile, aRecurse, aExcludeDirsList);
		                // once flag's status changed from success, keep the highest failure state for final result
		                if (statusFlag.compareTo(aFlag) < 0)
		                	statusFlag = aFlag;
	        	    }
	            } else {
	            	if (!aFile.delete()) {
	            		if (oLog.isWarnEnabled())
	            			oLog.warn("Cannot delete file: " + aFile.getName());
	                    statusFlag = DeleteStatus.FAILURE;
    	            }
	            }
			}
        }
		// A directory is removed only when every child ended in SUCCESS. A BYPASS below it means
		// an excluded subtree is still inside, so its ancestors are kept and report BYPASS rather
		// than FAILURE.
		if (statusFlag.equals(DeleteStatus.SUCCESS) && aRecurse) {
		    if (!aDir.delete()) {
		    	statusFlag = DeleteStatus.FAILURE;
		    	if (oLog.isWarnEnabled())
		    		oLog.warn("Cannot delete directory: " + aDir.getName());
    	    }
		}
		return statusFlag;
	}

	/**
	 * Recursively deletes aDir and all of its sub-directories.
	 *
	 * @param aDir directory to be deleted
	 * @param aRecurse recursively delete all files in aDir
	 * @return true if the directory was successfully deleted
	 */
	@Override
	public final boolean deleteDirectory(File aDir, boolean aRecurse) {
    	boolean status = false;
    	// Unlike the overloads that take a mask, this path handles no PrivilegedActionException
    	// here.
    	if (System.getSecurityManager() == null)
    		status = _deleteDirectory_privact(aDir, aRecurse);
    	else
			status = (Boolean) AccessController.doPrivileged(new OSFileUtilsImplClosure2(this, aDir, aRecurse), AccessController.getContext());
		return status;
	}
    
	/**
	 * Helper method for the actual delete operations.
	 */
	protected boolean _deleteDirectory_privact(File aDir, boolean aRecurse) {
		boolean status = true;
		// A null listing, such as when aDir is not a directory, skips straight to the optional
		// delete of aDir.
		File[] files = aDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
	            File aFile = files[i];
	            if (aFile.isDirectory()) {
	        	    if (aRecurse) {
		                status = deleteDirectory(aFile, aRecurse);
	        	    }
	            } else {
	            	if (!aFile.delete()) {
	            		if (oLog.isWarnEnabled())
	            			oLog.warn("Cannot delete file: " + aFile.getName());
	                    status = false;
    	            }
	            }
			}
        }
		if (aRecurse) {
		    // When aRecurse is false aDir stays, and only its direct files are removed.
		    if (!aDir.delete()) {
		    	if (oLog.isWarnEnabled())
		    		oLog.warn("Cannot delete directory: " + aDir.getName());
    	        status = false;
            }
		}
		return status;
	}
	
	/**
	 * Deletes all sub-directories under aDir.  
	 *
	 * @param aDir directory whose sub-directories are to be deleted
	 * @param aRecurse delete all files while recursing
	 * @return true if all sub-directories could be successfully deleted
	 */
	@Override
	public final boolean deleteSubDirectory(PRFile aDir, boolean aRecurse) {
		// Files directly inside aDir are never deleted here; only subdirectories are removed, and
		// only when aRecurse is true.
		boolean status = true;
		PRFile files[] = aDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
	            PRFile aFile = files[i];
	            if (aFile.isDirectory()) {
	        	    if (aRecurse) {
		                if (!deleteDirectory(aFile, aRecurse))
		                    status = false;
	        	    }
	            }
			}
        }
		return (status);
	}
	
	/**
	 * Deletes all sub-directories under aDir.  
	 *
	 * @param aDir directory whose sub-directories are to be deleted
	 * @param aRecurse delete all files while recursing
	 * @return true if all sub-directories could be successfully deleted
	 */
	@Override
	public final boolean deleteSubDirectory(File aDir, boolean aRecurse) {
    	boolean status = false;
    	if (System.getSecurityManager() == null)
    		status = _deleteSubDirectory_privact(aDir, aRecurse);
    	else
			status = (Boolean) AccessController.doPrivileged(new OSFileUtilsImplClosure3(this, aDir, aRecurse), AccessController.getContext());
		return status;
	}
		
	/**
	 * Helper method for the actual sub-directory delete operations.
	 */
	protected boolean _deleteSubDirectory_privact(File aDir, boolean aRecurse) {
		// aDir and its direct files are kept; only subdirectories are deleted, and only if
		// aRecurse is set.
		boolean status = true;
		File[] files = aDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
	            File aFile = files[i];
	            if (aFile.isDirectory()) {
	        	    if (aRecurse) {
		                if (!deleteDirectory(aFile, aRecurse))
		                    status = false;
	        	    }
	            }
			}
        }
		return status;
	}
	
	/**
	 * Deletes temporary files in the specified directory.
	 * 
	 * @param aDir directory to scan for temp files
	 * @param aPrefix delete files beginning with aPrefix
	 * @param aSuffix delete files ending with aSuffix
	 * @return true if all temp files were deleted successfully
	 */
	@Override
	public final boolean deleteTempFiles(PRFile aDir, String aPrefix, String aSuffix) {
		boolean status = true;
		PRFile files[] = aDir.listFiles();
		if (files != null) { 
			for (int i = 0; i < files.length; i++) {
	            PRFile aFile = files[i];
	            String filename = aFile.getName();
	            // A file is deleted only when its name has both the prefix and the suffix;
	            // subdirectories that match are also passed to delete.
	            if (filename.startsWith(aPrefix) && filename.endsWith(aSuffix)) {
            	    if (!aFile.delete()) {
                        if (oLog.isWarnEnabled())
		                    oLog.warn("Cannot delete file: " + filename);
		                status = false;
                    }
        		    if (oLog.isInfoEnabled())
                        oLog.info("Deleted file: " + filename);
	            }	
			}
        }
		return status;
	}

	/**
	 * Deletes temporary files in the specified directory.
	 * 
	 * @param aDir directory to scan for temp files
	 * @param aPrefix delete files beginning with aPrefix
	 * @param aSuffix delete files ending with aSuffix
	 * @return true if all temp files were deleted successfully
	 */
	@Override
	public final boolean deleteTempFiles(File aDir, String aPrefix, String aSuffix) {
    	boolean status = false;
    	if (System.getSecurityManager() == null)
    		status = _deleteTempFiles_privact(aDir, aPrefix, aSuffix);
    	else
			status = (Boolean) AccessController.doPrivileged(new OSFileUtilsImplClosure4(this, aDir, aPrefix, aSuffix), AccessController.getContext());
			
		return status;
	}

	/**
	 * Helper method for the actual delete operations.
	 */
	protected boolean _deleteTempFiles_privact(File aDir, String aPrefix, String aSuffix) {
		boolean status = true;
		File[] files = aDir.listFiles();
		if (files != null) { 
			for (int i = 0; i < files.length; i++) {
	            File aFile = files[i];
	            String filename = aFile.getName();
	            // Both prefix and suffix must match. An empty prefix and suffix match every entry
	            // in aDir.
	            if (filename.startsWith(aPrefix) && filename.endsWith(aSuffix)) {
            	    if (!aFile.delete()) {
		                if (oLog.isWarnEnabled())
		                	oLog.warn("Cannot delete file: " + filename);
		                status = false;
                    }
        		    if (oLog.isInfoEnabled())
                        oLog.info("Deleted file: " + filename);
	            }	
			}
        }
		return status;
	}
	
	/**
	 * Copies all files and directories under aSrc to aDest. The copying of directories (and sub-directories) is done only if aRecurse is true.
	 * 
	 * @param aSrc source directory whose contents are to be copied
	 * @param aDest destination directory to where aSrc should be copied
	 * @param aRecurse traverse sub-directories
	 * 
	 * @return true if all files were successfully copied; false otherwise
	 */
	@Override
	public final boolean copyDirectory(PRFile aSrc, PRFile aDest, boolean aRecurse) throws IOException {
		boolean status = true;
	    if (!aSrc.isDirectory())
	    	return false;
	    // mkdir creates only one level, and an existing directory is accepted. If aDest exists as
	    // a plain file, the isDirectory check fails and nothing is copied.
	    aDest.mkdir();
	    if (!aDest.isDirectory())
	    	return false;
	    PRFile files[] = aSrc.listFiles();
		if (files != null) {
 			for (int i = 0; i < files.length; i++) {
				PRFile aFile = files[i];
				PRFile destFile = null;
	            // Subdirectories are copied only when aRecurse is true; otherwise they are skipped
	            // entirely, not created empty.
	            if (aFile.isDirectory()) {
					destFile = aDest.getChildFile(aFile.getName());
	        	    if (aRecurse)
		                status = copyDirectory(aFile, destFile, aRecurse);
	            } else {
	            	destFile = aDest.getChildFile(aFile.getName());
	            	// Files are copied with force, so existing files in the destination are
	            	// overwritten.
	            	if (!copyFile(aFile, destFile, true)) {
                        oLog.error("Cannot copy file: " + aFile.getName());
	                    status = false;
    	            }
	            }
			}
        }
	    return status;
	}

	/**
	 * Copies all files and directories under aSrc to aDest. The copying of directories (and sub-directories) is done only if aRecurse is true.
	 * 
	 * @param aSrc source directory whose contents are to be copied
	 * @param aDest destination directory to where aSrc should be copied
	 * @param aRecurse traverse sub-directories
	 * 
	 * @return true if all files were successfully copied; false otherwise
	 */
	@Override
	public final boolean copyDirectory(File aSrc, File aDest, boolean aRecurse) throws IOException {
		boolean status = false;
		if (System.getSecurityManager() == null)
    		status = _copyDirectory_privact(aSrc, aDest, aRecurse);
    	else {
			try {
				status = (Boolean) AccessController.doPrivileged(new OSFileUtilsImplClosure5(this, aSrc, aDest, aRecurse), AccessController.getContext());
			} catch (PrivilegedActionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof IOException)
					throw (IOException) cause;
				oLog.error("Problem copying directory", cause);
			}
		}
		return status;
	}
	
	/**
	 * Helper method for the actual copy operations.
	 */
	protected boolean _copyDirectory_privact(File aSrc, File aDest, boolean aRecurse) throws IOException {
		boolean status = true;
	    if (!aSrc.isDirectory())
	    	return false;
	    // mkdir creates only the last path level; missing parents make the next check fail and
	    // return false.
	    aDest.mkdir();
	    if (!aDest.isDirectory())
	    	return false;
	    File[] files = aSrc.listFiles();
		if (files != null) {
 			for (int i = 0; i < files.length; i++) {
				File aFile = files[i];
				File destFile = null;
	            if (aFile.isDirectory()) {
					// The destination child path is built from aDest's absolute path plus the
					// source entry name.
					destFile = new File(aDest.getAbsolutePath() + File.separator + aFile.getName());
	        	    if (aRecurse)
		                status = copyDirectory(aFile, destFile, aRecurse);
	            } else {
	            	destFile = new File(aDest.getAbsolutePath() + File.separator + aFile.getName());
	            	if (!copyFile(aFile, destFile, true)) {
                        oLog.error("Cannot copy file: " + aFile.getName());
	                    status = false;
    	            }
	            }
			}
        }
	    return status;
	}
	
	/**
	 * Copies the file specified by aSrc to aDest. 
	 * 
	 * @param aSrc source file to be copied
	 * @param aDest destination file
	 * @param aForce if specified, the copy is made even if the destination file exists
	 * @return true if the copy was successful    
	 */
	@Override
	public final boolean copyFile(PRFile aSrc, PRFile aDest, boolean aForce)  throws IOException
	{
		if (!aSrc.exists())
			return false;
		// Without aForce an existing destination is left untouched, and the call returns false
		// without copying.
		if (!aForce && aDest.exists())
			return false;
		PRFile destDir = aDest.getParentFile();
        // Missing parent directories of the destination are created before the output stream opens
        // it.
        if (!destDir.exists())
        	destDir.mkdirs();
		
		BufferedInputStream in = new BufferedInputStream(new PRInputStream(aSrc));
		BufferedOutputStream out = new BufferedOutputStream(new PROutputStream(aDest));
		
		// The 8192-byte buffer comes from a pool and is returned after both streams are closed.
		byte buf[] = ByteArrayFactory.acquire(8192);
	    int len = buf.length;
	    int c;
	    // read data as a block:
	    while((c = in.read(buf, 0, len)) != -1)
	    	out.write(buf, 0, c);
	    in.close();
	    out.flush();
	    out.close();
		ByteArrayFactory.release(buf);
		return true;
	}
	
	/**
	 * Copies the file specified by aSrc to aDest. 
	 * 
	 * @param aSrc source file to be copied
	 * @param aDest destination file
	 * @param aForce if specified, the copy is made even if the destination file exists
	 * @return true if the copy was successful    
	 */
	@Override
	public final boolean copyFile(File aSrc, File aDest, boolean aForce)  throws IOException {
		boolean status = false;
		try {
			if (System.getSecurityManager() == null)
				status = _copyFile_privact(aSrc, aDest, aForce);
			else
				status = (Boolean) AccessController.doPrivileged(new OSFileUtilsImplClosure6(this, aSrc, aDest, aForce), AccessController.getContext());
		} catch (PrivilegedActionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			oLog.error("Problem copying file", cause);
		}
		return status;
	}
	
	/**
	 * Helper method for the actual copy operations.
	 */
	protected boolean _copyFile_privact(File aSrc, File aDest, boolean aForce) throws IOException {
		if (!aSrc.exists())
			return false;
		if (!aForce && aDest.exists())
			return false;
		// The parent of the absolute path is used, so a bare file name gets the working directory.
		File destDir = aDest.getAbsoluteFile().getParentFile();
        if (!destDir.exists())
        	destDir.mkdirs();
		
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(aSrc));
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(aDest));
		
		// The buffer is pooled; it is released only after both streams close normally.
		byte buf[] = ByteArrayFactory.acquire(8192);
	    int len = buf.length;
	    int c;
	    // read data as a block:
	    while((c = in.read(buf, 0, len)) != -1)
	    	out.write(buf, 0, c);
	    in.close();
	    out.flush();
	    out.close();
		ByteArrayFactory.release(buf);
		return true;
	}
	
	/**
	 * Writes the string to a file, "PathName" + "FileName" + "FileExtension",
     * with a UTF8 signature for UTF8 encoding.
     * If no file name is given, a temporary file is created in the target directory.
     * 
	 * @param aPathName - path of the target filepath
     * @param aFileName - target filename
     * @param aFileExtension - file extension ("" or null)
     * @param aFileContent - the content of the file to create
     * @param aIsInternal - if true, the file is handled as a PRFileInternal
	 * @return PRFile object referencing the newly copied file
	 */
	@Override
	public PRFile copyToPRFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding, boolean aIsInternal) throws IOException {
		// Passing true requests the UTF8 signature when the mapped encoding is "UTF8".
		return  writePRFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, true, aIsInternal);
	}
	
	/**
	 * Writes the string to a file, "PathName" + "FileName" + "FileExtension",
     * with a UTF8 signature for UTF8 encoding.
     * If no file name is given, a temporary file is created in the target directory.
	 * 
     * @param aPathName - path of the target filepath
	 * @param aFileName - target filename
	 * @param aFileExtension - file extension ("" or null)
	 * @param aFileContent - the content of the file to create
	 * @return File object referencing the newly copied file
	 */
	@Override
	public File copyToFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding) throws IOException {
		return writeFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, true);
	}
	
	/**
	 * Writes the string to a file, "PathName" + "FileName" + "FileExtension".
     * If no file name is given, a temporary file is created in the target directory.
	 * 
     * @param aPathName - path of the target filepath
	 * @param aFileName - target filename
	 * @param aFileExtension - file extension ("" or null)
	 * @param aFileContent - the content of the file to create
     * @param aWriteUTF8Sig - writes UTF8 Signature for UTF8 encoding
     * @param aIsInternal - if true, the file is handled as a PRFileInternal
     * @return the target file, or null if no content is given and the target exists but is not a file
	 */
	private PRFile writePRFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding, boolean aWriteUTF8Sig, boolean aIsInternal) throws IOException {
		boolean tempfile = false;
		// A null or empty file name selects a temporary file. targetName, including any extension,
		// then becomes the createTempFile suffix. For example, name "" with extension "txt" gives
		// suffix ".txt", and the file is named "tempfile" plus generated characters plus ".txt".
		if (aFileName == null || (aFileName != null && aFileName.length() < 1)) 
			tempfile = true;
		// A null name becomes "" so it can be concatenated with the extension and passed as the
		// temp-file suffix.
		String targetName = (aFileName == null) ? "" : aFileName;
		String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		// The encoding is normalised before comparing with "UTF8", so variant spellings reach the
		// signature-aware writer.
		encoding = PRFileUtil.mapVariantsToJava(encoding);
		StringBuilder sbName = null;
		if (aFileExtension != null && aFileExtension.length() > 0) {
			sbName = StringBuilderFactory.acquire(targetName.length() + aFileExtension.length() + 1);
			sbName.append(targetName);
			// A dot is inserted only when the extension lacks one. So "a" + "java" and "a" +
			// ".java" both give "a.java".
			if (aFileExtension.charAt(0) != '.')
				sbName.append('.').append(aFileExtension);
			else
				sbName.append(aFileExtension);
			targetName = StringBuilderFactory.exchangeForString(sbName);
			sbName = null;
		}
		String targetDir = "";
		if (aPathName.length() > 0) {
			// PRFile paths are joined with '/' here, whereas _writeFile_privact uses
			// File.separatorChar. For example, "dir" becomes "dir/".
			if (aPathName.charAt(aPathName.length() - 1) != '/') {
				sbName = StringBuilderFactory.acquire(aPathName.length() + 1);
				sbName.append(aPathName).append('/');
				targetDir = StringBuilderFactory.exchangeForString(sbName);
				sbName = null;
			}
			else
				targetDir = aPathName;
		}
		// does this location need to be created?
		PRFile targetFile = null;
		if (targetDir.length() > 0) {
			if(aIsInternal)
				targetFile = new PRFileInternal(targetDir);
			else
				targetFile = new PRFile(targetDir);
			// The directory is created before createTempFile or the writer opens a file in it.
			// When no path is given, targetFile stays null until it is reassigned below.
			targetFile.mkdirs();
		}
		try {
			if (tempfile) {
				// temp_index is only incremented here; the temp file name comes from
				// createTempFile, not from this counter.
				temp_index++;
				

				if(aIsInternal)
					targetFile = PRFileInternal.createTempFile("tempfile", targetName, targetFile);
				else
					targetFile = PRFile.createTempFile("tempfile", targetName, targetFile);
			}
			else {
				if(aIsInternal)
					targetFile = new PRFileInternal(new PRFileInternal(targetDir), targetName);
				else
					targetFile = new PRFile(new PRFile(targetDir), targetName);
			}
			// With null content nothing is written. The result is null only when the target exists
			// and is not a regular file; otherwise the target is returned, and it may not exist.
			if (aFileContent == null) {
				if (targetFile.exists() && !targetFile.isFile())
					return null;
			}
			else {
				Writer fw = null;
				// After mapVariantsToJava, "UTF8" selects the writer that can emit the UTF8
				// signature, controlled by aWriteUTF8Sig. Every other encoding goes through a
				// plain OutputStreamWriter.
				if (encoding.equals("UTF8"))
					fw = new UTF8OutputStreamWriterImpl(new PROutputStream(targetFile), aWriteUTF8Sig);
				else 
					fw = new OutputStreamWriter(new PROutputStream(targetFile), encoding);
				fw.write(aFileContent);
				fw.flush();
				fw.close();
			}
		}
		finally {
			// Releases a builder only if an exception left one acquired; after a normal exchange
			// sbName is already null.
			if (sbName != null)
				StringBuilderFactory.release(sbName);
		}
		return targetFile;
	}
	
	/**
	 * Writes the string to a file, "PathName" + "FileName" + "FileExtension".
     * If no file name is given, a temporary file is created in the target directory.
	 * 
     * @param aPathName - path of the target filepath
	 * @param aFileName - target filename
	 * @param aFileExtension - file extension ("" or null)
	 * @param aFileContent - the content of the file to create
     * @param aWriteUTF8Sig - writes UTF8 Signature for UTF8 encoding
     * @return the target file, or null if it could not be written
	 */
	@Override
	public File writeFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding, boolean aWriteUTF8Sig) throws IOException {
		File theFile = null;
		try {
			if (System.getSecurityManager() == null)
				theFile = _writeFile_privact(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, aWriteUTF8Sig);
			else
				theFile = (File) AccessController.doPrivileged(new OSFileUtilsImplClosure7(this, aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, aWriteUTF8Sig), AccessController.getContext());
		} catch (PrivilegedActionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			oLog.error("Problem writing file", cause);
		}
		return theFile;
	}

	/**
	 * Writes the string to a file, "PathName" + "FileName" + "FileExtension",
     * and opens an appending writer on it.
     * If no file name is given, a temporary file is created in the target directory.
	 * 
     * @param aPathName - path of the target filepath
	 * @param aFileName - target filename
	 * @param aFileExtension - file extension ("" or null)
	 * @param aFileContent - the content of the file to create, can be null, no data written
     * @param aWriteUTF8Sig - writes UTF8 Signature for UTF8 encoding
     * @param aClose - close the writer right away
     * @return Writer, or null if aClose is true
	 */
	@Override
	public Writer writeFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding, boolean aWriteUTF8Sig, boolean aClose) throws IOException {
		// The content is written first, and then a second writer is opened on the same file in
		// append mode, so later writes follow the initial content. With aClose the writer is
		// closed at once and null is returned.
		File outFile = writeFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, aWriteUTF8Sig);
		Writer fw = null;
		String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		if (encoding.equals("UTF8"))
			fw = new UTF8OutputStreamWriterImpl(new FileOutputStream(outFile, true), aWriteUTF8Sig && outFile.length() == 0);
		else 
			fw = new OutputStreamWriter(new FileOutputStream(outFile, true), encoding);
		
		if (aClose) {
			fw.close();
			return null;
		}
		return fw;
	}
	
	/**
     * Writes the string to the writer and flushes it.
	 * 
     * @param aFw - Writer
	 * @param aFileContent - the content to write
	 */
	@Override
	public Writer writeFile(Writer aFw, String aFileContent) throws IOException {
		aFw.write(aFileContent);
		// The writer is flushed but left open; the caller closes it, for example with closeFile.
		aFw.flush();
		return aFw;
	}
	
	/**
     * Close the writer
     * 
     * @param aFw
	 */
	@Override
	public void closeFile(Writer aFw) throws IOException {
		aFw.close();			
	}
	
	/**
     * Helper method for the actual write operations.
	 */
	protected File _writeFile_privact(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding, boolean aWriteUTF8Sig) throws IOException
	{
		boolean tempfile = false;
		if (aFileName == null || (aFileName != null && aFileName.length() < 1)) 
			tempfile = true;
		String targetName = (aFileName == null) ? "" : aFileName;
		String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		encoding = PRFileUtil.mapVariantsToJava(encoding);
		
		StringBuilder sbName = null;
		if (aFileExtension != null && aFileExtension.length() > 0) {
			sbName = StringBuilderFactory.acquire(targetName.length() + aFileExtension.length() + 1);
			sbName.append(targetName);
			if (aFileExtension.charAt(0) != '.')
				sbName.append('.').append(aFileExtension);
			else
				sbName.append(aFileExtension);
			targetName = StringBuilderFactory.exchangeForString(sbName);
			sbName = null;
		}
		String targetDir = "";
		if (aPathName.length() > 0) {
			// The trailing separator here is the platform File.separatorChar, unlike the '/' used
			// for PRFile paths.
			if (aPathName.charAt(aPathName.length() - 1) != File.separatorChar) {
				sbName = StringBuilderFactory.acquire(aPathName.length() + 1);
				sbName.append(aPathName).append(File.separator);
				targetDir = StringBuilderFactory.exchangeForString(sbName);
				sbName = null;
			}
			else
				targetDir = aPathName;
		}
		// does this location need to be created?
		File targetFile = null;
		// The directory is created first, because File.createTempFile needs an existing directory.
		// A null directory, used when aPathName is empty, makes createTempFile use the default
		// temporary-file directory.
		if (targetDir.length() > 0) {
			targetFile = new File(targetDir);
			targetFile.mkdirs();
		}
		try {
			if (tempfile) {
				temp_index++;
				targetFile = File.createTempFile("tempfile", targetName, targetFile);		
			}
			else
				targetFile = (targetDir.length() > 0) ? new File(targetDir, targetName) : new File(targetName);
	
			if (aFileContent == null) {
				if (targetFile.exists() && !targetFile.isFile())
					return null;
			}
			else {
				Writer fw = null;
				if (encoding.equals("UTF8"))
					fw = new UTF8OutputStreamWriterImpl(new FileOutputStream(targetFile), aWriteUTF8Sig);
				else 
					fw = new OutputStreamWriter(new FileOutputStream(targetFile), encoding);
				fw.write(aFileContent);
				fw.flush();
				fw.close();
			}
		}
		finally {
			if (sbName != null)
				StringBuilderFactory.release(sbName);
		}
		return targetFile;
	}

	/**
	 * Copies the contents of the file, specified by aFile (which must be a text file) to a string. 
	 * 
     * @param aFile PR file
     * @param aUseEncoding encoding
	 * @return String of file's contents
	 */
	@Override
	public String copyToString(PRFile aFile, String aUseEncoding) {
		final long flong = aFile.length();
		// Files longer than Integer.MAX_VALUE bytes return null, because the whole file is read
		// into one byte array indexed by int.
		if (flong > java.lang.Integer.MAX_VALUE) {
			return null;
		}
		final int flen = (int) flong;
		byte bContent[] = ByteArrayFactory.acquire(flen);
		String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		encoding = PRFileUtil.mapVariantsToJava(encoding);
		int nRead = -1;
		try {
			if (!aFile.exists())
				return null;
			if (!aFile.isFile())
				return null;
			PRInputStream prisContent = new PRInputStream(aFile);
			// A single read call is made into a buffer sized to the file length, and nRead is the
			// number of bytes it returned.
			nRead = prisContent.read(bContent,  0, bContent.length);
			prisContent.close();
			if (nRead == -1)
				return null;
			else {
				int nStartAt = 0;
				// check for UTF8 signature
				if (encoding.equals("UTF8") && nRead >= 3) {
					if (bContent[0] == PRFileUtil.UTF8_BOM[0] && bContent[1] == PRFileUtil.UTF8_BOM[1] && bContent[2] == PRFileUtil.UTF8_BOM[2])
						nStartAt = PRFileUtil.UTF8_BOM.length;
				}
				// An empty file, or one holding only the signature, returns null rather than an
				// empty string.
				if (nRead - nStartAt == 0)
					return null;
				return new String(bContent, nStartAt, nRead - nStartAt, encoding);
			}
		}
		catch (java.lang.SecurityException e) {
		}
		catch (java.io.FileNotFoundException fnf) {
			String err = fnf.getMessage();
			if (err != null) System.out.println(err);
			fnf.printStackTrace();
		}
		catch (java.io.IOException ioe) {
			String err = ioe.getMessage();
			if (err != null) System.out.println(err);
			ioe.printStackTrace();
		}
		finally {			
			// The pooled buffer is released on every path, including the early returns inside the
			// try.
			ByteArrayFactory.release(bContent);
		}
		return null;
	}

	/**
	 * Copies the contents of the file, specified by aFile (which must be a text file) to a string. 
	 * 
	 * @param aFile File
	 * @return String of file's contents
	 */
	@Override
	public String copyToString(File aFile, String aUseEncoding) {
		if (System.getSecurityManager() == null)
			return _copyToString_privact(aFile, aUseEncoding);
		else
			return (String) AccessController.doPrivileged(new OSFileUtilsImplClosure8(this, aFile, aUseEncoding), AccessController.getContext());
	}

	/**
     * Helper method for the actual copy operations.
	 */
	protected String _copyToString_privact(File aFile, String aUseEncoding) {
		final long flong = aFile.length();
		if (flong > java.lang.Integer.MAX_VALUE) {
			return null;
		}
		final int flen = (int) flong;
		byte bContent[] = ByteArrayFactory.acquire(flen);
		String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		encoding = PRFileUtil.mapVariantsToJava(encoding);
		int nRead = -1;
		try {
			if (!aFile.exists())
				return null;
			if (!aFile.isFile())
				return null;
			FileInputStream fisContent = new FileInputStream(aFile);
			// A single read call fills the buffer, and its length comes from File.length() taken
			// before the existence checks.
			nRead = fisContent.read(bContent,  0, bContent.length);
			fisContent.close();
			if (nRead == -1)
				return null;
			else {
				int nStartAt = 0;
				// check for UTF8 signature
				if (encoding.equals("UTF8") && nRead >= 3) {
					if (bContent[0] == PRFileUtil.UTF8_BOM[0] && bContent[1] == PRFileUtil.UTF8_BOM[1] && bContent[2] == PRFileUtil.UTF8_BOM[2])
						nStartAt = PRFileUtil.UTF8_BOM.length;
				}
				// A file holding only the signature, or no bytes at all, returns null instead of
				// "".
				if (nRead - nStartAt == 0)
					return null;
				return new String(bContent, nStartAt, nRead - nStartAt, encoding);
			}
		}
		catch (java.lang.SecurityException e) {
		}
		catch (java.io.FileNotFoundException fnf) {
			String err = fnf.getMessage();
			if (err != null) System.out.println(err);
			fnf.printStackTrace();
		}
		catch (java.io.IOException ioe) {
			String err = ioe.getMessage();
			if (err != null) System.out.println(err);
			ioe.printStackTrace();
		}
		finally {			
			ByteArrayFactory.release(bContent);
		}
		return null;
	}
	
	/**
	 * Writes the string to a file, "PathName" + "FileName" + "FileExtension",
     * without a UTF8 signature.
     * If no file name is given, a temporary file is created in the target directory.
	 * 
     * @param aPathName - path of the target filepath
	 * @param aFileName - target filename
	 * @param aFileExtension - file extension ("" or null)
	 * @param aFileContent - the content of the file to create
     * @param aIsInternal - if true, the file is handled as a PRFileInternal
     * @return PRFile - object
	 */
    @Override
    public PRFile writePRJavaSource(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding, boolean aIsInternal) throws IOException {
		// Passing false writes UTF8 output without the signature.
		return writePRFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, false, aIsInternal);
	}

	/**
	 * Writes the string to a file, "PathName" + "FileName" + "FileExtension",
     * without a UTF8 signature.
     * If no file name is given, a temporary file is created in the target directory.
	 * 
     * @param aPathName - path of the target filepath
	 * @param aFileName - target filename
	 * @param aFileExtension - file extension ("" or null)
	 * @param aFileContent - the content of the file to create
     * @return File - object
	 */
    @Override
    public File writeJavaSource(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding) throws IOException {
		// Same as copyToFile except that no UTF8 signature is written.
		return writeFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, false);
	}
	
}
