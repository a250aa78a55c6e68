/*
 * Builds the functions that copy field-page values back onto the property page. It uses a HashMap,
 * so processMap runs these entries in no fixed order. For pyLabel and pyPropertyName, a blank
 * field value adds "CannotBeBlank" to the field property instead of being copied. Once the field
 * page reports messages, processMap skips the remaining entries, and which entries those are
 * depends on the hash order.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * A mapping of field properties to their corresponding standard properties.
 * Each property is translated by a mapping function registered in the populateMap method.
 *
 *
 */
public class MapStandardValuesToProperty extends MapValuesToPage
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Inject
	public MapStandardValuesToProperty()
	{
	}

	@Override
	public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap()
	{
		// Unlike the field-direction table, no entry here reads a value written by another entry,
		// so the unordered map is enough.
		Map<String, MapValuesFunction<String, IPegaFieldContainer>> map = new HashMap<>();

		MapValuesFunction<String, IPegaFieldContainer> requiredFieldMapping = (propName, pegaField) -> {
			ClipboardPage fieldPage = pegaField.getFieldPage();
			ClipboardProperty fieldProp = fieldPage.getProperty(propName);
			// A blank label or name is never copied. It is reported on the field property so the
			// user can correct it.
			if (StringUtils.isBlank(fieldProp.getStringValue()))
			{
				fieldProp.addMessage("CannotBeBlank");
			}
			else
			{
				mapValuesBetweenPages(propName, pegaField.getPropertyPage(), fieldPage);
			}
		};
		map.put("pyLabel", requiredFieldMapping);
		map.put("pyPropertyName", requiredFieldMapping);

		MapValuesFunction<String, IPegaFieldContainer> standardMapping = (propName, pegaField) -> {
			mapValuesBetweenPages(propName, pegaField.getPropertyPage(), pegaField.getFieldPage());
		};
		map.put("pyDescription", standardMapping);
		map.put("pyClassName", standardMapping);
		map.put("pyUsage", standardMapping);

		MapValuesFunction<String, IPegaFieldContainer> stringTypeMapping = (propName, pegaField) -> {
			// A blank or missing string type is stored as "Text", matching the default used in the
			// field direction.
			mapValuesBetweenPages(propName, pegaField.getPropertyPage(), pegaField.getFieldPage(), "Text");
		};
		map.put("pyStringType", stringTypeMapping);

		MapValuesFunction<String, IPegaFieldContainer> propertyModeMapping = (propName, pegaField) -> {
			// A blank or missing property mode is stored as "String".
			mapValuesBetweenPages(propName, pegaField.getPropertyPage(), pegaField.getFieldPage(), "String");
		};
		map.put("pyPropertyMode", propertyModeMapping);

		return map;
	}
}
