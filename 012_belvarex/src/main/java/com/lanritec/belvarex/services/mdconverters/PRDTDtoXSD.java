package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.services.XSDParser;
import com.lanritec.belvarex.services.mdconverters.util.PROutputDirectory;
import com.thaiopensource.relaxng.edit.SchemaCollection;
import com.thaiopensource.relaxng.input.InputFormat;
import com.thaiopensource.relaxng.input.dtd.DtdInputFormat;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.relaxng.output.OutputFormat;
import com.thaiopensource.relaxng.output.xsd.XsdOutputFormat;
import com.thaiopensource.relaxng.util.ErrorHandlerImpl;
import com.thaiopensource.util.UriOrFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>This class provides an XSD plugin for importing external metadata.</p>
 * <p>XML data definitions are generated from a DTD specification.</p>
 */
public class PRDTDtoXSD implements MetadataConverterPlugin
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: PRDTDtoXSD.java,v 1.26 2006/05/11 16:54:47 devuser1 Exp $");
    
    // Log handle
    private static final LogHelper oLog = new LogHelper(PRXMLSchemaPlugin.class);
    
    // Initial parameter(s)
    private static final String INIT_PARAM_KEY = "INITIAL_PARAMETERS";
    private static final String INIT_PARAM_VALUE = "DTD_LOCATION";
    private static final String INIT_PARAM_LABEL = "DTD URL";
    private static final String INIT_PARAM_TOOLTIP = "The URL of the DTD document";
    
    // Lookup parameters
    private static final String PARAM_TYPE_DEFS = "Select Type Definitions";
    private static final String PARAM_RULE_TYPES = "Select Rule Types";
    /**
     * The order of this array is the order the lookup steps are offered in.
     */
    private static final String[] mLookupParams = {PARAM_TYPE_DEFS, PARAM_RULE_TYPES};
    
    // Descriptions
    private static final String DESC_TYPE_DEFS = "Select from the DTD type definitions listed below.";
    private static final String DESC_RULE_TYPES = "Select from the Process Commander rule types listed below.";
    
    // Instructions
    private static final String INST_DOC_URL = "Enter the location of the DTD document to be imported.";
    private static final String INST_TYPE_DEFS = "Select the type definitions that you want to generate rules for.";
    private static final String INST_RULE_TYPES = "Select the rule types that you want to be generated.";
    
    // Help URIs
    private static final String HELP_DOC_URL = "tools/metadataconverter/dtd1.htm";
    private static final String HELP_TYPE_DEFS = "tools/metadataconverter/xmlschema2.htm";
    private static final String HELP_RULE_TYPES = "tools/metadataconverter/xmlschema3.htm";
    
    // Initial parameter type(s)
    private static final HashMap gInitParamDescriptions = new HashMap();  // Initial parameter description
    private static final HashMap gInitParamFriendlyNames = new HashMap(); // Initial parameter friendly name
    private static final List gRequiredInitParams = new ArrayList();      // List of required initial parameters
    
    // Rule types
    private static final String RULE_TYPE_CLASS = "Class";
    private static final String RULE_TYPE_PROPERTY = "Property";
    private static final String RULE_TYPE_MODEL = "Model";
    private static final String RULE_TYPE_XML_PARSE = "XML Parse";
    private static final String RULE_TYPE_XML_STREAM = "XML Stream";
    private static final List gRuleTypes = new ArrayList();
    
    // Instance variables
    private PublicAPI mPublicAPI = null;
    private XSDParser mXSDParser = null;
    private String mDocumentPath = null;
    
    // Configure statics
    static
    {
        // Add the initial parameters as necessary
        gInitParamDescriptions.put(INIT_PARAM_VALUE, INIT_PARAM_TOOLTIP);
        gInitParamFriendlyNames.put(INIT_PARAM_VALUE, INIT_PARAM_LABEL);
        gRequiredInitParams.add(INIT_PARAM_VALUE);
        
        // Add rule types as necessary
        gRuleTypes.add(RULE_TYPE_CLASS);
        gRuleTypes.add(RULE_TYPE_PROPERTY);
        gRuleTypes.add(RULE_TYPE_MODEL);
        gRuleTypes.add(RULE_TYPE_XML_PARSE);
        gRuleTypes.add(RULE_TYPE_XML_STREAM);
    }
    

    /**
     * Default constructor
     */
    public PRDTDtoXSD()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Constructing the DTD document metadata converter plugin.");
        }
    }
    
    /**
     * Set the reference to the PR public API
     * @param aPRAPIHandle Reference to the PR public API
     */
    public void setPRAPIHandle(Object aPRAPIHandle)
    {
    	mPublicAPI = (PublicAPI)aPRAPIHandle;
    }
    
    /**
     * Get the plug-in info (Note that this is not intended to be user visible)
     */
    public String getPluginInfo()
    {
        return "PRDTDtoXSD";
    }
    
    /**
     * Get the target data definition type, ie. XSD, XMLSchema
     */
    public String getTargetFormat()
    {
        return "XMLSchema";
    }
    
    /**
     * Get the initial parameter descriptions
     *
     * @return A hashmap of parameter name and description pairs, or null if none
     */
    public HashMap getInitParameterDescriptions()
    {
        // These static maps and lists are shared by all instances and filled once in the static
        // block, so callers should treat them as read only.
        return gInitParamDescriptions;
    }

    /**
     * Get the initial parameter friendly names (these are displayed to the user)
     *
     * @return A hashmap of parameter name and friendly name pairs, or null if none
     */
    public HashMap getInitParameterFriendlyNames()
    {
        return gInitParamFriendlyNames;
    }
    
    /**
     * Get the required initial parameters
     * @return A list of required parameters, or null if none
     */
    public List getRequiredInitParameters()
    {
        return gRequiredInitParams;
    }

    /**
     * Add one or more parameters (needs to do all necessary validation)
     * @param aParameters The initial parameters
     * @throws Exception
     */
    public void addParameters(HashMap aParameters)
        throws Exception
    {
        // Convert the DTD document into XML schema
        String docURL = (String)aParameters.get(INIT_PARAM_VALUE);
        // Conversion happens as soon as the URL arrives, so a bad DTD fails at this step rather
        // than at convert. A missing key gives null, which convertToXSD rejects.
        mDocumentPath = convertToXSD(docURL);
    }
    
    /**
     * Get the alternative markups for each of the initial parameters
     *
     * @return A hashmap of parameter name and alternative markup pairs, or null if none
     */
    public HashMap getInitialParameterAlternativeMarkup()
    {
        // No initial parameter markup
        return null;
    }

    /**
     * Get the default values for each of the initial parameters
     *
     * @return A hashmap of parameter name and default value pairs, or null if none
     */
    public HashMap getInitialParameterDefaultValues()
    {
        // No initial default values
        return null;
    }

    /**
     * Get the processing parameter descriptions
     *
     * @return A hashmap of parameter name and description pairs, or null if none
     */
    public HashMap getProcessingParameterDescriptions()
    {
        // No processing parameter descriptions
        return null;
    }

    /**
     * Get the processing parameter friendly names (these are displayed to the user)
     *
     * @return A hashmap of parameter name and friendly name pairs, or null if none
     */
    public HashMap getProcessingParameterFriendlyNames()
    {
        // No processing parameter friendly names
        return null;
    }
    
    /**
     * Get the required processing parameters
     * @return A list of required parameters, or null if none
     */
    public List getRequiredProcessingParameters()
    {
        // No required processing parameters
        return null;
    }

    /**
     * Get the alternative markups for each of the processing parameters
     *
     * @return A hashmap of parameter name and alternative markup pairs, or null if none
     */
    public HashMap getProcessingParameterAlternativeMarkup()
    {
        // No processing parameter markup
        return null;
    }

    /**
     * Get the default values for each of the processing parameters
     *
     * @return A hashmap of parameter name and default value pairs, or null if none
     */
    public HashMap getProcessingParameterDefaultValues()
    {
        // No processing parameter default values
        return null;
    }

    /**
     * Indicate whether the conversion plug-in has more processing parameters
     * @param aProcessingParameters Collected initial parameters
     * @return True if there are more processing parameters, false if not
     * @throws Exception
     */
    public boolean moreProcessingParameters(HashMap aProcessingParameters)
        throws Exception
    {
        // No processing parameters
        return false;
    }
    
    /**
     * Get the instructions for a given step
     * @param aStepName The step to get instructions for
     * @return A string containing instructions
     * @throws Exception If the step is not valid
     */
    public String getInstructions(String aStepName)
        throws Exception
    {
        // Step names are matched exactly and are case sensitive. INIT_PARAM_KEY identifies the
        // initial step, and the lookup parameter names double as the later step names.
        if (INIT_PARAM_KEY.equals(aStepName))
        {
            return INST_DOC_URL;
        }
        else if (PARAM_TYPE_DEFS.equals(aStepName))
        {
            return INST_TYPE_DEFS;
        }
        else if (PARAM_RULE_TYPES.equals(aStepName))
        {
            return INST_RULE_TYPES;
        }
        else
        {
            throw new PRException(StringUtils.concat(0, "'", aStepName, "' is not a valid step."));
        }
    }

    /**
     * Get the online help URI for a given step
     * @param aStepName The step to get online help for
     * @return A string containing the online help URI
     * @throws Exception If the step is not valid
     */
    public String getHelpURI(String aStepName)
        throws Exception
    {
        // This uses the same step names as getInstructions; keep the two methods in step when
        // adding a parameter.
        if (INIT_PARAM_KEY.equals(aStepName))
        {
            return HELP_DOC_URL;
        }
        else if (PARAM_TYPE_DEFS.equals(aStepName))
        {
            return HELP_TYPE_DEFS;
        }
        else if (PARAM_RULE_TYPES.equals(aStepName))
        {
            return HELP_RULE_TYPES;
        }
        else
        {
            throw new PRException(StringUtils.concat(0, "'", aStepName, "' is not a valid step."));
        }
    }
    
    /**
     * Get the array of lookup selection parameters
     * @return The array of lookup parameters
     */
    public String[] getLookupParameters()
    {
        return mLookupParams;
    }

    /**
     * Get the lookup selection parameter description
     * @param aParamName The name of the parameter
     * @return The description of the parameter
     * @throws Exception
     */
    public String getLookupParameterDescription(String aParamName)
        throws Exception
    {
        if (PARAM_TYPE_DEFS.equals(aParamName))
        {
            return DESC_TYPE_DEFS;
        }
        else if (PARAM_RULE_TYPES.equals(aParamName))
        {
            return DESC_RULE_TYPES;
        }
        else
        {
            throw new PRException(StringUtils.concat(0, "'", aParamName, "' is not a lookup parameter."));
        }
    }

    /**
     * Determines if a lookup selection parameter can be multi-valued
     * @param aParamName The name of the parameter
     * @return True if the parameter is multi-valued, false if not
     * @throws Exception
     */
    public boolean LookupParameterHasMultipleValues(String aParamName)
        throws Exception
    {
        // Both lookups accept several selections. An unknown name throws rather than returning
        // false.
        if (PARAM_TYPE_DEFS.equals(aParamName))
        {
            return true;
        }
        else if (PARAM_RULE_TYPES.equals(aParamName))
        {
            return true;
        }
        else
        {
            throw new PRException(StringUtils.concat(0, "'", aParamName, "' is not a lookup parameter."));
        }
    }
    
    /**
     * Get the list of selection values for a given lookup parameter
     * @param aParamName The name of the lookup parameter to get the values for
     * @return The list of lookup selection values, or null if none exist
     */
    public List getLookupParameterValues(String aParamName)
        throws Exception
    {
        if (PARAM_TYPE_DEFS.equals(aParamName))
        {
            // This list is built lazily from the parsed schema and also creates the parser the
            // later setters depend on.
            return getDataDefinitions();
        }
        else if (PARAM_RULE_TYPES.equals(aParamName))
        {
            // The shared static list is returned, so a caller that changes it changes the choices
            // for every instance.
            return gRuleTypes;
        }
        else
        {
            throw new PRException(StringUtils.concat(0, "'", aParamName, "' is not a lookup parameter."));
        }
    }
    
    /**
     * Add a list of selection values for a given lookup parameter
     * @param aParamName The name of the lookup parameter
     * @param aValues The selection values for that parameter
     */
    public void addLookupParameter(String aParamName, List aValues)
        throws Exception
    {
        // Disable namespace processing
        setRuleOptions(false);
        // Add lookup parameters
        if (PARAM_TYPE_DEFS.equals(aParamName))
        {
            // Blank and null selections are dropped before they reach the parser, so an empty
            // entry from the form never becomes a selected type name.
            setDataDefinitions(trimList(aValues));
        }
        else if (PARAM_RULE_TYPES.equals(aParamName))
        {
            setRuleTypes(trimList(aValues));
        }
        else
        {
            throw new PRException(StringUtils.concat(0, "'", aParamName, "' is not a lookup parameter."));
        }
    }
    
    /**
     * Convert the external metadata to the specified data definition type
     * @param aConversionParams HashMap of metadata conversion parameters
     * @param aWriter Writer the generated XML schema is written to
     */
    public void convert(HashMap aConversionParams, Writer aWriter)
        throws Exception
    {
        // Convert the XML schema data definition into String and write it out
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Writing XML schema document");
        }
        // This reads back the schema file produced in addParameters. If that step never succeeded,
        // mDocumentPath is null and loadDocument throws. The writer is left open for the caller.
        String fileData = loadDocument(mDocumentPath);
        aWriter.write(fileData);
    }

    /**
     * Get the complete list of available data definitions from the external metadata
     * @return The list of data definition selection values
     */
    private List getDataDefinitions()
        throws PRException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Parsing XML schema document");
        }
        if (mDocumentPath == null)
        {
            throw new PRException("XML schema document path is null");
        }
        if (mPublicAPI == null)
        {
            throw new PRException("Public API handle is null");
        }
        // Parse the xml schema for the given document path
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Parsing XML schema document");
        }
        // The parser is created fresh on each call and stored on the work page under "XSDParser",
        // so whatever reads that page gets the same instance that later receives the type and rule
        // type selections. A second call replaces both the field and the page entry and discards
        // the earlier selections. The page is assumed to exist; findPage's result is used without
        // a null check.
        ClipboardPage workPage = mPublicAPI.findPage("IfGenWorkPage");
        mXSDParser = new XSDParser((PRThreadImpl)mPublicAPI.getThread());
        workPage.putObject("XSDParser", mXSDParser);
        mXSDParser.setBaseClassPrefix(workPage.getString("BaseClass"));
        
        // The path is the temp.xsd written by convertToXSD, so addParameters must have run before
        // this; the null check above enforces that.
        return mXSDParser.parseDocument(new PRFile(mDocumentPath));
    }
    
    /**
     * Set external data definitions for which we will generate rules
     * @param aValues List of data type definitions that have been selected
     */
    private void setDataDefinitions(List aValues)
        throws PRException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Setting data type selections");
        }
        if (mXSDParser == null)
        {
            throw new PRException("XSD parser handle is null");
        }
        // Set the list
        mXSDParser.setGlobalTypeList(aValues);
    }
    
    /**
     * Set any rule options that need to be set
     * @param aValues Whether namespace processing is enabled
     */
    private void setRuleOptions(boolean aValues)
        throws PRException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Setting rule options selections");
        }
        if (mXSDParser == null)
        {
            throw new PRException("XSD parser handle is null");
        }
        // Set the namespace option
        mXSDParser.setNameSpaceBoolean(aValues);
    }
    
    /**
     * Set the rule types that need to be generated
     * @param aValues List of rule types selected
     */
    private void setRuleTypes(List aValues)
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
        // Set the rule types
        mXSDParser.generateClassRules(aValues.contains(RULE_TYPE_CLASS));
        mXSDParser.generatePropertyRules(aValues.contains(RULE_TYPE_PROPERTY));
        mXSDParser.generateModelRules(aValues.contains(RULE_TYPE_MODEL));
        mXSDParser.generateParseRules(aValues.contains(RULE_TYPE_XML_PARSE));
        mXSDParser.generateStreamRules(aValues.contains(RULE_TYPE_XML_STREAM));
    }
    
    /**
     * Converts a DTD document into XML schema using a DTD input format object and
     * an XSD output format object
     * 
     * @param aURL The URL or file path of the DTD document
     * @return The name of the generated XML schema file
     * @throws PRException
     */
    private static String convertToXSD(String aURL)
    	throws PRException
    {  
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Converting DTD document to XML schema");
        }
        
        // Sanity checks
        if (aURL == null)
        {
            // Must have a document URL
            throw new PRException("Document URL is null");
        }
        // An empty URL is rejected here rather than passed to UriOrFile, which would resolve it to
        // some location.
        if (aURL.length() == 0)
        {
            // Must have a document URL
            throw new PRException("Document URL is blank");
        }
        // Create an XML schema file name and location
        String fileSep = String.valueOf(File.separatorChar);
        // The millisecond timestamp gives each conversion its own directory, e.g.
        // GeneratedXSD/Temp1147366487000. Two conversions in the same millisecond would share the
        // directory and overwrite the same temp.xsd. The path is relative, so it resolves against
        // the process working directory.
        String targetFilePath = StringUtils.concat(0, "GeneratedXSD", fileSep, "Temp", String.valueOf(System.currentTimeMillis()));
        PRFile targetDir = new PRFile(targetFilePath);
        // mkdirs is tried only when the directory is missing. A false result with the directory
        // still absent is the one case treated as failure.
        if (!targetDir.exists() && !targetDir.mkdirs())
        {
            throw new PRException(StringUtils.concat(0, "Couldn't create XSD output directory '", targetFilePath, "'"));
        }
        String targetFileName = StringUtils.concat(0, targetFilePath, fileSep, "temp.xsd");
        // Create the XML schema data definition
        try
        {
        	// Create an error handler
	    	ErrorHandlerImpl eh = new ErrorHandlerImpl();
	        // Create an dtd input format object and load the dtd document
	        InputFormat inFormat = new DtdInputFormat();	        
	        // No extra input options are passed. Parse problems go to eh, and IO or format
	        // failures come out as exceptions that are caught below.
	        SchemaCollection sc = inFormat.load(UriOrFile.toUri(aURL), new String[] {}, "xsd", eh);
	        // Create and output directory object
	        PRFile targetFile = new PRFile(targetFileName);
	        // The main URI of the loaded schema is mapped to targetFile, so the main output lands
	        // at the path this method returns. The trailing numbers are passed straight to
	        // PROutputDirectory.
	        OutputDirectory outDir = new PROutputDirectory(sc.getMainUri(), targetFile, ".xsd", "UTF-8", 72, 2);
	        // Create an xsd output format object
	        OutputFormat outFormat = new XsdOutputFormat();
	        // Create the xml schema file in the output directory
	        outFormat.output(sc, outDir, new String[] {}, "dtd", eh);
	    }
        catch (FileNotFoundException e)
        {
            throw new PRException("Couldn't locate specified DTD document", e);
        }
        catch (Exception e)
        {
            String msg = "Couldn't convert DTD document to XML schema";
            // Some exceptions have no message, and appending a null one would put the text "null"
            // in the error; the cause is attached either way.
            if (e.getMessage() != null)
            {
                msg = StringUtils.concat(0, msg, ": ", e.getMessage());
            }
            throw new PRException(msg, e);
        }
        
        // The file name is returned even though the conversion writes the file as a side effect;
        // convert reads it back later through loadDocument.
        return targetFileName;
    }
    
    /**
     * Loads the generated XML schema file
     * @param aPath The path to the generated XML schema file
     * @return The file data
     * @throws PRException
     */
    private static String loadDocument(String aPath)
    	throws PRException
    {  
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Loading source document");
        }
        
        // Local data
        String retXSD = null;
        
        // Sanity checks
        if (aPath == null)
        {
            // Must have a document path
            throw new PRException("Document path is null");
        }
        // A blank path would make PRFile refer to the working directory instead of a file.
        if (aPath.length() == 0)
        {
            // Must have a document path
            throw new PRException("Document path is blank");
        }
        // Create an XML schema file handle
        PRFile theFile = new PRFile(aPath);
        // Both checks are required: a directory at this path exists but is not a file, and it
        // would be reported as not found.
        if (theFile.exists() && theFile.isFile())
        {    
            try
            {
                // Load the file data
                int fileSize = (int)theFile.length();
                byte[] fileData = new byte[fileSize];
                DataInputStream dis = new DataInputStream(new PRInputStream(theFile));
                dis.readFully(fileData);
                dis.close();
                
                // Return the file data
                retXSD = new String(fileData, "UTF-8");
            }
            catch (Exception e)
            {
                String msg = "Unable to load generated XML schema file";
                if (e.getMessage() != null)
                {
                    msg = StringUtils.concat(0, msg, ": ", e.getMessage());
                }
                throw new PRException(msg, e);
            }
        }
        else
        {
            throw new PRException(StringUtils.concat(0, "Couldn't find generated XML schema file '", theFile, "'"));
        }
        
        return retXSD;
    }
    
    /**
     * Trim a list of null and zero length values
     * @param aValues The list of values to clean up
     * @return The cleaned list
     */
    private static List trimList(List aValues)
    {
        List newList = new ArrayList();
        for (int i = 0; i < aValues.size(); i++)
        {
            String val = (String)aValues.get(i);
            if ((val != null) && (val.length() > 0))
            {
                newList.add(val);
            }
        }
        return newList;
    }
}
