/*
 * Common base for the attachment sets of a sync. Subclasses fill the map through add in their
 * constructors, using the static helpers here to read either the client store (through the package
 * runtime's data sync cache) or the server database (a key query, then one open per key). Entries
 * are kept by handle in insertion order. An attachment with a handle already present replaces the
 * earlier value but keeps its position. contains then answers membership questions such as those
 * AttachmentsMapping.clean asks.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.OfflineAttachment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of attachments of one side of the sync, by handle, in the order found.
 */
public abstract class AttachmentsCache<T extends OfflineAttachment> implements Iterable<T>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Category of attachment SIIPs in the client store. ServerCommittedAttachmentsCache also uses it
   * as the prefix it compares, upper-cased, against link targets.
   */
  static final String ATTACHMENT_CATEGORY = "DATA-WORKATTACH-FILE";
  /** The list page the queries read their prepared value from and write their rows to. */
  private static final String LIST_PAGE = "pzOfflineAttachmentsList";

  private final Map<String, T> byHandle = new LinkedHashMap<>();

  protected void add(T attachment)
  {
    String handle = attachment.getHandle();
    // Attachments without a usable handle are dropped silently, so they can neither be iterated
    // nor matched.
    if (handle != null && !handle.isEmpty())
    {
      byHandle.put(handle, attachment);
    }
  }

  /** False for a null handle. */
  public boolean contains(String handle)
  {
    return handle != null && byHandle.containsKey(handle);
  }

  @Override
  public Iterator<T> iterator()
  {
    return byHandle.values().iterator();
  }

  static PublicAPI tools()
  {
    return ThreadContainer.get().getPublicAPI();
  }

  static IPackageRuntime runtime()
  {
    return PackageRuntime.getInstance((IPRThread) ThreadContainer.get());
  }

  /**
   * The work objects the client will hold after this sync: those packaged now and those it
   * already holds.
   */
  static Set<String> clientWorkObjects()
  {
    Set<String> keys = new LinkedHashSet<>();
    // The cache map is untyped, so its keys are turned into strings. The set removes work objects
    // that are both packaged and already held, keeping the order they were first seen.
    for (Object key : runtime().getCacheManager().getCache("PACKAGED_WORKLIST").getCacheMap().keySet())
    {
      keys.add(String.valueOf(key));
    }
    keys.addAll(runtime().getOfflineUtils().getWorkItemSIIPs().keySet());
    return keys;
  }

  /**
   * Opens the instances of a class whose given column equals the value; the value is passed to
   * the query as a prepared value.
   */
  static List<ClipboardPage> openWhere(String className, String column, String value) throws DatabaseException
  {
    PublicAPI tools = tools();
    // The list page is created under the name the query text refers to, so the query reads value
    // from pyPreparedValues(1) on this page.
    ClipboardPage listPage = tools.createPage("Code-Pega-List", LIST_PAGE);
    listPage.putString("pyObjClass", className);
    listPage.putString(".pyPreparedValues(1)", value);
    // Selects only instance keys; each full instance is opened afterwards.
    String sql = "select pzInsKey as \"pzInsKey\" from {Class:" + className + "} where " + column + " = {" + LIST_PAGE + ".pyPreparedValues(1)}";
    List<ClipboardPage> pages = new ArrayList<>();
    try
    {
      tools.getDatabase().executeRDB(sql, listPage);
      ClipboardProperty results = listPage.getProperty("pxResults");
      for (Iterator it = results.iterator(); it.hasNext();)
      {
        String insKey = ((ClipboardProperty) it.next()).getPageValue().getString("pzInsKey");
        // Each key is opened separately; a key that no longer opens gives null and is skipped.
        ClipboardPage page = tools.getDatabase().open(insKey, false);
        if (page != null)
        {
          pages.add(page);
        }
      }
    }
    finally
    {
      // Runs in finally so the named list page does not stay on the clipboard, even when the query
      // or an open throws.
      listPage.removeFromClipboard();
    }
    return pages;
  }

  /** The attachment SIIPs of the client store. */
  static List<ClipboardPage> clientAttachmentSIIPs()
  {
    return runtime().getDataSyncCache().getItems(ATTACHMENT_CATEGORY);
  }
}
