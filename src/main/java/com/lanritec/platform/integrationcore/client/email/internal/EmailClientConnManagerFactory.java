/*
 * Single-method factory that EmailClientCacheImpl calls once for each new receiver profile, to
 * build that profile's manager.
 */
package com.lanritec.platform.integrationcore.client.email.internal;

import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;

/**
 * Assisted-inject factory of {@link EmailClientConnManager}: Guice builds each manager for the
 * given profile, so the {@code @Loggable} interceptor applies to it.
 */
public interface EmailClientConnManagerFactory {
  EmailClientConnManager create(EmailProfile emailProfile);
}
