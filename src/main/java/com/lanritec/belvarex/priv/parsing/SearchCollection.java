package com.lanritec.belvarex.priv.parsing;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A class used to package patterns together that should be compared
 *  against the same text.<P>
 *
 * Iteration starts at the first pattern and can be restarted with
 *  <code>reset()</code>.<P>
 *
 * Instances of this are <i>not</i> guaranteed to be thread safe.
 *
 */

public class SearchCollection {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SearchCollection.java,v 1.2 2006/04/26 21:06:02 devtwo Exp $");

	private String[] mPatternList = null;
	private String[] mPatternNameList = null;
	private int[] mCompileOptions = null;
	private int mPatternIndex = 0;

	/**
	 * This constructor takes the actual java.util.regex flags for compiling the
	 *  pattern.
	 */
	public SearchCollection(String[] aPatternList, String[] aPatternNameList, int[] aCompileOptions) {
		// The arrays are kept, not copied; the name and option arrays are expected to line up with
		// the pattern array by index.
		mPatternList = aPatternList;
		mPatternNameList = aPatternNameList;
		mCompileOptions = aCompileOptions;
	}


	/**
	 * Get the pattern for the next search
	 */
	public String getNextPattern() {
		if (mPatternList == null) {
			return null;
		}

		// Once the index reaches the length, null is returned without moving the index further.
		if (mPatternIndex == mPatternList.length) {
			return null;
		}

		try {
			return mPatternList[mPatternIndex];
		} finally {
			// Advanced in finally so that the index points past the pattern just returned; the
			// getCurrent methods read index minus one.
			mPatternIndex++;
		}
	}


	/**
	 * Get the name for the current.  This would be the name most recently
	 *  returned from <code>getNextPattern()</code>.
	 */
	public String getCurrentPatternName() {
		if (mPatternNameList == null) {
			return null;
		}

		// Zero means getNextPattern has not been called since construction or reset.
		if (mPatternIndex == 0) {
			return null;
		}

		// A shorter names array still reads past its end here when the index is more than one
		// beyond its length.
		if ((mPatternIndex - 1) == mPatternNameList.length) {
			return null;
		}

		return mPatternNameList[mPatternIndex - 1];
	}


	/**
	 * The compile options integer representing the compile options for the
	 * pattern most recently returned by <code>getNextPattern()</code>
	 */
	public int getCurrentCompileOptions() {
		// -1 marks "no options"; it is not a valid flag set to pass to Pattern.compile.
		if (mCompileOptions == null) {
			return -1;
		}

		if (mPatternIndex == 0) {
			return -1;
		}

		if ((mPatternIndex - 1) == mCompileOptions.length) {
			return -1;
		}

		return mCompileOptions[mPatternIndex - 1];
	}


	/**
	 * True if there are more patterns; false if the list of patterns is null
	 *  or all of them have been returned by <code>getNextPattern()</code>.
	 */
	public boolean hasMorePatterns() {
		if (mPatternList == null) {
			return false;
		}

		return mPatternIndex != mPatternList.length;
	}


	/**
	 * Set the pattern iterator back to the beginning.
	 */
	public void reset() {
		mPatternIndex = 0;
	}

}
