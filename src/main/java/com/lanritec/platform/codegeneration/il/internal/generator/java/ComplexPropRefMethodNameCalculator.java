/*
 * Maps an IL type to the name of the accessor method that generated code calls to read a value
 * through a property reference. It is a visitor that returns a String. Scalars pick a typed
 * getter, while cell, value, page, group and list types share getViaPropRef. Platform records use
 * the date getter.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;

/**
 * Need to map an ILType to the Java method that we need to call to 'get' the value out of a ClipboardPage.  This
 * class does the work
 *
 */
@SuppressWarnings("unused")
public class ComplexPropRefMethodNameCalculator extends ExceptionThrowingTypeVisitor<String>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    @Override
    public String visit(ILScalar scalar)
    {
        // DATE, DATETIME, TIMEOFDAY and DECIMAL share the BigDecimal getter. Any other scalar,
        // such as CHARACTER, throws UnsupportedOperationException.
        switch (scalar)
        {
            case TEXT:
                return "getStringValueViaPropRef";
            case INTEGER:
                return "getIntegerValueViaPropRef";
            case DATE:
            case DATETIME:
            case TIMEOFDAY:
            case DECIMAL:
                return "getBigDecimalViaPropRef";
            case DOUBLE:
                return "getDoubleValueViaPropRef";
            case TRUEFALSE:
                return "getBooleanValueViaPropRef" ;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public String visit(ILCellRecordType cellRecordType)
    {
        return "getViaPropRef";
    }

    @Override
    public String visit(ILValueType valueType)
    {
        return "getViaPropRef";
    }

    @Override
    public String visit(ILPageRecordType pageRecordType)
    {
        return "getViaPropRef";
    }

    @Override
    public String visit(ILGroupType groupType)
    {
        return "getViaPropRef";
    }

    @Override

    public String visit(ILListType listType)
    {
        return "getViaPropRef";
    }

    @Override
    public String visit (ILPlatformRecordType platformRecordType){
        // Every platform record type, not just the date record, maps to this getter.
        return "getDateValueViaPropRef";
    }
}
