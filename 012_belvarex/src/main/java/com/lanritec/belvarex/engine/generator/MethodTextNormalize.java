package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.priv.parsing.RegExpUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.HashStringMap;

/**
 * Method Text-Normalize
 */
public class MethodTextNormalize implements ExecuteStepMethod
{
  public static final String COPYRIGHT  = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodTextNormalize.java,v 1.3 2006/04/26 21:10:20 devuser Exp $");

  /**
   * Public no-arg constructor
   */
  public MethodTextNormalize()
  {
  }

  /**
   * Execute the method
   *
   * @param aContext assembler context
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    // Ensure that the java.util.regex package is available for inferred regular expressions

    if (!InferHelper.isFreeTextAvailable())
    {
      // Checked before any parameter is read, so a system without regex support fails assembly
      // outright rather than emitting code that uses java.util.regex.
      throw new UnresolvedAssemblyError("Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");
    }
    // Get the definition instance Rule-Parse-Normalize to be used

    ClipboardProperty propRuleParseNormalize = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Name");
    ClipboardProperty propSourcePropertyName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Source");
    ClipboardProperty propTargetPropertyName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Target");

    boolean isParseRuleSpecified = true;

    // A missing, empty or non-scalar Name parameter counts as no rule; outside editing mode the
    // step emits code that throws at run time and stops here.
    if (propRuleParseNormalize == null || propRuleParseNormalize.isEmpty() == true || propRuleParseNormalize.isScalar() == false)
    {
      isParseRuleSpecified = false;

      // When the property itself is null this call runs on a null reference, so only an empty or
      // non-scalar Name reaches the message.
      propRuleParseNormalize.addMessage("The Rule-Parse-Normalize key was not specified.");

      if (!aContext.mFUA.isEditing())
      {
        aContext.mFUA.addCode("/* Invalid Rule-Parse-Normalize Key */\n");
        aContext.mFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
        aContext.mFUA.addCode("\"The Rule-Parse-Normalize key was not specified.\"");
        aContext.mFUA.addCode(");\n");

        return;
      }
    }

    // Construct the HashStringMap of the key of the specified parse normalize definition

    HashStringMap hsmKeys = new HashStringMap();

    hsmKeys.putString("pxObjClass", "Rule-Parse-Normalize");
    // The key uses the raw Name value, and the class is taken from the step page, so the same name
    // resolves per step-page class.
    final String parseNormalizeInstanceName = propRuleParseNormalize.getStringValue();
    hsmKeys.putString("pyRuleName", parseNormalizeInstanceName);

    // Qualify the instance with the class of the step page

    hsmKeys.putString("pyClassName", aContext.mFUA.getStepPage().getClassName());

    // Open the reference parse normalize for this definition instance

    ClipboardPage cpDefinition = null;

    // In editing mode with no rule named, the open is skipped and cpDefinition stays null, so no
    // code is generated below.
    if (isParseRuleSpecified == true)
    {

      try
      {
        // The generated code is emitted only when the open succeeds; a database failure instead
        // emits a run-time throw that carries the key map and the exception message.
        cpDefinition = aContext.mFUA.getThread().getDatabase().open(hsmKeys,true);
      }
      catch (DatabaseException dbEx)
      {
        aContext.mFUA.addCode("/* Unable to open Rule-Parse-Normalize! */\n");
        aContext.mFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
        aContext.mFUA.addCode("\"Unable to open Rule-Parse-Normalize ").append(hsmKeys.toString()).append(" due to ").append(dbEx.getMessage()).append("\"");
        aContext.mFUA.addCode(");\n");

        return;
      }
    }

    // We need the definition for the current assembly

    aContext.mFUA.noteInstanceUsed(hsmKeys);

    // A null definition here means either no rule was named or the open found nothing; only the
    // second case gets the "does not exist" message below.
    if (cpDefinition != null)
    {
      String parseNormalize =  getCodeForParseNormalize(cpDefinition);

      // Get the code for a string expression for the source

      CodeGenerator sourceGeneratedCode = aContext.mFUA.getJavaForExpression(propSourcePropertyName.getStringValue(), propSourcePropertyName, aContext.mFUA.getStringCodeGenerator(), false);

      // Dump the source variable

      aContext.mFUA.addCode("String sSource = ").append(sourceGeneratedCode.getTertiary()).append(";\n");

      // Dump the java for the parse normalize

      aContext.mFUA.addCode(parseNormalize);

      // Get the local parameters node so we can set the parameter pages on the AASContext

      ClipboardProperty localParams = aContext.mFUA.getLocalParameters();

      // Create a dummy page for us to use so we can generate code

      ClipboardPage localParamPage = aContext.mFUA.getThread().createPage("Embed-MethodParams", "dummylocalPage");

      // The dummy page declares a local named sOutput of type String, matching the variable the
      // generated normalize code assigns, so "local.sOutput" resolves in the property-set
      // generation.
      localParamPage.putString("pyParametersParamName", "sOutput");
      localParamPage.putString("pyParametersParamType", "String");

      // Inserted at position 1 only for the property-set generation and removed again right after,
      // so the activity's own parameter list is left as it was.
      localParams.add(1,localParamPage);

      // Get the named property

      ClipboardProperty rhs = localParamPage.getProperty(".dummy");

      // The property set reads from the generated sOutput local rather than an expression, so the
      // source is evaluated only once.
      rhs.setValue("local.sOutput");

      // If the target was specified explicitly

      if (propTargetPropertyName != null && propTargetPropertyName.isEmpty() == false)
      {
        // Generate a property set for the Target property

        aContext.mFUA.addCode(aContext.mFUA.generateJavaForPropertySet(propTargetPropertyName, rhs));
      }
      else
      {
        // Set the results to the source property

        aContext.mFUA.addCode(aContext.mFUA.generateJavaForPropertySet(propSourcePropertyName, rhs));
      }

      // Remove the page from the list so that we don't mess up linkages in assembled activity pages

      localParams.remove(1);

      // get rid of our temporary nodes

      localParamPage.removeFromClipboard();
      // Removed after its page, since rhs belongs to localParamPage.
      rhs.removeFromClipboard();
    }
    else if (isParseRuleSpecified)
    {
      // Specified instance does not exist

      propRuleParseNormalize.addMessage(new StringBuffer().append("Rule-Parse-Normalize instance ").append(parseNormalizeInstanceName).append(" does not exit.").toString());
    }
  }

  /**
   * Generate the appropriate results for the specified parse normalize definition, using the appropriate candidates to construct the
   * search expression, and the appropriate replacement string.
   */
  private static String getCodeForParseNormalize(final ClipboardPage cpDefinition)
  {
    // Obtain a space for the regular expression we going to build

    StringBuffer sbRegExp = StringBufferFactory.acquire(1024);

    // Get the replacement string

    String sReplacementText = cpDefinition.getString("pyReplacementString");

    // Escape the replacement string for use as a regular expression replacement inside a Java string literal.

    StringBuffer sbReplacementString = StringBufferFactory.acquire((int) (sReplacementText.length() * 1.25));

    // Escaped twice in order: first for regex replacement syntax ($ and \), then for embedding in
    // a Java string literal; reversing the order would double-escape the Java escapes.
    sbReplacementString.append(sReplacementText);

    RegExpUtils.escapeReplacementCharacters(sbReplacementString);

    RegExpUtils.escapeJavaStringCharacters(sbReplacementString);

    sReplacementText = StringBufferFactory.exchangeForString(sbReplacementString);

    // Obtain the list of candidates

    ClipboardProperty propCandidateList = cpDefinition.getProperty("pySearchList");

    // The flags for this parse normalize

    boolean bWholeWordsOnly = cpDefinition.getBoolean("pyWholeWordsOnly");
    boolean bIgnoreCase = cpDefinition.getBoolean("pyIgnoreCase");

    // Copy the replacement text into a buffer sized for two extra characters

    if (bWholeWordsOnly == true)
    {
      // The text is copied unchanged, so the extra two characters of capacity are not used in this
      // method.
      StringBuffer sbTemp = StringBufferFactory.acquire(sReplacementText.length() + 2);

      sbTemp.append(sReplacementText);

      sReplacementText = StringBufferFactory.exchangeForString(sbTemp);
    }

    // Open this single subexpression group

    sbRegExp.append("(");

    // Create a work area in which to translate each candidate for use in a regular expression, and append the result
    // to our growing regular expression.

    int nSearchListLength = propCandidateList.size();

    // One buffer is reused per candidate and emptied after each, so candidates never run together.
    StringBuffer sbWorkArea = StringBufferFactory.acquire(512);

    for (int iSearchListLoop = 0; iSearchListLoop < nSearchListLength; iSearchListLoop++)
    {
      // If we only want to match unique words

      if (bWholeWordsOnly == true)
      {
        // Add a word boundary before the text

        // Exclude matches if the character before the match is a letter or digit

        sbRegExp.append("(?<!(\\\\pL|\\\\pN))");

        // Ensure that the match starts with a letter or digit

        sbRegExp.append("(?=(\\\\pL|\\\\pN))");
      }

      // Obtain the candidate text from the list

      sbWorkArea.append(propCandidateList.getStringValue(iSearchListLoop + 1));

      // Regex metacharacters are escaped before Java escaping, so candidates match literally once
      // the generated literal is compiled.
      RegExpUtils.escapeRegExpCharacters(sbWorkArea);
      RegExpUtils.escapeJavaStringCharacters(sbWorkArea);

      // Append the processed template into the character area

      sbRegExp.append(sbWorkArea.substring(0, sbWorkArea.length()));

      // Reset this buffer ready for the next call

      sbWorkArea.setLength(1);
      // Resetting to length zero clears the buffer for the next candidate; the length-one call
      // just before it does not change the result.
      sbWorkArea.setLength(0);

      // If we only want to match unique words

      if (bWholeWordsOnly == true)
      {
        // Add a word boundary after the text

        // Ensure that the match ends with a letter or digit

        sbRegExp.append("(?<=(\\\\pL|\\\\pN))");

        // Exclude matches if the character after the match is a letter or digit

        sbRegExp.append("(?!(\\\\pL|\\\\pN))");
      }

      // If there are more candidates to come

      if (iSearchListLoop + 1 != nSearchListLength)
      {
        // Add the regular expression OR character
        sbRegExp.append("|");
      }
    }

    // Close this single subexpression group

    sbRegExp.append(")");

    // Create a StringBuffer to hold a fragment of code to set up the pattern and do the replacement

    StringBuffer compiledRegExp = StringBufferFactory.acquire(1024);

    // The pattern text is ready-escaped, so a candidate such as a.b becomes the literal a\\.b in
    // source and matches only "a.b" at run time.
    compiledRegExp.append("java.util.regex.Pattern ptCandidates = java.util.regex.Pattern.compile(\"")
                    .append(StringBufferFactory.exchangeForString(sbRegExp))
                    .append("\"");

    // Case-insensitive matching is the only flag passed; with whole words only, lookarounds rather
    // than \b bound each candidate.
    if (bIgnoreCase == true)
    {
      compiledRegExp.append(", java.util.regex.Pattern.CASE_INSENSITIVE");
    }

    compiledRegExp.append(");\n");
    // The emitted code reads sSource, which the caller declares before inserting this fragment,
    // and declares sOutput, which the caller's property set reads.
    compiledRegExp.append("String sOutput = ptCandidates.matcher(sSource).replaceAll(\"").append(sReplacementText).append("\");\n");

    // Return the result for this part of the assembler

    return StringBufferFactory.exchangeForString(compiledRegExp);
  }
}
