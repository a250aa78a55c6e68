/*
 * Maps each cell setting to its clipboard property name and, per UI element, builds the list of
 * property names a cell of that element needs. The list is built on the first request for an
 * element and cached in a static map, so later requests return that same stored list object.
 * Element-specific names come first, followed by six names shared by every element.
 */
package com.lanritec.belvarex.priv.runtime.ui;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum CellRunTimeAccessList
{
  EditOptions               ("pyEditOptions"),
  AutomationID              ("pyAutomationID"),
  Modes                     ("pyModes"),
  ReadOnly                  ("pyReadOnly"),
  Required                  ("pyRequired"),
  RunTimeParamas            ("runTimeParamsPage"),
  InputFormat               ("pyInputFormat"),
  Format                    ("pyFormat"),
  Value                     ("pyValue"),
  UserData                  ("pyUserData"),
  FromDateValue             ("pyFromDateValue"),
  ToDateValue               ("pyToDateValue"),
  FromDateUseLabelDesc      ("pyFromDateUseLabelDesc"),
  ToDateUseLabelDesc        ("pyToDateUseLabelDesc"),
  FromDateLabelFor          ("pyFromDateLabelFor"),          
  ToDateLabelFor            ("pyToDateLabelFor"),          
  FromDateLabelFieldValue   ("pyFromDateLabelFieldValue"),
  ToDateLabelFieldValue     ("pyToDateLabelFieldValue"),
  FieldValueParams          ("pyFieldValueParams");
  
  public final static String LABEL = "label";
  public final static String TEXT = "text";
  public final static String DATEPICKER = "datepicker";

  private String propName;
  /**
   * Cache keyed by the exact uiElement string, so "Text" and "text" get separate entries and
   * "Text" falls to the default case.
   */
  private static Map<String, List<String>> propNamesMap = new HashMap<>();
  
  private CellRunTimeAccessList(String aPropName)
  {
    propName = aPropName;
  }
  
  public String getPropertyName()
  {
    return propName;
  }
  
  /**
   * For "text" the result has 11 names: pyEditOptions, pyReadOnly, pyRequired, pyInputFormat,
   * pyUserData, then pyAutomationID, pyModes, pyValue, pyFormat, runTimeParamsPage and
   * pyFieldValueParams. "datepicker" gives 13 + 6 = 19. A null uiElement reaches the String switch
   * and throws NullPointerException.
   */
  public static List<String> getRequiredCellPropertiesList(String uiElement)
  {
    ArrayList<String> propNamesList = new ArrayList<String>();
    // Only a cache miss builds a list; callers that change the returned list change what later
    // calls get.
    if (!propNamesMap.containsKey(uiElement))
    {
      switch (uiElement) 
      {
        case DATEPICKER: 
          propNamesList = new ArrayList<>(Arrays.asList(new String[] {
              EditOptions.getPropertyName(), 
              ReadOnly.getPropertyName(), 
              Required.getPropertyName(), 
              InputFormat.getPropertyName(), 
              UserData.getPropertyName(),
              FromDateValue.getPropertyName(), 
              ToDateValue.getPropertyName(),
              FromDateUseLabelDesc.getPropertyName(),
              ToDateUseLabelDesc.getPropertyName(), 
              FromDateLabelFor.getPropertyName(),
              ToDateLabelFor.getPropertyName(),
              FromDateLabelFieldValue.getPropertyName(),
              ToDateLabelFieldValue.getPropertyName() 
            }));
            break;
        case TEXT: 
          propNamesList = new ArrayList<>(Arrays.asList(new String[] {
              EditOptions.getPropertyName(), 
              ReadOnly.getPropertyName(), 
              Required.getPropertyName(), 
              InputFormat.getPropertyName(), 
              UserData.getPropertyName() 
            }));
            break;
        // Label, like any unlisted element, keeps the empty list and ends up with only the six
        // common names.
        case LABEL: 
            //No Sub properties yet; 
            //Reserving the label case for customization down the line.
            break;
        default: 
    }
      //Default subProperties common for all the controls.
    Collections.addAll(propNamesList, new String[]{
        AutomationID.getPropertyName(),
        Modes.getPropertyName(),
        Value.getPropertyName(),
        Format.getPropertyName(),
        RunTimeParamas.getPropertyName(),
        FieldValueParams.getPropertyName()
      });
      // Stored after the common names are added, so the cached list is complete.
      propNamesMap.put(uiElement, propNamesList);
    }
    return propNamesMap.get(uiElement);
  }
}
