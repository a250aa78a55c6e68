/*
 * Turns a ReportContent into a CassandraQueryDefinition. The report's list, group and aggregate
 * fields become the selected fields, and its class name becomes the source class. Its filter
 * tokens become a linked chain of FilterConditionExpression, and its ordering becomes a linked
 * chain of OrderExpression. Operator and sort constants from the SQL generator are translated into
 * the query's own enums.
 */
package com.lanritec.belvarex.data.internal.query;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.GroupField;
import com.lanritec.belvarex.data.external.rd.model.Order;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.query.FilterConditionExpression.Condition;
import com.lanritec.belvarex.data.internal.query.interfaces.DataSet;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds query definitions from report content.
 */
public class From {
	
	private static final String VERSION = ModuleVersion.register("$Id$");
	
	public static CassandraQueryDefinition reportContent(ReportContent content) {
		
		List<FieldExpression> fieldsDef = new ArrayList<FieldExpression>();
		
		
		// Fields are selected in this order: list fields, then group fields, then aggregate
		// fields.
		for (ListField field : content.getListFields()) {
			FieldExpression fieldExp = new FieldExpression(field.getName(), field.getColumnAlias(),
					field.getColumnType());
			fieldsDef.add(fieldExp);
		}
		

		for (GroupField groupField : content.getGroupFields()) {
			FieldExpression fieldExp = new FieldExpression(groupField.getName(), groupField.getColumnAlias(),
					groupField.getColumnType());
			fieldsDef.add(fieldExp);

		}

		for (AggregateField aField : content.getAggregateFields()) {
			AggregateFieldExpression aggregateExp = new AggregateFieldExpression(aField.getName(),
					aField.getColumnAlias(), aField.getColumnType(), aField.getAggregateType());
			fieldsDef.add(aggregateExp);
		}
		
		String prpscClassName = content.getBasicInfo().getClassName();
		// select copies the fields into the query root and from records the class name. The
		// returned DataSet is the same object that where, orderBy and toDefinition act on.
		DataSet query = CassandraQueryDefinition
				.select(fieldsDef.toArray(new FieldExpression[0]))
				.from(prpscClassName);

		// Both helpers return null when there are no filters or orderings, and that null is still
		// passed on, so the root stores null.
		FilterConditionExpression filters = getConditionalExpressionFrom(content);
		query.where(filters);

		OrderExpression order = getOrderExpression(content);
		query.orderBy(order);
		

		return query.toDefinition();
	}
	
	private static OrderExpression getOrderExpression(ReportContent content) {

		OrderExpression rootExpression = null;
		OrderExpression latestExpression = null;

		// Entries are chained in the iteration order of the ordering map's values. The first
		// becomes the root and each later one is attached to the previous one, so orders on A then
		// B give A with next B.
		Collection<Order> orders = content.getOrdering().values();
		if (!orders.isEmpty()) {
			for (Order orderDef : content.getOrdering().values()) {

				OrderExpression orderExpression = new OrderExpression(orderDef.getField().getName(),
						convertSortType(orderDef.getType()));
				if (latestExpression != null) {
					latestExpression.setNextCondition(orderExpression);
					latestExpression = orderExpression;
				}

				if (rootExpression == null) {
					rootExpression = orderExpression;
					latestExpression = rootExpression;
				}

			}
		}

		return rootExpression;
	}
	
	private From(){
		
	}
	
	/**
	 * Get conditional expression from content.
	 * 
	 * @param content
	 * 
	 * @return Conditional expression 
	 */
	private static FilterConditionExpression getConditionalExpressionFrom(ReportContent content) {
		FilterInfo filterInfo = content.getFilterInfo();
		FilterConditionExpression rootExpression = null;
		FilterConditionExpression latestExpression = null;
		FilterConditionExpression.LogicOperation logicOperation = null;

		// Tokens are read left to right and parentheses are skipped, so grouping is flattened into
		// one linear chain. For the tokens 0, AND, 1, OR, 2, the chain is filter 0 joined by AND
		// to filter 1, which is joined by OR to filter 2.
		for (String token : filterInfo.getLogicTokens())
		{

			if (LogicUtils.isKeyWord(token))
			{
				logicOperation = FilterConditionExpression.LogicOperation.valueOf(token);
			}
			else if (!"(".equals(token) && !")".equals(token))
			{
				// A token that is neither a keyword nor a parenthesis must be a decimal integer.
				// Otherwise parseInt throws NumberFormatException, which is not caught here.
				int index = Integer.parseInt(token);
				com.lanritec.belvarex.priv.database.sqlgen.model.Filter f = filterInfo.getFilters().get(index);
				com.lanritec.belvarex.priv.database.sqlgen.model.Filter.SelectionField leftOperand = f.getLeftOperand();

				String name = leftOperand.getName();
				com.lanritec.belvarex.priv.database.sqlgen.model.Filter.SelectionField rightOperand = f.getRightOperand();

				Condition type = convertOperatorType2Condition(f.getRuntimeOperation());
				Object objectValueRepresentation = getValueRepresentation(f);
				// The first condition becomes the root, later ones are chained to the latest one
				FilterConditionExpression condition = new FilterConditionExpression(name,
						objectValueRepresentation, type, rightOperand.getReferenceType());
				// A condition is linked only after a keyword has set logicOperation, and the most
				// recent keyword is reused until another one appears.
				if (latestExpression != null && logicOperation != null)
				{
					latestExpression.setNextCondition(condition, logicOperation);
					latestExpression = condition;
				}
				if (rootExpression == null) {
					rootExpression = condition;
					latestExpression = rootExpression;
				}

			}
		}
		return rootExpression;
	}

	private static Object getValueRepresentation(com.lanritec.belvarex.priv.database.sqlgen.model.Filter filter)
	{
		List<Value> runtimeValues = filter.getRuntimeValues();
		Object result = null;
		// Zero values give null, one value gives that single converted object, and several give a
		// list in the same order. For example, INTEGER values 3 and 7 become the list [3, 7].
		if (runtimeValues.isEmpty())
		{
			return null;

		}
		else if (runtimeValues.size() == 1)
		{
			return getJavaObject(runtimeValues.get(0));
		}
		else
		{
			List<Object> list = new ArrayList<Object>();
			for (Value value : runtimeValues)
			{
				list.add(getJavaObject(value));
			}
			result = list;
		}

		return result;
	}

	private static Object getJavaObject(Value value)
	{
		com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType propertyType = value.getPropType();
		if (propertyType == null)
		{
			propertyType = PropertyType.STRING;
		}

		PropertyType propType = value.getPropType();
		// The property type of the value can be null; it is then treated as a String
		if (null == propType)
		{
			propType = PropertyType.STRING;
		}
		// INTEGER and NUMBER text is parsed and throws NumberFormatException if it is not a valid
		// number, so a NUMBER "2.5" becomes the Double 2.5. Every other type returns the resolved
		// text unchanged.
		switch (propType)
		{
			case INTEGER:
				return Integer.parseInt(value.getResolvedValue());
			case NUMBER:
				return Double.parseDouble(value.getResolvedValue());
			default:
				return value.getResolvedValue();
		}
	}

	private static OrderExpression.SortType convertSortType(SortType type) {
		// Any type other than ASC, including null, maps to DESC.
		if (type == SortType.ASC) {
			return OrderExpression.SortType.ASC;
		} else {
			return OrderExpression.SortType.DESC;
		}
	}

	/**
	 * Converts a part of the PR query in SQL to Cassandra format
	 * 
	 * @param type operation type
	 * @return cassandra filter condition
	 */
	private static Condition convertOperatorType2Condition(OperatorType type) {
		Condition converted;
		// Each operator maps to the Condition of the same name, and unmatched operators map to
		// Undefined. A null type makes the switch throw NullPointerException.
		switch (type) {
			case EQ:
				converted = Condition.EQ;
				break;
			case NEQ:
				converted = Condition.NEQ;
				break;
			case GT:
				converted = Condition.GT;
				break;
			case GTE:
				converted = Condition.GTE;
				break;
			case LT:
				converted = Condition.LT;
				break;
			case LTE:
				converted = Condition.LTE;
				break;
			case LIKE:
				converted = Condition.LIKE;
				break;
			case NOTLIKE:
				converted = Condition.NOTLIKE;
				break;
			case IN:
				converted = Condition.IN;
				break;
			case NOTIN:
				converted = Condition.NOTIN;
				break;
			case ISNULL:
				converted = Condition.ISNULL;
				break;
			case ISNOTNULL:
				converted = Condition.ISNOTNULL;
				break;
			case BETWEEN:
				converted = Condition.BETWEEN;
				break;
			case NOTBETWEEN:
				converted = Condition.NOTBETWEEN;
				break;
			case EXISTS:
				converted = Condition.EXISTS;
				break;
			case NOTEXISTS:
				converted = Condition.NOTEXISTS;
				break;
			case ISTRUE:
				converted = Condition.ISTRUE;
				break;
			case ISFALSE:
				converted = Condition.ISFALSE;
				break;
			default:
				converted = Condition.Undefined;
				break;
		}
		return converted;
	}
	
	
	


}
