/*
 * Record type over a map from local variable names to their types, used to look up locals by name.
 * Unknown names fail with a semantic analysis error instead of returning null, and since equals is
 * not overridden, two instances are equal only when they are the same object.
 */
package com.lanritec.platform.codegeneration.il.types.records;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILRecordType;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;

import java.util.Map;

public class ILLocalRecordType implements ILRecordType {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Holds the caller's map directly, without copying it, so later changes to that map are seen
     * by resolve.
     */
    private Map<String, ILType> fields;

    public ILLocalRecordType(Map<String, ILType> fields) {
        this.fields = fields;
    }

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
        ILType type = fields.get(name);
        // Also reached when a name is present but mapped to null.
        if (type == null) {
            throw new SemanticAnalysisException("Undefined local variable '" + name + "'");
        }
        return type;
    }

    @Override
    public String toString() {
        return String.format("ILLocalRecordType[fields=%s]", fields);
    }
}
