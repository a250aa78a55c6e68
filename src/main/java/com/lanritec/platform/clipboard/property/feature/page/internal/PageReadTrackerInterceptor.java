/*
 * After each lookup on a page has been answered by the chain below, records what the reader now
 * depends on. A value read straight from the page registers the scalar holding it, or the page
 * itself for additions and removals when there is no such scalar. Lookups that return a page, list
 * or scalar register nothing when they find something. recordEntries is the single place where the
 * ADD and REMOVE kinds are chosen.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.TrackEventType;
import com.lanritec.platform.clipboard.feature.internal.ReadTrackerFeature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * READ_TRACKER on a page: the page answers the feature with the read scopes kept on it. A value
 * read straight from the page records the scalar's change tracker; an entry looked up and not
 * found, or a key tested, depends on entries added to or removed from the page, so the page's
 * tracker is recorded for those kinds. Entries that are found record their own reads.
 */
public class PageReadTrackerInterceptor extends AbstractPageFeature
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PageReadTrackerInterceptor(PageFeature aNext)
  {
    super(aNext);
  }

  /**
   * The value from next().getScalarValue carries no scalar, so the scalar is fetched with a second
   * call to have something to record. A missing key registers the page instead, so that putting
   * that key later is an ADD and reaches the reader.
   */
  @Override
  public <T> T getScalarValue(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    T value = next().getScalarValue(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    ScalarInternal<T> scalar = next().getScalar(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    if (scalar != null)
    {
      ReadTrackerFeature.recordRead(scalar);
    }
    else
    {
      recordEntries(aPage);
    }
    return value;
  }

  /**
   * Only a miss is recorded here. getPage, getScalarList and getPageList below apply the same rule
   * to their own kind of entry.
   */
  @Override
  public <T> ScalarInternal<T> getScalar(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    ScalarInternal<T> scalar = next().getScalar(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    if (scalar == null)
    {
      recordEntries(aPage);
    }
    return scalar;
  }

  @Override
  public PageInternal getPage(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    PageInternal page = next().getPage(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    if (page == null)
    {
      recordEntries(aPage);
    }
    return page;
  }

  @Override
  public <T> ListInternal<Scalar<T>> getScalarList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    ListInternal<Scalar<T>> list = next().getScalarList(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    if (list == null)
    {
      recordEntries(aPage);
    }
    return list;
  }

  @Override
  public ListInternal<Page> getPageList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    ListInternal<Page> list = next().getPageList(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    if (list == null)
    {
      recordEntries(aPage);
    }
    return list;
  }

  /**
   * Recorded whether or not the key was found, since a later ADD can turn false into true and a
   * REMOVE can turn true into false. Value updates of an existing key are not registered.
   */
  @Override
  public boolean containsKey(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    boolean contains = next().containsKey(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    recordEntries(aPage);
    return contains;
  }

  private void recordEntries(PageInternal aPage)
  {
    ReadTrackerFeature.recordRead(aPage, TrackEventType.ADD, TrackEventType.REMOVE);
  }

  /**
   * A new ReadTrackerFeature over the page is returned on each request.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getFeature(Feature aFeature, PageInternal aPage)
  {
    if (aFeature == Feature.READ_TRACKER)
    {
      return (T) new ReadTrackerFeature(aPage);
    }
    return next().getFeature(aFeature, aPage);
  }
}
