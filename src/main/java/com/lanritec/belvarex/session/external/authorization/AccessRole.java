package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * A role name with its dependent role names and inheritance flags; getAllDependents walks
 * dependents through the role name cache to gather every role reachable from this one.
 */
public class AccessRole
{
	private String							roleName;
	private List<String>					dependentRoles;
	private List<String>					allDependents;
	private boolean							isPrivilegeInheritanceEnabled;
	private boolean							hasDependents;
	private static final LogHelper	oLog	= new LogHelper(AccessRole.class);
	private boolean 						cyclicDependencyExist;

	/**
	 * Constructor
	 * 
	 * @param roleName
	 * @param isPrivilegeInheritanceEnabled
	 */
	public AccessRole(String roleName,
		boolean isPrivilegeInheritanceEnabled)
	{
		this.roleName = roleName;
		this.isPrivilegeInheritanceEnabled = isPrivilegeInheritanceEnabled;
	}

	/**
	 * 
	 * @return, list of allDependents
	 */
	public List<String> getAllDependents(PRThread aThread)
	{

		// allDependents is only recomputed when hasDependents is set; otherwise the current field
		// value is returned, which stays null if it was never assigned.
		if (hasDependents)
		{
			// A fresh list is built on every call, so changes in the role cache show up without
			// clearing anything on this object.
			allDependents = populateAllDependents(aThread, getRoleName(),null,null);
		}
		return allDependents;
	}

	/**
	 * Collects all the dependents of the role
	 * 
	 * @param aThread
	 * @param roleName
	 * @return list of all dependents
	 */
	private List populateAllDependents(PRThread aThread,
		String roleName,RulesetList aDefinedList,String accessGroup)
	{
		// Dependents are looked up through the shared role name cache, not read from this object's
		// own dependentRoles list.
		IRoleNameCache roleCache = PREngineProvider.getExec().getSecurityCacheProvider().getRoleNameCache();
		List<String> allDepRoles = new ArrayList<String>();
		populateDependentsForARole(aThread, roleCache, roleName,allDepRoles,null,aDefinedList,accessGroup);
		return allDepRoles;
	}

	/**
	 * Adds the dependents of the role to the given list. This method is recursive; roles already on the
	 * stack are skipped to avoid cycles.
	 * 
	 * @param aThread
	 * @param roleCache
	 * @param roleName
	 * @param dependents
	 * @param roleStack
	 */
	private void populateDependentsForARole(PRThread aThread,
		IRoleNameCache roleCache,
		String roleName,
		List dependents,
		Stack<String> roleStack,
		RulesetList aDefinedList,
		String accessGroup)
	{
		// Only the top-level call passes null; recursive calls share one stack so the cycle check
		// sees the whole current path.
		if (roleStack == null)
		{
			roleStack = new Stack<String>();
		}
		AccessRole roleObj = null;
		
		// The role is only looked up in the cache when no defined list is given
		if(aDefinedList==null)
		{
			roleObj = roleCache.getRoleInfo(aThread, roleName);
		}

		// A role that is missing from the cache, or has a null or empty dependent list, ends the
		// recursion and takes the else branch.
		if (roleObj != null && roleObj.getDependentRoles() != null && !roleObj.getDependentRoles().isEmpty())
		{
			Iterator<String> depIterator = null;
			depIterator = roleObj.getDependentRoles().iterator();

			// The role stays pushed while its dependents are visited, so a dependent that points
			// back to any role on the current path is skipped and cannot recurse forever.
			roleStack.push(roleName);
			while (depIterator.hasNext())
			{
				String depRole = depIterator.next();

				// The check is only against the current path, not against roles already collected,
				// so a role reached by two separate paths is added to dependents twice.
				if(!roleStack.contains(depRole))
				{
					dependents.add(depRole);
					populateDependentsForARole(aThread, roleCache, depRole, dependents, roleStack,aDefinedList,accessGroup);
					
					// Remove the role pushed by the recursive call
					if(!roleStack.isEmpty())
					{
						// Every recursive call pushes exactly one entry in either branch, so this
						// pop restores the stack to the current path before the next sibling is
						// checked.
						roleStack.pop();
					}
				}				
			}
		}
		else
		{
			// The push happens even for a leaf role so the caller's matching pop always has an
			// entry to remove.
			roleStack.push(roleName);
		}
	}

	/**
	 * Only reports the flag set through setCyclicDependencyExist; the dependent walk here never
	 * sets it.
	 */
	public boolean doesCyclicDependencyExist()
	{
		return cyclicDependencyExist;
	}

	/**
	 * 
	 * @param cyclicDependencyExist
	 */
	public void setCyclicDependencyExist(boolean cyclicDependencyExist)
	{
		this.cyclicDependencyExist = cyclicDependencyExist;
	}
	
	/**
	 * 
	 * @return true if PrivilegeInheritance is set, else returns false
	 */
	public boolean getIsPrivilegeInheritanceEnabled()
	{
		return isPrivilegeInheritanceEnabled;
	}

	/**
	 * Set privilegeInheritanceEnabled
	 * 
	 * @param aIsPrivilegeInheritanceEnabled
	 */
	public void setIsPrivilegeInheritanceEnabled(boolean aIsPrivilegeInheritanceEnabled)
	{
		isPrivilegeInheritanceEnabled = aIsPrivilegeInheritanceEnabled;
	}

	/**
	 * Returns the hasDependents property
	 * 
	 * @return
	 */
	public boolean hasDependents()
	{
		return hasDependents;
	}

	/**
	 * Set the hasDependents to aHasDependents
	 * 
	 * @param aHasDependents
	 */
	public void setHasDependents(boolean aHasDependents)
	{
		hasDependents = aHasDependents;
	}

	/**
	 * Constructor
	 * 
	 * @param aRoleName
	 */
	public AccessRole(String aRoleName)
	{
		// Leaves isPrivilegeInheritanceEnabled at its default of false.
		roleName = aRoleName;
	}

	/**
	 * Returns role name
	 * 
	 * @return
	 */
	public String getRoleName()
	{
		return roleName;
	}

	/**
	 * Sets role name
	 * 
	 * @param aRoleName
	 */
	public void setRoleName(String aRoleName)
	{
		roleName = aRoleName;
	}

	/**
	 * Returns dependent roles
	 * 
	 * @return
	 */
	public List<String> getDependentRoles()
	{
		return dependentRoles;
	}

	/**
	 * Set dependent roles for this access role
	 * 
	 * @param aDependentRoles
	 */
	public void setDependentRoles(List<String> aDependentRoles)
	{
		dependentRoles = aDependentRoles;
	}

	/**
	 * Returns the string value of this object
	 */
	@Override
	public String toString()
	{
		// Debug text made of the name, the inheritance flag and the raw dependent list, which may
		// print as null.
		return roleName + "<--->Setting<--->" + getIsPrivilegeInheritanceEnabled() + "<---> Dependents :" + getDependentRoles();
	}

}
