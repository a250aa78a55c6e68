/*
 * Declares the internal page operations that one page directory exposes to the code that manages
 * it and to other scopes. PageDirectoryHandle.getPageDirectoryInternal returns an implementation
 * for a given owner, and NodePageDir answers with itself for the node scope while sending every
 * other scope through its thread's handle. NodePageDir.clearAllPages relies on putPageInCurrentDir
 * to register the pxProcess page again after its user page handler has been cleared.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * "PageDirectoryInternal" provides a set of internal methods to page directory objects.
 * These methods are all to be used with care.
 *
 */
public interface PageDirectoryInternal {

	public static final String VERSION = ModuleVersion.register("$Id: PageDirectoryInternal.java 108471 2014-10-13 08:58:35Z UserDelta $");
	

	boolean userPageExistsInCurrentDir(String aName);

	boolean editableDPExistsInCurrentDir(String aName);
    
	ClipboardPage getUserPageInCurrentDir(String aName,
			boolean aCreateIfMissing);

	boolean removeUserPageInCurrentDir(String aName);

	String findNameInCurrentDir(ClipboardPage aPage);

	DeclarativePageConstantsAPI.Scope getScopeEnum();

	boolean isDeclarePageReadyInCurrentDir(DeclarativePageDefinition aDLD,
			ParameterPage aParameterPage);

	ClipboardPage findDataPageWithoutLoadingInCurrentDir(String aInstanceName, ParameterPage aParameterPage, DeclarativePageDefinition aDLD);

	/**
	 * The overload below takes the same arguments plus aListenerPresent, so implementations must
	 * keep both variants in step.
	 */
	boolean removeDeclarativePageInCurrentDir(String aKeyString,
			ParameterPage aParameterPage, DeclarativePageDefinition aDLD,
			boolean aIsRecursive);

	ClipboardPage findDataPageInCurrentDir(String aInstanceName,
			String aReadOnlyOrEditableString, ParameterPage aParameterPage,
			boolean aIsRecursive, DeclarativePageDefinition aDLD);

	String getDataPageInstanceNameInCurrentDir(DeclarativePageDefinition aDLD,
			String aReadOnlyOrEditableString, ParameterPage aParameterPage);

	/**
	 * NodePageDir calls this with false for isDatalessData when it restores its pxProcess page.
	 */
	void putPageInCurrentDir(ClipboardPage aPage, String aPageName,
			boolean isDatalessData);

	boolean removeDeclarativePageInCurrentDir(String aKeyString,
			ParameterPage aParameterPage, DeclarativePageDefinition aDLD,
			boolean aIsRecursive, boolean aListenerPresent);


}
