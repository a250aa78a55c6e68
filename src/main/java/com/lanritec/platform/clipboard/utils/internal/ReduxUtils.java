/*
 * Holds static helpers, shared by the features, that work out facts about a clipboard property
 * from its features. The private constructor prevents instances.
 */
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Property;

/**
 * Helpers of the clipboard's property model that the features share.
 */
public final class ReduxUtils {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private ReduxUtils() {
  }

  /**
   * The reference of a property from the top of the clipboard, as its ancestor link tells it
   * (for instance "pyWorkPage.pyList(2)"). A property that is linked to no parent has no place in
   * the clipboard; the reference it was reached by, as given, is then all there is.
   */
  public static String getAbsoluteReference(String aReference, Property aProperty) {
    // A null property, or one without the ANCESTORLINK feature, falls back to the reference passed
    // in. For example, an unlinked property reached as "pyList(2)" gives back "pyList(2)".
    if (aProperty != null && aProperty.hasFeature(Feature.ANCESTORLINK)) {
      return ((AncestorLinkFeature) aProperty.getFeature(Feature.ANCESTORLINK)).getReference();
    }
    return aReference;
  }
}
