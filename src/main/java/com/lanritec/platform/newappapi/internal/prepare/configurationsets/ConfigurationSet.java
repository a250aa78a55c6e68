package com.lanritec.platform.newappapi.internal.prepare.configurationsets;

/**
 * A set of settings that ConfigurationSetFactory makes for a prepare object. No caller in any part
 * reads a member of it, so it declares none.
 */
public interface ConfigurationSet {
}
