/*
 * Walks the JSON text with one cursor, mPos, that every reading method moves forward, so the parse
 * is a recursive descent. parseJSONObject and parseJSONArray read their own brackets and
 * separators and call parseValue for each member or entry, and parseValue recurses into nested
 * objects and arrays. Each nested value is wrapped in a start and an end call on the stream, so
 * the stream's element stack stays balanced whenever the parse succeeds. Strings are built in the
 * caller's StringBuilder, which is cleared before each string. Malformed text stops the parse with
 * a JSONException that carries the cursor position.
 */
package com.lanritec.belvarex.data.internal.clipboard;

/**
 * Reads JSON text and hands what it finds to a JSONStream, which builds the property stream:
 * an object or array member starts and ends an element (startJSONElement, endJSONElement), a
 * string, number, true, false or null member is put as a value (putJSONStringValue, with '"' as
 * the type of a quoted string and the literal's first character otherwise). Array entries have
 * no name.
 */
final class JSONParser
{
  /** Text that is not JSON; the message tells where. */
  static final class JSONException extends Exception
  {
    private static final long serialVersionUID = 1L;

    JSONException(String aMessage)
    {
      super(aMessage);
    }
  }

  private final String mText;
  private final JSONStream mStream;
  private final StringBuilder mBuffer;
  /**
   * Index of the next unread character of mText; it starts at 0 and only moves forward.
   */
  private int mPos;

  JSONParser(String aText, JSONStream aStream, StringBuilder aBuffer)
  {
    mText = aText;
    mStream = aStream;
    mBuffer = aBuffer;
  }

  /** The first character of the next value: '{', '[', '"' or the first of a literal. */
  char peekValueType() throws JSONException
  {
    // Whitespace before a value is skipped here, so callers need not skip it first.
    skipWhitespace();
    if (mPos >= mText.length())
      throw syntaxError("JSON text ends where a value was expected");
    // The character is peeked, not consumed; the parse method chosen for it then reads it. For a
    // literal it is its first character, such as 't' for true or '-' or a digit for a number.
    return mText.charAt(mPos);
  }

  JSONException syntaxError(String aMessage)
  {
    // mPos is where the cursor stands when the error is built, which after next() is one past the
    // offending character.
    return new JSONException(aMessage + " at character " + mPos);
  }

  /** Reads an object; its members go to the element on top of the stream's stack. */
  void parseJSONObject() throws JSONException
  {
    // expect skips leading whitespace itself, so an object may be preceded by blanks.
    expect('{');
    skipWhitespace();
    // An empty object "{}" produces no calls on the stream.
    if (peek() == '}')
    {
      mPos++;
      return;
    }
    while (true)
    {
      skipWhitespace();
      if (peek() != '"')
        throw syntaxError("Expected a member name");
      // The name is taken as a String before parseValue runs, because the shared buffer is
      // overwritten by the next string that is read.
      String name = readString();
      skipWhitespace();
      expect(':');
      // parseValue also skips the whitespace between the colon and the value, through
      // peekValueType.
      parseValue(name);
      skipWhitespace();
      // After each member only '}' or ',' may follow. A trailing comma, as in {"a":1,}, fails at
      // the next loop pass because no member name follows it.
      char c = next();
      if (c == '}')
        return;
      if (c != ',')
        throw syntaxError("Expected ',' or '}' after a member");
    }
  }

  /** Reads an array; its entries (without names) go to the element on top of the stream's stack. */
  void parseJSONArray() throws JSONException
  {
    expect('[');
    skipWhitespace();
    if (peek() == ']')
    {
      mPos++;
      return;
    }
    while (true)
    {
      // Entries pass a null name, so the stream receives array entries unnamed.
      parseValue(null);
      skipWhitespace();
      char c = next();
      if (c == ']')
        return;
      if (c != ',')
        throw syntaxError("Expected ',' or ']' after an array entry");
    }
  }

  private void parseValue(String aName) throws JSONException
  {
    // The first character decides the branch: '{' and '[' open a nested element, '"' a string,
    // anything else a literal.
    char type = peekValueType();
    if (type == '{')
    {
      // start and end calls enclose the nested parse, so members read inside it go to the new
      // element on top of the stream's stack.
      mStream.startJSONElement(aName, '{');
      parseJSONObject();
      mStream.endJSONElement();
    }
    else if (type == '[')
    {
      mStream.startJSONElement(aName, '[');
      parseJSONArray();
      mStream.endJSONElement();
    }
    else if (type == '"')
    {
      mStream.putJSONStringValue(aName, '"', readString());
    }
    else
    {
      // The literal is passed as written, for example "12.5" with type '1', so the stream sees the
      // exact text of the number.
      mStream.putJSONStringValue(aName, type, readLiteral());
    }
  }

  /** A quoted string, with its escapes resolved. */
  private String readString() throws JSONException
  {
    expect('"');
    // The buffer is reused for every string, so its contents are valid only until the next
    // readString.
    mBuffer.setLength(0);
    while (true)
    {
      if (mPos >= mText.length())
        throw syntaxError("Unterminated string");
      char c = mText.charAt(mPos++);
      if (c == '"')
        return mBuffer.toString();
      if (c != '\\')
      {
        mBuffer.append(c);
        continue;
      }
      if (mPos >= mText.length())
        throw syntaxError("Unterminated escape");
      char e = mText.charAt(mPos++);
      switch (e)
      {
        case '"': case '\\': case '/': mBuffer.append(e); break;
        case 'b': mBuffer.append('\b'); break;
        case 'f': mBuffer.append('\f'); break;
        case 'n': mBuffer.append('\n'); break;
        case 'r': mBuffer.append('\r'); break;
        case 't': mBuffer.append('\t'); break;
        case 'u':
          if (mPos + 4 > mText.length())
            throw syntaxError("Incomplete unicode escape");
          try
          {
            mBuffer.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
          }
          catch (NumberFormatException ex)
          {
            throw syntaxError("Bad unicode escape");
          }
          // The four hex digits are skipped only after they parse; on failure the error reports
          // the position before them.
          mPos += 4;
          break;
        default:
          throw syntaxError("Bad escape \\" + e);
      }
    }
  }

  /** A number or true, false or null, as written. */
  private String readLiteral() throws JSONException
  {
    int start = mPos;
    while (mPos < mText.length())
    {
      char c = mText.charAt(mPos);
      // A literal ends at the first comma, closing bracket, whitespace or end of text. In "true}"
      // it is "true"; in "truex" it is "truex" and is rejected.
      if (c == ',' || c == '}' || c == ']' || Character.isWhitespace(c))
        break;
      mPos++;
    }
    String literal = mText.substring(start, mPos);
    // Only the three keywords and text that BigDecimal accepts pass; anything else, such as "tru",
    // throws with the literal in the message.
    if (literal.equals("true") || literal.equals("false") || literal.equals("null") || isNumber(literal))
      return literal;
    throw syntaxError("Unexpected value '" + literal + "'");
  }

  private static boolean isNumber(String aText)
  {
    try
    {
      // The BigDecimal is built only to test the syntax and is then dropped.
      new java.math.BigDecimal(aText);
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  private void skipWhitespace()
  {
    while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
      mPos++;
  }

  private char peek() throws JSONException
  {
    if (mPos >= mText.length())
      throw syntaxError("JSON text ends too early");
    return mText.charAt(mPos);
  }

  private char next() throws JSONException
  {
    char c = peek();
    mPos++;
    return c;
  }

  private void expect(char aChar) throws JSONException
  {
    skipWhitespace();
    // The character is consumed even when it does not match, so the error position is one past it.
    if (next() != aChar)
      throw syntaxError("Expected '" + aChar + "'");
  }
}
