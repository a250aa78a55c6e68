/*
 * Generates a statement that adds a message to a field. It reads the step's "Field", "Category"
 * and "Message" parameters, turns the message and the field into Java expressions, and emits an
 * addMessage call. The category becomes a second argument only when it is non-empty. While
 * editing, required parameters are checked first, and the message is then checked against its
 * category or as a rule message.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodPropertySetMessages implements ExecuteStepMethod
{
   public final static String COPYRIGHT =
      "Copyright (c) 2003  Example Vendor Corp.";
   public final static String VERSION =
      ModuleVersion.register("$Id: MethodPropertySetMessages.java,v 1.23 2007/04/05 19:19:31 dev2 Exp $");

   /**
    * Default Constructor
    */
   public MethodPropertySetMessages()
   {
      super();
   }

   /**
    *  MethodPropertySetMessages
    *  * Add a message to a field.
    */
   public void executeActivityMethod(ActivityAssemblerContext aContext)
   {
      FirstUseAssembler aFUA = aContext.mFUA;

      // Check required parameters
      if (aContext.mFUA.isEditing())
      {
         if (ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName) == false ) return;
      }

      ClipboardProperty fieldRef =
         aContext.mCurrentStepContext.mStepNamedParm.getProperty("Field");
      String fieldValue = fieldRef.getStringValue();

      
      ClipboardProperty categoryRef =
         aContext.mCurrentStepContext.mStepNamedParm.getProperty("Category");
      String categoryKey = categoryRef.getStringValue();

      ClipboardProperty messageRef =
         aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
      String messagetext = messageRef.getStringValue();
      
      // An empty Field skips both validation and generation, so the step emits nothing even when a
      // message is given.
      if (fieldValue.length() > 0)
      {
         // if editing, validate the message mref.
         if (aContext.mFUA.isEditing())
         {
            // Empty message text skips this check but still reaches code generation below.
            if (messagetext.length() > 0)
            {
               // With a category key, the message is validated as a value of that category;
               // without one, it is validated as a rule message.
               if (categoryKey.length() > 0)
               {
                  ActivityUtilityMethods.validateFieldValue(aContext, categoryKey, messagetext, messageRef, null);
               }
               else
               {
                  ActivityUtilityMethods.validateRuleMessage(aContext, messagetext, messageRef, null);
               }
            }
         }

         // Append . to beginning of field name if not present.
         if (fieldValue.indexOf(".") < 0)
         {
            // For example, "Total" becomes ".Total", while "Page.Total", which already has a dot
            // somewhere, is left unchanged.
            fieldValue = "." + fieldValue;
         }

         // The message is converted with true, unlike the field expression below, which uses
         // false; only the tertiary form of each result is spliced into the emitted call.
         GeneratedCode messagetextCode = FUAJavaGenerateHelper.getStringForExpression(messagetext, messageRef, aFUA, true);
         messagetext = messagetextCode.getTertiary();         

         // expand expression components of the field name.
         GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(fieldValue, fieldRef, aFUA, false);
         fieldValue = generatedCodePropertyName.getTertiary();
         
         //generate java call depending on category
         if (categoryKey.length() > 0)
         {            
            // With category "Err", this emits the field expression followed by
            // .addMessage(message, "Err"); the key is written between quotes exactly as given.
            aFUA.addCode(StringUtils.concat(0, fieldValue, ".addMessage(", messagetext, ", \"",categoryKey,"\");\n"));
         }
         else
         {                                    
            aFUA.addCode(StringUtils.concat(0, fieldValue, ".addMessage(", messagetext, ");\n"));
         }         
      }                        

   } //  executeActivityMethod
   
}
