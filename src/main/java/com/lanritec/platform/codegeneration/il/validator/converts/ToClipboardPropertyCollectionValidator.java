/*
 * Answers whether a platform record type may be converted to a clipboard property collection by
 * comparing it with PlatformRecords.CLIPBOARDPROPERTYCOLLECTION; scalars and other visited kinds
 * of type keep DefaultValidator's answer.
 */
package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Perform validation of conversions to a clipboard property collection: only such a collection converts.
 */
public class ToClipboardPropertyCollectionValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * @param platformRecordType
	 * @return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILPlatformRecordType platformRecordType) {
		// Calling equals on the constant makes a null record type give false rather than throw,
		// and no other record type falls back to the base class.
		return PlatformRecords.CLIPBOARDPROPERTYCOLLECTION.equals(platformRecordType);
	}
}
