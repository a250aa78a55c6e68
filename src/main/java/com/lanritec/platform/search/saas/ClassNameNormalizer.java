/*
 * Contract for a two-way class name mapping: convertToSAS encodes a name and convertToPega decodes
 * it again.
 */
package com.lanritec.platform.search.saas;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ClassNameNormalizer {
  String VERSION = ModuleVersion.register("$Id:$");

  String convertToSAS(String value);

  String convertToPega(String value);
}
