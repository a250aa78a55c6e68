/*
 * Fills in the property type and its localized caption on a property page. The property is
 * translated to a field page in the given source context, and the field page's class becomes
 * pyPropertyType. pyName is then localized under a temporary stack frame of that class.
 */
package com.lanritec.platform.datamodeling.application.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * Puts the field type of one property on its property page, as the data model of a class does for
 * each of its properties: the field class the property translates to (pyPropertyType) and that
 * type's localized caption (pyName). The property is translated in the given source (applies-to)
 * context; a property whose type no field supports is left without a type.
 */
public enum PropertyTypeHandler
{
  /**
   * Enum singleton: all callers share this one stateless instance.
   */
  INSTANCE;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public void setPropertyType(PegaAPI aTools, ClipboardPage propPage, String fieldSourceContext)
  {
    // The fields manager is looked up on every call, not cached.
    IFieldsDataModelManager fieldsManager = PRModulesProvider.get().getAppDataModelManager().getFieldsModelManager();
    ClipboardPage fieldPage = fieldsManager.translatePropertyToFieldPage(aTools, fieldSourceContext, propPage);
    if (fieldPage == null)
    {
      // When no field supports the property, the page is left unchanged: neither the type nor the
      // caption is set.
      return;
    }
    String fieldClass = fieldPage.getString("pxObjClass");
    propPage.putString("pyPropertyType", fieldClass);

    // The caption is localized for the field type through a frame whose primary page is of the
    // field class, popped right after.
    ClipboardPage stackPage = aTools.createPage(fieldClass, "");
    PRStackFrame stackFrame = aTools.pushStackFrame(null, stackPage, true, false, PRStackFrame.Type.DEFAULT, "LocalizeType");
    propPage.putString("pyName", aTools.getLocalizedTextForString("pyCaption", "FieldLabel"));
    aTools.popStackFrame(stackFrame, false);
  }
}
