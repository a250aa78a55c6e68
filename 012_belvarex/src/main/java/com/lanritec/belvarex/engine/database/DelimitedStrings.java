package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/** Buffering class used to (e.g.) build WHERE clauses and similar things */
class DelimitedStrings {
	public static final String COPYRIGHT = "Copyright (c) 2003  " + "Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DelimitedStrings.java,v 1.7 2006/04/26 21:10:29 jdoe Exp $");

/* PRIVATE MEMBERS */
	/** Delimiter (default is comma) */
	private String mDelim;

	/** Buffered list */
	private StringBuffer mText = new StringBuffer(1024);

	/** Constructor -- delimiter is comma */
	DelimitedStrings() {
		// The delimiter is padded with spaces so that entries stay separate tokens in generated
		// SQL.
		mDelim = " , ";
	}

	/** Constructor -- delimiter is specified */
	DelimitedStrings(String aDelim) {
		mDelim = StringUtils.concat(0, " ", aDelim, " ");
	}

	/** Add an entry, separated by the delimiter */
	void add(String aEntry) {
		// No delimiter is added before the first entry, e.g. adding "a" and then "b" gives "a ,
		// b".
		if (mText.length() > 0) {
			mText.append(mDelim);
		}
		mText.append(aEntry);
	}

	/** Add an entry, separated by the delimiter, which is single-quoted */
	void addSingleQuoted(String aEntry) {
		if (mText.length() > 0) {
			mText.append(mDelim);
		}
		// The entry is wrapped in quotes exactly as given; embedded quotes are not escaped.
		mText.append("'");
		mText.append(aEntry);
		mText.append("'");
	}

	/** Turn into an actually usable expression */
	public String toString() {
		return mText.toString();
	}

	/** Get the length */
	public int length() {
		return mText.length();
	}
}
