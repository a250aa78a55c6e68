/*
 * Screens Java source text for risky constructs such as starting processes, getting the runtime or
 * using the compiler. checkForJavaCodeInjection strips single-line and then multi-line comments,
 * tries a built-in pattern and then an optional pattern taken from the JavaInjection system
 * property; the first match becomes the returned message. The overloads that take rule details
 * turn a match into a thrown PRRuntimeException when mitigation is enabled, and otherwise raise a
 * security alert. Mitigation depends on a dynamic system setting plus either the rule's created
 * ruleset version or its rule type.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.JavaInjectionHandler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class checks if the java source code is injected with malicious content
 */
public class JavaInjectionHandlerImpl implements JavaInjectionHandler {

	private static final String VERSION = ModuleVersion.register("$Id: JavaInjectionHandler.java $");
	private static final LogHelper oLog = new LogHelper(
			JavaInjectionHandlerImpl.class);

	String multiLineCommentRegEx = "((?s)\\/\\*.*?\\*\\/)";
	/**
	 * Without DOTALL, .* stops at the end of the line, so only the rest of that line is dropped.
	 */
	String singleLineCommentRegEx = "//.*";

	/**
	 * The unescaped dots match any character, so Runtime.getRuntime() is caught with or without
	 * spaces around the dot.
	 */
	private static volatile Pattern default_javaInjectionPattern = Pattern
			.compile("Runtime\\s*.\\s*getRuntime\\s*\\(\\)|new\\s+ProcessBuilder|org\\s*.\\s*dita\\s*.\\s*dost\\s*.\\s*invoker|JavaCompiler|context.xml|Runtime\\s*.\\s*class");

	/**
	 * Static and shared by every instance; it stays null until computeJvmSourcedRegExPattern is
	 * called with a non-blank property.
	 */
	private static volatile Pattern jvmSourced_javaInjectionPattern = null;
	
	private static String JAVA_INJECTION_SOURCE_CODE_ = "Vulnerable code pattern identified in the java source code : ";
	private static String JAVA_INJECTION_SOURCE_CODE_PATTERN = "Java code injection pattern identified in the java source code. Vulnerable code detected: ";

	public static void computeJavaInjectionRegEx() {
		oLog.debug("JVM Arguement:" + System.getProperty("JavaInjection"));
		computeJvmSourcedRegExPattern();
	}

	/**
	 * A blank property leaves the previous pattern in place, and a property that fails to compile
	 * is logged and also leaves the previous pattern, which may be null.
	 */
	public static Pattern computeJvmSourcedRegExPattern() {
		String javaInjectionStringFromJVMArg = System.getProperty("JavaInjection");
		try {
			if (StringUtils.isNotBlank(javaInjectionStringFromJVMArg))
				jvmSourced_javaInjectionPattern = Pattern.compile(javaInjectionStringFromJVMArg);
		} catch (Exception ex) {
			oLog.error("Exception in computeJvmSourcedRegExPattern() ", ex);
		}
		return jvmSourced_javaInjectionPattern;
	}

	/**
	 * This method checks if the java source code is injected with malicious
	 * data. If any pattern is found it returns an error message naming the
	 * matched code, otherwise null.
	 */
	@Override
	public String checkForJavaCodeInjection(String javaCode) {

		oLog.debug("checkForJavaCodeInjection start:"+javaCode);
		    
		javaCode = javaCode.replaceAll(singleLineCommentRegEx, "");
		javaCode = javaCode.replaceAll(multiLineCommentRegEx, "");

		if (default_javaInjectionPattern != null) {
			Matcher matcher = default_javaInjectionPattern.matcher(javaCode);
			// find() searches anywhere in the text, and group(0) is the matched text itself, for
			// example "new ProcessBuilder".
			if (matcher.find()) {
				oLog.error(JAVA_INJECTION_SOURCE_CODE_ + javaCode);
				oLog.error(JAVA_INJECTION_SOURCE_CODE_PATTERN+ matcher.group(0));
				return JAVA_INJECTION_SOURCE_CODE_PATTERN+ matcher.group(0);
			}
		}

		// Reached only when the built-in pattern found nothing, so at most one message is
		// returned.
		if (jvmSourced_javaInjectionPattern != null) {
			Matcher matcher = jvmSourced_javaInjectionPattern.matcher(javaCode);
			if (matcher.find()) {
				oLog.error(JAVA_INJECTION_SOURCE_CODE_ + javaCode);
				oLog.error(JAVA_INJECTION_SOURCE_CODE_PATTERN + matcher.group(0));
				return JAVA_INJECTION_SOURCE_CODE_PATTERN + matcher.group(0);
			}
		}
		// Null means no pattern matched; the overloads below test the result with isBlank.
		return null;
	}


	@Override
	public void checkForJavaCodeInjection(String javaCode, String createdRuleSetVersion,
			String appliesToClass, String rulename) {
		String javaInjectionErrorMessage = checkForJavaCodeInjection(javaCode);

		if (!StringUtils.isBlank(javaInjectionErrorMessage)) {
			StringBuilder message = StringBuilderFactory.acquire();
			message.append(javaInjectionErrorMessage);
			message.append(" -- RuleName: ").append(rulename);
			message.append(" -- Applies to class: ").append(appliesToClass);

			// This overload passes false, so only the setting or the created-version rule can
			// enable mitigation.
			if (isJavaInjectionMitigationEnabled(createdRuleSetVersion, false)) {

				oLog.error(message.toString());
				throw new com.lanritec.belvarex.pub.PRRuntimeException(javaInjectionErrorMessage);

			} else {
				oLog.alertSecurity(SecurityAlertCode.SECU0018, message.toString());
			}
		}
	}


	// Checks if Java injection mitigation is to be enabled depending on the
	// rule version
	boolean isJavaInjectionMitigationEnabled(String createdRuleSetVersion, boolean newRuleFlg) {
		// Boolean.valueOf is true only for "true" in any case, so a missing or other value leaves
		// the decision to the version or rule type.
		String enableJavaInjectionMitigation = PREngineProvider.getExec()
				.getSystemSettings().getDynamic("Pega-Engine",
						"security/enableJavaInjectionMitigation");
		if(newRuleFlg) {
			// For the rule types in getNewRuleTypes, any non-blank created version enables
			// mitigation.
			return (Boolean.valueOf(enableJavaInjectionMitigation) || (createdRuleSetVersion != null && !StringUtils.isBlank(createdRuleSetVersion)));
		}else {
			// The comparison is lexicographic on the version text: "08-05" gives a negative result
			// and enables mitigation, "08-03" gives zero and enables it, and "07-10" gives a
			// positive result and leaves it off.
			return (Boolean.valueOf(enableJavaInjectionMitigation)|| "08-03".compareTo(createdRuleSetVersion) <= 0 ); //if the rule was created in version 08-03 or later, enable mitigation (irrespective of the configuration)
		}
	}

	
	@Override
	public void checkForJavaCodeInjection(String javaCode, String createdRuleSetVersion,
			String appliesToClass, String rulename, String ruleType) {
		String javaInjectionErrorMessage = checkForJavaCodeInjection(javaCode);

		if (!StringUtils.isBlank(javaInjectionErrorMessage)) {
			StringBuilder message = StringBuilderFactory.acquire();
			message.append(javaInjectionErrorMessage);
			message.append(" -- RuleName: ").append(rulename);
			message.append(" -- Applies to class: ").append(appliesToClass);
			
			// The rule type decides whether the non-blank-version rule or the lexicographic
			// version rule applies.
			boolean newRuleFlg = getAddedRuleTypes().contains(ruleType);

			if (isJavaInjectionMitigationEnabled(createdRuleSetVersion, newRuleFlg)) {

				oLog.error(message.toString());
				throw new com.lanritec.belvarex.pub.PRRuntimeException(javaInjectionErrorMessage);

			} else {
				oLog.alertSecurity(SecurityAlertCode.SECU0018, message.toString());
			}
		}
	}

	/**
	 * A new set is built from the three type names on every call.
	 */
	private Set<String> getAddedRuleTypes(){
		return Stream.of(getNewRuleTypes()).collect(Collectors.toCollection(HashSet<String>::new));
	}

	private String[] getNewRuleTypes()
	{
	  String[]  ruleTypes = {"Rule-Edit-Validate", "Rule-Edit-Input", "Rule-Obj-JSP"};

	  return ruleTypes ;

	}

}
