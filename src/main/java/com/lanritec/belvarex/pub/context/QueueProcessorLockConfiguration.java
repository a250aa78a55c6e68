/*
 * Immutable lock settings for a queue processor: a lock type, a page handle and a timeout. The
 * package-private constructor takes a QueueProcessorLockConfigurationBuilder. That builder's
 * build() first rejects an OTHERPAGE type with a blank page name, then passes itself here.
 * Equality and hashing use all three fields, so two configs built with the same settings compare
 * equal.
 */
package com.lanritec.belvarex.pub.context;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class QueueProcessorLockConfiguration
{
    
    /*
     * Enable ModuleVersion registration (unique for EAR/JAR)
     */
    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id$");

    
    public enum LOCK_TYPE {
        PRIMARYPAGE, NONE, OTHERPAGE
    };

    private final LOCK_TYPE lockType;
    private final String otherPageHandle;
    private final int timeout;
    /**
     * Built once when the class loads. The builder reports page name "" and timeout 0 for NONE, so
     * every no-lock config equals this shared instance.
     */
    private static final QueueProcessorLockConfiguration NO_LOCK_CONFIG = 
        QueueProcessorLockConfigurationBuilder
        .noLock()
        .build();

    @Deprecated
    public static QueueProcessorLockConfiguration getConfigForLockOnOtherPage(String aOtherPageHandle)
    {
        return QueueProcessorLockConfigurationBuilder
                .pageLock(aOtherPageHandle)
                .build();
    }

    @Deprecated
    public static QueueProcessorLockConfiguration getConfigForLockOnPrimaryPage()
    {
        return QueueProcessorLockConfigurationBuilder
                .primaryPageLock()
                .build();
    }

    public static QueueProcessorLockConfiguration getConfigForNoLock()
    {
        return NO_LOCK_CONFIG;
    }

    public String getOtherPageHandle()
    {
        return otherPageHandle;
    }

    public QueueProcessorLockConfiguration.LOCK_TYPE getLockType()
    {
        return lockType;
    }

    public int getTimeout()
    {
        return timeout;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("type", lockType)
                .add("pageName",otherPageHandle)
                .add("timeout", timeout)
                .toString();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueueProcessorLockConfiguration that = (QueueProcessorLockConfiguration) o;
        return timeout == that.timeout &&
                lockType == that.lockType &&
                Objects.equals(otherPageHandle, that.otherPageHandle);
    }

    public int hashCode() {
        return Objects.hash(lockType, otherPageHandle, timeout);
    }


    /**
     * Reads the builder's getters rather than its raw fields, so the page handle is "" unless the
     * type is OTHERPAGE, and the timeout is 0 for NONE. For example, pageLock("X").withTimeout(-5)
     * gives handle "X" and timeout -1.
     */
    QueueProcessorLockConfiguration(QueueProcessorLockConfigurationBuilder builder) {
        this.lockType = builder.getType();
        this.otherPageHandle = builder.getPageName();
        this.timeout = builder.getTimeout();
    }

}
