/*
 * Splits an IBM 1.4.2 verbose GC log, read from a file or a Reader, into typed tokens:
 * punctuation, fixed keywords, integers, timestamps, identifiers and newlines. Control runs
 * through nextToken, which peeks ahead through the CharBuffer to choose a token kind, then
 * consumes that kind's characters. It returns an IBM142Token taken from a pool and stamped with
 * the line and position where the token starts. Each instance owns its own buffer, pool and date
 * format, so the read position is state shared by all the private helpers: each one peeks with la
 * before it consumes. Callers hand tokens back through recycleToken and close the input with
 * cleanup.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.gc.CharBuffer;
import com.lanritec.belvarex.util.gc.GCTokenizer;
import com.lanritec.belvarex.util.gc.ObjectPool;
import com.lanritec.belvarex.util.gc.Token;
import com.lanritec.belvarex.util.gc.sun.SunGCTokenizer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This implementation analyzes IBM 1.4.2 verbose GC log.
 * 
 */
public class IBM142GCTokenizer implements GCTokenizer, IBM142TokenTypes
{
	public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: IBM142GCTokenizer.java,v 1.2 2007/02/05 17:47:47 devuser Exp $");

	private static final LogHelper oLog = new LogHelper(SunGCTokenizer.class);

	/**
	 * The pattern is 24 characters long, and that is exactly how many characters isDate peeks at
	 * and parseDate consumes.
	 */
	private static final String mDateFormatString = "EEE MMM dd HH:mm:ss yyyy";
	private Reader mInput;
	private CharBuffer mBuffer;
	private ObjectPool mTokenPool;
	/**
	 * Built with Locale.ENGLISH so that weekday and month abbreviations parse under any default
	 * locale; SimpleDateFormat is not thread-safe, so each tokenizer keeps its own.
	 */
	private SimpleDateFormat mDateFormat;

	/**
	 * Creates a tokenizer reading the given file.
	 */
	public IBM142GCTokenizer(String aFilename) throws FileNotFoundException, IOException
	{
		super();
		// FileReader throws FileNotFoundException for a missing file, before any field is
		// assigned.
		mInput = new BufferedReader(new FileReader(aFilename));
		// The deepest lookahead in this class is la(24) in isDate; match peeks one character past
		// a keyword, so la(11) for the ten-letter keywords.
		mBuffer = new CharBuffer(mInput, 25);
		mTokenPool = new ObjectPool(IBM142Token.class);
		mDateFormat = new SimpleDateFormat(mDateFormatString, Locale.ENGLISH);
	}

	public IBM142GCTokenizer(Reader aReader) throws IOException
	{
		super();
		mInput = new BufferedReader(aReader);
		mBuffer = new CharBuffer(mInput, 25);
		mTokenPool = new ObjectPool(IBM142Token.class);
		mDateFormat = new SimpleDateFormat(mDateFormatString, Locale.ENGLISH);
	}

	/**
	 * Closes the underlying reader and logs any failure instead of rethrowing it, so callers need
	 * no exception handling here.
	 */
	public void cleanup()
	{
		try
		{
			mInput.close();
		}
		catch (Exception e)
		{
			oLog.error("Error occurred while closing reader.",e);
		}
	}

	/**
	 * Takes its line and position from the buffer's current state, so it has to be called before
	 * the characters are consumed.
	 */
	private IBM142Token getToken(int type, String text)
	{
		return getToken(type, text, mBuffer.getLineNo(), mBuffer.getCharPos());
	}

	/**
	 * The pooled object may have been used before; set fills in its type, text, line and position
	 * for this use.
	 */
	private IBM142Token getToken(int type, String text, int lineNo, int pos)
	{
		IBM142Token t = (IBM142Token) mTokenPool.getObject();
		t.set(type, text, lineNo, pos);
		return t;
	}

	private int la(int i) throws IOException
	{
		return mBuffer.la(i);
	}

	/**
	 * Tokens come from the pool in getToken; returning one here lets a later call reuse it, so a
	 * caller must not keep using a token after returning it.
	 */
	public void recycleToken(Token t)
	{
		mTokenPool.returnObject(t);
	}

	/**
	 * Only peeks and never consumes; the caller consumes the string's length. With input "marked",
	 * "mark" matches the first four characters, but la(5) is 'e', so the result is false and the
	 * word becomes an identifier. A digit or '(' after the word does not block a match, so "AF12"
	 * yields AF and then INTEGER.
	 */
	private boolean match(String string) throws IOException
	{
		boolean eliminated = false; //signifies if token was eliminated
		for (int i = 0; i < string.length(); i++)
		{
			if ((char) la(i + 1) != string.charAt(i))
			{
				eliminated = true;
				break;
			}
		}
		if (!eliminated && !Character.isLetter((char) la(string.length() + 1)) && (char) la(string.length() + 1) != '-')
		{//matches only if the string is not followed by a letter or '-',
			//since identifiers can contain letters and -'s
			return true;
		}

		return false;
	}

	/**
	 * Returns null once la(1) reports end of input (-1). The loop only repeats for characters that
	 * produce no token.
	 */
	public Token nextToken() throws IOException
	{
		IBM142Token result = null;
		while (result == null && la(1) != -1)
		{
			// Only the space is skipped here; tabs, carriage returns and other stray characters
			// fall through to the last branch, so "\r\n" yields a single NEWLINE token.
			if (la(1) == ' ')
			{
				mBuffer.consume();
			}
			else if(la(1) == '\n')
			{
				// The position is captured before consume, so the token points at its own first
				// character.
				result = getToken(NEWLINE, "\n", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '<')
			{
				result = getToken(LT, "<", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '>')
			{
				result = getToken(GT, ">", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '[')
			{
				result = getToken(LSQRBRACE, "[", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == ']')
			{
				result = getToken(RSQRBRACE, "]", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '(')
			{
				result = getToken(LPAREN, "(", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == ')')
			{
				result = getToken(RPAREN, ")", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '/')
			{
				result = getToken(SLASH, "/", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == ',')
			{
				result = getToken(COMMA, ",", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == ':')
			{
				result = getToken(COLON, ":", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '.')
			{
				result = getToken(PERIOD, ".", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '=')
			{
				result = getToken(EQ, "=", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '%')
			{
				result = getToken(PERCENT, "%", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (la(1) == '+')
			{
				result = getToken(PLUS, "+", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume();
			}
			else if (match("AF"))
			{
				result = getToken(AF, "AF", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(2);
			}
			else if (match("GC"))
			{
				result = getToken(GC, "GC", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(2);
			}
			else if (match("ms"))
			{
				result = getToken(MS, "ms", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(2);
			}
			else if (match("in"))
			{
				result = getToken(IN, "in", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(2);
			}
			else if (match("need"))
			{
				result = getToken(NEED, "need", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(4);
			}
			else if (match("bytes") || match("Bytes"))
			{
				result = getToken(BYTES, "bytes", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (match("action"))
			{
				result = getToken(ACTION, "action", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(6);
			}
			else if (match("mark"))
			{
				result = getToken(MARK, "mark", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(4);
			}
			else if (match("JVMST"))
			{
				result = getToken(JVMST, "JVMST", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (match("JVMDG"))
			{
				result = getToken(JVMDG, "JVMDG", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (match("sweep"))
			{
				result = getToken(SWEEP, "sweep", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (match("compact"))
			{
				result = getToken(COMPACT, "compact", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(7);
			}
			else if (match("freed"))
			{
				result = getToken(FREED, "freed", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (match("Allocation") || match("allocation"))
			{
				result = getToken(ALLOCATION, "allocation", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(10);
			}
			else if (match("Failure") || match("failure"))
			{
				result = getToken(FAILURE, "failure", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(7);
			}
			else if (match("managing"))
			{
				result = getToken(MNG, "managing", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(8);
			}
			else if (match("cycle"))
			{
				result = getToken(CYCLE, "cycle", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (match("started"))
			{
				result = getToken(STARTED, "started", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(7);
			}
			else if (match("completed"))
			{
				result = getToken(COMPLETED, "completed", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(9);
			}
			else if (match("soft"))
			{
				result = getToken(SOFT, "soft", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(4);
			}
			else if (match("weak"))
			{
				result = getToken(WEAK, "weak", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(4);
			}
			else if (match("final"))
			{
				result = getToken(FINAL, "final", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (match("phantom"))
			{
				result = getToken(PHANTOM, "phantom", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(7);
			}
			else if (match("refs"))
			{
				result = getToken(REFS, "refs", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(4);
			}
			else if (match("freeing"))
			{
				result = getToken(FREEING, "freeing", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(7);
			}
			else if (match("class"))
			{
				result = getToken(CLASS, "class", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (match("CON"))
			{
				result = getToken(CON, "CON", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(3);
			}
			else if (match("CONCURRENT") || match("Concurrent"))
			{
				result = getToken(CONCURRENT, "Concurrent", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(10);
			}
			else if (match("Traced"))
			{
				result = getToken(TRACED, "Traced", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(6);
			}
			else if (match("Foreground"))
			{
				result = getToken(FOREGROUND, "foreground", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(10);
			}
			else if (match("Background"))
			{
				result = getToken(BACKGROUND, "background", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(10);
			}
			else if (match("state"))
			{
				// "state" is reported as a CLASS token
				result = getToken(CLASS, "CLASS", mBuffer.getLineNo(), mBuffer.getCharPos());
				mBuffer.consume(5);
			}
			else if (isInteger())
			{
				result = parseInteger();
			}
			else if (isDate())
			{
				result = parseDate();
			}
			else if (isIdentifier())
			{
				result = parseIdentifier();
			}
			else
			{
				// unrecognized characters are skipped
				mBuffer.consume();
			}
		}
		return result;
	}

	private boolean isDate() throws IOException
	{
		StringBuffer sb = new StringBuffer(mDateFormatString.length());
		for (int i = 0; i < mDateFormatString.length(); i++)
		{
			sb.append((char) la(i + 1));
		}
		try
		{
			mDateFormat.parse(sb.toString());
			return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Consumes exactly 24 characters without checking them, relying on isDate having accepted the
	 * same text just before.
	 */
	private IBM142Token parseDate() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		IBM142Token t = null;
		int lineNo = mBuffer.getLineNo();
		int charPos = mBuffer.getCharPos();
			
		for (int i = 0; i < mDateFormatString.length(); i++)
		{
			sb.append((char)mBuffer.consume());
		}
		t = getToken(DATE, sb.toString(), lineNo, charPos);
		return t;
	}

	private boolean isInteger() throws IOException
	{
		if (Character.isDigit((char) la(1)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the longest run of digits and keeps it as text, so large values cannot overflow here.
	 * "12.5" becomes INTEGER "12", PERIOD, INTEGER "5".
	 */
	private IBM142Token parseInteger() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		IBM142Token t = null;
		int lineNo = mBuffer.getLineNo();
		int charPos = mBuffer.getCharPos();
		while (Character.isDigit((char) la(1)))
		{
			sb.append((char)mBuffer.consume());
		}
		t = getToken(INTEGER, sb.toString(), lineNo, charPos);
		return t;
	}
	private boolean isIdentifier() throws IOException
	{
		if (Character.isLetter((char) la(1)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Starts at a letter, as isIdentifier guarantees, and continues over letters and '-'. A digit
	 * ends it, so "abc-def9" gives IDENTIFIER "abc-def" followed by INTEGER "9".
	 */
	private IBM142Token parseIdentifier() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		IBM142Token t = null;
		int lineNo = mBuffer.getLineNo();
		int charPos = mBuffer.getCharPos();
		while (Character.isLetter((char) la(1))|| la(1) == '-')
		{
			sb.append((char)mBuffer.consume());
		}
		t = getToken(IDENTIFIER, sb.toString(), lineNo, charPos);
		return t;
	}
}
