package com.lanritec.belvarex.util.gc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.util.gc.ibm.IBM142GCParser;
import com.lanritec.belvarex.util.gc.ibm.IBM150GCParser;
import com.lanritec.belvarex.util.gc.sun.SunGCParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class should be extended by any concrete gc parser. It provides
 * token lookahead and consumption on top of a {@link GCTokenizer} that splits
 * a gc log file into tokens such as newlines, identifiers and numbers.
 */
public abstract class GCParser {
    /** Current CVS revision, automatically updated on checkin */
    static public final String VERSION = ModuleVersion.register("$Id: GCParser.java,v 1.1 2007/02/05 16:40:12 jdoe Exp $");
    static public final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    private static final LogHelper oLog = new LogHelper(GCParser.class);


    /** GCTokenizer that will tokenize the gc file **/
    protected GCTokenizer mTokenizer;

    /** Buffer that has one or more tokens retrieved from the Tokenizer **/
    protected List mTokenBuffer = new ArrayList();

    protected List mPatternList;

    protected int mParsedEventCount;
    protected int mKnownSyntaxCount;
    protected int mUnknownSyntaxCount;
    protected int mIgnoredSyntaxCount;

    protected void dumpSyntaxToLog(int aNewLineTypeCode, String aSyntaxDescription) throws IOException
    {
        // Since we pay the price of assembling all the sub strings here, only
        // do this if debugging is enabled
        if (oLog.isDebugEnabled())
        {
            // build a description of the tokens of the current line
            StringBuffer sb = StringBufferFactory.acquire(512);
            // la(1) is null at end of input; the position details are then left out.
            if (la(1) != null)
            {
                sb.append(aSyntaxDescription);
                sb.append("\nline#: ");
                sb.append(la(1).getLineNo());
                sb.append(", position#: ");
                sb.append(la(1).getPos());
            }

            sb.append("\t");

            // prep for printing out the BNF like listing of the syntax, this can make it much
            // easier to go from regex to the actual syntax at once glance
            StringBuffer syntax = new StringBuffer(256);
            // pre-scan so that the token buffer holds the tokens up to the end of the line
            int lastTokIdx = 1;
            while (la(lastTokIdx) != null && la(lastTokIdx).getType() != aNewLineTypeCode)
            {
                lastTokIdx++;
            }
            final int endIdx = mTokenBuffer.size();
            for (int i = 0; i < endIdx; i++)
            {
                Token t = (Token) mTokenBuffer.get(i);
                sb.append(t.getTokenDesc());
                sb.append("(");
                if (t.getType() == aNewLineTypeCode)
                {
                    sb.append("\\n)");
                    syntax.append(t.getTokenDesc());
                    // Only tokens up to and including the first newline are listed.
                    break;
                }
                sb.append(t.getText());
                sb.append(") ");

                syntax.append(t.getTokenDesc());
                syntax.append(",");
            }
            sb.append("\n\t");
            sb.append(syntax.toString());
            oLog.debug(StringBufferFactory.exchangeForString(sb));
        }
    }

    /**
     * 1-based lookahead: fetches tokens until the buffer holds aLookAheadIndex of them. Returns
     * null if the tokenizer runs out first; tokens already fetched stay buffered.
     */
    protected Token la(int aLookAheadIndex) throws IOException
    {
        if (aLookAheadIndex > mTokenBuffer.size())
        {
            while (aLookAheadIndex > mTokenBuffer.size())
            {
                Token t = mTokenizer.nextToken();
                if (t == null)
                {
                    return null; // no more tokens
                }
                else
                {
                    mTokenBuffer.add(t);
                }
            }
        }

        return (Token) mTokenBuffer.get(aLookAheadIndex - 1);
    }

    /**
     * consume the amount of tokens.
     * @param aTokensToConsume the number of tokens to consume.
     */
    protected void consume(int aTokensToConsume) throws IOException
    {
        // Stops early at end of input, so asking for more tokens than remain does not fail.
        for (int i = 0; i < aTokensToConsume && la(1) != null; i++)
        {
            consume();
        }
    }

    /**
     * Requires at least one buffered token; callers normally check la(1) first. The token goes
     * back to the tokenizer's pool and must not be used afterwards.
     */
    protected void consume() throws IOException
    {
        Token t = (Token) mTokenBuffer.remove(0);
        recycleToken(t);
    }

    /**
     * Recycle this token. The tokenizer can pool token instances for better performance,
     * so it is important that parser code recycles tokens when done with them.
     * @param aToken the Token to return to the pool
     */
    public void recycleToken(Token aToken)
    {
        mTokenizer.recycleToken(aToken);
    }

    public boolean hasMoreContent() throws IOException
    {
        if (la(1) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public abstract GCDetail getNextEvent() throws IOException;

    public abstract void recycleGCEvent(GCDetail aGCEvent);

    public abstract void cleanup();

    // accessors
    public int getUnknownSyntaxCount()
    {
        return mUnknownSyntaxCount;
    }

    public int getIgnoredSyntaxCount() {
        return mIgnoredSyntaxCount;
    }

    public int getKnownSyntaxCount()
    {
        return mKnownSyntaxCount;
    }

    public int getParsedEventCount()
    {
        return mParsedEventCount;
    }

    public void dumpParseReportToLog() {
        if(oLog.isDebugEnabled()){
            StringBuffer sb = StringBufferFactory.acquire(128); //estimated capacity
            sb.append("Parser Class: ");
            sb.append(getClass().getName());
            sb.append(", Parsed Events: ");
            sb.append(mParsedEventCount);
            sb.append(", Recognized Syntax Count: ");
            sb.append(mKnownSyntaxCount);
            sb.append(", Unrecognized Syntax Count: ");
            sb.append(mUnknownSyntaxCount);
            sb.append(", Ignored Syntax Count: ");
            sb.append(mIgnoredSyntaxCount);
            oLog.debug(StringBufferFactory.exchangeForString(sb));
        }
    }

    /**
     * Gets a concrete instance of this base class for the running JVM.
     * @param aGCFilePath A String that represents the path to the gc file.
     * @return an implementation of this class, or null if the JVM is not supported.
     */
    public static GCParser getParserInstance(String aGCFilePath)
    {
        // A vendor or version that matches none of the branches gives null. A missing property
        // fails in startsWith and is rethrown wrapped in PRRuntimeException.
        try
        {
            String jvmVendor = System.getProperty("java.vm.vendor");
            String jvmVersion = System.getProperty("java.version");

            // the Sun VM, HotSpot, names other vendors now (Oracle, the OpenJDK builds): its name tells it
            if (jvmVendor.startsWith("Sun") || System.getProperty("java.vm.name").matches(".*(HotSpot|OpenJDK).*"))
            { return new SunGCParser(aGCFilePath);
            }
            else if (jvmVendor.startsWith("IBM") && jvmVersion.startsWith("1.4.2"))
            { return new IBM142GCParser(aGCFilePath);
            }
            else if (jvmVendor.startsWith("IBM") && jvmVersion.startsWith("1.5.0"))
            { return new IBM150GCParser(aGCFilePath);
            }
        }
        catch (Exception e)
        {
            String msg = "Encountered exception while trying to obtain a GCParser instance.";
            oLog.error(msg, e);
            throw new PRRuntimeException(msg, e);
        }
        return null;
    }
}
