/*
 * Checks that unwrapping the chain Page.Items(1).Name keeps the FORCE_READ_VIA_PROP_REF hint in
 * the first element of the suffix. The chain is built from the bottom up. A page field hangs off
 * the page directory, and a hinted list field hangs off that page. An indexed access at 1 follows,
 * and a text field ends the chain.
 */
package com.lanritec.platform.codegeneration.il.internal;

import static org.junit.Assert.assertTrue;

import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

import java.util.Collections;

import org.junit.Test;

public class PageReferenceChainUnwrapperTest {

    @Test
    public void indexedAccessKeepsForceReadViaPropertyReferenceHint() {
        // The empty braces make an anonymous subclass of the page record type, rooted at
        // DOLLAR_ANY.
        ILPageRecordType pageType = new ILPageRecordType(null, null, ILPageRecordType.TypeRoot.DOLLAR_ANY) {};
        ILFieldAccess page = new ILFieldAccess(pageType,
                new ILPageDirectory(new ILPageDirectoryRecordType(null, null)), ILConstant.create("Page"), false);
        // Only this list access carries the hint. Its list type maps "X" to the same page type.
        ILFieldAccess list = new ILFieldAccess(ILListType.LIST.construct(Collections.singletonMap("X", pageType)),
                page, ILConstant.create("Items"), false, ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF);
        ILFieldAccess field = new ILFieldAccess(ILScalar.TEXT,
                new ILIndexedAccess(list, ILConstant.create(1)), ILConstant.create("Name"), false);

        PageReferenceChainUnwrapper unwrapper = new PageReferenceChainUnwrapper(field);

        // The hint set on the Items access must survive unwrapping, so the first suffix element
        // still reports it.
        assertTrue(unwrapper.getSuffix().getFirst().hasHint(ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF));
    }
}
