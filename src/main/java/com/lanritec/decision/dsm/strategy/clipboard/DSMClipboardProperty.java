/*
 * Extends the clipboard property contract with one abstract method, valuesIterator, which each
 * concrete property implements to hand out its values as objects.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

public abstract class DSMClipboardProperty implements ClipboardProperty {

  private static final String VERSION = ModuleVersion
      .register("$Id: DSMClipboardProperty.java 125436 2015-02-24 14:19:28Z PeterNovak $");

  public abstract Iterator<Object> valuesIterator();

}
