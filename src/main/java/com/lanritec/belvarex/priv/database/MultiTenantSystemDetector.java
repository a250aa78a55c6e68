/*
 * Declares a single no-argument boolean query, isMTSystem, and holds no state.
 */
package com.lanritec.belvarex.priv.database;

public interface MultiTenantSystemDetector {

	public boolean isMTSystem();
}
