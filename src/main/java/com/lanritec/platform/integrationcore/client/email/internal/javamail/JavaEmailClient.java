/*
 * Implements the JavaMail side of the email client: reading, flagging and finding messages in one
 * folder of a receiver mailbox, sending through a sender profile, and building MIME parts. Reads
 * share one store and folder, opened by connect and kept open across calls until disconnect or an
 * auto-disconnect read closes them; connect and disconnect are synchronized so the pair stays
 * consistent. Sends do not use that connection: each send builds its own session and transport and
 * closes them, touching the store only to save a copy in the sent folder. The configuration comes
 * from the constructor or from initialize, which replaces it.
 */
package com.lanritec.platform.integrationcore.client.email.internal.javamail;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.IJavaEmailClient;
import com.lanritec.platform.integrationcore.client.email.MIMEMultipart;
import com.lanritec.platform.integrationcore.client.email.MIMEPart;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailReceiverProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailSenderProfile;
import com.lanritec.platform.integrationcore.client.email.config.MessageFilteringOption;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.sun.mail.imap.IMAPFolder;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.FlagTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;

/**
 * Email client on JavaMail: reads a mailbox folder over IMAP or POP3 with the receiver profile and
 * sends over SMTP with the sender profile. One client holds one store connection; the connection
 * manager pools clients per receiver profile.
 */
public class JavaEmailClient implements IJavaEmailClient {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(JavaEmailClient.class);

  /** The folder every IMAP and POP3 mailbox has; read when the receiver profile names none. */
  private static final String INBOX = "INBOX";

  /**
   * Starts with only a receiver profile from the constructor; initialize may swap in one that has
   * a sender profile too.
   */
  private EmailClientConfiguration configuration;

  /**
   * Built either by connect from the receiver profile or lazily by session() for message creation,
   * and kept after disconnect.
   */
  private Session session;

  /**
   * Null whenever no connection is open; disconnect resets this and the folder, and the checks in
   * connect rely on that.
   */
  private Store store;

  private Folder folder;

  public JavaEmailClient(JavaEmailReceiverProfile profile) {
    configuration = new EmailClientConfiguration();
    configuration.setReceiverProfile(profile);
  }

  @Override
  public void initialize(EmailClientConfiguration clientConfiguration) throws EmailClientException {
    // A null configuration, or one with both profiles missing, is rejected before anything is
    // replaced, so a failed call leaves the previous configuration in place.
    if (clientConfiguration == null) {
      throw new EmailClientException("Java email client configuration is missing");
    }
    if (clientConfiguration.getSenderProfile() == null && clientConfiguration.getReceiverProfile() == null) {
      throw new EmailClientException("Both Sender and Receiver profiles can not be empty");
    }
    this.configuration = clientConfiguration;
  }

  private JavaEmailReceiverProfile receiverProfile() throws EmailClientException {
    // The instanceof test covers both a missing profile and one of another kind, such as a Graph
    // profile, with the same exception.
    if (!(configuration.getReceiverProfile() instanceof JavaEmailReceiverProfile)) {
      throw new EmailClientException("No receiver profile is configured for this email client");
    }
    return (JavaEmailReceiverProfile) configuration.getReceiverProfile();
  }

  private JavaEmailSenderProfile senderProfile() throws EmailClientException {
    // Same test for the sender side; sending and sender connection tests fail here when only a
    // receiver profile is configured.
    if (!(configuration.getSenderProfile() instanceof JavaEmailSenderProfile)) {
      throw new EmailClientException("No sender profile is configured for this email client");
    }
    return (JavaEmailSenderProfile) configuration.getSenderProfile();
  }

  /** The session properties of a profile: host, port, SSL/STARTTLS, timeouts, then the profile's advanced properties. */
  private static Properties sessionProperties(JavaEmailProfile profile) {
    // All keys hang off the protocol code: for a code of imap, the host goes under mail.imap.host,
    // the port under mail.imap.port, and so on.
    String protocol = profile.getProtocol().getCode();
    Properties props = new Properties();
    String prefix = "mail." + protocol + ".";
    props.setProperty("mail.store.protocol", protocol);
    props.setProperty(prefix + "host", String.valueOf(profile.getHost()));
    // A port of zero or less is left out, so JavaMail falls back to the protocol's default port;
    // connect passes -1 for the same case.
    if (profile.getPort() > 0) {
      props.setProperty(prefix + "port", String.valueOf(profile.getPort()));
    }
    props.setProperty(prefix + "ssl.enable", String.valueOf(profile.isUseSSL()));
    // STARTTLS is on unless the profile disables it, independent of the SSL setting above.
    props.setProperty(prefix + "starttls.enable", String.valueOf(!profile.isDisableStartTLS()));
    // Reading an IMAP message leaves it unseen; it is marked as seen only on request.
    props.setProperty(prefix + "peek", "true");
    // One timeout value serves connecting, reading and writing; zero or less leaves all three at
    // JavaMail's defaults.
    if (profile.getTimeout() > 0) {
      props.setProperty(prefix + "connectiontimeout", String.valueOf(profile.getTimeout()));
      props.setProperty(prefix + "timeout", String.valueOf(profile.getTimeout()));
      props.setProperty(prefix + "writetimeout", String.valueOf(profile.getTimeout()));
    }
    if (profile.getAdvancedProperties() != null) {
      // Copied last, so an advanced property with the same key overrides any value derived above.
      props.putAll(profile.getAdvancedProperties());
    }
    return props;
  }

  @Override
  public synchronized boolean connect(boolean reconnect, PrintStream debugPrintstream) throws EmailClientException {
    // With reconnect false, an open store and folder are reused as they are; both must be open,
    // since a connected store with a closed folder is not enough to read.
    if (!reconnect && store != null && store.isConnected() && folder != null && folder.isOpen()) {
      return true;
    }
    // Reconnect forces the old store and folder closed first, so the new connection does not run
    // beside the old one.
    if (reconnect) {
      disconnect();
    }
    JavaEmailReceiverProfile profile = receiverProfile();
    try {
      // A new session each time, built from the receiver profile; debug output goes to the given
      // stream only when one is passed.
      session = Session.getInstance(sessionProperties(profile));
      if (debugPrintstream != null) {
        session.setDebug(true);
        session.setDebugOut(debugPrintstream);
      }
      store = session.getStore(profile.getProtocol().getCode());
      store.connect(profile.getHost(), profile.getPort() > 0 ? profile.getPort() : -1, profile.getUserId(),
          profile.getUserPassword());
      // A null, empty or blank folder name opens INBOX, so "  " and no name behave alike.
      String folderName = profile.getFolderName() == null || profile.getFolderName().trim().isEmpty() ? INBOX
          : profile.getFolderName();
      folder = store.getFolder(folderName);
      // Opened read-write so that flags set later, such as seen or deleted, can be stored, and
      // deleted messages removed on close.
      folder.open(Folder.READ_WRITE);
      return true;
    } catch (MessagingException e) {
      // Closes whatever part of the connection was opened before the failure, so the next call
      // starts clean; the exception text falls back to the cause when the message is null.
      disconnect();
      throw new EmailClientException("Unable to connect to " + profile.getHost() + " over "
          + profile.getProtocol().getCode() + ": " + (e.getMessage() != null ? e.getMessage() : e.getCause()), e);
    }
  }

  @Override
  public synchronized boolean disconnect() {
    // Stays true unless a close fails; both closes are tried even when the first fails, and a
    // folder or store already closed counts as success.
    boolean closed = true;
    try {
      if (folder != null && folder.isOpen()) {
        // Messages flagged as deleted are removed when the folder closes.
        folder.close(true);
      }
    } catch (MessagingException e) {
      oLog.warn("Unable to close the mail folder: " + e.getMessage());
      closed = false;
    }
    try {
      if (store != null && store.isConnected()) {
        store.close();
      }
    } catch (MessagingException e) {
      oLog.warn("Unable to close the mail store: " + e.getMessage());
      closed = false;
    }
    // Cleared even after a failed close, so connect never reuses a half-closed connection; the
    // session is kept.
    folder = null;
    store = null;
    return closed;
  }

  private Session session() throws EmailClientException {
    if (session == null) {
      // Prefers the sender profile and falls back to the receiver profile, which throws when
      // neither is a JavaMail profile; the session is then cached for later messages.
      JavaEmailProfile profile = configuration.getSenderProfile() instanceof JavaEmailProfile
          ? (JavaEmailProfile) configuration.getSenderProfile() : receiverProfile();
      session = Session.getInstance(sessionProperties(profile));
    }
    return session;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends PegaEmailMessage> T createMessage(InputStream emlFileInputstream) throws EmailClientException {
    try {
      // A null stream yields an empty message to fill in; otherwise the stream is parsed as an
      // .eml file.
      MimeMessage mimeMessage = emlFileInputstream == null ? new MimeMessage(session())
          : new MimeMessage(session(), emlFileInputstream);
      return (T) new JavaEmailMessage(mimeMessage, -1, false);
    } catch (MessagingException e) {
      throw new EmailClientException("Unable to create the email message", e);
    }
  }

  @Override
  public <T extends PegaEmailMessage> EmailClientResponse sendEmail(T message, boolean saveInSentFolder)
      throws EmailClientException {
    JavaEmailSenderProfile profile = senderProfile();
    JavaEmailMessage javaMessage = (JavaEmailMessage) message;
    EmailClientResponse response = new EmailClientResponse();
    // Starts from the shared session properties, then adds the send-only keys under the same
    // mail.<code>. prefix.
    Properties props = sessionProperties(profile);
    String prefix = "mail." + profile.getProtocol().getCode() + ".";
    // Authentication is used only when a user id is set; a null or empty id sends no credentials,
    // as the connect call below shows.
    boolean authenticate = profile.getUserId() != null && !profile.getUserId().isEmpty();
    props.setProperty(prefix + "auth", String.valueOf(authenticate));
    // Setting ssl.trust to * makes JavaMail accept any host's certificate.
    if (profile.isTrustAllHosts()) {
      props.setProperty(prefix + "ssl.trust", "*");
    }
    if (profile.getSSLSocketFactory() != null) {
      props.put(prefix + "ssl.socketFactory", profile.getSSLSocketFactory());
    }
    // Each send gets its own local session, so the send keys stay out of the reading session.
    Session sendSession = Session.getInstance(props);
    try {
      // Changes are saved before copying, so the copy that is sent carries the message's current
      // headers and content.
      javaMessage.saveChanges();
      MimeMessage mimeMessage = new MimeMessage(javaMessage.getMimeMessage());
      Transport transport = sendSession.getTransport(profile.getProtocol().getCode());
      try {
        transport.connect(profile.getHost(), profile.getPort() > 0 ? profile.getPort() : -1,
            authenticate ? profile.getUserId() : null, authenticate ? profile.getUserPassword() : null);
        response.setConnected(true);
        response.setAuthenticationUsed(authenticate);
        transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
      } finally {
        // Closed in finally, so a failed connect or send still releases the transport before the
        // exception is rethrown below.
        transport.close();
      }
      // Read from the copy that was sent, not from the caller's message.
      response.setMessageId(mimeMessage.getMessageID());
      if (saveInSentFolder) {
        // Saving in the sent folder is best effort: a failure there is only logged, and the send
        // still returns a full response.
        try {
          saveInSentFolder(mimeMessage);
        } catch (EmailClientException | MessagingException e) {
          oLog.warn("The email was sent but could not be saved in the sent folder: " + e.getMessage());
        }
      }
      response.setDisconnected(true);
      return response;
    } catch (MessagingException e) {
      throw new EmailClientException("Unable to send the email through " + profile.getHost() + ": " + e.getMessage(),
          e);
    }
  }

  /**
   * Appends a sent message, flagged as seen, to the mailbox's sent folder: the IMAP folder that
   * the server marks with the \Sent special-use attribute (RFC 6154).
   */
  private void saveInSentFolder(MimeMessage mimeMessage) throws EmailClientException, MessagingException {
    // Uses the receiver mailbox and reuses an open connection; without a receiver profile this
    // throws, and sendEmail logs it.
    connect(false, null);
    // The pattern * lists folders at every level, and the first IMAP folder carrying the \Sent
    // attribute wins; folders that are not IMAP folders, as under POP3, never match, so such
    // mailboxes always end in the warning below.
    for (Folder candidate : store.getDefaultFolder().list("*")) {
      if (candidate instanceof IMAPFolder && Arrays.asList(((IMAPFolder) candidate).getAttributes()).contains("\\Sent")) {
        // The copy is flagged seen before appending, so it shows as read in the sent folder.
        mimeMessage.setFlag(Flags.Flag.SEEN, true);
        candidate.appendMessages(new Message[] { mimeMessage });
        return;
      }
    }
    oLog.warn("The mailbox of " + receiverProfile().getHost() + " has no folder marked as sent; the sent message is not saved");
  }

  @Override
  public EmailClientResponse retrieveEmails(MessageFilteringOption messageFilteringOption) throws EmailClientException {
    // Reuses an open connection or opens one; a failure here throws before any response is built.
    connect(false, null);
    EmailClientResponse response = new EmailClientResponse();
    response.setConnected(true);
    response.setStoreAcquired(true);
    try {
      // Unread means no SEEN flag; otherwise every message in the folder is taken, in folder
      // order.
      Message[] messages = messageFilteringOption.isOnlyUnread()
          ? folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)) : folder.getMessages();
      // Folders without UID support get -1 for both the validity and each UID.
      UIDFolder uidFolder = folder instanceof UIDFolder ? (UIDFolder) folder : null;
      long validity = uidFolder != null ? uidFolder.getUIDValidity() : -1;
      response.setTotalUnReadMessagesCount(folder.getUnreadMessageCount());
      int limit = messageFilteringOption.getTotalMessagesToFetch();
      List<PegaEmailMessage> stubs = new ArrayList<>();
      for (Message message : messages) {
        // A limit of zero or less means no limit; with a limit of 10 and 25 messages, the loop
        // stops once 10 stubs are collected.
        if (limit > 0 && stubs.size() >= limit) {
          break;
        }
        // The UID is looked up on the live message; a stub-only read then keeps that live message,
        // which still needs the open folder when its content is read later.
        long uid = uidFolder != null ? uidFolder.getUID(message) : -1;
        // Reading the whole message now keeps it usable after the folder is closed.
        MimeMessage mimeMessage = messageFilteringOption.isStubOnly() ? (MimeMessage) message
            : new MimeMessage((MimeMessage) message);
        JavaEmailMessage emailMessage = new JavaEmailMessage(mimeMessage, validity, uid,
            messageFilteringOption.isPreferTextBody());
        stubs.add(emailMessage);
      }
      response.setEmailMessageStubs(stubs);
    } catch (MessagingException e) {
      throw new EmailClientException("Unable to read the messages of the mail folder: " + e.getMessage(), e);
    } finally {
      // Runs even when reading fails, so an auto-disconnect read leaves the folder closed either
      // way; the disconnect outcome goes into the response.
      if (messageFilteringOption.isAutoDisconnect()) {
        response.setDisconnected(disconnect());
      }
    }
    return response;
  }

  @Override
  public EmailClientResponse testConnection(ProfileType profileType) {
    // Never throws: any failure is recorded as the error message, and the flags set so far show
    // how far the test got, so a sender whose login is refused returns sessionEstablished true and
    // connected false.
    EmailClientResponse response = new EmailClientResponse();
    try {
      if (profileType == ProfileType.SENDER) {
        JavaEmailSenderProfile profile = senderProfile();
        Properties props = sessionProperties(profile);
        boolean authenticate = profile.getUserId() != null && !profile.getUserId().isEmpty();
        props.setProperty("mail." + profile.getProtocol().getCode() + ".auth", String.valueOf(authenticate));
        Transport transport = Session.getInstance(props).getTransport(profile.getProtocol().getCode());
        // Marked once the transport is obtained, before connecting.
        response.setSessionEstablished(true);
        transport.connect(profile.getHost(), profile.getPort() > 0 ? profile.getPort() : -1,
            authenticate ? profile.getUserId() : null, authenticate ? profile.getUserPassword() : null);
        response.setConnected(true);
        response.setAuthenticationUsed(authenticate);
        transport.close();
        response.setDisconnected(true);
      } else {
        // Forces a fresh receiver connection and then closes it; a successful connect is what sets
        // all four flags.
        connect(true, null);
        response.setSessionEstablished(true);
        response.setStoreAcquired(true);
        response.setConnected(true);
        response.setAuthenticationUsed(true);
        response.setDisconnected(disconnect());
      }
    } catch (EmailClientException | MessagingException e) {
      response.setErrorMessage(e.getMessage());
    }
    return response;
  }

  @Override
  public PegaEmailMessage getMessagebyUID(long UIDValidity, long messageUID) throws EmailClientException {
    connect(false, null);
    // Checked after connecting, since only the opened folder tells whether UIDs are supported.
    if (!(folder instanceof UIDFolder)) {
      throw new EmailClientException("The mail folder of protocol " + receiverProfile().getProtocol().getCode()
          + " does not support message UIDs");
    }
    try {
      UIDFolder uidFolder = (UIDFolder) folder;
      // UIDs are only meaningful within one UIDVALIDITY value, so a caller holding an older
      // validity gets an exception rather than a possibly different message.
      if (uidFolder.getUIDValidity() != UIDValidity) {
        throw new EmailClientException("The UID validity " + UIDValidity + " does not match the mail folder's "
            + uidFolder.getUIDValidity());
      }
      Message message = uidFolder.getMessageByUID(messageUID);
      // A UID with no message in the folder gives null.
      return message == null ? null : new JavaEmailMessage((MimeMessage) message, UIDValidity, messageUID, false);
    } catch (MessagingException e) {
      throw new EmailClientException("Unable to read the message with UID " + messageUID, e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends PegaEmailMessage> T getMessagebyMessageId(String[] messaegIds, boolean skipMessageType)
      throws EmailClientException {
    // Null or empty id arrays are rejected before connecting.
    if (messaegIds == null || messaegIds.length == 0) {
      throw new EmailClientException("Invalid message id!");
    }
    connect(false, null);
    try {
      SearchTerm[] terms = new SearchTerm[messaegIds.length];
      for (int i = 0; i < messaegIds.length; i++) {
        terms[i] = new MessageIDTerm(messaegIds[i]);
      }
      // A single id is searched on its own; several are joined with OR, so any message matching
      // any of the ids is found.
      Message[] found = folder.search(terms.length == 1 ? terms[0] : new OrTerm(terms));
      if (found.length == 0) {
        return null;
      }
      long validity = folder instanceof UIDFolder ? ((UIDFolder) folder).getUIDValidity() : -1;
      long uid = folder instanceof UIDFolder ? ((UIDFolder) folder).getUID(found[0]) : -1;
      // Only the first match is returned, even when several ids each matched a message.
      return (T) new JavaEmailMessage((MimeMessage) found[0], validity, uid, skipMessageType);
    } catch (MessagingException e) {
      throw new EmailClientException("Unable to find the message by its message id", e);
    }
  }

  @Override
  public void setFlag(PegaEmailMessage emailMessage, FlagType flagType, boolean setFlagOnOff)
      throws EmailClientException {
    // Only DELETED maps to the deleted flag, and any other flag type sets SEEN; the flag is set on
    // the message itself, with no connect call here.
    try {
      ((JavaEmailMessage) emailMessage).getMimeMessage()
          .setFlag(flagType == FlagType.DELETED ? Flags.Flag.DELETED : Flags.Flag.SEEN, setFlagOnOff);
    } catch (MessagingException e) {
      throw new EmailClientException("Unable to set the flag " + flagType + " on the message", e);
    }
  }

  @Override
  public MIMEPart createPart() {
    // New parts and multiparts are not tied to any session or profile.
    return new JavaMIMEPart(new MimeBodyPart());
  }

  @Override
  public MIMEMultipart createMultipart(String multiMessageType) {
    // The type string becomes the multipart's subtype, such as mixed or alternative.
    return new JavaMIMEMultipart(new MimeMultipart(multiMessageType));
  }

  /** A JavaMail body part. */
  public static class JavaMIMEPart implements MIMEPart {
    private final MimeBodyPart part;

    JavaMIMEPart(MimeBodyPart part) {
      this.part = part;
    }

    public MimeBodyPart getWrappedObject() {
      return part;
    }
  }

  /** A JavaMail multipart; its parts are JavaMail body parts. */
  public static class JavaMIMEMultipart implements MIMEMultipart {
    private final MimeMultipart multipart;

    JavaMIMEMultipart(MimeMultipart multipart) {
      this.multipart = multipart;
    }

    @Override
    public void addBodyPart(MIMEPart part) {
      try {
        // Accepts only parts made by createPart or getBodyPart, since it unwraps them as
        // JavaMIMEPart; JavaMail's checked exception is rethrown unchecked.
        multipart.addBodyPart(((JavaMIMEPart) part).getWrappedObject());
      } catch (MessagingException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void addBodyPart(MIMEPart part, int index) {
      try {
        multipart.addBodyPart(((JavaMIMEPart) part).getWrappedObject(), index);
      } catch (MessagingException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public MIMEPart getBodyPart(int index) {
      try {
        // Wraps the stored part in a new JavaMIMEPart on each call; the cast expects the multipart
        // to hold MimeBodyPart instances.
        return new JavaMIMEPart((MimeBodyPart) multipart.getBodyPart(index));
      } catch (MessagingException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void removeBodyPart(int index) {
      try {
        multipart.removeBodyPart(index);
      } catch (MessagingException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public int getPartsCount() {
      try {
        return multipart.getCount();
      } catch (MessagingException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public String getContentType() {
      return multipart.getContentType();
    }

    @Override
    public Object getWrappedObject() {
      return multipart;
    }
  }
}
