/*
 * Gathers a page provider's direct entries into a list once, in the constructor, and then iterates
 * that list, so later changes to the provider are not seen. EntryCollector counts how deep the
 * visit is, and only names met at depth 1 are kept. A null provider gives an iterator with no
 * entries. remove() is not overridden, so it keeps the Iterator default and throws
 * UnsupportedOperationException.
 */
package com.lanritec.platform.clipboard.property.visitor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.AbstractDataProviderVisitor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Iterates the entries (name and provider) of any page provider, for providers that have no
 * iterator of their own: the entries are read by a visit of the provider, as they are when the
 * iterator is made.
 */
public class PageProviderEntrySetIterator implements Iterator<Map.Entry<String, DataProvider>>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Iterates the collected entries. They are immutable pairs, so setValue on them throws.
   */
  private final Iterator<Map.Entry<String, DataProvider>> mEntries;

  public PageProviderEntrySetIterator(PageDataProvider aProvider)
  {
    EntryCollector collector = new EntryCollector();
    if (aProvider != null)
    {
      aProvider.accept(collector);
    }
    mEntries = collector.mEntries.iterator();
  }

  @Override
  public boolean hasNext()
  {
    return mEntries.hasNext();
  }

  @Override
  public Map.Entry<String, DataProvider> next()
  {
    return mEntries.next();
  }

  /**
   * Keeps the entries one level below the visited page; the visit goes on through the whole tree.
   */
  private static class EntryCollector extends AbstractDataProviderVisitor
  {
    private final List<Map.Entry<String, DataProvider>> mEntries = new ArrayList<>();

    /**
     * Starts at 0. The root page's visitStart makes it 1, and each named page, list or indexed
     * page raises it for the length of its own contents.
     */
    private int mDepth;

    /**
     * Example: a root holding scalar "a" and page "p", where "p" holds scalar "b".
     * visitStart(root) brings the depth to 1, "a" is kept, "p" is kept and raises the depth to 2,
     * and "b" is skipped. After the ends the depth is back to 0, and the entries are [a, p].
     */
    private void add(String aName, DataProvider aProvider)
    {
      if (mDepth == 1)
      {
        mEntries.add(new AbstractMap.SimpleImmutableEntry<>(aName, aProvider));
      }
    }

    @Override
    public void visitStart(PageDataProvider aPageDataProvider)
    {
      mDepth++;
    }

    @Override
    public void visitEnd(PageDataProvider aPageDataProvider)
    {
      mDepth--;
    }

    @Override
    public void visitStart(String aName, PageDataProvider aPageDataProvider)
    {
      add(aName, aPageDataProvider);
      mDepth++;
    }

    @Override
    public void visitEnd(String aName, PageDataProvider aPageDataProvider)
    {
      mDepth--;
    }

    @Override
    public <T extends DataProvider, R> void visitStart(String aName, ListDataProvider<T> aListDataProvider)
    {
      add(aName, aListDataProvider);
      mDepth++;
    }

    @Override
    public <T extends DataProvider, R> void visitEnd(String aName, ListDataProvider<T> aListDataProvider)
    {
      mDepth--;
    }

    /**
     * Indexed pages are never entries themselves; counting them up here and down in visitEnd keeps
     * the depth balanced.
     */
    @Override
    public void visitStart(int aIndex, PageDataProvider aPageDataProvider)
    {
      mDepth++;
    }

    @Override
    public void visitEnd(int aIndex, PageDataProvider aPageDataProvider)
    {
      mDepth--;
    }

    /**
     * Scalars have no contents, so the depth is left as it is.
     */
    @Override
    public <T> void visit(String aName, ScalarDataProvider<T> aScalarDataProvider)
    {
      add(aName, aScalarDataProvider);
    }
  }
}
