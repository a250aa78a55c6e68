/*
 * Contract for converting processing requests to and from clipboard pages, and for preparing and
 * resetting the clipboard.
 */
package com.lanritec.platform.indexer.engine.facade;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;

/**
 * Interface for interactions with classes in com.lanritec.belvarex namespace
 */
public interface PlatformFacade {

  ClipboardPage toClipboardPage(final ProcessingRequest request, final String pageName);

  ProcessingRequest fromClipboardPage(final ClipboardPage page);

  void prepareClipboard();

  void resetClipboard();
}
