package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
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
import java.util.Set;

/**
 * This class is responsible for inspecting a JSP rule for Pega specific (or well known)
 * jsp tags and to convert them into java or invoke the appropriate handler
 */
public class JSPTagProcessor
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: JSPTagProcessor.java,v 1.22 2007/03/30 23:11:33 devuser Exp $");

  private static final LogHelper oLog = 
        new LogHelper(JSPTagProcessor.class);

  private static final int oJSPIncludeInlineMaxDepth = 
        Settings.getAsInt("assembly/jsp/inlineincludesmaxdepth", -1, 
                          "Invalid max depth for JSP inlining", -1, 100);

  private static final boolean oJSPLookupInlining = 
        Settings.getAsBoolean("assembly/jsp/inlinelookups", true);

  private static final boolean oInlineHTMLProperties = 
        Settings.getAsBoolean("assembly/jsp/inlineHTMLProperties", false);

  public static final String DIRECTIVE_STREAM_HANDLE = "$stream-handle";
  public static final String DIRECTIVE_STREAM_DEFINITION = "$stream-definition";
  public static final int RESOLVED_REFERENCE_RESULTSET_SIZE = 3;
  public static final int RESOLVED_REFERENCE_DEFINED_ON_CLASSINFO = 0;
  public static final int RESOLVED_REFERENCE_PROPERTYNAME = 1;
  public static final int RESOLVED_REFERENCE_STARTING_CLASSINFO = 2;

  private static final char TOKEN_PERCENT = '%';
  private static final char TOKEN_LESS_THAN = '<';
  private static final char TOKEN_EQUALS = '=';
  private static final char TOKEN_MINUS = '-';

  private static final String sScriptletEnd = "%>";
  private static final String sCommentEnd = "--%>";

  public static final int TYPE_EMPTY_ELEMENT_TAG = 0;
  public static final int TYPE_START_TAG = 1;
  public static final int TYPE_END_TAG = 2;

  private HashMap mRegisteredTags = new HashMap();
  private ITagHandler mDefault =  new DefaultTagHandler();

  private ArrayList mActivePageClassStack = null;
  private ArrayList mStepPageClassStack = null;
  private ArrayList mTargetContext = null;

  private final Executable mExecutable;

  private ClipboardPage mDefinition = null;
  private StringBuffer mCodeBuffer = null;

  private FUAManager mManager = null;
  private HashMap mRequiredPages = new HashMap();

  private HashMap mStreamPropertyCollection =  new HashMap();
  private HashMap mStreamProperties = null;
  private String mStreamPropertiesID = null;
  private HashMap mLWPropertyInfoCollection =  new HashMap();
  private HashMap mLWPropertyInfo = null;
  private String mLWPropertyInfoID = null;
  private int mLastStreamID = -1;
  private int mCurrentStreamID = -1;
  private boolean mOmitExtraSpaces = false;
  private String mBaseStreamPropertiesID = null;
  private String mBaseLWPropInfoID =  null;
  private String mCurrentTag = null;;
  private boolean mCollectStats = false;
  private boolean mEmbedOldShowMe = false;
  private boolean mAttemptInlining = true;

  /**
   * The constructor is responsible for registering the specific tag handlers
   * @param aExecutable    The executable that the strem will be executed against
   * @param aManager       The FUA manager to which this class reports any discoveries
   */
  public JSPTagProcessor(final Executable aExecutable, 
                         final FUAManager aManager,
                         final boolean aEmbedOldShowMe)
  {
    mExecutable = aExecutable;
    mManager = aManager;
    mEmbedOldShowMe = aEmbedOldShowMe;
    mCollectStats = oLog.isDebugEnabled();

    registerTagHandler(new ForEachTagHandler(this));
    registerTagHandler(new WithEmbeddedTagHandler(this));
    registerTagHandler(new WithPageTagHandler(this));
    registerTagHandler(new WithReferenceTagHandler(this));
    registerTagHandler(new WithTargetTagHandler(this));

    // A max depth of 0 leaves the include handler unregistered, so include tags fall through to
    // the default handler; the setting defaults to -1 and is limited to the range -1 to 100.
    if (oJSPIncludeInlineMaxDepth!=0)
    {
      registerTagHandler(new IncludeTagHandler(this, oJSPIncludeInlineMaxDepth));
    }

    registerTagHandler(new LookupTagHandler(this, oJSPLookupInlining));
    registerTagHandler(new ReferenceTagHandler(this, oInlineHTMLProperties));
  }

  /**
   * This method allows the adding of a tag handler
   * @param aHandler The tag handler to add to the list
   */
  private void registerTagHandler(ITagHandler aHandler)
  {
    // A handler is registered under both its full name and its optional short name; a later
    // handler with the same name replaces the earlier one.
    mRegisteredTags.put(aHandler.getName(), aHandler);
    if (aHandler.getShortName()!=null)
    {
      mRegisteredTags.put(aHandler.getShortName(),aHandler);
    }
  }


  /**
   * This method is responsible for converting a rule instance for a jsp based stream
   * to plain jsp with in-line pega specific tag handled and extracted in to be called when
   * needed
   * @param cpRuleDefinition The ClipboardPage representing the jsp rule to convert
   */
  public String inline(ClipboardPage cpRuleDefinition, ClassInfo aRuntimePageContext)
    throws MalformedStreamException
  {
    // Every per-stream field is saved here and restored in the finally block, because tag handlers
    // call inline recursively on this same processor for nested streams; without the restore, the
    // outer stream would keep writing into the inner stream's buffer and context.
    ArrayList alPrimaryBackup = mStepPageClassStack;
    // A null step stack means no inline call is in progress, so this call is the outermost stream;
    // nested calls always see the non-null stack set up by their caller.
    boolean bInTopLevelStream = alPrimaryBackup == null;    
    ArrayList alActiveBackup = mActivePageClassStack;
    ArrayList alTargetBackup = mTargetContext;
    StringBuffer sbSourceBackup = mCodeBuffer;
    ClipboardPage cpDefinitionBackup = mDefinition;
    boolean bOmitExtraSpacesBackup = mOmitExtraSpaces;
    int nCurrentIDBackup = mCurrentStreamID;
    HashMap hmStreamPropertiesBackup = mStreamProperties;
    String sStreamPropertyIDBackup = mStreamPropertiesID;
    String sCurrentTagBackup = mCurrentTag;
    HashMap hmLWPropInfoBackup = mLWPropertyInfo;
    String sLWPropInfoIDBackup = mLWPropertyInfoID;
    boolean bAttemptInliningBackup = mAttemptInlining;

    // Each call to inline takes a fresh stream ID, so nested includes get distinct generated
    // variable names such as oStreamProperties0 for the top level and oStreamProperties1 for the
    // first inlined stream.
    this.mCurrentStreamID = ++mLastStreamID;
    mStepPageClassStack = new ArrayList();
    mStepPageClassStack.add(aRuntimePageContext);
    mActivePageClassStack = new ArrayList();
    mTargetContext = new ArrayList();
    mDefinition = cpRuleDefinition;
    mStreamProperties = null;
    mStreamPropertiesID = StringUtils.concat(0, "oStreamProperties", String.valueOf(mCurrentStreamID));
    mLWPropertyInfo = null;
    mLWPropertyInfoID = StringUtils.concat(0, "oPropDefinitions", String.valueOf(mCurrentStreamID));
    mOmitExtraSpaces = cpRuleDefinition.getBoolean("pyCompact"); 
    mAttemptInlining = true;

    // The first stream processed fixes the base IDs, and they are never reset afterwards;
    // getStartingStreamPropertiesID and getStartingLWPropInfoID report the outermost stream's
    // maps.
    if (mBaseStreamPropertiesID==null)
    {
      mBaseStreamPropertiesID = mStreamPropertiesID;
      mBaseLWPropInfoID = mLWPropertyInfoID;
    }

    if (bInTopLevelStream &&
        mEmbedOldShowMe)
    {
      // Disable inlining in top level stream when old ShowMe needs to be embedded.
      mAttemptInlining = false;
    }

    try
    {
      String sStreamSource = cpRuleDefinition.getString("pySourceStream");
      if (this.mEmbedOldShowMe)
      {
        sStreamSource = StringUtils.concat(0, sStreamSource, getOldShowMeJSP());
      }

      int nCurrentPosition = 0;
      // This quick scan only decides whether any ':' exists at all; with none there can be no pega
      // tag, so the source is copied through unchanged.
      int eventIdx = sStreamSource.indexOf(':', nCurrentPosition);

      mCodeBuffer = StringBufferFactory.acquire(sStreamSource.length()*2);

      // The top-level stream only installs its properties map, while inlined streams get a header
      // that saves and restores the caller's runtime state around the included content.
      if (bInTopLevelStream)
      {
        mCodeBuffer.append("<%\n");
        mCodeBuffer.append("\tmStreamResponse.setStreamProperties(").append(mStreamPropertiesID).append(");\n");
        mCodeBuffer.append("%>");
      }
      else
      {
        writeInlinedHeader();
      }

      writeCodeToDisableShowMeIfNecessary();

      // On this early path the top-level stream does not get the ShowMe restore code, while the
      // main path below does.
      if (eventIdx==-1)
      {
        // Just write it and get outta here.
        appendToStream(sStreamSource);
        addCommonStreamProperties();        
        if (!bInTopLevelStream)
        {
          writeCodeToRestoreShowMeIfNecessary();
          writeInlinedFooter();
        }
        return StringBufferFactory.exchangeForString(mCodeBuffer);
      }

      eventIdx = findNextEvent(sStreamSource, 0);

      // Each handler returns the index just past what it has already copied, so the next search
      // resumes there; text before an event is copied by the handler itself.
      while (eventIdx!=-1)
      {
        switch(sStreamSource.charAt(eventIdx))
        {
          case TOKEN_PERCENT : nCurrentPosition = handlePercentEvent(sStreamSource, nCurrentPosition, eventIdx); break;
          case ':' : nCurrentPosition = handleColonEvent(sStreamSource, nCurrentPosition, eventIdx); break;
          default: throw new UnsupportedOperationException(); // Bad things have happened if we are here
        }


        eventIdx = findNextEvent(sStreamSource, nCurrentPosition);
      }

      // Just write the remainder of the stream in and we're out
      appendToStream(sStreamSource.substring(nCurrentPosition));

      // The restore code must come before the inlined footer so it runs inside the try block
      // opened by writeInlinedHeader.
      writeCodeToRestoreShowMeIfNecessary();

      if (!bInTopLevelStream)
      {
        writeInlinedFooter();
      }

      addCommonStreamProperties();

      return StringBufferFactory.exchangeForString(mCodeBuffer);
    }
    finally
    {
      // Statistics are logged only once, for the outermost stream, and only when debug logging was
      // enabled at construction time.
      if (bInTopLevelStream && mCollectStats)
      {
        oLog.infoForced("Tag Handler Statistics for " + mDefinition.getString("pzInsKey"));
        Iterator iterHandlers = mRegisteredTags.values().iterator();
        while (iterHandlers.hasNext())
        {
          ITagHandler ithStats = (ITagHandler) iterHandlers.next();
          ithStats.writeStatsToLog();
        }
        oLog.infoForced("---------------------------------------------------------------");
      }

      mStepPageClassStack = alPrimaryBackup;
      mActivePageClassStack = alActiveBackup;
      mTargetContext = alTargetBackup;
      mCodeBuffer = sbSourceBackup;
      mDefinition = cpDefinitionBackup;
      mOmitExtraSpaces = bOmitExtraSpacesBackup;
      mCurrentStreamID = nCurrentIDBackup;
      // The finished stream's properties are filed under its own ID before the ID is restored; the
      // order matters, because swapping these lines would file them under the outer stream's ID.
      mStreamPropertyCollection.put(mStreamPropertiesID, mStreamProperties);
      mStreamProperties = hmStreamPropertiesBackup;
      mStreamPropertiesID = sStreamPropertyIDBackup;
      mCurrentTag = sCurrentTagBackup;
      // As with stream properties, file the property definitions under this stream's ID before
      // restoring the outer ID; the stored value may be null if no property was collected.
      mLWPropertyInfoCollection.put(mLWPropertyInfoID, mLWPropertyInfo);
      mLWPropertyInfo = hmLWPropInfoBackup;
      mLWPropertyInfoID = sLWPropInfoIDBackup;
      mAttemptInlining = bAttemptInliningBackup;
    }
  }

  /**
   * This method handles any colon ('<ns:tagname>') based tags. It appends the
   * handled tag to the stream buffer and if necessary calls out to the
   * appropriate tag handler.
   *
   * @param aSource      The string based source to work with
   * @param aCurrentIdx  The last start position in the string that was appended to
   * stream
   * @param aEventIdx    The position where we ran across the colon
   *
   * @return             The position to continue to copy content from the string
   * @throws             MalformedStreamException
   */
  private int handleColonEvent(String aSource,
                               int aCurrentIdx,
                               int aEventIdx)
      throws MalformedStreamException
  {

    /**
     * The format we are looking for is <[/]namespace:tagname attribName=""/>
     */

    // Find the last < before the colon
    int nTagLeftSide = aSource.lastIndexOf('<', aEventIdx);
    // A tag is treated as a start tag unless a leading '/' marks it as an end tag or a trailing
    // '/' marks it as an empty element tag.
    int nTagType = TYPE_START_TAG;

    // A colon with no '<' anywhere before it cannot belong to a tag, so it is copied through as
    // plain text.
    if (nTagLeftSide==-1)
    {
      appendToStream(aSource.substring(aCurrentIdx,aEventIdx+1));
      return aEventIdx+1;
    }

    // Grab the name space
    String sNamespace = aSource.substring(nTagLeftSide+1,aEventIdx).trim();

    // For "</pega:x>" the namespace text is "/pega", so the slash is stripped before the namespace
    // is compared and the tag is marked as an end tag.
    if (sNamespace.startsWith("/"))
    {
       sNamespace = sNamespace.substring(1,sNamespace.length()).trim();
       nTagType = TYPE_END_TAG;
    }

    // Only the "pega" and "p" namespaces are processed; any other "ns:" text is copied through and
    // scanning resumes right after the colon.
    if (sNamespace.equals("pega") || sNamespace.equals("p"))
    {
      // Find the first instance of whitespace or > to isolate the tag's name
      int nEndTagName = aEventIdx+1;
      // When the colon is the last character, '>' is used as the test character so the name scan
      // ends at once, and the check below copies the colon through unchanged.
      char cTest = nEndTagName<aSource.length() ? aSource.charAt(nEndTagName) : '>';

      while (nEndTagName<aSource.length() &&
             cTest!='>' &&
             !Character.isWhitespace(cTest))
      {
        nEndTagName++;
        if (nEndTagName<aSource.length())
        {
          cTest = aSource.charAt(nEndTagName);
        }
      }

      // Shouldn't have happened... reached the end of the string before
      // we could actually do anything
      if (nEndTagName == aSource.length())
      {
        appendToStream(aSource.substring(aCurrentIdx,aEventIdx+1));
        return aEventIdx+1;
      }

      String sTagName = aSource.substring(aEventIdx+1, nEndTagName);

      // Look for all the attributes to be found
      int nTagRightSide = -1;
      int nTagContentIndex = nEndTagName;
      boolean bContinueReading = true;
      HashMap hmAttributes = new HashMap();

      while (bContinueReading)
      {
        int nCheckAttribSep = aSource.indexOf('=', nTagContentIndex);
        int nCheckTagEndSep = aSource.indexOf('>', nTagContentIndex);

        if (nCheckTagEndSep==-1)
        {
          throw new MalformedStreamException("Unterminated JSP Tag \""+sTagName+"\" starting at character "+nTagLeftSide);
        }

        // When the next '>' comes before the next '=', or there is no '=', the attributes are
        // finished; the only non-space character allowed before '>' is a '/' placed directly
        // before it.
        if (nCheckAttribSep==-1 ||
            nCheckTagEndSep<nCheckAttribSep)
        {
          // We've run into the end of the tag, check to see if it's an empty element tag
          for (int i = nTagContentIndex; i<nCheckTagEndSep; i++)
          {
            if (!Character.isWhitespace(aSource.charAt(i)))
            {
              if (aSource.charAt(i)!='/' ||
                  i+1!=nCheckTagEndSep)
              {
                char cError = aSource.charAt(i);
                throw new MalformedStreamException("Encountered unexpected character '"+cError+"' ("+Character.getNumericValue(cError)+") at within tag \""+sTagName+"\" starting at character "+nTagLeftSide);
              }
              nTagType=TYPE_EMPTY_ELEMENT_TAG;
            }
          }
          bContinueReading = false;
          nTagRightSide = nCheckTagEndSep;
        }
        else
        {
          // We're reading the attributes of the tag
          String sAttributeName = aSource.substring(nTagContentIndex, nCheckAttribSep).trim();

          int i = nCheckAttribSep+1;
          char cQuoteChar;

          // Find the quote character
          while (Character.isWhitespace((cQuoteChar = aSource.charAt(i))))
          {
            i++;
          }

          int nStartQuoteIndex = i;

          // Is it really a quote?
          if (cQuoteChar!='\'' &&
              cQuoteChar!='"')
          {
            char cError = cQuoteChar;
            throw new MalformedStreamException("Encountered illegal quote character '"+cError+"' ("+Character.getNumericValue(cError)+") at within tag \""+sTagName+"\" starting at character "+nTagLeftSide);
          }

          i++;
          boolean bContinuteAttributeValueScan = true;

          // start scanning for the rest of the attribute value
          while (bContinuteAttributeValueScan)
          {
            // Next match of the quote character that isn't preceeded by a \
            if (aSource.charAt(i)==cQuoteChar &&
                aSource.charAt(i-1)!='\\'
              )
            {
              // Extract and note the attribute
              String sAttributeValue = aSource.substring(nStartQuoteIndex+1, i);

              // A closing quote inside an unclosed scriptlet is taken as part of the embedded
              // Java, not as the end of the value; for example, in title="<%= a("x") %>" the quote
              // before x is skipped. An unclosed value runs past the end of the string and throws
              // StringIndexOutOfBoundsException.
              if (!containsExpressionMismatch(sAttributeValue))
              {
                bContinuteAttributeValueScan = false;
                scanForAndNoteStreamProperties(sAttributeValue);
                // If an attribute name appears more than once, the last value replaces the earlier
                // ones.
                hmAttributes.put(sAttributeName,sAttributeValue);
                nTagContentIndex = i+1;
              }
              else
              {
                i++;
              }
            }
            else
            {
              i++;
            }
          }

        }
      }

      // Flush the stream up to the known tag and cut over to tag processing
      appendToStream(aSource.substring(aCurrentIdx,nTagLeftSide));

      ITagHandler ithProcessor = (ITagHandler) mRegisteredTags.get(sTagName);

      // Unregistered pega tag names fall through to the default handler rather than being
      // rejected.
      if (ithProcessor==null)
      {
        ithProcessor = mDefault;
      }

      // mCurrentTag holds the full tag text so handlers can read it through getCurrentTag; it is
      // restored when a nested inline call returns.
      mCurrentTag = aSource.substring(nTagLeftSide,nTagRightSide+1);

      boolean bResult = true;
      switch (nTagType)
      {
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

      if (bResult)
      {
        // The return indicates whether or not to keep
        // the tag in the stream. Initially, all generated stream
        // items are dynamically controlled. If a fixed alternative has
        // been written, then the tag can be omitted.
        appendToStream(mCurrentTag);
      }

      // tell the caller to resume at the closing of the tag
      return nTagRightSide+1;
    }

    // Couldn't handle it -- kick it back to be flushed
    appendToStream(aSource.substring(aCurrentIdx,aEventIdx+1));
    return aEventIdx+1;
  }

  /**
   * This method handles any percent based tags. It appends the
   * handled content to the stream buffer.
   *
   * @param aSource      The string based source to work with
   * @param aCurrentIdx  The last start position in the string that was appended to
   * stream
   * @param aEventIdx    The position where we ran across the percent
   *
   * @return             The position to continue to copy content from the string
   */
  private int handlePercentEvent(String aSource,
                                 int aCurrentIdx,
                                 int aEventIdx)
      throws MalformedStreamException

  {
    // A '%' at index 0 has no '<' before it to check, so it is copied as plain text.
    if (aEventIdx!=0)
    {
      // Comment, Declaration, Expression, Scriptlet
      // We should find the corrisponding %>

      if (aSource.charAt(aEventIdx-1)==TOKEN_LESS_THAN)
      {
        String expectedEnd = null;

        // An expression or a scriptlet?
        if (aEventIdx+2>aSource.length())
        {
          // the end must be in the next segment
          appendToStream(aSource.substring(aCurrentIdx,aEventIdx+1));
          return aEventIdx+1;
        }
        else if (aSource.charAt(aEventIdx+1)==TOKEN_EQUALS)
        {
          // We're in an expression
          expectedEnd = sScriptletEnd;
        }
        else if (aSource.charAt(aEventIdx+1)==TOKEN_MINUS &&
                 aSource.charAt(aEventIdx+2)==TOKEN_MINUS)
        {
          // We're in a comment
          expectedEnd = sCommentEnd;
        }
        else
        {
          // We're in a scriptlet
          expectedEnd = sScriptletEnd;
        }

        // Skipping the whole scriptlet or comment in one step means colons inside Java code or JSP
        // comments are never mistaken for pega tags.
        int endIdx = aSource.indexOf(expectedEnd, aEventIdx+1);

        if (endIdx==-1)
        {
          // Terminator not in this segment
          appendToStream(aSource.substring(aCurrentIdx));
          return aSource.length();
        }
        else
        {
          // Found terminator, flush content up to the final character of the terminator
          appendToStream(aSource.substring(aCurrentIdx,endIdx+expectedEnd.length()-1));
          // The returned position leaves off the final '>' of the terminator, so the next event
          // scan starts on that '>' and copies it with the following text.
          return endIdx+expectedEnd.length()-1;
        }
      }
    }

    appendToStream(aSource.substring(aCurrentIdx,aEventIdx+1));
    return aEventIdx+1;
  }

  /**
   * Returns the index of the next ':' or '%' at or after aStart, or -1 if there is none; these are
   * the only two characters the tag scanner reacts to.
   */
  private int findNextEvent(String aText,
                            int aStart)
  {
    for (int charIdx=aStart; charIdx<aText.length(); charIdx++)
    {
      final char charToInspect = aText.charAt(charIdx);
      if (charToInspect == ':' || charToInspect == '%')
      {
        return charIdx;
      }
    }

    return -1;
  }

//
//  Accessor and helper methods that can be called by all handlers
//

  /**
   * This method is used to append a line to the buffer that represents
   * the generated stream
   * @param aInputLine The line to add
   */
  public void appendToStream(String aInputLine)
  {
    // appendToStream goes through the assembler, which may drop extra spaces when the rule has
    // pyCompact set; appendDirectlyToStream writes the text unchanged.
    StreamBuilderAssembler.appendLine(mCodeBuffer, aInputLine, mOmitExtraSpaces);
  }

  public void appendDirectlyToStream(String aInputContent)
  {
    mCodeBuffer.append(aInputContent);
  }


  private void writeCodeToDisableShowMeIfNecessary()
  {
    // The saved flag variables carry the stream ID so nested Rule-Obj-XML includes declare
    // different local names inside the same generated method.
    if (mDefinition.getClassName().equals("Rule-Obj-XML"))
    {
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
  
  private void writeCodeToRestoreShowMeIfNecessary()
  {
    if (mDefinition.getClassName().equals("Rule-Obj-XML"))
    {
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


  private void writeInlinedHeader()
  {
    String sCurrentStreamID = String.valueOf(mCurrentStreamID);

    // The opening "{" scopes the saved locals, and the trailing "try {" is closed by
    // writeInlinedFooter; the two methods must always be used as a pair.
    appendToStream("<% { \n");
    appendToStream(StringUtils.concat(0, "\tString sPrevBaseClass", sCurrentStreamID, " = mStreamResponse.getJspBaseClass();\n"));
    appendToStream(StringUtils.concat(0, "\tmStreamResponse.setJspBaseClass(\"", mDefinition.getString("pxObjClass"), "\");\n"));
    appendToStream(StringUtils.concat(0, "\tMap mapPrevStreamProperties", sCurrentStreamID, " = mStreamResponse.getStreamProperties();\n"));
    appendToStream(StringUtils.concat(0, "\tmStreamResponse.setStreamProperties(", mStreamPropertiesID,");\n"));
    appendToStream(StringUtils.concat(0, "\tMap mapPrevPropDefs", sCurrentStreamID, " = mStreamResponse.getPropertyDefinitions();\n"));
    appendToStream(StringUtils.concat(0, "\tmStreamResponse.setPropertyDefinitions(", mLWPropertyInfoID,");\n"));
    appendToStream(StringUtils.concat(0, "\tString sPrevRuleKey", sCurrentStreamID, " = pz_CurrentRuleKey;\n"));
    appendToStream(StringUtils.concat(0, "\tpz_CurrentRuleKey = \"", mDefinition.getString("pzInsKey"), "\";\n"));
    // The prolog runs before the try block, and the matching epilog runs in the footer's finally
    // block, so it runs even when the inlined content throws.
    appendToStream(StringUtils.concat(0, "\t\tpega.streamProlog(\"",mDefinition.getString("pyRuleSet"),"\",pz_CurrentRuleKey);\n"));
    appendToStream(StringUtils.concat(0, "\ttry { /* begin inline: ", mDefinition.getString("pzInsKey"), " */\n%>"));
  }

  private void writeInlinedFooter()
  {
    String sCurrentStreamID = String.valueOf(mCurrentStreamID);

    // The footer restores the rule key, base class, stream properties and property definitions
    // that writeInlinedHeader saved, and closes both the try block and the scope block.
    appendToStream(StringUtils.concat(0, "<% /* end inline: ",mDefinition.getString("pzInsKey"), " */\n\t} finally { \n"));
    appendToStream(StringUtils.concat(0, "\t\tpega.streamEpilog(\"",mDefinition.getString("pyRuleSet"),"\", pz_CurrentRuleKey);\n"));
    appendToStream(StringUtils.concat(0, "\tpz_CurrentRuleKey = sPrevRuleKey", sCurrentStreamID,";\n"));
    appendToStream(StringUtils.concat(0, "\tmStreamResponse.setJspBaseClass(sPrevBaseClass",sCurrentStreamID,");\n"));
    appendToStream(StringUtils.concat(0, "\tmStreamResponse.setStreamProperties(mapPrevStreamProperties",sCurrentStreamID,");\n"));
    appendToStream(StringUtils.concat(0, "\tmStreamResponse.setPropertyDefinitions(mapPrevPropDefs",sCurrentStreamID,");\n"));
    appendToStream("} } %>");
  }


  /**
   * The three page stacks are created fresh for each inline call; pop and get on an empty stack
   * throw IndexOutOfBoundsException, so handlers must keep pushes and pops balanced.
   */
  public void pushActivePageClass(ClassInfo aClassContext)
  {
    mActivePageClassStack.add(aClassContext);
  }

  public void popActivePageClass()
  {
    mActivePageClassStack.remove(mActivePageClassStack.size()-1);
  }

  public ClassInfo getActivePageClass()
  {
    return (ClassInfo) mActivePageClassStack.get(mActivePageClassStack.size()-1);
  }

  public void pushStepPageClass(ClassInfo aClassContext)
  {
    mStepPageClassStack.add(aClassContext);
  }

  public void popStepPageClass()
  {
    mStepPageClassStack.remove(mStepPageClassStack.size()-1);
  }

  public ClassInfo getCurrentStepPageClass()
  {
    return (ClassInfo) mStepPageClassStack.get(mStepPageClassStack.size()-1);
  }

  /**
   * The bottom of the step stack is the runtime page class passed to inline, and it may be null.
   */
  public ClassInfo getOriginalStepPageClass()
  {
    return (ClassInfo) mStepPageClassStack.get(0);
  }

  public void pushTargetContext(ClassInfo aClassContext)
  {
    mTargetContext.add(aClassContext);
  }

  public void popTargetContext()
  {
    mTargetContext.remove(mTargetContext.size()-1);
  }

  public ClassInfo getTargetContext()
  {
    return (ClassInfo) mTargetContext.get(mTargetContext.size()-1);
  }

  public Executable getExecutable()
  {
    return mExecutable;
  }

  public ClipboardPage getRuleDefinition()
  {
    return mDefinition;
  }

  public static boolean isJSPRule(ClipboardPage aDefinition)
  {
    ClipboardProperty propAPIVersion = aDefinition.getIfPresent("pyJavaGenerateAPIVersion");
    return isJSPRule(propAPIVersion==null ? null : propAPIVersion.getStringValue(), aDefinition.getClassName());
  }

  public static boolean isJSPRule(String aStreamVersion, String aObjClass)
  {
    // With no API version, only Rule-Obj-JSP counts as a JSP rule; with a version, the class is
    // ignored and only the numeric threshold applies.
    if (aStreamVersion==null ||
        aStreamVersion.length()<=0)
    {
      // No explicit version number, check the class
      return "Rule-Obj-JSP".equals(aObjClass);
    }

    // We have a version number, is it above the jsp threshold?

    try
    {
      int nVersion = FUAInstance.getIntVersionNumber(aStreamVersion);
  		// Versions whose number is above 401 are generated as JSP; 401 itself is not.
  		return (nVersion>401);  		
    }
    catch (NumberFormatException nfEx)
    {
    	// An unparsable version is logged and treated as not JSP, rather than failing generation.
    	oLog.error("Issues converting " + aStreamVersion +
                 " to a valid version number", nfEx);
    	return false;
    }
  }


  /**
   * Returns true when some "<%" has no later "%>"; for example, "a<%b" returns true and "<%=x%>"
   * returns false.
   */
  private boolean containsExpressionMismatch(String aInput)
  {
    // Check that every <% has a following %>, if not, then do not treat this as possibly having a pega tag within it
    int nStartFrom = 0;
    int nExpressionStart = -1;


    do {
      nExpressionStart = aInput.indexOf("<%", nStartFrom);

      if (nExpressionStart!=-1)
      {
        int nExpressionEnd = aInput.indexOf("%>",nExpressionStart);

        if (nExpressionEnd==-1)
        {
          return true;
        }

        nStartFrom = nExpressionEnd+2;
      }
    }
    while (nExpressionStart!=-1);

    return false;
  }

  // Record things... this allows for the optimization/auto-generation of code at runtime

  public void mergePagesAndClasses(ClipboardPage aMergeFrom)
  {
    // Pages from an included rule are added to this rule's pages list only when the manager does
    // not already know them; a page already known keeps its first class.
    if (aMergeFrom!=null)
    {
      ClipboardProperty propIncludePAC = aMergeFrom.getProperty(".pyPagesAndClasses");

      if (propIncludePAC!=null)
      {
        ClipboardProperty thisPagesAndClasses = mDefinition.getProperty(".pyPagesAndClasses");

        if (thisPagesAndClasses != null)
        {
          ClipboardPage pageSpec;
          Iterator iterMergePAC = propIncludePAC.iterator();

          while (iterMergePAC.hasNext())
          {
            pageSpec = ((ClipboardProperty)iterMergePAC.next()).getPageValue();
            String pageName = pageSpec.getString("pyPagesAndClassesPage");

            // Only pages not already known to the manager are added; a page
            // already known is kept as it was first described.

            Map knownPages = mManager.getKnownPages();

            if (!knownPages.containsKey(pageName))
            {
              knownPages.put(pageName,
                             new FUAManager.PageDescr(pageName,
                                                      pageSpec.getString("pyPagesAndClassesClass"),
                                                      true, false));
              thisPagesAndClasses.add(pageSpec);
            }
          }
        }
      }
    }
  }

  public void noteInstanceUsed(ClipboardPage aDefinition)
  {
    mManager.noteInstanceUsed(aDefinition,null);
  }

  public void noteInstanceUsed(StringMap aKeys, ClassDefinitionImpl aClassDef)
  {
    mManager.noteInstanceUsed(aKeys, aClassDef);
  }

  public void noteInstanceUsed(RuleDependencyInformation aDepInfo)
  {
    mManager.noteInstanceUsed(aDepInfo);
  }

  public void notePropertyUsed(String aClassName, String aPropertyName)
  {
    mManager.notePropertyUsed(aClassName, aPropertyName);
  }


  public Map getLWPropertyInfoCollections()
  {
    return Collections.unmodifiableMap(mLWPropertyInfoCollection);
  }

  public String getStartingLWPropInfoID()
  {
    return mBaseLWPropInfoID;
  }


  /**
   * On return, aResultStore holds the class that defines the last segment, that segment's name,
   * and the class the walk started from, at the RESOLVED_REFERENCE_* indexes. Any unresolved step
   * leaves all three null, except that a bare root page or $this can set index 0 alone.
   */
  public void resolveReference(String aFullReference, Object[] aResultStore)
  {
    String sReferenceStart;
    String sClassName = null;

    // Determine the length of the first segment of the reference
    // this part isn't necisarly a real property (@findpage might have smoke and mirrors)

    int nPropSepIndex = aFullReference.indexOf('.');
    aResultStore[0] = null;
    aResultStore[1] = null;
    aResultStore[2] = null;

    if (nPropSepIndex == -1)
    {
      // We're just referencing the root page -- only its class can be noted
      int nDirectiveStart = aFullReference.indexOf('$');

      if (nDirectiveStart==-1)
      {
        // This may pass null to getClassInfo when the page is not in the pages list.
        aResultStore[0] = mExecutable.getDictionary().getClassInfo(getClassForPageName(aFullReference));
      }
      else if ( (aFullReference.equalsIgnoreCase("$this") || aFullReference.equalsIgnoreCase("$this-value")) &&
                 mActivePageClassStack.size()!=0)
      {
        aResultStore[0] = getActivePageClass();
      }

      return;
    }

    ClassInfo currentClass = null;
    String remainingRef = aFullReference;

    // A leading "." resolves against the current step page, so ".a.b" starts at the class on top
    // of the step stack.
    if (nPropSepIndex==0)
    {   // Reference start with a . -- expand it to the current page's class, the root is the current page
      currentClass = getCurrentStepPageClass();
      remainingRef = aFullReference.substring(1);
    } // Otherwise, eval the first segment of the reference
    else
    {
      sReferenceStart = aFullReference.substring(0, nPropSepIndex);

      // if there is a $ in the first segment, it is a directive
      if (sReferenceStart.indexOf('$')!=-1)
      {
        // This compares the whole reference rather than the first segment, so with a property
        // after $this it never matches and the reference stays unresolved.
        if (aFullReference.equalsIgnoreCase("$this") || aFullReference.equalsIgnoreCase("$this-value"))
        {
          currentClass = getActivePageClass();
        }
      }
      else
      {   // Check this first segment to see if there is a page by that name
            // in the page list that we can get more information from
        sClassName = getClassForPageName(sReferenceStart);

        if (sClassName!=null)
        {
          currentClass = mExecutable.getDictionary().getClassInfo(sClassName);
        }
      }

      remainingRef = aFullReference.substring(nPropSepIndex+1);
    }

    if (currentClass==null)
    {
      return;
    }

    ClassInfo ciStartingContext = currentClass;

    // Walk through the intermediate properties, treating the "embededidpageclass" as if it were a property
    while ((nPropSepIndex = remainingRef.indexOf('.'))!=-1)
    {
      String sItermediateProperty = remainingRef.substring(0,nPropSepIndex);

      // Only the text before "(" is looked up, so "List(1).Name" resolves through the List
      // property.
      if (sItermediateProperty.indexOf('(')!=-1)
      {	// Don't believe references with parens
        sItermediateProperty = sItermediateProperty.substring(0, sItermediateProperty.indexOf('('));
      }

      ImmutablePropertyInfo ipiItermediate =
          currentClass.getImmutablePropertyInfo(sItermediateProperty);

      if (ipiItermediate == null)
      { // Bad reference, abort everything
        return;
      }

      String sPropClass = ipiItermediate.getEmbeddedPageClass();

      // An empty, "+" or "-" embedded class gives no usable class to step into, so resolution
      // stops with all results null.
      if (sPropClass==null ||
          sPropClass.length()==0 ||
          sPropClass.equals("+") ||
          sPropClass.equals("-"))
      { // Either a embedded or boundary point or a purely scalar value, nothing to note.
        return;
      }

      currentClass = mExecutable.getDictionary().getClassInfo(sPropClass);
      remainingRef = remainingRef.substring(nPropSepIndex+1);
    }

    aResultStore[0] = currentClass;
    aResultStore[1] = remainingRef;
    aResultStore[2] = ciStartingContext;
  }


  /**
   * This method retreives the class for a page within an apply
   * @param aPageName    The name of the page to lookup
   *
   * @return             The class for that page, null if no such page exists
   */
  public String getClassForPageName(String aPageName)
  {
    ClipboardPage cpPageDef = null;
    String sClassName = null;

    ClipboardProperty propPagesAndClasses = mDefinition.getProperty("pyPagesAndClasses");

    // Pages-and-classes lists are 1-based, so the loop runs from 1 to size; the first row whose
    // page name matches wins.
    for (int i = 1; cpPageDef==null && i <= propPagesAndClasses.size(); i++)
    {
      cpPageDef = propPagesAndClasses.getPageValue(i);

      if (!cpPageDef.getString("pyPagesAndClassesPage").equals(aPageName))
      {
        cpPageDef = null;
      }
    }

    // Found the page def?
    if (cpPageDef != null)
    {
      sClassName = cpPageDef.getString("pyPagesAndClassesClass");

      // An empty class entry is reported as null, just as a missing page is.
      if (sClassName.length()==0)
      {
        sClassName = null;
      }
    }

    return sClassName;
  }

  public void collectLightweightPropertyInfo(ClassInfo aReferenceBaseClassInfo, String aFullPropertyReference, ClassInfo aPropertyClass, String aPropertyName, boolean aIsForLocalization)
  {
    if (mLWPropertyInfo == null)
    {
      mLWPropertyInfo = new HashMap();
    }

    String sKey = null;
    if (aIsForLocalization)
    {
      // Localization entries are keyed by class name and reference, for example "Data-X.pyLabel",
      // so identical references on different classes stay separate.
      sKey = StringUtils.concat(0, aReferenceBaseClassInfo.getClassName(), ".", aFullPropertyReference);
    }
    else
    {
      sKey = aFullPropertyReference;
    }

    ImmutablePropertyInfo ipiBasicInfo = aPropertyClass.getImmutablePropertyInfo(aPropertyName);

    if (ipiBasicInfo == null)
    { // Unable to resolve the property's information, bail on this entry non-operation
      oLog.error("Unable to obtain property information for " + aPropertyName + " while processing stream" + mDefinition.getString("pzInsKey") + "; no property information available for class " + aPropertyClass);
      return;
    }

    String sHTMLProperty = ((DictionaryImpl)mExecutable.getDictionary()).getStreamName(aPropertyClass.getClassName(),aPropertyName);
    boolean bUseForLocalization = Boolean.valueOf(aPropertyClass.fromDefinition(aPropertyName,"pyUseForLocalization")).booleanValue();

    LiteweightPropertyDefinition lpdInfo = null;

    if (sHTMLProperty != null && sHTMLProperty.length()!=0)
    {
      ClipboardPage cpHtmlPropRef = ((ClassInfoImpl)aPropertyClass).getPropertyDefinition(aPropertyName);

      // A hook to a "regular" (original && acceptable list of parameters)
      // lightweight property

      if (cpHtmlPropRef != null)
      {
        ClipboardPage cpHtmlPropParams = cpHtmlPropRef.getPage("pyHTMLPropertyParams");

        if (cpHtmlPropParams != null)
        {
          // Got parameters
          Set cpHtmlPropParamsSet = cpHtmlPropParams.keySet();
          int nNumberOfParams = cpHtmlPropParamsSet.size();

          // The placeholder parameter is left out of the count, so a property whose only parameter
          // is the placeholder falls back to the basic definition.
          if(cpHtmlPropParams.getString("pyTempPlaceHolder").length() > 0)
          {
            // Some of the non-accepted parameters (left on the property to parameter map "temporarily")
            // are still on this list. We should not count them to avoid reporting  error later on.
            nNumberOfParams--;
          }

          // Only create and add the stream definition if we actually use any parameters
          if (nNumberOfParams>0)
          {
            // The arrays are sized by the count of named parameters, but only those with non-empty
            // values are filled, so trailing slots can remain null.
            String[] paramNames = new String[nNumberOfParams];
            String[] paramValues = new String[nNumberOfParams];
            Iterator propParamsIterator = cpHtmlPropParamsSet.iterator();
            int paramIdx = 0;

            while (propParamsIterator.hasNext())
            {
              String paramName = (String) propParamsIterator.next();

              // Don't record temporarily left over parameters
              if(!"pyTempPlaceHolder".equalsIgnoreCase(paramName))
              {
                String paramValue = cpHtmlPropParams.getString(paramName);
                if (paramValue.length() > 0)
                {
                   // We only want the ones that actually have a value
                  paramNames[paramIdx] = paramName;
                  paramValues[paramIdx] = paramValue;
                  paramIdx ++;
                }
              }
            }

            // If a non-supported (double or clipboard based) parameter is passed to the
            // property, the stream is stipulated as "" and there will be an issue
            // reported elsewhere. At this point, all we care is that this stream
            // gets dumped (not used)

            lpdInfo = new LiteweightPropertyDefinition(ipiBasicInfo.getEntryCode(),
                                                       ipiBasicInfo.hasAccessSpecial(),
                                                       true,
                                                       sHTMLProperty,bUseForLocalization,
                                                       paramNames,paramValues);
          }
        }
      }
    }
    else
    {
      // Properties with no HTML stream mapping are recorded under the stream name "Default".
      sHTMLProperty = "Default";
    }

    if (lpdInfo == null)
    {
      // Generate the basic definification only
      lpdInfo = new LiteweightPropertyDefinition(ipiBasicInfo.getEntryCode(),
                                                 ipiBasicInfo.hasAccessSpecial(),
                                                 true,
                                                 sHTMLProperty,bUseForLocalization);
    }

    // Each key holds one entry, so a later call for the same reference replaces the earlier one.
    mLWPropertyInfo.put(sKey,lpdInfo);
  }

  public Map getRequiredPages()
  {
    return Collections.unmodifiableMap(mRequiredPages);
  }

  public void requirePage(String aPageName, String aPageClass)
  {
    mRequiredPages.put(aPageName, aPageClass);
  }


  public Map getStreamPropertiesCollection()
  {
    return mStreamPropertyCollection;
  }

  private void scanForAndNoteStreamProperties(String aInput)
        throws MalformedStreamException
  {
    int nStreamDirectiveIndex = -1;

    String sInputNormalized = aInput.toLowerCase();
    int nCurrentPos = 0;

    // The search runs on a lower-cased copy, but indexes are shared with aInput because
    // lower-casing here keeps the length; the parameter keeps its original case.
    while ((nStreamDirectiveIndex=sInputNormalized.indexOf("$stream-", nCurrentPos))!=-1)
    {
      if (mStreamProperties==null)
      {
        mStreamProperties = new HashMap();
      }

      // We found at least one

      if (sInputNormalized.regionMatches(true, nStreamDirectiveIndex, DIRECTIVE_STREAM_HANDLE, 0, DIRECTIVE_STREAM_HANDLE.length()))
      {
         mStreamProperties.put("pzInsKey",mDefinition.getString("pzInsKey"));
      }
      else if (sInputNormalized.regionMatches(true, nStreamDirectiveIndex, DIRECTIVE_STREAM_DEFINITION, 0, DIRECTIVE_STREAM_DEFINITION.length()))
      {
        // The parentheses are searched from the directive's own position, so
        // "$stream-definition(pyLabel)" records the rule's pyLabel value under "pyLabel".
        int nLeftParens = aInput.indexOf('(', nStreamDirectiveIndex);
        int nRightParens = aInput.indexOf(')', nStreamDirectiveIndex);

        if (nLeftParens==-1 || nRightParens==-1 ||  (nLeftParens>nRightParens))
        {
          throw new MalformedStreamException("Malformed $stream-directive in \""+aInput+"\"", this);
        }

        String sDirectiveParam = aInput.substring(nLeftParens+1, nRightParens);
        mStreamProperties.put(sDirectiveParam,mDefinition.getString(sDirectiveParam));
      }

      // Advancing by one character finds any later directives in the same attribute value.
      nCurrentPos = nStreamDirectiveIndex + 1;
    }
    
    addCommonStreamProperties();
  }
  
  private void addCommonStreamProperties()
  {
    if (mStreamProperties==null)
    {
      mStreamProperties = new HashMap();
    }
    
    String[][] allStreamProperties = ShowMe.getStreamProperties();

    for (int streamPropertyIdx = 0; streamPropertyIdx<allStreamProperties.length; streamPropertyIdx++)
    {
      String property = allStreamProperties[streamPropertyIdx][0];
      
      // Values already recorded by a directive are kept, so each common property is read from the
      // rule definition only once per stream.
      if (!mStreamProperties.containsKey(property))
      {
        mStreamProperties.put(property,mDefinition.getString(property));
      }
  	}
  }
  

  public String getStartingStreamPropertiesID()
  {
    return mBaseStreamPropertiesID;
  }

  public String getCurrentTag()
  {
    return mCurrentTag;
  }

  public boolean isStatCollectionEnabled()
  {
    return mCollectStats;
  }

  public int getCurrentStreamID()
  {
    return mCurrentStreamID;
  }

  private String getOldShowMeDefinition(StringMap aKeys, String aMethodCall)
  {
    final StringBuffer sbShowMeContent = StringBufferFactory.acquire(5120);
    try
    {
    String sShowMeContent ="";
    // open the stream definition named by the keys
    ClipboardPage cpShowMeDefinition=null;
    try
    {
    	// A database error drops only this ShowMe fragment; the error is logged and null is
    	// returned to the caller.
    	cpShowMeDefinition = mExecutable.getDatabase().openDefault(aKeys,true);
    }
    catch (DatabaseException aErr)
    {
      oLog.error("DatabaseException reading "+aKeys.getString("pxObjClass")+"="+aKeys.getString("pyStreamName"),aErr);
      return null;
    }

    if (cpShowMeDefinition != null)
    {
      mManager.noteInstanceUsed(cpShowMeDefinition, null);
      // The included source is wrapped in a runtime check of the named tools method, so it renders
      // only when that ShowMe mode is on.
      sbShowMeContent.append("<% if (tools." + aMethodCall + "()) { %>");
      sbShowMeContent.append(cpShowMeDefinition.getString(".pySourceStream"));
      sbShowMeContent.append("<% } %>");
      sShowMeContent =sbShowMeContent.toString();
    }

    return sShowMeContent;
    }
    finally
    {
      StringBufferFactory.release(sbShowMeContent);
    }
  }

  public String getOldShowMeJSP()
  {
    // Lookup and inline the old ShowMeJSP definition
    String sShowMeContent ="";
    HashStringMap hsmKeys = null;
    final StringBuffer sbShowMeContent = StringBufferFactory.acquire(10240);
    try
    {
          if (mEmbedOldShowMe)
          {
            final String CONST_RULE_HTML_PROPERTY = "Rule-HTML-Property";
            // Property rules get the two property ShowMe fragments in addition to the fragment
            // every rule receives.
            if (mDefinition.getString("pxObjClass").equals("Rule-HTML-Property"))
            {
              hsmKeys = new HashStringMap();
              hsmKeys.putString("pxObjClass", CONST_RULE_HTML_PROPERTY);
              hsmKeys.putString("pyStreamName","ShowProperty-InsertJSP");
              sbShowMeContent.append(getOldShowMeDefinition(hsmKeys, "includeShowProperty"));
              hsmKeys.clear();
              hsmKeys.putString("pxObjClass", CONST_RULE_HTML_PROPERTY);
              hsmKeys.putString("pyStreamName","ShowDeclarativeProperty-InsertJSP");
              sbShowMeContent.append(getOldShowMeDefinition(hsmKeys, "includeShowDeclarativeProperty"));
            }

            if (hsmKeys == null)
            {
              hsmKeys = new HashStringMap();
            }
            else
            {
              hsmKeys.clear();
            }

            final String CONST_RULE_HTML_FRAGMENT = "Rule-HTML-Fragment";
            hsmKeys.putString("pxObjClass", CONST_RULE_HTML_FRAGMENT);
            hsmKeys.putString("pyStreamName", "ShowMe-InsertJSP");
            sbShowMeContent.append(getOldShowMeDefinition(hsmKeys, "includeShowMe"));

            if (sbShowMeContent.length() != 0)
            {
              sShowMeContent = sbShowMeContent.toString();
            }
            else
            {
              sShowMeContent ="";
            }
          }

          return sShowMeContent;
    }
    finally
    {
      StringBufferFactory.release(sbShowMeContent);
    }
  }

  public boolean isInliningAllowed()
  {
    return mAttemptInlining;
  }

  public String getUniqueID(String aPrefix)
  {
    return mManager.getUniqueID(aPrefix);
  }
}
