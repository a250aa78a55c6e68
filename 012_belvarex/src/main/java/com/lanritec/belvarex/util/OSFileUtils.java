package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.FilenameFilter;
import com.lanritec.belvarex.priv.util.SimpleFilenameFilter;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;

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

//**************************
// Class OSFileUtils
// OS level file utilities for File and PRFile objects
//**************************
public class OSFileUtils
{
    static public final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    /**
     * The version string is registered with ModuleVersion when the class loads.
     */
    static public final String VERSION = ModuleVersion.register("$Id: OSFileUtils.java,v 1.16 2006/04/26 21:10:16 devuser Exp $");

    final static LogHelper oLog = new LogHelper(OSFileUtils.class);

    // purpose: find system file objects and dir contents to delete, which match the
    //          given filter and recursion flag
    static public final boolean deleteDirectory(final PRFile aDir, final String aMask, final boolean aRecurse) throws java.io.IOException {
        boolean status = true;
        // get list of files
        String[] filenames = aDir.list(new SimpleFilenameFilter(aDir,aMask));
        if (filenames != null) {
            for (int i = 0; i < filenames.length; i++) {
                PRFile file = new PRFile(aDir, filenames[i]);
                if (file.isDirectory()) {
                    //if recursion is set, call this method again
                    if (aRecurse) {
                        // pass the file object to the recursion call
                        status = deleteDirectory (file, aMask, aRecurse);
                    }
                }
                else {
                    if (!file.delete()) {
                        oLog.warn("Cannot delete file: " + file.getName());
                        status = false;
                    }
                }
            }
        }
        // the recursion flag was set for the parent directory
        // so try to delete the file object

        if (aRecurse) {
            // The directory can only be removed once the loop has emptied it. If the mask left any
            // entries behind, this delete fails and status becomes false.
            if (!aDir.delete()) {
                oLog.warn("Cannot delete directory: " + aDir.getName());
                status = false;
            }
        }
        return status;
    }

    static public final boolean deleteDirectory(final File aDir, final String aMask, final boolean aRecurse) throws java.io.IOException 
    {
        boolean status = false;
        try {
            if (System.getSecurityManager() == null) {
                status = _deleteDirectory_privact(aDir, aMask, aRecurse);
            } else {
                // With a SecurityManager installed, the work runs in the caller's access context,
                // so callers whose code lacks file permissions are refused.
                // Checked exceptions come back wrapped in PrivilegedActionException.
                status = ((Boolean)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                                                 public Object run() throws java.io.IOException { return (_deleteDirectory_privact(aDir, aMask, aRecurse)); }
                                                                 }, AccessController.getContext())).booleanValue();
            }
        }
        catch (PrivilegedActionException pae) {
            // IOException is unwrapped and rethrown so callers see the same exception as without a
            // SecurityManager. Any other cause is only logged, and false is returned.
            Throwable cause = pae.getCause();
            if (cause instanceof java.io.IOException)
                throw (java.io.IOException)cause;
            else
                oLog.error("Problem deleting directory", cause);
        }
        return status;
   }

    static protected boolean _deleteDirectory_privact(File aDir, String aMask, boolean aRecurse) throws java.io.IOException 
    {
        boolean status = true;
        // get list of files
        String[] filenames = aDir.list(new FilenameFilter(aDir,aMask));
        if (filenames != null) {
            for (int i = 0; i < filenames.length; i++) {
                File file = new File(aDir, filenames[i]);
                if (file.isDirectory()) {
                    //if recursion is set, call this method again
                    if (aRecurse) {
                        // pass the file object to the recursion call
                        status = deleteDirectory (file, aMask, aRecurse);
                    }
                }
                else {
                    if (!file.delete()) {
                        oLog.warn("Cannot delete file: " + file.getName());
                        status = false;
                    }
                }
            }
        }
        // the recursion flag was set for the parent directory
        // so try to delete the file object

        if (aRecurse) {
            // The directory is removed last, after its matching contents. Any entry excluded by
            // the mask makes this fail and return false.
            if (!aDir.delete()) {
                oLog.warn("Cannot delete directory: " + aDir.getName());
                status = false;
            }
        }
        return status;
    }

    // purpose: find system file objects and dir contents to delete, which match the
    //          given recursion flag
    // acc: public
    static public final boolean deleteDirectory(final PRFile aDir, final boolean aRecurse)
    {
        boolean status = true;
        // get list of files
        PRFile[] files = aDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PRFile file = files[i];
                if (file.isDirectory()) {
                    //if recursion is set, call this method again
                    if (aRecurse) {
                        // pass the file object to the recursion call
                        status = deleteDirectory(file, aRecurse);
                    }
                }
                else {
                    if (!file.delete()) {
                        if (oLog.isWarnEnabled()) oLog.warn("Cannot delete file: " + file.getName());
                        status = false;
                    }
                }
            }
        }
        // the recursion flag was set for the parent directory
        // so try to delete the file object

        if (aRecurse) {
            // This runs only after all children have been removed. A delete that failed below
            // leaves the directory non-empty, so it is reported here too.
            if (!aDir.delete()) {
                if (oLog.isWarnEnabled()) oLog.warn("Cannot delete directory: " + aDir.getName());
                status = false;
            }
        }

        return status;
    } // deleteDirectory

    static public final boolean deleteDirectory(final File aDir, final boolean aRecurse)
    {
        boolean status = false;
        if (System.getSecurityManager() == null) {
            status = _deleteDirectory_privact(aDir, aRecurse);
        } else {
            status = ((Boolean)AccessController.doPrivileged(
                        new PrivilegedAction() {
                            // PrivilegedAction is used here because this work throws no checked
                            // exception, so no unwrapping is needed.
                            public Object  run() { return (_deleteDirectory_privact(aDir, aRecurse)); }
                        }, AccessController.getContext())).booleanValue();
        }
        return status;
    } // deleteDirectory
    
    static protected boolean _deleteDirectory_privact(File aDir, boolean aRecurse)
    {
        boolean status = true;
        // get list of files
        File[] files = aDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    //if recursion is set, call this method again
                    if (aRecurse) {
                        // pass the file object to the recursion call
                        status = deleteDirectory(file, aRecurse);
                    }
                }
                else {
                    if (!file.delete()) {
                        if (oLog.isWarnEnabled()) oLog.warn("Cannot delete file: " + file.getName());
                        status = false;
                    }
                }
            }
        }
        // the recursion flag was set for the parent directory
        // so try to delete the file object

        if (aRecurse) {
            if (!aDir.delete()) {
                if (oLog.isWarnEnabled()) oLog.warn("Cannot delete directory: " + aDir.getName());
                status = false;
            }
        }

        return status;
    } // deleteDirectory

    // purpose: find sub-directories to delete within given parent directory and contents
    // acc: public
    static public final boolean deleteSubDirectory(final PRFile aDir, final boolean aRecurse)
    {
        boolean status = true;
        // get list of files
        PRFile[] files = aDir.listFiles();
        if (files == null) return status; // not a directory or not readable

        for (int i = 0; i < files.length; i++) 
        {
            PRFile file = files[i];
            if (file.isDirectory()) {
                if (aRecurse) {
                    // pass the file object to the recursion call
                    if (!deleteDirectory(file, aRecurse))
                        status = false;
                }
            }
        }
        return status;
    } // deleteSubDirectory

    static public final boolean deleteSubDirectory(final File aDir, final boolean aRecurse) 
    {
        boolean status = false;
        if (System.getSecurityManager() == null) {
            status = _deleteSubDirectory_privact(aDir, aRecurse);
        } else {
            status = ((Boolean)AccessController.doPrivileged(
                        new PrivilegedAction() {
                            public Object run() { return (_deleteSubDirectory_privact(aDir, aRecurse)); }
                        }, AccessController.getContext())).booleanValue();
        }
        return status;
    } // deleteSubDirectory

    static protected boolean _deleteSubDirectory_privact(File aDir, boolean aRecurse) 
    {
        boolean status = true;
        // get list of files
        File[] files = aDir.listFiles();
        if (files == null) return status; // not a directory or not readable

        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            if (file.isDirectory()) {
                if (aRecurse) {
                    // pass the file object to the recursion call
                    if (!deleteDirectory(file, aRecurse))
                        status = false;
                }
            }
        }
        return status;
    } // deleteSubDirectory

    // purpose: delete the files in the given directory whose names start with the
    //          given prefix and end with the given suffix
    static public final boolean deleteTempFiles(final PRFile aDir, final String aPrefix, final String aSuffix)
    {
        boolean status = true;
        // get list of files
        PRFile[] files = aDir.listFiles();
        if (files == null) return status; // not a directory or not readable

        for (int i = 0; i < files.length; i++) {
            PRFile file = files[i];
            String name = file.getName();
            // The name must match both the prefix and the suffix. Passing "" for either one
            // matches every name on that side.
            if ((name.startsWith(aPrefix)) &&
                (name.endsWith(aSuffix))) {
                    if (!file.delete()) {
                        if (oLog.isWarnEnabled()) oLog.warn("Cannot delete file: " + name);
                        status = false;
                    }
                    if (oLog.isInfoEnabled()) oLog.info("Deleted file: " + name);
            }
        }

        return status;
    } // deleteTempFiles

    static public final boolean deleteTempFiles(final File aDir, final String aPrefix, final String aSuffix)
    {
        boolean status = false;
        if (System.getSecurityManager() == null) {
            status = _deleteTempFiles_privact(aDir, aPrefix, aSuffix);
        } else {
            status = ((Boolean)AccessController.doPrivileged(
                        new PrivilegedAction() {
                            public Object run() { return (_deleteTempFiles_privact(aDir, aPrefix, aSuffix)); }
                        }, AccessController.getContext())).booleanValue();
        }
        return status;
    } // deleteTempFiles

    static protected boolean _deleteTempFiles_privact(File aDir, String aPrefix, String aSuffix)
    {
        boolean status = true;
        // get list of files
        File[] files = aDir.listFiles();
        if (files == null) return status; // not a directory or not readable

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName();
            // Only names with both the prefix and the suffix are candidates. Subdirectories with
            // matching names are also passed to delete, which fails if they are not empty.
            if ((name.startsWith(aPrefix)) &&
                (name.endsWith(aSuffix))) {
                    if (!file.delete()) {
                        if (oLog.isWarnEnabled()) oLog.warn("Cannot delete file: " + name);
                        status = false;
                    }
                    if (oLog.isInfoEnabled()) oLog.info("Deleted file: " + name);
            }
        }

        return status;
    } // deleteTempFiles

    static public final boolean copyDirectory(final PRFile aSrc, final PRFile aDest, final boolean aRecurse) throws java.io.IOException
    {
        boolean status = true;

        if (!aSrc.isDirectory()) return false;

        // mkdir returns false when the target already exists, so the result is ignored. The
        // isDirectory check that follows is the real test.
        aDest.mkdir();

        if (!aDest.isDirectory()) return false;

        PRFile[] srcFiles = aSrc.listFiles();
        if (srcFiles == null) return status; // not readable

        for (int i = 0; i < srcFiles.length; i++) {
            PRFile srcFile = srcFiles[i];
            PRFile destFile = null;

            if (srcFile.isDirectory()) {
                // The child path is built with '/' and the absolute destination path. With
                // aRecurse false, subdirectories are skipped and not created.
                destFile = new PRFile(aDest.getAbsolutePath() + '/' + srcFile.getName());
                if (aRecurse) {
                    // pass the file object to the recursion call
                    if (!copyDirectory(srcFile, destFile, aRecurse))
                        status = false;
                }
            }
            else {
                destFile = new PRFile(aDest.getAbsolutePath() + '/' + srcFile.getName());
                // force is true, so files that already exist at the destination are overwritten.
                if (!OSFileUtils.copyFile(srcFile, destFile, true)) {
                    oLog.error("Cannot copy file: " + srcFile.getName());
                    status = false;
                }
            }
        }

        return status;
    } // copyDirectory

    static public final boolean copyDirectory(final File aSrc, final File aDest, final boolean aRecurse) throws java.io.IOException
    {
        boolean status = false;
        if (System.getSecurityManager() == null) {
            status = _copyDirectory_privact(aSrc, aDest, aRecurse);
        } else {
            try {
                status = ((Boolean)AccessController.doPrivileged(
                            new PrivilegedExceptionAction() {
                                public Object run() throws java.io.IOException { return (_copyDirectory_privact(aSrc, aDest, aRecurse)); }
                            }, AccessController.getContext())).booleanValue();
            }
            catch (PrivilegedActionException pae) {
                Throwable cause = pae.getCause();
                if (cause instanceof java.io.IOException)
                    throw (java.io.IOException)cause;
                else
                    oLog.error("Problem copying directory", cause);
            }

        }
        return status;
    } // copyDirectory

    static protected boolean _copyDirectory_privact(File aSrc, File aDest, boolean aRecurse) throws java.io.IOException
    {
        boolean status = true;

        if (!aSrc.isDirectory()) return false;

        // An existing destination directory is accepted. The check below rejects only a
        // destination that is still not a directory, such as an existing plain file.
        aDest.mkdir();
        
        if (!aDest.isDirectory()) return false;

        File[] srcFiles = aSrc.listFiles();
        if (srcFiles == null) return status; // not readable

        for (int i = 0; i < srcFiles.length; i++) {
            File srcFile = srcFiles[i];
            File destFile = null;

            if (srcFile.isDirectory()) {
                destFile = new File(aDest.getAbsolutePath() + File.separator + srcFile.getName());
                if (aRecurse) {
                    // pass the file object to the recursion call
                    if (!copyDirectory(srcFile, destFile, aRecurse))
                        status = false;
                }
            }
            else {
                destFile = new File(aDest.getAbsolutePath() + File.separator + srcFile.getName());
                // Existing destination files are overwritten because force is true. An IOException
                // from the copy stops the whole walk.
                if (!OSFileUtils.copyFile(srcFile, destFile, true)) {
                    oLog.error("Cannot copy file: " + srcFile.getName());
                    status = false;
                }
            }
        }

        return status;
    } // copyDirectory

    static public final boolean copyFile(PRFile aSrc, PRFile aDest, boolean aForce) throws java.io.IOException
    {
        if (!aSrc.exists()) return false;
        if (!aForce) {
            if (aDest.exists()) return false;
        }

        // The parent folders of the destination are created before the output stream opens it.
        PRFile destDir = new PRFile(aDest.getParent());
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        BufferedInputStream in = new BufferedInputStream(new PRInputStream(aSrc));
        BufferedOutputStream out = new BufferedOutputStream(new PROutputStream(aDest));

        int c;
        // The copy is done one byte at a time. Both streams are buffered, so each read and write
        // goes to the buffer, not straight to disk.
        while ((c = in.read()) != -1) {
            out.write(c);
        }

        in.close();
        out.flush();
        out.close();

        return true;
    } // copyFile (PRFile, PRFile)

    static public final boolean copyFile(final File aSrc, final File aDest, final boolean aForce) throws java.io.IOException
    {
        boolean status = false;
        try {
            if (System.getSecurityManager() == null) {
                status = _copyFile_privact(aSrc, aDest, aForce);
            } else {
                status = ((Boolean)AccessController.doPrivileged(
                            new PrivilegedExceptionAction() {
                                public Object run() throws java.io.IOException { return (_copyFile_privact(aSrc, aDest, aForce)); }
                            }, AccessController.getContext())).booleanValue();
            }
        }
        catch (PrivilegedActionException pae) {
            Throwable cause = pae.getCause();
            if (cause instanceof java.io.IOException)
                throw (java.io.IOException)cause;
            else
                oLog.error("Problem copying file", cause);
        }
        return status;
    } // copyFile (File, File)

    static protected boolean _copyFile_privact(File aSrc, File aDest, boolean aForce) throws java.io.IOException
    {
        if (!aSrc.exists()) return false;
        if (!aForce)
        {
            if (aDest.exists()) return false;
        }

        File destDir = new File(aDest.getAbsoluteFile().getParent());
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // The input is opened before the output, so a missing or unreadable source throws before
        // the destination is truncated.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(aSrc));
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(aDest));

        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
        }

        in.close();
        out.flush();
        out.close();

        return true;
    } // copyFile (File, File)

    /***
     * purpose: Convert a String into a file object
     *
     * param   : a fully qualified path name for the file object
     * param   : the raw filename without extension
     * param   : the extension
     * param   : String object that contains the text to be written to the file object
     * throw   : java.io.IOException
     * remark  : when aFileName is null or empty, a temporary file is created;
     *           when aFileContent is null, nothing is written
     ***/
    static public PRFile copyToPRFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding)
                        throws java.io.IOException
    {
        // Files copied through this method get the UTF-8 signature when the encoding is UTF8. The
        // Java source writers pass false.
        return OSFileUtils.writePRFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, true);
    }

    static public File copyToFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding)
                        throws java.io.IOException
    {
        return OSFileUtils.writeFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, true);
    }

    static private PRFile writePRFile(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding, boolean aWriteUTF8Sig)
                        throws java.io.IOException
    {
        // A null or empty name means the file is created as a temp file. In that case targetName,
        // after the extension is added, becomes the suffix. For example, extension "txt" gives a
        // name like tempfile123.txt in targetDir.
        boolean tempfile = (aFileName == null || aFileName.length() < 1);
        String targetName = (aFileName != null) ? aFileName : "";
        String encoding = (aUseEncoding != null) ? aUseEncoding : PRFileUtil.getJavaEncoding(null);
        encoding = PRFileUtil.mapVariantsToJava(encoding);
        StringBuffer sbName = null;

        if (aFileExtension != null && aFileExtension.length() > 0)
        {
            /**
             * Optimization. Create a string buffer object, use it and release it straight away
             */
            sbName = StringBufferFactory.acquire(targetName.length() + aFileExtension.length() + 1);
            sbName.append(targetName);
            // The dot is added only when it is missing. Name "report" with "txt" or ".txt" both
            // give "report.txt".
            if (aFileExtension.charAt(0) != '.')
                sbName.append('.').append(aFileExtension);
            else
                sbName.append(aFileExtension);

            targetName = StringBufferFactory.exchangeForString(sbName);
            sbName = null;
        }

        String targetDir = "";
        if (aPathName.length() > 0)
        {
            /*
             * Ensure that the path + file name ends with a path separator character
             */
            if (aPathName.charAt(aPathName.length() - 1) != '/')
            {
                /*
                 * Optimization. Create a string buffer object, use it and release it straight away
                 */
                sbName = StringBufferFactory.acquire(aPathName.length() + 1);
                sbName.append(aPathName).append('/');
                targetDir = StringBufferFactory.exchangeForString(sbName);
                sbName = null;
            }
            else
                targetDir = aPathName;
        }

        PRFile targetFile = null;

        // Create the folders for this path
        if ( targetDir.length() > 0 )
        {
            targetFile = new PRFile(targetDir);
            // All missing parent folders are made before the file or temp file is created in them.
            // A false result from mkdirs is not checked, because the folder may already exist.
            targetFile.mkdirs();
        }

        try
        {
            if (tempfile)
            {
                ++temp_index;
                targetFile = PRFile.createTempFile("tempfile", 
                                                           targetName,
                                                           targetFile);
            }
            else
                targetFile = new PRFile( new PRFile(targetDir), targetName );
            
            // When there is no content, nothing is created or written, and the unopened handle is
            // returned. It comes back as null only when the path already exists as something other
            // than a plain file.
            if (aFileContent == null)
            {
                /*
                 * Not interested in writing content, only check that an existing target is a file
                 */
                if (targetFile.exists())
                {
                    if (!targetFile.isFile())
                    {
                        /*
                         * Hmm, not a file...
                         */
                        targetFile = null;
                    }
                }
            }
            else
            {
                /**
                 * Write the file content to disk. NOTE that if file is read only, this will fail.
                 */
                Writer fw = null;
                // "UTF8" is the Java name produced by mapVariantsToJava. Only this branch honours
                // aWriteUTF8Sig, so every other encoding is written without a signature.
                if ( encoding.equals("UTF8") )
                {
                    fw = new UTF8OutputStreamWriter(new PROutputStream(targetFile), aWriteUTF8Sig);
                }
                else
                {
                    fw = new OutputStreamWriter(new PROutputStream(targetFile), encoding);
                }

                fw.write(aFileContent);
                fw.flush();
                fw.close();
            }
        }
        finally
        {
            // sbName is set back to null right after each exchange. This means the pool gets the
            // buffer back here only if an exception fires between acquire and exchange.
            if (sbName != null)
                StringBufferFactory.release(sbName);
        }

        return targetFile;
    }

    static private File writeFile(final String aPathName, final String aFileName, final String aFileExtension, final String aFileContent, final String aUseEncoding, final boolean aWriteUTF8Sig)
                        throws java.io.IOException
    {
        File theFile = null;
        try
        {
            if (System.getSecurityManager() == null) {
              theFile = (File)_writeFile_privact( aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, aWriteUTF8Sig);
            } else {
                theFile = (File)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                                              // The result is cast back to File. On a non-IO
                                                              // failure it is logged and null is returned.
                                                              public Object run() throws java.io.IOException { return _writeFile_privact( aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, aWriteUTF8Sig); }
                                                              }, AccessController.getContext());
            }
        }
        catch (PrivilegedActionException pae) {
            Throwable cause = pae.getCause();
            if (cause instanceof java.io.IOException)
                throw (java.io.IOException)cause;
            else
                oLog.error("Problem writing file", cause);
        }
        return theFile;
    } // writeFile

	static protected File _writeFile_privact( String aPathName, 
										  String aFileName, 
										  String aFileExtension, 
										  String aFileContent, 
										  String aUseEncoding, 
										  boolean aWriteUTF8Sig ) throws java.io.IOException
	{
        boolean tempfile = (aFileName == null || aFileName.length() < 1);
        String targetName = (aFileName != null) ? aFileName : "";
        String encoding = (aUseEncoding != null) ? aUseEncoding : PRFileUtil.getJavaEncoding(null);
        encoding = PRFileUtil.mapVariantsToJava(encoding);
        StringBuffer sbName = null;

        if (aFileExtension != null && aFileExtension.length() > 0)
        {
            /**
             * Optimization. Create a string buffer object, use it and release it straight away
             */
            sbName = StringBufferFactory.acquire(targetName.length() + aFileExtension.length() + 1);
            sbName.append(targetName);
            if (aFileExtension.charAt(0) != '.')
                sbName.append('.').append(aFileExtension);
            else
                sbName.append(aFileExtension);

            targetName = StringBufferFactory.exchangeForString(sbName);
            sbName = null;
        }

        String targetDir = "";
        if (aPathName.length() > 0)
        {
            /*
             * Ensure that the path + file name ends with a path separator character
             */
            if (aPathName.charAt(aPathName.length() - 1) != File.separatorChar)
            {
                /*
                 * Optimization. Create a string buffer object, use it and release it straight away
                 */
                sbName = StringBufferFactory.acquire(aPathName.length() + 1);
                sbName.append(aPathName).append(File.separator);
                targetDir = StringBufferFactory.exchangeForString(sbName);
                sbName = null;
            }
            else
                targetDir = aPathName;
        }

        File targetFile = null;

        // Create the folders for this path
        if ( targetDir.length() > 0 )
        {
            targetFile = new File(targetDir);
            targetFile.mkdirs();
        }

        try
        {
            if (tempfile)
            {
                ++temp_index;
                // targetFile is still null here when no path was given, and File.createTempFile
                // then uses the system temp directory.
                targetFile = File.createTempFile("tempfile",
                                                 targetName,
                                                 targetFile);
            }
            else
                targetFile = new File(targetDir, targetName);

            // When there is no content, nothing is written and the handle is returned. The result
            // is null only if the path exists but is not a plain file, such as a directory.
            if (aFileContent == null)
            {
                /*
                 * Not interested in writing content, only check that an existing target is a file
                 */
                if (targetFile.exists())
                {
                    if (!targetFile.isFile())
                    {
                        /*
                         * Hmm, not a file...
                         */
                        targetFile = null;
                    }
                }
            }
            else
            {
                /**
                 * Write the file content to disk. NOTE that if file is read only, this will fail.
                 */
                Writer fw = null;
                // Only the Java "UTF8" encoding goes through UTF8OutputStreamWriter and can get a
                // signature. Any other encoding name must be one that OutputStreamWriter accepts,
                // or it throws.
                if ( encoding.equals("UTF8") )
                {
                    fw = new UTF8OutputStreamWriter(new FileOutputStream(targetFile), aWriteUTF8Sig);
                }
                else
                {
                    fw = new OutputStreamWriter(new FileOutputStream(targetFile), encoding);
                }

                fw.write(aFileContent);
                fw.flush();
                fw.close();
            }
        }
        finally
        {
            // The buffer is released here only when a failure left it outstanding. A successful
            // exchange has already handed it back, and sbName was set to null.
            if (sbName != null)
                StringBufferFactory.release(sbName);
        }

        return targetFile;
    } // _writeFile_privact

    /***
     * purpose: Copy the content of a PRFile object into a String
     *          This method depends on the:
     *            - existence of the PRFile object
     *            - PRFile object is a file
     * param   : a PRFile object
     * param   : encoding to be used, can be null. When null, the default encoding for the current OS is picked and mapped to a Java equivalent
     * return  : String object, can be null when the PRFile object doesn't exist or the length of the file is too long, i.e. 2GB+
     ***/

    static public String copyToString(PRFile aFile, String aUseEncoding)
    {
        /*
         * Can't handle the content of a file of that size
         */
        long flong = aFile.length();
        // A byte array cannot hold more than Integer.MAX_VALUE bytes, so larger files return null
        // before the narrowing cast.
        if (flong > Integer.MAX_VALUE)
            return null;

        int flen = (int) flong;
        // The buffer is taken from the pool before the existence checks, so the finally block must
        // release it on every path, including the early returns for a missing file or a directory.
        // The size is the file length, for example a 1200 byte file takes a 1200 byte buffer.
        byte[] bContent = ByteArrayFactory.acquire(flen);
        String encoding = (aUseEncoding != null) ? aUseEncoding : PRFileUtil.getJavaEncoding(null);
        encoding = PRFileUtil.mapVariantsToJava(encoding);

        int nRead = -1;

        try
        {
            if (!aFile.exists())
                return null;

            if (!aFile.isFile())
                return null;

            PRInputStream prisContent = new PRInputStream(aFile);
            // Only one read call is made, so the text is whatever that call returns, which can be
            // fewer bytes than the file length. Every later index uses nRead, not bContent.length.
            nRead = prisContent.read(bContent,
                                     0,
                                     bContent.length);

            prisContent.close();
            if (nRead == -1)
                return null;

            int nStartAt = 0;
            // The leading signature is skipped only for the Java "UTF8" encoding and only when at
            // least as many bytes as the signature were read. A UTF8 file that starts with the
            // three signature bytes is decoded from offset 3.
            if (encoding.equals("UTF8") && nRead >= PRFileUtil.UTF8_BOM.length)
            {
                if ((bContent[0] == PRFileUtil.UTF8_BOM[0]) &&
                    (bContent[1] == PRFileUtil.UTF8_BOM[1]) &&
                    (bContent[2] == PRFileUtil.UTF8_BOM[2]))
                {
                    nStartAt = PRFileUtil.UTF8_BOM.length;
                }
            }

            // An empty file, or a UTF8 file that holds nothing but the signature, gives null
            // instead of an empty string. Callers cannot tell this apart from a missing file.
            if (nRead - nStartAt == 0)
                return null;

            return new String(bContent,
                              nStartAt,
                              nRead - nStartAt,
                              encoding);
        }
        catch (FileNotFoundException fnf)
        {
            if (fnf.getMessage() != null)
                System.out.println(fnf.getMessage());

            fnf.printStackTrace();
        }
        catch (IOException ioe)
        {
            if (ioe.getMessage() != null)
                System.out.println(ioe.getMessage());

            ioe.printStackTrace();
        }
        /*
         * Let's leave that alone, we don't force our views
         */
        catch(SecurityException se)
        {}

        finally
        {
            ByteArrayFactory.release(bContent);
        }

        return null;
    }

    static public String copyToString(final File aFile, final String aUseEncoding)
    {
        if (System.getSecurityManager() == null) {
            return _copyToString_privact(aFile, aUseEncoding);
        } else {
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                                                         public Object run() { return (_copyToString_privact(aFile, aUseEncoding)); }
                                                         }, AccessController.getContext());
        }
    } // copyToString

    static protected String _copyToString_privact(File aFile, String aUseEncoding)
    {
        /*
         * Can't handle the content of a file of that size
         */
        long flong = aFile.length();
        if (flong > Integer.MAX_VALUE)
            return null;

        int flen = (int) flong;
        // The pooled buffer is released in the finally block on every return path, including the
        // early null returns. For a missing file, length() is 0, so the buffer is empty.
        byte[] bContent = ByteArrayFactory.acquire(flen);
        String encoding = (aUseEncoding != null) ? aUseEncoding : PRFileUtil.getJavaEncoding(null);
        encoding = PRFileUtil.mapVariantsToJava(encoding);

        int nRead = -1;

        try
        {
            if (!aFile.exists())
                return null;

            if (!aFile.isFile())
                return null;

            FileInputStream fisContent = new FileInputStream(aFile);
            // Only one read call is made, so the text is whatever that call returns. All later
            // offsets are based on nRead.
            nRead = fisContent.read(bContent,
                                     0,
                                     bContent.length);

            fisContent.close();
            if (nRead == -1)
                return null;

            int nStartAt = 0;
            // The signature is stripped only for "UTF8" with at least the signature length read.
            // In that case decoding starts at index 3.
            if (encoding.equals("UTF8") && nRead >= PRFileUtil.UTF8_BOM.length)
            {
                if ((bContent[0] == PRFileUtil.UTF8_BOM[0]) &&
                    (bContent[1] == PRFileUtil.UTF8_BOM[1]) &&
                    (bContent[2] == PRFileUtil.UTF8_BOM[2]))
                {
                    nStartAt = PRFileUtil.UTF8_BOM.length;
                }
            }

            // An empty or signature-only file returns null, not "".
            if (nRead - nStartAt == 0)
                return null;

            return new String(bContent,
                              nStartAt,
                              nRead - nStartAt,
                              encoding);
        }
        catch (FileNotFoundException fnf)
        {
            if (fnf.getMessage() != null)
                System.out.println(fnf.getMessage());

            fnf.printStackTrace();
        }
        catch (IOException ioe)
        {
            if (ioe.getMessage() != null)
                System.out.println(ioe.getMessage());

            ioe.printStackTrace();
        }
        /*
         * Let's leave that alone, we don't force our views
         */
        catch(SecurityException se)
        {}

        finally
        {
            ByteArrayFactory.release(bContent);
        }

        return null;
    } // _copyToString_privact

    /***
     * purpose: Convert String contents of a java source to a Java file
     *
     * param   : a fully qualified path name for the file object
     * param   : the raw filename without extension
     * param   : the extension
     * param   : String object that contains the text to be written to the file object
     * throw   : java.io.IOException
     * remark  : no UTF-8 signature is written; when aFileContent is null,
     *           nothing is written
     ***/

    static public PRFile writePRJavaSource(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding)
                        throws java.io.IOException
    {
        // No signature is written, so a UTF8 Java source file starts directly with its text.
        return writePRFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, false);
    }

    static public File writeJavaSource(String aPathName, String aFileName, String aFileExtension, String aFileContent, String aUseEncoding)
                        throws java.io.IOException
    {
        return writeFile(aPathName, aFileName, aFileExtension, aFileContent, aUseEncoding, false);
    }

   
   /**
    * This is incremented each time a write method creates a temp file. It is a plain static int
    * shared by all callers.
    */
   static int temp_index = 0;
}
