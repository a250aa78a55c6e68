package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a thread-aware persistence implementation which are used for the cases when PR Thread and Requestor are not available,
 * either they aren't yet associated with the thread that uses them or belongs to a different thread after background task will be launched.
 */
@BindingAnnotation
@Target({ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PrThreadAwareImplementation {
}
