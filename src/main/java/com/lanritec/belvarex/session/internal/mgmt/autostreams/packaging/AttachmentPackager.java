/*
 * Turns one attachment into an Embed-OfflinePackedItem entry and appends it to the OfflinePackage
 * page. The constructors that take a SIIP page set up a remove. The constructors that take an
 * attachment page set up an add, or a move from a client temporary handle to the server key when a
 * handle is given. Each constructor copies what it needs into fields, canProcess checks those
 * fields, and packageComponent writes them, with a SIIP sub-page, into the item. When no thread is
 * passed in, the thread comes from ThreadContainer.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Packages the Attachment rules and the linked attachment file
 */
public class AttachmentPackager extends BaseComponentPackager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Written as pyCategory on both the packed item and its SIIP page, and used as the prefix of
     * getKeyWithCategory.
     */
    public static final String CATEGORY = "DATA-WORKATTACH-FILE";

    public static final String PX_LINKED_REF_TO = "pxLinkedRefTo";

    protected static final String PY_TRANSMISSION_FORMAT = "pyTransmissionFormat";

    protected static final String PY_DATA_STORAGE_FORMAT = "pyDataStorageFormat";

    protected static final String PY_METADATA = "pyMetadata";

    protected static final String PX_ATTACH_NAME = "pxAttachName";

    protected static final String PX_CREATE_OP_NAME = "pxCreateOpName";

    protected static final String PY_FILE_EXTENSION = "pyFileExtension";

    protected static final String PX_PAGES = "pxPages";

    protected static final String PY_DATA_SOURCE = "pyDataSource";

    protected static final String PY_LINK_KEY = "pyLinkKey";

    /**
     * Stored as the value of pyDataSource on the packed item; this class itself writes no file
     * bytes into the item.
     */
    private static final String PY_ATTACH_STREAM = "pyAttachStream";

    protected static final String ATTACH_FILE = "AttachFile";

    /**
     * Written as pyKey: the SIIP pzInsKey for a remove, the attachment's pxLinkedRefTo for an add,
     * or the client temporary handle for a move.
     */
    private String key;

    /**
     * Set only for a move, where it holds the server pxLinkedRefTo; packageComponent writes it as
     * pyNewKey and as the SIIP pzInsKey.
     */
    private String newKey;

    private String className;

    private String createDateTime;

    private String linkKey;

    /**
     * Null for a remove, so packageComponent then skips the pyMetadata page.
     */
    private Map<String, String> metadata;

    private String fileExtension;

    /**
     * One of OPR_REMOVE, OPR_ADD or OPR_MOVE, fixed by whichever constructor is used.
     */
    private String operation;

    public AttachmentPackager(ClipboardPage siip) {
        this((IPRThread) ThreadContainer.get(), siip);
    }

    /**
     * Only key, class and creation time are read from the SIIP page; newKey, linkKey,
     * fileExtension and metadata stay null.
     */
    public AttachmentPackager(IPRThread thread, ClipboardPage siip) {
        super(thread);
        // remove case
        this.key = siip.getString(PZ_INSKEY);
        this.className = siip.getString(PY_ACTUALCLASS);
        this.createDateTime = siip.getString(PX_CREATEDATETIME);
        this.operation = OPR_REMOVE;
    }

    public AttachmentPackager(ClipboardPage attachment, String clientTempHandle) {
        this((IPRThread) ThreadContainer.get(), attachment, clientTempHandle);
    }

    public AttachmentPackager(IPRThread thread, ClipboardPage attachment, String clientTempHandle) {
        super(thread);

        // Expects the attachment to hold pxPages(AttachFile); that page supplies the class name,
        // the file name and the creation operation name.
        ClipboardPage attachFile = attachment.getProperty(PX_PAGES).getProperty(ATTACH_FILE).getPageValue();

        this.key = attachment.getString(PX_LINKED_REF_TO);

        // Example: with handle "tmp1" and pxLinkedRefTo "K", the item is a move with pyKey "tmp1"
        // and pyNewKey "K"; with a null or empty handle it is an add keyed "K".
        if (StringUtils.isEmpty(clientTempHandle)) {
            operation = OPR_ADD;
        } else {
            operation = OPR_MOVE;
            this.newKey = key;
            this.key = clientTempHandle;
        }

        // The attachment's own instance key, written as pyLinkKey; it differs from the linked
        // reference that serves as the item key.
        this.linkKey = attachment.getString(PZ_INSKEY);
        this.className = attachFile.getClassName();
        this.createDateTime = attachment.getString(PX_CREATEDATETIME);

        String attachName = attachFile.getString(PX_ATTACH_NAME);
        this.fileExtension = extractFileExtension(attachName);

        this.metadata = new HashMap<>();
        this.metadata.put(PX_ATTACH_NAME, attachName);
        this.metadata.put(PX_CREATE_OP_NAME, attachFile.getString(PX_CREATE_OP_NAME));
    }

    @Override
    public void packageComponent() {

        ClipboardPage offlinePackagePage = getTools().findPage(ROOT_OFFLINEPACKAGE);
        ClipboardPage offlineItemPage = getTools().createPage(OFFLINEITEMS_CLASSNAME, PY_OFFLINEITEMS);
        offlineItemPage.putString(PY_CATEGORY, CATEGORY);
        offlineItemPage.putString(PY_KEY, this.key);
        // The SIIP key starts as the item key, but for a move it must be the new server key, so it
        // is replaced just below.
        String siipPzInsKey = key;

        if (StringUtils.isNotEmpty(newKey)) {
            offlineItemPage.putString(PY_NEW_KEY, newKey);
            siipPzInsKey = newKey;
        }

        offlineItemPage.putString(PY_OPERATION, operation);
        offlineItemPage.putString(PY_TRANSMISSION_FORMAT, TRANSMISSION_FORMAT_BASE64);
        offlineItemPage.putString(PY_DATA_STORAGE_FORMAT, STORAGE_FORMAT_BINARY_FILE);

        offlineItemPage.putString(PY_DATA_SOURCE, PY_ATTACH_STREAM);

        offlineItemPage.putString(PY_FILE_EXTENSION, fileExtension);
        offlineItemPage.putString(PY_LINK_KEY, linkKey);

        // Each metadata entry becomes a string property of the pyMetadata page, for example
        // pxAttachName set to the file name.
        if (MapUtils.isNotEmpty(this.metadata)) {
            ClipboardPage metadataPage = offlineItemPage.getProperty(PY_METADATA).getPageValue();
            Iterator<String> metadataIterator = this.metadata.keySet().iterator();

            while (metadataIterator.hasNext()) {
                String key = metadataIterator.next();
                String pyValue = this.metadata.get(key);
                metadataPage.putString(key, pyValue);
            }
        }

        // The SIIP page repeats category, class and creation time, and carries the key the item
        // will have once the operation is done.
        ClipboardPage siipPage = offlineItemPage.getProperty(PY_SIIP).getPageValue();
        siipPage.putString(PY_CATEGORY, CATEGORY);
        siipPage.putString(PY_ACTUALCLASS, className);
        siipPage.putString(PZ_INSKEY, siipPzInsKey);
        siipPage.putString(PX_OBJCLASS, SIIP_CLASSNAME);
        siipPage.putString(PX_CREATEDATETIME, this.createDateTime);
        // The item is appended only after every property is filled in.
        offlinePackagePage.putPage(PY_OFFLINEITEMS_APPEND, offlineItemPage);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getKeyWithCategory() {
        // Example: key "K" gives "DATA-WORKATTACH-FILE!K".
        return CATEGORY + "!" + getKey();
    }

    @Override
    public boolean canProcess() {
        // A move without a new key throws instead of returning false; every other case needs a
        // non-blank key, class name and creation time.
        if (this.operation.equals("move") && StringUtils.isBlank(this.newKey)) {
            throw new PRRuntimeException("newKey can't be blank.");
        } else {
            return !StringUtils.isBlank(this.key) && !StringUtils.isBlank(this.className)
                    && !StringUtils.isBlank(this.createDateTime);
        }
    }

    private String extractFileExtension(String attachName) {
        // Takes the text after the last dot: "a.b.pdf" gives "pdf", while "readme" and "file."
        // both give "".
        int dotIdx = attachName.lastIndexOf(".");
        return dotIdx == -1 ? "" : attachName.substring(dotIdx + 1);
    }
}
