/*
 * Imports type definitions from an XML Schema document through steps driven by the caller.
 * addParameters reads the schema text from the given location and caches it. Listing the
 * type-definition lookup then builds an XSDParser for the current thread, stores it on the work
 * clipboard page and returns the schema's global types. The two set steps pass the chosen types
 * and rule-type flags to that parser, so they raise PRException unless the type list was requested
 * first. convert writes the cached schema text.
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

import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This plugin takes the URL of an XML Schema document as input and lets the user choose the
 * type definitions and rule types to generate. It also returns the XML Schema document itself.
 */
public class PRXMLSchemaPlugin implements MetadataConverterPlugin
{
  public PRXMLSchemaPlugin()
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Constructing the XML schema document metadata converter plugin.");
    }
  }

  public void setPRAPIHandle(Object oPRAPIHandle)
  {
    // Must be set before the type definitions are listed, because that step reaches the work page
    // and the thread through this handle.
    mPublicAPI = (PublicAPI) oPRAPIHandle;
  }


  public String getPluginInfo()
  {
    return "PRXMLSchemaPlugin";
  }


  public String getTargetFormat()
  {
    return TARGET_FORMAT;
  }


  public HashMap getInitParameterDescriptions()
  {
    return gInitParamDescriptions;
  }


  public HashMap getInitParameterFriendlyNames()
  {
    return gInitParamFriendlyNames;
  }


  public List getRequiredInitParameters()
  {
    return gRequiredInitParams;
  }


  public void addParameters(HashMap oInitParams)
    throws Exception
  {
    // The schema is read once here under the key XSD_LOCATION and cached; both the type listing
    // and convert use this text.
    mDocumentURL = (String) oInitParams.get(INIT_PARAM_VALUE);
    mDocument = PRServiceUtils.loadDocument(mDocumentURL);
  }


  public HashMap getInitialParameterAlternativeMarkup()
  {
    return null;
  }


  public HashMap getInitialParameterDefaultValues()
  {
    return null;
  }


  public HashMap getProcessingParameterDescriptions()
  {
    // No processing parameters are used: these getters return null and moreProcessingParameters
    // returns false, so the inputs are the schema location and the two lookup parameters.
    return null;
  }


  public HashMap getProcessingParameterFriendlyNames()
  {
    return null;
  }


  public List getRequiredProcessingParameters()
  {
    return null;
  }


  public HashMap getProcessingParameterAlternativeMarkup()
  {
    return null;
  }


  public HashMap getProcessingParameterDefaultValues()
  {
    return null;
  }


  public boolean moreProcessingParameters(HashMap newParameters)
    throws Exception
  {
    return false;
  }


  public String getInstructions(String pProcessingStep)
    throws Exception
  {
    // Valid step keys are the initial-parameter step and the two lookup parameter names; any other
    // key, including null, raises PRException.
    if (INIT_PARAM_KEY.equals(pProcessingStep))
    {
      return INST_DOC_URL;
    }
    else if (PARAM_TYPE_DEFS.equals(pProcessingStep))
    {
      return INST_TYPE_DEFS;
    }
    else if (PARAM_RULE_TYPES.equals(pProcessingStep))
    {
      return INST_RULE_TYPES;
    }
    else
    {
      throw new PRException("'" + pProcessingStep + "' is not a valid step.");
    }
  }


  public String getHelpURI(String pProcessingStep)
    throws Exception
  {
    // Maps the same step keys as getInstructions to relative help page paths and rejects unknown
    // keys the same way.
    if (INIT_PARAM_KEY.equals(pProcessingStep))
    {
      return HELP_DOC_URL;
    }
    else if (PARAM_TYPE_DEFS.equals(pProcessingStep))
    {
      return HELP_TYPE_DEFS;
    }
    else if (PARAM_RULE_TYPES.equals(pProcessingStep))
    {
      return HELP_RULE_TYPES;
    }
    else
    {
      throw new PRException("'" + pProcessingStep + "' is not a valid step.");
    }
  }


  public String[] getLookupParameters()
  {
    // Type definitions come before rule types, because the rule-type step needs the parser that
    // the type listing creates.
    return mLookupParams;
  }


  public String getLookupParameterDescription(String pParamName)
    throws Exception
  {
    if (PARAM_TYPE_DEFS.equals(pParamName))
    {
        return DESC_TYPE_DEFS;
    }
    else if (PARAM_RULE_TYPES.equals(pParamName))
    {
      return DESC_RULE_TYPES;
    }
    else
    {
      throw new PRException("'" + pParamName + "' is not a valid lookup parameter.");
    }
  }


  public boolean LookupParameterHasMultipleValues(String pParamName)
    throws Exception
  {
    // Both lookup parameters accept several selections.
    if (PARAM_TYPE_DEFS.equals(pParamName))
    {
      return true;
    }
    else if (PARAM_RULE_TYPES.equals(pParamName))
    {
      return true;
    }
    else
    {
      throw new PRException("'" + pParamName + "' is not a valid lookup parameter.");
    }
  }


  public List getLookupParameterValues(String pParamName)
    throws Exception
  {
    if (PARAM_TYPE_DEFS.equals(pParamName))
    {
        return getDataDefinitions();
    }
    else if (PARAM_RULE_TYPES.equals(pParamName))
    {
      // The rule-type choices are the five fixed labels, returned as the shared static list
      // itself.
      return gRuleTypes;
    }
    else
    {
      throw new PRException("'" + pParamName + "' is not a valid lookup parameter.");
    }
  }


  public void addLookupParameter(String pParamName, List pValues)
    throws Exception
  {
    // Null and empty entries are removed before the selections reach the parser.
    if (PARAM_TYPE_DEFS.equals(pParamName))
    {
        setDataDefinitions(trimList(pValues));
    }
    else if (PARAM_RULE_TYPES.equals(pParamName))
    {
        setRuleTypes(trimList(pValues));
    }
    else
    {
      throw new PRException("'" + pParamName + "' is not a valid lookup parameter.");
    }

  }


  public void convert(HashMap hmOptions, Writer wOut)
    throws Exception
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Writing XML schema document");
    }
    // Writes the cached text, the same text that was parsed for the type list.
    wOut.write(mDocument);
  }


  private List getDataDefinitions()
    throws PRException
  {
      // Each call builds a new parser and replaces the one on the work page, so selections set on
      // an earlier parser do not carry over; the two null checks reject calls made before
      // addParameters or setPRAPIHandle.
      if (oLog.isDebugEnabled())
      {
          oLog.debug("Parsing XML schema document");
      }

      if (mDocument == null)
      {
          throw new PRException("XML schema document content is null");
      }
      if (mPublicAPI == null)
      {
          throw new PRException("Public API handle is null");
      }

      ClipboardPage oWorkPage = mPublicAPI.findPage(WORK_PAGE);
      // The cast requires the thread returned by the handle to be a PRThreadImpl; otherwise it
      // throws ClassCastException.
      mXSDParser = new XSDParser((PRThreadImpl) mPublicAPI.getThread());
      oWorkPage.putObject(XSDPARSER, mXSDParser);

      // The base class prefix is read from the work page entry BaseClass and passed on unchanged.
      String baseClass = oWorkPage.getString("BaseClass");
      mXSDParser.setBaseClassPrefix(baseClass);

      try
      {
          // The location is tried first as a complete URL.
          mXSDParser.setDocumentURL(new URL(mDocumentURL));
      }
      catch (MalformedURLException mue)
      {

          // Fall back to treating the location as a file path
          try
          {
              // A location such as schemas/order.xsd becomes file:/schemas/order.xsd, and
              // /tmp/order.xsd becomes file:/tmp/order.xsd; the slash is added only when it is
              // missing.
              mXSDParser.setDocumentURL(new URL("file:" + (mDocumentURL.startsWith("/") ? "" : "/") + mDocumentURL));
          }
          catch (MalformedURLException mue2)
          {
              // If both forms fail, a warning is logged with the first exception and parsing goes
              // on without a document URL being set on this parser.
              oLog.warn("Couldn't set relative document URL", mue);
          }

      }

      // The types are parsed from the cached text, not fetched again from the URL.
      return mXSDParser.getGlobalTypeSet(mDocument);
  }


  private void setDataDefinitions(List pValues)
    throws PRException
  {
      if (oLog.isDebugEnabled())
      {
          oLog.debug("Setting data type selections");
      }

      if (mXSDParser == null)
      {
          // mXSDParser is set only by getDataDefinitions, so the type list must have been
          // requested on this instance first.
          throw new PRException("XSD parser handle is null");
      }

      mXSDParser.setGlobalTypeSet(pValues);
  }


  private void setRuleTypes(List pValues)
    throws PRException
  {
      if (oLog.isDebugEnabled())
      {
          oLog.debug("Setting rule type selections");
      }

      if (mXSDParser == null)
      {
          throw new PRException("XSD parser handle is null");
      }

      // Set the rule types to be generated
      mXSDParser.generateClassRules(pValues.contains(RULE_TYPE_CLASS));
      // Each flag is true only when its exact label was selected; selecting Class and XML Stream
      // turns on class and stream rules and turns the other three off.
      mXSDParser.generatePropertyRules(pValues.contains(RULE_TYPE_PROPERTY));
      mXSDParser.generateModelRules(pValues.contains(RULE_TYPE_MODEL));
      mXSDParser.generateParseRules(pValues.contains(RULE_TYPE_XML_PARSE));
      mXSDParser.generateStreamRules(pValues.contains(RULE_TYPE_XML_STREAM));
  }


  /**
   * Remove all of the empty entries in the list.
   */
  private static List trimList(List pList)
  {
    List oNewList = new ArrayList();
    for (int nn = 0; nn < pList.size(); nn++)
    {
      String oTrimmedValue = (String) pList.get(nn);
      // Whitespace-only strings are kept, so [a, "", null, " "] becomes [a, " "]; each element
      // must be a String or the cast throws ClassCastException.
      if (oTrimmedValue != null && oTrimmedValue.length() > 0)
      {
        oNewList.add(oTrimmedValue);
      }
    }
    return oNewList;
  }


  /**
   * Created by getDataDefinitions; null until the type list is first requested.
   */
  private XSDParser mXSDParser = null;
  private String mDocumentURL = null;
  /**
   * Schema text loaded by addParameters; null until then.
   */
  private String mDocument = null;

  private PublicAPI mPublicAPI = null;

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: PRXMLSchemaPlugin.java,v 1.21 2007/01/09 18:27:02 builder Exp $");

  private static final String TARGET_FORMAT = "XMLSchema";

   /**
    * The logger is keyed by this class, which is resolved by name once and cached in sPluginClass.
    */
   private static final LogHelper oLog = new LogHelper( PRXMLSchemaPlugin.sPluginClass != null ? PRXMLSchemaPlugin.sPluginClass : ( PRXMLSchemaPlugin.sPluginClass = loadClass( "com.lanritec.belvarex.services.mdconverters.PRXMLSchemaPlugin" ) ) );

  // These constants define all of the possible processing steps. A 'processing step' is a
  // batch of parameters that are collected via one user interface page.

  private static final String INIT_PARAM_KEY = "INITIAL_PARAMETERS";

  private static final String WORK_PAGE = "IfGenWorkPage";
    /**
     * Work-page key under which the current parser is stored.
     */
    private static final String XSDPARSER = "XSDParser";

  // Define the constants related to the initial parameters.
  private static final String INIT_PARAM_VALUE = "XSD_LOCATION";
  private static final String INIT_PARAM_LABEL = "XML Schema URL";
  private static final String INIT_PARAM_TOOLTIP = "The URL of the XML Schema document";
  private static final HashMap gInitParamDescriptions = new HashMap();
  private static final HashMap gInitParamFriendlyNames = new HashMap();
  private static final List gRequiredInitParams = new ArrayList();
  static
  {
    // Fills the shared maps with the single required initial parameter, XSD_LOCATION, together
    // with its label and tooltip.
    gInitParamDescriptions.put(INIT_PARAM_VALUE, INIT_PARAM_TOOLTIP);
    gInitParamFriendlyNames.put(INIT_PARAM_VALUE, INIT_PARAM_LABEL);
    gRequiredInitParams.add(INIT_PARAM_VALUE);
  }

  // Define the constants related to the lookup parameters: the type definitions and the
  // rule types that the user wants to generate.
    private static final String PARAM_TYPE_DEFS = "Select Type Definitions";
    private static final String PARAM_RULE_TYPES = "Select Rule Types";

    private static final String[] mLookupParams = { PARAM_TYPE_DEFS, PARAM_RULE_TYPES };

    private static final String DESC_TYPE_DEFS = "Select from the XML Schema type definitions listed below.";
    private static final String DESC_RULE_TYPES = "Select from the Process Commander rule types listed below.";

  // Define the parameter-specific instructions
  private static final String INST_DOC_URL = "Enter the location of the XML Schema document to be imported.";
    private static final String INST_TYPE_DEFS = "Select the type definitions that you want to generate rules for.";
    private static final String INST_RULE_TYPES = "Select the rule types that you want to be generated.";

  // Define the parameter-specific help content file names
  private static final String HELP_DOC_URL = "tools/metadataconverter/xmlschema1.htm";
    private static final String HELP_TYPE_DEFS = "tools/metadataconverter/xmlschema2.htm";
    private static final String HELP_RULE_TYPES = "tools/metadataconverter/xmlschema3.htm";

    private static final String RULE_TYPE_CLASS = "Class";
    private static final String RULE_TYPE_PROPERTY = "Property";
    private static final String RULE_TYPE_MODEL = "Model";
    private static final String RULE_TYPE_XML_PARSE = "XML Parse";
    private static final String RULE_TYPE_XML_STREAM = "XML Stream";

    /**
     * Offered in this order as the rule-type choices; setRuleTypes checks selections against these
     * same constants.
     */
    private static final List gRuleTypes = new ArrayList();
    static
    {
        gRuleTypes.add(RULE_TYPE_CLASS);
        gRuleTypes.add(RULE_TYPE_PROPERTY);
        gRuleTypes.add(RULE_TYPE_MODEL);
        gRuleTypes.add(RULE_TYPE_XML_PARSE);
        gRuleTypes.add(RULE_TYPE_XML_STREAM);
    }

   static Class sPluginClass;

   /**
    * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, so the
    * static logger initializer can call it without handling a checked exception.
    */
   static Class loadClass( String pName )
   {
      try {
         return Class.forName( pName );
      } catch( ClassNotFoundException e ){
         throw new NoClassDefFoundError( e.getMessage() );
      }
   }

}
