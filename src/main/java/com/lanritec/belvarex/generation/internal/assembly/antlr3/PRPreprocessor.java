package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.generation.external.assembly.PageDescriptorFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PerThreadCache;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * Pre-process the expression before passing to the Parser.Add appropriate quotes to date and date-time strings so that
 * the parser would accept it as a single String rather than splitting it into 2/more ConstantExpressions.
 * 
 */
public final class PRPreprocessor
{

  // Version Info
  private static final String VERSION =
    ModuleVersion.register("$Id: PRPreprocessor.java 71043 2013-10-10 15:50:07Z JohnAliberti $");

  private static final LogHelper oLog = new LogHelper(PRPreprocessor.class);

  public static String preProcess (String aExpression, CodeGenerator aExpectedTypeInfo, List aErrorList,
      PageDescriptorFactory aPageDescriptorFactory)
  {
    String lastExpression = null;
    RuleAssemblyContext lastContext = null;
    // Make a dummy context
    lastContext = new RuleAssemblyContext(aPageDescriptorFactory, null, aExpectedTypeInfo, aExpression, null);
    lastExpression = preProcess(lastContext);
    List errors = lastContext.getErrorList();
    if (errors != null && aErrorList != null)
    {
      aErrorList.addAll(errors);
    }
    return lastExpression;
  }

  public static String preProcess (AssemblyContext aContext)
  {
    String expression = aContext.getExpression();
    TypeCodesPegaImpl expectedPegaType = aContext.getExpectedPegaType();
    boolean considerAsString = false;
    expression = expression.trim();
    // A leading "#pepdf(n)" sets parser debug flags and is removed before any other check. For
    // example, "#pepdf(12)abc" sets flags 12 and leaves "abc".
    if (expression.startsWith("#pepdf("))
    {
      int idx = expression.indexOf(')');
      // The prefix holds no ')', so idx is -1 only when no ')' follows. In that case the prefix
      // stays in the expression and no flags are set.
      if (idx > 0)
      {
        int flags = 0;
        try
        {
          flags = StringUtils.parseInt(10, expression, 7, idx);
        }
        catch (NumberFormatException ex)
        {
          oLog.error("Invalid parser debug flag value in: \"" + expression + "\"");
        }
        // A bad number still strips the prefix, and flags stay 0.
        aContext.setDebugFlags(flags);
        expression = expression.substring(idx + 1).trim();
      }
    }

    boolean stripped = false;
    // Every leading '=' is removed, so "==a" becomes "a". The result is then returned without
    // quoting.
    while (expression.length() > 0 && expression.charAt(0) == '=')
    {
      expression = expression.substring(1);
      expression = expression.trim();
      stripped = true;
    }

    if (stripped)
    {
      // Everything that starts with a '=' is treated as a plain expression. Return as it is.
      return expression;
    }

    int exprLength = expression.length();

    if (exprLength == 0)
    {
      return expression;
    }

    // A lone triple quote is read as an empty string literal.
    if ((exprLength == 3) && (expression.equals("\"\"\"")))
    {
      aContext.addInfo("PegaEL-InvalidExpression\tError: Found '\"\"\"', assuming '\"\"' intended");
      expression = "\"\"";
      return expression;
    }

    int quotePos = expression.indexOf('\"');

    if (quotePos != -1)
    {
      boolean checkQuotes = false;
      boolean addToStart = false;
      boolean addToEnd = false;
      // A quote at the start but not at the end is the only case where a closing quote may be
      // added.
      if (quotePos == 0 && expression.charAt(exprLength - 1) != '\"')
      {
        // this is the only scenario where it doesn't start and end with a double-quote
        // double-quote at start of string and not at end
        if (exprLength == 1)
        {
          // special case of say, *"*
          expression = "\"\"";
          aContext.addInfo("PegaEL-InvalidExpression\tError: Quote added to end of string");
        }
        else
        {
          // we must have at least one "abc or "abc"" or abc\" or abc"abc
          checkQuotes = true;
          addToEnd = true;
        }
      }
      else if (quotePos == exprLength - 1)
      {
        // check for abc"abc" or abc"
        checkQuotes = true;
        addToStart = true;
      }
      if (checkQuotes)
      {
        int numQuotes = 0;
        int exprlen = expression.length();
        char[] text = CharArrayFactory.acquire(exprlen);
        expression.getChars(0, exprlen, text, 0);
        // A backslash followed by a quote skips that quote, so escaped quotes do not count toward
        // the balance.
        for (int idx = 0; idx < exprlen; idx++)
        {
          switch (text[idx])
          {
          case '\\':
            // escape char, increment past if necessary
            int jdx = idx + 1;
            if (jdx < text.length && text[jdx] == '\"')
            {
              idx++;
            }
            break;
          case '\"':
            numQuotes++;
            break;
          default:
            break;
          }
        }
        CharArrayFactory.release(text);
        // A quote is added only when the count is odd. For example, "abc gets a closing quote,
        // abc" gets an opening quote, and "a"b" is left unchanged.
        if (numQuotes % 2 != 0)
        {
          if (addToStart)
          {
            expression = '\"' + expression;
            aContext.addInfo("PegaEL-InvalidExpression\tError: Quote added to beginning of string");
          }
          else if (addToEnd)
          {
            expression = expression + '\"';
            aContext.addInfo("PegaEL-InvalidExpression\tError: Quote added to end of string");
          }
        }
      }
      // Any expression with a double quote stops here, whether or not it was changed.
      return expression; // expressions containing a double-quote are returned as they are
    }

    if (exprLength == 4)
    {
      if (expression.equals("true") || expression.equals("this"))
      {
        return expression; // Keyword true
      }
    }
    else if (exprLength == 5)
    {
      if (expression.equals("false"))
      {
        return expression; // Keyword "false"
      }
    }

    // Date
    if (expression.length() == 8 && expression.charAt(2) == '-' && expression.charAt(5) == '-')
    {
      char[] text = expression.toCharArray();
      if (Character.isDigit(text[0]) && Character.isDigit(text[1]) && Character.isDigit(text[3])
          && Character.isDigit(text[4]) && Character.isDigit(text[6]) && Character.isDigit(text[7]))
      {
        expression = '\"' + expression + '\"';
        return expression;
      }
    }

    boolean hasSlash = false;
    boolean hasDot = false;
    boolean hasLetter = false;
    boolean hasDigit = false;
    boolean hasAt = false;
    boolean hasLParen = false;
    boolean hasLSqBracket = false;
    boolean retExpression = false;
    // These flags start true so that a ',' outside all parens and brackets can be detected.
    boolean hasL_RParen = true;
    boolean hasL_RSqParen = true;
    boolean hasError = false;
    int charPos = 0;
    int lCount = 0;
    int lSqCount = 0;
    boolean hasDollar = false;
    boolean hasQuestion = false;
    int exprlen = expression.length();
    char[] text = CharArrayFactory.acquire(exprlen);
    expression.getChars(0, exprlen, text, 0);
    for (int idx = 0; idx < exprlen; idx++)
    {
      switch (text[idx])
      {
      // ignore all parens within quotes '(' and ')'
      // NOTE: currently this CAN be determined ONLY for quote characters
      // ADDITIONALLY, ONLY if they surround the paren or bracket
      // eg, ')' would pass, ('') would match - no way to verify the pair included
      case ')':
        // A paren with a single quote on both sides is treated as a quoted character and ignored
        // for nesting.
        if (idx != 0 && text[idx - 1] == '\'' && idx < exprlen - 1 && text[idx + 1] == '\'')
        {
          // this is definitely a single quote
          break;
        }
        else
        {
          if (lCount > 0)
          {
            lCount--;
            if (lCount == 0)
              hasL_RParen = true;
          }
          else
          {
            // Positions in messages are 1-based.
            charPos = idx + 1;
            hasError = true;
            aContext
              .addError("PegaEL-InvalidExpression\t" + "\nNo matching Left-Paren for Right-Paren(at position "
                + charPos + ")\t" + expression);
            hasSlash = true;
          }
        }
        break;
      case '<':
      case '>':
      case '=':
      case '+':
      case '*':
      case '&':
      case '|':
        retExpression = true;
        break;
      case '/':
        hasSlash = true;
        break;
      case '.':
        hasDot = true;
        break;
      case '@':
        hasAt = true;
        break;
      case '?':
        hasQuestion = true;
        break;
      // ignore all parens within quotes '(' and ')'
      // NOTE: currently this CAN be determined ONLY for quote characters
      // ADDITIONALLY, ONLY if they surround the paren or bracket
      // eg, '(' would pass, ('') would match - no way to verify the pair included
      case '(':
        if (idx != 0 && text[idx - 1] == '\'' && idx < exprlen - 1 && text[idx + 1] == '\'')
        {
          // this is definitely a single quote
          break;
        }
        else
        {
          hasLParen = true;
          lCount++;
          hasL_RParen = false;
        }
        break;
      case '[':
        if (idx != 0 && text[idx - 1] == '\'' && idx < exprlen - 1 && text[idx + 1] == '\'')
        {
          // this is definitely a single quote
          break;
        }
        else
        {
          hasLSqBracket = true;
          hasL_RSqParen = false;
          lSqCount++;
        }
        break;
      case ']':
        if (idx != 0 && text[idx - 1] == '\'' && idx < exprlen - 1 && text[idx + 1] == '\'')
        {
          // this is definitely a single quote
          break;
        }
        else
        {
          if (lSqCount > 0)
          {
            lSqCount--;
            if (lSqCount == 0)
              hasL_RSqParen = true;
          }
          else
          {
            charPos = idx + 1;
            hasError = true;
            aContext.addError("PegaEL-InvalidExpression\t"
              + "\nNo matching Left-Square Bracket for Right-Square Bracket(at position " + charPos + ")\t"
              + expression);
          }
        }
        break;
      case '$':
        hasDollar = true;
        break;
      // A ':' after a '?' marks a ternary expression, which is returned at once without further
      // checks.
      case ':':
        if (hasQuestion)
        {
          return expression;
        }
        break;
      case ',':
        // A ',' is an error only when it is outside every paren and bracket and a '.' has already
        // been seen.
        if (hasL_RParen && hasDot && hasL_RSqParen)
        {
          charPos = idx + 1;
          hasError = true;
          aContext.addError("PegaEL-InvalidExpression\t Found ',' (at position " + charPos + ")\t" + expression);
        }
        break;
      default:
        // Only the first letter or digit sets its flag. A later digit is still noted when an
        // earlier letter has already set hasLetter.
        if (!hasLetter && Character.isUnicodeIdentifierStart(text[idx]))
        {
          hasLetter = true;
          break;
        }
        else if (!hasDigit && Character.isDigit(text[idx]))
        {
          hasDigit = true;
        }
        break;
      }
      // Scanning stops at the first error. Flags set after that point are not gathered.
      if (hasError)
      {
        break;
      }
    }
    CharArrayFactory.release(text);

    // An '@' together with '(' is an activity call and is returned unquoted.
    if (hasAt && hasLParen)
    {
      return expression; // Activity call "@activityname(....)"
    }
    if (hasLSqBracket)
    {
      return expression; // property with key "DataSet[author]"
    }
    if (retExpression)
    {
      return expression;
    }

    boolean expectingDateTimeLikeValue = false;
    String expressionLC = StringUtils.toLowerCase(null, expression);

    // Values that start with param. or local. are property references and never get the date/time
    // treatment.
    if (hasDigit && !(expressionLC.startsWith("param.") || expressionLC.startsWith("local.")))
    {
      if ((expectedPegaType == TypeCodesPegaImpl.DATETIME) || (expectedPegaType == TypeCodesPegaImpl.DATE)
        || (expectedPegaType == TypeCodesPegaImpl.TIMEOFDAY))
      {
        expectingDateTimeLikeValue = true;
      }

      boolean isValidTimeValue = false;

      if (expectingDateTimeLikeValue)
      {
        boolean bFailedParse = false;
        Date testDate = null;

        // Parsing is tried in order DateTime, Date, Time. Each step tries "en_US" first and then
        // the user locale, and the user locale is tried only when it does not start with en_US.
        String aLocale = PerThreadCache.getLocaleName(1, null);
        // Order that we attempt parsing does matter:

        // First: Check for DateTime

        boolean haveUserLocale = !aLocale.startsWith("en_US");

        testDate = PRDateFormat.parseIfDateTime("en_US", null, null, expression);
        // If first attempt failed *AND* we have a user-specific Locale, try another parse
        //
        bFailedParse = (testDate == null);
        if (testDate == null && haveUserLocale)
        {
          testDate = PRDateFormat.parseIfDateTime(aLocale, null, null, expression);
          if (testDate != null)
          {
            bFailedParse = false;
          }
        }

        // If the parse succeeded (as a DateTime), set the flag.
        if (testDate != null)
        {
          isValidTimeValue = true;
        }

        // Second: check for Date (if we don't have a valid Date Time yet).

        if (!isValidTimeValue)
        {
          testDate = PRDateFormat.parseIfDate("en_US", null, null, expression);
          // At each step bFailedParse is reset, so its final value reflects only the last kind of
          // parse that was tried.
          bFailedParse = false;
          if (testDate == null)
          {
            bFailedParse = true;
            if (haveUserLocale)
            {
              testDate = PRDateFormat.parseIfDate(aLocale, null, null, expression);
              if (testDate != null)
              {
                bFailedParse = false;
              }
            }
          }

          // If the parse succeeded (as a Date), set the flag.
          if (testDate != null)
          {
            isValidTimeValue = true;
          }
        }

        // Third: check for Time (if still not true)

        if (!isValidTimeValue)
        {
          testDate = PRDateFormat.parseIfTime("en_US", null, null, expression);
          bFailedParse = false;
          if (testDate == null)
          {
            bFailedParse = true;
            if (haveUserLocale)
            {
              testDate = PRDateFormat.parseIfTime(aLocale, null, null, expression);
              if (testDate != null)
              {
                bFailedParse = false;
              }
            }
          }

          if (testDate != null)
          {
            isValidTimeValue = true;
          }
        }

        // IL editing is exempt from this error.

        if (bFailedParse && aContext.isEditing() && !aContext.isILEditing())
        {
          // Unparseable value while editing: tell the user to quote it or prefix it with '='.

          aContext
            .addError("PegaEL-InvalidExpression\t For literal Date/Time/DateTime values, enclose the value in double quotes; for property references, prefix the expression with an equals sign");
          return expression;
        }

        if (isValidTimeValue)
        {

          // A value that parses as a date or time is wrapped in quotes so the parser sees one
          // string constant.
          expression = StringUtils.concat(0, "\"", expression, "\"");
          aContext
            .addInfo(StringUtils
              .concat(
                0,
                "PegaEL-InvalidExpression\tError: Date/Time values should be quoted strings, assuming \'",
                expression, "\' intended"));
          return expression;
        }

      } // end if expectingDateTimeLikeValue

    } // end if hasDigit && !(starts param./local.)

    // Text with a letter, an '@' and a '.', but with no parens, brackets or slash, is quoted as a
    // whole string.
    if (hasLetter && hasAt && hasDot && !hasLParen && !hasLSqBracket && !hasSlash)
    {
      considerAsString = true;
    }
    else if ((hasLetter || hasDollar) && !hasDot)// Do not kill Pages in unquoted strings
    {
      considerAsString = true;
    }
    if (considerAsString)
    {
      // The quoted text is copied out before the warning prefix is inserted into the same buffer.
      StringBuffer sb = StringBufferFactory.acquire(expression.length() + 1024);
      sb.append('\"').append(expression).append('\"');
      expression = sb.substring(0, sb.length());
      sb.insert(0, "PegaEL-InvalidExpression\tWarning: assuming you meant \'").append(
        "\', " + "preceed with '=' if this should not be quoted");
      aContext.addInfo(sb.substring(0, sb.length()));
      StringBufferFactory.release(sb);
    }
    return expression;
  }

  /**
   * Removes front-end escapes before parsing. A backslash is dropped when it comes before a quote,
   * comes before another backslash, or is the last character. For example, a\"b becomes a"b.
   */
  public static String postProcess (String expression)
  {
    StringBuffer finalExpression = StringBufferFactory.acquire(expression.length());

    char[] exprChars = expression.toCharArray();
    for (int idx = 0; idx < exprChars.length; idx++)
    {
      char ch = exprChars[idx];
      switch (ch)
      {
      case '\\':
        // the escape for the front-end is causing the parser problems
        // strip it if it precedes a double-quote or another escape, or ends the expression
        if (idx != 0 && exprChars[idx - 1] == '\\')
        {
          // two escapes must result in an escape
          finalExpression.append("\\");
          // The used backslash is overwritten so that a third backslash does not pair with it
          // again. For example, \\\ keeps one backslash for the first pair, and the third is then
          // dropped as the last character.
          exprChars[idx] = '$'; // prevent the "left behind" escape from looping through again
        }
        else if (idx + 1 < exprChars.length && exprChars[idx + 1] != '\"' && exprChars[idx + 1] != '\\')
        {
          finalExpression.append("\\"); // a single escape stays only if followed by another character
        }
        break;
      default:
        finalExpression.append(ch);
        break;
      }
    }
    expression = finalExpression.substring(0, finalExpression.length());
    StringBufferFactory.release(finalExpression);
    return expression;
  }
}
