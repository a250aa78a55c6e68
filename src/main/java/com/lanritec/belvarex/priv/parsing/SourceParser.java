package com.lanritec.belvarex.priv.parsing;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for searching through a String using two sets of criteria; one to
 *   indicate the neighborhood of interest (Near), and one to take a look at
 *   to see if it meets the search criteria (LookFor).
 * 
 * There isn't any particular thread-safety in this; no assumptions on thread
 *  safety about this object should be made.
 *
 */

public class SourceParser {
	
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SourceParser.java,v 1.2 2006/04/26 21:06:02 devtwo Exp $");
	
	private Pattern mLookFor;
	private Pattern mNear;
	private int mBefore;
	private int mAfter;
	
	private Matcher mLookForMatcher;
	private Matcher mNearMatcher;
	
	private String mSource;
	
	private String mNearSubString = null;
	private int mNearSubStringStart = -1;
	private int mNearSubStringEnd = -1;
	
	private String mCurrentMatch = null;
	private int mMatchStart = -1;
	private int mMatchEnd = -1;
	private String[] mCurrentMatchParts = null;
	

	// bookkeeping variables for the positions for the last look
	private int mLastLookForMatch = 0;
	private int mLastNearMatch = 0;
	
	public SourceParser(String aLookFor, int aLookForOptions,
						String aNear, int aNearOptions,
						int nNearBefore, int nNearAfter,
						String aSource) {
		
		// Zero options takes the single-argument compile; the result is the same as passing zero
		// flags.
		if (aLookForOptions == 0) {
			mLookFor = Pattern.compile(aLookFor);
		} else {
			mLookFor = Pattern.compile(aLookFor, aLookForOptions);
		}
		
		mNear = null;

		mSource = aSource;
		mBefore = nNearBefore;
		mAfter = nNearAfter;
		
		if (aNear != null) {
			if (aNearOptions == 0) {
				mNear = Pattern.compile(aNear);
			} else {
				mNear = Pattern.compile(aNear, aNearOptions);
			}
			// With a Near pattern the LookFor matcher starts out null, so the first getNextMatch
			// call finds a Near region first.
			mNearMatcher = mNear.matcher(mSource);
		} else {
			// without a Near pattern the LookFor search runs over the
			//   whole source
			mLookForMatcher = mLookFor.matcher(mSource);
		}
		
	}
	
	
	/**
	 * Search for the next match of the pattern. 
	 * Returns true if a match was found, false if there are no more matches.
	 */
	public boolean getNextMatch() {
		boolean bHaveStatus = false;
		boolean bHaveMatch = false;
		
		// if the lookFor subsearch comes up empty, then we have to go and find
		//  the next area of interest.  If the near search comes up empty, then
		//  we're done.
		while (!bHaveStatus) {
			if (mLookForMatcher == null) {
				if (mNearMatcher == null) {
					bHaveStatus = true;
					bHaveMatch = false;

					mNearSubString = null;
					mNearSubStringStart = -1;
					mNearSubStringEnd = -1;
					
					mCurrentMatch = null;
					mMatchStart = -1;
					mMatchEnd = -1;
					mCurrentMatchParts = null;

					continue;
				}
				
				// the start position may pass the end after an empty match there
				boolean bFoundMatch = mLastNearMatch <= mNearMatcher.regionEnd() && mNearMatcher.find(mLastNearMatch);
				if (bFoundMatch) {
					// found the next Near; set up the LookFor and try again
					mLastNearMatch = mNearMatcher.start() + 1;
					
					// bounds check
					mNearSubStringStart = (mNearMatcher.start() - mBefore) < 0 ? 0 : (mNearMatcher.start() - mBefore);
					mNearSubStringEnd = (mNearMatcher.end() + mAfter) > mSource.length() ? mSource.length() : (mNearMatcher.end() + mAfter);
					
					mNearSubString = mSource.substring(mNearSubStringStart, mNearSubStringEnd);
					
					// create a new matcher on the subset
					mLookForMatcher = mLookFor.matcher(mNearSubString);
					mLastLookForMatch = 0;

					continue;
				} 

				// nothing found, so we're all out
				bHaveStatus = true;
				bHaveMatch = false;
				
				// mNearSubString keeps the last window here; only its bounds are reset.
				mNearSubStringStart = -1;
				mNearSubStringEnd = -1;

				mCurrentMatch = null;
				mMatchStart = -1;
				mMatchEnd = -1;
				mCurrentMatchParts = null;

				continue;
			} 

			// else, we have a matcher running over a subset, so get the
			//   next lookFor match
			
			boolean bFoundMatch = mLastLookForMatch <= mLookForMatcher.regionEnd() && mLookForMatcher.find(mLastLookForMatch);
			if (bFoundMatch) {
				// found the match
				bHaveStatus = true;
				bHaveMatch = true;
				
				// Resuming one past the start rather than at the end allows overlapping LookFor
				// matches.
				mLastLookForMatch = mLookForMatcher.start() + 1;

				mCurrentMatch = mLookForMatcher.group();
				// These offsets are relative to the Near window when a Near pattern is in use, not
				// to the whole source.
				mMatchStart = mLookForMatcher.start();
				mMatchEnd = mLookForMatcher.end();

				// Group zero is excluded, so the parts hold only the capture groups; a group that
				// did not take part gives null.
				mCurrentMatchParts = new String[mLookForMatcher.groupCount()];
				for (int i = 0; i < mCurrentMatchParts.length; i++) {
					mCurrentMatchParts[i] = mLookForMatcher.group(i+1);
				}

				continue;
			}

			// no more matches for this subset, so try the next subset; force
			//   this to be set up during the next iteration
			mLookForMatcher = null;
		}

		return bHaveMatch;
	}


	public String getNearSubString() {
		return mNearSubString;
	}


	public int getNearSubStringStart() {
		return mNearSubStringStart;
	}


	public int getNearSubStringEnd() {
		return mNearSubStringEnd;
	}


	public String getMatchString() {
		return mCurrentMatch;
	}


	public int getMatchStringStart() {
		return mMatchStart;
	}


	public int getMatchStringEnd() {
		return mMatchEnd;
	}


	public String[] getMatchParts() {
		return mCurrentMatchParts;
	}

}
