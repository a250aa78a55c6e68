/*
 * Value key pairing a rule type string with an Aspect for hash-based lookups; two keys match when
 * the rule types are equal, with nulls allowed, and the aspects are the same reference.
 */
package com.lanritec.platform.codegeneration.il.internal.ast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.Objects;

public class DefaultParserKey {
	private static final String VERSION = ModuleVersion
			.register("$Id:$");

	private final String ruleType;
	private final Aspect aspect;

	public DefaultParserKey(String ruleType, Aspect aspect) {
		this.ruleType = ruleType;
		this.aspect = aspect;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DefaultParserKey that = (DefaultParserKey) o;
		return Objects.equals(ruleType, that.ruleType) &&
				aspect == that.aspect;
	}

	@Override
	public int hashCode() {
		// The hash uses the same two fields that equals compares, so equal keys hash alike.
		return Objects.hash(ruleType, aspect);
	}
}
