/*
 * Builds a page list "Lines" holding two elements named "a" and "b". A separate page named "x" is
 * given the messages feature and inserted at position 1. The test then checks the list's size and
 * order: "x" must come first and push the others back. Positions are 1-based, as the reads at 1, 2
 * and 3 of a three-element list show.
 */
package com.lanritec.platform.clipboard.property.feature.list.internal;

import static org.junit.Assert.assertEquals;

import com.lanritec.platform.clipboard.factories.internal.TrackingFeatureFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureCombinator;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

import java.util.Optional;

import org.junit.Test;

/**
 * A page added to a page list whose features the list takes over lands where it was asked to.
 */
public class ListFetchChildMetadataFeatureTest
{
  /**
   * Same factory wiring as the other clipboard tests: only the combinator and a tracking factory
   * that resolves no references are set.
   */
  private final FeatureFactory factory = new FeatureFactory(FeatureCombinator.INSTANCE, null, null, null, null, null,
      new TrackingFeatureFactoryImpl(reference -> Optional.empty()));

  @Test
  public void aPageWithMessagesAddedAtTheFrontComesFirst()
  {
    PageInternal page = Values.acquirePage("", "Work", factory);
    ListInternal<Page> lines = page.createPageList("Lines");
    // newElement makes a page for this list, but it only becomes a member through add on the
    // following lines.
    Page first = lines.newElement();
    first.putScalarValue("Name", "a");
    lines.add(first);
    Page second = lines.newElement();
    second.putScalarValue("Name", "b");
    lines.add(second);

    // This page is made outside the list, so adding it means the list has to take over a page it
    // did not create.
    PageInternal line = Values.acquirePage("", "Work", factory);
    line.putScalarValue("Name", "x");
    // addFeatures returns the page that carries the messages feature, and that returned page is
    // the one inserted.
    line = (PageInternal) line.addFeatures(Feature.MESSAGES);
    // Position 1 is the front of this 1-based list, so "a" and "b" must each shift one place back.
    lines.add(1, line);

    assertEquals(3, lines.size());
    assertEquals("x", lines.get(1).getScalarValue("Name"));
    assertEquals("a", lines.get(2).getScalarValue("Name"));
    assertEquals("b", lines.get(3).getScalarValue("Name"));
  }
}
