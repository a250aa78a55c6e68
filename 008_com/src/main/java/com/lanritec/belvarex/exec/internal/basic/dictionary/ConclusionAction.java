/*
 * Declares a single callback that takes a conclusion of type T and returns a result of type R.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

public interface ConclusionAction<R, T extends Conclusion> {
	public static final String VERSION = ModuleVersion.register("$Id$");

	public R action(T conclusion);
}
