/*
 * Record type for parameters: resolve hands every name to a supplied resolver function, and the
 * type may also carry the parameter declarations it was built from. EMPTY resolves every name to
 * null. Equality and hashing ignore both the resolver and the declarations.
 */
package com.lanritec.platform.codegeneration.il.types.records;

import com.google.common.base.Function;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILVariableDeclaration;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILRecordType;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ILParamRecordType implements ILRecordType
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Shared instance with no parameters; noType returns null for every name.
     */
    public static final ILParamRecordType EMPTY = new ILParamRecordType(name -> noType(name));
    private Function<String, ILType> typeResolver;
    /**
     * Starts as an empty list, so the one-argument constructor gives a present but empty Optional
     * from getVariableDeclarations.
     */
    private List<ILVariableDeclaration> variableDeclarations = new ArrayList<>();

    public ILParamRecordType(Function<String, ILType> typeResolver) {
        this.typeResolver = typeResolver;
    }

    public ILParamRecordType(Function<String, ILType> typeResolver, List<ILVariableDeclaration> paramDeclarations) {
        this(typeResolver);
        // Replaces the default list with the caller's reference, which may be null.
        variableDeclarations = paramDeclarations;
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
        // Whatever the resolver returns, null included, is passed back unchanged.
        return typeResolver.apply(name);
    }

    @Override
    public String toString()
    {
        return "ILParamRecordType[]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Always 31, matching equals, which treats any two ILParamRecordType objects as equal.
        return prime * result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        // Compares classes with getClass, so a subclass instance never equals a plain
        // ILParamRecordType, while any two of the same class are equal whatever their resolver or
        // declarations.
        if (getClass() != obj.getClass())
            return false;
        return true;
    }

    public Optional<List<ILVariableDeclaration>> getVariableDeclarations() {
        // Empty when the list was set to null by the constructor.
        return Optional.ofNullable(variableDeclarations);
    }

    private static ILType noType(String name) {
        return null;
    }
}
