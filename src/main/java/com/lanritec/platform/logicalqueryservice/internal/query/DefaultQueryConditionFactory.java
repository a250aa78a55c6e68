/*
 * Builds query condition objects from property names and values. Each single-property method wraps
 * the name in a new Field and passes it, along with the value where one is taken, to the matching
 * filter type. in and notIn reuse the equality filters with a multi-value. and, or, not,
 * caseInsensitive and useNullIfEmpty wrap conditions the caller already built. The class holds no
 * state and checks nothing, so names and values reach the filter constructors as given.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.SingleQueryCondition;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.model.Field;
import com.lanritec.platform.datastore.query.model.condition.AndQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.CaseInsensitiveFilter;
import com.lanritec.platform.datastore.query.model.condition.ContainsFilter;
import com.lanritec.platform.datastore.query.model.condition.EndsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.EqualsFilter;
import com.lanritec.platform.datastore.query.model.condition.GreaterOrEqualFilter;
import com.lanritec.platform.datastore.query.model.condition.GreaterThanFilter;
import com.lanritec.platform.datastore.query.model.condition.IsFalseFilter;
import com.lanritec.platform.datastore.query.model.condition.IsNotNullFilter;
import com.lanritec.platform.datastore.query.model.condition.IsNullFilter;
import com.lanritec.platform.datastore.query.model.condition.IsTrueFilter;
import com.lanritec.platform.datastore.query.model.condition.LessOrEqualFilter;
import com.lanritec.platform.datastore.query.model.condition.LessThanFilter;
import com.lanritec.platform.datastore.query.model.condition.NotContainsFilter;
import com.lanritec.platform.datastore.query.model.condition.NotEndsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.NotEqualsFilter;
import com.lanritec.platform.datastore.query.model.condition.NotQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.NotStartsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.OrQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.StartsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.UseNullIfEmptyFilter;
import com.lanritec.platform.datastore.query.model.value.Values;
import com.lanritec.platform.logicalqueryservice.query.QueryConditionFactory;

import java.util.Arrays;

public class DefaultQueryConditionFactory implements QueryConditionFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public EqualsFilter equal(String property, Value value) {
    // Every call creates its own Field from the raw property string, with no trimming or checks.
    return new EqualsFilter(new Field(property), value);
  }

  @Override
  public NotEqualsFilter notEqual(String property, Value value) {
    return new NotEqualsFilter(new Field(property), value);
  }

  @Override
  public GreaterThanFilter greaterThan(String property, Value value) {
    return new GreaterThanFilter(new Field(property), value);
  }

  @Override
  public LessThanFilter lessThan(String property, Value value) {
    return new LessThanFilter(new Field(property), value);
  }

  @Override
  public GreaterOrEqualFilter greaterThanOrEqual(String property, Value value) {
    return new GreaterOrEqualFilter(new Field(property), value);
  }

  @Override
  public LessOrEqualFilter lessThanOrEqual(String property, Value value) {
    return new LessOrEqualFilter(new Field(property), value);
  }

  @Override
  public IsNullFilter isNull(String property) {
    // The null and boolean tests take no value, because only the field is compared.
    return new IsNullFilter(new Field(property));
  }

  @Override
  public IsNotNullFilter isNotNull(String property) {
    return new IsNotNullFilter(new Field(property));
  }

  @Override
  public IsTrueFilter isTrue(String property) {
    return new IsTrueFilter(new Field(property));
  }

  @Override
  public IsFalseFilter isFalse(String property) {
    return new IsFalseFilter(new Field(property));
  }

  @Override
  public StartsWithFilter startsWith(String property, Value value) {
    // The prefix, suffix and substring filters share the same shape and differ only in the filter
    // type they return.
    return new StartsWithFilter(new Field(property), value);
  }

  @Override
  public NotStartsWithFilter notStartsWith(String property, Value value) {
    return new NotStartsWithFilter(new Field(property), value);
  }

  @Override
  public EndsWithFilter endsWith(String property, Value value) {
    return new EndsWithFilter(new Field(property), value);
  }

  @Override
  public NotEndsWithFilter notEndsWith(String property, Value value) {
    return new NotEndsWithFilter(new Field(property), value);
  }

  @Override
  public ContainsFilter contains(String property, Value value) {
    return new ContainsFilter(new Field(property), value);
  }

  @Override
  public NotContainsFilter notContains(String property, Value value) {
    return new NotContainsFilter(new Field(property), value);
  }

  @Override
  public EqualsFilter in(String property, Value... values) {
    // in gives the same type as equal but with a multi-value; for example, in("status", a, b)
    // yields EqualsFilter(Field("status"), multiValue(a, b)).
    return new EqualsFilter(new Field(property), Values.multiValue(values));
  }

  @Override
  public NotEqualsFilter notIn(String property, Value... values) {
    // notIn mirrors in, using NotEqualsFilter over the multi-value.
    return new NotEqualsFilter(new Field(property), Values.multiValue(values));
  }

  @Override
  public AndQueryCondition and(QueryCondition... conditions) {
    // Arrays.asList gives a fixed-size list backed by the varargs array; calling with no
    // conditions passes an empty list.
    return new AndQueryCondition(Arrays.asList(conditions));
  }

  @Override
  public OrQueryCondition or(QueryCondition... conditions) {
    // Same list handling as and, with the conditions joined by OR.
    return new OrQueryCondition(Arrays.asList(conditions));
  }

  @Override
  public NotQueryCondition not(QueryCondition condition) {
    // Wraps a single condition, simple or compound.
    return new NotQueryCondition(condition);
  }

  @Override
  public CaseInsensitiveFilter caseInsensitive(SingleQueryCondition queryCondition) {
    // Only a SingleQueryCondition is accepted here, so and, or and not conditions cannot be marked
    // case-insensitive.
    return new CaseInsensitiveFilter(queryCondition);
  }

  @Override
  public UseNullIfEmptyFilter useNullIfEmpty(SingleQueryCondition queryCondition) {
    // Like caseInsensitive, this accepts only a single condition.
    return new UseNullIfEmptyFilter(queryCondition);
  }
}
