/*
 * An action-category component whose constructor starts an empty format set, so hasUsedFormats
 * reports false until formats are added, and which answers true to isAction while inheriting all
 * usage tracking.
 */
package com.lanritec.belvarex.priv.ui.componentusage.component;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;

import java.util.HashSet;

public class Action extends BaseProcessor {
	public static final String VERSION = ModuleVersion.register("$Id: Action.java 0 2019-10-10 14:59:51Z - " + "$");
	private static final LogHelper oLog = new LogHelper(Action.class);

	public Action(String name) {
		super(name, ComponentStore.ComponentCategory.ACTION);
		cssFormats = new HashSet<String>(1);
	}

	public boolean isAction() {
		return true;
	}

}
