/*
 * Checks how the expression resolver picks among context-bound candidates for a property found
 * through its ancestor-link reference. For each subset it tries, it hands the final choice to a
 * mocked candidate rule resolver. The candidates are mocks whose parsed context comes from the
 * real parseReference, and the property is a mocked scalar carrying a dotted reference. The first
 * test stubs the delegate per single-candidate list, so the outcome shows which list was offered.
 * The second makes every delegate call throw and checks which insId the resolver remembers.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;

import java.util.Arrays;

import org.junit.Test;

public class ExpressionsRuleResolverTest {

  private final IExecutable executable = mock(IExecutable.class);
  private final VirtualRuleKey key = mock(VirtualRuleKey.class);
  private final VirtualTableCandidateRuleResolver resolver = mock(VirtualTableCandidateRuleResolver.class);

  private final ExpressionVirtualTableCandidate free = candidate("EXP-FREE", "");
  private final ExpressionVirtualTableCandidate onOrder = candidate("EXP-ORDER", ".Order");
  private final ExpressionVirtualTableCandidate onOtherPage = candidate("EXP-OTHER", ".Customer");

  /**
   * Candidates are passed in the order free, .Customer, .Order, so the results show that the
   * choice follows context match and not list order.
   */
  private final ExpressionsRuleResolver expressions =
      new ExpressionsRuleResolver(Arrays.<VirtualTableCandidate>asList(free, onOtherPage, onOrder));

  @Test
  public void deepestMatchingContextWinsAndAnEmptyResultFallsBackToContextFree() throws Exception {
    Scalar<?> total = scalarAt(".Cart.Order.Total");
    // The reference .Cart.Order.Total contains .Order but not .Customer, so a list holding only
    // the .Order candidate is stubbed to win. Unstubbed lists get the mock default of null.
    when(resolver.resolveExpression(eq(executable), eq(key), eq("Data-Order"), eq("Action"), onlyOf(onOrder)))
        .thenReturn(onOrder);
    assertSame(onOrder, expressions.resolveCandidate("Data-Order", executable, total, key, Aspect.Action, resolver));

    // Restubbing the .Order list to return null makes the resolver go on to a list of only the
    // context-free candidate, the fallback the next assertion expects.
    when(resolver.resolveExpression(eq(executable), eq(key), eq("Data-Order"), eq("Action"), onlyOf(onOrder)))
        .thenReturn(null);
    when(resolver.resolveExpression(eq(executable), eq(key), eq("Data-Order"), eq("Action"), onlyOf(free)))
        .thenReturn(free);
    assertSame(free, expressions.resolveCandidate("Data-Order", executable, total, key, Aspect.Action, resolver));
  }

  @Test
  public void failedResolutionKeepsTheInsIdToReload() throws Exception {
    // Every delegate call throws, so the first candidate tried records the failure. The test
    // expects the context-free one, since .Total matches neither page context.
    when(resolver.resolveExpression(any(), any(), any(), any(), any()))
        .thenThrow(new UnresolvedAssemblyError("several versions"));
    // Nothing has failed yet, so no insId is recorded before the call.
    assertNull(expressions.getFailedAtInsId());
    try {
      expressions.resolveCandidate("Data-Order", executable, scalarAt(".Total"), key, Aspect.Action, resolver);
    } catch (UnresolvedAssemblyError expected) {
      assertEquals("EXP-FREE", expressions.getFailedAtInsId());
      return;
    }
    // Reached only if resolveCandidate returned normally instead of passing the error on.
    throw new AssertionError("resolution error not passed on");
  }

  private static ExpressionVirtualTableCandidate candidate(String insId, String context) {
    ExpressionVirtualTableCandidate candidate = mock(ExpressionVirtualTableCandidate.class);
    when(candidate.getInsId()).thenReturn(insId);
    when(candidate.getContextToMatch()).thenReturn(context);
    // The parsed context comes from the real static parseReference, so matching relies on the
    // production parser rather than on a stubbed value.
    when(candidate.getParsedContext()).thenReturn(ExpressionVirtualTableCandidate.parseReference(context));
    return candidate;
  }

  private static Scalar<?> scalarAt(String reference) {
    Scalar<?> scalar = mock(Scalar.class);
    AncestorLinkFeature link = mock(AncestorLinkFeature.class);
    when(link.getReference()).thenReturn(reference);
    // Only the ANCESTORLINK feature is stubbed. The scalar's location reaches the resolver through
    // that feature's reference.
    when(scalar.hasFeature(Feature.ANCESTORLINK)).thenReturn(true);
    when(scalar.getFeature(Feature.ANCESTORLINK)).thenReturn(link);
    return scalar;
  }

  private static VirtualTableCandidateList onlyOf(VirtualTableCandidate candidate) {
    // argThat matches a single-element list by identity, so each stub answers only for the exact
    // candidate it names.
    return argThat(list -> list != null && list.size() == 1 && list.get(0) == candidate);
  }
}
