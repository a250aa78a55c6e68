/*
 * Holds an immutable description of a class test: a class name, whether descendants count, and an
 * optional nested boolean criterion. To add criteria, callers build a new instance through
 * withCriteria rather than changing this one.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

public class ClassCriteria {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String className;

	private final boolean withDescendants;

	private final BooleanExpression criteria;

	/**
	 * Leaves criteria null, so callers of getCriteria must allow for a missing criterion.
	 */
	public ClassCriteria(String className, boolean withDescendants) {
		this.className = className;
		this.withDescendants = withDescendants;
		this.criteria = null;
	}

	/**
	 * Note: use {@link #withCriteria(BooleanExpression)} to create instance of the object with criteria
	 */
	public ClassCriteria(String className, boolean withDescendants, BooleanExpression criteria) {
		this.className = className;
		this.withDescendants = withDescendants;
		this.criteria = criteria;
	}

	public String getClassName() {
		return className;
	}

	public boolean isWithDescendants() {
		return withDescendants;
	}

	public BooleanExpression getCriteria() {
		return criteria;
	}

	/**
	 * Returns a new instance with the same name and descendant flag and only the criterion
	 * replaced, which keeps this object unchanged when it is shared.
	 */
	public ClassCriteria withCriteria(BooleanExpression criteria) {
		return new ClassCriteria(className, withDescendants, criteria);
	}
}
