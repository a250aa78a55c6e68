/*
 * Keeps a file tree in the table pr_file_store, one row per file or directory keyed by its
 * absolute name. The parent path (ending in a slash) and the last name segment sit in separate
 * columns, so a listing is one query on the parent. Each data operation takes a new connection
 * from the DataSource, runs its prepared statements, and closes result set, statement and
 * connection in a finally block, logging close errors instead of throwing them. The public
 * constructor checks for the table at once and leaves its creation to a subclass through
 * onMissingTable. Stream access is layered on readFile and on JDBCOutputStream.
 */
package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.FileStorage;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

import javax.sql.DataSource;

/**
 * Implemention of FileStorage that support storing files into
 * a database.
 */
public abstract class JDBCStorage implements FileStorage
{
    /** Copyright period in text form    */
	public static final String COPYRIGHT =  
	        "Copyright (c) 2003  Example Corp.";


    /** Class and version info for tracing     */
    public static final String VERSION =
	    ModuleVersion.register(
	        "$Id: JDBCStorage.java,v 1.5 2006/04/26 21:05:51 devuser Exp $"
	    );


    /**
     * One logger shared by all instances; database errors and close failures are reported here.
     */
    private static final LogHelper oLog = 
            new LogHelper(JDBCStorage.class);


    /**
     * Overwrites timestamp, size and content of an existing row; pzPath, pzName and pzIsDir keep
     * their values.
     */
    private static final String SQL_UPDATE_FILE =
        "update pr_file_store " +
        "set pzUpdateDateTime = ?, pzSize = ?, pzContent = ? " +
        "where pzAbsoluteName = ?";


    /**
     * Shared by writeFile for files and by createDirectory for directories; the seven markers
     * follow the column order listed.
     */
    private static final String SQL_INSERT_FILE =
        "insert into pr_file_store (" +
            "pzAbsoluteName, pzPath, pzName, " +
            "pzUpdateDateTime, pzIsDir, " +
            "pzSize, pzContent" +
        ") values (?, ?, ?, ?, ?, ?, ?)";


    /**
     * Returns the stored text of pzIsDir, which isDirectory parses as a boolean.
     */
    private static final String SQL_CHECK_ISDIR =
        "select pzIsDir " +
        "from pr_file_store " +
        "where pzAbsoluteName = ?";


    private static final String SQL_OBTAIN_FILE =
        "select pzContent " +
        "from pr_file_store " +
        "where pzAbsoluteName = ?";


    private static final String SQL_DELETE_FILE =
        "delete from pr_file_store " +
        "where pzAbsoluteName = ?";


    /**
     * Returns a single count, 0 or 1, because pzAbsoluteName is the primary key in every
     * StorageSchema dialect.
     */
    private static final String SQL_EXISTS_FILE =
        "select count(*) " +
        "from pr_file_store " +
        "where pzAbsoluteName = ?";


    private static final String SQL_LSTMOD_FILE =
        "select pzUpdateDateTime " +
        "from pr_file_store " +
        "where pzAbsoluteName = ?";


    /**
     * Changes the key itself along with the parent path and name, and stamps the given time.
     */
    private static final String SQL_RENAME_FILE =
        "update pr_file_store " +
        "set pzUpdateDateTime = ?, pzPath = ?, pzName = ?, pzAbsoluteName = ? " +
        "where pzAbsoluteName = ?";

    private static final String SQL_SET_LSTMOD_FILE =
        "update pr_file_store " +
        "set pzUpdateDateTime = ? " +
        "where pzAbsoluteName = ?";

    private static final String SQL_SIZE_FILE =
        "select pzSize " +
        "from pr_file_store " +
        "where pzAbsoluteName = ?";


    /**
     * Exact match on pzPath, so only direct children are returned, never deeper descendants.
     */
    private static final String SQL_LIST_FILE =
        "select pzName " +
        "from pr_file_store " +
        "where pzPath = ?";


    /**
     * Read only by getFile, which hands it on to JDBCFileImplCache.
     */
    private final String mURLPrefix;
    
    
    private final DataSource mDataSource;


    /**
     * When null, connections are requested without credentials and mPassword is not used.
     */
    private final String mUserName;


    private final String mPassword;
    
    
    /**
     * Construct for derived classes only
     */
    protected JDBCStorage()
    {
        // This path leaves all four fields null and does not run doCommonInit, so no table check
        // happens here.
        mURLPrefix = null;
        mDataSource = null;
        mUserName = null;
        mPassword = null;
    }


    /**
     * Construction opens a connection, so it fails if the database cannot be reached. A missing
     * table triggers onMissingTable before the constructor returns.
     */
    public JDBCStorage(
        String aURLPrefix,
        DataSource aDataSource,
        String aUserName,
        String aPassword
    ) throws FileStorageException
    {
        mURLPrefix = aURLPrefix;
        mDataSource = aDataSource;
        mUserName = aUserName;
        mPassword = aPassword;


        // Must come after the assignments because getConnection reads mDataSource and the
        // credentials.
        doCommonInit();
    }


    /**
     * Each call yields a new connection that the caller must pass to returnConnection; every
     * caller in this class does so in its finally block.
     */
    private Connection getConnection() throws FileStorageException
    {
        try
        {
            if (mUserName == null)
            {
                return mDataSource.getConnection();
            }   
            return mDataSource.getConnection(mUserName, mPassword);
        }
        catch (SQLException sqlEx)
        {
            // SQL failures become the checked FileStorageException with the cause attached.
            throw new FileStorageException("Unable to obtain connection to database", sqlEx);
        }
    }


    /**
     * Close errors are logged and swallowed, so when this runs from a finally block it cannot
     * replace an exception already in flight.
     */
    private void returnConnection(Connection aConnection)
    {
        try
        {
            aConnection.close();
        }
        catch (SQLException sqlEx)
        {
            oLog.error("Error closing connection to database", sqlEx);
        }
    }


    /**
     * Checks that the pr_file_store table exists and calls
     * onMissingTable if it does not.
     */
    private void doCommonInit() throws FileStorageException
    {
        Connection conn = getConnection();
        boolean bTableExists;
        ResultSet rsTables = null;
        
        try
        {
            DatabaseMetaData metadata = conn.getMetaData();
            // Matches the table name in the case the database stores unquoted names in.
            rsTables = metadata.getTables(null, null, metadata.storesLowerCaseIdentifiers() ? "pr_file_store" : "PR_FILE_STORE", null);
            // Any matching row means the table exists; the result set is closed at once because
            // only this flag is needed.
            bTableExists = rsTables.next();
            rsTables.close();
            if (bTableExists == false)
            {
                // The open connection is lent to the subclass hook and is closed by the finally
                // block below once the hook returns.
                onMissingTable(conn);
            }
            else
            {
                oLog.debug("Table pr_file_store already exists.");
            }
        }
        catch (SQLException sqlEx)
        {   
            // If we can't confirm that a table exists, it must
            // be because we are no able to communicate with the database
            oLog.fatal(
                "Failed to confirm existence of pr_file_store table.",
                sqlEx
            );
            // A metadata failure becomes the unchecked PRRuntimeException. A FileStorageException
            // from getConnection or onMissingTable passes through unchanged.
            throw new PRRuntimeException(
                "Failed to confirm existence of pr_file_store table.",
                sqlEx
            );
        }
        finally
        {
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }
    

    /**
     * Called only from doCommonInit, and only when the table lookup finds nothing. A
     * FileStorageException thrown here leaves the public constructor.
     */
    protected abstract void onMissingTable(Connection aConnection) throws FileStorageException;
    

    /**
     * Returns true if a full path and file name represents a directory,
     * and return false otherwise.
     *
     * @param aPath Fully qualify path and file name
     */
    public boolean isDirectory(String aPath) throws FileStorageException
    {
        // The root never gets a row, because createDirectory returns early for it, so it is
        // answered without a query.
        if (aPath.equals("/"))
        {
            return true;
        }

        String sPath = aPath;
        
        // Directory rows are keyed without a trailing slash, as createDirectory stores them, so
        // "/docs/" is looked up as "/docs".
        if (sPath.endsWith("/"))
        {
            sPath = sPath.substring(0, sPath.length() - 1);
        }
        
        // The connection is taken outside the try; if this throws, nothing has been opened that
        // needs closing.
        Connection conn = getConnection();
        boolean bResult = false;
        PreparedStatement psCheckDir = null;
        ResultSet rsCheck = null;
            
        try
        {
            psCheckDir = conn.prepareStatement(SQL_CHECK_ISDIR);
            psCheckDir.setString(1, sPath);
            rsCheck = psCheckDir.executeQuery();
            if (rsCheck.next())
            {
                // Boolean.valueOf is true only for the text "true", ignoring case; file rows store
                // "false" and so report false.
                bResult = Boolean.valueOf(rsCheck.getString(1)).booleanValue();
            }
            else
            {
                // A path with no row also reports false, so this result does not tell a missing
                // entry from a file.
                bResult = false;
            }
        }
        catch (SQLException sqlEx)
        {
            throw new FileStorageException("Error querying directory state", sqlEx);
        }
        finally
        {
            if (rsCheck != null)
            {
                try
                {
                    rsCheck.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing ResultSet on directory check", sqlEx);
                }
            }
            
            if (psCheckDir != null)
            {
                try
                {
                    psCheckDir.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing PreparedStatement on directory check", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
        
        return bResult;
    }


    /**
     * Creates and writes a file. If an existing file matches the file
     * specification, it will be overwritten. The parent directory
     * must already exist.
     *
     * @param aAbsoluateName Fully qualified path and file name
     * @param aContents Contents to be written to the new file.
     */
    public void writeFile(String aAbsoluateName, byte[] aContents)
        throws FileStorageException
    {
        // Backslashes become slashes so keys written with either separator match; most methods
        // below begin with the same step.
        aAbsoluateName = aAbsoluateName.replace('\\', '/');
        
        Connection conn = getConnection();
        PreparedStatement insertPstmt = null;
        
        try
        {
            // Attempt the update first; if no row was updated,
            // insert a new one.
            
            insertPstmt = conn.prepareStatement(SQL_UPDATE_FILE);
            // The size is taken from the array length, so aContents must not be null.
            insertPstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            insertPstmt.setLong(2, aContents.length);
            insertPstmt.setBytes(3, aContents);
            insertPstmt.setString(4, aAbsoluateName);
            
            // A nonzero count means the key already existed and its row now holds the new content;
            // nothing more is done.
            int updateCount = insertPstmt.executeUpdate();
            if (updateCount == 0)
            {
                // The update statement is closed before the variable is reused, since the finally
                // block only sees the statement assigned last.
                insertPstmt.close();
                insertPstmt = conn.prepareStatement(SQL_INSERT_FILE);
                String sPath = null;
                String sName = null;

                // Splits at the last slash and keeps the slash on the path. For example
                // "/docs/a.txt" gives index 5, path "/docs/" and name "a.txt"; a name with no
                // slash is placed under "/".
                int nPathIndex = aAbsoluateName.lastIndexOf('/');

                if (nPathIndex == -1)
                {
                    sPath = "/";
                    sName = aAbsoluateName;
                }
                else
                {
                    sPath = aAbsoluateName.substring(0, nPathIndex + 1);
                    sName = aAbsoluateName.substring(nPathIndex + 1);
                }

                // Only new files need an existing parent. isDirectory strips the trailing slash,
                // so "/docs/" is checked as "/docs", and "/" always passes. isDirectory opens a
                // second connection while this one is still held.
                if (!isDirectory(sPath))
                {
                    throw new FileStorageException(
                        "Invalid path \"" + sPath + "\" for file \"" + aAbsoluateName + "\""
                    );
                }
                
                insertPstmt.setString(1, aAbsoluateName);
                insertPstmt.setString(2, sPath);
                insertPstmt.setString(3, sName);
                insertPstmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                // Files are marked with the text "false", the value isDirectory reads back.
                insertPstmt.setString(5, Boolean.FALSE.toString());
                insertPstmt.setLong(6, aContents.length);
                insertPstmt.setBytes(7, aContents);

                updateCount = insertPstmt.executeUpdate();
                // Any count other than exactly one row is treated as a failed write.
                if (updateCount != 1)
                {
                    throw new FileStorageException("Database write failed for " + aAbsoluateName);
                }
            }
        }
        catch (SQLException sqlEx)
        {
            // A FileStorageException thrown inside the try is not caught here, so only SQL
            // failures are logged at this level.
            oLog.fatal("Database write failed for " + aAbsoluateName, sqlEx);
            throw new FileStorageException(
                "Database write failed for " + aAbsoluateName,
                sqlEx
            );
        }
        finally
        {
            if (insertPstmt != null)
            {
                try
                {
                    insertPstmt.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing result set on file write", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }


    /**
     * Read the contents of a file and return an array of bytes.
     *
     * @param aAbsoluteName Fully qualified path and file name
     */
    public byte[] readFile(String aAbsoluteName)
        throws FileStorageException
    {
        aAbsoluteName = aAbsoluteName.replace('\\', '/');
        
        byte[] fileContents = null;
        Connection conn = null;
        PreparedStatement psRead = null;
        ResultSet rsContent = null;
            
        try
        {
            conn = getConnection();
            psRead = conn.prepareStatement(SQL_OBTAIN_FILE);
            psRead.setString(1, aAbsoluteName);
            rsContent = psRead.executeQuery();
            // If no row matches, fileContents stays null and null is returned; getInputStream and
            // the append form of getOutputStream treat that as a missing file.
            if (rsContent.next())
            {
                // This is ugly. Basically, it's because type support is too
                // variable across Databases for us to rely on getBinaryStream.
                // So, we check the type, and use the appropriate accessor based
                // on the results. At least we should be able to use this across
                // Databases that don't have a type-specific storage class for Blobs,
                // and have anything that does masquerading as a Blob.
                int nType = rsContent.getMetaData().getColumnType(1);
                
                if (nType == Types.BLOB)
                {
                    Blob blobResults = rsContent.getBlob(1);
                    // Blob positions start at 1, and the length is cast to int because getBytes
                    // takes an int count.
                    fileContents = blobResults.getBytes(1, (int) blobResults.length());
                }
                else
                {
                    // Other binary column types, such as the image column in one StorageSchema
                    // dialect, are read directly as bytes.
                    fileContents = rsContent.getBytes(1);
                }
            }
        }
        catch (SQLException sqlEx)
        {
            oLog.error("Failed to retrieve file contents due to a database problem.", sqlEx);
            throw new FileStorageException(
                "Failed to retrieve file contents due to a database problem.",
                sqlEx
            );
        }
        finally
        {
            if (rsContent != null)
            {
                try
                {
                    rsContent.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing ResultSet on file read", sqlEx);
                }
            }
            
            if (psRead != null)
            {
                try
                {
                    psRead.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing PreparedStatement on file read", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }

        return fileContents;
    }


    /**
     * Delete a file or directory.
     *
     * @param aFileSpec Fully qualified path and file name.
     * @return <code>true</code> if the file was deleted successfully, and
     *          <code>false</code> otherwise.
     */
    public boolean deleteFile(String aFileSpec)
        throws FileStorageException
    {
        // Only the row with this exact key is removed; rows whose pzPath lies inside a deleted
        // directory are not touched.
        aFileSpec = aFileSpec.replace('\\', '/');
        Connection conn = getConnection();
        PreparedStatement psDelete = null;
        
        try
        {
            psDelete = conn.prepareStatement(SQL_DELETE_FILE);
            psDelete.setString(1, aFileSpec);
            
            int deleteCount = psDelete.executeUpdate();
            
            // The key is unique in the schemas, so the count is 0 or 1.
            if (deleteCount != 0)
            {
                return true;
            }
            
            if (oLog.isDebugEnabled())
            {
                oLog.debug("No rows deleted for file spec - " + aFileSpec);
            }
            // A missing key is not an error; it gives false and a debug message.
            return false;
        }
        catch (SQLException sqle)
        {
            oLog.error("Failed to retrieve file contents due to a database problem.", sqle);
            throw new FileStorageException(
                "Failed to retrieve file contents due to a database problem.",
                sqle
            );
        }
        finally
        {
            if (psDelete != null)
            {
                try
                {
                    psDelete.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing PreparedStatement on file delete", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }


    /**
     * Checks for the existance of a file 
     *
     * @param aFileSpec Fully qualified path and file name.
     */
    public boolean fileExists(String aFileSpec)
        throws FileStorageException
    {
        aFileSpec = aFileSpec.replace('\\', '/');
        Connection conn = getConnection();
        PreparedStatement psCheck = null;
        ResultSet rsCheck = null;
        
        try
        {
            psCheck = conn.prepareStatement(SQL_EXISTS_FILE);
            psCheck.setString(1, aFileSpec);
            rsCheck = psCheck.executeQuery();
            // count(*) always returns exactly one row, so next() is called without checking its
            // result.
            rsCheck.next();
            // True only for a count of exactly one; 0 means no row has this key.
            return (rsCheck.getInt(1) == 1);
        }
        catch (SQLException sqle)
        {
            oLog.error("Failed to retrieve file contents due to a database problem.", sqle);
            throw new FileStorageException(
                "Failed to retrieve file contents due to a database problem.",
                sqle
            );
        }
        finally
        {
            if (rsCheck != null)
            {
                try
                {
                    rsCheck.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing ResultSet on exist check", sqlEx);
                }
            }
            
            if (psCheck != null)
            {
                try
                {
                    psCheck.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing PreparedStatement on exist check", sqlEx);
                }
            }
        
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }


    /**
     * Returns the time the file was last updated.
     *
     * @param aFileSpec Fully qualified path and file name.
     * @return Time of the last update, or <code>null</code> if the
     *          file is not found.
     */
    public Date getLastUpdatedDateTime(String aFileSpec)
        throws FileStorageException
    {
        aFileSpec = aFileSpec.replace('\\', '/');
        Connection conn = getConnection();
        PreparedStatement psCheck = null;
        ResultSet rsCheck = null;
        
        try
        {
            psCheck = conn.prepareStatement(SQL_LSTMOD_FILE);
            psCheck.setString(1, aFileSpec);
            rsCheck = psCheck.executeQuery();
            if (!rsCheck.next())
            {
                // A missing row gives null rather than an exception.
                return null;
            }
            // Timestamp extends java.util.Date, so the column value is returned as it is.
            return rsCheck.getTimestamp(1);
        }
        catch (SQLException sqle)
        {
            oLog.error("Failed to retrieve file contents due to a database problem.", sqle);
            throw new FileStorageException(
                "Failed to retrieve file contents due to a database problem.",
                sqle
            );
        }
        finally
        {
            if (rsCheck != null)
            {
                try
                {
                    rsCheck.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing ResultSet on last modified lookup", sqlEx);
                }
            }
            
            if (psCheck != null)
            {
                try
                {
                    psCheck.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing PreparedStatement on last modified lookup", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }


    /**
     * Sets the time the file was last updated.
     *
     * @param aFileSpec Fully qualified path and file name.
     * @param aTime Milliseconds since the epoch.
     * @return <code>false</code> if the file is not found.
     */
    public boolean setLastUpdatedDateTime(String aFileSpec, long aTime)
        throws FileStorageException
    {
        aFileSpec = aFileSpec.replace('\\', '/');
        Connection conn = getConnection();
        PreparedStatement psUpdate = null;
        
        try
        {
            psUpdate = conn.prepareStatement(SQL_SET_LSTMOD_FILE);
            // aTime is milliseconds since the epoch, the same unit as the System.currentTimeMillis
            // stamps written by the other methods.
            psUpdate.setTimestamp(1, new Timestamp(aTime));
            psUpdate.setString(2, aFileSpec);
            // A missing key updates no rows and so yields false.
            return psUpdate.executeUpdate() == 1;
        }
        catch (SQLException sqle)
        {
            oLog.error("Failed to update file attribute pzUpdateDateTime due to a database problem.", sqle);
            throw new FileStorageException(
                "Failed to update file attribute pzUpdateDateTime due to a database problem.",
                sqle
            );
        }
        finally
        {
            if (psUpdate != null)
            {
                try
                {
                    psUpdate.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing PreparedStatement on last modified update", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }


    /**
     * Size of the file, in bytes. Ignore file does not exist errors.
     *
     * @param aFilePath Fully qualified path and file name.
     * @return Size of the file in bytes if it exists, and -1 if the 
     *          file is not found
     */
    public long getFileSize(String aFilePath)
        throws FileStorageException
    {
        aFilePath = aFilePath.replace('\\', '/');
        Connection conn = getConnection();
        PreparedStatement psCheck = null;
        ResultSet rsCheck = null;
        
        try
        {
            psCheck = conn.prepareStatement(SQL_SIZE_FILE);
            psCheck.setString(1, aFilePath);
            rsCheck = psCheck.executeQuery();
            if (!rsCheck.next())
            {
                // -1 means no row. Directory rows also store -1 as their size, so they return -1
                // through the next line too.
                return -1;
            }
            return rsCheck.getLong(1);
        }
        catch (SQLException sqle)
        {
            oLog.error("Failed to retrieve file contents due to a database problem.", sqle);
            throw new FileStorageException(
                "Failed to retrieve file contents due to a database problem.",
                sqle
            );
        }
        finally
        {
            if (rsCheck != null)
            {
                try
                {
                    rsCheck.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing ResultSet on last modified lookup", sqlEx);
                }
            }
            
            if (psCheck != null)
            {
                try
                {
                    psCheck.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing PreparedStatement on last modified lookup", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }


    /**
     * Create a single directory entry. Parent directories are not created.
     *
     * @param aPath Fully qualified path and directory name.
     * @return Value of <code>true</code> if the directory was created, and
     *         <code>false</code> if it was not.
     */
    public boolean createDirectory(String aPath)
        throws FileStorageException
    {
        aPath = aPath.replace('\\', '/');
        
        // The root is implicit and has no row, so creating it always reports success without
        // touching the database.
        if (aPath.equals("/"))
        {
            return true;
        }

        if (aPath.endsWith("/"))
        {
            // The key is stored without the trailing slash, the form isDirectory looks up.
            aPath = aPath.substring(0, aPath.length() - 1);
        }
            
        // For "/docs/img" the last slash is at index 5, giving parent "/docs/" and name "img". The
        // parent keeps its slash so list("/docs") finds the entry.
        int nParentEnds = aPath.lastIndexOf('/');
        String sParentPath = aPath.substring(0, nParentEnds + 1);
        String sName = aPath.substring(nParentEnds + 1);
        Connection conn = getConnection();
        PreparedStatement psMkDir = null;
            
        try
        {
            psMkDir = conn.prepareStatement(SQL_INSERT_FILE);
            psMkDir.setString(1, aPath);
            psMkDir.setString(2, sParentPath);
            psMkDir.setString(3, sName);
            psMkDir.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            psMkDir.setString(5, Boolean.TRUE.toString());
            // A directory row has size -1, no content and pzIsDir set to "true".
            psMkDir.setLong(6, -1);
            psMkDir.setBytes(7, null);

            // Unlike writeFile, this method does not check that the parent exists before
            // inserting.
            int nUpdateCount = psMkDir.executeUpdate();
                
            if (nUpdateCount != 1)
            {
                return false;
            }
        
            return true;
        }
        catch (SQLException sqlEx)
        {
            // Every SQL failure, including a duplicate key for an existing entry, ends as false
            // with only a debug message.
            oLog.debug("Failed to create directory " + aPath, sqlEx);
            return false;
        }
        finally
        {
            if (psMkDir != null)
            {
                try
                {
                    psMkDir.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing result set on directory create", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }


    /**
     * Returns a list of all the files and directories names (order unspecified) 
     * contained in a specified path.
     *
     * @param aDir Fully qualified directory path.
     */
    public String[] list(String aDir)
        throws FileStorageException
    {
        aDir = aDir.replace('\\', '/');
        
        // Stored parent paths end in a slash, so "/docs" and "/docs/" both query "/docs/". The
        // root stays "/" and matches entries such as "/a.txt", whose parent writeFile records as
        // "/".
        if (!aDir.endsWith("/"))
        {
            aDir = aDir + "/";
        }
        
        Connection conn = null;
        PreparedStatement psList = null;
        ResultSet rsList = null;
            
        try
        {
            conn = getConnection();
            psList = conn.prepareStatement(SQL_LIST_FILE);
            psList.setString(1, aDir);
            rsList = psList.executeQuery();

            // Only the last name segments are collected, not full paths.
            ArrayList alFiles = new ArrayList();
                
            while (rsList.next())
            {
                String sResultValue = rsList.getString(1);
                alFiles.add(sResultValue);
            }

            // An empty or unknown directory yields an empty array, not null.
            return (String[]) alFiles.toArray(new String[alFiles.size()]);
        }
        catch (SQLException sqle)
        {
            oLog.error("Failed to retrieve file contents due to a database problem.", sqle);
            throw new FileStorageException(
                "Failed to retrieve file contents due to a database problem.",
                sqle
            );
        }
        finally
        {
            if (rsList != null)
            {
                try
                {
                    rsList.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing ResultSet on list", sqlEx);
                }
            }
            
            if (psList != null)
            {
                try
                {
                    psList.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing PreparedStatement on list", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }
    

    /**
     * Splits the target the same way writeFile does, then rewrites key, parent path, name and
     * timestamp in one statement.
     */
    public boolean renameFile(String aFromAbsolute, String aToAbsolute) throws FileStorageException
    {
        String sPath = null;
        String sName = null;

        int nPathIndex = aToAbsolute.lastIndexOf('/');

        if (nPathIndex == -1)
        {
            sPath = "/";
            sName = aToAbsolute;
        }
        else
        {
            sPath = aToAbsolute.substring(0, nPathIndex + 1);
            sName = aToAbsolute.substring(nPathIndex + 1);
        }

        Connection conn = getConnection();
        PreparedStatement psRenameFile = null;
            
        try
        {
            psRenameFile = conn.prepareStatement(SQL_RENAME_FILE);
            psRenameFile.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            psRenameFile.setString(2, sPath);
            psRenameFile.setString(3, sName);
            psRenameFile.setString(4, aToAbsolute);
            psRenameFile.setString(5, aFromAbsolute);

            int nUpdateCount = psRenameFile.executeUpdate();
                
            // No row with the source key leaves the count at 0 and gives false.
            if (nUpdateCount != 1)
            {
                return false;
            }
        
            return true;
        }
        catch (SQLException sqlEx)
        {
            // SQL failures, such as a target key that already exists, end as false with only a
            // debug message.
            oLog.debug(
                "Failed to rename " + aFromAbsolute + " to " + aToAbsolute,
                sqlEx
            );
            return false;
        }
        finally
        {
            if (psRenameFile != null)
            {
                try
                {
                    psRenameFile.close();
                }
                catch (SQLException sqlEx)
                {
                    oLog.error("Error closing result set on directory create", sqlEx);
                }
            }
            
            if (conn != null)
            {
                returnConnection(conn);
            }
        }
    }


    public IFile getFile(String aPath)
    {
        // Delegates to JDBCFileImplCache with this storage, the URL prefix and the path; this
        // method itself makes no database call.
        return JDBCFileImplCache.getFileImpl(this, mURLPrefix, aPath);
    }


    /**
     * Reads the whole content into memory and wraps it; a missing file gives null rather than an
     * exception.
     */
    public InputStream getInputStream(String aPath) 
        throws IOException
    {
        ByteArrayInputStream baisContent = null;
        
        try
        {
            byte[] bContent = readFile(aPath);
            if (bContent == null)
            {
                return null;
            }
            baisContent = new ByteArrayInputStream(bContent);
            return baisContent;
        }
        catch (FileStorageException fsEx)
        {
            oLog.error("Error reading " + aPath, fsEx);
            // The storage failure is logged with its cause, but the IOException thrown carries
            // only a message.
            throw new IOException("Error reading file");
        }
    }


    public OutputStream getOutputStream(String aPath)
    {
        // The stream is given this storage and the path; nothing is read or checked here.
        return new JDBCOutputStream(this, aPath);
    }


    public OutputStream getOutputStream(String aPath, boolean aAppend)
        throws IOException
    {
        JDBCOutputStream osContent = new JDBCOutputStream(this, aPath);
        if (aAppend)
        {
            // The stream writes its whole buffer on close, so it starts with the stored content.
            try
            {
                byte[] bContent = readFile(aPath);
                // A missing file leaves nothing pre-written in the stream, the same start as when
                // aAppend is false.
                if (bContent != null)
                {
                    osContent.write(bContent);
                }
            }
            catch (FileStorageException fsEx)
            {
                oLog.error("Error reading " + aPath, fsEx);
                throw new IOException("Error reading file");
            }
        }
        return osContent;
    }


    public String getType()
    {
        return "JDBCStorage";
    }


    public String getPath()
    {
        // Reports the table name as the storage location.
        return "pr_file_store";
    }


    public FileStorageType getStoreType()
    {
        return FileStorageType.DB;
    }
}
