package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.priv.parsing.RegExpUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * <b>Rule-Parse-Normalizer Step Method</b>
 */
public class MethodTextNormalize implements ExecuteStepMethod {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

  /* $Id: MethodTextNormalize.java 0 2019-10-10 14:59:03Z - $ */
  public static final String VERSION = ModuleVersion.register("$Id: MethodTextNormalize.java 0 2019-10-10 14:59:03Z - $");

  /**
   * Execute the Normalize method.  Generates code that normalizes the Source
   * text with the named Rule-Parse-Normalize rule and stores the result in the
   * Target property, or back into the Source property if no Target is given.
   *
   * @param aContext the context of the execution step method being executed
   */
  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext) {
    // Unlike MethodTextInfer, this availability check runs before parameter validation, so it
    // throws even while editing.
    if (!InferHelper.isFreeTextAvailable())
    {
      throw new UnresolvedAssemblyError("Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");
    }
    // when editing, validate the required method parameters; stop if they are not valid
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
      return;
    }
    ClipboardProperty propRuleParseNormalize = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Name");
    ClipboardProperty propSourcePropertyName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Source");
    ClipboardProperty propTargetPropertyName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Target");

    // This flag records whether a key was supplied. In editing mode, execution continues past a
    // missing key, with the flag false.
    boolean isParseRuleSpecified = true;
    // verify validity of Rule-Parse-Normalize Key
    if (propRuleParseNormalize == null || propRuleParseNormalize.isEmpty() || !propRuleParseNormalize.isScalar()) {
      isParseRuleSpecified = false;
      // invalid key
      if (propRuleParseNormalize != null) {
        propRuleParseNormalize.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRule-Parse-Normalize Key Not Specified");
      }

      if(!aContext.mFUA.isEditing())
      {
        aContext.mFUA.addCode("/* Invalid Rule-Parse-Normalize Key */\n");
        aContext.mFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
        aContext.mFUA.addCode("\"The Rule-Parse-Normalize key was not specified.\"");
        aContext.mFUA.addCode(");\n");
        return;
      }
    }
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass", "Rule-Parse-Normalize");
    String parseNormalizeInstanceName = propRuleParseNormalize == null ? "" : propRuleParseNormalize.getStringValue();
    hsmKeys.putString("pyRuleName", parseNormalizeInstanceName);
    // The keys use the step page's class at assembly time. MethodTextInfer uses the run-time class
    // instead.
    hsmKeys.putString("pyClassName", aContext.mFUA.getStepPage().getClassName());

    ClipboardPage rulePage = null;
    if (isParseRuleSpecified)
    {
      // open the Rule-Parse-Normalize
      try {
        // A DatabaseException does not fail assembly. It turns into generated code that throws
        // when the step runs, with the keys and the message embedded.
        rulePage = aContext.mFUA.getThread().getDatabase().open(hsmKeys, true);
      } catch (DatabaseException dbEx) {
        aContext.mFUA.addCode("/* Unable to open Rule-Parse-Normalize! */\n");
        aContext.mFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
        aContext.mFUA.addCode("\"Unable to open Rule-Parse-Normalize ");
        aContext.mFUA.addCode(hsmKeys.toString());
        aContext.mFUA.addCode(" due to ");
        aContext.mFUA.addCode(dbEx.getMessage()).append("\"");
        aContext.mFUA.addCode(");\n");
        return;
      }
    }
    // make a note on the assembly for dependency calc
    aContext.mFUA.noteInstanceUsed(rulePage == null ? hsmKeys : rulePage, aContext.mFUA.getStepPage());

    // Code is generated only when the rule page opened. A missing rule produces only an editing
    // message, and the step generates nothing.
    if (rulePage != null) {
      String parseNormalize = getCodeForParseNormalize(rulePage);

      // now give it a source string
      CodeGenerator sourceGeneratedCode = aContext.mFUA.getJavaForExpression(propSourcePropertyName.getStringValue(), propSourcePropertyName, (CodeGenerator)aContext.mFUA.getStringCodeGenerator(), false,
                                                                         (null != propTargetPropertyName && !propTargetPropertyName.isEmpty()));
      aContext.mFUA.addCode("String sSource = ");
      aContext.mFUA.addCode(sourceGeneratedCode.getTertiary());
      aContext.mFUA.addCode(";\n");

      aContext.mFUA.addCode(parseNormalize);

      // Create a dummy local property based on the code variable name and hook the code variable to that,
      // so we can use the target's generated set code
      ClipboardProperty localParams = aContext.mFUA.getLocalParameters();

      // A temporary "sOutput" String local parameter is inserted at position 1, so that
      // "local.sOutput" resolves when the property-set code is generated.
      ClipboardPage localParamPage = aContext.mFUA.getThread().createPage("Embed-MethodParams", "dummylocalPage");
      localParamPage.putString("pyParametersParamName", "sOutput");
      localParamPage.putString("pyParametersParamType", "String");
      // This entry must be removed again after generating the set code; otherwise the dummy
      // parameter would stay in the activity's local parameter list.
      localParams.add(1, localParamPage);

      ClipboardProperty rhs = localParamPage.getProperty(".dummy");
      rhs.setValue("local.sOutput");

      if(null != propTargetPropertyName && !propTargetPropertyName.isEmpty()) {
        // With no Target, the normalized text overwrites the Source property.
        aContext.mFUA.addCode(aContext.mFUA.generateJavaForPropertySet(propTargetPropertyName, rhs));
      } else {
        aContext.mFUA.addCode(aContext.mFUA.generateJavaForPropertySet(propSourcePropertyName, rhs));
      }
      // Remove local parameter
      localParams.remove(1);
      localParamPage.removeFromClipboard();
      rhs.removeFromClipboard();

      // This validation happens only after a successful open, so references to rules that do not
      // exist are reported by the else branch instead.
      if (aContext.mFUA.isEditing())
      {
        StringMap instancekeys = new HashStringMap();
        instancekeys.putString("pxObjClass", "Rule-Parse-Normalize");
        instancekeys.putString("pyRuleName", parseNormalizeInstanceName);
        ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, propRuleParseNormalize, parseNormalizeInstanceName);
      }
    }
    else if (isParseRuleSpecified)
    {
      // null == rulePage
      propRuleParseNormalize.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRule-Parse-Normalize Instance Does Not Exit\t" + parseNormalizeInstanceName);
    }
  }

  /**
   * Build the Java code that normalizes sSource into sOutput as the rule describes.
   * @param aRulePage Normalize rule page
   * @return String
   */
  private static String getCodeForParseNormalize(ClipboardPage aRulePage) {
    // build code to do the work
    StringBuilder codeBuf = StringBuilderFactory.acquire(1024);

    // A rule with pyReplaceList uses per-entry search and replace plus clean-up options. Any other
    // rule uses pySearchList with a single replacement string.
    if (aRulePage.containsKey("pyReplaceList")) {
      /**
       * Rule with a replace list and removal / case options
       */
      // Start with the value of sSource as provided to the Normalize method
      codeBuf.append("String sOutput = sSource;\n");
      // append code for each replacement string
      ClipboardProperty replaceList = aRulePage.getProperty("pyReplaceList");
      // Clipboard lists are 1-based, so i runs from 1 to size. The replacements are applied in
      // list order, so an earlier replacement can feed a later one.
      for (int i = 1; i <= replaceList.size(); i++) {
        ClipboardPage replacePage = replaceList.getPageValue(i);
        StringBuilder searchStringBuf = StringBuilderFactory.acquire();
        searchStringBuf.append(StringUtils.stripQuotes(replacePage.getString("pySearchString")));
        // Regex escaping must come before Java-string escaping: the text becomes a regex, which is
        // then placed inside a Java literal in the generated code.
        RegExpUtils.escapeRegExpCharacters(searchStringBuf);
        RegExpUtils.escapeJavaStringCharacters(searchStringBuf);
        String searchString = StringBuilderFactory.exchangeForString(searchStringBuf);
        StringBuilder replaceStringBuf = StringBuilderFactory.acquire();
        replaceStringBuf.append(StringUtils.stripQuotes(replacePage.getString("pyReplaceString")));
        RegExpUtils.escapeReplacementCharacters(replaceStringBuf);
        RegExpUtils.escapeJavaStringCharacters(replaceStringBuf);
        String replaceString = StringBuilderFactory.exchangeForString(replaceStringBuf);
        boolean wholeWordOnly = replacePage.getBoolean("pyWholeWordOnly");
        boolean caseInsensitive = replacePage.getBoolean("pyCaseInsensitive");
        codeBuf.append("sOutput = sOutput.replaceAll(\"");
        if (caseInsensitive) {
          // (?ui) enables Unicode-aware case-insensitive matching for the rest of the pattern.
          codeBuf.append("(?ui)");
        }
        if (wholeWordOnly) {
          // Four backslashes here become two in the generated source, and those become a regex \b
          // at run time.
          codeBuf.append("\\\\b");
        }
        codeBuf.append(searchString);
        if (wholeWordOnly) {
          codeBuf.append("\\\\b");
        }
        codeBuf.append("\", \"").append(replaceString).append("\");\n");
      }

      // Build code for removing spaces, digits, layout characters and punctuation

      boolean removeLeadingSpaces = aRulePage.getBoolean("pyRemoveLeadingSpaces");
      boolean removeTrailingSpaces = aRulePage.getBoolean("pyRemoveTrailingSpaces");
      boolean removeInterWordSpaces = aRulePage.getBoolean("pyRemoveInterWordSpaces");
      // Spaces are removed in one character class only when all three space options are set. Any
      // subset is handled by the anchored pattern further down.
      boolean removeAllSpaces = removeLeadingSpaces &&
                                removeTrailingSpaces &&
                                removeInterWordSpaces;
      boolean removeDigits =
          aRulePage.getBoolean("pyRemoveDigits");
      boolean removeLayoutChars = aRulePage.getBoolean("pyRemoveLayoutChars");
      boolean removePunctuation =  aRulePage.getBoolean("pyRemovePunctuation");

      // All removal options are combined into a single replaceAll. For example, digits plus
      // punctuation gives "[\\d]|[^\\w\\s]".
      if (removeAllSpaces || removeDigits || removeLayoutChars || removePunctuation) {
        codeBuf.append("sOutput = sOutput.replaceAll(\"");         // sOutput = sOutput.replaceAll("
        if (removeAllSpaces || removeDigits || removeLayoutChars) {
          codeBuf.append("[");              // [
          if (removeAllSpaces) {
            codeBuf.append(" ");
          }
          if (removeDigits) {
            codeBuf.append("\\\\d");
          }
          if (removeLayoutChars) {
            codeBuf.append("\\\\t\\\\n\\\\r");
          }
          codeBuf.append("]");             // ]
        }
        if (removePunctuation) {
          if (removeAllSpaces || removeDigits || removeLayoutChars) {
            codeBuf.append("|");
          } // |
          // [^\w\s] matches any character that is neither a word character nor whitespace.
          // Underscore counts as a word character, so it is kept.
          codeBuf.append("[^\\\\w\\\\s]");  // [^\w\s]
        }
        codeBuf.append("\", \"\");\n");
      }

      // build code for removeInterWordSpaces, removeLeadingSpaces, removeTrailingSpaces options
      if (removeAllSpaces) {
        // nothing to be done -- all spaces have been removed
      } else if (removeLeadingSpaces || removeTrailingSpaces || removeInterWordSpaces) {
        codeBuf.append("sOutput = sOutput.replaceAll(\"");  // sOutput = sOutput.replaceAll("
        if (removeLeadingSpaces) {                              // (\A +) for leading spaces
          codeBuf.append("(\\\\A +)");
        }
        if (removeTrailingSpaces) {                             // ( +\z) for trailing spaces
          if (removeLeadingSpaces) {
            codeBuf.append("|");
          }    // if leading, then needs an |
          codeBuf.append("( +\\\\z)");  // ( +\z)
        }
        // The look-around removes runs of spaces between non-space characters entirely, so "a  b"
        // becomes "ab" rather than being collapsed to one space.
        if (removeInterWordSpaces) {                            // (?<=[^ ]) +(?=[^ ]) for interword spaces
          if (removeLeadingSpaces || removeTrailingSpaces) {
            codeBuf.append("|");
          }    // if leading or trailing, then needs an |
          codeBuf.append("(?<=[^ ]) +(?=[^ ])");  // (?<=[^ ]) +(?=[^ ])
        }
        codeBuf.append("\", \"\");\n");
      }

      // build code for case change options
      String caseConversion = aRulePage.getString("pyCaseConversion");
      // An unset or unrecognized pyCaseConversion leaves the case unchanged, so any other value is
      // ignored.
      if (caseConversion.equals("upper")){
        codeBuf.append("sOutput = sOutput.toUpperCase();\n");
      } else if (caseConversion.equals("lower")){
        codeBuf.append("sOutput = sOutput.toLowerCase();\n");
      } else if (caseConversion.equals("proper")){
        // The generated class must be able to resolve StringUtils; no import is added for it here.
        codeBuf.append("sOutput = StringUtils.toProperCase(sOutput);\n");
      }
    } else {
      /**
       * Rule with a search list and a single replacement string
       */
      // escape the replacement string for use in the generated code
      StringBuilder replaceStringBuf = StringBuilderFactory.acquire();
      // Unlike replace-list entries, pyReplacementString is not passed through stripQuotes.
      replaceStringBuf.append(aRulePage.getString("pyReplacementString"));
      RegExpUtils.escapeReplacementCharacters(replaceStringBuf);
      RegExpUtils.escapeJavaStringCharacters(replaceStringBuf);
      String replacementString = StringBuilderFactory.exchangeForString(replaceStringBuf);
      boolean wholeWordsOnly = aRulePage.getBoolean("pyWholeWordsOnly");
      boolean ignoreCase = aRulePage.getBoolean("pyIgnoreCase");
      // creating location regex
      codeBuf.append("java.util.regex.Pattern ptCandidates = java.util.regex.Pattern.compile(\"(");
      ClipboardProperty searchList = aRulePage.getProperty("pySearchList");
      for (int i = 1; i <= searchList.size(); i++) {
        StringBuilder searchStringBuf = StringBuilderFactory.acquire();
        searchStringBuf.append(searchList.getStringValue(i));
        RegExpUtils.escapeRegExpCharacters(searchStringBuf);
        RegExpUtils.escapeJavaStringCharacters(searchStringBuf);
        String searchString = StringBuilderFactory.exchangeForString(searchStringBuf);
        // All search terms are alternatives inside one group, so at each position the first listed
        // term that matches wins.
        if (i > 1) codeBuf.append("|");
        if (wholeWordsOnly) {
          // start of a word: no letter or digit before, one after
          codeBuf.append("(?<!(\\\\pL|\\\\pN))(?=(\\\\pL|\\\\pN))");
        }
        codeBuf.append(searchString);
        if (wholeWordsOnly) {
          // end of a word: a letter or digit before, none after
          codeBuf.append("(?<=(\\\\pL|\\\\pN))(?!(\\\\pL|\\\\pN))");
        }
      }
      // An empty search list yields the pattern "()", which matches the empty string everywhere,
      // so the replacement is inserted between every pair of characters.
      codeBuf.append(")\"");
      if (ignoreCase) {
        // CASE_INSENSITIVE is used without UNICODE_CASE, so case folding here applies only to
        // ASCII, unlike (?ui) above.
        codeBuf.append(", java.util.regex.Pattern.CASE_INSENSITIVE");
      }
      codeBuf.append(");\n");

      // replace every candidate match with the replacement string
      codeBuf.append("String sOutput = ptCandidates.matcher(sSource).replaceAll(\"");
      codeBuf.append(replacementString).append("\");\n");
    }
    // The returned code always declares sOutput, which the caller's generated set code relies on.
    return StringBuilderFactory.exchangeForString(codeBuf);
  }
}
