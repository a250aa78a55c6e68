package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Compares clipboard pages and filters their properties by ignore maps, white lists and black
 * lists.
 */
public interface PegaCompareTools {

	public static final String VERSION = ModuleVersion.register("$Id: PegaCompareTools.java 174397 2016-02-04 19:41:09Z devuser1 $");

    /**
     * Compares a before page (left) against an after page (right), with no options string.
     */
    Difference compareClipboardPages(ClipboardPage aLHSObject, ClipboardPage aRHSObject);


	/**
	 * Compares two Clipboard Pages.
	 * @param aLHSObject - The before page
	 * @param aRHSObject - The after page
	 * @param aOptions - Compare options
	 * @deprecated 
	 * @return Difference resulting from the compare.
	 */
	@Deprecated
	Difference compareClipboardPages(ClipboardPage aLHSObject, ClipboardPage aRHSObject, String aOptions);


	/**
	 * Applies the passed in ignore map to a page.
	 * @param aPage - Page to apply ignore map to.
	 * @param aIgnoreMap - Ignore map to apply to page.
	 */
	void applyIgnoreMap(ClipboardPage aPage, String aIgnoreMap);


	/**
	 * Applies a whitelist to a page
	 * @param aPage
	 * @param aWhiteList
	 */
	void applyWhiteList(ClipboardPage aPage, String aWhiteList);
	
	/**
	 * Sets the white list on the compare tools
	 * @param aWhiteList
	 */
	void setWhiteList(String aWhiteList);

	/**
	 * Sets the black list on the compare tools
	 * @param aBlackList
	 */
	void setBlackList(String aBlackList);


}
