package com.lanritec.belvarex.pub.context;

/**
 * I represent the state of processing. Methods on a multiple call indicator.
 */
public interface ProcessingStatus
{

    /*
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ProcessingStatus.java 69724 2013-09-24 19:19:02Z asmith $");

    /**
     * There is no error.
     */
    public static final int SEVERITY_GOOD = -1;

    /**
     * This message should not be recorded.
     */
    public static final int SEVERITY_DONOTRECORD = 0;

    /**
     * This message contains generic information.
     */
    public static final int SEVERITY_INFO = 10;

    /**
     * This message is a warning.
     */
    public static final int SEVERITY_WARN = 20;

    /**
     * This message reports an error.
     */
    public static final int SEVERITY_FAIL = 30;

    // Add another ProcessingStatus. Ensure that I am not
    // more severe than you. Copy latest from you to me. Return success.
    public abstract boolean add(com.lanritec.belvarex.pub.context.ProcessingStatus status);

    // Add a new message and severity. Ensure that I am not more
    // severe than you. Copy new message and severity to me. Return success.
    public abstract boolean add(int severity, java.lang.String messageName, java.lang.String messageParms);

    // Back out the worst severity and message, if it's not latest.
    public abstract void backoutWorst();

    // Clear worst and latest severity and message.
    public abstract void clear();

    /**
     * Latest values come from the most recent add or set call, while worst values keep the most
     * severe one seen since the last clear.
     */
    public abstract java.lang.String getLatestMessage();

    public abstract java.lang.String getLatestMessageParms();

    public abstract java.lang.String getLatestMessageName();

    /**
     * Severity ranks by its integer value: SEVERITY_GOOD -1 ranks below DONOTRECORD 0, INFO 10,
     * WARN 20 and FAIL 30.
     */
    public abstract int getLatestSeverity();

    public abstract java.lang.String getLatestSeverityText();

    public abstract java.lang.String getWorstMessage();

    public abstract java.lang.String getWorstMessageParms();

    public abstract java.lang.String getWorstMessageName();

    /**
     * A higher number is worse, so a FAIL at 30 recorded before an INFO at 10 stays the worst
     * severity.
     */
    public abstract int getWorstSeverity();

    public abstract PRThread getThread();

    // I return true when I am less than the given value, false otherwise.
    public abstract boolean isLessSevereThan(int iValue);

    // Return indicator for whether missing requestor message keys are logged following requestor init.
    public abstract boolean logMissingMessages();

    // Set latest severity and message. Set worst severity and message only if latest severity is worse than worst.
    public abstract void set(int severity, java.lang.String messageName, java.lang.String messageParms);

    // As above but using another processing status.
    public abstract void set(com.lanritec.belvarex.pub.context.ProcessingStatus status);

    // Set indicator for whether missing requestor message keys are logged following requestor init.
    public abstract void setLogMissingMessages(boolean logMissingMessages);

    // update ParamPage.Status of current Method on current thread
    public abstract void updateMethodStatus();

    /**
     * Carries a throwable alongside the severity and message fields, so callers can keep the
     * underlying cause with the status.
     */
    public abstract void setThrowable(java.lang.Throwable oThrowable);

    public abstract java.lang.Throwable getThrowable();

}
