/*
 * Builds clipboard pages for restoring components: code entries, instance pages, removed code,
 * staged instances and hotfix staging product records. Every builder but the hotfix one takes an
 * int mode and at least one Date, and the instance and staged-instance builders start from an
 * existing page passed in.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;

public abstract interface RestorableComponentFactory 
{
	static final String VERSION = ModuleVersion.register("$Id: RestorableComponentFactory.java 164046 2015-11-18 11:49:19Z JohnDoe $");

	ClipboardPage  getRestorableCodePage(String insName, String replaceName, String ruleSetName, Date date, Date saveDateTime, int mode);

	ClipboardPage  getRestorablePRPCInstancePage(ClipboardPage  page, String insName, String replaceName, Date saveDate, int mode);

	ClipboardPage  getRestorableRemovedCodePage(String insName, 
			String replaceName, String ruleSetName, Date date, 
			String keyVal, 
			String operator, String product, String version, Date removedDate, int mode, byte[] contentObjBytes, int contentObjSize);

	ClipboardPage  getRestorableStagedInstancePage(ClipboardPage  page, String insName, Date date, int mode);

	/**
	 * Unlike the other builders, takes every value, the removed date included, as a String and
	 * takes no mode.
	 */
	ClipboardPage  getHotFixStagingProductPage(String operator, String product, String version, String removedDate, String manifestName, String manifestPackageDate, String hotfixRuleSets, String hotfixRuleSetsVersions);

}
