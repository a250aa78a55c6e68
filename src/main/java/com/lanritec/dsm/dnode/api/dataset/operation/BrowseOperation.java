/*
 * Base for operations that read every record of a dataset: subclasses implement browse, and
 * execute runs it without looking at its tools, step page or parameter page.
 */
package com.lanritec.dsm.dnode.api.dataset.operation;

import com.lanritec.dsm.dnode.api.dataset.operation.features.Feature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PresentationFeature;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Browse all data in the dataset.
 *
 */
public abstract class BrowseOperation<T> extends Operation<T> {

  protected static final String DESCRIPTION = "Browse";
  public static final String PARAM_CLASS = "Embed-DataSet-Operation-ReadRecords";
  public static final String NAME = "BrowseOperation";

  public BrowseOperation(String name) {
    super(name);
    addFeature(new PresentationFeature(DESCRIPTION, PARAM_CLASS, true));
  }
  
  public abstract DataObservable<T> browse();
  
  @Override
  public BrowseOperation<T> withFeatures(Feature... features) {
    // Narrows the return type; the cast holds because withFeatures clones this object, which keeps
    // its runtime class.
    return (BrowseOperation<T>)super.withFeatures(features);
  }

  
  @Override
  public DataObservable<T> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    return browse();
  }

}
