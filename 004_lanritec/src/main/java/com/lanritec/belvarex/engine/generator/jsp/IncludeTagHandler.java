package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.generator.StreamTools;
import com.lanritec.belvarex.engine.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This tag does an embedded include
 */
public class IncludeTagHandler implements ITagHandler {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion
      .register("$Id: IncludeTagHandler.java,v 1.18 2007/04/02 19:49:14 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(IncludeTagHandler.class);

  private static final String ATTRIBUTE_NAME = "name";

  private static final String ATTRIBUTE_TYPE = "type";

  private static final String ATTRIBUTE_REFERENCE = "ref";

  private static final String ATTRIBUTE_INLINE = "inline";

  private static final String ATTRIBUTE_MODE = "mode";

  /**
   * Passing this value as the maximum depth disables the include depth check.
   */
  private static final int NO_MAX_DEPTH = -1;

  private JSPTagProcessor mProcessor;

  /**
   * The current nesting depth of inlines in progress. Every path after the increment must
   * decrement before returning.
   */
  private int mCurrentDepth;

  private int mMaxDepthAllowed;

  private int mMaxDepthHit;

  private int mUnhandledDueToTagStyle = 0;

  private int mTotalTags = 0;

  private int mTotalFailedDueToAPI = 0;

  /**
   * Stays null unless stats are enabled. Each use checks for null rather than checking the stats
   * flag again.
   */
  private ArrayList mRulesIncluded = null;

  private ArrayList mWrongAPIRules = null;

  public IncludeTagHandler(JSPTagProcessor aProcessor, int aMaxDepth) {
    mProcessor = aProcessor;

    mCurrentDepth = 0;
    mMaxDepthAllowed = aMaxDepth;
    mMaxDepthHit = 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#getName()
   */
  public String getName() {
    return "include";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#getShortName()
   */
  public String getShortName() {
    // No short name
    return null;
  }

  /**
   * Only empty-element include tags are inlined. A start/end pair is counted here and left in the
   * stream unchanged.
   */
  public boolean handleStartTag(HashMap aAttributes) throws MalformedStreamException {
    // Only empty-element include tags are inlined; count this one as unhandled
    mTotalTags++;
    mUnhandledDueToTagStyle++;

    return true;
  }

  public boolean handleEndTag(HashMap aAttributes) throws MalformedStreamException {
    // Nothing to do for the end tag
    return true;
  }

  /**
   * Returns false only when the included rule's stream was appended in place of this tag. Every
   * other exit keeps the tag for runtime handling.
   */
  public boolean handleEmptyElementTag(HashMap aAttributes) throws MalformedStreamException {
    // If no attributes, this should never have reached this handling method
    if (aAttributes == null) {
      throw new MalformedStreamException("Missing attributes to include tag", mProcessor);
    }

    // If mode tag, no inlining, so don't include
    String mode = (String) aAttributes.get(ATTRIBUTE_MODE);
    // A mode attribute, a ref attribute or a JSP-expression type all need runtime evaluation, so
    // these tags are left as they are. These checks come before the name check, so such tags need
    // no name.
    if (mode != null) {
      return true;
    }

    String sName = (String) aAttributes.get(ATTRIBUTE_NAME);
    String streamClass = (String) aAttributes.get(ATTRIBUTE_TYPE);
    String sRef = (String) aAttributes.get(ATTRIBUTE_REFERENCE);
    String inline = (String) aAttributes.get(ATTRIBUTE_INLINE);

    // If reference, no inlining, so don't include
    if (sRef != null) {
      return true;
    }

    // If the stream class part of the name is actually a JSP expression, this
    // could require evaluation so... don't do that while streaming!
    if (DefaultTagHandler.isJSPExpression(streamClass)) {
      return true;
    }

    if (sName == null) {
      throw new MalformedStreamException("Include tag lacks the \"name\" attribute", mProcessor);
    }

    // If include expressly forbidden, leave
    if ("false".equals(inline)) {
      return true;
    }

    // Counted only once the tag is an inlining candidate. Tags skipped above are not included.
    mTotalTags++;

    // Check if inlining is allowed at this point
    if (!mProcessor.isInliningAllowed()) {
      return true;
    }

    // If in stats mode build the lists of included rules
    if (mProcessor.isStatCollectionEnabled() && mRulesIncluded == null) {
      mRulesIncluded = new ArrayList();
      mWrongAPIRules = new ArrayList();
    }

    // Use these steps to access appropriate inner rule instance:
    // - Process the type field
    // - Add containing class as pseudo-key
    ClipboardPage cpIncludeRule = null;

    // The class code of the rule being processed selects how an abbreviated type value is
    // expanded.
    int nClassCode = StreamTools.assignClassCode(ClassDefinitionImpl
        .getClass(mProcessor.getRuleDefinition().getString("pxObjClass")));

    // Check for abbreviation
    streamClass = StreamTools.assignType(streamClass, nClassCode);

    // Determine the current class context
    String sCurrentClassContext = mProcessor.getCurrentStepPageClass() != null ? mProcessor
        .getCurrentStepPageClass().getClassName() : null;
    // Rule lookup needs a class key even when no step page class is known.
    if (sCurrentClassContext == null) {
      // Need some class name context (even if nothing matches)
      sCurrentClassContext = "@baseclass";
    }

    // Check whether pyClassName is a key property on the included object ...
    ClassDefinition cdIncudedObject = mProcessor.getExecutable().getDatabase()
        .getClassDef(streamClass);
    List lstKeys = cdIncudedObject.getKeyPropertyList();

    // When the included type is keyed by class name, resolution depends on context. Inlining is
    // skipped if the current context is a strict descendant of the original rule class, because a
    // more specific rule could resolve there at runtime.
    if (lstKeys.contains("pyClassName")) {
      // Looks like included object has pyClassName as a key so...
      ClassInfo ciRuleClass = mProcessor.getOriginalStepPageClass();

      if (ciRuleClass == null) {
        return true;
      }

      // If the current context is a descendant of the rule's class, we can't inline
      if (!ciRuleClass.getClassName().equals(sCurrentClassContext) &&
          ciRuleClass.isAncestorOf(sCurrentClassContext)) {
        return true;
      }

    }

    // Some rule types carry a type suffix in the name
    String suffixProperty = null;
    String suffix = null;

    // For these types the name has the form "stream.suffix". For example, "Foo.bar" gives the
    // stream name "Foo" and the suffix "bar" under the suffix property. If there is no '.', the
    // tag is not inlined.
    if (streamClass.equals("Rule-Obj-XML")) {
      suffixProperty = "pyXMLType";
    } else {
      if (streamClass.equals("Rule-Corr-Fragment") ||
          streamClass.equals("Rule-Obj-Corr")) {
        suffixProperty = "pyCorrType";
      }
    }

    if (suffixProperty != null) {
      int nXMLTypeSepIndex = sName.indexOf('.');

      if (nXMLTypeSepIndex == -1) {
        return true;
      }

      // The part after the separator is the suffix key value
      suffix = sName.substring(nXMLTypeSepIndex + 1);

      // The part before the separator is the stream name
      sName = sName.substring(0, nXMLTypeSepIndex);
    }

    // Build the pseudo-key
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass", streamClass);
    hsmKeys.putString("pyStreamName", sName);
    hsmKeys.putString("pyClassName", sCurrentClassContext);

    if (suffixProperty != null) {
      hsmKeys.putString(suffixProperty, suffix);
    }

    // Open the rule using this pseudo key
    try {
      // Lists every resolution candidate first, so inlining happens only when resolution is
      // unambiguous.
      RuleResolutionCandidates rrcResults = ((PegaDatabase) mProcessor.getExecutable().getThread()
          .getDatabase()).openAllVersionsWithStats(hsmKeys);
      RuleResolutionStatistics rrStats = rrcResults.getStats();

      // #1 If candidates are not all defined on a single class, do not link!
      if (!rrStats.wereCandidatesDefinedOnSingleClass()) {
        return true;
      }

      // #2 Make sure there is only one hit
      Collection colRules = rrcResults.getCandidates();

      // Zero or several candidates mean the rule picked at runtime could differ, so the tag is
      // left for runtime handling.
      if (colRules.size() == 0 || colRules.size() > 1) {
        return true;
      }

      // Database failures are logged and the tag is kept, so one unresolvable include does not
      // stop the whole stream.
      cpIncludeRule = mProcessor.getExecutable().getThread().getDatabase().open(hsmKeys, true);

    } catch (DatabaseException dbEx) {
      // failed to instantiate the rule... dont throw an error... just return
      oLog.warn("Database exception thrown while tryin to retrieve instance: " + hsmKeys.toString()
          + " " + dbEx.toString());
      return true;
    }

    // Check for a valid rule
    if (cpIncludeRule == null) {
      return true;
    }

    // check to see if its a JSP Rule
    if (JSPTagProcessor.isJSPRule(cpIncludeRule) == false) {
      // A rule found but not of the JSP kind cannot be inlined. It is counted, and its key is
      // listed when stats are on.
      mTotalFailedDueToAPI++;

      if (mWrongAPIRules != null) {
        mWrongAPIRules.add(cpIncludeRule.getString("pzInsKey"));
      }

      return true;
    }

    // At this point we can commit to including the rule, assuming
    // not to exceed recursion levels
    mCurrentDepth++;

    // Past the limit, the depth just added is undone before returning. This keeps the counter
    // balanced for enclosing includes.
    if (mMaxDepthAllowed != NO_MAX_DEPTH && mCurrentDepth > mMaxDepthAllowed) {
      // Pass on inlining this tag
      mCurrentDepth--;
      return true;
    }

    if (mCurrentDepth > mMaxDepthHit) {
      mMaxDepthHit = mCurrentDepth;
    }

    // Prevent a rule from inlining itself
    if (mProcessor.getRuleDefinition().getString("pzInsKey")
        .equalsIgnoreCase(cpIncludeRule.getString("pzInsKey"))) {
      // This exit also undoes the depth increment, so no recursion into itself happens at any
      // depth.
      mCurrentDepth--;
      return true;
    }

    // Process any included rule stream as though it were found at this point
    // in the parent rule's stream
    String sResult = null;
    IncludedRule includedRuleInfo = null;

    try {
      // Add stats info now in case we recursively come back through
      if (mRulesIncluded != null) {
        // Recorded before inlining so that nested includes are listed after their parent, in depth
        // order.
        includedRuleInfo = new IncludedRule(cpIncludeRule.getString("pzInsKey"), mCurrentDepth);
        mRulesIncluded.add(includedRuleInfo);
      }

      // Inlining may re-enter this handler for nested includes, which is why the depth counter is
      // shared.
      sResult = mProcessor.inline(cpIncludeRule, mProcessor.getCurrentStepPageClass());

    } catch (MalformedStreamException msEx) {
      // Contained rule is malformed... choose to not include the rule
      oLog
          .error("Error while attempting to inline " + cpIncludeRule.getString("pzInsKey")
              + " in the stream for " + mProcessor.getRuleDefinition().getString("pzInsKey"));

      // A malformed included rule is logged and skipped, with the depth restored.
      mCurrentDepth--;
      return true;
    }

    // Add the size of our included tag if we are collecting stats
    if (mRulesIncluded != null) {
      // Guarded by the same null check as the entry added above, so the entry is never null here.
      includedRuleInfo.mLineCount = countLines(sResult);
    }

    // Record the instance with the parent rule
    mProcessor.noteInstanceUsed(cpIncludeRule);

    // Append the result for this tag
    mProcessor.appendDirectlyToStream(sResult);

    // Add a ShowMe for rules other than XML & Internal-only Rules
    if (cpIncludeRule.getClassName().equals("Rule-Obj-XML") == false &&
        "Internal".equals(cpIncludeRule.getStringIfPresent("pyMethodStatus")) == false) {
      mProcessor.appendDirectlyToStream(ShowMe.oInsert.getInlinedShowMe(cpIncludeRule, mProcessor));
    }

    // Restore state
    mCurrentDepth--;

    // This tag should now be removed
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#reset()
   */
  public void reset() {
    // Clears the per-run stats and the lists. Lists are rebuilt only if stats are enabled again.
    mMaxDepthHit = 0;
    mUnhandledDueToTagStyle = 0;

    mTotalFailedDueToAPI = 0;
    mRulesIncluded = null;
    mWrongAPIRules = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#writeStatsToLog()
   */
  public void writeStatsToLog() {
    oLog.infoForced("[pega:include]");
    oLog
        .infoForced("\tMaximum Include Depth Allowed: "
            + (mMaxDepthAllowed != NO_MAX_DEPTH ? Integer.toString(mMaxDepthAllowed) : "(no limit)"));
    oLog.infoForced("\tMaximum Include Depth Reached: " + mMaxDepthHit);
    oLog.infoForced("\tUnhandled Include Tags (Not Empty Element): " + mUnhandledDueToTagStyle);
    oLog.infoForced("\tInline Failures Due to API Mismatch: " + mTotalFailedDueToAPI);

    oLog.infoForced("\tInlined Rules:");
    if (mRulesIncluded != null) {
      for (int i = 0; i < mRulesIncluded.size(); i++) {
        StringBuffer msg = StringBufferFactory.acquire();
        IncludedRule rule = (IncludedRule) mRulesIncluded.get(i);

        msg.append("\t\t");
        // Indents by one dash per depth level. For example, depth 2 prints "\t\t-->key".
        for (int depth = 0; depth < rule.mDepth; depth++) {
          msg.append("-");
        }

        msg.append(">").append(rule.mHandle).append("\t").append(rule.mLineCount).append(" lines");

        oLog.infoForced(StringBufferFactory.exchangeForString(msg));
      }
    }

    oLog.infoForced("\tRules That Failed To Inline Due to API Mismatch:");
    if (mWrongAPIRules != null) {
      for (int i = 0; i < mWrongAPIRules.size(); i++) {
        oLog.infoForced("\t\t" + (String) mWrongAPIRules.get(i));
      }
    }
  }

  /************************************************************************
   * Utility Methods
   */

  /**
   * Count lines
   */
  private static int countLines(String aCode) {
    // Counts non-empty lines only, because consecutive newlines form no token. For example,
    // "a\n\nb" gives 2.
    StringTokenizer tokenizer = new StringTokenizer(aCode, "\n");
    return tokenizer.countTokens();
  }

  /************************************************************************
   * Private Helper Classes
   */

  private static final class IncludedRule {

    final String mHandle;

    /**
     * Stays -1 if inlining threw before a line count was set.
     */
    int mLineCount = -1;

    final int mDepth;

    IncludedRule(String aHandle, int aDepth) {
      mHandle = aHandle;
      mDepth = aDepth;
    }
  }
}
