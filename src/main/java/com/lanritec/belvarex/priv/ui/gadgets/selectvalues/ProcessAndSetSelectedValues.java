/*
 * Builds the current selection for the select-values gadget from the runtime data page that
 * SetupRuntimeInformation fills. processSelectValues loads that runtime page, fetches the values
 * data page keyed by the runtime page's class and property references, and passes its .pxResults
 * to setNewValue. Only in multi-select mode are the checkbox results folded into one string and
 * written back to .pyNewValue. getValuesDataPage and removeValuesDataPage build the same two
 * parameters, so they address the same data page instance.
 */
package com.lanritec.belvarex.priv.ui.gadgets.selectvalues;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.addhoc.ReportFilterSelectValue;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class ProcessAndSetSelectedValues
{
   public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";

   public static final String VERSION = ModuleVersion.register("$Id: ProcessAndSetSelectedValues.java 0 2019-10-10 14:59:51Z - $");

   /**
    * Shared instance; the protected constructor still allows subclasses to be created.
    */
   public static final ProcessAndSetSelectedValues INSTANCE = new ProcessAndSetSelectedValues();

   protected ProcessAndSetSelectedValues()
   {
       //Default Constructor
   }

   public void processSelectValues(PublicAPI tools)
   {
      ClipboardPage runtime = tools.findPage(SetupRuntimeInformation.RUNTIME_DATAPAGE_NAME);
      ClipboardPage resultsPage = getValuesDataPage(tools);
      // In single-select mode this call changes nothing, so .pyNewValue keeps the value already on
      // the runtime page.
      setNewValue(resultsPage.getProperty(".pxResults"), runtime);
   }

   /**
    * Single-select returns the runtime page's existing .pyNewValue unchanged, while multi-select
    * derives the value from the checkbox pages.
    */
   public String getNewValue(ClipboardProperty results, ClipboardPage runtime, boolean isMultiSelect)
   {
      if(isMultiSelect)
      {
         return getResultMultiSelect(results);
      }
      else
      {
         return runtime.getString(".pyNewValue");
      }
   }


   public void setNewValue(ClipboardProperty results, ClipboardPage runtime)
   {
      if(isMultiSelect(runtime))
      {
         // isMultiSelect is already known to be true here, so getNewValue always takes the
         // checkbox branch.
         String newValue = getNewValue(results, runtime, isMultiSelect(runtime));
         runtime.putString(".pyNewValue", newValue);
      }
   }

   public String getResultMultiSelect(ClipboardProperty results)
   {
      return ReportFilterSelectValue.INSTANCE.checkboxesToString(results);
   }

   public String getPropertyToUpdateReference(ClipboardPage page)
   {
      return page.getString(".pyPropertyToUpdateAfterSelection");
   }

   public boolean isMultiSelect(ClipboardPage page)
   {
      return page.getBoolean(".pyIsMultiSelect");
   }

   public ClipboardPage getValuesDataPage(PublicAPI tools)
   {
      ClipboardPage runtime = tools.findPage(SetupRuntimeInformation.RUNTIME_DATAPAGE_NAME);

      // These parameter names and values must match those in removeValuesDataPage, or the two
      // methods would act on different data page instances.
      ParameterPage params = new ParameterPage();
      params.putString("ClassName", runtime.getString(".pyClassLookupReference"));
      params.putString("Property", runtime.getString(".pyPropertyLookupReference"));

      return tools.findPage("D_pzSelectValues_RetrieveValues", params);
   }

   public void removeValuesDataPage(PublicAPI tools)
   {

      ClipboardPage runtime = tools.findPage(SetupRuntimeInformation.RUNTIME_DATAPAGE_NAME);

      ParameterPage params = new ParameterPage();
      params.putString("ClassName", runtime.getString(".pyClassLookupReference"));
      params.putString("Property", runtime.getString(".pyPropertyLookupReference"));

      tools.removeDataPage("D_pzSelectValues_RetrieveValues", params);
   }
}
