/*
 * Static entry point that takes a search content clipboard page and the thread it is read in and
 * yields the PegaSearchContent model; the private constructor means the class is only used through
 * its static method.
 */
package com.lanritec.platform.pegasearch.searcher.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;

/**
 * Converts a search content clipboard page to the search content model.
 */
public final class ModelConverter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private ModelConverter() {
  }

  public static PegaSearchContent from(ClipboardPage contentPage, PRThread thread) {
    throw new UnsupportedOperationException("ModelConverter.from: not shipped");
  }
}
