package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * API for the information associated with an expanded importable file.
 *
 */
public interface ImportableInfo
{
	/**
	 * The module registers its version string with ModuleVersion when the interface is first
	 * initialized.
	 */
	static final String VERSION = ModuleVersion.register ("$Id: ImportableInfo.java 111861 2014-11-05 20:08:56Z JohnDoe $");

	/**
	 * These are the keys that getInfoMap may carry for a code set importable.
	 */
	static final String CODESET_NAME       = "Pega-Codeset-Name";
	static final String CODESET_VERSION    = "Pega-Codeset-Version";
	static final String JARS_TO_REMOVE     = "Pega-Jars-To-Remove";
	static final String CODESET_PATCH      = "Pega-Codeset-Patch";
	static final String CODESET_ISPATCH    = "Pega-Codeset-IsPatch";
	static final String CODESET_DEFAULT    = "CodeSet-Default";

	// supported archive types
	static final int ARCHIVE_TYPE_PAR               = 0;
	/**
	 * The type codes leave a gap between 4 and 11, so a new type cannot be assumed to follow the
	 * last one in sequence.
	 */
	static final int ARCHIVE_TYPE_CAR               = 1;
	static final int ARCHIVE_TYPE_APP_BUNDLE        = 2;
	static final int ARCHIVE_TYPE_DL                = 3;
	static final int ARCHIVE_TYPE_SAR               = 4;
	/**
	 * The JAR variants are numbered from 11 and are separate from the archive types numbered 0 to
	 * 4.
	 */
	static final int ARCHIVE_TYPE_JAR_SIGNED        = 11;
	static final int ARCHIVE_TYPE_JAR_FORCE_EXTRACT = 12;
	static final int ARCHIVE_TYPE_JAR_EXPLODED      = 13;
	static final int ARCHIVE_TYPE_PAGE_KEEPER       = 14;

	/**
	 * This is the description that getImportableTypeDesc returns for ARCHIVE_TYPE_PAR.
	 */
	static final String ARCHIVE_TYPE_PAR_DESC = "PegaArchive";

	static final String ARCHIVE_TYPE_CAR_DESC = "CodeArchive";

	static final String ARCHIVE_TYPE_SAR_DESC = "SchemaArchive";

	static final String ARCHIVE_TYPE_APP_BUNDLE_DESC = "ApplicationBundle";

	static final String ARCHIVE_TYPE_DL_DESC  = "DL";

	/**
	 * This is the description used for any type code that has no description of its own.
	 */
	static final String ARCHIVE_TYPE_UNKNOWN_DESC = "UNKNOWN";

	static final String ARCHIVE_TYPE_PAGE_KEEPER_DESC   = "PageKeeperArchive";

	// special attribute names to look for in manifest
	static final String MANIFEST_ENTRY_OPERATOR = "Operator";
	static final String MANIFEST_ENTRY_CREATE_DATE = "Product-Creation-Date";
	static final String MANIFEST_ENTRY_NAME = "Name";
	static final String MANIFEST_ENTRY_HOTFIX_PACKAGE_DATE = "PackageDate";
	/**
	 * This is the pattern for parsing the PackageDate manifest entry, for example "2015-03-01
	 * 14.30 GMT". Hours and minutes are separated by a dot, not a colon.
	 */
	static final String HOTFIX_PACKAGE_DATE_FORMAT = "yyyy-MM-dd HH.mm z";
	
	/**
	 * Gets the product creation date/time, which is
	 * the date/time that the importable was created.
	 */
	public String	getProductCreateDate();

	/**
	 * Gets the attributes associated with the importable, using
	 * attribute name as key, and attribute value as map value.
	 * Note that the value may be null.
	 * @return info map for this importable.
	 * @exception none.
	 */ 
	public Map<String, String>	getInfoMap();

	/**
	 * Gets the archive type that is associated with the
	 * concrete subclass
	 */
	public int	getImportableType();

	/**
	 * Gets the archive sub type that is associated with the
	 * concrete subclass.
	 */
	public int	getSubType();

	/**
	 * Gets the archive type description that is associated with the
	 * concrete subclass
	 */
	public String	getImportableTypeDesc();

}
