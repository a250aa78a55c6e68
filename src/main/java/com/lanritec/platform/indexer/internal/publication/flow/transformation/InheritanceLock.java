/*
 * Model lock that reports every class as locked unless it is purely virtual, and explains the
 * refusal with a fixed message.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.lanritec.platform.indexer.publication.model.ModelClassLock;
import com.lanritec.platform.indexer.publication.model.PublishedClass;

/**
 * Set once inheritance is applied to a model: an engine class added later would have neither its
 * parents linked nor its properties moved, so only purely virtual classes (which exist in the
 * published model alone, outside any engine hierarchy) may still be added.
 */
class InheritanceLock implements ModelClassLock {

  @Override
  public boolean isLockedFor(PublishedClass publishedClass) {
    // For example, an engine class added after inheritance is applied is refused, while a purely
    // virtual class is accepted.
    return !publishedClass.isPurelyVirtualClass();
  }

  @Override
  public String describeLock() {
    return "inheritance has been applied to the model, only purely virtual classes may be added";
  }
}
