/*
 * Checks that resolving a filter value on a secured property throws the report resolve exception.
 * The report content holds a matching CONTAINS filter on .Color, and the execution context is
 * mocked to return it. The filter to resolve pairs a secured property operand with a literal
 * operand.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.Test;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.resolve.UserResolveReportException;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.platform.datastore.query.model.Filter;
import com.lanritec.platform.datastore.query.model.SelectionField;

public class ESRuntimeFiltersHelperTest
{
  /**
   * A report filter on a secured property is refused even when its value is a list of values
   * that the report's own filter would expand.
   */
  @Test(expected = UserResolveReportException.class)
  @SuppressWarnings("unchecked")
  public void securedPropertyFilterWithValueListIsRefused()
  {
    ReportContent content = new ReportContent();
    com.lanritec.belvarex.priv.database.sqlgen.model.Filter reportFilter =
        new com.lanritec.belvarex.priv.database.sqlgen.model.Filter();
    reportFilter.getLeftOperand().setName(".Color");
    reportFilter.setLogic("A");
    reportFilter.setOperationType(OperationType.CONTAINS);
    content.getFilterInfo().getFilters().add(reportFilter);

    // Mocking the raw generic type is why the method suppresses unchecked warnings.
    ReportExecutionContext<ESLegacyResolvedQuery> context = mock(ReportExecutionContext.class);
    when(context.getReportContent()).thenReturn(content);

    // The literal operand and the query filter's right field both carry this same two-value
    // string.
    String values = "\"red\",\"blue\"";
    ESSelectionField left = new ESSelectionField(new SelectionField(".Color"));
    left.setPropertyReference(ESPropertyReference.builder().propertyName(".Color").propertyType(PropertyType.TEXT).build());
    left.setReferenceType(ReferenceType.PROPERTY);
    left.setReference(".Color");
    // The secure flag is set on the left operand here and again on the filter below.
    left.setSecureProperty(true);
    ESSelectionField right = new ESSelectionField(new SelectionField(values));
    right.setReferenceType(ReferenceType.LITERAL);
    right.setReference(values);
    ESFilter filter = new ESFilter(left, right,
        new Filter(new SelectionField(".Color"), new SelectionField(values), "A", OperationType.CONTAINS, false, false, false));
    filter.setSecureProperty(true);

    // Nothing is asserted; the test passes only if this call throws the expected exception.
    new ESRuntimeFiltersHelper.Factory().create(mock(ResolutionServices.class), context).resolveFilterValue(filter);
  }
}
