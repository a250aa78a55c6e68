/*
 * Reads a verbose garbage-collection log token by token and turns it into IBM142GCDetail events.
 * Patterns loaded from the rule base are tried in list order against the upcoming tokens. The
 * first pattern that matches either copies its mapped token texts into the event being built or,
 * if it is named 'blankLine', closes that event and starts another. getNextEvent returns one
 * finished event per call; callers hand events back through recycleGCEvent so the pool can reuse
 * them, and call cleanup to stop the tokenizer.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.util.gc.GCDetail;
import com.lanritec.belvarex.util.gc.GCParser;
import com.lanritec.belvarex.util.gc.Pattern;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class IBM142GCParser extends GCParser implements IBM142GCData,IBM142TokenTypes 
{
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: IBM142GCParser.java,v 1.2 2007/02/13 14:12:30 jsmith Exp $");

    private static final LogHelper oLog = new LogHelper(IBM142GCParser.parserClass == null ? (IBM142GCParser.parserClass = classForName("com.lanritec.belvarex.util.gc.ibm.IBM142GCParser")) : IBM142GCParser.parserClass);

    private String mFilename;
    /**
     * Event being filled between blank lines; null until the first matched line, and null again
     * once input has ended.
     */
    private GCDetail mCurrentGC;
    /**
     * Finished events waiting to be returned; getNextEvent stops reading as soon as one is queued,
     * so the list holds at most one.
     */
    private List mCompletedEvents;
    /**
     * Cleaned details ready for reuse; getDetail takes them from the front.
     */
    private List mDetailPool;

    static Class parserClass;
    static Class ibm142PatternClass;

    public IBM142GCParser( String aFileName )
    {
        mCompletedEvents = new ArrayList();
        mDetailPool = new ArrayList();

        mFilename = aFileName;

        try
        {
            mTokenizer = new IBM142GCTokenizer( aFileName );

            // Loading from the rule base needs a PRThread in ThreadContainer, so the parser can
            // only be built on such a thread; any failure is wrapped in PRRuntimeException.
            mPatternList = Pattern.loadPatternsFromRuleBase("webwb","IBM142GCGrammars","txt",ibm142PatternClass == null ? (ibm142PatternClass = classForName("com.lanritec.belvarex.util.gc.ibm.IBM142Pattern")) : ibm142PatternClass);
           
            // Ten details are created up front; getDetail makes more when the pool runs empty.
            for (int i=0;i<10;i++) mDetailPool.add( new IBM142GCDetail() );
        }
        catch (Exception e)
        {
            throw new PRRuntimeException(e);
        }           
    }
   
    public IBM142GCParser( Reader aReader )
    {
        mCompletedEvents = new ArrayList();
        mDetailPool = new ArrayList();

        // The two constructors differ only in the tokenizer's input and this label.
        mFilename = "<verbose gc log read from Reader>";

        try
        {
            mTokenizer = new IBM142GCTokenizer( aReader );

            mPatternList = Pattern.loadPatternsFromRuleBase("webwb","IBM142GCGrammars","txt",ibm142PatternClass == null ? (ibm142PatternClass = classForName("com.lanritec.belvarex.util.gc.ibm.IBM142Pattern")) : ibm142PatternClass);
           
            for (int i=0;i<10;i++) mDetailPool.add( new IBM142GCDetail() );
        }
        catch (Exception e)
        {
            throw new PRRuntimeException(e);
        }           
    }   
   
    private IBM142GCDetail getDetail()
    {
        if (mDetailPool.size() > 0)
            return (IBM142GCDetail) mDetailPool.remove(0);
        else
            return new IBM142GCDetail();
    }
   
    public void recycleGCEvent( GCDetail aDetail )
    {
        // Details of any other class are ignored: they are neither cleaned nor pooled.
        if ( aDetail instanceof IBM142GCDetail )
        {
            IBM142GCDetail detail = (IBM142GCDetail) aDetail;
            // The caller must stop using the event after this, since getDetail may hand it out
            // again.
            detail.cleanForReuse();
            mDetailPool.add(aDetail);
        }
    }
   
    /**
     * Called to ensure the tokenizer is stopped properly
     */
   
    public void cleanup()
    {
         mTokenizer.cleanup();
    }
   
    /**
     * Consumes all remaining tokens on the current line, including the end of line token.
     */

    private void drainRestOfLine() throws IOException
    {
        while (la(1) != null && la(1).getType() != 0) consume();
        // This consumes the end-of-line token, or nothing at end of input.
        consume(1);
    }
   
    /**
     * Copies the mapped token texts of a matched pattern into the current detail. match must have
     * passed first, since la(...) for mapped tokens here is not checked for null.
     */
    private void updateGCDetail(Pattern p) throws IOException
    {
        int tokensMatched = 0;
        int fieldsMapped = 0;
       
        // The first matched line after a blank line, or at the start, creates the event here.
        if (mCurrentGC == null) mCurrentGC = getDetail();
       
        int[] pattern = p.getTokenPattern();
        int[] mappings = p.getFieldPosition();
       
        // i steps through pattern elements and tokensMatched through tokens; the two drift apart
        // after a '/', which covers several tokens, so mappings[i] applies to the token at
        // la(tokensMatched+1).
        for (int i=0;i<pattern.length;i++)
        {
            // '/' skips the rest of the line
            if (pattern[i] == '/')
            {
                while (la(tokensMatched+1) != null && la(tokensMatched+1).getType() != 0)
                    tokensMatched++;
                // This step also counts the end-of-line token.
                tokensMatched++;
            }
            else
            {
                int mapTarget = mappings[i];
               
                if (mapTarget > -1)
                {
                    fieldsMapped++;
                    ((IBM142GCDetail)mCurrentGC).setField(mapTarget,la(tokensMatched+1).getText());
                }
                tokensMatched++;
            }
        }
       
        // Tokens are consumed only after all fields are set, because la reads relative to the
        // current position.
        consume(tokensMatched);
       
        // A matched line with no mapped fields counts as ignored syntax and adds nothing to the
        // event.
        if (fieldsMapped == 0)
        {
            mIgnoredSyntaxCount++;
        }
        else
        {
            mCurrentGC.incrementFieldsMapped(fieldsMapped);
        }
    }
   
    private void completeGCDetail( Pattern p ) throws IOException
    {
        if (mCurrentGC != null)
        {
            mCurrentGC.jvmVendor = "IBM";
       
            // An event is queued only if at least one field was mapped into it, so consecutive
            // blank lines produce no events.
            if (mCurrentGC.getFieldsMapped() > 0) mCompletedEvents.add(mCurrentGC);
        }
       
        if (p != null)
        {
            // Consumes as many tokens as the blankLine pattern has elements, then starts a fresh
            // detail.
            consume(p.getTokenPattern().length);
            mCurrentGC = getDetail();
        }
        else
        {
            // p is null only at end of input, so no new event is started.
            mCurrentGC = null;
        }       
    }
   
    /**
     * Tests a pattern without consuming anything. For {A, B, '/'} and tokens A B x y EOL, the
     * count goes 1 and 2, skips x and y to 4, takes EOL to 5, and returns true; a '/' also
     * succeeds at end of input.
     */
    private boolean match( int[] pattern ) throws IOException
    {
        int tokensMatched = 0;

        for (int i=0;i<pattern.length;i++)
        {
            if (pattern[i] == '/')
            {
                while (la(tokensMatched+1) != null && la(tokensMatched+1).getType() != 0)
                    tokensMatched++;
                tokensMatched++;
            }
            else if (la(tokensMatched+1) != null && pattern[i] == la(tokensMatched+1).getType())
            {
                tokensMatched++;
            }
            else return false;
        }
       
        return true;
    }
   
    /**
     * This method will read the log file from the current read position until a completed
     * garbage collection event has been read.  When a completed event is not found
     * a null is returned.  Note that the GC event is pooled.
     */

    public GCDetail getNextEvent() throws IOException
    {
        // Each pass either applies the first matching pattern or logs and skips one unknown line,
        // until an event is queued or input runs out.
        while (mCompletedEvents.size() == 0 && la(1) != null)
        {
            boolean bFoundMatch = false;
            // The first match wins, so the order of patterns in the rule text decides between
            // patterns that overlap.
            for (int i=0;i<mPatternList.size();i++)
            {
                Pattern p = (Pattern) mPatternList.get(i);
               
                if (match(p.getTokenPattern()))
                {
                    mKnownSyntaxCount++;
                    bFoundMatch = true;
                   
                    // The pattern's name, not its tokens, decides that a match ends the current
                    // event.
                    if (p.getName().equals("blankLine"))
                    {
                        completeGCDetail(p);
                    }
                    else
                    {
                        updateGCDetail(p);
                    }
                    break;
                }
            }
           
            if (!bFoundMatch)
            {
                mUnknownSyntaxCount++;
                dumpSyntaxToLog( 0, "Unrecognized Syntax:" );
               
                // Skipping the whole line keeps the loop from stalling on a token that no pattern
                // accepts.
                drainRestOfLine();
            }
        }

        // When no more data is found ensure that the current event is completed
       
        if (mCompletedEvents.size() == 0 && la(1) == null && mCurrentGC != null)
            completeGCDetail(null);
       
        if (mCompletedEvents.size() == 0)
        {
            return null;
        }
        else
        {
            // Only returned events are counted; once input has ended and the last event is taken,
            // later calls return null because mCurrentGC is then null.
            mParsedEventCount++;
            return (GCDetail) mCompletedEvents.remove(0);
        }
    }

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
