/*
 * Runtime-retained injection qualifier, usable on parameters and methods, that marks the binding
 * of the default PropertyValueProvider.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.METHOD})
@Qualifier
public @interface DefaultPropertyValueProvider {
}
