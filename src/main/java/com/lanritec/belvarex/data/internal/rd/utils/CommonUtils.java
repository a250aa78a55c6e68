package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.Link;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Contains common helper methods.
 * 
 * 
 */
public class CommonUtils {

	// Version Information
	private static final String VERSION = ModuleVersion
			.register("$Id: CommonUtils.java 192532 2016-05-12 11:41:02Z SamRivera $");

	
	private static final LogHelper oLog = new LogHelper(CommonUtils.class);

	/**
	 * Private constructor for CommonUtils class
	 */
	private CommonUtils() {
	}

	/**
	 * @param className
	 * @param workpool
	 * @param content
	 * @return
	 */
	public static String getWorkPoolforAbstractClass(String className,
			String workpool, ReportContent content, PRThread thread) {

		return Services.getDefaultCommonsService()
				.getWorkPoolforAbstractClass(className, workpool, content,
						thread);
	}
	
	public static String getImplClassForFrameworkClass(String className,
			PRThread thread) throws InvalidConfigurationException {
		return Services.getDefaultCommonsService().getImplClassForFrameworkClass(className, thread);
	}
	
	/**
	 * Returns the prefix type and class for the given prefix
	 * 
	 * @param prefix
	 * @param content
	 * @return
	 */
	public static PrefixClass getPrefixTypeAndClass(String prefix,
			ReportContent content) {

		// A prefix may be stored quoted or unquoted, so each source is matched against both forms.
		String quoted = StringUtils.quote(prefix);
		// Sources are searched in a fixed order: indexes, joins, associations, subreports, links.
		// When a prefix appears in more than one, the first match wins, so reordering these loops
		// changes the class returned.
		for (Index idx : content.getIndexes()) {
			if (idx.getPrefix().equals(prefix) || idx.getPrefix().equals(quoted)) {
				return new PrefixClass(prefix,
						PrefixType.INDEX, idx.getIndexClass());
			}
		}

		for (Join cj : content.getJoins()) {
			if (cj.getPrefix().equals(prefix) || cj.getPrefix().equals(quoted)) {
				return new PrefixClass(prefix,
						PrefixType.KLASS, cj.getClassName());
			}
		}

		for (Association asn : content.getAssociations()) {
			if (asn.getPurpose().equals(prefix) || asn.getPurpose().equals(quoted)) {
				return new PrefixClass(prefix,
						PrefixType.ASSOCIATION, asn.getAssociatedClass());
			}
		}

		for (SubReport sr : content.getSubreports()) {
			if (sr.getPrefix().equals(prefix) || sr.getPrefix().equals(quoted)) {
				return new PrefixClass(prefix,
						PrefixType.SUBREPORT, sr.getClassName());
			}
		}

		for (Link lnk : content.getLinks()) {
			if (lnk.getLinkedPrefix().equals(prefix) || lnk.getLinkedPrefix().equals(quoted)) {
				return new PrefixClass(prefix,
						PrefixType.LINK, lnk.getLinkedClass());
			}
		}
		// Null means the prefix is not defined anywhere in the report content.
		return null;

	}

	/**
	 * @param prefix
	 * @param klasses
	 * @return
	 */
	public static String getClassNameForJoinPrefix(String prefix,
			List<Join> klasses) {

		for (Join cj : klasses) {
			// As in getPrefixTypeAndClass, both the raw and the quoted prefix match.
			if (cj.getPrefix().equals(prefix) || cj.getPrefix().equals(StringUtils.quote(prefix))) {
				return cj.getClassName();
			}
		}

		return null;
	}

	/**
	 * @param prefix
	 * @param pagesAndClasses
	 * @return
	 */
	public static String getClassNameForPrefix(String prefix,
			List<PageClass> pagesAndClasses) {

		return Services.getDefaultCommonsService().getClassNameForPrefix(
				prefix, pagesAndClasses).orElse(null);
	}

	/**
	 * @param className
	 * @param propertyName
	 * @param fieldName
	 * @param thread
	 * @return
	 */
	public static String getPropertyField(String className,
			String propertyName, String fieldName, PRThread thread) {

		// The caller may pass a quoted name; the dictionary lookup needs the bare one.
		propertyName = StringUtils.unquote(propertyName);
		// Empty arguments and the pseudo-classes "$any" and "$none" cannot be resolved, so an
		// empty string is returned instead of querying the dictionary.
		if (className.equals("") || propertyName.equals("") || fieldName.equals("")) {
			return "";
		}

		if (className.equalsIgnoreCase("$any") || className.equalsIgnoreCase("$none")) {
			return "";
		}

		// Drops any subscript, so ".Items(1)" is looked up as "Items".
		int parenpos = propertyName.indexOf('(');
		if (parenpos > -1) {
			propertyName = propertyName.substring(0, parenpos);
		}

		// Only one leading dot is removed; the name must be non-empty here or charAt throws.
		if (propertyName.charAt(0) == '.') {
			propertyName = propertyName.substring(1);
		}

		String fieldValue = "";
		fieldValue = thread.getDictionary().fromDefinition(className,
				propertyName, fieldName);

		// Some page properties give their class only through a gateway class, so that fallback is
		// tried for pyPageClass alone.
		if ((fieldValue == null || "".equals(fieldValue)) && "pyPageClass".equals(fieldName)) {

			String gwClass = thread.getDictionary().getGatewayClass(className, propertyName);

			if (gwClass != null && gwClass.length() > 0) {
				fieldValue = gwClass;
			}
		}

		// Callers always get a non-null value; "" means the field was not found.
		return fieldValue == null ? "" : fieldValue;
	}

    /**
     * Shortens a column name or alias longer than 30 characters to its first
     * 25 characters followed by the index and suffix; returns null otherwise.
     * @param input
     * @param index
     */
    public static String hashColumnAlias(String input, int index, String suffix) {
        String hashedVal = null;
        // Only inputs of more than 30 characters are shortened. For example, a 40-character name
        // with index 3 and suffix "_X" becomes its first 25 characters plus "3_X", 28 characters
        // in all.
        if (input != null && input.length() > 30) {
            input = input.substring(0, 25);
            hashedVal = input + index + suffix;
        }
        return hashedVal;
    }
	
	/**
	 * @param reference
	 */
	public static ReferenceType getReferenceType(String reference,
			ReportContent content) {

		return Services.getDefaultCommonsService().getReferenceType(reference,
				content);
	}

	/**
	 * @param prefix
	 * @param joins
	 * @return
	 */
	public static boolean isJoinPrefix(String prefix, List<Join> joins) {

		return Services.getDefaultCommonsService().isJoinPrefix(prefix, joins);
	}

	/**
	 * Returns the mapped PRPC Type for the Given @param propertyType.
	 * 
	 * @param propertyType
	 * @return
	 */
	public static PropertyType getMappedPRPCType(PropertyType propertyType) {
		// Numeric types collapse to DECIMAL and textual types to TEXT; every other type maps to
		// itself.
		switch (propertyType) {
		case INTEGER:
		case DOUBLE:
		case DECIMAL:
			return PropertyType.DECIMAL;
		case TEXT:
		case IDENTIFIER:
		case TEXTENCRYPTED:
		case PASSWORD:
			return PropertyType.TEXT;
		default:
			return propertyType;
		}
	}

	/**
	 * @param reference
	 * @param pagesAndClasses
	 * @param thread
	 * @param content
	 * @return
	 */
	public static PropertyType getTypeForPropertyReference(String reference,
			List<PageClass> pagesAndClasses, PRThread thread,
			ReportContent content) {

		// The first token is the page prefix, not a property, so it is resolved through
		// pagesAndClasses rather than the class dictionary.
		StringTokenizer tokenizer = new StringTokenizer(reference, ".");
		String prefix = tokenizer.nextToken();

		String className = getClassNameForPrefix(prefix, pagesAndClasses);

		// Reference rebuilt token by token while walking it.
		StringBuilder refBuilder = new StringBuilder(prefix);

		while (tokenizer.hasMoreTokens()) {

			String curToken = tokenizer.nextToken();
			refBuilder.append(".").append(curToken);
			// When 'curToken' has () eg.(EmployeeID).
			if (curToken.indexOf("()") > -1) {
				curToken = curToken.substring(0, curToken.indexOf("()"));
			}

			ClassInfo classInfo = thread.getDictionary()
					.getClassInfo(className);

			ImmutablePropertyInfo propInfo = classInfo
					.getImmutablePropertyInfo(curToken);

			if (propInfo == null) {
				throw new InvalidReferenceException(
						reference,
						thread.getPublicAPI()
								.getLocalizedTextForParameterizedString(
										"pxRequestor.pyMessageLabel",
										"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidPageRef\t"
												+ reference));
			}

			char mode = propInfo.getMode();

			// Page modes (G, S, L) move the walk into the embedded page class; any other mode ends
			// the walk, and its pyStringType gives the result type.
			switch (mode) {
			case 'G':// group property
			case 'S':// single occurance property
			case 'L':// value list or value group

				// Fetching internal prefix or the type of prefix here.
				className = propInfo.getEmbeddedPageClass();

				// An empty or "-" embedded class means the dictionary gives no class for the page,
				// so the class is looked up from the prefix list using the reference walked so
				// far.
				if (className.equals("") || className.equals("-")) {

					// Special Case when list is passed as property in the
					// parameterPage.
					String ref = refBuilder.toString();
					// The regex replaces only the last parenthesised subscript with empty
					// parentheses, so "Page.List(3).Sub(2)" becomes "Page.List(3).Sub()", matching
					// how a list page is keyed in pagesAndClasses.
					String tmpPrefix = ref
							.replaceFirst(
									"(?s)\\([A-Za-z0-9]*\\)(?!.*?\\([A-Za-z0-9]*\\))",
									"\\(\\)");
					className = getClassNameForPrefix(tmpPrefix,
							pagesAndClasses);
				}

				break;

			default:
				String propertyType = getPropertyField(className, curToken,
						"pyStringType", thread);
				return PropertyType.enumOf(propertyType);
			}

		}

		// Reached only when every token named a page property, so the reference ends on a page
		// rather than a scalar and has no type.
		ValidationUtils
				.throwException(
						thread.getPublicAPI()
								.getLocalizedTextForParameterizedString(
										"pxRequestor.pyMessageLabel",
										"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidPageRef\t"
												+ reference), content);
		return null; // code should not reach here.
	}

	/**
	 * Checks if the className passed in an argument is a class group or not.
	 * 
	 * @param className
	 * @param thread
	 * @return
	 */
	public static boolean isClassGroup(String className, PRThread thread) {

		return Services.getDefaultCommonsService().isClassGroup(className,
				thread);
	}

	/**
	 * Converts the date, timeation or date time in the format as per search
	 * date time settings
	 * 
	 * @param value
	 * @param type
	 * @return
	 */
	public static String convertStandardToLocalizedFormat(String value,
			PropertyType type) {

		Date date = null;
		switch (type) {

		case DATE:
			date = PRDateFormat.parseInternalDate(value);
			return PRDateFormat.format(null, "GMT", "\tdate_default", date);
		case DATETIME:
			// A DATETIME value with no 't' holds only a date part, so it is parsed and shown as a
			// date.
			if (value.toLowerCase().indexOf('t') == -1) {
				date = PRDateFormat.parseInternalDate(value);
				return PRDateFormat.format(null, "GMT", "\tdate_default", date);
			} else {
				// Parsing uses the fixed en_US locale and GMT so the stored standard form reads
				// the same whatever the user's settings.
				date = PRDateFormat.parseAsDateTime("en_US", "GMT", null, value);
				return PRDateFormat.format(null, null, "\tdatetime_default",
						date);
			}
		case TIMEOFDAY:
			date = PRDateFormat.parseInternalTime(value);
			return PRDateFormat.format(null, "GMT", "\ttime_default", date);
		}
		// Types other than the date and time kinds produce an empty string.
		return "";
	}

	/**
	 * Method to convert number, date, time and datetime values to a standard
	 * format.
	 * 
	 * @param value
	 * @param propertyType
	 * @param thread
	 * @return
	 */
	public static String convertToPRPCStandardFormat(String value,
			PropertyType propertyType, PRThread thread) {

		// An empty value is returned as is without reading locale or time zone.
		if (value.equals("")) {
			return value;
		}

		// Surrounding double quotes are stripped before parsing.
		if (value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);

		String standardValue = value;
		Date date = null;

		String localeToUse = RuntimeUtils.getCurrentLocale(thread);
		// Get TimeZone Set in the Settings
		String zoneToUse = RuntimeUtils.getCurrentTimeZone(thread);

		switch (propertyType) {

		case INTEGER:
		case NUMBER:
			try {
				standardValue = "" + PRNumberFormat.parseLocalizedAsInteger(localeToUse, value);
			} catch (NumberFormatException ex) {
				// Null signals a value that cannot be parsed under the current locale, as opposed
				// to "" for empty input.
				standardValue = null;
			}
			break;

		case DOUBLE:
		case DECIMAL:
		case AMOUNT:
			try {
				standardValue = "" + PRNumberFormat.parseLocalizedAsDouble(localeToUse, value);
			} catch (NumberFormatException ex) {
				standardValue = null;
			}
			break;
			
		case DATE:
			
			date = thread.getDateTimeUtils().parseDateTimeString(value);

			// Null again means the text was not a recognisable date.
			standardValue = (date == null) ? null : PRDateFormat.format(localeToUse,
					zoneToUse, "yyyyMMdd", date);
			break;

		case DATETIME:

			date = thread.getDateTimeUtils().parseDateTimeString( value );

			standardValue = (date == null) ? null
					: PRDateFormat.formatInternalDateTime(date);

			break;

		case TIMEOFDAY:

			date = thread.getDateTimeUtils().parseTimeOfDayString( value );

			standardValue = (date == null) ? null : PRDateFormat
					.formatInternalTime(date);
		}
		return standardValue;
	}

	/**
	 * This method will take care of the escape characters and SQL injection
	 * 
	 * @param input
	 * @return
	 */
	public static String getSafeString(String input) {
        // If this is to long then just return null
        if ( input.length() > 1024 ) {
            // Inputs over 1024 characters, or containing the sequence backslash-percent, return
            // null; otherwise single quotes are doubled, so O'Neil becomes O''Neil.
            return null;
        }

        // if we have an escape sequence that then just return null
        if ( input.contains( "\\%" ) ) {
            return null;
        }

		return input.replaceAll("'", "''");
	}

	/**
	 * This method determines the escape character to be used based on the
	 * string passed on
	 * 
	 * @param value
	 * @return
	 */
	public static char getEscapeCharacter(String value) {

		// Choosing the escape character based on the paramter.
		char escape = '/';

		// Possible escape characters.

		if (value.indexOf('/') == -1) {
			escape = '/';
		} else if (value.indexOf('[') == -1) {
			escape = '[';
		} else if (value.indexOf(']') == -1) {
			escape = ']';
		} else if (value.indexOf('|') == -1) {
			escape = '|';
		} else if (value.indexOf('&') == -1) {
			escape = '&';
		}

		return escape;
	}

	/**
	 * @param filterinfo
	 * @param className
	 * @param prefix
	 */
	public static void addTenantCriteriaForPrefixAndVisibility(
			FilterInfo filterinfo, String className, String prefix,
			PRThread thread) {
		// Now we should check whether class is having tenant property
		try {
			// Classes without a tenant id get no entry. The value is true only for TENANT_ONLY
			// visibility, and false for any other setting.
			if (DatabaseUtils.hasTenantId(className, thread)) {
                ClassDefinitionImpl classDef = (ClassDefinitionImpl) DataProviderBridge.get().getClass(className);
                if (classDef.getMultitenantInstanceVisibility() == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY) {
					filterinfo.getTenantPrefixesAndVisibility().put(prefix, true);
				} else {
					filterinfo.getTenantPrefixesAndVisibility().put(prefix, false);
				}
			}
		} catch (DatabaseException ex) {
			oLog.error(
					"Error in determining tenant visibility for the class " + className, ex);
			// The failure is logged and then rethrown unchecked, so report resolution stops.
			throw new UnexpectedResolveReportException(ex);
		}
	}

	/**
	 * @param content
	 * @return
	 */
	public static boolean isDynamicUnion(ReportContent content) {
		return Services.getDefaultCommonsService().isDynamicUnion(content);
	}

	/**
	 * @param basicInfo
	 * @param thread
	 */
	public static void updateClassInformation(BasicInfo basicInfo,
			PRThread thread) {
		try {

			String mappedClassName = basicInfo.getClassName();
			// The database type and schema depend on the database name set just before them, so
			// keep these steps in order.
			ClassDefinition classDef = thread.getDatabase().getClassDef(
					mappedClassName);
			String baseDBName = classDef.getDatabase(basicInfo
					.useAlternateDB());
			basicInfo.setDatabaseName(baseDBName);
			basicInfo.setDatabaseType(DatabaseUtils.getDatabaseTypeForClass(
					mappedClassName, basicInfo.useAlternateDB(), thread));
			String schemaName = null;
			// Only an alternate database reads its schema from the data store settings; a blank
			// schema falls back to the class's current schema.
			if (basicInfo.useAlternateDB()) {
				DatabaseConfiguration config = (DatabaseConfiguration) DatabaseImpl
						.getConnectionBroker().getDataStoreConfiguration(
								basicInfo.getDatabaseName());
				schemaName = config.getDefaultSchemaFromSettings();
			}
			if (StringUtils.isBlank(schemaName)) {
				schemaName = DatabaseUtils.getCurrentSchema(mappedClassName,
						thread);
			}
			basicInfo.setSchemaName(schemaName);

		} catch (DatabaseException ex) {
			throw new UnexpectedResolveReportException(ex);
		}
	}

	/**
	 * @param className
	 * @param pagesAndClasses
	 */
	public static void updatePagesAndClasses(String prefix, String className,
			List<PageClass> pagesAndClasses) {
		Services.getDefaultCommonsService().updatePagesAndClasses(prefix,
				className, pagesAndClasses);
	}

	/**
	 * Maps the hashed form of the given prefix to the class name in the
	 * report content.
	 *
	 * @param prefix
	 * @param className
	 */
	public static void populatePrefixToClassMap(ReportContent content,
			String prefix, String className) {
		// The map is keyed by the hashed prefix, so later lookups must hash the prefix the same
		// way.
		String joinPrefix = ResolverUtils.getHashedPrefix(content, prefix);
		content.getPrefixToClassMap().put(joinPrefix, className);
	}

	/**
	 * @param classGroup
	 * @param thread
	 * @return
	 */
	public static List<String> getClassesInClassGroup(String classGroup,
			PRThread thread) {
		return Services.getDefaultCommonsService().getClassesInClassGroup(
				classGroup, thread);
	}

	/**
	 * @param f
	 * @return
	 */
	public static String getDisplayProperty(Filter.SelectionField f) {
		String ref = f.getReference();
		// Subreport fields are shown as prefix.property rather than their stored reference.
		if (f.getReferenceType() == ReferenceType.SUBREPORT) {
			ref = f.getPrefix() + "." + f.getPropertyName();
		}
		return ref;
	}

	/**
	 * Gets the report definitions in the given rulesets that have the given
	 * approximation setting.
	 * 
	 * @param thread
	 *            : PRThread Object.
	 * @param rulesetList
	 *            : The rulesets to search; Pega- and UIKit- rulesets are
	 *            skipped.
	 * @param isAllowApproximation
	 *            : Value matched against pyAllowApproximation.
	 * @return list of the matching report definitions, or null if no ruleset
	 *         list is given.
	 */
	public static List getListOfReports(PRThread thread,
			RulesetList rulesetList, String isAllowApproximation) {
		// A null list returns null before any query is built.
		if (rulesetList == null)
			return (null);
		String[] listOfRulesets = new String[rulesetList.size()];
		for (int i = 0; i < rulesetList.size(); i++) {
			// Entries are truncated at the first ':' to give the ruleset name.
			if (!(rulesetList.get(i).toString().startsWith("Pega-"))
					&& !(rulesetList.get(i).toString().startsWith("UIKit-"))) {
				listOfRulesets[i] = rulesetList
						.get(i)
						.toString()
						.substring(
								0,
								(rulesetList.get(i).toString().indexOf((int) ':')));
			}
		}

		INativeSQLBuilder queryBuilder = PREngineProvider
				.getData()
				.getNativeSQLBuilder()
				.select(NativeSQL.field("A", "pyRuleName", "StreamName"),
						NativeSQL.field("A", "pyClassName", "ClassName"),
						NativeSQL.field("A", "pzInsKey", "InsKey"))
				.from("Rule-Obj-Report-Definition", "A")
				.where(NativeSQL.filter("A", "pyAllowApproximation",
						OperatorType.EQ, isAllowApproximation, true),
						NativeSQL.filter("B", "pyRuleSet",
								OperatorType.IN, listOfRulesets))
				.filterLogic("A AND B");
		return PREngineProvider.getData().executeNativeSQL(queryBuilder,
				thread);
	}

	/**
	 * Prepare ruleSetList
	 * 
	 * @param thread
	 *            : PRThread Object
	 * @return rulesetList
	 */
	public static RulesetList getRuntimeRuleSets(PRThread thread) {
		try {
			// Any failure is logged and null is returned, so callers must handle a null ruleset
			// list.
			List<ClipboardPage> appStack = ((PegaAPI) thread.getPublicAPI())
					.getFlattenedApplicationStack();
			return PREngineProvider
					.getSession()
					.static_ContextUtils()
					.getRuleSetListForApplication(thread, appStack, null, true,
							false, false);
		} catch (InvalidConfigurationException ex) {
			oLog.error(
					"Error in getting the rulest list for given accessgroup", ex);
		} catch (Exception ex) {
			oLog.error(
					"Error in getting the Application stack for given accessgroup", ex);
		}
		return null;
	}			
}
