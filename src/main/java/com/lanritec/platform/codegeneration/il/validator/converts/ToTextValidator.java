package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Perform validation of conversions of a statement when the type to be converted
 * to is TEXT. 
 *
 */
public class ToTextValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 *
     * @param scalar 
	 * @return true when conversion is possible 
	 */
	@Override
	public Boolean visit(final ILScalar scalar) {
		// Every scalar, TRUEFALSE and CHARACTER included, converts to text.
		return true;
	}

	/**
	 *
	 *@param platformRecordType 
	 *@return true when conversion is possible 
	 */
	@Override
	public Boolean visit(final ILPlatformRecordType platformRecordType) {
		if (PlatformRecords.STRING_BUFFER.equals(platformRecordType)) {
			return true;
		} else if (PlatformRecords.DATE_RECORD.equals(platformRecordType)) {
			return true;
		} else if (PlatformRecords.CLIPBOARDPROPERTYCOLLECTION.equals(platformRecordType)) {
			return true;
		} 
		// Other platform records reach the default and are rejected.
		return super.visit(platformRecordType);
	}
}
