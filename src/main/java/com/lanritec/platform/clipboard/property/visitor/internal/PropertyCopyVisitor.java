/*
 * Rebuilds a visited Property tree inside a given destination property. The top-level page start
 * pushes the destination and merges the source's runtime tree into it. Nested keyed or indexed
 * page and list starts create a matching child in the container on top of a stack and push that
 * child, and their ends pop it. Scalars are copied into the container on top.
 */
package com.lanritec.platform.clipboard.property.visitor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.AbstractPropertyVisitor;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.MutationKeeperFeatureUtils.MergeRuntimeTreeVisitor;

import java.util.ArrayDeque;

/**
 * Creates a copy of a property with an identical content. Copies the runtime tree from the Property to the new copy as well.
 *
 * The copy is stored as the topLevelProperty.
 */
public final class PropertyCopyVisitor extends AbstractPropertyVisitor
{

    private static final String COPYRIGHT = "Copyright (c) 2017  Sample Vendor Ltd.";

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Destination root; it stays on the stack after traversal because the top-level visitEnd is
     * the inherited no-op.
     */
    private final Property     topLevelProperty;
    /**
     * The top entry is the destination container for the current source node.
     */
    private ArrayDeque<Property> mPropertyStack = new ArrayDeque<>();

    /**
     * Constructor for the class
     *
     * @param aProperty the Property that receives the copy
     */
    public PropertyCopyVisitor(Property aProperty)
    {
        topLevelProperty = aProperty;
    }

    @Override
    public void visitStart(Page aPageValue)
    {
        mPropertyStack.push(topLevelProperty);
        // Only the root's runtime tree is merged here; the nested children created later get no
        // such call.
        copyRuntimeTree(aPageValue, topLevelProperty);
    }

    @Override
    public <T extends Property> void visitStart(String aKey, List<T> aListValue)
    {
        // A blank key skips both the push here and the pop in the keyed visitEnd, which keeps
        // pushes and pops paired.
        if (isNotEmpty(aKey))
        {
            PageInternal page = (PageInternal) mPropertyStack.peek();
            // Decided by the list's own type, SCALARLIST, so even an empty scalar list becomes a
            // scalar list.
            if (isScalar(aListValue))
            {
                mPropertyStack.push(page.createScalarList(aKey));
            }
            else
            {
                mPropertyStack.push(page.createPageList(aKey));
            }
        }
    }

    @Override
    public void visitEnd(String aKey, Page aPageValue)
    {
        mPropertyStack.pop();
    }

    @Override
    public <T extends Property> void visitEnd(String aKey, List<T> aListValue)
    {
        if (isNotEmpty(aKey))
        {
            mPropertyStack.pop();
        }
    }

    @Override
    public <T> void visit(String aKey, Scalar<T> aScalarValue)
    {
        PageInternal page = (PageInternal) mPropertyStack.peek();
        // Stores the result of aScalarValue.copy() under aKey; nothing is pushed because scalars
        // have no end callback.
        page.putScalar(aKey, aScalarValue.copy());
    }

    @Override
    public <T> void visit(int aIndex, Scalar<T> aScalar)
    {
        ListInternal<Scalar<T>> list = (ListInternal) mPropertyStack.peek();
        // The index is passed to add unchanged.
        list.add(aIndex, aScalar.copy());
    }

    @Override
    public void visitStart(int aIndex, Page aPage)
    {
        ListInternal<Page> list = (ListInternal) mPropertyStack.peek();
        // A fresh element from newElement is inserted, then read back with get at the same index
        // and pushed, so the page's keyed children are created inside it.
        list.add(aIndex, list.newElement());
        mPropertyStack.push(list.get(aIndex));
    }

    @Override
    public void visitEnd(int aIndex, Page aPage)
    {
        mPropertyStack.pop();
    }

    @Override
    public void visitStart(String aKey, Page aPageValue)
    {
        PageInternal pageToVisit = (PageInternal) mPropertyStack.peek();
        // Creates the child page under aKey in the page on top; the keyed visitEnd pops it.
        mPropertyStack.push(pageToVisit.createPage(aKey));
    }

    private boolean isNotEmpty(String aKey)
    {
        return !StringUtils.isBlank(aKey);
    }

    private <T extends Property> boolean isScalar(List<T> aListValue)
    {
        // Relies on the list reporting ValueType.SCALARLIST; any other type takes the page-list
        // branch.
        return aListValue.type() == ValueType.SCALARLIST;
    }

    /**
     * Merges a copy of the source's runtime tree, without the mutation keeper feature,
     * into the runtime tree of the destination.
     *
     * @param srcProperty        - source of the tree information
     * @param destinationObject  - object where tree information should be populated
     */
    public void copyRuntimeTree(final Property srcProperty, final Property destinationObject)
    {
        ((PropertyInternal)destinationObject).
                getRuntimeTree().accept( new MergeRuntimeTreeVisitor((PropertyInternal) destinationObject,
                ((PropertyInternal) srcProperty).getRuntimeTree().
                        copy().
                        getWithoutFeatures((PropertyInternal) destinationObject, Feature.MUTATIONKEEPER))
        );
    }
}
