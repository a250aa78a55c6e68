/*
 * Builds the value mappings for the attachment field rule type. populateMap returns a table from a
 * property name to a function that, given the field container, moves a value between the
 * container's field page and property page. pyCategoryName is mapped directly between the two
 * pages. pyCategory looks up the label of the matching attachment category record and writes it
 * onto the field page. The map is a LinkedHashMap, so pyCategoryName is iterated before
 * pyCategory, which reads pyCategoryName from the property page.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.complex.page;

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

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps Workbench data section values to dm section values for the Attachment Field rule type
 */
public class MapAttachmentValuesToField extends MapValuesToPage
{

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * constructor
   */
  @Inject
  public MapAttachmentValuesToField()
  {
  }

  @Override
  public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap()
  {
    final Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new LinkedHashMap<>();
    MapValuesFunction<String, IPegaFieldContainer> categoryNameMapping = (propName, pegaField) -> {
      mapValuesBetweenPages(propName, pegaField.getFieldPage(), pegaField.getPropertyPage());
    };
    aMap.put("pyCategoryName", categoryNameMapping); //$NON-NLS-1$

    MapValuesFunction<String, IPegaFieldContainer> categoryMapping = (propName, pegaField) -> {
      ClipboardPage fieldPage = pegaField.getFieldPage();

      String className = fieldPage.getString("pyRelevantClass"); //$NON-NLS-1$
      String categoryName = pegaField.getPropertyPage().getString("pyCategoryName"); //$NON-NLS-1$
      // The relevant class and the category name together form the lookup key, so if either is
      // blank no lookup is made and nothing is written for pyCategory.
      if(StringUtils.isBlank(className) || StringUtils.isBlank(categoryName))
      {
        return;
      }

      // The label starts as an empty string. It stays empty when openSelectedColumns returns null,
      // and the catch below leaves it empty on a DatabaseException, so an empty label is what gets
      // written in those cases.
      String attachmentLabel = "";
      try
      {
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Obj-AttachmentCategory"); //$NON-NLS-1$ //$NON-NLS-2$
        keys.putString("pyClassName", className); //$NON-NLS-1$
        keys.putString("pyCategoryName", categoryName); //$NON-NLS-1$

        String[] labelToMap = {"pyLabel"}; //$NON-NLS-1$
        // Only the pyLabel column of the category record identified by class, class name and
        // category name is read.
        ClipboardPage openedPage = ((PegaDatabase)pegaField.getTools().getDatabase())
            .openSelectedColumns(keys, labelToMap);
        if(openedPage != null)
        {
          attachmentLabel = openedPage.getString("pyLabel"); //$NON-NLS-1$
        }
      }
      catch(DatabaseException e)
      {
        // do nothing. attachmentLabel will remain empty if exception occurs
      }

      // The label goes onto the field page, with the category name passed as the extra argument.
      mapValueToPropertyOnPage(propName, attachmentLabel, fieldPage, categoryName);
    };
    aMap.put("pyCategory", categoryMapping); //$NON-NLS-1$

    return aMap;
  }
}
