/*
 * Prepares the runtime data page that the other select-values classes read, working from the
 * current step's parameters. prepareRuntimeDataPage removes any earlier runtime page and resolves
 * the class, property and target references through getValue. It records the step page reference
 * and drops the cached values data page. It then seeds the starting value from the target
 * property: as checkbox states in multi-select mode, otherwise as .pyNewValue. getValue sorts each
 * reference by its text into a quoted constant, a step page property, or a property on a named
 * top-level page.
 */
package com.lanritec.belvarex.priv.ui.gadgets.selectvalues;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.addhoc.ReportFilterSelectValue;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.commons.lang3.StringEscapeUtils;

public class SetupRuntimeInformation
{
   public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";

   public static final String VERSION = ModuleVersion.register("$Id: SetupRuntimeInformation.java 0 2019-10-10 14:59:51Z - $");

   public static final SetupRuntimeInformation INSTANCE = new SetupRuntimeInformation();

   static final String RUNTIME_DATAPAGE_NAME = "D_pzSelectValues_RuntimeInformation";

   protected SetupRuntimeInformation(){
   //Default Constructor
   }

   public void clearDataPages(PublicAPI tools)
   {
      tools.removeDataPage("D_pzSelectValues_RuntimeInformation");
   }

   public void prepareRuntimeDataPage(PublicAPI tools)
   {
      // Removes any runtime page left from an earlier use, so the values written below are not
      // mixed with stale ones.
      clearDataPages(tools);

      ClipboardPage page = tools.findPage(RUNTIME_DATAPAGE_NAME);
      page.putString(".pyClassLookupReference", getValue(tools, tools.getParamValue("ClassLookupReference")));

      String propertyReference = getValue(tools, tools.getParamValue("PropertyLookupReference"));
      // A leading dot is added if missing, so "Status" becomes ".Status".
      page.putString(".pyPropertyLookupReference", makeValuePropertyReference(propertyReference));

      page.putString(".pyIsMultiSelect", tools.getParamValue("IsMultiSelect"));

      String propertyToUpdateAfterSelection = getValue(tools, tools.getParamValue("PropertyToUpdateAfterSelection"));
      page.putString(".pyPropertyToUpdateAfterSelection", propertyToUpdateAfterSelection);
      page.putString(".pyInputsPageReference", tools.getStepPage().getReference());
      // Concatenates the step page reference and the target property, e.g. "pyWorkPage" with
      // ".Status" gives "pyWorkPage.Status".
      page.putString(".pyFullPropertyReferenceToUpdate", tools.getStepPage().getReference() + propertyToUpdateAfterSelection);

      // Must run after the lookup references are written. In multi-select mode, setupNewValue then
      // reaches the values data page again through getValuesDataPage with the new class and
      // property.
      ProcessAndSetSelectedValues.INSTANCE.removeValuesDataPage(tools);
      setupNewValue(tools, page);
   }

   public void setupNewValue(PublicAPI tools, ClipboardPage page)
   {
      // Reads the target property's current value on the step page, which becomes the starting
      // selection.
      String originalValue = tools.getStepPage().getString(page.getString(".pyPropertyToUpdateAfterSelection"));
      if(page.getBoolean(".pyIsMultiSelect"))
      {
         ReportFilterSelectValue.INSTANCE.stringToCheckboxes(originalValue, ProcessAndSetSelectedValues.INSTANCE.getValuesDataPage(tools));
      }
      else
      {
         page.putString(".pyNewValue", originalValue);
      }
   }

   public String makeValuePropertyReference(String text)
   {
      if (!text.startsWith("."))
      {
      	text = "." + text;
      }
      return text;
   }

   public String getValue(PublicAPI tools, String reference)
   {
      // This function can return 3 kinds of values : Constant values, properties
      // on step pages, properties on top level pages ( pages that are not the step page on the top level of the clipboard )
      // It cannot handle different kinds of these together
      // The reference is HTML-decoded before it is classified.

      reference = StringEscapeUtils.unescapeHtml4(reference).trim();
      
      // The order of checks matters: "\"Open\"" becomes Open, ".Status" is read from the step
      // page, "Parent.Status" is read from a top-level page, and text without a dot such as "Work"
      // is returned as is.
      if (isConstantValue(reference))
      {
         return reference.replaceAll("\"", "");
      }
      else if (isPropertyReference(reference))
      {
         return tools.getStepPage().getString(reference);
      }
      else if (hasTopLevelPage(reference))
      {
      	ClipboardPage top = getPageFromReference(tools, reference);
         String propertyReference = getPropertyReference(reference);
         return top.getString(propertyReference);
      }

      return reference;
   }

   public boolean isConstantValue(String text)
   {
      return text.startsWith("\"");
   }

   public boolean isPropertyReference(String text)
   {
      return text.startsWith(".");
   }

   public boolean hasTopLevelPage(String text)
   {
      return text.contains(".");
   }

   public ClipboardPage getPageFromReference(PublicAPI tools, String text)
   {
      // The text before the first dot names the page; "Parent" instead selects the step page's
      // parent page.
      String topPageReference = text.substring(0, text.indexOf('.'));
      if(topPageReference.equals("Parent"))
      {
         return tools.getStepPage().getParentPage();
      }

      return tools.findPage(topPageReference);
   }

   public String getPropertyReference(String text)
   {
      // Keeps everything from the first dot, so "MyPage.Customer.Name" gives ".Customer.Name".
      return text.substring(text.indexOf('.'), text.length());
   }
}
