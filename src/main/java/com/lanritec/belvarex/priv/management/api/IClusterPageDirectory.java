/*
 * Declares lookups of clipboard pages addressed by page name, class, thread and node id. It also
 * declares lookups that return sets of page or thread names for a thread, a requestor or a node.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Set;

public interface IClusterPageDirectory
{
    public final static String VERSION = ModuleVersion.register("$Id: IClusterPageDirectory.java 0 2019-10-10 14:59:46Z - $");

    public ClipboardPage findPage(String pageName, String pageClass, String pageThread, String nodeId);

    public ClipboardPage findDataPageWithoutLoading(String pageName, String pageClass, String pageThread, String nodeId);

    /**
     * The thread, thread-family and thread-declarative lookups take the same prefix, id and
     * tupName triple. The requestor and node variants take a prefix with an id or parameter name.
     */
    public Set<String> getThreadPageNames(String threadPrefix, String threadId, String tupName);

    public Set<String> getRequestorPageNames(String requestorPrefix, String requestorId);

    public Set<String> getNodePageNames(String nodePrefix, String paramName);

    public Set<String> getThreadFamilyPageNames(String threadPrefix, String threadId, String tupName);

    public Set<String> getRequestorThreadNames(String requestorPrefix, String requestorId);

    public Set<String> getThreadDeclarativePageNames(String threadPrefix, String threadId, String tupName);

    public Set<String> getRequestorDeclarativePageNames(String requestorPrefix, String requestorId, String tupName);

    public Set<String> getNodeDeclarativePageNames(String nodePrefix, String paramName, String tupName);

    public ClipboardPage getPageValueIfPresent(String pageName, String pageClass, String pageThread, String nodeId);
}
