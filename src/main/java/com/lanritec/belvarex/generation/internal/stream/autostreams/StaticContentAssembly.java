/*
 * Generates Java statements that build a runtime static script or style block, and tries to
 * resolve the named bundles and files against rule metadata so their checksums can be written into
 * those statements. Each setter and add method stores its value and, unless the output is JSP,
 * appends a call on one per-instance variable to a shared output buffer. addBundle and addFile
 * first run the matching inline method, which resets and may then set mChecksum (and, for files,
 * mFileName and mFiletype). The add method reads those fields to pick between a name-only call and
 * a call carrying the checksum, then clears them. The inline methods register each rule instance
 * they resolve, including images listed by style sheets, and return a reason string when inlining
 * is not possible.
 */
package com.lanritec.belvarex.generation.internal.stream.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IStaticContentAssembly;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StaticContentAssembly implements  IStaticContentAssembly {

	private static final String VERSION = ModuleVersion.register("$Id: StaticContentAssembly.java 113819 2014-11-21 18:46:16Z AlexRivera $");

	private static final LogHelper oLog = new LogHelper(StaticContentAssembly.class);

	/**
	 * The support passed to the constructor, cast to AssemblyStreamSupport; any other
	 * implementation fails at construction with a ClassCastException.
	 */
	private final AssemblyStreamSupport mTools;

	/**
	 * Receives every generated statement: either the caller's buffer or the one returned by
	 * addCode("").
	 */
	private final StringBuffer mBuffer;

	/**
	 * Lowercased type; anything other than "script" or "style" only produces a message and is
	 * still used as given.
	 */
	private final String mType;

	/**
	 * Appended unquoted into generated code, so it must already be valid Java there;
	 * fileAssembleInline trims it and falls back to "webwb" when it is null.
	 */
	private String mApp;

	private String mPath;

	private String mPrefixURL;

	/**
	 * Holds the text "true" or "false" for the generated setMoveToEnd call.
	 */
	private String mMoveToEnd;

	/**
	 * Name of the generated local variable that every emitted call is made on.
	 */
	private final String mStaticVar;

	/**
	 * When true no Java is appended; only validation, messages and instance registration take
	 * place.
	 */
	private final boolean mIsJSP;

	/**
	 * Set by an inline method only when inlining succeeds, read by the next add call, then cleared
	 * by it.
	 */
	private String mChecksum;

	/**
	 * Base name without extension of the last file inlined; addFile does not clear it.
	 */
	private String mFileName;

	private String mFiletype;

       /** Whether the content is system generated; passed on to the rule file lookups
       * and selects System-Static-Content keys for files.
       */
    private final boolean mIsSysgen;

    /**
     * Passes a null id, so the variable name comes from getUniqueID.
     */
    public StaticContentAssembly(IAssemblyStreamSupport aTools, String aType, StringBuffer aOutput, boolean aIsJSP, boolean isSysgen) {
		this(aTools, aType, aOutput, aIsJSP, null, isSysgen);
	}
	
	public StaticContentAssembly(IAssemblyStreamSupport aTools, String aType, StringBuffer aOutput, boolean aIsJSP, String aId, boolean isSysgen) {
		super();
		mTools = (AssemblyStreamSupport) aTools;
        mType = StringUtils.toLowerCase(null, aType);
		mIsJSP = aIsJSP;
        mIsSysgen=isSysgen;
		// Only a message is recorded; construction continues with the given type.
		if ( !"script".equals(mType) && !"style".equals(mType) )
			mTools.addMessage("static", "the only valid values for \"type\" attributte are either \"script\" or \"style\"");
		
		if (aOutput == null)
			aOutput = aTools.addCode("");
		mBuffer = aOutput;
		// For example an id of "main" gives "pzStatic_main"; without an id getUniqueID supplies a
		// name with the "pzStatic_" prefix.
		mStaticVar = aId == null ? mTools.getUniqueID("pzStatic_") : "pzStatic_" + aId;
		// Imports
		mTools.addImport("com.lanritec.belvarex.priv.runtime.IStaticContentRuntime");
		
		// The declaration is written here so that every later setter and add call can refer to the
		// variable, e.g. IStaticContentRuntime pzStatic_main = pzAuto.getStaticBlock("script");
		if (!mIsJSP) mBuffer.append("IStaticContentRuntime ").append(mStaticVar).append(" = pzAuto.getStaticBlock(\"").append(mType).append("\");\n");
	}

	@Override
	public void setApp(String aApp) {
		mApp = aApp;

		// The value is written as-is, not quoted, so callers pass an expression or an already
		// quoted literal.
		if (!mIsJSP) mBuffer.append(mStaticVar).append(".setApp(").append(mApp).append(");\n");
	}

	@Override
	public void setPath(String aPath) {
		mPath = aPath;

		if (!mIsJSP) mBuffer.append(mStaticVar).append(".setPath(").append(mPath).append(");\n");
	}

	@Override
	public void setMoveToEnd(boolean aMoveToEnd) {
		mMoveToEnd = Boolean.toString(aMoveToEnd);
		// Setting true on a style block records a message but the call is still generated.
		if ( aMoveToEnd && ! "script".equals(mType) )
			mTools.addMessage("static", "\"moveToEnd\" is valid only for \"type=script\"");

		if (!mIsJSP) mBuffer.append(mStaticVar).append(".setMoveToEnd(").append(mMoveToEnd).append(");\n");
	}

	@Override
	public void setPrefixURL(String aPrefixURL) {
		mPrefixURL = aPrefixURL;

		if (!mIsJSP) mBuffer.append(mStaticVar).append(".setPrefixURL(").append(mPrefixURL).append(");\n");
	}

	@Override
	public void addBundle(String aName) {
		// The returned reason is not used here; only the effect on mChecksum decides which call
		// form is emitted.
		bundleAssembleInline(aName);
		if (!mIsJSP) {
			// Without a checksum only the escaped name is passed; with one the checksum becomes a
			// second argument.
			if (mChecksum == null)
				mBuffer.append("\t").append(mStaticVar).append(".addBundle(\"").append(StringUtils.escapeIntoJavaString(aName)).append("\");\n");
			else
				mBuffer.append("\t").append(mStaticVar).append(".addBundle(\"").append(aName).append("\", \"").append(mChecksum).append("\");\n");
		}
		// Cleared so a later add call cannot pick up this checksum.
		mChecksum = null;
	}

	@Override
	public void addFile(String aName) {
		fileAssembleInline(aName);
		if (!mIsJSP) {
			// With a checksum the call uses the split name, e.g. "Logo.CSS" becomes
			// addFile("logo", checksum, "css").
			if (mChecksum == null)
				mBuffer.append("\t").append(mStaticVar).append(".addFile(\"").append(StringUtils.escapeIntoJavaString(aName)).append("\");\n");
			else
				mBuffer.append("\t").append(mStaticVar).append(".addFile(\"").append(mFileName).append("\", \"").append(mChecksum).append("\", \"")
						.append(mFiletype).append("\");\n");
		}
		// Both are reset so the next addFile starts from a clean state.
		mChecksum = null;
		mFiletype = null;
	}

	@Override
	public void emitContent() {
		if (!mIsJSP) {
			// Emitted as a single call; it should follow the add calls whose content it writes.
			mBuffer.append(mStaticVar).append(".emitContent();\n");
		}
	}

	// get method
	public String getChecksum() {
		return mChecksum;
	}
	public String getFileName() {
		return mFileName;
	}
	public String getFileType() {
		return mFiletype;
	}
	@Override
	public String getStaticVar() {
		return mStaticVar;
	}

	/**
	 * Inline Rule-File-Bundle
	 */
	public String bundleAssembleInline(String aName) {
		// Reset first so every early return leaves no checksum behind.
		mChecksum = null;

		String cannotInlineReason = null;
        boolean bJsScriptType = "script".equals(mType);
		// Returns before any checks, so no messages are recorded.
		if (mTools.noInlining())
			return "noInlining was specified!";
		
		if ((aName == null) || (aName.length() == 0)) {
			cannotInlineReason = "name attribute is blank";
			mTools.addMessage("bundle tag: name attribute is blank");
			aName = null;
		} else if (AssemblyStreamSupport.isJSPExpression(aName)) {
			cannotInlineReason = "name attribute is an expression: \"" + aName + "\"";
			mTools.addMessage("bundle tag: name attribute is an expression: \"" + aName + "\"");
			aName = null;
		} else if (mTools.getStreamTools().isReservedStringRef(aName) != -1) {
			cannotInlineReason = "name attribute is symbolic: \"" + aName + "\"";
			aName = null;
		} else {
			// Separators are rejected only in editing mode; otherwise they are stripped below.
			if (mTools.isEditing()) {
				if ( (aName.indexOf('/') > -1) || (aName.indexOf('\\') > -1) ) {
					mTools.addMessage(StringUtils.concat(0, "bundle tag: Invalid character used in bundle name \"", aName,
							"\"; if you need to specify relative path, use \"path\" attribute in the parent Static tag"));
					aName = null;
					cannotInlineReason = "invalid character \"/\" or \"\\\" in bundle name";
				}
			}
		}

		ClipboardPage bundle = null;
		if ((aName != null) && (mType != null)) {
            aName = StringUtils.toLowerCase(null, aName);
			// Keeps only the text after the last forward or back slash, e.g. "lib/Core" becomes
			// "core".
			int nLastSlashIndex = aName.lastIndexOf('/');
			int nLastBackwardSlashIndex = aName.lastIndexOf('\\');
			if ((nLastSlashIndex > -1) || (nLastBackwardSlashIndex > -1)) {
				if (nLastBackwardSlashIndex > nLastSlashIndex) nLastSlashIndex = nLastBackwardSlashIndex;
				if (nLastSlashIndex > -1) {	aName = aName.substring(nLastSlashIndex+1); }
			}

			HashStringMap hsmKeys = new HashStringMap();
			hsmKeys.putString("pxObjClass", "Rule-File-Bundle");
			hsmKeys.putString("pyBundleName", aName);
			hsmKeys.putString("pyBundleType", mType);

			// Editing mode only checks that the bundle rule opens; it never sets a checksum, so
			// addBundle emits the name-only form.
			if (mTools.isEditing()) {
				try {
					bundle = mTools.openRule(hsmKeys, false);
					if (bundle == null) {
						cannotInlineReason = "Could not find bundle in DB: \"" + aName + "\"";
						mTools.addMessage("bundle tag: Rule-File-Bundle instance \"" + aName + "." + mType + "\" doesn't exist or is not a valid entry for this ruleset and its prerequisites");
					}
				} catch (DatabaseException dbEx) {
					oLog.error("Database Error while performing JSP inlining", dbEx);
					cannotInlineReason = "Database Error while performing JSP inlining " + dbEx.getLocalizedMessage();
				}
			} else {
				// The pooled builder is reused for every string built below and released in the
				// finally block.
				StringBuilder temp = StringBuilderFactory.acquire(512);
				try {
					RulesetList rlRuleSetList = ((IAuthorization) mTools.getThread().getAuthorization()).getRuleSets();

					// find Rule-File-Bundle
					String sBundleFileName = temp.append(aName).append(".").append(mType).toString();
					temp.setLength(1);
					temp.setLength(0);
					
					// The keys ask the conclusion cache which results to fill in; a null checksum
					// afterwards means the bundle was not found.
					Map aInfo = new HashMap();
					aInfo.put("action_return_checksum", "");
					aInfo.put("action_return_instance_properties", "");
					aInfo.put("action_return_bundle_members_list", "");
					
					PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Bundle", sBundleFileName, null, rlRuleSetList, aInfo, false);
					
					String sChecksum = (String) aInfo.get("action_return_checksum");

					if (sChecksum == null) {
						cannotInlineReason = temp.append("Could not inline bundle \"").append("Rule-File-Bundle").append(".").append(aName).append(".").append(mType).append("\" because it was not found.").toString();
						temp.setLength(1);
						temp.setLength(0);
					}
					else {
						StringMap instanceInfo = (StringMap)aInfo.get("action_return_instance_properties");

						// The found instance keys are merged in, registered, then cleared so the
						// map can be reused for members.
						hsmKeys.putAll(instanceInfo);
						mTools.noteInstanceUsed(hsmKeys);
						hsmKeys.clear();	

						// find content
						ArrayList<String[]> bundleMembersList = (ArrayList<String[]>) aInfo.get("action_return_bundle_members_list");
						
						// Each member entry holds application name, file name and file type in
						// that order.
						if ( bundleMembersList != null && bundleMembersList.size()>0) {
							for(int bdlIdxi=0; bdlIdxi<bundleMembersList.size(); bdlIdxi++) {
							
								String[] ruleFileText = bundleMembersList.get(bdlIdxi);
				
								String pyBundleMemberApplicationName = ruleFileText[0];
								String pyBundleMemberFileName = ruleFileText[1];
								String pyBundleMemberFileType = ruleFileText[2];
								String sBundleMemberFullFileName = temp.append(pyBundleMemberFileName).append(".").append(pyBundleMemberFileType).toString();
								temp.setLength(1);
								temp.setLength(0);
								
								aInfo.clear();
								aInfo.put("action_return_instance_properties", "");
								// Only style bundles ask for the list of images their CSS refers
								// to.
								if (!bJsScriptType) {
									aInfo.put("action_return_css_images_list", "?");
								}
							
								// Members are looked up with mIsSysgen, while the bundle lookup
								// above passes false.
								PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Text", sBundleMemberFullFileName, pyBundleMemberApplicationName, rlRuleSetList, aInfo, mIsSysgen);
								
								Object instanceProps = aInfo.get("action_return_instance_properties");
								
								if(instanceProps instanceof StringMap)
									instanceInfo = (StringMap)instanceProps;
								else {
									instanceInfo = null;
																	
									if ( oLog.isDebugEnabled() )
										oLog.debug("Handling bundle " + aName + " Error find conclusion for Rule-File-Text, sBundleMemberFullFileName = "+ sBundleMemberFullFileName +
												", pyBundleMemberApplicationName = " +pyBundleMemberApplicationName+ ", rlRuleSetList = "+rlRuleSetList);
								}
								
				
								// The first missing member ends the loop; later members are not
								// registered and the reason set here blocks the checksum.
								if(instanceInfo == null)
								{
									cannotInlineReason = temp.append("Could not inline bundle \"").append("Rule-File-Bundle").append(".").append(aName).append(".").append(mType).append("\" because Rule-File-Text member \"").append("Rule-File-Text").append(".").append(pyBundleMemberApplicationName).append(".").append(sBundleMemberFullFileName).append(" was not found.").toString();
									temp.setLength(1);
									temp.setLength(0);
									break; // exit for loop
								}
								else {
									// Add the file
									hsmKeys.putAll(instanceInfo);
									hsmKeys.putString("pxObjClass", "Rule-File-Text");
									hsmKeys.putString("pyApplicationName", pyBundleMemberApplicationName);
									hsmKeys.putString("pyFileName", pyBundleMemberFileName);
									hsmKeys.putString("pyFileType", pyBundleMemberFileType);
									mTools.noteInstanceUsed(hsmKeys);
									hsmKeys.clear();	
									
									if (!bJsScriptType) {
										// register the images referenced by the css as used instances
										ArrayList<String[]> alCssImages = (ArrayList<String[]>) aInfo.get("action_return_css_images_list");
										// Each image entry holds full file name, application name,
										// file name and file type; an image that cannot be
										// resolved is skipped with only a debug log and does not
										// block inlining.
										if ((alCssImages != null) && (alCssImages.size() > 0)) {
											for (int i = 0; i < alCssImages.size(); i++) {
												String[] cssFileInfo = alCssImages.get(i);
												String sImageFullFileName = cssFileInfo[0];
												String sImageApplicationName = cssFileInfo[1];
												
												aInfo.clear();
												aInfo.put("action_return_instance_properties", "");
												PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Binary", sImageFullFileName, sImageApplicationName, rlRuleSetList, aInfo, false);
												
												instanceProps = aInfo.get("action_return_instance_properties");
												if(instanceProps instanceof StringMap)
													instanceInfo = (StringMap)instanceProps;
												else {
													instanceInfo = null;
													
													if ( oLog.isDebugEnabled() )
														oLog.debug("Handling bundle " + aName + " Error find conclusion for Rule-File-Binary, filename = "+ sImageFullFileName +
																", sImageApplicationName = " +sImageApplicationName+ ", rlRuleSetList = "+rlRuleSetList);
												}
												
												if(instanceInfo != null) {
													hsmKeys.putAll(instanceInfo);
													hsmKeys.putString("pxObjClass", "Rule-File-Binary");
													String pyImageFileName = cssFileInfo[2];
													String pyImageFileType = cssFileInfo[3];
													hsmKeys.putString("pyApplicationName", sImageApplicationName);
													hsmKeys.putString("pyFileName", pyImageFileName);
													hsmKeys.putString("pyFileType", pyImageFileType);
													mTools.noteInstanceUsed(hsmKeys);
													hsmKeys.clear();
												}
											}
										}
									}
								} // end if
				
							} // end for				
						}
						
						// The checksum is kept only when every member resolved; an empty or absent
						// member list still counts as success.
						if (cannotInlineReason == null)
							mChecksum = sChecksum;
					}
				} finally {
					StringBuilderFactory.release(temp);
				}
			}
		}
		// Null means success or, when mType is null, that no lookup was attempted.
		return cannotInlineReason;
	}

	/**
	 * Inline Rule-File-Text
	* @param aName file name
	* @return cannotInlineReason
	* 
	*/
	public String fileAssembleInline(String aName) {
		// Reset first so every early return leaves neither a checksum nor a file type.
		mChecksum = null;
		mFiletype = null;

		String cannotInlineReason = null;
		if (mTools.noInlining())
			return "noInlining was specified!";

		String fileName = null;
		String fileExtension = null;
		if ((aName == null) || (aName.length() == 0)) {
			cannotInlineReason = "name attribute is blank";
			aName = null;
		} else if (AssemblyStreamSupport.isJSPExpression(aName)) {
			cannotInlineReason = "name attribute is an expression: \"" + aName + "\"";
			aName = null;
		} else if (mTools.getStreamTools().isReservedStringRef(aName) != -1) {
			cannotInlineReason = "name attribute is symbolic: \"" + aName + "\"";
			aName = null;
		} else {
			aName = StringUtils.toLowerCase(null, aName);
			// Position of the last dot, used both for the editing check and for splitting the name
			// below.
			int nFileSep = aName.lastIndexOf('.');

			if (mTools.isEditing()) {
				if ( (aName.indexOf('/') > -1) || (aName.indexOf('\\') > -1) ) {
					mTools.addMessage("file tag: Invalid character used in file name \"" + aName + "\"; if you need to specify relative path, use \"path\" attribute in the parent Static tag");
					aName = null;
					cannotInlineReason = "invalid character \"/\" or \"\\\" in file name";
				} else if ((nFileSep < 1) || (nFileSep == aName.length() - 1)) {
					mTools.addMessage("file tag: Invalid file name \"" + aName
							+ "\"; name attribute is not a valid file name, it should have file extension (FileName.FileType)");
					aName = null;
					cannotInlineReason = "missing file extension in file name";
				}
			}

            if (aName != null) {
            	int nLastSlashIndex = aName.lastIndexOf('/');
            	int nLastBackwardSlashIndex = aName.lastIndexOf('\\');

            	// Keeps only the text after the last forward or back slash.
            	if ((nLastSlashIndex > -1) || (nLastBackwardSlashIndex > -1)) {
            		if (nLastBackwardSlashIndex > nLastSlashIndex) nLastSlashIndex = nLastBackwardSlashIndex;
            		if (nLastSlashIndex > -1) {	aName = aName.substring(nLastSlashIndex+1); }
            	}

    			// Splits at the dot, e.g. "logo.css" with the dot at 4 gives "logo" and "css".
    			if ((nFileSep > 0) && (nFileSep < aName.length() - 1)) {
    				fileName = aName.substring(0, nFileSep);
    				fileExtension = aName.substring(nFileSep + 1);
    			} else {
    				cannotInlineReason = "invalid file name \"" + aName + "\"; name attribute is not a valid file name, it should have file extension (FileName.FileType)";
    			}
    		}
		}

        String app;
		// A missing app defaults to "webwb"; a blank one is an error.
		app = mApp == null ? "webwb" : mApp.trim();
		if (app.length() == 0) {
			cannotInlineReason = "app attribute is blank";
			mTools.addMessage("file: app attribute is not defined in the parent static tag of " + (aName == null ? "<unknown>" : aName) + " file");
			app = null;
		} else if (app.indexOf('$') > -1 || AssemblyStreamSupport.isJSPExpression(app)) {
			cannotInlineReason = "app attribute is an expression: \"" + app + "\"";
			app = null;
		}

		// Every branch that leaves fileName null also sets a reason, so fileName and fileExtension
		// are set inside this block.
		if (cannotInlineReason == null) {
            app = StringUtils.toLowerCase(null, app);
			HashStringMap hsmKeys = new HashStringMap();

            // Names with these two prefixes, or system-generated content, are keyed as
            // System-Static-Content, with the assembler version hash as an extra key.
            if(fileName.startsWith("pzskinv2_")||fileName.startsWith("pzharnessv2_")||mIsSysgen)
            {
                String aCacheConfigID = PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();

                hsmKeys.putString("pzCacheConfigID", aCacheConfigID);
                hsmKeys.putString("pxObjClass", "System-Static-Content");
            }
            else
                hsmKeys.putString("pxObjClass", "Rule-File-Text");

			hsmKeys.putString("pyApplicationName", app);
			hsmKeys.putString("pyFileName", fileName);
			hsmKeys.putString("pyFileType", fileExtension);

			// Editing mode only checks that the rule opens and reports problems as messages; no
			// checksum is set.
			if (mTools.isEditing()) {
				// metadata time; open the file
				ClipboardPage cpFile = null;
				try {
					cpFile = mTools.openRule(hsmKeys, false);
				} catch (DatabaseException dbEx) {
					oLog.error("Database Error while performing JSP inlining", dbEx);
					cannotInlineReason = "Database Error while performing JSP inlining " + dbEx.getLocalizedMessage();
				}
				if (cpFile == null) {
					cannotInlineReason = "Could not find file in DB: \"" + app + "/" + aName + "\"";
					mTools.addMessage("file tag: Rule-File-Text instance \"" + fileName + "." + fileExtension
							+ "\" doesn't exist or is not a valid entry for this ruleset and its prerequisites");
				}
			} else {
					// Only files whose extension is css, in any case, ask for the image list.
					boolean bIsCssFile = fileExtension.equalsIgnoreCase("css");

					RulesetList rulesetList = ((IAuthorization) mTools.getThread().getAuthorization()).getRuleSets();
				
					Map aInfo= new HashMap();
					aInfo.put("action_return_checksum", "");				
					aInfo.put("action_return_instance_properties", "");
					if (bIsCssFile) {
						aInfo.put("action_return_css_images_list", "");
					}
										
					// The runtime lookup uses the lowercased full name, e.g. "logo.css", and the
					// lowercased app.
					PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Text", aName, app, rulesetList, aInfo, mIsSysgen);
					String sChecksum = (String) aInfo.get("action_return_checksum");

					// A missing file is logged as a warning and leaves mChecksum null, so addFile
					// falls back to the name-only form.
					if (sChecksum == null) {
						cannotInlineReason = "Could not inline file \"Rule-File-Text." + app + '.' + aName + "\" because it was not found.";
						if (oLog.isWarnEnabled()) oLog.warn(cannotInlineReason);
					} else {
						StringMap instanceInfo = (StringMap) aInfo.get("action_return_instance_properties");
						hsmKeys.putAll(instanceInfo);
						mTools.noteInstanceUsed(hsmKeys);
						hsmKeys.clear();	
						if (bIsCssFile) {
							// register the images referenced by the css as used instances
							ArrayList<String[]> alCssImages = (ArrayList<String[]>) aInfo.get("action_return_css_images_list");
							if ((alCssImages != null) && (alCssImages.size() > 0)) {
								for (int i = 0; i < alCssImages.size(); i++) {
									String[] cssFileInfo = alCssImages.get(i);
									// Each image entry holds full file name, application name,
									// file name and file type; unresolved images are skipped
									// without blocking inlining.
									String sImageFullFileName = cssFileInfo[0];
									String pyImageApplicationName = cssFileInfo[1];

									aInfo.clear();
									aInfo.put("action_return_instance_properties", "");
									
									PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Binary", sImageFullFileName, pyImageApplicationName, rulesetList, aInfo, false);
									
									Object instanceProps = aInfo.get("action_return_instance_properties");
									if(instanceProps instanceof StringMap)
										instanceInfo = (StringMap)instanceProps;
									else {
										instanceInfo = null;
										
										if ( oLog.isDebugEnabled() )
											oLog.debug("Handling bundle " + aName + " Error find conclusion for Rule-File-Binary, sImageFullFileName = "+ sImageFullFileName +
																", pyImageApplicationName = " +pyImageApplicationName+ ", rlRuleSetList = "+rulesetList);
									}
									if(instanceInfo != null)
									{
									
										hsmKeys.putAll(instanceInfo);
										hsmKeys.putString("pxObjClass", "Rule-File-Binary");
										String pyImageFileName = cssFileInfo[2];
										String pyImageFileType = cssFileInfo[3];
										hsmKeys.putString("pyApplicationName", pyImageApplicationName);
										hsmKeys.putString("pyFileName", pyImageFileName);
										hsmKeys.putString("pyFileType", pyImageFileType);
										mTools.noteInstanceUsed(hsmKeys);
										hsmKeys.clear();	
									}
								}
							}
						}
						// Success records the checksum together with the split name and extension
						// that addFile writes into its call.
						mChecksum = sChecksum;
						mFileName = fileName;
						mFiletype = fileExtension;
					}
			}
		}
        
		// Null means the file was resolved and its checksum stored, or, in editing mode, that the
		// rule opened.
		return cannotInlineReason;
	}
}
