/*
 * Fluent contract for building an error clipboard page, where each with-method returns a builder
 * so calls can chain and build produces the page.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface ErrorPageBuilder {

	ErrorPageBuilder withException(Throwable exception);

	ErrorPageBuilder withDescription(String description);

	ErrorPageBuilder withErrorTimestamp(String errorTimestamp);

	ClipboardPage build();
}
