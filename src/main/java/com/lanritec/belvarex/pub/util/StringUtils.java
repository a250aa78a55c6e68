package com.lanritec.belvarex.pub.util;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderThreadLocalContainer;
import com.lanritec.belvarex.priv.util.LowerCasedCache;
import com.lanritec.belvarex.priv.util.UpperCasedCache;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.atteo.evo.inflector.English;

/**
 * StringUtils contains miscellaneous static methods for manipulating strings.
 * 
 */
public class StringUtils
{
	private final static String VERSION = ModuleVersion.register("$Id: StringUtils.java 207693 2016-08-11 23:17:59Z devuser $");

	/**
   * Local LogHelper instance for StringUtils.
	 */
	private final static LogHelper oLog = new LogHelper(StringUtils.class);

	// CHECKSTYLE:OFF
  // constants: ASIS, UPPERCASE, LOWERCASE
	public static final int ASIS = 0;
	public static final int UPPERCASE = 1;
	public static final int LOWERCASE = 2;
	// CHECKSTYLE:ON

	private static final java.util.Locale gDefaultLocale = Locale.getDefault();

  /**
   *  Characters that can be written into a URL without percent-encoding.
   **/
  private static BitSet dontNeedEncoding;
  static
  {
    // letters, digits and a few symbols are sent as they are
    int k;
    // These are the characters URL form encoding leaves as they are. Space is listed so encodeURL
    // can turn it into '+'.
    dontNeedEncoding = new BitSet(256);
    for (k = 'a'; k <= 'z'; k++)
    {
      dontNeedEncoding.set(k);
    }
    for (k = 'A'; k <= 'Z'; k++)
    {
      dontNeedEncoding.set(k);
    }
    for (k = '0'; k <= '9'; k++)
    {
      dontNeedEncoding.set(k);
    }
    // SPACE needs to be encoded as '+'
    dontNeedEncoding.set(' ');
    dontNeedEncoding.set('-'); // - hyphen
    dontNeedEncoding.set('_'); // _ underscore
    dontNeedEncoding.set('.'); // . period
    dontNeedEncoding.set('*'); // * asterisk
  }

  // Characters replaced by a '$' followed by their two-digit hex code in cross-OS strings.
  private static ImmutableMap<Character, String> crossOSMap;
  static
  {
    crossOSMap = initCrossOSMap();
  }

	/**
	 * Sanitize the given string, replacing potentially harmful characters with escape sequences. If anything was
	 * replaced, the result is prefixed with a marker so that restoreFilteredString can restore the original string.
	 * 
	 * @param aBuf a string to be filtered
	 * @return a properly formatted string after the input is consumed.
	 */
	public static String reversibleCrossScriptingFilter(String aBuf)
	{
		if (aBuf == null)
		{
			return null;
		}

    String s = crossScriptingFilter(aBuf);

		// The marker is added only when filtering changed something. An input that already begins
		// with "{rcsf}" and needs no filtering is returned as is, and restoreFilteredString would
		// then strip that prefix.
		if (!s.equals(aBuf))
		{
			// We found something and replaced it, so let's insert our marker.
			s = "{rcsf}" + s;
		}

		return s;
	}

	/**
	 * Replaces characters that can be used for cross-site scripting in a URL with their percent-encoded hex form.
	 * 
	 * @param aBuf the string to filter
	 * @return the filtered string
	 */
	public static final String urlCrossScriptingFilter(String aBuf)
	{
		if (aBuf == null)
		{
			return null;
		}

		// The builder is created only when the first character to replace is found, so unchanged
		// input is returned as the same instance.
		StringBuilder result = null;
		boolean xssFound = false;
		String temp = null;

		int i;
		for (i = 0; i < aBuf.length(); i++)
		{
			switch (aBuf.charAt(i))
			{
			  case '(':
				  temp = "%28";
				  xssFound = true;
				  break;
			  case ')':
				  temp = "%29";
				  xssFound = true;
				  break;
			  case '\'':
				  temp = "%27";
				  xssFound = true;
				  break;
			  case '"':
				  temp = "%22";
				  xssFound = true;
				  break;
			  case '<':
				  temp = "%3C";
				  xssFound = true;
				  break;
			  case '>':
				  temp = "%3E";
				  xssFound = true;
				  break;
			  case ';':
				  temp = "%3B";
				  xssFound = true;
				  break;
			  default:
				  temp = aBuf.substring(i, i + 1);
				  break;
			}

			if (xssFound)
			{
				if (result == null)
				{
					// The characters before the first replacement are copied once, when the
					// builder is still empty.
					result = StringBuilderFactory.acquire(aBuf.length());
				}

				if (result.length() == 0)
				{
					result.insert(result.length(), aBuf, 0, i);
				}

				result.append(temp);
			}
		}

		if (result != null)
		{
			return StringBuilderFactory.exchangeForString(result);
		}

		return aBuf;
	}

	/**
	 * 
	 * Restores the string encoded in reversibleCrossScriptingFilter to its original intent.
	 * 
	 * @see #reversibleCrossScriptingFilter(String)
	 */
	public static String restoreFilteredString(String aBuf)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (!aBuf.startsWith("{rcsf}"))
		{
			return aBuf;
		}

		// Six is the length of the "{rcsf}" marker.
		String filteredBuf = aBuf.substring(6);
		StringBuilder result = null;
		boolean xssFound = false;
		String temp = null;

		int i;
		int n = 0;
		for (i = 0; i < filteredBuf.length(); i += n)
		{
			// Assume every loop is a single char unless we find a match below.
			n = 1;

			// Only the entity forms emitted by crossScriptingFilter are restored. Any other '&'
			// text is copied unchanged.
			if (filteredBuf.charAt(i) == '&')
			{
				if (filteredBuf.indexOf("&#61;", i) == i)
				{
					xssFound = true;
					temp = "=";
					n = "&#61;".length();
				}
				else if (filteredBuf.indexOf("&lt;", i) == i)
				{
					xssFound = true;
					temp = "<";
					n = "&lt;".length();
				}
				else if (filteredBuf.indexOf("&gt;", i) == i)
				{
					xssFound = true;
					temp = ">";
					n = "&gt;".length();
				}
				else if (filteredBuf.indexOf("&quot;", i) == i)
				{
					xssFound = true;
					temp = "\"";
					n = "&quot;".length();
				}
				else if (filteredBuf.indexOf("&#39;", i) == i)
				{
					xssFound = true;
					temp = "'";
					n = "&#39;".length();
				}
				else if (filteredBuf.indexOf("&#37;", i) == i)
				{
					xssFound = true;
					temp = "%";
					n = "&#37;".length();
				}
				else if (filteredBuf.indexOf("&#59;", i) == i)
				{
					xssFound = true;
					temp = ";";
					n = "&#59;".length();
				}
				else if (filteredBuf.indexOf("&#40;", i) == i)
				{
					xssFound = true;
					temp = "(";
					n = "&#40;".length();
				}
				else if (filteredBuf.indexOf("&#41;", i) == i)
				{
					xssFound = true;
					temp = ")";
					n = "&#41;".length();
				}
				else if (filteredBuf.indexOf("&amp;", i) == i)
				{
					xssFound = true;
					temp = "&";
					n = "&amp;".length();
				}
				else if (filteredBuf.indexOf("&#43;", i) == i)
				{
					xssFound = true;
					temp = "+";
					n = "&#43;".length();
				}
				else
				{
					temp = filteredBuf.substring(i, i + 1);
				}
			}
			else
			{
				temp = filteredBuf.substring(i, i + 1);
			}

			if (xssFound)
			{
				if (result == null)
				{
					result = StringBuilderFactory.acquire(filteredBuf.length());
				}

				if (result.length() == 0)
				{
					result.insert(result.length(), filteredBuf, 0, i);
				}

				result.append(temp);
			}
		}

		if (result != null)
		{
			return StringBuilderFactory.exchangeForString(result);
		}

		return filteredBuf;
	}

  /**
   * Converts the escape sequences in a string into the characters they stand for. Only supports \" \' \0 \\ \b \f \r \n \t
   */
  public static String packString(String input) throws PRException
  {
    StringBuilder result = new StringBuilder(input.length());
    char ch;
    int indx;

    int inputLength = input.length();

    for (indx = 0; indx < inputLength; ++indx)
    {
      ch = input.charAt(indx);
      // A backslash must be followed by one of the supported escape letters. A trailing lone
      // backslash throws.
      if (ch == '\\')
      {
        if (indx + 1 >= input.length())
        {
          throw new PRException("Invalid escape sequence.");
        }
        indx++;
        ch = input.charAt(indx);
        switch (ch)
        {
          // "\\0" gives the char with code 0. For example the input "a\\tb" gives a, tab, b.
          case '0': // null
            ch = 0;
            break;
          case 'b': // backspace
            ch = '\b';
            break;
          case 't': // horizontal tab
            ch = '\t';
            break;
          case 'n': // line feed
            ch = '\n';
            break;
          case 'f': // form feed
            ch = '\f';
            break;
          case 'r': // carriage return
            ch = '\r';
            break;
          case '\"': // the " character
            ch = '\"';
            break;
          case '\'': // the ' character
            ch = '\'';
            break;
          case '\\': // the \ character
            ch = '\\';
            break;
          default:
            throw new PRException("Escape sequence not supported.");
        }
      }
      result.append(ch);
    }
    return result.toString();
  }

	/**
	 * @param packedDecimal The byte array of packed decimal data
	 * @param decimals The number of decimal positions guaranteed (these are not represented in packedChars array)
	 * @return The string representation of the packed decimal data
	 */
	private static StringBuilder fromPackedDecimalBase(byte[] packedDecimal, int decimals)
	{
		int length = packedDecimal.length;
		StringBuilder number = new StringBuilder();
		boolean negative = false;
		// The sign sits in the low nibble of the last byte. Only B and D mean negative; C, F and
		// any other value are read as positive.
		byte signNibble = (byte) (packedDecimal[length - 1] & 0x0f);

		switch (signNibble)
		{
		  // 0xB or 0xD = negative
		  case 0x0B:
		  case 0x0D:
			  negative = true;
			  number.append('-');
			  break;
		  // default is to assume positive
		  default:
			  break;
		}

		boolean leadingZeros = true;
		String left, right;

		// Go through each byte
		for (int indx = 0; indx < length; indx++)
		{
			// Each nibble is rendered with toHexString. A non-decimal nibble would therefore
			// appear as a letter a to f rather than being rejected.
			left = Integer.toHexString((byte) (((packedDecimal[indx] & 0xff) >> 4)));
			right = Integer.toHexString((byte) (packedDecimal[indx] & 0x0f));

			// The last byte holds one digit and the sign nibble
			if (indx == length - 1)
			{
				number.append(left);
			}
			else if (!leadingZeros)
			{ // If we have any Left (or Right) side of the byte with a real number: append
				number.append(left);
				number.append(right);
			}
			else
			{
				if (!left.equals("0"))
				{
					leadingZeros = false;
					number.append(left);
					number.append(right);
				}
				else
				{
					if (!right.equals("0"))
					{
						leadingZeros = false;
						number.append(right);
					}
				}
			}
		}

		// If there are decimal digits:
		if (decimals > 0)
		{
			// The decimal point is placed 'decimals' digits from the right. "1250" with decimals=2
			// becomes "12.50", and "50" with decimals=2 becomes "0.50".
			int pos = number.length() - decimals;

			// Leading zero digits were dropped above; put back those the decimals need.
			int firstDigit = negative ? 1 : 0;
			while (pos < firstDigit)
			{
				number.insert(firstDigit, '0');
				pos++;
			}

			// When negative, the builder already holds '-', so a position of 0 would put the point
			// before the sign.
			if (negative && pos == 0)
			{
				throw new IndexOutOfBoundsException("Implied decimals invalid for given packed decimal value.");
			}

			if (pos == firstDigit)
			{
				number.insert(pos, "0.");
			}

			if (pos > firstDigit)
			{
				number.insert(pos, '.');
			}
		}

		return number;
	}

	/**
	 * To packed decimal.
	 * 
	 * @param aPackedString the a packed string value to convert.
	 * @param isSigned indicator if the packed string represents a signed decimal value.
	 * @param digits the total number of digits in the packed string to convert.
	 * @param decimals the number of decimals in packed string to convert.
	 * 
	 * @return a byte array.
	 */
	public static byte[] toPackedDecimal(String aPackedString, boolean isSigned, int digits, int decimals)
	{
    return toPackedDecimalBase(aPackedString, isSigned, digits, decimals);
	}

	/**
	 * @param zonedDecimal The byte array of zoned decimal data
	 * @param decimals The number of decimal positions guaranteed (these are not represented in zonedDecimal array)
	 * @return The string representation of the zoned decimal data
	 */
	public static String fromZonedDecimal(byte[] zonedDecimal, int decimals)
	{
		return fromZonedDecimalBase(zonedDecimal, decimals).toString();
	}

  public static byte[] toZonedDecimal(String aZonedString, boolean isSigned, int digits, int decimals)
  {
		return toZonedDecimalBase(aZonedString, isSigned, digits, decimals);
	}

	/**
	 * @param zonedDecimal The byte array of zoned decimal data
	 * @param decimals The number of decimal positions guaranteed (these are not represented in zonedDecimal array)
	 * @return The string representation of the zoned decimal data
	 */
	private static StringBuilder fromZonedDecimalBase(byte[] zonedDecimal, int decimals)
	{
		int length = zonedDecimal.length;
		StringBuilder number = new StringBuilder();
		boolean negative = false;

		// The sign is in the high nibble of the last byte
		byte signNibble = (byte) (zonedDecimal[length - 1] & 0xf0);

		switch (signNibble)
		{
		  case (byte) 0xB0:
		  case (byte) 0xD0:
			  // 0xB0 or 0xD0 = negative
			  negative = true;
			  number.append('-');
			  break;
		  // default is to assume positive
		  default:
			  break;
		}

		boolean leadingZeros = true;

		// Go through each byte
		for (int indx = 0; indx < length; indx++)
		{
			// Strip off the zone nibble (AND 0xf) and convert the digit to a hex-string
			String right = Integer.toHexString((byte) (zonedDecimal[indx] & 0x0f));

			if (!leadingZeros)
			{
				number.append(right);
			}
			else
			{
				if (!right.equals("0"))
				{
					leadingZeros = false;
					number.append(right);
				}
			}
		}

		if (leadingZeros)
		{
			number.append('0');
		}

		// Worked example: F0 F1 F2 D5 with decimals=1 gives "-125" and then "-12.5", and F5 with
		// decimals=2 gives "0.05".
		if (decimals > 0)
		{
			int pos = number.length() - decimals;

			// Leading zero digits were dropped above; put back those the decimals need.
			int firstDigit = negative ? 1 : 0;
			while (pos < firstDigit)
			{
				number.insert(firstDigit, '0');
				pos++;
			}

			if (pos == firstDigit)
			{
				number.insert(pos, "0.");
			}

			// If we have decimals left add the decimal point
			if (pos > firstDigit)
			{
				number.insert(pos, '.');
			}
		}

		return number;
	}

	/**
	 * @param aZonedString The string from which the zoneddecimal value should be generated
	 * @param isSigned True if the stored decimal value is signed
	 * @param digits The number of 'whole' number of digits to store
	 * @param decimals The number of 'decimal' number of digits to store
	 * @return a byte array representing a zoned decimal value
	 */
	private static byte[] toZonedDecimalBase(String aZonedString, boolean isSigned, int digits, int decimals)
	{
		boolean isNegative = false;
		if (aZonedString.startsWith("+"))
		{
			aZonedString = aZonedString.substring(1);
		}
		if (aZonedString.startsWith("-"))
		{
			isNegative = true;
			aZonedString = aZonedString.substring(1);
		}

		// Every digit takes one byte, with the zone nibble F in the high half.
		int zonedLength = digits + decimals;
		byte[] zonedBytes = new byte[zonedLength];
		String wholePart;
		String decimalPart;

		// Find the decimal point:
		// if there is a decimal point, parse the values out
		int iPoint = aZonedString.lastIndexOf('.');
		if (iPoint != -1)
		{
			wholePart = aZonedString.substring(0, iPoint);
			decimalPart = aZonedString.substring(iPoint + 1, aZonedString.length());
		}
		else
		{
			// if there is no decimal point, everything is in the 'wholePart'
			wholePart = aZonedString;
			decimalPart = "";
		}
		byte aByte;

		// Go through the number of digits allowed
		int wholePartLength = wholePart.length();
		int decimalPartLength = decimalPart.length();
		for (int i = 1; i <= digits; i++)
		{

			// If we have digits in the input string lower than
			// the implied digits, add the digit as a byte
			if ((wholePartLength - i) >= 0)
			{
				// Each character must be a single decimal digit. Anything else makes
				// Byte.parseByte throw.
				aByte = Byte.parseByte(Character.toString(wholePart.charAt(wholePartLength - i)));
				aByte |= 0xF0;
				zonedBytes[digits - i] = aByte;
			}
			else
			{
				// If we have digits in the input string higher than the
				// allowed number, add an "empty nibble"
				zonedBytes[digits - i] = (byte) 0xF0;
			}
		}

		// Go through the decimal part
		for (int i = 0; i < decimals; i++)
		{

			// Add the actual digits
			if (i < decimalPartLength)
			{
				aByte = Byte.parseByte(Character.toString(decimalPart.charAt(i)));
				aByte |= 0xF0;
				zonedBytes[digits + i] = aByte;
			}
			else
			{
				// Add the empty nibble
				zonedBytes[digits + i] = (byte) 0xF0;
			}
		}

		// Apply sign nibble
		if (isSigned)
		{
			if (isNegative)
			{
				// Negative
				zonedBytes[zonedLength - 1] = (byte) (zonedBytes[zonedLength - 1] & 0xDF);
			}
			else
			{
				// Positive
				zonedBytes[zonedLength - 1] = (byte) (zonedBytes[zonedLength - 1] & 0xCF);
			}
		}

		return zonedBytes;
	}

	/**
	 * Convert a String into a packed decimal, into an array of bytes.
	 * 
	 * @param aPackedString the String that should be converted to a packed decimal.
	 * @param isSigned true if the String represents a signed decimal number, false if the String represents an unsigned
	 *          number.
	 * @param digits the number of digits to the left of the decimal point in the packed decimal.
	 * @param decimals the number of digits to the right of the decimal point in the packed decimal.
	 * 
	 * @return an array of bytes containing a packed decimal representation of the sented String.
	 */
	private static byte[] toPackedDecimalBase(String aPackedString, boolean isSigned, int digits, int decimals)
	{
		// The byte count covers every digit nibble plus one sign nibble. For digits=3 and
		// decimals=2: 5/2 = 2, then 2+1 = 3 bytes.
		int packedLength = (digits + decimals) / 2;
		byte[] packedBytes = new byte[packedLength + 1];
		String aPackedStringClean = "";
		boolean isNegative = false;
		String wholePart;
		String decimalPart;
		byte left, right;

		// if the string start with a '+' character,
		// remove it - it is implied it that is is
		// a positive number otherwise
		if (aPackedString.startsWith("+"))
		{
			aPackedString = aPackedString.substring(1);
		}

		// if the String starts with a '-' character,
		// indicate that is a negative number and remove it
		// from the 'String to parse'
		if (aPackedString.startsWith("-"))
		{
			isNegative = true;
			aPackedString = aPackedString.substring(1);
		}

		// Find the decimal point:
		// if there is a decimal point, parse the values out
		int iPoint = aPackedString.lastIndexOf('.');
		if (iPoint != -1)
		{
			wholePart = aPackedString.substring(0, iPoint);
			decimalPart = aPackedString.substring(iPoint + 1, aPackedString.length());
		}
		else
		{
			// if there is no decimal point, everything is in the 'wholePart'
			wholePart = aPackedString;
			decimalPart = "";
		}

		// Go through the number of digits allowed
		int wholePartLength = wholePart.length();
		int decimalPartLength = decimalPart.length();

		// Whole digits are taken right to left and left-padded with '0' up to 'digits'. Surplus
		// high-order input digits are silently dropped, for example "1234" with digits=3 keeps
		// "234".
		for (int i = 1; i <= digits; i++)
		{

			// If we have digits in the input string lower than
			// the implied digits, add the digit to a String that
			// will then be converted to a number.
			if ((wholePartLength - i) >= 0)
			{
				aPackedStringClean = wholePart.charAt(wholePartLength - i) + aPackedStringClean;
			}
			else
			{
				// If we have digits in the input string higher than the
				// allowed number, add the "empty nibble" as a nibble
				aPackedStringClean = "0" + aPackedStringClean;
			}
		}

		// Go through the decimal part
		for (int i = 0; i < decimals; i++)
		{

			// Add the actual digits to the String
			if (i < decimalPartLength)
			{
				aPackedStringClean += Character.toString(decimalPart.charAt(i));
			}
			else
			{
				// Add the empty nibble
				aPackedStringClean += "0";
			}
		}

		// If we have an even number of digits
		// an odd number of nibbles would
		// have been translated. We nee to "force"
		// the most significant nibble to have value 0
		if (((digits + decimals) % 2) == 0)
		{
			aPackedStringClean = "0" + aPackedStringClean;
		}

		// Force the last nibble to have value 0
		aPackedStringClean = aPackedStringClean + "0";

		// Go through the string two by two, starting with
		// the most significant numbers
		for (int i = 0; i < aPackedStringClean.length(); i += 2)
		{

			// Get the numbers out of the string and
			// place them in a single byte
			left = Byte.parseByte(Character.toString(aPackedStringClean.charAt(i)));
			// Every character must be a decimal digit. Any other character makes Byte.parseByte
			// throw NumberFormatException.
			right = Byte.parseByte(Character.toString(aPackedStringClean.charAt(i + 1)));

			packedBytes[i / 2] = ((byte) (left << 4 | right));
		}

		// Worked example: "12.5" with digits=3, decimals=2, signed. The clean digits are "01250",
		// padded to "012500", giving the bytes 01 25 0C. When negative, the last byte is 0D.
		if (isSigned)
		{
			if (isNegative)
			{
				packedBytes[packedLength] |= 0x0D; // Add "negative nibble"
			}
			else
			{
				packedBytes[packedLength] |= 0x0C; // Add "positive nibble"
			}
		}
		else
		{
			packedBytes[packedLength] |= 0x0F; // Add "unsigned nibble"
		}

		return packedBytes;
	}

	/**
	 * @param packedDecimal The byte array of packed decimal data
	 * @return The string representation of the packed decimal data
	 */
	public static String fromPackedDecimal(byte[] packedDecimal)
	{
		return fromPackedDecimalBase(packedDecimal, 0).toString();
	}

	/**
	 * @param packedDecimal The byte array of packed decimal data
	 * @param decimals The number of decimal positions guaranteed (these are not represented in packedChars array)
	 * @return The string representation of the packed decimal data
	 */
	public static String fromPackedDecimal(byte[] packedDecimal, int decimals)
	{
		return fromPackedDecimalBase(packedDecimal, decimals).toString();
	}

	/**
	 * Right justify characters in a string, padding with spaces on the left. If more characters exist through the length
	 * specified, then return the string unchanged (with no separators, no warnings).
	 * 
	 * @param in the src string to work with
	 * @param length the size of the output string
	 * 
	 * @return the new string with leading padding
	 */
	public static String padLeft(String in, int length)
	{
		return padLeft(in, length, ' ');
	}

	/**
	 * Right justify characters in a string, padding with the given character on the left. If more characters exist
	 * through the length specified, then return the string unchanged (with no separators, no warnings).
	 * 
	 * @param in the src string to work with
	 * @param length the size of the output string
	 * @param padChar the character to pad with
	 * 
	 * @return the new string with leading padding
	 */
	public static String padLeft(String in, int length, char padChar)
	{
		int diff;
		StringBuilder padding;

		if (in == null)
		{
			in = "";
		}

		// the number of characters needed
		int actualLen = in.length();

		// nothing to do if we have the correct length
		if (actualLen < length)
		{
			diff = length - actualLen;
			padding = new StringBuilder(diff);

			for (int indx = 0; indx < diff; indx++)
			{
				padding.append(padChar);
			}

			in = padding.toString() + in;
		}

		return in;
	}

	/**
	 * Left justify characters in a string, padding with spaces on the right. If more characters exist through the length
	 * specified, then return the string unchanged (with no separators, no warnings).
	 * 
	 * @param in the src string to work with
	 * @param length the size of the output string
	 * 
	 * @return the new string with trailing padding
	 */
	public static String padRight(String in, int length)
	{
		return padRight(in, length, ' ');
	}

	/**
	 * Left justify characters in a string, padding with the given character on the right. If more characters exist
	 * through the length specified, then return the string unchanged (with no separators, no warnings).
	 * 
	 * @param in the src string to work with
	 * @param length the size of the output string
	 * @param padChar the character to pad with
	 * 
	 * @return the new string with trailing padding
	 */
	public static String padRight(String in, int length, char padChar)
	{
		int diff;
		StringBuilder padding;

		// convert nulls to empty strings
		if (in == null)
		{
			in = "";
		}

		// the number of characters needed
		int actualLen = in.length();

		// nothing to do if we have the correct length
		if (actualLen < length)
		{
			diff = length - actualLen;
			padding = new StringBuilder(diff);

			for (int indx = 0; indx < diff; indx++)
			{
				padding.append(padChar);
			}

			in = in + padding.toString();
		}

		return in;
	}

	/**
	 * Center the characters in a string, padding with spaces. If more characters exist through the length specified,
	 * then return the string unchanged (with no separators, no warnings).
	 * 
	 * @param in the src string to work with
	 * @param length the size of the output string
	 * 
	 * @return the new string with padding on both sides
	 */
	public static String center(String in, int length)
	{
		// A longer input makes the pad counts negative, and the pad helpers then add nothing. Odd
		// padding puts the extra space on the right, for example "ab" at length 5 gives 1 space
		// left and 2 right.
		int leftpad = (length - in.length()) / 2;
		int rightpad = (length - in.length()) - leftpad;

		return concat(ASIS, padLeft("", leftpad), in, padRight("", rightpad));
	}

	/**
	 * Right justify and fit characters in a string. Either pad with spaces or cut characters from the string. If more
	 * characters exist through the length specified, then return only part of the string. If less characters exist
	 * through the length specified, space pad. No errors or warnings are given!
	 * 
	 * @param in the src string to work with
	 * @param length the size of the output string
	 * 
	 * @return the new string with the proper length
	 */
	public static String fitRight(String in, int length)
	{
		return fitRight(in, length, ' ');
	}

	/**
	 * Right justify and fit characters in a string. Either pad with the padding character specified or cut characters
	 * from the string. If more characters exist through the length specified, then return only part of the string. If
	 * less characters exist through the length specified, use the padding character. No errors or warnings are given!
	 * 
	 * @param in the src string to work with
	 * @param length the size of the output string
	 * @param padChar the character to pad with
	 * 
	 * @return the new string with the proper length
	 */
	public static String fitRight(String in, int length, char padChar)
	{
		if (in == null)
		{
			in = "";
		}

		int actualLength = in.length();

		if (actualLength < length)
		{
			return padRight(in, length, padChar);
		}
		else if (actualLength > length)
		{
			// Cut characters until it fits
			return in.substring(0, length);
		}
		else
		{
			return in;
		}
	}

	/**
	 * Tries to ensure no unwanted characters can be inserted into a URL query string. All unwanted characters are
	 * replaced with underscores: only letters, numbers, dash, star, period, and underscore (in place of everything else)
	 * are permitted.
	 * <p>
	 * Only the string itself is cleaned. It may be wise to apply other recipes and filters to the String beforehand.
	 * 
	 * @param in the String to clean
	 * @return the character array containing the clean String data
	 */
	public static char[] urlClean(String in)
	{
		char[] chars = new char[in.length()];
		in.getChars(0, in.length(), chars, 0);

		return urlClean(chars);
	}

	/**
	 * Tries to ensure no unwanted characters can be inserted into a URL query string. All unwanted characters are
	 * replaced with underscores: only letters, numbers, dash, star, period, and underscore (in place of everything else)
	 * are permitted.
	 * <p>
	 * Only the string itself is cleaned. It may be wise to apply other recipes and filters to the StringBuffer
	 * beforehand.
	 * 
	 * @param in the String to clean
	 * @return the character array containing the clean String data
	 */
	public static char[] urlClean(StringBuffer in)
	{
		char[] chars = new char[in.length()];
		in.getChars(0, in.length(), chars, 0);

		return urlClean(chars);
	}

	/**
	 * Tries to ensure no unwanted characters can be inserted into a URL query string. All unwanted characters are
	 * replaced with underscores: only letters, numbers, dash, star, period, and underscore (in place of everything else)
	 * are permitted.
	 * <p>
	 * Only the string itself is cleaned. It may be wise to apply other recipes and filters to the StringBuilder
	 * beforehand.
	 * 
	 * @param in the String to clean
	 * @return the character array containing the clean String data
	 */
	public static char[] urlClean(StringBuilder in)
	{
		char[] chars = new char[in.length()];
		in.getChars(0, in.length(), chars, 0);

		return urlClean(chars);
	}

	/**
	 * Tries to ensure no unwanted characters can be inserted into a URL query string. All unwanted characters are
	 * replaced with underscores: only letters, numbers, dash, star, period, and underscore (in place of everything else)
	 * are permitted.
	 * <p>
	 * Only the string itself is cleaned. It may be wise to apply other recipes and filters to the String beforehand.
	 * 
	 * @param in an array of chars
	 * @return the original char data with non-URL-safe characters purged. the character array containing the clean
	 *         String data
	 */
	public static char[] urlClean(char[] in)
	{
		// The array is changed in place and returned. A char[] caller's own array is rewritten.
		for (int indx = 0; indx < in.length; indx++)
		{
			char ch = in[indx];

			// Character.isLetterOrDigit('b') --> true
			// Character.isLetterOrDigit('7') --> true
			// Character.isLetterOrDigit('!') --> false
			if (!Character.isLetterOrDigit(ch))
			{

				switch (ch)
				{
					case '-':
					case '*':
					case '_':
					case '.':
						break;
					default:
						in[indx] = '_';
						break;
				}
			}
		}

		return in;
	}

	/**
	 * Tries to ensure no unwanted characters can be inserted into a page name. All unwanted characters are replaced
	 * with underscores: only letters, numbers and underscore (in place of everything else) are permitted.
	 * <p>
	 * Only the string itself is cleaned. It may be wise to apply other recipes and filters to the String beforehand.
	 * 
	 * @param in the String to clean
	 * @return the character array containing the clean String data
	 */
	public static char[] pageNameClean(String in)
	{
		char[] chars = new char[in.length()];
		in.getChars(0, in.length(), chars, 0);

    return pageNameClean(chars);
	}

	/**
	 * Tries to ensure no unwanted characters can be inserted into a page name. All unwanted characters are replaced
	 * with underscores: only letters, numbers and underscore (in place of everything else) are permitted.
	 * <p>
	 * Only the string itself is cleaned. It may be wise to apply other recipes and filters to the String beforehand.
	 * 
	 * @param in an array of chars
	 * @return the original char data with non-PageName-safe characters purged. the character array containing the clean
	 *         String data
	 */
	public static char[] pageNameClean(char[] in)
	{
		for (int indx = 0; indx < in.length; indx++)
		{
			char ch = in[indx];

			// Character.isLetterOrDigit('b') --> true
			// Character.isLetterOrDigit('7') --> true
			// Character.isLetterOrDigit('!') --> false
			if (!Character.isLetterOrDigit(ch))
			{

				switch (ch)
				{
					case '_':
						break;
					default:
						in[indx] = '_';
						break;
				}
			}
		}

		return in;
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param aCase See case constants defined in this class.
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2)
	{
		return concat(aCase, arg1, arg2, null, null, null, null, null, null, null, null);
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param aCase See case constants defined in this class.
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3)
	{
		return concat(aCase, arg1, arg2, arg3, null, null, null, null, null, null, null);
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param aCase See case constants defined in this class.
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, null, null, null, null, null, null);
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, null, null, null, null, null);
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, arg6, null, null, null, null);
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null, null, null);
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7, Object arg8)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, null, null);
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7, Object arg8, Object arg9)
	{
		return concat(aCase, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, null);
	}

	/**
	 * Creates a string from the concatenation of named strings. Maximum of 10 items.
	 * 
	 * @param arg one object in the string
	 * @param arg to another object in the string @returns a string.
	 * @param arg three @returns a string.
	 * @param arg four @returns a string.
	 * @param arg five @returns a string.
	 * @param arg six @returns a string.
	 * @param arg seven @returns a string.
	 * @param arg eight @returns a string.
	 * @param arg nine @returns a string.
	 * @param arg ten @returns a string.
	 */
	public static String concat(int aCase, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7, Object arg8, Object arg9, Object arg10)
	{
		String result = null;

		// The thread-local builder must be released on every path. That is why the case conversion
		// and release are inside finally.
		StringBuilder sb = StringBuilderThreadLocalContainer.acquire(8192);

		try
		{
			// Null arguments are skipped, so they add nothing to the result.
			if (arg1 != null)
			{
				sb.append(arg1);
			}

			if (arg2 != null)
			{
				sb.append(arg2);
			}

			if (arg3 != null)
			{
				sb.append(arg3);
			}

			if (arg4 != null)
			{
				sb.append(arg4);
			}

			if (arg5 != null)
			{
				sb.append(arg5);
			}

			if (arg6 != null)
			{
				sb.append(arg6);
			}

			if (arg7 != null)
			{
				sb.append(arg7);
			}

			if (arg8 != null)
			{
				sb.append(arg8);
			}

			if (arg9 != null)
			{
				sb.append(arg9);
			}

			if (arg10 != null)
			{
				sb.append(arg10);
			}

		}
		finally
		{
			if (aCase == StringUtils.LOWERCASE)
			{
				// The lower-cased form comes from LowerCasedCache. The locale argument is not
				// consulted on this path.
				result = StringUtils.toLowerCase(null, sb, 0, sb.length());
				StringBuilderThreadLocalContainer.release(sb);
			}
			else if (aCase == StringUtils.UPPERCASE)
			{
				result = StringUtils.toUpperCase(null, sb, 0, sb.length());
				StringBuilderThreadLocalContainer.release(sb);
			}
			else
			{
				result = StringBuilderThreadLocalContainer.exchangeForString(sb);
			}
		}
		return result;

	}

	/**
	 * Creates a string from the concatenation of any number of objects, as the other forms do:
	 * null objects add nothing, and aCase (UPPERCASE, LOWERCASE or 0) gives the case of the result.
	 * 
	 * @param aCase See case constants defined in this class.
	 * @param aArgs the objects of the string, in order
	 */
	public static String concat(int aCase, Object[] aArgs)
	{
		StringBuilder sb = new StringBuilder();

		for (Object arg : aArgs)
		{
			if (arg != null)
			{
				sb.append(arg);
			}
		}

		switch (aCase)
		{
			case LOWERCASE:
				return StringUtils.toLowerCase(null, sb.toString());
			case UPPERCASE:
				return StringUtils.toUpperCase(null, sb.toString());
			default:
				return sb.toString();
		}
	}

	/**
	 * Joins a list of strings with delimiter.
	 */
	public static String concat(int aCase, String delimiter, List<String> args)
	{
		StringBuilder sb = new StringBuilder();
		boolean initialized = false;

		for (String arg : args)
		{
			// The delimiter goes only between elements, so an empty list gives "". A null element
			// is appended as "null".
			sb.append(initialized ? delimiter : "");
			sb.append(arg);
			initialized = true;
		}

		String result = null;

		switch (aCase)
		{
			case LOWERCASE:
				result = StringUtils.toLowerCase(null, sb.toString());
				break;
			case UPPERCASE:
				result = StringUtils.toUpperCase(null, sb.toString());
				break;
			default:
				result = sb.toString();
				break;
		}

		return result;
	}

	/**
	 * Translate String to lower case
	 * 
	 * @param aLocale locale to operate under, maybe null
	 * @param aBuf source string
	 * 
	 * @return lower case string
	 */
	public static String toLowerCase(java.util.Locale aLocale, String aBuf)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (aBuf.equals(""))
		{
			return "";
		}

		// The lower-cased form comes from a cache to avoid creating new String instances.
		String result;
		// The cached form is returned. aLocale does not affect the result.
		result = LowerCasedCache.get(aBuf);
		return result;
	}

	/**
	 * Translate String to lower case
	 * 
	 * @param aLocale locale to operate under, maybe null
	 * @param aBuf source string
	 * @param start start index (inclusive)
	 * @param limit end index (exclusive)
	 * 
	 * @return lower case string
	 */
	public static String toLowerCase(java.util.Locale aLocale, String aBuf, int start, int limit)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (start == limit)
		{
			return "";
		}
		String buf = aBuf.substring(start, limit);
		return StringUtils.toLowerCase(aLocale, buf);
	}

	/**
	 * Translate String to lower case
	 * 
	 * @param aLocale locale to operate under, maybe null
	 * @param aBuf source string
	 * @param start start index (inclusive)
	 * @param limit end index (exclusive)
	 * 
	 * @return lower case string
	 */
	public static String toLowerCase(java.util.Locale aLocale, StringBuffer aBuf, int start, int limit)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (start == limit)
		{
			return "";
		}
		String buf = aBuf.substring(start, limit);
		return StringUtils.toLowerCase(aLocale, buf);
	}

	/**
	 * Translate String to lower case
	 * 
	 * @param aLocale locale to operate under, maybe null
	 * @param aBuf source string
	 * @param start start index (inclusive)
	 * @param limit end index (exclusive)
	 * 
	 * @return lower case string
	 */
	public static String toLowerCase(java.util.Locale aLocale, StringBuilder aBuf, int start, int limit)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (start == limit)
		{
			return "";
		}
		String buf = aBuf.substring(start, limit);
		return StringUtils.toLowerCase(aLocale, buf);
	}

	/**
	 * Translate String to UpperCase
	 * 
	 * @param aLocale locale to operate under, maybe null
	 * @param aBuf source string
	 * 
	 * @return upper case string
	 */
	public static String toUpperCase(java.util.Locale aLocale, String aBuf)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (aBuf.equals(""))
		{
			return "";
		}

		// The upper-cased form comes from a cache to avoid creating new String instances.
		String result;
		// The cached form is returned. aLocale does not affect the result.
		result = UpperCasedCache.get(aBuf);
		return result;
	}

	/**
	 * Translate String to UpperCase
	 * 
	 * @param aLocale locale to operate under, maybe null
	 * @param aBuf source string
	 * @param start start index (inclusive)
	 * @param limit end index (exclusive)
	 * 
	 * @return upper case string
	 */
	public static String toUpperCase(java.util.Locale aLocale, String aBuf, int start, int limit)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (start == limit)
		{
			return "";
		}
		String buf = aBuf.substring(start, limit);
		return StringUtils.toUpperCase(aLocale, buf);
	}

	/**
	 * Translate String to UpperCase
	 * 
	 * @param aLocale locale to operate under, maybe null
	 * @param aBuf source string
	 * @param start start index (inclusive)
	 * @param limit end index (exclusive)
	 * 
	 * @return upper case string
	 */
	public static String toUpperCase(java.util.Locale aLocale, StringBuffer aBuf, int start, int limit)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (start == limit)
		{
			return "";
		}
		String buf = aBuf.substring(start, limit);
		return StringUtils.toUpperCase(aLocale, buf);
	}

	/**
	 * Translate String to UpperCase
	 * 
	 * @param aLocale locale to operate under, maybe null
	 * @param aBuf source string
	 * @param start start index (inclusive)
	 * @param limit end index (exclusive)
	 * 
	 * @return upper case string
	 */
	public static String toUpperCase(java.util.Locale aLocale, StringBuilder aBuf, int start, int limit)
	{
		if (aBuf == null)
		{
			return null;
		}

		if (start == limit)
		{
			return "";
		}
		String buf = aBuf.substring(start, limit);
		return StringUtils.toUpperCase(aLocale, buf);
	}

	/**
	 * toProperCase capitalizes the first letter of every run of letters and lower-cases the other letters. All other
	 * characters are kept as they are.
	 * 
	 * @param aString String, The String to proper case.
	 * 
	 * @return String, The proper-cased string; null if the string is null.
	 */
	public static String toProperCase(String aString)
	{
		if (aString == null)
		{
			return null;
		}
		if (aString.equals(""))
		{
			return "";
		}

		int len = aString.length();
		char[] charBuf = new char[len];
		boolean previousCharIsAlpha = false;
		char c;

		for (int i = 0; i < len; i++)
		{
			c = aString.charAt(i);

			if (Character.isLetter(c))
			{
				if (previousCharIsAlpha)
				{
					charBuf[i] = Character.toLowerCase(c);
				}
				else
				{
					charBuf[i] = Character.toUpperCase(c);
				}

				previousCharIsAlpha = true;
			}
			else
			{
				charBuf[i] = c;
				previousCharIsAlpha = false;
			}
		}

		return new String(charBuf);
	}

	/**
	 * Tells whether or not the string, expected to look like something like foo(), contains anything other than empty
	 * open-close paren pairs.
	 * 
	 * @param aBuf, the string to test
	 * @param ofs, the index at which to start looking for parens
	 * 
	 * @return true if the string has nothing between the open and close parens.
	 */
	private static boolean parensAreEmpty(String aBuf, int ofs)
	{
		int len = aBuf.length();

		// An offset of -1 or at the very end means nothing remains to check, so the parentheses
		// count as empty.
		if (ofs != -1 && ofs != len)
		{
			// The loop jumps from each '(' to the next. It stops at the first '(' that is not
			// directly followed by ')'.
			for (; ofs < len; ofs = aBuf.indexOf('(', ofs))
			{
				++ofs;

				if (aBuf.charAt(ofs) != ')')
				{
					break;
				}
			}

			return ofs == len;
		}

		return true;
	}

	/**
	 * Helper routine to interpret boolean values in cases where DB does not have a true or false value.
	 * 
	 * @param aOpt String, The options string from the database.
	 * @return boolean, The boolean value represented by the string.
	 */
	public static final boolean interpretBoolean(String aOpt)
	{
		// null, "" cases;
		if (aOpt == null || aOpt.length() == 0)
		{
			return false;
		}

    // Surrounding double quotes are removed after lower-casing, so "\"Yes\"" is read as yes.
    String opt = StringUtils.unquote( StringUtils.toLowerCase(null, aOpt.trim()) ).trim();

    if (opt.equals("true"))
    {
      return true;
    }
    if (opt.equals("false"))
    {
      return false;
    }

		// "true" and "false" are checked first, so the prefix tests below cannot misread them. Any
		// word starting with "y" is true and any starting with "n" is false, for example "yes" and
		// "nope".
		if (opt.equals("-1") || opt.equals("1") || opt.equals("on") || opt.equals("t") || opt.startsWith("y"))
		{
      return true;
		}
		else if (opt.equals("0") || opt.equals("off") || opt.equals("f") || opt.startsWith("n"))
		{
      return false;
		}
		else
		{
			// here the string could be a decimal. This routine will use the contract
			// i.e. "if it is 0, then it is false, otherwise it is true."
			return parseNumberAsBoolean(opt);
		}
	}

	/**
	 * Parses the string as a number and tells whether it has a non-zero digit. A leading sign, one decimal point, an
	 * exponent introduced by 'e' and a trailing 'f' or 'd' type specifier are accepted.
	 * 
	 * @param s the String to parse as a number. The function returns false on the first failure.
	 * @return a boolean
	 */
	private static final boolean parseNumberAsBoolean(String s)
	{
		final char RADIXPOINT_US = '.';

		boolean decSeen = false;
		boolean haveNonZeroDigit = false;
		char c;
		int i = 0;
		int max = s.length();
		int firstDigitPos = 0;

		// take care of empty input
		if (max > 0)
		{
			switch (c = s.charAt(0))
			{
			  case '+':
			  case '-':
				  i++;
				  break;
			  default:
				  break;
			}

			for (firstDigitPos = i; i < max; /* don't iterate here */)
			{
				c = s.charAt(i++);

				int digit = Character.digit(c, 10);
				if (digit >= 0)
				{
					if (digit != 0)
					{
						haveNonZeroDigit = true;
					}
				}
				else
				{
					if (c == RADIXPOINT_US)
					{
						if (decSeen)
						{
							return false;
						}

						decSeen = true;
						/* process nothing else for this char */
					}
					else if (c == 'e')
					{
						// An exponent needs a digit before 'e' and at least one character after
						// it. "e5" and "1e" give false.
						if (i == firstDigitPos + 1 || i >= max)
						{ /* need leading and trailing digits */
							return false;
						}

						break;
					}
					else if (decSeen && i >= max && (c == 'f' || c == 'd'))
					{
						/* float type specifier, e.g., 3.0f */
						return haveNonZeroDigit;
					}
					else
					{ /* Non-digit seen at wrong time. */
						return false;
					}
				}
			}

			if (i >= max)
			{ /* no exponent */
				return haveNonZeroDigit;
			}

			c = s.charAt(i);

			switch (c)
			{
			  case '+':
			  case '-':
				  i++;
				  break;
			  default:
				  break;
			}

			for (firstDigitPos = i; i < max; /* don't iterate here */)
			{
				c = s.charAt(i++);

				int digit = Character.digit(c, 10);
				if (digit < 0)
				{
					if (i >= max && (c == 'f' || c == 'd'))
					{ /* float type specifier, e.g., 1.1e4f */
						return haveNonZeroDigit;
					}
					// Non-digit seen at wrong time.
					else
					{
						return false;
					}
				}
			}

			// Only mantissa digits set haveNonZeroDigit, so "0e5" is false and "1e0" is true.
			return haveNonZeroDigit;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Strip a leading and a trailing double quote from aInput. A trailing quote preceded by a backslash is kept.
	 * 
	 * @param aInput String to operate upon.
	 * 
	 * @return String after stripping.
	 */
	public static final String unquote(String aInput)
	{
    // Empty input and single-character input are returned as they are, including a lone quote.
    if (aInput.length() <= 1)
    {
      return aInput;
    }

    if (aInput.charAt(0) == '"')
		{
			aInput = aInput.substring(1);
		}

    if (aInput.length() >= 2)
    {
      // A closing quote preceded by a backslash is kept, since it is taken as escaped. For example
      // "\"abc\\\"" keeps its final quote.
      if (aInput.charAt(aInput.length() - 1) == '"' && aInput.charAt(aInput.length() - 2) != '\\')
      {
        aInput = aInput.substring(0, aInput.length() - 1);
      }
    }
    else
    {
      // A single remaining character is dropped if it is a quote. For example "\"\"" becomes "".
      if (aInput.charAt(aInput.length() - 1) == '"')
      {
        aInput = aInput.substring(0, aInput.length() - 1);
      }
    }

		return aInput;
	}

	/**
	 * Strip a leading and a trailing double quote from aInput. Unlike unquote, the trailing quote is removed even when
	 * it is preceded by a backslash.
	 * 
	 * @param aInput String to operate upon.
	 * 
	 * @return String after stripping.
	 */
	public static final String unquoteWithEscapeCheck(String aInput)
	{
    if (aInput.length() <= 1)
    {
      return aInput;
    }

		if (aInput.charAt(0) == '"')
		{
			aInput = aInput.substring(1);
		}

		if (aInput.length() >= 1 && aInput.charAt(aInput.length() - 1) == '"')
		{
			aInput = aInput.substring(0, aInput.length() - 1);
		}

		return aInput;
	}

  /**
   * replaceAll: Returns a string with all occurrences of aOriginalChars replaced by aNewChars.
   * When aReplaceAssign is false, an occurrence followed by an assignment ("=" before the next ";") is kept and the
   * assigned value is wrapped as "(value).getRefPage();".
   * 
   * @param aBaseString, the string to be the basis for the fields replaced.
   * @param aOriginalChars, the property string to replace.
   * @param aNewChars, the property to replace with.
   * @param aReplaceAssign, false to rewrite assignments instead of replacing them.
   * @return String, the new String with the fields replaced; "" if any of the strings is null.
   */
  public static final String replaceAll(String aBaseString, String aOriginalChars, String aNewChars,
    boolean aReplaceAssign)
  {
    if (aBaseString != null && aOriginalChars != null && aNewChars != null)
    {
      // 0.) See if the strings need to be replaced.
      if (aBaseString.length() == 0)
      {
        return aBaseString;
      }
      if (aNewChars.equals(aOriginalChars))
      {
        return aBaseString;
      }

      // 0.5) Initialize lengths.
      int lenOrig = aOriginalChars.length();
      int lenNew = aNewChars.length();

      // 0.6) Precheck for catastrophic error on length.
      if (lenOrig == 0)
      {
        return aBaseString;
      }

      // 1.) Find first match.
      int baseIdx = aBaseString.indexOf(aOriginalChars);
      StringBuilder outString = null;

      if (baseIdx > -1)
      {
        int basePos = 0;
        int baseLen = aBaseString.length();

        // 2.) Calculate the additional length required per appearance needed for insert.
        int lenDelta = lenNew - lenOrig;
        // The buffer is pre-sized for about 30 growing replacements. A shrinking replacement adds
        // no headroom.
        int allocDelta = Math.max(0, lenDelta * 30); // Allocate entire buffer all at once so can't run with repeated alloc.

        outString = StringBuilderFactory.acquire(baseLen + allocDelta);

        // 3.) Copy the string in groups.
        while (baseIdx > -1)
        {
          // 3a.) Copy first part of string.
          if (baseIdx > basePos)
          {
            outString.insert(outString.length(), aBaseString, basePos, baseIdx);
          }

          // 3b.) Check for assignment at the party and alter.
          if (!aReplaceAssign)
          {
            // An '=' counts as an assignment only if no ')' comes first. For example in "f(a)=b;"
            // the '=' follows a call and is ignored.
            int equalPos = aBaseString.indexOf("=", baseIdx);

            if (equalPos != -1)
            {
              int parenPos = aBaseString.indexOf(")", baseIdx);

              if (parenPos != -1 && parenPos < equalPos)
              {
                equalPos = -1;
              }
            }

            int endPos = aBaseString.indexOf(";", baseIdx);

            // Worked example: base "x.y = z;" with original "x.y" becomes "x.y =(
            // z).getRefPage();". The target is kept, and the text after '=' up to ';' is wrapped.
            if (equalPos > 0 && endPos > 0 && equalPos < endPos)
            {
              // 3.b.1.) Insert original chars and equals.
              outString.insert(outString.length(), aBaseString, baseIdx, baseIdx + lenOrig);
              outString.insert(outString.length(), aBaseString, baseIdx + lenOrig, equalPos + 1);
              outString.append("(");

              // 3.b.2.) Move pointers to the real end of the string now.
              outString.insert(outString.length(), aBaseString, equalPos + 1, endPos);
              outString.append(").getRefPage();");
              // The ';' is consumed as part of the appended ").getRefPage();", so copying resumes
              // after it.
              basePos = endPos + 1;
              baseIdx = aBaseString.indexOf(aOriginalChars, basePos);
              continue;
            }
          }

          // 3c.) Replace default.
          outString.append(aNewChars);
          // Searching continues after the replaced text. An occurrence created by the replacement
          // itself is therefore never matched again.
          basePos = baseIdx + lenOrig;
          baseIdx = aBaseString.indexOf(aOriginalChars, basePos);
        }

        if (basePos < baseLen)
        {
          outString.insert(outString.length(), aBaseString, basePos, aBaseString.length());
        }

        return StringBuilderFactory.exchangeForString(outString);
      }
      else
      {
        return aBaseString;
      }
    }
    else
    {
      return "";
    }
  }

	/**
	 * Same as replaceAll with aReplaceAssign set to true.
	 * 
	 * @param aBaseString, the string to be the basis for the fields replaced.
	 * @param aOriginalChars, the property string to replace.
	 * @param aNewChars, the property to replace with.
	 * @return String, the new String with the fields replaced.
	 */
	public static final String replaceAll(String aBaseString, String aOriginalChars, String aNewChars)
	{
		return replaceAll(aBaseString, aOriginalChars, aNewChars, true);
	}

	/**
	 * @param aOriginalString is the string to be quoted.
	 * 
	 * @return a quoted string. Replaces interior double quotes with single quotes and encloses string in double quotes.
	 */
	public static final String quoteAndEscape(String aOriginalString)
	{
		StringBuilder newStringBuilder = StringBuilderFactory.acquire(aOriginalString.length() * 2);
		char c;
		for (int i = 0; i < aOriginalString.length(); i++)
		{
			c = aOriginalString.charAt(i);
			if (c == '"')
			{
				newStringBuilder.append('\'');
			}
			else
			{
				newStringBuilder.append(c);
			}
		}
		// Double quotes become single quotes before wrapping, so the result holds no inner double
		// quote.
		String value = StringUtils.quote(newStringBuilder.substring(0, newStringBuilder.length()));
		StringBuilderFactory.release(newStringBuilder);
		return value;
	}

	/**
	 * Given the input string, returns the string enclosed in quotes. No character conversion is done.
	 * 
	 * @param inputStr, (String) the string to be quoted
	 * 
	 * @return a quoted String
	 */
	public static final String quote(String inputStr)
	{
		StringBuilder quoted;

		quoted = StringBuilderFactory.acquire(1024);
		quoted.append(inputStr);

		// Empty and one-character inputs are always wrapped. A lone quote "\"" therefore becomes
		// three quotes.
		if (quoted.length() <= 1)
		{
			quoted.insert(0, "\"").append("\"");
			String quotedStr = quoted.substring(0, quoted.length());
			StringBuilderFactory.release(quoted);
      return quotedStr;
		}

		boolean hasFirstQuote = false;
		boolean hasFinalQuote = false;

		if (quoted.charAt(0) == '"')
		{
			hasFirstQuote = true;
		}

		if (quoted.charAt(quoted.length() - 1) == '"' && quoted.charAt(quoted.length() - 2) != '\\')
		{
			hasFinalQuote = true;
		}

		// Input that already starts and ends with an unescaped quote is returned without adding
		// quotes.
		if (hasFirstQuote && hasFinalQuote)
		{
			String quotedStr = quoted.substring(0, quoted.length());
			StringBuilderFactory.release(quoted);
      return quotedStr;
		}
		else if (hasFirstQuote)
		{
			quoted.append("\"");
			String quotedStr = quoted.substring(0, quoted.length());
			StringBuilderFactory.release(quoted);
      return quotedStr;
		}
		else if (hasFinalQuote)
		{
			quoted.append("\"");
			String quotedStr = quoted.substring(0, quoted.length());
			StringBuilderFactory.release(quoted);
      return quotedStr;
		}
		else
		{
			quoted.insert(0, "\"").append("\"");
			String quotedStr = quoted.substring(0, quoted.length());
			StringBuilderFactory.release(quoted);
      return quotedStr;
		}
	}

	/**
	 * Returns the empty string in double quotes if the string is null; otherwise the string enclosed in quotes. No
	 * character conversion is done.
	 * 
	 * @param aInputStr, (String) the string to be quoted
	 * 
	 * @return a quoted String
	 */
	public static final String quoteNullIsEmptyString(String aInputStr)
	{
		if (aInputStr == null)
		{
			return "\"\"";
		}

		return StringUtils.quote(aInputStr);
	}

	/**
	 * Parses the characters of s from start (inclusive) to end (exclusive) as a signed integer in the given radix. The
	 * characters must all be digits of the radix, except that the first one may be an ASCII minus sign
	 * <code>'-'</code> to indicate a negative value.
	 * 
	 * @param radix the radix to be used in interpreting <code>s</code>
	 * @param s the <code>String</code> containing the integer representation to be parsed
	 * @param start starting point at which parsing begins, inclusive
	 * @param end end point at which parsing ends, exclusive
	 * @return the integer represented by the string argument in the
	 *         specified radix.
	 * @exception NumberFormatException if s is null, the radix is out of range, the start/end parameters are invalid
	 *              or the characters do not form a parsable <code>int</code>.
	 */
	public static int parseInt(int radix, String s, int start, int end) throws NumberFormatException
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
		int i = start, max = end;

		// An empty range (start == end) passes this check and then fails as unparsable. An end
		// below start is not rejected here.
		if ((start < 0) || (start >= s.length()) || (max > s.length()))
		{
			throw new NumberFormatException("invalid start(" + start + ")/end(" + end + ") parameters");
		}

		if (max > 0)
		{
			// The value is accumulated as a negative number because the negative range is one
			// larger. This lets "-2147483648" parse without overflow.
			int limit = -Integer.MAX_VALUE;

			if (s.charAt(i) == '-')
			{
				negative = true;
				limit = Integer.MIN_VALUE;
				i++;
			}

			// If the running value is already below limit/radix, the next multiply would overflow.
			// For radix 10, multmin is -214748364.
			int multmin = limit / radix;

			if (i < max)
			{
				int digit = Character.digit(s.charAt(i++), radix);

				if (digit < 0)
				{
					throw new NumberFormatException(s);
				}

				result = -digit;
			}

			while (i < max)
			{
				// Accumulating negatively avoids surprises near MAX_VALUE
				int digit = Character.digit(s.charAt(i++), radix);

				if (digit < 0)
				{
					throw new NumberFormatException(s);
				}
				if (result < multmin)
				{
					throw new NumberFormatException(s);
				}

				result *= radix;

				// This checks that subtracting the digit would not pass the limit, and it is done
				// before the subtraction so the int cannot wrap.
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
			// A lone "-" leaves i at start+1. This test assumes start is 0, since for a larger
			// start i always exceeds 1.
			if (i > 1)
			{
				return result;
			}
			else
			{ /* Only got "-" */
				throw new NumberFormatException(s);
			}
		}
		else
		{
			return -result;
		}
	}

	// CHECKSTYLE:OFF

  /**
   * Replaces every occurrence of oldChar in buf with newChar. The buffer itself is rewritten, using a pooled
   * character array as work area.
   * 
   * @param buf the buffer to change
   * @param oldChar the character to replace
   * @param newChar the replacement character
   * @return buf
   */

  public static StringBuffer replace(StringBuffer buf, char oldChar, char newChar)
  {
    int idx = 0;
    int len = buf.length();

    char[] chars = CharArrayFactory.acquire(len);
    buf.getChars(0, len, chars, 0);

    char c;

    for (; idx < len; idx++)
    {
      c = chars[idx];
      chars[idx] = (c == oldChar) ? newChar : c;
    }

    buf.setLength(1);
    buf.setLength(0);
    buf.append(chars, 0, len);

    CharArrayFactory.release(chars);
    return buf;
  }

  public static StringBuilder replace(StringBuilder buf, char oldChar, char newChar)
  {
    int idx = 0;
    int len = buf.length();

    char[] chars = CharArrayFactory.acquire(len);
    buf.getChars(0, len, chars, 0);

    char c;

    for (; idx < len; idx++)
    {
      c = chars[idx];
      chars[idx] = (c == oldChar) ? newChar : c;
    }

    buf.setLength(1);
    buf.setLength(0);
    buf.append(chars, 0, len);

    CharArrayFactory.release(chars);
    return buf;
  }

	/**
   * Given an input for a String in a java class file, escape illegal characters according to java escape
   * rules
   */

  public static String escapeIntoJavaString(String aInput)
  {
    if (aInput == null)
    {
      return null;
    }

    StringBuilder sbWorkArea = null;
    char cInput;

    // The work area is only created once the first character that needs escaping is found
    for (int i = 0; i < aInput.length(); ++i)
    {
      cInput = aInput.charAt(i);

      switch (cInput)
      {
        case '"':
          if (sbWorkArea == null)
          {
            sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
            sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
          }

          sbWorkArea.append("\\\"");

          break;

        case '\\':
          if (sbWorkArea == null)
          {
            sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
            sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
          }

          sbWorkArea.append("\\\\");

          break;

        case '\n':
          if (sbWorkArea == null)
          {
            sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
            sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
          }

          sbWorkArea.append("\\n");

          break;

        case '\r':
          if (sbWorkArea == null)
          {
            sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
            sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
          }

          sbWorkArea.append("\\r");

          break;

        case '\t':
          if (sbWorkArea == null)
          {
            sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
            sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
          }

          sbWorkArea.append("\\t");

          break;

        case '\b':
          if (sbWorkArea == null)
          {
            sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
            sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
          }

          sbWorkArea.append("\\b");

          break;

        case '\f':
          if (sbWorkArea == null)
          {
            sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
            sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
          }

          sbWorkArea.append("\\f");

          break;

        case '\'':
          if (sbWorkArea == null)
          {
            sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
            sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
          }

          sbWorkArea.append("\\\'");

          break;

        default:
          if (sbWorkArea != null)
          {
            sbWorkArea.append(cInput);
          }

          break;

      }
    }

    if (sbWorkArea == null)
    {
      return aInput;
    }
    else
    {
      return StringBuilderFactory.exchangeForString(sbWorkArea);
    }
  }

	/**
	 * Given an input for a String in a Javascript or JSON file, escape illegal characters according to JSON escape rules
	 */
	public static String escapeIntoJSONString(String aInput)
	{
		if (aInput == null)
		{
			return null;
		}

		StringBuilder sbWorkArea = null;
		char cInput;

		// The work area is only created once the first character that needs escaping is found
		for (int i = 0; i < aInput.length(); ++i)
		{
			cInput = aInput.charAt(i);

			switch (cInput)
			{
			  case '"':
				  if (sbWorkArea == null)
				  {
					sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
					sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
				  }

				  sbWorkArea.append("\\\"");

				  break;

			  case '\\':
				  if (sbWorkArea == null)
				  {
					sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
					sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
				  }

				  sbWorkArea.append("\\\\");

				  break;

			  case '\n':
				  if (sbWorkArea == null)
				  {
					sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
					sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
				  }

				  sbWorkArea.append("\\n");

				  break;

			  case '\r':
				  if (sbWorkArea == null)
				  {
					sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
					sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
				  }

				  sbWorkArea.append("\\r");

				  break;

			  case '\t':
				  if (sbWorkArea == null)
				  {
					sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
					sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
				  }

				  sbWorkArea.append("\\t");

				  break;

			  case '\b':
				  if (sbWorkArea == null)
				  {
					sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
					sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
				  }

				  sbWorkArea.append("\\b");

				  break;

			  case '\f':
				  if (sbWorkArea == null)
				  {
					sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
					sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
				  }

				  sbWorkArea.append("\\f");

				  break;

				case 0x2028:
					if (sbWorkArea == null)
					{
						sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
						sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
					}

					sbWorkArea.append("\\u2028");
					break;
				case 0x2029:
					if (sbWorkArea == null)
					{
						sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
						sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
					}

					sbWorkArea.append("\\u2029");
					break;

			  default:
				  if (cInput < 0x20)
				  {
					// other control characters are written as \\uXXXX
					if (sbWorkArea == null)
					{
					  sbWorkArea = StringBuilderFactory.acquire(aInput.length() * 2);
					  sbWorkArea.insert(sbWorkArea.length(), aInput, 0, i);
					}

					String temp = "000" + Integer.toHexString(cInput);
					sbWorkArea.append("\\u").append(temp.substring(temp.length() - 4));
				  }
				  else
				  {
					if (sbWorkArea != null)
					{
					  sbWorkArea.append(cInput);
					}
				  }

			  break;

		  }
	  }
		if (sbWorkArea == null)
		{
			return aInput;
		}
		else
		{
			return StringBuilderFactory.exchangeForString(sbWorkArea);
		}
	}

  /**
   * Write a CSV entry to a Stream by either passing it directly through if it does not contain characters that
   * need to be escaped or opening and closing it with quotes and doubling up the quotes internally if it does.
   * Newlines are replaced by two spaces.
   */
  public static void writeEscapedCSVEntry(String aString, PrintWriter aWriter)
  {
    if (aString != null)
    {
      // , --> requires wrapping in quotes
      // " --> requires wrapping in quotes and doubling internal quotes
      boolean containsCommas = (aString.indexOf(',') != -1);
      boolean containsQuotes = (aString.indexOf('\"') != -1);
      boolean containsNewLines = (aString.indexOf('\n') != -1);
      // Commas and quotes trigger wrapping. A newline alone is replaced by two spaces without
      // quoting.
      boolean wrapInQuotes  = (containsCommas || containsQuotes);

      if (wrapInQuotes)
      {
        aWriter.print('\"');
      }
      if (!containsQuotes && !containsNewLines)
      {
        // Can just pass through
        aWriter.print(aString);
      }
      else
      {
        // Need to double up quotes and replace newlines
        char charToPrint;

        for (int charIdx = 0; charIdx < aString.length(); charIdx++)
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

      if (wrapInQuotes)
      {
        aWriter.print('\"');
      } 
    }
  }

  /**
   * Helper method to read a string like abc=123&xyz=987 into a map of keys and values.
   * <p>
   * Keys are kept as they are (case sensitive), but the values are decoded - i.e. %40 to '@' char, and '+' are
   * handled as spaces. For example, <bold><code>"subject=abc&from=xyz"</code></bold> is decoded into a map with
   * <bold>["subject"]["abc"]</bold> <bold>["from"]["xyz"]</bold>
   * 
   * @param aQS - contains escaped data that the QS parsers will decompose
   * @return a HashMap containing the parsed parameters
   */
	public static Map parseQueryString(String aQS)
	{	 
		HashMap queryMap = new HashMap();
    parseURLParameters(queryMap, aQS, "UTF-8");
    return queryMap;
	}

	/**
	 * Converting a byte [] with a encoding character set allows us to collect parts of the post content for further
	 * analysis.
	 * 
	 * @param map - a map (typically a HashMap to handle the incoming parameters)
	 * @param data - a url data buffer that can contain dangerous and weird values
	 * @param encoding - encoding scheme to interpret the characters in the original string.
	 */
	public static void parseURLParameters(Map map, String data, String encoding)
	{
		// at this point, '+' still means spaces
		if ((data != null) && (data.length() > 0))
		{
			byte[] bytes = null;

			try
			{
				// A null encoding becomes UTF-8. An unsupported encoding also falls back to UTF-8.
				encoding = (encoding == null) ? "UTF-8" : encoding;
				bytes = data.getBytes(encoding);
			}
			catch (java.io.UnsupportedEncodingException uee)
			{
				encoding = "UTF-8";

				try
				{
					bytes = data.getBytes(encoding);
				}
				catch (java.io.UnsupportedEncodingException uee2)
				{
					/*
					 * empty
					 */
				}
			}

			StringUtils.parseURLParameters(map, bytes, encoding);
		}
	}
	
	/**
	 * Converting a byte [] with a encoding character set allows us to collect parts of the post content for further analysis. 
	 * @param map a map (typically a HashMap to handle the incoming parameters)
	 * @param data a url data buffer that can contain dangerous and weird values
	 * @param encoding encoding scheme to interpret the characters in the original string.
	 */
	public static void parseURLParameters(Map map, byte[] data, String encoding)
	{
		parseURLParameters(map,data,-1,encoding);
	}


	/**
	 * Converting a byte [] with a encoding character set allows us to collect parts of the post content for further
	 * analysis.
	 * 
	 * @param map a map (typically a HashMap to handle the incoming parameters)
	 * @param data a url data buffer that can contain dangerous and weird values
	 * @param useLen field to specify a portion of the input data buffer to parse. If -1, then use the whole data array.
	 * @param encoding encoding scheme to interpret the characters in the original string.
	 */

	public static void parseURLParameters(Map map, byte[] data, int useLen, String encoding)
	{
		if (encoding == null || encoding.length() == 0)
		{
			encoding = "UTF-8";
		}

		// A negative useLen means the whole array, so a length of 0 must be passed explicitly to
		// parse nothing. The length is read before the null check that follows.
		int dataLength = (useLen < 0) ? data.length : useLen;

		if ((data != null) && (dataLength > 0))
		{
			// ix is the index (an 'input index') where processing is being read from
			// ox is the 'output index' - where we are writing the result to
			// data array is being processed in place - 'ixing' from the start of the array is needed but
			// 'ox' can't advance faster than 'ix'
			int ix = 0, ox = 0;
			// This is set when a %3D decodes to '=' while the key is still being read. Such a pair
			// is re-parsed from the decoded key text, and its own value is then dropped.
			boolean embedEqualInName = false;

			String key = null;
			String value = null;

			byte c = 0;

			while (ix < dataLength)
			{
				c = data[ix++];

				switch ((char) c)
				{
					case '=':
						if (key == null)
						{
							try
							{
								// The key is the bytes decoded so far at the front of the buffer.
								// Resetting ox below lets the value reuse the same front region.
								key = new String(data, 0, ox, encoding);
							}
							catch (UnsupportedEncodingException uee)
							{
								key = new String(data, 0, ox);
							}

              // For example "a%3Db=c" gives the key "a=b". The key bytes are parsed again as a
              // parameter string, which stores a="b", and the outer value "c" is discarded at the
              // next '&' or at the end.
              if(embedEqualInName)
              {
                parseURLParameters(map, data, ox, encoding); 
              }

              ox = 0; // the value is written from the start of the 'data' buffer
						}
						else
						{
							// An '=' after the key is complete belongs to the value. For "k=a=b"
							// the value is "a=b".
							data[ox++] = c;

						}
						break;

					case '&':
						// An '&' followed by a ';' within the next 10 bytes is taken as part of an entity, not as a
						// parameter separator.
						boolean isEntity = false;
						int ap = ix;
						int ep = (ix + 10) > dataLength ? dataLength : ix + 10;

						while (ap < ep)
						{
							byte ac = data[ap++];
							if ((char) ac == ';')
							{
								isEntity = true;
								break;
							}
						}

						if (isEntity)
						{
							data[ox++] = c;
						}
						else
						{ 
							// A pair whose key held an encoded '=' is never stored. Both slots are
							// cleared so parsing resumes cleanly at the next pair.
							if (embedEqualInName)
							{
								// Dump the current string... with a dangler in the key slot, cannot be sure this is 'from the key'
								key = null; // permit the next call to skip over an '&' and
								value = null; // separate the 'next instructive parameter in the stream.
								embedEqualInName = false;
							}
							else
							{
								try
								{
									value = new String(data, 0, ox, encoding);
								}
								catch (UnsupportedEncodingException uee)
								{
									value = new String(data, 0, ox);
								}

                if (isValidKey(key))
                {
                  // Keys are always trimmed. Values are trimmed only when they are not encrypted
                  // text, since trimming would alter the encrypted form.
                  map.put(key.trim(), isTextOrPasswordEcprypted(value) ? value : value.trim());
                }

								key = null;
								value = null;
							}

							// write the output at 'ox==0' position:
							ox = 0;
						}
						break;

					case '+':
						// A '+' becomes a space before any percent decoding. An encoded plus must
						// arrive as %2B to survive.
						data[ox++] = (byte) ' ';
						break;

					case '%':
						// The two bytes after '%' are read only when they lie within dataLength.
						byte pc1 = (ix < dataLength) ? convertHexDigit(data[ix]) : -1;
						byte pc2 = (ix + 1 < dataLength) ? convertHexDigit(data[ix + 1]) : -1;

						if (pc1 >= 0 && pc2 >= 0)
						{
							// Two hex digits form one byte, for example "%40" gives 4*16+0 = 64,
							// which is '@'.
							byte pcv = (byte) ((pc1 << 4) + pc2);
							if (pcv == (byte) '=' && key == null)
							{
								embedEqualInName = true;
							}
							data[ox++] = pcv;
							ix += 2;
						}
						else
						{
							// %uXXXX form: decode the 16-bit character and write its bytes in the given encoding
							if (ix + 4 < dataLength && data[ix] == 'u')
							{
								pc1 = convertHexDigit(data[ix + 1]);
								pc2 = convertHexDigit(data[ix + 2]);
								byte pc3 = convertHexDigit(data[ix + 3]);
								byte pc4 = convertHexDigit(data[ix + 4]);

								if (pc1 >= 0 && pc2 >= 0 && pc3 >= 0 && pc4 >= 0)
								{
									// Four hex digits form one UTF-16 char, for example "%u00E9"
									// gives 0x00E9. It is then written as that char's bytes in the
									// target encoding, which for UTF-8 is the two bytes C3 A9.
									char cValue = (char) (((pc1 << 12) + (pc2 << 8) + (pc3 << 4) + pc4));
									String sValue = String.valueOf(cValue);
									byte bValue[] = null;
									try
									{
										bValue = sValue.getBytes(encoding);
										int blen = bValue.length;
										// More than six encoded bytes would let ox overtake ix,
										// because the escape only consumed six input bytes. In
										// that case the '%' is kept literally and the remaining
										// text is copied as ordinary bytes.
										if (blen > 6)
										{
											// by putting back the '%' at this point in the recovery phase,
											data[ox++] = c;
											break;
										}
										else
										{
											for (int idx = 0; idx < blen; idx++)
											{
												data[ox++] = bValue[idx];
											}
										}
										// This skips the 'u' plus the four hex digits. The '%' was
										// already consumed by ix++.
										ix += 5;
									}
									catch (Exception uee)
									{
										data[ox++] = c;
									}
								}
								else
								// bad hex
								{
									data[ox++] = c;
								}
							}
							else
							// logically bad percent escape
							{
								// by putting back the '%' at this point in the recovery phase,
								data[ox++] = c;
							}
						}
						break;

					default:
						data[ox++] = c;
						break;
				}
			}

			// The last pair has no trailing '&', so it is flushed here. A dangling value with no
			// key is dropped.
			if (isValidKey(key) && !embedEqualInName)
			{
        try
        {
          value = new String(data, 0, ox, encoding);
        }
        catch (UnsupportedEncodingException uee)
        {
          value = new String(data, 0, ox);
        }
        
        map.put(key.trim(), isTextOrPasswordEcprypted(value) ? value : value.trim());
			}
		}
	}

  /**
   * Tells whether the value is encrypted, in which case it is not trimmed.
   */
  private static boolean isTextOrPasswordEcprypted(String aValue)
  {
    return IPRCrypto.CryptoPrefix.isEncrypted(aValue);
  }

	private static byte convertHexDigit(byte b)
	{
		if ((b >= '0') && (b <= '9'))
		{
			return (byte) (b - '0');
		}

		if ((b >= 'a') && (b <= 'f'))
		{
			return (byte) (b - 'a' + 10);
		}

		if ((b >= 'A') && (b <= 'F'))
		{
			return (byte) (b - 'A' + 10);
		}

		return -1;
	}

	/**
	 * A key is rejected when it is blank or contains '|' or '-'. Such pairs never reach the map.
	 */
	private static boolean isValidKey(String aKey)
	{
		if (aKey == null || aKey.trim().length() == 0)
		{
			return false;
		}
		if (aKey.indexOf('|') >= 0)
		{
			return false;
		}
		if (aKey.indexOf('-') >= 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Helper method to interpret a Bytes to String convertion using an encoding scheme character set.
	 * 
	 * @param aData a byte buffer that will be translated into a string.
	 * @param useLen field to specify a portion of the input data buffer to parse. If -1, then use the whole data array.
	 * @param encoding encoding scheme to interpret the characters in the original string.
	 */

	public static String xlateBytesToString(byte[] aData, int useLen, String encoding)
	{
		if (aData == null)
		{
			return null;
		}

		if (encoding == null || encoding.length() == 0)
		{
			encoding = "UTF-8";
		}

		// A negative useLen means the whole array.
		int dataLength = (useLen < 0) ? aData.length : useLen;
		String result = null;

		try
		{
			result = new String(aData, 0, dataLength, encoding);
		}
		catch (UnsupportedEncodingException uee)
		{

			try
			{
				result = new String(aData, 0, dataLength, "UTF-8");
			}
			catch (UnsupportedEncodingException uee2)
			{ // dead code
				return null;
			}
		}

		return result;
	}

	/**
	 * This method takes a string and strips off quotes if the same quote character (single or double) is the first and
	 * last character. Strings shorter than two characters are returned unchanged.
	 * 
	 * @param aString, a string from which quotes may be stripped.
	 * @return a String that does not have leading and trailing quotes.
	 */
	public static String stripQuotes(String aString)
	{
		if (aString == null)
		{
			return aString;
		}

		int len = aString.length();

		if (len < 2)
		{
			return aString;
		}

		char leadChar = aString.charAt(0);

		if (leadChar != '\"' && leadChar != '\'')
		{
			return aString;
		}

		char lastChar = aString.charAt(len - 1);

		if (lastChar != leadChar)
		{
			return aString;
		}

		return aString.substring(1, len - 1);
	}

	// The following methods,
	// indexOfEsc(String, char, int)
	// indexOfEsc(StringBuffer, char, int)
	// are essentially equivalents of String.indexOf(char, int)
	// and StringBuffer.indexOf(char, int), respectively, except
	// they avoid anything that has been escaped (such as a quote).
	public static int indexOfEsc(String s, char c, int p)
	{
		int len = s.length();

		if (p < 0)
		{
			p = 0;
		}

		while (p < len)
		{
			if (s.charAt(p) == '\\')
			{
				// A backslash skips itself, and also the next character when that is the searched
				// one. So an escaped target is never returned. A trailing backslash ends the search.
				p++;

				if (p < len && s.charAt(p) == c)
				{
					p++; // don't count escaped characters
				}

				continue;
			}

			if (s.charAt(p) == c)
			{
				return p;
			}

			p++;
		}

		return -1;
	}

	public static int indexOfEsc(StringBuffer s, char c, int p)
	{
		int len = s.length();

		if (p < 0)
		{
			p = 0;
		}

		while (p < len)
		{
			if (s.charAt(p) == '\\')
			{
				p++;

				if (p < len && s.charAt(p) == c)
				{
					p++; // don't count escaped characters
				}

				continue;
			}

			if (s.charAt(p) == c)
			{
				return p;
			}

			p++;
		}

		return -1;
	}

  // Index of a character from position p onwards, or -1.
  public static int indexOf(StringBuffer s, char c, int p)
  {
    int len = s.length();

    if (p < 0)
    {
      p = 0;
    }

    while (p < len)
    {
      if (s.charAt(p) == c)
      {
        return p;
      }

      p++;
    }

    return -1;
  }

  public static int indexOf(StringBuilder s, char c, int p)
  {
    int len = s.length();

    if (p < 0)
    {
      p = 0;
    }

    while (p < len)
    {
      if (s.charAt(p) == c)
      {
        return p;
      }

      p++;
    }

    return -1;
  }

  public static String encodeURL(String strParameterValue)
  {
    boolean needToChange = false;
    int maxBytesPerChar = 10;
    StringBuilder out = StringBuilderFactory.acquire(strParameterValue.length() * 2);
    
    
    ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
    OutputStreamWriter writer = null;
    for (int i = 0; i < strParameterValue.length(); i++)
    {
      int c = (int) strParameterValue.charAt(i);
        
      // Letters, digits, space and - _ . * pass through, with space sent as '+'. Worked example:
      // "a b" gives "a+b", and 'é' gives "%C3%A9".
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
        // convert to external encoding before hex conversion
        if (c != '[') 
        {
          try
          {     
            try 
            {
              writer = new OutputStreamWriter(buf, "UTF-8");
            } catch (UnsupportedEncodingException exc)
            {  
              // fall back to the system library
              return URLEncoder.encode(strParameterValue, "UTF-8");
            }

            // Write the character; a high surrogate is written together with the low surrogate that follows it.
            writer.write(c); 

            // add the low surrogate if the high surrogate was found
            if (Character.isHighSurrogate((char) c) && i + 1 < strParameterValue.length())
            {
              // only add the next character if it is a valid low surrogate
              int d = strParameterValue.charAt(i + 1);
              if (Character.isLowSurrogate((char) d))
              {
                writer.write(d);
                i++;
              }
            }

            writer.flush();
          } catch (IOException e)
          {
            // A character that cannot be written is skipped. The output then lacks it and no
            // escape is emitted for it.
            buf.reset();

            continue;
          }
          byte[] ba = buf.toByteArray();
          for (int j = 0; j < ba.length; j++)
          {
            out.append('%');

            // Character.forDigit returns lower-case hex. Subtracting 32 turns 'a'..'f' into
            // 'A'..'F', so escapes are upper case.
            char ch = Character.forDigit(ba[j] >> 4 & 0xF, 16);
            if (Character.isLetter(ch))
            {
              ch -= 32;
            }
            out.append(ch);
            ch = Character.forDigit(ba[j] & 0xF, 16);
            if (Character.isLetter(ch))
            {
              ch -= 32;
            }
            out.append(ch);
          }
          buf.reset();          
        }
        else
        {
          out.append("%5B"); // "[" is written as its escape directly
        }

        // record that the string has been changed.
        needToChange = true;
      }
    }

    String s = StringBuilderFactory.exchangeForString(out);

    // The original instance is returned when no character needed changing.
    return (needToChange ? s : strParameterValue);
  }
  
    public static String decodeURL(String aEncodedString)
    {
        return decodeURL(aEncodedString,true);
    }
    public static String decodeURL(String aEncodedString, boolean shouldDecodePlus)
    {
        boolean hasInputChanged = false;
        
        StringBuilder sb = StringBuilderFactory.acquire(aEncodedString.length());
        int numChars = aEncodedString.length();
        int i = 0;
        String enc = "UTF-8";
        while (i < numChars)
        {
            char c = aEncodedString.charAt(i);
            switch (c)
            {
                case '+':
                    if (shouldDecodePlus)
                    {
                        sb.append(' ');
                        hasInputChanged = true;
                    }
                    else
                    {
                        // Not decoding plus sign, leave it as it is in the itput string
                        sb.append(c);
                    }
                    i++;
                    break;
                case '%':
                    try
                    {
                        // Every escape takes 3 characters, so the rest of the string holds at most
                        // (remaining)/3 escaped bytes. For example "%41%42" needs 2 bytes.
                        byte[] bytes = new byte[(numChars - i) / 3];
                        int pos = 0;

                        // Consecutive escapes are collected first and decoded together. This lets
                        // a multi-byte UTF-8 sequence such as "%C3%A9" decode to one character.
                        while (((i + 2) < numChars) && (c == '%'))
                        {
                            // Non-hex digits throw NumberFormatException, which is rethrown below
                            // as IllegalArgumentException.
                            bytes[pos++] = (byte) Integer.parseInt(aEncodedString.substring(i + 1, i + 3), 16);
                            i += 3;
                            if (i < numChars)
                            {
                                c = aEncodedString.charAt(i);
                            }
                        }

                        // A trailing, incomplete byte encoding such as "%x" will cause an exception to be thrown
                        if ((i < numChars) && (c == '%'))
                        {
                            throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
                        }
                        String str = new String(bytes, 0, pos, enc);
                        sb.append(str);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException(
                                "URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
                    }
                    catch (UnsupportedEncodingException e)
                    {
                    }
                    hasInputChanged = true;
                    break;
                default:
                    sb.append(c);
                    i++;
                    break;
                }
        }
        // The input instance is returned unchanged, and the pooled builder released, when no '+'
        // or '%' was decoded.
        if (!hasInputChanged)
        {
            StringBuilderFactory.release(sb);
            return aEncodedString;
        }
        else
        {
            return StringBuilderFactory.exchangeForString(sb);
        }
    }

  private static ImmutableMap<Character, String> initCrossOSMap()
  {
    ImmutableMap.Builder<Character, String> crossOSCharactersMap = ImmutableMap.builder();
    crossOSCharactersMap.put( Character.valueOf('['), "$5b" );
    crossOSCharactersMap.put( Character.valueOf(']'), "$5d" );
    crossOSCharactersMap.put( Character.valueOf('('), "$28" );
    crossOSCharactersMap.put( Character.valueOf(')'), "$29" );
    crossOSCharactersMap.put( Character.valueOf(';'), "$3b" );
    crossOSCharactersMap.put( Character.valueOf('"'), "$22" );
    crossOSCharactersMap.put( Character.valueOf('\''), "$27" );
    crossOSCharactersMap.put( Character.valueOf('*'), "$2a" );
    crossOSCharactersMap.put( Character.valueOf('<'), "$3c" );
    crossOSCharactersMap.put( Character.valueOf('>'), "$3e" );
    crossOSCharactersMap.put( Character.valueOf('|'), "$7c" );
    crossOSCharactersMap.put( Character.valueOf(':'), "$3a" );
    crossOSCharactersMap.put( Character.valueOf('/'), "$2f" );
    crossOSCharactersMap.put( Character.valueOf('\\'), "$5c" );
    crossOSCharactersMap.put( Character.valueOf('$'), "$24" );
    crossOSCharactersMap.put( Character.valueOf(','), "$2c" );
    crossOSCharactersMap.put( Character.valueOf('{'), "$7b" );
    crossOSCharactersMap.put( Character.valueOf('}'), "$7d" );
    crossOSCharactersMap.put( Character.valueOf('!'), "$21" );
    crossOSCharactersMap.put( Character.valueOf('?'), "$3f" );
    return crossOSCharactersMap.build();
  }

	public static String encodeCrossOSString(String s)
	{
    if(s == null)
    {
      return null;
    }

    StringBuilder result = StringBuilderFactory.acquire();

    for (int i = 0; i < s.length(); i++)
    {
      // Worked example: "a:b" gives "a$3ab". '$' itself is mapped too, so decoding is unambiguous.
      if(crossOSMap.containsKey(Character.valueOf(s.charAt(i))))
      {
        result.append(crossOSMap.get(Character.valueOf(s.charAt(i))));
      }
      else
      {
        result.append(s.substring(i,i+1));
      }
    }

    return StringBuilderFactory.exchangeForString(result);
	}

  public static String decodeCrossOSString(String s)
  {
    if (s == null)
    {
      return null;
    }

    byte b[] = new byte[1];
    String enc = "UTF-8";
    StringBuilder result = StringBuilderFactory.acquire();
    String temp = null;

    try
    {
      for (int i = 0; i < s.length(); i++)
      {
        switch (s.charAt(i))
        {
          case '$':
            // A '$' without two following characters is kept as written.
            if (i + 3 > s.length())
            {
              temp = s.substring(i, i + 1);
              break;
            }
            String subStringAfterDollarUptoTwoPlaces = s.substring(i + 1, i + 3);
            String subStringAfterDollarUptoTwoPlacesIncludingDollar = '$' + subStringAfterDollarUptoTwoPlaces;

            // Only codes produced by encodeCrossOSString are decoded. For example "$5b" gives '[',
            // while "$ab" is kept as written.
            if (crossOSMap.containsValue(subStringAfterDollarUptoTwoPlacesIncludingDollar))
            {
              // The hex pair becomes a single byte, which is decoded as UTF-8. All mapped
              // characters are ASCII, so one byte is enough.
              b[0] = (byte)Integer.parseInt(subStringAfterDollarUptoTwoPlaces, 16);
              try
              {
                temp = new String(b, enc);
              }
              catch (UnsupportedEncodingException e)
              {
              }
            }
            else
            {
              temp = subStringAfterDollarUptoTwoPlacesIncludingDollar;
            }

            i = i + 2;
            break;
          default:
            temp = s.substring(i, i + 1);
            break;
        }

        result.append(temp);
      }

      return StringBuilderFactory.exchangeForString(result);
    }
    catch (NumberFormatException nfe)
    {
      // A hex pair that does not parse after '$' leaves the whole input unchanged. Without a '$',
      // the error propagates.
      if (s.contains("$"))
      {
        // $ symbol internally means that the string has crossOSCharacters to convert.
        // However, there are few cases where the string will contain $ and no crossOSCharacters to convert.
        return s;
      }
      else
        throw nfe;
    }
  }

  public static boolean startsWith( CharSequence aSequenceToCheck, String aLookingFor )
  {
    if (aSequenceToCheck instanceof String)
    {
      return ((String) aSequenceToCheck).startsWith( aLookingFor );
    }
    else
    {
      int nLookingForLength = aLookingFor.length( );

      if (nLookingForLength > aSequenceToCheck.length( ))
      {
        return false;
      }
      else
      {
        for (int i = 0; i < nLookingForLength; i++)
        {
          if (aSequenceToCheck.charAt( i ) != aLookingFor.charAt( i ))
          {
            return false;
          }
        }

        return true;
      }
    }
  }

  // Inserts the decimal digits of an integer into a StringBuffer at the given position,
  // using a pooled character array as work area.
  public static void insertInteger( StringBuffer aTarget, int aAtPosition, int aIntValue )
  {
    int nBufferSize = 512;
    char[] cXferBuffer = CharArrayFactory.acquire( nBufferSize );

    int nStartIndex = nBufferSize - 1;
    // For Integer.MIN_VALUE the negation overflows and stays negative, so the digit loop does not
    // run for that value.
    int nRemainingValue = (aIntValue >= 0 ? aIntValue : aIntValue * -1);
    int nNumberOfDigits = 0;

    // calculate each digit and store it in the transfer buffer
    while (nRemainingValue != 0)
    {
      int nDigit = nRemainingValue % 10;
      nRemainingValue /= 10;
      // Digits are produced least significant first and stored from the end of the buffer
      // backwards. The filled part then reads in normal order.
      cXferBuffer[nStartIndex] = (char)('0' + nDigit);
      nStartIndex -= 1;
      nNumberOfDigits += 1;
    }

    // add the zero digit or the sign if needed
    if (aIntValue == 0)
    {
      cXferBuffer[nStartIndex] = '0';
      nStartIndex -= 1;
      nNumberOfDigits += 1;
    }
    if (aIntValue < 0)
    {
      cXferBuffer[nStartIndex] = '-';
      nStartIndex -= 1;
      nNumberOfDigits += 1;
    }

    // insert into the target and release the work area
    aTarget.insert( aAtPosition, cXferBuffer, nStartIndex + 1, nNumberOfDigits );
    CharArrayFactory.release( cXferBuffer );
  }

  // Inserts the decimal digits of an integer into a StringBuilder at the given position,
  // using a pooled character array as work area.
  public static void insertInteger( StringBuilder aTarget, int aAtPosition, int aIntValue )
  {
    int nBufferSize = 512;
    char[] cXferBuffer = CharArrayFactory.acquire( nBufferSize );

    int nStartIndex = nBufferSize - 1;
    int nRemainingValue = (aIntValue >= 0 ? aIntValue : aIntValue * -1);
    int nNumberOfDigits = 0;

    // calculate each digit and store it in the transfer buffer
    while (nRemainingValue != 0)
    {
      int nDigit = nRemainingValue % 10;
      nRemainingValue /= 10;
      cXferBuffer[nStartIndex] = (char)('0' + nDigit);
      nStartIndex -= 1;
      nNumberOfDigits += 1;
    }

    // add the zero digit or the sign if needed
    if (aIntValue == 0)
    {
      cXferBuffer[nStartIndex] = '0';
      nStartIndex -= 1;
      nNumberOfDigits += 1;
    }
    if (aIntValue < 0)
    {
      cXferBuffer[nStartIndex] = '-';
      nStartIndex -= 1;
      nNumberOfDigits += 1;
    }

    // insert into the target and release the work area
    aTarget.insert( aAtPosition, cXferBuffer, nStartIndex + 1, nNumberOfDigits );
    CharArrayFactory.release( cXferBuffer );
  }

  /**
   * Convert a byte array into a textual String with two lower-case hex digits per byte.
   * 
   * @param in byte array to convert
   * 
   * @return String hex string; "" for a null or empty array
   */
  public static String toHexString(byte[] in)
  {
    if (in == null || in.length == 0)
    {
      return "";
    }

    StringBuilder sb = StringBuilderFactory.acquire(in.length * 2);

    for (int i = 0; i < in.length; i++)
    {
      // Masking after the shift drops sign-extended bits. For example byte -1 (0xFF) gives "ff".
      sb.append(Integer.toHexString((in[i] >> 4) & 0x000F));
      sb.append(Integer.toHexString(in[i] & 0x000F));
    }

    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Hexbytes to byte array.
   * 
   * @param in the in
   * 
   * @return the byte[]
   */
  public static byte[] fromHexString(String in)
  {
    // Two hex characters make one byte. An odd trailing character is ignored, for example "abc"
    // gives one byte 0xAB.
    int length = in.length() / 2;
    byte[] ba = new byte[length];

    for (int i = 0; i < ba.length; i++)
    {
      ba[i] = (byte)Integer.parseInt(in.substring(2 * i, 2 * i + 2), 16);
    }

    return ba;
  }

  /**
   * Worker method for cross-scripting filter. The additional parameter tells whether quotes are preceded by an
   * escaped backslash.
   * 
   * @param aBuf the string to filter for cross-scripting attacks by the user.
   * @param aEscapedQuotie Boolean - true to precede quotes with an escaped backslash.
   * 
   * @return the filtered string
   */
  private static String crossScriptingFilter(String aBuf, Boolean aEscapedQuotie)
  {
    if (aBuf == null)
    {
      return null;
    }

    StringBuilder result = null;
    int i;
    String temp = null;

    /**
     * Index of the last converted character; the characters from xssLast+1 to i are copied unchanged to the output.
     */
    int xssLast = -1;

    for (i = 0; i < aBuf.length(); i++)
    {
      boolean xssFound = false;

      switch (aBuf.charAt(i))
      {
        case '<':
          temp = "&lt;";
          xssFound = true;
          break;
        case '>':
          temp = "&gt;";
          xssFound = true;
          break;
        case '"':
          if (aEscapedQuotie)
          {
            temp = "&#92;&quot;";
          }
          else
          {
            temp = "&quot;";
          }
          xssFound = true;
          break;
        case '\'':
          if (aEscapedQuotie)
          {
            temp = "&#92;&#39;";
          }
          else
          {
            temp = "&#39;";
          }
          xssFound = true;
          break;
        case '%':
          temp = "&#37;";
          xssFound = true;
          break;
        case ';':
          temp = "&#59;";
          xssFound = true;
          break;
        case '(':
          temp = "&#40;";
          xssFound = true;
          break;
        case ')':
          temp = "&#41;";
          xssFound = true;
          break;
        case '&':
          temp = "&amp;";
          xssFound = true;
          break;
        case '+':
          // do not convert a leading '+' or the sign of an exponent (after 'e' or 'E')
          if (i == 0 || aBuf.charAt(i - 1) == 'e' || aBuf.charAt(i - 1) == 'E')
          {
            temp = "+";
            break;
          }

          temp = "&#43;";
          xssFound = true;
          break;
        case '=':
          temp = "&#61;";
          xssFound = true;
          break;
        default:
          break;
      }

      if (xssFound)
      {
        if (result == null)
        {
          result = StringBuilderFactory.acquire(aBuf.length() + 512);
        }

        // copy the unchanged characters since the last conversion, then the replacement
        if (i != xssLast + 1)
        {
          result.insert(result.length(), aBuf, xssLast + 1, i);
        }

        result.append(temp);
        xssLast = i;
      }
    }

    if (result != null)
    {

      // This copies the tail after the last replacement.
      if (i != xssLast + 1)
      {

        result.insert(result.length(), aBuf, xssLast + 1, i);
      }
      return StringBuilderFactory.exchangeForString(result);
    }

    return aBuf;
  }

	/**
   * Sanitize the given string, replacing potentially harmful characters with HTML escape sequences.
   * 
   * @param aBuf the string to be filtered
   * @return a properly formatted string after the input is consumed.
	 */
	public static String crossScriptingFilter(String aBuf)
	{
    return crossScriptingFilter(aBuf, Boolean.FALSE);
	}

	/**
   * Same as crossScriptingFilter, except that quotes are also preceded by an escaped backslash.
   * 
   * @param aBuf the string to be filtered
   * @return a properly formatted string after the input is consumed.
	 */
	public static String escapeCrossScriptingFilter(String aBuf)
	{
    return crossScriptingFilter(aBuf, Boolean.TRUE);
	}

  public static String escapeForExpression(String value)
  {
    StringBuilder buffer = StringBuilderFactory.acquire(value.length() * 2);

    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);

      if (c == '\\')
      {
        buffer.append("\\\\");
      }
      else if (c == '\"')
      {
        buffer.append("\\\"");
      }
      else
      {
        buffer.append(c);
      }
    }

    return StringBuilderFactory.exchangeForString(buffer);
  }

  public static final String filterRichText(String html)
  {
    return PRHtmlFilter.filter(html);
  }

	/**
	 * Equivalent to searching a java string for particular substring, except this one offers starting and ending settings
	 * for searching in a char [].
	 * <p>
	 * Returns the index within this string of the first occurrence of the specified substring. The integer returned is
	 * the smallest value k such that:
	 * 
	 * <pre>
	 * this.startsWith(str, k)
	 * </pre>
	 * 
	 * is <code>true</code>.
	 *
	 * @param   aSource the characters to be searched
	 * @param   aSourceStart the index of the first character in the search document
	 * @param   aSourceLength the number of characters to include in the search
	 * @param   aToBeFound the substring to search for.
	 * @return  if the string argument occurs as a substring within this
	 *          object, then the index of the first character of the first
	 *          such substring is returned; if it does not occur as a
	 *          substring, or the arguments are invalid, <code>-1</code> is returned.
	 */
	public static final int indexOf(char[] aSource, int aSourceStart, int aSourceLength, 
                                  String aToBeFound)
	{
		// The start must lie inside the array and the range must end within it. Otherwise -1 is
		// returned.
		if (aSource == null || aToBeFound == null || 
        aSourceStart < 0 || aSourceStart >= aSource.length ||
        aSourceLength > aSource.length || aSourceStart + aSourceLength > aSource.length)
    {
      return -1;
    }

		boolean bMatchFound;
		// This is the last start index at which the whole needle still fits in the searched range.
		// An empty needle makes charAt(0) throw.
		int nEndPoint = aSourceStart + aSourceLength - aToBeFound.length();

		for (int i = aSourceStart;i <= nEndPoint;i++)
		{
			if (aSource[i] == aToBeFound.charAt(0))
			{
				bMatchFound = true;

				for (int j = 1;(bMatchFound) && (j < aToBeFound.length());j++)
				{
					if (aSource[i + j] != aToBeFound.charAt(j))
					{
						bMatchFound = false;
					}
				}

				if (bMatchFound)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Checks if a String is null or empty.
	 * 
	 * @param aString The String to check.
	 * @return Whether or not the String is null or empty.
	 */

	public static final boolean isBlank(String aString)
	{
    return Strings.isNullOrEmpty(aString);
	}

  /**
   * Checks if a String has characters other than whitespace.
   */
  public static boolean isNotBlank( String input )
  {
    // Whitespace-only text counts as blank here, unlike isBlank, which only checks null and empty.
    return (!isBlank(input) && input.trim().length() > 0);
  }

  /**
   * Creates a package qualifier for a ClassDefinition object based on its name.
   * The part of the class name after the pattern parent's name is lower-cased,
   * '-' is replaced with '_', and leading characters that cannot start a Java
   * identifier are removed. The resulting package qualifier will <b>not</b>
   * be fully qualified.
   * 
   * @param aClass A ClassDefinition object.
   * 
   * @return A package qualifier for the class.
   */
  public static final String getPackageQualifier( ClassDefinition aClass )
  {
    // Replace '-' with '_' as the separator for the sub-directories.
    int sClassParentLength = aClass.getPatternParent( ).getName( ).length( );
    // The class name is assumed to begin with the pattern parent's name. Only the remaining suffix
    // is used.
    String sPackageName = aClass.getName( ).substring( sClassParentLength );

    sPackageName = StringUtils.toLowerCase( null, sPackageName ).replace( '-', '_' );

    // Leading characters that cannot start a Java identifier are dropped. For example a parent
    // "Data-" and class "Data-9Foo-Bar" give "foo_bar". Input made only of such characters ends in
    // StringIndexOutOfBoundsException.
    while (!Character.isJavaIdentifierStart( sPackageName.charAt( 0 ) ))
    {
      sPackageName = sPackageName.substring( 1 );
    }

    return sPackageName;
  }

  /**
   * Compares two Strings such that two nulls return the same, and one null returns different.
   * 
   * @param lhs left hand side of null check.
   * @param rhs right hand side of null check.
   * 
   * @return whether or not they are the same.
   */
  public static final boolean compareStringsHandleNulls( String lhs, String rhs )
  {
    if ((lhs == null) && (rhs == null))
    {
      return true;
    }
    else if ((lhs != null) && (rhs != null))
    {
      return lhs.equals( rhs );
    }

    return false;
  }

  /**
   * Compares two Strings ignoring case, such that two nulls return the same, and one null returns different.
   * 
   * @param lhs left hand side of null check.
   * @param rhs right hand side of null check.
   * 
   * @return whether or not they are the same.
   */
  public static final boolean compareStringsIgnoreCaseHandleNulls( String lhs, String rhs )
  {
    if ((lhs == null) && (rhs == null))
    {
      return true;
    }
    else if ((lhs != null) && (rhs != null))
    {
      return lhs.equalsIgnoreCase( rhs );
    }

    return false;
  }

  /**
   * Compare two Strings such that if both are blank, then they are the "same". Otherwise just equality test.
   * 
   * @param lhs left hand side of blank check typically a desired static value.
   * @param rhs right hand side of blank check typically a value from a site.
   * 
   * @return whether or not they are the same.
   */
  public static final boolean compareStringHandleBlank( String lhs, String rhs )
  {
    // A null and an empty string are equal here. A non-blank lhs uses plain equals.
    return (StringUtils.isBlank( lhs )) ? StringUtils.isBlank( rhs ) : lhs.equals( rhs );
  }

  /**
   * This is a helper function to check if the given string Literal is a literal value or not.
   * 
   * @param strInput
   * @return true or false ;
   */
  // CHECKSTYLE:OFF
  public static boolean isLiteral( String strInput )
  {
    strInput = strInput.trim( );

    // If the string is empty String, it should be treated as literal.
    int len = strInput.length( );
    if (len == 0) return true;

    // handling quoted strings
    if ((strInput.charAt( 0 ) == '\"') && (strInput.charAt( len - 1 ) == '\"') && (len > 2))
    {
      // We need to process the contents; because it may use escaped "-characters that should
      // be treated as ending points when matching.

      String substr = strInput.substring( 1, len - 1 );
      int idx;
      
      while ((substr.length( ) > 0) && ((idx = substr.indexOf( "\"" )) >= 0))
      {
        // Starting quote is the first character. If searching essentially re-wrapped to have
        // a non-escaped quote at the end of the string, a false literal is indeed found.
        if (idx == 0) return false;

        // Last character being a " should not trigger this.
        if ((idx > 0) && (substr.charAt( idx - 1) != '\\') && (idx < substr.length( ) - 1)) return false;

        substr = substr.substring( idx + 1 );
      }
      
      return true;
    }

    // "@baseclass" is checked before the general '@' test, which would otherwise reject it.
    if (strInput.toLowerCase( ).indexOf( "@baseclass" ) > -1)
    {
      return true;
    }

    if (strInput.indexOf( "@" ) > -1)
    {
      return false;
    }

    if (strInput.indexOf( "<current>" ) > -1)
    {
      return false;
    }

    if (strInput.indexOf( "<current-value>" ) > -1)
    {
      return false;
    }

    // Compound assignments with an integer operand (+=, -=, *=, /=, %=) are not literals.
    String subStr = null;

    if (strInput.length( ) >= 2)
    {
      if ((strInput.charAt( 0 ) == '+') && (strInput.charAt( 1 ) == '='))
      {
        subStr = strInput.substring( 2 );

        if (StringUtils.isInteger( subStr ))
        {
          return false;
        }
      }
      else if ((strInput.charAt( 0 ) == '-') && (strInput.charAt( 1 ) == '='))
      {
        subStr = strInput.substring( 2 );

        if (StringUtils.isInteger( subStr ))
        {
          return false;
        }
      }
      else if ((strInput.charAt( 0 ) == '*') && (strInput.charAt( 1 ) == '='))
      {
        subStr = strInput.substring( 2 );

        if (StringUtils.isInteger( subStr ))
        {
          return false;
        }
      }
      else if ((strInput.charAt( 0 ) == '/') && (strInput.charAt( 1 ) == '='))
      {
        subStr = strInput.substring( 2 );

        if (StringUtils.isInteger( subStr ))
        {
          return false;
        }
      }
      else if ((strInput.charAt( 0 ) == '%') && (strInput.charAt( 1 ) == '='))
      {
        subStr = strInput.substring( 2 );

        if (StringUtils.isInteger( subStr ))
        {
          return false;
        }
      }
    }

    // Check for date of form "dd.mm.yyyy GMT"
    int dotIndex = -1;

    // A GMT suffix after a dot marks a date value, for example "01.02.2003 GMT". It is a literal
    // whatever follows the dot.
    if ((strInput.indexOf( "." ) != -1)
        && ((strInput.lastIndexOf( " GMT" ) > -1) && ((strInput.lastIndexOf( " GMT" ) > strInput.indexOf( "." )))))
    {
      return true;
    }

    // If the string contains "." then its a double, unless a letter follows the dot.
    dotIndex = strInput.indexOf( "." );

    if (dotIndex != -1)
    {
      String substr = strInput;

      if ((strInput.charAt( 0 ) == '\"') && (strInput.charAt( len - 1 ) == '\"'))
      {
        substr = strInput.substring( 1, len - 1 );
      }

      dotIndex = substr.indexOf( "." );
      int len_t = substr.length( );

      // a letter after the dot means a property reference such as PropertyName.isValid
      if ((dotIndex != -1) && (len_t >= 2) && ((dotIndex + 1) < len_t) && (Character.isLetter( substr.charAt( (dotIndex + 1) ) )))
      {
        return false;
      }

      return true;
    }

    // If the string contain no "." then its anInt.
    if (strInput.indexOf( "." ) == -1)
    {
      // Every input still without a dot is taken as a literal, including words such as "abc".
      return true;
    }

    if (StringUtils.isDouble( strInput ))
    {
      return true;
    }

    return false;
  }
  
  // CHECKSTYLE:ON

	/**
	 * Function checks the given string, if it is a double.
	 * 
	 * @param strInput
	 *  @return true or false.
	 */
	public static boolean isDouble(String strInput)
	{
		if (strInput == null)
		{
			return false;
		}

		try
		{
			Double.valueOf(strInput);
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}

		return true;
	}

	/**
	 * Function checks the given string , if it is an integer.
	 * 
	 * @param strInput
	 * @return true or false.
	 */
	public static boolean isInteger(String strInput)
	{
		if (strInput == null)
		{
			return false;
		}

		try
		{
			Integer.parseInt(strInput);
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}

		return true;
	}

  /**
   * Escapes a string for use as a CSV field, using StringEscapeUtils.escapeCsv.
   * 
   * @param aString, the string to escape.
   * @return the escaped string
   */
  public static String getEscapedCSVEntry( String aString )
  {
    // A null argument throws NullPointerException in the String constructor.
    return StringEscapeUtils.escapeCsv( new String( aString ) );
  }

  /**
   * Verify that property is a valid property
   * 
   * @param strInput
   * @return True or False.
   */
  public static boolean isPropertyReference( String strInput )
  {
    // Empty input throws StringIndexOutOfBoundsException.
    char firstChar = strInput.charAt( 0 );

    if (Character.isDigit( firstChar ))
    {
      return false;
    }
    else
    {
      return isVaidPropertyString( strInput );
    }
  }

  private static boolean isVaidPropertyString( String prop )
  {
    if (!isValidStartChar( prop.charAt( 0 ) ))
    {
      return false;
    }

    int braces = 0;
    char ch;
    char lastChar = ' ';
    int size = prop.length( );

    for (int i = 0; i < size; i++)
    {
      ch = prop.charAt( i );

      // A dot must be followed by a letter or a dot, and two dots in a row are rejected. So "a..b"
      // and "a." are both invalid.
      if (ch == '.')
      {
        if (i == size - 1 || prop.charAt( i + 1 ) == '.')
        {
          return false;
        }
        else if (!isValidStartChar( prop.charAt( i + 1 ) ))
        {
          return false;
        }
      }
      else if (ch == '(')
      {
        braces++;
      }
      else if (ch == ')')
      {
        braces--;
      }
      else if (ch == '<')
      {
        // '<' is allowed only directly after '(' and '>' only directly before ')', as in
        // "Page(<current>)".
        if (lastChar != '(')
        {
          return false;
        }
      }
      else if (ch == '>')
      {
        if (i == size - 1 || prop.charAt( i + 1 ) != ')')
        {
          return false;
        }
      }
      else if (!isValidPropChar( ch ))
      {
        return false;
      }

      lastChar = ch;
    }

    // Parentheses must balance overall. Order is not checked, so ")(" passes.
    if (braces == 0)
    {
      return true;
    }

    return false;
  }

  private static boolean isValidStartChar( char ch )
  {
    if (Character.isAlphabetic( ch ) || ch == '.')
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private static boolean isValidPropChar( char ch )
  {
    if (Character.isAlphabetic( ch ) || Character.isDigit( ch ) || ch == '_')
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns the part of input after the first character of the first occurrence of token.
   * whatComesAfterFirstInstanceOfToken("this", "i") --> "s"
   * whatComesAfterFirstInstanceOfToken("this", "x") --> "" (because token does not occur)
   * whatComesAfterFirstInstanceOfToken(null, "x") --> ""
   *
   * @param input
   * @param token
   * @return
   */
  public static String whatComesAfterFirstInstanceOfToken( String input, String token )
  {
    if (input == null) return "";
    int leftmost_position = input.indexOf( token );
    if (leftmost_position == -1) return "";
    // The result begins one character after the match start, not after the whole token. For
    // example ("abcd", "bc") gives "cd".
    return input.substring( leftmost_position + 1 );
  }
  
  /**
   * Returns the input if it is neither null nor empty.
   *
   * @param input
   * @return the input
   * @throws NullPointerException if input is null
   * @throws IllegalArgumentException if input is empty
   */
  public static String requireNonBlank( String input )
  {
    Objects.requireNonNull( input );
    // Whitespace-only input is accepted. Only the exact empty string is rejected.
    if ( "".equals( input ) ) throw new IllegalArgumentException( "\"\" is not a valid input" );
    return input;
  }

  /**
   * Method to obtain English plural of given string.
   * This method is a simple wrapper around the org.atteo evo-inflector English class.
   * @see #getPlural(String,int)
   *
   * @param word the (singular) noun that one would like to pluralize
   * @return the plural of that noun, or best guess
   */
  public static String getPlural( String word )
  {
    return English.plural( word );
  }
  
  /**
   * Method to obtain the English plural of a given string
   * given a number for that word.
   * This method is a simple wrapper around the org.atteo evo-inflector English class.
   * @see #getPlural(String)
   *
   * @param word the (singular) noun that one would like to pluralize
   * @param count the numerical quantity of that noun
   * @return the plural of that noun, or best guess
   */
  public static String getPlural( String word, int count )
  {
    return English.plural( word, count );
  }
  
} // End class StringUtils.
