/*
 * Converts a DTD, given as a URI or local file path, into an XML Schema file in a new temporary
 * directory, then drives a metadata-converter wizard from that schema. addParameters runs the
 * conversion and stores the generated file path in mDocumentPath. The type-definition lookup then
 * builds an XSDParser over that file and keeps it. addLookupParameter pushes the chosen types and
 * rule-type flags into that same parser, and convert writes the generated schema text out. Calls
 * must therefore come in order: setPRAPIHandle and addParameters first, then the type lookup, then
 * the selections.
 */
package com.lanritec.belvarex.integration.config.internal.mdconverters;

import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.integration.config.internal.mapping.XSDParser;
import com.lanritec.belvarex.integration.config.internal.mdconverters.util.PROutputDirectory;
import com.thaiopensource.relaxng.edit.SchemaCollection;
import com.thaiopensource.relaxng.input.InputFormat;
import com.thaiopensource.relaxng.input.dtd.DtdInputFormat;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.relaxng.output.OutputFormat;
import com.thaiopensource.relaxng.output.xsd.XsdOutputFormat;
import com.thaiopensource.xml.sax.ErrorHandlerImpl;
import com.thaiopensource.resolver.BasicResolver;
import com.thaiopensource.util.UriOrFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance holds the state of one conversion: the API handle, the generated schema path and
 * the parser built from it.
 */
public class PRDTDtoXSD implements MetadataConverterPlugin
 {

   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: PRDTDtoXSD.java,v 1.27 2007/01/09 18:27:01 devuser Exp $");

   private static final LogHelper oLog = new LogHelper(PRDTDtoXSD.class);

   // Initial Parameters
   private static final String INIT_PARAM_KEY = "INITIAL_PARAMETERS";
   /**
    * Key that addParameters reads from the parameter map. The static block also registers it as
    * the only required initial parameter, with its label and tooltip.
    */
   private static final String INIT_PARAM_VALUE = "DTD_LOCATION";
   private static final String INIT_PARAM_LABEL = "DTD URL";
   private static final String INIT_PARAM_TOOLTIP = "The URL of the DTD document";

   // Processing Parameter Lookups
   private static final String PARAM_TYPE_DEFS = "Select Type Definitions";
   private static final String PARAM_RULE_TYPES = "Select Rule Types";
   /**
    * These names serve both as lookup parameter names and as step names accepted by
    * getInstructions and getHelpURI. Array order is the order getLookupParameters reports.
    */
   private static final String[] mLookupParams = { PARAM_TYPE_DEFS, PARAM_RULE_TYPES };
   private static final String DESC_TYPE_DEFS = "Select from the DTD type definitions listed below.";
   private static final String DESC_RULE_TYPES = "Select from the Process Commander rule types listed below.";

   // Instructions
   private static final String INST_DOC_URL = "Enter the location of the DTD document to be imported.";
   private static final String INST_TYPE_DEFS = "Select the type definitions that you want to generate rules for.";
   private static final String INST_RULE_TYPES = "Select the rule types that you want to be generated.";


   // Help
   private static final String HELP_DOC_URL = "tools/metadataconverter/dtd1.htm";
   private static final String HELP_TYPE_DEFS = "tools/metadataconverter/xmlschema2.htm";
   private static final String HELP_RULE_TYPES = "tools/metadataconverter/xmlschema3.htm";

   /**
    * The same strings are offered as lookup values and matched exactly in setRuleTypes, so
    * renaming one here changes both sides together.
    */
   private static final String RULE_TYPE_CLASS = "Class";
   private static final String RULE_TYPE_PROPERTY = "Property";
   private static final String RULE_TYPE_MODEL = "Model";
   private static final String RULE_TYPE_XML_PARSE = "XML Parse";
   private static final String RULE_TYPE_XML_STREAM = "XML Stream";

   /**
    * Static collections filled once at class load and returned as-is by the getters, so all
    * instances and callers see the same objects.
    */
   private static final HashMap gInitParamDescriptions = new HashMap();
   private static final HashMap gInitParamFriendlyNames = new HashMap();
   private static final List gRequiredInitParams = new ArrayList();
   private static final List gRuleTypes = new ArrayList();

   static
    {
      gInitParamDescriptions.put(INIT_PARAM_VALUE, INIT_PARAM_TOOLTIP);
      gInitParamFriendlyNames.put(INIT_PARAM_VALUE, INIT_PARAM_LABEL);
      gRequiredInitParams.add(INIT_PARAM_VALUE);
      gRuleTypes.add(RULE_TYPE_CLASS);
      gRuleTypes.add(RULE_TYPE_PROPERTY);
      gRuleTypes.add(RULE_TYPE_MODEL);
      gRuleTypes.add(RULE_TYPE_XML_PARSE);
      gRuleTypes.add(RULE_TYPE_XML_STREAM);
    }

   /**
    * Set only through setPRAPIHandle and needed before the type-definition lookup.
    */
   private PublicAPI mPublicAPI = null;
   /**
    * Created in getDataDefinitions and required by both selection setters.
    */
   private XSDParser mXSDParser = null;
   /**
    * Path of the generated XSD, set by addParameters and read by getDataDefinitions and convert.
    */
   private String mDocumentPath = null;

   public PRDTDtoXSD()
    {
      if (oLog.isDebugEnabled())
         oLog.debug("Constructing the DTD document metadata converter plugin.");
    }

   public void setPRAPIHandle(Object aPRAPIHandle)
    {
      // A handle that is not a PublicAPI fails here with ClassCastException.
      mPublicAPI = (PublicAPI)aPRAPIHandle;
    }

   public String getPluginInfo()
    {
      return "PRDTDtoXSD";
    }

   public String getTargetFormat()
    {
      return "XMLSchema";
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

   /**
    * The conversion runs right away. If it throws, the assignment is skipped and mDocumentPath
    * keeps its earlier value.
    */
   public void addParameters(HashMap aParameters) throws Exception
    {
      String docURL = (String)aParameters.get(INIT_PARAM_VALUE);
      mDocumentPath = convertDTDToXSD(docURL);
    }

   /**
    * No initial or processing parameter metadata is offered beyond the DTD location, so these
    * getters return null.
    */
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

   /**
    * Returning false tells the caller there is no further processing-parameter step.
    */
   public boolean moreProcessingParameters(HashMap aProcessingParameters) throws Exception
    {
      return false;
    }

   /**
    * Valid steps are the initial-parameter step and the two lookup names. Any other name throws a
    * PRException.
    */
   public String getInstructions(String aStepName) throws Exception
    {
      if (INIT_PARAM_KEY.equals(aStepName))
         return INST_DOC_URL;
      if (PARAM_TYPE_DEFS.equals(aStepName))
         return INST_TYPE_DEFS;
      if (PARAM_RULE_TYPES.equals(aStepName))
         return INST_RULE_TYPES;
      throw new PRException(StringUtils.concat(0, "'", aStepName, "' is not a valid step."));
    }

   public String getHelpURI(String aStepName) throws Exception
    {
      if (INIT_PARAM_KEY.equals(aStepName))
         return HELP_DOC_URL;
      if (PARAM_TYPE_DEFS.equals(aStepName))
         return HELP_TYPE_DEFS;
      if (PARAM_RULE_TYPES.equals(aStepName))
         return HELP_RULE_TYPES;
      throw new PRException(StringUtils.concat(0, "'", aStepName, "' is not a valid step."));
    }

   public String[] getLookupParameters()
    {
      return mLookupParams;
    }

   public String getLookupParameterDescription(String aParamName) throws Exception
    {
      if (PARAM_TYPE_DEFS.equals(aParamName))
         return DESC_TYPE_DEFS;
      if (PARAM_RULE_TYPES.equals(aParamName))
         return DESC_RULE_TYPES;
      throw new PRException(StringUtils.concat(0, "'", aParamName, "' is not a lookup parameter."));
    }

   /**
    * Both lookups accept several selected values at once.
    */
   public boolean LookupParameterHasMultipleValues(String aParamName) throws Exception
    {
      if (PARAM_TYPE_DEFS.equals(aParamName))
         return true;
      if (PARAM_RULE_TYPES.equals(aParamName))
         return true;
      throw new PRException(StringUtils.concat(0, "'", aParamName, "' is not a lookup parameter."));
    }

   /**
    * Type definitions are recomputed on every call, which builds a new parser. Rule types come
    * from the shared static list.
    */
   public List getLookupParameterValues(String aParamName) throws Exception
    {
      if (PARAM_TYPE_DEFS.equals(aParamName))
         return getDataDefinitions();
      if (PARAM_RULE_TYPES.equals(aParamName))
         return gRuleTypes;
      throw new PRException(StringUtils.concat(0, "'", aParamName, "' is not a lookup parameter."));
    }

   public void addLookupParameter(String aParamName, List aValues) throws Exception
    {
      // Null and empty entries are removed before the selections reach the parser.
      if (PARAM_TYPE_DEFS.equals(aParamName))
         setDataDefinitions(trimList(aValues));
      else if (PARAM_RULE_TYPES.equals(aParamName))
         setRuleTypes(trimList(aValues));
      else
         throw new PRException(StringUtils.concat(0, "'", aParamName, "' is not a lookup parameter."));
    }

   /**
    * aConversionParams is ignored. The schema file is reread from disk on each call, so
    * addParameters must have succeeded first or getXSDFileData rejects the null path.
    */
   public void convert(HashMap aConversionParams, Writer aWriter) throws Exception
    {
      if (oLog.isDebugEnabled())
         oLog.debug("Writing XML schema document");
      String fileData = getXSDFileData(mDocumentPath);
      aWriter.write(fileData);
    }

   /**
    * The parser is stored on the work page under "XSDParser" so other code reading that page gets
    * the same instance. Each call replaces mXSDParser, dropping selections made on the previous
    * one.
    */
   private List getDataDefinitions() throws PRException
    {
      if (oLog.isDebugEnabled())
         oLog.debug("Parsing XML schema document");
      if (mDocumentPath == null)
         throw new PRException("XML schema document path is null");
      if (mPublicAPI == null)
         throw new PRException("Public API handle is null");
      if (oLog.isDebugEnabled())
         oLog.debug("Parsing XML schema document");
      ClipboardPage workPage = mPublicAPI.findPage("IfGenWorkPage");
      mXSDParser = new XSDParser((IPRThread)mPublicAPI.getThread());
      workPage.putObject("XSDParser", mXSDParser);
      mXSDParser.setBaseClassPrefix(workPage.getString("BaseClass"));

      mXSDParser.setBaseClassPrefix( workPage.getString("BaseClass") );

      // The returned list is what the user picks from; setDataDefinitions later hands the picked
      // subset back to the same parser.
      return mXSDParser.getGlobalTypeSet(new PRFile(mDocumentPath));
    }

   /**
    * Must follow getDataDefinitions, which creates the parser this method writes to.
    */
   private void setDataDefinitions(List aValues) throws PRException
    {
      if (oLog.isDebugEnabled())
         oLog.debug("Setting data type selections");
      if (mXSDParser == null)
         throw new PRException("XSD parser handle is null");
      mXSDParser.setGlobalTypeSet(aValues);
    }

   private void setRuleTypes(List aValues) throws PRException
    {
      if (oLog.isDebugEnabled())
         oLog.debug("Setting rule type selections");
      if (mXSDParser == null)
         throw new PRException("XSD parser handle is null");
      // Each flag is on only when its exact name is present. For example, ["Class", "Model"] turns
      // on class and model rules and turns off property, parse and stream rules.
      mXSDParser.generateClassRules(aValues.contains(RULE_TYPE_CLASS));
      mXSDParser.generatePropertyRules(aValues.contains(RULE_TYPE_PROPERTY));
      mXSDParser.generateModelRules(aValues.contains(RULE_TYPE_MODEL));
      mXSDParser.generateParseRules(aValues.contains(RULE_TYPE_XML_PARSE));
      mXSDParser.generateStreamRules(aValues.contains(RULE_TYPE_XML_STREAM));
    }

   /**
    * Static, so it can be called without a plugin instance. It returns the path of the written
    * schema file.
    */
   public static String convertDTDToXSD(String aURL) throws PRException
    {
      if (oLog.isDebugEnabled())
         oLog.debug("Converting DTD document to XML schema");

      // Validate data
      if (aURL == null)
         throw new PRException("Document URL is null");
      if (aURL.length() == 0)
         throw new PRException("Document URL is blank");

      // Create the output file directory
      String fileSep = String.valueOf(File.separatorChar);
      // The path is relative to the working directory, for example "GeneratedXSD" + separator +
      // "Temp12345" when the clock reads 12345 ms. An existing directory of that name is reused
      // without mkdirs.
      String targetFilePath = StringUtils.concat(0, "GeneratedXSD", fileSep, "Temp", String.valueOf(System.currentTimeMillis()));
      PRFile targetDir = new PRFile(targetFilePath);
      if (!targetDir.exists())
       {
         if (!targetDir.mkdirs())
            throw new PRException(StringUtils.concat(0, "Couldn't create XSD output directory '", targetFilePath, "'"));
       }
      // The main schema always goes to temp.xsd inside that directory.
      String targetFileName = StringUtils.concat(0, targetFilePath, fileSep, "temp.xsd");

      // Convert the DTD
      try
       {
         // Set the properties and load the DTD
         ErrorHandlerImpl eh = new ErrorHandlerImpl();
         InputFormat inFormat = new DtdInputFormat();
         // UriOrFile.toUri accepts either a URI or a local path. Parse problems are reported
         // through eh.
         SchemaCollection sc = inFormat.load(UriOrFile.toUri(aURL), new String[0], "xsd", eh, BasicResolver.getInstance());

         // Set the properties and write the schema
         PRFile targetFile = new PRFile(targetFileName);
         // The schema named by sc.getMainUri is written to targetFile. The UTF-8 encoding here
         // matches the charset getXSDFileData decodes with.
         OutputDirectory outDir = new PROutputDirectory(sc.getMainUri(), targetFile, ".xsd", "UTF-8", 72, 2);
         OutputFormat outFormat = new XsdOutputFormat();
         outFormat.output(sc, outDir, new String[0], "dtd", eh);

         // Return the path
         return targetFileName;
       }
      catch (FileNotFoundException e)
       {
         // FileNotFoundException is caught ahead of the general Exception handler so a missing DTD
         // gets its own message. Swapping the two catches would not compile.
         throw new PRException("Couldn't locate specified DTD document", e);
       }
      catch (Exception e)
       {
         String msg = "Couldn't convert DTD document to XML schema";
         // The cause's message is appended only when it has one, so a null message never appears
         // as text.
         if (e.getMessage() != null)
            msg = StringUtils.concat(0, msg, ": ", e.getMessage());
         throw new PRException(msg, e);
       }
    }

   /**
    * Reads the whole generated file into one String. convert uses it, and it also works for any
    * path.
    */
   public static String getXSDFileData(String aPath) throws PRException
    {
      if (oLog.isDebugEnabled())
         oLog.debug("Loading source document");

      // Validate the data
      if (aPath == null)
         throw new PRException("Document path is null");
      if (aPath.length() == 0)
         throw new PRException("Document path is blank");

      // Verify that the file exists
      PRFile theFile = new PRFile(aPath);
      // Directories are rejected as well as missing paths.
      if (!theFile.exists() || !theFile.isFile())
         throw new PRException(StringUtils.concat(0, "Couldn't find generated XML schema file '", theFile, "'"));

      // Load the file
      try
       {
         int fileSize = (int)theFile.length();
         // The buffer is sized to the file length. readFully either fills it completely or throws,
         // which lands in the catch below.
         byte[] fileData = new byte[fileSize];
         DataInputStream dis = new DataInputStream(new PRInputStream(theFile));
         dis.readFully(fileData);
         dis.close();
         // UTF-8 matches the encoding the schema was written in by convertDTDToXSD.
         return new String(fileData, "UTF-8");
       }
      catch (Exception e)
       {
         String msg = "Unable to load generated XML schema file";
         if (e.getMessage() != null)
            msg = StringUtils.concat(0, msg, ": ", e.getMessage());
         throw new PRException(msg, e);
       }
    }

   /**
    * Returns a new list with null and empty strings removed, keeping order and duplicates. For
    * example, ["Class", "", "Model", null] becomes ["Class", "Model"]. A non-String element throws
    * ClassCastException.
    */
   private static List trimList(List aValues)
    {
      List newList = new ArrayList();
      for (int i = 0; i < aValues.size(); i++)
       {
         String val = (String)aValues.get(i);
         if (val != null && val.length() > 0)
            newList.add(val);
       }
      return newList;
    }

 }
