/*
 * Imports an XML Schema document as a metadata converter plugin. addParameters reads the document
 * location from the initial parameters and loads the whole text into memory.
 * getLookupParameterValues then parses that text into type definitions through an XSDParser, which
 * it also stores on the "IfGenWorkPage" clipboard page, and addLookupParameter passes the user's
 * type and rule-type selections to that parser. convert writes the loaded text out unchanged.
 * Calls must come in order: setPRAPIHandle and addParameters before the type-definition lookup,
 * and that lookup before addLookupParameter, because the parser is created only there.
 */
package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.services.XSDParser;
import com.lanritec.belvarex.util.PRServiceUtils;

import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The instance fields carry state from one call to the next, so every call for one import must
 * reach the same instance.
 */
public class PRXMLSchemaPlugin implements MetadataConverterPlugin {

  // COPYRIGHT

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  // VERSION

  public static final String VERSION = ModuleVersion
      .register("$Id: PRXMLSchemaPlugin.java,v 1.19 2006/04/26 21:10:53 devuser Exp $");

  // CONSTANTS

  private static final LogHelper oLog = new LogHelper(PRXMLSchemaPlugin.class);

  /**
   * A step name, not a map key: getInstructions and getHelpURI compare against it, while
   * addParameters reads its value under INIT_PARAM_VALUE.
   */
  private static final String INIT_PARAM_KEY = "INITIAL_PARAMETERS";

  /**
   * The key under which addParameters reads the document location, and the key used in the
   * description, friendly-name and required-parameter tables.
   */
  private static final String INIT_PARAM_VALUE = "XSD_LOCATION";

  private static final String INIT_PARAM_LABEL = "XML Schema URL";

  private static final String INIT_PARAM_TOOLTIP = "The URL of the XML Schema document";

  /**
   * This string and PARAM_RULE_TYPES serve both as lookup parameter names and as step names for
   * getInstructions and getHelpURI, so renaming one changes both roles.
   */
  private static final String PARAM_TYPE_DEFS = "Select Type Definitions";

  private static final String PARAM_RULE_TYPES = "Select Rule Types";

  /**
   * getLookupParameters returns this array itself, so its order is the order callers see, and
   * every caller shares the one array.
   */
  private static final String[] mLookupParams = { PARAM_TYPE_DEFS,
      PARAM_RULE_TYPES };

  private static final String DESC_TYPE_DEFS = "Select from the XML Schema type definitions listed below.";

  private static final String DESC_RULE_TYPES = "Select from the Process Commander rule types listed below.";

  private static final String INST_DOC_URL = "Enter the location of the XML Schema document to be imported.";

  private static final String INST_TYPE_DEFS = "Select the type definitions that you want to generate rules for.";

  private static final String INST_RULE_TYPES = "Select the rule types that you want to be generated.";

  private static final String HELP_DOC_URL = "tools/metadataconverter/xmlschema1.htm";

  private static final String HELP_TYPE_DEFS = "tools/metadataconverter/xmlschema2.htm";

  private static final String HELP_RULE_TYPES = "tools/metadataconverter/xmlschema3.htm";

  /**
   * The rule-type strings are both the values offered for selection and the exact values
   * setRuleTypes tests with contains, so a selected value must match one of them character for
   * character.
   */
  private static final String RULE_TYPE_CLASS = "Class";

  private static final String RULE_TYPE_PROPERTY = "Property";

  private static final String RULE_TYPE_MODEL = "Model";

  private static final String RULE_TYPE_XML_PARSE = "XML Parse";

  private static final String RULE_TYPE_XML_STREAM = "XML Stream";

  /**
   * These static tables are filled once in the static block and handed out by reference, so they
   * are shared by all instances and a change made by a caller affects every instance.
   */
  private static final HashMap gInitParamDescriptions = new HashMap();

  private static final HashMap gInitParamFriendlyNames = new HashMap();

  private static final List gRequiredInitParams = new ArrayList();

  private static final List gRuleTypes = new ArrayList();

  static {
    gInitParamDescriptions.put(INIT_PARAM_VALUE, INIT_PARAM_TOOLTIP);
    gInitParamFriendlyNames.put(INIT_PARAM_VALUE, INIT_PARAM_LABEL);
    gRequiredInitParams.add(INIT_PARAM_VALUE);
    gRuleTypes.add(RULE_TYPE_CLASS);
    gRuleTypes.add(RULE_TYPE_PROPERTY);
    gRuleTypes.add(RULE_TYPE_MODEL);
    gRuleTypes.add(RULE_TYPE_XML_PARSE);
    gRuleTypes.add(RULE_TYPE_XML_STREAM);
  }

  // VARIABLES

  private PublicAPI mPublicAPI = null;

  /**
   * Null until getDataDefinitions runs; the private setters throw PRException while it is null.
   */
  private XSDParser mXSDParser = null;

  /**
   * Kept as given so getDataDefinitions can rebuild a URL from it to serve as the parser's base
   * location.
   */
  private String mDocumentURL = null;

  /**
   * Full schema text, null until addParameters succeeds; convert writes it out and
   * getDataDefinitions parses it.
   */
  private String mDocument = null;

  // CONSTRUCTOR

  public PRXMLSchemaPlugin() {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Constructing the XML schema document metadata converter plugin.");
    }

  }

  // OVERRIDES

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.pub.services.MetadataConverterPlugin#setPRAPIHandle(java
   * .lang.Object)
   */
  public void setPRAPIHandle(Object aPRAPIHandle) {

    // The cast throws ClassCastException if the handle is not a PublicAPI.
    mPublicAPI = (PublicAPI) aPRAPIHandle;

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.pub.services.MetadataConverterPlugin#getPluginInfo()
   */
  public String getPluginInfo() {

    return "PRXMLSchemaPlugin";

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.pub.services.MetadataConverterPlugin#getTargetFormat()
   */
  public String getTargetFormat() {

    return "XMLSchema";

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getInitParameterDescriptions()
   */
  public HashMap getInitParameterDescriptions() {

    return gInitParamDescriptions;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getInitParameterFriendlyNames()
   */
  public HashMap getInitParameterFriendlyNames() {

    return gInitParamFriendlyNames;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getRequiredInitParameters()
   */
  public List getRequiredInitParameters() {

    return gRequiredInitParams;

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.pub.services.MetadataConverterPlugin#addParameters(java
   * .util.HashMap)
   */
  public void addParameters(HashMap aParameters) throws Exception {

    // If the parameter is missing, the field becomes null and loadDocument then throws "Document
    // URL is null"; the field is assigned even when the load fails.
    mDocumentURL = (String) aParameters.get(INIT_PARAM_VALUE);
    mDocument = loadDocument(mDocumentURL);

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.pub.services.MetadataConverterPlugin#getInitialParameterAlternativeMarkup
   * ()
   */
  public HashMap getInitialParameterAlternativeMarkup() {

    // Null, not an empty map, is returned for this and the other default, markup and
    // processing-parameter queries below, so callers receive null for all of them.
    return null;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getInitialParameterDefaultValues()
   */
  public HashMap getInitialParameterDefaultValues() {

    return null;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getProcessingParameterDescriptions()
   */
  public HashMap getProcessingParameterDescriptions() {

    return null;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getProcessingParameterFriendlyNames()
   */
  public HashMap getProcessingParameterFriendlyNames() {

    return null;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getRequiredProcessingParameters()
   */
  public List getRequiredProcessingParameters() {

    return null;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getProcessingParameterAlternativeMarkup()
   */
  public HashMap getProcessingParameterAlternativeMarkup() {

    return null;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getProcessingParameterDefaultValues()
   */
  public HashMap getProcessingParameterDefaultValues() {

    return null;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * moreProcessingParameters(java.util.HashMap)
   */
  public boolean moreProcessingParameters(HashMap aProcessingParameters)
      throws Exception {

    // Always false, whatever map is passed in.
    return false;

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.pub.services.MetadataConverterPlugin#getInstructions
   * (java.lang.String)
   */
  public String getInstructions(String aStepName) throws Exception {

    // Step names are matched exactly, e.g. "INITIAL_PARAMETERS" yields the document-location
    // instruction; any other name, including null, throws PRException.
    if (INIT_PARAM_KEY.equals(aStepName)) {
      return INST_DOC_URL;
    } else if (PARAM_TYPE_DEFS.equals(aStepName)) {
      return INST_TYPE_DEFS;
    } else if (PARAM_RULE_TYPES.equals(aStepName)) {
      return INST_RULE_TYPES;
    } else {
      throw new PRException("'" + aStepName + "' is not a valid step.");
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.pub.services.MetadataConverterPlugin#getHelpURI(java
   * .lang.String)
   */
  public String getHelpURI(String aStepName) throws Exception {

    if (INIT_PARAM_KEY.equals(aStepName)) {
      return HELP_DOC_URL;
    } else if (PARAM_TYPE_DEFS.equals(aStepName)) {
      return HELP_TYPE_DEFS;
    } else if (PARAM_RULE_TYPES.equals(aStepName)) {
      return HELP_RULE_TYPES;
    } else {
      throw new PRException("'" + aStepName + "' is not a valid step.");
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getLookupParameters()
   */
  public String[] getLookupParameters() {

    return mLookupParams;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * getLookupParameterDescription(java.lang.String)
   */
  public String getLookupParameterDescription(String aParamName)
      throws Exception {

    if (PARAM_TYPE_DEFS.equals(aParamName)) {
      return DESC_TYPE_DEFS;
    } else if (PARAM_RULE_TYPES.equals(aParamName)) {
      return DESC_RULE_TYPES;
    } else {
      throw new PRException("'" + aParamName
          + "' is not a valid lookup parameter.");
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * LookupParameterHasMultipleValues(java.lang.String)
   */
  public boolean LookupParameterHasMultipleValues(String aParamName)
      throws Exception {

    // Both lookups allow several selections; an unknown name throws instead of returning false.
    if (PARAM_TYPE_DEFS.equals(aParamName)) {
      return true;
    } else if (PARAM_RULE_TYPES.equals(aParamName)) {
      return true;
    } else {
      throw new PRException("'" + aParamName
          + "' is not a valid lookup parameter.");
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanritec.belvarex.pub.services.MetadataConverterPlugin#getLookupParameterValues
   * (java.lang.String)
   */
  public List getLookupParameterValues(String aParamName) throws Exception {

    if (PARAM_TYPE_DEFS.equals(aParamName)) {
      // Each call parses the document again and builds a fresh XSDParser, replacing the one on the
      // work page, so selections made on an earlier parser are lost.
      return getDataDefinitions();
    } else if (PARAM_RULE_TYPES.equals(aParamName)) {
      return gRuleTypes;
    } else {
      throw new PRException("'" + aParamName
          + "' is not a valid lookup parameter.");
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#
   * addLookupParameter(java.lang.String, java.util.List)
   */
  public void addLookupParameter(String aParamName, List aValues)
      throws Exception {

    // This runs before the name is checked, so it throws if the type definitions were never looked
    // up, and it sets the namespace flag even for a name that is then rejected.
    setRuleOptions(true);

    if (PARAM_TYPE_DEFS.equals(aParamName)) {
      // trimList drops null and empty entries before the selections reach the parser.
      setDataDefinitions(trimList(aValues));
    } else if (PARAM_RULE_TYPES.equals(aParamName)) {
      setRuleTypes(trimList(aValues));
    } else {
      throw new PRException("'" + aParamName
          + "' is not a valid lookup parameter.");
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.pub.services.MetadataConverterPlugin#convert(java
   * .util.HashMap, java.io.Writer)
   */
  public void convert(HashMap aConversionParams, Writer aWriter)
      throws Exception {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Writing XML schema document");
    }

    // The conversion parameters are ignored; if addParameters never succeeded, mDocument is null
    // and Writer.write throws NullPointerException.
    aWriter.write(mDocument);

  }

  // UTILITIES

  private List getDataDefinitions() throws PRException {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Parsing XML schema document");
    }

    // These checks catch a lookup made before addParameters or setPRAPIHandle.
    if (mDocument == null) {
      throw new PRException("XML schema document content is null");
    }
    if (mPublicAPI == null) {
      throw new PRException("Public API handle is null");
    }

    // Pick up user inputs for use during rule generation
    ClipboardPage workPage = mPublicAPI.findPage("IfGenWorkPage");

    // Instantiate the parser
    mXSDParser = new XSDParser((PRThreadImpl) mPublicAPI.getThread());
    // Set the workpage and baseclassprefix instance fields
    workPage.putObject("XSDParser", mXSDParser);
    // The base class prefix is read from the "BaseClass" value on the same work page the parser
    // was stored on.
    mXSDParser.setBaseClassPrefix(workPage.getString("BaseClass"));

    // Set the document URL to resolve relative externals
    try {
      mXSDParser.setDocumentURL(new URL(mDocumentURL));
    } catch (MalformedURLException e) {
      // Fall back to treating the location as a file path
      try {
        mXSDParser.setDocumentURL(new URL("file:/" + mDocumentURL));
      } catch (MalformedURLException e1) {
        // If both attempts fail, only a warning is logged and parsing goes ahead with no document
        // URL set on the parser.
        oLog.warn("Couldn't set relative document URL", e);
      }
    }

    // Generate the list of data definitions
    return mXSDParser.parseDocument(mDocument);

  }

  private void setDataDefinitions(List aValues) throws PRException {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Setting data type selections");
    }

    if (mXSDParser == null) {
      throw new PRException("XSD parser handle is null");
    } else {
      // Passes on the selected type definitions, already stripped of null and empty entries.
      mXSDParser.setGlobalTypeList(aValues);
    }

  }

  private void setRuleOptions(boolean aValue) throws PRException {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Setting rule options selections");
    }

    if (mXSDParser == null) {
      throw new PRException("XSD parser handle is null");
    } else {
      // The only caller passes true, so this always turns the namespace flag on.
      mXSDParser.setNameSpaceBoolean(aValue);
    }

  }

  private void setRuleTypes(List aValues) throws PRException {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Setting rule type selections");
    }

    if (mXSDParser == null) {
      throw new PRException("XSD parser handle is null");
    } else {
      // Every call sets all five flags, each one on only if its exact string was selected; for
      // example, a selection of ["Class", "Model"] enables class and model rules and disables the
      // other three.
      mXSDParser.generateClassRules(aValues.contains(RULE_TYPE_CLASS));
      mXSDParser.generatePropertyRules(aValues.contains(RULE_TYPE_PROPERTY));
      mXSDParser.generateModelRules(aValues.contains(RULE_TYPE_MODEL));
      mXSDParser.generateParseRules(aValues.contains(RULE_TYPE_XML_PARSE));
      mXSDParser.generateStreamRules(aValues.contains(RULE_TYPE_XML_STREAM));
    }

  }

  private static String loadDocument(String aURL) throws PRException {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Loading source document");
    }

    // A null or empty location is rejected before any attempt to resolve it.
    if (aURL == null) {
      throw new PRException("Document URL is null");
    } else if (aURL.length() == 0) {
      throw new PRException("Document URL is blank");
    }

    try {

      Reader isr = PRServiceUtils.resolveURL(aURL);
      char[] cbuf = new char[4096];
      StringBuffer buf = new StringBuffer();

      // charsRead starts at 0, so the first append adds nothing; each read asks for at most 2048
      // characters, half the buffer, and -1 ends the loop.
      for (int charsRead = 0; charsRead != -1; charsRead = isr.read(cbuf, 0,
          cbuf.length / 2)) {
        buf.append(cbuf, 0, charsRead);
      }

      isr.close();

      return buf.toString();

    } catch (Exception e) {

      // Reduce exception depth before returning
      Throwable cause = e;
      // When a PRException with a cause arrives, that cause is attached directly, so the new
      // exception wraps the underlying error rather than another PRException, while its message
      // still comes from e.
      if (e instanceof PRException && ((PRException) e).getCause() != null) {
        cause = ((PRException) e).getCause();
      }

      throw new PRException(
          "Unable to retrieve document from the specified URL: "
              + e.getMessage(), cause);

    }

  }

  private static List trimList(List aValues) {

    List newList = new ArrayList();

    // Order is kept and only null and zero-length strings are dropped; whitespace-only entries
    // survive, and a non-String element throws ClassCastException.
    for (int i = 0; i < aValues.size(); i++) {
      String val = (String) aValues.get(i);
      if (val != null && val.length() > 0) {
        newList.add(val);
      }
    }

    return newList;

  }

}
