/*
 * Checks that a filter's right-hand value is type-compatible with its left-hand name. validate
 * builds a TypeInfo for the left operand, applies the ignore-case and subreport/stream checks,
 * then branches on the right operand's reference type. Column-like values get their own TypeInfo,
 * may have their column types rewritten to VARCHAR2 by overrideTypeInfoForFilterOperands, and are
 * compared on mapped property type and column type. Parameter values are compared on the declared
 * parameter type, and literals are not type-checked. Failures go to ValidationUtils.throwException
 * with the report content.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

public class FilterValueValidator
{
	private static final String VERSION = ModuleVersion.register(
			"$Id: FilterValueValidator.java 201957 2016-07-05 09:23:42Z DevUserOne $"
	);

	final static LogHelper oLog = new LogHelper( FilterValueValidator.class );

	public void validate( Filter filter, ReportContent content, PRThread thread )
	{
		Filter.SelectionField leftOperand = filter.getLeftOperand();
		Filter.SelectionField rightOperand = filter.getRightOperand();
		String filterName = leftOperand.getReference();
		String filterValue = rightOperand.getReference();

		// With no value there is nothing to compare, so every later check, including the
		// case-insensitive one, is skipped.
		if ( StringUtils.isBlank( filterValue ) )
		{
			return;
		}
		// LHS
		TypeInfo fnTypeInfo = getTypeInfoForFilterName(
				filterName, leftOperand, content.getBasicInfo().getDatabaseType(), thread
		);
		// The later name/value and name/parameter comparisons use mapped types, not raw property
		// types.
		PropertyType mappedFNPropertyType = CommonUtils.getMappedPRPCType( fnTypeInfo.propertyType );
		// Ignore-case is only allowed when the mapped left type is TEXT or TRUEFALSE; any other
		// mapped type, or null, is reported.
		if(filter.isCaseInsensitive() && isIncompatibleCaseInsensitiveSelection(mappedFNPropertyType)) {
			String message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzIgnoreCaseTextProperty");
			ValidationUtils.throwException(message, content);
		}
		
		boolean useStreamInJoinConditions = PREngineProvider.getExec().getSettings().getAsBoolean("reporting/useStreamInJoinConditions", false);
		// When the setting is true, mismatches between subreport source streams and stream
		// operands are not checked here.
		if (!useStreamInJoinConditions)
		{
			// validate subreport filters as per useStreamInJoinConditions as false
			if (isIncompatibleSubReportFilter(filter)) {
				String message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzInvalidSubReptFilter");
				ValidationUtils.throwException(message, content);
			}
		}
		
		// PARAMETER and LITERAL values take the else branch. Any other reference type goes through
		// the full type comparison, and types that getTypeInfoForFilterValue does not list raise
		// UnexpectedResolveReportException.
		if ( rightOperand.getReferenceType() != ReferenceType.PARAMETER
				&& rightOperand.getReferenceType() != ReferenceType.LITERAL)
		{
			TypeInfo fvTypeInfo = getTypeInfoForFilterValue(
					filterValue, rightOperand, fnTypeInfo.columnType, content.getBasicInfo().getDatabaseType(),
					content.getPagesAndClasses(), content.getParameters(), thread, content
			);
			PropertyType mappedFVPropertyType = CommonUtils.getMappedPRPCType( fvTypeInfo.propertyType );
			
			// Runs before the null and compatibility checks, so those checks see any rewritten
			// VARCHAR2 pair, such as an Oracle TIMESTAMP compared with a DATE.
			overrideTypeInfoForFilterOperands(fnTypeInfo, fvTypeInfo, leftOperand, rightOperand, content.getBasicInfo().getDatabaseType());
			if (null == fnTypeInfo.columnType){
				String message = "Invalid filter name specified. Column type is undefined.";
				ValidationUtils.throwException(message, content);
			}
			if (null == fvTypeInfo.columnType){
				String message = "Invalid filter value specified. Column type is undefined.";
				ValidationUtils.throwException(message, content);
			}

			// For a PROPERTY value the column type is borrowed from the left side, so its property
			// type is what shows whether the referenced property was resolved.
			if (rightOperand.getReferenceType() == ReferenceType.PROPERTY && fvTypeInfo.propertyType == null)
			{
				String message = "Value [" + filterValue + "]: " + thread.getPublicAPI().getLocalizedTextForString(
						"pxRequestor.pyMessageLabel", "pzIsNotDefined");
				ValidationUtils.throwException(message, content);
			}
			// A mapped type mismatch is tolerated whenever either side carries an aggregate type.
			if ( mappedFNPropertyType != mappedFVPropertyType )
			{
				// If either side is aggregated, a type mismatch is allowed
				if( leftOperand.getAggregateType() == null && rightOperand.getAggregateType() == null ){
					String message = "Name: " + fnTypeInfo + ", Value: " + fvTypeInfo + " - " 
							+ thread.getPublicAPI().getLocalizedTextForString( "pxRequestor.pyMessageLabel", "pzNotSameType" );
					ValidationUtils.throwException( message, content );
				}
			}
			// Column mismatches on non-aggregated operands are reported unless the dynamic setting
			// validateColumnTypeMismatchAs equals WARN in any case. For example, "warn" suppresses
			// the error, while a blank value or "ERROR" reports it.
			if ( !ValidationUtils.isColumnTypesCompatible( fnTypeInfo.columnType, fvTypeInfo.columnType ) )
			{
				if( leftOperand.getAggregateType() == null && rightOperand.getAggregateType() == null )
				{
					String hibernateLevel = PREngineProvider.getExec().getSystemSettings()
							.getDynamic( "Pega-Reporting", "reporting/validateColumnTypeMismatchAs" );
					if( StringUtils.isBlank( hibernateLevel ) || !"WARN".equalsIgnoreCase( hibernateLevel ) )
					{
						String message = "Name: " + fnTypeInfo + ", Value: " + fvTypeInfo + " - " 
								+ thread.getPublicAPI().getLocalizedTextForString( "pxRequestor.pyMessageLabel", "pzNotSameExposedType" );
						ValidationUtils.throwException( message, content );
					}
				}
			}
		}
		else
		{
			String literalValue = filterValue;
			if ( rightOperand.getReferenceType() == ReferenceType.PARAMETER )
			{
				PropertyType paramType = null;
				String defaultParamValue = null;
				// The parameter name is the text after the last dot: "param.Region" gives
				// "Region", and a value with no dot gives the whole string because lastIndexOf
				// returns -1.
				final String paramValue = filterValue.substring( filterValue.lastIndexOf( "." ) + 1 );
				// The first parameter with a matching name and a non-null type is used; if none
				// matches, the parameter value is not type-checked at all.
				for ( Parameter p : content.getParameters() )
				{
					if ( p.getName().equals( paramValue ) && p.getType() != null)
					{
						paramType = p.getType();
						defaultParamValue = p.getDefaultValue();
						break;
					}
				}
				if (paramType != null)
				{
					final PropertyType mappedParamType = CommonUtils.getMappedPRPCType( paramType );
					 // The default value is adopted only when the types match and the default is
					 // not blank; a mismatched parameter type is reported instead.
					 if ( mappedFNPropertyType == mappedParamType )
					 {
						 if(!StringUtils.isBlank( defaultParamValue ))
						 {
							 literalValue = defaultParamValue;
						 }
					 }
					 else
					 {
						 final String message = "Name: " + fnTypeInfo + ", Param Type: " + paramType + " - "
							+ thread.getPublicAPI().getLocalizedTextForString( "pxRequestor.pyMessageLabel", "pzNotSameType" );
						 ValidationUtils.throwException( message, content );
					 }
				}
			}
		}
	}
	
	/**
	 * Only Oracle and the DB2 variants are adjusted. On Oracle the cases are tried in order: a
	 * stream on either side with both operands DATETIME forces VARCHAR2 whatever the columns are.
	 * Otherwise, a function on either side, or two non-aggregated operands, turn a TIMESTAMP/DATE
	 * pair in either order into VARCHAR2, so an aggregated non-function pair is left alone. On
	 * DB2, two DATE operands become VARCHAR2.
	 */
	private void overrideTypeInfoForFilterOperands( TypeInfo fnTypeInfo, TypeInfo fvTypeInfo, Filter.SelectionField leftOperand,
			Filter.SelectionField rightOperand, DatabaseType databaseType )
	{
		if (databaseType == DatabaseType.ORACLE)
		{
				 if ( (leftOperand.isReadFromStream() || rightOperand.isReadFromStream())
				 		&& (leftOperand.getPropertyType() == PropertyType.DATETIME && rightOperand.getPropertyType() == PropertyType.DATETIME))
				 {
					 fnTypeInfo.columnType = ColumnType.VARCHAR2;
					 fvTypeInfo.columnType = ColumnType.VARCHAR2;
				 }
				 else if (leftOperand.isFunction() || rightOperand.isFunction())
				 {
					 if ((fnTypeInfo.columnType.equals(ColumnType.TIMESTAMP) && fvTypeInfo.columnType.equals(ColumnType.DATE))
							 || (fnTypeInfo.columnType.equals(ColumnType.DATE) && fvTypeInfo.columnType.equals(ColumnType.TIMESTAMP)))
					 {
						fnTypeInfo.columnType = ColumnType.VARCHAR2;
					 	fvTypeInfo.columnType = ColumnType.VARCHAR2;
					 }
				 }
				 else	if (leftOperand.getAggregateType() == null && rightOperand.getAggregateType() == null)
				 {
					if ((fnTypeInfo.columnType.equals(ColumnType.TIMESTAMP) && fvTypeInfo.columnType.equals(ColumnType.DATE)) ||
							 (fnTypeInfo.columnType.equals(ColumnType.DATE) && fvTypeInfo.columnType.equals(ColumnType.TIMESTAMP)))
					 {
						 fnTypeInfo.columnType = ColumnType.VARCHAR2;
						 fvTypeInfo.columnType = ColumnType.VARCHAR2;
					 }
				 }
		}
		else if (DatabaseType.DB2UDB == databaseType || DatabaseType.DB2ZOS == databaseType )
		{
			 if ( (leftOperand.getPropertyType() == PropertyType.DATE && rightOperand.getPropertyType() == PropertyType.DATE))
			 {
				 fnTypeInfo.columnType = ColumnType.VARCHAR2;
				 fvTypeInfo.columnType = ColumnType.VARCHAR2;
			 }
		}
		
	}

	/**
	 * The aggregate type is checked before the reference type. COUNT and COUNTDISTINCT yield
	 * INTEGER and SUM and AVG yield DECIMAL, with the column type looked up for the database; any
	 * other aggregate, or none, uses the operand's own types.
	 */
	private TypeInfo getTypeInfoForFilterName(
			String filterName, Filter.SelectionField leftOperand, DatabaseType databaseType, PRThread thread )
	{
		TypeInfo typeInfo = new TypeInfo();
		if ( leftOperand.getAggregateType() == AggregateType.COUNT
				|| leftOperand.getAggregateType() == AggregateType.COUNTDISTINCT )
		{
			typeInfo.propertyType = PropertyType.INTEGER;
			typeInfo.columnType = DatabaseUtils.getColumnTypeForPegaType( databaseType, PropertyType.INTEGER );
		}
		else if ( leftOperand.getAggregateType() == AggregateType.SUM
				|| leftOperand.getAggregateType() == AggregateType.AVG )
		{
			typeInfo.propertyType = PropertyType.DECIMAL;
			typeInfo.columnType = DatabaseUtils.getColumnTypeForPegaType( databaseType, PropertyType.DECIMAL );
		}
		else
		{
			switch ( leftOperand.getReferenceType() )
			{
			case FUNCTION:
			case SUBREPORT:
			case LINK:
			case STANDARD:
			case KLASS:
			case ASSOCIATION:
			case INDEX:
				typeInfo.propertyType = leftOperand.getPropertyType();
				typeInfo.columnType = leftOperand.getColumnType();
				break;
			// For a stream reference the column type is derived from the property type via
			// DatabaseUtils rather than read from the operand.
			case STREAM:	//GetXmlProp($Stream,.x/y/z)
				typeInfo.propertyType = leftOperand.getPropertyType();
				typeInfo.columnType = DatabaseUtils.getColumnTypeForPegaType(databaseType, typeInfo.propertyType);
				break;
			case LITERAL:	// count(*) as x
				typeInfo.propertyType = PropertyType.DECIMAL;
				typeInfo.columnType = DatabaseUtils.getColumnTypeForPegaType( databaseType, PropertyType.DECIMAL );
				break;
			// PARAMETER and PROPERTY are not listed here, so a left operand of either kind ends in
			// this exception.
			default:
				throw new UnexpectedResolveReportException(
						"This reference type is not supported for filter name: " + leftOperand.getReferenceType().toString()
				);
			}
		}
		return typeInfo;
	}

	private TypeInfo getTypeInfoForFilterValue(
			String filterValue, Filter.SelectionField rightOperand, ColumnType fnType, DatabaseType databaseType,
			List<PageClass> pagesAndClasses, List<Parameter> parameters, PRThread thread, ReportContent content)
	{
		TypeInfo typeInfo = new TypeInfo();
		switch ( rightOperand.getReferenceType() )
		{
		case FUNCTION:
		case SUBREPORT:
		case LINK:
		case STANDARD:
		case KLASS:
		case ASSOCIATION:
		case INDEX:
			typeInfo.propertyType = rightOperand.getPropertyType();
			typeInfo.columnType = rightOperand.getColumnType();
			break;
		case STREAM: //GetXmlProp(<propertyname>, .x/y/z)
			typeInfo.propertyType = rightOperand.getPropertyType();
			typeInfo.columnType = DatabaseUtils.getColumnTypeForPegaType(databaseType, typeInfo.propertyType);
			break;
		case PROPERTY:
			typeInfo.propertyType = CommonUtils.getTypeForPropertyReference( filterValue, pagesAndClasses, thread, content );
			// Copying the left column type means the column-type check sees identical types for
			// property values, which leaves the property-type comparison as the deciding check.
			typeInfo.columnType = fnType;
			break;
		default:
			throw new UnexpectedResolveReportException( "This reference type is not supported for filter value: "
					+ rightOperand.getReferenceType().toString() );
		}
		return typeInfo;
	}

	private boolean isIncompatibleCaseInsensitiveSelection(PropertyType mappedPropertyType) {
		if (mappedPropertyType != PropertyType.TEXT && mappedPropertyType != PropertyType.TRUEFALSE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only a filter with exactly one SUBREPORT side can fail. It fails when that subreport's
	 * isSourceStream flag disagrees with whether the other side is STREAM; for example, a
	 * source-stream subreport fails against a STANDARD operand and passes against a STREAM
	 * operand.
	 */
	private boolean isIncompatibleSubReportFilter(Filter filter) {
		if ((filter.getLeftOperand().getReferenceType() == ReferenceType.SUBREPORT) && 
				(filter.getRightOperand().getReferenceType() != ReferenceType.SUBREPORT) && 
				(filter.getLeftOperand().isSourceStream() != (filter.getRightOperand().getReferenceType() == ReferenceType.STREAM)))
			return true;
		
		if ( (filter.getLeftOperand().getReferenceType() != ReferenceType.SUBREPORT) &&
				(filter.getRightOperand().getReferenceType() == ReferenceType.SUBREPORT) &&
				((filter.getLeftOperand().getReferenceType() == ReferenceType.STREAM) != filter.getRightOperand().isSourceStream()))
			return true;
		
		return false;
	}

	/**
	 * Holds the two types for one operand. The Oracle/DB2 override rewrites columnType in place,
	 * and toString feeds the mismatch messages.
	 */
	private static class TypeInfo
	{
		PropertyType propertyType;
		ColumnType columnType;

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append( "Property Type: " + this.propertyType + ", Column Type: " + this.columnType );
			return sb.toString();
		}
	}
}
