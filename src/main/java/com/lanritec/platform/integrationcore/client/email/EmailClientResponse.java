/*
 * A mutable result holder that email clients fill step by step. Every field starts at its Java
 * default, so a flag still false or a count still zero means the step was not reached or not
 * reported. JavaEmailClient sets connected and authenticationUsed when a send connects and
 * messageId after it, and sets storeAcquired and the stubs when reading a folder.
 */
package com.lanritec.platform.integrationcore.client.email;

import java.util.List;

/**
 * Outcome of an email client call: the id of a sent message, the message stubs read, how far a
 * connection got, and the error message and debug output when it failed.
 */
public class EmailClientResponse
{
    private String messageId;
    /**
     * The unread count of the whole folder, which can differ from the number of stubs returned
     * when a fetch limit or filter applies.
     */
    private int totalUnReadMessagesCount;
    /**
     * Stays null until a read sets it; a read that finds nothing sets an empty list.
     */
    private List<PegaEmailMessage> emailMessageStubs;
    private boolean storeAcquired;
    private boolean connected;
    private boolean authenticationUsed;
    private boolean sessionEstablished;
    private boolean disconnected;
    /**
     * JavaEmailClient does not set it, so it reads 0 from that client.
     */
    private int httpResponseCode;
    /**
     * testConnection records failures here instead of throwing; null means it recorded no failure.
     */
    private String errorMessage;
    private String debugInfo;

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public int getTotalUnReadMessagesCount()
    {
        return totalUnReadMessagesCount;
    }

    public void setTotalUnReadMessagesCount(int totalUnReadMessagesCount)
    {
        this.totalUnReadMessagesCount = totalUnReadMessagesCount;
    }

    public List<PegaEmailMessage> getEmailMessageStubs()
    {
        return emailMessageStubs;
    }

    public void setEmailMessageStubs(List<PegaEmailMessage> emailMessageStubs)
    {
        this.emailMessageStubs = emailMessageStubs;
    }

    public boolean isStoreAcquired()
    {
        return storeAcquired;
    }

    public void setStoreAcquired(boolean storeAcquired)
    {
        this.storeAcquired = storeAcquired;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public boolean isAuthenticationUsed()
    {
        return authenticationUsed;
    }

    public void setAuthenticationUsed(boolean authenticationUsed)
    {
        this.authenticationUsed = authenticationUsed;
    }

    public boolean isSessionEstablished()
    {
        return sessionEstablished;
    }

    public void setSessionEstablished(boolean sessionEstablished)
    {
        this.sessionEstablished = sessionEstablished;
    }

    public boolean isDisconnected()
    {
        return disconnected;
    }

    public void setDisconnected(boolean disconnected)
    {
        this.disconnected = disconnected;
    }

    public int getHttpResponseCode()
    {
        return httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode)
    {
        this.httpResponseCode = httpResponseCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getDebugInfo()
    {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo)
    {
        this.debugInfo = debugInfo;
    }
}
