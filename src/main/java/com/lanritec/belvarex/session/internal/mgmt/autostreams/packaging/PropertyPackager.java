/*
 * Packages a property definition as an offline item, but only when its data retrieval type is
 * AUTOMATIC or AUTOMATICNONREF. canProcess normalizes the two fields first: it fills a blank class
 * from the step page and splits a dotted reference into class and property. packageComponent looks
 * the definition up in the engine dictionary and copies a few of its properties onto a temporary
 * page. It serializes that page to JSON and appends an "add" item to the OfflinePackage page,
 * preceded by a "remove" item on delta sync. Call canProcess before packageComponent, because it
 * can rewrite both fields that the lookup and getKey use.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Packages the data of an auto-populated Property rule, together with the parameters
 * needed to compute the property value, as an offline item.
 */ 
public class PropertyPackager extends BaseComponentPackager {

    private final static String VERSION = ModuleVersion.register("$Id: PropertyPackager.java 167569 2015-12-14 12:53:03Z devuser1 $");
    
    /**
     * The same category goes into the add item, the delta-sync remove item and the log key built
     * by getKeyWithCategory.
     */
    private final static String CATEGORY_PROPERTY = "propertyrule";
    private static final String PROPERTY_CLASS   = "Rule-Obj-Property"; 

   
   /**
    * This field is not final because canProcess may replace it with the last segment of a dotted
    * reference.
    */
   private String propertyReference;
   
   private String className;

   public PropertyPackager(String propertyReference, String className) {
       this.propertyReference = propertyReference;
       this.className = className;
   }
   
    public void packageComponent() {
       EngineDictionary.I dict = (EngineDictionary.I)getTools().getDictionary();
       
       // Returns null when the class has no such property, and then nothing is packaged.
       ClipboardPage cp = dict.getPropertyDefinition(className, propertyReference);
       if (cp == null) {
           oLog.debug("Property not found in class : " + getKeyWithCategory());
           return;
       }
        
       //Only package the ones whose data retrieval type is AUTOMATIC or AUTOMATICNONREF.
       
       ClipboardProperty pyDataRetrievalType = cp.getIfPresent("pyDataRetrievalType");
       // A missing pyDataRetrievalType, or any other value, takes the else branch, which only
       // logs.
       if (pyDataRetrievalType != null && ("AUTOMATIC".equals(pyDataRetrievalType.getStringValue()) || "AUTOMATICNONREF".equals(pyDataRetrievalType.getStringValue()) )) { 
       
           
           ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
          
           // The item page is created before the temporary page, but it is filled only after the
           // data has been serialized.
           ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
           offlineItemPage.putString("pyCategory", CATEGORY_PROPERTY);
           
           // Using temporary page to store only the required data
           String data = "";
           // The scratch page holds just the subset of the definition that the item needs, so the
           // JSON stays limited to those fields.
           ClipboardPage temp = getTools().createPage(PROPERTY_CLASS, "");
     
           ClipboardProperty pyDOParamList   = cp.getIfPresent("pyDOParamList");
           // The parameter list is copied only when it has at least one entry, so definitions
           // without parameters leave it out of the JSON.
           if (pyDOParamList != null && pyDOParamList.size() > 0) {
               temp.put(pyDOParamList);
           }
           // Copy pyDataRetrievalType
           temp.put(pyDataRetrievalType);
   
           // Copy pyPageClass
           ClipboardProperty pyPageClass   = cp.getIfPresent("pyPageClass");
           temp.put(pyPageClass);
           
           // Copy pyPropertyMode
           ClipboardProperty pyPropertyMode  = cp.getIfPresent("pyPropertyMode");
           temp.put(pyPropertyMode);
           
           // DataObject
           ClipboardProperty pyDataObject  = cp.getIfPresent("pyDataObject");
           temp.put(pyDataObject);
   
           // DataObjectClass
           ClipboardProperty pyDataObjectClass  = cp.getIfPresent("pyDataObjectClass");
           temp.put(pyDataObjectClass);
     
           // Serialization runs after every copy, and the scratch page is removed right away so it
           // does not remain on the clipboard.
           data = temp.getJSON(false);
           temp.removeFromClipboard();
   
           // Adding a remove operation for delta sync
           if (getPackageRuntime().isDeltaSync()) {
               // On delta sync, the remove item uses the same key and category as the add item and
               // is appended first, so it comes before the add in pyOfflineItems.
               ClipboardPage removeOfflineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
               removeOfflineItemPage.putString("pyKey", getKey());
               removeOfflineItemPage.putString("pyCategory", CATEGORY_PROPERTY);
               removeOfflineItemPage.putString("pyOperation", "remove");
               offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOfflineItemPage);
           }
          
           offlineItemPage.putString("pyData", data);
           //The key is maintained as className!propertyName
           offlineItemPage.putString("pyKey", getKey());
           offlineItemPage.putString("pyOperation", "add");
           offlineItemPage.putString("pyClassName", className);
           
           offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
           
           // The fetched definition page is removed only on this successful branch; the
           // non-automatic branch leaves it on the clipboard.
           cp.removeFromClipboard();
       } else {
           oLog.debug("Not an Auto Populate Property : " + getKeyWithCategory());
       }
    }

    @Override
    public String getKey() {
       // For example, class "Data-Customer" and property "Name" give "DATA-CUSTOMER!NAME".
       return (className + "!" + propertyReference).toUpperCase();
    }

    @Override
    public String getKeyWithCategory() {
        // Continuing the example, this gives "propertyrule!DATA-CUSTOMER!NAME", with the category
        // kept in lower case.
        return CATEGORY_PROPERTY + "!" + getKey();
    }
    
    @Override
    public boolean canProcess() {
        if (StringUtils.isBlank(propertyReference)) return false;
        
        // When no class was supplied, the class of the current step page is used.
        if (StringUtils.isBlank(className)) className = getTools().getStepPage().getClassName(); 
        
        // In case the property input is of the format Class.Property
        // Then retrieve the class of the property and load the property from the correct class
        if ( propertyReference.lastIndexOf('.') > 0 ) {
            // For "Customer.Address.City", the class becomes that of the page holding City, and
            // the reference becomes "City".
            className = getTools().getProperty(propertyReference).getParentPage().getClassName();
            propertyReference = propertyReference.substring(propertyReference.lastIndexOf('.')+1);
        }
        
        return true;
    }

}
