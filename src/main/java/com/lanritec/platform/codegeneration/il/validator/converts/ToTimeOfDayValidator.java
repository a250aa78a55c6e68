/*
 * Answers whether a source type may be converted to TIMEOFDAY. Six scalars give true here and any
 * other scalar gets DefaultValidator's answer, while a platform record gives true only when it
 * equals PlatformRecords.DATE_RECORD.
 */
package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Perform validation of conversions to TIMEOFDAY: text, times, date-times (their time part) and numbers (fractions of a day) convert, as does a platform date.
 */
public class ToTimeOfDayValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * @param scalar
	 * @return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILScalar scalar) {
		// DATE is not listed, so a plain date gets the base class's answer while DATETIME is
		// accepted here; ToDateValidator likewise leaves TIMEOFDAY to the base class.
		switch (scalar) {
		case TIMEOFDAY:
		case DATETIME:
		case DECIMAL:
		case DOUBLE:
		case INTEGER:
		case TEXT:
			return true;
		default:
			return super.visit(scalar);
		}
	}

	/**
	 * @param platformRecordType
	 * @return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILPlatformRecordType platformRecordType) {
		return PlatformRecords.DATE_RECORD.equals(platformRecordType);
	}
}
