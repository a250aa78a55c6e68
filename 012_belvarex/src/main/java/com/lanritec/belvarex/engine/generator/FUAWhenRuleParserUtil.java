/*
 * Checks the text of a when rule before it is assembled: one condition label at a time, and the
 * whole logic line. Both checks run the text through WhenRuleLexer and WhenRuleParser, and on
 * failure attach their messages to the property that holds the bad text through the
 * FirstUseAssembler's addErrorMessages. validateLabels answers with a boolean, while
 * validateLogicLine answers with a Hashtable whose token and label lists are present only when
 * parsing succeeded, so callers must read "validationResult" before using them.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.antlr.RecognitionException;
import com.lanritec.antlr.TokenStreamException;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.WhenRuleLexer;
import com.lanritec.belvarex.engine.translator.WhenRuleParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.io.CharArrayReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FUAWhenRuleParserUtil
   {
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
   public static final String VERSION = ModuleVersion.register("$Id: FUAWhenRuleParserUtil.java,v 1.12 2006/04/26 21:10:26 devuser Exp $");

   /**
    * The class object is cached in fuaWhenRuleParserUtilClass and loaded by name only when that
    * field is still null; the field is declared below without an initializer, so the value stored
    * here during static setup is not overwritten.
    */
   private static final LogHelper oLog = new LogHelper(FUAWhenRuleParserUtil.fuaWhenRuleParserUtilClass != null ? FUAWhenRuleParserUtil.fuaWhenRuleParserUtilClass : (FUAWhenRuleParserUtil.fuaWhenRuleParserUtilClass = loadClass("com.lanritec.belvarex.engine.generator.FUAWhenRuleParserUtil")));
   /**
    * Any of these characters makes a label invalid without running the parser.
    */
   private static final char[] INVALID_CHAR_IN_LABELS = {'@', '#', '%', '^', '&', '*', '-', '~', '!', '?'};

   /**
    *	Description: Validates the labels. If Label name is invalid it will return false else true.
    *	@param aConditionPage
    *	@param aFUA
    *	@return	boolean
    */

   public static boolean validateLabels(ClipboardPage aConditionPage,FirstUseAssembler aFUA) {
         boolean isValidLabel = true;
         List errorList = new ArrayList();
         String conditionLabel = aConditionPage.getString("pyConditionLabel");
         // There is no break, so each listed character found adds its own message; for example
         // "a@b#" gets two identical "Invalid label name:a@b#" entries.
         for (int i=0;i<INVALID_CHAR_IN_LABELS.length;i++) {
             if (conditionLabel.indexOf(INVALID_CHAR_IN_LABELS[i])>=0) {
                 isValidLabel = false;
                 errorList.add(new StringBuffer().append("Invalid label name:").append(conditionLabel).toString());
             }
         }
         // Only labels that passed the character scan reach the parser, so a label is reported
         // either by the scan or by the parser, never both.
         if (isValidLabel == true) {
             CharArrayReader car = null;
             try {
                    // get a character []
                    char[] toPass = conditionLabel.toCharArray();

                    // pass character array to get a reader
                    car = new CharArrayReader(toPass);
                }
                catch (Exception eCharArrayException) {
                    if (oLog.isInfoEnabled())
                            oLog.info(new StringBuffer().append("Error occurred trying to get CharArrayReader \t").append(conditionLabel).toString(), eCharArrayException);

                    }
                    // If building the reader failed, car is still null here and is handed to the
                    // lexer as it is.
                    WhenRuleLexer whenRuleLexer = new WhenRuleLexer(car);
                    WhenRuleParser whenRuleParser = new WhenRuleParser(whenRuleLexer);
                    try {
                        // Parses only the label rule, so the text must match a single label rather
                        // than a whole logic line.
                        whenRuleParser.label();
                        isValidLabel = true;
                    }
                    catch(RecognitionException reconE) {
                        // The failure is logged at error level, but only when debug logging is
                        // enabled.
                        if(oLog.isDebugEnabled())
                            oLog.error(reconE.getMessage());
                        isValidLabel = false;
                        errorList.add(new StringBuffer().append("Invalid label name:").append(conditionLabel).toString());
                    }
                    catch(TokenStreamException tokenStreamE) {
                        oLog.error(tokenStreamE.getMessage());
                        isValidLabel = false;
                        errorList.add(new StringBuffer().append("Invalid label name:").append(conditionLabel).toString());
                    }
                }

                // The messages are attached to the pyConditionLabel property so they appear next
                // to the label that caused them.
                if (isValidLabel == false) {
                    GeneratedCode generatedCodeForLabel = new GeneratedCode();

                    generatedCodeForLabel.setErrorMessages(errorList);
                    ClipboardProperty conditionLabelRef = aConditionPage.getProperty("pyConditionLabel");
                    aFUA.addErrorMessages(conditionLabelRef,generatedCodeForLabel);
                }
                return isValidLabel;
    }

  /**
   *	Description: It validates the logicLine. It accepts the when logic line property and returns 
   *	a Hashtable with the validation details.
   *	@return Hashtable:
   *			"validationResult" holds the boolean result of the validation.
   *			When valid, "logicTokens" holds the tokens in the logicline
   *			and "presentLabels" holds the labels found in it.
   */
  public static Hashtable validateLogicLine (ClipboardProperty aLogicLineProp,FirstUseAssembler aFUA) {
     // Starts false so that any failure path leaves the line marked invalid.
     boolean isValidLogicLine = false;
     List errorList = new ArrayList();
     Hashtable logicLineDetails = new Hashtable();
     ArrayList tokenList = null;
     ArrayList labelList = null;
     		
     // The whole property value is lexed as one string.
     String logicLineString = aLogicLineProp.getStringValue();     		
     CharArrayReader car = null;
     try {
        // get a character []
        char[] toPass = logicLineString.toCharArray();     			
        // pass character array to get a reader
        car = new CharArrayReader(toPass);
     } catch (Exception eCharArrayException) {
        if(oLog.isInfoEnabled())
           oLog.info(new StringBuffer().append("Error occurred trying to get CharArrayReader \t").append(logicLineString).toString(), eCharArrayException);
     }

     WhenRuleLexer whenRuleLexer = new WhenRuleLexer(car);
     WhenRuleParser whenRuleParser = new WhenRuleParser(whenRuleLexer);
     try {
        // Parsing the full line fills the lexer's tokenList and labelList as a side effect, so
        // they are read only after this call returns without an exception.
        whenRuleParser.fulllogicline();
        tokenList = whenRuleLexer.tokenList;
        labelList = whenRuleLexer.labelList;
        isValidLogicLine = true;
     }
     catch(RecognitionException reconE) {
        if(oLog.isDebugEnabled())
           oLog.error(reconE.getMessage());
        isValidLogicLine = false;
        errorList.add(new StringBuffer().append("Error in logic line:").append(logicLineString).toString());
     }
     catch(TokenStreamException tokenStreamE) { 
        oLog.error(tokenStreamE.getMessage());
        isValidLogicLine = false;
        errorList.add(new StringBuffer().append("Error in logic line:").append(logicLineString).toString());
     }

     // On failure the message goes to the logic line property itself and the map gets no token or
     // label entries.
     if(isValidLogicLine == false) {
        GeneratedCode generatedCodeForLabel = new GeneratedCode();
        generatedCodeForLabel.setErrorMessages(errorList);
        aFUA.addErrorMessages(aLogicLineProp,generatedCodeForLabel);
     }
     else {
	logicLineDetails.put("logicTokens",tokenList);
	logicLineDetails.put("presentLabels",labelList);
     }
     // This entry is set on both the success and the failure path, so callers can always look it
     // up.
     logicLineDetails.put("validationResult",new Boolean(isValidLogicLine));
 
     return logicLineDetails; 		
  }
  /**
   * Filled lazily by the logger setup above.
   */
  static Class fuaWhenRuleParserUtilClass;
  // Loads a class by name, reporting a missing class as NoClassDefFoundError
  static Class loadClass(String className) {
        try {
          return Class.forName(className);
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }

}
