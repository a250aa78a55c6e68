/*
 * Base class for saving: subclasses implement save over a collection of pages. execute adapts the
 * one-page step call to it by wrapping the step page in a list, and ignores tools and param.
 */
package com.lanritec.dsm.dnode.api.dataset.operation;

import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.Collections;

/**
 * Saves pages into a data set: emits one {@link SaveResult} per page.
 */
public abstract class SaveOperation extends Operation<SaveResult> {

  public static final String NAME = "SaveOperation";
  public static final String PARAM_CLASS = "Embed-DataSet-Operation-Save";

  public SaveOperation() {
    super(NAME, "Save", PARAM_CLASS, true);
  }

  public abstract DataObservable<SaveResult> save(Collection<ClipboardPage> pages);

  /**
   * Saves the step page.
   */
  @Override
  public DataObservable<SaveResult> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    // Collections.singletonList is immutable, so a save implementation must not add to or remove
    // from the collection it receives.
    return save(Collections.singletonList(stepPage));
  }
}
