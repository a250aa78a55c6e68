/*
 * A Guava Predicate that holds the given set by reference and answers by membership, so changes to
 * the set after construction change its answers.
 */
package com.lanritec.dsm.dnode.util;

import com.google.common.base.Predicate;

import java.util.Set;

/**
 * Keeps the properties asked for: true for a property name in the given set.
 */
final class DatabaseAPIUtilsClosure implements Predicate<String> {

	private final Set<String> properties;

	DatabaseAPIUtilsClosure(Set<String> properties) {
		this.properties = properties;
	}

	@Override
	public boolean apply(String property) {
		return properties.contains(property);
	}
}
