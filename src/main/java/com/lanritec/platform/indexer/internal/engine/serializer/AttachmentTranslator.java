package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.facade.database.Attachment;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Responsible for parsed content of attachments included in a {@code ClipboardPage}
 * and convert it into the {@code Attachment} instance.
 */
public class AttachmentTranslator {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(AttachmentTranslator.class);
    private final AttachmentContentParser attachmentContentParser;
    private final PRThreadFacade thread;
    private final IndexerSettings indexerSettings;

    public AttachmentTranslator(AttachmentContentParser attachmentContentParser,
                                PRThreadFacade thread,
                                IndexerSettings indexerSettings) {
        this.attachmentContentParser = attachmentContentParser;
        this.thread = thread;
        this.indexerSettings = indexerSettings;
    }

    /**
     * Converts passed parameters into an instance of {@code Attachment}.
     * The attachment content includes the parsed content of attached files (Data-WorkAttach-File)
     * followed by the storage type.
     *
     * @param attachment     instance of {@link AttachmentKeyByType}
     * @param attachmentPage attachment instance in clipboard as data page
     * @return A database attachment instance
     */
    public Attachment convert(AttachmentKeyByType attachment, ClipboardPage attachmentPage) {
        StringBuilder content = appendDataWorkFileAttachmentToContent(attachment, attachmentPage);
        // The storage type is always appended, even when there is no file content, so the content
        // is never empty.
        content.append(" ").append(attachmentPage.get("pxStorageType"));
        return new Attachment.Builder()
                .content(content.toString())
                .memo(attachmentPage.get("pyMemo").toString())
                .pzInsKey(attachmentPage.get("pzInsKey").toString())
                .title(attachmentPage.get("pxAttachName").toString())
                .key(attachmentPage.get("pxAttachKey").toString())
                .size(content.length() * 4)
                .build();
    }

    /**
     * Extracts the content of attachments that are of type Data-WorkAttach-File
     * adding them to a {@code StringBuilder} instance.
     *
     * @param attachmentKeyByType type and key of an attachment
     * @param attachmentPage      clipboard page of a attachment
     * @return An instance of {@code StringBuilder} with the attachment content if it was fetched properly, that is:
     * the attachment is of type Data-WorkAttach-File and can be retrieved from the database
     * or the external repository. In all other cases an empty {@code StringBuilder} is returned.
     */
    private StringBuilder appendDataWorkFileAttachmentToContent(AttachmentKeyByType attachmentKeyByType,
                                                                ClipboardPage attachmentPage) {
        StringBuilder content = new StringBuilder();
        // Only Data-WorkAttach-File pages have their file content parsed. All other types
        // contribute only the storage type.
        if (!"Data-WorkAttach-File".equals(attachmentKeyByType.getType())) {
            return content;
        }
        String attachmentName = attachmentPage.getStringIfPresent("pxAttachName");
        // When the page has no pxAttachName, the attachment key is used as the name in log
        // messages.
        attachmentName = attachmentName != null ? attachmentName : attachmentKeyByType.getKey();
        boolean isStorageTypeRepo = "Repository".equalsIgnoreCase(attachmentPage.getString("pxStorageType"));
        InputStream stream = isStorageTypeRepo
                ? fetchStreamFromRepository(attachmentName, attachmentPage)
                : fetchStreamFromDB(attachmentPage);
        // A null stream means the repository fetch failed or the file was over the size limit. The
        // item is still indexed, just without file content.
        if (null == stream) {
            return content;
        }
        String attachmentAsString = attachmentContentParser.parseAttachment(attachmentName, stream);
        content.append(attachmentAsString);
        return content;
    }

    /**
     * Attempts to read the file from an external repository into an {@code InputStream} object
     *
     * @param attachmentName attachment name
     * @param attachmentPage clipboard page of the attachment
     * @return The {@code InputStream} linked to the attachment file in repository if it could be fetched.
     * It returns null if the file could not be fetched or read from the repository or because its size
     * exceeded the configured attachment threshold.
     */
    private InputStream fetchStreamFromRepository(String attachmentName, ClipboardPage attachmentPage) {
        String storedInRepository = attachmentPage.getString("pyStoredInRepository");
        String contentLocation = attachmentPage.getString("pyContentLocation");
        ParameterPage params = new ParameterPage();
        params.putString("repositoryName", storedInRepository);
        params.putString("filePath", contentLocation);
        params.putString("responseType", "STREAM");
        InputStream stream;
        try {
            // Declarative processing is turned on only for the data page load, and the finally
            // block always turns it off again.
            thread.restoreClipboardDeclarativeProcessing();
            // The cached data page is deleted first so that the file is fetched fresh rather than
            // an old stream being reused.
            thread.deletePage("D_pxGetFile", params);
            ClipboardPage attachment = thread.findPage("D_pxGetFile", params);
            ClipboardProperty contents = attachment.getProperty("pyStream");
            stream = (InputStream) contents.getObjectValue();
            if (null == stream) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Cannot fetch attachment %s from repository %s",
                            attachmentName, storedInRepository);
                }
                return null;
            }
            // available() gives only an estimate of the size, so this check is a best-effort
            // guard. Returning null here leaves the stream open.
            if (stream.available() > (indexerSettings.getMaximalSizeOfAttachmentInMB() * 1024 * 1024)) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("File size in repository %s for %s exceeded threshold of %s MB",
                            storedInRepository, attachmentName, indexerSettings.getMaximalSizeOfAttachmentInMB());
                }
                return null;
            }
            return stream;
        }
        catch (IOException e) {
            oLog.error("Exception while processing work attachment", e);
            return null;
        }
        finally {
            thread.disableClipboardDeclarativeProcessing();
        }
    }

    /**
     * Returns an {@code InputStream} from a DB attachment
     *
     * @param attachmentPage clipboard page of the attachment
     * @return The {@code InputStream} associated with the DB attachment
     */
    private InputStream fetchStreamFromDB(ClipboardPage attachmentPage) {
        String attachmentContent = attachmentPage.getProperty("pyAttachStream").getStringValue();
        // DB attachments keep their content Base64-encoded in pyAttachStream, and the decoded
        // bytes are held fully in memory.
        byte[] attachmentBytes = Base64.decode(attachmentContent);
        return new ByteArrayInputStream(attachmentBytes);
    }

    /**
     * Each get() creates a new translator whose thread facade is bound to the thread calling
     * get(), so instances should not be shared across threads.
     */
    public static class AttachmentTranslatorProvider implements Provider<AttachmentTranslator> {
        private final AttachmentContentParser attachmentContentParser;
        private final IndexerSettings indexerSettings;
        private final Supplier<PRThreadFacade> threadSupplier;

        @Inject
        public AttachmentTranslatorProvider(AttachmentContentParser attachmentContentParser,
                                            IndexerSettings indexerSettings) {
            // ThreadContainer.get() runs inside the supplier, at each get() call, and not when the
            // provider is constructed.
            this(attachmentContentParser, indexerSettings, () -> new PRThreadFacadeImpl(ThreadContainer.get()));
        }

        /**
         * This constructor takes the supplier as a parameter so the thread facade can be replaced.
         */
        AttachmentTranslatorProvider(AttachmentContentParser attachmentContentParser,
                                     IndexerSettings indexerSettings,
                                     Supplier<PRThreadFacade> threadSupplier) {
            this.attachmentContentParser = Objects.requireNonNull(attachmentContentParser);
            this.threadSupplier = Objects.requireNonNull(threadSupplier);
            this.indexerSettings = Objects.requireNonNull(indexerSettings);
        }

        @Override
        public AttachmentTranslator get() {
            return new AttachmentTranslator(attachmentContentParser, threadSupplier.get(), indexerSettings);
        }
    }
}
