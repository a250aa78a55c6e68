/*
 * Runs the post-import activity for one imported archive and turns any failure into a
 * DeploymentException. execute needs a PublicAPI on the thread. It builds the post-import page
 * (the existing work page or a new import page) and puts on it an import result built from the
 * archive metadata, the options and the overall log's instance key. If the page passes the import
 * wizard check, execute runs the activity against it. An exception from the activity, or messages
 * left on the page, are written to the page as a display message and rethrown as a
 * DeploymentException.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.archive.postimport.ImportResultBuilder;
import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.deploy.internal.wrapperobject.getset.ObjectWrapperGetters;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveMetadata;
import com.lanritec.belvarex.priv.rulemgmt.ImportResult;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import org.apache.commons.lang.exception.ExceptionUtils;

public class PostImportExtension implements ImportExtension {
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(PostImportExtension.class);
    /**
     * The activity is looked up by this name in the import class set in getActivityParams.
     */
    private static final String POST_IMPORT_ACTIVITY_NAME = "pxPostImport";

    /**
     * Log manager providing the overall import log.
     */
    private final LogManager logManager;
    private final ArchiveMetadata archiveMetadata;
    private final IImportOptions options;
    private final String archiveName;

    /**
     * Simple constructor.
     * 
     * @param logManager The log manager providing the overall import log.
     * @param archiveMetadata The metadata of the archive currently being imported.
     * @param options The import options.
     * @param archiveName The name of the archive currently being imported.
     */
    public PostImportExtension(LogManager logManager, ArchiveMetadata archiveMetadata, IImportOptions options, String archiveName) {
        super();
        this.logManager = logManager;
        this.archiveMetadata = archiveMetadata;
        this.options = options;
        this.archiveName = archiveName;
    }

    @Override
    public void execute() throws PRException {
        PublicAPI tools = ThreadContainer.get().getPublicAPI();

        // Without a PublicAPI the whole post-import step is skipped and no exception is raised.
        if (tools != null) {
            ClipboardPage postImportPage = getPostImportPage();
            // getPostImportPage returns a page that fails this check without putting an import
            // result on it, and execute then ends here without running the activity.
            if (!SystemManagementUtils.isValidImportWizardPage(postImportPage, tools.getThread())) {
                return;
            }

            try {
                runPostImport(tools, postImportPage);
            } catch (PRRuntimeException e) {
                // The root cause message is used so that both the page and the exception show the
                // innermost error rather than wrapper text.
                String rootMessage = ExceptionUtils.getRootCauseMessage(e);
                oLog.error("Post import failed: " + rootMessage, e);
                putErrorOnPage(postImportPage, rootMessage);
                throw new DeploymentException(getDisplayMessage(rootMessage), e);
            }

            // Messages can come from the activity itself or from runPostImport, which copies the
            // latest status message when the worst severity equals 30.
            if (postImportPage.hasMessages()) {
                String message = postImportPage.getMessagesAll();
                oLog.error("Post import failed: " + message);
                DeploymentException e = new DeploymentException(getDisplayMessage(message));
                putErrorOnPage(postImportPage, message);
                // The messages are cleared after being copied into pxPostImportErrorMessage, so
                // the page keeps the text only in that property; the runtime exception path above
                // leaves its message on the page.
                postImportPage.clearMessages();
                throw e;
            }
        }
    }

    protected ClipboardPage getPostImportPage() throws DeploymentException {
        ClipboardPage postImportPage = null;
        try {
            postImportPage = getOrCreatePage();
            if (!SystemManagementUtils.isValidImportWizardPage(postImportPage, ThreadContainer.get()))
                return postImportPage;

            // Creating and putting import result on page.
            ImportResultBuilder builder = new ImportResultBuilder(archiveMetadata, Sets
                    .newHashSet(logManager.getOverallLog().getLogPage().getString("pzInsKey")));
            ImportResult result = builder.withOptions(options).build();
            postImportPage.putObject("pxImportResult", result);
            // The result goes on the page twice: as a raw object under pxImportResult, and through
            // a wrapper attached to an embedded page of class Embed-ImportResult under
            // pxImportResultPage.
            ClipboardPage importResultPage = ClipboardPageFactory.acquire();
            importResultPage.putString("pxObjClass", "Embed-ImportResult");
            postImportPage.putPage("pxImportResultPage", importResultPage);

            importResultPage.attachJavaObject(ObjectWrapperGetters.from(result));

            return postImportPage;
        } catch (DatabaseException e) {
            // postImportPage is null only if the database failure happened before a page was
            // obtained, and then there is no page to mark.
            if (postImportPage != null) {
                putErrorOnPage(postImportPage, e.getMessage());
            }
            throw new DeploymentException(getDisplayMessage(e.getMessage()), e);
        }
    }

    private void putErrorOnPage(ClipboardPage page, String message) {
        page.addMessage(message);
        String displayMessage = getDisplayMessage(message);
        oLog.error(displayMessage);
        page.putString("pxPostImportErrorMessage", displayMessage);
    }

    private String getDisplayMessage(String message) {
        // For archive a.zip and message x this yields "Post Import failed for archive a.zip with
        // error message: " followed by a newline and x.
        return "Post Import failed for archive " + archiveName + " with error message: \n" + message;
    }

    /*
     * Uses the existing work page, or a new import page if there is none.
     */
    private ClipboardPage getOrCreatePage() {
        ClipboardPage postImportPage = ThreadContainer.get().getPage("pyWorkPage", null, false);

        // When there is no work page, a fresh page of the import class is used, and it is not put
        // back on the thread here.
        if (postImportPage == null) {
            postImportPage = ClipboardPageFactory.acquire();
            postImportPage.putString("pxObjClass", "PegaAccel-Management-Import");
        }
        return postImportPage;
    }

    private void runPostImport(PublicAPI tools, ClipboardPage postImportPage) {
        // The step status is backed out before the activity runs and read again afterwards; only a
        // worst severity of exactly 30 puts the latest message on the page.
        ProcessingStatus beforeActivityStatus = tools.getStepStatus();
        beforeActivityStatus.backoutWorst();
        StringMap params = getActivityParams();
        tools.doActivity(params, postImportPage, null);
        ProcessingStatus afterActivityStatus = tools.getStepStatus();
        if (afterActivityStatus.getWorstSeverity() == 30) {
            postImportPage.addMessage(afterActivityStatus.getLatestMessage());
        }
    }
    
    private StringMap getActivityParams() {
        // The activity is named by rule class, owning class and activity name, and doActivity in
        // runPostImport receives these values as its parameter map.
        StringMap params = new HashStringMap();
        params.putString("pxObjClass", "Rule-Obj-Activity");
        params.putString("pyClassName", "PegaAccel-Management-Import");
        params.putString("pyActivityName", POST_IMPORT_ACTIVITY_NAME);
        return params;
    }

}
