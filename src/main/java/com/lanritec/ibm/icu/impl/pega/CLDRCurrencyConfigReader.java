/*
 * Parses an XML classpath resource with SAX and collects, from each currency element, its type
 * attribute into a list and, when a digits attribute is present, that value into a map keyed by
 * type. Each public static entry point opens the resource, has doParse build and fill a fresh
 * handler, and returns one of its two collections, so asking for both parses the resource twice. A
 * missing resource or any parse failure prints the stack trace and returns null.
 */
package com.lanritec.ibm.icu.impl.pega;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CLDRCurrencyConfigReader 
extends DefaultHandler {

	private static final String VERSION = "$Id: CLDRCurrencyConfigReader.java 2 2009-06-15 21:25:41Z jsample $";

	private CharArrayWriter mContents = new CharArrayWriter();

	/**
	 * Type values in document order, duplicates kept; a currency element with no type attribute
	 * adds null.
	 */
	private List mList = new ArrayList(300);

	/**
	 * Created only on the first digits attribute, so it stays null when no currency element
	 * carries one.
	 */
	private Map mDigits = null;

	private CLDRCurrencyConfigReader() {
	}

	public void characters(char[] ch,int start,int length) throws SAXException {
		mContents.write(ch,start,length);
	}

	public void endElement(String nameSpaceURI,String localName,String qName) throws SAXException {
		assesTagEnd(localName,mContents.toString());
	}

	public void startElement(String nameSpaceURI,String localName,String qName,Attributes attributes) throws SAXException {
		// Clearing here means the buffer read in endElement holds only the text seen since the
		// most recent start tag.
		mContents.reset();
		assesTagStart(localName,attributes);
	}
	
	private void assesTagEnd(String tagName,String content) {
		if ("currency".equals(tagName)) {
		}
	}
	
	private void assesTagStart(String tagName,Attributes attributes) {
		if ("currency".equals(tagName)) {
			String name = attributes.getValue("type");
			mList.add(name);
			String digits = attributes.getValue("digits");
			if (digits != null) {
				if (mDigits == null) {
					mDigits = new HashMap();
				}
				// A type that appears twice keeps the digits of its later occurrence.
				mDigits.put(name,digits);
			}
		}
	}

	private List getConfigObject() {
		return mList;
	}
	
	private Map getDigitMap() {
		return mDigits;
	}

	public static List getCurrencyList(String resourceName) {
		CLDRCurrencyConfigReader cf = null;
		List result = null;
		try {
			InputStream is = CLDRCurrencyConfigReader.class.getClassLoader().getResourceAsStream(resourceName);
			if (is != null) {
				cf = doParse(is);
				result = cf.getConfigObject();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}	

	public static Map getCurrencyDigitOverrides(String resourceName) {
		CLDRCurrencyConfigReader cf = null;
		Map result = null;
		try {
			InputStream is = CLDRCurrencyConfigReader.class.getClassLoader().getResourceAsStream(resourceName);
			if (is != null) {
				cf = doParse(is);
				result = cf.getDigitMap();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}	

	private static CLDRCurrencyConfigReader doParse(InputStream aStream) throws IOException,ParserConfigurationException,SAXException {
		CLDRCurrencyConfigReader cf = new CLDRCurrencyConfigReader();
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		saxParserFactory.setValidating(false);
		// Namespace awareness is what fills localName, which is the name assesTagStart matches
		// against.
		saxParserFactory.setNamespaceAware(true);
		try {
			// Stops external general entities from being fetched and expanded into the parsed
			// text.
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (Exception e) {
			// parser does not support the feature; continue with its defaults
		}
		SAXParser sax2Parser = saxParserFactory.newSAXParser();
		InputSource source = new InputSource(aStream);
		sax2Parser.parse(source,cf);
		return cf;
	}

}
