/*
 * Binding qualifier for the Map<String, PulseTask> of service pulse tasks, allowed only on
 * parameters such as constructor arguments.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.module;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceTasks {
}
