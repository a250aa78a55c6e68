/*
 * Checks that validating a HAVING filter rejects a right-hand function that takes a plain column.
 * The private validator is reached by reflection, and the exception it throws is unwrapped from
 * the reflective call.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Validation of HAVING filters.
 */
public class HavingResolverTest
{
  @Test
  public void rightFunctionWithAnUnaggregatedColumnParameterIsRejected() throws Exception
  {
    // Builds "COUNT(left) > Add(1, .pyLabel)": the left side is aggregated, but the function's
    // second parameter is a STANDARD column reference with no aggregate.
    Filter f = new Filter();
    f.setOperationType(OperationType.GT);
    f.getLeftOperand().setAggregateType(AggregateType.COUNT);
    Function function = new Function("Add", "Add");
    FunctionParameter literal = new FunctionParameter("1");
    literal.setReferenceType(ReferenceType.LITERAL);
    FunctionParameter column = new FunctionParameter(".pyLabel");
    column.setReferenceType(ReferenceType.STANDARD);
    function.getParameters().add(literal);
    function.getParameters().add(column);
    f.getRightOperand().setFunction(function);

    // The method is looked up by its exact parameter list, so changing that signature breaks the
    // lookup with NoSuchMethodException.
    Method validate = HavingResolver.class.getDeclaredMethod("validateHavingFilter", Filter.class, ReportContent.class,
        PRThread.class);
    validate.setAccessible(true);
    Throwable thrown = null;
    try
    {
      // The deep-stub thread returns mocks for chained calls instead of null, so the validator
      // does not fail early with a null dereference.
      validate.invoke(new HavingResolver(), f, new ReportContent(), mock(PRThread.class, RETURNS_DEEP_STUBS));
    }
    catch (InvocationTargetException ex)
    {
      // Reflection wraps whatever the method throws in InvocationTargetException, so getCause is
      // the real exception.
      thrown = ex.getCause();
    }

    // If nothing was thrown, thrown stays null, the message reads "null" and the instanceof check
    // fails.
    assertTrue(String.valueOf(thrown), thrown instanceof UserResolveReportException);
  }
}
