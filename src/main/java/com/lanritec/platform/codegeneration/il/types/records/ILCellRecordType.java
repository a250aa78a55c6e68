/*
 * Deprecated record type with one field, "value", whose type is a parameter. The only instance
 * built directly is CELL, which holds type variable X over ILValueType.VALUE; every other cell
 * comes from construct, which substitutes bindings into that field. Field lookup, equality,
 * hashing and names all depend on the single value type, so two cells with equal value types are
 * interchangeable.
 */
package com.lanritec.platform.codegeneration.il.types.records;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILParameterizedType;
import com.lanritec.platform.codegeneration.il.types.ILRecordType;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILValueType;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Cell<a> : { value : a }
 */
@Deprecated
public class ILCellRecordType
        implements ILParameterizedType<ILCellRecordType>, ILRecordType {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Prototype cell; since the constructor is private, every other cell is derived from it
     * through construct.
     */
    public static final ILCellRecordType CELL =
            new ILCellRecordType(new ILTypeVariable(ILValueType.VALUE, "X"));

    private final ILType valueType;

    private ILCellRecordType(ILType valueType) {
        this.valueType = valueType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> ILConstantForm<T> getConstantForm() {
        return null;
    }

    @Override
    public <V> V accept(ILTypeVisitor<V> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ILType resolve(String name) {
        // Only "value" is a field; any other name yields null rather than an error.
        if ("value".equals(name)) { return valueType; }
        else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ILCellRecordType<" + valueType + ">";
    }

    @Override
    public int hashCode() {
        return valueType.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return  obj instanceof ILCellRecordType &&
                valueType.equals(((ILCellRecordType) obj).valueType);
    }

    @Override
    @Deprecated
    public ILCellRecordType construct(Map<String, ILType> bindings) {
        ILType boundValueType = ILParameterizedType.bind(valueType, bindings);
        // If bind returns the very same instance, this object is reused instead of allocating an
        // equal copy, so identity is kept when nothing was substituted.
        return boundValueType == valueType ? this : new ILCellRecordType(boundValueType);
    }

    @Override
    public List<String> names() {
        // Reports the type variable names found in the value type, which for CELL comes from its
        // variable X.
        return ILTypeVariable.namesFor(Stream.of(valueType));
    }
}
