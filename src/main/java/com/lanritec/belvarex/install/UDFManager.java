package com.lanritec.belvarex.install;

import com.lanritec.belvarex.install.udf.loaders.IUDFJarLoader;
import com.lanritec.belvarex.install.udf.loaders.UDFJarLoaderBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * 
 *** Used as a main class from the command line to load UDF schema
 * 
 */
public class UDFManager 
{

  private static final String VERSION ="$Id: UDFManager.java 182937 2016-03-21 13:48:52Z asmith $";

  private static final String CONFIG_PREFIX = "--config=";
  private static final String PROFILE_PREFIX = "--profile=";
  private static final String DATAONLY_PREFIX = "--dataOnly=";
  private static final String RULESONLY_PREFIX = "--rulesOnly=";
  private static final String TRANSACTION_PREFIX = "--run-in-transaction=";
  private static final String JAR_PATH = "--jar-path=";
  private static final String ENCODING_PREFIX = "--file-encoding=";
  
  
  /**
   * Static so initializeLogger can attach the handler before any instance exists.
   */
  private static Logger logger = Logger.getLogger(UDFManager.class.getSimpleName());
  Loggable oLog = new Loggable(logger);
  
  private AbstractUDFExecutor executor = null;
  
  protected static Handler handler;
  protected String configFileLocation;
  protected String profileName;
  protected String jarPath;
  protected boolean dataOnly;
  protected boolean rulesOnly;
  /**
   * Defaults to true, so without the transaction flag each statement commits on its own.
   */
  protected boolean autoCommit = true;
  protected final List<String> fileDirectories = new ArrayList<String>();
  protected String encoding;

  /**
   * returns log file handler
   * @return handler logging handler
   */
  protected static Handler getHandler()
  {
    return handler;
  }

  /**
   * @return the configFileLocation
   */
  public String getConfigFileLocation()
  {
    return configFileLocation;
  }

  /**
   * @return the profileName
   */
  public String getProfileName()
  {
    return profileName;
  }

  /**
   * @return the jarPath
   */
  public String getJarPath()
  {
    return jarPath;
  }

  /**
   * @return the dataOnly
   */
  public boolean isDataOnly()
  {
    return dataOnly;
  }

  /**
   * @return the rulesOnly
   */
  public boolean isRulesOnly()
  {
    return rulesOnly;
  }

  /**
   * @return the autoCommit
   */
  public boolean isAutoCommit()
  {
    return autoCommit;
  }

  /**
   * @return the fileDirectories
   */
  public List<String> getFileDirectories()
  {
    //Make it immutable
    return Collections.unmodifiableList(fileDirectories);
  }

  /**
   * @return the encoding
   */
  public String getEncoding()
  {
    return encoding;
  }

  /**
   * @param arguments The command line arguments.
   * @throws SQLException SQLException
   * @throws IOException IOException
   */
  public static void main(String[] arguments) throws SQLException, IOException 
  {
    initializeLogger();
    
    UDFManager executor = new UDFManager(arguments);
    executor.process();
  }
  
  /**
   * Constructor
   * @param arguments SQL Execution batch arguments
   */
  public UDFManager(String[] arguments)
  {
    // Any argument without a known prefix, including a misspelled flag, is taken as a schema
    // directory.
    for (int argIdx = 0; argIdx < arguments.length; argIdx++)
    {
      String sValue = arguments[argIdx];
      
      if (sValue.startsWith(CONFIG_PREFIX))
      {
        // Only the config option rejects repeats; for every other option the last occurrence wins.
        if(configFileLocation!=null)
        {
          throw new IllegalArgumentException("Multiple config files specified - previous: " + configFileLocation + ". current: " + sValue);
        }
        configFileLocation = sValue.substring(CONFIG_PREFIX.length());
      }
      else if (sValue.startsWith(PROFILE_PREFIX))
      {
        profileName = sValue.substring(PROFILE_PREFIX.length());
      }
      else if (sValue.startsWith(DATAONLY_PREFIX))
      {
        String sDataOnly = sValue.substring(DATAONLY_PREFIX.length()).trim();
        // parseBoolean yields true only for "true" in any case; any other value, including empty,
        // gives false.
        dataOnly = Boolean.parseBoolean(sDataOnly);       
      }
      else if (sValue.startsWith(RULESONLY_PREFIX))
      {
        String sRulesOnly = sValue.substring(RULESONLY_PREFIX.length()).trim();
        rulesOnly = Boolean.parseBoolean(sRulesOnly);       
      }
      else if(sValue.startsWith(ENCODING_PREFIX))
      {
        encoding = sValue.substring(ENCODING_PREFIX.length());
      }
      else if (sValue.startsWith(TRANSACTION_PREFIX))
      {
        String runInTransaction = sValue.substring(TRANSACTION_PREFIX.length());        
        // A run-in-transaction value of "true" turns autocommit off; anything else keeps it on.
        autoCommit = !Boolean.valueOf(runInTransaction);
      }
      else if (sValue.startsWith(JAR_PATH))
      {
        jarPath = sValue.substring(JAR_PATH.length());
      }
      else
      {
        fileDirectories.add(sValue);
      }
     }
  }
  
  /**
   * Process the entire setup
   * @throws SQLException SQLException
   * @throws IOException IOException
   */
  public void  process() throws SQLException, IOException
  {
    getExecutor().execute();
  }

  /**
   * Returns the UDFExecutor based on the transaction flag
   * @return UDFExecutor
   * @throws IOException IOException
   * @throws SQLException SQLException
   */
  public AbstractUDFExecutor getExecutor() throws SQLException, IOException
  {
    // The executor is built once and reused; its constructor opens the connection wrapper, so
    // later flag changes are not seen.
    if (executor == null)
    {
      if (autoCommit)
      {
        oLog.writeMessage("AutoCommit set to true. " +
        "Executing with out transaction");
        executor = new ExecuteUDFWithOutTransaction(new ConnectionWrapper(configFileLocation,
          profileName, handler, autoCommit));
      } else
      {
        oLog.writeMessage("AutoCommit set to false. " +
        "Executing in transaction");
        executor = new ExecuteUDFInTransaction(new ConnectionWrapper(configFileLocation, 
          profileName, handler, autoCommit));
      }
    }
    return executor;
  }
  
  /**
   * Sets up logging to a time-stamped file under logs,
   * falling back to standard output if the file cannot be created.
   */
  private static void initializeLogger()
  {
    String dateFormated = getFormattedDate();
    
    SimpleFormatter logFormatter = new SimpleFormatter();
    
    try
    {
      // Needs an existing logs directory relative to the working directory; otherwise the
      // IOException path falls back to standard output.
      handler = new FileHandler("logs/PRPC_DatabaseLibraryLoader-" + dateFormated + ".log");
      handler.setFormatter(logFormatter);
    }
    catch (IOException e)
    {
      System.err.println("Warning : File logging failed to initialze " + e.getMessage());
      // Parent handlers are turned off only here, so console output is not written twice once the
      // stdout handler is added.
      logger.setUseParentHandlers(false);
      handler = new StreamHandler(System.out, logFormatter);
    }
    
    // Only INFO and above reach the file or console handler.
    handler.setLevel(Level.INFO);
    logger.addHandler(handler);
  }

  /**
     * This method returns current date and time as String with specific format 
     * @return the formatted current date and time
     */
    private static String getFormattedDate()
    {
      Date date = new Date();
      Format formatter = new SimpleDateFormat("yyyy-MMM-dd-HH-mm-ss");
      String dateFormated = formatter.format(date);
      return dateFormated;
    }

  /**
   * UDF Execution within a transaction
   */
  public class ExecuteUDFInTransaction extends AbstractUDFExecutor
  {
    /**
     * Constructor
     * @param connection DB Connection
     */
    public ExecuteUDFInTransaction(ConnectionWrapper connection)
    {
      super(connection);
      // The wrapper's autocommit mode must match this executor, otherwise rollback and commit
      // would have no meaning.
      if(connection.isAutoCommit())
      {
        throw new IllegalStateException("Autocommit mode of connection should be false");
      }
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.install.UDFManager.AbstractUDFExecutor#executeInner()
     */
    @Override
    protected void executeInner() throws SQLException, IOException
    {
      try
      {
        // The jar is loaded before the SQL files, and both share the one transaction, so a failure
        // in either rolls back both.
        loadUDFJar();
        loadUDFSQLs();
      }catch(SQLException | IOException sqlEx)
      {
        // If rollback itself throws, that SQLException replaces the original error.
        rollback();
        throw sqlEx;
      }
    
      // Commit is reached only when both loads succeed.
      commit();
    }
  }
  
  /**
   * UDF Execution without transaction
   */
  public class ExecuteUDFWithOutTransaction extends AbstractUDFExecutor
  {
    /**
     * Constructor
     * @param connection DB Connection
     */
    public ExecuteUDFWithOutTransaction(ConnectionWrapper connection)
    {
      super(connection);
      
      if (!connection.isAutoCommit())
      {
        throw new IllegalStateException("Autocommit mode of connection should be true");
      }
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.install.UDFManager.AbstractUDFExecutor#executeInner()
     */
    @Override
    protected void executeInner() throws SQLException, IOException
    {
      // Without a transaction, work done before a failure stays committed, which is why the SQL
      // loader asks for a clean schema before a rerun.
      loadUDFJar();
      loadUDFSQLs();
    }
  }

  /**
   * Parent class for all the Executors
   */
  public abstract class AbstractUDFExecutor
  {
    private IUDFJarLoader udfLoader;
    private SQLLoaderInternal sqlLoader;
    private final ConnectionWrapper wrapperConnection;
    
    /**
     * Constructor
     * @param connection DB Connection
     */
    public AbstractUDFExecutor(ConnectionWrapper connection)
    {
      this.wrapperConnection = connection;
      // Both loaders are built from the outer UDFManager fields at construction time, so the
      // parsed arguments must be complete first.
      initialize();
    }
    
    /**
     * Builds the UDF jar loader and the SQL loader from the flags
     */
    private void initialize()
    {
      UDFJarLoaderBuilder udfBuilder = new UDFJarLoaderBuilder();
      
      udfBuilder.connection(wrapperConnection).
                 dataOnly(dataOnly).
                 rulesOnly(rulesOnly).
                 jarPath(jarPath).
                 logHandler(handler);

      udfLoader = udfBuilder.build();

      SQLLoaderBuilder sqlBuilder = new SQLLoaderBuilder();
      
      sqlBuilder.encoding(encoding).
                 fileDirectory(Collections.unmodifiableList(getFileDirectories())).
                 connection(wrapperConnection).
                 logHandler(handler);
      
      sqlLoader = sqlBuilder.build();
    }
    
    /**
     * Load the UDF SQLs
     * @throws SQLException SQLException
     * @throws IOException IOException
     */
    protected void loadUDFSQLs() throws SQLException, IOException
    {
      sqlLoader.load();
    }
    
    /**
     * Loads the UDF Jars
     * @throws SQLException SQLException
     * @throws IOException IOException
     */
    protected void loadUDFJar() throws SQLException, IOException
    {
      udfLoader.load();
    }
    
    /**
     * Start the process
     * @throws SQLException SQLException
     * @throws IOException IOException
     */
    public final void execute() throws SQLException, IOException
    {
      try
      {
        executeInner();
      }
      finally
      {
        // The connection is closed whether execution succeeds or fails; after a failure without a
        // transaction nothing is rolled back.
        wrapperConnection.close();
      }
    }
        
    /**
     * Implementation class will execute here
     * @throws SQLException SQLException
     * @throws IOException IOException
     */
    protected abstract void executeInner() throws SQLException, IOException;

    /**
     * Rollback the statements of current transaction
     * @throws SQLException SQLException
     */
    protected void rollback() throws SQLException
    {
      oLog.writeMessage("Rollback current Transaction");
      wrapperConnection.rollback();
    }

    /**
     * Commit the statements of current transaction
     * @throws SQLException SQLException
     */
    protected void commit() throws SQLException
    {
      oLog.writeMessage("Commit current Transaction");
      wrapperConnection.commit();
    }
  }
}
