/*
 * Every requestor operation is named by a string and run by runLocal, which switches on that name
 * and reads its arguments by position, requestor id first. Each public method checks privileges,
 * then hands the name and arguments to call, which either runs runLocal directly or sends a
 * RequestorOperationJob to the target node, where the same runLocal runs and the job turns its
 * result into a serializable form. toPage turns such a stream form back into a page. Cluster-wide
 * queries go through onAllNodes, which collects one value per answering node. A new operation
 * needs a matching case in runLocal, with its arguments in the order the public method passes
 * them.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.management.api.PegaRequestorManagementImpl;
import com.lanritec.belvarex.management.internal.system.operations.dto.OperationsMultiNodeResult;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.RequestorIdJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.management.internal.system.operations.jobs.RulesetListOfServiceRuleJob;
import com.lanritec.belvarex.monitor.internal.runtime.ApplicationProfilerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IRequestorManagementAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Requestor operations on any node of the cluster. An operation on this node runs here, through
 * the node's requestor management; one on another node runs there in a requestor operation job,
 * whose pages come back in their stream form. Each operation first checks the caller's privilege
 * (RequestorMgmt), and the cluster privilege where the operation has one.
 */
public class RequestorManagementAPI extends AbstractOperationsAPI implements IRequestorManagementAPI
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final LogHelper oLog = new LogHelper(RequestorManagementAPI.class);

    /**
     * Class of the scratch pages this code creates: the merged cluster list, pages rebuilt from
     * stream form, and the holder page of a remote stack trace.
     */
    static final String LIST_CLASS = "Code-Pega-List";
    static final String RESULTS = "pxResults";
    static final String NODE_ID = "pyNodeId";
    /**
     * Requestor type name counted by activeBrowserRequestorCount; it is compared with equals, so
     * case must match exactly.
     */
    static final String BROWSER = "BROWSER";

    public RequestorManagementAPI(String aCurrentNodeId)
    {
        // The node id stored by the superclass is the mCurrentNodeID that isLocal compares
        // against.
        super(PRModulesProvider.get().getClusterRemoteExecutionAdapter(), aCurrentNodeId);
    }

    /**
     * Validation failures are rethrown as PRRuntimeException, keeping the original as the cause,
     * because the public methods here declare no checked exceptions.
     */
    private void check(RequestorMgmt aOperation)
    {
        try
        {
            validateAccess(aOperation);
            // The cluster privilege is checked only for operations that define one, and only after
            // the operation's own privilege has passed.
            if (aOperation.getClusterPrivilegeName() != null)
            {
                validateClusterAccess(aOperation);
            }
        }
        catch (OperationsValidationException e)
        {
            throw new PRRuntimeException(e.getMessage(), e);
        }
    }

    private boolean isLocal(String aNodeId)
    {
        // A null or empty node id means this node, and the match ignores case, so "NODE1" and
        // "node1" both run here.
        return aNodeId == null || aNodeId.length() == 0 || aNodeId.equalsIgnoreCase(mCurrentNodeID);
    }

    /**
     * Runs the operation on the node named: here, or in a job on that node.
     */
    private Object call(String aNodeId, String aOperation, String... aArgs)
    {
        if (isLocal(aNodeId))
        {
            // A local call returns live pages and properties rather than stream forms, so callers
            // such as toPage and getStackTrace must accept both shapes.
            return runLocal(aOperation, aArgs);
        }
        try
        {
            // The job returns a Serializable array holding its single result, so element 0 is the
            // value.
            return executeOnNode(new JobInformation<>(RequestorOperationJob.class, new RequestorOperationJobInput(aOperation, aArgs)), aNodeId)[0];
        }
        catch (OperationsException e)
        {
            throw new PRRuntimeException("Requestor operation " + aOperation + " failed on node " + aNodeId, e);
        }
    }

    /**
     * An operation on this node. Pages are returned as pages, a stack trace as its property.
     */
    static Object runLocal(String aOperation, String[] aArgs)
    {
        // A fresh management object is made for each call; node is this node's container, used for
        // every requestor lookup below.
        PegaRequestorManagementImpl local = new PegaRequestorManagementImpl();
        IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
        // Slot 0 is read as the requestor id for every operation, but for getRequestors it carries
        // the detail flag as "true" or "false"; an empty argument array gives null, which
        // parseBoolean reads as false.
        String requestorId = aArgs.length > 0 ? aArgs[0] : null;
        switch (aOperation)
        {
            case "getRequestors":
            {
                ClipboardProperty requestors = local.getRequestors(Boolean.parseBoolean(requestorId));
                // Clipboard list indices run from 1 to size inclusive; each entry is stamped with
                // this node's id so that a merged cluster list shows where each requestor lives.
                for (int i = 1; i <= requestors.size(); i++)
                {
                    requestors.getPageValue(i).putString(NODE_ID, node.getNodeUniqueID());
                }
                // The list page that holds the property is returned, so the whole list can be
                // streamed by the job or merged by the caller.
                return requestors.getParentPage();
            }
            case "activeBrowserRequestorCount":
            {
                int count = 0;
                // Only requestors that can still be retrieved, are not destroyed and are of the
                // browser type are counted; a name whose lookup returns null is skipped.
                for (String id : node.getRequestorNames())
                {
                    IPRRequestor requestor = node.retrieveRequestor(id);
                    if (requestor != null && !requestor.isDestroyed() && BROWSER.equals(requestor.getTypeName()))
                    {
                        count++;
                    }
                }
                // Boxed as Integer so it survives the job; activeBrowserRequestorCount casts each
                // node's value back.
                return Integer.valueOf(count);
            }
            case "doesRequestorExist":
            {
                IPRRequestor requestor = node.retrieveRequestor(requestorId);
                // A destroyed requestor is reported as absent, the same as one that is not found.
                return Boolean.valueOf(requestor != null && !requestor.isDestroyed());
            }
            case "terminateRequestor":
                local.stopRequestor(requestorId);
                return "Requestor " + requestorId + " terminated";
            case "getRuleSetList":
                return local.fetchRuleSetListForServiceRule(requestorId);
            case "startRequestorProfiling":
                local.startProfiling(requestorId);
                return "Profiling started for requestor " + requestorId;
            case "stopRequestorProfiling":
                local.stopProfiling(requestorId);
                return "Profiling stopped for requestor " + requestorId;
            case "isRequestorProfilingStarted":
            {
                IPRRequestor requestor = node.retrieveRequestor(requestorId);
                // Returned as the text "true" or "false" rather than a Boolean, matching the
                // String that isRequestorProfilingStarted returns.
                return String.valueOf(requestor != null && !requestor.isDestroyed() && requestor.getProfileThisRequestor());
            }
            case "getClipboardSize":
            {
                // Arguments are requestor id, page name, page type; with no page name the overall
                // pySize is returned, otherwise the pySize of the pxResults entry whose pyPageName
                // equals it, and no match throws.
                ClipboardPage sizes = local.getClipboardSize(null, requestorId, aArgs[2]);
                String pageName = aArgs[1];
                if (pageName == null || pageName.length() == 0)
                {
                    return sizes.getString("pySize");
                }
                ClipboardProperty entries = sizes.getProperty(RESULTS);
                for (int i = 1; i <= entries.size(); i++)
                {
                    if (pageName.equals(entries.getPageValue(i).getString("pyPageName")))
                    {
                        return entries.getPageValue(i).getString("pySize");
                    }
                }
                throw new PRRuntimeException("Requestor " + requestorId + " has no page " + pageName);
            }
            case "getProfilerFileNames":
                return getProfilerFileNames(requestorId);
            case "readProfilerFile":
                // Slot 1 is the file name; readProfilerFile accepts it only if it is in this
                // requestor's listing.
                return readProfilerFile(requestorId, aArgs[1]);
            case "getRequestorDetails":
                // The mode is compared ignoring case, so "Detailed" also works; any other mode,
                // null included, gives the basic list entry.
                return getRequestorDetails(local, requestorId, "detailed".equalsIgnoreCase(aArgs[1]));
            case "interruptRequestor":
                // Either outcome of the interrupt becomes a message string, so the caller gets a
                // String back both ways.
                return node.interruptRequestor(requestorId) ? "Requestor " + requestorId + " interrupted"
                    : "Requestor " + requestorId + " could not be interrupted";
            case "getStackTrace":
                // Locally this is a ClipboardProperty; inside the job it is turned into its string
                // value before travelling back.
                return local.getStackTrace(requestorId);
            case "getPerformanceDetails":
                return local.getPerformanceDetails(null, requestorId);
            case "terminateTracerSession":
                // The boolean from deleting the tracer session chooses which of the two messages
                // is returned.
                return PREngineProvider.getMon().getTracerSessionRack().deleteSession(requestorId)
                    ? "Tracer session of requestor " + requestorId + " ended" : "Requestor " + requestorId + " has no tracer session";
            case "terminateRuleWatch":
                return PREngineProvider.getMon().getTracerRuleWatchRack().removeWatchByClient(requestorId)
                    ? "Rule watch of requestor " + requestorId + " ended" : "Requestor " + requestorId + " watches no rule";
            default:
                // The switch covers every name the public methods send; any other name fails here,
                // on whichever node runs it.
                throw new PRRuntimeException("Unknown requestor operation " + aOperation);
        }
    }

    /**
     * The details of one requestor: its entry of the requestor list and the names of its threads
     * (pyThreadNames).
     */
    private static ClipboardPage getRequestorDetails(PegaRequestorManagementImpl aLocal, String aRequestorId, boolean aDetailed)
    {
        // The full requestor list is built and then scanned linearly for the entry whose
        // pzRequestorId matches.
        ClipboardProperty requestors = aLocal.getRequestors(aDetailed);
        for (int i = 1; i <= requestors.size(); i++)
        {
            ClipboardPage entry = requestors.getPageValue(i);
            if (aRequestorId.equals(entry.getString("pzRequestorId")))
            {
                // Thread names come from the live requestor; if it is gone by now the entry is
                // returned without them.
                IPRRequestor requestor = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).retrieveRequestor(aRequestorId);
                if (requestor != null)
                {
                    ClipboardProperty threadNames = entry.getProperty("pyThreadNames");
                    for (Iterator names = requestor.getThreadNames().iterator(); names.hasNext();)
                    {
                        threadNames.add(names.next());
                    }
                }
                // The entry is the page inside the list, and pyThreadNames is added onto that same
                // page.
                return entry;
            }
        }
        // Reached when no list entry carries the id, for example after the requestor has been
        // terminated.
        throw new PRRuntimeException("Requestor " + aRequestorId + " does not exist, it may have been terminated");
    }

    /**
     * The profile files of the requestor (one per profiled thread, requestorId_thread.csv).
     */
    static String[] getProfilerFileNames(String aRequestorId)
    {
        List<String> names = new ArrayList<>();
        // A null listing, as for a missing directory, yields an empty array rather than an error.
        String[] files = new PRFile(ApplicationProfilerImpl.sProfileFilePath).list();
        if (files != null)
        {
            for (String file : files)
            {
                // The underscore is part of the prefix, so requestor "AB" matches "AB_T1.csv" but
                // not "ABC_T1.csv".
                if (file.startsWith(aRequestorId + "_") && file.endsWith(".csv"))
                {
                    names.add(file);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    static byte[] readProfilerFile(String aRequestorId, String aFileName)
    {
        // The name must be one of the names listed for this requestor, so any other name throws
        // before a file is opened.
        if (!Arrays.asList(getProfilerFileNames(aRequestorId)).contains(aFileName))
        {
            throw new PRRuntimeException("Requestor " + aRequestorId + " has no profile file " + aFileName);
        }
        // Try-with-resources closes the stream whether the read succeeds or throws.
        try (InputStream in = new PRInputStream(ApplicationProfilerImpl.sProfileFilePath + aFileName))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until the stream ends, holding the whole file in memory.
            for (int read; (read = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        catch (Exception e)
        {
            // Any failure while opening or reading is wrapped together with the file name.
            throw new PRRuntimeException("Profile file " + aFileName + " cannot be read", e);
        }
    }

    /**
     * A page, given as a page (from this node) or in its stream form (from another node).
     */
    static ClipboardPage toPage(Object aResult)
    {
        // Null is passed through as a null page, and a page from a local call is returned as it
        // is.
        if (aResult == null || aResult instanceof ClipboardPage)
        {
            return (ClipboardPage) aResult;
        }
        // Otherwise the result must be a byte array; a new page is created on the current thread's
        // context, which must exist, and is then filled by adopting the stream.
        ClipboardPage page = ThreadContainer.get().createPage(LIST_CLASS, "");
        try
        {
            ((ClipboardPageAPI) page).adoptStreamForm((byte[]) aResult);
        }
        catch (InvalidStreamError e)
        {
            // A byte array that is not a valid page stream fails here, wrapped with its cause.
            throw new PRRuntimeException("A result page could not be read from its stream form", e);
        }
        return page;
    }

    @Override
    public ClipboardPage getRequestorsInCluster(Map<RequestorFilter, String> aFilterCriteria, boolean aDetail)
    {
        // With no node given, the filter's node id is used, or every node when there is none.
        return getRequestorsInCluster(aFilterCriteria, aDetail, null);
    }

    /**
     * The requestors of one node (the node given, else the NODE_ID of the filter) or, with
     * neither, of every node: a list page whose entries carry the node id (pyNodeId).
     */
    @Override
    public ClipboardPage getRequestorsInCluster(Map<RequestorFilter, String> aFilterCriteria, boolean aDetail, String aNode)
    {
        check(RequestorMgmt.getRequestorsInCluster);
        String node = aNode;
        // An explicit node wins over the filter; no other filter entry is read by this method.
        if ((node == null || node.length() == 0) && aFilterCriteria != null)
        {
            node = aFilterCriteria.get(RequestorFilter.NODE_ID);
        }
        // The detail flag travels as "true" or "false" because job arguments are strings.
        String detail = String.valueOf(aDetail);
        if (node != null && node.length() > 0)
        {
            return toPage(call(node, "getRequestors", detail));
        }
        // Entries from every answering node are appended in the order the success map yields them,
        // each already carrying its pyNodeId.
        ClipboardPage result = ThreadContainer.get().createPage(LIST_CLASS, "");
        ClipboardProperty all = result.getProperty(RESULTS);
        for (Serializable nodeResult : onAllNodes("getRequestors", detail))
        {
            ClipboardProperty requestors = toPage(nodeResult).getProperty(RESULTS);
            for (int i = 1; i <= requestors.size(); i++)
            {
                all.add(requestors.getPageValue(i));
            }
        }
        return result;
    }

    /**
     * The results of the operation on every node; a node that fails it is logged and left out.
     */
    private List<Serializable> onAllNodes(String aOperation, String... aArgs)
    {
        OperationsMultiNodeResult results;
        try
        {
            // The same operation job is sent to every node, each returning its one-element array.
            results = executeOnAllNodes2(new JobInformation<>(RequestorOperationJob.class, new RequestorOperationJobInput(aOperation, aArgs)));
        }
        catch (OperationsMultiNodeRemoteException e)
        {
            // A partial failure still carries the per-node results, so the nodes that succeeded
            // are used.
            results = e.getMultiNodeResult();
        }
        catch (OperationsException e)
        {
            // Any other failure aborts the whole cluster call.
            throw new PRRuntimeException("Requestor operation " + aOperation + " failed in the cluster", e);
        }
        List<Serializable> values = new ArrayList<>();
        for (Serializable nodeResult : results.getSuccesses().values())
        {
            values.add(((Serializable[]) nodeResult)[0]);
        }
        for (Map.Entry<String, String> failure : results.getFailures().entrySet())
        {
            // Failed nodes are only logged, so the returned list can hold fewer values than there
            // are nodes.
            oLog.error("Requestor operation " + aOperation + " failed on node " + failure.getKey() + ": " + failure.getValue());
        }
        return values;
    }

    /**
     * The browser requestors active on all nodes of the cluster.
     */
    @Override
    public int activeBrowserRequestorCount()
    {
        check(RequestorMgmt.activeBrowserRequestorCount);
        int count = 0;
        for (Serializable nodeCount : onAllNodes("activeBrowserRequestorCount"))
        {
            // The total covers only the nodes that answered.
            count += ((Integer) nodeCount).intValue();
        }
        return count;
    }

    @Override
    public boolean doesRequestorExist(String aNode, String aRequestorId)
    {
        check(RequestorMgmt.doesRequestorExist);
        // The result is a Boolean both locally and from a job, so the cast holds either way.
        return ((Boolean) call(aNode, "doesRequestorExist", aRequestorId)).booleanValue();
    }

    @Override
    public String terminateRequestor(String aNode, String aRequestorId)
    {
        check(RequestorMgmt.terminateRequestor);
        return (String) call(aNode, "terminateRequestor", aRequestorId);
    }

    @Override
    public ClipboardPage getRuleSetList(String aNode, String aRequestorId)
    {
        check(RequestorMgmt.getRuleSetList);
        return toPage(call(aNode, "getRuleSetList", aRequestorId));
    }

    @Override
    public String startRequestorProfiling(String aNode, String aRequestorId)
    {
        check(RequestorMgmt.startRequestorProfiling);
        return (String) call(aNode, "startRequestorProfiling", aRequestorId);
    }

    @Override
    public String stopRequestorProfiling(String aNode, String aRequestorId)
    {
        check(RequestorMgmt.stopRequestorProfiling);
        return (String) call(aNode, "stopRequestorProfiling", aRequestorId);
    }

    @Override
    public String isRequestorProfilingStarted(String aNode, String aRequestorId)
    {
        check(RequestorMgmt.isRequestorProfilingStarted);
        return (String) call(aNode, "isRequestorProfilingStarted", aRequestorId);
    }

    /**
     * The size in bytes of one page of the requestor (by page type: Requestor or Thread), or of
     * all its pages of that type when no page name is given.
     */
    @Override
    public String getClipboardSize(String aNode, String aRequestorId, String aPageName, String aPageType)
    {
        check(RequestorMgmt.getClipboardSize);
        // Three arguments in the positions that runLocal reads for getClipboardSize.
        return (String) call(aNode, "getClipboardSize", aRequestorId, aPageName, aPageType);
    }

    @Override
    public String[] getProfilerFileNames(String aNode, String aRequestorId)
    {
        check(RequestorMgmt.getProfilerFileNames);
        return (String[]) call(aNode, "getProfilerFileNames", aRequestorId);
    }

    /**
     * Sends one profile file of the requestor, from the node that wrote it, to the caller's client
     * for download.
     */
    @Override
    public void downloadFile(String aNode, String aRequestorId, String aFileName)
    {
        check(RequestorMgmt.downloadFile);
        // Local and remote reads both give the raw bytes, so no conversion is needed.
        byte[] content = (byte[]) call(aNode, "readProfilerFile", aRequestorId, aFileName);
        // A non-null return from sendFile is treated as error text and turned into an exception.
        String error = ThreadContainer.get().getPublicAPI().sendFile(content, aFileName, false, null, true);
        if (error != null)
        {
            throw new PRRuntimeException("Profile file " + aFileName + " could not be sent: " + error);
        }
    }

    /**
     * The requestor's entry of the requestor list with its thread names; the mode "detailed" gives
     * the detailed entry.
     */
    @Override
    public ClipboardPage getRequestorDetails(String aNode, String aRequestorId, String aMode)
    {
        check(RequestorMgmt.getRequestorDetails);
        return toPage(call(aNode, "getRequestorDetails", aRequestorId, aMode));
    }

    @Override
    public String interruptRequestor(String aNodeId, String aRequestorId)
    {
        check(RequestorMgmt.interruptRequestor);
        return (String) call(aNodeId, "interruptRequestor", aRequestorId);
    }

    @Override
    public ClipboardProperty getStackTrace(String aNodeId, String aRequestorId)
    {
        check(RequestorMgmt.getStackTrace);
        // Locally this is a ClipboardProperty; from another node it is the trace text, which is
        // placed in the pyStackTrace property of a new page.
        Object result = call(aNodeId, "getStackTrace", aRequestorId);
        if (result instanceof ClipboardProperty)
        {
            return (ClipboardProperty) result;
        }
        ClipboardProperty trace = ThreadContainer.get().createPage(LIST_CLASS, "").getProperty("pyStackTrace");
        trace.setValue((String) result);
        return trace;
    }

    @Override
    public ClipboardPage getPerformanceDetails(String aNodeId, String aRequestorId, String aRequestorMode)
    {
        check(RequestorMgmt.getPerformanceDetails);
        return toPage(call(aNodeId, "getPerformanceDetails", aRequestorId));
    }

    @Override
    public String terminateTracerSession(String aNodeID, String aRequestorID)
    {
        check(RequestorMgmt.terminateTracerSession);
        return (String) call(aNodeID, "terminateTracerSession", aRequestorID);
    }

    /**
     * The ruleset list of the requestor serving the service package of a service rule; the
     * "requestor id" is that rule's key (see RulesetListOfServiceRuleJob).
     */
    @Override
    public ClipboardPage getRuleSetListForServiceRule(String aNode, String aRequestorId)
    {
        check(RequestorMgmt.getRuleSetListForServiceRule);
        try
        {
            // A local node id is resolved to this node's id, so this job always goes through
            // executeOnNode, unlike the operations that use call.
            String node = isLocal(aNode) ? mCurrentNodeID : aNode;
            return toPage(executeOnNode(new JobInformation<>(RulesetListOfServiceRuleJob.class, new RequestorIdJobInput(aRequestorId)), node));
        }
        catch (OperationsException e)
        {
            throw new PRRuntimeException("Ruleset list of service rule " + aRequestorId + " not read on node " + aNode, e);
        }
    }

    /**
     * Ends the rule watches that the requestor set.
     */
    @Override
    public String terminateRuleWatch(String aNodeID, String aRequestorID)
    {
        check(RequestorMgmt.terminateRuleWatch);
        return (String) call(aNodeID, "terminateRuleWatch", aRequestorID);
    }

    /**
     * The operation and its arguments (requestor id first).
     */
    public static class RequestorOperationJobInput extends SystemOperationsJobInput
    {
        private static final long serialVersionUID = 1L;

        private final String mOperation;
        private final String[] mArgs;

        public RequestorOperationJobInput(String aOperation, String[] aArgs)
        {
            mOperation = aOperation;
            // The argument array is stored as given and read back by position on the target node.
            mArgs = aArgs;
        }

        public String getOperation()
        {
            return mOperation;
        }

        public String[] getArgs()
        {
            return mArgs;
        }

        @Override
        public String toString()
        {
            // Gives the operation name followed by its arguments, as used in the job's error
            // message.
            return mOperation + Arrays.toString(mArgs);
        }
    }

    /**
     * Runs a requestor operation on the node it runs on. The one result is carried in an array
     * (a bare string would read as a failure); pages travel in their stream form, a stack trace
     * as its text.
     */
    public static class RequestorOperationJob extends AbstractSystemOperationsJob<RequestorOperationJobInput, Serializable[]>
    {
        @Override
        public Serializable[] invokeOperation(RequestorOperationJobInput aJobInput)
        {
            // The same dispatch as a local call, now run on the node that received the job.
            Object result = runLocal(aJobInput.getOperation(), aJobInput.getArgs());
            if (result instanceof ClipboardPage)
            {
                try
                {
                    // Pages are sent in stream form; toPage on the calling node rebuilds them.
                    result = ((ClipboardPageAPI) result).getStreamForm();
                }
                catch (Exception e)
                {
                    throw new PRRuntimeException("Result page of " + aJobInput + " cannot be streamed", e);
                }
            }
            else if (result instanceof ClipboardProperty)
            {
                // A property such as a stack trace travels as its string value.
                result = ((ClipboardProperty) result).getStringValue();
            }
            // Every other result from runLocal is a String, Integer, Boolean, String array or byte
            // array, which the cast to Serializable accepts.
            return new Serializable[] {(Serializable) result};
        }
    }
}
