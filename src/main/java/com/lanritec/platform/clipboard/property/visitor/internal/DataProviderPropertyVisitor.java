/*
 * Turns a data provider traversal into PropertyVisitor callbacks by wrapping each provider in a
 * Property object and forwarding that object. A stack of Property objects tracks the current
 * parent. The constructor pushes the root, keyed and indexed page or list starts push a new
 * wrapper, and each matching end pops it and passes the popped object to the delegate. Every
 * wrapper is built from the parent's design-time and runtime node info for the key or element, the
 * parent's feature factory, and ancestor-link info when the parent has the ancestor-link feature.
 */
package com.lanritec.platform.clipboard.property.visitor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.ExceptionsDataProviderVisitor;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayDeque;

public final class DataProviderPropertyVisitor extends ExceptionsDataProviderVisitor
{
  private static final String COPYRIGHT = "Copyright (c) 2017  Sample Vendor Ltd.";

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The top entry is the Property whose children are being visited; keyed callbacks cast it to
   * PageInternal and indexed ones to ListInternal.
   */
  private ArrayDeque<com.lanritec.platform.clipboard.property.Property> mPropertyStack = new ArrayDeque<>();

  /**
   * Receives every forwarded start, end and scalar callback.
   */
  private PropertyVisitor propertyVisitor;


  public DataProviderPropertyVisitor(PropertyInternal aProperty, PropertyVisitor aPropertyVisitor)
  {
    // The root is pushed here rather than in the top-level visitStart methods, which only peek;
    // the top-level visitEnd methods pop it, so the stack is empty after a full traversal.
    mPropertyStack.push(aProperty);
    this.propertyVisitor = aPropertyVisitor;
  }

  @Override public <AX extends DataProvider, R> void visitStart(ListDataProvider<AX> aListDataProvider)
  {
    // Forwards the root as a List without pushing, because the constructor already placed it on
    // the stack.
    propertyVisitor.visitStart(((List) mPropertyStack.peek()));
  }

  @Override public final <AX extends DataProvider, R> void visitStart(String aKey, ListDataProvider<AX> aListValue)
  {
    PageInternal page = (PageInternal) mPropertyStack.peek();
    List list;
    // A non-empty list whose first element is a scalar becomes a scalar-list wrapper; an empty
    // list takes the page-list branch. Both casts go through the raw ListDataProvider type to
    // match the generic signatures of the Values methods.
    if (isScalarList(aListValue))
    {
      list = new ListImpl<>(Values.acquireScalarListDataProvider((ListDataProvider) aListValue),
          page.getDesignTimeTree().getChildNodeInfo(aKey),
          page.getRuntimeTree().getChildNodeInfo(aKey),
          page.getFeatureFactory(),
          page.hasFeature(Feature.ANCESTORLINK) ? new AncestorLinkInfo(aKey, page) : null);
    }
    else
    {
      list = new ListImpl<>(Values.acquirePageListDataProvider(((ListDataProvider<PageDataProvider>) (ListDataProvider) aListValue)),
          page.getDesignTimeTree().getChildNodeInfo(aKey),
          page.getRuntimeTree().getChildNodeInfo(aKey),
          page.getFeatureFactory(),
          page.hasFeature(Feature.ANCESTORLINK) ? new AncestorLinkInfo(aKey, page) : null);
    }
    // Pushed before forwarding, so the scalar and page callbacks for the elements find this list
    // on top.
    mPropertyStack.push(list);
    propertyVisitor.visitStart(aKey, list);
  }

  @Override public void visitEnd(PageDataProvider aPageDataProvider)
  {
    // Pops the root pushed by the constructor and reports it as the ended page.
    propertyVisitor.visitEnd(((com.lanritec.platform.clipboard.property.Page) mPropertyStack.pop()));
  }

  @Override public final void visitEnd(String aKey, PageDataProvider aPageDataProvider)
  {
      propertyVisitor.visitEnd(aKey, ((com.lanritec.platform.clipboard.property.Page) mPropertyStack.pop()));
  }

  @Override public <AX extends DataProvider, R> void visitEnd(ListDataProvider<AX> aListDataProvider)
  {
    propertyVisitor.visitEnd(((List) mPropertyStack.pop()));
  }

  @Override public final <AX extends DataProvider, R> void visitEnd(String aKey, ListDataProvider<AX> aListValue)
  {
      // Pops the wrapper pushed by the keyed visitStart, so the parent page is on top again before
      // the delegate is called.
      List list = ((List) mPropertyStack.pop());
      propertyVisitor.visitEnd(aKey, list);
  }

  @Override public final <AX> void visit(String aKey, ScalarDataProvider<AX> aScalarDataProvider)
  {
      PageInternal page = (PageInternal) mPropertyStack.peek();
      // Scalars are wrapped and forwarded without touching the stack, because they have no end
      // callback.
      Scalar<AX> scalar = new ScalarImpl<>(aScalarDataProvider,
          page.getDesignTimeTree().getChildNodeInfo(aKey),
          page.getRuntimeTree().getChildNodeInfo(aKey),
          page.getFeatureFactory(),
          page.hasFeature(Feature.ANCESTORLINK) ? new AncestorLinkInfo(aKey, page) : null);
      propertyVisitor.visit(aKey, scalar);
  }

  @Override public final <AX> void visit(int aIndex, ScalarDataProvider<AX> aScalarDataProvider)
  {
    ListInternal<Scalar<AX>> list = (ListInternal) mPropertyStack.peek();
    // The index is one-based: for index 1 the wrapper uses element node info 0 and ancestor-link
    // key "0", while the delegate still receives the original index 1.
    Scalar<AX> scalar = new ScalarImpl<>(aScalarDataProvider,
        list.getDesignTimeTree().getElementNodeInfo(aIndex - 1),
        list.getRuntimeTree().getElementNodeInfo(aIndex - 1),
        list.getFeatureFactory(),
        list.hasFeature(Feature.ANCESTORLINK) ? new AncestorLinkInfo(Integer.toString(aIndex - 1), list) : null);
    propertyVisitor.visit(aIndex, scalar);
  }

  @Override public final void visitStart(int aIndex, PageDataProvider aPageDataProvider)
  {
    ListInternal<com.lanritec.platform.clipboard.property.Page> list = (ListInternal) mPropertyStack.peek();
    // Uses the same one-based mapping as indexed scalars; the page is pushed before forwarding so
    // that its keyed children resolve node info against it.
    com.lanritec.platform.clipboard.property.Page page =
        new PageImpl(aPageDataProvider, list.getDesignTimeTree().getElementNodeInfo(aIndex - 1),
            list.getRuntimeTree().getElementNodeInfo(aIndex - 1),
            list.getFeatureFactory(),
            list.hasFeature(Feature.ANCESTORLINK) ? new AncestorLinkInfo(Integer.toString(aIndex - 1), list) : null);
    mPropertyStack.push(page);
    propertyVisitor.visitStart(aIndex, page);
  }

  @Override public final void visitEnd(int aIndex, PageDataProvider aPageDataProvider)
  {
    // Pops the page pushed by the indexed visitStart and passes that same wrapper, not a new one,
    // to the delegate.
    com.lanritec.platform.clipboard.property.Page page = (com.lanritec.platform.clipboard.property.Page) mPropertyStack.pop();
    propertyVisitor.visitEnd(aIndex, page);
  }

  @Override public void visitStart(PageDataProvider aPageDataProvider)
  {
    // Reports the root without pushing; the matching top-level visitEnd pops it.
    propertyVisitor.visitStart((PageInternal) mPropertyStack.peek());
  }

  @Override public final void visitStart(String aKey, PageDataProvider aPageDataProvider)
  {
      PageInternal page = (PageInternal) mPropertyStack.peek();
      com.lanritec.platform.clipboard.property.Page pageToVisit = new PageImpl(aPageDataProvider,
          page.getDesignTimeTree().getChildNodeInfo(aKey),
          page.getRuntimeTree().getChildNodeInfo(aKey),
          page.getFeatureFactory(),
          page.hasFeature(Feature.ANCESTORLINK) ? new AncestorLinkInfo(aKey, page) : null);

      // Pushed before the delegate sees it, so the delegate and the nested callbacks share this
      // wrapper.
      mPropertyStack.push(pageToVisit);
      propertyVisitor.visitStart(aKey, pageToVisit);
  }

  private boolean isNotEmpty(String aKey)
  {
    return !StringUtils.isBlank(aKey);
  }

  private <AX extends DataProvider> boolean isScalarList(ListDataProvider<AX> aListValue)
  {
    // Same test as in the keyed list start: the list is non-empty and its first element has
    // ValueType.SCALAR.
    return !aListValue.isEmpty() && aListValue.get(0).type() == ValueType.SCALAR;
  }
}
