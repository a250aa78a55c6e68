package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

/**
 * Handles missing attachments files logic
 */
public class MissingAttachmentFileHandler {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AttachmentHandler");

  /**
   * The exception text and the log text take the same four arguments in the same order: attachment
   * key, case key, data page, messages; keep both formats in step.
   */
  private static final String FAILED_TO_OPEN_FILE_EXCEPTION_MESSAGE =
      "Unable to open attachment file '%s' in repository for work object '%s' for indexing. Data page '%s' error: %s";
  private static final String FAILED_TO_OPEN_FILE_LOG_MESSAGE =
      "Unable to open attachment file '%s' in repository for work object '%s' for indexing - work object will be indexed WITHOUT this attachment. Data page '%s' response: %s";

  private final FTSSettings settings;

  /**
   * Creates instance of {@link MissingAttachmentFileHandler}
   *
   * @param settings search / indexing settings
   */
  public MissingAttachmentFileHandler(FTSSettings settings) {
    this.settings = settings;
  }

  /**
   * Calls the handler to deal with the missing file
   *
   * @param caseKey work object key
   * @param attachmentKey key of the attachment file which can not be opened
   * @param dataPage name of data page used to get attachment from repository
   * @param attachment Clipboard page with error message etc.
   *
   * @throws FTSException when the settings require indexing to fail on a missing attachment file
   */
  public void handleMissingAttachment(String caseKey, String attachmentKey, String dataPage, ClipboardPage attachment) {

    // One flag decides the whole outcome: when set, the caller's indexing run fails; otherwise the
    // case is indexed without this attachment and only a warning is logged.
    if (settings.isFailOnMissingAttachmentFile()) {
      breakIndexing(caseKey, attachmentKey, dataPage, attachment);
    } else {
      reportAndContinue(caseKey, attachmentKey, dataPage, attachment);
    }

  }

  /**
   * Throws a runtime exception
   * which will cause component indexing to fail.
   *
   * @param caseKey work object key
   * @param attachmentKey key of the attachment file which can not be opened
   * @param dataPage name of data page used to get attachment from repository
   * @param attachment Clipboard page with error message etc.
   *
   * @throws FTSException always
   */
  private void breakIndexing(String caseKey, String attachmentKey, String dataPage, ClipboardPage attachment) {
    // Unchecked, so it propagates through callers that declare no exception and stops indexing of
    // the whole component, not just this attachment.
    throw new FTSException(
        String.format(FAILED_TO_OPEN_FILE_EXCEPTION_MESSAGE, attachmentKey, caseKey, dataPage, attachment.getMessagesAll()));
  }

  /**
   * Reports error but continues indexing
   * without attachment
   *
   * @param caseKey work object key
   * @param attachmentKey key of the attachment file which can not be opened
   * @param dataPage name of data page used to get attachment from repository
   * @param attachment Clipboard page with error message etc.
   */
  private void reportAndContinue(String caseKey, String attachmentKey, String dataPage, ClipboardPage attachment) {
    // Passes the format arguments to the logger rather than building the string, so the message
    // text is only assembled if warnings are enabled.
    oLog.warn(FAILED_TO_OPEN_FILE_LOG_MESSAGE, attachmentKey, caseKey, dataPage, attachment.getMessagesAll());
  }

}
