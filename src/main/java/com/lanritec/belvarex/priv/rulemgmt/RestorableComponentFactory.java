/*
 * Declares factory methods that each build a ClipboardPage from identifying strings, dates and
 * version numbers. They cover rule code, instance records, removed code entries, staged instances
 * and staging products. Two of the methods also take a parent page, and the removed-code method
 * takes a raw byte array along with integer state and flags.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;

public interface RestorableComponentFactory
{
	public static final String COPYRIGHT = "Copyright (c) 2014  Example Software Inc.";
	public static final String VERSION = ModuleVersion
			.register("$Id: RestorableComponentFactory.java 0 2019-10-10 14:59:48Z - $");

	public ClipboardPage getRestorableCodePage(String ruleType, String insName, String rulesetName,
			Date removalDate, Date modifiedDate, int rulesetVersion);

	/**
	 * Unlike getRestorableCodePage, this method receives a parent page and a record identifier,
	 * and it takes no modified date.
	 */
	public ClipboardPage getRestorablePRPCInstancePage(ClipboardPage parentPage, String recordIdentifier,
			String insName, Date removalDate, int rulesetVersion);

	/**
	 * Takes the entry's contents as dataBytes, together with integer state and flags values.
	 */
	public ClipboardPage getRestorableRemovedCodePage(String jar, String className, String packageName,
			Date lastModified, String sha, String moduleversion, String codeSetName, String codeSetVersion,
			Date patchDate, int state, byte[] dataBytes, int flags);
	
	/**
	 * Takes the same inputs as getRestorablePRPCInstancePage except for the record identifier.
	 */
	public ClipboardPage getRestorableStagedInstancePage(ClipboardPage parentPage,
			String insName, Date removalDate, int rulesetVersion);
	
	public ClipboardPage getHotFixStagingProductPage(String className, String startVersion, String targetVersion, String stagingProductName, String packageProductName, String recordType,
			String userNameForSave, String supportUserName);

}
