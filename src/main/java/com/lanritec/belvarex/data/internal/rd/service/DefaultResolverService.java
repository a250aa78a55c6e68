/*
 * Validates literal filter values against a property type and parses numbers.
 * isTypeCompatibleForLiteralFilterValue routes numeric types to parseInteger or parseDouble and
 * reads a thrown NumberFormatException as incompatible. Date types go to PRDateFormat with the
 * requestor's locale and zone. Both parsers try Java's plain parse first, then fall back to
 * parseLocalized, which uses NumberFormat for the requestor's locale and rejects trailing text.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.service.ResolverService;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Checks and converts literal filter values. Numbers are read in plain form first, then in the
 * requestor's locale (grouping and decimal separators of that locale); dates, date-times and
 * times of day in any form PRDateFormat reads for the requestor's locale and time zone, or as a
 * symbolic date; true-false values as true or false.
 */
class DefaultResolverService implements ResolverService {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean isTypeCompatibleForLiteralFilterValue(PropertyType propType, String fltValue, PRThread requestor) {
        // A missing type or value has nothing to check, so it counts as compatible.
        if (propType == null || fltValue == null) {
            return true;
        }
        String value = fltValue.trim();
        if (ValidationUtils.isNumericProperty(propType)) {
            try {
                if (propType == PropertyType.INTEGER) {
                    parseInteger(requestor, value);
                } else {
                    parseDouble(requestor, value);
                }
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        switch (propType) {
            case DATE:
            case DATETIME:
            case TIMEOFDAY:
                if (ValidationUtils.isSymbolicReference(value)) {
                    return true;
                }
                String locale = localeName(requestor);
                // Without a requestor, both locale and zone reach PRDateFormat as null.
                String timeZone = requestor == null ? null : requestor.getTimeZoneName();
                if (propType == PropertyType.DATE) {
                    return PRDateFormat.parseIfDate(locale, timeZone, null, value) != null;
                }
                if (propType == PropertyType.DATETIME) {
                    return PRDateFormat.parseIfDateTime(locale, timeZone, null, value) != null;
                }
                return PRDateFormat.parseIfTime(locale, timeZone, null, value) != null;
            case TRUEFALSE:
                return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
            default:
                // Types not checked here, text among them, accept any value.
                return true;
        }
    }

    @Override
    public double parseDouble(PRThread requestor, String fltValue) {
        String value = fltValue == null ? null : fltValue.trim();
        try {
            // The plain parse also accepts forms such as NaN, Infinity and 1e3 before any locale
            // rule applies.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return parseLocalized(requestor, value, false).doubleValue();
        } catch (NullPointerException e) {
            throw new NumberFormatException("null");
        }
    }

    @Override
    public int parseInteger(PRThread requestor, String fltValue) {
        String value = fltValue == null ? null : fltValue.trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Number n = parseLocalized(requestor, value, true);
            long l = n.longValue();
            // The integer-only parse stops at the decimal separator, so 1,5 in a German locale
            // fails the position check, while 1.234 there reads as 1234. This guard rejects values
            // beyond int range, such as 3.000.000.000.
            if (n.doubleValue() != l || l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw new NumberFormatException("Not an integer: " + fltValue);
            }
            return (int) l;
        }
    }

    private static Number parseLocalized(PRThread requestor, String value, boolean integerOnly) {
        // Integer.parseInt(null) ends up here and fails as an empty number.
        if (value == null || value.isEmpty()) {
            throw new NumberFormatException("Empty number: " + value);
        }
        String localeName = localeName(requestor);
        // Locale names use underscores, as in de_DE, and become tags such as de-DE; without a name
        // the JVM default locale applies.
        Locale locale = localeName == null ? Locale.getDefault() : Locale.forLanguageTag(localeName.replace('_', '-'));
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setParseIntegerOnly(integerOnly);
        ParsePosition pos = new ParsePosition(0);
        Number n = format.parse(value, pos);
        // The whole value must be a number; trailing text makes it incompatible.
        if (n == null || pos.getIndex() != value.length()) {
            throw new NumberFormatException("Not a number: " + value);
        }
        return n;
    }

    private static String localeName(PRThread requestor) {
        return requestor == null ? null : requestor.getLocaleName(0);
    }
}
