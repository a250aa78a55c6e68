package com.lanritec.platform.messaging.internal;

/**
 * Messaging provider that creates queue channels.
 */
public interface QueueProvider extends  MessagingProvider{
    String VERSION = "$Id:$";
}
