package com.lanritec.platform.indexer.internal.engine.facade.processing;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Base converter entry-point for converting domain objects (DTO/Response) to:
 * 1. clipboard page
 * 2. StringMap - simple mapping between properties with identical names. Needed
 * for converting from clipboard page objects
 */
public interface BaseConverter<D> {

  /**
   * Version marker only; implementations register their own with ModuleVersion, so nothing else
   * depends on this constant.
   */
  String VERSION = "$Id:$";

  /**
   * Converts the domain specific object to {@link ClipboardPage}
   *
   * @param dto
   *          the domain object to convert
   *
   * @return the converted {@link ClipboardPage}
   */
  ClipboardPage convertToClipboardPage(D dto);

  /**
   * Converts the {@link ClipboardPage} to domain specific object
   *
   * @param clipboardPage
   *          the page to convert
   *
   * @return the converted domain object
   */
  D convertFromClipboardPage(ClipboardPage clipboardPage);

  /**
   * Converts the {@link StringMap} to domain specific object
   *
   * @param stringMap
   *          the string map to convert
   *
   * @return the converted domain object
   */
  D convertFromStringMap(StringMap stringMap);

}
