/*
 * A Runnable whose run may throw the checked exception X, so callers can pass lambdas that throw
 * it without wrapping.
 */
package com.lanritec.belvarex.deploy.internal.util;

/**
 * A piece of work that may throw a checked exception of one type, as MoveLog times it.
 *
 * @param <X> the exception the work may throw
 */
@FunctionalInterface
public interface ThrowingRunnable<X extends Exception>
{
    void run() throws X;
}
