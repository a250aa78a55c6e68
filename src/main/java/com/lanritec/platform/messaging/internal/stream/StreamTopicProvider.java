/*
 * Checks a channel request and passes only its name to the injected StreamProxy, which returns the
 * topic channel. The payload class must be non-null but plays no further part, so two payload
 * types under one name reach the proxy alike.
 */
package com.lanritec.platform.messaging.internal.stream;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.internal.TopicProvider;
import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.io.Serializable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Creates topic channels carried over the stream service by the StreamProxy.
 */
public class StreamTopicProvider implements TopicProvider
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private final StreamProxy streamProxy;

  @Inject
  public StreamTopicProvider(StreamProxy streamProxy)
  {
    this.streamProxy = streamProxy;
  }

  @Override
  public <T extends Serializable> Channel<T> create(String name, Class<T> payLoadClass)
  {
    checkNotNull(name);
    checkNotNull(payLoadClass);
    // The null checks come first, so isEmpty is never called on null; a name of spaces only is
    // accepted.
    checkArgument(!name.isEmpty(), "Name of the channel cannot be an empty string");
    return streamProxy.topic(name);
  }
}
