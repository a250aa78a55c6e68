/*
 * Fills a report's content with runtime values just before SQL generation. Function parameters,
 * rank row counts, filter and having operands, join filters and order-by fields that are flagged
 * for late resolution are looked up from properties, parameters or literals and normalized. Each
 * value is then either bound as a prepared value on the content or embedded as literal text. The
 * public resolve method runs these steps in a fixed order: each filter set is resolved, then on
 * Oracle any IN filter with more than 1000 values is split into several ORed filters, and only
 * after that is the rewritten runtime logic tokenized. Filters whose value resolves to empty are
 * dropped by removing their token from the runtime logic. All results are written back onto the
 * ReportContent, Filter and FunctionParameter objects passed in, so no per-call state is kept in
 * fields.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.HavingInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.Order;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.utils.ClipboardUtils;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This is the main class for resolving all reference to runtime values
 * </p>
 */
public class RuntimeResolver implements Resolver {

	private static final String VERSION = ModuleVersion
			.register("$Id: RuntimeResolver.java 190071 2016-04-29 13:28:12Z SampleUser $");

	/**
	 * Shared logger, used here only to dump the content as JSON when a function parameter has no
	 * actual type.
	 */
	static final LogHelper oLog = new LogHelper(RuntimeResolver.class);

	/**
	 * The order of steps matters: values must be resolved before splitting, because splitting
	 * reads each filter's runtime values and runtime operation. Splitting must happen before the
	 * logic is tokenized, because splitting rewrites the runtime logic string that the tokens are
	 * built from.
	 */
	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		// resolve the query timeout
		resolveQueryTimeout(content, thread);

		// resolve field
		resolveFields(content, paramPage, thread);

		// resolve rank
		resolveRank(content, paramPage, thread);

		// resolve Filters first then the filter name and value
		resolveFilters(content.getFilterInfo(), content, false, paramPage, thread);
		// Splits only after resolveFilters has filled runtime values. On databases other than
		// Oracle this call does nothing.
		splitFilters(content, content.getFilterInfo(), thread);
		// resolve the having filter
		resolveHavingFilters(content.getHavingInfo(), content, paramPage, thread);
		// Having filters go through the same split as ordinary filters once their values are
		// resolved.
		splitFilters(content, content.getHavingInfo(), thread);
		// resolve logic
		resolveFilterLogic(content.getFilterInfo(), thread);
		// resolve having filter logic
		resolveHavingFilterLogic(content.getHavingInfo(), thread);
		// resolve joins
		resolveJoins(content, paramPage, thread);

		// resolveJoins has already tokenized each join's logic, so on Oracle the join filters are
		// split here and their logic is tokenized again to pick up the new tokens.
		splitJoinFilters(content, thread);

		// resolve order
		resolveOrderByInfo(content, paramPage, thread);

		// Runs last so the optimizer sees every runtime value and logic rewrite made above.
		new ObjClassOptimizer().resolve(content, paramPage, thread);
	}

	/**
	 * Applies only to Oracle. Each join's filters are split, and then that join's logic tokens are
	 * rebuilt from the rewritten runtime logic.
	 */
	private void splitJoinFilters(ReportContent content, PRThread thread) {
		if (DatabaseType.ORACLE == content.getBasicInfo().getDatabaseType()) {
			for (Join join : content.getJoins()) {
				FilterInfo joinFilterInfojoin = join.getFilterInfo();
				splitFilters(content, joinFilterInfojoin, thread);
				resolveFilterLogic(joinFilterInfojoin, thread);
			}
		}
	}

	/**
	 * This method takes filters inside filterInfo, evaluates them and splits those which require splitting
	 */

	private void splitFilters(ReportContent content, FilterInfo filterInfo, PRThread thread) {

		// Splitting is limited to Oracle. Other database types keep their IN lists whole.
		if (DatabaseType.ORACLE == content.getBasicInfo().getDatabaseType()) {

			// The size is read again on every pass because splitFilter appends new filters to this
			// same list and removes the original one.
			for (int filterIdx = 0; filterIdx < filterInfo.getFilters().size(); filterIdx++) {
				Filter filter = filterInfo.getFilters().get(filterIdx);
				// Split filters are appended at the end with at most 1000 values each, so when the
				// loop reaches them they no longer qualify and are left alone.
				if (shouldSplitForFilter(filter)) {
					splitFilter(content, thread, filterInfo, filterIdx, filter);
					// the split filter was removed, so the next filter now sits at this index
					filterIdx--;
				}
			}
		}
	}

	/**
	 * This method takes "Filter" as an argument and splits it if required
	 */
	private void splitFilter(ReportContent content, PRThread thread, FilterInfo filterInfo, int filterIdx,
			Filter filter) {
		// Same threshold as shouldSplitForFilter. Each new filter gets at most this many IN
		// values.
		int inClauseLimit = 1000;
		String logic = filter.getLogic();
		// Both logic strings are wrapped in parentheses so that a token at the very start or end
		// of the expression still matches one of the bounded patterns in buildOverallFinalLogic.
		String filterLogic = "(" + filterInfo.getLogic() + ")";
		String runtimeLogic = "(" + filterInfo.getRuntimeLogic() + ")";
		// Ceiling division. For example, 2500 runtime values with a limit of 1000 give 2 full
		// groups plus a remainder of 500, so 3 splits.
		int noOfSplitsReq = calculateNoOfSplitsForFilter(filter, inClauseLimit);

		// get splitted logic tokens like "R1", "R2", "R3"
		List<String> splittedLogicInList = getSplittedLogicList(logic, noOfSplitsReq, runtimeLogic,
				content.getFilterInfo().getFilters(), thread);

		// For tokens A1, A2 and A3 this yields "(A1 OR A2 OR A3)".
		String splittedLogic = buildSplittedLogic(splittedLogicInList);
		// replace the "logic" substring in runtimeLogic with the splittedLogic
		// formed
		String finalRuntimeLogic = buildOverallFinalLogic(logic, splittedLogic, runtimeLogic);
		// Both the runtime logic and the design-time logic get the same rewrite. For example, "A
		// AND B" becomes "(A1 OR A2 OR A3) AND B".
		filterInfo.setRuntimeLogic(finalRuntimeLogic);

		// replace the "logic" substring in filterLogic with the splittedLogic
		// formed
		String finalFilterLogic = buildOverallFinalLogic(logic, splittedLogic, filterLogic);
		filterInfo.setLogic(finalFilterLogic);
		// R1,R2,R3 etc. divide the runtimeValues (at most inClauseLimit in a
		// single filter) incrementally and add to filterValues

		int noOfCopiedValues = 0;
		for (String splittedLogicToken : splittedLogicInList) {
			// Each part starts as a copy of the original filter and gets its own new logic token.
			// Its runtime name is then put back, and its operation is forced to IN after
			// FiltersResolver has processed it.
			Filter filterWithShortINClause = new Filter(filter);
			filterWithShortINClause.setLogic(splittedLogicToken);
			new FiltersResolver().resolveFilter(filterWithShortINClause, content, thread);

			// reset runtime name, operation

			filterWithShortINClause.setRuntimeName(filter.getRuntimeName());

			filterWithShortINClause.setRuntimeOperation(OperatorType.IN);
			int j = 1;
			// noOfCopiedValues carries over between parts, so the values are dealt out in order.
			// With 2500 values, the first part gets values 0 to 999, the second 1000 to 1999, and
			// the third 2000 to 2499.
			while (j <= inClauseLimit && noOfCopiedValues < filter.getRuntimeValues().size()) {
				filterWithShortINClause.getRuntimeValues().add(filter.getRuntimeValues().get(noOfCopiedValues));
				noOfCopiedValues++;
				j++;
			}
			// New parts go to the end of the list. The original is removed afterwards from
			// filterIdx, which is why splitFilters steps its index back by one.
			filterInfo.getFilters().add(filterWithShortINClause);
		}
		// this filter in filterInfo would get replaced by the number of newly
		// formed filters
		filterInfo.getFilters().remove(filterIdx);
	}

	/**
	 * Joins the tokens with OR and wraps the whole in one pair of parentheses, so the group keeps
	 * its meaning when it replaces a single token inside AND logic.
	 */
	private String buildSplittedLogic(List<String> splittedLogicList) {
		String splittedLogic = null;
		for (String logic : splittedLogicList) {
			splittedLogic = (splittedLogic == null ? logic : splittedLogic + " OR " + logic);
		}
		splittedLogic = "(" + splittedLogic + ")";
		return splittedLogic;
	}

	/**
	 * Replaces the token only where it stands whole, bounded by spaces or parentheses, so that a
	 * token such as A does not match inside A10. The input must carry the extra outer parentheses
	 * added by splitFilter, because the return value strips the first and last character.
	 */
	private String buildOverallFinalLogic(String logic, String splittedLogic, String overallLogic) {
		String overallFinalLogic = overallLogic;
		overallFinalLogic = overallFinalLogic.replace(" " + logic + " ", " " + splittedLogic + " ");
		overallFinalLogic = overallFinalLogic.replace("(" + logic + " ", "(" + splittedLogic + " ");
		overallFinalLogic = overallFinalLogic.replace(" " + logic + ")", " " + splittedLogic + ")");
		overallFinalLogic = overallFinalLogic.replace("(" + logic + ")", "(" + splittedLogic + ")");
		// removing the first and last brackets
		return overallFinalLogic.substring(1, overallFinalLogic.length() - 1);
	}

	/**
	 * This method returns the modified form of logic(separated by ORs)
	 */
	private List<String> getSplittedLogicList(String logic, int noOfSplitsReq, String runtimeLogic,
			List<Filter> filters, PRThread thread) {

		// splittedLogicList will be a list of strings of short form like
		// "R1","R2","R3" etc
		List<String> splittedLogicList = new ArrayList<String>();
		// The counter is not reset between splits, so suffixes keep rising. If the existing tokens
		// already contain A1, three splits produce A2, A3 and A4.
		int counter = 0;
		// fetch all the tokens from the parent logic(runtimeLogic)
		List<String> tokens = LogicUtils.getTokenListFromLogic(runtimeLogic, filters, false, "", thread);
		// One new token is made for each split, and each one skips any name already present in the
		// parent logic's token list.
		for (int i = 1; i <= noOfSplitsReq; i++) {
			// loop for creating R1,R2,R3 etc token short forms, the numbers
			// should be unique that is if R1 is present in the parent token
			// list, create R2, if R2 then R3 etc
			counter++;
			String modifiedLogic = logic + counter;
			while (tokens.contains(modifiedLogic)) {
				counter++;
				modifiedLogic = logic + counter;
			}

			splittedLogicList.add(modifiedLogic);
		}

		return splittedLogicList;
	}

	private int calculateNoOfSplitsForFilter(Filter filter, int inClauseLimit) {
		// Integer division plus one for any remainder gives the ceiling. For example, 1001 values
		// give 2 splits and 2000 values give 2 splits.
		int noOfSplitsReq = filter.getRuntimeValues().size() / inClauseLimit;
		if (filter.getRuntimeValues().size() % inClauseLimit != 0) {
			noOfSplitsReq++;
		}
		return noOfSplitsReq;
	}

	/**
	 * This methods decides whether a filter should be split or not. It is split when its right operand is late
	 * resolved, its operation type is "IN" and it has more than 1000 runtime values
	 */
	private boolean shouldSplitForFilter(Filter filter) {
		// Only late-resolved IN filters qualify, and only when more than 1000 values were
		// resolved. Filters with a null right operand are never split.
		if (filter.getRightOperand() != null && filter.getRightOperand().isLateResolve()) {
			if (OperatorType.IN.equals(filter.getRuntimeOperation())) {
				return filter.getRuntimeValues().size() > 1000;
			}
		}
		return false;
	}

	/**
	 * Resolves query timeout
	 */
	private void resolveQueryTimeout(ReportContent content, PRThread thread) {

		// A timeout set on the content wins. Zero means unset, and in that case the requestor's
		// report settings are checked.
		long timeout = content.getBasicInfo().getQueryTimeout();
		if (timeout != 0) {
			content.getBasicInfo().setQueryTimeoutInterval(timeout);
		} else {
			// Falls back to the timeout interval from the requestor page. If that value is blank,
			// the interval is left untouched.
			String tout = thread.getPublicAPI().findPage("pxRequestor")
					.getString(".pyReportSettings.pyQueryTimeOutInterval");
			if (!StringUtils.isBlank(tout)) {
				// Long.parseLong throws NumberFormatException if the setting is not a whole
				// number.
				content.getBasicInfo().setQueryTimeoutInterval(Long.parseLong(tout));
			}
		}
	}

	/**
	 * This method resolves the fields
	 */
	private void resolveFields(ReportContent content, ParameterPage paramPage, PRThread thread) {

		// resolve fields
		resolveFields(content.getListFields(), true, content, paramPage, thread);
		// Aggregate fields use prepared values, just like list fields.
		resolveFields(content.getAggregateFields(), true, content, paramPage, thread);
		// Group fields are resolved with usePreparedValues false, so their function parameters are
		// embedded as literal text and not bound.
		resolveFields(content.getGroupFields(), false, content, paramPage, thread);
	}

	/**
	 * This method resolves rank@rowsPerGroup
	 */
	private void resolveRank(ReportContent content, ParameterPage paramPage, PRThread thread) {

		// resolve fields
		resolveFields(Collections.singletonList(content.getRankInfo().getField()), true, content, paramPage, thread);

		// The rows-per-group parameter is read from the parameter page and bound as an INTEGER
		// prepared value. The rank field itself was resolved just above.
		if (content.getRankInfo().isLateResolve()) {
			String runtimeValue = ClipboardUtils.resolveParameterReference(
					content.getRankInfo().getRowsParam(), content.getParameters(), paramPage);
			Value value = PrepValUtils.getAppropriateValue(runtimeValue, content, ColumnType.INTEGER, content
					.getBasicInfo().getDatabaseType(), PropertyType.INTEGER, 'A');
			content.getRankInfo().setRuntimeRows(value);
			PrepValUtils.addPreparedValue(value, content);
		}
	}

	/**
	 * get all fields in fieldList
	 * 
	 * @param fields
	 */
	private void resolveFields(List<? extends Field> fields, boolean usePreparedValues, ReportContent content,
			ParameterPage paramPage, PRThread thread) {

		// Null entries are skipped, which covers a rank info without a field, and only
		// late-resolve fields are touched.
		for (Field f : fields) {
			if (f != null && f.isLateResolve()) {
				resolveField(f, usePreparedValues, content, paramPage, thread);
			}
		}
	}

	/**
	 * This method resolves the field itself if lateResolve is set
	 * 
	 * @param f
	 */
	void resolveField(Field f, boolean usePreparedValues, ReportContent content, ParameterPage paramPage, PRThread thread) {
		// Only function fields carry parameters to resolve. Plain column fields are left as they
		// are.
		if (!f.isFunction()) {
			return;
		}

		resolveFunction(f.getFunction(), usePreparedValues, false, content, paramPage, thread);
	}

	/**
	 * This method resolves function. It makes a recursive call for embedded functions
	 */
	private void resolveFunction(Function function, boolean usePreparedValues, boolean isPolicyCondition,
			ReportContent content, ParameterPage paramPage, PRThread thread) {
		// Parameters that are not late-resolve keep their design-time values.
		for (FunctionParameter fp : function.getParameters()) {
			if (!fp.isLateResolve()) {
				continue;
			}

			// Nested function calls are resolved depth first, using the same prepared-value and
			// policy flags as the outer call.
			if (fp.isFunction()) {
				Function innerFunction = fp.getFunction();
				resolveFunction(innerFunction, usePreparedValues, isPolicyCondition, content, paramPage, thread);
				continue;
			}

			String runtimeValue = fp.getName();
			switch (fp.getReferenceType()) {
			case PROPERTY:
				runtimeValue = ClipboardUtils.resolvePropertyReference(
						getResolvedPageNameForSecurity(isPolicyCondition, fp.getName()), thread, content);
				break;
			case PARAMETER:
				runtimeValue = ClipboardUtils
						.resolveParameterReference(fp.getName(), content.getParameters(), paramPage);

				break;
			case LITERAL:
				runtimeValue = fp.getName();
				break;
			default:
				// Any reference type other than property, parameter or literal stops resolution
				// with a localized error naming that type.
				throw new UnexpectedResolveReportException(thread.getPublicAPI().getLocalizedTextForParameterizedString(
						"pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]"
								+ "pzRunTimeFnParamNotSupported" + "\t" + fp.getReferenceType()));
			}
			// Normalizes the raw string by its actual type. In literal mode it also quotes the
			// value for inline SQL.
			runtimeValue = getRuntimeValueForLiteral(runtimeValue, usePreparedValues, fp, thread, content);

			if (usePreparedValues) {
				PropertyType propType = fp.getActualType();
				// A DATE held in a VARCHAR or VARCHAR2 column is bound with no property type, so
				// it is passed as plain text and not as a date.
				if (PropertyType.DATE == propType
						&& (ColumnType.VARCHAR == fp.getColumnType() || ColumnType.VARCHAR2 == fp.getColumnType())) {
					propType = null;
				}

				Value value = null;
				// On Oracle, a policy condition on either of the two code-word marking functions
				// binds its parameter as a CLOB. Every other case uses the parameter's own column
				// type.
				if (isPolicyCondition && isAllOfOrOneOfFilterValue(function.getName(), fp)
						&& isClobSupported(content)) {
					value = PrepValUtils.getAppropriateValue(runtimeValue, content, ColumnType.CLOB,
							content.getBasicInfo().getDatabaseType(), propType, 'A', true);
				} else {
					value = PrepValUtils.getAppropriateValue(runtimeValue, content, fp.getColumnType(),
							content.getBasicInfo().getDatabaseType(), propType, 'A');
				}
				fp.setRuntimeValue(value);
				PrepValUtils.addPreparedValue(value, content);
			} else {
				// Literal mode: the value string is placed into the SQL directly and nothing is
				// added to the prepared values.
				fp.setRuntimeValue(new Value(runtimeValue));
				fp.setUseLiteralValue(true);
			}
		}
	}

	/**
	 * This method returns the proper runtime value for a literal
	 */
	private String getRuntimeValueForLiteral(String runtimeValue, boolean usePreparedValues, FunctionParameter fp,
			PRThread thread, ReportContent content) {

		String updatedRuntimeValue = runtimeValue;

		// DATETIME values are converted here only in prepared mode. In literal mode the parameter
		// is flagged so the conversion happens later.
		if (fp.getActualType() == PropertyType.DATETIME) {

			if (ValidationUtils.isSymbolicReference(updatedRuntimeValue)) {
				// A symbolic date reference is first replaced by a concrete start date. The DATE
				// branch passes true for the third argument, where this branch passes false.
				updatedRuntimeValue = new DateTimeValue().getStartOrEndDate(updatedRuntimeValue, true, false, thread);
			}

			if (usePreparedValues) {
				updatedRuntimeValue = CommonUtils.convertToPRPCStandardFormat(
						updatedRuntimeValue, fp.getActualType(), thread);
			} else {
				fp.setTransformDateTime(true);
			}
		} else if (fp.getActualType() == PropertyType.DATE) {

			if (ValidationUtils.isSymbolicReference(updatedRuntimeValue)) {
				updatedRuntimeValue = new DateTimeValue().getStartOrEndDate(updatedRuntimeValue, true, true, thread);
			}

			updatedRuntimeValue = CommonUtils.convertToPRPCStandardFormat(
					updatedRuntimeValue, fp.getActualType(), thread);
		} else {
			updatedRuntimeValue = CommonUtils.convertToPRPCStandardFormat(
					updatedRuntimeValue, fp.getActualType(), thread);
		}

		// A null from conversion means the value is invalid for its type, and a localized
		// invalid-parameter error is raised that quotes the original input.
		if (updatedRuntimeValue == null) {
			ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString(
					"pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]"
							+ "pzInvalidFnParam" + "\t" + runtimeValue), content);

		}

		// remove the preceding and the trailing double quotes if present.

		if (updatedRuntimeValue.startsWith("\"") && updatedRuntimeValue.endsWith("\"")) {
			// Strips one pair of surrounding double quotes. For example, "abc" in quotes becomes
			// abc.
			updatedRuntimeValue = updatedRuntimeValue.substring(1, updatedRuntimeValue.length() - 1);
		}
		// In literal mode the value will be embedded in SQL text, so TEXT values pass through
		// getSafeString first, and a null result is rejected.
		if (!usePreparedValues) {
			if (fp.getActualType() == PropertyType.TEXT) {

				String originalRuntimeValue = updatedRuntimeValue;
				updatedRuntimeValue = CommonUtils.getSafeString(originalRuntimeValue);

				if (updatedRuntimeValue == null) {
					ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString(
							"pxRequestor.pyMessageLabel",
							"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidLiteralValue"
									+ "\t" + originalRuntimeValue), content);

				}
			}

			PropertyType propertyType = fp.getActualType();
			// A missing actual type only triggers a diagnostic log of the whole content before the
			// quoting check below.
			if (propertyType == null) {
				oLog.infoForced("The JSON format of the content object is "
						+ ReportContentJSONConverter.from(content));
			}
			// all non numeric, non datetime values are wrapped in "'"
			if (fp.getActualType() != PropertyType.DATETIME && !ValidationUtils.isNumericProperty(fp.getActualType())) {
				// Quotes everything except datetimes and numerics. For example, a TEXT value abc
				// becomes 'abc', while an INTEGER 42 stays 42.
				updatedRuntimeValue = "'" + updatedRuntimeValue + "'";
			}
		}
		return updatedRuntimeValue;
	}

	/**
	 * Matches only the two code-word marking functions by exact name.
	 */
	private boolean isAllOfOrOneOfFilterValue(String functionName, FunctionParameter fp) {
		return "pyCheckALLCodeWordMarkings".equals(functionName)
				|| "pyCheckAnyOfCodeWordMarkings".equals(functionName);
	}

	private boolean isClobSupported(ReportContent content) {
		return content.getBasicInfo().getDatabaseType() == DatabaseType.ORACLE;
	}

	/**
	 * Resolve filter name and value if lateResolve parameter is set
	 */
	void resolveFilters(FilterInfo fInfo, ReportContent content, boolean isJoin, ParameterPage paramPage, PRThread thread) {
		// The left operand is resolved before the right one. The right side may drop the filter
		// from the runtime logic or add runtime values to it.
		for (Filter f : fInfo.getFilters()) {
			if (f.getLeftOperand().isLateResolve()) {
				resolveFilterName(f, content, paramPage, thread);
			}

			if (f.getRightOperand().isLateResolve()) {
				resolveFilterValue(f, fInfo, content, isJoin, paramPage, thread);
			}
		}
	}

	private void resolveHavingFilters(HavingInfo hFInfo, ReportContent content, ParameterPage paramPage, PRThread thread) {
		for (Filter f : hFInfo.getFilters()) {
			if (f.getLeftOperand().isLateResolve()) {
				resolveFilterName(f, content, paramPage, thread);
			}

			if (f.getRightOperand().isLateResolve()) {
				resolveFilterValue(f, hFInfo, content, false, paramPage, thread);
			}
		}
	}

	/**
	 * This method resolves filter field if it is late-resolve
	 * 
	 * @param f
	 */
	private void resolveFilterName(Filter f, ReportContent content, ParameterPage paramPage, PRThread thread) {
		// Only a function on the left side has anything to resolve. Its parameters are always
		// bound as prepared values.
		if (!f.getLeftOperand().isFunction()) {
			return;
		}

		resolveFunction(f.getLeftOperand().getFunction(), true, f.isPolicyCondition(), content, paramPage, thread);
	}

	/**
	 * This method resolves runtimeValue and runtimeOperator for the filter
	 * 
	 * @param f
	 */

	public void resolveFilterValue(Filter f, FilterInfo fInfo, ReportContent content, boolean isJoin,
			ParameterPage paramPage, PRThread thread) {
		/**
		 * store resolved value
		 */
		String filterValue = f.getRightOperand().getReference();

		// use converted value if present
		filterValue = (!StringUtils.isBlank(f.getConvertedValue())) ? f.getConvertedValue() : filterValue;

		// store run time operation
		OperationType filterOperation = f.getOperationType();
		// Resolution starts from the converted value when one is set, and otherwise from the raw
		// reference.
		Filter.SelectionField rightOperand = f.getRightOperand();
		switch (rightOperand.getReferenceType()) {
		case PROPERTY:
			filterValue = ClipboardUtils.resolvePropertyReference(
					getResolvedPageNameForSecurity(f.isPolicyCondition(), filterValue), thread, content);
			break;

		case PARAMETER:
			filterValue = ClipboardUtils.resolveParameterReference(filterValue, content.getParameters(), paramPage);
			break;

		case LITERAL:
			break;
        // A function operand binds its own parameters and returns early, so no runtime value or
        // runtime operation is set on the filter.
        case FUNCTION:
			resolveFunction(rightOperand.getFunction(), true, f.isPolicyCondition(), content, paramPage, thread);
			return;
		default:
			// Any other reference type raises a localized invalid-filter-value error.
			ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString(
					"pxRequestor.pyMessageLabel",
					"\t[Rule-Obj-Report-Definition.pyMessageLabel]" + "pzNotValidFilterValue" + "\t"
							+ rightOperand.getReferenceType()), content);
			break;
		}

		// An empty value drops the filter: its token is removed from the runtime logic and nothing
		// is added to the filter. LogicUtils signals an emptied expression with the text
		// EMPTY_STRING, which is stored as an empty logic string.
		if (skipFilter(filterValue, f)) {
			String oldLogic = fInfo.getRuntimeLogic();
			String newLogic = LogicUtils.removeTokenFromExpression(oldLogic, f.getLogic());
			if (newLogic.equals("EMPTY_STRING")) {
				newLogic = "";
			}
			fInfo.setRuntimeLogic(newLogic);
			return;
		}

		// encrypted columns are compared against the possible cipher texts
		if (f.getLeftOperand().isEncryptedField() && !StringUtils.isBlank(filterValue)) {
			// Against an encrypted column, the plain value is replaced by a comma list of quoted
			// cipher texts, so the comparison happens on stored ciphertext.
			filterValue = getPossibleCipherTexts(filterValue, thread.getPublicAPI());
		}

		// Equivalent to secure and not a policy condition. The error names the left operand if it
		// is the secure one, and otherwise the right operand.
		if (!(f.isPolicyCondition() || !f.isSecureProperty())) {
			if (f.getLeftOperand().isSecureProperty()) {
				ValidationUtils.throwPropertySecurityException(CommonUtils.getDisplayProperty(f.getLeftOperand()),
						content);
			} else {
				ValidationUtils.throwPropertySecurityException(CommonUtils.getDisplayProperty(f.getRightOperand()),
						content);
			}
		}

		MultiValue mv = new MultiValue();

		// A multi-value filter keeps the whole value as a composite on the right operand and gets
		// no single runtime value. It is uppercased first when the filter is case insensitive.
		boolean isMultiValueFilter = mv.resolve(filterValue, f, content, isJoin, thread);

		if (isMultiValueFilter) {
			if (f.isCaseInsensitive()) {
				filterValue = filterValue.toUpperCase();
			}
			rightOperand.setComposite(filterValue);
			return;
		}

		// The length check stops a lone quote character, which both starts and ends with a quote,
		// from being cut to an invalid substring.
		if (filterValue.startsWith("\"") && filterValue.endsWith("\"") && filterValue.length() >= 2) {
			filterValue = filterValue.substring(1, filterValue.length() - 1);
		}

		// With useNullIfEmpty set, an empty value turns the comparison into IS NULL, unless it is
		// already a null test.
		if ("".equals(filterValue) && f.useNullIfEmpty() && filterOperation != OperationType.ISNULL
				&& filterOperation != OperationType.ISNOTNULL) {
			filterOperation = OperationType.ISNULL;
		}
		// convert filter value following case-insensitivity
		if (f.isCaseInsensitive()) {
			filterValue = filterValue.toUpperCase();
		}
		// store the prepared values
		Object[] opInfo = filterOperation.getRuntimePrefixSuffixAndOperation();
		// The array holds the runtime operator at index 0, and the prefix and suffix strings used
		// by the LIKE family at indexes 1 and 2.
		OperatorType runtimeFilterOperation = (OperatorType) opInfo[0];
		Value runTimeFilterValue = new Value(filterValue);
		switch (filterOperation) {
		case STARTSWITH:
		case NOTSTARTSWITH:
		case ENDSWITH:
		case NOTENDSWITH:
		case CONTAINS:
		case NOTCONTAINS:
		case LIKE:
		case NOTLIKE:
			runTimeFilterValue = resolveFilterValueForOpLikeNotLike(content, filterValue, f, opInfo);

			break;
		case EQ:
		case NEQ:
		case GT:
		case GTE:
		case LT:
		case LTE:
			// A null result ends the method without setting a runtime value or runtime operation
			// on the filter.
			Value tempRunTimeFilterValue = ResolverUtils.resolveFilterValueForOpEqNeq(content, filterValue, f, thread);
			if (tempRunTimeFilterValue == null) {
				return;
			}

			runTimeFilterValue = tempRunTimeFilterValue;

			break;
		case ISNULL:
		case ISNOTNULL:
			runTimeFilterValue = new Value("");
			break;
		case ISTRUE:
		case ISFALSE:
			// Boolean tests become an equality against the text true or false, which is uppercased
			// for case-insensitive filters.
			String v = (filterOperation == OperationType.ISTRUE ? "true" : "false");
			if (f.isCaseInsensitive()) {
				v = v.toUpperCase();
			}
			runtimeFilterOperation = OperatorType.EQ;
			// If prepared values are to be replaced, the value is typed as VARCHAR and TRUEFALSE.
			// Otherwise it carries the prepared expression text.
			if (content.getBasicInfo().isReplacePreparedValuesSet()) {
				runTimeFilterValue = PrepValUtils.getAppropriateValue(v, content, ColumnType.VARCHAR, content
						.getBasicInfo().getDatabaseType(), PropertyType.TRUEFALSE, 'A', false);
			} else {
				runTimeFilterValue = new Value(PrepValUtils.getPreparedExpression(content), v);
			}
			PrepValUtils.addPreparedValue(runTimeFilterValue, content);
			break;
		default:
			break;
		}

		// Operations not handled by the switch keep the plain Value built from the filter text.
		f.addRuntimeValue(runTimeFilterValue);

		f.setRuntimeOperation(runtimeFilterOperation);

	}

	/**
	 * This method resolves the filter logic into tokens
	 * 
	 * @param fInfo
	 */
	private void resolveFilterLogic(FilterInfo fInfo, PRThread thread) {
		// Blank logic, for example after every filter was skipped, leaves the existing tokens in
		// place.
		String runtimeLogic = fInfo.getRuntimeLogic();
		if (StringUtils.isBlank(runtimeLogic)) {
			return;
		}
		// add the tokens
		List<String> tokens = LogicUtils.getTokenListFromLogic(fInfo.getRuntimeLogic(), fInfo.getFilters(), thread
		);
		fInfo.setLogicTokens(tokens);

	}

	/**
	 * This method resolves the having filter logic into tokens
	 * 
	 * @param hFInfo
	 */
	private void resolveHavingFilterLogic(HavingInfo hFInfo, PRThread thread) {
		// Same steps as resolveFilterLogic, applied to the having filter set.
		String runtimeLogic = hFInfo.getRuntimeLogic();
		if (StringUtils.isBlank(runtimeLogic)) {
			return;
		}
		// add the tokens
		List<String> tokens = LogicUtils.getTokenListFromLogic(hFInfo.getRuntimeLogic(), hFInfo.getFilters(), thread
		);
		hFInfo.setLogicTokens(tokens);
	}

	/**
	 * This method resolve joins
	 */
	private void resolveJoins(ReportContent content, ParameterPage paramPage, PRThread thread) {
		// resolve constants inside joins (inside join filters)
		for (Join joins : content.getJoins()) {
			// Join filters are resolved with isJoin true, which is passed on to the multi-value
			// handling.
			JoinType joinType = joins.getType();
			resolveFilters(joins.getFilterInfo(), content, true, paramPage, thread);
			resolveFilterLogic(joins.getFilterInfo(), thread);

			// Any real join must keep some runtime logic after resolution. If every join filter
			// was skipped as empty, a localized error is raised.
			if (joinType != JoinType.NONE && StringUtils.isBlank(joins.getFilterInfo().getRuntimeLogic())) {
				ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString(
						"pxRequestor.pyMessageLabel",
						"\t[Rule-Obj-Report-Definition.pyMessageLabel]" + "pzNotValidFilterValue" + "\t"),
						content);
			}
		}
	}

	/**
	 * This method return symbolic page name in case of property security
	 * 
	 * @param isPolicyCondition
	 * @param reference
	 */
	private String getResolvedPageNameForSecurity(boolean isPolicyCondition, String reference) {
		String actualReference = reference;
		// Only policy conditions are rewritten: everything up to and including the first $_ is
		// dropped. For example, X$_Page.Prop becomes Page.Prop.
		int indexOfDel = reference.indexOf("$_");
		if (isPolicyCondition && indexOfDel > -1) {
			actualReference = reference.substring(indexOfDel
					+ "$_".length());
		}
		return actualReference;
	}

	/**
	 * This method applies logic to check whether filter need to be considered or not
	 * 
	 * @param filterValue
	 */
	private boolean skipFilter(String filterValue, Filter f) {
		String value = filterValue;
		// quotes need to be stripped off in case of empty string
		// for parameter and property references
		if (value.equals("\"\"")
				&& (f.getRightOperand().getReferenceType() == ReferenceType.PARAMETER || f.getRightOperand()
						.getReferenceType() == ReferenceType.PROPERTY)) {

			// An empty string in quotes, coming from a parameter or property, counts as empty. The
			// same text as a literal is left alone.
			value = "";
		}
		// Empty values are skipped unless useNullIfEmpty is set. Null and boolean tests are kept,
		// because they do not need a value.
		if (value.equals("") && !f.useNullIfEmpty()) {
			switch (f.getOperationType()) {
			case ISNULL:
			case ISNOTNULL:
			case ISTRUE:
			case ISFALSE:
				return false;
			default:
				return true;
			}
		}
		return false;
	}

	@Override
	public String getName() {
		// The name under which this resolver reports itself.
		return "LiteralReference";
	}

	/**
	 * To resolve the filter value for operation types ("startswith","notstartswith","endswith","notendswith",
	 * "contains","notcontains","like","notlike")
	 * 
	 */
	private Value resolveFilterValueForOpLikeNotLike(ReportContent content, String filterValue, Filter f, Object[] opInfo) {

		// Zero means no escape character. It is passed on to getAppropriateValue as is.
		char escape = 0;
		if (!f.ignoreEscapingWildCards()
				&& ValidationUtils.containsWildcardCharacter(filterValue, content.getBasicInfo().getDatabaseType())) {
			escape = CommonUtils.getEscapeCharacter(filterValue);
			// Underscore and percent are escaped so they match literally. For example, with escape
			// character ! the value 50% becomes 50!%. PostgreSQL also escapes backslash, and SQL
			// Server escapes [ when extended wildcards are treated as literals.
			filterValue = filterValue.replace("_", escape + "_").replace("%", escape + "%");
			if (DatabaseType.POSTGRESQL == content.getBasicInfo().getDatabaseType()) {
				filterValue = filterValue.replace("\\", escape + "\\");
			}
			else if (DatabaseType.SQLSERVER == content.getBasicInfo().getDatabaseType()
					&& ValidationUtils.treatSQLServerExtendedWildCardsAsliterals()) {
				filterValue = filterValue.replace("[", escape + "[");
			}
		}
		// The operation's prefix and suffix wrap the escaped value, and the result is bound
		// against the left operand's column type.
		String preparedValue = (String) opInfo[1] + filterValue + (String) opInfo[2];
		Value runTimeFilterValue = PrepValUtils.getAppropriateValue(preparedValue, content, f.getLeftOperand()
				.getColumnType(), content.getBasicInfo().getDatabaseType(), null, escape);

		PrepValUtils.addPreparedValue(runTimeFilterValue, content);
		return runTimeFilterValue;

	}

	private void resolveOrderByInfo(ReportContent content, ParameterPage paramPage, PRThread thread) {

		// Nothing is done when ordering is ignored or the report is not ordered.
		if (content.getBasicInfo().isIgnoreOrder() || !content.getBasicInfo().isOrdered()) {
			return;
		}

		for (Map.Entry<Integer, Order> entry : content.getOrdering().entrySet()) {
			// Only order entries whose field is flagged by isOrderByFiled are resolved, and they
			// use prepared values.
			if (entry.getValue().getField() != null && entry.getValue().getField().isOrderByFiled()) {
				resolveField(entry.getValue().getField(), true, content, paramPage, thread);
			}
		}

	}

	/**
	 * This method returns cipher encrypted text for the incoming plain text. These values will be in
	 * comma separated values. Items that are already encrypted are not encrypted again
	 */
	private String getPossibleCipherTexts(String aInput, PublicAPI tools) {
		String encryptedValue = null, encryptedItemsString = null;
		// The input is split on commas with no handling of quoting, so a comma inside a quoted
		// item also splits it.
		final ArrayList<String> items = new ArrayList<String>(Arrays.asList(aInput.split(",")));
		final StringBuilder encryptedItems = new StringBuilder();

		for (String item : items) { // Loop through the items if comma separated
			// For each item.
			if (item.startsWith("\"") && item.endsWith("\"")) {
				item = item.substring(1, item.length() - 1); // Remove double quotes
			}

			// An item that is already encrypted adds nothing to the result. If no item is added,
			// the method returns the original input unchanged.
			if (!IPRCrypto.CryptoPrefix.isEncrypted(item)) {
				String encryptionType = PREngineProvider.getExec().getCrypto().getActivatedDataEncryptionType();
				// A non-blank encryption type other than SITE_SPECIFIC selects the key-management
				// path. There, one plain item may map to several cipher texts, each quoted and
				// joined with commas.
				boolean isKMSCipher = StringUtils.isNotBlank(encryptionType)
						&& !encryptionType.equals(KMSConstants.KMSType.SITE_SPECIFIC.toString());
				if (isKMSCipher) {
					List<String> kmsCipherTexts = ((PegaAPI) tools).getKMSCryptoUtils().getPossibleCipherTexts(item);
					StringBuilder kmsEncryptedBuilder = new StringBuilder();
					Iterator<String> it = kmsCipherTexts.iterator();
					kmsEncryptedBuilder.append('"').append(it.next()).append('"');
					while (it.hasNext()) {
						kmsEncryptedBuilder.append(",\"").append(it.next()).append('"');
					}
					encryptedValue = kmsEncryptedBuilder.toString();
				} else {
					IPRCrypto crypt = ((PegaAPI) tools).getPRCrypto();
					encryptedValue = "\"" + crypt.encryptPropertyValue(item) + "\"";
				}
				encryptedItems.append(encryptedValue).append(","); // Add it to StringBuilder.
			}
		}

		// Any appended entry is at least two quotes plus a comma, so a non-empty builder always
		// passes this test, and the trailing comma is cut.
		if (encryptedItems.length() > 1) {
			encryptedItemsString = encryptedItems.substring(0, encryptedItems.length() - 1); // Remove last comma.
			return encryptedItemsString;
		}

		return aInput;
	}
}
