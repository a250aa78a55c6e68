/*
 * Packages a single utility-function rule, found by library and function name, as one offline
 * item. canProcess must run first: it checks the two names and opens the rule from the database
 * into functionPage. It returns false on a blank name, a null result or a DatabaseException.
 * packageComponent then copies a fixed set of properties onto a temporary page in the rule's
 * class, serializes it to JSON and appends an Embed-OfflinePackedItem entry, keyed by getKey, to
 * the OfflinePackage page. Both clipboard pages are removed afterwards.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class FunctionPackager extends BaseComponentPackager {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String CATEGORY_FUNCTION = "function";

	private static final String CLASS_FUNCTION = "RULE-UTILITY-FUNCTION";

	/**
	 * Only these properties reach the packaged JSON; any that are absent from the rule page are
	 * skipped rather than written empty.
	 */
	private static final String[] COPYPROPS = { "pyFunctionName", "pyMethodName", "pyLibraryName", "pyParametersDefinition" };

	private String functionName;

	private String libraryName;

	/**
	 * Loaded by canProcess and kept afterwards, so a later canProcess on the same object returns
	 * true without opening the rule again.
	 */
	private ClipboardPage functionPage;

	/**
	 * Constructor for FunctionPackager
	 *
	 */
	public FunctionPackager(String functionName, String libraryName) {
		super();
		this.functionName = functionName;
		this.libraryName = libraryName;
	}

	@Override
	public void packageComponent() {
		// functionPage must already have been loaded by a successful canProcess; the temporary
		// copy is created in the rule's own class.
		ClipboardPage pageToPackage = getTools().createPage(functionPage.getString("pxObjClass"), "TempPageCopy");
		for (String propName : COPYPROPS) {
			ClipboardProperty propRef = functionPage.getIfPresent(propName);
			if (propRef != null) {
				pageToPackage.put(propRef);
			}
		}
		// Populate .pyOfflineItems() page
		ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
		offlineItemPage.putString("pyCategory", CATEGORY_FUNCTION);
		offlineItemPage.putString("pyData", pageToPackage.getJSON(false));
		offlineItemPage.putString("pyKey", getKey());
		offlineItemPage.putString("pyOperation", "add");
		offlineItemPage.putString("pyLibraryName", libraryName);
		// Append offlineItemPage to OfflinePackage page
		getTools().findPage("OfflinePackage").putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
		pageToPackage.removeFromClipboard();
		functionPage.removeFromClipboard();
	}



	/**
	 * This API is used get the key of the item getKey() LIBRARYNAME!FUNCTIONNAME
	 *
	 */
	@Override
	public String getKey() {
		// Example: library Math and function round give MATH!ROUND, so names that differ only in
		// case produce the same key.
		return (libraryName + "!" + functionName).toUpperCase();
	}

	/**
	 * This API is used get the key name. getKeyWithCategory function!LIBRARYNAME!FUNCTIONNAME
	 *
	 */
	@Override
	public String getKeyWithCategory() {
		return CATEGORY_FUNCTION + "!" + getKey();
	}


	@Override
	public boolean canProcess() {
		if (functionPage != null) {
			return true;
		}

		// A blank name would leave the lookup key below incomplete, so the rule is not opened at
		// all.
		if ((StringUtils.isBlank(libraryName) || StringUtils.isBlank(functionName))) {
			oLog.error("ENGINE API:Keys for opening function rule invalid[" + functionName + ", " + libraryName + "]");
			return false;
		}


		StringMap keyMap = new HashStringMap();
		keyMap.putString("pxObjClass", CLASS_FUNCTION);
		keyMap.putString("pyLibraryName", libraryName);
		keyMap.putString("pyFunctionName", functionName);

		try {
			// A null result from open is treated the same as a missing rule, and canProcess
			// returns false.
			functionPage = this.getTools().getDatabase().open(keyMap, false);
			if (functionPage != null) {
				return true;
			} else {
				return false;
			}
		} catch (DatabaseException e) {
			oLog.error("Function not found[" + functionName + ", " + libraryName + "]", e);
			return false;
		}

	}
}
