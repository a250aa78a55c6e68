/*
 * Builds a lookup table from each PlatformFunction key to a descriptor that pairs a call-scope
 * name, a reflected Java method or constructor, and an ILFunctionType signature used for type
 * checking. A static initializer resolves the reflected members once, when the class is loaded.
 * The static descriptor fields are then built from those members in declaration order, so that
 * initializer must stay above them. Each constructor call puts the static descriptors into its own
 * EnumMap and adds the page-list and rule-execution descriptors, whose signatures depend on the
 * given base class. Callers read descriptors through get, which can specialize a polymorphic
 * signature with type-variable bindings.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILIteratorRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;
import com.lanritec.platform.executionengine.intrinsic.PageListUtility;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.PageIterator;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.Runtime;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;

import java.lang.reflect.Member;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A registry of platform functions.
 * 
 * The set of code to be produced for a PegaScript program is determined in part by
 * which functions are used inside that program. This registry provides an enumeration
 * of the functions which could potentially be used but the actual code for any given
 * function is only generated when the function is used.
 * 
 * Each descriptor contains a function identifier, description of the function call, and an ILType
 * to be used for type checking.
 *
 * Functions are registered under "call-scopes", which are the classes, interfaces, or
 * packages which define where the method is.
 *
 */
public class PlatformFunctionRegistry
{

	/**
	 * Version id defintion.
	 */
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Used only by the static initializer, to report a reflected member that could not be
	 * resolved.
	 */
	private static final Logger slf4jLog = LoggerFactory.getLogger(PlatformFunctionRegistry.class);

	/**
	 * Parameter lists for the IL signatures below; most follow, in order, the Java parameter types
	 * passed to getMethod for the matching member. Several lists are shared by more than one
	 * signature, so editing one changes every signature built from it. Arrays.asList makes each
	 * list fixed-size. The fields are not final, but reassigning one after class load cannot
	 * change signatures that were already built from it.
	 */
	static List<ILType> PARAM_SINGLE_INTEGER = Arrays.asList(ILScalar.INTEGER);
	static List<ILType> PARAM_SINGLE_DATE = Arrays.asList(PlatformRecords.DATE_RECORD);
	static List<ILType> PARAM_SINGLE_BOOLEAN = Arrays.asList(ILScalar.TRUEFALSE);
	/**
	 * Empty list for zero-argument members, shared by the Date constructor and
	 * System.currentTimeMillis signatures.
	 */
	static List<ILType> PARAM_SINGLE_VOID = Arrays.asList();
	/**
	 * Value, operator record, value: the same order as the compareTwoValues overloads, which take
	 * the comparison operator between the two operands. There is one list per operand type, so
	 * each overload gets its own signature.
	 */
	static List<ILType> PARAM_CompareTwoValues_booelan = Arrays.asList(ILScalar.TRUEFALSE, PlatformRecords.COMPARE_TWO_VALUES_OP, ILScalar.TRUEFALSE);
	static List<ILType> PARAM_CompareTwoValues_double = Arrays.asList(ILScalar.DOUBLE, PlatformRecords.COMPARE_TWO_VALUES_OP, ILScalar.DOUBLE);
	static List<ILType> PARAM_CompareTwoValues_string = Arrays.asList(ILScalar.TEXT, PlatformRecords.COMPARE_TWO_VALUES_OP, ILScalar.TEXT);
	static List<ILType> PARAM_ParseStringAsDateTime_Date = Arrays.asList(PlatformRecords.PEGA_API, ILScalar.TEXT);
	/**
	 * Only the gateway signature uses this list, and that descriptor has no reflected member, so
	 * no Java lookup fixes this order.
	 */
	static List<ILType> PARAM_GatewayAPI = Arrays.asList(ILScalar.TEXT, ILScalar.TEXT, PlatformRecords.LIST, PlatformRecords.LIST);
	static List<ILType> PARAM_ParseStringAsDate_Date = Arrays.asList(PlatformRecords.PEGA_API, ILScalar.TEXT);
	static List<ILType> PARAM_propertyReferenceFilter = Arrays.asList(ILScalar.TEXT, PlatformRecords.CLIPBOARDPAGE, ILScalar.CHARACTER);
	/**
	 * A single TRUEFALSE parameter, while the reflected validateInputWrapper member is matched
	 * with a boolean array parameter.
	 */
	static List<ILType> PARAM_validateInputWrapper = Arrays.asList(ILScalar.TRUEFALSE);
	static List<ILType> PARAM_createPageListReferenceAndCopy = Arrays.asList(PlatformRecords.PUBLIC_API, ILScalar.TEXT);
	static List<ILType> PARAM_createPageReferenceAndCopy = Arrays.asList(PlatformRecords.PUBLIC_API, ILScalar.TEXT, ILScalar.TEXT);
	static List<ILType> PARAM_getResourcePageReferenceAndCopy = Arrays.asList(PlatformRecords.PUBLIC_API, ILScalar.TEXT, ILScalar.TEXT);		
	static List<ILType> PARAM_STRINGUTILS_isNotBlank = Arrays.asList(ILScalar.TEXT);
	/**
	 * The signatures that take PARAM_SINGLE_INTEGER describe formatIDT(long): this one and the two
	 * time-of-day and time stamp ones. The two that take PARAM_SINGLE_DATE describe
	 * formatInternalDate and formatInternalTime, which take a Date.
	 */
	static final ILFunctionType FUNCTIONTYPE_DATETIME_currentdatetime = new ILFunctionType(ILScalar.TEXT, PARAM_SINGLE_INTEGER);
	static final ILFunctionType FUNCTIONTYPE_DATETIME_getcurrentdatestamp = new ILFunctionType(ILScalar.TEXT, PARAM_SINGLE_DATE);
	static final ILFunctionType FUNCTIONTYPE_DATETIME_getcurrenttimeofdayonlystamp = new ILFunctionType(ILScalar.TEXT, PARAM_SINGLE_DATE);
	static final ILFunctionType FUNCTIONTYPE_DATETIME_getcurrenttimeofdaystamp = new ILFunctionType(ILScalar.TEXT, PARAM_SINGLE_INTEGER);
	static final ILFunctionType FUNCTIONTYPE_DATETIME_getcurrenttimestamp = new ILFunctionType(ILScalar.TEXT, PARAM_SINGLE_INTEGER);
	static final ILFunctionType FUNCTIONTYPE_DATE_constructor = new ILFunctionType( PlatformRecords.DATE_RECORD, PARAM_SINGLE_VOID);
	static final ILFunctionType FUNCTIONTYPE_SYSTEM_currentTimeMillis = new ILFunctionType(ILScalar.INTEGER, PARAM_SINGLE_VOID);
	static final ILFunctionType FUNCTIONTYPE_FUAUTIL_compareTwoValues_boolean = new ILFunctionType(ILScalar.TRUEFALSE, PARAM_CompareTwoValues_booelan);
	static final ILFunctionType FUNCTIONTYPE_FUAUTIL_compareTwoValues_double = new ILFunctionType(ILScalar.TRUEFALSE, PARAM_CompareTwoValues_double);
	static final ILFunctionType FUNCTIONTYPE_FUAUTIL_compareTwoValues_string = new ILFunctionType(ILScalar.TRUEFALSE, PARAM_CompareTwoValues_string);
	/**
	 * Both date parsers return DECIMAL from an API record and a text value, matching the two
	 * reflected parse methods, which take the API object and a String.
	 */
	static final ILFunctionType FUNCTIONTYPE_FUAUTIL_parseStringAsDateTime_decimal = new ILFunctionType(ILScalar.DECIMAL, PARAM_ParseStringAsDateTime_Date);
	static final ILFunctionType FUNCTIONTYPE_FUAUTIL_parseStringAsDate_decimal = new ILFunctionType(ILScalar.DECIMAL, PARAM_ParseStringAsDate_Date);
	/**
	 * Text, page, character in that order, matching the String, ClipboardPage, char lookup; the
	 * result is a collection of clipboard properties rather than a scalar.
	 */
	static final ILFunctionType FUNCTIONTYPE_propertyReferenceFilter = new ILFunctionType(PlatformRecords.CLIPBOARDPROPERTYCOLLECTION, PARAM_propertyReferenceFilter);
	/**
	 * Seven parameters in the same order as the reflected validateInput member: three texts, a
	 * flag, the public API record, a list and a final text.
	 */
	static List<ILType> PARAM_validateInput = Arrays.asList(ILScalar.TEXT, ILScalar.TEXT, ILScalar.TEXT, ILScalar.TRUEFALSE, PlatformRecords.PUBLIC_API, ILListType.LIST, ILScalar.TEXT);
	static final ILFunctionType FUNCTIONTYPE_validateInput = new ILFunctionType(ILScalar.TRUEFALSE, PARAM_validateInput);
	/**
	 * Built with an explicit empty type-variable list, so the wrapper signature declares no type
	 * variables.
	 */
	static final ILFunctionType FUNCTIONTYPE_validateInputWrapper = new ILFunctionType(Collections.emptyList(), ILScalar.TRUEFALSE, PARAM_validateInputWrapper);
	static final ILFunctionType FUNCTIONTYPE_copyPageListParam = new ILFunctionType(ILScalar.TEXT, PARAM_createPageListReferenceAndCopy);
	static final ILFunctionType FUNCTIONTYPE_copyPageParam = new ILFunctionType(ILScalar.TEXT, PARAM_createPageReferenceAndCopy);
	/**
	 * Reuses the page-list parameter list, and the next line reuses the page parameter list. These
	 * descriptors differ from copyPageListParam and copyPageParam only in key and backing member.
	 */
	static final ILFunctionType FUNCTIONTYPE_copyListTypeDataPageParam = new ILFunctionType(ILScalar.TEXT, PARAM_createPageListReferenceAndCopy);
	static final ILFunctionType FUNCTIONTYPE_copyDataPageParam = new ILFunctionType(ILScalar.TEXT, PARAM_createPageReferenceAndCopy);
	/**
	 * Takes the same parameters as the page copy signature but returns a page record instead of
	 * TEXT.
	 */
	static final ILFunctionType FUNCTIONTYPE_getResourcePage = new ILFunctionType( PlatformRecords.CLIPBOARDPAGE, PARAM_getResourcePageReferenceAndCopy);
	static final ILFunctionType FUNCTIONTYPE_STRINGUTILS_isNotBlank = new ILFunctionType(ILScalar.TRUEFALSE, PARAM_STRINGUTILS_isNotBlank);
	/**
	 * A boolean in and a boolean out, matching allowMissingPropertyException(boolean).
	 */
	static final ILFunctionType FUNCTIONTYPE_allowMissingPropertyException = new ILFunctionType(ILScalar.TRUEFALSE, PARAM_SINGLE_BOOLEAN);
	/**
	 * The gateway result is the general VALUE type, so callers get no narrower type from this
	 * signature.
	 */
	static final ILFunctionType FUNCTIONTYPE_FUAUTIL_gatewayAPI = new ILFunctionType(ILValueType.VALUE, PARAM_GatewayAPI);
	/**
	 * Polymorphic loop signatures: T is a type variable bounded by VALUE, and X is a variable
	 * bounded by T. X ties the element type of the collection passed in to the element type of the
	 * iterator returned. The group and list forms differ only in the container type of the
	 * parameter.
	 */
	static final ILFunctionType FUNCTIONTYPE_loopCreateIteratorGroup = new ILFunctionType(
	        Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "T")),
	        ILIteratorRecordType.ITERATOR.construct(ILTypeVariable.typeVar(ILTypeVariable.typeVar(ILValueType.VALUE, "T"), "X")),
	        Arrays.asList(ILGroupType.GROUP.construct(ILTypeVariable.typeVar(ILTypeVariable.typeVar(ILValueType.VALUE, "T"), "X")))
	);	
	static final ILFunctionType FUNCTIONTYPE_loopCreateIteratorList = new ILFunctionType(
	        Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "T")),
	        ILIteratorRecordType.ITERATOR.construct(ILTypeVariable.typeVar(ILTypeVariable.typeVar(ILValueType.VALUE, "T"), "X")),
	        Arrays.asList(ILListType.LIST.construct(ILTypeVariable.typeVar(ILTypeVariable.typeVar(ILValueType.VALUE, "T"), "X")))
	);
	/**
	 * Takes the iterator over X and returns TRUEFALSE, whatever T is bound to.
	 */
	static final ILFunctionType FUNCTIONTYPE_loopHasNext = new ILFunctionType(
	        Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "T")),
	        ILScalar.TRUEFALSE,
	        Arrays.asList(ILIteratorRecordType.ITERATOR.construct(ILTypeVariable.typeVar(ILTypeVariable.typeVar(ILValueType.VALUE, "T"), "X")))
	);
	/**
	 * Returns T, the bound of X, rather than X itself, while taking the same iterator type as
	 * hasNext.
	 */
	static final ILFunctionType FUNCTIONTYPE_loopNext = new ILFunctionType(
	        Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "T")),
	        ILTypeVariable.typeVar(ILValueType.VALUE, "T"),
	        Arrays.asList(ILIteratorRecordType.ITERATOR.construct(ILTypeVariable.typeVar(ILTypeVariable.typeVar(ILValueType.VALUE, "T"), "X")))
	);

	/**
	 * @deprecated This descriptor does not actually correspond to anything which ought to be called.
	 */
	@Deprecated
	public static final PlatformFunctionDescriptor DESCRIPTOR_PRDATEFORMAT_formatInternalDateTime = null;

	// Reflected members backing the descriptors
	static Member methodFormatIDT;

	/**
	 * Each of these fields is assigned once in the static initializer. A field stays null if its
	 * own lookup fails or if a lookup earlier in the try block fails.
	 */
	static Member methodFormatInternalDate;

	static Member methodFormatInternalTime;

	static Member constructorDate;

	static Member methodSystemCurrentTimeMillis;

	static Member methodCompareTwoValuesBoolean;

	static Member methodCompareTwoValuesDouble;

	static Member methodCompareTwoValuesString;

	static Member methodPropertyReferenceFilter;

	/**
	 * Three page-list members with the same parameter classes; the constructor chooses among them
	 * by PlatformFunction key instead of through static descriptor fields.
	 */
	static Member methodIsInPageListWhen;

	static Member methodIndexInPageListWhen;

	static Member methodCountInPageListWhen;

	static Member methodValidateInputWrapper;

	static Member methodValidateInput;

	/**
	 * Read only by the constructor, for the AUTOMATION_executeRuleWrapper descriptor, whose
	 * signature also depends on the base class.
	 */
	static Member methodExecuteRuleWrapper;

	static Member methodCopyPageListParam;

	static Member methodCopyPageParam;

	static Member methodGetResourcePage;

	static Member methodParseStringAsDateTime;

	static Member methodParseStringAsDate;

	static Member methodCheckIsNotBlank;

	static Member methodAllowMissingPropertyException;

	/**
	 * Shared by the list and group loop descriptors; both resolve to the same
	 * createIterator(ClipboardProperty) method.
	 */
	static Member methodLoopCreateIterator;

	static Member methodLoopHasNext;

	static Member methodLoopNext;

	/**
	 * Declared after the loop members but resolved in the static block before getResourcePage. The
	 * order of the lookups, not the order of the declarations, decides which fields are left null
	 * when a lookup fails.
	 */
	static Member methodCopyDataPageParam;

	static Member methodCopyListTypeDataPageParam;
	
	static {
		// A single try covers every lookup, so the first NoSuchMethodException or
		// SecurityException also skips all the lookups after it. For example, if the double
		// overload of compareTwoValues is not found, the string overload and every later lookup
		// stay null, while the earlier ones are set.
		try {
			methodFormatIDT = PRDateFormat.class.getMethod("formatIDT", long.class);
			methodFormatInternalDate = PRDateFormat.class.getMethod("formatInternalDate", Date.class);
			methodFormatInternalTime = PRDateFormat.class.getMethod("formatInternalTime", Date.class);
			constructorDate = Date.class.getConstructor();
			methodSystemCurrentTimeMillis = System.class.getMethod("currentTimeMillis");
			// Overloads are told apart by their exact parameter classes; boolean.class matches
			// only a primitive boolean parameter, not a Boolean wrapper.
			methodCompareTwoValuesBoolean = FUAUtil.class.getMethod("compareTwoValues", boolean.class, FUAUtil.C2VOp.class, boolean.class);
			methodCompareTwoValuesDouble = FUAUtil.class.getMethod("compareTwoValues", double.class, FUAUtil.C2VOp.class, double.class);
			methodCompareTwoValuesString = FUAUtil.class.getMethod("compareTwoValues", String.class, FUAUtil.C2VOp.class, String.class);
			methodParseStringAsDateTime = FUAUtil.class.getMethod("parseStringAsDateTime", PegaAPI.class, String.class);
			methodParseStringAsDate = FUAUtil.class.getMethod("parseStringAsDate", PegaAPI.class, String.class);
			methodPropertyReferenceFilter =  PegaAPI.class.getMethod("propertyReferenceFilter", String.class, ClipboardPage.class, char.class);
			methodIsInPageListWhen = PageListUtility.class.getMethod("isInPageListWhen", Runtime.class, RuleHandle.class, ClipboardProperty.class, ParameterPage.class);
			methodIndexInPageListWhen = PageListUtility.class.getMethod("indexInPageListWhen", Runtime.class, RuleHandle.class, ClipboardProperty.class, ParameterPage.class);
			methodCountInPageListWhen = PageListUtility.class.getMethod("countInPageListWhen", Runtime.class, RuleHandle.class, ClipboardProperty.class, ParameterPage.class);
			// boolean[].class matches a method whose only parameter is a boolean array, which is
			// also how a boolean varargs parameter appears to reflection.
			methodValidateInputWrapper = AutomationUtils.class.getMethod("validateInputWrapper", boolean[].class);
			methodValidateInput = AutomationUtils.class.getMethod("validateInput", String.class, String.class, String.class, boolean.class, PublicAPI.class, List.class, String.class);
			methodExecuteRuleWrapper = AutomationUtils.class.getMethod("execute", Runtime.class, RuleHandle.class, ClipboardPage.class, ParameterPage.class, Aspect.class, List.class);
			methodCopyPageListParam = AutomationUtils.class.getMethod("copyPageListParam", PublicAPI.class, String.class);
			methodCopyPageParam = AutomationUtils.class.getMethod("copyPageParam", PublicAPI.class, String.class, String.class);
			methodCopyDataPageParam = AutomationUtils.class.getMethod("copyDataPageParam", PublicAPI.class, String.class, String.class);
			methodCopyListTypeDataPageParam = AutomationUtils.class.getMethod("copyListTypeDataPageParam", PublicAPI.class, String.class);
			methodGetResourcePage = AutomationUtils.class.getMethod("getResourcePage", PublicAPI.class, String.class, String.class);
			methodCheckIsNotBlank = StringUtils.class.getMethod("isNotBlank", String.class);
			methodAllowMissingPropertyException = PegaAPI.class.getMethod("allowMissingPropertyException", boolean.class);
			methodLoopCreateIterator = Runtime.class.getMethod("createIterator", ClipboardProperty.class);
			// No parameter types are passed, so these two lookups match the no-argument hasNext
			// and next on PageIterator.
			methodLoopHasNext = PageIterator.class.getMethod("hasNext");
			methodLoopNext = PageIterator.class.getMethod("next");
		} catch (NoSuchMethodException | SecurityException e) {
			// The exception is logged and not rethrown, so class initialization still completes.
			// Descriptors created afterwards receive null for any unresolved member, and get
			// returns them like any other descriptor.
			slf4jLog.error("Unable to find method during registry construction", e);
		}
	}

	/**
	 * Static fields are initialized in textual order after the static block above, so every Member
	 * read here has already been resolved or left null. Moving a descriptor above that block would
	 * capture null even when its lookup succeeds. This descriptor and the two time-of-day and time
	 * stamp descriptors below share methodFormatIDT.
	 */
	public static final PlatformFunctionDescriptor DESCRIPTOR_DATETIME_currentDateTime = new PlatformFunctionDescriptor(PlatformFunction.DATETIME_currentDateTime,
			"PRDateFormat",
			methodFormatIDT,
			FUNCTIONTYPE_DATETIME_currentdatetime);

	public static final PlatformFunctionDescriptor DESCRIPTOR_DATETIME_getCurrentDateStamp = new PlatformFunctionDescriptor(PlatformFunction.DATETIME_getCurrentDateStamp,
			"PRDateFormat",
			methodFormatInternalDate,
			FUNCTIONTYPE_DATETIME_getcurrentdatestamp);

	public static final PlatformFunctionDescriptor DESCRIPTOR_DATETIME_getCurrentTimeOfDayOnlyStamp = new PlatformFunctionDescriptor(PlatformFunction.DATETIME_getCurrentTimeOfDayOnlyStamp,
			"PRDateFormat",
			methodFormatInternalTime,
			FUNCTIONTYPE_DATETIME_getcurrenttimeofdayonlystamp);

	public static final PlatformFunctionDescriptor DESCRIPTOR_DATETIME_getCurrentTimeOfDayStamp = new PlatformFunctionDescriptor(PlatformFunction.DATETIME_getCurrentTimeOfDayStamp,
			"PRDateFormat",
			methodFormatIDT,
			FUNCTIONTYPE_DATETIME_getcurrenttimeofdaystamp);

	public static final PlatformFunctionDescriptor DESCRIPTOR_DATETIME_getCurrentTimeStamp = new PlatformFunctionDescriptor(PlatformFunction.DATETIME_getCurrentTimeStamp,
			"PRDateFormat",
			methodFormatIDT,
			FUNCTIONTYPE_DATETIME_getcurrenttimestamp);

	/**
	 * Backed by a Constructor rather than a Method; holding members as Member lets both kinds use
	 * the same descriptor slot.
	 */
	public static final PlatformFunctionDescriptor DESCRIPTOR_DATE_constructor = new PlatformFunctionDescriptor(PlatformFunction.DATE_constructor,
			"Date",
			constructorDate,
			FUNCTIONTYPE_DATE_constructor);

	public static final PlatformFunctionDescriptor DESCRIPTOR_SYSTEM_currentTimeMillis = new PlatformFunctionDescriptor(PlatformFunction.SYSTEM_currentTimeMillis,
			"System",
			methodSystemCurrentTimeMillis,
			FUNCTIONTYPE_SYSTEM_currentTimeMillis);

	public static final PlatformFunctionDescriptor DESCRIPTOR_FUAUTIL_CompareTwoValues_boolean = new PlatformFunctionDescriptor(PlatformFunction.FUAUTIL_CompareTwoValues_boolean,
			"FUAUtil",
			methodCompareTwoValuesBoolean,
			FUNCTIONTYPE_FUAUTIL_compareTwoValues_boolean);

	public static final PlatformFunctionDescriptor DESCRIPTOR_FUAUTIL_CompareTwoValues_double = new PlatformFunctionDescriptor(PlatformFunction.FUAUTIL_CompareTwoValues_double,
			"FUAUtil",
			methodCompareTwoValuesDouble,
			FUNCTIONTYPE_FUAUTIL_compareTwoValues_double);

	public static final PlatformFunctionDescriptor DESCRIPTOR_FUAUTIL_CompareTwoValues_string = new PlatformFunctionDescriptor(PlatformFunction.FUAUTIL_CompareTwoValues_string,
			"FUAUtil",
			methodCompareTwoValuesString,
			FUNCTIONTYPE_FUAUTIL_compareTwoValues_string);

	public static final PlatformFunctionDescriptor DESCRIPTOR_FUAUTIL_ParseStringAsDateTime_decimal = new PlatformFunctionDescriptor(PlatformFunction.FUAUTIL_parseStringAsDateTime_decimal,
			"FUAUtil",
			methodParseStringAsDateTime,
			FUNCTIONTYPE_FUAUTIL_parseStringAsDateTime_decimal);

	/**
	 * Carries only a signature: its call scope and reflected member are both null.
	 */
	public static final PlatformFunctionDescriptor DESCRIPTOR_FUAUTIL_gatewayAPI = new PlatformFunctionDescriptor(PlatformFunction.FUAUTIL_gatewayAPI,
			null,
			null,
			FUNCTIONTYPE_FUAUTIL_gatewayAPI);

	/**
	 * An instance field rather than a static one, so it is created again for each registry. Java
	 * runs instance field initializers before the constructor body, so it is already set when the
	 * constructor registers it.
	 */
	private final PlatformFunctionDescriptor DESCRIPTOR_FUAUTIL_ParseStringAsDate_decimal = new PlatformFunctionDescriptor(PlatformFunction.FUAUTIL_parseStringAsDate_decimal,
			"FUAUtil",
			methodParseStringAsDate,
			FUNCTIONTYPE_FUAUTIL_parseStringAsDate_decimal);

	/**
	 * Uses the same call scope as the other descriptors backed by API methods,
	 * allowMissingPropertyException and the createIterator pair.
	 */
	public static final PlatformFunctionDescriptor DESCRIPTOR_propertyReferenceFilter = new PlatformFunctionDescriptor(PlatformFunction.propertyReferenceFilter,
			"pega",
			methodPropertyReferenceFilter,
			FUNCTIONTYPE_propertyReferenceFilter);

	public static final PlatformFunctionDescriptor DESCRIPTOR_validateInputWrapper = new PlatformFunctionDescriptor(PlatformFunction.AUTOMATION_validateInputWrapper,
			"AutomationUtils",
			methodValidateInputWrapper,
			FUNCTIONTYPE_validateInputWrapper);

	public static final PlatformFunctionDescriptor DESCRIPTOR_validateInput = new PlatformFunctionDescriptor(PlatformFunction.AUTOMATION_validateInput,
			"AutomationUtils",
			methodValidateInput,
			FUNCTIONTYPE_validateInput);

	public static final PlatformFunctionDescriptor DESCRIPTOR_copyPageListParam = new PlatformFunctionDescriptor(PlatformFunction.AUTOMATION_copyPageListParam,
			"AutomationUtils",
			methodCopyPageListParam,
			FUNCTIONTYPE_copyPageListParam);

	public static final PlatformFunctionDescriptor DESCRIPTOR_copyPageParam = new PlatformFunctionDescriptor(PlatformFunction.AUTOMATION_copyPageParam,
				"AutomationUtils",
				methodCopyPageParam,
				FUNCTIONTYPE_copyPageParam);

	public static final PlatformFunctionDescriptor DESCRIPTOR_getResourcePage = new PlatformFunctionDescriptor(PlatformFunction.AUTOMATION_getResourcePage,
		"AutomationUtils",
		methodGetResourcePage,
		FUNCTIONTYPE_getResourcePage);

	public static final PlatformFunctionDescriptor DESCRIPTOR_stringIsNotBlank = new PlatformFunctionDescriptor(PlatformFunction.STRINGUTILS_isNotBlank,
			"StringUtils",
			methodCheckIsNotBlank,
			FUNCTIONTYPE_STRINGUTILS_isNotBlank);

	public static final PlatformFunctionDescriptor DESCRIPTOR_allowMissingPropertyException = new PlatformFunctionDescriptor(PlatformFunction.DECLARATIVERULE_allMissingProperty,
			"pega",
			methodAllowMissingPropertyException,
			FUNCTIONTYPE_allowMissingPropertyException);

	public static final PlatformFunctionDescriptor DESCRIPTOR_copyDataPageParam = new PlatformFunctionDescriptor(PlatformFunction.AUTOMATION_copyDataPageParam,
		"AutomationUtils",
		methodCopyDataPageParam,
		FUNCTIONTYPE_copyDataPageParam);
	
	public static final PlatformFunctionDescriptor DESCRIPTOR_copyListTypeDataPageParam = new PlatformFunctionDescriptor(PlatformFunction.AUTOMATION_copyListTypeDataPageParam,
		"AutomationUtils",
		methodCopyListTypeDataPageParam,
		FUNCTIONTYPE_copyListTypeDataPageParam);
	
	/**
	 * The list and group descriptors share the reflected createIterator member and differ only in
	 * key and signature: one accepts a list, the other a group.
	 */
	public static final PlatformFunctionDescriptor DESCRIPTOR_loopCreateIteratorList = new PlatformFunctionDescriptor(PlatformFunction.LOOP_createIterator,
			"pega",
			methodLoopCreateIterator,
			FUNCTIONTYPE_loopCreateIteratorList);
	public static final PlatformFunctionDescriptor DESCRIPTOR_loopCreateIteratorGroup = new PlatformFunctionDescriptor(PlatformFunction.LOOP_createIteratorGroup,
			"pega",
			methodLoopCreateIterator,
			FUNCTIONTYPE_loopCreateIteratorGroup);
	/**
	 * This descriptor and the next have an empty call scope, unlike every other descriptor here
	 * that has a reflected member.
	 */
	public static final PlatformFunctionDescriptor DESCRIPTOR_loopHasNext = new PlatformFunctionDescriptor(PlatformFunction.LOOP_hasNext,
			"",
			methodLoopHasNext,
			FUNCTIONTYPE_loopHasNext);
	public static final PlatformFunctionDescriptor DESCRIPTOR_loopNext = new PlatformFunctionDescriptor(PlatformFunction.LOOP_next,
			"",
			methodLoopNext,
			FUNCTIONTYPE_loopNext);

	/**
	 * The function descriptors registered.
	 *
	 * @see #PlatformFunctionRegistry(ILPageRecordType)
	 */
	public final Map<PlatformFunction, PlatformFunctionDescriptor> registry = new EnumMap<>(PlatformFunction.class);

	/**
	 * Fills this instance's EnumMap with 27 fixed entries, three page-list entries and one
	 * rule-execution entry, so a new registry holds 31 keys. Each key is put exactly once, so no
	 * entry overwrites another, and any key not registered here maps to nothing. The baseclass
	 * shapes only the last four descriptors, which are rebuilt for each instance.
	 */
	public PlatformFunctionRegistry(ILPageRecordType baseclass) {
        //Descriptors: simple
		registry.put(PlatformFunction.DATETIME_currentDateTime, DESCRIPTOR_DATETIME_currentDateTime);
		registry.put(PlatformFunction.DATETIME_getCurrentDateStamp, DESCRIPTOR_DATETIME_getCurrentDateStamp);
		registry.put(PlatformFunction.DATETIME_getCurrentTimeOfDayOnlyStamp, DESCRIPTOR_DATETIME_getCurrentTimeOfDayOnlyStamp);
		registry.put(PlatformFunction.DATETIME_getCurrentTimeOfDayStamp, DESCRIPTOR_DATETIME_getCurrentTimeOfDayStamp);
		registry.put(PlatformFunction.DATETIME_getCurrentTimeStamp, DESCRIPTOR_DATETIME_getCurrentTimeStamp);
		registry.put(PlatformFunction.DATE_constructor, DESCRIPTOR_DATE_constructor);
		registry.put(PlatformFunction.SYSTEM_currentTimeMillis,DESCRIPTOR_SYSTEM_currentTimeMillis);
		registry.put(PlatformFunction.FUAUTIL_CompareTwoValues_boolean,DESCRIPTOR_FUAUTIL_CompareTwoValues_boolean);
		registry.put(PlatformFunction.FUAUTIL_CompareTwoValues_double,DESCRIPTOR_FUAUTIL_CompareTwoValues_double);
		registry.put(PlatformFunction.FUAUTIL_CompareTwoValues_string,DESCRIPTOR_FUAUTIL_CompareTwoValues_string);
		registry.put(PlatformFunction.FUAUTIL_parseStringAsDateTime_decimal,DESCRIPTOR_FUAUTIL_ParseStringAsDateTime_decimal);
		registry.put(PlatformFunction.FUAUTIL_gatewayAPI, DESCRIPTOR_FUAUTIL_gatewayAPI);
		registry.put(PlatformFunction.FUAUTIL_parseStringAsDate_decimal,DESCRIPTOR_FUAUTIL_ParseStringAsDate_decimal);
		registry.put(PlatformFunction.propertyReferenceFilter,DESCRIPTOR_propertyReferenceFilter);
		registry.put(PlatformFunction.AUTOMATION_validateInputWrapper, DESCRIPTOR_validateInputWrapper);
		registry.put(PlatformFunction.AUTOMATION_validateInput, DESCRIPTOR_validateInput);
		registry.put(PlatformFunction.AUTOMATION_copyPageListParam, DESCRIPTOR_copyPageListParam);
		registry.put(PlatformFunction.AUTOMATION_copyPageParam, DESCRIPTOR_copyPageParam);
		registry.put(PlatformFunction.AUTOMATION_copyDataPageParam, DESCRIPTOR_copyDataPageParam);
		registry.put(PlatformFunction.AUTOMATION_copyListTypeDataPageParam, DESCRIPTOR_copyListTypeDataPageParam);
		registry.put(PlatformFunction.AUTOMATION_getResourcePage, DESCRIPTOR_getResourcePage);
		registry.put(PlatformFunction.STRINGUTILS_isNotBlank, DESCRIPTOR_stringIsNotBlank);
		registry.put(PlatformFunction.DECLARATIVERULE_allMissingProperty, DESCRIPTOR_allowMissingPropertyException);
		registry.put(PlatformFunction.LOOP_createIterator, DESCRIPTOR_loopCreateIteratorList);
		registry.put(PlatformFunction.LOOP_createIteratorGroup, DESCRIPTOR_loopCreateIteratorGroup);
		registry.put(PlatformFunction.LOOP_hasNext, DESCRIPTOR_loopHasNext);
		registry.put(PlatformFunction.LOOP_next, DESCRIPTOR_loopNext);
		// given a baseclass, construct the type.
		ILTypeVariable t = ILTypeVariable.typeVar(baseclass, "T");
		// t is the type variable T bounded by baseclass. This helper builds a page-list descriptor
		// from a key and a return type, so all three when-functions share one parameter shape.
		BiFunction<PlatformFunction, ILScalar, PlatformFunctionDescriptor> descriptor = (function, returnType) -> {
            Member  method;
            // Chooses the reflected member by key. Any other key would fall to default and get
            // null, but only the three handled keys are passed below.
            switch (function) {
                case WHEN_IsInPageListWhen:
                    method = methodIsInPageListWhen;
                    break;
                case WHEN_IndexInPageListWhen:
                    method = methodIndexInPageListWhen;
                    break;
                case WHEN_CountInPageListWhen:
                    method = methodCountInPageListWhen;
                    break;
                default:
                    method = null;
            }
            // The signature is polymorphic in t. Its parameters are a predicate function that
            // takes a t and an empty parameter record and returns TRUEFALSE, then a list built
            // from X (a variable bounded by t) and t, then an empty parameter record. The result
            // type comes from the caller.
            return new PlatformFunctionDescriptor(
                    function,
                    "PageListUtility",
                    method,
                    new ILFunctionType(
                            Arrays.asList(t),
                            returnType,
                            Arrays.asList(
                                    new ILFunctionType(
                                            Arrays.asList(t),
                                            ILScalar.TRUEFALSE,
                                            Arrays.asList(
                                                    t,
                                                    ILParamRecordType.EMPTY
                                            )
                                    ),
                                    ILListType.LIST.construct(ILTypeVariable.typeVar(t, "X"), t),
                                    ILParamRecordType.EMPTY
                            )
                    )
            );
        };
		// IsIn returns TRUEFALSE while Index and Count return INTEGER, so one parameter shape
		// yields two result types.
		registry.put(PlatformFunction.WHEN_IsInPageListWhen, descriptor.apply(PlatformFunction.WHEN_IsInPageListWhen, ILScalar.TRUEFALSE));
		registry.put(PlatformFunction.WHEN_IndexInPageListWhen, descriptor.apply(PlatformFunction.WHEN_IndexInPageListWhen, ILScalar.INTEGER));
		registry.put(PlatformFunction.WHEN_CountInPageListWhen, descriptor.apply(PlatformFunction.WHEN_CountInPageListWhen, ILScalar.INTEGER));
		// Polymorphic in t and returns VALUE. It takes a function from a t and an empty parameter
		// record to VALUE, then a t, an empty parameter record, an aspect record, and a list of an
		// X bounded by TEXT.
		registry.put(PlatformFunction.AUTOMATION_executeRuleWrapper,
                new PlatformFunctionDescriptor(
                        PlatformFunction.AUTOMATION_executeRuleWrapper,
                        "AutomationUtils",
                        methodExecuteRuleWrapper,
                        new ILFunctionType(
                                Arrays.asList(t),
                                ILValueType.VALUE,
                                Arrays.asList(
                                        new ILFunctionType(
                                                Arrays.asList(t),
                                                ILValueType.VALUE,
                                                Arrays.asList(
                                                        t,
                                                        ILParamRecordType.EMPTY
                                                )
                                        ),
                                        t,
                                        ILParamRecordType.EMPTY,
										PlatformRecords.ASPECT,
                                        ILListType.LIST.construct(ILTypeVariable.typeVar(ILScalar.TEXT, "X"))
                                )
                        )
                )
        );
	}
	/**
	 * Get the descriptor for a given function.
	 *
	 * @param name Function you want a descriptor for.
	 * @param bindings Bindings for a type variable, if required to qualify a polymorphic function.
	 * @return The descriptor you lookd up.
	 */
	public PlatformFunctionDescriptor get(PlatformFunction name, ILTypeVariable... bindings) {
		// An unregistered key yields null from the map. With no bindings that null is returned as
		// it is; with bindings, the accessor calls below throw a NullPointerException.
		PlatformFunctionDescriptor descriptor = registry.get(name);
		// With bindings, each call builds a new descriptor with the same key, scope and member,
		// and a signature specialized by construct over the bindings; the stored descriptor is not
		// changed. For example, get(LOOP_next, b) returns a fresh descriptor whose signature is
		// FUNCTIONTYPE_loopNext constructed with the list [b].
		if (bindings.length != 0) {
			return new PlatformFunctionDescriptor(name, descriptor.getCallScope(), descriptor.getMethodOrConstructor(), descriptor.getSignature().construct(Arrays.asList(bindings)));
		} else {
			// Without bindings the stored descriptor itself is returned, so repeated calls for a
			// key on the same registry return the same object.
			return descriptor;
		}
	}
}
