package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.LowerCasedCache;
import com.lanritec.belvarex.priv.util.UpperCasedCache;
import com.lanritec.belvarex.pub.PRException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StringUtils
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: StringUtils.java,v 1.43 2007/03/02 14:03:23 jdoe Exp $");
    
	public static final int ASIS = 0;
	public static final int UPPERCASE = 1;
	public static final int LOWERCASE = 2;

	// this is a static copy of the default Locale
	private static final Locale gDefaultLocale = Locale.getDefault();

	/**
	 * The lazily cached Class object is set here during class initialization and is used only to
	 * build the logger.
	 */
	private static final LogHelper oLog = new LogHelper(
            StringUtils.StringUtilsClass == null ? (StringUtils.StringUtilsClass = loadClass("com.lanritec.belvarex.pub.util.StringUtils")) : StringUtils.StringUtilsClass);
	private static BitSet dontNeedEncoding;
	private static final int caseDiff = ('a' - 'A');

	/** Unescape a packed string */
	public static String packString(String inString) throws PRException
	{
		StringBuffer deleted = new StringBuffer(inString.length());
		int inStringLength = inString.length();

		for (int indx = 0; indx < inStringLength; indx++)
		{
			char c = inString.charAt(indx);

			if (c == '\\')
			{
				if (indx + 1 < inString.length())
				{
					c = inString.charAt(++indx);

					switch (c)
					{
						case '0':
							c = '\0';
							break;

						case 'b':
							c = '\b';
							break;

						case 'f':
							c = '\f';
							break;

						case 'n':
							c = '\n';
							break;

						case 'r':
							c = '\r';
							break;

						case 't':
							c = '\t';
							break;

						case '"':
							c = '\"';
							break;

						case '\'':
							c = '\'';
							break;

						case '\\':
							c = '\\';
							break;

						default:
							throw new PRException("Escape sequence not supported.");
					}

				}
				else
				{
					throw new PRException("Invalid escape sequence.");
				}
			}

			deleted.append(c);
		}

		return deleted.toString();
	}

	private static StringBuffer fromPackedDecimalBase (byte[] packedDecimal, int decimals)
	{
		int length = packedDecimal.length;
		StringBuffer number = new StringBuffer();
		boolean negative = false;

		// The low nibble of the last byte is the sign. Only 0xD and 0xB mark a negative value; any
		// other nibble is read as positive.
		byte signNibble = (byte)(packedDecimal[length - 1] & 0x0F);
		switch (signNibble)
		{
			case 0x0D:
			case 0x0B:
				negative = true;
				number.append('-');
				break;
		}

		boolean leadingZeros = true;
		// Every byte gives two hex nibbles as digits, except the last byte, which gives only its
		// high nibble because its low nibble is the sign. Leading zero nibbles are dropped, but a
		// zero right nibble after a nonzero left one is kept. For example {0x01, 0x23, 0x4C} gives
		// "1234".
		for (int indx = 0; indx < length; indx++)
		{
			String left  = Integer.toHexString( (byte)((packedDecimal[indx] & 0xFF) >> 4) );
			String right = Integer.toHexString( (byte)(packedDecimal[indx] & 0x0F) );

			if (indx == (length - 1))
			{
				number.append(left);
			}
			else
			{
				if (!leadingZeros)
				{
					number.append(left);
					number.append(right);
				}
				else if (!left.equals("0"))
				{
					leadingZeros = false;
					number.append(left);
					number.append(right);
				}
				else if (!right.equals("0"))
				{
					leadingZeros = false;
					number.append(right);
				}
			}
		}

		// add the decimals
		if (decimals > 0)
		{
			int pos = number.length() - decimals;

			// restore leading zero digits that the implied decimals need
			int firstDigit = negative ? 1 : 0;
			while (pos < firstDigit)
			{
				number.insert(firstDigit, '0');
				pos++;
			}

			// For a negative value, pos 0 would put the point before the '-' sign, so that case is
			// rejected.
			if (negative && (pos == 0))
			{
				throw new IndexOutOfBoundsException("Implied decimals invalid for given packed decimal value.");
			}

			number.insert(pos, '.');
		}

		return number;
	}

	public static String fromPackedDecimal (byte[] packedDecimal)
	{
		return  fromPackedDecimalBase(packedDecimal, 0).toString();
	}

	public static String fromPackedDecimal (byte[] packedDecimal, int decimals)
	{
		return  fromPackedDecimalBase(packedDecimal, decimals).toString();
	}

	/** Pad on left with spaces up to the specified length */
	public static String padLeft(String in, int length)
	{
		return StringUtils.padLeft(in, length, ' ');
	}

	/** Pad on left with the given char up to the specified length */
	public static String padLeft(String in, int length, char padChar)
	{
		if (in == null)
			in = "";

		int actualLen = in.length();

		if(actualLen < length)
		{
			int diff = length - actualLen;
			StringBuffer padding = new StringBuffer(diff);
			for(int indx = 0; indx < diff; indx++)
			{
				padding.append(padChar);
			}
			in = padding.toString() + in;
		}

		return in;
	}

	/** Pad on right with spaces up to the specified length */
	public static String padRight(String in, int length)
	{
		return StringUtils.padRight(in, length, ' ');
	}

	/** Pad on right with the given char up to the specified length */
	public static String padRight(String in, int length, char padChar)
	{
		if (in == null)
			in = "";

		int actualLen = in.length();

		if(actualLen < length)
		{
			int diff = length - actualLen;
			StringBuffer padding = new StringBuffer(diff);
			for(int indx = 0; indx < diff; indx++)
			{
				padding.append(padChar);
			}
			in += padding.toString();
		}

		return in;
	}

	public static String fitRight(String in, int length)
	{
		return StringUtils.fitRight(in, length, ' ');
	}

	public static String fitRight(String in, int length, char padChar)
	{
		if (in == null)
			in = "";

		int actualLength = in.length();

		// pad with the given char if needed
		if (actualLength < length)
		{
			return StringUtils.padRight(in, length, padChar);
		}

		// truncate if needed
		else if (actualLength > length)
		{
			return in.substring(0, length);
		}

		return in;
	}

	/**
	 * Returns a character array of the string where any non-alphanumeric character other than * - . _ is replaced by _
	 */
	public static char[] urlClean(String in)
	{
		char[] chars = new char[in.length()];
		in.getChars(0, in.length(), chars, 0);
		return urlClean(chars);
	}

	/**
	 * Returns a character array of the buffer where any non-alphanumeric character other than * - . _ is replaced by _
	 */
	public static char[] urlClean(StringBuffer in)
	{
		char[] chars = new char[in.length()];
		in.getChars(0, in.length(), chars, 0);
		return urlClean(chars);
	}

	/**
	 * Returns the character array where any non-alphanumeric character other than * - . _ is replaced by _
	 */
	public static char[] urlClean(char[] in)
	{
		for (int indx = 0; indx < in.length; indx++)
		{
			char ch = in[indx];

			if (!Character.isLetterOrDigit(ch))
			{
				switch (ch)
				{
					case '*':
					case '-':
					case '.':
					case '_':
						break;

					default:
						in[indx] = '_';
				}
			}
		}

		return in;
	}

	/** Concatenate up to 2 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2)
	{
		return concat(aCase, arg1, arg2, null, null, null, null, null, null, null, null);
	}

	/** Concatenate up to 3 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3)
	{
		return concat(aCase, arg1, arg2, arg3, null, null, null, null, null, null, null);
	}

	/** Concatenate up to 4 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
	}

	/** Concatenate up to 5 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
	}

	/** Concatenate up to 6 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
	}

	/** Concatenate up to 7 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
	}

	/** Concatenate up to 8 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
	}

	/** Concatenate up to 9 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
	}

	/** Concatenate up to 10 objects to a string */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10)
	{
		// The buffer comes from a pool and must go back to it on every path. Every branch of the
		// finally either releases it or exchanges it for the result, so none may be removed.
		StringBuffer sb = StringBufferFactory.acquire(4096*2);
		// declare result here but assign it in the try/finally so that it's initialized
		String result = null;

		try
		{
			if (arg1 != null)
				sb.append(arg1);

			if (arg2 != null)
				sb.append(arg2);

			if (arg3 != null)
				sb.append(arg3);

			if (arg4 != null)
				sb.append(arg4);

			if (arg5 != null)
				sb.append(arg5);

			if (arg6 != null)
				sb.append(arg6);

			if (arg7 != null)
				sb.append(arg7);

			if (arg8 != null)
				sb.append(arg8);

			if (arg9 != null)
				sb.append(arg9);

			if (arg10 != null)
				sb.append(arg10);

		}

		// this will execute before any return or throw
		finally
		{
			// convert string buffer to string
			if (aCase == LOWERCASE)
			{
				// The cached lowercase lookup needs a String, so the buffer contents are copied
				// out before the buffer is released.
				result = StringUtils.toLowerCase(null, sb, 0, sb.length());
				StringBufferFactory.release(sb);
			}
			else if (aCase == UPPERCASE)
			{
				result = StringUtils.toUpperCase(null, sb, 0, sb.length());
				StringBufferFactory.release(sb);
			}
			else
			{
				result = StringBufferFactory.exchangeForString(sb);
			}
		}

		return result;
	}

	/** Convert string to lowercase  returning a string that should not be modified */
   /** @nolog */
	public static String toLowerCase(Locale aLocale, String aBuf)
	{
		if (aBuf == null)
			return null;

		// check for empty string
        if (aBuf.equals(""))
		{
			return "";
		}

		// try to pull the lc string from the cache
		String result = LowerCasedCache.get(aBuf);

		return result;
	}

	/** Convert string to lowercase returning a string that should not be modified */
	public static String toLowerCase(Locale aLocale, String aBuf, int start, int limit)
	{
		if (aBuf == null)
			return null;

		// check for empty string
		if (start == limit)
		{
			return "";
		}

		// should we just call the cache here?
		String buf = aBuf.substring(start, limit);
		return toLowerCase(aLocale, buf);
	}

	/** To lower case with numeric only source */
   /** @nolog */
	public static String toLowerCase(Locale aLocale, StringBuffer aBuf, int start, int limit)
	{
		if (aBuf == null)
			return null;

		// check for empty string
		if (start == limit)
		{
			return "";
		}

		// should we just call the cache here?
		String buf = aBuf.substring(start, limit);
		return toLowerCase(aLocale, buf);
	}

   /** Convert string to uppercase returning a string that should not be modified */
   /** @nolog */
   public static String toUpperCase(Locale aLocale, String aBuf)
   {
      if (aBuf == null)
         return null;

      // check for empty string
      if (aBuf.equals(""))
      {
      	return "";
      }

      String result = null;

      // try to pull the uc string from the cache
   	result = UpperCasedCache.get(aBuf);

      return result;
   }

   /**  To upper case with numeric ranges
   * @g.exclude
   */
   /** @nolog */
	public static String toUpperCase(Locale aLocale, String aBuf, int start, int limit) {

		if (aBuf == null)
			return null;

		// check for empty string
		if (start == limit)
			return "";

		String buf = aBuf.substring(start, limit);
		return toUpperCase(aLocale, buf);
	}

   /**  To upper case with numeric only source
   * @g.exclude
   */
   /** @nolog */
	public static String toUpperCase(Locale aLocale, StringBuffer aBuf, int start, int limit) {

		if (aBuf == null)
			return null;

		// check for empty string
		if (start == limit)
			return "";

		String buf = aBuf.substring(start, limit);
		return toUpperCase(aLocale, buf);
	}

   /**  Check for missing ")"
   * @g.exclude
   */
   private static boolean parensAreEmpty(String aBuf, int ofs)
   {
      // ofs is advanced before charAt, so an ofs of len-1 reads index len and throws. When indexOf
      // finds no further '(' it returns -1, which restarts the loop near the start of the string.
      int len = aBuf.length();
      if (ofs == -1 || ofs == len)
      {
         return true;
      }
      while (ofs < len)
      {
         ofs++;
         if (aBuf.charAt(ofs) != ')')
         {
            break;
         }
         ofs = aBuf.indexOf('(',ofs);
      }
      return (ofs == len);
   }

   /** Interpret string as boolean */
   /** @g.exclude */
	public static final boolean interpretBoolean(String aOpt)
	{
		boolean result = false;
		if ((aOpt!=null) && (aOpt.length() != 0))
		{
			// The input is trimmed, lowercased and unquoted before matching, so " \"YES\" " counts
			// as true. Any word beginning with 'y' is true and any beginning with 'n' is false.
			String opt = unquote(toLowerCase(null,aOpt.trim()));
			if (opt.equals("true"))
			{
				return true;
			}
			if (opt.equals("false"))
			{
				return false;
			}
			if ((opt.equals("-1")) || (opt.equals("1")) || (opt.equals("on")) || (opt.equals("t")) || (opt.startsWith("y")))
			{
				result = true;
			}
			else if ((opt.equals("0")) || (opt.equals("off")) || (opt.equals("f")) || (opt.startsWith("n")))
			{
				result = false;
			}
			else
			{
				// Text matching none of the keywords is true only if it parses as a number with a
				// nonzero mantissa digit. For example "2.5" is true, while "0.0" and "abc" are
				// false.
				result = parseNumberAsBoolean(opt);
			}
		}
		return result;
	}

	/**
	 * Checks a String which should be a valid float or double literal as
	 *  described in the Java Language Spec.  An optional leading sign and a trailing "f" or "d" are legal.
	 *  The result is whether the mantissa has a non-zero digit.  If "false" is returned then
	 *  the value is zero or the string is not a valid Java floating point or double literal string.
	 */
	private static final boolean parseNumberAsBoolean(String s)
	{
		char c;
		int i = 0;
		int max = s.length();
		int digit = 0;
		int firstDigitPos = 0;
		boolean decSeen = false;
		boolean haveNonZeroDigit = false;

		if (max > 0)
		{
			c = s.charAt(0);
			switch (c)
			{
				case '+':      // Optional leading sign
				case '-':
					i++;
					break;
			}

			// Go through the digit characters of the mantissa;
			// a single '.' decimal char is allowed.
			firstDigitPos = i;
			while (i < max)
			{
				c = s.charAt(i++);

				digit = Character.digit(c, 10);

				if (digit >= 0)
				{
					if (digit != 0)
					{
						haveNonZeroDigit = true;
					}
				}
				else if (c == '.')
				{
					if (decSeen)
					{
						return false;
					}
					decSeen = true;
				}
				else if (c == 'e')
				{
					// an exponent needs something before and after the 'e'
					if ((i == firstDigitPos + 1) || (i >= max))
					{
						return false;
					}
					break;      // break and go to next processing step
				}
				else
				{
					// e.g. illegal char, or trailing d and f
					if (decSeen && (i >= max) && ((c == 'f') || (c == 'd')))
					{
						return haveNonZeroDigit;
					}

					return false;
				}
			}

			// Check exponent if there is one
			if (i < max)
			{
				c = s.charAt(i);
				switch (c)
				{
					case '+':               // Optional sign for exponent
					case '-':
						i++;
						break;
				}

				firstDigitPos = i;

				// Go through digits in exponent
				while (i < max)
				{
					c = s.charAt(i++);

					digit = Character.digit(c, 10);

					if (digit < 0)
					{
						// e.g. illegal char, or trailing d and f
						if ((i >= max) && ((c == 'f') || (c == 'd')))
						{
							return haveNonZeroDigit;
						}

						return false;
					}
				}
			}
			return haveNonZeroDigit;
		}

		return false;
	}

	/** Remove quotes if both present */
   /** @g.exclude */
	public static final String unquote(String input)
	{
                 // Strings of length 0 or 1 come back unchanged. A null input throws.
                 if (input.length() <= 1)
                         return input;
                 if (input.charAt(0) == '"')
                 {
                         input = input.substring(1);
                 }
                 // A closing quote preceded by a backslash is escaped and stays. With only one
                 // char left after the opening quote is removed, that char is dropped if it is a
                 // quote.
                 if (input.length() >= 2)
                 {
                         if ((input.charAt(input.length() - 1) == '"') && (input.charAt(input.length() - 2) != '\\'))
                                 input = input.substring(0, input.length() - 1);
                }
                 else if (input.charAt(input.length() - 1) == '"')
                 {
                         input = input.substring(0, input.length() - 1);
                 }
                 return input;
	}

	public static final String replaceAll(String aBaseString, String aOriginalChars, String aNewChars, boolean aReplaceAssign)
	{
		if ((aBaseString != null) && (aOriginalChars != null) && (aNewChars != null))
		{
			//
			// return the base string if it's empty
			//
			if (aBaseString.length() == 0)
			{
				return aBaseString;
			}

			// return the base string if the new is the same as the base characters.
         if (aNewChars.equals(aOriginalChars)) {
            return aBaseString;
         }

			int lenOrig = aOriginalChars.length();
         int lenNew = aNewChars.length();
         if (lenOrig == 0)
         {
            // original is empty
            return aBaseString;
         }

			StringBuffer outString = null;
			int baseIdx = aBaseString.indexOf(aOriginalChars);

			if(baseIdx > -1)
			{
				int basePos = 0;
				int baseLen = aBaseString.length();
				int lenDelta = (lenNew - lenOrig);
				// The extra capacity assumes about thirty matches when the replacement is longer.
				// It only sizes the buffer; the result is the same without it.
				int allocDelta = Integer.max(0,(lenDelta*30));
				outString = new StringBuffer(baseLen+allocDelta);

				while(baseIdx > -1)
				{
					if (baseIdx>basePos) {
						outString.append(aBaseString.substring(basePos,baseIdx));
					}
					boolean replaced = false;
					// With aReplaceAssign false, a match whose ';' comes after an '=' (with that
					// '=' found before any ')') is not replaced. Its text up to the '=' is kept,
					// the right-hand side is wrapped as "(rhs).getRefPage();", and scanning
					// resumes after the ';'.
					if (!aReplaceAssign) {
						int equalPos = aBaseString.indexOf("=",baseIdx);
						if (equalPos!=-1) {
							int parenPos = aBaseString.indexOf(")",baseIdx);
							// A ')' before the '=' means the '=' lies outside this call, so the
							// match is treated as a plain replacement.
							if (parenPos<equalPos) {
								// if an equal sign occurs after the closing paren, it can't be in the call
								equalPos = -1;
							}
						}
						int endPos = aBaseString.indexOf(";",baseIdx);
						if ((equalPos>0) && (endPos>0) && (equalPos<endPos)) {
							outString.append(aBaseString.substring(baseIdx,baseIdx+lenOrig));
							outString.append(aBaseString.substring(baseIdx+lenOrig,equalPos+1));
							outString.append("(");
							outString.append(aBaseString.substring(equalPos+1,endPos));
							outString.append(").getRefPage();");
							basePos = endPos+1;
							baseIdx = aBaseString.indexOf(aOriginalChars,basePos);
							replaced = true;
						} // equal sign found in get statement and defined before semicolon
					} // replacing reference with pagevalueref
					if (!replaced) {
						outString.append(aNewChars);
						basePos = baseIdx+lenOrig;
						baseIdx = aBaseString.indexOf(aOriginalChars,basePos);
					}
				} // while baseIdx > -1

				if(basePos < baseLen) 
					outString.append(aBaseString.substring(basePos));

				return outString.toString();
			}
			else 
				return aBaseString;
		}
		else
			return "";
	}
	
	public static final String replaceAll(String aBaseString, String aOriginalChars, String aNewChars)
	{
		return replaceAll(aBaseString, aOriginalChars, aNewChars, true);
	}

	public static final String quoteAndEscape(String aOriginalString)
	{
		char c;

		// Double quotes become single quotes first, so quote() then sees no inner '"' and always
		// adds exactly one enclosing pair.
		StringBuffer newStringBuffer = StringBufferFactory.acquire(aOriginalString.length()*2);
		for (int i=0; i < aOriginalString.length(); i++)
		{
			c = aOriginalString.charAt(i);
			if (c == '\"')
			{
				newStringBuffer.append('\'');
			}
			else
				newStringBuffer.append(c);
		}

		String value = quote(newStringBuffer.substring(0,newStringBuffer.length()));
		StringBufferFactory.release(newStringBuffer);
		return value;
	}

	/** Add quotes */
	/** @nolog */
	public static final String quote(String inputStr)
	{
		StringBuffer quoted = StringBufferFactory.acquire(1024);
		quoted.append(inputStr);

		// if inputstr doesn't start with " or ends with " and not escaped then add to front and back
		if (quoted.length() <= 1)
		{
			quoted.insert(0, "\"").append("\"");
			String quotedStr = quoted.substring(0,quoted.length());
			StringBufferFactory.release(quoted);
			return quotedStr;
		}

		boolean hasFirstQuote = false;
		boolean hasFinalQuote = false;

		if (quoted.charAt(0) == '"')
		{
			hasFirstQuote = true;
		}

		// A final quote preceded by a backslash counts as escaped content, not as a closing quote,
		// so a closing quote is still added.
		if ((quoted.charAt(quoted.length() - 1) == '"') && (quoted.charAt(quoted.length() - 2) != '\\'))
		{
			hasFinalQuote = true;
		}

		// don't change if already quoted
		if (hasFirstQuote && hasFinalQuote)
		{
			String quotedStr = quoted.substring(0,quoted.length());
			StringBufferFactory.release(quoted);
				return quotedStr;
		}
		// add end quote
		else if (hasFirstQuote)
		{
			quoted.append("\"");
			String quotedStr = quoted.substring(0,quoted.length());
			StringBufferFactory.release(quoted);
				return quotedStr;
		}
		// add first quote
		if (hasFinalQuote)
		{
			quoted.insert(0, "\"");
			String quotedStr = quoted.substring(0,quoted.length());
			StringBufferFactory.release(quoted);
				return quotedStr;
		}
		// add quotes
		else
		{
			quoted.insert(0, "\"").append("\"");
			String quotedStr = quoted.substring(0,quoted.length());
			StringBufferFactory.release(quoted);
				return quotedStr;
		}
	}

   /**
   * Parses the characters of the string from <code>start</code> up to <code>end</code>
   * as a signed integer in the radix specified by the first argument.
   * The characters must all be digits of the specified radix (as determined by
   * whether <code>Character.digit(char, int)</code> returns a
   * nonnegative value), except that the first character may be a minus
   * sign <code>'-'</code> (<code>'&#92;u002D'</code>) to
   * indicate a negative value. The resulting integer value is returned.
   * <p>An exception of type <code>NumberFormatException</code> is
   * thrown if any of the following situations occurs:
   * <ul>
   * <li>The string is <code>null</code>.
   * <li>The radix is either smaller than
   * <code>Character.MIN_RADIX</code> or
   * larger than <code>Character.MAX_RADIX</code>.
   * <li>The start is outside the string, or the end is past its length or not positive.
   * <li>Any character of the range is not a digit of the specified
   * radix, except that the first character may be a minus sign
   * <code>'-'</code> (<code>'&#92;u002d'</code>) provided that it is
   * followed by digits.
   * <li>The value represented by the characters is not a value of type
   * <code>int</code>.
   * </ul>
   *
   * @param      radix     the radix to be used for interpreting <code>s</code>
   * @param      s         the <code>String</code> containing the integer
   *                  representation to be parsed.
   * @param      start     the start index of the integer within the <code>String</code>
   * @param      end       the end index (exclusive) of the integer within the <code>String</code>
   * @return     the integer represented by the characters in the
   *            specified radix.
   * @exception NumberFormatException if the characters can't be parsed as an int.
   */
   public static int parseInt(int radix,String s, int start, int end) throws NumberFormatException
   {
      if (s == null)
      {
         throw new NumberFormatException("null");
      }

      if (radix < Character.MIN_RADIX)
      {
         throw new NumberFormatException("radix " + radix + " less than Character.MIN_RADIX");
      }

      if (radix > Character.MAX_RADIX)
      {
         throw new NumberFormatException("radix " + radix + " greater than Character.MAX_RADIX");
      }

      int result = 0;
      boolean negative = false;
      int i = start;
      int max = end;
      int limit;
      int multmin;
      int digit;

      // start must index a real char and end must not pass the length. An end of 0 or less is
      // rejected below, but end <= start with a positive end yields 0 without an error.
      if (start < 0 || start >= s.length() || max > s.length())
      {
         throw new NumberFormatException("invalid start(" + start + ")/end(" + end + ") parameters");
      }

      if (max > 0)
      {
         if (s.charAt(i) == '-')
         {
            negative = true;
            // The value is accumulated as a negative number so that Integer.MIN_VALUE can be
            // parsed. For a positive value the limit is -MAX_VALUE, and the sign is flipped at the
            // end.
            limit = Integer.MIN_VALUE;
            i++;
         }
         else
         {
            limit = -Integer.MAX_VALUE;
         }

         multmin = limit / radix;

         if (i < max)
         {
            digit = Character.digit(s.charAt(i++), radix);
            if (digit < 0)
            {
               throw new NumberFormatException(s);
            }
            else
            {
               result = -digit;
            }
         }
         while (i < max)
         {
            // Accumulating negatively avoids surprises near MAX_VALUE
            digit = Character.digit(s.charAt(i++), radix);
            if (digit < 0)
            {
               throw new NumberFormatException(s);
            }
            // Both checks run before each multiply and subtract, so overflow is reported instead
            // of wrapping. For example "2147483648" fails at the last digit.
            if (result < multmin)
            {
               throw new NumberFormatException(s);
            }
            result *= radix;
            if (result < limit + digit)
            {
               throw new NumberFormatException(s);
            }
            result -= digit;
         }
      }
      else
      {
         throw new NumberFormatException(s);
      }
      if (negative)
      {
         // i > 1 is used as proof that a digit followed the '-'. This holds when start is 0.
         if (i > 1)
         {
            return result;
         }
         else
         {
            /* Only got "-" */
            throw new NumberFormatException(s);
         }
      }
      else
      {
         return -result;
      }
   }

	/** Replace char within a StringBuffer */
	public static StringBuffer replace(StringBuffer buf, char oldChar, char newChar)
	{
		int idx = 0;
		int len = buf.length();
		char[] chars = CharArrayFactory.acquire(len);
		buf.getChars(0, len, chars, 0);

		for (; idx < len; idx++)
		{
			char c = chars[idx];
            chars[idx] = (c == oldChar ? newChar : c);
		}

        // Setting the length to 1 and then 0 clears the contents before the replaced chars are
        // written back in place.
        buf.setLength(1); // this clears the buffer
		buf.setLength(0);
		buf.append(chars, 0, len);

		CharArrayFactory.release(chars);
		return buf;
	}

   public static String escapeIntoJavaString(String aInput)
   {
      //
      // Create the input string. Expand to 2x because it's likely each char will need escaping
      //
      if (aInput == null)
      {
         return null;
      }

      StringBuffer sbWorkArea = StringBufferFactory.acquire(aInput.length()*2);
      char cInput;

      for (int i = 0; i < aInput.length(); i++)
      {
         cInput = aInput.charAt(i);

         switch (cInput)
         {
            case '\\':
            {
               sbWorkArea.append("\\\\");
               break;
            }
            case '\'':
            {
               sbWorkArea.append("\\'");
               break;
            }
            case '\"':
            {
               sbWorkArea.append("\\\"");
               break;
            }
            case '\f':
            {
               sbWorkArea.append("\\f");
               break;
            }
            case '\n':
            {
               sbWorkArea.append("\\n");
               break;
            }
            case '\r':
            {
               sbWorkArea.append("\\r");
               break;
            }
            case '\t':
            {
               sbWorkArea.append("\\t");
               break;
            }
            case '\b':
            {
               sbWorkArea.append("\\b");
               break;
            }
            default:
            {
               sbWorkArea.append(cInput);
               break;
            }
         } // switch
      }

      return StringBufferFactory.exchangeForString(sbWorkArea);
   }

	/**
	 * Utility method to print strings in a CSV format.
	 * Prints the contents of the string, wrapping it in quotes if it contains quotes or commas.
	 *
	 * @param aString
	 * @param aWriter
	 */
	public static void writeEscapedCSVEntry(String aString,
		PrintWriter aWriter)
	{
		if (aString != null)
		{
			// Only commas and quotes cause wrapping. A newline alone is replaced by two spaces
			// without quoting, and embedded quotes are doubled as CSV requires.
			boolean containsCommas = aString.indexOf(',') != -1;
			boolean containsQuotes = aString.indexOf('"') != -1;
			boolean containsNewLines = aString.indexOf('\n') != -1;
			boolean wrapInQuotes = containsCommas || containsQuotes;

			if (wrapInQuotes)
			{
				aWriter.print('\"');
			}

			if (containsQuotes || containsNewLines)
			{
				char charToPrint;
				for (int charIdx = 0; charIdx < aString.length(); ++charIdx)
				{
					charToPrint = aString.charAt(charIdx);
					if (charToPrint == '\"')
					{
						aWriter.print("\"\"");
					}
					else if (charToPrint == '\n')
					{
						aWriter.print("  ");
					}
					else
					{
						aWriter.print(charToPrint);
					}
				}
			}
			else
			{
				aWriter.print(aString);
			}

			if (wrapInQuotes)
			{
				aWriter.print('\"');
			}
		}
	}

      /**
     * Takes in a QueryString value and parses it into parameter names
     * and values.
     * @param aQS The query string.
     * @return The map containing the parameters and values parsed from the
     * query string.
     */
   public static Map parseQueryString (String aQS)
   {
      HashMap queryMap = new HashMap();

      // There is never a string encoding so we use the default.
      parseURLParameters(queryMap, aQS, "UTF-8");

      return queryMap;
   }

   /**
     * Parse data packet into key-value pairs and store them into a map.
     * This method is used primerly by the query strings and post data.
     * Data is transferred as
     * <key>=<value>&<key>=<value>
     * '+' is converted into a space and URL escapes are decoded.
     * @param map The map that will contain all the key/values added.
     * @param data A string containing the data encoding.
     * @param encoding The encoding used to parse the data.
     */
   public static void parseURLParameters(Map map, String data, String encoding)
   {
      if ((data != null) && (data.length() > 0))
      {
         byte[] bytes = null;
         try
         {
            // An unknown encoding falls back to UTF-8, and the fallback encoding is passed on with
            // the bytes.
            encoding = (encoding == null) ? "UTF-8" : encoding;
            bytes = data.getBytes(encoding);
         }
         catch (UnsupportedEncodingException e)
         {
            encoding = "UTF-8";
            try
            {
               bytes = data.getBytes(encoding);
            }
            catch (UnsupportedEncodingException e1)
            {
            }
         }
         parseURLParameters(map, bytes, encoding);
      }
   }

   /**
     * Parse data packet into key-value pairs and store them into a map.
     * This method is used primerly by the query strings and post data.
     * @param map The map that will contain all the key/values added.
     * @param data A byte of encoding.
     * @param encoding The encoding used to parse the data.
     * Data is transferred as
     * <key>=<value>&<key>=<value>
     * '+' is converted into a space and URL escapes are decoded.
     */
   public static void parseURLParameters(Map map, byte[] data, String encoding)
   {
      parseURLParameters(map, data, -1, encoding);
   }

   /**
     * Parse data packet into key-value pairs and store them into a map.
     * This method is used primerly by the query strings and post data.
     * Data is transferred as
     * <key>=<value>&<key>=<value>
     * '+' is converted into a space and URL escapes are decoded.
     * @param map The map that will contain all the key/values added.
     * @param data A byte of encoding.
     * @param useLen The number of bytes to parse, or a negative value for all of them.
     * @param encoding The encoding used to parse the data.
     */
   public static void parseURLParameters(Map map, byte[] data, int useLen, String encoding)
   {
      if ((encoding == null) || (encoding.length() == 0))
      {
         encoding = "UTF-8";
      }
      // useLen only bounds the scan, while the null test on data comes after data.length is read
      // here, so a null array with a negative useLen fails before that test is reached.
      int dataLength = (useLen < 0) ? data.length : useLen;
      if ((data != null) && (dataLength > 0))
      {
         // Decoding happens in place: ox is the write position and never passes ix, so decoded
         // bytes overwrite input that has already been read, and each key or value is taken from
         // data[0..ox) before ox is reset. The caller's array is changed.
         int ix = 0;
         int ox = 0;
         byte c;
         String key = null;
         String value = null;
         boolean embedEqualInName = false;

         while (ix < dataLength)
         {
            c = data[ix++];
            switch ((char)c)
            {
               case '&' :
                  {
                     // An '&' followed within the next ten bytes by a ';' is treated as a
                     // character entity and kept as text; it does not split parameters. For
                     // example "a=x&amp;b=y" gives a single key "a" with value "x&amp;b=y".
                     boolean isEntity = false;
                     int ap = ix;
                     // ep is capped at dataLength so that the look-ahead for ';' never reads past
                     // the bytes being parsed.
                     int ep = (ix + 10 > dataLength) ? dataLength : (ix + 10);
                     while (ap < ep)
                     {
                        byte ac = data[ap++];
                        if ((char)ac == ';')
                        {
                           isEntity = true;
                           break;
                        }
                     }

                     if (isEntity)
                     {
                        data[ox++] = c;
                     }
                     else if (embedEqualInName)
                     {
                        // aborts the key, starts a new param
                        key = null;
                        value = null;
                        embedEqualInName = false;
                        ox = 0;
                     }
                     else
                     {
                        value = null;
                        try
                        {
                           value = new String(data, 0, ox, encoding);
                        }
							catch ( UnsupportedEncodingException uee )
                        {
                           value = new String(data, 0, ox);
                        }
                        // Keys that are null, blank, or contain '|' or '-' are skipped, and their
                        // value is discarded. Values are trimmed, and a later duplicate key
                        // replaces an earlier one in the map.
                        if (isValidKey(key))
                        {
                           map.put(key, value.trim());
                        }
                        key = null;
                        value = null;
                        ox = 0;
                     }
                  }
                  break;

               case '=' :
                  // Only the first '=' of a pair ends the key. Any later '=' is copied into the
                  // value, so "a=b=c" stores "b=c" under "a".
                  if (key == null)
                  {
                     try
                     {
                        key = new String(data, 0, ox, encoding);
                     }
							catch ( UnsupportedEncodingException uee )
                     {
                        key = new String(data, 0, ox);
                     }
                     if (embedEqualInName)
                     {
                        // the name held an encoded '=', so its bytes are parsed as parameters themselves
                        parseURLParameters(map, data, ox, encoding);
                     }
                     ox = 0;
                  }
                  else
                  {
                     data[ox++] = c;
                  }
                  break;

               case '%' :
                  // Both hex digits must lie inside dataLength. For example "%4" at the end of the
                  // data fails this test, and the '%' is copied as an ordinary byte.
                  boolean hasHexPair = (ix + 1 < dataLength);
                  byte pc1 = hasHexPair ? convertHexDigit(data[ix]) : (byte)-1;
                  byte pc2 = hasHexPair ? convertHexDigit(data[ix + 1]) : (byte)-1;
                  if (pc1 >= 0 && pc2 >= 0)
                  {
                     // The two nibbles form one byte, e.g. "%3D" gives 3<<4 + 13 = 61, which is
                     // '='.
                     byte pcv = (byte)((pc1 << 4) + pc2);
                     if (pcv == (byte)'=' && key == null)
                     {
                        // an encoded '=' within the name
                        embedEqualInName = true;
                     }
                     data[ox++] = pcv;
                     ix += 2;
                  }
                  else
                  {
                     // Look for unicode character as %uhhhh
                     if ((ix + 4 < dataLength) && (data[ix] == 'u'))
                     {
                        pc1 = convertHexDigit(data[ix + 1]);
                        pc2 = convertHexDigit(data[ix + 2]);
                        byte pc3 = convertHexDigit(data[ix + 3]);
                        byte pc4 = convertHexDigit(data[ix + 4]);

                        if (pc1 >= 0 && pc2 >= 0 && pc3 >= 0 && pc4 >= 0)
                        {
                           // The four hex digits give one UTF-16 char. For example "%u00e9" gives
                           // 0x00E9, which is two bytes in UTF-8.
                           char cValue = (char)((pc1 << 12) + (pc2 << 8) + (pc3 << 4) + pc4);
                           String sValue = String.valueOf(cValue);
                           byte[] bValue = null;
                           try
                           {
                              bValue = sValue.getBytes(encoding);
                              int blen = bValue.length;
                              // the bytes are written back in place, so they must fit
                              // into the space of the consumed escape; keep the '%' otherwise
                              if (blen > 6)
                              {
                                 data[ox++] = c;
                              }
                              else
                              {
                                 for (int idx = 0; idx < blen; idx++)
                                 {
                                    data[ox++] = bValue[idx];
                                 }
                                 // ix is positioned on the 'u' after the '%', so skip the uhhhh
                                 ix += 5;
                              }
                           }
								catch ( Exception e )
                           {
                              data[ox++] = c;
                           }

                        } // no valid unicode values
                        else
                        {
                           data[ox++] = c;
                        }

                     } // found %u
                     else data[ox++] = c;
                  }
                  break;

               case '+' :
                  data[ox++] = (byte)32;
                  break;

               default :
                  data[ox++] = c;
            }
         }
         // add the last parameter
         if (isValidKey(key) && !embedEqualInName)
         {
            try
            {
               value = new String(data, 0, ox, encoding);
            }
				catch ( UnsupportedEncodingException uee )
            {
               value = new String(data, 0, ox);
            }

            map.put(key, value.trim());
         }
      }
   }

   private static byte convertHexDigit(byte b)
   {
      if ((b >= (byte)'0') && (b <= (byte)'9'))
      {
         return (byte)(b - (byte)'0');
      }
      if ((b >= (byte)'a') && (b <= (byte)'f'))
      {
         return (byte)(b - (byte)'a' + (byte)10);
      }
      if ((b >= (byte)'A') && (b <= (byte)'F'))
      {
         return (byte)(b - (byte)'A' + (byte)10);
      }
      return (byte)-1;
   }


   private static boolean isValidKey(String aKey)
   {
      boolean isValid = false;
      if ((aKey != null) && (aKey.trim().length() != 0))
      {
         isValid = true;
         if ((aKey.indexOf('|') >= 0) || (aKey.indexOf('-') >= 0))
         {
            isValid = false;
         }
      }
      return isValid;
   }

   /**
    * Convert a passed array of bytes into a String
    *
    * @param aData
    * @param encoding
    * @return A string or null if error.
    */
   public static String xlateBytesToString(byte[] aData, int useLen, String encoding)
   {
      String valueStr = null;
      if (aData == null)
      {
         return valueStr;
      }
      if ((encoding == null) || (encoding.length() == 0))
      {
         encoding = "UTF-8";
      }
      int dataLength = (useLen < 0) ? aData.length : useLen;
      try
      {
         valueStr = new String(aData, 0, dataLength, encoding);
      }
		catch ( UnsupportedEncodingException uee )
      {
         try
         {
            valueStr = new String(aData, 0, dataLength, "UTF-8");
         }
			catch ( UnsupportedEncodingException uee2 )
         {
            valueStr = null;
         }
      }
      return valueStr;
   }

 	/**
	 * Remove quotes if there is a leading single or double quote and a matching trailing quote.
	 */
	public static String stripQuotes(String aString)
	{
		if (aString == null)
			return aString;

		int len = aString.length();

		if (len < 2)
			return aString;

		char leadChar = aString.charAt(0);

		if (leadChar != '\"' && leadChar != '\'')
			return aString;

		char lastChar = aString.charAt(len - 1);

		if (lastChar != leadChar)
			return aString;

		return aString.substring(1, len - 1);
	}

	/** Index of of a character, ignoring the character when prefixed with '\' */
	public static int indexOfEsc(String s, char c, int p)
	{
		int len = s.length();
		if (p < 0)
			p = 0;

		while (p < len)
		{
			if (s.charAt(p) == '\\')
			{
				p++;
				// A backslash skips the next char only when it is the target. A backslash as the
				// last char ends the search.
				if (p < len && s.charAt(p) == c)
				{
					p++;
				}
			}
			else if (s.charAt(p) == c)
			{
				return p;
			}
			else p++;
		}

		return -1;
	}

	/** Index of of a character, ignoring the character when prefixed with '\' */
	public static int indexOfEsc(StringBuffer s, char c, int p)
	{
		int len = s.length();
		if (p < 0)
			p = 0;

		while (p < len)
		{
			if (s.charAt(p) == '\\')
			{
				p++;
				if (p < len && s.charAt(p) == c)
				{
					p++;
				}
			}
			else if (s.charAt(p) == c)
			{
				return p;
			}
			else p++;
		}

		return -1;
	}

	/** Index of of a character, starting at the given position */
	public static int indexOf(StringBuffer s, char c, int p)
	{
		int len = s.length();
		if (p < 0)
			p = 0;

		while (p < len)
		{
			if (s.charAt(p) == c)
			{
				return p;
			}
			else p++;
		}

		return -1;
	}

 // static initializer for the table
	//
	static {
		// Letters, digits and " -_.*" are written as they are. Only space is rewritten, to '+'.
		dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++)
		{
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++)
		{
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++)
		{
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set(' '); // space is converted to '+' in encodeURL
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
	}

	public static String encodeURL(String strParameterValue)
	{
		boolean needToChange = false;
		// The byte stream is reused for each encoded char and reset after it, so output from one
		// char never carries into the next.
		int maxBytesPerChar = 10;
		StringBuffer out = StringBufferFactory.acquire(strParameterValue.length() * 2);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
		OutputStreamWriter writer = null;

		for (int i = 0; i < strParameterValue.length(); i++)
		{
			int c = (int) strParameterValue.charAt(i);
			if (dontNeedEncoding.get(c))
			{
				if (c == ' ')
				{
					c = '+';
					needToChange = true;
				}
				out.append((char) c);
			}
			else
			{
				// convert to external encoding before hex conversion;
				// '[' is always written as %5B
				if ( c == '[' )
				{
					 out.append("%5B");
                needToChange = true;
				}
				else
				{

					try
					{
						try
						{
							writer = new OutputStreamWriter(buf, "UTF-8");
						}
						catch(java.io.UnsupportedEncodingException exc)
						{
							// This fallback encodes the whole input with the platform default and
							// discards any output built so far.
							return URLEncoder.encode(strParameterValue);
						}
						writer.write(c);
						// check for the case where we have a surrogate pair
						if (c >= 0xD800 && c <= 0xDBFF && (i + 1) < strParameterValue.length())
						{
							int d =  (int) strParameterValue.charAt(i + 1);
							if (d >= 0xDC00 && d <= 0xDFFF)
							{
								writer.write(d);
								i++;
							}
						}
						writer.flush();
					}
					catch (IOException e)
					{
						buf.reset();
						continue;
					}
					byte[] ba = buf.toByteArray();
					for (int j = 0; j < ba.length; j++)
					{
						out.append('%');
						char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
						// converting to use uppercase letter as part of the
						// hex value if ch is a letter.
						if (Character.isLetter(ch))
						{
							// Lowercase hex letters are shifted by 'a'-'A' so that escapes come
							// out uppercase, e.g. "%E9".
							ch -= caseDiff;
						}
						out.append(ch);
						ch = Character.forDigit(ba[j] & 0xF, 16);
						if (Character.isLetter(ch))
						{
							ch -= caseDiff;
						}
						out.append(ch);
					}
					buf.reset();
					needToChange = true;
				}
			}
		}

		// When no char changed, the input string itself is returned and the pooled buffer is never
		// released or exchanged.
		return (needToChange ? StringBufferFactory.exchangeForString(out) : strParameterValue);
	}

	public static String decodeURL(String s)
	{
		boolean needToChange = false;
		StringBuffer sb = StringBufferFactory.acquire(s.length());
		int numChars = s.length();
		int i = 0;

		String enc = "UTF-8";
		while (i < numChars)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '+':
					sb.append(' ');
					i++;
					needToChange = true;
					break;
				case '%':
					try
					{
						// (numChars-i)/3 is an upper bound for the number
						// of remaining bytes
						byte[] bytes = new byte[(numChars - i) / 3];
						int pos = 0;
						while (((i + 2) < numChars) && (c == '%'))
						{
							// parseInt accepts a sign, so an escape such as "%-1" is decoded as a
							// byte instead of being rejected.
							bytes[pos++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
							i += 3;
							if (i < numChars)
								c = s.charAt(i);
						}
						// A trailing, incomplete byte encoding such as
						// "%x" will cause an exception to be thrown
						if ((i < numChars) && (c == '%'))
							throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
						sb.append(new String(bytes, 0, pos, enc));
					}
					catch (NumberFormatException e)
					{
						throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - "
								+ e.getMessage());
					}
					catch (UnsupportedEncodingException e)
					{
					}
					needToChange = true;
					break;
				default:
					sb.append(c);
					i++;
			}
		}
		return (needToChange ? StringBufferFactory.exchangeForString(sb) : s);
	}
		
	// startsWith() for any CharSequence
	public static boolean startsWith(CharSequence aSequenceToCheck, String aLookingFor)
	{
		if(aSequenceToCheck instanceof String)
			return ((String)aSequenceToCheck).startsWith(aLookingFor);
		else
		{
			final int nLookingForLength = aLookingFor.length();
			if(nLookingForLength > aSequenceToCheck.length())
				return false;
			else
			{
				for(int i = 0; i < nLookingForLength; i++)
				{
					if(aSequenceToCheck.charAt(i) != aLookingFor.charAt(i))
					{
						return false;
					}
				}

				return true;
			}
		}
	}
	
	// inserts the decimal digits of an integer into a StringBuffer
	public static void insertInteger(StringBuffer aTarget, int aAtPosition, int aIntValue)
	{
		final int nBufferSize = 512;
		char[] cXferBuffer = CharArrayFactory.acquire(nBufferSize);
		int nStartIndex = nBufferSize-1;
		// Negating MIN_VALUE overflows back to itself, and % then gives negative digits, so
		// MIN_VALUE does not produce correct digits.
		int nRemainingValue = aIntValue >= 0 ? aIntValue : aIntValue*-1;
		int nNumberOfDigits = 0;
		
		// add positive part as digits
		while(nRemainingValue != 0)
		{
			final int nDigit = nRemainingValue % 10;
			nRemainingValue /= 10;
			cXferBuffer[nStartIndex] = (char)('0'+nDigit);
			nStartIndex--;
			nNumberOfDigits++;
		}
		
		// accept 0
		if(aIntValue == 0)
		{
			cXferBuffer[nStartIndex] = '0';
			nStartIndex--;
			nNumberOfDigits++;
		}
		
		// put in sign if minus
		if(aIntValue < 0)
		{
			cXferBuffer[nStartIndex] = '-';
			nStartIndex--;
			nNumberOfDigits++;
		}
		
		
		// pass right part of buffer
		aTarget.insert(aAtPosition, cXferBuffer, nStartIndex+1, nNumberOfDigits);
		
		CharArrayFactory.release(cXferBuffer);
	}
	
    public static String toHexString(byte[] in)
	{
		if ((in == null) || (in.length == 0))
		{
			return "";
		}
		StringBuffer sb = StringBufferFactory.acquire(in.length*2);
		for (int i = 0; i < in.length; i++)
		{
			// Each byte becomes exactly two lowercase hex digits, with a leading zero kept. For
			// example 0x0A gives "0a".
			sb.append(Integer.toHexString((in[i] >> 4) & 0xF));
			sb.append(Integer.toHexString(in[i] & 0xF));
		}
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * cross scripting utility function which attempts to tranform a string into
	 * a safe string by encoding "bad characters".
	 * @return transformed string
	 */
	public static String crossScriptingFilter(String aBuf)
	{
		if(aBuf == null)
			return null;

		// Besides the HTML specials, quote, percent, parentheses, plus, equals, semicolon and
		// slash are also written as numeric character references.
		StringBuffer result = StringBufferFactory.acquire(aBuf.length());
		for (int i = 0; i < aBuf.length(); i++)
		{
			switch (aBuf.charAt(i))
			{
				case '<' :
					result.append("&lt;");
					break;
				case '>' :
					result.append("&gt;");
					break;
				case '&' :
					result.append("&amp;");
					break;
				case '\"' :
					result.append("&quot;");
					break;
				case '\'' :
					// to protect also server tags
					result.append("&#39;");
					break;
				case '%' :
					result.append("&#37;");
					break;
				case ')' :
					result.append("&#41;");
					break;
				case '(' :
					result.append("&#40;");
					break;
				case '+' :
					result.append("&#43;");
					break;
				case '=' :
					result.append("&#61;");
					break;
				case ';' :
					result.append("&#59;");
					break;
				case '/' :
					result.append("&#47;");
					break;
				default :
					result.append(aBuf.charAt(i));
					break;
			}
		}
		return (StringBufferFactory.exchangeForString(result));
	}

	/**
	 * Escaped cross scripting utility function which attempts to tranform a string into
	 * a safe string by encoding "bad characters".  Quote characters are additionally prefixed
	 * with an encoded backslash.
	 * @return transformed string
	 */
	public static String escapeCrossScriptingFilter(String aBuf)
	{
		if(aBuf == null)
			return null;

		StringBuffer result = StringBufferFactory.acquire(aBuf.length());
		for (int i = 0; i < aBuf.length(); i++)
		{
			switch (aBuf.charAt(i))
			{
				case '<' :
					result.append("&lt;");
					break;
				case '>' :
					result.append("&gt;");
					break;
				case '&' :
					result.append("&amp;");
					break;
				case '\"' :
					// Quotes get an encoded backslash (&#92;) in front, so after decoding they
					// appear escaped inside a script string.
					result.append("&#92;&quot;");
					break;
				case '\'' :
					// to protect also server tags
					result.append("&#92;&#39;");
					break;
				case '%' :
					result.append("&#37;");
					break;
				case ')' :
					result.append("&#41;");
					break;
				case '(' :
					result.append("&#40;");
					break;
				case '+' :
					result.append("&#43;");
					break;
				case '=' :
					//  non escaped single equalities denote assignments.
					result.append("&#61;");
					break;
				case ';' :
					//  non escapes semi-colons denote statment completion.
					result.append("&#59;");
					break;
				case '/' :
					// sequences such as //, /*, and */ are all bad
					result.append("&#47;");
					break;
				default :
					result.append(aBuf.charAt(i));
					break;
			}
		}
		return (StringBufferFactory.exchangeForString(result));
	}

     static Class loadClass(String className){
        try{
           return Class.forName(className);
        }
       catch (ClassNotFoundException e) {
           throw new NoClassDefFoundError (e.getMessage());
       }
    }
    static Class StringUtilsClass;

}
