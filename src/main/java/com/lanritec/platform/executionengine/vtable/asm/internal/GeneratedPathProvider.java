/*
 * Abstracts where generated Java sources and compiled classes are written.
 */
package com.lanritec.platform.executionengine.vtable.asm.internal;

public interface GeneratedPathProvider {

  String getGeneratedJavaPath();

  String getGeneratedClassesPath();
}
