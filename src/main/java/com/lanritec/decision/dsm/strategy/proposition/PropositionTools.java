/*
 * Static helpers that find the child classes of a decisioning class that count as issues or
 * groups, read custom fields from their class rules, and copy proposition pages.
 * retrieveIssuesOrGroups walks the parent's direct children and filters them through a ruleset
 * check, isIssueOrGroup, isHierarchyClass and a name-suffix test. It turns each accepted child
 * into an IssueGroupInfo built from the class label and getDecisionDataRule. isIssueOrGroup and
 * getDecisionDataRule each open the class rule through loadClass and read it with getCustomField,
 * so every accepted child is opened twice. duplicate copies a page and then recomputes its active
 * flag through PropositionValidityUtil.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPage;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class PropositionTools {

	public static final String COPYRIGHT = "Copyright (c) 2015  Example Software Inc.";

	public static final String VERSION = ModuleVersion.register(
			"$Id: PropositionTools.java 0 2019-10-10 14:59:40Z - $");

	private static final LogHelper oLog = new LogHelper(PropositionTools.class);

	/**
	 * Immutable name, class name and optional decision data rule for one issue or group; ordering
	 * looks only at the name, so two entries with the same label compare as equal.
	 */
	static class IssueGroupInfo implements Comparable<IssueGroupInfo> {

		/**
		 * Built through the private constructor so it can hold an empty name and class name, which
		 * both factories reject.
		 */
		static final IssueGroupInfo ROOT = new IssueGroupInfo("",
				"", Optional.<String> absent());

		/**
		 * Throws IllegalArgumentException for a null or empty name or class name; an issue never
		 * carries a decision data rule.
		 */
		final static IssueGroupInfo createIssue(final String name,
				final String className) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
			Preconditions.checkArgument(!Strings.isNullOrEmpty(className));
			return new IssueGroupInfo(name, className, Optional.<String> absent());
		}
		
		/**
		 * Same argument checks as createIssue; decisionDataRule must be non-null (pass absent for
		 * none), or the constructor throws NullPointerException.
		 */
		final static IssueGroupInfo createGroup(final String name,
				final String className, Optional<String> decisionDataRule) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
			Preconditions.checkArgument(!Strings.isNullOrEmpty(className));
			return new IssueGroupInfo(name, className, decisionDataRule);
		}

		private IssueGroupInfo(final String name, final String className, Optional<String> decisionDataRule) {
			Preconditions.checkNotNull(decisionDataRule);
			this.name = name;
			this.className = className;
			this.decisionDataRule = decisionDataRule;
		}

		String name() {
			return name;
		}

		String className() {
			return className;
		}
		
		Optional<String> decisionDataRule() {
			return decisionDataRule;
		}

		private final String name;
		private final String className;
		private final Optional<String> decisionDataRule;

		@Override
		public int compareTo(final IssueGroupInfo o) {
			// Case-sensitive String comparison, so "Zeta" sorts before "alpha" because upper-case
			// letters order first.
			return name.compareTo(o.name);
		}
	}

	private PropositionTools() {
	}

	/**
	 * Returns a new mutable list sorted by name; an unknown parent class gives an empty list and
	 * an info log rather than an error. The ruleset list comes from the current thread's
	 * authorization, so which children are visible depends on the caller's rulesets.
	 */
	static List<IssueGroupInfo> retrieveIssuesOrGroups(final DSMPegaAPI dsmTools,
			final String parentClassName) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(String.format("Retrieving issues or groups for parent class '%s'",
					parentClassName));
		}
		final List<IssueGroupInfo> children = new ArrayList<>();
		final ClassDefinition parentClass = dsmTools.getDatabase().getClassDef(
				parentClassName);

		final RulesetList rs = ((IAuthorization) dsmTools.getThread().getAuthorization())
				.getRuleSets();

		if (parentClass != null) {
			@SuppressWarnings("unchecked")
			final Iterator<ClassDefinition> childIterator = parentClass
					.getChildrenIter();
			while (childIterator.hasNext()) {
				final ClassDefinition childClass = childIterator.next();
				// The conditions short-circuit in this order, so isIssueOrGroup, which opens the
				// class rule from the database, only runs for children in the caller's rulesets.
				// Local-suffixed names are also rejected inside isIssueOrGroup.
				if (rs.containsIgnoreVersion(childClass.getRuleSetName())
						&& isIssueOrGroup(dsmTools, childClass)
						&& isHierarchyClass(parentClass, childClass)
						&& !childClass.getName().endsWith(
								StringConstants.CLASS_POSTFIX_LOCAL)) {
					// The label comes from the reflectively read definition map; if it is null or
					// empty, createGroup throws IllegalArgumentException and the whole lookup
					// fails.
					final String childName = getClassDefinition(childClass).getString(
							StringConstants.PROPERTY_LABEL);
					final String childClassName = childClass.getName();
					final IssueGroupInfo childInfo = IssueGroupInfo.createGroup(childName,
							childClassName, getDecisionDataRule(dsmTools, childClass));
					children.add(childInfo);
					if (oLog.isTraceEnabled()) {
						oLog.trace(String.format("Found issue or group %s (%s)", childName,
								childClassName));
					}
				}
			}
		} else {
			if (oLog.isInfoEnabled()) {
				oLog.info(String
						.format("Request to find issue or groups for parent class %s will be skipped because that class does not exist",
								parentClassName));
			}
		}
		// Sorts by IssueGroupInfo.compareTo, that is by label only.
		Collections.sort(children);
		if (oLog.isDebugEnabled()) {
			oLog.debug(String.format("Found %s issues or groups for class=%s",
					children.size(), parentClassName));
		}
		return children;
	}

	/**
	 * Only concrete classes without the local suffix qualify. If the class rule cannot be opened,
	 * the class is rejected. If it has no decisioning-item value, it is accepted. Otherwise the
	 * value must match Group or Issue ignoring case, so "group" passes and "Property" fails.
	 */
	private static boolean isIssueOrGroup(final DSMPegaAPI dsmTools,
			final ClassDefinition definition) {
		if (definition.isConcrete()
				&& !definition.getName().endsWith(StringConstants.CLASS_POSTFIX_LOCAL)) {
			final ClipboardPage classPage = loadClass(dsmTools, definition);
			if (classPage == null) {
				return false;
			}

			final String decisionItem = getCustomField(classPage,
					StringConstants.CUSTOM_FIELD_DECISIONING_ITEM);
			if (Strings.isNullOrEmpty(decisionItem)) {
				return true;
			}
			return decisionItem
					.equalsIgnoreCase(StringConstants.VALUE_GROUP)
					|| decisionItem
							.equalsIgnoreCase(StringConstants.VALUE_ISSUE);
		}
		return false;
	}

	/**
	 * Any failure of the reflective call, including a missing method or a result that is not a
	 * StringMap, is rethrown as IllegalStateException wrapping the cause.
	 */
	static StringMap getClassDefinition(final ClassDefinition definition) {
		try {
			// getDefinition() is looked up reflectively on the runtime class
			final Method method = definition.getClass().getMethod("getDefinition");
			return (StringMap) method.invoke(definition);
		} catch (final Throwable e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Absent when the class rule cannot be opened or the custom field is missing or blank after
	 * trimming; otherwise holds the trimmed rule name.
	 */
	static Optional<String> getDecisionDataRule(final DSMPegaAPI dsmTools, final ClassDefinition definition) {
		final ClipboardPage classPage = loadClass(dsmTools, definition);
		if (classPage != null) {
			String decisionDataRule = getCustomField(classPage,
					StringConstants.CUSTOM_FIELD_DECISION_PARAMETERS_RULE);
			if (!Strings.isNullOrEmpty(decisionDataRule)) {
				return Optional.of(decisionDataRule);
			}
		}
		return Optional.absent();
	}

	/**
	 * Builds a key page of the class-rule class that holds only the class name, then opens the
	 * matching record with false as the second argument. A DatabaseException is logged and becomes
	 * a null result, which callers treat as not found.
	 */
	private static ClipboardPage loadClass(final DSMPegaAPI dsmTools,
			final ClassDefinition definition) {
		final ClipboardPage classKey = dsmTools.createPage(
				StringConstants.CLASS_RULE_OBJ_CLASS, StringConstants.VALUE_CLASS_KEY);
		classKey.getProperty(StringConstants.PROPERTY_CLASS_NAME).setValue(
				definition.getName());

		ClipboardPage result = null;
		try {
			result = dsmTools.getDatabase().open(classKey, false);
		} catch (final DatabaseException e) {
			oLog.error(String.format("Failed to load Class  %s.", definition.getName()), e);
		}

		return result;
	}

	/**
	 * Reads e.g. ".pyCustomFields.pyDecisioningItem" and then its value property, trimmed; a field
	 * that is not present gives an empty string.
	 */
	private static String getCustomField(final ClipboardPage classPage,
			final String customFieldName) {
		final String customFieldProperty = "." + StringConstants.PROPERTY_CUSTOM_FIELDS
				+ "." + customFieldName;
		final ClipboardProperty customField = classPage.getIfPresent(customFieldProperty);
		return customField != null ? customField.getProperty(
				StringConstants.CUSTOM_FIELD_VALUE).getStringValue().trim() : "";
	}

	/**
	 * A DSMClipboardPage is cloned, any other page is copied, and null stays null; the validity
	 * function then sets pyIsActive on the result and passes null through untouched.
	 */
	static ClipboardPage duplicate(ClipboardPage proposition) {
		ClipboardPage duplicate = null;
		if (proposition instanceof DSMClipboardPage) {
			duplicate = ((DSMClipboardPage) proposition).clone();
		} else { 
			duplicate = (proposition == null) ? null : proposition.copy();
		}
		PropositionValidityUtil.getPropositionValidityFunction().apply(duplicate);
		return duplicate;
	}
	
	/**
	 * True only when the child's pattern parent has the parent's name and the child declares no
	 * key properties or lists pyName among them; a child without a pattern parent is rejected.
	 */
	private static boolean isHierarchyClass(ClassDefinition parentClass,
			ClassDefinition childClass) {

		if (null == childClass.getPatternParent())
			return false;

		boolean isKeyDefined = childClass.getKeyPropertyList().isEmpty()
				|| childClass.getKeyPropertyList().contains(
						StringConstants.PROPERTY_NAME);
		return childClass.getPatternParent().getName()
				.equals(parentClass.getName())
				&& isKeyDefined;
	}
}
