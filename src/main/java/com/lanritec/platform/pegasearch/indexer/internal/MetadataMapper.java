package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is to determine the metadata that go with a field based on the datatype of the
 * field and if this is stored or not.
 */
public class MetadataMapper {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * For a property to have metadata, this method must return a non-null string. It contains all the
   * conditions that need to hold for the content, and the metadata to be given to the content.
   */
  String getMetadataKeyBasedOnPropTypeAndStore(char type, boolean isStored, boolean ignoreCase,
                                               boolean docValueStore, boolean isIntrospectedProperty) {
    String metadataKey = null;

    // Without introspection or ignoreCase no metadata is given, whatever the type.
    if (isIntrospectedProperty || ignoreCase) {
      switch (type) {
        case 'S':
        case 'I':
        case 'H':
        // The default case sits with the string cases, so any unknown type code is treated as a
        // string.
        default:
          metadataKey = getMetadataForString(isStored, docValueStore, ignoreCase, isIntrospectedProperty);
          break;
        case 'M':
          metadataKey = isStored ? "datetime_stored" : "datetime";
          break;
        case 'D':
          metadataKey = isStored ? "date_stored" : "date";
          break;
        case 'R':
        case 'E':
        case 'N':
          // Types R, E and N all map to the double metadata.
          metadataKey = isStored ? "double_stored" : "double";
          break;
      }
    }
    return metadataKey;
  }

  private String getMetadataForString(boolean isStored, boolean docValueStore,
                                      boolean ignoreCase, boolean isIntrospectedProperty) {
    String metadataKey;
    if (isIntrospectedProperty) {
      // For introspected properties, case-insensitive wins unless the value is stored without doc
      // values.
      if (ignoreCase && (!isStored || docValueStore)) {
        metadataKey = "string_case_insensitive";
      } else if (isStored && !docValueStore) {
        metadataKey = "string_stored";
      } else {
        metadataKey = null;
      }
    } else if (ignoreCase && !isStored) {
      metadataKey = "string_case_insensitive";
    } else {
      metadataKey = null;
    }
    return metadataKey;
  }
}
