/*
 * Splits verbose garbage-collection log text into tokens whose types are the IBM142TokenTypes
 * codes. Characters come through a CharBuffer with lookahead. nextToken peeks at the next
 * characters and takes the first rule that fits: single punctuation, a whole-word keyword, an
 * integer, a fixed-layout date, then an identifier. It consumes exactly what that token covers.
 * Token objects are drawn from an ObjectPool and given back through recycleToken. cleanup closes
 * the reader once tokenizing is finished.
 */
package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.exec.internal.util.gc.CharBuffer;
import com.lanritec.belvarex.exec.internal.util.gc.GCTokenizer;
import com.lanritec.belvarex.exec.internal.util.gc.ObjectPool;
import com.lanritec.belvarex.exec.internal.util.gc.Token;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class IBM142GCTokenizer implements GCTokenizer,IBM142TokenTypes
{
  public static final String COPYRIGHT
    = "Copyright (c) 2007  Acme Software Ltd.";
  public static final String VERSION
    = ModuleVersion.register ( "$Id: IBM142GCTokenizer.java 0 2019-10-10 14:59:04Z - $");

  private static final LogHelper oLog = new LogHelper(IBM142GCTokenizer.class);

  /**
   * Layout of a date token: weekday and month names, day, time and four-digit year, 24 characters
   * in all; isDate peeks exactly that many characters and parseDate consumes exactly that many.
   */
  private static final String mDateFormatString = "EEE MMM dd HH:mm:ss yyyy";

  private Reader mInput;
  private CharBuffer mBuffer;
  private ObjectPool mTokenPool;
  /**
   * One SimpleDateFormat is shared by every isDate call, and SimpleDateFormat is not thread-safe,
   * so one tokenizer instance should be driven by a single thread.
   */
  private SimpleDateFormat mDateFormat;


  /**
   * FileReader uses the platform default charset; a missing file throws before the buffer, pool or
   * date format are created.
   */
  public IBM142GCTokenizer(String aFilename) throws FileNotFoundException,IOException
  {
    mInput = new BufferedReader(new FileReader(aFilename));
    mBuffer = new CharBuffer(mInput,25);
    mTokenPool = new ObjectPool(IBM142Token.class);
    mDateFormat = new SimpleDateFormat(mDateFormatString, Locale.ENGLISH);
  }


  /**
   * The given reader is wrapped in a BufferedReader even if it is already buffered, so cleanup
   * closing the wrapper also closes the caller's reader.
   */
  public IBM142GCTokenizer(Reader aReader) throws IOException
  {
    mInput = new BufferedReader(aReader);
    mBuffer = new CharBuffer(mInput,25);
    mTokenPool = new ObjectPool(IBM142Token.class);
    mDateFormat = new SimpleDateFormat(mDateFormatString, Locale.ENGLISH);
  }

  /**
   * Closing the BufferedReader closes the file or reader beneath it; any failure is logged rather
   * than thrown, so calling this from a finally block cannot replace an exception already in
   * flight.
   */
  public void cleanup()
  {
    try
    {
      mInput.close();
    }
    catch ( Exception e )
    {
      oLog.error("Error occurred while closing reader.", e);
    }
  }

  /**
   * Stamps the buffer's current line and column, so it has to be called before the token's
   * characters are consumed or the position will point past them.
   */
  private IBM142Token getToken(int type, String text)
  {
    return getToken(type,text,mBuffer.getLineNo(),mBuffer.getCharPos());
  }

  private IBM142Token getToken(int type, String text,int lineNo,int pos)
  {
    // The cast holds because both constructors build the pool for IBM142Token; set fills type,
    // text and position on whichever instance the pool hands out.
    IBM142Token t = (IBM142Token)mTokenPool.getObject();
    t.set(type,text,lineNo,pos);
    return t;
  }

  private int la(int i) throws IOException { return mBuffer.la(i); }

  /**
   * Hands a token back to the pool that getToken draws from; a caller should not keep reading a
   * token after returning it.
   */
  public void recycleToken(Token t)
  {
    mTokenPool.returnObject(t);
  }

  // True if the lookahead starts with the given word and the word is not
  // followed by a letter or '-'
  private boolean match(String string) throws IOException
  {
    // Compares the word with lookahead positions 1 to n and stops at the first mismatch. Example:
    // at "initial", match("in") finds 'i' and 'n' equal, but position 3 holds the letter 'i', so
    // it fails and the word later becomes one IDENTIFIER.
    boolean eliminated = false;
    for (int i=0;i<string.length();i++)
    {
      if ((char)la(i+1)!=string.charAt(i))
      {
        eliminated=true;
        break;
      }
    }
    // The '-' check keeps hyphenated words whole: at "GC-cycle", match("GC") fails on the '-', and
    // parseIdentifier then takes all of "GC-cycle" as one IDENTIFIER.
    if (eliminated)
      return false;
    else
      return
        (!Character.isLetter((char)la(string.length()+1)))
        &&
        ((char)la(string.length()+1))!='-'
        ;
  }


  /**
   * Returns the next token, or null once la(1) gives -1. Each pass through the loop either skips
   * one character or builds one token, and the loop repeats only while nothing has been built.
   * Spaces are skipped, and the final else silently drops any character no rule accepts, such as
   * tabs, carriage returns or a stray '-'.
   */
  public Token nextToken() throws IOException
  {
    IBM142Token result = null;
    while (result==null && la(1)!=-1)
    {
      if (la(1)==' ')
      {
        mBuffer.consume();
      }
      else if (la(1)=='\n')
      {
        // Unlike a space, a newline becomes a token, so line ends stay visible in the token
        // stream.
        result = getToken(NEWLINE,"\n",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='<')
      {
        result = getToken(LT,"<",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='>')
      {
        result = getToken(GT,">",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='[')
      {
        result = getToken(LSQRBRACE,"[",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)==']')
      {
        result = getToken(RSQRBRACE,"]",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='(')
      {
        result = getToken(LPAREN,"(",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)==')')
      {
        result = getToken(RPAREN,")",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='/')
      {
        result = getToken(SLASH,"/",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)==',')
      {
        result = getToken(COMMA,",",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)==':')
      {
        result = getToken(COLON,":",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='.')
      {
        result = getToken(PERIOD,".",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='=')
      {
        result = getToken(EQ,"=",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='%')
      {
        result = getToken(PERCENT,"%",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (la(1)=='+')
      {
        result = getToken(PLUS,"+",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume();
      }
      else if (match("AF"))
      {
        // Keywords are tried in this order after the punctuation. Each branch emits a fixed text
        // and consumes exactly its word's length, so the consume count must be changed along with
        // the word.
        result = getToken(AF,"AF",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(2);
      }
      else if (match("GC"))
      {
        result = getToken(GC,"GC",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(2);
      }
      else if (match("ms"))
      {
        result = getToken(MS,"ms",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(2);
      }
      else if (match("in"))
      {
        result = getToken(IN,"in",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(2);
      }
      else if (match("need"))
      {
        result = getToken(NEED,"need",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(4);
      }
      else if (match("bytes")||match("Bytes"))
      {
        // Both spellings produce the lower-case text "bytes". allocation, failure and Concurrent
        // are folded the same way below. Foreground and Background match only the capitalised form
        // but emit lower-case text.
        result = getToken(BYTES,"bytes",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (match("action"))
      {
        result = getToken(ACTION,"action",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(6);
      }
      else if (match("mark"))
      {
        result = getToken(MARK,"mark",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(4);
      }
      else if (match("JVMST"))
      {
        result = getToken(JVMST,"JVMST",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (match("JVMDG"))
      {
        result = getToken(JVMDG,"JVMDG",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (match("sweep"))
      {
        result = getToken(SWEEP,"sweep",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (match("compact"))
      {
        result = getToken(COMPACT,"compact",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(7);
      }
      else if (match("freed"))
      {
        result = getToken(FREED,"freed",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (match("Allocation")||match("allocation"))
      {
        result = getToken(ALLOCATION,"allocation",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(10);
      }
      else if (match("Failure")||match("failure"))
      {
        result = getToken(FAILURE,"failure",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(7);
      }
      else if (match("managing"))
      {
        result = getToken(MNG,"managing",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(8);
      }
      else if (match("cycle"))
      {
        result = getToken(CYCLE,"cycle",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (match("started"))
      {
        result = getToken(STARTED,"started",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(7);
      }
      else if (match("completed"))
      {
        result = getToken(COMPLETED,"completed",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(9);
      }
      else if (match("soft"))
      {
        result = getToken(SOFT,"soft",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(4);
      }
      else if (match("weak"))
      {
        result = getToken(WEAK,"weak",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(4);
      }
      else if (match("final"))
      {
        result = getToken(FINAL,"final",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (match("phantom"))
      {
        result = getToken(PHANTOM,"phantom",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(7);
      }
      else if (match("refs"))
      {
        result = getToken(REFS,"refs",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(4);
      }
      else if (match("freeing"))
      {
        result = getToken(FREEING,"freeing",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(7);
      }
      else if (match("class"))
      {
        result = getToken(CLASS,"class",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (match("CON"))
      {
        // This test runs before "CONCURRENT", but match requires a non-letter after the word. The
        // fourth character of "CONCURRENT" is a letter, so only a standalone CON takes this
        // branch.
        result = getToken(CON,"CON",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(3);
      }
      else if (match("CONCURRENT")||match("Concurrent"))
      {
        result = getToken(CONCURRENT,"Concurrent",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(10);
      }
      else if (match("Traced"))
      {
        result = getToken(TRACED,"Traced",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(6);
      }
      else if (match("Foreground"))
      {
        result = getToken(FOREGROUND,"foreground",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(10);
      }
      else if (match("Background"))
      {
        result = getToken(BACKGROUND,"background",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(10);
      }
      else if (match("state"))
      {
        result = getToken(CLASS,"CLASS",mBuffer.getLineNo(),mBuffer.getCharPos());
        mBuffer.consume(5);
      }
      else if (isInteger())
      {
        // Integers are tried before dates and identifiers. "1.5" comes out as INTEGER, PERIOD,
        // INTEGER, and a leading '-' is dropped, so integer tokens never carry a sign.
        result = parseInteger();
      }
      else if (isDate())
      {
        // The date test has to come before the identifier test, since a date starts with a weekday
        // name that isIdentifier would otherwise take as a plain word.
        result = parseDate();
      }
      else if (isIdentifier())
      {
        result = parseIdentifier();
      }
      else mBuffer.consume();
    }
    return result;
  }


  /**
   * Copies the next 24 lookahead characters without consuming them and parses them with the
   * English-locale format; any exception means the text is not a date. This runs for every
   * letter-led word that no keyword matched.
   */
  private boolean isDate() throws IOException
  {
    StringBuilder sb = new StringBuilder(mDateFormatString.length());
    for (int i=0;i<mDateFormatString.length();i++)
    {
      sb.append((char)la(i+1));
    }
    try
    {
      mDateFormat.parse(sb.toString());
      return true;
    }
    catch (Exception e)
    {}
    return false;
  }


  /**
   * Consumes as many characters as the format string has, relying on isDate having just accepted
   * them; line and column are read first so the token points at the weekday.
   */
  private IBM142Token parseDate() throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int lineNo = mBuffer.getLineNo();
    int charPos = mBuffer.getCharPos();
    for (int i=0;i<mDateFormatString.length();i++)
    {
      sb.append((char)mBuffer.consume());
    }
    IBM142Token t = getToken(DATE,sb.toString(),lineNo,charPos);
    return t;
  }

  private boolean isInteger() throws IOException
  {
    if (Character.isDigit((char)la(1)))
    {
      return true;
    }
    return false;
  }

  /**
   * Takes a maximal run of decimal digits and keeps it as text, so a value too large for int or
   * long is not rejected here.
   */
  private IBM142Token parseInteger() throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int lineNo = mBuffer.getLineNo();
    int charPos = mBuffer.getCharPos();
    while (Character.isDigit((char)la(1)))
    {
      sb.append((char)mBuffer.consume());
    }
    IBM142Token t = getToken(INTEGER,sb.toString(),lineNo,charPos);
    return t;
  }

  private boolean isIdentifier() throws IOException
  {
    if (Character.isLetter((char)la(1)))
    {
      return true;
    }
    return false;
  }

  /**
   * Takes letters and hyphens but no digits, so "abc-def" is one IDENTIFIER, while "abc1" becomes
   * IDENTIFIER "abc" followed by INTEGER "1" on the next call.
   */
  private IBM142Token parseIdentifier() throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int lineNo = mBuffer.getLineNo();
    int charPos = mBuffer.getCharPos();
    while (Character.isLetter((char)la(1))||la(1)=='-')
    {
      sb.append((char)mBuffer.consume());
    }
    IBM142Token t = getToken(IDENTIFIER,sb.toString(),lineNo,charPos);
    return t;
  }

}
