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
 * The XMLReader parses the xml file that contains the Currency Properties and stores them in a ConcurrentHashMap,
 * keyed by both the alphabetic and the numeric currency code.
 * 
 */
public class XMLReader extends DefaultHandler
{

    // Add a version tracker. It makes for easier debugging if/when there are problems with other modules/classes in the
    // application that use this class.
    private final static String VERSION = ModuleVersion.register("$Id: XMLReader.java 80755 2014-02-06 09:29:25Z jdoe $");

    // LogHelper from which to get logger for this class
    protected final static LogHelper oLog = new LogHelper(XMLReader.class);

    // Internal members to hold values while parsing and then put in
    // ConcurrentHashMap
    private String mElementsData, mCurrencyAlphabeticCode, mCurrencyNumericCode, mCurrencyName; // Currency Alphabetic
                                                                                                // Code, Currency
                                                                                                // Numeric code and
                                                                                                // Currency Name

    private int mFractionDigits; // Number of Fraction Digits

    // The ConcurrentHashMap which will be returned by the XML Reader
    private ConcurrentHashMap<String, CurrencyProperties> mCodeToCurrencyMapper = new ConcurrentHashMap<String, CurrencyProperties>();

    // SAXParser object used by the XMLReader
    private static SAXParser gSaxParser = null;

    static {
        SAXParserFactory spfac;
        try
        {
            spfac = SAXParserFactory.newInstance();
            // Turning off external general and parameter entities stops the parser from fetching
            // outside content named in the document's DOCTYPE.
            spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            gSaxParser = spfac.newSAXParser();
        }
        catch (Exception e)
        {
            // On failure gSaxParser stays null, so every later call to load throws inside its try
            // block and returns null.
            oLog.error("Could not initialize SAXparser for parsing  XML file");
        }
    }

    // Constants
    private static final String CALPHABETIC_CODE_ELEMENT_NAME = "Ccy", CNUMERIC_CODE_ELEMENT_NAME = "CcyNbr", CFRACTIONAL_DIGIT_ELEMENT_NAME = "CcyMnrUnts",
            CURRENCY_PROPS_ELEMENT_NAME = "CcyNtry", INVALID_FRACTION_DIGIT = "N.A.", CCURRENCY_NAME_ELEMENT_NAME = "CcyNm";

    // Loads the file with the given name and returns a ConcurrentHashMap. Returns null if the file could not be parsed
    protected ConcurrentHashMap<String, CurrencyProperties> load(String aFileName)
    {
        try
        {
            // getResourceAsStream returns null for a name not on the class path; parse then throws
            // and load returns null instead of an empty map.
            InputStream in = XMLReader.class.getClassLoader().getResourceAsStream(aFileName);
            // The shared static parser is used with this handler, so two readers calling load at
            // the same time would contend for the one parser.
            gSaxParser.parse(in, this);
        }
        catch( Exception se )
        {
        	oLog.error("Could not parse currency properties XML file : " + aFileName);
        	return null;
        }

        // Every code read so far is in the map even if a later entry failed; on success the caller
        // gets this reader's own map rather than a copy.
        return mCodeToCurrencyMapper;
    }

    /**
     * Called by the Parser when it encounters characters/value between two XML tags.
     */
    public void characters(char[] aBuffer, int aStart, int aLength)
    {
        // Append to the value of the element currently being encountered
        mElementsData += new String(aBuffer, aStart, aLength);
    }

    /**
     * Called by the parser when it encounters start of a xml tag.
     */
    public void startElement(String aUri, String aLocalName, String aQname, Attributes aAttributes) throws SAXException
    {
        // Reset the element data as it represents values inside the current element being encountered
        mElementsData = "";
    }

    /**
     * Called by the parser when it encounters the end of a xml tag.
     */
    public void endElement(String aUri, String aLocalName, String aQname) throws SAXException
    {

        // Element names are matched ignoring case, so "ccyntry" and "CcyNtry" are treated alike.
        if( aQname.equalsIgnoreCase(CURRENCY_PROPS_ELEMENT_NAME) )
        {
            // New currency properties encountered - create the object and enter it in the Map under both the
            // alphabetic and the numeric code
            CurrencyProperties currencyProps = new CurrencyPropertiesImpl( mCurrencyAlphabeticCode, mCurrencyNumericCode, mFractionDigits, mCurrencyName );
            // The code and name fields are cleared after each entry, so an entry that lacks a code
            // is not stored under that code.
            if( mCurrencyAlphabeticCode != null )
                mCodeToCurrencyMapper.put( mCurrencyAlphabeticCode, currencyProps );
            // The same object is stored under both codes, so a map of n entries holds up to 2n
            // keys; a later entry with the same code replaces the earlier one.
            if( mCurrencyNumericCode != null )
                mCodeToCurrencyMapper.put( mCurrencyNumericCode, currencyProps );
            mCurrencyAlphabeticCode = null;
            mCurrencyNumericCode = null;
            mCurrencyName = null;
        }
        else if( aQname.equalsIgnoreCase(CALPHABETIC_CODE_ELEMENT_NAME) )
        {
            // Got the alphabetic currency code
            mCurrencyAlphabeticCode = mElementsData;
        }
        else if( aQname.equalsIgnoreCase(CNUMERIC_CODE_ELEMENT_NAME) )
        {
            // Got the numeric currency code
            mCurrencyNumericCode = mElementsData;
        }
        else if( aQname.equalsIgnoreCase(CCURRENCY_NAME_ELEMENT_NAME) )
        {
            // Got the currency name
            mCurrencyName = mElementsData;
        }
        else if( aQname.equalsIgnoreCase(CFRACTIONAL_DIGIT_ELEMENT_NAME) )
        {
            // Fractional digit encountered - assign the value to fractional digit if not N.A., else store -1
            if( !mElementsData.equals(INVALID_FRACTION_DIGIT) )
                mFractionDigits = Integer.parseInt(mElementsData);
            else
                mFractionDigits = -1;

        }

    }

}
