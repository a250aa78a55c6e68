package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class to support Extracting Indexable Fields for Unstructured Data
 */
class SRSUnstructuredDataIndexableFields {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Checks for property type
   * @param dataType the property type character
   * @return true if the property type can be parsed
   */
  boolean hasParsablePropertyType(char dataType) {
    // Only these seven type codes count as parsable, and case matters, so 'I' and 'i' are listed
    // separately; any other character, including an unlisted lowercase letter, returns false.
    switch (dataType) {
      case 'R':
      case 'I':
      case 'i':
      case 'N':
      case 'A':
      case 'T':
      case '?':
        return true;
      default:
        return false;
    }
  }

}
