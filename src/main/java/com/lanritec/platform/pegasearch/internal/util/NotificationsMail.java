/*
 * Builds and queues search e-mail notifications. send checks that the search settings have
 * recipient addresses, puts the account, recipients, subject and message on a new page, and hands
 * it to the batch indexer queue for delivery. sendMail composes the subject and HTML body for the
 * outcome of a node re-initialization or index node removal, then goes through send with the
 * shared queue provider. When no addresses are set, nothing is queued and only a forced warning is
 * logged.
 */
package com.lanritec.platform.pegasearch.internal.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.QueueProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

/**
 * E-mail notifications of full text search: the message goes, with the e-mail account and the
 * addresses configured in the search settings, to the batch indexing queue, whose send-e-mail
 * notification activity delivers it.
 */
public final class NotificationsMail {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(NotificationsMail.class);

  /**
   * Property names under which the mail page carries its account, recipients, subject and body.
   */
  private static final String EMAIL_ACCOUNT = "pyEmailAccount";
  private static final String EMAIL_TO = "pyEmailTo";
  private static final String EMAIL_SUBJECT = "pySubject";
  private static final String EMAIL_MESSAGE = "pyMessage";

  private NotificationsMail() {
  }

  /**
   * Queues the message to the addresses of the search settings. Without addresses nothing is
   * sent.
   */
  public static void send(String subject, String message, FTSSettings ftsSettings, PRThread thread,
                          QueueProvider queueProvider) {
    String addresses = ftsSettings.getEmailAddresses();
    // Blank or whitespace-only addresses count as none; the warning logs the subject so the
    // dropped notification can be traced.
    if (addresses == null || addresses.trim().isEmpty()) {
      oLog.warnForced("No e-mail addresses are set for search notifications, not sent: %s", subject);
      return;
    }
    // A new page is created on each call and handed to the queue with the four fields set.
    ClipboardPage mail = thread.createPage("Code-Pega-List", "FTSNotificationMail");
    mail.putString(EMAIL_ACCOUNT, ftsSettings.getEmailAccount());
    mail.putString(EMAIL_TO, addresses);
    mail.putString(EMAIL_SUBJECT, subject);
    mail.putString(EMAIL_MESSAGE, message);
    queueProvider.getBatchIndexerQueue().enqueueSendEmailMessage(thread, mail);
  }

  /**
   * Alert of the search node monitoring after the node was re-initialized (or removed as index
   * node): tells whether that succeeded.
   */
  public static void sendMail(boolean isIndexNodeDeletion, boolean success, FTSNode ftsNode, FTSSettings ftsSettings,
                              PRSessionProviderForModules sessionProvider, PRThread thread) {
    String action = isIndexNodeDeletion ? "removal of the search index host node" : "re-initialization of full text search";
    // With no node the brackets stay empty, giving "on node []"; otherwise they hold the node name
    // followed by its system node ID in parentheses.
    String node = ftsNode == null ? "" : ftsNode.getNodeName() + " (" + ftsNode.getSysNodeID() + ")";
    // The outcome drives the wording. Success ends both texts with "has finished"; failure adds
    // the administrator note to the subject and a pointer to the log and search landing page to
    // the body.
    String subject = String.format("Full text search: %s on node [%s] %s", action, node,
        success ? "has finished" : "has failed - Action by administrator required");
    String message = String.format("<i>[Do not reply to this automatically-generated message.]</i> <br /><br /> "
        + "The %s on node [%s] %s.%s", action, node, success ? "has finished" : "has failed",
        success ? "" : " Check the system log and the search landing page to review the search status.");
    // Uses the singleton queue provider, while send itself takes the provider as an argument.
    send(subject, message, ftsSettings, thread, QueueProvider.getInstance());
  }
}
