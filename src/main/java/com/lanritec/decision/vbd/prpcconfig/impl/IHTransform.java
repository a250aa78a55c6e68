/*
 * Represents one configuration model, the ruleset it came from, and the set of models it depends
 * on. The owning configuration fills that set after construction. Identity rests only on the model
 * name and the ruleset name, so the version, update time and page play no part in equals, hashCode
 * or set membership. getAllRuleSetNames walks the dependency graph depth-first to gather the
 * rulesets of this model and of every model it reaches.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An interaction history configuration model (a Rule-Obj-Model of Data-Decision-IH-Configuration)
 * in one ruleset, with the models it refers to. Two transforms are the same when they have the
 * same name in the same ruleset, whatever the version.
 */
final class IHTransform {

	private final PRPCConfigImpl config;
	private final String transformName;
	private final String ruleSetName;
	private final String ruleSetVersion;
	private final Date updateTime;
	private final ClipboardPage clipboardPage;
	/**
	 * This set can be changed and is handed out by getDependencies. Its insertion order fixes the
	 * order that getAllRuleSetNames returns, and two models with the same name and ruleset
	 * collapse into one entry.
	 */
	private final Set<IHTransform> dependencies = new LinkedHashSet<>();
	private String branchOrigin;

	IHTransform(PRPCConfigImpl config, String transformName, String ruleSetName, String ruleSetVersion, Date updateTime,
	        ClipboardPage clipboardPage) {
		this.config = config;
		this.transformName = transformName;
		this.ruleSetName = ruleSetName;
		this.ruleSetVersion = ruleSetVersion;
		this.updateTime = updateTime;
		this.clipboardPage = clipboardPage;
	}

	String getTransformName() {
		return transformName;
	}

	String getRuleSetName() {
		return ruleSetName;
	}

	String getRuleSetVersion() {
		return ruleSetVersion;
	}

	ClipboardPage getClipboardPage() {
		return clipboardPage;
	}

	/**
	 * The models this one refers to; filled by the configuration as it reads the references.
	 */
	Set<IHTransform> getDependencies() {
		return dependencies;
	}

	/**
	 * The ruleset a branch ruleset was made from; null for a ruleset that is no branch.
	 */
	String getBranchOrigin() {
		return branchOrigin;
	}

	void setBranchOrigin(String branchOrigin) {
		this.branchOrigin = branchOrigin;
	}

	/**
	 * The rulesets of this model and of every model it depends on, directly or not.
	 */
	Set<String> getAllRuleSetNames() {
		Set<String> names = new LinkedHashSet<>();
		// A fresh visited set on each call stops the walk on cycles; for example, if A depends on
		// B and B depends on A, the result is A's ruleset, then B's, and the walk ends.
		collectRuleSetNames(this, names, new HashSet<IHTransform>());
		return names;
	}

	private static void collectRuleSetNames(IHTransform transform, Set<String> names, Set<IHTransform> visited) {
		// Set.add returns false for a model already seen, which ends the recursion on cycles and
		// on shared dependencies; two distinct objects with the same name and ruleset count as one
		// visit.
		if (!visited.add(transform)) {
			return;
		}
		// The name is added before the dependencies are visited, so the ruleset of the starting
		// model always comes first.
		names.add(transform.ruleSetName);
		for (IHTransform dependency : transform.dependencies) {
			collectRuleSetNames(dependency, names, visited);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IHTransform)) {
			return false;
		}
		IHTransform other = (IHTransform) o;
		// Either field may be null; Objects.equals treats two nulls as equal, and hashCode uses
		// the same two fields, so the two methods stay consistent.
		return Objects.equals(transformName, other.transformName) && Objects.equals(ruleSetName, other.ruleSetName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(transformName, ruleSetName);
	}

	@Override
	public String toString() {
		return transformName + " " + ruleSetName + ":" + ruleSetVersion + " (updated " + updateTime + ")";
	}
}
