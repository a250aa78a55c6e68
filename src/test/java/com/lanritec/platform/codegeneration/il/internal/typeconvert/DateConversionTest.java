/*
 * Checks the code generator's conversions to and from date types. ConversionValidator decides
 * which pairs of types may be converted. The convert helper dispatches on the target type and then
 * the source type, applying the result to a variable named "v" and printing the Java expression.
 * Dates are decimal day counts and times of day are fractions of a day, so conversions between
 * them are BigDecimal arithmetic. Text and record conversions call FUAUtil with a "pega" variable
 * assumed to be in scope in the generated code.
 */
package com.lanritec.platform.codegeneration.il.internal.typeconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.NameExpr;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;
import com.lanritec.platform.codegeneration.il.validator.converts.ConversionValidator;

import org.junit.Test;

/**
 * Conversions of the code generator to and from dates: which ones are allowed, and the Java they
 * become (dates are decimal day counts, times of day fractions of a day).
 */
public class DateConversionTest {

    private static String convert(ILType from, ILType to) {
        Expression source = new NameExpr("v");
        // Double dispatch: the target type picks a visitor for itself, and the source type's
        // accept picks the conversion from that visitor.
        return from.accept(to.accept(new ConversionDispatcher(source))).toString();
    }

    @Test
    public void allowedConversions() {
        assertTrue(ConversionValidator.validate(ILScalar.TEXT, ILScalar.DATE));
        assertTrue(ConversionValidator.validate(ILScalar.DATETIME, ILScalar.TIMEOFDAY));
        // A time of day carries no day, so it cannot become a date, while a date-time may drop its
        // date part on the line above.
        assertFalse(ConversionValidator.validate(ILScalar.TIMEOFDAY, ILScalar.DATE));
        assertFalse(ConversionValidator.validate(ILScalar.INTEGER, ILScalar.CHARACTER));
        assertTrue(ConversionValidator.validate(ILScalar.TEXT, PlatformRecords.STRING_BUFFER));
    }

    @Test
    public void dateTimeBecomesWholeDaysOrFractionOfDay() {
        // Flooring to scale 0 keeps whole days, for example 3.25 becomes 3. The subtraction on the
        // next line keeps 3.25 - 3 = 0.25 of a day.
        assertEquals("v.setScale(0, BigDecimal.ROUND_FLOOR)", convert(ILScalar.DATETIME, ILScalar.DATE));
        assertEquals("v.subtract(v.setScale(0, BigDecimal.ROUND_FLOOR))", convert(ILScalar.DATETIME, ILScalar.TIMEOFDAY));
        assertEquals("com.lanritec.belvarex.priv.FUAUtil.parseStringAsDate(pega, v)", convert(ILScalar.TEXT, ILScalar.DATE));
        assertEquals("com.lanritec.belvarex.priv.FUAUtil.convertBDAsDate(pega, v)", convert(ILScalar.DATE, PlatformRecords.DATE_RECORD));
    }

    @Test
    public void decimalBecomesBooleanByValueNotScale() {
        // compareTo ignores scale, so 0.00 gives false just as 0 does. An equals check would
        // compare scales as well.
        assertEquals("(v.compareTo(BigDecimal.ZERO) != 0)", convert(ILScalar.DECIMAL, ILScalar.TRUEFALSE));
    }

    @Test
    public void javaGeneratorConvertsConstants() {
        JavaCodeGenerator generator = new JavaCodeGenerator(null, null);
        assertEquals("com.lanritec.belvarex.priv.FUAUtil.parseStringAsDate(pega, \"2020-01-01\")",
                generator.generateCode(new ILTypeConvert(ILScalar.DATE, ILConstant.create("2020-01-01"))));
        // An integer constant becomes text through Integer.toString, with the constant written
        // inline.
        assertEquals("Integer.toString(5)", generator.generateCode(new ILTypeConvert(ILScalar.TEXT, ILConstant.create(5))));
    }
}
