package com.lanritec.belvarex.pub.context;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang3.StringUtils;

/**
 * Builder of the lock configuration for a queue item to be passed to enqueueFor* API as the 3rd parameter
 * @see com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration
 * @see com.lanritec.belvarex.pub.context.QueueProcessor#enqueueForDedicatedProcessing(java.lang.String, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration, boolean)
 * 
 * Example of lock configuration which locks another page - the factory methods below show examples of other
 * configurations like 'No lock' or 'Lock the case'
 * {@code
QueueProcessorLockConfiguration lockConfig = QueueProcessorLockConfigurationBuilder.pageLock("pyWorkPage")
                .withTimeout(60)
                .build();
        QueueProcessor qp = new QueueProcessor();
        

        qp.enqueueForStandardProcessing(queueName, queueItem, lockConfig, false);
 * }
 */
public class QueueProcessorLockConfigurationBuilder {

    /**
     * Public constant; callers may read it, so keep it a compile-time string.
     */
    public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
    /**
     * Registers this file's version string with ModuleVersion when the class loads.
     */
    public static final String VERSION = ModuleVersion.register("$Id: QueueProcessorLockConfigurationBuilder.java 0 2019-10-10 14:59:54Z - $");

    /**
     * Package-visible so tests can match the exact message thrown by build().
     */
    @VisibleForTesting
    static final String PAGE_NAME_CAN_NOT_BE_BLANK = "Null or empty value specified for property name";

    /**
     * Stays null until withType is called; every factory method sets it.
     */
    private QueueProcessorLockConfiguration.LOCK_TYPE type;
    private String pageName;
    /**
     * Defaults to 0 when withTimeout is never called; withTimeout never stores a value below -1.
     */
    private int timeout;

    /**
     * Defines lock configurate with type of 'No Locking' - no application lock will be acquired for processing the item
     * @return initialized builder 
     * {@code
QueueProcessorLockConfiguration lockConfig = QueueProcessorLockConfigurationBuilder.noLock().build();
        QueueProcessor qp = new QueueProcessor();

        qp.enqueueForStandardProcessing(queueName, queueItem, lockConfig, false);
     * }
     *
     */
    public static QueueProcessorLockConfigurationBuilder noLock() {
        // withType rejects null, so every builder made here has a non-null type.
        return new QueueProcessorLockConfigurationBuilder().withType(QueueProcessorLockConfiguration.LOCK_TYPE.NONE);
    }

    /**
     * Defines lock configuration with type of 'Lock another page' and specifies page which will be locked when running the item
     * @param pageName name of the page to be locked
     * @return initialized builder
     * {@code
QueueProcessorLockConfiguration lockConfig = QueueProcessorLockConfigurationBuilder.pageLock("OtherPage")
                .withTimeout(60)
                .build();
        QueueProcessor qp = new QueueProcessor();

        qp.enqueueForStandardProcessing(queueName, queueItem, lockConfig, false);
     * }
     *
     */
    public static QueueProcessorLockConfigurationBuilder pageLock(String pageName) {
        // The page name is not checked here; a blank name only fails later, in build().
        return new QueueProcessorLockConfigurationBuilder()
                .withType(QueueProcessorLockConfiguration.LOCK_TYPE.OTHERPAGE)
                .withPage(pageName);

    }

    /**
     * Defines lock configurate with type of 'Lock the case' - the primary page is locked when running the item
     * @return initialized builder
     * {@code
QueueProcessorLockConfiguration lockConfig = QueueProcessorLockConfigurationBuilder.primaryPageLock()
    .build();
        QueueProcessor qp = new QueueProcessor();

        qp.enqueueForStandardProcessing(queueName, queueItem, lockConfig, false);
     * }
     */
    public static QueueProcessorLockConfigurationBuilder primaryPageLock() {
        return new QueueProcessorLockConfigurationBuilder()
                .withType(QueueProcessorLockConfiguration.LOCK_TYPE.PRIMARYPAGE);
    }

    /**
     * Specifies the type of the lock to be acquired when processing the queue item by given LOCK_TYPE.
     * @param type the lock type, must not be null
     * @return initialized builder
     * {@code
QueueProcessorLockConfiguration lockConfig = QueueProcessorLockConfigurationBuilder.primaryPageLock()
    .build();
        QueueProcessor qp = new QueueProcessor();

        qp.enqueueForStandardProcessing(queueName, queueItem, lockConfig, false);
     * }
     */
    public QueueProcessorLockConfigurationBuilder withType(QueueProcessorLockConfiguration.LOCK_TYPE type) {
        // Fails fast with a NullPointerException rather than letting build() accept a typeless
        // config.
        this.type = Preconditions.checkNotNull(type, "Lock type is required.");
        return this;
    }

    /**
     * Specifies the other page which will be locked when running the queue item instead of another one. it is used only
     * in case LOCK_TYPE.OTHERPAGE is passed
     * @param pageName
     * @return initialized builder
     */
    public QueueProcessorLockConfigurationBuilder withPage(String pageName) {
        // Stored as given, even null or blank; getPageName hides it unless the type is OTHERPAGE.
        this.pageName = pageName;
        return this;
    }

    /**
     * Defines time limit for the lock timeout (acquiring lock while running the queue item). Any negative value
     * is stored as -1. The timeout is ignored for the 'No Locking' type.
     * @param timeout
     * @return initialized builder
     */
    public QueueProcessorLockConfigurationBuilder withTimeout(int timeout) {
        // Folds every negative value to -1, so -5 and -1 are stored the same and the value never
        // goes below -1.
        this.timeout = timeout < 0 ? -1 : timeout;
        return this;
    }

    /**
     * Creates final configuration of the lock and ensures it's consistent (a page name is required when
     * another page is to be locked)
     * @return the lock configuration
     */
    public QueueProcessorLockConfiguration build() {
        // Only OTHERPAGE needs a page; for other types a blank or null pageName passes and an
        // IllegalArgumentException is not thrown.
        Preconditions.checkArgument(type != QueueProcessorLockConfiguration.LOCK_TYPE.OTHERPAGE || StringUtils.isNotBlank(pageName), PAGE_NAME_CAN_NOT_BE_BLANK);
        // The configuration reads this builder through the package-private getters below, not
        // through the raw fields.
        return new QueueProcessorLockConfiguration(this);
    }

    @Override
    public String toString() {
        // A null type or pageName is left out of the text; timeout is an int and always appears.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("type", type)
                .add("pageName", pageName)
                .add("timeout", timeout)
                .toString();
    }


    /**
     * Private so builders can only be obtained through the static factory methods.
     */
    private QueueProcessorLockConfigurationBuilder() {
    }

    QueueProcessorLockConfiguration.LOCK_TYPE getType() {
        return type;
    }

    String getPageName() {
        // Returns an empty string, not null, for any type other than OTHERPAGE, so a page set by
        // mistake never leaks through.
        return type == QueueProcessorLockConfiguration.LOCK_TYPE.OTHERPAGE ? pageName : "";
    }

    int getTimeout() {
        // NONE always reports 0, whatever withTimeout stored, for example withTimeout(60) on
        // noLock() still gives 0.
        return type == QueueProcessorLockConfiguration.LOCK_TYPE.NONE ? 0 : timeout;
    }
}
