package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.TimeUnit;

/**
 * This class provides functionality for retrying an operation until it succeeds.
 * Once the operation {@link RetryableOperation} succeeds return the response of this operation else return an absent result and logs the failure.
 *
 */
public class RetryOperation {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");


  /**
   * Upper bounds checked in execute: at most 3 attempts and at most 5000 ms sleep between them.
   */
  private static final long MAX_RETRIES = 3;
  private static final long MAX_SLEEP = 5000;


  /**
   * This is an interface for an operation  that can be retried.
   * @param <T> type of the operation result
   */
  public interface RetryableOperation<T> {

    T execute();
    String getOperation();
  }


  /*
   *  Retries a given operation 'retries' number of times
   *  Will sleep for 'sleepIntervalMillis' between each retry
   */

  public static <T> Optional<T> execute(RetryableOperation<T> operation, long retries, long sleepIntervalMillis) {

    // Both arguments must be in range or IllegalArgumentException is thrown before any attempt;
    // for example retries 4 or sleep 0 are rejected.
    Preconditions.checkArgument(retries > 0 && retries <= MAX_RETRIES, "Number of retries should be a positive number or less than " + MAX_RETRIES);
    Preconditions.checkArgument(sleepIntervalMillis > 0 && sleepIntervalMillis <= MAX_SLEEP, "Sleep interval should be positive or less than " + MAX_SLEEP);

    long retry = 0;
    Optional<T> result = Optional.absent();

    // retries counts total attempts, not extra ones: with retries 3 the operation runs at most
    // three times and sleeps after each failure, including the last.
    while (retry < retries){

      try {

        T operationResult = operation.execute();

        // A null result counts as success and stops retrying, yet returns absent, the same as when
        // every attempt failed.
        result = operationResult != null? Optional.of(operationResult) : Optional.<T>absent();
        break; // If we get here, the operation was successful and no need to retry anymore


      } catch (Throwable e) {

        oLog.error( " Failed to perform operation '" + operation.getOperation() +"; with error " + e.getMessage() + ". Retrying Operation ", e );
        // Interruption does not cut the wait short; the interrupt status is restored after the
        // sleep completes.
        Uninterruptibles.sleepUninterruptibly(sleepIntervalMillis, TimeUnit.MILLISECONDS);
        retry++;

      }


    }

    return result;

  }

}
