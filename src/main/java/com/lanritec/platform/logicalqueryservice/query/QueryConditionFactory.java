package com.lanritec.platform.logicalqueryservice.query;

import com.lanritec.platform.datastore.query.CompositeQueryCondition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.SingleQueryCondition;
import com.lanritec.platform.datastore.query.Value;

/**
 * For internal use only.
 */
public interface QueryConditionFactory {

    /**
     * Allows match given value with value in property optional methods allow to tweak how match is performed.
     *
     * @param columnName Property name to apply equal condition
     * @param value Value for comparison
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition equal(String columnName, Value value);

    /**
     * Allows match given value with value in property optional methods allow to tweak how match is performed.
     *
     * @param columnName Property name to apply not equal condition
     * @param value Value for comparison
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition notEqual(String columnName, Value value);

    /**
     * Allows match given value with value in property optional methods allow to tweak how match is performed.
     *
     * @param columnName Property name to apply greater then condition
     * @param value Value for comparison
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition greaterThan(String columnName, Value value);

    /**
     * Allows match given value with value in property optional methods allow to tweak how match is performed.
     *
     * @param columnName Property name to apply less then condition
     * @param value Value for comparison
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition lessThan(String columnName, Value value);

    /**
     * Allows match given value with value in property optional methods allow to tweak how match is performed.
     *
     * @param columnName Property name to apply greater then or equal condition
     * @param value Value for comparison
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition greaterThanOrEqual(String columnName, Value value);

    /**
     * Allows match given value with value in property optional methods allow to tweak how match is performed.
     *
     * @param columnName Property name to apply less then or equal condition
     * @param value Value for comparison
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition lessThanOrEqual(String columnName, Value value);

    /**
     * Checks if property is null.
     *
     * @param columnName Property name to check for {@literal null}
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition isNull(String columnName);

    /**
     * Checks if property is not null.
     *
     * @param columnName Property name to check for not {@literal null}
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition isNotNull(String columnName);

    /**
     * Checks if property is boolean true.
     *
     * @param columnName Property name to check for {@literal true}
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition isTrue(String columnName);

    /**
     * Checks if property is boolean false.
     *
     * @param columnName Property name to check for {@literal false}
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition isFalse(String columnName);

    /**
     * Allows match if property starts with a value.
     *
     * @param columnName Property name to apply condition
     * @param value Value use to match against property content
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition startsWith(String columnName, Value value);

    /**
     * Allows match if property does not start with a value.
     *
     * @param columnName Property name to apply condition
     * @param value Value use to match against property content
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition notStartsWith(String columnName, Value value);

    /**
     * Allows match if property ends with a value.
     *
     * @param columnName Property name to apply condition
     * @param value Value use to match against property content
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition endsWith(String columnName, Value value);

    /**
     * Allows match if property does not end with a value.
     *
     * @param columnName Property name to apply condition
     * @param value Value use to match against property content
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition notEndsWith(String columnName, Value value);

    /**
     * Allows match if property contains value.
     *
     * @param columnName Property name to apply condition
     * @param value Value use to match against property content
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition contains(String columnName, Value value);

    /**
     * Allows match if property does not contain value.
     *
     * @param columnName Property name to apply condition
     * @param value Value use to match against property content
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition notContains(String columnName, Value value);

    /**
     * Allows match if property is contained in sequence.
     *
     * @param columnName Property name to apply condition
     * @param value Values use for comparison
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition in(String columnName, Value... value);

    /**
     * Allows match if property is not contained in sequence.
     *
     * @param columnName Property name to apply condition
     * @param value Values use for comparison
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition notIn(String columnName, Value... value);

    /**
     * Allow to combine conditions via 'AND' logical operator returns single {@link CompositeQueryCondition} contains all conditions.
     *
     * @param conditions List of {@link QueryCondition} combined with 'AND' logical operator.
     * @return {@link CompositeQueryCondition}
     */
    CompositeQueryCondition and(QueryCondition... conditions);

    /**
     * Allow to combine conditions via 'OR' logical operator returns single {@link CompositeQueryCondition} contains all conditions.
     *
     * @param conditions List of {@link QueryCondition} combined with 'OR' logical operator.
     * @return {@link CompositeQueryCondition}
     */
    CompositeQueryCondition or(QueryCondition... conditions);

    /**
     * Allow negate condition.
     *
     * @param condition to negate.
     * @return {@link QueryCondition}
     */
    QueryCondition not(QueryCondition condition);

    /**
     * Tells persistence engine to perform case insensitive text matching on string based properties.
     *
     * @param condition query condition
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition caseInsensitive(SingleQueryCondition condition);

    /**
     * Treat empty string as {@literal null} of specific property.
     *
     * @param condition query condition
     * @return {@link SingleQueryCondition}
     */
    SingleQueryCondition useNullIfEmpty(SingleQueryCondition condition);

}
