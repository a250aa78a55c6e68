/*
 * Runs every .sql file found in a list of directories against one database connection, sending
 * each file's whole text as a single statement. load walks the directories in list order and, for
 * each one, gets the .sql entries from getFilesInDirectory and orders them with sortContents.
 * readAndExecuteSQLStatements then reads each file through readSQLStatement using the configured
 * encoding and executes it on one Statement per directory. The first SQL or I/O failure stops all
 * remaining files and directories and is rethrown to the caller. The logger is static, so a
 * handler given to any instance stays attached for every later instance.
 */
package com.lanritec.belvarex.install;

import com.lanritec.belvarex.serviceclient.Validate;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

/** 
 *
 * Internal implementation for loading sql files
 * 
 * 
 * <pre>
 * See {@link SQLLoaderBuilder}
 *
 * </pre>
 */
public final class SQLLoaderInternal
{
  private static final String VERSION ="$Id: SQLLoaderInternal.java 183780 2016-03-25 16:43:20Z jdoe $";
  
  private static final Logger logger = Logger.getLogger(SQLLoaderInternal.class.getSimpleName());
  /**
   * Every message from this class goes through this wrapper around the shared static logger.
   */
  private Loggable oLog = new Loggable(logger);
  
  private final ConnectionWrapper connection;
  private final List<String> schemaDirectories;
  private final String encoding;

  /**
   * @return the connection
   */
  public ConnectionWrapper getConnection()
  {
    return connection;
  }

  /**
   * @return the schemaDirectories
   */
  public List<String> getSchemaDirectories()
  {
    return schemaDirectories;
  }

  /**
   * @return the encoding
   */
  public String getEncoding()
  {
    return encoding;
  }

  /**
   * Constructor
   */
  public SQLLoaderInternal(ConnectionWrapper conn,
                           List<String> schemaDirectories,
                           String encoding,
                           Handler handler)
  {
    Validate.notNull(conn, "Database Connection cannot be null");
    Validate.notNull(schemaDirectories, "Schema Directories cannot be null");
    Validate.notNull(encoding, "Encoding cannot be null");
    
    this.connection = conn;
    // The list reference is stored as given, not copied, so later changes the caller makes to it
    // are seen by load.
    this.schemaDirectories = schemaDirectories;
    this.encoding = encoding;
    
    // A null handler is allowed; logging then goes only to handlers the logger already has.
    if (handler != null)
    {
      logger.addHandler(handler);
    }
  }
  
  public SQLLoaderInternal(SQLLoaderBuilder builder)
  {
    // Delegates so that builder-supplied values pass the same null checks as direct construction.
    this(builder.getConnection(), builder.getSchemaDirectories(), builder.getEncoding(), builder.getHandler());
  }

  /**
   * Loads the sql files
   * 
   * @throws SQLException SQLException
   * @throws IOException IOException
   */
  public void load() throws SQLException, IOException
  {
    // Set only for SQLException or IOException, so a runtime exception leaves the closing banner
    // unprinted; load itself rolls nothing back.
    boolean errorOccurred = false;

    try
    {

      for (int i = 0; i < schemaDirectories.size(); i++)
      {
        String directory = schemaDirectories.get(i);
        oLog.writeMessage("Starting on " + directory);
        File fileDirEntry = new File(directory);
        File[] fileList = getFilesInDirectory(fileDirEntry);

        // listFiles yields null when the path is not a readable directory, and an empty array when
        // no .sql entry exists; both cases are logged and the loop moves on to the next directory.
        if (fileList != null && fileList.length > 0)
        {
          sortContents(fileList);
          readAndExecuteSQLStatements(fileList);
        }
        else
        {
          oLog.writeErrorMessage("No .sql found in directory " + directory);
        }
      }

      oLog.writeMessage("Processing complete.");

    }
    catch (SQLException sqlEx)
    {
      errorOccurred = true;
      throw sqlEx;
    }
    catch (IOException ioEx)
    {
      errorOccurred = true;
      throw ioEx;
    }

    finally
    {
      if (errorOccurred)
      {
        oLog.writeErrorMessage("\n********************************************************************************\n" + "\n" + 
                               "Encountered a SQL Exception, clean schema before running again.\n\n" + 
                               "********************************************************************************");
      }
    }
  }

  /**
   * Reads the list of files and executes them.
   * 
   * @param fileList An array containing the list of files and directories to process.
   * 
   * @throws SQLException when encountering database errors. 
   * @throws IOException when encountering file errors.
   */
  private void readAndExecuteSQLStatements(File[] fileList) throws SQLException, IOException
  {

    // One Statement serves every file in this directory and is closed in the finally block even
    // when a file fails.
    Statement stmt = getStatement();

    try
    {
      for (File file : fileList)
      {
        oLog.writeMessage("File: " + file.getName());
  
        String sqlStatement = readSQLStatement(file);
  
        // Files that are empty or only whitespace become "" after the trim in readSQLStatement,
        // and are skipped like a file whose entire text is that exact literal message.
        if (!sqlStatement.equals("") && !sqlStatement.equals("No source file available."))
        {
          try
          {
            logSQLStatement(sqlStatement);
            // The whole file goes to a single execute call, so whether a file may hold several
            // statements depends on the driver.
            stmt.execute(sqlStatement);
            // Warnings are read and cleared after each file so that one file's warnings are not
            // reported again under the next file.
            logAndClearWarnings(stmt, file.getName(), sqlStatement);
          }
          catch (SQLException sqlEx)
          {
            oLog.writeException(sqlEx, "Failed to execute SQL in file " + file.getName());
            oLog.writeErrorMessage("Statement: " + sqlStatement);
            // Rethrowing ends the file loop and the directory loop in load; files already executed
            // are not undone here.
            throw sqlEx;
          }
        }
        else
        {
          oLog.writeMessage("...skipped. Nothing to do.");
        }
      }
    }
    finally
    {
      try
      {
        // A close failure is logged rather than thrown, so it cannot replace an exception already
        // propagating from the loop.
        stmt.close();
      }
      catch (SQLException sqlEx)
      {
        oLog.writeException(sqlEx, "Error closing statement");
      }
    }
  }

  private Statement getStatement() throws SQLException
  {
    Statement stmt = null;
    
    try
    {
      stmt = connection.createStatement();
    }
    catch (SQLException sqlEx)
    {
      oLog.writeException(sqlEx, "Encountered SQL Exception while creating connection and statement");
      throw sqlEx;
    }
    
    return stmt;
  }
  
  /**
   * Prints SQL trace and clears warnings.
   * 
   * @param stmt statement to get warnings from
   * @param fileName file currently being processed
   * @param sqlStatement statement currently being executed
   * 
   * @throws SQLException when encountering database errors. 
   */
  private void logAndClearWarnings(Statement stmt, String fileName, String sqlStatement) throws SQLException
  {
      // Walks the whole warning chain through getNextWarning until it reaches null.
      SQLWarning sqlwRef = stmt.getWarnings();

      if (sqlwRef != null)
      {
        oLog.writeErrorMessage("Warnings generated for SQL in file " + fileName);
        while (sqlwRef != null)
        {
          oLog.writeErrorMessage("SQLCode: " + sqlwRef.getErrorCode());
          oLog.writeErrorMessage("SQLState: " + sqlwRef.getSQLState());
          oLog.writeException(sqlwRef, "Statement: " + sqlStatement);

          sqlwRef = sqlwRef.getNextWarning();
        }
      }

      stmt.clearWarnings();
  }

  private void logSQLStatement(String sqlStatement)
  {
    // Splits on single whitespace characters, so runs of spaces yield empty tokens: "create  table
    // t" logs "CREATE  TABLE", while text with fewer than three tokens logs an empty line.
    String[] aOutput = sqlStatement.toUpperCase().split("\\s");
    oLog.writeMessage(aOutput.length >= 3 ? aOutput[0] + " " + aOutput[1] + " " + aOutput[2] : "");
  }

  /**
   * Loads a file.
   * 
   * @param sqlFile
   *          The file to load
   * @return Content of the file
   * @throws IOException IOException
   */
  private String readSQLStatement(File sqlFile) throws IOException
  {
    StringBuilder sbContent = new StringBuilder("");
    FileInputStream fisSQL = null;
    InputStreamReader isrSQL = null;
    char[] cBuffer = new char[1024];

    try
    {
      fisSQL = new FileInputStream(sqlFile);
      // An unknown encoding name surfaces as UnsupportedEncodingException, which is logged and
      // rethrown below.
      isrSQL = new InputStreamReader(fisSQL, encoding);
      int nReadLength = -1;

      // read returns -1 at end of stream; each pass appends only the chars actually read, which
      // can be fewer than 1024.
      while ((nReadLength = isrSQL.read(cBuffer)) != -1)
      {
        sbContent.append(cBuffer, 0, nReadLength);
      }

      // Trimming here is what lets whitespace-only files match the empty-string skip in
      // readAndExecuteSQLStatements.
      return sbContent.toString().trim();
    }
    catch (FileNotFoundException fnfEx)
    {
      oLog.writeException(fnfEx, "Unable to open file " + sqlFile.getName());
      throw fnfEx;
    }
    catch (UnsupportedEncodingException ueEx)
    {
      oLog.writeException(ueEx, "Unable to decode file " + sqlFile.getName());
      throw ueEx;
    }
    catch (IOException ioEx)
    {
      oLog.writeException(ioEx, "Unable to read file " + sqlFile.getName());
      throw ioEx;
    }
    finally
    {

      // Each close has its own try so a failure closing one stream still lets the other be closed.
      try
      {
        if (fisSQL != null)
          fisSQL.close();
      }
      catch (IOException ioEx)
      {
        oLog.writeException(ioEx, "Error closing input stream reader for file: " + sqlFile.getName());
      }

      try
      {
        if (isrSQL != null)
          isrSQL.close();
      }
      catch (IOException ioEx)
      {
        oLog.writeException(ioEx, "Error closing input stream reader for file: " + sqlFile.getName());
      }
    }
  }

  /**
   * Sorts the contents of a directory list alphabetically.
   * 
   * @param fileContents
   *          Array of filenames to sort.
   */
  private void sortContents(File[] fileContents)
  {
    Arrays.sort(fileContents, new Comparator<File>()
    {
      @Override
      public int compare(File aFile1, File aFile2)
      {
        // String.compareTo is case-sensitive and character by character, so "B.sql" sorts before
        // "a.sql" and "10_x.sql" before "2_x.sql".
        return aFile1.getName().compareTo(aFile2.getName());
      }
    });
  }

  /**
   * Returns a File array containing the entries in the specified directory
   * that have a .sql suffix.
   * 
   * @param directoryPath
   *          Directory to examine.
   */
  private File[] getFilesInDirectory(File directoryPath)
  {
    File[] fileList = directoryPath.listFiles(new FileFilter()
    {
      @Override
      public boolean accept(File aPathname)
      {
        String fileName = aPathname.getName();
        // The last dot decides the suffix, so "v1.init.sql" gives ".sql"; names without any dot
        // are rejected.
        int nSepIndex = fileName.lastIndexOf('.');

        if (nSepIndex != -1)
        {
          String suffix = fileName.substring(nSepIndex);

          // Only process .sql files
          if (suffix.equalsIgnoreCase(".sql"))
            return true;
        }

        return false;
      }
    });

    return fileList;
  }
}
