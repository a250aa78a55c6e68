package com.lanritec.platform.pegaclass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the member of a POJO that holds the key of its Pega Class instance (for a Rule-Message,
 * the message's class and name), which the instance is looked up by.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassKey {
}
