package com.lanritec.platform.indexer.infrastructure.error;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * Annotation for retrieving the {@link ExceptionConsumer} which handled all types
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.PARAMETER)
@Qualifier
public @interface DefaultConsumer {
}
