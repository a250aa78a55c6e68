/*
 * Resolves the application context that a report filters on and turns it into prepared query
 * values. Name, version and include-apps list may each be literals, parameter references or
 * property references; they are resolved, checked for consistent combinations, and defaulted to
 * the current application when name and version are both empty. The resolved application hash, the
 * requestor's personal rule set and each validated include application are stored on the
 * AppContext and appended, in that order, to the content's prepared values for later parameter
 * replacement. Failures either go through ValidationUtils.throwException or are wrapped in
 * UnexpectedResolveReportException.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.constants.AppContextType;
import com.lanritec.belvarex.data.external.rd.model.AppContext;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.ClipboardUtils;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppContextResolver implements Resolver {
	
	private static final String VERSION = ModuleVersion
			.register("$Id: AppContextResolver.java 161649 2015-11-04 14:37:55Z devuser $");
	
	static final LogHelper oLog = new LogHelper(AppContextResolver.class);

	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		// Nothing is resolved unless the report is flagged to filter on application context.
		if (!content.getBasicInfo().isFilterOnAppContext())
			return;

		resolveAppContext(content, paramPage, thread);
	}

	private void resolveAppContext(ReportContent content, ParameterPage paramPage, PRThread thread) {

		AppContext appContext = content.getAppContext();
		// If parameter or property is referenced resolve from clipboard
		String name = getResolvedName(appContext.getName(), content.getParameters(), paramPage, thread, content);
		String version = getResolvedVersion(appContext.getVersion(), content.getParameters(), paramPage, thread,
				content);
		String includeApps = getResolvedIncludeApps(appContext.getIncludeApps(), content.getParameters(), paramPage,
				thread, content);

		// Validate resolved values
		validate(name, version, appContext.getMode(), includeApps, thread, content);

		String currentName = thread.getThreadPage().getString(".pxCurrentApplicationName");
		String currentVersion = thread.getThreadPage().getString(".pxCurrentApplicationVersion");

		// If no name and version is provided for application, use the current application
		if (name.equals("") && version.equals("")) {
			name = currentName;
			version = currentVersion;
		}

		// Get the application hash for context
		String appHash = getApplicationHash(name, currentName, version, currentVersion, thread);

		// Add the prepared runtime app hash for consideration during prepared parameter replacement
		Value value = new Value(PrepValUtils.getPreparedExpression(content), appHash);
		appContext.setRuntimeHash(value);
		PrepValUtils.addPreparedValue(value, content);

		// Get the personal rule set for context
		String personalRuleSet = getPersonalRuleSet(thread);

		// Add the prepared runtime personal rule set for consideration during prepared parameter replacement
		value = new Value(PrepValUtils.getPreparedExpression(content), personalRuleSet);
		appContext.setRuntimePersonalRuleSet(value);
		PrepValUtils.addPreparedValue(value, content);

		// Validate the include apps chain and add the prepared includes list
		if (!includeApps.equals("")) {
			String[] includeListOfApps = getIncludeApplications(includeApps, appHash, thread, content);

			for (String app : includeListOfApps) {
				value = new Value(PrepValUtils.getPreparedExpression(content), app);
				appContext.getRuntimeIncludeApps().add(value);
				PrepValUtils.addPreparedValue(value, content);
			}
		}
	}

	private String getResolvedName(String name, List<Parameter> parameters, ParameterPage paramPage, PRThread thread,
			ReportContent content) {
		String resolvedName = name;

		// If parameter is specified as reference
		if (ValidationUtils.isParameterReference(resolvedName)) {
			resolvedName = ClipboardUtils.resolveParameterReference(resolvedName, parameters, paramPage);
			return resolvedName;
		}

		int dotIndex = resolvedName.indexOf(".");

		// Only text with a dot after at least one character can be a page-prefixed property; a
		// leading dot is kept literally.
		if (dotIndex > 0) {
			String tmp = ClipboardUtils.resolvePropertyReference(resolvedName, thread, content);
			// The resolved value is used if it is non-blank or if the prefix is a declared page,
			// so "My.App" with an undeclared prefix and no clipboard value stays as typed.
			if (!StringUtils.isBlank(tmp)
					|| !StringUtils.isBlank(CommonUtils.getClassNameForPrefix(resolvedName.substring(0, dotIndex),
							content.getPagesAndClasses()))) {
				resolvedName = tmp;
			}
		}

		return resolvedName;
	}

	private String getResolvedVersion(String version, List<Parameter> parameters, ParameterPage paramPage,
			PRThread thread, ReportContent content) {
		String resolvedVersion = version;

		// If parameter is specified as reference
		if (ValidationUtils.isParameterReference(resolvedVersion)) {
			resolvedVersion = ClipboardUtils.resolveParameterReference(resolvedVersion, parameters, paramPage);
			return resolvedVersion;
		}

		int dotIndex = resolvedVersion.indexOf(".");

		// Unlike the name, a version is treated as a property only when its prefix is a declared
		// page; a literal like 01.02 stays as typed unless "01" is declared.
		if (dotIndex > 0
				&& !StringUtils.isBlank(CommonUtils.getClassNameForPrefix(resolvedVersion.substring(0, dotIndex),
						content.getPagesAndClasses()))) {
			resolvedVersion = ClipboardUtils.resolvePropertyReference(resolvedVersion, thread, content);
		}

		return resolvedVersion;
	}

	private String getResolvedIncludeApps(String includeApps, List<Parameter> parameters, ParameterPage paramPage,
			PRThread thread, ReportContent content) {
		String resolvedIncludeApps = includeApps;

		// If parameter is specified as reference
		if (ValidationUtils.isParameterReference(resolvedIncludeApps)) {
			resolvedIncludeApps = ClipboardUtils.resolveParameterReference(resolvedIncludeApps, parameters, paramPage);
		}

		int dotIndex = resolvedIncludeApps.indexOf(".");

		if (dotIndex > 0) {
			String tmp = ClipboardUtils.resolvePropertyReference(resolvedIncludeApps, thread, content);
			if (!StringUtils.isBlank(tmp)
					|| !StringUtils.isBlank(CommonUtils.getClassNameForPrefix(resolvedIncludeApps.substring(0, dotIndex),
							content.getPagesAndClasses()))) {
				resolvedIncludeApps = tmp;
			}
			// Quotes are stripped only when the text contains a dot.
			resolvedIncludeApps = resolvedIncludeApps.replace("\"", "");
		}

		return resolvedIncludeApps;
	}

	private void validate(String name, String version, AppContextType mode, String includeApps, PRThread thread,
			ReportContent content) {
		// Name and version must be given together, and an include list is allowed only in APPLIST
		// mode.
		if (!name.equals("") && version.equals(""))
			ValidationUtils.throwException(
					thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
							"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzSpecifyAppVersion\t"),
					content);
		if (name.equals("") && !version.equals(""))
			ValidationUtils.throwException(
					thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
							"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzSpecifyAppName\t"),
					content);
		if (!includeApps.equals("") && mode != AppContextType.APPLIST)
			ValidationUtils
					.throwException(thread
							.getPublicAPI()
							.getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzSpecifyAppModeAppList\t"),
							content);
	}

	private String getApplicationHash(String name, String currentName, String version, String currentVersion,
			PRThread thread) {
		String applicationHash = "";

		// The snapshot hash from the security snapshot is used only when the target is the current
		// application.
		if (name.equals(currentName) && version.equals(currentVersion))
			applicationHash = thread.getPublicAPI().findPage("pxThread.pxSecuritySnapshot")
					.getString(".pxTopConcreteAppHash");

		// An empty snapshot hash, or one starting with this prefix, is replaced by a hash fetched
		// for the given name and version.
		if (applicationHash.equals("") || applicationHash.startsWith("CAC!")) {
			try {
				applicationHash = ((PegaAPI) thread.getPublicAPI()).getAppHashForApplication(name, version);
			} catch (InvalidConfigurationException ex) {
				// A configuration failure during lookup is wrapped with the application name and
				// version in the message.
				throw new UnexpectedResolveReportException(thread.getPublicAPI()
						.getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
								"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzFailedAppHashRetrievalForApp\t" + name
										+ "\t" + version),
						ex);
			}
		}
		return applicationHash;
	}

	private String getPersonalRuleSet(PRThread thread) {
		String personalRuleSetName = "";

		ClipboardPage requestorPage = thread.getPublicAPI().findPage("pxRequestor");
		// With no requestor page the personal rule set stays empty, and that empty value is still
		// registered.
		if (requestorPage != null)
			personalRuleSetName = requestorPage.getString(".pxSecuritySnapshot.pxPersonalRuleSetName");

		return personalRuleSetName;
	}

	private String[] getIncludeApplications(String includeApps, String appHash, PRThread thread,
			ReportContent content) {

		// Input like "A, B,A" becomes the trimmed entries A, B, A and then the set {A, B}; the
		// HashSet loses the original order.
		String[] includeList = includeApps.split(",");

		// Trim the values for avoiding space incorrectness in specifying various include apps
		for (int i = 0; i < includeList.length; i++) {
			includeList[i] = includeList[i].trim();
		}

		// Use a HashSet to ensure a unique list of include apps
		Set<String> uniqueIncList = new HashSet<String>(Arrays.asList(includeList));
		includeList = uniqueIncList.toArray(new String[uniqueIncList.size()]);

		// Validate the app chain
		boolean validAppChain = true;
		// validAppChain starts true and is replaced by the validator's answer; a DatabaseException
		// is wrapped with the list and hash instead.
		try {
			validAppChain = ValidationUtils.validateApplicationChain(includeList, appHash, thread);
		} catch (DatabaseException ex) {
			throw new UnexpectedResolveReportException(
					thread.getPublicAPI()
							.getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzFailedAppChainValidation\t"
											+ Arrays.toString(includeList) + "\t" + appHash),
					ex);
		}

		// An invalid chain is reported with the include list and the current application's name
		// and version.
		if (!validAppChain)
			ValidationUtils.throwException(thread.getPublicAPI()
					.getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
							"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzAppCtxInvalidIncludeList\t"
									+ Arrays.toString(includeList) + "\t"
									+ thread.getThreadPage().getString(".pxCurrentApplicationName") + "\t"
									+ thread.getThreadPage().getString(".pxCurrentApplicationVersion")),
					content);

		return includeList;
	}

	@Override
	public String getName() {
		return "AppContext";
	}
}
