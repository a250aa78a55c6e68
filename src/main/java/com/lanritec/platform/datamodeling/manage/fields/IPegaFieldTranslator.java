package com.lanritec.platform.datamodeling.manage.fields;

import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/*
* Translator Layer for Field Editor
* <p>
* Implementations translate data between the field page and the property (Rule-Obj-Property) page
* of an IPegaFieldContainer, in both directions.
* </p>
*/
public interface IPegaFieldTranslator {
  /**
   * Translates the data of the container's property page onto its field page.
   *
   * @param container The PegaFieldContainer whose pages are translated.
   */
  void translateToFieldPage(IPegaFieldContainer container);

  /**
   * Translates the data of the container's field page onto its property page.
   *
   * @param container The PegaFieldContainer object from whose fieldPage the property will be translated.
   */
  void translateToProperty(IPegaFieldContainer container);

  /**
   * Returns the object class extension used for the container's field when no field page is present.
   *
   * @param container (IPegaFieldContainer)
   * @return An objectClass extension as a String
   */
  String objectClassExtension(IPegaFieldContainer container);

  /**
   * Returns the standard field class which this concrete translator represents.
   *
   * @param container (IPegaFieldContainer)
   * @return StandardName (String)
   */
  String standardObjectClass(IPegaFieldContainer container);

  /**
   * Returns the parent translator of this translator, if any.
   *
   * @return parentTranslator
   */
  IPegaFieldTranslator getParentTranslator();

  /**
   * Returns a map of control types to classes, if any.
   *
   * @return The map, or null by default.
   */
  default Map<String, String> getControlToClassMap() {
    // Callers must handle null, since translators without control mappings return no map rather
    // than an empty one.
    return null;
  }

  /**
   * By default these are the keys of the map returned by {@link #getMapValuesToProperty()}, or an empty set
   * when there is no such map. To override the default behavior an implementing translator should override this method.
   *
   * @return The property names to clear from the property page before translating a field to a property.
   */
  default Set<String> getPropertiesToClear() {
    // A translator with no property mapping clears nothing, so the empty set keeps the caller's
    // forEach free of null checks.
    MapValuesToPage mapValues = getMapValuesToProperty();
    return mapValues == null ? Collections.emptySet() : mapValues.getMapKeys();
  }

  /**
   * @return The mappings used to translate field values to the property.
   */
  MapValuesToPage getMapValuesToProperty();
}
