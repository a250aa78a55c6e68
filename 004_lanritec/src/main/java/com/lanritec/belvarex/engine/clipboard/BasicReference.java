/*
 * Static helpers that parse, validate and build textual references. In these references a period
 * separates properties, parentheses enclose a subscript, a leading '$' marks an entry handle and a
 * leading '<' marks a symbolic subscript, as in "Page.list(3).name". Validators answer yes or no
 * for names and subscripts, extractors find one segment by scanning for those delimiters, and
 * builders join pieces together. Builders borrow a StringBuffer from StringBufferFactory and
 * release it only after StringPool.add has read it, so those calls must stay paired in that order.
 * Several extractors return the input instance itself when nothing would be cut, and a pooled
 * substring otherwise.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.util.collections.StringPool;

/**
 * Holds no instance state; every member is static, so callers use it by class name.
 */
class BasicReference
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: BasicReference.java,v 1.65 2007/01/17 20:57:29 jsmith Exp $");

    private static final LogHelper oLog = new LogHelper(BasicReference.class);
    public final static int PSEUDOMODE_PAGE   = 1;
    public final static int PSEUDOMODE_SCALAR = 2;
    public final static int PSEUDOMODE_LIST   = 3;
    public final static int PSEUDOMODE_GROUP  = 4;

    /**
     * Each of these symbolic subscripts starts with '<', which is all isSymbolic checks;
     * "<current>" is also the one symbolic value accepted as a group subscript and as a page name.
     */
    public static final String sSymbolicAppend = "<append>";
    public static final String sSymbolicPrepend = "<prepend>";
    public static final String sSymbolicLast = "<last>";
    public static final String sSymbolicInsert = "<insert>";
    public static final String sSymbolicCurrent = "<current>";
    /**
     * "*" is neither symbolic nor all digits, so isValidListSubscript rejects it while
     * isValidGroupSubscript accepts it.
     */
    public static final String sAnySubscript = "*";
    /**
     * symbolicPageName matches these two navigational names ignoring case.
     */
    public static final String sNavigationalTop = "Top";
    public static final String sNavigationalParent = "Parent";


    /**
     * True when the first character may start a Unicode identifier and every character, the first
     * included, may be part of one; null or empty input gives false.
     */
    public static final boolean isValidIdentifier(String aIdentifier)
    {
        if (null == aIdentifier || aIdentifier.length() < 1
                || !Character.isUnicodeIdentifierStart(aIdentifier.charAt(0)))
        {
            return false;
        }
        boolean valid = true;
        int limit = aIdentifier.length();
        int p = limit;
        int inThisPass = 0;
        // Walks backwards from the end, checking up to ten characters per pass
        while (valid && p > 0)
        {
            // The first pass handles length modulo 10 characters by falling through the cases,
            // which leaves p a multiple of ten; each later pass handles exactly ten. For a
            // 13-character name the first pass checks indices 12 to 10 and the second checks
            // indices 9 to 0. The loop tests valid only between passes, so a bad character ends
            // the scan after its pass finishes.
            inThisPass = p % 10;
            char c = ' ';
            switch (inThisPass)
            {
            case 0:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 9:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 8:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 7:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 6:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 5:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 4:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 3:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 2:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            case 1:
                c = aIdentifier.charAt(--p);
                valid &= Character.isUnicodeIdentifierPart(c);
            default:
                break;
            }
        }
        return valid;
    }


    /**
     * Same backward scan as isValidIdentifier, but with Java identifier rules, so a name such as
     * "$a" passes here and fails there.
     */
    public static final boolean isValidJavaIdentifier(String aIdentifier)
    {
        if (null == aIdentifier || aIdentifier.length() < 1
                || !Character.isJavaIdentifierStart(aIdentifier.charAt(0)))
        {
            return false;
        }
        boolean valid = true;
        int limit = aIdentifier.length();
        int p = limit;
        int inThisPass = 0;
        // Walks backwards from the end, checking up to ten characters per pass
        while (valid && p > 0)
        {
            // A 10-character name gives p % 10 == 0, so case 0 falls through all ten checks in a
            // single pass.
            inThisPass = p % 10;
            char c = ' ';
            switch (inThisPass)
            {
            case 0:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 9:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 8:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 7:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 6:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 5:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 4:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 3:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 2:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            case 1:
                c = aIdentifier.charAt(--p);
                valid &= Character.isJavaIdentifierPart(c);
            default:
                break;
            }
        }
        return valid;
    }

    /**
     * A list subscript must be symbolic (leading '<') or all digits, such as "<last>" or "12";
     * null gives false.
     */
    public static final boolean isValidListSubscript(String aSubscript)
    {
        boolean isValid = false;
        if (aSubscript != null)
        {
            isValid = isSymbolic(aSubscript) ||
            isIndex(aSubscript);
        }
        return isValid;
    }

    /**
     * A group subscript is "<current>" in any case, or any other text that is neither symbolic nor
     * all digits, so "abc" passes while "12" and "<append>" fail.
     */
    public static final boolean isValidGroupSubscript(String aSubscript)
    {
        boolean isValid = false;
        if (aSubscript != null)
        {
            isValid = aSubscript.equalsIgnoreCase(BasicReference.sSymbolicCurrent) ||
            (!isSymbolic(aSubscript) && !isIndex(aSubscript));
        }
        return isValid;
    }

    /**
     * True for names beginning with "px" or "pz" in any case; regionMatches gives false for names
     * shorter than two characters.
     */
    public static final boolean reservedOrSpecialPropertyName(String aName)
    {
        if (aName != null)
        {
            return  aName.regionMatches(true, 0, "px", 0, 2) ||
            aName.regionMatches(true, 0, "pz", 0, 2);
        }
        return false;
    }

    /**
     * Extends the prefix test of reservedOrSpecialPropertyName with a leading '$' and with every
     * name symbolicPageName accepts.
     */
    public static final boolean reservedPageName(String aName)
    {
        if (aName != null)
        {
            return
            aName.regionMatches(true, 0, "px", 0, 2) ||
            aName.regionMatches(true, 0, "pz", 0, 2)  ||
            aName.startsWith("$") || symbolicPageName(aName);
        }
        return false;
    }

    /**
     * Matches, ignoring case, any name that starts with "prompt" plus a fixed set of whole names,
     * so "PromptX" and "TOP" both count.
     */
    public static final boolean symbolicPageName(String aName)
    {
        if (aName != null)
        {
            return
            aName.regionMatches(true, 0, "prompt", 0, 6) ||
            aName.equalsIgnoreCase("primary")         ||
            aName.equalsIgnoreCase ("param")           ||
            aName.equalsIgnoreCase(BasicReference.sNavigationalTop)        ||
            aName.equalsIgnoreCase(BasicReference.sNavigationalParent)     ||
            aName.equalsIgnoreCase("steppage")    ||
            aName.equalsIgnoreCase("mysteppage")  ||
            aName.equalsIgnoreCase(BasicReference.sSymbolicCurrent)         ||
            aName.equalsIgnoreCase("local");
        }
        return false;
    }

    /**
     * A page name must start with a letter and contain only letters, digits and underscores,
     * checked with the same backward ten-per-pass scan; "a_1" passes, while "_a" and "1a" fail.
     */
    public static final boolean validPageName(String aName)
    {
        if (null == aName || aName.length() < 1 || !Character.isLetter(aName.charAt(0)))
        {
            return false;
        }
        boolean valid = true;
        int limit = aName.length();
        int p = limit;
        int inThisPass = 0;
        // Walks backwards from the end, checking up to ten characters per pass
        while (valid && p > 0)
        {
            inThisPass = p % 10;
            char c = ' ';
            switch (inThisPass)
            {
            case 0:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 9:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 8:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 7:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 6:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 5:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 4:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 3:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 2:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            case 1:
                c = aName.charAt(--p);
                valid &= Character.isLetterOrDigit(c) || c == '_';
            default:
                break;
            }
        }
        return valid;
    }

    /**
     * True only when the reference begins with '$'.
     */
    public static final boolean isEntryHandle(String aReference)
    {
        return (aReference.indexOf('$') == 0);
    }

    // Converts an entry handle ("$p", "$l", "$g" markers) into dotted reference syntax
    public static final String entryHandle2Reference(String aReference)
    {
      // The result starts with the text between the first two characters and the first "$p". After
      // that, "$p" closes a segment with its pending separator, "$l" or "$g" opens a subscript,
      // and any other character is copied. Traced, "$xA$pB$lC$pD" builds "A.", then "A.B(", then
      // "A.B(C)", and finally "A.B(C).D". A reference without "$p" comes back unchanged.
      if (aReference == null || aReference.length() == 0 || !isEntryHandle(aReference)) return aReference;

      StringBuffer result = StringBufferFactory.acquire(512);
      StringBuffer temp = StringBufferFactory.acquire(512);
      int len = aReference.length();
      int pos = aReference.indexOf("$p");
      if (pos < 0) return aReference;
      char c = ' ';
      char sep = '.';
      boolean done = false;
      boolean hadSubscript = false;

      result.append(aReference.substring(2, pos)).append(sep);
      pos++;

      while (!done)
      {
        if (++pos < len)
        {
          c = aReference.charAt(pos);
          if (c == '$')
          {
            c = aReference.charAt(++pos);
            switch (c)
            {
              case 'p':
              	result.append(temp).append(sep);
                // Records that a subscript was just closed, so the next plain character is
                // preceded by a period, turning ")D" into ").D".
                hadSubscript = (sep == ')');
              	temp.setLength(1);
              	temp.setLength(0);
             	  sep = '.';
                continue;
              case 'l':
              case 'g':
                // With sep set to ')', the next "$p" or the end of input closes this subscript.
                result.append(temp).append("(");
                temp.setLength(1);
                temp.setLength(0);
                sep = ')';
                continue;
              default:
                if (hadSubscript)
                {
                  hadSubscript = false;
                  result.append('.');
                }
                temp.append(c);
                continue;
	          }
	        }
	        if (hadSubscript)
	        {
	          hadSubscript = false;
	          result.append('.');
	        }
	        temp.append(c);
	      }
	      else
	      {
	        // At the end the pending segment is flushed, and if it sat inside a subscript its ')'
	        // is added too, so "$xA$pB$lC" gives "A.B(C)".
	        if (temp.length() > 0)
	        {
	          result.append(temp);
	          if (sep != '.')
	            result.append(sep);
        	}
        	done = true;
        }
	    }
	    // temp is released here, after result has been turned into the returned string.
	    String value = StringBufferFactory.exchangeForString(result);
	    StringBufferFactory.release(temp);
      return value;
    }

    /**
     * Returns the text before the last period, but only when the reference has at least two
     * periods: "Page.a.b" gives "Page.a", while "Page.a", "abc" and null give "".
     */
    public static final String removeLastProperty(String aReference)
    {
        if (aReference == null) return "";

        int lastPeriodPos = aReference.lastIndexOf('.');

        if (lastPeriodPos < 0)
        {
            return "";
        }
        if (aReference.lastIndexOf('.', lastPeriodPos-1) < 0)
        {
            return "";
        }
        return StringPool.add(aReference, 0, lastPeriodPos);
    }


    /**
     * Returns the tail starting at the second period, with that period kept: "Page.a.b" gives
     * ".b", and fewer than two periods give "".
     */
    public static final String removeFirstProperty(String aReference)
    {
        int firstPeriodPos = aReference.indexOf('.');

        if (firstPeriodPos < 0)
        {
            return "";
        }
        int secondPeriodPos = aReference.indexOf('.', firstPeriodPos+1);
        if (secondPeriodPos < 0)
        {
            return "";
        }

        return StringPool.add(aReference, secondPeriodPos);
    }

    /**
     * Returns the text inside the first parentheses unless that '(' lies after the second period.
     * "P.a(3).b" gives "3", while "P.a.b(2)" gives null because its '(' follows the period at
     * index 3. A missing '(' or ')' also gives null.
     */
    public static final String getFirstSubscript(String aReference)
    {
        int start = aReference.indexOf('(');
        if (start < 0)
        {
            return null;
        }
        int firstPeriod = aReference.indexOf('.');
        int secondPeriod = -1;
        if ((firstPeriod >= 0) && (firstPeriod < (aReference.length()-1)))
        {
        	secondPeriod = aReference.indexOf('.',firstPeriod+1);
        }


        if ((secondPeriod != -1) && (start > secondPeriod))
        {
            return null;
        }
        start++;
        int end = aReference.indexOf(')',start);
        if (end < 0)
        {
            return null;
        }
        return StringPool.add(aReference, start, end);
    }


    /**
     * Trailing spaces are skipped, the last non-space character must be ')', and the subscript
     * runs from after the last '(' up to it, so "P.a(7)  " gives "7"; otherwise the result is
     * null.
     */
    public static final String getSubscriptOfLastProperty(String aReference)
    {
        int end;
        int start;
        for (end=aReference.length()-1;end >= 0 && aReference.charAt(end) == ' ';end--);
        if (aReference.charAt(end) != ')')
        {
            return null;
        }
        if ((start =  aReference.lastIndexOf('(')) < 0)
        {
            return null;
        }
        start++;

        return StringPool.add(aReference, start, end);
    }

    /**
     * True only for non-empty strings made entirely of digits as Character.isDigit defines them,
     * so "007" is an index and "-1" is not.
     */
    public static final boolean isIndex(String aString)
    {
        if (null == aString || aString.length() == 0)
        {
            return false;
        }
        for (int i=0; i < aString.length(); i++)
        {
            if (!Character.isDigit(aString.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first character is examined: anything beginning with '<' counts as symbolic, even
     * "<" alone.
     */
    public static final boolean isSymbolic(String aString)
    {
        if (null == aString || aString.length() == 0)
        {
            return false;
        }
        if (aString.charAt(0) != '<')
        {
            return false;
        }
        return true;
    }


    /**
     * Non-numeric text such as "12a", or a value too large for an int, surfaces as
     * InvalidReferenceException instead of NumberFormatException.
     */
    static final int stringToIndex(String aString)
    {
        try
        {
            return Integer.parseInt(aString);
        }
        catch (NumberFormatException e)
        {
            throw new InvalidReferenceException(aString,
                                                "list subscript is not an integer");
        }
    }

    /**
     * True when the string ends in digits preceded by '>'. For "<last>12" the walk starts at index
     * 7, passes '2' and '1', and lands on '>' at index 5. The walk never goes below index 2, so
     * "12" checks index 0, finds '1', and gives false.
     */
    static final boolean hasSymbolicIndex(String aString)
    {
        int stringLen = aString.length();
        if (stringLen == 0)
        {
            return false;
        }
        int i = stringLen-1;
        if (!Character.isDigit(aString.charAt(i)))
        {
            return false;
        }
        i--;
        while (i > 2 && Character.isDigit(aString.charAt(i)))
        {
            i--;
        }
        return (i >= 0 && aString.charAt(i) == '>');
    }


    /**
     * A '<' anywhere counts here, unlike isSymbolic, which looks only at the first character.
     */
    static final boolean hasSymbolicSubscript(String aString)
    {
        return (aString.indexOf('<') >= 0);
    }

    /**
     * Parses everything after the last '>', so "<last>2" gives 2; with no '>' the whole string is
     * parsed, and non-numeric text throws NumberFormatException.
     */
    static final int getSymbolicIndex(String aString) throws NumberFormatException
    {
        int indexBegin = aString.lastIndexOf('>');
        return Integer.parseInt(StringPool.add(aString, indexBegin+1));
    }


    /**
     * A name is atomic when it holds no '.', '(' or '$'.
     */
    public static final boolean isAtomicName(String aName)
    {
        return (aName.indexOf('.') == -1 && aName.indexOf('(') == -1 && aName.indexOf('$') == -1);
    }


    /**
     * Relative means the first period is at index 0 or absent: ".a.b" and "abc" are relative,
     * while "P.a", null and "" are not.
     */
    public static final boolean isRelative(String aReference)
    {
        if (null == aReference || aReference.length() == 0)
        {
            return false;
        }
        int dotPosition = aReference.indexOf('.');
        return (dotPosition == 0 || dotPosition == -1);
    }


    /**
     * Returns the input itself when it is empty or does not end in a space; otherwise, for "ab  "
     * the walk goes back from index 3 to 'b' at index 1 and gives "ab".
     */
    public static final String trimTrailingSpaces(String aString)
    {
        int pos = aString.length()-1;
        if (pos < 0)
        {
            return aString;
        }
        if (aString.charAt(pos) != ' ')
        {
            return aString;
        }
        while (--pos > 0 && aString.charAt(pos) == ' ');
        return aString.substring(0, pos + 1);
    }

    /**
     * Strips a trailing subscript from the last '(' onward, but only if ')' is the very last
     * character: "P.a(3)" gives "P.a", while "P.a(3) " comes back unchanged.
     */
    public static final String removeSubscript(String aReference)
    {
        int length = aReference.length();
        if (length == 0)
        {
            return "";
        }
        String returnString = aReference;
        if (aReference.charAt(length - 1) == ')')
        {
            int openParen = aReference.lastIndexOf('(');
            if (openParen >= 0)
            {
                returnString = StringPool.add(aReference, 0, openParen);
            }
        }
        return returnString;
    }




    /**
     * Accepts a name with no '(' or '$' and at most one period, which must be at index 0; that
     * period is dropped and trailing spaces are trimmed. So ".abc  " gives "abc", and "abc" comes
     * back as the same instance. Null, "", "." and "P.a" give null.
     */
    public static final  String getNameIfAtomic(String aName)
    {
        int nNameLength;
        if (null == aName || (nNameLength = aName.length()) == 0) return null;
        int pos = aName.lastIndexOf(".");
        if (pos > 0  || aName.indexOf('(') != -1 || aName.indexOf('$') != -1)
        {
          return null;
        }
        int startAt = ((pos == -1) ? 0 : 1);
        int endAt   = nNameLength;
        // Trimming stops at startAt, so a name made only of spaces and containing no period trims
        // to "".
        for (; endAt > startAt && aName.charAt(endAt-1) == ' '; endAt--);
        if (startAt == 0 && endAt == nNameLength)
        {
            return aName;
        }
        else
        if (startAt == 1 && endAt == 1) {
            return null;
        }
        return aName.substring(startAt, endAt);
    }

    /**
     * Simple means not an entry handle and having either no period or a single period at index 0:
     * "abc" and ".abc" are simple, while "P.abc" and ".a.b" are not.
     */
    public static final boolean isSimpleReference(String aReference)
    {
        if (null == aReference || aReference.length() == 0 || isEntryHandle(aReference)) return false;
        int pos = aReference.indexOf(".");
        if (pos > 0)
          return false;
        if (pos == 0)
        {
          int secondPeriod = aReference.indexOf('.', pos + 1);
          if (secondPeriod >= 0) return false;
        }
        return true;
    }

    /**
     * Same as the two-argument form, with the subscript cut off.
     */
    public static final String getFirstProperty(String aReference)
    {
        return getFirstProperty(aReference,true);
    }

    /**
     * Chooses the property range in one of three ways. With no period it is the whole string; when
     * a '(' comes before the first period, it is the text up to that period; otherwise it is the
     * text between the first and second periods, or the end. With aTruncateSubscript the range
     * stops at the last '(' inside it, and then trailing spaces are removed. "P.a(2).b" gives "a",
     * or "a(2)" when not truncating; "a(1).b" gives "a".
     */
    public static final String getFirstProperty(String aReference,boolean aTruncateSubscript)
    {
        if (aReference == null) return "";
        int length = aReference.length();
        if (length == 0) return "";
        int startAt = aReference.indexOf('.'),endAt,firstParen,period;
        if (startAt < 0)
        {
            startAt = 0;
            period = length;
        }
        else
        {
            firstParen = aReference.indexOf('(');
            if (firstParen != -1 && firstParen < startAt)
            {
                period = startAt;
                startAt = 0;
            }
            else
            {
                startAt++;
                period = aReference.indexOf('.',startAt);
                if (period < 0) period = length;
            }
        }
        if (aTruncateSubscript)
        {
            endAt = aReference.lastIndexOf('(',period - 1);
        }
        else
        {
            endAt = -1;
        }
        // When no '(' is found, or truncation is off, the range runs to the period or to the end
        // of the string.
        if (endAt < 0 && period > 0) endAt = period;

        for (; endAt > startAt && aReference.charAt(endAt - 1) == ' '; endAt--);

        if (endAt > startAt)
        {
            // A range covering the whole input returns the input instance rather than a pooled
            // copy.
            if (startAt == 0 && endAt == length)
            {
                return aReference;
            }
            else
            {
                return StringPool.add(aReference, startAt,endAt);
            }
        }
        else
        {
            return "";
        }
    }


    /**
     * Appends "(index)", so ("P.a", 3) gives "P.a(3)"; the buffer is released only after
     * StringPool.add has used it.
     */
    public static final String addSubscript(String aReference, int aIndex)
    {
        StringBuffer buff = StringBufferFactory.acquire(256);
        buff.append(aReference).append('(')
        .append(Integer.toString(aIndex))
        .append(')');
        String result = StringPool.add(buff);
        StringBufferFactory.release(buff);
        return result;
    }

    /**
     * Same as the int form, but with the subscript text as given, so ("P.a", "<last>") gives
     * "P.a(<last>)".
     */
    public static final String addSubscript(String aReference, String aSubscript)
    {
        StringBuffer buff = StringBufferFactory.acquire(256);
        buff.append(aReference).append('(')
        .append(aSubscript)
        .append(')');
        String result = StringPool.add(buff);
        StringBufferFactory.release(buff);
        return result;
    }

    /**
     * Joins the parts with one period, so ("P", "a") gives "P.a"; neither part is checked for
     * being non-empty.
     */
    public static final String addProperty(String aReference, String aProperty)
    {
        StringBuffer buff = StringBufferFactory.acquire(256);
        buff.append(aReference).append('.').append(aProperty);
        String result = StringPool.add(buff);
        StringBufferFactory.release(buff);
        return result;
    }

    /**
     * Returns the text before the first period only when no '(' comes before that period: "P.a"
     * gives "P", while "a(1).b", "abc" and null give "".
     */
    public static final String getFirstPage(String aReference)
    {
        if (null == aReference || aReference.length() == 0)
        {
            return "";
        }
        int endAt = aReference.indexOf('.');
        int firstParen = aReference.indexOf('(');
        if (endAt >= 0 && (firstParen == -1 || firstParen >= endAt))
        {
            return StringPool.add(aReference, 0, endAt);
        }
        else
        {
            return "";
        }
    }


    public static final String getLastProperty(String aReference)
    {
        return getLastProperty(aReference,true,false);
    }

    /**
     * Starts after the last period. Truncating stops at the next '(' and forces
     * aReturnSubscriptAsProperty off; asking for the subscript instead returns the text inside the
     * parentheses. For "P.a(3)", the flag pairs (true, any) give "a", (false, true) gives "3", and
     * (false, false) gives "a(3)"; trailing spaces are trimmed in every case.
     */
    public static final String getLastProperty(String aReference,boolean aTruncateSubscript,boolean aReturnSubscriptAsProperty)
    {
        int endAt,startAt,openParen;

        if (aReference == null || aReference.length() == 0) return "";
        if (aTruncateSubscript) aReturnSubscriptAsProperty = false;

        if ((startAt = aReference.lastIndexOf('.')) < 0)
            startAt = 0;
        else
            startAt++;

        // A '(' at index 0 is not taken as a subscript, and a subscript with no ')' after it
        // throws InvalidReferenceException.
        if (aReturnSubscriptAsProperty && (openParen = aReference.indexOf('(',startAt)) > 0)
        {
            startAt = openParen + 1;
            if ((endAt = aReference.indexOf(')',startAt)) < 0) throw new InvalidReferenceException(aReference,"missing close paren for last subscript");
        }
        else
        {
            endAt = -1;
            if (aTruncateSubscript)
                endAt = aReference.indexOf('(',startAt);
            if (endAt < 0)
                endAt = aReference.length();
        }
        for (; endAt > startAt && aReference.charAt(endAt - 1) == ' '; endAt--);

        if (startAt == 0 && endAt == aReference.length())
        {
            return aReference;
        }
        else
        {
            return StringPool.add(aReference,startAt,endAt);
        }
    }
    /**
     * Compacts the first aSourceLen characters in place by moving each non-space character left by
     * the number of spaces seen so far, then returns the new length. For "a b c" the array becomes
     * "abc c" and 3 is returned; slots past the new length keep their old characters.
     */
    static int removeEmbeddedSpaces(char[] aSourceArray, int aSourceLen)
    {
        int numSpaces = 0;
        for (int i = 0; i < aSourceLen; i++)
        {
            if (aSourceArray[i] == ' ')
            {
                numSpaces++;
            }
            else if(numSpaces > 0)
            {
                aSourceArray[i-numSpaces]=aSourceArray[i];
            }
        }
        int newArrayLength = aSourceLen - numSpaces;
        return newArrayLength;
    }
}
