/*
 * Serves module version report operations for a cluster: generating a report for a node, loading
 * one class locally or on other nodes to read its registered version data, downloading a report as
 * a byte result, and deleting aged report files. Report generation goes through a per-node command
 * factory, can write the contents to a file, and turns runtime failures into an error page instead
 * of throwing. Class loading chooses local, remote or whole-cluster execution by comparing the
 * requested node id with this node's id. It then turns every outcome, success or failure, into a
 * row on one result page. Security checks and remote job execution are delegated to the cluster
 * stub given at construction.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.management.internal.system.operations.factory.ModuleVersionReportCommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StringJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.LoadClassJob;
import com.lanritec.belvarex.management.internal.utils.ModuleVersionReportUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.api.IModuleVersionReportAPI;
import com.lanritec.belvarex.priv.management.api.MVRForClass;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ModuleVersionReportAPI implements IModuleVersionReportAPI {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ModuleVersionReportAPI.class);

    /**
     * Id of this node; a request whose node id equals it is served in-process, and local load
     * results are tagged with it.
     */
    private String mNodeId;
    /**
     * Class loader used to initialize classes on the local load path only.
     */
    private ClassLoader mClassLoader;
    /**
     * Stub used both for the security and access checks and for sending load class jobs to other
     * nodes; getOperationsAPI also returns it.
     */
    private ClusterManagementRemoteStub mRemoteStub;
    /**
     * Defaults to the shared factory instance; generateModuleVersionReport asks it for a
     * node-specific command factory on every call.
     */
    private ModuleVersionReportCommandFactory mAbstractFactory = ModuleVersionReportCommandFactory.getInstance();

    public ModuleVersionReportAPI(ClassLoader aClassLoader, String aNodeId, ClusterManagementRemoteStub aRemoteStub) {
        mNodeId = aNodeId;
        mClassLoader = aClassLoader;
        mRemoteStub = aRemoteStub;
    }

    /**
     * Replaces the factory consulted by later report generations; loadClass and file cleanup do
     * not use it.
     */
    public void setModuleVersionReportCommandFactory(ModuleVersionReportCommandFactory factory) {
        mAbstractFactory = factory;
    }

    @Override
    public ClipboardPage generateModuleVersionReport(String aNodeId) {
        // The public entry point always writes the report to a file; downloadModuleVersionReport
        // calls the protected overload with false to get the contents only.
        return generateModuleVersionReport(aNodeId, true);
    }

    protected ClipboardPage generateModuleVersionReport(String aNodeId, boolean aShouldWriteToFile) {
        // Runs outside the try block, so whatever the security check throws reaches the caller
        // rather than becoming an error page.
        mRemoteStub.checkSecurity(ModuleMgmt.generateModuleVersionReport);
        ClipboardPage resultPage = null;
        try {
            // The node id selects which command factory builds the report command.
            MVRCommandFactory mvrCommandFactory = mAbstractFactory.getFactory(aNodeId);

            ClipboardPage page = mvrCommandFactory.getGenerateMVRCommand().executeCommand();
            // The warning entry is appended before any file write, so the returned page carries it
            // whether or not a file is written.
            if (!ModuleVersionReportUtil.getInstance().isGABuildDeployedInCurrentNode()) {
                page = addWarningToPage(page);
            }
            // The requestor id is fetched only when writing; with no current thread it throws
            // PRRuntimeException, which the catch below turns into an error page.
            resultPage =
                    aShouldWriteToFile
                            ? writeToFile(aNodeId, getLocalNodeRequestorID(), page.getString("pyContents"), page)
                            : page;
        } catch (PRRuntimeException ex) {
            // A failure returns a fresh page holding only the class and the message, with no
            // pyContents, which downloadModuleVersionReport treats as FAIL.
            resultPage = acquireClipboardPage();
            resultPage.putString("pxObjClass", "Data-SystemOperations-ModuleVersionReport");
            resultPage.addMessage(ex.getMessage());
        }

        return resultPage;
    }

    protected ClipboardPage acquireClipboardPage() {
        return ClipboardPageFactory.acquire();
    }

    /**
     * A write failure does not throw: the page gets a message and pyFileName is set to null, since
     * fileName keeps its initial value; on success it holds the name returned by the utility.
     */
    public ClipboardPage writeToFile(
            String nodeId, String aRequestorId, String fileContents, ClipboardPage page) {
        String fileName = null;
        try {
            fileName = ModuleVersionReportUtil.getInstance().writeToFile(nodeId, aRequestorId, fileContents);
        } catch (PRRuntimeException e) {
            page.addMessage("Unable to write module version report to file. Please check logs");
        }
        page.putString("pyFileName", fileName);
        return page;
    }

    /**
     * Id of the requestor bound to the current thread, passed along when the report file is
     * written.
     */
    protected String getLocalNodeRequestorID() {
        PRThread currentThread = ThreadContainer.get();
        if (currentThread == null) {
            throw new PRRuntimeException("Unable to fetch current requestor as the thread is null");
        }
        return currentThread.getRequestor().getId();
    }

    /**
     * Adds a warning to the page that the environment is not running a GA build.
     */
    private ClipboardPage addWarningToPage(ClipboardPage aPage) {
        // The <APPEND> index adds a new entry at the end of the warnings list on each call, so
        // each call adds one more warning row.
        ClipboardPage warningPage = aPage.getPage(".pxWarningsToDisplay(<APPEND>)");
        warningPage.putString("pxWarningName", "Non GA Build Warning");
        warningPage.putString(
                "pxWarningMessage",
                "Environment is not operating on GA build. Module version report may not contain latest version of files.");
        warningPage.putString("pxWarningDetails", "");
        warningPage.putString("pxWarningType", "Logic");
        // Severity is set through the property as an int rather than with putString like the other
        // warning fields.
        warningPage.getProperty("pxWarningSeverity").setValue(2);
        return aPage;
    }

    @Override
    public ClipboardPage loadClass(String aNodeId, String aClassName) {
        mRemoteStub.checkSecurity(ModuleMgmt.loadClass);

        // Suffix trimming happens before routing, so every path loads the bare class name.
        String classToLoad = trimSuffixAndGetClassName(aClassName);
        List<MVRForClass> output = new ArrayList<MVRForClass>();
        // An exact match with this node's id stays local, the literal "All Nodes" (case-sensitive
        // here) fans out to every node, and any other id, including null, goes to that one node
        // remotely.
        if (mNodeId.equals(aNodeId)) {
            output.add(loadClassLocal(classToLoad));
        } else if ("All Nodes".equals(aNodeId)) {
            output = loadClassCluster(classToLoad);
        } else {
            output.add(loadClassRemote(aNodeId, classToLoad));
        }
        // Only the cluster path can yield an empty list, which gives a page with no result rows.
        return populatePage(output);
    }

    @Override
    public void cleanFilesOlderThan(String directoryName, int hours) {
        PRFile reportFolder = new PRFile(directoryName);

        // A missing folder is not an error; the method returns with nothing deleted.
        if (!reportFolder.exists()) {
            if (oLog.isDebugEnabled()) {
                oLog.debug(String.format("%s folder is not present in temp directory.", directoryName));
            }
            return;
        }
        PRFile[] files = reportFolder.listFiles();
        if (oLog.isDebugEnabled()) {
            oLog.debug(String.format("Deleting %d files from %s folder", files.length, directoryName));
        }
        for (PRFile file : files) {
            // Age is counted in whole hours, truncated by integer division: a file modified 90
            // minutes ago counts as 1, so with hours = 2 it is kept and with hours = 1 it is
            // deleted; hours of 0 or less deletes every listed file.
            long diffinHours = ((System.currentTimeMillis() - file.lastModified()) / (1000 * 60 * 60));
            if (diffinHours >= hours) {
                file.delete();
            }
        }
    }

    /**
     * Builds one report page with a pxResults row per load result, in list order; each row is a
     * separately acquired page added to the list property.
     */
    private ClipboardPage populatePage(List<MVRForClass> results) {
        ClipboardPage page = acquireClipboardPage();
        page.putString("pxObjClass", "Data-SystemOperations-ModuleVersionReport");

        ClipboardProperty loadResults = page.getProperty("pxResults");
        for (MVRForClass result : results) {
            ClipboardPage tempPage = acquireClipboardPage();
            tempPage.getProperty("pxObjClass").setValue("Embed-ModuleVersionReport");
            tempPage.putString("pyClassLabel", result.getName());
            tempPage.putString("pyVersion", result.getVersion());
            tempPage.putString("pyDate", result.getDate());
            tempPage.putString("pyNodeId", result.getNodeId());
            tempPage.putString("pyRowStatus", result.getStatus());
            loadResults.add(tempPage);
        }
        return page;
    }

    /**
     * The suffix test ignores case but the result keeps the caller's casing; "com.lanritec.Foo.JAVA"
     * becomes "com.lanritec.Foo".
     */
    String trimSuffixAndGetClassName(String aClassName) {
        String lowerCaseClassName = aClassName.toLowerCase();
        if (lowerCaseClassName.endsWith(".java") || lowerCaseClassName.endsWith(".class")) {
            return aClassName.substring(0, aClassName.lastIndexOf('.'));
        } else {
            return aClassName;
        }
    }

    /**
     * Loading is limited to names starting with "com.lanritec". The class is initialized so that its
     * static version registration runs before its report fields are read.
     */
    public MVRForClass loadClassLocal(String aClassName) {
        // A rejected name produces a failure row tagged with this node's id rather than an
        // exception.
        if (!aClassName.startsWith("com.lanritec")) {
            return new MVRForClass("unknown", "unknown", "unknown", mNodeId, "Failed to load. Not a pega class");
        }
        try {
            // Only ClassNotFoundException becomes a failure row; errors raised during linking or
            // static initialization propagate to the caller.
            Class.forName(aClassName, true, mClassLoader);
        } catch (ClassNotFoundException e) {
            return new MVRForClass("unknown", "unknown", "unknown", mNodeId, "Failed to load. Class not found");
        }
        // The first three entries of the registered version data fill the first three constructor
        // arguments.
        String[] mvrFields = ModuleVersion.getMVRForClass(aClassName);
        return new MVRForClass(mvrFields[0], mvrFields[1], mvrFields[2], mNodeId, "Successfully loaded");
    }

    public MVRForClass loadClassRemote(String aNodeId, String aClassName) {
        // The job input carries only the class name; the remote node runs LoadClassJob and returns
        // its own result record.
        JobInformation<StringJobInput, MVRForClass> remoteJobInfo =
                new JobInformation<>(LoadClassJob.class, new StringJobInput(aClassName));
        remoteJobInfo.setOperation(ModuleMgmt.loadClass);
        ResultFromOneNode<MVRForClass> output = null;
        try {
            // A stub exception and an unsuccessful result both map to the same failure row tagged
            // with the target node id, so the row alone does not show which occurred.
            output = mRemoteStub.executeOnOneNode(aNodeId, remoteJobInfo);
        } catch (SystemOperationsException e) {
            oLog.error(e.getMessage(), e);
            return new MVRForClass("unknown", "unknown", "unknown", aNodeId, "Failed to load. Could not execute load class job");
        }
        if (output.isOperationSuccess()) {
            return output.getResultObject();
        }
        return new MVRForClass("unknown", "unknown", "unknown", aNodeId, "Failed to load. Could not execute load class job");
    }

    public List<MVRForClass> loadClassCluster(String aClassName) {
        List<MVRForClass> output = new ArrayList<MVRForClass>();
        JobInformation<StringJobInput, MVRForClass> remoteJobInfo =
                new JobInformation<>(LoadClassJob.class, new StringJobInput(aClassName));
        remoteJobInfo.setOperation(ModuleMgmt.loadClass);
        // This empty map is replaced on success; on exception the method returns before reading
        // it.
        Map<String, ResultFromOneNode<MVRForClass>> result = new HashMap<String, ResultFromOneNode<MVRForClass>>();
        try {
            result = mRemoteStub.executeOnAllNodes(remoteJobInfo);
        } catch (SystemOperationsException e) {
            oLog.error(e.getMessage(), e);
            // A cluster-wide execution failure collapses to a single row tagged "All Nodes"
            // instead of one row per node.
            output.add(new MVRForClass("unknown", "unknown", "unknown", "All Nodes", "Failed to load. Could not execute load class job"));
            return output;
        }
        // One row per map entry, in the map's iteration order; a failed entry is tagged with its
        // key.
        for (Map.Entry<String, ResultFromOneNode<MVRForClass>> entry : result.entrySet()) {
            if (entry.getValue().isOperationSuccess()) {
                output.add(entry.getValue().getResultObject());
            } else {
                output.add(new MVRForClass("unknown", "unknown", "unknown", entry.getKey(), "Failed to load. Could not execute load class job"));
            }
        }
        return output;
    }

    @Override
    public PegaManagementBytesResult downloadModuleVersionReport(String aNodeId) {
        PegaManagementBytesResult result = new PegaManagementBytesResult();
        try {
            // Node id validation is skipped for "All Nodes" in any letter case; any other id must
            // pass the stub check first.
            if (!"All Nodes".equalsIgnoreCase(aNodeId)) {
                mRemoteStub.validate_NodeId(aNodeId);
            }

            // Access is validated for the download operation, and generateModuleVersionReport then
            // runs its own security check for report generation.
            mRemoteStub.validateAccess(ModuleMgmt.downloadModuleVersionReport);
            // Passing false keeps the report in memory, so no file is written for downloads.
            ClipboardPage page = generateModuleVersionReport(aNodeId, false);
            String resultContent = page.getStringIfPresent("pyContents");
            // Status is settled in order: SUCCESS, then PARTIAL if a node fetch failure message is
            // present, then FAIL if there are no contents, so FAIL wins over PARTIAL while the
            // collected messages are kept.
            result.setStatus(PegaManagementResultBase.Status.SUCCESS);
            result.setResult(resultContent);
            result = checkIfPartialStatusIsToBeSet(result, page);
            // The page of a failed report holds only the error message and no contents.
            if (resultContent == null) {
                result.setStatus(PegaManagementResultBase.Status.FAIL);
            }
        } catch (OperationsValidationException e) {
            oLog.debug("Failed to retrieve report from the node " + aNodeId);
            result.setStatus(e.getStatus());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Sets the Result as PARTIAL only if there is a message which specifies that module version report
     * could not be retrieved from a node(s).
     */
    private PegaManagementBytesResult checkIfPartialStatusIsToBeSet(PegaManagementBytesResult aResult, ClipboardPage aPage) {
        // all messages on the page
        String messages = aPage.getMessagesAll();
        if (!StringUtils.isBlank(messages)) {
            aResult.setMessage(messages);
            // Only this exact text, anywhere in the combined messages, turns the result PARTIAL;
            // other messages are reported but leave the status as the caller set it.
            if (messages.contains("Failed to fetch module version report from node(s): ")) {
                aResult.setStatus(PegaManagementResultBase.Status.PARTIAL);
            }
        }
        return aResult;
    }

    /**
     * Returns the stub given at construction, typed as the operations API.
     */
    public AbstractOperationsAPI getOperationsAPI() {
        return mRemoteStub;
    }
}
