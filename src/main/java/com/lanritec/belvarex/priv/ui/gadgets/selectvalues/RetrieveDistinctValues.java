/*
 * Collects the selectable values for one property of a class and writes them as name/value pages
 * to an output page's .pxResults. setSelectValueList merges distinct values stored in the
 * database, which come from a report definition run with its cached-distinct-values flag, with the
 * valid values of the property's table edit. The set collapses duplicates between the two sources.
 * addValuesToOutputPage labels each value through the property's prompt list, falls back to the
 * raw value when no prompt entry exists, localizes the label and sorts the list.
 */
package com.lanritec.belvarex.priv.ui.gadgets.selectvalues;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.desktop.reporting.addhoc.Report;
import com.lanritec.belvarex.priv.desktop.reporting.addhoc.ReportFilterSelectValue;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RetrieveDistinctValues
{
   public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";

   public static final String VERSION = ModuleVersion.register("$Id: RetrieveDistinctValues.java 0 2019-10-10 14:59:51Z - $");

   public static final RetrieveDistinctValues INSTANCE = new RetrieveDistinctValues();

   protected RetrieveDistinctValues(){
   //Default Constructor
   }
   public void setSelectValueList(PublicAPI tools, ClipboardPage output, String className, String propertyName)
   {
      // Database values come first, and table-edit values are added to the same set, so a value
      // found in both sources appears once.
      Set<String> values = getValuesFromDB(tools, className, propertyName);

      Iterator<ClipboardProperty> valuesFromProperty = getValuesFromProperty(tools, className, propertyName);
      while(valuesFromProperty.hasNext())
      {
         ClipboardPage page = valuesFromProperty.next().getPageValue();
         values.add(page.getString(".pyFieldValue"));
      }

      addValuesToOutputPage(tools, output, values, className, propertyName);
   }

   public boolean isInvalidDBProperty(PublicAPI tools, String className, String propertyName)
   {
      ClassInfo classInfo = tools.getDictionary().getClassInfo(className);
      ImmutablePropertyInfo ipai = classInfo.getImmutablePropertyInfo(propertyName);
      // Page, page group and page list properties hold embedded pages rather than scalar values,
      // so getValuesFromDB skips the database query for them.
      if(ipai.isModePage() || ipai.isModePageGroup() || ipai.isModePageList())
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public void addValuesToOutputPage(PublicAPI tools, ClipboardPage output, Set<String> values, String className, String propertyName)
   {
      // Maps each stored value to its display label; the map is empty when the property has no
      // prompt list.
      Map<String, String> prelocalized = getListForPromptList(tools, className, propertyName);

      ClipboardProperty results = output.getProperty(".pxResults");
      Iterator<String> valuesIter = values.iterator();
      while(valuesIter.hasNext())
      {
         ClipboardPage page = results.getPageValue(-1);

         String value = valuesIter.next();
         page.putString(".pyName", value);

         String localizedValue = value;
         // Example: value "A" with prompt entry A→Active is labelled "Active" before localization,
         // and a value with no entry keeps "A" as its label.
         if(prelocalized.containsKey(value))
         {
            localizedValue = prelocalized.get(value);
         }

         // Localize the label with "pyCaption" as the target.
         localizedValue=tools.getLocalizedTextForString("pyCaption", localizedValue);

         page.putString(".pyLabel", localizedValue);
         // Every entry starts unselected and visible.
         page.putString(".pySelected", "false");
         page.putString(".pyIsVisible", "true");
         page.putString(".pxObjClass", "Embed-NameValuePair");
      }

      // Sorting runs once, after all entries have been appended.
      Report.sort(tools, output);
   }

   /**
    * Opens the report definition identified by class name, stream name and rule class. A
    * DatabaseException yields null, which getValuesFromDB treats as having no stored values.
    */
   public ClipboardPage getBaseReportDefinition(PublicAPI tools, String className)
   {
      // This base report definition is used for returning the distinct values on the property that we are filtering on
      StringMap keys = new HashStringMap();
      keys.put("pyClassName", className);
      keys.put("pyStreamName", "pySelectValues_DefaultReport");
      keys.put("pxObjClass", "Rule-Obj-Report-Definition");

      ClipboardPage rd = null;
      try {
          rd = tools.getDatabase().open(keys, false);
      } catch (DatabaseException e) {
          return null;
      }
      // The requested class is written onto the opened page so the report runs against that class.
      rd.putString(".pyClassName", className);

      return rd;
   }

   public void setDistinctValuesFlag(ClipboardPage rd)
   {
      // Sets the flag on the definition's .pyContent page, which getValuesFromDB turns on before
      // the report is retrieved.
      rd.getPage(".pyContent").putString(".pyGetCachedDistinctValues", "true");
   }

   public java.util.Iterator<ClipboardProperty> getValuesFromProperty(PublicAPI tools, String className, String propertyName)
   {
      String[] tableInfo = tools.getDictionary().getTableEditInfo(className, propertyName);

      // A null tableInfo means the property has no table edit; this case and a null result from
      // the library call both yield an empty iterator.
      if(tableInfo != null)
      {
         ClipboardProperty values = (ClipboardProperty) ((PegaAPI) tools).invokeLibraryRuntime(
            "pega_rulesengine_utilities",
            "pzGetValidValues--(String,Stringc0961338430e886ee62fc6ecd81b7514",
            new Object[] {
               className,
               propertyName,
               false,
               tableInfo[1],
               tableInfo[6],
               tableInfo[4],
               tableInfo[2],
               tableInfo[3]
            }
         );

         if(values != null)
         {
            return values.iterator();
         }
      }

      return Collections.emptyIterator();
   }

   /**
    * Maps the first column of each prompt-list row (the value) to the second (the label); when two
    * rows share a value, the later row wins. A missing prompt list gives an empty map.
    */
   public Map<String, String> getListForPromptList(PublicAPI tools, String className, String propertyName)
   {
      Map<String, String> map = new HashStringMap();

      String[][] promptList = tools.getDictionary().getPromptList(className, propertyName);
      if(promptList != null)
      {
         for (String[] prompt : promptList)
         {
            map.put(prompt[0], prompt[1]);
         }
      }
      else
      {
         return Collections.emptyMap();
      }

      return map;
   }

   public Set<String> getValuesFromDB(PublicAPI tools, String className, String propertyName)
   {
      //Do not fetch for these modes.
      if(isInvalidDBProperty(tools, className, propertyName))
      {
         return Collections.emptySet();
      }

      // The definition is renamed to this page name so retrieveReportResults can be told which
      // page holds it.
      final String RD_TEMP_PAGE = "tempRD";
      final String FILTER_OPTIONS = "Param_Uniq_Select_Values";

      // getBaseReportDefinition can return null, in which case no stored values are returned.
      ClipboardPage rdPage = getBaseReportDefinition(tools, className);
      if(rdPage == null)
      {
         return new HashSet<String>();
      }
      rdPage.rename(RD_TEMP_PAGE);

      setDistinctValuesFlag(rdPage);

      // Create the report query parameters page
      ClipboardPage queryPage = ReportFilterSelectValue.INSTANCE.createReportQueryParametersPage(tools, FILTER_OPTIONS, propertyName, "placeholder");

      // Retrieve the report results
      ClipboardPage cpl = ReportFilterSelectValue.INSTANCE.retrieveReportResults(tools, rdPage, FILTER_OPTIONS, RD_TEMP_PAGE);

      // Each result page holds the filtered property under propertyName; its value is read with
      // that name as given.
      ClipboardProperty results = cpl.getProperty(".pxResults");
      Iterator<ClipboardProperty> resultsIter = results.iterator();

      HashSet<String> values = new HashSet<String>();
      while(resultsIter.hasNext())
      {
         ClipboardProperty property = resultsIter.next();
         String propertyValue = property.getPageValue().getString(propertyName);

         // Blank or whitespace-only values are skipped, but kept values are stored untrimmed, so "
         // x " and "x" remain distinct.
         if(!propertyValue.trim().isEmpty())
         {
            values.add(propertyValue);
         }
      }

      // Both temporary pages are removed once the results have been copied into the set.
      rdPage.removeFromClipboard();
      queryPage.removeFromClipboard();

      return values;
   }
}
