package com.lanritec.platform.pegaconfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A record in a configuration source (eg: DSS "settings" PageList or some other configuration source).
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Config {
  /**
   * A setting name, maybe parameterized with curly braces, for example {thing}, which means: replace this setting name with the value
   * of the POJO member called "thing".
   */
  String name();
}
