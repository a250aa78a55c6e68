/*
 * Turns a putAll option or merge strategy into a callback that copies a source map into a page
 * adapter. putAll walks a snapshot of the source entries, turns each key into a reference with a
 * leading dot, and decides for each entry whether to put it. merge handles an entry that both
 * sides have, and calls back into putAll for pages, group members and list pages. put writes an
 * entry according to its value's type. No state is kept between calls; everything is passed as
 * arguments.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.data.external.clipboard.MergeStrategy;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The putAll of a page adapter under a merge strategy, as the legacy page does it: OVERRIDE puts
 * every entry of the source; the other strategies put the entries the target lacks, and for an
 * entry both have (of compatible modes) let the target's mode decide: embedded pages, page groups
 * and page lists merge page by page (MODEL: the first source page is the model of the target pages
 * past the source's), value lists and groups are copied whole into an empty target (MODEL) or
 * entry by entry (MERGE), a custom strategy merges the two properties itself.
 */
final class LegacyAdapterPutAllStrategyFactory
{
  private LegacyAdapterPutAllStrategyFactory()
  {
  }

  /**
   * The strategy of a legacy putAll option (PUTALL_KEEPOLD, PUTALL_KEEPNEW, PUTALL_MODEL or
   * PUTALL_MERGE).
   */
  static BiConsumer<LegacyPageAdapter, Map> getStrategy(byte aPutAllOption)
  {
    return getStrategy(MergeStrategy.convertToStrategy(aPutAllOption));
  }

  static BiConsumer<LegacyPageAdapter, Map> getStrategy(MergeStrategy aStrategy)
  {
    // The returned callback captures the strategy, so one callback can serve many putAll calls.
    return (target, source) -> putAll(target, source, aStrategy);
  }

  private static void putAll(ClipboardPage aTarget, Map aSource, MergeStrategy aStrategy)
  {
    // The entries are read first, so a source that is the target itself or shares its data is not
    // changed while it is walked.
    for (Object item : new ArrayList<Object>(aSource.entrySet()))
    {
      Map.Entry entry = (Map.Entry) item;
      String name = String.valueOf(entry.getKey());
      // Keys arrive with or without the leading dot: "name" and ".name" both give the reference
      // ".name". The containment test strips the dot again.
      String reference = name.startsWith(".") ? name : "." + name;
      Object value = entry.getValue();
      boolean putEntry;
      // Mode ' ' asks the strategy for its operation outside any property mode. If that operation
      // is OVERRIDE, every entry is put. An entry the target lacks is put under every strategy.
      if (aStrategy.getMergeOperation(' ') == MergeStrategy.PUTALL_OPERATION.OVERRIDE || !aTarget.containsKey(reference.substring(1)))
      {
        putEntry = true;
      }
      else if (value instanceof ClipboardProperty)
      {
        putEntry = merge((ClipboardProperty) value, aTarget.getProperty(reference), aStrategy);
      }
      else
      {
        // A plain value that the target already holds is kept unless the strategy overrides.
        putEntry = false;
      }
      if (putEntry)
      {
        put(aTarget, reference, value);
      }
    }
  }

  /**
   * Merges a source property into the target property of the same name; true when the source is
   * to be put in its place instead.
   */
  private static boolean merge(ClipboardProperty aSource, ClipboardProperty aTarget, MergeStrategy aStrategy)
  {
    char mode = aTarget.getMode();
    char sourceMode = aSource.getMode();
    // When the modes differ, the target is kept. The one exception is a source of mode 'S' against
    // a target of mode 'G' or 'g'.
    if (sourceMode != mode && !(sourceMode == 'S' && (mode == 'G' || mode == 'g')))
    {
      return false;
    }
    MergeStrategy.PUTALL_OPERATION operation = aStrategy.getMergeOperation(mode);
    if (operation == MergeStrategy.PUTALL_OPERATION.CUSTOM)
    {
      aStrategy.getMergeFunction().apply(aSource, aTarget);
      return false;
    }
    if (operation == MergeStrategy.PUTALL_OPERATION.OVERRIDE)
    {
      return true;
    }
    switch (mode)
    {
      case 'S':
        putAll(aTarget.getPageValue(), aSource.getPageValue(), aStrategy);
        return false;
      case 'G':
        for (Iterator<ClipboardProperty> it = aSource.iterator(); it.hasNext();)
        {
          ClipboardProperty element = it.next();
          putAll(aTarget.getPageValue(element.getName()), element.getPageValue(), aStrategy);
        }
        return false;
      case 'L':
        mergePageList(aSource, aTarget, aStrategy, operation);
        return false;
      case 'l':
      case 'g':
        if (operation == MergeStrategy.PUTALL_OPERATION.MODEL)
        {
          // Example under MODEL: a source with 3 entries over an empty target returns true, so the
          // whole source is put in the target's place. Over a target with 2 entries it returns
          // false, and the target stays.
          return aSource.size() >= 1 && aTarget.size() == 0;
        }
        if (operation == MergeStrategy.PUTALL_OPERATION.MERGE)
        {
          copyEntries(aSource, aTarget, mode == 'l');
        }
        return false;
      default:
        // Under MERGE, modes 'o' and 'O' copy entries. Any other mode that reaches here returns
        // true, so the source value replaces the target's. Other operations keep the target.
        if (operation == MergeStrategy.PUTALL_OPERATION.MERGE)
        {
          if (mode == 'o' || mode == 'O')
          {
            copyEntries(aSource, aTarget, mode == 'o');
            return false;
          }
          return true;
        }
        return false;
    }
  }

  private static void mergePageList(ClipboardProperty aSource, ClipboardProperty aTarget, MergeStrategy aStrategy, MergeStrategy.PUTALL_OPERATION aOperation)
  {
    int sourcePages = aSource.size();
    if (aOperation == MergeStrategy.PUTALL_OPERATION.MODEL)
    {
      if (sourcePages < 1)
      {
        return;
      }
      // An empty target counts as one page, so the first source page always lands somewhere.
      int targetPages = Math.max(1, aTarget.size());
      int i;
      // Example: with a source of 2 pages and a target of 4, pages 1 and 2 merge pairwise, then
      // target pages 3 and 4 are filled from source page 1. With a source of 3 and a target of 1,
      // only page 1 merges, and source pages 2 and 3 go unused.
      for (i = 1; i <= sourcePages && i <= targetPages; i++)
      {
        putAll(aTarget.getPageValue(i), aSource.getPageValue(i), aStrategy);
      }
      ClipboardPage model = aSource.getPageValue(1);
      for (; i <= targetPages; i++)
      {
        putAll(aTarget.getPageValue(i), model, aStrategy);
      }
    }
    else
    {
      // Outside MODEL, every source page i is merged into target page i, whatever the target's
      // size.
      for (int i = 1; i <= sourcePages; i++)
      {
        putAll(aTarget.getPageValue(i), aSource.getPageValue(i), aStrategy);
      }
    }
  }

  private static void copyEntries(ClipboardProperty aSource, ClipboardProperty aTarget, boolean aByIndex)
  {
    if (aByIndex)
    {
      for (int index = 1; index <= aSource.size(); index++)
      {
        // Indices run from 1, matching the property's own numbering.
        aTarget.getPropertyValue(index).setValue(aSource.getPropertyValue(index));
      }
    }
    else
    {
      for (Iterator<ClipboardProperty> it = aSource.iterator(); it.hasNext();)
      {
        ClipboardProperty element = it.next();
        aTarget.getPropertyValue(element.getName()).setValue(element);
      }
    }
  }

  private static void put(ClipboardPage aTarget, String aReference, Object aValue)
  {
    if (aValue instanceof ClipboardProperty)
    {
      aTarget.getProperty(aReference).setValue(aValue);
    }
    else if (aValue instanceof String)
    {
      aTarget.putString(aReference, (String) aValue);
    }
    else if (aValue instanceof ClipboardPage)
    {
      // A page is put as the result of its copy() call rather than as the source's instance.
      aTarget.putPage(aReference, ((ClipboardPage) aValue).copy());
    }
    else
    {
      aTarget.putObject(aReference, aValue);
    }
  }
}
