/*
 * Record type for an iterator whose single field "value" carries the element type. ITERATOR is the
 * prototype over type variable X, and construct builds specialised iterators by binding that
 * variable. When the element type is itself a cell record, resolving "value" looks through the
 * cell, so callers see the cell's content type rather than the cell. Equality, hashing and names
 * depend only on the stored value type.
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
 * Iterator_a : { value : a }
 *
 * Represents an iterator over a given type. Resolving "value" unwraps a cell value type.
 */
public class ILIteratorRecordType
                implements ILParameterizedType<ILIteratorRecordType>, ILRecordType {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Prototype from which all other iterators are built, because the constructor is private.
     */
    public static final ILIteratorRecordType ITERATOR =
            new ILIteratorRecordType(new ILTypeVariable(ILValueType.VALUE, "X"));

    private final ILType valueType;

    private ILIteratorRecordType(ILType valueType) {
        this.valueType = valueType;
    }

    @Override
    public ILType resolve(String name) {
        if ("value".equals(name)) {
            // Unwraps only one level: for an iterator over Cell<T>, "value" resolves to T, while
            // for Cell<Cell<T>> it yields the inner cell, because ILCellRecordType.resolve returns
            // its field as is.
            return valueType instanceof ILCellRecordType
                    ? ((ILCellRecordType) valueType).resolve("value")
                    : valueType;
        } else {
            return null;
        }
    }

    /**
     * Unlike resolve, this returns the stored type without unwrapping, so the result may still be
     * a cell record.
     */
    public ILType getValueType() { return valueType; }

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
    public int hashCode() {
        return valueType.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return  obj instanceof ILIteratorRecordType &&
                valueType.equals(((ILIteratorRecordType) obj).valueType);
    }

    @Override
    @Deprecated
    public ILIteratorRecordType construct(Map<String, ILType> bindings) {
        ILType boundValueType = ILParameterizedType.bind(valueType, bindings);
        // Keeps this object when bind returns the same instance, so no duplicate iterator is
        // allocated when nothing changed.
        return boundValueType == valueType ? this : new ILIteratorRecordType(boundValueType);
    }

    @Override
    public List<String> names() {
        // Names come only from the stored value type, including any variables inside a wrapped
        // cell.
        return ILTypeVariable.namesFor(Stream.of(valueType));
    }

    @Override
    public String toString() {
        return "ILIteratorRecordType<" + valueType + ">";
    }
}
