package com.lanritec.platform.datamodeling.application.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

import javax.inject.Inject;

public class AppDataModelAssociationsHelper {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Inject
  AppDataModelAssociationsHelper() {
  }

  /**
   * This method gets the property map that is used to find the location of the foreign key and add
   * the association.
   *
   * @param classesForApp  Array of classes added to the data model
   * @param classIndexMap  Map containing mapping between class name to location of class in
   *                       classes for app array
   * @param targetClass    Class name of the target class
   */
  StringMap getPropertiesForClass(ClipboardProperty classesForApp, StringMap classIndexMap,
      String targetClass) {
    // The index map holds positions as strings; a class absent from the map gives a null string
    // and parseInt throws NumberFormatException.
    int idxOfClass = Integer.parseInt(classIndexMap.getString(targetClass));
    // Clipboard page lists are 1-based, so the stored index is used as is.
    ClipboardPage targetClassPg = classesForApp.getPageValue(idxOfClass);
    return getPropertiesForClass(targetClassPg);
  }

  /**
   * This method gets the property map that is used to find the location of the foreign key and add
   * the association.
   *
   * @param classPage    Class page containing class information
   */
  StringMap getPropertiesForClass(final ClipboardPage classPage) {
    // The cast assumes pyPropertyIndexMap was stored as a HashStringMap; any other object type
    // fails with ClassCastException.
    return (HashStringMap) classPage.getObject("pyPropertyIndexMap");
  }

  /**
   * This method gets the map containing all the classes as keys and list of their descendant
   * classes
   *
   * @param classesForApp  Array of classes added to the data model
   */
  StringMap getDescendantsMapForAppClasses(final PegaAPI aTools,
      final ClipboardProperty classesForApp) {
    StringMap mapOfClasses = new HashStringMap();
    Database db = aTools.getDatabase();
    // Starts at 1 and runs to size inclusive because clipboard page lists are 1-based.
    for (int i = 1; i <= classesForApp.size(); i++) {
      ClipboardPage classForApp = classesForApp.getPageValue(i);
      String currClass = classForApp.getString("pyClassName");
      ClassDefinition classDef = db.getClassDef(currClass);
      // Classes with no definition are skipped, so they appear in no descendant list.
      if (classDef != null) {
        Iterator<ClassDefinition> iter = classDef.getAncestorIter();
        while (iter.hasNext()) {
          ClassDefinition ancestorClass = iter.next();
          String ancestorClassName = ancestorClass.getName();
          String existingClass = mapOfClasses.getString(ancestorClassName);
          // Values are comma-separated class names; for example, if A and B both descend from X, X
          // maps to "A,B" in list order. Duplicates are not removed.
          if (existingClass != null && !"".equals(existingClass)) {
            mapOfClasses.putString(ancestorClassName, existingClass + "," + currClass);
          } else {
            mapOfClasses.putString(ancestorClassName, currClass);
          }
        }
      }
    }
    return mapOfClasses;
  }

  /**
   * This method is used to verify if the specified foreign key exists in the specified publication
   * list/page
   *
   * @param sourceClassPg       Page/Pub List of the foreign key
   * @param propertyMapForSource    Map containing the mapping between property name and location of
   *                                the property page in the pub list of the source class
   * @param classesForApp           Array of classes added to the data model
   * @param classIndexMap           Map containing mapping between class name to location of class
   *                                in classes for app array
   * @param foreignKey              Property name or page list to search for in the source class
   */
  ClipboardPage isForeignKeyValidForDataModel(final ClipboardPage sourceClassPg,
      final StringMap propertyMapForSource, final ClipboardProperty classesForApp,
      final StringMap classIndexMap, final String foreignKey) {
    // A dotted key such as "Ref.Id" names a property on an embedded data reference; only the first
    // dot splits, so "Ref.Id.X" checks "Id.X" on the referenced class.
    int idxOfForeignKeyDot = foreignKey.indexOf('.');
    ClipboardPage dataRefClassPage;
    StringMap propertyMapForDataRef;
    if (idxOfForeignKeyDot != -1) {
      String dataRefPropName = foreignKey.substring(0, idxOfForeignKeyDot);
      if (!propertyMapForSource.containsKey(dataRefPropName)) {
        return null;
      } else {
        int idxOfDataRef = Integer.parseInt(propertyMapForSource.getString(dataRefPropName));
        ClipboardPage dataRefPage = sourceClassPg.getProperty("pxResults").getPageValue(idxOfDataRef);
        // The reference's page class must itself be one of the data model classes, otherwise the
        // key is rejected.
        String pageClassLoc = classIndexMap.getString(dataRefPage.getString("pyPageClass"));
        if (pageClassLoc != null && !"".equals(pageClassLoc)) {
          int idxOfPageClass = Integer.parseInt(pageClassLoc);
          dataRefClassPage = classesForApp.getPageValue(idxOfPageClass);
          propertyMapForDataRef =
              (HashStringMap) dataRefClassPage.getObject("pyPropertyIndexMap");
          if (!propertyMapForDataRef.containsKey(foreignKey.substring(idxOfForeignKeyDot + 1))) {
            return null;
          } else {
            // For a dotted key the page returned is the data reference property, not the inner
            // property.
            return dataRefPage;
          }
        } else {
          return null;
        }
      }
    } else {
      if (!propertyMapForSource.containsKey(foreignKey)) {
        return null;
      } else {
        int idxOfSourceProperty = Integer.parseInt(propertyMapForSource.getString(foreignKey));
        return sourceClassPg.getProperty("pxResults").getPageValue(idxOfSourceProperty);
      }
    }
  }

  /**
   * This method is used to add the association information in the foreign key.
   *
   * @param isTargetPzInsKey         Verify if the foreign key in the target class is pzInsKey
   * @param propertyName             Property name for the foreign key in the target class
   * @param propertyMapForTarget     Map containing the mapping between property name and location of
   *                                 the property page in the pub list of the target class
   * @param sourceClassPg            Page/Pub List of the foreign key
   * @param associationPg            Page containing the association information already formed
   *                                 between the source and target class
   * @param newClass                 Class name of the parent/ancestor/super class
   * @param sourcePropertyPage       Property page of the foreign key, flagged as having associations
   */
  void addAssociation(final boolean isTargetPzInsKey, final String propertyName, final StringMap propertyMapForTarget,
      final ClipboardPage sourceClassPg, final ClipboardPage associationPg, final String newClass,
      final ClipboardPage sourcePropertyPage) {
    if (isTargetPzInsKey ||
        propertyMapForTarget.containsKey(propertyName)) {
      ClipboardProperty associations = sourceClassPg.getProperty("pyAssociations");
      associations.add(associationPg);
      // The page is read back from the list after adding, so later edits go to the stored entry
      // rather than to associationPg.
      ClipboardPage lastEntry = associations.getPageValue(associations.size());
      ClipboardPage simpleJoin = lastEntry.getPage("pySimpleJoin");
      // An empty newClass means a direct association; otherwise the join is retargeted to the
      // ancestor and the original target is kept as the secondary class.
      if (!"".equals(newClass)) {
        lastEntry.putString("pyIsParent", "true");
        simpleJoin.putString("pySecondaryClassName", simpleJoin.getString("pyTargetClass"));
        simpleJoin.putString("pyTargetClass", newClass);
      }
      sourcePropertyPage.putString("pyHasAssociations", "true");
    }
  }

}
