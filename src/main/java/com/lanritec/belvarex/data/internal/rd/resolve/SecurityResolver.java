/*
 * Enforces report security in a fixed order: privileges on the report class, privileges on the
 * insert target, access to every source class, access to the insert target, and then property
 * security on the report's fields. Each of the first four failures marks the content as security
 * violated before raising the same localized no-access error. The insert checks pass at once
 * unless the report inserts with a select. Property security is skipped for sub-reports and when
 * it is disabled.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.ContentTraverser;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecurityResolver implements Resolver{

	private static final String VERSION = ModuleVersion.register("$Id: SecurityResolver.java 189610 2016-04-27 11:40:17Z ChrisTaylor $");
	static final LogHelper oLog = new LogHelper(SecurityResolver.class);

	@Override
	public void resolve(ReportContent content, ParameterPage oParams, final PRThread requestor) {
		if (!hasPrivileges(content, oParams, requestor)) {
			content.getBasicInfo().setSecurityViolated(true);
			ValidationUtils.throwException(requestor.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "NoAccessPermissionForReport"), content);
		}
		if (!hasInsertPrivileges(content, oParams, requestor)) {
			content.getBasicInfo().setSecurityViolated(true);
			ValidationUtils.throwException(requestor.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "NoAccessPermissionForReport"), content);
		}
		if (!hasAccess(content, oParams, requestor)) {
			content.getBasicInfo().setSecurityViolated(true);
			ValidationUtils.throwException(requestor.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "NoAccessPermissionForReport"), content);
		}
		if (!hasInsertAccess(content, oParams, requestor)) {
			content.getBasicInfo().setSecurityViolated(true);
			ValidationUtils.throwException(requestor.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "NoAccessPermissionForReport"), content);
		}
		checkPropertySecurity(content, requestor);
	}

	/**
	 * The insert target is checked on its own: it is both the base class and the only member of
	 * the set given to SecurityPolicyUtils.
	 */
	private boolean hasInsertAccess(ReportContent content, ParameterPage oParams, PRThread requestor) {
		if (!content.getBasicInfo().isInsertWithSelect()) {
			return true;
		}
		Set<String> allClasses = new HashSet<>();
		allClasses.add(content.getInsertInfo().getTargetClass());
		return SecurityPolicyUtils.hasAccess(content.getInsertInfo().getTargetClass(), allClasses, 1, requestor);
	}

	/*
	 * Check whether the user has privileges to execute the report
	 */
	private boolean hasPrivileges(ReportContent content, ParameterPage oParams, PRThread requestor) {
		// The initial true is overwritten at once by the check on the report class and its
		// privilege list, which yields true when that list is empty.
		boolean hasPrivilege = true;
		hasPrivilege = hasPrivileges(content.getBasicInfo().getClassName(), content.getPrivileges(), requestor);
		/*
		 * Without an explicit privilege, fall back to an implicit privilege check on the report
		 * definition when the access group's rule security mode is Deny.
		 */
		if (!hasPrivilege)
		{
			ClipboardPage accessGroupPage = requestor.getPage("AccessGroup");
			String ruleSecurityMode = accessGroupPage != null ? accessGroupPage.getString("pyRuleSecurityMode") : "";
			// A missing access group page or a blank mode counts as Allow, so the implicit check
			// runs only when pzImplicitPrivilegeCheckRequired is set and the mode is Deny in any
			// letter case.
			ruleSecurityMode = ruleSecurityMode != null && ruleSecurityMode.trim().length() > 0 ? ruleSecurityMode : "Allow";
			//should check and authorize security depending this internal parameter.
			boolean implicitPrivilegeCheckRequired = oParams.getAsBoolean("pzImplicitPrivilegeCheckRequired");
			if(implicitPrivilegeCheckRequired && "Deny".equalsIgnoreCase(ruleSecurityMode))
			{
				String pxObjClass = "Rule-Obj-Report-Definition";
				String pyClassName =  oParams.getString("pyReportClass");
				String pyStreamName = oParams.getString("pyReportName");
				// The report is identified by the pyReportClass and pyReportName parameters rather
				// than by the content, and this result replaces the failed explicit check.
				hasPrivilege = requestor.getPublicAPI().hasImplicitPrivilege(pxObjClass, pyClassName, pyStreamName, "UnKnown", "UnKnown");
			}
		}
		return hasPrivilege;
	}

	/*
	 * Check if the user has access to the classes which are used as sources in the report
	 */
	private boolean hasAccess(ReportContent content, ParameterPage oParams, PRThread requestor) {
		// The set gathers the base class together with every join, association and index class, so
		// a class that is used more than once is passed only once.
		Set<String> allClasses = new HashSet<>();
		allClasses.add(content.getBasicInfo().getClassName());
		for (Join join : content.getJoins()) {
			allClasses.add(join.getClassName());
		}
		for (Association asn : content.getAssociations()) {
			allClasses.add(asn.getAssociatedClass());
		}
		for (Index idx : content.getIndexes()) {
			allClasses.add(idx.getIndexClass());
		}
		return SecurityPolicyUtils.hasAccess(content.getBasicInfo().getClassName(), allClasses, 3, requestor);
	}
	
	private void checkPropertySecurity(ReportContent content, PRThread requestor){
		if(content.getBasicInfo().isSubReport()){
			return;
		}
		if(!content.getBasicInfo().isPropertySecurityEnabled()){
			return;
		}
		// Each field collected by ContentTraverser is checked against the current access group.
		// The first field without access throws a user exception naming the property and class,
		// and a DatabaseException is wrapped as unexpected. Unlike the other checks, this path
		// does not set the security-violated flag.
		List<Field> fields = ContentTraverser.getInstance().getFields(content);
		for (Field field : fields) 
		{
			try 
			{
				boolean hasAccess = ((PegaAPI) requestor.getPublicAPI()).getPropertySecurity().haveAccess(field.getClassName(), field.getPropertyName(),
						requestor.getThreadPage().getString(".pxCurrentAccessGroup"));
				if(!hasAccess)
				{
					throw new UserResolveReportException("You do not have access to the property ["+field.getPropertyName()+"] on class ["+field.getClassName()+"]");
				}
			} 
			catch (DatabaseException ex) 
			{
				throw new UnexpectedResolveReportException(ex);
			}
		}
	}
	
	/*
	 * Check whether the user has privileges on the class used for insert
	 */
	private boolean hasInsertPrivileges(ReportContent content, ParameterPage oParams, PRThread requestor) {
		if (!content.getBasicInfo().isInsertWithSelect()) {
			return true;
		}
		return hasPrivileges(content.getInsertInfo().getTargetClass(), 
								content.getInsertInfo().getPrivileges(), requestor);
	}
	
	/*
	 * Check whether the user has privileges on the privilege class and privilege list provided
	 */
	private boolean hasPrivileges(String privilegeClass, List<String> privideges, PRThread requestor) {
		boolean hasPrivilege = true;
		// Privileges are alternatives: the first one held ends the loop with true, otherwise the
		// last check's result is returned, and an empty list gives true. Example: with A and B
		// where only B is held, A gives false, then B gives true and the loop stops.
		for(String privilege : privideges){
			// A new empty page of the privilege class is created for every privilege in the list
			// and handed to the authorization check.
			ClipboardPage privilegePage = requestor.createPage(privilegeClass, "");
			hasPrivilege = requestor.getAuthorization().havePrivilege(requestor, privilege, privilegeClass, privilegePage);
			if(hasPrivilege){
				break;
			}
		}
		return hasPrivilege;
	}
	
	@Override
	public String getName() {
		return "Security";
	}
}
