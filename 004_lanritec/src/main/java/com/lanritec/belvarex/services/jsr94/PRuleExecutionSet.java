package com.lanritec.belvarex.services.jsr94;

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

import javax.rules.admin.RuleExecutionSetCreateException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
  Implements main JSR94 execution set interface
*/

public class PRuleExecutionSet implements javax.rules.admin.RuleExecutionSet {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PRuleExecutionSet.java,v 1.9 2007/01/22 22:08:16 devuser Exp $");


  // Fields
  

  /// Metadata 
  PRExecutionSetMetadata metadata = null;

  /// user properties
  HashMap userProperties = null;
  
  /// default object filter
  String objectFilter = null;
  
  /// array of pointers to rules
  LinkedList rules = null;


  /// execution set database key
  String[] dbKey = new String[3];

  
  
  // Constructors

  /**
   * Creates the execution set from an XML element.
   * @throws RuleExecutionSetCreateException
   */
  protected PRuleExecutionSet (Element xmlElement, Map properties)
	throws RuleExecutionSetCreateException {

    // properties is not used by any constructor; only the XML content sets up the execution set.
    if (oLog.isDebugEnabled()) {
      oLog.debug("Constructor - Reading from element");
    }
    
    // allocate the user property map
    userProperties = new HashMap();

    // Starts from the first child of the element, the same position processInputStream passes in.
    processInputXML(xmlElement.getFirstChild());
    
  }    
  
  
  /**
   * Creates the execution set from the contents at the given URI.
   * @throws RuleExecutionSetCreateException
   */
  protected PRuleExecutionSet (String URI, Map properties) 
	    throws RuleExecutionSetCreateException {

    URL u = null;
    URLConnection uc = null;
    InputStream in = null;

    if (oLog.isDebugEnabled()) {
      oLog.debug("Constructor - Reading from URI");
    }
    
    try {
      u = new URL(URI);
      uc = u.openConnection();
      // Disabling caches makes every construction read the current content from the URI.
      uc.setUseCaches(false);
      in = uc.getInputStream();
      // The stream is never closed on any path in this constructor.
      processInputStream(in);
    } catch (MalformedURLException  ex) {
      throw new RuleExecutionSetCreateException(ex.getMessage(), ex);
    } catch (IOException ex ) {
      throw new RuleExecutionSetCreateException(ex.getMessage(), ex);
    } catch (SAXException ex ) {
        throw new RuleExecutionSetCreateException(ex.getMessage(), ex);
    } catch (PRException ex) {
        throw new RuleExecutionSetCreateException(ex.getMessage(), ex);      
    }  
    
  }
    

  /**
   * Creates the execution set from an input stream.
   * @throws RuleExecutionSetCreateException
   */
  protected PRuleExecutionSet (InputStream inputStream, Map properties)
  throws RuleExecutionSetCreateException {


    if (oLog.isDebugEnabled()) {
      oLog.debug("Constructor - Reading from input stream");
    }
    
    try {
      processInputStream(inputStream);
    } catch (IOException ex ) {
      throw new RuleExecutionSetCreateException(ex.getMessage(), ex);
    } catch (SAXException ex ) {
        throw new RuleExecutionSetCreateException(ex.getMessage(), ex);
    } catch (PRException ex) {
        throw new RuleExecutionSetCreateException(ex.getMessage(), ex);      
    }
        
    
  }
    

  /**
   * Creates the execution set from a character reader.
   * @throws RuleExecutionSetCreateException
   */
  protected PRuleExecutionSet (Reader charReader, Map properties)    
	throws RuleExecutionSetCreateException {


    if (oLog.isDebugEnabled()) {
      oLog.debug("Constructor - Reading from character reader");
    }

    // Reads the whole Reader into memory, then parses it as characters so that no charset
    // conversion is involved.
    char[] data = new char[1024];
    // list of chunks of incoming data from "input" stream
    LinkedList allData = new LinkedList();
    // for the last chunk when the length is not 1024
    LinkedList allDataLen = new LinkedList();

    int totalLen = 0;
    try {
        int i = charReader.read(data, 0, 1024);
        while (i != -1) {
            allData.add(data);
            allDataLen.add(IntegerPool.get(i));
            totalLen+=i;
            // Each chunk needs its own array because allData keeps a reference to it.
            data = new char[1024];
            i = charReader.read(data, 0, 1024);            
        }
    } catch (IOException e) {
        throw new RuleExecutionSetCreateException(e.getMessage(), e);          
    }

    // now we have the entire contents of the RES.
    // convert the entire contents from the list of char arrays to a string
    // it may not be the fastest but who cares it is just a few rules
    String buf = "";
    for (int i = 0 ; i < allData.size(); i++) {
        // Uses the stored lengths, so a short final chunk such as 200 characters adds only 200
        // characters, not the full 1024.
        buf = buf + new String((char[])allData.get(i), 0, ((Integer)allDataLen.get(i)).intValue());
    }
    
    
        
    try {
      processInputSource(new InputSource(new StringReader(buf)));
    } catch (MalformedURLException  ex) {
      throw new RuleExecutionSetCreateException(ex.getMessage(), ex);
    } catch (IOException ex ) {
      throw new RuleExecutionSetCreateException(ex.getMessage(), ex);
    } catch (SAXException ex ) {
        throw new RuleExecutionSetCreateException(ex.getMessage(), ex);
    } catch (PRException ex) {
        throw new RuleExecutionSetCreateException(ex.getMessage(), ex);      
    }      
    

       
  }

  
  /**
   * Handle creating a PRuleExecution set given an "input stream"
   */
  private void processInputStream(InputStream is) throws SAXException, IOException, PRException {
    processInputSource(new InputSource(is));
  }

  /**
   * Handle creating a PRuleExecution set given an XML input source
   */
  private void processInputSource(InputSource source) throws SAXException, IOException, PRException {
    DocumentBuilder db = null;
    Document doc = null;
    Node mynode = null;
    
    if (oLog.isDebugEnabled()) {
          oLog.debug("Constructor - processing inputstream");
    }

    // allocate the user property map
    userProperties = new HashMap();

    // initialize the list of rules
    rules = new LinkedList();
        
    // create a DOM parser and get the document
    //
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
    // get the root node of the document
    mynode = doc.getDocumentElement();
    //get the <ruleset> node
    mynode = mynode.getFirstChild();
    // get the <jar> node
    processInputXML(mynode);
      
  }
  
  /**
   * Process the contents of the XML file
   */
  private void processInputXML(Node mynode) {
        Node node = null;
        String ks;
        String nm;

        if (oLog.isDebugEnabled()) {
              oLog.debug("Constructor - processing input xml");
        }

        // get the rule count, name, description, version and production flag
        node = mynode.getNextSibling();
        //get the <rulecount> node
        int count = Integer.parseInt(node.getFirstChild().getNodeValue());
        node = node.getNextSibling();
        node = node.getNextSibling();
        //get the <name> node
        nm = node.getFirstChild().getNodeValue();
        node = node.getNextSibling();
        node = node.getNextSibling();
        //get the <description> node
        String ds = node.getFirstChild().getNodeValue();
        node = node.getNextSibling();
        node = node.getNextSibling();
        //get the <version> node
        String vs = node.getFirstChild().getNodeValue();
        node = node.getNextSibling();
        node = node.getNextSibling();
        //get the <isprod> node
        String isP = node.getFirstChild().getNodeValue();
        boolean isProd = false;
        // Only the exact lowercase "yes" counts as production; "Yes" or "true" do not.
        if (isP.equals("yes")) {
          isProd = true;
        }
        
        this.metadata = new PRExecutionSetMetadata(nm, ds, "", vs);
        // advance to the first <rule> node
        node = node.getNextSibling();
        node = node.getNextSibling();
            
        // parse the node entries below <rule>
        rules = new LinkedList();
        // num starts at 1 for the first rule, which is what PRule uses to detect a first
        // production rule without a <path>.
        int num = 0;
        // Stops at count rules even if more <rule> elements follow, and stops early if the
        // siblings run out.
        while (num < count && node != null) {
          num++;
          rules.add(new PRule(node, num, isProd));
          node = node.getNextSibling();
          node = node.getNextSibling();
        }
        
        // read the "key" used to identify the ruleset stored in the database
        // - 3 tokens are used, seperated by "!"
        ks = node.getFirstChild().getNodeValue();
        // The key needs at least three "!"-separated tokens, or nextToken throws
        // NoSuchElementException; tokens after the third are ignored.
        StringTokenizer st = new StringTokenizer(ks, "!");
        dbKey[0] = st.nextToken();
        dbKey[1] = st.nextToken();
        dbKey[2] = st.nextToken();
        // A key "A!B!C" gives the URI "A.B.C".
        metadata.setURI(dbKey[0] + "." + dbKey[1] + "." + dbKey[2]);
      
  }
  
    
  // Get methods

  public String getName() {
    return( metadata.getName() );
  }


  /** The description of the rule execution set.
   */  
  public String getDescription() {
    return( metadata.getDescription() );
  }


  /** Used to obtain vendor-specific properties from the producer of this object.  Null
   * is returned if a value is not set.
   */     
  public Object getProperty(Object name) {
    return ((Object) userProperties.get(name));
  }

  /** Used to define vendor-specific properties from the producer of this object.
   */     
  public void setProperty(Object name, Object value) {
    userProperties.put(name, value);
  }
  
  /**
   * Sets the implementation-specific default object filter of 
   * this RuleExecutionSet.
   */
  public void setDefaultObjectFilter(String filter) {
    objectFilter = filter;
  }

  /**
   * Returns the implementation-specific default object filter of 
   * this RuleExecutionSet. Null is returned if no default object 
   * filter has been defined.
   */
  public String getDefaultObjectFilter () {
    return( objectFilter );    
  }

  /** 
   * Returns the list of PRule objects managed by this execution set
   */
  public List getRules() {
    // Returns the live internal list, so changes made by the caller change this set.
    return( (List) rules );    
  }


  /**
   * get the database IDs
   */ 
  protected String[] getDbKey() {
    return( dbKey );
  }  


  protected String getVersion() {
    return(metadata.getVersion());
  }
  
  protected String getUri() {
    return(metadata.getUri());
  }
  
  /**
   * Looks up a class by name, rethrowing a missing class as NoClassDefFoundError.
   */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }  
   
  
  
  private static final long serialVersionUID = -1303206006687892234L;


  
  // Constants
  private static final LogHelper oLog = new LogHelper((PRuleExecutionSet.pRuleExecutionSetClass == null) ? (PRuleExecutionSet.pRuleExecutionSetClass = classForName("com.lanritec.belvarex.services.jsr94.PRuleExecutionSet")) : PRuleExecutionSet.pRuleExecutionSetClass);
    static Class pRuleExecutionSetClass;

  
  
  
}
