/*
 * Implements the web email client contract on top of the Microsoft Graph SDK. It reads mail from a
 * configured receiver mailbox folder and sends mail as a configured sender user. The configuration
 * comes from the profile constructor or from initialize, and every operation reads its profile
 * from that stored configuration, so one of them must run first. Each Graph call builds a fresh
 * Graph client from the profile's access token and optional timeout property, so no session exists
 * and connect and disconnect do nothing. Reading resolves a slash-separated folder path to a
 * folder id, queries messages with OData options and wraps the results, adding attachments when
 * full messages are wanted, while sending creates a draft, posts its attachments and then sends
 * the draft by id.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.DefaultExecutors;
import com.microsoft.graph.core.IConnectionConfig;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IHttpProvider;
import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.models.extensions.Attachment;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.ItemAttachment;
import com.microsoft.graph.models.extensions.MailFolder;
import com.microsoft.graph.models.extensions.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IMailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IMailFolderRequestBuilder;
import com.microsoft.graph.requests.extensions.IMessageCollectionPage;
import com.microsoft.graph.requests.extensions.IUserRequestBuilder;
import com.microsoft.graph.serializer.ISerializer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.PegaEmailAttachment;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.WebEmailClient;
import com.lanritec.platform.integrationcore.client.email.WebEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;
import com.lanritec.platform.integrationcore.client.email.config.MSGraphEmailProfile;
import com.lanritec.platform.integrationcore.client.email.config.MSGraphEmailReceiverProfile;
import com.lanritec.platform.integrationcore.client.email.config.MSGraphEmailSenderProfile;
import com.lanritec.platform.integrationcore.client.email.config.MessageFilteringOption;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S1168")
public class MSGraphEmailClient implements WebEmailClient {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger logger = LoggerFactory.getLogger(MSGraphEmailClient.class);
    /**
     * Select list for stub retrieval, so each stub message carries only its internet message id
     * and its Graph id.
     */
    private static final String STUB_MSG_FIELDS = "internetMessageId,id";
    /**
     * Select list for full messages and for single-message reads. hasAttachments must stay in it,
     * because retrieveFullEmailMessages branches on that field to decide whether to request
     * attachments.
     */
    private static final String COMPLETE_MSG_FIELDS = "id, hasAttachments, subject, isRead, body, sender, from, toRecipients,"
            + "ccRecipients, bccRecipients, replyTo, internetMessageHeaders,receivedDateTime,sentDateTime";
    private static final String SELECT = "$select";
    private static final String FILTER = "$filter";
    private static final String ORDERBY = "$orderBy";
    private static final String PREFER = "Prefer";
    /**
     * Sent with no direction, so OData's default ascending order applies and the oldest received
     * messages come first.
     */
    private static final String ORDERBY_CRITERIA = "receivedDateTime";
    private static final String TOP = "$top";
    /**
     * OData filter that limits results to unread messages; addFilterOption always pairs it with
     * $count.
     */
    private static final String FILTER_CRITERIA = "isRead eq false";
    /**
     * Prefix for the folder lookup filter; getFilteredFolderRequest appends the quoted folder name
     * to it.
     */
    private static final String FILTER_FOLDER_CRITERIA = "displayName eq ";
    private static final String NO_IMPLEMENTATION = "method is not yet implemented.";
    /**
     * Prefer header value asking Graph to return message bodies as plain text; without it, bodies
     * come back in their stored format.
     */
    public static final String BODY_CONTENT_TYPE_TEXT = "outlook.body-content-type=text";
    /**
     * Adapter from the SDK logger interface to the SLF4J logger. The same instance is given to the
     * serializer, executors, HTTP provider and client, and it supplies the debug stream that is
     * copied into responses.
     */
    private ILogger clientLogger = new MsGraphClientLogger(logger);
    /**
     * Key looked up in a profile's advanced properties; its value sets both the connect timeout
     * and the read timeout.
     */
    private static final String TIMEOUT = "timeout";
    /**
     * Well-known Graph folder name. Drafts are created under it, and their attachments are posted
     * under it before the draft is sent.
     */
    private static final String DEFAULT_MESSAGE_CREATION_FOLDER = "Drafts";
    /**
     * Holds the sender profile, the receiver profile or both. It stays null until the profile
     * constructor or initialize sets it, and every operation dereferences it.
     */
    private EmailClientConfiguration configuration;

    /**
     * Leaves configuration null, so initialize must be called before any operation.
     */
    public MSGraphEmailClient() {}

    /**
     * Sets only the profile slot that matches the profile's runtime type. A profile of neither
     * subclass, or null, leaves both slots empty without any error, whereas initialize rejects
     * that case.
     */
    public MSGraphEmailClient(MSGraphEmailProfile profile) {
        configuration = new EmailClientConfiguration();
        if (profile instanceof MSGraphEmailSenderProfile) {
            configuration.setSenderProfile(profile);
        } else if (profile instanceof MSGraphEmailReceiverProfile) {
            configuration.setReceiverProfile(profile);
        }
    }

    @Override
    public void initialize(EmailClientConfiguration configuration)
            throws EmailClientException {
        // A missing configuration raises the checked exception, but the empty-profiles case below
        // raises the unchecked PRRuntimeException, which a caller catching only
        // EmailClientException will not catch.
        if (configuration == null) {
            throw new EmailClientException("MS Graph Email client configuration is missing");
        }
        if (configuration.getSenderProfile() == null && configuration.getReceiverProfile() == null) {
            logger.error("Both Sender and Receiver profiles can not be empty");
            throw new PRRuntimeException("Both Sender and Receiver profiles can not be empty");
        }
        // Either profile alone is accepted. A sender-only configuration cannot retrieve mail and a
        // receiver-only one cannot send, because those paths dereference the profile that is
        // absent.
        this.configuration = configuration;
        logger.debug("MS Graph email client initialized successfully.");
    }

    @Override
    public boolean connect(boolean enableDebug, PrintStream debugStream) {
        // There is no connection state: each Graph request goes through a client built for that
        // call. This method only reports success and ignores its debug arguments.
        return true;
    }

    @Override
    public boolean disconnect() {
        return true;
    }

    @Override
    public WebEmailMessage createMessage(InputStream stream) {
        // Ignores the stream's content and always returns a wrapper around a new, empty Graph
        // Message.
        return new MSGraphEmailMessage(new Message());
    }

    @Override
    public EmailClientResponse sendEmail(PegaEmailMessage message, boolean autoDisconnect)
            throws EmailClientException {

        // The message must be an MSGraphEmailMessage and the sender profile an
        // MSGraphEmailSenderProfile. Any other type fails with ClassCastException here or two
        // lines below.
        MSGraphEmailMessage webMessage = (MSGraphEmailMessage) message;
        Message graphMessage = (Message) webMessage.getWrappedObject();

        MSGraphEmailSenderProfile senderProfile = (MSGraphEmailSenderProfile) configuration.getSenderProfile();
        // The sender's user principal name selects the mailbox in every Graph request path
        // (users/{name}) used for sending.
        String senderName = senderProfile.getUserPrincipleName();
        logger.debug("Send  email for user {} ", senderName);

        // The debug stream is captured only when SLF4J debug logging is on. Otherwise it is null,
        // which setDebugInfoOnResponse treats as no debug info.
        OutputStream debugStream = logger.isDebugEnabled() ? ((MsGraphClientLogger) clientLogger).getDebugStream() : null;
        EmailClientResponse emailClientResponse = new EmailClientResponse();

        try {
            prepareGraphMessageAndSend(webMessage, graphMessage, senderProfile, senderName);
            logger.debug("Message with ID: {}, sent successfully", graphMessage.id);
            emailClientResponse.setMessageId(graphMessage.id);
        } catch (GraphServiceException ex) {
            // Graph service failures go to the shared error handler, and other runtime exceptions
            // propagate unchanged. The finally block runs in every case.
            MSGraphErrorHandler.throwError(ex);
        } finally {
            setDebugInfoOnResponse(emailClientResponse, debugStream);
        }
        // Marks every connection stage true and sets code 200 on the response that carries the
        // message id.
        return populateSuccessfulEmailClientResponse(emailClientResponse);
    }

    @Override
    public EmailClientResponse retrieveEmails(MessageFilteringOption messageFilteringOption)
            throws EmailClientException {

        // A receiver profile is required. Its folder name is a slash-separated path, which is
        // resolved below.
        MSGraphEmailReceiverProfile receiverProfile = getReceiverProfile();

        logger.debug("retrieving emails for user: {} and mail folder: {} ", receiverProfile.getUserPrincipleName(),
                receiverProfile.getFolderName());

        try {
            // Folder resolution costs one Graph request per path segment before the message query
            // is sent.
            IMailFolderRequestBuilder folderReqBuilder = getFolderReqBuilderHandle(receiverProfile);
            // Options are added in this order, and the chosen retrieval method then appends
            // $select last. This is why the list has to stay mutable.
            List<Option> options = new ArrayList<>();
            addFilterOption(messageFilteringOption, options);
            addTopOption(messageFilteringOption, options);
            addOrderByOption(options);
            addPreferMessageBodyOption(options, messageFilteringOption.isPreferTextBody());

            // Stub mode selects only ids and skips attachments. Full mode selects body, recipients
            // and headers, and requests attachments for each message that has them.
            if (messageFilteringOption.isStubOnly()) {
                return retrieveMessageStubs(folderReqBuilder, options);
            } else {
                return retrieveFullEmailMessages(folderReqBuilder, options);
            }
        } catch (GraphServiceException ex) {
            MSGraphErrorHandler.throwError(ex);
            // Reached only when throwError returns instead of throwing, and yields an empty
            // response.
            return new EmailClientResponse();
        } catch (Exception ex) {
            // Any other failure is wrapped as an EmailClientException with the same message. This
            // includes the PRRuntimeException from folder resolution.
            throw new EmailClientException(ex.getMessage(), ex);
        }
    }

    /**
     * Resolves the receiver's folder path to a request builder for that folder. Example:
     * "Inbox/Projects/Alpha" splits into three segments; the top-level folders filtered by 'Inbox'
     * give the root id, getFolderId walks Projects at index 1 and Alpha at index 2, and the
     * builder for Alpha's id is returned.
     */
    IMailFolderRequestBuilder getFolderReqBuilderHandle(MSGraphEmailReceiverProfile receiverProfile) {

        IUserRequestBuilder userRequestBuilder = getGraphServiceClient(receiverProfile).users(receiverProfile.getUserPrincipleName());

        // String.split drops trailing empty segments, so "Inbox/" resolves like "Inbox". A leading
        // slash, however, produces an empty first segment, which is looked up literally.
        List<String> subFolderList = Stream.of(receiverProfile.getFolderName().split("/")).collect(Collectors.toList());
        List<Option> filterRequestOption = getFilteredFolderRequest(subFolderList.get(0));
        // Only the first page of the filtered top-level folders is inspected.
        List<MailFolder> rootFolder = userRequestBuilder.mailFolders().buildRequest(filterRequestOption).get().getCurrentPage();

        // The name is checked again on the client, ignoring case. If several folders match,
        // findAny may return any one of them.
        MailFolder rootMailFolder = rootFolder.stream().filter(x -> subFolderList.get(0).equalsIgnoreCase(x.displayName)).findAny().orElse(null);

        if (rootMailFolder == null) {

            logger.error(String.format("No root folder found With name %s.", subFolderList.get(0)));
            // The checked exception is wrapped in the unchecked PRRuntimeException because this
            // method declares no throws clause; retrieveEmails wraps it again.
            throw new PRRuntimeException(new EmailClientException(String.format("No root folder found With name %s.", subFolderList.get(0))));
        } else {

            logger.debug("Id of root folder {} is {}", subFolderList.get(0), rootMailFolder.id);

            if (subFolderList.size() == 1) {
                return userRequestBuilder.mailFolders(rootMailFolder.id);
            } else {

                // The walk starts at index 1, since index 0 has already been resolved to
                // rootMailFolder.id.
                String subFolderId = getFolderId(userRequestBuilder, subFolderList, rootMailFolder.id, 1);
                // getFolderId reports every failure below the root as null, so this is where a
                // missing child becomes an exception. The specific missing name appears only in
                // the log.
                if(subFolderId == null) {
                	throw new PRRuntimeException(new EmailClientException("No Child Folder Found."));
                }
                return userRequestBuilder.mailFolders(subFolderId);
            }
        }
    }

    /**
     * Builds a single $filter option such as displayName eq 'Inbox' for folder lookups. The
     * StringBuilder itself is passed as the option value.
     */
    protected List<Option> getFilteredFolderRequest(String folderName) {
        StringBuilder filterPatternSB = new StringBuilder();
        filterPatternSB.append(FILTER_FOLDER_CRITERIA);
        filterPatternSB.append("'");
        // single quotes inside an OData string literal are escaped by doubling them
        filterPatternSB.append(folderName == null ? null : folderName.replace("'", "''"));
        filterPatternSB.append("'");

        return Collections.singletonList(new QueryOption(FILTER, filterPatternSB));
    }

    /**
     * Recursive descent. Each call filters the child folders of folderId for the segment at
     * subFolderIndex, then either returns the match's id when that segment is the last one or
     * recurses with the match as the new parent. Any exception, including the EmailClientException
     * raised inside for a missing folder, is caught below, logged with the parent id and turned
     * into null, and that null unwinds through every recursion level.
     */
    private String getFolderId(IUserRequestBuilder userRequestBuilder, List<String> subFolderList, String folderId, int subFolderIndex) {

    	try {
            List<Option> filterRequestOption = getFilteredFolderRequest(subFolderList.get(subFolderIndex));

            IMailFolderCollectionRequestBuilder mailFolderCollectionRequestBuilder = userRequestBuilder
                    .mailFolders(folderId)
                    .childFolders();

            MailFolder mailFolder = mailFolderCollectionRequestBuilder.buildRequest(filterRequestOption).get()
                    .getCurrentPage().stream().filter(x -> subFolderList.get(subFolderIndex).equalsIgnoreCase(x.displayName))
                    .findAny().orElse(null);

            if (mailFolder == null) {
                logger.error("No Child Folder found With Name {} ", subFolderList.get(subFolderIndex));
                throw new EmailClientException(String.format("No Child Folder Found With Name %s.", subFolderList.get(subFolderIndex)));
            } else if (subFolderList.size() == subFolderIndex + 1) {
                logger.debug("Listening to folder {} having Id {}.", mailFolder.displayName, mailFolder.id);
                return mailFolder.id;

            } else {
                return getFolderId(userRequestBuilder, subFolderList, mailFolder.id, subFolderIndex + 1);
            }
    	} catch(Exception e) {
    	 	logger.error("No Child Folder found. Please verify if you have any Child Folder under '{}' Folder.", folderId);
    	 	return null;
    	}
    }

    /**
     * Retrieves the message stubs.
     *
     * @param folderHandle the mail folder request builder
     * @param optionList   the options
     * @return the email client response
     */
    private EmailClientResponse retrieveMessageStubs(IMailFolderRequestBuilder folderHandle, List<Option> optionList) {
        // Appends to the caller's option list, so the request carries the filter, top, orderBy and
        // Prefer options plus this $select.
        addSelectOption(optionList, STUB_MSG_FIELDS);

        EmailClientResponse emailClientResponse = new EmailClientResponse();
        IMessageCollectionPage messageCollectionPage = getMessages(folderHandle, optionList);
        List<Message> messages = messageCollectionPage.getCurrentPage();
        // With the unread filter, this is the server's total unread count, which can exceed the
        // page size set by $top. Without that filter it is 0.
        int totalUnreadMsgsCount = getMessagesCount(messageCollectionPage);
        emailClientResponse.setTotalUnReadMessagesCount(totalUnreadMsgsCount);
        logger.debug("found {} unread messages and max number of messages to fetch: {}", totalUnreadMsgsCount, messages.size());

        List<PegaEmailMessage> result = new ArrayList<>();

        for (Message message : messages) {
            MSGraphEmailMessage msGraphEmailMessage = new MSGraphEmailMessage(message, folderHandle);
            result.add(msGraphEmailMessage);
        }

        emailClientResponse.setEmailMessageStubs(result);

        return emailClientResponse;
    }

    private void addOrderByOption(List<Option> optionList) {
        optionList.add(new QueryOption(ORDERBY, ORDERBY_CRITERIA));
    }

    private void addTopOption(MessageFilteringOption messageFilteringOption, List<Option> optionList) {
        // Example: a limit of 25 sends $top=25, while a limit of 0 or below sends $top=999.
        optionList.add(
                new QueryOption(TOP, messageFilteringOption.getTotalMessagesToFetch() > 0 ? messageFilteringOption.getTotalMessagesToFetch() : 999));
    }

    private void addSelectOption(List<Option> optionList, String stubMsgFields) {
        optionList.add(new QueryOption(SELECT, stubMsgFields));
    }

    private void addPreferMessageBodyOption(List<Option> optionList, boolean preferTextBody) {

        if (preferTextBody) {
            optionList.add(new HeaderOption(PREFER, BODY_CONTENT_TYPE_TEXT));
        }
    }

    /**
     * Retrieves the full email messages, including their attachments.
     *
     * @param folderHandle the mail folder request builder
     * @param optionList   the options
     * @return the email client response
     */
    private EmailClientResponse retrieveFullEmailMessages(IMailFolderRequestBuilder folderHandle, List<Option> optionList) {

        // Full retrieval also mutates the caller's option list, putting this wider $select after
        // the other options.
        addSelectOption(optionList, COMPLETE_MSG_FIELDS);

        EmailClientResponse emailClientResponse = new EmailClientResponse();
        List<PegaEmailMessage> result = new ArrayList<>();
        IMessageCollectionPage messageCollectionPage = getMessages(folderHandle, optionList);
        List<Message> messages = messageCollectionPage.getCurrentPage();
        // The same count rule applies as for stubs: 0 unless the unread filter and $count were
        // sent.
        int totalUnreadMsgsCount = getMessagesCount(messageCollectionPage);
        emailClientResponse.setTotalUnReadMessagesCount(totalUnreadMsgsCount);
        logger.debug("found {} unread messages", messages.size());

        for (Message message : messages) {
            MSGraphEmailMessage msGraphEmailMessage = new MSGraphEmailMessage(message, folderHandle);
            // hasAttachments is a boxed Boolean that Graph returns because it is selected. Only
            // messages where it is true cost an extra attachments request.
            if (message.hasAttachments) {
                List<PegaEmailAttachment> messageAttachments = getMessageAttachments(folderHandle, message);
                msGraphEmailMessage.setAttachments(messageAttachments);
            }

            result.add(msGraphEmailMessage);
        }

        // Full messages are stored through the same setter that stubs use.
        emailClientResponse.setEmailMessageStubs(result);
        return emailClientResponse;
    }

    private void addFilterOption(MessageFilteringOption messageFilteringOption, List<Option> optionList) {

        if (messageFilteringOption.isOnlyUnread()) {
            optionList.add(new QueryOption(FILTER, FILTER_CRITERIA));
            // $count=true makes Graph include @odata.count, the total number of matching unread
            // messages, which getMessagesCount reads. When the unread flag is off, neither option
            // is sent.
            optionList.add(new QueryOption("$count", true));
        }
    }

    /**
     * Issues one GET on the folder's messages with all options. Callers use only the returned
     * first page, so they see at most $top messages.
     */
    private IMessageCollectionPage getMessages(IMailFolderRequestBuilder folderHandle, List<Option> optionList) {
        return folderHandle.messages()
                .buildRequest(optionList)
                .get();
    }

    private int getMessagesCount(IMessageCollectionPage messageCollectionPage) {
        // @odata.count is present only when $count was requested together with the unread filter.
        if (!messageCollectionPage.getRawObject().has("@odata.count")) {
            return 0;
        }
        return messageCollectionPage.getRawObject()
                .get("@odata.count")
                .getAsInt();
    }

    @Override
    public EmailClientResponse testConnection(EmailClient.ProfileType profileType) {

        EmailClientResponse emailClientResponse = new EmailClientResponse();

        // An unknown or null profile type leaves the response untouched, with no error message and
        // every flag at its default.
        if (EmailClient.ProfileType.RECEIVER == profileType) {
            MSGraphEmailReceiverProfile receiverProfile = getReceiverProfile();
            testConnectionForProfile(emailClientResponse, receiverProfile, "Receiver");
        } else if (EmailClient.ProfileType.SENDER == profileType) {
            MSGraphEmailSenderProfile senderProfile = getSenderProfile();
            testConnectionForProfile(emailClientResponse, senderProfile, "Sender");
        }

        return emailClientResponse;
    }

    /**
     * Makes a real request that lists the user's mail folders, so the token, the user name and the
     * permissions are all exercised. The listed folders are discarded.
     */
    private void testConnectivity(MSGraphEmailProfile profile) {
        IGraphServiceClient client = getGraphServiceClient(profile);
        logger.debug("testing connectivity for user {} ", profile.getUserPrincipleName());
        client.users(profile.getUserPrincipleName()).mailFolders().buildRequest().get().getCurrentPage();
        logger.debug("test connectivity is successful.");
    }

    /**
     * Test connection for profile.
     *
     * @param emailClientResponse the email client response
     * @param profile             the profile
     * @param profileType         the profile type
     */
    private void testConnectionForProfile(EmailClientResponse emailClientResponse, MSGraphEmailProfile profile, String profileType) {

        // Unlike sendEmail, this always captures the debug stream, whatever the debug log level.
        OutputStream debugStream = ((MsGraphClientLogger) clientLogger).getDebugStream();
        try {
            // A missing profile is reported as an error message in the response rather than
            // thrown.
            if (profile != null) {
                testConnectivity(profile);
                emailClientResponse.setStoreAcquired(true);
                emailClientResponse.setConnected(true);
                emailClientResponse.setAuthenticationUsed(true);
                emailClientResponse.setSessionEstablished(true);
                emailClientResponse.setDisconnected(true);
                // Sets the same success flags as populateSuccessfulEmailClientResponse, but only
                // after testConnectivity has returned.
                emailClientResponse.setHttpResponseCode(200);
            } else {
                String errorMessages = " " + profileType + " configuration is missing. ";
                logger.error(errorMessages);
                emailClientResponse.setErrorMessage(errorMessages);
            }
        } catch (GraphServiceException ex) {
            // Example: a 401 with service code InvalidAuthenticationToken produces " Unable to
            // test email client connectivity due to : 401 : " plus the response message, then
            // "code: InvalidAuthenticationToken" and "message: " plus the service message on
            // following lines. Exceptions of other types propagate, although the finally block
            // still records debug info.
            String errorMessages = String.join("", " Unable to test email client connectivity due to : ",
                    ex.getResponseCode() + " : ", ex.getResponseMessage(), "\n");

            GraphError graphError = ex.getServiceError();
            errorMessages = String.join("", errorMessages,
                    "code: ", graphError.code, "\n",
                    "message: ", graphError.message);

            logger.error(errorMessages, ex);
            emailClientResponse.setErrorMessage(errorMessages);
            emailClientResponse.setHttpResponseCode(ex.getResponseCode());
        } finally {
            setDebugInfoOnResponse(emailClientResponse, debugStream);
        }
    }

    @Override
    public PegaEmailMessage getMessagebyUID(long uid, long validity) throws EmailClientException {
        // operation is not supported for WebClient
        throw new EmailClientException(NO_IMPLEMENTATION);
    }

    @Override
    public void setFlag(PegaEmailMessage messageIds, EmailClient.FlagType flag, boolean value) throws EmailClientException {
        // operation is not supported for WebClient
        throw new EmailClientException(NO_IMPLEMENTATION);

    }

    @Override
    public MSGraphEmailMessage getMessagebyMessageId(String[] messageIds, boolean preferTextbody) throws EmailClientException {

        // Null or empty arrays are rejected. Only the first id is used, and any further ids are
        // ignored.
        validateMessageIds(messageIds);
        String messageId = messageIds[0];
        logger.debug("retrieving message with id {} ", messageId);
        List<Option> optionList = new ArrayList<>();
        addSelectOption(optionList, COMPLETE_MSG_FIELDS);
        addPreferMessageBodyOption(optionList, preferTextbody);

        MSGraphEmailMessage msGraph = null;
        try {
            // The receiver folder path is resolved again on every call, and the message is
            // requested under that configured folder.
            IMailFolderRequestBuilder mailForlderReq = getFolderRequestHandle();
            Message message = mailForlderReq.messages(messageId)
                    .buildRequest(optionList)
                    .get();

            logger.debug("read message with subject: {} ", message.subject);
            msGraph = new MSGraphEmailMessage(message, mailForlderReq);

            // Attachments are requested unconditionally here, regardless of the message's
            // hasAttachments value.
            List<PegaEmailAttachment> msGraphAttachments = getMessageAttachments(mailForlderReq, message);

            msGraph.setAttachments(msGraphAttachments);

        } catch (GraphServiceException ex) {
            MSGraphErrorHandler.throwError(ex);
        } catch (Exception ex) {
            throw new EmailClientException(ex.getMessage(), ex);
        }

        // Null when throwError returns instead of throwing.
        return msGraph;
    }

    /**
     * Marks all connection stages of the response as successful.
     *
     * @param emailClientResponse the email client response
     * @return the same response
     */
    private EmailClientResponse populateSuccessfulEmailClientResponse(EmailClientResponse emailClientResponse) {

        emailClientResponse.setStoreAcquired(true);
        emailClientResponse.setConnected(true);
        emailClientResponse.setAuthenticationUsed(true);
        emailClientResponse.setSessionEstablished(true);
        emailClientResponse.setDisconnected(true);
        emailClientResponse.setHttpResponseCode(200);

        return emailClientResponse;
    }

    /**
     * Sets the debug info.
     *
     * @param emailClientResponse the response receiving the debug info
     * @param debugStream         the stream holding the debug output, may be null
     */
    private void setDebugInfoOnResponse(EmailClientResponse emailClientResponse, OutputStream debugStream) {

        // A null stream means debug capture was off for this call, so the response gets no debug
        // info.
        if (debugStream == null) {
            return;
        }

        try {
            // Flushes first so that output still buffered in the stream is included in the text
            // read next. A flush failure is only logged.
            debugStream.flush();
        } catch (Exception e) {
            logger.error("Unable to flush the debug stream", e);
        }

        // The debug text is whatever the stream's toString yields.
        emailClientResponse.setDebugInfo(debugStream.toString());
    }

    /**
     * The order matters: the draft must exist before attachments can be posted to its id, and
     * sending comes last so the sent mail contains them. A GraphServiceException from any request
     * stops the remaining steps and reaches sendEmail's handler.
     */
    private void prepareGraphMessageAndSend(MSGraphEmailMessage webMessage, Message msg, MSGraphEmailSenderProfile emaiProfile,
                                            String senderName) {
        IGraphServiceClient client = getGraphServiceClient(emaiProfile);
        // The POST creates the draft in the Drafts folder and returns the created message. Its
        // Graph-assigned id drives the attachment and send requests.
        msg = client.users(senderName).mailFolders(DEFAULT_MESSAGE_CREATION_FOLDER).messages().buildRequest().post(msg);
        logger.debug("Successfully posted message body ");

        String graphMessageId = msg.id;

        if (!webMessage.getAttachments().isEmpty()) {
            addAttachmentsToMessage(client, webMessage, senderName, graphMessageId);
        }
        postMessage(client, senderName, graphMessageId);
    }

    private void postMessage(IGraphServiceClient client, String senderName, String msgID) {
        // Sends the existing draft by id with no request body, so the draft's stored content,
        // including posted attachments, is what goes out.
        client.users(senderName).messages(msgID).send().buildRequest().post();
    }

    private void addAttachmentsToMessage(IGraphServiceClient client, MSGraphEmailMessage aMSGraphMessage, String senderName,
                                         String messageId) {
        List<Attachment> graphAttachments = new ArrayList<>();
        List<PegaEmailAttachment> attachments = aMSGraphMessage.getAttachments();

        for (PegaEmailAttachment attachment : attachments) {
            // Every attachment must be an MSGraphAttachmentImpl; any other implementation fails
            // here with ClassCastException before any attachment is posted.
            MSGraphAttachmentImpl aAttachment = (MSGraphAttachmentImpl) attachment;
            Attachment graphAttachment = (Attachment) aAttachment.getWrappedObject();
            graphAttachments.add(graphAttachment);
        }

        postAttachments(client, graphAttachments, senderName, messageId);
    }

    private void postAttachments(IGraphServiceClient client, List<Attachment> attachments, String senderName, String messageId) {

        // Sends one POST per attachment, in list order, each to the draft under Drafts.
        attachments.forEach(attachment -> {
                    client.users(senderName).mailFolders(DEFAULT_MESSAGE_CREATION_FOLDER)
                            .messages(messageId).attachments().buildRequest().post(attachment);

                    logger.debug("Successfully posted attachment " + attachment.name);
                }
        );
    }

    /**
     * Lists the message's attachments (first page only). For each item attachment it issues a
     * second GET with the embedded item expanded, then converts every attachment through
     * MSGraphAttachmentFactory.
     */
    private List<PegaEmailAttachment> getMessageAttachments(IMailFolderRequestBuilder mailForlderReq, Message message) {
        logger.debug("fetching attachments for message id {} and subject {} ", message.id, message.subject);
        List<Attachment> attachments = mailForlderReq.messages(message.id)
                .attachments()
                .buildRequest()
                .get()
                .getCurrentPage();

        logger.debug("found {} attachments for message id {} and subject {} ", attachments.size(), message.id, message.subject);

        List<PegaEmailAttachment> msGraphAttachments = new ArrayList<>();

        for (Attachment attachment : attachments) {
            logger.debug("found attachment with name: {} , content type: {} and oData type: {}", attachment.name, attachment.contentType,
                    attachment.oDataType);
            // File attachments are used as listed; only item attachments need the extra request to
            // include the embedded item.
            if (isMessageAttachment(attachment)) {
                // get complete item attachment
                attachment = mailForlderReq.messages(message.id)
                        .attachments(attachment.id)
                        .buildRequest()
                        .expand("microsoft.graph.itemattachment/item")
                        .get();
            }

            PegaEmailAttachment graphAttachment = MSGraphAttachmentFactory.createMSGraphAttachment(attachment);
            msGraphAttachments.add(graphAttachment);
        }

        return msGraphAttachments;
    }

    private boolean isMessageAttachment(Attachment attachment) {
        // ItemAttachment is the Graph type for an attached Outlook item, such as a message, as
        // opposed to a file attachment.
        return attachment instanceof ItemAttachment;
    }

    private IMailFolderRequestBuilder getFolderRequestHandle() {
        MSGraphEmailReceiverProfile receiverProfile = getReceiverProfile();
        return getFolderReqBuilderHandle(receiverProfile);
    }

    private void validateMessageIds(String[] messageIds) throws EmailClientException {
        if ((messageIds == null) || messageIds.length == 0) {
            throw new EmailClientException("Invalid message id!");
        }
    }

    /**
     * A new client is built on every call, so a changed token in the profile applies to the next
     * request. Timeouts from advanced properties are applied after the client is built.
     */
    public IGraphServiceClient getGraphServiceClient(MSGraphEmailProfile profile) {
        IGraphServiceClient client = getGraphServiceClientInternal(profile);
        setAdvancedProps(profile, client);
        return client;
    }

    IGraphServiceClient getGraphServiceClientInternal(MSGraphEmailProfile profile) {
        // The serializer is shared by the HTTP provider and the client, and each of them gets an
        // authentication provider that adds the same bearer token.
        ISerializer serializer = new MSGraphSerializer(clientLogger);
        IHttpProvider httpProvider = new MSGraphHttpProvider(serializer,
                getAuthenticationProvider(profile.getAccessToken()),
                new DefaultExecutors(clientLogger), clientLogger);

        return GraphServiceClient.builder()
                .authenticationProvider(getAuthenticationProvider(profile.getAccessToken()))
                .httpProvider(httpProvider)
                .serializer(serializer)
                .logger(clientLogger)
                .buildClient();
    }

    private void setAdvancedProps(MSGraphEmailProfile profile, IGraphServiceClient client) {
        Map<String, String> properties = profile.getAdvancedProperties();
        setConnectionAdvProperties(client, properties);
    }

    /**
     * Example: a timeout of "30000" sets both the connect and the read timeout to 30000. A blank
     * or absent value keeps the provider's defaults, and a non-numeric value is logged and
     * ignored.
     */
    private void setConnectionAdvProperties(IGraphServiceClient client, Map<String, String> properties) {

        if (StringUtils.isNotBlank(properties.get(TIMEOUT))) {
            try {
                int connectionTimeout = Integer.parseInt(properties.get(TIMEOUT));

                IConnectionConfig connectionConfig = getiConnectionConfig();
                connectionConfig.setConnectTimeout(connectionTimeout);
                connectionConfig.setReadTimeout(connectionTimeout);
                client.getHttpProvider().setConnectionConfig(connectionConfig);

            } catch (Exception ex) {
                logger.error("Error occurred while parsing advanced property: {}, will be ignored ", TIMEOUT, ex);
            }
        }
    }

    private IAuthenticationProvider getAuthenticationProvider(String accessToken) {
        // Captures the token when the provider is created, and adds Authorization: Bearer <token>
        // to every request built by the client.
        return request -> request.addHeader("Authorization", "Bearer " + accessToken);
    }

    private IConnectionConfig getiConnectionConfig() {
        return new MSGraphEmailClientClosure(this);
    }

    /**
     * Gets the receiver profile.
     *
     * @return the receiver profile
     */
    private MSGraphEmailReceiverProfile getReceiverProfile() {
        // Null when no receiver profile was configured. A profile of another class fails the cast
        // with ClassCastException.
        return (MSGraphEmailReceiverProfile) configuration.getReceiverProfile();
    }

    /**
     * Gets the sender profile.
     *
     * @return the sender profile
     */
    MSGraphEmailSenderProfile getSenderProfile() {
        // The same rules as getReceiverProfile apply to the sender profile. This accessor is
        // package-private, unlike the receiver one.
        return (MSGraphEmailSenderProfile) configuration.getSenderProfile();
    }

}
