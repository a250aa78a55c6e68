package com.lanritec.belvarex.priv.runtime.mobile.navigation;

/**
 * A navigation rule parsed for the native mobile client, as INavigationManager.parseNavigation
 * returns it. No caller uses any operation of it yet.
 */
public interface INativeNavigation {
}
