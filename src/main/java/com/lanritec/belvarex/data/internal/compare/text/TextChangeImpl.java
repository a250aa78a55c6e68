/*
 * Pairs a change operation with the text it applies to, as one entry of a text comparison result.
 * Two entries are equal only when both the operation and the text match, and the hash code
 * combines both to stay consistent with that. The text must be non-null, since toString, equals
 * and hashCode all call methods on it.
 */
package com.lanritec.belvarex.data.internal.compare.text;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.TextChange;

public class TextChangeImpl implements TextChange {
	private static final String VERSION = ModuleVersion.register("$Id: TextChangeImpl.java 164423 2015-11-19 19:59:47Z DevUserOne $");
	protected ChangeOperation mOperation;
	protected String mText;
	public TextChangeImpl(ChangeOperation aOperation, String aText) {
		mOperation = aOperation;
		mText = aText;
	}
	public String toString() {
		// Newlines become the pilcrow sign so the output stays on one line, e.g. text "a\nb"
		// prints as "a¶b".
		String sPrettyText = mText.replace('\n', '\u00B6');
		return "TextChangeImpl(" + mOperation + ",\"" + sPrettyText + "\")";
	}

	public boolean equals(Object aCompareTo) {
		if (aCompareTo == null)
			return false;
		if (aCompareTo instanceof TextChangeImpl) {
			TextChangeImpl tciCompareTo = (TextChangeImpl) aCompareTo;
			// The operation is compared by reference and the text by value.
			return tciCompareTo.mOperation == mOperation && tciCompareTo.mText.equals(mText);
		}
		return false;
	}	public int hashCode() {
		int nOperation = getOperation().hashCode();
		int nTextValue = getText().hashCode();
		// The operation's hash is squared and the text's hash is added, wrapping on overflow; e.g.
		// hashes 3 and 5 give 14.
		return nOperation * nOperation + nTextValue;
	}
	public ChangeOperation getOperation() {
		return mOperation;
	}
	public String getText() {
		return mText;
	}
}
