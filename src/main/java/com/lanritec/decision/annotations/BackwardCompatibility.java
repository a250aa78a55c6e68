/*
 * Marker annotation naming the release an element is kept for; with CLASS retention it is recorded
 * in class files but cannot be read by reflection at runtime.
 */
package com.lanritec.decision.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an element that is kept only for backward compatibility with the given release.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface BackwardCompatibility {

	/**
	 * The releases that elements are kept for.
	 */
	enum RELEASE {
		PRPC_7_1_7,
		PRPC_8_2
	}

	/**
	 * @return the release the element is kept for
	 */
	RELEASE release();
}
