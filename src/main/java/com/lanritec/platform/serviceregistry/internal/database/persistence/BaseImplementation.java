/*
 * A Guice binding qualifier, kept at runtime and allowed only on parameters, that selects a
 * separately bound instance of an injected type.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface BaseImplementation {
}
