/*
 * Generates Java source that adds a message to the property named by the step's Field parameter,
 * using the step's Field, Category and Message parameters. An empty Field emits nothing. In
 * editing mode it first checks the required parameters, then validates the message text against
 * the category or as a rule message, and stops without emitting code if the Field expression
 * reports errors. The emitted code calls addMessageWithKey on the translated property, passing the
 * category key or a class-prefixed message, plus a rule key that is set only when the requestor's
 * show-me validation is enabled.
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

public class MethodPropertySetMessages implements ExecuteStepMethod {

    public MethodPropertySetMessages() { }

    /**
     * Executing method.
     * @see ExecuteStepMethod#executeActivityMethod(ActivityAssemblerContext)
     */
    public void executeActivityMethod( ActivityAssemblerContext aContext ) {
        Assembler aFUA = aContext.mFUA;
        // Validate
        if ( aContext.mFUA.isEditing() ) {
            if ( ! ActivityUtilityMethods.validateRequiredMethodParameters( 
                                aContext, aContext.mCurrentStepContext.mStepMethodName ) ) return;
        }
        ClipboardProperty fieldRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Field");
        String fieldValue = fieldRef.getStringValue();
        ClipboardProperty categoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Category");
        String categoryKey = categoryRef.getStringValue();
        ClipboardProperty messageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
        String messagetext = messageRef.getStringValue();

        if ( fieldValue.length() > 0 ) {
            // A Field with no dot is turned into dot form, so Amount becomes .Amount, while
            // Customer.Name is left as is.
            if ( fieldValue.indexOf(".") < 0 ) fieldValue = "." + fieldValue;
            
            // Containing class of the property, used to qualify the message
        	String sClassName= aContext.mCurrentStepContext.mStepNamedParm
								.getStringIfPresent("ContainingClassOfProperty");
            // In editing mode, validate the message against its category, or as a rule message
            if ((aContext.mFUA.isEditing()) && (messagetext.length() > 0))
               if (categoryKey.length() > 0)
                   ActivityUtilityMethods.validateFieldValue(aContext, categoryKey, messagetext, messageRef, null);
               else
            	   ActivityUtilityMethods.validateRuleMessage(aContext, messagetext, messageRef, sClassName);
            // The tertiary part of each generator result is the Java source text spliced into the
            // emitted call, for the message here and for the property further down.
            CodeGenerator messagetextCode = aFUA.getStringForExpression( messagetext, messageRef, true, true );
            messagetext = messagetextCode.getTertiary();
            CodeGenerator generatedCodePropertyName = aFUA.getJavaForExpression(fieldValue, fieldRef, false);
            // Only the property expression's errors end the step here, and only in editing mode.
            if (aFUA.isEditing()) {
                List theMessages = generatedCodePropertyName.getErrorMessages();
                if (theMessages != null && theMessages.size() > 0)
                    return;
            }

            fieldValue = generatedCodePropertyName.getTertiary();
  
            aFUA.addCode("String keyToPass = ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled()? pz_CurrentRuleKey : null;\n");
            // With a category, the message is passed unchanged; for example, Category Warnings
            // emits <field>.addMessageWithKey(<message>, "Warnings",keyToPass);.
            if (categoryKey.length() > 0)
            	aFUA.addCode(StringUtils.concat(0,fieldValue,
                		".addMessageWithKey(",messagetext,", \"",categoryKey,"\",keyToPass);\n"));
            else {
                // Assign the message to a local, then add it to the field
                StringBuilder sb = StringBuilderFactory.acquire(128);
                // The message expression is evaluated once into messageToAdd so that the optional
                // class prefix can be concatenated in front of it.
                sb.append("\nString messageToAdd = ").append(messagetext).append(";\n");
                sb.append(fieldValue).append(".addMessageWithKey(");
                // prefix "(ClassName)" using the containing class, or else the step page class, when one is known
                if(StringUtils.isBlank(sClassName))
                	sClassName=aContext.mCurrentStepContext.mStepPageClass;
                // With containing class Data-Customer, the emitted argument is "(Data-Customer)" +
                // messageToAdd; if both that class and the step page class are blank, messageToAdd
                // is passed alone.
                if(!StringUtils.isBlank(sClassName))
                	sb.append("\"").append("(").append(sClassName).append(")").append("\" + ");
                sb.append("messageToAdd");
                sb.append(", keyToPass);\n");
                aFUA.addCode(StringBuilderFactory.exchangeForString(sb));
             }
        }

    } // end of executeActivityMethod

    public static final String COPYRIGHT = 
        "Copyright (c) 2003  Acme Software Ltd.";

    public static final String VERSION = 
        ModuleVersion.register("$Id: MethodPropertySetMessages.java 0 2019-10-10 14:59:03Z - $");
}
