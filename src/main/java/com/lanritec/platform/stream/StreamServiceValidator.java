/*
 * Probes the Stream service by listing its streams. The builder methods set the retry count, the
 * wait and the timeout before validate() is called on the same instance.
 */
package com.lanritec.platform.stream;

import com.lanritec.fnx.stream.api.StreamAPI;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Checks that the Stream service answers: lists the streams, retrying a set number of times with
 * a wait between tries, each try bounded by the connection timeout. validate() gives the API back
 * when a try succeeds and an empty result when every try failed.
 */
class StreamServiceValidator
{
  private final StreamAPI streamAPI;
  private int retries;
  private int waitSeconds;
  /**
   * Defaults to 5 seconds per try; retries and wait default to 0, which means one try with no
   * wait.
   */
  private int connectionTimeoutSeconds = 5;

  private StreamServiceValidator(StreamAPI streamAPI)
  {
    this.streamAPI = streamAPI;
  }

  static StreamServiceValidator of(StreamAPI streamAPI)
  {
    return new StreamServiceValidator(streamAPI);
  }

  StreamServiceValidator retry(int retries)
  {
    this.retries = retries;
    return this;
  }

  StreamServiceValidator waitBetweenRetries(int seconds)
  {
    this.waitSeconds = seconds;
    return this;
  }

  StreamServiceValidator withConnectionTimeout(int seconds)
  {
    this.connectionTimeoutSeconds = seconds;
    return this;
  }

  Optional<StreamAPI> validate() throws InterruptedException
  {
    // retries + 1 tries in all: retries = 2 gives three tries and two waits. A negative value
    // gives no try and an empty result.
    for (int attempt = 0; attempt <= retries; attempt++)
    {
      if (attempt > 0)
      {
        // The wait comes only before a retry, never before the first try.
        TimeUnit.SECONDS.sleep(waitSeconds);
      }
      try
      {
        streamAPI.describe().allStreams().get(connectionTimeoutSeconds, TimeUnit.SECONDS);
        return Optional.of(streamAPI);
      }
      catch (InterruptedException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        // try again
      }
    }
    return Optional.empty();
  }
}
