/*
 * Registers a subscriber against an existing subscription on the caller's thread. The subscription
 * named in the request is looked up first. A Custom starting strategy is refused when that
 * subscription is Persistent. Otherwise metadata built from the whole request is saved and the
 * repository's id is returned. Both rejections come back as exceptionally completed futures.
 */
package com.lanritec.fnx.stream.spi.impl.processor.create;

import static com.lanritec.fnx.stream.spi.ExceptionType.SUBSCRIBER_CUSTOM_STRATEGY_WITH_PERSISTENT_SUBSCRIPTION;
import static com.lanritec.fnx.stream.spi.ExceptionType.UNKNOWN_SUBSCRIPTION;
import static com.lanritec.fnx.stream.spi.model.StartingStrategy.Custom;
import static com.lanritec.fnx.stream.spi.model.SubscriptionModel.Persistent;
import static com.lanritec.fnx.stream.spi.util.CompletableFutureUtils.completeExceptionally;

import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.processor.RequestProcessor;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriberMetadata;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriptionSettings;
import com.lanritec.fnx.stream.spi.request.CreateSubscriberRequest;
import com.lanritec.fnx.stream.spi.response.CreateSubscriberResponse;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class CreateSubscriberRequestProcessor implements RequestProcessor<CreateSubscriberRequest, CreateSubscriberResponse>
{
    private final Repository<SubscriptionSettings> subscriptionRepository;
    private final Repository<SubscriberMetadata> subscriberRepository;

    public CreateSubscriberRequestProcessor(Repository<SubscriptionSettings> subscriptionRepository,
        Repository<SubscriberMetadata> subscriberRepository)
    {
        this.subscriptionRepository = subscriptionRepository;
        this.subscriberRepository = subscriberRepository;
    }

    @Override
    public CompletableFuture<CreateSubscriberResponse> execute(CreateSubscriberRequest request)
    {
        // Exceptions raised by this lookup or by the later save are not caught here, so they reach
        // the caller as thrown exceptions rather than through the future.
        Optional<SubscriptionSettings> optionalSubscription = subscriptionRepository.get(request.getSubscriptionName());
        if (!optionalSubscription.isPresent())
        {
            return completeExceptionally(new StreamServiceException(
                UNKNOWN_SUBSCRIPTION));
        }

        // Custom stays allowed for any other subscription model, and every other starting strategy
        // is allowed with Persistent.
        if (request.getStartingStrategy() == Custom && optionalSubscription.get().getSubscriptionModel() == Persistent)
        {
            return completeExceptionally(new StreamServiceException(SUBSCRIBER_CUSTOM_STRATEGY_WITH_PERSISTENT_SUBSCRIPTION));
        }

        // SubscriberMetadata receives the whole request. The repository produces the id, and
        // nothing here checks whether the same subscriber already exists.
        String subscriberId = subscriberRepository.save(new SubscriberMetadata(request));
        return CompletableFuture.completedFuture(new CreateSubscriberResponse(subscriberId));
    }
}
