/*
 * Parses a type string into a Type; may throw UnresolvedTypeException.
 */
package com.lanritec.jtr;

public interface TypeFactory {

	static final String VERSION = "$Id: TypeFactory.java 181126 2016-03-10 20:52:18Z CaseyRivers $";

	public Type parse(String type) throws UnresolvedTypeException;

}
