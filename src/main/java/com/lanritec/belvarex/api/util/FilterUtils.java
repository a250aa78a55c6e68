package com.lanritec.belvarex.api.util;

import java.io.UnsupportedEncodingException;

public class FilterUtils{

  private static final String VERSION = "$Id: FilterUtils.java 0 2024-03-15 20:51:46Z - $";

  /**
   * Encodes characters that are markup, script or URL-significant as HTML entities. Returns the
   * same instance when nothing needs encoding, and null for null.
   */
  public static String crossScriptingFilter(String aBuf)
  {
    if (aBuf == null) return null;

    StringBuilder result = null;
    boolean xssFound = false;
    String temp = null;
    for (int i=0; i < aBuf.length(); i++)
    {
      switch (aBuf.charAt(i))
      {
        case '>': temp = "&gt;"; xssFound = true; break;
        case '<': temp = "&lt;"; xssFound = true; break;
        case '&': temp = "&amp;"; xssFound = true; break;
        // Once any character is encoded, xssFound stays true, so every later character is appended
        // to result as well.
        case ';': temp = "&#59;"; xssFound = true; break;
        case '\'': temp = "&#39;"; xssFound = true; break;
        case '%': temp = "&#37;"; xssFound = true; break;
        case '+': 
          // A '+' right after 'e' or 'E' stays literal so exponent numbers such as "1e+5" pass
          // unchanged; a leading '+' is encoded.
          if (i > 0 && (aBuf.charAt(i-1) == 'e' || aBuf.charAt(i-1) == 'E'))
          {
            temp = "+";
          }
          else
          {
            temp = "&#43;";
            xssFound = true;
          }
          break;
        case '"': temp = "&quot;"; xssFound = true; break;
        case '(': temp = "&#40;"; xssFound = true; break;
        case ')': temp = "&#41;"; xssFound = true; break;
        case '=': temp = "&#61;"; xssFound = true; break;
        default:
          temp = aBuf.substring(i, i+1);
      }

      if (xssFound)
      {
        if (result == null) result = new StringBuilder(aBuf.length() + 64);
        // On the first encoded character, the untouched prefix is copied in. Example: "ab<c"
        // copies "ab", then "&lt;", then "c". If that prefix is empty this check holds again on
        // the next pass; the appended text is then still empty, so nothing is duplicated.
        if (result.length() == 0) result.append(aBuf.substring(0, i));
        result.append(temp);
      }
    }

    if (result != null)
    {
      return result.toString();
    }

    return aBuf;
  }//End of crossScriptingFilter

  // Like crossScriptingFilter, but quotes are additionally prefixed with an encoded backslash

  public static String escapeCrossScriptingFilter(String aBuf)
  {
    if (aBuf == null) return null;

    StringBuilder result = null;
    boolean xssFound = false;
    String temp = null;
    for (int i=0; i < aBuf.length(); i++)
    {
      switch (aBuf.charAt(i))
      {
        case '>': temp = "&gt;"; xssFound = true; break;
        case '<': temp = "&lt;"; xssFound = true; break;
        case '&': temp = "&amp;"; xssFound = true; break;
        case ';': temp = "&#59;"; xssFound = true; break;
        // Quotes get an encoded backslash in front, so "'" becomes "&#92;&#39;".
        case '\'': temp = "&#92;&#39;"; xssFound = true; break;
        case '%': temp = "&#37;"; xssFound = true; break;
        case '+': 
          if (i > 0 && (aBuf.charAt(i-1) == 'e' || aBuf.charAt(i-1) == 'E'))
          {
            temp = "+";
          }
          else
          {
            temp = "&#43;";
            xssFound = true;
          }
          break;
        case '"': temp = "&#92;&quot;"; xssFound = true; break;
        case '(': temp = "&#40;"; xssFound = true; break;
        case ')': temp = "&#41;"; xssFound = true; break;
        case '=': temp = "&#61;"; xssFound = true; break;
        default:
          temp = aBuf.substring(i, i+1);
      }

      if (xssFound)
      {
        if (result == null) result = new StringBuilder(aBuf.length() + 64);
        if (result.length() == 0) result.append(aBuf.substring(0, i));
        result.append(temp);
      }
    }

    if (result != null)
    {
      return result.toString();
    }

    return aBuf;
  }//End of escapeCrossScriptingFilter

  /**
   * Decodes %xy escapes as UTF-8 and '+' as a space. Returns the input instance when nothing
   * changed. A null argument throws NullPointerException at aEnc.length().
   */
  public static String decodeURL(String aEnc)
  {
    boolean needToChange = false;
    int numChars = aEnc.length();
    int i = 0;
    String enc = "UTF-8";
    StringBuilder result = null;
    String temp = null;

    while (i < numChars)
    {
      int begpos = i;
      char c = aEnc.charAt(i);
      switch (c)
      {
        case '+':
          c = ' ';
          i += 1;
          needToChange = true;
          break;
        case '%':
          /*
           * Starting with this instance of %, process all consecutive
           * substrings of the form %xy. Each substring %xy will yield a
           * byte. Convert all consecutive bytes obtained this way to
           * whatever character(s) they represent in the provided
           * encoding.
           */

          try
          {
            // (numChars-i)/3 is an upper bound for the number
            // of remaining bytes
            byte[] bytes = new byte[(numChars - i) / 3];

            int pos = 0;

            // Collects consecutive escapes into one byte array so multi-byte UTF-8 sequences
            // decode as a whole.
            while ((i + 2 < numChars) && (c == '%'))
            {
              bytes[pos++] = (byte) Integer.parseInt(aEnc.substring(i + 1, i + 3), 16);
              i += 3;
              if (i < numChars)
              {
                c = aEnc.charAt(i);
              }
            }

            // A trailing, incomplete byte encoding such as
            // +%0
            // will cause an exception to be thrown
            if ((i < numChars) && (c == '%'))
            {
              throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
            }

            temp = new String(bytes, 0, pos, enc);
          }
          catch (NumberFormatException e)
          {
            throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
          }
          catch (UnsupportedEncodingException e)
          {
            // UTF-8 is always supported; nothing to do
          }
            		
          needToChange = true;
          break;
        default:
          i += 1;
      	}

        // Once set, needToChange stays true, so every following character is copied into result.
        if (needToChange)
        {
          if (result == null) result = new StringBuilder(numChars + 64);
          // begpos marks where the current token started; the unchanged prefix before it is copied
          // once.
          if (result.length() == 0) result.append(aEnc.substring(0, begpos));
          // temp holds text decoded from escapes; otherwise the single character c, already mapped
          // from '+' to a space, is appended.
          if (temp != null)
          {
            result.append(temp);
            temp = null;
          }
          else
          {
            result.append(c);
          }
        }
    }

    if (needToChange)
    {
      return result.toString();
    }
    else
    {
      return aEnc;
    }

  }//End of decodeURL

}
