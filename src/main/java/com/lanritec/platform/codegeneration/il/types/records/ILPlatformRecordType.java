/*
 * Record type that wraps a Java class and is identified only by it: equality and hashing delegate
 * to that class, and toString prints its name. It exposes no fields, because resolve returns null
 * for every name, and it has no constant form.
 */
package com.lanritec.platform.codegeneration.il.types.records;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILRecordType;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;

public class ILPlatformRecordType implements ILRecordType
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final Class<?> platformType;

    /**
     * Package-private, so only code in this package can create instances; platformType must be
     * non-null, because hashCode, equals and toString all dereference it.
     */
    ILPlatformRecordType(Class<?> platformType)
    {
        this.platformType = platformType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> ILConstantForm<T> getConstantForm()
    {
        return null;
    }

    @Override
    public <V> V accept(ILTypeVisitor<V> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public ILType resolve(String name)
    {
        // No field name resolves on a platform type.
        return null;
    }

    public Class<?> getPlatformType() {
        return platformType;
    }

    @Override
    public int hashCode() {
        return platformType.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return  obj instanceof ILPlatformRecordType &&
                platformType.equals(((ILPlatformRecordType)obj).platformType);
    }

    @Override
    public String toString()
    {
        return String.format("ILPlatformRecordType[platformType=%s]", platformType.getName());
    }
}
