/*
 * Extends IDataModel with action registration for multi-document and single-document portals,
 * pages, dynamic container documents, associated references and harnesses.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public interface IDynamicContainerDataModel extends IDataModel {

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IDynamicContainerDataModel.java 0 2019-10-10 14:59:49Z - $");

	public void registerStaticHarness(String aHarnessName, String aActionMode,
			String aInterfaceFlag);

	/**
	 * Async comes first and thread name second here, the reverse of registerDataModelActions, so
	 * check the order when calling both.
	 */
	public void registerActionsForMultiDocPortals(boolean aIsAsync,
			boolean aIncludeThreadName);

	public void registerActionsForSingleDocPortals(boolean aIsAsync);

	public void registerActionsForPage(boolean aIsAsync);

	public void registerActionsForDCDocument(boolean aIncludes,
			boolean aIsAsync);

	public void registerAssociatedAction(ClipboardProperty aReference,
			boolean aSingleDoc, boolean aIsAsync);

	public void registerHarnessActions();

	public boolean shouldSkipWorkAreaInDCSPA();

}
