/*
 * Builds the ordered table of functions that fill a field page from a property page, from the
 * rules dictionary and from the application data. MapValuesToPage builds this table once per
 * instance and caches it, and processMap runs the entries in insertion order. That order matters:
 * pyRelevantClass is written before pyClassName reads it, and both are written before
 * pyPropertyExistsInParentClass compares them. In the same way, pyRuleSet is copied before pyLayer
 * reads it. Every function writes to the field page, and processing stops once that page has
 * messages.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mapping of standard properties to their corresponding field properties.
 * Each property is translated by a mapping function registered in the populateMap method.
 *
 *
 */
public class MapStandardValuesToField extends MapValuesToPage
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Maps a string type or a property mode label to the caption key used for the field's display
	 * name. Keys must match exactly, including case and spaces.
	 */
	private static final Map<String, String> unsupportedTypes;

	// Unsupported string types and mode labels, with the caption key used for their field label
	static
	{
		Map<String, String> types = new HashMap<>();
		types.put("Double", "Double");
		types.put("Identifier", "Identifier");
		types.put("Password", "Password");
		types.put("TextEncrypted", "Text Encrypted");
		types.put("Value Group", "Value Group");
		types.put("Value List", "Value List");
		unsupportedTypes = Collections.unmodifiableMap(types);
	}

	@Inject
	public MapStandardValuesToField()
	{
	}

	@Override
	public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap()
	{
		// A LinkedHashMap keeps insertion order. The dependent entries below rely on that order,
		// so a HashMap here would break them.
		Map<String, MapValuesFunction<String, IPegaFieldContainer>> map = new LinkedHashMap<>();

		MapValuesFunction<String, IPegaFieldContainer> relevantClassMapping = (propName, pegaField) -> {
			// The relevant class is the pyClassName defined for the container's context class.
			String relevantClass = pegaField.getTools().getDictionary().fromDefinition(pegaField.getContextClass(), "pyClassName");
			mapValueToPropertyOnPage(propName, relevantClass, pegaField.getFieldPage());
		};
		map.put("pyRelevantClass", relevantClassMapping);

		MapValuesFunction<String, IPegaFieldContainer> classNameMapping = (propName, pegaField) -> {
			ClipboardPage fieldPage = pegaField.getFieldPage();
			// Resolves the class that defines this property, starting from the relevant class just
			// written. It can differ from the relevant class, and existsInParentMapping uses that
			// difference.
			String className = pegaField.getTools().getDictionary().fromDefinition(fieldPage.getString("pyRelevantClass"), pegaField.getPropertyPage().getString("pyPropertyName"), propName);
			mapValueToPropertyOnPage(propName, className, fieldPage);
		};
		map.put("pyClassName", classNameMapping);

		MapValuesFunction<String, IPegaFieldContainer> propertyTypeMapping = (propName, pegaField) -> {
			mapValueToPropertyOnPage(propName, pegaField.standardObjectClass(), pegaField.getFieldPage());
		};
		map.put("pyPropertyType", propertyTypeMapping);

		MapValuesFunction<String, IPegaFieldContainer> propertyTypeNameMapping = (propName, pegaField) -> {
			PegaAPI pegaAPI = (PegaAPI) pegaField.getTools();
			// Localization runs with the field page as the primary page of a new frame. The frame
			// is popped before the result is written.
			PRStackFrame stackFrame = pegaAPI.pushStackFrame(null, pegaField.getFieldPage(), true, false, PRStackFrame.Type.DEFAULT, "LocalizeType");

			String pyName;
			// Only the unsupported class gets a type-specific caption. For example, a pyStringType
			// of "TextEncrypted" uses the key "Text Encrypted". An unlisted string type with a
			// mode label of "Value List" uses "Value List". Every other case uses "FieldLabel".
			if ("Pega-Fields-Unsupported".equals(pegaField.standardObjectClass()))
			{
				String stringType = pegaField.getPropertyPage().getString("pyStringType");
				String propertyModeLabel = pegaField.getPropertyPage().getString("pyPropertyModeLabel");

				if (unsupportedTypes.containsKey(stringType))
				{
					pyName = pegaAPI.getLocalizedTextForString("pyCaption", unsupportedTypes.get(stringType));
				}
				else if (unsupportedTypes.containsKey(propertyModeLabel))
				{
					// Fall back to the label of the property mode
					pyName = pegaAPI.getLocalizedTextForString("pyCaption", unsupportedTypes.get(propertyModeLabel));
				}
				else
				{
					pyName = pegaAPI.getLocalizedTextForString("pyCaption", "FieldLabel");
				}
			}
			else
			{
				pyName = pegaAPI.getLocalizedTextForString("pyCaption", "FieldLabel");
			}

			pegaAPI.popStackFrame(stackFrame, false);

			mapValueToPropertyOnPage(propName, pyName, pegaField.getFieldPage());
		};
		map.put("pyName", propertyTypeNameMapping);

		// Copies the same-named property from the property page to the field page. A blank or
		// missing value becomes an empty string.
		MapValuesFunction<String, IPegaFieldContainer> standardMapping = (propName, pegaField) -> {
			mapValuesBetweenPages(propName, pegaField.getFieldPage(), pegaField.getPropertyPage());
		};
		map.put("pyPropertyName", standardMapping);
		map.put("pyDescription", standardMapping);
		map.put("pySpecial", standardMapping);
		map.put("pyLabel", standardMapping);
		map.put("pyUsage", standardMapping);
		map.put("pzInsKey", standardMapping);
		map.put("pyRuleSet", standardMapping);
		map.put("pyRuleSetVersion", standardMapping);

		// Reads pyRuleSet from the field page, so it depends on the pyRuleSet copy registered
		// above.
		MapValuesFunction<String, IPegaFieldContainer> propertyLayerMapping = (propName, pegaField) -> {
			String currentRuleset = pegaField.getFieldPage().getString("pyRuleSet");

			// Skip properties whose pyRuleSet is blank
			if (StringUtils.isBlank(currentRuleset))
			{
				// With a blank ruleset, none of pyLayer, pyProductName or pyProductVersion is
				// written.
				return;
			}

			PublicAPI pegaAPI = pegaField.getTools();
			ClipboardPage applicationPage;
			// The thread's personal ruleset resolves to the current Application page. Any other
			// ruleset is looked up through the data page parameterised by that ruleset.
			if (currentRuleset.equals(pegaAPI.findPage("pxThread.pxSecuritySnapshot").getString("pxPersonalRuleSetName")))
			{
				applicationPage = pegaAPI.findPage("Application");
			}
			else
			{
				ParameterPage params = new ParameterPage();
				params.putString("Ruleset", currentRuleset);
				applicationPage = pegaAPI.findPage("D_pzApplicationOfRuleset", params);
			}

			String layer = applicationPage.getString("pyLabel");
			String productName = applicationPage.getString("pyProductName");
			String productVersion = applicationPage.getString("pyProductVersion");

			ClipboardPage fieldPage = pegaField.getFieldPage();
			// Although it is registered only under pyLayer, this entry writes three properties.
			mapValueToPropertyOnPage(propName, layer, fieldPage);
			mapValueToPropertyOnPage("pyProductName", productName, fieldPage);
			mapValueToPropertyOnPage("pyProductVersion", productVersion, fieldPage);
		};
		map.put("pyLayer", propertyLayerMapping);

		MapValuesFunction<String, IPegaFieldContainer> relevantClassLabelMapping = (propName, pegaField) -> {
			ClipboardPage fieldPage = pegaField.getFieldPage();
			String relevantClassLabel = pegaField.getTools().getDictionary().fromDefinition(fieldPage.getString("pyRelevantClass"), "pyLabel");
			mapValueToPropertyOnPage(propName, relevantClassLabel, fieldPage);
		};
		map.put("pyRelevantClassLabel", relevantClassLabelMapping);

		MapValuesFunction<String, IPegaFieldContainer> stringTypeMapping = (propName, pegaField) -> {
			ClipboardPage fieldPage = pegaField.getFieldPage();
			ClipboardPage propertyPage = pegaField.getPropertyPage();
			String stringType = propertyPage.getString(propName);
			// Two string types are renamed without separators: "True-False" becomes "TrueFalse"
			// and "Date Time" becomes "DateTime". Any other value is copied as-is, and a blank one
			// becomes "Text".
			if ("True-False".equals(stringType))
			{
				mapValueToPropertyOnPage(propName, "TrueFalse", fieldPage);
			}
			else if ("Date Time".equals(stringType))
			{
				mapValueToPropertyOnPage(propName, "DateTime", fieldPage);
			}
			else
			{
				mapValuesBetweenPages(propName, fieldPage, propertyPage, "Text");
			}
		};
		map.put("pyStringType", stringTypeMapping);

		MapValuesFunction<String, IPegaFieldContainer> propertyModeMapping = (propName, pegaField) -> {
			mapValuesBetweenPages(propName, pegaField.getFieldPage(), pegaField.getPropertyPage(), "String");
		};
		map.put("pyPropertyMode", propertyModeMapping);

		MapValuesFunction<String, IPegaFieldContainer> systemFieldMapping = (propName, pegaField) -> {
			// A case-insensitive match for a leading "px" or "pz". For example, "pzInsKey" and
			// "PXfoo" give "true", and "pyLabel" gives "false".
			Pattern p = Pattern.compile("(?i)^p[xz]");
			Matcher m = p.matcher(pegaField.getPropertyPage().getString("pyPropertyName"));
			pegaField.getFieldPage().putString(propName, String.valueOf(m.find()));
		};
		map.put("pyIsSystemField", systemFieldMapping);

		MapValuesFunction<String, IPegaFieldContainer> existsInParentMapping = (propName, pegaField) -> {
			ClipboardPage fieldPage = pegaField.getFieldPage();
			// This is true when the defining class differs from the relevant class. For example, a
			// relevant class "A" with a class name "B" gives "true".
			boolean existsInHierarchy = (!fieldPage.getString("pyRelevantClass").equals(fieldPage.getString("pyClassName")));
			mapValueToPropertyOnPage(propName, String.valueOf(existsInHierarchy), fieldPage);
		};
		map.put("pyPropertyExistsInParentClass", existsInParentMapping);

		MapValuesFunction<String, IPegaFieldContainer> isCustomConfigMapping = (propName, pegaField) -> {
			mapValueToPropertyOnPage(propName, String.valueOf(pegaField.isCustomConfig()), pegaField.getFieldPage());
		};
		map.put("pyIsCustomConfig", isCustomConfigMapping);

		return map;
	}
}
