package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.Reader;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Interface to processing service to consume an XML Schema (XSD) file and
 * generate Class and property definitions to represent the same structure.
 */
public interface SchemaParser
{

  public static final String VERSION = 
    ModuleVersion.register("$Id: SchemaParser.java 69724 2013-09-24 19:19:02Z DevUserB $");

  // Setup calls to set parse options
  public void setDocumentURL(URL aURL);

  /** Base class in which to place the generated rules */
  public void setBaseClassPrefix(String aPrefix);

  /** Ruleset name for generated rules */
  public void setRulesetName(String aName);

  /** Ruleset version */
  public void setRulesetVersion(String aVersion);

  /**
   * Name of the clipboard page receiving the results.
   */
  public void setResultsPageName(String aPageName);

  /**
   * The generate flags choose which rule kinds generateRules produces.
   */
  public void generateClassRules(boolean aTrueToGenerate);

  public void generatePropertyRules(boolean aTrueToGenerate);

  public void generateModelRules(boolean aTrueToGenerate);

  public void generateParseRules(boolean aTrueToGenerate);

  public void generateStreamRules(boolean aTrueToGenerate);

  /** Controls whether or not property names are normalized */
  public void setNormalizePropertyName(boolean aTrueToNormalize);

  /**
   * Controls whether generated class names are normalized.
   */
  public void setNormalizeClassName(boolean aTrueToNormalize);

  /**
   * Controls whether long generated class names are truncated.
   */
  public void setTruncateClassName(boolean aTrueToTruncate);

  /** Use standard external definitions like singleton objects so they are not regenerated */
  public List getGlobalTypeSet(PRFile aFile) throws PRException;

  /**
   * Same as the PRFile form, taking a file spec.
   */
  public List getGlobalTypeSet(String aFile) throws PRException;

  /**
   * Same as the PRFile form, reading the type set from a Reader.
   */
  public List getGlobalTypeSet(Reader aGlobalTypes) throws PRException;

  /**
   * Sets the external types that should not be regenerated.
   */
  public void setGlobalTypeSet(List aGlobalTypes);

  /**
   * After <i>parse</i> returns generated ClipboardPage to let calling code invoke Save semantics for generated rulesets
   * on the Clipboard
   */
  public ClipboardPage generateRules() throws PRException;

  /**
   * Primary entry method to process the Schema source file, PRFile object
   * 
   * @return Resulting ClipboardPage of generated or added rule instances.
   */
  public ClipboardPage parse(PRFile aSource) throws PRException;

  /**
   * Primary entry method to process the Schema source file, filespec
   * 
   * @return Resulting ClipboardPage of generated or added rule instances.
   */
  public ClipboardPage parse(String aSource) throws PRException;

  /**
   * Primary entry method to process the Schema source file, Reader object configured
   * 
   * @return Resulting ClipboardPage of generated or added rule instances.
   */
  public ClipboardPage parse(Reader aSource) throws PRException;

  /** After the parse methods return, return the parsing warnings for the XSD */
  public List getParseWarnings();

  /**
   * After the parse methods returns, return parsed schema's info as a map. XSD's primitive and simple types e.g. "long"
   * are mapped with their equivalent Pega String types e.g. "integer" resp.
   * 
   * @return a Map with "Namespace:localname" format of XS(D) type as key and equivalent Pega type e.g. String as value
   */
  public Map getXSDTypeToStringTypeMap();

  /**
   * After the parse methods returns, return parsed schema's info as a map of all complex/array types with it's array
   * elements and its child elements.
   * 
   * @return a Map with "Namespace:localname" format of XS(D) type as key and its parsed child elements with :
   *         namespaces, children names & types respectively to resolve property definitions
   */
  public Map getTypeNameToArrayTypeMap();

  /**
   * After the parse methods returns, return parsed schema's info as a map. This method returns all generated element
   * names and their class respectively.
   * 
   * @return a Map with "Namespace:localname" format of XS(D) element as key and new generated class as value
   */
  public Map getElemNameToClassMap();

  /**
   * After the parse methods returns, return parsed schema's info as a map. This method returns all generated type names
   * and their class respectively.
   * 
   * @return a Map with "Namespace:localname" format of XS(D) type as key and new generated class as value
   */
  public Map getTypeNameToClassMap();

  /**
   * An internal map of QNames to generated classes, used to avoid creating duplicate dependent definitions
   */
  public Map getQNameToGeneratedClassMapping();

}
