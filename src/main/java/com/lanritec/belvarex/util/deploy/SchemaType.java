/*
 * Declares four schema kinds as enum constants with no behaviour.
 */
package com.lanritec.belvarex.util.deploy;

public enum SchemaType {
	RULES, DATA, CUSTOMERDATA, PEGAIH;
	private static final String VERSION = "$Id$";
}
