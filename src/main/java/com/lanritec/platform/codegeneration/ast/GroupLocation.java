/*
 * Value location whose value maps string keys to per-entry locations.
 */
package com.lanritec.platform.codegeneration.ast;

import java.util.Map;

public interface GroupLocation<T> extends ValueLocation<Map<String, ValueLocation<T>>> {

}
