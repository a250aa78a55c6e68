package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
**  ITagHandler implementation responsible for
**  handling the "reference" and "r" tag.
**
**  Supported attributes:
**
**      "name" - Reference to the property to include [ required ]
**      "format" - Name of the stream to include [ optional ]
**      "mode" - mode either "display" or "input" [ optional ]
**
*/
public class ReferenceTagHandler implements ITagHandler
 {

  private static final LogHelper oLog = new LogHelper(ReferenceTagHandler.class);

  /** CVS Copyright notice. */
  public static final String COPYRIGHT = "Copyright (c) 2003 " +
                                         " Example Software Ltd.";

  /** CVS File version. */
  public static final String VERSION = ModuleVersion.register("$Id: ReferenceTagHandler.java,v 1.8 2006/12/18 18:39:06 devuser Exp $");

  private JSPTagProcessor mProcessor = null;
  private boolean mInlineHTMLProps = false;

  private static final String ATTRIBUTE_NAME_LONG = "name";
  private static final String ATTRIBUTE_NAME_SHORT = "n";
  private static final String ATTRIBUTE_FORMAT_LONG = "format";
  private static final String ATTRIBUTE_FORMAT_SHORT = "f";
  private static final String ATTRIBUTE_MODE_LONG = "mode";
  private static final String ATTRIBUTE_MODE_SHORT = "m";
  private static final String MODE_DISPLAY = "display";
  private static final String MODE_INPUT = "input";

  private ArrayList mRulesIncluded = null;
  private ArrayList mWrongAPIRules = null;

  private int mTotalTags = 0; // includes multiple instances in *the same* stream
  private int mUnhandledDueToStyle = 0;
  private int mTotalFailedDueToAPI = 0;

  /**
  **  Creates a handler for the given processor.
  */
  public ReferenceTagHandler(JSPTagProcessor aProcessor, boolean aEnableHTMLPropertyInlining)
   {
    mProcessor = aProcessor;
    mInlineHTMLProps = aEnableHTMLPropertyInlining;
  }

  /** @see ITagHandler::getName */
  public String getName()
   {
    return "reference";
  }

  /** @see ITagHandler::getShortName */
  public String getShortName()
   {
    return "r";
  }

  /** @see ITagHandler::handleStartTag */
  public boolean handleStartTag(HashMap aAttributes)
    throws MalformedStreamException
   {
    mTotalTags++;
    mUnhandledDueToStyle++;
    return true;
  }

  /** @see ITagHandler::handleEndTag */
  public boolean handleEndTag(HashMap aAttributes)
    throws MalformedStreamException
   {
    return true;
  }

  /** @see ITagHandler::handleEmptyElementTag */
  public boolean handleEmptyElementTag(HashMap aAttributes)
    throws MalformedStreamException
   {


    if (aAttributes == null)
     {
      throw new MalformedStreamException("No attributes specified", mProcessor);
    }

    // if both short and long name are specified, then long name takes precedence
    String sName = (String)aAttributes.get(ATTRIBUTE_NAME_LONG);
    if (sName == null)
     {
      sName = (String)aAttributes.get(ATTRIBUTE_NAME_SHORT);
      if (sName == null)
       {
        throw new MalformedStreamException("No \"name\" attribute specified.", mProcessor);
      }
    }

    String sFormat = (String)aAttributes.get(ATTRIBUTE_FORMAT_LONG);
    if (sFormat == null)
     {
      sFormat = (String)aAttributes.get(ATTRIBUTE_FORMAT_SHORT);
    }

    String sMode = (String)aAttributes.get(ATTRIBUTE_MODE_LONG);
    if (sMode == null)
     {
      sMode = (String)aAttributes.get(ATTRIBUTE_MODE_SHORT);
      if (sMode == null)
       {
        // When no mode is given, display mode is assumed.
        sMode = MODE_DISPLAY;
      }
    }

    // Counted here as well as in handleStartTag, so each tag is counted once whichever form it
    // takes.
    mTotalTags++;

    Object[] objPropInfo = ObjectArrayFactory.acquire(3);
    mProcessor.resolveReference(sName, objPropInfo);

    ClassInfo ciPropDefinedOn = (ClassInfo)objPropInfo[0];
    String sPropertyName = (String)objPropInfo[1];
    ObjectArrayFactory.release(objPropInfo);

    if ((sPropertyName == null) && (ciPropDefinedOn == null))
     {
      return true;    // nothing stream inlinable
    }
    
    if (ciPropDefinedOn == null) {
      return true;
    }

    // The property is recorded with a null base context before the inlining checks, so it counts
    // as a dependency even when it is not inlined.
    mProcessor.collectLightweightPropertyInfo(null, sName, ciPropDefinedOn, sPropertyName, false);

    // We need to check certain tag properties for
    // opt-outs. If any is not present, we can't optimize
    // virtually at all, so we forget about it
    if (mInlineHTMLProps && mProcessor.isInliningAllowed())
     {
      if (mProcessor.isStatCollectionEnabled() && (mRulesIncluded == null))
       {
        mRulesIncluded = new ArrayList();
        mWrongAPIRules = new ArrayList();
      }
      // Mode is compared ignoring case; any value other than display or input leaves the tag to be
      // handled at run time.
      sMode = sMode.toLowerCase();
      if (!(sMode.equals(MODE_DISPLAY) || sMode.equals(MODE_INPUT)))
       {
        return true;
      }

      boolean bIsModeInput = sMode.equals(MODE_INPUT);

      ClipboardPage cpHTMLPropDef = null;

      // !!!!!!!!!!!!!!!!!!!!!!!
      // WARNING: OPTIMIZATION ASSUMPTION ALERT
      // =======================================
      // If a stream has no format, we HAVE to
      // verify if this property has a local
      // rule or not. If it is a local stream,
      // we can't match the streams'
      // resolutions when we inline and we'd
      // end up with inconsistent information
      if (sFormat == null)
       {
        // search for a local rule in the dictionary
        sFormat = ((DictionaryImpl)mProcessor.getExecutable().getDictionary())
                          .getStreamName(ciPropDefinedOn.getClassName(), sPropertyName);

        // If the dictionary gives no stream name, fall back to "Default"
        if ((sFormat == null) || (sFormat.length() == 0)) {
          sFormat = "Default";
        }

        // in any case, check for there being a client-side stream override
        if (((DictionaryImpl)mProcessor.getExecutable().getDictionary())
                  .hasOverridingDefinition(ciPropDefinedOn, sPropertyName))
         {
          return true;
        }
      }

      // Ascertain which stream we will be inlining
      HashStringMap hsmKeys = new HashStringMap();
      hsmKeys.putString("pxObjClass", "Rule-HTML-Property");
      hsmKeys.putString("pyStreamName", sFormat);

      try
       {
        RuleResolutionCandidates rrcResults = ((PegaDatabase)mProcessor.getExecutable().getThread().getDatabase()).openAllVersionsWithStats(hsmKeys);
        Collection colRules = (Collection)rrcResults.getCandidates();

        // Only inline when exactly one candidate exists
        if ((colRules.size() == 0) || (colRules.size() > 1)) {
          return true;
        }

        cpHTMLPropDef = (ClipboardPage)mProcessor.getExecutable().getDatabase().open(hsmKeys, true);

      }
      catch (DatabaseException dbEx)
       {
        oLog.error("Database Error while performing JSP inlining", dbEx);
        // Database failures are logged and then rethrown as malformed-stream errors, which stop
        // generation instead of silently skipping the tag.
        throw new MalformedStreamException("Database Error while performing JSP inlining", dbEx);
      }

      // check that the JSP API is good for the rule
      mProcessor.notePropertyUsed(ciPropDefinedOn.getClassName(), sPropertyName);
      // Only rules that use the JSP API can be inlined; any other rule is counted as an API
      // mismatch and left unchanged.
      if (!(JSPTagProcessor.isJSPRule(cpHTMLPropDef)))
       {
        mTotalFailedDueToAPI++;
        if (mWrongAPIRules != null) {
          mWrongAPIRules.add(cpHTMLPropDef.getString("pzInsKey"));
        }

        return true;
      }

      // All is good so far, we can do this inlining.
      String sInlineOutput;
      try {
        sInlineOutput = mProcessor.inline(cpHTMLPropDef, ciPropDefinedOn);
      } catch (MalformedStreamException msEx) {
        oLog.error((new StringBuffer())
                                            .append("Error while attempting to inline ")
                                            .append(cpHTMLPropDef.getString("pzInsKey"))
                                            .append(" in the stream for ")
                                            .append(mProcessor.getRuleDefinition().getString("pzInsKey"))
                                            .toString());
        return true;
      }

      // stats purposes
      if (mRulesIncluded != null) {
        mRulesIncluded.add(cpHTMLPropDef.getString("pzInsKey"));
      }

      // now, inject things into our context
      mProcessor.mergePagesAndClasses(cpHTMLPropDef);

      mProcessor.noteInstanceUsed(cpHTMLPropDef);

      // set the active property (and input mode) around the inlined stream
      mProcessor.appendToStream(
          (new StringBuffer())
            .append("<% { ClipboardProperty propPrevActive")
            .append(mProcessor.getCurrentStreamID())
            .append(" = tools.putActive(tools.getPrimaryPage().getProperty(\"")
            .append(sName)
            .append("\")); ")
            .toString()
      );

      // The input-mode flag is saved before it is forced to true, so the matching restore at the
      // end of the block can put back the earlier value.
      if (bIsModeInput)
       {
        mProcessor.appendToStream(
            (new StringBuffer())
              .append("boolean bPrevInputMode")
              .append(mProcessor.getCurrentStreamID())
              .append(" = tools.useModeInput(); ")
              .toString()
        );
        mProcessor.appendToStream("tools.setModeInput(true); ");
      }
      mProcessor.appendToStream("%>");
      mProcessor.appendDirectlyToStream(sInlineOutput);


      // before completing, add in "Show Me" stuff,
      // except for internal streams, which get no show me tags

      if (!"Internal".equals(mProcessor.getRuleDefinition().getStringIfPresent("pyMethodStatus")))
       {
        mProcessor.appendDirectlyToStream(ShowMe.oProperty.getInlinedShowMe(cpHTMLPropDef, mProcessor));
        mProcessor.appendDirectlyToStream(ShowMe.oDeclarative.getInlinedShowMe(cpHTMLPropDef, mProcessor));
      }

      // restore the previous active property and input mode
      mProcessor.appendToStream("<%");
      if (bIsModeInput) {
        mProcessor.appendToStream((new StringBuffer())
                                  .append("tools.setModeInput(bPrevInputMode")
                                  .append(mProcessor.getCurrentStreamID())
                                  .append("); ")
                                  .toString());
      }

      mProcessor.appendToStream((new StringBuffer())
                                  .append("tools.putActive(propPrevActive")
                                  .append(mProcessor.getCurrentStreamID())
                                  .append("); } %>")
                                  .toString());

      return false;    // END TAG PROCESSING
    }
    else
     {
      return true;
    }
  }

  /** @see ITagHandler::reset */
  public void reset()
   {
    mTotalTags = 0;
    mUnhandledDueToStyle = 0;
    mTotalFailedDueToAPI = 0;
    mRulesIncluded = null;
    mWrongAPIRules = null;
  }

  /* @see ITagHandler::writeStatsToLog */
  public void writeStatsToLog()
   {
    oLog.infoForced("[pega:reference]");
    oLog.infoForced((new StringBuffer()).append("\tInlining Enabled: ").append(mInlineHTMLProps).toString());
    oLog.infoForced((new StringBuffer()).append("\tTotal Tags: ").append(mTotalTags).toString());
    oLog.infoForced((new StringBuffer()).append("\tUnhandled Due To Style: ").append(mUnhandledDueToStyle).toString());
    oLog.infoForced((new StringBuffer()).append("\tInlining Failed Due To API Mismatch: ").append(mTotalFailedDueToAPI).toString());

    oLog.infoForced("\tRules Inlined: ");
    if (mRulesIncluded != null)
     {
      for (int i = 0; i < mRulesIncluded.size(); i++) {
        oLog.infoForced((new StringBuffer()).append("\t\t").append((String)mRulesIncluded.get(i)).toString());
      }
    }

    if (mWrongAPIRules != null)
     {
      for (int i = 0; i < mWrongAPIRules.size(); i++) {
        oLog.infoForced((new StringBuffer()).append("\t\t").append((String)mWrongAPIRules.get(i)).toString());
      }
    }

  }

}
