/*
 * Walks intermediate-language field-access nodes to find the clipboard page and JSON that a static
 * field reference points to, returning them together as a PagePair. packageStaticValue starts the
 * walk on the record of a field access. When a valid pair comes back, it packages the named
 * property into that pair. Records that PageResolutionVisitor turns into an InsID are looked up
 * through the PagePairProvider, and other records are handled by recursing through this visitor.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.ConstantILEvaluator;
import com.lanritec.platform.codegeneration.il.EmptyILVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;

import org.json.simple.JSONObject;

public class StaticPageReferenceVisitor extends EmptyILVisitor< PagePair > {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PagePairProvider provider;
    private final PageResolutionVisitor pageResolutionVisitor;
    private final TypeClassNameEvaluator typeClassNameEvaluator;
    private final ConstantILEvaluator constantILEvaluator;

    public StaticPageReferenceVisitor(PagePairProvider provider) {
        this.provider = provider;
        typeClassNameEvaluator = new TypeClassNameEvaluator();
        constantILEvaluator = new ConstantILEvaluator();
        pageResolutionVisitor = new PageResolutionVisitor();
    }

    public void packageStaticValue(ILFieldAccess fieldAccess) {

        // Only names that evaluate to a constant can be packaged; a name that gives null is
        // skipped.
        String fieldName = fieldAccess.getName().accept(constantILEvaluator);
        if (fieldName != null) {
            PagePair pagePair = fieldAccess.getRecord().accept(this);
            if (pagePair != null && pagePair.isValid()) {
                pagePair.packageProperty(fieldName);
            }
        }
    }

    public void cleanup() {
        provider.cleanup();
    }

    @Override
    public PagePair visit(ILFieldAccess fieldAccess) {

        String fieldName = fieldAccess.getName().accept(constantILEvaluator);
        if (fieldName != null) {
            InsID insID = fieldAccess.getRecord().accept(pageResolutionVisitor);
            if (insID != null) {
                // The InsID is completed with the class name of the accessed type and the field
                // name before the provider looks it up.
                insID.init(fieldAccess.getType().accept(typeClassNameEvaluator), fieldName);
                return provider.getPagePair(insID);
            } else {
                // The record did not resolve to an InsID, so resolve the record through this
                // visitor first and then step into the named field of the pair it yields.
                PagePair ref = fieldAccess.getRecord().accept(this);
                if (ref != null && ref.isValid()) {
                    JSONObject obj = ref.generatePageJSON(fieldName);
                    ClipboardPage page = ref.getValuePage().getPage(fieldName);
                    return new PagePair(obj, page);
                }
            }
        }

        return null;
    }
}
