/*
 * Supplies the one mapping that array fields have: pyIsRetrieveEachPageSeparately goes through
 * mapValuesBetweenPages with the field page passed first, as in MapComplexValuesToField.
 * populateMap builds a new LinkedHashMap on each call and returns it.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.complex.list;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This mapper maps complex values from ClipboardProperty to UI field (array field).
 *
 */
public class MapListValuesToField extends MapValuesToPage {
  /**
   * Version string
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Constructor.
   */
  @Inject
  public MapListValuesToField() {
    super();
  }

  @Override
  public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
    Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap =
            new LinkedHashMap<>();
    // The field page comes first here, and MapListValuesToProperty passes the two pages the other
    // way round, so swapping them here changes which page is passed first.
    MapValuesFunction<String, IPegaFieldContainer> listMapping = (propName, pegaField) -> mapValuesBetweenPages(propName,
            pegaField.getFieldPage(), pegaField.getPropertyPage());
    aMap.put("pyIsRetrieveEachPageSeparately", listMapping);
    return aMap;
  }
}
