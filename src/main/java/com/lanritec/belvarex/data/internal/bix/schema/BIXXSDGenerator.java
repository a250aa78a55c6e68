/*
 * Produces an XSD schema file for an extracted class by running an XSL stylesheet over the class's
 * XML. There are two entry points. outputXMLSchema starts from a clipboard page and opens it from
 * the database by pzInsKey when it is not already open. outputXMLSchemaFromString starts from XML
 * that is already serialized. Both obtain a writer for the .xsd file, set stylesheet parameters
 * from the extract parameters, command-line flags and tenant details, then transform, flush and
 * close. In children mode the page path shares one writer across calls through the caller's list
 * and the bSchemaFileCreated flag, so outputXMLSchema leaves that writer open.
 */
package com.lanritec.belvarex.data.internal.bix.schema;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs;
import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.access.PropertyData;
import com.lanritec.belvarex.data.internal.access.TransformFinder;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This class is responsible for generating the XSD schema file using XSL transformation technique.
 *
 */
public class BIXXSDGenerator
{
    private static final String VERSION =
                               ModuleVersion.register("$Id: BIXXSDGenerator.java 196736 2016-06-09 06:36:38Z jsmith $");

    private static final LogHelper oLog = new LogHelper(BIXXSDGenerator.class);

    /**
     * Command-line flags. isChildren switches the page path between one writer per call and a
     * single shared writer, and isIncludeHeader adds the rule header parameters to both
     * transforms.
     */
    private ExtractCmdLineArgs cmdLineArgs = null;

    /**
     * Set on the first children-mode call that opens a schema file, so later calls on this
     * instance reuse a writer from mFileWriterForXML instead of creating another file; nothing
     * here resets it.
     */
    private Boolean bSchemaFileCreated = false;

    /**
     * Caller-supplied list of writers. In children mode a newly created schema writer is appended
     * to it, and later calls read index 0 or 1 from it depending on generateXSDForAll.
     */
    private List mFileWriterForXML = null;

    /**
     * Supplies the tenant flags for the addTenantName parameter and is passed to wildcard
     * replacement when building schema file names.
     */
    private ExtractDetails extractDetails = null;

    /**
     * Prefix used both in log text and in exception messages for transform and flush failures.
     */
    private static final String TRANSFORM_ERROR_MSG = "schema xslt transform failed";

    /**
     * Constructor
     * @param cmdLineArgs
     * @param mFileWriterForXML
     * @param extractDetails
     */
    public BIXXSDGenerator(ExtractCmdLineArgs cmdLineArgs, List mFileWriterForXML, ExtractDetails extractDetails)
    {
        this.cmdLineArgs = cmdLineArgs;
        this.mFileWriterForXML = mFileWriterForXML;
        this.extractDetails = extractDetails;
    }
    /**
     * Create the schema from Page.
     * @param aPage
     * @param aParams
     * @param aPageOpened
     */
    public void outputXMLSchema(ClipboardPage aPage,ExtractParameters aParams,boolean aPageOpened)
    {
        Writer schemaFileWriter = null;
        // When all properties are extracted, a schema is written only if generateXSDForAll allows
        // it; otherwise the method returns before any file is created.
        if( aParams.getAllProperties() && !ExtractCommonUtils.generateXSDForAll(aParams) )
        {
            return ; // NO-OP
        }
        // Every exception from these three steps, including PRRuntimeException from the transform
        // or the directory check, is logged here and not rethrown.
        try
        {
            // Throws if the directory is missing; the catch below logs it, so no writer is opened
            // and the finally block sees null.
            createSchemaDirectory(aParams);
            // The result may be null if file creation failed; any exception that follows from that
            // is caught and logged below.
            schemaFileWriter = getXMLSchemaWriter(aParams,schemaFileWriter);
            writeXMLSchema(aPage,aParams,schemaFileWriter,aPageOpened);
        }
        catch(Exception exc)
        {
            oLog.error("Error generating xml schema for class: "+ aParams.getClassName(),exc);
        }
        finally
        {
            // In children mode the writer is shared across calls and is left open here so later
            // calls can keep writing to it.
            if( !cmdLineArgs.isChildren() )
            {
                closeSchemaWriter(schemaFileWriter);
            }
        }
    }

    /**
     * Create the schema from String.
     * @param className
     * @param aExtractPage
     * @param aParams
     */
    public void outputXMLSchemaFromString(String className, String aExtractPage, ExtractParameters aParams)
    {
        // Runs only when the output format is 1 and not all properties are extracted; in every
        // other case it returns without creating a file.
        if( aParams.getOutputFormat() != 1 ||
                aParams.getAllProperties() )
        {
            return ;
        }
        Writer schemaFileWriter = null;
        try
        {
            // Always opens a new file, whatever the children flag says, and the finally block
            // below always closes it.
            schemaFileWriter = getSchemaFileWriter(aParams);
            writeXMLSchemaFromString(className,aExtractPage,aParams,schemaFileWriter);
        }
        catch(Exception exc)
        {
            oLog.error("Error generating xml schema for class: "+ aParams.getClassName(),exc);
        }
        finally
        {
            closeSchemaWriter(schemaFileWriter);
        }
    }


    /**
     * Write the XML schema into the file using XSL technique
     * @param aPage
     * @param aParam
     * @param aFileWriter
     * @param aPageOpened
     */
    private boolean writeXMLSchema(ClipboardPage aPage, ExtractParameters aParam, Writer aFileWriter, boolean aPageOpened)
    {

        // A parameter class name that differs from the page's pyClassName, ignoring case, is
        // passed to the stylesheet as class_name. For example, "Data-Order" against a page of
        // "Data-Order-Line" sets it. A null or equal name sets no class_name.
        if( aParam.getClassName() != null && !aParam.getClassName().equalsIgnoreCase(aPage.getString("pyClassName")))
        {
            transformPageToSchema(aPage, aFileWriter, aPageOpened, aParam.getClassName(),aParam);
        }else{
            transformPageToSchema(aPage, aFileWriter, aPageOpened, null,aParam);
        }
        try
        {
            // Flush failures are logged only as warnings and the method still returns true, so
            // callers cannot see them.
            aFileWriter.flush();
        }
        catch(IOException ioex)
        {
            oLog.warnForced(TRANSFORM_ERROR_MSG + ": " + ioex.getMessage());
        }
        return true;

    }

    /**
     * Transform the String to Schema.
     * @param className
     * @param anExtractPage
     * @param aParam
     * @param aFileWriter
     * @return always true
     */
    private boolean writeXMLSchemaFromString(String className, String anExtractPage, ExtractParameters aParam, Writer aFileWriter)
    {
        // Same class_name rule as writeXMLSchema, but the comparison is against the className
        // argument instead of a page property.
        if( aParam.getClassName() != null && !aParam.getClassName().equalsIgnoreCase(className))
        {
            transformXMLStringToSchema(anExtractPage,aFileWriter,aParam.getClassName(),aParam);
        }
        else
        {
            transformXMLStringToSchema(anExtractPage,aFileWriter,null,aParam);
        }
        try
        {
            aFileWriter.flush();
        }
        catch(IOException ioex)
        {
            oLog.warnForced(TRANSFORM_ERROR_MSG + ": " + ioex.getMessage());
        }
        return true;

    }

    /**
     * Transform the Page to Schema file
     * @param aPage
     * @param aFileWriter
     * @param aPageOpened
     * @param aClassName
     */
    private void transformPageToSchema(ClipboardPage aPage,
                                        Writer aFileWriter,
                                        boolean aPageOpened,
                                        String aClassName,
                                        ExtractParameters aParam)
    {

        try
        {
            ClipboardPage oPage = null;
            // An already open page is expanded in place; otherwise a separate copy is opened from
            // the database by its pzInsKey and expanded there.
            if( aPageOpened )
            {
                oPage = aPage;
                ((ClipboardPageAPI)oPage).expandAll(true);
            }
            else
            {
                oPage = openPage(aPage);
            }
            // The expanded page is serialized to XML in memory and fed to the stylesheet through a
            // reader.
            String pageXML = oPage.getXML();
            Source xmlSource = new StreamSource(new StringReader(pageXML));
            Result outputTarget = new StreamResult(aFileWriter);

            // The stylesheet text comes from TransformFinder, and a new factory and Transformer
            // are built on every call.
            String xsl = TransformFinder.getXslt();
            StringReader xslReader = new StringReader(xsl);
            Source xslSource = new StreamSource(xslReader);

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xslSource);
            if( aClassName != null )
            {
                transformer.setParameter("class_name", aClassName);
            }

            //check if nested xml
            transformer.setParameter("hasChildren", cmdLineArgs.isChildren()?"yes":"no");

            // Header parameters are set only when the command line asks for a header.
            if( cmdLineArgs.isIncludeHeader() )
            {
                transformer.setParameter("rule_name", aParam.getRuleName());
                transformer.setParameter("ruleset_name",aParam.getRuleSetName());
                transformer.setParameter("ruleset_version",aParam.getRuleSetVersion());
                transformer.setParameter("extract_time",aParam.getExtractRunTime());
            }

            List properties = aParam.getExtractProperties();

            // Both parameters get "no" before the loop, so the stylesheet always receives them;
            // the loop can only change them to "yes".
            transformer.setParameter("is_pzinskey_present", "no");
            transformer.setParameter("addObjClass","no");
            Boolean pxObjClassPresent = false;
            for(Iterator it=properties.iterator();it.hasNext(); )
            {
                PropertyData currProperty = (PropertyData)it.next();
                String currPropName = currProperty.mName;

                // Names carry a leading dot and match ignoring case; a repeated .pzInsKey entry
                // just sets "yes" again.
                if(".pzInsKey".equalsIgnoreCase(currPropName))
                {
                    transformer.setParameter("is_pzinskey_present", "yes");
                }
                if(".pxObjClass".equalsIgnoreCase(currPropName))
                {
                    pxObjClassPresent = true;
                }

            }
            // addObjClass becomes "yes" only in children mode when no extracted property is
            // .pxObjClass.
            if( !pxObjClassPresent && cmdLineArgs.isChildren() ) {
                transformer.setParameter("addObjClass","yes");
            }
            // "yes" only when both isMT and isHasTenantId are true; any other combination gives
            // "no".
            transformer.setParameter("addTenantName", ( extractDetails.isMT() && extractDetails.isHasTenantId() ) ? "yes" : "no");


            transformer.transform(xmlSource, outputTarget);
        }
        catch(TransformerException trEx)
        {
            // Transformer failures become an unchecked PRRuntimeException, which outputXMLSchema
            // catches and logs.
            oLog.error("Transformation Exception Occurred: "+trEx.getMessage());
            throw new PRRuntimeException(TRANSFORM_ERROR_MSG + trEx.getMessage());
        }

    }

    /**
     * Get the open page from database
     * @param aPage
     * @return the opened and expanded page
     */
    private ClipboardPage openPage(ClipboardPage aPage)
    {
        ClipboardPage oPage = null;
        try
        {
            String pzInsKey = aPage.getStringIfPresent("pzInsKey");
            // Opens the instance from the thread's database. A DatabaseException becomes a
            // PRRuntimeException with a generic message, and the detail goes only to the log.
            oPage = ThreadContainer.get().getDatabase().open(pzInsKey, true);
            ((ClipboardPageAPI)oPage).expandAll(true);
        }
        catch(DatabaseException dbEx)
        {
            oLog.error("Error in schema generation: " +dbEx.getMessage());
            throw new PRRuntimeException("schema generation problem");
        }
        return oPage;
    }

    /**
     * Transform the String to schema
     * @param aPageXML
     * @param aFileWriter
     * @param aClassName
     * @param aParam
     */
    private void transformXMLStringToSchema(String aPageXML,
                                             Writer aFileWriter,
                                             String aClassName,
                                             ExtractParameters aParam)
    {
        try
        {
            Source xmlSource = new StreamSource(new StringReader(aPageXML));
            Result outputTarget = new StreamResult(aFileWriter);

            String xsl = TransformFinder.getXslt();
            StringReader xslReader = new StringReader(xsl);
            Source xslSource = new StreamSource(xslReader);

            TransformerFactory factory = TransformerFactory.newInstance();
            // Unlike the page path, this path never sets hasChildren or addObjClass, and it sets
            // the header parameters after the pzInsKey check instead of before.
            Transformer transformer = factory.newTransformer(xslSource);
            if( aClassName != null )
            {
                transformer.setParameter("class_name", aClassName);
            }
            List properties = aParam.getExtractProperties();

            transformer.setParameter("is_pzinskey_present", "no");
            for(Iterator it=properties.iterator();it.hasNext(); )
            {
                PropertyData currProperty = (PropertyData)it.next();
                String currPropName = currProperty.mName;
                // Only .pzInsKey is looked for here; .pxObjClass is not checked on the string
                // path.
                if(currPropName.equalsIgnoreCase(".pzInsKey"))
                {
                    transformer.setParameter("is_pzinskey_present", "yes");
                }

            }

            if( cmdLineArgs.isIncludeHeader() )
            {
                transformer.setParameter("rule_name", aParam.getRuleName());
                transformer.setParameter("ruleset_name",aParam.getRuleSetName());
                transformer.setParameter("ruleset_version",aParam.getRuleSetVersion());
                transformer.setParameter("extract_time",aParam.getExtractRunTime());
            }

            transformer.setParameter("addTenantName", ( extractDetails.isMT() && extractDetails.isHasTenantId() ) ? "yes" : "no");

            transformer.transform(xmlSource, outputTarget);
        }
        catch(TransformerException exc)
        {
            oLog.error(TRANSFORM_ERROR_MSG +exc.getMessage());
            throw new PRRuntimeException(TRANSFORM_ERROR_MSG +exc.getMessage());
        }
    }

    /**
     * Close the schema writer
     * @param schemaFileWriter
     */
    private void closeSchemaWriter(Writer schemaFileWriter)
    {
        try
        {
            // A null writer, from a failed or skipped creation, is ignored. Close errors are
            // logged, not thrown, so the callers' finally blocks complete normally.
            if( schemaFileWriter != null )
            {
                schemaFileWriter.close();
            }
        }
        catch(IOException exc)
        {
            oLog.error("Unable close the schema file : "+exc.getMessage());
        }
    }

    /**
     * Check that the schema directory exists
     * @param aParams
     */
    private void createSchemaDirectory(ExtractParameters aParams)
    {
        File dir = new File(aParams.getSchemaDirectory());
        // A path that exists but is a regular file is rejected just like a missing one.
        if( dir.exists() && dir.isDirectory())
        {
            return;
        }
        oLog.error("Path: " +aParams.getSchemaDirectory() + " mentioned in the output schema directory is invalid");
        // The unchecked exception is caught by outputXMLSchema, which logs it again and writes
        // nothing.
        throw new PRRuntimeException("Path: " +aParams.getSchemaDirectory() + " mentioned in the output schema directory is invalid");

    }

    /**
     * Get the XML schema writer
     * @param aParams
     * @param writerToReturn
     * @return the schema writer
     */
    private Writer getXMLSchemaWriter(ExtractParameters aParams,Writer writerToReturn)
    {
        // Wildcards in the configured name are replaced first, then the directory is prepended
        // with the platform separator to form the full path that is checked.
        String schemaFileName = ExtractCommonUtils.replaceWildcards(aParams.getSchemaFileName(), aParams, extractDetails);
        String schemaFilePath = aParams.getSchemaDirectory() + File.separator + schemaFileName;
        // outputXMLSchema always passes null here, so the result stays null unless a file is
        // opened or a shared writer is taken from the list.
        Writer fileWriter = writerToReturn;
        try
        {

            // The IOException thrown here is caught below and logged, and the method returns the
            // unchanged writer.
            if (ExtractCommonUtils.isFilePathTooLongForWindowsOS(schemaFilePath))
            {
                throw new IOException("The file name entered exceeds the maximum size allowed (255 characters):" + schemaFilePath);
            }
            // The condition reduces to: not in children mode, or in children mode on the first
            // call only. Later children-mode calls skip file creation.
            if( !cmdLineArgs.isChildren() || ( cmdLineArgs.isChildren() && !this.bSchemaFileCreated ) )
            {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(aParams.getSchemaDirectory(),
                                                                     schemaFileName,
                                                                     "xsd",
                                                                     "",null,false,false);
                // Only in children mode is the new writer recorded, both by setting the flag and
                // by appending it to the caller's list.
                if( cmdLineArgs.isChildren() )
                {
                    bSchemaFileCreated = true;
                    mFileWriterForXML.add(fileWriter);
                }
            }
            // On later children-mode calls fileWriter is still null, so an existing writer is
            // taken from the list: index 1 when generateXSDForAll holds, index 0 otherwise. The
            // list must therefore hold two entries in the first case.
            if( cmdLineArgs.isChildren() && fileWriter == null)
            {
                if( ExtractCommonUtils.generateXSDForAll(aParams) )
                {
                    fileWriter = (Writer)mFileWriterForXML.get(1);
                }
                else
                {
                    fileWriter = (Writer)mFileWriterForXML.get(0);
                }
            }
            // Logged whenever no IOException occurred, including calls that reused an existing
            // writer.
            oLog.info("XML Schema File "+schemaFileName + " is created in "+aParams.getSchemaDirectory());
        }
        catch(IOException ioex)
        {
            oLog.error("Error in creating xml schema for class: "+ aParams.getClassName()+": in the path : "+schemaFilePath,ioex);
        }
        return fileWriter;
    }

    /**
     * Get the schema file writer
     * @param aParams
     * @return the schema writer, or null if it could not be created
     */
    private Writer getSchemaFileWriter(ExtractParameters aParams)
    {
        // Same naming and path-length check as getXMLSchemaWriter, but with no children-mode
        // sharing; any IOException is logged and null is returned.
        String schemaFileName = ExtractCommonUtils.replaceWildcards(aParams.getSchemaFileName(), aParams, extractDetails);
        String schemaFilePath = aParams.getSchemaDirectory() + File.separator + schemaFileName;
        Writer schemaFileWriter = null;
        try
        {
            if (ExtractCommonUtils.isFilePathTooLongForWindowsOS(schemaFilePath))
            {
                throw new IOException("The file name entered exceeds the maximum size allowed (255 characters):" + schemaFilePath);
            }
            schemaFileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(aParams.getSchemaDirectory(),
                                                                      schemaFileName,
                                                                      "xsd",
                                                                      "", null, false, false);

        }
        catch(IOException ioex)
        {
            oLog.error("Error in creating xml schema for class: "+ aParams.getClassName()+": in the path : "+schemaFilePath,ioex);
        }
        return schemaFileWriter;
    }
}
