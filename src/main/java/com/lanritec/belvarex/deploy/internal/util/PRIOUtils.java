package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.io.ByteStreams;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.importable.IImportProcess;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;

/**
 * Helper class for commonly used IO operations
 *
 */
public class PRIOUtils
{
    private static final String VERSION = ModuleVersion.register("$Id: PRIOUtils.java 202051 2016-07-05 15:44:07Z jsmith $");
    private static final LogHelper oLog = new LogHelper(PRIOUtils.class);

    /**
     * Private constructor to stop instantiation
     */
    private PRIOUtils()
    {
        super();
    }

    /**
     * Write the file into the JarOutputStream
     * @param jos - JarOutputStream
     * @param file - to write
     * @param fileName - name of the file inside the jar
     *
     * @throws IOException
     */
    public static void writeFileToJar(JarOutputStream jos, PRFile file, String fileName) throws IOException
    {
        writeFileToJar(jos, new PRFileHolder(file), fileName);
    }

    /**
     * Write the file into the JarOutputStream
     * @param jos - JarOutputStream
     * @param file - to write
     * @param fileName - name of the file inside the jar
     *
     * @throws IOException
     */
    public static void writeFileToJar(JarOutputStream jos, IFileHolder file, String fileName) throws IOException
    {
        // The stream opened here is closed on exit, but neither the jar stream nor its current
        // entry is; the caller closes the entry or moves on with the next putNextEntry.
        try (InputStream prIn = file.getFileAsStream();)
        {
            // The entry has no time set, so the jar stream stamps it with the time of writing; use
            // the overload taking aLastModified for a stable time.
            ZipEntry oZip = new ZipEntry(fileName);
            jos.putNextEntry(oZip);
            ByteStreams.copy(prIn, jos);
        }
    }

    /**
     * Convenience method to write the file into the JarOutputStream and set the lastModified Time of the ZipEntry.
     * @param jos - JarOutputStream
     * @param file - to write
     * @param fileName - name of the file inside the ZipEntry
     * @param aLastModified - Time modified to set on the ZipEntry.
     * @throws IOException
     */
    public static void writeFileToJar(JarOutputStream jos, PRFile file, String fileName, long aLastModified) throws IOException
    {
        try (PRInputStream prIn = new PRInputStream(file);)
        {
            ZipEntry oZip = new ZipEntry(fileName);
            // setEntryTime changes and returns the same entry, so this reassignment keeps the same
            // object.
            oZip = setEntryTime(oZip, aLastModified);
            jos.putNextEntry(oZip);
            ByteStreams.copy(prIn, jos);
        }
    }

    /**
     * Writes an arbitrary string to a zip entry
     * NOTE: the given jos should already have been started
     * @param jos
     * @param stringContent
     * @param fileName - name of zip entry
     * @throws IOException
     */
    public static void writeStringToJar(JarOutputStream jos, String stringContent, String fileName) throws IOException
    {
        ZipEntry oZip = new ZipEntry(fileName);
        jos.putNextEntry(oZip);
        // String.getBytes() uses the platform default charset, so non-ASCII content may be encoded
        // differently on different hosts.
        jos.write(stringContent.getBytes());
    }

    /**
     * This is a helpful convenience method for streaming a PRFile from
     * one directory into another without changing outside state.
     * @param source
     * @param targetDirectory
     * @return the new file, for chaining
     * @throws IOException
     */
    public static PRFile copyPRFileToDirectory(PRFile source, PRFile targetDirectory) throws IOException
    {
        PRInputStream prIn = null;
        PROutputStream prOut = null;
        PRFile targetFile = null;
        try
        {
            prIn = new PRInputStream(source);
            // The target keeps the source's name; an existing file of that name in targetDirectory
            // is written over through the output stream.
            targetFile = new PRFileInternal(targetDirectory, source.getName());
            prOut = new PROutputStream(targetFile);
            ByteStreams.copy(prIn, prOut);

            // The return happens before the finally block runs, so both streams are closed before
            // the caller sees the file.
            return targetFile;
        }
        finally
        {
            // The input is closed first; if that close throws, the output stream is not closed and
            // the exception from close replaces any earlier one.
            if (prIn != null) prIn.close();
            if (prOut != null) prOut.close();
        }
    }

    /**
     * Sets the lastModified time of the given ZipEntry.
     * @param aEntry
     * @param aTime
     * @return the modified ZipEntry.
     */
    private static ZipEntry setEntryTime(ZipEntry aEntry, long aTime)
    {
        aEntry.setTime(aTime);
        return aEntry;
    }

    /**
     * Convenience method for closing a {@link DatabaseResultSetAPI}.
     * @param c
     */
    public static void close(DatabaseResultSetAPI c)
    {
        // All close helpers below follow one rule: a null argument does nothing, and a failure on
        // close is logged and swallowed so cleanup code in finally blocks never throws.
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (SQLException e)
            {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convenience method for closing a {@link DatabasePreparedStatement}.
     * @param stmt
     */
    public static void close(DatabasePreparedStatement stmt)
    {
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch (SQLException e)
            {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convenience method for closing a {@link Closeable}.
     * @param c
     */
    public static void close(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convenience method for closing a {@link JarFile}.
     * @param j
     */
    public static void close(JarFile j)
    {
        if (j != null)
        {
            try
            {
                j.close();
            }
            catch (IOException e)
            {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convenience method for returning a {@link DatabaseConnection} to the connection manager.
     * @param conn
     */
    public static void returnConnection(DatabaseConnection conn)
    {
        if (conn != null)
        {
            try
            {
                PREngineProvider.getData().getConnectionManager().returnConnection(conn);
            }
            catch (DatabaseException e)
            {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convenience method for closing a {@link ResultIteratorResultPackager}.
     * @param packager
     */
    public static void close(ResultIteratorResultPackager packager)
    {
        if (packager != null)
        {
            try
            {
                packager.close();
            }
            catch (DatabaseException e)
            {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convenience method for closing a {@link IImportProcess}.
     * @param process
     */
    public static void close(IImportProcess process)
    {
        if (process != null)
        {
            // This catches every Exception, not only IOException, since the close of an import
            // process may throw any checked type.
            try
            {
                process.close();
            }
            catch (Exception e)
            {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convenience method to finish an {@link Importable}.
     * @param i
     */
    public static void finish(Importable i)
    {
        if (i != null)
        {
            try
            {
                // Finishing an Importable means closing it; only IOException is caught here.
                i.close();
            }
            catch (IOException e)
            {
                oLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Convenience method for closing a collection of database resources.
     * @param rs
     * @param stmt
     * @param conn
     */
    public static void closeDatabaseConnections(DatabaseResultSetAPI rs, DatabasePreparedStatement stmt, DatabaseConnection conn)
    {
        // Order matters: the result set, then the statement, then the connection goes back to the
        // manager, so nothing is released while a dependent resource is still open.
        close(rs);
        close(stmt);
        returnConnection(conn);
    }

    /**
     * Delete the file and the parent directory if empty.
     * Note: if the toDelete is a directory on the File system only the parent
     * will be checked.
     *
     * @param toDelete - the file to delete.
     * @return true delete was successful.
     */
    public static boolean deleteFileAndParentIfEmpty(final File toDelete)
    {
        File parentDir = null;
        if (toDelete != null)
        {
            // The parent is read before deleting, since after deletion the parent of a now missing
            // file is still known only from the path.
            parentDir = toDelete.getParentFile();
        }
        if (deleteFileOrDir (toDelete))
        {
            // list() returns null when the parent is not a readable directory; then only the
            // file's own deletion counts.
            if (parentDir != null
                    && parentDir.list() != null
                    && parentDir.list().length == 0)
            {
                // The result of deleting the empty parent becomes the result of the whole call, so
                // a failure there returns false even though the file itself is gone.
                return deleteFileOrDir(parentDir);
            }
            return true;
        }
        return false;
    }

    /**
     * Delete the file or directory from the file system.
     *
     * @param toDelete - file or directory to delete.
     * @return true if deleted.
     */
    public static boolean deleteFileOrDir(final File toDelete)
    {
        // A null or absent target is treated as already deleted and returns true.
        if (toDelete != null && toDelete.exists())
        {
            if (toDelete.isDirectory())
            {
                return deleteDir(toDelete);
            }
            else
            {
                return deleteFile(toDelete);
            }
        }
        return true;
    }

    /**
     * Delete the directory and all sub-files and directories.
     * @param toDelete - file or directory to delete.
     * @return true if deleted successfully.
     */
    public static boolean deleteDir(final File toDelete)
    {
        try
        {
            // deleteDirectory removes the whole tree, contents first; a partial failure may leave
            // some files deleted.
            FileUtils.deleteDirectory(toDelete);
        }
        catch (IOException e)
        {
            oLog.warnForced("Unable to delete directory: " + toDelete.getAbsolutePath(), e);
            return false;
        }
        return true;
    }

    /**
     * Delete the file.
     * @param toDelete - file to delete.
     * @return true, if the file was deleted successfully.
     */
    public static boolean deleteFile(final File toDelete)
    {
        // File.delete() gives no reason for a failure, so only the path is logged.
        if (!toDelete.delete())
        {
            oLog.warnForced("Unable to delete file: " + toDelete.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Delete a PRFile if it exists
     * @param file
     * @return false only if file exists but was unable to be deleted
     */
    public static boolean deleteFileIfExists(PRFile file)
    {
        // Returns true for null or a missing file; false only when an existing file could not be
        // deleted.
        if(file != null && file.exists())
        {
            if(!file.delete())
            {
                oLog.warnForced("Unable to delete file: " + file.getAbsolutePath());
                return false;
            }
        }
        return true;
    }
}
