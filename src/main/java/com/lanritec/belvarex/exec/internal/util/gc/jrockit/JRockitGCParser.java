package com.lanritec.belvarex.exec.internal.util.gc.jrockit;

import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.exec.internal.util.gc.GCParser;
import com.lanritec.belvarex.exec.internal.util.gc.Pattern;
import com.lanritec.belvarex.exec.internal.util.gc.Token;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Pattern-driven parser: each pattern is a token-type sequence plus a field index per token, and
 * the first pattern matching the lookahead fills a pooled JRockitGCDetail.
 */
public class JRockitGCParser extends GCParser implements JRockitGCTokenTypes, JRockitGCData
{
	public static final String COPYRIGHT =	"Copyright (c) 2008  Example Software Corp." ;

	public static final String VERSION = ModuleVersion.register("$Id: JRockitGCParser.java 0 2019-10-10 14:59:04Z - $");

	private static final LogHelper oLog = new LogHelper(JRockitGCParser.class);
	

	private String mFileName;
	private String mLocalPatternFileName;
	private boolean mLoadLocal = false;
	private List mDetailPool = new ArrayList();

	private int mPatternListCount;

	
	/**
	 *  Constructor for the JRockitGCParser object
	 *
	 *@param  aReader                     the verbose gc log
	 *@exception  IOException  Exception raised
	 */
	public JRockitGCParser(Reader aReader) throws IOException
	{
		mFileName = "<verbose gc log read from Reader>";
		mTokenizer = new JRockitGCTokenizer(aReader);
		mTokenBuffer = new ArrayList();
		// Pre-fills the pool; getDetail creates new details once the pool is empty, so 10 is not a
		// limit.
		for(int i=0; i<10; i++){
			mDetailPool.add(new JRockitGCDetail());
		}
	}


	/**
	 *  Constructor for the JRockitGCParser object
	 *
	 *@param  aFileName                   the verbose gc log file
	 *@exception  IOException  Exception raised
	 */
	public JRockitGCParser(String aFileName) throws IOException
	{
		mFileName = aFileName;
		mTokenizer = new JRockitGCTokenizer(mFileName);
		mTokenBuffer = new ArrayList();
		for(int i=0; i<10; i++){
			mDetailPool.add(new JRockitGCDetail());
		}
	}
	
	private JRockitGCParser(String aFileName, String aPatternFile) throws IOException
	{
		mFileName = aFileName;
		mTokenizer = new JRockitGCTokenizer(mFileName);
		mTokenBuffer = new ArrayList();
		mLocalPatternFileName = aPatternFile;
		// Makes initialize read patterns from mLocalPatternFileName instead of the rule base.
		mLoadLocal = true;
		for(int i=0; i<10; i++){
			mDetailPool.add(new JRockitGCDetail());
		}
	}

	@Override
    public void cleanup()
	{
		mTokenizer.cleanup();
	}


	/**
	 *  Loads the pattern list.
	 */
	private void initialize()
	{
		try
		{
			if(!mLoadLocal){
				// Any load failure becomes a PRRuntimeException thrown from the first getNextEvent
				// call.
				mPatternList = Pattern.loadPatternsFromRuleBase("webwb", "jrockit_gc_grammar", "txt", JRockitPattern.class);// load patterns from rulebase
			}
			else{
				mPatternList = Pattern.loadPatterns(mLocalPatternFileName, JRockitPattern.class);// load patterns from local file
			}
		}
		catch(Exception e)
		{
			throw new PRRuntimeException("Unable to load the pattern definition file.", e);
		}
	}


	/**
	 * Returns a GCEvent to the pool for reuse.
	 *
	 * @param  aDetail  the GCEvent to recycle
	 */
	@Override
    public void recycleGCEvent(GCDetail aDetail)
	{
		// Details of other types are ignored and not pooled.
		if(aDetail instanceof JRockitGCDetail)
		{
		    JRockitGCDetail detail = (JRockitGCDetail) aDetail;
            detail.cleanForReuse();
			mDetailPool.add(detail);
		}
	}

	
	/**
	 * GCEvent factory method.
	 */
    public GCDetail getDetail()
	{
		if(mDetailPool.size() > 0){
			// Removes from the front of an ArrayList, which shifts the remaining entries.
			return (JRockitGCDetail) mDetailPool.remove(0);
		}
		else{
			return new JRockitGCDetail();
		}
	}
	
	/**
	 *  Consumes tokens up to and including the next newline.
	 *
	 *@exception  IOException  Description of the Exception
	 */
	private void drainRestOfLine() throws IOException
	{
		// Stops at end of tokens as well as at NEWLINE, so it cannot loop past the input.
		while (la(1) != null && la(1).getType() != NEWLINE)
		{
			consume();
		}
		if (la(1) != null)
		{
			consume();
		}
	}


    /**
     *  Fills a detail from the tokens matched by the pattern; returns null if no field was mapped.
     *
     *@exception  IOException  Description of the Exception
     */
    private GCDetail populateEvent(Pattern p) throws IOException
    {
        GCDetail gc = getDetail();
        gc.pattern = p.getName();
        gc.jvmVendor = "BEA";
        // pattern and mapping are indexed together, so the field-position array must be at least
        // as long as the token pattern.
        int[] pattern = p.getTokenPattern();
        int[] mapping = p.getFieldPosition();
        int fieldsMapped = 0;
        int tokensMatched = 0;

        for(int i = 0; i < pattern.length; i++)
        {
            tokensMatched++;
            int mapTarget = mapping[i];
            // Offsets start at 1, so la(tokensMatched) is the token matched by pattern[i].
            Token t = la(tokensMatched);
            if(mapTarget > -1 && t != null)
            {
                fieldsMapped++;

                ((JRockitGCDetail) gc).setField(mapTarget, t.getText());
            }
        }
        // All matched tokens are consumed even when nothing is mapped, so the parser always moves
        // forward.
        consume(tokensMatched);

        if(fieldsMapped == 0)
        {
            mIgnoredSyntaxCount++;
            // The detail taken from the pool is not returned to it here.
            return null;
        }
        else
        {
            return gc;
        }
    }

	
	/**
	 *  Checks whether the upcoming tokens, starting after offset, match the pattern.
	 *
	 *@param  pattern
	 *@return                   true if every token matches
     * @param  offset
	 *@exception  IOException  Description of the Exception
	 */
	private boolean match(int[] pattern, int offset) throws IOException
	{
		boolean bMatch = true; // Attempt to match.
		int laMatched = 0;
		// loop over the tokens
		for (int i = 0; i < pattern.length; i++)
		{
			int tokenType = pattern[i];
			Token t = la(offset + laMatched + 1);
			// A null token ends the match, so a pattern longer than the remaining input never
			// matches.
			if (t == null || (t != null && t.getType() != tokenType))
			{
				bMatch = false;
				break;
			}
			// we matched, but keep looking
			laMatched++;
			bMatch = true;
		}
		// An empty pattern yields true and would match any input.
		return bMatch;
	}


	private boolean match(int[] pattern) throws IOException
	{
		return match(pattern, 0);
	}


	/**
	 *  Gets the next gCEvent attribute of the JRockitGCParser object
	 *
	 *@return                   The nextGCEvent value
	 *@exception  IOException  Description of the Exception
	 */
	@Override
    public GCDetail getNextEvent() throws IOException
	{
		if (mPatternList == null)
		{
			initialize();
            // Recorded once after the first load; later reordering keeps the size the same.
            mPatternListCount = mPatternList.size();
		}
		GCDetail gc = null;
		// We keep looping until we're able to create a gc detail object. (by matching a pattern)
		while (gc == null)
		{
			boolean bFoundMatch = false;
			for(int i=0; i<mPatternList.size(); i++)
			{
				Pattern p = (Pattern) mPatternList.get(i);
				boolean b = match(p.getTokenPattern());
				// We found a match!
				if (b)
				{
					gc = populateEvent(p);
                    bFoundMatch = true;
                    mKnownSyntaxCount++;
                    // match was found before end of list - move it to head of list...
                    if (i != 0)
                    {
                        // Move-to-front: patterns that match often are tried first next time. The
                        // list order changes but its contents do not.
                        mPatternList.remove(i);
                        mPatternList.add(0, p);
                    }
					break;
				}
			}
			// Did not find a match.  We'll need to consume this line and try again
			if (gc == null)
			{
				if (la(1) != null && la(1).getType() != EOF)
				{
                    // After a match that mapped nothing, the tokens are already consumed, so the
                    // line is not drained.
                    if(!bFoundMatch){
                        mUnknownSyntaxCount++;
                        dumpSyntaxToLog(0, "Unrecognized Syntax:");
                        drainRestOfLine();
                    }
				}
				else
				{
					if(oLog.isDebugEnabled()){ 	oLog.debug("JRockitGCParser: " + mFileName + "<EOF> (No More Tokens)");	}
					break;
				}
			}
		}
		if(gc != null){ mParsedEventCount++; }
		return gc;
	}


	public static void main(String[] args) throws Exception
	{
		JRockitGCParser parser = new JRockitGCParser("D:\\pr_temp\\jrockit_verbose_log_singlecon142.log", "D:\\pr_temp\\jrockit_gc_grammar.txt");
		GCDetail gc = null;
		while ((gc = parser.getNextEvent()) != null)
		{
			System.out.println(gc.getEventTime(null) + ": " + gc.getCollectionType() + " " + gc.getGarbageAmount() + " " + gc.getDuration());
			parser.recycleGCEvent(gc);
		}
        parser.cleanup();

	}

}
