package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFilenameFilter;

import java.io.IOException;

/**
 * A simple {@link com.lanritec.belvarex.pub.util.PRFilenameFilter
 * PRFilenameFilter} that accepts filenames that match a mask given in the
 * constructor. The mask can be an absolute literal, it can have a single wild
 * card, '*', in either or both of the name and extension parts of the file.
 * Matches are case sensitive. A single instance cannot be used to filter
 * multiple directories.
 * 
 * 
 */
public class SimpleFilenameFilter implements PRFilenameFilter {
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: SimpleFilenameFilter.java 0 2019-10-10 14:59:52Z - $");

	/**
	 * Constructs a new SimpleFilenameFilter that will check candidate files
	 * against the specified file mask. The filter can filter only files in a
	 * single directory, if an attempt is made to filter files in a different
	 * directory the filter will return false.
	 * 
	 * @param aCandidateLocation
	 *            The directory that the filter can process.
	 * @param aMask
	 *            A literal file name possibly with a single '*' wild card
	 *            character in either or both of the name or extension portions
	 *            of the file name.
	 * 
	 * @throws IOException
	 *             If there is an error obtaining the canonical path of the
	 *             location from which the filter can operate.
	 * @throws NullPointerException
	 *             If the specified <tt>aMask</tt> is <tt>null</tt>.
	 */
	public SimpleFilenameFilter(PRFile aCandidateLocation, String aMask) throws IOException {
		// A null mask is rejected up front, because every later step reads it.
		if (aMask == null)
			throw new NullPointerException();

		String name = null;
		String ext = null;

		// Only the first dot splits name from extension: "a.b.c" gives name "a" and extension
		// "b.c".
		int indx = aMask.indexOf('.');
		if (indx == -1) {
			mNoDot = true;
			name = aMask;
		} else {
			mNoDot = false;
			name = aMask.substring(0, indx);
			ext = aMask.substring(indx + 1);
		}

		// Only the first '*' is a wildcard: "ab*cd" gives prefix "ab" and suffix "cd". With no
		// '*', the suffix stays null and an exact match is needed.
		indx = name.indexOf('*');
		if (indx != -1) {
			mNamePrefix = name.substring(0, indx);
			mNameSuffix = name.substring(indx + 1);
		} else {
			mNamePrefix = name;
		}

		if (ext != null) {
			indx = ext.indexOf('*');
			if (indx != -1) {
				mExtensionPrefix = ext.substring(0, indx);
				mExtensionSuffix = ext.substring(indx + 1);
			} else {
				mExtensionPrefix = ext;
			}
		}

		// The canonical path is taken last, so an IOException here happens after the mask has been
		// parsed.
		mCanonicalPath = aCandidateLocation.getCanonicalPath(); // verify
		// caller here
		// will throw
		// IOException
		// for us
	}

	/**
	 * Tests if a specified file should be included in a file list.This can only
	 * return true if the candidate location object is in the same location as
	 * was passed in to the constructor, and has a filename that matches the
	 * mask pattern.
	 * 
	 * @param aCandidateLocation
	 *            The directory whose files are being examined.
	 * @param aCandidateName
	 *            The name of the file being considered for selection.
	 * @return <code>true</code> if and only if the specified file should be
	 *         included in the file list.
	 */
	public boolean accept(PRFile aCandidateLocation, String aCandidateName) {
		return directoryMatch(aCandidateLocation) && fullNameMatch(aCandidateName);
	}

	private boolean fullNameMatch(String aCandidateName) {
		// A null name matches only if no part was set, which never happens once the constructor
		// has run.
		if (aCandidateName == null) {
			return (mNamePrefix == null) && (mNameSuffix == null) && (mExtensionPrefix == null)
					&& (mExtensionSuffix == null);
		}

		// For a mask without a dot, the whole candidate name, dots included, is matched against
		// the name part.
		if (mNoDot) {
			return partMatch(aCandidateName, mNamePrefix, mNameSuffix);
		}

		String name = null;
		String ext = null;
		int indx = aCandidateName.indexOf('.');
		// A dotted mask never matches a candidate name that has no dot.
		if (indx == -1)
			return false;

		name = aCandidateName.substring(0, indx);
		ext = aCandidateName.substring(indx + 1);

		return partMatch(name, mNamePrefix, mNameSuffix) && partMatch(ext, mExtensionPrefix, mExtensionSuffix);
	}

	/**
	 * A null part matches only when the mask part was also null, e.g. a mask "a." against the
	 * extension "" does not apply here.
	 */
	private boolean partMatch(String name, String prefix, String suffix) {
		if (name == null)
			return (prefix == null) && (suffix == null);

		// With no wildcard the match must be exact; with a wildcard it checks the start and end,
		// so "a*a" also matches "a".
		if (suffix == null)
			return name.equals(prefix);

		boolean preMatch = false;
		boolean sufMatch = false;

		preMatch = name.startsWith(prefix);
		sufMatch = name.endsWith(suffix);

		return preMatch && sufMatch;
	}

	/**
	 * @param aCandidateLocation
	 *            The directory being examined.
	 * @return <code>true</code> if its canonical path equals the one given to
	 *         the constructor.
	 */
	protected boolean directoryMatch(PRFile aCandidateLocation) {
		boolean returnVal = false;
		try {
			// never should check candidate location to see if it is a
			// directory because it might not
			// exist, filter should be able to operate on non-existent
			// directories

			returnVal = mCanonicalPath.equals(aCandidateLocation.getCanonicalPath());
		} catch (IOException e) {
			// don't do anything, just fall through and return false
		}

		return returnVal;
	}

	protected String mNamePrefix = null;

	private String mNameSuffix = null;

	private String mExtensionPrefix = null;

	private String mExtensionSuffix = null;

	private String mCanonicalPath = null;

	/** Whether the mask has no dot, so the whole name is matched as one part. */
	private boolean mNoDot = false;
}
