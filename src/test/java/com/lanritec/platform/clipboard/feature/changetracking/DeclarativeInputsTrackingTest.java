/*
 * Checks the change tracking that caching of declarative expressions relies on. A page is built
 * through a feature factory whose tracking factory resolves no references, then gets the read
 * tracker feature. Reads done between pushScope and popScope are collected by
 * getTrackersForPropertiesAccessed into a DeclarativeInputs. Its hasChanges is asked after later
 * writes. The tests cover an unread property, a read inside an embedded page, and a look-up of a
 * property that does not exist yet.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.platform.clipboard.factories.internal.TrackingFeatureFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureCombinator;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.ReadTrackerFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

import java.util.Optional;

import org.junit.Test;

/**
 * The rule a declarative expression's caching rests on: the inputs recorded while it was evaluated
 * (the properties it read under a read tracker scope) report a change only when one of those
 * properties changes afterwards.
 */
public class DeclarativeInputsTrackingTest
{
  /**
   * The five nulls leave those factory slots empty. Only the combinator and the tracking factory
   * are given, and the tracking factory's look-up resolves every reference to an empty Optional.
   */
  private final FeatureFactory factory = new FeatureFactory(FeatureCombinator.INSTANCE, null, null, null, null, null,
      new TrackingFeatureFactoryImpl(reference -> Optional.empty()));

  @Test
  public void inputsChangeOnlyWhenAPropertyReadInTheScopeChanges()
  {
    PageInternal page = Values.acquirePage("", "Work", factory);
    page.putScalarValue("Amount", "10");
    page.putScalarValue("Note", "draft");

    // addFeatures returns the page to use from then on, so the variable is reassigned. The tracker
    // is taken from the returned page, not the first one.
    page = (PageInternal) page.addFeatures(Feature.READ_TRACKER);
    ReadTrackerFeature readTracker = page.getFeature(Feature.READ_TRACKER);
    // Only reads made while this scope is pushed become inputs. The trackers are collected before
    // popScope, because the scope's reads are gathered from the open scope.
    readTracker.pushScope();
    page.getScalar("Amount").getValue();
    DeclarativeInputs inputs = readTracker.getTrackersForPropertiesAccessed();
    readTracker.popScope();

    // Right after recording, nothing has changed yet, so a false here shows the recording itself
    // counts as no change.
    assertFalse(inputs.hasChanges());
    page.putScalarValue("Note", "final");
    assertFalse("a property not read is no input", inputs.hasChanges());
    // "Amount" was read in the scope, so this write is the first one that must flip hasChanges to
    // true.
    page.putScalarValue("Amount", "12");
    assertTrue(inputs.hasChanges());
  }

  /**
   * A change propagates up to the page its property sits in: a read in an embedded page is an input
   * of the top page's scope, and a look-up of an entry that is missing depends only on entries
   * added to or removed from the page, not on updates of the others.
   */
  @Test
  public void changesInAnEmbeddedPageAndAddedEntriesReachTheInputsThatDependOnThem()
  {
    PageInternal page = Values.acquirePage("", "Work", factory);
    page.putScalarValue("Note", "draft");
    page.createPage("Customer").putScalarValue("Name", "Ann");

    page = (PageInternal) page.addFeatures(Feature.READ_TRACKER);
    ReadTrackerFeature readTracker = page.getFeature(Feature.READ_TRACKER);
    readTracker.pushScope();
    // The read goes through the embedded page "Customer". Its tracker still lands in the top
    // page's scope because a change propagates up to the containing page.
    page.getPage("Customer").getScalarValue("Name");
    DeclarativeInputs nameInputs = readTracker.getTrackersForPropertiesAccessed();
    readTracker.popScope();
    readTracker.pushScope();
    // "Discount" does not exist, so what is recorded is a dependency on the page's set of entries
    // rather than on a value.
    page.getScalarValue("Discount");
    DeclarativeInputs missingInputs = readTracker.getTrackersForPropertiesAccessed();
    readTracker.popScope();

    // A write to a property neither scope read must leave both inputs unchanged.
    page.putScalarValue("Note", "final");
    assertFalse(nameInputs.hasChanges() || missingInputs.hasChanges());
    page.getPage("Customer").putScalarValue("Name", "Bob");
    assertTrue(nameInputs.hasChanges());
    // Updating "Name" changes an existing entry only, so the look-up of the missing "Discount"
    // stays valid.
    assertFalse("an update is no added entry", missingInputs.hasChanges());
    // Adding "Discount" changes the page's set of entries, which the missing look-up depends on.
    page.putScalarValue("Discount", "5");
    assertTrue(missingInputs.hasChanges());
  }
}
