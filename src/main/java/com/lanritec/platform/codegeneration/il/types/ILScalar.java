/*
 * Enumerates the scalar kinds, each paired with the constant form that orders and dispatches its
 * literal values. Each form instance is created once per constant and shared by every use of that
 * scalar. Jackson writes each constant as a string because of the JsonFormat shape.
 */
package com.lanritec.platform.codegeneration.il.types;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.cforms.CharacterConstantForm;
import com.lanritec.platform.codegeneration.il.types.cforms.DateConstantForm;
import com.lanritec.platform.codegeneration.il.types.cforms.DateTimeConstantForm;
import com.lanritec.platform.codegeneration.il.types.cforms.DecimalConstantForm;
import com.lanritec.platform.codegeneration.il.types.cforms.DoubleConstantForm;
import com.lanritec.platform.codegeneration.il.types.cforms.IntegerConstantForm;
import com.lanritec.platform.codegeneration.il.types.cforms.TextConstantForm;
import com.lanritec.platform.codegeneration.il.types.cforms.TimeOfDayConstantForm;
import com.lanritec.platform.codegeneration.il.types.cforms.TrueFalseConstantForm;

/**
 * Represents any scalar (primitive or wrapped) type within the processor.
 */
@JsonFormat(shape = JsonFormat.Shape.STRING)
public enum ILScalar implements ILType {
	TEXT(new TextConstantForm()),
	TRUEFALSE(new TrueFalseConstantForm()),
	INTEGER(new IntegerConstantForm()),
	DOUBLE(new DoubleConstantForm()),
	DECIMAL(new DecimalConstantForm()),
	DATE(new DateConstantForm()),
	TIMEOFDAY(new TimeOfDayConstantForm()),
	DATETIME(new DateTimeConstantForm()),
	/**
	 * Still carries a constant form and is still dispatched like the others. The annotation only
	 * warns its users at compile time.
	 */
	@Deprecated
	CHARACTER(new CharacterConstantForm());
	
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final ILConstantForm constForm;

	private ILScalar(ILConstantForm constForm) {
		this.constForm = constForm;
	}
	
	/**
	 * The raw return type satisfies the generic interface method through an unchecked conversion,
	 * so a caller can assign it to any ILConstantForm<T>. Nothing here checks that T matches the
	 * scalar's constants.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ILConstantForm getConstantForm() {
		return constForm;
	}

	@Override
	public <V> V accept(ILTypeVisitor<V> visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * True only for DATE, DATETIME and TIMEOFDAY. Text, numeric, true/false and character kinds
	 * return false.
	 */
	public boolean isDateOrTimeType() {
		return this == DATE || this == DATETIME || this == TIMEOFDAY;
	}
}
