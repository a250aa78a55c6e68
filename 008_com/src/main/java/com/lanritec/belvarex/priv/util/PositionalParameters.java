package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Utility class to parse and process positional parameters/messages.
 * Provides a set of element accessors to obtain values and directives	
 *
 * @see StringUtils#indexOfEsc(String, char, int)
 */
public class PositionalParameters
{
  /**
   * {@value}
   */
  private static final String VERSION = ModuleVersion.register("$Id: PositionalParameters.java 99510 2014-07-29 19:30:49Z DevAuthorC $");

  /**	the default size of internal caches */
  int mSize = 100;            
  /**	the delimiter used in the class */
  String mDelim = "\t";   
  /** the length of the delimiter */
  int mDelimLen = -1;       
  /**	array of values extracted on the basis of the delimeter */
  private String[] mPositionalParameters = null;
  /**	working variable start */
  private int mStart = 0; 
  /**	working variable length */
  int mLen = -1;             
  /**	working variable string */
  private String mString = "";           


  /**
   * Construct using default size.
   */
  public PositionalParameters(String aDelim)
  {
    mPositionalParameters = null;
    mDelim = aDelim;
    mDelimLen = mDelim.length();
  }


  /**
   * Construct using a size value.
   */
  public PositionalParameters(String aDelim, int aSize)
  {
    mSize = aSize;
    mDelim = aDelim;
    mDelimLen = mDelim.length();
    mPositionalParameters = null;
  }


  /**
   * Get value by positional indicator.
   * @return the parameter requested or a <i>marker</i> for a bad parameter
   */
  public String getPositionalParameter(String aEntry)
  {
    int idx = -1;

    try
    {
      idx = Integer.parseInt(aEntry);
    }
    catch (NumberFormatException nfe)
    {
      return "*P"+aEntry+" bad parameter!*";
    }
    // A negative index that parses passes this check and throws ArrayIndexOutOfBoundsException; a
    // value before any extraction, or past the end, gives an empty string.
    return ( mPositionalParameters != null && mPositionalParameters.length > idx ) ? mPositionalParameters[idx] : "";
  }

  
  /**
   * @return the number of positional parameters that were extracted last time extractPositionalParameters was called.
   */
  public int count()
  {
	  // This throws NullPointerException if extractPositionalParameters has not been called yet.
	  return mPositionalParameters.length;
  }


  /**
   * Get the values from a positional parameters string.
   * @param aValue the parameters to process
   * @return the first parameter
   */
  public String extractPositionalParameters(String aValue)
  {
    int pos     = 0;
    int start   = 0;
    int end     = 0;
    int idx     = 0;

    // start and end offsets of each parameter, at least one entry per field
    int   fields     = 1;
    for (pos = aValue.indexOf(mDelim); pos > -1; pos = aValue.indexOf(mDelim, pos + mDelimLen))
      fields++;
    int   lIntList[] = IntArrayFactory.acquire(Math.max(mSize, fields));
    int   rIntList[] = IntArrayFactory.acquire(Math.max(mSize, fields));

    lIntList[idx] = 0;
    // For "a\tb" with a tab delimiter, the offsets become l = [0, 2] and r = [1, 3], giving "a"
    // and "b".
    while ((pos = aValue.indexOf(mDelim, start)) > -1)
    {
      end           = pos;
      rIntList[idx] = end;
      start         = (pos + mDelimLen);
      idx++;
      lIntList[idx] = start;
    }
    rIntList[idx] = aValue.length();

    mPositionalParameters = new String[idx+1];
    while ( idx > -1)
    {
      start  = lIntList[idx];
      end    = rIntList[idx];
      final int  len    = end - start;

      // Adjacent delimiters give an empty string at that position, not null.
      String  result = len < 1 ? "" : aValue.substring(start,end);
      mPositionalParameters[idx] = result;
      idx--;
    }

    IntArrayFactory.release(lIntList);
    IntArrayFactory.release(rIntList);

    return ( mPositionalParameters != null && mPositionalParameters.length >= 1) ? 
                                                                          mPositionalParameters[0] : 
                                                                          "";
  }


  // get information to enable reasonable parsing

  /**
   * Start parsing a new string.
   */
  public void reset(String aString)
  {
    mStart = 0;
    mLen = aString.length();
    mString = aString;
  }


  /**
   * @return true if there is nothing left to parse
   */
  public boolean done()
  {
    // This throws NullPointerException on mString only if it was set to null; before reset it
    // compares against an empty string, so it is true.
    return (mStart == mString.length());
  }


  /**
   * @return the plain text up to the next directive
   */
  public String getNextText()
  {
    int    pos   = -1;
    String  text = "";

    pos = StringUtils.indexOfEsc(mString, '{', mStart);
    if (pos == -1)
    {
      if (mStart == mLen)
      {
        mStart = mLen;
        return text;
      }
      pos = mLen;
    }

    text        = mString.substring(mStart, pos);
    mStart      = pos;
    return text;
  }

  
  /**
   * @return the next directive such as "{0}", or null if there is none
   */
  public String getNextDirective()
  {
    int    pos  = -1;
    int    end  = -1;
    int    ofs    = -1;
    int    len  = mString.length();
    String  directive = "";

    pos = StringUtils.indexOfEsc(mString, '{', mStart);
    // This peeks at pos + 1, so a '{' as the last character throws
    // StringIndexOutOfBoundsException.
    if (pos > -1 && mString.charAt(pos + 1) != '.')
    {
      ofs = 1;
    }
    end = -1;
    // When the brace is followed by '.', ofs stays -1, so the bounds test is always met for that
    // brace.
    if (pos > -1 && ( (pos + ofs) < len))
    {
      pos      =  pos + 1;
      end      =  StringUtils.indexOfEsc(mString, '}', pos);
    }

    if (end > -1)
    {
      directive = mString.substring(pos, end);
      mStart    = end + 1;
    }
    else
    {
      // With no closing brace, the rest of the string is consumed, so done() becomes true.
      mStart    = mString.length();
      // no complete directive left
      directive = null;
    }
    return directive;
  }
  
  
  /**
   * @return the formatter portion of the directive (everything after "{2 ").
   */
  public String getJustFormatter(String aString, int aSeparator)
  {
    String formatter = "";

    if (aSeparator > -1)
    {
	  // The formatter is everything after the separator; for "2 formatter" with separator 1 it is
	  // "formatter".
	  formatter = aString.substring(aSeparator+1);
    }
    return formatter;
  }

  
  /**
   * @return the directive portion of the directive (everything up to the first space - 
   * so "{2 formatter}" becomes "2")
   */
  public String getJustDirective(String aString, int aSeparator)
  {
    String directive = aString;

    if (aSeparator > -1)
    {
	  directive = aString.substring(0,aSeparator);
    }
    return directive;
  }
  
  
  /**
   * Self test, printing any mismatch to the console.
   */
  private void test()
  {
    String  message   = "this is a message {1} contains {2 formatter} text elements.";
    String  result;
    String  directive;
    String  formatter;

    this.reset(message);
    if (!(result = this.getNextText()).equals("this is a message "))
    {
      System.out.println("whoops "+result+" is wrong!");
    }
    if (!("1".equals(result = this.getNextDirective())))
    {
      System.out.println("whoops "+result+" is wrong!");
    }
    if (!((directive = this.getJustDirective(result, result.indexOf(" "))).equals("1")))
    {
      System.out.println("whoops "+result+" is wrong, found "+directive+"!");
    }
    if (!((formatter = this.getJustFormatter(result, result.indexOf(" "))).equals("")))
    {
      System.out.println("whoops "+result+" is wrong, found "+formatter+"!");
    }
    if (!(result = this.getNextText()).equals(" contains "))
    {
      System.out.println("whoops "+result+" is wrong!");
    }
    if (!("2 formatter".equals(result = this.getNextDirective())))
    {
      System.out.println("whoops "+result+" is wrong!");
    }
    if (!((directive = this.getJustDirective(result, result.indexOf(" "))).equals("2")))
    {
      System.out.println("whoops "+result+" is wrong, found "+directive+"!");
    }
    if (!((formatter = this.getJustFormatter(result, result.indexOf(" "))).equals("formatter")))
    {
      System.out.println("whoops "+result+" is wrong, found "+formatter+"!");
    }

    if (this.done())
    {
      System.out.println("whoops - state of 'done!' is wrong!");
    }
    if (!(result = this.getNextText()).equals(" text elements."))
    {
      System.out.println("whoops "+result+" is wrong!");
    }
    if (!this.done())
    {
      System.out.println("whoops - state of 'done!' is wrong!");
    }
    if (!(result = this.getNextText()).equals(""))
    {
      System.out.println("whoops "+result+" is wrong!");
    }
    if (!this.done())
    {
      System.out.println("whoops - state of 'done!' is wrong!");
    }

    String[]  answers = new String[]
              {
      "this is a message ",
      "1", "1", "",
      " contains ",
      "2 formatter", "2", "formatter",
      " text elements."
                };
    int    idx      = 0;
    this.reset(message);
    // Answers come in groups of four: text, then the directive, its number and its formatter; idx
    // therefore advances by 4.
    do {
      if (!(result = this.getNextText()).equals(answers[idx]))
      {
        System.out.println("whoops "+result+" is wrong!");
      }
      if (!this.done())
      {
        if (!answers[idx+1].equals((result = this.getNextDirective())))
        {
          System.out.println("whoops "+result+" is wrong!");
        }
        // getNextDirective returns null when no directive is complete, so this line would then
        // throw NullPointerException.
        if (result.length() > 0)
        {
          int pos = result.indexOf(" ");
          if (!((directive = this.getJustDirective(result, pos)).equals(answers[idx+2])))
          {
            System.out.println("whoops "+result+" is wrong, found "+directive+"!");
          }
          if (!((formatter = this.getJustFormatter(result, pos)).equals(answers[idx+3])))
          {
            System.out.println("whoops "+result+" is wrong, found "+formatter+"!");
          }
        }
      }
      idx = idx + 4;
    } while (!this.done());
  }


  /**
   * Runs the self test.
   */
  public static void main(String[] aArg)
  {
    PositionalParameters pp  = new PositionalParameters("\t");

    pp.test();
  }

}
