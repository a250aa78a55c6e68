package com.lanritec.belvarex.exec.internal.util.gc.jrockit;

import com.lanritec.belvarex.exec.internal.util.gc.CharBuffer;
import com.lanritec.belvarex.exec.internal.util.gc.GCTokenizer;
import com.lanritec.belvarex.exec.internal.util.gc.ObjectPool;
import com.lanritec.belvarex.exec.internal.util.gc.Token;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hand-written scanner turning a JRockit verbose GC log into pooled JRockitGCTokens; the order of
 * tests in nextToken decides which token type wins.
 */
public class JRockitGCTokenizer implements GCTokenizer, JRockitGCTokenTypes
{
	public static final String COPYRIGHT =	"Copyright (c) 2008  Example Software Corp." ;

	public static final String VERSION = ModuleVersion.register("$Id: JRockitGCTokenizer.java 0 2019-10-10 14:59:04Z - $");

	private static final LogHelper oLog = new LogHelper(JRockitGCTokenizer.class);
	

	private Reader mInput;
	private CharBuffer mBuffer;
	private ObjectPool mTokenPool;
	private SimpleDateFormat mDF = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
	/**
	 * Length of text formatted by mDF, e.g. "Thu Oct 10 14:59:04 2019" is 24 characters.
	 */
	private int mDFLength = 24;

	/**
	 *  Constructor for the JRockitGCTokenizer object
	 *
	 *@param  filename                    the verbose gc log file
	 *@exception  IOException  Description of the Exception
	 */
	public JRockitGCTokenizer(String filename) throws IOException
	{
		mInput = new BufferedReader(new FileReader(filename));
		// Lookahead capacity of 25 covers the 24-character date check plus one; longer peeks would
		// need a larger buffer.
		mBuffer = new CharBuffer(mInput, 25);
		mTokenPool = new ObjectPool(JRockitGCToken.class);
	}


	/**
	 *  Constructor for the JRockitGCTokenizer object
	 *
	 *@param  aReader                     the verbose gc log
	 *@exception  IOException  Description of the Exception
	 */
	public JRockitGCTokenizer(Reader aReader) throws IOException
	{
		mInput = new BufferedReader(aReader);
		mBuffer = new CharBuffer(mInput, 25);
		mTokenPool = new ObjectPool(JRockitGCToken.class);
	}


	@Override
    public void cleanup()
	{
		try
		{
			mInput.close();
		}
		catch (Exception e)
		{
			oLog.error("Error occurred while closing reader.", e);
		}
	}


	/**
	 *  Peeks ahead in the buffered input without consuming; la(1) is the next character.
	 *
	 *@param  i                           the lookahead position
	 *@return                             the character, or -1 at end of input
	 *@exception  IOException  Description of the Exception
	 */
	private int la(int i) throws IOException
	{
		return mBuffer.la(i);

	}


	/**
	 *  Checks whether the input starts with the given word, not followed by a letter or '-'.
	 *
	 *@param  string                      the word to match
	 *@return                             true if the word matches
	 *@exception  IOException  Description of the Exception
	 */
	private boolean match(String string) throws IOException
	{
		boolean eliminated = false;
		for (int i = 0; i < string.length(); i++)
		{
			if (la(i + 1) != (int) string.charAt(i))
			{
				eliminated = true;
				break;
			}
		}
		if (!eliminated
				&&
				(!Character.isLetter((char) la(string.length() + 1))
				&&
				la(string.length() + 1) != '-'))
		{
			return true;
		}
		return false;
	}

	/**
	 * We're done with the token; send it back here for reuse, rather than relying
	 * on the Garbage Collector.
	 *
	 * @param t the token to reuse
	 **/
	@Override
    public void recycleToken(Token t)
	{
		mTokenPool.returnObject(t);
	}

	/**
	 *  Checks whether the input starts with a number containing a decimal point.
	 *
	 *@return                             true if a double follows
	 *@exception  IOException  Description of the Exception
	 */
	private boolean isDouble() throws IOException
	{
		boolean bFoundPeriod = false;
		boolean bEncounteredNonDouble = false;
		int k = 1;// offset into buffer array
        if (!Character.isDigit((char) la(k)))
        {
            return false;
        }

		// scan digits and periods until something else is seen
		while (!(bFoundPeriod && bEncounteredNonDouble))
		{
			char c = (char) la(k);
			if (c == '.')
			{
				bFoundPeriod = true;
			}
			else
			{
				if (Character.isDigit(c)){ }
				else
				{
					return bFoundPeriod;
				}
			}
			k++;
		}
		return false;
	}


	private boolean isInteger() throws IOException
	{
		if (Character.isDigit((char) la(1)))
		{
			return true;
		}
		return false;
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
	 *  Reads a word of letters and dashes.
	 *
	 *@return                             the identifier token
	 *@exception  IOException  Description of the Exception
	 */
	private Token identifier() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int lineNo = mBuffer.getLineNo();
		int charPos = mBuffer.getCharPos();
		// Dashes are kept inside identifiers, so "old-collection" is one token.
		while (Character.isLetter((char) la(1)) || la(1) == '-')
		{
			sb.append((char) mBuffer.consume());
		}
		Token t = getToken(JRockitGCTokenTypes.IDENTIFIER, sb.toString(), lineNo, charPos);
		return t;
	}


	private Token readDoubleToken() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int lineNo = mBuffer.getLineNo();
		int charPos = mBuffer.getCharPos();
		// Accepts several periods, e.g. "1.2.3"; parsing that text later as a double would fail.
		while (Character.isDigit((char) la(1)) || la(1) == '.')
		{
			sb.append((char) mBuffer.consume());
		}
		Token t = getToken(JRockitGCTokenTypes.DOUBLE, sb.toString(), lineNo, charPos);
		return t;
	}


	private Token readIntegerToken() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int lineNo = mBuffer.getLineNo();
		int charPos = mBuffer.getCharPos();
		while (Character.isDigit((char) la(1)))
		{
			sb.append((char) mBuffer.consume());
		}
		Token t = getToken(JRockitGCTokenTypes.INTEGER, sb.toString(), lineNo, charPos);
		return t;
	}


	/**
	 *  Gets a pooled token at the current buffer position.
	 *
	 *@param  type                        the token type
	 *@param  text                        the token text
	 *@return                             The token value
	 */
	private Token getToken(int type, String text)
	{
		return getToken(type, text, mBuffer.getLineNo(), mBuffer.getCharPos());
	}

	private Token getToken(int type, String text, int lineNo, int pos)
	{
		// Tokens come from a pool, so callers should hand them back through recycleToken.
		Token t = (Token) mTokenPool.getObject();
		t.set(type, text, lineNo, pos);
		return t;
	}


	/**
	 *  Returns the next token in the input stream, or null if no more tokens are available.
	 *
	 *@return                             The "nextToken" value
	 *@exception  IOException  Description of the Exception
	 */
	@Override
    public Token nextToken() throws IOException
	{
		Token result = null;
		while (la(1) != -1 && result == null)
		{
			// Skips any run of spaces, then falls through to the checks below in the
			// same pass.
			while (la(1) == ' ')
			{
				mBuffer.consume();
			}

			if (la(1) == '(')
			{
				result = getToken(LPAREN, "(");
				mBuffer.consume();
				continue;
			}
			if (la(1) == ')')
			{
				result = getToken(RPAREN, ")");
				mBuffer.consume();
				continue;
			}
			if (la(1) == '[')
			{
				result = getToken(LSQBR, "[");
				mBuffer.consume();
				continue;
			}
			if (la(1) == ']')
			{
				result = getToken(RSQBR, "]");
				mBuffer.consume();
				continue;
			}

			if (la(1) == ',')
			{
				result = getToken(COMMA, ",");
				mBuffer.consume();
				continue;
			}

			if (la(1) == ':')
			{
				result = getToken(COLON, ":");
				mBuffer.consume();
				continue;
			}
			
			// Must come before the DASH check, or "->" would become DASH then UNKNOWN.
			if (la(1) == '-' && la(2) == '>')
			{
				result = getToken(ARROW, "->");
				mBuffer.consume(2);
				continue;
			}

			// A '\r' is not handled here and becomes an UNKNOWN token.
			if (la(1) == '\n')
			{
				result = getToken(NEWLINE, "\\n");
				mBuffer.consume();
				continue;
			}

			if (la(1) == '-')
			{
				result = getToken(DASH, "-");
				mBuffer.consume();
				continue;
			}

			// Never reached while the loop requires la(1) != -1, so no EOF token is produced;
			// nextToken returns null at end of input.
			if (la(1) == -1)
			{
				result = getToken(EOF, "<EOF>");
				mBuffer.consume();
				continue;
			}

			if(match("ms"))
			{
				result = getToken(MS, "ms");
				mBuffer.consume(2);
				continue;
			}

			if(match("GC"))
			{
				result = getToken(GC, "GC");
				mBuffer.consume(2);
				continue;
			}

			// Must come before the identifier check, or "nursery" would be read as an IDENTIFIER.
			if(match("nursery GC"))
			{
				result = getToken(NURSERY_GC, "nursery GC");
				mBuffer.consume("nursery GC".length());
				continue;
			}
			
			if(match("memory"))
			{
				result = getToken(MEMORY, "memory");
				mBuffer.consume(6);
				continue;
			}

			// Any 'K' becomes a K token, even at the start of a word.
			if(la(1) == 'K'){
			    result = getToken(K,"K");
			    mBuffer.consume();
			    continue;
			}
			
			// Checked before numbers, since a date line starts with letters and contains digits.
			if (isLocalDate())
			{
				result = readLocalDate();
				continue;
			}
			// Double is tried before integer because both begin with a digit.
			if (isDouble())
			{
				result = readDoubleToken();
				continue;
			}

			if (isInteger())
			{
				result = readIntegerToken();
				continue;
			}

			if (isIdentifier())
			{
				result = identifier();
				continue;
			}

			// Catch-all so every character yields a token and the loop always moves forward.
			result = getToken(UNKNOWN, new String("" + (char) (la(1))));
			mBuffer.consume();
		}
		return result;
	}


	/**
	 *  Checks whether the next characters parse as a local date.
	 *
	 *@return                             true if a date follows
     * @throws IOException
	 */
	private boolean isLocalDate() throws IOException
	{

		// Needs all 24 characters available; within the last 24 characters of input this is always
		// false.
		StringBuilder sb = new StringBuilder(mDFLength);
		for (int i = 0; i < mDFLength; i++)
		{
			int ic = la(i + 1);
			if (ic == -1)
			{
				return false;
			}
			sb.append((char) ic);
		}
		try
		{
			// A full parse per call; SimpleDateFormat is not thread-safe, so one tokenizer must
			// not be shared across threads.
			mDF.parse(sb.toString());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}


	/**
	 *  Reads a local date token, or returns null if the input ends first.
	 *
	 *@return                             the date token
	 *@exception  IOException  Description of the Exception
	 */
	private Token readLocalDate() throws IOException
	{
		StringBuilder sb = new StringBuilder(mDFLength);
		for (int i = 0; i < mDFLength; i++)
		{
			int ic = la(i + 1);
			if (ic == -1)
			{
				return null;
			}
			sb.append((char) ic);
		}
		String s = sb.toString();
		mBuffer.consume(s.length());
		return getToken(LOCAL_DATE, s);
	}


	public static void main(String[] args) throws Exception
	{
		JRockitGCTokenizer tokenizer = new JRockitGCTokenizer("D:\\pr_temp\\jrockit_verbose_log_genpar150.log");
		Token t = null;
		FileWriter fw = new FileWriter("D:\\pr_temp\\jrockit_verbose_log_genpar150_grammar.log");
		PrintWriter pw = new PrintWriter(fw);
		List list = new ArrayList();
		StringBuilder sb = new StringBuilder(256);
		while ((t = tokenizer.nextToken()) != null)
		{
			sb.append(t.getTokenDesc());
			if (t.getType() == NEWLINE)
			{
				String s = sb.toString();
				if(!list.contains(s))
				{
					list.add(s);
					pw.println(s);
				}
				sb.setLength(0);// clear the string buffer
			}
			else{ sb.append(","); }
		}
		pw.flush();
		pw.close();

		tokenizer.cleanup();
	}

}
