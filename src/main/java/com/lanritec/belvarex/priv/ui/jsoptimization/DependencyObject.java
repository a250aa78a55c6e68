/*
 * Describes one dependency entry, either a text-file rule or a UI component rule, named by an
 * object class and an upper-cased instance name, with an optional list of nested dependencies.
 * That list stays null until the first addDependency creates it, so getPyDependencies returns null
 * for an entry with none.
 */
package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedList;

public class DependencyObject
{
  public static final String VERSION = ModuleVersion.register("$Id: DependencyObject.java 0 2019-10-10 14:59:51Z - $");
  private static final LogHelper oLog = new LogHelper(DependencyObject.class);

  private String pxObjClass;
  private String pxInsName;
  private String pyName;
  private String pyType;
  private LinkedList<DependencyObject> pyDependencies;

  /**
   * Builds the instance name as app, file name and file type joined by "!" and upper-cased: "app",
   * "main.js", "js" give "APP!MAIN.JS!JS".
   */
  public DependencyObject(String appName, String fileName, String fileType){
    this.pxObjClass = "Rule-File-Text";
    this.pxInsName = appName.concat("!").concat(fileName).concat("!").concat(fileType).toUpperCase();
    this.pyName = fileName;
    this.pyType = fileType;
    this.pyDependencies = null;
  }
  /**
   * Here category comes before purpose: purpose "Grid" and category "Table" give "TABLE!GRID", and
   * pyType holds the category.
   */
  public DependencyObject(String pyPurpose, String pyCategory) {
    this.pxObjClass = "Rule-UIComponent-Definition";
    this.pxInsName = pyCategory.toUpperCase().concat("!").concat(pyPurpose.toUpperCase());
    this.pyName = pyPurpose;
    this.pyDependencies = null;
    this.pyType = pyCategory;
  }

  public String getPxObjClass()
  {
    return pxObjClass;
  }

  public String getPxInsName()
  {
    return pxInsName;
  }

  public String getPyName()
  {
    return pyName;
  }

  public String getPyType()
  {
    return pyType;
  }

  public LinkedList<DependencyObject> getPyDependencies()
  {
    return pyDependencies;
  }

  public void addDependency(DependencyObject dependency)
  {
    if(this.pyDependencies == null)
    {
      this.pyDependencies = new LinkedList<DependencyObject>();
    }
    this.pyDependencies.add(dependency);
  }

  /**
   * Wraps the three values in a file-rule entry and appends it through the list-creating overload.
   */
  public void addDependency(String appName, String fileName, String fileType)
  {
    DependencyObject dependency = new DependencyObject(appName, fileName, fileType);
    addDependency(dependency);
  }

}
