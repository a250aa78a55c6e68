package com.lanritec.belvarex.exec.internal.util.gc.sun;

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

/**
 * <code>SunGCTokenizer</code> extracts <code>Token</code> objects from a
 * Sun garbage collection log file.
 */
public class SunGCTokenizer implements GCTokenizer, SunGCTokenTypes
{
  public static final String COPYRIGHT = "Copyright (c) 2007  Sample Software Ltd.";
  public static final String VERSION =
    ModuleVersion.register("$Id: SunGCTokenizer.java 0 2019-10-10 14:59:04Z - $");

  private static final LogHelper oLog = new LogHelper(SunGCTokenizer.class);

  private Reader mInput;

  private CharBuffer mBuffer;

  private ObjectPool mTokenPool;


  public SunGCTokenizer (String filename)
    throws IOException
  {
    mInput = new BufferedReader(new FileReader(filename));
    mBuffer = new CharBuffer(mInput,25);
    mTokenPool = new ObjectPool(SunToken.class);
  }

  public SunGCTokenizer (Reader aReader)
    throws IOException
  {
    mInput = new BufferedReader(aReader);
    mBuffer = new CharBuffer(mInput,25);
    mTokenPool = new ObjectPool(SunToken.class);
  }

  /**
   * Closes all streams used during the tokenization.
   */
  @Override
  public void cleanup()
  {
    try {
      mInput.close();
    }
    catch (Exception e) {
        oLog.error("Error occurred while closing reader.", e);
    }
}

  /**
   * Returns the next i-th character in the character input stream as an int.
   * @param i The offset of the character that will be returned in the
   * character buffer.
   */
  private int la (int i)
    throws IOException
  {
    return mBuffer.la(i);
  }

  public void printPoolStatus()
  {
    System.out.println("\n" + mTokenPool);
  }

  /**
   * Takes a <code>Token</code> object from the pool and sets the type and text
   * attributes using the parameters.
   * @param type Type of the <code>Token</code> to be generated.
   * @param text Text of the <code>Token</code> to be generated.
   */
  private Token getToken (int type, String text)
  {
    return getToken(type,text,mBuffer.getLineNo(),mBuffer.getCharPos());
  }

  /**
   * Takes a <code>Token</code> object from the pool and sets the type and text
   * attributes using the parameters.
   * @param type Type of the <code>Token</code> to be generated.
   * @param text Text of the <code>Token</code> to be generated.
   * @param lineNo Line number where the <code>Token</code> begins.
   * @param pos Character position within the line where the
   * <code>Token</code> begins.
   */
  private Token getToken (int type, String text, int lineNo, int pos)
  {
    Token t = (Token)mTokenPool.getObject();
    t.set(type,text,lineNo,pos);

    return t;
  }

  /**
   * Determines whether the next <code>string.length()</code>
   * consecutive characters in the character input stream match the given
   * string.
   * @param string String value that is matched against the next
   * characters in the character input stream.
   */
  private boolean match (String string)
    throws IOException
  {
    boolean eliminated = false;  // Flag whether we are eliminant or not.
    // Compares each character of the string with the lookahead, starting at la(1); the first
    // mismatch settles the answer.
    for (int i=0; i<string.length(); i++) {
      if (la(i+1) != string.charAt(i)) {
        eliminated = true;

        // We can stop the search.
        break;
      }
    }

    // A full match still fails when a letter or '-' follows right after it. "gen" does not match
    // "generation" and "GC" does not match "GCTime", so those words are left to the later matches
    // or to identifier().
    if (!eliminated) {
      // We don't accept identifiers another char behind the selected string,
      // otherwise the selected string is a starting substring of an identifier,
      // e.g. [GC|Garbage],(374975K->t203164K/948164K),[Times...
      if (  Character.isLetter((char)la(string.length()+1))
          || la(string.length()+1)=='-'
         ) {
        return false;
      }

      // Yes, in future it would be wise to check if the next char is
      // whitespace or punctuaion or something.
      return true;
    }
    else {
      return false;
    }
  }


  /**
   * Extracts the next <code>Token</code> from the character input stream.
   * @throws IOException Signals an error while reading the
   * character input stream.
   */
  @Override
  public Token nextToken()
    throws IOException
  {
    Token result = null;  // Next to be returned.

    // Loops until one token has been built or the input runs out, so this returns null only at end
    // of input. Every branch that sets result leaves through the loop condition.
    while (la(1)!=-1 && result==null) {

      // Only one space is skipped here. Any further spaces are dropped on later passes through the
      // loop.
      if (la(1)==' ') {
        mBuffer.consume();
      }

      if (la(1)=='(') {
        result = getToken(6,"(");
        mBuffer.consume();
        continue;
      }

      if (la(1)==')') {
        result = getToken(7,")");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='[') {
        result = getToken(4,"[");
        mBuffer.consume();
        continue;
      }

      if (la(1)==']') {
        result = getToken(5,"]");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='{') {
        result = getToken(13,"{");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='}') {
        result = getToken(14,"}");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='%') {
        result = getToken(15,"%");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='/') {
        result = getToken(44,"/");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='=') {
        result = getToken(16,"=");
        mBuffer.consume();
        continue;
      }

      // This must come before the single '-' test at 246, or "->" would come out as a '-' token
      // followed by the unmatched '>'.
      if (la(1)=='-' && la(2)=='>') {
        result = getToken(8,"->");
        mBuffer.consume(2);
        continue;
      }

      if (la(1)==':') {
        result = getToken(10,":");
        mBuffer.consume();
        continue;
      }

      if (la(1)==',') {
        result = getToken(9,",");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='\n') {
        result = getToken(0,"\n");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='-') {
        result = getToken(31,"-");
        mBuffer.consume();
        continue;
      }

      if (la(1)=='K') {
        result = getToken(11,"K");
        mBuffer.consume();
        continue;
      }

      // Keywords are tested in this fixed order, and each test lets through only a match not
      // followed by a letter or '-'. Any word that fails every test reaches identifier().
      if (match("age")) {
        result = getToken(32,"age");
        mBuffer.consume(3);
        continue;
      }

      if (match("secs")) {
        result = getToken(12,"secs");
        mBuffer.consume(4);
        continue;
      }

      if (match("space")) {
        result = getToken(17,"space");
        mBuffer.consume(5);
        continue;
      }

      if (match("total")) {
        result = getToken(18,"total");
        mBuffer.consume(5);
        continue;
      }

      if (match("used")) {
        result = getToken(19,"used");
        mBuffer.consume(4);
        continue;
      }

      if (match("before")) {
        result = getToken(20,"before");
        mBuffer.consume(6);
        continue;
      }

      if (match("after")) {
        result = getToken(21,"after");
        mBuffer.consume(5);
        continue;
      }

      if (match("Heap")) {
        result = getToken(22,"Heap");
        mBuffer.consume(4);
        continue;
      }

      if (match("Full")) {
        result = getToken(23,"Full");
        mBuffer.consume(4);
        continue;
      }

      if (match("GC")) {
        result = getToken(24,"GC");
        mBuffer.consume(2);
        continue;
      }

      if (match("bytes")) {
        result = getToken(29,"bytes");
        mBuffer.consume(5);
        continue;
      }

      if (match("invocations")) {
        result = getToken(25,"invocations");
        mBuffer.consume(11);
        continue;
      }

      // Both "gen" and "generation" give type 27. Because match() rejects a following letter,
      // "generation" is never caught by the "gen" test.
      if (match("gen")) {
        result = getToken(27,"gen");
        mBuffer.consume(3);
        continue;
      }

      if (match("generation")) {
        result = getToken(27,"generation");
        mBuffer.consume(10);
        continue;
      }

      // The match covers the space inside "new threshold", so the phrase comes out as a single
      // token of 13 characters.
      if (match("new threshold")) {
        result = getToken(30,"new threshold");
        mBuffer.consume(13);
        continue;
      }

      // The CMS phrases contain '-', but match() checks the full phrase, so none of them can be
      // cut short by the shorter phrases tested before it.
      if (match("CMS-initial-mark")) {
        result = getToken(34,"CMS-initial-mark");
        mBuffer.consume(16);
        continue;
      }

      if (match("CMS-concurrent-mark")) {
        result = getToken(35,"CMS-concurrent-mark");
        mBuffer.consume(19);
        continue;
      }

      if (match("CMS-concurrent-preclean")) {
        result = getToken(36,"CMS-concurrent-preclean");
        mBuffer.consume(23);
        continue;
      }

      if (match("CMS-concurrent-sweep")) {
        result = getToken(37,"CMS-concurrent-sweep");
        mBuffer.consume(20);
        continue;
      }

      if (match("CMS-concurrent-reset")) {
        result = getToken(38,"CMS-concurrent-reset");
        mBuffer.consume(20);
        continue;
      }

      if (match("CMS-concurrent-abortable-preclean")) {
        result = getToken(39,"CMS-concurrent-abortable-preclean");
        mBuffer.consume(33);
        continue;
      }

      if (match("CMS-remark")) {
        result = getToken(40,"CMS-remark");
        mBuffer.consume(10);
        continue;
      }

      if (match("Desired survivor size")) {
        result = getToken(28,"Desired survivor size");
        mBuffer.consume(21);
        continue;
      }

      if (match("abort")) {
        result = getToken(41,"abort");
        mBuffer.consume(5);
        continue;
      }

      // This is never true at this point, because the loop condition has already stopped on
      // la(1)==-1.
      if (la(1)==-1) {
        result = getToken(33,"<EOF>");
        mBuffer.consume();
        continue;
      }

      // The hex test comes before the number tests, or "0x1f" would be read as the integer "0"
      // followed by the identifier "x".
      if (isHex()) {
        result = hex();
        continue;
      }

      // The double test comes before the integer test, because both start on a digit. "12.5" must
      // become one token and not an integer followed by more input.
      if (isDouble()) {
        result = readDoubleToken();
        continue;
      }

      if (isInteger()) {
        result = readIntegerToken();
        continue;
      }

      if (isIdentifier()) {
        result = identifier();
        continue;
      }

      // @TODO Actually this is an error.
      mBuffer.consume();
    }

    return result;
  }

  private boolean isHex()
    throws IOException
  {
    // Only lowercase a-f count as hex digits after "0x".
    if (la(1)=='0' && la(2)=='x' && (Character.isDigit((char)la(3))||(la(3) >= 'a' && la(3) <= 'f'))) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Scans forward from la(1) over digits and '.'. The result is true only if a '.' appears before
   * the first other character, so "12.5" gives true and "125 " gives false.
   */
  private boolean isDouble()
    throws IOException
  {
    boolean bFoundPeriod = false;
    boolean bEncounteredNonDouble = false;

    int k = 1;
    if (!Character.isDigit((char)la(k))) {
      return false;
    }

    // Each character ends the scan or moves k forward, so the loop always leaves through the
    // return inside it.
    while(!bFoundPeriod || !bEncounteredNonDouble) {
      char c = (char)la(k);
      if (c == '.') {
        bFoundPeriod = true;
      }
      else if(!Character.isDigit ( c ) ) {
        return bFoundPeriod;
      }
      k++;
    }

    return false;
  }

  private boolean isInteger()
    throws IOException
  {
    if (Character.isDigit((char)la(1))) {
      return true;
    }
    else {
      return false;
    }
  }

  private boolean isIdentifier()
    throws IOException
  {
    if (Character.isLetter((char)la(1))) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Reads subsequent identifier characters from the character input stream
   * and produces a <code>Token</code> of type IDENTIFIER.
   */
  private Token identifier()
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int lineNo = mBuffer.getLineNo();
    int charPos = mBuffer.getCharPos();

    // Identifiers may contain '-', so "CMS-foo" stays one token.
    while (Character.isLetter((char)la(1)) || la(1)=='-') {
      sb.append((char)mBuffer.consume());
    }
    Token t = getToken(1,sb.toString(),lineNo,charPos);

    return t;
  }

  /**
   * Reads subsequent hex. number characters from the character input
   * stream and produces a <code>Token</code> of type HEX_NUMBER.
   */
  private Token hex()
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int lineNo = mBuffer.getLineNo();
    int charPos = mBuffer.getCharPos();

    // Swallow the '0' and 'x'.
    sb.append((char)mBuffer.consume());
    sb.append((char)mBuffer.consume());

    while (Character.isDigit((char)la(1)) || (la(1) >= 'a' && la(1) <= 'f')) {
      sb.append((char)mBuffer.consume());
    }
    Token t = getToken(26,sb.toString(),lineNo,charPos);

    return t;
  }

  /**
   * Reads subsequent double number characters from the character input
   * stream and produces a <code>Token</code> of type DOUBLE_NUMBER.
   */
  private Token readDoubleToken()
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int lineNo = mBuffer.getLineNo();
    int charPos = mBuffer.getCharPos();

    // Accepts any run of digits and periods, so "1.2.3" becomes a single token.
    while (Character.isDigit((char)la(1)) || la(1)=='.') {
      sb.append((char)mBuffer.consume());
    }
    Token t = getToken(3,sb.toString(),lineNo,charPos);

    return t;
}

  /**
   * Reads subsequent integer number characters from the character input
   * stream and produces a <code>Token</code> of type INT_NUMBER.
   */
  private Token readIntegerToken()
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    int lineNo = mBuffer.getLineNo();
    int charPos = mBuffer.getCharPos();

    while (Character.isDigit((char)la(1))) {
      sb.append((char)mBuffer.consume());
    }
    Token t = getToken(2,sb.toString(),lineNo,charPos);

    return t;
  }

  /**
   * Returns the specified <code>Token</code> to the token pool for reuse.
   * @param t <code>Token</code> to be returned to the pool.
   */
  @Override
  public void recycleToken (Token t)
  {
    mTokenPool.returnObject(t);
  }

  /**
   * Writes each token description followed by a comma, and starts a new line after each newline
   * token of type 0.
   */
  public static void main (String args[])
    throws Exception
  {
    // Open the input file.
    SunGCTokenizer tokenizer = new SunGCTokenizer("C:\\Documents and Settings\\exampleuser\\Desktop\\__gc.log");
    Token t = null;

    FileWriter fw = new FileWriter("C:\\Documents and Settings\\exampleuser\\Desktop\\__gc_grammar.log");
    PrintWriter pw = new PrintWriter(fw);

    while ((t = tokenizer.nextToken())!=null) {
      pw.print(t.getTokenDesc()+",");
      if (t.getType()==0) pw.println();
    }
    pw.flush();
    pw.close();

    tokenizer.cleanup();
  }

}
