/*
 * Declares read accessors for one mobile channel's settings: portal, access group, navigation
 * rule, offline data and native list data sources.
 */
package com.lanritec.belvarex.priv.runtime.mobile;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;

public interface IMobileChannelConfiguration {
	public String getPortalName();
	public String getAccessGroupName();
	public String getChannelId();
	/**
	 * Returns a boxed Boolean, as does isLegacyLayout, so a caller that unboxes a null result gets
	 * a NullPointerException.
	 */
	public Boolean isOfflineEnabled();
	public Boolean isLegacyLayout();
	public String getNavigationRuleClass();
	public String getNavigationRuleName();
	public ClipboardProperty getOfflineCases();
	public List<NativeListDataSource> getNativeListsDataSources();
	public String getOfflineTemplateKey();
	public ClipboardPage getPyOfflineData();
	public String getApplicationHandle();
}
