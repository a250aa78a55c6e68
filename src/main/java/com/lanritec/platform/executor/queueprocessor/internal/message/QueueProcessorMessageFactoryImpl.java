/*
 * Hands out QueueProcessorMessageBuilderImpl instances, either for a new message built from a
 * processor name and a message ID, or as a copy of an existing message given as a clipboard page
 * or as a QueueProcessorMessage. Every builder it creates receives the same injected date-time
 * utilities.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageBuilder;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;

import java.util.Objects;

import javax.inject.Inject;

public class QueueProcessorMessageFactoryImpl implements QueueProcessorMessageFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final PRDateTimeUtils dateTimeUtils;

    @Inject
    public QueueProcessorMessageFactoryImpl(PRDateTimeUtils dateTimeUtils) {
        // A null date-time utility is rejected here with NullPointerException, so no builder is
        // ever created with a null one.
        this.dateTimeUtils = Objects.requireNonNull(dateTimeUtils);
    }

    @Override
    public QueueProcessorMessageBuilder create(String processorName, String messageId) {
        return new QueueProcessorMessageBuilderImpl(dateTimeUtils, processorName, messageId);
    }

    @Override
    public QueueProcessorMessageBuilder clone(ClipboardPage messagePage) {
        return new QueueProcessorMessageBuilderImpl(dateTimeUtils, messagePage);
    }

    @Override
    public QueueProcessorMessageBuilder clone(QueueProcessorMessage message) {
        return new QueueProcessorMessageBuilderImpl(dateTimeUtils, message);
    }
}
