package com.lanritec.belvarex.pub.context;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

/**
 * Starts from noLock, pageLock or primaryPageLock; the constructor is private, so a type is always
 * set before build.
 */
public class QueueProcessorLockConfigurationBuilder {

    /*
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

    @VisibleForTesting
    static final String PAGE_NAME_CAN_NOT_BE_BLANK = "Null or empty value specified for property name";

    private QueueProcessorLockConfiguration.LOCK_TYPE type;
    private String pageName;
    private int timeout;

    /**
     * No lock config
     * @return Builder
     */
    public static QueueProcessorLockConfigurationBuilder noLock() {
        return new QueueProcessorLockConfigurationBuilder()
                .withType(QueueProcessorLockConfiguration.LOCK_TYPE.NONE);
    }

    /**
     * Lock based on a different top level page name
     * @param pageName The reference to the page to lock on
     * @return Builder
     */
    public static QueueProcessorLockConfigurationBuilder pageLock(String pageName) {
        return new QueueProcessorLockConfigurationBuilder()
                .withType(QueueProcessorLockConfiguration.LOCK_TYPE.OTHERPAGE)
                .withPage(pageName);
    }

    /**
     * Primary page lock
     * @return Builder
     */
    public static QueueProcessorLockConfigurationBuilder primaryPageLock() {
        return new QueueProcessorLockConfigurationBuilder()
                .withType(QueueProcessorLockConfiguration.LOCK_TYPE.PRIMARYPAGE);
    }

    /**
     * Set the type explicitly.
     *
     * @param type The type to set the lock as
     * @return Builder
     */
    public QueueProcessorLockConfigurationBuilder withType(QueueProcessorLockConfiguration.LOCK_TYPE type) {
        // Throws NullPointerException on a null type, so a builder never holds a null type after a
        // factory call.
        this.type = Preconditions.checkNotNull(type, "Lock type is required.");
        return this;
    }

    /**
     * Set the page name. It is only used when the config type is OTHERPAGE
     *
     * @param pageName The page name to set for the configuration
     * @return builder
     */
    public QueueProcessorLockConfigurationBuilder withPage(String pageName) {
        // No check here; a blank name fails only at build, and only when the type is OTHERPAGE.
        this.pageName = pageName;
        return this;
    }

    public QueueProcessorLockConfigurationBuilder withTimeout(int timeout) {
        // Every negative value becomes -1, so -5 and -1 give equal configurations; 0 and positive
        // values are stored unchanged.
        this.timeout = (timeout < 0) ? -1 : timeout;
        return this;
    }

    public QueueProcessorLockConfiguration build() {
        // Only OTHERPAGE needs a page name; for the other types a null or blank name is accepted
        // and then dropped by getPageName.
        Preconditions.checkArgument(type != QueueProcessorLockConfiguration.LOCK_TYPE.OTHERPAGE || StringUtils.isNotBlank(pageName), PAGE_NAME_CAN_NOT_BE_BLANK);
        return new QueueProcessorLockConfiguration(this);
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("type", type)
                .add("pageName", pageName)
                .add("timeout", timeout)
                .toString();
    }

    private QueueProcessorLockConfigurationBuilder() {
    }

    QueueProcessorLockConfiguration.LOCK_TYPE getType() {
        return type;
    }

    /**
     * The page name to be included in the config. Used by the QueueProcessorLockConfiguration to set the page name
     * based on the type supplied.
     *
     * @return the set page name if and only if the type is set to OTHERPAGE, and empty string otherwise
     */
    String getPageName() {
        // The stored name is discarded for other types, so pageLock("X") switched to PRIMARYPAGE
        // builds with an empty page name.
        return type == QueueProcessorLockConfiguration.LOCK_TYPE.OTHERPAGE ? pageName : "";
    }

    int getTimeout() {
        // NONE always builds with timeout 0 whatever withTimeout set, keeping all no-lock
        // configurations equal.
        return (type == QueueProcessorLockConfiguration.LOCK_TYPE.NONE) ? 0 : timeout;
    }

}
