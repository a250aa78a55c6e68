package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;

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

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PRuleExecutionSet implements RuleExecutionSet
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register( "$Id: PRuleExecutionSet.java,v 1.2 2006/05/09 19:09:22 devtwo Exp $" );

    private static final long serialVersionUID = -1303206006687892234L;
    /**
     * Same cached lookup of the own class for the logger as in PRule.
     */
    private static final LogHelper oLog = new LogHelper( PRuleExecutionSet.pRuleExecutionSetClass == null ? (pRuleExecutionSetClass = classForName( "com.lanritec.belvarex.priv.services.jsr94.PRuleExecutionSet" )) : PRuleExecutionSet.pRuleExecutionSetClass );

    PRExecutionSetMetadata metadata = null;
    HashMap userProperties = null;
    String objectFilter = "";
    LinkedList rules = null;
    /**
     * This is filled from the final "!"-separated key element; it stays three nulls until a set
     * has been parsed.
     */
    String[] dbKey = new String[3];

    /**
     * Constructor from DOM element
     */
    protected PRuleExecutionSet( Element root, Map properties ) throws RuleExecutionSetCreateException
    {
        if( oLog.isDebugEnabled() )
            oLog.debug( "Constructor - Reading from element" );

        userProperties = new HashMap();
        // The element path never creates the rules list, so rules is set only inside
        // processInputXML.
        processInputXML( root.getFirstChild() );
    }

    /**
     * Constructor from URI.
     */
    protected PRuleExecutionSet( String URI, Map properties ) throws RuleExecutionSetCreateException
    {
        if( oLog.isDebugEnabled() )
            oLog.debug( "Constructor - Reading from URI" );

        URL u = null;
        URLConnection uc = null;
        InputStream in = null;

        try
        {
            u = new URL( URI );
            uc = u.openConnection();

            // Caching is turned off so each creation reads the current document from the URL.
            uc.setUseCaches( false );
            in = uc.getInputStream();
            processInputStream( in );
        }
        catch( MalformedURLException e )
        {
            throw new RuleExecutionSetCreateException( e.getMessage(), e );
        }
        catch( IOException e2 )
        {
            throw new RuleExecutionSetCreateException( e2.getMessage(), e2 );
        }
        catch( SAXException e3 )
        {
            throw new RuleExecutionSetCreateException( e3.getMessage(), e3 );
        }
    }

    /**
     * Constructor from Stream.
     */
    protected PRuleExecutionSet( InputStream input, Map properties ) throws RuleExecutionSetCreateException
    {
        if( oLog.isDebugEnabled() )
            oLog.debug( "Constructor - Reading from input stream" );

        try
        {
            processInputStream( input );
        }
        catch( IOException e2 )
        {
            throw new RuleExecutionSetCreateException( e2.getMessage(), e2 );
        }
        catch( SAXException e3 )
        {
            throw new RuleExecutionSetCreateException( e3.getMessage(), e3 );
        }
    }

    /**
     * Constructor from a character reader.
     */
    protected PRuleExecutionSet( Reader reader, Map config ) throws RuleExecutionSetCreateException
    {
        if( oLog.isDebugEnabled() )
            oLog.debug( "Constructor - Reading from character reader" );

        char[] data = new char[1024];
        LinkedList allData = new LinkedList();
        LinkedList allDataLen = new LinkedList();
        int totalLen = 0;

        try
        {
            // read the input stream
            int i = reader.read( data, 0, 1024 );

            while( i != -1 )
            {
                allData.add( data );
                allDataLen.add( IntegerPool.get( i ) );
                totalLen = totalLen + i;
                data = new char[1024];
                i = reader.read( data, 0, 1024 );
            }
        }
        catch( IOException e )
        {
            throw new RuleExecutionSetCreateException( e.getMessage(), e );
        }

        String buf = "";

        for( int i = 0; i < allData.size(); i++ )
        {
            buf = buf + new String( (char[])allData.get( i ), 0, ((Integer)allDataLen.get( i )).intValue() );
        }

        try
        {
            // The collected text is parsed as characters, so no charset comes between the reader
            // and the parser.
            processInputSource( new InputSource( new StringReader( buf ) ) );
        }
        catch( MalformedURLException e )
        {
            throw new RuleExecutionSetCreateException( e.getMessage(), e );
        }
        catch( IOException e2 )
        {
            throw new RuleExecutionSetCreateException( e2.getMessage(), e2 );
        }
        catch( SAXException e3 )
        {
            throw new RuleExecutionSetCreateException( e3.getMessage(), e3 );
        }
    }

    /*
     *  The function reads from the input stream and populates the ruleexecutionset metadata, properties and
     * List of PRule classes
     */
    private void processInputStream( InputStream input ) throws SAXException, IOException
    {
        processInputSource( new InputSource( input ) );
    }

    private void processInputSource( InputSource source ) throws SAXException, IOException
    {
        if( oLog.isDebugEnabled() )
            oLog.debug( "Constructor - processing inputstream" );

        userProperties = new HashMap();
        rules = new LinkedList();

        DOMParser p = new DOMParser();
        p.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        p.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        p.parse( source );

        // Now the DOM tree has been built
        processInputXML( p.getDocument().getDocumentElement().getFirstChild() );
    }

    // Every second sibling is skipped, as it is the text node between elements.
    private void processInputXML( Node root )
    {
        if( oLog.isDebugEnabled() )
            oLog.debug( "Constructor - processing input xml" );

        // Header order is count, name, description, version, and then an isProd flag where only
        // "yes" means true; each element is two siblings after the one before it.
        root = root.getNextSibling();
        // A count that is not numeric throws NumberFormatException, which the constructors do not
        // wrap.
        int count = Integer.parseInt( root.getFirstChild().getNodeValue() );
        root = root.getNextSibling();
        root = root.getNextSibling();
        String nm = root.getFirstChild().getNodeValue();
        root = root.getNextSibling();
        root = root.getNextSibling();
        String ds = root.getFirstChild().getNodeValue();
        root = root.getNextSibling();
        root = root.getNextSibling();
        String vs = root.getFirstChild().getNodeValue();
        root = root.getNextSibling();
        root = root.getNextSibling();
        String isP = root.getFirstChild().getNodeValue();
        boolean isProd = false;

        if( isP.equals( "yes" ) )
        {
            isProd = true;
        }

        metadata = new PRExecutionSetMetadata( nm, ds, "", vs );
        root = root.getNextSibling();
        root = root.getNextSibling();
        rules = new LinkedList();

        int num = 0;

        // At most count rules are read; num starts at 1 because PRule treats the first rule of a
        // production set differently.
        while( (num < count) && (root != null) )
        {
            num++;
            rules.add( new PRule( root, num, isProd ) );
            root = root.getNextSibling();
            root = root.getNextSibling();
        }

        // The element after the rules must exist and hold a key with at least three "!"-separated
        // parts, for example "A!B!C", which becomes the URI "A.B.C"; fewer parts throw
        // NoSuchElementException.
        String ks = root.getFirstChild().getNodeValue();
        StringTokenizer st = new StringTokenizer( ks, "!" );

        dbKey[0] = st.nextToken();
        dbKey[1] = st.nextToken();
        dbKey[2] = st.nextToken();

        metadata.setURI( dbKey[0] + "." + dbKey[1] + "." + dbKey[2] );
    }

    /**
     * The function retrieves the name of the RuleExecutionSet.
     * 
     * @return String name of the RuleExecutionSet
     */
    public String getName()
    {
        return( metadata.getName() );
    }

    /**
     * The function retrieves a description of the RuleExecutionSet.
     * 
     * @return String description of the RuleExecutionSet
     */
    public String getDescription()
    {
        return( metadata.getDescription() );
    }

    /**
     * This method retrieves the value of a user
     * specific property identified by a key.
     *
     * @param key key of the property
     * @return Value of the property.
     */
    public Object getProperty( Object key )
    {
        return( userProperties.get( key ) );
    }

    /**
     * This method sets the value of a user
     * specific property identified by a key.
     *
     * @param name key of the property
     * @param value value of the property
     */
    public void setProperty( Object name, Object value )
    {
        userProperties.put( name, value );
    }

    /**
     * The function sets the default object filter for a
     * RuleExecutionSet.
     * 
     * @param filter String specifying the filter
     */
    public void setDefaultObjectFilter( String filter )
    {
        objectFilter = filter;
    }

    /**
     * The function gets the default object filter for a
     * RuleExecutionSet.
     *
     * @return String specifying the filter
     */
    public String getDefaultObjectFilter()
    {
        return( objectFilter );
    }

    /**
     * Function returns the rules of the rule execution set.
     *
     * @return List containing PRule in the ruleExecutionSet
     */
    public List getRules()
    {
        // The live list is returned, so callers that change it change this set.
        return( rules );
    }

    public String[] getDbKey()
    {
        return( dbKey );
    }
    public String getVersion(){
        return metadata.getVersion(); 
    }
    public String getUri(){
        return metadata.getUri();
    }
    static Class classForName( String className )
    {
      try
      {
          return Class.forName( className );
      }
      catch ( ClassNotFoundException e )
      {
        throw new NoClassDefFoundError( e.getMessage() );
      }
    }

    static Class pRuleExecutionSetClass;
}
