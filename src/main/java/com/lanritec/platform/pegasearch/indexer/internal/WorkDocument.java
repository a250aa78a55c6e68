/*
 * Builds the search document of a work object on top of the shared document logic. After the
 * inherited special fields, it marks the document as not external and sets its name from the
 * instance name. When attachment indexing is on, it adds one JSON entry per attachment that can be
 * read. The attachment handler lists the attachment keys by class, reads each attachment page and
 * parses the content of file attachments that carry their bytes on the page. An attachment whose
 * page cannot be read is left out, and the field is set only when at least one entry was built.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.IndexExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The document of a work object: the fields of every instance document, its name (pxInsName), and,
 * when attachment indexing is on, its attachments as "_attachments" entries with title, key, memo
 * and content (the fields the work attachment search asks for).
 */
public class WorkDocument extends AbstractDocument implements Document {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final String ATTACHMENTS_FIELD = "_attachments";
  private static final String FILE_ATTACHMENT_CLASS = "Data-WorkAttach-File";

  /**
   * Lists, reads and parses attachments for every document this instance builds.
   */
  private final AttachmentHandler handler;

  public WorkDocument(AttachmentHandler handler, FTSSettings ftssettings, PRDateTimeUtils dateTimeUtils,
                      FTSDataModelCacheImpl dataModelCache, FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache,
                      IndexExecutor indexer, IndexMetadataCache indexMetadataCache, boolean isDedicatedIndex,
                      boolean isContentFieldPresent) {
    super(ftssettings, dateTimeUtils, dataModelCache, relevantRecordsCache, indexer, indexMetadataCache, isDedicatedIndex,
        isContentFieldPresent);
    this.handler = handler;
  }

  /**
   * Runs after the superclass's special fields, so the values put here are added to what it
   * already put, since a Multimap put adds a value under its key.
   */
  @Override
  protected void processSpecialFields(ClipboardPage instancePage, Multimap<String, Object> jsonMap, PRThread thread)
      throws DatabaseException, IOException {
    super.processSpecialFields(instancePage, jsonMap, thread);
    jsonMap.put(IS_EXTERNAL_FIELD, String.valueOf(false));
    jsonMap.put(NAME_FIELD, instancePage.getString(INSNAME_FIELD));
    if (ftssettings.isAttachmentIndexingEnabled()) {
      List<JSONObject> attachments = getAttachments(instancePage, thread);
      // An object with no attachments, or none that could be read, gets no _attachments key at all
      // rather than an empty list.
      if (!attachments.isEmpty()) {
        jsonMap.put(ATTACHMENTS_FIELD, attachments);
      }
    }
  }

  /**
   * The work key and tenant come from the instance page, and the same multi-tenant flag goes to
   * both handler calls, so listing and reading use the same tenant settings.
   */
  private List<JSONObject> getAttachments(ClipboardPage instancePage, PRThread thread) throws DatabaseException {
    String workKey = getPropertyValueFromDocument(instancePage, INSKEY_FIELD);
    String tenantId = getPropertyValueFromDocument(instancePage, "pzTenantId");
    boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
    List<JSONObject> attachments = new ArrayList<>();
    Map<String, List<String>> keysByClass = handler.getAttachments(workKey, tenantId, isMT, thread);
    for (Map.Entry<String, List<String>> group : keysByClass.entrySet()) {
      for (String attachmentKey : group.getValue()) {
        // Each key is read with the class it was listed under; that class also decides in
        // toAttachment whether file content is parsed.
        ClipboardPage attachmentPage = handler.readAttachment(attachmentKey, group.getKey(), tenantId, thread, isMT);
        if (attachmentPage != null) {
          attachments.add(toAttachment(workKey, group.getKey(), attachmentPage));
        }
      }
    }
    return attachments;
  }

  /**
   * The content string is the parsed file text, if any, followed by a space and the storage type,
   * so a non-file attachment's content is a space followed by its storage type.
   */
  private JSONObject toAttachment(String workKey, String attachmentClass, ClipboardPage attachmentPage) {
    String name = attachmentPage.getString("pxAttachName");
    StringBuilder content = new StringBuilder();
    // Only files kept in the database carry their content on the page (Base64 in pyAttachStream).
    if (FILE_ATTACHMENT_CLASS.equals(attachmentClass) && attachmentPage.getIfPresent("pyAttachStream") != null) {
      // The stream property holds Base64 text; it is decoded to bytes and handed to the handler's
      // parser as an in-memory stream.
      byte[] bytes = Base64.decode(attachmentPage.getString("pyAttachStream"));
      content.append(handler.parseAttachment(workKey, name, new ByteArrayInputStream(bytes)));
    }
    content.append(" ").append(attachmentPage.getString("pxStorageType"));
    Map<String, Object> attachment = new HashMap<>();
    attachment.put("_attachmentTitle", name);
    attachment.put("_attachmentKey", attachmentPage.getString("pxAttachKey"));
    attachment.put("_attachmentMemo", attachmentPage.getString("pyMemo"));
    attachment.put("_attachmentContent", content.toString());
    return new JSONObject(attachment);
  }
}
