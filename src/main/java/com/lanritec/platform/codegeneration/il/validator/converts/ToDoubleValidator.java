package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Perform validation of conversion of a statement when the type to be converted
 * to is a Double.
 *
 */
public class ToDoubleValidator extends DefaultValidator {
	private static final String VERSION = ModuleVersion.register("$Id:$");


	/**
	 * @param scalar
	 * @return true if compatible, false otherwise
	 */
	@Override

	public Boolean visit(final ILScalar scalar) {
		// Same accepted set as Decimal: every scalar except TRUEFALSE.
		switch (scalar) {
		case DATE:
		case DATETIME:
		case DECIMAL:
		case DOUBLE:
		case INTEGER:
		case TEXT:
		case TIMEOFDAY:
			return true;
		case CHARACTER:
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
