/*
 * Describes a resolved call to a data page. Besides the signature it inherits, it carries the page
 * name, the page's record type and a flag read through isCallFindPageWithExcp. accept
 * double-dispatches to the visitor's DataPageDescriptor overload.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

public class DataPageDescriptor extends ResolvedFunctionDescriptor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String name;
    private final ILPageRecordType pageType;

    /**
     * Set only by the constructor; no method in this class changes it afterwards.
     */
    private boolean callFindPageWithExcp;

    public DataPageDescriptor(final ILFunctionType signature, final String name, final ILPageRecordType pageType, final boolean callFindPageWithExcp) {
        super(signature);
        this.name = name;
        this.pageType = pageType;
        this.callFindPageWithExcp = callFindPageWithExcp;
    }

    public String getName() {
        return this.name;
    }

    public ILPageRecordType getPageType() {
        return pageType;
    }

    public boolean isCallFindPageWithExcp() {
        return this.callFindPageWithExcp;
    }

    @Override
    public <V> V accept(final ILFunctionDescriptorVisitor<V> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // The text shows only the name and page type; the signature and the flag are left out.
        return String.format("DataPageDescriptor[name=%s, ILPageRecordType=%s]", this.name, this.pageType);
    }
}
