/*
 * Validates one condition page's label and attaches any errors to that page's label property
 * through the Assembler. The label is first scanned for forbidden characters; only if none are
 * found is the platform's LogicLineParser asked to validate it.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.coreassemblers.when.LogicLineParser;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.List;

public class FUAWhenRuleParserUtil
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: FUAWhenRuleParserUtil.java 0 2019-10-10 14:59:01Z - $");

    private static final LogHelper oLog = new LogHelper(FUAWhenRuleParserUtil.class);

    /**
     * Any one of these characters anywhere in a label makes it invalid.
     */
    private static final char[] INVALID_CHAR_IN_LABELS = {'@', '#', '%', '^', '&', '*', '-', '~','!', '?'};

    private FUAWhenRuleParserUtil()
    {
    }

    /**
     * Validates the condition label of the given page and adds error messages to the label property if it is invalid.
     */
    static public boolean validateLabels(ClipboardPage aConditionPage, Assembler aFUA)
    {
        boolean isValidLabel = true;
        List errorList = new ArrayList();
        String conditionLabel = aConditionPage.getString("pyConditionLabel");
        // The scan does not stop at the first hit, so a label with two forbidden characters gets
        // two identical messages.
        for(int i = 0;i < INVALID_CHAR_IN_LABELS.length; i++)
        {
           if(conditionLabel.indexOf(INVALID_CHAR_IN_LABELS[i]) >= 0 )
           {
               //Label contains some invalid characters.
               isValidLabel =false;
               errorList.add("Invalid label name:"+conditionLabel);
           }
        }
        
        if(isValidLabel)
        {
        	try 
        		{
            	// A false result from validateLabel adds no text, so the label property receives
            	// an empty message list.
            	LogicLineParser logicLineParser = PRModulesProvider.get().getCoreAssemblers().getLogicLineParser();
        		isValidLabel = logicLineParser.validateLabel(conditionLabel);
        		}
        		catch (UnsupportedOperationException e) 
        		{
        		// The exception is logged, at error level, only when debug logging is enabled.
        		if (oLog.isDebugEnabled()) 
        		{
  					oLog.error( e.getMessage());
  				}
        		// An UnsupportedOperationException from the parser marks the label invalid, with
        		// the exception text in the message.
        		isValidLabel =false;
        		errorList.add("Invalid label name '"+conditionLabel+"', " + e.getMessage());
			}
        }
        if(!isValidLabel)
        {// Add error messages to the label property.
            GeneratedCode generatedCodeForLabel = aFUA.createGeneratedCode();
            generatedCodeForLabel.setErrorMessages(errorList);
            ClipboardProperty conditionLabelRef = aConditionPage.getProperty("pyConditionLabel");
            aFUA.addErrorMessages(conditionLabelRef, generatedCodeForLabel);
            
        }
        return isValidLabel;
    }
}
