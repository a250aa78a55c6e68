/*
 * Maps zero-based Java list positions onto the property's one-based entries. For example, get(0)
 * reads entry 1 and add(2, e) inserts at entry 3.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.AbstractList;

/**
 * The elements of a list property as a Java list: element i of the list is entry i + 1 of the
 * property, and the list reads and writes through the property.
 */
class PegaListToJavaListAdapter extends AbstractList<ClipboardProperty>
{
  private final LegacyPropertyAdapter mProperty;

  PegaListToJavaListAdapter(LegacyPropertyAdapter aProperty)
  {
    mProperty = aProperty;
  }

  @Override
  public ClipboardProperty get(int aIndex)
  {
    // The bounds check here also guards remove, which calls get first. add passes its shifted
    // index straight to the property without a check.
    if (aIndex < 0 || aIndex >= size())
    {
      throw new IndexOutOfBoundsException("Index: " + aIndex + ", Size: " + size());
    }
    return mProperty.getPropertyValue(aIndex + 1);
  }

  @Override
  public int size()
  {
    return mProperty.size();
  }

  @Override
  public void add(int aIndex, ClipboardProperty aElement)
  {
    mProperty.add(aIndex + 1, aElement);
  }

  @Override
  public ClipboardProperty remove(int aIndex)
  {
    // The element is read before it is removed so it can be returned. set is not overridden, so it
    // stays unsupported as in AbstractList.
    ClipboardProperty removed = get(aIndex);
    mProperty.remove(aIndex + 1);
    return removed;
  }
}
