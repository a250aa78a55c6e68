/*
 * An import name, either single-type or on-demand, that turns a name written in source into its
 * fully qualified parts.
 */
package com.lanritec.jtr.types;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class Import extends Name {
	private final boolean onDemand;

	public Import(String[] parts, boolean onDemand) {
		super(parts);
		this.onDemand = onDemand;
	}

	public boolean isOnDemand() {
		return onDemand;
	}

	@Override
	public String getSimpleName() {
		// Only single-type imports have a simple name, so calling this on an on-demand import
		// throws IllegalStateException.
		Preconditions.checkState(!onDemand, "On demand imports do not have simple names");
		return parts[parts.length - 1];
	}

	/**
	 * The onDemand test runs first so getSimpleName is never reached for on-demand imports; a
	 * single-type import returns null unless its last part equals name[0], e.g. a.b.C with {C, D}
	 * gives {a, b, C, D}, while on-demand a.b with {C} gives {a, b, C}.
	 */
	public String[] qualify(String[] name) {
		if(!onDemand && !getSimpleName().equals(name[0]))
		   return null;
		String[] qualified;
		if(onDemand) {
			qualified = new String[parts.length + name.length];
			System.arraycopy(parts, 0, qualified, 0, parts.length);
			System.arraycopy(name, 0, qualified, parts.length, name.length);
		} else {
			qualified = new String[parts.length + name.length - 1];
			System.arraycopy(parts, 0, qualified, 0, parts.length);
			System.arraycopy(name, 1, qualified, parts.length, name.length - 1);
		}
		return qualified;
	}

	@Override
	public String toString() {
		return onDemand ? super.toString() + ".*" : super.toString();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Import))
			return false;
		Import o = (Import) obj;
		return onDemand == o.onDemand && Arrays.equals(parts, o.parts);
	}
}
