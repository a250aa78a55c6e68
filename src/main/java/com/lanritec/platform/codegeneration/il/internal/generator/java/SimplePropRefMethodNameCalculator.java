/*
 * Chooses the getter method name for reading a property through a given field access, by the IL
 * type of the value. The access's checked flag picks between the IfPresent and the plain variants.
 * For TEXT, the parent generator's declarative-API setting also takes part in the choice.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

public class SimplePropRefMethodNameCalculator extends ExceptionThrowingTypeVisitor<String> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Its isChecked flag selects the checked-read variants.
     */
    private final ILFieldAccess fieldAccess;
    /**
     * Consulted only for useDeclarativeAPIs, in the TEXT case.
     */
    private final JavaCodeGenerator parent;

    public SimplePropRefMethodNameCalculator(JavaCodeGenerator parent, ILFieldAccess fieldAccess) {
        this.fieldAccess = fieldAccess;
        this.parent = parent;
    }

    @Override
    public String visit(ILScalar scalar) {
        // FIXME: We need to pick getXXX or getXXXIfPresent.  The latter serves no purpose on the declarative NAPIs.

        switch (scalar) {
            // A checked TEXT read gives getString under declarative APIs and getStringIfPresent
            // otherwise; an unchecked read always gives getString. For example, checked and
            // non-declarative gives getStringIfPresent.
            case TEXT:
                return fieldAccess.isChecked() ?
                    (parent.useDeclarativeAPIs() ? "getString" : "getStringIfPresent"):
                    "getString";
            // Numeric, date-like and boolean scalars ignore the checked flag.
            case INTEGER:
                return "getInteger";
            case DECIMAL:
            case DATE:
            case DATETIME:
            case TIMEOFDAY:
                return "getBigDecimal";
            case DOUBLE:
                return "getDouble";
            case TRUEFALSE:
                return "getBoolean";
            // Other scalars such as CHARACTER follow the checked flag without consulting the
            // declarative setting.
            default:
                return fieldAccess.isChecked() ? "getStringIfPresent" : "getString";
        }
    }

    /**
     * Cell, page, list and group types share one rule: getIfPresent when checked, getProperty
     * otherwise.
     */
    @Override
    public String visit(ILCellRecordType cellRecordType) {
        return fieldAccess.isChecked() ? "getIfPresent" : "getProperty";
    }

    @Override
    public String visit(ILValueType valueType) {
        // Value types always use getObject, whether checked or not.
        return "getObject";
    }

    @Override
    public String visit(ILPageRecordType pageRecordType) {
        return fieldAccess.isChecked() ? "getIfPresent" : "getProperty";
    }

    @Override
    public String visit(ILListType listRecordType) {
        return fieldAccess.isChecked() ? "getIfPresent" : "getProperty";
    }

    @Override
    public String visit(ILGroupType groupRecordType) {
        return fieldAccess.isChecked() ? "getIfPresent" : "getProperty";
    }

    @Override
    public String visit(ILPlatformRecordType platformRecordType) {
        // Only DATE_RECORD maps to getDate; any other platform record raises an
        // IllegalStateException with no message.
        if (PlatformRecords.DATE_RECORD.equals(platformRecordType))
            return "getDate";

        throw new IllegalStateException();
    }
}
