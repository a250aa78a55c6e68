package com.lanritec.belvarex.exec.internal.util.gc.sun;

import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.exec.internal.util.gc.GCParser;
import com.lanritec.belvarex.exec.internal.util.gc.Pattern;
import com.lanritec.belvarex.exec.internal.util.gc.Token;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * This pattern matcher reads a verbose garbage collection log written by Sun VMs and
 * constructs GCDetail objects. It relies on Pattern objects to interpret the GC messages
 * in the log file.
 *
 * The patterns are loaded from SunGCGrammars.txt in the webwb ruleset.
 *
 */

public class SunGCParser extends GCParser implements SunGCTokenTypes, SunGCData
{

    public static final String COPYRIGHT = "Copyright (c) 2007  Sample Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: SunGCParser.java 0 2019-10-10 14:59:04Z - $");

    private static final LogHelper oLog = new LogHelper(SunGCParser.class);

    /**
     * Upper bound on NEWLINE tokens findPhrase may pass over while searching for a phrase before
     * the match fails.
     */
    private static final int MAX_SKIP_LINES = 30;

    private String mFileName;
    private int mPatternListCount;
    private String mLocalPatternFileName;
    private boolean mLoadLocal = false;
    /**
     * Concurrent-phase events collected since the last cycle start; emptied each time they are
     * merged into one composite event.
     */
    private List mAggrContainerForConcurrentEvents = new ArrayList();

    /**
     * Reusable SunGCDetail objects. Each constructor seeds ten, getDetail takes from the front,
     * and recycleGCEvent returns cleaned ones to the end.
     */
    private List mDetailPool = new ArrayList();

    /**
     * The constructor takes in the GC log file name. It opens a stream to it and
     * creates a new SunGCTokenizer.
     *
     * @param fileName
     * @throws IOException
     */
    public SunGCParser(String fileName) throws IOException
    {
        mFileName = fileName;
        mTokenizer = new SunGCTokenizer(mFileName);
        mTokenBuffer = new ArrayList();
        for(int i=0; i<10; i++)
        {
            mDetailPool.add(new SunGCDetail());
        }
    }

    private SunGCParser(String fileName, String patternFile) throws IOException
    {
        mFileName = fileName;
        mTokenizer = new SunGCTokenizer(mFileName);
        mTokenBuffer = new ArrayList();
        mLocalPatternFileName = patternFile;
        mLoadLocal = true;
        for(int i=0; i<10; i++)
        {
            mDetailPool.add(new SunGCDetail());
        }
    }

    /**
     * Use this constructor if you already have a Reader instead of a filename.
     *
     * @param gcLogReader
     * @throws IOException
     */
    public SunGCParser(Reader gcLogReader) throws IOException
    {
        mFileName = "<verbose gc log read from Reader>";
        mTokenizer = new SunGCTokenizer(gcLogReader);
        mTokenBuffer = new ArrayList();
        for(int i=0; i<10; i++)
        {
            mDetailPool.add(new SunGCDetail());
        }
    }

    /**
     * Takes a pooled detail when one is free; otherwise allocates a new one, so the pool never
     * limits how many events can be open at once.
     */
    private SunGCDetail getDetail()
    {
        if(mDetailPool.size() > 0 )
        {
            return (SunGCDetail)mDetailPool.remove(0);
        }
        else
        {
            return new SunGCDetail();
        }
    }

    @Override
    public void recycleGCEvent(GCDetail aDetail)
    {
        // Only SunGCDetail instances are pooled; any other GCDetail is silently dropped.
        if(aDetail instanceof SunGCDetail)
        {
            SunGCDetail detail = (SunGCDetail)aDetail;
            detail.cleanForReuse();
            mDetailPool.add(detail);
        }
    }

    @Override
    public void cleanup()
    {
        mTokenizer.cleanup();
    }

    /**
     * @throws PRRuntimeException
     */
    private void initialize()
    {
        try
        {
            // Patterns come from the rule base unless the private two-argument constructor
            // supplied a local pattern file.
            if (!mLoadLocal)
            {
                mPatternList = Pattern.loadPatternsFromRuleBase("webwb","SunGCGrammars","txt", SunPattern.class);
            }
            else
            {
                mPatternList = Pattern.loadPatterns(mLocalPatternFileName, SunPattern.class);
            }
        }
        catch (Exception e)
        {
            // Any load failure, checked or not, surfaces as an unchecked PRRuntimeException from
            // the first getNextEvent call.
            throw new PRRuntimeException("Unable to load the pattern definition file.", e);
        }
    }

    /**
     * This populates an event from a pattern
     *
     * @param p
     * @throws IOException
     */
    private GCDetail populateEvent(Pattern p) throws IOException
    {
        GCDetail gc = getDetail();
        gc.pattern = p.getName();
        gc.jvmVendor = "Sun";
        int[] pattern = p.getTokenPattern();
        int[] mapping = p.getFieldPosition();
        int fieldsMapped =  0 ;
        int tokensMatched =  0 ;
        for (int i = 0 ; i < pattern.length; i++)
        {
            int tokenType = pattern[i];
            switch (tokenType)
            {
                // Marks the end of a skip phrase; it matches no token itself.
                case PI_IGNORE_UNTIL_TARGET_END:
                    break;
                case PI_IGNORE_UNTIL:
                    // The phrase tokens that follow stay in the pattern and are matched one by one
                    // in the default case once the skip has moved the position.
                    int[] phrase = getPhrase(pattern, i + 1);
                    // An empty skip phrase skips nothing, as in match.
                    if( phrase.length == 0 )
                    {
                        break;
                    }
                    tokensMatched = findPhrase(phrase, tokensMatched);
                    break;
                default:
                    tokensMatched++ ;
                    // A mapping of -1 means the token is matched but not stored.
                    int mapTarget = mapping[i];
                    Token t = la(tokensMatched);
                    if (mapTarget > -1 && t != null)
                    {
                        fieldsMapped++;
                        ((SunGCDetail)gc).setField(mapTarget, t.getText());
                    }
                    break;
            }
        }
        // Drops every token the pattern covered, including skipped ones, so the next match starts
        // after this event.
        consume(tokensMatched);

        // A pattern that maps no field only eats its tokens. getNextEvent then loops and tries
        // again.
        if (fieldsMapped == 0 )
        {
            mIgnoredSyntaxCount++ ;
            return null;
        }

        return gc;
    }

    /**
     * Used when an unrecognized token is encountered. Drain until the next EOL.
     *
     * @throws IOException
     */
    private void drainRestOfLine() throws IOException
    {
        // Stops at end of input as well as at NEWLINE. The NEWLINE itself is consumed too, so
        // matching resumes at the next line.
        while(la(1)!=null && (la(1).getType() != NEWLINE))
        {
            consume();
        }
        if(la(1)!=null)
        {
            consume();
        }
    }

    private boolean match(int[] pattern) throws IOException
    {
        // start from offset 0;
        return match( pattern, 0 );
    }

    /**
     * Match the pattern exactly against the tokens after the lookahead offset
     * @param pattern
     * @param lookaheadOffset
     * @throws IOException
     */
    private boolean simpleMatch( int[] pattern, int lookaheadOffset ) throws IOException
    {
        for (int i = 0 ; i < pattern.length; i++)
        {
            Token t = la(i + lookaheadOffset + 1);
            if (t == null  || t.getType() != pattern[i]) return false;
        }
        return true;
    }

    private int findNextNEWLINE(int laOffset) throws IOException
    {
        int i = 0;
        Token t = la(laOffset + i + 1);
        while( t != null )
        {
            t = la(laOffset + 1 + i);
            if( t != null && t.getType() == NEWLINE )
            {
                break;
            }

            i++;
        }

        return laOffset +i;
    }

    /**
     * Slides the phrase forward one token at a time from laOffset+1 and returns the offset just
     * before the first exact match. Returns -1 at end of input or after crossing MAX_SKIP_LINES
     * newlines.
     */
    private int findPhrase( int[] phrase, int laOffset ) throws IOException
    {
        int newLineCount = 0;
        int offset = laOffset;
        while( newLineCount < SunGCParser.MAX_SKIP_LINES )
        {
            offset++;
            if( simpleMatch( phrase, offset ) )
            {
                return offset;
            }
            else
            {
                Token t = la(offset + 1);
                if( t == null )
                {
                    return -1;
                }
                if( t.getType() == NEWLINE )
                {
                    newLineCount++;
                }
            }
        }

        return -1;
    }

    /**
     * @param pattern
     * @param start
     * @return a pattern after cut-off at the next PI_IGNORE_UNTIL_TARGET_END
     */
    private int[] getPhrase( int[] pattern, int start )
    {
        int end = start;
        while( pattern[end] != PI_IGNORE_UNTIL_TARGET_END )
        {
            end++;
        }

        int[] phrase = new int[ end - start ];
        for( int j = start; j < end; j++ )
        {
            phrase[j-start] = pattern[j];
        }

        return phrase;
    }

    /**
     * Checks whether the pattern matches the tokens after the lookaheadOffset.
     * @param pattern
     * @param lookaheadOffset
     * @return true if the pattern matched
     * @throws IOException
     */
    private boolean match(int[] pattern, int lookaheadOffset) throws IOException
    {
        int laMatched = 0;
        for (int i = 0; i < pattern.length; i++)
        {
            int tokenType = pattern[i];
            // Fetched before the switch; only the default branch uses it.
            Token t = la(lookaheadOffset + laMatched + 1);

            switch (tokenType)
            {
            case PI_IGNORE_UNTIL_TARGET_END:
                break;		//do nothing
            case PI_IGNORE_UNTIL:
                int[] phrase = getPhrase( pattern, i + 1);
                // An empty skip phrase skips nothing and leaves the position unchanged.
                if( phrase.length == 0 )
                {
                    break;
                }

                // Searches relative to the tokens matched so far, not to lookaheadOffset, so it is
                // only accurate for the offset 0 that the public path uses.
                laMatched = findPhrase( phrase, laMatched );
                if( laMatched == -1 )
                {
                    return false;
                }
                break;
            default:
                if (t == null || t.getType() != tokenType)
                {
                    return false;
                }
                laMatched++;
                break;
            }
        }
        return true;
    }


    /**
     * Matches the token stream against the patterns and returns the next event,
     * or null when there are no more tokens.
     *
     * @return the next event, or null at the end of the log
     * @throws IOException
     */
    @Override
    public GCDetail getNextEvent() throws IOException
    {
        // Patterns load lazily on the first call. Any load error is thrown from here, not from the
        // constructor.
        if (mPatternList == null)
        {
            initialize();
            mPatternListCount = mPatternList.size();
        }
        // successfully matched and populated gc event
        GCDetail gc = null;

        while (gc == null)
        {
            boolean bFoundMatch = false;
            // try to match on everything until it matches something.
            for (int i = 0; i < mPatternList.size(); i++)
            {
                Pattern p = (Pattern) mPatternList.get(i);
                if (!match(p.getTokenPattern()))
                {
                    continue;
                }

                // populate a gc event obj
                gc = populateEvent(p);
                bFoundMatch = true;

                // Move the last matching pattern up front to reduce the number of match attempts.
                mKnownSyntaxCount++;
                // Moves the matched pattern to the front, so the order of mPatternList changes
                // during parsing. Pattern priority is therefore not fixed after the first match.
                if (i != 0)
                {
                    mPatternList.remove(i);
                    mPatternList.add(0, p);
                }
                break;
            }

            if (gc != null )
            {
                SunGCDetail sgc = (SunGCDetail) gc;
                // Concurrent phases are never returned one by one. Type 2 first flushes any open
                // cycle into a composite and then starts a new cycle. Type 8 closes the cycle it
                // has just joined.
                if (sgc.isConcurrentEvent())
                {
                    gc = null; // we'll return either this or the constructed event, or the constructed event in next loop
                    // type 2 starts a new concurrent cycle, type 8 ends it
                    if (sgc.getType() == 2 && mAggrContainerForConcurrentEvents.size() > 0)
                    {
                        gc = constructCompositeConcurrentEvent();
                    }
                    mAggrContainerForConcurrentEvents.add(sgc);
                    if (sgc.getType() == 8)
                    {
                        gc = constructCompositeConcurrentEvent();
                    }
                }

            }
            else if (la(1)==null || la(1).getType() == EOF)
            {
                // At end of input, an unfinished concurrent cycle is still emitted as one
                // composite event before null is returned.
                if (mAggrContainerForConcurrentEvents.size() > 0)
                    {
                    return constructCompositeConcurrentEvent();
                    }
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("SunGCParser: " + mFileName + "<EOF> (No More Tokens)");
                }
                break;
            }
            else if (!bFoundMatch)
            {
                // we found an unrecognized syntax
                mUnknownSyntaxCount++;
                dumpSyntaxToLog(0,"Unrecognized Syntax:");

                // consume until next EOL
                drainRestOfLine();
            }
            // recognized a syntax but couldn't construct event; skip
        }

        if (gc != null)
            mParsedEventCount++;
        return gc;
    }

    /**
     * Merges the collected concurrent events into a new, unpooled detail. Field 18 gets the sum of
     * their durations, and field 0 gets the raw time of the type-2 event (the last one wins if
     * several exist). The container is cleared, so each phase is counted in exactly one composite.
     */
    private GCDetail constructCompositeConcurrentEvent()
    {
        SunGCDetail newgc = new SunGCDetail();
        double totalDuration = 0.0d;
        for(int i = 0; i < mAggrContainerForConcurrentEvents.size(); i++)
        {
            SunGCDetail gc = (SunGCDetail)mAggrContainerForConcurrentEvents.get(i);
            totalDuration += gc.getDuration();
            if (gc.getType() == 2)
            {
                newgc.setField(0,Double.toString(gc.getRawTime())); // get the time from the event that starts the cycle
            }
        }
        mAggrContainerForConcurrentEvents.clear();
        newgc.setField(18, Double.toString(totalDuration)); // total duration of the aggregated events
        newgc.setField(36, "" ); // empty string means don't use the pattern-based collectionype, but fixed scollection type.
        return newgc;
    }

    /**
     * Stays 0 until getNextEvent has loaded the patterns.
     */
    public int getAvailablePatternCount()
    {
        return mPatternListCount;
    }

    /**
     * For testing only!
     *
     * @param args
     */
    public static void main(String[] args)
    {
        SunGCParser parser = null;
        GCDetail gc = null;

        try
        {
            parser = new SunGCParser("C:\\Documents and Settings\\gcuser\\Desktop\\RulePRO-Prod_garbagecollection.log",
                    "D:\\pr_temp\\gc\\sun\\sungcgrammars.txt");

            while ((gc = parser.getNextEvent()) != null)
            {
                double d = gc.getDuration();
                double s = ((SunGCDetail)gc).getRawTime();
                oLog.infoForced(s+": "+gc.getCollectionType()+ ", "+d);
                parser.recycleGCEvent(gc);
            }
        }
        catch (Throwable t)
        {
            OutOfMemoryReporter.reportIfOutOfMemory(t);
            oLog.error("error!!!!", t);
        }
        finally
        {
            if (parser != null)
            {
                parser.dumpParseReportToLog();
                parser.cleanup();
            }
            try
            {
                // Pauses two seconds after the run before printing "done".
                Thread.sleep(2000);
            }
            catch (Exception e)
            { }
            System.out.println("done");
        }
    }

}
