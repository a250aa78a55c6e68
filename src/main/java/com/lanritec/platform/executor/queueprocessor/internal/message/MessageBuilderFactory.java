/*
 * Creates the message clone builder and the error page builder, each bound to the given public API
 * and log helper.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface MessageBuilderFactory {

	MessageCloneBuilder createMessageBuilder(PublicAPI publicAPI, LogHelper log);

	ErrorPageBuilder createErrorPageBuilder(PublicAPI publicAPI, LogHelper log);
}
