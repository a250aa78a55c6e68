/*
 * Carries out requestor operations for this node. Each call looks the requestor up by id on the
 * node container, and refuses ids that name no live requestor as well as node ids that name
 * another node. It then either calls the node or requestor directly or, for the clipboard, its
 * size, the performance figures and the database trace, runs an EngineRunnable under the
 * requestor's lock through withRequestorLocked. Results come back as pages or properties created
 * on the caller's thread. The lock helper takes the caller's thread out of ThreadContainer and
 * puts it back afterwards.
 */
package com.lanritec.belvarex.management.api;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.PegaRequestorManagement;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The requestor operations of this node: the requestors and their details, profiling, the
 * database trace, passivation and ending of one requestor, its performance figures, clipboard,
 * clipboard size and Java stack. A node id given with a call must name this node; the operations
 * API hands calls for other nodes to a job on that node.
 */
public class PegaRequestorManagementImpl implements PegaRequestorManagement
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final LogHelper oLog = new LogHelper(PegaRequestorManagementImpl.class);

    /** Lock attempts and wait (ms) for reading a requestor that may be busy. */
    private static final int LOCK_ATTEMPTS = 1;
    private static final long LOCK_WAIT = 300L;

    /** Clipboard size types: the requestor's own pages, or the pages of each of its threads. */
    public static final String SIZE_TYPE_REQUESTOR = "Requestor";
    /**
     * Compared ignoring case in getClipboardSize; any other value, null included, selects both
     * kinds of pages.
     */
    public static final String SIZE_TYPE_THREAD = "Thread";

    private static final String LIST_CLASS = "Code-Pega-List";
    private static final String RESULTS = "pxResults";

    /**
     * The node container of the engine session, cast to IPRNode; every lookup, listing, profiling
     * and passivation call in this class goes through it.
     */
    static IPRNode getNode()
    {
        return (IPRNode) PREngineProvider.getSession().getNodeContainer();
    }

    /**
     * The live requestor of this node with that id, or null.
     */
    static IPRRequestor findRequestor(String aRequestorId)
    {
        // A null id is answered with null before the node is asked, and a requestor that still
        // exists but is destroyed counts as absent.
        if (aRequestorId == null)
        {
            return null;
        }
        IPRRequestor requestor = getNode().retrieveRequestor(aRequestorId);
        return requestor == null || requestor.isDestroyed() ? null : requestor;
    }

    /**
     * Turns an absent requestor into a PRRuntimeException naming the id; the operations call it
     * first, so they fail with this message before taking any lock or changing anything.
     */
    private static IPRRequestor getRequestor(String aRequestorId)
    {
        IPRRequestor requestor = findRequestor(aRequestorId);
        if (requestor == null)
        {
            throw new PRRuntimeException("Requestor " + aRequestorId + " does not exist on this node, it may have been terminated");
        }
        return requestor;
    }

    private static void checkNode(String aNodeId)
    {
        // A null or empty node id means this node; any other value must equal this node's unique
        // id, so another node's id is refused rather than handed on.
        if (aNodeId != null && aNodeId.length() > 0 && !aNodeId.equals(getNode().getNodeUniqueID()))
        {
            throw new PRRuntimeException("Node " + aNodeId + " is not this node (" + getNode().getNodeUniqueID() + ")");
        }
    }

    /**
     * Runs an action on a requestor while holding its lock. The caller's own thread is set aside
     * meanwhile, so the action runs in the locked requestor's context.
     */
    static Object withRequestorLocked(String aRequestorId, EngineRunnable aAction)
    {
        // Saved before clearing so it can be put back in finally, whether the action returns or
        // throws; without the restore the calling Java thread would be left without its own
        // PRThread.
        PRThread caller = ThreadContainer.get();
        try
        {
            ThreadContainer.clear();
            return PREngineProvider.getSession().doWithRequestorLocked(aRequestorId, LOCK_ATTEMPTS, LOCK_WAIT, null, null, null, null, aAction, false);
        }
        finally
        {
            // A caller that had no PRThread leaves the container as the locked call left it.
            if (caller != null)
            {
                ThreadContainer.put(caller);
            }
        }
    }

    private static ClipboardPage createListPage()
    {
        // Uses the PRThread current in ThreadContainer, so callers create their result page before
        // entering withRequestorLocked.
        return ThreadContainer.get().createPage(LIST_CLASS, "");
    }

    @Override
    public ClipboardProperty getRequestors(boolean aDetailed)
    {
        // Entries are added to the pxResults list of a new list page; the property, not the page,
        // is returned, and its parent page holds the whole list.
        ClipboardProperty results = createListPage().getProperty(RESULTS);
        for (String requestorId : getNode().getRequestorNames())
        {
            IPRRequestor requestor = findRequestor(requestorId);
            // A requestor can end between the listing and the lookup.
            if (requestor == null)
            {
                continue;
            }
            ClipboardPage requestorPage = requestor.getRequestorPage();
            ClipboardPage entry;
            // Detailed entries start from a copy of the requestor page plus thread count, client
            // address, last input and profiling flag. Plain entries, and detailed ones of a
            // requestor with no page, carry only the user identifier, which is empty when there is
            // no page.
            if (aDetailed && requestorPage != null)
            {
                entry = requestorPage.copy();
                entry.putString("pyThreadCount", String.valueOf(requestor.getThreadCount()));
                entry.putString("pyClientAddress", requestor.getClientIPAddress());
                entry.putString("pyLastInput", requestor.getLastInputForDiagnostic());
                entry.putString("pyProfiling", String.valueOf(requestor.getProfileThisRequestor()));
            }
            else
            {
                entry = ThreadContainer.get().createPage("Code-Pega-Requestor", "");
                entry.putString("pyUserIdentifier", requestorPage == null ? "" : requestorPage.getString("pyUserIdentifier"));
            }
            // Set on both kinds of entry; the last access value is read by Date as milliseconds.
            entry.putString("pzRequestorId", requestorId);
            entry.putString("pyRequestorType", requestor.getTypeName());
            entry.putString("pyTenantName", requestor.getTenantName());
            entry.getProperty("pxLastAccess").setValue(new Date(requestor.getLastAccess()));
            results.add(entry);
        }
        return results;
    }

    @Override
    public ClipboardPage getPerformanceDetails(String aNodeId, final String aRequestorId)
    {
        checkNode(aNodeId);
        // Checked first for a clear error message; the lock call below looks the requestor up
        // again by id.
        getRequestor(aRequestorId);
        return (ClipboardPage) withRequestorLocked(aRequestorId, new EngineRunnable()
        {
            @Override
            public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aOnStop)
            {
                // The figures of the thread the requestor used last.
                PRThread thread = aRequestor.getThread(aRequestor.getLastThreadName());
                if (thread == null)
                {
                    throw new PRRuntimeException("Requestor " + aRequestorId + " has no thread with performance figures");
                }
                // The PAL statistics page of that thread is copied while the lock is held, and
                // that copy is what the cast above receives.
                return thread.getPAL().getStats().copy();
            }
        });
    }

    @Override
    public void startProfiling(String aRequestorId)
    {
        getRequestor(aRequestorId);
        // The profiling flag is set through the node by id, after getRequestor has confirmed that
        // the requestor exists.
        getNode().profileRequestor(aRequestorId, true);
    }

    @Override
    public void stopProfiling(String aRequestorId)
    {
        getRequestor(aRequestorId);
        getNode().profileRequestor(aRequestorId, false);
    }

    /**
     * Ends the requestor when it allows termination: its processing is interrupted and it is
     * destroyed.
     */
    @Override
    public void stopRequestor(String aRequestorId)
    {
        IPRRequestor requestor = getRequestor(aRequestorId);
        // Checked before anything is done, so a requestor that refuses termination is neither
        // interrupted nor cleaned up.
        if (!requestor.allowTerminate())
        {
            throw new PRRuntimeException("Requestor " + aRequestorId + " does not allow termination");
        }
        // Its processing is interrupted first, then it is cleaned up in destroy mode; a cleanup
        // failure is rethrown with the original exception as cause.
        requestor.interrupt();
        try
        {
            NodeRequestorMgt.cleanupRequestor(requestor, IPRRequestor.gCleanupDestroy, null);
        }
        catch (Exception e)
        {
            throw new PRRuntimeException("Requestor " + aRequestorId + " could not be terminated", e);
        }
    }

    @Override
    public void passivateRequestor(String aRequestorId)
    {
        getRequestor(aRequestorId);
        getNode().passivateRequestor(aRequestorId);
    }

    /**
     * The size of the requestor's clipboard in its passivation (stream) form: a list with one entry
     * per page (pyPageName, pyThreadName, pySize) and the total (pySize of the list page). The type
     * Requestor takes the requestor's own pages, Thread the pages of each of its threads, any
     * other type (or none) both.
     */
    @Override
    public ClipboardPage getClipboardSize(String aNodeId, final String aRequestorId, final String aType)
    {
        checkNode(aNodeId);
        getRequestor(aRequestorId);
        // Created on the caller's thread before the lock is taken and filled by the action; it is
        // final so the anonymous class can use it.
        final ClipboardPage result = createListPage();
        withRequestorLocked(aRequestorId, new EngineRunnable()
        {
            @Override
            public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aOnStop)
            {
                // A long, so the sum of many page sizes, each an int, does not overflow at int
                // range.
                long total = 0;
                ClipboardProperty results = result.getProperty(RESULTS);
                // Example: type Requestor with pages A of 120 bytes and B of 80 bytes gives two
                // entries and pySize 200; type Thread skips this loop, and null or an unknown type
                // runs both loops.
                if (!SIZE_TYPE_THREAD.equalsIgnoreCase(aType))
                {
                    for (Iterator names = aRequestor.getPageNames().iterator(); names.hasNext();)
                    {
                        String pageName = (String) names.next();
                        total += addPageSize(results, aRequestor.getPage(pageName), aRequestorId, null, pageName);
                    }
                }
                if (!SIZE_TYPE_REQUESTOR.equalsIgnoreCase(aType))
                {
                    for (Iterator threads = aRequestor.getThreadNames().iterator(); threads.hasNext();)
                    {
                        String threadName = (String) threads.next();
                        PRThread thread = aRequestor.getThread(threadName);
                        // A thread named in the list but no longer returned is skipped.
                        if (thread == null)
                        {
                            continue;
                        }
                        for (Iterator names = thread.getPageNames().iterator(); names.hasNext();)
                        {
                            String pageName = (String) names.next();
                            total += addPageSize(results, thread.getPage(pageName), aRequestorId, threadName, pageName);
                        }
                    }
                }
                result.putString("pySize", String.valueOf(total));
                return null;
            }
        });
        return result;
    }

    private static int addPageSize(ClipboardProperty aResults, ClipboardPage aPage, String aRequestorId, String aThreadName, String aPageName)
    {
        // Missing pages add nothing and get no entry.
        if (aPage == null)
        {
            return 0;
        }
        byte[] bytes;
        try
        {
            bytes = NodeRequestorMgt.getPageAsBytes(aPage, aRequestorId, aThreadName, aPageName);
        }
        catch (Exception e)
        {
            // A page that cannot be turned into bytes is logged as a warning and left out of both
            // the list and the total, so one bad page does not end the whole size report.
            oLog.warn("Size of page " + aPageName + " of requestor " + aRequestorId + " not known: " + e.getMessage());
            return 0;
        }
        // Null bytes count as size 0 but, unlike a failure, still get an entry.
        int size = bytes == null ? 0 : bytes.length;
        ClipboardPage entry = ThreadContainer.get().createPage(LIST_CLASS, "");
        entry.putString("pyPageName", aPageName);
        // Requestor pages have no thread, so their pyThreadName is empty.
        entry.putString("pyThreadName", aThreadName == null ? "" : aThreadName);
        entry.putString("pySize", String.valueOf(size));
        aResults.add(entry);
        return size;
    }

    /**
     * The stack of the Java thread that processes the requestor now (pyStackTrace, one frame a
     * line); empty while the requestor is idle.
     */
    @Override
    public ClipboardProperty getStackTrace(String aRequestorId)
    {
        // The stack is read without the requestor's lock, so it shows wherever the Java thread is
        // at that moment.
        IPRRequestor requestor = getRequestor(aRequestorId);
        Thread javaThread = requestor.getJavaThread();
        StringBuilder trace = new StringBuilder();
        if (javaThread != null)
        {
            // Format: the thread name on the first line, then one tab-indented "at" line per
            // frame, each ending in a newline; a thread with two frames gives three lines.
            trace.append(javaThread.getName()).append('\n');
            for (StackTraceElement frame : javaThread.getStackTrace())
            {
                trace.append("\tat ").append(frame).append('\n');
            }
        }
        // The text is set on the pyStackTrace property of a new list page, and that property is
        // returned.
        ClipboardProperty result = createListPage().getProperty("pyStackTrace");
        result.setValue(trace.toString());
        return result;
    }

    /**
     * Turns the requestor's database trace on (pyDBTraceEnabled of its requestor page): its
     * database actions are written to its trace file from now on.
     */
    @Override
    public String DBTraceStart(String aRequestorId)
    {
        return setDBTrace(aRequestorId, true);
    }

    @Override
    public String DBTraceStop(String aRequestorId)
    {
        return setDBTrace(aRequestorId, false);
    }

    private String setDBTrace(final String aRequestorId, final boolean aEnabled)
    {
        // Fails before locking when the id names no live requestor; under the lock the flag is
        // then written as the string true or false.
        getRequestor(aRequestorId);
        withRequestorLocked(aRequestorId, new EngineRunnable()
        {
            @Override
            public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aOnStop)
            {
                aRequestor.getRequestorPage().putString("pyDBTraceEnabled", String.valueOf(aEnabled));
                return null;
            }
        });
        // Reports the change once the locked call returns; the action's return value is not
        // inspected.
        return "Database trace " + (aEnabled ? "started" : "stopped") + " for requestor " + aRequestorId;
    }

    /**
     * A copy of the requestor's clipboard: its requestor page, with the requestor's pages
     * (pyRequestorPages) and the pages of each thread (pyThreads, one entry per thread named
     * pyThreadName) as page lists.
     */
    @Override
    public ClipboardPage getClipboard(String aNodeId, String aRequestorId)
    {
        checkNode(aNodeId);
        getRequestor(aRequestorId);
        final ClipboardPage result = createListPage();
        withRequestorLocked(aRequestorId, new EngineRunnable()
        {
            @Override
            public Object run(IPRRequestor aRequestor, Object aCaller, Object aPage, Object[] aArguments, Map aOnStop)
            {
                ClipboardPage requestorPage = aRequestor.getRequestorPage();
                // A requestor without a requestor page gives a result without pyRequestorPage; the
                // page lists are still filled.
                if (requestorPage != null)
                {
                    result.getProperty("pyRequestorPage").setValue(requestorPage.copy());
                }
                ClipboardProperty requestorPages = result.getProperty("pyRequestorPages");
                for (Iterator names = aRequestor.getPageNames().iterator(); names.hasNext();)
                {
                    ClipboardPage page = aRequestor.getPage((String) names.next());
                    if (page != null)
                    {
                        requestorPages.add(page.copy());
                    }
                }
                ClipboardProperty threads = result.getProperty("pyThreads");
                for (Iterator threadNames = aRequestor.getThreadNames().iterator(); threadNames.hasNext();)
                {
                    String threadName = (String) threadNames.next();
                    PRThread thread = aRequestor.getThread(threadName);
                    if (thread == null)
                    {
                        continue;
                    }
                    // Each thread gets its own list page holding its name and its pages under
                    // pxResults, even when it has no pages.
                    ClipboardPage threadEntry = ThreadContainer.get().createPage(LIST_CLASS, "");
                    threadEntry.putString("pyThreadName", threadName);
                    ClipboardProperty threadPages = threadEntry.getProperty(RESULTS);
                    for (Iterator names = thread.getPageNames().iterator(); names.hasNext();)
                    {
                        ClipboardPage page = thread.getPage((String) names.next());
                        if (page != null)
                        {
                            threadPages.add(page.copy());
                        }
                    }
                    threads.add(threadEntry);
                }
                return null;
            }
        });
        return result;
    }

    @Override
    public int getEstimatedDataSize(String aRequestorId)
    {
        // Hands on to the requestor's own estimate after the existence check, which throws for an
        // unknown id.
        return getRequestor(aRequestorId).estimateDataSize();
    }

    @Override
    public List<String> getAsyncProccessorAutoDiscoveredRSL(PRThread aThread)
    {
        return PRModulesProvider.get().getPegaExecutor().getAsyncProccessorAutoDiscoveredRSL(aThread);
    }

    /**
     * The ruleset list the requestor runs with: a copy of its security snapshot page
     * (pxSecuritySnapshot, whose pxUserRuleSets lists the rulesets); null when no requestor of
     * this node has that id.
     */
    public ClipboardPage fetchRuleSetListForServiceRule(String aRequestorId)
    {
        // Unlike the other operations, this one returns null instead of throwing for an unknown
        // id, for a requestor without a requestor page, and when pxSecuritySnapshot is missing.
        IPRRequestor requestor = findRequestor(aRequestorId);
        if (requestor == null || requestor.getRequestorPage() == null)
        {
            return null;
        }
        ClipboardPage snapshot = requestor.getRequestorPage().getPage("pxSecuritySnapshot");
        return snapshot == null ? null : snapshot.copy();
    }
}
