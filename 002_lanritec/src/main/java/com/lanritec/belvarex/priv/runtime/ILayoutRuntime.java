/*
 * Declares the layout rendering contract. It loads the layout header and body as booleans, reaches
 * the cell and control runtimes, builds test ids and inspector data, and emits expand and collapse
 * images, header icons, inspector spans and wrapper tables.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is the interface for LayoutRuntime
 */
public interface ILayoutRuntime
{

  public final static String VERSION = ModuleVersion.register("$Id: ILayoutRuntime.java 0 2019-10-10 14:59:49Z - $");

  public abstract boolean loadLayoutBody();

  public abstract boolean loadLayoutHeader();

  public abstract void setExpandParam(String name, String value, boolean lazyload);

  public abstract ICellRuntime getCell();

  public abstract IControlRuntime getControl();

  public abstract String getTestIdIfEnabled(String appendText);

  /**
   * This overload adds a togglePrefix flag to the one-argument form above.
   */
  public abstract String getTestIdIfEnabled(String appendText, boolean togglePrefix);

  public abstract String getInspectorData(String testID);

  /**
   * The second String is named appenTestID, next to the testID that the one-argument overload
   * alone takes.
   */
  public abstract String getInspectorData(String testID, String appenTestID);

  public abstract void createECImgForDivHeader(boolean showInspector, String label, String tooltip, boolean enableDblClickToEc, boolean enableReadOnlyECImg,
    boolean lazyLoad, String testId, boolean allowToggleable, boolean collapsedDefault, String lazyLoaderSource);

  /**
   * The argument order differs from the ten- and eleven-argument forms: tooltip comes after
   * lazyLoad, and testId is last. Both are Strings, so a call with the two swapped still compiles.
   */
  public abstract void createECImgForDivHeader(boolean showInspector, String label, boolean enableDblClickToEc, boolean enableReadOnlyECImg,
    boolean lazyLoad, String tooltip, boolean allowToggleable, String testId);

  /**
   * This form has the same ten leading parameters, in the same order, as the ten-argument form,
   * plus a trailing layoutType.
   */
  public abstract void createECImgForDivHeader(boolean showInspector, String label, String tooltip, boolean enableDblClickToEc, boolean enableReadOnlyECImg,
    boolean lazyLoad, String testId, boolean allowToggleable, boolean collapsedDefault, String lazyLoaderSource, String layoutType);

  public abstract void createECImgForTableHeader(boolean showInspector, String label, String tooltip, String testId, boolean lazyLoad);

  /**
   * This overload adds lazyLoaderSource and collapsedDefault after the five parameters of the form
   * above.
   */
  public abstract void createECImgForTableHeader(boolean showInspector, String label, String tooltip, String testId, boolean lazyLoad, String lazyLoaderSource, boolean collapsedDefault);

  public abstract String getLayoutState(boolean lazyLoad);

  public abstract void includeHeaderIcon(String headerIcon, String headerIconClass);

  public abstract void beginUIInspectorSpan();

  public abstract void endUIInspectorSpan();

  public abstract void beginLayoutWrapperTable(String wrapperClass, String testId, String lazyLoaderSource, String layoutType,
      boolean showInspector, boolean lazyLoad, boolean collapsedDefault);

  /**
   * This method takes only calculateHeight, so none of the values given to beginLayoutWrapperTable
   * are passed again here.
   */
  public abstract void endLayoutWrapperTable(boolean calculateHeight);

}
