/*
 * Creates subscriptions, publishers and streams by turning each call into an SPI request and
 * mapping the asynchronous response into a client object or a flag. Subscription and Publisher
 * objects receive the same SPI instance this clause holds, so later calls on them go through it
 * too. The two subscription methods differ in model, and only the persistent one passes a
 * caller-given name.
 */
package com.lanritec.fnx.stream.api.clause;

import com.lanritec.fnx.stream.api.Publisher;
import com.lanritec.fnx.stream.api.Subscription;
import com.lanritec.fnx.stream.api.config.PublisherConfig;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.model.StreamConfig;
import com.lanritec.fnx.stream.spi.model.SubscriptionModel;
import com.lanritec.fnx.stream.spi.request.CreatePublisherRequest;
import com.lanritec.fnx.stream.spi.request.CreateStreamRequest;
import com.lanritec.fnx.stream.spi.request.CreateSubscriptionRequest;
import com.lanritec.fnx.stream.spi.response.CreateStreamResponse;

import java.util.concurrent.CompletableFuture;

public class CreateClause {

  private static final String COMPACTED_STREAM_PREFIX = "Compacted-";
  private final StreamSPI spi;

  public CreateClause(StreamSPI spi) {
    this.spi = spi;
  }

  public CompletableFuture<Subscription> persistentSubscription(String subscriptionName) {
    var request = new CreateSubscriptionRequest(subscriptionName, SubscriptionModel.Persistent);
    return subscribe(request);
  }

  public CompletableFuture<Subscription> transientSubscription() {
    var request = new CreateSubscriptionRequest(SubscriptionModel.Transient);
    return subscribe(request);
  }

  /**
   * The returned Subscription takes its name from the response, not the request, so a transient
   * subscription still gets the name the response reports, while its model comes from the request.
   */
  private CompletableFuture<Subscription> subscribe(CreateSubscriptionRequest request) {
    return spi.execute(request).thenApply(r -> new Subscription(spi, r.getName(), request.getSubscriptionModel()));
  }

  public CompletableFuture<Publisher> publisher(String publisherName, PublisherConfig publisherConfig) {
    var request =
        new CreatePublisherRequest(publisherName, publisherConfig.getStream(),
            publisherConfig.getDeliveryStrategy());
    // The publisher id and maximum request size both come from the SPI response.
    return spi.execute(request).thenApply(r -> new Publisher(spi, r.getPublisherId(), r.maxRequestSize()));
  }

  public CompletableFuture<Boolean> stream(String streamName, String category) {
    var compacted = false;

    // A stream is compacted only when its category starts with the case-sensitive prefix:
    // "Compacted-Orders" gives true, while "compacted-orders" or a null category gives false.
    if ((category != null) && (category.startsWith(COMPACTED_STREAM_PREFIX))) {
      compacted = true;
    }

    var request = new CreateStreamRequest(streamName, category,
        StreamConfig.getRetentionPeriod(category), StreamConfig.DEFAULT_SCALE, compacted);
    return spi.execute(request).thenApply(CreateStreamResponse::isCreated);
  }

}
