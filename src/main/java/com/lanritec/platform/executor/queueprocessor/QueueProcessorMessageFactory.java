/*
 * Entry point for message builders: create starts a new one from a queue class and name, and the
 * two clone forms seed one from an existing page or message.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface QueueProcessorMessageFactory
{
    public static final String VERSION = ModuleVersion.register("$Id:$");

    public QueueProcessorMessageBuilder create(final String queueClass, final String queueName);

    public QueueProcessorMessageBuilder clone(final ClipboardPage message);

    public QueueProcessorMessageBuilder clone(final QueueProcessorMessage message);
}
