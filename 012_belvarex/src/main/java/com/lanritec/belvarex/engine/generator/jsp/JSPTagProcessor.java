/*
 * Translates a stream rule's source text into JSP by scanning it for tags in two accepted
 * namespaces, parsing each tag's attributes, and passing the tag to a registered ITagHandler, or
 * to the default handler. The handler may append its own generated code and decides whether the
 * original tag text is kept. inline can be re-entered for nested streams: it saves and restores
 * every per-stream field and gives each call a new stream ID. That ID keeps generated variable
 * names unique and keys the per-stream maps of stream properties and lightweight property
 * definitions. Handlers are built with this processor, and the public context, reference and
 * collection methods work on the state of the stream currently open in inline.
 */
package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.generator.FUAInstance;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.engine.generator.StreamBuilderAssembler;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSPTagProcessor {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
	
	public static final String VERSION = ModuleVersion.register("$Id: JSPTagProcessor.java,v 1.13 2006/06/01 02:10:47 devuser Exp $");
	
	private static final LogHelper oLog = new LogHelper(JSPTagProcessor.class);
	
	/**
	 * Maximum depth for inlining includes, read once when the class loads; the settings call
	 * limits it to the range -1 to 100 with -1 as default. A value of 0 keeps the include handler
	 * unregistered, so include tags then go to the default handler.
	 */
	private static final int oJSPIncludeInlineMaxDepth = Settings.getAsInt("assembly/jsp/inlineincludesmaxdepth",-1,
		"Invalid max depth for JSP inlining",-1,100);
	
	private static final boolean oJSPLookupInlining = Settings.getAsBoolean("assembly/jsp/inlinelookups",true);
	
	private static final boolean oInlineHTMLProperties = Settings.getAsBoolean("assembly/jsp/inlineHTMLProperties", false);
	
	/**
	 * A directive that evaluates to the stream handle.
	 */
	public static final String DIRECTIVE_STREAM_HANDLE = "$stream-handle";
	/**
	 * A directive that takes an argument in the form of a property name; at runtime 
	 * this directive instructs the stream to resolve to that property's value.
	 */
	public static final String DIRECTIVE_STREAM_DEFINITION = "$stream-definition";
	
	/**
	 * Layout of the Object[] filled by resolveReference: callers must pass an array of at least
	 * this size, indexed by the three constants below.
	 */
	public static final int RESOLVED_REFERENCE_RESULTSET_SIZE = 3;
	public static final int RESOLVED_REFERENCE_DEFINED_ON_CLASSINFO = 0;
	public static final int RESOLVED_REFERENCE_PROPERTYNAME = 1;
	public static final int RESOLVED_REFERENCE_STARTING_CLASSINFO = 2;
	
	/**
	 * Tag kinds found by inline: a tag ending in '/>' is an empty element, a name preceded by '/'
	 * is an end tag, and anything else is a start tag.
	 */
	public static final int TYPE_EMPTY_ELEMENT_TAG = 0;
	public static final int TYPE_START_TAG = 1;
	public static final int TYPE_END_TAG = 2;
	
	
	/**
	 * Maps each handler's name, and its short name when it has one, to the handler; registering
	 * another handler under the same key replaces the earlier one.
	 */
	private HashMap mRegisteredTags = new HashMap();
	/**
	 * Receives every tag in an accepted namespace whose name has no registered handler.
	 */
	private ITagHandler mDefault = new DefaultTagHandler();
	
	/**
	 * Class context stacks whose top is the last element. They are null until inline runs and are
	 * reset to the caller's stacks when it returns, so the push, pop and get methods work only
	 * while a stream is being processed.
	 */
	private ArrayList mActiveContext = null;
	private ArrayList mPrimaryContext = null;
	private ArrayList mTargetContext = null;
	
	private final Executable mExecutable;
	
	/**
	 * Rule definition of the stream currently being processed; swapped for each nested inline call
	 * and restored afterwards.
	 */
	private ClipboardPage oDefinition = null;
	
	/**
	 * Receives the generated output of the stream currently being processed.
	 */
	private StringBuffer mCodeBuffer = null;
	
	private FUAManager mManager = null;
	
	/**
	 * Page name to class, filled by requirePage and shared by all streams processed by this
	 * instance; a repeated page name keeps the last class given.
	 */
	private HashMap mRequiredPages = new HashMap();
	
	/**
	 * Finished streams' property maps, keyed by the stream's generated ID, for example
	 * oStreamProperties2 for the third stream processed.
	 */
	private HashMap mStreamPropertyCollection = new HashMap();
	/**
	 * Stream properties of the stream in progress; null until a directive or
	 * addCommonStreamProperties creates it.
	 */
	private HashMap mStreamProperties = null;
	private String mStreamPropertiesID = null;
	
	/**
	 * Same scheme as the stream properties: one lightweight property definition map per stream,
	 * keyed by IDs such as oPropDefinitions2.
	 */
	private HashMap mLWPropertyInfoCollection = new HashMap();
	private HashMap mLWPropertyInfo = null;
	private String mLWPropertyInfoID = null;
	
	/**
	 * Counter that only grows, so every inline call, nested or not, gets a distinct ID for the
	 * life of this instance; the first call gets 0.
	 */
	private int mLastStreamID = -1;
	private int mCurrentStreamID = -1;
	/**
	 * Taken from the definition's pyCompact flag and passed to StreamBuilderAssembler for every
	 * appended line.
	 */
	private boolean mOmitExtraSpaces = false;
	
	/**
	 * IDs of the first stream processed; set once by the first inline call and never replaced.
	 */
	private String oBaseStreamPropertiesID = null;
	private String oBaseLWPropInfoID = null;
	
	/**
	 * Full text of the tag being handled, from '<' through '>'.
	 */
	private String mCurrentTag = null;
	/**
	 * Fixed at construction from the logger's debug level; controls the handler statistics written
	 * at the end of a top-level inline call.
	 */
	private boolean mCollectStats = false;
	
	private boolean mEmbedOldShowMe = false;
	
	private boolean mAttemptInlining = true;
	
	/**
	 * Registers the built-in handlers under their names; the include handler is added only when
	 * the configured depth is non-zero.
	 */
	public JSPTagProcessor(Executable aExecutable, final FUAManager aManager, boolean aEmbedOldShowMe) {
	    super();
		mExecutable = aExecutable;
		mManager = aManager;
		mEmbedOldShowMe = aEmbedOldShowMe;
		mCollectStats = oLog.isDebugEnabled();
		registerTagHandler(new ForEachTagHandler(this));
		registerTagHandler(new WithEmbeddedTagHandler(this));
		registerTagHandler(new WithPageTagHandler(this));
		registerTagHandler(new WithReferenceTagHandler(this));
		registerTagHandler(new WithTargetTagHandler(this));
		if(oJSPIncludeInlineMaxDepth != 0) {
			registerTagHandler(new IncludeTagHandler(this,oJSPIncludeInlineMaxDepth));
		}
		registerTagHandler(new LookupTagHandler(this,oJSPLookupInlining));
		registerTagHandler(new ReferenceTagHandler(this,oInlineHTMLProperties));
	}
	
	private void registerTagHandler(ITagHandler aHandler) {
		mRegisteredTags.put(aHandler.getName(), aHandler);
		if(aHandler.getShortName() != null) {
			mRegisteredTags.put(aHandler.getShortName(), aHandler);
		}
	}
	
	/**
	 * Produces the JSP for one stream definition. The top-level call writes a scriptlet that
	 * installs this stream's properties; a nested call wraps its output in the inlined header and
	 * footer. The source is then copied, with each accepted namespaced tag replaced by whatever
	 * its handler emits. All per-stream state is restored in the finally block, even when a
	 * MalformedStreamException is thrown for an unterminated tag, a bad character or a bad quote.
	 */
	public String inline(final ClipboardPage cpRuleDefinition, final ClassInfo aRuntimePageContext) throws MalformedStreamException {
		// A null primary stack means no inline call is in progress, so this is the top-level
		// stream; a nested call finds the caller's stack in place.
		ArrayList alPrimaryBackup = mPrimaryContext;
		boolean bInTopLevelStream = (alPrimaryBackup == null);
		
		
		// Each per-stream field is saved so that the finally block can hand the enclosing stream
		// its state back unchanged.
		ArrayList alActiveBackup = mActiveContext;
		ArrayList alTargetBackup = mTargetContext;
		StringBuffer sbSourceBackup = mCodeBuffer;
		ClipboardPage cpDefinitionBackup = oDefinition;
		boolean bOmitExtraSpacesBackup = mOmitExtraSpaces;
		int nCurrentIDBackup = mCurrentStreamID;
		HashMap hmStreamPropertiesBackup = mStreamProperties;
		String sStreamPropertyIDBackup = mStreamPropertiesID;
		String sCurrentTagBackup = mCurrentTag;
		HashMap hmLWPropInfoBackup = mLWPropertyInfo;
		String sLWPropInfoIDBackup = mLWPropertyInfoID;
		
		boolean bAttemptInliningBackup = mAttemptInlining;
		
		// For example, if three streams were processed before, this one gets ID 3, and its maps
		// are named oStreamProperties3 and oPropDefinitions3.
		mCurrentStreamID = ++mLastStreamID;
		
		// The primary stack starts with the runtime page context, which getRulePrimaryContext
		// returns as the bottom entry while this stream is open.
		mPrimaryContext = new ArrayList();
		mPrimaryContext.add(aRuntimePageContext);
		mActiveContext = new ArrayList();
		mTargetContext = new ArrayList();
		oDefinition = cpRuleDefinition;
		// Cleared so that properties noted for the enclosing stream are not mixed into this one;
		// each map is created on first use.
		mStreamProperties = null;
		mStreamPropertiesID = StringUtils.concat(0,"oStreamProperties",String.valueOf(mCurrentStreamID));
		mLWPropertyInfo = null;
		mLWPropertyInfoID = StringUtils.concat(0,"oPropDefinitions",String.valueOf(mCurrentStreamID));
		mOmitExtraSpaces = cpRuleDefinition.getBoolean("pyCompact");		
		mAttemptInlining = true;
		
		// Only the very first stream processed sets the base IDs returned by
		// getStartingStreamPropertiesID and getStartingLWPropInfoID.
		if(oBaseStreamPropertiesID == null) {
			oBaseStreamPropertiesID = mStreamPropertiesID;
			oBaseLWPropInfoID = mLWPropertyInfoID;
		}
		
		//A top level stream that embeds the old show-me must _not_ attempt inlining.
		if(bInTopLevelStream && mEmbedOldShowMe) {
			mAttemptInlining = false;
		}
		
		try /* finally clause to unwind state. */ {
			String sStreamSource = cpRuleDefinition.getString("pySourceStream");
		
			//Append the old show-me JSP to the stream source.
			if(mEmbedOldShowMe) {
				sStreamSource = StringUtils.concat(0,sStreamSource,getOldShowMeJSP());	
			}
			
			int nCurrentPosition = 0;
			// Each ':' is a candidate separator between a namespace prefix and a tag name.
			int nJSPTagSep = sStreamSource.indexOf(':', nCurrentPosition);
									
			// The buffer starts with twice the source length as capacity and is turned into the
			// result string at the end.
			mCodeBuffer = StringBufferFactory.acquire(sStreamSource.length() * 2);
			// Top-level output installs the stream properties map directly on the response; nested
			// output gets the save, swap and restore code from writeInlinedHeader and
			// writeInlinedFooter instead.
			if (bInTopLevelStream) {
				mCodeBuffer.append("<%\n");
				
				/*
				 Put the stream properties of this stream into effect on the main StreamResponse.
				 Inlined streams do this in writeInlinedHeader() instead.
				 */
				mCodeBuffer.append("\tmStreamResponse.setStreamProperties(")
						   .append(mStreamPropertiesID)
						   .append(");\n");
				
				
				mCodeBuffer.append("%>");
			} else {
				writeInlinedHeader();
			}
			//Turn off ShowMe recording in STREAMS while Rule-Obj-XML is streamed.
			writeCodeToDisableShowMeIfNecessary();
			
			
			//No JSP at all in this definition.
			if(nJSPTagSep == -1) {
				// Without any ':' there can be no namespaced tag, so the whole source is copied
				// unchanged before the stream is closed.
				appendToStream(sStreamSource);
				
				//Populate/Update the streamProperties watchlist.
				addCommonStreamProperties();
				
				writeCodeToRestoreShowMeIfNecessary();
				if (!bInTopLevelStream) {
					writeInlinedFooter();
				}
				return StringBufferFactory.exchangeForString(mCodeBuffer);
			}
			
			// After a tag is processed, nJSPTagSep is set to the end of that tag, so the update
			// expression searches for the next ':' past it.
			for (; nJSPTagSep != -1; nJSPTagSep = sStreamSource.indexOf(':', nJSPTagSep + 1)) {
				// The nearest '<' before the ':' is taken as the start of the candidate tag, and
				// the trimmed text between the two is the namespace.
				int nTagLeftSide = sStreamSource.lastIndexOf('<', nJSPTagSep);
				int nTagType = TYPE_START_TAG;
				
				if (nTagLeftSide != -1) {
					String sNamespace = sStreamSource.substring(nTagLeftSide + 1, nJSPTagSep).trim();

					//A leading '/' marks an end tag.
					if (sNamespace.startsWith("/")) {
						sNamespace = sNamespace.substring(1, sNamespace.length()).trim();
						nTagType = TYPE_END_TAG;
					}

					// Only the two accepted namespaces are processed; any other ':' stays in the
					// plain text, which is copied when the next tag or the end of the source is
					// reached.
					if (sNamespace.equals("pega") || sNamespace.equals("p")) {
						// The tag name runs from just after ':' up to '>' or whitespace. For
						// example, in <p:foo a="x"/> the ':' is at index 2, and the scan stops at
						// the space at index 6, giving the name foo.
						int nEndTagName = nJSPTagSep + 1;
						char cTest = sStreamSource.charAt(nEndTagName);
						
						//Find the end of the tag name.
						for (; (nEndTagName < sStreamSource.length()) && cTest != '>' && !Character.isWhitespace(cTest); nEndTagName++, cTest = sStreamSource.charAt(nEndTagName))
							;

						// If the scan reached the end of the source, the name never ended, and the
						// candidate is skipped without error.
						if (nEndTagName != sStreamSource.length()) {
							String sTagName = sStreamSource.substring(nJSPTagSep + 1, nEndTagName);
							int nTagRightSide = -1; //Does Double Duty: Location '/>' as well as '>'

							int nTagContentIndex = nEndTagName;
							boolean bContinueReading = true;
							HashMap hmAttributes = new HashMap();

						
								
							// Each pass compares the next '=' with the next '>'. An '=' before the
							// '>' starts another attribute; otherwise the remaining characters
							// close the tag. In the example, the '=' at 8 precedes the '>' at 13,
							// so attribute a is read; the next pass finds no '=' and closes the
							// tag at 13.
							while (bContinueReading) {
								//Find the next attribute separator and the end of the tag.
								int nCheckAttribSep = sStreamSource.indexOf('=', nTagContentIndex);
								
								int nCheckTagEndSep = sStreamSource.indexOf('>', nTagContentIndex);
								if(nCheckTagEndSep == -1) {
									//If we can't find a '>' at all, then this is an unterminated tag.
									throw new MalformedStreamException("Unterminated JSP Tag \"" + sTagName + "\" starting at character " + nTagLeftSide);
								}
								
								//We have gone past the attribute section of this tag.
								if(nCheckAttribSep == -1 || (nCheckTagEndSep < nCheckAttribSep)) {
									// Only whitespace and a '/' directly before '>' may remain.
									// The '/' makes the tag an empty element, even if it was
									// marked as an end tag, and any other character is reported as
									// malformed.
									for(int i = nTagContentIndex; i < nCheckTagEndSep; i++) {
										if(Character.isWhitespace(sStreamSource.charAt(i))) {
											continue;
										} else if((sStreamSource.charAt(i) == '/') && (i + 1 == nCheckTagEndSep)){
											nTagType = TYPE_EMPTY_ELEMENT_TAG;
										} else {
											char cError = sStreamSource.charAt(i);
											throw new MalformedStreamException("Encountered unexpected character '" + cError + "' (" + Character.getNumericValue(cError) + ") at within tag \"" + sTagName + "\" starting at character " + nTagLeftSide);
										}
									}
									bContinueReading = false;
									// nTagRightSide holds the index of the closing '>'.
									nTagRightSide = nCheckTagEndSep;
								
								} else {
									//Ok. So what is this attribute then?
									String sAttributeName = sStreamSource.substring(nTagContentIndex, nCheckAttribSep).trim();
									
									// The attribute name is the trimmed text between the end of
									// the previous attribute, or the tag name, and the '='.
									int nStartQuoteIndex = nCheckAttribSep + 1;
									char cQuoteChar;
									//Skip whitespace. Find the quote
									while(Character.isWhitespace(cQuoteChar = sStreamSource.charAt(nStartQuoteIndex))) {
										nStartQuoteIndex++;
									}
									
									// Either quote character may open a value, and only the same
									// character not preceded by a backslash can close it; any
									// other first non-space character after '=' is rejected.
									if(cQuoteChar == '\'' || cQuoteChar == '"') {
										boolean bContinuteAttributeValueScan = true;
										int nEndQuoteIndex = nStartQuoteIndex + 1;

										//Scan for the quote that ends this attribute value.
										while(bContinuteAttributeValueScan) {
											//Careful with the escaped quote.
											if((sStreamSource.charAt(nEndQuoteIndex) == cQuoteChar) 
																	&& (sStreamSource.charAt(nEndQuoteIndex - 1) != '\\')) {
												//Skip the start quote and get the attribute value.
												String sAttributeValue = sStreamSource.substring(nStartQuoteIndex + 1, nEndQuoteIndex);
												
												//If we have an unescaped <% in the string, we need to keep looking for it ending.
												if(!containsExpressionMismatch(sAttributeValue)) {
													// A quote inside an unclosed <% expression does not
													// end the value. For the value <%= f("a") %>, the
													// first candidate ends at <%= f( , which has <%
													// without %>, so scanning continues until the whole
													// expression is enclosed.
													bContinuteAttributeValueScan = false;
													// Stream directives inside the value are recorded
													// for this stream, and the next attribute search
													// starts just past the closing quote.
													scanForAndNoteStreamProperties(sAttributeValue);
													
													// If an attribute name repeats, the later value
													// replaces the earlier one.
													hmAttributes.put(sAttributeName,sAttributeValue);
													nTagContentIndex = nEndQuoteIndex + 1;
												} else {
													++nEndQuoteIndex;
												}
											} else {
												++nEndQuoteIndex;
											}
										}
										continue; //Reading attributes.
									} else {
										char cError = cQuoteChar;
										throw new MalformedStreamException("Encountered illegal quote character '" + cError + "' (" + Character.getNumericValue(cError) + ") at within tag \"" + sTagName + "\" starting at character " + nTagLeftSide);
									}
								}
							}
							
							// Plain text between the previous tag and this one is copied before
							// the handler runs, so anything the handler appends follows it.
							appendToStream(sStreamSource.substring(nCurrentPosition, nTagLeftSide));

							ITagHandler ithProcessor = (ITagHandler) mRegisteredTags.get(sTagName);
							
							if (ithProcessor == null) {
								ithProcessor = mDefault;
							}
							
							// The full tag text is kept so handlers can read it through
							// getCurrentTag, and so it can be copied through unchanged.
							mCurrentTag = sStreamSource.substring(nTagLeftSide,nTagRightSide + 1);

							boolean bResult = true;
							
							//Ask the handler what to do.
							switch (nTagType) {
								case TYPE_EMPTY_ELEMENT_TAG:
									bResult = ithProcessor.handleEmptyElementTag(hmAttributes);
									break;
								case TYPE_START_TAG:
									bResult = ithProcessor.handleStartTag(hmAttributes);
									break;
								case TYPE_END_TAG:
									bResult = ithProcessor.handleEndTag(hmAttributes);
									break;
							}
							
							//Pass the tag through unless the handler vetoed it.
							if (bResult) {
								// A handler returning false consumes the tag, leaving only the
								// output the handler appended itself.
								appendToStream(mCurrentTag);
							}

							//Skip over the current tag region, look for the next
							nCurrentPosition = nTagRightSide + 1;
							// The next plain-text segment starts just after '>'.
							nJSPTagSep = nCurrentPosition;
						}
					}
				}
			}
			
			// Trailing text after the last tag is copied; the stream then closes in reverse order
			// of opening, restoring show-me first and then writing the inlined footer.
			appendToStream(sStreamSource.substring(nCurrentPosition));
			writeCodeToRestoreShowMeIfNecessary();
			if (!bInTopLevelStream) {
				writeInlinedFooter();
			}
			
			//Populate/Update the streamProperties watchlist.
			addCommonStreamProperties();
			
			return StringBufferFactory.exchangeForString(mCodeBuffer);
		} finally {
            // Runs before the fields are restored, so oDefinition still names this stream's rule
            // in the statistics heading.
            if (bInTopLevelStream && mCollectStats) {
                oLog.infoForced("Tag Handler Statistics for " + oDefinition.getString("pzInsKey"));
                Iterator iterHandlers = mRegisteredTags.values().iterator();
                while (iterHandlers.hasNext()) {
                    ITagHandler ithStats = (ITagHandler) iterHandlers.next();
                    ithStats.writeStatsToLog();
                }
                oLog.infoForced("---------------------------------------------------------------");
            }
            
            //Cleanup any saved state.
            mPrimaryContext = alPrimaryBackup;
            mActiveContext = alActiveBackup;
            mTargetContext = alTargetBackup;
            mCodeBuffer = sbSourceBackup;
            oDefinition = cpDefinitionBackup;
            mOmitExtraSpaces = bOmitExtraSpacesBackup;
            mCurrentStreamID = nCurrentIDBackup;
            // This stream's maps are filed under its ID before the enclosing stream's values
            // return. If processing failed part way, the value filed can still be null.
            mStreamPropertyCollection.put(mStreamPropertiesID,mStreamProperties);
			mStreamProperties = hmStreamPropertiesBackup;
			mStreamPropertiesID = sStreamPropertyIDBackup;
			mCurrentTag = sCurrentTagBackup;
			mLWPropertyInfoCollection.put(mLWPropertyInfoID,mLWPropertyInfo);
			mLWPropertyInfo = hmLWPropInfoBackup;
			mLWPropertyInfoID = sLWPropInfoIDBackup;
			mAttemptInlining = bAttemptInliningBackup;
		}
	}
	
	/**
	 * Goes through StreamBuilderAssembler, honouring the compact flag; appendDirectlyToStream
	 * writes the text exactly as given.
	 */
	public void appendToStream(final String aInputLine) {
		StreamBuilderAssembler.appendLine(mCodeBuffer,aInputLine,mOmitExtraSpaces);
	}
	
	public void appendDirectlyToStream(final String aInputContent) {
		mCodeBuffer.append(aInputContent);
	}
	
	/**
	 * Generates code for a Rule-Obj-XML to disable all showMe recording within the resulting XML during streaming.
	 */
	private void writeCodeToDisableShowMeIfNecessary() {
        // Applies only to Rule-Obj-XML definitions. The saved flags are suffixed with the stream
        // ID, so nested XML streams each keep their own variables.
        if (oDefinition.getClassName().equals("Rule-Obj-XML")) {
            appendToStream("<%\n");
            appendToStream("\t/* Disable show-me because we are including a Rule-Obj-XML. */\n");
            appendToStream("\tfinal boolean wasShowMeInsertEnabled");
            appendToStream(String.valueOf(getCurrentStreamID()));
            appendToStream(" = pega.enableShowMeInsert(false);\n");
            appendToStream("\tfinal boolean wasShowMePropertyEnabled");
            appendToStream(String.valueOf(getCurrentStreamID()));
            appendToStream(" = pega.enableShowMeProperty(false);\n");
            appendToStream("\tfinal boolean wasShowMeDeclarativeEnabled");
            appendToStream(String.valueOf(getCurrentStreamID()));
            appendToStream(" = pega.enableShowMeDeclarative(false);\n");
            appendToStream("%>");
        }	
	}
	
	/**
	 * Generates code to reenable all showMe recording within the resulting XML during streaming.
	 * This code sets the ShowMe properties to the values they had before the 
	 * Rule-Obj-XML started streaming as per the generated code in #writeCodeToDisableShowMeIfNecessary
	 */
	private void writeCodeToRestoreShowMeIfNecessary() {
		// Pairs with the disable code for the same stream ID, since both test the same class name;
		// the restore runs in the generated body, before the inlined footer.
		if(oDefinition.getClassName().equals("Rule-Obj-XML")) {
			appendToStream("<%\n");
			appendToStream("\tpega.enableShowMeInsert(wasShowMeInsertEnabled");
			appendToStream(String.valueOf(getCurrentStreamID()));
			appendToStream(");\n");
			appendToStream("\tpega.enableShowMeProperty(wasShowMePropertyEnabled");
			appendToStream(String.valueOf(getCurrentStreamID()));
			appendToStream(");\n");
			appendToStream("\tpega.enableShowMeDeclarative(wasShowMeDeclarativeEnabled");
			appendToStream(String.valueOf(getCurrentStreamID()));
			appendToStream(");\n");
			appendToStream("%>");
		}
	}
	
	/**
	 * Opens a generated block and a try. Each saved value goes into a variable suffixed with the
	 * stream ID, for example sPrevBaseClass3 for stream 3, so nested inlines do not collide.
	 * writeInlinedFooter must follow in the same stream to close the try and the block.
	 */
	private void writeInlinedHeader() {
		String sCurrentStreamID = String.valueOf(mCurrentStreamID);	
		appendToStream("<% { \n");
		
		//Save the baseclass while setting it to the stream we're about to enter.
		appendToStream(StringUtils.concat(0,"\tString sPrevBaseClass",sCurrentStreamID," = mStreamResponse.getJspBaseClass();\n")); 
		appendToStream(StringUtils.concat(0,"\tmStreamResponse.setJspBaseClass(\"",oDefinition.getString("pxObjClass"),"\");\n")); 
		
		//Save the streamProperties collected at this stage
		//And use the streamPropertiesID collected to override the running model with a new one.
		appendToStream(StringUtils.concat(0,"\tMap mapPrevStreamProperties",sCurrentStreamID," = mStreamResponse.getStreamProperties();\n")); 
		appendToStream(StringUtils.concat(0,"\tmStreamResponse.setStreamProperties(",mStreamPropertiesID,");\n"));
		
		//Save the property definitions collected at this stage
		//And use the PropertyDefinitions  collected to override the running model with a new one.
		appendToStream(StringUtils.concat(0,"\tMap mapPrevPropDefs",sCurrentStreamID," = mStreamResponse.getPropertyDefinitions();\n"));
		appendToStream(StringUtils.concat(0,"\tmStreamResponse.setPropertyDefinitions(",mLWPropertyInfoID,");\n"));
		
		//Save the current key
		//Place in the inlined key.
		appendToStream(StringUtils.concat(0,"\tString sPrevRuleKey",sCurrentStreamID," = pz_CurrentRuleKey;\n")); 
		appendToStream(StringUtils.concat(0,"\tpz_CurrentRuleKey = \"",oDefinition.getString("pzInsKey"),"\";\n"));
		
		//Note the stream prolog.
		appendToStream(StringUtils.concat(0,"\t\tpega.streamProlog(\"",oDefinition.getString("pyRuleSet"),"\",pz_CurrentRuleKey);\n"));
		
		//Start the try block.
		appendToStream(StringUtils.concat(0,"\ttry { /* begin inline: ",oDefinition.getString("pzInsKey")," */\n%>"));
	}
	
	/**
	 * Closes the try opened by the header with a finally that records the epilog, restores the
	 * rule key, base class, stream properties and property definitions, and then closes the
	 * finally and the outer block.
	 */
	private void writeInlinedFooter() {
		String sCurrentStreamID = String.valueOf(mCurrentStreamID);
		appendToStream(StringUtils.concat(0,"<% /* end inline: ",oDefinition.getString("pzInsKey")," */\n\t} finally { \n"));
		appendToStream(StringUtils.concat(0,"\t\tpega.streamEpilog(\"",oDefinition.getString("pyRuleSet"),"\", pz_CurrentRuleKey);\n")); 
		appendToStream(StringUtils.concat(0,"\tpz_CurrentRuleKey = sPrevRuleKey",sCurrentStreamID,";\n"));
		appendToStream(StringUtils.concat(0,"\tmStreamResponse.setJspBaseClass(sPrevBaseClass",sCurrentStreamID,");\n")); 
		appendToStream(StringUtils.concat(0,"\tmStreamResponse.setStreamProperties(mapPrevStreamProperties",sCurrentStreamID,");\n"));
		appendToStream(StringUtils.concat(0,"\tmStreamResponse.setPropertyDefinitions(mapPrevPropDefs",sCurrentStreamID,");\n"));
		appendToStream("} } %>");
	}
	
	/**
	 * Pushes and pops must be balanced by the caller. On an empty stack, get and pop throw
	 * IndexOutOfBoundsException from ArrayList.
	 */
	public void pushActiveContext(final ClassInfo aClassContext) {
		mActiveContext.add(aClassContext);
	}

	public void popActiveContext() {
		mActiveContext.remove(mActiveContext.size() - 1);
	}

	public ClassInfo getActiveContext() {
		return (ClassInfo) mActiveContext.get(mActiveContext.size() - 1);
	}
	
	public void pushPrimaryContext(final ClassInfo aClassContext) {
		mPrimaryContext.add(aClassContext);
	}
	
	public void popPrimaryContext() {
		mPrimaryContext.remove(mPrimaryContext.size() - 1);
	}
	
	public ClassInfo getPrimaryContext() {
		return (ClassInfo) mPrimaryContext.get(mPrimaryContext.size() - 1);
	}
	
	/**
	 * The bottom entry is the runtime page context passed to the current inline call, however many
	 * contexts were pushed since.
	 */
	public ClassInfo getRulePrimaryContext() {
	    return (ClassInfo) mPrimaryContext.get(0);
	}
	
	public void pushTargetContext(final ClassInfo aClassContext) {
		mTargetContext.add(aClassContext);
	}
	
	public void popTargetContext() {
		mTargetContext.remove(mTargetContext.size()-1);
	}
	
	public ClassInfo getTargetContext() {
		return (ClassInfo)mTargetContext.get(mTargetContext.size()-1);
	}
	
	public Executable getExecutable() {
		return mExecutable;
	}
	
	public ClipboardPage getRuleDefinition() {
		return oDefinition;
	}
	
	/**
	 * Reads pyJavaGenerateAPIVersion only if present, so an absent property falls back to the
	 * class-name test.
	 */
	public static boolean isJSPRule(ClipboardPage aDefinition) {
		ClipboardProperty propAPIVersion = aDefinition.getIfPresent("pyJavaGenerateAPIVersion");
		return isJSPRule(propAPIVersion == null ? null : propAPIVersion.getStringValue(),aDefinition.getClassName());
	}
	
	/**
	 * A non-empty version decides on its own: parsed versions above 401 count as JSP, and versions
	 * that fail to parse are logged and count as not JSP. Only when no version is given does the
	 * class name Rule-Obj-JSP decide.
	 */
	public static boolean isJSPRule(String aStreamVersion,String aObjClass) {
		if(aStreamVersion != null && aStreamVersion.length() > 0) {
			try {
				int nVersion = FUAInstance.getIntVersionNumber(aStreamVersion);
				return nVersion > 401;
			} catch(NumberFormatException nfEx) {
				oLog.error("Issues converting " + aStreamVersion + " to a valid version number",nfEx);
				return false;
			}
		}
		
		return "Rule-Obj-JSP".equals(aObjClass);
	}
	
	/**
	 * Walks each <% and the first %> after it, returning true as soon as an opening has no
	 * closing. For example, "<% a %> <% b" gives true, while "a %>" gives false because stray
	 * closings are not checked.
	 */
	private boolean containsExpressionMismatch(final String aInput) {
		int nStartFrom = 0;
		int nExpressionStart = -1;
		
		do {//Find the start of a JSP expression.
			nExpressionStart = aInput.indexOf("<%",nStartFrom);
			
			if(nExpressionStart != -1) {
				//See if there is an end within the string.
				//We have <%, but no %>. Problem.
				int nExpressionEnd = aInput.indexOf("%>",nExpressionStart);
				if(nExpressionEnd == -1) {
					return true;
				}
				
				//Keep looking for another <%
				nStartFrom = nExpressionEnd + 2;
			} else {
				//Found no start of a JSP <% .... %> expression
				break;
			}		
		} while(nExpressionStart != -1);
		
		return false;
	}
	
	/**
	 * Copies page entries from an included definition into this stream's pages-and-classes list
	 * and into the manager's known pages. An entry whose page name is already known is skipped, so
	 * the first declaration of a name wins. Nothing changes if either definition lacks the list.
	 */
	public void mergePagesAndClasses(final ClipboardPage aMergeFrom) {
		if(aMergeFrom == null) {
			return; //Nothing to do.
		}
		
		ClipboardProperty propIncludePAC = aMergeFrom.getProperty(".pyPagesAndClasses");
		if(propIncludePAC == null) {
			return; //Nothing to do, no pages to merge.
		}
		
		ClipboardProperty thisPagesAndClasses = oDefinition.getProperty(".pyPagesAndClasses");
		if(thisPagesAndClasses == null) {
			return; //Nothing to do.
		}
		
		Iterator iterMergePAC = propIncludePAC.iterator();
		while(iterMergePAC.hasNext()) {
			ClipboardPage pageSpec = ((ClipboardProperty)iterMergePAC.next()).getPageValue();
			String pageName = pageSpec.getString("pyPagesAndClassesPage");
			
			// The map returned by the manager is updated in place, so later merges see pages added
			// here.
			Map knownPages = mManager.getKnownPages();
			if(!knownPages.containsKey(pageName)) {
				knownPages.put(pageName,
					new FUAManager.PageDescr(pageName,
							pageSpec.getString("pyPagesAndClassesClass"),
							true,
							false));
				thisPagesAndClasses.add(pageSpec);
			}
		}
	}
	
	/**
	 * Both overloads only forward to the manager, which records the dependency.
	 */
	public void noteInstanceUsed(final ClipboardPage aDefinition)
	{
		mManager.noteInstanceUsed(aDefinition,null);
	}
	
	public void noteInstanceUsed(final RuleDependencyInformation aDepInfo)
	{
		mManager.noteInstanceUsed(aDepInfo);
	}
	
	public void notePropertyUsed(String aClassName, String aPropertyName) {
		
		mManager.notePropertyUsed(aClassName, aPropertyName);
	}
	
	public Map getLWPropertyInfoCollections() {
		return Collections.unmodifiableMap(mLWPropertyInfoCollection);
	}
	
	public String getStartingLWPropInfoID() {
		return oBaseLWPropInfoID;
	}
	
	/**
	 * Splits a reference at its first '.' to find a starting class, then walks each intermediate
	 * property through its embedded page class. For example, ".pyA" resolves to the primary
	 * context, the name pyA and the primary context. For "MyPage.pyA.pyB", it starts at MyPage's
	 * declared class, moves to pyA's page class and returns that class, pyB and MyPage's class.
	 * Any step that cannot be resolved returns with the slots still null.
	 */
	public void resolveReference(String aFullReference, Object[] aResultStore) {
		int nPropSepIndex = aFullReference.indexOf('.');
		aResultStore[RESOLVED_REFERENCE_DEFINED_ON_CLASSINFO] = null;
		aResultStore[RESOLVED_REFERENCE_PROPERTYNAME] = null;
		aResultStore[RESOLVED_REFERENCE_STARTING_CLASSINFO] = null;
		
		//No dots => a page name, or $THIS / $THIS-VALUE
		if(nPropSepIndex == -1) {
			// Without a dot, a plain page name fills only the defined-on slot, $this or
			// $this-value gives the active context when one exists, and any other directive leaves
			// every slot null.
			int nDirectiveStart = aFullReference.indexOf('$');
			if(nDirectiveStart == -1) {
				//A page name: look up the class it is declared with.
				aResultStore[RESOLVED_REFERENCE_DEFINED_ON_CLASSINFO] = mExecutable.getDictionary().getClassInfo(getClassForPageName(aFullReference));
				return;
			} else if((aFullReference.equalsIgnoreCase("$this") || aFullReference.equalsIgnoreCase("$this-value")) &&
									mActiveContext.size() != 0) {
				//$THIS or $THIS-VALUE
				aResultStore[RESOLVED_REFERENCE_DEFINED_ON_CLASSINFO] = getActiveContext();
			}
			return;
		}
		
		ClassInfo ciOperatingContext = null;
		String sRemainingReference = aFullReference;
		
		//Properties with no page specifier run off the primary context
		if(nPropSepIndex == 0) {
			ciOperatingContext = getPrimaryContext();
			sRemainingReference = aFullReference.substring(1);
		} else {
			//Running off the active context or normal page reference?
			String sReferenceStart = aFullReference.substring(0,nPropSepIndex);
			// A '$' in the first segment resolves only for $this or $this-value with a non-empty
			// active stack; otherwise the operating context stays null and the method returns
			// unresolved.
			if(sReferenceStart.indexOf('$') != -1) {
				if((sReferenceStart.equalsIgnoreCase("$this") ||
						sReferenceStart.equalsIgnoreCase("$this-value")) && mActiveContext.size() != 0) {
					ciOperatingContext = getActiveContext();
				}
			} else {
				String sClassName = getClassForPageName(sReferenceStart);
				if(sClassName != null) {
					ciOperatingContext = mExecutable.getDictionary().getClassInfo(sClassName);
				}
			}
			//And Chomp the leading part.
			sRemainingReference = aFullReference.substring(nPropSepIndex + 1);
		}
		
		if(ciOperatingContext == null) {//Reference is reaching off the context.
			return;
		}
		
		ClassInfo ciStartingContext = ciOperatingContext;
		
		//Starting point is good.
		//Walk down the chain until we get to the place where we can do a lookup of the property.
		while((nPropSepIndex = sRemainingReference.indexOf('.')) != -1) {

			String sItermediateProperty = sRemainingReference.substring(0,nPropSepIndex);
			
			//Strip any subscript from the property name.
			if(sItermediateProperty.indexOf('(') != -1) {
				// A subscript is dropped before the lookup, so Lines(3) is looked up as Lines.
				sItermediateProperty = sItermediateProperty.substring(0,sItermediateProperty.indexOf('('));
			}
			
			//We have a property
			ImmutablePropertyInfo ipiItermediate = ciOperatingContext.getImmutablePropertyInfo(sItermediateProperty);
			
			if(ipiItermediate == null) {
				//Unknown property; leave the reference unresolved.
				return;
			}

			//Advance to the property's class then
			String sPropClass = ipiItermediate.getEmbeddedPageClass();
			
			// An empty class name, or the value '+' or '-', ends the walk with nothing resolved.
			if(sPropClass == null || sPropClass.length() == 0 || sPropClass.equals("+") || sPropClass.equals("-")) {
				//Can't dereference this tag any further for lookups.
				return;
			}
			
			ciOperatingContext = mExecutable.getDictionary().getClassInfo(sPropClass);
			sRemainingReference = sRemainingReference.substring(nPropSepIndex + 1);
		} 
		
		// The last segment is returned as the property name, unresolved against the final class;
		// callers look it up there themselves.
		aResultStore[RESOLVED_REFERENCE_DEFINED_ON_CLASSINFO] = ciOperatingContext;
		aResultStore[RESOLVED_REFERENCE_PROPERTYNAME] = sRemainingReference;
		aResultStore[RESOLVED_REFERENCE_STARTING_CLASSINFO] = ciStartingContext;
	}
	
	/**
	 * Searches the 1-based pyPagesAndClasses list and stops at the first entry with the given page
	 * name. Returns null if no entry matches or the matching entry names an empty class.
	 */
	public String getClassForPageName(String aPageName) {
	    ClipboardPage cpPageDef = null;
	    String sClassName = null;
	    ClipboardProperty propPagesAndClasses = oDefinition.getProperty("pyPagesAndClasses");
	    for (int i = 1; (cpPageDef == null) && (i <= propPagesAndClasses.size()); i++) {
	        cpPageDef = propPagesAndClasses.getPageValue(i);
	        if (!cpPageDef.getString("pyPagesAndClassesPage").equals(aPageName)) {
	            cpPageDef = null;
	        }
	    }
	    
	    if (cpPageDef != null) {
	        sClassName = cpPageDef.getString("pyPagesAndClassesClass");
	        if (sClassName.length() == 0) {
	            sClassName = null;
	        }
	    }
	    
	    return sClassName;
	}
	
	/**
	 * Records a LiteweightPropertyDefinition for the current stream. The key is the full
	 * reference, prefixed with the base class name and a dot when used for localization, so the
	 * reference .pyA on class X gives X..pyA. A property unknown to its class is logged and
	 * skipped. A later call with the same key replaces the earlier entry.
	 */
	public void collectLightweightPropertyInfo(ClassInfo aReferenceBaseClassInfo, String aFullPropertyReference, ClassInfo aPropertyClass, String aPropertyName, boolean aIsForLocalization) {
	    if (mLWPropertyInfo == null) {
	        mLWPropertyInfo = new HashMap();
	    }
	    
	    String sKey = null;
		
		if(aIsForLocalization) {
			sKey = StringUtils.concat(0, aReferenceBaseClassInfo.getClassName(), ".", aFullPropertyReference);
		} else {
		    sKey = aFullPropertyReference;
		}
		
		ImmutablePropertyInfo ipiBasicInfo = aPropertyClass.getImmutablePropertyInfo(aPropertyName);
		if (ipiBasicInfo == null) {
		    oLog.error("Unable to obtain property information for " + aPropertyName + 
		            " while processing stream" + oDefinition.getString("pzInsKey") + 
		            "; no property information available for class " + aPropertyClass);
		    return;
		}
		
		String sHTMLProperty = ((DictionaryImpl) mExecutable.getDictionary()).getStreamName(aPropertyClass.getClassName(), aPropertyName);
		boolean bUseForLocalization = Boolean.valueOf(aPropertyClass.fromDefinition(aPropertyName, "pyUseForLocalization")).booleanValue();
		
		if (sHTMLProperty == null || sHTMLProperty.length() == 0) {
		    // A property without an HTML stream name falls back to Default.
		    sHTMLProperty = "Default";
		}
		
		LiteweightPropertyDefinition lpdInfo = new LiteweightPropertyDefinition(
		        ipiBasicInfo.getEntryCode(), 
		        ipiBasicInfo.hasAccessSpecial(), true, sHTMLProperty, bUseForLocalization);
		
		mLWPropertyInfo.put(sKey,lpdInfo);
	}
	
	/**
	 * Read-only view of the pages collected by requirePage across all streams.
	 */
	public Map getRequiredPages() {
		return Collections.unmodifiableMap(mRequiredPages);
	}
	
	public void requirePage(String aPageName, String aPageClass) {
		mRequiredPages.put(aPageName, aPageClass);
	}
	
	/**
	 * Returns the field itself rather than a read-only view, so changes made by callers affect
	 * later inline calls.
	 */
	public Map getStreamPropertiesCollection(){
		return mStreamPropertyCollection;
	}
	
	/**
	 * Finds every "$stream-" in the value, ignoring case. $stream-handle records the rule's
	 * pzInsKey, and $stream-definition(name) records the definition's value for name. For example,
	 * "$stream-definition(pyLabel)" stores pyLabel's value under pyLabel. Other $stream- words are
	 * ignored, and a definition directive without a ( before a ) is rejected.
	 */
	private void scanForAndNoteStreamProperties(String aInput) throws MalformedStreamException {
		int nStreamDirectiveIndex = -1;
		int nCurrentPos = 0;
		
		String sInputNormalized = aInput.toLowerCase();
		
		while((nStreamDirectiveIndex = sInputNormalized.indexOf("$stream-",nCurrentPos)) != -1) {
			if(mStreamProperties == null) {
				mStreamProperties = new HashMap();
			}
			
			if(sInputNormalized.regionMatches(true,nStreamDirectiveIndex,DIRECTIVE_STREAM_HANDLE,0,DIRECTIVE_STREAM_HANDLE.length())) {
				mStreamProperties.put("pzInsKey",oDefinition.getString("pzInsKey"));
			} else
			if(sInputNormalized.regionMatches(true,nStreamDirectiveIndex,DIRECTIVE_STREAM_DEFINITION,0,DIRECTIVE_STREAM_DEFINITION.length())) {
				int nLeftParens = aInput.indexOf('(',nStreamDirectiveIndex);
				int nRightParens = aInput.indexOf(')',nStreamDirectiveIndex);
				
				if(nLeftParens == -1 || nRightParens == -1 || nLeftParens > nRightParens) {
					throw new MalformedStreamException("Malformed $stream-directive in \"" + aInput + "\"",this);
				}
				
				String sDirectiveParam = aInput.substring(nLeftParens + 1, nRightParens);
			    mStreamProperties.put(sDirectiveParam,oDefinition.getString(sDirectiveParam)); 
			}
			
			// Advancing one character at a time makes every occurrence be examined, including ones
			// that start inside an earlier match.
			nCurrentPos = nStreamDirectiveIndex + 1;
		}
		
		//Populate/Update the streamProperties watchlist.
		addCommonStreamProperties();
	}
	
	/**
	 * Adds each stream property listed in the first column of ShowMe.getStreamProperties that is
	 * not yet present, with its value from the definition. Existing entries are kept, so values
	 * recorded by directives are not overwritten.
	 */
	private void addCommonStreamProperties(){
		if(mStreamProperties == null) {
			mStreamProperties = new HashMap();
		}
		
		String [][] allStreamProperties = ShowMe.getStreamProperties();
		
		//Add to the stream properties
		for(int streamPropertyIdx = 0; streamPropertyIdx < allStreamProperties.length ; streamPropertyIdx ++){
			String property = allStreamProperties[streamPropertyIdx][0];
			if (!mStreamProperties.containsKey(property)) {
				mStreamProperties.put(property,oDefinition.getString(property));
			}
		}
	}
	
	public String getStartingStreamPropertiesID() {
		return oBaseStreamPropertiesID;
	}
	
	public String getCurrentTag() {
		return mCurrentTag;
	}
	
	public boolean isStatCollectionEnabled() {
	    return mCollectStats;
	}
	
	public int getCurrentStreamID() {
		return mCurrentStreamID;
	}
	
	/**
	 * Loads a show-me stream by key and wraps its source as <% if (tools.method()) { %>source<% }
	 * %>. Returns null when the database read fails and an empty string when no definition is
	 * found; the buffer is converted to a string before it is released.
	 */
	private String getOldShowMeDefinition(StringMap aKeys, String aMethodCall) {
		StringBuffer sbShowMeContent = StringBufferFactory.acquire(5*1024);
		String sShowMeContent = "";
		try {
			ClipboardPage cpShowMeDefinition;
			try {
				cpShowMeDefinition = mExecutable.getDatabase().openDefault(aKeys,true);
			} catch(DatabaseException aErr) {
				oLog.error("DatabaseException reading "
					+ aKeys.getString("pxObjClass") + "="
					+ aKeys.getString("pyStreamName"), aErr);
				return null;
			}
			
			if(cpShowMeDefinition != null) {
				mManager.noteInstanceUsed(cpShowMeDefinition,null);
				sbShowMeContent.append("<% if (tools.").append(aMethodCall).append("()) { %>");
				sbShowMeContent.append(cpShowMeDefinition.getString(".pySourceStream"));
				sbShowMeContent.append("<% } %>");
				sShowMeContent = sbShowMeContent.toString();
			}
		} finally {
			StringBufferFactory.release(sbShowMeContent);
		}

		return sShowMeContent;
	}
	
	/**
	 * Used only when embedding the old show-me. Rule-HTML-Property definitions get the property
	 * and declarative-property show-me fragments first, and every stream then gets the general
	 * fragment. The key map is cleared between lookups so that no key is carried over.
	 */
	public String getOldShowMeJSP() {
		String sShowMeContent = "";
		
		HashStringMap hsmKeys = null;
		StringBuffer sbShowMeContent = StringBufferFactory.acquire(10*1024);
		try {
			if(mEmbedOldShowMe) {
				if(oDefinition.getString("pxObjClass").equals("Rule-HTML-Property")) {
					hsmKeys = new HashStringMap();
					hsmKeys.putString("pxObjClass","Rule-HTML-Property");
					hsmKeys.putString("pyStreamName","ShowProperty-InsertJSP");
					sbShowMeContent.append(getOldShowMeDefinition(hsmKeys,"includeShowProperty"));
					
					hsmKeys.clear();
					hsmKeys.putString("pxObjClass","Rule-HTML-Property");
					hsmKeys.putString("pyStreamName","ShowDeclarativeProperty-InsertJSP");
					sbShowMeContent.append(getOldShowMeDefinition(hsmKeys,"includeShowDeclarativeProperty"));
				}
				
				if(hsmKeys == null) {
					hsmKeys = new HashStringMap();
				} else {
					hsmKeys.clear();
				}
				
				hsmKeys.putString("pxObjClass","Rule-HTML-Fragment");
				hsmKeys.putString("pyStreamName","ShowMe-InsertJSP");
				sbShowMeContent.append(getOldShowMeDefinition(hsmKeys,"includeShowMe"));

				if(sbShowMeContent.length() != 0) {
					sShowMeContent = sbShowMeContent.toString();
				} else {
					sShowMeContent = "";
				}
			}
		
			return sShowMeContent;
		} finally {
			StringBufferFactory.release(sbShowMeContent);			
		}
	}
	
	/**
	 * False only for a top-level stream while the old show-me is embedded; every nested inline
	 * call sets it back to true until it returns.
	 */
	public boolean isInliningAllowed() {
		return mAttemptInlining;
	}
}
