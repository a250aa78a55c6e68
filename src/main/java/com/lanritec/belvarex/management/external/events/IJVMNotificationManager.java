package com.lanritec.belvarex.management.external.events;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Notification layer that sits between callers and a base logging and alerting implementation;
 * call initialize before use and cleanup when done.
 */
public interface IJVMNotificationManager {

    /**
     * Registers this interface's source control identifier with ModuleVersion when the interface
     * is loaded.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IJVMNotificationManager.java 28680 2012-06-04 11:39:03Z SamRivera $");

    /**
     * Initialize this instance.
     * 
     * @throws Exception If thrown, the exception is the reason why initialization did not succeed.
     */
    void initialize() throws Exception;

    /**
     * Cleanup the resources held by this instance.
     */
    void cleanup();

    /**
     * Answers whether the underlying notification implementation supports threshold notifications.
     * 
     * @return True if supported, false otherwise.
     */
    boolean isThresholdNotificationSupported();

    /**
     * Debug logging at the NLM level.
     * 
     * @param aMessage
     * @param aThrowable
     */
    void debug(Object aMessage, Throwable aThrowable);

    /**
     * INFO logging at the NLM level.
     * 
     * @param aMessage
     * @param aThrowable
     */
    void info(Object aMessage, Throwable aThrowable);

    /**
     * Proxy call for common level logging. Filtering by this layer is not respected.
     * 
     * @param aMessage
     * @param aThrowable
     */
    void infoForced(Object aMessage, Throwable aThrowable);

    /**
     * WARN logging at the NLM level.
     * 
     * @param aMessage
     * @param aThrowable
     */
    void warn(Object aMessage, Throwable aThrowable);

    /**
     * Sends an alert. If the alert is pushed down to the base implementation then the following context will be
     * differentiated:
     * 
     * <ul>
     * <li>The DB/Bus name will be appended to the top-level context.</li>
     * <li>The reporter name as specified by the aReporter parameter</li>
     * <li>The name of the category specified by aCategory</li>
     * </ul>
     * 
     * @param aCategory An SRMCategoryName. Refer to that class for possible values.
     * @param aReporter Who is sending the message (eg. pnlManage).
     * @param aValue
     * @param aThreshold
     * @param aOptionalParameters
     * @param aThrowable
     */
    void alert(String aCategory, String aReporter, long aValue, long aThreshold, String[] aOptionalParameters,
            Throwable aThrowable);

    /**
     * Error logging at the NLM level.
     * 
     * @param aMessage Severe message.
     * @param aThrowable May be null.
     */
    void error(Object aMessage, Throwable aThrowable);

    /**
     * Convenience method, indicates whether the implementation layer reports at the given level, as determined by the
     * NLM (Pluggable NLM will probably just return true and pay attention to what's loggable when sup'ing up to its
     * base implementation).
     * <p>
     * Method is for determining at layer/NLM only. Admin settings might still filter at base level, which is why the
     * debug(...) and info(...) methods may exit without affecting the underlying NLM OR you could call these isLoggable
     * methods to skip substantial message building logic.
     * 
     * @return If true, implement debug(). If false, implement debug() my no-op'ing.
     */
    boolean isDebugEnabled();

    /**
     * Convenience method, indicates whether the implementation layer reports at the given level, as determined by the
     * NLM (Pluggable NLM will probably just return true and pay attention to what's loggable when sup'ing up to its
     * base implementation).
     * <p>
     * Method is for determining at layer/NLM only. Admin settings might still filter at base level.
     * 
     * @return If true, implement info(). If false, implement info() my no-op'ing.
     */
    boolean isInfoEnabled();

    /**
     * Convenience method, indicates whether the implementation layer reports at the given level, as determined by the
     * NLM (Pluggable NLM will probably just return true and pay attention to what's loggable when sup'ing up to its
     * base implementation).
     * <p>
     * Method is for determining at layer/NLM only. Admin settings might still filter at base level.
     * 
     * @return If true, implement warn(). If false, implement warn() my no-op'ing.
     */
    boolean isWarnEnabled();

    /**
     * Convenience method, indicates whether the implementation layer reports at the given level, as determined by the
     * NLM (Pluggable NLM will probably just return true and pay attention to what's loggable when sup'ing up to its
     * base implementation).
     * <p>
     * Method is for determining at layer/NLM only. Admin settings might still filter at base level.
     * 
     * @return If true, implement alert(). If false, implement alert() my no-op'ing.
     */
    boolean isAlertEnabled();

    /**
     * Return StringBuffer which could be an instance of subclass of StringBuffer.
     */
    StringBuffer getStringBuffer(int initCapacity);

    /**
     * Return the String representation of the give StringBuffer. May do logging lock objects and/or recycle the
     * StringBuffer as specified by external properties.
     */
    String exchangeForString(StringBuffer aStringBuffer);

}
