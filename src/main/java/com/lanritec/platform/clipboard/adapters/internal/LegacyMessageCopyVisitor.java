package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.MessagingFeature;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.visitor.AbstractPropertyVisitor;

/**
 * This is the visitor that uses the legacy Messaging feature to pull to be pushed into the legacy page.
 * 
 *
 */

class LegacyMessageCopyVisitor extends AbstractPropertyVisitor {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final ClipboardPage legacyPage; 

  /**
   * aProperty is not kept; only the target legacy page is stored.
   */
  public LegacyMessageCopyVisitor(ClipboardPage legacyPage, Property aProperty) {
    this.legacyPage = legacyPage;
  }

  /**
   * Visits the root collection and iterates the entire dataObj looking for messages to pull to the legacy page
   * 
   * @param Page - The collection to start the traversal with
   */
  @Override
  public void visitStart(Page page) {
    // The root page has no key of its own, so an empty key is passed; the key is ignored by the
    // overload anyway.
    visitStart("", page);
  }

  /**
   * Visits the root collection and iterates the entire dataObject looking for messages to pull to the legacy page
   * 
   * @param String - the reference to communicate to the Visitor where the current property is - unused here
   * @param List - The collection to start the traversal with
   */
  @Override
  public <T extends Property> void visitStart(String aKey, List<T> aListValue) {
    copyMessagesToProperty(aListValue);
  }

  /**
   * Visits the root collection and iterates the entire data object looking for messages to pull to the legacy page
   * 
   * @param String - the reference to communicate to the Visitor where the current property is - unused here
   * @param Page - The collection to start the traversal with
   */
  @Override
  public void visitStart(String aKey, Page pageToVisit) {
    copyMessagesToPage(pageToVisit);
  }

  /**
   * Visits the a datum of the collection and evaluates it to pull messages to the legacy page
   * 
   * @param aKey - the name of the property - unused here.
   * @param scalar - the {@link Scalar} to visit.
   * 
   */
  @Override
  public <T> void visit(String aKey, Scalar<T> scalar) {
    copyMessagesToProperty(scalar);
  }

  /**
   * Visits the page datum of the collection and evaluates it to pull messages to the legacy page
   * 
   * @param aIndex - the index of the property - unused here.
   * @param scalar - the {@link Scalar} to visit.
   * 
   */
  @Override
  public <T> void visit(int aIndex, Scalar<T> scalar) {
    copyMessagesToProperty(scalar);
  }

  /**
   * Visits the page collection and evaluates it to pull messages to the legacy page
   * 
   * @param integer - the index of the property - unused here.
   * @param Page- {@link Page} to visit.
   * 
   */
  @Override
  public void visitStart(int aIndex, Page pageToVisit) {
    copyMessagesToPage(pageToVisit);
  }

  /**
   * Evaluates a property to pull messages to the legacy page - Works for all property types.
   * 
   * @param property - the {@link Property} to be visited, it can be any type of property, page, scalar or list.
   * 
   */
  private void copyMessagesToProperty(Property property) {
    // Both features are cast without a null check, so every visited property must carry
    // ANCESTORLINK and MESSAGES features or this throws.
    final AncestorLinkFeature ancestorLinkFeature = (AncestorLinkFeature) property.getFeature(Feature.ANCESTORLINK);
    final MessagingFeature messagingFeature = (MessagingFeature) property.getFeature(Feature.MESSAGES);

    // The reference is taken relative to the top-level page so it can be resolved directly against
    // legacyPage, which stands for that top-level page.
    final String reference = ancestorLinkFeature.getReference(ancestorLinkFeature.getTopLevelPage());
    // Scalars and lists are always looked up by reference; unlike pages, a blank reference is not
    // special-cased here.
    final ClipboardProperty legacyProperty = legacyPage.getProperty(reference);
    for (final String message : messagingFeature.getMessages()) {
      legacyProperty.addMessage(message);
    }
  }
  
  /**
   * Evaluates a page to pull messages to the legacy page - this supports for page objects. 
   * A page without a reference is the top level page, so its messages go to the legacy page itself.
   * 
   * @param page the {@link Page} to visit
   * 
   */
  private void copyMessagesToPage(Page page) {
    final AncestorLinkFeature ancestorLinkFeature = (AncestorLinkFeature) page.getFeature(Feature.ANCESTORLINK);
    final MessagingFeature messagingFeature = (MessagingFeature) page.getFeature(Feature.MESSAGES);

    final String reference = ancestorLinkFeature.getReference(ancestorLinkFeature.getTopLevelPage());
    // A blank reference means this page is the top-level page itself, so its messages belong on
    // legacyPage rather than on a property of it.
    if (StringUtils.isBlank(reference)) {
      for (final String message : messagingFeature.getMessages()) {
        legacyPage.addMessage(message);
      }
    } else {
      final ClipboardProperty legacyProperty = legacyPage.getProperty(reference);
      for (final String message : messagingFeature.getMessages()) {
        legacyProperty.addMessage(message);
      }
    }
  }
}
