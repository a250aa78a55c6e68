package com.lanritec.platform.messaging.internal;

/**
 * Messaging provider that creates topic channels.
 */
public interface TopicProvider extends MessagingProvider{
    String VERSION = "$Id:$";
}
