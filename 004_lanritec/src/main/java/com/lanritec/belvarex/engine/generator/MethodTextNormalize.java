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
import com.lanritec.belvarex.pub.util.StringMap;

/**
 ******************************************************************************
 * The Text-Normalize step method assembler to
 * search in the Source clipboard value for a list of tokens/words and replace
 * them with the specified replacement string.
 *
 */
public class MethodTextNormalize implements ExecuteStepMethod {

   public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp."; //$NON-NLS-1$

   public static final String VERSION = ModuleVersion.register( "$Id: MethodTextNormalize.java,v 1.5 2006/12/14 23:47:13 devuser Exp $" );

   /**
    * {@inheritDoc}
    *
    */
   // Required implementation of ExecuteStepMethod interface
   public void executeActivityMethod( ActivityAssemblerContext aContext )
   {
      // Generated code relies on the free-text support, so assembly stops here rather than
      // emitting a step that cannot run.
      if (!InferHelper.isFreeTextAvailable())
      {
         throw new UnresolvedAssemblyError( "Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");
      }
      if( aContext.mFUA.isEditing() )
      {
         // The entire process of validation is by-passed if there is a step-code edit problem.
         if( !ActivityUtilityMethods.validateRequiredMethodParameters( aContext,
                 aContext.mCurrentStepContext.mStepMethodName ) )
         {
            return;
         }
      }
      // Get the parm values
      ClipboardProperty propRuleParseNormalize =
              aContext.mCurrentStepContext.mStepNamedParm.getProperty( "Name" ); //$NON-NLS-1$
      ClipboardProperty propSourcePropertyName =
              aContext.mCurrentStepContext.mStepNamedParm.getProperty( "Source" ); //$NON-NLS-1$
      ClipboardProperty propTargetPropertyName =
              aContext.mCurrentStepContext.mStepNamedParm.getProperty( "Target" ); //$NON-NLS-1$

       boolean isParseRuleSpecified = true;

      // The key counts as specified only when the Name parameter is present, non-empty and scalar;
      // otherwise no rule instance is opened.
      if( ( (propRuleParseNormalize == null) || propRuleParseNormalize.isEmpty() )
              || !propRuleParseNormalize.isScalar() )
      {
         isParseRuleSpecified = false;
         // The Rule-Parse-Normalize key was not specified
         if( propRuleParseNormalize != null )
            propRuleParseNormalize.addMessage("The Rule-Parse-Normalize key was not specified.");
         // While editing, the message on the property is enough; at run time the step instead
         // compiles into code that throws on execution.
         if( !aContext.mFUA.isEditing() )
         {
            aContext.mFUA.addCode( "/* Invalid Rule-Parse-Normalize Key */\n" ); //$NON-NLS-1$
            aContext.mFUA.addCode( "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(" ); //$NON-NLS-1$
            aContext.mFUA.addCode( "\"The Rule-Parse-Normalize key was not specified.\"" ); //$NON-NLS-1$
            aContext.mFUA.addCode( ");\n" ); //$NON-NLS-1$
            return;
         }
      }
         

      HashStringMap hsmKeys = new HashStringMap();
      // Build the instance keys
      hsmKeys.putString( "pxObjClass", "Rule-Parse-Normalize" ); //$NON-NLS-1$

      // Name may still be absent here while editing; an empty name is used in that case.
      String parseNormalizeInstanceName = (propRuleParseNormalize != null) ? propRuleParseNormalize.getStringValue() : ""; //$NON-NLS-1$
      hsmKeys.putString( "pyRuleName", parseNormalizeInstanceName );

      // Use the class name from the step page as this is the class the calling rule resides in
      hsmKeys.putString( "pyClassName", aContext.mFUA.getStepPage().getClassName() );

      ClipboardPage cpDefinition = null;
      if( isParseRuleSpecified )
      {
        try
        {
           // Opened with the class of the step page, so the rule resolves against the class the
           // calling rule lives in.
           cpDefinition = aContext.mFUA.getThread().getDatabase().open( hsmKeys, true );
        }
        catch( DatabaseException dbEx )
        {
           // Catch any open errors, and report
           aContext.mFUA.addCode( "/* Unable to open Rule-Parse-Normalize! */\n" ); //$NON-NLS-1$
           aContext.mFUA.addCode( "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(" ); //$NON-NLS-1$
           // The generated message embeds the keys and the database message inside a Java string
           // literal, so a quote in either would break the generated source.
           aContext.mFUA.addCode( "\"Unable to open Rule-Parse-Normalize " ) //$NON-NLS-1$
                 .append(hsmKeys.toString())
                 .append( " due to ").append( dbEx.getMessage() ).append( "\"" ); //$NON-NLS-1$ //$NON-NLS-2$
           aContext.mFUA.addCode( ");\n" ); //$NON-NLS-1$
           return;
        }
      }
      // Recorded even when the open failed or was skipped, so the dependency on this instance is
      // still tracked.
      aContext.mFUA.noteInstanceUsed(hsmKeys);

      // Now if I have a cpDefinition, I can create the method code.
      if (cpDefinition != null)
      {
         // The returned code declares ptCandidates and sOutput and reads sSource, so sSource must
         // be emitted first.
         String parseNormalize = getCodeForParseNormalize(cpDefinition);

         // Move the string value of the source into the local input string

         CodeGenerator sourceGeneratedCode = aContext.mFUA.getJavaForExpression( propSourcePropertyName.getStringValue(),
                 propSourcePropertyName,
                 aContext.mFUA.getStringCodeGenerator(),
                 false );
         // getTertiary yields a Java expression for the Source value; it is evaluated once into a
         // local.
         aContext.mFUA.addCode("String sSource = ") //$NON-NLS-1$
                 .append( sourceGeneratedCode.getTertiary() )
                 .append(";\n"); //$NON-NLS-1$

         aContext.mFUA.addCode( parseNormalize );

         // Add a local parameter for sOutput and set it,
         // then call the property set generator on the output

         ClipboardProperty localParams = aContext.mFUA.getLocalParameters();
         // A temporary page declares sOutput as a local String so the property-set generator will
         // accept local.sOutput as a right-hand side.
         ClipboardPage localParamPage = aContext.mFUA.getThread().createPage("Embed-MethodParams", "dummylocalPage" ); //$NON-NLS-1$

         localParamPage.putString("pyParametersParamName", "sOutput" ); //$NON-NLS-1$
         localParamPage.putString("pyParametersParamType", "String" ); //$NON-NLS-1$
         // Inserted at position 1 and removed from position 1 below; the add and remove must stay
         // paired so the local list is unchanged afterwards.
         localParams.add( 1, localParamPage );

         // Need to get the property from the page we added
         ClipboardProperty rhs = localParamPage.getProperty(".dummy" ); //$NON-NLS-1$

         // The right-hand side names the local written by the generated replaceAll.
         rhs.setValue( "local.sOutput" ); //$NON-NLS-1$

         // Now generate the property set

         if( (propTargetPropertyName != null) && !propTargetPropertyName.isEmpty() )
            aContext.mFUA.addCode( aContext.mFUA.generateJavaForPropertySet( propTargetPropertyName, rhs ) );
         else
            aContext.mFUA.addCode( aContext.mFUA.generateJavaForPropertySet( propSourcePropertyName, rhs ) );

         // Now I can remove the local from the list, and delete the page and the property
         localParams.remove( 1 );
         // The temporary page and property exist only to drive generation and are discarded once
         // the set code is emitted.
         localParamPage.removeFromClipboard();
         rhs.removeFromClipboard();

         // Only during editing is the rule reference checked and the referencing-rules list
         // updated.
         if( aContext.mFUA.isEditing() )
         {
            StringMap instancekeys = new HashStringMap();

            // Build the instance keys
            instancekeys.putString( "pxObjClass", "Rule-Parse-Normalize" ); //$NON-NLS-1$
            instancekeys.putString( "pyRuleName", parseNormalizeInstanceName );

            // Validate the existence of the Rule-Parse-Normalize instance
            ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext,
                    instancekeys,
                    propRuleParseNormalize,
                    parseNormalizeInstanceName );
         }
      }
      else if (isParseRuleSpecified)
      {
         // Reached when the key was given but the open returned no page.
         propRuleParseNormalize.addMessage(new StringBuffer().append("Rule-Parse-Normalize instance ").append(parseNormalizeInstanceName).append(" does not exit.").toString());
      }
   }

   //  This method takes a Rule-Parse-Normalize page and converts it
   //  into an exec or FUA string used to perfom the Parse
   private static String getCodeForParseNormalize( ClipboardPage cpDefinition ) {

      // Builds a single alternation group, one alternative per search-list entry, then wraps it
      // into code that compiles and applies the pattern.
      StringBuffer sbRegExp = StringBufferFactory.acquire(1024);

      //Let's process the replacement, arguably, the simplest part
      String sReplacementText = cpDefinition.getString("pyReplacementString"); //$NON-NLS-1$
      // Sized 25% above the text to leave room for escapes, e.g. 8 characters reserve 10.
      StringBuffer sbReplacementString = StringBufferFactory.acquire( (int)(sReplacementText.length() * 1.25) );
      sbReplacementString.append(sReplacementText);
      // Regex replacement escaping must come before Java string escaping, because the result is
      // pasted into a string literal in generated source and unescaped twice at run time.
      RegExpUtils.escapeReplacementCharacters(sbReplacementString);
      // Escape anything that requires java escape
      RegExpUtils.escapeJavaStringCharacters(sbReplacementString);
      sReplacementText = StringBufferFactory.exchangeForString(sbReplacementString);

      // Get the candidate list of search strings
      ClipboardProperty propCandidateList =
               cpDefinition.getProperty("pySearchList"); //$NON-NLS-1$

      // And set some options
      boolean bWholeWordsOnly = cpDefinition.getBoolean("pyWholeWordsOnly"); //$NON-NLS-1$
      boolean bIgnoreCase = cpDefinition.getBoolean("pyIgnoreCase"); //$NON-NLS-1$

      if (bWholeWordsOnly)
      {
         // The text is copied unchanged here, so whole-word mode does not alter the replacement.
         StringBuffer sbTemp = StringBufferFactory.acquire( sReplacementText.length() + 2 );
         sbTemp.append( sReplacementText );
         sReplacementText = StringBufferFactory.exchangeForString( sbTemp );
      }
      sbRegExp.append("("); //$NON-NLS-1$

      StringBuffer sbWorkArea = StringBufferFactory.acquire( 512 );

      //
      //Get the search string list and process each in turn
      //
      for (int i=0;i<propCandidateList.size();i++)
      {
         // Backslashes are doubled because this pattern text is itself placed inside a Java string
         // literal in the generated code.
         if (bWholeWordsOnly)
         {
            // Use a look-ahead and a look-behind on letters and digits to define word
            // boundaries.
            sbRegExp.append("(?<!(\\\\pL|\\\\pN))(?=(\\\\pL|\\\\pN))"); //$NON-NLS-1$
         }

         // Clipboard lists are 1-based, hence i+1.
         sbWorkArea.append(propCandidateList.getStringValue(i+1));

         // Each entry is matched literally: regex escaping first, then Java escaping, the same
         // order as for the replacement.
         RegExpUtils.escapeRegExpCharacters( sbWorkArea );

         // Escape anything that requires Java escaping.
         RegExpUtils.escapeJavaStringCharacters( sbWorkArea );
         sbRegExp.append( sbWorkArea.substring(0, sbWorkArea.length()) );

         // Reset stringbuffer to single char
         sbWorkArea.setLength( 1 );
         sbWorkArea.setLength( 0 );

         if (bWholeWordsOnly)
         {
            sbRegExp.append("(?<=(\\\\pL|\\\\pN))(?!(\\\\pL|\\\\pN))"); //$NON-NLS-1$
         }
         // Separate the alternatives
         if( (i+1) != propCandidateList.size() )
           sbRegExp.append( "|"); //$NON-NLS-1$
      }

      // With an empty search list the pattern is an empty group, which matches at every position.
      sbRegExp.append(")"); //$NON-NLS-1$ //$NON-NLS-1$

      // Now precompile the regular expression pattern one more level with ignore case if needed
      StringBuffer compiledRegExp = StringBufferFactory.acquire( 1024 );
      compiledRegExp.append( "java.util.regex.Pattern ptCandidates = java.util.regex.Pattern.compile(\"" ) //$NON-NLS-1$
              .append( StringBufferFactory.exchangeForString( sbRegExp ) ).append( "\"" );  //$NON-NLS-1$

      // The flag is added only as a compile argument; the pattern text is the same either way.
      if( bIgnoreCase )
         compiledRegExp.append( ", java.util.regex.Pattern.CASE_INSENSITIVE" ); //$NON-NLS-1$

      compiledRegExp.append( ");\n" );  //$NON-NLS-1$

      // Generate the replacement of all matches in the source string
      compiledRegExp.append( "String sOutput = ptCandidates.matcher(sSource).replaceAll(\"" ) //$NON-NLS-1$
              .append( sReplacementText ).append( "\");\n" );  //$NON-NLS-1$

      return StringBufferFactory.exchangeForString( compiledRegExp );

   }
}
