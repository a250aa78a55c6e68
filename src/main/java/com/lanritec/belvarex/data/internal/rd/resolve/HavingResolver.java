/*
 * Resolves and validates the HAVING filters of a report, reusing operand resolution from
 * FiltersResolver. Each filter has both operands pre-resolved against the report's base class,
 * then resolved left and right, then checked against having-specific rules. A blank left name is
 * read as COUNT(*) and rewritten into a literal "*" operand of DECIMAL type. The rules require an
 * aggregated left side, limit a non-aggregated right side to literals, parameters, properties or
 * functions over those, and reject "contain" operators on non-text left types.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.HavingInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

public class HavingResolver extends FiltersResolver
{
	private static final String VERSION = ModuleVersion.register(
			"$Id: HavingResolver.java 190067 2016-04-29 13:23:10Z DevUserFour $"
	);

	@Override
	public void resolve( ReportContent content, ParameterPage paramPage, PRThread thread )
	{
		initRuntimeLogic(content.getHavingInfo());
		resolveHavingFilters( content.getHavingInfo(), content, paramPage, thread );

	}
	
	private void resolveHavingFilters( HavingInfo hFInfo, ReportContent content, ParameterPage paramPage, PRThread thread )
	{
		for ( Filter f : hFInfo.getFilters() )
		{
			resolveHavingFilter( f, content, paramPage, thread );
		}
	}
	
	/**
	 * Both operands are pre-resolved before either is resolved. Validation comes last because it
	 * reads the aggregate, reference and property types that resolution sets, such as the DECIMAL
	 * type given to a wildcard.
	 */
	private void resolveHavingFilter( Filter f, ReportContent content, ParameterPage paramPage, PRThread thread )
	{
		preResolveOperand( f, f.getLeftOperand(), content, thread );
		preResolveOperand( f, f.getRightOperand(), content, thread );
		resolveLeftOperand( f, content, thread );
		resolveRightOperand( f, content, thread );
		validateHavingFilter( f, content, thread );
	}
	
	private void preResolveOperand( Filter f, Filter.SelectionField field, ReportContent content, PRThread thread )
	{
		// The report's base class is always used, with the boolean argument fixed to false.
		preResolveOperand( f, field, content.getBasicInfo().getClassName(), false, content, thread );
	}
	
	protected void resolveLeftOperand( Filter f, ReportContent content, PRThread thread )
	{
		Filter.SelectionField leftOperand = f.getLeftOperand();
		// A blank left name means the wildcard, which bypasses FiltersResolver's left-operand
		// resolution entirely.
		if(StringUtils.isBlank( leftOperand.getName()) )
		{
			resolveWildCard( f, thread, content );
			return;
		}

		super.resolveLeftOperand( f, content.getBasicInfo().getClassName(), content, thread );
	}
	
	private void resolveWildCard(Filter f, PRThread thread, ReportContent content)
	{
		// Only COUNT may take the wildcard. SUM(*), COUNTDISTINCT(*) or no aggregate is reported
		// with a localized message naming COUNT.
		if( f.getLeftOperand().getAggregateType() != AggregateType.COUNT )
		{
			ValidationUtils.throwException( thread.getPublicAPI().getLocalizedTextForParameterizedString(
					"pxRequestor.pyMessageLabel", 
					"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzSpecifyAggFn\t" + AggregateType.COUNT), 
					content);
		}
		
		// The operand is rewritten as a LITERAL "*" column of DECIMAL type on the base table,
		// matching how FilterValueValidator types literal filter names as DECIMAL.
		f.getLeftOperand().setWildCardEntry( true );
		f.getLeftOperand().setPropertyType( PropertyType.DECIMAL );
		f.getLeftOperand().setName( "*" );
		f.getLeftOperand().setPrefix( content.getBasicInfo().getBaseTablePrefix() );
		f.getLeftOperand().setClassName( content.getBasicInfo().getClassName() );
		f.getLeftOperand().setPropertyName( "*" );
		f.getLeftOperand().setColumnName( "*" );
		f.getLeftOperand().setColumnType( DatabaseUtils.getColumnTypeForPegaType(
				content.getBasicInfo().getDatabaseType(), PropertyType.DECIMAL) );
		f.getLeftOperand().setReferenceType( ReferenceType.LITERAL );

	}
	
	@Override
	protected void resolveRightOperand( Filter f, ReportContent content, PRThread thread )
	{
		super.resolveRightOperand( f, content, thread );
	}
	
	private void validateHavingFilter(Filter filter, ReportContent content, PRThread thread)
	{
		Filter.SelectionField rhs = filter.getRightOperand();

		// The format string is filled with the left operand's reference only when the right side
		// is rejected as an unsupported non-aggregated value.
		String message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
				"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzRHSAggOrLitForHaving\t");
		// The three branches are exclusive. A non-aggregated left side is reported first.
		// Otherwise a non-aggregated, non-function right side must be LITERAL, PARAMETER or
		// PROPERTY, and a non-aggregated function must pass areFunctionParametersValid; an
		// aggregated right side passes all three branches.
		if (filter.getLeftOperand().getAggregateType() == null) {
			ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
					"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzLHSAggColOrFnForHaving\t"), content);
		} else if ((rhs.getAggregateType() == null) //RHS field is not aggregated
				&& (!rhs.isFunction()) && rhs.getReferenceType() != ReferenceType.LITERAL && rhs.getReferenceType() != ReferenceType.PARAMETER && rhs.getReferenceType() != ReferenceType.PROPERTY) {
			ValidationUtils.throwException(String.format(message, filter.getLeftOperand().getReference()), content);
		} else if ((rhs.getAggregateType() == null) //RHS field is not aggregated
				&& (rhs.isFunction()) && (!areFunctionParametersValid(filter.getRightOperand()))) {
			ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
					"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzRHSFnParamsLitParamPropRef\t"), content);
		}

		PropertyType propertyType = filter.getLeftOperand().getPropertyType();

		// Validation continues after logging, and the text-operator check below still runs with a
		// null type.
		if (propertyType == null)
		{
			// the LHS property type can be null, e.g. when it is a calculated field; log the content for investigation
			oLog.infoForced("The JSON format of the content object is " + ReportContentJSONConverter.from(content));
		}

		// The operator test is a case-insensitive substring match on "contain", so any operation
		// whose string form includes it is limited to text left operands.
		if (!ValidationUtils.isTextProperty(filter.getLeftOperand().getPropertyType()) &&
				filter.getOperationType().asString().toLowerCase().contains("contain"))
		{
			ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
					"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidOpForPropType\t" + filter.getOperationType().asString() + "\t" + filter.getLeftOperand().getReference() +
							"\t" + filter.getLeftOperand().getPropertyType()  + "\t"), content);
		}
	}
	
	/**
	 * Returns false as soon as any parameter at any depth is invalid; an empty parameter list returns
	 * true.
	 */
	private boolean areFunctionParametersValid(Field operand)
	{
		// A non-function operand is accepted. Nested functions are checked recursively, so
		// f(g(literal), parameter) passes while f(g(STANDARD reference)) fails.
		if(operand.isFunction())
		{
			for(FunctionParameter fp : operand.getFunction().getParameters())
			{
				if(fp.isFunction())
				{
					if(!areFunctionParametersValid(fp))
						return false;

				}
				else
				{
					if(!isValidFunctionParameter(fp))
						return false;
				}
			}

		}
		return true;
	}

	/**
	 * Exactly three reference types are accepted; anything else, such as STANDARD or STREAM, makes
	 * the function parameters invalid.
	 */
	private boolean isValidFunctionParameter(FunctionParameter fp)
	{
		return fp.getReferenceType().equals(ReferenceType.LITERAL)  ||
				fp.getReferenceType().equals(ReferenceType.PARAMETER) ||
				fp.getReferenceType().equals(ReferenceType.PROPERTY);
	}
	
	@Override
	public String getName()
	{
		return "Having";
	}
}
