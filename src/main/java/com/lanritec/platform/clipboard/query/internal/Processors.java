/*
 * Supplies one ValueProcessor per target type. Each converts a raw value by passing its own type
 * code and the property's type to TypeUtils.getTypeSpecificValue, then casts the result. The code
 * each getTargetType returns is the same code its apply passes, so a caller that asks for the
 * target type gets the conversion that apply performs. Only STRING_PROCESSOR is public; the rest
 * are visible within the package.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

import java.util.Date;

/**
 * A simple results processor utility class
 */
public final class Processors {

	/**
	 * Private so the class serves only as a holder of the static processors.
	 */
	private Processors() {
	};

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Each cast assumes TypeUtils returns the Java type matching the code; if it returns another
	 * type, apply throws ClassCastException rather than converting further.
	 */
	static final ValueProcessor<Object, Integer> INTEGER_PROCESSOR = new ValueProcessor<Object, Integer>() {
		public Integer apply(Object aValue, char propertyType) {
			return (Integer) TypeUtils.getTypeSpecificValue('N', aValue, propertyType);
		};
		public char getTargetType() {
			return 'N';
		}
	};

	/**
	 * Keep the code passed in apply and the one returned by getTargetType identical when editing
	 * any processor, or callers will convert to one type and label it as another.
	 */
	static final ValueProcessor<Object, Boolean> BOOLEAN_PROCESSOR = new ValueProcessor<Object, Boolean>() {
		public Boolean apply(Object aValue, char propertyType) {
			return (Boolean)TypeUtils.getTypeSpecificValue('S', aValue, propertyType);
		}
		public char getTargetType() {
			return 'S';
		}
	};

	static final ValueProcessor<Object, Double> DOUBLE_PROCESSOR = new ValueProcessor<Object, Double>() {
		public Double apply(Object aValue, char propertyType) {
			return (Double)TypeUtils.getTypeSpecificValue('E', aValue, propertyType);
		}
		public char getTargetType() {
			return 'E';
		}
	};

	public static final ValueProcessor<Object, String> STRING_PROCESSOR = new ValueProcessor<Object, String>() {
		public String apply(Object aValue, char propertyType) {
			return (String)TypeUtils.getTypeSpecificValue('T', aValue, propertyType);
		}
		public char getTargetType() {
			return 'T';
		}
	};

	static final ValueProcessor<Object, BigDecimal> DECIMAL_PROCESSOR = new ValueProcessor<Object, BigDecimal>() {
		public BigDecimal apply(Object aValue, char propertyType) {
			return (BigDecimal)TypeUtils.getTypeSpecificValue('R', aValue, propertyType);
		}
		public char getTargetType() {
			return 'R';
		}
	};

	static final ValueProcessor<Object, Date> DATE_PROCESSOR = new ValueProcessor<Object, Date>() {
		public Date apply(Object aValue, char propertyType) {
			return (Date) TypeUtils.getTypeSpecificValue('D', aValue, propertyType);
		}
		public char getTargetType() {
			return 'D';
		}
	};

}
