package com.lanritec.belvarex.exec.internal.util.pmd;

import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.exec.external.util.pmd.OlsokPRJavaAnalyzerBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.CharArrayWriter;
import java.util.Stack;

/**
 * Extracts the Java stream and "globs" it to an assemble Java stream suitable for consumption
 * by the PMD Java processor.<br>
 * <br>
 * The JSP stream is sent through the JSP parser and the Java is generated from the parsed
 * nodes. Expressions and code sections are handed on as Java text, and block statements
 * are marked with labels and get braces added where needed.
 */
public class OlsokPRJavaJSPExtractor
    extends OlsokPRJavaAnalyzerBase
{
    /**
     * The usual version information
     */
    public static final String VERSION = ModuleVersion.register("$Id: OlsokPRJavaJSPExtractor.java 0 2019-10-10 14:59:04Z - $"); //$NON-NLS-1$
    public static final String COPYRIGHT = "Copyright (c) 2010  Acme Software Ltd."; //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(OlsokPRJavaJSPExtractor.class);

    private char[] mJSPStream;
    
    public void execute() throws JSPException /* thrown in subroutines */
    {
        // execute the JSP parse for the JSP source for the Java stream
        mCurrent = new StreamMarker();
        // mStream is handed over whole as the JSP source. mCurrent is reset first so that markers
        // from an earlier run do not carry over.
        OlsokJSPReader reader = new OlsokJSPReader(mStream);
        OlsokJSPNode.Nodes nodes = OlsokJSPParser.parse(reader, null);
        OlsokJSPGenerator.generate(this, nodes);
    } // execute()
    
    protected void addExpression(char[] aText, StreamMarker aMarker)
    {
        String javaText = parseScriptText(aText);
        handleJavaText(javaText, aMarker, true, false);
    } // addExpression(char[],StreamMarker)
    
    protected void addCode(String aText, StreamMarker aMarker)
    {
        String javaText =
            parseScriptText(aText.toCharArray());      
        // The trailing newline ends the code section, so a line comment at its end cannot swallow
        // the next piece of generated Java.
        javaText += '\n';
        handleJavaText(javaText, aMarker, false, false);
    } // addCode(String,StreamMarker)

    int mBlockCount = 0;
    int mWhenCount = 0;
    boolean mEmittedWhenBrace = false;
    Stack<Boolean> mBlockBraceStack = new Stack<Boolean>();
    StringBuilder mBlockLabel = new StringBuilder();
    
    protected void beginBlock(String aType)
    {
        // add any text to help end up telling the difference between block types
        mBlockLabel.setLength(0);
        // The indentation is two spaces per nesting level that was open before this block.
        for (int idx=0; idx<mBlockCount; idx++) { mBlockLabel.append("  "); } //$NON-NLS-1$
        mBlockLabel.append("// >").append(aType).append("\n"); //$NON-NLS-1$
        
        // bump the block count, check each separately
        mBlockCount++;
        // Every block starts without an opening brace; checkForBraces() later flips this entry to
        // TRUE when the brace is emitted.
        mBlockBraceStack.push(Boolean.FALSE);

        addJavaText(mBlockLabel.toString(), null, false, false);
    } // beginBlock(String)

    protected void endBlock(String aType)
    {
        // Must pair with beginBlock; an unmatched endBlock throws EmptyStackException.
        boolean needCloseBrace = mBlockBraceStack.pop().booleanValue();
        mBlockCount--;
        mBlockLabel.setLength(0);
        for (int idx=0; idx<mBlockCount; idx++) { mBlockLabel.append("  "); } //$NON-NLS-1$
        mBlockLabel.append("// <").append(aType).append("\n"); //$NON-NLS-1$
        addJavaText(mBlockLabel.toString(), null, false, false); // log the label marking the block
        if (needCloseBrace) {
            // one less on the stack after the pop above
            addJavaText("\n} // closing brace, " + (mBlockBraceStack.size()+1) + "\n", null, false, false); //$NON-NLS-1$ //$NON-NLS-2$
        }
    } // endBlock(String)

    /**
     * Returns the opening brace text for the current block if none has been emitted yet and
     * records that the block needs a closing brace; otherwise returns null.
     */
    public String checkForBraces()
    {
        String braceText = null;
        if (!mBlockBraceStack.empty() && !mBlockBraceStack.peek().booleanValue()) {
            braceText = "\n{ // opening brace, " + mBlockBraceStack.size() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
            // Replaces only the top entry, so exactly one brace is emitted per block no matter how
            // often this is called.
            mBlockBraceStack.pop();
            mBlockBraceStack.push(Boolean.TRUE); // just one on the stack
        }
        return braceText;
    } // checkForBraces()

    /**
     * Removes any %\> sequences within the given string and converts to the in line 
     * %> value.
     * 
     * @param aText to substitute within
     * 
     * @return a new String value with the substitutions done
     */
    @SuppressWarnings("boxing")
    private String parseScriptText(char[] aText)
    {
        CharArrayWriter cw = new CharArrayWriter();
        int size = aText.length;
        // minor loop, limited char checks
        for (int i=0; i<size; ) // do NOT increment in general, see inset
        {
            char ch = aText[i];
            // Requires all three characters to be in range; a trailing "%\" is copied unchanged.
            if ((i+2 < size)
                && ch == '%'
                && aText[i+1] == '\\'
                && aText[i+2] == '>') // special case
            {
                cw.write('%');
                cw.write('>');
                i += 3; // past all three characters
            } else {
                cw.write(ch);
                i += 1; // just the one step
            }
        } // for chars
        cw.close();
        return cw.toString();
    } // parseScriptText(char[]) 
    
} // class OlsokPRJavaJSPExtractor
