package com.lanritec.belvarex.data.external.query;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the report definition's own Elasticsearch query phases (validation and execution
 * resolvers), which the engine module merges with the logical query service's phases.
 */
@BindingAnnotation
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LegacyElasticSearch
{
}
