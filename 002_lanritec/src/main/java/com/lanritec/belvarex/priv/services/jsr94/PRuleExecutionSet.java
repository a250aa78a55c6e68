package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetCreateException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * JSR 94 compliance for the RuleExecutionSet interface
 */
public class PRuleExecutionSet implements RuleExecutionSet
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PRuleExecutionSet.java 0 2019-10-10 14:59:50Z - $");
	private static final long serialVersionUID = -1303206006687892234L;
	private final static LogHelper oLog = new LogHelper(PRuleExecutionSet.class);

    PRExecutionSetMetadata metadata=null;
	HashMap userProperties=new HashMap();
	String objectFilter = "";
	LinkedList rules = null;
	/**
	 * Filled from the trailing key element, which holds three parts separated by "!".
	 */
	String dbKey[] = new String[3];;

	protected PRuleExecutionSet(Element root, Map properties)
		throws RuleExecutionSetCreateException
	{
		//Given an XML description of the ruleset, process its contents
		if (oLog.isDebugEnabled()) {
			oLog.debug("Constructor - Reading from element");
		}

		// Element input skips processInputStream, so userProperties keeps its initial empty map here.
		processInputXML(root.getFirstChild());
	}

	/**
	 * Loads the set description from a URL with caching off. Every failure is wrapped as
	 * RuleExecutionSetCreateException.
	 */
	protected PRuleExecutionSet(String URI, Map properties)
		throws RuleExecutionSetCreateException
	{
		//Given an URI open a connection to it and process XML returned from the URL
		if (oLog.isDebugEnabled()) {
			oLog.debug("Constructor - Reading from URI");
		}
		
		URL u = null;
		URLConnection uc = null;
		InputStream in = null;

		try
		{
			u = new URL(URI);
			uc = u.openConnection();
			uc.setUseCaches(false);

			in = uc.getInputStream();
			processInputStream(in);
		}
		catch (MalformedURLException e)
		{
			throw new RuleExecutionSetCreateException(e.getMessage(), e);
		}
		catch (IOException ioException)
		{
			throw new RuleExecutionSetCreateException(ioException.getMessage(), ioException);
		}
		catch (SAXException saxException)
		{
			throw new RuleExecutionSetCreateException(saxException.getMessage(), saxException);
		}
		catch (PRException prException)
		{
			throw new RuleExecutionSetCreateException(prException.getMessage(), prException);
		}
	}

	protected PRuleExecutionSet(InputStream input, Map properties)
		throws RuleExecutionSetCreateException
	{
		//Given an Inputstream process XML returned from the stream
		if (oLog.isDebugEnabled()) {
			oLog.debug("Constructor - Reading from input stream");
		}

		try
		{
			processInputStream(input);
		}
		catch (IOException ioException)
		{
			throw new RuleExecutionSetCreateException(ioException.getMessage(), ioException);
		}
		catch (SAXException saxException)
		{
			throw new RuleExecutionSetCreateException(saxException.getMessage(), saxException);
		}
		catch (PRException prException)
		{
			throw new RuleExecutionSetCreateException(prException.getMessage(), prException);
		}
	}

	protected PRuleExecutionSet(Reader reader, Map config)
		throws RuleExecutionSetCreateException
	{
		//Given an input reader process XML returned from the reader
		if (oLog.isDebugEnabled()) {
			oLog.debug("Constructor - Reading from character reader");
		}

		// Reads the whole reader into a string in 1024-char blocks, then parses it as characters.
		char data[] = new char[1024];
		LinkedList allData = new LinkedList();
		LinkedList allDataLen = new LinkedList();
		int i;

		try
		{
			for (i = reader.read(data, 0, data.length);
				i != -1;
				i = reader.read(data, 0, data.length))
			{
				allData.add(data);
				allDataLen.add(IntegerPool.get(i));
				data = new char[1024];
			}
		}
		catch (IOException e)
		{
			throw new RuleExecutionSetCreateException(e.getMessage(), e);
		}

		String buf = "";
		for (i = 0; i < allData.size(); i++)
		{
			buf += new String(
				(char[]) allData.get(i),
				0,
				((Integer) allDataLen.get(i)).intValue());
		}

		try
		{
			processInputSource(new InputSource(new StringReader(buf)));
		}
		catch (MalformedURLException e)
		{
			throw new RuleExecutionSetCreateException(e.getMessage(), e);
		}
		catch (IOException ioException)
		{
			throw new RuleExecutionSetCreateException(ioException.getMessage(), ioException);
		}
		catch (SAXException saxException)
		{
			throw new RuleExecutionSetCreateException(saxException.getMessage(), saxException);
		}
		catch (PRException prException)
		{
			throw new RuleExecutionSetCreateException(prException.getMessage(), prException);
		}
	}

	private void processInputStream(InputStream input) throws SAXException, IOException, PRException
	{
		processInputSource(new InputSource(input));
	}

	private void processInputSource(InputSource source) throws SAXException, IOException, PRException
	{
		if (oLog.isDebugEnabled()) {
			oLog.debug("Constructor - processing inputstream");
		}
		
		// Property map and rule list are reset on every parse.
		userProperties = new HashMap();
		rules = new LinkedList();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setExpandEntityReferences(false);

		DocumentBuilder db = null;
		try
		{
			db = dbf.newDocumentBuilder();
		}
		catch (Exception e)
		{
			String msg = "Couldn't create DOM parser instance";
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}
		// Never load external entities or DTDs
		db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

		Document doc = db.parse(source);
		processInputXML(doc.getDocumentElement().getFirstChild());
	}

	/**
	 * Reads the set header in a fixed order: rule count, name, description, version, then the
	 * production flag. Whitespace text nodes sit between the elements, hence the paired sibling
	 * steps.
	 */
	private void processInputXML(Node root)
	{
		if (oLog.isDebugEnabled()) {
			oLog.debug("Constructor - processing input xml");
		}
		
		String nm, ds, vs, isP, ks;
		int count;

		//Parse the XML to figure out the rule properties
		root = root.getNextSibling();
		// The count must be a decimal integer, or NumberFormatException escapes uncaught.
		count = Integer.parseInt(root.getFirstChild().getNodeValue());

		root = root.getNextSibling();
		root = root.getNextSibling();
		nm = root.getFirstChild().getNodeValue();

		root = root.getNextSibling();
		root = root.getNextSibling();
		ds = root.getFirstChild().getNodeValue();

		root = root.getNextSibling();
		root = root.getNextSibling();
		vs = root.getFirstChild().getNodeValue();

		root = root.getNextSibling();
		root = root.getNextSibling();
		isP = root.getFirstChild().getNodeValue();
		boolean isProd = false;
		// Only the exact text "yes" marks a production set.
		if (isP.equals("yes"))
			isProd = true;
		
		metadata=new PRExecutionSetMetadata(nm,ds, "", vs);
		root = root.getNextSibling();
		root = root.getNextSibling();

		rules = new LinkedList();
		int num = 0;
		// Stops at count rules or at the end of the siblings. If the siblings run out first, root
		// is null and the key read below throws.
		while (num < count && root != null)
		{
			num++;
			rules.add(new PRule(root, num, isProd));
			root = root.getNextSibling();
			root = root.getNextSibling();
		}

		ks = root.getFirstChild().getNodeValue();
		// The key needs at least three "!"-separated parts, or NoSuchElementException is thrown.
		// Extra parts are ignored.
		StringTokenizer st = new StringTokenizer(ks, "!");
		dbKey[0] = st.nextToken();
		dbKey[1] = st.nextToken();
		dbKey[2] = st.nextToken();

		// For example, the key "A!B!C" gives the URI "A.B.C".
		metadata.setURI(dbKey[0] + "." + dbKey[1] + "." +dbKey[2]);

	}

	/**
	 * getName()
	 * Gets the name for the ruleset
	 * @return Ruleset name
	 */
	public String getName()
	{
		return metadata.getName();
	}

	/**
	 * getDescription()
	 * Gets the description for the ruleset
	 * @return Ruleset description
	 */
	public String getDescription()
	{
		return metadata.getDescription();
	}

	/**
	 * getProperty(Object key)
	 * Get the value of a property associated with the ruleset.
	 * @param key Property whose value is required.
	 * @return Value of the property.
	 */
	public Object getProperty(Object key)
	{
		return userProperties.get(key);
	}

	/**
	 * setProperty(Object name, Object value)
	 * Set name-value pairs of user-defined properties for this rule set.
	 * @param name Name of the property to set.
	 * @param value Value of the property.
	 */
	public void setProperty(Object name, Object value)
	{
		userProperties.put(name, value);
	}

	/**
	 * setDefaultObjectFilter(String filter)
	 * Set the default ObjectFilter class name.
	 * @param filter Default filter class type to be set.
	 */
	public void setDefaultObjectFilter(String filter)
	{
		objectFilter = filter;
	}

	/**
	 * getDefaultObjectFilter()
	 * Get the default ObjectFilter class name set by the application.
	 * @return Name of the ObjectFilter class.
	 */
	public String getDefaultObjectFilter()
	{
		return objectFilter;
	}

	/**
	* getRules()
	* Get a collection of all the rule references contained in this ruleset.
	* @return A list of rule references in the ruleset.
	*/
	public List getRules()
	{
		return rules;
	}

	public String[] getDbKey()
	{
		return dbKey;
	}

	public String getVersion()
	{
		return metadata.getVersion();
	}

	public String getUri()
	{
		return metadata.getUri();
	}

}
