package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * 
 * Method-signature contract for mapping COBOL data structures.
 *
 */
public interface MapCOBOLDataStructure {
	
	/**
	 * Getters for the encoding, justification and padding settings used when mapping COBOL
	 * structures.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: MapCOBOLDataStructure.java 0 2019-10-10 14:59:57Z - $");

	public abstract String getPyEncoding();

	public abstract String getPyGlobalJustification();

	public abstract String getPyPadCharacter();

	/**
	 * Returns the pad character's value, as distinct from getPyPadCharacter.
	 */
	public abstract String getPyPadCharacterValue();
	
	/**
	 * Returns the array list of COBOL parameter.
	 * @return the list of COBOL parameters
	 */
	public abstract ArrayList getPyCOBOLParameter();
}
