/*
 * Value location whose value is a list of per-element locations.
 */
package com.lanritec.platform.codegeneration.ast;

import java.util.List;

public interface ListLocation<T> extends ValueLocation<List<ValueLocation<T>>> {

}
