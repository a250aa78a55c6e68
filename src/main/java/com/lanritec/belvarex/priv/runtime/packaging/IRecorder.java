/*
 * Records values of type T one at a time and returns the collected records as a single value of
 * type V; clear empties the recorded values.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Generic Recorder
 *
 */
public interface IRecorder<T, V> {

	public static final String VERSION = ModuleVersion
			.register("$Id: IRecorder.java 0 2019-10-10 14:59:49Z - $");

	public void record(T value);
	public void clear();
	public V getRecords();
}
