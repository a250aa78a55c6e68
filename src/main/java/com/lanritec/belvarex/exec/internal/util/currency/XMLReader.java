package com.lanritec.belvarex.exec.internal.util.currency;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLReader provides the necessary data to construct CurrencyProperties based
 * on xml files. Note : 1. XML names should be unique - they should not be two
 * entries with the same name and numeric code . This would not check among
 * different items.
 *
 */
public class XMLReader extends DefaultHandler
{
    // RCS placeholders: Do Not Modify
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Corp.";
    public static final String VERSION   = ModuleVersion.register("$Id: XMLReader.java 0 2019-10-10 14:59:04Z - $");
    // RCS END

    /**
     * For logging purpose.
     */
    protected static final LogHelper oLog = new LogHelper( XMLReader.class );

    /**
     * Text of the element currently being read, concatenated from the character data.
     */
    private String mElementsData;

    /**
     * Stores the currency code ( alphabetic code ) for this CurrencyProperties
     * object
     */
    private String mCurrencyAlphabeticCode;

    /**
     * Stores the currency code( numeric code ) for this CurrencyProperties object
     * 
     */
    private String mCurrencyNumericCode;

    /**
     * Stores the currency name for this CurrencyProperties object
     */
    private String mCurrencyName;

    /**
     * Stores the number of fraction digits for this CurrencyProperties object
     */
    private int mFractionDigits;

    /**
     * Stores internal mapping of currency code to the respective currency
     * properties i.e. indexed on currency alphabetic code and currency numeric
     * code.
     */
    private ConcurrentHashMap<String, CurrencyProperties> mCodeToCurrencyMapper;

    /**
     * Shared parser used to read the currency XML file.
     */

    private static SAXParser gSaxParser = null;

    /**
     * Element name
     */
    private static final String CALPHABETIC_CODE_ELEMENT_NAME = "Ccy";

    /**
     * Element names match the ISO 4217 list format; the comparison in endElement ignores case.
     */
    private static final String CNUMERIC_CODE_ELEMENT_NAME = "CcyNbr";

    private static final String CFRACTIONAL_DIGIT_ELEMENT_NAME = "CcyMnrUnts";

    private static final String CURRENCY_PROPS_ELEMENT_NAME = "CcyNtry";

    /**
     * Marker for currencies without minor units; it is stored as -1 fraction digits.
     */
    private static final String INVALID_FRACTION_DIGIT = "N.A.";

    private static final String CCURRENCY_NAME_ELEMENT_NAME = "CcyNm";

    /**
     * static block to setup SAXParser properties.
     */
    static
    {
        try
        {
            SAXParserFactory spfac = SAXParserFactory.newInstance();
            // External entities are switched off so the currency file cannot pull in other files
            // or URLs while being parsed.
            spfac.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            spfac.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // One parser is shared by all instances; SAXParser is not thread-safe, so loads must
            // not run concurrently. If setup failed it stays null, and load then returns null.
            gSaxParser = spfac.newSAXParser();
        }
        catch ( Exception e )
        {
            oLog.error( "Could not initialize SAXparser for parsing  XML file" );
        }
    }

    /**
     * Constructor init all the members.
     */
    public XMLReader()
    {
        mCodeToCurrencyMapper = new ConcurrentHashMap<String, CurrencyProperties>();
    }

    /**
     * Loads all the currency properties from the standard XML file / or modified
     * version of XML file.
     * 
     * @return ConcurrentHashMap Map of currency properties related to String, or
     *         null if the file could not be parsed
     */
    protected ConcurrentHashMap<String, CurrencyProperties> load( String aFileName )
    {
        try
        {
            // Read from the classpath, not the file system; a missing resource makes parse throw
            // and load return null.
            InputStream in = XMLReader.class.getClassLoader().getResourceAsStream( aFileName );
            gSaxParser.parse( in, this );
        }
        catch ( Exception se )
        {
            oLog.error( "Could not parse currency properties XML file : " + aFileName );
            return null;
        }
        return mCodeToCurrencyMapper;
    }

    /**
     * Receives parsed data.
     * 
     * @param aBuffer character buffer received from the parser
     * @param aStart beginning index to be used for creating character string
     * @param aLength length of character string
     */
    @Override
    public void characters( char[] aBuffer, int aStart, int aLength )
    {
        // SAX may deliver an element's text in several chunks, so the pieces are appended. Text
        // after a child's end tag is added to the value reset by that child's start tag.
        mElementsData += new String( aBuffer, aStart, aLength );
    }

    /**
     * Resets the element text so that it could be filled afresh.
     * 
     * @param aUri Namespace URI
     * @param aLocalName local name (without prefix), or the empty string if
     *            Namespace processing is not being performed.
     * @param aQname qualified name, or the empty string if Qualified names are not
     *            available.
     * @param aAttributes the attributes attached to the element. If there are no
     *            attributes, it will be an empty Attributes object.
     */
    @Override
    public void startElement( String aUri, String aLocalName, String aQname, Attributes aAttributes ) throws SAXException
    {
        // Resetting at each start tag keeps text of earlier elements out of the next value.
        mElementsData = "";
    }

    /**
     * aQname would be checked to get a confirmation of the end tag and store the
     * element text in the matching field. At the end of a currency entry the
     * CurrencyProperties are stored under both currency codes.
     * 
     * @param aUri Namespace URI
     * @param aLocalName local name (without prefix), or the empty string if
     *            Namespace processing is not being performed.
     * @param aQname qualified name, or the empty string if Qualified names are not
     *            available.
     */

    @Override
    public void endElement( String aUri, String aLocalName, String aQname ) throws SAXException
    {
        if ( aQname.equalsIgnoreCase( CURRENCY_PROPS_ELEMENT_NAME ) )
        {
            // The code and name fields are cleared after each entry, so an entry that lacks a code
            // is not stored under that code.
            CurrencyProperties currencyProps = new CurrencyPropertiesImpl( mCurrencyAlphabeticCode, mCurrencyNumericCode, mFractionDigits, mCurrencyName );
            if ( mCurrencyAlphabeticCode != null )
                mCodeToCurrencyMapper.put( mCurrencyAlphabeticCode, currencyProps );
            if ( mCurrencyNumericCode != null )
                mCodeToCurrencyMapper.put( mCurrencyNumericCode, currencyProps );
            mCurrencyAlphabeticCode = null;
            mCurrencyNumericCode = null;
            mCurrencyName = null;
        }
        else if ( aQname.equalsIgnoreCase( CALPHABETIC_CODE_ELEMENT_NAME ) )
        {
            mCurrencyAlphabeticCode = mElementsData;
        }
        else if ( aQname.equalsIgnoreCase( CNUMERIC_CODE_ELEMENT_NAME ) )
        {
            mCurrencyNumericCode = mElementsData;
        }
        else if ( aQname.equalsIgnoreCase( CCURRENCY_NAME_ELEMENT_NAME ) )
        {
            mCurrencyName = mElementsData;
        }
        else if ( aQname.equalsIgnoreCase( CFRACTIONAL_DIGIT_ELEMENT_NAME ) )
        {
            if ( !mElementsData.equals( INVALID_FRACTION_DIGIT ) )
            {
                // A non-numeric value throws NumberFormatException; this propagates out of parse
                // and fails the whole load.
                mFractionDigits = Integer.parseInt( mElementsData );
            }
            else
            {
                mFractionDigits = -1;
            }
        }

    }
}
