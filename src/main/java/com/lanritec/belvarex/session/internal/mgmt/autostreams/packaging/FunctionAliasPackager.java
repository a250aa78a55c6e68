/*
 * Packages a function alias rule for offline use. canProcess opens the alias by class and purpose
 * unless it is already loaded. packageComponent then copies the function and library names into a
 * temporary page and hands that function to the package runtime when both names are present. It
 * appends an offline item holding the copy's JSON to "OfflinePackage" and removes both the copy
 * and the alias page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class FunctionAliasPackager extends BaseComponentPackager {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String CATEGORY_FUNCTIONALIAS = "functionalias";
	private static final String CLASS_FUNCTIONALIAS = "RULE-ALIAS-FUNCTION";
	private static final String[] COPYPROPS = { "pyFunctionName", "pyLibraryName" };
	private String className;
	private String functionAliasName;
	/**
	 * Set by canProcess and removed from the clipboard at the end of packageComponent, so each
	 * instance packages once.
	 */
	private ClipboardPage functionAliasPage;

	public FunctionAliasPackager(String className, String functionAliasName) {
		this.className = className;
		this.functionAliasName = functionAliasName;
	}

	@Override
	public void packageComponent() {
		ClipboardPage pageToPackage = getTools().createPage(functionAliasPage.getString("pxObjClass"), "TempPageCopy");
		for (String propName : COPYPROPS) {
			ClipboardProperty propRef = functionAliasPage.getIfPresent(propName);
			if (propRef != null)
				pageToPackage.put(propRef);
		}

		String pyFunctionName = functionAliasPage.getStringIfPresent("pyFunctionName");
		String pyLibraryName = functionAliasPage.getStringIfPresent("pyLibraryName");
		// The function is packaged only when both its name and its library are non-blank.
		if ((!StringUtils.isBlank(pyFunctionName)) && (!StringUtils.isBlank(pyLibraryName))) {
			getPackageRuntime().packageFunction(pyFunctionName, pyLibraryName);
		}

		ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
		offlineItemPage.putString("pyCategory", "functionalias");
		offlineItemPage.putString("pyData", pageToPackage.getJSON(false));
		offlineItemPage.putString("pyKey", getKey());
		offlineItemPage.putString("pyOperation", "add");
		// The item records the alias's class alongside its key.
		offlineItemPage.putString("pyClassName", this.className);

		ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
		offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);

		pageToPackage.removeFromClipboard();
		functionAliasPage.removeFromClipboard();
	}

	@Override
	public String getKey() {
		// Example: class "Work-" and alias "Format" give "WORK-!FORMAT".
		return (this.className + "!" + this.functionAliasName).toUpperCase();
	}

	@Override
	public String getKeyWithCategory() {
		return "functionalias!" + getKey();
	}

	@Override
	public boolean canProcess() {
		// A loaded page is accepted as is; otherwise the alias is opened with the alias name as
		// pyPurpose, and a database error, a null result or blank keys all return false.
		if (functionAliasPage != null) {
			return true;
		}
		if ((!StringUtils.isBlank(this.className)) && (!StringUtils.isBlank(this.functionAliasName))) {
			StringMap keyMap = new HashStringMap();
			keyMap.putString("pxObjClass", "RULE-ALIAS-FUNCTION");
			keyMap.putString("pyClassName", this.className);
			keyMap.putString("pyPurpose", this.functionAliasName);
			try {
				this.functionAliasPage = getTools().getDatabase().open(keyMap, false);
			} catch (DatabaseException e) {
				oLog.error("Function alias not found[" + this.functionAliasName + ", " + this.className + "]");

				return false;
			}

			return this.functionAliasPage != null;
		}
		oLog.error("ENGINE API:Keys for opening function alias rule invalid[" + this.functionAliasName + ", " + this.className + "]");

		return false;
	}
}
