/*
 * Writes the outcome of a ReportContent model onto a clipboard content page. When the content has
 * messages or is in validation mode, merge records only security and validation details. Otherwise
 * it updates each filter page and rebuilds the query token list from the filter logic. In report
 * viewer mode it also copies column metadata from the matching projection field onto each field
 * page. Both paths end by writing the union and row-level security flags. Filter pages are matched
 * to model filters by logic label, and field pages to projection fields by name, or by label for
 * aggregates with no name.
 */
package com.lanritec.belvarex.data.internal.rd.convert;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;
import java.util.Map;

public class ReportContentMerger
{

  private static final String VERSION = ModuleVersion.register("$Id: ReportContentMerger.java 198319 2016-06-16 11:07:33Z jsmith $");
  final static LogHelper oLog = new LogHelper(ReportContentMerger.class);
  private static boolean avoidAutoChaining = true;
  
  /**
   * Merges the ReportContent model into the given clipboard page.
   * 
   * @param content report content object
   * @param contentPage page receiving the merged report content
   */
	    public static ClipboardPage merge(ReportContent content,
	    		ClipboardPage contentPage, PRThread thread) {
		// Messages or validation mode select the failure path, so filters and fields are left
		// untouched.
		if (content.hasMessages() || content.isValidationMode()) {
			mergeFailureContent(content, contentPage);
		} else {
			content.getBasicInfo().setApproximationAllowed(false);
			filters(content.getFilterInfo(), contentPage, thread);

			// Field pages are enriched only in report viewer mode; filters are merged in either
			// mode.
			if (content.getBasicInfo().isReportViewerMode()) {
				fields(content, contentPage);
			} 
		}
		
		// Written on both paths as the text "true" or "false".
		contentPage.putString("pyUnionNotApplied", "" + content.getBasicInfo().isUnionNotApplied());
		contentPage.putString("pyRowLevelSecurityApplied", Boolean.toString(content.getBasicInfo().isRowLevelSecurityApplied()));
		return contentPage;
  }

	  /**
	   * Adds additional information to the fields in the contentPage.
	   *
	 * @param contentPage page receiving the merged report content
	 * @param content Report content object
	 */
	private static void fields(ReportContent content, ClipboardPage contentPage)
	{
		ClipboardProperty lFields;
		String fieldName;
		ProjectionField field;
		// Non-summary reports carry list fields; summary reports carry group-by and aggregate
		// fields, each under its own nested page.
		if (!content.getBasicInfo().isSummary())
		{
			//List Fields
			lFields = contentPage.getProperty(".pyFields.pyListFields");
			for (ClipboardProperty aProperty : lFields)
			{
				ClipboardPage fieldPage = aProperty.getPageValue();
				fieldName = fieldPage.getString(".pyFieldName");
				// An empty label means a page with a blank field name matches the first field
				// whose label is empty.
				field = getFieldInstance(content.getListFields(), fieldName, "");
				copyAdditionalProperties(fieldPage, field);
			}
		}
		else
		{
			//Aggregate Fields
			ClipboardProperty aFields = contentPage.getProperty(".pyFields.pyAggregate");
			//Group Fields
			ClipboardProperty gFields = contentPage.getProperty(".pyFields.pyGroupBy");

			for (ClipboardProperty aProperty : gFields)
			{
				ClipboardPage fieldPage = aProperty.getPageValue();
				fieldName = fieldPage.getPage(".pyGroupByField").getString(".pyFieldName");
				field = getFieldInstance(content.getGroupFields(), fieldName, "");
				copyAdditionalProperties(fieldPage, field);
			}

			for (ClipboardProperty aProperty : aFields)
			{
				ClipboardPage fieldPage = aProperty.getPageValue();
				fieldName = fieldPage.getPage(".pyAggregateField").getString(".pyFieldName");
				// An aggregate with a blank field name is matched by its label instead. For
				// example, a page with name "" and label "Count" picks the first aggregate field
				// labelled "Count".
				String aggAdditionalField = StringUtils.isBlank(fieldName)?fieldPage.getPage(".pyAggregateField").getString(".pyFieldLabel") :"";
				field = getFieldInstance(content.getAggregateFields(), fieldName, aggAdditionalField);
				copyAdditionalProperties(fieldPage, field);
			}
		}

	}

	/**
	 * Returns the Projection field in the given list of fields which matches the field name and label 
	 * provided
	 * @param fields List of fields
	 * @param fieldName Field name
	 * @param fieldLabel Field label
	 * @return Matching projection field
	 */
	private static ProjectionField getFieldInstance(
			List<? extends ProjectionField> fields, String fieldName, String fieldLabel)
	{
		// Returns the first field whose name equals fieldName; a blank fieldName also matches on
		// label. Returns null when nothing matches.
		for(ProjectionField field : fields){
			if(field.getName().equals(fieldName)||(StringUtils.isBlank(fieldName)&&field.getLabel().equals(fieldLabel))){
				return field;
			}
		}
		return null;
	}

	//API helper method to set additional properties in clipboard field page
	private static void copyAdditionalProperties(ClipboardPage fieldPage,
			ProjectionField field)
	{
		// Pages with no matching projection field are left as they are.
		if (field == null)
		{
			return;	
		}
		fieldPage.putString("pyClassOfField", field.getClassName());
		// Both subreport reference types map to one marker value; any other type is written as its
		// enum text, and no type is written as "".
		if(field.getReferenceType() == ReferenceType.SUBREPORT || field.getReferenceType() == ReferenceType.SUBREPORT_DIRECT)
			fieldPage.putString("pySubReportReferenceType", "SubReportColumnReference");
		else
		{
			String referenceType = field.getReferenceType() != null ? field.getReferenceType().toString() : "";
			fieldPage.putString("pySubReportReferenceType", referenceType);
		}
		
		// Standard references get an empty prefix; every other type keeps the field's prefix.
		String prefix = field.getReferenceType() == ReferenceType.STANDARD ? "":field.getPrefix();
		fieldPage.putString("pyPreFix", prefix);				
		// The mapped alias wins over the column alias, and the chosen value is written to both
		// property names.
		String alias = field.getMappedAlias() !=null ? field.getMappedAlias() : field.getColumnAlias();
		fieldPage.putString("pyActualPropertyName" , alias);
		fieldPage.putString("pxColumnAlias", alias);
		String columnType = field.getColumnType() != null ? field.getColumnType().toString() : "";
		fieldPage.putString("pyColumnDatatype", columnType);
		String propertyType = field.getPropertyType() != null ? field.getPropertyType().toString() : "";
		fieldPage.putString("pyDataType", propertyType);
		// pyIsUnExposed mirrors whether the field is read from the stream.
		fieldPage.putString("pyIsUnExposed", field.isReadFromStream()+"");
		fieldPage.putString("pyFieldName", field.getName());
				
	}

	/**
	   * Adds error information to the contentPage. 
	   * 
	 * @param contentPage page receiving the merged report content
	 * @param content  Report content object
	 */
	private static void mergeFailureContent(ReportContent content, ClipboardPage contentPage)
	{
		// The flag is only ever set to "true" here; it is never written as false.
		if (content.getBasicInfo().isSecurityViolated())
		{
		  contentPage.putString("pySecurityException", "true");  
		}
		if (content.isValidationMode())
		{
			Map<String, List<String>> validationMap = content.getValidationContent().getValidationMsg();
			// Cleaning Entries with Empty Lists
			Object[] keys = validationMap.keySet().toArray();
			for (Object key : keys)
			{
				if (validationMap.get(key).isEmpty())
				{
					validationMap.remove(key);
				}
			}
			// Putting Map in the ClipboardPage
			contentPage.putObject("ValidationMap", validationMap);
		}
	}

	private static void filters(FilterInfo fInfo, ClipboardPage contentPage, PRThread thread) {
		Filter filter;
		// filterLogic starts as the full filter logic and loses the tokens of filters whose prompt
		// type is NoAccess.
		String runtimeFilterValue, logic, filterLogic = fInfo.getLogic(), uiValue, objClassLogic = null;
		ClipboardProperty filters;
		ClipboardProperty queryTokens;
		filters = contentPage.getProperty(".pyFilters.pyFilter");
		for (ClipboardProperty aProperty : filters) {
			ClipboardPage filterPage = aProperty.getPageValue();
			logic = filterPage.getString(".pyLogicLabel", avoidAutoChaining);
			filter = getFilter(logic, fInfo);
			// Pages whose logic label matches no model filter are skipped entirely, including the
			// NoAccess check below.
			if (filter == null)
				continue;
			// Remembers the logic of the last matched filter on .pxObjClass, so it can be appended
			// to the policy-trimmed logic later.
			if (filter.getLeftOperand().getName().equals(".pxObjClass"))
				objClassLogic = filter.getLogic();
			if (filter.useNullIfEmpty()) {
				// Reads only the first runtime value, so a useNullIfEmpty filter needs at least
				// one. When that value is blank, the operation becomes ISNULL if the runtime
				// operator is ISNULL, and ISNOTNULL otherwise.
				runtimeFilterValue = filter.getRuntimeValues().get(0).get();
				if (StringUtils.isBlank(runtimeFilterValue)) {
					filterPage
							.putString(
									"pyFilterOperation",
									filter.getRuntimeOperation() == OperatorType.ISNULL ? OperationType.ISNULL.asString() : OperationType.ISNOTNULL.asString());
				}
			}
			uiValue = getResolvedFilterValueUI(filter);
			filterPage.putString("pyFilterValueUI", uiValue);
			// A NoAccess prompt drops that filter's token from the logic, so it does not appear in
			// the query tokens built below.
			if ("NoAccess".equals(filterPage.getString(".pyPromptType")))
				filterLogic = LogicUtils.removeTokenFromExpression(filterLogic, logic);
		}
		
	queryTokens = contentPage.getProperty(".pyFilters.pyQueryTokenList");
	// Cleared on every merge so that tokens are not appended to a previous run's list.
	queryTokens.clearValue();	
    // The literal EMPTY_STRING marks logic with nothing left, and in that case the token list
    // stays empty.
    if (!"EMPTY_STRING".equals(filterLogic)){
    	populateQueryTokens(fInfo, thread, filterLogic, queryTokens,
				objClassLogic);
    }

}
	private static String getResolvedFilterValueUI(Filter filter) {
		String uiValue;
		Filter.SelectionField rightOperand = filter.getRightOperand();
		// Defaults to the right operand's name. For property, parameter and literal operands:
		// symbolic ones keep the name, composite ones show the composite text, and all others show
		// their values joined, preferring actual runtime values when there are any.
		uiValue = rightOperand.getName();
		switch (rightOperand.getReferenceType()) {
		case PROPERTY:
		case PARAMETER:
		case LITERAL:
			if (rightOperand.isSymbolic())
				uiValue = rightOperand.getName();
			else if (rightOperand.isComposite())
				uiValue = rightOperand.getComposite();
			else if (!filter.getActualRuntimeValues().isEmpty())
				uiValue = getResolvedValue(filter.getOperationType(),
						filter.getActualRuntimeValues());
			else
				uiValue = getResolvedValue(filter.getOperationType(),
						filter.getRuntimeValues());
		default:
			break;
		}
		return uiValue;
	}

	private static void populateQueryTokens(FilterInfo fInfo,
			PRThread thread, String filterLogic,
			ClipboardProperty queryTokens, String objClassLogic) {
		List<String> tokens;
		// Starts from the logic left after NoAccess filters were removed.
		String resolvedToken = filterLogic;
		// With a policy filter logic present, every operand token of that logic is removed, and
		// the .pxObjClass logic is then appended.
		if (!StringUtils.isBlank(fInfo.getPolicyFilterLogic()))
		{
			 tokens = LogicUtils.getTokenListFromLogic(fInfo.getPolicyFilterLogic(), fInfo.getFilters(), false, "", thread);
			for (String token : tokens) {
				if (isValidToken(token))
				{
					resolvedToken = LogicUtils.removeTokenFromExpression(resolvedToken, token);
				}
			}
			resolvedToken = useObjClassLogic(resolvedToken, objClassLogic);
		}
		
		if (!"EMPTY_STRING".equals(resolvedToken))
		{
			tokens = LogicUtils.getTokenListFromLogic(resolvedToken, fInfo.getFilters(), thread);
			for (String token : tokens) {
				if (isValidToken(token))
				{
					// Assumes every token that is not a parenthesis or keyword is an integer, and
					// shifts it up by one, so "0" becomes "1". A non-numeric operand would make
					// parseInt throw NumberFormatException. Parentheses and keywords are added
					// unchanged.
					queryTokens.add(String.valueOf((Integer.parseInt(token)+1)));
				}
				else
				{
					queryTokens.add(token);
				}
			}
		}
	}

	/**
	 * True for operand tokens only: not "(", not ")", and not a logic keyword.
	 */
	private static boolean isValidToken(String token) {
		return !"(".equals(token) && !")".equals(token) && !LogicUtils.isKeyWord(token);
	}

	/**
	 * Blank objClassLogic returns the input unchanged. An EMPTY_STRING input is replaced by
	 * objClassLogic. Otherwise the two are joined, so "1 OR 2" with "3" gives "1 OR 2 AND 3".
	 */
	private static String useObjClassLogic(String resolvedToken,
			String objClassLogic) {
		if(StringUtils.isBlank(objClassLogic))
		{
				return resolvedToken;
		}
		else if("EMPTY_STRING".equals(resolvedToken))
		{
			resolvedToken = objClassLogic;
		}
		else
		{
			resolvedToken = resolvedToken + " AND "+objClassLogic;
		}
		return resolvedToken;
	}

	/**
	 * Returns the first filter whose logic equals the label, or null when none does.
	 */
	private static Filter getFilter(String logic, FilterInfo fInfo) 
	{
		for (Filter filter : fInfo.getFilters()) {
			if (filter.getLogic().equals(logic)) {
				return filter;
			}
			}
	    return null;
	}
    
	  /**
	   * Strips the escape character from each value, then joins the values with commas. For values
	   * longer than one character, the starts-with operations drop the last character, ends-with
	   * drops the first, and contains drops both. For example, CONTAINS turns "xabcx" into "abc",
	   * and STARTSWITH over "ab" and "cd" gives "a,c".
	   */
	  private static String getResolvedValue(OperationType operationType, List<Value> values) {
		    StringBuilder sb = new StringBuilder();
		    String sep = "";
		    for (Value value : values) {
		      sb.append(sep);
		      String uiValue = removeSpecialCharacter(value.getResolvedValue(), value.getEscape());
		      if (uiValue.length() > 1) {
		        switch (operationType) 
		        {
		        case STARTSWITH://Fall throughs intended.
		        case NOTSTARTSWITH:	;
			        uiValue = uiValue.substring(0, uiValue.length() - 1); 
			        break;
		        case ENDSWITH://Fall throughs intended.
		        case NOTENDSWITH:	;
		        	uiValue = uiValue.substring(1); 
		        	break;
		        case CONTAINS://Fall throughs intended.
		        case NOTCONTAINS: ;
		        	uiValue = uiValue.substring(1, uiValue.length() - 1);
		        	break;
		        default:
		        }
		      }
		      sb.append(uiValue);
		      sep = ",";
		    }
		    return sb.toString();
		  }
		  private static String removeSpecialCharacter(String value, char ch)
		  {
		    // A NUL escape character returns the value unchanged; otherwise every occurrence is
		    // removed, so "a\_b" with '\\' becomes "a_b".
		    if (ch != '\000')
		    {
		      char[] valueArray = value.toCharArray();
		      int count = 0;
		      // Compacts in place: count is the next write position, and only the first count
		      // characters form the result.
		      for (int i = 0; i < value.length(); i++) {
		        if (value.charAt(i) != ch) {
		          valueArray[(count++)] = value.charAt(i);
		        }
		      }
		      return String.valueOf(valueArray, 0, count);
		    }
		    return value;
		  }

}
