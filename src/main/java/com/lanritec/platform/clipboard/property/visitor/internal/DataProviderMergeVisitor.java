/*
 * Merges a visited data provider tree into a target provider, reusing or creating containers along
 * the way. A stack holds the target container that matches the current position in the source.
 * Top-level starts push the target root, keyed and indexed page or list starts push the matching
 * target child, and each end pops one entry. Keyed scalars are written into the page on top and
 * indexed scalars into the list on top, so callbacks must arrive in nested start/end order.
 */
package com.lanritec.platform.clipboard.property.visitor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.AbstractDataProviderVisitor;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayDeque;

public final class DataProviderMergeVisitor extends AbstractDataProviderVisitor
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Root of the merge result; each top-level visitStart pushes it again.
   */
  private final DataProvider mProvider;

  /**
   * The top entry is the target container that receives the current source node; page callbacks
   * cast it to PageDataProvider and indexed callbacks to ListDataProvider.
   */
  private ArrayDeque<DataProvider> mProviderStack = new ArrayDeque<>();

  public DataProviderMergeVisitor(DataProvider aProvider)
  {
    mProvider = aProvider;
  }

  @Override public <T extends DataProvider, R> void visitStart(ListDataProvider<T> aListDataProvider)
  {
    mProviderStack.push(mProvider);
  }

  @Override public <T extends DataProvider, R> void visitStart(String aKey, ListDataProvider<T> aListValue)
  {
      PageDataProvider page = (PageDataProvider) mProviderStack.peek();
      ListDataProvider<?> provider = null;
      // An empty source list is not scalar, so it is merged as a page list; an existing entry
      // under the key is reused rather than replaced.
      if (isScalar(aListValue))
      {
        if (page.containsKey(aKey))
        {
          provider = page.getScalarList(aKey);
        }
        else
        {
            provider = page.createScalarListProvider(aKey);
        }
      }
      else
      {
        if (page.containsKey(aKey))
        {
          provider = page.getPageList(aKey);
        }
        else
        {
          provider = page.createPageListProvider(aKey);
        }
      }
      mProviderStack.push(provider);
  }

  @Override public void visitEnd(PageDataProvider aPageDataProvider)
  {
    mProviderStack.pop();
  }

  @Override public void visitEnd(String aKey, PageDataProvider aPageDataProvider)
  {
    mProviderStack.pop();
  }

  @Override public <T extends DataProvider, R> void visitEnd(ListDataProvider<T> aListDataProvider)
  {
    mProviderStack.pop();
  }

  @Override public <T extends DataProvider, R> void visitEnd(String aKey, ListDataProvider<T> aListValue)
  {
      mProviderStack.pop();
  }

  @Override public <T> void visit(String aKey, ScalarDataProvider<T> aScalarDataProvider)
  {
      PageDataProvider page = (PageDataProvider) mProviderStack.peek();
      // Writes the value under aKey in the current target page; nothing is pushed because scalars
      // have no end callback.
      page.putScalarValue(aKey, aScalarDataProvider.getValue());
  }

  @Override public <T> void visit(int aIndex, ScalarDataProvider<T> aScalarDataProvider)
  {
    ListDataProvider<DataProvider> list = (ListDataProvider<DataProvider>) mProviderStack.peek();
    // Indexes arrive one-based. With a target list of size 2, index 2 gives 1 < 2, so the value of
    // element 1 is overwritten; index 3 gives 2 < 2 false, so the visited provider itself is
    // inserted at position 2.
    if (aIndex - 1 < list.size())
    {
      ((ScalarDataProvider) list.get(aIndex - 1)).setValue(aScalarDataProvider.getValue());
    }
    else
    {
      list.add(aIndex - 1, aScalarDataProvider);
    }
  }

  @Override public void visitStart(int aIndex, PageDataProvider aPageDataProvider)
  {
    ListDataProvider<DataProvider> list = (ListDataProvider<DataProvider>) mProviderStack.peek();
    PageDataProvider provider;
    // Same one-based rule as for scalars: an existing element is reused and merged into; otherwise
    // a page provider from Values.acquirePageDataProvider is inserted at that position.
    if (aIndex - 1 < list.size())
    {
      provider = (PageDataProvider) list.get(aIndex - 1);
    }
    else
    {
      provider = Values.acquirePageDataProvider(aPageDataProvider);
      list.add(aIndex - 1, provider);
    }
    // Pushed even when reused, so nested callbacks merge into this element; the matching indexed
    // visitEnd pops it.
    mProviderStack.push(provider);
  }

  @Override public void visitEnd(int aIndex, PageDataProvider aPageDataProvider)
  {
    mProviderStack.pop();
  }

  @Override public void visitStart(PageDataProvider aPageDataProvider)
  {
    mProviderStack.push(mProvider);
  }

  @Override public void visitStart(String aKey, PageDataProvider aPageDataProvider)
  {
      PageDataProvider page = (PageDataProvider) mProviderStack.peek();
      // Reusing an existing child page keeps its other entries, so the merge only adds or
      // overwrites the keys present in the source.
      if (page.containsKey(aKey))
      {
        page = page.getPage(aKey);
      }
      else
      {
        page = page.createPageProvider(aKey);
      }
      mProviderStack.push(page);
  }

  private boolean isNotEmpty(String aKey, DataProvider aValue)
  {
    return !StringUtils.isBlank(aKey) && !aValue.isEmpty();
  }

  private <T extends DataProvider> boolean isScalar(ListDataProvider<T> aListValue)
  {
    // A list counts as scalar only when it is non-empty and its first element reports
    // ValueType.SCALAR.
    return !aListValue.isEmpty() && aListValue.get(0).type() == ValueType.SCALAR;
  }
}
