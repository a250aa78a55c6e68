package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;

import java.util.Map;

/**
 * Stores the information regarding the keys used to create the data page.
 */
class DataPageMetaDataForKeys {
   
   private static final String VERSION = ModuleVersion.register("$Id: DataPageMetaDataForKeys.java 181207 2016-03-11 09:44:26Z SampleAuthorTwo $");
   
   /**
    * A shared instance stands for having no key metadata, so callers can use it instead of null.
    */
   static final DataPageMetaDataForKeys gNullObject = new DataPageMetaDataForKeys();
   
   private String[] mFilterKeys;
   /**
    * Filtered properties keyed by string, built from the values of the filter keys.
    */
   private Map<String, FilteredClipboardProperty> mPropertiesFilteredOnValuesOfFilterKeys;
   
   /**
    * @return the mFilterKeys
    */
   String[] getFilterKeys() {
      // The array is returned as it is held, without copying, so changes by a caller are seen by
      // every holder of this object.
      return mFilterKeys;
   }

   /**
    * @param aFilterKeys the mFilterKeys to set
    */
   void setFilterKeys(String[] aFilterKeys) {
      mFilterKeys = aFilterKeys;
   }

   /**
    * @return the mPropertiesFilteredOnValuesOfFilterKeys
    */
   Map<String, FilteredClipboardProperty> getPropertiesFilteredOnValuesOfFilterKeys() {
      return mPropertiesFilteredOnValuesOfFilterKeys;
   }

   /**
    * @param aPropertiesFilteredOnValuesOfFilterKeys the mPropertiesFilteredOnValuesOfFilterKeys to set
    */
   void setPropertiesFilteredOnValuesOfFilterKeys(Map<String, FilteredClipboardProperty> aPropertiesFilteredOnValuesOfFilterKeys) {
      mPropertiesFilteredOnValuesOfFilterKeys = aPropertiesFilteredOnValuesOfFilterKeys;
   }

}
