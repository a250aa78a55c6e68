/*
 * getNextUnprocessedMessage drives the cycle. It may first call persistMessageStubs, which reads
 * stubs through the EmailClientProxy, stores them via LogServiceEmail and marks them seen. It then
 * calls getNextUnprocessedRecord, which locks one stored stub through the
 * EmailListenerRequestorManager and sets it to parsing. The caller processes that message and must
 * then call postProcessMessage, which deletes the stub and releases the lock. The object keeps
 * only its four injected collaborators between calls; counters such as lockedByOthers exist only
 * within one call.
 */
package com.lanritec.platform.integrationengine.internal.email;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottleException;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.MessageFilteringOption;
import com.lanritec.platform.integrationengine.EmailException;
import com.lanritec.platform.integrationengine.client.email.EmailClientConfigBuilderFactory;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxyFactory;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;
import com.lanritec.platform.integrationengine.email.EmailListenerDelegate;
import com.lanritec.platform.integrationengine.email.EmailListenerRequestorManager;
import com.lanritec.platform.integrationengine.email.MessageStatus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The e-mail listener's work on a mailbox folder: unread messages are first recorded as stubs
 * (Log-Service-Email instances, status "initial") and marked as seen in the mailbox; the listener
 * then takes the stubs one by one, each under a lock on its key so that two listener threads or
 * nodes never process the same message, and deletes a stub once its message is processed.
 */
public class EmailListenerDelegateImpl implements EmailListenerDelegate {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(EmailListenerDelegateImpl.class);

    /**
     * Stores, reads, updates and deletes the Log-Service-Email instances that stand for the
     * messages.
     */
    private final LogServiceEmail logServiceEmail;
    private final EmailClientProxyFactory emailClientProxyFactory;
    private final EmailClientConfigBuilderFactory emailClientConfigBuilderFactory;
    /**
     * Tells whether a client error means the server is throttling, and parses the backoff the
     * server asks for.
     */
    private final ThrottlingExceptionMatcher throttlingExceptionMatcher;

    /**
     * Guice supplies the collaborators, and they stay unchanged for the life of the object.
     */
    @Inject
    public EmailListenerDelegateImpl(LogServiceEmail logServiceEmail, EmailClientProxyFactory emailClientProxyFactory,
            EmailClientConfigBuilderFactory emailClientConfigBuilderFactory, ThrottlingExceptionMatcher throttlingExceptionMatcher) {
        this.logServiceEmail = logServiceEmail;
        this.emailClientProxyFactory = emailClientProxyFactory;
        this.emailClientConfigBuilderFactory = emailClientConfigBuilderFactory;
        this.throttlingExceptionMatcher = throttlingExceptionMatcher;
    }

    /**
     * Reads the stubs of up to maxMessages unread messages of the folder and stores one
     * Log-Service-Email instance for each; the messages stored are marked as seen, so the next read
     * does not return them again (LogServiceEmail marks those it finds stored already). A server
     * error that signals throttling comes back as an EmailException caused by an
     * EmailClientThrottleException carrying the backoff the server asked for.
     */
    @Override
    public EmailClientResponse persistMessageStubs(String accountName, String folderName, PRThread prThread,
            EmailClientProxy emailClientProxy, int maxMessages) throws EmailException {
        MessageFilteringOption option = new MessageFilteringOption();
        // Asking only for unread messages relies on the marking below: once a stub is stored and
        // marked seen, later reads skip it.
        option.setStubOnly(true);
        option.setOnlyUnread(true);
        option.setTotalMessagesToFetch(maxMessages);
        EmailClientResponse response;
        try {
            response = emailClientProxy.readMessages(option);
        } catch (EmailClientThrottleException ex) {
            throw new EmailException("The mail server of " + accountName + " throttles reading " + folderName, ex);
        } catch (EmailClientException ex) {
            if (throttlingExceptionMatcher.isMatching(ex)) {
                // A generic client error that the matcher recognises gets a throttle exception
                // built here, so callers find the same cause type in both throttling cases.
                throw new EmailException("The mail server of " + accountName + " throttles reading " + folderName,
                        new EmailClientThrottleException(ex.getMessage(), null, throttlingInfo(accountName, ex), ex));
            }
            throw new EmailException("Unable to read the messages of " + accountName + " in " + folderName, ex);
        }

        List<PegaEmailMessage> stubs = response.getEmailMessageStubs() == null ? Collections.<PegaEmailMessage>emptyList()
                : response.getEmailMessageStubs();
        // Trims a longer reply: with maxMessages 10 and 25 stubs returned, 10 are stored; with
        // maxMessages 0, all 25 are. The returned response still holds every stub.
        if (stubs.size() > maxMessages && maxMessages > 0) {
            stubs = stubs.subList(0, maxMessages);
        }
        List<PegaEmailMessage> stored;
        try {
            stored = logServiceEmail.batchInsert(stubs, accountName, folderName, prThread, emailClientProxy);
        } catch (EmailException ex) {
            throw ex;
        } catch (PRException ex) {
            throw new EmailException("Unable to record the messages of " + accountName + " in " + folderName, ex);
        }
        // Only the stubs that were stored are marked; one that cannot be marked is logged and left
        // unread, so a later read may return it again.
        for (PegaEmailMessage message : stored) {
            try {
                emailClientProxy.markMessageAsSeen(message);
            } catch (EmailClientException ex) {
                oLog.warn("Unable to mark the message uid " + message.getUniqueID() + " of " + accountName + " as seen", ex);
            }
        }
        return response;
    }

    private EmailClientThrottlingInfo throttlingInfo(String accountName, EmailClientException ex) {
        EmailClientThrottlingInfo info = new EmailClientThrottlingInfo();
        info.setRecordKey(accountName);
        info.setActionType("read");
        // Stamped with the current time in milliseconds; retryAfter is set only when a positive
        // backoff was parsed from the message, and otherwise keeps its default.
        info.setThrollingTime(System.currentTimeMillis());
        long backoff = throttlingExceptionMatcher.getParseBackoffTime(ex.getMessage());
        if (backoff > 0) {
            info.setRetryAfter(backoff);
        }
        return info;
    }

    @Override
    public void updateLogServiceEmailInstance(ClipboardPage logService, Database database, MessageStatus status) throws PRException {
        logServiceEmail.updateStatus(logService, database, status);
    }

    /**
     * The next message stub of the folder that this thread may process, locked for it and set to
     * "parsing"; null when none is left. With forceStubRefresh, and when no stored stub is
     * available, the folder's unread messages are recorded first.
     */
    @Override
    public ClipboardPage getNextUnprocessedMessage(PRThread prThread, EmailListenerRequestorManager requestorMgr,
            String accountName, String folderName, int messageStatusOffset, EmailClientProxy emailClientProxy,
            boolean forceStubRefresh) throws EmailException {
        // One counter serves both lookups below, so it totals every stub found locked elsewhere
        // during this call.
        AtomicInteger lockedByOthers = new AtomicInteger();
        if (forceStubRefresh) {
            // messageStatusOffset serves both as the number of messages to read and as the number
            // of stored stubs to look at.
            persistMessageStubs(accountName, folderName, prThread, emailClientProxy, messageStatusOffset);
        }
        ClipboardPage record = getNextUnprocessedRecord(prThread, requestorMgr, accountName, folderName, messageStatusOffset,
                lockedByOthers);
        // The mailbox is read at most once per call: after a forced refresh it has been read
        // already, so a failed lookup then returns null.
        if (record == null && !forceStubRefresh) {
            persistMessageStubs(accountName, folderName, prThread, emailClientProxy, messageStatusOffset);
            record = getNextUnprocessedRecord(prThread, requestorMgr, accountName, folderName, messageStatusOffset,
                    lockedByOthers);
        }
        // Stubs that are locked elsewhere explain an empty result only in the debug log.
        if (record == null && lockedByOthers.get() > 0 && oLog.isDebugEnabled()) {
            oLog.debug(lockedByOthers.get() + " message(s) of " + accountName + " in " + folderName + " are being processed elsewhere");
        }
        return record;
    }

    /**
     * Looks at up to maxRecords stubs whose status still asks for processing and takes the first
     * one whose key this thread can lock: a stub left in "parsing" or "processing" by a listener
     * that stopped is taken over, since its lock is gone with it. Stubs locked by others are
     * counted in lockedByOthers.
     */
    protected ClipboardPage getNextUnprocessedRecord(PRThread prThread, EmailListenerRequestorManager requestorMgr,
            String accountName, String folderName, int maxRecords, AtomicInteger lockedByOthers) throws EmailException {
        List<ClipboardPage> records = logServiceEmail.getUnprocessedMessages(prThread, accountName, folderName, maxRecords,
                MessageStatus.getActionableStatuses());
        for (ClipboardPage record : records) {
            String key = record.getString("pzInsKey");
            // When lock returns false, another thread or node holds the key; the stub is counted
            // and the next one is tried.
            if (!requestorMgr.lock(key)) {
                lockedByOthers.incrementAndGet();
                continue;
            }
            // The lock taken above stays held after the return; postProcessMessage releases it.
            logServiceEmail.updateStatus(record, prThread.getDatabase(), MessageStatus.STATUS_PARSE);
            return record;
        }
        // Reached when no stub was found or every one was locked elsewhere.
        return null;
    }

    /**
     * A processed message's stub is deleted and its lock released.
     */
    @Override
    public void postProcessMessage(ClipboardPage emailMessage, PegaEmailMessage message, PRThread prThread,
            EmailListenerRequestorManager requestorMgr) throws PRException {
        try {
            // A delete that returns false is only logged, and only when the parsed message is
            // known.
            if (!logServiceEmail.delete(emailMessage, prThread.getDatabase(), prThread) && message != null) {
                oLog.warn("The record of the processed message " + message.getMessageID() + " was not deleted");
            }
        } finally {
            // The unlock runs even when the delete throws, so a failed delete does not leave the
            // key locked.
            requestorMgr.unlock(emailMessage.getString("pzInsKey"));
        }
    }

    @Override
    public EmailClientProxyFactory getEmailClientProxyFactory() {
        return emailClientProxyFactory;
    }

    @Override
    public EmailClientConfigBuilderFactory getEmailClientConfigBuilderFactory() {
        return emailClientConfigBuilderFactory;
    }
}
