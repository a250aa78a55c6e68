package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * This class is used to validate the conversion of an object to an 
 * Integer object.
 *
 */
public class ToIntegerValidator extends DefaultValidator {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 *
     * @param scalar 
	 * @return true if compatible, false otherwise
	 */
	@Override
	public Boolean visit(final ILScalar scalar) {
		// TRUEFALSE is the only listed scalar that is rejected here.
		switch (scalar) {
		case DATE:
		case DATETIME:
		case TIMEOFDAY:
			return true;
		case INTEGER:
			return true;
		case DECIMAL:
			return true;
		case DOUBLE:
			return true;
		case TEXT:
			return true;
		case CHARACTER:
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
