package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Change indicator of a page that keeps no tracker map and no stream state: it holds the page
 * weakly and a CRC32 baseline over the page's property names and string values (embedded pages
 * recursively). Properties named in the exclude list are left out of the checksum.
 */
public class LightWeightClipboardPageChangeIndicator implements IClipboardPageChangeIndicator
{
  private final WeakReference<ClipboardPage> mPage;
  private final String mID;
  private Set<String> mExcludeList = Collections.emptySet();
  private long mBaseline;
  private boolean mModified;

  public LightWeightClipboardPageChangeIndicator(ClipboardPage aPage)
  {
    mPage = new WeakReference<ClipboardPage>(aPage);
    mID = aPage.getName();
    resetTracking();
  }

  @Override
  public boolean isModified()
  {
    if (!mModified) {
      mModified = calculateChecksum() != mBaseline;
    }
    return mModified;
  }

  @Override
  public void resetTracking()
  {
    mModified = false;
    mBaseline = calculateChecksum();
  }

  @Override
  public String getID()
  {
    return mID;
  }

  @Override
  public boolean remove(String itemName)
  {
    // the lightweight indicator keeps no named trackers
    return false;
  }

  @Override
  public long getCurrentChecksum()
  {
    return calculateChecksum();
  }

  @Override
  public void setExcludeList(Set<String> aExcludeList)
  {
    mExcludeList = aExcludeList == null ? Collections.<String>emptySet() : aExcludeList;
    resetTracking();
  }

  private long calculateChecksum()
  {
    CRC32 crc = new CRC32();
    ClipboardPage page = mPage.get();
    if (page != null) {
      StringBuilder buf = new StringBuilder();
      appendPage(page, buf);
      crc.update(buf.toString().getBytes(StandardCharsets.UTF_8));
    }
    return crc.getValue();
  }

  private void appendPage(ClipboardPage aPage, StringBuilder aBuf)
  {
    if (aPage == null) {
      return;
    }
    Set<String> names = new TreeSet<String>();
    for (Object key : aPage.keySet()) {
      names.add(String.valueOf(key));
    }
    for (String name : names) {
      if (mExcludeList.contains(name)) {
        continue;
      }
      ClipboardProperty prop = aPage.getIfPresent(name);
      if (prop == null) {
        continue;
      }
      aBuf.append(name).append('=');
      appendProperty(prop, aBuf);
      aBuf.append(';');
    }
  }

  private void appendProperty(ClipboardProperty aProp, StringBuilder aBuf)
  {
    if (aProp.isList() || aProp.isGroup()) {
      aBuf.append('[');
      Iterator<ClipboardProperty> it = aProp.iterator();
      while (it.hasNext()) {
        appendProperty(it.next(), aBuf);
        aBuf.append(',');
      }
      aBuf.append(']');
    } else if (aProp.isPage()) {
      aBuf.append('{');
      appendPage(aProp.getPageValue(), aBuf);
      aBuf.append('}');
    } else {
      aBuf.append(aProp.getStringValue());
    }
  }
}
