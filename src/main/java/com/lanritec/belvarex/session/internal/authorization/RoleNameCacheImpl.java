/*
 * Caches AccessRole objects per tenant, role name and non-personal ruleset list. getRoleInfo
 * builds a key and returns the cached role, loading it first from the database through a rule open
 * if it is absent; a loaded page becomes an AccessRole with its inheritance flag and dependent
 * roles. When the open finds nothing, a query lists the matching role rows in rulesets whose names
 * contain no "@" and logs each one. noteChange and pulseChange drop every entry for the changed
 * role and clear basicRolesInfoMap, while clearCache empties roleInfoMap only.
 */
package com.lanritec.belvarex.session.internal.authorization;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.AccessRole;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IRoleNameCache;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RoleNameCacheImpl implements IRoleNameCache
{
	private static final LogHelper oLog = new LogHelper( RoleNameCacheImpl.class );

	/**
	 * Keyed by getKey strings such as "T1:ADMIN:H9", holding AccessRole values.
	 */
	private ConcurrentHashMap roleInfoMap = new ConcurrentHashMap();

	private static final String KEY_DELIMITER = ":";
	private static final String BOOTSTRAP_ROLE = "BelvaRex:System-Bootstrap";

	private ConcurrentHashMap basicRolesInfoMap = new ConcurrentHashMap();

	@Override
	public AccessRole getRoleInfo(PRThread prThread, String roleName)
	{
		// The bootstrap role and calls without a thread get a new AccessRole(roleName, false) that
		// is never cached.
		if(!BOOTSTRAP_ROLE.equals(roleName) && prThread != null)
		{
			String key = getKey(prThread, roleName);
			if(roleInfoMap.containsKey(key))
				return (AccessRole)roleInfoMap.get(key);
			else if(roleInfoMap.get(key) == null)
			{
				oLog.debug("***********Key "+ key+" not found. So getting from DB for role :" + roleName);
				// After loading, the lookup below can still give null when the open found nothing
				// or threw, so callers may receive null.
				loadRole(prThread,roleName);
			}
			AccessRole roleInfo = (AccessRole)roleInfoMap.get(key);
			return roleInfo;
		}
		else
		{
			oLog.debug("prThread is null when looking for role " + roleName);
			return new AccessRole(roleName, false);
		}
	}

	/**
	 * function to load data role from db
	 * @param prThread
	 * @param roleName
	 */
	private void loadRole(PRThread prThread, String roleName){
		oLog.debug("Loading role from DB using Obj open #####  --->" + roleName);
		StringMap keys = new HashStringMap();
		keys.put("pyAccessRole", roleName);
		keys.put("pxObjClass", "Rule-Access-Role-Name");
		try {
			ClipboardPage rolePage = prThread.getDatabase().open(keys,false);
			if(rolePage != null){
				String key = getKey(prThread,roleName);
				AccessRole  aRole = createAccessRoleObjectFromClipboardPage(prThread,rolePage);
				oLog.debug("##### Loaded role from DB --->" + aRole.getRoleName());
				// putIfAbsent keeps an entry that another thread stored first for the same key.
				roleInfoMap.putIfAbsent(key, aRole);
			}else{
				oLog.debug("##### Unable to load role from DB  using DB open --->" + roleName);
				logAllRulesetsContainingRoleForDiagnosis(prThread,roleName);
			}
		} catch (DatabaseException ex) {
			oLog.error("Exception while getting role from DB-->"+roleName,ex);
		}
	}


	/**
	 * Logs every ruleset that contains the given role, for diagnosis
	 * @param prThread
	 * @param roleName
	 */
	private void logAllRulesetsContainingRoleForDiagnosis(PRThread prThread, String roleName) {
		ClipboardPage contentPage = prThread.createPage("Code-Pega-List", "TempPage");
		contentPage = prepareReportContentPage(prThread,roleName);
		try {
			if(contentPage != null){
				StringBuilder sql = createQueryToFetchRoles();
				// executeRDB fills pxResults on contentPage with one page per matching row.
				prThread.getDatabase().executeRDB(sql.toString(), contentPage );
				Iterator iter = contentPage.getProperty("pxResults").iterator();
				ClipboardPage rolePage = null;
				while(iter.hasNext())
				{
					rolePage = ((ClipboardProperty)iter.next()).getPageValue();
					oLog.error("Not found role name->"+rolePage.getString("pyRuleName")+" -- ruleSet->"+rolePage.getString("pyRuleSet") + "-- version->"+rolePage.getString("pyRuleSetVersion"));
				}
			}else
				oLog.error("content page is null");
		} catch (DatabaseException e) {
			oLog.error("Execption while fetching the role using executeRDB", e);
		}
	}


	/**
	 * function to prepare content page related to role query
	 * @param prThread
	 * @param roleName
	 * @return ClipboardPage
	 */
	private ClipboardPage prepareReportContentPage(PRThread prThread,String roleName) {
		ClipboardPage contentPage = prThread.createPage("Code-Pega-List", "TempPage");
		if (contentPage != null) {
			contentPage.putString(".pyUseProductionRuleSets","True");
			contentPage.putString(".pyMaxRecords", "0");
			contentPage.putString(".pyObjClass", "Rule-Access-Role-Name");
			contentPage.putString(".pyPreparedValues(1)", "Rule-Access-Role-Name");
			// Used with NOT LIKE in the query, this leaves out rulesets whose name contains "@".
			contentPage.putString(".pyPreparedValues(2)", "%@%");
			contentPage.putString(".pyPreparedValues(3)", roleName);
		}
		return contentPage;
	}

	private StringBuilder createQueryToFetchRoles()
	{
		StringBuilder sqlBuf = new StringBuilder();



		// The {TempPage.pyPreparedValues(n)} references read the values set by
		// prepareReportContentPage on the page named TempPage, so the page name and the value
		// order must stay in step.
		sqlBuf.append("select * ");
		sqlBuf.append(" from ");
		sqlBuf.append("{CLASS:Rule-Access-Role-Name}");
		sqlBuf.append(" where pxobjclass =");
		sqlBuf.append("{TempPage.pyPreparedValues(1)}");
		sqlBuf.append(" AND ");
		sqlBuf.append("pyRuleSet NOT LIKE ");
		sqlBuf.append("{TempPage.pyPreparedValues(2)}");
		sqlBuf.append(" AND ");
		sqlBuf.append("pyAccessRole =");
		sqlBuf.append("{TempPage.pyPreparedValues(3)}");

		return sqlBuf;
	}

	/**
	 * Create an object of <code>AccessRole</code> from a clipboard page
	 * @param aThread
	 * @param aRolePage
	 * @return the access role
	 */
	private AccessRole createAccessRoleObjectFromClipboardPage(PRThread aThread,ClipboardPage aRolePage)
	{
		String roleName = aRolePage.getString(".pyAccessRole");
		AccessRole aRole = new AccessRole(roleName);

		// set privilege inheritance setting
		String privInhSetting = aRolePage.getString(".pyInheritPrivileges");
		// Only "true" in any case enables inheritance; null or any other value gives false.
		aRole.setIsPrivilegeInheritanceEnabled("true".equalsIgnoreCase(privInhSetting));

		// add dependent roles
		ClipboardProperty dependents = aRolePage.getProperty(".pyDependentRoles");
		// The dependents flag and list are set only for a non-empty list, so a role without
		// dependents keeps the AccessRole defaults.
		if(null!=dependents && dependents.size()>0)
		{
			aRole.setHasDependents(true);

			List<String> dependentsList = new ArrayList<String>();
			Iterator dependentsIterator = dependents.iterator();
			while(dependentsIterator.hasNext())
			{
				ClipboardPage dependent =
						((ClipboardProperty)dependentsIterator.next()).getPageValue();
				String dependentRole = dependent.getString("pyAccessRole");
				dependentsList.add(dependentRole);

			}
			oLog.debug("***Dependent Roles for role :" + roleName+"---"+dependentsList);
			aRole.setDependentRoles(dependentsList);
		}

		return aRole;
	}

	private String getKey(PRThread prThread, String roleName)
	{
		String tenantName = ((IPRRequestor)prThread.getRequestor()).getTenantIDHash();
		String nonPersonalRuleSetHash = ((IAuthorization)prThread.getAuthorization()).getRuleSets().getNonPersonalHash();
		// Tenant and role are upper-cased but the ruleset hash is not: tenant "t1", role "Admin"
		// and hash "h9" give "T1:ADMIN:h9", so one role has a separate entry for each tenant and
		// ruleset list.
		return (tenantName+KEY_DELIMITER+roleName).toUpperCase() + KEY_DELIMITER + nonPersonalRuleSetHash;
	}

	@Override
	public void noteChange(ClipboardPage aKeys, boolean aDeleteFromDatabase,IPRThread prThread)
	{
		// drop the cached entries of the changed role
		remove(prThread, aKeys.getString( "pyAccessRole" ) );
		// basicRolesInfoMap is cleared in full, not per role.
		basicRolesInfoMap.clear();
	}

	private void remove(IPRThread prThread, String roleName) // removes every cached entry of the given role, whatever its tenant or ruleset list
	{
		Set<String> keySet = roleInfoMap.keySet();
		for (String eachKey : keySet) {
			// Matching ":ADMIN:" hits the role segment of "T1:ADMIN:h9" for every tenant and
			// ruleset hash; a null role name removes nothing.
			if (roleName != null && eachKey != null && eachKey.contains(":"+roleName.toUpperCase()+":"))
			{
				boolean bIsEntryRemoved = roleInfoMap.remove(eachKey)!=null;
				oLog.debug("Removed key -->"+eachKey+" <--from cache ->"+bIsEntryRemoved);
			}
		}
	}

	
	@Override
	public void pulseChange(StringMap aKeys, IPRThread prThread)
	{
		// change from another node, drop the cached entries of the changed role
		remove(prThread, aKeys.getString( "pyAccessRole" ) );
		// Same clean-up as noteChange, for a change reported from another node.
		basicRolesInfoMap.clear();
	}

	@Override
	public void clearCache(IPRThread prThread)
	{
		// basicRolesInfoMap is left untouched here.
		roleInfoMap.clear();
	}
}
