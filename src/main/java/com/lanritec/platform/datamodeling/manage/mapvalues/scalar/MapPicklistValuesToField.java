package com.lanritec.platform.datamodeling.manage.mapvalues.scalar;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps Workbench data section values to the field page for the Picklist rule type
 */
public class MapPicklistValuesToField extends MapValuesToPage
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String DATA_PAGE = "DataPage";

	/**
	 * constructor
	 */
	@Inject
	public MapPicklistValuesToField()
	{
		// nothing
	}

	@Override
	public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap()
	{
		// The order of the entries does not matter here, since each mapping reads pyTableOption
		// from the property page directly.
		Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();

		final MapValuesFunction<String, IPegaFieldContainer> standardMapping = (propName, pegaFieldContainer) ->
		{
			// Most picklist values are stored on the pyTableSource page of the field, not on the
			// field page itself.
			ClipboardPage pyTableSource = pegaFieldContainer.getFieldPage().getPage("pyTableSource");
			mapValuesBetweenPages(propName, pyTableSource, pegaFieldContainer.getPropertyPage());
		};
		// The same mapping serves both keys, and propName decides which property is copied.
		aMap.put("pyTableOption", standardMapping);
		aMap.put("pyUseForLocalization", standardMapping);

		MapValuesFunction<String, IPegaFieldContainer> sourceTypeMapping = (propName, pegaFieldContainer) ->
		{
			String tableOption = pegaFieldContainer.getPropertyPage().getString("pyTableOption");
			// A DataPage table option gives Remote; any other option, or none, gives Local.
			boolean isSourcedByDataPage = DATA_PAGE.equals(tableOption);
			mapValueToPropertyOnPage(propName, isSourcedByDataPage ? "Remote" : "Local",
					pegaFieldContainer.getFieldPage());
		};
		aMap.put("pySourceType", sourceTypeMapping);

		MapValuesFunction<String, IPegaFieldContainer> pageListMapping = (propName, pegaFieldContainer) ->
		{
			// copies the page list that belongs to the selected table option to the table source page
			ClipboardPage pyTableSource = pegaFieldContainer.getFieldPage().getPage("pyTableSource");

			ClipboardPage propertyPage = pegaFieldContainer.getPropertyPage();
			String tableOption = propertyPage.getString("pyTableOption");
			// Only the list that matches the selected option is copied, so the lists of options
			// that are not selected are left as they are.
			if("LocalList".equals(tableOption) &&
					"pyListValues".equals(propName))
			{
				pyTableSource.getProperty(propName).setValue(propertyPage.getProperty("pyListValues"));
			}
			else if("PromptList".equals(tableOption) &&
					"pyPromptTableList".equals(propName))
			{
				pyTableSource.getProperty(propName).setValue(propertyPage.getProperty("pyPromptTableList"));
			}
			else if(DATA_PAGE.equals(tableOption) && "pyDOParamList".equals(propName))
			{
				pyTableSource.getProperty(propName).setValue(propertyPage.getProperty("pyDOParamList"));
			}
		};
		aMap.put("pyListValues", pageListMapping);
		aMap.put("pyPromptTableList", pageListMapping);
		aMap.put("pyDOParamList", pageListMapping);

		// field name and class are only mapped when the picklist is sourced by a field value
		MapValuesFunction<String, IPegaFieldContainer> fieldValueMappings = (propName, pegaFieldContainer) ->
		{
			ClipboardPage propertyPage = pegaFieldContainer.getPropertyPage();
			String tableOption = propertyPage.getString("pyTableOption");
			if(!"FieldValue".equals(tableOption))
			{
				return;
			}

			mapValuesBetweenPages(propName, pegaFieldContainer.getFieldPage().getPage("pyTableSource"), propertyPage);
		};
		aMap.put("pyFieldName", fieldValueMappings);
		aMap.put("pyFieldClass", fieldValueMappings);

		// These keys are all different from the ones above, so putAll adds entries without
		// replacing any.
		aMap.putAll(setDataPagePicklistValuesOnFieldPage());

		return aMap;
	}

	/**
	 * sets the data page picklist values
	 * @return map containing property names to set values on the field property page
	 */
	private Map<String, MapValuesFunction<String, IPegaFieldContainer>> setDataPagePicklistValuesOnFieldPage()
	{
		Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();
		aMap.putAll(mapDataPageInfo());
		aMap.putAll(mapLookupAndDisplayInfo());

		return aMap;
	}

	/**
	 * Some of the properties for the data page information have both a short name and a label
	 * this method generates the mappings for these properties
	 * @return map containing property names to set values on the field property page
	 */
	private Map<String, MapValuesFunction<String, IPegaFieldContainer>> mapDataPageInfo()
	{
		Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();
		MapValuesFunction<String, IPegaFieldContainer> dataPageAndClassMapping = (propName, pegaFieldContainer) ->
		{
			ClipboardPage propertyPage = pegaFieldContainer.getPropertyPage();
			// The data page mappings apply only when the picklist is sourced by a data page.
			if(!DATA_PAGE.equals(propertyPage.getString("pyTableOption")))
			{
				return;
			}

			mapValuesBetweenPages(propName, pegaFieldContainer.getFieldPage().getPage("pyTableSource"),
					propertyPage);
		};
		aMap.put("pyTableAggregate", dataPageAndClassMapping);
		aMap.put("pyTableClass", dataPageAndClassMapping);

		// generate mappings for labels
		MapValuesFunction<String, IPegaFieldContainer> dataPageClassLabelMapping = (propName, pegaFieldContainer) ->
		{
			ClipboardPage propertyPage = pegaFieldContainer.getPropertyPage();
			if(!DATA_PAGE.equals(propertyPage.getString("pyTableOption")))
			{
				return;
			}

			// if class is blank, return
			String tableClass = propertyPage.getString("pyTableClass");
			if(StringUtils.isBlank(tableClass))
			{
				return;
			}
			// The class label is read from the class definition; a blank class was already
			// rejected above.
			mapValueToPropertyOnPage(propName, pegaFieldContainer.getTools().getDictionary()
					.fromDefinition(tableClass, "pyLabel"), pegaFieldContainer.getFieldPage()
					.getPage("pyTableSource"));
		};
		aMap.put("pyClassLabel", dataPageClassLabelMapping);

		MapValuesFunction<String, IPegaFieldContainer> dataPageLabelMapping = (propName, pegaFieldContainer) ->
		{
			ClipboardPage propertyPage = pegaFieldContainer.getPropertyPage();
			if(!DATA_PAGE.equals(propertyPage.getString("pyTableOption")))
			{
				return;
			}

			String dataPageName = propertyPage.getString("pyTableAggregate");
			// if the data page name is blank, map nothing
			if(StringUtils.isBlank(dataPageName))
			{
				return;
			}
			// default to page name if the open fails
			String dataPageLabel = dataPageName;
			try
			{
				StringMap keys = new HashStringMap();
				keys.putString("pxObjClass", "Rule-Declare-Pages");
				keys.putString("pyPageName", dataPageName);

				ClipboardPage openedPage = ((PegaDatabase)pegaFieldContainer.getTools().getDatabase())
						.openSelectedColumns(keys, new String[]{"pyLabel"});
				if(openedPage != null)
				{
					// When a row is found its label is used as it is, even if that label is blank.
					dataPageLabel = openedPage.getString("pyLabel");
				}
			}
			catch(DatabaseException e)
			{
				// do nothing. dataPageLabel stays set to the page name
			}

			mapValueToPropertyOnPage(propName, dataPageLabel, pegaFieldContainer.getFieldPage().getPage(
					"pyTableSource"));

		};
		aMap.put("pyDataSourceLabel", dataPageLabelMapping);

		return aMap;
	}

	/**
	 * Some of the properties for the look up and value to display information have
	 * both a standard value and a localized value
	 * this method generates the mappings for such properties
	 * @return map containing property names to set values on the field property page
	 */
	private Map<String, MapValuesFunction<String, IPegaFieldContainer>> mapLookupAndDisplayInfo()
	{
		Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();
		// map value to display and look up property
		MapValuesFunction<String, IPegaFieldContainer> targetAndDisplayPropMapping = (propName, pegaFieldContainer) ->
		{
			ClipboardPage propertyPage = pegaFieldContainer.getPropertyPage();
			if(!DATA_PAGE.equals(propertyPage.getString("pyTableOption")))
			{
				return;
			}

			// The value is read without a null check before the leading dot is stripped.
			String value = propertyPage.getString(propName);
			if(value.startsWith("."))
			{
				// Removes one leading dot, so .Code becomes Code.
				value = value.substring(1);
			}
			mapValueToPropertyOnPage(propName, value, pegaFieldContainer.getFieldPage()
					.getPage("pyTableSource"));
		};
		aMap.put("pyTableProperty", targetAndDisplayPropMapping);
		aMap.put("pyRefLocalizedValue", targetAndDisplayPropMapping);

		// map label to localized label and display value label to localized display value label
		MapValuesFunction<String, IPegaFieldContainer> labelMapping = (propName, pegaFieldContainer) ->
		{
			ClipboardPage propertyPage = pegaFieldContainer.getPropertyPage();
			if(!DATA_PAGE.equals(propertyPage.getString("pyTableOption")))
			{
				return;
			}

			// get the value to retrieve label
			String lookUpOrDisplayPropName = "pyValueLabel".equals(propName) ?
					"pyRefLocalizedValue" : "pyTableProperty";

			String lookUpOrDisplayPropValue = propertyPage.getString(lookUpOrDisplayPropName);
			// user may not select the value to display
			// exit if class or look up property is blank
			String tableClass = propertyPage.getString("pyTableClass");
			// The display value is optional, so a blank property or a blank class skips the label.
			if(StringUtils.isBlank(tableClass) || StringUtils.isBlank(lookUpOrDisplayPropValue))
			{
				return;
			}

			// The label is taken from that property's definition in the table class.
			String labelValue = pegaFieldContainer.getTools().getDictionary()
					.fromDefinition(tableClass, lookUpOrDisplayPropValue, "pyLabel");

			// The property name is passed along with the label, so the label is tied to that
			// property.
			mapValueToPropertyOnPage(propName, labelValue,
					pegaFieldContainer.getFieldPage().getPage("pyTableSource"),
					lookUpOrDisplayPropValue);
		};
		aMap.put("pyValueLabel", labelMapping);
		aMap.put("pyLabelRef", labelMapping);

		return aMap;
	}

}
