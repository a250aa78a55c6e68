/*
 * Shared string constants and two pairs of accessors for interaction specifications, built on the
 * connector InteractionSpec type. The constants fall into groups: resource kinds and keys,
 * function names, logging level values, scheduling keys, parameter keys and one connection state.
 * Implementations carry a function name and a resource name through the accessors, and nothing
 * here checks that those hold any listed value.
 */
package com.lanritec.belvarex.internal.etier.interfaces;

import javax.resource.cci.InteractionSpec;

/**
 * This is super class which contains the constants
 * which are used by all Interaction Specifications
 *
 */

public interface PRRAInteractionSpec extends InteractionSpec
{
   /**
    * Fields of an interface are implicitly public, static and final, so each String here is a
    * compile-time constant that gets inlined into every class reading it; after changing a value,
    * those classes must be rebuilt too.
    */
   public static final String    VERSION                 = "$Id: PRRAInteractionSpec.java 0 2024-03-15 20:51:47Z - $";

   public static final String    PRRA_RESOURCE_TYPE                        = "ResourceType";
   public static final String    PRRA_RESOURCE_ACKREQUIRED                 = "ACK_REQUIRED";
   
   /**
    * Resource kind values are upper case, unlike the mixed-case function names, and String
    * equality is case-sensitive, so a match must use the exact spelling.
    */
   public static final String    PRRA_RESOURCE_ADAPTER                     = "RESOURCE_ADAPTER";
   public static final String    PRRA_RESOURCE_FILEIO                      = "FILEIO";
   
   /**
    * Constants describing interaction specification functions
    */
   public static final String    PRRA_FUNCTION_SHUTDOWN                    = "Shutdown";
   public static final String    PRRA_FUNCTION_SET_LOGGING_LEVEL           = "SetLoggingLevel";
   public static final String    PRRA_FUNCTION_ACKNOWLEDGEMDB              = "AcknowledgeMDB";
   public static final String    PRRA_FUNCTION_EXECUTE                     = "Execute";
   public static final String    PRRA_FUNCTION_CANCEL                      = "Cancel";
   /**
    * The value is Initialize, not a word built from the constant's name, so compare against the
    * constant and not a literal guessed from the name.
    */
   public static final String    PRRA_FUNCTION_REINITIALIZE                = "Initialize";
   public static final String    PRRA_FILEIO_FUNCTION_NEWFILE              = "NewFile";
   public static final String    PRRA_FILEIO_FUNCTION_DELETE               = "Delete";
   public static final String    PRRA_FILEIO_FUNCTION_FILTER               = "Filter";
   /**
    * LastModified is also a parameter key below, and Length, Available and Rename repeat the same
    * way, so a value alone cannot say whether it names a function or a parameter; the lookup's
    * context decides.
    */
   public static final String    PRRA_FILEIO_FUNCTION_LASTMODIFIED         = "LastModified";
   public static final String    PRRA_FILEIO_FUNCTION_SETLASTMODIFIED      = "SetLastModified";
   public static final String    PRRA_FILEIO_FUNCTION_LENGTH               = "Length";
   public static final String    PRRA_FILEIO_FUNCTION_LIST                 = "List";
   public static final String    PRRA_FILEIO_FUNCTION_MAKEDIR              = "MakeDir";
   public static final String    PRRA_FILEIO_FUNCTION_MAKEDIRS             = "MakeDirs";
   public static final String    PRRA_FILEIO_FUNCTION_RENAME               = "Rename";
   /**
    * Among the input stream operations only the close carries a stream prefix in its value,
    * ISClose, which keeps it apart from OSClose, while Read and Write have no prefix.
    */
   public static final String    PRRA_FILEIO_FUNCTION_IS_NEWSTREAM         = "NewIStream";
   public static final String    PRRA_FILEIO_FUNCTION_IS_AVAILABLE         = "Available";
   public static final String    PRRA_FILEIO_FUNCTION_IS_READ              = "Read";
   public static final String    PRRA_FILEIO_FUNCTION_IS_CLOSE             = "ISClose";
   public static final String    PRRA_FILEIO_FUNCTION_IS_MARK              = "Mark";
   public static final String    PRRA_FILEIO_FUNCTION_IS_RESET             = "Reset";
   public static final String    PRRA_FILEIO_FUNCTION_IS_SKIP              = "Skip";
   public static final String    PRRA_FILEIO_FUNCTION_OS_NEWSTREAM         = "NewOStream";
   public static final String    PRRA_FILEIO_FUNCTION_OS_CLOSE             = "OSClose";
   public static final String    PRRA_FILEIO_FUNCTION_OS_FLUSH             = "Flush";
   public static final String    PRRA_FILEIO_FUNCTION_OS_WRITE             = "Write";
   public static final String    PRRA_FILEIO_FUNCTION_OS_APPEND            = "Append";

   /**
    * Constants defining PRRA Node Parameters
    */
   public static final String    PRRA_LOGGING_LEVEL                        = "LOGGING_LEVEL";
   
   /**
    * These values use the java.util.logging level spellings, so the warning constant holds WARNING
    * and not WARN.
    */
   public static final String    PRRA_LOGGING_LEVEL_SEVERE                 = "SEVERE";
   public static final String    PRRA_LOGGING_LEVEL_WARN                   = "WARNING";
   public static final String    PRRA_LOGGING_LEVEL_INFO                   = "INFO";
   public static final String    PRRA_LOGGING_LEVEL_CONFIG                 = "CONFIG";
   public static final String    PRRA_LOGGING_LEVEL_FINE                   = "FINE";
   public static final String    PRRA_LOGGING_LEVEL_FINER                  = "FINER";
   public static final String    PRRA_LOGGING_LEVEL_FINEST                 = "FINEST";
   
   /**
    * The scheduling keys come as a plain period and delay plus InMillis variants, with the time
    * unit in its own key and a second key, ExecutionTimeUnitNew.
    */
   public static final String    PRRA_EXECUTION_PERIOD                     = "ExecutionPeriod";
   public static final String    PRRA_EXECUTION_DELAY                      = "ExecutionDelay";
   public static final String    PRRA_EXECUTION_PERIOD_IN_MILLIS           = "ExecutionPeriodInMillis";
   public static final String    PRRA_EXECUTION_DELAY_IN_MILLIS            = "ExecutionDelayInMillis";
   public static final String    PRRA_EXECUTION_TIME_UNIT                  = "ExecutionTimeUnit";
   public static final String    PRRA_EXECUTION_TIME_UNIT_NEW              = "ExecutionTimeUnitNew";
   
   public static final String    PRRA_STARTUP_LOAD_ACTION                  = "StartupLoadAction";
         
   /**
    * Constants describing interaction specification parameters
    */
   public static final String    PRRA_CLIENT_ID                            = "ClientID";
   /**
    * These are key names only; the Password constant is a parameter key, not a credential value.
    */
   public static final String    PRRA_SYSTEM_NODE_ID                       = "NodeID";
   public static final String    PRRA_SYSTEM_NODE_NAME                     = "NodeName";
   public static final String    PRRA_NODE_PARAMETER_USER_NAME             = "UserName";
   public static final String    PRRA_NODE_PARAMETER_PASSWORD              = "Password";
   public static final String    PRRA_NODE_PARAMETER_NAMING_FACTORY        = "NamingFactory";
   public static final String    PRRA_NODE_PARAMETER_PROVIDER_URL          = "ProviderURL";
   public static final String    PRRA_NODE_PARAMETER_JMS_QUEUE             = "JMSQueue";
   public static final String    PRRA_NODE_PARAMETER_JMS_CONNECTION_FACTORY = "JMSConnectionFactory";
   public static final String    PRRA_FILEIO_PARAMETER_PATHNAME            = "PathName";
   public static final String    PRRA_FILEIO_PARAMETER_PARENT_PATHNAME     = "ParentPathName";
   public static final String    PRRA_FILEIO_PARAMETER_FILE_HANDLE         = "FileHandle";
   public static final String    PRRA_FILEIO_PARAMETER_FILTERDIR_HANDLE    = "DirHandle";
   public static final String    PRRA_FILEIO_PARAMETER_FILE_DESCRIPTOR     = "FileDescriptor";
   public static final String    PRRA_FILEIO_PARAMETER_FILE_LIST           = "FileList";
   public static final String    PRRA_FILEIO_PARAMETER_FILE_NAME           = "FileName";
   public static final String    PRRA_FILEIO_PARAMETER_LASTMODIFIED        = "LastModified";
   public static final String    PRRA_FILEIO_PARAMETER_LENGTH              = "Length";
   public static final String    PRRA_FILEIO_PARAMETER_RENAMETO_HANDLE     = "Rename";
   public static final String    PRRA_FILEIO_PARAMETER_IS_HANDLE           = "ISHandle";
   public static final String    PRRA_FILEIO_PARAMETER_IS_AVAILABLE        = "Available";
   public static final String    PRRA_FILEIO_PARAMETER_IS_MARKSUPPORTED    = "MarkSupported";
   public static final String    PRRA_FILEIO_PARAMETER_IS_READ_LIMIT       = "ReadLimit";
   public static final String    PRRA_FILEIO_PARAMETER_IS_SKIPBYTES        = "SkipBytes";
   public static final String    PRRA_FILEIO_PARAMETER_OS_HANDLE  = "OSHandle";
   public static final String    PRRA_LISTENER_PARAMETER_USE_CMT           = "UseCMT";
   /**
    * Unlike the keys around it, this value is the short status-like string OK.
    */
   public static final String    PRRA_FILEIO_PARAMETER_SUCCESS             = "OK";
   public static final String PRRA_FILEIO_PARAMETER_BUFFERSIZE             = "BufferSize";
   public static final String PRRA_FILEIO_PARAMETER_BUFFER                 = "Buffer";
   
   /**
    * Connection State information
    */
   public static final String    PRRA_CONNECTION_DESTROYED                 = "DESTROYED";

    /**
     * The connector InteractionSpec type extends Serializable, so implementing classes are
     * serialized with these string properties; the function name is not restricted to the
     * constants above.
     */
    public String getFunctionName();
    public void setFunctionName(String name);
    /**
     * No rule ties the resource name to the function name, so the setters may be called in either
     * order.
     */
    public String getResourceName();
    public void setResourceName(String resourceName);
}
