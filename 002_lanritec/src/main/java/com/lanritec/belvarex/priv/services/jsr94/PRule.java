package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;

import javax.rules.admin.Rule;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * JSR 94 compliance for the Rule interface
 *
 */
public class PRule implements Rule
{
	private static final long serialVersionUID = 7025363122014419304L;
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PRule.java 0 2019-10-10 14:59:50Z - $");
	private static final LogHelper oLog = new LogHelper(PRule.class);

	String fileName = null;

	String path = null;

	String content = null;

	String ruleType = null;

	String ruleName = null;

	String description = null;

	String pzInsKey = null;

	String ruleVersion = null;

	HashMap userProperties = null;

	public PRule()
	{
	}
	/**
	 * Copy constructor; userProperties is shared with the source, not copied.
	 */
	public PRule(PRule c) {
		fileName = c.fileName;
		path = c.path;
		content = c.content;
		ruleType = c.ruleType;
		ruleName = c.ruleName;
		description = c.description;
		pzInsKey = c.pzInsKey;
		ruleVersion = c.ruleVersion;
		userProperties = c.userProperties;
	}
	/**
	 * Rebuilds a rule from the rule element written by generateJSR94XML. Each double
	 * getNextSibling skips the whitespace text node between elements, so the input must keep that
	 * exact element order and its indentation text. A missing element or an empty element text
	 * other than the path causes a NullPointerException.
	 */
	protected PRule(Node root, int num, boolean isProd)
	{
		//Parse the XML to figure out the rule properties

		Node child = root.getFirstChild();

		//FileName
		child = child.getNextSibling();
		fileName = child.getFirstChild().getNodeValue();

		//RuleName
		child = child.getNextSibling();
		child = child.getNextSibling();
		ruleName = child.getFirstChild().getNodeValue();

		//Description
		child = child.getNextSibling();
		child = child.getNextSibling();
		description = child.getFirstChild().getNodeValue();

		//pzInsKey
		child = child.getNextSibling();
		child = child.getNextSibling();
		pzInsKey = child.getFirstChild().getNodeValue();

		child = child.getNextSibling();
		// For the first rule of a production set the path element is skipped and the path is
		// empty; otherwise the path is read from that element.
		if (num==1 && isProd) {
			path = "";
			child = child.getNextSibling();
			child = child.getNextSibling();
			child = child.getNextSibling();
			content = child.getFirstChild().getNodeValue();
		} else {
			child = child.getNextSibling();
			path = child.getFirstChild() == null ? "" : child.getFirstChild().getNodeValue();
			child = child.getNextSibling();
			child = child.getNextSibling();
			content = child.getFirstChild().getNodeValue();
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Rule info");
			oLog.debug("fileName "+ fileName);
			oLog.debug("ruleName "+ ruleName);
			oLog.debug("description "+ description);
			oLog.debug("pzInsKey "+ pzInsKey);
			oLog.debug("path "+ path);
		}

		// Parsed rules always start with an empty property map. A rule made with the no-argument
		// constructor has a null map, so getProperty and setProperty on it throw.
		userProperties = new HashMap();
	}

	/**
	 * getName()
	 * Gets the name of the rule
	 * @return Rule name
	 */
	public String getName()
	{
		return ruleName;
	}

	public String getRuleSetVersion()
	{
		return ruleVersion;
	}

	/**
	 * getDescription()
	 * Gets the description for the rule
	 * @return Rule description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * getProperty(Object nm)
	 * Get the value of a property associated with the rule.
	 * @param nm Property whose value is required
	 * @return Value of the property
	 */
	public Object getProperty(Object nm)
	{
		return userProperties.get(nm);
	}

	/**
	 * setProperty(Object nm, Object vl)
	 * Set name-value pairs of user-defined properties for this rule
	 * @param nm Name of the property to set
	 * @param vl Value of the property
	 */
	public void setProperty(Object nm, Object vl)
	{
		userProperties.put(nm, vl);
	}

	public String getPath()
	{
		return path;
	}

	public String getContent()
	{
		return content;
	}

	public String getRuleType() {
		return ruleType;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Splits the entry name on "/". For example, "a/b.xml" gives path "a" and fileName "b.xml",
	 * while "b.xml" gives an empty path and fileName "b.xml". Deeper levels beyond the second
	 * token are dropped.
	 */
	public void parseEntry(ZipEntry zipe, InputStream ruleData, int debugLevel)
		throws NoSuchElementException,
			SAXException,
			java.io.IOException,
			PRException
	{
		StringTokenizer np = new StringTokenizer(zipe.getName(), "/");
		if (debugLevel > 7) {
			System.out.println("Rule name " +  zipe.getName());
		}
		
		if (np.countTokens() == 1)
		{
			path = "";
			fileName = zipe.getName();
		}
		else
		{
			path = np.nextToken();
			if (np.hasMoreTokens())
				fileName = np.nextToken();
		}
		
		processEngineRuleXML(ruleData, debugLevel);	
	}
	
	protected void processEngineRuleXML(InputStream input, int debugLevel)
		throws SAXException, IOException, PRException
	{
		LinkedList lCnt = new LinkedList();
		LinkedList lCntLen = new LinkedList();
		int i;
		String pyCusPackage = null;
		String pyCusClass = null;
		String pyCusMethod = null;

		// The stream is read in 1024-char blocks. Each block gets a new array, because the list
		// keeps references to the arrays, and the matching count is stored because the last block
		// is usually partial.
		char data[] = new char[1024];
		InputStreamReader reader = new InputStreamReader(input);
		for (i = reader.read(data, 0, data.length);
			i != -1;
			i = reader.read(data, 0, data.length))
		{
			lCnt.add(data);
			lCntLen.add(IntegerPool.get(i));
			data = new char[1024];
		}

		content = "";
		for (i = 0; i < lCnt.size(); i++) {
			content = content
				+ new String(
					(char[]) lCnt.get(i),
					0,
					((Integer) lCntLen.get(i)).intValue());
		}

		// The text is re-encoded with the platform charset before parsing.
		InputSource source =
			new InputSource(new ByteArrayInputStream(content.getBytes()));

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

		//Parse the XML to figure out the rule properties
		Node root = doc.getDocumentElement().getFirstChild();
		root = root.getNextSibling();
		String pName;
		Node val;
		Node child;
		PropertyUtil prop;
		// Each property element holds a name element and a value element, separated by whitespace
		// text nodes. The root sibling step is done twice per property for the same reason.
		while (root != null)
		{
			prop = new PropertyUtil();
			child = root.getFirstChild();
			child = child.getNextSibling();
			pName = child.getFirstChild().getNodeValue();//property name
			child = child.getNextSibling();
			child = child.getNextSibling();
			val = child.getFirstChild();//property value
			prop.value = val;

			if (pName.equals("pxObjClass"))
			{
				ruleType = prop.value.getNodeValue();
				if (debugLevel > 8)
				{
					System.out.println("\tpxObjClass-\"" + ruleType + "\"");
				}
			}
			if (pName.equals("pxInsId"))
			{
				ruleName = prop.value.getNodeValue();
				if (debugLevel > 8)
				{
					System.out.println("\tpxInsId-\"" + ruleName+ "\"");
				}
			}
			if (pName.equals("pyLabel"))
			{
				description = prop.value.getNodeValue();
				if (debugLevel > 8)
				{
					System.out.println("\tpyLabel-\"" + description + "\"");
				}
			}
			if (pName.equals("pzInsKey"))
			{
				pzInsKey = prop.value.getNodeValue();
				if (debugLevel > 8)
				{
					System.out.println("\tpzInsKey-\"" + pzInsKey + "\"");
				}
			}
			if (pName.equals("pyRuleSetVersionID"))
			{
				ruleVersion = prop.value.getNodeValue();
				if (debugLevel > 8)
				{
					System.out.println("\tpyRuleSetVersionID-\"" + ruleVersion + "\"");
				}
			}
			if (pName.equals("pyCusPackage")) {
				pyCusPackage = prop.value.getNodeValue();
				if (debugLevel > 8)
				{
					System.out.println("\tpyCusPackage-\"" + pyCusPackage + "\"");
				}
			}
			if (pName.equals("pyCusClass")) {
				pyCusClass = prop.value.getNodeValue();
				if (debugLevel > 8)
				{
					System.out.println("\tpyCusClass-\"" + pyCusClass + "\"");
				}
			}
			if (pName.equals("pyCusMethod")) {
				pyCusMethod = prop.value.getNodeValue();
				if (debugLevel > 8)
				{
					System.out.println("\tpyCusMethod-\"" + pyCusMethod + "\"");
				}
			}
			root = root.getNextSibling();
			root = root.getNextSibling();
		}
		
		// ruleType must have been set by a pxObjClass property, or this throws
		// NullPointerException. For JSR 94 service rules the name becomes package!class!method; a
		// missing part appears as the text "null".
		if (ruleType.toLowerCase().equals("rule-service-jsr94")) {
			ruleName = pyCusPackage + "!" + pyCusClass + "!" + pyCusMethod;
		}

	}

	/**
	 * Writes the fields with XML markup characters escaped; the content is written unescaped in a
	 * CDATA section. Content that contains "]]>" would end the CDATA section early.
	 * The order written here is the order the Node constructor expects.
	 */
	public void generateJSR94XML(FileWriter out) throws IOException
	{
		//Generate the XML for this rule
		out.write("<rule>\n");
		out.write("<fileName>" + escapeXml(fileName) + "</fileName>\n");
		out.write("<ruleName>" + escapeXml(ruleName) + "</ruleName>\n");
		out.write("<Description>" + escapeXml(description) + "</Description>\n");
		out.write("<pzInsKey>" + escapeXml(pzInsKey) + "</pzInsKey>\n");
		out.write("<path>" + escapeXml(path) + "</path>\n");
		out.write("<contents><![CDATA[");
		out.write(content);
		out.write("]]></contents>\n");
		out.write("</rule>\n");
	}

	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
