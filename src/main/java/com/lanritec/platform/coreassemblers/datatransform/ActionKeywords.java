/*
 * Plain enum of three constants with no fields or methods.
 */
package com.lanritec.platform.coreassemblers.datatransform;

public enum ActionKeywords {
	TOP,
	PRIMARY,
	PARENT
}
