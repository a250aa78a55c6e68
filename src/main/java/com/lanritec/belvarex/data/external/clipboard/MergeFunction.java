package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * The merge work of a {@link MergeStrategy}: when a putAll finds a property in both pages and the
 * strategy's operation is CUSTOM, the page calls {@link #apply} with the source property and the
 * target property, and the function writes into the target itself.
 */
@FunctionalInterface
public interface MergeFunction
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Merges sourceProp into targetProp; targetProp is changed in place.
   */
  public void apply(ClipboardProperty sourceProp, ClipboardProperty targetProp);
}
