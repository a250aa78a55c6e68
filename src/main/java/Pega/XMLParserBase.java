/*
 * Generates Java source for XML-to-page parser classes from a rule page's ordered parse steps, and
 * serves as the superclass those generated classes extend. At design time generateParseCode walks
 * pyParseSteps. For each step it emits nested DOM lookups (one element, all matching elements, or
 * an attribute) and then one action, and it stores the class name and source on the rule page. At
 * run time mapXMLData parses an XML string into a DOM. getParserInstance then opens the matching
 * rule and builds the stored class by reflection, and that object's parseElement fills the given
 * page. The generated code calls back into the static DOM helpers, getNodeValue,
 * invokeUtilityMethod and the doLogging flag defined here.
 */
package Pega;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base class for all generated XML parsing Java classes
 */
public abstract class XMLParserBase
    extends Activity
{

    public static final String  COPYRIGHT =
        "Copyright (c) 2003  Example Corp.";

    public static final String  VERSION =
        ModuleVersion.register("$Id: XMLParserBase.java,v 1.9 2007/01/22 22:08:14 dev1 Exp $");

    // action types

    public static final byte ACTION_UNKNOWN               = 0;
    /**
     * Action codes produced by convertAction from a step's action text. appendAction switches only
     * on codes 3 to 11, so codes 0 to 2 emit no action code. A find all nodes step is detected by
     * a separate text comparison in addParseStep, not by its code.
     */
    public static final byte ACTION_FIND_NODE             = 1;
    public static final byte ACTION_FIND_ALL_NODES        = 2;
    public static final byte ACTION_SET_GROUP_KEY         = 3;
    public static final byte ACTION_SET_PAGE_CLASS        = 4;
    public static final byte ACTION_EMBED_PAGE            = 5;
    public static final byte ACTION_APPEND_PAGE_TO_LIST   = 6;
    public static final byte ACTION_ADD_PAGE_TO_GROUP     = 7;
    public static final byte ACTION_SET_VALUE             = 8;
    public static final byte ACTION_APPEND_VALUE_TO_LIST  = 9;
    public static final byte ACTION_ADD_VALUE_TO_GROUP    = 10;
    public static final byte ACTION_CALL_UTILITY          = 11;
    
    /**
     * Read by every generated logging statement. It is per parser instance, off by default and
     * switched with setDebugFlag.
     */
    protected boolean           doLogging = false;

    // Exception class for XML parse errors

    protected class XMLParseException
        extends Exception
    {
		static final long serialVersionUID = 1605070119251920000L;

		public XMLParseException(String aMsg)
        {
			super(aMsg);
        }

		public XMLParseException()
        {
        }
    }

    /**
     * Maps the given element onto the given page. Implemented by the
     * generated parse classes.
     */
    public abstract void parseElement(Element aElement, Page aPage) throws Exception;

    /**
     * Constructor
     */
    protected XMLParserBase(Activity aContext)
    {
        // Each generated subclass constructor passes its Activity through here. getParserInstance
        // relies on that single-Activity constructor when it creates the parser by reflection.
        super(aContext); // store copy of the context
    } // constructor    

    /**
     * Default behaviour of perform is to throw an internal reason error.
     * This method should be overridden in the generated code.
     */
    public void perform()
    {
        // Parsers are driven through parseElement, not perform. The generated subclasses override
        // this with a perform that throws the same kind of error.
        throw new ZeusError(2, "XMLParserBase.perform");
    } // perform
    
    /**
     * Turn logging on or off
     */
    public void setDebugFlag(boolean aVal)
    {
        doLogging = aVal;
    } // setDebugFlag
    
    /**
     * This method does all the work to generate the parse class and store
     * its name and source in the 'pyJavaClassName' and 'pyJavaStream'
     * properties of the rule page. The create date-time stamp is part of
     * the class name.
     */
    public static void generateParseCode( Activity aCaller, Page aRulePage )
    {
        // Failures are printed rather than rethrown, so the caller sees no exception. Both
        // setValue calls come after generation, so a failed run leaves pyJavaClassName and
        // pyJavaStream as they were. Validation failures in addParseStep also attach messages to
        // the offending step properties before throwing.
        try
        {
			// create parse class

            StringBuffer buf = new StringBuffer();
            createParseClass(buf, aRulePage);

            // store results in properties

            String javaClassName = getJavaClassName(aRulePage);
            String javaStream = buf.toString();

            // The class name is recomputed from the same rule fields createParseClass used, so the
            // stored name matches the class declared in the stored source.
            aRulePage.setValue("pyJavaClassName", javaClassName);
            aRulePage.setValue("pyJavaStream", javaStream);
        }
        catch (Exception ex)
        {
            System.out.println( "[XMLParserBase] Caught exception in generateParseCode" );

            if (ex.getMessage() != null)
                System.out.println( ex.getMessage() );

            ex.printStackTrace();
        }
    } // generateParseCode

    /**
     * This is a convenience method. It first parses the XML data passed in, creates
     * the appropriate parser instance, and finally runs the parser.
     */
    public static void mapXMLData( Activity aCaller, String aXMLData,
                                   String aNamespace, Page aCurrentPage )
        throws Exception
    {
		// parse XML and get root node

        Document doc = parseDocument( aXMLData );
        Element root = doc.getDocumentElement();

		// now get our XML parser instance

        String className = aCurrentPage.getObjClass();
        // The page's object class supplies the class part of the rule key. The root's local name,
        // without any prefix, supplies the element part, and aNamespace is passed through
        // unchanged.
        String elemName = root.getLocalName();
        // Throws when no rule matches or when the rule's stored class is not a parser.
        XMLParserBase parser = getParserInstance( aCaller, className,
                                                  aNamespace, elemName );

		// now we ask the parser instance to map the data

        parser.parseElement( root, aCurrentPage );
    } // mapXMLData

    /**
     * Opens the parse rule instance for the given class, namespace and
     * element and checks the parser object type
     */
    public static XMLParserBase getParserInstance( Activity aCaller,
                                                   String aClassName,
                                                   String aNamespace,
                                                   String aElemName ) throws Exception
    {
        // ruleKey only feeds the error message below. The lookup itself uses the three key
        // properties set on the temporary page.
        String ruleKey = new StringBuffer().append(aClassName).append('.').append(aNamespace).append('.').append(aElemName).toString();
        // A fresh Rule-Parse-XML page is created on each call. openInstance then loads the saved
        // rule that matches the class, namespace and element values set on it.
        Page rulePage  = aCaller.createPage( "Rule-Parse-XML", "TempParseRulePage" );

        rulePage.setValue( "pyClassName", aClassName );
        rulePage.setValue( "pyNamespace", aNamespace );
        rulePage.setValue( "pyElementName", aElemName );

        if (!rulePage.openInstance())
        {
            throw new Exception( new StringBuffer().append("couldn't open rule instance: ").append(ruleKey).toString() );
        }

        // This is the name generateParseCode stored. The class must already be compiled and
        // loadable by Class.forName, and it must expose a public constructor taking one Activity,
        // as appendClassHeader emits.
        String javaClassName = rulePage.getValue( "pyJavaClassName" );

        Object parser = Class.forName( javaClassName ).getConstructor( new Class[] { Activity.class } ).newInstance( new Object[] { aCaller } );

        // The type check happens after construction, so a non-parser class named by the rule is
        // still instantiated before this exception is thrown.
        if (!XMLParserBase.class.isInstance(parser))
        {
            throw new Exception( new StringBuffer().append("parser class is not a subclass XMLParserBase: ").append(javaClassName).toString() );
        }
        else
        {
            return (XMLParserBase)parser;
        }
    } // getParserInstance

    /**
     * Parse string and create DOM document
     */
    public static Document parseDocument( String aXMLData ) throws Exception
    {
        // The whole document is read from the in-memory string. A malformed document makes
        // db.parse throw its parse exception straight to the caller.
        StringReader reader = new StringReader( aXMLData );
        InputSource source  = new InputSource( reader );

        DocumentBuilder db               = null;
        DocumentBuilderFactory dbf       = DocumentBuilderFactory.newInstance();

        dbf.setValidating( false );
        // Namespace awareness gives elements the local names that the child lookups below compare
        // against, so <p:item> is found under "item".
        dbf.setNamespaceAware( true );

        // don't resolve external entities or load external DTDs

        try
        {
            // These settings turn off external general and parameter entities and the loading of
            // an external DTD. A factory that rejects one of these features throws
            // ParserConfigurationException, which is swallowed, so parsing continues. In that case
            // the features after the rejected one are never attempted.
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        }
        catch (ParserConfigurationException e)
        {
            // parser doesn't support these features
        }

        try
        {
            db = dbf.newDocumentBuilder();
        }
        catch (Exception e)
        {
            final String msg = "Couldn't create DOM parser instance";
            // Builder creation errors are wrapped in a PRException that keeps the original as its
            // cause.
            throw new PRException( msg, e );
        }

        return db.parse( source );
    } // parseDocument

    // utility functions

    /**
     * Find a named child element of the parent node
     */
    public static Node getChildElement( Node aParentNode, String aChildName )
    {
        // Returns the first direct child element whose local name equals aChildName. It returns
        // null for a null parent or when nothing matches. Only direct children are searched and
        // the namespace is not compared.
        if ( aParentNode == null )
            return null;
        
        NodeList nodeList = aParentNode.getChildNodes();
        int nodeCount    = nodeList.getLength();
        
        for ( int idx = 0; idx < nodeCount; idx++ )
        {
            Node childNode    = nodeList.item( idx );
            short nodeType   = childNode.getNodeType();
            String nodeName  = childNode.getLocalName();
            
            // The type test comes first, so equals is only called on the local name of element
            // children; text and comment children are skipped.
            if ( nodeType == Node.ELEMENT_NODE &&
                 nodeName.equals( aChildName ) )
            {
                return childNode;
            }
            
        }
        
        return null;
    } // getChildElement

    /**
     * Returns a list of named child elements
     */
    public static List getChildElements( Node aParentNode, String aChildName )
    {
        // Like getChildElement, but collects every match in document order. An empty list means no
        // match; null comes back only for a null parent.
        if ( aParentNode == null )
            return null;
        
        ArrayList childList = new ArrayList();
        NodeList nodeList   = aParentNode.getChildNodes();
        int nodeCount      = nodeList.getLength();
        
        for ( int idx = 0; idx < nodeCount; idx++ )
        {
            Node childNode    = nodeList.item( idx );
            short nodeType   = childNode.getNodeType();
            String nodeName  = childNode.getLocalName();
            
            if ( nodeType == Node.ELEMENT_NODE &&
                 nodeName.equals( aChildName ) )
            {
                childList.add( childNode );
            }
            
        }
        
        return childList;
    } // getChildElements

    /**
     * Return the first element child of the parent node
     */
    public static Node getFirstElement( Node aParentNode )
    {
        // Returns the first direct child of element type, skipping leading whitespace text and
        // comments. The generated code uses it for a "*" token in a single-element lookup.
        if ( aParentNode == null )
            return null;
        
        NodeList nodeList = aParentNode.getChildNodes();
        int nodeCount    = nodeList.getLength();
        
        for ( int idx = 0; idx < nodeCount; idx++ )
        {
            Node childNode    = nodeList.item( idx );
            short nodeType   = childNode.getNodeType();
            
            if ( nodeType == Node.ELEMENT_NODE )
            {
                return childNode;
            }
            
        }
        
        return null;
    } // getFirstElement

    /**
     * Return a list of all element children
     */
    public static List getAllElements( Node aParentNode )
    {
        // Returns all direct element children in document order, for a "*" token in a find all
        // nodes step. The list is empty when there are no children, and null is returned for a
        // null parent.
        if ( aParentNode == null )
            return null;
        
        ArrayList childList = new ArrayList();
        NodeList nodeList   = aParentNode.getChildNodes();
        int nodeCount      = nodeList.getLength();
        
        for ( int idx = 0; idx < nodeCount; idx++ )
        {
            Node childNode    = nodeList.item( idx );
            short nodeType   = childNode.getNodeType();
            
            if ( nodeType == Node.ELEMENT_NODE )
            {
                childList.add( childNode );
            }
            
        }
        
        return childList;
    } // getAllElements

    /**
     * Returns the value of the specified node as a string
     */
    public static String getNodeValue( Node aNode ) throws Exception
    {
        // For an element, concatenates the values of its direct children only. Text and CDATA give
        // their text and comments give their content. Child elements have a null value and are
        // skipped without recursion, so <v>ab<i>c</i>d</v> yields "abd". An element with no
        // children yields the empty string.
        if ( aNode == null )
            return null;

        short nodeType = aNode.getNodeType();

        if ( nodeType == Node.ELEMENT_NODE )
        {
            StringBuffer valueBuf = new StringBuffer();

            NodeList nodeList = aNode.getChildNodes();
            int nodeCount    = nodeList.getLength();

            for ( int idx = 0; idx < nodeCount; idx++ )
            {
                Node textNode   = nodeList.item( idx );
                String nodeValue = textNode.getNodeValue();

                if (nodeValue != null)
                {
                    valueBuf.append(nodeValue);
                }
            }

            return valueBuf.toString();
        }
        else if ( nodeType == Node.ATTRIBUTE_NODE )
        {
            // Attribute nodes reach here from the generated getAttributeNode lookups made for '@'
            // path tokens.
            return aNode.getNodeValue();
        }
        else
        {
            // Any other node type passed in, such as a document or a bare text node, is rejected.
            throw new Exception("invalid node type");
        }
    } // getNodeValue

    // utility method invocation

    /**
     * Invokes a named utility method with the provided node and parent page. This
     * method is invoked from the generated code.
     */
    protected void invokeUtilityMethod( String aMethodName, Node aCurrentNode,
                                        Page aCurrentPage, String aTarget ) throws Exception
    {
        // The utility is found by this exact shape, (Activity, Node, Page, String) returning
        // boolean, among the "Parse" mapping functions.
        Class[] javaTypes = { Activity.class, Node.class, Page.class, String.class };
        Class returnType = boolean.class;
       
        Object[] javaValues = { this, aCurrentNode, aCurrentPage, aTarget };
        Object returnValue  = null;

        // look up the "Parse" mapping function

        Method javaMethod = ZeusService.getMappingFunction( this, "Parse", aMethodName,
                                                            javaTypes, returnType );

        if (javaMethod == null)
        {
            throw new Exception( new StringBuffer().append("utility function not found: Parse.").append(aMethodName).toString() );
        }

        // invoke is called with a null receiver, so the resolved method has to be static. The
        // step's target text arrives as the fourth argument. Exceptions thrown inside the utility
        // arrive wrapped by reflection.
        returnValue    = javaMethod.invoke( null, javaValues );
        // A false return aborts the parse with an exception that names the utility.
        boolean status = ( (Boolean) returnValue ).booleanValue();

        if (!status)
        {
            throw new Exception( new StringBuffer().append("utility function failed: ").append(aMethodName).toString() );
        }
    } // invokeUtilityMethod

    // implementation methods

    /**
     * Walks the XML rule parameters and builds the generated parse class
     */
    private static void createParseClass( StringBuffer aBuf, Page aRulePage ) throws Exception
    {
        // Code is built in a fixed order: class header, then every variable declaration, then the
        // step bodies, then the closing braces and the footer.
        String javaClassName = getJavaClassName( aRulePage );
        appendClassHeader( aBuf, javaClassName );

		//
		// build method body
		//

		// as we visit each parse step we never repeat the same variable
		// declaration to the code we generate. We store the declarations
		// in a map and add them all together later. This allows us to add
		// variables in any order and still get all the methods in alpha
        // by number code.

        Map declMap                 = new TreeMap();
        // Steps are generated into this separate buffer because their declarations are only known
        // after every step has been visited. TreeMap orders the declarations by string, so
        // level10Node sorts before level2Node; this is harmless because the declarations do not
        // depend on each other.
        StringBuffer stepBuf        = new StringBuffer();
        // Steps are taken in the order pyParseSteps enumerates them, and that order decides
        // nesting: each step's depth is checked against the depth the previous step left open.
        Property parseSteps         = aRulePage.getProperty( "pyParseSteps" );
        PropertyEnumeration pe      = parseSteps.forEach();

        // i is never advanced in the loop, so the blank-path test below stops generation at the
        // first step with a blank source path, wherever it sits, and every later step is ignored.
        int i = 1;
        // Holds the depth returned by the previous step, which equals the number of if and for
        // blocks still open in the generated method.
        int parseDepth = 0;

        while ( pe.hasNext() )
        {
            Property parseStepRef   = (Property) pe.next();
            Page parseStepPage      = parseStepRef.getAsPage();

            String srcPath = parseStepPage.getValue( "pySourcePath" );

            //
            // a blank source path is taken as the end of the list
            //

            if ( i == 1 && srcPath.length() == 0 )
                break;

            //
            // processing a step
            //

            parseDepth = addParseStep( stepBuf, declMap, parseStepPage, i, parseDepth );
        }

		//
		// emit all our variable declarations and the body of the method
		//

        addVariableDeclarations( aBuf, declMap );
        // Declarations go in before the step code because the generated Java must declare each
        // levelN variable before the step bodies assign it.
        aBuf.append( stepBuf.toString() );
        // Closes every block the last step left open, down to the method body; for example, a
        // final depth of 3 emits three braces.
        appendClosingBrackets( aBuf, 0, parseDepth );

        appendClassFooter( aBuf, javaClassName );
    } // createParseClass

    /**
     * Appends the code needed for a single parse step
     */
    private static int addParseStep( StringBuffer aBuf,
                                     Map aDeclMap,
                                     Page aParseStepPage,
                                     int aStepIdx,
                                     int aDepth )
        throws Exception
    {
        // Returns the depth of the innermost block this step leaves open, which the next step may
        // nest inside or back out of. Example with a previous depth of 3 and path ">>a/b/@id": the
        // two '>' give depth 2 and one brace closes the depth-3 block. Then a and b emit element
        // lookups producing level3Node and level4Node, and @id emits an attribute lookup producing
        // level5Node. The action runs at depth 5 on level5Node and level5Page.
        Property srcPathProperty = aParseStepPage.getProperty( "pySourcePath" );
        Property actionProperty  = aParseStepPage.getProperty( "pyAction" );
        Property targetProperty  = aParseStepPage.getProperty( "pyTarget" );

        String srcPath = srcPathProperty.getValue();
        String action  = actionProperty.getValue();
        String target  = targetProperty.getValue();

		//
		// validate source path and action
		//

        if ( srcPath.length() == 0 )
        {
            // The message is recorded on the property itself before the exception aborts
            // generation.
            srcPathProperty.addMessage( "source path cannot be blank" );
            throw new Exception(new StringBuffer().append("parse step ").append(aStepIdx).append(" has invalid source path").toString());
        }

        if ( action.length() == 0 )
        {
            actionProperty.addMessage( "action cannot be blank" );
            throw new Exception(new StringBuffer().append("parse step ").append(aStepIdx).append(" has invalid action").toString());
        }

        if ( target.length() == 0 )
        {
            // A blank target is rejected only for the six actions that read or write a named
            // property. Find, set group key, set page class and utility steps are not checked
            // here, and any unrecognised action text counts as a utility call.
            switch ( convertAction(action) )
            {
            case ACTION_EMBED_PAGE:
            case ACTION_APPEND_PAGE_TO_LIST:
            case ACTION_ADD_PAGE_TO_GROUP:
            case ACTION_SET_VALUE:
            case ACTION_APPEND_VALUE_TO_LIST:
            case ACTION_ADD_VALUE_TO_GROUP:
                targetProperty.addMessage( "action cannot be blank" );
                throw new Exception(new StringBuffer().append("parse step ").append(aStepIdx).append(" has invalid target").toString());
            }
        }

		//
		// strip out nesting level information
		//

        int currentDepth;

        // Leading '>' characters give the nesting depth, so ">>a/b" has depth 2. A path made only
        // of '>' characters leaves no tokens, so it emits no lookups and runs its action on the
        // node and page of the enclosing block.
        for ( currentDepth = 0; currentDepth < srcPath.length(); currentDepth++ )
        {
            if ( srcPath.charAt(currentDepth) != '>' )
                break;
        }

        // The depth may not exceed the previous step's returned depth, because deeper blocks do
        // not exist yet. The first step is checked against 0, so it cannot start with '>'.
        if ( currentDepth > aDepth )
        {
            srcPathProperty.addMessage( "source path depth is greater than previous step" );
            throw new Exception(new StringBuffer().append("parse step ").append(aStepIdx).append(" has invalid source path").toString());
        }

        // After the markers are stripped, blocks deeper than this step's depth are closed. For
        // example, depth 1 after a previous depth of 4 closes three braces, so the new lookups
        // start inside the level-1 block.
        srcPath = srcPath.substring( currentDepth );

        // close off any previous parse

        appendClosingBrackets( aBuf, currentDepth, aDepth );

        //
		// main processing loop
		//

        StringTokenizer tok = new StringTokenizer( srcPath, "/" );

        // StringTokenizer drops empty tokens, so "a//b" and "/a/b" give the same tokens as "a/b".
        // Each token emits one lookup, opens one block and raises currentDepth by one.
        while ( tok.hasMoreTokens() )
        {
            String nodeName = tok.nextToken();

            // Only the final token may be an attribute or a multiple-element lookup; every earlier
            // token is a single-element lookup. So "a/b/@id" walks to a, then b, and then reads
            // attribute id of b.
            if ( !tok.hasMoreTokens() )
            {
                // last node in the sequence

                if ( action.equalsIgnoreCase("find all nodes") )
                {
                    // The emitted for loop repeats this step's action, and every step nested
                    // beneath it, once for each matching child.
                    appendMultipleElement( aBuf, aDeclMap, currentDepth++, nodeName );
                }
                else
                {
                    // Tokens are never empty, so charAt(0) always exists. The '@' is removed
                    // before the name is written into the getAttributeNode call.
                    if ( nodeName.charAt(0) == '@' )
                    {
                        // one attribute node

                        appendAttribute( aBuf, aDeclMap, currentDepth++, nodeName.substring(1) );
                    }
                    else
                    {
                        // one element node

                        appendSingleElement( aBuf, aDeclMap, currentDepth++, nodeName );
                    }
                }
            }
            else
            {
                // middle node in the sequence, this must be an element

                appendSingleElement( aBuf, aDeclMap, currentDepth++, nodeName );
            }
        }

		//
		// perform the parse step action
		//

        appendAction( aBuf, currentDepth, action, target );

        return currentDepth;
    } // addParseStep

    /**
     * Add all the variable declarations to the body of the code
     */
    private static void addVariableDeclarations( StringBuffer aBuf, Map aDeclMap )
        throws Exception
    {
        // Values come out in key order, each already a complete indented declaration line. The
        // trailing newline leaves a blank line before the step code.
        Collection declList = aDeclMap.values();
        Iterator declIter   = declList.iterator();

        while ( declIter.hasNext() )
            aBuf.append( (String) declIter.next() );

        aBuf.append( '\n' );
    } // addVariableDeclarations

    //
	// code appending methods
	//

    /**
     * Appends the header code for the class
     */
    private static void appendClassHeader( StringBuffer aBuf, String aJavaClassName )
    {
        // The generated source has no package clause and relies on these wildcard imports for the
        // DOM types and for Activity, Page, Property and XMLParserBase.
        aBuf.append( "import java.io.*;\n" );
        aBuf.append( "import java.util.*;\n" );
        aBuf.append( "import org.w3c.dom.*;\n" );
        aBuf.append( "import org.xml.sax.*;\n\n" );
        aBuf.append( "import Pega.*;\n\n" );

        // getParserInstance looks up this public constructor taking one Activity by reflection.
        aBuf.append( new StringBuffer().append("public class ").append(aJavaClassName).append(" extends XMLParserBase\n").toString() );
        aBuf.append( "{\n" );
        aBuf.append( new StringBuffer().append("\tpublic ").append(aJavaClassName).append("(Activity aContext)\n").toString() );
        aBuf.append( "\t{\n" );
        aBuf.append( "\t\tsuper(aContext);\n" );
        aBuf.append( "\t}\n\n" );
        aBuf.append( "\tpublic void perform()\n" );
        aBuf.append( "\t{\n" );

        aBuf.append( "\t\tthrow new ZeusError(FAIL_INTERNALREASON, \"" );
        aBuf.append( new StringBuffer().append(aJavaClassName).append(".perform\");\n").toString() );

        aBuf.append( "\t}\n\n" );
        // The parameters are named level0Node and level0Page because lookups build their parent
        // names as "level" plus the depth, so steps at depth 0 read these two directly.
        aBuf.append( "\tpublic void parseElement(Element level0Node, Page level0Page)\n" );
        aBuf.append( "\t\tthrows Exception\n" );
        aBuf.append( "\t{\n" );
        aBuf.append( "\t\tif (doLogging)\n" );

        aBuf.append( "\t\t\tSystem.out.println(\"[XMLParserBase] Entering " );
        aBuf.append( new StringBuffer().append(aJavaClassName).append(".parseElement\");\n\n").toString() );

        // These three locals are shared by the whole method, so values set by one step reach later
        // ones. A set page class step feeds the next page action, and a set group key step feeds
        // the next add to group action.
        aBuf.append("\t\tProperty targetProperty = null;\n");
        aBuf.append("\t\tString pageClass = null;\n");
        aBuf.append("\t\tString groupKey = null;\n");
    } // appendClassHeader

    /**
     * Appends the footer to finish the class
     */
    private static void appendClassFooter( StringBuffer aBuf, String aJavaClassName )
    {
        // Written after every step block has been closed, so the leaving message is the last
        // statement of parseElement. The two braces then close the method and the class.
        aBuf.append( "\t\tif (doLogging)\n" );
        aBuf.append( "\t\t\tSystem.out.println(\"[XMLParserBase] Leaving " );
        aBuf.append( new StringBuffer().append(aJavaClassName).append(".parseElement\");\n").toString() );
        aBuf.append( "\t}\n" );
        aBuf.append( "}\n" );
    } // appendClassFooter

    /**
     * Appends code to extract a named attribute.
     */
    private static void appendAttribute( StringBuffer aBuf, Map aDeclMap,
                                         int aDepth, String aAttrName )
    {
        // A lookup at depth d reads levelDNode and declares level(d+1)Node and level(d+1)Page; for
        // example, depth 2 reads level2Node and writes level3Node.
        String parentPage      = new StringBuffer().append("level").append(aDepth).append("Page").toString();
        String currentPage     = new StringBuffer().append("level").append(aDepth+1).append("Page").toString();
        String parentNode      = new StringBuffer().append("level").append(aDepth).append("Node").toString();
        String currentNode     = new StringBuffer().append("level").append(aDepth+1).append("Node").toString();

        // declare variables

        aDeclMap.put(currentPage, new StringBuffer().append("\t\tPage ").append(currentPage).append(" = null;\n").toString());
        aDeclMap.put(currentNode, new StringBuffer().append("\t\tNode ").append(currentNode).append(" = null;\n").toString());

        // find attribute

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
        // mark(aDepth) prefixes the log text with one "> " per level, so the printed messages show
        // how deep the parse is.
        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
        aBuf.append(new StringBuffer().append(mark(aDepth)).append("Looking for attribute named: ").toString());
        aBuf.append(new StringBuffer().append(aAttrName).append("\");\n\n").toString());

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append(currentNode).toString());
        // The parent is cast to Element for getAttributeNode. A missing attribute leaves the node
        // null, and the if below then skips the step's action and everything nested under it.
        aBuf.append(new StringBuffer().append(" = ((Element)").append(parentNode).append(").getAttributeNode(\"").append(aAttrName).append("\");\n").toString());

        // if we got it, then perform the rest of the actions on it

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (").append(currentNode).append(" != null)\n").toString());
        // This brace stays open. appendClosingBrackets closes it at the same indent,
        // tab(aDepth+2), when a later step, or the end of generation, backs out past this depth.
        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("{\n").toString());

        // push pages back

        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append(currentPage).append(" = ").append(parentPage).append(";\n\n").toString());
    } // appendAttribute

    /**
     * Append closing curly brackets to bring us back up to the proper level
     * in the generated code.
     */
    private static void appendClosingBrackets( StringBuffer aBuf, int aDepth1, int aDepth2 )
    {
        // Emits one brace per level, from aDepth2 down to aDepth1+1, each at tab(i+1) to match the
        // tab(d+2) indent the block was opened with. For example, (1, 3) writes braces at four and
        // then three tabs, and equal or reversed depths write nothing.
        for (int i=aDepth2; i>aDepth1; i--)
            aBuf.append(new StringBuffer().append(tab(i+1)).append("}\n").toString());
    } // appendClosingBrackets

    /**
     * Append code to extract a single named element
     */
    private static void appendSingleElement( StringBuffer aBuf, Map aDeclMap,
                                             int aDepth, String aElemName )
    {
        String parentPage      = new StringBuffer().append("level").append(aDepth).append("Page").toString();
        String currentPage     = new StringBuffer().append("level").append(aDepth+1).append("Page").toString();
        String parentNode      = new StringBuffer().append("level").append(aDepth).append("Node").toString();
        String currentNode     = new StringBuffer().append("level").append(aDepth+1).append("Node").toString();

        // declare variables

        aDeclMap.put(currentPage, new StringBuffer().append("\t\tPage ").append(currentPage).append(" = null;\n").toString());
        aDeclMap.put(currentNode, new StringBuffer().append("\t\tNode ").append(currentNode).append(" = null;\n").toString());

        // find element

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());

        // "*" uses getFirstElement to take the first element child whatever its name; any other
        // token is matched by local name through getChildElement.
        if (aElemName.equals("*"))
        {
            // match any one element

            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Looking for one child element\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append(currentNode).toString());
            aBuf.append(new StringBuffer().append(" = getFirstElement(").append(parentNode).append(");\n").toString());
        }
        else
        {
            // find a specific element

            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Looking for one element named: ").toString());
            aBuf.append(new StringBuffer().append(aElemName).append("\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append(currentNode).toString());
            aBuf.append(new StringBuffer().append(" = getChildElement(").append(parentNode).append(", \"").toString());
            aBuf.append(new StringBuffer().append(aElemName).append("\");\n").toString());
        }

        // if we got it, then perform the rest of the actions on it

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (").append(currentNode).append(" != null)\n").toString());
        // The child level starts on its parent's page. Only a page-creating action replaces
        // level(d+1)Page, so values found deeper keep landing on the same page until a page is
        // embedded, appended or added.
        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("{\n").toString());

        // push pages back

        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append(currentPage).append(" = ").append(parentPage).append(";\n\n").toString());
    } // appendSingleElement

    /**
     * Append code to extract multiple named elements
     */
    private static void appendMultipleElement( StringBuffer aBuf, Map aDeclMap,
                                               int aDepth, String aElemName )
    {
        // Also declares the list and its count. The loop index is declared in the for header, so
        // it is left out of the declaration map.
        String parentPage      = new StringBuffer().append("level").append(aDepth).append("Page").toString();
        String currentPage     = new StringBuffer().append("level").append(aDepth+1).append("Page").toString();
        String parentNode      = new StringBuffer().append("level").append(aDepth).append("Node").toString();
        String listName        = new StringBuffer().append("level").append(aDepth+1).append("List").toString();
        String listCountName   = new StringBuffer().append("level").append(aDepth+1).append("Count").toString();
        String listIndexName   = new StringBuffer().append("level").append(aDepth+1).append("Index").toString();
        String currentNode     = new StringBuffer().append("level").append(aDepth+1).append("Node").toString();

        // declare variables

        aDeclMap.put(currentPage, new StringBuffer().append("\t\tPage ").append(currentPage).append(" = null;\n").toString());
        aDeclMap.put(listName, new StringBuffer().append("\t\tList ").append(listName).append(" = null;\n").toString());
        aDeclMap.put(listCountName, new StringBuffer().append("\t\tint ").append(listCountName).append(" = 0;\n").toString());
        aDeclMap.put(currentNode, new StringBuffer().append("\t\tNode ").append(currentNode).append(" = null;\n").toString());

        // find elements

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());

        if (aElemName.equals("*"))
        {
            // match any elements

            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Looking for all child elements\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append(listName).toString());
            aBuf.append(new StringBuffer().append(" = getAllElements(").append(parentNode).append(");\n").toString());
        }
        else
        {
            // match specific elements

            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Looking for all elements named: ").toString());
            aBuf.append(new StringBuffer().append(aElemName).append("\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append(listName).toString());
            aBuf.append(new StringBuffer().append(" = getChildElements(").append(parentNode).append(", \"").toString());
            aBuf.append(new StringBuffer().append(aElemName).append("\");\n").toString());
        }

        // for loop to iterate through all elements

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append(listCountName).toString());
        // The count is taken once, before the loop. The list comes from getChildElements or
        // getAllElements, which return an empty list for a non-null parent with no matches, so
        // zero matches simply skip the loop.
        aBuf.append(new StringBuffer().append(" = ").append(listName).append(".size();\n").toString());

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("for (int ").append(listIndexName).toString());
        aBuf.append(new StringBuffer().append(" = 0; ").append(listIndexName).append(" < ").append(listCountName).toString());
        aBuf.append(new StringBuffer().append("; ").append(listIndexName).append("++)\n").toString());
        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("{\n").toString());
        // Each pass reassigns level(d+1)Node and resets level(d+1)Page to the parent page, so a
        // page created in one pass does not carry over into the next.
        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append(currentNode).append(" = (Node)").append(listName).toString());
        aBuf.append(new StringBuffer().append(".get(").append(listIndexName).append(");\n").toString());

        // push pages back

        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append(currentPage).append(" = ").append(parentPage).append(";\n\n").toString());
    } // appendMultipleElement

    /**
     * Finally, append the code that takes action
     */
    private static void appendAction( StringBuffer aBuf, int aDepth, String aAction,
                                      String aTarget ) throws Exception
    {
        // The action works on the node and page at the step's final depth; for example, depth 3
        // uses level3Node and level3Page. The page-creating cases also assign the new page back to
        // that same page variable.
        String currentPage     = new StringBuffer().append("level").append(aDepth).append("Page").toString();
        String currentNode     = new StringBuffer().append("level").append(aDepth).append("Node").toString();

        // The find node, find all nodes and unknown codes match no case, so such steps emit only
        // their lookups.
        switch ( convertAction( aAction ) )
        {
        case ACTION_SET_GROUP_KEY:

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Setting group key\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("groupKey = ").toString());
            // The target is pasted in as a Java expression after $NODE-NAME and $NODE-VALUE are
            // replaced, so a literal key needs quotes in the rule. For example, target $NODE-VALUE
            // at depth 2 emits groupKey = getNodeValue(level2Node);
            aBuf.append(new StringBuffer().append(convertTarget(currentNode,aTarget)).append(";\n\n").toString());
            break;

        case ACTION_SET_PAGE_CLASS:

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Setting page class\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("pageClass = ").toString());
            // Uses the same expression rule as the group key. The value stays set until the next
            // page action, whose appendPage resets pageClass to null.
            aBuf.append(new StringBuffer().append(convertTarget(currentNode,aTarget)).append(";\n\n").toString());
            break;

        case ACTION_EMBED_PAGE:

            appendTarget( aBuf, aDepth, currentPage, aTarget, "PAGE" );

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Embedding new page into page property\");\n\n").toString());

            // The class name held in pageClass is passed to setValue; it is null when no set page
            // class step ran since the last page action.
            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("targetProperty.setValue(pageClass);\n").toString());
            // appendPage clears pageClass and rebinds currentPage to the embedded page, so steps
            // nested under this depth write into the new page.
            appendPage( aBuf, aDepth, currentPage );
            break;

        case ACTION_APPEND_PAGE_TO_LIST:

            appendTarget( aBuf, aDepth, currentPage, aTarget, "PAGE_LIST" );

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Appending new page to page-list property\");\n\n").toString());

            // appendToList returns the property of the new entry, which replaces targetProperty so
            // that appendPage reads the appended page.
            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("targetProperty = targetProperty.appendToList(pageClass);\n").toString());
            appendPage( aBuf, aDepth, currentPage );
            break;

        case ACTION_ADD_PAGE_TO_GROUP:

            appendTarget( aBuf, aDepth, currentPage, aTarget, "PAGE_GROUP" );

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Adding new page to page-group property\");\n\n").toString());

            // The group key is used and then cleared, so the next add receives a null key unless
            // another set group key step runs first.
            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("targetProperty = targetProperty.addToGroup(groupKey, pageClass);\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("groupKey = null;\n").toString());
            appendPage( aBuf, aDepth, currentPage );
            break;

        case ACTION_SET_VALUE:

            appendTarget( aBuf, aDepth, currentPage, aTarget, "STRING" );

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Setting scalar property value\");\n\n").toString());

            // The node's text, or its attribute value, becomes the property value. A lookup that
            // found nothing never reaches this code, because of the enclosing if.
            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("targetProperty.setValue(getNodeValue(").toString());
            aBuf.append(new StringBuffer().append(currentNode).append("));\n").toString());
            break;

        case ACTION_APPEND_VALUE_TO_LIST:

            appendTarget( aBuf, aDepth, currentPage, aTarget, "STRING_LIST" );

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Appending value to string-list property\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("targetProperty.appendToList(getNodeValue(").toString());
            aBuf.append(new StringBuffer().append(currentNode).append("));\n").toString());
            break;

        case ACTION_ADD_VALUE_TO_GROUP:

            appendTarget( aBuf, aDepth, currentPage, aTarget, "STRING_GROUP" );

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Adding value to string-group property\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("targetProperty.addToGroup(groupKey, getNodeValue(").toString());
            aBuf.append(new StringBuffer().append(currentNode).append("));\n").toString());
            // Clears the key as in the page-group case, so each added value is paired with the key
            // set just before it.
            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("groupKey = null;\n").toString());
            break;

        case ACTION_CALL_UTILITY:

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
            aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
            aBuf.append(new StringBuffer().append(mark(aDepth)).append("Calling utility function: ").toString());
            // The action text itself is the utility name and is written into both the log line and
            // the invokeUtilityMethod call. The target is written as a string literal, without the
            // marker replacement that the key and class targets get.
            aBuf.append(new StringBuffer().append(aAction).append("\");\n\n").toString());

            aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("invokeUtilityMethod(\"").toString());
            aBuf.append(new StringBuffer().append(aAction).append("\", ").append(currentNode).append(", ").toString());
            aBuf.append(new StringBuffer().append(currentPage).append(", \"").append(aTarget).append("\");\n\n").toString());
            break;
        }
    } // appendAction

    /**
     * Append code to retrieve a reference to the target property. Also, validate
     * that the property has the proper mode.
     */
    private static void appendTarget( StringBuffer aBuf, int aDepth, String aCurrentPage,
                                      String aTarget, String aMode )
    {
        // Emits code that resolves aTarget on the current page. At run time the parse fails if the
        // property is undefined or if its mode is not Pega.Property.MODE_ followed by aMode, for
        // example MODE_PAGE_LIST for append page to list.
        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (doLogging)\n").toString());
        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("System.out.println(\"[XMLParserBase] ").toString());
        aBuf.append(new StringBuffer().append(mark(aDepth)).append("Getting reference to property: ").toString());
        aBuf.append(new StringBuffer().append(aTarget).append("\");\n\n").toString());

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("targetProperty = ").append(aCurrentPage).toString());
        aBuf.append(new StringBuffer().append(".getProperty(\"").append(aTarget).append("\");\n").toString());

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (!targetProperty.isDefined())\n").toString());
        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("throw new Exception(\"target property '").toString());
        aBuf.append(new StringBuffer().append(aTarget).append("' is not defined\");\n").toString());

        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (targetProperty.getMode() != Pega.Property.MODE_").toString());
        aBuf.append(new StringBuffer().append(aMode).append(")\n").toString());
        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("throw new Exception(\"target property '").toString());
        aBuf.append(new StringBuffer().append(aTarget).append("' has invalid mode: \" + targetProperty.getMode());\n\n").toString());
    } // appendTarget

    /**
     * Append code that accesses the page in the property and validates that
     * it was successful. This code appends assumes that the target property
     * contains a page.
     */
    private static void appendPage( StringBuffer aBuf, int aDepth,
                                    String aCurrentPage )
    {
        // Clearing pageClass here makes a set page class step apply to the next created page only.
        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("pageClass = null;\n\n").toString());

        // currentPage is reassigned to the page the property now holds, and a page that is not
        // bound aborts the parse.
        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append(aCurrentPage).append(" = targetProperty.getAsPage();\n").toString());
        aBuf.append(new StringBuffer().append(tab(aDepth+2)).append("if (!").append(aCurrentPage).append(".isBound())\n").toString());
        aBuf.append(new StringBuffer().append(tab(aDepth+3)).append("throw new Exception(\"could not access target page\");\n\n").toString());
    } // appendPage

    //
	// utility methods
	//

    /**
     * Convert any special values in the target string into method references
     */
    private static String convertTarget( String aCurrentNode, String aTarget )
    {
        // Replaces every $NODE-NAME with <node>.getNodeName() and every $NODE-VALUE with
        // getNodeValue(<node>). The skips of 10 and 11 characters are the lengths of the two
        // markers. For example, node level2Node and target "id_" + $NODE-VALUE give "id_" +
        // getNodeValue(level2Node).
        String val = aTarget;
        int idx;

        // The replacement texts contain neither marker, so both loops end once every marker has
        // been replaced.
        while ( val.indexOf("$NODE-NAME") >= 0 )
        {
            idx = val.indexOf( "$NODE-NAME" );

            val = new StringBuffer().append(val.substring(0,idx)).append(aCurrentNode).append(".getNodeName()").append(val.substring(idx+10)).toString();
        }

        while ( val.indexOf("$NODE-VALUE") >= 0 )
        {
            idx = val.indexOf( "$NODE-VALUE" );

            val = new StringBuffer().append(val.substring(0,idx)).append("getNodeValue(").append(aCurrentNode).append(")").append(val.substring(idx+11)).toString();
        }

        return val;
    } // convertTarget

    /**
     * Converts the action name into a numeric code
     */
    private static byte convertAction( String aAction )
    {
        // Matching is case-insensitive on the whole text. An empty string is unknown, and any
        // other unmatched text, such as a utility name, becomes ACTION_CALL_UTILITY.
        if ( aAction.length() == 0 )
            return ACTION_UNKNOWN;

        if ( aAction.equalsIgnoreCase("find node") )
            return ACTION_FIND_NODE;

        if ( aAction.equalsIgnoreCase("find all nodes") )
            return ACTION_FIND_ALL_NODES;

        if ( aAction.equalsIgnoreCase("set group key") )
            return ACTION_SET_GROUP_KEY;

        if ( aAction.equalsIgnoreCase("set page class") )
            return ACTION_SET_PAGE_CLASS;

        if ( aAction.equalsIgnoreCase("embed page") )
            return ACTION_EMBED_PAGE;

        if ( aAction.equalsIgnoreCase("append page to list") )
            return ACTION_APPEND_PAGE_TO_LIST;

        if ( aAction.equalsIgnoreCase("add page to group") )
            return ACTION_ADD_PAGE_TO_GROUP;

        if ( aAction.equalsIgnoreCase("set value") )
            return ACTION_SET_VALUE;

        if ( aAction.equalsIgnoreCase("append value to list") )
            return ACTION_APPEND_VALUE_TO_LIST;

        if ( aAction.equalsIgnoreCase("add value to group") )
            return ACTION_ADD_VALUE_TO_GROUP;

        return ACTION_CALL_UTILITY;
    } // convertAction

    /**
     * Returns a string of aDepth tab characters.
     */
    private static String tab( int aDepth )
    {
        // Callers pass depth plus two, because two tabs reach the body of the generated
        // parseElement.
        StringBuffer buf = new StringBuffer();

        for (int i=0; i<aDepth; i++)
            buf.append('\t');

        return buf.toString();
    } // tab

    /**
     * Returns an xml parse marker that is depth deep. This is
     * used to add code to visually indicate the depth of the parse
     * operation at a specific point in the code.
     */
    private static String mark( int aDepth )
    {
        // For example, mark(3) returns "> > > ".
        StringBuffer buf = new StringBuffer();

        for(int i=0; i<aDepth; i++)
            buf.append("> ");

        return buf.toString();
    } // mark

    /**
     * Generate java class name
     */
    private static String getJavaClassName( Page aRulePage )
    {
        // Builds xml_<class>_<namespace>_<element>_<stamp>, passing the first three fields through
        // StringUtils.toLowerCase, and then normalizes the result.
        String ruleClassName  = aRulePage.getValue( "pyClassName" );
        String ruleNamespace  = aRulePage.getValue( "pyNamespace" );
        String ruleElemName   = aRulePage.getValue( "pyElementName" );
        String createDateTime = aRulePage.getValue( "pxCreateDateTime" );

        StringBuffer buf = new StringBuffer();

        // The fixed prefix makes sure the class name starts with a letter even when a key field
        // starts with a digit.
        buf.append( "xml_" );
        buf.append( StringUtils.toLowerCase(null, ruleClassName) ).append( "_" );
        buf.append( StringUtils.toLowerCase(null, ruleNamespace) ).append( "_" );
        buf.append( StringUtils.toLowerCase(null, ruleElemName) ).append( "_" );

        // The stamp keeps the create date-time characters up to the first space, dropping '.' and
        // 'T'. With lowercase fields data-order, ns and item and a stamp of 12T34.56 Z, the result
        // is xml_data_order_ns_item_123456.
        for ( int i = 0; i < createDateTime.length(); i++ )
        {
            char c = createDateTime.charAt( i );

            switch ( c )
            {
            case ' ':
                return normalize(buf.toString());
            case '.':
            case 'T':
                break;
            default:
                buf.append(c);
            }
        }

        return normalize(buf.toString());
    } // getJavaClassName

    /**
     * Make value a valid java class name
     */
    private static String normalize( String aVal )
    {
        // Replaces every character that is not a Unicode letter or digit with '_', so "a-b.c"
        // becomes "a_b_c", and existing underscores stay as they are.
        StringBuffer buf = new StringBuffer();

        for ( int i = 0; i < aVal.length(); i++ )
        {
            char c = aVal.charAt( i );
            buf.append( (Character.isLetterOrDigit(c) ? c : '_') );
        }

        return buf.toString();
    } // normalize

} // XMLParserBase
