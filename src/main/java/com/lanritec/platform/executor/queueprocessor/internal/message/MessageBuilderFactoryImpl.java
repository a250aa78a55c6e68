/*
 * Default factory that creates a new MessageCloneBuilderImpl or ErrorPageBuilderImpl on every call
 * and passes the given API and log helper straight to its constructor, so builders are never
 * shared between calls.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class MessageBuilderFactoryImpl implements MessageBuilderFactory {

    private static final String VERSION = ModuleVersion.register("$Id $");

    @Override
    public MessageCloneBuilder createMessageBuilder(PublicAPI api, LogHelper log) {
        return new MessageCloneBuilderImpl(api, log);
    }

    @Override
    public ErrorPageBuilder createErrorPageBuilder(PublicAPI api, LogHelper log) {
        return new ErrorPageBuilderImpl(api, log);
    }
}
