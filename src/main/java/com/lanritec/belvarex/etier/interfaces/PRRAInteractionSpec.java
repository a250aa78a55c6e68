/*
 * Describes one interaction with the resource adapter in JCA CCI terms. An implementation holds a
 * resource name and a function name, set through the two setters and read back through the two
 * getters, and a client passes it to Interaction.execute. Everything else is string constants:
 * resource kinds, command and file-I/O function names, logging levels, and map keys for
 * scheduling, node, file-I/O, listener and shared parameters. CCI's InteractionSpec extends
 * Serializable, so every implementation must keep its fields serializable.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.resource.cci.InteractionSpec;

/**
 * Interfaces are implicitly abstract, so this modifier has no effect on implementers.
 */
public abstract interface PRRAInteractionSpec 
    extends InteractionSpec
{
    
	// ---------------------------------------------------------------------------
    // Class Constants

    public static final String VERSION =
           "$Id: PRRAInteractionSpec.java,v 1.18 2006/04/28 18:11:02 devuser Exp $";
    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";
	
	
  // ResourceType
  public static final String PRRA_RESOURCE_TYPE                        = "ResourceType";
  /**
   * PRRA_RESOURCE_USAGE holds the string UsageDaemon, not Usage, so comparisons must use the
   * constant rather than a value guessed from its name.
   */
  public static final String PRRA_RESOURCE_ADAPTER                     = "Adapter";
  public static final String PRRA_RESOURCE_AGENT                       = "Agent";
  public static final String PRRA_RESOURCE_BATCH                       = "Batch";
  public static final String PRRA_RESOURCE_FILEIO                      = "FileIO";
  public static final String PRRA_RESOURCE_LISTENER                    = "Listener";
  public static final String PRRA_RESOURCE_USAGE                       = "UsageDaemon";
    
	// Available commands (via "Function" property)
	public static final String PRRA_FUNCTION_SHUTDOWN                    = "Shutdown";
	public static final String PRRA_FUNCTION_SET_LOGGING_LEVEL           = "SetLoggingLevel";
	public static final String PRRA_FUNCTION_EXECUTE                     = "Execute";
	public static final String PRRA_FUNCTION_CANCEL                      = "Cancel";

  // FILEIO
  public static final String PRRA_FILEIO_FUNCTION_NEWFILE              = "NewFile";
  /**
   * Several function names share their string with a parameter key below: LastModified, Length,
   * Available and Rename each appear twice. A value alone therefore cannot tell a function from a
   * parameter key.
   */
  public static final String PRRA_FILEIO_FUNCTION_DELETE               = "Delete";
  public static final String PRRA_FILEIO_FUNCTION_FILTER               = "Filter";
  public static final String PRRA_FILEIO_FUNCTION_LASTMODIFIED         = "LastModified";
  public static final String PRRA_FILEIO_FUNCTION_LENGTH               = "Length";
  public static final String PRRA_FILEIO_FUNCTION_LIST                 = "List";
  public static final String PRRA_FILEIO_FUNCTION_MAKEDIR              = "MakeDir";
  public static final String PRRA_FILEIO_FUNCTION_MAKEDIRS             = "MakeDirs";
  public static final String PRRA_FILEIO_FUNCTION_RENAME               = "Rename";
  /**
   * The input-stream functions sit together under IS_ constant names and the output-stream ones
   * under OS_ names. Only the two close functions carry that prefix in their value (ISClose and
   * OSClose); the rest use bare words such as Read or Flush.
   */
  public static final String PRRA_FILEIO_FUNCTION_IS_NEWSTREAM         = "NewIStream";
  public static final String PRRA_FILEIO_FUNCTION_IS_AVAILABLE         = "Available";
  public static final String PRRA_FILEIO_FUNCTION_IS_READ              = "Read";
  public static final String PRRA_FILEIO_FUNCTION_IS_CLOSE             = "ISClose";
  public static final String PRRA_FILEIO_FUNCTION_IS_MARK              = "Mark";
  public static final String PRRA_FILEIO_FUNCTION_IS_RESET             = "Reset";
  public static final String PRRA_FILEIO_FUNCTION_IS_SKIP              = "Skip";
  public static final String PRRA_FILEIO_FUNCTION_OS_NEWSTREAM         = "NewOStream";
  public static final String PRRA_FILEIO_FUNCTION_OS_CLOSE             = "OSClose";
  public static final String PRRA_FILEIO_FUNCTION_OS_FLUSH             = "Flush";
  public static final String PRRA_FILEIO_FUNCTION_OS_WRITE             = "Write";
	
  // Logging level parameters
  public static final String PRRA_LOGGING_LEVEL                        = "LOGGING_LEVEL";
  /**
   * The seven values are exactly the level names of java.util.logging.Level from SEVERE down to
   * FINEST, so Level.parse accepts each one. PRRA_LOGGING_LEVEL_WARN holds WARNING, not WARN.
   */
  public static final String PRRA_LOGGING_LEVEL_SEVERE                 = "SEVERE";
  public static final String PRRA_LOGGING_LEVEL_WARN                   = "WARNING";
  public static final String PRRA_LOGGING_LEVEL_INFO                   = "INFO";
  public static final String PRRA_LOGGING_LEVEL_CONFIG                 = "CONFIG";
  public static final String PRRA_LOGGING_LEVEL_FINE                   = "FINE";
  public static final String PRRA_LOGGING_LEVEL_FINER                  = "FINER";
  public static final String PRRA_LOGGING_LEVEL_FINEST                 = "FINEST";

    /**
     * Placing this among the constants does not matter in an interface. With getResourceName,
     * setResourceName and setFunctionName it makes the only four methods an implementer must
     * write, since CCI's InteractionSpec declares none.
     */
    public String getFunctionName();
	
	// Execution scheduling parameters
  public static final String PRRA_EXECUTION_PERIOD                     = "ExecutionPeriod";
  /**
   * These are keys only; the interface fixes no unit or type for the values stored under them.
   */
  public static final String PRRA_EXECUTION_DELAY                      = "ExecutionDelay";
	
    // Listener client id
  public static final String PRRA_CLIENT_ID                            = "ClientID";

    // NodeParameters
  public static final String PRRA_NODE_PARAMETER_USER_NAME             = "UserName";
  /**
   * UserName and Password are the same strings as the USERNAME and PASSWORD constants of both
   * stateful service homes.
   */
  public static final String PRRA_NODE_PARAMETER_PASSWORD              = "Password";
  public static final String PRRA_NODE_PARAMETER_NAMING_FACTORY        = "NamingFactory";
  public static final String PRRA_NODE_PARAMETER_PROVIDER_URL          = "ProviderURL";
  public static final String PRRA_NODE_PARAMETER_JMS_QUEUE             = "JMSQueue";
  public static final String PRRA_NODE_PARAMETER_JMS_CONNECTION_FACTORY= "JMSConnectionFactory";
  
  // FILEIO PARAMETERS

  public static final String PRRA_FILEIO_PARAMETER_PATHNAME              = "PathName";
  public static final String PRRA_FILEIO_PARAMETER_PARENT_PATHNAME       = "ParentPathName";
  public static final String PRRA_FILEIO_PARAMETER_FILE_HANDLE           = "FileHandle";
  public static final String PRRA_FILEIO_PARAMETER_FILTERDIR_HANDLE      = "DirHandle";
  public static final String PRRA_FILEIO_PARAMETER_FILE_DESCRIPTOR       = "FileDescriptor";
  public static final String PRRA_FILEIO_PARAMETER_FILE_LIST             = "FileList";
  public static final String PRRA_FILEIO_PARAMETER_FILE_NAME             = "FileName";
  public static final String PRRA_FILEIO_PARAMETER_LASTMODIFIED          = "LastModified";
  public static final String PRRA_FILEIO_PARAMETER_LENGTH                = "Length";
  /**
   * Holds Rename, not RenameTo, the same string as PRRA_FILEIO_FUNCTION_RENAME.
   */
  public static final String PRRA_FILEIO_PARAMETER_RENAMETO_HANDLE       = "Rename";
  public static final String PRRA_FILEIO_PARAMETER_IS_HANDLE             = "ISHandle";
  public static final String PRRA_FILEIO_PARAMETER_IS_AVAILABLE          = "Available";
  public static final String PRRA_FILEIO_PARAMETER_IS_MARKSUPPORTED      = "MarkSupported";
  public static final String PRRA_FILEIO_PARAMETER_IS_READ_LIMIT         = "ReadLimit";
  public static final String PRRA_FILEIO_PARAMETER_IS_SKIPBYTES          = "SkipBytes";
  public static final String PRRA_FILEIO_PARAMETER_OS_HANDLE             = "OSHandle";

  // Listener parameters
  public static final String PRRA_LISTENER_PARAMETER_USE_CMT             = "UseCMT";
  
  // Common parameters
  public static final String PRRA_FILEIO_PARAMETER_SUCCESS               = "OK";
  public static final String PRRA_FILEIO_PARAMETER_BUFFERSIZE            = "BufferSize";
  public static final String PRRA_FILEIO_PARAMETER_BUFFER                = "Buffer";

	// Resource and function name accessors
    public String getResourceName();
    public void setResourceName(String aResourceName);
    /**
     * Accepts any string; nothing here limits it to the PRRA_FUNCTION or PRRA_FILEIO_FUNCTION
     * values.
     */
    public void setFunctionName(String aFunctionName);
    
} // PRRAInteractionSpec
