package com.lanritec.belvarex.generation.internal.stream.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.HashMap;
import java.util.Map;

public class BinaryFileRefAssembly {
	private static final String VERSION = ModuleVersion.register("$Id: BinaryFileRefAssembly.java 120250 2015-01-14 05:39:09Z DevUser $");

	/**
	  Notes on BinaryFileRefAssembly:
	  -------------------------------

	This module assembles the source code for binaryfile tag references. The name attribute may
	carry the application name ("app/fileroot.fileext"); otherwise the app attribute supplies it.
	Unless case is to be kept, the file name is lowercased.

	<pega:binaryfile name="/app/fileroot.fileext" app="app"/>
	//Do syntax checking to be sure this is valid.

	If Inlined, the file reference is written directly; otherwise a runtime call is generated.
  */


  private static final LogHelper oLog = new LogHelper(BinaryFileRefAssembly.class);

//---------------------------------------------  assembleAndValidate()  ------------------------


  public static void assembleAndValidate(AssemblyStreamSupport aTools,
                                         StringBuffer aOutput,
                                         String aApplication,
                                         String aName)
  {
    // defaults to a case-insensitive file name
    assembleAndValidate(aTools, aOutput, aApplication, aName, false);
    }
    
    /**
	* Assemble the binary file reference, if possible.
	*
	* @param aOutput Output to which generated text is appended
	* @param aApplication Value of binaryfile tag's 'app' attribute, if any
	* @param aName Value of binaryfile tag's 'name' attribute, if any
	* @param bKeepCase
	*               If true, the case of the file name is preserved; otherwise it is lowercased.
	*
     */
    public static void assembleAndValidate(AssemblyStreamSupport aTools,
                                         StringBuffer aOutput,
                                         String aApplication,
                                         String aName, boolean bKeepCase)
  {
    //Do optional syntax checking to be sure this is valid.
    //If Inlined, write the file reference directly.
    //Otherwise, produce a call to the  help functions at runtime.

    if (aOutput == null)
    {
      // When no buffer is supplied, the generated code goes to a new code segment from aTools.
      aOutput = aTools.addCode("");
    }

    StringBuffer fileReference = new StringBuffer("");
    StringBuffer cannotInlineReason = new StringBuffer("");

    BinaryFileRefAssembly.validateAndGetName(aTools, fileReference, cannotInlineReason, aApplication, aName, bKeepCase);

    // An empty reason means the file was resolved. fileReference then already holds a quoted
    // string literal, such as "\"docs/logo_abc1.png!!.png\"".
    if(cannotInlineReason.length()==0)
    {
      aOutput.append("\n// BinaryFileReference\n");
      aOutput.append("tools.appendString(").append(fileReference).append(");\n");

      if (oLog.isDebugEnabled())
      {
        oLog.debug(StringUtils.concat(0, "BinaryFileTag successfully inlined file: ", fileReference));
      }
    }
    else
    {
      aOutput.append("\n// Could not inline BinaryFileReference because ").append(cannotInlineReason).append("\n");
      // The raw attributes are quoted as is for the runtime call, so a value containing '"' would
      // break the generated source. A null attribute becomes the text "null" inside quotes.
      aOutput.append("pzAuto.getBinaryFileRef(\"").append(aApplication).append("\", \"").append(aName).append("\", ").append(bKeepCase).append(");\n");
    }

  }


    public static void assembleAndValidate(AssemblyStreamSupport aTools,
                                            StringBuffer aOutput,
                                            String aApplication,
                                            String aPrimaryFileName,
                                            String aAlternateFileName)
  {
    //Do optional syntax checking to be sure this is valid.
    //If Inlined, write the file reference directly.
    //Otherwise, produce a call to the  help functions at runtime.

    if (aOutput == null)
    {
      aOutput = aTools.addCode("");
    }

    StringBuffer fileReference = new StringBuffer("");
    StringBuffer cannotInlineReason = new StringBuffer("");

    BinaryFileRefAssembly.validateAndGetName(aTools, fileReference, cannotInlineReason, aApplication, aPrimaryFileName, aAlternateFileName);

    if(cannotInlineReason.length()==0)
    {
      aOutput.append("\n// BinaryFileReference\n");
      aOutput.append("tools.appendString(").append(fileReference).append(");\n");

      if (oLog.isDebugEnabled())
      {
        oLog.debug(StringUtils.concat(0, "BinaryFileTag successfully inlined file: ", fileReference));
      }
    }
    else
    {
      aOutput.append("\n// Could not inline BinaryFileReference because ").append(cannotInlineReason).append("\n");
      // The runtime fallback passes both names. The alternate name is tried only when the primary
      // one cannot be resolved.
      aOutput.append("pzAuto.getBinaryFileRef(\"").append(aApplication).append("\", \"").append(aPrimaryFileName).append("\", \"").append(aAlternateFileName).append("\");\n");
    }

  }

  public static void validateAndGetName(AssemblyStreamSupport aTools,
                                        StringBuffer aOutput,
                                        StringBuffer noInlineReason,
                                        String aApplication,
                                        String aName)
  {
    // defaults to a case-insensitive file name
    validateAndGetName(aTools, aOutput, noInlineReason, aApplication, aName, false);
  }
  public static void validateAndGetName(AssemblyStreamSupport aTools,
							            StringBuffer aOutput,
							            StringBuffer noInlineReason,
							            String aApplication,
							            String aName, boolean bKeepCase)
  {
	  /** This is the method meat of assembling and validating the binaryfile tag
	*
	* See assembleAndValidate for details on how this method works.
	*
	* @param aOutput Output to which generated text is appended
	* @param aApplication Value of binaryfile tag's 'app' attribute, if any
	* @param aName Value of binaryfile tag's 'name' attribute, if any
	* @param bKeepCase
	*               If true, the case of the file name is preserved; otherwise it is lowercased.
	 */

    if (noInlineReason==null)
    {
      noInlineReason = new StringBuffer("");
    }

    String cannotInlineReason = null;

    // noInlining does not stop parsing, so editing-time syntax messages are still reported.
    if (aTools.noInlining())
    {
      cannotInlineReason = "<noinline specified>";
    }

    String name = aName;
    String app = null;
    String fileName = null;
    String fileExtension = null;
    boolean nameEvalAtRuntime = false;

    // Parse name attribute for application name and file name
    if (name != null && name.length() != 0)
    {
      // A '$' or a JSP expression can only be resolved at runtime. In that case the app prefix is
      // not split off, and app comes only from the app attribute.
      if (name.indexOf('$')>-1 || AssemblyStreamSupport.isJSPExpression(name))
      {
        nameEvalAtRuntime = true;
        cannotInlineReason = "name attribute is an expression: \""+name+"\"";
      }
      else
      {
        // reserved string references are not parsed
        if (aTools.getStreamTools().isReservedStringRef(name)==-1)
        {
          //lowercase the reference unless case is to be kept,
          //before looking for an application name separator character
          if (!bKeepCase)
              name = StringUtils.toLowerCase(null,name);

		  // Only the first '/' separates the app. In "a/b/c.gif", app becomes "a" and the name
		  // becomes "b/c.gif", which the editing check then rejects.
		  int nAppSep = name.indexOf('/');
		  if (nAppSep > -1)
		  {
			app = name.substring(0, nAppSep);
			name = name.substring(nAppSep + 1);
		  }

          // lastIndexOf means only the final '.' starts the extension. For "logo.min.js", the file
          // is "logo.min" and the extension is "js".
          int nFileSep = name.lastIndexOf('.');

          //$TODO validate app & class names

          // file character check (for file name syntax)
          if (aTools.isEditing())
          {
            if (name.indexOf('/')>-1||name.indexOf('\\')>-1)
            {
              //some illegal character found!
              cannotInlineReason = "binaryfile tag: Invalid character \"/\" or \"\\\" used in file name \""+aName+"\"";

              aTools.addMessage(cannotInlineReason);
            }
            else if (nFileSep<1 || nFileSep == name.length()-1)
            {
               // file name has no proper file extension
               aTools.addMessage("binaryfile tag: Invalid file name \""+aName+"\"; name attribute is not a valid file name, it should have file extension (FileName.FileType)");
               cannotInlineReason="missing file extension in file name";

            } //else valid
          }

          if (cannotInlineReason==null)
          {
            // Only safe when editing validation ran, because that check rejects a missing
            // extension. Outside editing, a name without a '.' gives nFileSep of -1 and
            // substring(0,-1) throws.
            fileName = name.substring(0,nFileSep);
            fileExtension = name.substring(nFileSep+1);
          }
          else if (nFileSep<1)
          {
            cannotInlineReason = "invalid file name \""+name+"\"; " +
                    "name attribute is not a valid file name, it should have " +
                    "file extension (FileName.FileType)";
          }
        }
      }
    }
    else
    {
      cannotInlineReason = "name attribute is blank";
    }

    if (app==null)
    {
      app = aApplication;
    }
    else if (aApplication != null && aApplication.length() > 0)
    {
      // The app attribute is tested for expressions only when the name also carries an app prefix.
      // Otherwise it is taken as is and checked by the general app test below.
      if (aApplication.indexOf('$') > -1 || AssemblyStreamSupport.isJSPExpression(aApplication))
      {
        cannotInlineReason = "app attribute is an expression: \""+aApplication+"\"";
      }
      else
      {
        // A case-insensitive match is enough, because the app is lowercased before the lookup in
        // any case.
        if (!app.equalsIgnoreCase(aApplication))
        {
          cannotInlineReason = "app attribute differs from implied app in file name";
          aTools.addMessage("binaryfile: app attribute differs from implied app in file name of "+(aName==null?"<unknown>":aName)+" file");
        }
      }
    }

    // Now check app for null or evaluate at runtime
    if (app==null||app.length()==0)
    {
      // An expression name has left app unparsed, so a blank app is not reported there; the reason
      // already set for the expression is kept.
      if (!nameEvalAtRuntime)
      {
        cannotInlineReason = "app attribute is blank";
        aTools.addMessage("binaryfile: app attribute is not defined in the tag of "+(name==null?"<unknown>":name)+" file");
      }
    }
    else if (app.indexOf('$')>-1 || AssemblyStreamSupport.isJSPExpression(app))
    {
      cannotInlineReason = "app attribute is an expression: \""+app+"\"";
    }

    if (cannotInlineReason==null)
    {
      // The app is always lowercased, even when bKeepCase is true. Only the file name keeps its
      // case.
      app = StringUtils.toLowerCase(null, app);

      HashStringMap hsmKeys = new HashStringMap();
      hsmKeys.putString("pxObjClass", "Rule-File-Binary");
      hsmKeys.putString("pyApplicationName", app);
      hsmKeys.putString("pyFileName", fileName);
      hsmKeys.putString("pyFileType", fileExtension);

      if (aTools.isEditing())
      {
        ClipboardPage cpFile = null;
        try
        {
          cpFile = aTools.openRule(hsmKeys, false);
        } catch (DatabaseException dbEx) {
          oLog.error("Database Error while performing JSP inlining",dbEx);
        }
        if (cpFile==null)
        {
          // This message uses the parsed name, for example "docs/logo.png" with app "docs" and
          // name "logo.png", not the raw attribute.
          cannotInlineReason = "Could not find file in DB: \""+app+"/"+name+"\"";

          aTools.addMessage("binaryfile tag: Rule-File-Binary instance \"" + fileName +
                     "." + fileExtension +
                     "\" doesn't exist or is not a valid entry for this ruleset and its prerequisites");
        }
        else
        {
          // Editing output has no checksum, for example "docs/logo.png!!.png". Runtime output
          // below inserts "_" plus the checksum before the extension.
          aOutput.append("\"")
                 .append(app).append("/")
                 .append(fileName).append(".")
                 .append(fileExtension)
                 .append("!!.").append(fileExtension)
                 .append("\"");
        }
      }
      else
      {
        // look up the file's checksum in the conclusion cache
        RulesetList rulesetList = ((IAuthorization)aTools.getThread().getAuthorization()).getRuleSets();
        // Both keys are seeded with empty strings, and getRuleFileInfo fills them in. A null
        // checksum afterward is taken to mean the file was not found.
        Map aInfo = new HashMap();
    	aInfo.put("action_return_checksum", "");
    	aInfo.put("action_return_instance_properties", "");

        PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Binary", name, app, rulesetList, aInfo, false);
		String sChecksum = (String) aInfo.get("action_return_checksum");
        if (sChecksum==null)
        {
          cannotInlineReason = "Could not inline file \"Rule-File-Binary." + app + "." + name + "\" because it was not found.";

          if (oLog.isWarnEnabled())
          {
            oLog.warn(cannotInlineReason);
          }
        }
        else
        {
          StringMap instanceInfo = (StringMap) aInfo.get("action_return_instance_properties");
		  // The instance properties are merged into the lookup keys so noteInstanceUsed records
		  // the full instance. The map is then cleared because it is not used again.
		  hsmKeys.putAll(instanceInfo);
		  aTools.noteInstanceUsed(hsmKeys);
		  hsmKeys.clear();
          // For app "docs", file "logo", checksum "abc1" and extension "png", the result is
          // "docs/logo_abc1.png!!.png", written as a quoted Java string literal.
          aOutput.append("\"")
            		.append(app).append("/")
            		.append(fileName).append("_")
            		.append(sChecksum)
					.append(".").append(fileExtension)
            		.append("!!.").append(fileExtension)
            		.append("\"");
          
          if (oLog.isDebugEnabled())
          {
            oLog.debug(StringUtils.concat(0, "BinaryFileTag successfully inlined file: ",
                app+"/"+ fileName,"_", sChecksum, fileExtension+"!!.",fileExtension));
          }
        }
      }
    }


    // On failure, nothing has been written to aOutput. Callers therefore check noInlineReason
    // rather than aOutput to learn whether inlining worked.
    if (cannotInlineReason!=null)
    {
      noInlineReason.append(cannotInlineReason);
      return;
    }

  } //validateAndGetName


 public static void validateAndGetName(AssemblyStreamSupport aTools,
                                        StringBuffer aOutput,
                                        StringBuffer noInlineReason,
                                        String aApplication,
                                        String primaryName, String alternateName)
  {
    /** This is the method meat of assembling and validating the binaryfile tag
    *
    * See assembleAndValidate for details on how this method works.
    *
    * @param aOutput Output to which generated text is appended
    * @param aApplication Value of binaryfile tag's 'app' attribute, if any
    * @param primaryName Value of binaryfile tag's 'name' attribute (if it is not empty), if any
    * @param alternateName Alternate name to look for valid Binary file if the primaryName returns non-validBinaryFile
    */

    if (aOutput == null)
    {
      aOutput = aTools.addCode("");
    }
     // no inlining requested: only record the reason
     if (aTools.noInlining())
     {
       // noInlineReason is used without a null check here, unlike the single-name form; callers
       // must pass a buffer.
       noInlineReason.append("<noinline specified>");
     }
     else
     {
       StringBuffer fileReference = new StringBuffer("");
       StringBuffer cannotInlineReason = new StringBuffer("");

       // Both attempts always preserve lowercasing; bKeepCase cannot be passed to this two-name
       // form.
       BinaryFileRefAssembly.validateAndGetName(aTools, fileReference, cannotInlineReason, aApplication, primaryName, false);
       if (cannotInlineReason.length () > 0)
       {
          // try again with the alternate name
          fileReference.setLength(0);
          cannotInlineReason.setLength(0);
          BinaryFileRefAssembly.validateAndGetName(aTools, fileReference, cannotInlineReason, aApplication, alternateName, false);
       }
       if(cannotInlineReason.length () > 0)
       {
         noInlineReason.append(cannotInlineReason);
       } else
       {
         aOutput.append(fileReference);
       }
     }

  }
}
