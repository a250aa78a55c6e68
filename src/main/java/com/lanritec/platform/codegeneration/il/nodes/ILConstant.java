/*
 * Literal expression that pairs a value with its scalar type. The constructor is protected, so
 * callers outside the package and subclasses use the static create methods, each of which picks
 * the ILScalar type from the Java value type. Date, date-time and time-of-day constants stay as
 * strings but are first parsed by validateDateString, so a malformed string fails when the
 * constant is created.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class ILConstant<T1> extends AbstractExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final T1 value;

	protected ILConstant(ILType type, T1 value) {
		super(type);
		this.value = value;
	}

	@Override
	public <T> T accept(ILVisitor<T> vis) {
		return vis.visit(this);
	}

	public T1 getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("ILConstant[type=%s, value=%s]", getType(), value);
	}

	// Fluent creator for Java types
	public static ILConstant<Integer> create(Integer value) {
		return new ILConstant<>(ILScalar.INTEGER, value);
	}

	public static ILConstant<Double> create(Double value) {
		return new ILConstant<>(ILScalar.DOUBLE, value);
	}

	public static ILConstant<Character> create(Character value) {
		return new ILConstant<>(ILScalar.CHARACTER, value);
	}

    public static ILConstant<String> create(String value) {
        return new ILConstant<>(ILScalar.TEXT, value);
    }

    public static ILConstant<BigDecimal> create(BigDecimal value) {
        return new ILConstant<>(ILScalar.DECIMAL, value);
    }

    public static ILConstant<Boolean> create(Boolean value) {
        return new ILConstant<>(ILScalar.TRUEFALSE, value);
    }

    /**
     * Unlike create(Character), keeps the value as a String while still typing it CHARACTER.
     */
    public static ILConstant<String> createCharacter(String value) {
		return new ILConstant<>(ILScalar.CHARACTER, value);
	}

	/**
	 * The char given to validateDateString selects the format: 'D' here, 'M' for date-time and 'C'
	 * for time of day.
	 */
	public static ILConstant<String> createDate(String value) {
		validateDateString('D', value);
		return new ILConstant<>(ILScalar.DATE, value);
	}

	public static ILConstant<String> createDateTime(String value) {
		validateDateString('M', value);
		return new ILConstant<>(ILScalar.DATETIME, value);
	}

	public static ILConstant<String> createTimeOfDay(String value) {
		validateDateString('C', value);
		return new ILConstant<>(ILScalar.TIMEOFDAY, value);
	}

	/**
	 * Parses only to check the string and discards the result. An InvalidValueException is
	 * rethrown as SemanticAnalysisException with the original kept as its cause.
	 */
	private static void validateDateString(char type, String value) {
		try {
			PRStringFormat.pegaToDate(type, value, null);
		} catch (InvalidValueException e) {
			throw new SemanticAnalysisException("Error parsing Date/DateTime/TimeOfDay from String to java.util.Date", e);
		}
	}
}
