package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionException;
import com.lanritec.belvarex.pub.generator.StringExpression;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class StringExprImpl<br>
 * Description: Implementation of a code generation string expression object
 */

public final class StringExprImpl extends AbstractExpression implements StringExpression
{
  private static final String VERSION = ModuleVersion.register("$Id: StringExprImpl.java 39639 2012-11-16 18:42:24Z dev.one@corp.example $");
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Upper bound on characters emitted in one quoted literal segment; longer literals are split
   * into pieces joined with " + " so each piece stays within it.
   */
  public static final int STRING_LIMIT = 65535;

  private static final LogHelper oLog = new LogHelper(StringExprImpl.class);

 /**
  * Buffer for the entire Java string expression being built
  */
  private StringBuilder mBuffer;

  /**
   * Creates a string expression.
   *
   * @param aContext
   *            the assembly context for this expression
   */

  public StringExprImpl(FUAManager aContext)
  {
    super(aContext);
    mBuffer = new StringBuilder(2048);
  }

  /**
   * Type code for this expression. A 0 means not a boolean.  Always returns 0 for a string expression.
   *
   * @return 0 representing non-Boolean expression type code
   */

  public byte getType() 
  { 
    return 0;
  }

  /**
   * Manages illegal characters and lengths and writes out the string expression.
   */

  public void addToCode()
  {
    // An empty buffer is emitted as the empty literal whether or not the expression is a literal.
    if (mBuffer.length() == 0) 
    {
      mContext.addCode("\"\"");
    }
    else if (isLiteral())
    {
      mContext.addCode("\"");

      // done is the start of the unemitted part of the buffer; len is the end of the current
      // chunk.
      int done = 0, len;

      interval:
        for ( ;;)
        {
          len = mBuffer.length();

          if (len - done > STRING_LIMIT) 
          {
            len = done + STRING_LIMIT;
            
            // True until the first whitespace cut point (scanning backwards) is found, so the cut
            // nearest the limit wins unless a line break appears.
            boolean suitableEol = true; // May not be optimal.

            // Scanning backwards from the limit: a CR or LF ends the search at once, while
            // whitespace is only remembered once. With a limit of 10 and a space at index 7, len
            // becomes 8.
            for (int at = len - 1; at >= done; at--)
            {
              // The first most white space IS optimal. The first carriage
              // return or line feed is more optimal, but if none of those is
              // found, higher priority is given to position(s) further towards
              // the end of the limit.

              if (mBuffer.charAt(at) == '\n' || mBuffer.charAt(at) == '\r')
              {
                // The cut goes after the line break so the break stays in the current chunk.
                len = at + 1; 

                break;
              }
              else if (suitableEol && Character.isWhitespace(mBuffer.charAt(at)))
              {
                len = at + 1; suitableEol = false;
              }
            }
          }

          String escape; 
          
          // from marks the start of the run of plain characters not yet written out.
          int from = done;

          for (int at = done; at < len; at++)
          {
            switch (mBuffer.charAt(at))
            {
              case '\"': { escape = "\\\""; break; }
              case '\t': { escape = "\\t" ; break; }
              case '\b': { escape = "\\b" ; break; }
              case '\n': { escape = "\\n" ; break; }
              case '\r': { escape = "\\r" ; break; }
              case '\f': { escape = "\\f" ; break; }
              case '\\': { escape = "\\\\"; break; }
              // Plain characters are left for the next run write rather than emitted one at a
              // time.
              default: continue;
            }
            if (at > from)
            {
              mContext.addCode(mBuffer.substring(from, at));
            }
            // The escaped character itself is skipped by moving from past it.
            mContext.addCode(escape); from = at + 1;
          }
          if (len > from) 
          {
            mContext.addCode(mBuffer.substring(from, len));
          }
          // Stops once the chunk reaches the buffer end; otherwise the next chunk is joined to
          // this one with a closing quote, plus and opening quote.
          if (len >= mBuffer.length()) { break interval; }
          done = len;
          mContext.addCode("\" + \"");
        }
      
      mContext.addCode("\"");
    }
    else
    {
      mContext.addCode(mBuffer.toString());
    }
  }

  /**
   * Get the completely assembled text buffer representing this expression.
   * This operation only makes sense if this expression is a constant literal.
   *
   * @return The text string for this literal.
   *
   * @throws ExpressionException
   *              if not a constant literal.
   *
   * @see StringExpression#isLiteral()
   */

  public final String toString()
  {
    if (isLiteral())
    {
      return mBuffer.toString();
    }
    else
    {
      throw new ExpressionException("StringExprImpl-NotLiteral");
    }
  }

  /**
   * Concatenate this expression with another string expression.
   * Takes the other expression as if its string value is "atomic",
   * that is, not embeddable or transformable into this expression, e.g. a
   * function or variable reference.
   * Then concatenates it onto the end of the code expression
   * produced from this expression, IF the added expression is not null;
   * if that expression is null, does nothing.
   *
   * @param aOther
   *            the other string expression
   */

  public final void append(StringExpression aOther)
  {
    if (aOther != null) 
    {
      // Assumes every StringExpression passed in is a StringExprImpl; any other implementation
      // causes a ClassCastException.
      StringExprImpl other = (StringExprImpl)aOther;

      if (other.isLiteral())
      {
        // A literal other is still raw text, so it goes through escaping; a non-literal is already
        // code and is appended as is.
        appendString(other.mBuffer.toString());
      }
      else
      {
        appendExpression(other.mBuffer.toString());
      }
    }
  }

  /**
   * Concatenate an expression (of type String, not consisting only of a string
   * constant).  Unlike appendString, does not escape anything. Behaves like an
   * operator in a math expression. Note also, if given an empty string as argument,
   * does nothing.
   *
   * @param aExpression  The expression string to append or concatenate.
   *
   * @see StringExpression#appendExpression(String)
   */

  public final void appendExpression(String aExpression)
  {
    // The two-character code for an empty literal is treated as empty, since appending it would
    // add nothing.
    if (aExpression != null && aExpression.length() != 0 &&
      !aExpression.equals("\"\""))
    {
      if (isLiteral())
      {
        makeExpression();
      }

      // Conversion to expression form comes first, so the buffer holds quoted code from here on.
      int tail = mBuffer.length() - 1;

      if (tail < 0) 
      {
        mBuffer.append(aExpression); //1st
      }
      else 
      {
        // When this ends in a quote and the addition starts with one, the two literals are merged:
        // the closing quote is removed along with the other's opening quote. For "ab" and "cd" the
        // result is "abcd". This is skipped if the combined length would reach STRING_LIMIT.
        if (mBuffer.charAt(tail) == '"' && aExpression.charAt(0) == '"' && mBuffer.length() + aExpression.length() < STRING_LIMIT)
        {
          mBuffer.deleteCharAt(tail).append(aExpression.substring(1));
        }
        else 
        {
          mBuffer.append(" + ").append(aExpression);

          setClosed(false);
        }
      }
    }
  }

  /**
   * Concatenates the expression onto the end of the string up to
   * and including the specified argument, which will be treated as
   * an atomic literal string text string to add on.
   * <p>
   * Does nothing if argument is null; does nothing if it is a "" empty
   * literal text string.
   * <p>
   * Will also escape certain special characters; individual segments
   * will be if necessary broken up and added and escaped separately.
   *
   * @param aString
   *            the text string to append as a code string literal.
   *
   * @see StringExpression#appendString(String)
   */

  public final void appendString(String aString)
  {
    // A null or empty argument is ignored in either form.
    if (aString != null && aString.length() != 0)
    {
      if (isLiteral())
      {
        // In literal form the buffer holds unescaped text, and escaping happens later in
        // makeExpression or addToCode.
        mBuffer.append(aString);
      }
      else
      {
        StringBuilder adding = new StringBuilder(aString);

        try
        {
          escapeSpecial(adding);

          int tail = mBuffer.length() - 1;

          // An expression made from an empty literal is still empty, and then gets the text as its
          // only literal. The limit check uses the unescaped length.
          if (tail < 0)
          {
            mBuffer.append('"').append(adding.toString()).append('"');
          }
          else if (mBuffer.charAt(tail) == '"' && mBuffer.length()+aString.length() < STRING_LIMIT)
          {
            // Inserts before the closing quote so the text joins the existing final literal.
            mBuffer.insert(tail, adding.toString());
          }
          else 
          {
            mBuffer.append(" + \"").append(adding.toString()).append('"');

            setClosed(false);
          }
        }
        catch (Segments aSegments)
        {
          while (aSegments.hasNext())
          {
            mBuffer.append(" + \"").append(aSegments.nextSegment()).append('"');
          }

          setClosed(false);
        }
      }
    }
  }

  /**
   * Gets whether this expression is an empty expression.
   *
   * @return false if there are any operand items gathered
   *
   * @see StringExpression#isEmpty()
   */

  public final boolean isEmpty()
  {
    return (mBuffer.length() == 0);
  }

  /**
   * Convert literal to expression form. Does nothing if it is already not a literal.
   */

  public final void makeExpression()
  {
    if (isLiteral())
    {
      if (mBuffer.length() > 0)
      {
        try
        {
          // Escaping happens in place before quoting, so the quotes added next are not escaped.
          escapeSpecial(mBuffer);

          mBuffer.insert(0, '\"').append('\"');
        }
        catch (Segments aSegments)
        {
          // Too long for one literal, so the buffer is rebuilt as quoted segments joined by " + ".
          StringBuilder workspace = new StringBuilder(2048);

          while (aSegments.hasNext())
          {
            if (workspace.length()>0)
            {
              workspace.append(" + ");
            }
            workspace.append('\"').append(aSegments.nextSegment()).append('\"');
          }

          mBuffer = workspace;
        }
      }

      // The literal flag is cleared even for an empty buffer, which then stays empty code.
      setLiteral(false);
    }
  }

  /**
   * Will escape certain special characters, including embedded "'s,
   * that may have to be handled if the string is intended to literally
   * be part of generated code.  Only works on strings not exceeeding
   * the length limit.
   * 
   * @param aString a StringBuilder possibly containing special characters
   *
   * @throws Segments if the string exceeds the length limit
   */

  public final static void escapeSpecial(StringBuilder aString) throws Segments
  {
    // Null and empty input are left unchanged.
    if (aString != null && aString.length() != 0)
    {
      // Only the length check happens here; the caller splits the text with the thrown Segments.
      if (aString.length() > STRING_LIMIT)
      {
        throw new Segments(aString);
      }
      
      String replace;

      // Iterates from the end so that replacements, which lengthen the builder, never shift
      // positions still to be visited.
      for (int at = aString.length() - 1; at >= 0; at--)
      {
        switch (aString.charAt(at))
        {
          case '\"': { replace = "\\\""; break; }
          case '\t': { replace = "\\t" ; break; }
          case '\b': { replace = "\\b" ; break; }
          case '\n': { replace = "\\n" ; break; }
          case '\r': { replace = "\\r" ; break; }
          case '\f': { replace = "\\f" ; break; }
          case '\\': { replace = "\\\\"; break; }
          default: continue;
        }
        aString.replace(at, at + 1, replace);
      }
    }
  }

  /**
   * Exception class for segmentation of rare string literals too long to accommodate
   * the Java literal string size limit.  This marker's purpose is to identify for
   * such individual literal strings where they are to be split up.  It is not really
   * an exception.
   */

  public static final class Segments extends Throwable implements Iterator
  {
    static final long serialVersionUID = 1605070119251920000L;

    private static final String VERSION = ModuleVersion.register("$Id: StringExprImpl.java 39639 2012-11-16 18:42:24Z dev.one@corp.example $");

    private final StringBuilder mBuffer;

    protected Segments(StringBuilder aBuffer)
    {
      mBuffer = aBuffer;
    }

    /**
     * Whether the literal text still has any remaining content.
     *
     * @return Whether any text string data is still remaining to be processed.
     */

    public boolean hasNext()
    {
      return mBuffer.length() > 0;
    }

    /**
     * Returns the next segment, as produced by {@link #nextSegment()}.
     *
     * @return The next escaped segment of text to literally embed in code.
     */

    public Object next()
    {
      return nextSegment();
    }

    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException always
     */

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    /**
     * Produces successive parts of a literal string long enough
     * to exceed the Java bytecode representation's string size limit.
     * Each part is escaped for special characters and can be
     * successively used as a part of a larger string literal.
     * Too large a literal text segment is split before escaping, so
     * that no escape sequence is separated.
     * If possible the string is broken up on an end line or
     * white space; otherwise it is cut at the length limit.
     * <p>
     * Once there are no more segments, this operation results in a
     * {@link java.util.NoSuchElementException}.
     * 
     *
     * @return The next escaped segment of text to literally embed in code.
     */

    public String nextSegment()
    {
      // Each call removes the returned text from the shared builder, so hasNext becomes false
      // after the last piece.
      if (mBuffer.length() == 0)
      {
        throw new NoSuchElementException();
      }
      else if (mBuffer.length() <= STRING_LIMIT)
      {
        // The remainder fits the limit, so escapeSpecial does not throw here.
        try
        {
          StringExprImpl.escapeSpecial(mBuffer);
        }
        catch (Segments aSegments)
        {
          // Can't happen
        }

        String next = mBuffer.toString(); mBuffer.setLength(0);

        return next;
      }
      else
      {
        // Zero means no cut point was found. A cut of zero is impossible anyway, because cuts are
        // always at + 1.
        int chop = 0;

        // The first most white space IS optimal. The first carriage
        // return or line feed is more optimal, but if none of those is 
        // found, higher priority is given to position(s) further towards 
        // the end of the limit.

        for (int at = STRING_LIMIT - 1; at >= 0; at--)
        {
          if (mBuffer.charAt(at) == '\n' || mBuffer.charAt(at) == '\r')
          {
            chop = at + 1; 
            
            break;
          }
          else
          {
            if (chop == 0 && Character.isWhitespace(mBuffer.charAt(at)))
            {
              chop = at + 1;
            }
          }
        }

        if (chop == 0)
        {
          chop = STRING_LIMIT;
        }
        
        // The cut is made before escaping so that escapes never straddle segments; an escaped
        // segment may exceed STRING_LIMIT.
        StringBuilder tempStr = new StringBuilder(mBuffer.substring(0, chop)); mBuffer.delete(0, chop);
        
        try
        {
          StringExprImpl.escapeSpecial(tempStr);
        }
        catch (Segments aSegments)
        {
          // Can't happen
        }

        return tempStr.toString();
      }
    }
  }

  /**
   * Returns the full assembled text string of this expression.
   *
   * @return The Java text string presentation of this string expression.
   */

  public final String getExpression()
  {
    // Reading the expression converts a literal permanently to expression form.
    if(isLiteral())
    {
      makeExpression();
    }
    
    if (mBuffer.length() == 0)
    {
      // An empty expression is the empty string literal
      return "\"\"";
    }
    else
    {
      return mBuffer.toString();
    }
  }
}
