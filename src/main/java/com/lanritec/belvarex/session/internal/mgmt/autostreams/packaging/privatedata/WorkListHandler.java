/*
 * Builds the work object part of a sync from the user's worklist page. Each pxResults assignment
 * whose case type is offline-enabled names a work key; the work object is packaged unless, in
 * delta sync, the client already holds it with the same pxUpdateDateTime. The keys seen are
 * collected, and in delta sync every key the client holds but the worklist lacks becomes a remove
 * item appended to the offline package page. The runtime and offline utils come from the current
 * thread's package runtime.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.privatedata;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Packages the work objects behind the user's worklist: each assignment of an offline-enabled
 * case type brings its work object. In delta sync a work object the client holds unchanged
 * (same update time) is not sent again, and the client is told to remove the work objects that
 * are no longer on the worklist.
 */
public class WorkListHandler
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(WorkListHandler.class);
  private static final String WORKITEM = "WORKITEM";

  public void startProcessing()
  {
    IPackageRuntime runtime = PackageRuntime.getInstance((IPRThread) ThreadContainer.get());
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    IOfflineUtils offlineUtils = runtime.getOfflineUtils();

    // Without a worklist page the method returns early, so in delta sync no remove items are sent
    // either.
    ClipboardPage workList = tools.findPage(offlineUtils.getWorkListPageName());
    if (workList == null)
    {
      oLog.debug("No worklist page " + offlineUtils.getWorkListPageName() + " to package");
      return;
    }
    // The work objects the client reports holding, keyed by work key, compared here with the
    // worklist.
    Map<String, ClipboardPage> clientItems = offlineUtils.getWorkItemSIIPs();
    Set<String> onWorkList = new HashSet<>();
    for (Iterator it = workList.getProperty("pxResults").iterator(); it.hasNext();)
    {
      ClipboardPage assignment = ((ClipboardProperty) it.next()).getPageValue();
      String workKey = assignment.getStringIfPresent("pxRefObjectKey");
      String workClass = assignment.getStringIfPresent("pxRefObjectClass");
      // Assignments with a blank key, no class, or a case type that is not offline-enabled are
      // skipped and not counted as on the worklist, so a held copy of such an object is removed in
      // delta sync.
      if (StringUtils.isBlank(workKey) || workClass == null || !offlineUtils.isOfflineEnabled(workClass))
      {
        continue;
      }
      // The key is recorded before the unchanged check, so an object skipped as unchanged still
      // counts as on the worklist and is not removed below.
      onWorkList.add(workKey);
      ClipboardPage held = clientItems.get(workKey);
      String updated = assignment.getStringIfPresent("pxUpdateDateTime");
      // Equal update times, e.g. both "T1", mean the client's copy is current; if the assignment
      // has no update time, or the client holds nothing, the object is packaged again. In full
      // sync this test never skips.
      if (runtime.isDeltaSync() && held != null && updated != null && updated.equals(held.getStringIfPresent("pxUpdateDateTime")))
      {
        continue;
      }
      runtime.packageWorkItem(workKey);
    }

    if (runtime.isDeltaSync())
    {
      ClipboardPage offlinePackage = tools.findPage(PackageRuntime.ROOT_OFFLINEPACKAGE);
      for (String heldKey : clientItems.keySet())
      {
        if (!onWorkList.contains(heldKey))
        {
          // Each remove item is a new Embed-OfflinePackedItem page with category WORKITEM, the
          // held key and operation "remove".
          ClipboardPage removeItem = tools.createPage("Embed-OfflinePackedItem", "pyOfflineItems");
          removeItem.putString("pyCategory", WORKITEM);
          removeItem.putString("pyKey", heldKey);
          removeItem.putString("pyOperation", "remove");
          // The "(<APPEND>)" subscript adds the item to the end of pyOfflineItems instead of
          // replacing an entry.
          offlinePackage.putPage(".pyOfflineItems(<APPEND>)", removeItem);
        }
      }
    }
  }
}
