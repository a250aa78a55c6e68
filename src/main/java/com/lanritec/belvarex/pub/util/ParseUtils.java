package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.io.Reader;

import org.w3c.dom.Element;

/**
 * This interface defines methods for parsing data into a ClipboardPage.
 */
public interface ParseUtils 
{
	/**
	 * Registers this file's version string when the interface is loaded.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ParseUtils.java 0 2019-10-10 14:59:57Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";


	/**
	 * Method parses an XML string into a page
	 * 
	 * @param xmlData - String containing the xml data
	 * @param outputPageName - pagename used for the top level of the clipboard page.
	 * @param outputClass - classname of the data being parsed.
	 * @param dest the destination ClipboardPage
	 */
	public void parseXML(String xmlData, String outputPageName, String outputClass, ClipboardPage dest);


	/**
	 * Method parses an XML Reader into a page
	 * 
	 * @param xmlData - Reader containing the xml data
	 * @param outputPageName - pagename used for the top level of the clipboard page.
	 * @param colClassName - classname of the data being parsed.
	 * @param aIntoPage the destination ClipboardPage
	 */
	public void parseXML(Reader xmlData, String outputPageName, String colClassName, ClipboardPage aIntoPage);	

	/**
	 * Method parses an Element into a page
	 * 
	 * @param xmlElement - Element containing the xml data
	 * @param outputPageName - pagename used for the top level of the clipboard page.
	 * @param colClassName - classname of the data being parsed.
	 * @param aIntoPage the destination ClipboardPage
	 */
	public void parseXML(Element xmlElement, String outputPageName, String colClassName, ClipboardPage aIntoPage);	
	
	/**
	 * Method parses an XML string into a page
	 * 
	 * @param xmlData - String containing the xml data
	 * @param outputPageName - pagename used for the top level of the clipboard page.
	 * @param outputClass - classname of the data being parsed.
	 * @param aIntoPage the destination ClipboardPage
	 */
	public void parseXMLUsingNewAssembly(String xmlData,String outputPageName, String outputClass, ClipboardPage aIntoPage);

	/**
	 * Method parses an XML string into a page.
	 * 
	 * @param xmlData - String containing the xml data
	 * @param property - Property to parse into
	 * @param parameterPage - The page to parse into
	 * @param outputClassName - Name of the clipboard page class.
	 */
	public void parseXML(String xmlData,  String property, ClipboardPage parameterPage, String outputClassName);

	/**
	 * Method parses an XML string into a page
	 * 
	 * @param xmlData - String containing the xml data
	 * @param property - Property to parse into
	 * @param outputPage - The page to parse into
	 */
	public void parseXML(String xmlData, String property, ClipboardPage outputPage);	
	
	/**
	 * Method parses an XML Reader into a page
	 * 
	 * @param xmlData - Reader containing the xml data
	 * @param property - Property to parse into
	 * @param outputPage - The page to parse into
	 */
	public void parseXML(Reader xmlData, String property, ClipboardPage outputPage);

	/**
	 * Method parses an Element into a page
	 * 
	 * @param xmlElement - Element containing the xml data
	 * @param property - Property to parse into
	 * @param outputPage - The page to parse into
	 */
	public void parseXML(Element xmlElement, String property, ClipboardPage outputPage);

   /**
	* Method parses a structured Reader into a page.  This format is
	* used by connectors. This version takes a reader.
	*
	* Structured is comprised of a simple pagelist property, with the following format:
	* <code>
	* pageListName.propName.subProp(n)=value
	* </code>
	* Where pageListName is the name of the pageList to populate
	* propName is the name of the property to populate.  It must have the flag "parsable"
	* subProp is the sub property we what to store in.
	* n is the row index
	* value is the value stored in that row and prop
	*
	* @param inputReader Represents the structured file.
	* @param destPageListPropName is the name of the PageList property that will be populated by this structured file.
	* @param dest ClipboardPage to populate with the structure property
	* @param aContext is the Parameter Page used by this structured file.
   */
    public void parseStructured(Reader inputReader, String  destPageListPropName, ClipboardPage dest, ParameterPage aContext);

	/**
	 * Method parses an delimited Reader into a page.  This format is
	 * used by connectors. This version takes a reader.
	 *
	 * @param inputReader Represents the delimited data.
	 * @param destPageListPropName is the name of the PageList property that will be populated by this data.
	 * @param aTokenDelimiter is the delimeter string which we are to use to parse tokens out of the string.
	 * @param dest ClipboardPage to populate with the delimited property
	 * @param aContext is the Parameter Page used by this data.
	 * @return true if the parsing was successful, false if it was not.
	 */
	public boolean parseDelimited(Reader inputReader, String  destPageListPropName, String aTokenDelimiter, ClipboardPage dest, ParameterPage aContext);

	/**
	 * Method parses an delimited Reader into a page.  This format is
	 * used by connectors. This version takes a reader.
	 *
	 * @param inputReader Represents the delimited data.
	 * @param aDestPageListName is the name of the PageList property that will be populated by this data.
	 * @param aTokenDelimiter is the delimeter string which we are to use to parse tokens out of the string.
	 * @param dest ClipboardPage to populate with the delimited property
	 * @param aContext is the Parameter Page used by this data.
	 * @param aSkipLead is the number of lines at the beginning of the text to skip
	 * @return true if the parsing was successful, false if it was not.
	 */
	public boolean parseDelimited(Reader inputReader, String  aDestPageListName, String aTokenDelimiter, ClipboardPage dest, ParameterPage aContext, int aSkipLead);
	
	/**
	 * Method parses an delimited Reader into a page.  This format is
	 * used by connectors. This version takes a reader.
	 *
	 * @param inputReader Represents delimited data.
	 * @param aDestPageListName is the name of the PageList property that will be populated by this data.
	 * @param aTokenDelimiter is the delimeter string which we are to use to parse tokens out of the string.
	 * @param dest ClipboardPage to populate with the delimited property
	 * @param aContext is the Parameter Page used by this delimited data.
	 * @param aForceEncoding will convert the data before delimiting
	 * @return true if the parsing was successful, false if it was not.
	 * 
	 */
	public boolean parseDelimited(Reader inputReader, String  aDestPageListName, String aTokenDelimiter, ClipboardPage dest, ParameterPage aContext, String aForceEncoding);

	
}
