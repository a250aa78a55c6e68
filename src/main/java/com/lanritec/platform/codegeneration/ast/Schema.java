package com.lanritec.platform.codegeneration.ast;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Indicates that the class is a part of the parser configuration schema. Fields of such a class whose type is a
 * {@link ValueLocation} are initialized from the property of the same name.
 * </p>
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Schema {

}
