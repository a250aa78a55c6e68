/*
 * Guice binding annotation for constructor parameters; it selects which ExecutorService is
 * injected into Heartbeat to run each beat.
 */
package com.lanritec.platform.serviceregistry.internal.database.tasks;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface HeartbeatExecutor {
}
