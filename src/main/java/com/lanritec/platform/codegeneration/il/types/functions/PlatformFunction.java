/*
 * Names the built-in functions that a PlatformFunctionDescriptor can refer to through getFunction.
 * Most constants carry a group prefix before the first underscore, such as DATETIME, FUAUTIL,
 * WHEN, AUTOMATION or LOOP, and the rest names the operation.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

public enum PlatformFunction {
    DATETIME_currentDateTime,
    DATETIME_getCurrentDateStamp,
    DATETIME_getCurrentTimeOfDayOnlyStamp,
    DATETIME_getCurrentTimeOfDayStamp,
    DATETIME_getCurrentTimeStamp,
    DATE_constructor,
	SYSTEM_currentTimeMillis,
    FUAUTIL_CompareTwoValues_boolean, //Comp(boolean, boolean)
    /**
     * The CompareTwoValues variants differ only in the operand type named in the suffix, so each
     * operand type has its own constant.
     */
    FUAUTIL_CompareTwoValues_double,
    FUAUTIL_CompareTwoValues_string,
    FUAUTIL_parseStringAsDateTime_decimal,
    FUAUTIL_parseStringAsDate_decimal,
    FUAUTIL_gatewayAPI,

    // ---------- DST Functions ---------
    propertyReferenceFilter, // propertyReferenceFilter()

    /* --------- PL Functions-- --------*/
    WHEN_IsInPageListWhen,
    WHEN_IndexInPageListWhen,
    WHEN_CountInPageListWhen,
    // ---------- Automation Module ----------
	    AUTOMATION_validateInputWrapper,
	    AUTOMATION_validateInput,
	    AUTOMATION_executeRuleWrapper,
	    AUTOMATION_copyPageListParam,
	    AUTOMATION_copyPageParam,
	    AUTOMATION_getResourcePage,

    // ---------- StringUtils Module ----------
    STRINGUTILS_isNotBlank,

	//D$ functions
	AUTOMATION_copyDataPageParam,
	AUTOMATION_copyListTypeDataPageParam,

    //Declarative rule functions
    DECLARATIVERULE_allMissingProperty,
    
    //Loop functions
    LOOP_createIterator,
    LOOP_createIteratorGroup,
    LOOP_hasNext,
    LOOP_next
}
