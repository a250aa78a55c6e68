/*
 * A read-only view of a case type packaged for offline use: the case type page, the names of its
 * flows, and the packaging flag.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * A case type to package for offline use with optimized case packaging: the case type rule, its
 * flows, and whether the case itself is packaged.
 */
public interface IOfflineCase
{
  public ClipboardPage getCaseType();

  public List<String> getPyFlows();

  public boolean isPyIsCasePackaged();
}
