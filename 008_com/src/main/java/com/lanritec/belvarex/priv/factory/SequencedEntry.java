/*
 * Marks MostRecentlyUsedEntry types as sequenced without adding any methods beyond registering its
 * version.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface SequencedEntry extends MostRecentlyUsedEntry
{
	final String VERSION = ModuleVersion.register("$Id: SequencedEntry.java 44117 2013-01-18 20:36:40Z RayFuller $");
}
