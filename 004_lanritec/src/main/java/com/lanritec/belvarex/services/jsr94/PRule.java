package com.lanritec.belvarex.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
  Represents the rule information in the RES XML file
*/

public class PRule implements javax.rules.admin.Rule {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRule.java,v 1.10 2007/01/22 22:08:15 devuser Exp $");
  

  // Fields
  

  /// file name of the rule as read from rule/fileName
  String fileName = null;
  
  /// the rule "path" (actually, only the name of the folder in the import jar file)
  String path = null;
  
  /// the rule content as read from the XML field rule/contents
  String content = null;
  
  /// the rule type - pxObjClass
  String ruleType = null;
  
  /// internal representation for rule name - pxInsId
  String ruleName = null;

  /// rule description - pyLabel
  String description = null;

  /// instance key - pzInsKey
  String pzInsKey = null;

  /// rule set version
  String ruleVersion = null;

  /// user/custom properties
  HashMap userProperties = null;

  
  // Constructors

  /** Dummy constructor */ 
  protected PRule() {
    userProperties = new HashMap();
    }


  /** Copy constructor */ 
  protected PRule(PRule from) {
    fileName = from.fileName;
    path = from.path;
    content = from.content;
    ruleType = from.ruleType;
    ruleName = from.ruleName;
    description = from.description;
    pzInsKey = from.pzInsKey;
    ruleVersion = from.ruleVersion;
    userProperties = from.userProperties;
  }
    

  /**
   * Constructor used when parsing from RES
   */ 
  protected PRule (Node ruleNode, int ruleNum, boolean isProd) {

	  // process the node entries below <rule>
	  
	  Node o = ruleNode.getFirstChild();
	  // DOM child lists alternate whitespace text nodes and elements, so each getNextSibling pair
	  // skips a text node; the first child is the whitespace before <fileName>.
	  Node field = o.getNextSibling();
	  fileName = field.getFirstChild().getNodeValue();	  	  

	  // Two steps per field: one over the whitespace text node, one onto the next element. Any
	  // change to the element order or to indentation in the RES file shifts every later read.
	  field = field.getNextSibling();
	  field = field.getNextSibling();
	  ruleName = field.getFirstChild().getNodeValue();

	  field = field.getNextSibling();
	  field = field.getNextSibling();
	  description = field.getFirstChild().getNodeValue();

	  field = field.getNextSibling();
	  field = field.getNextSibling();
	  pzInsKey = field.getFirstChild().getNodeValue();
	  
	  // This single step lands on the text node before the next element; the branch below decides
	  // how many further steps reach <contents>.
	  field = field.getNextSibling();
	  // Only the first rule of a production set is read without a <path> element, so three steps
	  // go straight from here to <contents>; every other rule reads <path> first.
	  if (ruleNum == 1 && isProd) {
		  // first rule entry under the project may not come with a path
		  path = ""; 
		  
		  field = field.getNextSibling();
		  field = field.getNextSibling();
		  field = field.getNextSibling();

		  content = field.getFirstChild().getNodeValue();
	  } else {
		  // Non-production sets and rules after the first carry <path> here; an empty <path/> has
		  // no child and gives an empty path.
		  field = field.getNextSibling();
		  path = field.getFirstChild() == null ? "" : field.getFirstChild().getNodeValue();

		  field = field.getNextSibling();
		  field = field.getNextSibling();
		  content = field.getFirstChild().getNodeValue();
	  }
	  
	  // content must be non-null here; only the first 50 characters are logged, e.g. a
	  // 2000-character rule logs characters 0 to 49.
	  if (oLog.isDebugEnabled()) {
		  oLog.debug("Rule info");
		  oLog.debug("fileName " + fileName);
		  oLog.debug("ruleName " + ruleName);
		  oLog.debug("description " + description);
		  oLog.debug("pzInsKey " + pzInsKey);
		  oLog.debug("path " + path);
		  oLog.debug("content " + content.substring(0, Math.min(50, content.length())));
	  }
	  
	  // initialize the store for user(custom) properties
	  userProperties = new HashMap();	  
	  
	  
  }


  
  
  
  // Get methods

  /** public javax.rules.admin.Rule method to get the rule name */
  public String getName() {
    return( ruleName );
  }


  /** public javax.rules.admin.Rule method to get the rule set version */
  public String getRuleSetVersion() {
    return( ruleVersion );
  }

  
  /** public javax.rules.admin.Rule method to get the rule description */
  public String getDescription() {
    return( description );
  }

  
  /** 
   * public javax.rules.admin.Rule method to get a user property 
   * Java Objects for the property name and property value.
   */
  public Object getProperty(Object nm) {
    // Every constructor sets userProperties; the copy constructor shares the source rule's map.
    return( userProperties.get(nm) );
  }
  
  /** 
   * public javax.rules.admin.Rule method to set a user property 
   * Java Objects for the property name and property value.
   */
  public void setProperty(Object nm, Object vl) {
    userProperties.put(nm, vl);
  }
  
  protected String getPath() {
    return( path );
  }
  
  
  protected String getContent() {
    return( content );
  }
  
  
  protected String getRuleType() {
    return( ruleType );
  }
  
  protected String getFileName() {
    return( fileName );
  }
  
  
  // ===========================================================
  // RES related methods

  
  /** Reads rule information from a RES entry */
  protected void parseEntry(ZipEntry zipe, InputStream ruleData, int debugLevel)
	  throws NoSuchElementException, SAXException, IOException, PRException, IllegalArgumentException {
	  
	  // get the rulename from the ZIP entry
	  StringTokenizer np = new StringTokenizer(zipe.getName(), "\\");

	  if (debugLevel > 7 ) {
		  System.out.println("Rule name " + zipe.getName());
	  }

	  // A name like "Rule.xml" gives one token, so the whole entry name becomes fileName and path
	  // stays empty.
	  if (np.countTokens() == 1) {		  
		  // if there is no delimiter, then we leave the path to be blank
		  path = "";
		  fileName = zipe.getName();		  
	  } else {
		  
		  // there is a delimiter so we assume that the first token as the "path"
		  path = np.nextToken();
		  // this is a sanity check, use the second token as the "filename"
		  if ( np.hasMoreTokens() ){
			  fileName = np.nextToken();			  
		  } 		  
	  }
	  

	  // ok, we now process the contents of the inputstream, pass the control to process the XML
	  processEngineRuleXML(ruleData, debugLevel);
  
    }
 
  
  /**
   * Reads the rule XML and records the rule properties found in it.
   * 
   * @param debugLevel 
   * @param input input stream of data representing a rule 
   */
  protected void processEngineRuleXML(InputStream input, int debugLevel) 
	throws IOException, PRException, SAXException, IllegalArgumentException {
    Node property_node = null;
    Node node = null;
    InputSource source = null;
    DocumentBuilder db = null;
    Document doc = null;
    PropertyUtil prop = null;
    // linked list chunks of contents for a particular rule
    LinkedList lCnt = new LinkedList();
    LinkedList lCntLen = new LinkedList();
    // for the custom rules, like: Rule-Service-JSR-94
    String pyCusPackage = null;
    String pyCusClass = null;
    String pyCusMethod = null;

    
    // read the XML input chunk by chunk
    char data[] = new char[1024];
    // Uses the platform default charset both here and in getBytes() below, so the text round-trips
    // with the same encoding.
    InputStreamReader reader = new InputStreamReader(input);
    int i = reader.read(data, 0, 1024);
    int totalLen = 0;
    while (i != -1) {
      lCnt.add(data);
      totalLen+=i;
      lCntLen.add(IntegerPool.get(i));
      // A fresh buffer each time, because lCnt keeps a reference to the old array rather than a
      // copy.
      data = new char[1024];
      i = reader.read(data, 0, 1024);
    }

    // convert the entire contents from the list of char arrays to a string
    // it may not be the fastest but who cares it is just a few rules
    content = "";
    for (int dd = 0 ; dd < lCnt.size(); dd++) {
      // Joins the chunks in read order. For reads of 1024, 1024 and 300 characters the result is
      // 2348 characters long.
      content = content + new String((char[])lCnt.get(dd), 0, ((Integer)lCntLen.get(dd)).intValue());
    }
    
    
    // create a DOM object and get the rule information
    //
    source = new InputSource(new ByteArrayInputStream(content.getBytes()));
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // Create the builder and parse
    try {
      // do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      db = dbf.newDocumentBuilder();
    } catch (Exception e) {
      String msg = "Couldn't create DOM parser instance";
      oLog.error(msg, e);
      throw new PRException(msg, e);
    }
    doc = db.parse(source);
    node = doc.getDocumentElement();
    // skip to the first property entry below the document element
    node = node.getFirstChild();
    node = node.getNextSibling();
    while (node != null) {
      prop = new PropertyUtil();
      property_node = node;
      ///
      Node kk = property_node.getFirstChild();
      kk = kk.getNextSibling();
      String pName = kk.getFirstChild().getNodeValue();    
      
      kk = kk.getNextSibling();
      kk = kk.getNextSibling();
      // An empty value element has no child, so an empty text node stands in for it.
      Node val = kk.getFirstChild();
      if (val == null) {
        val = doc.createTextNode("");
      }
      
	  prop.value = val;  
      
      ///
      // store the property if it is one of the recognised rule properties
      // 

      if (pName.equals("pxObjClass")) {
          ruleType = prop.value.getNodeValue();
          if (debugLevel > 8) {
            System.out.println("\tpxObjClass-\"" + ruleType + "\"");
          }
      }
      if (pName.equals("pxInsId")) {
        ruleName = prop.value.getNodeValue();
        if (debugLevel > 8) {
          System.out.println("\tpxInsId-\"" + ruleName + "\"");
        }
      }
      if (pName.equals("pyLabel")) {
        description = prop.value.getNodeValue();
        if (debugLevel > 8) {
          System.out.println("\tpyLabel-\"" + description + "\"");
        }
      }
      if (pName.equals("pzInsKey")) {
        pzInsKey = prop.value.getNodeValue();
        if (debugLevel > 8) {
          System.out.println("\tpzInsKey-\"" + pzInsKey + "\"");
        }
      }

      // if the property represents the rule set version, record it 
      if (pName.equals("pyRuleSetVersionID")) {
        ruleVersion = prop.value.getNodeValue();
        if (debugLevel > 8) {
          System.out.println("\tpyRuleSetVersionID-\"" + ruleVersion + "\"");
        }
      }

      // for the Rule-Service-JSR-94 rule, we will extract the package, class, and method
      // and form a rule name using "!" as the token
      if (pName.equals("pyCusPackage")) {
          pyCusPackage = prop.value.getNodeValue();

          if (debugLevel > 8) {
              System.out.println("\tpyCusPackage-\"" + pyCusPackage + "\"");
          }
      }
      if (pName.equals("pyCusClass")) {
          pyCusClass = prop.value.getNodeValue();          
          if (debugLevel > 8) {
              System.out.println("\tpyCusClass-\"" + pyCusClass + "\"");
          }
      }
      if (pName.equals("pyCusMethod")) {
          pyCusMethod = prop.value.getNodeValue();          
          if (debugLevel > 8) {
              System.out.println("\tpyCusMethod-\"" + pyCusMethod + "\"");
          }
      }
      // Two steps move to the next property element. The last element's whitespace sibling is
      // followed by null, which ends the loop.
      node = node.getNextSibling();
      node = node.getNextSibling();
    }

    // finally for the Rule-Service-JSR-94 rule(s), we will set the rule name to:
    // <pyCusPackage> "!" <pyCusClass> "!" <pyCusMethod> value.
    if (ruleType.toLowerCase().equals("rule-service-jsr94")) {
    	ruleName = pyCusPackage + "!" + pyCusClass + "!" + pyCusMethod;
    }    

  }  
  
  
  /** writes out the RES/JSR94 XML block for this rule */
  protected void generateJSR94XML(FileWriter out) throws IOException {
    
    // no blanks should appear below
   out.write("<rule>\n");
   out.write("<fileName>"+escapeXml(fileName)+"</fileName>\n");
   out.write("<ruleName>"+escapeXml(ruleName)+"</ruleName>\n");
   out.write("<Description>"+escapeXml(description)+"</Description>\n");
   out.write("<pzInsKey>"+escapeXml(pzInsKey)+"</pzInsKey>\n");
   // The other values are written with XML escaping; content goes into a CDATA section.
   out.write("<path>"+escapeXml(path)+"</path>\n");

   out.write("<contents><![CDATA[");
   // Drops the last 8 characters and writes "</page>" in their place, so content is expected to
   // end in an 8-character tail such as "</page>\n". Content under 8 characters throws here.
   out.write(content.substring(0, (content.length()-8)));
   out.write("</page>");
   // no blank line must appear below
   out.write("]]></contents>\n");   
   out.write("</rule>\n");
	
	
  }

  private static String escapeXml(String s) {
    if (s == null) {
      return s;
    }
    return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
  }
  
	/**
	 * Looks up a class by name, rethrowing a missing class as NoClassDefFoundError.
	 */
	static Class classForName(String s)
	{
		try
		{
			// Wraps the checked exception so the call can be used in the static field initialiser
			// below.
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}  

  private static final long serialVersionUID = 7025363122014419304L;
  
  /**
   * pRuleClass is declared after this line, so it is still null when the initialiser runs, and the
   * class is always looked up by name.
   */
  private static final LogHelper oLog = new LogHelper((PRule.pRuleClass == null) ? (PRule.pRuleClass = classForName("com.lanritec.belvarex.services.jsr94.PRule")) : PRule.pRuleClass);
  static Class pRuleClass;

  
}
