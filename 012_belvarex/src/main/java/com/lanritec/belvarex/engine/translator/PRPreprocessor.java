package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PerThreadCache;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * This class contains the methods needed to do any preprocessing and
 * postprocessing of an expression before it can be processed by the ANTLR
 * Parser. This is the class that cannot be implemented by the ANTLR Parser as
 * it has to do with compatibility with Pega Rules Language Grammar.<br>
 * <b>preProcess</b> is called before parsing of the expression.<br>
 * <b>postProcess</b> is called after the resultant Java code is produced by the
 * Generator.
 * </p>
 */
public final class PRPreprocessor {
    
    public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp."; //$NON-NLS-1$
    public final static String VERSION   = ModuleVersion.register("$Id: PRPreprocessor.java,v 1.36 2006/04/26 21:10:39 devuser Exp $"); //$NON-NLS-1$

    private static final LogHelper oLog      = new LogHelper(PRPreprocessor.class);

    /**
     * <p>
     * This is the rule driven preprocessor which puts a properties in quotes if 
     * necessary, so that they will be treated like string constants. For example,
     * property name "ACCOUNT" would be translated to
     * "\"ACCOUNT\"", so the parser would treat them as string
     * constants.
     * </p>
     * 
     * @param expression
     *            A string containing the expression to be preprocessed
     * 
     * @param aExpectedTypeInfo
     *            info about how the expression value is to be used
     *  
     * @param aErrorList
     *            A List to add any parsing errors to
     * 
     * @return String
     */
    public static String preProcess(String expression, 
                                    GeneratedCode aExpectedTypeInfo,
                                    List aErrorList) {
        TranslatorContext theContext = null;
        try {
            // A pooled context is taken for this single call. The caller's list collects any info
            // and errors it records.
            theContext = AntlrFactory.getTranslatorContext(null,
                                                           aExpectedTypeInfo,
                                                           expression);
            theContext.setInfoList(aErrorList);
            expression = preProcess(theContext);
        }
        finally {
            // The context is freed even when preProcess throws. It is passed even if the factory
            // call failed and left it null.
            AntlrFactory.freeTranslatorContext(theContext);
        }

        return expression;
    }

    /**
     * <p>
     * This is the rule driven preprocessor which puts a properties in quotes if 
     * necessary, so that they will be treated like string constants. For example,
     * property name "ACCOUNT" would be translated to
     * "\"ACCOUNT\"", so the parser would treat them as string
     * constants.
     * </p>
     * 
     * @param aContext
     *            TranslatorContext
     * 
     * @return String
     */
    public static String preProcess(TranslatorContext aContext) {
        String expression = aContext.getExpression();
        GeneratedCode aExpectedTypeInfo = aContext.getExpectedTypeInfo();
        TypeCodesPega expectedPegaType = null;

        // remove whitespace from expression before processing
        expression = expression.trim();

        // check to see if this will turn on parse debugging
        if (expression.startsWith("#pepdf(")) { //$NON-NLS-1$
            // yes - get the flags and remove the debug flags
            // from the expression
            int idx = expression.indexOf(')');
            if (idx > 0) {
                int flags = 0;
                try {
                    // The digits between "#pepdf(" (7 characters) and the first ')' are read as
                    // base 10. For example, "#pepdf(12)x" sets the flags to 12 and leaves "x" to
                    // process.
                    flags = StringUtils.parseInt(10, expression, 7, idx);
                } catch (NumberFormatException ex) {
                    oLog.error("Invalid parser debug flag value in: \"" + expression + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // If the flag value cannot be parsed, flags stays 0, so debugging is turned off
                // and the marker is still removed.
                aContext.setDebugFlags(flags);

                expression = expression.substring(idx + 1).trim();
            }
        }

        // first see if the expression starts with '='; if so,
        // just strip the '=' and return the expression; otherwise
        // use the heuristics below to decide whether to enclose the
        // expression in quotes
        if (expression.length() > 0 && expression.charAt(0) == '=') {
            // A leading '=' forces the expression to be taken verbatim, with no quoting heuristics
            // applied. Only the '=' and the outer whitespace are removed.
            expression = expression.substring(1);
            expression = expression.trim();
            return expression;
        }

        // if no expression then do not do anything
        int exprLength = expression.length();
        if (exprLength == 0) {
            return expression;
        }

        // check for the common case of the quote keyboard key being
        // produced verbatim, instead of the two quotes; assume two
        // quotes was intended
        if ((exprLength == 3) && expression.equals("\"\"\"")) { //$NON-NLS-1$
            aContext.addInfo("PegaEL-InvalidExpression\tError: Found '\"\"\"', assuming '\"\"' intended"); //$NON-NLS-1$
            expression = "\"\""; //$NON-NLS-1$
            return expression;
        }

        // check to see if we have a partialally quoted string that is missing
        // the leading quote character or the trailing quote character; if startswith
        // quote but does not end with quote, will add missing
        boolean addToStart = false;
        boolean addToEnd = false;
        int quotePos = expression.indexOf('"');
        if (quotePos != -1) {
            boolean checkQuotes = false;
            // A leading quote with no closing quote may need one added at the end. A quote only at
            // the end may need one added at the start. Any other use of quotes is returned
            // unchanged.
            if (quotePos == 0 && expression.charAt(exprLength - 1) != '"') {

                //if the length is 1 (that is, just a single quote), then insert an empty pair for it
                if (exprLength == 1) {
                    expression = "\"\"";
                    aContext.addInfo("PegaEL-InvalidExpression\tError: Quote added to end of string");
                    return expression;
                }

                checkQuotes = true;
                addToEnd = true;
            } else if (quotePos == (exprLength - 1)) {
                checkQuotes = true;
                addToStart = true;
            }
            if (checkQuotes) {

                // check if we have odd number of quotes (mismatch) - if so,
                // add quote start or end; escaped quotes are not counted
                int numQuotes = 0;
                
                int exprlen = expression.length();
                char[] text = CharArrayFactory.acquire(exprlen);

                expression.getChars(0, exprlen, text, 0);
                int jdx;
                for (int idx = 0; idx < exprlen; idx++) {
                    switch (text[idx]) {
                    case '"':
                        numQuotes++;
                        break;

                    case '\\':
                        jdx = idx + 1;
                        // An escaped quote is skipped so that it is not counted. The bound is the
                        // pooled array's length, which may be larger than exprlen.
                        if (jdx < text.length && text[jdx] == '"')
                            idx++;
                        break;
                    }
                }
                // The quote is added only when the count is odd. For example, "abc needs one, but
                // "a"b" is left as it is.
                if ((numQuotes % 2) != 0) {
                    if (addToStart) {
                        expression = '"' + expression;
                        aContext.addInfo("PegaEL-InvalidExpression\tError: Quote added to beginning of string"); //$NON-NLS-1$
                    } else if (addToEnd) {
                        expression = expression + '"';
                        aContext.addInfo("PegaEL-InvalidExpression\tError: Quote added to end of string"); //$NON-NLS-1$
                    }
                }
            }

            // Any expression that contains a quote returns here, whether or not it was changed.
            // This pooled array is never released.
            return expression;
        }

        // check to see if a constant value of true or false
        if (exprLength == 4) {
            if (expression.equals("true") || expression.equals("this")) { //$NON-NLS-1$ //$NON-NLS-2$
                return expression;
            }
        } else if (exprLength == 5) {
            if (expression.equals("false")) { //$NON-NLS-1$
                return expression;
            }
        }

        // check if we have a date value of the form which is of the form
        // NN-NN-NN - no format checking is done
        if (expression.length() == 8) {
            // This is a shape check only: NN-NN-NN with six digits, such as 12-31-99, is quoted as
            // a string, with no check on the values.
            if (expression.charAt(2) == '-' && expression.charAt(5) == '-') {
                char[] text = expression.toCharArray();
                if (Character.isDigit(text[0]) && Character.isDigit(text[1])
                        && Character.isDigit(text[3]) && Character.isDigit(text[4])
                        && Character.isDigit(text[6]) && Character.isDigit(text[7])) {
                    expression = '"' + expression + '"';
                    return expression;
                }
            }
        }

        boolean hasDot = false;
        boolean hasLetter = false;
        boolean hasDigit = false;
        boolean hasAt = false;
        boolean hasLParen = false;
        boolean hasDollar = false;
        boolean hasQuestion = false;

        int exprlen = expression.length();
        char[] text = CharArrayFactory.acquire(exprlen);
        expression.getChars(0, exprlen, text, 0);

        for (int idx = 0; idx < exprlen; idx++) {
            
            switch (text[idx]) {
            case '.':
                hasDot = true;
                break;

            case '$':
                hasDollar = true;
                break;

            case '@':
                hasAt = true;
                break;
                
            case '(':
                hasLParen = true;
                break;
                
            // A ':' after a '?' means the expression looks like a conditional, so it is returned
            // unquoted. A ':' before any '?' is ignored.
            case ':':
                //we only look at colons if a question mark has already been seen
                if (hasQuestion) {
                    return expression; // possible complete conditional     
                }
                break;
                
            case '?':
                hasQuestion  = true;
                break;

            case '/':
                break;
            
            // Any of these operators ends the scan at once and returns the text unquoted. The
            // array is not released on this path.
            case '+': //might be a concatenate
            case '*':
            case '<':
            case '>':
            case '&':
            case '|':
                return expression; // possible arithmetic expression  

            default:
                // Only letters that can start an identifier set hasLetter. Since this is an
                // else-if, a character that counts as a letter is never tested as a digit.
                if (!hasLetter  && Character.isUnicodeIdentifierStart(text[idx])) {
                    hasLetter = true;
                } else if (!hasDigit && Character.isDigit(text[idx])) {
                    hasDigit = true;
                }
            }
        }
        CharArrayFactory.release(text);

        // if contains an '@' and an '(' then we do not check
        if (hasAt && hasLParen) {
            return expression; // possible dynamic accessor or join
        }
        
        // determine the expected type
        boolean expectingDateTimeLikeValue = false;
        if (aExpectedTypeInfo != null) {
            expectedPegaType = aExpectedTypeInfo.getTSPegaType();
        }
        
        // if the property has numbers and starts with param. or local. then no further processing needed
        String expressionLC = StringUtils.toLowerCase(null, expression);   
        // Digits outside param./local. references may mean a date or time literal, but this only
        // applies when the expected Pega type is DATETIME, DATE or TIMEOFDAY.
        if (hasDigit && !(expressionLC.startsWith("param.") || expressionLC.startsWith("local.") )) { //$NON-NLS-1$ //$NON-NLS-2$
            
            // A note on bringing in TIMEOFDAY type.
            // Clients that figure out that the expected type is one of the DATE/TIME
            // types purposely use <code>GeneratedCode</code> objects that are properly
            // populated to express Pega TIMEOFDAY and DATETIME types.
            if ((expectedPegaType == TypeCodesPega.DATETIME) 
               || (expectedPegaType == TypeCodesPega.DATE) 
               || (expectedPegaType == TypeCodesPega.TIMEOFDAY)) {

                // Enclose the expression within quotes - but do this only if
                // the expression string parses for the first plausible format.
                // The preprocessor We will start with the DATETIME since it contains both
                // Date and Time. If that fails we will try to parse it as DATE.
                // If that fails we will try to parse it as TIMEOFDAY.
                // There could be trailing stuff - for example a user intended to 
                // type a property reference 20080720131411xyz could be detected here
                // to parse as a DATETIME. In this case, in the editing case if the
                // expression could not be parsed as a DATE or a TIME then we will 
                // flag that as possible error and return the expression.

                expectingDateTimeLikeValue = true;

            }
            boolean isValidTimeValue = false;
            if (expectingDateTimeLikeValue) {
                boolean bFailedParse = false;
                // We need to try to parse them into a valid time value for the
                // system or for the locale. One of these attempts if successful
                // will automagically insert quotes. Some how we also don't want
                // full exception based pain out here.
                PRThread prtHandle = ThreadContainer.get();
                ProcessingStatus psHandle = prtHandle.getStepStatus();
                Date testDate = null;
                String aLocale = PerThreadCache.getLocaleName(1,null);
                // Any locale other than en_US gets a second attempt with that locale after the
                // en_US attempt fails.
                boolean haveUserLocale = aLocale.startsWith("en_US") ? false : true;
                try {
                    testDate = PRDateFormat.parseAsDateTime("en_US",null,null,expression);
                    bFailedParse = false;
                } catch (Exception e) {
                    bFailedParse = true;
                    // Each failed parse is backed out of the step status, so a failed attempt
                    // leaves no error on the thread.
                    psHandle.backoutWorst();
                    try {
                        if (haveUserLocale) {
                            testDate = PRDateFormat.parseAsDateTime(aLocale,null,null,expression);
                            bFailedParse = false;
                        }
                    } catch (Exception el) {
                        testDate = null;
                        bFailedParse = true;
                        psHandle.backoutWorst();
                    }
                }
                // The attempts run in order DATETIME, DATE, TIMEOFDAY, and the first one that
                // succeeds stops the rest.
                if (testDate != null) {   isValidTimeValue = true; }
                
                if (!isValidTimeValue) {
                    // DATETIME didn't seem to work. See if it was a date.
                    try {
                        testDate = PRDateFormat.parseAsDate("en_US",null,null,expression);
                        bFailedParse = false;
                    } catch (Exception e) {
                        bFailedParse = true;
                        psHandle.backoutWorst();
                        try {
                            if (haveUserLocale) {
                                testDate = PRDateFormat.parseAsDate(aLocale,null,null,expression);
                                bFailedParse = false;
                            }
                        } catch (Exception el) {
                            testDate = null;
                            bFailedParse = true;
                            psHandle.backoutWorst();
                        }
                    }
                    if (testDate != null) { isValidTimeValue = true;  }
                    
                }
                
                if (!isValidTimeValue) {
                    // DATE didn't seem to work. See if it was a timeofday.
                    try {
                        testDate = PRDateFormat.parseAsTime("en_US",null,null,expression);
                        bFailedParse = false;
                    } catch (Exception e) {
                        bFailedParse = true;
                        psHandle.backoutWorst();
                        try {
                            if (haveUserLocale) {
                                testDate = PRDateFormat.parseAsTime(aLocale,null,null,expression);
                                bFailedParse = false;
                            }
                        } catch (Exception el) {
                            testDate = null;
                            bFailedParse = true;
                            psHandle.backoutWorst();
                        }
                    }
                    if (testDate != null) { isValidTimeValue = true;  }
                    
                }
                
                // we will do this if we have a bad parse in the
                // editing case and flag an error
                
                if (bFailedParse && aContext.getFUA().isEditing()) {
                    aContext.addError("PegaEL-InvalidExpression\t For literal Date/Time/DateTime values, enclose the value in double quotes; for property references, prefix the expression with an equals sign");
                    return expression;
                }
                
                // If we did manage to get it parsed we will just get it in there and
                // issue an informational.

                if (isValidTimeValue) {
                    expression = StringUtils.concat(0,"\"",expression,"\"");
                    aContext.addInfo(StringUtils.concat(0,"PegaEL-InvalidExpression\tError: Date/Time values should be quoted strings, assuming '",expression,"' intended"));
                    return expression;
                }
                
            }
        }

        // no letters and no "$" or has dot (fully qualified property) -
        // then do not do any processing
        if ((!hasLetter && !hasDollar) || hasDot) {
            return expression;
        }

        // throw the expression within the double quotes; we warn it to user
        StringBuffer sb = StringBufferFactory.acquire(expression.length() + 1024);
        sb.append( '"').append(expression).append('"');
        expression = sb.substring(0, sb.length());
        sb.insert(0, "PegaEL-InvalidExpression\tWarning: assuming you meant '") //$NON-NLS-1$
                .append("', preceed with '=' if this should not be quoted"); //$NON-NLS-1$
        aContext.addInfo(sb.substring(0, sb.length()));
        StringBufferFactory.release(sb);

        return expression;

    }

    /**
     * <p>
     * This is the postprocessor which is called after the ANTLR Parser
     * generates the code based on the tree. It is used to disambiguate
     * between backslash escapes intended by the user and escapes intended by
     * Antlr for Java representation.
     * </p>
     * <ul>
     * <li>a backslash that directly follows another backslash is output once
     * and marked so that it is not looked at again</li>
     * <li>a backslash at the end, or followed by a quote or another
     * backslash, is dropped</li>
     * <li>any other backslash is output</li>
     * <li>all other characters are copied over</li>
     * </ul>
     * 
     * @param expression
     *            A string containing the expression to be postProcessed
     * 
     * @return String
     */

    public static String postProcess(String expression) {
 
        // allocate destination
        StringBuffer finalExpression = StringBufferFactory.acquire(expression.length());
        
        char[] exprChars = expression.toCharArray();
        char ch;
        
        // general case, look for special handling required for '\';
        // fall out to the default case (literal copy) for all else
        for (int idx = 0; idx < exprChars.length; idx++) {
            ch = exprChars[idx];
            switch (ch) {
            case '\\': // encountered a \, 99% chance we won't have to do anything with it, except output it literally

                // for case \\$ - assume it is for Antlr, it should be
                // leave this \
                // it has to be fixed later
                if (idx != 0 && exprChars[idx - 1] == '\\') {
                    finalExpression.append("\\"); // this one \ is valid, replicate to prevent Java from //$NON-NLS-1$
                                                  // erasing it in the output
                    exprChars[idx] = '$'; // chosen because user is very unlikely to have a name starting in '$',
                                          // signals later that no further replication is to take place

                }
                // backslash at end, do not replicate - Antlr intention
                else if ((idx + 1) >= exprChars.length) {
                    break;
                }
                // escape of quote character, do not replicate - fully
                // user intention already coded
                else if (
                          (exprChars[idx + 1] == '"')
                          || (exprChars[idx + 1] == '\\')) {
                    break;
                }
                // anything else, replicate to prevent literal output
                else {
                    // A lone backslash before any other character is written, so user escapes such
                    // as \n stay in the output.
                    finalExpression.append("\\"); //$NON-NLS-1$
                }
                break;

            default: // all other cases, no issue, just copy over
                finalExpression.append(ch);
                break;
            }
        }

        // copy over allocated destination
        expression = finalExpression.substring(0, finalExpression.length());   
        StringBufferFactory.release(finalExpression);
 
        return expression;
    }

    /**
     * for testing
     */
    public static void main(String[] args) {

        List errorMessages = new ArrayList();
        String testExpression = " a||b ";
        System.out.println(testExpression);
        System.out.println(preProcess(testExpression,null, errorMessages));

    }
}
