/*
 * Read-only view of a message's locking state: the attempt count, an optional first attempt time,
 * and the lock configuration.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;

import java.util.Date;
import java.util.Optional;

public interface QueueProcessorLockInfo
{
    String VERSION = "$Id:$";

    int getAttempts();

    Optional<Date> getFirstAttempt();

    QueueProcessorLockConfiguration getConfig();
}
