package com.lanritec.platform.datamodeling.manage.mapvalues;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This abstract class is used by translators to map values from one page to another.  The only abstract method is
 * populateMap which builds the map of property names to their mapping functions.
 *
 *
 */
public abstract class MapValuesToPage
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * A mapping function registered in populateMap: maps the value of the named property between
	 * the pages of the field container.
	 */
	@FunctionalInterface
	public interface MapValuesFunction<T, U>
	{
		void accept(T propertyName, U fieldContainer);
	}

	/**
	 * Built lazily on first use and cached; the check in initializeMap is not synchronized.
	 */
	private Map<String, MapValuesFunction<String, IPegaFieldContainer>> map = null;

	Map<String, MapValuesFunction<String, IPegaFieldContainer>> initializeMap()
	{
		if (map == null)
		{
			Instant start = PegaFieldContainer.logStartTime("Initializing map for: " + this.getClass().getName());
			map = populateMap();
			PegaFieldContainer.calculateExecutionTime(start, "Time to build map for: " + this.getClass().getName());
		}

		return map;
	}

	public void processMap(IPegaFieldContainer fieldContainer)
	{
		// A missing container or tools means nothing can be mapped, so the call does nothing.
		if (fieldContainer == null || fieldContainer.getTools() == null)
		{
			return;
		}

		Map<String, MapValuesFunction<String, IPegaFieldContainer>> myMap = initializeMap();
		Set<Map.Entry<String, MapValuesFunction<String, IPegaFieldContainer>>> entries = myMap.entrySet();

		// Entries run in the map's iteration order; entries with a null key or function are
		// skipped.
		entries.stream()
				.filter(entry -> entry.getKey() != null && entry.getValue() != null)
				.forEach(entry -> {
					// Skip the remaining entries once the field page has messages
					if (fieldContainer.getFieldPage().hasMessages())
					{
						return;
					}

					entry.getValue().accept(entry.getKey(), fieldContainer);
				});
	}

	public abstract Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap();

	/**
	 * Map a field from the source page to the corresponding field on the destination page, using an empty default
	 */
	public void mapValuesBetweenPages(String name, ClipboardPage pageToPutOn, ClipboardPage pageToGetFrom)
	{
		mapValuesBetweenPages(name, pageToPutOn, pageToGetFrom, "");
	}

	/**
	 * Map a field from the source page to the corresponding field on the destination page
	 * If the source field is empty,it is mapped to a default value, when provided as a parameter
	 *
	 * @param name			name of field path on source and destination pages
	 * @param pageToPutOn:	where the field value is mapped to
	 * @param pageToGetFrom:where the field value is mapped from
	 * @param defaultIfBlank	default value used when the source field is blank
	 */
	public void mapValuesBetweenPages(String name, ClipboardPage pageToPutOn, ClipboardPage pageToGetFrom, String defaultIfBlank)
	{
		if (pageToGetFrom == null || pageToPutOn == null)
		{
			return;
		}

		String value;
		ClipboardProperty valueProp = pageToGetFrom.getIfPresent(name);
		// A missing or blank source property is replaced by the default, e.g. a blank pyStringType
		// becomes "Text".
		if (valueProp == null || StringUtils.isBlank(valueProp.getStringValue()))
		{
			value = defaultIfBlank;
		}
		else
		{
			value = valueProp.getStringValue();
		}

		mapValueToPropertyOnPage(name, value, pageToPutOn);
	}

	/**
	 * Map a property value to a property on the destination page
	 *
	 * @param name			name of destination field path
	 * @param value:		value of destination field
	 * @param page:			the page that will contain the field value
	 */
	public void mapValueToPropertyOnPage(String name, String value, ClipboardPage page)
	{
		// A null destination page silently drops the value.
		if (page == null)
		{
			return;
		}

		page.putString(name, value);
	}

	/**
	 * Map a property value to a property on the destination page if the value is not blank.
	 * If the value is blank, it is mapped to a default value, when provided as a parameter
	 *
	 * @param name			name of destination field path
	 * @param value:		value of destination field
	 * @param page:			the page that will contain the field value
	 * @param defaultIfBlank	default value used when the value is blank
	 */
	public void mapValueToPropertyOnPage(String name, String value, ClipboardPage page, String defaultIfBlank)
	{
		mapValueToPropertyOnPage(name, StringUtils.isBlank(value) ? defaultIfBlank : value, page);
	}

	/**
	 * Return a set containing the keys of the map
	 */
	public Set<String> getMapKeys()
	{
		Map<String, MapValuesFunction<String, IPegaFieldContainer>> localMap = initializeMap();
		// Returns a new set of the non-null keys, so changes to it do not affect the cached map.
		return localMap.keySet().stream().filter(Objects::nonNull).collect(Collectors.toSet());
	}
}
