/*
 * Creates a subscription after validating its model and name. Persistent subscriptions must be
 * named and are stored under that name with saveIfAbsent, whose result becomes the response flag.
 * Transient subscriptions must be unnamed, get a name from the repository, and are always reported
 * as new. StreamServiceExceptions from validation or storage come back as an exceptionally
 * completed future.
 */
package com.lanritec.fnx.stream.spi.impl.processor.create;

import static com.lanritec.fnx.stream.spi.ExceptionType.INVALID_SUBSCRIPTION_NAME;
import static com.lanritec.fnx.stream.spi.ExceptionType.INVALID_SUBSCRIPTION_NAME_LENGTH;
import static com.lanritec.fnx.stream.spi.ExceptionType.SUBSCRIPTION_MUST_HAVE_MODEL;
import static com.lanritec.fnx.stream.spi.ExceptionType.SUBSCRIPTION_MUST_HAVE_NAME;
import static com.lanritec.fnx.stream.spi.ExceptionType.TRANSIENT_SUBSCRIPTION_CANNOT_HAVE_NAME;
import static com.lanritec.fnx.stream.spi.util.CompletableFutureUtils.completeExceptionally;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.Repository;
import com.lanritec.fnx.stream.spi.impl.processor.RequestProcessor;
import com.lanritec.fnx.stream.spi.impl.subscription.SubscriptionSettings;
import com.lanritec.fnx.stream.spi.model.SubscriptionModel;
import com.lanritec.fnx.stream.spi.request.CreateSubscriptionRequest;
import com.lanritec.fnx.stream.spi.response.CreateSubscriptionResponse;

import java.util.concurrent.CompletableFuture;

public class CreateSubscriptionRequestProcessor implements RequestProcessor<CreateSubscriptionRequest, CreateSubscriptionResponse>
{
    /**
     * Only ASCII letters, digits and underscore are allowed. The * also matches an empty string.
     */
    private static final String SUBSCRIPTION_NAME_REGEX = "^[a-zA-Z0-9_]*$";
    /**
     * Length is checked before the pattern, so a 201-character name with bad characters reports
     * the length error.
     */
    private static final int SUBSCRIPTION_NAME_MAX_LENGTH = 200;
    private final Repository<SubscriptionSettings> subscriptionRepository;

    public CreateSubscriptionRequestProcessor(Repository<SubscriptionSettings> subscriptionRepository)
    {
        this.subscriptionRepository = subscriptionRepository;
    }

    @Override
    public CompletableFuture<CreateSubscriptionResponse> execute(CreateSubscriptionRequest request)
    {
        try
        {
            validateRequest(request);
            // For a transient subscription the name here is null or blank and is stored as is.
            // save then supplies the name used in the response.
            SubscriptionSettings subscriptionSettings =
                new SubscriptionSettings(request.getName(), request.getSubscriptionModel());
            CreateSubscriptionResponse response;
            if (SubscriptionModel.Persistent.equals(request.getSubscriptionModel()))
            {
                // The boolean returned by saveIfAbsent for the request name fills the flag that
                // the transient branch always sets to true.
                response = new CreateSubscriptionResponse(request.getName(),
                    subscriptionRepository.saveIfAbsent(request.getName(), subscriptionSettings));
            }
            else
            {
                String name = subscriptionRepository.save(subscriptionSettings);
                response = new CreateSubscriptionResponse(name, true);
            }
            return CompletableFuture.completedFuture(response);
        }
        catch (StreamServiceException e)
        {
            return completeExceptionally(e);
        }
    }
    private void validateRequest(CreateSubscriptionRequest request)
    {
        // The model is checked first, so the later checks never compare against a null model.
        if (request.getSubscriptionModel() == null)
        {
            throw new StreamServiceException(SUBSCRIPTION_MUST_HAVE_MODEL);
        }

        if (SubscriptionModel.Persistent.equals(request.getSubscriptionModel()) && isBlank(request.getName()))
        {
            throw new StreamServiceException(SUBSCRIPTION_MUST_HAVE_NAME);
        }

        // For example, a transient request named "orders" fails here. One named "   " passes here
        // but then fails the pattern check, because spaces are not allowed.
        if (SubscriptionModel.Transient.equals(request.getSubscriptionModel()) && !isBlank(request.getName()))
        {
            throw new StreamServiceException(TRANSIENT_SUBSCRIPTION_CANNOT_HAVE_NAME);
        }

        // A 200-character name passes and a 201-character name fails. The limit is passed along
        // with the error.
        if (request.getName() != null && request.getName().length() > SUBSCRIPTION_NAME_MAX_LENGTH)
        {
            throw new StreamServiceException(INVALID_SUBSCRIPTION_NAME_LENGTH, SUBSCRIPTION_NAME_MAX_LENGTH);
        }

        if (request.getName() != null &&
            !request.getName().matches(SUBSCRIPTION_NAME_REGEX))
        {
            throw new StreamServiceException(INVALID_SUBSCRIPTION_NAME);
        }
    }
}
