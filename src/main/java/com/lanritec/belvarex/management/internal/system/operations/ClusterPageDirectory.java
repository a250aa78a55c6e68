/*
 * Answers clipboard queries for a remote clipboard view. Page and thread names are read from the
 * requestors and threads of this node, and single pages are read here or by running a
 * PageLookupJob on another node. getRequestor and getThread turn ids into live objects and throw
 * PRRuntimeException when they cannot, so every list method fails instead of returning an empty
 * set for an unknown id. Every list goes through names, which filters, prefixes and sorts it. The
 * page reads all go through lookup, which calls lookupHere directly or runs it inside
 * PageLookupJob on the target node, where the page comes back as bytes.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.management.api.IClusterPageDirectory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * The clipboard of the requestors of the cluster, for a remote clipboard view: the names of the
 * pages of a thread, of its thread family, of a requestor and of the node (user pages and data
 * pages), the thread names of a requestor, and one page of a thread on any node.
 * <p>
 * A thread is named by its requestor id and thread name, "requestorId/threadName", as
 * getRequestorThreadNames returns them when given "requestorId/" as prefix. Every name returned is
 * prefixed with the prefix given, so that the names of several scopes can stand in one list. The
 * tupName (and the paramName of the node lists) narrows the names to those that contain it,
 * ignoring case; null or empty keeps all.
 */
public class ClusterPageDirectory extends AbstractOperationsAPI implements IClusterPageDirectory
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    static final char THREAD_SEPARATOR = '/';

    /**
     * Shared instance, created lazily by getInstance; the synchronized getter is its only writer,
     * so two callers cannot build two instances.
     */
    private static ClusterPageDirectory gInstance;

    private ClusterPageDirectory(String aCurrentNodeId)
    {
        super(PRModulesProvider.get().getClusterRemoteExecutionAdapter(), aCurrentNodeId);
    }

    /**
     * The node id read on the first call is passed to the superclass constructor, and lookup later
     * compares requested node ids against the current node id.
     */
    public static synchronized IClusterPageDirectory getInstance()
    {
        if (gInstance == null)
        {
            gInstance = new ClusterPageDirectory(getNode().getNodeUniqueID());
        }
        return gInstance;
    }

    static IPRNode getNode()
    {
        return (IPRNode) PREngineProvider.getSession().getNodeContainer();
    }

    /**
     * Resolves a requestor on this node only. A null id skips the lookup, and a null, missing or
     * destroyed requestor all end in the same PRRuntimeException naming the node.
     */
    static IPRRequestor getRequestor(String aRequestorId)
    {
        IPRRequestor requestor = aRequestorId == null ? null : getNode().retrieveRequestor(aRequestorId);
        if (requestor == null || requestor.isDestroyed())
        {
            throw new PRRuntimeException("Requestor " + aRequestorId + " does not exist on node " + getNode().getNodeUniqueID());
        }
        return requestor;
    }

    /**
     * The thread named "requestorId/threadName" on this node.
     */
    static IPRThread getThread(String aThreadId)
    {
        // Splits at the first separator only, so "R1/a/b" gives requestor "R1" and thread "a/b". A
        // null id, or one without a separator, is rejected before any lookup.
        int separator = aThreadId == null ? -1 : aThreadId.indexOf(THREAD_SEPARATOR);
        if (separator < 0)
        {
            throw new PRRuntimeException("Thread " + aThreadId + " is not named requestorId" + THREAD_SEPARATOR + "threadName");
        }
        IPRRequestor requestor = getRequestor(aThreadId.substring(0, separator));
        String threadName = aThreadId.substring(separator + 1);
        IPRThread thread = (IPRThread) requestor.getThreadWithoutLock(threadName);
        // A null return from getThreadWithoutLock means the requestor has no thread of that name,
        // and it is turned into an error here.
        if (thread == null)
        {
            throw new PRRuntimeException("Requestor " + requestor.getId() + " has no thread " + threadName);
        }
        return thread;
    }

    /**
     * Filters, prefixes and sorts a raw collection of names. The TreeSet sorts them and drops
     * duplicates, and null entries are skipped. The filter is matched against the lowercased
     * toString of each name, while the prefix is added to the name unchanged. For prefix "R1/",
     * names ["Main", "Other"] and filter "MA", the result is {"R1/Main"}. A null collection gives
     * an empty set.
     */
    static Set<String> names(String aPrefix, Collection aNames, String aFilter)
    {
        Set<String> result = new TreeSet<>();
        if (aNames == null)
        {
            return result;
        }
        String filter = aFilter == null ? "" : aFilter.toLowerCase();
        String prefix = aPrefix == null ? "" : aPrefix;
        for (Object name : aNames)
        {
            if (name != null && name.toString().toLowerCase().contains(filter))
            {
                result.add(prefix + name);
            }
        }
        return result;
    }

    @Override
    public Set<String> getThreadPageNames(String aThreadPrefix, String aThreadId, String aTupName)
    {
        return names(aThreadPrefix, getThread(aThreadId).getPageNames(), aTupName);
    }

    @Override
    public Set<String> getRequestorPageNames(String aRequestorPrefix, String aRequestorId)
    {
        // Requestor-level page names take no filter, so every page name of the requestor comes
        // back.
        return names(aRequestorPrefix, getRequestor(aRequestorId).getPageNames(), null);
    }

    @Override
    public Set<String> getNodePageNames(String aNodePrefix, String aParamName)
    {
        return names(aNodePrefix, getNode().getDirectory().getPageNames(), aParamName);
    }

    @Override
    public Set<String> getThreadFamilyPageNames(String aThreadPrefix, String aThreadId, String aTupName)
    {
        IPRThread thread = getThread(aThreadId);
        // The family is asked of the thread's own requestor under the thread's name, so the id
        // must first resolve to a live thread.
        return names(aThreadPrefix, thread.getRequestor().getThreadFamilyPageNames(thread.getName()), aTupName);
    }

    @Override
    public Set<String> getRequestorThreadNames(String aRequestorPrefix, String aRequestorId)
    {
        // No filter is applied; all thread names of the requestor come back sorted.
        return names(aRequestorPrefix, getRequestor(aRequestorId).getThreadNames(), null);
    }

    @Override
    public Set<String> getThreadDeclarativePageNames(String aThreadPrefix, String aThreadId, String aTupName)
    {
        return names(aThreadPrefix, getThread(aThreadId).getThreadDeclarativePageNames(), aTupName);
    }

    @Override
    public Set<String> getRequestorDeclarativePageNames(String aRequestorPrefix, String aRequestorId, String aTupName)
    {
        IPRRequestor requestor = getRequestor(aRequestorId);
        // Declarative pages are read for the requestor's last thread, found by getLastThreadName;
        // no other thread of the requestor is consulted.
        return names(aRequestorPrefix, requestor.getDeclarativePageNames(requestor.getThreadWithoutLock(requestor.getLastThreadName())), aTupName);
    }

    @Override
    public Set<String> getNodeDeclarativePageNames(String aNodePrefix, String aParamName, String aTupName)
    {
        // Two passes. The first keeps names that contain aParamName and adds no prefix, so the
        // second pass still matches on the bare name. The second keeps those that also contain
        // aTupName and adds the prefix. A name survives only if it contains both; for example,
        // "D_Item" passes with param "item" and tup "d_".
        Set<String> byParam = names(null, getNode().getDirectory().getDeclarativePageNames(), aParamName);
        return names(aNodePrefix, byParam, aTupName);
    }

    /**
     * The page of the thread, a copy; an absent page, or one not of the class given, is an error.
     */
    @Override
    public ClipboardPage findPage(String aPageName, String aPageClass, String aPageThread, String aNodeId)
    {
        // Same lookup as getPageValueIfPresent; only the null result is handled differently here.
        ClipboardPage page = lookup(LOOKUP_PAGE, aPageName, aPageClass, aPageThread, aNodeId);
        if (page == null)
        {
            throw new PRRuntimeException("Page " + aPageName + " not found in thread " + aPageThread + " of node " + aNodeId);
        }
        return page;
    }

    /**
     * The data page of the thread as it stands, without loading it; null when not loaded.
     */
    @Override
    public ClipboardPage findDataPageWithoutLoading(String aPageName, String aPageClass, String aPageThread, String aNodeId)
    {
        return lookup(LOOKUP_DATA_PAGE, aPageName, aPageClass, aPageThread, aNodeId);
    }

    /**
     * The page of the thread, a copy; null when the thread has no such page.
     */
    @Override
    public ClipboardPage getPageValueIfPresent(String aPageName, String aPageClass, String aPageThread, String aNodeId)
    {
        return lookup(LOOKUP_PAGE, aPageName, aPageClass, aPageThread, aNodeId);
    }

    /**
     * The kinds sent in PageLookupJobInput and compared in lookupHere. Any kind other than
     * LOOKUP_DATA_PAGE is handled as a plain page.
     */
    static final String LOOKUP_PAGE = "page";
    static final String LOOKUP_DATA_PAGE = "dataPage";

    private ClipboardPage lookup(String aKind, String aPageName, String aPageClass, String aPageThread, String aNodeId)
    {
        // A null or empty node id, or this node's own id in any letter case, is served in-process
        // without a cluster job.
        if (aNodeId == null || aNodeId.length() == 0 || aNodeId.equalsIgnoreCase(mCurrentNodeID))
        {
            return lookupHere(aKind, aPageName, aPageClass, aPageThread);
        }
        byte[] stream;
        try
        {
            // On another node, lookupHere runs inside PageLookupJob and the page travels as its
            // stream form. A failure of the job itself becomes a PRRuntimeException naming the
            // page, thread and node.
            stream = executeOnNode(new JobInformation<>(PageLookupJob.class, new PageLookupJobInput(aKind, aPageName, aPageClass, aPageThread)), aNodeId);
        }
        catch (OperationsException e)
        {
            throw new PRRuntimeException("Page " + aPageName + " of thread " + aPageThread + " not read on node " + aNodeId, e);
        }
        return RequestorManagementAPI.toPage(stream);
    }

    /**
     * A copy of the page of the thread on this node, or null.
     */
    static ClipboardPage lookupHere(String aKind, String aPageName, String aPageClass, String aPageThread)
    {
        // An unknown thread throws here. A missing thread is therefore an error even for
        // getPageValueIfPresent, while a missing page only gives null.
        IPRThread thread = getThread(aPageThread);
        // Data pages are read without loading them. For plain pages, pageExists is asked first, so
        // an absent page yields null instead of reaching getPage.
        ClipboardPage page = LOOKUP_DATA_PAGE.equals(aKind) ? ((PegaThread) thread).findDataPageWithoutLoading(aPageName)
            : thread.pageExists(aPageName) ? thread.getPage(aPageName) : null;
        if (page == null)
        {
            return null;
        }
        // The class check is exact and case-sensitive, and it is skipped for a null or empty
        // class. A mismatch throws, although an absent page would not.
        if (aPageClass != null && aPageClass.length() > 0 && !aPageClass.equals(page.getClassName()))
        {
            throw new PRRuntimeException("Page " + aPageName + " is of class " + page.getClassName() + ", not " + aPageClass);
        }
        // A copy is returned rather than the thread's own page object.
        return page.copy();
    }

    /**
     * What page to look up, and where.
     */
    public static class PageLookupJobInput extends SystemOperationsJobInput
    {
        private static final long serialVersionUID = 1L;

        /**
         * Package-visible so that PageLookupJob can read them on the node where it runs; they
         * carry lookupHere's arguments.
         */
        final String mKind;
        final String mPageName;
        final String mPageClass;
        final String mPageThread;

        public PageLookupJobInput(String aKind, String aPageName, String aPageClass, String aPageThread)
        {
            mKind = aKind;
            mPageName = aPageName;
            mPageClass = aPageClass;
            mPageThread = aPageThread;
        }

        @Override
        public String toString()
        {
            // Used as the description in the job's error message when the page cannot be streamed.
            return mKind + " " + mPageName + " (" + mPageClass + ") of thread " + mPageThread;
        }
    }

    /**
     * Looks a page up on the node it runs on; the page comes back in its stream form.
     */
    public static class PageLookupJob extends AbstractSystemOperationsJob<PageLookupJobInput, byte[]>
    {
        @Override
        public byte[] invokeOperation(PageLookupJobInput aJobInput)
        {
            // Runs on the target node, so the thread id resolves against that node's requestors. A
            // class mismatch or an unknown thread throws there.
            ClipboardPage page = lookupHere(aJobInput.mKind, aJobInput.mPageName, aJobInput.mPageClass, aJobInput.mPageThread);
            if (page == null)
            {
                // Null means the page is absent or, for a data page, not loaded.
                return null;
            }
            try
            {
                // The page is cast to ClipboardPageAPI to reach its stream form. Any failure while
                // streaming is wrapped together with the job input's description.
                return ((ClipboardPageAPI) page).getStreamForm();
            }
            catch (Exception e)
            {
                throw new PRRuntimeException("Page " + aJobInput + " cannot be streamed", e);
            }
        }
    }
}
