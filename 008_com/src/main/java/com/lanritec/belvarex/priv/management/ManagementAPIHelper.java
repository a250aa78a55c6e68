/*
 * Builds management XML responses in StringBuffers using plain string appends. initialize creates
 * or empties a buffer, writes the XML header and opens a top element, then adds the host name,
 * node ID and current date. Callers add more content with the append helpers and close the
 * document with finish, using the same top element name. processException and the
 * processFatalException overloads instead replace the buffer's content with a single FatalError
 * document that holds the message. Text values are appended as given; only the stack trace in the
 * Throwable overload is passed through XMLUtils.encode.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;

/**
 * Some helper functions to build the XML responses
 */
public class ManagementAPIHelper
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ManagementAPIHelper.java,v 1.24 2007/02/20 21:51:40 devuser Exp $");
	private static final LogHelper oLog = new LogHelper(ManagementAPIHelper.class);

	protected static final String XMLHEADER = "<?xml version=\"1.0\" ?>\n";
	protected static final String DATE = "Date";
	protected static final String NODE = "NodeName";
	protected static final String NODEID = "NodeID";
	protected static final String ERROR = "PRMBeanError";
	protected static final String ENTRIES = "Entries";
	protected static final String ENTRY = "Entry";
	protected static final String NAME = "Name";
	protected static final String VALUE = "Value";
	protected static final String FATALERROR = "FatalError";
	protected static final String STATUS = "Status";
	protected static final String REPORT_DIR = "ServiceExport";
	protected static final String LT = "<";
	protected static final String LTEND = "</";
	protected static final String GT = ">";
	protected static final String GTNL = ">\n";
	protected static final String ELEND = "/>\n";
	protected static final String SPACE = " ";
	protected static final String QUOTE = "\"";
	protected static final String EQQUOTE = "=\"";
	protected static final String FILE = "File";
	protected static final String STORAGE = "file://diagnostic:/SystemManagement/";
	protected static final String CSV = ".csv";
	protected static final String XML = ".xml";
	protected static final String ZIP = ".zip";
	protected static final String TXT = ".txt";
	protected static final String FILE_URL = "FileURL";
	protected static final String STORAGE_URL = "?path=/SystemManagement/";
	/**
	 * Capacity given to the buffer that initialize creates when the caller passes none.
	 */
	protected static final int DEFAULT_INITIAL_BUFFER_SIZE=3000;
	protected static final String SETTING = "Setting";

	/**
	 * Initialize the response XML with the header and some common
	 * fields such as timestamp and some node information.
	 */
	protected static StringBuffer initialize (StringBuffer sb, String topelement)
	{
	    // The size argument only matters when sb is null, because an existing buffer is emptied
	    // and reused.
	    return initialize(sb, topelement, DEFAULT_INITIAL_BUFFER_SIZE);
	}

	protected static StringBuffer initialize (StringBuffer sb, String topelement, int initialBufferSize)
	{
	    // Emptying a reused buffer ensures nothing written earlier comes before the XML header.
	    if (sb == null)
	    {
	        sb = new StringBuffer (initialBufferSize);
	    }
	    else
	    {
	        sb.delete (0, sb.length());
	    }

	    String hostname = null;
	    try
	    {
	    	// Any failure looking up the local host falls back to a fixed placeholder, so the
	    	// response is still built.
	    	hostname = InetAddress.getLocalHost().getHostName();
	    }
	    catch(Exception e)
	    {
	    	hostname = "Unknown Node Name";
	    }

        // This placeholder is kept when the engine returns a null node, so the NodeID element is
        // always written.
        String sNodeID = "[ BelvaRex Not Initialized ]";

        try
        {
          // Null-check the PRNode which could possibly be "null" if the node isn't fully initialized
          PRNode prnHandle = BelvaRex.getEngine().getNode();
          if (prnHandle != null)
          {
            sNodeID = prnHandle.getNodeUniqueID();
          }
        }
        catch (IllegalAccessException iaEx)
        {
          // Only these two exceptions are caught here, and this one's message is embedded in the
          // node ID text; any other exception from getEngine propagates to the caller.
          sNodeID = "[ Failure obtaining Engine: " + iaEx.getMessage() + " ]";
        }
        catch (ClassNotFoundException cnfEx)
        {
          sNodeID = "[ Invalid Classpath -- Bad installation? ]";
        }

	    // The top element is left open; the caller must close it with finish, passing the same
	    // name.
	    sb.append (XMLHEADER);
	    appendElementStart (sb, topelement);

	    appendSimpleElement (sb, NODE, hostname);
        appendSimpleElement (sb, NODEID, sNodeID);
	    appendSimpleElement (sb, DATE, formatDate(new Date()));
	    return sb;
	}

	/**
	 * Appends only the closing tag, so any elements the caller opened inside the top element must
	 * already be closed.
	 */
	protected static void finish (StringBuffer sb, String topelement)
	{
		appendElementEnd (sb, topelement);
	}

	/**
	 * Wraps the exception so the client can parse it out. This is only meant to be used
	 * for fatal errors, ie: invalid inputs or unexpected problems.
	 */
	protected static StringBuffer processException(StringBuffer sb, String msg, String element)
	{
		// Like initialize, this reuses and clears a given buffer or creates a new one with a
		// capacity of 500.
		if (sb != null)
		{
			sb.delete (0, sb.length());
		}
		else
		{
			sb = new StringBuffer (500);
		}


		sb.append (XMLHEADER);
		appendElementStart (sb, ManagementAPIHelper.FATALERROR);
		// element must not be null. When it equals FATALERROR, ignoring case, the message stands
		// alone; otherwise the name is used as a prefix. For example, element "Status" with msg
		// "bad input" gives "Status : bad input".
		if(element.equalsIgnoreCase(ManagementAPIHelper.FATALERROR))
		{
			appendSimpleElement (sb, ManagementAPIHelper.ERROR, msg);
		}
		else
		{
			appendSimpleElement (sb, ManagementAPIHelper.ERROR, element +" : "+msg);
		}
		appendElementEnd (sb, ManagementAPIHelper.FATALERROR);
		return sb;
	}

	/**
	 * Logs a fatal-type exception and returns it as an XML error response,
	 * including the encoded stack trace.
	 */
	public static String processFatalException(String msg, Throwable t)
	{
	    // The throwable is logged before the response is built. The encoded stack trace follows
	    // the message after a newline, and the combined text goes to the single-argument overload.
	    oLog.error(msg, t);
	    return processFatalException(StringUtils.concat(0, msg, "\n", XMLUtils.encode (new StringBuffer(StackTrace.getStackTrace(t)))));
	}

	public static String processFatalException(String msg)
	{
		// The buffer comes from StringBufferFactory and is turned into the returned string through
		// the same factory.
		StringBuffer sb = StringBufferFactory.acquire(500); //Give plenty of room
		processException(sb, msg, FATALERROR);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Writes the element, its value and its closing tag, then a newline. The value is not escaped,
	 * so callers must encode text that may contain markup characters.
	 */
	public static void appendSimpleElement (StringBuffer sb, String element, String value)
	{
		sb.append (LT);
		sb.append (element);
		sb.append (GT);
		sb.append (value);
		sb.append (LTEND);
		sb.append (element);
		sb.append (GTNL);
	}

	/**
	 * Numbers use their standard text form; for example, element "Count" with 42 gives
	 * <Count>42</Count>.
	 */
	public static void appendSimpleElement (StringBuffer sb, String element, int value)
	{
		sb.append (LT);
		sb.append (element);
		sb.append (GT);
		sb.append (value);
		sb.append (LTEND);
		sb.append (element);
		sb.append (GTNL);
	}

	public static void appendSimpleElement (StringBuffer sb, String element, float value)
	{
		sb.append (LT);
		sb.append (element);
		sb.append (GT);
		sb.append (value);
		sb.append (LTEND);
		sb.append (element);
		sb.append (GTNL);
	}

	public static void appendSimpleElement (StringBuffer sb, String element, long value)
	{
		sb.append (LT);
		sb.append (element);
		sb.append (GT);
		sb.append (value);
		sb.append (LTEND);
		sb.append (element);
		sb.append (GTNL);
	}

	public static void appendSimpleElement (StringBuffer sb, String element, boolean value)
	{
		sb.append (LT);
		sb.append (element);
		sb.append (GT);
		sb.append (Boolean.toString(value));
		sb.append (LTEND);
		sb.append (element);
		sb.append (GTNL);
	}

	/**
	 * StringBuffer.append(Object) writes the text "null" for a null value.
	 */
	public static void appendSimpleElement (StringBuffer sb, String element, Object value)
	{
		sb.append (LT);
		sb.append (element);
		sb.append (GT);
		sb.append (value);
		sb.append (LTEND);
		sb.append (element);
		sb.append (GTNL);
	}

	/**
	 * Writes only the opening tag and a newline; pair each call with appendElementEnd.
	 */
	public static void appendElementStart (StringBuffer sb, String element)
	{
		sb.append (LT);
		sb.append (element);
		sb.append (GTNL);
	}

	public static void appendElementEnd (StringBuffer sb, String element)
	{
		sb.append (LTEND);
		sb.append (element);
		sb.append (GTNL);
	}

	/**
	 * Leaves the start tag open for appendAttribute calls. Close it with appendElementWithAttsEnd
	 * for an empty element, or with appendElementGTNL before adding content. For example, the
	 * sequence File, Name="a.csv" and then the end call gives <File Name="a.csv"/>.
	 */
	public static void appendElementWithAtts(StringBuffer sb, String element)
	{
		sb.append (LT);
		sb.append (element);
	}

	public static void appendAttribute(StringBuffer sb, String attr, String val)
	{
		// Each attribute is preceded by a space and its value is wrapped in double quotes. A value
		// containing a double quote would therefore end the attribute early.
		sb.append (SPACE);
		sb.append (attr);
		sb.append (EQQUOTE);
		sb.append (val);
		sb.append (QUOTE);
	}

	public static void appendAttribute(StringBuffer sb, String attr, int val)
	{
		sb.append (SPACE);
		sb.append (attr);
		sb.append (EQQUOTE);
		sb.append (val);
		sb.append (QUOTE);
	}

	public static void appendElementWithAttsEnd(StringBuffer sb)
	{
		sb.append (ELEND);
	}

	public static void appendElementGTNL(StringBuffer sb)
	{
		sb.append (GTNL);
	}

	public static String formatDate(Date aDate)
	{
		Date date = aDate;
		// A null date produces an empty string, so the element written with it has no text.
		if (date == null)
			return "";
		// A new formatter is created on each call, using the LONG date and time styles of the
		// default locale and time zone.
		return DateFormat.getDateTimeInstance (DateFormat.LONG, DateFormat.LONG).format(date);
	}

	/**
	 * Custom BelvaRex implementation of a filewriter that works with BelvaRex file systems
	 */
	protected static PRWriter createPRWriter(String aFilename)
		throws PRException
	{
		PRWriter pw = null;
		try
		{
			// The file is opened with UTF8 encoding. Any exception from the constructor is
			// rethrown as a PRException that keeps the original as its cause.
			pw = new PRWriter(aFilename, "UTF8");
		}
		catch (Exception e)
		{
			throw new PRException ("Exception creating output report file", e);
		}
		return pw;
	}
}
