/*
 * Makes the replicated page usable by many requestors at once: it reports node scope and wraps
 * each state-changing or reading operation of ReplicatedPage in the instance's monitor. The
 * parent's one- and two-argument getData overloads are not overridden, but they call the
 * three-argument form, which is, so they run under the lock too.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.replication;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtilsProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageData;

import java.util.List;

/**
 * A replicated page shared by the requestors of the node (node-scoped data pages): the same as
 * ReplicatedPage, with each operation holding the page's lock, so that a refresh never interleaves
 * with a client reading its data.
 */
public class ConcurrentReplicatedPage extends ReplicatedPage
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ConcurrentReplicatedPage(IOfflineUtilsProvider offlineUtilsProvider)
  {
    super(offlineUtilsProvider);
  }

  @Override
  public DeclarativePageConstantsAPI.Scope getScope()
  {
    // Node scope marks the page as shared across requestors, unlike the requestor scope of the
    // parent.
    return DeclarativePageConstantsAPI.Scope.node;
  }

  @Override
  public synchronized boolean isInitialized()
  {
    // Even the plain reads are synchronized so that a thread sees the fields written by an
    // initialize or update on another thread.
    return super.isInitialized();
  }

  @Override
  public synchronized long getRefreshTimestamp()
  {
    return super.getRefreshTimestamp();
  }

  @Override
  public synchronized long getPreviousRefreshTimestamp()
  {
    return super.getPreviousRefreshTimestamp();
  }

  @Override
  public synchronized void initialize(ClipboardPage pageWithData, long refreshTimestamp, List<String> keys)
  {
    super.initialize(pageWithData, refreshTimestamp, keys);
  }

  @Override
  public synchronized void clear()
  {
    super.clear();
  }

  @Override
  public synchronized void update(ClipboardPage pageWithData, long refreshTimestamp)
  {
    // Holding the lock for the whole update keeps getData from seeing the previous rows already
    // shifted while the timestamps are not.
    super.update(pageWithData, refreshTimestamp);
  }

  @Override
  public synchronized IReplicatedPageData getData(Long negotiatedId, String[] propertyNames)
  {
    // The delta against the previous refresh is computed under the lock, so rows, previous rows
    // and both timestamps come from the same refresh.
    return super.getData(negotiatedId, propertyNames);
  }
}
