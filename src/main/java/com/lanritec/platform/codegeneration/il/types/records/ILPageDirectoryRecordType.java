/*
 * Record type whose fields are named pages: resolve maps a field name through pageNameResolver to
 * a page class name, then builds the page type for it with ILPageRecordType.safeCreate. It keeps
 * no per-field state, and because equals is not overridden, two directories are equal only when
 * they are the same object.
 */
package com.lanritec.platform.codegeneration.il.types.records;

import com.google.common.base.Function;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILRecordType;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;

/**
 * Record type whose fields are pages; a field name resolves to the type of the named page.
 */
public class ILPageDirectoryRecordType implements ILRecordType {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final Function<String, String> pageNameResolver;
    private final Dictionary               dictionary;

    public ILPageDirectoryRecordType(Function<String, String> pageNameResolver, Dictionary dictionary) {
        this.pageNameResolver = pageNameResolver;
        this.dictionary = dictionary;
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
        // A null from the resolver is allowed and yields the $Any page type. "$Any" and "$None"
        // map to their special roots, and any other string is looked up in the dictionary.
        String pageType = pageNameResolver.apply(name);
        return ILPageRecordType.safeCreate(dictionary, pageType);
    }

    public Function<String, String> getPageNameResolver() {
        return pageNameResolver;
    }

    @Override
    public String toString() {
        // The resolver and dictionary are left out of the text, so every directory prints the same
        // way.
        return "ILPageDirectoryRecordType[]";
    }
}
