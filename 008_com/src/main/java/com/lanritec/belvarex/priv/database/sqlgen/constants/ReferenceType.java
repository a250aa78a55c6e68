/*
 * Lists the kinds of element a query reference can point to; it carries no data and offers no
 * lookup beyond the built-in valueOf.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum ReferenceType {
	STANDARD,KLASS, ASSOCIATION, INDEX, LINK, PROPERTY, STREAM, FUNCTION, PARAMETER,LITERAL,SUBREPORT,SUBREPORT_DIRECT,NONE;
	private static final String VERSION = ModuleVersion.register("$Id: ReferenceType.java 161517 2015-11-04 06:47:18Z jdoe $");
}
