/*
 * Maps an IL type to the name of the resolve method used to read a value of that type. Scalars
 * pick a typed resolveTo variant, the date platform record picks resolveToDate, and page and cell
 * records use plain resolve.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.UnsupportedTypeException;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

public class ScalarReadMethodNameCalculator extends ExceptionThrowingTypeVisitor<String> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public String visit(ILScalar scalar) {
        // DATE, DATETIME and TIMEOFDAY are read through the BigDecimal variant, the same as
        // DECIMAL. TEXT, CHARACTER and any other scalar fall to resolveToString.
        switch (scalar) {
            case INTEGER:
                return "resolveToInt";
            case DECIMAL:
            case DATE:
            case DATETIME:
            case TIMEOFDAY:
                return "resolveToBigDecimal";
            case DOUBLE:
                return "resolveToDouble";
            case TRUEFALSE:
                return "resolveToBoolean";
            default:
                return "resolveToString";
        }
    }

    @Override
    public String visit(ILPlatformRecordType platformRecordType) {
        // Only DATE_RECORD is supported; any other platform record raises
        // UnsupportedTypeException.
        if (PlatformRecords.DATE_RECORD.equals(platformRecordType))
            return "resolveToDate";

        else throw new UnsupportedTypeException(platformRecordType);
    }

    @Override
    public String visit(ILPageRecordType pageRecordType) {
        return "resolve";
    }

    @Override
    public String visit(ILCellRecordType cellRecordType) {
        return "resolve";
    }

}
