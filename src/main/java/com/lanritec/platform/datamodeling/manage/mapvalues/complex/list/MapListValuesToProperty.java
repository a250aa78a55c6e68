/*
 * Supplies the reverse mapping for array fields: pyIsRetrieveEachPageSeparately goes through
 * mapValuesBetweenPages with the property page passed first, the opposite of MapListValuesToField.
 * populateMap builds a new HashMap on each call and returns it.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.complex.list;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

/**
 * This mapper maps complex values from UI field (array field) to ClipboardProperty.
 *
 */
public class MapListValuesToProperty extends MapValuesToPage {
  /**
   * Version string
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Constructor.
   */
  @Inject
  public MapListValuesToProperty() {
    super();
  }

  @Override
  public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
    Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap =
            new HashMap<>();
    // The property page comes first here, mirroring MapComplexValuesToProperty, so that this order
    // stays the opposite of MapListValuesToField.
    MapValuesFunction<String, IPegaFieldContainer> listMapping = (propName, pegaField) -> mapValuesBetweenPages(
            propName, pegaField.getPropertyPage(), pegaField.getFieldPage());
    aMap.put("pyIsRetrieveEachPageSeparately", listMapping);
    return aMap;
  }
}
