/*
 * Generates the Java source for a step that attaches a message to a property, using the Field,
 * Category and Message parameters. In editing mode it first checks the required parameters and the
 * message text, and it stops if the field expression has errors. It then emits a keyToPass
 * declaration followed by an addMessageWithKey call on the field. With a category, the key is
 * passed as a literal; without one, the message is prefixed with a parenthesised class name.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 *  Implements the Property-Set-Messages step method, as an internal step method.
 */
public class MethodPropertySetMessages implements ExecuteStepMethod
{
  private static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetMessages.java 113960 2014-11-24 09:43:58Z jsmith $");

  /**
   * Constructor for this class
   */
  public MethodPropertySetMessages()
  {
    super();
  }


  /**
   * Generates the assembly for the step method
   *
   * @param aContext       -  Activity Assembly Context
   */
  public void executeActivityMethod ( ActivityAssemblerContext  aContext)
  {
    Assembler  aFUA = aContext.mFUA;

    // Raise error, if not enough parameters, and break out of the method
    if ( aContext.mFUA.isEditing() )
    {
      // In editing mode, missing required parameters end the method before any code is emitted.
      if ( !ActivityUtilityMethods.validateRequiredMethodParameters (aContext, aContext.mCurrentStepContext.mStepMethodName) )
      {
        return;
      }
    }

    // Get the Field Property parameter
    ClipboardProperty  fieldRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Field");
    String             fieldValue = fieldRef.getStringValue();

    // Get the Category parameter
    ClipboardProperty  categoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Category");
    String             categoryKey = categoryRef.getStringValue();

    // Get the Message parameter
    ClipboardProperty  messageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
    String             messagetext = messageRef.getStringValue();
    // An empty Field skips all code generation below, so the step emits nothing.
    if (fieldValue.length() > 0)
    {
      if ( fieldValue.indexOf(".") < 0  )
      {
        // A bare name such as Name becomes .Name so it is read as a property reference; a name
        // that already contains a dot is left as is.
        fieldValue = "." + fieldValue;
      }
    String sClassName = aContext.mCurrentStepContext.mStepNamedParm.getStringIfPresent("ContainingClassOfProperty");
    // Validate this, if we are editing
    if ( aContext.mFUA.isEditing() )
    {
      if ( messagetext.length() > 0 )
      {
        if ( categoryKey.length() > 0 )
        {
          // With a category, the message text is checked as a field value of that category;
          // otherwise it is checked as a rule message for the containing class.
          ActivityUtilityMethods.validateFieldValue(aContext, categoryKey, messagetext, messageRef, null );
        }
        else
        {
          ActivityUtilityMethods.validateRuleMessage(aContext, messagetext, messageRef, sClassName);
        }
      }
    }

      // The message becomes a Java string expression; its tertiary part holds the code spliced
      // into the output.
      CodeGenerator  messagetextCode = aFUA.getStringForExpression(messagetext, messageRef, true, true);
      messagetext = messagetextCode.getTertiary();

      CodeGenerator  localFUA = aFUA.getJavaForExpression(fieldValue, fieldRef, false);
      if ( aFUA.isEditing() )
      {
        List theMessages = localFUA.getErrorMessages();
        if ( theMessages != null && theMessages.size() > 0 )
        {
          // Field-expression errors while editing abort before keyToPass or the call is emitted.
          return;
        }
      }

      fieldValue = localFUA.getTertiary();
      // keyToPass is the current rule key only when show-me validation is enabled, otherwise null.
      aFUA.addCode("String keyToPass = ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled()? pz_CurrentRuleKey : null;\n");

      if ( categoryKey.length() > 0 )
      {
        aFUA.addCode( StringUtils.concat(0, fieldValue, ".addMessageWithKey(", messagetext, ", \"", categoryKey, "\",keyToPass);\n") );
      }
      else
      {
        StringBuilder sb = StringBuilderFactory.acquire(128);
        sb.append("\nString messageToAdd = ").append(messagetext).append(";\n");
        sb.append(fieldValue).append(".addMessageWithKey(");
        // A blank ContainingClassOfProperty falls back to the step page class.
        if (StringUtils.isBlank(sClassName))
          sClassName = aContext.mCurrentStepContext.mStepPageClass;

        if (!StringUtils.isBlank(sClassName))
          sb.append("\"").append("(").append( sClassName ).append( ")").append( "\" + ");
        sb.append("messageToAdd");
        sb.append(", keyToPass);\n");

      	aFUA.addCode(StringBuilderFactory.exchangeForString(sb));
      }
    }
  }

}
