package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;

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

import javax.rules.admin.Rule;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PRule implements Rule
{
    private static final long serialVersionUID = 7025363122014419304L;
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register( "$Id: PRule.java,v 1.3 2006/06/05 19:57:51 devone Exp $" );

    /**
     * The logger class is looked up by name once and cached in pRuleClass, so later reads reuse
     * the same Class object.
     */
    private static final LogHelper oLog = new LogHelper( PRule.pRuleClass == null ? (pRuleClass = classForName( "com.lanritec.belvarex.priv.services.jsr94.PRule" )) : PRule.pRuleClass );

    String fileName = null;
    String path = null;
    String content = null;
    String ruleType = null;
    String ruleName = null;
    String description = null;
    String pzInsKey = null;
    String ruleVersion = null;
    HashMap userProperties = null;

    /**
     * Default constructor
     */
    public PRule()
    {
        userProperties = new HashMap();
    }

    /**
     * Copy constructor
     */
    public PRule( PRule c )
    {
        this.fileName = c.fileName;
        this.path = c.path;
        this.content = c.content;
        this.ruleType = c.ruleType;
        this.ruleName = c.ruleName;
        this.description = c.description;
        this.pzInsKey = c.pzInsKey;
        this.ruleVersion = c.ruleVersion;
        // The property map is shared, not copied, so setProperty on either rule changes both.
        this.userProperties = c.userProperties;
    }

    /**
     * Builds a rule from a rule element of a rule execution set document.
     * Every second sibling is skipped, as it is the text node between elements.
     *
     * @param root the rule element
     * @param num position of the rule in the set, starting at 1
     * @param isProd whether the set is a production set
     */
    protected PRule( Node root, int num, boolean isProd )
    {
        // The child list alternates text and element nodes, so the first element (fileName) is the
        // second child; the tags in generateJSR94XML give the order: fileName, ruleName,
        // Description, pzInsKey, path, contents.
        Node child = root.getFirstChild();
        child = child.getNextSibling();
        fileName = child.getFirstChild().getNodeValue();
        child = child.getNextSibling();
        child = child.getNextSibling();
        ruleName = child.getFirstChild().getNodeValue();

        child = child.getNextSibling();
        child = child.getNextSibling();
        description = child.getFirstChild().getNodeValue();

        child = child.getNextSibling();
        child = child.getNextSibling();
        pzInsKey = child.getFirstChild().getNodeValue();
        child = child.getNextSibling();

        // The first rule of a production set takes an empty path and skips over the path element,
        // so its content comes three siblings further on rather than two after the path is read.
        if( (num == 1) && (isProd) )
        {
            path = "";
            child = child.getNextSibling();
            child = child.getNextSibling();
            child = child.getNextSibling();
            content = child.getFirstChild().getNodeValue();
        }
        else
        {
            child = child.getNextSibling();
            path = child.getFirstChild() == null ? "" : child.getFirstChild().getNodeValue();
            child = child.getNextSibling();
            child = child.getNextSibling();
            content = child.getFirstChild().getNodeValue();
        }

        if( oLog.isDebugEnabled() )
        {
            oLog.debug( "Rule info" );
            oLog.debug( "fileName " + fileName );
            oLog.debug( "ruleName " + ruleName );
            oLog.debug( "description " + description );
            oLog.debug( "pzInsKey " + pzInsKey );
            oLog.debug( "path " + path );
        }

        // Properties start empty for every parsed rule; the copy constructor shares the source's
        // map instead of creating one.
        userProperties = new HashMap();
    }

    /**
     * The function retrieves the name of the Rule.
     * 
     * @return String name of the Rule
     */
    public String getName()
    {         
        return( ruleName );
    }

    /**
     * The function retrieves the Rule Set Version.
     * 
     * @return String Rule Set Version
     */
    public String getRuleSetVersion()
    {
        return( ruleVersion );
    }

    /**
     * The function retrieves a description of the Rule.
     * 
     * @return String description of the Rule
     */
    public String getDescription()
    {
        return( description );
    }

    /**
     * This method retrieves the value of a user
     * specific property identified by a key.
     *
     * @param nm key of the property
     * @return Value of the property.
     */
    public Object getProperty( Object nm )
    {
        return(userProperties.get( nm ));
    }

    /**
     * This method sets the value of a user
     * specific property identified by a key.
     *
     * @param nm key of the property
     * @param vl value of the property.
     */
    public void setProperty( Object nm, Object vl )
    {
        userProperties.put( nm, vl );
    }

    public String getPath()
    {
        return( path );
    }

    public String getContent()
    {
        return( content );
    }

    public String getRuleType()
    {
        return( ruleType );
    }

    public String getFileName()
    {
        return( fileName );
    }

    public void parseEntry( ZipEntry zipe, InputStream ruleData, int debugLevel ) throws NoSuchElementException, SAXException, IOException
    {
        // The entry name is split on "/": "a.xml" gives an empty path and file name "a.xml", while
        // "dir/a.xml" gives path "dir" and file "a.xml". Any deeper parts are ignored.
        StringTokenizer np = new StringTokenizer( zipe.getName(), "/" );

        if( debugLevel > 7 )
            System.out.println( "Rule name " + zipe.getName() );

        if( np.countTokens() == 1 )
        {
            path = "";
            fileName = zipe.getName();
        }
        else
        {
            path = np.nextToken();

            if( np.hasMoreTokens() )
                fileName = np.nextToken();
        }
        // The fields set here come from the zip entry name; the rule's own fields come from its
        // XML body.
        processEngineRuleXML( ruleData, debugLevel );
    }

    protected void processEngineRuleXML( InputStream input, int debugLevel ) throws SAXException, IOException
    {
        //The variables used
        LinkedList lCnt = new LinkedList();
        LinkedList lCntLen = new LinkedList();
        String pyCusPackage = null;
        String pyCusClass = null;
        String pyCusMethod = null;
        char[] data = new char[1024];
        int dd = 0;
        int totalLen = 0;
        //read the input stream
        InputStreamReader reader = new InputStreamReader( input );
        // Each 1024-char buffer is stored together with its filled length, because read may fill a
        // buffer only partly; a fresh array is made so that stored chunks are not overwritten.
        int i = reader.read( data, 0, 1024 );

        while( i != -1 )
        {
            lCnt.add( data );
            totalLen = totalLen + i;
            lCntLen.add( IntegerPool.get( i ) );
            data = new char[1024];
            i = reader.read( data, 0, 1024 );
        }

        content = "";

        for( dd = 0; dd < lCnt.size(); dd++ )
        {
            // Joining with only the stored length drops the unused tail of each buffer; for
            // example reads of 1024 and 300 chars give 1324 chars of content.
            content = content + new String( (char[])lCnt.get( dd ), 0, ((Integer)lCntLen.get( dd )).intValue() );
        }

        //create inputsource from the string
        InputSource source = new InputSource( new ByteArrayInputStream( content.getBytes() ) );

        //use the parser
        DOMParser p = new DOMParser();
        // External entities are switched off, so parsing never fetches outside resources named in
        // the document.
        p.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        p.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        p.parse( source );

        //Now the DOM tree has been built
        Node root = p.getDocument().getDocumentElement();
        // Each property element holds a name element and then a value element, with text nodes
        // between them, so the name is the second child and the value is the fourth.
        root = root.getFirstChild();
        root = root.getNextSibling();
        Node child = null;

        while( root != null )
        {
            PropertyUtil prop = new PropertyUtil();
            child = root.getFirstChild();
            child = child.getNextSibling();
            String pName = child.getFirstChild().getNodeValue();
            child = child.getNextSibling();
            child = child.getNextSibling();
            Node val = child.getFirstChild();
            // An empty value element has no child; an empty text node stands in for it.
            if( val == null )
                val = p.getDocument().createTextNode( "" );
            prop.value = val;

            if( pName.equals( "pxObjClass" ) )
            {
                // Only the first child of the value element is read, so a value with mixed content
                // loses all but its first node.
                ruleType = prop.value.getNodeValue();

                if( debugLevel > 8 )
                    System.out.println( "\tpxObjClass-\"" + ruleType + "\"" );
            }

            if( pName.equals( "pxInsId" ) )
            {
                ruleName = prop.value.getNodeValue();

                if( debugLevel > 8 )
                    System.out.println( "\tpxInsId-\"" + ruleName + "\"" );
            }

            if( pName.equals( "pyLabel" ) )
            {
                description = prop.value.getNodeValue();

                if( debugLevel > 8 )
                    System.out.println( "\tpyLabel-\"" + description + "\"" );
            }

            if( pName.equals( "pzInsKey" ) )
            {
                pzInsKey = prop.value.getNodeValue();

                if( debugLevel > 8 )
                    System.out.println( "\tpzInsKey-\"" + pzInsKey + "\"" );
            }

            if( pName.equals( "pyRuleSetVersionID" ) )
            {
                ruleVersion = prop.value.getNodeValue();

                if( debugLevel > 8 )
                    System.out.println( "\tpyRuleSetVersionID-\"" + ruleVersion + "\"" );
            }

            if( pName.equals( "pyCusPackage" ) )
            {
                pyCusPackage = prop.value.getNodeValue();

                if( debugLevel > 8 )
                    System.out.println( "\tpyCusPackage-\"" + pyCusPackage + "\"" );
            }

            if( pName.equals( "pyCusClass" ) )
            {
                pyCusClass = prop.value.getNodeValue();

                if( debugLevel > 8 )
                    System.out.println( "\tpyCusClass-\"" + pyCusClass + "\"" );
            }

            if( pName.equals( "pyCusMethod" ) )
            {
                pyCusMethod = prop.value.getNodeValue();

                if( debugLevel > 8 )
                    System.out.println( "\tpyCusMethod-\"" + pyCusMethod + "\"" );
            }

            // Two steps skip the text node between property elements; the loop ends when it steps
            // past the last element.
            root = root.getNextSibling();
            root = root.getNextSibling();
        }

        // This throws if the document had no pxObjClass property. For service rules the name
        // becomes package!class!method, for example "p!C!m", and unset parts show as "null".
        if( ruleType.toLowerCase().equals( "rule-service-jsr94" ) )
        {
            ruleName = pyCusPackage + "!" + pyCusClass + "!" + pyCusMethod;
        }
    }

    /**
     * Field values are written with the XML markup characters escaped; content is wrapped in
     * CDATA, so it must not contain "]]>".
     */
    public void generateJSR94XML( FileWriter out ) throws IOException
    {
        out.write( "<rule>\n" );
        out.write( "<fileName>" + escapeXml( fileName ) + "</fileName>\n" );
        out.write( "<ruleName>" + escapeXml( ruleName ) + "</ruleName>\n" );
        out.write( "<Description>" + escapeXml( description ) + "</Description>\n" );
        out.write( "<pzInsKey>" + escapeXml( pzInsKey ) + "</pzInsKey>\n" );
        out.write( "<path>" + escapeXml( path ) + "</path>\n" );
        out.write( "<contents><![CDATA[" );
        out.write( content );
        out.write( "]]></contents>\n" );
        out.write( "</rule>\n" );
    }

    /**
     * Escapes the XML markup characters of an element's text; null stays null.
     */
    public static String escapeXml( String s )
    {
        if( s == null )
            return null;
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    static Class classForName( String className )
    {
      try
      {
          return Class.forName( className );
      }
      catch ( ClassNotFoundException e )
      {
        // A missing class becomes a linkage error, so the static initializer fails loudly.
        throw new NoClassDefFoundError( e.getMessage() );
      }
    }

    static Class pRuleClass;
}
