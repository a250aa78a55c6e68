/*
 * Declares how instances are read back: open takes a database, class and hints and may throw
 * DatabaseException. The other methods take an instance handle and a page label and return pages
 * for history, audit entries, attachments, an attachment download and social messages.
 */
package com.lanritec.platform.datastoreexecutor.opener;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

public interface Opener {

  String VERSION = ModuleVersion.register("$Id:Opener.java$");

  ClipboardPage open(EngineDatabase database, String classId, boolean controlRSRequired, boolean allowHistory, boolean allowAttachments, boolean utilizeRSEnablementSettings, StringMap openHints) throws DatabaseException;

  ClipboardPage openHistory(String instanceHandle, String label);

  ClipboardPage openAuditInstances(String instanceHandle, String label);

  ClipboardPage openAttachments(String instanceHandle, String label);

  /**
   * This overload also takes a class name on top of the handle and label.
   */
  ClipboardPage openAttachments(String instanceHandle, String label, String className);

  ClipboardPage downloadAttachment(String instanceHandle, String label);

  ClipboardPage openSocialMessages(String instanceHandle, String label);

}
