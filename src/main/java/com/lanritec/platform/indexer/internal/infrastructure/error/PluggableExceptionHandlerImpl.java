/*
 * Routes each handled exception to one consumer chosen by its runtime class, after passing it
 * through a chain of middleware ordered by ascending priority. It then posts an
 * ExceptionCapturedEvent on the event bus. Consumer lookup walks from the exception's class up its
 * superclasses and falls back to the default consumer. Each middleware receives a Runnable that
 * continues the chain, so a middleware decides whether and when the later middleware and the
 * consumer run.
 */
package com.lanritec.platform.indexer.internal.infrastructure.error;

import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.error.DefaultConsumer;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionCapturedEvent;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionConsumer;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionMiddleware;
import com.lanritec.platform.indexer.infrastructure.error.PluggableExceptionHandler;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class PluggableExceptionHandlerImpl implements PluggableExceptionHandler {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<Class<?>, ExceptionConsumer<?>> consumers;
  private final List<ExceptionMiddleware> orderedMiddleware;
  private final ExceptionConsumer<Exception> defaultConsumer;
  private final EventBus eventBus;

  @Inject
  public PluggableExceptionHandlerImpl(
      Set<ExceptionConsumer<?>> exceptionConsumers,
      Set<ExceptionMiddleware> middleware,
      @DefaultConsumer ExceptionConsumer<Exception> defaultConsumer,
      EventBus eventBus) {
    // Keys are whatever each consumer's getExceptionType returns; findConsumer matches these keys
    // by exact class only.
    consumers = Mappers.map(exceptionConsumers, ExceptionConsumer::getExceptionType);
    // Lower priority values run first; the order is fixed once here and reused by every handle
    // call.
    orderedMiddleware = middleware.stream()
        .sorted(Comparator.comparingInt(ExceptionMiddleware::getPriority))
        .collect(Collectors.toList());
    this.defaultConsumer = defaultConsumer;
    this.eventBus = Objects.requireNonNull(eventBus);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void handle(Exception exception, ExceptionContext exceptionContext) {
    try {
      ExceptionConsumer<Exception> consumer = (ExceptionConsumer<Exception>) findConsumer(exception);
      runAllMiddleware(exception, exceptionContext, consumer);
    } finally {
      // Posting in finally means the event goes out even when middleware or the consumer throws;
      // the exception still propagates after the post.
      eventBus.post(new ExceptionCapturedEvent(exception));
    }
  }

  private <E extends Exception> void runAllMiddleware(
      E exception, ExceptionContext exceptionContext, ExceptionConsumer<E> consumer) {
    // A new iterator per handle call keeps separate calls independent, while all runners built
    // within one call advance this same iterator.
    final Iterator<ExceptionMiddleware> iterator = orderedMiddleware.iterator();
    final Runnable runner = createRunner(exception, exceptionContext, consumer, iterator);
    runner.run();
  }

  private <E extends Exception> Runnable createRunner(
      E exception,
      ExceptionContext exceptionContext,
      ExceptionConsumer<E> consumer,
      Iterator<ExceptionMiddleware> iterator) {
    // The continuation for the next middleware is created only when this lambda runs. For example,
    // with middleware A (priority 1) and B (priority 5), A runs first with a runner for B, and B
    // runs with a runner that calls the consumer.
    if (iterator.hasNext()) {
      final ExceptionMiddleware middleware = iterator.next();
      return () ->
          middleware.process(
              exception, exceptionContext, consumer, createRunner(exception, exceptionContext, consumer, iterator));
    } else {
      return () -> consumer.handle(exception, exceptionContext);
    }
  }

  @SuppressWarnings("unchecked")
  private <E extends Exception> ExceptionConsumer<? super E> findConsumer(E exception) {
    // For example, with only an IOException consumer registered, a FileNotFoundException checks
    // its own class, then finds IOException. Interfaces are never checked, and the loop ends after
    // Object, whose superclass is null.
    for (
        Class<?> exceptionType = exception.getClass();
        exceptionType != null;
        exceptionType = exceptionType.getSuperclass()
    ) {
      ExceptionConsumer<?> consumer = consumers.get(exceptionType);
      if (null != consumer) {
        return (ExceptionConsumer<? super E>) consumer;
      }
    }
    return defaultConsumer;
  }
}
