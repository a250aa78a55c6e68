/*
 * Declares the steps an email listener hands to a delegate for each account folder: saving message
 * stubs read through an email client proxy, fetching the next unprocessed message, post-processing
 * it, and updating a log-service record with a MessageStatus.
 */
package com.lanritec.platform.integrationengine.email;

import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationengine.EmailException;
import com.lanritec.platform.integrationengine.client.email.EmailClientConfigBuilderFactory;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxyFactory;

public interface EmailListenerDelegate {
    EmailClientResponse persistMessageStubs(String accountName, String folderName, PRThread prThread, EmailClientProxy emailClientProxy, int maxMessages) throws EmailException;

    void updateLogServiceEmailInstance(ClipboardPage logService, Database database, MessageStatus status) throws PRException;

    /**
     * The messageStatusOffset and forceStubRefresh flag let a caller shift or refresh the stub
     * lookup; their effect rests with the implementation.
     */
    ClipboardPage getNextUnprocessedMessage(PRThread prThread, EmailListenerRequestorManager requestorMgr, String accountName, String folderName, int messageStatusOffset, EmailClientProxy emailClientProxy, boolean forceStubRefresh) throws EmailException;

    void postProcessMessage(ClipboardPage emailMessage, PegaEmailMessage message, PRThread prThread, EmailListenerRequestorManager requestorMgr) throws PRException;

    /**
     * Callers can obtain the proxy and config factories here, so they need not build their own.
     */
    EmailClientProxyFactory getEmailClientProxyFactory();

    EmailClientConfigBuilderFactory getEmailClientConfigBuilderFactory();
}
