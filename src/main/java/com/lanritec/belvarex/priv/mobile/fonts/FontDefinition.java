package com.lanritec.belvarex.priv.mobile.fonts;

/**
 * Defines object represents mobile font definition. <br/>
 * <br/>
 */
public class FontDefinition {
	public final static String VERSION = "$Id: FontDefinition.java 0 2019-10-10 14:59:47Z - $";

	/**
	 * Family name for font
	 */
	private final String familyName;

	/**
	 * Font RuleSet name and version
	 */
	private final String insHandle;

	/**
	 * Font file name including extension
	 */
	private final String filename;

	/**
	 * Create instance with particular parameters
	 *
	 * @param familyName
	 * @param insHandle
	 * @param filename
	 */
	public FontDefinition(String familyName, String insHandle, String filename) {
		// All three fields are stored as given, with no null or format check; callers must supply
		// usable values.
		this.familyName = familyName;
		this.insHandle = insHandle;
		this.filename = filename;
	}

	/**
	 * The getters return the constructor values unchanged, and the final fields never change after
	 * construction.
	 */
	public String getFamilyName() {
		return familyName;
	}

	public String getInsHandle() {
		return insHandle;
	}

	public String getFilename() {
		return filename;
	}
}
