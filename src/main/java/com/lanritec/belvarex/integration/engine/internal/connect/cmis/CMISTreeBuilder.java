/*
 * Fills one level of a browser tree page from the connector's cached CMIS session. populate
 * resolves the page's node to a folder and rewrites the page's id, label and path from that
 * folder. It then rebuilds pyChildren from the folder's children, capping the count and, for the
 * folder browser, skipping documents.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.cmis;

import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/**
 * Fills a browser tree page with the folders (and documents) of a CMIS repository: the node the
 * page names (pyNodeID, the root folder when blank) gets its children in pyChildren, each child
 * with its id, name, type and path, at most the requested number of items per folder.
 */
class CMISTreeBuilder implements ICMISTreeBuilder
{
  private final CMISConnector mConnector;

  CMISTreeBuilder(CMISConnector aConnector)
  {
    mConnector = aConnector;
  }

  public void populateCMISBrowser(ClipboardPage pgRoot, Integer maxFolders)
  {
    populate(pgRoot, maxFolders, false);
  }

  public void populateCMISFolderBrowser(ClipboardPage pgRoot, Integer maxFolders)
  {
    populate(pgRoot, maxFolders, true);
  }

  private void populate(ClipboardPage aRoot, Integer aMaxItems, boolean aFoldersOnly)
  {
    Session session = mConnector.getSession();
    String nodeID = aRoot.getString("pyNodeID");
    // An id whose node type contains "repo" in any case means the repository itself, so the root
    // folder is used. Any other id is fetched and cast to Folder, so an id naming a document
    // throws ClassCastException.
    Folder folder = IntegrationUtils.hasValue(nodeID) && !aRoot.getString("pyNodeType").toLowerCase().contains("repo")
        ? (Folder) session.getObject(nodeID) : session.getRootFolder();
    // The page is rewritten from the folder, so a blank id becomes the root folder's id for later
    // calls.
    aRoot.putString("pyNodeID", folder.getId());
    aRoot.putString("pyLabel", folder.getName());
    aRoot.putString("pyPath", folder.getPath());

    OperationContext context = session.createOperationContext();
    // A null, zero or negative limit gives 0, meaning no cap. Example: a limit of 25 sets the page
    // size to 25, and getPage(25) yields at most 25 children.
    int max = aMaxItems == null || aMaxItems.intValue() <= 0 ? 0 : aMaxItems.intValue();
    if (max > 0)
      context.setMaxItemsPerPage(max);
    ItemIterable<CmisObject> children = folder.getChildren(context);
    if (max > 0)
      children = children.getPage(max);

    ClipboardProperty list = aRoot.getProperty("pyChildren");
    // The list is cleared first, so children from an earlier fill never remain.
    list.clearValue();
    for (CmisObject child : children)
    {
      boolean isFolder = child.getBaseTypeId() == BaseTypeId.CMIS_FOLDER;
      // Filtering happens after the cap. Example: with a cap of 10 and 4 documents among the first
      // 10 children, the folder browser shows only 6 folders.
      if (aFoldersOnly && !isFolder)
        continue;
      // size() + 1 appends a new page after the last entry.
      ClipboardPage node = list.getPageValue(list.size() + 1);
      node.putString("pyNodeID", child.getId());
      node.putString("pyLabel", child.getName());
      node.putString("pyNodeType", isFolder ? "folder" : "document");
      // Only folders get a path; documents get no pyPath.
      if (isFolder)
        node.putString("pyPath", ((Folder) child).getPath());
    }
  }
}
