/*
 * Sits in a page's feature chain and, once the next feature has carried out a structural change,
 * turns it into a TrackingInfo record on the page. Every put or create first asks the chain below
 * whether the key exists, to choose between ADD and UPDATE. Removals and clears first walk the
 * runtime trees of the entries that will disappear with UpdateChangeTrackersOnDeletionVisitor,
 * then pass the call down, then record REMOVE. Nothing is recorded when the call below throws, and
 * a removal of a missing key or a clear of an empty page records nothing at all.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.TrackEventType;
import com.lanritec.platform.clipboard.feature.changetracking.TrackingInfo;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.UpdateChangeTrackersOnDeletionVisitor;

import java.util.Iterator;
import java.util.Map;

/**
 * CHANGETRACKER on a page: an entry put is recorded as added (a new key) or updated (a key that
 * was there), a removal or clear as removed, on the tracking data of the page and of its
 * ancestors; the trackers inside a removed entry are told of their deletion. The feature asked
 * for is the page's change tracker.
 */
public class PageChangeTrackingFeatureInterceptor extends AbstractPageFeature
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PageChangeTrackingFeatureInterceptor(PageFeature aNext)
  {
    super(aNext);
  }

  /**
   * Must run before the put is passed down, because afterwards the key is always present and every
   * put would read as UPDATE. The probe goes to next(), so interceptors above this one do not see
   * it. Example: putting "a" on an empty page gives ADD, and putting "a" again gives UPDATE.
   */
  private TrackEventType putEvent(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    return next().containsKey(aKey, aPage, aDesigntimeTree, aRuntimeTree) ? TrackEventType.UPDATE : TrackEventType.ADD;
  }

  /**
   * All the put and create methods follow one order: choose the event, delegate, then record. A
   * failing put therefore leaves the trackers untouched.
   */
  @Override
  public <T> T putScalarValue(String aKey, T aValue, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    TrackEventType event = putEvent(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    T result = next().putScalarValue(aKey, aValue, aPage, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, event);
    return result;
  }

  @Override
  public <T> ScalarInternal<T> putScalar(String aKey, ScalarInternal<T> aScalar, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    TrackEventType event = putEvent(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    ScalarInternal<T> result = next().putScalar(aKey, aScalar, aPage, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, event);
    return result;
  }

  @Override
  public PageInternal putPage(String aKey, PageInternal aChildPage, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    TrackEventType event = putEvent(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    PageInternal result = next().putPage(aKey, aChildPage, aPage, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, event);
    return result;
  }

  @Override
  public <T> ListInternal<Scalar<T>> putScalarList(String aKey, ListInternal<Scalar<T>> aScalarList, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    TrackEventType event = putEvent(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    ListInternal<Scalar<T>> result = next().putScalarList(aKey, aScalarList, aPage, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, event);
    return result;
  }

  @Override
  public ListInternal<Page> putPageList(String aKey, ListInternal<Page> aPageList, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    TrackEventType event = putEvent(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    ListInternal<Page> result = next().putPageList(aKey, aPageList, aPage, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, event);
    return result;
  }

  @Override
  public <T> ListInternal<Scalar<T>> createScalarList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    TrackEventType event = putEvent(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    ListInternal<Scalar<T>> result = next().createScalarList(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, event);
    return result;
  }

  @Override
  public ListInternal<Page> createPageList(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    TrackEventType event = putEvent(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    ListInternal<Page> result = next().createPageList(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, event);
    return result;
  }

  @Override
  public PageInternal createPage(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    TrackEventType event = putEvent(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    PageInternal result = next().createPage(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, event);
    return result;
  }

  /**
   * A merge is always recorded as a single UPDATE, even when it adds new keys or the merged page
   * is empty; no per-key ADD is produced.
   */
  @Override
  public void putAll(PageInternal aPage, PageInternal aPageToMerge, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    next().putAll(aPage, aPageToMerge, aDesigntimeTree, aRuntimeTree);
    TrackingInfo.recordChange(aPage, TrackEventType.UPDATE);
  }

  /**
   * The key is probed once, and that one answer drives both the visit and the record, so the
   * deletion notice and the REMOVE always go together.
   */
  @Override
  public void remove(String aKey, PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    boolean present = next().containsKey(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    // The visit runs before the removal is passed down, while the entry is still on the page.
    if (present)
    {
      // The trees reaching a keyed call are already those of the entry.
      aRuntimeTree.accept(aKey, new UpdateChangeTrackersOnDeletionVisitor());
    }
    next().remove(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    if (present)
    {
      TrackingInfo.recordChange(aPage, TrackEventType.REMOVE);
    }
  }

  /**
   * Emptiness is read before the clear, because afterwards the page is always empty and the check
   * could no longer tell whether anything was removed.
   */
  @Override
  public void clear(PageInternal aPage, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {
    boolean wasEmpty = next().isEmpty(aPage, aDesigntimeTree, aRuntimeTree);
    if (!wasEmpty)
    {
      // Every child subtree of the page's runtime tree is told of its deletion; a null iterator, a
      // null entry or an entry without a tree is skipped. Keys are turned to text, so an Integer
      // key 2 is visited as "2".
      Iterator<Map.Entry<Object, FeatureDataTree>> children = aRuntimeTree.iterator();
      while (children != null && children.hasNext())
      {
        Map.Entry<Object, FeatureDataTree> child = children.next();
        if (child != null && child.getValue() != null)
        {
          child.getValue().accept(String.valueOf(child.getKey()), new UpdateChangeTrackersOnDeletionVisitor());
        }
      }
    }
    next().clear(aPage, aDesigntimeTree, aRuntimeTree);
    if (!wasEmpty)
    {
      TrackingInfo.recordChange(aPage, TrackEventType.REMOVE);
    }
  }

  /**
   * The page's feature factory makes a new change-tracking feature on every request; other
   * features go down the chain.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getFeature(Feature aFeature, PageInternal aPage)
  {
    if (aFeature == Feature.CHANGETRACKER)
    {
      return (T) aPage.getFeatureFactory().createPageChangeTrackingFeature(aPage);
    }
    return next().getFeature(aFeature, aPage);
  }
}
