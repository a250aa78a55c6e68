/*
 * Names the comparison operators a filter condition can use, each with a text that enumOf resolves
 * back to a constant regardless of case. getRuntimePrefixSuffixAndOperation reduces the pattern
 * operators to a plain LIKE or NOT LIKE OperatorType plus % wildcards to put around the compared
 * value, and maps every other operator one-to-one.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum OperationType {

	EQ("="), 
	NEQ("!="), 
	GT(">"), 
	GTE(">="), 
	LT("<"), 
	LTE("<="), 
	LIKE("Like"), 
	NOTLIKE("Not Like"), 
	ISNULL("IS NULL"), 
	ISNOTNULL("IS NOT NULL"), 
	STARTSWITH("StartsWith"), 
	NOTSTARTSWITH("NotStartsWith"), 
	ENDSWITH("EndsWith"), 
	NOTENDSWITH("NotEndsWith"), 
	CONTAINS("Contains"), 
	NOTCONTAINS("NotContain"),
	ISTRUE("IsTrue"),
	ISFALSE("IsFalse");
	private static final String VERSION = ModuleVersion.register("$Id: OperationType.java 189795 2016-04-28 09:30:06Z bjones $");

	private final String type;

	OperationType(String type) {
		this.type = type;
	}

	public String asString() {
		return type;
	}

	public static com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType enumOf(String operationType) {
		for (com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType o : values()) {
			// Ignores case, so "like" and "LIKE" both give LIKE; a null argument matches nothing
			// and ends in the exception.
			if (o.type.equalsIgnoreCase(operationType))
				return o;
		}
		throw new IllegalArgumentException("Invalid operation type: " + operationType);
	}

	/**
	 * Get the list of operator and suffix and prefix
	 * @return the runtime operator, the prefix and the suffix
	 */
	public Object[] getRuntimePrefixSuffixAndOperation() {
		// Both stay empty unless a pattern case sets them, so concatenating prefix, value and
		// suffix then leaves the value unchanged.
		String prefix = "";
		String suffix = "";

		OperatorType runtimeType = null;

		switch (this) {
		case STARTSWITH:
			runtimeType = OperatorType.LIKE;
			suffix = "%";
			break;
		case NOTSTARTSWITH:
			runtimeType = OperatorType.NOTLIKE;
			suffix = "%";
			break;
		case ENDSWITH:
			runtimeType = OperatorType.LIKE;
			prefix = "%";
			break;
		case NOTENDSWITH:
			runtimeType = OperatorType.NOTLIKE;
			prefix = "%";
			break;
		// With value abc, CONTAINS yields LIKE and the pattern %abc%, whereas STARTSWITH yields
		// abc% and ENDSWITH yields %abc.
		case CONTAINS:
			runtimeType = OperatorType.LIKE;
			prefix = "%";
			suffix = "%";
			break;
		case NOTCONTAINS:
			runtimeType = OperatorType.NOTLIKE;
			prefix = "%";
			suffix = "%";
			break;
		case LIKE:
			runtimeType = OperatorType.LIKE;
			break;
		case NOTLIKE:
			runtimeType = OperatorType.NOTLIKE;
			break;
		case ISNULL:
			runtimeType = OperatorType.ISNULL;
			break;
		case ISNOTNULL:
			runtimeType = OperatorType.ISNOTNULL;
			break;
		case EQ:
			runtimeType = OperatorType.EQ;
			break;
		case NEQ:
			runtimeType = OperatorType.NEQ;
			break;
		case GT:
			runtimeType = OperatorType.GT;
			break;
		case GTE:
			runtimeType = OperatorType.GTE;
			break;
		case LT:
			runtimeType = OperatorType.LT;
			break;
		case LTE:
			runtimeType = OperatorType.LTE;
			break;
		case ISTRUE:
			runtimeType = OperatorType.ISTRUE;
			break;
		case ISFALSE:
			runtimeType = OperatorType.ISFALSE;
			break;		
		// Reached only by a constant without its own case; every current constant has one.
		default:
			runtimeType = OperatorType.EQ;
			break;
		}

		// Element order is fixed: index 0 holds the OperatorType, index 1 the prefix and index 2
		// the suffix, and callers must cast each element.
		return new Object[] { runtimeType, prefix, suffix };
	}

}
