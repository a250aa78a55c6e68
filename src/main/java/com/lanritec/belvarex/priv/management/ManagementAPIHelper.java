package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.Date;

/**
 * This helper class performs prescribed functionality for
 * BelvaRex Management APIs.
 */
public class ManagementAPIHelper
{

// Public Interface ------------------------------------------------------------

	/**
     * The copyright statement
     */
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Example Corp.";
    /**
     * The version information
     */
    public static final String VERSION = ModuleVersion.register(
        "$Id: ManagementAPIHelper.java 0 2019-10-10 14:59:46Z - $");

// Private Interface -----------------------------------------------------------

    /**
     * logging facility
     */
    private static final LogHelper oLog = new LogHelper(ManagementAPIHelper.class);

// XML tags and Constants

/** Standard XML header */
protected final static String XMLHEADER = "<?xml version=\"1.0\" ?>\n" ;

/** Standard Date element*/
public static final String DATE = "Date";

/** Standard Node Name element*/
public static final String NODE = "NodeName";

/** Standard Node ID element*/
public static final String NODEID = "NodeID";

/** Standard Error element */
protected static final String ERROR = "PRMBeanError";

/** Standard Entries element */
protected static final String ENTRIES = "Entries";

/** Standard Entry element */
protected static final String ENTRY = "Entry";

/** Standard Name element*/
public static final String NAME = "Name";

/** Standard Value element*/
protected static final String VALUE = "Value";

/** Standard Fatal Error element */
protected static final String FATALERROR = "FatalError";

/** Standard Status element */
protected static final String STATUS = "Status";

// Partial tags and constants
protected final static String LT = "<";
/**
 * These fragments are joined by the append helpers; element names are never escaped, only some
 * values are.
 */
protected final static String LTEND = "</";
protected final static String GT = ">";
protected final static String GTNL = ">\n";
protected final static String ELEND = "/>\n";
protected final static String SPACE = " ";
protected final static String QUOTE = "\"";
protected final static String EQQUOTE = "=\"";

/** Standard File element */
protected static final String FILE = "File";

/** Standard storage file URL locator */
protected static final String STORAGE = "file://diagnostic:/SystemManagement/";

/** Standard cache update attribute */
protected static final String UPDATECACHE = "UpdateCache";

/** comma separated values - .csv file extension */
protected static final String CSV = ".csv";

/** XML file extension */
protected static final String XML = ".xml";

/** Zip file extension */
protected static final String ZIP = ".zip";

/** Text file extension */
protected static final String TXT = ".txt";

/** File URL element */
protected static final String FILE_URL = "FileURL";

/** Storage location url */
protected static final String STORAGE_URL = "?path=/SystemManagement/";


/** the default initial string buffer size */
protected static final int    DEFAULT_INITIAL_BUFFER_SIZE       = 32768;

/**
 * Standard Setting element
 */
protected static final String SETTING = "Setting";

// Ostensible Constructor -------------------------------------------------------

/**
 * intitialize the string buffer with common XML beginning. By default
 * a new string buffer will be created with a size of 3000
 *
 * @param sb
 * @param topelement name of the top level element to be included in XML header
 * @return sb, or the new string buffer when sb is null
 */
protected static StringBuffer initialize( StringBuffer sb,
                                  String topelement  )
    {
        // default size
        return initialize ( sb, topelement, 3000 );
    }

/**
 * intitialize the string buffer with common XML beginning
 * Just pass in an xml element name, fill template with string buffer, and
 * call finish when done.
 *
 * @param sb
 * @param topelement name of the top level element to be included in XML header
 * @param size the size to initialize the string buffer to
 * @return sb, or the new string buffer when sb is null
 */
protected static StringBuffer initialize( StringBuffer sb,
                                  String        topelement,
                                  int           size )
  {
     // create string buffer
     if ( sb == null )
         sb = new StringBuffer( size );
     else
         sb.delete( 0, sb.length() );

     // get stuff used at top of xml output
     String hostname = null;
     // If the host name lookup fails, a fixed label is used so the header can still be built.
     try
      {
          hostname = java.net.InetAddress.getLocalHost().getHostName();
      }
     catch ( Exception e )
      {
          hostname = "Unknown Node Name";
      }

     // This default stays when the engine returns a null node.
     String sNodeID = "[ BelvaRex Not Initialized ]";
     try
      {
          // Get the Cluster-Node-ID
          PRNode prnHandle =(PRNode)BelvaRex.getEngine().getNode();
          if (prnHandle != null)
          {
              sNodeID = prnHandle.getNodeUniqueID();
          }
      }
     catch( Throwable iaEx )
      {
          // Any Throwable is caught, so a header is still produced while the engine is starting.
          sNodeID = "[ Failure obtaining Engine: " + iaEx.getMessage() + " ]";
      }

     // -- FORMAT OF RETURN XML --
     // <?xml version="1.0" ?>
     // <TAGNAME>
     //   <NodeName>Node-Name</NodeName>
     //   <NodeID>NodeID</NodeID>
     //   <Date>formatted date</Date>
     sb.append( XMLHEADER );
     // Opens the top element and leaves it open; finish must be called with the same name to close
     // it.
     appendElementStart( sb, topelement );
     appendSimpleElement( sb, NODE, hostname );
     appendSimpleElement( sb, NODEID, sNodeID );
     appendSimpleElement( sb, DATE, formatDate( new Date() ) );
     return sb;
  }

/**
 * add closing XML element information to the requested XML return String buffer
 *
 * @param sb
 * @param topelement
 */
protected static void finish( StringBuffer sb, String topelement )
  {
     appendElementEnd ( sb, topelement );
     return;
  }

/**
 * process an exception for Pega Mgmt API
 *
 * @param sb
 * @param msg
 * @param element
 * @return sb, or the new string buffer when sb is null
 */
protected static StringBuffer processException( StringBuffer sb, String msg, String element )
  {
     if ( sb != null )
         sb.delete( 0, sb.length() );
     else
         sb = new StringBuffer( 500 );

     sb.append( XMLHEADER );
     //
     // do not allow the 'element' name if the element = "FatalError" since
     // the outer element of the XML will also be 'FatalError'
     //
     // -- FORMAT OF RETURN XML --
     // <?xml version="1.0" ?>
     // <FatalError>
     // <PRMBeanError>fatal error while processing
     // com.lanritec.FooFactory.buildFooObject(java.io.InputStream, java.lang.String)
     // : com.lanritec.FooException: cannot find FOO named 'foo.baa'</PRMBeanError>
     // </FatalError>
     appendElementStart( sb, FATALERROR );
     // When the element name is FatalError, the duplicate prefix is dropped, so the message is not
     // repeated inside the outer element.
     if ( element.equalsIgnoreCase( FATALERROR) )
         appendSimpleElement( sb, ERROR, msg );
     else
         appendSimpleElement( sb, ERROR, element + " : " + msg );
     appendElementEnd( sb, FATALERROR );
     return sb;
  }

/**
 * process an exception for Pega Mgmt API
 *
 * @param msg
 * @return the message with included exception information
 */
public static String processFatalException( String msg, Throwable exception )
  {
      // Logs with the full exception. The stack trace is XML-encoded before it goes into the
      // element, and the message is encoded again in appendSimpleElement.
      oLog.error(msg, exception);

      // -- FORMAT OF RETURN XML --
      // <?xml version="1.0" ?>
      // <FatalError>
      // <PRMBeanError>fatal error while processing
      // com.lanritec.FooFactory.buildFooObject(java.io.InputStream, java.lang.String)
      // : com.lanritec.FooException: cannot find FOO named 'foo.baa'</PRMBeanError>
      // </FatalError>
      return processFatalException( StringUtils.concat( 0, msg, "\n",
                                      XMLUtils.encode( new StringBuffer(
                                          StackTrace.getStackTrace(
                                              exception ) ) ) ) );
  }

/**
 * process an exception for Pega Mgmt API
 *
 * @param msg
 * @return the message with included exception information
 */
public static String processFatalException( String msg )
  {
      // -- FORMAT OF RETURN XML --
      // <?xml version="1.0" ?>
      // <FatalError>
      // <PRMBeanError>fatal error while processing
      // com.lanritec.FooFactory.buildFooObject(java.io.InputStream, java.lang.String)
      // : com.lanritec.FooException: cannot find FOO named 'foo.baa'</PRMBeanError>
      // </FatalError>
      StringBuffer sb = StringBufferFactory.acquire( 500 );
      // Passing FATALERROR as the element name means the message goes in without an "element : "
      // prefix.
      processException( sb, msg, FATALERROR );
      // Returns the buffer to the factory; sb must not be used after this call.
      return StringBufferFactory.exchangeForString( sb );
  }

/**
 * append a simple element to the string buffer
 *
 * @param sb
 * @param element
 * @param value
 */
public static void appendSimpleElement( StringBuffer sb, String element, String value )
  {
    // A null value gives a self-closed element such as <MyElement/>, not an empty pair.
    if ( value == null ) {
      // -- FORMAT OF RETURN XML --
      // <MyElement/>
      sb.append(LT).append(element).append(ELEND);
      return;
    }

    // -- FORMAT OF RETURN XML --
    // <MyElement>Value found in Element</MyElement>
    sb.append( LT ).append( element ).append( GT );
    // The value is escaped here, unlike appendNonEncodedSimpleElement and the Object overload.
    sb.append( XMLUtils.encode(new StringBuffer(value))  );
    sb.append( LTEND ).append( element ).append( GTNL );
  }

  /**
   * append a simple element to the string buffer, but do not XML-encode the value
   *
   * @param sb
   * @param element
   * @param value
   */
  public static void appendNonEncodedSimpleElement(StringBuffer sb, String element, String value)
  {
    if ( value == null )
    {
        // -- FORMAT OF RETURN XML --
        // <MyElement/>
        sb.append(LT).append(element).append(ELEND);
        return;
    }

    // -- FORMAT OF RETURN XML --
    // <MyElement>Value found in Element</MyElement>
    sb.append( LT ).append( element ).append( GT );
    // Inserted as given; the caller must supply well-formed XML or text that needs no escaping.
    sb.append( value );
    sb.append( LTEND ).append( element ).append( GTNL );
  }

/**
 * append a simple element to the string buffer
 *
 * @param sb
 * @param element
 * @param value
 */
public static void appendSimpleElement( StringBuffer sb, String element, int value )
  {
    // -- FORMAT OF RETURN XML --
    // <MyElement>value</MyElement>
    sb.append( LT ).append( element ).append( GT );
    sb.append( value );
    sb.append( LTEND ).append( element ).append( GTNL );
  }

/**
 * append a simple element to the string buffer
 *
 * @param sb
 * @param element
 * @param value
 */
public static void appendSimpleElement( StringBuffer sb, String element, float value )
  {
    // -- FORMAT OF RETURN XML --
    // <MyElement>0.5</MyElement>
    sb.append( LT ).append( element ).append( GT );
    sb.append( value );
    sb.append( LTEND ).append( element ).append( GTNL );
  }

/**
 * append a simple element to the string buffer
 *
 * @param sb
 * @param element
 * @param value
 */
public static void appendSimpleElement( StringBuffer sb, String element, long value )
  {
    // -- FORMAT OF RETURN XML --
    // <MyElement>8976892328983</MyElement>
    sb.append( LT ).append( element ).append( GT );
    sb.append( value );
    sb.append( LTEND ).append( element ).append( GTNL );
  }

/**
 * append a simple element to the string buffer
 *
 * @param sb
 * @param element
 * @param value
 */
public static void appendSimpleElement( StringBuffer sb, String element, boolean value )
  {
    // -- FORMAT OF RETURN XML --
    // <MyElement>true</MyElement>
    sb.append( LT ).append( element ).append( GT );
    sb.append( Boolean.toString(value) );
    sb.append( LTEND ).append( element ).append( GTNL );
  }

/**
 * append a simple element to the string buffer
 * no escapes done
 *
 * @param sb
 * @param element
 * @param value
 */
public static void appendSimpleElement( StringBuffer sb, String element, Object value )
  {
    // -- FORMAT OF RETURN XML --
    // <MyElement>value</MyElement>
    sb.append( LT ).append( element ).append( GT );
    // Uses String.valueOf semantics, so a null value becomes the text "null" and markup characters
    // are not escaped.
    sb.append( value );
    sb.append( LTEND ).append( element ).append( GTNL );
  }

/**
 * append an element start to the string buffer
 *
 * @param sb
 * @param element
 */
public static void appendElementStart( StringBuffer sb, String element )
  {
    // -- FORMAT OF RETURN XML --
    // <MyElement>
    sb.append( LT ).append( element ).append( GTNL );
  }

/**
 * append an element end to the string buffer
 *
 * @param sb
 * @param element
 */
public static void appendElementEnd( StringBuffer sb, String element )
  {
    // -- FORMAT OF RETURN XML --
    // </MyElement>
    sb.append( LTEND ).append( element ).append( GTNL );
  }

    /**
     * append an element with attributes start to the string buffer.  Do NOT
     * use this begin and end element for an empty XML element.  This function
     * should be followed by a call to appendAttribute, then finally
     * appendElementWithAttsEnd().  Use this method when you need to append
     * one or more attributes to an XML element.
     *
     * @param sb
     * @param element
     */
    public static void appendElementWithAtts( StringBuffer sb, String element )
    {
        // -- FORMAT OF RETURN XML --
        // <MyElement
        sb.append( LT ).append( element );
    }

/**
 * append an attribute to the string buffer
 *
 * @param sb
 * @param attr
 * @param value
 */
public static void appendAttribute( StringBuffer sb, String attr, String value )
  {
    // -- FORMAT OF RETURN XML --
    //  attr="value"
    sb.append(SPACE).append(attr).append(EQQUOTE);
    // A null value becomes an empty attribute, attr="".
    if ( value == null )
        sb.append( "" );
    else
        sb.append( XMLUtils.encode( new StringBuffer( value ) ) );
    sb.append( QUOTE );
  }

/**
 * append an attribute to the string buffer
 *
 * @param sb
 * @param attr
 * @param value
 */
public static void appendAttribute( StringBuffer sb, String attr, int value )
  {
    // -- FORMAT OF RETURN XML --
    //  attr="value"
    sb.append(SPACE).append(attr).append(EQQUOTE);
    sb.append( value );
    sb.append( QUOTE );
  }

    /**
     * closing off an element with attributes start in the string buffer.
     *
     * @param sb
     */
    public static void appendElementWithAttsEnd(StringBuffer sb)
    {
        // -- FORMAT OF RETURN XML --
        // <MyElement Att="attvalue"/>
        sb.append( ELEND );
    }

    /**
     * close an element start with attributes in the string buffer
     *
     * @param sb
     */
    public static void appendElementGTNL(StringBuffer sb)
    {
        // -- FORMAT OF RETURN XML --
        // <MyElement Att="attvalue">
        sb.append( GTNL );
    }

// Exported Utility Functions --------------------------------------------------

  /**
   * Return a formatted String of this Date given the specified Date
   *
   * @param aDate
   * @return String the formatted date
   */
  public static String formatDate( Date aDate )
    {
      // A null date gives "" rather than throwing.
      Date date = aDate;

      // if date is null return empty string
      if ( date == null )
          return "";

      // Uses the default locale and time zone of the JVM, so the output depends on the node.
      return ( DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.LONG ).format( date ) );
    }

/**
 * Creates an initialized a PRWriter instance, writing to the specified file in
 * UTF8.
 *
 * @param aFilename the name of file in output report directory
 * @exception PRException
 */
public static PRWriter createPRWriter( String aFilename )
                                throws PRException
    {
        // Any failure while loading the class, calling its constructor, or opening the writer is
        // wrapped as PRException.
        try
        {
            // Create the PRFileInternal instance through reflection.
            Class fileInternal     = Class.forName("com.lanritec.belvarex.util.PRFileInternal");
            // The class must have a public constructor that takes a single String, the file name.
            Constructor constructor = fileInternal.getConstructor(new Class[] { String.class } );
            PRFile prFile       = (PRFile)constructor.newInstance(new Object[] { aFilename } );

            // Writes in UTF-8.
            PRWriter prWriter = new PRWriter(prFile, "UTF8");
            return prWriter;

        }
        // All of these exceptions are just wrapped as PRException.
        catch (Exception e)
        {
            throw new PRException("Exception creating output report file",  e);
        }
    }

    /**
     * Same lookup and fallback as the header in initialize.
     */
    public static String getNodeName()
    {
        String hostname = null;
        try
         {
             hostname = java.net.InetAddress.getLocalHost().getHostName();
         }
        catch ( Exception e )
         {
             hostname = "Unknown Node Name";
         }

        return hostname;
    }

    /**
     * Same lookup and fallback as initialize; any Throwable becomes a bracketed message instead of
     * an ID.
     */
    public static String getNodeId()
    {
        String sNodeID = "[ BelvaRex Not Initialized ]";
        try
         {
             // Get the Cluster-Node-ID
             PRNode prnHandle =(PRNode)BelvaRex.getEngine().getNode();
             if (prnHandle != null)
             {
                 sNodeID = prnHandle.getNodeUniqueID();
             }
         }
        catch( Throwable iaEx )
         {
             sNodeID = "[ Failure obtaining Engine: " + iaEx.getMessage() + " ]";
         }

        return sNodeID;
    }


}
