package com.lanritec.platform.indexer.internal.publication.model;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.publication.model.EmbeddedProperty;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;
import com.lanritec.platform.indexer.publication.model.PublishedType;
import com.lanritec.platform.indexer.publication.model.ReferenceProperty;
import com.lanritec.platform.indexer.publication.model.ScalarProperty;

import org.apache.commons.lang.StringUtils;

/**
 * Decoder of clipboard property page to a property instance.
 */
public class ClipboardDecoder {
  /**
   * RCS version information.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * The value of .pyStringType that denotes page types (embedded or included).
   */
  private static final String INCLUDED_PAGE = "Included Page";
  /**
   * The value of .pyDataRetrievalType that denotes manually retrieved page types.
   */
  private static final String MANUAL_RETRIEVAL = "MANUAL";
  /**
   * The value of .pyDataRetrievalType that denotes unspecified page type retrieval.
   */
  private static final String UNKNOWN_RETRIEVAL = "AUTOMATIC_UNKNOWN";
  /**
   * The value of .pyStringType that denotes strings.
   */
  private static final String STRING_TYPE = "String";

  /**
   * Decodes a property page as a property instance.
   *
   * @param page page holding all the necessary property attributes; must not be null
   * @return a new property from all the attributes included in the provided page; never {@code null}
   */
  public PublishedProperty<?> decode(ClipboardPage page) {
    // pyPropertyName, pyStringType and pyPropertyMode are read as required, while the other
    // attributes may be absent and come back null.
    String propertyName = page.getString("pyPropertyName");
    String stringType = page.getString("pyStringType");
    String propertyMode = page.getString("pyPropertyMode");
    String label = page.getStringIfPresent("pyLabel");
    String retrievalType = page.getStringIfPresent("pyDataRetrievalType");
    String pageClass = page.getStringIfPresent("pyPageClass");
    String ruleset = page.getStringIfPresent("pyRuleSet");
    String definitionClass = readDefinitionClass(page);
    String importDetails = buildImportDetails(page);

    // Order matters: the type is repaired first, then the retrieval type is filled from it, then
    // the published type is computed, and only then is a still blank retrieval type deduced from
    // that published type.
    stringType = fixInvalidStringType(stringType, propertyMode, pageClass);
    retrievalType = fixMissingRetrievalType(stringType, retrievalType, pageClass);
    PublishedType publishedType = PublishedType.fromTypeAndMode(stringType, propertyMode);
    retrievalType = deduceMissingRetrievalType(retrievalType, publishedType, pageClass, page);

    // Page-like types become an embedded property when manually retrieved and a reference property
    // for any other retrieval type, including a null one.
    if (publishedType.isReferenceNeeded()) {
      if (MANUAL_RETRIEVAL.equals(retrievalType)) {
        return new EmbeddedProperty(propertyName, pageClass)
          .setType(publishedType)
          .setLabel(label)
          .setRuleset(ruleset)
          .setDefinitionClass(definitionClass)
          .setImportDetails(importDetails);
      } else {
        return new ReferenceProperty(propertyName, pageClass)
          .setRetrievalType(retrievalType)
          .setType(publishedType)
          .setLabel(label)
          .setRuleset(ruleset)
          .setDefinitionClass(definitionClass)
          .setImportDetails(importDetails);
      }
    }
    return new ScalarProperty(propertyName)
      .setType(publishedType)
      .setLabel(label)
      .setRuleset(ruleset)
      .setDefinitionClass(definitionClass)
      .setImportDetails(importDetails);
  }

  private String buildImportDetails(ClipboardPage page) {
    // An absent part is concatenated as the text "null", so the result always has the shape
    // class:ruleset:major-minor-patch.
    return page.getStringIfPresent("pxClassName") +
      ":" +
      page.getStringIfPresent("pyRuleSet") +
      ":" +
      page.getStringIfPresent("pzRuleSetVersionMajor") +
      "-" +
      page.getStringIfPresent("pzRuleSetVersionMinor") +
      "-" +
      page.getStringIfPresent("pzRuleSetVersionPatch");
  }

  /**
   * Takes care of fixing some invalid types delivered by the Pega engine: pages without the included page type,
   * and typed lists or groups that get turned into string lists or groups.
   *
   * @param type         the property's exported type
   * @param mode         the property's exported mode
   * @param pageClass    the property's exported page class
   * @return the fixed type, or else the provided one untouched
   */
  private String fixInvalidStringType(String type, String mode, String pageClass) {
    // Page repair takes precedence: a page mode with a page class is always reported as an
    // included page, whatever its stated type.
    if (isInvalidStringTypeForEmbedPages(type, mode, pageClass)) {
      return INCLUDED_PAGE;
    }
    if (isInvalidStringTypeForListAndGroup(type, mode)) {
      return STRING_TYPE;
    }
    return type;
  }

  /**
   * Says whether the provided details describe a page without a proper type (most likely "string").
   * @param type the property's exported type
   * @param mode the property's exported mode
   * @param pageClass the property's exported page class
   * @return true if the details describe an invalid page type
   */
  private boolean isInvalidStringTypeForEmbedPages(String type, String mode, String pageClass) {
    // pageClass may be null, but mode and type must not be, or this throws NullPointerException.
    return null != pageClass && mode.startsWith("Page") && !type.equals(INCLUDED_PAGE);
  }

  /**
   * Says whether the provided details describe a typed list or group without a proper type (most likely "string").
   * @param type the property's exported type
   * @param mode the property's exported mode
   * @return true if the details describe an invalid typed list or group type
   */
  private boolean isInvalidStringTypeForListAndGroup(String type, String mode) {
    // A StringList or StringGroup whose type is something other than String and still a recognized
    // type is rewritten to String; a type that is itself invalid is left alone so it stays
    // invalid.
    return !STRING_TYPE.equals(type) &&
      ImmutableList.of("StringList", "StringGroup").contains(mode) &&
      !isInvalidType(type);
  }

  /**
   * Says whether the provided type is invalid.
   * @param type the property type to check
   * @return true if the given type is invalid, false otherwise
   */
  private boolean isInvalidType(String type) {
    // The type is checked in String mode so that only the type name decides validity.
    return PublishedType.INVALID == PublishedType.fromTypeAndMode(type, STRING_TYPE);
  }

  /**
   * Takes care of fixing some pages delivered by the Pega engine without a retrieval type.
   * Pages of Embed- classes are treated as manually retrieved, all others as automatically retrieved.
   *
   * @param type         the property's type
   * @param retrievalType the property's retrieval type
   * @param pageClass    the property's page class
   * @return the fixed retrieval type, or else the provided one untouched
   */
  private String fixMissingRetrievalType(String type, String retrievalType, String pageClass) {
    // Only included pages with no retrieval type are filled in; an included page with a null page
    // class would throw here.
    if (type.equals(INCLUDED_PAGE) && null == retrievalType) {
      if (pageClass.startsWith("Embed-")) {
        return MANUAL_RETRIEVAL;
      } else {
        return "AUTOMATIC";
      }
    }
    return retrievalType;
  }

  /**
   * Takes care of fixing some pages or page reference delivered by the Pega engine without a retrieval type.
   *
   * @param retrievalType the property's retrieval type
   * @param propertyMode the property's mode
   * @param pageClass    the property's page class
   * @return the fixed retrieval type, or else the provided one untouched
   */
  private String deduceMissingRetrievalType(String retrievalType,
                                            PublishedType propertyMode,
                                            String pageClass,
                                            ClipboardPage page) {
    // An existing non-blank retrieval type is never overridden.
    if (!StringUtils.isBlank(retrievalType)) {
      return retrievalType;
    }
    if ((PublishedType.PAGE == propertyMode) ||
        (PublishedType.PAGE_LIST == propertyMode)) {
      // For single pages and page lists the answer depends on the reference and association flags
      // of the property page.
      return deduceRetrievalType(page);
    }
    // A page group is treated as manually retrieved only when it has a page class; otherwise the
    // blank value is returned as it came.
    if ((PublishedType.PAGE_GROUP == propertyMode) && !StringUtils.isBlank(pageClass)) {
      return MANUAL_RETRIEVAL;
    }
    return retrievalType;
  }

  /**
   * Deduces a retrieval type for a page. References and associations are marked with the artificial
   * {@code UNKNOWN_RETRIEVAL} type, all other pages are treated as manually retrieved.
   *
   * @param page  the page to inspect
   * @return the deduced data retrieval type for the given page
   */
  private String deduceRetrievalType(ClipboardPage page) {
    // An absent or non-"true" flag parses as false, so such pages fall through to manual
    // retrieval.
    final boolean isReference = Boolean.parseBoolean(page.getStringIfPresent("pyIsReference"));
    final boolean isAssociation = Boolean.parseBoolean(page.getStringIfPresent("pyIsAssociation"));
    if (isReference || isAssociation) {
      return UNKNOWN_RETRIEVAL;
    }
    return MANUAL_RETRIEVAL;
  }

  /**
   * From a property page, reads what class that property is defined in.
   */
  private String readDefinitionClass(ClipboardPage page) {
    String className = page.getStringIfPresent("pxClassName");
    if (null == className) { // fall back to pyClassName when pxClassName is absent
      return page.getStringIfPresent("pyClassName");
    }
    return className;
  }

}
