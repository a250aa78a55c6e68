package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * The type of a prefix used in the ReportDefinition.
 * 
 * 
 */
public enum PrefixType {
	KLASS, INDEX, ASSOCIATION, SUBREPORT, LINK;
	private static final String VERSION = ModuleVersion.register("$Id: PrefixType.java 88335 2014-05-02 06:08:57Z bjones $");
}
