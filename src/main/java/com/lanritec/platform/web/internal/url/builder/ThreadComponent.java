/*
 * Ends the builder chain: appends the current thread's name, prefixed with "!", as the last
 * segment of the shared URLData and returns the assembled URL.
 */
package com.lanritec.platform.web.internal.url.builder;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.session.url.IThreadComponent;

/**
 * Last step of the URL builder: ends the URL with "/!&lt;thread name&gt;" of the current thread,
 * as URLComponentProcessorImpl parses it.
 */
public class ThreadComponent implements IThreadComponent {

  public static final String VERSION = ModuleVersion.register("$Id:$");

  private final URLData mData;

  public ThreadComponent(URLData aData) {
    mData = aData;
  }

  @Override
  public String build() {
    // A thread named "OpenPortal" gives the segment "!OpenPortal", placed after the segments
    // already appended.
    mData.appendURLComponent("!" + mData.getThread().getName());
    return mData.buildURL();
  }
}
