/*
 * Provides one shared implementation of file-system helpers: deleting directory contents by mask,
 * by exclusion list or by name prefix and suffix, copying files and directory trees, writing text
 * to named or temporary files in a chosen encoding, and reading a whole file back into a String.
 * Most operations come in pairs, one over PRFile and one over java.io.File. The File versions that
 * touch the disk hand their work to a protected _..._privact worker, either directly or through
 * AccessController.doPrivileged when a security manager is installed. Those workers recurse
 * through the public wrappers, so every nested level repeats that check. Byte buffers and string
 * builders are borrowed from shared factories.
 */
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
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Set;

/**
 * Has no instance fields; all callers share the object from getInstance, and the only mutable
 * state is the static temp_index counter.
 */
public class OSFileUtilsImpl implements OSFileUtils {
	
	static final public String COPYRIGHT
	= "Copyright (c) 2003  " 
	+ "Example Software Ltd."
	;

    /**
     * Computed once when the class initialises; it holds whatever ModuleVersion.register returns
     * for the id string.
     */
    public final static String VERSION = ModuleVersion.register
            ( "$Id: OSFileUtilsImpl.java 0 2019-10-10 14:59:03Z - $" );

	/**
	 * Shared by every method: failed deletions log warnings, failed copies log errors, and non-IO
	 * causes unwrapped from privileged actions log errors.
	 */
	final static LogHelper oLog = new LogHelper(OSFileUtilsImpl.class);

	/**
	 * Incremented just before each temporary file is created in writePRFile and
	 * _writeFile_privact.
	 */
	static int temp_index = 0;
	/**
	 * Private, so gInstance below is the only instance.
	 */
	private OSFileUtilsImpl() {
		super();
	}
	
	/**
	 * Created eagerly during class initialisation, before getInstance can be called.
	 */
	private static final OSFileUtils gInstance = new OSFileUtilsImpl();
	
	public static final OSFileUtils getInstance() {
		return gInstance;
	}

    /**
     * Deletes the plain files in aDir that SimpleFilenameFilter accepts for aMask. Sub-directories
     * are entered only when the filter lists them and aRecurse is true, and aDir itself is removed
     * only when aRecurse is true. status takes the result of the most recent recursive call, and
     * becomes false when a file or aDir cannot be deleted.
     */
    public final boolean deleteDirectory(PRFile aDir, String aMask, boolean aRecurse) throws IOException {
        
        boolean status = true;
        
        // Only entries that the mask filter accepts are visited, so anything outside the mask is
        // left where it is.
        PRFile arrFiles[] = aDir.listFiles(new SimpleFilenameFilter(aDir, aMask));
        // A null listing skips straight to the optional removal of aDir.
        if (arrFiles != null) {
        
            for (int i = 0; i < arrFiles.length; i++) {
                PRFile f = arrFiles[i];
                if (f.isDirectory()) {
                    if (aRecurse) {
                        status = deleteDirectory(f, aMask, aRecurse);
                    }
                } else {
                    if (!f.delete()) {
                        oLog.warn("Cannot delete file: " + f.getName());
                        status = false;
                    }
                }
            }
        }
        // Without aRecurse only matching plain files go, and aDir and all its sub-directories
        // stay.
        if (aRecurse) {
            if (!aDir.delete()) {
                oLog.warn("Cannot delete directory: " + aDir.getName());
                status = false;
            }
        }
        return status;
    }

    /**
     * Chooses direct or privileged execution of the worker. An IOException cause is rethrown to
     * the caller; any other cause is logged and the method returns its initial false.
     */
    public final boolean deleteDirectory(final File aDir, final String aMask, final boolean aRecurse) throws IOException {
        
        boolean status = false;
        
        try {
            if (System.getSecurityManager() == null) {
            	status = _deleteDirectory_privact(aDir, aMask, aRecurse);
            }
            else {
                // Under a security manager the work runs in the caller's access context, so
                // callers need the file permissions themselves.
                status = ((Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction(){
                    public Object run() throws IOException {
                    	return Boolean.valueOf(_deleteDirectory_privact(aDir, aMask, aRecurse));
                    } 
                }, AccessController.getContext())).booleanValue();
            }
        }
        catch (PrivilegedActionException e) {
            // doPrivileged wraps checked exceptions from run, so the cause is unwrapped here to
            // hand the caller the original IOException.
            Throwable ee = e.getCause();
            if (ee instanceof IOException) {
                throw (IOException) ee;
            }
            else {
                oLog.error("Problem deleting directory", ee);
            }
        }
        
        return status;
    }
    
    
	/**
	 * Same walk as the PRFile masked variant, but it works on the names that File.list returns.
	 * Sub-directories go back through the public deleteDirectory(File, String, boolean), so under
	 * a security manager each level gets its own doPrivileged call.
	 */
	protected boolean _deleteDirectory_privact(File aDir, String aMask, boolean aRecurse) throws IOException {
		boolean status = true;

		// File.list returns null when aDir is not a directory or cannot be read, and the loop is
		// then skipped.
		String arrFiles[] = aDir.list(new FilenameFilter(aDir, aMask));
		if (arrFiles != null) {

			for (int i = 0; i < arrFiles.length; i++) {
				// The listed names are relative and must be resolved against aDir. Otherwise
				// isDirectory and delete would look them up in the working directory.
				File f = new File(aDir,arrFiles[i]);
				if (f.isDirectory()) {
					if (aRecurse) {
						// An IOException from a nested level propagates at once and leaves the
						// rest of this level untouched.
						status = deleteDirectory(f, aMask, aRecurse);
					}
				} else {
					if (!f.delete()) {
						oLog.warn("Cannot delete file: " + f.getName());
						status = false;
					}
				}
			}
		}
		if (aRecurse) {
			// File.delete removes only an empty directory. Any entry the mask rejected, or any
			// deletion that failed below, therefore makes this fail and the result false.
			if (!aDir.delete()) {
				oLog.warn("Cannot delete directory: " + aDir.getName());
				status = false;
			}
		}
		return status;
	}

	/**
	 * A null exclusion set means no directory is bypassed.
	 */
	@Override
	final public boolean deleteDirectory(PRFile aDir, boolean aRecurse) {
		return deleteDirectory(aDir, aRecurse, null);
	}
	
	@Override
	final public boolean deleteDirectory(PRFile aDir, boolean aRecurse, Set<String> aExcludeDirsList) {
		// BYPASS counts as success here. A tree that contains an excluded directory reports true
		// even though aDir and its ancestors of that directory remain.
		return !deleteDirectoryUtil(aDir, aRecurse, aExcludeDirsList).equals(DeleteStatus.FAILURE);
	}
	
	// ordered by severity: a sub-directory result only replaces a less severe one
	private enum DeleteStatus{SUCCESS, BYPASS, FAILURE}; 
	/**
	 * Walks depth first and returns the most severe status found: FAILURE if anything could not be
	 * deleted, BYPASS if an excluded directory was met and nothing failed, otherwise SUCCESS.
	 * Example: a holds x.txt and tmp/, and the set is {"tmp"}. x.txt is deleted, tmp returns
	 * BYPASS, status rises from SUCCESS to BYPASS, and a is kept.
	 */
	private final DeleteStatus deleteDirectoryUtil(PRFile aDir, boolean aRecurse, Set<String> aExcludeDirsList) {
		if(aDir == null)
			throw new IllegalArgumentException("aDir cannot be null");
		
		// The lookup uses the name after StringUtils.toLowerCase, so set entries are compared with
		// that converted form, not the raw name. The check also applies to the top-level aDir,
		// which then returns BYPASS without touching anything.
		if(aExcludeDirsList != null && aExcludeDirsList.contains(StringUtils.toLowerCase(null, aDir.getName())))
			return DeleteStatus.BYPASS;
		
		DeleteStatus status = DeleteStatus.SUCCESS;

		// No name filter here: every plain file directly in aDir is deleted, whether or not
		// aRecurse is set.
		PRFile arrFiles[] = aDir.listFiles();
		if (arrFiles != null) {

			for (int i = 0; i < arrFiles.length; i++) {
				PRFile f = arrFiles[i];
				if (f.isDirectory()) {
					if (aRecurse) {
						DeleteStatus s = deleteDirectoryUtil(f,aRecurse, aExcludeDirsList);
						// Relies on enum ordinal order. Example: with status BYPASS, a sub-result
						// of SUCCESS leaves BYPASS, while FAILURE replaces it.
						if(status.compareTo(s) < 0)
							status = s;
					}
				} else {
					if (!f.delete()) {
						if(oLog.isWarnEnabled())
							oLog.warn("Cannot delete file: " + f.getName());
						// Set directly, and the comparison above never lowers it, so later
						// successful sub-directories cannot clear it.
						status = DeleteStatus.FAILURE;
					}
				}
			}
		}
		// A directory is removed only when everything beneath it went, which keeps any directory
		// that still holds bypassed content. Without aRecurse the top directory is never removed.
		if(status.equals(DeleteStatus.SUCCESS) && aRecurse) {
			if (!aDir.delete()) {
				status = DeleteStatus.FAILURE;
				if(oLog.isWarnEnabled())
					oLog.warn("Cannot delete directory: " + aDir.getName());
			}
		}
		return status;
	}
	
    /**
     * Uses PrivilegedAction rather than the exception variant because the worker throws no checked
     * exceptions. This variant takes no exclusion set.
     */
    public final boolean deleteDirectory(final File aDir, final boolean aRecurse) {
        
        boolean status = false;
        
        if (System.getSecurityManager() == null) {
        	status = _deleteDirectory_privact(aDir, aRecurse);
        }
        else {
            status = ((Boolean)AccessController.doPrivileged(new PrivilegedAction(){
                public Object run() {
                	return Boolean.valueOf(_deleteDirectory_privact(aDir, aRecurse));
                } 
            }, AccessController.getContext())).booleanValue();
        }
        
        return status;
    }


	/**
	 * Deletes every plain file in aDir. With aRecurse it also deletes each sub-directory through
	 * the public deleteDirectory(File, boolean), and finally aDir itself.
	 */
	protected boolean _deleteDirectory_privact(File aDir, boolean aRecurse) {
		boolean status = true;

		File arrFiles[] = aDir.listFiles();
		if (arrFiles != null) {

			for (int i = 0; i < arrFiles.length; i++) {
				File f = arrFiles[i];
				if (f.isDirectory()) {
					if (aRecurse) {
						// The sub-directory's result overwrites status rather than being combined
						// with it.
						status = deleteDirectory(f, aRecurse);
					}
				} else {
					if (!f.delete()) {
						if(oLog.isWarnEnabled())
							oLog.warn("Cannot delete file: " + f.getName());
						status = false;
					}
				}
			}
		}
		if (aRecurse) {
			if (!aDir.delete()) {
				if(oLog.isWarnEnabled())
					oLog.warn("Cannot delete directory: " + aDir.getName());
				status = false;
			}
		}
		return status;
	}

	/**
	 * Removes only the sub-directories of aDir and leaves the files directly in aDir, and aDir
	 * itself, in place. With aRecurse false nothing is deleted and the result is true.
	 */
	public final boolean deleteSubDirectory(PRFile aDir, boolean aRecurse) {

		boolean status = true;

		PRFile arrFiles[] = aDir.listFiles();
		if (arrFiles != null) {

			for (int i = 0; i < arrFiles.length; i++) {
				PRFile f = arrFiles[i];
				// Each sub-directory goes through deleteDirectory(PRFile, boolean), so no
				// exclusion list applies.
				if (f.isDirectory() && aRecurse) {
					// Any sub-directory that cannot be deleted makes the result false.
					if (!deleteDirectory(f, aRecurse))
						status = false;
				}
			}
		}
		return status;
	}

	/**
	 * Same direct-or-privileged dispatch as the other File wrappers, with no checked exception to
	 * unwrap.
	 */
	public final boolean deleteSubDirectory(final File aDir, final boolean aRecurse) {

		boolean status = false;

		if (System.getSecurityManager() == null) {
			status = _deleteSubDirectory_privact(aDir, aRecurse);
		} else {
			status = ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return Boolean.valueOf(_deleteSubDirectory_privact(aDir, aRecurse));
				}
			}, AccessController.getContext())).booleanValue();
		}

		return status;
	}

	/**
	 * Mirrors the PRFile variant. Each sub-directory passes through the public wrapper, which
	 * repeats the security-manager check at every level.
	 */
	protected boolean _deleteSubDirectory_privact(File aDir, boolean aRecurse) {
		boolean status = true;

		File arrFiles[] = aDir.listFiles();
		if (arrFiles != null) {
			
			for (int i = 0; i < arrFiles.length; i++) {
				File f = arrFiles[i];
				if (f.isDirectory()) {
					if (aRecurse) {
						if (!deleteDirectory(f, aRecurse))
							status = false;
					}
				} 
			}
		}
		
		return status;
	}

	/**
	 * Deletes entries directly in aDir whose names start with aPrefix and end with aSuffix,
	 * without descending. Example: prefix "tempfile" and suffix ".txt" match "tempfile123.txt" but
	 * not "tempfile.log". A null prefix or suffix makes String.startsWith or endsWith throw
	 * NullPointerException.
	 */
	public final boolean deleteTempFiles(PRFile aDir, String aPrefix, String aSuffix) {

		boolean status = true;

		PRFile arrFiles[] = aDir.listFiles();
		if (arrFiles != null) {

			for (int i = 0; i < arrFiles.length; i++) {
				PRFile f = arrFiles[i];
				
				String fName = f.getName();
				// Both tests apply to the simple name from getName, not to the full path.
				if ((fName.startsWith(aPrefix)) && (fName.endsWith(aSuffix))) {
					if (!f.delete()) {
						if (oLog.isWarnEnabled()) oLog.warn("Cannot delete file: " + fName);
						status = false;
					}
					if (oLog.isInfoEnabled()) oLog.info("Deleted file: " + fName);
				}
			}
		}
		
		return status;
	}

	/**
	 * Direct-or-privileged dispatch to _deleteTempFiles_privact. The result is true only if every
	 * matching deletion succeeded.
	 */
	public final boolean deleteTempFiles(final File aDir, final String aPrefix, final String aSuffix) {

		boolean status = false;

		if (System.getSecurityManager() == null) {
			status = _deleteTempFiles_privact(aDir, aPrefix, aSuffix);
		} else {
			status = ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return Boolean.valueOf(_deleteTempFiles_privact(aDir, aPrefix, aSuffix));
				}
			}, AccessController.getContext())).booleanValue();
		}

		return status;
	}

	/**
	 * File counterpart of the PRFile variant, matching on File.getName of each entry from
	 * listFiles.
	 */
	protected boolean _deleteTempFiles_privact(File aDir, String aPrefix, String aSuffix) {
		boolean status = true;

		File arrFiles[] = aDir.listFiles();
		if (arrFiles != null) {

			for (int i = 0; i < arrFiles.length; i++) {
				File f = arrFiles[i];
				
				String fName = f.getName();
				if ((fName.startsWith(aPrefix)) && (fName.endsWith(aSuffix))) {
					if (!f.delete()) {
						if (oLog.isWarnEnabled()) oLog.warn("Cannot delete file: " + fName);
						status = false;
					}
					if (oLog.isInfoEnabled()) oLog.info("Deleted file: " + fName);
				}
			}
		}
		
		return status;
	}


	/**
	 * Copies every plain file of aSrc into aDest, overwriting existing files. It returns false at
	 * once if aSrc is not a directory or aDest cannot be made a directory. Sub-directories are
	 * copied only with aRecurse; without it their targets are not created. A failed copy is logged
	 * and makes the result false, and the loop continues.
	 */
	public final boolean copyDirectory(PRFile aSrc, PRFile aDest, boolean aRecurse) throws IOException {

		boolean status = true;
		
		if (!aSrc.isDirectory())
			return false;
		// The isDirectory check below decides, not mkdir's result, so an aDest that already exists
		// is accepted.
		aDest.mkdir();
		if (!aDest.isDirectory())
			return false;

		PRFile arrFiles[] = aSrc.listFiles();
		if (arrFiles != null) {
			for (int i = 0; i < arrFiles.length; i++) {
				PRFile srcFile = arrFiles[i];
				PRFile destFile = null;
				if (srcFile.isDirectory()) {
					// The child target is computed before aRecurse is checked, but it is only used
					// when recursing.
					destFile = aDest.getChildFile(srcFile.getName());
					if (aRecurse) {
						// With aForce true, copyFile returns false only for a missing source.
						// Stream errors arrive as IOException and stop the whole copy.
						if (!copyDirectory(srcFile, destFile, aRecurse))
							status = false;
					}
				} else {
					destFile = aDest.getChildFile(srcFile.getName());
					if (!copyFile(srcFile, destFile, true)) {
						oLog.error("Cannot copy file: " + srcFile.getName());
						status = false;
					}
				}
			}
		}
		return status;
	}

	/**
	 * An IOException cause from the privileged worker is rethrown; any other cause is logged and
	 * false is returned.
	 */
	public final boolean copyDirectory(final File aSrc, final File aDest, final boolean aRecurse) throws IOException {

		boolean status = false;
		
		if (System.getSecurityManager() == null) {
			status = _copyDirectory_privact(aSrc,aDest,aRecurse);
		} else {
			try {
				status = ((Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws IOException {
						return Boolean.valueOf(_copyDirectory_privact(aSrc,aDest,aRecurse));
					}
				}, AccessController.getContext())).booleanValue();
			}
			catch (PrivilegedActionException e) {
			    Throwable ee = e.getCause();
			    if (ee instanceof IOException) {
			        throw (IOException) ee;
			    }
			    else {
			        oLog.error("Problem copying directory", ee);
			    }
			}
		}

		return status;
	}

	
	/**
	 * Same algorithm as the PRFile variant. Nested directories and files go back through the
	 * public copyDirectory and copyFile wrappers, each repeating the security-manager check.
	 */
	protected boolean _copyDirectory_privact(File aSrc, File aDest, boolean aRecurse) throws IOException {
		
		boolean status = true;
		
		if (!aSrc.isDirectory())
			return false;
		aDest.mkdir();
		if (!aDest.isDirectory())
			return false;

		File arrFiles[] = aSrc.listFiles();
		if (arrFiles != null) {
			for (int i = 0; i < arrFiles.length; i++) {
				File srcFile = arrFiles[i];
				File destFile = null;
				if (srcFile.isDirectory()) {
					// The target path is built as aDest's absolute path plus the separator and the
					// source name, so a relative aDest is resolved against the working directory.
					destFile = new File(aDest.getAbsolutePath()+File.separator+srcFile.getName());
					if (aRecurse) {
						if (!copyDirectory(srcFile, destFile, aRecurse))
							status = false;
					}
				} 
				else {
					destFile = new File(aDest.getAbsolutePath()+File.separator+srcFile.getName());
					if (!copyFile(srcFile, destFile, true)) {
						oLog.error("Cannot copy file: " + srcFile.getName());
						status = false;
					}
				}
			}
		}
		
		return status;
	}

	/**
	 * Returns false without copying when aSrc is missing, or when aDest exists and aForce is
	 * false. Otherwise it creates the parent directories of aDest, streams the bytes across and
	 * returns true. Read or write failures propagate as IOException.
	 */
	public final boolean copyFile(PRFile aSrc, PRFile aDest, boolean aForce) throws IOException {
		if (!aSrc.exists())
			return false;
		// With aForce true, an existing aDest is overwritten.
		if (!aForce && aDest.exists())
			return false;

		// ensure dest directory exists
		PRFile destDir = aDest.getParentFile();
		if (!destDir.exists())
			destDir.mkdirs();

		// Both streams are buffered on top of the buffer loop below.
		BufferedInputStream in = new BufferedInputStream(new PRInputStream(aSrc));
		BufferedOutputStream out = new BufferedOutputStream(new PROutputStream(aDest));

		// The read size comes from buf.length, the array actually handed out, rather than from the
		// requested 8192.
		byte[] buf = ByteArrayFactory.acquire(8192);
		int len = buf.length;
		int c;
		// Each pass writes exactly the c bytes just read. For example, a 20000-byte file may
		// arrive as reads of 8192, 8192 and 3616 bytes; -1 ends the loop.
		while ((c = in.read(buf, 0, len)) != -1) {
			out.write(buf, 0, c);
		}

		in.close();
		out.flush();
		out.close();

		// Returned to the factory only after both streams are closed and no longer touch it.
		ByteArrayFactory.release(buf);
		
		return true;
	}
	

	/**
	 * Same dispatch as copyDirectory: an IOException cause is rethrown, other causes are logged,
	 * and false is returned.
	 */
	public final boolean copyFile(final File aSrc, final File aDest, final boolean aForce) throws IOException {
		boolean status = false;
		
		try {
			if (System.getSecurityManager() == null) {
				status = _copyFile_privact(aSrc,aDest,aForce);
				
			} else {
				status = ((Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws IOException {
						return Boolean.valueOf(_copyFile_privact(aSrc,aDest,aForce));
					}
				}, AccessController.getContext())).booleanValue();
			}
		}
		catch (PrivilegedActionException e) {
		    Throwable ee = e.getCause();
		    if (ee instanceof IOException) {
		        throw (IOException) ee;
		    }
		    else {
		        oLog.error("Problem copying file", ee);
		    }
		}
		
		return status;
	}
	

	/**
	 * File counterpart of the PRFile copy, with the same return rules.
	 */
	protected boolean _copyFile_privact(File aSrc, File aDest, boolean aForce) throws IOException {
		if (!aSrc.exists())
			return false;
		if (!aForce && aDest.exists())
			return false;

		// ensure dest directory exists
		File destDir = aDest.getAbsoluteFile().getParentFile();
		if (!destDir.exists())
			destDir.mkdirs();

		// FileOutputStream truncates an existing aDest before the bytes are written.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(aSrc));
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(aDest));

		byte[] buf = ByteArrayFactory.acquire(8192);
		int len = buf.length;
		int c;
		while ((c = in.read(buf, 0, len)) != -1) {
			out.write(buf, 0, c);
		}

		in.close();
		out.flush();
		out.close();

		ByteArrayFactory.release(buf);
		
		return true;
	}
	

	/*
	 * Writes the text content to a PRFile in the given directory, or to a
	 * temporary file there when no file name is given. The local default
	 * encoding is used unless aUseEncoding is set; UTF8 output is written
	 * with a BOM.
	 */
	public PRFile copyToPRFile(String aPathName, String aFileName, 
			                   String aFileExtension, String aFileContent, 
			                   String aUseEncoding, boolean aIsInternal) throws IOException  {
		// Returns the target PRFile, or null when aFileContent is null and an existing target is
		// not a plain file.
		return writePRFile(aPathName, aFileName, aFileExtension, aFileContent,
				           aUseEncoding, true /* aWriteUTF8Sig */, aIsInternal);
	}

	/*
	 * Writes the text content to a File in the given directory, or to a
	 * temporary file there when no file name is given. The local default
	 * encoding is used unless aUseEncoding is set; UTF8 output is written
	 * with a BOM.
	 */
	public java.io.File copyToFile(String aPathName, String aFileName,
			String aFileExtension, String aFileContent, String aUseEncoding)
			throws IOException {
		
		// Routed through the public writeFile, so the security-manager dispatch applies.
		return writeFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, true);
	}
	

	/*
	 * Like copyToPRFile, but UTF8 output is written without a BOM.
	 */
	public PRFile writePRJavaSource(String aPathName, String aFileName,
			String aFileExtension, String aFileContent, String aUseEncoding, boolean aIsInternal)
			throws IOException {
		
		// The only difference from copyToPRFile is the false BOM flag.
		return writePRFile(aPathName, aFileName, aFileExtension, aFileContent, 
				           aUseEncoding, false /* aWriteUTF8Sig */, aIsInternal);
	}


	/*
	 * Like copyToFile, but UTF8 output is written without a BOM.
	 */
	public File writeJavaSource(String aPathName, String aFileName,
			String aFileExtension, String aFileContent, String aUseEncoding)
			throws IOException {
		
		// Passes false for the BOM flag; everything else matches copyToFile.
		return writeFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, false);
	}


	/*
	 * Private support for writing a PRFile
	 */
	private PRFile writePRFile(String aPathName, String aFileName, 
			                   String aFileExtension, String aFileContent, 
			                   String aUseEncoding, boolean aWriteUTF8Sig, boolean aIsInternal)
			throws IOException {

		// A null or empty name selects a temporary file. targetName, which may still get the
		// extension added below, is then passed to createTempFile after the prefix "tempfile".
		boolean tempfile = (aFileName == null) || (aFileName.length() < 1);
		String targetName = (aFileName == null) ? "" : aFileName;
		
		// A null aUseEncoding falls back to PRFileUtil.getJavaEncoding(null). The name is then
		// passed through mapVariantsToJava, and only the exact result "UTF8" selects the BOM-aware
		// writer below.
		String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		encoding = PRFileUtil.mapVariantsToJava(encoding);
		
		StringBuilder sbName = null;
		if ((aFileExtension != null) && (aFileExtension.length() > 0)) {
			// append extension to targetName
			sbName = StringBuilderFactory.acquire(targetName.length() + aFileExtension.length() + 1);
			sbName.append(targetName);
			// A dot is inserted only when missing, so name "report" with "txt" or ".txt" gives
			// "report.txt" either way.
			if (aFileExtension.charAt(0) != '.') {
				sbName.append('.').append(aFileExtension);
			} else {
				sbName.append(aFileExtension);
			}
			// sbName is cleared after the exchange, so the finally block below finds null and does
			// not release it.
			targetName = StringBuilderFactory.exchangeForString(sbName);
			sbName = null;
		} 
		
		String targetDir = "";
		// aPathName must not be null. This PRFile variant always appends '/', so "data/out"
		// becomes "data/out/".
		if (aPathName.length() > 0) {
			if (aPathName.charAt(aPathName.length() - 1) != '/') {
				sbName = StringBuilderFactory.acquire(aPathName.length() + 1);
				sbName.append(aPathName).append('/');
				targetDir = StringBuilderFactory.exchangeForString(sbName);
				sbName = null;
			} else {
				targetDir = aPathName;
			}
		} 
		
		PRFile targetFile = null;
		// With an empty path targetFile stays null, and no directory is created.
		if (targetDir.length() > 0) {
			if (aIsInternal){
				targetFile = new PRFileInternal(targetDir);
			}
			else{
				targetFile = new PRFile(targetDir);
			}
			targetFile.mkdirs();
		} 
		
		try {
			// aIsInternal selects PRFileInternal for both the directory object and the file
			// object, in the temporary and the named case alike.
			if (tempfile) {
				temp_index++;
				if (aIsInternal){
					targetFile = PRFileInternal.createTempFile("tempfile", targetName,targetFile);
				}
				else{
					targetFile = PRFile.createTempFile("tempfile", targetName,targetFile);
				}
			} else {
				if (aIsInternal){
					targetFile = new PRFileInternal(new PRFileInternal(targetDir), targetName);
				}
				else{
					targetFile = new PRFile(new PRFile(targetDir), targetName);
				}	
			}

			// With null content nothing is written. A missing path or an existing plain file is
			// returned as is, and only an existing non-file yields null.
			if (aFileContent == null) {
				if (targetFile.exists() && !targetFile.isFile()) {
					return null;
				}
			} else {

				Writer fw = null;
				// aWriteUTF8Sig reaches the writer only on this branch, and it is what separates
				// the copyTo methods (BOM) from the JavaSource methods (no BOM).
				// OutputStreamWriter throws UnsupportedEncodingException for an unknown name.
				if (encoding.equals("UTF8")) {
					fw = new UTF8OutputStreamWriterImpl(new PROutputStream(targetFile), aWriteUTF8Sig);
				} else {
					fw = new OutputStreamWriter(new PROutputStream(targetFile), encoding);
				}
				fw.write(aFileContent);
				fw.flush();
				fw.close();
			}
		} finally {
			if (sbName != null) {
				StringBuilderFactory.release(sbName);
			}
		}

		return targetFile;
	}

	
    /*
     * Writes a java.io.File, with the caller's file permissions when a security manager is installed
     */
    public File writeFile(String aPathName, String aFileName, 
            String aFileExtension, String aFileContent, 
            String aUseEncoding, boolean aWriteUTF8Sig)
            throws IOException {

        // Returns the written file, or null when the worker returned null or a non-IO failure was
        // logged.
        File theFile = null;
        
        try {
            if (System.getSecurityManager() == null) {
            	theFile = _writeFile_privact(aPathName,aFileName,aFileExtension,aFileContent,aUseEncoding, aWriteUTF8Sig);
            	
            } else {
                theFile = (File)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                    	return _writeFile_privact(aPathName,aFileName,aFileExtension,aFileContent,aUseEncoding, aWriteUTF8Sig);
                    }
                }, AccessController.getContext());
            }
        }
        catch (PrivilegedActionException e) {
            Throwable ee = e.getCause();
            if (ee instanceof IOException) {
                throw (IOException) ee;
            }
            else {
                oLog.error("Problem writing file", ee);
            }
        }
        
        return theFile;
    }
    
    
    public Writer writeFile(String aPathName, String aFileName, 
			                   String aFileExtension, String aFileContent, 
			                   String aUseEncoding, boolean aWriteUTF8Sig, boolean aClose)
			throws IOException {

      // The content is written and closed first by the six-argument writeFile, so the writer
      // opened below appends after those bytes.
      java.io.File outFile = writeFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, aWriteUTF8Sig);

      // Unlike the write path, this name is not passed through mapVariantsToJava, so only a value
      // already spelled "UTF8" picks the UTF-8 writer here.
      String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
      Writer fw = null;      
      if (encoding.equals("UTF8")) {
         // Opened in append mode, after the content was already written; with aWriteUTF8Sig the
         // BOM is written here only while the file is still empty. aClose closes at once and
         // returns null; otherwise the caller owns the writer and must close it.
         fw = new UTF8OutputStreamWriterImpl(new FileOutputStream(outFile,true), aWriteUTF8Sig && outFile.length() == 0);
      } else {
         fw = new OutputStreamWriter(new FileOutputStream(outFile,true), encoding);
      }
      if(aClose){ 
         fw.close();
         return null;
      }
      return fw;
  } 

    /**
     * Writes and flushes but leaves aFw open, and returns the same writer so calls can be chained.
     * Close it later with closeFile.
     */
    public Writer writeFile( Writer aFw, String aFileContent)
    throws IOException
    {
       aFw.write(aFileContent);
       aFw.flush();
       return aFw;
    }
    /**
     * Closes a writer returned by writeFile when aClose was false.
     */
    public void closeFile(Writer aFw)
    throws IOException
    {
       aFw.close();
    }
    /**
     * File counterpart of writePRFile. It uses the platform separator and File.createTempFile, and
     * its return rules are the same.
     */
    protected File _writeFile_privact(String aPathName, String aFileName, 
            String aFileExtension, String aFileContent, 
            String aUseEncoding, boolean aWriteUTF8Sig)
            throws IOException
	{

		// Example: path "", name null and extension "txt" give a temporary file named tempfile
		// followed by generated characters and ".txt".
		boolean tempfile = (aFileName == null) || (aFileName.length() < 1);
		String targetName = (aFileName == null) ? "" : aFileName;
		
		String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		encoding = PRFileUtil.mapVariantsToJava(encoding);
		
		StringBuilder sbName = null;
		if ((aFileExtension != null) && (aFileExtension.length() > 0)) {
			// append extension to targetName
			sbName = StringBuilderFactory.acquire(targetName.length() + aFileExtension.length() + 1);
			sbName.append(targetName);
			if (aFileExtension.charAt(0) != '.') {
				sbName.append('.').append(aFileExtension);
			} else {
				sbName.append(aFileExtension);
			}
			targetName = StringBuilderFactory.exchangeForString(sbName);
			sbName = null;
		} 
		
		String targetDir = "";
		if (aPathName.length() > 0) {
			// Uses File.separatorChar rather than '/'. On a system where the separator is '/',
			// "data/out" becomes "data/out/".
			if (aPathName.charAt(aPathName.length() - 1) != File.separatorChar) {
				sbName = StringBuilderFactory.acquire(aPathName.length() + 1);
				sbName.append(aPathName).append(File.separator);
				targetDir = StringBuilderFactory.exchangeForString(sbName);
				sbName = null;
			} 
            else {
				targetDir = aPathName;
			}
		} 
		
		File targetFile = null;
		if (targetDir.length() > 0) {
			targetFile = new File(targetDir);
			// The mkdirs result is ignored. If the directory cannot be made, createTempFile or
			// FileOutputStream fails later with an IOException.
			targetFile.mkdirs();
		} 

		try {
			
			if (tempfile) {
				temp_index++;
				// File.createTempFile with a null directory, which happens when the path was
				// empty, places the file in the system temporary directory.
				targetFile = File.createTempFile("tempfile", targetName,targetFile);
			} 
			else {
				// With no directory the name resolves against the working directory.
				targetFile = (targetDir.length() > 0) ? new File(targetDir, targetName) : new File(targetName);
			}

			if (aFileContent == null) {
				
				if (targetFile.exists() && !targetFile.isFile()) {
					return null;
				}
			}
			else {
				Writer fw = null;
				
				// FileOutputStream truncates any existing content; the BOM flag is used only on
				// this UTF8 branch.
				if (encoding.equals("UTF8")) {
					fw = new UTF8OutputStreamWriterImpl(new FileOutputStream(targetFile), aWriteUTF8Sig);
				} else {
					fw = new OutputStreamWriter(new FileOutputStream(targetFile), encoding);
				}
				
				fw.write(aFileContent);
				fw.flush();
				fw.close();
			}
		} finally {
			if (sbName != null) {
				StringBuilderFactory.release(sbName);
			}
		}

		return targetFile;
	}
	

	/**
	 * Reads the file with a single read into a buffer sized to aFile.length(), strips a leading
	 * UTF-8 BOM when the encoding is UTF8, and decodes the rest. It returns null for oversized,
	 * missing or non-file paths, for empty or BOM-only content, and after I/O errors, whose
	 * message goes to standard output and stack trace to standard error.
	 */
	public String copyToString(PRFile aFile, String aUseEncoding) {

		long flong = aFile.length();
		
		// 0x7FFFFFFF is Integer.MAX_VALUE. Checking before the cast below keeps the int length
		// from wrapping negative.
		if (flong > 0x7FFFFFFF) {
			return null; // too big
		}
		int flen = (int) flong;
		
		// The buffer is acquired before the existence checks, and the finally block releases it on
		// every path, early returns included.
		byte[] bContent = ByteArrayFactory.acquire(flen); 
		String encoding = (aUseEncoding == null) ? PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		encoding = PRFileUtil.mapVariantsToJava(encoding);
		
		int nRead = -1;
		try {
			if (!aFile.exists()) {
				return null;
			}
			if (!aFile.isFile()) {
				return null;
			}
			
			PRInputStream prisContent = new PRInputStream(aFile);
			// Only the bytes this one call returns are decoded; nRead, not the file length, bounds
			// the string.
			nRead = prisContent.read(bContent, 0, bContent.length);
			prisContent.close();

			if (nRead == -1) {
				return null;
			}
			
			int nStartAt = 0;
			// On a match the first UTF8_BOM.length bytes are skipped. With the usual three-byte
			// UTF-8 mark, a 5-byte file starting with it decodes only bytes 3 and 4.
			if (encoding.equals("UTF8") &&
				(nRead >= PRFileUtil.UTF8_BOM.length) &&
				(bContent[0] == PRFileUtil.UTF8_BOM[0]) &&
				(bContent[1] == PRFileUtil.UTF8_BOM[1]) &&
				(bContent[2] == PRFileUtil.UTF8_BOM[2]) ) {
				
				nStartAt = PRFileUtil.UTF8_BOM.length;
			}
			
			// Content that is empty, or only a BOM, gives null rather than an empty String.
			if (nRead - nStartAt == 0) {
				return null;
			}
			
			return new String(bContent, nStartAt, nRead - nStartAt, encoding);

		}
		catch (SecurityException e) {
					// nothing
		}
		catch (FileNotFoundException fnf) {
			if (fnf.getMessage() != null) {
				System.out.println(fnf.getMessage());
			}
			fnf.printStackTrace();
			return null;
		}
		catch (IOException ioe) {
			if (ioe.getMessage() != null) {
				System.out.println(ioe.getMessage());
			}
			ioe.printStackTrace();
			return null;
		}
		finally {
			ByteArrayFactory.release(bContent);		
		}
		
		// Reached only after a SecurityException was caught, so that case also yields null.
		return null;
	}


	/**
	 * Plain PrivilegedAction is enough because the worker catches its own I/O errors.
	 */
	public String copyToString(final File aFile, final String aUseEncoding) {
		
		if (System.getSecurityManager() == null) {
			return _copyToString_privact(aFile, aUseEncoding);
			
		} else {
			// Run in the caller's access context, so reading needs the caller's permissions.
			return (String)AccessController.doPrivileged(new PrivilegedAction(){
				public Object run() {
					return _copyToString_privact(aFile, aUseEncoding);
				} 
			}, AccessController.getContext());
		}

	}
	
	/**
	 * File counterpart of copyToString(PRFile, String), with the same null cases and BOM handling.
	 */
	protected String _copyToString_privact(File aFile, String aUseEncoding) {

		long flong = aFile.length();
		
		// Same Integer.MAX_VALUE limit, checked before the narrowing cast.
		if (flong > 0x7FFFFFFF) {
			return null; // too big
		}
		int flen = (int) flong;
		
		byte[] bContent = ByteArrayFactory.acquire(flen); 
		String encoding = (aUseEncoding == null) ? com.lanritec.belvarex.pub.util.PRFileUtil.getJavaEncoding(null) : aUseEncoding;
		encoding = com.lanritec.belvarex.pub.util.PRFileUtil.mapVariantsToJava(encoding);
		
		int nRead = -1;
		try {
			if (!aFile.exists()) {
				return null;
			}
			if (!aFile.isFile()) {
				return null;
			}
			
			// A file that disappears or is unreadable after the checks above throws
			// FileNotFoundException, which the handler below turns into null.
			FileInputStream fisContent = new FileInputStream(aFile);
			nRead = fisContent.read(bContent, 0, bContent.length);
			fisContent.close();

			if (nRead == -1) {
				return null;
			}
			
			int nStartAt = 0;
			if (encoding.equals("UTF8") &&
				(nRead >= PRFileUtil.UTF8_BOM.length) &&
				(bContent[0] == PRFileUtil.UTF8_BOM[0]) &&
				(bContent[1] == PRFileUtil.UTF8_BOM[1]) &&
				(bContent[2] == PRFileUtil.UTF8_BOM[2]) ) {
				
				nStartAt = PRFileUtil.UTF8_BOM.length;
			}
			
			if (nRead - nStartAt == 0) {
				return null;
			}
			
			return new String(bContent, nStartAt, nRead - nStartAt, encoding);

		}
		catch (SecurityException e) {
					// nothing
		}
		catch (FileNotFoundException fnf) {
			if (fnf.getMessage() != null) {
				System.out.println(fnf.getMessage());
			}
			fnf.printStackTrace();
			return null;
		}
		catch (IOException ioe) {
			if (ioe.getMessage() != null) {
				System.out.println(ioe.getMessage());
			}
			ioe.printStackTrace();
			return null;
		}
		finally {
			ByteArrayFactory.release(bContent);		
		}
		
		// Reached only when a SecurityException was caught.
		return null;
	}
	
	
	
}
