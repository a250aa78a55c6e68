/*
 * Describes a CSV column as a heading plus an ordered list of property names; the heading is
 * either given or looked up from the property's Rule-Obj-Property definition through the thread's
 * database. HotfixCSVEntry walks the property list to fill each row.
 */
package com.lanritec.belvarex.updatemanager.scan.csv;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Collections;
import java.util.List;

/**
 * One column of a scan result CSV file: its heading and the properties its value is read from.
 * A column over several properties takes the first one that holds a value (an instance is named
 * by its class, its key or its data key, whichever the change has).
 */
public class HotfixCSVColumn
{
  private final String mHeading;

  private final List<String> mPropertyNames;

  /**
   * A column of one property, headed by the label of the property's definition in the class
   * (the property name when the definition has no label).
   * @throws DatabaseException when the property definition cannot be opened
   */
  public HotfixCSVColumn(String aClassName, String aPropertyName, PRThread aThread) throws DatabaseException
  {
    // The definition is opened by its object class, class name and property name keys.
    HashStringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Obj-Property");
    keys.putString("pyClassName", aClassName);
    keys.putString("pyPropertyName", aPropertyName);
    ClipboardPage definition = aThread.getDatabase().open(keys, false);
    // A missing definition and a missing or empty label both fall back to the property name; e.g.
    // an empty pyLabel makes the property name itself the heading.
    String label = definition == null ? null : definition.getString("pyLabel");
    mHeading = label == null || label.length() == 0 ? aPropertyName : label;
    // An immutable one-element list, unlike the list the other constructor keeps as given.
    mPropertyNames = Collections.singletonList(aPropertyName);
  }

  /**
   * A column with the given heading over the given properties, in the order they are tried.
   */
  public HotfixCSVColumn(String aHeading, List<String> aPropertyNames)
  {
    mHeading = aHeading;
    mPropertyNames = aPropertyNames;
  }

  public String getHeading()
  {
    return mHeading;
  }

  public List<String> getPropertyNames()
  {
    return mPropertyNames;
  }
}
