/*
 * Runs the server side of one synchronization request in a fixed order: fetch the thread's
 * context, decide whether the queued actions must be applied, apply them and record the request as
 * served, then hand the context to the packager. The sync record keeper, keyed on installation and
 * synchronization id, is the guard against replay. Actions are taken from the request's pyActions
 * page list and wrapped as PageAction views that read their page on demand.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IAction;
import com.lanritec.belvarex.priv.runtime.IActionQueueProcessor;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.priv.runtime.IDataSyncHandler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.request.dao.ISyncRecordDao;

import org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves one synchronization request of the current thread's data sync context: the actions the
 * client queued (the request's pyActions) are replayed once, unless the request was already
 * served or another node took their processing over; then the package is built for the
 * response.
 */
public class DataSyncHandler implements IDataSyncHandler
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(DataSyncHandler.class);

  private final PegaAPI tools;
  private final ISyncRecordDao syncRecordDao;
  private final IActionQueueProcessor actionQueueProcessor;
  private final IPackager packager;

  public DataSyncHandler(PegaAPI tools, ISyncRecordDao syncRecordDao, IActionQueueProcessor actionQueueProcessor, IPackager packager)
  {
    this.tools = tools;
    this.syncRecordDao = syncRecordDao;
    this.actionQueueProcessor = actionQueueProcessor;
    this.packager = packager;
  }

  @Override
  public void handle()
  {
    IDataSyncContext context = DataSyncContext.getInstance();
    if (context == null)
    {
      // handle depends on DataSyncContext.open having been called on this same thread.
      throw new IllegalStateException("No data synchronization is open on this thread");
    }
    String installationId = context.getInstallationId();
    String synchronizationId = context.getSynchronizationId();
    // Both of the first two branches skip the actions; only the third path records the request as
    // served.
    if (syncRecordDao.isProcessed(installationId, synchronizationId))
    {
      oLog.info("Synchronization " + synchronizationId + " of " + installationId + " was served before; its actions are not replayed");
    }
    else if (context.isActionProcessingHandedOver())
    {
      oLog.info("Actions of synchronization " + synchronizationId + " are processed on node " + context.getActionProcessingHandedOverNodeId());
    }
    else
    {
      actionQueueProcessor.process(context, readActions(context.getRequest().toClipboardPage()).iterator());
      // Marked only after process returns; if processing throws, the request stays unmarked and
      // the exception also skips packaging.
      syncRecordDao.markProcessed(installationId, synchronizationId, context.getSynchronizationTimestamp());
    }
    // Reached after every branch, so a repeated or handed-over request still gets a package for
    // its response.
    packager.packageData(context);
  }

  private static List<IAction> readActions(ClipboardPage request)
  {
    ClipboardProperty actions = request.getIfPresent("pyActions");
    if (actions == null)
    {
      // With no pyActions the processor receives an empty iterator.
      return Collections.emptyList();
    }
    List<IAction> list = new ArrayList<>();
    for (Iterator it = actions.iterator(); it.hasNext();)
    {
      // Each list element is expected to be a page, and its page value backs the action.
      list.add(new PageAction(((ClipboardProperty) it.next()).getPageValue()));
    }
    return list;
  }

  /**
   * One queued action as the request carries it: pyReference, the key of the changed instance,
   * and pyContent, the values it set.
   */
  static final class PageAction implements IAction
  {
    private final ClipboardPage page;

    PageAction(ClipboardPage page)
    {
      this.page = page;
    }

    @Override
    public String getReference()
    {
      return page.getStringIfPresent("pyReference");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContent()
    {
      ClipboardProperty content = page.getIfPresent("pyContent");
      if (content == null)
      {
        return Collections.emptyMap();
      }
      // Parsed from the JSON form of the pyContent page, so the values arrive as JSON simple types
      // rather than clipboard properties; every call parses afresh.
      return (Map<String, Object>) JSONValue.parse(content.getPageValue().getJSON(false));
    }

    @Override
    public ClipboardPage toClipboardPage()
    {
      return page;
    }

    @Override
    public boolean isReferenceValid()
    {
      // A reference that is absent or only whitespace is invalid.
      return !StringUtils.isBlank(getReference());
    }
  }
}
