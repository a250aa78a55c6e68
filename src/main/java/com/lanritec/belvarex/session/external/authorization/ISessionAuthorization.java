/*
 * Declares what a session exposes about authorization: personal ruleset data, available access
 * groups, requestor hash information, and the mapping from aliases to access groups with their
 * defaults.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.internal.priv.authorization.RequestorHashInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

public interface ISessionAuthorization
{
	public final static String VERSION = ModuleVersion.register( "$Id: ISessionAuthorization.java 76667 2013-12-20 09:32:15Z SamTaylor $" );

	public PersonalRuleSetData getPersonalRuleSetData();

	public List<String> getAvailableAccessGroups();

	public RequestorHashInformation getHashInfo();

	public boolean requiresQueueEvent(IPRThread aThread, List<String> newAliases);

	/**
	 * The first parameter is typed IPRThread even though it is named accessGroup, matching the
	 * thread argument of requiresQueueEvent.
	 */
	public void addNewAccessGroups(IPRThread accessGroup, List<String> newAliases, List<String> aAccessgroupList);

	public String getAccessgroupForAlias(String aliasName);

	public String getDefaultAlias();
	
	public String getDefaultAccessGroup();

}
