package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Perform validation of conversion of a statement when the type to be converted
 * to is a platform date.
 *
 */
public class ToPlatformDateValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 *
     * @param scalar 
	 * @return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILScalar scalar) {
		// Only text and the date and time scalars convert to a platform date; numeric scalars do
		// not.
		switch (scalar) {
		case TEXT:
		case DATE:
		case DATETIME:
		case TIMEOFDAY:
			return true;
		default:
			return super.visit(scalar);
		}
	}
	
	/**
	 *
	 *@param platformRecordType 
	 *@return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILPlatformRecordType platformRecordType) {
		return PlatformRecords.DATE_RECORD.equals(platformRecordType);
	}
}
