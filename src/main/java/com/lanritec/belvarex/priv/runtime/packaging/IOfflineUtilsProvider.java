/*
 * Declares one method that supplies an IOfflineUtils instance.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

public interface IOfflineUtilsProvider {

	public IOfflineUtils provide();

}
