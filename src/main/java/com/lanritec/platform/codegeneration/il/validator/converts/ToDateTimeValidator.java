package com.lanritec.platform.codegeneration.il.validator.converts;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

/**
 * Perform validation of conversions of statements when the type to be converted
 * to is a DateTime object.
 *
 */
public class ToDateTimeValidator extends DefaultValidator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * @param scalar
     * @return true if compatible, false otherwise
     */
    @Override
    public Boolean visit(final ILScalar scalar) {
        // CHARACTER and TRUEFALSE are not listed and fall to the default, so they are rejected.
        switch (scalar) {
        case DATETIME:
        case DATE:
        case DECIMAL:
        case DOUBLE:
        case INTEGER:
        case TEXT:
        case TIMEOFDAY:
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
        // Among platform records, only the date record converts to a DateTime.
        return PlatformRecords.DATE_RECORD.equals(platformRecordType);
    }
}
