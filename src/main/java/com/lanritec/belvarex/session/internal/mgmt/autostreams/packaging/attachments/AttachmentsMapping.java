/*
 * Maps between a client's temporary attachment handles and the server handles they were stored
 * under, using the pairs held on the requestor's clipboard. The constructor captures the pair list
 * once. findServerHandle and findClientHandle scan that list in either direction. clean prunes it
 * in place against the two client-side caches, so the list left on the clipboard shrinks for later
 * syncs.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache.ClientKnownToServerAttachmentsCache;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache.ClientNewAttachmentsCache;

/**
 * The handles of the attachments a client created offline: the temporary handle the client gave
 * each and the handle the server stored it under. The pairs are kept on the requestor's
 * clipboard page pzOfflineAttachmentsMapping (list pyMappings of pyClientHandle/pyServerHandle),
 * written when the client's attachments are committed, and read here on the next sync.
 */
public class AttachmentsMapping
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final String MAPPING_PAGE = "pzOfflineAttachmentsMapping";
  static final String MAPPINGS = "pyMappings";
  static final String CLIENT_HANDLE = "pyClientHandle";
  static final String SERVER_HANDLE = "pyServerHandle";

  /**
   * The pyMappings list of the mapping page, or null when the page was absent at construction;
   * every method treats null as having no pairs. The field is set only once, so a mapping page
   * created after construction is not seen by this instance.
   */
  private final ClipboardProperty mappings;

  public AttachmentsMapping()
  {
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    ClipboardPage page = tools.findPage(MAPPING_PAGE);
    mappings = page == null ? null : page.getProperty(MAPPINGS);
  }

  /**
   * Linear scan that returns the to value of the first pair whose from value equals handle. If one
   * handle appears in several pairs, the earliest pair wins. Matching uses equals, so it is
   * case-sensitive.
   */
  private String find(String handle, String from, String to)
  {
    if (mappings == null || handle == null)
    {
      return null;
    }
    // Clipboard page lists are indexed from 1, which is why the loop runs from 1 to size
    // inclusive.
    for (int i = 1; i <= mappings.size(); i++)
    {
      ClipboardPage pair = mappings.getPageValue(i);
      if (handle.equals(pair.getStringIfPresent(from)))
      {
        return pair.getStringIfPresent(to);
      }
    }
    return null;
  }

  /** The server handle of a client handle, or null when there is none. */
  public String findServerHandle(String clientHandle)
  {
    return find(clientHandle, CLIENT_HANDLE, SERVER_HANDLE);
  }

  /** The client handle of a server handle, or null when there is none. */
  public String findClientHandle(String serverHandle)
  {
    return find(serverHandle, SERVER_HANDLE, CLIENT_HANDLE);
  }

  /**
   * Drops the pairs the client no longer needs: those whose client handle it holds neither as a
   * new attachment nor under the server's knowledge.
   */
  public void clean(ClientNewAttachmentsCache clientNew, ClientKnownToServerAttachmentsCache clientKnownToServer)
  {
    if (mappings == null)
    {
      return;
    }
    // Walks backwards so that removing entry i does not shift the indexes still to be visited; a
    // forward walk would skip the entry after each removal.
    for (int i = mappings.size(); i >= 1; i--)
    {
      String clientHandle = mappings.getPageValue(i).getStringIfPresent(CLIENT_HANDLE);
      // A pair whose client handle is missing counts as unneeded and is removed, since both
      // caches' contains return false for null.
      if (!clientNew.contains(clientHandle) && !clientKnownToServer.contains(clientHandle))
      {
        mappings.remove(i);
      }
    }
  }
}
