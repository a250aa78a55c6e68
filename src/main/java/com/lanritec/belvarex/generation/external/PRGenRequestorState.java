/*
 * Extends requestor state with four pairs of switches. Each pair is a boolean setter and getter,
 * covering the insert, property, declarative and field-value Show Me options.
 */
package com.lanritec.belvarex.generation.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;

public interface PRGenRequestorState extends PRRequestorState {
    public static final String VERSION = ModuleVersion.register("$Id: PRGenRequestorState.java 28680 2012-06-04 11:39:03Z DevUserOne $");

	/**
	 * Every setter here returns a boolean instead of void, so callers can act on the result.
	 */
	boolean setShowMeInsertEnabled(boolean enabled);

	boolean setShowMePropertyEnabled(boolean enabled);

	boolean setShowMeDeclarativeEnabled(boolean enabled);

	boolean setShowMeFieldValueEnabled(boolean enabled);

	boolean isShowMeInsertEnabled();

	boolean isShowMePropertyEnabled();

	boolean isShowMeDeclarativeEnabled();

	boolean isShowMeFieldValueEnabled();
}
