/*
 * Handles the binaryfile tag. handleTag reads the app, name and keepCase attributes and passes
 * them, with a null first argument, to the assembler's assembly support through getBinaryFileRef.
 * The private assembleAndValidate checks the same attributes and collects a reason whenever the
 * file cannot be inlined. When no reason is found, it either opens the Rule-File-Binary rule from
 * the database (while editing) or asks the conclusion cache for the file's checksum. A checksum
 * that is found is written into the generated code as an out.write of a versioned path.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Handles the binaryfile tag.
 *
 */
public class BinaryFileTagHandler extends DefaultTagHandler
{
    private final static String
      VERSION = ModuleVersion.register("$Id: BinaryFileTagHandler.java 120250 2015-01-14 05:39:09Z JamieCole $");

    private final static LogHelper
      oLog = new LogHelper(BinaryFileTagHandler.class);

    /**
     * Tag attribute that holds the application name. It is lower-cased before the lookup.
     */
    private static final String
      sAttributeApp = "app";

    private static final String
      sAttributeName = "name";
      
    /**
     * Only the exact string "true" in this attribute keeps the file name's case. Any other value,
     * or no value, lower-cases the name.
     */
    private static final String
      sAttributeKeepCase = "keepCase";
      
    

    /**
     *
     * Constructor.
     *
     * @param aAssembler
     */
    public BinaryFileTagHandler(StreamBuilderAssembler aAssembler)
    {
        super(aAssembler);
    }

    /**
     * Tag names this handler registers for.
     */
    private final String[] oTagNames = { "binaryfile" };

    public String[] getTagNames()
    {
        return (oTagNames);
    }

    /**
     * Resolves the reference only through getBinaryFileRef. Nothing is written to the assembler
     * here.
     */
    public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
    {
        // Resolve the binary file reference through the assembly support.
    	
    	IAssemblyStreamSupport supportWrapper = getAssembler  ().getAssemblySupport  ();
    	
        boolean bKeepCase = "true".equals(aTag.getAttributeVal(sAttributeKeepCase));
        
        // The app and name values are passed as written, so expressions and blank values reach the
        // support object unchanged.
        supportWrapper.getBinaryFileRef(null, aTag.getAttributeVal(sAttributeApp), aTag.getAttributeVal(sAttributeName), bKeepCase);
    }

    /**
     * Validates the binaryfile tag attributes and, when possible, inlines a reference to the file. Returns the reason
     * the file could not be inlined, or null.
     */
    private String assembleAndValidate(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
    {
        // Stays null only while every check passes. Each failed check sets it, and a later failure
        // overwrites an earlier one, so only the last reason is returned.
        String cannotInlineReason = null;

        // If we've been told not to inline anything, don't bother doing much work.
        if (getAssembler().noInlining())
            return "<noinline specified>";

        // Extract attribute values.
        String name = aTag.getAttributeVal(sAttributeName);
        boolean bKeepCase = "true".equals(aTag.getAttributeVal(sAttributeKeepCase));
        String fileName = null;
        String fileExtension = null;
        // A null or empty name and a name that is an expression both clear name, so later messages
        // show "<unknown>" for it.
        if (name == null || name.length() == 0)
        {
            cannotInlineReason = "name attribute is blank";
            name = null;
        }
        else if (name.indexOf('$') > -1 || isJSPExpression(name))
        {
            // Can't get at values if an expression.
            cannotInlineReason = "name attribute is an expression: \"" + name + "\"";
            name = null;
        }
        else if (getStreamTools().isReservedStringRef(name) != -1)
        {
            // If REFERENCE_EXACT_XXX, don't attempt to inline.
         
        }
        else
        {
        	// For example, "Logo.PNG" becomes "logo.png" unless keepCase is "true".
        	if (!bKeepCase)
	        name = StringUtils.toLowerCase(null, name);
            // This is the last dot, so "a.b.png" splits into the file name "a.b" and the extension
            // "png".
            int nFileSep = name.lastIndexOf('.');
            // Only in editing mode are path separators and a missing extension rejected and
            // reported through addMessage.
            if (getAssembler().isEditing())
            {
                if (name.indexOf('/') > -1 || name.indexOf('\\') > -1)
                {
                    cannotInlineReason = "binaryfile tag: Invalid character \"/\" or \"\\\" used in file name \"" + name + "\"";
                    addMessage(cannotInlineReason);
                    name = null;
                }
                else if (nFileSep < 1 || nFileSep == name.length() - 1)
                {
                    // Rejects a dot at index 0 (".png", where nFileSep is 0) and a trailing dot
                    // ("logo.", where nFileSep equals the length minus 1).
                    addMessage("binaryfile tag: Invalid file name \"" + name
                            + "\"; name attribute is not a valid file name, it should have file extension (FileName.FileType)");
                    name = null;
                    cannotInlineReason = "missing file extension in file name";
                }
            }
            if (name != null)
            {
                // For "logo.png", nFileSep is 4, so fileName is "logo" and fileExtension is "png".
                fileName = name.substring(0, nFileSep);
                fileExtension = name.substring(nFileSep + 1);
            }
            else
            {
                cannotInlineReason = "invalid file name \"" + name
                        + "\"; name attribute is not a valid file name, it should have file extension (FileName.FileType)";
            }
        }
        
        String app = null; 
        app = aTag.getAttributeVal(sAttributeApp);

        // The app checks run after the name checks. A blank app or an expression replaces any
        // reason already set for the name.
        if (app == null || app.length() == 0)
        {
            cannotInlineReason = "app attribute is blank";
            addMessage("binaryfile: app attribute is not defined in the tag of " + (name == null ? "<unknown>" : name) + " file");
            app = null;
        }
        else if (app.indexOf('$') > -1 || isJSPExpression(app))
        {
            // Can't get at values if an expression.
            cannotInlineReason = "app attribute is an expression: \"" + app + "\"";
            app = null;
        }


        // If nothing done yet, then we've got names, no expressions involved.
        if (cannotInlineReason == null)
        {

        	// Application names are always matched in lower case, whatever keepCase says.
        	app = StringUtils.toLowerCase(null,app);


            // We want to inline. So, do a conclusion query.
            HashStringMap
              hsmKeys = new HashStringMap();

            // These four keys identify the rule to open, or to note as used.
            hsmKeys.putString("pxObjClass", "Rule-File-Binary");
            hsmKeys.putString("pyApplicationName", app);
            hsmKeys.putString("pyFileName", fileName);
            hsmKeys.putString("pyFileType", fileExtension);

            // Editing looks the rule up in the database. Otherwise the conclusion cache, scoped to
            // the thread's ruleset list, is used.
            if (getAssembler().isEditing())
            {

                ClipboardPage cpFile = null;

                try
                {
                    cpFile = getAssembler().openRule(hsmKeys, false);
                }
                catch (DatabaseException dbEx)
                {
                    // A database failure stops generation: it is logged and rethrown as a
                    // JSPException, so no reason is returned.
                    oLog.error("Database Error while performing JSP inlining", dbEx);
                    throw new JSPException("Database Error while performing JSP inlining", dbEx);
                }

                // A missing rule only sets a reason and adds a message. No code is emitted in
                // editing mode either way.
                if (cpFile == null)
                {
                    cannotInlineReason = "Could not find file in DB: \"" + app + "/" + name + "\"";
                    addMessage("binaryfile tag: Rule-File-Binary instance \"" + fileName + "." + fileExtension
                            + "\" doesn't exist or is not a valid entry for this ruleset and its prerequisites");
                }

            }
            else
            {
                // Not editing: look the file up in the conclusion cache.
               
                // From the Context, find a ruleset.                 
                RulesetList
                  rulesetList = ((IAuthorization)getAssembler().getThread().getAuthorization()).getRuleSets();
               
                Map
                  aInfo = new HashMap();

                // Both result keys are seeded with empty strings. After the query, only a null
                // checksum counts as not found, so an empty checksum would still be inlined.
                aInfo.put("action_return_checksum", "");
                aInfo.put("action_return_instance_properties", "");
   
                PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Binary",
                                                                                name,
                                                                                app,
                                                                                rulesetList,
                                                                                aInfo,
                                                                                false);

                String
                  sChecksum = (String)aInfo.get("action_return_checksum");

                // A missing file is only logged as a warning when warnings are enabled. The
                // returned reason carries it to the caller.
                if (sChecksum == null)
                {
                	cannotInlineReason = "Could not inline file \"Rule-File-Binary." + app + "." + 
						name + "\" because it was not found.";
					if (oLog.isWarnEnabled())
					{
						oLog.warn(cannotInlineReason);
					}                	
                }
                else
                {
                	StringMap
                      instanceInfo = ((StringMap)aInfo.get("action_return_instance_properties"));
									  
					// The returned instance properties are merged into the key map before the
					// instance is noted as used. The map is then cleared.
					hsmKeys.putAll(instanceInfo);
						
					getAssembler  ().noteInstanceUsed(hsmKeys);
					hsmKeys.clear ();
                  
                    // Inline the code.
                    getAssembler().addCode("\n/* BinaryFileTag */\n");
                  	
                  	// With app "myapp", fileName "logo", checksum "abc" and extension "png", the
                  	// emitted code writes "myapp/logo_abc.png!!.png".
                  	getAssembler().addCode("out.write(\"").append(app).append("/").append(fileName).append("_").append(sChecksum).append(".").append(fileExtension).append("!!.").append(fileExtension).append("\");\n");
                  	
					if (oLog.isDebugEnabled())
					{
						oLog.debug(StringUtils.concat(0, "BinaryFileTag successfully inlined file: ",
								app + "/" + fileName, "_", sChecksum, fileExtension + "!!.",fileExtension));
					}                	
                }
            }
        }

        // Null means the reference was inlined, or that the name was a reserved string reference
        // that got through the other checks.
        return cannotInlineReason;
    }
}
